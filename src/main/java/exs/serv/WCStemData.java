package exs.serv;

import exc.com.GRow;

import exs.cfg.MC;
import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBQuery;

import java.util.Vector;

/**

  <p> The STEM data object container.

*/
public class WCStemData extends WCData
{
  /** <p> Select data object table definitions by primary key.  */

  private static final String MCDATA =
    "SELECT COMPID, PROFTYPE, PROFINST, UNIQUEID, VERSION, TARGET, DATATYPE, NAME, "
    + "VALUE, SEQNO, STEMKEY, STEMPARM, LAST_USER, LAST_UPDATE FROM MCDATA "
    + "WHERE COMPID=? AND PROFTYPE=? AND PROFINST=? AND VERSION=? AND NAME=? AND DATATYPE='STEM' "
    + "ORDER BY UNIQUEID, STEMKEY, STEMPARM";

  /** <p> Select data object value table definitions by primary key.  */

  private static final String MCDATAVAL =
    "SELECT V.COMPID, V.UNIQUEID, V.VERSION, V.NAME, V.CODE, V.CODETYPE, "
    + "V.VALUE, V.LAST_USER, V.LAST_UPDATE, D.SEQNO "
    + "FROM MCDATAVAL V, MCDATA D "
    + "WHERE D.COMPID=? AND D.PROFTYPE=? AND D.PROFINST=? "
    + "AND D.VERSION=? AND D.NAME=? AND D.DATATYPE='STEM' "
    + "AND D.COMPID=V.COMPID AND D.UNIQUEID=V.UNIQUEID AND D.VERSION=V.VERSION ";

  /** <p> Select data object filter table definitions by primary key.  */

  private static final String MCDATAFILTER =
    "SELECT F.COMPID, F.UNIQUEID, F.VERSION, F.STARTDATE, F.STOPDATE, F.FORMS, "
    + "F.UFILTER, F.LAST_USER, F.LAST_UPDATE, D.SEQNO "
    + "FROM MCDATAFILTER F, MCDATA D "
    + "WHERE D.COMPID=? AND D.PROFTYPE=? AND D.PROFINST=? "
    + "AND D.VERSION=? AND D.NAME=? AND D.DATATYPE='STEM' "
    + "AND D.COMPID=F.COMPID AND D.UNIQUEID=F.UNIQUEID AND D.VERSION=F.VERSION ";

  /** <p> True when this object is populated with data, false otherwise.  */

  private boolean fInstantiated_;

  /** <p> The STEMs sub objects. */

  private WCData[] data_;

  /**

    <p> Default constructor.

    @param parent   the data profile

    @param name     the data object name

  */

  public WCStemData(WCProfileData parent, String name)
  throws WCServerException
  {
    parent_ = parent;
    name_ = name.toUpperCase();
    type_ = "STEM";
    fInstantiated_ = false;

    // If the parent profile data has version 'P' then instantiate this object now.
    if (parent.getVersion() == 'P')
    {
      instantiate();
    }
  }

  /**

    <p> Add the data object to the database.

  */

  public void add(WCData data, String lastUser)
  // Throws a warpcore server exception.
  throws WCServerException
  {
    data.persist(lastUser);
    parent_.updateObjectReference();
  }

  /**

    <p> Delete the data object from the database.

  */

  public void delete(WCData data, String lastUser)
  // Throws a warpcore server exception.
  throws WCServerException
  {
    data.delete(lastUser);
    parent_.updateObjectReference();
  }

  /**

    <p> Return the data object having the specified unique ID.

  */

  public WCData get(int uniqueId)
  // Throws a warpcore server exception.
  throws WCServerException
  {
    WCData data = null;
    for (int i = 0; i < data_.length; i++)
    {
      if (uniqueId == data_[i].getUniqueId())
      {
        data = (WCData)data_[i].clone();
        break;
      }
    }
    if (data == null)
    {
      // Throws a warpcore server exception.
      WCLogger.errorLog(this, "Unable to find uniqueid=" + uniqueId);
      throw new WCServerException(Integer.toString(uniqueId), 3602);
    }
    return data;
  }

  /**

    <p> Return the STEMs data object having the specified name and key values.

  */

  public WCData getStemParm(String stemKey, int stemParmNo)
  {
    WCData data = null;
    stemKey = stemKey.trim();
    for (int i = 0; i < data_.length; i++)
    {
      if (stemParmNo == data_[i].getStemParmNo()
      && stemKey.equals(data_[i].getStemKey()))
      {
        data = (WCData)data_[i].clone();
        break;
      }
    }
    return data;
  }

  /**

    <p> Update the data object in the database.

  */

  public void update(WCData data, String lastUser)
  // Throws a warpcore server exception.
  throws WCServerException
  {
    data.persist(lastUser);
    parent_.updateObjectReference();
  }

  /**

    <p> Append the data to the specified vector in the special format expected by the client.

  */

