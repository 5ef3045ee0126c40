package exc.client;

import exc.com.WCBufferException;
import exc.com.WCBufferedStream;
import exc.com.WCObjectStream;

/** A user's role: the authorization bits the server grants the user. */
public class WCRole implements WCObjectStream
{
  private int auth_ = 0;
  
  
  /** Initialize a role without authorization. */
  public WCRole()
  {
  }
  
  
  /** Get the authorization bits. */
  public int getAuth()
  {
    return auth_;
  }
  
  
  /** Set the authorization bits. */
  public void setAuth(int auth)
  {
    auth_ = auth;
  }
  
  
  public void fromStream(WCBufferedStream stream) throws WCBufferException
  {
    stream.unbufferClassName();
    auth_ = stream.unbufferInt();
  }
  
  
  public WCBufferedStream toStream()
  {
    WCBufferedStream stream = new WCBufferedStream();
    stream.bufferClassName(this);
    stream.bufferInt(auth_);
    return stream;
  }
  
}
