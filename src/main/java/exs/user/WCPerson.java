/*
 * Lazily assembles a person's HR record and the data that hangs off it: credit cards, approval
 * authorizations and profile-based settings, each loaded on first request and cached on the
 * instance. getHR is the root, and the other getters return empty results or throw when no HR row
 * matches the map. synchronizeDirEntry copies HR fields into a directory entry, and toRegRow fills
 * a registration row, with nested form rows, from the HR record, the language and the approval
 * flags.
 */
package exs.user;

import exc.com.GRow;

import exs.dir.WCDirAttribute;
import exs.dir.WCDirEntry;
import exs.serv.WCConfigTableData;
import exs.serv.WCProfileData;
import exs.serv.WCServerException;

import java.util.Vector;

// 
// This class represents a person as determined by the HR table.

public class WCPerson {

	/**
	 * Index of the custom sub-row within a registration row; ALLFORMS is the index of the
	 * all-forms row inside it, and the other ALLFORMS_ constants are field indexes within that
	 * row.
	 */
	public static final int CUSTOM = 20;
	
	public static final int  ALLFORMS = 1;
	public static final int  ALLFORMS_OPEN = 1;
	public static final int  ALLFORMS_PHONE = 2; 
	public static final int  ALLFORMS_WORKLOC = 3;
	public static final int  ALLFORMS_COASEGS = 4;
	
	// Directory attributes and the HR fields they are synchronized from, matched by index.
	private static final String[] DIR_SYNCH_ATTRS   = {"firstname", "middleinit", "lastname", "email", "uinfo", "ctyid"};
	private static final String[] HRDIR_SYNCH_ATTRS = {"EMPFIRST", "EMPMIDDLE", "EMPLAST", "EMAIL", "PHONENUMBER", "CTYID"};

	protected WCHR hr_;
	protected Vector cards_;
	protected Vector apprAuths_;
	protected WCUserProfileMap profileMap_;
	protected WCHRMap hrMap_;


	protected WCPerson(WCHRMap hrMap) {
		hrMap_ = hrMap;
	}

	public WCHR getHR() throws WCServerException {
		// An empty lookup leaves hr_ null, so later calls query again; only a single match is
		// cached.
		if (hr_ == null && hrMap_.isValidMap()) {
			Vector result = WCSimpleObjectHelper.instantiate(hrMap_);
			int size = result.size();
			if (size == 1) {
				hr_ = (WCHR) result.elementAt(0);
			} else if (size > 1) {
				// More than one matching HR row raises 5018 instead of picking one.
				throw new WCServerException("", 5018);
			}
		}
		return hr_;
	}


	public Vector getCreditCards( ) throws WCServerException {
		if (cards_ == null) {
			WCHR hr = getHR();
			if (hr != null) {
				WCCreditCardMap cardMap = new WCCreditCardMap(hr.getValue("EMPNO"), hr.getValue("CTYID"));
				cards_ = WCSimpleObjectHelper.instantiate(cardMap);
			} else {
				cards_ = new Vector(0);
			}
		}
		return cards_;
	}
	
	public Vector getCreditCardsBySSN( ) throws WCServerException {
		// Shares cards_ with getCreditCards, so whichever lookup runs first decides what both
		// methods return for this instance.
		if (cards_ == null) {
			WCHR hr = getHR();
			if (hr != null) {
				WCCreditCardMap cardMap = new WCCreditCardMapSSN(hr.getValue("EMPSSNO"));
				cards_ = WCSimpleObjectHelper.instantiate(cardMap);
			} else {
				cards_ = new Vector(0);
			}
		}
		return cards_;
	}

	public boolean ownsCreditCard(String creditCardNo) throws WCServerException {
		boolean fOwnsCard = false;
		Vector cards = getCreditCards();
		for (int i = 0; i < cards.size(); i++) {
			WCCreditCard card = (WCCreditCard) cards.elementAt(i);
			if (card.getValue("CARDNO").equals(creditCardNo)) {
				fOwnsCard = true;
				break;
			}
		}
		return fOwnsCard;
	}

	public Vector getApprovalAuthorizations() throws WCServerException {
		if (apprAuths_ == null) {
			WCHR hr = getHR();
			if (hr != null) {
				WCApprovalAuthorizationMap apprAuthMap = new WCApprovalAuthorizationMap(hr.getValue("EMPNO"), hr.getValue("CTYID"));
				apprAuths_ = WCSimpleObjectHelper.instantiate(apprAuthMap);
			} else {
				apprAuths_ = new Vector(0);
			}
		}
		return apprAuths_;
	}

