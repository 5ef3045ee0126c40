/*
 * Stores and reads accumulation rows in the MCACCUM table for one company and one directory uid,
 * both fixed at construction from the thread's registered company and the directory entry of the
 * given user id. Rows are positional GRow objects whose column indexes are the constants below.
 * addAccumRows feeds persist, which clears one report key with deleteByRptKey and then inserts
 * each row through setInsertColumns, turning the nested DATA row into bytes. toRows reads rows
 * back and rebuilds DATA into a nested GRow. Each public or protected database method opens its
 * own connection and releases it in finally.
 */
package exs.wrk;

import exc.com.GRow;
import exc.com.WCBufferException;
import exc.com.WCBufferedStream;
import exc.com.WCDate;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBFormat;
import exs.db.WCDBQuery;
import exs.db.WCDBQueryPS;
import exs.dir.WCDirEntry;
import exs.dir.WCDirectory;
import exs.dir.WCDirectoryFactory;
import exs.serv.WCCompany;
import exs.serv.WCCompanyFactory;
import exs.serv.WCLogger;
import exs.serv.WCServerException;

/**
 * This class encapsulates the MCACCUM table.  Persisting of the data is done via insertion keyed
 * by the report key (RPTKEY).
 * 
 */
public class WCWorkAccumSet {
    
    /**
     * Positions 0 to 29 follow the column order of SELECT, so rows from toRows are read with these
     * constants. setInsertColumns reads caller rows at the same positions, so rows passed to
     * addAccumRows must use this layout too.
     */
    public static final int ACCUMTYPE   = 0;
    public static final int ACCUMID     = 1;
    public static final int ACCUMDATE   = 2;
    public static final int OPENNUM1    = 3;
    public static final int OPENNUM2    = 4;
    public static final int OPENNUM3    = 5;
    public static final int OPENNUM4    = 6;
    public static final int OPENNUM5    = 7;
    public static final int OPENTEXT    = 8;
    public static final int DATA        = 9;
    public static final int OPENTEXT2   = 10;
    public static final int OPENTEXT3   = 11;
    public static final int OPENTEXT4   = 12;
    public static final int OPENTEXT5   = 13;
    public static final int OPENTEXT6   = 14;
    public static final int OPENTEXT7   = 15;
    public static final int OPENTEXT8   = 16;
    public static final int OPENTEXT9   = 17;
    public static final int OPENTEXT10  = 18;
    public static final int OPENNUM6    = 19;
    public static final int OPENNUM7    = 20;
    public static final int OPENNUM8    = 21;
    public static final int OPENNUM9    = 22;
    public static final int OPENNUM10   = 23;
    public static final int OPENDATE1   = 24;
    public static final int OPENDATE2   = 25;
    public static final int RPTKEY      = 26;
    public static final int LAST_USER   = 27;
    public static final int LAST_UPDATE = 28;
    public static final int XFER_USERID = 29;
    public static final int ADV_PREFILL_LOCK = 30;
    
