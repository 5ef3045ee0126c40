package exs.cfg;

import exc.com.GRow;
import exc.com.WCBufferException;
import exc.com.WCBufferedStream;
import exc.com.WCObjectStream;

import exs.io.WCFile;
import exs.serv.WC;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
   WCRegistry - Encapsulates a set of data for registry key/subkeys.
*/

public class WCRegistry implements WCObjectStream
{
  /**
   * Registry files are named from this base, e.g. "eers.reg", with backups "eers0.reg" to
   * "eers9.reg".
   */
  private final static String FILENAME = "eers";
  private final static String FILETYPE = "reg";
  /**
   * Number of rotated backup files kept, numbered 0 to BACKUPS-1.
   */
  private final static int BACKUPS = 10;

  private Hashtable entries_ = new Hashtable();
  private Hashtable entriesCopy_;

/**
   putRow - puts a data row into the registry without subkeys.
*/

  public void putRow(String key, GRow row)
  {
    // The key is upper-cased so lookups ignore case. The row itself is stored, not a copy, so
    // later changes by the caller show in the registry.
    entries_.put(key.toUpperCase(), row);

  } /*putRow*/

  private void debug(String name, String subName, String subSubName)
  {
    System.out.println("Putting " +name+"."+subName+"."+subSubName+" Entries Count="+entries_.size());

  } /*debug*/

/**
   putRow - puts a data row into the registry with a single subkey.
*/

  public synchronized void putRow(String key, String subKey, GRow row)
  {
    key    = key.toUpperCase();
    subKey = subKey.toUpperCase();

    // A missing top-level key is built fresh. Otherwise updateRow replaces the named subrow or
    // adds it.
    GRow keyRow    = (GRow)entries_.get(key);
    if ( keyRow == null )
    {
      keyRow = new GRow(key);
      // A copy is stored, renamed to the subkey, so the caller's row stays separate from the
      // registry.
      GRow addRow = (GRow)row.copy();
      addRow.setName(subKey);
      keyRow.add(addRow);
      entries_.put(key, keyRow);
    }
    else
    {
      updateRow(keyRow, new String[] { subKey }, 0, row);
    }

  } /*putRow*/

/**
   putRow - puts a data row into the registry with a two level of subkeys
   eg. putRow("Services","Timers","Messages",row)
*/

  public synchronized void putRow(String key, String subKey1, String subKey2, GRow row)
  {
    key     = key.toUpperCase();
    subKey1 = subKey1.toUpperCase();
    subKey2 = subKey2.toUpperCase();

    GRow keyRow    = (GRow)entries_.get(key);
    if ( keyRow == null )
    {
      keyRow = new GRow(key);
      GRow subKey1Row = new GRow(subKey1);
      keyRow.add(subKey1Row);
      GRow addRow = (GRow)row.copy();
      addRow.setName(subKey2);
      subKey1Row.add(addRow);
      entries_.put(key, keyRow);
    }
    else
    {
      // Missing intermediate levels are created by updateRow.
      updateRow(keyRow, new String[] { subKey1, subKey2 }, 0, row);
    }

  } /*putRow*/

/**
   getRow - gets a data row from the registry for the specified key.
*/

  public synchronized GRow getRow(String key)
  {
    key = key.toUpperCase();

    GRow keyRow = (GRow)entries_.get(key);
    // Never returns null; a missing key gives an empty row named by the upper-cased key.
    if ( keyRow == null ) //if first level entry not found return new row
      keyRow = new GRow(key);
    else //otherwise return copy as it may be updated
      keyRow = (GRow)keyRow.copy();

    return keyRow;

  } /*getRow*/

/**
   getRow - gets a data row from the registry using the specified key and subkey.
*/

  public synchronized GRow getRow(String key, String subKey)
  {
    GRow subKeyRow = null;
    key    = key.toUpperCase();
    subKey = subKey.toUpperCase();

    GRow keyRow = (GRow)entries_.get(key);
    if ( keyRow != null )
    {
      subKeyRow = findRow(keyRow, new String[] { subKey }, 0);
    }

    // A missing key or subkey gives an empty row rather than null.
    if ( subKeyRow == null )
      subKeyRow = new GRow(subKey);
    else
      subKeyRow = (GRow)subKeyRow.copy();

    return subKeyRow;

  } /*getRow*/

/**
   getRow - gets a data row from the registry using the specified key and 2 level of subkeys
   eg. getRow("Services","Timers","Messages")
*/

