/*
 * Keeps the scheduled task definitions, holiday calendar and run status for one company, and
 * routes scheduling, execution, stopping and history queries to the matching events. The
 * constructor picks this company's rows out of shared task and parameter GRows, builds one event
 * subclass per row by run type, links successor events to their predecessors, and loads holidays
 * into a sorted array. Run state is delegated to a WCEventStatusManager, which the constructor
 * creates last. Add, update, delete and holiday changes write to storage and then call
 * WCEventService.updateEventObjectInstance rather than editing the in-memory array. When a
 * completion cannot be recorded, a WCEventCleanup is queued for a retry.
 */
package exs.event;

import exc.com.GRow;
import exc.com.WCDate;

import exs.cfg.MC;
import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBQuery;
import exs.pay.WCBatchReport;
import exs.pay.WCBatchReportOnDB;
import exs.serv.WC;
import exs.serv.WCLogObserver;
import exs.serv.WCLogger;
import exs.serv.WCSequence;
import exs.serv.WCSequenceException;
import exs.serv.WCSequenceFactory;
import exs.serv.WCServerException;
import exs.user.WCUser;
import exs.util.WCBinarySearch;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Event by company.
 */
public class WCEventByCompany
{
	/**
	 * Slot indices in the GRow returned by getRunningAndHistory: history, running and queued rows.
	 */
	public static final int TASK_HISTORY = 0;
	public static final int TASK_RUNNING = 1;
	public static final int TASK_QUEUED = 2;

	private static final String DELETE_HOLIDAYS = "DELETE FROM MCTASK_HOLIDAYS WHERE COMPID=?";
	private static final String INSERT_HOLIDAY = "INSERT INTO MCTASK_HOLIDAYS (COMPID,HOLIDAY) VALUES(?,?)";
	/**
	 * Index 10 ('RPT_GROW') is a placeholder that appendReports replaces with report sub-rows, and
	 * index 11 is the filter column; the non-filter form supplies '*' so every row passes
	 * filterResults.
	 */
	private static final String SELECT_TASK_HISTORY = "SELECT COMPID,TASKID,START_TS,STOP_TS,THREADID,RETCODE,MSGTEXT,SERVER_IP,SERVER_PORT,START_USER,'RPT_GROW','*' FROM MCTASK_HISTORY WHERE COMPID=? ORDER BY TASKID, START_TS DESC";
	private static final String SELECT_TASK_HISTORY_FILTER = "SELECT COMPID,TASKID,START_TS,STOP_TS,THREADID,RETCODE,MSGTEXT,SERVER_IP,SERVER_PORT,START_USER,'RPT_GROW',FILTER FROM MCTASK_HISTORY WHERE COMPID=? ORDER BY TASKID, START_TS DESC";
	/**
	 * Index 7 is the filter column; the plain form yields '*' there, so no running row is dropped.
	 */
	private static final String SELECT_TASK_RUNNING = "SELECT COMPID,TASKID,START_TS,THREADID,SERVER_IP,SERVER_PORT,START_USER,'*' FROM MCTASK_RUNNING WHERE COMPID=? ORDER BY TASKID";
	private static final String SELECT_TASK_RUNNING_FILTER = "SELECT COMPID,TASKID,START_TS,THREADID,SERVER_IP,SERVER_PORT,START_USER,FILTER FROM MCTASK_RUNNING WHERE COMPID=? ORDER BY TASKID";
	private static final String SELECT_TASK_QUEUED = "SELECT COMPID,TASKID,QUEUE_TS,0,SERVER_IP,SERVER_PORT,START_USER,FILTER FROM MCTASK_QUEUE WHERE COMPID=? ORDER BY TASKID";
	/**
	 * TASKID at 0 and START_TS at 1 line up with history TASKID at 1 and START_TS at 2 in
	 * appendReports, and both are ordered the same way for its merge.
	 */
	private static final String SELECT_TASK_REPORT = "SELECT TASKID,START_TS,RPTNAME,0,'*' FROM MCTASK_REPORT WHERE COMPID=? ORDER BY TASKID, START_TS DESC";
	private static final String SELECT_TASK_REPORT_FILTER = "SELECT TASKID,START_TS,RPTNAME,0,FILTER FROM MCTASK_REPORT WHERE COMPID=? ORDER BY TASKID, START_TS DESC";
	private static final String SELECT_TASK_REPORT_WITH_EXPIRATION = "SELECT A.TASKID,A.START_TS,A.RPTNAME,B.EXPIRE_DATE,A.FILTER FROM MCTASK_REPORT A, RPT B WHERE A.COMPID=? AND A.COMPID=B.COMPID AND A.RPTNAME=B.RPTNAME ORDER BY A.TASKID, A.START_TS DESC";

