package exs.serv;

import exc.com.GRow;
import exc.com.WCCreateObjectException;
import exc.com.WCDate;
import exc.com.WCUtil;

import exs.cfg.R;
import exs.cfg.WCRegistry;
import exs.io.WCFile;
import exs.io.WCKeyFileFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * Central class of the server.
 * <p>
 * This is the main thread of the server. It is responsible for reading the server configuration
 * settings and starting all enabled services.
 * <p>
 * The sequence of initialization is:<br>
 * <dir>
 * The static 'WC' class is initialized with server level information<br>
 * (server home, server thread context etc.)<br>
 * Messages are initialized<br>
 * Registry is loaded from the server home<br>
 *  Services enabled in the registry are initialized and started<br>
 *  Server polls its state until it is asked to restart or stop<br>
 * </dir>
 * 
 * @see WCRegistry
 * @see WCService
 */
public class WCServer extends Thread {
	/**
	 * Services are initialized in levels 1 through 5, in that order.
	 */
	private static final int MAX_INIT_SEQUENCE_LEVEL = 5; // can initialize services in 5 sequential stages

	private int servicesCount_; // number of initialized (not necessary started) services
	// 100000=initializing, 100001=running, 100002=stopping, 100003=restart, 100004=error
	private volatile int state_;
	private double startDate_;
	private WCLogger logger_;
	private WCRegistry reg_;
	private WCService[] services_;
	private WCAdminProcess admin_;
	private FileOutputStream lockFile_;
	private Properties properties_;

	private static WCServerNT ntService_;
	
	// Load required classes
	static Class procletServiceClass;
	static Class roleManagerClass;
	static Class serviceClass;
	
	/**
	 * Constructor for WCServer
	 * 
	 * @param serverHome Home directory of the server
	 * @param adminPort Port number that the admin process will listen on for requests
	 */
	public WCServer(boolean fDialog, String serverHome, int adminPort) throws Exception {
		this(fDialog,serverHome,adminPort,0);
	}

	/**
	 * Constructor for WCServer
	 * 
	 * @param serverHome Home directory of the server
	 * @param adminPort Port number that the admin process will listen on for requests
	 * @param waitMinutes number of minutes to wait after start of server before continuing processing
	 */
	public WCServer(boolean fDialog, String serverHome, int adminPort, int waitMinutes) throws Exception {
		// Passes null properties, so the properties are built from the remaining arguments.
		this(false,null,serverHome,adminPort,waitMinutes);
	}

	/**
	 * Constructor for WCServer
	 * 
	 * @param serverHome Home directory of the server
	 * @param adminPort Port number that the admin process will listen on for requests
	 * @param waitMinutes number of minutes to wait after start of server before continuing processing
	 */
	public WCServer(boolean fDialog, Properties props, String serverHome, int adminPort, int waitMinutes) throws Exception {
		super();
		
		startDate_ = WCDate.now();
		System.out.println("User Dir="+System.getProperty("user.dir"));
		System.out.println("User Home="+System.getProperty("user.home"));
		System.out.println("ClassPath="+System.getProperty("java.class.path"));

		// Given properties are kept as they are. The serverHome, adminPort and waitMinutes
		// arguments still drive the WC settings below.
		if (props != null) {
			properties_ = props;
		} else {
			properties_ = new Properties();
			properties_.put("serverhome",serverHome);
			properties_.put("adminport",Integer.toString(adminPort));
			properties_.put("waitmin",Integer.toString(waitMinutes));
		}
		
		// initialize languages and load them into WC
		initLanguages();
		
		// set admin port on WC based on startup argument
		WC.setAdminPort(adminPort);
		// examine the environment... is this NT/95 or UNIX
		WC.setOS();
		// set WC server home, current directory if not set
		WC.setServerHome(serverHome!=null?serverHome:System.getProperty("user.dir"));
		// create the temp directory if it does not exist
		WCFile.makeDir(WC.getServerTemp());
		
		// Sleeps waitMinutes*60*1000 ms; for example, 5 minutes is 300,000 ms.
		if (waitMinutes > 0) {
			System.out.println("Waiting "+waitMinutes+" minutes before starting up server.");
			// application required to wait a specific number of minutes before initializing the server
			WCUtil.sleep(waitMinutes*60*1000);
			// redirect standard out to sysout.txt
			try { 
				// The path is relative to the working directory. Output printed before this point
				// went to the original stdout.
				System.setOut(new PrintStream(new FileOutputStream("sysout.txt")));
			} catch (IOException e) { }
		}
		
		WC.setServer(this);
		WCMessage.init();
		
		// create and load the registry...
		reg_ = new WCRegistry();
		reg_.load(WC.getServerHome()); 
		
		// give WC a pointer to the registry
		WC.setRegistry(reg_);
	}
		
