/*
 * Decides where user profiles live and, for the file store, spreads per-user files across numbered
 * bucket directories under the service's "prof" path. init must run first, because it sets the
 * static path and bucket count that getUserDir, makeUserDirs and WCProfileOnFile read.
 * getProfileStore returns a file store or a database store depending on the configuration.
 * compress walks every bucket and compresses its .prf files.
 */
package exs.serv;

import exc.com.GRow;

import exs.cfg.R;
import exs.cfg.WCRegistry;
import exs.io.WCFile;
import exs.io.WCFileFilter;
import exs.io.WCIOException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public class WCProfileService extends WCService
{
  private static final String PROFILE_PATH = "prof";

  private static final int USERS_PER_DIR = 500;

  private static final boolean debug = false;

  private static final String ProfileDirSeq = "WCProfileService";

  private static String profilePath_;

  private static int userDirCount_;

  public WCProfileService()
  {
    super();
  }

  public void init() throws WCServerException
  {
    super.init();
    profilePath_ = WC.getServicePath(PROFILE_PATH);
    WCRegistry reg = WC.getRegistry();
    GRow server = reg.getRow("SERVER");
    int empCount = (int) server.getNumber(R.SVR_EMP_COUNT);
    // On first start, one bucket per started 500 employees: 1200 gives 3 and 0 gives 1. Once bucket
    // directories exist, their count is kept so users keep hashing to the same bucket. After init
    // the count is never 0, which getUserDir uses as the "not initialized" test.
    userDirCount_ = empCount / USERS_PER_DIR + 1;
    int existingDirs = 0;
    // Counts consecutive bucket directories from 0 upward. If 0..3 exist, the count is 4 even when
    // the employee count gives 3; a gap stops the count.
    while (new File(profilePath_ + File.separatorChar + existingDirs).isDirectory())
      existingDirs++;
    if (existingDirs > 0)
      userDirCount_ = existingDirs;

    // Bucket directories are only created for the file store.
    if (!WC.isDBConfig())
    {
      try
      {
        makeUserDirs(profilePath_);
      }
      catch (WCIOException e)
      {
        throw new WCServerException(toString() + " " + e.getMessage(), e.getResultCode());
      }
    }
  }

  public void recover()
  {
  }

  public static WCProfileStoreInt getProfileStore() throws WCServerException
  {
    if (!WC.isDBConfig())
    {
      return new WCProfileOnFile();
    }
    else
    {
      return new WCProfileOnDB();
    }
  }

  public static String getProfilePath()
  {
    return profilePath_;
  }

  public static int getUserDirCount()
  {
    return userDirCount_;
  }

  /**
   * Hashes the trimmed, lower-cased id the way String.hashCode does, clears the sign bit and takes
   * the result modulo the bucket count. Example: "AB" gives 37*97+98 = 3687, and with 3 buckets
   * 3687 % 3 = 0, so the bucket is "0"; " ab " lands in the same bucket.
   */
  public static String getUserDir(String userid)
  {
    if (userDirCount_ == 0)
      throw new RuntimeException("WCProfileService not initialized.");
    int h = 0;
    int offset = 0;
    int i;
    char[] c = userid.trim().toCharArray();
    for (i = c.length; i > 0; i--)
    {
      h = 37 * h + Character.toLowerCase(c[offset++]);
    }
    h = (h & 0x7fffffff) % userDirCount_;
    return Integer.toString(h);
  }

  /**
   * Creates buckets 0 to userDirCount_-1, or only "0" while the count is still 0 because init has
   * not set it.
   */
  public static void makeUserDirs(String path) throws WCIOException
  {
    String s = path + File.separatorChar;
    if (userDirCount_ > 0)
    {
      for (int i = 0; i < userDirCount_; i++)
        WCFile.makeDir(s + i);
    }
    else
      WCFile.makeDir(s + '0');
  }

  /**
   * Compresses every .prf file in each bucket and returns how many compress calls reported true.
   * An I/O error is logged and skips the remaining files of that bucket, but later buckets are
   * still processed.
   */
  private int compress()
  {
    int compCount = 0;
    FilenameFilter filter = new WCFileFilter("prf");
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < getUserDirCount(); i++)
    {
      try
      {
        buf.setLength(0);
        buf.append(profilePath_);
        buf.append(File.separatorChar);
        buf.append(i);
        String path = buf.toString();
        File dir = new File(path);
        String fileList[] = dir.list(filter);
        for (int j = 0; j < fileList.length; j++)
        {
          buf.setLength(0);
          buf.append(path);
          buf.append(File.separatorChar);
          buf.append(fileList[j]);
          if (WCProfileOnFile.compress(buf.toString()) == true)
          {
            compCount++;
            WCLogger.infoLog(this, "compressed filename=" + buf.toString());
          }
          else
            WCLogger.infoLog(this, "filename=" + buf.toString() + " was not compressed.");
        }
      }
      catch (WCIOException e)
      {
        WCLogger.errorLog(this, "Error compressing " + buf.toString() + ". rc="
            + e.getResultCode() + " msg=" + e.getMessage());
      }
      catch (IOException e)
      {
        WCLogger.errorLog(this, "Error compressing " + buf.toString() + ". msg=" + e.getMessage());
      }
    }
    return compCount;
  }
}
