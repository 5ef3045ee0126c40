package exs.serv;

import exc.client.WCBase64;
import exc.com.GUtil;
import exc.com.WCUtil;
import exc.enc.CL.DES.WCCL;

import java.security.SecureRandom;
import java.util.Random;
import java.util.Vector;

/*
  Manages the encrypted client session and the per-server sessions,
  which are carried together in one string:

    CLIENT~<client session>^<server token>~<server session>^...
*/
public class WCSessionManager
{
  // Holds the length of the client session before encryption.
  private final static int SESSION_LENGTH = 96;
  private static final int CLIENT_SESSION_LENGTH = 103;
  // Used for creation of client session ID.
  private static Random randomNumberGen_ = new SecureRandom();
  // Holds the client session.
  private ClientSession clientSession_ = null;
  // Holds all of the server sessions.
  private Vector serverSessions_ = new Vector();


  public WCSessionManager()
  {
  }


  public WCSessionManager(String session)
  throws WCSecurityException
  {
    if (session != null)
    {
      String[] sa = GUtil.getTokens(session, '^');

      // Put the client token and the server tokens in the appropriate variables.
      serverSessions_ = new Vector();
      for (int i = 0; i < sa.length; i++)
      {
        if (sa[i].startsWith("CLIENT~"))
        {
          try
          {
            clientSession_ = new ClientSession(sa[i].substring(7));
          }
          catch (WCSecurityException e)
          {
            if (e.getResultCode() == 257
            || e.getResultCode() == 255)
            {
              clientSession_ = null;
            }
            else
            {
              throw e;
            }
          }
        }
        else
        {
          if (sa[i].length() > 0)
          {
            serverSessions_.addElement(sa[i]);
          }
        }
      }
    }
  }


  // Create a client session.
  public void setClientSession(WCSession session, int timeoutSeconds)
  throws WCSecurityException
  {
    if (clientSession_ != null)
    {
      clientSession_.reset(timeoutSeconds);
    }
    else if (session.isAuthenticated())
    {
      clientSession_ = new ClientSession(session.getUserid(), timeoutSeconds);
    }
  }


  // Return true if a client session exists, false otherwise.
  public boolean existsClientSession()
  {
    return (clientSession_ != null);
  }


  // Return true if the client session is expired or if it does not exist, false otherwise.
  public boolean isClientSessionExpired()
  {
    return (clientSession_ != null ? clientSession_.isExpired() : true);
  }


  // Return the expiration time of the client session.
  public long getClientExpiration()
  {
    long time = 0;
    if (clientSession_ != null)
    {
      time = clientSession_.getExpiration();
    }
    return time;
  }


  // Get the userid of this session.
  public String getUseridFromClientSession()
  {
    String userid = null;
    if (clientSession_ != null)
    {
      userid = clientSession_.getUserid();
    }
    return userid;
  }


  // Check the supplied userid against the userid in the client session.
  public String validateClientUserid(String userid)
  throws WCSecurityException
  {
    if (clientSession_ != null)
    {
      if (!clientSession_.isExpired())
      {
        // If the userid isn't null, not blank, and doesn't match
        if (userid != null && userid.trim().length() > 0
        && !clientSession_.getUserid().equalsIgnoreCase(userid))
        {
          WCLogger.errorLog(this, "Client Session Userid=["
            + clientSession_.getUserid() + "] Message Package Userid=[" + userid + "]");
          throw new WCSecurityException("", 265);
        }
        userid = clientSession_.getUserid();
      }
      else
      {
        throw new WCSecurityException("timeout", 254);
      }
    }
    else
    {
      throw new WCSecurityException("null", 255);
    }
    return userid;
  }


  // Add or update the server session.
  public void addServerSession(String sessionId)
  throws WCSecurityException
  {
    String serverToken = WCServerIdFactory.getServerToken();
    int index = findServerSession(serverToken);
    if (index >= 0)
    {
      // Replace the old session with the new.
      serverSessions_.setElementAt(formatServerSession(serverToken, sessionId), index);
    }
    else
    {
      // Add a new server session.
      serverSessions_.addElement(formatServerSession(serverToken, sessionId));
    }
  }


  // Return the client session.
  public String getClientSession()
  {
    return (clientSession_ != null ? clientSession_.getSession() : null);
  }


  // Return the server session or null if no session exists for that server.
  public String getServerSession()
  {
    String session = null;
    String serverToken = WCServerIdFactory.getServerToken();
    int index = findServerSession(serverToken);
    if (index >= 0)
    {
      String s = (String)serverSessions_.elementAt(index);
      index = s.indexOf('~');
      if (index > 0 && index < s.length() - 2)
      {
        session = s.substring(index + 1);
      }
    }
    return session;
  }