	public void run() {
		state_ = R.INITIALIZING;
		// Each pass is a complete initialization. The loop repeats after a restart (100003) or
		// after an error that the admin resolves, and exits only on stopping (100002).
		do {
			try {
				// set server initialization state
				state_ = R.INITIALIZING;
				// set server mode
				WC.setServerMode(reg_.getRow("SERVER").getText(R.SVR_LEVEL));
				
				// initialize logging so it can catch initialization messages
				// if logger already exists, do not recreate it
				if (logger_ == null || !logger_.isAlive()) {
					logger_ = new WCLogger();
					logger_.setName(logger_.getClass().getName());
					logger_.init();
					logger_.start();
					WC.setLogger(logger_);
				}
				// The scratch pad keeps startup messages so the error mail in the catch block can
				// include them. It is switched off only after a successful startup.
				logger_.setScratchPad(true); // retain log messages
				System.out.println(getName()+": Started Server Initialization.");
				WCLogger.infoLog(getName()+": Started Server Initialization.");
				
				// start the admin process
				if (admin_ == null) {
					// Created once and kept across restarts. It is a daemon thread so it does not
					// hold the JVM open, and it is the only path out of the error state.
					admin_ = new WCAdminProcess(WC.getAdminPort());
					// admin thread will simply run until process shutdown
					Thread adminThread = new Thread(admin_);
					adminThread.setDaemon(true);
					adminThread.start();
				}
				
				// get the company factory
				WCCompanyFactory compFactory = WCCompanyFactory.instance();
				
				// initialize the factory that dispenses unique id numbers for data records
				WCSequenceFactory.init();
				
				// load all services that are defined in the registry
				loadServices();
				
				// initialize the company objects; done after the services are loaded
				compFactory.init();
				
				// get the optional role manager class name from the registry
				WCRoleManager roleMgr;
				// An empty column 10 selects the default WCRoleManager.
				String rlMgrClass = reg_.getRow("SERVER").getText(R.SVR_ROLEMANAGER_CLASS).trim();
				if (rlMgrClass.length()>0) {
					// The WCRoleManager class is resolved once and cached in the static field.
					roleMgr = (WCRoleManager)WCUtil.newObject(rlMgrClass,roleManagerClass == null?roleManagerClass = classForName("exs.serv.WCRoleManager"):roleManagerClass);
				} else {
					roleMgr = new WCRoleManager();
				}
				// initialize the user role to group permissions
				roleMgr.init();
				// save the role manager in the WC class
				WC.setRoleManager(roleMgr);
				
				// note: all services are expected to stand by for interruption by the server
				startServices();
				
				setConfigOptions();
				
				// if we're in database mode... log it
				if (WC.isDBConfig()) {
					System.out.println(getName()+": Running in database mode.");
					WCLogger.infoLog(getName()+": Running in database mode.");
				} else {
					System.out.println(getName()+": Running in file based mode.");
					WCLogger.infoLog(getName()+": Running in file based mode.");
				}

				System.out.println(getName()+": Release Level : "+WCVersion.VERSION);
				WCLogger.infoLog(getName()+": Release Level : "+WCVersion.VERSION);

				// preload cached data
				WCCompanyFactory.instance().loadCache();

				System.out.println("***** "+getName()+": Completed Server Initialization. *****");
				WCLogger.infoLog("***** "+getName()+": Completed Server Initialization. *****");
				state_ = R.RUNNING;
				logger_.setScratchPad(false); // remove the log message buffering
				// restart() and shutdown() change state_ from other threads. This poll notices the
				// change within 30 seconds.
				while (state_==R.RUNNING) {
					WCUtil.sleep(30000);
				}				
			} catch (WCServerException e) {
				state_ = R.ERROR;
				
				// send email to Admin with error
				WCMailService.sendAdmin("Initialization Error", logger_!=null?logger_.getScratchPad():"Log thread not initialized.");
				System.out.println(toString()+": ServerException Message="+e.getMessage());
				WCLogger.errorLog(toString()+": ServerException Message="+e.getMessage());
			} catch (RuntimeException e) {
				state_ = R.ERROR;
				ByteArrayOutputStream ba = new ByteArrayOutputStream();
				e.printStackTrace(new PrintWriter(ba,true));
				WCLogger.errorLog(toString()+":  Runtime Exception="+e.getMessage());
				WCLogger.errorLog(this,"Runtime Exception Backtrace="+ba.toString().replace('\n',' '));
				System.out.println(toString()+": Runtime Exception="+e.getMessage());
				System.out.println(toString()+": Runtime Exception Backtrace="+ba.toString().replace('\n',' '));
			} catch (Exception e) {
				state_ = R.ERROR;
				System.out.println(toString()+": Exception="+e.getMessage());
				WCLogger.errorLog(toString()+": Exception="+e.getMessage());
			} finally {
				// Runs on success, restart and error alike, so services are always stopped before
				// the next pass or before waiting in the error state.
				shutdownServices();
				WCKeyFileFactory.shutdown();		
				switch (state_) {
					case R.RESTART : {
						System.out.println("Server is restarting.");
						break;
					}
					case R.ERROR : {
						if (admin_!=null) {
							System.out.println("Server is in error.  Waiting for administrator to restart or shut it down.");
						}
						// wait here for errors to be corrected & server re-started
						// or shutdown
						while (state_ == R.ERROR) {
							if (admin_!=null) {
								WCUtil.sleep(30000);
							} else {
								System.out.println("Admin thread not initialized. Server will exit.");
								System.exit(0);
							}
						}
					}
				}
			}
			// clean up server memory
			if (state_ == R.RESTART) {
				System.gc();
			}
		} while (state_ != R.STOPPING);
		if (admin_ != null) {
			admin_.shutdown();
		}
		logPerformance();
		WCSequenceFactory.shutdown();
		logger_.shutdown();
		try {
			if (logger_!=null) {
				// Waits at most 30*1000 ms, or 30 seconds, for the logger thread to finish.
				logger_.join(30*1000);
			}
		} catch (InterruptedException e) { }
		System.out.println("Server has stopped and will exit.");
		if (ntService_ != null) {
			System.out.println("Notifying service to stop.");
			ntService_.stopping(1000);
		}
	}
	protected double getStartDate() {
		return startDate_;
	}
	protected int getServerState() {
		return state_;
	}
	protected WCLogger getLogger() {
		return logger_;
	}
	/**
	 * Finds the first service that matches the given class, null if not found.
	 */
	protected synchronized WCService getService(Class c) {
		for (int i=0; i<services_.length; i++) {
			if (services_[i] != null) {
				// Only an exact class match is returned; subclasses of c are not matched.
				if (services_[i].getClass().equals(c)) {
					return services_[i];
				}
			}
		}
		return null;
	}	
	
