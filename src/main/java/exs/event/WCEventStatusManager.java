/*
 * Tracks, for one company, which tasks are running and when each task last ran. It keeps two
 * tables keyed by the task id as a decimal string: one of running-event sets and one of last-run
 * date-times. refresh rebuilds both tables from row sets and swaps them in. setRunning and
 * setCompleted add and remove running entries, and drop a task's key once its set is empty.
 * Running entries are told apart by filter string, and "*" is used when none is given.
 * getMessageLog reads a stored message log for one task run from the database.
 */
package exs.event;

import exc.com.GRow;
import exc.com.WCBufferException;
import exc.com.WCBufferedStream;
import exc.com.WCDate;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBUtil;
import exs.pay.WCBatchReport;
import exs.serv.WC;
import exs.serv.WCLogObserver;
import exs.serv.WCLogger;
import exs.serv.WCServerException;

import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Manages the status of events for a server by company.
 * Keeps a record of currently running events and the time
 * of the last event that was run.
 */
public class WCEventStatusManager {
    /**
     * Finds the stored message log of one task run by company, task and start time. The FILTER
     * variant below is used only when the TASK_FILTER setting is enabled.
     */
    private static final String SELECT_MSGLOG =
        "SELECT MSGLOG FROM MCTASK_HISTORY WHERE COMPID=? AND TASKID=? AND START_TS=?";

    private static final String SELECT_MSGLOG_FILTER =
        "SELECT MSGLOG FROM MCTASK_HISTORY WHERE COMPID=? AND TASKID=? AND START_TS=? AND FILTER=?";

    /**
     * SQL types of the bind parameters, in the same order as the parms slots 0 to 2 that
     * getMessageLog fills.
     */
    private static final int[] COL_TYPES = { Types.INTEGER, Types.INTEGER, Types.TIMESTAMP };

    /**
     * Same as COL_TYPES, plus slot 3 for the filter text.
     */
    private static final int[] COL_TYPES_FILTER = { Types.INTEGER, Types.INTEGER, Types.TIMESTAMP, Types.VARCHAR };

    /* taskid -> WCEventRunningSet */
    private Hashtable runningTable_;

    /* taskid_ -> Double */
    private Hashtable lastRunTable_;

    /**
     * Connection name passed to WCDBConnFactory for every message-log lookup.
     */
    private String dbName_ = "db";

    /* Parent reference. */
    private WCEventByCompany eventByCompany_;

    /**
     * Construct a new company status table using the specified event definitions and
     * initial running and last running status configuration.
     */
    public WCEventStatusManager(WCEventByCompany eventByCompany, GRow running, GRow lastRun)
        throws WCServerException {

        eventByCompany_ = eventByCompany;
        runningTable_ = new Hashtable();
        lastRunTable_ = new Hashtable();
        refresh(running, lastRun);
    }

    /* Refresh the object to the input arguments. */
    protected void refresh(GRow running, GRow lastRun) throws WCServerException {
        WCEventRunningSet runningSet;

        /* Build running event table which maps taskid -> running event set */
        Hashtable table = new Hashtable();

        // Rows with the same task id are grouped into one running set; a row of a task that no
        // longer exists is skipped.
        for (int i = 0; i < running.count(); i++) {
            GRow row = running.getRow(i);
            // Column 1 of each running row is read as the task id, with the number truncated to
            // int.
            int taskId = (int) row.getNumber(1);

            WCEventRunning eventRunning;
            try {
                eventRunning = new WCEventRunning(eventByCompany_.getEvent(taskId), row);
            } catch (WCEventException e) {
                continue;
            }

            runningSet = (WCEventRunningSet) table.get(getTaskIdString(taskId));

            if (runningSet == null) {
                runningSet = new WCEventRunningSet(taskId);
                table.put(getTaskIdString(taskId), runningSet);
            }

            runningSet.add(eventRunning);
        }

        // Both tables are built in locals and assigned only when complete. Readers see either the
        // old table or the full new one. An exception other than WCEventException leaves the old
        // tables in place.
        runningTable_ = table;

        /* Build last run event table which maps taskid -> last run date-time */
        table = new Hashtable();

        for (int i = 0; i < lastRun.count(); i++) {
            GRow row = lastRun.getRow(i);

            // Column 3 holds the last-run date-time as a double. A later row with the same task id
            // overwrites an earlier one.
            Double lastRunDateTime = new Double(row.getDate(3));
            table.put(getTaskIdString((int) row.getNumber(1)), lastRunDateTime);
        }

        lastRunTable_ = table;
    }

