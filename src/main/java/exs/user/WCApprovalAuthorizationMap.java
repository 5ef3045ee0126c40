package exs.user;

import exs.db.WCDBFormat;
import exs.serv.WCCompany;
import exs.serv.WCCompanyFactory;
import exs.serv.WCServerException;

/**
 * WCApprovalAuthorizationMap describes how WCApprovalAuthorization objects
 * are loaded from the MCAPPRAUTH table for one employee and country.
 */
public class WCApprovalAuthorizationMap
    implements WCSimpleObjectMap
{
    private static final String[] COLS =
    {
        "COMPID", "CTYID", "EMPNO", "APPRFLAG", "PAYCURR", "MAXAMOUNT",
        "ORG1", "ORG2", "ORG3", "ORG4", "ORG5", "SOURCE", "LAST_UPDATE"
    };

    private String empNo_;
    private String countryCode_;
    private WCCompany company_;

    public WCApprovalAuthorizationMap(String empNo, String countryCode)
        throws WCServerException
    {
        empNo_ = empNo;
        countryCode_ = countryCode;
        // The company comes from the calling thread when the map is built, and every later call
        // uses that company whatever thread makes it.
        company_ = WCCompanyFactory.instance().get(Thread.currentThread());
    }

    public String getObjectClassName()
    {
        return ("exs.user.WCApprovalAuthorization");
    }

    public String[] getSelectColumns()
    {
        return (COLS);
    }

    public String getDBName()
    {
        return (company_.getDBName());
    }

    /**
       * Get the root table name from which we can query.
       *
       * @return Table name representing a view of the MCAPPRAUTH table.
       */
    public String getTableName()
    {
        return ("MCAPPRAUTH");
    }

    /**
     * Get the where clause necessary to get the query to give us the
     * result we expect.
     *
     * @return String which contains the where clause.
     */
    public String getWhereClause()
        throws WCServerException
    {
        // The result has the form COMPID=<company id> AND EMPNO=<employee> AND CTYID=<country>.
        // The company id is appended as is, and the two text values go through
        // WCDBFormat.textToDB.
        StringBuffer where = new StringBuffer(64);

        where.append("COMPID=");
        where.append(company_.getId());
        where.append(" AND EMPNO=");
        where.append(WCDBFormat.textToDB(empNo_));
        where.append(" AND CTYID=");
        where.append(WCDBFormat.textToDB(countryCode_));

        return (where.toString());
    }
}
