/*
 * Holds the shared static state behind an expense claim form and the steps run at its start, check
 * and exit. onStartEx must run first: it loads the service monitors, lookup tables, card table,
 * claim receipts and option flags into static fields that the other methods read. accessGeneral
 * reads and writes a 30-character flag string in CLM field 32; a flag's position is its code's
 * index in T.genCodes_. onCheckEx looks for duplicate one-per-day expenses and per diem location
 * problems. onExitEx tidies the EXP, ADV, CMT and receipt rows before each handler passes the
 * final decision to Tea.
 */
package exc.tea;

import exc.com.GField;
import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.com.WCDate;
import exc.fe.FeList;
import exc.fe.FeProfile;
import exc.gx.G;
import exc.gx.GCombo;
import exc.gx.GPanel;
import exc.gx.GVar;
import exc.pd.TccPerDiem;

import java.awt.Image;

/**
 * Has only static members, so every form that calls these methods shares one copy of this state
 * for the session.
 */
public class TccBase {
	/**
	 * Set from the TOOLBAR variable in onStartEx: the first '~' token "Y" turns on toolbar_, and a
	 * second token, if present, sets genpop_; with one token genpop_ keeps its true default.
	 */
	public static boolean
		toolbar_=false,
		genpop_=true;

	public final static int
		PREFILL = 0,
		ACCT = 1,
		ZCARD = 2;
	/**
	 * Action codes passed to onCheckEx and onExitEx; SUBMIT and the two spread codes share the
	 * same pre-checks.
	 */
	protected static final int
		SUBMIT = 0,
		SAVE = 1,
		APPROVE = 2,
		REJECT = 3,
		SPREADFORW = 4,
		SPREADBACK = 5;
	public final static int
		FORM1_OPTIONS_DATEPROMPT = 1;
	/**
	 * QUES_SIZE is the required length of the general flag string kept in CLM field 32 (see
	 * ensureQuesSize).
	 */
	protected final static int
		FORM1_OPTIONS_PRESET = 2,
		FORM1_OPTIONS_LIST = 3,
		QUES_SIZE = 30;
	protected static final String
		TEA_PACKAGE = "exc.tea.",
		TCCEXPENSE = "exc.tea.TccExpense";
	protected static final int
		COL1 = 87,
		CXCOL1 = 180,
		COL2 = 356,
		CXCOL2 = 180;

	protected static GRow profile_ = null;
	protected static GVector genObjectsEx_ = new GVector(10);
	protected static GRow drOptions_ = null;
	protected static int ROWS = 11;
	/**
	 * Computed once at class initialization from ROWS, which is declared above it: 6 + (19*11 - 1)
	 * = 214. Changing ROWS later does not change this value.
	 */
	public final static int
		TEA_EXPENSE_CY = 6 + ((19 * ROWS) - 1);

	protected static String[][] xtableExr = null;

	/**
	 * Parallel arrays filled by loadMileage: mlgRate[i] is the rate that takes effect on date
	 * mlgDate[i].
	 */
	private static double[] mlgDate = null;
	private static double[] mlgRate = null;

	protected static String[] tableCat = null;
	protected static String[][] tableExe = null;
	protected static String[][] tableMea = null;
	protected static String[][] tableRad = null;
	private static String[] tableAcc = null, tableAtt = null;
	private static GRow tableAttG = null;
	protected static String[] vendorCar = null;

	private static boolean fPurpose_ = false;

	protected final static String OFF="OFF", EXPENSE="EXPENSE", TOTAL="TOTAL";
	/**
	 * Taken from the first '~' token of the ACCT variable, or OFF when that token is blank;
	 * setAccounting(true) copies it into acctInd_.
	 */
	protected static String acctDefType_; //OFF, TOTAL or EXPENSE
	/**
	 * Field 35 of the CLM row, bound in onStartEx; it must be bound before loadAct, setAccounting
	 * or any accounting check runs.
	 */
	protected static GField acctInd_;

	/**
	 * Receipt rows that belong to the claim rather than to one expense; loadMiscReceipts rebuilds
	 * them from CLM field 52, and storeMiscReceipts writes them back there.
	 */
	private static GRow receipts_ = null;

	/**
	 * Slash-delimited list searched by isAdvance.
	 */
	private final static String ADVANCE = "/ADV/MANADV/";
	private final static int
		S0  = 0,
		S1  = 1,
		S2  = 2,
		S3  = 3,
		S4  = 4,
		S5  = 5,
		S6  = 6,
		S7  = 7,
		S8  = 8,
		S9  = 9,
		S10 = 10,
		S11 = 11;

	//indexes of the address lines built by formatAddr
	public final static int
		EXTHDR =  0,
		EADDR1 =  1,
		EADDR2 =  2,
		EADDR3 =  3,
		EADDR4 =  4,
		INTHDR =  5,
		IADDR1 =  6
		;

	private static String
		userid_ = null;
	private static GRow
		prefill_ = null, zcard_ = null;
	/**
	 * one_ is matched with indexOf("/"+code+"/"), so it holds slash-delimited expense codes; reim_
	 * is the code of the first SYS_REIM row.
	 */
	private static String
		one_ = null, //onePerDay flags
		reim_ = null; //default payment method for one per day

	private static char optShowcal_ = 'U'; //U=user (default), Y=always show, N=never show

	public static String[]
		tableDom = null,
		tableFor = null;

	protected static Image[] im4 = {
		G.getImage("ex2.gif"),
		G.getImage("ques4.gif")
	};

	protected static Image[] im5 = {
		G.getImage("card2.gif")
	};


	public static TeaVatMon vat = null;
	public static TccExpMon exp = null;
	public static TeaCarMon car = null;
	public static TccPDMon  pd = null;
	public static TccAdvMon adv = null;

	public static boolean
		notLoaded=true,
		gotAdvMon=false,
		gotAdvXfr=false,
		convert=false;

	public static String
		advListFE= "TccAdvListFE",
		advList  = "TccAdvList";

