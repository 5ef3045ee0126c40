/*
 * Schedules and runs background tasks per company from a table that maps each company id to a
 * WCEventByCompany holder, built from the task, parameter, running, last-run and holiday tables.
 * init must run first: it records the singleton, creates the thread group for task threads, parses
 * the task class config, loads the company table and decides whether a remote batch server is
 * configured. run is the daemon loop: about once a minute it reloads config, re-reads running and
 * last-run rows, refreshes the table if its version has changed, lets each company run its events,
 * then drains cleanups and queued requests. Edits through add, update, delete and updateHolidays
 * bump the shared object version so later lookups and loop passes reload from the database.
 */
package exs.event;

import exc.com.GRow;
import exc.com.WCUtil;

import exs.cfg.MccTasks;
import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBQuery;
import exs.serv.WC;
import exs.serv.WCLogger;
import exs.serv.WCMailService;
import exs.serv.WCObjectReferenceManager;
import exs.serv.WCProcletService;
import exs.serv.WCServerException;
import exs.serv.WCService;
import exs.serv.WCTable;
import exs.serv.WCTableService;
import exs.user.WCUser;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Runnable so that one thread can drive run() as the scheduler loop, while callers use the public
 * methods on the state that init sets up.
 */
public class WCEventService extends WCService implements Runnable {
	/**
	 * Checked against the active count of the task thread group in createProxyThread: a new thread
	 * is refused only when more than 1000 are already active, so up to 1001 can exist.
	 */
	private static final int MAX_THREADS = 1000;

	/**
	 * All selects here keep COMPID in column 0, because getCompanyRows reads the company id from
	 * that column to split rows by company.
	 */
	private static final String SELECT_COMPANIES = "SELECT DISTINCT(COMPID) FROM MCTASK ORDER BY COMPID DESC";
	private static final String SELECT_HOLIDAYS = "SELECT COMPID,HOLIDAY FROM MCTASK_HOLIDAYS ORDER BY COMPID DESC";
	/**
	 * Both running selects return eight columns so rows line up either way; the plain form puts a
	 * literal '*' where the FILTER column would be.
	 */
	private static final String SELECT_RUNNING_TASKS = "SELECT COMPID,TASKID,START_TS,THREADID,SERVER_IP,SERVER_PORT,START_USER,'*' FROM MCTASK_RUNNING ORDER BY COMPID, TASKID";
	private static final String SELECT_RUNNING_TASKS_FILTER = "SELECT COMPID,TASKID,START_TS,THREADID,SERVER_IP,SERVER_PORT,START_USER,FILTER FROM MCTASK_RUNNING ORDER BY COMPID, TASKID";
	/**
	 * Keeps, for each company and task, only the history row whose START_TS equals the latest one;
	 * two rows with the same latest timestamp would both be returned.
	 */
	private static final String SELECT_LAST_TASK_RUN = "SELECT COMPID,TASKID,START_TS,STOP_TS,THREADID,RETCODE,MSGTEXT,SERVER_IP,SERVER_PORT,START_USER FROM MCTASK_HISTORY A WHERE A.START_TS=(SELECT MAX(START_TS) FROM MCTASK_HISTORY B WHERE A.COMPID=B.COMPID AND A.TASKID=B.TASKID) ORDER BY COMPID, TASKID";
	/**
	 * The quoted literals reserve column positions in each task row; the history form below adds
	 * the real HISTORY column after them as the last column.
	 */
	private static final String SELECT_TASKS = "SELECT COMPID,TASKID,NAME,RUNTYPE,FREQUENCY,ONETIME_DATE,PRE_TASKID,RUN_HHMM,START_HHMM,STOP_HHMM,SEND_EMAIL,ENABLED_IND,RUN_MISSED_IND,RUN_HOLIDAY_IND,DEBUG_IND,CONFIRM_IND,RETRY_COUNT,RETRY_WAIT_MIN,CLASS_CODE,LAST_USER,LAST_UPDATE,EMAIL,'PARMS','RUNNING','HISTORY','STATUS' FROM MCTASK ORDER BY COMPID, TASKID DESC";
	private static final String SELECT_TASKS_WITH_HISTORY = "SELECT COMPID,TASKID,NAME,RUNTYPE,FREQUENCY,ONETIME_DATE,PRE_TASKID,RUN_HHMM,START_HHMM,STOP_HHMM,SEND_EMAIL,ENABLED_IND,RUN_MISSED_IND,RUN_HOLIDAY_IND,DEBUG_IND,CONFIRM_IND,RETRY_COUNT,RETRY_WAIT_MIN,CLASS_CODE,LAST_USER,LAST_UPDATE,EMAIL,'PARMS','RUNNING','HISTORY','STATUS',HISTORY FROM MCTASK ORDER BY COMPID, TASKID DESC";
	private static final String SELECT_TASK_PARMS = "SELECT COMPID,TASKID,NAME,VALUE FROM MCTASK_PARMS ORDER BY COMPID, TASKID";

