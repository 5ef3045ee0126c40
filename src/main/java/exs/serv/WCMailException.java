package exs.serv;

/**
 * Exception thrown by the mail service when
 * sending email is attempted.
 */
public class WCMailException extends WCServerException {
    /**
     * Stays 0 unless the (msg, rc, mr) constructor is used.
     */
    private int mailRC_;
    
    /**
     * Default constructor.
     */
    public WCMailException() {}
    
    /**
     * Converts a server exception to a mail exception.
     */
    public WCMailException(WCServerException e) {
        // Keeps the server exception as passed to the WCServerException constructor.
        super(e);
    }
    
    /**
     * Generic public constructor.
     */
    public WCMailException(String msg) {
        super(msg);
    }
    
    /**
     * Generic public constructor.
     */
    public WCMailException(String msg, int rc) {
    	super(msg, rc);
    }
    
    /**
     * Generic public constructor.
     */
    public WCMailException(String msg, int rc, int mr) {
    	super(msg, rc);
    	mailRC_ = mr;
    }

    /**
     * Generic public constructor.
     */
    public WCMailException(String msg, String detail, int rc) {
        super(msg, detail, rc);
    }

    public int getMailRC() {  
      return mailRC_;
    }
}
