/*
 * Selects credit cards by employee SSN alone, matched against EMPNO within the current thread's
 * company and with no country filter; the implicit no-argument parent constructor leaves the
 * parent's fields unset, so company_ is assigned here.
 */
package exs.user;

import exs.db.WCDBFormat;
import exs.serv.WCCompanyFactory;
import exs.serv.WCServerException;

/**
 * WCCreditCardMapSSN selects WCCreditCard objects by the employee SSN,
 * which is matched against the EMPNO column.
 */
public class WCCreditCardMapSSN
    extends WCCreditCardMap
{
    private String empSSN_;

    public WCCreditCardMapSSN(String empSSN)
        throws WCServerException
    {
        empSSN_ = empSSN;
        company_ = WCCompanyFactory.instance().get(Thread.currentThread());
    }

    public String getWhereClause()
        throws WCServerException
    {
        StringBuffer where = new StringBuffer(64);

        where.append("COMPID=");
        where.append(company_.getId());
        where.append(" AND EMPNO=");
        where.append(WCDBFormat.textToDB(empSSN_));

        return (where.toString());
    }
}
