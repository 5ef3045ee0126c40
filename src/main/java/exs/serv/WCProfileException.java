package exs.serv;

/**
 * Server exception that can record the class and method where it was raised.
 */
public class WCProfileException extends WCServerException {

	/**
	 * Stays empty unless both source and method are given; getSysMessage() then starts with ":".
	 */
	String method_ = "";

	/** Constructor for WCProfileException */
	public WCProfileException() {
		super();
	}

	/**
	 * Constructor for WCProfileException
	 * @param ex exception to wrap
	 */
	public WCProfileException(WCServerException ex) {
		super(ex);
	}

	/**
	 * Constructor for WCProfileException
	 * @param msg
	 */
	public WCProfileException(String msg) {
		super(msg);
	}

	/**
	 * Constructor for WCProfileException
	 * @param source_ Source object
	 * @param method_ Source method
	 * @param msg_ Message for sys-log
	 */
	public WCProfileException(Object source_, String method_, String msg_) {
		super(msg_);
		if (source_ != null && method_ != null) {
			// e.g. a source of class a.B with method "run" gives "a.B.run", and getSysMessage()
			// returns "a.B.run:" plus the message.
			this.method_ = source_.getClass().getName()+"."+method_; // Fully qualified method for sys-log.
		}
	}

	/**
	 * Constructor for WCProfileException
	 * @param source_ Source object
	 * @param method_ Source method
	 * @param msg_ Message for original error
	 * @param error_ Error number for original error
	 */
	public WCProfileException(Object source_, String method_, String msg_, int error_) {
		super(msg_,error_);
		if (source_ != null && method_ != null) {
			this.method_ = source_.getClass().getName()+"."+method_; // Fully qualified method for sys-log.
		}
	}

	/**
	 * Returns the method and message for the system log file.
	 */
	public String getSysMessage() {
		return method_+":"+getMessage();
	}	

}
