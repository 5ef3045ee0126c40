package exc.client;

import exc.com.WCBufferException;
import exc.com.WCBufferedStream;
import exc.com.WCObjectStream;

import java.util.Vector;

/**
 * The reply of a proclet: result code, message and named values.  The
 * main value is named "result"; a batch reply carries the WCVector of
 * the single responses as "result".
 */
public class WCProcletResponse implements WCObjectStream
{
  private int result_ = 0;
  private String message_ = "";
  private Vector values_ = new Vector();
  
  
  /** Initialize a successful, empty response. */
  public WCProcletResponse()
  {
  }
  
  
  /** Set the result code (0 = success). */
  public void setResult(int result)
  {
    result_ = result;
  }
  
  
  /** Get the result code. */
  public int getResultCode()
  {
    return result_;
  }
  
  
  /** True if the result code is 0. */
  public boolean isSuccessful()
  {
    return result_ == 0;
  }
  
  
  /** Set the message text. */
  public void setMessage(String message)
  {
    message_ = message;
  }
  
  
  /** Get the message text. */
  public String getMessage()
  {
    return message_;
  }
  
  
  /** Add a named value, replacing one of the same name. */
  public void add(String name, Object value)
  {
    WCValue.put(values_, name, value);
  }
  
  
  /** Add a row given as its serialised bytes; the client reads it as a GRow. */
  public void addGRow(String name, byte[] rowBytes)
  {
    WCValue.put(values_, name, new WCValue.RowBytes(rowBytes));
  }
  
  
  /** Get a named value; null if absent. */
  public Object get(String name)
  {
    return WCValue.get(values_, name);
  }
  
  
  /** Reset to a successful, empty response. */
  public void reset()
  {
    result_ = 0;
    message_ = "";
    values_.removeAllElements();
  }
  
  
  public void fromStream(WCBufferedStream stream) throws WCBufferException
  {
    stream.unbufferClassName();
    result_ = stream.unbufferInt();
    message_ = stream.unbufferString();
    values_.removeAllElements();
    WCValue.readList(stream, values_);
  }
  
  
  public WCBufferedStream toStream()
  {
    WCBufferedStream stream = new WCBufferedStream();
    stream.bufferClassName(this);
    stream.bufferInt(result_);
    stream.bufferString(message_);
    WCValue.writeList(stream, values_);
    return stream;
  }
  
}
