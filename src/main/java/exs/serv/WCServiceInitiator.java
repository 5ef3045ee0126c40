package exs.serv;

//////////////////////////////////////////////////////////////////////////////
//
// CONTAX
//
// Module:             WCServiceInitiator.java - ContaX Service Provider Instantiator
//
// Description:
//  This object is responsible for initiating a service provider.
//
//
//////////////////////////////////////////////////////////////////////////////

public class WCServiceInitiator extends Thread
{
// Instance variable

	private boolean done_ = false;			// true if the init has completed
	private WCBarrier barrier_;				// A barrier object to synchronize the initiation of a service with its
											// calling server object
	private WCService service_;				// A pointer to the service being initiated

//////////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////////

	public WCServiceInitiator(WCBarrier barrier, WCService service)
	{
		barrier_ = barrier;
		service_ = service;

		// The thread name is this class name followed by " : " and the service's thread name.
		setName(String.valueOf(new StringBuffer(String.valueOf(getClass().getName())).append(" : ").append(
			service.getName())));
	}

//////////////////////////////////////////////////////////////////////////////
// Start
//////////////////////////////////////////////////////////////////////////////

	public void run()
	{
		try
		{
// Initialize the service provider

			try
			{
				// Exceptions other than WCServerException propagate after the barrier step and end
				// this thread with done_ still false.
				service_.init();
				service_.setDebug();
				// done_ becomes true only when both init() and setDebug() complete, so isDone()
				// reports false after a failed init.
				done_ = true;
			}
			catch(WCServerException e)
			{
// Log init error

				WCLogger.errorLog(String.valueOf(
					new StringBuffer("Error initializing service ").append(service_.toString()).append(
						" Msg=").append(e.getMessage())));
				System.out.println(String.valueOf(
					new StringBuffer("Error initializing service ").append(service_.toString()).append(
						" Msg=").append(e.getMessage())));
			}
		}
		finally
		{
			// Runs in finally, so the barrier is reached whether or not init succeeded.
			try
			{
// Notify calling server object that the init is now complete

				barrier_.stall();
			}
			catch(InterruptedException e)
			{
				WCLogger.errorLog(String.valueOf(
					new StringBuffer("Service Provider ").append(service_.toString()).append(
						" interrupted.")));
			}
			catch(WCThreadNotRegisteredException e)
			{
				WCLogger.errorLog(String.valueOf(
					new StringBuffer("Service Provider ").append(service_.toString()).append(
						" thread not registered.")));
			}
		}
	}

//////////////////////////////////////////////////////////////////////////////
// getService - Return the associated service
//////////////////////////////////////////////////////////////////////////////

	public WCService getService()
	{
		return(service_);
	}

//////////////////////////////////////////////////////////////////////////////
// getServiceName - Return the name of the associated service
//////////////////////////////////////////////////////////////////////////////

	public String getServiceName()
	{
		return(service_.getName());
	}

//////////////////////////////////////////////////////////////////////////////
// isDone - Has the initiation completed?
//////////////////////////////////////////////////////////////////////////////

	public boolean isDone()
	{
		return(done_);
	}
}

/** End of File */
