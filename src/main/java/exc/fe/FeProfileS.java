/*
 * Builds a profile form with user id, name, email and optional UID entries created from fields of
 * a row shared through FeProfile.getData(), plus a language combo, and checks that input when the
 * panel closes. onStart must run first, because the other methods use the controls, row and host
 * list it sets up. Mode flags read at construction decide which entries are protected, which
 * headings are numbered and which checks onClose runs. onChange keeps the email host in line with
 * a single configured host and writes the chosen language id into the row.
 */
package exc.fe;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.gx.G;
import exc.gx.GCombo;
import exc.gx.GEntry;
import exc.gx.GPanel;
import exc.gx.GText;
import exc.gx.GXItem;

import java.awt.Color;

/**
 * Profile screen. Displays and maintains logon and email information for a
 * user.
 */
public class FeProfileS extends GPanel
{
	//---------------------------------------------------------
	//---------------------------------------------------------
	//---------------------------------------------------------
	/** Language combo */
	private static GCombo		fLang	= null;
	/** email entry */
	private GEntry				fEmail	= null;
	private GEntry				fUserID	= null;
	/** first name */
	private GEntry				fEmpFirst	= null;
	public GEntry				fUID		= null;
	/** middle name */
	private GEntry				fEmpMiddle	= null;
	/** Last name */
	private GEntry				fEmpLast	= null;

	/**
	 * Static, so every instance reads and writes one row: each onStart reassigns it, and
	 * setUserID, setProfile and clearProfile clear it for all instances.
	 */
	private static GRow			grBase	= null;
	private	GRow				grSave	= null;

	private final static int CYLINE	= 18 ;
	private final static int YDELTA	= 19 ;

	/**
	 * Read once when the instance is created; when true, headings are not numbered, example texts
	 * are left out, the cursor starts on the last name and onClose skips the user id checks.
	 */
	private boolean  fProfDe_	= FeProfile.isMode(5);
	private boolean  fOnline_	= FeProfile.fOnline_ ;

	/**
	 * Null until the end of onStart; onClose and message 200 read its length, so both rely on
	 * onStart having run.
	 */
	private String[]  hosts_	= null ;

	private boolean	fAdmin_		= FeProfile.isMode(FeProfile.ADMIN);
	/**
	 * When true, onClose accepts the form once both names are filled, without checking the email.
	 */
	private boolean	fDe_		= FeProfile.isMode(FeProfile.DATAENTRY);

	/**
	 * Both are set in onStart to the uppercased id of the language matching LANG, or to empty when
	 * none matches; they stay null if the combo is not shown.
	 */
	private String	id_	= null ;
	private String	idSave_	= null ;

