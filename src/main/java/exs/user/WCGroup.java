package exs.user;

import exc.com.GRow;
import exc.com.WCComparable;
import exc.com.WCDate;
import exc.com.WCUtil;

import exs.cfg.MC;
import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBQuery;
import exs.serv.WCCompany;
import exs.serv.WCCompanyFactory;
import exs.serv.WCCompanyGroups;
import exs.serv.WCCompanyPrivileges;
import exs.serv.WCCompanyRegistry;
import exs.serv.WCLogger;
import exs.serv.WCRegistryEntry;
import exs.serv.WCServerException;

import java.util.Vector;

/**
 * User group object.
 *
 * A group is a logical collection of privileges that various users may
 * require.
 *
 * CYCLIC REDUNDANCY - You can nest group privileges (that is, a group
 * privilege can resolve to another group name.)  What you CANNOT do is
 * cause an infinite loop (call it cyclic redundancy).  For example,
 * group A refers to group B refers to group A... you get the idea.
 *
 * SYSTEM GROUPS - Groups with special prefixes:
 *
 * 1.  "SYS$..." groups are system groups.  You can only persist SYS$ groups
 *     for the system company (SYSTEM_COMPANY_ID).
 * 2.  "CMP$..." groups are cross-company groups.  You can only persist CMP$
 *     groups for the system company (SYSTEM_COMPANY_ID).
 */
public class WCGroup implements WCComparable, Cloneable {
    /* Static variables
     * ---------------- */
    // Used for Prepared Statements
    private static final String INSERT = "INSERT INTO MCGROUP " +
        "(COMPID,GROUPNAME,PRIVNAME,LAST_USER,LAST_UPDATE) VALUES (?,?,?,?,?)";
    /**
     * DELETE removes every privilege row of one group in one company. DELETE_PRIV narrows it to a
     * single privilege by adding a third bind.
     */
    private static final String DELETE = "DELETE FROM MCGROUP " +
        "WHERE COMPID=? AND GROUPNAME=?";
    private static final String DELETE_PRIV = DELETE + " AND PRIVNAME=?";
    /**
     * These are bind positions for the statements above and also column indexes into MCGROUP rows.
     * They follow the column order of INSERT, so reordering INSERT means renumbering them.
     */
    private static final int COMPID = 0;
    private static final int GROUPNAME = 1;
    private static final int PRIVNAME = 2;
    private static final int LAST_USER = 3;
    private static final int LAST_UPDATE = 4;

    /* Member Variables
     * ---------------- */
    // Group name.  Stored in UPPERCASE
    protected String name_;
    // Company Id of the company that controls this group
    private int companyId_;
    // The child privileges that compose this group
    private WCPrivilege[] privileges_;
    // Description, used only by UI
    private String description_;
    // Product stored with the group's registry entry
    private String product_;
    // Access control flags
    private boolean fUpdateable_;
    /**
     * Set on the source group once copyForCompany has produced a copy from it.
     */
    private boolean fCopiedForCompany_;
    // Shows what products this group has product administration for
    private int[] adminProductFilters_;

    /* Exported Functionality
     * ---------------------- */
    /**
     * Default constructor
     */
    public WCGroup() {
        // New groups start read only. Only an object produced by clone is updateable.
        fUpdateable_ = false;
        fCopiedForCompany_ = false;
    }

