package exs.serv;

import exc.com.GRow;
import exc.com.WCUtil;

import exs.io.WCFile;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * This class will access either a text file or a GRow file, or a table
 * exit when a table exit name is given. Files whose names end in "row"
 * are assumed to be GRow files and text in all others.
 */
public class WCTableDefImpl implements WCTable {

  /**
   * Returned by findKey when no row's key field equals the key; search and searchMultCore turn it
   * into a null result.
   */
  public static final int NOT_FOUND = -1;
  private static final int BACKUPS = 5;
  private static final String TEXT_TYPE_TEXT = "tbl";
  private static final String GROW_TYPE_TEXT = "row";
  protected static final int TEXT_TYPE = 0;
  protected static final int GROW_TYPE = 1;
  protected static final int EXIT_TYPE = 2;
  private String tableName_;
  private String fullFileName_;
  private String workPath_;
  private String backupPath_;
  /**
   * Each row's key is the keyLength_ characters starting at keyOffset_; every comparison reads
   * exactly that field from the row.
   */
  private int keyOffset_;
  private int keyLength_;
  private int tableType_;
  private int version_;
  private boolean fServerLookups_;
  /**
   * 0 means no padding, 1 pads on the left, 2 pads on the right; stays 0 until setKeyPad is
   * called, and any other value also means no padding.
   */
  private int padAlign_;
  private char padChar_;
  private String tableExitName_;
  private Hashtable tableExitParms_;
  private WCTableStoreInt tableStore_;



  /**
   * Constructor
   * 
   * @param tableName
   * @param fullFileName - complete filesystem path and filename
   * @param workPath
   * @param backupPath
   * @param keyOffset
   * @param keyLength
   * @param fServerLookups - ignored, lookups are always done on the server.
   * @param tableExitName This may be an empty string
   * @param tableExitParms This optional and may be null or empty hashtable
   * @throws WCServerException
   */
  public WCTableDefImpl(String tableName, String fullFileName, 
                        String workPath, String backupPath, 
                        int keyOffset, int keyLength, boolean fServerLookups,
                        String tableExitName, Hashtable tableExitParms) 
                        throws WCServerException {
    this.tableName_ = tableName;
    this.fullFileName_ = fullFileName;
    this.workPath_ = workPath;
    this.backupPath_ = backupPath;
    this.keyOffset_ = keyOffset;
    this.keyLength_ = keyLength;
    this.version_ = 0;
    // Lookups are forced on whatever the caller passes, so every store gets true and the search
    // guards never throw for instances built here. The empty constructor leaves fServerLookups_
    // false and tableStore_ null.
    fServerLookups = true;
    this.fServerLookups_ = true;
    this.tableExitName_ = tableExitName;
    this.tableExitParms_ = tableExitParms;
    this.padAlign_ = NO_PAD;
    File file = new File(fullFileName);

    // An exit name wins over the file name. tableExitName must not be null; a blank one falls
    // through to the file stores.
    if ( tableExitName.trim().length() > 0 )  {
      this.tableType_ = EXIT_TYPE;
      tableStore_ = new WCTableOnExit(tableName, tableExitName, fullFileName,
                    tableExitParms, fServerLookups, keyOffset, keyLength);
    }
    else if ( file.getName().toLowerCase().endsWith( GROW_TYPE_TEXT) ) {
      this.tableType_ = GROW_TYPE;
      tableStore_ = new WCTableOnGRowFile(tableName, fullFileName, 
                    workPath, backupPath, fServerLookups, keyOffset, keyLength);
    }
    else {
      this.tableType_ = TEXT_TYPE;
      tableStore_ = new WCTableOnFile(tableName, fullFileName, workPath, 
                      backupPath, fServerLookups, keyOffset, keyLength);
    }

  }
  
  
  /**
   * Satisfy empty constructor for Bean
   */
  public WCTableDefImpl() {
  }
  
  /**
   * Get the table name for this definition.
   * 
   * @return
   **/
  public String getName() {
    return tableName_;
  }

  /**
   * Get the table data
   * 
   * @return
   */
  public Object getObject() {
    return tableStore_.getObject();
  }

  /**
   * Get the version number of this table. The version
   * is incremented every time the production copy is loaded.
   * 
   * @return
   */

  public int getVersion() {
    return version_;
  }
  
  /**
   * Make a copy of this table definition. The copy gets
   * its own table store and version number.
   * 
   * @return
   */

  public WCTable copy() throws WCServerException {
    // The copy starts at version 0 with a new store that holds no rows until loaded, and without
    // the key padding set by setKeyPad.
    return new WCTableDefImpl(this.tableName_, this.fullFileName_,
                                    this.workPath_, this.backupPath_, 
                                    this.keyOffset_, this.keyLength_, 
                                    this.fServerLookups_, tableExitName_, 
                                    tableExitParms_);
  }

  /**
   * Get the table as GRow data
   *
   * @return - updated GRow
   */
  public synchronized GRow toGRow() throws WCTableException {
    return tableStore_.toGRow();
  }

