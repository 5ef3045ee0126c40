/*
 * Describes how WCCreditCard objects are loaded from the MCCARD table: the class name, column
 * list, table and database name tell the loader what to read, and the where clause picks the rows.
 * Which rows depends on the constructor used, either one card by its number or every card of one
 * employee in one country, all within the company bound to the constructing thread.
 */
package exs.user;

import exs.db.WCDBFormat;
import exs.serv.WCCompany;
import exs.serv.WCCompanyFactory;
import exs.serv.WCServerException;

/**
 * WCCreditCardMap is responsible for generating WCCreditCards objects.
 * This class is a wrapper for the populating StarObject
 * extension, mostly to hide the details of getting and setting object
 * members.
 */
public class WCCreditCardMap
    implements WCSimpleObjectMap
{
    private static final String[] COLS =
    {
        "COMPID", "CTYID", "EMPNO", "CARDNO", "CARDUSE", "CARDTYPE",
        "PROVIDER", "BILLCURR", "SOURCE", "LAST_UPDATE"
    };

    private String creditCardNo_;
    private String empNo_;
    private String countryCode_;
    /**
     * Protected so subclasses with their own constructors can set it; it is looked up for the
     * current thread, so a map belongs to the company of the thread that built it.
     */
    protected WCCompany company_;

    public WCCreditCardMap()
    {
    }

    public WCCreditCardMap(String creditCardNo)
        throws WCServerException
    {
        creditCardNo_ = creditCardNo;
        company_ = WCCompanyFactory.instance().get(Thread.currentThread());
    }

    public WCCreditCardMap(String empNo, String countryCode)
        throws WCServerException
    {
        // A null card number is what makes getWhereClause filter by employee and country instead
        // of by card.
        creditCardNo_ = null;
        empNo_ = empNo;
        countryCode_ = countryCode;
        company_ = WCCompanyFactory.instance().get(Thread.currentThread());
    }

    public String getObjectClassName()
    {
        return ("exs.user.WCCreditCard");
    }

    public String[] getSelectColumns()
    {
        return (COLS);
    }

    public String getDBName()
    {
        return (company_.getDBName());
    }

    public String getTableName()
    {
        return ("MCCARD");
    }

    public String getWhereClause()
        throws WCServerException
    {
        StringBuffer where = new StringBuffer(64);

        // Both branches limit rows to the current company first; only the second condition set
        // differs between the two selection modes.
        if (creditCardNo_ == null)
        {
            where.append("COMPID=");
            where.append(company_.getId());
            where.append(" AND EMPNO=");
            where.append(WCDBFormat.textToDB(empNo_));
            where.append(" AND CTYID=");
            where.append(WCDBFormat.textToDB(countryCode_));
        }
        else
        {
            where.append("COMPID=");
            where.append(company_.getId());
            where.append(" AND CARDNO=");
            where.append(WCDBFormat.textToDB(creditCardNo_));
        }

        return (where.toString());
    }
}
