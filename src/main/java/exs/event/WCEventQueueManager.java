package exs.event;

import exc.com.GRow;
import exc.com.WCDate;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBQuery;
import exs.db.WCDBUtil;
import exs.serv.WC;
import exs.serv.WCLogger;
import exs.serv.WCServerException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class manages and runs queueable events. Typically, queuable
 * events will not run simultaneously across the database.
 */

public class WCEventQueueManager
{
  /**
   * Minimum gap between two passes of processPendingQueuedTasks, in days as the WCDate.now() values
   * timeToProcess compares it with.
   */
  private static final double ONE_HOUR = 1.0 / 24; // days

  /**
   * Counts running tasks of one class code across every company. Queuing is therefore decided per
   * class code system-wide, not per company.
   */
  private static final String SELECT_COUNT =
    "SELECT COUNT(*) FROM MCTASK_RUNNING R, MCTASK T WHERE R.COMPID=T.COMPID " +
      "AND R.TASKID=T.TASKID AND T.CLASS_CODE=?";

  /**
   * Positions in the COLS select list. They must follow the order of COLS, so Q_TASKID = 7 is the
   * eighth name there.
   */
  private static final int Q_COMPID      = 0;
  private static final int Q_CLASS_CODE  = 1;
  private static final int Q_FILTER      = 2;
  private static final int Q_QUEUE_TS    = 3;
  private static final int Q_SERVER_IP   = 4;
  private static final int Q_SERVER_PORT = 5;
  private static final int Q_START_USER  = 6;
  private static final int Q_TASKID      = 7;

  /**
   * Positions in the select list of SELECT_NEXT_QUEUED_PARMS.
   */
  private static final int P_COMPID     = 0;
  private static final int P_CLASS_CODE = 1;
  private static final int P_FILTER     = 2;
  private static final int P_NAME       = 3;
  private static final int P_VALUE      = 4;

  private static final String COLS =
    "COMPID,CLASS_CODE,FILTER,QUEUE_TS,SERVER_IP,SERVER_PORT,START_USER,TASKID";

  private static final String SELECT_QUEUED_TASK =
    "SELECT "+COLS+" " +
    "FROM MCTASK_QUEUE Q " +
    "WHERE Q.COMPID=? " +
    "AND Q.CLASS_CODE=?  " +
    "AND Q.FILTER=? ";

  /**
   * Returns queued rows only for class codes with nothing in MCTASK_RUNNING. For each company,
   * class code and filter it keeps only the latest QUEUE_TS. For each class code and filter it
   * keeps only the lowest COMPID.
   */
  private static final String SELECT_PENDING_QUEUED_TASK =
    "SELECT "+COLS+" " +
    "FROM MCTASK_QUEUE Q " +
    "WHERE NOT EXISTS    (SELECT  1 FROM MCTASK_RUNNING R, MCTASK T     " +
    "WHERE R.COMPID=T.COMPID AND R.TASKID=T.TASKID AND Q.CLASS_CODE=T.CLASS_CODE)  " +
    "AND Q.QUEUE_TS=(SELECT MAX(M.QUEUE_TS)  " +
    "FROM MCTASK_QUEUE M  " +
    "WHERE M.COMPID=Q.COMPID AND  " +
    "M.CLASS_CODE=Q.CLASS_CODE AND  " +
    "M.FILTER=Q.FILTER) " +
    "AND Q.COMPID=(SELECT MIN(M.COMPID)  " +
    "FROM MCTASK_QUEUE M  " +
    "WHERE M.CLASS_CODE=Q.CLASS_CODE AND  " +
    "M.FILTER=Q.FILTER)";

  /**
   * Returns, for each company and filter of the class code, the entry with the latest QUEUE_TS.
   * There is no ORDER BY, so the database decides which row comes first.
   */
  private static final String SELECT_NEXT_QUEUED_TASK =
    "SELECT "+COLS+" " +
    "FROM MCTASK_QUEUE Q " +
    "WHERE Q.CLASS_CODE=?  " +
    "AND Q.QUEUE_TS=(SELECT MAX(M.QUEUE_TS)  " +
    "FROM MCTASK_QUEUE M  " +
    "WHERE M.COMPID=Q.COMPID AND  " +
    "M.CLASS_CODE=Q.CLASS_CODE AND  M.FILTER=Q.FILTER)";

