package exs.serv;

import exc.com.GRow;
import exc.com.WCDate;

import exs.cfg.MC;
import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBQuery;

/**
 * This class is the equivalent of a registry entry
 */
public class WCRegistryEntry implements Cloneable
{
	/**
	 * Default language string.
	 */
	public static final String ENGLISH = "EN_US";

	/**
	 * No description string.
	 */
	public static final String NO_DESCRIPTION = "L(NO_DESCR)";

	// Insert SQL statement
	private static final String INSERT = "INSERT INTO MCREGISTRY (COMPID,NAME,TYPE,CODE,DESCR,PARM1,PARM2,PARM3,PARM4,PARM5,LAST_USER,LAST_UPDATE) VALUES (?,?,?,'EN_US',?,?,?,?,?,?,?,?)";

	// Update SQL statement
	private static final String UPDATE = "UPDATE MCREGISTRY SET DESCR=?,PARM1=?,PARM2=?,PARM3=?,PARM4=?,PARM5=?,LAST_USER=?,LAST_UPDATE=? WHERE COMPID=? AND NAME=? AND TYPE=?";

	// Delete SQL Statement
	private static final String DELETE = "DELETE FROM MCREGISTRY WHERE COMPID=? AND NAME=? AND TYPE=?";

	// Insert language SQL statement
	private static final String INSERT_LANG = "INSERT INTO MCREGLANG (COMPID,NAME,TYPE,CODE,DESCR,LAST_USER,LAST_UPDATE) VALUES (?,?,?,?,?,?,?)";

	// Update language SQL statement
	private static final String UPDATE_LANG = "UPDATE MCREGLANG SET DESCR=?,LAST_USER=?,LAST_UPDATE=? WHERE COMPID=? AND NAME=? AND TYPE=? AND CODE=?";

	/**
	 * Company id associated with this entry
	 */
	private int companyId_;

	/**
	 * Registry entry name
	 */
	protected String name_;
	
	/**
	 * The type of entry
	 */
	protected String type_;

	/**
	 * Registry entry description
	 */
	private String description_;

	/**
	 * The parameters associated with the registry entry
	 */
	private String parm1_ = "";
	private String parm2_ = "";
	private String parm3_ = "";
	private String parm4_ = "";
	private String parm5_ = "";

	/**
	 * The registry entry text string
	 */
	private String record_;

	/**
	 * A string array containing language string
	 */
	private String langCode_[];
	
	/**
	 * A string array containing language description
	 */
	private String langDesc_[];

	/**
	 * Is this object updateable?
	 */
	private boolean fUpdateable_ = false;

	/**
	 * Default constructor.
	 */
	protected WCRegistryEntry()
	{
	}

	/**
	 * Constructor for a registry entry obtained from the database.
	 * @param companyId the id of the company
	 * @param row a GRow object from which to extract information
	 * @exception WCServerException if an error occurrs
	 */
	public WCRegistryEntry(int companyId, GRow row)
		throws WCServerException
	{
		// Row columns 1 to 8 must hold name, type, description and the five parameters in that
		// order; the language arrays stay null and the entry is not updateable.
		companyId_ = companyId;
		name_ = row.getText(MC.REG_NAME);
		type_ = row.getText(MC.REG_TYPE);
		description_ = row.getText(MC.REG_DESCR);
		parm1_ = row.getText(MC.REG_PARM1);
		parm2_ = row.getText(MC.REG_PARM2);
		parm3_ = row.getText(MC.REG_PARM3);
		parm4_ = row.getText(MC.REG_PARM4);
		parm5_ = row.getText(MC.REG_PARM5);
	}

	/**
	 * Constructor for a new registry entry coming from the client.
	 * @param companyId the id of the company with which to associate this entry
	 * @param name the registry entry's name
	 * @param type the registry entry's type
	 * @exception WCServerException if an error occurrs
	 */
	public WCRegistryEntry(int companyId, String name, String type)
		throws WCServerException
	{
		companyId_ = companyId;
		name_ = name;
		type_ = type;
		// New entries start with NO_DESCRIPTION and are not updateable, so persist accepts them
		// only when no entry with this name and type exists.
		description_ = NO_DESCRIPTION;
	}

