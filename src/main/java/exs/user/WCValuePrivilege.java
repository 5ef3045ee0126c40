package exs.user;

import exc.com.GRow;

/**
 * This class represents all privileges related to Defining Value
 * Properties (e.g. color etc.).  A value property privilege will
 * contain all attributes of a WCDataPrivilege
 *
 */

public class WCValuePrivilege extends WCDataPrivilege {


  protected WCValuePrivilege(GRow row) {
    super(row);
  }

  public WCValuePrivilege() {
    // The default privilege name is the empty string.
    this("");
  }

  public WCValuePrivilege(String name) {
    super(name);
  }

  /**
   * getType and getTextType together identify this privilege kind.
   */
  public int getType() {
    return (WCBasePrivilege.VALUE_TYPE);
  }

  public String getTextType() {
    return ("VALUE");
  }
}
