package exs.serv;

import exc.com.GRow;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBUtil;

import java.lang.reflect.Method;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

/*
 * This class is used by methods that need to know
 * if WC server features are enabled.
 */
public class WCDynamicServerSettings
{

	/**
	 * Indicates whether a specific dynamic setting is enabled.
	 * @param setting the name of the dynamic setting
	 * @throws WCServerException if a database exception occurs
	 */
	public boolean isSettingEnabled(String setting) throws WCServerException
	{
		/* attempt to deal with synchronization before initialization */
		boolean b = false;
 		// Settings are loaded on the first call, and init runs while holding this object's lock.
 		if (settingsArray_ == null)
 		{
 			synchronized(this)
			{
				if (settingsArray_ == null)
					init();
			}
		}
		String s = (String)settings_.get(setting);
		// Only an exact "Y" enables a setting. Unknown names are disabled.
		if(s != null && s.equals("Y"))
			b = true;
		return b;
	}

	/**
	 * Returns the correct parse-able data for the server
	 * Info message.
	 */
	public String[] toSettingsArray()
	{
		// A load failure is logged and an empty array is returned instead of an exception.
		// settingsArray_ stays null, so a later call tries again.
		if (settingsArray_ == null)
		{
			synchronized(this)
			{
				try
				{
					if (settingsArray_ == null)
						init();
				}
				catch(WCServerException e)
				{
					WCLogger.errorLog(this, "toSettingsArray: " + e.getMessage());
					return new String[0];
				}
			}
		}

		return settingsArray_;
	}

	/**
	 * Performs the queries required to check the status of dynamic database functionality
	 * @throws WCServerException if a database exception occurs
	 */
	private void init() throws WCServerException
	{
		WCDBConnection conn = null;
		try
		{
			conn = WCDBConnFactory.getConnection("db");
			
			DatabaseMetaData dbmd = conn.conn.getMetaData();

			// determine sqlId by testing platform if one exists
			String sqlId = getSQLId(conn, dbmd);

			// Each flag is "Y" or "N" depending on whether the table, column or method exists, so
			// features follow the installed schema.
			settings_ = new Hashtable();
			settings_.put("RPT_EXPIRATION", (columnExists(dbmd, sqlId, "RPT", "EXPIRE_DATE") ? "Y":"N"));
			settings_.put("TASK_HISTORY", (columnExists(dbmd, sqlId, "MCTASK", "HISTORY")? "Y":"N"));
			if (tableExists(dbmd, sqlId, "MCTASK_REPORT"))
				settings_.put("TASK_REPORT_DISPLAY", "Y");
			else
				settings_.put("TASK_REPORT_DISPLAY", "N");

			/* filter column of the task running table */
			settings_.put("TASK_FILTER", (columnExists(dbmd, sqlId, "MCTASK_RUNNING", "FILTER")? "Y":"N"));
		
			if (tableExists(dbmd, sqlId, "MCREGLANG"))
				settings_.put("REGLANG", "Y");
			else
				settings_.put("REGLANG", "N");
	
			if (tableExists(dbmd, sqlId, "DASHBOARD_TOTALS"))
				settings_.put("DASHBOARD", "Y");
			else
				settings_.put("DASHBOARD", "N");

			settings_.put("AUDIT_LOG", (columnExists(dbmd, sqlId, "AUD", "DATATYPE")? "Y":"N"));
																							
			if (tableExists(dbmd, sqlId, "MCPRFOPT"))
				settings_.put("PROFILE_OPTIONS", "Y");
			else
				settings_.put("PROFILE_OPTIONS", "N");

			/* Late Prefill functionality */
			if (tableExists(dbmd, sqlId, "PREUSED"))
				settings_.put("LATE_PREFILL", "Y");
			else
				settings_.put("LATE_PREFILL", "N");
				
			/* message packets carrying a language code */	
			settings_.put("MSGPACKET_LANGCODE", (methodExists("exc.client.WCMessagePacket","getLangCode") ? "Y":"N"));											

			/* image client support */		
			if (tableExists(dbmd, sqlId, "MCIMAGE_CLIENT"))
				settings_.put("IMAGE_CLIENT", "Y");
			else
				settings_.put("IMAGE_CLIENT", "N");

			if (tableExists(dbmd, sqlId, "IMAGE_COMPANIES"))
				settings_.put("IMAGE_SHARED", "Y");
			else
				settings_.put("IMAGE_SHARED", "N");

			/* task queuing */
			if (tableExists(dbmd, sqlId, "MCTASK_QUEUE"))
				settings_.put("TASK_QUEUE", "Y");
			else
				settings_.put("TASK_QUEUE", "N");

			// add image server specific settings if IMAGEDB defined
			setImageServerSettings();

			// Entries look like "REGLANG=N". Their order follows Hashtable enumeration, which is
			// unspecified.
			settingsArray_ = new String[settings_.size()];
			Enumeration keys = settings_.keys();

			int i = 0;
			while (keys.hasMoreElements())
			{
				String s = (String)keys.nextElement();
				settingsArray_[i++]  = s + "=" + (String)settings_.get(s);
			}

			StringBuffer sb = new StringBuffer(128);
			for (i = 0; i < settingsArray_.length; i++)
			{
				if (i > 0)
					sb.append(",");
				sb.append(settingsArray_[i]);
			}
			WCLogger.infoLog("Dynamic Settings: [" + sb.toString() + "]");

		}
		catch (SQLException e)
		{
			/* Report SQL errors as server errors. */
			throw new WCServerException(e.getMessage());
		}
		finally
		{
			WCDBConnFactory.disconnect(conn);
		}
	}
	
