package exs.xml;

/**
<p>Class: WCXMLException</p>
<p>Description: Exception class for use with XML</p>
*/
public class WCXMLException extends Exception {
  private Throwable cause_ = null;
  public WCXMLException() { super(); }
  
  public WCXMLException(String msg) { super(msg); }

  /**
   * cause must not be null. Its message becomes this exception's message.
   */
  public WCXMLException(Throwable cause) {
    super(cause.getMessage());
    cause_ = cause;
  }
  
  public void printStackTrace() {
    // Prints the cause's trace after this one, prefixed with "Cause: ".
    super.printStackTrace();
    if (cause_ != null) {
      System.err.print("Cause: ");
      cause_.printStackTrace();
    }
  } // printStackTrace/0
} // WCXMLException
