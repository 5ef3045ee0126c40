package exs.serv;

/**
 * Indicates a security-related error.
 */
public class WCSecurityException extends WCServerException
{
/**
 * Constructor that defaults message.
 */
  public WCSecurityException()
  {
  }

/**
 * Constructor that sets message.
 * @param s Message.
 */
  public WCSecurityException(String s)
  {
    super(s);
  }

/**
 * Constructor that sets message and exception code.
 * @param s Message.
 * @param result Exception code.
 * @see WCServerException
 */
  public WCSecurityException(String s, int result)
  {
    super(s, result);
  }

/**
 * Constructor that sets exception.
 * @param ex Exception being encapsulated.
 */
  public WCSecurityException(WCServerException ex)
  {
    super(ex);
  }

/**
 * Constructor that sets exception.
 * @param ex Exception being encapsulated.
 * @param lang Language code.
 */
  public WCSecurityException(WCServerException ex, String lang)
  {
    super(ex, lang);
  }

}
