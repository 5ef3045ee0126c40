package exc.client;

/** Base64 decoding errors. */
public class WCBase64Exception extends Exception
{
  int result_;
  
  
  /** Constructor... uninitialized base64 exception. */
  public WCBase64Exception()
  {
    result_ = -1;
  }
  
  
  /** Constructor taking a message string.
   * @param message Message for the exception.
   */
  public WCBase64Exception(String message)
  {
    super(message);
    result_ = -1;
  }
  
  
  /** Constructor taking a message string and return code.
   * @param message Message for the exception.
   * @param result Result code.
   */
  public WCBase64Exception(String message, int result)
  {
    super(message);
    result_ = result;
  }
  
  
  /** Get the exception return code.
   * @return Result code; -1 if none was given.
   */
  public int getResultCode()
  {
    return result_;
  }
  
}
