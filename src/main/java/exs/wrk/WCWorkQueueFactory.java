/*
 * Picks a work-queue backend by configuration: WCWorkDB when the server is database-configured,
 * otherwise WCWorkFile, either keyed by a queue uid. The userid overload resolves the uid through
 * the directory unless the id is a pool id. The worker overload uses the worker's uid directly.
 * getActiveCompanyList reads the company ids with active records for a queue.
 */
package exs.wrk;

import exc.client.WCWorker;
import exc.com.GRow;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBQuery;
import exs.dir.WCDirEntry;
import exs.dir.WCDirectory;
import exs.dir.WCDirectoryFactory;
import exs.serv.WC;
import exs.serv.WCServerException;
import exs.user.WCUser;

public class WCWorkQueueFactory
{
	public WCWorkQueueFactory()
	{
	}

	public static WCWorkQueue open(String userid, boolean fUpdate) throws WCWorkFlowException
	{
		WCWorkQueue workQueue;
		WCDirectory dir = null;

		try {
			String uid;
			// Pool ids are already queue ids and skip the directory lookup.
			if (!WCUser.isPoolId(userid)) {
				dir = WCDirectoryFactory.create();
				dir.connect();
			
				WCDirEntry entry =  dir.read(userid);
				// The queue is keyed by the directory entry's "uid" attribute, not by the userid
				// passed in.
				uid = entry.getValue("uid");
			}
			else {
				uid = userid;
			}
		
			if (WC.isDBConfig()) {
				workQueue = new WCWorkDB(uid, fUpdate);
			}
			else {
				workQueue = new WCWorkFile(uid, fUpdate);
			}
		}
		catch (WCServerException e) {
			// Server errors keep their message and result code; the directory connection is closed
			// in finally on both success and failure.
			throw new WCWorkFlowException(e.getMessage(), e.getResultCode(), false);
		}
		finally {
			if (dir != null) {
				dir.disconnect();
			}
		}
		return workQueue;
	}

	public static WCWorkQueue open(WCWorker worker, boolean fUpdate) throws WCWorkFlowException
	{
		WCWorkQueue workQueue;
		
		try {
			if (WC.isDBConfig()) {
				workQueue = new WCWorkDB(worker.getUID(), fUpdate);
			}
			else {
				workQueue = new WCWorkFile(worker.getUID(), fUpdate);
			}
		}
		catch (WCServerException e) {
			throw new WCWorkFlowException(e.getMessage(), e.getResultCode(), false);
		}
		return workQueue;
	}
	
	public static int[] getActiveCompanyList(String qid) throws WCServerException
	{
		WCDBConnection conn = null;
		int[] companyList;
		WCDBQuery query = new WCDBQuery();
		
		try {
			conn = WCDBConnFactory.getConnection("db");
	
			String cond = "SELECT DISTINCT(COMPID) FROM WKR WHERE ACTORQID=? AND ACTION='ACTV'";
			query.setString(0, qid);
			GRow result = query.executeSelect(conn, cond);
			// No matching rows gives an empty array, not null.
			companyList = new int[result.count()];
			for (int i = 0; i < result.count(); i++) {
				companyList[i] = (int)result.getRow(i).getNumber(0);				
			}
		}	
		finally {
			// Runs even when the query throws; conn is still null if getConnection itself failed.
			WCDBConnFactory.disconnect(conn);
		}
		return companyList;
	}
}
