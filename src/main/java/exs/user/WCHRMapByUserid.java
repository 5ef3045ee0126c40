package exs.user;

import exs.db.WCDBFormat;
import exs.serv.WCCompany;
import exs.serv.WCCompanyFactory;
import exs.serv.WCServerException;

// WCHR map based on company id and user id (EMPID, compared in upper case)
public class WCHRMapByUserid extends WCHRMap {
    // User id (stored in upper case)
    private String userid_;
    // Company of the current thread
    private WCCompany company_;

    /**
     * Create a new employee map based on userid
     *
     * @param userid user id (converted to upper case)
     * @exception WCServerException if get of company fails
     */
    public WCHRMapByUserid(String userid) throws WCServerException {
        // Both sides are uppercased, since the where clause applies UPPER to EMPID, so the match
        // ignores case. A null userid throws here.
        userid_ = userid.toUpperCase();
        company_ = WCCompanyFactory.instance()
            .get(Thread.currentThread());
    }

    /**
     * Where clause for employee
     *
     * @return String where clause based upon userid
     * @exception WCServerException if bad query
     */
    public String getWhereClause() throws WCServerException {
        // For example, userid abc in company 5 gives COMPID=5 AND UPPER(EMPID)= followed by the
        // formatted ABC.
        StringBuffer where = new StringBuffer(64);
        where.append(WCHR.COMPID);
        where.append("=").append(company_.getId());
        where.append(" AND UPPER(").append(WCHR.EMPID).append(")=");
        where.append(WCDBFormat.textToDB(userid_));
        return where.toString();
    }

    /**
     * @return true if valid user map
     */
    public boolean isValidMap() {
        return (userid_.length()>0);
    }
}
