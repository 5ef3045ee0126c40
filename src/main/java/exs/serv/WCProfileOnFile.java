/*
 * Keeps each user's named profile blobs as records in one keyed file per user, at
 * profilePath/bucket/uid.prf, with the bucket taken from WCProfileService.getUserDir. open
 * resolves the uid through the directory and opens the file, which read, save, remove and close
 * then use. Each record is the name padded with spaces to KEYLEN bytes followed by the data, and
 * the one primary index covers those first KEYLEN bytes. A not-found result from the key file
 * reaches callers as result code 1354, the same code the database store uses.
 */
package exs.serv;

import exc.com.GRow;
import exc.com.WCUtil;

import exs.dir.WCDirEntry;
import exs.dir.WCDirectory;
import exs.dir.WCDirectoryFactory;
import exs.io.WCDataBlock;
import exs.io.WCIOException;
import exs.io.WCKeyFile;
import exs.io.WCKeyFileFactory;
import exs.io.WCKeyIndexDef;
import exs.io.WCKeyOptions;

import java.io.File;
import java.io.IOException;

public class WCProfileOnFile implements WCProfileStoreInt
{
  /**
   * save rejects names longer than this; shorter names are space-padded, so "COLORS" becomes
   * "COLORS" plus 19 spaces.
   */
  public static final int KEYLEN = 25;

  private static final String PROFILE = "PROFILE";
  private static final String PREFILL = "PREFILL";

  public static final String ProfileFileExt = "prf";

  private static final boolean debug = true;

  /**
   * The same free-space value is passed to open and to compress.
   */
  private static final byte freeSpace = 40;

  private String uid_;

  private String userid_;

  /**
   * Read at construction, so WCProfileService.init must have run before a store is created.
   */
  private String profilePath_ = WCProfileService.getProfilePath();

  private WCKeyFile profileFile_;

  private String profileFileName_;
  
  public WCProfileOnFile() throws WCServerException
  {
  }
  
  public void open(WCDirEntry entry) throws WCServerException
  {
    // Only the userid is taken from the entry; the uid is looked up again in the directory.
    open(entry.getValue("userid"));
  }
  
  public void open(String userid) throws WCServerException
  {
    userid_ = userid;
    uid_ = getUID(userid);
    profileFileName_ = getProfileFileName(uid_);
    WCKeyIndexDef[] indeces = getIndeces();
    try
    {
      profileFile_ = WCKeyFileFactory.open(profileFileName_, "rw", freeSpace, indeces,
          new WCKeyOptions(2));
    }
    catch (IOException e)
    {
      throw new WCProfileException(this, "constructor", "error opening " + profileFileName_
          + " msg=" + e.getMessage());
    }
  }

  public void close() throws WCProfileException
  {
    try
    {
      if (profileFile_ != null)
        WCKeyFileFactory.close(profileFile_);
    }
    catch (IOException e)
    {
      throw new WCProfileException(this, "close", "Error closing " + profileFile_.getFileName()
          + " Msg=" + e.getMessage());
    }
  }
  
  public int getCompanyId()
  {
    // File profiles have no company, so this is always 0.
    return 0;
  }
  
  public static boolean compress(String fileName)
                                                 throws IOException, WCIOException
  {
    return WCKeyFileFactory.compress(fileName, freeSpace, getIndeces(), new WCKeyOptions());
  }
  
  /**
   * Closes the file first, then deletes both the data file and its primary index file.
   */
  public void remove() throws WCProfileException
  {
    try
    {
      WCKeyFileFactory.close(profileFile_);
      WCKeyFileFactory.remove(profileFile_.getFileName(),
          profileFile_.getIndexSet().getPrimary().getFileName());
    }
    catch (IOException e)
    {
      throw new WCProfileException(e.getMessage());
    }
  }

  public Object getLockObject()
  {
    // Returns the open key file rather than the store, so the value is null before open.
    return profileFile_;
  }

