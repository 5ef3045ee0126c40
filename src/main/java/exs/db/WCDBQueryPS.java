package exs.db;

import exc.client.WCZip;
import exc.com.GField;
import exc.com.GRow;
import exc.com.GUtil;
import exc.com.WCDate;

import exs.serv.WCLogger;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Prepared database access statement object class.
 */

public class WCDBQueryPS {
	/**
	 * Shared by every instance, so every byte array bound through setBytes is compressed by this
	 * one agent.
	 */
	static private WCZip zip_ = new WCZip(); // Zip agent.
	private PreparedStatement prepStmt_;
	private String statement_ = "";
	/**
	 * Created on first use and reused by setDate and setTimeStamp, so one instance must not bind
	 * on two threads at once.
	 */
	private WCDate date_;
	private boolean fUseSetBytes_ = false; // Flag that determines OCI driver
											// version. (Oracle only)

	/**
	 * Sets SQL statement in the query object.
	 * <p>
	 * 
	 * @param conn
	 *            database connection instance.
	 * @param statement
	 *            SQL statement.
	 */
	public void setStatement(WCDBConnection conn, String statement)
			throws WCDBException {
		closeStatement();
		try {
			statement_ = statement;
			// Every setter below binds into this statement, so this must run before any value is
			// set.
			prepStmt_ = conn.conn.prepareStatement(statement);
			
			// If Oracle and driver version is < 8.1.7,
			// then use setBytes() instead of setBinaryStream().
			fUseSetBytes_ = false;
			// Reset on every call so the previous statement's driver check does not carry over; it
			// only changes how setBytes binds.
			if (conn.isProduct("Oracle")
					&& (conn.getDriverVersion().compareTo("8.1.7.0.0") < 0))
				fUseSetBytes_ = true;

		} catch (SQLException sqle) {
			// The SQL text is kept in the exception to identify the failing statement.
			throw new WCDBException(sqle, statement);
		}
	}
	
	/**
	 * Executes SQL select statement.
	 * <p>
	 * 
	 * @param conn
	 *            database connection instance.
	 * @param selStmt
	 *            SQL select statement.
	 * @param typeArray
	 *            parameter type array corresponding to '?'s in SQL.
	 * @param paramGRow
	 *            parameter row to set to SQL statement.
	 * @return result grow.
	 */
	final public GRow executeSelect(WCDBConnection conn, String selStmt,
			int typeArray[], GRow paramGRow) throws WCDBException {
		// Prepare first, then bind, then run; the run closes the statement, so each call prepares
		// it again.
		setStatement(conn, selStmt);
		try {
			setValues(typeArray, paramGRow);
		} catch (WCDBException e) {
			closeStatement();
			throw e;
		}
		return executeSelect(conn);
	}
	
	/**
	 * Executes SQL update statement.
	 * <p>
	 * 
	 * @param conn
	 *            database connection instance.
	 * @param updStmt
	 *            SQL update/insert/delete statement.
	 * @param typeArray
	 *            parameter type array corresponding to '?'s in SQL.
	 * @param paramGRow
	 *            parameter row to set to SQL statement.
	 * @param fCommit
	 *            if true, execute commit() after successful update.
	 * @return update count.
	 */
	final public int executeUpdate(WCDBConnection conn, String updStmt,
			int typeArray[], GRow paramGRow, boolean fCommit)
			throws WCDBException {
		setStatement(conn, updStmt);
		try {
			setValues(typeArray, paramGRow);
		} catch (WCDBException e) {
			closeStatement();
			throw e;
		}
		return executeUpdate(conn, fCommit);
	}
	
	/**
	 * Private method for setting sql variables from grow values.
	 */
	private void setValues(int typeArray[], GRow paramGRow)
			throws WCDBException {
		// Position i in typeArray and paramGRow is the '?' at i + 1; typeArray alone sets how many
		// parameters are bound.
		for (int paraIndex = 0; paraIndex < typeArray.length; paraIndex++) {
			switch (typeArray[paraIndex]) {
			case Types.NULL:
				// Types.NULL binds null without reading the row.
				setNull(paraIndex, typeArray[paraIndex]);
				break;
			case Types.CHAR:
			case Types.VARCHAR:
				String str = paramGRow.getText(paraIndex);
				// Empty text is bound as SQL null, not as an empty string.
				if (str.equals(""))
					setNull(paraIndex, typeArray[paraIndex]);
				else
					setString(paraIndex, paramGRow.getText(paraIndex));
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.FLOAT:
			case Types.DOUBLE:
				GField field = paramGRow.field(paraIndex);
				if (field != null)
					setNumber(paraIndex, field.getNumber(), field.getDecimal());
				else
					setNull(paraIndex, typeArray[paraIndex]);
				break;
			case Types.INTEGER:
			case Types.SMALLINT:
				field = paramGRow.field(paraIndex);
				if (field != null)
					setInteger(paraIndex, (int) field.getNumber());
				else
					setNull(paraIndex, typeArray[paraIndex]);
				break;
			case Types.DATE:
				// No null-field check here; setDate binds null for any value of 0 or less.
				setDate(paraIndex, paramGRow.getDate(paraIndex));
				break;
			case Types.TIMESTAMP:
				field = paramGRow.field(paraIndex);
				if (field != null)
					setTimeStamp(paraIndex, field.getDate());
				else
					setNull(paraIndex, typeArray[paraIndex]);
				break;
			default:
				// Any other type, binary included, is rejected; byte arrays can only be bound
				// through setBytes directly.
				throw new WCDBException("Type=" + typeArray[paraIndex]
						+ " is not supported.");
			}
		}
	}
	
