/*
 * Defines the contract for user directory back ends: initialising, connecting, authenticating,
 * reading, searching, adding, modifying and deleting entries passed as WCDirEntry objects. It also
 * defines the lowercase attribute names those entries are keyed by. WCDirectoryFactory creates
 * implementations and calls init on them at start-up. Every name here is lowercase because
 * WCDirEntry lowercases a requested name before matching it exactly against stored attribute
 * names.
 */
package exs.dir;

public interface WCDirectory {

    // The following are statically defined to be mapped by
    // the WCDirEntry attributes.  These are those that can
    // be retrieved from the directory.
    public final String COMPID            = "compid";
    public final String USERID            = "userid";
    public final String EMPNO             = "";
    public final String EMAIL             = "email";
    public final String FIRST_NAME        = "firstname";
    public final String MIDDLE_INIT       = "middleinit";
    public final String LAST_NAME         = "lastname";
    public final String APPR_USERID       = "apprid";
    /**
     * WCDirEntry's row constructor compares each database field name with this value, leaving the
     * password out of entries built for non-server callers.
     */
    public final String PASSWORD          = "password";
    public final String ENTRY_DATE        = "entrydate";
    public final String EMPORG            = "emporg";
    public final String UID               = "uid";
    public final String EXPIRE_DAYS       = "expiredays";
    /**
     * WCDirEntry.isLocked reads this attribute and treats only the exact value "Y" as locked. A
     * missing attribute reads as empty and so counts as unlocked.
     */
    public final String LOCKED            = "locked";
    public final String PAY_CURR          = "paycurr";
    public final String UINFO             = "uinfo";
    public final String LANG              = "lang";

    // Optional fields to retrieve
    public final String ALT_APPR          = "altapprid";
    /**
     * CTYID and ALT_APPR are the only optional names that REQ_ATTRS below lists along with its 16
     * other names. COMPID and the remaining optional names are not in that list.
     */
    public final String CTYID             = "ctyid";
    public final String CORPCARDNO        = "corpcardno";
    public final String PCARDNO           = "pcardno";
    public final String CHALLNG_QUEST     = "challng_quest";
    public final String CHALLNG_ANS       = "challng_ans";
    public final String FIRST_LOGON       = "first_logon";
    public final String USRFLAGS          = "usr_flags";
    public final String REG_DATE          = "reg_date";
    public final String OPENTEXT3         = "opentext3";

    // List of attributes to be read from the directory (if set).
    public final String[] REQ_ATTRS = {USERID, EMPNO, EMAIL, FIRST_NAME,
            MIDDLE_INIT, LAST_NAME, APPR_USERID, PASSWORD, ENTRY_DATE,
            EMPORG, UID, EXPIRE_DAYS, LOCKED, PAY_CURR, UINFO, LANG, CTYID, ALT_APPR, };

    /**
     * WCDirEntry matches attribute names case-sensitively, so entries passed here should be keyed
     * by the lowercase constants above.
     */
    public abstract void add (WCDirEntry dirEntry)
                throws WCDirException;

    public abstract WCDirEntry authenticate (String userid,
                                String password)
                throws WCDirException;

    public abstract WCDirEntry authenticate (String userid,
                                String password, boolean fIsServer)
                throws WCDirException;

    public abstract  void connect()
               throws WCDirException;

    public abstract void changepw (WCDirEntry dirEntry, String newpassword)
                throws WCDirException;

    public abstract void changepw (WCDirEntry dirEntry, String newpassword,
                                    boolean fIsServer)
                throws WCDirException;

    public abstract void delete (String userid)
                throws WCDirException;

    public abstract void disconnect();

    public abstract int getMaxPasswordAttempts();

    public abstract void init()
                throws WCDirException;

    public abstract boolean isAuthenticated()
                throws WCDirException;

    // This method tells whether or not there is valid data contained within
    // the object.
    public abstract boolean isConnected()
                throws WCDirException;

    // Checks to see if an attribute name can be given for user search bases
    public abstract boolean isAttribute(String attrName);

    public abstract int length(String attrName)
                throws WCDirException;

    public abstract void modify(WCDirEntry changeItem)
                throws WCDirException;

    public abstract WCDirEntry read(String userid)
                throws WCDirException;

    public abstract void resetPassword(WCDirEntry dirEntry,
                                    final String password, boolean expire)
                throws WCDirException;

    // Then these searches the root
    public abstract WCDirEntry[] search(String attrName, String attrVal, int maxItems)
                throws WCDirException;

    /**
     * Same as the shorter search, plus an explicit list of attribute names; the searchView
     * overloads add a leading view name to the same parameters.
     */
    public abstract WCDirEntry[] search(String attrName, String attrVal, int maxItems,
                                    String[] attrList)
                throws WCDirException;

    public abstract WCDirEntry[] searchView(String viewName, String attrName,
                                    String attrVal, int maxItems)
                throws WCDirException;

    public abstract WCDirEntry[] searchView(String viewName, String attrName,
                                    String attrVal, int maxItems,
                                    String[] attrList)
                throws WCDirException;
}
