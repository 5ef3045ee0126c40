package exs.dir;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.WCDate;
import exc.com.WCUtil;

import exs.cfg.R;
import exs.cfg.WCRegistry;
import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBFormat;
import exs.db.WCDBUtil;
import exs.serv.WC;
import exs.serv.WCCompanyFactory;
import exs.serv.WCLogger;
import exs.serv.WCMessageDigest;
import exs.serv.WCSequence;
import exs.serv.WCSequenceException;
import exs.serv.WCSequenceFactory;
import exs.serv.WCServerException;
import exs.serv.WCServerIdFactory;
import exs.serv.WCTransactionException;

import java.util.Enumeration;

/**
 * WCDirDB provides an implementation of WCDirectory for use with
 * databases servers that provide an SQL interface.
 */
public class WCDirDB implements WCDirectory
{
    private static WCDirAttrDefSet attrDefSet_;
    private static int maxAttempts_;
    private static int expireDays_;
    private static int minPassword_;

    private WCDBConnection conn_;
    private StringBuffer sqlBuffer_ = new StringBuffer(512);

    /**
     * Reads the directory settings (maximum password attempts, minimum password
     * length and password expiry days) from the registry and creates the
     * attribute definitions used by the object interfaces specified by WCDirectory.
     *
     * @exception WCDirException If an error is encountered.
     */
    public void init()
        throws WCDirException {
        WCRegistry reg = WC.getRegistry();
        GRow row = reg.getRow("SERVICES", "DIR", "ATTRS");
        maxAttempts_ = (int) row.getNumber(R.DIR_MAX_ATTEMPTS);
        minPassword_ = (int) row.getNumber(R.DIR_MINPASS_LENGTH);
        if (minPassword_ < 4) {
            minPassword_ = 4;
        }
        expireDays_ = (int) row.getNumber(4);
        attrDefSet_ = new WCDirAttrDefSet();
    }

    /**
     * Adds an entry to the directory. The entry is identified by the attribute
     * that has the name "userid".
     *
     * @param entry The directory entry to add.
     * @exception WCDirException If an error is encountered.
     */
    public void add(WCDirEntry entry)
        throws WCDirException {
        String userid = entry.getValue("userid");
        if (userid.equalsIgnoreCase("sa")) {
            throw new WCDirException("sa", 1109);
        }

        addUID(entry);

        try {
            sqlBuffer_.setLength(0);
            sqlBuffer_.append("INSERT INTO USR (");

            Enumeration attrs = attrDefSet_.elements();
            while (attrs.hasMoreElements()) {
                WCDirAttrDef attrDef = (WCDirAttrDef) attrs.nextElement();
                sqlBuffer_.append(attrDef.getColumnName()).append(", ");
            } // while
            sqlBuffer_.setLength(sqlBuffer_.length() - 2);
            sqlBuffer_.append(") VALUES (");

            attrs = attrDefSet_.elements();
            while (attrs.hasMoreElements()) {
                WCDirAttrDef attrDef = (WCDirAttrDef) attrs.nextElement();
                String value = entry.getValue(attrDef.getName());
                if (attrDef.getColumnName().equals("LOCKED")) {
                    sqlBuffer_.append("'N', ");
                } else if (attrDef.getColumnName().equals("SERVERID")) {
                    sqlBuffer_.append(WCDBFormat.textToDB(WCServerIdFactory.getServerId())).append(", ");
                } else if (attrDef.getColumnName().equals("COMPID")) {
                    sqlBuffer_.append(getCompanyId()).append(", ");
                } else if (attrDef.getColumnName().equals("ENTRYDATE")
                           || attrDef.getColumnName().equals("OPENDATE1")) {
                    sqlBuffer_.append(WCDBFormat.dateToDB(WCDate.today())).append(", ");
                } else {
                    sqlBuffer_.append(attrDef.formatDBValue(entry, value)).append(", ");
                }
            } // while
            sqlBuffer_.setLength(sqlBuffer_.length() - 2);
            sqlBuffer_.append(")");
            int updateCount = WCDBUtil.executeUpdateWithCount(conn_, sqlBuffer_.toString(), false);

            if (updateCount == 0) {
                throw new WCDirException(userid, 1125);
            }
        } catch (WCDBException wcdbe) {
            WCLogger.errorLog(this, "<method=add> "+wcdbe.getMessage());

            if (conn_.isDuplicate(wcdbe) == true) {
                throw new WCDirException("add:", 1109);
            }

            throw new WCDirException("add:"+wcdbe.getMessage(), 1110);
        } // catch
    }