    /**
     * The 32 placeholders are bound as indexes 0 to 31 by setInsertColumns in this column order.
     * It differs from SELECT, so the index constants are not insert positions.
     */
    private static final String INSERT = 
            "INSERT INTO MCACCUM " +
            "(COMPID,QID,RPTKEY,ACCUMTYPE,ACCUMID,ACCUMDATE,OPENNUM1,OPENNUM2,OPENNUM3,OPENNUM4,OPENNUM5,"  +
            "OPENNUM6,OPENNUM7,OPENNUM8,OPENNUM9,OPENNUM10,OPENTEXT,OPENTEXT2,OPENTEXT3,OPENTEXT4,OPENTEXT5,"  +
            "OPENTEXT6,OPENTEXT7,OPENTEXT8,OPENTEXT9,OPENTEXT10,OPENDATE1,OPENDATE2,LAST_USER,LAST_UPDATE,XFER_USERID,DATA) " +
            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Removes every row for the company and uid. delete(null) uses it.
     */
    private static final String DELETE_ALL = "DELETE FROM MCACCUM WHERE COMPID=? AND QID=? ";
    private static final String DELETE_RPTKEY = "DELETE FROM MCACCUM WHERE COMPID=? AND QID=? AND RPTKEY=? ";
    /**
     * Yields one row of ten sums. getSummedNumbers may append an ACCUMTYPE IN clause after the
     * trailing space.
     */
    private static final String SEL_SUM = "SELECT SUM(OPENNUM1),SUM(OPENNUM2),SUM(OPENNUM3),SUM(OPENNUM4),SUM(OPENNUM5),"
	    + "SUM(OPENNUM6),SUM(OPENNUM7),SUM(OPENNUM8),SUM(OPENNUM9),SUM(OPENNUM10) "
	    + "FROM MCACCUM WHERE COMPID=? AND QID=? AND ACCUMID=? ";
    /**
     * Ends at the QID filter so toRows can append an ACCUMTYPE condition.
     */
    private static final String SELECT = 
            "SELECT ACCUMTYPE,ACCUMID,ACCUMDATE,OPENNUM1,OPENNUM2,OPENNUM3,OPENNUM4,OPENNUM5,OPENTEXT,DATA,"  +
            "OPENTEXT2,OPENTEXT3,OPENTEXT4,OPENTEXT5,OPENTEXT6,OPENTEXT7,OPENTEXT8,OPENTEXT9,OPENTEXT10,"  +
            "OPENNUM6,OPENNUM7,OPENNUM8,OPENNUM9,OPENNUM10,OPENDATE1,OPENDATE2,RPTKEY,LAST_USER,LAST_UPDATE,XFER_USERID "  +
            "FROM MCACCUM " +
            "WHERE COMPID=? AND QID=?";
    private static final String UPDATE_ACCUMTYPE = 
            "UPDATE MCACCUM " +
            "SET ACCUMTYPE=?,LAST_USER=?,LAST_UPDATE=? " +
            "WHERE COMPID=? AND QID=? AND ACCUMID=? AND ACCUMTYPE=? ";
    /**
     * The extra ACCUMDATE placeholder sits at parameter 3. It shifts the four WHERE parameters to
     * 4 to 7, compared with 3 to 6 in UPDATE_ACCUMTYPE.
     */
    private static final String UPDATE_ACCUMTYPE_AND_ACCUMDATE = 
        "UPDATE MCACCUM " +
        "SET ACCUMTYPE=?,LAST_USER=?,LAST_UPDATE=? " +
        " ,ACCUMDATE=? WHERE COMPID=? AND QID=? AND ACCUMID=? AND ACCUMTYPE=? ";
     private static final String SELECT_RPTKEY = "SELECT RPTKEY FROM MCACCUM WHERE COMPID=? AND QID=? AND ACCUMID=? AND ACCUMTYPE=? ";
    /**
     * Set only in the constructor. companyId_ and uid_ fill the COMPID and QID filters of every
     * statement here, so one instance only sees one company's rows for one uid.
     */
    private String userid_;
    private String uid_;
    private int companyId_;
    private String dbName_;
    