	/**
	 * Gets the name of the registry entry
	 * @return the name of the registry entry
	 */
	public String getName()
	{
		return name_;
	}

	/**
	 * Gets the language codes defined for this description.  If not language
	 * codes have been defined, the default ENGLISH language code will
	 * be returned in an array.
	 * @return the language codes of the description
	 */
	public String[] getLangCodes()
	{
		if ( langCode_ != null )
		{
			// The internal array itself is returned; changes to it alter this entry.
			return langCode_;
		}
		else
		{
			return new String[] {ENGLISH};
		}
	}

	/**
	 * Gets the language descriptions defined for this description.  If not language
	 * descriptions have been defined, the default ENGLISH language description will
	 * be returned in an array.
	 * @return the language descriptions of the description
	 */
	public String[] getLangDescriptions()
	{
		if ( langDesc_ != null )
		{
			return langDesc_;
		}
		else
		{
			// Index 0 pairs with ENGLISH from getLangCodes.
			return new String[] {description_};
		}
	}

	/**
	 * Returns the default entry description.
	 * @return the default language description
	 */
	public String getDescription()
	{
		return description_;
	}

	/**
	 * Returns the description for the supplied language code, or
	 * NO_DESCRIPTION if a language description was not found.
	 * @param langCode language code to return description for.
	 * @return the language description
	 */
	public String getDescription(String langCode)
	{
		return getDescription(langCode, false);
	}

	/**
	 * Returns the description for the supplied language code.  If a language
	 * description was not found, the default description is returned when
	 * fDefaultEnglish is set; otherwise NO_DESCRIPTION.
	 * @param langCode language code to return description for.
	 * @param fDefaultEnglish if no language is found, should English be used?
	 * @return the language description
	 */
	public String getDescription(String langCode, boolean fDefaultEnglish)
	{
		// langCode must not be null. The ENGLISH check is case-sensitive while the list search
		// ignores case; "FR_FR" with no French entry yields NO_DESCRIPTION unless fDefaultEnglish
		// is set.
		String desc = fDefaultEnglish ? description_ : NO_DESCRIPTION;
		
		if ( langCode.equals(ENGLISH) == false )
		{
			if ( langCode_ != null )
			{
				for (int i=0; i<langCode_.length; i++)
				{
					if ( langCode_[i].equalsIgnoreCase(langCode) )
					{
						// langDesc_ runs parallel to langCode_, so the same index is used.
						desc = langDesc_[i];
						break;
					}
				}
			}
		}
		else
		{
			desc = description_;
		}
		return desc;
	}

	/**
	 * Sets the description for a specific language code
	 * @param langCode the language code to set the description for
	 * @param langDesc the language description string
	 * @exception WCServerException thrown if an error occurrs
	 */
	public void setDescription(String langCode, String langDesc)
		throws WCServerException
	{
		int i;

		record_ = null;

		// ENGLISH also replaces the default description, and is then stored in the lists like any
		// other code.
		if ( langCode.equals(ENGLISH) )
		{
			description_ = langDesc;
		}

		if ( langCode_ != null )
		{
			boolean fFound = false;
			for (i=0; i<langCode_.length; i++)
			{
				// Exact-case match here, unlike getDescription, so "fr_FR" and "FR_FR" become two
				// entries.
				if ( langCode_[i].equals(langCode) )
				{
					fFound = true;
					langDesc_[i] = langDesc;
					break;
				}
			}
			if ( !fFound )
			{
				// Both arrays grow by one and the new pair goes at the same index; with two codes,
				// the new code and description land at index 2.
				String temp[] = new String[langDesc_.length + 1];
				System.arraycopy(langDesc_, 0, temp, 0, langDesc_.length);
				temp[langDesc_.length] = langDesc;
				langDesc_ = temp;

				temp = new String[langCode_.length + 1];
				System.arraycopy(langCode_, 0, temp, 0, langCode_.length);
				temp[langCode_.length] = langCode;
				langCode_ = temp;
			}
		}
		else
		{
			langDesc_ = new String[] {langDesc};
			langCode_ = new String[] {langCode};
		}
	}
	
