package exs.serv;

import exc.com.GRow;
import exc.com.WCCreateObjectException;
import exc.com.WCDate;
import exc.com.WCUtil;

import exs.cfg.R;
import exs.cfg.WCRegistry;
import exs.dir.WCDirEntry;
import exs.proc.WCProcletSecurityManager;
import exs.user.WCUser;
import exs.user.WCUserFactory;
import exs.util.WCQueue;
import exs.util.WCTimer;
import exs.util.WCTimerSet;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This service manages user sessions and runs proclets.
 *
 * @see exs.serv.WCService
 */
public class WCProcletService extends WCService {

	/**
	 * Set by run() before it starts the proxies, so shutdown() can tell whether the accept loop
	 * will close the server socket itself.
	 */
	private boolean fRunning_ = false;
	private static final long HOUR_MILLIS = 3600000L;
	private static final int MAX_COMM_ERRORS = 30; // Max number of accept errors before the service stops.
	private WCQueue requestQ_;
	private int port_;
	private ServerSocket svrSocket_ = null;
	private WCTimerSet timerSet_;
	private static Vector proxys_; // Vector<WCProcletProxy>
	private static int connNum_; // connection count (# connections made).
	private static long startMilli_;
	private static int hitsPerMinute_;
	private static WCCache sessions_;
	private static WCProcletService singleton_;
	private String name_ = this.getClass().getName();
	private WCRegistry reg_ ;
	private static int timeout_; // Server timeout in minutes.
	private static int clientTimeoutSeconds_; // Time in seconds before clients expire.
	private static String customProcletSecurityManager_;
	private static String securityClassName_;
	static Class procletSecurityManagerClass_, procletClass_, securityClass_;

	/**
	 * Constructor for WCProcletService
	 */
	public WCProcletService() {
		super();
		// instance() returns whichever WCProcletService was constructed last.
		singleton_ = this;
	}

	/**
	 * Initialize the object.
	 */
	public void init() throws WCServerException {
		// The registry is read before super.init(), so reg_ is already set during the parent's
		// initialization.
		reg_ = WC.getRegistry();
		super.init();
		GRow attr = reg_.getRow("SERVICES","PRC","ATTRS");
		
		timeout_ = (int) attr.getNumber(R.PRC_SESSION_TIMEOUT);
		timeout_ = (timeout_ == 0) ? 15 : timeout_; // Set default timeout if necessary.
		WCLogger.infoLog (this, "Server timeout value="+timeout_+" minutes.");
		
		// The registry holds this value in minutes; a zero gives 30 minutes, and it is stored in
		// seconds, e.g. 30 * 60 = 1800.
		clientTimeoutSeconds_ = (int) attr.getNumber(R.PRC_CLIENT_TIMEOUT);
		if (clientTimeoutSeconds_ == 0)
			clientTimeoutSeconds_ = 30; // Default timeout value in minutes.
		WCLogger.infoLog (this, "Client timeout value="+clientTimeoutSeconds_+" minutes.");
		clientTimeoutSeconds_ = clientTimeoutSeconds_ * 60; // Convert to seconds.

		sessions_ = new WCCache ("Sessions", 1000, timeout_);
		// A zero or negative count gives 10 proxies.
		int procletCount = (int) attr.getNumber(R.PRC_PROCLET_THREADS);
		if (procletCount <= 0)
			procletCount = 10;

		// Initialize Vector as large as the number of proclet proxy objects.
		proxys_ = new Vector(procletCount);
		requestQ_ = new WCQueue();
		GRow svr = reg_.getRow("SERVER");
		port_ = getClientPort();
		WCLogger.infoLog(this,"client port="+port_);
		System.out.println("WCProcletService: client port="+port_);
		securityClassName_ = svr.getText(R.SVR_SECURITY_CLASS);

		// Create the proclet proxies and proclets.
		try {
			// The transaction is committed in the finally block even when creating the proxies
			// throws.
			WCRecoveryService.startTrans (Thread.currentThread()); // Make sure a connection is available.
			createProcletProxys (securityClassName_);
		}
		finally {
			WCRecoveryService.commit (Thread.currentThread());
		}

		// Create the server socket.
		try {
			svrSocket_ = new ServerSocket(port_); // Creates the server socket.
			// accept() returns at least every 3 seconds, so the loop checks isStopping() and
			// notices a shutdown within about that time.
			svrSocket_.setSoTimeout(3000); // Set socket timeout to 3 seconds.
		}
		catch(IOException e) {
			throw new WCServerException(this.toString()+" open socket error="+e.getMessage());
		}
	} // End init.

