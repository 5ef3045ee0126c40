package exs.serv;

import exc.com.GRow;
import exc.com.WCUtil;

import exs.cfg.MC;
import exs.cfg.R;
import exs.cfg.WCRegistry;
import exs.io.WCFile;
import exs.io.WCIOException;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * WCTableService Service that manages and maintains WCTable related objects.
 * 
 */
public class WCTableService extends WCService {

	// path to tables directory
	private final static String   TABLE_PATH = "tables";

	// sub-paths under base TABLE_PATH directory for work and backup
	private final static String   WORK_SUBDIR          = "work";
	private final static String   BACKUP_SUBDIR        = "backup";

	// in-memory copy of tables
	private static Hashtable tables_ = new Hashtable();

	// in-memory copy of table lists
	private static Hashtable tableLists_ = new Hashtable();

	// in-memory reference for each product its defined languages
	private static Hashtable productLangs_ = new Hashtable();

	// path to tables directory
	private static String           tablePath_ = null;

	// sub-paths under base TABLE_PATH directory for work and backup
	private static String           workTablePath_ = null;
	private static String           backupTablePath_ = null;

	private WCRegistry reg_ = null;


	/**
	 * Constructor.
	 */
	public WCTableService() {

		// The maps are static and shared by every instance, so building a new service drops every
		// loaded table, list and product language set.
		tables_.clear();
		tableLists_.clear();
		productLangs_.clear();
	}


	/**
	 * see WCService.
	 */
	public void init() throws WCServerException {

		String fileSep = System.getProperty("file.separator");

		super.init();

		reg_ = WC.getRegistry();
		// obtain path to table files

		tablePath_ = WC.getServicePath(TABLE_PATH);

		// These paths end with a separator because file names are appended straight onto them.
		workTablePath_ = WC.getServicePath(TABLE_PATH + fileSep + WORK_SUBDIR + fileSep);
		backupTablePath_ = WC.getServicePath(TABLE_PATH + fileSep + BACKUP_SUBDIR + fileSep);

		// check if table directories are in place (saving a table writes into them).
		makeDir(workTablePath_);
		makeDir(backupTablePath_);

		// A table that failed to load makes initTables throw, and then the table lists and product
		// languages are not built.
		initTables();
		initTableLists();
		initProductLangs();
	}


	/**
	 * see WCService.
	 */
	public void recover() {
	}


	/**
	 * see WCService.
	 */
	public void run() {

		// compare time stamp of files and update table contents if modified.
		do {
			// The loop always runs at least once. The stop flag is checked only after the sleep,
			// so stopping can wait up to 60000 ms.
			Enumeration e = tables_.elements();

			// sync to ensure tables are not being update by a different thread
			// via saveTable().
			synchronized (this) {
				while (e.hasMoreElements()) {
					WCTable tbl = (WCTable) e.nextElement();

					if (tbl.isModified()) {
						WCLogger.infoLog(this, "Refreshing table " + tbl.getName());

						try {
							tbl.loadProd(false);
							updateProductLangs(tbl);

						} catch (WCServerException ex) {
							// The failure is logged and mailed, and the other tables are still
							// checked.
							WCLogger.errorLogMail("Table (" + tbl.getName() + ") Load Error", ex.getMessage());
						}
					}
				}
			}

			// idle to reduce CPU/Disk usage.
			WCUtil.sleep(60000L);

		} while (!isStopping());
	}


	/**
	 * Returns a reference to the named table.
	 */
	public static WCTable get(String tableName) throws WCTableException {

		// Keys are stored upper-cased, so a lookup by any case of the name finds the table.
		Object o = tables_.get(tableName.toUpperCase());

		if (o == null) {
			throw new WCTableException(tableName, 1300);

		} else if (!(o instanceof WCTable)) {
			throw new WCTableException(tableName, 1304);
		}

		return (WCTable) o;
	}

	/**
	 * Returns the bytes of the named table's GRow.
	 */
	public static byte[] getTable(String tableName) throws WCTableException {

		byte[] b = null;

		tableName = tableName.toUpperCase();

		WCTable tbl = (WCTable) tables_.get(tableName);

		if (tbl == null) {
			throw new WCTableException(tableName, 1300);
		}

		// return bytes from WCTableDef toGRow().
		b = tbl.toGRow().toStream().toBytes();

		if (b == null) {
			throw new WCTableException(tableName, 1301);
		}

		return b;
	}


	/**
	 * Returns the language tables held for the given product.
	 *
	 * @param   product  Product number value for which to return languages defined.
	 */
	public static WCLanguageTables getLanguageTables(int product) {

		// Products are keyed by their decimal string. An unknown product gives null.
		return (WCLanguageTables) productLangs_.get(Integer.toString(product));
	}


	/**
	 * Indicates if table exists.
	 */
	public static boolean exists(String tableName) {
		return (tables_.containsKey(tableName.toUpperCase()));
	}


