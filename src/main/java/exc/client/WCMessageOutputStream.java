package exc.client;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Class to package up messages leaving the
 * client for the server.<br> A message
 * consists of packets, each made of:
 * <pre>
 *   packet length + 4 ("integer")
 *   total data length ("integer")
 *   data bytes
 * </pre>
 *
 * Note that this stream class doesn't do the zipping
 * but just sends the data length... the stream is
 * buffered so the data size is known by the ByteArrayOutputStream
 * class.
 */
public class WCMessageOutputStream extends DataOutputStream
{
  /** Raw stream. */
  protected OutputStream o;
  /** Raw stream for writing data values */
  protected DataOutputStream dataO;
  /** Buffered message data. */
  protected ByteArrayOutputStream byteO;
  
  
  /** Constructor setting the raw stream argument.
   * @param o Raw stream.
   */
  public WCMessageOutputStream(OutputStream o)
  {
    super(new ByteArrayOutputStream());
    byteO = (ByteArrayOutputStream)out;
    this.o = o;
    dataO = new DataOutputStream(o);
  }
  
  
  /** Send a whole message... write the total length
   * of the messages and the messages to the output
   * stream, then reset
   */
  public void send() throws IOException
  {
    dataO.writeInt(4 + byteO.size());
      // write the total length
    dataO.writeInt(byteO.size());
      // write the messages
    byteO.writeTo(o);
    byteO.reset();
    o.flush();
  }
  
  
  /** Send a whole message, cutting it into pieces
   * of pSize.
   *
   * @param buffer Data to send.
   * @param pSize Packet size.
   */
  public void send(byte[] buffer, int pSize) throws IOException
  {
    if (pSize > 0 && buffer.length > 0)
    {
      int offset = 0;
      int len = 0;
      
      while (offset < buffer.length)
      {
        len = ((buffer.length - offset) > pSize) ? pSize : (buffer.length - offset);
        dataO.writeInt(4 + len); // write the packet length
        dataO.writeInt(buffer.length); // write the total length
        dataO.write(buffer, offset, len);
        o.flush();
        offset += len;
      }
    }
    else
    {
      dataO.writeInt(4 + buffer.length); // write the packet length
      dataO.writeInt(buffer.length); // write the total length
      dataO.write(buffer, 0, buffer.length);
      o.flush();
    }
  }
  
  
}
