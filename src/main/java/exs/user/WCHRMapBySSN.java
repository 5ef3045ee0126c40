package exs.user;

import exs.db.WCDBFormat;
import exs.serv.WCCompany;
import exs.serv.WCCompanyFactory;
import exs.serv.WCServerException;

/**
 * Looks up an MCHR row by SSN within the current thread's company.
 */
public class WCHRMapBySSN extends WCHRMap {
    // Social Security Number
    private String empSSNo_;
    // Company of the current thread
    private WCCompany company_;
    
    /**
     * Create a new employee map based on SSN
     *
     * @param empSSNo employee social security number
     * @exception WCServerException if get of company fails
     */
    public WCHRMapBySSN(String empSSNo) throws WCServerException {
        // The implicit WCHRMap() call has already set the parent's keys to empty strings and
        // fetched its own company, which getDBName uses. The SSN is not trimmed, and a null SSN
        // throws in isValidMap.
        empSSNo_ = empSSNo;
        company_ = WCCompanyFactory.instance()
            .get(Thread.currentThread());
    }
    
    /**
     * Where clause for employee
     *
     * @return String where clause based upon SSN
     * @exception WCServerException if bad query
     */
    public String getWhereClause() throws WCServerException {
        StringBuffer where = new StringBuffer(64);
        where.append(WCHR.COMPID);
        where.append("=").append(company_.getId());
        where.append(" AND ").append(WCHR.EMPSSNO).append("=");
        where.append(WCDBFormat.textToDB(empSSNo_));
        return where.toString();
    }
    
    /**
     * @return true if valid user map
     */
    public boolean isValidMap() {
        return (empSSNo_.length()>0);
    }
}