    /**
     * Authenticates an entry in the directory against a user specified password.
     * After authentication succeeds, the password is removed from the returned entry.
     *
     * @param userName An userId that identifies the target entry.
     * @param password The password to authenticate.
     * @exception WCDirException is thrown if the authentication fails.
     */
    public WCDirEntry authenticate(String userName, String password)
        throws WCDirException {
        return authenticate(userName, password, false);
    }

    /**
     * Authenticates an entry in the directory against a user specified password.
     * After authentication succeeds, the password is removed from the returned entry.
     *
     * @param userName An userId that identifies the target entry.
     * @param password The password to authenticate.
     * @param fCaseSensitive Should the password match the case of the stored password.
     * If false, the password is also accepted when it matches in upper-case.
     * @return WCDirEntry the entry authenticated.
     * @exception WCDirException is thrown if the authentication fails.
     */
    public WCDirEntry authenticate(String userName, String password, boolean fCaseSensitive)
        throws WCDirException {
        // Read the entry.
        WCDirEntry entry = read(userName, true);

        String locked = entry.getValue("locked");
        if (locked.equals("Y")) {
            throw new WCDirException("authenticate", 1122);
        }

        if (WCUtil.str2int(locked) >= maxAttempts_) {
            throw new WCDirException(Integer.toString(maxAttempts_), 1121);
        }

        if (validatePassword(entry, password, fCaseSensitive)) {
            // Make sure the password has not expired.
            checkExpiredPassword(entry);

            // Reset attempt to enter password to 0.
            resetAttempts(entry);

            // Remove password for security.
            entry.remove("password");
        } else {
            incrementAttempts(entry);
            throw new WCDirException("authenticate", 1114);
        }

        return entry;
    }

    private boolean validatePassword(WCDirEntry entry, String password, boolean fCaseSensitive)
        throws WCDirException {
        boolean fValid = false;

        password = password.trim();
        String entryPassword = entry.getValue("password").trim();

        // If the password ends with "**", then password is hashed
        if (entryPassword.endsWith("**")) {
            entryPassword = entryPassword.substring(0, entryPassword.length() - 2) + "==";
            if (fCaseSensitive) {
                fValid = entryPassword.equals(
                    WCMessageDigest.digest(
                    new StringBuffer(entry.getValue("userid").trim().toUpperCase())
                    .append(entry.getValue("uid").trim().toUpperCase()).append(password).toString()));
            } else {
                fValid = entryPassword.equals(
                    WCMessageDigest.digest(
                    new StringBuffer(entry.getValue("userid").trim().toUpperCase())
                    .append(entry.getValue("uid").trim().toUpperCase()).append(password.toUpperCase()).toString()))
                         || entryPassword.equals(
                        WCMessageDigest.digest(
                        new StringBuffer(entry.getValue("userid").trim().toUpperCase())
                        .append(entry.getValue("uid").trim().toUpperCase()).append(password).toString()));
            }
        } else {
            if (fCaseSensitive) {
                fValid = entryPassword.equals(WCMessageDigest.digest(password));
            } else {
                fValid = (entryPassword.equals(WCMessageDigest.digest(password)))
                         || (entryPassword.equals(WCMessageDigest.digest(password.toUpperCase())));
            }
        } // not hashed

        return fValid;
    }

    /**
     * Connects to the directory database. If the connection cannot be obtained
     * a WCDirException is thrown.
     *
     * If connection succeeds, all subsequent object interface operations use the
     * connection for all operations.
     *
     * @exception WCDirException Is thrown for all critical or untrapped errors.
     *
     * @see WCDirException
     */
    public void connect()
        throws WCDirException {
        String connPoolName = null;

        try {
            conn_ = WCDBConnFactory.getConnection("db");
        } catch (WCDBException wcdbe) {
            throw new WCDirException(connPoolName, 1124);
        } catch (WCServerException wcse) {
            throw new WCDirException(wcse);
        }
    }

