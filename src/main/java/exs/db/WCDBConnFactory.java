package exs.db;

import exc.com.GRow;
import exc.com.WCUtil;

import exs.cfg.R;
import exs.cfg.WCRegistry;
import exs.serv.WC;
import exs.serv.WCLogger;
import exs.serv.WCRecoveryService;
import exs.serv.WCServerException;
import exs.serv.WCService;
import exs.serv.WCTransactionException;
import exs.util.WCQueue;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

public class WCDBConnFactory extends WCService
{

  // Constants

  private static final int DATABASE_UNAVAIL_SLEEP_MILLIS = 600000;  // 10 minutes

  // Static Data Members

  private static Hashtable connList_ = new Hashtable();
  private static Hashtable securityExceptions_;
  private static GRow dbDefs_;
  private static Hashtable unavailable_;
  private static ConnPoolMonitor monitor_;

  private static WCDBConnFactory singleton_;

  // Instance Data Members

  private WCRegistry reg_;
  private byte [] encryptKey_;

  /**
   * Gets a connection to the specified database.  This method will create a new connection
   * or reuse an existing one, depending on whether or not a connection has previously been created.
   *
   * @param dbName Name of the database.
   * @return Database connection object.
   */
  public static WCDBConnection getConnection( String dbName ) throws WCDBException
  {
    return getConnection( dbName, true );
  }

  /**
   * Gets a connection to the specified database.  This method will create a new connection
   * or reuse an existing one, depending on whether or not a connection has previously been created.
   *
   * @param dbName Name of the database.
   * @param fTransactionActive Is ACTS transactions is active for this request?
   * @return Database connection object.
   */
  public static WCDBConnection getConnection( String dbName,
                                              boolean fTransactionActive ) throws WCDBException
  {
    WCDBConnection conn = null;

    // monitor_ is only assigned in init(), so a null value means the service has not been
    // initialized.
    if ( monitor_ == null )
      throw new WCDBException( "Database service is not initialized." );

    // Pool keys and connection names are built from lowercased names in init() and
    // getConnectionFromPool, so lookups must be lowercased too.
    dbName = dbName.toLowerCase();

    // Safety check: ensure the transaction is still marked active
    if ( fTransactionActive )
      fTransactionActive = WCRecoveryService.isTransactionActive( Thread.currentThread() );

    // Check to see if the transaction already has the resource
    if ( fTransactionActive )
    {
      Enumeration e = WCRecoveryService.getActiveResources( Thread.currentThread() );

      // Reusing a connection the transaction already registered for this database keeps each
      // transaction on one connection per database. In that case the monitor is not incremented
      // again.
      while ( e.hasMoreElements() && (conn == null) )
      {
        Object o = e.nextElement();
        if ( o instanceof WCDBConnection )
        {
          conn = (WCDBConnection)o;
          if ( ! conn.getName().equals(dbName) )
            conn = null;
        }
      }
    }

    // If we didn't find connection, create one
    if ( conn == null )
    {
      // Check if too many connections are being held by this thread
      monitor_.checkConnections( Thread.currentThread() );

      // Got connection from pool
      conn = getConnectionFromPool( dbName );

      // Register the resource within this transaction
      if ( fTransactionActive && (conn != null) )
      {
        try
        {
          WCRecoveryService.registerResource( Thread.currentThread(), conn );
        }
        catch ( WCTransactionException e )
        {
          WCLogger.errorLog( "getConnection: " + e.getMessage() );
          monitor_.register( Thread.currentThread() );
          disconnect( conn, false );
          throw new WCDBException( "getConnection:" + dbName + " msg=" + e.getMessage() );
        }
      }

      // Update monitor
      monitor_.register( Thread.currentThread() );
    }

    return conn;
  }

