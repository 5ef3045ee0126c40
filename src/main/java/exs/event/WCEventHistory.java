package exs.event;

import java.sql.Types;

import exc.com.GRow;
import exc.com.WCDate;
import exc.com.WCUtil;

import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBQuery;
import exs.db.WCDBUtil;
import exs.pay.WCBatchReport;
import exs.serv.WC;
import exs.serv.WCLogObserver;
import exs.serv.WCLogRecord;
import exs.serv.WCLogger;
import exs.serv.WCServerException;

/** This class processes the table MCTASK_HISTORY. */
public class WCEventHistory
{
  /** insert a history row */
  private static final String INSERT_TASK_HISTORY =
    "INSERT INTO MCTASK_HISTORY " +
    "  (COMPID,TASKID,START_TS,STOP_TS,THREADID, " +
    "  RETCODE,MSGTEXT,SERVER_IP, " +
    "  SERVER_PORT,START_USER,MSGLOG) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
  /** insert a history row for TASK_FILTER */
  private static final String INSERT_TASK_HISTORY_FILTER =
    "INSERT INTO MCTASK_HISTORY " +
    "  (COMPID,TASKID,START_TS,STOP_TS,THREADID, " +
    "  RETCODE,MSGTEXT,SERVER_IP, " +
    "  SERVER_PORT,START_USER,MSGLOG,FILTER) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
  /** started time stamps ordered by latest date first */
  private static final String SELECT_TASK_HISTORY_START_TS =
    "SELECT START_TS FROM MCTASK_HISTORY " +
    "WHERE COMPID=? AND TASKID=? " +
    "ORDER BY START_TS DESC";
  /** started time stamps ordered by latest date first for TASK_FILTER */
  private static final String SELECT_TASK_HISTORY_START_TS_FILTER =
    "SELECT START_TS FROM MCTASK_HISTORY " +
    "WHERE COMPID=? AND TASKID=? AND FILTER=?" +
    "ORDER BY START_TS DESC";
  /** delete history rows up to a start time stamp */
  private static final String DELETE_TASK_HISTORY =
    "DELETE FROM MCTASK_HISTORY " +
    "WHERE COMPID=? AND TASKID=? AND START_TS <= ?";
  /** delete history rows up to a start time stamp for TASK_FILTER */
  private static final String DELETE_TASK_HISTORY_FILTER =
    "DELETE FROM MCTASK_HISTORY " +
    "WHERE COMPID=? AND TASKID=? AND START_TS <= ? AND (FILTER=? OR FILTER='*')";
  /** delete all history */
  private static final String DELETE_TASK_ALL_HISTORY =
    "DELETE FROM MCTASK_HISTORY WHERE COMPID=? AND TASKID=?";
  /** column types */
  public static final int[] COL_TYPES = {
      Types.INTEGER,Types.INTEGER,
      Types.TIMESTAMP,Types.TIMESTAMP,
      Types.INTEGER,Types.INTEGER,Types.VARCHAR,Types.VARCHAR,
      Types.INTEGER,Types.VARCHAR,Types.LONGVARBINARY
    };
  /** column types */
  public static final int[] COL_TYPES_FILTER = {
      Types.INTEGER,Types.INTEGER,
      Types.TIMESTAMP,Types.TIMESTAMP,
      Types.INTEGER,Types.INTEGER,Types.VARCHAR,Types.VARCHAR,
      Types.INTEGER,Types.VARCHAR,Types.LONGVARBINARY,Types.VARCHAR
    };
  /** the task */
  private WCEvent event_;
  /** what is running currently for this task */
  private WCEventRunning running_;
  /** the log for this task to store */
  private WCLogObserver log_;
  /** saved report locations. */
  private WCEventHistoryReport taskReports_;

