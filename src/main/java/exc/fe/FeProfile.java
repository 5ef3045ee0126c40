package exc.fe;

import exc.client.GHost;
import exc.com.GField;
import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GGroupbox;
import exc.gx.GMessage;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GText;
import exc.gx.GXBaseInput;
import exc.gx.GXItem;

import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;

/**
* User Profile.
* <p>
*/
@SuppressWarnings("serial")
public class
	FeProfile extends GPanel
{
	public	int								pageNo_;		// index into pans_[]
	protected String[] parms_;
	protected static GPanel[]	pans_;	// all profile panels
	private boolean								fCreatePanel_;

	// ------------------------------------------------------------
	// PROFILE PARTS
	// ------------------------------------------------------------
	public	static final int		PREPARERS		= 0;		// common
	public	static final int		PREPAREES		= 1;
	// ------------------------------------------------------------
	// AUXILIARY ACCUM PARTS
	// ------------------------------------------------------------
	public	static final int		SYSTEM		= 0;		// SYSTEM.
	public	static final int		ALLFORMS	= 1;		// PREPAREES[1]
	public	static final int		FORM1			= 2;		// .ALLFORMS[n]
	public	static final int		FORM2			= 3;
	public	static final int		FORM3			= 4;
	public	static final int		FORM4			= 5;
	public	static final int		FORM5			= 6;
	public	static final int		APPCOM		= 7;

	public static final int ALLFORMS_ACCT		= 0;		// ALLFORMS.
	public static final int ALLFORMS_OPEN		= 1;

	private	static final int		CXBUT		= 60;
	private	static final int		CYBUT		= 24;
	public	static final int		CYLINE		= 18;
	/**
	 * Vertical step between lines: 19 pixels.
	 */
	public	static final int		YDELTA		= CYLINE + 1;

	/**
	 * Column indexes into the USER/PROFILE row; 2 is not assigned here.
	 */
	public	static final int		EMAIL			= 0;
	public	static final int		EMPNO			= 1;
	public	static final int		EMPID			= 3;
	public	static final int		EMPFIRST	= 4;
	public	static final int		EMPMIDDLE	= 5;
	public	static final int		EMPLAST		= 6;
	public	static final int		APPID			= 7;
	public	static final int		APPFIRST	= 8;
	public	static final int		APPMIDDLE	= 9;
	public	static final int		APPLAST		= 10;
	public	static final int		LOCKED		= 11;
	public	static final int		ROLES			= 12;
	public	static final int		OPEN			= 13;
	public	static final int		UID				= 14;
	public	static final int		PCUR			= 15;
	public	static final int		UINFO			= 16;
	public	static final int		LANG			= 17;
	public	static final int		CTYID			= 18;
	public	static final int		ALTID			= 19;
	public	static final int		CUSTOM		= 20;
	public	static final int		ALTFIRST	= 21;
	public	static final int		ALTMIDDLE	= 22;
	public	static final int		ALTLAST		= 23;
	public	static final int		APPFLAGS	= 24;
	public	static final int		USRFLAGS	= 25;

	private static final Color INSTCOLOR	= Color.blue.darker();
	public static	final Font	FONT1			= G.getFont("TimesRoman",	Font.ITALIC + Font.BOLD, 17);
	public static	final Font	FONT2			= G.getFont("TimesRoman",	Font.BOLD, 17);
	public static	final Font	FONT3			= G.getFont("Helvetica",	Font.PLAIN, 11);
	public static	final Font	FONT4			= G.getFont("Helvetica",	Font.BOLD, 11);
	public static	final int		XSECTION	= 15;
	public static			int		XFIELD		= 140;

	public	GButton						fBack			= null;
	public	GButton						fNext			= null;
	private static GVector				listeners_ 	= new GVector();
	public  static boolean				fOnline_;
	public	static final Color		COLOR1		= G.COLOR_PANEL_BACKGROUND;
	public  static GMessage				apop_			= null;
	private GButtonGroup					bg 				= null;
	protected static  GRow				grSave		= null;
	protected static  GRow				grBase		= null;
	protected GHost							host  		= G.getHost();
	public static int								adminState_	= -1;
	protected GButton							fClose_		= null;
	protected int 									panLength_;
  // Option modes
	public	static final int		PROFILE			= 1;
	public	static final int		ADMIN				= 2;
	public	static final int		DATAENTRY		= 4;
	public	static final int		REG		= 8;
	public	static final int		REGAPPROVER		= 16;
	public	static final int		FORCE			= 32;
	private static int					mode_				= 0;
	private static boolean			autofill_		= false;

	protected static GPanel 		callback_  = null;
  private static GRow					cards_		= null;
  private static String	cardno_		= null;
  private static String	cardtext_	= null;
  private static Hashtable hashPay_	= null;
  public 	static final int CARD_TYPE		= 0;
  public 	static final int CARD_NUMBER		= 1;
  private static char	fillctl_;
	private static boolean prefilled_		= false;
	private static boolean gotCards_	= false;
	private static GRow wrk_vars_;

/**
 *  Create a Profile.
 */
public
	FeProfile()
{
	// prefilled_ is reset on each construction; setData sets it again.
	fCreatePanel_ = true;
	prefilled_ = false;
	// SYS@REGFILL is "flag^ctl". Autofill is on only when the first token is "Y". The fill control
	// character is the first character of the second token, with "A" passed as the fallback.
	String[] sa = GUtil.getTokens(G.vars.getText("SYS@REGFILL"), '^');
	autofill_ = sa[0].equals("Y");
	fillctl_ = GUtil.getToken(1, sa, "A").charAt(0);
	sa	= G.vars.getArray("SYS@PROFILE");
	int k = 0;
	if (sa != null)
		k = sa.length;
	// Layout of parms_: slot 0 is always FeProfileS and the last slot is always FeProfileE, with
	// the SYS@PROFILE classes in between. For example, two configured classes give a length of 4.
	// pans_ is sized to match, so panel i comes from parms_[i].
	parms_ = new String[k+2];
	int j=0;
	parms_[j++] = "exc.fe.FeProfileS";
  for (int i = 0; i < k; i++)
    parms_[j++] = sa[i];
  parms_[j] = "exc.fe.FeProfileE";

	grBase = new GRow();
	pans_ = new GPanel[parms_.length];
	// apop_ is static, so each new FeProfile replaces the shared prompt.
	apop_ = new GMessage(OMP, GMessage.PROGRESS);
}
/**
 *  Set the form data.
 *  @param	gr	Data row
 */
public void setData(GRow gr)
{
	prefilled_ = true;
	grBase.load(gr);
}

/**
 * Ask if User Data was Prefilled
 * @return true if it was
 */
public static boolean isRegFill()
{
	return prefilled_;
}

/**
  * Get the Base User Data
  * @return Base User Data row
  */
public static GRow getData()
{
	return grBase;
}
/**
 *  Startup.
 */
public void
	onStart()
{
	int[] cxcy = new int[3];
	cxcy[0] = 520;
	cxcy[1] = 314;
	cxcy[2] = XFIELD;
	GPanel pan;
	// More than 2 entries means at least one configured class, which parms_[1] holds.
	if (parms_.length > 2)	// if add panel exists, ask for it's width, height and field width
	{
		int[] tcxcy = new int[3];  // so instantiate a class and let it configure itself...
		System.arraycopy(cxcy, 0, tcxcy, 0, 3);
		callback_ = pan = G.createObject(parms_[1]);
		// Message 1000 lets that panel raise width, height or field width. Only maxima are kept,
		// so the size never drops below 520x314.
		pan.onChange(1000, tcxcy, null, null);	// callback add panel method 1000 ... to return values
		cxcy[0] = Math.max(cxcy[0], tcxcy[0]); // update the cxcy to the maxima required
		cxcy[1] = Math.max(cxcy[1], tcxcy[1]);
		cxcy[2] = Math.max(cxcy[2], tcxcy[2]);
	}
	setSize(cxcy[0], cxcy[1]);
	// XFIELD is static, so a widened field column is shared by every instance afterwards.
	XFIELD = cxcy[2];
	
	fOnline_ = GUtil.getOnline();
	if (!prefilled_)
		grBase = G.data.getRow("USER");	// get the USER row
	int cyline = 32;
	int xOffset = 2;
	int yOffset = 3;
	// Admin mode (not as approver) uses a plain group box below a 40-pixel top band. All other
	// modes get a bordered box with the picture.
	if (isMode(ADMIN) && !isMode(REGAPPROVER))
	{
		GGroupbox grp = new GGroupbox();
		add(1, 40, cx-4, cy-cyline-8, grp);
	}
	else
	{
		GGroupbox grp = new GGroupbox();
		grp.setBorderStyle(G.INSET);
		add(xOffset, yOffset, cx-6, cy-5, grp);	// Border Group Panel
		yOffset += 4;
		xOffset += 13;
		GPicture fPic = new GPicture("prof4.gif");
		add(xOffset, yOffset, fPic);//Profile Picture
		yOffset += 3;
		if (isMode(REG | ADMIN))
		{
			GText txt = new GText(G.gs_("SUP"));
			txt.setForeground(INSTCOLOR);			
			txt.setFont(FONT1);
			add(CXBUT, yOffset, txt);	
		}
	}
	boolean fProtected = isProtected() || !fOnline_;
	// Under this condition the final entry (FeProfileE) is left out, so it is never created or
	// reached by Next. panLength_, not parms_.length, bounds all navigation.
	panLength_ = parms_.length - (!(isMode(DATAENTRY) && GUtil.getUWho() == 16) ? 0 : 1);
	for (int i = 0; i < panLength_; i++)
	{
		// A class that yields null leaves its pans_ slot unset.
		pan = G.createObject(parms_[i]);
    if (pan != null)
		{
			if (isMode(ADMIN) && !isMode(REGAPPROVER))
			{
				add(2, cyline+12, cx-6, cy-cyline-44, pan);
			}
			else
			{
				add(4, cyline+8, cx-8, cy-cyline-38, pan);
			}
			if (fProtected)
			{	
				pan.setProtect(true);
			}
			pans_[i] = pan;
			pan.setPrompt(false);	
		}
	}
	bg = new GButtonGroup();
	add(bg);

	GButton b;
	fBack = b = new GButton();
	b.setPicture("back3_.gif", 2);
	b.setText(G.gs_("BCK"));
	fBack.setMessage(1100);
  fNext = b = new GButton();
  b.setPicture("next3_.gif", 2);
  b.setText(G.gs_("NXT"));
  b.setMessage(1200);

	int xcancel = 0;
	int xclose = 0;
	int cxx = cx;

	String closetxt = null;
	if (!isMode(ADMIN) )
	{
		boolean b1 = isMode(PROFILE | DATAENTRY);
		if (b1)
		{
			// Buttons are placed right to left from cxx: Cancel first (PROFILE/DATAENTRY only),
			// then Close/Cancel, then Next, then Back.
			cxx -= 35+stringWidth(fNext, CANCEL);
			xcancel = cxx;
		}

		closetxt = b1 ? CLOSE : CANCEL;
		cxx -= 45+stringWidth(fNext, closetxt);
		xclose = cxx;
	}

	int cxNext = stringWidth(fNext, fNext.getText()) + 35;  // make  button a little wider
	int xNext = cxx-cxNext-10;
	int cxBack = stringWidth(fBack, fBack.getText()) + 35;
	int xBack = xNext-cxBack-10;
	add(xBack, cy-30, cxBack, CYBUT, fBack);
	add(xNext, cy-30, cxNext, CYBUT, fNext);
	bg.add(fBack);       
  bg.add(fNext);

	xOffset = 20;
	if (!isMode(ADMIN) )
	{
		yOffset = fBack.top();
		boolean b1 = isMode(PROFILE | DATAENTRY);
		GButton but;
		fClose_ = but = new GButton(closetxt);
		// 602 saves via the PRQ prompt, while 800 discards. Outside PROFILE/DATAENTRY the only
		// button is labelled CANCEL and discards.
		but.setMessage(b1 ? 602 : 800);
		add(xclose, yOffset, CXBUT, CYBUT, but);
		bg.add(but);

		if (b1)
		{
			but = new GButton(CANCEL);
			but.setMessage(800);
			add(xcancel, yOffset, CXBUT, CYBUT, but);
			bg.add(but);

			if (fOnline_ && !isProtected() && !isMode(DATAENTRY))
			{
				String s = G.vars.getText("SYS@PREPARE");
				b1 = G.hasRights("U");
				// The "*" right counts only when SYS@PREPARE is non-empty.
				b1 |= G.hasRights("*") && s.length() > 0;
				if (b1)
				{
					xOffset = 10;
					but = new GButton(G.gs_("OPT"));//Options
					but.setMessage(801);
					add(xOffset, yOffset, CXBUT, CYBUT, but);
					bg.add(but);
				}
			}
		}
	}
}
/**
 *  Open.
 *  @return	true to continue
 */
public boolean
	onOpen()
{
	// hide the current panel
	this.showPanel(pans_[pageNo_], false);
	pageNo_ = 0;
	this.showPanel(pans_[0], true); // show the first panel
	setButtons();
	// A new snapshot is taken on every open. 602 compares against it and 800 reverts to it.
	grSave = (GRow)grBase.copy();
	if (isMode(DATAENTRY))	
	{
		fClose_.setEnabled(false);
	}
	return true;
}
/**
 *  Adjust.
 */
public void
	setButtons()
{
	boolean backen = true;
	boolean nexten = true;
	GButton but = null;
	if (pageNo_ == 0)
	{
		backen = false;
	}
	if (pageNo_ == panLength_-1)
	{
		if (isMode(DATAENTRY))
			{fClose_.setEnabled(true); but = fClose_;}
		nexten = false;
	}
	fBack.setEnabled(backen);         
  fNext.setEnabled(nexten);
	// The default is Next until the last page. There it is the close button in DATAENTRY mode,
	// otherwise none.
	bg.setDefault(nexten ? fNext : but);
}
/**
 *  Callback.
 *  @param	msg		Msg no.
 *  @param	o1		Arg 1
 *  @param	o2		Arg 2
 *  @param	o3		Arg 3
 *  @return	true to continue
 */
public boolean
	onChange(int msg, Object o1, Object o2, Object o3)
{
	boolean shut = false;
	int index = 0;
	String saveid, newid;
	switch (msg) // received events
	{
		case 602:
		{
			if (!pans_[pageNo_].sendonClose())	// Process panel 'subscriber'
				return false;
			if (isMode(DATAENTRY))
			{
				close();
				break;
			}
			// Protected or unchanged profiles skip the save prompt and take the discard path.
			if (isMode(PROFILE) && (isProtected() || grBase.isEqual(grSave)))
			{
				onChange(800);
				break;
			}
			// The prompt posts 603 to carry out the save.
			apop(apop_, PRQ, 603);
			break;
		}
		case 603:
		{
			saveid = grSave.getText(LANG);
			newid = grBase.getText(LANG);
			// res_ records, per queued host command, its position in the batch result; -1 means
			// not queued. index counts commands in the order they are added. For example, a
			// non-admin save with a callback accum and a language change gives SDR=0, SPR=1,
			// ACU=2, LAN=3.
			int RGS = 0;
			int SDR = 1;
			int SPR = 2;
			int LAN = 3;
			int ACU = 4;
			int res_[] = new int[5];
			for (int i=0;i<res_.length;i++)
				res_[i] = -1;		// set up the result array
			boolean	admin	= isMode(ADMIN);
			boolean	reg	= isMode(REG);
			host.startBatch();	// allow multiple commands 
			if (reg || (admin && adminState_ == 1))
			{
				host.register(grBase);	// It's a registration
				res_[RGS] = index++;
			}
			else
			{
				if (isMode(FORCE))
				{
					int flags = (int)grBase.getNumber(USRFLAGS);
					// FORCE mode clears bit 0 of USRFLAGS before saving.
					flags &= ~1;
					grBase.setNumber(USRFLAGS, flags);
				}
				host.saveDir(grBase);	// update DIR
				res_[SDR] = index++;
				host.saveProfile(grBase.getText(EMPID), grBase);	// update the PROFILE row
				res_[SPR] = index++;
			}
			if (callback_ != null)
			{															// callback user code
				GRow acu = new GRow();
				callback_.onChange(1003, acu, null, null);	// ... 'SAVE' method 1003
				// The accum command is queued only if the callback put something into acu.
				if (acu.count() > 0)
				{
					host.setAccum(grBase.getText(EMPID), acu);
					res_[ACU] = index++;
				}
			}

			if (!admin)
			{
				if (!saveid.equals(newid))  // if the language has changed
				{
					String prodid = G.getProduct();
					// For example, product "ABC" and language "en" give "ABC_en". An empty product
					// gives just "en".
					String tabid = prodid.length() == 0 ? newid : prodid+"_"+newid;
					host.getTableList(tabid);
					res_[LAN] = index++;
					shut = true;
				}
			}
			// All queued commands run as one batch. A non-zero rc shows the host text and keeps
			// the dialog open, with grBase not yet stored back into G.data.
			int rc = host.invokeBatch();
			if (rc != 0)
			{
				apop_.close();
				errorBox(host.getText());
				return false;
			}
      if (shut)
      {
				GRow x = (GRow)host.getResult(res_[LAN]);
				G.setLangEx(x, newid);
				G.langReset();
      }
			apop_.close();
			if (reg || (admin && adminState_ == 1))
			{
				GRow gr = (GRow)host.getResult(res_[RGS]);
				if (gr != null)
				{
					infoBox(G.gs_("PNT"), gr.getText(res_[RGS]));
				}
      }
      if (isMode(REG))
			{
				String s = grBase.getText(EMAIL);
				String s1;
				if (FeLogon.isSS())
					s1 = G.gs_("RS3");
				else
					s1 = G.gss_("RS2", s);
				infoBox(G.gs_("RS1"), s1);
      }
			else
				infoBox(G.gs_("US1"), G.gs_("YPH"));
			// A language change closes with "SHUT" before the USER row is replaced and before the
			// listeners are notified.
			if (shut)
			{
        GUtil.sleep(500);
        infoBox(G.gs_("LA1"), G.gs_("LA2"));
        close("SHUT");
				break;
			}
			// Listeners get 1000 only after the new USER row is in G.data.
			grBase.setRowType(true, false, false);
			G.data.setRow("USER", grBase);	// replace base row
			int count = listeners_.size();
			for (int i = 0; i < count; i++)	// notify all listeners (e.g. menu)
				((GPanel)listeners_.elementAt(i)).onChange(1000);
			if (isMode(REG) && !isMode(ADMIN))
      {
				close("SHUT");    // registration completed
				break;
      }
			if (!isMode(ADMIN))
			{
				close("Submit");
				break;
			}
			// Admin mode stays open: it validates the current page, then resets the first panel
			// for the next entry. pans_[0] is cast as FeProfileS because parms_[0] is always that
			// class.
			if(false==pans_[pageNo_].sendonClose())	// validate the current panel
				return false;
			FeProfileS fe = (FeProfileS)pans_[0];   //first panel
			fe.clearProfile();                      //send the reset
			break;
		}
		case 800:                                //discard all changes
			// Panels get onClose(CANCEL) only outside PROFILE/DATAENTRY modes.
			grBase.load(grSave);                      //revert to saved
			if (!isMode(PROFILE | DATAENTRY))
			{
				for (int i = 0; i < panLength_; i++)  //cancel all panels
					pans_[i].onClose(CANCEL);
			}
			close(CANCEL);
			break;

		case 801:									//Options pressed
			FePref to = (FePref)G.createObject("exc.fe.FePref");
			to.setData(grBase);
			pop(to, G.gs_("OPT"), -1);
			break;

		case 1100:								// back button
			if (pageNo_ > 0)
			{	
				// DATAENTRY passes "" instead of CANCEL when leaving a page backwards.
				if(!pans_[pageNo_].sendonClose(isMode(DATAENTRY) ? "" : CANCEL))
					return false;
				// The target page is shown before the current one is hidden, then pageNo_ moves.
				showPanel(pans_[pageNo_-1], true);	// show the previous panel and hide the current one
				showPanel(pans_[pageNo_], false);
				--pageNo_;
				setButtons();
			}
			break;
		case 1200:
			if (pageNo_ < panLength_-1)
			{
				if (false==pans_[pageNo_].sendonClose())
					return false;
				showPanel(pans_[pageNo_+1], true);
				showPanel(pans_[pageNo_], false);
				++pageNo_;
				setButtons();
			}
			break;
	}
	return true;
}
/**
* Get the full name information of a user from the Master USER table.
* @param	gr	User row.
* @return String containing First Middle & Last name
*/
public static String getFullName(GRow gr)
{
	return getFullName(gr, EMPFIRST);
}
/**
 * Get a user's full name
 * @param gr USER table row
 * @param offset >0 pass row offset (e.g. USER.PROFILE.ALTID)
 * @return Full name string
 */
public static String getFullName(GRow gr, int offset)
{
	StringBuffer sb = new StringBuffer(80);
	// Reads three consecutive columns from offset: first, middle, last. EMPFIRST gives 4,5,6 and
	// ALTFIRST gives 21,22,23.
	sb.append(gr.getText(offset++));
	sb.append(' ');
	sb.append(gr.getText(offset++));
	sb.append(' ');
	sb.append(gr.getText(offset));
	return sb.toString();
}
/**
 * Returns the name with the first field at the end
 * @param gr
 * @param offset
 * @param lastFirst If the name should be in last first format
 * @return The name
 */
public static String getFullName(GRow gr, int offset, boolean lastFirst)
{
	StringBuffer sb = new StringBuffer(80);	
	// Output order is offset+1, offset+2, offset. With EMPFIRST that is columns 5, 6, 4.
	sb.append(gr.getText(offset+1));
	sb.append(' ');
	sb.append(gr.getText(offset+2));
	sb.append(' ');
	sb.append(gr.getText(offset));
	return sb.toString();
}
/**
* Get the GPanels that comprise the profile panel
* @return Profile panels
*/
public GPanel[] getProfilePanels()
{
	return pans_;
}
/**
* Register a GPanel to be notified when USER updated.
* @param	p	GPanel
* @see	FeProfile#removeListener(exc.gx.GPanel)
*/
public static void addListener(GPanel p)
{
	// Duplicates are ignored, so a panel is notified at most once per save.
	if (-1 == listeners_.indexOf(p))
		listeners_.addElement(p);
}
/**
* Remove a GPanel previously registered for notification.
* @param	p	GPanel
*/
public static void removeListener(GPanel p)
{
	listeners_.removeElement(p);
}
/**
* Get a profile part.
* @param	type	The part to return
* @return The part, GRow
*/
public static GRow getPart(int type)
{
	return getPart(G.data.getRow("PROFILE"), type);
}
/**
* Get a profile part.
* @param	prof	Profile Row
* @param	type	The part to return
* @return The part, GRow
*/
public static GRow getPart(GRow prof, int type)
{
	// Parts live in the CUSTOM column and are indexed by PREPARERS/PREPAREES or by the auxiliary
	// part numbers (APPCOM is 7).
	return prof.getRow(CUSTOM).getRow(type);
}
/**
* Set a profile part.
* @param	prof	Profile row
* @param	type	The part to replace
* @param	part	GRow
*/
public static void setPart(GRow prof, int type, GRow part)
{
	prof.getRow(CUSTOM).setRow(type, part);
}
/**
* Set the Roles in the current profile
* @param role Specifies the roles of the user to set
*/
public void setRoles(int role)
{
	grBase.setNumber(ROLES, role);
}
/**
* Set the Mode of the Profile, for operation.
* @param	mode	PROFILE or ADMIN
*/
public static void setMode(int mode)
{
	mode_ = mode;
}
/**
 * Is any of the given mode bits set ?
 * @return true if it is
 */
public static boolean isMode(int mode)
{
	// True if any requested bit is set. For example, with mode_ = ADMIN|REGAPPROVER (18),
	// isMode(ADMIN) and isMode(REGAPPROVER) are both true. With mode_ 0 it is always false.
	return (mode_ & mode) > 0;
}
/**
 * Are fields auto filled?
 * @return true if they are
 */
public static boolean isAutoFill()
{
	return autofill_;
}
/**
 * Get the fill ctl
 * @return fill ctl
 */
public static char getFillCtl()
{
	return fillctl_;
}
/**
 * Protect a list of items on a screen page
 */
public static void protectItems(GVector its, boolean p)
{
	protectItems(its, p, false);
}
/**
 * Protect a list of items on a screen page
 * @param its Vector  of items
 * @param p  true to protect, false to unprotect
 * @param force true to process all
 */
public static void protectItems(GVector its, boolean p, boolean force)
{
	int count = its.size();
	for (int i = 0; i < count; i++)
	{
		GXItem it = (GXItem)its.elementAt(i);
		if (it instanceof GXBaseInput)
		{
			if (it.getText_().trim().length() > 0 || force)
				it.setProtect(p);
			GField f = it.getConnect();
			int k = -1;
			if (f != null)
				k = grBase.find(f);
			if (callback_ != null)  // tell the callback panel which field was processed
				callback_.onChange(1002, new Integer(k), it, null);
		}
	}
}
/**
 * Respond to key presses for screen actions
 * @param key  The pressed key
 */
public boolean onKey(int key)
{
	return pans_[pageNo_].onKey(key);   
}
/**
 * Does the profile have multiple cards ?
 * @return true # cards > 1
 */
public static boolean multiCard()
{
	return cards_ != null;
}
/**
 * Get the card text
 * @return the card text
 */
public static String getCardText()
{
	return cardtext_;
}
/**
 * Get the index of a card, by its number
 *
 * @param cardno (unmasked version)
 * @return Card Index (0 = 1st etc)
 */
public static int cardIndexOf(String cardno)
{
	// Without a card list this returns 0. With a list, a number not found returns -1.
	if (cards_ == null)
		return 0;
	GRow gr = cards_;
	int cnt = gr.count();
	for (int i = 0; i < cnt; i++)
	{
		GRow gra = gr.getRow(i);
		if (gra.getText(FeProfile.CARD_NUMBER).equals(cardno))
			return i;
	}
	return -1;
}
/**
 * Retrieve a Card Description by its Number.  Desc format is exactly that  of the SYS_PAY CARD entries
 * @param cardno card number (unmasked)
 * @param app true to always append last digits
 * @return card description
 */
public static String getCardDesc(String cardno, boolean app)
{
	if (cards_ == null)
		return cardtext_;
	String s;
	int index = cardIndexOf(cardno);
	if (index != -1)
	{
		GRow gr = cards_.getRow(index);
		return gr.getText(FeProfile.CARD_TYPE);
	}
	else
	{
		s = cardtext_; // not found, use the card text
		if (app)
		{
			// Appends the last getCardDigits() characters. Shorter numbers are used whole.
			s += " (" + cardno.substring(Math.max(0, cardno.length() - FeList.getCardDigits())) + ")";
		}
		return s;
	}
}
/**
 * Based on a card type description, e.g. from the SYS_NPAY list, sub the correct
 * 'Card' value if the profile relates to multiple cards
 *
 * @param gr				holding row
 * @param index			index of card
 * @param desc			description
 */
public static void updateCardNo(GRow gr, int index, String desc)
{
	String s = null;
	if (cards_ != null)
	{
		s = getCardNo(desc);
		// A blank match keeps existing text in the row. If the row is empty too, the first card's
		// number is used.
		if (s.trim().equals("")) // if no card is selected
		{
			// if text not empty, leave alone
			if (!gr.getText(index).trim().equals(""))
				s = null; // prevent processing
			else	// else default from 1st entry
				s = cards_.getRow(0).getText(FeProfile.CARD_NUMBER);
		}
	}
	else if (cardno_ != null)
		s = cardno_;
	if (s != null)
		gr.setText(index, s);
}
/**
 * Get the full Card No from a card No description.
 *
 * @param desc (ie. cardtext + last 4 digits)
 * @return Full card no
 */
public static String getCardNo(String desc)
{
	try
	{
		// Any failure, including no card list or no matching description, yields "".
		return cards_.findRow(0, desc).getText(CARD_NUMBER);
	}
	catch (Exception e)
	{
		return "";
	}
}
/**
  * Adjust a pay list.  If multiple cards are in the profile then the
	* card text entry is expanded with one entry per card.
  *
  * @param parms Parms for an exposed pay list
  * @return The adjusted parms
  */
public static String adjustPay(String parms)
{
	if (hashPay_ == null)
		return parms;
	boolean expandcards = true;
	// Expansion needs at least one known card and gotCards_.
	if ((cards_ == null && cardno_ == null) || !gotCards_)
		expandcards = false;
	String[] sa = GUtil.getTokens(parms, '^');
	// info may already exist, avoid unnecessary work ...
	int index = -1;	// index to change index for if it happens
	if (sa.length > 1)
		index = GUtil.str2int(sa[1]);
	// hashPay_ caches, per list name, {position of the card entry, shift applied to later
	// indexes}. Only the first call per list rebuilds the list; adjustCards clears the cache.
	int[] ba = (int[])hashPay_.get(sa[0]);
	if (ba == null)
	{
		GRow grList = G.getList(sa[0]);
		int cnt = grList.count();
		// copy all entries up to the card entry (if found)
		String s = cardtext_;
		GRow gra = null;
		GRow grOut = new GRow();
		int i;
		for (i = 0; i < cnt; i++)
		{
			gra = grList.getRow(i);
			if (gra.getText(0).equals(s))
				break;
			grOut.addRow(gra);
		}
		ba = new int[2];
		// With no card list, the card entry is either dropped (shift -1) or, when a single card
		// number exists, kept as is (shift 0).
		if ((cards_ == null) || !expandcards)
		{
			ba[0] = i;
			if (!expandcards) // but not expand cards
			{
				i++;	// skip the card entry
				ba[1] = -1;
			}
			else	// add the new 'Card' as its found
			{
				ba[1] = 0;
			}
			for (; i < cnt; i++)
				grOut.addRow(grList.getRow(i));
			G.setList(grOut, sa[0]);
		}
		else // if we got to here, it's because (1) multi cards, (2) expand cards
		{ 	// Expand the card entry into unique card entries
			// With N cards the single card entry becomes N entries, so later indexes move by N-1.
			// If the card entry was not found (i == cnt), the list is left as is but the offsets
			// are still cached.
			int cnt1 = cards_.count();
			ba = new int[2];
			ba[0] = i;
			ba[1] = cnt1-1;
			if (i < cnt) // expand in the middle or start
			{
				for (int j = 0; j < cnt1; j++)
				{
					gra = new GRow();
					gra.setText(0, cards_.getRow(j).getText(0));
					grOut.addRow(gra);
				}
				i++;
				for (; i < cnt; i++)
					grOut.addRow(grList.getRow(i));
				G.setList(grOut, sa[0]);
			}
		}
		hashPay_.put(sa[0], ba);
	}
	// at this point an offset has been returned, adjust the index
	// IF it's 'greater' than the new chgs entry
	if (index != -1 && ba[0] < index)
	{
		sa[1] = "" + (index + ba[1]);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < sa.length; i++)
		{
			sb.append(sa[i]);
			if ((i+1) < sa.length)
				sb.append('^');
		}
		parms = new String(sb);
	}
	return parms;
}
/**
* Set the Accum. service row in the Auxiliary Application Commands part.
* @param	prof		Profile Row
* @param	accum		'ACCUM' Request Row
*/
public static void setAccum(GRow prof, GRow accum)
{
	setAppCom(prof, "ACCUM", accum);
}
/**
* Get the Accum. service row from the Auxiliary Application Commands part.
* @param	prof		Profile Row
* @return 'ACCUM' Request Row
*/
public static GRow getAccum(GRow prof)
{
	return getAppCom(prof, "ACCUM");
}
/**
* Set the Instance info in the Auxiliary Application Commands part,
* which is returned from the registered property.
* @param	prof		Profile Row
*/
public static void setInstances(GRow prof)
{
	setAppCom(prof, "PROFS", G.vars.getInstances());
}
/**
* Set the Instance info in the Auxiliary Application Commands part.
* @param	prof		Profile Row
* @param inst		The instances
*/
public static void setInstances(GRow prof, GRow inst)
{
	setAppCom(prof, "PROFS", inst);
}
/**
* Get the Instance info in the Auxiliary Application Commands part.
* @param	prof		Profile Row
* @return Instances row
*/
public static GRow getInstances(GRow prof)
{
	return getAppCom(prof, "PROFS");
}
/**
* Get a row from the Auxiliary Application Commands part.
* @param	profile		Profile Row
* @param	name			Name of Service
* @return The part, GRow
*/
private static GRow getAppCom(GRow profile, String name)
{
	return getPart(profile, APPCOM).getRow(name);
}
/**
* Set a sub row to the Auxiliary Application Commands part.
* @param	profile		Profile Row
* @param	name			Name of Service
* @param gr		Row
*/
private static void setAppCom(GRow profile, String name, GRow gr)
{
	getPart(profile, APPCOM).setRow(name, gr);
}
/**
  * Set formatting from USER's regionals
  */
