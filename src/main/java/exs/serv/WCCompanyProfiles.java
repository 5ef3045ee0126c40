package exs.serv;

import exc.com.GRow;
import exc.com.WCDate;
import exc.com.WCUtil;

import exs.cfg.MC;
import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBQuery;
import exs.user.WCPrivilege;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Provides access to all profile reference information.
 *
 */
public class WCCompanyProfiles {
	/**
	 * delete() removes profile data once for each of these version codes.
	 */
	private static final Character[] VERSIONS = {
		new Character('P'),
		new Character('W'),
		new Character('B')
	};
	private static final String INSTANCE = "WCCompanyProfiles";

// SQL
	private static final String INSERT_PROF =
		"INSERT INTO MCPROFDEF (COMPID,PROFTYPE,PROFINST,LAST_USER,LAST_UPDATE) " +
		"VALUES (?,?,?,?,?)";

	private static final String UPDATE_PROF =
		"UPDATE MCPROFDEF " +
		"SET LAST_USER=?, LAST_UPDATE=? " +
		"WHERE COMPID=? AND PROFTYPE=? AND PROFINST=?";

	private static final String DELETE_PROF =
		"DELETE FROM MCPROFDEF " +
		"WHERE COMPID=? AND PROFTYPE=? AND PROFINST=?";

	private static final String INSERT_LINK =
		"INSERT INTO MCPROFLINK " +
		"(COMPID,PROFTYPE,PROFINST,LINKKEY,LAST_USER,LAST_UPDATE) " +
		"VALUES (?,?,?,?,?,?)";

	private static final String DELETE_ALL_LINKS =
		"DELETE FROM MCPROFLINK " +
		"WHERE COMPID=? AND PROFTYPE=? AND PROFINST=?";

	/**
	 * 'DESCRIPTION' and 'LINKS' are string literals, not columns. They reserve columns 3 and 4 of
	 * the row layout: 1 type, 2 instance, 3 description, 4 links, 5 last user, 6 last update.
	 * selectProfiles replaces column 4 with a String[] of link keys.
	 */
	private static final String SELECT_PROF =
		"SELECT COMPID,PROFTYPE,PROFINST,'DESCRIPTION','LINKS',LAST_USER,LAST_UPDATE " +
		"FROM MCPROFDEF " +
		"WHERE COMPID=? " +
		"ORDER BY PROFTYPE,PROFINST";

	private static final String SELECT_LINKS =
		"SELECT LINKKEY " +
		"FROM MCPROFLINK " +
		"WHERE COMPID=? AND PROFTYPE=? AND PROFINST=? " +
		"ORDER BY LINKKEY";

