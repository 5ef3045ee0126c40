/*
 * Checked exception holding a message and an integer result code; constructors without a code
 * argument set it to -1.
 */
package exc.com;

public class WCCreateObjectException extends Exception
{
   int result_;

   public WCCreateObjectException()
   {
      super();
      result_ = -1;
   }

   public WCCreateObjectException(String s)
   {
      super(s);
      result_ = -1;
   }

   public WCCreateObjectException(String s, int result)
   {
      super(s);
      result_ = result;
   }

   public int getResultCode()
   {
      return result_;
   }
}