public static void setRegionals()
{
	// Row 6 of the PREPARERS part holds the regional settings. Empty values leave the current
	// format unchanged.
	GRow gr = getPart(G.data.getRow("USER"), PREPARERS).getRow(6);
	
	String s = gr.getRow("DTEFMT").getText(0);    //date format
	if (s.length() > 0)
		GUtil.lang.setDateFormat(s);

	s = gr.getRow("DECSYM").getText(0);           //decimal symbol
	if (s.length() > 0)
		GUtil.lang.setDecSym(s.charAt(0));
}
/**
  * Adjust Card Profile information, merging in the cards of SYS@PREFILL and ZCARD
  */
public static GRow adjustCardInfo()
{
	// skip duplicate card numbers
	int c;
	GRow wrkRow1, wrkRow2, wrkRowz;
	String prefillKey, cardNo, creditCardNo;
	boolean gotOne = false;
	
		String userid = G.data.getRow("PROFILE").getText(EMPID); //Employee id
		GRow cardsRow = getAppCom(G.data.getRow("PROFILE"), "CARDS");
		GRow prefill_ = (GRow)G.vars.getVar("SYS@PREFILL");
		G.data.getRow("EXP");
		
		wrk_vars_ = G.data.getRow("WKR_VARS");
		// WKR_VARS column 0 keeps gotCards_ as "Y"/"N" across calls. When it is empty, gotCards_
		// is taken from whether CARDS had entries before the merge below.
		if (!wrk_vars_.getText(0).equals(""))
		{
			gotCards_ = wrk_vars_.getText(0).equals("Y");
		}
		else
		{
			gotCards_ = cardsRow.count() != 0;
		}
		
		GRow drCard = prefill_.getRow(userid).getRow(0);
		int count2 = drCard.count();
		int i;
		for (i = 0; i<count2; i++)
		{
			gotOne = false;
			wrkRow1 = drCard.getRow(i);
			// The first three characters of column 15 become the card type, so that text must have
			// at least 3 characters, or substring throws.
			prefillKey = wrkRow1.getText(15);
			creditCardNo = wrkRow1.getText(83);
			int count1 = cardsRow.count();
			for (c=0; c<count1; c++)
			{
				wrkRow2 = cardsRow.getRow(c);
				cardNo = wrkRow2.getText(FeProfile.CARD_NUMBER);
				if (creditCardNo.equals(cardNo))
				{
					gotOne = true;
					break; // out of inner for loop
				}
			}
			if (!gotOne)
			{
				// Prefill rows with an empty card number are skipped here. ZCARD rows below are
				// added regardless, and blanks are removed at the end.
				if (!creditCardNo.equals(""))
				{
					wrkRow2 = new GRow();
					wrkRow2.setText(FeProfile.CARD_TYPE, prefillKey.substring(0,3));
					wrkRow2.setText(FeProfile.CARD_NUMBER, creditCardNo);
					cardsRow.addRow(wrkRow2);
				}
			}
		}
	
		GRow zCard = G.data.getRow("ZCARD").getRow(userid);
		count2 = zCard.count();

		for (i = 0; i<count2; i++)
		{
			gotOne = false;
			wrkRowz = zCard.getRow(i);
			wrkRow1 = wrkRowz.getRow(6);
			prefillKey = wrkRow1.getText(15);
			creditCardNo = wrkRow1.getText(83);
			int count1 = cardsRow.count();
			for (c=0; c<count1; c++)
			{
				wrkRow2 = cardsRow.getRow(c);
				cardNo = wrkRow2.getText(FeProfile.CARD_NUMBER);
				if (creditCardNo.equals(cardNo))
				{
					gotOne = true;
					break; // out of inner for loop
				}
			}
			if (!gotOne)
			{
				wrkRow2 = new GRow();
				wrkRow2.setText(FeProfile.CARD_TYPE, prefillKey.substring(0,3));
				wrkRow2.setText(FeProfile.CARD_NUMBER, creditCardNo);
				cardsRow.addRow(wrkRow2);
			}
		}
		// Walks backwards so that deleting a row does not shift rows still to be checked.
		for (i = cardsRow.count()-1; i>=0; i--)
		{
			if (cardsRow.getRow(i).getText(FeProfile.CARD_NUMBER).trim().equals(""))
			{
				cardsRow.delete(i);
			}
		}

		return cardsRow;	
}
/**
  * Adjust Card Profile information
  */
