package exs.serv;

import exc.com.GRow;
import exc.com.WCUtil;

import exs.cfg.MC;
import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBQuery;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds one profile type, instance and version, loaded from MCDATA, MCDATAVAL and MCDATAFILTER
 * into data_ once at construction. Later writes through this object do not reload data_.
 */
public class WCProfileData extends WCData
{
	/**
	 * Column positions in the MCDATA_ORA and MCDATA_DB2 select lists. Reordering either select
	 * list means changing these indexes.
	 */
	protected static final int COMPID=0, PROFTYPE=1, PROFINST=2, UNIQUEID=3, VERSION=4, TARGET=5;
	protected static final int DATATYPE=6, NAME=7, VALUE=8, SEQNO=9, STEMKEY=10, STEMPARM=11;
	protected static final int LAST_USER=12, LAST_UPDATE=13;
	
	/**
	 * The second half collapses each TABLE or STEM name to one row with UNIQUEID 0 and placeholder
	 * columns. UNION removes the duplicates, and those rows sort ahead of the value rows.
	 */
	private static final String MCDATA_ORA =
		"SELECT COMPID, PROFTYPE, PROFINST, UNIQUEID, " +
		"VERSION, TARGET, DATATYPE, NAME, VALUE, SEQNO, STEMKEY, " +
		"STEMPARM, LAST_USER, LAST_UPDATE " +
		"FROM MCDATA " +
		"WHERE COMPID=? AND PROFTYPE=? AND PROFINST=? AND VERSION=? AND " +
		"(DATATYPE='VALUE' OR DATATYPE='SFILT') " +
		"UNION " +
		"SELECT COMPID, PROFTYPE, PROFINST, 0, VERSION, TARGET, " +
		"DATATYPE, NAME, NULL, 0, NULL, 0, NULL, SYSDATE " +
		"FROM MCDATA WHERE COMPID=? AND PROFTYPE=? AND PROFINST=? AND " +
		"VERSION=? AND (DATATYPE='TABLE' OR DATATYPE='STEM') " +
		"ORDER BY UNIQUEID";
	/**
	 * MariaDB runs the Oracle statement with CURRENT_TIMESTAMP in place of SYSDATE.
	 */
	private static final String MCDATA_MARIADB =
		"SELECT COMPID, PROFTYPE, PROFINST, UNIQUEID, " +
		"VERSION, TARGET, DATATYPE, NAME, VALUE, SEQNO, STEMKEY, " +
		"STEMPARM, LAST_USER, LAST_UPDATE " +
		"FROM MCDATA " +
		"WHERE COMPID=? AND PROFTYPE=? AND PROFINST=? AND VERSION=? AND " +
		"(DATATYPE='VALUE' OR DATATYPE='SFILT') " +
		"UNION " +
		"SELECT COMPID, PROFTYPE, PROFINST, 0, VERSION, TARGET, " +
		"DATATYPE, NAME, NULL, 0, NULL, 0, NULL, CURRENT_TIMESTAMP " +
		"FROM MCDATA WHERE COMPID=? AND PROFTYPE=? AND PROFINST=? AND " +
		"VERSION=? AND (DATATYPE='TABLE' OR DATATYPE='STEM') " +
		"ORDER BY UNIQUEID";
	/**
	 * UNION ALL plus SELECT distinct gives the same one row per TABLE or STEM name. ORDER BY 4 is
	 * UNIQUEID by position. Empty strings take the place of NULL.
	 */
	private static final String MCDATA_DB2 = 
		"SELECT COMPID, PROFTYPE, PROFINST, UNIQUEID, VERSION, " +
		"TARGET, DATATYPE, NAME, VALUE, SEQNO, STEMKEY, STEMPARM, LAST_USER, LAST_UPDATE " +
		"FROM MCDATA WHERE COMPID=? AND PROFTYPE=? AND PROFINST=? AND VERSION=? AND " +
		"(DATATYPE='VALUE' OR DATATYPE='SFILT') " +
		"UNION ALL " +
		"SELECT distinct COMPID, PROFTYPE, PROFINST, 0, VERSION, " +
		"TARGET, DATATYPE, NAME, '', 0, '', 0, '', TIMESTAMP( DATE(CURRENT TIMESTAMP) , TIME(CURRENT TIMESTAMP)) " +
		"FROM MCDATA WHERE COMPID=? AND PROFTYPE=? AND PROFINST=? AND VERSION=? AND " +
		"(DATATYPE='TABLE' OR DATATYPE='STEM') " +
		"ORDER BY 4";

	private static final String MCDATAVAL=
		"SELECT V.COMPID, V.UNIQUEID, V.VERSION, V.NAME, V.CODE, V.CODETYPE, V.VALUE, V.LAST_USER, V.LAST_UPDATE " +
		"FROM MCDATAVAL V, MCDATA D " +
		"WHERE D.COMPID=? AND D.PROFTYPE=? AND D.PROFINST=? AND D.VERSION=? AND " +
		"(D.DATATYPE='VALUE' OR D.DATATYPE='SFILT') AND " +
		"D.COMPID=V.COMPID AND D.UNIQUEID=V.UNIQUEID AND D.VERSION=V.VERSION " ;