	private int companyId_;
	/**
	 * Day numbers in ascending order, as isHoliday's binary search requires.
	 */
	private int[] holidays_;
	private WCEvent[] events_;
	private String dbName_ = "db";	
	private WCEventStatusManager statusManager_;

	public WCEventByCompany(int companyId) throws WCServerException
	{
		this(companyId,new GRow(),new GRow(),new GRow(),new GRow(),new GRow());
	}
	
	public WCEventByCompany(int companyId, GRow tasks, GRow taskParms, GRow running, GRow lastRun, GRow holidays) throws WCServerException
	{
		companyId_ = companyId;
		// events_ must be filled before setSuccessors, which only links events already in this
		// array.
		events_ = instantiateEvents(tasks,taskParms);
		setSuccessors();
		holidays_ = loadHolidays(holidays);
		statusManager_ = new WCEventStatusManager(this,running,lastRun);
	}
	
	/**
	 * @param row event definition row.
	 */
	public WCEvent add(GRow row, WCUser user) throws WCServerException
	{
		// Company and task id are overwritten in the caller's row, so any values it already held
		// are ignored.
		final int taskId = nextTaskId();
		row.setNumber(MC.TASK_COMPID,companyId_);		
		row.setNumber(MC.TASK_TASKID,taskId);
		final WCEvent event = createEvent(row,row.getRow(MC.TASK_PARMS));
		event.persist(user);
		WCEventService.instance().updateEventObjectInstance();
		return event;
	}

	public void delete(GRow row, String lastUser) throws WCServerException
	{
		// getEvent throws if the id is unknown, and checkDependencies refuses the delete while
		// another event names this one as predecessor.
		final WCEvent event = getEvent((int)row.getNumber(MC.TASK_TASKID));
		checkDependencies(event);
		event.delete(lastUser);
		WCEventService.instance().updateEventObjectInstance();
	}

	public WCEvent update(GRow row, WCUser user) throws WCServerException
	{
		final WCEvent current = getEvent((int)row.getNumber(MC.TASK_TASKID));
		// Carries the stored event's last-update time into the incoming row before a new event
		// object is built from it and persisted.
		row.setDate(MC.TASK_LAST_TS,current.getLastUpdate());
		final WCEvent event = createEvent(row,row.getRow(MC.TASK_PARMS));
		event.persist(user);
		WCEventService.instance().updateEventObjectInstance();
		return event;
	}
	
	/**
	 * Update holidays to database
	 */
	public void updateHolidays(GRow holidays) throws WCServerException
	{
		final WCDBQuery query = new WCDBQuery();		
		WCDBConnection conn = null;
	    try 
	    {
	    	conn = WCDBConnFactory.getConnection(dbName_);
	    	// The delete runs first, so the stored set is replaced with exactly the given dates;
	    	// holidays_ in memory is not changed here.
	    	query.setInteger(0,companyId_);
	    	query.executeUpdate(conn,DELETE_HOLIDAYS,false);
	    	for(int i = 0; i < holidays.count(); i++)
	    	{
	    		// The company id is set again on each pass along with the date, so both parameters
	    		// are filled for every insert.
	    		query.setInteger(0,companyId_);
	    		// Unlike loadHolidays, which reads column 1 of each sub-row, this reads a flat
	    		// list of dates.
	    		query.setDate(1,holidays.getDate(i));
	    		query.executeUpdate(conn,INSERT_HOLIDAY,false);
	    	}
	    	WCEventService.instance().updateEventObjectInstance();
	    }
	    finally
	    {
	      	WCDBConnFactory.disconnect(conn);	      
	    }
	    
	}
	
