package exs.user;

import exc.com.GRow;

/**
 * System Privilege
 */
public class WCSystemPrivilege extends WCPrivilegeImpl {

	protected WCSystemPrivilege(GRow row) {
		super(row);
	}

	public WCSystemPrivilege() {
		super("SYSTEM");
	}

	/**
	 * textType is ignored; the type is always SYSTEM.
	 */
	public WCSystemPrivilege(String textType, String parm) {
		super("SYSTEM", parm);
	}

	public WCSystemPrivilege(String textType, String[] parms) {
		super("SYSTEM", parms);
	}

	public int getType() {
		return WCBasePrivilege.SYSTEM_TYPE;
	}
	
	/**
	 * Check parms must be a prefix of this privilege's parms; an empty check array passes, while
	 * null parms here fail any check that has parms.
	 */
	public boolean isSufficient(WCBasePrivilege check) {
		// Every parm of the check must equal the parm at the same position (case-sensitive).
		boolean fOkay = false;
		// Only type 10 checks are ever satisfied.
		if (WCBasePrivilege.SYSTEM_TYPE == check.getType()) {
			String[] checkParms = check.getParms();
			
			if (checkParms != null && checkParms.length > 0) 
			{
				if (null != parms_)
				{
					fOkay = true; 
					for (int i = 0; i < checkParms.length; i++) {
						if (i >= parms_.length || !parms_[i].equals(checkParms[i])) {
							fOkay = false;
							break;
						}
					}
				}
			}
			// If the check has no parms, any system privilege is sufficient
			else fOkay = true;
		}
		return fOkay;
    }

}
