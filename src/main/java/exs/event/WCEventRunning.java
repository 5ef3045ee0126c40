package exs.event;

import exc.com.GRow;
import exc.com.WCDate;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBQuery;
import exs.pay.WCBatchReport;
import exs.serv.WC;
import exs.serv.WCLogObserver;
import exs.serv.WCLogger;
import exs.serv.WCServerException;
import exs.serv.WCServerIdFactory;

import java.sql.SQLException;

/**
 * Objects of this class track running events.
 */
public class WCEventRunning {
	private static final String INSERT_TASK_RUNNING = 
		"INSERT INTO MCTASK_RUNNING "
		+ "  (COMPID,TASKID,START_TS,THREADID,SERVER_IP, "
		+ "  SERVER_PORT,START_USER) VALUES(?,?,?,?,?,?,?)";
	
	private static final String INSERT_TASK_RUNNING_FILTER = 
		"INSERT INTO MCTASK_RUNNING "
			+ "  (COMPID,TASKID,START_TS,THREADID,SERVER_IP, "
			+ "  SERVER_PORT,START_USER,FILTER) VALUES(?,?,?,?,?,?,?,?)";
	
	private static final String DELETE_TASK_RUNNING =
		"DELETE FROM MCTASK_RUNNING WHERE COMPID=? AND TASKID=?";
	
	private static final String DELETE_TASK_RUNNING_FILTER = 
		"DELETE FROM MCTASK_RUNNING WHERE COMPID=? AND TASKID=? AND FILTER=?";
	
	private static final String SELECT_TASK_RUNNING =
		"SELECT COMPID,TASKID,START_TS,THREADID,SERVER_IP,"
		+ "SERVER_PORT,START_USER,FILTER FROM MCTASK_RUNNING "
		+ "WHERE COMPID=? AND TASKID=? AND FILTER=?";
	
	private WCEvent event_;
	private int retCode_;
	private double startDateTime_;
	private double stopDateTime_;
	private int threadId_;
	private String startUserid_;
	private String serverIP_;
	private int port_;
	private WCLogObserver log_;
	private String message_;
	private boolean fRunning_ = false;
	private String filter_;
	
	/**
	 * WCEventRunning constructor.
	 * @param event
	 * @param filter
	 * @throws WCServerException
	 */
	public WCEventRunning (WCEvent event, String filter) 
	throws WCServerException {
		this (event, WCEventRunning.selectRunningRow (event, filter), filter);
	}
	
	/**
	 * WCEventRunning constructor.
	 * @param event
	 * @param data if null, event is not running, else data represents row
	 * 				from MCTASK_RUNNING
	 */
	public WCEventRunning (WCEvent event, GRow data) {
		this (event, data, "*");
	}
	
	/**
	 * WCEventRunning constructor.
	 * @param event
	 * @param data if null, event is not running, else data represents row
	 * 				from MCTASK_RUNNING
	 * @param filter
	 */
	public WCEventRunning (WCEvent event, GRow data, String filter) {
		event_ = event;
		retCode_ = -1;
		message_ = "";
		
		// Column indexes follow the SELECT_TASK_RUNNING column order (START_TS=2, THREADID=3,
		// SERVER_IP=4, SERVER_PORT=5, START_USER=6, FILTER=7). Reordering that select breaks this
		// mapping.
		if (data != null) {
			startDateTime_ = data.getDate (2);
			threadId_ = (int) data.getNumber (3);
			startUserid_ = data.getText (6);
			serverIP_ = data.getText (4);
			port_ = (int) data.getNumber (5);
			setFilter (data.getText (7));
			fRunning_ = true;
		} else {
			// Event is not running.
			serverIP_ = "";
			startUserid_ = "";
			port_ = 0;
			setFilter (filter);
		}
	}
	
	/**
	 * Is this event running on the current server?
	 * @return boolean true to indicate event is running on current server.
	 */
	protected boolean isStartedByThisServer () {
		// Both the IP and the admin port must match, because one host address alone does not
		// identify this server.
		return serverIP_.equals (WCServerIdFactory.getServerIPAddress())
			&& port_ == WC.getAdminPort();
	}
	
	/**
	 * Is the event running?
	 * @return boolean true to indicate running.
	 */
	protected synchronized boolean isRunning () {
		return fRunning_;
	}
					
