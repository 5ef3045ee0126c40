package exs.serv;

import exc.client.WCMessagePacket;
import exc.com.WCUtil;

import exs.dir.WCDirEntry;
import exs.dir.WCDirException;
import exs.dir.WCDirectory;
import exs.dir.WCDirectoryFactory;
import exs.dir.WCScramble;
import exs.io.WCIOException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Default security module. This class implements a WCSecurity interface
 * for the default authorization scheme.
 *
 * @see WCSecurity
 */
public class WCSecurityDefImpl implements WCSecurity
{
  private static final String SA_PASSWORD_FILE = "sa.pwd";

  /**
   * Constructor.
   */
  public WCSecurityDefImpl()
    throws Exception
  {
  }

  /**
   * Using the userid and password, authenticate the user
   * and return the corresponding directory entry.
   * @param msg Message requesting ticket.
   * @param sessMgr Session manager.
   * @return Corresponding directory entry.
   * @exception WCSecurityException
   */
  public WCDirEntry authenticate(WCMessagePacket msg, WCSessionManager sessMgr)
    throws WCSecurityException
  {
    WCDirEntry entry = null;
    WCDirectory dir = null;

    if(msg == null)
    {
      throw new WCSecurityException("msg is null", 100);
    }
    String userid = msg.getUserid();
    String password = msg.getPassword();
    try
    {

// If this is SA then just check the password
      if(userid.equalsIgnoreCase(WCSecurity.SYSTEM_ADMIN))
      {
        checkAdminPassword(userid, password);
      }
      else
      {
// Authenticate the user against the directory.
        dir = this.getUserDirectory();
        if(password.length() > 0)
        {
          entry = dir.authenticate(userid, password, passwordCaseSensitive());
        }
        else
// Without a password, validate the client session instead.
        {
          entry = validateSession(sessMgr, userid, dir, msg);
          if(entry != null)
          {
            msg.setUserid(entry.getValue("userid"));
            msg.setCompanyId(WCUtil.str2int(entry.getValue("compid")));
          }
        }

      }
    }
    catch(WCDirException e)
    {
      throw new WCSecurityException(e, getLanguage(dir, userid, msg));
    }
    finally
    {
      if(dir != null)
      {
        dir.disconnect();
      }
    }
    return entry;

  }

  public boolean passwordCaseSensitive()
  {
    return false;
  }

// obtains the language code from the message, if enabled,
// or else from the user's directory entry.
  private String getLanguage(WCDirectory dir, String userid, WCMessagePacket msg)
  {
    String lang = "";
    if(WC.isSettingEnabled("MSGPACKET_LANGCODE"))
    {
      lang = msg.getLangCode();
    }
    if(lang.length() == 0)
    {
      if(dir != null)
      {
        try
        {
          WCDirEntry entry = dir.read(userid);
          lang = entry.getValue("lang");
        }
        catch(WCDirException ignored)
        {
        }
      }
    }
    return lang;
  }

  // Checks the system administrator's password.
  private void checkAdminPassword(String userid, String password)
    throws WCSecurityException
  {
    try
    {
      String onDiskPassword = loadPassword(WC.getServerHome());
      if(onDiskPassword == null)
      {
// Initially set password for sa to whatever password it came in with.
        savePassword(password);
      }
      else if(!onDiskPassword.equalsIgnoreCase(password))
      {
        throw new WCSecurityException(userid, 1114);
      }
    }
    catch(WCIOException e)
    {
      WCLogger.errorLog(this, e.getMessage());
      throw new WCSecurityException(e.getMessage(), 251);
    }

  }

  // Loads the password of System Admin.
  public String loadPassword(String dirName)
    throws WCIOException
  {
    FileInputStream input = null;
    String password = null;
    String fn = dirName + SA_PASSWORD_FILE;
    try
    {

      int ch, i = 0;
      byte[] buffer = new byte[(int)new File(fn).length()];
      File file = new File(fn);
      if(file.exists())
      {
        input = new FileInputStream(file);
        while((i < buffer.length) && (ch = input.read()) >= 0)
        {
          buffer[i++] = (byte)ch;
        }
// create a truncated byte array, to avoid unicode conversion
// of zeros
        byte[] temp = new byte[i];
        System.arraycopy(buffer, 0, temp, 0, i);
        buffer = temp;

        password = new String(buffer, java.nio.charset.StandardCharsets.ISO_8859_1);
      }
    }
    catch(IOException e)
    {
      throw new WCIOException(this, "loadPassword", e.getMessage(), fn, -1);
    }
    finally
    {
      if(input != null)
      {
        try
        {
          input.close();
        }
        catch(IOException e1)
        {
        }
      }
    }
    if(password != null)
    {
      password = WCScramble.unscramble(password);
    }
    return password;
  }

  // Stores the password of the system admin.
  protected void savePassword(String password)
    throws WCIOException
  {
    FileOutputStream output = null;
    password = WCScramble.scramble(password);
    String fn = WC.getServerHome() + SA_PASSWORD_FILE;
    try
    {
      output = new FileOutputStream(fn);
      output.write(password.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
    }
    catch(IOException e)
    {
      throw new WCIOException(this, "savePassword", e.getMessage(), fn, -1);
    }
    finally
    {
      if(output != null)
      {
        try
        {
          output.close();
        }
        catch(IOException e)
        {
        }
      }
    }
  }

  protected WCDirEntry validateSession(WCSessionManager sessMgr, String msgUserid,
    WCDirectory dir, WCMessagePacket msg)
    throws WCDirException, WCSecurityException
  {
    WCDirEntry entry = null;
    if(!sessMgr.isClientSessionExpired())
    {
      String userid = sessMgr.getUseridFromClientSession();
      if(userid == null || userid.equals(""))
        userid = msgUserid;
      entry = dir.read(userid);
    }
    else
    {
      throw new WCSecurityException("timeout", 254);
    }
    return entry;
  }

  // Obtains a connection to the Directory service.
  private WCDirectory getUserDirectory()
    throws WCDirException
  {
    WCDirectory dir = WCDirectoryFactory.create();
    dir.connect();
    return dir;
  }



}