	/**
	 * Key under which the object reference manager tracks the version of the task data, always in
	 * slot 0.
	 */
	private static final String OBJECT_INSTANCE = "WCEventService";
	private static WCEventService singleton_;

	/**
	 * Company id as a decimal string mapped to its WCEventByCompany; refreshCompanyEvents replaces
	 * the whole table instead of editing it.
	 */
	private Hashtable companyEvents_;
	/**
	 * Filled by addCleanup during a loop pass and emptied by cleanupEvents at the end of that
	 * pass.
	 */
	private Vector cleanupEvents_;
	private WCObjectReferenceManager objectRef_;
	/**
	 * Version id seen at the last table load; isCurrent compares against it to detect edits made
	 * since.
	 */
	private String objectId_;
	private ThreadGroup proxyThreadGroup_;
	private MccTasks cfgTasks_;
	/**
	 * Timestamp of the cfgini table at the last successful parse; it starts at 0, so the first
	 * call parses unless the table reports 0.
	 */
	private long cfgLastModified_;
	/**
	 * Null means tasks run on this server; non-null means another server runs them and the local
	 * loop only sleeps.
	 */
	private WCRemoteEventServer remoteEventServer_;

	public WCEventService() {
	}

	public void init() throws WCServerException {
		super.init();

		// instance() returns this from here on, even if a later step of init throws.
		singleton_ = this;

		// On a repeated init the old group is destroyed first; ThreadGroup.destroy throws
		// IllegalThreadStateException if the group still holds threads or is already destroyed.
		if (proxyThreadGroup_ != null) {
			proxyThreadGroup_.destroy();
		}

		proxyThreadGroup_ = new ThreadGroup(WC.getServer().getThreadGroup(), "Event Service");

		objectRef_ = WCObjectReferenceManager.instance();
		// The version id is taken before the load, so an edit made during the load leaves the
		// table stale and it is reloaded on the next check.
		objectId_ = objectRef_.getObjectId(0, OBJECT_INSTANCE);

		loadCfgTasks();

		companyEvents_ = loadCompanyEvents();
		cleanupEvents_ = new Vector();

		// Decided after the table loads; recover and run both depend on it, so they must be called
		// after init.
		remoteEventServer_ = createRemoteEventServer();

		WCEventQueueManager.instance().init();
	}

	public static WCEventService instance() {
		return singleton_;
	}

	public void recover() {
		// Stale running entries from a previous server run are cleared before the missed runs
		// start, so they do not block tasks and the missed runs are not cleared with them.
		clearRunningEvents();

		// Missed runs are started only when this server runs tasks itself.
		if (!existsRemoteServer()) {
			runMissedEvents();
		}
	}

	//----------------------------------------------------------------------------------
	// public methods - add/delete/update event or holidays
	//----------------------------------------------------------------------------------
	public GRow add(int companyId, GRow task, WCUser user) throws WCServerException {
		WCEventByCompany company = getCompany(companyId);

		if (company == null) {
			synchronized (companyEvents_) {
				if (company == null)
					company = new WCEventByCompany(companyId);
			}
		}

		WCEvent event = company.add(task, user);

		// Bumps the version so every holder of the old id sees its table as stale and reloads on
		// the next getCompany or loop pass.
		objectRef_.update(0, OBJECT_INSTANCE);

		return event.toGRow(user);
	}

