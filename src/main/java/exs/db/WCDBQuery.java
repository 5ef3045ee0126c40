package exs.db;

import exc.com.GField;
import exc.com.GRow;
import exc.com.WCDate;

import exs.serv.WCLogger;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

/**
 * Builds SQL by pasting value literals into the statement text in place of each "?". values_ and
 * sb_ hold state between calls, so an instance serves one statement at a time.
 */
public class WCDBQuery {
	private Vector values_ = new Vector(64);
	private StringBuffer sb_ = new StringBuffer();
	private NumberFormat numberFormat_;
	private WCDate date_;

	// return the GRow query results
	public final GRow executeSelect(WCDBConnection conn, String selStmt) throws WCDBException {
		return executeSelect(conn, selStmt, null, null);
	}

	// return the GRow query results
	public final GRow executeSelect(WCDBConnection conn, String selStmt, int[] typeArray, GRow paramGRow) throws WCDBException {
		Statement stmt = null;
		ResultSet rset = null;
		ResultSetMetaData rsmd = null;
		GRow returnGRow = new GRow();
		long lapseTime = 0;
		try {
			if (WCDBConnection.isPerfLog_) {
				lapseTime = System.currentTimeMillis();
			}
			stmt = conn.conn.createStatement();
			if (typeArray != null && paramGRow != null) {
				setValues(typeArray, paramGRow);
			}
			// Values are substituted as literal text; no driver-side binding is used.
			String sql = setPlaceHolders(selStmt);
			rset = stmt.executeQuery(sql);
			rsmd = rset.getMetaData();
			if (WCDBConnection.isPerfLog_) {
				// The time logged covers statement creation and execution, not reading the rows.
				WCLogger.debugLog("[LAPSE: "+(System.currentTimeMillis()-lapseTime) +"ms] "+sql); 
			}
			while (rset.next()) {
				returnGRow.addRow(WCDBUtil.resultRowToGRow(conn, rset, rsmd, selStmt));
			}
		} catch (SQLException e) {
			throw new WCDBException(e, selStmt);
		} catch (WCDBException e) {
			throw e;
		} finally {
			// Clears the values whether the call succeeds or fails, so the next statement does not
			// reuse them.
			values_.setSize(0);
			try {
				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
		return returnGRow;
	}

	// return update row count
	public final int executeUpdate(WCDBConnection conn, String updStmt, boolean fCommit) throws WCDBException {
		return executeUpdate(conn, updStmt, null, null, fCommit);
	}

	// return update row count
	public final int executeUpdate(WCDBConnection conn, String updStmt, int[] typeArray, GRow paramGRow, boolean fCommit) throws WCDBException {
		Statement stmt = null;
		String sql = "";
		long lapseTime = 0;
		int count = 0;
		try {
			if (WCDBConnection.isPerfLog_) {
				lapseTime = System.currentTimeMillis();
			}
			stmt = conn.conn.createStatement();
			if (typeArray != null && paramGRow != null) {
				setValues(typeArray, paramGRow);
			}
			sql = setPlaceHolders(updStmt);
			count = stmt.executeUpdate(sql);
			if (fCommit) {
				try {
					conn.conn.commit();
				} catch(SQLException e) {
					// A commit failure leaves through this WCDBException rather than the
					// SQLException handler below, so no rollback is attempted.
					throw new WCDBException(e.getMessage(), 1406);
				}
			}
			if (WCDBConnection.isPerfLog_) {
				WCLogger.debugLog("[LAPSE: "+(System.currentTimeMillis()-lapseTime) +"ms] "+sql); 
			}
		} catch (SQLException e) {
			WCDBException ex = new WCDBException(e, sql, -1, 0);
			// A rollback is only tried when this call owns the commit.
			if (fCommit) {
				try {
					conn.conn.rollback();
				} catch (SQLException sqlEx) {
					ex.setRollbackMessage("rollback failure=" + sqlEx.getMessage());
				}
			}
			throw ex;
		} finally {
			values_.setSize(0);
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
		return count;
	}

	public String getLastStatement() {
		// sb_ is shared with setDate and setTimeStamp, so after either of those is called this
		// returns the date literal, not the last SQL.
		return sb_.toString();
	}

	// d = date/double format
	public void setDate(int col, double d) {
		// The value is truncated first, so anything below 1 binds as NULL. setTimeStamp keeps
		// fractions above 0.
		if ((int)d > 0) {
			if (date_ == null) 
				date_ = new WCDate();
			date_.setDate(d);
			sb_.setLength(0);
			sb_.append("{d '");
			sb_.append(date_.format(0, '-'));
			sb_.append("'}");
			this.setElementAt(sb_.toString(), col);
		} else {
			this.setElementAt("NULL", col);
		}
	}

	public void setInteger(int col, int value) {
		this.setElementAt(Integer.toString(value), col);
	}

	public void setNull(int col) {
		this.setElementAt("NULL", col);
	}

	// value may contain leading and trailing spaces if not properly trimmed
	public void setNumber(int col, double value, int dec) {
		if (numberFormat_ == null)
			numberFormat_ = NumberFormat.getInstance(Locale.US);
		// Grouping is turned off so that 1234.5 with dec 2 gives "1234.50", not "1,234.50". The
		// decimal separator is always ".", whatever the default locale.
		numberFormat_.setGroupingUsed(false);
		numberFormat_.setMaximumFractionDigits(dec);
		numberFormat_.setMinimumFractionDigits(dec);
		this.setElementAt(numberFormat_.format(value).trim(), col);
	}

	// sets an encrypted string value
	public void setEncryptedString(int col, String value)
		throws WCDBException {
		if (value == null)
			this.setElementAt("NULL", col);
		else {
			this.setElementAt(WCDBFormat.textToDB(WCDBUtil.encryptString(value)), col);
		}
	}

	/**
	 * Set a SQL string value
	 * 
	 * @param value string value
	 * @param col column number (offset 0)
	 */
	public void setString(int col, String value) {
		this.setString(col, value, -1);
	}

	/**
	 * Set a SQL string value with a max size. Note that this can truncate the value if needed.
	 * 
	 * @param value string value
	 * @param col column number (offset 0)
	 * @param maxLen maximum length of string
	 */
	public void setString(int col, String value, int maxLen) {
		if (value == null)
			this.setElementAt("NULL", col);
		else {
			this.setElementAt(WCDBFormat.textToDB(value, maxLen), col);
		}
	}

	// d = date/double format
	public void setTimeStamp(int col, double d) {
		if (d > 0) {
			if (date_ == null) 
				date_ = new WCDate();
			date_.setDate(d);
			sb_.setLength(0);
			sb_.append("{ts '");
			sb_.append(date_.format(0, '-'));
			sb_.append(" ");
			sb_.append(date_.format(10, ':'));
			sb_.append("'}");
			this.setElementAt(sb_.toString(), col);
		} else {
			this.setElementAt("NULL", col);
		}
	}

	// common setting of values from an array of SQL Data types
	private void setValues(int[] typeArray, GRow row) throws WCDBException {
		// Type i binds the row's field i to the i-th "?". An unsupported type throws before any
		// SQL runs.
		for (int i = 0; i < typeArray.length; i++) {
			switch (typeArray[i]) {
				case Types.NULL:
					setNull(i);
					break;
				case Types.CHAR:
				case Types.VARCHAR:
					setString(i, row.getText(i));
					break;
				case Types.NUMERIC:
				case Types.DECIMAL:
				case Types.DOUBLE:
				case Types.FLOAT:
					GField field1 = row.field(i);
					if (field1 != null)
					   setNumber(i, field1.getNumber(), field1.getDecimal());
					else
					   setNull(i);
					break;
				case Types.INTEGER:
				case Types.SMALLINT:
					GField field3 = row.field(i);
					if (field3 != null)
					   setInteger(i, (int)field3.getNumber());
					else
					   setNull(i);
					break;
				case Types.DATE:
					setDate(i, row.getDate(i));
					break;
				case Types.TIMESTAMP:
					GField field2 = row.field(i);
					if (field2 != null)
					   setTimeStamp(i, field2.getDate());
					else
					   setNull(i);
					break;
				default:
					throw new WCDBException("Type="+typeArray[i]+" is not supported.");
			}
		}
	}

	// add the place holder values to the sql to return the value
	private String setPlaceHolders(String statement) {
		int size = values_.size();
		char[] ch = statement.toCharArray();
		String s;
		int parmCount = 0;
		sb_.setLength(0);
		for (int i = 0; i < ch.length; i++) {
			if (ch[i] != '?')
				sb_.append(ch[i]);
			else {
				// A "?" beyond the set values, or one whose slot was never filled, becomes NULL.
				// This includes a "?" inside a quoted literal.
				if (parmCount < size) {
					s = (String) values_.elementAt(parmCount);
					if (s == null) {
						s = "NULL";
					}
					parmCount++;
				} else
					s = "NULL";
				sb_.append(s);
			}
		}
		return sb_.toString();
	}

	// stores the value at idx, growing the vector if needed
	private final void setElementAt(Object obj, int idx) {
		// Growing the vector leaves null gaps, and setPlaceHolders turns those into NULL.
		if (idx >= values_.size())
			values_.setSize(idx + 1);
		values_.setElementAt(obj, idx);
	}
}
