/*
 * Profile privilege whose parameters are a profile type and an instance; it reports PROFILE_TYPE
 * and "PROF" whatever text its constructors pass up.
 */
package exs.user;

import exc.com.GRow;
import exc.com.WCUtil;

public class WCProfilePrivilege extends WCPrivilegeImpl {
	
	protected WCProfilePrivilege(GRow row) {
		super(row);
	}
	
	public WCProfilePrivilege() {
		super("PRODCT");
	}
	
	public WCProfilePrivilege(String parm) {
		super("PRODCT", parm);
	}

	public WCProfilePrivilege(String[] parms) {
		super("PRODCT", parms);
	}
		
	public WCProfilePrivilege(String profType, String profInst) {
		// The instance is run through WCUtil.padLeft with width 3 and '0' before it is stored.
		super("PRODCT", profType, WCUtil.padLeft(profInst, 3, '0'));
	}
	
	public int getType() {
		return WCBasePrivilege.PROFILE_TYPE;
	}
	
	public String getTextType() {
		return "PROF";
	}
	
	public boolean isSufficient(WCBasePrivilege check) {
		
		boolean fOkay = false;

		if (WCBasePrivilege.PROFILE_TYPE == check.getType()) {
        
			// A profile-type check that is not a WCPrivilegeImpl passes without comparing
			// parameters.
			if (check instanceof WCPrivilegeImpl) {
				
				WCPrivilegeImpl priv = (WCPrivilegeImpl)check;
				
				if (priv.parms_ != null && parms_ != null) {

					// "*" in this privilege matches any profile type or instance
					if (parms_.length >= 2 && priv.parms_.length >= 2)
						
						fOkay = (parms_[0].equals(priv.parms_[0]) || parms_[0].equals("*"))
								&& (parms_[1].equals(priv.parms_[1]) || parms_[1].equals("*"));
					else
						fOkay = isEquivalent(check);
				}
					
			} else
				fOkay = true;
			
		}
        
		return fOkay;
	}

}
