package exs.serv;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.WCDate;
import exc.com.WCUtil;

import exs.db.WCDBAuditLog;
import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBQuery;

/**
 * Data Filter object.  This object holds the filter of a data record in the table MCDATAFILTER.
 * When setting or retrieving the filter of a data record, a data filter instance
 * is used to set or get the various criteria - forms, dates and user filter.
 * The filter is exchanged as a filter "string".
 * <p>
 * The criteria are:
 * <OL>
 * <LI> start date,
 * <LI> stop date,
 * <LI> forms,
 * <LI> user filter code.
 * </OL>
 * The filter string holds the forms, start date, stop date and user filter as
 * caret separated fields, with the dates in <tt>yyyyMMdd</tt> form.
 * This class is used to persist (insert or update), delete and retrieve data filters
 * to/from the database table MCDATAFILTER.
 * <p>
 * Note that if a criteria field is not used, the field is left blank.
 *
 * @see WCData
 */
public class WCDataFilter implements Cloneable
{
    /**
     * DB select statement.
     */
    private static final String SELECT = "SELECT COMPID,UNIQUEID,VERSION,STARTDATE,STOPDATE,FORMS, "
        + "UFILTER, LAST_USER, LAST_UPDATE FROM MCDATAFILTER WHERE COMPID=? AND UNIQUEID=? AND VERSION=?";
    /**
     * DB insert statement.
     */
    private static final String INSERT = "INSERT INTO MCDATAFILTER "
        + "(COMPID,UNIQUEID,VERSION,STARTDATE,STOPDATE,FORMS,UFILTER,LAST_USER,LAST_UPDATE) "
        + "VALUES (?,?,?,?,?,?,?,?,?)";
    /**
     * DB update statement.
     */
    private static final String UPDATE = "UPDATE MCDATAFILTER SET STARTDATE=?,STOPDATE=?,FORMS=?,"
        + "UFILTER=?,LAST_USER=?,LAST_UPDATE=? WHERE COMPID=? AND UNIQUEID=? AND VERSION=?";
    /**
     * DB delete statement.
     */
    private static final String DELETE = "DELETE FROM MCDATAFILTER WHERE COMPID=? AND UNIQUEID=? AND VERSION=?";
    /**
     * Column index - company id
     */
    protected static final int COMPID = 0;
    /**
     * Column index - unique id
     */
    protected static final int UNIQUEID = 1;
    /**
     * Column index - version
     */
    protected static final int VERSION = 2;
    /**
     * Column index - start date
     */
    protected static final int STARTDATE = 3;
    /**
     * Column index - stop date
     */
    protected static final int STOPDATE = 4;
    /**
     * Column index - forms
     */
    protected static final int FORMTYPE = 5;
    /**
     * Column index - user filter
     */
    protected static final int UFILTER = 6;
    /**
     * Column index - last user
     */
    protected static final int LAST_USER = 7;
    /**
     * Column index - last update
     */
    protected static final int LAST_UPDATE = 8;
    /**
     * dbkey - company id	
     */
    private int companyId_;
    /**
     * associated data record id.
     */
    private int uniqueId_;
    /**
     * associated data record version.
     */
    private char version_;
    /**
     * criteria - start date.
     */
    private double startDate_;
    /**
     * criteria - stop date.
     */
    private double stopDate_;
    /**
     * criteria - data "forms" code, empty if not used.
     */
    private String forms_;
    /**
     * criteria - user filter code, empty if not used.
     */
    private String userFilter_;
    /**
     * The last user
     */
    private String lastUser_;
    /**
     * The last update
     */
    private double lastUpdate_;
    /**
     * The previous filter string
     */
    private String prevFilterString_;

    /**
     * Creates a data filter from a result set row and fills it with the filters.
     * <p>
     * @param   grow      the result set row
     */
    public WCDataFilter(GRow grow)
    {
        // Fills every field from the row, including lastUpdate_, so a filter read from the
        // database is updated, not inserted, by persist.
        fromGRow(grow);
    }