  public synchronized GRow getRow(String key, String subKey1, String subKey2)
  {
    GRow subKey2Row = null;
    key     = key.toUpperCase();
    subKey1 = subKey1.toUpperCase();
    subKey2 = subKey2.toUpperCase();

    GRow keyRow = (GRow)entries_.get(key);
    if ( keyRow != null )
    {
      subKey2Row = findRow(keyRow, new String[] { subKey1, subKey2 }, 0);
    }

    if ( subKey2Row == null )
      subKey2Row = new GRow(subKey2);
    else
      subKey2Row = (GRow)subKey2Row.copy();

    return subKey2Row;

  } /*getRow*/

/**
 * Loads registry data from a file in the specified path.
 *<br>
 *@param path - the directory path the file resides in.
 */

  public synchronized void load(String path)
   throws IOException, WCBufferException
  {
    load(FILENAME, path);
  }


/**
 * Loads registry data from a named file in the specified path.
 *<br>
 *@param filename - the name of the registry file.
 *@param path - the directory path the file resides in.
 */

  public synchronized void load(String filename, String path)
   throws IOException, WCBufferException
  {
    String fn = getFileName(filename, path, FILETYPE);

    if ( WCFile.fileExists(fn) )
    {
      WCBufferedStream stream = new WCBufferedStream();
      try
      {
        stream.readFile(fn);
      }
      catch(Exception e)
      {
        // Any read failure is rethrown as IOException with only the message kept.
        throw new IOException("WCRegistry.load: error reading file. msg="+e.getMessage());
      }

      // Entries read are merged into the current table, replacing same-named keys.
      fromStream(stream);

      //update server entry settings (admin port and server home)
      GRow server = getRow("SERVER");
      server.setNumber(R.SVR_ADMPORT, WC.getAdminPort());
      server.setText(R.SVR_HOME, WC.getServerHome());
      putRow("SERVER", server);

    }

  }


  public void write(String path)
   throws IOException
  {
    write(FILENAME, path);

  }

/**
   write - write the data to its file in the specified path
*/

  public void write(String filename, String path)
   throws IOException
  {
    // The data goes to a .tmp file first; if that fails, the exception is thrown before any
    // existing file is renamed.
    String tempFN = getFileName(filename, path, "tmp");
    WCBufferedStream stream = toStream();
    try
    {
      stream.writeFile(tempFN);
    }
    catch(Exception e)
    {
      throw new IOException("WCRegistry.write: error writing file. msg="+e.getMessage());
    }

    renameBackups(filename, path);

    WCFile.renameFile(tempFN, getFileName(filename, path, FILETYPE));

  } /*write*/

/**
   getFileName - returns the registry file name for the specified path.
*/

  protected String getFileName(String path, String ft)
  {
    return getFileName(FILENAME, path, ft);

  } /*getFileName*/

/**
   getFileName - returns the named registry file name for the specified path.
*/

  protected String getFileName(String filename, String path, String ft)
  {
    // With path "conf", filename "eers" and ft "reg" this gives "conf" + separator + "eers.reg"; a
    // null path gives just "eers.reg".
    StringBuffer fn = new StringBuffer(64);
    if ( path != null )
    {
      fn.append(path);
      fn.append(File.separator);
    }
    fn.append(filename);
    fn.append(".");
    fn.append(ft);

    return fn.toString();

  } /*getFileName*/

/**
   toStream - return the object as a WCBufferedStream.
*/

  public synchronized WCBufferedStream toStream()
  {
    WCBufferedStream stream = new WCBufferedStream(1024);

    stream.bufferClassName(this);

    synchronized (entries_)
    {
      // The count is the number of rows the loop below writes: those whose rowtype has the 2 bit set.
      int count = 0;
      for (Enumeration c = entries_.elements(); c.hasMoreElements(); )
        if ( (((GRow)c.nextElement()).rowtype & 2) > 0 ) count++;
      stream.bufferInt(count);
      // The keys and elements enumerations are walked in step, so the table must not change during
      // this loop.
      Enumeration k = entries_.keys();
      Enumeration e = entries_.elements();
      while ( e.hasMoreElements() )
      {
        String name = (String)k.nextElement();
        GRow dr = (GRow)e.nextElement();
        if ( (dr.rowtype & 2) > 0 )
        {
          stream.bufferString(name);
          stream.buffer(dr.toStream().toBytes());
        }
      }
    }

    return stream;

  } /*toStream*/

/**
   fromStream - initialize the object from a WCBufferedStream.
*/

