/*
 * Stores a user's named profile blobs in the PRF table and a prefill-notification option in
 * MCPRFOPT, keying every row by company id and uid from a directory entry. open fills the identity
 * fields and takes a connection that read, save and remove share until close releases it. read
 * remembers each key's SERVERID in serverIdTable_. A later save hands that id to updateProfile, so
 * the update only matches a row nobody has rewritten since; a missing key is inserted instead.
 * saveOptions uses its own connection and runs only when the PROFILE_OPTIONS setting is enabled.
 */
package exs.serv;

import exc.com.GRow;
import exc.com.WCUtil;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBQuery;
import exs.db.WCDBUtil;
import exs.dir.WCDirEntry;
import exs.dir.WCDirectory;
import exs.dir.WCDirectoryFactory;

import java.sql.Types;
import java.util.Hashtable;

/**
 * Access profile data stored on the database.
 */
public class WCProfileOnDB implements WCProfileStoreInt
{
  /**
   * The column order fixes the parameter positions: the constants COMPID through LASTNOTIFY below
   * are zero-based positions in this list and in the SELECT_OPTIONS result.
   */
  private static final String INSERT_OPTION = "INSERT INTO MCPRFOPT "
      + "(COMPID,QID,OPTIONTYPE,EMPCTYID, EMPNO,PARM1,PARM2,PARM3,PARM4,PARM5,LASTNOTIFY) "
      + "VALUES (?,?,?,?,?,?,?,?,?,?,?)";

  private static final String SELECT_OPTIONS = "SELECT COMPID,QID,OPTIONTYPE,EMPCTYID, EMPNO,"
      + "PARM1,PARM2,PARM3,PARM4,PARM5,LASTNOTIFY " + "FROM MCPRFOPT WHERE COMPID=? AND QID=?";

  /**
   * PARM1..PARM5 are bound first and the three key columns last, so saveOptions cannot reuse the
   * column constants for this statement.
   */
  private static final String UPDATE_OPTION = "UPDATE MCPRFOPT SET PARM1=?,PARM2=?,PARM3=?,"
      + "PARM4=?,PARM5=? WHERE COMPID=? AND QID=? AND OPTIONTYPE=?";

  /**
   * OPTIONTYPE value of the row whose PARM1 holds "Y" or "N" for prefill notification.
   */
  private static final String NEWPRE_OPTION = "NEWPRE";

  private static final int COMPID = 0;

  private static final int QID = 1;

  private static final int OPTIONTYPE = 2;

  private static final int EMPCTYID = 3;

  private static final int EMPNO = 4;

  private static final int PARM1 = 5;

  private static final int PARM2 = 6;

  private static final int PARM3 = 7;

  private static final int PARM4 = 8;

  private static final int PARM5 = 9;

  private static final int LASTNOTIFY = 10;

  private static final String DEL_PRF = "DELETE FROM PRF WHERE COMPID=? AND QID=?";

  /**
   * SQL types of the DEL_PRF placeholders, in order; each type array below pairs with the
   * statement above it in the same way.
   */
  private static final int[] DEL_COL = { Types.INTEGER, Types.VARCHAR };

  private static final String INS_PRF = "INSERT INTO PRF (QID,COMPID,KEYNAME,DATA,SERVERID)"
      + " VALUES ( ?, ?, ?, ?, ?)";

  /**
   * QID comes before COMPID here because INS_PRF lists QID first.
   */
  private static final int[] INS_COL = { Types.VARCHAR, Types.INTEGER, Types.VARCHAR,
      Types.LONGVARBINARY, Types.VARCHAR };

  private static final String SEL_PRF = "SELECT DATA, SERVERID FROM PRF WHERE COMPID=? AND QID=?"
      + " AND KEYNAME=?";

  private static final int[] SEL_COL = { Types.INTEGER, Types.VARCHAR, Types.VARCHAR };

  private static final String SEL_COUNT = "SELECT COUNT(*) FROM PRF WHERE COMPID=? AND QID=?"
      + " AND KEYNAME=? ";

