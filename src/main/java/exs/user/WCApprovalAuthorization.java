package exs.user;

import exc.com.GRow;
import exc.com.WCUtil;

/**
 * Wrapper class around the simple object associated with the MCAPPRAUTH
 * view.
 */
public class WCApprovalAuthorization
    extends WCSimpleObject
{
    private double maxAmount_;
    private String currency_;
    private String organization_;
    private String flag_;

    protected void fromGRow(GRow row, WCSimpleObjectMap map)
    {
        // The superclass call runs first so that the getValue calls below read from the values it
        // has just loaded.
        super.fromGRow(row, map);

        // Only the maximum amount is converted to a number; the other fields keep their column
        // text.
        maxAmount_ = WCUtil.str2double(getValue("MAXAMOUNT"));
        currency_ = getValue("PAYCURR");
        organization_ = getValue("ORGANIZATION");
        flag_ = getValue("APPRFLAG");
    }

    /**
     * Get the flag field.
     *
     * @return a String representing the approval flag associated with
     * this item.
     */
    public String getFlag()
    {
        return (flag_);
    }

    /**
     * Check whether an expense may be approved under this authorization.
     * Currently no expense is ever authorized.
     *
     * @param totalExp The total amount of the expense being approved.
     * @param currCode The 3-character currency code.
     * @param org      The organization to which the expense belongs.
     *
     * @return always false.
     */
    public boolean isAuthorized(double totalExp,
        String currCode, String org)
    {
        boolean rc = false;

        return (rc);
    }
}
