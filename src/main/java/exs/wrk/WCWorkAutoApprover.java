package exs.wrk;

import exc.com.GRow;
import exc.com.WCBufferedStream;

import exs.io.WCIOException;
import exs.serv.WC;
import exs.serv.WCCompany;
import exs.serv.WCCompanyFactory;
import exs.serv.WCLogger;
import exs.serv.WCRecoverable;
import exs.serv.WCServerException;
import exs.serv.WCTransactionException;

import java.io.IOException;

/**
 * Automatic workflow processor.  This is a kernel thread that periodically processes the
 * workflow of each active company.
 * <p>For each company, the work queue lock is obtained and the processing is performed.
 */
public abstract class WCWorkAutoApprover extends Thread implements WCRecoverable {
    
    /**
     * Static, so setDebug on one processor turns debugging on or off for all of them.
     */
    protected static boolean debug_ = false;

    /**
     * Set by shutdown and read only after each wait.
     */
    private boolean stopping_ = false;
    private int interval_; 
    protected String userid_; 
    
    /**
     * Create an <CODE>WCWorkAutoApprover</CODE> object.
     */
    public WCWorkAutoApprover() {
	String name = getClass().getName();
    }
    public void init(GRow row) throws WCServerException {
	// Row offset 0 holds the user id and offset 3 the interval in minutes.
	userid_ = row.getText(0);
    //if a server, set the interval based on the parameter in the row (1 minute when it is zero),
    //otherwise set the interval to be 10 seconds.
	if (WC.isServerMode(0)) {
	    // Minutes to milliseconds, truncated by the cast, e.g. 2.5 gives 150000.
	    interval_ = (int) (row.getNumber(3) * 60 * 1000);
	    if (interval_ == 0) {
		interval_ = 60 * 1000;
	    }
	} else {
	    // Outside server mode the interval in the row is ignored.
	    interval_ = 10 * 1000;
	}
	
	// compress the file associated with this object
	if (!WC.isDBConfig()) {
	    String filename = WCWorkFile.getWorkFileName(userid_);
	    try {
		WCWorkFile.compress(filename);
	    } catch (WCIOException iex) {
		throw new WCWorkFlowException(this, "compress", iex.getMessage(), 
		    filename, 1201, iex.getResultCode());
	    } catch (IOException ex) {
		throw new WCWorkFlowException(this, "compress", ex.getMessage(),
		    filename, 1201);
	    }
	}
    }
    /**
     * Stopping indicates whether a shutdown has been initiated for this processor.
     * @return <CODE>boolean</CODE> true if a shutdown is being processed.
     */
    public boolean isStopping() {
        return stopping_;
    }

    /**
     * Process is the action fired for each company while the work queue lock is held.
     * @throws WCServerException is thrown upon a workflow issue.
     */
    public abstract void process() throws WCServerException;

    /**
     * Recover all transactions that were processed before the server stopped normally or abnormally.
     */
    public abstract void recover();
    