    /**
     * Create a Group from the database (persisted storage.)
     * The supplied GRow is consumed until a new group's worth of
     * data is found, or until the GRow is empty.
     *
     * @param rows a GRow, loaded from the database, with rows ordered by
     * GROUPNAME.  The rows are consumed off the end of the GRow.
     * @param companyPrivileges for the Company to which this group belongs
     * @exception WCServerException if there are no rows, a privilege is
     * undefined, or a system group does not belong to the system company
     */
    public WCGroup(GRow rows, WCCompanyPrivileges companyPrivileges)
            throws WCServerException {
        fUpdateable_ = false;
        fCopiedForCompany_ = false;
        // Rows are read from the end, so the last row names the group. An empty GRow gives -1 here
        // and the exception below.
        int lastRow = rows.count()-1;
        companyId_ = companyPrivileges.getCompanyId();
        if (lastRow>=0) {
            name_ = rows.getRow(lastRow).getText(GROUPNAME).toUpperCase();
            // name_ must be set first, because loadPrivileges matches rows against it. Unlike the
            // named-privilege constructor, this path runs no cycle check.
            loadPrivileges(companyPrivileges, rows);
            // Runs after loading, so this group's rows are already consumed from the GRow when a
            // misplaced SYS$ or CMP$ group throws.
            checkSystemCompanyGroups();
        } else {
            // No rows = no new group to worry about
            throw new WCServerException("WCGroup: no rows for constructor.");
        }
    }

    /**
     * Construct a group for a particular company using the logical privilege
     * names.  All privilege names must be found in the company's
     * privileges.
     *
     * @param companyId the ID of the company for which this object will be
     * constructed
     * @param name the name of the group.  Stored in uppercase regardless of
     * case passed
     * @param desc the Group description (used by the UI... may be null)
     * @param privNames array of strings with names of privileges
     * @param product product stored with the group
     * @exception WCServerException if any of the privileges were not found,
     * or if a cyclic dependency results
     */
    public WCGroup(int companyId, String name, String desc, String[] privNames,
                   String product) throws WCServerException {
        fUpdateable_ = false;
        fCopiedForCompany_ = false;
        companyId_ = companyId;
        // Uppercased once, so the row matching and SQL binds all see the same form.
        name_ = name.toUpperCase();
        // companyId_ must already be set, since lookup uses that company's privileges.
        privileges_ = getPrivilegesByName(privNames);
        description_ = desc;
        product_ = product;
        // The walk reads privileges_, so it must follow the assignment above.
        checkForCyclicRedundancy();
        checkSystemCompanyGroups();
    }

    /**
     * Clone the contents of a group for maintenance purposes
     * The copy of this object will BE UPDATEABLE
     *
     * @return WCGroup copy
     */
    public Object clone() {
        try {
            // Field-by-field copy. The strings below are then replaced with new instances.
            WCGroup g = (WCGroup)super.clone();
            // Copy the privileges group (really only a shallow copy)
            for (int i=0;i<g.privileges_.length;i++) {
                g.privileges_[i] = (WCPrivilege)privileges_[i].clone();
            }
            g.name_ = new String(name_);
            if (description_!=null)
                g.description_ = new String(description_);
            if (product_!=null)
                g.product_ = new String(product_);
            // Edits go through an updateable copy while this object stays as it was.
            g.fUpdateable_ = true; // The original should not be changed
            return g;
        }
        catch (CloneNotSupportedException e) {
            // Never happens
            throw new InternalError();
        }
    }

    /**
     * Copy a group to a company
     *
     * @param companyId for the company for which the copied group will
     * be created
     * @return WCGroup copy of the group, but for this company
     */
    public WCGroup copyForCompany(int companyId) throws WCServerException {
        // The system company never receives a copy. Error 261 carries the rejected id.
        if (companyId==WCCompany.SYSTEM_COMPANY_ID) {
            throw new WCServerException(Integer.toString(companyId),
                261);
        }
        WCGroup copy = (WCGroup)clone();
        // Only the company changes. The copy stays updateable because clone set it.
        copy.companyId_ = companyId;
        // Mark this group as not updateable and as copied for a company
        fUpdateable_ = false;
        // From here on the source is read only and flagged as copied.
        fCopiedForCompany_ = true;
        return copy;
    }

    /**
     * @return int company id
     */
    public final int getCompanyId() {
        return companyId_;
    }

    /**
     * @return String uppercase group name
     */
    public final String getName() {
        return name_;
    }

    /**
     * @param desc description (may be null)
     * @exception WCServerException if this object is read only
     */
    public void setDescription(String desc) throws WCServerException {
        checkUpdateable();
        description_ = desc;
    }