    /**
     * Asks every running set to clear its entries, then removes any set left empty so isRunning
     * reports false for it.
     */
    protected void clearRunningEvents() {
        WCEventRunningSet runningSet;
        Enumeration e = runningTable_.elements();

        while (e.hasMoreElements()) {
            runningSet = (WCEventRunningSet) e.nextElement();
            runningSet.clearRunningEvents();

            if (runningSet.size() == 0) {
                runningTable_.remove(getTaskIdString(runningSet.getTaskId()));
            }
        }
    }

    public double getLastRunDateTime(int taskId) {
        Double lastRunDateTime = null;
        lastRunDateTime = (Double) lastRunTable_.get(getTaskIdString(taskId));
        // 0 stands for "no recorded last run" for this task id.
        return lastRunDateTime == null ? 0D : lastRunDateTime.doubleValue();
    }

    /**
     * Binds company id, task id and start time, plus the filter when filtering is enabled, and
     * uses the first matching row. The MSGLOG bytes are decoded as a serialized GRow, and its
     * column 0 is returned as the string array. A missing row raises WCServerException.
     */
    public String[] getMessageLog(int taskId, double startDateTime, String filter) throws WCServerException {
        String[] msgLog;
        WCDBConnection conn = null;

        try {
            conn = WCDBConnFactory.getConnection(dbName_);
            GRow parms = new GRow();
            parms.setNumber(0, eventByCompany_.getCompanyId());
            parms.setNumber(1, taskId);
            parms.setDate(2, startDateTime);

            GRow result;

            if (WC.isSettingEnabled("TASK_FILTER")) {
                // A null or blank filter becomes "*", the same default that isRunning and
                // setCompleted use.
                if (filter == null || filter.trim().length() == 0)
                    filter = "*";

                parms.setText(3, filter);
                result = WCDBUtil.executePrepSelect(conn, SELECT_MSGLOG_FILTER, COL_TYPES_FILTER, parms);
            }
            else {
                result = WCDBUtil.executePrepSelect(conn, SELECT_MSGLOG, COL_TYPES, parms);
            }

            // If several rows match, only the first is used.
            if (result.count() > 0) {
                result = result.getRow(0);
             }
             else {
                WCLogger.infoLog(this, "getMessageLog: unable to retrieve log for company=" + eventByCompany_.getCompanyId() +
                                 ", taskid=" + taskId +
                                 ", start date=" + WCDate.format(startDateTime, 0, '-') + " " +
                                 WCDate.format(startDateTime, 10, ':') +
                                 ", filter=" + filter);

                throw new WCServerException("Selected message log was not found for task.");
             }

            // MSGLOG holds a serialized GRow, so the stored bytes are reloaded into a fresh row
            // before column 0 is read.
            WCBufferedStream stream = new WCBufferedStream();
            stream.setBuffer(result.getBytes(0));
            result = new GRow();
            result.fromStream(stream);
            msgLog = result.getArray(0);
        }
        catch (WCBufferException e) {
            // Only buffer decoding errors are wrapped here. The "not found" WCServerException
            // passes through unchanged.
            throw new WCServerException("Error selecting message log. Message=" + e.getMessage());
        }
        finally {
            // The connection is released whether the lookup returned or threw.
            WCDBConnFactory.disconnect(conn);
        }

        return msgLog;
    }

    public boolean isRunning(int taskId) {
        // "*" checks the unfiltered run of the task.
        return isRunning(taskId, "*");
    }

