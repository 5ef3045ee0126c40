package exs.db;

import exc.com.GRow;
import exc.com.WCBufferedStream;
import exc.com.WCCreateObjectException;
import exc.com.WCDate;
import exc.com.WCUtil;

import exs.cfg.R;
import exs.serv.WC;
import exs.serv.WCLogger;
import exs.serv.WCRecoverable;
import exs.serv.WCTransactionException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Properties;

/**
 * A database connection is a connection to the DBMS that holds all
 * state (open cursors, current isolation level, etc.) with a particular
 * userid and password.  It also caches prepared statements and knows
 * the vendor specific return codes for duplicate rows.
 */
public class WCDBConnection implements Cloneable, WCRecoverable {

    /**
     * Generic error code for security exceptions. These may be raised by the
     * JDBC Driver when a connection is attempted with an unauthorized userid
     * and/or password.
     */
    public static final int SQL_USERID_PASSWORD = 1403;

    // Oracle product definition
    public static final String ORACLE  = "Oracle";
    // SYBASE product definition
    public static final String SYBASE  = "Sybase";
    // Microsoft Sql Server product definition
    public static final String MSSQL   = "Microsoft SQL Server";
    // Generic IBM product definition
    public static final String DB2     = "DB2";
    // IBM NT product definition
    public static final String DB2NT   = "DB2/NT";
    // IBM AIX product definition
    public static final String DB2AIX  = "DB2/6000";
    // MariaDB product definition
    public static final String MARIADB = "MariaDB";

    /**
     * Starting value for maxIdleConnections_. connect() always overwrites it with column 6 of the
     * parameter row, so it only stands until connect runs.
     */
    private static final int DEF_MAX_IDLE_CONN=10;

    /**
     * Null before connect(), after setReturned() and after a failed check or connect. While it is
     * null, commit and rollback do nothing, but checkConnection and getDBTime throw.
     */
    public Connection conn;

    // Name of the database
    protected String dbName_;

    // Contains the name of database (as reported by DatabaseMetaData)
    protected String product_;

    // Contains the version of database (as reported by DatabaseMetaData)
    protected String version_;

    // Contains the RDBMS driver version (as reported by DatabaseMetaData)
    protected String driverVersion_;

    // Maximum number of idle connections to cache
    protected int maxIdleConnections_;

    // set once the connection has been returned to the pool.
    private boolean returned_;

    // Contains the sql return code representing a duplicate insert
    private int dupRC_ = -1;

    // second sql return code that can mean duplicate
    private int dupRC2_ = -1;

    // Cache prepared statements for performance
    protected boolean cachePrepStmts_;

    // Hashtable of prepared statements - cached
    private Hashtable prepStmtsHT_;

    // Log performance statistics?
    protected static boolean isPerfLog_;

    // Cached java.sql.Driver class
    static Class driverClass;

    // Driver class names already registered with DriverManager
    private static final Hashtable registeredDrivers_ = new Hashtable();

    /** Constructor for testing purposes ONLY. */
    public WCDBConnection() {
        // dbName_ and product_ stay null here. isProduct dereferences product_, so
        // vendor-dependent methods need an instance built by the other constructor.
        conn = null;
        returned_ = false;
        cachePrepStmts_ = true;
        // Capacity 23 with load factor 0.90 gives a threshold of 20 (23 × 0.90 = 20.7, truncated),
        // so the table grows when the 21st statement is added.
        prepStmtsHT_ = new Hashtable(23, 0.90f);
    }