	private static final String MCDATAFILTER =
		"SELECT F.COMPID, F.UNIQUEID, F.VERSION, F.STARTDATE, F.STOPDATE, F.FORMS, F.UFILTER, F.LAST_USER, F.LAST_UPDATE " +
		"FROM MCDATAFILTER F, MCDATA D " +
		"WHERE D.COMPID=? AND D.PROFTYPE=? AND D.PROFINST=? AND D.VERSION=? AND " +
		"(D.DATATYPE='VALUE' OR D.DATATYPE='SFILT') AND " +
		"D.COMPID=F.COMPID AND D.UNIQUEID=F.UNIQUEID AND D.VERSION=F.VERSION " ;

	private static final String DEL_DATA =
		"DELETE FROM MCDATA WHERE " +
		"COMPID=? AND PROFTYPE=? AND PROFINST=? AND VERSION=? " ;

	/**
	 * DEL_DATAVAL and DEL_DATAFILTER leave the EXISTS subquery open. delete() closes it with ")"
	 * or "AND DATATYPE=?)", so the type condition applies inside the subquery, to the owning
	 * MCDATA row. Parameters run COMPID, VERSION, PROFTYPE, PROFINST, VERSION, then the optional
	 * DATATYPE.
	 */
	private static final String DEL_DATAVAL =
		"DELETE FROM MCDATAVAL V " +
		"WHERE COMPID=? AND VERSION=? " +
		"AND EXISTS (SELECT * FROM MCDATA D " +
		"WHERE D.COMPID=V.COMPID AND " +
		"      D.PROFTYPE=? AND " +
		"      D.PROFINST=? AND " +
		"      D.UNIQUEID=V.UNIQUEID AND " +
		"      D.VERSION=? AND " +
		"     D.VERSION=V.VERSION " ;		

	private static final String DEL_DATAFILTER =
		"DELETE FROM MCDATAFILTER F WHERE COMPID=? AND VERSION=? AND " +
		"EXISTS (SELECT * FROM MCDATA D " +
		"WHERE D.COMPID=F.COMPID AND " +
		"      D.PROFTYPE=? AND " +
		"      D.PROFINST=? AND " +
		"      D.UNIQUEID=F.UNIQUEID AND " +
		"      D.VERSION=? AND " +
		"      D.VERSION=F.VERSION " ;

	/**
	 * MariaDB forms of DEL_DATAVAL and DEL_DATAFILTER: it refuses an alias on the DELETE table,
	 * so the subquery names the table. Same parameters and the same open EXISTS.
	 */
	private static final String DEL_DATAVAL_MARIADB =
		"DELETE FROM MCDATAVAL WHERE COMPID=? AND VERSION=? AND EXISTS (SELECT * FROM MCDATA D " +
		"WHERE D.COMPID=MCDATAVAL.COMPID AND D.PROFTYPE=? AND D.PROFINST=? AND " +
		"D.UNIQUEID=MCDATAVAL.UNIQUEID AND D.VERSION=? AND D.VERSION=MCDATAVAL.VERSION ";

	private static final String DEL_DATAFILTER_MARIADB =
		"DELETE FROM MCDATAFILTER WHERE COMPID=? AND VERSION=? AND EXISTS (SELECT * FROM MCDATA D " +
		"WHERE D.COMPID=MCDATAFILTER.COMPID AND D.PROFTYPE=? AND D.PROFINST=? AND " +
		"D.UNIQUEID=MCDATAFILTER.UNIQUEID AND D.VERSION=? AND D.VERSION=MCDATAFILTER.VERSION ";
	
	/**
	 * The PROMOTE statements insert without a column list, so each select list must follow its
	 * table's column order. The ? in the select list is the destination version and is always
	 * parameter 0.
	 */
	private static final String PROMOTE_DATA =
		"INSERT INTO MCDATA " +
		"SELECT COMPID,PROFTYPE,PROFINST,UNIQUEID,?,TARGET,DATATYPE,NAME, " +
		"VALUE,SEQNO,STEMKEY,STEMPARM,LAST_USER,LAST_UPDATE " +
		"FROM MCDATA WHERE COMPID=? AND PROFTYPE=? AND PROFINST=? AND VERSION=?" ;

	/**
	 * For PROMOTE_DATAVAL and PROMOTE_DATAFILTER the parameters are: destination version, COMPID,
	 * source version for the copied row, PROFTYPE, PROFINST, source version for MCDATA.
	 */
	private static final String PROMOTE_DATAVAL =
		"INSERT INTO MCDATAVAL " +
		"SELECT COMPID,UNIQUEID,?,NAME,CODE,CODETYPE, " +
		"VALUE,LAST_USER,LAST_UPDATE " +
		"FROM MCDATAVAL V WHERE COMPID=? AND VERSION=? " +
		"AND EXISTS (SELECT * FROM MCDATA D " +
		"WHERE D.COMPID=V.COMPID AND " +
		"D.PROFTYPE=? AND " +
		"D.PROFINST=? AND " +
		"D.UNIQUEID=V.UNIQUEID AND " +
		"D.VERSION=? AND " +
		"D.VERSION=V.VERSION)" ;
		
	private static final String PROMOTE_DATAFILTER =
		"INSERT INTO MCDATAFILTER " +
		"SELECT COMPID,UNIQUEID,?,STARTDATE,STOPDATE, " +
		"FORMS,UFILTER,LAST_USER,LAST_UPDATE " +
		"FROM MCDATAFILTER F WHERE COMPID=? AND VERSION=? " +
		"AND EXISTS (SELECT * FROM MCDATA D " +
		"WHERE D.COMPID=F.COMPID AND " +
		"D.PROFTYPE=? AND " +
		"D.PROFINST=? AND " +
		"D.UNIQUEID=F.UNIQUEID AND " +
		"D.VERSION=? AND " +
		"D.VERSION=F.VERSION)" ;
		