  // Get all of the sessions.
  public String getAllSessions()
  {
    StringBuffer sb = new StringBuffer(256);
    if (clientSession_ != null)
    {
      sb.append("CLIENT~");
      sb.append(clientSession_.getSession());
    }
    for (int i = 0; i < serverSessions_.size(); i++)
    {
      if (i > 0 || clientSession_ != null)
      {
        sb.append('^');
      }
      sb.append((String)serverSessions_.elementAt(i));
    }
    return sb.toString();
  }


  // Find a server session by server token.
  private int findServerSession(String serverToken)
  {
    int serverSessionOffset = -1;
    for (int i = 0; i < serverSessions_.size(); i++)
    {
      String s = (String)serverSessions_.elementAt(i);
      int index = s.indexOf('~');
      if (index > 0 && serverToken.equals(s.substring(0, index)))
      {
        serverSessionOffset = i;
        break;
      }
    }
    return serverSessionOffset;
  }


  // Format the server session.
  private String formatServerSession(String serverToken, String session)
  {
    StringBuffer sb = new StringBuffer(64);
    sb.append(serverToken);
    sb.append('~');
    sb.append(session);
    return sb.toString();
  }


  private class ClientSession
  {
    private String session_;
    private String userid_;
    private long expiration_;

    protected ClientSession(String userid, int timeOutSeconds)
    throws WCSecurityException
    {
      setClientSession(userid, timeOutSeconds);
    }


    protected ClientSession(String session)
    throws WCSecurityException
    {
      session_ = session;
      parseSession(session);
    }


    protected long getExpiration()
    {
      return expiration_;
    }


    protected String getSession()
    {
      return session_;
    }


    protected String getUserid()
    {
      return userid_;
    }


    protected boolean isExpired()
    {
      return (System.currentTimeMillis() > expiration_);
    }


    protected void reset(int timeOutSeconds)
    throws WCSecurityException
    {
      setClientSession(userid_, timeOutSeconds);
    }


    private void parseSession(String session)
    throws WCSecurityException
    {
      String decrypted = decryptClientSession(session);
      String[] sa = GUtil.getTokens(decrypted, '^');
      if (sa.length == 3)
      {
        expiration_ = WCUtil.str2long(sa[1]);
        userid_ = sa[2].trim();
      }
      else
      {
        throw new WCSecurityException("client", 255);
      }
    }


    private String decryptClientSession(String clientSession)
    throws WCSecurityException
    {
      // Holds the decrypted session.
      byte[] unencrypted;

      try
      {
        // Decode.
        byte[] unencoded = WCBase64.decode(clientSession);

        // Decrypt.
        unencrypted = new byte[unencoded.length];
        WCCL cl = new WCCL();
        cl.init( false, WCServerIdFactory.getServerKey() );
        cl.crypt( unencoded, 0, unencoded.length, unencrypted, 0 );
      }
      catch (Exception e)
      {
        throw new WCSecurityException(e.getMessage(), 257);
      }

      return new String(unencrypted);
    }


    private void setClientSession(String userid, int timeoutSeconds)
    throws WCSecurityException
    {
      // Format "random^expiration^userid", pad it to SESSION_LENGTH bytes,
      // then encrypt and encode it.
      StringBuffer sb = new StringBuffer(SESSION_LENGTH);
      long expire = System.currentTimeMillis() + 1000 * timeoutSeconds;
      sb.append(randomNumberGen_.nextLong());
      sb.append('^');
      sb.append(expire);
      sb.append('^');
      sb.append(userid);

      // Copy this into a byte array so padding may be added, if needed.
      byte[] temp = sb.toString().getBytes();
      if (temp.length > SESSION_LENGTH)
      {
        throw new RuntimeException("createClientSession: "
          + "unexpected condition. bytes to encrypt length > "
          + SESSION_LENGTH);
      }
      byte[] bytes = new byte[SESSION_LENGTH];
      System.arraycopy(temp, 0, bytes, 0, temp.length);

      // Encrypt, then encode and set.
      byte[] encrypted = new byte[SESSION_LENGTH];
      WCCL cl = new WCCL();
      try
      {
        cl.init( true, WCServerIdFactory.getServerKey() );
        cl.crypt( bytes, 0, bytes.length, encrypted, 0 );
      }
      catch (Exception e)
      {
        throw new WCSecurityException(e.getMessage(), 256);
      }
      session_ = new String(WCBase64.encode(encrypted));
      userid_ = userid;
      expiration_ = expire;
    }
  }
}
