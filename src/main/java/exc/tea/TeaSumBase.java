/*
 * Totals a claim's expense rows into one array of amounts, then shows those totals as up to 15
 * summary lines, plus a detail box for the selected line. onOpen runs calcTotalExpense, then
 * reload and displayMsg. calcTotalExpense walks the EXP rows and their item rows, sorts each
 * amount into payment buckets and updates the CRD card rows. When the claim is being created it
 * also writes the results into the CLM row. Subclasses supply the lines, details, message and
 * totalling hooks. reload depends on the field arrays that onStart builds, so onStart has to run
 * first.
 */
package exc.tea;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.com.WCDate;
import exc.fe.FeProfile;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GCombo;
import exc.gx.GGroupbox;
import exc.gx.GNumber;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GText;
import exc.gx.GXItem;
import exc.pd.TccPerDiem;

import java.awt.Color;
import java.awt.Font;

/**
	Base class for TEA summary screens.
 */
abstract class TeaSumBase extends GPanel
{
	// PAYMENT TYPE FLAGS
	private static final int REM   = 0;
	private static final int CARD  = 1;
	private static final int CPAY  = 2;
	private static final int ISEXP = 3;
	private static final int CASH  = 4;
	private static final int CADV  = 5;
	private static final int MADV  = 6;
	private static final int PADV  = 7;
	/**
	 * Size of the flag array filled by getTypes: REM and ISEXP are set on their own, and exactly
	 * one of CARD, CPAY, CADV, MADV, PADV or CASH is set per row.
	 */
	private static final int END_TYPES = 8;

	// SUMMARY LINE COLUMNS
	protected static final int LN_LABEL = 0;
	/**
	 * Column layout of each summary line row that sendOut builds and reload reads back; LN_COLOR
	 * and LN_BOLD count as set when non-blank.
	 */
	protected static final int LN_VALUE = 1;
	protected static final int LN_COLOR  = 2;
	protected static final int LN_BOLD   = 3;
	protected static final int LN_BUTTON = 4;
	/**
	 * Holds the message number for the line's button; reload reads it only when LN_BUTTON is
	 * non-empty.
	 */
	protected static final int LN_BUTTONMSG = 5;

	// SPOUSE OPTIONS
	protected static final int SP_NONE    = 0;
	/**
	 * Values for spouseOption_; SP_TOTAL turns on the spouse amount field and its range check in
	 * onChange message 800.
	 */
	protected static final int SP_EXPENSE = 1;
	protected static final int SP_TOTAL   = 2;

	/**
	 * Fixed number of detail rows; onChange 7000 fills one per detail entry, so a getDetail result
	 * must stay within 20 rows.
	 */
	private static final int DETROWS = 20;
	/**
	 * Fixed number of summary lines; the subclass lines plus the card delete and spouse lines that
	 * getSummaryEx may append must fit within 15.
	 */
	private static final int MAINROWS = 15;

	/**
	 * Background box per summary line; its tip number 8000+i is the range onChange maps back to
	 * line i.
	 */
	private GText[] tback = null;
	private GText[] tlabels = null;
	private GText[] tvalues = null;

	/**
	 * Optional button per line, shown only when that line's LN_BUTTON text is non-empty.
	 */
	private GButton[] tbuts = null;

	private GText[] dlabels = null;
	private GText[] dvalues = null;

	/**
	 * Group box around the detail rows; onChange 7000 resizes it to the row count and hides it
	 * when there are none.
	 */
	private GGroupbox grp_ = null;

	/**
	 * One child row per summary line: column 0 is the line index, column 1 the detail rows. A
	 * child is added even for lines with no details, so row i here matches line i for onChange
	 * 8000+i.
	 */
	private GRow grDetail_ = null;
	/**
	 * Summary list from the last reload; onChange restores fonts from its LN_BOLD, and displayMsg
	 * places the message under its last line.
	 */
	private GRow grMain_ = null;

	/**
	 * Index of the highlighted line, -1 for none and -10 after a null selection; onChange 7000
	 * skips all redrawing when the new index equals it.
	 */
	private int lastIndex_ = -1;
	protected GRow grGen_ = null;
	/**
	 * Count of submitted receipts, reset and rebuilt on each calcTotalExpenseEx; hasReceipts tests
	 * it.
	 */
	protected int recsub_;

	/**
	 * Number field bound to column 23 of the CLM row. It is placed beside the spouse line's value
	 * and shown only in spouse total mode.
	 */
	private GNumber fSpouseNum1    = null;

	protected int spouseOption_ = 0;
	
	/**
	 * True when the SUMDEL variable is "Y"; it enables counting deleted card rows and adding the
	 * card delete summary line.
	 */
	private boolean fCard_;
	// un-allowable list
	protected GVector unallowList_ = null;
	protected String[] sumText2_ = { cl(G.gs("UA1")) } ;

	private GButton bUnAllow_ = null;

	private GText[] tots2_ = null;
	private GText[] tots2Label_ = null;
	private GText fVat_ = null;

	/**
	 * Totals indexed by the TOT constants and sized END_TOT; calcTotalExpense fills them and
	 * reload, getDue, getTotal, shouldAdjust and the spouse check read them.
	 */
	private double[] t_ = null;


	private Font fontb_ = null;
	private Font fontn_ = null;

	private GCombo view_ = null;

