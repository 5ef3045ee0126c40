package exs.dir;

import exc.com.GRow;
import exc.com.WCDate;
import exc.com.WCUtil;

import exs.cfg.R;
import exs.serv.WC;
import exs.serv.WCCompanyFactory;
import exs.serv.WCLogger;
import exs.serv.WCServerException;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * WCDirLDAP provides an implementation of WCDirectory on an LDAP directory
 * server through JNDI, with the connections, search base, filters and attribute
 * mapping of WCLDAPBaseFactory (ldap.properties). The directory server checks
 * the password; the failed attempts, the lock and the password date are kept in
 * the attributes "locked" and "entrydate" as WCDirDB keeps them, with the same
 * result codes.
 */
public class WCDirLDAP implements WCDirectory
{
    // The attributes read from the directory.
    private static final String[] ATTRS = {USERID, COMPID, "empno", UID, EMAIL, FIRST_NAME,
        MIDDLE_INIT, LAST_NAME, APPR_USERID, ENTRY_DATE, EMPORG, LOCKED, PAY_CURR, UINFO, LANG,
        CTYID, ALT_APPR, USRFLAGS, FIRST_LOGON, "acctctr"};

    private static WCLDAPBaseFactory factory_;
    private static WCDirAttrDefSet attrDefSet_;
    private static int maxAttempts_;
    private static int expireDays_;
    private static int minPassword_;

    private DirContext conn_;

    /**
     * Reads the directory settings (maximum password attempts, minimum password
     * length and password expiry days) from the registry.
     */
    public void init()
        throws WCDirException {
        GRow row = WC.getRegistry().getRow("SERVICES", "DIR", "ATTRS");
        maxAttempts_ = (int) row.getNumber(R.DIR_MAX_ATTEMPTS);
        minPassword_ = Math.max((int) row.getNumber(R.DIR_MINPASS_LENGTH), 4);
        expireDays_ = (int) row.getNumber(4);
        attrDefSet_ = new WCDirAttrDefSet();
        factory_ = WCLDAPBaseFactory.instance();
    }

    public void connect()
        throws WCDirException {
        conn_ = (DirContext) factory_.getConnection();
    }

    public void disconnect() {
        factory_.disconnect(conn_);
        conn_ = null;
    }

    public boolean isConnected()
        throws WCDirException {
        return conn_ != null && factory_.isConnected(conn_);
    }

    /**
     * Adds an entry under the search base, with a new UID, the company of the
     * thread, the password date of today and no failed attempts.
     */
    public void add(WCDirEntry entry)
        throws WCDirException {
        String userid = entry.getValue(USERID).toUpperCase();
        if (userid.equalsIgnoreCase("sa")) {
            throw new WCDirException("sa", 1109);
        }
        new WCDirDB().addUID(entry);

        Attributes attrs = toAttributes(entry, false);
        attrs.put("objectClass", "inetOrgPerson");
        attrs.put(map(COMPID), getCompanyId());
        attrs.put(map(LOCKED), "N");
        attrs.put(map(ENTRY_DATE), today());
        try {
            conn_.createSubcontext(map(USERID) + "=" + userid + "," + factory_.getSearchBase(), attrs).close();
        } catch (NameAlreadyBoundException e) {
            throw new WCDirException("add:", 1109);
        } catch (NamingException e) {
            throw error("add:", e);
        }
    }

    public WCDirEntry authenticate(String userid, String password)
        throws WCDirException {
        return authenticate(userid, password, false);
    }

    /**
     * Binds as the user's entry with the password in upper case. A wrong or
     * empty password counts a failed attempt (1114), up to the maximum (1121);
     * a good one resets the count unless the password has expired (1123).
     */
    public WCDirEntry authenticate(String userid, String password, boolean fCaseSensitive)
        throws WCDirException {
        SearchResult result = readResult(userid);
        String dn = result.getNameInNamespace();
        WCDirEntry entry = toEntry(result, ATTRS);

        String locked = entry.getValue(LOCKED);
        if (locked.equals("Y")) {
            throw new WCDirException("authenticate", 1122);
        }
        if (WCUtil.str2int(locked) >= maxAttempts_) {
            throw new WCDirException(Integer.toString(maxAttempts_), 1121);
        }

        password = password.trim();
        if (password.length() == 0 || !bind(dn, password.toUpperCase())) {
            int attempts = WCUtil.str2int(locked) + 1;
            setLocked(dn, Integer.toString(attempts));
            throw new WCDirException("authenticate", 1114);
        }

        // The entrydate attribute holds the last date the user changed their password.
        if (entry.getValue(ENTRY_DATE).compareTo(WCDate.format(WCDate.today() - expireDays_, 0, '\0')) < 0) {
            throw new WCDirException(Integer.toString(expireDays_), 1123);
        }
        if (!locked.equals("N")) {
            setLocked(dn, "N");
        }
        return entry;
    }

    public void changepw(WCDirEntry entry, String password)
        throws WCDirException {
        changepw(entry, password, false);
    }