	/**
	 * carddef_ indexes the "XXX" default entry in cards_; each cards_ row has a three-character
	 * code prefix in column 0 and an image name in column 1, and cardimg_[i] is the image for
	 * cards_[i].
	 */
	private static int carddef_=0;
	private static String[][] cards_=null;
	private static Image[] cardimg_=null;
	/**
	 * Default account name from ACCT_SHOWDEF; it stays null when that variable is empty, and then
	 * loadAct, clearAct and initAct do nothing.
	 */
	private static String showdef_=null;
	private static String lastid_ = "";
	private static boolean hasinst_=false;

/**
 * Creates each monitor once and reloads it on every call. Load failures of the car, VAT and
 * expense monitors are ignored, but a per diem failure aborts. When advance monitoring is on and a
 * claim is being created, the ADVMOD row is replaced by adv.getAdvRow of the existing row (null if
 * there is none).
 */
public static void loadServices(GRow profile) {
	String id = profile.getText(3);
	boolean b = true;

	try { if( car==null   ) car = new TeaCarMon( );
				car.load( profile );
	} catch (Exception e) {}
	try { if( vat==null ) vat = new TeaVatMon( );
				if( b ) vat.load( );
	} catch (Exception e) {}
	try { if( exp==null ) exp = new TccExpMon( );
				if( b ) exp.load();
	} catch (Exception e) {}
	try {
		if( pd==null ) pd = new TccPDMon( );
			pd.load( profile );
	} catch (Exception e) {GUtil.abort(e.getMessage());}

	if( gotAdvMon ) {
		GRow advMod = null;
		boolean gotAdvMod = false;
		// Scans the data names first so that getRow is only called for an ADVMOD row that exists;
		// otherwise advMod stays null.
		String[] dataNames = G.data.getNames();
		for(int i=0; i < dataNames.length; i++) {
			if( dataNames[i].equals("ADVMOD") ) {
				gotAdvMod = true;
				advMod = G.data.getRow("ADVMOD");
				break;
			}
		}
		if( GUtil.isCreating() )
			G.data.setRow("ADVMOD", adv.getAdvRow(advMod)).setRowType(false,true, false);
	}
	lastid_ = id;
}

/**
 * Parses ADVMON as '~' tokens. The first token must begin with "Y"; its '^' subtokens set
 * gotAdvXfr (second is "X") and convert (third is "Y"). Tokens two and three name the list forms,
 * and blank or missing tokens fall back to the defaults. Example: "Y^X^Y~ListA~ListB" turns all
 * three flags on and uses ListA and ListB.
 */
public static boolean advMonActive() {
	gotAdvMon = false;
	convert = false;
	String[] advParms = GUtil.getTokens(G.vars.getText("ADVMON"), '~');
	if( advParms[0].startsWith("Y") ) {
		gotAdvMon = true;
		String[] subParms = GUtil.getTokens(advParms[0], '^');
		gotAdvXfr = subParms.length > 1 ? subParms[1].equals("X") : false;
		convert   = subParms.length > 2 ? subParms[2].equals("Y") : false;
		advListFE = advParms.length > 1 ? advParms[1].equals("") ? "TccAdvListFE" : advParms[1] : "TccAdvListFE";
		advList   = advParms.length > 2 ? advParms[2].equals("") ? "TccAdvList" : advParms[2] : "TccAdvList";

		try {
			// The monitor is built only while notLoaded is set, so later calls reuse it until
			// reloadAdvMon sets notLoaded again.
			if( gotAdvMon && notLoaded ) {
				adv = new TccAdvMon(convert);
				notLoaded = adv == null;
			}
		} catch (Exception e) {GUtil.abort(e.getMessage());}
	}
	return gotAdvMon;
}

public static void reloadAdvMon() {
	notLoaded = true;
}

/**
 * Order matters here. loadServices must create exp before the pay-text loop uses it. receipts_ is
 * created before loadMiscReceipts fills it. acctInd_ is bound before setAccounting and loadAct use
 * it. drOptions_ is read before anything can call getDatePrompt.
 */
public static void onStartEx() {
	hasinst_ = G.vars.getText("INST").startsWith("Y");

	FeProfile.adjustCards();
	loadServices( G.data.getRow("PROFILE") );
	Tea.loadServices( G.data.getRow("PROFILE") );

	GRow gr = getExpenseAll(G.data.getRow("EXP"));
	int cnt = gr.count();
	GRow reim = G.getList("SYS_REIM");
	// The texts of all pay codes: SYS_NPAY lacks CARD for a user without profile cards
	// (FeProfile.adjustPay), while charges applied on the card page are kept with CARD.
	GRow pay = G.getList("SYS_PAY");
	// Refreshes the display texts of every expense and itemized row: field 1 from the expense
	// type, field 12 from the SYS_REIM text for field 13, and field 20 from the SYS_PAY text for
	// field 21. Any " (" suffix already in field 20 is kept; for example "Corporate card" plus an
	// old "Card (1234)" gives "Corporate card (1234)". Rows with an advance pay code keep their
	// old text.
	for(int i=0; i < cnt; i++) {
		GRow gra = gr.getRow(i);

		TccExp te = exp.get(gra.getText( 0));
		if(te!=null)
			gra.setText( 1, te.getDescription());
		String s1 = gra.getText(13);
		gra.setText(12, reim.findRow(0, s1).getText(1));
		s1 = gra.getText(21);
		String s2 = pay.findRow(0, s1).getText(1);
		String s3 = gra.getText(20);
		int k=s3.indexOf(" (");
		if (k!=-1) s2=s2+s3.substring(k);
		gra.setText(20, gotAdvMon && adv.isAdvPayCode(gra) ? s3 : s2);
		}

	TccPerDiem.init();

	receipts_ = new GRow();

	String s=G.vars.getText("SHOWCAL");
	if( s.length()>0 ) optShowcal_=s.charAt(0);

	s = G.vars.getText("TOOLBAR");
	if( s.length() >0 ) {
		String[] sa = GUtil.getTokens(s,'~');
		toolbar_ = sa[0].equals("Y");
		if (sa.length>1) genpop_ = sa[1].equals("Y");
	}


	// Drops the objects cached in the old TccGen entries before loadTablesEx rebuilds the list
	// through loadGen.
	int count = genObjectsEx_.size();
	for(int i=0; i<count; i++) {
		((TccGen)genObjectsEx_.elementAt(i)).object = null;
	}

	profile_ = G.data.getRow("PROFILE");
	userid_ = profile_.getText(3);

	Tea.loadVars();
	loadTablesEx(true, G.reload());


	fPurpose_ = G.vars.getText("PURPOSE" ).equals("Y");
	acctInd_ = G.data.getRow("CLM").defineText(35);
	// ACCT is "defaultType~flags"; a 'Y' anywhere in the second token turns accounting on at
	// start.
	String[] sa = GUtil.getTokens(G.vars.getText("ACCT"), '~');
	acctDefType_ = sa[0];
	if(acctDefType_.length()==0) acctDefType_ = OFF;
	if(acctInd_.isBlank()) acctInd_.setText(OFF);
	if(sa.length>1 && sa[1].indexOf('Y')!=-1)
		setAccounting(true);
	loadMiscReceipts();

	drOptions_ = FeProfile.getPart( G.data.getRow("USER"), 2 ).getRow("OPTIONS");

	Tea.onStart();


	if(G.vars.getText("FOREIGN").equals("Y"))
		setForeign(true);
	if( G.vars.getText("SPOUSEON").equals("Y"))
		setSpouse(true);

	// DATERANGE is "from,to" in days relative to today and is stored as _DATERANGE for
	// getDateRange; if either number fails to parse, the variable is not set and the defaults
	// apply.
	s=G.vars.getText("DATERANGE");
	if( s.length()>0 ) {
		sa = GUtil.getTokens(s,',');
		double[] da = new double[2];
		try {
			da[0]=GUtil.str2num(sa[0]);
			da[1]=GUtil.str2num(sa[1]);
			G.vars.setVar("_DATERANGE",da);
		} catch(Exception e) {}
	}

	zcard_ = G.data.getRow("ZCARD");
	zcard_.setRowType(false,true,false);

	// Prefill and ZCARD data are kept per user and looked up by userid_ (see getPrefill and
	// getZCard).
	prefill_ = (GRow)G.vars.getVar("SYS@PREFILL");
	one_ = G.vars.getText("ONEPERDAY" );
	reim_ = G.getList("SYS_REIM").getRow(0).getText(0);

	TccExpBase.init = false;
	TccRule.whoE_ = -1;

	//******  card and account
	sa=GUtil.getTokens(G.vars.getText("CARDS"), '~');

	// Looks for an entry starting with "XXX". If there is none, "XXX^card5" is appended, and i
	// (equal to ln) is then that new entry's index, so carddef_ always points at a real row.
	// Example: "AMX^a~VIS^v" gets a third entry, and carddef_ becomes 2.
	int i,ln=sa.length;
	for(i=0; i<ln; i++)
		if( sa[i].startsWith("XXX")) break;

	if( i==ln ) { //append default card XXX to table
		String[] sa1 = new String[ln+1];
		System.arraycopy(sa,0,sa1,0,ln);
		sa1[ln]="XXX^card5";
		sa=sa1;
		}
	carddef_=i;

	cards_=GUtil.parseArray(sa);
	String[][] saa = cards_;

	cardimg_=new Image[saa.length];
	for(i=0; i<saa.length; i++)
		cardimg_[i]=G.getImage(cards_[i][1]);

	loadAct();

	//***** tax
	s=G.vars.getText("SHOWTAX");
	// SHOWTAX is "code~letters". Tax is shown only when the user's who bits overlap the bits from
	// letters2int of the second token; a missing token throws, and the exception is swallowed.
	if( s.length()>0 ) {
		try {
			sa=GUtil.getTokens(s,'~');
			if( (GUtil.getWho() & G.letters2int(sa[1]))>0 )
				vat.showTax(sa[0]);
		} catch (Exception e) {}
	}
}

/**
 * Matches the first three characters of code against column 0 of cards_; codes shorter than three
 * characters and codes with no match get the default card index.
 */
protected static int cardIndex(String code) {
	if( code.length()<3 ) return carddef_;
	String s = code.substring(0,3);
	String[][] saa=cards_;
	for(int i=0; i<saa.length; i++)
		if( saa[i][0].equals(s) ) return i;

	return carddef_;
	}

protected static int cardCount() {return cards_.length;}
protected static Image[] getCards() {return cardimg_;}
/**
 * Returns the image name in column 1 for the card matched by cardIndex.
 */
protected static String code2card(String code) {
	int i=cardIndex(code);
	String s;
	String[][] saa=cards_;
	if( i!=-1) s=saa[i][1];
	else s=saa[carddef_][1];
	return s;
	}


/**
 * At start, renames blank ("") account names to the configured default; clearAct reverses this
 * before exit, so names equal to the default become blank again.
 */
private static void loadAct() {
	String s=G.vars.getText("ACCT_SHOWDEF");
	if( s.length()>0 ) {
		String text = acctInd_.getText();
		showdef_=s;
		changeAct(text,"",s);
		}
	}

private static void clearAct() {
	if( showdef_==null ) return ;
	changeAct(acctInd_.getText(),showdef_,"");
	}

/**
 * Acts only when a default exists, the combo is still blank and type equals the current accounting
 * indicator.
 */
protected static void initAct(String type, GCombo cb) { //sets the default account name into an empty combo
	if( showdef_==null ) return ;
	if( ! cb.isBlank() ) return ;
	if( ! type.equals(acctInd_.getText())) return ;
	cb.setText(showdef_);
	}

/**
 * For EXPENSE, each itemized row (field 46) named from is renamed to. The parent's name changes
 * only if every item now holds to or was renamed, and an expense with no items always qualifies.
 * Example: from "" to "Dept" with items "" and "Other" leaves the parent alone. For TOTAL, only
 * the AAL allocation names change.
 */
private static void changeAct(String act, String from, String to) {
//loops and changes the act names used if changed
	GRow exp;
	int i;
	GRow gr;
	if( act.equals(EXPENSE) ) {
		exp=G.data.getRow("EXP");
		for(i=exp.count()-1; i>=0; i-- ) {
			gr=exp.getRow(i);
			GRow expi=gr.getRow(46);
			boolean bb=true;
			for(int j=expi.count()-1; j>=0; j--) {
				GRow gri=expi.getRow(j);
				boolean b=gri.getText(24).equals(from);
				if( b ) gri.setText(24,to);
				if( gri.getText(24).equals(to) ) b=true;
				bb&=b;
				}

			if( bb ) if( gr.getText(24).equals(from) ) gr.setText(24, to);
			}
		}

	if( act.equals(TOTAL) ) {
		exp=G.data.getRow("AAL");
		for(i=exp.count()-1; i>=0; i-- ) {
			gr=exp.getRow(i);
			if( gr.getText(T.AAL_ACTNAME).equals(from) )
				gr.setText(T.AAL_ACTNAME,to);
			}
		return ;
		}


	}

/**
 * Copies identity fields from the profile, form settings from profile part 1 and organization
 * variables into the EMP row; n configurable fields go into fields 45 to 45+n-1.
 */
protected static GRow storeEmpData() {
	GRow prof = G.data.getRow("PROFILE");

	GRow allforms = FeProfile.getPart(prof,1);
	GRow grEmp = G.data.getRow("EMP");

	grEmp.setText(0,			prof.getText(0));
	grEmp.setText(2,		prof.getText(1));
	grEmp.setText(1,		profile_.getText( 3));
	grEmp.setText(4,			profile_.getText( 4));
	grEmp.setText(5,			profile_.getText( 5));
	grEmp.setText(6,			profile_.getText( 6));
	grEmp.setText(12,		allforms.getText( TeaProfile.ALLFORMS_CAR_IND));
	grEmp.setText(7,			allforms.getText( TeaProfile.ALLFORMS_PHONE));
	grEmp.setText(42,			allforms.getText( TeaProfile.ALLFORMS_WORKLOC));
	grEmp.setText(41,				allforms.getText( TeaProfile.ALLFORMS_COASEGS));
	grEmp.setText(32,			G.vars.getText("ORGID"));
	grEmp.setText(38,			G.vars.getText("CTYID"));
	grEmp.setText(31,		G.vars.getText("PCUR"));
	grEmp.setText(40,				G.vars.getText("COA"));
	grEmp.setText(39,			G.vars.getText("PAYID"));
	GRow gr = allforms.getRow(TeaProfile.ALLFORMS_CFGFLDS);

	int count = gr.count();
	for(int i=0; i<count; i++)
		grEmp.setText(45 + i, gr.getText(i));

	return grEmp;
}

/**
 * For submit and spreading, the duplicate check runs only when a one-per-day list exists, and the
 * per diem check runs only when per diem is on. The first message pair found is returned.
 * Otherwise, and for every other type, Tea.onCheck gives the result.
 */
protected static String[] onCheckEx(GPanel p, int type) {
	switch(type) {
		case SUBMIT:
		case SPREADFORW:
		case SPREADBACK:
			if( one_.length()>0 ) {
				String[] sa = isExpDup( G.data.getRow("EXP") );
				if( sa!=null ) return sa;
				}

			if( TccPerDiem.on_ ) {
				String[] sa = TccPerDiem.checkLocations();
				if( sa!=null ) return sa;
				}

			break;
		}
	return Tea.onCheck(p, type);
	}

/**
 * Builds one key per qualifying row (code plus formatted date) and sorts by it, so two entries
 * with the same code on the same day end up next to each other. Example: two "MEAL" leaves dated
 * the same day with the default payment method give equal keys, and the message names the first
 * row's description and date.
 */
private static String[] isExpDup(GRow theExp) {
	int count=theExp.count();
	GRow main=new GRow();
	getExpDateList(main,theExp,-1);
	main.sort(0,true);
	count=main.count();
	GRow dr,dr1;
	for(int i=0; i<count-1; i++) {
		dr=main.getRow(i);
		dr1=main.getRow(i+1);
		if(dr.getText(0).equals(dr1.getText(0))) {
			dr = dr.getRow(1);
			String[] sa = new String[2];
			sa[0] = G.gs("OOP");
			sa[1] = G.gss("YHM",new String[]{dr.getText(1),WCDate.getMDY(dr.getDate(2))});
			return sa;
		}
	}
	return null;
}

/**
 * Walks the expense list recursively; a row with itemized children contributes its children
 * instead of itself. A leaf qualifies only if its code is in one_ and its payment method (field
 * 13) equals reim_. Entry fields: 0 sort key, 1 source row, 2 index in its own list, 3 parent
 * index (-1 at top level). The returned latest date covers only theExp's own rows, because the
 * recursive result is discarded.
 */
public static double getExpDateList(GRow main, GRow theExp, int par) {
	int count=theExp.count();
	double lastDate=0d;
	for(int i=0; i<count; i++) {
		GRow dr=theExp.getRow(i);
		double ddate=dr.getDate(2);
		if( ddate>lastDate) lastDate=ddate;

		GField gra=dr.field(46); //itms
		if( gra==null || ((GRow)gra).count()==0) {
			String code=dr.getText(0);
			if( one_.indexOf("/"+code+"/")!=-1 && dr.getText(13).equals(reim_)) {
				GRow row = new GRow();
				row.setText(0,code+GUtil.left(GUtil.format(ddate,0),10,' '));
				row.setRow(1,dr);
				row.setNumber(2,i); //for itemized
				row.setNumber(3,par);
				main.addRow(row);
			}
		}
		else getExpDateList(main,(GRow)gra,i);
	}
	return lastDate;
}

/**
 * Runs the exit steps with closing enabled.
 */
protected static void onExitEx(int type) {
	onExitEx(type, true);
}

/**
 * SUBMIT marks CLM field 7 as 1 and copies employee data. If accounting is not per expense, it
 * clears account fields 24 and 19 on every expense and item; otherwise it empties the AAL
 * allocations and clears only field 19. It then stores receipts, sets the row names, and copies
 * the profile base account into ACT when ACT is empty. Every type ends by dropping zero advances
 * and removing default account names, then returns Tea.onExit's result.
 */
protected static String[] onExitEx(int type, boolean fclose) {
	switch(type) {
		case SUBMIT:
			TccSubm.compressZCard(SUBMIT,true);
			GRow grClm = G.data.getRow("CLM");
			grClm.setNumber(7, 1.0);

			Tea.storeEmpData();
			GRow grr,gr;

			GRow exp = G.data.getRow("EXP");
			int count = exp.count();
			if( !acctInd_.getText().equals(EXPENSE) ) { //clear expense info from exp list
				for(int i=0; i<count; i++) {
					gr = exp.getRow(i);
					gr.clear(24); //reset
					gr.clear(19); //reset

					for(int j=0; j<gr.getRow(46).count(); j++) {
						grr = gr.getRow(46).getRow(j);
						grr.clear(24);
						grr.clear(19);
						}
					}
				}
			else {
				G.data.getRow("AAL").deleteAll();
				for(int i=0; i<count; i++) {
					gr = exp.getRow(i);
					gr.clear(19);

					for(int j=0; j<gr.getRow(46).count(); j++) {
						grr = gr.getRow(46).getRow(j);
						grr.clear(19);
						}
					}
				}
			storeMiscReceipts();

			nameExpGRows();

			setMisMulti("ADV", 11);

			setMisMulti("CMT", 7);
			setMisSingle("EMP", 30);
			setMisSingle("CLM", 52);

			setMisSingle("CCR", 20);

			gr=G.data.getRow("ACT");
			if( gr.count()==0 ) {
				GRow profAcct=FeProfile.getPart(G.data.getRow("PROFILE"),1).getRow(0);
				if( profAcct.count()>0 ) G.data.setRow("ACT", (GRow)profAcct.copy()); //use profile base account as default
				}
			break;

		case APPROVE:
			storeMiscReceipts();
			nameExpGRows();
			setMisSingle("CLM", 52);
			break;

		case SAVE:
			storeMiscReceipts();
			TccSubm.compressZCard(SAVE,fclose);
			break;
		}

	compressAdvances();
	clearAct();
	return Tea.onExit(type);
	}

/**
 * Checks four levels: expenses and items (required flag in field 16, text in 17), then their
 * receipt lists (field 106: flag 2, text 1), then the claim receipts. A required entry with blank
 * text is set to "???". The result is true if any entry is blank or already "???".
 */
public static boolean checkBlankReceipts() {
	boolean rc = false;

	GRow exp = G.data.getRow("EXP");
	for(int i = 0; i < exp.count(); i++) {
		GRow gr = exp.getRow(i);
		if(gr.getText(16).equals(GUtil.YES) && (gr.getText(17).trim().equals("") || gr.getText(17).trim().equals("???"))) {
			gr.setText(17, "???");
			rc = true;
		}

		GRow itms = gr.getRow(46);
		for(int x = 0; x < itms.count(); x++) {
			GRow gra = itms.getRow(x);
			if(gra.getText(16).equals(GUtil.YES) && (gra.getText(17).trim().equals("") || gra.getText(17).trim().equals("???"))) {
				gra.setText(17, "???");
				rc = true;
			}
		}

		GRow expRec = gr.getRow(106);
		for(int j = 0; j < expRec.count(); j++) {
			GRow eRec = expRec.getRow(j);
			if(eRec.getText(2).equals(GUtil.YES) && (eRec.getText(1).trim().equals("") || eRec.getText(1).trim().equals("???"))) {
				eRec.setText(1, "???");
				rc = true;
			}
		}
		for(int y = 0; y < itms.count(); y++) {
			GRow itmRec = itms.getRow(y);
			GRow iRecs = itmRec.getRow(106);

			for(int index2 = 0; index2 < iRecs.count(); index2++) {
				GRow iRec = iRecs.getRow(index2);
				if(iRec.getText(2).equals(GUtil.YES) && (iRec.getText(1).trim().equals("") || iRec.getText(1).trim().equals("???"))) {
					iRec.setText(1, "???");
					rc = true;
				}
			}
		}
	}

	GRow miscRecs = getReceipts();
	for(int k = 0; k < miscRecs.count(); k++) {
		GRow mRec = miscRecs.getRow(k);
		if(mRec.getText(2).equals(GUtil.YES) && (mRec.getText(1).trim().equals("") || mRec.getText(1).trim().equals("???"))) {
			mRec.setText(1, "???");
			rc = true;
		}
	}
	return rc;
}

/**
 * Deletes itemized rows that have a blank code, a rounded field 4 of zero and a field 3 of zero
 * when rounded to its own decimals. Walking backward keeps the indexes of rows not yet visited
 * valid after a delete.
 */
public static void checkBlankItemized() {
	GRow exp = G.data.getRow("EXP");
	for(int i = 0; i < exp.count(); i++) {
		GRow gr = exp.getRow(i);
		//Itemized data
		GRow itms = gr.getRow(46);
		for(int x = itms.count()-1; x >= 0; x--) {
			GRow gra = itms.getRow(x);
			if(gra.getText(0).trim().equals("") &&
		        G.round(gra.getNumber(4)) == 0 &&
		        GUtil.round(gra.getNumber(3), gra.number(3).getDecimal()) == 0) {
				itms.delete(x);
			}
		}
	}
}

/**
 * An itemized row with a blank pay code takes fields 21 and 83 from its parent expense.
 */
public static void checkBlankPaycode() {
	GRow exp = G.data.getRow("EXP");
	for(int i = 0; i < exp.count(); i++) {
		GRow gr = exp.getRow(i);
		GRow itms = gr.getRow(46);
		for(int x = itms.count()-1; x >= 0; x--) {
			GRow gra = itms.getRow(x);
			if(gra.getText(21).trim().equals("")) {
				gra.setText(21, gr.getText(21));
				gra.setText(83, gr.getText(83));
			}
		}
	}
}

/**
 * Deletes rows with a blank code from the claim-level EXC list and from the field 44 lists of
 * every expense and itemized row, walking backward so deletes do not skip rows.
 */
public static void checkBlankExc() {
	GRow excs = G.data.getRow("EXC");
	for(int x = excs.count()-1; x >= 0; x--) {
		GRow gra = excs.getRow(x);
		if(gra.getText(0).trim().equals("")) {
			excs.delete(x);
		}
	}

	GRow exp = G.data.getRow("EXP");
	for(int i = 0; i < exp.count(); i++) {
		GRow gr = exp.getRow(i);
		//check for blank EXC records
		excs = gr.getRow(44);
		for(int x = excs.count()-1; x >= 0; x--) {
			GRow gra = excs.getRow(x);
			if(gra.getText(0).trim().equals("")) {
				excs.delete(x);
			}
		}
		//Itemized data
		GRow itms = gr.getRow(46);
		for(int y = 0; y < itms.count(); y++) {
			excs = itms.getRow(y).getRow(44);
			for(int x = excs.count()-1; x >= 0; x--) {
				GRow gra = excs.getRow(x);
				if(gra.getText(0).trim().equals("")) {
					excs.delete(x);
				}
			}
		}
	}

}

/**
 * Blank ACT entries are removed first. Then every non-blank name in AAL and in expense field 24
 * must match column 1 of an ACT row. Item names are checked only under expenses that have a name.
 * Returns the first error message, or null when all names match.
 */
public static String checkAcctNames() {
	String actname = "";
	GRow aal = G.data.getRow("AAL");
	GRow act = G.data.getRow("ACT");
	GRow exp = G.data.getRow("EXP");

	//Remove any blank rows before the comparison
	for(int i=act.count()-1; i>=0; i--)
	 if( act.field(i)==null ) act.delete(i);

	for(int i=0; i<aal.count(); i++) {
		actname = aal.getRow(i).getText(T.AAL_ACTNAME);
		if(!actname.trim().equals("")) {
			if(act.findRow(1, actname) == null)
				return "A problem has been encountered while reviewing your accounting allocations.\nPlease return to the Accounting tab and verify your charge to information.";
		}
	}
	for(int i=0; i<exp.count(); i++) {
		GRow row=exp.getRow(i);
		actname = row.getText(24);
		if( !actname.trim().equals("") ) {
			if( act.findRow(1, actname) == null ) {
				return "Accounting 'Charge to' name ("+actname+") not defined. Please correct." ;
			}
			GRow itms=row.getRow(46);
			for(int j=0; j<itms.count(); j++) {
				row=itms.getRow(j);
				actname = row.getText(24);
				if( (!actname.trim().equals("")) && (act.findRow(1, actname) == null) ) {
					return "Accounting 'Charge to' name ("+actname+") not defined. Please correct." ;
				}
			}
		}
	}
	return null;
}


//CARD
public static void checkBlankCRD() {
	// Deletes card rows with a blank number and zero rounded amounts in fields 1 and 2, walking
	// backward so deletes do not shift rows not yet visited.
	GRow crd = G.data.getRow("CRD");
	GRow gr = null;

	for(int i=crd.count()-1; i>=0; i--) {
		gr=crd.getRow(i);
		if( (gr.getText(0).trim().equals("")) && G.round(gr.getNumber(1))==0.0d && G.round(gr.getNumber(2))==0.0d )
			crd.delete(i);
	}
}

/**
 * Deletes advance rows whose field 1 amount is exactly zero; when none remain, the GENADV flag is
 * turned off.
 */
private static void compressAdvances() {
	GRow drAdv=G.data.getRow("ADV");
	int count=drAdv.count();

	for(int i=count-1; i>=0; i--)
		if( drAdv.getRow(i).getNumber(1)==0.0d ) drAdv.delete(i);

	if( drAdv.count()==0) accessGeneral("GENADV", true, false);
	}


private static void nameExpGRows() {

	//If any of these grows are empty, then call setRow to override with null

	GRow drExp = G.data.getRow("EXP");
	int count = drExp.count();
	// Same handling at both levels: empty sublists are replaced by null and non-empty ones get
	// their list name, and fields 75 and 37 are named MIS.
	for(int i = count-1; i >= 0; i--) {
		GRow gr = drExp.getRow(i);
		setGRowName(gr,"EXP",46);
		setGRowName(gr,"CMT",45);
		setGRowName(gr,"ATT",43);
		setGRowName(gr,"EXC",44);
		setMisSingle(gr,75);
		setMisSingle(gr,37);

		GRow grb = gr.getRow(46);
		for(int j = grb.count()-1; j >= 0; j--) {
			GRow grc = grb.getRow(j);
			setGRowName(grc,"EXP",46);
			setGRowName(grc,"CMT",45);
			setGRowName(grc,"ATT",43);
			setGRowName(grc,"EXC",44);
			setMisSingle(grc,75);
			setMisSingle(grc,37);
			}
		}
	}

/**
 * An empty sublist is replaced by null in the parent; a non-empty one gets the given name. A
 * missing field is left as it is.
 */
private static void setGRowName(GRow gr, String name, int index) {
	GRow gra = (GRow)gr.field(index);
	if(gra != null) {
		if(gra.count()==0)
			gr.setRow(index,null);
		else
			gra.setName(name);
		}
	}

/**
 * Names field mis of every row that has it "MIS".
 */
private static void setMisMulti(String name, int mis) {
	GRow drM = G.data.getRow(name);
	for(int i=drM.count()-1; i>=0; i--) {
		GRow row=drM.getRow(i);
		if( row.hasField(mis) ) {
			GRow gra=(GRow)row.field(mis);
			if(gra!=null) gra.setName("MIS");
			}
		}
	}

private static void setMisSingle(String name, int mis) {
	setMisSingle(G.data.getRow(name), mis);
	}

private static void setMisSingle(GRow gr, int mis) {
	if( gr.hasField(mis) ) {
		GRow gra=(GRow)gr.field(mis);
		if( gra!=null ) gra.setName("MIS");
		}


	}

/**
 * When all is false, only the itemize setup and Tea.loadTables run. TEAEXE is parsed only on the
 * first load.
 */
private static void loadTablesEx(boolean firstTime, boolean all) {
		if(all){
		String[] sa=null;
		String[] sa1=null;

		if(firstTime) {
		  tableExe = GUtil.parseArray(G.vars.getTable("TEAEXE"));
		}

		loadMileage(); //mileage rates


		loadGen();
		TccRule.loadRules(); //rules


		TccExpBase.loadLocEx();
	}
	exp.initItemize(); //init the items, itemized
	Tea.loadTables(firstTime);
	}


/**
 * The position returned here is also the character position of the code's flag in the CLM field 32
 * string.
 */
public static int findGenIndex(String code) {
	int count=T.genCodes_.length;
	for(int i=0; i<count; i++) {
		if( T.genCodes_[i].equals(code) ) return i;
		}
	return -1;
	}

/////// GENERAL
public static void genChanged(String code, boolean b){
	if (code.equals("GENDIE")) { //per diem
		setPerDiem(b);
	}
	else {
		if (code.equals("GENCHG")) { //accounting
			setAccounting(b);
		}
		else {
			if (code.equals("GENINT")) {
				setForeign(b);
				String[] sa=TccExpMon.exp_; //update exps
				for(int i=0; i<sa.length; i++) {
					TccExpense e = (TccExpense)G.getObject(sa[i]);
					if( e!=null) e.setForeign(b);
				}
			} else {
				if (code.equals("GENSPO")){
					setSpouse(b);
				}
			}
		}
	}
}

/**
 * Turning accounting on restores the default type only when the indicator is OFF, so an existing
 * EXPENSE or TOTAL choice is kept.
 */
public static void setAccounting(boolean v) {
	if(!v) acctInd_.setText(OFF);
	else {
		if(acctInd_.getText().equals(OFF)) acctInd_.setText(acctDefType_);
		}
	accessGeneral("GENCHG", true, v);
	}

public static void setPerDiem(boolean v) {
	accessGeneral("GENDIE", true, v);
	TccPerDiem.set(v);
}

public static boolean getPerDiem() {
	return accessGeneral("GENDIE", false, false);
}

public static void setSpouse(boolean v) {
	accessGeneral("GENSPO", true, v);
	}

public static void setForeign(boolean v) {
	accessGeneral("GENINT", true, v);
	}

/**
 * SHOWCAL 'N' or 'Y' overrides the user's choice; otherwise an "X" in the date-prompt position of
 * the user's options row decides.
 */
public static boolean getDatePrompt() {
	boolean b;
	switch(optShowcal_) {
		case 'N': b=false; break;
		case 'Y': b=true;	 break;
		default: b=drOptions_.getText(FORM1_OPTIONS_DATEPROMPT).equals("X");
	}
	return b;
}

public static void setPurpose(boolean v) {
	}

public static boolean getPurpose() {
	return fPurpose_;
	}

/**
 * Returns the rate whose effective date is the latest one on or before d, or 0 if none qualifies.
 * Example: rates 0.5 and 0.6 starting on two dates, with d between them, give 0.5. With equal
 * dates, the earlier list entry wins, because the comparison is strict.
 */
public static double getMileage(double d) {
	double last=0d, amt=0d;
	double[] md=mlgDate;
	for(int i=0; i<md.length; i++) {
		if( md[i]<=d && md[i]>last) {
			amt=mlgRate[i];
			last=md[i];
			}
		}
	return amt;
	}

protected static int getGenIndex(String code) {
	int count=genObjectsEx_.size();
	for(int i=0; i<count; i++) {
		TccGen te = (TccGen)genObjectsEx_.elementAt(i);
		if( te.code.equals(code)) return i;
		}
	return -1;
	}

protected static TccGen getGen(String code) {
	TccGen te = null;
	int i=getGenIndex(code);
	if( i!=-1 ) te = (TccGen)genObjectsEx_.elementAt(i);
	return te;
}

protected static boolean genExists(String code) {
	return null != getGen(code);
	}

public static boolean getSpouse() {
	return accessGeneral("GENSPO", false, false);
	}

public static boolean getOP1() {
	return accessGeneral("GENOP1", false, false);
	}

public static boolean getOP2() {
	return accessGeneral("GENOP2", false, false);
	}

public static boolean getOP3() {
	return accessGeneral("GENOP3", false, false);
	}

public static boolean getOP4() {
	return accessGeneral("GENOP4", false, false);
	}

public static boolean getOP5() {
	return accessGeneral("GENOP5", false, false);
	}

/**
 * The indicator must equal type, and when GENCHG is configured, its flag must also be on.
 */
public static boolean getAccounting(String type) {
	boolean rc = acctInd_.getText().equals(type);
	if( genExists("GENCHG") ) rc &= accessGeneral("GENCHG", false, false);
	return rc;
	}

public static boolean isAccounting(String type) {
	return acctInd_.getText().equals(type);
	}

public static boolean getForeign() {
	return accessGeneral("GENINT", false, false);
	}

/**
 * A string of any other length is replaced entirely by 30 blanks, so every flag then reads as off.
 */
public static String ensureQuesSize(String s) {
	if( s.length() != QUES_SIZE) {
		char[] ca = new char[QUES_SIZE];
		GUtil.charFill(ca,' ');
		s = new String(ca);
		}
	return s;
	}

public static boolean genOn(String code) {
  return accessGeneral(code, false, false);
  }

/**
 * Example: code at index 3 with fSet and fOn writes 'X' at position 3 of CLM field 32, refreshes
 * the loaded general form and, for GENINT or GENSPO, the loaded expense form. Reading returns true
 * only for 'X'. An unknown code returns false and changes nothing.
 */
public static boolean accessGeneral(String code, boolean fSet, boolean fOn) {
	boolean rc = false;
	GRow dr=G.data.getRow("CLM");
	String s=ensureQuesSize(dr.getText(32));

	int index=findGenIndex(code);
	if( index==-1 ) return false;
	char[] ca = s.toCharArray();
	if (fSet){
		ca[index]=fOn?'X':' ';
		dr.setText(32,new String(ca));

		TccGeneral p= (TccGeneral)G.getObject(TEA_PACKAGE+"TccGeneral");
	  	if (p!=null) p.gen2work();
	  	TccExpense t = (TccExpense)G.getObject(TCCEXPENSE);
	  		if(t!=null) {
	  			if ( code.equals("GENINT"))
	  			  	 t.setForeign(fOn);
	  			else if ( code.equals("GENSPO"))
	  				t.setSpouse(fOn);
	  			}


	} else {
		rc = s.charAt(index)=='X';
	}
	return rc;
}

/**
 * Saves Tea's variables before the shared lists.
 */
protected static void saveLists() {
	Tea.saveVars();
	G.saveLists();
	}

/**
 * Both address sets are cached only for who 1; any other user rebuilds them on each call. 'C'
 * selects the ADDRC set; any other character selects ADDRE.
 */
protected static String[] getAddr(char c) {
	if( GUtil.getWho() != 1 ) tableRad=null; //reload unless who is 1
	if( tableRad==null ){

		String[][] saa=new String[2][];
		saa[0]=formatAddr(G.vars.getText("D:ADDRE"));
		saa[1]=formatAddr(G.vars.getText("D:ADDRC"));
		tableRad=saa;
	  }
	return tableRad[c=='C' ? 1:0];
  }


/**
 * Splits the text at '~' into an external and an internal part, each with '^' lines. Up to four
 * external lines go into EADDR1..EADDR4; only the first internal line is kept, with the INTHDR
 * heading. Example: "A^B^C~D^E" gives A, B, C, "" and internal line D, and E is dropped. Slots not
 * filled stay "".
 */
private static String[] formatAddr(String s) {
	int k,cnt;
	String[] out = new String[7], sa, saa;
	for(k=0; k < out.length; k++)
		out[k] = "";

	sa=GUtil.getTokens(s,'~');
	saa=GUtil.getTokens(sa[0] ,'^');
	cnt=Math.min(4, saa.length);
	out[EXTHDR]=G.gs("POA");

	for(k=0; k < cnt; k++)
		out[k+EADDR1]= saa[k];
	saa=sa.length>1 ? GUtil.getTokens(sa[1] ,'^') : new String[0];
	cnt=Math.min(1, saa.length);

	if( cnt>0 ) {
		out[INTHDR]=G.gs("POB");
		for(k=0; k < cnt; k++)
		  out[k+IADDR1]= saa[k];
		return out;
		}
	return out;
}

//loads the mileage rates by date
protected static void loadMileage() {
	String s;
	GRow grList = G.getList("MLG");
	int count = grList.count();
	mlgDate = new double[count];
	mlgRate = new double[count];

	for(int i=0; i < count; i++) {
		GRow gr = grList.getRow(i);
		s=gr.getText(0);
		mlgRate[i]=GUtil.str2num(gr.getText(1));
		int yy=(int)GUtil.str2num(s.substring(0,4));
		int mm=(int)GUtil.str2num(s.substring(4,6));
		int dd=(int)GUtil.str2num(s.substring(6 ));
		mlgDate[i] = WCDate.getDate(yy,mm,dd);
	}
}

/**
 * A null exp selects the claim-level receipt list; otherwise the expense's field 106 list is used.
 */
protected static void deleteReceipt(String name, GRow exp) {
	GRow rec;
	if( exp==null )
		rec=receipts_;
	else
		rec=exp.getRow(106);

	rec.delete(rec.findByName(name));
}

/**
 * Does nothing when who is 16. The new row keeps the old text in field 1 (default "???") and field
 * 8, and it is marked required with today's date, the amount from desc[1], the primary currency
 * and the description desc[0]; stop adds "%^%" in field 7. An existing row with this name is
 * reloaded from it; otherwise it is appended.
 */
protected static void setReceipt(String name, String[] desc, boolean stop, GRow exp) {
	if( GUtil.getWho()==16 ) return ;

	String s="???";

	GRow gr = new GRow();
	GRow gra;
	GRow rec=receipts_;
	if( exp!=null ) {
		rec=exp.getRow(106);
		rec.setName("REC");
		}


	gra = null;
	int i=rec.findByName(name);
	if (i!=-1) {

		gra=rec.getRow(i);
		s=gra.getText(1);
		i=8;
		gr.setText(i,gra.getText(i));
		}
	gr.setText(1,s);

	gr.setText(2,GUtil.YES);

	gr.setDate(3,G.today());

	gr.setNumber(4,GUtil.str2num(desc[1]));
	gr.setText(5,G.exr.getPCurrency().getCode(true));
	gr.setText(6,desc[0]);
	if( stop ) gr.setText(7,"%^%");
	gr.setName(name);
	if (gra==null) rec.addRow(gr); //not found
	else gra.load(gr); //found

	}

/**
 * Removes old REC entries first, so repeated calls do not duplicate them, then writes one
 * "REC"+name row per receipt, using the inverse of the field mapping in loadMiscReceipts.
 */
protected static void storeMiscReceipts() {
	GRow misc = G.data.getRow("CLM").getRow(52);
	int miscCount = misc.count();
	GRow rec = getReceipts();
	int recCount = rec.count();

	//Make sure MISC clears previous REC* entries
	for(int j = miscCount - 1; j >= 0 ; j--)
		if( misc.getRow(j).getText(0).startsWith("REC")) misc.delete(j);

	for(int i = 0; i < recCount; i++) {
		GRow grRecWork = rec.getRow(i);
		String s = "REC" + grRecWork.getName();

		GRow grEntry = new GRow();  //store a diferent GRow at each call!
		grEntry.setText(0, s);
		grEntry.setNumber(1, 1);

		grEntry.setText(8, grRecWork.getText(6));
		grEntry.setText(9, grRecWork.getText(1));
		grEntry.setText(10, grRecWork.getText(2));
		grEntry.setText(11, grRecWork.getText(8));
		grEntry.setText(12, grRecWork.getText(7));
		grEntry.setDate(3, grRecWork.getDate(3));
		grEntry.setNumber(5, grRecWork.getNumber(4));

		misc.addRow(grEntry);

	}
}

/**
 * Rebuilds the claim receipts from the REC rows of CLM field 52; the receipt name is the text
 * after "REC", and the currency is always reset to the primary currency.
 */
private static void loadMiscReceipts() {
	GRow misc = G.data.getRow("CLM").getRow(52);
	int miscCount = misc.count();
	GRow rec = getReceipts();

	rec.deleteAll();

	for(int i = 0; i < miscCount; i++) {
		GRow grMisWork = misc.getRow(i);

		String s = grMisWork.getText(0);
		if( s.startsWith("REC")) {
			GRow grRecWork = new GRow(s.substring(3));

			grRecWork.setText(0,s);
			grRecWork.setText(6,grMisWork.getText(8));
			grRecWork.setText(1,grMisWork.getText(9));
			grRecWork.setText(2,grMisWork.getText(10));
			grRecWork.setText(8,grMisWork.getText(11));
			grRecWork.setText(7,grMisWork.getText(12));
			grRecWork.setDate(3,grMisWork.getDate(3));
			grRecWork.setNumber(4,grMisWork.getNumber(5));
			grRecWork.setText(5,G.exr.getPCurrency().getCode(true));

			receipts_.addRow(grRecWork);
	}

	}
}

protected static GRow getReceipts() {
	return receipts_;
}

/**
 * Each GEN variable is "code~..."; only codes found in T.genCodes_ become TccGen entries, which
 * carry the variable key, the flag index and the tokens.
 */
protected static void loadGen() {
	genObjectsEx_.removeAllElements();
	GVar[] sta = G.vars.getVars("GEN");
	genObjectsEx_.setSize(0);

	for(int i =0; i<sta.length; i++) {
		String a[] = GUtil.getTokens((String)sta[i].getValue(),'~');
		int index = findGenIndex(a[0]);
		if(index != -1) {

			genObjectsEx_.addElement(new TccGen(sta[i].getKey(), index, a));
		}
		}
	}

/**
 * Returns the first row whose column 0 equals code, or -1.
 */
protected static int findQues(String[][]q, String code) {
	for(int i=0; i<q.length; i++) {
		if( q[i][0].equals(code) ) return i;
		}
	return -1;
	}

protected static void loadRules() { TccRule.loadRules(); }


public static GRow tab2GRow(String[] list) {
	return tab2GRow(list, true);
	}

/**
 * Each string is split at tabs. With fDate, column 0 becomes a date number; without it, the date
 * is 0 and every column shifts one field to the right. Example: "5\tA" gives date 5 and A in field
 * 1, or date 0 with "5" in field 1 and A in field 2. A trailing tab adds no empty field.
 */
public static GRow tab2GRow(String[] list, boolean fDate) {
  String s;
  GRow v;
  GRow v1;
  v = new GRow();
  for(int i = 0; i < list.length; i++) {
    s = list[i];
    int start = 0;
    v1 = new GRow();

    int j = 0;
    int len = s.length();
    while(start < len) {
      int end = s.indexOf('\t', start);
      if(end == -1)
        end = s.length();
      String s1 = s.substring(start, end);
      if(j == 0) {
      	if( fDate)
      		v1.setDate(j, GUtil.str2num(s1));
      	else
      		{
      		v1.setDate(j,0d);
      		j++;
      		v1.setText(j,s1);
      		}
      } else
        v1.setText(j, s1);
      start = end + 1;
      j++;
    }
    v.add(v1);
  }
  return v;
}


/**Load an object from a class name. */
public static Object loadObject(String name) {
		// A class that cannot be found or created, for example one without an accessible
		// no-argument constructor, yields null instead of an exception.
		Class cl;
      try {

        cl = Class.forName(name);
      } catch(Exception e) {
        return null;
      }
      try {

        return cl.newInstance();
      } catch(Exception ee) {

        return null;
      }
    }


