package exs.event;

import exs.serv.WC;
import exs.serv.WCServerException;

import java.util.Hashtable;
import java.util.Vector;

/**
* Container for proxies
*/
public class  WCEventProxySet
	{
	/**
	* To hold proxies
	*/
	private Vector 		proxySet_ = new Vector();
	private WCEvent		event_;

	/**
	* Constructor
	*/
	protected WCEventProxySet(WCEvent event)
		{
		event_ = event;
		}

	/**
	* Creates an event proxy.
	*/
	protected WCEventProxy create(
			Hashtable			parms,
			WCEventNotifyInt	eventNotify,
			String				filter )
		throws WCServerException
		{
		int	maxThreads = WCEventService.instance().getMaxThreads();

		ThreadGroup	threadGroup = WCEventService.instance().getEventThreadGroup();
		// The new proxy is not started yet. It is refused when the active count already
		// reaches maxThreads.
		if (threadGroup.activeCount() >= maxThreads)
			throw new WCServerException(event_.getName(), Integer.toString(maxThreads), 1610);

		WCEventProxy eventProxy = new WCEventProxy(threadGroup, event_, parms, eventNotify, filter);
		proxySet_.addElement(eventProxy);
		return eventProxy;
		}


	/**
	*remove proxy from list
	*/
	protected void remove(WCEventProxy eventProxy)
		{
		proxySet_.removeElement(eventProxy);
		}

	/**
	*loop thru all proxies..and try to shutdown..
	*/		
	protected void shutdownAll()
		{
		for(int i=0; i < proxySet_.size(); i++)
			{
			WCEventProxy proxy = (WCEventProxy)proxySet_.elementAt(i);
			proxy.shutdown();
			}
		}


	/**
	*stops a running task
	@param filter - For the task we want to stop
	*/		
	protected void stop(String filter) throws WCServerException
		{
		boolean fStopped = false;
		
		if ((filter == null) || (filter.length() == 0))
			filter = "*";
		
		// The run may have been started by an earlier copy of this task (the company's tasks are
		// loaded again after a change), so the proxies of every copy are searched: the running
		// threads of the proxy group. Only the first match is stopped.
		ThreadGroup	threadGroup = WCEventService.instance().getEventThreadGroup();
		Thread[]	threads = new Thread[threadGroup.activeCount() + 1];
		for(int i=threadGroup.enumerate(threads)-1; i>=0; --i)
			{
			WCEventProxy proxy = (threads[i] instanceof WCEventProxy) ? (WCEventProxy)threads[i] : null;
			if ((proxy != null) && proxy.getEvent().getCompanyId() == event_.getCompanyId()
				&& proxy.getEvent().getTaskId() == event_.getTaskId() && proxy.getFilter().equals(filter))
				{
				// setStopped must come before stop() so the proxy's ThreadDeath handler sees code
				// 1600.
				proxy.setStopped();
				proxy.stop();
				proxySet_.removeElement(proxy);
				fStopped = true;
				break;
				}
			}

		// If the task wasn't running check to see if waiting in the queue; neither is 1620
			
		if (fStopped == false)
			{
			// See if task is waiting in queue
			
			if (!WC.isSettingEnabled("TASK_QUEUE") || !WCEventQueueManager.instance().remove(event_, filter))
				{
				throw new WCEventException(event_.getName(), 1620);
				}
			}
		}
}
