/*
 * Product privilege that always reports PRODUCT_TYPE, built from a row or from the "PRODCT" text
 * with optional parameters.
 */
package exs.user;

import exc.com.GRow;

public class WCProductPrivilege extends WCPrivilegeImpl {
	
	protected WCProductPrivilege(GRow row) {
		super(row);
	}
	
	public WCProductPrivilege() {
		super("PRODCT");
	}
	
	public WCProductPrivilege(String parm) {
		super("PRODCT", parm);
	}

	public WCProductPrivilege(String[] parms) {
		super("PRODCT", parms);
	}
	
	public int getType() {
		return WCBasePrivilege.PRODUCT_TYPE;
	}
	
	public boolean isSufficient(WCBasePrivilege check) {
		
		boolean fOkay = false;

		// a check without parameters is satisfied by any product privilege
		if (WCBasePrivilege.PRODUCT_TYPE == check.getType())
		        if ( check.getParms() != null )
				fOkay = isEquivalent(check);
			else
				fOkay = true;
				
		return fOkay;
	}
}
