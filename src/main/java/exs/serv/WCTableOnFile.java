package exs.serv;

import exc.com.GRow;
import exc.com.GVector;

import exs.io.WCFile;
import exs.util.WCStringQuickSort;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * This is the WCTableStore implementation to
 * maintain table descriptions and files using 
 * local file system.
 * 
 *
 */

public class WCTableOnFile implements WCTableStoreInt {
  private static final int BACKUPS = 5;
  protected GRow tableGRow_;
  protected String tableName_;
  protected String fileName_;
  protected String workPath_;
  protected String backupPath_;
  protected String fullFileName_;
  protected long lastModified_;
  protected boolean fServerLookups_;
  private String[] table_;
  private int keyOffset_;
  private int keyLength_;


  /**
   * Constructor
   * 
   * @param tableName
   * @param fullFileName - complete filename and path.
   * @param workPath - path for working directory
   * @param backupPath - path for backup directory
   * @param fServerLookups - lookups to be done on server, normally
   *                         true
   * @throws WCTableException
   */
  public WCTableOnFile(String tableName, String fullFileName, 
                       String workPath, String backupPath,
	                   boolean fServerLookups, int keyOffset, int keyLength)
	throws WCTableException {
    this.tableName_ = tableName;
    this.fullFileName_ = fullFileName;
    this.workPath_ = workPath;
    this.backupPath_ = backupPath;
    File file = new File(this.fullFileName_);
    // Only the last path element, lowercased, names the work and backup files. It is appended
    // straight to workPath_ and backupPath_, so those paths need a trailing separator. Example:
    // "/w/" and "Rates.TBL" give "/w/rates.tbl".
    this.fileName_ = (file.getName()).toLowerCase();
    this.fServerLookups_ = fServerLookups;
    this.tableGRow_ = new GRow(tableName);
    this.table_ = null;
    this.keyOffset_ = keyOffset;
    this.keyLength_ = keyLength;
  }
  
  
  /**
   * Satisfy empty constructor for Bean
   */
  public WCTableOnFile() {
  }
  

  /**
   * This method does the updating of files to move
   * from working to production.
   *
   * @return - true if the copy and rename was done.
   * @throws WCTableException
   */
  public synchronized boolean promote() throws WCTableException {
      String from = workPath_ + fileName_;

      // With no working copy, false is returned and production and backups are left untouched.
      if ( !WCFile.fileExists(from) ) {
        return false;
      }

      // The copy is complete before the backup is taken and production is replaced. The work file
      // is removed last, so a failure before that leaves it in place for another promote.
      String tempFile = fullFileName_ + ".tmp";

      try {
        WCFile.copyFile(from, tempFile, true);
        makeBackup(backupPath_);
        WCFile.renameFile(tempFile, fullFileName_);
        WCFile.removeFile(from);

        WCLogger.infoLog(this, "table " + tableName_ + " was promoted from " +
                           from + " to " + fullFileName_);
      }
      catch (IOException e) {
        throw new WCTableException("Error promoting table " + fullFileName_ +
                                    ". Message=" + e.getMessage());
      }
      return true;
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
    String workFileName = workPath_ + fileName_;
    return WCFile.fileExists(workFileName);
  }

  
  /**
   * Load the production copy into GRow. The data will replace any
   * existing data.
   */
  public synchronized void loadProd() 
    throws WCTableException {
      load(fullFileName_);
  }

  /**
   * Load working copy into table.
   */
  public synchronized void loadWork() throws WCTableException {
      load(workPath_ + fileName_);
  }
  
  /**
   * Load the data from the given file. The data will replace any
   * existing data. Comment lines starting with '#' and blank lines
   * are skipped.
   * 
   * @param fileName
   */

  protected void load(String fileName) throws WCTableException {
    BufferedReader buf = null;
    int i;

    try  {
      String s;
      int minLen = (keyOffset_ + keyLength_);

      File file = new File(fileName);
      long modified = file.lastModified();
      GVector temp = new GVector(100);
      i = 0;
      buf = WCFile.openBufferedReader(fileName);

      while (true)  {
        s = buf.readLine();
        // Lines starting with '#' and blank lines are neither kept nor counted.
        if ( s != null && !s.startsWith("#") && s.trim().length() != 0 ) {
          // Rows shorter than keyOffset_ + keyLength_ are dropped but still counted in i, so the
          // logged count can exceed the rows kept. Example: offset 2, length 4 drops lines under 6
          // characters.
          if (s.length() >= minLen) // protect from bad data rows
            temp.addElement(s);
          i++;
        }
        if (s == null)
          break;
      }

      String[] sa = temp.toStringArray();

      if ( keyLength_ > 0 ) {
        WCStringQuickSort sorter = new WCStringQuickSort(keyOffset_, keyLength_);
        sorter.sort(sa);
      }

      tableGRow_.setArray(0, sa);
      lastModified_ = modified;
      tableGRow_.setText(1, Long.toString(lastModified_));

    }
    catch (IOException e) {
      // Read errors carry result code 1301. The throw happens before tableGRow_ and table_ change,
      // so the rows from the previous load stay.
      WCLogger.stackTraceLog(this, e);
      throw new WCTableException(fileName + " " + 
    		                     e.getMessage(), 1301);
    }
    finally  {
      if ( buf != null)
        try {
          buf.close();
        }
        catch(IOException e) {
          WCLogger.errorLog("Error closing file=" + fileName +
                            ". msg=" + e.getMessage());
        }
    }

    // table_ is set only when lookups run on the server; otherwise getObject keeps returning null.
    if (fServerLookups_)
      this.table_ = tableGRow_.getArray(0);

    WCLogger.infoLog(this, "Loaded table " + tableName_ + " from file=" +
                       fileName + " with " + i + " records.");
  }
  
