/*
 * Supplies WCSimpleObjectHelper with the target class, database, table, selected columns and where
 * clause.
 */
package exs.user;

import exs.serv.WCServerException;

public interface WCSimpleObjectMap {
  public String getObjectClassName() ;
  public String[] getSelectColumns();
  public String getDBName() ; 
  public String getTableName();
  public String getWhereClause() throws WCServerException;
}