  public void appendForClient(Vector v, String langCode)
  // Throws a warpcore server exception.
  throws WCServerException
  {
    // Append the STEMs to the tuple elements.
    StringBuffer record = new StringBuffer(64);
    for (int i = 0; i < data_.length; i++)
    {
      record.setLength(0);

      // Add the string value of the filter followed by the '~'.
      String filterString = data_[i].getFilterString();
      if (filterString != null && filterString.length() > 0)
      {
        record.append(filterString + "~");
      }

      // Add 'D' followed by the name and the STEM key and the STEM parm (STEMS only) and the value.
      record.append("D:");
      record.append(data_[i].getName());
      record.append(".");
      record.append(data_[i].getStemKey());
      record.append(":");
      record.append(data_[i].getStemParmNo());
      record.append('=');
      record.append(data_[i].translate(langCode, null, true));

      // Append to the vector.
      v.addElement(record.toString());
    }
  }

  /**

    <p> Append the data to the specified GRow object in the special format expected by the client.

  */

  public GRow toGRow(String[] langCodes, String[] currCodes)
  // Throws a warpcore server exception.
  throws WCServerException
  {
    GRow dataRow = new GRow(name_);

    // Create various arrays to hold the various data elements for all STEMs.
    String[] uid        = new String[data_.length];
    String[] template   = new String[data_.length];
    String[] filter     = new String[data_.length];
    String[] parmNo      = new String[data_.length];
    String[] key        = new String[data_.length];

    // Create language arrays to hold the value, user, update for all STEMs for this language.
    String[][] langValue;
    String[][] langUser;
    String[][] langUpdate;
    if (langCodes.length > 0)
    {
      langValue  = new String[langCodes.length][data_.length];
      langUser   = new String[langCodes.length][data_.length];
      langUpdate = new String[langCodes.length][data_.length];
    }
    else
    {
      langValue  = new String[1][data_.length];
      langUser   = new String[1][data_.length];
      langUpdate = new String[1][data_.length];
    }

    // Set the arrays for each STEM.
    for (int i = 0; i < data_.length; i++)
    {
      uid[i] = Integer.toString(data_[i].getUniqueId());
      template[i] = data_[i].getTemplate();
      filter[i] = data_[i].getFilterString();
      parmNo[i] = Integer.toString(data_[i].getStemParmNo());
      key[i] = data_[i].getStemKey();

      new GRow();
      if (langCodes.length > 0)
      {
        for (int j = 0; j < langCodes.length; j++)
        {
          // Translate into multiple languages, if applicable.
          langValue[j][i]  = data_[i].translate(langCodes[j], currCodes, false);
          langUser[j][i]   = data_[i].getLastUser();
          langUpdate[j][i] = data_[i].getLastUpdateTimeStamp();
        }
      }
      else
      {
        // If the template does not need to be translated then send the template.
        langValue[0][i]  = data_[i].getTemplate();
        langUser[0][i]   = data_[i].getLastUser();
        langUpdate[0][i] = data_[i].getLastUpdateTimeStamp();
      }
    }

    // Set the languages for this STEM.
    GRow langRows = new GRow();
    for (int j = 0; j < langValue.length; j++)
    {
      // Create a row for this STEM language and add the arrays.
      GRow lang = new GRow();
      if (langCodes.length > 0)
      {
        lang.setText(MC.LANG_LANG, langCodes[j]);
      }
      lang.setArray(MC.LANG_VALUE, langValue[j]);
      lang.setArray(MC.LANG_USER_ID, langUser[j]);
      lang.setArray(MC.LANG_TIMESTAMP, langUpdate[j]);

      // Add this language row to the languages row.
      langRows.setRow(j, lang);
    }

    // Set all of the common arrays for this STEM.
    dataRow.setArray(MC.DATA_UNIQUE_ID, uid);
    dataRow.setArray(MC.DATA_TEMPLATE, template);
    dataRow.setArray(MC.DATA_FILTER, filter);
    dataRow.setArray(MC.DATA_STEMKEY, key);
    dataRow.setArray(MC.DATA_STEMPARM, parmNo);
    dataRow.setRow(MC.DATA_LANGROWS, langRows);

    return dataRow;
  }

  /**

    <p> Load the data objects.

  */

  protected void instantiate()
  // Throws a warpcore server exception.
  throws WCServerException
  {
    WCDBConnection conn = null;
    if (fInstantiated_)
    {
      return;
    }

    // Connect to the database.

    // Throws a warpcore server exception.
    try
    {
      conn = WCDBConnFactory.getConnection(getDBName());

      // Get the STEM data for this data name.

      // Throws a warpcore server exception.
      WCDBQuery query = new WCDBQuery();
      GRow dataRows = selectData(conn, query, MCDATA);

      // Get the STEM data values for this data name.

      // Throws a warpcore server exception.
      WCDataValue[] values = instantiateDataValues(conn, query, MCDATAVAL, "ORDER BY D.UNIQUEID, D.STEMKEY, D.STEMPARM");

      // Get the data filter for this data name.

      // Throws a warpcore server exception.
      WCDataFilter[] filters = instantiateDataFilters(conn, query, MCDATAFILTER, "ORDER BY D.UNIQUEID, D.STEMKEY, D.STEMPARM");

      // Load the STEM data objects.

      // Throws a warpcore server exception.
      instantiateData(dataRows, values, filters);

      fInstantiated_ = true;
    }
    finally
    {
      WCDBConnFactory.disconnect(conn);
    }
  }