	protected String profile_;
	protected int instance_;
	protected String profileInstance_;
	protected char version_;
	protected WCData[] data_;
	
	private String objectId_;
	private String objectInstance_;

	private Hashtable langTargetCache_;
	private WCObjectReferenceManager objectRef_;
	private long lastModified_;
	
	// The language used for toString calls and for resolving defaults.
	
	protected String refLang_ = "en_US";
	private String[] links_;

	public WCProfileData(){}
	
	public WCProfileData(WCCompanyData parent, String profile, int instance, char version, String[] links)
	throws WCServerException
	{
		parent_ = parent;
		version_ = version;
		profile_ = profile.toUpperCase();
		instance_ = instance;
		// Uses the profile as passed, not the uppercased profile_, with the instance padded to
		// three characters with '0'.
		profileInstance_ = profile + WCUtil.padLeft(Integer.toString(instance),3,'0');

		// Setup the cache to hold the project data per target at various languages

		langTargetCache_ = new Hashtable();
		
		// Cache an internal key so that this data set maybe tracked as a server
		// side component.
		
		objectRef_ = WCObjectReferenceManager.instance();
		// Example: profile "ord", instance 7, version 'W' gives "ORD7W", uppercased and unpadded.
		objectInstance_ = (new StringBuffer(profile_).append(instance_).append(version_)).toString();
		// objectId_ is fetched only here. isCurrent always compares against the id as of
		// construction.
		objectId_ = objectRef_.getObjectId(getCompanyId(), objectInstance_);

		// Needs parent_ and objectRef_ set first. Every construction, copy() included, reads the
		// database again.
		instantiate();
		setLinkKeys(links);
	}

	/**
	 * used to add THIS profile's data.
	 */
	public void add(WCData data, String lastUser)
	throws WCServerException
	{
		data.persist(lastUser);
		updateObjectReference();
	}

	/**
	 * used to delete THIS profile's data.
	 */
	public void delete(WCData data, String lastUser)
	throws WCServerException
	{
		data.delete(lastUser);
		updateObjectReference();
	}

	public WCProfileData copy()
	throws WCServerException
	{
		return new WCProfileData((WCCompanyData)parent_, profile_, instance_, version_, links_);
	}
	
	/**
	 * Factory method used to create a profile
	 * and version specific data wrapper.
	 * It retrieves the data or creates it if it doesn't exist.
	 *
	 * @param name String-name of data element.
	 * @param type String-type of data element.
	 * @return WCData-profile and version specific data wrapper.
	 */
	public WCData create (String name, String type)
	throws WCServerException
	{
		// get uppercases the name but not the type, so type must be exactly "TABLE" or "STEM" to
		// match.
		WCData data = get(name, type);

		if(data == null)
		{
			// Only TABLE and STEM can be created fresh; any other type missing from data_ raises
			// 3609. A new object is not added to data_, so get(name, type) keeps returning null on
			// this instance.
			if(type.equals("TABLE"))
			{
				data = new WCTableData(this,name);
			}
			else if(type.equals("STEM"))
			{
				data = new WCStemData(this,name);
			}
			else
			{
				throw new WCServerException(type,3609);
			}
		}

		// Ensure appropriately instantiated.
						
		data.instantiate();	
		return data;
	}

	/**
	 * Returns the WCData object for the uniqueId.
	 *
	 * @param uniqueId int of the data element to return.
	 * @return WCData.
	 */
	public WCData get(int uniqueId)
	throws WCServerException
	{
		WCData data = null;

		// Returns null when no element has the uniqueId.
		for(int i=0; i<data_.length; i++)
		{
			if(uniqueId == data_[i].getUniqueId())
			{
				// If its polymorphic clone it.
				
				if(data instanceof WCData)
				{
					data = (WCData)data_[i].clone();
				}
				else
				{
					data = data_[i];
				}

				// Ensure appropriately instantiated.
				
				data.instantiate();
				break;
			}
		}

		// if there's no data that's an error!

		if( data_ == null )
		{
			throw new WCServerException( Integer.toString(uniqueId), 3602 );
		}

		return data;
	}

	/**
	 * Returns the WCData object for the name and type.
	 *
	 * @param name String-name of data element to return.
	 * @param type String-type of data element to return.
	 * @return WCData-profile and version specific data wrapper or null.
	 */
	public WCData get (String name, String type)
	throws WCServerException
	{
		WCData data = null;

		//
		// Data element names are always stored and
		// compared in uppercase.
		
		name = name.toUpperCase();

		// Search the cached profile data for a matching
		// data element.

		for(int i=0; i<data_.length; i++)
		{
			if(name.equals(data_[i].getName()) &&
				type.equals(data_[i].getType()))
			{
				// If its polymorphic clone it.
				
				if(data instanceof WCData)
				{
					data = (WCData)data_[i].clone();
				}
				else
				{
					data = data_[i];
				}

				// Ensure appropriately instantiated.
				
				data.instantiate();
				break;
			}
		}

		return data;
	}