  private static final String SELECT_NEXT_QUEUED_PARMS =
    "SELECT COMPID,CLASS_CODE,FILTER,NAME,VALUE " +
    "FROM MCTASK_QUEUE_PARMS " +
    " WHERE COMPID=? AND CLASS_CODE=? AND FILTER=?";

  private static WCEventQueueManager queue_ = new WCEventQueueManager();

  /**
   * -1 means no pass has run yet, and timeToProcess treats it as due.
   */
  private double lastProcessTime_ = -1.0d;

  private WCEventQueueManager() { }

  protected static WCEventQueueManager instance() { return queue_; }

  /**
   * Resetting the timestamp makes the next processPendingQueuedTasks call run at once instead of
   * waiting out the hour.
   */
  public void init() { lastProcessTime_ = -1.0d; }
  /**
   * Runs at most one pass per hour over the queued entries whose class code is idle. It shares
   * this instance's lock with schedule, complete and remove.
   */
  public synchronized void processPendingQueuedTasks()
  {
    WCDBConnection conn = null;

    if (!WC.isSettingEnabled("TASK_QUEUE")) { return; }

    if (timeToProcess()) {
      try {
        conn = WCDBConnFactory.getConnection("db");

        Vector<WCEventQueue> events = selectPendingQueuedEvents(conn);
        for (int i = 0; i < events.size(); i++) {
          WCEventQueue queued = events.elementAt(i);
          // Failures are caught per entry, so one failing WCServerException does not stop the
          // rest. Any other exception leaves the loop, and the remaining entries wait for the next
          // pass.
          try {
            queued.getEvent().execute(queued.getParms(), queued.getStartUser(),
                null, queued.getFilter(), queued);
          } catch (WCServerException e) {
            WCLogger.errorLog(this, "processPendingQueuedTasks: error running " +
              "queued event. Message=" + e.getMessage());
          }
        }
      } catch (WCDBException e) {
        WCLogger.errorLog(this, "processPendingQueuedTasks: error selecting " +
          "back queued events.  Message=" + e.getMessage());
      } catch (Exception e) {
        WCLogger.stackTraceLog(this, e);
      } finally {
        // The timestamp is set even when the pass failed, so a failure also waits a full hour
        // before retrying.
        lastProcessTime_ = WCDate.now();
        WCDBConnFactory.disconnect(conn);
      }
    }
  }

  /**
   * Schedule an end user executable event. This is called from the event scheduler
   * and the immediate task engine.
   * If the task we are trying to run is not queueable, or queuing setting is
   * turned off then the task will run.
   *
   * However, if a queuable event is running at time of request, and if an
   * attempt to obtain the resource through the running events table fails then
   * we will still queue up the event for execution later.
   *
   * @param event event to execute or queue up.
   * @param parms collection of parameters for the task group class
   * @param promptString prompt string for parameters to pass to executable program.
   */

  public synchronized void schedule(WCEvent event, Hashtable parms,
                                    String startUserid, WCEventNotifyInt notify,
                                    String promptString)
    throws WCServerException
  {
    //
    // if task queuing is off or if this task is not queuable, then
    // just run the task
    //

    if (!WC.isSettingEnabled("TASK_QUEUE") || !event.isQueueable()) {
      // With queuing off, or for a task that is not queueable, it runs directly and never touches
      // the queue tables.
      event.execute(parms, startUserid, notify, promptString);
      return;
    }

    try {
      //
      // if this task is not already running (in the running events table)
      // then try to run it directly. Otherwise, add the task to the queue
      // so that it will be run later. If running it fails because the
      // resource could not be obtained, the catch block queues it as well.
      //

      if (!isRunningSystemWide(event)) {
        event.execute(parms, startUserid, notify, promptString);
      } else {
        WCEventQueue eventQueue = new WCEventQueue(event, parms,
            promptString, startUserid);
        eventQueue.add();
      }
    } catch (WCEventException e) {
      // Only result code 1602 turns into a queue entry. Every other event error goes back to the
      // caller.
      if (e.getResultCode()!=1602) {
        throw e;
      }
      WCEventQueue eventQueue = new WCEventQueue(event, parms,
          promptString, startUserid);
      eventQueue.add();
    }
  }

