package exs.serv;

import exc.com.GRow;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBQuery;
import exs.user.WCComparablePrivilege;
import exs.user.WCGroup;
import exs.user.WCPrivilege;
import exs.util.WCBinarySearch;
import exs.util.WCQuickSort;

import java.util.Vector;

/**
 * Provides access to all privileges of a company.
 *
 */
public class WCCompanyPrivileges {
	private static final String INSTANCE = "WCCompanyPrivileges";

	private int companyId_;
	private WCPrivilege[] privileges_;
	private String objectId_;
	private WCObjectReferenceManager objectRef_;

/**
 * Initializes a new privileges set for a company.
 *
 * @param	companyId	Company ID
 */
public WCCompanyPrivileges(int companyId) throws WCServerException {
	companyId_ = companyId;
	privileges_ = init();

	objectRef_ = WCObjectReferenceManager.instance();
	// The object id is taken after loading, so isCurrent tracks the state at load time.
	objectId_ = objectRef_.getObjectId(companyId_, INSTANCE);
}
/**
 * Gets the WCCompany instance ID.
 * @return int
 */
public int getCompanyId() {
	return companyId_;
}
/**
 * Returns all privileges of the company.
 * @return Array of privileges
 */
public WCPrivilege[] getAllPrivileges() {
	return privileges_;
}
/**
 * Adds a privilege.
 * @param	privilege	Privilege to add
 * @param	lastUser	Last update user
 */
public void add(WCPrivilege privilege, String lastUser)
		throws WCServerException {
	privilege.persist(lastUser);
	// The set is recorded as changed under INSTANCE, and isCurrent compares against that.
	// privileges_ is loaded only in the constructor, so this object's array does not change here.
	objectRef_.update(companyId_, INSTANCE);
}
/**
 * Deletes a privilege; also deletes from all groups.
 * @param	privilege	Privilege to delete
 * @param	lastUser	Last update user
 */
public void delete(WCPrivilege privilege, String lastUser)
		throws WCServerException {
	// Groups are gathered by privilege name before anything is removed. Each group drops the
	// privilege first, and only then is the privilege record itself deleted.
	WCGroup[] groups = getGroupsWithPrivilege(privilege);
	for (int i = 0; i < groups.length; i++) {
		groups[i].deletePrivilege(privilege, lastUser);

		WCLogger.infoLog(this, "Deleted privilege "
			+ privilege.getName() + " from group " + groups[i].getName());
	}
	privilege.delete(lastUser);
	objectRef_.update(companyId_, INSTANCE);
}
/**
 * Updates a privilege.
 * @param	privilege	Privilege to update
 * @param	lastUser	Last update user
 */
public void update(WCPrivilege privilege, String lastUser)
		throws WCServerException {
	privilege.persist(lastUser);
	objectRef_.update(companyId_, INSTANCE);
}
/**
 * Gets groups within a company that have been assigned a privilege.
 * @param	privilege	Privilege to find
 * @return Array of groups with privilege
 */
public WCGroup[] getGroupsWithPrivilege(WCPrivilege privilege)
		throws WCServerException {
	WCCompany company = WCCompanyFactory.instance().get(companyId_);

	Vector tempGroups = new Vector();
	WCGroup[] groups = company.getGroups().getAllGroups();
	for (int i = 0; i < groups.length; i++) {
		if (groups[i].hasNamedPrivilege(privilege.getName()))
			tempGroups.addElement(groups[i]);
	}

	// An empty result gives a zero-length array, never null. copyInto is skipped in that case.
	groups = new WCGroup[tempGroups.size()];
	if (groups.length > 0)
		tempGroups.copyInto(groups);

	return groups;
}
/**
 * Gets a WCPrivilege for updating. Uses WCPrivilege.clone().
 * @return null if not found
 */
public WCPrivilege getPrivilegeForUpdate(String name) {
	// Returns a clone rather than the element held in privileges_.
	WCPrivilege priv = getPrivilege(name);
	if (priv != null)
		priv = (WCPrivilege)priv.clone();

	return priv;
}
/**
 * Gets a WCPrivilege.
 * @param	name	Name of WCPrivilege
 * @return null if not found
 */
public WCPrivilege getPrivilege(String name) {
	WCPrivilege priv;

	// Binary search is valid only because init() sorts privileges_ by name in ascending order. A
	// negative offset means no match and gives null.
	int offset = WCBinarySearch.search(privileges_,
		new WCComparablePrivilege(name));
	if (offset >= 0)
		priv = privileges_[offset];
	else
		priv = null;

	return priv;
}
/**
 * Returns whether the privileges set is current.
 * @return boolean	true if current
 */
public boolean isCurrent() throws WCServerException {
	return objectRef_.isCurrent(companyId_, INSTANCE, objectId_);
}
/**
 * Initalizes the company's privileges.
 * @return Array of objects
 */
private WCPrivilege[] init() throws WCServerException {
	GRow privilegeRow = selectPrivileges();

	// The query already orders by PRIVNAME, but the array is sorted again so it matches the
	// ordering getPrivilege searches with.
	WCPrivilege[] array = new WCPrivilege[privilegeRow.count()];
	for (int i = 0; i < privilegeRow.count(); i++)
		array[i] = new WCPrivilege(privilegeRow.getRow(i));

	// Sort in ascending order by privilege name
	(new WCQuickSort()).Sort(array, true);

	return array;
}
/**
 * Selects all the privileges for the company.
 * @return GRow	Privileges of the company
 */
private GRow selectPrivileges() throws WCServerException {
	WCDBConnection conn = null;
	WCDBQuery query = new WCDBQuery();
	GRow privRows;

	try {
		conn = WCDBConnFactory.getConnection("db");

		StringBuffer	sql = new StringBuffer(256);

		sql.append("select COMPID,PRIVNAME,TYPE,PARM1,PARM2,PARM3,PARM4,PARM5,");
		sql.append("LAST_USER,LAST_UPDATE ");
		sql.append("from MCPRIV ");
		sql.append("where COMPID=? ");
		sql.append("order by COMPID,PRIVNAME");

		// Pass parameters
		query.setInteger(0, companyId_);

		privRows = query.executeSelect(conn, sql.toString());
	}
	finally {
		// Runs even when getConnection threw, with conn still null.
		WCDBConnFactory.disconnect(conn);
	}

	return privRows;
}
}