  private static void expSelectAll(boolean[] ExpSelect) {
  }


//prefill, history, zcard
public static GRow getPrefill(int type) {return prefill_.getRow(userid_).getRow(type);}
	 protected static void savePrefill() {prefill_.saveFile("prefill.pro"); }

/**
 * ZCARD data is keyed by the current user id set in onStartEx.
 */
public static GRow getZCard() {return zcard_.getRow(userid_);}
	protected static void setZCard(GRow gr1) {zcard_.setRow(userid_,gr1); }
	protected static void deleteZCard() {zcard_.getRow(userid_).deleteAll(); }

/**
 * Returns absolute dates: the default is today-365 to today, and _DATERANGE {-30, 10} gives
 * today-30 to today+10.
 */
public static double[] getDateRange() {
	double
		today=G.today(),
		f=-365d,
		t=0d;
	double[] da = (double[])G.vars.getVar("_DATERANGE");
	if( da != null) {
		f=da[0];
		t=da[1];
		}
	return new double[]{f+today, t+today};
	}



protected static String[][] getPrintDefaults(String prtParms) {
	GRow
		profile_ = G.data.getRow("PROFILE"),
		claim_ = G.data.getRow("CLM"),
		card_ = G.data.getRow("CRD");

	String dueAmtP,dueAmt,dueDesc,rptName,rptPurp,cardLit;
	dueAmtP=dueAmt=dueDesc=rptName=rptPurp="";
	cardLit=G.gs("CRD");

	int crdCount=card_.count();
	boolean amtToEmp,amtToPay;
	String[] labs_;
	// When CLM field 16 is zero, the due amount is field 15; otherwise it is field 16. A negative
	// field 15 is shown negated with the EA05 caption; for example, -42.5 shows "42.50".
	amtToEmp=(claim_.getNumber(16)==0.0d);

	amtToPay=(claim_.getNumber(15)<0.0d);
	labs_ = GUtil.getTokens(G.gs("TRP"),'|');
	rptName=labs_[0];
	rptPurp=labs_[1];
	dueAmtP=GUtil.format(claim_.getNumber(15)*-1d, 2);
	dueAmt=amtToEmp?claim_.getText(15):claim_.getText(16);

	dueAmt=amtToPay?dueAmtP:dueAmt;
	dueDesc = amtToEmp ? G.gs("EMP"):G.gs("CMP");
	dueDesc = amtToPay ? G.gs("EA05"):G.gss("EA30",dueDesc);
	// Each label row is {flag, caption, value}; an "S<k>" print parameter selects row k, and row
	// 12 is the card line.
	String[][] labels =
	{
	{"1",G.gs("NM1"),FeProfile.getFullName(profile_)},
	{"1",G.gs("EA27"), profile_.getText(1) },
	 {"1", G.gs("EA28"), WCDate.getMDY(claim_.getDate(5)) + "-" + WCDate.getMDY(claim_.getDate(6))},
	 {"1", G.gs("TE0"), claim_.getText(8)},
	 {"1", G.gs("EA04"), claim_.getText(13)},

	 {"1", dueDesc,dueAmt},
	 {"1", G.gs("EA31"),claim_.getText(0) },

	 {"1",G.gs("FRVI"),G.data.getRow("WRK").getText(2)},

	{"1", G.gs("RP1"), claim_.getText(8)},
	 {"1", G.gs("EA02"), G.format(Math.abs(claim_.getNumber(11))) },
	 {"1", G.gs("EA03"), claim_.getText(12)},
	 {"1", G.gs("EA04"), claim_.getText(13)},
	 {"1", cardLit,""},
	 {"1", rptName,claim_.getText(3)},
	 {"1", rptPurp,claim_.getText(4)}
	 };


	String cards = "";
	String cardNum = "";
	String cardAmt = "";
	GRow card = null;
	int numCards = 0;
	boolean cardDetail = false;
	String[][] cardLabels = null;

	String[] sParms = GUtil.getTokens(prtParms,'~');
	String[] cParms = null;
	String[] cData = null;
	int prmCount = sParms.length;
	int s12 = 0;

	// Card detail is requested by the first parameter starting with "S12", whose position is kept
	// for replacement.
	for(int i=0; i<prmCount; i++) {
		if(sParms[i].startsWith("S12")) {
			s12 = i;
			cardDetail = true;
			break;
		}
	}

//Let's see if CRD parm is requested and if so, build card label requests
//and format data for the label at this time.

	if(crdCount > 1 && cardDetail) {
		for(int c = 0; c < crdCount; c++) {
			card = card_.getRow(c);

			// Only cards with a non-zero amount and a number of at least four characters are
			// listed; each shows the card literal with the last FeList.getCardDigits() characters
			// in parentheses.
			if(card.getNumber(1) != 0.0) {
				if(card.getText(0).length() >= 4) {
					numCards++;
					cardNum = cardLit + " (";

					cardNum = cardNum + card.getText(0).substring(card.getText(0).length() - FeList.getCardDigits()) + ")";
					cardAmt = card.getText(1);

					cards = cards + (cards.equals("") ? cardNum + "^" + cardAmt : "~" + cardNum + "^" + cardAmt);
				}
			}
		}

		// The S12 slot is renamed CARDS and counted through numCards instead. A numCards of -1
		// means card detail was requested but no card line is printed, so the array is one row
		// shorter and S12 is skipped below.
		if(numCards > 0) {
			prmCount--;
			sParms[s12] = "CARDS";
			cardLabels = new String[numCards][3];
			cParms = GUtil.getTokens(cards, '~');

			for(int c = 0; c < cParms.length; c++) {
				cData = GUtil.getTokens(cParms[c],'^');
				cardLabels[c][0] = "1";
				cardLabels[c][1] = cData[0];
				cardLabels[c][2] = cData[1];
			}
		} else {
			numCards = -1;
		}
	} else {
		numCards = cardDetail ? -1 : 0;
	}

	//build an array large enough for non-label requests

	String[][] prtArr = new String[prmCount + numCards][];
	String temp1 = "";
	int z = 0;

	int p = 0;
	for(int i=0; i<prtArr.length; i++) {
		if(sParms[p].equals("S12") && numCards == -1) p++;
		// "S<k>^caption" replaces row k's caption; an index past the table gives a "*"-prefixed
		// placeholder row.
		if(sParms[p].startsWith("S")) {
			z = sParms[p].indexOf("^");
			temp1 = sParms[p].substring(1, z != -1 ? z : sParms[p].length());
			int k = GUtil.str2int(temp1);
			if(k < labels.length) {
				if(sParms[p].indexOf("^") != -1) {
				 labels[k][1] = GUtil.getTokens(sParms[p], '^')[1];
				 }
				prtArr[i] = labels[k];
			} else {
        String[] empLab = new String[3];
        empLab[0] = "*" + sParms[p];
        empLab[1] = "0";
        prtArr[i] = empLab;
      }
		} else if(sParms[p].equals("CARDS")) {
			// Fills one slot per card, then steps i back so the loop's increment lands on the next
			// free slot.
			for(int c = 0; c < cardLabels.length; c++) {
				prtArr[i] = cardLabels[c];
				i++;
			}
			--i;

		} else {
			String[] empLab = new String[3];
			empLab[0] = "*" + sParms[p];
			empLab[1] = "0";
			prtArr[i] = empLab;
		}
		p++;
	}

	return prtArr;
}

public static boolean hasInst() {
	return hasinst_;
	}

/**
 * For example, "MANADV" matches but "MAN" does not.
 */
public static boolean isAdvance(String code) {
	// The code must match a whole "/"-delimited entry of the list text.
	return ADVANCE.indexOf("/"+code+"/") != -1;
	}

/**
 * Lists each expense followed at once by its itemized rows, in one flat list.
 */
public static GRow getExpenseAll(GRow exp) {
	GRow out=new GRow();
	int cnti=exp.count();

	for(int i=0; i<cnti; i++) {
		GRow gra=exp.getRow(i);
		out.addRow(gra);

		GRow grb=gra.getRow(46);
		int cntj=grb.count();
		for(int j=0; j<cntj; j++)
			out.addRow(grb.getRow(j));
		}
	return out;
	}
	
/**
 * Creates the VAT and expense monitors when they are missing and reloads both; load failures are
 * ignored.
 */
public static void loadExpAndVat() {
	try {
		if( vat==null ) vat = new TeaVatMon( );
					vat.load( );
	} catch (Exception e) {}
	try {
		if( exp==null ) exp = new TccExpMon( );
					exp.load();
	} catch (Exception e) {}
}
}
