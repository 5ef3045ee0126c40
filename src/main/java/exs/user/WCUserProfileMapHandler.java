package exs.user;

import exs.serv.WCServerException;

/**
 * This is an external interface to User Profile Mapping. Any client needing
 * to extend the linking features of User Profile Mapping can implement this.
 * If no customization is required, then the client should pass null, and 
 * this will not get called.
 * 
 */
public interface WCUserProfileMapHandler {

  /**
   * Return true if these link keys tie the current user to a profile of this type. It is called
   * per profile in array order, and the first true wins.
   */
  public boolean isProfileLink(String profileType, String[] linkKeys)
    throws WCServerException;

}