	public final int getCompanyId() { return companyId_; }
	public String getCompanyIdString() { return Integer.toString(companyId_); }
	
	public GRow getHolidays() 
	{
		final GRow row = new GRow();
		for(int i = 0; i < holidays_.length; i++)
			row.setDate(i,holidays_[i]);
		return row;
	}

	public String[] getMessageLog(int taskId, double startDateTime, String filter) throws WCServerException
	{
		return statusManager_.getMessageLog(taskId,startDateTime,filter);
	}

	/**
	 * Returns the time of the last run for the given taskid.
	 * @param  taskId    ID of the task
	 * @return last run time
	 **/
	public double getLastRunDateTime(int taskId)
	{
		return statusManager_.getLastRunDateTime(taskId);
	}

	public boolean isHoliday(double date) 
	{
		// Casting drops the time-of-day fraction, so 45000.75 is looked up as day 45000.
		return WCBinarySearch.search(holidays_,(int)date) >= 0;
	}

	/**
	 * Checks if an event is running for a specific filter.
	 */
	public boolean isRunning(int taskId, String filter) { return statusManager_.isRunning(taskId,filter);	}

	public boolean isTaskDefined(String taskName) throws WCServerException
	{
		boolean fDefined = false;
		for(int i = 0; i < events_.length; i++)
		{
			// The match ignores case and stops at the first hit.
			if(taskName.equalsIgnoreCase(events_[i].getName()))
			{
				fDefined = true;
				break;
			}
		}
		return fDefined;
	}

	public boolean isTaskDefinedByClassCode(String classCode) throws WCServerException
	{
		boolean fDefined = false;
		for(int i = 0; i < events_.length; i++)
		{
			if(classCode.equalsIgnoreCase(events_[i].getClassCode()))
			{
				fDefined = true;
				break;
			}
		}
		return fDefined;
	}

	public boolean isTaskRunning(String taskName) throws WCServerException
	{
		// getTaskIdFromName throws for an unknown name instead of returning false.
		return statusManager_.isRunning(getTaskIdFromName(taskName));
	}

	public void post(String taskName, Hashtable parms, String startUserid,
	  WCEventNotifyInt notify) throws WCServerException
	{
	    // Tasks posted by name always run with a null filter.
	    post(getTaskIdFromName(taskName), parms, startUserid, notify, null);
	}
	
	public void post(int taskId, Hashtable parms, String startUserid,
			         WCEventNotifyInt notify, String filter) throws WCServerException
	{
		boolean found = false;
		final WCEventQueueManager queueManager = WCEventQueueManager.instance();
		// The loop does not stop at a match, so every event with this id is checked and scheduled,
		// and a non-startable one aborts the call.
		for(int i = 0; i < events_.length; i++)
		{
			if(events_[i].getTaskId()==taskId)
			{
				found = true;
				if(!events_[i].isStartable())
					throw new WCEventException(Integer.toString(taskId),1617);
				queueManager.schedule(events_[i],parms,startUserid,notify, filter);
			}
		}
		if(!found)
			throw new WCEventException(Integer.toString(taskId),1604);
	}