  /**

    <p> Load the data into a tabular format.

  */

  protected GRow selectData(WCDBConnection conn, WCDBQuery query, String statement)
  // Throws a warpcore server exception.
  throws WCServerException
  {
    // Set the query columns.
    query.setInteger(0, parent_.getCompanyId());
    query.setString(1, getProfile());
    query.setInteger(2, getInstance());
    query.setString(3, String.valueOf(getVersion()));
    query.setString(4, name_);

    // Execute the query and cleanup.

    // Throws a warpcore server exception.
    try
    {
      return query.executeSelect(conn, statement);
    }
    catch (WCServerException e)
    {
      WCLogger.errorLog(this, query.getLastStatement());
      throw e;
    }
  }

  /**

    <p> Create the STEMS instances for this object.

  */

  private void instantiateData(GRow dataRows, WCDataValue[] dataValues, WCDataFilter[] dataFilters)
  // Throws a warpcore server exception.
  throws WCServerException
  {
    // Set the target for this data object.
    if (dataRows.count() > 0)
    {
      GRow row = dataRows.getRow(0);
      target_ = row.getText(TARGET).charAt(0);
    }
    else
    {
      target_ = ' ';
    }

    // Set the STEMs data for this data object.
    data_ = instantiateDataObjects(dataRows, dataValues, dataFilters);
  }

  /**

    <p> Load the data values.

  */

  protected WCDataValue[] instantiateDataValues(WCDBConnection conn, WCDBQuery query, String statement, String orderBy)
  // Throws a warpcore server exception.
  throws WCServerException
  {
    // Set the query columns.
    query.setInteger(0, parent_.getCompanyId());
    query.setString(1, getProfile());
    query.setInteger(2, getInstance());
    query.setString(3, String.valueOf(getVersion()));
    query.setString(4, name_);

    // Add the ORDER BY statement.
    if (orderBy != null)
    {
      statement += orderBy;
    }

    // Execute the query.

    // Throws a warpcore server exception.
    GRow result = query.executeSelect(conn, statement);

    // Instantiate all of the data values.
    WCDataValue[] dataValues = new WCDataValue[result.count()];
    for (int i = 0; i < dataValues.length; i++)
    {
      dataValues[i] = new WCDataValue(result.getRow(i));
    }
    return dataValues;
  }

  /**

    <p> Load the data filter.

  */

  protected WCDataFilter[] instantiateDataFilters(WCDBConnection conn, WCDBQuery query, String statement, String orderBy)
  // Throws a warpcore server exception.
  throws WCServerException
  {
    // Set the query columns.
    query.setInteger(0, parent_.getCompanyId());
    query.setString(1, getProfile());
    query.setInteger(2, getInstance());
    query.setString(3, String.valueOf(getVersion()));
    query.setString(4, name_);

    // Add the ORDER BY statement.
    if (orderBy != null)
    {
      statement += orderBy;
    }

    // Execute the query.

    // Throws a warpcore server exception.
    GRow result = query.executeSelect(conn, statement);

    // Instantiate all of the data filters.
    WCDataFilter[] dataFilters = new WCDataFilter[result.count()];
    for (int i = 0; i < dataFilters.length; i++)
    {
      dataFilters[i] = new WCDataFilter(result.getRow(i));
    }
    return dataFilters;
  }

  /**

    <p> Create the STEMS instances for this object.

  */

  private WCData[] instantiateDataObjects(GRow dataRows, WCDataValue[] dataValues, WCDataFilter[] dataFilters)
  // Throws a warpcore server exception.
  throws WCServerException
  {
    // Create all of the STEMs data objects.
    WCData[] data = new WCData[dataRows.count()];

    // Walk through each of the dataValue, dataFilter, and dataRow for the STEMs data objects.
    int valueOffset = 0;
    int filterOffset = 0;
    for (int i = 0; i < data.length; i++)
    {
      WCDataFilter filter = null;
      WCDataValue[] values = null;
      GRow row = dataRows.getRow(i);
      row.getText(6);
      int uniqueId = (int)row.getNumber(UNIQUEID);

      // Get the filter for this STEM, if there is one.
      if (filterOffset < dataFilters.length
      && dataFilters[filterOffset].getUniqueId() == uniqueId)
      {
        filter = dataFilters[filterOffset];
        filterOffset++;
      }

      // Get all of the values for this STEM.
      int start = valueOffset;
      while (valueOffset < dataValues.length
      && dataValues[valueOffset].getUniqueId() == uniqueId)
      {
        valueOffset++;
      }
      if (valueOffset > start)
      {
        // Set the values for the STEM object.
        values = new WCDataValue[valueOffset - start];
        System.arraycopy(dataValues, start, values, 0, valueOffset - start);
      }
      data[i] = new WCData(this, row, filter, values);
      if (data[i].getLastUpdate() > lastUpdate_)
      {
        lastUpdate_ = data[i].getLastUpdate();
      }
    }
    return data;
  }
}