    /**
     * Replace the list of privileges in a group.
     *
     * @param privNames array of strings with new privilege names (may be null)
     * @exception WCServerException if privileges do not exist, or if a cyclic
     * dependency results
     */
    public void setPrivileges(String[] privNames) throws WCServerException {
        // A null array leaves the current privileges untouched, but still requires an updateable
        // group.
        checkUpdateable();
        if (privNames!=null) {
            privileges_ = getPrivilegesByName(privNames);
            checkForCyclicRedundancy();
        }
    }

    /**
     * @param product product stored with the group
     */
    public void setProduct(String product) throws WCServerException {
        checkUpdateable();
        product_ = product;
    }

    /**
     * Delete a privilege from this group
     *
     * @param privilege to be deleted
     * @param lastUser not used
     */
    public void deletePrivilege(WCPrivilege privilege, String lastUser)
            throws WCServerException {
        WCCompany company =
            WCCompanyFactory.instance().get(companyId_);
        WCDBConnection conn = null;
        try {
             // Only the MCGROUP row is removed. privileges_ in memory keeps the entry.
             conn = WCDBConnFactory.getConnection(company.getDBName());
             WCDBQuery query = new WCDBQuery();
             query.setInteger(COMPID, companyId_);
             query.setString(GROUPNAME, name_);
             query.setString(PRIVNAME, privilege.getName());
             query.executeUpdate(conn, DELETE_PRIV, false);
        }
        finally {
            // Runs even when getConnection threw, so conn may still be null here.
            WCDBConnFactory.disconnect(conn);
        }
    }

    /**
     * Remove group from the system
     * Fails if any employee is still assigned to the group
     *
     * @param lastUser passed on when deleting the group's registry entry
     */
    public void delete(String lastUser) throws WCServerException {
        String statement = "";
        WCDBQuery query = new WCDBQuery();
        WCDBConnection conn = null;

        try {
            // Get the DB connection for the company
            WCCompany company =
                WCCompanyFactory.instance().get(companyId_);
            conn = WCDBConnFactory.getConnection(company.getDBName());

            // The same query object is later rebound for the delete, where positions 0 and 1 are
            // overwritten. The count matches on group name alone, not company.
            query.setString(0, name_);
            statement = "SELECT COUNT(*) FROM MCEMPGROUP WHERE GROUPNAME=?";
            GRow result = query.executeSelect(conn, statement);
            // Any employee assignment aborts with error 260 before a row is removed.
            if (result.getRow(0).getNumber(0)>0) {
                throw new WCServerException(name_, 260);
            }
            // Delete group (elements) from the MCGROUP table
            statement = DELETE;
            query.setInteger(COMPID, companyId_);
            query.setString(GROUPNAME, name_);
            query.executeUpdate(conn, statement, false);
            // Check for a group description
            WCRegistryEntry entry =
                company.getRegistry().get(name_, "USRGRP");
            if (entry!=null) {
                entry.delete(lastUser);
            }
        }
        finally {
            WCDBConnFactory.disconnect(conn);
        }
    }

    /**
     * Check whether group is a cross company group
     *
     * @return boolean true if group is cross-company group (CMP$...)
     */
    public boolean isCrossCompanyGroup() {
        return name_.startsWith("CMP$");
    }

    /**
     * Check whether group is a system group
     *
     * @return boolean true if group is system group (SYS$...)
     */
    public boolean isSystemGroup() {
        return name_.startsWith("SYS$");
    }

