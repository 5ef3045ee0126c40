package exc.client;

import exc.com.WCBufferException;
import exc.com.WCBufferedStream;

import java.util.zip.DataFormatException;

/**
 * The packet exchanged between client and server: the caller's
 * credentials and session, company, language, client host, the packet
 * size for the reply, the zip flag and the carried object (a request or
 * a response).  Layout: the fields in that order, then the object's
 * original length, its sent length and its tagged bytes (zipped when the
 * zip flag is set).
 */
public class WCMessagePacket
{
  private static final WCZip zipper_ = new WCZip();
  private String userid_ = "";
  private String password_ = "";
  private String sessionId_ = "";
  private int companyId_ = -1;
  private String langCode_ = "";
  private String client_ = "";
  private int packetSize_ = 0;
  private boolean zip_ = false;
  private Object object_ = null;
  
  
  /** Initialize an empty packet. */
  public WCMessagePacket()
  {
  }
  
  
  public String getUserid()
  {
    return userid_;
  }
  
  
  public void setUserid(String userid)
  {
    userid_ = userid;
  }
  
  
  public String getPassword()
  {
    return password_;
  }
  
  
  public void setPassword(String password)
  {
    password_ = password;
  }
  
  
  public String getSessionId()
  {
    return sessionId_;
  }
  
  
  public void setSessionId(String sessionId)
  {
    sessionId_ = sessionId;
  }
  
  
  /** Get the company id; -1 if none was given. */
  public int getCompanyId()
  {
    return companyId_;
  }
  
  
  public void setCompanyId(int companyId)
  {
    companyId_ = companyId;
  }
  
  
  public String getLangCode()
  {
    return langCode_;
  }
  
  
  public void setLangCode(String langCode)
  {
    langCode_ = langCode;
  }
  
  
  /** Get the client host name. */
  public String getClient()
  {
    return client_;
  }
  
  
  public void setClient(String client)
  {
    client_ = client;
  }
  
  
  /** Get the packet size for the reply; 0 = one packet. */
  public int getPacketSize()
  {
    return packetSize_;
  }
  
  
  public void setPacketSize(int packetSize)
  {
    packetSize_ = packetSize;
  }
  
  
  public boolean isZip()
  {
    return zip_;
  }
  
  
  /** Set whether the object is sent zipped. */
  public void setZip(boolean zip)
  {
    zip_ = zip;
  }
  
  
  public Object getObject()
  {
    return object_;
  }
  
  
  /** Set the carried object; a response never carries the password back. */
  public void setObject(Object object)
  {
    object_ = object;
    if (object instanceof WCProcletResponse)
      password_ = "";
  }
  
  
  /** Get the packet as bytes. */
  public byte[] toBytes()
  {
    WCBufferedStream stream = new WCBufferedStream(256);
    stream.bufferString(userid_);
    stream.bufferString(password_);
    stream.bufferString(sessionId_);
    stream.bufferInt(companyId_);
    stream.bufferString(langCode_);
    stream.bufferString(client_);
    stream.bufferInt(packetSize_);
    stream.bufferBoolean(zip_);
    WCBufferedStream obj = new WCBufferedStream(1024);
    WCValue.write(obj, object_);
    byte[] data = obj.toBytes();
    stream.bufferInt(data.length);
    if (zip_)
      data = zipper_.zip(data);
    stream.bufferInt(data.length);
    stream.buffer(data);
    return stream.toBytes();
  }
  
  
  /** Read the packet written by toBytes. */
  public void fromStream(WCBufferedStream stream) throws WCBufferException
  {
    userid_ = stream.unbufferString();
    password_ = stream.unbufferString();
    sessionId_ = stream.unbufferString();
    companyId_ = stream.unbufferInt();
    langCode_ = stream.unbufferString();
    client_ = stream.unbufferString();
    packetSize_ = stream.unbufferInt();
    zip_ = stream.unbufferBoolean();
    int origLen = stream.unbufferInt();
    byte[] data = stream.unbuffer(stream.unbufferInt());
    if (zip_)
    {
      try
      {
        data = zipper_.unzip(data, origLen);
      }
      catch (DataFormatException e)
      {
        throw new WCBufferException("Error unzipping message packet: " + e.getMessage());
      }
    }
    WCBufferedStream obj = new WCBufferedStream(0);
    obj.setBuffer(data);
    object_ = WCValue.read(obj);
  }
  
}