	/**
	 * Line index of the card delete line that getSummaryEx appends, or -1; getDetailEx replaces
	 * that line's details.
	 */
	private int cardindex_ = -1;
	/**
	 * Line index of the spouse line when spouse total mode applies, else -1; fSpouseNum1 is placed
	 * and highlighted with this line.
	 */
	private int spouseindex_ = -1;

/* cached amounts */
protected static final int AMT    	= 0;
/**
 * Slots of the per-expense array tote and per-item array toti, sized END_EXP. AMT and SPO take the
 * amounts from columns 3 and 7; the other slots take the USD value for one bucket.
 */
protected static final int AMTUSD 	= 1;
protected static final int CRDREM 	= 2;
protected static final int CRDCRTREM 	= 3;
protected static final int CASREM 	= 4;
protected static final int CASCRTREM 	= 5;
protected static final int CPDREM 	= 6;
protected static final int CPDCRTREM 	= 7;
protected static final int CRDNRE 	= 8;
protected static final int CRDCRTNRE 	= 9;
protected static final int CASNRE 		= 10;
protected static final int CASCRTNRE 	= 11;
protected static final int CPDNRE 		= 12;
protected static final int CPDCRTNRE 	= 13;
protected static final int CADVCLR 		= 14;
protected static final int CADVXFR 		= 15;
protected static final int CADVREM 		= 16;
protected static final int CADVNRE 		= 17;
protected static final int CADVCRTREM 	= 18;
protected static final int CADVCRTNRE 	= 19;
protected static final int MADVCLR 		= 20;
protected static final int MADVXFR 		= 21;
protected static final int MADVREM 		= 22;
protected static final int MADVNRE 		= 23;
protected static final int MADVCRTREM 	= 24;
protected static final int MADVCRTNRE 	= 25;
protected static final int PADVCLR 		= 26;
protected static final int PADVXFR 		= 27;
protected static final int PADVREM 		= 28;
protected static final int PADVNRE 		= 29;
protected static final int PADVCRTREM 	= 30;
protected static final int PADVCRTNRE 	= 31;
protected static final int CRDADVCRY 	= 32;
protected static final int CASADV 		= 33;
protected static final int SPO       	= 34;
protected static final int SPOUSD    	= 35;
/**
 * calcTotalExpenseEx zeroes the OPEN slots along with the rest and sets none of them before
 * handing the array to totalExp.
 */
protected static final int OPEN1 		= 36;
protected static final int OPEN2 		= 37;
protected static final int OPEN3 		= 38;
protected static final int OPEN4 		= 39;
protected static final int OPEN5 		= 40;
protected static final int OPEN6 		= 41;
protected static final int OPEN7 		= 42;
protected static final int OPEN8 		= 43;
protected static final int OPEN9 		= 44;
protected static final int OPEN10       = 45;
protected static final int OPEN11       = 46;
protected static final int OPEN12       = 47;
protected static final int OPEN13       = 48;
protected static final int OPEN14       = 49;
protected static final int OPEN15       = 50;
protected static final int END_EXP 		= 51;

/* where expense totals go */
protected static final int TOTRPT= 0;
/**
 * Slots of t_; no constant uses slot 5.
 */
protected static final int TOTADJ= 1;
protected static final int TOTNRE= 2;
protected static final int TOTCPD= 3;
protected static final int TOTREM= 4;
/**
 * TOTEXP sums the non-credit buckets and TOTCRT the credit buckets of every payment type.
 */
protected static final int TOTEXP= 6;
protected static final int TOTCRT= 7;
protected static final int TOTDUE= 8;
protected static final int TOTPCD= 9;   // prior card deductions
protected static final int TOTCRDADJ = 10;// total of CRD
protected static final int TOTCAS		= 11;
protected static final int TOTCASREM	= 12;
protected static final int TOTCASNRE	= 13;
protected static final int TOTCASCRT	= 14;
protected static final int TOTCASCRTREM	= 15;
protected static final int TOTCASCRTNRE	= 16;
protected static final int TOTCRD		= 17;
protected static final int TOTCRDREM	= 18;
protected static final int TOTCRDNRE	= 19;
protected static final int TOTCRDCRT	= 20;
protected static final int TOTCRDCRTREM	= 21;
protected static final int TOTCRDCRTNRE	= 22;
protected static final int TOTADVCLR		= 23;
protected static final int TOTCADVCLR		= 24;
protected static final int TOTCADVXFR	= 25;
protected static final int TOTCADV		= 26;
protected static final int TOTCADVREM	= 27;
protected static final int TOTCADVNRE	= 28;
protected static final int TOTCADVCRT	= 29;
protected static final int TOTCADVCRTREM	= 30;
protected static final int TOTCADVCRTNRE	= 31;
protected static final int TOTMADVCLR		= 32;
protected static final int TOTMADVXFR	= 33;
protected static final int TOTMADV		= 34;
protected static final int TOTMADVREM	= 35;
protected static final int TOTMADVNRE	= 36;
protected static final int TOTMADVCRT	= 37;
protected static final int TOTMADVCRTREM	= 38;
protected static final int TOTMADVCRTNRE	= 39;
protected static final int TOTPADVCLR		= 40;
protected static final int TOTPADVXFR	= 41;
protected static final int TOTPADV		= 42;
protected static final int TOTPADVREM	= 43;
protected static final int TOTPADVNRE	= 44;
protected static final int TOTPADVCRT	= 45;
protected static final int TOTPADVCRTREM	= 46;
protected static final int TOTPADVCRTNRE	= 47;
/**
 * Date range, set only while creating, either from the _WEEK rows or from the expense dates.
 */
protected static final int TOTSDATE= 48;
protected static final int TOTEDATE= 49;
protected static final int TOTCDELNUM= 50;   // card delete count
protected static final int TOTCDELAMTUSD= 51;   // card delete amount in USD
protected static final int TOTCRDADVCRY= 52;   // card advance
protected static final int TOTCASADV= 53;    // cash advance
protected static final int TOTSPO= 54;
protected static final int TOTSPOUSD= 55;
protected static final int TOTOPEN1 = 56;
protected static final int TOTOPEN2 = 57;
protected static final int TOTOPEN3 = 58;
protected static final int TOTOPEN4 = 59;
protected static final int TOTOPEN5 = 60;
protected static final int TOTOPEN6 = 61;
protected static final int TOTOPEN7 = 62;
protected static final int TOTOPEN8 = 63;
protected static final int TOTOPEN9 = 64;
protected static final int TOTOPEN10 = 65;
protected static final int TOTOPEN11= 66;
protected static final int TOTOPEN12= 67;
protected static final int TOTOPEN13= 68;
protected static final int TOTOPEN14= 69; 
protected static final int TOTOPEN15= 70;

/**
 * Length of t_; each TOT index above must stay below it.
 */
private static final int END_TOT = 71;

/**
 * When false, sendOut drops any line whose amount is exactly 0.
 */
private boolean showZeros_ =false;
/**
 * Taken from the second token of CARDUPD. It is handed to TccAdjust, and it lets equal paid and
 * remaining totals trigger shouldAdjust.
 */
private boolean fLower_ = false;
private boolean fAdjust_ = false;
/**
 * Picture and text items that displayMsg added, kept so the next call can remove them first.
 */
private GVector msgTxt_ = null;
/**
 * Decimal places used for every format and round in this class.
 */
private int dec_;

private boolean spousetot_ = false;
//*****************************************************************

	public TeaSumBase()
	{
		// Options are read once per instance here; only SPOUSE is read again later, in onOpen and
		// getSummaryEx.
		dec_ = G.exr.dec();
		grDetail_ = new GRow();
		t_ = new double[END_TOT];

		// The CLM row that calcTotalExpenseEx writes totals into while creating, and whose column
		// 32 marks the spouse line.
		grGen_ = G.data.getRow("CLM");

		String s = G.vars.getText("SPOUSE");
		spouseOption_ = 0;
		// A SPOUSE value that starts with EXPENSE selects SP_EXPENSE and exactly TOTAL selects
		// SP_TOTAL; any other value, empty included, stays SP_NONE.
		if (s.startsWith("EXPENSE"))
			spouseOption_ = 1;
		else
		if (s.equals("TOTAL"))
			spouseOption_ = 2;

		fCard_ = G.vars.getText("SUMDEL").equals("Y");

		s = G.vars.getText("CARDUPD");
		// The first CARDUPD token sets fAdjust_ and the second, if present, sets fLower_; an empty
		// value leaves both false.
		if (s.length() != 0)
		{
			String[] sa = GUtil.getTokens(s,'~');
			fAdjust_ = sa[0].equals("Y");
			if (sa.length > 1)
				fLower_ = sa[1].equals("Y");
		}
	}

//*****************************************************************

	protected double getDue()
	{
		// Amount due from the last calculation, already rounded with dec_; it is negative when the
		// traveler owes money.
		return t_[TOTDUE];
	}

//*****************************************************************

	public boolean onOpen()
	{
		// Cleared so that the onChange 7000 raised by reload always redraws the highlight, even
		// for the same first line as before.
		lastIndex_ = -1;

		// Totals must be current before reload, because getSummary and getDetail format them.
		calcTotalExpense();

		// Uses the spouse index left by the previous reload; on the first open it is still -1, so
		// the block is skipped and reload sets visibility itself.
		if (fSpouseNum1 != null && spouseindex_ != -1)
		{
			String s = TccBase.ensureQuesSize(grGen_.getText(32));

			// An 'X' at the GENSPO position of column 32 marks the spouse line as present; spouse
			// total mode also needs SPOUSE to be TOTAL.
			spousetot_ = 'X' == s.charAt(TccBase.findGenIndex("GENSPO"));

			spousetot_ &= G.vars.getText("SPOUSE").equals("TOTAL");

			fSpouseNum1.setVisible(spousetot_);
			tlabels[spouseindex_].setVisible(spousetot_);
			tback[spouseindex_].setVisible(spousetot_);
		}

		reload();

		displayMsg();

		Tea.setStatus(G.vars.getText("INST_SUM"));
		return true;
	}

//*****************************************************************