     /**
     * Constructor for WCWorkAccumSet.
     * @param userid
     * @throws WCWorkFlowException
     */
    public WCWorkAccumSet(String userid) throws WCWorkFlowException{
	try {
	    userid_ = userid;
	    // The directory lookup runs before the company lookup. A WCServerException from either is
	    // logged and rethrown as a WCWorkFlowException with the same message and result code.
	    uid_ = getUID(userid);

	    // The company comes from the calling thread, so the object must be built on a thread that
	    // already has a company registered.
	    WCCompany company = WCCompanyFactory.instance().get(Thread.currentThread());
	    companyId_ = company.getId();
	    dbName_ = company.getDBName();
	} catch (WCServerException se) {
	    WCLogger.errorLog(this, se.getMessage());
	    throw new WCWorkFlowException(se.getMessage(), se.getResultCode(), false);
	}
    }
    /**
     * Add a list of rows to be stored.
     * @param workId String
     * @param accumRows GRow
     * @throws WCWorkFlowException
     */
    public void addAccumRows(String workId, GRow accumRows,String lastUser) throws WCWorkFlowException{
    	// Null arguments raise IllegalArgumentException rather than a workflow exception. lastUser
    	// is not checked and goes straight into LAST_USER.
    	if (workId == null){
    	    throw new IllegalArgumentException(this + ": workId is null.");
    	}
    	if (accumRows == null){
    	    throw new IllegalArgumentException(this + ": accumRows is null.");
    	}
    	persist(workId,accumRows,lastUser);
    }
    /**
     * Extract the rows from the DB.
     * @return accumList GRow
     * @throws WCWorkFlowException - upon DB error
     */
    public GRow toRows(String accumType) throws WCWorkFlowException {
    	WCDBQueryPS query = null;
    	WCDBConnection conn = null;
    	GRow accumList;
    	try {
    	    conn = WCDBConnFactory.getConnection(dbName_);
    	    query = new WCDBQueryPS();
    	    // A null type returns rows of every type for this company and uid. Otherwise the type
    	    // is bound as the third parameter.
    	    if (accumType == null) {
    		query.setStatement(conn, SELECT);
    		query.setInteger(0, companyId_);
    		query.setString(1, uid_);
    		accumList = query.executeSelect(conn);
    	    } else {
    		query.setStatement(conn, SELECT + " AND ACCUMTYPE=?");
    		query.setInteger(0, companyId_);
    		query.setString(1, uid_);
    		query.setString(2, accumType);
    		accumList = query.executeSelect(conn);
    	    }
    	    /**
    	     * Build GRow object from bytes in offset 9 and store it back in offset 9.
    	     */
    	    
    	    for (int idx = 0; idx < accumList.count(); idx++) {
    		GRow row = accumList.getRow(idx);
    		/**
    		 * Check to ensure that bytes exist in offset 9
    		 */
    		if (row.getBytes(DATA).length > 0) {
    		    WCBufferedStream stream = new WCBufferedStream();
    		    stream.setBuffer(row.getBytes(DATA));
    		    try {
    			// Decodes the bytes that setInsertColumns wrote with toStream().toBytes(), so both
    			// sides depend on the same GRow stream format.
    			GRow r = new GRow(stream);
    			row.setRow(DATA, r); 
    		    } catch (WCBufferException wbex) {
    			// Soft error.  Log error and continue processing
    			WCLogger.errorLog(this, "Error with accum=" + row.getText(ACCUMID) + ". message=" + wbex.getMessage());
    			// A DATA value that cannot be decoded is replaced by an empty GRow. The remaining
    			// rows are still processed, and the caller gets no error.
    			row.setRow(DATA, new GRow());
    		    }
    		}
    	    }
    	} catch (WCDBException dbe) {
    	    WCLogger.errorLog(this, "toRows: " + dbe.getMessage());
    	    throw new WCWorkFlowException(dbe.getMessage(), dbe.getResultCode(), false);
    	} finally {
    	    if (query != null) {
	    	// The last statement is logged at info level on every call, successful or not, before
	    	// the connection is released.
	    	WCLogger.infoLog("QUERY=" + query.getLastStatement());
    	    }// if
    	    WCDBConnFactory.disconnect(conn);
    	}
    	return accumList;
         }    
    	/**
    	 * Sums the ten numeric columns of one accum id. The parameters are bound before the
    	 * statement text is final because WCDBQuery receives the text at execution. A null or
    	 * empty typeList sums every type. With {"A","B"}, " AND ACCUMTYPE IN (" plus each value
    	 * formatted by WCDBFormat.textToDB, comma-separated, plus ")" is appended. A WCDBException
    	 * is logged and rethrown unchanged, unlike toRows, which wraps it.
    	 */
    	public GRow getSummedNumbers(String accumid, String[] typeList) throws WCServerException {
    	    WCDBConnection conn = null;
    	    GRow result;
    	    try {
    		conn = WCDBConnFactory.getConnection(dbName_);
    		WCDBQuery query = new WCDBQuery();
    		query.setInteger(0, companyId_);
    		query.setString(1, uid_);
    		query.setString(2, accumid);
    		int length = (typeList == null) ? 0 : typeList.length;
    		String stmt = SEL_SUM;
    		if (length > 0) {
    		    StringBuffer values = new StringBuffer();	    
    		    values.append(" AND ACCUMTYPE IN (");
    		    for (int idx = 0; idx < length; idx++) {
    			if (idx > 0) {
    			    values.append(",");
    			}
    			values.append(WCDBFormat.textToDB(typeList[idx]));
    		    }
    		    values.append(")");
    		    stmt += values.toString();
    		}
    		// execute the select statement and return the result
    		result = query.executeSelect(conn, stmt);
    	    } catch (WCDBException dbe) {
    		WCLogger.errorLog(this, "getSummedRow: "+dbe.getMessage());
    		throw dbe;
    	    } finally {
    		// release the connection
    		WCDBConnFactory.disconnect(conn);
    	    }
    	    return result;
    	}
    	public String getUserid() {
    	    return userid_;
    	}
    	public int getCompanyId() {
    	    return companyId_;
    	}
    	/**
    	 * Update the accum type for an accum.
    	 * @param origAccumType String
    	 * @param accumId String
    	 * @param updateAccumType String
    	 * @param lastUser String
    	 * @return String - report key
    	 */
    	public String updateAccumType(String origAccumType, String accumId, String updateAccumType, String lastUser,boolean fUpdateAccumDate) throws WCDBException {
    	    // Changes the type of one accum from origAccumType to updateAccumType and stamps
    	    // LAST_USER and LAST_UPDATE. If asked, it also sets ACCUMDATE to today. It then
    	    // returns the report key of the retyped row.
    	    int rows = 0;
    	    WCDBConnection conn = null;
    	    String reportKey;
    	    try {
    		conn = WCDBConnFactory.getConnection(dbName_);
    		WCDBQuery query = new WCDBQuery();
    		query.setString(0, updateAccumType);
    		query.setString(1, lastUser);
    		query.setTimeStamp(2, WCDate.now());
    		String updateStmt = null;
    		// With the date flag the bindings are type, user, now, today, company, uid, id and
    		// original type at 0 to 7. Without it, today is left out and company through original
    		// type move to 3 to 6.
    		if (fUpdateAccumDate){
    		    updateStmt = UPDATE_ACCUMTYPE_AND_ACCUMDATE;
    		    query.setDate(3, WCDate.today());
    		    query.setInteger(4, companyId_);
    		    query.setString(5, uid_);
    		    query.setString(6, accumId);
    		    query.setString(7, origAccumType);		    	    
    		}else{
    		    updateStmt = UPDATE_ACCUMTYPE;
    		    query.setInteger(3, companyId_);
    		    query.setString(4, uid_);
    		    query.setString(5, accumId);
    		    query.setString(6, origAccumType);
    		}
    		rows = query.executeUpdate(conn, updateStmt, false);
    		// Exactly one row must change. Zero or several matches log the statement and throw
    		// WCDBException with result code 1412.
    		if (rows != 1) {
    		    WCLogger.errorLog(this, "No rows inserted/updated for statement=" + query.getLastStatement());
    		    throw new WCDBException(query.getLastStatement(), 1412);
    		}
    		// The same query object is reused, with parameters 0 to 3 overwritten for the key
    		// lookup.
    		query.setInteger(0, companyId_);
    		query.setString(1, uid_);
    		query.setString(2, accumId);
    		// The lookup filters on the new type because the updated row no longer carries
    		// origAccumType.
    		query.setString(3, updateAccumType);
    		GRow keyRow = query.executeSelect(conn, SELECT_RPTKEY);
    		// Takes the first column of the first returned row as the report key.
    		reportKey = keyRow.getRow(0).getText(0);
    	    } catch (WCDBException dbe) {
    		WCLogger.errorLog(this, "updateAccumType: "+dbe.getMessage());
    		throw dbe;
    	    } finally {
    		WCDBConnFactory.disconnect(conn);
    	    }
    	    return reportKey;
    	}
    	/**
    	 * With no key, every row for this company and uid is deleted.
    	 */
    	protected void delete() throws WCWorkFlowException{
    	    delete(null);
    	}
    	protected void delete(String workId) throws WCWorkFlowException{
    		WCDBConnection conn = null;
    		int rows = 0;
    		String deleteStmt = "";
    		try {
    		    conn = WCDBConnFactory.getConnection(dbName_);
    		    WCDBQueryPS query = new WCDBQueryPS();
    		    // A null workId removes all rows. Any other value removes only rows whose RPTKEY
    		    // equals it.
    		    if (workId == null) {
    			deleteStmt = DELETE_ALL;
    			query.setStatement(conn, deleteStmt);
    			query.setInteger(0, companyId_);
    			query.setString(1, uid_);
    			rows = query.executeUpdate(conn, false);
    		    } else {
    			deleteByRptKey(conn, query, workId);
    		    }
    		} catch (WCDBException dbe) {
    		    WCLogger.errorLog(this, "delete: "+dbe.getMessage());
    		    throw new WCWorkFlowException(dbe.getMessage(), dbe.getResultCode(), false);
    		} finally {
    		    WCDBConnFactory.disconnect(conn);
    		}
    	    }
    	/**
    	 * Store the report accumulation rows to the MCACCUM table.
    	 * @param workId String
    	 * @param accumRows GRow
    	 * @param lastUser String
    	 * @throws WCWorkFlowException - when the store fails
    	 */
    	protected void persist(String workId,GRow accumRows,String lastUser) throws WCWorkFlowException {
    		// workId must be non-null here, because equals is called on it.
    		WCDBConnection conn = null;
    		int rows = 0;
    		try {
    		    conn = WCDBConnFactory.getConnection(dbName_);
    		    // One timestamp is taken per call, so every row inserted in a batch gets the same
    		    // LAST_UPDATE.
    		    double now = WCDate.now();
    		    WCDBQueryPS query = new WCDBQueryPS();
    		    // "START" skips the delete, so new rows are added beside existing ones. Any other
    		    // key first removes rows stored under that RPTKEY, so repeating a call replaces
    		    // the set instead of duplicating it.
    		    if (!workId.equals("START")){ 
    		    	deleteByRptKey(conn, query, workId);
    		    }
    		    for (int idx = 0; idx < accumRows.count(); idx++) {
    			// The statement is set again on each pass because the query object is reused.
    			// deleteByRptKey also leaves it set to the delete statement.
    			query.setStatement(conn, INSERT);
    			setInsertColumns(query, now,workId,accumRows.getRow(idx),lastUser);
    			rows = query.executeUpdate(conn, false);
    			// Each insert must add exactly one row. Otherwise a WCDBException with code 1412
    			// is thrown, logged and wrapped. Rows inserted before it have already been
    			// executed.
    			if (rows != 1) {
    			    WCLogger.errorLog(this, "No rows inserted/updated for statement=" + query.getLastStatement());
    			    throw new WCDBException(query.getLastStatement(), 1412);
    			}// if
    		    }// for
    		} catch (WCDBException dbe) {
    		    WCLogger.errorLog(this, "persist: "+dbe.getMessage());
    		    throw new WCWorkFlowException(dbe.getMessage(), dbe.getResultCode(), false);
    		} finally {
    		    WCDBConnFactory.disconnect(conn);
    		}
    	    }
    	/**
    	 * Binds one caller row to the 32 INSERT parameters. Company and uid come from this object,
    	 * and LAST_UPDATE comes from ts.
    	 */
    	protected void setInsertColumns(WCDBQueryPS query, double ts,String workId,GRow accum,String lastUser) throws WCDBException {
    		query.setInteger(0, companyId_);
    		query.setString(1, uid_);
    		// A row's own RPTKEY takes precedence, and a blank one falls back to workId. Rows
    		// carrying another key are stored under it, and the delete in persist for workId does
    		// not remove them.
    		if (accum.getText(RPTKEY).length() > 0){
    		    query.setString(2, accum.getText(RPTKEY));
    		}else{
    		    query.setString(2, workId);
    		}
    		query.setString(3, accum.getText(ACCUMTYPE));
    		String accumId = accum.getText(ACCUMID);
    		// Accum ids longer than 32 characters are cut. A 40-character id is stored as its
    		// first 32. updateAccumType and getSummedNumbers match ACCUMID exactly, so they need
    		// the shortened value.
    		if (accumId.length() > 32){
    		    accumId = accumId.substring(0, 32);
    		}
    		query.setString(4, accumId);
    		query.setDate(5, accum.getDate(ACCUMDATE));
    		query.setNumber(6, accum.getNumber(OPENNUM1), 4);
    		query.setNumber(7, accum.getNumber(OPENNUM2), 4);
    		query.setNumber(8, accum.getNumber(OPENNUM3), 4);
    		query.setNumber(9, accum.getNumber(OPENNUM4), 4);
    		query.setNumber(10, accum.getNumber(OPENNUM5), 4);
    		query.setNumber(11, accum.getNumber(OPENNUM6), 4);
    		query.setNumber(12, accum.getNumber(OPENNUM7), 4);
    		query.setNumber(13, accum.getNumber(OPENNUM8), 4);
    		query.setNumber(14, accum.getNumber(OPENNUM9), 4);
    		query.setNumber(15, accum.getNumber(OPENNUM10), 4);
    		query.setString(16, accum.getText(OPENTEXT));
    		query.setString(17, accum.getText(OPENTEXT2));
    		query.setString(18, accum.getText(OPENTEXT3));
    		query.setString(19, accum.getText(OPENTEXT4));
    		query.setString(20, accum.getText(OPENTEXT5));
    		query.setString(21, accum.getText(OPENTEXT6));
    		query.setString(22, accum.getText(OPENTEXT7));
    		query.setString(23, accum.getText(OPENTEXT8));
    		query.setString(24, accum.getText(OPENTEXT9));
    		query.setString(25, accum.getText(OPENTEXT10));
    		query.setDate(26, accum.getDate(OPENDATE1));
    		query.setDate(27, accum.getDate(OPENDATE2));
    		// LAST_USER comes from the argument, not from the row's LAST_USER position.
    		query.setString(28, lastUser);
    		query.setTimeStamp(29, ts);
    		query.setString(30, accum.getText(XFER_USERID));
    		/**
    		 * If row(9) count is greater than zero, then set bytes on the DATA column.
    		 */
    		if (accum.getRow(DATA).count() > 0){
    		    query.setBytes(31, accum.getRow(DATA).toStream().toBytes());
    		}else{
    		    query.setNull(31, java.sql.Types.LONGVARBINARY);
    		}
    	    }
    	    /**
    	     * Runs on the caller's connection and query, so persist's delete and inserts share one
    	     * connection. Deleting zero rows is not treated as an error.
    	     */
    	    protected void deleteByRptKey(WCDBConnection conn,WCDBQueryPS query,String workId) throws WCDBException{
    		String deleteStmt;
    		int rows;
    		deleteStmt = DELETE_RPTKEY;
    		query.setStatement(conn, deleteStmt);
    		query.setInteger(0, companyId_);
    		query.setString(1, uid_);
    		query.setString(2, workId);
    		rows = query.executeUpdate(conn, false);		
    	    }
    	    /**
    	     * Resolve the user id to the directory uid.
    	     * @param userid String
    	     * @return String
    	     * @throws WCServerException
    	     */
    	    private String getUID(String userid) throws WCServerException {
    		// Connects to the directory, reads the entry for userid and returns its "uid"
    		// attribute. The directory is disconnected in finally even when the read fails.
    		WCDirectory dir = null;
    		String uid;
    		try {
    		    dir = WCDirectoryFactory.create();
    		    dir.connect();
    		    WCDirEntry entry = dir.read(userid);
    		    uid = entry.getValue("uid");
    		} finally {
    		    if (dir != null) {
    			dir.disconnect();
    		    }
    		}
    		return uid;
    	    }
}