	public void recover() {
	} // end of method

	/**
	 * This thread runs the client services.
	 * It starts the proclet proxies, then accepts client connections
	 * and puts them on the request queue shared by the proxies,
	 * until the service is stopping.
	 */
	public void run() {
		Socket s = null; // s is null when no connection was accepted.
		fRunning_ = true;

		// Start the proclet proxys.
		for (int i = 0; i < proxys_.capacity(); i++) {
			WCProcletProxy proxy = (WCProcletProxy) proxys_.elementAt(i);
			proxy.start();
			WCLogger.infoLog(this,"Started proclet proxy "+i);
		}

		int errCount = 0; // Number of tcp/ip errors.
		startMilli_ = System.currentTimeMillis(); // Store the server start time.

		long errorTimeMillis = System.currentTimeMillis(); // Error time from server socket.
		while (! isStopping()) {
			try {
				// Reset on every pass, so the check after the try tells whether this pass accepted
				// a connection.
				s = null;
				s = svrSocket_.accept(); // Time out after 3 seconds.
				// Pre-increment, so the first connection is numbered 1; connNum_ is also the total
				// used by getHitsPerMinute().
				WCConnection conn = new WCConnection (s, ++ connNum_);
				requestQ_.add(conn);
				WCLogger.infoLog(this,"accepted socket for conn="+conn.getNumber()+" remote "+s.getInetAddress().toString()+":"+s.getPort()+" (queue size="+requestQ_.getSize()+")");
			} catch(InterruptedIOException e) { // accept timeout is OK, don't count as error.
			} catch(IOException e) {
				errCount++; // Inc # of accept errors.
				WCLogger.errorLog(this,"tcp/ip error="+e.getMessage()+" error count="+errCount);
				long currentTimeMillis = System.currentTimeMillis();
				// The window is only checked when an error occurs. More than 30 errors within one
				// hour of the window start stop the service; the first error after the hour resets
				// the count to 0 and is not counted.
				if ((currentTimeMillis - errorTimeMillis) > HOUR_MILLIS) { // Total error time > 1 hour?
					errorTimeMillis = currentTimeMillis;
					WCLogger.infoLog(this,"Hour exceeded, resetting error time to current time and error count from "+errCount+" to 0.");
					errCount = 0;
				}
				if (errCount > MAX_COMM_ERRORS) {
					WCLogger.errorLog(this,"Maximum ("+MAX_COMM_ERRORS+") ServerSocket errors exceeded.");
					for (int i = 0; i < proxys_.size(); i++) {
						requestQ_.add("$$$shutdown$$$");
					}
					break;
				}
			}
			// Proxies are restarted when more than the just accepted connection is waiting, or
			// when nothing was accepted this pass and the queue is still not empty; not once
			// stopping, when the queue holds the proxies' stop requests.
			if (!isStopping() && (requestQ_.getSize() > 1 || (s == null && requestQ_.getSize() > 0))) {
				resurrectDeadProclets();
			}
			Thread.yield(); // Allow another thread to run.
		} // end of loop

		// Close the server socket and collect timer data.
		try {
			if (svrSocket_ != null) {
				svrSocket_.close(); // Close server port-listen socket.
			}
		}
		catch(IOException e) {
			WCLogger.errorLog(this,"close socket error="+e+" tcp/ip error.");
		}
		// Timings must be collected before checkProclets(), which clears the references to stopped
		// proxies and would drop their timers.
		timerSet_ = getTimings();
		checkProclets();
		WCLogger.infoLog(this.toString()+" is stopped.");
	} // end of method

	public static WCProcletService instance() {
		return singleton_;
	}

