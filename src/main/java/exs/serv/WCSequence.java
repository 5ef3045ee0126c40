package exs.serv;

/**
 * Interface for a WebChoice sequence.
 */
public interface WCSequence
{
  /**
   * Get the current sequence.
   * @return Current sequence number.
   * @exception WCSequenceException
   */
  public int curr()
    throws WCSequenceException;

  /**
   * Get the next sequence.
   * @return Next sequence number.
   * @exception WCSequenceException
   */
  public int next()
    throws WCSequenceException;

  /**
   * Peek at (but don't get) the next sequence.
   * @return The next sequence number.
   * @exception WCSequenceException
   */
  public int peek()
    throws WCSequenceException;

  public int getMaxSeq()
    throws WCSequenceException;

  public int getMinSeq()
    throws WCSequenceException;

  public void close()
    throws WCSequenceException;

}
