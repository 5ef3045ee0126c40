package exs.serv;

/**
 * Exception thrown when a sequence operation fails.
 */
public class WCSequenceException extends WCServerException
{
/**
 * Constructor that defaults message.
 */
  public WCSequenceException()
  {
  }

/**
 * Constructor that sets message.
 * @param s Message.
 */
  public WCSequenceException(String s)
  {
    super(s);
  }

/**
 * Constructor that sets message and exception code.
 * @param s Message.
 * @param result Exception code.
 * @see WCServerException
 */
  public WCSequenceException(String s, int result)
  {
    super(s, result);
  }

/**
 * Constructor that sets server exception.
 * @param ex Exception being encapsulated.
 */
  public WCSequenceException(WCServerException ex)
  {
    init(ex.result_, ex.language_, ex.exceptionStack_, ex.parms_);
  }

}
