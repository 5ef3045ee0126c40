package exs.serv;

import exc.client.WCMessagePacket;

import exs.dir.WCDirEntry;

/**
 * Interface for pluggable security modules.
 */
public interface WCSecurity
{

  /**
   * Userid of the system administrator.
   */
  public static final String SYSTEM_ADMIN = "sa";

  /**
   * This level indicates a valid userid and some user.
   * informaton has been filled in.
   */
  public static final int USER = 0x0001;

  /**
   * Using the userid and password, authenticate the user
   * and return the corresponding directory entry.
   * @param msg Message requesting ticket.
   * @param sessMgr Session manager.
   * @return Corresponding directory entry.
   * @exception WCSecurityException
   */
  public WCDirEntry authenticate(WCMessagePacket msg, WCSessionManager sessMgr)
    throws WCSecurityException;

  /**
   * Indicates whether or not the user's password
   * is case-sensitive.
   */
  public boolean passwordCaseSensitive();
}