	/**
	 * getByTarget returns a vector of the data elements that 
	 * match the specified target value.
	 */
	public Vector getByTarget(char target)
	{
		Vector dataByTarget = new Vector();
		
		for(int i=0; i<data_.length; i++)
		{
			if (data_[i].getTarget() == target)
			{
				if (data_[i] instanceof WCData)
					dataByTarget.addElement(data_[i].clone());
				else
					dataByTarget.addElement(data_[i]);
			}
		}

		return dataByTarget;
	}

	
	public Vector getTables()
	{
		Vector result=new Vector();
		
		for (int i=0; i < data_.length; i++)
		{
			// SYSCFG is left out; instantiateData builds it as WCConfigTableData.
			if ((data_[i] instanceof WCTableData) && !(data_[i].getName().equals("SYSCFG")))
			{
				result.addElement(data_[i]);
			}
		}
		return result;
	}
	
	/**
	 * Returns the profile.
	 *
	 * @return String-profile.
	 */
	public String getProfile()
	{
		return profile_;
	}

	/**
	 * Returns the instance.
	 *
	 * @return int-instance.
	 */
	public int getInstance()
	{
		return instance_;
	}

	/**
	 * Returns the profile and instance concatenated
	 * together for convenience.
	 *
	 * @return String-profileinstance.
	 */
	public String getProfileInstance()
	{
		return profileInstance_;
	}

	/**
	 * Returns the reference language.
	 *
	 * @return String-reference language.
	 */
	public String getReferenceLanguage()
	{
		return refLang_;
	}

	/**
	 * Returns the type of the data graph.
	 *
	 * @return String-'' - no type designation at this time.
	 */
	public String getType()
	{
		return "";
	}

	/**
	 * Returns the profile version-production, work or backup.
	 *
	 * @return char-version.
	 */
	public char getVersion()
	{
		return version_;
	}

	public boolean isCurrent()
	throws WCServerException
	{
		return objectRef_.isCurrent(getCompanyId(), objectInstance_, objectId_);
	}
	
	public String[] getLinkKeys()
	{
		String[] temp = new String[links_.length];
		System.arraycopy(links_,0,temp,0,temp.length);
		return temp;
	}

	public boolean isLinked(String key)
	{
		boolean fLinked = false;
		if(key != null)
		{
			// loop through the array and compare keys.

			for(int i=0; i<links_.length; i++)
			{
				// Stored keys are trimmed, so a key with surrounding blanks does not match.
				if(key.equals(links_[i]))
				{
					fLinked = true;
					break;
				}
			}
		}

		return fLinked;
	}
		
	/**
	 * used to update THIS profile's data (at its current version).
	 */
	public void update(WCData data, String lastUser)
	throws WCServerException
	{
		data.persist(lastUser);
		updateObjectReference();
	}
	
	/**
	 * Get the data object graph converted to a String[] format
	 * as is required by the client API. Results are cached per
	 * target and language.
	 * </p>
	 * o Value form: [filtercode]~D:[name][.stemkey:stemparmno]=[text]
	 * </p>
	 * o Filter form: [filtercode]~S:[name]=[text]
	 * </p>
	 * o Data elements without codes-do not include [filtercode]~
	 * </p>
	 *
	 * @param target char-Client or Forwarder.
	 * @param langCode String-language.
	 * @return String[]-profile's data element values.
	 */
	public synchronized String[] toStringArray(char target, String langCode)
	throws WCServerException
	{
		String[] result = null;
				
    	// A null or empty language falls back to refLang_.
    	if(langCode == null || langCode.length() == 0)
    	{
    		langCode = getReferenceLanguage();
    	}
    	
    	// The key joins char and String, e.g. 'C' + "en_US" gives "Cen_US". Nothing in this class
    	// removes entries, so add, update and the deletes leave cached arrays as first built. The
    	// same array goes to every caller, so callers must not modify it.
    	result = (String[])langTargetCache_.get(target+langCode);
		if(result == null)
    	{
    		// Not in the cache, determine now and cache for the future.
    		
    		result = convertToStringArray(target, langCode);
    		langTargetCache_.put(target+langCode, result);
    	}

		return result;
	}

	/**
	 * Promotes the work version of the profile to the production version,
	 * keeping the previous production version as the backup version.
	 * Only work profiles may be promoted.
	 * 
	 * @param lastUser
	 */
	public void promote(String lastUser)
	throws WCServerException
	{
		WCDBConnection conn=null;

		try
		{
			if(version_ != 'W')
			{
				throw new WCServerException("Only work profiles may be promoted.");
			}

			// Order matters here. Backup is cleared before production is copied into it, and
			// production is cleared before work is copied in; otherwise the inserts would add rows
			// beside the old ones at the same version. The work version is left in place.
			conn = WCDBConnFactory.getConnection(getDBName());
			WCDBQuery query = new WCDBQuery();

			// Delete any backup data.

			delete(conn, query, "B", null);

			// Copy production data into backup tables.

			promoteInsert(conn, query, "P", "B");

			// Delete any production data.

			delete(conn, query, "P", null);

			// Copy work data into production tables.

			promoteInsert(conn, query, "W", "P");

			// Now, start referencing the latest revision of the production profile.

			WCProfileData prod = ((WCCompanyData)parent_).getProfileData(getProfile(), getInstance(), 'P');
			// Production is loaded through the parent and its reference updated. This work
			// object's reference was already updated by each delete call.
			prod.updateObjectReference();
		}
		finally
		{
			WCDBConnFactory.disconnect(conn);
		}
	}