    /**
     * Sets the password and the password date of today, and unlocks the entry
     * when fUnlock is set.
     */
    public void changepw(WCDirEntry entry, String password, boolean fUnlock)
        throws WCDirException {
        WCDirEntry change = passwordChange(entry, password);
        if (fUnlock) {
            change.add(new WCDirAttribute(LOCKED, "N"));
        }
        change.add(new WCDirAttribute(ENTRY_DATE, today()));
        modify(change);
    }

    /**
     * Sets the password, and the first_logon flag when fSetFirstTimeLogon is set.
     */
    public void resetPassword(WCDirEntry entry, String password, boolean fSetFirstTimeLogon)
        throws WCDirException {
        WCDirEntry change = passwordChange(entry, password);
        if (fSetFirstTimeLogon) {
            change.add(new WCDirAttribute(FIRST_LOGON, "Y"));
        }
        modify(change);
    }

    /**
     * Deletes the entry of the user in the company of the thread.
     */
    public void delete(String userid)
        throws WCDirException {
        userid = userid.toUpperCase();
        try {
            Vector results = find(userFilter(), userid, true, ATTRS);
            if (results.size() == 0) {
                throw new WCDirException(userid, 1115);
            }
            conn_.destroySubcontext(((SearchResult) results.elementAt(0)).getNameInNamespace());
        } catch (NamingException e) {
            throw error("delete:", e);
        }
    }

    /**
     * Replaces the attributes present in the entry (an empty value removes
     * one); the userid, company and UID are not modified. Exactly one entry of
     * the user in the company of the thread must exist.
     */
    public void modify(WCDirEntry entry)
        throws WCDirException {
        String userid = entry.getValue(USERID).toUpperCase();
        try {
            Vector results = find(userFilter(), userid, true, ATTRS);
            if (results.size() != 1) {
                throw new WCDirException(userid, 1127);
            }
            conn_.modifyAttributes(((SearchResult) results.elementAt(0)).getNameInNamespace(),
                DirContext.REPLACE_ATTRIBUTE, toAttributes(entry, true));
        } catch (NamingException e) {
            throw error("modify:", e);
        }
    }

    /**
     * Reads the entry of the user; the password is not included.
     */
    public WCDirEntry read(String userid)
        throws WCDirException {
        return toEntry(readResult(userid), ATTRS);
    }

    public WCDirEntry[] search(String attr, String filter, int maxResult)
        throws WCDirException {
        return search(attr, filter, maxResult, null);
    }

