/*
 * Loads rows from a database table and turns each row into an object of the class named by a
 * WCSimpleObjectMap. instantiate opens a connection to the map's database, builds a SELECT from
 * the map's columns, table and where clause, runs it, and releases the connection. Each result row
 * then becomes a new instance created by reflection and filled through fromGRow. The "SELECT ...
 * WHERE " prefix is cached per map class in a static table shared by all callers, so every map of
 * one class must return the same columns and table.
 */
package exs.user;

import exc.com.GRow;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBUtil;
import exs.serv.WCServerException;

import java.util.Hashtable;
import java.util.Vector;

public class WCSimpleObjectHelper {
	/**
	 * Keys are map classes and values are prefixes such as "SELECT A,B FROM T WHERE "; only the
	 * where clause varies per call.
	 */
	private static Hashtable statements_ = new Hashtable();
	
  public static Vector instantiate(WCSimpleObjectMap map) throws WCServerException {
    int count = 0;
    String statement = "";
    WCDBConnection conn = null;
    Vector objects;
    try {
      conn =
          WCDBConnFactory.getConnection(map.getDBName());
      statement = createStatement(map);
      GRow result = WCDBUtil.executeSelect(conn, statement);
      objects = resultToEntities(map, result);
    }
    finally {
        // Runs whether the query succeeds or throws; conn is still null here if getConnection
        // itself threw.
        WCDBConnFactory.disconnect(conn);
    }
    return objects;
  }

  protected static Vector resultToEntities(WCSimpleObjectMap map, GRow result) throws WCServerException {
  	Vector objects = new Vector(result.count());
    for (int i = 0; i < result.count(); i++ ) {
      // A fresh instance is made per row, so the named class needs an accessible no-argument
      // constructor and must be a WCSimpleObject, or the cast fails.
      WCSimpleObject object = (WCSimpleObject) newObject(map.getObjectClassName());
      object.fromGRow(result.getRow(i), map);
      objects.addElement(object);
    }
    return objects;
  }

  protected static String createStatement(WCSimpleObjectMap map) throws WCServerException {
  	
    String[] cols = map.getSelectColumns();
    StringBuffer sb = new StringBuffer(128);
    // The SELECT ... WHERE prefix is cached per map class
    String statement = (String) statements_.get(map.getClass());
    if (statement == null) {
	      sb.append("SELECT ");
	      for (int i = 0; i < cols.length; i++) {
	        if (i > 0)
	          sb.append(',');
	        sb.append(cols[i]);
	      }
	      sb.append( " FROM ");
	      sb.append(map.getTableName());
	      sb.append( " WHERE ");
	      statement = sb.toString();
	      statements_.put(map.getClass(), statement);
     } else 
     	sb.append(statement);
     // The where clause is appended on every call, cached or not. For example, columns {ID, NAME},
     // table USERS and clause "ID=5" give "SELECT ID,NAME FROM USERS WHERE ID=5".
     sb.append(map.getWhereClause());
     return sb.toString();
  }

  private static Object newObject(String newClassName) throws WCServerException {
    Object o = null;
    try {
      Class c = Class.forName(newClassName);
      o = c.newInstance();
    }
    catch (Exception e) {
      // Any failure to load or instantiate the class becomes a WCServerException with code 54,
      // carrying the class name and the cause's message.
      throw new WCServerException(newClassName, e.getMessage(),
                                  54);
    }
    return o;
  }
}