    /**
     * Returns false when no set is recorded for the task; otherwise the set decides by filter.
     */
    public boolean isRunning(int taskId, String filter) {
        boolean fRunning = false;
        WCEventRunningSet runningSet = (WCEventRunningSet) runningTable_.get(getTaskIdString(taskId));

        if (runningSet != null) {
            fRunning = runningSet.isRunning(filter);
        }

        return fRunning;
    }

    /**
     * Sets an event as running. Throws exception if the event is already
     * running.
     */
    public WCEventRunning setRunning(int taskId, int threadId, String startUserid, String filter, WCEventQueue queue)
        throws WCServerException {

        // There are two guards before starting. The first is the recorded set for this filter, and
        // the second is the new entry's own isRunning. Either one raises error 1602 with the task
        // id. The entry is recorded only if running.setRunning succeeds.
        WCEventRunning running = null;
        WCEventRunningSet runningSet = (WCEventRunningSet) runningTable_.get(getTaskIdString(taskId));

        /* Check to see if the task is already running */
        if (runningSet != null && runningSet.isRunning(filter)) {
            throw new WCServerException(getTaskIdString(taskId), 1602);
        }

        /* Set event running in queue */
        running = new WCEventRunning(eventByCompany_.getEvent(taskId), filter);

        if (running.isRunning()) {
            /* Event is already running. */
            throw new WCServerException(Integer.toString(taskId), 1602);
        }

        // On false nothing is added to the table, and error 1620 is raised below.
        boolean fRunning = running.setRunning(threadId, startUserid, queue);

        /* Task could not be set running, report that it was unable to start */
        if (fRunning) {
            if (runningSet == null) {
                runningSet = new WCEventRunningSet(taskId);
            }

            runningSet.add(running);
            // The put also covers a set created just above, which is not yet in the table.
            runningTable_.put(getTaskIdString(taskId), runningSet);
        }
        else {
            throw new WCEventException(Integer.toString(taskId), 1620);
        }

        return running;
    }

    /**
     * Marks the task as completed and returns its history. Logs a warning
     * if the task was not found in the status table.
     */
    public WCEventHistory setCompleted(WCEvent task, int retCode, String message, WCLogObserver log, WCBatchReport[] rpts,
        WCEventRunning eventRunning) throws WCServerException {

        // The filter comes from the caller's running entry, or "*" when none is given, matching
        // how setRunning keyed the entry.
        String filter;

        if (eventRunning != null)
            filter = eventRunning.getFilter();
        else 
            filter = "*";
            
        WCEventRunningSet runningSet = (WCEventRunningSet) runningTable_.get(getTaskIdString(task.getTaskId()));
        WCEventRunning running;
        WCEventHistory history;

        // There are three paths. A recorded entry is completed, removed, and its task key dropped
        // once the set is empty. Otherwise the caller's eventRunning is completed directly. If
        // neither exists, a warning is logged and a fresh entry is completed so a history is still
        // returned.
        if (runningSet != null && (running = runningSet.get(filter)) != null) {
            history = running.setCompleted(retCode, message, log, task.getMaxHistory(), rpts);
            runningSet.remove(running);

            if (runningSet.size() == 0)
                runningTable_.remove(getTaskIdString(task.getTaskId()));
        }
        else {
            if (eventRunning != null) {
                history = eventRunning.setCompleted(retCode, message, log, task.getMaxHistory(), rpts);
            }
            else {
                WCLogger.errorLog(this, "Warning: setCompleted called for taskId=" + task.getTaskId() +
                                  ", retCode=" + retCode + " message=" + message +
                                  " and taskId was not found in status table.");
                WCEventRunning newRunning = new WCEventRunning(task, filter);
                history = newRunning.setCompleted(retCode, message, log, task.getMaxHistory(), rpts);
            }
        }

        return history;
    }

    /**
     * Task ids are stored as decimal strings, for example 42 becomes "42". Every table access goes
     * through this method so that keys agree.
     */
    private String getTaskIdString(int taskId) {
        return Integer.toString(taskId);
    }
}