	/**
	 * Sets the language descriptions only after the codes have been set
	 * @param langCode the languagecode string array to place language codes in
	 * @param langDesc the language descriptions string array to place language descriptions in
	 * @exception WCServerException thrown if an error occurrs
	 */
	public void setDescriptions(String[] langCode, String[] langDesc)
		throws WCServerException
	{
		boolean fEnglish = false;
		record_ = null;
		// The arrays are kept as passed, not copied; both must be non-null and equally long.
		langCode_ = langCode;
		langDesc_ = langDesc;

		for (int i=0; i<langCode_.length; i++)
		{
			if ( langCode_[i].equals(ENGLISH) )
			{
				description_ = langDesc[i];
				fEnglish = true;
				break;
			}
		}

		// When no ENGLISH code was supplied, the current description is appended under ENGLISH.
		// Codes {"FR_FR"} with description "Pump" become {"FR_FR", "EN_US"}, with "Pump" last
		// among the descriptions.
		if ( !fEnglish &&
			 description_.length() > 0 )
		{
			String temp[] = new String[langCode.length + 1];
			System.arraycopy(langCode, 0, temp, 0, langCode.length);
			temp[langCode.length] = ENGLISH;
			langCode_ = temp;

			temp = new String[langDesc.length + 1];
			System.arraycopy(langDesc, 0, temp, 0, langDesc.length);
			temp[langDesc.length] = description_;
			langDesc_ = temp;
		}
	}

	/**
	 * Returns the type associated with the current entry.
	 * @return the type associated with this entry
	 */
	public String getType()
	{
		return type_;
	}

	/**
	 * Sets the nth parameter.  Maximum 5 parameters allowed.  
	 * Minimum 1 parameter allowed.
	 * @param parmNo the parameter number (1 - 5)
	 * @param value the parameter value
	 */
	public void setParm(int parmNo, String value)
	{
		// Only 1 to 5 are valid; any other number throws a RuntimeException.
		record_ = null;
		switch(parmNo)
		{
			case 1: parm1_ = value;
					break;
			case 2: parm2_ = value;
					break;
			case 3: parm3_ = value;
					break;
			case 4: parm4_ = value;
					break;
			case 5: parm5_ = value;
					break; 
			default:
					throw new RuntimeException(toString() +
						": invalid parm number=" + parmNo);			
		}		
	}
	
	/**
	 * Gets the nth parameter.  Maximum 5 parameters allowed.
	 * Minimum 1 parameter allowed.
	 * @param i the parameter number (1 - 5)
	 * @return the parameter value
	 */
	public String getParm(int i)
	{
		String s;

		switch(i)
		{
			case 1: s = parm1_;
					break;
			case 2: s = parm2_;
					break;
			case 3: s = parm3_;
					break;
			case 4: s = parm4_;
					break;
			case 5: s = parm5_;
					break; 
			default:
					throw new RuntimeException(toString() +
						": invalid parm number=" + i);			
		}

		return s;
	}

	/**
	 * Returns a delimited string containing the entry
	 * @return a string containing the entry
	 */
	public String getEnglishString()
	{
		// Built on the first call and kept until setParm, setDescription or setDescriptions clears it.
		if ( record_ == null )
		{
			synchronized(this)
			{
				record_ = createString();
			}
		}
		return record_;
	}

	/**
	 * Creates a copy of this object.
	 * @return a copy of the object
	 */
	public Object clone()
	{
		try
		{
			// super.clone copies references only, so each field is copied here; a null name, type,
			// description or parameter throws NullPointerException.
			WCRegistryEntry entry = (WCRegistryEntry)super.clone();

			entry.name_ = new String(name_);
			entry.type_ = new String(type_);
			entry.description_ = new String(description_);
			entry.parm1_ = new String(parm1_);
			entry.parm2_ = new String(parm2_);
			entry.parm3_ = new String(parm3_);
			entry.parm4_ = new String(parm4_);
			entry.parm5_ = new String(parm5_);
			// record_ is built lazily and may not exist yet
			entry.record_ = (record_ != null) ? new String(record_) : null;

			if ( langCode_ != null )
			{
				entry.langCode_ = new String[langCode_.length];
				for (int i=0; i<langCode_.length; i++)
				{
					entry.langCode_[i] = new String(langCode_[i]);
				}
			}

			if ( langDesc_ != null )
			{
				entry.langDesc_ = new String[langDesc_.length];
				for (int i=0; i<langDesc_.length; i++)
				{
					entry.langDesc_[i] = new String(langDesc_[i]);
				}
			}

			// Every clone is updateable, so an existing entry can only be overwritten through a
			// clone.
			entry.fUpdateable_ = true;

			return entry;
		}
		catch(CloneNotSupportedException e)
		{
			// Cannot happen, since this class implements Cloneable.
			throw new InternalError();
		}
	}

