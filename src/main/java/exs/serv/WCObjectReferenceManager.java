package exs.serv;

import exc.com.GRow;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBQuery;

/**
 * <p>WCObjectReferenceManager maintains the current server id in the
 * MCOBJECT table for objects keyed by company id and instance.
 */
public class WCObjectReferenceManager
{
	private static final String INSERT = "INSERT INTO MCOBJECT (COMPID,INSTANCE,SERVERID) VALUES (?,?,?)";
	private static final String SELECT = "SELECT SERVERID FROM MCOBJECT WHERE COMPID=? AND INSTANCE=?";
	private static final String UPDATE = "UPDATE MCOBJECT SET SERVERID=? WHERE COMPID=? AND INSTANCE=?";

	/**
	 * These are parameter positions for INSERT and SELECT. update uses literal positions instead
	 * because UPDATE lists SERVERID first.
	 */
	private static final int COMPID = 0;
	private static final int INSTANCE = 1;
	private static final int SERVERID = 2;	
	
	//-----------------------------------------------------------
	private static WCObjectReferenceManager instance_ = 
		new WCObjectReferenceManager();
	//-----------------------------------------------------------

	/**
	 * Only one instance should be required.
	 */
	private WCObjectReferenceManager()
	{
	}
	
	/**
	 * Returns the one static reference to this class.
	 */
	public static WCObjectReferenceManager instance()
	{
		return instance_;
	}
	
	/**
	 * <p>Returns the current serverId for the 
	 * composite key of companyId and instance.
	 * <p>If instance is null, the return will be "" (empty string).
	 */
	public String getObjectId(int companyId, String instance) 
		throws WCServerException
	{
		String serverId;
		// A null instance returns "" without touching the database.
		if (instance != null){
			serverId = selectFromDB(companyId, instance);
		} else {
			serverId = "";
		}
		return serverId;
	}
	
	/**
	 * <p>Returns true if the given serverId is the same as that stored 
	 * in the database for the object at companyId x instance
	 */
	public boolean isCurrent(int companyId, String instance, String serverId) 
		throws WCServerException
	{
		String currentServerId =  selectFromDB(companyId, instance);
		// A case-sensitive comparison. A null serverId gives false.
		return currentServerId.equals(serverId);
	}
	
	/**
	 * <p>Creates a new serverId for the object with
	 * the given companyId and instance, and returns
	 * the new serverId. 
	 * <p>If no such object exists, one will be inserted.
	 */	
	public String update(int companyId, String instance) 
		throws WCServerException
	{
		String serverId = "";
		// insert reuses this query object and overwrites positions 0 to 2 in INSERT's order.
		WCDBQuery query = new WCDBQuery();
		WCDBConnection conn = null;
		try {
			conn = WCDBConnFactory.getConnection( "db" );
			// The id is generated once, so the UPDATE or the INSERT stores the same value that is
			// returned.
			serverId = WCServerIdFactory.getServerId();
			query.setString(0, serverId );
			query.setInteger(1, companyId );
			query.setString(2, instance );
			int count = query.executeUpdate( conn, UPDATE, false );
			// Zero rows means no row exists for this key yet. The insert runs on the same
			// connection.
			if( count == 0 ) {
				// We don't have a row for this id. Create it.
				insert( conn, query, companyId, instance, serverId );
			} else if (count != 1){
				// More than one matching row is treated as an error: it is logged and 1412 is
				// thrown.
				WCLogger.errorLog( this, "Update affected " 
					+ count 
					+ " rows.  Only one row should have "
					+ "been affected.  Statement=" + query.getLastStatement() );
				throw new WCServerException( 
					UPDATE, 1412 );
			}
		} finally {
			// The connection is released on every path, including exceptions.
			WCDBConnFactory.disconnect( conn );
		}
		return serverId;
	}
	
	private void insert(WCDBConnection conn, WCDBQuery query, 
		int companyId, String instance, String serverId)
		throws WCServerException
	{
		query.setInteger(COMPID, companyId );
		query.setString(INSTANCE, instance );
		query.setString(SERVERID, serverId );
		int count = query.executeUpdate( conn, INSERT, false );
		if( count != 1 ) {
			WCLogger.errorLog( this, "Insert affected " 
				+ count 
				+ " rows.  Only one row should have "
				+ "been affected.  Statement=" + query.getLastStatement() );
			throw new WCServerException( 
				INSERT, 1412 );
		}
	}
	
	private String selectFromDB(int companyId, String instance) 
		throws WCServerException
	{
		WCDBQuery query = new WCDBQuery();
		WCDBConnection conn = null;
		String serverId = "";
		try {
			conn = WCDBConnFactory.getConnection( "db" );
			query.setInteger(COMPID, companyId );
			query.setString(INSTANCE, instance );
			GRow result = query.executeSelect( conn, SELECT );
			serverId = result.getRow( 0 ).getText( 0 );
		} finally {
			WCDBConnFactory.disconnect( conn );
		}
		return serverId;
	}
}