	public Properties getProperties() {
		return properties_;
	}
	
	public String getServerHome() {
		// return the server's home directory as defined by WC
		return WC.getServerHome();
	}
	protected synchronized void setDebug() {
		if (services_ != null) {
			for (int i=0; i<services_.length; i++) {
				if (services_[i] != null) {
					services_[i].setDebug();
				}
			}
		}
	}
	protected static boolean isNTService() {
		return (ntService_ != null);
	}
	public String toString() {
		return getClass().getName();
	}
	/**
	 * The state is set before reloading. A failed reload is only logged, and the restart still
	 * goes ahead.
	 */
	protected void restart() {
		state_ = R.RESTART;
		try {
			reg_.load(WC.getServerHome());
			// give WC a pointer to the registry
			WC.setRegistry(reg_);
		} catch (Exception e) {
			WCLogger.errorLog(this,"Error reloading registry. Msg="+e.getMessage());
		}
	}
	protected void shutdown(Object requester) {
		if (requester != null) {
			WCLogger.infoLog(Thread.currentThread().getName()+" "+requester.toString()+" has requested server to stop.");
		}
		state_ = R.STOPPING;
	}
	protected void finalize() {
		if (lockFile_ != null) {
			try {
				lockFile_.close();
			} catch (IOException e) { }
		}
	}
	/**
	 * Stops levels from MAX_INIT_SEQUENCE_LEVEL down to 1, the reverse of the init order. It
	 * breaks early once the told count reaches services_.length. After a partial init,
	 * servicesCount_ is below that length, so every level is visited.
	 */
	private synchronized void shutdownServices() {
		if (services_ != null) {
			int tot_init = 0;
			// stop the last started services first, the reverse of the init sequence
			for (int i=MAX_INIT_SEQUENCE_LEVEL; i>=1; i--) {
				// repeat this process for each start level
				WCLogger.infoLog(this,"Shutting down services with start sequence="+i);
				tot_init = tot_init + stopServices(i);
				// all services have been shut down, can stop now
				if (tot_init == services_.length) {
					WCLogger.infoLog(getName()+": All services shutdown.");
					System.out.println(getName()+": All services shutdown.");
					break;
				}
			}
		}
		// A resource snapshot is taken on every shutdown pass, whether or not any services were
		// loaded.
		WCResourceManager.snapshot();
	}
	private void logPerformance() {
		// check for a proclet service... if so,
		// output performance data
	    WCProcletService proclet = (WCProcletService)getService(procletServiceClass == null?procletServiceClass = classForName("exs.serv.WCProcletService"):procletServiceClass);
	    if (proclet != null) {
	    	WCLogger.infoLog(this,"Logging transaction performance.");
	    	proclet.logTimings();
	    } else {
	    	WCLogger.infoLog(this,"Proclet service not defined to server.  Performance data not available.");
	    }
	}
	/**
	 * Stops one init level in three phases: shutdown() plus interrupt(), then a one second grace
	 * period, then up to 5 check rounds in which each live service is joined for up to one minute.
	 * Anything still running after that is stopped with Thread.stop(). Returns the number of
	 * services told to stop, not the number that stopped.
	 */
	private int stopServices(int start_priority) {
		int toldCount = 0, stoppedCount = 0;
		// tell everyone to stop all running services that are at same level
		for (int i=0; i<servicesCount_; i++) {
			if (start_priority == services_[i].getInitSequence()) {
				toldCount++;
				services_[i].shutdown();
				services_[i].interrupt();
			}
		}			
		// give all services at least one seconds to finish up
		if (toldCount > 0) {
			WCUtil.sleep(1000);
		}
		// now check to make sure the services stopped
		for (int tries = 5; toldCount > stoppedCount && tries > 0; tries--) {
			stoppedCount = 0;
			for (int i=0; i<servicesCount_; i++) {
				if (start_priority == services_[i].getInitSequence()) {
					if (!services_[i].isAlive()) {
						stoppedCount++;
						services_[i].logShutdown();
					} else {
						// wait for one minute this service to finish up
						String msg = "Service "+services_[i].toString()+" still running." +
											" Waiting 1 minute for service to complete.";
						WCLogger.infoLog(msg);
						System.out.println(msg);
						try {
							services_[i].join(1*60*1000);
						} catch (InterruptedException e) { }
					}
				}
			}			
		}
		for (int i=0; i<servicesCount_; i++) {
			if (start_priority == services_[i].getInitSequence()) {
				services_[i].stop();
			}
		}
		return toldCount;
	}