	public void delete(int companyId, GRow task, String lastUser) throws WCServerException {
		WCEventByCompany company = getCompany(companyId);

		if (company != null) {
			company.delete(task, lastUser);
			objectRef_.update(0, OBJECT_INSTANCE);
		} else {
			throw new WCServerException(Integer.toString(companyId), 1605);
		}
	}

	public GRow update(int companyId, GRow task, WCUser user) throws WCServerException {
		WCEventByCompany company = getCompany(companyId);

		if (company != null) {
			WCEvent event = company.update(task, user);
			objectRef_.update(0, OBJECT_INSTANCE);

			return event.toGRow(user);
		} else {
			throw new WCServerException(Integer.toString(companyId), 1605);
		}
	}

	/**
	 * Lookup failures, such as an error while reloading the table, are logged and the date is
	 * reported as not a holiday.
	 */
	public boolean isHoliday(int companyId, double date) {
		boolean fHoliday = false;

		try {
			WCEventByCompany company = getCompany(companyId);

			if (company != null) {
				fHoliday = company.isHoliday(date);
			}
		} catch (WCServerException e) {
			WCLogger.errorLog(this, "isHoliday: companyId=" +companyId + "message=" +e.getMessage());
		}

		return fHoliday;
	}

	public boolean isTaskDefined(int companyId, String taskName) throws WCServerException {
		boolean fDefined = false;

		WCEventByCompany company = getCompany(companyId);
		if (company != null) {
			fDefined = company.isTaskDefined(taskName);
		}

		return fDefined;
	}

	//----------------------------------------------------------------------------------
	// public methods - is task running
	//----------------------------------------------------------------------------------
	public boolean isTaskRunning(int companyId, String taskName) throws WCServerException {
		boolean fRunning = false;

		WCEventByCompany company = getCompany(companyId);
		if (company != null) {
			fRunning = company.isTaskRunning(taskName);
		} else {
			throw new WCEventException(Integer.toString(companyId), 1700);
		}
		return fRunning;
	}

	public GRow getHolidays(int companyId) throws WCServerException {
		WCEventByCompany company = getCompany(companyId);

		if (company == null) {
			synchronized (companyEvents_) {
				if (company == null)
					company = new WCEventByCompany(companyId);
			}
		}

		return company.getHolidays();
	}

	public WCRemoteEventServer getRemoteEventServer() {
		return remoteEventServer_;
	}

	public void updateHolidays(int companyId, GRow holidays, String lastUser) throws WCServerException {
		WCEventByCompany company = getCompany(companyId);

		if (company == null) {
			synchronized (companyEvents_) {
				if (company == null) {
					company = new WCEventByCompany(companyId);
				}
			}
		}

		company.updateHolidays(holidays);

		objectRef_.update(0, OBJECT_INSTANCE);
	}

	//----------------------------------------------------------------------------------
	// public methods - Get list of scheduled jobs
	//----------------------------------------------------------------------------------
	public GRow getAllTasks(WCUser user) throws WCServerException {
		// Refreshes first so the listing includes edits saved since the last load; rows from all
		// companies are appended flat, in Hashtable enumeration order rather than by company id.
		refreshCompanyEvents();

		GRow result = new GRow();
		GRow temp;

		for (Enumeration e = companyEvents_.elements(); e.hasMoreElements();) {
			WCEventByCompany company = (WCEventByCompany) e.nextElement();
			temp = company.toGRow(user);

			for (int i = 0; i < temp.count(); i++) {
				result.addRow(temp.getRow(i));
			}
		}

		return result;
	}

	public GRow getTasks(int companyId, WCUser user) throws WCServerException {
		WCEventByCompany company = getCompany(companyId);
		GRow tasks;

		if (company != null)
			tasks = company.toGRow(user);
		else
			tasks = new GRow();

		return tasks;
	}