	/**
	 * Deletes an entry from the registry table.
	 * @param lastUser the user making this change
	 * @exception WCServerException thrown if an error occurrs
	 */
	public void delete(String lastUser)
		throws WCServerException
	{
		WCDBQuery query = new WCDBQuery();
		WCDBConnection conn = null;
		WCCompany company = WCCompanyFactory.instance().get(companyId_);

		try
		{
			conn = WCDBConnFactory.getConnection(company.getDBName());

			// Stream the parameters
			query.setInteger(0, companyId_);
			// Indices are zero-based, in the order of the DELETE placeholders.
			query.setString(1, name_);
			query.setString(2, type_);

			// Execute update
			int count = query.executeUpdate(conn, DELETE, false);

			// Check result
			if ( count != 1 )
			{
				// Exactly one row must go; zero or several fail here before the registry is
				// reloaded.
				WCLogger.errorLog(this, "Invalid number of rows deleted for statement=" +
					query.getLastStatement());
				throw new WCDBException(query.getLastStatement(), 1411);
			}

			// Make the update & return
			updateObjectRegistry();
		}
		finally
		{
			// Runs even when getConnection fails, with conn still null.
			WCDBConnFactory.disconnect(conn);
		}
	}

	/**
	 * Persists an entry to the registry table.  If an entry with the
	 * same name and type already exists, it will be updated.
	 * @param lastUser the user name to use for this query
	 * @exception WCServerException wrapper to all database errors
	 */
	public void persist(String lastUser)
		throws WCServerException
	{
		int count = 0;
		String statement = "";
		WCDBQuery query = new WCDBQuery();
		WCDBConnection conn = null;
		WCCompany company = WCCompanyFactory.instance().get(companyId_);
		double now = WCDate.now();

		try
		{
			conn = WCDBConnFactory.getConnection(company.getDBName());

			/**
			 * Look up any existing entry
			 */
			WCRegistryEntry currEntry =
				company.getRegistry().get(name_, type_);

			// If an entry already exists, update
			if ( currEntry != null )
			{
				// A matching entry may be overwritten only by an updateable object; one built by a
				// constructor fails with 3604.
				if ( fUpdateable_ == false )
				{
					WCLogger.errorLog(this, "Unexpected condition.  Object("
						+ toString() + ") is not updateable.");
					throw new WCServerException(toString(), 3604);
				}

				// SET values take indices 0 to 7 and the WHERE keys 8 to 10, matching the
				// placeholder order of UPDATE.
				statement = UPDATE;
			
				// Stream the parameters
				query.setString(0, getDescription(ENGLISH));
				query.setString(1, parm1_);
				query.setString(2, parm2_);
				query.setString(3, parm3_);
				query.setString(4, parm4_);
				query.setString(5, parm5_);
				query.setString(6, lastUser);
				query.setTimeStamp(7, now);

				// Specify where clause info.
				query.setInteger(8, companyId_);
				query.setString(9, name_);
				query.setString(10, type_);
			}
			// Insert
			else
			{
				// CODE is the literal 'EN_US' in INSERT, so its 11 placeholders skip it and run 0
				// to 10.
				statement = INSERT;

				// Stream the parameters
				query.setInteger(0, companyId_);
				query.setString(1, name_);
				query.setString(2, type_);
				query.setString(3, getDescription(ENGLISH));
				query.setString(4, parm1_);
				query.setString(5, parm2_);
				query.setString(6, parm3_);
				query.setString(7, parm4_);
				query.setString(8, parm5_);
				query.setString(9, lastUser);
				query.setTimeStamp(10, now);
			}
			
			// Execute update
			count = query.executeUpdate(conn, statement, false);

			// Check result
			if ( count != 1 )
			{
				// Languages are written after the main row on the same connection, and only when
				// that row changed.
				WCLogger.errorLog(this, "No rows inserted/updated/deleted for statement=" +
					query.getLastStatement());
				throw new WCDBException(query.getLastStatement(), 1412);
			}

			// Insert any languages
			persistDescriptions(conn, currEntry, lastUser);

			// Update the company's object registry
			updateObjectRegistry();
		}
		finally
		{
			WCDBConnFactory.disconnect(conn);
		}
	}

