/*
 * Loads and manages one named TABLE-type data item of a profile. It reads the item's rows from
 * MCDATA along with the matching MCDATAVAL value rows and MCDATAFILTER filter rows, and it can
 * delete all three. instantiate runs three ordered selects over one connection and passes the
 * results to instantiateData. That method keeps either plain parallel string arrays or, when the
 * first row's VALUE holds a L(P0) or C(P0) marker, an array of WCData objects built by matching
 * values and filters to data rows in order. Whether data_ is null decides which of the two forms
 * toStringArray, toGRow and getSeqNoArray read. add, update and delete persist single items
 * through WCData and then tell the parent profile to refresh its reference.
 */
package exs.serv;

import exc.com.GRow;
import exc.com.WCDate;

import exs.cfg.MC;
import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBQuery;

/**
 * The getters called without a receiver here, such as company, profile, instance, version and
 * name, are not declared in this class; they supply every query's parameters.
 */
public class WCTableData extends WCData
{
  /**
   * Takes five parameters: company, profile type, instance, the version character and the
   * upper-cased name. Callers append an ORDER BY after the trailing space.
   */
  private static final String MCDATA_TABLE = "SELECT " +
                "COMPID, PROFTYPE, PROFINST, UNIQUEID, VERSION, TARGET, DATATYPE, NAME, VALUE, " +
                "SEQNO, STEMKEY, STEMPARM, LAST_USER, LAST_UPDATE " +
                "FROM MCDATA " +
                "WHERE COMPID=? AND PROFTYPE=? AND PROFINST=? AND VERSION=? AND DATATYPE='TABLE' AND NAME=? ";

  /**
   * Joins each value row to its MCDATA row on company, unique id and version. This lets it be
   * filtered by the same five parameters and ordered by the data row's SEQNO, which the in-order
   * matching in instantiateDataObjects depends on.
   */
  private static final String MCDATAVAL_TABLE = "SELECT V.COMPID, V.UNIQUEID, V.VERSION, V.NAME, " +
                          "V.CODE, V.CODETYPE, V.VALUE, V.LAST_USER, V.LAST_UPDATE, " +
                          "D.SEQNO FROM MCDATAVAL V, MCDATA D " +
                          "WHERE D.COMPID=? AND D.PROFTYPE=? AND D.PROFINST=? AND " +
                          "D.VERSION=? AND D.DATATYPE='TABLE' AND D.NAME=? AND " +
                          "D.COMPID=V.COMPID AND D.UNIQUEID=V.UNIQUEID AND D.VERSION=V.VERSION ";

  /**
   * Same join and parameters as MCDATAVAL_TABLE, here for the per-item filter rows.
   */
  private static final String MCDATAFILTER_TABLE = "SELECT F.COMPID, F.UNIQUEID, F.VERSION, F.STARTDATE, " +
                          "F.STOPDATE, F.FORMS, F.UFILTER, F.LAST_USER, F.LAST_UPDATE, " +
                          "D.SEQNO FROM MCDATAFILTER F, MCDATA D " +
                          "WHERE D.COMPID=? AND D.PROFTYPE=? AND D.PROFINST=? AND " +
                          "D.VERSION=? AND D.DATATYPE='TABLE' AND D.NAME=? AND " +
                          "D.COMPID=F.COMPID AND D.UNIQUEID=F.UNIQUEID AND D.VERSION=F.VERSION ";

  /**
   * Takes seven parameters: company and version for the outer table, then company, profile type,
   * instance, version and name for the MCDATA subquery. Because it finds its rows through MCDATA,
   * it must run before DELETE_MCDATA removes those rows.
   */
  private static final String DELETE_MCDATAFILTER = "DELETE FROM MCDATAFILTER F " +
                          "WHERE COMPID=? AND VERSION=? AND EXISTS " +
                          "(SELECT * FROM MCDATA D " +
                          "WHERE D.COMPID=? AND D.COMPID=F.COMPID AND D.PROFTYPE=? AND " +
                          "D.PROFINST=? AND D.VERSION=? AND D.VERSION=F.VERSION AND " +
                          "D.UNIQUEID=F.UNIQUEID AND D.DATATYPE='TABLE' AND D.NAME=?)";