    /**
     * Searches the entries of the company of the thread: "userid" and "empno"
     * are matched exactly, other attributes as a prefix. The entries are sorted
     * by the first result attributes (up to three, as WCDirDB orders them) and
     * at most maxResult are returned.
     */
    public WCDirEntry[] search(String attr, String filter, int maxResult, String[] resultAttrs)
        throws WCDirException {
        filter = filter.trim();
        if (filter.length() == 0) {
            return new WCDirEntry[0];
        }
        WCDirAttrDef attrDef = attrDefSet_.get(attr);
        if (!(attrDef.isType('T') || attrDef.isType('U') || attrDef.isType('E'))) {
            throw new WCDirException(attr, 1130);
        }
        String name = attrDef.getName();
        boolean fExact = name.equals(USERID) || name.equals("empno");
        if (resultAttrs == null) {
            resultAttrs = ATTRS;
        }

        WCDirEntry[] entries;
        try {
            Vector results = find("(" + map(name) + (fExact ? "={0})" : "={0}*)"),
                name.equals(USERID) ? filter.toUpperCase() : filter, true, resultAttrs);
            entries = new WCDirEntry[results.size()];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = toEntry((SearchResult) results.elementAt(i), resultAttrs);
            }
        } catch (NamingException e) {
            throw error("search:", e);
        }
        synchronized (WCDirEntry.class) {
            WCDirEntry.setSortAttributes(Arrays.copyOf(resultAttrs, Math.max(1, Math.min(resultAttrs.length - 1, 3))));
            WCUtil.sortList(entries, true);
        }
        return Arrays.copyOf(entries, Math.min(entries.length, maxResult));
    }

    public WCDirEntry[] searchView(String view, String attr, String filter, int maxResult)
        throws WCDirException {
        return search(attr, filter, maxResult, null);
    }

    public WCDirEntry[] searchView(String view, String attr, String filter, int maxResult, String[] resultAttrs)
        throws WCDirException {
        return search(attr, filter, maxResult, resultAttrs);
    }

    public int getMaxPasswordAttempts() {
        return maxAttempts_;
    }

    public boolean isAttribute(String attribute) {
        try {
            return attrDefSet_.get(attribute) != null;
        } catch (WCDirException e) {
            return false;
        }
    }

    public boolean isAuthenticated()
        throws WCDirException {
        return false;
    }

    public int length(String attr)
        throws WCDirException {
        return attrDefSet_.get(attr).getLength();
    }

    // PRIVATE METHODS

    private String map(String attr) {
        return factory_.getMappingField(attr);
    }

    // The userid and the password to modify; the password must have the minimum length.
    private WCDirEntry passwordChange(WCDirEntry entry, String password)
        throws WCDirException {
        if (password.length() < minPassword_) {
            throw new WCDirException(Integer.toString(minPassword_), 1131);
        }
        WCDirEntry change = new WCDirEntry();
        change.add(new WCDirAttribute(USERID, entry.getValue(USERID)));
        change.add(new WCDirAttribute(PASSWORD, password));
        return change;
    }

    private String userFilter() {
        return "(" + map(USERID) + "={0})";
    }

    // The search result of the user in any company.
    private SearchResult readResult(String userid)
        throws WCDirException {
        userid = userid.toUpperCase();
        Vector results;
        try {
            results = find(userFilter(), userid, false, ATTRS);
        } catch (NamingException e) {
            WCLogger.errorLog(this, "read: userid=" + userid + " msg=" + e.getMessage());
            throw new WCDirException(userid, 1126);
        }
        if (results.size() == 0) {
            throw new WCDirException(userid, 1115);
        }
        return (SearchResult) results.elementAt(0);
    }

    // Searches under the search base with the search filters, the filter ({0} is the
    // value) and the company of the thread when fCompany is set; at most the search max.
    private Vector find(String filter, String value, boolean fCompany, String[] attrs)
        throws NamingException, WCDirException {
        String[] ldapAttrs = new String[attrs.length];
        for (int i = 0; i < attrs.length; i++) {
            ldapAttrs[i] = map(attrs[i]);
        }
        String filters = factory_.getSearchFilters();
        filter = "(&" + (filters == null ? "" : filters) + filter
            + (fCompany ? "(" + map(COMPID) + "={1})" : "") + ")";
        SearchControls controls = new SearchControls(SearchControls.SUBTREE_SCOPE,
            factory_.getSearchMax(), 0, ldapAttrs, false, false);
        NamingEnumeration e = conn_.search(factory_.getSearchBase(), filter,
            new Object[] {value, fCompany ? getCompanyId() : ""}, controls);
        Vector results = new Vector();
        try {
            while (e.hasMore()) {
                results.addElement(e.next());
            }
        } catch (SizeLimitExceededException ex) {
            // the entries up to the search max
        }
        return results;
    }

    private WCDirEntry toEntry(SearchResult result, String[] attrs)
        throws WCDirException {
        WCDirEntry entry = new WCDirEntry();
        try {
            for (int i = 0; i < attrs.length; i++) {
                Attribute attr = result.getAttributes().get(map(attrs[i]));
                entry.add(new WCDirAttribute(attrs[i], (attr == null) ? "" : attr.get().toString()));
            }
        } catch (NamingException e) {
            throw error("read:", e);
        }
        return entry;
    }

    // The directory attributes of the entry's values (those read, and the password);
    // values of type U and the password in upper case. For a modification, the userid,
    // company and UID are left out, and an empty value has no values (to remove it).
    private Attributes toAttributes(WCDirEntry entry, boolean fModify)
        throws WCDirException {
        Attributes attrs = new BasicAttributes(true);
        for (Enumeration e = entry.elements(); e.hasMoreElements(); ) {
            WCDirAttribute dirAttr = (WCDirAttribute) e.nextElement();
            String name = dirAttr.getName();
            String value = dirAttr.getValue();
            if (!name.equals(PASSWORD) && !Arrays.asList(ATTRS).contains(name)
                || fModify && (name.equals(USERID) || name.equals(COMPID) || name.equals(UID))) {
                continue;
            }
            if (name.equals(PASSWORD) || isAttribute(name) && attrDefSet_.get(name).isType('U')) {
                value = value.toUpperCase();
            }
            Attribute attr = new BasicAttribute(map(name));
            if (value.length() > 0) {
                attr.add(value);
            }
            if (fModify || value.length() > 0) {
                attrs.put(attr);
            }
        }
        return attrs;
    }

    // Binds as the entry with the password: false if the directory server refuses it.
    private boolean bind(String dn, String password)
        throws WCDirException {
        Properties env = (Properties) factory_.env_.clone();
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, dn);
        env.put(Context.SECURITY_CREDENTIALS, password);
        try {
            new InitialDirContext(env).close();
            return true;
        } catch (AuthenticationException e) {
            return false;
        } catch (NamingException e) {
            throw new WCDirException(env.getProperty(Context.PROVIDER_URL), 1124);
        }
    }

    // Sets the number of failed attempts ("N" for none).
    private void setLocked(String dn, String value)
        throws WCDirException {
        try {
            conn_.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, new BasicAttributes(map(LOCKED), value));
        } catch (NamingException e) {
            throw error("modify:", e);
        }
    }

    private WCDirException error(String action, NamingException e) {
        WCLogger.errorLog(this, action + " " + e.getMessage());
        return new WCDirException(action + e.getMessage(), 1110);
    }

    private static String today() {
        return WCDate.format(WCDate.today(), 0, '\0');
    }

    private final String getCompanyId()
        throws WCDirException {
        try {
            return WCCompanyFactory.instance().get(Thread.currentThread()).getIdString();
        } catch (WCServerException e) {
            throw new WCDirException(e);
        }
    }
}