    /**
     * Add the group to the system
     *
     * @param user the user object of the person doing this
     */
    public void persist(WCUser user) throws WCServerException {
        int count = 0;
        String statement = "";
        WCDBQuery query = new WCDBQuery();
        WCDBConnection conn = null;
        WCRegistryEntry entry = null;
        // Timestamp all inserts as the same time (for auditing)
        double now = WCDate.now();

        // Checked before connecting, so a misplaced SYS$ or CMP$ group writes nothing.
        checkSystemCompanyGroups();
        try {
            // Get the DB connection for the company
            WCCompany company =
                WCCompanyFactory.instance().get(companyId_);
            conn = WCDBConnFactory.getConnection(company.getDBName());
            // Delete group from the umbrella table
            statement = DELETE;
            query.setInteger(COMPID, companyId_);
            query.setString(GROUPNAME, name_);
            query.executeUpdate(conn, statement, false);
            // Add group to the umbrella table
            for (int i=0;i<privileges_.length;i++) {
                statement = INSERT;
                query.setInteger(COMPID, companyId_);
                query.setString(GROUPNAME, name_);
                query.setString(PRIVNAME, privileges_[i].getName());
                query.setString(LAST_USER, user.getUserid());
                query.setTimeStamp(LAST_UPDATE, now);
                count = query.executeUpdate(conn, statement, false);
                // Each insert must touch exactly one row. Anything else is logged and raised as
                // WCDBException.
                if (count!=1) {
                    WCLogger.errorLog(this, "No rows inserted/updated/deleted for"+
                                      " statement="+query.getLastStatement());
                    throw new WCDBException("Unexpected error.  Unable to"+
                                            " insert/update/delete expected number"+
                                            " of row(s). Statement="+
                                            query.getLastStatement());
                }
            }
            // Add the description
            if (description_!=null) {
                // The registry entry is written only when a description exists. With a null
                // description, product_ is not stored either.
                entry =
                    company.getRegistry().get(name_, "USRGRP");
                if (entry==null) {
                    entry = new WCRegistryEntry(companyId_, name_,
                        "USRGRP");
                }
                entry.setDescription(user.getLangCode(), description_);
                // The product is kept as registry parm 1.
                entry.setParm(1, product_);
                entry.persist(user.getUserid());
            }
        } finally {
            WCDBConnFactory.disconnect(conn);
        }
    }

    /**
     * Test whether a group contains any privilege in a given set.
     * The required privileges are considered sufficient (using their
     * isSufficient methods), and a boolean is returned
     *
     * @param check array of WCBasePrivilege with
     * required privilege(s)
     * @return boolean set to true if ANY privilege passes muster, false
     * otherwise
     * @exception WCServerException if group is bad
     */
    public boolean hasPrivilegeInSet(WCBasePrivilege[] check)
            throws WCServerException {
        // An empty group never has any privilege
        boolean fPriv = false;
        // Both loops stop on the first hit. An empty check array or an empty group gives false.
        // Nested groups are searched depth first with no guard of their own, so this relies on
        // groups being acyclic.
        for (int i=0;i<check.length && !fPriv;i++) {
            for (int j=0;j<privileges_.length && !fPriv;j++) {
                WCBasePrivilege impl = privileges_[j].getPrivilegeImpl();
                if (!impl.isGroupPrivilege() && impl.isSufficient(check[i])) {
                    fPriv = true;
                }
                else if (impl.isGroupPrivilege()) {
                    // Group privilege might be sufficient
                    WCGroup group = getChildGroup(privileges_[j]);
                    if (group!=null) {
                        // The child group's answer replaces fPriv. A true ends both loops.
                        fPriv = group.hasPrivilegeInSet(check);
                    }
                }
            }
        }
        return fPriv;
    }

    /**
     * Test whether a group contains a specific privilege.  The required
     * privilege is considered sufficient (using its isSufficient method),
     * and a boolean is returned
     *
     * @param check WCBasePrivilege with the required
     * privilege to check
     * @return boolean set to true if the privilege passes muster, false
     * otherwise
     * @exception WCServerException if group is bad
     * @see WCBasePrivilege#isSufficient
     */
    public boolean hasPrivileges(WCBasePrivilege check)
            throws WCServerException {
        WCBasePrivilege[] checkArray = new WCBasePrivilege[1];
        checkArray[0] = check;
        // Wraps the single requirement so the all-of logic below applies.
        return hasPrivileges(checkArray);
    }

