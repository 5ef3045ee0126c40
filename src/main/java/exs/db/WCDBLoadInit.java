/*
 * Loads three installation files named after a database: a .rul file of split rules and a .map
 * file of mapping rules, which are handed together to a WCDBLoadRules, and a .col file whose rows
 * list each table's columns. Each file is read as lines, and lines starting with "#" are dropped.
 * The file names must be set before the rule loaders run, because the loaders read those fields.
 */
package exs.db;

import exc.com.GUtil;
import exc.com.GVector;

import exs.serv.WC;

public class WCDBLoadInit {
	private String dbName_;
	private WCDBLoadRules DBRules_ = null;
	private String colsFile_ = null, cols_[] = null, mapFile_ = null, rulesFile_ = null;

	public WCDBLoadInit(String dbName) {
		dbName_ = dbName;
		colsFile_ = WC.getInstallationFileName(dbName_ + ".col");
		mapFile_ = WC.getInstallationFileName(dbName_ + ".map");
		rulesFile_ = WC.getInstallationFileName(dbName_ + ".rul");
		DBRules_ = new WCDBLoadRules(setSplitRules(), setMapRules());
		cols_ = loadColsFile();
	}

	public final WCDBLoadRules getRules() {
		return DBRules_;
	}

	/**
	 * Returns only the non-comment lines. It returns null when v is null, when every line is a
	 * comment, or when any element is null or not a String, since that exception is caught.
	 */
	private final String[] striptoStringArray(GVector v,
			String cmntLineStartsWith) {
		if (v == null)
			return null;
		int vectorSize = v.size();
		String[] sa;
		int arraySize = vectorSize;
		try {
			for (int i = 0; i < vectorSize; i++) {
				if (((String) v.elementAt(i)).startsWith(cmntLineStartsWith))
					arraySize--;
			}
		} catch (Exception e) {
			return null;
		}
		if (arraySize == 0)
			return null;
		try {
			sa = new String[arraySize];
			int j = 0;
			for (int i = 0; i < vectorSize; i++) {
				if (!((String) v.elementAt(i))
						.startsWith(cmntLineStartsWith))
					sa[j++] = (String) v.elementAt(i);
			}
		} catch (Exception e) {
			return null;
		}
		return sa;
	}

	protected int colRecCount() {
		if (cols_ == null)
			return 0;
		return cols_.length;
	}

	public final String colGetCols(String tableName) {
		for (int i = 0; i < colRecCount(); i++) {
			if (tableName.equals(colGetTable(i))) {
				return colGetCols(i);
			}
		}
		return null;
	}

	/**
	 * Rows look like "ORDERS = a,b". The table is the text before the first space, here "ORDERS".
	 * The columns start two characters after "=", here "a,b". A row must contain a space and an
	 * "=" for these substrings to work.
	 */
	protected final String colGetTable(int i) {
		String row = cols_[i];
		return row.substring(0, row.indexOf(" "));
	}

	protected final String colGetCols(int i) {
		String row = cols_[i];
		return row.substring(row.indexOf("=") + 2);
	}

	protected String[] loadColsFile() {
		String fn = colsFile_;
		if (fn == null)
			return null;
		GVector v = GUtil.loadFile(fn);
		return striptoStringArray(v, "#");
	}

	protected String[] setMapRules() {
		String fn = mapFile_;
		GVector v = GUtil.loadFile(fn);
		return striptoStringArray(v, "#");
	}

	protected String[] setSplitRules() {
		String fn = rulesFile_;
		GVector v = GUtil.loadFile(fn);
		return striptoStringArray(v, "#");
	}
}