	/**
	 * Refreshes the status manager, then loops through the events and executes any enabled
	 * events that are ready to run and not already running. Events that will not run again
	 * are disabled.
	 */
	public void runEvents(GRow running, GRow lastRun) throws WCServerException
	{
		// Status is refreshed before the loop so isRunning and the time checks see current running
		// and last-run data.
		statusManager_.refresh(running,lastRun);
		for(int i = 0; i < events_.length; i++)
		{
			if(events_[i].isEnabled())
			{
				// Each event has its own try, so one failing event is logged and the rest are
				// still tried.
				try
				{
					if(events_[i].isTimeToRun())
					{
						if(!events_[i].isRunning())
							events_[i].execute();
					}
					// Checked after a possible run, so an event still runs on its last due time
					// before it is disabled.
					if(!events_[i].isWillRunSometime())
						events_[i].setEnabled(false);
				}
				catch(WCEventException ex)
				{
					WCLogger.errorLog(this,"Error starting event "+events_[i].getName()+
					  " Message="+ex.getMessage());
				}
			}
		}
	}

	public WCEventHistory setCompleted(WCEvent task, int retCode, String message, WCLogObserver log,
	  WCBatchReport[] rpts, WCEventRunning eventRunning) throws WCServerException
	{
		try
		{
			return statusManager_.setCompleted(task,retCode,message,log,rpts,eventRunning);
		}
		catch(WCServerException e)
		{
			// The cleanup holds the same arguments so the completion can be retried later; the
			// original exception is still thrown.
			WCEventCleanup cleanup = new WCEventCleanup(this,task,retCode,message,log,rpts,eventRunning);
			WCEventService.instance().addCleanup(cleanup);
			throw e;
		}
	}

	public WCEventRunning setRunning(int taskId, int threadId, String startUserid, String filter,
	  WCEventQueue queue) throws WCServerException
	{
		return statusManager_.setRunning(taskId,threadId,startUserid,filter,queue);
	}

	public void stopEvent(int taskId, String userid, String filter) throws WCServerException
	{
		boolean found = false;
		for(int i = 0; i < events_.length; i++)
		{
			if(events_[i].getTaskId()==taskId)
			{
				found = true;
				WCLogger.infoLog("Event "+events_[i].getName()+" is attempted to be stopped by "+userid);
				// Only the first event with this id is stopped.
				events_[i].stopEvent(10000,filter);
				break;
			}
		}
		if(!found)
			throw new WCEventException(Integer.toString(taskId),1604);
	}

	public GRow toGRow(WCUser user)
	{
		final GRow result = new GRow();
		for(int i = 0; i < events_.length; i++)
		{			
			result.addRow(events_[i].toGRow(user));
		}
		return result;
	}

	/**
	 * Loops through the events and executes any task that have to be autostarted at server startup.
	 */
	protected void runAutoStartEvents() throws WCServerException
	{
		for(int i = 0; i < events_.length; i++)
		{
			// Auto-start events of type "A" run without time or running checks.
			if(events_[i].isEnabled() && events_[i].isEventType("A"))
			{
				try
				{
					events_[i].execute();
				}
				catch(WCEventException ex)
				{
					WCLogger.errorLog(this,"Error starting event "+events_[i].getName()+
					  " Message="+ex.getMessage());
				}
			}
		}
	}

	/**
	 * Loops through the events and executes any task that might have to be rerun on startup.
	 */
	protected void runMissedEvents() throws WCServerException
	{
		WCLogger.infoLog(this,"Running missed events.");
		int count = 0;
		for(int i = 0; i < events_.length; i++)
		{
			if(events_[i].isEnabled() && events_[i].isRunMissed())
			{
				try
				{
					if(events_[i].isPrevTimeToRun())
					{
						// The count rises before execute, so a run that throws is still counted in
						// the log line.
						count++;
						events_[i].execute();
					}
				}
				catch(WCEventException ex)
				{
					WCLogger.errorLog(this,"Error starting missed event "+events_[i].getName()+
					  " Message="+ex.getMessage());
				}

			}
		}
		WCLogger.infoLog(this,"ran "+count+" missed events.");
	}
	