  public void fromStream(WCBufferedStream stream)
   throws WCBufferException
  {
    // Reads in the same order toStream writes: class name, count, then name and row pairs.
    stream.unbufferClassName();

    int count = stream.unbufferInt();
    for (int i=0; i<count; i++)
    {
      String name = stream.unbufferString();
      GRow dr = new GRow(stream);
      // Names are stored as read, without upper-casing.
      entries_.put(name, dr);
    }
  }

  protected void renameBackups(String path) throws IOException
  {
    renameBackups(FILENAME, path);

  } /*renameBackups*/

/**
   renameBackups - performs backup renaming for registry files.
*/

  protected void renameBackups(String filename, String path) throws IOException
  {
    StringBuffer fn = new StringBuffer(64);
    StringBuffer nextFile = new StringBuffer(64);

    String prevFile = null;
    // Walks from the oldest backup down. With BACKUPS 10: eers9 is removed, eers8 becomes eers9,
    // and so on down to eers0 becoming eers1.
    for (int i=BACKUPS-1; i>=0; i--)
    {
      fn.setLength(0);
      if ( path != null )
      {
        fn.append(path);
        fn.append(File.separator);
      }
      fn.append(filename);
      fn.append(Integer.toString(i));
      fn.append(".");
      fn.append(FILETYPE);

      if ( prevFile == null )
      {
        prevFile = fn.toString();
        WCFile.removeFile(prevFile);
      }
      else
      {
        WCFile.renameFile(fn.toString(), prevFile);
        WCFile.removeFile(fn.toString());
        prevFile = fn.toString();
      }
    }

    // The current file becomes backup 0, leaving its name free for the new file.
    WCFile.renameFile(getFileName(filename, path, FILETYPE), prevFile);

  } /*renameBackups*/


  /**
   * Follows names from index to the last entry, one level each. Returns null if any level is
   * missing. index must be below names.length.
   */
  private GRow findRow(GRow row, String[] names, int index)
  {
    int i = row.findByName(names[index]);
    if ( i >= 0 ) //found
    {
      GRow found = row.getRow(i);
      if ( index == names.length-1 ) //found last entry
      {
        return found;
      }
      else //recurse
        return findRow(found, names, index + 1);
    }

    return null;

  } /*findRow*/

/**
   updateRow - inserts or if already found, updates the row with the specified data
   columns.
*/

  private void updateRow(GRow row, String[] names, int index, GRow update)
  {
    int i = row.findByName(names[index]);
    if ( i >= 0 ) //found
    {
      GRow found = row.getRow(i);
      if ( index == names.length-1 ) //found last entry
      {
        GRow copyRow = (GRow)update.copy();
        // The replacement is a copy renamed to the key, so the caller's row is not shared with the
        // registry.
        copyRow.setName(names[index].toUpperCase());
        row.setRow(i, copyRow);
      }
      else //recurse
        updateRow(found, names, index + 1, update);
    }
    else //not found - insert below current even if not last entry
    {
      if ( index == names.length-1 ) //last entry
      {
        GRow copyRow = (GRow)update.copy();
        copyRow.setName(names[index].toUpperCase());
        row.add(copyRow);
      }
      else //not last entry - add another level
      {
        // Intermediate names are not upper-cased here; the callers pass names that are already
        // upper-cased.
        GRow addRow = new GRow(names[index]);
        row.add(addRow);

        updateRow(addRow, names, index + 1, update);
      }
    }

  } /*updateRow*/

	public static void main(String[] args) throws IOException
	{
    WCRegistry reg = new WCRegistry();

    GRow row = new GRow("testing");
    row.setText(0, "Testing 2 Subkeys");
    reg.putRow("SERVICES", "events", "DEFS", row);

    GRow defaults = new GRow("Testing2");
    defaults.setText(0, "Defaults");
    reg.putRow("SERVICES", "events", "DEFAULT", defaults);
    reg.putRow("SERVICES", "events", "DEFS", row);

    GRow temp = reg.getRow("SERVICES", "events", "DEFS");
    temp = reg.getRow("SERVICES", "events", "DEFAULT");

    row = new GRow();
    row.setText(0, "Testing 1 Subkey");
    reg.putRow("SERVICES", "test", row);
    temp = reg.getRow("SERVICES", "test");

    // With a null path the file goes to the working directory. The second write moves the first
    // file into backup 0.
    reg.write((String)null);

    reg.write((String)null);

  }

  public Enumeration getKeys()
  {
    return entries_.keys();
  }

  public Enumeration getElements()
  {
    return entries_.elements();
  }
}