	public String getLanguage() throws WCServerException {
		String lang = "EN_US";
		if (getHR() != null) {
			// The country profile's SYSCFG table supplies LANG, and EN_US is kept when the table
			// or the entry is missing; a missing CTY profile throws 3600 and a missing HR record
			// throws 5017.
			WCProfileData profile = getProfileMap().getProfileData("CTY");
			if (profile != null) {
				WCConfigTableData syscfg = (WCConfigTableData) profile.get("SYSCFG", "TABLE");
				if (syscfg != null) {
					lang = syscfg.getConfigValue("LANG");
					if (lang == null) {
						lang = "EN_US";
					}
				}
				return lang;
			} else {
				throw new WCServerException("CTY", 3600);
			}
		} else {
			throw new WCServerException("", 5017);
		}
	}

	public Vector getOrderedProfiles(WCUserProfileMapHandler handler) throws WCServerException {
		return getProfileMap().getOrderedProfiles(handler);
	}


    /**
     * This method synchronizes the directory entry attributes with the HR data.  This is
     * required to bring the directory data into synch with changes made in HR.
     */
    public boolean synchronizeDirEntry(WCDirEntry entry) throws WCServerException {
    
		boolean fSynch = false;
		
		WCHR hr = getHR();

		if (hr != null) {

			for (int i=0; i < DIR_SYNCH_ATTRS.length; i++) {
				
                WCDirAttribute attr   = entry.get(DIR_SYNCH_ATTRS[i]);
				String         hrValue = hr.getValue(HRDIR_SYNCH_ATTRS[i]);
                
                // An empty HR value never clears a directory attribute; the return value reports
                // whether any attribute changed.
                if (!attr.getValue().equals(hrValue) && hrValue.length() > 0) {
					
                    attr.setValue(hrValue);

					fSynch = true;
				}
			}
		}
		
		return fSynch;
	}

	public GRow toRegRow(String lastName) throws WCServerException {

		WCHR hr = getHR();

		if (hr == null)
			throw new WCServerException("", 5017);

		if (lastName != null && lastName.length() > 0) {

			// The check is a prefix test on upper-cased text: "Smith-Jones" passes against HR last
			// name "SMITH", while "Smit" fails and throws 5019 with the HR name.
			lastName = lastName.toUpperCase();
			String tempName = hr.getValue("EMPLAST").toUpperCase();
			if (!lastName.startsWith(tempName)) {
				throw new WCServerException(tempName, 5019);
			}
		}

		GRow regRow = new GRow();

		// Registration row fields filled from HR
		regRow.setText(3, getUserid(hr));
		regRow.setText(1, hr.getValue("EMPNO"));
		regRow.setText(4, hr.getValue("EMPFIRST"));
		regRow.setText(5, hr.getValue("EMPMIDDLE"));
		regRow.setText(6, hr.getValue("EMPLAST"));
		regRow.setText(0, hr.getValue("EMAIL"));
		regRow.setText(16, hr.getValue("PHONENUMBER"));
		regRow.setText(18, hr.getValue("CTYID"));
		// getLanguage and getApprFlags both consult HR again and can throw their own errors here.
		regRow.setText(17, getLanguage());
		regRow.setText(24, getApprFlags());

		// Profile row fields filled from HR
		GRow profRow = regRow.getRow(CUSTOM).getRow(ALLFORMS);
		profRow.setText(ALLFORMS_WORKLOC, hr.getValue("WORKLOC"));
		profRow.setText(ALLFORMS_PHONE, hr.getValue("PHONENUMBER"));
		profRow.setText(ALLFORMS_COASEGS, hr.getValue("COASEGS"));

		return regRow;
	}


	public String getApprFlags() throws WCServerException {
		StringBuffer sb = null;
		Vector apprAuths = getApprovalAuthorizations();
		// One flag per authorization, joined in load order; e.g. flags "A" and "C" give "AC", and
		// no authorizations give "".
		if (apprAuths.size() > 0) {
			sb = new StringBuffer(32);
			for (int i = 0; i < apprAuths.size(); i++) {
				WCApprovalAuthorization auth = (WCApprovalAuthorization) apprAuths.elementAt(i);
				sb.append(auth.getFlag());
			}
		}
		return (sb == null) ? "" : sb.toString();
	}

	protected String getUserid(WCHR hr) throws WCServerException {
		// Trimmed so that padding in EMPID does not carry into the userid.
		return hr.getValue("EMPID").trim();
	}



	//
	// lazy instantiate utility methods:
	//

	private WCUserProfileMap getProfileMap() throws WCServerException {
		if (profileMap_ == null)
			profileMap_ = new WCUserProfileMap(this);
		return profileMap_;
	}
}