    /**
     * Test whether a group contains a list of privileges.  The checkee must
     * be sufficient for each of the passed required privileges.  Use an array
     * and hasPrivilegeInSet if you want "or"/(privilege choice) semantics.
     *
     * @param check array of WCBasePrivilege with required
     * privilege(s)
     * @return boolean set to true if the privileges pass muster, false
     * otherwise
     * @exception WCServerException if group is bad
     * @see WCBasePrivilege#isSufficient
     */
    public boolean hasPrivileges(WCBasePrivilege[] check)
            throws WCServerException {
        // Check if group has all the required privileges
        boolean fAllPriv = true;
        // May have up to 64 required privileges
        long bitSet = checkPrivileges(check);
        // Bit i stands for check[i]. For example, three requirements all met give 7. An empty
        // array returns true.
        for (int i=0;i<check.length;i++) {
            if (!isBitSet(i,bitSet)) {
                fAllPriv = false;
                break;
            }
        }
        return fAllPriv;
    }

    /**
     * Test whether group has particular privilege
     *
     * @param privName name of privilege (compared ignoring case)
     * @return boolean set to true if ANY privilege matches the supplied
     * privilege name, false otherwise
     * @exception WCServerException if group is bad
     */
    public boolean hasNamedPrivilege(String privName)
            throws WCServerException {
        boolean fPrivilege = false;

        // Return false immediately if the target privilege is null
        if (privName==null)
            return fPrivilege;

        // Matches either a direct privilege name, ignoring case, or a name found inside a nested
        // group. The name of a group privilege itself also counts.
        for (int i=0;i<privileges_.length;i++) {
            if (privileges_[i].getName().equalsIgnoreCase(privName)) {
                fPrivilege = true;
                break;
            }
            else if (privileges_[i].getPrivilegeImpl().isGroupPrivilege()) {
                WCGroup group = getChildGroup(privileges_[i]);
                if (group!=null)
                    fPrivilege = group.hasNamedPrivilege(privName);
                if (fPrivilege)
                    break;
            }
        }
        return fPrivilege;
    }

    /**
     * Did this group have any product administration privileges?
     *
     * @return boolean true || false
     */
    public boolean isAdminProductFiltered() {
        // Non-null only when loadPrivileges met at least one type 15 privilege. Groups built from
        // names never set it.
        return adminProductFilters_!=null;
    }

    /**
     * For administration products, return which products this user can
     * administer.
     *
     * @return int[] array of product codes
     */
    public int[] getAdminProductFilters() {
        // Returns the field itself. An entry of -1 marks a type 15 privilege whose parm 0 was
        // missing.
        return adminProductFilters_;
    }

    /**
     * Get a vector of the registry entries of the group's direct privileges
     * + the entry for the group itself
     *
     * @return Vector of WCRegistryEntries
     * @exception WCServerException if there was a problem accessing the database
     */
    public Vector getRegistryEntries() throws WCServerException {
        Vector entries = new Vector();
        WCCompany company;
        // A cross-company group is described in the system company's registry. Its privilege
        // entries are read from that same registry.
        if (isCrossCompanyGroup()) {
            company = WCCompanyFactory.instance()
                .get(WCCompany.SYSTEM_COMPANY_ID);
        } else {
            company =
                WCCompanyFactory.instance().get(companyId_);
        }
        WCCompanyRegistry registry = company.getRegistry();
        WCRegistryEntry entry =
            registry.get(name_,"USRGRP");
        if (entry!=null)
            entries.addElement(entry);
        // Put the entries in Vector
        for (int i=0;i<privileges_.length;i++) {
            // Only direct privileges are listed. Privileges inside nested groups are not expanded.
            entry = registry.get(privileges_[i].getName(),
                                 "PRIV");
            if (entry!=null)
                entries.addElement(entry);
        }
        return entries;
    }