    /**
     * Deletes the directory entry identified by the specified "userid" attribute
     * value.
     *
     * @param userName The userId to delete.
     * @exception WCDirException If a database error is encountered.
     * @exception WCDirException If target entry does not exists.
     */
    public void delete(String userName)
        throws WCDirException {
        try {
            userName = userName.toUpperCase();
            String companyId = getCompanyId();
            sqlBuffer_.setLength(0);
            sqlBuffer_.append("DELETE FROM USR WHERE");
            sqlBuffer_.append(" USERID=").append(WCDBFormat.textToDB(userName.toUpperCase()));
            sqlBuffer_.append(" AND COMPID=").append(companyId);
            int count = WCDBUtil.executeUpdateWithCount(conn_, sqlBuffer_.toString(), false);

            if (count == 0) {
                // not deleted
                throw new WCDirException(userName, 1115);
            }
        } catch (WCDBException e) {
            WCLogger.errorLog(this, e.getMessage());
            throw new WCDirException("delete:"+e.getMessage(), 1110);
        } catch (WCServerException wcse) {
            WCLogger.errorLog(this, wcse.getMessage());
            throw new WCDirException(wcse);
        }
    }

    /**
     * Disconnects from the database and releases the connection. After
     * disconnecting, any interface of this class that uses the connection is invalid.
     */
    public void disconnect() {
        WCDBConnFactory.disconnect(conn_);
        conn_ = null;
    }

    /**
     * Returns the number of elements in this directory.
     *
     * @return int the number of elements in this directory, or 0 on a database error.
     */
    public int getCount() {
        try {
            sqlBuffer_.setLength(0);
            sqlBuffer_.append("SELECT COUNT(*) FROM USR");
            GRow resultGRow = WCDBUtil.executeSelect(conn_, sqlBuffer_.toString());
            return (int) resultGRow.getNumber(0);
        } catch (WCDBException wcdbe) {
            return 0;
        }
    }

    /**
     * Gets the number of maximun password attemps.
     *
     * @return The number of maximun password attemps.
     */
    public int getMaxPasswordAttempts() {
        return maxAttempts_;
    }

    /**
     * Returns true if attribute is valid.
     *
     * @param attribute Name of the attribute to lookup.
     * @return boolean true, only if attribute is valid.
     */
    public boolean isAttribute(String attribute) {

        boolean valid = false;
        try {
            if (attrDefSet_.get(attribute) != null) {
                valid = true;
            }
        } catch (WCDirException e) {
            valid = false;
        }
        return valid;
    }

    /**
     * Not supported by this implementation; always returns false.
     *
     * @return boolean always false.
     * @exception WCDirException Declared by the WCDirectory interface.
     */
    public boolean isAuthenticated()
        throws WCDirException {
        return false;
    }

    /**
     * Returns true if a database connection is open and passes a connection check.
     *
     * @return boolean true if connected otherwise, false.
     * @exception WCDirException Declared by the WCDirectory interface.
     */
    public boolean isConnected()
        throws WCDirException {
        boolean fConnected = false;
        if (conn_ != null) {
            try {
                conn_.checkConnection();
                fConnected = true;
            } catch (Exception e) {
            }
        }

        return fConnected;
    }

    /**
     * Returns the maximium length that can be stored in a particular
     * attribute.
     *
     * @param attr Name of a directory attribute.
     * @return int the maximum number of characters that can be stored in this attribute.
     * @exception WCDirException Thrown if attribute is invalid.
     */
    public int length(String attr)
        throws WCDirException {
        WCDirAttrDef attrDef = attrDefSet_.get(attr);
        return attrDef.getLength();
    }

    /**
     * Modifies the password for this entry without unlocking it.
     *
     * @param entry Entry to change the password for.
     * @param password Password to set for this entry.
     * @exception WCDirException Is thrown if the password is too short or
     * the entry cannot be read or modified.
     */
    public void changepw(WCDirEntry entry, String password)
        throws WCDirException {
        changepw(entry, password, false);
    }

