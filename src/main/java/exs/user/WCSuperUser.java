/*
 * Represents a user with unrestricted access: every company, object and privilege check passes.
 * Its groups are the ADMIN and CMPADM groups of all companies plus the system company's
 * SYS$CMPADM. The constructor uppercases the id and runs init. If init fails, only SA survives,
 * with no companies, and getGroupsGRow then builds a fixed privilege tree instead of the inherited
 * one. The profile and language code come from a synthetic directory entry for sa that is built
 * once and cached.
 */
package exs.user;

import exc.com.GRow;
import exc.com.WCBufferException;
import exc.com.WCBufferedStream;

import exs.dir.WCDirAttribute;
import exs.dir.WCDirEntry;
import exs.serv.WCCompany;
import exs.serv.WCCompanyFactory;
import exs.serv.WCCompanyGroups;
import exs.serv.WCData;
import exs.serv.WCLogger;
import exs.serv.WCProfile;
import exs.serv.WCServerException;

import java.util.Enumeration;
import java.util.Vector;

public class WCSuperUser extends WCUser {
	/**
	 * Paired by index with MCPRIV_PRIVS: ACTIVITY uses VIEWACTV, VIEW_LOG uses VIEWLOG and SERVER
	 * uses CFGSERV. The fallback loop walks this array's length, so both arrays must stay the same
	 * size.
	 */
	private static final String[] MCPRIV_NAMES = { "ACTIVITY", "VIEW_LOG", "SERVER" };
    private static final String[] MCPRIV_PRIVS = { "VIEWACTV", "VIEWLOG", "CFGSERV" };

    /**
     * Set only after init completes; getGroupsGRow uses it to choose between the inherited tree
     * and the fixed fallback.
     */
    private boolean fInitSuccessful_ = false;

	private String langCode_ = null;

    public WCSuperUser(String userid) throws WCServerException {
        // Uppercasing lets an id given as "sa" match the "SA" check in the catch block.
        userid_ = userid.toUpperCase();
        try {
            init();
            fInitSuccessful_ = true;
        }
        // The SA user is not rejected when initialisation fails
        catch (Exception e) {
            WCLogger.errorLog(this, e.getMessage()); // log the error
            if (userid_.equals("SA")) {
                // SA continues without any companies
                companies_ = new int[0];
            } else {
            	
                // but throw the exception for others
                throw new WCServerException(e.getMessage());
            }
        }
    }

    public boolean canAccessCompany(int companyId) {
        // Yes, I can access any...
        return true;
    }

    public boolean hasAccess(WCData objectToAccess) throws WCServerException {
        // Yes, I can access any...
        return true;
    }

    public boolean isPrivileged(String actionToLookFor, String[] parms) throws WCServerException {
        return true;
    }

    public int getCompanyId() {
        return 0;
    }

    public WCDirEntry getDirEntry() throws WCServerException {
    	return null;
    }

    /**
     * Builds one row per company, in the factory's enumeration order, with no filtering by group.
     */
    public GRow getCompanyGRows() throws WCServerException {
        GRow companyRows = new GRow();
        Enumeration e = WCCompanyFactory.instance().getList();
        while (e.hasMoreElements()) {
            WCCompany company = (WCCompany)e.nextElement();
            companyRows.addRow(company.toGRow());
        }
        return companyRows;
    }

    public GRow getGroupsGRow() throws WCServerException {
        if (fInitSuccessful_)
            return super.getGroupsGRow();
        // Fallback tree: the user row holds a company row "default" with number 0. Slot 1 of that
        // row holds the groups row, which holds one group. That group has one row per privilege
        // with name, "SYSTEM" and code, e.g. ACTIVITY, SYSTEM, VIEWACTV.
        GRow result = new GRow(userid_);			// Row for User
        GRow company = new GRow("default");			// Dummy row for company
        company.setNumber(0, 0.0);
        result.addRow(company);
        GRow groups = new GRow();					// Row for groups
        company.setRow(1, groups);
        GRow defaultGroup = new GRow();				// Row for group
        groups.addRow(defaultGroup);
        for (int i = 0; i < MCPRIV_NAMES.length; i++) {
	        GRow priv = new GRow();				// Row for the privilege
    	    priv.setText(0, MCPRIV_NAMES[i]);
        	priv.setText(1, "SYSTEM");
        	priv.setText(2, MCPRIV_PRIVS[i]);
        	defaultGroup.addRow(priv);
        }
        return result;
    }

    protected WCGroup[] getGroupsFromGRows(GRow groupRows) throws WCServerException {
        // groupRows is not read; the groups come from the company factory. Companies lacking an
        // ADMIN or CMPADM group are simply skipped.
        WCCompanyFactory companyFactory = WCCompanyFactory.instance();
        Vector tempGroups = new Vector();
        Enumeration e = companyFactory.getList();
        while (e.hasMoreElements()) {
            WCCompany company = (WCCompany)e.nextElement();
            WCCompanyGroups companyGroups = company.getGroups();
            // Find the company ADMIN group
            WCGroup adminGroup = companyGroups.getGroup("ADMIN");
            if (adminGroup != null)
                tempGroups.addElement(adminGroup);
            adminGroup = companyGroups.getGroup("CMPADM");
            if (adminGroup != null)
                tempGroups.addElement(adminGroup);
        }
	// Get the system administrator group of the system company.
	WCGroup adminGroup = companyFactory.get(WCCompany.SYSTEM_COMPANY_ID).getGroups().getGroup("SYS$CMPADM");
        if (adminGroup != null)
            tempGroups.addElement(adminGroup);
        // Now construct the array of groups with size = size of vector...
        WCGroup[] groups = new WCGroup[tempGroups.size()];
        // copyInto keeps the collection order: each company's ADMIN then CMPADM, and SYS$CMPADM
        // last.
        tempGroups.copyInto(groups);
        return groups;
    }

    public String getLangCode() throws WCServerException {
    	try {
			// The code is cached only once it is found. If the profile has no data or parsing
			// fails, langCode_ stays null, the read is retried on the next call, and EN_US is
			// returned meanwhile.
			if (langCode_ == null)
				{
				WCProfile profile = getProfile();
				byte[] data = profile.getProfile();
				if (data != null) {
					WCBufferedStream stream = new WCBufferedStream();
					stream.setBuffer(data);
					GRow profRow = new GRow(stream);
					// The profile row keeps the language code at text index 17.
					langCode_ = profRow.getText(17);
					}
				}
		} catch (WCBufferException e) {
			// Buffer errors are logged rather than thrown, so the caller still gets the EN_US
			// default.
			WCLogger.errorLog(this, "getLangCode: " + e.getMessage());
		}
		
		return (langCode_ != null) ? langCode_ : "EN_US";
    }

	public WCProfile getProfile() throws WCServerException {
		if (profile_ == null)
    	{
    		// Built on first use from fixed attributes (userid sa, uid sa, compid 0) and kept in
    		// profile_ for later calls.
    		WCDirEntry entry = new WCDirEntry();
    		entry.add(new WCDirAttribute("userid", "sa"));
    		entry.add(new WCDirAttribute("uid", "sa"));
    		entry.add(new WCDirAttribute("compid", "0"));
    		profile_ = new WCProfile(entry);
    	}
    	
    	
		return profile_;
	}
	
	
	// The superuser gets every company
    protected int[] getCompanies(WCGroup[] eGroups) {
    	// eGroups is not consulted, so the ids follow the factory's current company list rather
    	// than group membership.
    	return WCCompanyFactory.instance().getListOfCompanyIds();
    }
}