  /**
   * Get a connection to the named database from the pool.
   *
   * @param dbName Database name.
   * @return The named connection.
   */
  public static WCDBConnection getConnectionFromPool( String dbName ) throws WCDBException
  {
    WCDBConnection conn = null;

    if ( (dbName == null) || (dbName.length() == 0) )
      throw new WCDBException( "dbName", 100 );

    dbName = dbName.toLowerCase();

    boolean createdConnPool = false;
    WCQueue connPool;

    // Get connection from pool
    synchronized ( connList_ )
    {
      // Get a connection from the pool of database connections for this db
      connPool = (WCQueue) connList_.get( dbName );

      // A new pool is stored before the definition lookup below. An unknown name therefore leaves
      // an empty pool in connList_, and it shows up in getDBNames().
      if ( connPool == null )
      {
        connPool = new WCQueue();
        connList_.put( dbName, connPool );
        createdConnPool = true;
      }
    }

    // Check all connections in pool for validity
    if ( ! createdConnPool )
    {
      boolean moreConn = true;

      do
      {
        // Connections that fail the check are dropped rather than put back. Scanning continues
        // until a valid one is found or remove returns null.
        conn = (WCDBConnection)connPool.remove( 500 );
        if ( conn != null )
        {
          try
          {
            conn.checkConnection(); // throws exception if problem w/conn
          }
          catch ( WCDBException e )
          {
            conn = null;
            WCLogger.errorLog( "getConnectionFromPool: Error checking connection. Message=" + e.getMessage() );
          }
        }
        else
        {
          moreConn = false;
        }
      }
      while ( moreConn && (conn == null) );
    }

    // If pool is empty, make a new connection object
    if ( conn == null )
    {
      int i = dbDefs_.findByName( dbName );
      if ( i < 0 )
        throw new WCDBException( dbName, 1401 );

      WCDBSecurityException secEx = (WCDBSecurityException)securityExceptions_.get( dbName );
      if ( secEx != null )
        throw secEx;

      try
      {
        // When the limit is hit, the exception thrown here is caught below and counted again, so
        // the count keeps rising while the database is blocked. This is harmless because run()
        // clears the whole table at once.
        if ( isAvailable( dbName ) == false )
        {
          String msg = "The database (" + dbName + ") is unavailable.";
          WCLogger.errorLog( "WCDBConnFactory: " + msg );
          throw new WCDBException( msg );
        }
        
        // Create and connect to database
        conn = new WCDBConnection( dbName, dbDefs_.getRow( i ) );
      }
      catch ( WCDBSecurityException e )
      {
        // Once cached, a security failure is rethrown for every later request to this database
        // without trying to connect. Nothing here removes the entry until init() builds a new
        // table.
        securityExceptions_.put( dbName, e );
        throw e;
      }
      catch ( WCDBException e )
      {
        // Any other connection failure, including the unavailable check above, adds one to the
        // failure count.
        markUnavailable( dbName );
        throw e;
      }
    }

    return conn;
  }

  /**
   * Disconnects the specified connection using the current thread's transaction state.
   *
   * @param conn DB Connection object.
   */
  public static void disconnect( WCDBConnection conn )
  {
    disconnect( conn, WCRecoveryService.isTransactionActive( Thread.currentThread() ) );
  }

  /**
   * Disconnects the specified connection to the database
   *
   * @param conn DB Connection object.
   * @param fTransactionActive Is transaction active?
   */
  public static void disconnect( WCDBConnection conn,
                                 boolean fTransactionActive )
  {
    if ( (conn != null) && (conn.isReturned() == false) )
    {
      // While a transaction is active the connection stays with the transaction and the monitor
      // count is left unchanged.
      if ( fTransactionActive == false )
      {
        // Disconnects database connection by returning it to the pool of
        // connections for this database.
        WCQueue connPool = (WCQueue) connList_.get( conn.getName() );

        // Ignore null (can happen if app is shutting down and pool has been cleared)
        if ( connPool != null )
        {
          // It seems inefficient to have to recreate the connection
          // object, however the while ACTS is active, multiple processes
          // for the same user can be running in the same JVM and each one
          // will do a disconnect eventually.  Therefore the process that
          // calls this disconnect(), will not have a unique copy of the
          // WCConnection object, but rather a copy that is also held by
          // another process that is running at the same time. That means
          // the ACTS attributes that are set for the connection will be
          // common across multiple threads for multiple different processes.
          // Since that will not be the norm, that other process will be
          // using ACTS attributes which will not match its own, but rather
          // the attributes of this process.  The ONLY way to ensure this
          // possibility never occurs is to simply return a fresh copy (clone)
          // of the connection object so that no process will have the same
          // copy.  This could waste resources by releasing one connection
          // and creating another, however, it must be done to ensure
          // curcuits running in separate processes don't interfere with
          // one another.

          try
          {
            // The pool receives a clone, and the original is marked returned. A second disconnect
            // of the same object then does nothing, and the pooled copy shares no state with it.
            conn.refresh();
            connPool.add( (WCDBConnection)conn.clone() );
            conn.setReturned();
          }
          catch ( WCDBException e )
          {
            // Default to closing the connection on error
            try
            {
              // If refresh or clone fails, the underlying JDBC connection is closed and nothing
              // goes back to the pool.
              conn.conn.close();
            }
            catch ( SQLException e1 )
            {
              // Ignore errors.  Nothing to do.
            }
          }
        }  // if: disconnect possible

        // Update monitor
        monitor_.release( Thread.currentThread() );
      }  // if: transaction is not active on this thread

    }  // if: disconnect is possible
  }