public static void adjustCards()
{
	GRow gr = adjustCardInfo();
	
	cards_ = null;
	cardno_ = null;

	hashPay_ = new Hashtable();
	GRow pay = (GRow)G.getList("SYS_PAY").copy();
	String s = pay.findRow(0, "CARD").getText(1);
	cardtext_ = s;
	G.setList(pay, "SYS_NPAY");

	// Relies on adjustCardInfo having just set wrk_vars_ and gotCards_.
	wrk_vars_.setText(0, gotCards_ ? "Y" : "N");

	int cnt = gr.count();
	// Zero cards leaves both cards_ and cardno_ null. Exactly one card sets only cardno_ and adds
	// nothing to SYS_NPAY. Two or more fill cards_, which makes multiCard() true.
	if (cnt < 2)
	{
		if (cnt == 1)
			cardno_ = gr.getRow(0).getText(FeProfile.CARD_NUMBER);
		return;
	}
	cnt = gr.count();
	cards_ = new GRow();
	for (int i = 0; i < cnt; i++)
	{
		GRow gra = gr.getRow(i);
		GRow grb = new GRow();
		grb.setText(0, "CARD");
		String s1 = gra.getText(FeProfile.CARD_NUMBER);
		String s2 = s1.substring(Math.max(0, s1.length() - FeList.getCardDigits()));
		// For example, with card text "Card", type "VIS", number "...1234" and getCardDigits()
		// returning 4, this gives "Card (VIS1234)". There is no space between the type and the
		// digits.
		s2 = s + " (" + gra.getText(FeProfile.CARD_TYPE) + s2 + ")";
		GRow grc = new GRow();	// desc and card no
		grc.setText(0, s2);
		grc.setText(1, s1);
		cards_.addRow(grc);
		grb.setText(1, s2);
		grb.setText(2, s1);
		pay.addRow(grb);
	}
}
/**
 * Get or set the profile panels
 * @return Array of GPanels
 */
 public GPanel[] resetProfilePanels()
{
	String[] sa = G.vars.getArray("SYS@PROFILE");
	GPanel pan;
	for (int i = 0; i < sa.length; i++)
	{
		G.clearObjects(sa[i]);
		pan = G.createObject(sa[i]);
		if (pan != null)
		{
			add(2, 44, cx-6, cy-76, pan);
			// Offset by one because pans_[0] always holds FeProfileS.
			pans_[i+1] = pan;	// +1 past the first panel
			pan.setPrompt(false);
		}
	}
	int[] cxcy = new int[3];
	cxcy[0] = 520;
	cxcy[1] = 314;
	cxcy[2] = XFIELD;
	if (sa.length > 0)	// if add panel exists, ask for it's width, height and field width
	{
		int[] tcxcy = new int[3];  // so instantiate a class and let it configure itself...
		System.arraycopy(cxcy, 0, tcxcy, 0, 3);
		callback_ = pan = G.createObject(sa[0]);
		pan.onChange(1000, tcxcy, null, null);	// callback add panel method 1000 ... to return values
		cxcy[0] = Math.max(cxcy[0], tcxcy[0]); // update the cxcy to the maxima required
		cxcy[1] = Math.max(cxcy[1], tcxcy[1]);
		cxcy[2] = Math.max(cxcy[2], tcxcy[2]);
	}
	return pans_;
}

public static boolean gotCards()
{
	return gotCards_;
}

public void setCallback(GPanel p)
{
	callback_ = p;
}

public static boolean cardsFound()
{
	if (cards_ == null && cardno_ == null)
		return false;
	return true;
}

}
