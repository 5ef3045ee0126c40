/*
 * Stores a queued batch task in the database: one MCTASK_QUEUE row plus one MCTASK_QUEUE_PARMS row
 * per parameter, all keyed by company id, class code and filter. The constructor fills in
 * defaults: filter "*", an empty parameter table, the current time, and this server's IP and admin
 * port. add writes the rows on its own connection and commits only when every insert succeeds.
 * delete removes the parameter rows and then the queue row on the caller's connection, leaving
 * commit to the caller.
 */
package exs.event;

import exc.com.WCDate;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBQuery;
import exs.serv.WC;
import exs.serv.WCLogger;
import exs.serv.WCServerException;
import exs.serv.WCServerIdFactory;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class provides methods for putting batch tasks in the queue.
 */

public class WCEventQueue
{
	/**
	 * A second entry with the same company, class code and filter is reported by the database as a
	 * duplicate, which add turns into 1622.
	 */
	private static final String INSERT_TASK_QUEUED =
"INSERT INTO MCTASK_QUEUE " +
"  (COMPID,CLASS_CODE,FILTER,QUEUE_TS,SERVER_IP, " + 
"  SERVER_PORT,START_USER,TASKID) VALUES(?,?,?,?,?,?,?,?)";

	private static final String INSERT_TASK_PARM =
"INSERT INTO MCTASK_QUEUE_PARMS " +
"  (COMPID,CLASS_CODE,FILTER,NAME,VALUE) VALUES(?,?,?,?,?)";

	private static final String DELETE_TASK_QUEUED =
"DELETE FROM MCTASK_QUEUE WHERE COMPID=? AND CLASS_CODE=? AND FILTER=?";

	private static final String DELETE_TASK_PARMS =
"DELETE FROM MCTASK_QUEUE_PARMS WHERE COMPID=? AND CLASS_CODE=? AND FILTER=?";
	
	private WCEvent		event_;		
	private Hashtable	parms_;
	private double		queueTS_;
	private String		startUserid_;
	private String		serverIP_;
	private int			port_;
	private String		filter_;

	protected WCEventQueue(WCEvent event, Hashtable parms, String filter, String startUserid) 
		throws WCServerException
		{
		// Passing 0.0 makes the queue entry take the current time.
		this(event, parms, filter, startUserid, 0.0d);
		}
	
	/**
	 * Creates an instance of WCEventQueue.
	 */
	protected WCEventQueue(WCEvent event, Hashtable parms, String filter, String startUserid, double queueTS) 
		throws WCServerException
	{
		event_ = event;
		startUserid_ = startUserid;
		
		if (filter != null && filter.length() > 0)
			filter_ = filter;
		else
			filter_ = "*";
			
		if (parms != null)
			parms_ = parms;
		else
			parms_ = new Hashtable();
	
		// Example: queueTS 0 becomes WCDate.now(), while any nonzero value is kept as given.
		if (queueTS != 0)
			queueTS_ = queueTS;
		else
			queueTS_ = WCDate.now();
			
		serverIP_ = WCServerIdFactory.getServerIPAddress();
		port_ = WC.getAdminPort();
	}

	/**
	 * Adds a task to the queue.
	 */
	protected void add() throws WCServerException
	{
		boolean fCommit = false;
		WCDBQuery query = new WCDBQuery();
		WCDBConnection conn = null;

		try
		{
			conn = WCDBConnFactory.getConnection("db");
	
			query.setInteger(0, event_.getCompanyId());
			query.setString(1, event_.getClassCode());
			query.setString(2, filter_);
			query.setTimeStamp(3, queueTS_);
			query.setString(4, WCServerIdFactory.getServerIPAddress());
			query.setInteger(5, WC.getAdminPort());				
			// Uppercasing replaces the field itself, so getStartUser returns the uppercased id
			// after add.
			if (startUserid_ != null)
				startUserid_ = startUserid_.toUpperCase();
			query.setString(6, startUserid_);
			query.setInteger(7, event_.getTaskId());
		
			// Exactly one row must be inserted. Otherwise 1412 is thrown and the finally block
			// rolls back.
			if (1 != query.executeUpdate(conn, INSERT_TASK_QUEUED, false))
				throw new WCServerException(query.getLastStatement(), 1412);
				
			addParms(conn, parms_);
			
			// Set only after both the queue row and all parameter rows are written; any exception
			// leaves it false, which triggers rollback.
			fCommit = true;
		}
		catch(WCDBException e)
			{
			// A duplicate key becomes WCEventException 1622. Other database errors are rethrown
			// unchanged.
			if (conn != null && conn.isDuplicate(e))
				throw new WCEventException(event_.getName(), 1622);
				
			throw e;
			}
		finally
			{
			try
				{
				if (conn != null)
					{
					if (fCommit)
						conn.commit();
					else
						conn.rollback();
					}
				}
			catch(WCServerException e2)
				{
				WCLogger.errorLog(this, "Error issuing commit/rollback. Message=" + e2.getMessage());
				// An exception thrown from this finally block replaces any exception already
				// propagating out of the try.
				throw e2;
				}
			finally
				{
				// The connection is released even when commit or rollback fails.
				WCDBConnFactory.disconnect(conn);
				}
			}
	}

	/**
	 * Removes a task from the queue.
	 */
	protected void delete(WCDBConnection conn) throws WCServerException
	{
		WCDBQuery query = new WCDBQuery();

		query.setInteger(0, event_.getCompanyId());
		query.setString(1, event_.getClassCode());
		query.setString(2, filter_);		
	
		// No row count is checked here, since a task may have zero parameter rows. The queue row
		// must then delete exactly one row, or 1411 is thrown.
		query.executeUpdate(conn, DELETE_TASK_PARMS, false);

		query.setInteger(0, event_.getCompanyId());
		query.setString(1, event_.getClassCode());
		query.setString(2, filter_);
		
		if (1 != query.executeUpdate(conn, DELETE_TASK_QUEUED, false))
			throw new WCServerException(query.getLastStatement(), 1411);
	}

	/**
	 * Returns event.
	 */
	public WCEvent getEvent()
	{
		return event_;
	}
	
	/**
	 * Returns filter.
	 */
	public String getFilter()
	{
		return filter_;
	}
	
	/**
	 * Returns task parm's.
	 */
	protected Hashtable getParms()
	{
		return parms_;
	}
	
	/**
	 * returns user that initiated task.
	 */
	protected String getStartUser()
	{
		return startUserid_;
	}
	
	/**
	 * Keys and values must be Strings. Each pair becomes one row under the task's key, and any
	 * insert not affecting exactly one row throws 1412, so add rolls everything back.
	 */
	private void addParms(WCDBConnection conn, Hashtable parms) throws WCServerException
	{
		WCDBQuery query = new WCDBQuery();
		
		if (parms != null)
		{
			Enumeration keys = parms.keys();
			while (keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				String value = (String)parms.get(key);
				query.setInteger(0, event_.getCompanyId());
				query.setString(1, event_.getClassCode());
				query.setString(2, filter_);
				query.setString(3, key);
				query.setString(4, value);
				if (1 != query.executeUpdate(conn, INSERT_TASK_PARM, false))
					throw new WCServerException(query.getLastStatement(), 1412);
			}
		}
	}
}