  /**
   * Gets the names for the databases currently supported.
   *
   * @return Enumeration containing names of databases currently supported.
   */
  public static Enumeration getDBNames()
  {
    return connList_.keys();
  }

  /**
   * Gets the registry definition for the database name.
   *
   * @param dbName Database name.
   * @return Definition of the database.
   */
  public static GRow getDefinition( String dbName )
  {
    GRow row;
    for ( int i = 0; i < dbDefs_.count(); i++ )
    {
      row = dbDefs_.getRow( i );
      // Matching on column 0 ignores case. A null dbName throws NullPointerException, and an
      // unknown name returns null.
      if ( dbName.equalsIgnoreCase( row.getText( R.DBS_LABEL ) ) )
        return row;
    }

    return null;
  }
  
  /**
   * Returns the singleton instance of the connection factory.
   *
   * @return Singleton instance of the connection factory..
   */
  public static WCDBConnFactory instance() 
  {
    return singleton_;
  }


  // Service Interface

  /**
   * Initializes the service.
   *
   * @throws WCServerException If a problem occurs with this service.
   */
  public void init()
      throws WCServerException
  {
    super.init();

    // The static tables are replaced on every init(), which discards any pools, failure counts and
    // cached security errors from before.
    singleton_ = this;

    // Construct class members
    unavailable_ = new Hashtable();
    connList_ = new Hashtable();
    securityExceptions_ = new Hashtable();
    monitor_ = new ConnPoolMonitor();

    // Get services we need
    reg_ = WC.getRegistry();

    // Get database definition information from the registry
    GRow attrs = reg_.getRow( "SERVICES", "DBS", "ATTRS" );
    // getBytes() with no charset uses the platform default encoding. An empty registry value is
    // only caught later, in getEncryptKey().
    encryptKey_ = attrs.getText(0).getBytes();
    dbDefs_ = reg_.getRow( "SERVICES", "DBS", "DEFS" );

    // Create connections to all the databases
    for ( int i = 0;  i < dbDefs_.count();  i++ )
    {
      GRow def = dbDefs_.getRow( i );

      String dbName = def.getText( R.DBS_LABEL ).toLowerCase();

      WCQueue connPool = new WCQueue();

      // Get number of connections for this database from registry
      int connCount;
      // Column 5 of each definition gives how many connections are opened up front. Column 0 gives
      // the database name.
      for ( connCount = 0;  connCount < def.getNumber( R.DBS_INIT_CONN );  connCount++ )
      {
        WCDBConnection conn;
        try
        {
          conn = new WCDBConnection( dbName, def );
        }
        catch ( WCDBSecurityException e )
        {
          securityExceptions_.put( dbName, e );
          throw e;
        }

        connPool.add( conn );
      }

      // Put connections into pool for this database
      connList_.put( dbName, connPool );

      WCLogger.infoLog( this, "Created "+
                        connCount +
                        " connections to db=" +
                        dbName );
    }
  }

  /**
   * Runs the service.
   */
  public void run()
  {
    while ( !isStopping() )
    {
      WCUtil.sleep( DATABASE_UNAVAIL_SLEEP_MILLIS );
      
      // Every database's failure count is reset at once, so all blocked databases are retried
      // together.
      if ( unavailable_.size() > 0 )
      {
        unavailable_.clear();
        WCLogger.infoLog( this, "Clearing database unavailable table. Database connections will be retried." );
      }
      
      // Dump information on all outstanding connections (allocated out)
      monitor_.logConnections();
    }
  }

  /**
   * Recovers the service.
   */
  public void recover()
  {
    // Nothing to do.
  }

  /**
   * Configures service for debug.
   */
  public void setDebug()
  {
    super.setDebug();

    // Forward on to DB connection so it can manage debugging
    WCDBConnection.setPerfLog( debug_ );
  }

