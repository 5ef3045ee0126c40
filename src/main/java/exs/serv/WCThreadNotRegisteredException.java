package exs.serv;

/**
 * WCThreadNotRegisteredException Exception for a thread that is not registered.
 */
public class WCThreadNotRegisteredException extends WCServerException {

	/**
	 * WCThreadNotRegisteredException Constructor. This constructor sets the
	 * return code as -1
	 */
	public WCThreadNotRegisteredException() {
		result_ = -1;
	}


	/**
	 * WCThreadNotRegisteredException Constructor
	 * 
	 * @param message
	 *            E.g. error message for the exception.
	 */
	public WCThreadNotRegisteredException(String message) {
		// Unlike the no-argument constructor, this does not force result_ to -1. It is left to
		// WCServerException.
		super(message);
	}


	/**
	 * WCThreadNotRegisteredException Constructor
	 * 
	 * @param message:
	 *            E.g. error message for the exception.
	 * @param result:
	 *            The return code associated with this exception.
	 */
	public WCThreadNotRegisteredException(String message, int result) {
		super(message, result);
	}
}