  private static final int[] SEL_COUNT_COL = { Types.INTEGER, Types.VARCHAR, Types.VARCHAR };

  /**
   * The extra SERVERID=? condition carries the id last seen by this instance, so the row is
   * overwritten only if no other writer has stamped a new SERVERID since.
   */
  private static final String UPD_PRF = "UPDATE PRF SET DATA=?, SERVERID=?"
      + " WHERE COMPID=? AND QID=?" + " AND KEYNAME=? AND SERVERID=?";

  private static final int[] UPD_COLS = { Types.LONGVARBINARY, Types.VARCHAR, Types.INTEGER,
      Types.VARCHAR, Types.VARCHAR, Types.VARCHAR };

  /**
   * Used when no SERVERID is remembered for the key, so the update overwrites whatever is stored.
   */
  private static final String UPD_NOSERVERID_PRF = "UPDATE PRF SET DATA=?, SERVERID=?"
      + " WHERE COMPID=? AND QID=?" + " AND KEYNAME=?";

  private static final int[] UPD_NOSERVERID_COLS = { Types.LONGVARBINARY, Types.VARCHAR, Types.INTEGER,
      Types.VARCHAR, Types.VARCHAR };

  private int companyId_;

  private String userid_;

  private String uid_;

  private String empNo_;

  private String ctyId_;

  /**
   * Maps an upper-cased key to the SERVERID this instance last read or wrote; only read and
   * matched updates fill it.
   */
  private Hashtable serverIdTable_ = new Hashtable();

  private WCDBConnection conn_;

  public WCProfileOnDB() throws WCServerException
  {
  }

  public void open(WCDirEntry entry) throws WCServerException
  {
    // The userid is kept as the entry holds it, without the upper-casing done by open(String).
    userid_ = entry.getValue("userid");
    uid_ = entry.getValue("uid");
    companyId_ = WCUtil.str2int(entry.getValue("compid"));
    empNo_ = entry.getValue("empno");
    ctyId_ = entry.getValue("ctyid");
    conn_ = WCDBConnFactory.getConnection("db");
  }

  public void open(String userid) throws WCServerException
  {
    // The userid is upper-cased before the directory lookup; the entry's uid, compid, empno and
    // ctyid then scope every query.
    userid_ = userid.toUpperCase();
    WCDirEntry entry = getDirEntry(userid_);
    uid_ = entry.getValue("uid");
    companyId_ = WCUtil.str2int(entry.getValue("compid"));
    empNo_ = entry.getValue("empno");
    ctyId_ = entry.getValue("ctyid");
    conn_ = WCDBConnFactory.getConnection("db");
  }

  public void close() throws WCProfileException
  {
    WCDBConnFactory.disconnect(conn_);
  }

  public int getCompanyId()
  {
    return companyId_;
  }

  /**
   * Deletes every PRF row for this company and uid, whatever its key, and leaves MCPRFOPT alone. A
   * database failure is logged and reported as result code 1411.
   */
  public void remove() throws WCProfileException
  {
    int count;
    try
    {
      GRow parms = new GRow();
      parms.defineNumber(COMPID, companyId_, 0);
      parms.setText(QID, uid_);
      count = WCDBUtil.executePrepUpdate(conn_, DEL_PRF, DEL_COL, parms, false);
      WCLogger.infoLog(this, toString() + " : remove(" + uid_ + ") : deleted " + count
          + " rows from PRF table.");
    }
    catch (WCDBException e)
    {
      WCLogger.errorLog(this, "Remove(" + uid_ + ") : " + e.getMessage());
      throw new WCProfileException(this, "remove", uid_, 1411);
    }
  }

  /**
   * The store instance itself is the lock object, whereas the file store returns its open key
   * file.
   */
  public Object getLockObject()
  {
    return this;
  }

  public byte[] read(String key) throws WCProfileException
  {
    // fSaveUpdateId is set so that a later save of the same key can detect a concurrent change.
    return getFromDB(key, true);
  }