  /**
   * Shutdowns the service.
   */
  public void shutdown()
  {
    super.shutdown();

    // Close all database connections
    for ( Enumeration e = connList_.elements();  e.hasMoreElements(); )
    {
      WCQueue pool = (WCQueue)e.nextElement();

      // Only connections sitting in a pool are closed. Ones checked out at shutdown are not
      // touched. A null from remove just leads to another try while the pool is not empty.
      while ( ! pool.isEmpty() )
      {
        // Wait briefly for a connection
        WCDBConnection conn = (WCDBConnection)pool.remove( 100 );

        // If null, then we timed out; this is a problem
        if ( conn != null )
        {
          try
          {
            conn.conn.close();
            WCLogger.infoLog( this, "Closed database conn to db=" + conn.getName() );
            System.out.println( "Closed connection to database=" + conn.getName() );
          }
          catch ( SQLException e1 )
          {
            // Ignore
          }
        }
      }
    }

    // Clear data
    monitor_.shutdown();
  }

  /**
   * @return Password Key needed to decrypt DB userids and passwords.
   */
  protected byte [] getEncryptKey()
  {
    // An empty key is rejected here at use time, not when it is loaded.
    if ( encryptKey_.length == 0 )
    {
      throw new RuntimeException( this.toString() +": 0 byte encryption key!" );
    }

    return encryptKey_;
  }

  /**
   * Determines whether the database has not failed too often to be tried again.
   *
   * @param dbName database name.
   * @return true if connections to the database may be attempted.
   */
  private static final boolean isAvailable( String dbName )
  {
    boolean fAvailable = true;
    
    Integer count = (Integer) unavailable_.get( dbName );
    // Ten recorded failures block new connection attempts until run() next clears the table. That
    // is at most DATABASE_UNAVAIL_SLEEP_MILLIS later, and there is no per-database timeout.
    if ( count != null && 
         count.intValue() >= 10 )
    {
      fAvailable = false;
    } 
    
    return fAvailable;
  }

  /**
   * Records a failed connection attempt for the database.
   *
   * @param dbName database name.
   */
  private static final void markUnavailable( String dbName )
  {
    // Increments are synchronized so that concurrent failures are not lost. Each failure adds
    // exactly one.
    synchronized ( unavailable_ )
    {
      Integer count = (Integer) unavailable_.get( dbName );
      if ( count == null )
      {
        count = new Integer(1);
      }
      else
      {
        count = new Integer(count.intValue() + 1);
      }
      unavailable_.put( dbName, count );
    }
  }
  
  /**
   * @return Number of connections held by the current thread, or -1 if unknown.
   */
  public static int getConnectionCount()
  {
    if ( monitor_ == null )
      return -1;
    return monitor_.getConnectionCount( Thread.currentThread() );
  }

  /**
   * This class monitors open connections for threads and provides a
   * built in mechanism to report information regarding open connections.
   *
   */
  protected class ConnPoolMonitor
  {
    private Hashtable threads_;
    private long logTime_;
    private long fifteenMinutesInMillis = 15 * 60 * 1000;  // 15 minutes
    private boolean debug_ = true;

    /**
     * Creates a new instance of this class.
     */
    protected ConnPoolMonitor()
    {
      threads_ = new Hashtable();
      logTime_ = System.currentTimeMillis();
    }

    /**
     * Dumps connection information.
     */
    protected void logConnections()
    {
      long time = System.currentTimeMillis();
      // run() calls this every 10 minutes, so the 15-minute gap is only passed on every second
      // call. The first dump comes at about 20 minutes, then 40, and so on.
      if ( time - logTime_ > fifteenMinutesInMillis )
      {
        WCLogger.infoLog( "***** Logging Threads with DB Connections *****" );
        Runtime runtime = Runtime.getRuntime();
        WCLogger.infoLog( "(total memory = " + runtime.totalMemory() +
                          ", free memory = " + runtime.freeMemory() + ")" );
        logTime_ = time;

        int i = 0;
        for ( Enumeration e = threads_.elements();  e.hasMoreElements();  )
        {
          ThreadMonitor mon = (ThreadMonitor)e.nextElement();
          // Threads whose count has dropped to zero are forgotten here. Only threads still holding
          // connections are logged and numbered by i.
          synchronized ( threads_ )
          {
            if ( mon.getCount() == 0 )
              threads_.remove( Integer.toString( mon.getHashCode() ) );
            else
            {
              WCLogger.infoLog( "Thread "+ i +": " + mon.toString() + " count=" + mon.getCount() );
              i++;
            }
          }
        }
        WCLogger.infoLog( "***** Logging Threads with DB Connections *****" );
      }
    }

