package exs.user;

import exc.com.GRow;

/**
 * Wrapper class around the StarObject associated with the MCCARD view.
 * It augments StarObject with a method to convert the current object to a
 * GRow.
 */
public class WCCreditCard
    extends WCSimpleObject
{
    /**
     * These are the column names used with getValue. They match the select columns of
     * WCCreditCardMap.
     */
    public static final String COMPID = "COMPID";
    public static final String CTYID = "CTYID";
    public static final String EMPNO = "EMPNO";
    public static final String CARDNO = "CARDNO";
    public static final String CARDUSE = "CARDUSE";
    public static final String CARDTYPE = "CARDTYPE";
    public static final String PROVIDER = "PROVIDER";
    public static final String BILLCURR = "BILLCURR";
    public static final String SOURCE = "SOURCE";
    public static final String LAST_UPDATE = "LAST_UPDATE";

    /**
     * Convert the current object into a GRow.
     *
     * @return GRow containing the data associated with the this object.
     */
    public GRow toGRow()
    {
        // The row carries only the card type in column 0 and the card number in column 1. No other
        // value is copied.
        GRow row = new GRow();

        row.setText(0, getValue(CARDTYPE));
        row.setText(1, getValue(CARDNO));

        return (row);
    }
}