    /**
     * Modifies the password for this entry and sets the entry date to today.
     *
     * @param entry Entry to change the password for.
     * @param password Password to set for this entry.
     * @param fUnlock Set the locked flag for this entry to 'N'
     * @exception WCDirException Is thrown if the password is too short or
     * the entry cannot be read or modified.
     */
    public void changepw(WCDirEntry entry, String password, boolean fUnlock)
        throws WCDirException {
        if (password.length() < minPassword_) {
            throw new WCDirException(Integer.toString(minPassword_), 1131);
        }

        entry = read(entry.getValue("userid"), true);

        WCDirAttribute attr = entry.get("password");
        attr.setValue(password);
        attr.setHashed(false);

        if (fUnlock) {
            attr = entry.get("locked");
            attr.setValue("N");
        }

        attr = entry.get("entrydate");
        attr.setValue(WCDate.format(WCDate.today(), 0, '\u0000'));
        modify(entry);
    }

    /**
     * Modifies this entry in the directory. The entry is identified by the attribute
     * that has the name "userid". The userid, company id and QID columns are not modified.
     *
     * @param entry A directory entry that contains any attribute values to modify.
     * @exception WCDirException Is thrown if the entry is not updated or
     * the database returns an error.
     */
    public void modify(WCDirEntry entry)
        throws WCDirException {

        try {
            String userid = entry.getValue("userid").toUpperCase();
            String companyId = getCompanyId();

            sqlBuffer_.setLength(0);
            sqlBuffer_.append("UPDATE USR SET ");

            Enumeration attrs = attrDefSet_.elements();
            while (attrs.hasMoreElements()) {
                WCDirAttrDef attrDef = (WCDirAttrDef) attrs.nextElement();
                String colName = attrDef.getColumnName();
                if (colName.equals("USERID") || colName.equals("COMPID")
                    || colName.equals("QID")
                    || !entry.exists(attrDef.getName())) {
                    continue;
                }
                sqlBuffer_.append(colName).append("=");

                WCDirAttribute attr = entry.get(attrDef.getName());
                if (colName.equals("SERVERID")) {
                    sqlBuffer_.append(WCDBFormat.textToDB(WCServerIdFactory.getServerId())).append(", ");
                } else if (!attr.isHashed()) {
                    sqlBuffer_.append(attrDef.formatDBValue(entry, attr.getValue())).append(", ");
                } else {
                    sqlBuffer_.append(WCDBFormat.textToDB(attr.getValue())).append(", ");
                }
            } // while

            sqlBuffer_.setLength(sqlBuffer_.length() - 2);
            sqlBuffer_.append(" where USERID=").append(WCDBFormat.textToDB(userid));
            sqlBuffer_.append(" AND COMPID=").append(companyId);

            int updateCount = WCDBUtil.executeUpdateWithCount(conn_, sqlBuffer_.toString(), false);

            // Exactly one row must have been updated
            if (updateCount != 1) {
                throw new WCDirException(userid, 1127);
            }
        } catch (WCDBException wcdbe) {
            WCLogger.errorLog(this, "<method=modify> "+wcdbe.getMessage());
            throw new WCDirException("modify:"+wcdbe.getMessage(), 1110);
        } // catch
    }

    /**
     * Reads the directory attributes for directory entry identified by the
     * "userid" attribute value. The password value is not included.
     *
     * If no userId is found, or a database error is encountered,
     * a WCDirException is thrown.
     *
     * @param userName Name an entry to read.
     * @exception WCDirException is thrown for any error.
     */
    public WCDirEntry read(String userName)
        throws WCDirException {
        return read(userName, false);
    }

