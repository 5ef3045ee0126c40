package exs.serv;

import exs.dir.WCDirEntry;
import exs.dir.WCDirException;
import exs.user.WCUser;
import exs.user.WCUserFactory;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Hashtable;

// A WCSession maintains a user's state on the server.
public class WCSession extends WCCacheEntry
{
  // Holds the unique ID for this session.
  private String id_;
  // True if the user is authenticated, false otherwise.
  private boolean authenticated_;
  // Holds the user specific data.
  private Hashtable data_;
  // Holds the user object.
  private WCUser user_;
  // Source of unpredictable values for session IDs.
  private static final SecureRandom random_ = new SecureRandom();


  // Protected instantiation.
  protected WCSession(WCUser user)
  {
    if (user == null)
    {
      throw new IllegalArgumentException(getClass().getName() + " user is null.");
    }
    user_ = user;
    authenticated_ = false;
    // Build the session ID from the server address hash, the admin port,
    // the age of this entry, its hash code and a secure random value.
    StringBuffer sb = new StringBuffer();
    sb.append(WCServerIdFactory.getServerIPAddress().hashCode());
    sb.append(WC.getAdminPort());
    sb.append(getAge());
    sb.append(hashCode());
    sb.append(new BigInteger(128, random_).toString());
    id_ = sb.toString();

    data_ = new Hashtable();
  }


  // Return the emp name of this session.
  public String getEmpName()
  {
    // If there is a directory entry stored under "userid", return its userid;
    // otherwise, return an empty string.
    String empName = null;
    WCDirEntry dirEntry = (WCDirEntry)data_.get("userid");
    if (dirEntry != null)
    {
      try
      {
        empName = dirEntry.getValue("userid");
      }
      catch (WCDirException e)
      {
      }
    }
    return (empName != null ? empName : "");
  }


  // Get the company ID.
  public final int getCompanyId() throws WCServerException
  {
    return user_.getCompanyId();
  }


  // Get the ID of this session.
  public final String getId()
  {
    return id_;
  }


  // Return the value of the named value.
  public final Object getValue(String name)
  {
    return data_.get(name);
  }


  // Get the user of this session.
  public final WCUser getUser()
  {
    return user_;
  }


  // Get the userid of this session.
  public final String getUserid()
  {
    return user_.getUserid();
  }


  // Return the language of the user's directory entry, or "en_US" if it cannot be read.
  public String getLanguage()
  {
    String language = "en_US";
    try
    {
      WCDirEntry dirEntry = user_.getDirEntry();
      if (dirEntry != null)
      {
        language = dirEntry.getValue("lang");
      }
    }
    catch (Exception e)
    {
      // Do nothing and return the default language.
    }
    return language;
  }


  // Return true if this session is authenticated, false otherwise.
  public boolean isAuthenticated()
  {
    return authenticated_;
  }


  // Set the authentication state of this session.
  protected void setAuthenticated(boolean authenticated)
  {
    authenticated_ = authenticated;
  }


  // Set the value of the named value.
  public void setValue(String name, Object value)
  {
    if (name != null && value != null)
    {
      data_.put(name, value);
    }
  }


  // Returns true if this object has a unique ID equal to the specified
  // object, false otherwise.
  public boolean equals(Object o)
  {
    boolean equal = false;
    if (o instanceof WCSession)
    {
      WCSession s = (WCSession)o;
      if (id_.equals(s.getId()))
      {
        equal = true;
      }
    }
    return equal;
  }


  // After a successful logon, update the user object.
  protected void updateUser(String userid, WCDirEntry entry) throws WCServerException
  {
    if (entry != null)
    {
      if (!(user_.getUserid().equalsIgnoreCase(entry.getValue("userid")))
      && user_.getUserid().length() != 0)
      {
        WCLogger.errorLog(this, "Server Session Userid=[" + user_.getUserid()
                          + "] Update Userid=[" + entry.getValue("userid") + "]");
        throw new WCSecurityException("updateUser", 265);
      }
      user_ = WCUserFactory.instance().getUser(entry);
    }
    else
    {
      if (!(user_.getUserid().equalsIgnoreCase(userid))
      && user_.getUserid().length() != 0)
      {
        WCLogger.errorLog(this, "Server Session Userid=[" + user_.getUserid()
                          + "] Update Userid=[" + userid + "]");
        throw new WCSecurityException("updateUser", 265);
      }
      user_ = WCUserFactory.instance().getUser(userid);
    }
  }
}
