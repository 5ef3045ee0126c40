/*
 * Runs one task's event class on its own thread and reports the outcome back to the task. The
 * constructor settles the parameters, the filter ("*" when blank), the loaded class and the retry
 * settings. run() makes a fresh event object for each attempt and registers the thread with the
 * logger and company factory around it. It turns exceptions into result codes, retries while a
 * WCEventException asks for it, and finally calls setDone on the task unless setStopped already
 * did. setRunning must be called before start, because run reads the start userid from running_.
 */
package exs.event;

import exc.com.WCUtil;

import exs.pay.WCBatchReport;
import exs.serv.WCCompanyFactory;
import exs.serv.WCLogObserver;
import exs.serv.WCLogger;
import exs.serv.WCServerException;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Proxy started when submitting anything for execution.
 */

public class  WCEventProxy extends java.lang.Thread
	{
	private static final String EVENT_NAME		= "eventName_";
	private static final String RUN_DATE		= "runDate_";
	private static final String DEBUG			= "debug_";
	/**
	 * Set by shutdown() and checked by the retry loop, so no new attempt starts after a shutdown.
	 */
	private boolean shutdown_ = false;
	private WCEvent		callbackEvent_;
	private Class		eventClass_;
	private WCEventInt	eventObject_;
	private Hashtable	eventParms_;
	private int			lastRunResult_;
	private Throwable	lastRunException_;
	private int			retryCount_;				// maximum number of runs when a failure asks for a retry
	private long		retryWaitMilli_;			// wait time in milliseconds between retries
	/**
	 * When true, run's final block skips setDone, because setStopped has already reported the
	 * stop.
	 */
	private boolean		fStopped_ = false;
	private boolean		fDebug_ = false;
	private WCEventNotifyInt    tell_;
	private String				filter_;
	/**
	 * Stays null until setRunning is called, and run dereferences it.
	 */
	private WCEventRunning		running_ = null;
	private WCLogObserver		log_ = null;

	private static final boolean debug = false;

	public WCEventProxy(
			ThreadGroup 		threadGroup,
			WCEvent				event, 
			Hashtable			parms,
			WCEventNotifyInt	tell,
			String				filter)
		throws WCServerException
		{
		super(threadGroup, event.getName());
		
		callbackEvent_ = event;
			
		// Null or empty parms fall back to the event's defaults.
		if (parms != null && !parms.isEmpty())
			eventParms_ = parms;
		else 
			eventParms_ = event.getDefaultParms();

		tell_ = tell;
		
		// A whitespace-only filter also becomes "*". WCEventProxySet.stop matches proxies by
		// equals on this value.
		if ((filter != null) && (filter.trim().length() > 0))
			filter_ = filter;
		else
			filter_ = "*";

		// Throws WCServerException when the class cannot be loaded, so no proxy is built for it.
		eventClass_ = loadClass(event.getClassName());
		retryCount_ = event.getRetryCount();
		// Example: a 5-minute wait gives 5 * 60 * 1000 = 300000 ms.
		retryWaitMilli_ = event.getRetryWaitMinutes() * 60 * 1000;
		}

	public void run()
	{
		// Result state is reset at the start of every run.
		fStopped_ = false;
		lastRunException_ = null;
		lastRunResult_    = 0;
		
		try
		{
			boolean retry = false;
			int attempt = 0;
			
			// One observer collects the log of all attempts and is handed to setDone at the end.
			log_ = new WCLogObserver(10000);
			do 
			{
				retry = false;
				try
				{
					// Registration is repeated on each attempt, because the finally block
					// unregisters after every attempt.
					WCLogger.registerObserver(Thread.currentThread(), log_);
					dbg("Event " + callbackEvent_.toString() + " starting.");
					WCCompanyFactory.instance().register(callbackEvent_.getCompanyId(), Thread.currentThread());
					// A new event object is created for each attempt. The WCEventInt class is
					// looked up once and cached in eventIntClass.
					eventObject_ = (WCEventInt)WCUtil.newObject(eventClass_.getName(), eventIntClass == null ? (eventIntClass = classForName("exs.event.WCEventInt")) : eventIntClass);
					logParms();
					lastRunResult_ = eventObject_.execute(running_.getStartUserid(), eventParms_, callbackEvent_.getRunDate(), callbackEvent_.getDebug());
				} 
				catch(WCEventException e)
				{
					lastRunException_ = e;
					lastRunResult_ = e.getResultCode();
					// Only a WCEventException can ask for a retry. Every other failure leaves
					// retry false, which ends the loop.
					retry = e.getRetry();
					WCLogger.errorLog( this, "Event Class=" + eventClass_.getName() + " ended with rc=" + Integer.toString(lastRunResult_) +
							". Exception:" + e.getMessage());
				}
				catch(RuntimeException e)
				{
					lastRunException_ = e;
					lastRunResult_ = 51;
					WCLogger.errorLog( this, e, "Event Class=" + eventClass_.getName() );					
				}
				catch(Exception e)
				{
					lastRunException_ = e;
					lastRunResult_ = -1;
					WCLogger.errorLog( this, "Event Class=" + eventClass_.getName() + " Exception:" + e.getMessage() );				}
				catch(java.lang.Throwable t)
				{
					// When the stop comes through setStopped followed by Thread.stop,
					// lastRunResult_ is already 1600. The ThreadDeath is then treated as an admin
					// stop and cleanup runs, instead of an error being recorded.
					if ((lastRunResult_ == 1600) && (t instanceof java.lang.ThreadDeath) )
					{
						WCLogger.infoLog( this, "Thread successfully stopped by admin." );

						cleanup();
					}
					else 
					{
						lastRunException_ = t;
						lastRunResult_ = 56;
						WCLogger.errorLog( this, t, "Error=" + t.toString() + " Event Class=" + eventClass_.getName(), "Task: Unexpected Java Error" );
					}
				}
				finally
				{
					unregisterThread();
				}
				
				attempt++;
				
			    // Example: with retryCount_ = 3, attempts 1 and 2 may wait and retry, and attempt
			    // 3 ends the loop. A count of 0 or 1 gives a single run.
			    if ( (attempt < retryCount_) && retry )
				{
					WCLogger.infoLog( this, "Retry attempt " + Integer.toString(attempt) + ". Waiting " + Long.toString(retryWaitMilli_) +
					" before re-running " + eventClass_.getName() );
					// The wait happens before shutdown_ is checked in the loop condition, so a
					// shutdown during the wait takes effect once the sleep returns.
					WCUtil.sleep(retryWaitMilli_);
				}
			} while ((attempt < retryCount_) && shutdown_ == false && retry);
		}
		finally
		{
			WCBatchReport[] rpts = null;
			
			// Reports are read before the event object reference is cleared below.
			if ( eventObject_ instanceof WCEventIntReport)
				rpts =  ((WCEventIntReport)eventObject_).getReports();
			
			// Drop the reference to the event object.

			synchronized(this)
				{
				// Holds the same lock as shutdown(), so shutdown sees either the live object or
				// null.
				eventObject_ = null;
				}

			dbg("Event " + callbackEvent_.toString() + " is done.");

			try
			{
				// The result code and the exception message are passed on, with "" when the run
				// ended without an exception.
				if (fStopped_ == false)
					callbackEvent_.setDone(this, lastRunResult_, ((lastRunException_ != null) ? lastRunException_.getMessage() : ""), log_, rpts, tell_, running_);
			}	
			catch(WCServerException e)
			{
				WCLogger.errorLog( this, "Error notifying callback task. Message=" + e.getMessage() );
			}
			finally
			{
				log_ = null;
			}
		}
	}
	
	/**
	*sets the running-state object passed to the event when it is done
	*/
	protected void setRunning(WCEventRunning eventRunning)
	{
		running_ = eventRunning;		
	}

	/**
	*logs parms passed into task..
	*/
	protected void logParms()
	{
		StringBuffer str = new StringBuffer(256);
		
		// Example output: "Name (a=1,b=null)". Keys appear in Hashtable enumeration order.
		if (eventParms_.size() > 0)
		{
			Enumeration 	parms = eventParms_.keys();
			int				cnt = 0;
			
			str.append(callbackEvent_.getName() + " (");
			while (parms.hasMoreElements())
			{
				if (cnt > 0)
					str.append(",");
				
				String parmName = (String)parms.nextElement();
				Object parm = eventParms_.get(parmName);
				str.append(parmName);
				str.append("=");
				if (parm != null)
					str.append(parm.toString());
				else
					str.append("null");
				cnt++;
			}
			str.append(")");
		}
		else 
			str.append(callbackEvent_.getName() + " (no parms)");
		
		WCLogger.infoLog( this, str.toString() );
	}
	
	/**
	*returns the task this proxy runs
	*/
	protected WCEvent getEvent()
	{
		return callbackEvent_;
	}

	/**
	*returns the filter for this task
	*/
	protected String getFilter()
	{
		return filter_;
	}
	
	/**
	*marks the task as stopped and notifies the callback event
	*/
	protected void setStopped()
	{
		// Set first, so run's final block does not report the task a second time.
		fStopped_ = true;

		try
		{
			// Let everyone else know the thread, filter is now avail. again
			lastRunResult_ = 1600;
			// lastRunResult_ is set to 1600 just above this call, which is how run's ThreadDeath
			// handler recognises the stop.
			callbackEvent_.setDone(this, 1600, "Stopped by administrator.", log_, null, tell_, running_);
		}
		catch(WCServerException e2)
		{
			WCLogger.errorLog( this, "Error notifying callback task when stopping task. Message=" + e2.getMessage() );
		}
		
	}

	/**
	*tells the task that it's in the process of being gracefully shutdown.
	*/
	protected synchronized void shutdown()
	{
		shutdown_ = true;
		// eventObject_ is null before the first attempt and after run finishes; in those cases
		// only the flag is set.
		if (eventObject_ != null)
			eventObject_.shutdown();
		System.out.println( getClass().getName() + ": got shutdown message.");
	}	

	/**
	*calls the cleanup method if the event class implements WCEventIntCleanup
	*/
	protected void cleanup()
	{
		// Reached from run's ThreadDeath branch, while eventObject_ still holds the stopped
		// object.
		if (eventObject_ != null)
		{
			if (eventObject_ instanceof WCEventIntCleanup )
			{
				try
				{
					WCLogger.infoLog( this, "Calling cleanup method on " + eventObject_.toString());
					((WCEventIntCleanup)eventObject_).cleanup();
				}
				catch(Exception e)
				{
					WCLogger.stackTraceLog(this, e);
				}
			}
		}
	}	

	/**
	 * Loads the class passed in.
	 */
	 
	private Class loadClass(String className) throws WCServerException
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException ce)
		{
			// A missing class maps to 1607. Other runtime failures while loading map to 1606.
			throw new WCServerException(className, 1607);
		}
		catch(RuntimeException re)
		{
			throw new WCServerException(className, re.getMessage(), 1606);	
		}
	}
	
	private void dbg(String message)
	{
		// debug is a constant false, so dbg writes nothing.
		if (debug)
		{
			WCLogger.infoLog( this, message );
		}
	}

	/**
	*unregisters this thread from the company factory and the logger
	*/
	private void unregisterThread()
	{
		// run calls this on its own thread, so this is the same thread that registered itself.
		WCCompanyFactory.instance().unregister(this);
		WCLogger.unregisterObserver(this);
	}

	static Class eventIntClass;

	static Class classForName(String s)
		{
		try
			{		
			return Class.forName(s);
		}
		catch(ClassNotFoundException _ex)
			{
			// The checked exception becomes an unchecked Error.
			throw new NoClassDefFoundError(_ex.getMessage());
		}
	}
	}