    // Password can be optionally returned
    private WCDirEntry read(String userName, boolean fIncludePassword)
        throws WCDirException {
        userName = userName.toUpperCase();

        sqlBuffer_.setLength(0);
        sqlBuffer_.append("SELECT ");
        sqlBuffer_.append(attrDefSet_.getColumnNames());
        sqlBuffer_.append(" FROM USR WHERE");
        sqlBuffer_.append(" USERID=").append(WCDBFormat.textToDB(userName));

        GRow resultGRow = null;
        try {
            resultGRow = WCDBUtil.executeSelect(conn_, sqlBuffer_.toString());
        } catch (WCDBException wcdbe) {
            WCLogger.errorLog(this, "read: userid=" + userName + " msg=" + wcdbe.getMessage());
            throw new WCDirException(userName, 1126);
        }

        if (resultGRow.count() == 0) {
            throw new WCDirException(userName, 1115);
        }

        return new WCDirEntry(attrDefSet_, attrDefSet_.getAttributes(), resultGRow.getRow(0), fIncludePassword);
    }

    /**
     * Resets the password for this entry.
     *
     * @param entry Entry to reset the password for.
     * @param password Password to set for this entry.
     * @param fSetFirstTimeLogon Set the first_logon flag for this entry to 'Y'.
     * @exception WCDirException Is thrown if the password is too short or
     * the entry cannot be read or modified.
     */
    public void resetPassword(WCDirEntry entry, String password, boolean fSetFirstTimeLogon)
        throws WCDirException {
        if (password.length() < minPassword_) {
            throw new WCDirException(Integer.toString(minPassword_), 1131);
        }

        entry = read(entry.getValue("userid"), true);

        WCDirAttribute attr = entry.get("password");
        attr.setValue(password);
        attr.setHashed(false);

        if (fSetFirstTimeLogon) {
            attr = entry.get("first_logon");
            attr.setValue("Y");
        }
        modify(entry);
    }

    /**
     * Searches the USR table for entries whose attribute matches the filter.
     * The number of entries returned cannot exceed 'maxResult'.
     *
     * @param attr Name of directory attribute to search.
     * @param filter Search filter to apply to the search attribute.
     * @param maxResult Maximum number of entries to return.
     * @exception WCDirException thrown if the attribute is not searchable or
     * the database returns an error.
     */
    public WCDirEntry[] search(String attr, String filter, int maxResult)
        throws WCDirException {
        return searchView("USR", attr, filter, maxResult, null);
    }

    /**
     * Searches the USR table for entries whose attribute matches the filter,
     * returning the specified attributes.
     * The number of entries returned cannot exceed 'maxResult'.
     *
     * @param attr Name of directory attribute to search.
     * @param filter Search filter to apply to the search attribute.
     * @param maxResult Maximum number of entries to return.
     * @param resultAttrs Attributes to return, or null for all attributes.
     * @exception WCDirException thrown if the attribute is not searchable or
     * the database returns an error.
     */
    public WCDirEntry[] search(String attr, String filter, int maxResult, String[] resultAttrs)
        throws WCDirException {
        return searchView("USR", attr, filter, maxResult, resultAttrs);
    }

    /**
     * Searches a view for entries whose attribute matches the filter.
     * The number of entries returned cannot exceed 'maxResult'.
     *
     * @param view Name of directory view to search.
     * @param attr Name of directory attribute to search.
     * @param filter Search filter to apply to the search attribute.
     * @param maxResult Maximum number of entries to return.
     * @exception WCDirException thrown if the attribute is not searchable or
     * the database returns an error.
     */
    public WCDirEntry[] searchView(String view, String attr, String filter, int maxResult)
        throws WCDirException {
        return searchView(view, attr, filter, maxResult, null);
    }