	private WCCompany company_;
	private GRow profiles_;
	private Hashtable linkTable_;
	private String objectId_;
	private WCObjectReferenceManager objectRef_;
/**
 * Initialize WCCompanyProfiles for a company.
 *
 * @param	company	Company
 */
protected WCCompanyProfiles(WCCompany company)
		throws WCServerException {
	company_ = company;
	objectRef_ = WCObjectReferenceManager.instance();
	// The object id is read before loading, so changes made during loading make isCurrent false.
	objectId_ = objectRef_.getObjectId(company_.getId(), INSTANCE);

	// Profiles must be loaded before createLinkTable, which reads profiles_.
	profiles_ = selectProfiles();
	linkTable_ = createLinkTable();
}
/**
 * Gets the company profiles as a GRow.
 */
protected GRow toGRow() {
	return profiles_;
}
/**
 * Adds a profile to the company.
 * @param	profile	Profile to add
 * @param	lastUser	Last update user
 */
public void add(GRow profile, String lastUser)
		throws WCServerException {
	persist(profile, lastUser, false);
	objectRef_.update(company_.getId(), INSTANCE);
}
/**
 * Deletes a profile; also deletes profile from links.
 * @param	profile	Profile to delete
 * @param	lastUser	Last update user
 */
public void delete(GRow profile, String lastUser)
		throws WCServerException {
	WCDBConnection conn = null;

// Log message
	StringBuffer messageBuf = new StringBuffer(String.valueOf(lastUser));
	messageBuf.append(" deleting profile ");
	messageBuf.append(profile.getText(MC.PROF_PROF_TYPE));
	messageBuf.append(profile.getText(MC.PROF_PROF_INST));
	WCLogger.infoLog(this, messageBuf.toString());

	WCCompanyData companyData = company_.getData();
	// Column 2 holds the instance as a number, truncated here to int.
	int instance = (int)profile.getNumber(MC.PROF_PROF_INST);

	try {
		conn = WCDBConnFactory.getConnection("db");
		WCDBQuery query = new WCDBQuery();

		// Delete profile data for all versions
		for (int i = 0; i < VERSIONS.length; i++) {
			WCProfileData profileData = companyData.getProfileData(
				profile.getText(MC.PROF_PROF_TYPE), instance, VERSIONS[i]);

			profileData.delete(conn, query, VERSIONS[i].toString(), null);
		}

// Delete from privileges file
		WCCompanyPrivileges companyPrivileges = company_.getPrivileges();
		WCPrivilege privilege = companyPrivileges.getPrivilege(profile.getText(MC.PROF_PROF_TYPE)
			+ WCUtil.padLeft(Integer.toString(instance), 3, '0'));
		if (privilege != null)
			companyPrivileges.delete(privilege, lastUser);

// Delete from registry file
		WCCompanyRegistry companyRegistry = company_.getRegistry();
		WCRegistryEntry entry = companyRegistry.get(
			profile.getText(MC.PROF_PROF_TYPE) + '^' +
			WCUtil.padLeft(Integer.toString(instance), 3, '0'), "PROF");
		if (entry != null)
			entry.delete(lastUser);

		// Delete links
		query.setInteger(0, company_.getId());
		query.setString(1, profile.getText(MC.PROF_PROF_TYPE));
		query.setInteger(2, instance);
		// Links are deleted before the profile row they belong to.
		query.executeUpdate(conn, DELETE_ALL_LINKS, false);

		// Delete profile
		query.setInteger(0, company_.getId());
		query.setString(1, profile.getText(MC.PROF_PROF_TYPE));
		query.setInteger(2, instance);
		query.executeUpdate(conn, DELETE_PROF, false);

// Update profiles reference for company
		objectRef_.update(company_.getId(), INSTANCE);
	}
	finally {
		WCDBConnFactory.disconnect(conn);
	}
}
/**
 * Updates a profile.
 * @param	profile	Profile to update
 * @param	lastUser	Last update user
 */
public void update(GRow profile, String lastUser)
		throws WCServerException {
	persist(profile, lastUser, true);
	objectRef_.update(company_.getId(), INSTANCE);
}
/**
 * Returns whether the profile set is current.
 * @return boolean	true if current
 */
protected boolean isCurrent() throws WCServerException {
	return objectRef_.isCurrent(company_.getId(), INSTANCE, objectId_);
}
/**
 * Determines whether a profile is defined for the given name/instance.
 * @param	profType	Profile type
 * @param	instance	Profile instance
 * @return boolean true if profile is defined
 */
protected boolean isProfileDefined(String profType, int instance) {
	return linkTable_.containsKey(formatKey(profType, instance));
}
/**
 * Gets the profile links for the given name/instance.
 * @param	profType	Profile type
 * @param	instance	Profile instance
 * @return Array of keys
 */
protected String[] getLinkKeys(String profType, int instance) {
	// An unknown type and instance yield an empty array, never null.
	String[] links = (String[])linkTable_.get(formatKey(profType, instance));
	if (links == null)
		links = new String[0];

	return links;
}
/**
 * Gets the description of the profile.
 * @param	profType	Profile type
 * @param	instance	Profile instance
 * @return Description of profile
 */
public String getDescription(String profType, int instance) {
	String description;
	try {
		WCRegistryEntry entry = company_.getRegistry().get(
			profType + '^' + WCUtil.padLeft(Integer.toString(instance), 3, '0'),
			"PROF");
		if (entry != null)
			description = entry.getDescription();
		else
			description = "Profile - " + profType
				+ WCUtil.padLeft(Integer.toString(instance), 3, '0');
	}
	catch (WCServerException e) {
		WCLogger.errorLog(this, "Profile description not found for "
			+ profType + "^" + instance);

		// The fallback description uses the padded name without a caret, for example "Profile -
		// AB007".
		description = "Profile - " + profType
			+ WCUtil.padLeft(Integer.toString(instance), 3, '0');
	}
	return description;
}
/**
 * Set the links for all the profile data.
 * @param	data	Company data
 */
protected void setProfileLinks(WCCompanyData data)
		throws WCServerException {
	// Nothing is done when data is null.
	if (data != null) {
		Enumeration profiles = company_.getData().getAllProfileData();
		while (profiles.hasMoreElements()) {
			WCProfileData profileData = (WCProfileData)profiles.nextElement();
			profileData.setLinkKeys(getLinkKeys(
				profileData.getProfile(), profileData.getInstance()));
		}
	}
}
/**
 * Inserts or updates a profile and its links.
 * @param	profile	Profile to add/update
 * @param	lastUser	Last update user
 * @param	fUpdate	true to update, false to insert
 */
protected void persist(GRow profile, String lastUser, boolean fUpdate)
		throws WCServerException {
	int count = 0;
	WCDBQuery query = new WCDBQuery();
	WCDBConnection conn = null;

	// Constant last user and last update for all links
	lastUser = lastUser.toUpperCase();
	double now = WCDate.now();

	try {
		conn = WCDBConnFactory.getConnection(company_.getDBName());

		// Update or insert profile
		if (fUpdate) {
			// Delete all old links
			deleteLinks(conn, profile);

			query.setString(0, lastUser);
			query.setTimeStamp(1, now);
			query.setInteger(2, company_.getId());
			query.setString(3, profile.getText(MC.PROF_PROF_TYPE));
			query.setInteger(4, (int)profile.getNumber(MC.PROF_PROF_INST));

			count = query.executeUpdate(conn, UPDATE_PROF, false);
		}
		else {
			query.setInteger(0, company_.getId());
			query.setString(1, profile.getText(MC.PROF_PROF_TYPE));
			query.setInteger(2, (int)profile.getNumber(MC.PROF_PROF_INST));
			query.setString(3, lastUser);
			query.setTimeStamp(4, now);

			count = query.executeUpdate(conn, INSERT_PROF, false);
		}

		// Exactly one profile row must be affected. Otherwise WCDBException 1412 is thrown before
		// any links, privilege or registry entry are written.
		if (count != 1) {
			WCLogger.errorLog(this,
				"No rows inserted/updated/deleted for statement="
					+ query.getLastStatement());
			throw new WCDBException(query.getLastStatement(), 1412);
		}

		// Insert links
		String[] links = profile.getArray(MC.PROF_LINK_KEYS);
		for (int i = 0; i < links.length; i++) {
			query.setInteger(0, company_.getId());
			query.setString(1, profile.getText(MC.PROF_PROF_TYPE));
			query.setInteger(2, (int)profile.getNumber(MC.PROF_PROF_INST));
			query.setString(3, links[i]);
			query.setString(4, lastUser);
			query.setTimeStamp(5, now);

			count = query.executeUpdate(conn, INSERT_LINK, false);
			if (count != 1) {
				WCLogger.errorLog(this,
					"No rows inserted/updated/deleted for statement="
						+ query.getLastStatement());
				throw new WCDBException(query.getLastStatement(), 1412);
			}
		}

// Add profile as a privilege
		addUpdatePrivilege(profile, lastUser);

// Add profile as registry entry
		addUpdateRegistry(profile, lastUser);

		// Set last update/user on profile
		profile.setText(MC.PROF_LAST_USER, lastUser);
		// Column 5 and column 6 of the caller's row are set only after every write succeeded.
		profile.setDate(MC.PROF_LAST_UPDATE, now);
	}
	finally {
		WCDBConnFactory.disconnect(conn);
	}
}
/**
 * Adds or updates the privilege associated with the profile.
 * @param profile GRow Profile
 * @param lastUser String
 */
private void addUpdatePrivilege(GRow profile, String lastUser)
		throws WCServerException {
	WCCompanyPrivileges companyPrivileges = company_.getPrivileges();
	String instance = WCUtil.padLeft(
		Integer.toString((int)profile.getNumber(MC.PROF_PROF_INST)), 3, '0');
	String name = profile.getText(MC.PROF_PROF_TYPE) + instance;

	WCPrivilege privilege = companyPrivileges.getPrivilegeForUpdate(name);

	if (privilege == null) {
		GRow privRow = new GRow();

		privRow.setNumber(MC.PRV_COMPID, company_.getId());
		privRow.setText(MC.PRV_NAME, name);
		privRow.setText(MC.PRV_TYPE, "PROF");
		// Privilege row layout: 0 company, 1 name, 2 "PROF", 3 profile type, 4 padded instance, 10
		// description taken from profile column 3.
		privRow.setText(MC.PRV_DESCR, profile.getText(MC.PROF_DESCR));
		privRow.setText(MC.PRV_PARM1, profile.getText(MC.PROF_PROF_TYPE));
		privRow.setText(MC.PRV_PARM2, instance);

		privilege = new WCPrivilege(privRow);

		companyPrivileges.add(privilege, lastUser);
	}
	else {
		GRow privRow = privilege.toGRow();
		// An existing privilege only has its description replaced. It is fetched through
		// getPrivilegeForUpdate, so the change works on the clone.
		privRow.setText(MC.PRV_DESCR, profile.getText(MC.PROF_DESCR));

		privilege.updateFromGRow(privRow);

		companyPrivileges.update(privilege, lastUser);
	}
}
/**
 * Adds or updates the registry entry associated with the profile.
 * @param profile GRow Profile
 * @param lastUser String
 */
private void addUpdateRegistry(GRow profile, String lastUser)
		throws WCServerException {
	WCCompanyRegistry companyRegistry = company_.getRegistry();
	String instance = WCUtil.padLeft(
		Integer.toString((int)profile.getNumber(MC.PROF_PROF_INST)), 3, '0');
	String name = profile.getText(MC.PROF_PROF_TYPE) + '^' + instance;

	WCRegistryEntry entry = companyRegistry.get(name, "PROF");
	if(entry == null) {
		entry = new WCRegistryEntry(company_.getId(),
			name, "PROF");
		entry.setDescription("EN_US", profile.getText(MC.PROF_DESCR));
	}
	else
		entry.setDescription("EN_US", profile.getText(MC.PROF_DESCR));

	entry.persist(lastUser);
}
/**
 * Deletes all links for a profile.
 * @param	conn	Database connection
 * @param	profile	Profile whose links to delete
 */
private void deleteLinks(WCDBConnection conn, GRow profile)
		throws WCServerException {
	WCDBQuery query = new WCDBQuery();

	query.setInteger(0, company_.getId());
	query.setString(1, profile.getText(MC.PROF_PROF_TYPE));
	query.setInteger(2, (int)profile.getNumber(MC.PROF_PROF_INST));

	query.executeUpdate(conn, DELETE_ALL_LINKS, false);
}
/**
 * Selects all the profiles of the company.
 * @return GRow	Profile rows of the company
 */
private GRow selectProfiles() throws WCServerException {
	WCDBConnection conn = null;
	WCDBQuery query = new WCDBQuery();
	GRow result;

	try {
		conn = WCDBConnFactory.getConnection("db");

		// Populate profiles
		query.setInteger(0, company_.getId());
		result = query.executeSelect(conn, SELECT_PROF);

		// Add links to profiles
		for (int i = 0; i < result.count(); i++) {
			GRow row = result.getRow(i);

			query.setInteger(0, company_.getId());
			query.setString(1, row.getText(MC.PROF_PROF_TYPE));
			query.setInteger(2, (int)row.getNumber(MC.PROF_PROF_INST));

			GRow linkRows = query.executeSelect(conn, SELECT_LINKS);
			String[] links = new String[linkRows.count()];

			for (int j = 0; j < links.length; j++)
				links[j] = linkRows.getRow(j).getText(0);

			// One link query runs per profile, and keys arrive ordered by LINKKEY.
			row.setArray(MC.PROF_LINK_KEYS, links);
		}
	}
	finally {
		WCDBConnFactory.disconnect(conn);
	}

	return result;
}
/**
 * Loads the profile links into a Hashtable, indexed by profile type/instance.
 * @return Hashtable	Key is profile type/instance
 */
private Hashtable createLinkTable() {
	Hashtable table = new Hashtable();
	for (int i = 0; i < profiles_.count(); i++) {
		GRow row = profiles_.getRow(i);
		table.put(formatKey(row.getText(MC.PROF_PROF_TYPE), (int)row.getNumber(MC.PROF_PROF_INST)),
			row.getArray(MC.PROF_LINK_KEYS));
	}

	return table;
}
/**
 * Formats a key from the profile type and instance.
 * @param	profile	Profile type
 * @param	instance	Profile instance
 * @return Profile key
 */
private String formatKey(String profile, int instance) {
	// Link table keys use the unpadded instance, so "AB" with 7 gives "AB7". A null type gives the
	// key "".
	String key = "";

	if (profile != null)
		key = profile + Integer.toString(instance);

	return key;
}
}
