package exs.user;

import exc.com.GRow;
import exc.com.WCDate;
import exc.com.WCUtil;

import exs.db.WCDBAuditLog;
import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBFormat;
import exs.db.WCDBQuery;
import exs.db.WCDBUtil;
import exs.dir.WCDirEntry;
import exs.dir.WCDirectory;
import exs.dir.WCDirectoryFactory;
import exs.serv.WCCompany;
import exs.serv.WCCompanyData;
import exs.serv.WCCompanyFactory;
import exs.serv.WCCompanyGroups;
import exs.serv.WCCompanyRegistry;
import exs.serv.WCData;
import exs.serv.WCProfile;
import exs.serv.WCProfileData;
import exs.serv.WCServerException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The server-side user profile is used to represent a particular user which is
 * currently signed-on to the server.
 *
 */
public class WCUser {
	// columns in database
	private static final int COMPID = 0;
	/**
	 * These indexes are both bind positions for the INSERT into MCEMPGROUP and column positions in
	 * rows from selectUserGroups. They must follow the column order in both statements.
	 */
	private static final int USERID = 1;
	private static final int GROUPNAME = 2;
	private static final int LAST_USER = 3;
	private static final int LAST_UPDATE = 4;
	private static final WCBasePrivilege[] SYSTEM_PRIVILEGE =
			new WCBasePrivilege[]{ new WCSystemPrivilege() };
	private static final WCBasePrivilege[] PRODUCT_PRIVILEGE =
			new WCBasePrivilege[]{ new WCProductPrivilege() };
	private static final WCBasePrivilege[] TABLE_PRIVILEGE =
			new WCBasePrivilege[]{ new WCTablePrivilege() };
	private static final WCBasePrivilege[] VALUE_PRIVILEGE =
			new WCBasePrivilege[]{ new WCValuePrivilege() };

	protected String userid_; // Logic userid is always uppercase
	protected WCGroup[] groups_;
	protected int[] companies_;
	protected WCPerson person_; // reference to person obj
	protected WCDirEntry entry_;
	protected WCProfile profile_;

	/**
	 * Since this class contains logic to check privileges, a constructor would
	 * be needed in the subclass that extends this class for internal users
	 * which doesn't use the base company registration logic. This protected
	 * constructor would only be called by the subclass WCSuperUser
	 */
	protected WCUser() throws WCServerException {
		// Empty arrays rather than null keep the loops in canAccessCompany, hasPrivileges and the
		// GRow builders working.
		userid_ = "";
		groups_ = new WCGroup[0];
		companies_ = new int[0];
		profile_ = null;
	}

	/**
	 * Contructor called when a user signs on.
	 *
	 * @param entry directory entry of the signed-on user
	 */
	protected WCUser(WCDirEntry entry) throws WCServerException {
		if (entry == null) {
			throw new IllegalArgumentException( "WCUser: entry cannot be null." );
		}
		entry_ = entry;
		// The entry is kept in entry_, so getDirEntry does not read the directory again for this
		// user.
		userid_ = entry.getValue("userid").toUpperCase();
		init();
	}

	protected WCUser(String userid) throws WCServerException {
		// A null or empty userid yields a user with no groups and no companies. init and the
		// database are skipped.
		if (userid == null || userid.length() <= 0) {
			userid_ = "";
			groups_ = new WCGroup[0];
			companies_ = new int[0];
			return;
		}
		userid_ = userid.toUpperCase();
		init();
	}

	/**
	 * This method is used to get the Company ID from the user. If the user is
	 * server registered, then this is the Company ID that the user is attached
	 * to.
	 * 
	 * @return an int containing the Company ID
	 */
	public int getCompanyId() throws WCServerException {
		// Returns -1 when the userid is empty, without contacting the directory.
		int companyId = -1;
		if (userid_.length() > 0) {
			WCDirEntry entry = getDirEntry();
			companyId = WCUtil.str2int(entry.getValue("compid"));
		}
		return companyId;
	}

