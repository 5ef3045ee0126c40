package exs.event;

import exs.serv.WCServerException;

/**
 * This exception is used by event tasks. It is used so we can save the task
 * retry status with the exception.
 */
public class WCEventException extends WCServerException
{
  /** tasks will not retry if this is false. */
  private boolean retry_ = false;

  /** default constructor */
  public WCEventException()
  {
    // Retry stays false, so tasks will not retry.
    super();
  }
  /** construct from an exception */
  public WCEventException(WCServerException exc)
  {
    // The retry flag is not taken from exc; it stays false.
    super(exc);
  }
  /** construct with a message */
  public WCEventException(String msg)
  {
    super(msg);
  }
  /** construct with a message and code */
  public WCEventException(String msg, int code)
  {
    super(msg, code);
  }
  /** construct with a message, retry flag, and code */
  public WCEventException(String msg, boolean retry, int code)
  {
    super(msg, code);

    // Only the constructors that take a retry flag can make getRetry return true.
    retry_ = retry;
  }
  /** construct with a message and more text plus their code. */
  public WCEventException(String msg, String more, int code)
  {
    super(msg, more, code);
  }
  /** construct with a message, more1 and more2 plus their code. */
  public WCEventException(String msg, String more1, String more2, int code)
  {
    super(msg, more1, more2, code);
  }
  /** construct with a message with retry flag and more text plus their code. */
  public WCEventException(String msg, String more, boolean retry, int code)
  {
    super(msg, more, code);

    retry_ = retry;
  }

  /**
   * False unless built with retry set to true; tasks then do not retry.
   */
  public boolean getRetry()
  {
    return retry_;
  }
}
