package exc.client;

import exc.com.WCBufferException;
import exc.com.WCBufferedStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

/**
 * The caller's side of a proclet call: sends a WCProcletRequest in a
 * WCMessagePacket to the server, over a socket (host, port) or over HTTP
 * (code base URL and server program), and keeps the response.  User id,
 * password, session and company are kept per instance.  Between
 * startBatch and invokeBatch requests are queued and sent as one
 * "$batch$" request.
 */
public class WCRemoteProcletCall
{
  private String host_;
  private int port_;
  private URL codeBase_;
  private String serverProgram_;
  private String userid_ = "";
  private String password_ = "";
  private String logonAsUserid_ = "";
  private String sessionId_ = "";
  private int companyId_ = -1;
  private int packetSize_ = 0;
  private GProgressInt progress_ = null;
  private WCProcletResponse last_ = null;
  private String text_ = "";
  private WCVector batch_ = null;
  
  
  /** Initialize an HTTP caller.
   * @param codeBase Code base URL.
   * @param serverProgram Server program, relative to the code base.
   */
  public WCRemoteProcletCall(URL codeBase, String serverProgram)
  {
    codeBase_ = codeBase;
    serverProgram_ = serverProgram;
  }
  
  
  /** Initialize a socket caller.
   * @param host Server host.
   * @param port Server port.
   */
  public WCRemoteProcletCall(String host, int port)
  {
    host_ = host;
    port_ = port;
  }
  
  
  public void setUserid(String userid)
  {
    userid_ = userid;
  }
  
  
  public void setPassword(String password)
  {
    password_ = password;
  }
  
  
  public String getPassword()
  {
    return password_;
  }
  
  
  /** Remember the user id logged on as. */
  public void setLogonAsUserid(String userid)
  {
    logonAsUserid_ = userid;
  }
  
  
  /** Set the session string sent with each request. */
  public void setClientSession(String session)
  {
    sessionId_ = session;
  }
  
  
  public void setCompanyId(int companyId)
  {
    companyId_ = companyId;
  }
  
  
  /** Set the reply packet size and the progress callback for reading replies. */
  public void setProgress(int packetSize, GProgressInt progress)
  {
    packetSize_ = packetSize;
    progress_ = progress;
  }
  
  
  /** Start queueing requests until invokeBatch. */
  public void startBatch()
  {
    batch_ = new WCVector();
  }
  
  
  /**
   * Send the queued requests as one batch.
   * @return Result code of the batch; 0 if nothing was queued.
   */
  public int invokeBatch()
  {
    WCVector batch = batch_;
    batch_ = null;
    if (batch == null || batch.size() == 0)
      return 0;
    WCProcletRequest request = new WCProcletRequest("$batch$");
    request.add("batch", batch);
    return send(request);
  }
  
  
  /**
   * Send a request, or queue it in batch mode.
   * @return Result code; 0 if completed normally or queued, -1 on a
   * communication error, 1 if the transfer was cancelled, 2 if the
   * connection was refused (the logon then offers offline work).
   */
  public int invoke(WCProcletRequest request)
  {
    if (batch_ != null)
    {
      batch_.addElement(request);
      return 0;
    }
    return send(request);
  }
  
  
  private int send(WCProcletRequest request)
  {
    WCMessagePacket packet = new WCMessagePacket();
    packet.setUserid(userid_);
    packet.setPassword(password_);
    packet.setSessionId(sessionId_);
    packet.setCompanyId(companyId_);
    packet.setClient(getClientHost());
    packet.setPacketSize(packetSize_);
    packet.setObject(request);
    last_ = null;
    try
    {
      byte[] data = packet.toBytes();
      byte[] reply;
      if (codeBase_ == null)
      {
        Socket socket = new Socket(host_, port_);
        try
        {
          write(socket.getOutputStream(), data);
          reply = read(socket.getInputStream());
        }
        finally
        {
          socket.close();
        }
      }
      else
      {
        URLConnection conn = new URL(codeBase_, serverProgram_).openConnection();
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        OutputStream out = conn.getOutputStream();
        try
        {
          write(out, data);
        }
        finally
        {
          out.close();
        }
        InputStream in = conn.getInputStream();
        try
        {
          reply = read(in);
        }
        finally
        {
          in.close();
        }
      }
      WCBufferedStream stream = new WCBufferedStream(0);
      stream.setBuffer(reply);
      packet = new WCMessagePacket();
      packet.fromStream(stream);
      sessionId_ = packet.getSessionId();
      last_ = (WCProcletResponse)packet.getObject();
      text_ = (last_.getMessage() == null) ? "" : last_.getMessage();
      return last_.getResultCode();
    }
    catch (ConnectException e)
    {
      text_ = "Connection refused";
      return 2;
    }
    catch (IOException e)
    {
      text_ = (e.getMessage() == null) ? e.toString() : e.getMessage();
      if (text_.equals("CANCEL"))
        return 1;
    }
    catch (WCBufferException e)
    {
      text_ = e.getMessage();
    }
    return -1;
  }
  
  
  private static void write(OutputStream o, byte[] data) throws IOException
  {
    WCMessageOutputStream out = new WCMessageOutputStream(o);
    out.write(data, 0, data.length);
    out.send();
  }
  
  
  private byte[] read(InputStream i) throws IOException
  {
    WCMessageInputStream in = new WCMessageInputStream(i);
    in.receive(progress_);
    return in.getBuffer();
  }
  
  
  private static String getClientHost()
  {
    try
    {
      return InetAddress.getLocalHost().getHostName();
    }
    catch (IOException e)
    {
      return "";
    }
  }
  
  
  /** Get the main value ("result") of the last response; null if none. */
  public Object getResult()
  {
    return getResult("result");
  }
  
  
  /** Get a named value of the last response; null if none. */
  public Object getResult(String name)
  {
    return (last_ == null) ? null : last_.get(name);
  }
  
  
  /** Get the main value of the i-th response of the last batch; null if none. */
  public Object getResult(int i)
  {
    return getResult(i, "result");
  }
  
  
  /** Get a named value of the i-th response of the last batch; null if none. */
  public Object getResult(int i, String name)
  {
    Object o = getResult("result");
    if (!(o instanceof WCVector) || i < 0 || i >= ((WCVector)o).size())
      return null;
    return ((WCProcletResponse)((WCVector)o).elementAt(i)).get(name);
  }
  
  
  /** Get the message or error text of the last call; never null. */
  public String getText()
  {
    return text_;
  }
  
  
  /**
   * Wrap text at blanks so that lines are at most width characters
   * (a longer word keeps a line to itself); each line is indented by
   * indent blanks.  Existing line breaks are kept.
   */
  public String wordWrap(int indent, String s, int width)
  {
    StringBuffer pad = new StringBuffer();
    for (int i = 0; i < indent; i++)
      pad.append(' ');
    StringBuffer sb = new StringBuffer(s.length() + 16);
    String[] lines = s.split("\n", -1);
    for (int l = 0; l < lines.length; l++)
    {
      if (l > 0)
        sb.append('\n');
      StringBuffer line = new StringBuffer(pad.toString());
      String[] words = lines[l].split(" ");
      for (int w = 0; w < words.length; w++)
      {
        if (words[w].length() == 0)
          continue;
        if (line.length() > indent && line.length() + 1 + words[w].length() > width)
        {
          sb.append(line).append('\n');
          line.setLength(0);
          line.append(pad);
        }
        else if (line.length() > indent)
          line.append(' ');
        line.append(words[w]);
      }
      sb.append(line);
    }
    return sb.toString();
  }
  
}