	/**
	 * Returns the table whose file name matches, or null if none does.
	 */
	public static WCTable getTableByFileName(String fileName) {

		// Compares only the last path element, ignoring case. If two tables share a file name in
		// different directories, whichever the Hashtable yields first is returned.
		boolean found = false;
		WCTable table = null;
		Enumeration e = tables_.elements();

		while (e.hasMoreElements()) {
			table = (WCTable) e.nextElement();

			File file = new File(table.getFullFileName());

			// just match the file name of the table
			if (file.getName().equalsIgnoreCase(fileName)) {
				found = true;
				break;
			} 
		}

		// set the outgoing table to null
		if (!found) {
			table = null;
		}

		return table;
	}


	/**
	 * Returns the list of available table names.
	 */
	public static String[] getTableNames() {

		// The names are the upper-cased keys, in no set order.
		String[] names = new String[tables_.size()];
		Enumeration keys = tables_.keys();

		for (int i=0; i<names.length; i++) {
			names[i] = (String) keys.nextElement();
		}

		return names;
	}


	/**
	 * Returns the list of available table list names.
	 */
	public static String[] getTableListNames() {

		String[] names = new String[tableLists_.size()];
		Enumeration keys = tableLists_.keys();

		for (int i=0; i<names.length; i++) {
			names[i] = (String) keys.nextElement();
		}

		return names;
	}


	/**
	 * Returns all tables for the named list.
	 */
	public static Enumeration getTableListTables(String tableListName) throws WCServerException {

		WCTableList list = (WCTableList) tableLists_.get(tableListName.toUpperCase());

		if (list == null) {
			throw new WCTableException(tableListName, 1303);
		}

		return list.elements();
	}


	/**
	 * Returns all table bytes in the specified table list.
	 */
	public static byte[] getTableList(String tableListName) throws WCTableException {

		return getTableList(tableListName, null);
	}


	/**
	 * Returns all table bytes in the specified table list, optionally
	 * reduced by provided index.
	 */
	public static byte[] getTableList(String tableListName, GRow index) throws WCTableException {

		WCTableList list = (WCTableList) tableLists_.get(tableListName.toUpperCase());

		if (list == null) {
			throw new WCTableException(tableListName, 1303);
		}

		return list.getBytes(index);
	}


	/**
	 * Returns the named table list object.
	 */
	public static WCTableList getTableListObject(String tableListName) throws WCTableException {

		WCTableList list = (WCTableList) tableLists_.get(tableListName.toUpperCase());

		if (list == null) {
			throw new WCTableException(tableListName, 1303);
		}

		return list;
	}


	/**
	 * Returns the bytes of the admin tables in list ADMIN.  The input parameter
	 * of tables provides the list of tables that should be retrieved by this
	 * invocation. (Case sensitive/exact name)
	 */
	protected static byte[] getAdminTables(GRow tablesRow) throws WCServerException {

		// get the list of table names defined for admin.

		String[] list = tablesRow.getArray(0);

		// create a new list object with same name as admin list find the
		// table reference in the current live list of available tables.

		GRow listGRow = new GRow();

		for (int i=0; i<list.length; ++i) {
			// This lookup is exact-case and keys are upper-case, so "PROD" matches while "prod" is
			// skipped. Unknown names are dropped without error.
			if (tables_.get(list[i]) != null) {
				listGRow.addText(list[i].toUpperCase());
			}
		}

		WCTableList tableList = new WCTableAdminList("ADMIN", listGRow);

		// get all the table (bytes) in the ADMIN list.

		byte[] b = tableList.getBytes();
		if (b == null) {
			throw new WCTableException("Table list is null.");
		}

		return b;
	}


	/**
	 * Moves all tables to production.
	 * <br>see WCTable for more details.
	 */
	synchronized protected void promote() throws WCTableException {

		Enumeration e = tables_.elements();

		while (e.hasMoreElements()) {
			WCTable table = (WCTable) e.nextElement();

			// Only tables whose promote() returns true are reloaded. An exception from one table
			// stops the rest from being promoted.
			if (table.promote()) {
				table.loadProd(true);
			}
		}
	}


	/**
	 * Attempts to save the table data to the work copy of the table.
	 * <br>see WCTable for more details.
	 */
	synchronized protected void saveTable(String userid, GRow tableRow) throws WCTableException {

		// The target table is chosen by the name carried in the GRow itself.
		String name = tableRow.getName().toUpperCase();
		WCTable table = (WCTable) tables_.get(name);

		if (table == null) {
			throw new WCTableException(name, 1300);
		}

		table.save(userid, tableRow);
	}


	// initialize list of tables available per registry configuration
	private void initTableLists() throws WCServerException {

		GRow           row;
		GRow           parms;
		String          name;
		GRow           tables;
		WCTableList    tblList;

		row = reg_.getRow("SERVICES", "TBL", "ATTRS");
		// Each row here is one list: text 0 is the list name and row 3 holds its table names.
		row = row.getRow(R.TBL_LIST); // the lists are held in the first row

		for (int i=0; i<row.count(); ++i) {
			parms = row.getRow(i);

			name = parms.getText(R.TBL_LIST_NAME);
			tables = parms.getRow(R.TBL_LIST_TABLES);

			tblList = new WCTableList(name, tables);
			tableLists_.put(tblList.getName(), tblList);
		}
	}