	/**
	 * Initializes all enabled services, level by level of their init sequence.
	 */
	private synchronized void loadServices() throws WCServerException {
		String[] serv = null;
		int tot_idx = 0;
		
		// get service list and initialize the services...
		servicesCount_ = 0;

		// get the services list from the registry
		GRow serviceList = getEnabledServices();

		// create service array based on # services... we'll keep track of the used portion
		// of the array with servicesCount_
		services_ = new WCService[serviceList.count()];

		// initialize services based on their init sequence code
		for (int i = 1; i <= MAX_INIT_SEQUENCE_LEVEL; i++) {
			tot_idx += initServices(serviceList,i);
			// Runs after level 1 even when level 1 had no services.
			if (i == 1) {
				// dynamic settings are set up once the first level is initialized
				WC.setDynamicSettings(new WCDynamicServerSettings());
			}
			if (tot_idx == serviceList.count()) {
				break;
			}
		}
		if (tot_idx != serviceList.count()) {
			throw new WCServerException("Only "+tot_idx+" services out of "+serviceList.count()+" were initialized.  Exiting now.");	
		}
		System.out.println(getName()+": All services initialized.");    
 		WCLogger.infoLog(this,"All services initialized.");    
	}

	/**
	 * Start up all services that have been initialized. Allow them 
	 * to recover prior to starting their threads.
	 */ 
	private synchronized void startServices() throws WCServerException {
		// Every slot is filled here, because loadServices() throws otherwise. Start order is by
		// init level, then by registry order within a level. recover() always precedes start().
		for (int i=0; i<services_.length; i++) {
			// call the recover method 
			services_[i].recover();
			// now start the service
			services_[i].start();
			
			WCLogger.infoLog(Thread.currentThread().getName()+" Started service "+services_[i].getClass().getName());
		}
	}

