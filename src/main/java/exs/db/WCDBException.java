package exs.db;

import exs.serv.WCMessage;
import exs.serv.WCServerException;

import java.sql.SQLException;

/**
 * Database error handling for eWC. This is more or less just a wrapper to
 * wrap up SQLExceptions as WCServerExceptions. The main purpose is to
 * centralize the message processing
 */
public class WCDBException extends WCServerException {

	/* Index to the SQL statement text that caused  the error */
	int sqlStatementIndex_;

	/* SQL statement text that caused the error */
	String sqlStatement_ = null;

	/* JDBC exception thrown by the database */
	SQLException sqlException_ = null;

	/* Exception thrown by a rollback attempt */
	String rollbackMessage_ = null;

	/* Constructor. */
	public WCDBException(String text) { super(text); }

	/* Constructor. */
	public WCDBException(WCServerException wse) { super(wse); }

	/* Constructor. */
	public WCDBException(String text, int r) { super(text, r); }

	/* Constructor. */
	public WCDBException(String text, String sysMsgParm1, int r) { super(text, sysMsgParm1, r); }

	/* Constructor. Customize message using exactly two custom parameters.
	*/
	public WCDBException(String text, String sysMsgParm1, String sysMsgParm2, int r) {
		super(text, sysMsgParm1, sysMsgParm2, r);
	}

	/* Constructor. */
    public WCDBException(SQLException e) {
        // call WCServerException with e.getMessage
        super(e.getMessage());
        // e is dereferenced for its message, so unlike the constructors below it must not be null.
        // Result code -1 marks a wrapped SQL error.
        sqlException_ = e;
		sqlStatement_ = "";
        result_ = -1;
    }

	/* Constructor. */
	public WCDBException(SQLException e,String sqlStatement) {
        // call WCServerException with e.getMessage
       super(e == null ? "" : e.getMessage());
       sqlException_ = e;
       sqlStatement_ = sqlStatement;
       result_ = -1;
	}

	/* Constructor. */
	public WCDBException(SQLException e,String sqlStatement,
	                     int r, int statementIndex) {
      // call WCServerException with e.getMessage
      super(e == null ? "" : e.getMessage());
      sqlException_ = e;
      sqlStatement_ = sqlStatement;
      result_ = r;
      // The only constructor that sets the statement index; all others leave it 0.
      sqlStatementIndex_ = statementIndex;
	}

	/**
	 * If it is a SQLException, return the SQLCode.  Otherwise, set code to 9999.
	 */
	public int getSQLCode() {
		return sqlException_==null ? 9999 : sqlException_.getErrorCode();
	}

	/**
	 * Return the sqlException.
	 */
	public SQLException getSQLException() {
		return sqlException_;
	}

	/**
	 * Return the SQL statement index that caused the error.
	 */
	public int getSQLStatementIndex() {
		return sqlStatementIndex_;
	}

	/**
	 * Get the error message associated with the exception.
	 */
	public String getMessage() {
		// get raw message associated with the SQL error code
		String rawMessage;
		if (sqlException_ != null) {
			// Absolute value, so a negative code and its positive form share one message. For
			// example, -803 and 803 both look up message 803.
			int errorCode = Math.abs(sqlException_.getErrorCode());
			rawMessage = WCMessage.getRawMessage(errorCode);
		} else {
			rawMessage = null;
		}
		// fill in parms for raw message
		StringBuffer sbf = new StringBuffer();
		String s = super.getMessage();
		if (s == null) s = "";

		// append sql message;
		sbf.append(s).append(getSQLExceptionMessage());
		if (rawMessage != null) {
			// The template gets one parameter: a newline followed by the base message and the SQL
			// details.
			return WCMessage.parseText(rawMessage, new String[]{"\n" + sbf.toString()});
		} else {
			return sbf.toString();
		}
	}

	/**
	 * Return a formatted message containing the SQL exception text.
	 */
	public String getSqlFmtMessage() {
		String s = getSQLExceptionMessage();
		// Falls back to the plain message when there is no statement text, SQLException or
		// rollback message.
		if (s.length() == 0) s = super.getMessage();
		return s;
	}

	/**
	 * Obtain a String containing the SQLException messages
	 */
	private String getSQLExceptionMessage() {

		int errorCode = 0;
		StringBuffer s = new StringBuffer();
		int i = 0;
		SQLException e = sqlException_;
		// Only null is skipped; an empty statement still adds the "SQL Statement=" prefix.
		if (sqlStatement_ != null) {
			s.append("SQL Statement=").append(sqlStatement_);
		}
		// Walks the chain from getNextException, numbering each link from 0.
		while (e != null) {
			s.append(" Message[").append(i).append("]=").append(e.getMessage());
			s.append(" SQLState[").append(i).append("]=").append(e.getSQLState());
			s.append(" ErrorCode[").append(i).append("]=").append(e.getErrorCode());
			e = e.getNextException();
			i++;
		}
		if (rollbackMessage_ != null) {
			s.append("Rollback Message=").append(rollbackMessage_);
		}
		return (s.length() > 0) ? s.toString() : "";
	}

	public String getSqlStatement() {
		// Null statement text is reported as "".
		return (sqlStatement_==null ? "" : sqlStatement_);
	}

	public int getResultCode() {
		return result_;
	}

	/**
	 * Whether the exception could be a rollback error.
	 *
	 */
	public boolean isRollbackError() {
		return (rollbackMessage_!=null);
	}

	/**
	 * Set the message for rollback exception
	 * @param s Rollback message
	 *
	 */
	public void setRollbackMessage(String s) {
		rollbackMessage_ = s;
	}
}