  /**
   * Same parameter layout and ordering constraint as DELETE_MCDATAFILTER, here for the value rows.
   */
  private static final String DELETE_MCDATAVAL = "DELETE FROM MCDATAVAL V " +
                          "WHERE COMPID=? AND VERSION=? AND EXISTS " +
                          "(SELECT * FROM MCDATA D " +
                          "WHERE D.COMPID=? AND D.COMPID=V.COMPID AND D.PROFTYPE=? AND " +
                          "D.PROFINST=? AND D.VERSION=? AND D.VERSION=V.VERSION AND " +
                          "D.UNIQUEID=V.UNIQUEID AND D.DATATYPE='TABLE' AND D.NAME=?)";

  /**
   * MariaDB forms of the two statements above: it refuses an alias on the DELETE table, so the
   * subquery names the table. Same parameters.
   */
  private static final String DELETE_MCDATAFILTER_MARIADB = "DELETE FROM MCDATAFILTER " +
                          "WHERE COMPID=? AND VERSION=? AND EXISTS " +
                          "(SELECT * FROM MCDATA D " +
                          "WHERE D.COMPID=? AND D.COMPID=MCDATAFILTER.COMPID AND D.PROFTYPE=? AND " +
                          "D.PROFINST=? AND D.VERSION=? AND D.VERSION=MCDATAFILTER.VERSION AND " +
                          "D.UNIQUEID=MCDATAFILTER.UNIQUEID AND D.DATATYPE='TABLE' AND D.NAME=?)";

  private static final String DELETE_MCDATAVAL_MARIADB = "DELETE FROM MCDATAVAL " +
                          "WHERE COMPID=? AND VERSION=? AND EXISTS " +
                          "(SELECT * FROM MCDATA D " +
                          "WHERE D.COMPID=? AND D.COMPID=MCDATAVAL.COMPID AND D.PROFTYPE=? AND " +
                          "D.PROFINST=? AND D.VERSION=? AND D.VERSION=MCDATAVAL.VERSION AND " +
                          "D.UNIQUEID=MCDATAVAL.UNIQUEID AND D.DATATYPE='TABLE' AND D.NAME=?)";

  /**
   * Takes five parameters in the MCDATA_TABLE order; delete runs it last.
   */
  private static final String DELETE_MCDATA = "DELETE FROM MCDATA " +
                          "WHERE COMPID=? AND PROFTYPE=? AND " +
                          "PROFINST=? AND VERSION=? AND DATATYPE='TABLE' AND NAME=?";

  /**
   * Set only after a complete load succeeds, so instantiate loads at most once per object and
   * tries again after a failure.
   */
  private boolean     fInstantiated_;
  /**
   * filters_, uniqueIds_, seqNos_, lastUpdateTimeStamps_, lastUsers_ and values_ are parallel
   * arrays with one slot per MCDATA row in SEQNO, UNIQUEID order. Only the string branch of
   * instantiateData fills them, and an item without a filter row gets an empty string.
   */
  private String[]   filters_;
  private int[]       uniqueIds_;
  private int[]       seqNos_;
  private String[]   lastUpdateTimeStamps_;
  private String[]   lastUsers_;
  /**
   * Filled only by the object branch of instantiateData. Being non-null is how the other methods
   * choose the object form over the string arrays.
   */
  private WCData[]    data_;
  /**
   * The sum of every loaded row's LAST_UPDATE, converted from days to milliseconds; it stays 0
   * when nothing was loaded.
   */
  private long        lastModified_;
  /**
   * Holds the largest SEQNO seen on load and is raised by nextSeqNo on each add.
   */
  private int         maxSeqNo_;
  protected String[] values_;

