package relay;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the web server program that the client's HTTP connection (bootini.tbl WURL and
 * WCGI) posts to: an HTTP listener on this machine that forwards each POST body (a framed packet)
 * to the server's client port and answers with the server's framed reply (502 when the server
 * can't be reached). Start: java -cp target/classes relay.WCHttpRelay httpport serverhost clientport
 */
public class WCHttpRelay
{
  public static void main(String[] args) throws IOException
  {
    start(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]));
  }

  /** Relays posts to any path of port (0: a free one) to host:clientPort; stop() ends it. */
  public static HttpServer start(int port, String host, int clientPort) throws IOException
  {
    HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
    http.createContext("/", ex -> {
      byte[] reply;
      try (Socket s = new Socket(host, clientPort))
      {
        s.getOutputStream().write(ex.getRequestBody().readAllBytes());
        reply = s.getInputStream().readAllBytes();
      }
      catch (IOException e)
      {
        reply = new byte[0];
      }
      ex.sendResponseHeaders(reply.length > 0 ? 200 : 502, reply.length > 0 ? reply.length : -1);
      ex.getResponseBody().write(reply);
      ex.close();
    });
    http.start();
    return http;
  }
}
