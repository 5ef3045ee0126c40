package exs.serv;

import exc.com.GRow;
import exc.com.WCDate;

import exs.db.WCDBAuditLog;
import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBQuery;
import exs.db.WCDBQueryPS;

//
// CLASS:  WCDataValue
//
// DESCRIPTION:
//
// This class maintains the contents of a data file record
// data value and controls its persistence in the data tables.
//
public class WCDataValue implements Cloneable
{
	private static final char LANGUAGE = 'L';
	/**
	 * Values with this code type are written to the audit log as {code=value}; see getAuditValue.
	 */
	private static final char CURRENCY = 'C';

	// Sql select statement used to retrieve a record from MCDATAVAL
	private static final String SELECT =
		"SELECT COMPID,UNIQUEID,VERSION,NAME,CODE,CODETYPE,VALUE, LAST_USER, LAST_UPDATE " +
		"FROM MCDATAVAL WHERE COMPID=? AND UNIQUEID=? AND VERSION=?";

	// Sql insert statement used to insert a new record into MCDATAVAL
	private static final String INSERT =
			"INSERT INTO MCDATAVAL " +
			"(COMPID,UNIQUEID,VERSION,NAME,CODE,CODETYPE,VALUE,LAST_USER,LAST_UPDATE) " +
			"VALUES (?,?,?,?,?,?,?,?,?)";

	// Sql update statement used to update a record in MCDATAVAL
	private static final String UPDATE =
			"UPDATE MCDATAVAL SET VALUE=?,LAST_USER=?,LAST_UPDATE=? " +
			"WHERE COMPID=? AND UNIQUEID=? AND VERSION=? AND NAME=? AND CODE=? AND CODETYPE=?";

	// Sql delete statement used to delete a record from MCDATAVAL
	private static final String DELETE =
			"DELETE FROM MCDATAVAL " +
			"WHERE COMPID=? AND UNIQUEID=? AND VERSION=? AND NAME=? AND CODE=? AND CODETYPE=?";

	// Column numbers (zero based) of the data returned by select
	protected static final int COMPID		= 0;
	/**
	 * These indexes are also the INSERT parameter positions in setInsertColumns, so the SELECT and
	 * INSERT column lists must keep the same order.
	 */
	protected static final int UNIQUEID		= 1;
	protected static final int VERSION		= 2;
	protected static final int NAME			= 3;
	protected static final int CODE			= 4;
	protected static final int CODETYPE		= 5;
	protected static final int VALUE		= 6;
	protected static final int LAST_USER	= 7;
	protected static final int LAST_UPDATE	= 8;

	// The unique ID of the company owning this file
	private int companyId_;

	// Unique identifier of this file
	private int uniqueId_;

	// Classifies the type of data data value
	private char version_;

	// A string that uniquely identifies the value on the file
	private String name_;

	// Country Code or Language Code
	private String code_;

	// Code type: Country or Language
	private char codeType_;

	// Data Value
	private String value_;

	// User who last updated the data value
	private String lastUser_;

	// Date/time that the data value was last updated
	private double lastUpdate_;

	// True when the current contents are not up to date
	private boolean updatePending_;