	/**
	 * Get the client port for the client connections
	 * @return clientport
	 */
	public static int getClientPort() {
		// Default: from server global registry
		GRow svr = WC.getRegistry().getRow("SERVER");
		int port = (int) svr.getNumber(R.SVR_PORT); // Get the port number on which to listen for client connections.

		// Overridden by a positive "clientport" server property
		String clientport;
		if ((clientport = WC.getServer().getProperties().getProperty("clientport")) != null) {
			// Only a positive "clientport" property replaces the registry port.
			if (WCUtil.str2int(clientport)> 0) port = WCUtil.str2int(clientport);
		}

		return port;
	}

	/**
	 * Gets the number of queued requests beyond the proclet proxies that are not processing.
	 */
	protected int getConnectionBacklog() {
		int available = 0; // Count of available proclets.
		for (int i=0; i < proxys_.size(); i++) {
			WCProcletProxy proxy = (WCProcletProxy) proxys_.elementAt(i);
			if (!proxy.isProcessing()) {
				available++;
			}
		}
		// Backlog is queued requests minus idle proxies, never below 0; e.g. 5 queued and 3 idle
		// gives 2.
		int backlog = requestQ_.getSize() - available;
		if (backlog < 0)
			backlog = 0;
		return backlog;
	} // end of method

	/**
	 * Gets the number of hits per minute since start time.
	 */
	public static int getHitsPerMinute() {
		long now = System.currentTimeMillis();
		// Minutes since run() started; e.g. 120 connections in 4 minutes gives 30. With zero
		// elapsed time the double division gives Infinity, which the int cast turns into
		// Integer.MAX_VALUE.
		double elapsed = now - startMilli_;
		elapsed = elapsed / (1000 * 60);
		return (int) (connNum_ / elapsed);
	} // end of method

	/**
	 * Returns the number of sessions in the session cache.
	 */
	public static int getSessionCount() {
		return (sessions_ != null) ? sessions_.count() : 0;
	} // end of method

	/**
	 * Returns timers for all the proclets processed by this service.
	 */
	public static WCTimerSet getTimings() {
		WCTimerSet timings = null; // null if there are no proxies.
		if (proxys_ != null) {
			WCTimerSet[] set = new WCTimerSet[proxys_.size()];
			for (int i = 0; i < set.length; i++) {
				WCProcletProxy proxy = (WCProcletProxy) proxys_.elementAt(i);
				if (proxy != null) {
					// Slots for proxies cleared by checkProclets() stay null in the array passed
					// to merge.
					set[i] = proxy.getTimerSet();
				}
			}
			timings = WCTimerSet.merge(set);
		}
		return timings;
	} // end of method

	/**
	 * Create a session.
	 */
	public static WCSession create(String userid,
		WCDirEntry dirEntry, boolean fAuthenticated)
		throws WCServerException {
		WCUser user;
		// A directory entry takes precedence over the userid. init() must have created the session
		// cache first.
		if (dirEntry != null) {
			user = WCUserFactory.instance().getUser (dirEntry);
		}
		else {
			user = WCUserFactory.instance().getUser (userid);
		}
		WCSession session = new WCSession(user);
		session.setAuthenticated(fAuthenticated);
		sessions_.put (session.getId(), session); // Store session object in cache.
		return session;
	} // end of method

	/**
	 * Remove a session by sessionId.
	 */
	public void remove(String id) {
		sessions_.remove(id);
	} // end of method

	/**
	 * Get a session by id. Looks in session table.
	 * The userid must match the session's userid, so that
	 * a session id alone is not enough to use a session.
	 */
	public static WCSession getSession(String sessionId, String userid) {
		WCSession session = (WCSession) sessions_.get(sessionId);
		// userid must be non-null whenever a session is found. The comparison ignores case.
		if (session != null && !userid.equalsIgnoreCase(session.getUserid())) {
			session = null; // Userid does not match.
		}
		return session;
	} // end of method

	/**
	 * Returns the client timeout in seconds.
	 */
	public static int getClientTimeout() {
		return clientTimeoutSeconds_;
	} // end of method