  /**
   * Once a finished task's class code has nothing left in the running table, this starts the next
   * queued task of that class code.
   */
  public synchronized void complete(WCEventRunning running)
    throws WCServerException
  {
    WCEvent event = running.getEvent();
    if (WC.isSettingEnabled("TASK_QUEUE") &&
        event.isQueueable() &&
        !isRunningSystemWide(event)) 
    {
      runNextQueuedTask(event, running);
    }
  }

  /**
   * Remove this event from the queue. Presumably, if you manually run a queued
   * task from one the supervisor clients then we should remove the task from
   * the queue so it doesn't get executed later a second time.
   *
   * Note: it is possible that the event is not in the queue. for example
   * a task may be disabled, and therefore not in the queue, but still run
   * from the manunal task run client.
   *
   * @param event event object
   * @param promptString prompt string passed to the queued task. (this is used
   *   for supervisor tasks to determine which user to run the task for).
   * @return true if the event was in the queue
   * @throws WCServerException
   */
  protected synchronized boolean remove(WCEvent event, String promptString)
    throws WCServerException
  {
    WCDBQuery query = new WCDBQuery();
    WCDBConnection conn = null;

    try {
      conn = WCDBConnFactory.getConnection("db");

      // The prompt string is looked up as the queue FILTER. A task that is not queued is not an
      // error.
      WCEventQueue eventQueue = selectFromQueue(conn, event, promptString);
      if (eventQueue!=null) {
        eventQueue.delete(conn);
      }
      return eventQueue != null;
    } finally {
      WCDBConnFactory.disconnect(conn);
    }
  }

  /**
   * Run the next queued task for the class code of the completed event.
   */
  private void runNextQueuedTask(WCEvent event, WCEventRunning running)
    throws WCServerException
   {
    WCEventQueue next = selectNextFromQueue(event);
    if (next != null) {
      next.getEvent().execute(next.getParms(), next.getStartUser(), null,
        next.getFilter(), next);
    }
  }

  /**
   * Determine if a certain class code is running.
   */
  private boolean isRunningSystemWide(WCEvent event)
    throws WCServerException
  {
    boolean fRunning = false;
    WCDBQuery query  = new WCDBQuery();
    WCDBConnection conn = null;

    try {
      conn = WCDBConnFactory.getConnection("db");
      query.setString(0, event.getClassCode());
      GRow result = query.executeSelect(conn, SELECT_COUNT);
      // COUNT(*) always returns exactly one row, so row 0 exists even when nothing is running.
      if (result.getRow(0).getNumber(0) > 0) { fRunning = true; }
    } finally {
      WCDBConnFactory.disconnect(conn);
    }

    return(fRunning);
  }

  private WCEventQueue selectNextFromQueue(WCEvent event)
    throws WCServerException
  {
    WCDBConnection conn = null;
    WCEventQueue eventQueue = null;

    try {
      conn = WCDBConnFactory.getConnection("db");
      WCDBQuery query = new WCDBQuery();

      query.setString(0, event.getClassCode());
      GRow result = query.executeSelect(conn, SELECT_NEXT_QUEUED_TASK);

      if (result.count()>0) {
        GRow row = result.getRow(0);

        WCEvent evt;
        // The given event object is reused only when both company and task id match the row.
        // Otherwise the event is resolved through WCEventService for the row's company.
        if (event.getCompanyId()!=(int)row.getNumber(Q_COMPID) ||
          (event.getCompanyId()==(int)row.getNumber(Q_COMPID) &&
           (event.getTaskId()!=(int)row.getNumber(Q_TASKID))))
        {
          WCEventByCompany eventByCompany =
              WCEventService.instance().getCompany((int)row.getNumber(Q_COMPID));

          evt = eventByCompany.getEvent((int)row.getNumber(Q_TASKID));
        } else {
          evt = event;
        }

        eventQueue =
            new WCEventQueue(evt,
            selectQueueParms(conn, (int)row.getNumber(Q_COMPID),
            row.getText(Q_CLASS_CODE), row.getText(Q_FILTER)),
            row.getText(Q_FILTER),
            row.getText(Q_START_USER),
            row.getDate(Q_QUEUE_TS));
      }
    } finally {
      WCDBConnFactory.disconnect(conn);
    }

    return(eventQueue);
  }

