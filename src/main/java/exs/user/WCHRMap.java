package exs.user;

import exs.db.WCDBFormat;
import exs.serv.WCCompany;
import exs.serv.WCCompanyFactory;
import exs.serv.WCServerException;

/**
 * Maps one MCHR row in the current thread's company, keyed by employee number and country code.
 */
public class WCHRMap implements WCSimpleObjectMap {
    // Constants
    private static final String USA = "USA";
    
    // WCSimpleObjectMap specific
    private static final String[] COLS =
    {WCHR.COMPID, WCHR.CTYID, WCHR.EMPNO,
        WCHR.EMPFIRST, WCHR.EMPMIDDLE, WCHR.EMPLAST,
        WCHR.EMPSSNO, WCHR.EMPID, WCHR.EMPTYPE,
        WCHR.MGRCTYID, WCHR.MGRNO, WCHR.PHONENUMBER,
        WCHR.EMAIL, WCHR.ACCTCTR, WCHR.WORKLOC,
        WCHR.ORG1, WCHR.ORG2, WCHR.ORG3,
        WCHR.ORG4, WCHR.ORG5, WCHR.OPENTEXT1,
        WCHR.OPENTEXT2, WCHR.OPENTEXT3, WCHR.OPENTEXT4,
        WCHR.OPENTEXT5, WCHR.COASEGS, WCHR.SOURCE,
        WCHR.LAST_UPDATE, WCHR.BANKACCOUNT, WCHR.BANKROUTING,
        WCHR.BANKACCTTYPE};
    
    // Employee Number
    private String empNo_;
    // Country code
    private String countryCode_;
    // Company of the current thread
    private WCCompany company_;
    
    /**
     * Create a new employee map
     */
    public WCHRMap() throws WCServerException {
        // Empty keys give a map that isValidMap rejects. Subclasses reach this constructor through
        // their implicit super() call.
        this("","");
    }
    
    /**
     * Create a new employee map
     *
     * @param empNo employee number
     * @param countryCode country code
     * @exception WCServerException if get of company fails
     */
    public WCHRMap(String empNo, String countryCode)
        throws WCServerException {
        // Trimmed so that blank-padded keys count as empty. A null key throws
        // NullPointerException.
        empNo_ = empNo.trim();
        countryCode_ = countryCode.trim();
        // The company is taken from the calling thread once, at construction. Using the map from
        // another thread keeps this company.
        company_ =
            WCCompanyFactory.instance().get(Thread.currentThread());
    }
    
    /**
     * Return exs.user.WCHR object
     *
     * @return String fully qualified package and class name (exs.user.WCHR)
     */
    public String getObjectClassName() {
        return "exs.user.WCHR";
    }
    
    /**
     * Return the list of selected columns
     *
     * @return String array of column names
     */
    public String[] getSelectColumns() {
        return COLS;
    }
    
    /**
     * Get the database name
     *
     * @return String name of database
     */
    public String getDBName() {
        return company_.getDBName();
    }
    
    /**
     * Return the table name
     *
     * @return String name of table
     */
    public String getTableName() {
        return "MCHR";
    }
    
    /**
     * @return true if valid user map
     */
    public boolean isValidMap() {
        // Both keys must be non-empty after trimming.
        return (empNo_.length()>0&&countryCode_.length()>0);
    }
    
    /**
     * Where clause for employee
     *
     * @return String where clause based upon company, employee number &
     * country code
     * @exception WCServerException if bad query
     */
    public String getWhereClause() throws WCServerException {
        // Produces, for example, COMPID=5 AND EMPNO=... AND CTYID=..., with the company id as a
        // bare number and the text keys formatted by WCDBFormat.textToDB.
        StringBuffer where = new StringBuffer(64);
        where.append(WCHR.COMPID);
        where.append("=").append(company_.getId());
        where.append(" AND ").append(WCHR.EMPNO).append("=");
        where.append(WCDBFormat.textToDB(empNo_));
        where.append(" AND ").append(WCHR.CTYID).append("=");
        where.append(WCDBFormat.textToDB(countryCode_));
        return where.toString();
    }
}