	/**
	 * copies source version of data to destination version
	 * 
	 * 
	 * @param conn
	 * @param query
	 * @param fromVersion
	 * @param toVersion
	 * @throws WCDBException
	 */
	protected void promoteInsert(WCDBConnection conn, WCDBQuery query, String fromVersion, String toVersion)
		throws WCDBException
	{
		int count;
				
		query.setString(0, toVersion);
		query.setInteger(1, getCompanyId());		
		query.setString(2, getProfile());		
		query.setInteger(3, getInstance());		
		query.setString(4, fromVersion);

		count = query.executeUpdate(conn, PROMOTE_DATA, false);
		
		WCLogger.infoLog(this, 
				"promoteInsert: inserted " + count + 
				" MCDATA rows for company=" + getCompanyId() + 
				",profile=" + getProfile() +
				",instance=" + getProfileInstance() +
				",toVersion=" + toVersion);
		
				
		// COMPID=0, UNIQUEID=1, VERSION=2, STARTDATE=3, STOPDATE=4, FORMS=5, UFILTER=6, LAST_USER=7, LAST_UPDATE=8

		query.setString(0, toVersion);
		query.setInteger(1, getCompanyId());		
		query.setString(2, fromVersion);		

		query.setString(3, getProfile());
		query.setInteger(4, getInstance());		
		query.setString(5, fromVersion);		
		
		count = query.executeUpdate(conn, PROMOTE_DATAFILTER, false);
		
		WCLogger.infoLog(this, 
				"promoteInsert: inserted " + count + 
				" MCDATAFILTER rows for company=" + getCompanyId() + 
				",profile=" + getProfile() +
				",instance=" + getProfileInstance() +
				",toVersion=" + toVersion);
		
		query.setString(0, toVersion);
		query.setInteger(1, getCompanyId());		
		query.setString(2, fromVersion);		

		query.setString(3, getProfile());
		query.setInteger(4, getInstance());		
		query.setString(5, fromVersion);	

		count = query.executeUpdate(conn, PROMOTE_DATAVAL, false);
		
		WCLogger.infoLog(this, 
				"promoteInsert: inserted " + count + 
				" MCDATAVAL rows for company=" + getCompanyId() + 
				",profile=" + getProfile() +
				",instance=" + getProfileInstance() +
				",toVersion=" + toVersion);

	}
	
	/**
	 * used to delete data element's of a specific type from
	 * the current version of a profile.
	 * 
	 * @param dataType of the objects to be removed.
	 */
	public void deleteByDataType(String dataType)
	throws WCServerException
	{
		WCDBConnection conn=null;
		
		try
		{
			// An empty type is rejected, since a null type would make delete() remove every type.
			// Deletes at this object's version and does not reload data_.
			if(dataType == null || dataType.length() == 0)
			{
				throw new RuntimeException(toString()+": deleteByType() - no datatype supplied");
			}
			
			conn = WCDBConnFactory.getConnection(getDBName());
			WCDBQuery query = new WCDBQuery();
			delete(conn, query, String.valueOf(getVersion()), dataType);
		}
		finally
		{
			WCDBConnFactory.disconnect(conn);
		}
	}
	
	/**
	 * used to delete a profile's data at the specified version and type,
	 * if an optional type is supplied.
	 */
	protected void delete(WCDBConnection conn, WCDBQuery query, String version, String optionalType)
	throws WCServerException
	{
		// Filters and values are removed first because their statements reach their rows only
		// through matching MCDATA rows. Once MCDATA is deleted, these statements can no longer
		// select the dependent rows.
		int count;
		String statement;
		boolean fMariaDB = conn.isProduct(WCDBConnection.MARIADB);
		
		// delete all related filters

		query.setInteger(0, getCompanyId());
		query.setString(1, version);
		query.setString(2, getProfile());
		query.setInteger(3, getInstance());
		query.setString(4, version);
		
		// Parameter 5 is set only when a type is given. The appended "AND DATATYPE=?" is what
		// consumes it.
		if(optionalType != null)
		{
			query.setString(5, optionalType);
			statement = (fMariaDB ? DEL_DATAFILTER_MARIADB : DEL_DATAFILTER) + "AND DATATYPE=?)";
		}
		else
		{
			statement = (fMariaDB ? DEL_DATAFILTER_MARIADB : DEL_DATAFILTER) + ")";
		}

		count = query.executeUpdate(conn, statement, false);

		WCLogger.infoLog(this, "delete: deleted " + count + 
				" MCDATAFILTER rows for company=" + getCompanyId() + 
				",profile=" + getProfile() +
				",instance=" + getProfileInstance() +
				",version=" + version);

		// delete all related values
		
		query.setInteger(0, getCompanyId());
		query.setString(1, version);
		query.setString(2, getProfile());
		query.setInteger(3, getInstance());
		query.setString(4, version);

		if(optionalType != null)
		{
			query.setString(5, optionalType);
			statement = (fMariaDB ? DEL_DATAVAL_MARIADB : DEL_DATAVAL) + "AND DATATYPE=?)";
		}
		else
		{
			statement = (fMariaDB ? DEL_DATAVAL_MARIADB : DEL_DATAVAL) + ")";
		}

		count = query.executeUpdate(conn, statement, false);

		WCLogger.infoLog(this, "delete: deleted " + count + 
				" MCDATAVAL rows for company=" + getCompanyId() + 
				",profile=" + getProfile() +
				",instance=" + getProfileInstance() +
				",version=" + version);

		// lastly, delete all data

		query.setInteger(0, getCompanyId());
		query.setString(1, getProfile());
		query.setInteger(2, getInstance());
		query.setString(3, version);

		if(optionalType != null)
		{
			query.setString(4, optionalType);
			statement = DEL_DATA + "AND DATATYPE=?";
		}
		else
		{
			statement = DEL_DATA;
		}
		
		count = query.executeUpdate(conn, statement, false);

		WCLogger.infoLog(this, "delete: deleted " + count + 
				" MCDATA rows for company=" + getCompanyId() + 
				",profile=" + getProfile() +
				",instance=" + getProfileInstance() +
				",version=" + version);
		
		updateObjectReference();
	}

