/*
 * Defines the storage operations for one user's work-flow queue. WCWorkQueueFactory returns a
 * WCWorkDB or WCWorkFile behind this interface. WCWorkRecord opens a queue and calls add, update
 * and delete with itself.
 */
package exs.wrk;

import exc.client.WCVector;
import exc.com.GRow;

public interface WCWorkQueue
{
	public abstract void add(WCWorkRecord workRec) throws WCWorkFlowException;

	public abstract void close();

	public abstract void delete(WCWorkRecord workRec) throws WCWorkFlowException;

	public abstract WCWorkRecord get(String workId) throws WCWorkFlowException;

	public abstract WCWorkItem getItem(String workId) throws WCWorkFlowException;

	public abstract WCVector getList() throws WCWorkFlowException ;

	public abstract WCVector getList(String type, WCWorkFilterSet filters) throws WCWorkFlowException;

	public abstract String getName();

	public abstract byte[] loadBytes(String workId) throws WCWorkFlowException;

	public abstract GRow loadGRow(WCWorkRecord workRec, String desc) throws WCWorkFlowException;

	public abstract void removeQueue()   throws WCWorkFlowException;
 
	public abstract void update(WCWorkRecord workRec) throws WCWorkFlowException;

	/**
	 * The flag chooses whether the record's update count takes part in the update.
	 */
	public abstract void update(WCWorkRecord workRec, boolean updateCountCheck) throws WCWorkFlowException;
 
}