	/**
	 * The result holds two sub-rows at the TASK_RUNNING and TASK_HISTORY slots, and each company's
	 * rows are appended to the matching one; the current table is used without a refresh.
	 */
	public GRow getAllRunningAndHistory(String filter) throws WCServerException {
		GRow result = new GRow();
		GRow temp;
		GRow tasks;

		GRow running = new GRow();
		result.setRow(WCEventByCompany.TASK_RUNNING, running);

		GRow history = new GRow();
		result.setRow(WCEventByCompany.TASK_HISTORY, history);

		for (Enumeration e = companyEvents_.elements(); e.hasMoreElements();) {
			WCEventByCompany company = (WCEventByCompany) e.nextElement();
			tasks = company.getRunningAndHistory(filter);

			temp = tasks.getRow(WCEventByCompany.TASK_RUNNING);

			for (int i = 0; i < temp.count(); i++) {
				running.addRow(temp.getRow(i));
			}

			temp = tasks.getRow(WCEventByCompany.TASK_HISTORY);

			for (int i = 0; i < temp.count(); i++) {
				history.addRow(temp.getRow(i));
			}
		}

		return result;
	}

	public GRow getRunningAndHistory(int companyId, String filter) throws WCServerException {
		WCEventByCompany company = getCompany(companyId);
		GRow result;

		if (company != null)
			result = company.getRunningAndHistory(filter);
		else
			result = new GRow();

		return result;
	}

	//----------------------------------------------------------------------------------
	// public methods - run daemon
	//----------------------------------------------------------------------------------
	public void run() {
		// Auto-start tasks fire once when the thread starts, and only when tasks run locally.
		if (!existsRemoteServer()) {
			runAutoStartEvents();
		}

		while (!isStopping()) {
			try {
				// wait releases the lock on this service, so a notify on it or an interrupt ends
				// the sleep early; an interrupt while not stopping just starts the next pass at
				// once.
				synchronized (this) {
					if (existsRemoteServer()) {
						wait( 60 * 60 * 1000 );	// wait one hour
					} else {
						wait( 60 * 1000 );		// check running tasks every minute
					}
				}
			} catch (InterruptedException ex) {
				if (isStopping()) {
					// Server is stopping, shutdown the event thread
					break;
				}
			}

			// With a remote server the loop does nothing but sleep until stopping.
			if (existsRemoteServer()) {
				continue;
			}
			
			try {
				// Load the latest version of the tasks configuration
				loadCfgTasks();

				// Select all running events or the last time they were run
				GRow running = selectRows(WC.isSettingEnabled("TASK_FILTER") ? SELECT_RUNNING_TASKS_FILTER : SELECT_RUNNING_TASKS );
				GRow lastRun = selectRows(SELECT_LAST_TASK_RUN);

				// Update the companies and tasks, if any changes have been made
				refreshCompanyEvents();

				Enumeration e = companyEvents_.elements();

				while (e.hasMoreElements()) {
					WCEventByCompany company = (WCEventByCompany) e.nextElement();
					// getCompanyRows removes each company's rows from running and lastRun as it
					// goes, so a row reaches at most one company; rows for companies missing from
					// the table are left unused.
					company.runEvents(getCompanyRows(company.getCompanyId(), running, 0),
							getCompanyRows(company.getCompanyId(), lastRun, 0));
				}

				// Perform any necessary cleanup events
				cleanupEvents();

				// Process any Task requests pending in the Event Queue
				WCEventQueueManager.instance().processPendingQueuedTasks();
			} catch (WCServerException ex) {
				WCLogger.errorLog(this, ex.getMessage());
				WCMailService.sendAdmin("Task Scheduler - Critical Error", "Error running tasks.  Message=" + ex.getMessage());
			}
		}

		// Once the loop ends, every company's events are shut down, again only when tasks run
		// locally.
		if (!existsRemoteServer()) {
			shutdownEvents();
		}
	}

	//----------------------------------------------------------------------------------
	// Protected method - Check if tasks of a class code are queueable
	//----------------------------------------------------------------------------------
	protected boolean isQueueable(String classCode) throws WCServerException {
		// The result is true when any config row with this class code has a queueable value of Y
		// in any case; scanning stops at that first match. For rows A/n then A/y, the code A gives
		// true.
		boolean fQueueable = false;
		GRow temp = MccTasks.getTasks();

		if (temp != null) {
			for (int i = 0; i < temp.count(); i++) {
				GRow row = temp.getRow(i);
				if (row.getText(MccTasks.TASK_CLASS_CODE).equals(classCode)) {
					fQueueable = row.getText(MccTasks.TASK_QUEUEABLE).toUpperCase().equals("Y");
					if (fQueueable) {
						WCLogger.infoLog(this, "Tasks with classcode [" + classCode + "] are queueable.");
						break;
					}
				}
			}
		}

		return fQueueable;
	}
	