	protected void setLinkKeys(String[] linkKeys)
	{
		// The caller's array is kept and changed in place: entries are trimmed and nulls become
		// "". copy() passes links_, so a copy shares this array.
		if(linkKeys != null)
		{
			links_ = linkKeys;
		
			for(int i=0; i<links_.length; i++)
			{
				if(links_[i] != null)
				{
					links_[i] = links_[i].trim();
				}
				else
				{
					links_[i] = "";
				}
			}
		}
		else
		{
			links_ = new String[0];
		}
	}

	/**
	 * Converts the data elements of the given target into the
	 * String[] format described at toStringArray.
	 */
	private String[] convertToStringArray(char target, String langCode)
	throws WCServerException
	{
		Vector v = new Vector(data_.length);

		StringBuffer record = new StringBuffer(128);
		
		// Loop through the data one by one and construct the new format.
		
		for(int i=0; i<data_.length; i++)
		{
			// Only elements of the requested target are emitted; TABLE elements produce no
			// entries.
			if(data_[i].getTarget() == target)
			{
				data_[i].instantiate();
				
				String type = data_[i].getType();

				// Process each type of data element separately.
				
				if(type.equals("VALUE"))
				{
					// Append filter code if any.
					
					record.setLength(0);
					// Example: filter "F1", name "CITY", stem key "K", parm 2, text "x" give
					// "F1~D:CITY.K:2=x". Without filter or stem key the record is "D:CITY=x".
					String filterString = data_[i].getFilterString();
					if(filterString != null && filterString.length() > 0)
					{
						record.append(filterString + "~");
					}

					// Append data type and name.

					record.append("D:");
					record.append(data_[i].getName());

					// Append stemkey and stemparmno if any.
		
					String stemKey = data_[i].getStemKey();
					if(stemKey.length() > 0)
					{
						record.append(".");
						record.append(stemKey);
						record.append(":");
						record.append(data_[i].getStemParmNo());
					}

					// Append the value.

					record.append('=');
					record.append(data_[i].translate(langCode,null,true));
								
					// Save the record
					v.addElement(record.toString());
				}
				else if(type.equals("SFILT"))
				{
					// Append filter code if any.
					
					record.setLength(0);
					String filterString = data_[i].getFilterString();
					if(filterString != null && filterString.length() > 0)
					{
						record.append(filterString + "~");
					}

					// Append data type and name.

					record.append("S:");
					record.append(data_[i].getName());
	
					// Append the value.

					record.append('=');
					record.append(data_[i].translate(langCode,null,true));
							
					// Save the record
					v.addElement(record.toString());
				}
				else if(type.equals("STEM"))
				{
					// The stem data object implements the ability to create a series of
					// string entries in preparation for returning to the client.
					
					((WCStemData)data_[i]).appendForClient(v, langCode);
				}
			}
		}

		// convert the vector to an appropriately sized true String array.
	
		String[] result = new String[v.size()];
		v.copyInto(result);
		return result;
	}

	public long lastModified ()
	{
		return lastModified_;
	}
	