	/**
	 * This method is used to check on the ability of this user to access a
	 * given company.
	 */
	public boolean canAccessCompany(int companyId) {
		boolean fAccess = false;

		// A system user holding a system group has every company id here, so this is true for any
		// listed company.
		for (int i = 0; i < this.companies_.length; i++) {
			if (this.companies_[i] == companyId) {
				fAccess = true;
				break;
			}
		}

		return fAccess;
	}

	/**
	 * This method is used to check on the ability of this user to access an
	 * Admin Dialog. A user is said to have access if it has any of the
	 * following privilege: 1. System 2. Product 3. Table 4. Value
	 */
	public boolean canAccessAdminDialog() throws WCServerException {
		return (hasPrivileges(SYSTEM_PRIVILEGE)
				|| hasPrivileges(PRODUCT_PRIVILEGE)
				|| hasPrivileges(TABLE_PRIVILEGE) || hasPrivileges(VALUE_PRIVILEGE));
	}

	/** 
	 * This method is used to check on the privileges of this user based
	 * on the privilege specified by priv.
	 */
	public boolean hasPrivileges(WCBasePrivilege priv)
			throws WCServerException {
		WCBasePrivilege[] privs = new WCBasePrivilege[1];
		privs[0] = priv;
		return hasPrivileges(privs);
	}

	/** 
	 * This method is used to check on the privileges of this user based
	 * on the privileges specified by priv.
	 */
	public boolean hasPrivileges(WCBasePrivilege[] privs)
			throws WCServerException {
		boolean fPrivileged = false;

		// True as soon as any one group grants the privileges. A user with no groups has none.
		for (int i = 0; i < this.groups_.length; i++) {
			fPrivileged = this.groups_[i].hasPrivileges(privs);
			if (fPrivileged) {
				break;
			}
		}

		return fPrivileged;
	}

	/**
	 * This method is used to check if this user is a system user.
	 */
	public boolean isSystemUser() throws WCServerException {
		return getCompanyId() == WCCompany.SYSTEM_COMPANY_ID;
	}

	/**
	 * This method lazily creates the person object from the employee number
	 * and country code in the user's directory entry.
	 */
	public WCPerson getPerson() throws WCServerException {
		// The person is built once and cached. This opens its own directory connection, which is
		// closed in finally even when the read fails.
		if (person_ == null) {
			WCDirectory dir = null;
			try {
				dir = WCDirectoryFactory.create();
				dir.connect();
				WCDirEntry entry = dir.read(userid_);
				person_ = createPerson(entry.getValue("empno"), entry.getValue("ctyid"));
			} finally {
				if (dir != null) dir.disconnect();
			}
		}
		return person_;
	}

	/**
	 * Creates the person object through the WCUserFactory instance.
	 */
	protected WCPerson createPerson(String empNo, String countryCode)
			throws WCServerException {
		// Returns the cached person if one exists, so the arguments are ignored on later calls.
		if (person_ == null) {
			person_ = WCUserFactory.instance().getPerson(empNo, countryCode);
		}
		return person_;
	}

	/**
	 * Returns the user's profiles in the order given by the handler.
	 */
	public Vector getOrderedProfiles(WCUserProfileMapHandler profileMapHandler)
			throws WCServerException {
		WCUserProfileMap profileMap = new WCUserProfileMap(this);
		return profileMap.getOrderedProfiles(profileMapHandler);
	}

	/**
	 * This method is used to get the userid string from the user.
	 *
	 * @return String containing the userid
	 */
	public String getUserid() {
		return userid_;
	}

	/**
	 * This method is used to get the lang string from the user.
	 *
	 * @return String containing the lang
	 */
	public String getLangCode() throws WCServerException {
		WCDirEntry entry = getDirEntry();
		String lang = entry.getValue("lang");

		// A blank lang value falls back to EN_US.
		if (lang.trim().length() == 0) {
			lang = "EN_US";
		}
		return lang;
	}

	public WCDirEntry getDirEntry() throws WCServerException {
		WCDirectory dir = null;
		// The directory is contacted only on the first call; later calls return the cached entry.
		// The connection is closed in finally even if the read throws.
		if (entry_ == null) {
			try {
				dir = WCDirectoryFactory.create();
				dir.connect();
				entry_ = dir.read(userid_);
			} finally {
				if ( dir != null) dir.disconnect();
			}
		}
		return entry_;
	}

