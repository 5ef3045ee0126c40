package exs.serv;

import exc.com.GRow;

/**
 * WCTableStoreInt Common definitions of all table storage types and how they
 * are loaded, accessed and saved.
 */
public interface WCTableStoreInt {

	/**
	 * Returns internal representation of this table as a GRow.
	 */
	public GRow toGRow() throws WCTableException;


	/**
	 * Returns the reference to the underlying table object.
	 */
	public Object getObject();


	/**
	 * Obtain table from provided path to file.
	 */
	public void importFile(String fileName) throws WCTableException;


	/**
	 * Indicates if a working copy of the table is available.
	 */
	public boolean isWorkingCopyAvailable() throws WCTableException;


	/**
	 *  Indicates if the table has been modified.
	 */
	public boolean isModified();


	/**
	 * Returns the time this table was last modified (in millis).
	 */
	public long lastModified();


	/**
	 * <p>Loads the production version of this table.
	 */
	public void loadProd() throws WCTableException;


	/**
	 * Loads the work version of this table.
	 */
	public void loadWork() throws WCTableException;


	/**
	 * Called prior to move table from work to production.  Post move
	 * the method loadProd can be safely called.
	 */
	public boolean promote() throws WCTableException;


	/**
	 * Saves this tables contents to its work version of the table.
	 */
	public void save(String userid, GRow tableRow) throws WCTableException;
}
