package exc.client;

import exc.com.WCBufferException;
import exc.com.WCBufferedStream;
import exc.com.WCObjectStream;

import java.util.Vector;

/** A Vector that can be sent in requests and responses; its elements are tagged values. */
public class WCVector extends Vector implements WCObjectStream
{
  
  /** Initialize an empty vector. */
  public WCVector()
  {
    super();
  }
  
  
  /** Initialize an empty vector with an initial capacity. */
  public WCVector(int capacity)
  {
    super(capacity);
  }
  
  
  public void fromStream(WCBufferedStream stream) throws WCBufferException
  {
    stream.unbufferClassName();
    removeAllElements();
    WCValue.readElements(stream, this);
  }
  
  
  public WCBufferedStream toStream()
  {
    WCBufferedStream stream = new WCBufferedStream();
    stream.bufferClassName(this);
    WCValue.writeElements(stream, this);
    return stream;
  }
  
}