    /**
     * Convert a group and its child privileges into a GRow
     *
     * @return GRow named after the group, with the group name in column 0,
     * the group's child privilege names in column 2, and the child
     * privileges of report security (RPTSEC) type in column 4.
     */
    public GRow toGRow() {
        GRow result = null;
        GRow rptSecPrivs = null;
        result = new GRow(name_);
        String[] sa = new String[privileges_.length];
        for (int i=0;i<privileges_.length;i++) {
            sa[i] = privileges_[i].getName();
            // Only RPTSEC privileges are gathered for column 4, in group order.
            if (privileges_[i].getPrivilegeImpl().getTextType().equals("RPTSEC")) {
                if (rptSecPrivs==null) {
                    rptSecPrivs = new GRow();
                }
                rptSecPrivs.addRow(privileges_[i].toGRow());
            }
        }

        result.setText(MC.GRP_NAME, name_);
        result.setArray(MC.GRP_PRIVILEGES, sa);
        if (rptSecPrivs!=null) {
            result.setRow(MC.GRP_RPTSECPRIVS, rptSecPrivs);
        }
        return result;
    }

    /**
     * Convert a group and its actual primitive privileges (non-group) into
     * a GRow.  Any nested groups are recursively found and gathered.
     *
     * @return GRow containing actual primitive privileges
     * @exception WCServerException in case group is invalid
     */
    public GRow toGRowWithPrivileges() throws WCServerException {
        // Name the GRow with the group name
        GRow result = new GRow(name_);
        String[] sa = new String[privileges_.length];
        for (int i=0;i<privileges_.length;i++) {
             // Nested groups are flattened. A privilege reached through several groups appears
             // once per path.
             if (!privileges_[i].getPrivilegeImpl().isGroupPrivilege()) {
                 result.addRow(privileges_[i].toGRow());
             }
             else {
                 // Recursive call to add child group privileges
                 WCGroup group = getChildGroup(privileges_[i]);
                 // A group privilege whose group cannot be found adds nothing.
                 if (group!=null) {
                     GRow childPrivs = group.toGRowWithPrivileges();
                     for (int j=0;j<childPrivs.count();j++)
                         result.addRow(childPrivs.getRow(j));
                 }
             }
        }
        return result;
    }

    /*
     * WCComparable Methods
     */
    public boolean isLessThan(WCComparable compObj, int index) {
        // Ordering uses the name only. index and companyId_ are ignored, and any non-WCGroup
        // argument fails the cast.
        return (name_.compareTo(((WCGroup)compObj).name_)<0);
    }

    public boolean isGreaterThan(WCComparable compObj, int index) {
        return (name_.compareTo(((WCGroup)compObj).name_)>0);
    }

    public boolean isEqualTo(WCComparable compObj, int index) {
        return (name_.compareTo(((WCGroup)compObj).name_)==0);
    }


    /* Private Functionality
     * --------------------- */
    /**
     * Given the company Id, look up the privilege names
     */
    private WCPrivilege[] getPrivilegesByName(String[] privNames)
            throws WCServerException {
        WCCompanyPrivileges companyPrivileges =
            WCCompanyFactory.instance().get(companyId_).getPrivileges();
        // A null array throws NullPointerException. The first unknown name aborts the whole
        // lookup.
        WCPrivilege[] privileges = new WCPrivilege[privNames.length];
        for (int i=0;i<privileges.length;i++) {
            privileges[i] = companyPrivileges.getPrivilege(privNames[i]);
            if (privileges[i]==null) {
                throw new WCServerException("Privilege=" + privNames[i]
                    + " not defined to the system.");
            }
        }
        return privileges;
    }