	public WCProfile getProfile() throws WCServerException {
		if (profile_ == null) {
			profile_ = new WCProfile(userid_);
		}
		return profile_;
	}

	/**
	 * This method is used to delete all the user::group records for a
	 * particular user.
	 */
	public void deleteGroups(String lastUser) throws WCServerException {
		WCDBConnection conn = null;
		try {
			conn = WCDBConnFactory.getConnection("db");
			WCDBQuery query = new WCDBQuery();
			query.setString(0, userid_);
			// Removes the user's rows for every company at once and writes no audit record.
			query.executeUpdate(conn, "DELETE FROM MCEMPGROUP WHERE USERID=?", false);
		} finally {
			WCDBConnFactory.disconnect(conn);
		}
	}

	/**
	 * This method is used to add all the user::group records for a particular
	 * user.
	 */
	public void addGroups(int companyId, String[] groups, String lastUser)
			throws WCServerException {
		WCDBConnection conn = null;
		WCDBAuditLog auditLog = WCDBAuditLog.instance();
		try {
			conn = WCDBConnFactory.getConnection("db");
			WCDBQuery query = new WCDBQuery();
			for (int i = 0; i < groups.length; i++) {
				// All five parameters are set again on every pass because the same query object is
				// reused.
				query.setInteger(WCUser.COMPID, companyId);
				query.setString(WCUser.USERID, userid_);
				query.setString(WCUser.GROUPNAME, groups[i]);
				query.setString(WCUser.LAST_USER, lastUser);
				query.setTimeStamp(WCUser.LAST_UPDATE, WCDate.now());
				try {
					query.executeUpdate(
							conn,
							"INSERT INTO MCEMPGROUP (COMPID,USERID,GROUPNAME,LAST_USER,LAST_UPDATE) VALUES(?,?,?,?,?)",
							false);
					auditLog.audit(conn, lastUser, "USRGR", userid_, "INSERT",
							null, groups[i]);
				} catch (WCDBException e) {
					// A row that already exists is skipped instead of failing the whole call.
					// Because the audit call comes after the insert, no audit row is written for
					// it.
					if (!conn.isDuplicate(e)) {
						throw e;
					}
				}
			}
		} finally {
			WCDBConnFactory.disconnect(conn);
		}
	}