    /**
     * Creates a data filter and fills it with the filters from the filter string.
     * If a filter field is missing, it's left empty.
     * <p>
     * @param   companyId the company id of the data record
     * @param   uniqueId the data record id
     * @param   version the data record's version
     * @param   filterString the filter string
     */
    public WCDataFilter(int companyId, int uniqueId, char version, String filterString)
    {
        companyId_ = companyId;
        uniqueId_ = uniqueId;
        version_ = version;
        lastUser_ = "";
        // lastUpdate_ is never set here and stays zero, so the first persist of this instance runs
        // an INSERT.
        fromFilterString(filterString);
    }

    /**
     * Returns uniqueId of object.
     * @return the uinqueId
     */
    public int getUniqueId()
    {
        return uniqueId_;
    }

    /**
     * Get the filter string.
     * <p>
     * @return the filter string
     */
    public String getFilterString()
    {
        // Fields come out in the order forms, start date, stop date, user filter, each followed by
        // a caret. fromFilterString reads them back in the same positions, so a change to the
        // order must be made in both places.
        StringBuffer sb = new StringBuffer(64);
        sb.append(forms_);              // 0
        sb.append('^');                 // 1
        // A zero date means the criterion is unused, and its field is left blank. dateFromYYYYMMDD
        // turns a blank field back into zero.
        if (startDate_ > 0)
            sb.append(WCDate.format(startDate_, 0, '\0'));
        sb.append('^');                 // 2
        if (stopDate_ > 0)
            sb.append(WCDate.format(stopDate_, 0, '\0'));
        sb.append('^');                 // 3
        sb.append(userFilter_);
        sb.append('^');                 // 4
        return sb.toString();
    }

    /**
     * Sets the filters and fills the fields using the given filter string.
     * <p>
     * @param   filterString the filter string
     */
    public void setFilter(String filterString)
    {
        fromFilterString(filterString);
    }

    /**
     * Make a clone of the instance.  Call super.clone() and copy the String
     * members.  Otherwise, the members are just copies.
     *
     * @return a clone of the instance.
     */
    public Object clone()
    {
        try {
            WCDataFilter clone;
            clone = (WCDataFilter) super.clone();
            clone.forms_ = new String(forms_);
            clone.userFilter_ = new String(userFilter_);
            clone.lastUser_ = new String(lastUser_);
            return clone;
        } catch (CloneNotSupportedException e) {
            // Cannot occur, since this class implements Cloneable.
            throw new InternalError();	// should never really occur
        }
    }

    /**
     * Fills the data filter fields from a result set row.
     * <p>
     * @param   row      the result set row
     */
    protected void fromGRow(GRow row)
    {
        // Positions follow the column order of the SELECT statement.
        companyId_ = (int) row.getNumber(COMPID);
        uniqueId_ = (int) row.getNumber(UNIQUEID);
        // VERSION must hold at least one character, and only the first is kept. An empty value
        // throws StringIndexOutOfBoundsException.
        version_ = row.getText(VERSION).charAt(0);
        startDate_ = row.getDate(STARTDATE);
        stopDate_ = row.getDate(STOPDATE);
        forms_ = row.getText(FORMTYPE);
        userFilter_ = row.getText(UFILTER);
        lastUser_ = row.getText(LAST_USER);
        lastUpdate_ = row.getDate(LAST_UPDATE);
    }

    /**
     * Returns the last update timestamp as a date and time display string.
     * <p>
     * @param   gmtDate the timestamp
     * @return the timestamp as a display string
     */
    protected String getLastUpdateTimeStamp(double gmtDate)
    {
        WCDate ts = new WCDate(gmtDate);
        return new StringBuffer()
                .append(ts.format(0, '-')).append(" ")
                .append(ts.format(10, ':')).toString();
    }

    /**
     * Delete the data row.
     * <p>
     * @param   lastUser the user that is deleting the data filter
     * @throws  WCServerException if a database action failed
     */
    public void delete(String lastUser)
        throws WCServerException
    {
        String statement = "";
        WCDBConnection conn = null;
        int rowCount = 0;

        WCDBQuery query = new WCDBQuery();

        // Perform the delete.
        statement = DELETE;
        query.setInteger(0, companyId_);
        query.setInteger(1, uniqueId_);
        query.setString(2, String.valueOf(version_));

        try {
            conn = WCDBConnFactory.getConnection(getDBName());
            rowCount = query.executeUpdate(conn, statement, false);
            // Exactly one row must match the key. Zero or several matches are logged and raised as
            // database error 1412.
            if (rowCount != 1) {
                WCLogger.errorLog(this, "No row deleted for statement=" + query.getLastStatement());
                throw new WCDBException(query.getLastStatement(), 1412);
            }
        } finally {
            // The connection is released whether the delete succeeds or throws.
            WCDBConnFactory.disconnect(conn);
        }
    }

