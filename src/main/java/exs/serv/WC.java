/*
 * Holds the server's configuration in static fields shared by the whole process: setters fill them
 * at startup and getters hand them out later, returning null or zero for anything not yet set.
 * setServerHome normalizes the home path and loads eers.properties from it. When that file names
 * another home, setServerHome moves the original path into installHome_, so getInstallHome and
 * getInstallationFileName keep resolving against it. The path helpers rely on every stored home
 * ending with a file separator, which setServerHome guarantees.
 */
package exs.serv;

import exs.cfg.WCRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * WC is a static server data storage class containing server configuration information.
 * Common error, access, and logging mechanisms are available through WC.  The component is 
 * initialized and the parameters are settable before any other server component is started.  
 * 
 * {@link exs.serv.WCServer}
 * 
 */

public class WC {

	public static final int WINNT = 1;
	public static final int AIX = 2;
	public static final int SOLARIS = 3;

	public static final int PROD = 0;
	public static final int TEST = 1;
	public static final int DEMO = 2;

	private static String serverHome_ = "";
	private static String serverID_;

	private static WCLogger logger_;
	private static WCRegistry registry_;
	private static WCRoleManager roleManager_;
	private static WCServer server_;


	private static int adminPort_;
	private static int os_;
	private static int mode_;
	private static boolean dbConfig_;
	private static WCLanguage language_;
	protected static Properties properties_;

	private static String installHome_ = "";
	private static String serverTemp_ = "";

  private static String[] cfgini_;

  private static boolean singleSignOn_;
  private static boolean singleCompany_;

  //  Configuration table settings which can be dynamically reloaded
  //
  private static WCDynamicServerSettings settings_;

  public static int getAdminPort() {
    return adminPort_;
  }

	public static WCLanguage getDefaultLanguage() {
		return language_;
	}

  public static WCLogger getLogger() {
    return logger_;
  }

	public static WCRegistry getRegistry() {
		return registry_;
	}

	public static WCRoleManager getRoleManager() {
		return roleManager_;
	}

	public static WCServer getServer() {
		return server_;
 	}

	public static String getServerHome() {
		return serverHome_;
	}

  public static boolean isSingleSignOn() {
    return singleSignOn_;
  }

  public static boolean isSingleCompany() {
    return singleCompany_;
  }

  /**
   * True only when the mode stored by setServerMode equals i; before any call mode_ is 0, which
   * matches PROD.
   */
  public static boolean isServerMode(int i) {
    return mode_ == i;
  }

  /**
   * Returns false both when no dynamic settings are installed and when the lookup throws; the
   * exception is only logged, so a caller cannot tell a failure from a disabled setting.
   */
  public static boolean isSettingEnabled(String name) {
    boolean enabled = false;
    try {
      if (settings_ != null)
        enabled = settings_.isSettingEnabled(name);
    } catch (WCServerException e) {
      WCLogger.stackTraceLog("exs.serv.WC", e);
    }

    return enabled;
  }

  public static WCDynamicServerSettings getDynamicSettings() {
    return settings_;
  }

  /**
   * Gives an empty string only when no properties were loaded; for a missing key
   * Properties.getProperty returns null, so callers may receive either.
   */
  public static String getProperty(String property) {
    String value = "";
    if (properties_ != null)
      value = properties_.getProperty(property);
    
    return value;
  }

	public static String getInstallHome() {
		
		String home;
		
		if (installHome_.length() > 0) {
			home = installHome_;
		}
		else {
			home = serverHome_;
		}
		return home;
	}

	/**
	 * The name is appended as is; with installHome_ "/opt/app/" and name "cfg.ini" the result is
	 * "/opt/app/cfg.ini".
	 */
	public static String getInstallationFileName(String name) {
	
		String fn;

		if (installHome_.length() > 0){
			fn = installHome_ + name;
		}
		else {
			fn = serverHome_ + name;
		}

		return fn;
	}