	// Value before the most recent setValue, used for the audit log
	private String prevValue_;

//
// METHOD: WCDataValue (Constructor)
//
// DESCRIPTION:
//
// Creates a new instance of WCDataValue and initializes
// it with data value information given in parms.
//
// PARMS:
//
// parms		The GRow object of the select cursor that
//				is positioned to the record to be used to
//				initialize this object.
//
	public WCDataValue(GRow parms)
	{
		// VERSION and CODETYPE must be non-empty, since only their first character is kept. The
		// LAST_UPDATE read here is non-zero for a stored row, which makes persist choose UPDATE
		// over INSERT.
		companyId_ = (int)parms.getNumber(COMPID);
		uniqueId_ = (int) parms.getNumber(UNIQUEID);
		version_ = parms.getText(VERSION).charAt(0);
		name_ = parms.getText(NAME);
		// Both constructors upper-case the code, so the CODE written and matched in the WHERE
		// clauses is upper case.
		code_ = parms.getText(CODE).toUpperCase();
		codeType_ = parms.getText(CODETYPE).charAt(0);
		value_ = parms.getText(VALUE);
		lastUser_ = parms.getText(LAST_USER);
		lastUpdate_ = parms.getDate(LAST_UPDATE);
		updatePending_ = false;
	}


//
// METHOD: WCDataValue (Constructor)
//
// DESCRIPTION:
//
// Creates a new instance of WCDataValue and initializes
// it with data value information given in the parms.
//
// PARMS:
//
// companyId	The unique ID of the company owning this file.
// uniqueId		The identifier of the file that owns this value.
// version		Classifies the type of data file value (P,I,R,T,D,N)
// name			A string that uniquely identifies the value in the set
// code			Country or Language code
// codeType		Code Type (C=Country code, L=Language Code)
// value		The data value
//
	public WCDataValue(int companyId, int uniqueId, char version,
			 String name, String code, char codeType, String value)
	{
		companyId_ = companyId;
		uniqueId_ = uniqueId;
		version_ = version;
		name_ = name;
		// code must not be null. lastUpdate_ stays 0, so persist treats this value as not yet
		// stored and inserts it.
		code_ = code.toUpperCase();
		codeType_ = codeType;
		value_ = value;
		lastUser_ = "";
		updatePending_ = true;
	}


//
// METHOD: getCode
//
// DESCRIPTION:
//
// Returns the Country Code or Language Code
//
// PARMS: none
//
// RETURN: The Country or Language Code for this value
//
	public String getCode() {
		return code_;
	}

//
// METHOD: getCodeType
//
// DESCRIPTION:
//
// Returns the Code Type (C=Country Code, L=Language Code)
//
// PARMS: none
//
// RETURN: The Code type for this value
//
	public char getCodeType() {
		return codeType_;
	}


//
// METHOD: getName
//
// DESCRIPTION:
//
// Returns the name of the data value
//
// PARMS: none
//
// RETURN: The name of the value
//
	public String getName() {
		return name_;
	}

//
// METHOD: getValue
//
// DESCRIPTION:
//
// Returns the value of the data
//
// PARMS: none
//
// RETURN: The current value of the data
//
	public String getValue() { return value_; }

//
// METHOD: getUniqueId
//
// DESCRIPTION:
//
// Returns the unique id of the file this data value belongs to
//
// PARMS: none
//
// RETURN: The unique id of the file this data value belongs to
//
	public int getUniqueId() { return uniqueId_; }

//
// METHOD: setValue
//
// DESCRIPTION:
//
// Sets a new value for this data value, remembers the previous
// value and marks for update.
//
// PARMS: value		The new value for this data
//
	public void setValue(String value) 
	{
		// The UPDATE audit entry uses prevValue_ as its "before" value. Only the last prior value
		// is kept: setting "A" to "B" and then to "C" before persist audits B to C.
		prevValue_ = value_;
		value_ = value;
		updatePending_ = true; 
	}


//
// METHOD: clone
//
// DESCRIPTION:
//
// This method creates an exact duplicate of this WCDataValue object
// including the current values of the class instance variables.
//
// PARMS: none
//
// RETURN:
//
// This method returns an exact copy (clone) of this object.
//
	public Object clone()
	{
		try
		{
			// super.clone copies the fields shallowly. value_ and lastUser_ must be non-null here,
			// because new String(null) throws.
			WCDataValue clone = (WCDataValue) super.clone();
			clone.value_ = new String(value_);
			clone.lastUser_ = new String(lastUser_);
			return clone;
		}

		catch (CloneNotSupportedException e)
		{
			// WCDataValue implements Cloneable, so super.clone cannot throw this.
			throw new InternalError();	  // This should never happen!
		}
	}


//
// METHOD: delete
//
// DESCRIPTION:
//
// This method is used to delete this data value from the
// MCDATAVAL table.
//
// PARMS:
//
// lastUser	The last user to update this file.
//
	public void delete(String lastUser)
		throws WCServerException
	{
		int count = 0;
		String statement = "";
		WCDBQuery query = new WCDBQuery();
		WCDBConnection conn = null;

		try
		{
			conn = WCDBConnFactory.getConnection(getDBName());

			// Delete the data value record
			statement = DELETE;

			// Parameter indexes follow the WHERE order of DELETE. All six key columns must match.
			query.setInteger(0, companyId_);
			query.setInteger(1, uniqueId_);
			query.setString(2, new String(new char[] {version_}));
			query.setString(3, name_);
			query.setString(4, code_);
			query.setString(5, String.valueOf(codeType_));

			count = query.executeUpdate(conn, statement, false);

			// A missing row is an error, not a no-op, so deleting the same value twice fails on
			// the second call.
			if (count == 0)
			{
				WCLogger.errorLog(this, "No rows deleted for " +
					"statement=" + query.getLastStatement());
				throw new WCDBException(
					query.getLastStatement(), 1411);
			}

			return;
		}

		finally
		{
			WCDBConnFactory.disconnect(conn);
		}

	}

//
// METHOD: persist
//
// DESCRIPTION:
//
// This method is used to persist this data value into the
// the MCDATAVAL table.
//
// PARMS:
//
// lastUser	The last user to update this file.
//
	public void persist(WCData data, String lastUser)
		throws WCServerException
	{
		int count = 0;
		String statement = "";
		WCDBQueryPS query = new WCDBQueryPS();
		WCDBConnection conn = null;

		// persist writes nothing unless a constructor or setValue left a change pending.
		if (updatePending_)
		{
			double ts = WCDate.now();
			// The user name is stored and audited in upper case.
			lastUser = lastUser.toUpperCase();
			try
			{
				statement = null;
				// A zero lastUpdate_ means no row exists yet. A new value with an empty string is
				// neither inserted nor recorded, and value_ must not be null.
				if ((int)lastUpdate_ == 0)
				{	
					// file value record doesn't exist
					if (value_.length() > 0)
						statement = INSERT;
				}
				else
				{
					// A stored value that became empty is deleted instead of updated. statement
					// stays null, so nothing below runs and no audit entry is written here.
					if (value_.length() > 0)
						statement = UPDATE;
					else
					{
						delete(lastUser);
						lastUpdate_ = 0;
						updatePending_ = false;
					}
				}

				if (statement != null)
				{
					conn = WCDBConnFactory.getConnection(getDBName());
					query.setStatement(conn, statement);

					// INSERT and UPDATE bind their parameters in different orders, so each has its
					// own setter.
					if (statement.equals(INSERT))
					{
						setInsertColumns(query, lastUser, ts);
					}

					else
					{
						setUpdateColumns(query, lastUser, ts);
					}

					count = query.executeUpdate(conn, false);

					// Exactly one row must change. Zero rows, or more than one, raises error 1412.
					if (count != 1)
					{
						WCLogger.errorLog(this, "No rows inserted/updated for " +
								"statement=" + query.getLastStatement());
						throw new WCDBException(
								query.getLastStatement(), 1412);
					}

					// This check must stay before lastUpdate_ is overwritten below, because it
					// still tells an insert from an update.
					if ((int)lastUpdate_ == 0)
					{	// Insert audit record
						WCDBAuditLog.instance().audit(conn, lastUser,
							data.getType(), data.getAuditName(),
							"INSERT", null, getAuditValue(value_),
							data.getProfile(), data.getInstance(), data.getUniqueId());
					}

					else
					{	// Log the update
						WCDBAuditLog.instance().audit(conn, lastUser,
							data.getType(), data.getAuditName(), "UPDATE",
							getAuditValue(prevValue_), getAuditValue(value_),
							data.getProfile(), data.getInstance(), data.getUniqueId());
					}

					// State changes only after the write and the audit succeed. An exception
					// leaves updatePending_ true, so persist can be called again.
					lastUser_ = lastUser;
					lastUpdate_ = ts;
					updatePending_ = false;
				}
			}
			finally
			{
				WCDBConnFactory.disconnect(conn);
			}
		}

		return;
	}

//
// METHOD: setInsertColumns
//
// DESCRIPTION:
//
// This method is called to set the parms of the insert statement.
//
// PARMS:
// query		The WCDBQueryPS instance for the insert.
// lastUser		The last user to update the file.
// lastUpdate	The last change date/time.
//
	private final void setInsertColumns(WCDBQueryPS query, String lastUser, double lastUpdate)
		throws WCDBException {

		query.setInteger(COMPID, companyId_);
		query.setInteger(UNIQUEID, uniqueId_);
		query.setString(VERSION, String.valueOf(version_));
		query.setString(NAME, name_);
		query.setString(CODE, code_);
		query.setString(CODETYPE, String.valueOf(codeType_));
		query.setString(VALUE, value_);
		query.setString(LAST_USER, lastUser);
		query.setTimeStamp(LAST_UPDATE, lastUpdate);

		return;
	}

//
// METHOD: setUpdateColumns
//
// DESCRIPTION:
//
// This method is called to set the parms of the update statement.
//
// PARMS:
// query		The WCDBQueryPS instance for the update.
// lastUser		The last user to update the file.
// lastUpdate	The last change date/time
//
	private final void setUpdateColumns(WCDBQueryPS query, String lastUser, double lastUpdate)
		throws WCDBException {

		// The three SET values come first, then the six WHERE keys in the order of UPDATE.
		query.setString(0, value_);
		query.setString(1, lastUser);
		query.setTimeStamp(2, lastUpdate);

		query.setInteger(3, companyId_);
		query.setInteger(4, uniqueId_);
		query.setString(5, String.valueOf(version_));
		query.setString(6, name_);
		query.setString(7, code_);
		query.setString(8, String.valueOf(codeType_));

		return;
	}

//
// METHOD: getLastUpdateTimeStamp
//
// DESCRIPTION:
//
// This method is used to get a time stamp for the last update.
//
// PARMS:
//
// lastUpdate	The last update time
//
// RETURN:
//
// A string containing the date/time.
//
	public final String getLastUpdateTimeStamp(double lastUpdate) {

		WCDate ts = new WCDate(lastUpdate);
		return ts.format(0, '-') + " " +
			   ts.format(10, ':');
	}

//
// METHOD: getDBName
//
// DESCRIPTION:
//
// Returns the name of the database associated with
// this WCDataValue object.
//
// PARMS: none
//
	private final String getDBName()
		throws WCServerException
	{
		// The database is chosen per company, from the company registered under companyId_.
		return WCCompanyFactory.instance().get(companyId_).getDBName();
	}

// 
// METHOD: selectDataValue
//
// DESCRIPTION:
//
// This method is called to select the data values for the
// given unique id and version.
//
// PARMS:
//
// parent				The containing data object.
// uniqueId				The unique Id for this file.
// version				The file version for which the value is to be retrieved.
//
// RETURN:
//
// This method returns a GRow object with the selected columns.
//
	protected static GRow selectDataValue(WCData parent, int uniqueId, char version) 
		throws WCServerException
	{
		WCDBConnection conn = null;
		WCDBQuery query = new WCDBQuery();

		try
		{
			conn = WCDBConnFactory.getConnection(parent.getDBName());

			query.setInteger(0, parent.getCompanyId());
			query.setInteger(1, uniqueId);
			query.setString(2, String.valueOf(version));

			// Only company, file and version are keys here, so the result holds every name and
			// code stored for that file version.
			return query.executeSelect(conn, SELECT);
		}
		catch (WCServerException e)
		{
			WCLogger.errorLog("WCDataFilter", query.getLastStatement());
			throw e;
		}
		finally
		{
			WCDBConnFactory.disconnect(conn);
		}
	}

//
// METHOD: getAuditValue
//
// DESCRIPTION:
//
// This method is used to get a string formatted to be used as
// an audit trail value.
//
// PARMS:
//
// v				the value of the data element.	
//
// RETURN:
//
// A string containing a formatted value for audit trail.
//
	private String getAuditValue(String v) {
		// Example: code "X1" with value "12" is audited as "{X1=12}". A null v becomes
		// "{X1=null}". For other code types v is returned unchanged, including null.
		if (CURRENCY == codeType_) {
			StringBuffer sb = new StringBuffer(32);
			sb.append('{');
			sb.append(code_);
			sb.append('=');
			sb.append(v);
			sb.append('}');
			return sb.toString();
		}
		else 
			return v;
	}
}