	/**
	 * This method is used to set the list of groups for the specified user.
	 * It will compare the groups in the passed-in array with
	 * the groups currently assigned to the user and delete/insert
	 * rows as needed.
	 */
	public void setGroups(int companyId, String[] groups, String lastUser)
			throws WCServerException {
		WCDBConnection conn = null;
		WCDBAuditLog auditLog = WCDBAuditLog.instance();
		try {
			conn = WCDBConnFactory.getConnection("db");
			WCDBQuery query = new WCDBQuery();
			String sql = null;

			/*
			 * Get what's there now: Build a hashtable of the group names.
			 */
			sql =
					new StringBuffer("select GROUPNAME from MCEMPGROUP where COMPID = ")
							.append(companyId).append(" and USERID = ").append(
									WCDBFormat.textToDB(this.userid_)).toString();
			// Only rows for companyId are read, so this method never touches the user's groups in
			// other companies.
			GRow results = WCDBUtil.executeSelect(conn, sql);
			Hashtable hash = new Hashtable();
			for (int count = 0; count < results.count(); count++) {
				String temp = (results.getRow(count)).getText(0);
				hash.put(temp, temp);
			}

			/*
			 * Loop thru the list of passed-in names (the dialog data).
			 * If the name is not found in the hashtable, then it's
			 * a new one: Add it to a vector so it can be inserted later.
			 */
			Vector toBeAdded = new Vector();
			// Example: rows A and B exist and groups is {B, C}. B is removed from the table, C is
			// queued for insert, and A is left in the table to be deleted.
			for (int count = 0; count < groups.length; count++) {
				Object obj = hash.remove(groups[count]);
				if (obj == null) { // This group is not already assigned.
					toBeAdded.addElement(groups[count]);
				}
			}

			/*
			 * Anything left in the hashtable that was there before
			 * the dialog, must have been removed by the user via the dialog.
			 * Create a SQL statement to delete them.
			 */
			Enumeration namesToDelete = hash.keys();
			// Deletes run before inserts, and all removed names go in a single statement. Values
			// are written into the SQL text through WCDBFormat.textToDB rather than bound.
			if (namesToDelete.hasMoreElements()) {
				String nextName = (String) namesToDelete.nextElement();
				StringBuffer sb = new StringBuffer("delete from MCEMPGROUP where COMPID = ")
						.append(companyId).append(" and USERID = ").append(
								WCDBFormat.textToDB(this.userid_));
				// The GROUPNAME tests are wrapped in parentheses because AND binds tighter than
				// OR. Without them, each added "or GROUPNAME = x" would match that name for any
				// user in any company.
				sb.append(" and (GROUPNAME = ").append(
						WCDBFormat.textToDB(nextName));
				while (namesToDelete.hasMoreElements()) {
					nextName = (String) namesToDelete.nextElement();
					sb.append(" or GROUPNAME = ").append(
							WCDBFormat.textToDB(nextName));
				}
				sb.append(")"); // End of parens
				sql = sb.toString();
				WCDBUtil.executeUpdate(conn, sql, false);

				// Log each group that was deleted to the AUDIT table.
				namesToDelete = hash.keys();
				while (namesToDelete.hasMoreElements()) {
					nextName = (String) namesToDelete.nextElement();
					auditLog.audit(conn, lastUser, "USRGR", userid_, "DELETE",
							nextName, null);
				}
			}

			/*
			 * Now take this vector of new names and use them to add
			 * new rows.
			 */
			for (int i = 0; i < toBeAdded.size(); i++) {
				query.setInteger(WCUser.COMPID, companyId);
				query.setString(WCUser.USERID, userid_);
				query.setString(WCUser.GROUPNAME, (String) toBeAdded.elementAt(i));
				query.setString(WCUser.LAST_USER, lastUser);
				query.setTimeStamp(WCUser.LAST_UPDATE, WCDate.now());
				query
						.executeUpdate(
								conn,
								"INSERT INTO MCEMPGROUP (COMPID,USERID,GROUPNAME,LAST_USER,LAST_UPDATE) VALUES(?,?,?,?,?)",
								false);
				// Log each group that was added to the AUDIT table.
				auditLog.audit(conn, lastUser, "USRGR", userid_, "INSERT",
						null, (String) toBeAdded.elementAt(i));
			}
		} finally {
			WCDBConnFactory.disconnect(conn);
		}
	}

	/**
	 * This method is used to return the data object used for the specified PDM
	 * profile. If a subobjectName is specified, the corresponding _TABLE or _STem
	 * will be created and returned.
	 * 
	 * @param companyId
	 * @param profile
	 * @param profileInstance
	 * @param name
	 * @param type
	 * @return WCData
	 * @throws WCServerException
	 */
	public WCData getData(int companyId, String profile, int profileInstance,
			String name, String type) throws WCServerException {
		WCData data = null;
		WCCompanyFactory companyFactory = WCCompanyFactory.instance();
		WCCompany company = companyFactory.get(companyId);
		WCCompanyData companyData = company.getData();
		WCProfileData profileData = companyData.getProfileData(profile,
				profileInstance, 'W');

		if (profileData != null) {
			// type is checked only when a non-empty name is given; otherwise the profile data
			// itself is returned. Returns null when the company has no such profile data.
			if (name != null && name.length() > 0
					&& (type.equals("TABLE") || type.equals("STEM"))) {
				data = profileData.create(name, type);
			} else {
				data = profileData;
			}
		}
		return data;
	}

	/**
	 * This method is used to create the GRow object for the user data
	 * which is specified for this user.
	 */
	public GRow getViewGRow() throws WCServerException {
		return getViewGRow(-1);
	}

