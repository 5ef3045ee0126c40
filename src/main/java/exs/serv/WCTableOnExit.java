package exs.serv;

import exc.com.GRow;
import exc.com.WCCreateObjectException;
import exc.com.WCUtil;

import exs.util.WCStringQuickSort;

import java.util.Hashtable;

/**
 * This is the WCTableStore implementation to
 * handle extraneous data sources external
 * to normal WC-Table-Services.
 * 
 *
 */

public class WCTableOnExit implements WCTableStoreInt {

  private WCTableExitInt tableExit_;
  private String tableExitName_;
  private String tableName_;
  private String[] table_;
  private GRow tableGRow_;
  private boolean fServerLookups_;
  private int keyOffset_;
  private int keyLength_;

  /**
   * Constructor
   * 
   * @param tableName
   * @param tableExitName - class name of the table exit
   * @param fullFileName - complete filename and path.
   * @param tableExitParms - parameters passed to the table exit
   * @param fServerLookups - lookups to be done on server, normally
   *                         true
   * @param keyOffset
   * @param keyLength
   * @throws WCTableException
   */
  public WCTableOnExit(String tableName, String tableExitName,
  					   String fullFileName, Hashtable tableExitParms,
	                   boolean fServerLookups, int keyOffset, int keyLength)
	throws WCTableException {
    this.tableName_ = tableName;
    this.tableExitName_ = tableExitName;
    this.fServerLookups_ = fServerLookups;
    this.tableGRow_ = new GRow(tableName);
    this.table_ = null;
    this.keyOffset_ = keyOffset;
    this.keyLength_ = keyLength;

    try {
      // The exit is created from its trimmed class name and must implement WCTableExitInt. The
      // interface Class is looked up once and then reused from tableExitIntClass.
      tableExit_ = (WCTableExitInt)
      	WCUtil.newObject(tableExitName.trim(),
      	                 (tableExitIntClass == null) ? (tableExitIntClass = classForName("exs.serv.WCTableExitInt")) : tableExitIntClass);
      // The file name and parms are passed on as given, and parms may be null. Creation failures
      // become WCTableException with the same message; exceptions thrown by init pass through
      // unchanged.
      tableExit_.init(fullFileName, tableExitParms);
    }
    catch (WCCreateObjectException e) {
      throw new WCTableException(e.getMessage());
    }
  }
  
  
  /**
   * Satisfy empty constructor for Bean
   */
  public WCTableOnExit() {
  }
  

  /**
   * Promote is not supported for table exits.
   * 
   * @return - always false
   * @throws WCTableException
   */
  public synchronized boolean promote()  throws WCTableException {
      return false;
  }

  /**
   * Get the table raw feed data
   *
   * @return - updated GRow
   */
  public synchronized GRow toGRow() throws WCTableException {
    return tableGRow_;
  }

  
  /**
   * Get the table record array data
   *
   * @return - String[]
   */
  public synchronized Object getObject() {
    return table_;
  }

  /**
   * Import a file into this object. Not supported.
   *
   * @param importFileName - name of filename of the file to import
   */
  public synchronized void importFile(String importFileName) throws WCTableException {
  }

  /**
   * Returns true if a working copy of the table is available.
   *
   */
   
  public boolean isWorkingCopyAvailable() throws WCTableException {
    return false;
  }

  
  /**
   * Load the table from the table exit. The data will replace any
   * existing data.
   */
  public synchronized void loadProd() 
    throws WCTableException {
      load();
  }

  /**
   * Load the table from the table exit. The data will replace any
   * existing data.
   */
  public synchronized void loadWork() throws WCTableException {
      load();
  }
  
  /**
   * Load the rows returned by the table exit. The data will replace any
   * existing data.
   */

  public void load() throws WCTableException {
    // Not synchronized itself; loadProd and loadWork hold the lock when they call it.
    tableGRow_.setArray(0, tableExit_.load());
    // The timestamp is fixed at load, but lastModified() asks the exit on every call, so the two
    // can differ.
    tableGRow_.setText(1, Long.toString(tableExit_.lastModified()));

    // Counts every row the exit returned; unlike the file store, rows shorter than keyOffset_ +
    // keyLength_ are kept.
    int i = tableGRow_.getArray(0).length;

    // Without server lookups table_ stays null, so getObject returns null and searches find
    // nothing.
    if (fServerLookups_) {
      this.table_ = tableGRow_.getArray(0);

      // The binary searches in WCTableDefImpl depend on this sort by key field; a keyLength of 0
      // keeps the rows in the order the exit returned them.
      if ( keyLength_ > 0 ) {
         WCStringQuickSort sorter = new WCStringQuickSort(keyOffset_, keyLength_);
         sorter.sort(table_);
      }
    }
    
    WCLogger.infoLog(this, "Loaded table " + tableName_ +
                           " with " + i + " records.");
  }

  /**
   * Saving is not supported for table exits.
   *
   * @param userid
   * @param table
   */
  public synchronized void save(String userid, GRow table) throws WCTableException {
  }

  /**
   * Determines if the table is modified by asking the table exit.
   *
   * @return - result of the table exit check
   *
   */
  public synchronized boolean isModified() {
    return tableExit_.isModified();
  }

  
  /**
   * Return the time the underlying table that its extracted from
   * was last modified.
   * 
   * @return - last modified date.
   */
  public synchronized long lastModified() {
    return tableExit_.lastModified();
  }


  // Cached class object for the table exit interface
  
  static Class tableExitIntClass;

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Rethrown as an unchecked Error so the lookup can be used inside an expression.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  

}
