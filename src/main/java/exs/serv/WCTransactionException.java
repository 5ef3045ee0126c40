package exs.serv;

/**
 * WCTransactionException Exception for transaction errors.
 */
public class WCTransactionException extends WCServerException {

	/**
	 * Class Constructor.
	 */
	public WCTransactionException() {
	}


	/**
	 * Class Constructor.
	 */
	public WCTransactionException(String s) {
		// The result code is left to WCServerException. Use the two-argument form to set one.
		super(s);
	}


	/**
	 * Class Constructor.
	 */
	public WCTransactionException(String msg, int result) {
		super(msg, result);
	}


	/**
	 * Class Constructor.
	 */
	public WCTransactionException(String method, String msg, int result) {
		super(method, msg, result);
	}
}
