package exs.serv;

import exs.user.WCComparableGroup;
import exs.user.WCGroup;
import exs.util.WCBinarySearch;

import java.util.Vector;

/**
  * Specialized Company Groups object for the system company (id=0).
  * This object has a cache of all Groups with a company id of 0 or
  * -1, created during the object's constructor.
  * <p>
  *
  */
public class WCSystemCompanyGroups extends WCCompanyGroups
{
/**
 * Holds only the entries of groups_ whose isCrossCompanyGroup() is true, kept in the same name
 * order so WCBinarySearch can search it. These are the cached objects; callers outside this class
 * get copies made with copyForCompany.
 */
private WCGroup[] crossCompanyGroups_;

/**
  * Creates an object to manage all ExsCompanyGroup objects for the 
  * system company (companyId = 0).  This object has a cache of all Groups, 
  * as well as all cross-company groups (groups with ExsCompany Group Ids of -1)
  * @param companyId A valid company id.
  * @param companyPrivileges Contains a list of all available product and table privileges
  * for the company.  This list will be used for validating group privileges.
  *
  * @except WCServerException
  */
public WCSystemCompanyGroups(int companyId, WCCompanyPrivileges companyPrivileges) throws WCServerException
{
	super(companyId, companyPrivileges);
	// This check can only run after super(), which must come first in a constructor. A wrong id
	// throws an unchecked RuntimeException, not WCServerException.
	if (companyId != WCCompany.SYSTEM_COMPANY_ID)
		throw new RuntimeException ("WCSystemCompanyGroups: may only be created for company id=0 and not companyId="+companyId);
	// Must follow super(), because createCrossCompanyGroups reads groups_.
	crossCompanyGroups_ = createCrossCompanyGroups();
}

/**
  * Returns the array of all user Groups.  The WCGroup are sorted 
  * alphabetically by Group name.  
  * @return WCGroup[]
  */
public WCGroup[] getAllGroups() throws WCServerException
{
	// Returns the cached array itself, so changes made by a caller alter this object's cache.
	return groups_;
}

/**
  * Returns the array of cross-company user Groups.  The WCGroup
  * are sorted alphabetically by Group name.  
  * @return WCGroup[]
  */
public WCGroup[] getCrossCompanyGroups() throws WCServerException
{
	return crossCompanyGroups_;
}

/**
 * Returns a copy of the first group which matches the given companyId and groupName.
 * Returns null if not found. This method may only be used to searched for cross company
 * groups.  This method uses cached WCGroups for performance.
 *
 * @param companyId The id of the company
 * @param groupName The name of the group to find.
 *
 * @exception WCServerException
 */
protected WCGroup getCrossCompanyGroup (int companyId, String groupName) throws WCServerException
{
	WCGroup group = null;
	// The search matches on name only, and only a non-negative offset counts as a match. The array
	// must stay sorted in the order WCComparableGroup compares.
	int offset = WCBinarySearch.search (crossCompanyGroups_, new WCComparableGroup(groupName));

	if (offset >= 0) {
        // A group filtered out for this company returns null, the same as when no group is found.
        if (!isAdminProductFiltered(crossCompanyGroups_[offset], companyId))
            group = (crossCompanyGroups_[offset].copyForCompany(companyId));
	}
	return (group);
}

/**
  * Returns copies of the cross-company user Groups available to
  * a company id.  The WCGroups are sorted alphabetically by Group name.
  * This method uses the WCGroups cached in crossCompanyGroups_
  * for performance.
  *
  * @param   companyId The company id.
  * @return WCGroup[]
  * @exception WCServerException
  */
protected WCGroup[] getCrossCompanyGroupsForCompanyId (int companyId) throws WCServerException
{
    Vector temp = null;

    temp = new Vector (crossCompanyGroups_.length);
    for (int i=0; i < crossCompanyGroups_.length; i++) {
        // Filtered groups are dropped and the rest keep their order, so the result stays sorted by
        // name.
        if (!isAdminProductFiltered(crossCompanyGroups_[i], companyId))
            temp.addElement(crossCompanyGroups_[i].copyForCompany(companyId));

    }

    WCGroup[] groups = new WCGroup[temp.size()];
    temp.copyInto(groups);
    
    return groups;
}

/**
  * A group with admin product filters is filtered out unless the company
  * has at least one of the filter products.
  */
private final boolean isAdminProductFiltered(WCGroup crossCompanyGroup, int companyId) throws WCServerException {
    boolean fFiltered = false;
    // A group with no filters is never filtered. A group with filters is filtered unless the
    // company has at least one listed product, so an empty filter array always filters it.
    if (crossCompanyGroup.isAdminProductFiltered()) {
        // The company lookup only happens for groups that have filters.
        WCCompany company = WCCompanyFactory.instance().get(companyId);
        int[] products = crossCompanyGroup.getAdminProductFilters();
        fFiltered = true;
        for (int j=0; j<products.length; j++) {
            if (company.isValidProduct(products[j])) {
                fFiltered = false; 
                break;
            }
        }
    }
    return fFiltered;
}
/**
  * @return array of WCGroup objects which may be available to every company.
  * This array will be sorted in alphabetical order by group name.
  * @exception WCServerException
  */
private WCGroup[] createCrossCompanyGroups() throws WCServerException 
{
	Vector temp = new Vector();
	
	//at this point we already have the entire list of groups,
	//ordered alphabetically by name
	for (int i = 0; i < groups_.length; i++) {
		// Groups are appended in groups_ order, so the result is sorted by name as long as groups_
		// is.
		if (groups_[i].isCrossCompanyGroup())
			temp.addElement(groups_[i]);
	}

	WCGroup[] groups = new WCGroup[temp.size()];
	temp.copyInto(groups);

	return groups;
}

} //** end of WCSystemCompanyGroups.java **//