	/**
	 * Set the event=running and set queue to non-queued.
	 * The filter is only stored when the setting TASK_FILTER is enabled;
	 * otherwise the filter value is ignored when setting the task running. 
	 * @param threadId
	 * @param startUserid
	 * @param queue
	 * @return boolean true to indicate set running.
	 * @throws WCServerException
	 */
	protected boolean setRunning (
		int threadId, String startUserid, WCEventQueue queue) 
	throws WCServerException {
		WCDBQuery query = new WCDBQuery();
		WCDBConnection conn = null;
		// The setting is read once so the insert statement and the presence of parameter 7 always
		// agree.
		boolean fFilter = WC.isSettingEnabled ("TASK_FILTER");
		boolean fCommit = false;
				
		try {
			conn = WCDBConnFactory.getConnection ("db");
			double start = WCDate.now();
			query.setInteger (0, event_.getCompanyId());
			query.setInteger (1, event_.getTaskId());
			query.setTimeStamp (2, start);
			query.setInteger (3, threadId);
			query.setString (4, WCServerIdFactory.getServerIPAddress());
			query.setInteger (5, WC.getAdminPort());
			// The start user is stored upper-cased. A null user is passed through unchanged.
			if (startUserid != null) 
				startUserid = startUserid.toUpperCase();
			query.setString (6, startUserid);
			if (fFilter) 
				query.setString (7,filter_);
			// The insert and the queue delete run on one connection and are committed or rolled
			// back together in the finally block. A task therefore never becomes running while its
			// queue entry survives.
			query.executeUpdate (conn, (fFilter) ? INSERT_TASK_RUNNING_FILTER :
				INSERT_TASK_RUNNING, false);
			if (queue != null) {
				queue.delete (conn);
			}
			// Fields are updated only after both statements succeeded. On a failure this object
			// keeps its previous state.
			fCommit = true;
			this.startDateTime_ = start;
			this.threadId_ = threadId;
			this.startUserid_ = startUserid;
			this.serverIP_ = WCServerIdFactory.getServerIPAddress();
			this.port_ = WC.getAdminPort();
			fRunning_ = true;
		} catch (WCDBException e) {
			// A duplicate key means a row for this company, task and filter already exists, so the
			// task is reported as already running (1602).
			if (conn.isDuplicate (e.getSQLCode())) {
				// Event is already running.
				throw new WCServerException 
					(Integer.toString (event_.getTaskId()), 
					 1602);
			} else {
				throw e;
			}
		} finally {
			// The nested finally releases the connection even when commit or rollback throws.
			try {
				if (conn != null) {
					if (fCommit) {
						conn.commit();
					} else {
						conn.rollback();
					}
				}
			} finally {
				WCDBConnFactory.disconnect (conn);
			}
		}
		return fRunning_;
	}
	
	/**
	 * Event completes and goes into history.
	 * @param retCode
	 * @param message
	 * @param log
	 * @param maxHistory
	 * @param rpts
	 * @return WCEventHistory entry added for this event.
	 * @throws WCServerException
	 */
	protected WCEventHistory setCompleted (
		int retCode, 
		String message,
		WCLogObserver log,
		int maxHistory,
		WCBatchReport [] rpts)
	throws WCServerException {
		WCDBConnection conn = null;
		WCEventHistory history = null;
		boolean fCommit = false;
		WCDBQuery query = new WCDBQuery();
		
		try {
			// Result fields are set before the database work because the history entry below is
			// built from this object.
			this.retCode_ = retCode;
			this.stopDateTime_ = WCDate.now();
			this.log_ = log;
			
			if (message != null)
				this.message_ = message;
			
			conn = WCDBConnFactory.getConnection ("db");
			query.setInteger (0, event_.getCompanyId());
			query.setInteger (1, event_.getTaskId());		
			int count;
			if (WC.isSettingEnabled ("TASK_FILTER")) {
				query.setString (2,filter_);
				count = query.executeUpdate 
					(conn, DELETE_TASK_RUNNING_FILTER,
					 false);
			} else {
				count = query.executeUpdate 
					(conn, DELETE_TASK_RUNNING,
					 false);
			}
			// A missing running row is only logged. The history entry is still written and
			// committed.
			if (count != 1) {
				WCLogger.errorLog (this, "No MCTASK_RUNNING row to delete for "
					+ "companyId=" + event_.getCompanyId()
					+ " and taskId=" + event_.getTaskId()
					+ ". SQL=" + query.getLastStatement());
			} else {
				WCLogger.debugLog (this, query.getLastStatement());
			}
			history = new WCEventHistory
				(this.event_, this, log, rpts);
			history.add (conn, maxHistory);
			fCommit = true;
		} finally {
			try {
				if (fCommit) {
					conn.conn.commit();
					// The running flag is cleared and the queue manager notified only after the
					// commit succeeds. After a failed commit the event still counts as running.
					fRunning_ = false;
					WCEventQueueManager.instance().complete (this);
				} else {
					if (conn != null)
						conn.conn.rollback();
				}
			} catch (SQLException e) {
				// A failed commit raises 1406 and a failed rollback raises 1407.
				String command = (fCommit) ? "COMMIT" : "ROLLBACK";
				WCLogger.errorLog (this, "Error issuing " + command 
					+ " in EventRunning.setCompleted. "
					+ "Message=" + e.getMessage());
				if (fCommit) {
					throw new WCEventException 
						(e.getMessage(),
						 1406);
				} else {
					throw new WCEventException 
						(e.getMessage(),
						 1407);
				}
			} finally {
				WCDBConnFactory.disconnect (conn);
			}
		}
		return history;
	}
	
