package exc.client;

/** Interface for users to implement as a callback in the
 * WCMessageInputStream calls to show how far along they
 * are in reading from a stream (connection). <P>
 *
 * To cancel a WC operation, the
 * progress() method should return false */
public interface GProgressInt
{
  /**
   * Return true to continue the operation,
   * false to cancel it.
   */
  public boolean progress(int bytesTotal, int bytesComplete);

}