  public void save(String key, byte[] data) throws WCProfileException
  {
    // The key is upper-cased to match the upper-cased keys used by getFromDB, exists and
    // serverIdTable_.
    key = key.toUpperCase();
    // Null when this instance never read or updated the key, which sends updateProfile to the
    // unconditional UPDATE.
    String origUpdateId = (String) serverIdTable_.get(key);
    try
    {
      if (exists(key) == true)
      {
        updateProfile(key, data, origUpdateId);
      }
      else
      {
        // A new row gets a fresh SERVERID from WCServerIdFactory.
        insertProfile(key, data, WCServerIdFactory.getServerId());
      }
    }
    catch (WCDBException e)
    {
      throw new WCProfileException(this, "save", " msg=" + e.getMessage(), e.getResultCode());
    }
  }

  /**
   * The flag is column 4 of profRow's first row and is on when that text is "X". If the flag is on
   * and there is no NEWPRE row, a row with PARM1 "Y" is inserted; if the flag is off and there is
   * no row, nothing happens. An existing row is updated only when its PARM1 disagrees with the
   * flag.
   */
  public void saveOptions(GRow profRow) throws WCServerException
  {
    WCDBConnection conn = null;
    WCDBQuery query = null;
    boolean fPrefillNotification;
    if (WC.isSettingEnabled("PROFILE_OPTIONS"))
    {
      try
      {
        fPrefillNotification = profRow.getRow(0).getText(4).equals("X") ? true : false;
        // This connection is separate from conn_ and is released in the finally block even when a
        // statement fails.
        conn = WCDBConnFactory.getConnection("db");
        query = new WCDBQuery();
        GRow currRows = selectOptions(conn);
        GRow newPreRow = currRows.findRow(OPTIONTYPE, NEWPRE_OPTION);
        if (newPreRow == null)
        {
          if (fPrefillNotification)
          {
            query.setInteger(COMPID, companyId_);
            query.setString(QID, uid_);
            query.setString(OPTIONTYPE, NEWPRE_OPTION);
            query.setString(EMPCTYID, ctyId_);
            query.setString(EMPNO, empNo_);
            query.setString(PARM1, "Y");
            query.setNull(PARM2);
            query.setNull(PARM3);
            query.setNull(PARM4);
            query.setNull(PARM5);
            query.setNull(LASTNOTIFY);
            // Exactly one row must change; any other count logs the statement and raises 1412.
            if (1 != query.executeUpdate(conn, INSERT_OPTION, false))
            {
              WCLogger.errorLog(this, query.getLastStatement());
              throw new WCServerException(1412);
            }
          }
        }
        else
        {
          // Writing the same setting again issues no statement, since only a mismatch between
          // PARM1 and the flag reaches the update.
          if (fPrefillNotification && newPreRow.getText(PARM1).equals("N")
              || ((!fPrefillNotification) && newPreRow.getText(PARM1).equals("Y")))
          {
            // parameter positions follow the UPDATE_OPTION statement
            query.setString(0, fPrefillNotification ? "Y" : "N");
            query.setNull(1);
            query.setNull(2);
            query.setNull(3);
            query.setNull(4);
            query.setInteger(5, companyId_);
            query.setString(6, uid_);
            query.setString(7, NEWPRE_OPTION);
            if (1 != query.executeUpdate(conn, UPDATE_OPTION, false))
            {
              WCLogger.errorLog(this, query.getLastStatement());
              throw new WCServerException(1412);
            }
          }
        }
      }
      finally
      {
        WCDBConnFactory.disconnect(conn);
      }
    }
  }

  /**
   * Selects DATA (column 0) and SERVERID (column 1) for the upper-cased key. When there is no row
   * it raises result code 1354, which updateProfile uses to tell a deleted row from a concurrent
   * change.
   */
  private byte[] getFromDB(String key, boolean fSaveUpdateId) throws WCProfileException
  {
    GRow result;
    try
    {
      GRow parms = new GRow();
      parms.defineNumber(COMPID, companyId_, 0);
      parms.setText(QID, uid_);
      parms.setText(2, key.toUpperCase());
      result = WCDBUtil.executePrepSelect(conn_, SEL_PRF, SEL_COL, parms);
      if (result.count() <= 0)
      {
        throw new WCProfileException(this, "read", "uid=" + uid_ + ", COMPID=" + companyId_,
            1354);
      }
      // The SERVERID is remembered from the same row whose data is returned, so it matches the
      // version the caller received.
      if (fSaveUpdateId)
        serverIdTable_.put(key.toUpperCase(), result.getRow(0).getText(1));
    }
    catch (WCDBException e)
    {
      throw new WCProfileException("getFromDB: " + e.getMessage());
    }
    return result.getRow(0).getBytes(0);
  }