    /**
     * Searches a view for entries whose attribute matches the filter.
     * "userid" and "empno" are matched exactly; other attributes are matched
     * case-insensitively as a prefix.
     * The number of entries returned cannot exceed 'maxResult'.
     * This function returns the specified attributes from the view.
     *
     * @param view Name of directory view to search.
     * @param attr Name of directory attribute to search.
     * @param filter Search filter to apply to the search attribute.
     * @param maxResult Maximum number of entries to return.
     * @param resultAttrs Attributes to return, or null for all attributes.
     * @exception WCDirException thrown if the attribute is not searchable or
     * the database returns an error.
     */
    public WCDirEntry[] searchView(String view, String attr, String filter, int maxResult, String[] resultAttrs)
        throws WCDirException {
        WCDirEntry[] entries = null;
        try {
            String resultColNames = null;

            if (view == null) {
                throw new RuntimeException(toString() + ": view is null.");
            }

            filter = filter.trim();
            if (filter.length() == 0) {
                return new WCDirEntry[0];
            }

            WCDirAttrDef attrDef = attrDefSet_.get(attr);
            if (!(attrDef.isType('T') || attrDef.isType('U') || attrDef.isType('E'))) {
                throw new WCDirException(attr, 1130);
            }

            sqlBuffer_.setLength(0);
            resultColNames = attrDefSet_.getColumnNames(resultAttrs);
            sqlBuffer_.append("SELECT ");
            sqlBuffer_.append(resultColNames);
            sqlBuffer_.append(" FROM ");
            sqlBuffer_.append(view);
            appendWhereClause(attrDef, filter);
            sqlBuffer_.append(" ORDER BY ");
            sqlBuffer_.append(getOrderByClause(resultColNames));

            GRow resultGRow = WCDBUtil.executeSelect(conn_, sqlBuffer_.toString());

            if (resultGRow.count() == 0) {
                return new WCDirEntry[0];
            }

            // Allocate entry array
            entries = new WCDirEntry[resultGRow.count() > maxResult ? maxResult : resultGRow.count()];

            // Create directory entries
            for (int x = 0; x < entries.length; x++) {
                entries[x] = new WCDirEntry(attrDefSet_, resultAttrs == null ? attrDefSet_.getAttributes() : resultAttrs, resultGRow.getRow(x), false);
            } // for
            return entries;
        } catch (WCDBException wcdbe) {
            WCLogger.errorLog(this, wcdbe.getMessage());
            throw new WCDirException(wcdbe.getMessage(), 1110);
        }
    }

    /**
     * Appends the WHERE clause of the SQL statement being built to perform the search.
     *
     * @param attrDef Definition of the attribute to search on.
     * @param filter Search filter to apply to the search.
     */
    protected void appendWhereClause(WCDirAttrDef attrDef, String filter)
        throws WCDirException {
        sqlBuffer_.append(" WHERE COMPID=").append(getCompanyId()).append(" AND ");

        if (attrDef.getName().equals("userid")) {
            sqlBuffer_.append(attrDef.getColumnName());
            sqlBuffer_.append('=');
            sqlBuffer_.append(WCDBFormat.textToDB(filter.toUpperCase()));
        } else if (attrDef.getName().equals("empno")) {
            sqlBuffer_.append(attrDef.getColumnName());
            sqlBuffer_.append('=');
            sqlBuffer_.append(WCDBFormat.textToDB(filter));
        } else {
            if (conn_.isProduct("DB2")) {
                sqlBuffer_.append(" UCASE(").append(attrDef.getColumnName()).append(") LIKE ");
            } else {
                sqlBuffer_.append(" UPPER(").append(attrDef.getColumnName()).append(") LIKE ");
            }
            sqlBuffer_.append(WCDBFormat.textToDB(filter + '%').toUpperCase());
        }
    }

    /**
     * Returns a SQL ORDER BY clause based on the result columns.
     * Sorting uses the columns before the last of the first three commas,
     * or the whole column list if it has no comma.
     *
     * @param resultColNames Names of the result columns in the order of the columns.
     * @return String the SQL ORDER BY clause.
     */
    protected String getOrderByClause(String resultColNames) {
        // Use result columns for order by
        // These would be firstname,lastname,...

        // Find up to the third comma
        int lastComma = 0;
        int index = 0;
        int count = 0;
        for (int i = 0; i < 3; i++) {
            index = resultColNames.indexOf(',', lastComma + 1);
            if (index > 0) {
                lastComma = index;
                count++;
            } else {
                break;
            } // else
        } // for

        String orderBy = null;
        if (count > 0) {
            orderBy = resultColNames.substring(0, lastComma);
        } else {
            orderBy = resultColNames;
        }
        return orderBy;
    }

