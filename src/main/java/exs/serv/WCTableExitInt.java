package exs.serv;

import java.util.Hashtable;

/**
 * Provides an interface to load and maintain
 * supplemental server side tables into WC-Table-Services.
 * 
 *
 */

public interface WCTableExitInt  {

   /**
    * Intialize method to do first time initialization 
    * required by the class instance.
    * 
    * @param tableFileName - complete filename and path of table
    * @param tableExitParms - WCTableExit parms defined in the
    * table config file element WCTableExitParms. This
    * value may be null or empty.
    */
  public void init(String tableFileName, Hashtable tableExitParms) 
    throws WCTableException;
   
  
  /**
   * Method to return to WC-Table-Services a list of rows to store.
   * 
   * @return - String[] to be stored.
   */
   
   public String[] load() throws WCTableException;
   

  /**
   * Determines if the underlying table is modified since this object
   * was last refreshed.
   *
   * @return - true if the underlying table has been modified.
   */

  public boolean isModified();
  
  /**
   * Return last modified date on underlying table store.
   * 
   * @return - last modified date
   */
  public long lastModified();
}
