package exc.client;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class to interpret messages coming back from the
 * server.<br>
 * A message consists of packets, each made of:
 *  packet length + 4 ("integer")
 *  total data length ("integer")
 *  data bytes
 *
 * Note that this stream class does no zipping or unzipping.
 */
public class WCMessageInputStream extends DataInputStream
{
  /** Underlying input stream. */
  protected InputStream i;
  /** Data input stream. */
  protected DataInputStream dataI;
  /** Data storage buffer. */
  private byte[] buffer_;
  
  
  /** Constructor taking the input stream.
   * @param i The input stream.
   */
  public WCMessageInputStream(InputStream i)
  {
    super(null);
    this.i = i;
    dataI = new DataInputStream(i);
  }
  
  
  /** Get the buffer.
   * @return Buffer.
   */
  public byte[] getBuffer()
  {
    return buffer_;
  }
  
  
  /** Receive a whole message... read input until the
   * expected total length of messages has been read,
   * store them in a byte buffer and create a
   * new byte array input stream. */
  public void receive() throws IOException
  {
    receive(null);
  }
  
  
  /** Receive a whole message... read input until the
   * expected total length of messages has been read,
   * store them in a byte buffer and create a
   * new byte array input stream.
   *
   * @param progress Progress display to
   * update and to check for cancellation.
   */
  public void receive(GProgressInt progress) throws IOException
  {
    int len = dataI.readInt() - 4; // fetch the length (4)
    int total = dataI.readInt(); // fetch the total length
    
    if (total > 0)
    {
      if (len <= 0 || len > total)
        throw new IOException("Invalid packet length " + len + " for total length " + total + ".");
      buffer_ = new byte[total];
      if (len == total)
        dataI.readFully(buffer_);
      else
      {
        int br = 0;
        
        while (br < total)
        {
          dataI.readFully(buffer_, br, len);
          br += len;
          if (br < total)
          {
            len = dataI.readInt() - 4;
            dataI.readInt(); // skip the repeated total length
            if (len <= 0 || len > total - br)
              throw new IOException("Invalid packet length " + len + " with " + (total - br) + " bytes remaining.");
          }
          if ((progress != null) && !progress.progress(total, br))
            throw new IOException("CANCEL");
          
        } // total > bytesread
      } // multiple message case
      
    } // total > 0
    else
      buffer_ = new byte[0];
    
    // set the byte array input stream
    // to handle reading
    in = new ByteArrayInputStream(buffer_);
  }
  
  
}