	public void onStart()
	{
		msgTxt_ = new GVector();

		// Main rows are 22 pixels high and 280 wide, so line i starts at y = 45 + 22i and the 15
		// lines end at 375.
		int aa = 22;
		int cxx = 280;
		fontb_ = G.getFont("TimesRoman",Font.BOLD,13);
		fontn_ = G.DEFAULT_FONT;
		int cyy;
		GText txt;
        GButton but;

		add(TccSub.XPIC,TccSub.YPIC,new GPicture("sum2.gif"));

		txt = new GText(G.gs("SUM"));
		txt.setForeground(TccSub.COLOR_HEAD);
		txt.setFont(TccSub.FONT_HEAD);
		add(TccSub.XHEAD,TccSub.YHEAD,txt);

		// GCOMBO view
		int xx = 320;
		int yy = 45;

		view_ = new GCombo();
		view_.setEntry(false);
		view_.setMessage(7000);
		// The combo sits one pixel up and to the left of the detail column at x 320, and is 251
		// wide.
		add(xx-1,yy-1,cxx-30+1,18,view_);
		view_.setProtectPanel(false);


		tback = new GText[MAINROWS];
		tlabels = new GText[MAINROWS];
		tvalues = new GText[MAINROWS];

		tbuts = new GButton[MAINROWS];

		dlabels = new GText[DETROWS];
		dvalues = new GText[DETROWS];

// 	expenses

		xx = 25;
		yy = 45;

		// Each line stacks a bordered box across the full width, a label indented 10 and an
		// 80-wide right-justified value at x 210. The button is placed 10 left of the value.
		for (int i = 0; i < MAINROWS; i++)
		{
			tback[i] = txt = new GText();
			txt.setBorder(Color.black);
			txt.setTip(8000+i);
			add(xx,yy,cxx,aa+1,txt);

			tlabels[i] = txt = new GText();
			add(xx+10,yy,0,aa,txt);

			tvalues[i] = txt = new GText();
			txt.setJustify(3);
			add(xx+cxx-95,yy,80,aa,txt);

			tbuts[i] = but = new GButton();
			but.setBorder(Color.black);
			but.setTabable(false);
			add(txt.left()-10,yy+3,40,aa-6,but);

			yy += aa;
		}

		// Starts at 0,0 and is moved beside the spouse line's value by getSummaryEx and
		// layoutItem.
		fSpouseNum1 = new GNumber(grGen_.defineNumber(23));
		fSpouseNum1.setKeyMessage(800);
		fSpouseNum1.setMessage(800);
		add(0,0,80,aa-2,fSpouseNum1);

// 	detail

		xx = 320;
		// The detail box starts one main row below the combo; its 300 height is replaced by
		// onChange 7000.
		yy = 45 + aa;

		grp_ = new GGroupbox();
		GGroupbox grp = grp_;
		grp.setForeground(TccSub.COLOR_HEAD);
		cyy = 300;
		add(xx,yy,cxx-30,cyy,grp);

		yy += 4;
		// Detail rows are 14 pixels apart starting 4 below the box top, so row i sits at y 71 +
		// 14i.
		aa = 14;

		for (int i = 0; i < DETROWS; i++)
		{
			dlabels[i] = txt = new GText();
			add(xx+12,yy,0,aa,txt);

			dvalues[i] = txt = new GText();
			txt.setJustify(3);
			add(xx+cxx-120,yy,80,aa,txt);

			yy += aa;
		}
	}