	//----------------------------------------------------------------------------------
	// Protected method - Get task class
	//----------------------------------------------------------------------------------
	protected String getTaskClassName(String classCode) throws WCServerException {
		// Returns null for an unknown class code; in that case the known codes are logged as a
		// comma list such as A,B,C to help trace the missing entry.
		String className = MccTasks.getTaskClassName(classCode);

		// If the task is not found - log string of classcodes
		if( className == null ) {
			GRow temp = MccTasks.getTasks();
			if( temp != null ) {
				StringBuffer sb = new StringBuffer(256);
				for( int i=0; i<temp.count(); i++ ) {
					GRow row = temp.getRow(i);
					// A comma goes before every code except the first.
					if( i > 0 ) {
						sb.append(",");
					}
					sb.append( row.getText(MccTasks.TASK_CLASS_CODE) );
				}
				WCLogger.infoLog(this, "getTaskClassName: "+classCode + " not found in list="+sb.toString());
			} else {
				WCLogger.infoLog(this, "getTaskClassName: no tasks returned from MccTasks.");
			}
		}

		return className;
	}

	protected ThreadGroup getEventThreadGroup() {
		return proxyThreadGroup_;
	}

	protected int getMaxThreads() {
		return MAX_THREADS;
	}

	protected Thread createProxyThread(Runnable target, String name) throws WCServerException {
		// activeCount is an estimate from the ThreadGroup, so the limit is approximate under
		// concurrent thread starts; the exception carries the thread name and the limit.
		if (proxyThreadGroup_.activeCount() > MAX_THREADS) {
			throw new WCServerException(name, Integer.toString(MAX_THREADS), 1610);
		}

		// The thread is created but not started; starting it is left to the caller.
		return new Thread(proxyThreadGroup_, target, name);
	}

	/**
	 * Lets company and event code mark the table stale after their own changes, as the public edit
	 * methods do.
	 */
	protected void updateEventObjectInstance() throws WCServerException {
		objectRef_.update(0, OBJECT_INSTANCE);
	}

	//----------------------------------------------------------------------------------
	// private methods - shutdown events
	//----------------------------------------------------------------------------------
	private void shutdownEvents() {
		for (Enumeration e = companyEvents_.elements(); e.hasMoreElements();) {
			WCEventByCompany company = (WCEventByCompany) e.nextElement();
			company.shutdownEvents();
		}
	}

	//----------------------------------------------------------------------------------
	// company lookup and refresh methods
	//----------------------------------------------------------------------------------
	public WCEventByCompany getCompany(int companyId) throws WCServerException {
		WCEventByCompany company;

		Hashtable tempCompanyEvents;
		if( !objectRef_.isCurrent(0, OBJECT_INSTANCE, objectId_) ) {
			tempCompanyEvents = loadCompanyEvents();
		} else {
			tempCompanyEvents = companyEvents_;
		}

		company = (WCEventByCompany) tempCompanyEvents.get(Integer.toString(companyId));
		if (company == null) {
			company = new WCEventByCompany(companyId);
		}

		return company;
	}

	private void refreshCompanyEvents() throws WCServerException {
		if (!objectRef_.isCurrent(0, OBJECT_INSTANCE, objectId_)) {
			// The version id is taken after the load, so an edit made during the load is marked
			// current and is not reloaded.
			companyEvents_ = loadCompanyEvents();

			objectId_ = objectRef_.getObjectId(0, OBJECT_INSTANCE);
		}
	}