  public WCTableData( WCProfileData parent,
                      String tableName)
                    throws WCServerException
  {

    parent_ = parent;
    name_ = tableName.toUpperCase();
    type_ = "TABLE";

    fInstantiated_ = false;
    // Only version 'P' loads in the constructor. For other versions nothing is read until
    // instantiate is called, and until then data_ and the string arrays stay null.
    if ( parent.getVersion() == 'P' )
    {
      instantiate();
    }
  }

/**
 * NOTE: this method adds the specified WCData object
 *       and persists it.
 */
  public void add( WCData data, String lastUser)
              throws WCServerException
  {
    // The number is assigned before persisting so the stored row carries it. For example, with
    // maxSeqNo_ at 7 the new item gets 8, which places it after every loaded item.
    data.setSeqNo( nextSeqNo());
    data.persist( lastUser);
    // Runs only after the write returns; a failing persist throws before the parent is notified.
    parent_.updateObjectReference();
  }

/**
 * NOTE: this method deletes the specified WCData object
 */
  public void delete( WCData data, String lastUser)
                throws WCServerException
  {
    // Deletes only the given item through its own delete; the table's rows as a whole are removed
    // by the protected delete(String) overload.
    data.delete( lastUser);
    parent_.updateObjectReference();
  }

/**
 * NOTE: this method gets the WCData object associated with
 *       the specified id
 */
  public WCData get( int uniqueId)
             throws WCServerException
  {
    WCData data = null;

    // With data_ loaded, this returns a clone of the item whose unique id matches, or null when no
    // item matches. Without data_, it builds a new WCData for the id with 'W' and does no lookup.
    if( data_ != null )
    {
      for( int i=0; i<data_.length; i++)
      {
        if( uniqueId == data_[i].getUniqueId() )
        {
          data = (WCData)data_[i].clone();
          break;
        }
      }
    }
    else
    {
      // instantiate a WCData object
      data = new WCData( this, uniqueId, 'W');
    }

    return( data );
  }

/**
 * NOTE: this method updates the specified WCData object
 *       and persists it.
 */
  public void update( WCData data, String lastUser)
               throws WCServerException
  {
    data.persist( lastUser);
    parent_.updateObjectReference();
  }

  public String[] getSeqNoArray()
                throws WCServerException
  {
    // When objects are loaded, the sequence numbers are read from them at call time rather than
    // from seqNos_.
    if( data_ != null )
    {
      int[] seqNos = new int[data_.length];
      for( int i=0; i<data_.length; i++)
        seqNos[i] = data_[i].getSeqNo();
      return( intToString( seqNos) );
    }
    // intToString turns a null seqNos_, as after an empty load, into an empty array.
    return( intToString( seqNos_) );
  }