	//---------------------------------------------------------
	private static final char[] INVALID_EMAIL =
	{
		' ', '(', ')', '<', '>', ',', ';', ':', '\\', '[', ']', '"'
	};
	//---------------------------------------------------------
	private static final String[] INVALID_EMAILT =
	{
		"blank", "(", ")", "<", ">", ",", ";", ":", "\\", "[", "]", "\""
	};
	//---------------------------------------------------------
	//---------------------------------------------------------
	//---------------------------------------------------------
	public void onStart()
	{
		// if in offline mode set to protect
		if(!fOnline_)
			setProtect(true);   // ok with pn mode

		grBase	= FeProfile.getData();

		int		yOffset = 0, xOffset = 15;
		String 	s 		= G.gs_("UI1");
		if(!fProfDe_)
		{
			if(FeProfile.isRegFill())
				s = new StringBuffer().append("1. ")
					.append(s).toString();
			else
				s = new StringBuffer().append("1. ")
					.append(G.gs_("CYU")).toString();
		}

		GText	txt	= new GText(s);
		txt.setBorder(Color.gray);
		txt.setBackground(FeProfile.COLOR1);
		txt.setFont(FeProfile.FONT2);
		add(xOffset, yOffset, cx-30, 20, txt);
		yOffset	+= 24;
		xOffset	= FeProfile.XFIELD;

		fUserID	= new GEntry(grBase.defineText(FeProfile.EMPID));
		// The user id is read-only in these modes, but the fill control below can still change
		// that in registration mode with autofill.
		if(fProfDe_ || fAdmin_ || FeLogon.isSS())
			fUserID.setProtect(true);
		if(FeProfile.isMode(FeProfile.REG) && FeProfile.isAutoFill())
		{
			// 'A' protects the field, 'B' unprotects it, and 'C' unprotects and clears it; any
			// other code keeps the protection set above.
			switch(FeProfile.getFillCtl())
			{
				case('A'):
				fUserID.setProtect(true);
				break;

				case('B'):
				fUserID.setProtect(false);
				break;

				case('C'):
				fUserID.setProtect(false);
				fUserID.clear();
				break;
			}
		}
		fUserID.setMaxLength(16);
		fUserID.setLabelc(FeLogon.ulab_);
		add(xOffset, yOffset, 150,  CYLINE, fUserID);

		if(!fProfDe_)
		{
			yOffset	+= CYLINE ;
			txt	= new GText(G.vars.getText("SYS@IDEX"));
			txt.setFont(FeProfile.FONT3);
			add(xOffset, yOffset, txt);
		}

		yOffset	+= 20 ;		// space for column heading
		xOffset	= 15;
		s	= G.gs_("PAI");
		if(!fProfDe_)
			s	= new StringBuffer().append("2. ").append(s).toString();
		txt	= new GText(s);
		txt.setBorder(Color.gray);
		txt.setBackground(FeProfile.COLOR1);
		txt.setFont(FeProfile.FONT2);
		add(xOffset, yOffset, cx-30, 20, txt);

		xOffset	= FeProfile.XFIELD;
		yOffset	+= 24;
		fEmpLast	= new GEntry(grBase.defineText(FeProfile.EMPLAST));
		fEmpLast.setMaxLength(30);
		fEmpLast.setLabelc(G.gs_("LNM"));
		add(xOffset, yOffset, 150, CYLINE, fEmpLast);

		yOffset	+= YDELTA ;
		fEmpFirst	= new GEntry(grBase.defineText(FeProfile.EMPFIRST));
		fEmpFirst.setMaxLength(30);
		fEmpFirst.setLabelc(G.gs_("FNM"));
		add(xOffset, yOffset, 150, CYLINE, fEmpFirst);

		yOffset	+= YDELTA ;
		fEmpMiddle	= new GEntry(grBase.defineText(FeProfile.EMPMIDDLE));
		fEmpMiddle.setMaxLength(1);
		fEmpMiddle.setLabelc(G.gs_("MI1"));

		add(xOffset, yOffset, 30, CYLINE, fEmpMiddle);

		yOffset	+= YDELTA;
		fEmail	= new GEntry(grBase.defineText(FeProfile.EMAIL));
		fEmail.setKeyMessage(200);
		fEmail.setMaxLength(60);
		fEmail.setLabelc(G.gs_("EMA"));
		if(fDe_)
			fEmail.setProtect(false);
		add(xOffset, yOffset, 150, CYLINE, fEmail);

		if(!fProfDe_)
		{
			yOffset	+= CYLINE;
			txt	= new GText(G.vars.getText("SYS@MAILEX"));
			txt.setFont(FeProfile.FONT3);
			add(xOffset, yOffset, txt);
		}
		else if(fAdmin_)
		{
			yOffset	+= CYLINE;
			fUID	= new GEntry(grBase.defineText(FeProfile.UID));
			fUID.setLabelc(G.gs_("UI2"));
			fUID.setProtect(true);
			add(xOffset, yOffset, 150, CYLINE, fUID);
		}

		// insert the language combo list
		GUtil.loadLanguages();
		GVector	v		= GUtil.getLanguages();

		int		i, count= v.size();
		fLang			= new GCombo();
		// The combo is created even when it is not shown, so setProfile, clearProfile and
		// getLangControl do not get null from fLang once onStart has run.
		if(count > 1)
		{	// show this list
			yOffset	+= YDELTA;
			GCombo	c		= fLang;
			c.setLabelc(G.gs_("LAN"));
			c.setEntry(false);
			c.setMessage(310);
			add(xOffset, yOffset, 150, CYLINE, c);
			// Both sides are uppercased, so the match ignores case: with an entry "en~English" and
			// a LANG of "En", the combo shows English and id_ becomes "EN".
			String	def	= "", defid = grBase.getText(FeProfile.LANG).toUpperCase();
			String[]	sa ;

			idSave_	= id_ = "" ;
			for(i=0; i < count; i++)
			{
				s	= (String)v.elementAt(i);
				sa	= GUtil.getTokens(s, '~');
				sa[0]	= sa[0].toUpperCase();
				if(sa[0].equals(defid))
				{
					def	= sa[1];
					idSave_	= id_	= sa[0];
				}
				// Each item shows the name and holds the id; message 310 writes that id into
				// LANG.
				c.add(sa[1], sa[0]);
			}

			// When no entry matches, def is empty and the combo starts blank.
			c.setText(def);
		}
		// build array of email ids
		hosts_	= G.vars.getArray("SYS@MAILHOST");
	}
	//---------------------------------------------------------
	public boolean onOpen()
	{
		// In this mode the user id is reset to the logon user each time the panel opens.
		if(FeLogon.isSS() && !fAdmin_ && !fProfDe_)
			fUserID.setText(FeLogon.user_);
		setCursor(fProfDe_? fEmpLast:fUserID);
		FeProfile.protectItems(getItems(), true);
		return true;
	}
	//--------------------------------------------------------------------------
	/**
	 *	Called on a close request.
	 *
	 *	@param		src		the object label that closed
	 */
	public boolean onClose(Object src )
	{
		// if its cancel then let it through
		if(getText(src ).equals(GPanel.CANCEL))
			return true;

		// A protected panel, as in offline mode, closes without validation.
		if(isProtected())
			return true ;

		String	sn ;
		if(!fProfDe_)
		{	// user id
			sn	= fUserID.getText() ;
			if(GUtil.isBlank(sn))
			{	// must have one
				error(fUserID, GPanel.REQUIRED);
				return false;
			}
			if(GUtil.containsBlank(sn))
			{
				error(fUserID, G.gs_("EMN"));
				return false ;
			}

			// The letters-or-digits rule applies only when the user may edit the id.
			if(!FeLogon.isSS() && !fUserID.isProtected())
			{
				if(!GUtil.isLettersOrDigits(sn))
				{
					error(fUserID, G.gs_("ECO"));
					return false ;
				}
			}
		}

		// last name
		if(fEmpLast.isBlank())
		{	// must have one
			// A missing last or first name reports the error and falls through to the final return
			// false.
			error(fEmpLast, GPanel.REQUIRED);
		}
		else // first name
		if(fEmpFirst.isBlank())
		{	// must have one	
			error(fEmpFirst, GPanel.REQUIRED);
		}
		else if(fDe_)	// delogon user
			return true ;
		else
		// email
		if(fEmail.isBlank())
		{	// must have one
			error(fEmail, GPanel.REQUIRED);
		}
		else
		{	// must have an @
			sn	= fEmail.getText();

			// see if a valid email format is being used
			int idx	= isEmailValid(sn);
			// The returned index points into INVALID_EMAIL, and INVALID_EMAILT holds the matching
			// word. The table is checked in its own order, so "a b(c" reports "blank".
			if(idx != -1)
			{
				error(fEmail, new StringBuffer().append(
					"Invalid email address. It contains a ").
					append(INVALID_EMAILT[idx]).toString());
				return false ;
			}

			// if no @ add first hostname
			int	i	= sn.indexOf((int)'@'), j = sn.indexOf((int)'.');
			// With no hosts, only an '@' is required. With one host, a missing '@' gets "@" and
			// that host appended, so "ann" gains the host as its domain. With more hosts, the
			// address must end with "@host" or ".host" for one of them.
			switch(hosts_.length)
			{
				case(0):
				// no email host list to validate against
				if(i == -1)
				{
					error(fEmail, G.gs_("EAI"));
					return false ;
				}
				break;

				case(1):
				if(i == -1)
					fEmail.setText(new StringBuffer().append(
						sn).append('@').append(hosts_[0]).toString());
				break;

				default:
				int	len		= hosts_.length;
				String s2	= sn, s;
				sn	= sn.toUpperCase();
				if(i != -1)
					s2	= s2.substring(0, i);
				int k;
				for(k=0; k < len; k++)
				{
					s	= hosts_[k].toUpperCase();
					String s3	= new StringBuffer().append("@").
						append(s).toString();
					if(sn.endsWith(s3))
						break;
					String s4	= new StringBuffer().append(".").
						append(s).toString();
					if(sn.endsWith(s4))
					{
						// The ".host" form counts only when the first '.' does not come straight
						// after the first '@'.
						if(j != i+1)
							break;
					}
				}

				// k reaches len only when no host matched.
				if(k == len)
				{	// no match was found
					StringBuffer	sb = new StringBuffer(100);
					// Lists the local part with each host: hosts a, b, c and "ann@x" give "ann@a,
					// ann@b", then the OR1 word, then "ann@c".
					for(k=0; k < len; k++)
					{
						sb.append(s2);
						sb.append('@');
						sb.append(hosts_[k]);
						if(k != len-1)	// not last one
						{
							if(k != len-2)	//  or 2nd to last
								sb.append(", ");
							// 2nd to last
							else
							{
								sb.append(' ');
								sb.append(G.gs_("OR1"));
								sb.append(' ');
							}
						}
					}
					error(fEmail, G.gss_("EAM", sb.toString()));
					return false;
				}
				break;
			}
			return true;
		}

		// Reached after a name error or a blank email.
		return false;
	}
    //--------------------------------------------------------------------------
	public boolean onChange(int msg, Object source, Object arg2, Object value)
	{
		String text	= getText(source);
		String	s, s3;
		switch(msg)
		{
			case( 200 ):
			// Runs on each key in the email entry, and only when there is exactly one host. Once
			// an '@' is typed, any text after it that differs from the host, ignoring case, is
			// replaced by the host, and the selection from before the change is restored.
			if(hosts_.length == 1)
			{	// must have an @
				int	i	= text.indexOf((int)'@');
				int	st	= fEmail.getSelectionStart();
				int	en	= fEmail.getSelectionEnd();
				if(i == -1)
					return true ;
				s	= text.substring(i+1);
				s3	= hosts_[0];		// host name
				if(s.toUpperCase().equals(s3.toUpperCase()))
					return true;	// ok

				// replace text and set selection
				fEmail.setText(new StringBuffer(
					text.substring(0, i+1)).append(s3).toString());
				fEmail.setSelection(st,en);
			}
			break;

			case(310):
			// A null value leaves LANG as it was.
			if(value != null)
				grBase.setText(FeProfile.LANG, (String)value);
			break;
		}   // switch

		return true ;
	}
	//--------------------------------------------------------------------------
	/**
	 *	Clear all data, set the new user id to the parameter.
	 */
	public void setUserID(String uid)
	{
		// Clears the shared row, so other instances see the cleared data as well.
		grBase.clear();
		fUserID.setText(uid);
		setCursor(fEmpLast);
	}
	//--------------------------------------------------------------------------
	/**
	 *	Protect the userid field so it cant be changed.
	 *	toggled when editing an direct connect profile.
	 */
	public void setUserIDProtect(boolean b)
	{
		fUserID.setProtect(b);
	}
	//--------------------------------------------------------------------------
	public void setProfile()
	{
		String	sn, baseid, id = " ";
		grBase.clear();
		// Reloads the shared row from the USER data row, then shows the display name for its LANG
		// id; if none matches, the combo text is a single blank, the same value clearProfile sets.
		grBase.load(G.data.getRow("USER"));

		baseid	= grBase.getText(FeProfile.LANG).toUpperCase();

		String[] sa ;
		// load languages
		GVector	v		= GUtil.getLanguages();
		int	 i, count	= v.size();
		for(i=0; i < count; i++)
		{
			sn	= (String)v.elementAt(i);
			sa	= GUtil.getTokens(sn, '~');
			sa[0]	= sa[0].toUpperCase();
			if(sa[0].equals(baseid))
				id	= sa[1];
		}

		// set It
		fLang.setText(id);
		setCursor(fEmpLast);
	}
	//---------------------------------------------------------
	public void clearProfile()
	{
		grBase.clear();
		fLang.setText(" ");
	}
	//---------------------------------------------------------
	public String getUserID()
	{
		return fUserID.getText() ;
	}
	//---------------------------------------------------------
	public static GXItem getLangControl()
	{
		return fLang ;
	}
	//---------------------------------------------------------
	public GXItem getUserIDControl()
	{
		return fUserID ;
	}
	//---------------------------------------------------------
	/**
	 *	Return the index of the first invalid character found in the
	 *	address, or -1 if there is none.
	 */
	private int isEmailValid(String emailaddr)
	{	// check for invalid stuff in emailaddr
		int ok	= -1 ;
		// Stops at the first table entry found anywhere in the address.
		for(int k=0; k < INVALID_EMAIL.length; k++)
		{
			if(emailaddr.indexOf(INVALID_EMAIL[k]) == -1)	// not found, next entry
				continue ;
			ok	= k ;
			break ;
		}

		return ok ;
	}
	//---------------------------------------------------------
}
