package exs.serv;

import exc.com.GRow;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBQuery;
import exs.user.WCComparableGroup;
import exs.user.WCGroup;
import exs.user.WCPrivilege;
import exs.user.WCUser;
import exs.util.WCBinarySearch;
import exs.util.WCQuickSort;

import java.util.Vector;

/**
 * Provides access to the list of WCGroups
 */
public class WCCompanyGroups
{
    ////////////////////////
    // Private data members
    ////////////////////////
    private static final String       INSTANCE = "WCCompanyGroups";
    private              int          companyId_;
    protected            WCGroup[]  groups_;
    private              String       objectId_;
    private              WCObjectReferenceManager objectRef_;

    ////////////////
    // Constructors
    ////////////////

    // constructor
    public WCCompanyGroups(int companyId,WCCompanyPrivileges privileges)
        throws WCServerException
    {
        companyId_ = companyId;
        groups_    = init(privileges);
        objectRef_ = WCObjectReferenceManager.instance();
        // Taken once at construction. isCurrent compares against it, so a new WCCompanyGroups is
        // needed to pick up later changes.
        objectId_  = objectRef_.getObjectId(companyId_, INSTANCE);
    }

    ///////////////////
    // Public methods
    ///////////////////

    public int getCompanyId()
    {
        return companyId_;
    }

    /**
     * Adds the given group to the database and updates the object reference.
     * @param group we are inserting into the database.
     * @param user
     * @throws WCServerException
     */
    public void add(WCGroup group, WCUser user)
        throws WCServerException
    {
        // The object reference is updated after every change so isCurrent() can detect it. groups_
        // itself is not reloaded here, and the same holds for delete, deletePrivilege and update.
        group.persist(user);
        objectRef_.update(companyId_, INSTANCE);
    }

    /**
     * Deletes the given group from the database.
     * @param group we are deleting from the database.
     * @throws WCServerException
     */
    public void delete(WCGroup group, String lastUser)
        throws WCServerException
    {
        group.delete( lastUser);
        objectRef_.update(companyId_, INSTANCE);
    }

    /**
     * Delete privilege from given group
     *
     * @param group
     * @param groupPriv
     * @throws WCServerException
     */
    public void deletePrivilege(WCGroup group, WCPrivilege groupPriv, String lastUser)
        throws WCServerException
    {
        group.deletePrivilege(groupPriv, lastUser);
        objectRef_.update(companyId_, INSTANCE);
    }

    /**
     * Persists the given group.
     * @param group we are updating.
     * @throws WCServerException
     */
    public void update(WCGroup group, WCUser user)
        throws WCServerException
    {
        group.persist(user);
        objectRef_.update(companyId_, INSTANCE);
    }

    /**
     * Return array of all WCGroups that this company can see. This includes all
     * the ones for this company, as well as any WCGroups that this company
     * is allowed to see from WCSystemCompanyGroups.
     * @throws WCServerException
     */
    public WCGroup[] getAllGroups()
        throws WCServerException
    {
        // This company's groups come first, then cross-company ones. With no cross-company groups
        // the result is groups_ itself, not a copy, so changes to it reach this object.
        WCGroup[] crossCompanyGroups = getCrossCompanyGroups();
        WCGroup[] result;

        if (crossCompanyGroups != null && crossCompanyGroups.length > 0)
        {
            result = new WCGroup[groups_.length + crossCompanyGroups.length];
            System.arraycopy(groups_, 0, result, 0, groups_.length);
            System.arraycopy(crossCompanyGroups, 0, result, groups_.length,
                             crossCompanyGroups.length);
        }
        else
        {
            result = groups_;
        }
        return result;
    }

    public WCGroup[] getCrossCompanyGroups()
    	throws WCServerException
    {
    	WCSystemCompanyGroups system = (WCSystemCompanyGroups)WCCompanyFactory.instance().get(WCCompany.SYSTEM_COMPANY_ID).getGroups();
    	return system.getCrossCompanyGroupsForCompanyId(companyId_);
    }
    
    /**
     * Gets a group from this company for updating. i.e. a clone.
     * @param name of group
     * @return a clone of the group or null if not found
     * @throws WCServerException
     */
    public WCGroup getGroupForUpdate(String name)
            throws WCServerException
    {
        // The clone may also come from a cross-company group, since getGroup falls back to the
        // system company.
        WCGroup group = getGroup(name);
        if (group != null)
        {
            group = (WCGroup) group.clone();
        }
        return group;
    }