    /**
     * Establish a connection to a database and set the connection properties.
     * @param dbName Name of the database
     * @param parm GRow containing packaged set of database parameters.  It
     *             contains the following columns:
     * <UL><LI>1: Driver class name
     *     <li>2: Driver URL
     *     <li>3: Userid
     *     <li>4: Password
     *     <li>6: Maximum number of idle connections to cache
     * </UL>
     */
    public WCDBConnection(String dbName, GRow parm)
    throws WCDBException {
        // null value of dbName not allowed
        if (dbName==null) throw new IllegalArgumentException(""+getClass().getName()+" dbName is null");
        conn = null;
        dbName_ = dbName;
        product_ = "";
        maxIdleConnections_ = DEF_MAX_IDLE_CONN;
        returned_ = false;
        cachePrepStmts_ = true;
        prepStmtsHT_ = new Hashtable(23, 0.90f);
        // Must precede the vendor checks below, because connect() is what fills product_ from the
        // database metadata.
        connect(parm);
        // get duplicate row return code based on database vendor
        if (isProduct(ORACLE)) {
            dupRC_=1;
            dupRC2_=20501;
        } else if (isProduct(SYBASE)) {
            dupRC_=2601;
            // Both fields hold the same code, so Sybase has a single duplicate code.
            dupRC2_=dupRC_;
        } else if (isProduct(MSSQL)) {
            dupRC_=2601;
            dupRC2_=2627;
        } else if (isProduct(DB2)) {
            dupRC_=-803;
            dupRC2_=20501;
        } else if (isProduct(MARIADB)) {
            dupRC_=1062;
            dupRC2_=1586;
        }
    }

    /** Get the name of this connection object (database name). */
    public String getName() {
        return dbName_;
    }

    /**
     * Returns the database version obtained from DatabaseMetaData.
     */
    public String getVersion() {
        return version_;
    }

    /**
     * Returns the DB driver version obtained from DatabaseMetaData.
     */
    public String getDriverVersion() {
        return driverVersion_;
    }

    /**
     * Returns true if database is running the vendor specified.
     *
     * @param vendor Database product name, as in DatabaseMetaData
     *               getDatabaseProductName, e.g. "Oracle".
     */
    public boolean isProduct(String vendor) {
        // Equality ignores case but the prefix test does not. For example, product "DB2/6000"
        // matches both DB2 and DB2AIX, while "db2/6000" matches neither.
        return( product_.equalsIgnoreCase(vendor) ||
                product_.startsWith(vendor) );
    }

    /**
     * Sets whether to cache prepared SQL statements
     *
     * @param cached Whether prepared statements should be cached
     */
    public void setPreparedStatementsCaching(boolean cached) {
        cachePrepStmts_ = cached;
    }

    /**
     * Gets the flag determining whether to cache prepared SQL statements
     *
     * @return boolean Whether prepared statements are cached
     */
    public boolean isPreparedStatementsCached() {
        return(cachePrepStmts_);
    }

    /**
     * Stores the passed prepared statement in the hashtable with the passed
     * key if prepared statement caching is turned on and the prepared statement
     * object is not null.  If caching is not on then the passed
     * PreparedStatement is simply closed.
     *
     * @param prepStmtStr SQL prepared statement used as hashtable key
     * @param prepStmt PreparedStatement object
     */
    protected void putPreparedStatement(String prepStmtStr, PreparedStatement prepStmt) {

        // A statement already cached under the same text is replaced and closed. A null
        // key makes Hashtable.put throw NullPointerException.
        if (cachePrepStmts_ && prepStmt != null) {
            PreparedStatement oldStmt = (PreparedStatement)prepStmtsHT_.put(prepStmtStr, prepStmt);
            if (oldStmt != null && oldStmt != prepStmt) {
                try {
                    oldStmt.close();
                } catch (SQLException e) {}
            }
        } else {
            if (prepStmt != null) {
                try {
                    prepStmt.close();
                } catch (SQLException e) {}
            }
        }
    }

    /**
     * Returns a cached prepared statement for the SQL text, removing it from
     * the cache, or prepares a new one if none is cached.  Only one instance
     * of a prepared statement is cached per SQL text.
     *
     * @param prepStmtStr SQL prepared statement used as hashtable key
     * @return PreparedStatement Prepared statement
     */
    protected PreparedStatement getPreparedStatement(String prepStmtStr)
    throws WCDBException {

        PreparedStatement prepStmt = null;
        // Removing on hand-out means a cached statement goes to one caller at a time. It returns
        // to the cache only when the caller passes it to putPreparedStatement. Statements cached
        // earlier are still handed out after caching is switched off.
        if ((prepStmt = (PreparedStatement)prepStmtsHT_.get(prepStmtStr)) == null) {
            try {
                prepStmt = conn.prepareStatement(prepStmtStr);
            } catch (SQLException sqle) {
                throw new WCDBException(sqle, prepStmtStr);
            }
        } else {
            prepStmtsHT_.remove(prepStmtStr);
        }

        return prepStmt;
    }