  /**
   * Strips the KEYLEN-byte key prefix from the stored record, and returns null if the block holds
   * no data. Result code 1051 from the key file becomes 1354, and any other I/O failure becomes
   * 1352.
   */
  public byte[] read(String name) throws WCProfileException
  {
    byte[] b = null;
    String key = "";
    try
    {
      key = WCUtil.padRight(name, KEYLEN, ' ');
      WCDataBlock dataBlock = profileFile_.read(key);
      byte[] data = dataBlock.getData();
      if (data != null)
      {
        b = new byte[data.length - KEYLEN];
        System.arraycopy(data, KEYLEN, b, 0, b.length);
      }
    }
    catch (WCIOException e)
    {
      if (e.getResultCode() == 1051)
        throw new WCProfileException(this, "read", key, 1354);
      else
        throw new WCProfileException(this, "read", key, e.getResultCode());
    }
    catch (IOException e)
    {
      throw new WCProfileException(this, "read", profileFileName_ + " msg=" + e.getMessage(),
          1352);
    }
    return b;
  }

  public void save(String name, byte[] data) throws WCProfileException
  {
    // 1353 marks a name too long for the fixed key field.
    if (name.length() > KEYLEN)
      throw new WCProfileException(this, "save", name, 1353);
    String key = WCUtil.padRight(name, KEYLEN, ' ');
    byte[] record = new byte[KEYLEN + data.length];
    System.arraycopy(key.getBytes(), 0, record, 0, KEYLEN);
    System.arraycopy(data, 0, record, KEYLEN, data.length);
    try
    {
      try
      {
        // The existing record is read and then overwritten; result code 1051 means there is no
        // record for the key, so the record is written as a new one.
        WCDataBlock db = profileFile_.read(key, true);
        profileFile_.update(db, record);
      }
      catch (WCIOException e)
      {
        if (e.getResultCode() == 1051)
        {
          profileFile_.write(record);
        }
        else
          throw e;
      }
    }
    catch (WCIOException e)
    {
      throw new WCProfileException(this, "save", profileFileName_ + " msg=" + e.getMessage(),
          e.getResultCode());
    }
    catch (IOException e)
    {
      throw new WCProfileException(this, "save", profileFileName_ + " msg=" + e.getMessage());
    }
  }
  
  /**
   * The file store keeps no options, so this does nothing.
   */
  public void saveOptions(GRow profRow) throws WCServerException
  {
  }
  
  private static WCKeyIndexDef[] getIndeces()
  {
    WCKeyIndexDef[] indeces = new WCKeyIndexDef[1];
    WCKeyIndexDef index = new WCKeyIndexDef("primary", 0, KEYLEN);
    indeces[0] = index;
    return indeces;
  }
  
  /**
   * Example: uid " abc " trims to "abc" and, if getUserDir returns "0", gives
   * profilePath/0/abc.prf. A blank uid fails with 1350.
   */
  private String getProfileFileName(String uid) throws WCProfileException
  {
    String u = uid.trim();
    if (u.length() == 0)
      throw new WCProfileException(this, "getProfileFileName", "uid is blank",
          1350);
    StringBuffer fn = new StringBuffer(profilePath_);
    fn.append(File.separator);
    fn.append(WCProfileService.getUserDir(u));
    fn.append(File.separator);
    fn.append(u);
    fn.append(".");
    fn.append(ProfileFileExt);
    return fn.toString();
  }
  
  /**
   * The directory connection is held only for this lookup and is released even when read throws.
   */
  private String getUID(String userid) throws WCServerException
  {
    WCDirectory dir = null;
    try
    {
      dir = WCDirectoryFactory.create();
      dir.connect();
      WCDirEntry entry = dir.read(userid);
      return entry.getValue("uid");
    }
    finally
    {
      if (dir != null)
        dir.disconnect();
    }
  }
}