    /**
     * Gets a group from this company or from the "virtual" set of groups
     * available to this company. This may be a clone if the group is not
     * available for this company. Therefore this group should not be updated.
     * Use getGroupForUpdate to get a group suitable for update.
     * @param name of group
     * @return group or null if not found
     * @throws WCServerException
     */
    public WCGroup getGroup(String name)
        throws WCServerException
    {
        // A negative offset means the name is not among this company's groups. The system company
        // never looks beyond its own groups.
        int offset = WCBinarySearch.search(groups_, new WCComparableGroup(name));
        WCGroup group;
        if (offset >= 0)
        {
            group = groups_[offset];
        }
        else
        {
            group = null;
        }
        if ((group == null) && (companyId_ != WCCompany.SYSTEM_COMPANY_ID))
        {
            WCSystemCompanyGroups system = (WCSystemCompanyGroups)WCCompanyFactory.instance().get(WCCompany.SYSTEM_COMPANY_ID).getGroups();
            group = system.getCrossCompanyGroup(companyId_, name);
        }
        return group;
    }

    /**
     * Determines if the MCGROUP table remained unchanged since we last
     * loaded it into memory. to determine that it is a matter of
     * determining if we have the same "object reference" stored
     * as we have stored locally.
     *
     * @throws WCServerException
     */
    public boolean isCurrent()
        throws WCServerException
    {
        // Determine if 2 are the same
        return objectRef_.isCurrent(companyId_, INSTANCE, objectId_);
    }

    ////////////////////////
    // Private methods
    ////////////////////////

    // Build the sorted group array from all MCGROUP rows
    private WCGroup[] init(WCCompanyPrivileges companyPrivileges)
            throws WCServerException
    {
        // Each WCGroup constructor consumes its rows from the front of groupRow, so the loop ends
        // when every row is used. A constructor that consumed nothing would loop forever, hence
        // the count check. The array is sorted ascending because getGroup binary-searches it; no
        // rows gives an empty array.
        GRow groupRow = selectGroups();

        Vector tempHolder = new Vector(groupRow.count());

        // Keep instantiating until them are all instantiated
        int count;
        while (groupRow.count() > 0)
        {
            count = groupRow.count();

            // This will consume a row
            WCGroup group = new WCGroup(groupRow, companyPrivileges);
            tempHolder.addElement(group);

            if (count == groupRow.count())
            {
                throw new WCServerException(
                        toString() + ": unexpected condition (count=" + count + ")");
            }
        }

        //
        // We must now copy the elements from the vector into
        // the class variable.  we thereafter ensure that the
        // elements are ordered and then build a more compact
        // array at the same time.
        //
        WCGroup[] array = new WCGroup[tempHolder.size()];
        tempHolder.copyInto(array);
        (new WCQuickSort()).Sort(array, true);

        // Return the array
        return array;
    }

    // Reads all the rows from MCGROUP for this company
    private GRow selectGroups()
        throws WCServerException
    {
        WCDBConnection            conn      = null;
        GRow               groupRows = null;
        WCDBQuery                 query     = new WCDBQuery();

        try
        {
            // Retrieve the connection for our database
            conn = WCDBConnFactory.getConnection("db");
            query.setInteger(0, companyId_);
            // Ordering by GROUPNAME keeps all privilege rows of one group next to each other.
            groupRows = query.executeSelect(conn,
                    "select COMPID,GROUPNAME,PRIVNAME,LAST_USER,LAST_UPDATE" +
                                                " from MCGROUP" + 
                                                " where COMPID=?" +
                                                " order by COMPID,GROUPNAME");
        }
        finally
        {
            WCDBConnFactory.disconnect(conn);
        }

        return groupRows;
    }

    // Reads the count of users assigned to the chosen group
    private int getUserCount(String groupName)
            throws WCServerException
    {
        WCDBConnection conn = null;
        WCDBQuery query = new WCDBQuery();
        GRow result = null;
        try
        {
            conn = WCDBConnFactory.getConnection(
                WCCompanyFactory.instance().get(companyId_).getDBName());

            query.setInteger(0, companyId_);
            query.setString(1, groupName);
            result = query.executeSelect(conn,
                "SELECT COUNT(*) FROM MCEMPGROUP WHERE COMPID=? AND GROUPNAME=?");
        }
        finally
        {
            WCDBConnFactory.disconnect(conn);
        }
        // COUNT(*) returns a single row, so row 0, column 0 holds the count.
        return (int)result.getRow(0).getNumber(0);
    }
}