    /**
     * Adds a new UID attribute to an entry, taken from the "directory" sequence.
     *
     * @param entry The entry to process.
     * @exception WCDirException If an error is encountered.
     */
    protected void addUID(WCDirEntry entry)
        throws WCDirException {
        WCDirAttribute uid = new WCDirAttribute("uid", nextUID());
        entry.add(uid);
    }

    protected void checkUserid(WCDirEntry entry)
        throws WCDirException {
        String userid = entry.getValue("userid").trim();

        if (GUtil.isBlank(userid) || !GUtil.isLettersOrDigits(userid)) {
            throw new WCDirException(userid, 1120);
        }
    }

    protected void checkExpiredPassword(WCDirEntry entry)
        throws WCDirException {
        // The entrydate attribute holds the last date the user changed their password.
        WCDirAttribute attr = entry.get("entrydate");
        double date = yyyymmddToDate(attr.getValue());
        if (WCDate.today() > date + expireDays_) {
            throw new WCDirException(Integer.toString(expireDays_), 1123);
        }
    }

    /**
     * Obtains the next number from the "directory" sequence, zero-padded to 8 digits.
     *
     * @exception WCDirException If an error is encountered.
     */
    private String nextUID()
        throws WCDirException {
        int next;
        try {
            WCSequence seq = WCSequenceFactory.create("directory", 999999999);
            next = seq.next();
        } catch (WCSequenceException e) {
            throw new WCDirException(e);
        }

        return WCUtil.padLeft(Integer.toString(next), 8, '0');
    }

    /**
     * Converts a date in the form (YYYYMMDD) to a WCDate date value.
     *
     * @param yyyymmdd The date to convert.
     * @return double The date value for "yyyymmdd", or 0 if the length is not 8.
     */
    private double yyyymmddToDate(String yyyymmdd) {
        double date = 0;

        if (yyyymmdd.length() == 8) {
            int mon = WCUtil.str2int(yyyymmdd.substring(4, 6));
            int dd = WCUtil.str2int(yyyymmdd.substring(6, 8));
            int yyyy = (int) GUtil.str2num(yyyymmdd.substring(0, 4));
            date = WCDate.getDate(yyyy, mon, dd);
        }

        return date;
    }

    private final String getCompanyId()
        throws WCDirException {
        try {
            return (WCCompanyFactory.instance().get(Thread.currentThread())).getIdString();
        } catch (WCServerException e) {
            throw new WCDirException(e);
        }
    }

    private void resetAttempts(WCDirEntry entry)
        throws WCDirException {
        WCDirAttribute attr = entry.get("locked"); // number of attempts.
        if (!attr.getValue().equals("N")) {
            attr.setValue("N");
            modifyWithCommit(entry);
        }
    }

    private void incrementAttempts(WCDirEntry entry)
        throws WCDirException {
        WCDirAttribute attr = entry.get("locked"); // number of attempts.
        int attempts = WCUtil.str2int(attr.getValue());

        attempts++;
        attr.setValue(Integer.toString(attempts));
        modifyWithCommit(entry);
    }

    /**
     * A utility function that registers the thread with the company of the entry,
     * modifies the entry and commits the transaction, or rolls it back on failure.
     * The thread is unregistered afterwards.
     *
     * @param entry The entry to modify.
     */
    private void modifyWithCommit(WCDirEntry entry)
        throws WCDirException {
        boolean fCommit = false;
        try {
            WCCompanyFactory.instance().register(WCUtil.str2int(entry.getValue("compid")), Thread.currentThread());
            modify(entry);
            fCommit = true;
        } catch (WCServerException e) {
            WCLogger.errorLog(this, "modifyWithCommit: message=" + e.getMessage());
            throw new WCDirException(e);
        } finally {
            try {
                if (fCommit) {
                    conn_.commit();
                } else {
                    conn_.rollback();
                }
            } catch (WCTransactionException e) {
                WCLogger.errorLog(this, "modifyWithCommit: Error issuing commit/rollback: message=" + e.getMessage());
                throw new WCDirException(e);
            } finally {
                WCCompanyFactory.instance().unregister(Thread.currentThread());
            }
        } // finally
    }
}
