/*
 * Declares each column of the human resources table as a string constant equal to the column's own
 * name. WCHRMap uses them as its select list and names this class as the object to build, and its
 * subclasses match rows on COMPID plus either EMPNO with CTYID, EMPSSNO, or EMPID.
 */
package exs.user;

// Contains all columns in human resources table
public class WCHR extends WCSimpleObject {
    // Database fields
    public static final String COMPID = "COMPID";
    /**
     * CTYID is paired with EMPNO in WCHRMap's where clause to select one employee within a
     * company.
     */
    public static final String CTYID = "CTYID";
    public static final String EMPNO = "EMPNO";
    public static final String EMPFIRST = "EMPFIRST";
    public static final String EMPMIDDLE = "EMPMIDDLE";
    public static final String EMPLAST = "EMPLAST";
    public static final String EMPSSNO = "EMPSSNO";
    /**
     * WCHRMapByUserid compares UPPER(EMPID) with an upper-cased user id, so matching ignores case.
     */
    public static final String EMPID = "EMPID";
    public static final String EMPTYPE = "EMPTYPE";
    public static final String MGRCTYID = "MGRCTYID";
    public static final String MGRNO = "MGRNO";
    public static final String PHONENUMBER = "PHONENUMBER";
    public static final String EMAIL = "EMAIL";
    public static final String ACCTCTR = "ACCTCTR";
    public static final String WORKLOC = "WORKLOC";
    public static final String ORG1 = "ORG1";
    public static final String ORG2 = "ORG2";
    public static final String ORG3 = "ORG3";
    public static final String ORG4 = "ORG4";
    public static final String ORG5 = "ORG5";
    public static final String OPENTEXT1 = "OPENTEXT1";
    public static final String OPENTEXT2 = "OPENTEXT2";
    public static final String OPENTEXT3 = "OPENTEXT3";
    public static final String OPENTEXT4 = "OPENTEXT4";
    public static final String OPENTEXT5 = "OPENTEXT5";
    public static final String COASEGS = "COASEGS";
    public static final String SOURCE = "SOURCE";
    public static final String LAST_UPDATE = "LAST_UPDATE";
    /**
     * WCHRMap's select list puts BANKACCOUNT before BANKROUTING, so column order there differs
     * from the order declared here.
     */
    public static final String BANKROUTING = "BANKROUTING";
    public static final String BANKACCOUNT = "BANKACCOUNT";
    public static final String BANKACCTTYPE = "BANKACCTTYPE";
}