	/**
	 * This method is used to create the GRow object for the user data
	 * which is specified for this user.
	 */
	public GRow getViewGRow(int companyId) throws WCServerException {
		GRow companyGRow = null;
		WCCompanyFactory companyFactory = WCCompanyFactory.instance();
		GRow result = new GRow(userid_);

		for (int i = 0; i < this.companies_.length; i++) {
			WCCompany company = companyFactory.get(this.companies_[i]);
			// A negative companyId means every company. Otherwise the loop stops at the first
			// match.
			if (companyId < 0 || company.getId() == companyId) {
				WCCompanyRegistry registry = company.getRegistry();
				companyGRow = registry.getView(this);
				result.addRow(companyGRow);
				if (company.getId() == companyId) {
					break;
				}
			}
		}

		// For a system user asking for a company not in companies_, the view is read straight from
		// that company's registry. This requires companyId above zero, so the no-argument form
		// with -1 never reaches it.
		if (companyId > 0 && companyGRow == null && isSystemUser()) {
			WCCompany company = companyFactory.get(companyId);
			WCCompanyRegistry registry = company.getRegistry();
			companyGRow = registry.getView(this);
			result.addRow(companyGRow);
		}

		return result;
	}

	/**
	 * This function is used to provide access to the array of groups this
	 * user is a member of.
	 *
	 * @return array of groups this user is a member of
	 */
	public WCGroup[] getGroups() {
		return groups_;
	}

	public WCGroup[] getGroups(int companyId) {
		// Builds a new array holding only the groups of companyId; it is empty when none match.
		Vector temp = new Vector(this.groups_.length);

		for (int i = 0; i < this.groups_.length; i++) {
			if (this.groups_[i].getCompanyId() == companyId) {
				temp.addElement(this.groups_[i]);
			}
		}

		WCGroup[] companyGroups = new WCGroup[temp.size()];
		temp.copyInto(companyGroups);
		return companyGroups;
	}

	/**
	 * This method is used to create the GRow which will have all of the
	 * companies for this user.
	 */
	public GRow getCompanyGRows() throws WCServerException {
		GRow companyRows = new GRow();
		WCCompanyFactory factory = WCCompanyFactory.instance();

		for (int i = 0; i < this.companies_.length; i++) {
			WCCompany company = factory.get(this.companies_[i]);
			companyRows.addRow(company.toGRow());
		}
		return companyRows;
	}

	/**
	 * This method is used to provide the GRow for all of the groups for this
	 * user.
	 */
	public GRow getGroupsGRow() throws WCServerException {
		return getGroupsGRow(-1);
	}

	/**
	 * This method is used to provide the GRow for all of the groups for this
	 * user.
	 */
	public GRow getGroupsGRow(int companyId) throws WCServerException {
		GRow companyGRow = null;
		WCCompanyFactory companyFactory = WCCompanyFactory.instance();
		GRow result = new GRow(userid_);

		for (int i = 0; i < companies_.length; i++) {
			WCCompany company = companyFactory.get(companies_[i]);

			if (companyId < 0 || company.getId() == companyId) {
				companyGRow = new GRow(company.getName());
				companyGRow.setNumber(0, companies_[i]);

				int j = 0;
				// This scan relies on groups_ keeping all groups of one company next to each
				// other. That holds because selectUserGroups orders by COMPID and
				// getGroupsFromGRows keeps that order. It skips groups of other companies, copies
				// the first run that matches companies_[i], then stops.
				while (j < groups_.length) {
					if (groups_[j].getCompanyId() != companies_[i]) {
						j++;
						continue;
					}

					while (j < groups_.length
							&& groups_[j].getCompanyId() == companies_[i]) {
						companyGRow.addRow(groups_[j].toGRowWithPrivileges());
						j++;
					}
					break;
				}

				result.addRow(companyGRow);
				if (company.getId() == companyId) {
					break;
				}
			}
		}

		// For a system user, this adds a row holding only the company id, with no name and no
		// groups.
		if (companyId > 0 && companyGRow == null && isSystemUser()) {
			companyGRow = new GRow();
			companyGRow.setNumber(0, companyId);
			result.addRow(companyGRow);
		}
		return result;

	}