    /**
     * Persist the data row.
     * <p>
     * @param   data the componentized data object
     * @param   user	the user persisitng the data filter
     * @throws  WCServerException if a database action failed
     */
    public void persist(WCData data, String user)
        throws WCServerException
    {
        String statement = "";
        WCDBConnection conn = null;
        int rowCount = 0;

        WCDBQuery query = new WCDBQuery();
        double gmtDate = WCDate.now();
        // The user is upper-cased once, so the LAST_USER column, the audit entry and lastUser_ all
        // get the same value.
        user = user.toUpperCase();
        // Perform the insert or update
        if ((int) lastUpdate_ == 0) {   // insert if last update is zero
            statement = INSERT;
            setInsertColumns(query, user, gmtDate);
        } else {                        // update
            statement = UPDATE;
            setUpdateColumns(query, user, gmtDate);
        }

        try {
            conn = WCDBConnFactory.getConnection(getDBName());
            rowCount = query.executeUpdate(conn, statement, false);
            // Anything other than one affected row is logged and raised as error 1412. The audit
            // and the field updates below are then skipped.
            if (rowCount != 1) {
                WCLogger.errorLog(this, "No rows inserted/updated for statement=" + query.getLastStatement());
                throw new WCDBException(query.getLastStatement(), 1412);
            }
            // Db update/insert was successfull - log the data filter audit.
            if ((int) lastUpdate_ == 0)   // Insert
                WCDBAuditLog.instance().audit(conn, user, "FILTR",
                        data.getAuditName(), "INSERT", null, getFilterString(),
                        data.getProfile(), data.getInstance(), data.getUniqueId());
            else                            // Update
                WCDBAuditLog.instance().audit(conn, user, "FILTR",
                        data.getAuditName(), "UPDATE", prevFilterString_, getFilterString(),
                        data.getProfile(), data.getInstance(), data.getUniqueId());
            // Set only after the row count check and the audit succeed. On failure the instance
            // keeps its old state, and a retry repeats the same INSERT or UPDATE.
            lastUser_ = user;
            lastUpdate_ = gmtDate;
        } finally {
            WCDBConnFactory.disconnect(conn);
        }
    }

    /**
     * Set the data parms for an insert statement.
     * <p>
     * @param   query the db query object
     * @param   user	the user persisitng the data filter
     * @param   gmtDate the date/time stamp for the insert (last update)
     * @throws  WCServerException if a server action failed
     */
    protected void setInsertColumns(WCDBQuery query, String user, double gmtDate)
        throws WCServerException
    {
        // Parameter positions follow the column list of the INSERT statement, with the keys first.
        query.setInteger(0, companyId_);
        query.setInteger(1, uniqueId_);
        query.setString(2, String.valueOf(version_));
        query.setDate(3, startDate_);
        query.setDate(4, stopDate_);
        query.setString(5, forms_);
        query.setString(6, userFilter_);
        query.setString(7, user);
        query.setTimeStamp(8, gmtDate);
    }

    /**
     * Set the data parms for an update statement.
     * <p>
     * @param   query the db query object
     * @param   user	the user persisitng the data filter
     * @param   gmtDate the date/time stamp for the update (last update)
     * @throws  WCServerException if a server action failed
     */
    protected void setUpdateColumns(WCDBQuery query, String user, double gmtDate)
        throws WCServerException
    {
        // Parameters 0 to 5 fill the SET list of UPDATE, and 6 to 8 fill the key columns of its
        // WHERE clause.
        query.setDate(0, startDate_);
        query.setDate(1, stopDate_);
        query.setString(2, forms_);
        query.setString(3, userFilter_);
        query.setString(4, user);
        query.setTimeStamp(5, gmtDate);
        // WHERE COMPID=? AND UNIQUEID=? AND VERSION=?";
        query.setInteger(6, companyId_);
        query.setInteger(7, uniqueId_);
        query.setString(8, String.valueOf(version_));
    }

