package exs.serv;

import exc.com.GRow;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBQuery;
import exs.user.WCUser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
@(#)WCCompanyRegistry.java

	The registry data for a company.
 */
public class WCCompanyRegistry
{
	//Instance name for logging purposes
	private final static String INSTANCE = "WCCompanyRegistry";

/**
 * A reference to the company this registry belongs to.
 */
private WCCompany company_;

/**
 * A Hashtable containing the different entries in the registry.  These are split up according to their types.  The format is:<br><pre>
 * {registry entry}
 *   String type
 *     String name
 *       RegistryEntry entry
 * </pre>
 */
private Hashtable entries_;
/**
 * Number of entries in this registry.
 */
private int entryCount_;
/**
 * The objectId of the ObjectReference in the MCPROFINFO table.
 */
private String objectId_;
/**
 * The objectId of the ObjectReference for the system company in the MCPROFINFO table.
 */
private String systemObjectId_;
/**
 * The ObjectReferenceManager for retrieving and checking the MCPROFINFO data.
 */
private WCObjectReferenceManager objectRef_;

/**
 * One record string per row read in init, in query order (NAME, TYPE). Repeated type/name pairs
 * stay here even though entries_ keeps only one of them.
 */
private String[] records_;


/**
 * Constructor to read in the necessary information from the database.
 * @param company the company this registry is for.
 * @throws WCServerException if any error occurs.
 */
public WCCompanyRegistry(WCCompany company)
	throws WCServerException
{
	// company_ must be set before init, because init builds each entry from company_.getId().
	company_ = company;
	entries_ = init(company.getId(),company.getDBName());

	objectRef_ = WCObjectReferenceManager.instance();
	// Ids are read after the data has loaded. isCurrent compares against them to detect later
	// changes.
	objectId_ = objectRef_.getObjectId(company.getId(),INSTANCE);

	// The system company's id is tracked only for other companies, because their view also merges
	// the system registry.
	if (company.getId() != WCCompany.SYSTEM_COMPANY_ID)
		systemObjectId_ = objectRef_.getObjectId(WCCompany.SYSTEM_COMPANY_ID,INSTANCE);
}


	/**
	 * Retruns the desired entry in the registry if it exists.<br><b>Returns a copy of the RegistryEntry!</b>
	 * @param name java.lang.String
	 * @param type java.lang.String
	 * @return RegistryEntry The desired entry in the registry.  Returns <b>null</b> if it cannot be found.
	 */
	public WCRegistryEntry get(String name, String type)
	{
		WCRegistryEntry entry = null;
		Hashtable entryTypes = (Hashtable)entries_.get(type);
		if (entryTypes != null)
		{
			entry = (WCRegistryEntry)entryTypes.get(name);

			if (entry != null)
				entry = (WCRegistryEntry)entry.clone();
		}
		return entry;
	}


	/**
	 * Returns the entries of the given type whose names start with the given name (case insensitive).
	 * @param name java.lang.String
	 * @param type java.lang.String
	 * @param includeAsterisk boolean if false, entries whose name has an '*' right after the '^' are left out
	 * @return RegistryEntry[] The matching entries in the registry.  Returns an empty array if none can be found.
	 */
	public WCRegistryEntry[] getLike(String name, String type, boolean includeAsterisk)
	{
		WCRegistryEntry entry = null;
		GRow gr = new GRow();
		String n;
		int x;
		WCRegistryEntry[] ea = new WCRegistryEntry[0];
		Hashtable entryTypes = (Hashtable)entries_.get(type);
		if (entryTypes != null)
		{
			for(Enumeration keys = entryTypes.keys(); keys.hasMoreElements(); ) {
				n = (String)keys.nextElement();
				// This is a case-insensitive prefix match, so an empty name matches every entry of
				// the type. A null name throws here.
				if (n.toUpperCase().startsWith(name.toUpperCase()))
				{
					if (!includeAsterisk)
					{
						x = n.indexOf('^');
						// Skips names with a '*' right after the first '^'. For example, "ABC^*X"
						// is left out but "ABC^X" is kept. A trailing '^' is never skipped.
						if (x >= 0 && x < n.length()-1 && n.substring(x+1).startsWith("*")) continue;
					}
					gr.addText(n);
					entry = (WCRegistryEntry)entryTypes.get(n);
				}
			}

			// The result follows Hashtable enumeration order, not name order.
			ea = new WCRegistryEntry[gr.count()];
			for(int i = 0; i < gr.count(); i++) {
				ea[i] = (WCRegistryEntry)entryTypes.get(gr.getText(i));
			}
		}
		return ea;
	}


/**
 * Returns the current registry in the user's language, merged with the system company's registry
 * for other companies.<br> The GRow is named after the company and holds:
 * <pre>
 * 0 = company id
 * 1 = array of registry records (for languages other than EN_US each record is followed by "~" and the translated description)
 * 2 = language code
 * </pre>
 * @param user WCUser the user for determining the language code.
 * @return GRow with the registry.
 * @exception WCServerException if an error occurs.
 */
public GRow getView(WCUser user)
	throws WCServerException
{
	String langCode = user.getLangCode();
	String[] view;
	// The match ignores case, so "en_us" also takes the English path.
	if (langCode.equalsIgnoreCase("EN_US"))
	{
		if (company_.getId() != WCCompany.SYSTEM_COMPANY_ID)
		{
			WCCompanyRegistry sys = WCCompanyFactory.instance().get(WCCompany.SYSTEM_COMPANY_ID).getRegistry();
			// The company's own records come first, then the system company's records.
			view = new String[sys.records_.length+records_.length];
			System.arraycopy(records_,0,view,0,records_.length);
			System.arraycopy(sys.records_,0,view,records_.length,sys.records_.length);
		}
		else
			view = records_;
	}
	else
	{
		if (company_.getId() != WCCompany.SYSTEM_COMPANY_ID)
		{
			WCCompanyRegistry sys = WCCompanyFactory.instance().get(WCCompany.SYSTEM_COMPANY_ID).getRegistry();
			// These records come from Hashtable enumeration, so unlike the English path they are
			// not in NAME, TYPE order.
			String[] sysNonEnglish = sys.entriesInLanguage(langCode);
			String[] nonEnglish = entriesInLanguage(langCode);
			view = new String[sysNonEnglish.length+nonEnglish.length];
			System.arraycopy(nonEnglish,0,view,0,nonEnglish.length);
			System.arraycopy(sysNonEnglish,0,view,nonEnglish.length,sysNonEnglish.length);
		}
		else
		{
			view = entriesInLanguage(langCode);
		}
	}

	GRow result = new GRow(company_.getName());
	result.setNumber(0,company_.getId());
	result.setArray(1,view);
	result.setText(2,langCode);

	return result;
}

/**
 * Returns true if the data is current.
 * @return boolean true if the data has not changed, false if it has.
 * @exception WCServerException if a database error occurs.
 */
public boolean isCurrent()
	throws WCServerException
{
	// The registry is current only if both this company's data and, for other companies, the
	// system company's data are unchanged.
	boolean fCurrent = objectRef_.isCurrent(company_.getId(),INSTANCE,objectId_);
	if (fCurrent && company_.getId() != WCCompany.SYSTEM_COMPANY_ID)
		fCurrent = objectRef_.isCurrent(WCCompany.SYSTEM_COMPANY_ID,INSTANCE,systemObjectId_);

	return fCurrent;
}

/**
 * Does nothing.
 * @param fileName unused.
 * @exception WCServerException declared only.
 */
public void exportDescriptions(String fileName) throws WCServerException
{
}

protected void update()
	throws WCServerException
{
	// Marks this company's registry as changed, so later isCurrent checks against the old
	// objectId_ return false.
	objectRef_.update(company_.getId(),INSTANCE);
}

/**
 * Retrieves the data from the database and returns a Hashtable containing the data.
	 * @return Hashtable the different entries in the registry.  These are split up according to their types.  The format is:<br><pre>
	 * {registry entry}
 *   String type
 *     String name
 *       RegistryEntry entry
 * </pre>
 * @exception WCServerException if an error occurs.
 */
private Hashtable init(int companyId, String db)
	throws WCServerException
{
	GRow result = selectFromDB(companyId,db);
	// Null means REGLANG is on but no translation rows exist. An empty table means REGLANG is off.
	// Either way entries keep only their English description.
	Hashtable langTable = createLangTableFromDB(companyId,db);
	Hashtable entries = new Hashtable();

	//initialize the records array that represents this registry in english
	records_ = new String[result.count()];
	for(int i = 0; i < records_.length; i++)
	{
		WCRegistryEntry entry = new WCRegistryEntry(company_.getId(),result.getRow(i));
		//null when there are no records in mcreglang
		if (langTable != null)
		{
			// The key must match the name^type form built in createLangTableFromDB.
			String[][] codeDesc = (String[][])langTable.get(entry.getName()+'^'+entry.getType());
			if (codeDesc != null)
				entry.setDescriptions(codeDesc[0],codeDesc[1]);
		}

		Hashtable entryTypes = (Hashtable)entries.get(entry.getType());
		if (entryTypes == null)
		{
			entryTypes = new Hashtable();
			entries.put(entry.getType(),entryTypes);
		}
		// A later row with the same type and name replaces the earlier one here, but both stay in
		// records_.
		entryTypes.put(entry.getName(),entry);

		//also update records_ array
		records_[i] = entry.getEnglishString(); //equiv: company^type^name^notused^descr^parm1^parm2^parm3^parm4^parm5";
	}
	return entries;
}

/**
 * Gets the registry data from the DB and returns it in a GRow.
 **/


private GRow selectFromDB(int companyId, String db) throws WCServerException {
	WCDBConnection conn = null; //need a connection to the company database where the data is.
	WCDBQuery query = new WCDBQuery();
	GRow result;
	try
	{
		conn = WCDBConnFactory.getConnection(db);
		query.setInteger(0,companyId);
		if(WCCompany.SYSTEM_COMPANY_ID == companyId) {
			result = query.executeSelect(conn,"SELECT COMPID,NAME,TYPE,DESCR,PARM1,PARM2,PARM3,PARM4,PARM5 FROM MCREGISTRY WHERE COMPID=? ORDER BY NAME, TYPE");
		}
		else {
			// Other companies also get system company (0) user group rows whose names start with
			// "CMP$".
			result= query.executeSelect(conn,"SELECT COMPID,NAME,TYPE,DESCR,PARM1,PARM2,PARM3,PARM4,PARM5 FROM MCREGISTRY WHERE COMPID=? OR (COMPID=0 AND TYPE='USRGRP' AND NAME LIKE 'CMP$%') ORDER BY NAME, TYPE");
		}
	}
	finally
	{
		// Runs even when the select throws. conn may still be null if getConnection failed.
		WCDBConnFactory.disconnect(conn);
	}
	return result;
}

/**
 * Conditionally retrieves the data translations from the database and returns a Hashtable containing the data,
 * keyed by name^type.  Returns null if there are no translations, and an empty Hashtable if REGLANG is disabled.
 */


private Hashtable createLangTableFromDB(int companyId, String db) throws WCServerException {
	WCDBConnection conn = null; //need a connection to the company database where the data is.
	WCDBQuery query = new WCDBQuery();
	GRow result;
	Hashtable table = null;
	Vector langCode;
	Vector langDesc;
	String[][] codeDesc;
	String name = "";
	String type = "";

	// Returns an empty table rather than null, so the caller still skips translations without
	// touching the database.
	if (!WC.isSettingEnabled("REGLANG")) return new Hashtable();  //short circuit database load

	try
	{
		conn = WCDBConnFactory.getConnection(db);
		query.setInteger(0,companyId);
		if(WCCompany.SYSTEM_COMPANY_ID == companyId) {
			result = query.executeSelect(conn,
			"SELECT NAME,TYPE,CODE,DESCR FROM MCREGLANG WHERE COMPID=? ORDER BY NAME, TYPE"
			);
		}
		else {
			result= query.executeSelect(conn,
			"SELECT NAME,TYPE,CODE,DESCR FROM MCREGLANG WHERE COMPID=? OR (COMPID=0 AND TYPE='USRGRP' AND NAME LIKE 'CMP$%') ORDER BY NAME, TYPE"
			);
		}
		if (result.count()>0)	//something to do?
		{
			table = new Hashtable();
			langCode = new Vector();
			langDesc = new Vector();
			name = result.getRow(0).getText(0);
			type = result.getRow(0).getText(1);
			GRow row;
			for (int i = 0; i<result.count(); i++)
			{
				row = result.getRow(i);
				// Grouping depends on ORDER BY NAME, TYPE. All rows for one name/type must be
				// adjacent, or a later group would overwrite an earlier one.
				if (row.getText(0).equals(name) && row.getText(1).equals(type))
				{
					langCode.addElement(row.getText(2));
					langDesc.addElement(row.getText(3));
				}
				else
				{
					//instantiate array and add to hashtable
					codeDesc = convertVectorsToArrays(langCode, langDesc);
					table.put(name+'^'+type, codeDesc);
					//reset vectors to default values
					name = row.getText(0);
					type = row.getText(1);
					langCode.setSize(0);
					langDesc.setSize(0);
					langCode.addElement(row.getText(2));
					langDesc.addElement(row.getText(3));
				}
			}
			//add last item
			if (langCode.size()> 0) table.put(name+'^'+type, convertVectorsToArrays(langCode, langDesc));
		}
	}
	finally
	{
		WCDBConnFactory.disconnect(conn);
	}
	return table;
}


/**
 * Convenience method for converting the langCode and langDesc vectors to a String[2][n] array of values
 * [0][n] langCodes
 * [1][n] langDescriptions
 * @param langCode Vector vector of language codes (length n)
 * @param langDesc Vector vector of language descriptions (length n)
 * @return codeDesc String[][] an array containing language codes [0][n] and langDescriptions [1][n]
 **/
private String[][] convertVectorsToArrays(Vector langCode, Vector langDesc)
{
	// Both vectors are filled together, so they have the same length. For example, codes {FR, DE}
	// and two descriptions give a [2][2] array.
	String[][] codeDesc = new String[2][langDesc.size()];
	langCode.copyInto(codeDesc[0]);
	langDesc.copyInto(codeDesc[1]);
	return codeDesc;
}



/**
 * Looks up the language codes and descriptions of an entry in the language table and appends
 * EN_US to the codes (with an empty description slot).
 * @param langTable Hashtable the language table keyed by name^type
 * @param entry WCRegistryEntry the entry to look up
 * @return codeDesc String[][] an array containing language codes [0][n] and langDescriptions [1][n], or null if not found
 **/
private String[][] getCodeDescFromTable(Hashtable langTable, WCRegistryEntry entry)
{
	String[][] codeDesc = null;
	String[] temp;
	//search hashtable
	if (langTable != null)
	{
		codeDesc = (String[][])langTable.get(entry.getName()+'^'+entry.getType());

		//add english...
		if (codeDesc != null)
		{
			// Replaces the arrays inside the table's own String[][] with ones one element longer.
			// The new EN_US code is paired with a null description.
			temp = new String[codeDesc[0].length+1];
			System.arraycopy(codeDesc[0], 0, temp, 0, codeDesc[0].length);
			temp[codeDesc[0].length] = "EN_US";
			codeDesc[0]=temp;
			temp = new String[codeDesc[1].length+1];
			System.arraycopy(codeDesc[1], 0, temp, 0, codeDesc[1].length);
			codeDesc[1]=temp;
		}

	}
	return codeDesc;
}

	/**
	 * Convenience method for obtaining a list of all entries in a particular language.
	 */
	private String[] entriesInLanguage(String langCode)
	{
		// The first pass only counts entries so the array can be sized exactly. The second pass
		// fills it.
		int size = 0;
		int i = 0;
		for (Enumeration typeEnum = entries_.elements(); typeEnum.hasMoreElements();)
		{
			Hashtable entryTable = (Hashtable)typeEnum.nextElement();
			size += entryTable.size();
		}

		String[] records = new String[size];

		for (Enumeration typeEnum = entries_.elements(); typeEnum.hasMoreElements();)
		{
			Hashtable entryTable = (Hashtable)typeEnum.nextElement();
			for (Enumeration entryEnum = entryTable.elements(); entryEnum.hasMoreElements();)
			{
				WCRegistryEntry entry = (WCRegistryEntry)entryEnum.nextElement();
				// Each record is the English string plus "~" and the description for langCode.
				records[i] = entry.getEnglishString()+ "~" + entry.getDescription(langCode);
				i++;
			}
		}
		return records;
	}


}