	/**
	 * Cleanup row from MCTASK_RUNNING for this event.
	 * @return int count of rows deleted.
	 */
	protected int cleanup () {
		WCDBConnection conn = null;
		int count = 0;
		WCDBQuery query = new WCDBQuery();
		
		try {
			conn = WCDBConnFactory.getConnection ("db");
			query.setInteger (0, event_.getCompanyId());
			query.setInteger (1, event_.getTaskId());
			if (WC.isSettingEnabled ("TASK_FILTER")) {
				query.setString (2, filter_);
				// Unlike setCompleted, this passes true and writes no history.
				count = query.executeUpdate 
					(conn, DELETE_TASK_RUNNING_FILTER,
					 true);
			} else {
				count = query.executeUpdate 
					(conn, DELETE_TASK_RUNNING,
					 true);
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, and 0 is returned, so callers cannot tell a failure
			// from an absent row.
			WCLogger.errorLog (this, "Message=" + e.getMessage() 
				+ " SQL=" + query.getLastStatement());
		} finally {
			WCDBConnFactory.disconnect (conn);
		}
		return count;
	}
	
	/**
	 * Return filter attribute of running event.
	 * @return String
	 */
	public String getFilter () {
		return filter_;
	}
	
	/**
	 * Get WCLogObserver log.
	 * @return WCLogObserver
	 */
	public WCLogObserver getLog () {
		return log_;
	}
	
	/**
	 * Get event result message.
	 * @return String message.
	 */
	public String getMessage () {
		return this.message_;
	}
	
	/**
	 * Get event return code,
	 * @return int return code.
	 */
	public int getResult () {
		return retCode_;
	}
	
	/**
	 * Get userid of start user.
	 * @return String
	 */
	public String getStartUserid () {
		return startUserid_;
	}
	
	public WCEvent getEvent () {
		return event_;
	}
	
	/**
	 * Get the Task's identifier.
	 * @return int
	 */
	public int getTaskId () {
		return event_.getTaskId();
	}
	
	/**
	 * Get the thread id of the running event.
	 * @return int thread id.
	 */
	public int getThreadId () {
		return threadId_;
	}
	
	public double getStartDateTime () {
		return startDateTime_;
	}
	
	public double getStopDateTime () {
		return stopDateTime_;
	}
	
	public String getServerIP () {
		return serverIP_;
	}
	
	public int getServerPort () {
		return port_;
	}
	
	/**
	 * Select row from MCTASK_RUNNING for the Task.
	 * @param event WCEvent.
	 * @param filter String.
	 * @return GRow containing data about this running event.
	 * @throws WCServerException
	 */
	private static GRow selectRunningRow (WCEvent event, String filter) 
	throws WCServerException {
		GRow runningRow = null;
		WCDBQuery query = new WCDBQuery();
		WCDBConnection conn = null;
		
		try {
			conn = WCDBConnFactory.getConnection ("db");
			query.setInteger (0,event.getCompanyId());
			query.setInteger (1,event.getTaskId());
			query.setString (2, filter);
			GRow result = query.executeSelect (conn, SELECT_TASK_RUNNING);
			// Only exactly one matching row counts as running. Zero or several rows give null,
			// which means not running.
			if (result.count() == 1) {
				runningRow = result.getRow (0);
			}
		} finally {
			WCDBConnFactory.disconnect (conn);
		}
		return runningRow;
	}
	
	/**
	 * Set the filter.
	 * @param sFilter
	 */
	private void setFilter (String sFilter) {
		// A null or blank filter becomes "*". For example "  " is stored as "*", which matches the
		// two-argument constructor's default.
		if (sFilter == null || sFilter.trim().length() == 0)
			filter_ = "*";
		else
			filter_ = sFilter;
	}
}