	// define the WCTable objects and available tables in memory via the registry configuration.
	private void initTables() throws WCServerException {

		GRow           defs   = reg_.getRow("SERVICES", "TBL", "DEFS");
		GRow           tbl;
		WCTable tableDef;
		WCTableException       lastException = null;
		String   name;
		String   fileName;
		String          extPath;

		for (int i=0; i<defs.count(); ++i) {
			tbl = defs.getRow(i);

			// Def row columns used here: 0 name, 4 file name, 5 external directory, 3 "Yes" flag,
			// 9 pad character, 10 pad side, 12 exit parameters.
			name = tbl.getText(R.TBD_LABEL).toUpperCase();
			fileName = tbl.getText(R.TBD_FILENAME);
			extPath = tbl.getText(R.TBD_EXT_PATH);

			// With extPath "/ext" and file "T" the result is "/ext/T". Otherwise no separator is
			// added between tablePath_ and the file name.
			if (extPath.length() > 0) {
				fileName = extPath + File.separator + fileName;

			} else {
				fileName = tablePath_ + fileName;
			}

			// log the failure of an individual table but don't stop registering the other tables.
			try {
				tableDef = new WCTableDefImpl(name, fileName, workTablePath_, backupTablePath_,
						(int) tbl.getNumber(R.TBD_KEY_OFFSET),
						(int) tbl.getNumber(R.TBD_KEY_LENGTH),
						tbl.getText(R.TBD_SERVER_CACHE).equals("Yes"),
						tbl.getText(R.TBD_EXIT_NAME),
						getExitParms(tbl.getRow(R.TBD_EXIT_PARMS)));

				// The table is loaded before it is registered, so a table whose load throws never
				// enters tables_.
				tableDef.loadProd(true);

				tables_.put(name, tableDef);

				// set the keypad side (1 = left, 2 = right) and pad character.
				if (tbl.getText(R.TBD_KEY_ALIGN).equals("Left") &&
					!tbl.isBlank(R.TBD_KEY_PADCHAR)) {
					
					// Only the first character of column 9 is used. A side other than "Left" or
					// "Right", or a blank column 9, leaves the pad unset.
					tableDef.setKeyPad(WCTable.PAD_LEFT, tbl.getText(R.TBD_KEY_PADCHAR).charAt(0));

				} else if (tbl.getText(R.TBD_KEY_ALIGN).equals("Right") &&
						   !tbl.isBlank(R.TBD_KEY_PADCHAR)) {
					
					tableDef.setKeyPad(WCTable.PAD_RIGHT, tbl.getText(R.TBD_KEY_PADCHAR).charAt(0));
				}

			} catch (WCTableException e) {
				// Loading carries on after a failure, but only the last failure is rethrown once
				// every row has been tried.
				lastException = e;
				WCLogger.errorLog(this, "Error loading " + name + ". Msg=" + e.getMessage());
			}
		}

		// throw pending exceptions
		if (lastException != null) {
			throw lastException;
		}
	}


	// updates hashtable with cache of languages defined per product.
	private void updateProductLangs(WCTable table) throws WCServerException {

		Enumeration	e = productLangs_.elements();

		while (e.hasMoreElements()) {
			WCLanguageTables langTables = (WCLanguageTables) e.nextElement();
			// Every reloaded table is passed to the language tables of every product.
			langTables.update(table);
		}
	}


	// initialize language tables per product loaded.
	private void initProductLangs() throws WCServerException {

		GRow       prodGRow;
		int     product;

		prodGRow = WCCompanyFactory.instance().getProducts();

		for (int i=0; i<prodGRow.count(); ++i) {
			// The product number comes from column 0 and is truncated to an int.
			product = (int) prodGRow.getRow(i).getNumber(MC.PROD_PRODID);

			WCLanguageTables langTables = new WCLanguageTables(product);
			productLangs_.put(Integer.toString(product), langTables);
		}
	}


	// make a directory
	private void makeDir(String path) throws WCServerException {

		try {
			WCFile.makeDir(path);

		} catch (WCIOException e) {
			throw new WCServerException("Error making " + path + " directory." +
											" Message=" + e.getMessage());
		}
	}


	// returns the exit parameters for this table set in the def row as hashtable.
	private Hashtable getExitParms(GRow parmsRow) {

		GRow      row;
		Hashtable parms = new Hashtable();

		for (int i=0; i<parmsRow.count(); ++i) {
			row = parmsRow.getRow(i);
			// Parameter names are lower-cased and values kept as given. When a name repeats, the
			// later row wins.
			parms.put(row.getText(0).toLowerCase(),
					  row.getText(1));
		}

		return parms;
	}
}