    /**
     * Execute the process until it is stopping.  For each active company, the work queue lock
     * is obtained and the process is run; then it waits for the configured interval.
     */
    public void run() {	
	boolean completed = false;
	WCCompany company = null;

	do {
	    try {
		WCCompanyFactory factory = WCCompanyFactory.instance();
		// The list is fetched on every pass, so companies that become active later are picked up
		// on the next one.
		int[] ids = WCWorkQueueFactory.getActiveCompanyList(userid_);
		for (int idx = 0; idx < ids.length; idx++) {
		    company = factory.get(ids[idx]);
		    WCWorkQueueLock lock = getWorkQueueLock(company);
		    try {
			// Registering the thread lets code in process() find this company by the current
			// thread, as WCWorkAccumSet does.
			factory.register(company.getId(), Thread.currentThread());
			// If the lock is held elsewhere, this company is skipped until the next pass.
			if (lock.lock(userid_)) {
			    process();
			}
		    } catch (RuntimeException ex) {
			WCLogger.stackTraceLog(this, ex);
		    } catch (WCServerException ex) {
			WCLogger.errorLogMail(this, "Workflow Error", ex.getMessage());
		    } finally {
			// unlock and unregister run even when the lock was not obtained or process() failed.
			lock.unlock(userid_);
			factory.unregister(Thread.currentThread());
		    }
		}
	    } catch (Exception ex) {
		WCLogger.stackTraceLog(this, ex);
	    }
	    // wait for the interval and the process again
	    synchronized (this) {
		try {
		    this.wait(interval_);			
		} catch (InterruptedException ex) {
		    // ignored; the loop checks whether it is stopping
		}
	    }
	    // Stopping is checked only after the wait, so at least one pass always runs. A shutdown
	    // takes effect after the current pass and its wait.
	    completed = isStopping();
	} while (!completed);
    }
    /**
     * Shutdown the automatic processor by indicating that is stopping.  The processor stops
     * after its current pass.
     */
    public void shutdown() {
        // No notify here, so the thread keeps waiting until the interval ends or commit() is
        // called.
        stopping_ = true;
    }
    /**
     * Return this as a string.  This will return the name of the class instantiated for this
     * entity.
     * @return <CODE>String</CODE> the name of the class.
     */
    public String toString() {
        return getClass().getName();
    }

    /**
     * Return the implementation of the Work Queue lock for this handler in a standard configuration.
     * @param company the company to return a work queue lock for
     * @return <CODE>WCWorkQueueLock</CODE> object
     */
    public WCWorkQueueLock getWorkQueueLock(WCCompany company) throws WCServerException {
        // Subclasses may override this to supply a different lock.
        return new WCWorkQueueLock(company);
    }
    /**
     * Log the data only when the <CODE>debug</CODE> flag has been set to 
     * <CODE>true</CODE>.
     * @param data the message to log.
     */
    protected void debug(String data) {
	if (debug_) {
	    WCLogger.debugLog(this, data);
	}
    }

    /**
     * Set the state of the debug flag.
     * @param on indicates whether debug is on or not.
     */
    protected void setDebug(boolean on) {
	debug_ = on;
    }

    /**
     * Register the company to be processed in the process.
     * @return <CODE>WCCompany</CODE> the company object registered with the system id.
     * @throws WCServerException is thrown if the company cannot be registered.
     */
    private WCCompany registerCompany() throws WCServerException {
	// Registers company 0 against this thread object.
	return WCCompanyFactory.instance().register(0, this);
    }

    /**
     * Cleanup after the automatic approver has shutdown.  This is not implemented in this module.
     */
    public void cleanup() {
    }
    
    /**
     * Free any resources within this entity.  This is not implemented in this module.
     */
    public void freeResources() {
    }

    /**
     * Commit wakes up the waiting processor thread so it runs its next pass.
     * @throws WCTransactionException is declared by the interface.
     */
    public void commit() throws WCTransactionException {
	// notify must be called while holding the monitor, otherwise Java throws
	// IllegalMonitorStateException.
	synchronized (this) {
	    notify();
	}
    }
    
    /**
     * Rollback any transactions that were being processed.  Currently this
     * process is not being implemented.
     * @throws WCTransactionException this occurs when a rollback cannot be performed
     */
    public void rollback() throws WCTransactionException {
    }

    /**
     * Load the state from a buffered stream.  This is not implemented in this module.
     * @param buffer buffer encapsulating a buffer of bytes.
     * @throws WCTransactionException The exception can occur if an error occurs while attempting to 
     * reset the state.
     */
    public void fromStream(WCBufferedStream buffer) throws WCTransactionException {
    }
    
    /**
     * Save the automatic approver's state to a buffered stream.
     * @return WCBufferedStream 
     */
    public WCBufferedStream toStream() {
	// No state is saved; an empty stream is returned.
	return new WCBufferedStream();
    }

    /**
     * Undo an action.  This is not implemented in this module.
     * @param action the action to undo.
     * @param before the before image as an array of bytes.
     * @param after the after image as an array of bytes.
     */
    public void undo(String action, byte[] before, byte[] after) throws WCTransactionException {
    }
}
