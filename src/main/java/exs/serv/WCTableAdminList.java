package exs.serv;

import exc.com.GRow;

/**
 * This class is used to return a WCTable list: between the manager and the client, for the case of 
 * the Admin Tool TableResource. To reduce the default constructor of WCTableList, the main constructor will need 
 * to be in this child object. <p>
 *
 */
public class WCTableAdminList extends WCTableList
{
	/**
	   * Creates a list with each row inside a WCGRow representing a WCTable to the administrator. 
	   */
	public WCTableAdminList(String userName, GRow inputRow) throws WCServerException
	{
		super(userName, inputRow);
	}

	/**
	  * Will return a GRow to the administrator representing a table.
	  * @param table   The WCTable object to create the GRow valued row from. 
	  */
	protected GRow getTableGRow(WCTable table) throws WCTableException
	{
		// When no working copy exists, the table is reported in whatever state it was passed in.
		if (table.isWorkingCopyAvailable()) {
			try {
				// Only the local reference moves to the copy, so loading work here leaves the
				// caller's table unchanged.
				table = table.copy(); //forget about modified 
				table.loadWork(false); //get modified table
			} catch (WCServerException e) {
				// copy() throws WCServerException, but this method may only throw
				// WCTableException. The exception is rewrapped and only its message is kept.
				throw new WCTableException("getTableGRow: " + e.getMessage()); //should never happen
			}
		}
		return table.toGRow();
	}
} //** end WCTableAdminList **//