    /**
     * Turns on/off the performance log for WCS connections.
     */
    public static void setPerfLog(boolean log) {
        isPerfLog_ = log;
    }

    /**
     * Is the performance log for WCS connections turned on?
     */
    public static boolean isPerfLog() {
        return isPerfLog_;
    }

    /**
     * Verify the database connection is working properly.  This is
     * done by issuing the following statement:
     *
     * select 1 from dual  --  for Oracle
     * SELECT * FROM SYSIBM.SYSDUMMY1 or values 1  --  for DB2
     * select 1  --  for SYBASE, MS SQL Server and MariaDB
     */
    public void checkConnection() throws WCDBException {

        // Declared outside the try so the exception can carry whichever query failed. It stays
        // empty for a product matching no branch.
        String stmtText = "";

        if (conn == null) throw new WCDBException("conn is null.");

        try {
            // Each probe reads every row so the query is fully executed. A product matching none
            // of these branches runs no query but still gets the rollback below.
            if (isProduct(ORACLE)) {
                Statement stmt = conn.createStatement();
                stmtText = "select 1 from dual";
                ResultSet rset = stmt.executeQuery(stmtText);
                if (rset != null) {
                    while (rset.next()) {
                    }
                }
                stmt.close();
                rset.close();
            } else if (isProduct(MSSQL) || isProduct(MARIADB)) {
                Statement stmt = conn.createStatement();
                stmtText = "select 1";
                ResultSet rset = stmt.executeQuery(stmtText);
                if (rset != null) {
                    while (rset.next()) {
                    }
                }
                stmt.close();
                rset.close();
            } else if (isProduct(DB2)) {
                Statement stmt = conn.createStatement();
                // Reached only after the DB2 prefix matched. These two product names use "values
                // 1"; all other DB2 names query SYSIBM.SYSDUMMY1.
                if (isProduct(DB2NT) || isProduct(DB2AIX) ) {
                    stmtText = "values 1";
                } else {
                    stmtText = "SELECT * FROM SYSIBM.SYSDUMMY1";
                }
                ResultSet rset = stmt.executeQuery(stmtText);
                if (rset != null) {
                    while (rset.next()) {
                    }
                }
                rset.close();
                stmt.close();
            } else if (isProduct(SYBASE)) {
                Statement stmt = conn.createStatement();
                stmtText = "select 1";
                ResultSet rset = stmt.executeQuery(stmtText);
                if (rset != null) {
                    while (rset.next()) {
                    }
                }
                stmt.close();
                rset.close();
            }
            // Auto-commit is off (set in connect), so the probe opened a transaction, and this
            // rollback ends it.
            conn.rollback();
        } catch (SQLException e) {
            // Any SQL failure discards the connection, so later calls see conn as null.
            closeAndNullConnection();
            throw new WCDBException(e, stmtText);
        }
    }

