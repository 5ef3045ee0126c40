package exs.serv;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * Accepts administrative connections on one port and runs each on its own daemon WCAdminRequest
 * thread, keeping the live requests in running_ until they report back through completed. The
 * accept loop wakes every three seconds on the socket timeout to recheck stopping_. shutdown,
 * which sets that flag and closes the socket, therefore ends run within about one timeout.
 */
public class WCAdminProcess implements Runnable {
 
  private static final int MaxRunning = 5;  //  Max # of simultaneous connections
  
  private int port_;
  private Vector running_;
  private volatile boolean stopping_;
  
  private String name_ = getClass().getName();

  private ServerSocket svrSocket_ = null;

  public WCAdminProcess(int port)
  throws WCServerException {
    port_ = port;
    stopping_ = false;
    running_ = new Vector();
    try {
      // Binding fails if the port is already in use, and that failure is reported as another
      // server instance running.
      svrSocket_ = new ServerSocket(port_);
      svrSocket_.setSoTimeout(3000);
    }
    catch (IOException e) {
      WCLogger.errorLog(this, e.getMessage() +
          " tcp/ip error opening server socket.  Processing Ends.");
      throw new WCServerException("Multiple instances of the server cannot be started.");
    }
  }
  
  public void run() {
    Socket s = null;

    for (int connNum=1; !stopping_;) {
      try {
        // Reading the field once into a local keeps a concurrent closeServerSocket, which nulls
        // it, from causing a null dereference between the check and accept.
        ServerSocket ss = svrSocket_;
        if (ss == null) break;
        s = ss.accept();
  
        //  Create a new connection.
        //
        WCConnection conn = new WCConnection(s, connNum++);
        WCLogger.infoLog(this, "accepted socket for conn=" +
                             conn.getNumber());
        WCAdminRequest admin = new WCAdminRequest(conn, this);
        admin.setDaemon(true);
        running_.addElement(admin);
        admin.start();
      } catch (InterruptedIOException e) {
        // Timed out; time to check if we should have ended.
      } catch (IOException e) {
        WCLogger.errorLog(this, "tcp/ip error=" + e.getMessage());
      }
    }
    closeServerSocket();
    WCLogger.infoLog(toString() +
        " is stopped.");
  }
  
  public void shutdown() {
    stopping_ = true;
    closeServerSocket();
  }
  
  public void completed(WCAdminRequest admin, WCConnection conn) {
    running_.removeElement(admin);
    WCLogger.infoLog(this, "admin on conn " +
                    conn.getNumber() +
                    " has ended.");
  }
    
  private synchronized void closeServerSocket() {
    try {
      // Nulling the field after closing turns a second call, from shutdown and then from run, into
      // a no-op.
      if (svrSocket_ != null) {
        svrSocket_.close();
        svrSocket_ = null;
      }
    } catch (IOException e) {
      WCLogger.errorLog(this, "close socket error=" + e + " tcp/ip error.");
    }
  }
}