	private void displayMsg()
	{
		try
		{
			// The old message items are removed before new ones are added, so repeated calls from
			// layoutItem do not stack copies.
			String msg = getMessage(t_);
			GVector v = msgTxt_;
			for (int i = v.size() - 1; i >= 0; i--)
			{
				remove((GXItem)v.elementAt(i));
			}
			msgTxt_ = v = new GVector();
			if (msg.length() > 0)
			{
				// Text width is the panel width less a 5 margin and the 37 taken by the picture.
				int cxx = cx-5-37;

				String[] sa = G.wordWrap(this,msg,cxx);

				int cyy = 13;
				// The message starts 10 pixels below the last shown summary line. Before the first
				// reload, or with no lines, this throws, the catch below swallows it and no
				// message appears.
				int yOffset = tlabels[grMain_.count()-1].bottom() + 10;

				int xOffset = 5;

				GPicture pic;
				pic = new GPicture("hand2.gif");
				v.addElement(pic);
				add(xOffset,yOffset-5,pic);

				xOffset += 37;

				GText txt;
				for (int i = 0; i < sa.length; i++)
				{
					txt = new GText(sa[i]);
					add(xOffset,yOffset,txt);
					v.addElement(txt);
					yOffset += cyy;
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	public void layoutItem(int ncx, int ncy, int ocx, int ocy)
	{
		// After a resize the spouse field is moved to follow its line's value, and the message is
		// wrapped again to the new width.
		super.layoutItem(ncx,ncy,ocx,ocy);

		if (spousetot_ && fSpouseNum1 != null)
			fSpouseNum1.moveTo(tvalues[spouseindex_].left()+40,tvalues[spouseindex_].top()+1);

		displayMsg();
	}


//*****************************************************************

	protected void reload()
	{
		// Expects t_ to hold current totals. Any summary rows past cnt keep their old text but are
		// hidden by the second loop.
		GRow gr = grMain_ = getSummaryEx(t_);
		int cnt = gr.count();
		GRow gra;
		int i;

		String s;
		boolean b;
		Font fn;

		for (i = 0; i < cnt; i++)
		{
			gra = gr.getRow(i);
			// A blank LN_COLOR gives a white line and any text there gives the panel background; a
			// non-blank LN_BOLD makes both label and value bold.
			tback[i].setBackground(gra.isBlank(LN_COLOR) ? Color.white : G.COLOR_PANEL_BACKGROUND );
			tback[i].setVisible(true);
			tlabels[i].setVisible(true);
			tvalues[i].setVisible(true);
			tlabels[i].setText(gra.getText(LN_LABEL));
			tlabels[i].setFont(fn = gra.isBlank(LN_BOLD) ?  fontn_ : fontb_);
			tvalues[i].setText(gra.getText(LN_VALUE));
			tvalues[i].setFont(fn);

			s = gra.getText(LN_BUTTON);
			b = s.length() > 0;
			tbuts[i].setVisible(b);
			if (b)
			{
				tbuts[i].setText(s);
				tbuts[i].setMessage((int)gra.getNumber(LN_BUTTONMSG));
			}
		}

		for (; i < MAINROWS; i++)
		{
			tbuts[i].setVisible(false);
			tback[i].setVisible(false);
			tlabels[i].setVisible(false);
			tvalues[i].setVisible(false);
		}

		// Details are rebuilt for every line. Only lines with at least one detail row get a combo
		// entry, and the first of those becomes the selection.
		grDetail_.deleteAll();
		gr = grDetail_;

		view_.removeAll();
		String sFirst = null;
		GRow grFirst = null;
        				
		for (i = 0; i < cnt; i++)
		{
			gra = getDetailEx(t_,i);
			int cnta = gra.count();

			GRow grb = new GRow();
			grb.setNumber(0,i);
			grb.setRow(1,gra);

			gr.addRow(grb);

			if (cnta > 0)
			{
				s = tlabels[i].getText();
				if (sFirst == null)
				{
					sFirst = s;
					grFirst = grb;
				}
				view_.add(s,grb);
			}
		}

		b = view_.count() > 0;
		view_.setVisible(b);
		if (b)
			view_.setText(sFirst);

		// When no line has details, sFirst and grFirst are null; onChange 7000 then clears the
		// highlight and hides the detail box.
		onChange(7000,sFirst,null,grFirst);
	}

//*****************************************************************

	protected void calcTotalExpense()
	{
		double[] tot = t_;
		// Every slot of t_ is accumulated with +=, so it must be cleared first; card deletions are
		// counted before the expense walk.
		zero(tot);

		countCardDel(tot);
		calcTotalExpenseEx(G.data.getRow("EXP"),tot);
	}

//*****************************************************************

	protected void zero(double[] da)
	{
		for (int i = 0; i < da.length; i++)
			da[i] = 0;
	}

//*****************************************************************
/**
	Get the summary list
	out - columns 0 = label, 1 = value, 2 = optional color for line, 3 = bold
*/

	abstract GRow getSummary(double[] tot);
/**
	Get the detail, if available (column 0 = label, 1 = value)
*/
	abstract GRow getDetail(double[] tot, int index);

	/**
	 * calcTotalExpenseEx calls totalStart once, then totalExp per item or per non-itemised
	 * expense, then totalEnd after due and dates are set and before the CLM row is written.
	 */
	abstract void totalStart();
	abstract void totalExp(GRow exp, GRow dr, double[] tot);
	abstract void totalEnd(double[] tot);

	/**
	 * Used only while creating with a negative due: true keeps the negative due in column 15,
	 * false moves its absolute value to column 16 and adds a DUE receipt.
	 */
	abstract boolean deductPay();

/**
	Get the message, blank if none
*/
	abstract String getMessage(double []tot);

//*****************************************************************

	protected boolean hasReceipts()
	{
		return recsub_ > 0;
	}

//*****************************************************************
/**
	if the expense index is a card delete row, put in the
	number and amount deleted.

	replace the getDetail to add the card stuff, if needed.
*/
	private GRow getDetailEx(double[] tot, int index)
	{
		// The subclass details for the card delete line are discarded and replaced by two rows:
		// the deleted USD amount, and the deleted count formatted with no decimals.
		GRow out = getDetail(tot,index);

		if (index == cardindex_)
		{
			out.deleteAll();

			GRow gr = new GRow();

			gr.setText(LN_LABEL,G.gs("CCD"));
			gr.setText(LN_VALUE,GUtil.format(tot[TOTCDELAMTUSD],dec_));

			out.addRow(gr);

			gr = new GRow();

			gr.setText(LN_LABEL,G.gs("EA26"));
			gr.setText(LN_VALUE,GUtil.format(tot[TOTCDELNUM],0));

			out.addRow(gr);
		}
		return out;
	}
//*****************************************************************
/**
	if the user wants, add the card delete information to the summary screen

	replace the getSummary to add the card stuff, if needed.
*/
	private GRow getSummaryEx(double[] tot)
	{
		// Reset first so a line index from an earlier list cannot redirect getDetailEx.
		cardindex_ = -1;

		GRow out = getSummary(tot);

		// The card delete line is appended after the subclass lines, and only when deletions were
		// counted.
		if (fCard_ && tot[TOTCDELNUM] > 0)
		{
			GRow gr = new GRow();

			gr.setText(LN_LABEL,G.gs("CCD"));
			gr.setText(LN_VALUE,GUtil.format(tot[TOTCDELAMTUSD],dec_));
			gr.setText(LN_COLOR,"");
			gr.setText(LN_BOLD,"");

			cardindex_ = out.count();
			out.addRow(gr);
		}

		// The spouse line is appended last, so when spouse total mode applies its index is
		// out.count()-1.
		spouseindex_ = -1;

		String s = TccBase.ensureQuesSize(grGen_.getText(32));

		boolean b = 'X' == s.charAt(TccBase.findGenIndex("GENSPO"));

		if (b)
		{
			GRow gr = new GRow();

			gr.setText(LN_LABEL,G.gs("SPR"));
			gr.setText(LN_VALUE,GUtil.format(tot[TOTSPOUSD],dec_));

			out.addRow(gr);
		}

		// spousetot_ is set to true here but not cleared; onOpen recomputes it from the same two
		// conditions.
		b &= G.vars.getText("SPOUSE").equals("TOTAL");

		fSpouseNum1.setVisible(b);
		if (b)
		{
			int k = spouseindex_ = out.count()-1;
			spousetot_ = true;
			fSpouseNum1.moveTo(tvalues[k].left()+40,tvalues[k].top()+1);

		}
		return out;
	}
//*****************************************************************

	public boolean onChange(int msg, Object arg1, Object arg2, Object arg3)
	{
		// A click on line box i arrives as 8000+i: the combo shows that line's label and its
		// stored detail row is selected through message 7000. The switch below then matches no
		// case.
		if (msg >= 8000 && msg < 8015)
		{
			int i = msg - 8000;

			GRow grb = grDetail_.getRow(i);
			String s;
			view_.setText(s = tlabels[i].getText());
			onChange(7000,s,null,grb);
		}

		GPanel.getText(arg1);

		switch (msg)
		{
			case 1800:
				// panel heading
				((String[])arg1)[0] = G.gs("SUM");
				break;

			case 100:
			{
				// After OK, a null selection resets lastIndex_ to -10 before the totals are
				// recomputed, so reload highlights its first line again.
				TccAdjust aj = (TccAdjust) G.createObject("exc.tea.TccAdjust");
				aj.setLower(fLower_);

				pop(aj,"",101,100,100);
				if (getClose().equals(GPanel.OK))
				{
					onChange(7000,null,null,null);
					calcTotalExpense();
					reload();
				}
				break;
			}
			case 102:
			{
				TeaSumLists sl = (TeaSumLists) G.createObject("exc.tea.TeaSumLists");
				sl.setList(unallowList_);
				pop(sl, G.gs("UA2"));
				break;
			}

			case 800:
			{
				// Only checked in spouse total mode, and against t_[AMT]; AMT is 0, the same slot
				// as TOTRPT. With a report of 100, a spouse amount of -5 fails with SP4 and 150
				// fails with ACN. With -100, an amount of -150 fails. A report of 0 rejects any
				// positive amount.
				if (spouseOption_ == SP_TOTAL)
				{
					double spouseAmt = fSpouseNum1.getNumber();
					double amt = t_[AMT];
					// cannot have opposite signs
					if ((amt > 0 && spouseAmt < 0) || (amt < 0 && spouseAmt > 0))
					{
						error(fSpouseNum1, G.gs(amt > 0 ? "SP4" : "SP2"));
						return false;
					}

					if ((amt >= 0 && amt < spouseAmt) || (amt < 0 && amt > spouseAmt))
					{
						error(fSpouseNum1,G.gss("ACN",GUtil.format(t_[AMT],dec_)));
						return false;
					}
				}
				break;
			}

			case 1000:
			{
				// Fills the caller's two strings and returns at once, without the shared return
				// below.
				String[] sa = (String[])arg3;
				sa[0] = "0";
				sa[1] = "N";
				return true;
			}

			case 7000:
			{
				GRow gr = (GRow) arg3;
				int cnt = 0,hgt;
				// -10 stands for no selection; it never equals a line index or the initial -1.
				int index = -10;
				// row holds the main index and its detail rows
				if (gr != null)
				{
					index = (int) gr.getNumber(0);
					gr = gr.getRow(1);
					cnt = gr.count();
				}
				if (lastIndex_ == index)
					break;

				GText txt;

				// The previous line goes back to black with the font its LN_BOLD calls for, and so
				// does the spouse field when it is on that line.
				if (lastIndex_ >= 0)
				{
					txt = tvalues[lastIndex_];
					txt.setForeground(Color.black);
					Font f = grMain_.getRow(lastIndex_).isBlank(LN_BOLD) ? fontn_ : fontb_;

					txt.setFont(f);
					if (lastIndex_	== spouseindex_)
					{
						fSpouseNum1.setFont(f);
						fSpouseNum1.setForeground(Color.black);
					}
					txt.repaint();
				}

				if (index >= 0)
				{
					txt = tvalues[index];
					txt.setForeground(Color.blue);
					txt.setFont(fontb_);
					if (index == spouseindex_)
					{
						fSpouseNum1.setFont(fontb_);
						fSpouseNum1.setForeground(Color.blue);
					}

					txt.repaint();
				}

				lastIndex_ = index;

				// For example, 3 detail rows give a box 9 + 42 = 51 high; 0 rows hide it.
				hgt = 9+14*cnt;

				grp_.sizeTo(grp_.cx,hgt);
				grp_.setVisible(cnt > 0);

				int i;
				for (i = 0; i < cnt; i++)
				{
					GRow gra = gr.getRow(i);
					dlabels[i].setVisible(true);
					dlabels[i].setText(gra.getText(LN_LABEL));
					dvalues[i].setVisible(true);
					dvalues[i].setText(gra.getText(LN_VALUE));
				}

				for (; i < DETROWS; i++)
				{
					dlabels[i].setVisible(false);
					dvalues[i].setVisible(false);
				}

				repaint();
				break;
			}
		}

		return true;
	}

//*****************************************************************
/**
	return double[0] is cash plus card reimbursable amount,
	double[1] is the absolute amount charged to the company
*/

	protected double[] getTotal()
	{
		// For example, cash REM 50 and card REM 200 give da[0] = 250. Card and cash credit
		// reimbursables of -40 and -10 give da[1] = 50.
		double[] da = new double[2];
		da[0] = t_[TOTCASREM] + t_[TOTCRDREM];
		da[1] = Math.abs(t_[TOTCASCRTREM] + t_[TOTCRDCRTREM]);
		return da;
	}
//*****************************************************************
/**
	if the unallowable part is non-zero, add it to the unallow list
*/
	protected void addUnAllow(GRow dr, GVector v, double[] tots)
	{
		// Column 78 holds the unallowable amount. A non-zero value is added to tots[0] and listed
		// as date^text^amount, with the date from column 2 and the text from column 1.
		if (dr.getNumber(78) != 0)
		{
			tots[0] += dr.getNumber(78);
			StringBuffer sb = new StringBuffer();
			sb.append(WCDate.getMDY(dr.getDate(2)));
			sb.append('^');
			sb.append(dr.getText(1));
			sb.append('^');

			sb.append(GUtil.format(dr.getNumber(78),dec_));
			v.addElement(new String(sb));
		}
	}

//*****************************************************************

	protected double cardSum(GRow crd, int index)
	{
		// Sums one column over every card row; an empty list gives 0.
		double d = 0;
		for (int i = crd.count()-1; i >= 0; i--)
			d += crd.getRow(i).getNumber(index);
		return d;
	}

//*****************************************************************

	private void cardAdjustNegs(GRow crd)
	{
		// Each negative amount in column 1 moves to column 2 as a positive value, and column 7 is
		// flagged Y. For example, -30 becomes column 2 = 30 with column 1 cleared. cardZero undoes
		// the flagged rows on the next calculation.
		for (int i = crd.count()-1; i >= 0; i--)
		{
			GRow gra = crd.getRow(i);
			double d = gra.getNumber(1);

			if (d < 0)
			{
				gra.setNumber(2,d * -1);
				gra.clear(1);
				gra.setText(7,"Y");
			}
		}
	}

//*****************************************************************

	protected void cardZero(GRow crd)
	{
		// Prepares each card row for a new calculation. Flagged rows lose the column 2 value that
		// cardAdjustNegs put there; every row then restarts column 1 from column 2 and clears
		// columns 4 and 5. An unflagged row with 12 in column 2 starts at 12.
		int amtCol = 1;
		int clrCol1 = 4;
		int clrCol2 = 5;
		int flagCol = 7;

		for (int i = crd.count()-1; i >= 0; i--)
		{
			GRow gr = crd.getRow(i);
			if (gr.getText(flagCol).equals("Y"))
			{
				gr.setNumber(2,0);
				gr.clear(flagCol);
			}
			gr.setNumber(amtCol,gr.getNumber(2));
			gr.clear(clrCol1);
			gr.clear(clrCol2);
		}
	}

//*****************************************************************

	protected boolean cardReset(GRow crd)
	{
		// With several cards, each non-blank card number in the profile's CARDS rows gets a row
		// keyed in column 0, and existing rows are kept. Otherwise the list is cut to at most one
		// row, added from the profile when empty. cardAdd in single mode works on row 0.
		boolean multi = FeProfile.multiCard();
		if (multi)
		{
			// make sure card profile entries are in list
			GRow gr = FeProfile.getPart(G.data.getRow("PROFILE"),7).getRow("CARDS");
			for (int i = gr.count()-1; i >= 0; i--)
			{
				GRow gra = gr.getRow(i);
				String s = gra.getText(1);
				if (s.trim().equals(""))
					continue;

				GRow grb = crd.findRow(0,s);
				if (grb == null)
				{
					GRow grc = new GRow();
					grc.setText(0,s);
					crd.add(grc);
				}
			}

			return multi;
		}

		if (crd.count() > 1)
			crd.deleteAll();

		if (crd.count() == 0 && FeProfile.gotCards())
		{
			GRow grd = new GRow();
			FeProfile.updateCardNo(grd,0,"");
			if (!grd.getText(0).trim().equals(""))
				crd.add(grd);
		}

		return multi;
	}

//*****************************************************************

	private void cardAdd(boolean multi, GRow crd, GRow exp, double dAmtUsd)
	{
		GRow gr;
		// Column 83 of the expense names the card. In single mode row 0 takes that name; otherwise
		// the matching row is found or appended. The amount is added to both columns 1 and 4.
		String s = exp.getText(83);

		if (!multi)
		{
			gr = crd.getRow(0);
			gr.setText(0,s);
		}
		else
		{
			gr = crd.findRow(0,s);
			if (gr == null)
			{
				gr = new GRow();
				gr.setText(0,s);
				crd.add(gr);
			}
		}

		double d = gr.getNumber(1) + dAmtUsd;
		gr.setNumber(1,d);

		d = gr.getNumber(4) + dAmtUsd;
		gr.setNumber(4,d);
	}

//*****************************************************************

	protected void cardSub(GRow crd, double amount)
	{
		// Takes the amount from the rows in order, never leaving a row below 0, and records each
		// row's share in column 5. For 100 over rows of 60 and 70, row 0 goes to 0 using 60 and
		// row 1 to 30 using 40. Zero or negative amounts change nothing.
		int cnt = crd.count();
		double left = amount;

		for (int i = 0; i < cnt && left > 0; i++)
		{
			GRow gr = crd.getRow(i);
// 			subtract from the card amount, recording the amount used
			double before = gr.getNumber(1);
			double after = Math.max(0,before - left);
			gr.setNumber(1,after);
			double used = before-after;
			gr.setNumber(5,used);

			left -= used;
		}
	}

//*****************************************************************

	private void countCardDel(double []tot)
	{
		// Counts rows whose column 0 reads Deleted and sums column 4 of their child row 6; when
		// fCard_ is off both totals are written as 0.
		GRow gr = TccBase.getZCard();

		int count = gr.count();
		double delamt = 0,d;
		int delcount = 0;

		if (count > 0 && fCard_)
		{
			String del = "Deleted";

			for (int i = 0; i < count; i++)
			{
				GRow gra = gr.getRow(i);

				if (gra.getText(0).equals(del))
				{
					d = gra.getRow(6).getNumber(4);
					delamt += d;
					delcount++;
				}
			}
		}

		tot[TOTCDELNUM] = delcount;
		tot[TOTCDELAMTUSD] = delamt;
	}

//*****************************************************************
/**
	tots[] values are TOT indices where expense data goes
*/
	protected void calcTotalExpenseEx(GRow theExp, double []tot)
	{
		int count =theExp.count();
		GRow dr = null;
		boolean fCreating = GUtil.isCreating();

		TccBase.checkBlankPaycode(); // make sure paycodes are filled in

		GRow crd = G.data.getRow("CRD");
		// Card rows are synced with the profile before cardZero, so rows added here are prepared
		// too.
		boolean multi = cardReset(crd);

		// The list is renewed only when per diem is on; otherwise it keeps its earlier value.
		if (TccPerDiem.on_)
			unallowList_ = new GVector();

		cardZero(crd);

		double orig = 0;

		// In SP_EXPENSE mode column 23 of the CLM row is always written. Otherwise it is written
		// only after some reimbursable row or item with a code starting SPO is seen.
		boolean fItemSpouse = spouseOption_ == SP_EXPENSE;
		boolean spCalc = fItemSpouse;

		String user = G.data.getRow("USER").getText(3);

		recsub_ = 0;

		double recreq = 0;

		// Sentinels, so that the first dated row sets both ends; a start still at 99999 afterwards
		// means no expense dates were seen.
		double startdate = 99999;
		double enddate = -99999;
		// Single-slot total of the unallowable amounts, later handed to TccPerDiem.addExcess.
		double[] dTots2 = new double[1];

		// do the individual expenses
		double[] tote = new double[END_EXP];
		double[] toti = new double[END_EXP];
		String code;
		int count1;
		boolean fItemize;
		double date;
		double dd;
		GRow drItem,drItemList;
        	boolean addCADV;
		boolean[] ba = new boolean[END_TYPES];

		totalStart();

		for (int i = 0; i < count; i++)
		{
			// zero all expense totals for an expense row
			zero(tote);
			dr = theExp.getRow(i);

			code = dr.getText(0);

			// Column 16 YES counts a required receipt, and column 17 YES as well counts it as
			// submitted.
			if (dr.getText(16).equals(GPanel.YES))
			{
				recreq += 1;

				if (dr.getText(17).equals(GPanel.YES))
					recsub_++;
			}

			drItemList = dr.getRow(46);
			count1 = drItemList.count();

			fItemize = count1 > 0;
			addCADV = true;

			// individual advanced expenses
			if (TccBase.isAdvance(code))
			{
				dd = dr.getNumber(56);
				if (dr.getText(66).equals("NORE"))
					tote[CRDNRE] = dd;
				else
					tote[CRDADVCRY] = dd;
			}

			// if the expense record has subrows add the items
			//   subtotals to the expense totals
			if (fItemize)
			{
				for (int j = 0; j < count1; j++)
				{
					zero(toti);
					drItem = drItemList.getRow(j);
					String codei = drItem.getText(0);

					getTypes(drItem,ba);

					toti[AMT   ] = drItem.getNumber(3);
					toti[AMTUSD] = drItem.getNumber(4);
					addCADV = true;

					// For example, a REIM item paid by CARD for 40 fills CRDREM with 40, and the
					// same item at -40 fills CRDCRTREM. A non-REIM CASH item fills CASNRE. A
					// non-REIM item paid by CADV, MADV or PADV fills no bucket.
					if (ba[REM])
					{
						toti[SPO]   = drItem.getNumber(7);
						toti[SPOUSD]= drItem.getNumber(8);

						if (ba[CADV])
						{
							if (ba[ISEXP])
							{
								// The check uses the parent expense code. For card advances,
								// clearing or transfer codes also stop cardAdd for this item.
								if (code.equals("ADVCLR"))
								{
									toti[CADVCLR] = toti[AMTUSD];
									addCADV = false;
								}
								else if (code.equals("ADVXFR"))
								{
									toti[CADVXFR] = toti[AMTUSD];
									addCADV = false;
								}

								toti[CADVREM] = toti[AMTUSD];
							}
							else
								toti[CADVCRTREM] = toti[AMTUSD];
						}
						else if (ba[MADV])
						{
							if (ba[ISEXP])
							{
								if (code.equals("ADVCLR"))
									toti[MADVCLR] = toti[AMTUSD];
								else if (code.equals("ADVXFR"))
									toti[MADVXFR] = toti[AMTUSD];

								toti[MADVREM] = toti[AMTUSD];
							}
							else
								toti[MADVCRTREM] = toti[AMTUSD];
						}
						else if (ba[PADV])
						{
							if (ba[ISEXP])
							{
								if (code.equals("ADVCLR"))
									toti[PADVCLR] = toti[AMTUSD];

								if (code.equals("ADVXFR"))
									toti[PADVXFR] = toti[AMTUSD];

								toti[PADVREM] = toti[AMTUSD];
							}
							else
								toti[PADVCRTREM] = toti[AMTUSD];
						}
						else if (ba[CARD])
						{
							if (ba[ISEXP])
								toti[CRDREM] = toti[AMTUSD];
							else
								toti[CRDCRTREM] = toti[AMTUSD];
						}
						else if (ba[CASH])
						{
							if (ba[ISEXP])
								toti[CASREM] = toti[AMTUSD];
							else
								toti[CASCRTREM] = toti[AMTUSD];
						}
						else if (ba[CPAY])
						{
							if (ba[ISEXP])
								toti[CPDREM] = toti[AMTUSD];
							else
								toti[CPDCRTREM] = toti[AMTUSD];
						}
						addUnAllow(drItem,unallowList_,dTots2);

						// The code here is the item's own code; its amounts are added on top of
						// the spouse columns 7 and 8.
						if (codei.startsWith("SPO"))
						{
							toti[SPO] += toti[AMT];
							toti[SPOUSD]+=toti[AMTUSD] ;
							spCalc = true;
						}
					}
					else if (ba[CARD])
					{
						if (ba[ISEXP])
							toti[CRDNRE] = toti[AMTUSD];
						else
							toti[CRDCRTNRE] = toti[AMTUSD];

					}
					else if (ba[CASH])
					{
						if (ba[ISEXP])
							toti[CASNRE] = toti[AMTUSD];
						else
							toti[CASCRTNRE] = toti[AMTUSD];

					}
					else if (ba[CPAY])
					{
						if (ba[ISEXP])
							toti[CPDNRE] = toti[AMTUSD];
						else
							toti[CPDCRTNRE] = toti[AMTUSD];

					}

					// Runs before the fold below, so any change totalExp makes to toti carries
					// into tote.
					totalExp(drItem,dr,toti);

					tote[AMT]    += toti[AMT   ];
					tote[AMTUSD] += toti[AMTUSD];
					tote[SPO]    += toti[SPO];
					tote[SPOUSD] += toti[SPOUSD];

					tote[CADVCLR]+= toti[CADVCLR];
					tote[CADVXFR]+= toti[CADVXFR];
					tote[CADVREM]+= toti[CADVREM];
					tote[CADVCRTREM] += toti[CADVCRTREM];

					tote[MADVCLR]+= toti[MADVCLR];
					tote[MADVREM]+= toti[MADVREM];
					tote[MADVCRTREM] += toti[MADVCRTREM];
					tote[MADVXFR]+= toti[MADVXFR];

					tote[PADVCLR]+= toti[PADVCLR];
					tote[PADVXFR]+= toti[PADVXFR];
					tote[PADVREM]+= toti[PADVREM];
					tote[PADVCRTREM] += toti[PADVCRTREM];

					tote[CRDREM] += toti[CRDREM];
					tote[CRDCRTREM] += toti[CRDCRTREM];
					tote[CASREM] += toti[CASREM];
					tote[CASCRTREM] += toti[CASCRTREM];
					tote[CPDREM] += toti[CPDREM];
					tote[CPDCRTREM] += toti[CPDCRTREM];

					tote[CADVNRE]+= toti[CADVNRE];
					tote[CADVCRTNRE] += toti[CADVCRTNRE];
					tote[MADVNRE]+= toti[MADVNRE];
					tote[MADVCRTNRE] += toti[MADVCRTNRE];
					tote[PADVNRE]+= toti[PADVNRE];
					tote[PADVCRTNRE] += toti[PADVCRTNRE];

					tote[CRDNRE] += toti[CRDNRE];
					tote[CRDCRTNRE] += toti[CRDCRTNRE];
					tote[CASNRE] += toti[CASNRE];
					tote[CASCRTNRE] += toti[CASCRTNRE];
					tote[CPDNRE] += toti[CPDNRE];
					tote[CPDCRTNRE] += toti[CPDCRTNRE];

					// Items with a CARD payment add to the card named in the item's column 83,
					// while card advances use the parent expense's card.
					if (ba[CARD])
						cardAdd(multi,crd,drItem,ba[ISEXP] ? toti[CRDREM] : toti[CRDCRTREM]);

					if (ba[CADV] && addCADV)
						cardAdd(multi,crd,dr,ba[ISEXP] ? toti[CADVREM] : toti[CADVCRTREM]);

					tote[CASADV] += toti[CASADV];
					tote[CRDADVCRY]+= toti[CRDADVCRY];

					// add these for advances as we need to register 'em;
					if ((TccBase.isAdvance(code) || code.equals("ADC")) && drItem.getText(16).equals(GPanel.YES))
					{
						recreq += 1;

						if (drItem.getText(17).equals(GPanel.YES))
							recsub_++;
					}

					if (fCreating)
					{
						setOrig(drItem,toti,user);
						date   = drItem.getNumber(2);
						if (date < startdate)
							startdate = date;

						if (date > enddate)
							enddate = date;
					}
				}
			}
			// or just the expense row totals if it's not itemized
			else
			{
				// A row without items follows the same bucket rules itself, and totalExp receives
				// null for the parent.
				getTypes(dr,ba);

				tote[AMT   ] = dr.getNumber(3);
				tote[AMTUSD] = dr.getNumber(4);

				if (ba[REM])
				{
					tote[SPO ]= dr.getNumber(7);
					tote[SPOUSD ]= dr.getNumber(8);

					if (ba[CADV])
					{
						if (ba[ISEXP])
						{
							if (code.equals("ADVCLR"))
							{
								tote[CADVCLR] = tote[AMTUSD];
								addCADV = false;
							}
							else if (code.equals("ADVXFR"))
							{
								tote[CADVXFR] = tote[AMTUSD];
								addCADV = false;
							}
							tote[CADVREM] = tote[AMTUSD];
						}
						else
							tote[CADVCRTREM] = tote[AMTUSD];
					}
					else if (ba[MADV])
					{
						if (ba[ISEXP])
						{
							if (code.equals("ADVCLR"))
								tote[MADVCLR] = tote[AMTUSD];
							else if (code.equals("ADVXFR"))
								tote[MADVXFR] = tote[AMTUSD];

							tote[MADVREM] = tote[AMTUSD];
						}
						else
							tote[MADVCRTREM] = tote[AMTUSD];
					}
					else if (ba[PADV])
					{
						if (ba[ISEXP])
						{
							if (code.equals("ADVCLR"))
								tote[PADVCLR] = tote[AMTUSD];
							if (code.equals("ADVXFR"))
								tote[PADVXFR] = tote[AMTUSD];
							tote[PADVREM] = tote[AMTUSD];
						}
						else
							tote[PADVCRTREM] = tote[AMTUSD];
					}

					else if (ba[CARD])
					{
						if (ba[ISEXP])
							tote[CRDREM]= tote[AMTUSD];
						else
							tote[CRDCRTREM]= tote[AMTUSD];
					}
					else if (ba[CASH])
					{
						if (ba[ISEXP])
							tote[CASREM] = tote[AMTUSD];
						else
							tote[CASCRTREM] = tote[AMTUSD];
					}
					else if (ba[CPAY])
					{
						if (ba[ISEXP])
							tote[CPDREM] = tote[AMTUSD];
						else
							tote[CPDCRTREM] = tote[AMTUSD];
					}
					addUnAllow(dr,unallowList_,dTots2);
					if (code.startsWith("SPO") ) // spouse
					{
						tote[SPO]+=tote[AMT] ;
						tote[SPOUSD] += tote[AMTUSD] ;
						spCalc = true;
					}

				}
				else if (ba[CARD])
				{
					if (ba[ISEXP])
						tote[CRDNRE] = tote[AMTUSD];
					else
						tote[CRDCRTNRE] = tote[AMTUSD];
				}
				else if (ba[CASH])
				{
					if (ba[ISEXP])
						tote[CASNRE] = tote[AMTUSD];
					else
						tote[CASCRTNRE] = tote[AMTUSD];
				}
				else if (ba[CPAY])
				{
					if (ba[ISEXP])
						tote[CPDNRE] = tote[AMTUSD];
					else
						tote[CPDCRTNRE] = tote[AMTUSD];
				}

				totalExp(dr,null,tote);

				if (ba[CARD])
					cardAdd(multi,crd,dr,ba[ISEXP] ? tote[CRDREM] : tote[CRDCRTREM]);

				if (ba[CADV] && addCADV)
					cardAdd(multi,crd,dr,ba[ISEXP] ? tote[CADVREM] : tote[CADVCRTREM]);
			}

			// ADC has an additional remaining amount for quickie report
			if (code.equals("ADC"))
				tote[CASADV] = tote[AMTUSD];

			//   ADD ALL THE EXPENSE ROWS UP AND PUT INTO SUMMARY STUFF

			// card advances
			tot[TOTCADVCLR]    += tote[CADVCLR];
			tot[TOTCADVXFR]    += tote[CADVXFR];
			tot[TOTCADVREM]    += tote[CADVREM];
			tot[TOTCADVNRE]    += tote[CADVNRE];
			tot[TOTCADV]       += tote[CADVREM] + tote[CADVNRE];

			// mcorp advances
			tot[TOTMADVCLR]    += tote[MADVCLR];
			tot[TOTMADVXFR]    += tote[MADVXFR];
			tot[TOTMADVREM]    += tote[MADVREM];
			tot[TOTMADVNRE]    += tote[MADVNRE];
			tot[TOTMADV]       += tote[MADVREM] + tote[MADVNRE];

			// corp advances
			tot[TOTPADVCLR]    += tote[PADVCLR];
			tot[TOTPADVXFR]    += tote[PADVXFR];
			tot[TOTPADVREM]    += tote[PADVREM];
			tot[TOTPADVNRE]    += tote[PADVNRE];
			tot[TOTPADV]       += tote[PADVREM] + tote[PADVNRE];

			// advances charged to the company
			tot[TOTCADVCRTREM] += tote[CADVCRTREM];
			tot[TOTCADVCRTNRE] += tote[CADVCRTNRE];
			tot[TOTCADVCRT]    += tote[CADVCRTREM] + tote[CADVCRTNRE];
			tot[TOTMADVCRTREM] += tote[MADVCRTREM];
			tot[TOTMADVCRTNRE] += tote[MADVCRTNRE];
			tot[TOTMADVCRT]    += tote[MADVCRTREM] + tote[MADVCRTNRE];
			tot[TOTPADVCRTREM] += tote[PADVCRTREM];
			tot[TOTPADVCRTNRE] += tote[PADVCRTNRE];
			tot[TOTPADVCRT]    += tote[PADVCRTREM] + tote[PADVCRTNRE];

			// cash
			tot[TOTCASREM]     += tote[CASREM];
			tot[TOTCASNRE]     += tote[CASNRE];
			tot[TOTCAS]        += tote[CASREM] + tote[CASNRE];
			tot[TOTCASCRTREM]  += tote[CASCRTREM];
			tot[TOTCASCRTNRE]  += tote[CASCRTNRE];
			tot[TOTCASCRT]     += tote[CASCRTREM] + tote[CASCRTNRE];

			// card
			tot[TOTCRDREM]     += tote[CRDREM];
			tot[TOTCRDNRE]     += tote[CRDNRE];
			tot[TOTCRD]        += tote[CRDREM] + tote[CRDNRE];
			tot[TOTCRDCRTREM]  += tote[CRDCRTREM];
			tot[TOTCRDCRTNRE]  += tote[CRDCRTNRE];
			tot[TOTCRDCRT]     += tote[CRDCRTREM] + tote[CRDCRTNRE];

			// reimbursable
			tot[TOTREM] += tote[CRDREM] + tote[CRDCRTREM] + tote[CASREM] + tote[CASCRTREM] + tote[CPDREM] + tote[CPDCRTREM] + tote[CADVREM] + tote[CADVCRTREM] + tote[MADVREM]
					+ tote[MADVCRTREM] + tote[PADVREM] + tote[PADVCRTREM];

			// non-reimbursable
			tot[TOTNRE] += tote[CRDNRE] + tote[CRDCRTNRE] + tote[CASNRE] + tote[CASCRTNRE] + tote[CPDNRE] + tote[CPDCRTNRE];

			// company paid
			tot[TOTCPD] += tote[CPDREM] + tote[CPDCRTREM] + tote[CPDNRE] + tote[CPDCRTNRE];

			tot[TOTEXP] += tote[CRDREM] + tote[CRDNRE] + tote[CASREM] + tote[CASNRE] + tote[CPDREM] + tote[CPDNRE] + tote[CADVREM] + tote[MADVREM] + tote[PADVREM];
			tot[TOTCRT] += tote[CRDCRTREM] + tote[CRDCRTNRE] + tote[CASCRTREM] + tote[CASCRTNRE] + tote[CPDCRTREM] + tote[CPDCRTNRE] + tote[CADVCRTREM] + tote[MADVCRTREM] + tote[PADVCRTREM];

			// total advance clearing records
			tot[TOTADVCLR] += tote[MADVCLR] + tote[PADVCLR];

			tot[TOTCASADV] += tote[CASADV];
			tot[TOTCRDADVCRY] += tote[CRDADVCRY];
			tot[TOTSPO] += tote[SPO];
			tot[TOTSPOUSD] += tote[SPOUSD];

			// Columns 7 and 8 are read above before being cleared here outside SP_EXPENSE mode.
			if (fCreating)
			{
				setOrig(dr,tote,user);
				date   = dr.getNumber(2);

				if (date < startdate)
					startdate = date;

				if (date > enddate)
					enddate = date;

				if (!fItemSpouse)
				{
					dr.setNumber(7,0);
					dr.setNumber(8,0);
				}
			}

		}

		// end of individual expenses

		tot[TOTRPT] = tot[TOTREM] + tot[TOTNRE];
		// Report total is REM plus NRE, rounded with dec_.
		tot[TOTRPT] = GUtil.round(tot[TOTRPT],dec_);

		GRow theAdv_ = G.data.getRow("ADV");
		count = theAdv_.count();
		for (int i = 0; i < count; i++) // get the total Cash advanced
			tot[TOTCASADV] += theAdv_.getRow(i).getNumber(1);

		// bring mcorp and corp advances into the advance total
		tot[TOTCASADV] = tot[TOTCASADV] + tot[TOTMADV] + tot[TOTPADV];

		// For example, a report of 500 with 100 advanced, 50 NRE, 30 CPD and no card advance
		// clearing gives TOTADJ 180, and TOTREM becomes 320.
		tot[TOTADJ] = tot[TOTCASADV] + tot[TOTNRE] + tot[TOTCPD] + tot[TOTCADVCLR];

		tot[TOTREM] = tot[TOTRPT] - tot[TOTADJ];

		// Negatives are moved into column 2 before the sums, so they count in TOTCRDADJ rather
		// than in TOTPCD.
		if (G.vars.getText("NEGBILL").equals("E"))
			cardAdjustNegs(crd);

		tot[TOTCRDADJ] = cardSum(crd,2);
		tot[TOTPCD]	= cardSum(crd,1);

		// amount to pay the traveler
		double due = tot[TOTREM] - tot[TOTPCD] - tot[TOTADVCLR];
		tot[TOTDUE] = GUtil.round(due,dec_);

		if (fCreating)
		{
			// update weeks of trip
			GRow gr = G.data.getRow("_WEEK");

			count = gr.count();
			// _WEEK rows take precedence: the first and last rows' column 0 give the range. With
			// neither weeks nor dated expenses, today is used.
			if (count > 0)
			{
				startdate = gr.getNumber(0);
				enddate = gr.getNumber(count-1);
			}
			else
			if (startdate == 99999) // empty
				startdate = enddate = G.today();

			tot[TOTSDATE] = startdate;
			tot[TOTEDATE] = enddate;
		}

		// The hook sees the finished totals, and may change them before they are stored below.
		totalEnd(tot);

		// save the totals into the claim record
		if (fCreating)
		{
			// Column 29 is set only when blank: getWho 4 gives P, 16384 gives S, 16 gives D, and
			// anything else gives E.
			if (grGen_.getText(29).trim().length() == 0)
			{
				String s1 = "E";
				int who = GUtil.getWho();
				if (who == 4)
					s1 = "P";
				else if(who == 16384)
					s1 = "S";
				else if(who == 16)
					s1 = "D";
				grGen_.setText(29,s1);
			}

			grGen_.setNumber(14, tot[TOTCADVXFR]);

			grGen_.setNumber(26, tot[TOTEXP]);
			grGen_.setNumber(27, tot[TOTCRT]);

			// date range of travels expenses
			grGen_.setDate(5,tot[TOTSDATE]);
			grGen_.setDate(6,tot[TOTEDATE]);

			// total amount of report
			grGen_.setNumber(8, tot[TOTRPT]);

			// Column 9 is left alone when getWho returns 32.
			if (GUtil.getWho() != 32)
				grGen_.setNumber(9, tot[TOTRPT]);

			grGen_.setNumber(24, tot[TOTCPD]);

			// total amount of travel advances
			grGen_.setNumber(10, tot[TOTCASADV]);

			grGen_.setNumber(11, tot[TOTNRE]);

			grGen_.setNumber(12, tot[TOTREM] - tot[TOTADVCLR]);

			grGen_.setNumber(13, tot[TOTPCD]);

			grGen_.setNumber(28, tot[TOTCRDADJ]);

			grGen_.setNumber(22, tot[TOTADVCLR] + tot[TOTCADVCLR]);

			if (spCalc) // SPOUSE
				grGen_.setNumber(23,tot[TOTSPOUSD]);

		}

		// A due of 0 or more goes to column 15 and removes any DUE receipt. A negative due, while
		// creating, is handled by deductPay.
		if (tot[TOTDUE] >= 0)
		{
			if (fCreating)
			{
				grGen_.setNumber(15,tot[TOTDUE]);
				grGen_.setNumber(16, 0);
			}
			TccBase.deleteReceipt("DUE",null);
		}
		else
		{
			if (fCreating)
			{
				if (!deductPay())
				{
					grGen_.setNumber(16, Math.abs(tot[TOTDUE]));
					grGen_.setNumber(15, 0);
					// The receipt shows the positive amount owed, so a due of -25 becomes 25
					// formatted with dec_.
					TccBase.setReceipt("DUE",new String[] {G.gs("CPT"),GUtil.format(-1 * tot[TOTDUE],dec_)},true,null);
				}
				else
				{
					grGen_.setNumber(15,tot[TOTDUE]);
					grGen_.setNumber(16, 0);
				}
			}
		}

		if (TccPerDiem.on_) // potential excess
			TccPerDiem.addExcess(unallowList_,dTots2);

		// receipts required and submitted
		GRow rec = TccBase.getReceipts();

		// Every receipt row counts as required, and rows whose column 1 is YES also count as
		// submitted.
		int cnt = rec.count();
		for (int x = 0; x < cnt; x++)
			if (rec.getRow(x).getText(1).equals(GPanel.YES))
				recsub_++;

		grGen_.setNumber(30, recreq + cnt);
		grGen_.setNumber(31, recsub_);
	}
//*****************************************************************

	private void getTypes(GRow gr, boolean[] ba)
	{
		// Column 21 picks the payment flag, and any unmatched value, empty included, falls to
		// CASH. A zero amount counts as an expense, not a credit.
		for (int i = 0; i < ba.length; i++) // clear all
			ba[i] = false;

 		// is this reimbursable?
		ba[REM] = gr.getText(13).equals("REIM");

		// what is the payment code?
		String s = gr.getText(21);

		if (s.equals("CARD"))
			ba[CARD] = true;
		else
		if (s.equals("CPAID"))
			ba[CPAY] = true;
		else

		if (s.equals("CADV"))
			ba[CADV] = true;
		else
		if (s.equals("MADV"))
			ba[MADV] = true;
		else
		if (s.equals("PADV"))
			ba[PADV] = true;
		else
			ba[CASH] = true;

		 // a negative amount is a credit
		ba[ISEXP] = gr.getNumber(4) >= 0;
	}

//*****************************************************************

	protected void sendOut(GRow out, String lab, double amt)
	{
		// Both short forms pass null color, bold and button, so their lines are plain, non-bold
		// and white.
		sendOut(out,lab,amt,null,null,null,0);
	}

//*****************************************************************

	protected void sendOut(GRow out, String lab, double amt,
					String cyn, String byn)
	{
		sendOut(out,lab,amt,cyn,byn,null,0);
	}

//*****************************************************************

	protected void sendOut(GRow out, String lab, double amt,
						String cyn, String byn, String btext, int bmsg)
	{
		// A zero amount adds nothing unless showZeros(true) was called.
		if (amt == 0 && !showZeros_)
			return;

		GRow gr = new GRow();

		gr.setText(LN_LABEL,lab);	// 0
		gr.setText(LN_VALUE,GUtil.format(amt,dec_));	// 1
		if (cyn != null)	//OPTIONAL SET COLOR
			gr.setText(LN_COLOR,cyn); // 2

		if (byn != null)	//OPTIONAL set BOLD
			gr.setText(LN_BOLD,byn);	// 3

		if (btext != null)	//OPTIONAL	BUTTON AND MESSAGE
		{
			gr.setText(LN_BUTTON,btext);	// 4
			gr.setNumber(LN_BUTTONMSG,bmsg); // 5
		}

		out.addRow(gr);
	}

//*****************************************************************

	protected void showZeros(boolean v)
	{
		showZeros_ = v;
	}

//*****************************************************************
/**
	should we offer the adjustment screen??
	only when enabled and on create
*/
	protected boolean canAdjust()
	{
		return fAdjust_ && GUtil.isCreating();
	}

//*****************************************************************
/**
	is an adjustment needed??
*/
	protected boolean shouldAdjust()
	{
		// Rounded values are compared so that tiny differences do not count. For example, 200 on
		// cards against 250 remaining returns true. Equal totals return true only with fLower_ or
		// a positive column 2 on any card row.
		if (G.data.getRow("CRD").count() == 0) // no cards to update
			return false;

		return
			(GUtil.round(t_[TOTPCD],dec_) < GUtil.round(t_[TOTREM],dec_)) ||
			(GUtil.round(t_[TOTPCD],dec_) == GUtil.round(t_[TOTREM],dec_) && fLower_) ||
			(GUtil.round(t_[TOTPCD],dec_) == GUtil.round(t_[TOTREM],dec_) && cardSum(G.data.getRow("CRD"),2) > 0);
	}

    private void setOrig(GRow gr, double[] tot, String user)
    {
		// For getWho 1, 16384 or 16 the current totals become the stored originals in columns 5
		// and 6. For any other value, column 11 records the user when column 3 differs from column
		// 5.
		int who = GUtil.getWho();
		double origAmt  = gr.getNumber(5);
		double origUsd  = gr.getNumber(6);

		// these clients store the original amounts, others mark the changing user
		if (who == 1 || who == 16384 || who == 16)
		{
			gr.setNumber(5, tot[AMT]);
			gr.setNumber(6, tot[AMTUSD]);
		}
		else if (gr.getNumber(3) != gr.getNumber(5))
		{
			gr.setText(11,user);
		}
    }

//*****************************************************************
} // end of class
