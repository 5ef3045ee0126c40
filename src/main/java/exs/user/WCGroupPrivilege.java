package exs.user;

import exc.com.GRow;

/**
 * Group privilege object.  Represents a logical group of
 * other privileges
 */
public class WCGroupPrivilege extends WCBasePrivilege {
    /* Member Variables
     * ---------------- */
    // Name of group
    private String name_;
    
    /* Package Protected Interface
     * --------------------------- */
    /**
     * Constructor from GRow of privilege parameters
     *
     * @param row GRow of privilege parameters array.  See
     * WCBasePrivilege for structure.
     */
    protected WCGroupPrivilege(GRow row) {
        // Column 3 of the parameter row holds the name of the referenced group.
        name_ = row.getText(3);
    }
    
    // Privilege type
    public int getType() {
        return WCBasePrivilege.USRGRP_TYPE;
    }
    
    /* Abstract Implementation
     * ----------------------- */
    // Short word representing the privilege type
    public String getTextType() {
        return "GROUP";
    }
    
    // The group name
    public String getGroupName() {
        return name_;
    }
    
    // Equivalent if the other privilege is a group privilege for the same group
    public boolean isEquivalent(WCBasePrivilege check) {
        boolean fEquiv = false;
        // 13 is this class's own type code, so the cast below only ever sees a WCGroupPrivilege.
        if (WCBasePrivilege.USRGRP_TYPE==check.getType()) {
            fEquiv = name_.equals(((WCGroupPrivilege)check).getGroupName());
        }
        return fEquiv;
    }
    
    // Group privilege
    public boolean isGroupPrivilege() {
        // WCGroup checks this flag to look up the named group and search its privileges, instead
        // of relying on isSufficient alone.
        return true;
    }
    
    // Override for isSufficient
    public boolean isSufficient(WCBasePrivilege check) {
        // A group requirement is set if one of the group's privileges
        // are sufficient, we need to test each in turn from the group
        // (see WCGroup class).
        return this.isEquivalent(check);
    }
}
