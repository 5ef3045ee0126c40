/*
 * Holds a privilege's type, its text form and an ordered parameter list, and answers two
 * questions: isEquivalent for an exact match and isSufficient for whether this privilege covers a
 * requested one. Every constructor ends in init, which derives the numeric type from the text.
 */
package exs.user;

import exc.com.GRow;

import exs.cfg.MC;

public class WCPrivilegeImpl extends WCBasePrivilege {
	
	private int    type_;
	private String textType_;
	protected String[] parms_;
	


	protected WCPrivilegeImpl(GRow row) {

		int count = 0;
		String[] sa = null;
		
		// parameters occupy columns 3..7 and end at the first empty one
		for (int i=MC.PRV_PARM1; i <= MC.PRV_PARM5; i++)
			if (row.getText(i).length() == 0)
				break;
			else
				count++;
				
		// e.g. PARM1 "A", PARM2 "B" and an empty PARM3 give {"A","B"}; with no parameters parms_
		// stays null.
		if (count > 0) {
		
			sa = new String[count];
			
			int j = 0;
			for (int i=MC.PRV_PARM1; i < MC.PRV_PARM1+count; i++)
				sa[j++] = row.getText(i);
		}
		
		init(row.getText(MC.PRV_TYPE), sa);
	}

	public WCPrivilegeImpl(String textType) {
		init(textType, null);
	}
	
	public WCPrivilegeImpl(String textType, String parm) {
		String[] parms = null;
		// A null parm gives a null array, not a one-element array.
		if (parm != null) {
			parms = new String[1];
			parms[0] = parm;
		}
		init(textType, parms);
	}
		
	public WCPrivilegeImpl(String textType, String parm1, String parm2) {
		
		// Nulls become "", so this form always has exactly two parameters.
		String[] parms = new String[2];
		
		if (parm1 != null)
			parms[0] = parm1;
		else
			parms[0] = "";
			
		if (parm2 != null)
			parms[1] = parm2;
		else
			parms[1] = "";
		
		init(textType, parms);
	}

	public WCPrivilegeImpl(String textType, String[] parms) {
		
		init(textType, parms);
	}
	
	public String[] getParms() {
		return parms_;
	}
	
	public int getType() {
		return type_;
	}
	
	public String getTextType() {
		return textType_;
	}
	
	public boolean isEquivalent(WCBasePrivilege check) {
		
		boolean fEquiv = false;
		
		// Either the numeric or the text type may match; the parameters must then agree in length
		// and order. Two null lists count as equal, while one null list does not.
		if (getType() == check.getType() 
			|| getTextType().equals(check.getTextType())) {

			String[] checkParms = check.getParms();

			if (parms_ != null && checkParms != null) {

				if (parms_.length == checkParms.length) {

					fEquiv = true;
					for (int i=0; i < parms_.length; i++)
						if (!parms_[i].equals(checkParms[i])) {
							fEquiv = false;
							break;
						}            
				}

			} else if (parms_ == null && checkParms == null)
				fEquiv = true;
		}                
		return fEquiv;
	}

	public boolean isSufficient(WCBasePrivilege check) {
		
		boolean fOkay = false;
		
		if (getType() == check.getType()) {
		
			String[] checkParms = check.getParms();
				
			if (parms_ != null && checkParms != null) {

				// This privilege's parameters must start with the check's: {"SYSTEM","HELP_DESK"}
				// covers {"SYSTEM"} but not the reverse. Two null lists give false here.
				if (parms_.length >= checkParms.length) {

					fOkay = true;
					for (int i=0; i < checkParms.length; i++)
						if (!parms_[i].equals(checkParms[i])) {
							fOkay = false;
							break;
						}
				}
			} else if (parms_ == null && checkParms == null)
				fOkay = false;
		}
		
		return fOkay;
	}


	private void init(String textType, String[] parms) {
		
		textType_ = textType;
		type_     = WCBasePrivilege.resolve(textType);
		parms_    = parms;
	}
}