    /**
     * Get the particular database name for the data record's id (company).
     * <p>
     * @return the database name
     * @exception WCServerException a server action failed
     */
    private String getDBName()
        throws WCServerException
    {
        // Each company has its own database, so the table is reached through the company of this
        // filter.
        return WCCompanyFactory.instance().get(companyId_).getDBName();
    }

    /**
     * Converts a date string in <tt>yyyyMMdd</tt> form to a date.
     * <p>
     * @param   yyyyMMdd the date string in DB format
     * @return the date, or zero if the string is not 8 characters long
     */
    private double dateFromYYYYMMDD(String yyyyMMdd)
    {
        double date = 0.0d;
        // Only an exact 8-character string is converted: characters 0 to 3 give the year, 4 and 5
        // the month, 6 and 7 the day. Blank or other lengths give 0, meaning unused.
        if (yyyyMMdd.length() == 8)
            date = WCDate.getDate(
            WCUtil.str2int(yyyyMMdd.substring(0, 4)),	// year
            WCUtil.str2int(yyyyMMdd.substring(4, 6)),	// month
            WCUtil.str2int(yyyyMMdd.substring(6, 8))); // day
        return date;
    }

    /**
     * Inits the fields using the components in the string.
     * <p>
     * @param   filterString the filter string
     */
    private void fromFilterString(String filterString)
    {
        // The current filter is saved before it is replaced, so that persist can audit the old
        // value against the new one.
        prevFilterString_ = getFilterString();
        if (filterString != null) {
            String[] filters = GUtil.getTokens(filterString, '^');
            // Trailing fields that are missing are reset to empty or zero rather than kept. A
            // short string therefore clears the criteria it omits.
            switch (filters.length) {
                case 0: // no filters
                {
                    // Nulling the argument sends control to the clearing block below.
                    filterString = null;
                    break;
                }
                case 1: // forms only
                {
                    forms_ = filters[0];
                    startDate_ = 0.0d;
                    stopDate_ = 0.0d;
                    userFilter_ = "";
                    break;
                }
                case 2: // forms and startDate only
                {
                    forms_ = filters[0];
                    startDate_ = dateFromYYYYMMDD(filters[1]);
                    stopDate_ = 0.0d;
                    userFilter_ = "";
                    break;
                }
                case 3: // forms, startDate and stopDate only
                {
                    forms_ = filters[0];
                    startDate_ = dateFromYYYYMMDD(filters[1]);
                    stopDate_ = dateFromYYYYMMDD(filters[2]);
                    userFilter_ = "";
                    break;
                }
                default: // forms, startDate, stopDate and userFilter
                {
                    forms_ = filters[0];
                    startDate_ = dateFromYYYYMMDD(filters[1]);
                    stopDate_ = dateFromYYYYMMDD(filters[2]);
                    userFilter_ = filters[3];
                    break;
                }
            }	// end switch
        }	// end if
        // Reached for a null argument or when no tokens are found. All criteria are cleared.
        if (filterString == null) {   // no filters, clear out filter fields
            forms_ = "";
            startDate_ = 0.0d;
            stopDate_ = 0.0d;
            userFilter_ = "";
        }
    }

    /**
     * Select the data filter from the db and return a grow containing the row.
     *
     * @param   data the componentized data object
     * @param   id the unique id of the particular data record
     * @param   version the version of the particular data record
     * @return  a grow containing the data row, or null if not found
     * @exception WCServerException if a server action failed
     */
    protected static GRow selectDataFilter(WCData data, int id, char version)
        throws WCServerException
    {
        WCDBConnection conn = null;
        WCDBQuery query = new WCDBQuery();
        GRow filter = null;

        try {
            // The company is taken from the data object, not from a filter instance.
            conn = WCDBConnFactory.getConnection(data.getDBName());
            query.setInteger(0, data.getCompanyId());
            query.setInteger(1, id);
            query.setString(2, String.valueOf(version));
            GRow g = query.executeSelect(conn, SELECT);
            // Only the first row is used, and null is returned when no filter exists for the key.
            if (g.count() > 0)
                filter = g.getRow(0);
        } catch (WCServerException e) {
            // The failing statement is logged before the exception is passed on unchanged.
            WCLogger.errorLog("WCDataFilter", query.getLastStatement());
            throw e;
        } finally {
            WCDBConnFactory.disconnect(conn);
        }
        return filter;
    }
}