	/**
	 * An alt_ property overrides the home-relative path and gets a trailing separator added. With
	 * serverHome_ "/srv/", no alt_docs entry and path "docs", the result is "/srv/docs/".
	 */
	public static String getServicePath(String path) {
	
		String servicePath = properties_.getProperty("alt_" + path);
		if (servicePath != null) {
			if (!servicePath.endsWith(File.separator))
				servicePath += File.separator;
			System.out.println(path + " path=" + servicePath);
		}
		else if (path.endsWith(File.separator)) {
			servicePath = serverHome_ + path;
		}
		else {
			servicePath = serverHome_ + path + File.separator;
		}

		return servicePath;
	}

  public static String getServerTemp() {
    return serverTemp_;
  }

  public static boolean isMicrosoftJVM() {
    String javaVendor = System.getProperty("java.vendor").toUpperCase();
    return (javaVendor.startsWith("MICROSOFT"));
  }

  public static final boolean isOS(int os) {
    return os == os_;
  }

  public static final boolean isDBConfig() {
    return true; //  Force DBMS
  }
  
	protected static void setAdminPort(int adminPort) {
    adminPort_ = adminPort;
  }
  
	protected static void setDefaultLanguage(WCLanguage lang) {
    language_ = lang;
  }
  
  protected static void setDynamicSettings(WCDynamicServerSettings settings) {
    settings_ = settings;
  }
  
  protected static void setDBConfig(boolean dbConfig) {
    dbConfig_ = dbConfig;
  }

  public static void setLogger(WCLogger logger) {
    logger_ = logger;
  }

	/**
	 * Only Windows names are recognized; any other OS leaves os_ as it was, 0 unless already set.
	 */
	public static void setOS() {
    String osName = System.getProperty("os.name").toUpperCase();
    if (osName.startsWith("WINDOWS"))
      os_ = WINNT;
	}

	public static void setRegistry(WCRegistry registry) {
		registry_ = registry;
	}

  protected static void setRoleManager(WCRoleManager roleManager) {
    roleManager_ = roleManager;
  }
  
	protected static void setServer(WCServer server) {
		server_ = server;
	}

  public static void setServerHome(String path) {
    if (path.endsWith(File.separator))
      serverHome_ = path;
    else
      serverHome_ = path + File.separator;
    
    // If the properties file is missing or unreadable, the exception is caught and dropped:
    // properties_ stays empty, serverHome_ keeps the normalized path and the temp directory is
    // still derived below.
    try {
	  properties_ = new Properties();
	  FileInputStream in = new FileInputStream(serverHome_+ "eers.properties");
	  try {
	    properties_.load(in);
	  } finally {
	    in.close();
	  }
  	String altHome = properties_.getProperty("home");
	  if (altHome != null) {
			if (!altHome.endsWith(File.separator)) {
				altHome = altHome + File.separator;
			}
			// The path passed in becomes the install home, and the home property becomes the
			// server home seen by getServerHome and getServicePath.
			installHome_ = serverHome_;
			serverHome_ = altHome;
			System.out.println("Installation Home=" + installHome_);
		}
	  System.out.println("Server Home="+ serverHome_);
	  }
	  catch (Exception e) {
	  }
    // Computed after any home swap, so the temp directory sits under the final server home, for
    // example "/srv/tmp/".
    serverTemp_ = serverHome_+"tmp"+File.separator;
  }

  /**
   * Matching is exact and case-sensitive; any string other than "Demonstration" or "Test" selects
   * PROD.
   */
  public static void setServerMode(String mode) {
    if (mode.equals("Demonstration"))
      mode_ = DEMO;
    else if (mode.equals("Test")) 
      mode_ = TEST;
    else
      mode_ = PROD;
  }

  public static void setSingleSignOn(boolean singleSignOn) {
    singleSignOn_ = singleSignOn;
  }

  public static void setSingleCompany(boolean singleCompany) {
    singleCompany_ = singleCompany;
  }


	public static String getIPAddress() {
		String ipAddress;
		try {
			ipAddress = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			ipAddress = "127.0.0.1";
		}

		return ipAddress ;
	}

}