  public long lastModified()
                 throws WCServerException
  {
    // Set only by a load; add, update and delete leave it unchanged.
    return( lastModified_ );
  }

/**
 * Get array of values representing the data objects that belong to this object
 */
  public String[] toStringArray()
                   throws WCServerException
  {
      return( toStringArray( parent_.getReferenceLanguage() ) );
  }

/**
 *  This function returns a String array of values associated with the dataset.
 *  Each element holds the filter information, if any, followed by the return
 *  value from the translate function of the underlying WCData object.
 *  The filter information and the value are separated by a Tilde (~).
 */
  public String[] toStringArray( String langCode)
                  throws WCServerException
  {
    String[] strings;

    if( data_ != null )
    {
      //
      // Build array based on WCData instances
      //
      strings = new String[data_.length];

      for( int i=0; i<data_.length; i++)
      {
        // A non-empty filter is joined to the translation with a tilde, so filter X and
        // translation Y give X~Y. A null or empty filter leaves the translation alone.
        String filterString = data_[i].getFilterString();
        if (filterString != null  &&  filterString.length() > 0)
        {
          strings[i] = new String( new StringBuffer( String.valueOf( filterString)).append( "~").append( data_[i].translate( langCode, null, true)));
        }
        else
        {
          strings[i] = data_[i].translate( langCode, null, true);
        }
      }
    }
    else
    {
      //
      // Build array based on string data
      //
      strings = new String[values_ == null ? 0 : values_.length];

      // Reached when data_ is null. values_ and filters_ are filled by the string branch of
      // instantiateData, or both unset when nothing was loaded.
      for (int i=0; i<strings.length; i++)
      {
        // Here the filter is trimmed, so a filter of only blanks counts as none. filters_ has the
        // same length as values_ because both are allocated together.
        String filterString = filters_[i];
        if (filterString.trim().length() > 0)
        {
          strings[i] = new String( new StringBuffer( String.valueOf( filterString)).append( "~").append( values_[i]));
        }
        else
        {
          strings[i] = values_[i];
        }
      }
    }

    return( strings );
  }

/**
 * Get GRow with representing the data objects that belong to this object
 */
  public GRow toGRow( String[] langCodes, String[] currCodes)
             throws WCServerException
  {
    GRow  dataRow;

    if( data_ != null )
    {
      //
      // Build GRow based on WCData instances
      //
      dataRow = translateToGRow( langCodes, currCodes);
    }
    else
    {
      //
      // Build GRow based on string data
      //
      dataRow = new GRow();
      // The string form has a single language row under the reference language, and values_ serves
      // as both the template and that language's value.
      GRow langRows = new GRow();

      GRow lang = new GRow();
      lang.setText (MC.LANG_LANG, getReferenceLanguage());
      lang.setArray(MC.LANG_VALUE, values_);
      lang.setArray(MC.LANG_USER_ID, lastUsers_);
      lang.setArray(MC.LANG_TIMESTAMP, lastUpdateTimeStamps_);
      langRows.setRow( 0, lang);

      // intToString turns null id and sequence arrays into empty ones, while values_, filters_ and
      // the other arrays are passed on as they are.
      dataRow.setArray( MC.DATA_UNIQUE_ID, intToString( uniqueIds_));
      dataRow.setArray( MC.DATA_TEMPLATE, values_);
      dataRow.setArray( MC.DATA_FILTER, filters_);
      dataRow.setArray( MC.DATA_SEQNO, intToString( seqNos_));
      dataRow.setRow  ( MC.DATA_LANGROWS, langRows);
    }

    return( dataRow );
  }

/**
 *  This function returns a GRow of values associated with the dataset.
 */
  public GRow translateToGRow( String[] langCodes, String[] currCodes)
              throws WCServerException
  {
    // Requires data_ to be loaded and langCodes to be non-null. The arrays are indexed
    // [language][item], so each language row built below holds one array covering every item.
    GRow dataRow = new GRow();

    String[] uid      = new String[data_.length];
    String[] template = new String[data_.length];
    String[] filter   = new String[data_.length];
    String[] seqNo    = new String[data_.length];

    String[][] langValue;
    String[][] langUser;
    String[][] langUpdate;

    // With no language codes, a single untagged language row holds the templates instead of
    // translations. For example, two codes and three items give two language rows of three values
    // each.
    if( langCodes.length > 0)
    {
      langValue = new String[langCodes.length][data_.length];
      langUser = new String[langCodes.length][data_.length];
      langUpdate = new String[langCodes.length][data_.length];
    }
    else
    {
      langValue = new String[1][data_.length];
      langUser = new String[1][data_.length];
      langUpdate = new String[1][data_.length];
    }

    for (int i=0; i<data_.length; i++)
    {
      uid[i]      = Integer.toString(data_[i].getUniqueId());
      template[i] = data_[i].getTemplate();
      filter[i]   = data_[i].getFilterString();
      seqNo[i]    = Integer.toString(data_[i].getSeqNo());

      GRow langRows = new GRow();

      //
      // For each language collect the translated data
      //
      if( langCodes.length > 0)
      {
        for (int j=0; j<langCodes.length; j++)
        {
          // Here translate receives the currency codes and false, whereas toStringArray passes
          // null and true.
          langValue[j][i]  = data_[i].translate( langCodes[j], currCodes, false);
          langUser[j][i]   = data_[i].getLastUser();
          langUpdate[j][i] = data_[i].getLastUpdateTimeStamp();
        }
      }
      else
      {
        langValue[0][i]  = data_[i].getTemplate();
        langUser[0][i]   = data_[i].getLastUser();
        langUpdate[0][i] = data_[i].getLastUpdateTimeStamp();
      }
    }

    GRow langRows = new GRow();

    for( int j=0; j<langValue.length; j++)
    {
      GRow lang = new GRow();

      if( langCodes.length > 0 )
        lang.setText(MC.LANG_LANG, langCodes[j]);

      lang.setArray(MC.LANG_VALUE, langValue[j]);
      lang.setArray(MC.LANG_USER_ID, langUser[j]);
      lang.setArray(MC.LANG_TIMESTAMP, langUpdate[j]);

      langRows.setRow(j, lang);
    }

    dataRow.setArray(MC.DATA_UNIQUE_ID, uid);
    dataRow.setArray(MC.DATA_TEMPLATE, template);
    dataRow.setArray(MC.DATA_FILTER, filter);
    dataRow.setArray(MC.DATA_SEQNO, seqNo);
    dataRow.setRow  (MC.DATA_LANGROWS, langRows);

    return( dataRow );
  }

/**
 * Method: delete
 * Purpose: deletes information related to profile data object from the database.
 */
  protected void delete( String lastUser)
              throws WCServerException
  {
    int         count = 0;
    String      statement = "";
    WCDBQuery      query = new WCDBQuery();
    WCDBConnection  conn = null;

    try
    {
      // One connection and one WCDBQuery serve all three statements, and each statement's
      // parameters are set again before it runs.
      conn = WCDBConnFactory.getConnection(getDBName());

      // delete the data filters
      query.setInteger(0, getCompanyId());
      query.setString(1, String.valueOf(getVersion()));
      query.setInteger(2, getCompanyId());
      query.setString(3, getProfile());
      query.setInteger(4, getInstance());
      query.setString(5, String.valueOf(getVersion()));
      query.setString(6, getName());

      // The MariaDB form is chosen per connection; both forms take the same seven parameters set
      // above.
      count = query.executeUpdate(conn, conn.isProduct(WCDBConnection.MARIADB) ? DELETE_MCDATAFILTER_MARIADB : DELETE_MCDATAFILTER, false);
      WCLogger.infoLog( this, new StringBuffer( "deleted ").append( count).append( " rows from MCDATAFILTER for company=").append( getCompanyId()).append( " version=").append( getVersion()).append( " name=").append( getName()).toString());
      WCLogger.debugLog( this, query.getLastStatement());

      // delete the data values
      query.setInteger(0, getCompanyId());
      query.setString(1, String.valueOf(getVersion()));
      query.setInteger(2, getCompanyId());
      query.setString(3, getProfile());
      query.setInteger(4, getInstance());
      query.setString(5, String.valueOf(getVersion()));
      query.setString(6, getName());

      count = query.executeUpdate(conn, conn.isProduct(WCDBConnection.MARIADB) ? DELETE_MCDATAVAL_MARIADB : DELETE_MCDATAVAL, false);
      WCLogger.infoLog( this, new StringBuffer( "deleted ").append( count).append( " rows from MCDATAVALUE for company=").append( getCompanyId()).append( " version=").append( getVersion()).append( " name=").append( getName()).toString());
      WCLogger.debugLog( this, query.getLastStatement());

      // set the parameters for the data delete
      query.setInteger(0, getCompanyId());
      query.setString(1, getProfile());
      query.setInteger(2, getInstance());
      query.setString(3, String.valueOf(getVersion()));
      query.setString(4, getName());

      // Runs after both child deletes have found their rows through these MCDATA rows.
      count = query.executeUpdate(conn, DELETE_MCDATA, false);
      WCLogger.infoLog( this, new StringBuffer( "deleted ").append( count).append( " rows from MCDATA for company=").append( getCompanyId()).append( " version=").append( getVersion()).append( " name=").append( getName()).toString());
    }
    finally
    {
      // Releases the connection whether or not a statement throws.
      WCDBConnFactory.disconnect(conn);
    }
  }

/**
 * Method: instantiate
 * Purpose: instantiates profile from the information in the database.
 */
  protected synchronized void instantiate()
                           throws WCServerException
  {
    WCDBConnection conn = null;

    // Because the method is synchronized, concurrent callers load once, and later calls return
    // without touching the database.
    if( fInstantiated_ )
      return;

    try
    {
      conn = WCDBConnFactory.getConnection(getDBName());

      WCDBQuery query = new WCDBQuery();

      // All three selects share the order by sequence number then unique id, which lets
      // instantiateData match values and filters to data rows in one forward pass.
      GRow dataRows = selectData( conn, query, MCDATA_TABLE, "ORDER BY SEQNO, UNIQUEID");

      WCDataValue[] values = instantiateDataValues(conn, query, MCDATAVAL_TABLE, "ORDER BY D.SEQNO, D.UNIQUEID");
      WCDataFilter[] filters = instantiateDataFilters(conn, query, MCDATAFILTER_TABLE, "ORDER BY D.SEQNO, D.UNIQUEID");

      instantiateData(dataRows, values, filters);

      // Reached only after instantiateData returns, so an exception leaves the object unloaded and
      // a later call tries again.
      fInstantiated_ = true;
    }
    finally
    {
      WCDBConnFactory.disconnect(conn);
    }
  }

