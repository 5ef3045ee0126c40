/*
 * Shared base for LDAP directory back ends: a lazily created singleton whose concrete subclass is
 * named in ldap.properties. It holds the settings, attribute-name mapping, search filters and
 * optional connection pool that directory implementations use. init must run first: it loads the
 * properties and has the subclass build the environment, and only then may it open pooled
 * connections through createConnection. Callers pair getConnection with disconnect. At shutdown,
 * cleanup closes whatever remains in the pool.
 */
package exs.dir;

import exc.com.WCCreateObjectException;
import exc.com.WCUtil;

import exs.serv.WC;
import exs.serv.WCLogger;
import exs.serv.WCServerException;
import exs.util.WCQueue;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public abstract class WCLDAPBaseFactory {

    /**
     * Stays null when ers.conn.pool is absent or not positive. The methods below treat null as no
     * pooling and open or close connections directly.
     */
    protected WCQueue connPool_ = null;
    protected Properties ldapProperties_;
    protected Properties env_;
    protected String searchBase_;
    protected Hashtable attrMapping_;
    protected int connPoolSize_;
    /**
     * Stays 0 unless ers.search.max is set, in which case init keeps it at 1 or more.
     */
    protected int searchMax_;
    protected String dirClassName_;
    protected String searchFilters_;
    protected WCDirectory dir_;


    private final static String WC_FILTER_PREFIX = "ers.filter.";

    private final static String WC_SEARCH_BASE = "ers.search.base";
    private final static String WC_DIR_IMPL = "ers.dir.class";
    private final static String WC_DIR_FACTORY = "ers.dir.factory";
    private final static String WC_CONN_POOL = "ers.conn.pool";
    private final static String WC_SEARCH_MAX = "ers.search.max";

    // Singleton instance of ldap factory
    private static WCLDAPBaseFactory ldapConnFactory_;

    /**
     * The first call reads ers.dir.factory and instantiates that class; later calls return the
     * same object without rereading the file. init is not called here; WCDirectoryFactory calls it
     * separately.
     */
    public static WCLDAPBaseFactory instance() throws WCDirException {
        if (ldapConnFactory_ == null) {
            String factoryClassName = getFactoryClassName();

            try {
                ldapConnFactory_ = (WCLDAPBaseFactory)WCUtil.newObject(factoryClassName,exs.dir.WCLDAPBaseFactory.class);
            }
            catch (WCCreateObjectException e) {
                throw new WCDirException(e.getMessage());
            }
        }

        return ldapConnFactory_;
    }

    public void init() throws WCServerException {
        this.ldapProperties_ = loadLDAPProperties();
        // The environment is built before the pool because createPool calls the subclass's
        // createConnection, which works from env_.
        this.env_ = createEnvironment(ldapProperties_);

        // search bases should be given (for searching)
	    searchBase_ = ldapProperties_.getProperty(WC_SEARCH_BASE);
        // A missing search base stops init with result code 100, naming the missing key.
        if (searchBase_ == null) throw new WCServerException(WC_SEARCH_BASE,
    				        100);
        // search filters should be given to holds names of custom filters
        searchFilters_ = createFilters(ldapProperties_);

        // create mapping
        this.attrMapping_ = createMapping(ldapProperties_ );

        // connection pool size is optional, but auto defaults to zero
        String dimString;
        dimString = ldapProperties_.getProperty(WC_CONN_POOL);
        if (dimString != null) {
            // A value of 0 or less makes createPool return null, so no pool is used.
            connPoolSize_ = WCUtil.str2int(dimString);    
            connPool_ =  createPool(connPoolSize_);
        }

        // max entry count on search
        dimString = ldapProperties_.getProperty(WC_SEARCH_MAX);
        if (dimString != null) {
            this.searchMax_ = WCUtil.str2int(dimString);
            // Clamped so that 0 or a negative value becomes 1.
            if (this.searchMax_ <= 0) this.searchMax_ = 1; // safety
        }

        // WCDirectory implementation
        this.dirClassName_ = ldapProperties_.getProperty(WC_DIR_IMPL);
        if (this.dirClassName_ == null)
            throw new WCServerException(WC_DIR_IMPL, 100);

        // create and initialize
        this.dir_ = this.create();
        // This instance is initialised once at start-up. create() itself never calls init on the
        // instances it returns.
        this.dir_.init();
    }

    public Object getConnection() throws WCDirException {
        Object conn = null;
        boolean moreConn = true;

        if (connPool_ != null) {
            // Takes pooled connections until one passes isConnected, dropping stale ones. A null
            // from remove ends the loop with conn still null, so a new connection is created
            // below.
            do {
                conn = connPool_.remove(100);
                // ensure the connection is still connected
                if (conn != null && !isConnected(conn)) {
                    conn = null;
                } else {
                    moreConn = false;
                }
            } while (moreConn && conn == null);
        }

        // if requested connection was not obtained from pool, create new one
        if (conn == null) conn = createConnection();      

        return conn;
    }

    protected abstract boolean isConnected(Object conn);
    
    public void disconnect(Object conn) {
        if (conn != null) {
            // With a pool, every connection is added back for reuse rather than closed, including
            // ones created fresh when the pool was empty.
            if (connPool_ != null) connPool_.add(conn);
            else close(conn);
        }
    }

    public String getMappingField(String from) {
        String to;
        // Names with no entry in attrMapping_ are returned unchanged.
        if ((to = (String)attrMapping_.get(from)) == null) to = from;

        return to;
    }

    protected int getSearchMax() {
        return searchMax_;
    }

    public WCDirectory create()
                throws WCDirException {
        try {
            return (WCDirectory)WCUtil.newObject(dirClassName_, 
                                                 exs.dir.WCDirectory.class);
        } catch (Exception e) {
            // Wrapped with the class name as action, the cause's message as data, and result code
            // 54.
            throw new WCDirException(dirClassName_, e.getMessage(), 
                                           54);
        }
    }

    protected Hashtable getToLDAPAttrMapping() {
        return this.attrMapping_;
    }

    public String getSearchFilters() {
        return searchFilters_;
    }

    public String getSearchBase() {
        return this.searchBase_;
    }

    public void cleanup() {
        if (connPool_ != null) {
            Object conn;
            // Drains the pool, closing each connection; a failed close is logged so the remaining
            // connections still get closed.
            while (!connPool_.isEmpty()) {
                if ((conn = connPool_.remove(100)) != null) {
                    try {
                        close(conn);
                    } catch (Exception e) {
                        WCLogger.errorLog("WCLDAPBaseFactory: Error closing JNDI connection. msg=" +
                            e.toString());
                    } 
                }
            }
        }
    }

    protected abstract void close(Object conn);

    // PRIVATE METHODS
    // Creates the mapping for the attributes in the configuration (called from init)
    private Hashtable createMapping(Hashtable parms) {
        // Every property passes the prefix test, since any key starts with the empty string. The
        // first eight characters of the key are dropped and the rest lowercased, so "abcdefghName"
        // maps "name" to its value.
        Hashtable tmp = new Hashtable();
        Enumeration keys = parms.keys();
        String key;
        while (keys.hasMoreElements()) {
            key = (String)keys.nextElement();
            if (key.toLowerCase().startsWith("")) {
                String attrVal = (String) parms.get(key);

                // Change prefix of key
                String attr = key.substring(8);
                tmp.put(attr.toLowerCase(), attrVal);
            }
        }
        return tmp;
    }

    private String createFilters(Properties parms) {
        StringBuffer sb = new StringBuffer();

        Enumeration keys = parms.keys();
        String key;

        while (keys.hasMoreElements()) {
            key = (String)keys.nextElement();
            // Each filter property adds its value in parentheses; values uid=* and cn=x give
            // "(uid=*)(cn=x)" in Hashtable enumeration order. With no filter keys the method
            // returns null.
            if (key.toLowerCase().startsWith(WC_FILTER_PREFIX)) { 
                key = (String)parms.get(key);
                sb.append("(");
                sb.append(key);
                sb.append(")");
            }
        }

        return (sb.length() == 0) ? null : sb.toString();
    }

    protected abstract Object createConnection() throws WCDirException;

    protected WCQueue createPool(int poolSize) throws WCDirException {
        WCQueue pool = null;
        
        // Connections are opened eagerly; if any createConnection throws, the exception propagates
        // and no pool is returned.
        if (poolSize > 0) {
            pool = new WCQueue();
            for (int i=0; i<poolSize; i++)
                pool.add(createConnection());

            // Display jndi pool size
            System.out.println("Created " + poolSize + " connections to LDAP Server.");
        }

        return pool;
    }

    protected abstract Properties createEnvironment(Properties parms) 
                                throws WCServerException;

    protected void setOptionalParm(Properties parms, Properties env, String key) {
        String val;
        // Copies the setting only when present, leaving env untouched for absent keys.
        if ((val = (String)parms.get(key)) != null) env.put(key, val);
    }

    private static String getFactoryClassName()
            throws WCDirException {

        Properties props = loadLDAPProperties();
        String factoryClassName = props.getProperty(WC_DIR_FACTORY);
        if (factoryClassName == null) throw new WCDirException(WC_DIR_FACTORY,
                                              100);

        return factoryClassName;
    }

    private static Properties loadLDAPProperties() throws WCDirException {

        // Get names values from properties file
        Properties        ldapProperties = new Properties();
        // Any IOException, including a missing file, becomes a WCDirException naming the file.
        String            fileName       = WC.getInstallationFileName("ldap.properties");
        FileInputStream   in;

        try {
            in = new FileInputStream(fileName);
        	ldapProperties.load(in);
        } catch (IOException e) {
            throw new WCDirException("WCLDAPBaseFactory: Error loading filename=" +
                fileName + ".  msg=" + e.getMessage());
        }

        return ldapProperties;
    }

    static Class class$(String className) {
        try	{
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