	/**
	 * Create a new proclet security manager. Use either the custom version (if available)
	 * or the default base class version.
	 */
	private WCProcletSecurityManager createProcletSecurityManager()
		throws WCServerException {
		// Without a custom class, use the default security manager.
		WCProcletSecurityManager mgr = null;
		if (customProcletSecurityManager_ == null) {
			mgr = new WCProcletSecurityManager();
		}
		else {
			// Else, use the custom security manager.
			try {
				// The base class is looked up once and cached in procletSecurityManagerClass_.
				mgr = (WCProcletSecurityManager) WCUtil.newObject(customProcletSecurityManager_,
					(procletSecurityManagerClass_ == null) ? 
						(procletSecurityManagerClass_ = classForName("exs.proc.WCProcletSecurityManager")) : 
						procletSecurityManagerClass_);
			}
			catch(Exception e) {
				throw new WCServerException(
					"WCProcletService.createProcletSecurityManager: className="+customProcletSecurityManager_+
					" message="+e.getMessage());
			}
		}
		return mgr;
	} // end of method

	/**
	 * Sets a custom proclet security manager class, after checking
	 * that it can be instantiated.
	 */
	public static void setProcletSecurityManager(String className)
		throws WCServerException {
		try {
			WCProcletSecurityManager mgr = (WCProcletSecurityManager) WCUtil.newObject(className,
				(procletSecurityManagerClass_ == null) ? 
						(procletSecurityManagerClass_ = classForName("exs.proc.WCProcletSecurityManager")) : 
						procletSecurityManagerClass_);
			// Only reached when the object could be created. After a failure the previous class
			// name stays in effect. The test object itself is discarded.
			customProcletSecurityManager_ = className;
		}
		catch(Exception e) {
			throw new WCServerException(
				"WCProcletService.setProcletSecurityManager: className="+className+
				" message="+e.getMessage());
		}
	} // end of method

	/**
	 * Stop this service. Add a shutdown request to the queue
	 * for each proclet proxy. Calls parent to set the stopping state.
	 */
	public void shutdown() {
		super.shutdown();
		// Add shutdown request for each proclet proxy on the queue.
		for (int i=0; i < proxys_.size(); i++) {
			requestQ_.add("$$$shutdown$$$");
		}
		WCLogger.infoLog(this,"Added "+proxys_.size()+" shutdown requests to Queue.");
		// When run() is active, its loop closes the socket after it sees the stopping state.
		if (!fRunning_) { // If not running, must force server socket shutdown.
			if (svrSocket_ != null) {
				try {
					svrSocket_.close(); // Close server port-listen socket.
				}
				catch(IOException e) { // Ignore in shutdown processing.
				}
			}
		}
	} // end of method

	/**
	 * Turns on debugging for the proclets marked for debug in the registry.
	 */
	public void setDebug() {
		super.setDebug();

		// Collect the names of proclets with debug set to "Yes".
		GRow defs = reg_.getRow("SERVICES", "PRC", "DEFS");
		Hashtable debugTable = new Hashtable();
		for (int i = 0; i < defs.count(); i++) {
			GRow proc = defs.getRow(i);
			if (proc.getText(R.PRD_DEBUG).equalsIgnoreCase ("Yes")) {
				// Names are lowercased to match the keys that loadProclets() stores the proclets
				// under.
				debugTable.put (proc.getText(R.PRD_LABEL).toLowerCase(), "Yes");
				System.out.println ("Debug On="+proc.getText(R.PRD_LABEL).toLowerCase());
			}
		}

		for (int i=0; i < proxys_.size(); i++) {
			WCProcletProxy procletProxy = (WCProcletProxy) proxys_.elementAt(i);
			if (procletProxy != null) {
				procletProxy.setDebug(debugTable);
			}
		}
	} // end of method

	/**
	 * Call this method to log times.
	 */
	protected void logTimings() {
		// timerSet_ is only set at the end of run(), so nothing is logged before the service has
		// stopped.
		if (timerSet_ == null) {
			return;
		}
		Enumeration all = timerSet_.elements();
		StringBuffer buf = new StringBuffer(1024);
		while (all.hasMoreElements()) {
			WCTimer timer = (WCTimer) all.nextElement();
			double avg = timer.getAvgTime();
			double total = timer.getTotalTime();
			// The buffer is reused for each timer.
			buf.setLength(0);
			buf.append("Request="); buf.append(timer.getName()); buf.append(" "); // Name of proclet
			buf.append("AvgTime="); buf.append(WCDate.format(avg,12,'\0'));
			buf.append("s"); buf.append(" ");
			buf.append("TotalTime="); buf.append(WCDate.format(total,11,'\0'));
			buf.append(" ");
			buf.append("TransCount="); buf.append(timer.getCount()); buf.append(" ");
			buf.append("MaxTime="); buf.append(WCDate.format(timer.getMaxTime(),11,'\0'));
			buf.append(" ");
			buf.append("MinTime="); buf.append(WCDate.format(timer.getMinTime(),11,'\0'));
    		WCLogger.infoLog (buf.toString());
		}
	} // end of method