  /**
   * Export the table contents to a file.
   *
   * @param fileName - filename to write the the table to.
   */
  public void exportFile(String fileName) throws WCTableException {
    // Before any load the store object is null, which lands in the unsupported branch.
    Object o = tableStore_.getObject(); 
    try {
      if ( o instanceof GRow ) 
        ((GRow)o).saveFile(fileName);
      else if ( o instanceof String[] )
        WCFile.writeFile(fileName, (String[])o);
      else 
        throw new WCTableException(this + 
          " unsupported file type.");
    }
    catch (IOException e) {
      throw new WCTableException("exportFile: filename" + fileName +
                                 " msg=" + e.getMessage());
    }
  }

  /**
   * Return the fully qualified filename associated with this table.
   * 
   */
   
  public String getFullFileName() {
    return fullFileName_;
  }


  /**
   * Import a file into this object.
   *
   * @param importFileName - name of filename of the file to import
   */
  public void importFile(String importFileName) throws WCTableException {
    tableStore_.importFile(importFileName);
  }

  /**
   * Returns true if a working copy of the table is available.
   *
   */
   
  public boolean isWorkingCopyAvailable() throws WCTableException {
    return tableStore_.isWorkingCopyAvailable();
  }

  /**
   * Promote the working copy to production.
   *
   */
   public boolean promote() throws WCTableException {
     return tableStore_.promote();
   }

  /**
   * Load the production copy into this table. The data will replace any
   * existing data.
   *
   * @param fKeepComments - ignored
   */

  public void loadProd(boolean fKeepComments) throws WCTableException {
      tableStore_.loadProd();
      // Bumped only after the store load returns; a failed load throws and leaves the version
      // unchanged. loadWork never changes it.
      version_++;
  }
  
  /**
   * Load working copy into table.
   *
   * @param fKeepComments - ignored
   */
  public void loadWork(boolean fKeepComments) throws WCTableException {
      tableStore_.loadWork();
  }

  /**
   * Promote the working copy to production using the paths
   * of the table store.
   *
   * @param workPath - ignored
   * @param backupPath - ignored
   */
  public boolean promote(String workPath, String backupPath) 
    throws WCTableException {
    // Same as promote(); both arguments are unused.
    return tableStore_.promote();
  }
  
  /**
   * Save changes back through the table store.
   *
   * @param userid FORMAT IS NOT DEFINED.
   */
  public void save(String userid, GRow tableRow) throws WCTableException {
      tableStore_.save(userid, tableRow);
  }

  /**
   *  This turns on the padding of the key for key lookups.
   */
  public void setKeyPad(int align, char c) {
    padAlign_ = align;
    padChar_ = c;
  }
  
  
  /**
   * Find a matching entry in prod copy of table using a binary search
   *
   * @param key - matching criteria in table
   * @return - first matching entry as a String, null if not match found.
   */
   
  public synchronized String search(String key) {
    String[] sa;
    String record = null;

    if (!fServerLookups_)
      throw new RuntimeException("Server side searching not enabled for table="
                                   + tableName_);

    // 1 pads on the left, 2 pads on the right
    if ( padAlign_ == PAD_LEFT )
      key = WCUtil.padLeft(key, keyLength_, padChar_);
    else if (padAlign_ == PAD_RIGHT )
      key = WCUtil.padRight(key, keyLength_, padChar_);

    // An empty key, including one that is still empty after padding, returns null without
    // searching.
    if ( key.length() > 0 ) {
      // Case-sensitive. When several rows share the key, the row returned is whichever one the
      // binary search hits.
      int offset = findKey(key, false);
      if (offset != NOT_FOUND)  {
        sa = (String[])tableStore_.getObject();
        record = (sa[offset]);
      }
    }

    return record;
  }

  /**
   * Find matching entries in prod copy of array using a binary search ignoring case
   * The table is sorted by the key so more that one matching
   * entry may be found.
   *
   * @param key - matching criteria in table
   * @return - matching rows as array, null if no match found.
   */
   
  public synchronized String[] searchMultIgnoreCase(String key) {
    return searchMultCore(key, true);
  }

  /**
   * Find matching entries in prod copy of array using a binary search
   * The table is sorted by the key so more that one matching
   * entry may be found.
   *
   * @param key - matching criteria in table
   * @return - matching rows as array, null if no match found.
   */
   
  public synchronized String[] searchMult(String key) {
    return searchMultCore(key, false);
  }

  /**
   * Core method used by both searchMultIgnoreCase and searchMult
   *
   * @param key - matching criteria in table
   * @return - matching rows as array, null if no match found.
   */
   