	/**
	 * Performs a lookup in database to determine if a column exists.
	 * The reported SQL Id is queried first in upper case, followed by
	 * lower case and finally with no SQL Id.
	 * @param dbmd the database meta data used for the lookup
	 * @param sqlId the SQL ID of the database containing the test table
	 * @param table the table to lookup a column in 
	 * @param column the column name to lookup 
	 * 
	 */
	private boolean columnExists(DatabaseMetaData dbmd, String sqlId, String table, String column) throws SQLException
	{
		boolean fExists = false;
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		try
		{
			// Table and column names are JDBC search patterns, where '_' matches any single
			// character. The last lookup passes a null schema, which does not narrow the search,
			// so a match in any schema counts.
			rs1 = dbmd.getColumns(null, sqlId.toUpperCase(), table, column);
			fExists = rs1.next();
			if (!fExists)
			{
				rs2 = dbmd.getColumns(null, sqlId.toLowerCase(), table, column);
				fExists = rs2.next();
			}
			if (!fExists)
			{
				// rs2 is closed before it is reused, because finally closes only the last result
				// set held in it.
				if (rs2 != null)
					rs2.close();
				rs2 = dbmd.getColumns(null, null, table, column);
				fExists = rs2.next();
			}

			return fExists;

		}
		finally
		{
			if (rs1 != null)
				rs1.close();
			if (rs2 != null)
				rs2.close();
		}

	}

	/**
	 * Performs a lookup in database to determine if a table exists.
	 * The reported SQL Id is queried first in upper case, followed by
	 * lower case and finally with no SQL Id.
	 * All table types are looked up.
	 * @param dbmd the database meta data used for the lookup 
	 * @param userid the SQL ID of the database to search for a table
	 * @param table the table to search for
	 */
	private boolean tableExists(DatabaseMetaData dbmd, String userid, String table) throws SQLException
	{
		boolean fExists = false;
		ResultSet rs1 = null;

		String[] types = {"TABLE", "VIEW", "ALIAS", "SYNONYM"};
		try
		{
			rs1 = dbmd.getTables(null, userid.toUpperCase(), table, types);
			fExists = rs1.next();
			if (!fExists)
			{
				// The result set is closed before reassignment, because finally closes only the
				// last one.
				rs1.close();
				rs1 = dbmd.getTables(null, userid.toLowerCase(), table, types);
				fExists = rs1.next();
			}
			if (!fExists)
			{
				rs1.close();
				rs1 = dbmd.getTables(null, null, table, types);
				fExists = rs1.next();
			}

			return fExists;
		}
		finally
		{
			if (rs1 != null)
				rs1.close();
		}

	}
	
	/**
	 * Checks for the presence of a method using reflection
	 */
	private boolean methodExists(String className, String methodName)
	{
		boolean fDefined = false;
		try
		{
			// Any failure, such as the class not being found, counts as absent. getDeclaredMethods
			// does not include inherited methods.
			Class theClass = Class.forName(className);
			Method[] methods = theClass.getDeclaredMethods();
			if (methods != null)
			{
				for(int i=0; i < methods.length; ++i)
				{
					if(methods[i].getName().equals(methodName))
					{
						fDefined = true;
						break;
					}	
				}		
			}	
		}
		catch(Exception e)
		{
			// suppress and just return false
		}		
		return fDefined;
	}
	
	private String getSQLId(WCDBConnection conn, DatabaseMetaData dbmd) throws WCDBException, SQLException {
		String sqlId;
		// Only DB2 platforms other than DB2/NT and DB2/6000 query CURRENT SQLID. All others use
		// the metadata user name.
		if (conn.isProduct("DB2") && (!conn.isProduct("DB2/NT") && !conn.isProduct("DB2/6000"))) {
			// this gets actual user ID on DB2
			GRow result = WCDBUtil.executeSelect(conn, "SELECT CURRENT SQLID FROM SYSIBM.SYSDUMMY1");
			sqlId = result.getRow(0).getText(0).trim();
		}
		else {
			sqlId = dbmd.getUserName();
		}
		return sqlId;
	}

	/**
	 * Performs the queries required to check the status of dynamic database functionality specific to image server
	 * @throws WCServerException if a database exception occurs
	 * @throws SQLException if a database exception occurs	 
	 */
	private void setImageServerSettings() throws SQLException, WCServerException
	{
		// CODE128 image fax support
		WCDBConnection conn = null;
		// Without an imagedb definition, no IMAGE_CODE128 key is added, and isSettingEnabled then
		// reports it as disabled.
		if (WCDBConnFactory.getDefinition("imagedb") != null)
		{
			try
			{
				conn = WCDBConnFactory.getConnection("imagedb");
				DatabaseMetaData dbmd = conn.conn.getMetaData();
				String sqlId = getSQLId(conn, dbmd);

				if (columnExists(dbmd, sqlId, "IMAGE_FAX_DEF", "SYMBOLOGY"))
					settings_.put("IMAGE_CODE128", "Y");
				else
					settings_.put("IMAGE_CODE128", "N");
			}
			finally
			{
				WCDBConnFactory.disconnect(conn);
			}	
		}
	}

	/* Instance members */
	private Hashtable settings_;

	private volatile String[] settingsArray_;
}