  private GRow selectData( WCDBConnection  conn,WCDBQuery query, String statement, String orderBy)
           throws WCServerException
  {
    //
    // Intialize the parameters
    //
    query.setInteger(0, parent_.getCompanyId());
    query.setString(1, getProfile());
    query.setInteger(2, getInstance());
    query.setString(3, String.valueOf(getVersion()));
    query.setString(4, name_);

    try
    {
      // The statements end with a space, so the ORDER BY clause can be appended directly.
      if (orderBy != null)
        statement = String.valueOf( statement) + String.valueOf( orderBy);

      return query.executeSelect(conn, statement);
    }
    catch (WCServerException e)
    {
      // Logs the statement that failed, then rethrows the same exception.
      WCLogger.errorLog(this, query.getLastStatement());
      throw e;
    }
  }

  private void instantiateData( GRow dataRows, WCDataValue[] dataValues, WCDataFilter[] dataFilters)
           throws WCServerException
  {
    // Dates are summed in days and converted at the end. For example, rows at 1.25 and 2.5 days
    // give 3.75 × 8.64E07 = 324,000,000 ms.
    double sumDate = 0.0d;
    GRow row;
    WCDate date = new WCDate();

    // An empty table returns here, leaving data_, the string arrays, target_, maxSeqNo_ and
    // lastModified_ as they were.
    if( dataRows.count() == 0)
      return;

    maxSeqNo_ = 0;

    String value = dataRows.getRow(0).getText(VALUE);

    //
    // Determine the target
    //
    if ( dataRows.count() > 0 )
    {
      row = dataRows.getRow( 0);
      // The target is taken from the first row only.
      target_ = row.getText( TARGET).charAt( 0);
    }
    else
    {
        target_ = ' ';
    }

    // The form is chosen from the first row's VALUE alone. If it contains neither L(P0) nor C(P0),
    // every row is kept as plain strings; otherwise every row becomes a WCData object.
    if (value.indexOf("L(P0)")  <  0   &&   value.indexOf("C(P0)") < 0)
    {
      //
      // String data
      //
      int         count = dataRows.count();
      WCDataFilter filter;

      //
      // Allocate the storage
      //
      values_ = new String[count];
      filters_ = new String[count];
      uniqueIds_ = new int[count];
      seqNos_ = new int[count];
      lastUsers_ = new String[count];
      lastUpdateTimeStamps_ = new String[count];

      //
      // Offset into the filter array
      //
      int filterOffset = 0;

      for (int i=0; i<values_.length; i++)
      {
        filter = null;
        row = dataRows.getRow(i);

        //
        // Grab the unique id
        //
          uniqueIds_[i] = (int)row.getNumber( UNIQUEID);

        //
        // Grab the value
        //
        values_[i] = row.getText(VALUE);

        // seqno
        seqNos_[i] = (int)row.getNumber( SEQNO);

        //
        // Maintain the max sequence number
        //
        if (seqNos_[i] > maxSeqNo_) maxSeqNo_ = seqNos_[i];

        //
        // last user
        //
        lastUsers_[i] = row.getText( LAST_USER);

        //
        // last update
        //
        sumDate += row.getDate( LAST_UPDATE);
        // The same WCDate is reused for every row's timestamp.
        lastUpdateTimeStamps_[i] = formatTimeStamp(date, row.getDate(LAST_UPDATE));

        //
        // Grab the filter string for this data item
        //
        if (filterOffset < dataFilters.length   &&   dataFilters[filterOffset].getUniqueId() == uniqueIds_[i])
        {
          // Filters are consumed in order: the next unused filter is taken only when its unique id
          // equals this row's. The filter rows must therefore arrive in the same order as the data
          // rows.
          filter = dataFilters[filterOffset];
          filterOffset++;
          filters_[i] = filter.getFilterString();
        }
        else
        {
          filters_[i] = "";
        }
      }
    }
    else
    {
      // maxSeqNo_ was reset to 0 above, so this loop leaves it at the largest item sequence
      // number.
      data_ = instantiateDataObjects(dataRows, dataValues, dataFilters);

      for (int i=0; i<data_.length; i++)
      {
        sumDate += data_[i].getLastUpdate();
        if (data_[i].getSeqNo() > maxSeqNo_) maxSeqNo_ = data_[i].getSeqNo();
      }
    }

    // days to milliseconds
    lastModified_ = (long)(sumDate * 8.64E07);
  }