  /** history for a task run */
  public WCEventHistory(
      WCEvent event, WCEventRunning running, WCLogObserver log,
      WCBatchReport[] rpts)
  {
    // The running task is read again on each getter call, not copied here.
    event_ = event;
    running_ = running;
    log_ = log;

    // taskReports_ stays null when TASK_REPORT_DISPLAY is off, and then no report rows are added
    // or trimmed.
    if (WC.isSettingEnabled("TASK_REPORT_DISPLAY"))
    {
      taskReports_ = new WCEventHistoryReport(this,rpts,running.getFilter());
    }
  }
  /**
   * Add a row to the history. If it breaches the max then delete the oldest
   * rows.
   *
   * Exceptions are not caught; they are passed on to the caller.
   */
  public void add(WCDBConnection conn, int maxHistory) throws WCServerException
  {
    String[] log;
    WCDBQuery query;
    WCLogRecord logErrRecord;

    query = new WCDBQuery();

    // A negative max keeps every row. Otherwise old rows are trimmed before the insert so the new
    // row fits.
    if (maxHistory >= 0)
    {
      // delete oldest history row(s), saved reports too.
      deleteOldestRows(conn,query);
    }

    GRow parms = new GRow();

    parms.setNumber(0,event_.getCompanyId());
    parms.setNumber(1,event_.getTaskId());

    double startDateTime = running_.getStartDateTime();
    double stopDateTime = running_.getStopDateTime();

    // A zero start means no start was recorded. Stop is then set to the same time, so the row
    // shows no duration.
    if (startDateTime == 0)
    {
      // if not set, just set to now.
      startDateTime = WCDate.now();
      stopDateTime = startDateTime;
    }
    parms.setDate(2,startDateTime);
    parms.setDate(3,stopDateTime);
    parms.setNumber(4,running_.getThreadId());
    parms.setNumber(5,running_.getResult());

    // When the message is null, column 6 is not set. For example, a 300 character message keeps
    // its first 255.
    if (running_.getMessage() != null)
    {
      // truncate message to 255 characters
      parms.setText(6,(running_.getMessage().length() > 255
                          ? running_.getMessage().substring(0,255)
                          : running_.getMessage()));
    }

    parms.setText(7,running_.getServerIP());
    parms.setNumber(8,running_.getServerPort());
    parms.setText(9,running_.getStartUserid());

    GRow logRow = new GRow();

    if (running_.getLog() != null)
    {
      log = running_.getLog().getLogRecords();

      // The log must hold at least one record here, since its last entry is overwritten.
      if (running_.getLog().isTooMany())
      {
        logErrRecord = new WCLogRecord(
            event_.getCompanyId(),"INFO  ",
            /*userid*/null,/*method*/null,
            "No further message log has been saved with this task.");

        // replace last entry with the notice.
        log[log.length-1] = logErrRecord.toString();
      }

      logRow.setArray(0,log);
    }

    // Parameter indexes 0 to 10 must line up with COL_TYPES and with the column list in
    // INSERT_TASK_HISTORY.
    byte[] logBytes;

    try
    {
      logBytes = logRow.toStream().toBytes();
    }
    catch (OutOfMemoryError ex)
    {
      // log too large; save a short notice instead.
      WCUtil.sleep(5);

      WCLogger.stackTraceLog(this,new Exception(ex));

      log = new String[1];

      GRow tmpRow = new GRow();

      logErrRecord = new WCLogRecord(
          event_.getCompanyId(),"INFO  ",
          /*userid*/null,/*method*/null,
          "The message log was too large to save with this task.");

      log[0] = logErrRecord.toString();

      tmpRow.setArray(0,log);

      logBytes = tmpRow.toStream().toBytes();
    }

    parms.setBytes(10,logBytes);

    // With TASK_FILTER on, index 11 holds the filter, matching the twelfth entry of
    // COL_TYPES_FILTER.
    if (WC.isSettingEnabled("TASK_FILTER"))
    {
      parms.setText(11,running_.getFilter());

      WCDBUtil.executePrepUpdate(
          conn,INSERT_TASK_HISTORY_FILTER,COL_TYPES_FILTER,parms,false);
    }
    else
    {
      WCDBUtil.executePrepUpdate(
          conn,INSERT_TASK_HISTORY,COL_TYPES,parms,false);
    }

    // add report names for task
    if (taskReports_ != null)
    {
      taskReports_.add(conn);
    }
  }
  /** get the company id */
  public int getCompanyId()
  {
    return event_.getCompanyId();
  }
  /** get the task id */
  public int getTaskId()
  {
    return event_.getTaskId();
  }
  /** get the user who started the task */
  public String getStartUserid()
  {
    return running_.getStartUserid();
  }
  /** get the time when the task started */
  public double getStartDateTime()
  {
    return running_.getStartDateTime();
  }
  /** get the time when the task stopped */
  public double getStopDateTime()
  {
    return running_.getStopDateTime();
  }
  /** get the thread id */
  public int getThreadId()
  {
    return running_.getThreadId();
  }
  /** get the result of the task */
  public int getResult()
  {
    return running_.getResult();
  }
  /** get a message after task completes */
  public String getMessage()
  {
    return running_.getMessage();
  }
  /** get the server's IP address */
  public String getServerIP()
  {
    return running_.getServerIP();
  }
  /** get the port used for the server */
  public int getServerPort()
  {
    return running_.getServerPort();
  }
  /** delete all history and saved reports for the task. */
  protected static void deleteAllHistory(WCDBConnection conn, WCEvent event)
    throws WCServerException
  {
    WCDBQuery query = new WCDBQuery();

    // This ignores TASK_FILTER and removes rows for every filter of the task.
    WCEventHistoryReport.deleteAllReports(conn,event);

    query.setInteger(0,event.getCompanyId());
    query.setInteger(1,event.getTaskId());

    query.executeUpdate(conn,DELETE_TASK_ALL_HISTORY,false);
  }
  /** get the start time stamps for the task. Order by latest date first. */
  private GRow getStartTimeStamps(WCDBConnection conn, WCDBQuery query)
    throws WCServerException
  {
    query.setInteger(0,event_.getCompanyId());
    query.setInteger(1,event_.getTaskId());

    // With TASK_FILTER on, only rows with exactly this filter are counted. The delete also removes
    // rows whose filter is '*'.
    if (WC.isSettingEnabled("TASK_FILTER"))
    {
      query.setString(2,running_.getFilter());

      return query.executeSelect(conn,SELECT_TASK_HISTORY_START_TS_FILTER);
    }

    return query.executeSelect(conn,SELECT_TASK_HISTORY_START_TS);
  }
  /**
   * Delete the old rows past the max size. Rows up to and including the
   * max-th latest one are deleted, leaving room for the new row.
   */
  private void deleteOldestRows(WCDBConnection conn, WCDBQuery query)
    throws WCServerException
  {
    // Example: max 3 and stamps t5, t4, t3, t2, newest first. Four rows is at least 3, so row 2
    // (t3) is the cutoff. t3 and t2 are deleted, which leaves t5, t4 and the new row.
    GRow startTSRows = getStartTimeStamps(conn,query);

    // Fewer rows than the max means nothing is deleted.
    if (startTSRows.count() > 0 && startTSRows.count() >= event_.getMaxHistory())
    {
      int rc = 0;
      double startDate;

      // newest start time stamp to delete.
      startDate = startTSRows.getRow(Math.max(event_.getMaxHistory()-1,0)).getDate(0);

      // Reports are trimmed with the same cutoff before the history rows, so none outlive their
      // run.
      if (taskReports_ != null)
      {
        taskReports_.deleteOldestRows(conn,startDate);
      }

      // The query is the one used for the select, so every parameter is bound again.
      query.setInteger(0,event_.getCompanyId());
      query.setInteger(1,event_.getTaskId());
      query.setTimeStamp(2,startDate);

      if (WC.isSettingEnabled("TASK_FILTER"))
      {
        query.setString(3,running_.getFilter());

        rc = query.executeUpdate(conn,DELETE_TASK_HISTORY_FILTER,false);
      }
      else
      {
        rc = query.executeUpdate(conn,DELETE_TASK_HISTORY,false);
      }

      // rows must delete.
      if (rc == 0)
      {
        WCLogger.errorLog(this,
            "No rows deleted for statement="+query.getLastStatement());

        throw new WCDBException(query.getLastStatement(),1411);
      }
    }
  }
}
