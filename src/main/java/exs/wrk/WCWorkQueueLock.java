/*
 * Provides a per-company database lock on a work queue. The owner is identified by the local host
 * address plus the admin port, so two servers on one host using different ports count as different
 * owners. lock returns true only when WCDBUtil.okToRun grants the lock; errors are logged and
 * yield false. Each call opens and releases its own connection.
 */
package exs.wrk;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBUtil;
import exs.serv.WC;
import exs.serv.WCCompany;
import exs.serv.WCLogger;
import exs.serv.WCServerException;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Class that handles queue locking.
 */

public class WCWorkQueueLock
{

	private String serverID_;
	private WCCompany company_;

	public WCWorkQueueLock(WCCompany company) throws WCServerException
	{
		company_ = company;

		try {
			InetAddress localHost = InetAddress.getLocalHost();
			// The owner id is the host address, a colon and the admin port; unlock must present
			// the same id as lock.
			serverID_ = localHost.getHostAddress() + ":" + Integer.toString(WC.getAdminPort());
		}
		catch (UnknownHostException e) {
			throw new WCServerException(toString()+" : " + e.getMessage());
		}
	}

	/**
	 * Lock queue. Return true if the queue lock is successful.
	 */

	public boolean lock(String qid)
	{
		boolean locked = false;
		WCDBConnection conn = null;
		
		try {
			conn = WCDBConnFactory.getConnection(company_.getDBName());
			// Queue ids are upper-cased, so lock and unlock match regardless of the caller's case.
			locked = WCDBUtil.okToRun(conn, qid.toUpperCase(), serverID_);
		}
		catch (Exception e) {
			WCLogger.errorLog(this, "lock: " + e.getMessage());		
		}
		finally {
			WCDBConnFactory.disconnect(conn);		
		}
		return locked;
	}

	public void unlock(String qid)
	{
		WCDBConnection conn = null;
		try {
			conn = WCDBConnFactory.getConnection(company_.getDBName());
			// Failures are only logged, so the caller cannot tell whether the lock was released.
			WCDBUtil.releaseLock(conn, qid.toUpperCase(), serverID_);
		}
		catch (Exception e) {
			WCLogger.errorLog(this, "lock: " + e.getMessage());		
		}
		finally {
			WCDBConnFactory.disconnect(conn);		
		}
	}

}
