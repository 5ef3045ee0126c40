package exc.client;

import java.io.IOException;

/**
 * Interface to allow the client components to talk to a
 * server using protocols other than raw sockets.
 */
public interface WCCommunication
{
  /**
   * Return a value indicating whether the client is connected.
   * @return True if connected.
   */
  boolean isConnected();
  
  
  /**
   * Connect to the destined host and port.
   * @exception IOException Network or SSL errors.
   */
  void connect()
    throws IOException;
  
  
  /**
   * Disconnect from the host and port.
   */
  void disconnect();
  
  
  /**
   * Return the network address or host name of the server
   * connected to.
   * @return Host name or address.
   */
  String getHost();
  
  
  /**
   * Read a data packet.
   * @return Data packet bytes.
   * @exception IOException Network or SSL errors.
   */
  byte[] read()
    throws IOException;

  
  /**
   * Read a data packet using the progress callback to
   * report progress and to allow canceling the read.<br> 
   *
   * @param progress Call-back mechanism.
   * @return Data packet bytes;
   * {@link GProgressInt#progress} indicates
   * if the transfer should be cancelled.
   * @exception IOException Network or SSL errors.
   */
  byte[] read(GProgressInt progress)
    throws IOException;
  
  
  /**
   * Write a data packet.
   * @param data Data to write.
   * @exception IOException Network or SSL errors.
   */
  void write(byte[] data)
    throws IOException;
  
}
