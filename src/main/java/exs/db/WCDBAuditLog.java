package exs.db;

import exc.com.GRow;

import exs.serv.WC;
import exs.serv.WCCompanyFactory;
import exs.serv.WCServerException;

import java.sql.Types;
import java.util.Hashtable;

/**
 Singleton used to journal changes to database data - usually for administrative or
 configuration data tables. The audit logging is configuration driven and writes
 log entries to the AUD table.
*/
public class WCDBAuditLog
{
  public final static String TYPE_TABLE = "TABLE";
  public final static String TYPE_VALUE = "VALUE";

  public final static String UPDATE = "UPDATE";
  public final static String INSERT = "INSERT";
  public final static String DELETE = "DELETE";

  /**
   * Column positions in parms; they follow the placeholder order of the INSERT statements below.
   */
  private final static int COMPID     = 0;
  private final static int DATATYPE   = 1;
  private final static int NAME       = 2;
  private final static int ACTION     = 3;
  private final static int BEFOREVAL  = 4;
  private final static int AFTERVAL   = 5;
  private final static int USERID     = 6;
  private final static int AUDTIME    = 7;
  private final static int PROFTYPE   = 8;
  private final static int PROFINST   = 9;
  private final static int UNIQUEID   = 10;

  //column types are java.sql.Types codes (4=INTEGER, 12=VARCHAR, 93=TIMESTAMP)
  private final static String AUD_INS =
    "INSERT INTO AUD (COMPID,DATATYPE,NAME,ACTION,BEFOREVAL,AFTERVAL,USERID," +
    "AUDTIME) VALUES (?,?,?,?,?,?,?,?)";
  /**
   * One type code per placeholder in AUD_INS (8 entries), in the same order.
   */
  private final static int[] AUD_INS_COLS =
  {
    Types.INTEGER,
    Types.VARCHAR,
    Types.VARCHAR,
    Types.VARCHAR,
    Types.VARCHAR,
    Types.VARCHAR,
    Types.VARCHAR,
    Types.TIMESTAMP
  };


  private final static String AUD_ALL_INS =
    "INSERT INTO AUD (COMPID,DATATYPE,NAME,ACTION,BEFOREVAL,AFTERVAL,USERID," +
      "AUDTIME,PROFTYPE,PROFINST,UNIQUEID) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
  /**
   * One type code per placeholder in AUD_ALL_INS (11 entries); the last three are PROFTYPE,
   * PROFINST and UNIQUEID.
   */
  private final static int[] AUD_ALL_INS_COLS =
  {
    Types.INTEGER,
    Types.VARCHAR,
    Types.VARCHAR,
    Types.VARCHAR,
    Types.VARCHAR,
    Types.VARCHAR,
    Types.VARCHAR,
    Types.TIMESTAMP,
    Types.VARCHAR,
    Types.INTEGER,
    Types.INTEGER
  };


  /**
   * Created eagerly when the class loads, so instance() never returns null.
   */
  private static WCDBAuditLog log_ = new WCDBAuditLog();

  private Hashtable disabledAuditThreads_;

  private WCDBAuditLog()
  {
    init();

  } //WCDBAuditLog


  protected void init()
  {
    disabledAuditThreads_ = new Hashtable();

  } //init


  /**
    Returns the singleton instance of the audit logging.
  */

  public static WCDBAuditLog instance()
  {
    return log_;

  } //instance


  /**
   * Turns auditing off for this thread only. A null thread is ignored. The thread stays referenced
   * until enableAuditLog removes it.
   */
  public void disableAuditLog(Thread thread)
  {
    if ( thread != null )
      disabledAuditThreads_.put(thread, thread);

  } //disableAuditLog


  public void enableAuditLog(Thread thread)
  {
    if ( thread != null )
      disabledAuditThreads_.remove(thread);

  } //enableAuditLog


  /**
    Writes an audit log entry to the AUD table if auditing changes is enabled.

    @param conn - database connection to use to insert the log entry.
    @param userid - user making the change.
    @param dataType - type of data being changed (eg. "TABLE","VALUE")
    @param name - name of table(s) or key(s).
    @param action - the table/value action (eg. "INSERT","UPDATE","DELETE")
    @param before - the string representation of the before value.
    @param after - the string representation of the after value.
  */

  public void audit(WCDBConnection conn, String userid, String dataType, String name,
    String action, String before, String after)
   throws WCServerException
  {
    // Skipped when auditing is off for this thread or the values are equal.
    if ( isEnabled() && isChanged(before, after) )
    {
		  GRow parms = new GRow();
      // The company is the one bound to the current thread.
      parms.defineNumber(COMPID, WCCompanyFactory.instance().get(Thread.currentThread()).getId(), 0);
      parms.setText(DATATYPE,  dataType);
      parms.setText(NAME,      name);
      parms.setText(ACTION,    action);
      parms.setText(BEFOREVAL, before);
      parms.setText(AFTERVAL,  after);
      // A null userid throws here; the id is stored upper-cased.
      parms.setText(USERID,    userid.toUpperCase());
      parms.setNumber(AUDTIME, System.currentTimeMillis());

      WCDBUtil.executePrepUpdate(conn, AUD_INS, AUD_INS_COLS, parms, false);
    }

  } //audit

  /**
    Writes an audit log entry to the table if auditing changes is enabled.
    Use this form of the method to get the profile info into the audit
    record.

    @param conn - database connection to use to insert the log entry.
    @param userid - user making the change.
    @param dataType - type of data being changed (eg. "TABLE","VALUE")
    @param name - name of table(s) or key(s).
    @param action - the table/value action (eg. "INSERT","UPDATE","DELETE")
    @param before - the string representation of the before value.
    @param after - the string representation of the after value.
    @param profInst - profile instance that changed
    @param uniqueId - ID of the instance being audited
    @param profType - profile type that changed
  */
  public void audit(WCDBConnection conn, String userid, String dataType, String name,
    String action, String before, String after, String profType, int profInst, int uniqueId)
    throws WCServerException
  {
    if ( isEnabled() && isChanged(before, after) )
    {
		  GRow parms = new GRow();
      parms.defineNumber(COMPID, WCCompanyFactory.instance().get(Thread.currentThread()).getId(), 0);
      parms.setText(DATATYPE,  dataType);
      parms.setText(NAME,      name);
      parms.setText(ACTION,    action);
      parms.setText(BEFOREVAL, before);
      parms.setText(AFTERVAL,  after);
      parms.setText(USERID,    userid.toUpperCase());
      parms.setNumber(AUDTIME, System.currentTimeMillis());
      // A null profType throws here.
      parms.setText(PROFTYPE,  profType.toUpperCase());
      parms.setNumber(PROFINST, profInst);
      parms.setNumber(UNIQUEID, uniqueId);

      WCDBUtil.executePrepUpdate(conn, AUD_ALL_INS, AUD_ALL_INS_COLS, parms, false);
    }

  } //audit


  private boolean isChanged(String before, String after)
  {
    boolean fChanged = true;
    // A null on either side always counts as a change. Only two equal non-null strings are treated
    // as unchanged.
    if ( before != null && after != null )
    {
      if ( before.equals(after) )
        fChanged = false;
    }

    return fChanged;

  } //isChanged


  protected boolean isEnabled()
  {
    // Needs both the global AUDIT_LOG setting and the current thread not being disabled.
    return WC.isSettingEnabled("AUDIT_LOG")
     && disabledAuditThreads_.contains(Thread.currentThread()) == false;

  } //isEnabled

} /*WCDBAuditLog*/