  /**
   * Binds the same five parameters as selectData, runs the select and wraps each result row in a
   * WCDataValue in query order. An empty result gives an empty array.
   */
  protected WCDataValue[] instantiateDataValues( WCDBConnection  conn,
                                        WCDBQuery query,
                                        String statement,
                                        String orderBy)
                              throws WCServerException
  {
    WCDataValue[] dataValues;

    //
    // Intialize the parameters
    //
    query.setInteger(0, parent_.getCompanyId());
    query.setString(1, getProfile());
    query.setInteger(2, getInstance());
    query.setString(3, String.valueOf(getVersion()));
    query.setString(4, name_);

    if (orderBy != null)
      statement = String.valueOf( statement) + String.valueOf( orderBy);

    GRow result = query.executeSelect(conn, statement);

    dataValues = new WCDataValue[result.count()];

    for (int i=0; i<dataValues.length; i++)
    {
      dataValues[i] = new WCDataValue(result.getRow(i));
    }

    return( dataValues);
  }

  /**
   * Same steps as instantiateDataValues, but each row is wrapped in a WCDataFilter.
   */
  protected WCDataFilter[] instantiateDataFilters( WCDBConnection  conn,
                                          WCDBQuery query,
                                          String statement,
                                          String orderBy)
                                throws WCServerException
  {
    WCDataFilter[] dataFilters;

    //
    // Intialize the parameters
    //
    query.setInteger(0, parent_.getCompanyId());
    query.setString(1, getProfile());
    query.setInteger(2, getInstance());
    query.setString(3, String.valueOf(getVersion()));
    query.setString(4, name_);

    if (orderBy != null)
      statement = String.valueOf( statement) + String.valueOf( orderBy);

    GRow result = query.executeSelect(conn, statement);

    dataFilters = new WCDataFilter[result.count()];

    for (int i=0; i<dataFilters.length; i++)
    {
      dataFilters[i] = new WCDataFilter(result.getRow(i));
    }

    return( dataFilters);
  }

