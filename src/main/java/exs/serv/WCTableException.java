package exs.serv;

/**
 * 
 *  Exception class thrown by the table services.
 * 
 */

public class WCTableException extends WCServerException {

  /**
   * Constructor - Creates an empty exception.
   */
  public WCTableException()  {
  }

  /**
   * Constructor - Creates a new exception and
   * takes the existing WCServerException as input.
   *
   * @param ex Existing WCServerException
   */
  public WCTableException(WCServerException ex) {
    super(ex);
  }

  /**
   * Constructor - Creates an exception with provided
   * error text.
   */
  public WCTableException(String errMsg)  {
    super(errMsg);
  }

  /**
   * Constructor - Creates an exception with provided
   * error text and result code.
   *
   * @param text  Error text
   * @param resultCode
   */
  public WCTableException(String text, int resultCode) {
    // Carries a result code that callers can branch on: file loads use 1301 for read errors, and
    // WCTableList treats 1300 as an unknown table name.
    super(text, resultCode);
  }
  

}