	/**
	 * Get a specific proclet as a stand-alone object
	 * instance, newly created and initialized.
	 * Warning: no security manager is set on this object.
	 */
	protected WCProclet getProclet(String name)
		throws WCServerException {
		WCProclet proclet = null;
		GRow defs = reg_.getRow("SERVICES", "PRC", "DEFS");
		for (int i = 0; i < defs.count(); i++) {
			GRow proc = defs.getRow(i);
			String procName = proc.getText(R.PRD_LABEL);
			// The match ignores case, but the name is set as passed in, not lowercased. The
			// proclet gets no parameters.
			if (procName.equalsIgnoreCase(name)) {
				String className = proc.getText(R.PRD_CLASS);
				try {
					proclet = (WCProclet) WCUtil.newObject(className,
						(procletClass_ == null) ?
						(procletClass_ = classForName("exs.serv.WCProclet")) : 
						procletClass_);
				}
				catch(WCCreateObjectException e) {
					throw new WCServerException ("getProclet:" + e.getMessage());
				}
				proclet.setName (name);
				proclet.setAuthLevel ((int) proc.getNumber(R.PRD_AUTH_LEVEL));
				proclet.init(); // Initialize base class items.
				break;
			}
		}
		if (proclet == null) {
    		throw new WCServerException(name, 1150);
		}
		return proclet;
	} // end of method

	/**
	 * Check whether all proclet proxys are done, waiting up to
	 * 5 seconds for them. References to stopped proxys are cleared.
	 */
	private void checkProclets() { // private because not for use in subclasses.
		System.out.println ("Checking proclets...");
		WCLogger.debugLog (this, "Checking proclets...");
		int stoppedCount = 0;
		int retryCount = 5; // Max number of seconds to wait for proclets.
		// Stopped entries are set to null and skipped on later passes, so each proxy is counted
		// once. Every pass sleeps 1 second, so this waits at most 5 passes.
		while (stoppedCount != proxys_.size() && retryCount > 0) {
			for (int i = 0; i < proxys_.size(); i++) {
				Thread procletProxy = (Thread) proxys_.elementAt(i);
				if (procletProxy != null && !procletProxy.isAlive()) {
					stoppedCount++;
					// This will allow the GC to later GC the proclet.
					proxys_.setElementAt (null, i);
				}
			}
			retryCount--;
			WCUtil.sleep (1000); // Wait 1 second to retry.
			if (stoppedCount != proxys_.size()) {
				WCLogger.infoLog (this, (proxys_.size()-stoppedCount)+
					" proclets out of "+proxys_.size()+" still running.");
			}
		}
	} // end of method

	/**
	 * Initialize the proclet proxy pool. It is used to handle
	 * the service requests. This pool is used to process requests
	 * from the start to the end of the service.
	 */
	private void createProcletProxys(String securityClassName) throws
		WCServerException {
		WCLogger.infoLog(this,"creating "+proxys_.capacity()+" proclet proxies.");
		GRow defs = reg_.getRow("SERVICES", "PRC", "DEFS");
		// Every proxy gets its own proclet instances, each with its parameters and init(), and its
		// own security object.
		for (int i = 0; i < proxys_.capacity(); i++) {
			WCProcletProxy proxy = new WCProcletProxy(
				"ProcletProxy "+i, requestQ_, loadProclets(defs, true));
			WCSecurity securityObject;
			try {
				securityObject = (WCSecurity) WCUtil.newObject(securityClassName,
					(securityClass_ == null) ?
					(securityClass_ = classForName("exs.serv.WCSecurity")) : 
					securityClass_);
			} catch(WCCreateObjectException e) {
				// Proxies created before the failure remain in proxys_ and are not started.
				throw new WCServerException ("createProcletProxys: " + e.getMessage());
			}
			proxy.setSecurityObject(securityObject);
			proxys_.addElement(proxy);
			WCLogger.infoLog(this,"Created proclet proxy "+i);
		}
	} // end of method