	/**
	 * Persists entry descriptions to the database
	 * @param conn the database connection to use
	 * @param currEntry the current entry (if it exists)
	 * @param lastUser the user making this request
	 * @exception WCServerException thrown if an error occurrs
	 */
	public void persistDescriptions(WCDBConnection conn, WCRegistryEntry currEntry, String lastUser)
		throws WCServerException
	{
		int count;

		try
		{
			// Runs only with the REGLANG setting on. ENGLISH is skipped because its text is stored
			// in the main row's DESCR.
			if ( WC.isSettingEnabled("REGLANG") &&
				 langCode_ != null )
			{
				// Both statements have seven placeholders and each branch sets all of 0 to 6, so
				// reusing one query leaves no value from an earlier pass.
				WCDBQuery query = new WCDBQuery();
				String statement;
				double now = WCDate.now();

				for (int i=0; i<langCode_.length; i++)
				{
					// A code already stored is one for which currEntry returns something other
					// than NO_DESCRIPTION; such rows are updated, the rest inserted.
					if ( langCode_[i].equals(ENGLISH) == false )
					{
						// Update
						if ( currEntry != null && 
							 currEntry.getDescription(langCode_[i]).equals(NO_DESCRIPTION) == false )
						{
							if ( fUpdateable_ == false )
							{
								WCLogger.errorLog(this, "Unexpected condition.  Object("
									+ toString() + ") is not updateable.");
								throw new WCServerException(toString(), 3604);
							}

							statement = UPDATE_LANG;

							// Stream the parameters
							query.setString(0, langDesc_[i]);
							query.setString(1, lastUser);
							query.setTimeStamp(2, now);

							// Specify the where clause
							query.setInteger(3, companyId_);
							query.setString(4, name_);
							query.setString(5, type_);
							query.setString(6, langCode_[i]);
						}
						// Insert
						else
						{
							statement = INSERT_LANG;

							// Stream the parameters
							query.setInteger(0, companyId_);
							query.setString(1, name_);
							query.setString(2, type_);
							query.setString(3, langCode_[i]);
							query.setString(4, langDesc_[i]);
							query.setString(5, lastUser);
							query.setTimeStamp(6, now);
						}

						// Execute update
						count = query.executeUpdate(conn, statement, false);

						// Check result
						if ( count != 1 )
						{
							WCLogger.errorLog(this, "No rows inserted/updated/deleted for statement=" +
								query.getLastStatement());
							throw new WCDBException(query.getLastStatement(), 1412);
						}
					}
				}
			}
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			// Reached when langDesc_ is shorter than langCode_.
			WCLogger.errorLog(this, "setLanguages: " + e.getMessage());
			throw new WCServerException("lang", "descr", 101);
		}
	}

	/**
	 * Creates an entire delimited string containing the registry information.
	 * @return a string containing the entire registry record
	 */
	private String createString()
	{
		// With company 3, name "A", type "T", description "D" and empty parameters the result is
		// "3~A~T~D~~~~~"; a '~' inside a value shifts the fields after it. Only the default
		// description is included.
		StringBuffer sb = new StringBuffer(256);

		sb.append(companyId_);
		sb.append('~');
		sb.append(name_);
		sb.append('~');
		sb.append(type_);
		sb.append('~');
		sb.append(description_);
		sb.append('~');
		sb.append(parm1_);
		sb.append('~');
		sb.append(parm2_);
		sb.append('~');
		sb.append(parm3_);
		sb.append('~');
		sb.append(parm4_);
		sb.append('~');
		sb.append(parm5_);

		return sb.toString();
	}

	/**
	 * Forces an update to the object registry
	 * @exception WCServerException thrown if an error occurrs
	 */
	private void updateObjectRegistry()
		throws WCServerException
	{
		// Make the update & return
		WCCompanyRegistry registry =
			WCCompanyFactory.instance().get(companyId_).getRegistry();

		// Reloads the company's registry so later lookups see this change.
		registry.update();
	}
}