	protected void clearRunningEvents()
	{
		statusManager_.clearRunningEvents();
	}
	

	/**
	 * Loops through the events and tells them to finish.
	 */
	protected void shutdownEvents()
	{
		for(int i = 0; i < events_.length; i++)
		{
			if(events_[i].isEnabled())
			{
				WCLogger.infoLog(this,"Issuing shutdown to "+events_[i].getName());
				events_[i].shutdown();
				// Threads are joined one at a time, so shutdown waits for each enabled event in
				// array order; an interrupt is ignored and the next event is handled.
				Thread t = events_[i].getEventThread();
				if(t!=null)
				{
					try
					{
						t.join();
					}
					catch(InterruptedException e)
					{
					}
				}
			}
		}
	}

	protected final WCEventStatusManager getEventStatusManager() { return statusManager_; }

	public GRow getRunningAndHistory(final String filter) throws WCServerException
	{
		WCDBQuery query = new WCDBQuery();
		WCDBConnection conn = null;

		final GRow result = new GRow();
		try
		{
			conn = WCDBConnFactory.getConnection(dbName_);
			// The same query object is reused, so the company id is set again before each select.
			final boolean fFilter = WC.isSettingEnabled("TASK_FILTER");
			query.setInteger(0,companyId_);
			GRow rows = query.executeSelect(conn,fFilter?SELECT_TASK_HISTORY_FILTER:SELECT_TASK_HISTORY);
			// filterResults deletes rows from history in place, so appendReports only attaches
			// reports to history rows that passed the filter.
			result.setRow(TASK_HISTORY,filterResults(filter,rows,11));
			appendReports(conn,query,rows,filter);
			query.setInteger(0,companyId_);
			rows = query.executeSelect(conn,fFilter?SELECT_TASK_RUNNING_FILTER:SELECT_TASK_RUNNING);
			result.setRow(TASK_RUNNING,filterResults(filter,rows,7));
			// When TASK_QUEUE is off the TASK_QUEUED slot is never set.
			if(WC.isSettingEnabled("TASK_QUEUE"))
			{
				query.setInteger(0,companyId_);
				rows = query.executeSelect(conn,SELECT_TASK_QUEUED);
				result.setRow(TASK_QUEUED,filterResults(filter,rows,7));
			}
		}
		finally
		{
			WCDBConnFactory.disconnect(conn);
		}
		return result;
	}

	private WCEvent[] instantiateEvents(GRow tasks, GRow taskParms) throws WCServerException
	{
		// The loop runs backward so deleting a consumed row does not shift rows not yet visited;
		// events end up in the reverse of their row order.
		final int offset = tasks.count() - 1;
		Vector temp = new Vector();
		for(int i = offset; i >= 0; i--)
		{
			final GRow row = tasks.getRow(i);
			if((int)row.getNumber(MC.TASK_COMPID) == companyId_)
			{
				final WCEvent event = createEvent(row,getTaskParms((int)row.getNumber(MC.TASK_TASKID),taskParms));
				temp.addElement(event);
				// Matched rows are removed from the caller's GRow, so they are not visited again
				// by later scans of that GRow.
				tasks.delete(i);
			}
		}
		WCEvent[] eventArray = new WCEvent[temp.size()];
		temp.copyInto(eventArray);
		return eventArray;
	}

	private GRow getTaskParms(int taskId, GRow taskParms)
	{
		int offset = taskParms.count() - 1;
		final GRow parms = new GRow();
		for(; offset >= 0; offset--)
		{
			final GRow row = taskParms.getRow(offset);
			if((int)row.getNumber(MC.TASKP_TASKID) == taskId)
			{
				parms.addRow(row);
				// Matched parameter rows are also removed from the shared GRow, using the same
				// backward scan.
				taskParms.delete(offset);
			}
		}
		return parms;
	}