	/**
	 * Collects the DEFAULT rows of all services enabled in the registry,
	 * each named with its service code.
	 */
	private GRow getEnabledServices() {
		GRow serviceList = new GRow();
		// get all services defined to the registry
		GRow srvs = reg_.getRow("SERVICES");
		for (int i=0; i<srvs.count(); i++) {
			GRow srv = srvs.getRow(i);
			// get the DEFAULT part of the row only
			GRow dfltRow = reg_.getRow("SERVICES",srv.getName(),"DEFAULT");
			// Only "Yes" in any letter case enables a service; any other value leaves it out.
			String dflt = dfltRow.getText(R.DEF_ENABLED);
			if (dflt.equalsIgnoreCase("Yes")) {
				// name the row with the service code
				dfltRow.setName(srv.getName());
				serviceList.addRow(dfltRow);
			}
		}
		return serviceList;
	}

	private GRow getServices(GRow serviceList, int initSequence) {
		GRow srvs = new GRow();
		for (int i=0; i<serviceList.count(); i++) {
			GRow srv = serviceList.getRow(i);
			// retrieve the services that match the 
			// given init sequence
			int srvSequence = (int)srv.getNumber(R.DEF_PRIORITY);
			if (srvSequence == initSequence) {
				srvs.addRow(srv);
			}
		}
		return srvs;
	}