	/**
	 * Executes SQL select statement and returns result as a grow.
	 * <p>
	 * 
	 * @param conn
	 *            database connection instance.
	 * @return result grow.
	 */
	final public GRow executeSelect(WCDBConnection conn) throws WCDBException {
		ResultSet rset = null;
		ResultSetMetaData rsmd = null;
		GRow returnGRow = new GRow();
		long lapseTime = 0;

		try {
			if (WCDBConnection.isPerfLog_)
				lapseTime = System.currentTimeMillis();

			// Only query execution is timed; fetching the rows below is not.
			rset = prepStmt_.executeQuery();
			rsmd = rset.getMetaData();

			if (WCDBConnection.isPerfLog_)
				WCLogger.debugLog("[LAPSE: "
						+ (System.currentTimeMillis() - lapseTime) + "ms] "
						+ statement_);

			// All rows are held in memory before returning.
			while (rset.next()) {
				returnGRow.addRow(WCDBUtil.resultRowToGRow(conn, rset, rsmd,
						statement_));
			}
		} catch (SQLException e) {
			throw new WCDBException(e, statement_);
		} catch (WCDBException e) {
			// Rethrown as is so it is not wrapped a second time.
			throw e;
		} finally {
			// Runs on success and failure alike; afterwards setStatement is needed before another
			// execute.
			try {
				if (rset != null) {
					rset.close();
				}
				closeStatement();
			} catch (SQLException e) {
			}
		}
		return returnGRow;
	}

	/**
	 * Executes SQL update statement.
	 * <p>
	 * 
	 * @param conn
	 *            database connection instance.
	 * @param fCommit
	 *            if true, execute commit() after successful update.
	 * @return update count.
	 */
	final public int executeUpdate(WCDBConnection conn, boolean fCommit)
			throws WCDBException {
		long lapseTime = 0;
		int count = 0;

		// Update.
		try {
			if (WCDBConnection.isPerfLog_)
				lapseTime = System.currentTimeMillis();

			count = prepStmt_.executeUpdate();

			if (fCommit) {
				try {
					// A commit failure throws WCDBException, which the SQLException handler below
					// does not catch, so no rollback follows it.
					conn.conn.commit();
				} catch (SQLException e) {
					throw new WCDBException(e, "commit");
				}
			}

			// When fCommit is true, the logged time includes the commit.
			if (WCDBConnection.isPerfLog_)
				WCLogger.debugLog("[LAPSE: "
						+ (System.currentTimeMillis() - lapseTime) + "ms] "
						+ statement_);
		} catch (SQLException e) {
			WCDBException ex = new WCDBException(e, statement_, -1, 0);
			// Without fCommit the caller owns the transaction, so no rollback is done here.
			if (fCommit) {
				try {
					conn.conn.rollback();
				} catch (SQLException sqlEx) {
					// The original failure is still thrown; the rollback error is only attached to
					// it.
					ex.setRollbackMessage("rollback failure="
							+ sqlEx.getMessage());
				}
			}
			throw ex;
		} finally {
			closeStatement();
		}
		return count;
	}

	/**
	 * Returns last executed statement.
	 * <p>
	 * 
	 * @return sql statement.
	 */
	public String getLastStatement() {
		return statement_;
	}

	/**
	 * Sets WCDate value to SQL statement.<br>
	 * Sets null if date <= 0.<br>
	 * 
	 * @param col
	 *            column index from 0.
	 * @param date
	 *            WCDate value.
	 */
	public void setDate(int col, double date) throws WCDBException {
		try {
			if (date > 0) {
				if (date_ == null)
					date_ = new WCDate();
				date_.setDate(date);
				// The Date constructor takes the year minus 1900 and the month from 0, e.g. month
				// 12 becomes 11.
				prepStmt_.setDate(col + 1, new java.sql.Date(
						date_.getYear() - 1900, date_.getMonth() - 1, date_
								.getDay()));
			} else
				prepStmt_.setNull(col + 1, Types.DATE);
		} catch (SQLException e) {
			throw new WCDBException(e, "setDate", 1413, 0);
		}
	}