	private WCEvent createEvent(GRow row, GRow taskParms) throws WCServerException
	{
		WCEvent event;
		final String runType = row.getText(MC.TASK_RUNTYPE);
		// Run types C, D, E and F pick a subclass; any other value, including an empty one, gives
		// a plain WCEvent.
		if(runType.equals("C"))
			event = new WCEventOneTime(row,taskParms,this);
		else if(runType.equals("D"))
			event = new WCEventRecurTime(row,taskParms,this);
		else if(runType.equals("E"))
			event = new WCEventRecurInterval(row,taskParms,this);
		else if(runType.equals("F"))
			event = new WCEventSuccessor(row,taskParms,this);
		else
			event = new WCEvent(row,taskParms,this);
		return event;
	}

	public WCEvent getEvent(int taskId) throws WCEventException
	{
		WCEvent event = null;
		
		// go through the array of events 
		for(int i = 0; i < events_.length; i++)
		{
			if(events_[i].getTaskId() == taskId)
			{
				event = events_[i];
				break;
			}
		}
		
		// Unknown ids throw instead of returning null, so callers need no null check.
		if(event == null)
			throw new WCEventException(Integer.toString(taskId),1604);

		return event;
	}

	private int[] loadHolidays(GRow holidays) throws WCServerException
	{
		// Sorting column 1 first is what lets isHoliday use a binary search on the result.
		holidays.sort(1,true);
		final int[] dates = new int[holidays.count()];
		for(int i = 0; i < holidays.count(); i++)
		{
			final GRow row = holidays.getRow(i);
			dates[i] = (int) row.getDate(1);
		}
		return dates;
	}

	private int nextTaskId() throws WCServerException
	{
		try
		{
			// Ids come from the shared "TASKID" sequence bounded to 1 through Integer.MAX_VALUE-1;
			// a sequence failure is logged and rethrown as WCServerException.
			WCSequence seq = WCSequenceFactory.create("TASKID",1,Integer.MAX_VALUE-1);
			return seq.next();
		}
		catch(WCSequenceException e)
		{
			WCLogger.errorLog(this,"nextTaskId: "+e.getMessage());
			throw new WCServerException(e);
		}
	}

	private void setSuccessors()
	{
		for(int i = 0; i < events_.length; i++)
		{
			if(events_[i] instanceof WCEventSuccessor)
			{
				// find all events that this event is a successor of and set this event to be their 
				// successor
				final int predecessor = events_[i].getPredecessor();
				// Every event whose id equals the predecessor gets this successor, and the inner
				// loop also covers events not yet visited by the outer loop.
				for(int j = 0; j < events_.length; j++)
				{
					if(events_[j].getTaskId()==predecessor)
						events_[j].setSuccessor(events_[i]);
				}
			}
		}
	}

	private void checkDependencies(WCEvent event) throws WCEventException
	{
		for(int i = 0; i < events_.length; i++)
		{
			// Any event that has this one as predecessor blocks the delete, and the exception
			// carries that event's name.
			if(events_[i].getPredecessor() == event.getTaskId())
				throw new WCEventException(events_[i].getName(),1613);
		}
	}

	private int getTaskIdFromName(String taskName) throws WCEventException
	{
		// -1 marks "not found", and an unknown name throws rather than returning it.
		int taskId = -1;
		for(int i = 0; i < events_.length; i++)
		{
			if(taskName.equalsIgnoreCase(events_[i].getName()))
			{
				taskId = events_[i].getTaskId();
				break;
			}
		}
		if(taskId==-1)
			throw new WCEventException(taskName,1604);
		return taskId;
	}