	/**
	 *  Load and initialized services from the registry, based on 
	 *  the given init sequence. This method will spawn threads to 
	 *  load each service and then wait for all of them to complete.
	 *
	 *  @return Count of services that were initialized
	 */
	private int initServices(GRow serviceList, int initSequence) throws WCServerException {
		WCServiceInitiator[] servInits;
		// get the services that match the requested init sequence
		GRow srvs = getServices(serviceList,initSequence);
		if (srvs.count() == 0) return 0;
		
		// allocate an array of serviceInitiator threads
		servInits = new WCServiceInitiator[srvs.count()];
		// create a barrier for this set of services
		WCBarrier serviceStartBarrier = new WCBarrier(srvs.count()+1,1000*60*20,false);
		try {
			for (int i=0; i<srvs.count(); i++) {
				
				// create a new instance of the service
				GRow servRow = srvs.getRow(i);
				WCService service = (WCService)WCUtil.newObject(servRow.getText(R.DEF_CLASS),serviceClass == null?serviceClass = classForName("exs.serv.WCService"):serviceClass);
				service.setServiceName(servRow.getText(R.DEF_SERVNAME));
				service.setServiceCode(servRow.getName());
				service.setInitSequence(initSequence);
				// add the service to the server
				services_[servicesCount_++] = service;
				
				// create a serviceInitiator thread
				servInits[i] = new WCServiceInitiator(serviceStartBarrier,service);
				// register it with the barrier
				serviceStartBarrier.registerThread(servInits[i]);
				// start the initiator thread
				servInits[i].start();
				
				// log a message letting the user know a service is being initialized
				WCLogger.infoLog(service.getName()+": Started initialization.");
				System.out.println(service.getName()+": Started initialization.");
			}
			// register the server as a participant in the barrier
			serviceStartBarrier.registerThread(Thread.currentThread());
			// wait for all of the services to complete their initialization, 
			// or until the barrier timeout of 20 minutes expires
			serviceStartBarrier.stall();
			// so far so good... now check to make sure all services are started
			for (int i=0; i<servInits.length; i++) {
				// stall() can return on timeout, so isDone() decides success. The first unfinished
				// service aborts the whole startup.
				if (!servInits[i].isDone()) {
					throw new WCServerException("Service "+servInits[i].getServiceName()+" did not complete initialization.");
				} else {
					WCLogger.infoLog(servInits[i].getServiceName()+": Completed initialization.");
					System.out.println(servInits[i].getServiceName()+": Completed initialization.");
				}
			}
		} catch (InterruptedException e) {
			throw new WCServerException("All services did not complete their initialization.");
		} catch (WCCreateObjectException e) {
			throw new WCServerException("Error creating object: "+e.getMessage());
		} catch (WCThreadNotRegisteredException e) {
			// should never happen since all threads were created and registered... unless error in API above
			throw new WCServerException("Unexpected error, server thread not registered.");
		}
		// Returns either the full count for this level or throws; it never returns a partial
		// count.
		return srvs.count();
	}

	private void initLanguages() throws WCServerException {
		// default language format: English (USA)
		String en_US = 
		"EN_US~English (USA)~mm/dd/yy^1~.^,^3^-^-1.1"
		;
		WCLanguage defaultLang = new WCLanguage("en_US",en_US);
		
		WC.setDefaultLanguage(defaultLang);
	}

	/**
	 * Checks to see if a 'running' file exists in the server home directory
	 * If it exists and cannot be deleted, then another instance of the server
	 * is probably running and the current process should abort. 
	 * 
	 * @return FileOutputStream of file generated.
	 */ 
	private FileOutputStream openLockRunningFile() throws WCServerException {
		FileOutputStream f=null;
		String appl = reg_.getRow("SERVER").getText(R.SVR_NAME);
		String fn = getServerHome()+appl+"."+"run";
		// check for the file existence and if created, then we're
		// running more than one instance of the server from the 
		// same directory
		try {
			File fFile = new File(fn);
			if (fFile.exists()) {
				// delete any file that already exists... try it
				if (!fFile.delete()) {
					throw new WCServerException("Multiple instances of "+appl+" cannot be started.");
				}
			}
			f = new FileOutputStream(fn);
		} catch (IOException e) { 
			throw new WCServerException("Error opening "+fn+" Message="+e.getMessage());
		}
		return f;
	}
	protected void setNTService( WCServerNT ntService ) {
		ntService_ = ntService;
	}
	