    /**
     * Get the current time on the database as a WCDate value.
     */
    public double getDBTime() throws WCDBException {

        // 0 means no value was read. If no row comes back or the timestamp is null, d stays 0 and
        // the method throws result code 1404.
        double d = 0;

        Statement stmt = null;
        ResultSet rset = null;

        if (conn == null) throw new WCDBException("conn is null.");

        String sql;

        // Unlike checkConnection, Sybase has no query here and ends in result code 1403, the same
        // number as SQL_USERID_PASSWORD.
        if (isProduct(ORACLE)) {
            sql = "select sysdate from dual";
        } else if (isProduct(DB2)) {
            sql = "select timestamp(date(current timestamp),time(current timestamp)) from sysibm.sysdummy1";
        } else if (isProduct(MSSQL)) {
            sql="select getdate()";
        } else if (isProduct(MARIADB)) {
            sql = "select now()";
        } else {
            // unsupported database product (1403)
            throw new WCDBException("", 1403);
        }

        try {
            stmt = conn.createStatement();
            rset = stmt.executeQuery(sql);
            if (rset != null) {
                // Every row is read; with more than one, the last non-null timestamp wins.
                while (rset.next()) {
                    Timestamp ts = rset.getTimestamp(1);
                    if (ts!=null) {
                        // The Timestamp getters count years from 1900 and months from 0, hence the
                        // +1900 and +1. Fractional seconds are dropped (last argument 0).
                        d = WCDate.getDate(ts.getYear()+1900,
                                           ts.getMonth()+1,
                                           ts.getDate(),
                                           ts.getHours(),
                                           ts.getMinutes(),
                                           ts.getSeconds(),0);
                    }
                }
            }
        } catch (SQLException e) {
            throw new WCDBException(e,sql);
        } finally {
            try {
                // Close failures are only logged, so the query's own exception still propagates.
                // If stmt.close throws, rset.close is not attempted.
                if (stmt != null) {
                    stmt.close();
                }
                if (rset != null) {
                    rset.close();
                }
            } catch (SQLException e) {
                WCLogger.errorLog(this, "getDBTime: close error. msg=" + e.getMessage());
            }
        }

        // error getting time (1404)
        if (d==0) throw new WCDBException("", 1404);

        return d;
    }

    /**
     * Clone this connection. The clone shares the underlying JDBC connection.
     */
    protected Object clone() {
        try {
            // Object.clone is shallow, so besides conn the clone shares prepStmtsHT_. Statements
            // cached or taken through one copy affect the other, and closing the connection
            // through either ends both.
            WCDBConnection c = (WCDBConnection) super.clone();
            c.conn = conn;
            return c;
        } catch (CloneNotSupportedException e) {
            // this shouldn't happen, since we are Cloneable
            throw new InternalError();
        }
    }

    /**
     * Refresh a connection.  Used when a user wants to continue to
     * execute SQL after encountering a database error.
     */
    protected void refresh() throws WCDBException {
        boolean fGoodConnection = false;
        try {
            conn.clearWarnings();
            fGoodConnection = true;
        } catch (SQLException e) {
            WCLogger.errorLog(this, "refresh: error=" + e.getMessage());
        } finally {
            try {
                // Rolled back in finally whether or not clearWarnings succeeded. A failed rollback
                // is logged, not thrown.
                conn.rollback();
            } catch (SQLException e) {
                WCLogger.errorLog(this, "Error issuing rollback on connection.");
            }
            if (!fGoodConnection) {
                throw new WCDBException("", 1405);
            }
        }
    }

    /**
     * Return whether the exception represents a Duplicate Row condition for the
     * database vendor for this connection.
     *
     * @param e database exception to test
     */
    public boolean isDuplicate(WCDBException e) {
        boolean fDuplicate = false;
        if (e != null) {
            SQLException sqlEx = e.getSQLException();
            if (sqlEx != null) {
                // The vendor codes set in the constructor are tried first; the DB2 -438 check
                // applies only when they miss.
                fDuplicate = isDuplicate(sqlEx.getErrorCode());
                if (!fDuplicate) {
                    // DB2 may report a duplicate with code -438 and SQL state 77DUP
                    fDuplicate = (sqlEx.getErrorCode() == -438 &&
                                  isProduct(DB2) && "77DUP".equals(sqlEx.getSQLState()));
                }
            }
        }
        return fDuplicate;
    }

    /**
     * Return whether the SQL error code represents a Duplicate Row condition for the
     * database vendor for this connection.
     *
     * @param sqlRC SQL Error Code to test
     */
    public boolean isDuplicate(int sqlRC) {
        return (dupRC_==sqlRC) || (dupRC2_==sqlRC);
    }