    /**
     * Registers a connection.
     *
     * @param thread Thread which obtained connection.
     */
    protected void register( Thread thread )
    {
      // Threads are keyed by the string form of their hashCode(), so every method must build the
      // key the same way.
      String key = Integer.toString( thread.hashCode() );
      synchronized ( threads_ )
      {
        ThreadMonitor mon = (ThreadMonitor)threads_.get( key );
        if ( mon == null )
        {
          mon = new ThreadMonitor( thread );
          threads_.put( key, mon );
        }

        // Counts only the connection just handed out, so a reused transaction connection is not
        // counted twice.
        mon.increment();
      }
    }

    /**
     * Determines if thread should be allowed to get additional connection.
     *
     * @param thread Thread which will obtain connection.
     * @throws WCDBException If monitor determines that the thread is allocating too many connections.
     */
    protected void checkConnections( Thread thread )
      throws WCDBException
    {
      String key = Integer.toString( thread.hashCode() );
      ThreadMonitor mon = (ThreadMonitor)threads_.get( key );
      // A thread holding 10 connections may still take an 11th, but at 11 the next request that
      // needs a fresh connection logs a stack dump and is refused. Reusing a transaction's
      // connection skips this check.
      if ( (mon != null) && (mon.getCount() > 10) )
      {
        String msg = "WCDBConnFactory.ConnPoolMonitor: thread " +
                     thread.toString() +
                     " stack trace being produced!";
        WCLogger.errorLog( msg + " (see sysout for stack trace)" );
        System.out.println( msg );
        Thread.dumpStack();

        throw new WCDBException( "Error: Thread=" +
                                 mon.toString() +
                                 " has obtained " +
                                 mon.getCount() +
                                 " connections w/o releasing them!" );
      }
    }

    /**
     * Gets number of connections held by thread.
     *
     * @param thread Thread whose connection count should be returned.
     * @return Number of connections held by thread.
     */
    protected int getConnectionCount( Thread thread )
    {
      String key = Integer.toString( thread.hashCode() );
      ThreadMonitor mon = (ThreadMonitor)threads_.get( key );

      if ( mon == null )
        return -1;
      else
        return mon.getCount();
    }
    
    /**
     * Releases a connection.
     *
     * @param thread Thread which released connection.
     */
    protected void release( Thread thread )
    {
      String key = Integer.toString( thread.hashCode() );
      ThreadMonitor mon = (ThreadMonitor)threads_.get( key );
      if ( mon != null )
      {
        mon.decrement();
      }
    }

    /**
     * Shuts down monitor.
     */
    protected void shutdown()
    {
      threads_.clear();
    }
    
    /**
     * Prints a monitor action to standard output when debugging.
     *
     * @param action Action performed.
     * @param mon Monitor of the affected thread.
     */
    protected void log( String action, ThreadMonitor mon )
    {
      if ( debug_ )
        System.out.println( "ConnPoolMonitor: action=" + action + " [" + mon.toString() + "]" +
                            "count=" + mon.getCount() );
    }

  }  // inner class ConnPoolMonitor


  /**
   * This class monitors connections for a single thread.
   * Each time a new connection is requested, this object
   * is incremented and each time a connection is released,
   * it is decremented.
   *
   */
  protected class ThreadMonitor
  {
    private int hashCode_;
    private String name_;
    private int count_;

    /**
     * Construct a thread monitor.
     *
     * @param thread Thread which this object is monitoring.
     */
    protected ThreadMonitor( Thread thread )
    {
      hashCode_ = thread.hashCode();
      name_ = thread.toString();
    }

    /**
     * Increment connection count.
     */
    public void increment()
    {
      count_++;
    }

    /**
     * Decrement connection count.
     */
    public void decrement()
    {
      count_--;
    }

    /**
     * Gets current connection count.
     * @return Current connection count for thread.
     */
    public int getCount()
    {
      return count_;
    }

    /**
     * Gets a reference to the hashcode for the thread.
     * @return Reference to hashcode for thread.
     */
    public int getHashCode()
    {
      return hashCode_;
    }

    /**
     * Converts VM name for thread into string.
     * @return String containing name of VM thread.
     *
     */
    public String toString()
    {
      return hashCode_ + " : " + name_;
    }

  }  // inner class ThreadMonitor

}  // class WCDBConnFactory