    /**
     * Load the array of privileges.
     * The group name must already be set; matching rows are consumed from
     * the end of the GRow.
     *
     * @param companyPrivileges of the company that owns this group
     * @param rows of privileges from the umbrella table
     */
    private void loadPrivileges(WCCompanyPrivileges companyPrivileges, GRow rows)
            throws WCServerException {
        // Load privileges for the name
        int count = 0;
        GRow row;
        // Count the privilege rows for this group at the end of the list
        // first, to set the size of the array.
        for (int i=rows.count()-1;i>=0;i--) {
            row = rows.getRow(i);
            if (!name_.equals(row.getText(GROUPNAME))) break;
            count++;
        }
        privileges_ = new WCPrivilege[count];
        int adminProductFilterCount = 0;
        for (int i=0;i<count;i++) {
            // This is always the current last row, because the previous one was just deleted.
            // privileges_ therefore ends in reverse row order: rows A, B, C give C, B, A.
            int offset = rows.count()-1;
            row = rows.getRow(offset);
            privileges_[i] = companyPrivileges.getPrivilege(row.getText(PRIVNAME));
            // Throws with the earlier rows already deleted from the GRow.
            if (privileges_[i]==null) {
                throw new WCServerException("Undefined privilege=" +
                    row.getText(PRIVNAME));
            }
            // Type 15 privileges carry a product code in parm 0.
            if (privileges_[i].getPrivilegeImpl().getType() ==
                WCBasePrivilege.ADMPRD_TYPE) {
                adminProductFilterCount++;
            }
            // Get rid of row entry we just found
            rows.delete(offset);
        }
        // Load any administration product filters
        if (adminProductFilterCount>0) {
            int j = 0;
            adminProductFilters_ = new int [adminProductFilterCount];
            for (int i=0;i<privileges_.length;i++) {
                if (privileges_[i].getPrivilegeImpl().getType() ==
                    WCBasePrivilege.ADMPRD_TYPE) {
                    try {
                        // A missing parm 0 is logged and recorded as -1 rather than failing the
                        // load.
                        adminProductFilters_[j] =
                            WCUtil.str2int(privileges_[i].getPrivilegeImpl().getParms()[0]);
                    }
                    catch (ArrayIndexOutOfBoundsException e) {
                        // Can't find product in parm 0
                        WCLogger.errorLog(this, e.toString()+" product not in"+
                            " parm 0 of privilege="+privileges_[i].getName());
                        // Fake a product to indicate the problem
                        adminProductFilters_[j] = -1;
                    }
                    j++;
                }
                // Stops once every filter slot is filled.
                if (j>=adminProductFilterCount)
                    break;
            }
        }
    }

    /**
     * Get child group for a group privilege
     *
     * @param priv WCPrivilege which is group privilege
     * @return WCGroup which is contained within priv (null if priv is not a
     * group privilege or the group is not found)
     * @exception WCServerException if cannot get the child group
     * (which causes this group to fail!)
     */
    private final WCGroup getChildGroup(WCPrivilege priv)
            throws WCServerException {
        WCGroup group = null;
        WCBasePrivilege impl = priv.getPrivilegeImpl();
        // A non-group privilege yields null. Child groups are always resolved in this group's own
        // company.
        if (impl.isGroupPrivilege()) {
            WCGroupPrivilege groupPriv = (WCGroupPrivilege)impl;
            /* Get the group name from the child group privilege.
             * Get the company group list from the company owning this group */
            WCCompanyGroups companyGroups =
                WCCompanyFactory.instance().get(companyId_).getGroups();
            group = companyGroups.getGroup(groupPriv.getGroupName());
        }
        return group;
    }

    /**
     * Check for a cyclic redundancy
     *
     * @exception WCServerException if cyclic
     */
    protected final void checkForCyclicRedundancy()
            throws WCServerException {
        // Start the recursion with a zero-length list
        checkForCyclicRedundancy(new Vector());
    }