    /**
     * Cleanup hook for the connection.
     */
    public void cleanup() {
        // nothing to do
    }

    /**
     * Does nothing once conn is null (returned or closed). Only the SQLException's message is
     * kept, under result code 1406.
     */
    public void commit() throws WCTransactionException {
        if (conn != null) {
            try {
                conn.commit();
            } catch (SQLException e) {
                throw new WCTransactionException(e.getMessage(),1406);
            }
        }
    }

    /**
     * Same as commit, with result code 1407.
     */
    public void rollback() throws WCTransactionException {
        if (conn != null) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                throw new WCTransactionException(e.getMessage(),1407);
            }
        }
    }

    /**
     * Release this connection.  I.e., return it to its pool.
     */
    public void freeResources() {
        WCDBConnFactory.disconnect(this);
    }

    // recoverable interface methods --- nothing has to be done for now
    public void fromStream(WCBufferedStream stream) throws WCTransactionException {}
    public WCBufferedStream toStream() { return new WCBufferedStream(); }
    public void undo(String action, byte[] before, byte[] after) throws WCTransactionException { }

    /** This connection has been returned to its pool. */
    protected boolean isReturned() { return returned_; }

    /** Mark this connection as returned. */
    protected void setReturned() { returned_ = true; conn=null; }

    /**
     * Connect to the database.
     *
     * Creates a new connection to the indicated database and assigns it
     * to the global conn variable.
     *
     * @param parm GRow containing packaged set of database parameters. It
     *             contains the following columns:
     * <UL><LI>1: Driver class name
     *     <li>2: Driver URL
     *     <li>3: Userid
     *     <li>4: Password
     *     <li>6: Maximum number of idle connections to cache
     * </UL>
     */
    protected void connect(GRow parm) throws WCDBException {

        String driverClassName = getDriverClassName(parm.getText(R.DBS_JDBC_DRIVER));
        String driverURL = parm.getText(R.DBS_URL);
        String userid = parm.getText(R.DBS_USERID);
        String password = parm.getText(R.DBS_PASSWORD);
        // Column 6 is truncated to an int; column 5 is not read.
        maxIdleConnections_ = (int)parm.getNumber(R.DBS_MAX_IDLE_CONN);

        // A new driver instance is created on every call and registered with DriverManager once
        // per driver class name. The
        // java.sql.Driver class used to type-check it is loaded once and kept in the static
        // driverClass.
        try {
            // create the driver class from the string represented name
            Driver driver = (Driver)WCUtil.newObject(
              driverClassName, (driverClass = (driverClass==null) ?
                  classForName("java.sql.Driver") : driverClass)
            );

            // register the driver class so the Driver Manager knows it
            synchronized (registeredDrivers_) {
                if (!registeredDrivers_.containsKey(driverClassName)) {
                    DriverManager.registerDriver(driver);
                    registeredDrivers_.put(driverClassName, driver);
                }
            }

            // connect to the database
            if (driverClassName.equals("oracle.jdbc.driver.OracleDriver")) {
                // Extra properties go only to the two drivers whose class names match exactly.
                // Every other driver is connected with plain user and password.
                Properties properties = new Properties();
                properties.put("user", userid);
                properties.put("password", password);
                properties.put("includeSynonyms", "true");

                conn = DriverManager.getConnection(driverURL, properties);
            } else if (driverClassName.equals("com.microsoft.jdbc.sqlserver.SQLServerDriver")) {
                Properties properties = new Properties();
                properties.put("user", userid);
                properties.put("password", password);
                properties.put("selectmethod", "cursor");

                conn = DriverManager.getConnection(driverURL, properties);
            } else {
                conn = DriverManager.getConnection(driverURL, userid,
                        password);
            }

            // disable auto commit
            conn.setAutoCommit(false);

            // get the name,version of the connected database
            DatabaseMetaData dbmd = conn.getMetaData();
            // product_ is set here and nowhere else, and isProduct and the duplicate codes depend
            // on it.
            product_ = dbmd.getDatabaseProductName();
            version_ = dbmd.getDatabaseProductVersion();
            driverVersion_ = dbmd.getDriverVersion();
            dbmd= null;
        } catch (SQLException e) {
            // The connection is closed and nulled before the error is mapped, so a failed connect
            // leaves conn null.
            closeAndNullConnection();

            // Login failures recognised by isSecurityException surface as WCDBSecurityException
            // with SQL_USERID_PASSWORD. Other SQL errors keep the driver message.
            if(isSecurityException(e)) {
                throw new WCDBSecurityException(e,SQL_USERID_PASSWORD);
            }  else {
                throw new WCDBException(e, e.getMessage());
            }
        } catch (WCCreateObjectException e) {
            // Raised before any connection exists, so there is nothing to close.
            throw new WCDBException(e.getMessage(), e.getResultCode());
        }
    }

    // Adjust ODBC driver class name for the appropriate JVM
    private String getDriverClassName(String driverClass) {
        // Only the two ODBC bridge names are swapped, to match the running JVM. Any other class
        // name is returned unchanged.
        String subClass = driverClass;
        if(WC.isMicrosoftJVM()) {
            // Microsoft JVM - if trying to use "sun.jdbc.odbc.JdbcOdbcDriver" then use "com.ms.jdbc.odbc.JdbcOdbcDriver"
            if(driverClass.equals("sun.jdbc.odbc.JdbcOdbcDriver"))
                subClass = "com.ms.jdbc.odbc.JdbcOdbcDriver";
        } else {
            // Other JVM - if trying to use "com.ms.jdbc.odbc.JdbcOdbcDriver" then use "sun.jdbc.odbc.JdbcOdbcDriver"
            if(driverClass.equals("com.ms.jdbc.odbc.JdbcOdbcDriver"))
                subClass = "sun.jdbc.odbc.JdbcOdbcDriver";
        }

        return(subClass);
    }

    /**
     * Is SQL exception a security exception that is a result of a JDBC driver
     * error (IBM or Oracle).
     */
    protected boolean isSecurityException(SQLException e) {

        boolean securityException = false;

        // Lowercased so the vendor markers match in any case, anywhere in the message text. The
        // Oracle range is inclusive: 28001 through 28029, 29 codes.
        String msg = e.getMessage().toLowerCase();

        // IBM security error code
        if (msg.indexOf("ibm") > -1 && e.getErrorCode() == -30082)
            securityException = true;
        // Oracle error codes 28001-28029 are treated as security errors
        else if (msg.indexOf("ora") > -1 && e.getErrorCode() >= 28001 && e.getErrorCode() <= 28029)
            securityException = true;

        return(securityException);
    }

    /**
     * Rolls back and closes the JDBC connection if it is still open.
     */
    protected void finalize() throws Throwable
    {
        try {
            // Rolled back before close so uncommitted work is discarded explicitly rather than
            // left to the driver's close behaviour.
            if (conn != null && !conn.isClosed()) {
                conn.rollback();
                conn.close();
            }
        }
        catch (SQLException sqle) {
            WCLogger.errorLog("Connection (" + 
                              (conn==null ? "NULL" : Integer.toString(
                                  conn.hashCode())) + ") finalized but failed " +
                              "on close()." + "[" + sqle.getMessage() + "]");
        }
    }

    /**
     * Closes the connection and sets to null so finalize will not be
     * invoked for the same connection once again.
     */
    private void closeAndNullConnection() {

        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException exClose) {
                WCLogger.errorLog(this, "connect: error closing connection. Message=" +
                        exClose.getMessage());
            } finally {
                // Nulled in finally so conn is cleared even when close fails, which also keeps
                // finalize from touching it again.
                conn = null;
            }
        }
    }

    /**
     * Loads a class by name, turning ClassNotFoundException into
     * NoClassDefFoundError.
     */
    static Class classForName(String className) {
        try {
            // Turns the checked ClassNotFoundException into an error, so callers need no catch.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
