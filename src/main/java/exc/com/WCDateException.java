/*
 * Checked exception pairing a message with an integer result code that defaults to -1 when none is
 * given.
 */
package exc.com;

public class WCDateException extends Exception
{
   int result_;

   public WCDateException()
   {
      super();
      result_ = -1;
   }

   public WCDateException(String s)
   {
      super(s);
      result_ = -1;
   }

   public WCDateException(String s, int result)
   {
      super(s);
      result_ = result;
   }

   public int getResultCode()
   {
      return result_;
   }
}
