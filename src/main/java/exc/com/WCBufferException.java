/*
 * Checked exception carrying an integer result code with its message; the code is -1 unless the
 * three-argument constructor supplies one.
 */
package exc.com;

public class WCBufferException extends Exception
{
    int result_;

    public WCBufferException()
    {
        super();
        result_ = -1;
    }

    public WCBufferException(String s)
    {
        super(s);
        result_ = -1;
    }

    public WCBufferException(String s, int result)
    {
        super(s);
        result_ = result;
    }

    public int getResultCode()
    {
        return result_;
    }
}
