package exs.user;

import java.util.Hashtable;

/**
 * This class contains constants, utility methods, and a toString() method
 * that are common for all WCPrivilege classes.
 */
public abstract class WCBasePrivilege
{
    /**
     * resolve returns DEFAULT_TYPE (0) for a null or unknown text type, so no text type maps to
     * it.
     */
    public static final int DEFAULT_TYPE = 0;
    public static final int ACTION_TYPE = 1;
    public static final int CODE_TYPE = 2;
    public static final int EMPGROUP_TYPE = 3;
    public static final int FILTER_TYPE = 4;
    public static final int FOLDER_TYPE = 5;
    public static final int FORM_TYPE = 6;
    public static final int PRODUCT_TYPE = 7;
    public static final int PROFILE_TYPE = 8;
    public static final int ROLE_TYPE = 9;
    public static final int SYSTEM_TYPE = 10;
    public static final int TABLE_TYPE = 11;
    public static final int TASK_TYPE = 12;
    public static final int USRGRP_TYPE = 13;
    public static final int VALUE_TYPE = 14;
    public static final int ADMPRD_TYPE = 15;
    public static final int DASHBOARD_TYPE = 16;

    /**
     * This table is shared by all instances and filled only by the constructor. Until at least one
     * privilege has been created, resolve finds nothing and returns DEFAULT_TYPE.
     */
    private static final Hashtable mapping_ = new Hashtable();

    /**
     * Create a privilege, (re)filling the shared text type mapping.
     */
    public WCBasePrivilege()
    {
        // Keys are exact and case sensitive, and some differ from the constant names: EMPGRP,
        // PRODCT and PROF. Each construction puts the same pairs again, so the table's contents
        // stay the same.
        mapping_.put("ACTION", new Integer(WCBasePrivilege.ACTION_TYPE));
        mapping_.put("CODE", new Integer(WCBasePrivilege.CODE_TYPE));
        mapping_.put("EMPGRP", new Integer(WCBasePrivilege.EMPGROUP_TYPE));
        mapping_.put("FILTER", new Integer(WCBasePrivilege.FILTER_TYPE));
        mapping_.put("FOLDER", new Integer(WCBasePrivilege.FOLDER_TYPE));
        mapping_.put("FORM", new Integer(WCBasePrivilege.FORM_TYPE));
        mapping_.put("PRODCT", new Integer(WCBasePrivilege.PRODUCT_TYPE));
        mapping_.put("PROF", new Integer(WCBasePrivilege.PROFILE_TYPE));
        mapping_.put("ROLE", new Integer(WCBasePrivilege.ROLE_TYPE));
        mapping_.put("SYSTEM", new Integer(WCBasePrivilege.SYSTEM_TYPE));
        mapping_.put("TABLE", new Integer(WCBasePrivilege.TABLE_TYPE));
        mapping_.put("TASK", new Integer(WCBasePrivilege.TASK_TYPE));
        mapping_.put("USRGRP", new Integer(WCBasePrivilege.USRGRP_TYPE));
        mapping_.put("VALUE", new Integer(WCBasePrivilege.VALUE_TYPE));
        mapping_.put("ADMPRD", new Integer(WCBasePrivilege.ADMPRD_TYPE));
        mapping_.put("DASHBOARD",
            new Integer(WCBasePrivilege.DASHBOARD_TYPE));
    }

    /**
     * Get the type of the privilege.
     *
     * @return int representing the type of the priviege.
     */
    public abstract int getType();

    /**
     * Get a textual description of the type of privilege.
     *
     * @return String reprenting the type of this privilige.
     */
    public abstract String getTextType();

    /**
     * Determines whether the given privilege is equivalent to this
     * privilege.
     *
     * @param basePriv privilege to compare to this privilege.
     *
     * @return boolean true if the two privilges are equivalent.
     */
    public abstract boolean isEquivalent(WCBasePrivilege basePriv);

    /**
     * Determines whether this privilege represents a group of privileges or
     * a single one.
     *
     * @return boolean return value when the subclass represents a group of
     * privileges.
     */
    public boolean isGroupPrivilege()
    {
        // Subclasses that stand for a group of privileges override this to return true.
        return (false);
    }

    /**
     * Determines whether the given privilege would give the caller
     * sufficient privilege to perform an operation.
     *
     * @param basePriv privilege to check against.
     *
     * @return boolean true if sufficient privilege.
     */
    public abstract boolean isSufficient(WCBasePrivilege basePriv);

    /**
     * Return a detailed printable representation of this object.
     *
     * @return Printable string.
     */
    public String toString()
    {
        // Gives output such as "<class>@<hash>: type=TABLE parms=a b ". Each parameter is followed
        // by a space. A null from getParms drops the parms part, but an empty array still prints
        // "parms=".
        StringBuffer sb = new StringBuffer(64);
        String[] parms;

        sb.append(super.toString());
        sb.append(":");
        sb.append(" type=");
        sb.append(getTextType());

        parms = getParms();
        if (parms != null)
        {
            sb.append(" parms=");
            for (int i = 0; i < parms.length; i++)
            {
                sb.append(parms[i]);
                sb.append(" ");
            }
        }

        return (sb.toString());
    }

    /**
     * Derived classes must give up their parameters in a String array.
     *
     * @return String[] array or parameters. A NULL return value represents
     * an empty parameter list.
     */
    protected String[] getParms()
    {
        // Returning null makes toString leave out the parms section.
        return (null);
    }

    /**
     * Resolve a text type to its numeric type constant.
     *
     * @param textType Text type to resolve.
     *
     * @return The type constant, or DEFAULT_TYPE when the text type is
     * null or unknown.
     */
    protected static int resolve(String textType)
    {
        // 0 is DEFAULT_TYPE, the result for a null or unmapped text type.
        int type = WCBasePrivilege.DEFAULT_TYPE;

        if (textType != null)
        {
            Integer i = (Integer)mapping_.get(textType);
            if (i != null)
            {
                type = i.intValue();
            }
        }

        return (type);
    }
}