  public synchronized String[] searchMultCore(String key, boolean ignoreCase) {
    if (!fServerLookups_)
      throw new RuntimeException("Server side searching not enabled for table="
                                   + tableName_);

    String[] matchRows = null;
    String[] sa = (String[])tableStore_.getObject();

    // 1 pads on the left, 2 pads on the right
    if ( padAlign_ == PAD_LEFT )
      key = WCUtil.padLeft(key, keyLength_, padChar_);
    else if (padAlign_ == PAD_RIGHT )
      key = WCUtil.padRight(key, keyLength_, padChar_);

    // The key is uppercased here and each row field is uppercased below, so case is ignored; the
    // binary search assumes the rows are ordered by their uppercased key field.
    if (ignoreCase)
      key = key.toUpperCase();

    if (key.length() > 0) {
      // Before a load sa is null; findKey then returns NOT_FOUND, so sa is never indexed.
      int offset = findKey(key, ignoreCase);
      if (offset != NOT_FOUND)  {
        String temp;
        int first = offset;
        int last = offset;
        char[] keyChars = key.toCharArray();
        char[] keyRow = new char[keyLength_];
        // getChars needs every row to be at least keyOffset_ + keyLength_ long, or it throws
        // StringIndexOutOfBoundsException.
        int endOffset = (keyOffset_ + keyLength_);

        // Rows with equal keys are adjacent in the sorted table, so walking outward from the hit
        // until the first mismatch collects all of them. Example: hit at 5, rows 3 to 7 match,
        // giving first 3, last 7 and five rows.
        for (int i = offset - 1; i >= 0; i--)  {
          if (ignoreCase)  {
            temp = sa[i];
            temp = temp.toUpperCase();
            temp.getChars(keyOffset_, endOffset, keyRow, 0);
          }  else
            (sa[i]).getChars(keyOffset_, endOffset, keyRow, 0);

          if ( compareKey(keyChars, keyRow) == 0) {
              first = i;
          } else
            break;
        }
        for (int i = offset+1; i < sa.length; i++) {

          if (ignoreCase)  {
            temp = sa[i];
            temp = temp.toUpperCase();
            temp.getChars(keyOffset_, endOffset, keyRow, 0);
          } else
            (sa[i]).getChars(keyOffset_, endOffset, keyRow, 0);

          if ( compareKey(keyChars, keyRow) == 0) {
              last = i;
          } else
            break;
        }

        matchRows = new String[(last - first + 1)];
        int j = 0;
        for (int i = first; i <= last; i++) {
          matchRows[j++] = new String(sa[i]);
        }
      }
    }

    return (matchRows);
  }

  /**
   * Determines if the underlying table is modified since this object
   * was last refreshed.
   *
   * @return - result of the table store check
   */

  public boolean isModified() {
    return tableStore_.isModified();
  }

  /**
   * Return last modified date of underlying table
   *
   * @return - last modified date
   */
  public long lastModified() {
    return tableStore_.lastModified();
  }


  /**
   * Private method finds a record in View array.
   * Returns NOT_FOUND  (-1) if it can't be found
   *
   * @param key String to search for
   * @param ignoreCase true to ignore case; false to consider case
   * @return locator value or NOT_FOUND (-1)
   */

  private int findKey(String key, boolean ignoreCase) {

    // Rows must be sorted by the key field for the halving below to find a match.
    String[] sa = (String[])tableStore_.getObject();

    // if no rows, return NOT_FOUND
    if (sa == null)
      return NOT_FOUND;

    // An empty array gives highest -1, so the loop never runs.
    int lowestPossibleLoc = 0;
    int highestPossibleLoc = sa.length-1;

    if (ignoreCase)
      key = key.toUpperCase();

    char[] keyChar = key.toCharArray();
    char[] keyRow = new char[(keyLength_)];
    int endOffset = (keyOffset_ + keyLength_);

    while (highestPossibleLoc >= lowestPossibleLoc ) {
      int middle = (lowestPossibleLoc + highestPossibleLoc)/2;
      String temp;

      if (ignoreCase)  {
        temp = sa[middle];
        temp = temp.toUpperCase();
        temp.getChars(keyOffset_, endOffset, keyRow, 0);
      } else
        (sa[middle]).getChars(keyOffset_, endOffset, keyRow, 0);

      int comp = compareKey(keyChar, keyRow);

      if ( comp == 0) {
         return middle;
      }
      else if (comp < 0) {
        // A negative result means the key sorts before this row, so only the lower half can hold
        // it.
        highestPossibleLoc = middle -1;
      }
      else {
        lowestPossibleLoc = middle +1;
      }
    }

    return NOT_FOUND;

  }

  /**
   * Private method to compare key to row
   *
   * @return 0 if match, negative number if key < row; positive number if key > row;
   */

   private int compareKey(final char[] v1, final char[] v2) {

     // Only the first min(len1, len2) characters are compared, and the row field is keyLength_
     // long. Example with keyLength 4: key "AB" matches field "ABCD", so a short key acts as a
     // prefix; key "ABCDE" is compared on "ABCD" only. A mismatch returns the difference of the
     // first differing characters, e.g. 'A' - 'C' = -2.
     int len1 = v1.length;
     int len2 = v2.length;
     int n = Math.min(len1, len2);
     int i = 0;

     while (n-- != 0) {
       if (v1[i] != v2[i])
         return (v1[i]) - (v2[i]);
       i++;
     }

     return 0;
   }

}