  /**
   * Save the rows of the GRow to the working copy of the file.
   *
   * @param userid
   * @param tableRow
   */
  public synchronized void save(String userid, GRow tableRow) 
    throws WCTableException {
    String tempFile = "";
    FileWriter file;
    PrintWriter out; 

    try {
      // Rows go to a temp file beside the work file, and the work file is replaced only after all
      // rows are written.
      tempFile = workPath_ + fileName_ + ".tmp";
      file = new FileWriter(tempFile);
      out = new PrintWriter(new BufferedWriter(file));
      // One row per line, in array order. The rows in memory do not change until loadWork or
      // loadProd runs.
      String[] recs = tableRow.getArray(0);

      for (int i = 0; i < recs.length; i++)  {
        out.println(recs[i]);
      }
      out.flush();
      boolean failed = out.checkError();
      file.close();
      if (failed)
        throw new IOException("Error writing " + tempFile);

      try {
        WCFile.renameFile(tempFile, workPath_ + fileName_);
        WCFile.removeFile(tempFile);
      }
      catch (IOException e) {
        throw new WCTableException("Error renaming " + tempFile +
                                   " to " + workPath_ + fileName_);
      }

    }
    catch (IOException e)  {
      // Temp file removal is best effort; its failure is ignored so the original error is the one
      // reported.
      try { WCFile.removeFile(tempFile); } catch (IOException ex) {};
      throw new WCTableException("Error saving file=" + tempFile +
                                    ". Msg=" + e.getMessage());
    }
  }


  /**
   * Determines if the table is modified by checking the status
   * of the production file.
   *
   * @return - true if the table has been modified
   *
   */
  public synchronized boolean isModified() {

    FileOutputStream f = null;
    File file = new File(fullFileName_);
    boolean refreshed = false;

    // A missing production file counts as unmodified. Before the first load lastModified_ is 0, so
    // any existing file counts as modified. lastModified_ is not updated here, so the result stays
    // true until the next load.
    if (file.exists() && (file.lastModified() != lastModified_)) {
      if (file.canWrite()) {
        try {
          // Opening for append writes nothing; it only checks that the file can be opened for
          // writing now. If it can't, false is returned and the next call checks again.
          f = new FileOutputStream(fullFileName_, true);
          refreshed = true;
        } catch (IOException e) {}
          finally {
            if (f != null)
              try {f.close();} catch (IOException e) {};
          }
      }
    }

    return refreshed;
  }

  
  /**
   * Return the time the underlying table that its extracted from
   * was last modified.
   * 
   * @return - last modified date.
   */
  public synchronized long lastModified() {
    return lastModified_;

  }
  
  /**
   * Makes a backup copy to the backupPath and then retires
   * previous backup files. The retained backups are determined
   * by BACKUPS.
   *
   * @param backupPath - path for backup files
   */

  protected void makeBackup(String backupPath) throws WCTableException, IOException {
    String name;
    StringBuffer fn = new StringBuffer(64);

    WCFile.copyFile(fullFileName_, backupPath + fileName_, true);

    // The backup base name is fileName_ up to its first dot: "rates.tbl" gives "rates" and
    // "a.b.tbl" gives "a". A name with no dot, or one that starts with a dot, keeps the whole
    // name.
    int i = fileName_.indexOf(".");

    if (i > 0)
      name = backupPath + fileName_.substring(0, i);
    else
      name = backupPath + fileName_;

    String prevFile = null;

    // Rotates BACKUPS generations: name.4 is deleted, name.3 becomes name.4, and so on down to
    // name.0 becoming name.1; prevFile ends as name.0.
    for (i = BACKUPS - 1; i >= 0; --i) {
      fn.setLength(0);
      fn.append(name);
      fn.append(".");
      fn.append(Integer.toString(i));
      if (prevFile == null) {
        prevFile = fn.toString();
        WCFile.removeFile(prevFile);
      }
      else {
        WCFile.renameFile(fn.toString(), prevFile);
        WCFile.removeFile(fn.toString());
        prevFile = fn.toString();
      }
    }

    // The fresh copy becomes name.0, so .0 is the newest backup and .4 the oldest.
    WCFile.renameFile(backupPath + fileName_, prevFile);
  }
  
  public String toString() {
    return getClass().getName(); 
  }

}