	/**
	 * All tables are read once and then partitioned per company, and getCompanyRows removes the
	 * rows it hands out. Companies come from MCTASK, so every task row is claimed; a parameter row
	 * for a company without tasks, say company 7, is left over and fails the load with 1 task
	 * parms were not initialized. Leftover running, last-run and holiday rows are not checked.
	 */
	private Hashtable loadCompanyEvents() throws WCServerException {
		WCDBQuery query = new WCDBQuery();
		WCDBConnection conn = null;
		GRow companies, tasks, taskParms, running, lastRun, holidays;
		Hashtable table = new Hashtable();

		try {
			conn = WCDBConnFactory.getConnection("db");

			companies = query.executeSelect(conn, SELECT_COMPANIES);

			if( WC.isSettingEnabled("TASK_HISTORY") ) {
				tasks = query.executeSelect(conn, SELECT_TASKS_WITH_HISTORY);
			} else {
				tasks = query.executeSelect(conn, SELECT_TASKS);
			}

			taskParms = query.executeSelect(conn, SELECT_TASK_PARMS);
			// This select goes through selectRows, which opens its own connection instead of using
			// conn.
			running = selectRows(WC.isSettingEnabled("TASK_FILTER") ? SELECT_RUNNING_TASKS_FILTER : SELECT_RUNNING_TASKS );
			lastRun = query.executeSelect(conn, SELECT_LAST_TASK_RUN);
			holidays = query.executeSelect(conn, SELECT_HOLIDAYS);

			for (int i = 0; i < companies.count(); i++) {
				// The company id is read as a number from column 0 and cast to int.
				int companyId = (int) companies.getRow(i).getNumber(0);

				WCEventByCompany eventsByCompany = new WCEventByCompany(companyId,
						getCompanyRows(companyId, tasks, 0), 
						getCompanyRows(companyId, taskParms, 0), 
						getCompanyRows(companyId, running, 0), 
						getCompanyRows(companyId, lastRun, 0), 
						getCompanyRows(companyId, holidays, 0));
				// Keyed by the decimal string, matching the Integer.toString lookup in getCompany.
				table.put( Integer.toString(companyId), eventsByCompany);
			}

			//
			// Check if all the tasks and params have been cleared.
			// If any remain it is an error.
			//
			if (tasks.count() > 0) {
				throw new WCServerException(Integer.toString(tasks.count()) + " tasks were not initialized.");
			}

			if (taskParms.count() > 0) {
				throw new WCServerException(Integer.toString(taskParms.count()) + " task parms were not initialized.");
			}
		} finally {
			// The connection is released on both the normal and the throwing path.
			WCDBConnFactory.disconnect(conn);
		}

		return table;
	}

	/**
	 * Cleanups that match by isEqual are queued only once, so a cleanup requested by several
	 * events in one pass runs a single time.
	 */
	protected void addCleanup(WCEventCleanup cleanup) {
		// Check to see if cleanup routine is already added
		// If so don't add, because it only has to be cleaned up once
		//
		boolean found = false;

		for (int i = 0; i < cleanupEvents_.size(); i++) {
			WCEventCleanup curr = (WCEventCleanup) cleanupEvents_.elementAt(i);

			if (curr != null && curr.isEqual(cleanup)) {
				found = true;
			}
		}

		if (!found) {
			cleanupEvents_.addElement(cleanup);
		}
	}

	/**
	 * Opens a connection per call and releases it in finally, even when the select throws.
	 */
	private GRow selectRows(String statement) throws WCServerException {
		WCDBConnection conn = null;
		WCDBQuery query = new WCDBQuery();
		GRow selectRows;

		try {
			conn = WCDBConnFactory.getConnection("db");
			selectRows = query.executeSelect(conn, statement);
		} finally {
			WCDBConnFactory.disconnect(conn);
		}

		return selectRows;
	}

	// Moves the rows of the given company out of rows into a new GRow
	private GRow getCompanyRows(int companyId, GRow rows, int companyIdIndex) {
		// Walks from the end so that delete(offset) never shifts a row not yet visited. For
		// company ids [5,3,5] and companyId 5, index 2 is moved, index 1 stays and index 0 is
		// moved, giving the result rows in reverse order and leaving [3].
		int offset = rows.count() - 1;

		GRow result = new GRow();

		for (; offset >= 0; offset--) {
			GRow row = rows.getRow(offset);
			if ((int) row.getNumber(companyIdIndex) == companyId) {
				result.addRow(row);
				rows.delete(offset);
			}
		}

		return result;
	}