	protected void init() throws WCServerException {
		// Groups must be loaded before companies, because getCompanies derives the company list
		// from them. getCompanies also calls isSystemUser, which reads the directory entry if it
		// is not cached yet.
		GRow groupRows = this.selectUserGroups(userid_);
		groups_ = getGroupsFromGRows(groupRows);
		companies_ = getCompanies(groups_);
	}

	/**
	 * This method is used to load the all the userid's data from the
	 * MCEMPGROUP table
	 */
	private GRow selectUserGroups(String userid) throws WCServerException {
		WCDBConnection conn = null;
		GRow result = null;

		if (userid != null && userid.trim().length() > 0) {
			try {
				conn = WCDBConnFactory.getConnection("db");
				WCDBQuery query = new WCDBQuery();
				query.setString(0, userid);
				// The order by COMPID is relied on by getGroupsFromGRows, getCompaniesFromGroups
				// and getGroupsGRow, which all expect the rows of one company to be adjacent.
				result =
						query
								.executeSelect(
										conn,
										"SELECT COMPID,USERID,GROUPNAME,LAST_USER,LAST_UPDATE from MCEMPGROUP where USERID=? order by COMPID");
			} finally {
				WCDBConnFactory.disconnect(conn);
			}
		} else {
			result = new GRow();
		}
		return result;
	}

	protected WCGroup[] getGroupsFromGRows(GRow groupRows)
			throws WCServerException {
		WCCompanyFactory companyFactory = WCCompanyFactory.instance();
		Vector tempGroups = new Vector(groupRows.count());
		WCCompanyGroups companyGroups = null;

		for (int i = 0; i < groupRows.count(); i++) {
			GRow row = groupRows.getRow(i);
			// The company's group list is fetched again only when COMPID differs from the previous
			// row. With rows ordered by COMPID, that means once per company.
			if (companyGroups == null
					|| companyGroups.getCompanyId() != (int) row.getNumber(WCUser.COMPID)) {
				WCCompany company =
						companyFactory.get((int) row.getNumber(WCUser.COMPID));
				companyGroups = company.getGroups();
			}

			WCGroup group = companyGroups.getGroup(row.getText(WCUser.GROUPNAME));

			// group may be null if a MCEMPGROUP row exists but the company
			// has no corresponding group
			if (group != null) {
				tempGroups.addElement(group);
			}
		}

		WCGroup[] groups = new WCGroup[tempGroups.size()];
		tempGroups.copyInto(groups);
		return groups;
	}

	protected int[] getCompanies(WCGroup[] groups) throws WCServerException {
		// A user gets every company only when the directory compid is the system company and at
		// least one group is a system group. If either is missing, the companies of the user's own
		// groups are used.
		int[] companies = null;

		// Check if the groups include any system groups. If yes, then the user
		// can access all
		// companies.

		if (isSystemUser()) {
			boolean fSystemGroup = false;

			if (groups != null) {
				for (int i = 0; i < groups.length; i++) {
					fSystemGroup = groups[i].isSystemGroup();
					if (fSystemGroup) {
						break;
					}
				}

				if (fSystemGroup) {
					companies =
							WCCompanyFactory.instance().getListOfCompanyIds();
				}
			}
		}

		// Otherwise use the companies of the user's own groups
		if (companies == null) {
			companies = getCompaniesFromGroups(groups);
		}

		return companies;
	}

	protected int[] getCompaniesFromGroups(WCGroup[] groups) {
		// Now loop through the groups and check which companies they belong to
		int lastCompany = -1;
		int count = 0;
		int[] temp = new int[groups.length];
		int i;

		// Only adjacent repeats are collapsed, so groups must be sorted by company. Company ids
		// 5,5,7 give [5,7], while 5,7,5 would give [5,7,5]. An empty array gives an empty result.
		for (i = 0; i < groups.length; i++) {
			if (lastCompany != groups[i].getCompanyId()) {
				lastCompany = groups[i].getCompanyId();
				temp[count] = lastCompany;
				count++;
			}
		}

		int[] companies = new int[count];
		for (i = 0; i < count; i++) {
			companies[i] = temp[i];
		}

		return companies;
	}

	public static boolean isPoolId(String userid) {
		// A null userid throws NullPointerException here.
		return userid.startsWith("\\P");
	}
}
