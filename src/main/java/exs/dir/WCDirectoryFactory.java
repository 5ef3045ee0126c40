/*
 * Start-up service that reads the configured directory type from the registry and prepares the
 * matching back end: the database directory, an LDAP factory singleton or a named class. It then
 * hands out WCDirectory instances through the static create method. init writes the type, class
 * name and LDAP factory into static fields, so create only works after init has run. Before that,
 * type_ is 0 and create throws result code 1139.
 */
package exs.dir;

import exc.com.GRow;
import exc.com.WCCreateObjectException;
import exc.com.WCUtil;

import exs.cfg.R;
import exs.cfg.WCRegistry;
import exs.io.WCKeyIndexDef;
import exs.serv.WC;
import exs.serv.WCLogger;
import exs.serv.WCServerException;
import exs.serv.WCService;

public class WCDirectoryFactory extends WCService {

    // Constants
    private static final String DIR_PATH        = "dir";
    private static final String DIR_FILENAME    = "directory.tbl";
    private static final int DEFAULT            = 1;
    private static final int LDAP               = 2;
    private static final int OTHER              = 3;

    // Attributes
    private static String dirFileName_;
    private static int maxAttempts_;
    private static int expireDays_;
    private static WCKeyIndexDef[] indeces_;
    private static int type_;
    private static String dirClassName_;
    private static WCLDAPBaseFactory ldapFactory_;

    private WCDirectory dir_;

    // Empty Constructor
    public WCDirectoryFactory () {}

    // FROM INTERFACES

    // COMPONENT

    public void init()
                throws WCServerException {
        super.init();
        WCRegistry registry = WC.getRegistry();
        // The DIR_TYPE text picks the branch. Exactly "System Default" selects the database
        // directory, and exactly "Other" selects the class named in DIR_CLASS. Any other value
        // selects LDAP.
        GRow row = registry.getRow("SERVICES", "DIR", "ATTRS");
        String dirname = row.getText(R.DIR_TYPE);
        if (dirname.equals("System Default")) {
            type_ = DEFAULT;

            // No support for directory in non database mode
            if (!WC.isDBConfig())
                throw new WCDirException("No supported directory in non database mode.");

            // Then it's a database system
            this.initDBDir();
        } else if (dirname.equals("Other")) {
           // Other
           type_ = OTHER;
           dirClassName_ = row.getText(R.DIR_CLASS);
           try {
               // This instance is created and initialised only to check that the class loads and
               // starts; create builds fresh instances from the same name later. Any failure is
               // rethrown as WCServerException carrying the original message.
               WCDirectory d = (WCDirectory)WCUtil.newObject(dirClassName_, exs.dir.WCDirectory.class);
               d.init();
           }
           catch (Exception e) {
               throw new WCServerException(e.getMessage());
           }
        } else {
            // Then it's lDAP
            try {
                type_ = LDAP;
                // instance() reads ldap.properties to choose the concrete factory class; init on
                // it then loads the remaining LDAP settings and may open pooled connections.
                ldapFactory_ = WCLDAPBaseFactory.instance();
                ldapFactory_.init();
            }
            catch (Exception e) {
                throw new WCServerException(e.getMessage());
            }
        }

        // Must follow the branches above, because create switches on the type_ they set.
        this.dir_ = create();
    }

    public static WCDirectory create()
	          throws WCDirException {
        WCDirectory d = null;
        try {
            switch (type_) {
                case DEFAULT:
                    // Ensure we're running in database mode
                    if (WC.isDBConfig())
                        d = new WCDirDB();
                    else
                        throw new WCDirException("Local directory no longer supported.");
                    break;
                case LDAP:
                    d = ldapFactory_.create();
                    break;
                case OTHER:
                    d = (WCDirectory)WCUtil.newObject(dirClassName_, exs.dir.WCDirectory.class);
                    break;
                default:
                    // unknown directory implementation type
                    throw new WCDirException("", 1139);
            }       
        }
        catch (WCCreateObjectException e) {
            throw new WCDirException(e.getMessage());
        }

        return d;
    }

    /**
     * Convenience method which will return true if the underlying implementation
     * for the user directory if LDAP, false otherwise.
     * @return boolean True if LDAP implementation, false otherwise
     */
    public static boolean isLDAPImplementation() {
        return LDAP == type_;
    }
    
    // WCSERVICE
    
    public void recover() {}

    public void shutdown() {
        if (ldapFactory_ != null)
            ldapFactory_.cleanup();
    }

    // PRIVATE METHODS
    private void initDBDir()
                throws WCServerException {
        // Create and init a database directory instance.
        WCDirDB dc = new WCDirDB();
        dc.init();

        // Log
        WCLogger.infoLog(this, "Database user directory initialized.");
    }

    /**
     * Folds the characters into a base-37 rolling int and lets overflow wrap. For "ab" it gives
     * 37*97+98 = 3687, and an empty userid gives 0.
     */
    private static int workDir(String userid) {
        int factor = 37;
        int workDir = 0;
        int i = 0;
        char[] array = userid.toCharArray();
        int len = array.length;
        while (len > 0) {
            workDir = factor * workDir + array[i++];
            --len;
        }

        return workDir;
    }

    /**
     * Resolves a class by name, turning the checked ClassNotFoundException into
     * NoClassDefFoundError.
     */
    static Class class$(String className) {
        try	{
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