	/**
	 * Get the data object graph converted to GRow format
	 * for use by external and internal clients.
	 * </p>
	 * 	GRow design by column:<br>
	 * 	0	-	UniqueId				String[]
	 * 	1	-	Name					String[]
	 * 	2	-	Template				String[]
	 * 	4	-	FilterCode				String[]
	 * 	7	-	Display in Language		GRow of language rows
	 * 	8	-	Stem Rows				GRow[GRow]
	 * 
	 * </p>
	 * 	Nesting the language details as follows:</p>
	 * 	
	 * 	 7	Display In Language			GRow of Languages Rows
	 * 			[0]					-	LanguageCode					String
	 *			[1]					-	Translated Text Array			String[]
	 *			[2]					-	Last User Array					String[]
	 *			[3]					-	Last Update Array				String[]
	 * 
	 * @return GRow of WCData graph converted to GRow.
	 */
	public GRow toGRow(String[] langCodes, String[] currCodes)
	throws WCServerException
	{
		// Arrays are sized from all VALUE and SFILT elements, regardless of target.
		int dataCount = getValueFilterCount();
		
		GRow dataRow = new GRow();
		GRow stemRows = new GRow();
		
		String[] uid = new String[dataCount];
		String[] template = new String[dataCount];
		String[] filter = new String[dataCount];
		
		String[] names = new String[dataCount];
		
		String[][] langValue;
		String[][] langUser;
		String[][] langUpdate;
		
		if(langCodes.length > 0)
		{
			langValue = new String[langCodes.length][dataCount];
			langUser = new String[langCodes.length][dataCount];
			langUpdate = new String[langCodes.length][dataCount];
		}
		else
		{
			// With no language codes one slot still exists for the raw template values.
			langValue = new String[1][dataCount];
			langUser = new String[1][dataCount];
			langUpdate = new String[1][dataCount];
		}
		
		// Loop through the data and collect it by category.

		String type;
		
		int next = 0;
		for(int i=0; i<data_.length; i++)
		{
			type = data_[i].getType();
			data_[i].instantiate();
			if (type.equals("VALUE") || type.equals("SFILT"))
			{
				// Common Values and Filters
				uid[next] = Integer.toString(data_[i].getUniqueId());
				names[next] = data_[i].getName();
				template[next] = data_[i].getTemplate();
				filter[next] = data_[i].getFilterString();
				
				GRow langRow = new GRow();
				
				if(langCodes.length > 0)
				{
					for(int j=0; j<langCodes.length; j++)
					{
						langValue[j][next] = data_[i].translate(langCodes[j], currCodes, false);
						langUser[j][next] = data_[i].getLastUser();
						langUpdate[j][next] = data_[i].getLastUpdateTimeStamp();
					}
				}
				else
				{
					// No international data, store the raw values only.
					
					langValue[0][next] = data_[i].getTemplate();
					langUser[0][next] = data_[i].getLastUser();
					langUpdate[0][next] = data_[i].getLastUpdateTimeStamp();				
				}
				
				next++;
			}
			else if (type.equals("STEM"))
			{
				// Stems contain nested data; stem data is nested under dataRow[8]
				
				stemRows.addRow(data_[i].toGRow(langCodes, currCodes));
			}
		}

		// build the language rows
		
		GRow langRows = new GRow();

		for(int j=0;j<langValue.length;j++)
		{
			GRow lang = new GRow();
			
			if(langCodes.length > 0)
			{
				lang.setText(MC.LANG_LANG, langCodes[j]);
			}
			
			lang.setArray(MC.LANG_VALUE, langValue[j]);
			lang.setArray(MC.LANG_USER_ID, langUser[j]);
			lang.setArray(MC.LANG_TIMESTAMP, langUpdate[j]);
			langRows.setRow(j, lang);
		}
	
		// combine all pieces into final GRow
		
		dataRow.setArray(MC.DATA_UNIQUE_ID, uid);		// uid
		dataRow.setArray(MC.DATA_NAMES, names);		// name
		dataRow.setArray(MC.DATA_TEMPLATE, template);	// template
		dataRow.setArray(MC.DATA_FILTER, filter);	// filters
		dataRow.setRow(MC.DATA_LANGROWS, langRows);		// language rows
		dataRow.setRow(MC.DATA_STEMROWS, stemRows);
		
		return dataRow;
	}

	private int getValueFilterCount()
	{
		int count = 0;
		
		for(int i=0;i<data_.length;i++)
		{
			String type = data_[i].getType();
			if (type.equals("VALUE") || type.equals("SFILT"))
			{
				count++;
			}
		}
		
		return count;
	}
	
	protected void updateObjectReference()
	throws WCServerException
	{
		// Called after every write through this class, including each step of promote.
		objectRef_.update(getCompanyId(), objectInstance_);
	}

	protected void instantiate()
	throws WCServerException
	{
		WCDBConnection conn=null;
		
		try
		{
			conn = WCDBConnFactory.getConnection(getDBName());
			WCDBQuery query = new WCDBQuery();
			
			// Get a handle to the client data.
			// Retrieve the simple field values.
			
			GRow dataRows;
			dataRows = selectData(conn, query, getMCDataQuery(conn));

			// Get the data filters and values.

			WCDataValue[] values = instantiateDataValues(conn, query, MCDATAVAL, "ORDER BY D.UNIQUEID");
			WCDataFilter[] filters = instantiateDataFilters(conn, query, MCDATAFILTER, "ORDER BY D.UNIQUEID");

			// Zip through the data and generate the data object array.

			data_ = instantiateData(dataRows, values, filters);
		}
		catch(RuntimeException e)
		{
			WCLogger.stackTraceLog(this,e);
			throw e;
		}
		finally
		{
			WCDBConnFactory.disconnect(conn);
		}
	}

	protected WCDataValue[] instantiateDataValues(WCDBConnection conn, WCDBQuery query, String statement, String orderBy)
	throws WCServerException
	{
		// Parameter order must match the WHERE clauses of MCDATAVAL and MCDATAFILTER; the ORDER BY
		// text is appended after them.
		query.setInteger(0, parent_.getCompanyId());//COMPID
		query.setString(1, getProfile());	//PROFTYPE
		query.setInteger(2, getInstance());	//PROFINST
		query.setString(3, String.valueOf(getVersion()));	//VERSION

		// Instantiate the data values.

		if(orderBy != null)
		{
			statement += orderBy;
		}
		
		GRow result = query.executeSelect(conn, statement);
		
		WCDataValue[] dataValues = new WCDataValue[result.count()];
		for(int i=0; i<dataValues.length; i++)
		{
			dataValues[i] = new WCDataValue(result.getRow(i));
		}
		
		return dataValues;
	}
	