  /**
   * Stamps a new SERVERID along with the data. Example: read remembered "A" and another writer
   * stored "B", so this update matches 0 rows; the re-read finds the row and the "updated by
   * someone" exception is raised. If the re-read reports 1354 instead, the row was deleted in
   * between and is inserted again with the new id.
   */
  private void updateProfile(String key, byte[] data, String serverId) throws WCProfileException,
      WCDBException
  {
    int count;
    String uniqueId = WCServerIdFactory.getServerId();
    GRow parms = new GRow();
    parms.setBytes(0, data);
    parms.setText(1, uniqueId);
    parms.defineNumber(2, companyId_, 0);
    parms.setText(3, uid_);
    parms.setText(4, key);
    if (serverId != null)
    {
      parms.setText(5, serverId);
      count = WCDBUtil.executePrepUpdate(conn_, UPD_PRF, UPD_COLS, parms, false);
    }
    else
    {
      count = WCDBUtil.executePrepUpdate(conn_, UPD_NOSERVERID_PRF, UPD_NOSERVERID_COLS, parms,
          false);
    }
    // Only a matched update records the new id, so the next save compares against what this
    // instance wrote.
    if (count > 0)
      serverIdTable_.put(key, uniqueId);
    else
    {
      try
      {
        if (getFromDB(key, false) != null)
        {
          throw new WCProfileException("Profile has been updated by someone.  Please retry.  ");
        }
      }
      catch (WCProfileException e)
      {
        // Code 1354 means the row vanished between the update and the re-read, so it is
        // re-created; any other code propagates.
        if (e.getResultCode() == 1354)
        {
          insertProfile(key, data, uniqueId);
        }
        else
          throw e;
      }
    }
  }

  /**
   * Parameters follow the order of INS_PRF, with uid before the company id.
   */
  private void insertProfile(String key, byte[] data, String serverId) throws WCDBException
  {
    GRow parms = new GRow();
    parms.setText(0, uid_);
    parms.defineNumber(1, companyId_, 0);
    parms.setText(2, key);
    parms.setBytes(3, data);
    parms.setText(4, serverId);
    WCDBUtil.executePrepUpdate(conn_, INS_PRF, INS_COL, parms, false);
  }

  private WCDirEntry getDirEntry(String userid) throws WCServerException
  {
    WCDirectory dir = null;
    try
    {
      dir = WCDirectoryFactory.create();
      dir.connect();
      return dir.read(userid);
    }
    finally
    {
      dir.disconnect();
    }
  }

  /**
   * True when the COUNT(*) for this company, uid and upper-cased key is above zero; a COUNT query
   * returns exactly one row.
   */
  private boolean exists(String key) throws WCDBException
  {
    boolean fExists = false;
    GRow parms = new GRow();
    parms.defineNumber(COMPID, companyId_, 0);
    parms.setText(QID, uid_);
    parms.setText(2, key.toUpperCase());
    GRow result = WCDBUtil.executePrepSelect(conn_, SEL_COUNT, SEL_COUNT_COL, parms);
    if (result.getRow(0).getNumber(0) > 0)
      fExists = true;
    return fExists;
  }

  /**
   * Returns all MCPRFOPT rows for this company and uid; saveOptions then picks the NEWPRE row by
   * its OPTIONTYPE column.
   */
  private GRow selectOptions(WCDBConnection conn) throws WCServerException
  {
    WCDBQuery query = new WCDBQuery();

    query.setInteger(0, companyId_);
    query.setString(1, uid_);
    return query.executeSelect(conn, SELECT_OPTIONS);
  }

}