  /**
   * Builds one WCData per MCDATA row by walking the value and filter arrays with forward-only
   * offsets, so all three inputs must be sorted the same way by SEQNO and unique id.
   */
  private WCData[] instantiateDataObjects( GRow dataRows,
                              WCDataValue[] dataValues,
                              WCDataFilter[] dataFilters)
                    throws WCServerException
  {
    WCData[] data = new WCData[dataRows.count()];
    WCDataFilter filter;
    WCDataValue[] valueArray = null;
    GRow row;
    String type; /* numeric / text data? */
    int uniqueId; /* unique reference number for dataset */
    int valueOffset = 0; /* offset to first available values */
    int filterOffset = 0; /* offset to first available filters */
    int start; /* temporary: start of block of values for sub-dataitem */

    for (int i=0; i<data.length; i++)
    {
      filter = null;
      valueArray = null;
      row = dataRows.getRow(i);

      //
      // Get column 7
      //
      type = row.getText( DATATYPE);

      //
      // Get the uniqueid of the data value object
      //
      uniqueId = (int)row.getNumber( UNIQUEID);

      //
      // Find out if this information is in the FILTER table
      //
      if (filterOffset < dataFilters.length   &&   dataFilters[filterOffset].getUniqueId() == uniqueId)
      {
        //
        // Found it.
        //
        filter = dataFilters[filterOffset];
        // At most one filter row is taken per data row.
        filterOffset++;
      }
      //
      // Find out if this information is in the VALUE table
      //
      start = valueOffset; /*
                                      * valueOffset will be beginning of data
                                      */
                                    /* region for this sub-dataitem */

      while( valueOffset < dataValues.length
                   && dataValues[valueOffset].getUniqueId() == uniqueId)
      {
        // Claims the whole run of consecutive values with this unique id. For example, value ids
        // 5, 5, 9 against data rows 5 and 9 give row 5 the first two values and row 9 the third.
        valueOffset++;
      }

      // A row with no matching values gets a null value array, just as a row without a filter gets
      // a null filter.
      if( valueOffset > start)
      {
        //
        // We have data value entries
        //
        valueArray = new WCDataValue[valueOffset - start];
        System.arraycopy( dataValues, start, valueArray, 0, valueOffset - start);
      }
      //
      // Instantiate the data information object from its database
      // information
      //
      data[i] = new WCData( this, row, filter, valueArray);
    }

    return( data);
  }

  /**
   * Synchronized so concurrent adds on one table get distinct numbers; the counter is kept only in
   * memory.
   */
  private synchronized int nextSeqNo()
  {
    maxSeqNo_++;
    return( maxSeqNo_);
  }

  private String formatTimeStamp(WCDate dateTime, double ts) {
    dateTime.setDate(ts);
    // Joins the two formatted parts of the WCDate with a space; each call overwrites the date held
    // by the argument.
    return String.valueOf( dateTime.format(0, '-')) + " " + String.valueOf( dateTime.format(10, ':'));
  }
/**
 * Convert a integer array to a String array
 */
  private String[] intToString (int[] number)
  {
    String[]    array;

    // A null input, as from an unloaded table, yields an empty array rather than null.
    if( number != null )
    {
      array = new String[number.length];

      for( int i=0; i<number.length; i++)
      {
        array[i] = Integer.toString( number[i]);
      }
    }
    else
      array = new String[0];

    return( array );
  }


}
