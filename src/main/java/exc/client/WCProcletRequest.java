package exc.client;

import exc.com.WCBufferException;
import exc.com.WCBufferedStream;
import exc.com.WCObjectStream;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A named request to a server proclet with its named arguments
 * (GRow, String, byte[] or WCVector values).  A batch is the request
 * "$batch$" carrying a WCVector of requests named "batch".
 */
public class WCProcletRequest implements WCObjectStream
{
  private String request_;
  private Vector parms_ = new Vector();
  
  
  /** Initialize an empty request (used when reading from a stream). */
  public WCProcletRequest()
  {
    this("");
  }
  
  
  /** Initialize the request.
   * @param request Request (proclet) name.
   */
  public WCProcletRequest(String request)
  {
    request_ = request;
  }
  
  
  /** Get the request name. */
  public String getRequest()
  {
    return request_;
  }
  
  
  /** Add a named argument, replacing one of the same name. */
  public void add(String name, Object value)
  {
    WCValue.put(parms_, name, value);
  }
  
  
  /** Get a named argument; null if absent. */
  public Object get(String name)
  {
    return WCValue.get(parms_, name);
  }
  
  
  /** Get the number of arguments. */
  public int size()
  {
    return parms_.size();
  }
  
  
  /** Enumerate the arguments as WCNameValue objects in the order added. */
  public Enumeration elements()
  {
    return parms_.elements();
  }
  
  
  public void fromStream(WCBufferedStream stream) throws WCBufferException
  {
    stream.unbufferClassName();
    request_ = stream.unbufferString();
    parms_.removeAllElements();
    WCValue.readList(stream, parms_);
  }
  
  
  public WCBufferedStream toStream()
  {
    WCBufferedStream stream = new WCBufferedStream();
    stream.bufferClassName(this);
    stream.bufferString(request_);
    WCValue.writeList(stream, parms_);
    return stream;
  }
  
}