	protected WCDataFilter[] instantiateDataFilters(WCDBConnection conn, WCDBQuery query, String statement, String orderBy)
	throws WCServerException
	{
		query.setInteger(0, parent_.getCompanyId());//COMPID
		query.setString(1, getProfile());	//PROFTYPE
		query.setInteger(2, getInstance());	//PROFINST
		query.setString(3, String.valueOf(getVersion()));	//VERSION

		// Instantiate the data filters.

		if(orderBy != null)
		{
			statement += orderBy;
		}
		
		GRow result = query.executeSelect(conn, statement);
		
		WCDataFilter[] dataFilters = new WCDataFilter[result.count()];
		for(int i=0; i<dataFilters.length; i++)
		{
			dataFilters[i] = new WCDataFilter(result.getRow(i));
		}
		
		return dataFilters;
	}

	/**
	 * instantiateData
	 * 
	 * consumes the data rows together with the data filters and values
	 * to create the data objects
	 * 
	 * @param dataRows
	 * @param dataValues
	 * @param dataFilters
	 * @return
	 * @throws WCServerException
	 */
	private WCData[] instantiateData(GRow dataRows, WCDataValue[] dataValues, WCDataFilter[] dataFilters)
	throws WCServerException
	{
		double sumDate = 0.0d;
		WCData[] data = new WCData[dataRows.count()];

		// Values and filters are paired with data rows as a merge. Both offsets only move forward,
		// so this relies on the value and filter lists arriving in the same uniqueId order as the
		// data rows. Changing any of the three ORDER BY clauses breaks the pairing.
		int valueOffset = 0;
		int filterOffset = 0;
		
		for(int i=0; i<data.length; i++)
		{
			WCDataFilter filter = null;
			WCDataValue[] valueArray = null;

			// Get the current values.

			GRow row = dataRows.getRow(i);

			String type = row.getText(DATATYPE);
			int uniqueId = (int)row.getNumber(UNIQUEID);

			// Associated dataFilters_, dataValues_ to data if any.
			
			if( type.equals("VALUE") || type.equals("SFILT") )
			{
				//
				// There will be zero or one data filters so its pretty easy
				// to match
				
				if(filterOffset < dataFilters.length && dataFilters[filterOffset].getUniqueId() == uniqueId)
				{
					filter = dataFilters[filterOffset];
					filterOffset++;
				}
				
				// The values are a bit different. Track the start of the values
				// then capture the maximum number of values as specified by the
				// increment of uniqueId. Note that valueOffset represents the
				// starting index at the current set of values in the collection.
				// offset represents the next starting offset at the next data
				// element. The while loop at the end, finds the last value
				// associated with the current data element.
							
				int start = valueOffset;
				// Example: values with uniqueIds 5,5,5,8 and start 0 for element 5 stop the loop
				// at 3, so three values are copied, and element 8 starts at 3.
				while(valueOffset<dataValues.length && dataValues[valueOffset].getUniqueId() == uniqueId)
				{
					valueOffset++;
				}

				// Check for any data points.

				if(valueOffset > start)
				{
					valueArray = new WCDataValue[valueOffset-start];
					System.arraycopy(dataValues, start, valueArray, 0, (valueOffset-start));
				}

				// Create the object.
						
				data[i] = new WCData(this, row, filter, valueArray);
				sumDate += data[i].getLastUpdate();
			}
			else if( type.equals("TABLE") )
			{
				if (!(row.getText(NAME).equals("SYSCFG")))
				{
					data[i] = new WCTableData(this, row.getText(NAME));
				}
				else
				{
					data[i] = new WCConfigTableData(this, row.getText(NAME));
				}
			}
			else if( type.equals("STEM") )
			{
				data[i] = new WCStemData(this, row.getText(NAME));
				sumDate += data[i].getLastUpdate();
			}
			else
			{
				throw new WCServerException(type,3609);
			}
		}

		// sumDate is in days; convert to milliseconds.

		lastModified_ = (long)(sumDate * 8.64E07);
		return data;
	}

	private GRow selectData(WCDBConnection conn, WCDBQuery query, String statement)
	throws WCServerException
	{
		// Two sets of the same four values, because both halves of the MCDATA query carry the same
		// conditions.
		query.setInteger(0, parent_.getCompanyId());//COMPID
		query.setString(1, profile_);	//PROFTYPE
		query.setInteger(2, instance_);	//PROFINST
		query.setString(3, String.valueOf(version_));	//VERSION
		query.setInteger(4, parent_.getCompanyId());//COMPID
		query.setString(5, profile_);	//PROFTYPE
		query.setInteger(6, instance_);	//PROFINST
		query.setString(7, String.valueOf(version_));	//VERSION
		
		GRow result=null;
	
		try
		{
			result = query.executeSelect(conn, statement);
		}
		catch (WCServerException e)
		{
			// Logs the last statement before rethrowing.
			WCLogger.errorLog(this, query.getLastStatement());
			throw e;
		}
						
		return result;
	}

	private String getMCDataQuery(WCDBConnection conn)
	{
		String statement;
		
		// Only Oracle, DB2 and MariaDB are supported; any other product raises a RuntimeException.
		if(conn.isProduct("Oracle"))
		{
			statement = MCDATA_ORA;
		}
		else if(conn.isProduct(WCDBConnection.MARIADB))
		{
			statement = MCDATA_MARIADB;
		}
		else if(conn.isProduct("DB2"))
		{
			statement = MCDATA_DB2;
		}
		else
		{	
			throw new RuntimeException(toString()+" unsupported database platform.");
		}

		return statement;
	}

}
