package exs.db;

import java.sql.SQLException;

/**
 * Database access exception class.
 */
public class WCDBSecurityException extends WCDBException {
	/**
	 * Creates a database exception instance with SQLException.
	 */
	public WCDBSecurityException(SQLException e, int result) {
		// The SQLException message becomes this exception's message, and result is passed on
		// unchanged.
		super(e.getMessage(), result);
		// The vendor error code is kept separately for getSQLCode.
		sqlCode_ = e.getErrorCode();
	}

	/**
	 * Returns SQL error code (database specific code).
	 * <p>
	 * 
	 * @return SQL error code.
	 */
	public int getSQLCode() {
		return sqlCode_;
	}

	private int sqlCode_; // SQL error code.
}