	private void setConfigOptions() throws WCServerException {
		WCTable cfgini = WCTableService.get("cfgini");
		String[] cfgopts = (String[])cfgini.getObject();
		if( cfgopts != null ) {
			for( int i = 0; i < cfgopts.length; i++ ) {
				// Keys match case-sensitively as prefixes. A value starting with Y or y means
				// true, so "SSO_SECURITY=yes" is true and "SSO_SECURITY=" is false. A null option
				// array changes nothing.
				if( cfgopts[i].startsWith( "SSO_SECURITY=" ) ) {
					String val = cfgopts[i].substring( cfgopts[i].indexOf('=')+1 );
					WC.setSingleSignOn( val.toUpperCase().startsWith("Y") );
				} else if( cfgopts[i].startsWith( "CMP_SINGLE_COMPANY=" ) ) {
					String val = cfgopts[i].substring( cfgopts[i].indexOf('=')+1 );
					WC.setSingleCompany( val.toUpperCase().startsWith("Y") );
				}
			}
		}
	}
	
	public static Properties processCommandLine( String[] args ) {
		Properties properties = null;
		// Fewer than two arguments yield null, and main then prints the usage text.
		if (args.length>1) {
			properties = new Properties();
			// Flag style is chosen only when the first argument starts with "-". Each flag takes
			// the next argument as its value, a trailing flag with no value is ignored, and flags
			// match by prefix.
			if (args[0].startsWith("-")) {
				// this is command line style and not the previous position dependent style
				for( int i=0; i < args.length; i++ ) {
					if( args[i].startsWith("-serverhome") ) {
						if( ++i < args.length )
							properties.put("serverhome",args[i]);
					} else if( args[i].startsWith("-adminport") ) {
						if( ++i < args.length )
							properties.put("adminport",args[i]);
					} else if( args[i].startsWith("-waitmin") ) {
						if( ++i < args.length )
							properties.put("waitmin",args[i]);
					} else if( args[i].startsWith("-clientport") ) {
						if( ++i < args.length )
							properties.put("clientport",args[i]);
					} else if( args[i].startsWith("-batchserver") ) {
						if( ++i < args.length )
							properties.put("batchserver",args[i]);
					} else {
						System.out.println( "Ignoring unknown parameter="+args[i] );
					}
				}
			} else {
				// this is supposed to be the old style which is position dependent
				properties.put("serverhome",args[0]);
				properties.put("adminport",args[1]);
				if (args.length>2) {
					properties.put("waitmin",args[2]);
				}
			}
		}
		return properties;
	}

	
	/**
	 * Main method for stand alone server access.
	 */
	public static void main(String[] args) {
		// create the server and start it
		WCServer s;

		Properties properties = processCommandLine( args );
		if( properties == null ) {
			System.out.println( "Missing required command line parameter:");
			System.out.println( "");
			System.out.println( "exs.serv.WCServer serverHome adminPort waitMin");
			System.out.println( "");
			System.out.println( "serverHome=server home directory");
			System.out.println( "adminPort=port number for admin dialog");
			System.out.println( "waitMin=minutes to wait before starting server");
			System.out.println( "");
			System.out.println( "OR");
			System.out.println( "");
			System.out.println( "exs.serv.WCServer -serverhome 'path' -adminport nnnn -clientport nnnn -waitmin mm -batchserver IP:port");
			System.out.println( "");
			System.out.println( "-serverhome=server home directory");
			System.out.println( "-adminport=admin tcp/ip port");
			System.out.println( "-clientport=client tcp/ip port");
			System.out.println( "-waitmin=optional minutes to wait before starting server.");
			System.out.println( "-batchserver=IP address of batch server and client port seperated by a colon.  e.g. 9.45.55.66:10500");
			System.exit(99);
		} else {
			try {
				// A missing adminport or waitmin defaults to "0", which means no wait. clientport
				// and batchserver reach the server only through the properties.
				s = new WCServer(false,properties,properties.getProperty("serverhome"),WCUtil.str2int(properties.getProperty("adminport","0")),WCUtil.str2int(properties.getProperty("waitmin","0")));
				s.setName("WCServer");
				s.start();
			} catch (Exception e) {
				System.out.println("Error starting server. Message="+e.getMessage());
			}
		}
	}

	/**
	 * Converts the checked exception into an Error. That Error passes the Exception and
	 * RuntimeException catches in run(), but run's finally still executes.
	 */
	static Class classForName(String className) {
		// Wrapper method for the Class.forName function, used to
		// lazily resolve the classes referenced above.
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