	/**
	 * Load/create the proclet objects as defined in the registry.
	 * When fInitialize is set, the proclets get their parameters
	 * and are initialized. Every proclet gets a security manager.
	 */
	private Hashtable loadProclets(GRow defs, boolean fInitialize)
		throws WCServerException {
		Hashtable proclets = new Hashtable();
		for (int i = 0; i < defs.count(); i++) {
			GRow proc = defs.getRow(i);
			// A later row with the same lowercased name replaces an earlier one.
			String name = proc.getText(R.PRD_LABEL).toLowerCase();
			String className = proc.getText(R.PRD_CLASS);
			WCProclet proclet;
			try {
				proclet = (WCProclet) WCUtil.newObject(className,
					(procletClass_ == null) ?
					(procletClass_ = classForName("exs.serv.WCProclet")) : 
					procletClass_);
			}
			catch(WCCreateObjectException e) {
				throw new WCServerException ("loadProclets:" + e.getMessage());
			}
			proclet.setName (name);
			proclet.setAuthLevel ((int) proc.getNumber(R.PRD_AUTH_LEVEL));
			if (fInitialize) {
				Hashtable parms = getParms (proc.getRow(R.PRD_PARMS));
				proclet.setParms (parms);
				proclet.init();
			}
			else {
				proclet.setSecurityManager(createProcletSecurityManager());
			}
			proclets.put (name, proclet); // Store the proclet entry by name.
		}
		// Set security objects.
		if (fInitialize) {
			Enumeration e = proclets.elements();
			while (e.hasMoreElements()) {
				WCProclet proclet = (WCProclet) e.nextElement();
				proclet.setSecurityManager(createProcletSecurityManager());
			}
		}
		return proclets;
	} // end of method

	/**
	 * Converts name/value rows to a Hashtable of parameters, keyed by lowercase name.
	 * @param rows Rows to convert
	 */
	private Hashtable getParms(GRow rows) {
		Hashtable parms = new Hashtable();
		for (int i = 0; i < rows.count(); i++) {
			GRow row = rows.getRow(i);
			// Names are lowercased. A duplicate name keeps the last value.
			String name = row.getText(0).toLowerCase();
			String value = row.getText(1);
			parms.put (name, value);
		}
		return parms;
	}

	/**
	 * Replace dead proclet proxies with new ones.
	 */
	private final void resurrectDeadProclets() {
		GRow procs = reg_.getRow("SERVICES", "PRC", "DEFS");
		try {
			for (int i = 0; i < proxys_.size(); i++) {
				WCProcletProxy proxy = (WCProcletProxy) proxys_.elementAt(i);
				if (proxy != null && !proxy.isAlive()) {
					proxy = new WCProcletProxy(
						"ProcletProxy "+i, requestQ_, loadProclets(procs, true));
						WCSecurity securityObject = (WCSecurity) WCUtil.newObject(securityClassName_,
							(securityClass_ == null) ?
							(securityClass_ = classForName("exs.serv.WCSecurity")) : 
							securityClass_);
					proxy.setSecurityObject (securityObject);
					proxy.start();
					proxys_.setElementAt (proxy, i);
					WCLogger.infoLog(this,"Restarted proclet proxy "+i);
				}				
			}
		}
		catch(Exception e) {
			// An exception stops the remaining replacements for this pass. They are tried again on
			// a later pass of run().
			WCLogger.errorLog (this, "resurrectDeadProclets: " + e.getMessage());
		}
	}

	/** Loads a class by name, turning a missing class into a NoClassDefFoundError. */
    static Class classForName(String theClassName) {
        try {
            return Class.forName(theClassName);
        } catch(ClassNotFoundException e) {
                 // Turns the checked exception into an Error, so this can be called inside the
                 // conditional expressions without a catch.
                 throw new NoClassDefFoundError(e.getMessage());
        }
    }  // end of method
} // end of class
