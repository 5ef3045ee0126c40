package exs.user;

import exc.com.GRow;

/**
 * This class is responsible for holding the priviliges assocated with
 * table and field privileges.
 */
public abstract class WCDataPrivilege
    extends WCBasePrivilege
{
    /**
     * Names are stored trimmed. In isSufficient a name of "*" on the holding privilege covers any
     * required name.
     */
    private String name_;
    private boolean add_;
    private boolean update_;
    private boolean delete_;

    /**
     * Create a new privilege object given a GRow containing the privilege
     * data.
     *
     * @param row The GRow configuration information.
     */
    protected WCDataPrivilege(GRow row)
    {
        // Column 3 holds the name and column 4 the operator letters. Either being null throws
        // NullPointerException.
        name_ = row.getText(3).trim();
        setOperators(row.getText(4));
    }

    /**
     * Create a new privilege object.
     */
    public WCDataPrivilege()
    {
        // A privilege with an empty name, used as the required one in isSufficient, matches any
        // holder's name.
        this("");
    }

    /**
     * Create a new privilege object.
     *
     * @param name Name of the privilege.
     */
    public WCDataPrivilege(String name)
    {
        // A null name throws NullPointerException from trim.
        name_ = name.trim();
    }

    /**
     * Get the type of the privilege.
     *
     * @return int representing the type of the privilege.
     */
    public abstract int getType();

    /**
     * Get a textual description of the type of privilege.
     *
     * @return String reprenting the type of this privilige.
     */
    public abstract String getTextType();

    /**
     * Determines whether the caller can perform add operations.
     *
     * @return boolean true when caller is allowed to perform add
     * operations.
     */
    public final boolean canAdd()
    {
        return (add_);
    }

    /**
     * Determines whether the caller can perform update operations.
     *
     * @return boolean true when caller is allowed to perform an
     * update operations.
     */
    public final boolean canUpdate()
    {
        return (update_);
    }

    /**
     * Determines whether the caller can perform delete operations.
     *
     * @return boolean true when caller is allowed to perform an
     * delete operations.
     */
    public final boolean canDelete()
    {
        return (delete_);
    }

    /**
     * Sets privilige to allow add operations.
     *
     * @param add Whether add is on.
     */
    public final void setAdd(boolean add)
    {
        add_ = add;
    }

    /**
     * Sets privilige to allow update operations.
     *
     * @param update Whether update is on.
     */
    public final void setUpdate(boolean update)
    {
        update_ = update;
    }

    /**
     * Sets privilige to allow delete operations.
     *
     * @param delete Whether delete is on.
     */
    public final void setDelete(boolean delete)
    {
        delete_ = delete;
    }

    /**
     * This method determines whether the name and operations of the
     * given privilege match those of this privilege.
     *
     * @param basePriv privilege to compare to this privilege.
     *
     * @return boolean true if equivalent.
     */
    public boolean isEquivalent(WCBasePrivilege basePriv)
    {
        boolean fEquiv = false;

        // The cast assumes that every privilege reporting the same type is a WCDataPrivilege.
        if (basePriv.getType() == getType())
        {
            WCDataPrivilege priv = (WCDataPrivilege)basePriv;

            // The names must be equal exactly, with case, and all three operation flags must
            // match.
            fEquiv = name_.equals(priv.name_)
                && priv.canAdd() == add_
                && priv.canUpdate() == update_
                && priv.canDelete() == delete_;
        }

        return (fEquiv);
    }

    /**
     * This method determines if the calling privilege is enough to
     * do the operations allowed by the given privilege.
     *
     * @param basePriv privilege to compare to this privilege.
     *
     * @return boolean true if sufficient.
     */
    public boolean isSufficient(WCBasePrivilege basePriv)
    {
        boolean fSufficient = false;

        if (basePriv.getType() == getType())
        {
            WCDataPrivilege priv = (WCDataPrivilege)basePriv;

            // Each operation the required privilege allows must also be allowed here; extra
            // operations here do not matter. For example, if this is "ORDERS" with add and update,
            // a required "ORDERS" with update gives true, but one with delete gives false.
            fSufficient = (name_.equals(priv.name_) || name_.equals("*")
                    || priv.name_.length() == 0)
                && (!priv.canAdd() || add_)
                && (!priv.canUpdate() || update_)
                && (!priv.canDelete() || delete_);
        }

        return (fSufficient);
    }

    /**
     * Sets the operators field.
     *
     * @param s String containing the operators. The characters 'A', 'D'
     * and 'U' enable add, delete and update operations; other characters
     * are ignored.
     */
    protected void setOperators(String s)
    {
        // Letters only turn flags on and never clear them, so repeated calls combine. "AU" enables
        // add and update, and lowercase letters are ignored.
        char[] ca = s.toCharArray();

        for (int i = 0; i < ca.length; i++)
        {
            switch(ca[i])
            {
                case 'A':
                    add_ = true;
                    break;
                case 'D':
                    delete_ = true;
                    break;
                case 'U':
                    update_ = true;
                    break;
                default:
            }
        }
    }
}
