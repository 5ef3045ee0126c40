package exs.serv;

import exc.com.GRow;

/**
* This is an expanded interface for any Table object.  This interface defines a 
* set of common methods for all Tables used in the Exsular framework.
* <p>
*/
public interface WCTable
{
/**
	 * If a search key is specified as shorter than the keyLength_ value then the key will be automatically padded 
	 * this many characters or until its length is equal to keyLength_, whichever comes first.
	 */
	public static final int NO_PAD = 0;
	/**
	 * PAD_LEFT and PAD_RIGHT are padType values for setKeyPad, along with NO_PAD. The type is
	 * passed as a plain int, so the three values must stay distinct.
	 */
	public static final int PAD_LEFT = 1;
	public static final int PAD_RIGHT = 2;

/**
 * @return A copy of this table.
 */
public abstract WCTable copy() throws WCServerException;

/**
  * @return the name of the table
  */
public abstract String getName();

/**
  * @return An object representing this table.  This object may be GRow, WCGRow, or whatever
  * format is needed for the client.	
  */
public abstract Object getObject();

/**
  * @return The fully qualified path and filename of this table
  */
public abstract String getFullFileName();

/**
 * Gets the version of this Table.  A Table may be in a session specific work state (which may be modified);
 * a Table may be in the administrative working (a.k.a staging) state now (which may be modified);
 * or a Table may be in the user production state, reflecting the latest promote of that Table.
 * 
 * @see TABLE_WORK
 * @see TABLE_PROD
 * 
 * @return Identifies the Table version to fetch.  Valid values: TABLE_WORK or TABLE_PROD 
 */
public abstract int getVersion();

/**
  * export content to OS fileName from working table
  */
public abstract void exportFile(String fileName) throws WCTableException;

/**
  * import content from OS fileName to production table and working table
  */
public abstract void importFile(String fileName) throws WCTableException;

/**
  * @return true if the member grapp_ is not the same as grappMod_
  */
public abstract boolean isModified();

/**
  * True if the administrative working copy of this table exists, false otherwise.
  */
public abstract boolean isWorkingCopyAvailable() throws WCTableException;

/**
  * Returns the last time this table was modified
  */
public abstract long lastModified();

/**
 * Production counterpart of loadWork.
 */
public abstract void loadProd(boolean doRefresh) throws WCTableException;

/**
 * Loads the administrative working copy. WCTableAdminList calls this only after
 * isWorkingCopyAvailable returns true, and only on a copy(), so the table it was handed keeps the
 * version it had loaded.
 */
public abstract void loadWork(boolean doRefresh) throws WCTableException;

/**
  * This method will save this table to backup on disk, copy the fully
  * qualified input filename to the old production table filename.
  */
public abstract boolean promote() throws WCTableException;

/**
  * This method will save WCTable as a new working table with name input.
  */
public abstract void save(String fileName, GRow tableDefinitionRow) throws WCTableException;

/**
  * This method will search the array of keys for a key match.
  * @param srchKey The search pattern to look for.
  * @return String Will return the key found or null for no result.
  */
public abstract String search(String srchKey);

/**
  * This method will search the array of keys for a keys that match.
  *@param srchKey The search pattern to look for.
  *@return The method will return the row(s) found or an empty array for no result.
  */
public abstract String[] searchMult(String srchKey);

/**
 * Case-insensitive counterpart of searchMult.
 */
public abstract String[] searchMultIgnoreCase(String srchKey);

/**
  * This method will pad specified search keys when searching
  * @param padType Type of padding.  Valid values: NO_PAD, PAD_LEFT or PAD_RIGHT
  * @param padChar Character to pad  
  */
public abstract void setKeyPad(int padType, char padChar);

/**
  * Return a GRow representing the security data of the Table
  * This format is used for sending the security info to the Admin tool
  * 
  * @return WCGRow in a format defined in the Manual.  Will be saved in a table security file
  * for persistence.
  */
public abstract GRow toGRow() throws WCTableException;
} //** end of WCTable **//
