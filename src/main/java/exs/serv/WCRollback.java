package exs.serv;

import exc.com.WCBufferException;
import exc.com.WCBufferedStream;
import exc.com.WCCreateObjectException;
import exc.com.WCUtil;

/**
 * Represents a record in the rollback file.
 */
public class WCRollback
{
  private String className_;
  private String action_;
  private byte[] parms_;
  private byte[] before_;
  private byte[] after_;

  // reflection
  static Class recoverableClass;

  /**
   * Constructor.
   * @param stream Buffered stream for serialization.
   * @exception WCBufferException
   */
  protected WCRollback(WCBufferedStream stream)
    throws WCBufferException
  {
    int len;

    className_ = stream.unbufferString();
    action_ = stream.unbufferString();

// parms
    len = stream.unbufferInt();
    parms_ = stream.unbuffer(len);

// before
    len = stream.unbufferInt();
    before_ = stream.unbuffer(len);

// after
    len = stream.unbufferInt();
    after_ = stream.unbuffer(len);

  }

  /**
   * Perform rollback.
   * @exception WCTransactionException
   */
  protected void rollback()
    throws WCTransactionException
  {
    WCRecoverable recObject = null;
    WCBufferedStream stream;

    try
    {
// give the data object a chance to undo
      recObject = (WCRecoverable)WCUtil.newObject(className_, recoverableClass == null ?
                          (recoverableClass = loadClass("exs.serv.WCRecoverable")) : recoverableClass);
      stream = new WCBufferedStream();
      stream.setBuffer(parms_);
      recObject.fromStream(stream);
      recObject.undo(action_, before_, after_);
    }
    catch(WCCreateObjectException e)
    {
      throw new WCTransactionException(e.getMessage());
    }
    finally
    {
      if (recObject != null)
      {
        recObject.cleanup();
      }
    }


  }

  /**
   * Replacement for Class.forName that doesn't throw a checked exception.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
