package exs.event;

import exs.serv.WCLogger;
import exs.serv.WCMessage;
import exs.serv.WCServerException;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Objects of this class contain a set of WCEventRunning objects for a 
 * particular Task, keyed by filter.
 */
public class WCEventRunningSet {
	private int taskId_;
	private Hashtable eventRunningSet_;
	
	protected WCEventRunningSet (int taskId) {
		taskId_ = taskId;
		eventRunningSet_ = new Hashtable();
	}
	
	/**
	 * Add a WCEventRunning entry. 
	 * @param running
	 */
	protected void add (WCEventRunning running) {
		if (running != null) {
			// Entries are keyed by filter, so adding a second entry with the same filter replaces
			// the first. getFilter never returns null.
			eventRunningSet_.put (running.getFilter(), running);
		}
	}
	
	/**
	 * Clear all running events that were started by this server.
	 */
	protected void clearRunningEvents () {
		Enumeration e = eventRunningSet_.elements();
		
		while (e.hasMoreElements()) {
			try {
				WCEventRunning running = (WCEventRunning) e.nextElement();
				if (running != null) {
					// Only events started by this server are completed. Entries owned by other
					// servers stay in the set.
					if (running.isStartedByThisServer()) {
						// The entry is completed with code 1603, no log, no reports and maxHistory
						// -1.
						running.setCompleted 
							(1603,
							 WCMessage.getMessage 
							 	(1603, ""),
							 null, -1, null);
						// The entry is removed only when setCompleted did not throw. A failure is
						// logged and the loop goes on with the next entry.
						eventRunningSet_.remove (running.getFilter());
					}
				}
			} catch (WCServerException ex) {
				WCLogger.errorLog (this, "clearRunningTasks: "
					+ ex.getMessage());
			}
		}
	}
	
	/**
	 * Get WCEventRunning instance.
	 * @param filter String
	 * @return WCEventRunning entry or null if it has not been added.
	 */
	protected WCEventRunning get (String filter) {
		WCEventRunning running = null;
		// Hashtable.get throws on a null key, so a null filter yields null instead.
		if (filter != null) {
			running = (WCEventRunning) eventRunningSet_.get (filter);
		}
		return running;
	}
	
	/**
	 * Get the Task's identifier.
	 * @return int
	 */
	protected int getTaskId () {
		return taskId_;
	}
	
	/**
	 * Ask if running.
	 * @param filter String
	 * @return boolean true to indicate running.
	 */
	protected boolean isRunning (String filter) {
		boolean fRunning = false;
		// A null filter or an unknown filter reports not running.
		if (filter != null) {
			WCEventRunning running = 
				(WCEventRunning) eventRunningSet_.get (filter);
			if (running != null) {
				fRunning = running.isRunning();
			}
		}
		return fRunning;
	}
	
	/**
	 * Remove entry.
	 * @param running
	 */
	protected void remove (WCEventRunning running) {
		if (running != null) {
			eventRunningSet_.remove (running.getFilter());
		}
	}
	
	/**
	 * Get the number of elements in this set.
	 * @return int
	 */
	protected int size () {
		return eventRunningSet_.size();
	}

}