  private Hashtable selectQueueParms(WCDBConnection conn,
                                       int companyId,
                                       String classCode,
                                       String filter)
    throws WCServerException
  {
    Hashtable parms = new Hashtable ();
    WCDBQuery query = new WCDBQuery();

    query.setInteger(0, companyId);
    query.setString(1, classCode);
    query.setString(2, filter);

    GRow result = query.executeSelect(conn, SELECT_NEXT_QUEUED_PARMS);

    // Parameters are keyed by NAME, so a repeated NAME keeps the value of the last row read.
    for (int i = 0; i < result.count(); i++) {
      GRow row = result.getRow(i);
      parms.put(row.getText(P_NAME), row.getText(P_VALUE));
    }
    return(parms);
  }

  private WCEventQueue selectFromQueue(WCDBConnection conn,
                                       WCEvent event,
                                       String filter)
    throws WCServerException
  {
    WCEventQueue eventQueue = null;

    // A null or empty filter becomes "*". The lookup, the parameter query and the returned entry
    // all use that value.
    if (filter==null || filter.length()==0) {
      filter = "*";
    }

    WCDBQuery query = new WCDBQuery();
    query.setInteger(0, event.getCompanyId());
    query.setString(1, event.getClassCode());
    query.setString(2, filter);

    GRow result = query.executeSelect(conn, SELECT_QUEUED_TASK);

    if (result.count()>0) {
      GRow row = result.getRow(0);
      eventQueue =
        new WCEventQueue(event,
        selectQueueParms(conn, (int)row.getNumber(Q_COMPID),
        row.getText(Q_CLASS_CODE), filter),
        filter,
        row.getText(Q_START_USER),
        row.getDate(Q_QUEUE_TS));
    }

    return(eventQueue);
  }

  private Vector selectPendingQueuedEvents(WCDBConnection conn)
    throws WCServerException
  {
    WCEventQueue queue = null;
    Vector events = new Vector();

    // Each row is turned into an event through WCEventService by its company and task id.
    GRow result = WCDBUtil.executeSelect(conn, SELECT_PENDING_QUEUED_TASK);

    for (int i = 0; i < result.count(); i++) {
      GRow row = result.getRow(i);

      WCEventByCompany eventByCompany =
        WCEventService.instance().getCompany((int)row.getNumber(Q_COMPID));

      WCEvent event = eventByCompany.getEvent((int) row.getNumber(Q_TASKID));

      queue =
        new WCEventQueue(event,
        selectQueueParms(conn, (int)row.getNumber(Q_COMPID),
          row.getText(Q_CLASS_CODE), row.getText(Q_FILTER)),
          row.getText(Q_FILTER),
          row.getText(Q_START_USER),
          row.getDate(Q_QUEUE_TS));

      events.addElement(queue);
    }

    return(events);
  }

  private boolean timeToProcess()
  {
    boolean fProcess = false;

    double now = WCDate.now();

    // The comparison is strict. With a last pass at 10:00:00.000, a call at 11:00:00.000 is
    // skipped and one at 11:00:00.001 runs.
    if (-1==lastProcessTime_ || (now - lastProcessTime_)>(ONE_HOUR)) {
      fProcess = true;
    }

    return(fProcess);
  }
}
