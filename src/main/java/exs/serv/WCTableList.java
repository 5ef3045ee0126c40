package exs.serv;

import exc.com.GRow;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A collection of table definitions.
 *
 *
 */
public class WCTableList  {
    String name_;
    Hashtable tables_;

    /**
     * Lookup the tables names and collect the
     * table definitions
     * @param tableList
     * @throws WCServerException
     */
    public WCTableList(String name, GRow tableList) 
    	throws WCServerException {
      // The group name is kept uppercased, as add does for the table keys.
      name_ = name.toUpperCase();
      tables_ = new Hashtable();
      // Each entry's text is a table name resolved through WCTableService. A failed lookup aborts
      // construction, and duplicate names end up as a single entry.
      for (int i=0; i < tableList.count(); i++) {
        add(WCTableService.get(tableList.getText(i)));
      }

    }

    /**
     * Determine if the table exists in this table-list
     * @param table - table to search
     * @return - true if table exists in this table list, otherwise
     * 		     false
     */

    public boolean contains(WCTable table) {
      // add stores keys uppercased, so a table is found only when getName() is already uppercase.
      return tables_.containsKey(table.getName());
    }

    /**
     * Returns the group name
     * @return - group name 
     */
    public String getName() {
      return name_;
    }

    /**
     * Returns an enumeration of all WCTable objects
     * contained in this collection.
     * @return - elements in this collection
     */
    public Enumeration elements() {
      return tables_.elements();
    }

    /**
     * Build a byte array from all of the tables in the
     * collection.
     * @return - table contents as byte array
     * @throws WCTableException
     */
    public byte[] getBytes() throws WCTableException {
    	return getBytes(null);
    }
    
    /**
     * Build a byte array from the tables in the
     * collection. Tables listed as current in the index
     * are left out.
     * @return - table contents as byte array
     * @throws WCTableException
     */
    public byte[] getBytes(GRow index) throws WCTableException {
    	String [] names = null;
    	long [] lastModified = null;
      
    	// Index column 0 holds table names and column 1 their lastModified values at the same
    	// positions. Column 1 needs at least as many entries as column 0.
    	if (index != null) {
    	  names = index.getArray(0);
    	  lastModified = convertLastModified(index.getArray(1));
    	}
    	
      GRow tableRows = new GRow(name_);

      Enumeration elem = tables_.elements();
      while (elem.hasMoreElements()) {
    	WCTable tbl = (WCTable) elem.nextElement();
    	
    	// Tables the caller already holds at the same lastModified are left out; with no index
    	// every table is sent.
    	if (names == null || !isCurrent(tbl,  names, lastModified)){
    		tableRows.addRow(getTableGRow(tbl));
    	}
      }
      
      if (names != null) addEmptyTables(tableRows, names);
      
      return tableRows.toStream().toBytes();
    }
    
    /**
     * Method supports returning an empty table. This
     * table is returned for names that are unknown to the
     * table service (result code 1300).
     * The table is only returned if an index was presented
     * with the request.
     * @param tableRows
     * @param names
     */

    private void addEmptyTables(GRow tableRows, String[] names) 
    	throws WCTableException {
      for(int i=0; i < names.length; i++){
    	try {
      	  WCTableService.get(names[i]);
    	} catch (WCTableException e) {
    	  // Only result code 1300 adds an empty table; any other failure aborts the whole build.
    	  // Names that resolve add nothing here.
    	  if (e.getResultCode() == 1300) {
    		GRow empty = new GRow(names[i]);
    		empty.setArray(0, new String[0]);
    		tableRows.addRow(empty);
    	  } else {
    		throw e;
    	  }
    	}
      }
    }
    
    /**
     * This method returns a GRow for the table.
     * @param table
     * @return
     */
    protected GRow getTableGRow(WCTable table) throws WCTableException {
      return table.toGRow();
    }

    /**
     * Determine if current table that may be stale
     * @param table - table object that may need to be refreshed
     * @param names - names list with current version of table
     * @param lastModified - list of corresponding lastModified values
     * @return
     */
    private boolean isCurrent(WCTable table, String[] names, long[] lastModified) {
		boolean fCurrent = false;
		
		String tblName = table.getName();
		for (int i=0; i < names.length; i++) {
			// Case-sensitive match; the first equal name decides.
			if (names[i].equals(tblName)) {
				fCurrent = lastModified[i] == table.lastModified();
				break;
			}
		}
		
		return fCurrent;
	}
    
    /**
     * Add table to collection.
     * @param tbl
     */
    protected void add(WCTable tbl) {
      tables_.put(tbl.getName().toUpperCase(), tbl);
    }

	private long[] convertLastModified(String[] sa) {
		long[] last = new long[sa.length];
		for (int i=0; i < sa.length; i++) {
			try{
		      last[i] = Long.parseLong(sa[i]);
			} catch (NumberFormatException e) {
				// An unparseable value becomes 0, e.g. "abc" gives 0, which counts as current only
				// for a table reporting 0.
				last[i] = 0;
			}
		}
		
		return last;
	}
}