	private void clearRunningEvents() {
		for (Enumeration e = companyEvents_.elements(); e.hasMoreElements();) {
			WCEventByCompany company = (WCEventByCompany) e.nextElement();

			// Called from recover before missed runs start, on the table loaded by init.
			company.clearRunningEvents();
		}
	}

	private void runAutoStartEvents() {
		for (Enumeration e = companyEvents_.elements(); e.hasMoreElements();) {
			WCEventByCompany company = (WCEventByCompany) e.nextElement();

			try {
				company.runAutoStartEvents();
			} catch (WCServerException ex) {
				// The failure is mailed to the admin, and the loop goes on to the next company.
				String message = "Error running AutoStart tasks for company=" + company.getCompanyId() + ". Message=" + ex.getMessage();

				WCLogger.errorLog(this, message);
				WCMailService.sendAdmin("Task Scheduler - Critical Error", message);
			}
		}
	}

	private void runMissedEvents() {
		for (Enumeration e = companyEvents_.elements(); e.hasMoreElements();) {
			WCEventByCompany company = (WCEventByCompany) e.nextElement();

			try {
				company.runMissedEvents();
			} catch (WCServerException ex) {
				String message = "Error running AutoStart tasks for company=" + company.getCompanyId() + ". Message=" + ex.getMessage();

				WCLogger.errorLog(this, message);
				WCMailService.sendAdmin("Task Scheduler - Critical Error", message);
			}
		}
	}

	private void loadCfgTasks() throws WCServerException {
		WCTable cfg = WCTableService.get("cfgini");
		// The config is parsed again only when the table timestamp changes; the task list is then
		// read back through the static MccTasks.getTasks.
		if (cfg.lastModified() != cfgLastModified_) {
			String[] sa = (String[]) cfg.getObject();

			if (sa != null) {
				cfgTasks_ = new MccTasks(sa);
				cfgLastModified_ = cfg.lastModified();
				WCLogger.infoLog(this, MccTasks.getTasks().count() + " tasks loaded from the cfgini table.");
			} else {
				// The timestamp is left unchanged here, so a table with no data is checked again
				// on every call.
				cfgTasks_ = new MccTasks(new String[0]);
				WCLogger.errorLog(this, "No tasks loaded from the cfgini table.");
			}
		}
	}

	private void cleanupEvents() {
		// Perform any cleanup events, if any exist

		for (int i = cleanupEvents_.size() - 1; i >= 0; i--) {
			WCEventCleanup cleanup = (WCEventCleanup) cleanupEvents_.elementAt(i);

			cleanup.cleanup();

			cleanupEvents_.removeElementAt(i);
		}
	}

	private boolean existsRemoteServer() {
		return remoteEventServer_ != null;
	}

	private WCRemoteEventServer createRemoteEventServer() {
		WCRemoteEventServer remote = null;

		Properties properties = WC.getServer().getProperties();
		
		// The property has the form host:port, for example host:9000, which gives host and port
		// 9000; no colon, nothing after the colon, or a port that is not above zero leaves remote
		// null.
		String remoteServer = properties.getProperty("batchserver");
		if (remoteServer != null) {
			int	port = 0;
			int colon = remoteServer.indexOf(':');
			if (colon > -1) {
				String url = remoteServer.substring(0, colon);
	
				if (colon < remoteServer.length() - 1) {
					port = WCUtil.str2int(remoteServer.substring(colon + 1));
					
					if (port > 0) {
						try {
							InetAddress localAddress = InetAddress.getLocalHost();
							InetAddress remoteAddress = InetAddress.getByName(url);
							
							// Remote unless the host resolves to the same address as this machine
							// and the port equals this server's client port; InetAddress.equals
							// compares addresses, so a name that resolves to another address of
							// this machine counts as remote.
							if (!remoteAddress.equals(localAddress) || WCProcletService.getClientPort() != port) {
								remote = new WCRemoteEventServer(url, port);
							} else {
								// Don't reference the running server as a separate remote server
							}
						} catch (UnknownHostException e) {
							// A host that cannot be resolved is logged and tasks run locally.
							WCLogger.errorLog(this, "Unexpected network exception=" + e.getMessage());
						}
					}
				}
			}
		} else {
			remote = null;
		}
		
		return remote;
	}
}