    /**
     * Check for a cyclic redundancy
     *
     * @param groupList Vector on which all groups encountered so far
     * along the chain are found
     * @exception WCServerException if cyclic dependency found
     */
    private final void checkForCyclicRedundancy(Vector groupList)
            throws WCServerException {
        // Groups are matched by company and name, so an edited copy matches its stored original.
        // The list holds only the current chain, so a group reached through two branches is not
        // reported.
        if (isInGroupList(groupList)) {
            throw new WCServerException("Circular group found.  Name=" + name_
                + " Level=" + groupList.size());
        }
        groupList.addElement(this);
        for (int i=0;i<privileges_.length;i++) {
            if (privileges_[i].getPrivilegeImpl().isGroupPrivilege()) {
                WCGroup group = getChildGroup(privileges_[i]);
                if (group!=null) {
                    group.checkForCyclicRedundancy(groupList);
                }
            }
        }
        groupList.removeElementAt(groupList.size()-1);
    }

    /**
     * Check whether a group with this company and name is on the list
     *
     * @param groupList Vector of WCGroup
     * @return boolean true if found
     */
    private boolean isInGroupList(Vector groupList) {
        for (int i=0;i<groupList.size();i++) {
            WCGroup g = (WCGroup)groupList.elementAt(i);
            if (g.companyId_==companyId_ && g.name_.equals(name_)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Make sure that group is updateable
     *
     * @exception WCServerException if not updateable
     */
    private final void checkUpdateable() throws WCServerException {
        if (!fUpdateable_) {
            throw new WCServerException(toString().
                concat(" is not updateable."));
        }
    }

    /**
     * Make sure that cross-company and system groups only belong to the
     * system company
     *
     * @exception WCServerException if group is bad
     */
    private final void checkSystemCompanyGroups()
            throws WCServerException {
        // A SYS$ or CMP$ name outside the system company fails with error 262, carrying the name.
        if (WCCompany.SYSTEM_COMPANY_ID!=
            companyId_&&(isCrossCompanyGroup()||isSystemGroup())) {
            throw new WCServerException(name_,
                262);
        }
    }

    /**
     * Outer method used to check fact that a group has all the privileges
     * in a list.  Contained WCBasePrivileges use their isSufficient method
     * to confirm that a WCBasePriv is OK.
     *
     * @param check array of WCBasePrivilege with required
     * privileges
     * @return long with the bit of each passed requirement set
     * @exception WCServerException if group is bad
     * @see WCBasePrivilege#isSufficient
     */
    private long checkPrivileges(WCBasePrivilege[] check)
            throws WCServerException {
        // An empty group never has any privilege
        long bitSet = 0;
        // Stops at the first requirement left unmet, leaving later bits clear. hasPrivileges only
        // needs to know whether every bit is set. A child group is asked about the current
        // requirement only.
        for (int i=0;i<check.length;i++) {
            for (int j=0;j<privileges_.length;j++) {
                WCBasePrivilege impl = privileges_[j].getPrivilegeImpl();
                if (!impl.isGroupPrivilege() && impl.isSufficient(check[i])) {
                    bitSet = setBit((long)i,bitSet);
                    break;
                }
                else if (impl.isGroupPrivilege()) {
                    // Group privilege might be sufficient
                    WCGroup group = getChildGroup(privileges_[j]);
                    if (group!=null) {
                        if (group.hasPrivilegeInSet(new WCBasePrivilege[] {check[i]})) {
                            bitSet = setBit((long)i,bitSet);
                            break;
                        }
                    }
                }
            }
            if (!isBitSet(i,bitSet)) {
                break;
            }
        }
        return bitSet;
    }

    /**
     * Set a bit in a long
     *
     * @param bit number to set
     * @param bitSet in which to set the bit
     * @return long with the bit set
     */
    private final long setBit(long bit, long bitSet) {
        // For example, bit 2 on a value of 1 gives 5. A long holds only bits 0 to 63.
        return (bitSet | (1L<<(int)bit));
    }

    /**
     * Check if a bit is set
     *
     * @param bit number to check
     * @param bitSet in which to check the bit
     * @return boolean true if the bit is set
     */
    private final boolean isBitSet(long bit, long bitSet) {
        return ((bitSet&(1L<<(int)bit))!=0);
    }

    /**
     * Print a debugging message to standard output.
     *
     * @param message String containing debugging information
     */
    private final void debug(String message) {
        System.out.println(message);
    }
}