	/**
	 * Sets integer value to SQL statement.
	 * <p>
	 * 
	 * @param col
	 *            column index from 0.
	 * @param value
	 *            integer value.
	 */
	public void setInteger(int col, int value) throws WCDBException {
		try {
			// JDBC parameter positions start at 1; callers pass positions from 0.
			prepStmt_.setInt(col + 1, value);
		} catch (SQLException e) {
			throw new WCDBException(e, "setInt", 1413, 0);
		}
	}

	/**
	 * Sets null value to SQL statement according to the column type.
	 * <p>
	 * 
	 * @param col
	 *            column index from 0.
	 * @param sqlType
	 *            SQL type code as defined in java.sql.Types.
	 */
	public void setNull(int col, int sqlType) throws WCDBException {
		try {
			prepStmt_.setNull(col + 1, sqlType);
		} catch (SQLException e) {
			throw new WCDBException(e, "setNull", 1413, 0);
		}
	}

	/**
	 * Set double value to SQL statement. <br>
	 * 
	 * @param col
	 *            column index from 0.
	 * @param value
	 *            decimal value set to the column.
	 * @param dec
	 *            number of digits after floating point.
	 */
	public void setNumber(int col, double value, int dec)
			throws WCDBException {
		try {
			String s = GUtil.format(value, dec);
			// Built from the formatted text, so the bound value has the digits of that text rather
			// than the double's binary expansion.
			prepStmt_.setBigDecimal(col + 1, new BigDecimal(s));

		} catch (SQLException e) {
			throw new WCDBException(e, "setNumber", 1413, 0);
		}
	}

	/**
	 * Set string to SQL Statement.
	 */
	public void setString(int col, String value) throws WCDBException {
		setString(col, value, -1);
	}

	/**
	 * Set string to SQL Statement max length.
	 */
	public void setString(int col, String value, int maxLen)
			throws WCDBException {
		try {
			// A maxLen of 0 or less, such as the -1 from the two-argument form, keeps the full
			// text; "ABCDE" with maxLen 3 binds "ABC".
			if (maxLen > 0 && value.length() > maxLen)
				value = value.substring(0, maxLen);

			prepStmt_.setString(col + 1, value);
		} catch (SQLException e) {
			throw new WCDBException(e, "setString", 1413, 0);
		}
	}

	/**
	 * Sets WCDate value to SQL statement.<br>
	 * Sets null if d <= 0<br>
	 * 
	 * @param col
	 *            column index from 0.
	 * @param d
	 *            WCDate value.
	 */
	public void setTimeStamp(int col, double d) throws WCDBException {
		Timestamp stamp;
		try {
			if (d > 0) {
				if (date_ == null)
					date_ = new WCDate();
				date_.setDate(d);
				// Same offsets as setDate; fractional seconds are always bound as 0.
				stamp = new Timestamp(date_.getYear() - 1900, date_.getMonth()
						- 1, date_.getDay(), date_.getHH(), date_.getMM(),
						date_.getSec(), 0);
				prepStmt_.setTimestamp(col + 1, stamp);
			} else
				prepStmt_.setNull(col + 1, Types.TIMESTAMP);
		} catch (SQLException e) {
			throw new WCDBException(e, "setTimestamp", 1413, 0);
		}
	}

	/**
	 * Set byte array to SQL Statement.
	 */
	public void setBytes(int col, byte[] b) throws WCDBException {
		// The column receives compressed bytes, so readers have to unzip what they load.
		byte[] zippedBytes = zip_.zip(b);
		try {
			if (fUseSetBytes_)
				prepStmt_.setBytes(col + 1, zippedBytes);
			else {
				ByteArrayInputStream blobBytes = new ByteArrayInputStream(
						zippedBytes, 0, zippedBytes.length);
				// On a ByteArrayInputStream, available() is the full remaining length, here all of
				// zippedBytes.
				prepStmt_
						.setBinaryStream(col + 1, blobBytes, blobBytes
								.available());
			}
		} catch (SQLException e) {
			throw new WCDBException(e, "setBytes", 1413, 0);
		}
	}

	/**
	 * Overridden finalize method to release database resources.
	 */
	protected void finalize() throws Throwable {
		// Releases the statement if the object is dropped before an execute closes it.
		closeStatement();
	}

	/**
	 * Private method to close statement.
	 */
	private void closeStatement() {
		try {
			if (prepStmt_ != null) {
				prepStmt_.close();
				// Set to null so a second close, for example from finalize after an execute, does
				// nothing.
				prepStmt_ = null;
			}
		} catch (SQLException e) {
		}
	}
}