	/**
	 * Takes the grow resulting from the select reports query and appends each report as a
	 * sub-row to the task history grow.
	 * This functionality assumes that the reports and the history are both in the order
	 * of the taskid and the start time, in reverse chronological order.
	 **/
	private void appendReports(WCDBConnection conn, WCDBQuery query, GRow history, String filter) throws WCServerException
	{
		GRow reports;

		query.setInteger(0,companyId_);
		// add reports to appropriate task elements
		if(WC.isSettingEnabled("TASK_REPORT_DISPLAY"))
		{
			if(WC.isSettingEnabled("RPT_EXPIRATION"))
				reports = query.executeSelect(conn,SELECT_TASK_REPORT_WITH_EXPIRATION);
			else if(WC.isSettingEnabled("TASK_FILTER"))
				reports = query.executeSelect(conn,SELECT_TASK_REPORT_FILTER);
			else
				reports = query.executeSelect(conn,SELECT_TASK_REPORT);
			// The return value is not needed because filterResults deletes from reports in place.
			filterResults(filter,reports,4);
		}
		else
			reports = new GRow();
		// offset is not reset for each history row: both lists are sorted by task then start time
		// descending, so reports are consumed in one forward merge.
		int offset = 0;
		final WCDate historyTS = new WCDate();
		final WCDate reportTS = new WCDate();
		for(int i = 0; i < history.count(); i++)
		{
			// there may be no entries in the report array for a history entry
			GRow currHistory = history.getRow(i);
			GRow result = null;
			// Example: history rows (task 5, 10:00) and (task 5, 09:00) with reports (5, 10:00),
			// (5, 10:00), (5, 09:00). The first history row takes offsets 0 and 1 and stops at 2
			// on the time mismatch, and the second takes offset 2.
			for(; offset < reports.count(); offset++)
			{
				GRow currReport = reports.getRow(offset);
				// if the pk's are different, then can't be a match - will be advanced to next row of history
				if((int)currReport.getNumber(0)!=(int)currHistory.getNumber(1))
					break;
				// pk match - now match on date, hour, minute, second and filter to match up report with exact task run
				historyTS.setDate(currHistory.getDate(2));
				reportTS.setDate(currReport.getDate(1));
				// Times are compared by day, hour, minute and second, so differences below a
				// second do not prevent a match; filter text must also match exactly.
				if((int)historyTS.getDate()!=(int)reportTS.getDate() ||
				   historyTS.getHH()!=reportTS.getHH() ||
				   historyTS.getMM()!=reportTS.getMM() ||
				   historyTS.getSec()!=reportTS.getSec() ||
				   !currHistory.getText(11).equals(currReport.getText(4)))
				  break;
				// add the grow for this report to history child grows
				if(result==null)
					result = new GRow();
				// Sub-row layout: 0 report time, 1 display name, 3 stored report name, 4 filter, 5
				// expiration value; index 2 is not set.
				GRow temp = new GRow();
				temp.setDate(0,reportTS.getDateTime());
				temp.setText(1,WCBatchReportOnDB.parseDisplayName(currReport.getText(2)));
				temp.setText(3,currReport.getText(2));
				temp.setDate(5,currReport.getDate(3));
				temp.setText(4,currReport.getText(4)); // Making report view task-filter specific.
				result.addRow(temp);
			}
			if(result!=null)
				currHistory.setRow(10,result);
		}
		// Reports left unconsumed after all history rows means some reports matched no history row
		// in the merge order, and this is logged.
		if(offset < reports.count())
			WCLogger.errorLog(this,"Internal Error:  Task report rows should be matched against all task history rows."+"(report count="+reports.count()+" offset=" + offset);
	}

	private GRow filterResults(String filter, GRow result, int filterIndex)
	{
		// A null or "*" filter keeps every row; otherwise only rows whose filter is "*" or exactly
		// equal are kept, so with "EAST" rows "*" and "EAST" stay and "WEST" is deleted.
		if(filter!=null && !filter.equals("*"))			
			for(int i = result.count() - 1; i >= 0; i--)
			{
				String resultFilter = result.getRow(i).getText(filterIndex);				
				if(resultFilter.equals("*") || resultFilter.equals(filter))
					; // ok
				else
					result.delete(i);
			}
		return result;
	}

}
