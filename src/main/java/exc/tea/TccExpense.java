/*
 * Drives an expense-entry panel that edits one working row, drExp, and hands finished copies to a
 * spreadsheet component through GSpreadInt. onStart creates every field once and sorts them into
 * four saved item groups (top/bottom, left/right); the groups are re-added to form the common
 * layout. buildPanel then swaps in a layout owned by a lazily loaded per-type TeaExpBase object,
 * which also receives forwarded messages. onChange is the message hub: field edits, Enter/Update,
 * itemize, delete, cancel and close all arrive as numbered messages. checkCommonFields and
 * checkRules validate before addExpense writes a copy to the spreadsheet. One class serves four
 * modes (NORMAL, CARD, ITEMIZE, REVIEW), which change protection, buttons and which columns are
 * copied or cleared.
 */
package exc.tea;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.fe.FeProfile;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GCombo;
import exc.gx.GDate;
import exc.gx.GEntry;
import exc.gx.GExr;
import exc.gx.GNumCalc;
import exc.gx.GNumber;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GSpreadInt;
import exc.gx.GText;
import exc.gx.GTextMsg;
import exc.gx.GXItem;
import exc.gx.GYesNo;
import exc.pd.TccPerDiem;

import java.awt.Color;
import java.util.Hashtable;

/**
 * Some state is static and shared by every panel built in the process: the top-row offsets in
 * line, the childs_ list, statc_, acctObj_, STROWS, homedec_ and the spouse and item-show
 * switches. The last panel constructed overwrites the settings that the constructor reads.
 */
public class TccExpense extends GPanel {

    static public final String YESNO = GPanel.YES+GPanel.NO;

    /**
     * Mode passed to the constructor as type. REVIEW clears canUpdate_ and shows OK instead of
     * Enter. CARD protects the fields filled from card data. ITEMIZE expects the spread to be a
     * TccItemize, whose parent row many checks consult.
     */
    static public final int NORMAL = 0, CARD = 1, ITEMIZE = 2, REVIEW = 3;
    /**
     * col1 works out to 87 pixels and is the x of the left field column; col2 is the right
     * column's x. Both columns are 180 wide, so the right column ends at 536, which the button
     * placement in onStart uses.
     */
    static public final int col1 = 2+82+3, cxcol1 = 180,
    col2 = 356, cxcol2 = cxcol1;
    static public final int CYSPACE = 1, CYMARGIN = 3, cxNumber = 120, cxYesNo = 57;

    /**
     * ROWS and ADDROWS size the panel height in getCalcCY. ROWS grows by STROWS when a status row
     * is configured; ADDROWS comes from the ADDROWS variable plus one when VAT is needed.
     */
    private int ADDROWS = 0;
    private int ROWS = 11;
    private static int STROWS = 0;

    /**
     * hashData_ maps an expense code to a copy of the last row entered with it (saveExpData,
     * restoreExpData), so a new entry of the same type can reuse its vendor.
     */
    private Hashtable hashData_ = new Hashtable(40),  hashPanel_ = new Hashtable(40);
    /**
     * expObjects_ has one slot per expense type index and stays null until getExpenseObject loads
     * that type's handler; commonFields_ is the full four-group layout shown while no type is
     * chosen.
     */
    private GVector expObjects_ = null, commonFields_ = null;
    /**
     * Item lists for the top-left, top-right, bottom-left and bottom-right groups built in
     * onStart. The middle groups are set to null before a type object's onStartEx runs and are
     * added between the top and bottom groups afterwards.
     */
    protected GVector commonFieldsTL_ = null,  commonFieldsTR_ = null,  commonFieldsMR_ = null,
        commonFieldsML_ = null,  commonFieldsBL_ = null,  commonFieldsBR_ = null;
    /**
     * The row every field is bound to; its columns follow the define calls in onStart (1 expense
     * text, 2 date, 3 amount, 4 converted amount, and so on).
     */
    protected GRow drExp = null;
    /**
     * Message 10001 clears this so that the next setCellData call without fForce returns at once
     * and sets it again; the skip happens once.
     */
    private boolean fRunSetCellData_ = true;
    /**
     * True while Enter adds a new row, false while it updates the current one; setEnterKey turns
     * it into the Enter/Update label and the Delete/New enabled state.
     */
    private boolean fAddTrans_ = true;
    protected GCombo fExp = null;
    private GPicture fCardPic = null;
    protected GDate fDate = null;
    private GText fDateText = null;
    protected GNumber fAmt = null;
    protected GText fUSAmt = null;
    protected GNumber fVat = null;
    protected GCombo fPay = null,  fVen = null;
    protected TccCity fCity = null;
    private GNumber fSpouse = null;
    private GText fUSSpouse = null;
    protected GYesNo fRec = null;
    protected GEntry fRecWhy = null;
    protected GYesNo fVatRec = null;
    protected GCombo fReim = null,  fAcct = null;
    protected GButton fAcctBut = null;
    protected GCombo fCat = null;
    protected GEntry fPurpose = null;
    protected GCombo fCtry = null;
    protected GNumber fRate = null;
    protected GText fRateText = null;
    protected GButton fEnter = null,  fAdd = null;
    private GButton fNote = null;
    protected GButton fCancel = null,  fDelete = null,  fNew = null;
    private GPicture fPic = null;
    private GSpreadInt spread = null;
    /**
     * Type handler for the current expense type, or null when none is chosen; most forwarding of
     * messages, checks and protection is guarded on it being non-null.
     */
    private TeaExpBase opexp = null;
// currently selected expense type
    protected TccExp currExpense_ = null;
    private TccExp lastExp_ = null;
    private boolean lastType_ = false;
// NORMAL, CARD, ITEMIZE or REVIEW
    protected int type_ = NORMAL;
    private boolean fBool_ = false;
    /**
     * Static y offsets of the top rows, computed only when line[0] is still 0. With CYMARGIN 3 and
     * step 19 they are 3, 22, 41, then, with VAT needed, 79 instead of 60, which leaves a free row
     * under the amount for the VAT field.
     */
    protected static int[] line = new int[20];
    /**
     * Visibility mask from TccBase.exp.getVisible(), indexed like the expense table; only types
     * marked true are offered in the expense combo and in card or item lookups.
     */
    protected boolean[] ExpSelect = null;
    private boolean fCityChanged_ = false;
    private boolean fVendorChanged_ = false;
    /**
     * -1 means no date was stacked; setDate stores a date here when the panel has not started, and
     * onStart uses it as the default date.
     */
    private double stackDate_ = -1.0;
    /**
     * stackExp_ is a row to show on the next open. stacked_ mixes GRow copies to add with String
     * keys to delete; onOpen drains both and empties the vector.
     */
    private GRow stackExp_ = null;
    private GVector stacked_ = new GVector();
    private String lastExpense_ = null;
    private double lastDate_ = 0.0;
    private boolean fYes_ = true;
// used to keep the bottom row fields
    private GVector bottom_ = new GVector();

// all created expense panels
    private static GVector childs_ = new GVector();
    private static boolean fSpouseItem_ = false;
    private static String spouseExp_ = "";
    private static boolean spouseOn_ = false;
    /**
     * pay_ rows hold a code such as CARD in column 0 and display text in column 1. reim_ rows hold
     * the code (REIM or NORE) in column 0 and display text in column 1. Expense columns 12/13 and
     * 20/21 store the text and code pairs.
     */
    private GRow pay_,  reim_;
    private boolean neg2card_;
    /**
     * Names of the lists last loaded into the vendor, category, reimbursement and pay combos;
     * buildPanel rebuilds a combo only when the next expense type uses a different list name.
     */
    private String venname_ = null;
    private String catname_ = null;
    private String rename_ = null;
    private String payname_ = null;
    /**
     * Set in onStart and checked in onOpen, which then reloads the expense combo once and clears
     * it.
     */
    protected boolean reload_;
    private String empid_;
    private boolean fldvis_ = true;
// cache home currency
    private String homecur_ = null;
    protected String homecurc_ = null;
    private GRow itemexp_ = null;
    private boolean fCreating_;
// validation check
    private boolean chkAmt_ = true,  chkRate_ = true, chkNeg_ = true;
    /**
     * Snapshot of drExp, kept only in NORMAL mode (see saveExp); onClose compares against it to
     * detect unsaved edits, and reloadBuffer copies it back.
     */
    private GRow saveExp_;
    private boolean venCanSave_;
    /**
     * The shared data row holding all entered expenses; card parents are found in it by column 15
     * and their shown items by column 81.
     */
    private GRow theExp_ = null;
    private GRow grItem_ = null;
    private static final int NONE = 0,  EXPYES = 1,  EXPNO = 2;
    /**
     * Read from POP_ITEMSHOW: when set, the items of a card row are added to the spread one by
     * one, each tagged in column 81 with the card key.
     */
    public static boolean fItemShow_;
    private static boolean fRate6_;
    /**
     * fRateLock_ holds the rate at the low end of the range (setLowHigh) and protects the rate
     * field. canUpdate_ is false in REVIEW and for some user roles, and it keeps the account field
     * protected.
     */
    private boolean fRateLock_, canUpdate_;
    /**
     * Set in onOpen when this panel itemizes an advance (parent code is an advance or ADC); it
     * relaxes protection and turns on receipt handling for items.
     */
    protected boolean fAdvance_ = false;
    /**
     * Cleared while the itemize and post-itemize checks run, so checkCommonFields skips
     * checkCtyCur.
     */
    private boolean curChk_ = true;
// expense field indexes into FIELDS and FLD_ATT
    private static final int EXP = 0, DATE = 1, AMT = 2, REC = 3, CAT = 4,
        PURPOSE = 5, PAY = 6, VEN = 7;
    protected static final int CITY = 8, ACCT = 9;
    private static final int CTRY = 10,
        RATE = 11, SPOUSE = 12, USSPOUSE = 13, RECWHY = 14, REIM = 15;
    protected static final int ACCTBUT=16;
    private static final int RATETEXT = 17, DATETEXT = 18, USAMT=19, VAT = 20,VATREC = 21;
    protected static final int FLD_CNT = 22;
    /**
     * An instance field that starts null, so the constructor's guard is true for every new panel
     * and each panel parses the EIF text itself.
     */
    private String[][] FLD_ATT = null; // label, tip
    private GXItem[] FIELDS = new GXItem[FLD_CNT];
    /**
     * Visibility of each field captured by setVis just before it hides the fields, so showing
     * again restores only those that were shown.
     */
    private boolean[] FLDVIS = new boolean[FLD_CNT];
    /**
     * The first number of each row is the drExp column bound to that field in onStart (EXP 1, DATE
     * 2, AMT 3, REC 17 ...), or -1 for display-only fields with no column.
     */
    protected static final int[][] FLD_INFO = {
        {1, 2, 1}, // EXP
        {2, 4, 3}, // DATE
        {3, 3, 2}, // AMT
        {17, 4, 1}, // REC
        {33, 2, 1}, // CAT
        {34, 2, 1}, // PURPOSE
        {20, 2, 1}, // PAY
        {22, 2, 1}, // VEN
        {30, 2, 1}, // CITY
        {24, 2, 1}, // ACCT
        {26, 2, 1}, // CTRY
        {27, 3, 2}, // RATE
        {7, 3, 2}, // SPOUSE
        {-1, 2, 1}, // USSPOUSE
        {41, 2, 1}, // RECWHY
        {12, 2, 1}, // REIM
        {-1, 2, 1}, // ACCTBUT
        {-1, 2, 1}, // RATETEXT
        {-1, 2, 1}, // DATETEXT
        {-1, 2, 1}, // USAMT
        {85, 3, 2} // VAT
    };

    /**
     * When true, Enter is hidden and an Edit button (message 21003) opens the itemize view
     * instead; the REVIEW button rules in setButtons and setEnterKey also consult it.
     */
    protected boolean list_ = false;
    /**
     * Index 0 tracks labels and index 1 tooltips that a type's TccExpAttr overrode; expOnDisplay
     * uses these flags to restore the defaults from FLD_ATT when another type is shown.
     */
    private boolean[] fAttChg_ = new boolean[2];
    private boolean[][] attchg_ = new boolean[2][FLD_CNT];
// aux data
    private double homerate_;
    /**
     * us_ is true when the home currency's country ISO code is 840; checkCity then requires a
     * state prefix on domestic locations. euro_ is the home currency's euro rate, with -1 meaning
     * none.
     */
    private boolean us_;
    private double euro_;
    private static TeaAccount acctObj_ = null;
    private int msg_ = 0;
    /**
     * Exceptions collected by the rule checks (checkSet, message 40100) and shown by popRev.
     */
    private GRow grExc_ = null;
    private GButton fRev = null;
    /**
     * From the third NEWBUT token: when true, a date change on the normal spread turns Enter back
     * into Add.
     */
    private boolean newtrg_ = true;
    protected GVector[] savLocs_ = null;
    protected boolean[] locReg_ = null;
    protected boolean[] locRegInds_ = null;
    protected boolean isFor_ = false;
    /**
     * Itemize button labels: ITZ when there are no items, IT1 with '&' replaced by the item count
     * otherwise.
     */
    private String ITZ = G.gs("ITZ"), IT1 = G.gs("IT1");
    private boolean flagC_ = false;
    /**
     * Set when Enter reads "Remove"; clearExpense is then skipped after the save.
     */
    protected boolean wasRemoved_ = false;
    private GText fStatus = null;
    /**
     * Receipt thresholds from calcRec; Double.MAX_VALUE, set by clearExpense, means no threshold
     * yet, so no amount reaches it.
     */
    private double amtrec_ = 0.0;
    private double amtrecvat_ = 0.0;
    private boolean vatrec_ = false;
    /**
     * namecat_ is a default category taken from CLM column 53 that wins over the type's own
     * default. icats_ lists the codes of category types as "/CODE/CODE/".
     */
    private String namecat_ = null, icats_ = null;
    /**
     * statc_[0] is the default status foreground, statc_[1] the background; types may override
     * both in setStatus.
     */
    private static Color statc_[] = null;
    private GExr homeexr_ = null;
    private static int homedec_;
    /**
     * popdel_ is false when POP_DEL starts with N. popexc_ keeps the whole text, and canDelete
     * flips popdel_ for any code it contains.
     */
    private boolean popdel_ = true;
    private String popexc_ = null;
    /**
     * One-shot flags for message 50002: the first time the account field is shown with no
     * accounts, and the first time an empty expense combo is shown, a popup opens automatically.
     */
    private boolean firstDisplay_ = true, firstAcct_ = true;
    /**
     * saveC carries the city across addExpense; byPassCC_ lists expense codes exempt from the
     * city/currency match in checkCtyCur.
     */
    private String saveC = "", byPassCC_ = "";

    /**
     * Reads configuration into fields only; no widgets exist until onStart, so the field members
     * are still null here.
     */
    public TccExpense(String name, GSpreadInt sp, int type) {
        super(false);
        if (FLD_ATT == null) {
            // EIF holds label|tip pairs in field-index order; for example, "Desc|Pick a
            // type|Date|Entry date" fills FLD_ATT[EXP] and FLD_ATT[DATE].
            String[] sa = GUtil.getTokens(G.gs("EIF"), '|');
            FLD_ATT = new String[sa.length / 2][2];
            for (int i = 0; i < FLD_ATT.length; i++) {
                FLD_ATT[i][0] = sa[2 * i];
                FLD_ATT[i][1] = sa[2 * i + 1];
            }
            statc_ = new Color[2];
            try {
                String[] saa = null;
                // STATCOLOR is "r^g^b~r^g^b", foreground first and background second; any missing
                // token or parse failure falls back to black on light gray.
                String s = G.vars.getText("STATCOLOR");
                sa = GUtil.getTokens(s, '~');
                saa = GUtil.getTokens(sa[0], '^');
                int r = GUtil.str2int(saa[0]),
                        g = GUtil.str2int(saa[1]),
                        b = GUtil.str2int(saa[2]);
                statc_[0] = new Color(r, g, b);
                saa = GUtil.getTokens(sa[1], '^');
                r = GUtil.str2int(saa[0]);
                g = GUtil.str2int(saa[1]);
                b = GUtil.str2int(saa[2]);
                statc_[1] = new Color(r, g, b);
            } catch (Exception e) {
                statc_[0] = Color.black;
                statc_[1] = Color.lightGray;
            }
        }
        grExc_ = new GRow(10);
        spread = sp;
        type_ = type;
        setResize(6);
        G.registerObject(name, this);
        // The mask and the per-type object slots are both sized from TccBase.exp, so index i means
        // the same type in both.
        ExpSelect = TccBase.exp.getVisible();
        int count = TccBase.exp.count();
        expObjects_ = new GVector(count);
        // setSize fills the vector with nulls, so elementAt(i) answers null until getExpenseObject
        // loads that type.
        expObjects_.setSize(count);
        childs_.addElement(this);
        // SPOUSE turns the spouse amount on when it starts with "EXPENSE"; anything after the
        // eighth character is a code list. For "EXPENSE=!/AIR/", spouseExp_ becomes "!/AIR/", and
        // spApplies then excludes AIR.
        String s = G.vars.getText("SPOUSE");
        spouseOn_ = fSpouseItem_ = s.startsWith("EXPENSE");
        if (fSpouseItem_ && s.length() > 7) {
            spouseExp_ = s.substring(8);
        }
        pay_ = G.getList("SYS_NPAY");
        reim_ = G.getList("SYS_REIM");
        // Negative amounts are moved to a card payment only when NEG2CARD is Y and the profile has
        // cards.
        neg2card_ = G.vars.getText("NEG2CARD").equals("Y") && FeProfile.cardsFound();
        empid_ = G.data.getRow("USER").getText(3);
        fCreating_ = GUtil.isCreating();
        saveExp_ = new GRow(140);
        theExp_ = G.data.getRow("EXP");

        fItemShow_ = G.vars.getText("POP_ITEMSHOW").equals("Y");
        fRate6_ = G.vars.getText("RATE6").equals("Y");
        // Editing is allowed outside REVIEW unless getWho() is 2 while ACCTAPP is N, or getUWho()
        // is 64.
        canUpdate_ = type_ != REVIEW && (GUtil.getWho() != 2 || !G.vars.getText("ACCTAPP").equals("N")) &&
                GUtil.getUWho() != 64;
        for (int i = 0; i < attchg_.length; i++) {
            attchg_[0][i] = attchg_[1][i] = false;
        }
        acctObj_ = (TeaAccount) G.createObject("exc.tea.TeaAccount");
        // STROWS is static, so a status row configured here changes the height of every panel
        // built afterwards.
        STROWS = G.vars.getText("STATROW").equals("Y") ? 1 : 0;
        ROWS += STROWS;
        ADDROWS = (int) G.vars.getNumber("ADDROWS");
        // VAT takes an extra row under the amount, so the panel height grows by one row.
        if (TccBase.vat.needVat()) {
            ADDROWS++;
        }
        // The home currency is cached once: ISO code, country, euro rate, display text, rate and
        // decimals are used by every later conversion.
        GExr exr = homeexr_ = G.exr.getPCurrency();
        homecurc_ = exr.getCode(true);
        us_ = exr.getCountryISO().equals("840");
        euro_ = exr.getEuroRate();
        homecur_ = exr.getText();
        homerate_ = exr.getRate();
        homedec_ = exr.getDecimal();
        // Rate locking applies only to new entries on the normal panel with SPR_RATELOCK starting
        // with Y.
        fRateLock_ = type_ == NORMAL && fCreating_ && G.vars.getText("SPR_RATELOCK").startsWith("Y");
        byPassCC_ = G.vars.getText("BYPASSCC");
    }

    protected void setSpread(GSpreadInt sp) {
        spread = sp;
    }

    protected GSpreadInt getSpread() {
        return spread;
    }

/**
 * Restores drExp from the saved copy.
 */
    protected void reloadBuffer() {
        if (saveExp_ != null && drExp != null) {
            drExp.load(saveExp_);
        }
    }

    /**
     * Panel height from the row count: 9 + 19 × rows − 1. With 11 rows and no extras this is 217;
     * with a status row and VAT (12 + 1 rows) it is 255.
     */
    public int getCalcCY() {
        return 9 + 19 * (ROWS + ADDROWS) - CYSPACE;
    }

    /**
     * Creates each field bound to a drExp column and places the bottom block relative to the panel
     * height. Each group is captured with getItems().clone() and then removeAll(false) before the
     * next group is added. Finally all four groups are added back and stored as commonFields_.
     */
    public void onStart() {
        namecat_ = G.data.getRow("CLM").getText(53);
        if (type_ == CARD || type_ == REVIEW) {
            setPrompt(false);
        }
        drExp = new GRow(140);
        // Clears column 0, the expense code, which the type handling later reads through getCode.
        drExp.setText(0);
        int yDelta = 19;
        int cum = CYMARGIN;
        // line is static, so only the first panel computes the offsets and later panels reuse
        // them.
        if (line[0] == 0) {
            int i;
            for (i = 0; i < 3; i++) {
                line[i] = cum;
                cum += yDelta;
            }
            if (TccBase.vat.needVat()) {
                cum += yDelta;
            }
            for (; i < line.length; i++) {
                line[i] = cum;
                cum += yDelta;
            }
        }
        FIELDS[EXP] = fExp = new GCombo(drExp.defineText(1));
        FIELDS[DATE] = fDate = new GDate(drExp.defineDate(2));
        // With NUMCALC set to Y, the amount and spouse fields get calculator inputs (GNumCalc);
        // otherwise they are plain numbers.
        boolean b = (G.vars.getText("NUMCALC").equals("Y"));
        if (b) {
            FIELDS[AMT] = fAmt = new GNumCalc(drExp.defineNumber(3));
        } else {
            FIELDS[AMT] = fAmt = new GNumber(drExp.defineNumber(3));
        }
        FIELDS[REC] = fRec = new GYesNo(drExp.defineText(17, GPanel.YES));
        FIELDS[CAT] = fCat = new GCombo(drExp.defineText(33));
        FIELDS[PURPOSE] = fPurpose = new GEntry(drExp.defineText(34));
        FIELDS[PAY] = fPay = new GCombo(drExp.defineText(20));
        FIELDS[VEN] = fVen = new GCombo(drExp.defineText(22));
        FIELDS[CITY] = fCity = new TccCity(drExp.defineText(30));
        FIELDS[ACCT] = fAcct = new GCombo(drExp.defineText(24));
        FIELDS[CTRY] = fCtry = new GCombo(drExp.defineText(26, homecur_));
        FIELDS[RATE] = fRate = new GNumber(drExp.defineNumber(27));
        if (b) {
            FIELDS[SPOUSE] = fSpouse = new GNumCalc(drExp.defineNumber(7));
        } else {
            FIELDS[SPOUSE] = fSpouse = new GNumber(drExp.defineNumber(7));
        }
        FIELDS[USSPOUSE] = fUSSpouse = new GText();
        FIELDS[RECWHY] = fRecWhy = new GEntry(drExp.defineText(41, ""));
        FIELDS[REIM] = fReim = new GCombo(drExp.defineText(12, ""));
        FIELDS[ACCTBUT]=fAcctBut = new GButton();
        FIELDS[RATETEXT] = fRateText = new GText();
        FIELDS[DATETEXT] = fDateText = new GText();
        FIELDS[USAMT] = fUSAmt = new GText();
        FIELDS[VAT]= fVat = new GNumCalc(drExp.defineNumber(85));
        FIELDS[VATREC] = fVatRec = new GYesNo(drExp.defineText(114,GPanel.YES));
        // Column 16 starts as YES; setReceipt later rewrites it to show whether a receipt applies.
        drExp.setText(16, GPanel.YES);
        // Top of the four bottom rows: cy − 3 − 19 × (4 + STROWS). With cy 217 and no status row
        // this is 138, so the rows sit at 138, 157, 176 and 195.
        int rrr = cy - CYMARGIN - yDelta * (4 + STROWS);
// Receipt
        fRec.setLabelc(FLD_ATT[REC][0]);
        fRec.setTipText(FLD_ATT[REC][1]);
        fRec.setMessage(10060);
        add(col1, rrr, cxYesNo, 18, fRec);
        addBottom(fRec);
        fRecWhy.setLabelc(FLD_ATT[RECWHY][0]);
        add(fRec.right() + 30, rrr, 135, 18, fRecWhy);
        addBottom(fRecWhy);
        // vat receipt
        if(FLD_ATT.length > VATREC){
            fVatRec.setLabelc(FLD_ATT[VATREC][0]);
            add(fRec.right()+81,rrr,cxYesNo,18,fVatRec);
            addBottom(fVatRec);
        }

        if (type_ == CARD) {
            fRec.setVisible(false);
        }
// cat
        if (type_ == NORMAL || type_ == REVIEW || type_ == CARD) {
            fCat.setLabelc(FLD_ATT[CAT][0]);
            fCat.setTipText(FLD_ATT[CAT][1]);
            fCat.setEntry(false);
            fCat.setMessage(10100);
            fCat.setSearch(true);
            fCat.setRows(15);
            add(col1, rrr + yDelta, cxcol1, 18, fCat);
            addBottom(fCat);
        }
// purpose
        if (type_ == NORMAL || type_ == REVIEW || type_ == CARD) {
            fPurpose.setLabelc(FLD_ATT[PURPOSE][0]);
            fPurpose.setTipText(FLD_ATT[PURPOSE][1]);
            add(col1, rrr + (2 * yDelta), cxcol1, 18, fPurpose);
            addBottom(fPurpose);
            setPurpose(TccBase.getPurpose());
        }
        fReim.setLabelc(FLD_ATT[REIM][0]);
        fReim.setTipText(FLD_ATT[REIM][1]);
        fReim.setEntry(false);
        fReim.setMessage(10150);
        add(col1, rrr + (3 * yDelta), cxcol1, 18, fReim);
        addBottom(fReim);
        // The bottom-left group is captured and the panel emptied, so the next fields collect into
        // the bottom-right group alone.
        commonFieldsBL_ = (GVector) getItems().clone();
        removeAll(false);
        fSpouse.setLabelc(FLD_ATT[SPOUSE][0]);
        fSpouse.setTipText(FLD_ATT[SPOUSE][1]);
        fSpouse.setMessage(10130);
        fSpouse.setKeyMessage(10130);
        add(col2, rrr, cxNumber, 18, fSpouse);
        addBottom(fSpouse);
        // Column 8 holds the spouse amount in home currency; setUSAmount writes it.
        drExp.defineNumber(8);
        fUSSpouse.setVisible(false);
        add(col2 + 122, rrr + 1, 60, 18 - 2, fUSSpouse);
        addBottom(fUSSpouse);
// account
        fAcct.setLabelc(FLD_ATT[ACCT][0]);
        fAcct.setTipText(FLD_ATT[ACCT][1]);
        fAcct.setSearch(true);
        fAcct.setRows(6);
        fAcct.setMessage(10070);
        fAcct.setKeyMessage(10070);
        add(col2,rrr+yDelta,159,18,fAcct);
        addBottom(fAcct);
        // The account field becomes editable at panel level only when the session is not read-only
        // and updates are allowed.
        if(!GUtil.isRead()&&canUpdate_)fAcct.setProtectPanel(false);
        fAcctBut.setTabable(false);
        fAcctBut.setPicture("minidet2.gif");
        fAcctBut.setBorder(Color.black);
        fAcctBut.setMessage(900);
        add(col2+fAcct.cx,rrr+yDelta+1,21,15,fAcctBut);
        addBottom(fAcctBut);
// country
        fCtry.forceTop();
        fCtry.setLabelc(FLD_ATT[CTRY][0]);
        fCtry.setTipText(FLD_ATT[CTRY][1]);
        // Outside NORMAL the currency comes from the source row, so the country combo is
        // protected; it is filled only for NORMAL and CARD.
        if (type_ != NORMAL) {
            fCtry.setProtect(true);
        }
        if (type_ == NORMAL || type_ == CARD) {
            fCtry.setEntry(false);
            fCtry.setSearch(true);
            fCtry.setRows(20);
            fCtry.setMessage(10080);
            populateCtry(drExp);
        }
        add(col2, rrr + (2 * yDelta), cxcol2, 18, fCtry);
        addBottom(fCtry);
// rate
        fRate.setLabelc(FLD_ATT[RATE][0]);
        fRate.setTipText(FLD_ATT[RATE][1]);
        // The rate shows 6 decimals when RATE6 is Y, else 4. It starts at 1.00 with the home
        // currency's range of 1.0 to 1.0.
        fRate.setDecimal(fRate6_ ? 6 : 4);
        fRate.setNumber(1.00);
        fRate.setPositive(true);
        setLowHigh(1.0, 1.0, homeexr_);

        if (type_ == NORMAL && !fRateLock_) {
            fRate.setMessage(10090);
            fRate.setKeyMessage(10091);
        } else {
            fRate.setProtect(true);
        }
        add(col2, rrr + (3 * yDelta), 0, 18, fRate);
        addBottom(fRate);
        add(col2 + fRate.getSize().width + 5, rrr + (3 * yDelta), 40, 18, fRateText);
        addBottom(fRateText);
        // When the foreign mode is off this hides country and rate and resets them to the home
        // currency.
        setForeign(TccBase.getForeign());

        GButtonGroup bg = new GButtonGroup();
        add(bg);
        int yOffset = 15, cySpace = 32, cxButton = 60,
                cyButton = 18 + 4, zzz;
        // The main button reads Enter for normal entry, the AP1 text on card panels and OK in
        // review, where it sends 11001 to close.
        String s = GPanel.ENTER;
        int msg = 11000;
        if (type_ == CARD) {
            s = G.gs("AP1");
        } else if (type_ == REVIEW) {
            s = GPanel.OK;
            msg = 11001;
        }

        fEnter = new GButton(s);
        fEnter.setMessage(msg);
// Center this button
        zzz = col2 + cxcol2;
        // Centers the buttons in the space right of the second column: with the right edge at 536
        // and a panel width of 640, x = 536 + (640 − 536 − 60) / 2 = 558.
        zzz += (getSize().width - zzz - cxButton) / 2;
        if (type_ == REVIEW) {
            add(zzz - 5, cy - 18 - cyButton - 10, cxButton, cyButton, fEnter);
        } else {
            add(zzz, yOffset, cxButton, cyButton, fEnter);
        }
        // In list mode the main button is hidden, and writers get an Edit button that opens the
        // itemize view and becomes the default.
        if(list_){
            fEnter.setVisible(false);
            if(!GUtil.isRead()){
                GButton fEdit = new GButton(G.gs("EDT"));
                fEdit.setMessage(21003);
                add(zzz, yOffset, cxButton, cyButton, fEdit);
                bg.add(fEdit);
                bg.setDefault(fEdit);
            }
        }else{
            bg.add(fEnter);
            bg.setDefault(fEnter);
            yOffset += cySpace;
        }

        s=G.vars.getText("POP_DEL");
        popdel_ = !s.startsWith("N");
        popexc_ = s;
        if (type_ != REVIEW) {
            fDelete = new GButton(GPanel.DELETE);
            fDelete.setMessage(23000);
            fDelete.setEnabled(false);
            // Card panels show Delete only when deletion is allowed by default or POP_DEL lists
            // exceptions; other panels always show it, disabled until an existing row is loaded.
            if(type_!=CARD||popdel_||popexc_.length()>0){
                add(zzz, yOffset, cxButton, cyButton, fDelete);
                bg.add(fDelete);
                yOffset += cySpace;
            }
        }
        // NEWBUT is "Y~label~flag": "Y~Again~N" shows a button labelled Again and sets newtrg_
        // false, so changing the date no longer starts a new row.
        if ((type_ == NORMAL) && fCreating_) {
            newtrg_ = true;
            boolean v=false;
            String lab = G.gs("NEW");
            s=G.vars.getText("NEWBUT");
            if(s.length()>0){
                v = s.charAt(0) == 'Y';
                if (v) {
                    String[] sa = GUtil.getTokens(s, '~');
                    if (sa.length > 1 && sa[1].length() > 0) {
                        lab = sa[1];
                    }
                    if (sa.length > 2 && sa[2].length() > 0) {
                        newtrg_ = sa[2].charAt(0) != 'N';
                    }
                }
            }
            if (v) {
                fNew = new GButton(lab);
                fNew.setMessage(10999);
                fNew.setEnabled(false);
                add(zzz, yOffset, cxButton, cyButton, fNew);
                yOffset += cySpace;
            }
        }
        boolean cardOnMain = GUtil.startsWith(G.vars.getArray("MAIN"),
                "POP") >= 0;
        // The first three modes share a hidden Itemize button that buildPanel reveals; ITEMIZE
        // instead gets Close, Cancel and Notes buttons.
        switch (type_) {
            case NORMAL:
            case CARD:
            case REVIEW:
                fAdd = new GButton(G.gs("ITZ"));
                fAdd.setMessage(21000);
                fAdd.setVisible(false);

                add(zzz, yOffset, cxButton, cyButton, fAdd);
                bg.add(fAdd);
                break;
            case ITEMIZE:
                fAdd = new GButton(GPanel.CLOSE);
                fAdd.setMessage(22000);
                add(zzz, yOffset, cxButton, cyButton, fAdd);
                bg.add(fAdd);
                yOffset += cySpace;
                fCancel = new GButton(GPanel.CANCEL);
                fCancel.setMessage(24000);
                add(zzz, yOffset, cxButton, cyButton, fCancel);
                bg.add(fCancel);
                yOffset += cySpace;
                fNote = new GButton(G.gs("NTS"));
                fNote.setMessage(22100);
                add(zzz, yOffset, cxButton, cyButton, fNote);
                bg.add(fNote);
                break;
        }
        // The status field is always created so setStatus can write to it, but it is placed only
        // when a status row is configured.
        GText tt = fStatus =  new GText();
        tt.setBorderStyle(5);
        tt.setJustify(4);
        tt.setFont(G.FONT_BOLD);
        tt.setBackground(statc_[1]);
        if (STROWS > 0) {
            add(4, cy - 18 - 2, cx - 8, 16, tt);
            addBottom(tt);
        }
        GButton bb = fRev = new GButton();
        bb.setPicture("detail1_.gif",2);
        bb.setText(G.gs("DTL"));
        // In REVIEW without list mode the detail button is created but not added, so it never
        // shows there.
        if(type_==REVIEW&&!list_){}else{
            bb.setTipText(G.gs("DEQ"));
            bb.setMessage(40100);
            add(zzz,cy-29-yDelta*STROWS,cxButton,cyButton,bb);
            bg.add(bb);
        }
        commonFieldsBR_ = (GVector) getItems().clone();
        removeAll(false);
        fExp.forceTop();
        fExp.setLabelc(FLD_ATT[EXP][0]); // desc
        fExp.setTipText(FLD_ATT[EXP][1]);
        if (type_ == CARD) {
            fExp.setProtect(true);
        } else {
            fExp.setSearch(true);
        }
        fExp.setEntry(false);
        fExp.setMessage(10000, 10001);
        reload_ = true;
        add(col1, line[EXP], cxcol1, 18, fExp);
        fDate.setLabelc(FLD_ATT[DATE][0]);
        fDate.setTipText(FLD_ATT[DATE][1]);
        // A stacked date from TccPerDiem takes the place of today as the default.
        double today = G.today();
        stackDate_ = TccPerDiem.getStack();
        fDate.setMessage(10010);
        fDate.setKeyMessage(10011);

// outside per diem, set the default date and range
        if (!TccPerDiem.on_) {
            // With a _WEEK row, the date range runs from its first to its last value and the date
            // starts at the first; without one, the range comes from TccBase.getDateRange and the
            // date defaults to today or the stacked date.
            fDate.setDate(stackDate_ == -1 ? today : stackDate_);
            double f = today - 365.0, t = today;
            GRow gr = G.data.getRow("_WEEK");
            int count = gr.count();
            if (count > 0) {
                f = gr.getNumber(0);
                t = gr.getNumber(count - 1);
                fDate.setDate(f);
                if (type_ == NORMAL) {
                    fExp.setText("");
                }
            }else{
                double[] da = TccBase.getDateRange();
                f=da[0];
                t=da[1];
            }
            fDate.setDateRange(f, t);
        }
        add(col1, line[DATE], 120, 18, fDate);
        if (type_ == CARD) {
            fDate.setProtect(true);
        }
        add(fDate.right() + 1, line[DATE], 40, 18, fDateText);
        // amt
        fAmt.setLabelc(FLD_ATT[AMT][0]);
        fAmt.setTipText(FLD_ATT[AMT][1]);
        fAmt.setMessage(10020);
        fAmt.setKeyMessage(10021);
        add(col1, line[AMT], cxNumber, 18, fAmt);
        if (type_ == CARD) {
            fAmt.setProtect(true);
        }

        // The VAT field takes the row that the line offsets left free under the amount.
        if(TccBase.vat.needVat()) {
            add(col1,line[AMT]+yDelta,cxNumber,18,fVat);
        }
        // Column 4 holds the amount converted to home currency; fUSAmt shows it only for foreign
        // currencies.
        drExp.defineNumber(4);
        fUSAmt.setVisible(false);
        add(col1 + 122, line[AMT] + 1, 60, 18 - 2, fUSAmt);

        commonFieldsTL_ = (GVector) getItems().clone();
        removeAll(false);
// pay
        fPay.setLabelc(FLD_ATT[PAY][0]);
        fPay.setTipText(FLD_ATT[PAY][1]);
        if (type_ != NORMAL) {
            fPay.setProtect(true);
        } else {
            fPay.setEntry(false);
            fPay.setSearch(true);
            fPay.setMessage(10030);
        }
        add(col2, line[EXP], cxcol2, 18, fPay);
// vendor
        fVen.setLabelc(FLD_ATT[VEN][0]);
        fVen.setTipText(FLD_ATT[VEN][1]);
        fVen.setEntry(true);
        fVen.setSearch(true);
        fVen.setSave(true);
        fVen.setMessage(10040);
        if (type_ != NORMAL) {
            fVen.setProtect(true);
        }
        add(col2, line[DATE], cxcol2, 18, fVen);
// city
        fCity.setLabelc(FLD_ATT[CITY][0]);
        fCity.setTipText(FLD_ATT[CITY][1]);
        fCity.setEntry(true);
        fCity.setSearch(true);
        fCity.setSave(true);
        fCity.setMessage(10050);
        fCity.setRows(40);
        fCity.setPopUp(true);
        // The LOC list fills the city choices unless location extensions are in use, in which case
        // the list row is emptied and TccCity gets its choices from the location type.
        GRow gr = G.getList("LOC");
        if (!TccExpBase.hasLocEx()) {
            int count = gr.count();
            for (int i = 0; i < count; i++) {
                fCity.add(gr.getRow(i).getText(1));
            }
        } else {
            gr.deleteAll();
        }
        if (type_ != NORMAL) {
            fCity.setProtect(true);
        }
        add(col2, line[AMT], cxcol2, 18, fCity);
// picture
        fPic = new GPicture();
        fPic.setResize(48);
        add(8, line[DATE] + 9 - 16, fPic);
// card pic
        fCardPic = new GPicture();
        add(18, fPic.top() + 2 * 17, fCardPic);
        // All four groups are added back in the order TL, BL, TR, BR, and that combined list
        // becomes the layout used when no type is chosen.
        commonFieldsTR_ = (GVector) getItems().clone();
        removeAll(false);
        add(commonFieldsTL_);
        add(commonFieldsBL_);
        add(commonFieldsTR_);
        add(commonFieldsBR_);
        commonFields_ = (GVector) getItems().clone();

        setButtons();
        setSpouse(TccBase.getSpouse());
// default currency for new normal entries
        if (type_ == NORMAL && fCreating_) {
            // SPR_DEFCUR names a currency key; when it is known, the country shows it, the rate
            // range is set from it and the foreign fields are shown.
            s = G.vars.getText("SPR_DEFCUR");
            if (s.length() > 0) {
                GExr exr = (GExr) G.exr.get(s);
                if (exr != null) {
                    fCtry.setText(exr.getText());
                    setCurrency(exr, null);
                    setForeign(true);
                }
            }
        }
    }

    /**
     * Sets the rate text, then stores the currency's ISO country in column 32 and its low/high
     * rate range divided by the home rate. A range of 0.90–1.10 with home rate 2.0 becomes
     * 0.45–0.55, rounded to 4 or 6 decimals.
     */
    private void setCurrency(GExr exr, GRow dr) {
        fRateText.setText(G.gss("EA122",G.formatC(1.0,0)));
        if (exr == null) {
            return;
        }
        int r = fRate6_ ? 6 : 4;
        double[] dd1 = exr.getLowHigh();
// normalize to home rates.
        if (dr != null){
            dr.setText(32, exr.getCountryISO());
        }
        setLowHigh(GUtil.round(dd1[0] / homerate_, r), GUtil.round(dd1[1] / homerate_, r), exr);
    }

    private void setButtons() {
        // Delete, Cancel and Notes show when the panel is editable or on card panels; Enter is
        // then shown too, or hidden in some protected cases.
        boolean b = !isProtected() || type_ == CARD;
        if (fDelete != null) {
            fDelete.setVisible(b);
        }
        if (fCancel != null) {
            fCancel.setVisible(b);
        }
        if (fNote != null) {
            fNote.setVisible(b);
        }
        if (fEnter != null) {
            if (b) {
                fEnter.setVisible(b);
            } else if ((type_ != REVIEW && !TccBase.getAccounting("EXPENSE")) ||
                    type_ == REVIEW && list_) {
                fEnter.setVisible(false);
            }
        }
    }

    /**
     * Runs each time the panel opens. Stacked card rows are completed and added, or removed when
     * only a key was stacked. A stacked single row is shown. The expense combo is reloaded when
     * flagged, and the receipt, rate and display state are refreshed. Ends with a fresh snapshot
     * for unsaved-change detection.
     */
    public boolean onOpen() {
        boolean v=false;
        if(type_==ITEMIZE){
            TccItemize ti = (TccItemize)spread;
            // Itemizing an advance (advance code or ADC) turns on fAdvance_, which relaxes receipt
            // hiding and protection for the items.
            v = TccBase.isAdvance(ti.te_.code_)||ti.te_.code_.equals("ADC");
        }
        fAdvance_ = v;

        setAccounting(TccBase.getAccounting("EXPENSE"));

        boolean fSet = false, ondisp = true;
        int count = stacked_.size();
        // Blocks the spread during the batch so the adds are not redrawn one by one; it is
        // released after the loop.
        spread.setBlock(true,true);
        if (count > 0) {
            boolean f = false;
            for (int i = 0; i < count; i++) {
                Object o = stacked_.elementAt(i);
                if (o instanceof GRow) {
                    GRow gr = (GRow) o;
                    completeFields(gr,false);
                    // Any stacked row whose country (column 32) differs from CTYID turns on
                    // foreign mode for the whole claim after the loop.
                    f |= !gr.getText(32).equals(G.vars.getText("CTYID"));
                    GRow gra = gr.getRow(46);
                    int counta = gra.count();
// when all items are shown, each item is added to the list
                    if (counta > 0&&fItemShow_) {
                        String pre = gr.getText(15);
                        for (int j = 0; j < counta; j++) {
                            GRow grb = gra.getRow(j);
                            completeFields(grb,false);
                            grb.setText(81, pre);
                            addExpense(grb, true, false, false);
                        }
                        // With item-show on, the card parent itself is not added as a row; only
                        // its entry in the EXP row is replaced with the completed copy.
                        theExp_.setRow(theExp_.find(gr), gr);
                    } else {
                        addExpense(gr, true, true, false);
                    }
                } else {
                    spread.deleteCardKey((String)o);
                }

            }
            if (f) {
                TccBase.setForeign(true);
                ( (TccGeneral) G.createObject("exc.tea.TccGeneral")).lockChecks(false);
            }
            stacked_.setSize(0);
            stackExp_ = null;
            clearExpense();
            if(theExp_.count()==0)fSet=false;
        } else if (stackExp_ != null) {
            fSet = true;
        }
        spread.setBlock(false);
        if (fSet) {
            ondisp = false;
            setCellData(stackExp_, null, null, 0.0, true);
        }
        stackExp_ = null;
        if (reload_) {
            loadExpenses();
            reload_ = false;
        }
        setReceipt();
        setReceiptWhy(false);
        setRate();
// after all, set screen attributes.
        if(ondisp)expOnDisplay();
        // fSet now means nothing was shown and the expense combo is blank; fields stay hidden
        // until a type is chosen, and with no expenses yet the list drops open.
        fSet = !fSet && fExp.isBlank();
        setVis(!fSet);

        if(fSet&&theExp_.count()==0){
            fExp.showList(true);
            setCursor(fExp);
        }
        fCreating_ = GUtil.isCreating();
        // Normal and itemize panels start empty after open; card and review panels keep the row
        // just shown.
        if(type_!=REVIEW&&type_!=CARD) clearExpense();
        saveExp(null);
        return true;
    }

    /**
     * Reapplies labels and tips only when the type or its card flag changed since the last call.
     * Overrides from the previous type are first reset to the FLD_ATT defaults, except where the
     * new attributes override the same field. The new overrides are then applied and flagged. The
     * type handler's onDisplayEx always runs.
     */
    public void expOnDisplay(){
        if(opexp!=null){
            TccExp te = currExpense_;
            boolean b = isCard(drExp);

            if(te!=null&&(te!=lastExp_||lastType_!= b)){
                lastExp_ = te;
                lastType_ = b;
                TccExpAttr a = getAttr(te);
                for(int k = 0;k<2;k++){
                    if(fAttChg_[k]){
                        for(int i = 0; i < FLD_CNT; i++){
                            if(attchg_[k][i]){
                                if(k==0){
                                    if(a == null || a.str_[i][0] == null){
                                        FIELDS[i].setLabelc(FLD_ATT[i][k]);
                                    }
                                }else{
                                    if(a == null || a.str_[i][1] == null){
                                        FIELDS[i].setTipText(FLD_ATT[i][k]);
                                    }
                                }
                                attchg_[k][i]=false;
                            }
                        }
                        fAttChg_[k]=false;
                    }
                }
                String s = te.vendorText_;
                FIELDS[VEN].setLabelc(s.length()>0 ? s:FLD_ATT[VEN][0]);
                if(a!=null){
                    StringBuffer sb = new StringBuffer(80);
                    for(int j = 0; j < FLD_CNT; j++){
                        if(a.str_[j][0]!=null){
                            sb.setLength(0);
                            sb.append(a.str_[j][0]);
                            FIELDS[j].setLabelc(new String(sb));
                            attchg_[0][j] = true;
                            fAttChg_[0] = true;
                        }
                        if(a.str_[j][1]!=null){
                            FIELDS[j].setTipText(a.str_[j][1]);
                            attchg_[1][j] = true;
                            fAttChg_[1] = true;
                        }
                    }
                }
            }
            opexp.onDisplayEx(drExp);
        }
    }

    public boolean send2Child() {
        // True whenever GUtil.de is false; otherwise the type handler decides through onDataEntry.
        return !GUtil.de || opexp.onDataEntry();
    }

    /**
     * Returns to the common layout with no type: clears amounts and reimbursement, hides fields,
     * drops the type handler and sub-rows, and switches Enter back to Add. The receipt thresholds
     * go to MAX_VALUE, so no receipt is due until calcRec runs.
     */
    protected void clearExpense() {
        setItems( (GVector) commonFields_.clone());
        fExp.clear();
        fExp.setProtect(false);
        fAmt.setVisible(true);
        fDate.setVisible(true);
        setFreeze(false);
        fAmt.clear();
        fVat.clear();
        setVis(false,true);
        fAddTrans_ = true;
        setEnterKey(true);
        lastExpense_ = null;
        fReim.clear();
        opexp = null;
        nullRows(drExp);
        if(type_==NORMAL){
            setItemizeButton();
            fAdd.setVisible(false);
        }
        fStatus.clear();
        fStatus.repaint();
        if(type_==NORMAL) ((TccSpread)spread).setCursor(-1,-1);
        fRec.setVisible(false);
        amtrec_ = Double.MAX_VALUE;
        amtrecvat_ = Double.MAX_VALUE;
    }

    protected void setVis(boolean v) {
        setVis(v,false);
    }

    /**
     * Hiding first records which fields were visible; showing restores only those that were
     * visible and are in the current layout. Index 0, the expense combo, is skipped so it stays
     * visible. force reapplies even when the state is unchanged.
     */
    private void setVis(boolean v,boolean force) {
        if(v == fldvis_&&!force) return;
        if(!v&&fldvis_){
            for(int i = 1;i < FIELDS.length;i++){
                FLDVIS[i] = FIELDS[i].isVisible();
            }
        }
        for(int i = 1; i < FIELDS.length; i++){
            if(FLDVIS[i]&&findItem(FIELDS[i])!=-1) FIELDS[i].setVisible(v);
        }
        fldvis_ = v;
        fPic.setVisible(v);
        if(!v){
            fCardPic.setVisible(false);
            fRev.setVisible(false);
            fExp.setProtect(false);
        }
    }

// on itemize, the parent decides
    public boolean isCard(GRow gr) {
        if (gr == null) {
            return false;
        }
        if (type_ == ITEMIZE) {
            gr = getParent();
        }
        return gr.getText(15).length() > 0;
    }

    public void resetCard(GRow gr) {
        if (type_ == NORMAL) {
            String key = gr.getText(15);
            if (key.length() > 0) {
                TccCard t1 = (TccCard) G.getObject("exc.tea.TccCard");
                if (t1 != null) {
                    t1.resetExpense(key, true);
                }
            }
        }
    }

    public boolean onKey(int key) {
        // Only key code 2 is handled, by sending onChange(2) to the enclosing panel.
        boolean rc = key == 2;
        if (rc) {
            getGPanel().onChange(2);
        }
        return rc;
    }

    /**
     * Card rows keep their payment data. Other rows get the pay code in column 21. CARD refreshes
     * the card number in column 83 from the pay text, and CASH clears it.
     */
    private void updatePayInfo(GRow gr) {
        if (isCard(gr)) {
            return;
        }
        String t = getPayCode(gr);
        gr.setText(21, t);
        if (t.equals("CARD")) {
            FeProfile.updateCardNo(gr, 83, gr.getText(20));
        } else if (t.equals("CASH")) {
            gr.setText(83, "");
        }
    }

    private void completeFields(GRow gr) {
        completeFields(gr, true);
    }

    /**
     * Fills derived columns before a row is saved: ledger in 18, employee in 11, reimbursement
     * text and code in 12/13, 77 set to N, and the category and vendor tags. With doVat, also the
     * euro rate and VAT. Types not found leave the row unchanged.
     */
    private void completeFields(GRow gr, boolean doVat) {
        TccExp te = TccBase.exp.get(getCode(gr));
        if (te == null) {
            return;
        }
// complete the key before adding
        gr.setText(18, te.getLedger());
        gr.setText(11, empid_);
        if (type_ != REVIEW) {
            boolean card = isCard(gr);
            String payObj = (String)fPay.getSelectedObject();
            // Pay info is refreshed outside NORMAL only when advance monitoring is on, an advance
            // exists and a pay choice with an object is selected.
            boolean adv = TccBase.gotAdvMon && (TccBase.adv.gotAdv()) && (payObj != null) && (!payObj.equals(""));
        if (type_ == NORMAL || adv) {
                updatePayInfo(gr);
            }
            String t = gr.getText(12);
            if (t.length() == 0) {
                t = te.redef_;
                gr.setText(12, t);
            }
            // The code is looked up by display text, so column 12 must match a reim_ display text;
            // a text not in the list makes findRow return null.
            gr.setText(13, reim_.findRow(1, t).getText(0));
            gr.setText(77, "N");
            G.text2tag(te.catname_, gr, 104, 33);
            if (type_ == NORMAL || type_ == CARD ||
                    (type_ == ITEMIZE && TccBase.isAdvance(getCode(getParent())))) {
                boolean doit = true;
                // A card row that already has a vendor tag keeps it. When looking the tag up in
                // the vendor list returns the same text, it is marked as free text: "ACME" becomes
                // "OTH:ACME".
                if (card) {
                    String s = gr.getText(23);
                    if (s.length() > 0) {
                        if (!s.startsWith("OTH:") &&
                                s.equals(G.getListText(te.venname_, s))) {
                            gr.setText(23, "OTH:" + s);
                        }
                        doit = false;
                    }
                }
                if (doit) {
                    G.text2tag(te.venname_, gr, 23, 22, "OTH:");
                }
            }
            if (doVat) {
                setEuro(gr);
                doVat(1, gr, getParent(), card, opexp);
            }
        }
    }

    /**
     * Applies only in NORMAL with the rate visible, a euro rate for home, and a currency other
     * than home. The rate becomes the currency's euro rate over home's: 2.0 against 1.0 gives 2.0.
     * Returns false when the currency has no euro rate (-1).
     */
    private boolean setEuro(GRow gr) {
        if (!euroApply(gr)) {
            return false;
        }
        GExr e = (GExr) G.exr.get(gr.getText(25));
        double d = -1;
        if (e != null) {
            d = e.getEuroRate();
        }
        if (d == -1) {
            return false;
        }
        gr.setNumber(27, d / euro_);
        return true;
    }
// check if euro is applied
    private boolean isEuro(GRow gr) {
        boolean b = false;
        if (euroApply(gr)) {
            GExr e = (GExr) G.exr.get(gr.getText(25));
            if (e != null) {
                b = ( -1 != e.getEuroRate());
            }
        }
        return b;
    }
// if euro and exchange is applied
    private boolean euroApply(GRow gr) {
        return euro_ != -1 && type_ == NORMAL && fRate.isVisible() &&
                !gr.getText(26).equals(homecur_);
    }

    protected int getMsg() {
        return msg_;
    }

    /**
     * Message hub for field changes and buttons. Each case sets rc for success, and fSend when the
     * message should reach the type handler. After the switch, a successful message marked fSend
     * goes to opexp.onChange while send2Child allows it.
     */
    public boolean onChange(int msg, Object o1, Object o2, Object o3) {
        String text1 = GPanel.getText(o1), text2 = GPanel.getText(o2);
        boolean rc = true, fSend = false;
        String s;
        int count;
        GRow gr;
        double d1;
        switch (msg) {
            case 10001:
                // Falls into 10000 after clearing fRunSetCellData_, so the setCellData call that
                // follows the selection is skipped once.
                fRunSetCellData_ = false;
            case 10000:
                if( o3 != null){
                    // The '+' key or a category type opens the category picker; a picked type
                    // replaces the selection, and a cancel clears the combo.
                    if(getKey()=='+'||((TccExp)o3).icat_){
                        setCursor(fEnter);
                        Object[] oa = checkExpCat(o3);
                        setCursor(fExp);
                        if(oa!=null){
                            if(oa[0]==null){
                                fExp.clear();
                                break;
                            }
                            fExp.setText(text1 = (String)oa[0]);
                            o3 = oa[1];
                        }
                    }
// a central point to set visibility.
                    if(fExp!=null) setVis(!fExp.isBlank());
                    // On the normal spread, choosing a different type turns Enter back into Add,
                    // except while a flag-C itemization runs.
                    if(!text1.equals(lastExpense_)&&spread.isNormal()&&!flagC_){
                        fAddTrans_ = true;
                        setEnterKey(true);
                    }
                    if(text1.length()==0){
                        break;
                    }
                    // Reselecting the same text does nothing outside CARD; card panels instead
                    // retype the card's items to fit the new type.
                    if(type_!=CARD){
                        if(text1.equals(lastExpense_)) break;
                        lastExpense_ = text1;
                    }else{
                        resetExpenseItems(drExp,(TccExp)o3);
                    }
                    TccExp te = (TccExp)o3;
                    setPicture(te);
                    if(te!=null){
                        String code = te.code_;
                        populateCtry(drExp);
                        if(drExp!=null) drExp.setText(0,code);
                        setItems(getPanelDef(te));
                        // The fields are cleared only when the panel is not in flag-C mode; the
                        // cursor returns to the expense combo.
                        buildPanel(te,!flagC_,1,populateFields(te));
                    }
                }
                break;
            case 10010:
                // o1 is the new date and o2 the old one; an unchanged value ends here with nothing
                // forwarded.
                if(o1==null) break;
                d1 = ((Double)o1).doubleValue(); // new date
                if(o2!=null){
                    double d2 = ((Double)o2).doubleValue();
                    if(d1==d2) break;
                }
                if(d1!=lastDate_&&type_!=ITEMIZE&&spread.isNormal()){
                    // When newtrg_ is set, a date change starts a new row: items in 46 and
                    // exceptions in 44 are dropped and the handler gets onNew.
                    fAddTrans_|=newtrg_;
                    setEnterKey(fAddTrans_);
                    lastDate_ = d1; // prevents dead loop
                    if(fAddTrans_){
                        drExp.setRow(46,null);
                        drExp.setRow(44,null);
                    }
                    if(type_==NORMAL||type_==CARD){
                        setItemizeButton();
                    }
                    if(fAddTrans_&&send2Child()&&opexp!=null) opexp.onNew(drExp);
                }
                if(type_==NORMAL){
                    protectData(false, false);
                }
                fDateText.setText( " "+fDate.getDayName());
                fSend=true;
                break;
            case 10011:
                fAddTrans_ = true;
                setEnterKey(true);
                break;
            // 10020 is a committed amount and falls into 10021, the keystroke. VAT is recalculated
            // on every keystroke, but on commit only when the value really changed.
            case 10020:
                fSend = true;
            case 10021:
                setUSAmount();
                setReceipt();
                if(msg==10021||(msg==10020&&((Double)o1).doubleValue()!=((Double)o2).doubleValue())){
                    calcVat();
                }
                fSend = true;
                break;
            case 10030: //pay
                fSend = true;
                // With a negative amount and NEG2CARD on, the payment is switched to a card choice
                // before the pay code is refreshed.
                if (neg2card_ && fAmt.getNumber() < 0) {
                    fPay.setText(getCardText((String)o1));
                }
                if(TccBase.gotAdvMon) setAdvReim(getExp());
                updatePayInfo(drExp);
                setReceipt();
                updateChildPay(drExp);
                break;
            case 10040:
                // A new vendor drops the stored tag and is remembered in the variable venname_ +
                // "_L", which populateFields reads for the next entry of a type that has no saved
                // data.
                drExp.clear(23);
                if(currExpense_!=null) G.vars.setVar(currExpense_.venname_+"_L",text1);
                fVendorChanged_ = true;
                fSend = true;
                break;
            case 10050:
                fCityChanged_ = true;
                fSend = true;
                // The old thresholds are kept so the receipt fields are redrawn only if the new
                // city changes them. The type handler can reject the city by returning false here.
                double d = amtrec_;
                d1 = amtrecvat_;
                updateChildTax(drExp);
                calcRec();
                if(d!=amtrec_||d1!=amtrecvat_){
                    setReceipt();
                }
                if (opexp != null && !opexp.cityChanged(GPanel.getText(o1)))
                    return false;
                fCity.setLocType(determineLocType(drExp));
                break;
            case 10060:
                setReceiptWhy(true);
                break;
            case 10070:
                // An account typed that is not in the list opens the account picker (900).
                if(text1.length()==0||-1!=fAcct.find(text1)) break;
                onChange(900,null,null,null);
                break;
            case 10080: // country
                if(text1.length()==0) break;
                boolean h = homecur_.equals(text1);
                if (opexp != null) {
                    opexp.setCity(h, true);
                }
                // A new currency resets the rate to 1.0 except on card rows, whose rate comes from
                // the card.
                if(!isCard(drExp)){
                    fRate.setNumber(1.0);
                }
                setRate();
                setCurrency((GExr)o3,drExp);
                setUSAmount();
                if(opexp==null) break;
                protectData();
                calcRec();
                setReceipt();
                fSend=true;
                break;
            case 10090: //rate
            case 10091: //rate key type
                setUSAmount();
                setReceipt();
                fSend = true;
                break;
            case 10100://cat
                if(currExpense_!=null) G.vars.setVar("CAT_L",text1);
                s=G.gs("CUS");
                // A category starting with the CUS text relabels the purpose field with that text;
                // other categories use the PUR label.
                fPurpose.setLabelc(text1.startsWith(s)?s:G.gs("PUR"));
                fSend = true;
                break;
            case 10130: // spouse
                setUSAmount();
                break;
            case 10140:
                // Reply from the yes/no boxes opened with 10140; the callers read fYes_ right
                // after the box returns.
                fYes_ = text1.equals(GPanel.YES);
                break;
            case 10150:
                if(TccBase.gotAdvMon) setAdvReim(getExp());
                // When a new reimbursement type makes the receipt field appear, its default is
                // applied and old reason and VAT receipt values are cleared.
                boolean v = fRec.isVisible();
                setReceipt();
                if(!v&&fRec.isVisible()){
                    setDefaultRec(currExpense_,true);
                    drExp.clear(41);
                    drExp.clear(114);
                    fRecWhy.setVisible(false);
                    fVatRec.setVisible(false);
                }
                break;
            case 10999:
                // The New button forces Add, so the row is saved as a new expense even while an
                // existing one is loaded.
                fAddTrans_ = true;
                rc = onChange(11000);
                break;
            case 11000:
            case 11002:
                // 11000 is Enter and runs the full check (40000); 11002 comes from the
                // post-itemize path, whose fields were already checked, and runs only the rules.
                msg_ = msg;
                fSend = true;
                String card = fEnter.getText();
                boolean rem = fEnter.getText().equals("Remove");
                wasRemoved_ = rem;
                // For a shown item of a card (column 81 set) while creating, Enter opens the
                // card's itemize dialog (21001) instead of saving the item.
                if(fItemShow_&&!rem&&type_==NORMAL&&GUtil.isCreating()&&!drExp.isBlank(81)){
                    onChange(21001);
                    return true;
                }
                if(type_!=REVIEW&&currExpense_!=null&&!rem){
                    completeFields(drExp);
                }
                rc = true;
                if(msg==11000){
                    if(type_!=CARD||!rem){
                        rc = onChange(40000);
                        if(!rc) break;
                    }
                }else{
                    rc = checkRules();
                    if(!rc) break;
                }
                if(currExpense_==null) break;
                fRunSetCellData_ = true;
// copy the common fields down to the items
                if(type_==NORMAL&&msg==11000){
                    // Copies the parent's columns 16–34 to each item (18–34 for advances). Columns
                    // 18, 19 and 24 are skipped, the city is skipped for advances, and the vendor
                    // is skipped for advances or when hidden. Advances also copy 113 and 114.
                    gr = drExp.getRow(46);count = gr.count();
                    for(int i = 0; i < count; i++){
                        GRow gra = gr.getRow(i);
                        int j;
                        if(!TccBase.isAdvance(getCode(drExp))&&!getCode(drExp).equals("ADC")){
                            j=16;
                        }else{
                            j=18;
                        }
                        for(;j<=34;j++){
                            switch(j){
                                case 18:
                                case 19:
                                case 24:
                                    continue;
                                case 30:
                                    if(TccBase.isAdvance(getCode(drExp))) continue;
                                    break;
                                case 22:
                                case 23:
                                    if(TccBase.isAdvance(getCode(drExp))||!isVis(fVen)) continue;
                                    break;
                            }
                            try{
                                gra.field(j).load(drExp.field(j));
                            }catch(Exception eee){}
                        }
                        if(TccBase.isAdvance(getCode(drExp))){
                            gra.field(113).load(drExp.field(113));
                            gra.field(114).load(drExp.field(114));
                        }
                    }
                }
                // The spread gets a copy, so drExp can keep changing without touching the stored
                // row.
                GRow dr = (GRow)drExp.copy();

                saveExpData(drExp);

                TeaExpBase t = opexp;
                // On card panels, any button text other than Apply means removal: the handler's
                // onDelete runs instead of onAdding, and ADVMOD first asks for confirmation and
                // removes the advance.
                if(type_==CARD&&!fEnter.getText().equals("Apply")){
          if(TccBase.gotAdvMon&&dr.getText(0).equals("ADVMOD")){
            yesNoBox(G.gs("CD1"),G.gs("ADV008")+"||"+G.gs("AYS"),-1);
            if(!getClose().equals(GUtil.YES)) return false;
            if(t!=null&&!t.onDelete(dr)) return false;
            TccBase.adv.deleteAdv(dr,true);
                    }else if(t!=null&&!t.onDelete(dr)) return false;
                }else if(t!=null&&!t.onAdding(dr,fAddTrans_)) return false;

                spread.setBlock(true);
                addExpense(dr, fAddTrans_, true);
                spread.setBlock(false);

                if (t != null && !t.onAdded(dr, fAddTrans_)) return false;
                if(fAdvance_&&TccItemize.ferror_) return false;

                if (TccBase.gotAdvMon){
                    applyExpToAdvance(dr, type_ == ITEMIZE, true);
                }

                spread.forceCellVisible();
                // 22000 passes "CARD" as o1 to stop here, before the cursor moves and the panel
                // clears.
                if(text1.equals("CARD")){
                    break;
                }
                if(type_ == NORMAL){
                    if(fCityChanged_){
                        // New city and vendor entries are saved to their dated lists only after a
                        // successful save, and only for lists that can be saved.
                        if(G.canSave("LOC")&&!TccExpBase.hasLocEx()){
                            G.setDatedList("LOC",fCity.getChoices());
                        }
                        fCityChanged_=false;
                    }
                    if(fVendorChanged_){
                        s = currExpense_.venname_;
                        if(G.canSave(s)) G.setDatedList(s,fVen.getChoices());
                        fVendorChanged_=false;
                    }
                    if(spread.isNormal()){
                        fAddTrans_=false;
                        setEnterKey(fAddTrans_);
                    }
                }else if(type_==ITEMIZE){
                    // A new item resets the amounts and the reimbursement default, so the next
                    // item starts blank with the same type.
                    if(fCreating_&&fAddTrans_){
                        s = currExpense_.redef_;
                        drExp.setText(12,s);
                        if(s.length()>0) drExp.setText(13,reim_.findRow(1, s).getText(0));
                        drExp.setNumber(3,0);
                        drExp.setNumber(4,0);
                        drExp.setNumber(85, 0);
                    }
                }
                if(type_!=REVIEW){
                    setCursor(fExp);
                }

                // The snapshot is taken after the save, so onClose sees no unsaved change.
                saveExp((GRow)drExp.copy());
                if(msg==11000){
                    if(!wasRemoved_&&!flagC_) clearExpense();
                }
                wasRemoved_ = false;
                break;
            case 11001:
                close();
                break;
            case 21000:
                // Itemize: the amount, rate, negative and country checks are turned off so a row
                // with no amount yet passes. On success the TccItemize dialog opens, its close
                // reply (555) sets fBool_, and 500 merges the items.
                setCursor(fAdd);
                msg_ = msg;
                chkAmt_ = false;chkRate_ = false;chkNeg_ = false;
                curChk_ = false;
                if (opexp != null && send2Child()) {
                    rc = opexp.onCheck(drExp);
                }else{
                    rc=checkCommonFields(false, false);
                }
                curChk_=true;
                chkAmt_ = true;chkRate_ = true;chkNeg_ = true;

                if(rc){
                    TccItemize sp = (TccItemize)G.createObject("exc.tea.TccItemize");
                    s = G.gss("IEX",fExp.getText());
                    boolean forced = false;
                    // Itemizing is forced for flag-C rows, when 40000 passes "R", or by the type.
                    // canItemize returns -1 to defer to the type's card or non-card force flag,
                    // and 2 to force.
                    if(hasFlag(drExp,'C')){
                        s+="** ---- "+G.gs("EA37");
                        forced = true;
                    }else if(GPanel.getText(o1).equals("R")){
                        s += " --- " + G.gs("IOT");
                        forced = true;
                    }else{
                        int xx = -1;
                        if(opexp!=null) xx = opexp.canItemize(drExp);
                        boolean frc;
                        if(xx==-1&&currExpense_!=null){
                            frc = isCard(drExp) ? currExpense_.pitemforce_:currExpense_.itemforce_;
                        }else{
                            frc = xx==2;
                        }
                        forced = frc;
                    }
 String advKey = (String)fPay.getSelectedObject();
            // The advance key comes from the selected pay object, falling back to column 115.
            if(advKey == null || advKey.equals("")) advKey = drExp.getText(115);
            sp.setData(drExp, drExp.getText(15).length()==0 ? 2:1, currExpense_,
                (GRow)o2, opexp, forced, advKey);
            sp.setProtect(isProtected());
                    pop(sp, s, 555);
                    rc = fBool_;
                    onChange(500);
                }
                break;
            case 21001:
                // Finds the card parent of the shown item in EXP (same key in 15, blank 81) and
                // opens its itemize dialog; a close sends 502.
                String key = drExp.getText(81);
                GRow theExp = theExp_;
                count = theExp.count();
                for(int i = 0; i < count; i++){
                    gr = theExp.getRow(i);
                    if(gr.getText(15).equals(key)&&gr.isBlank(81)){
                        TccItemize sp = (TccItemize)G.createObject("exc.tea.TccItemize");
                        sp.setData(gr,1,TccBase.exp.get(getCode(gr)),drExp,opexp,false, "");
                        s = G.gss("IEX",gr.getText(1));
                        grItem_ = gr;
                        pop(sp,s,555);
                        rc = fBool_;
                        if(rc) onChange(502);
                        break;
                    }
                }
                break;
            case 21003:
                spread.popItemize(drExp);
                break;
                case 50003:
                fExp.showList(true);
                setCursor(fExp);
                break;
            case 22000:
                // Closing an item dialog while creating offers to save a new, non-card, positive
                // item first; "CARD" makes the save stop before the panel clears.
                if(fCreating_&&spread.saveOnDone()&&fAmt.getNumber()>0&&fAddTrans_&&!isCard(drExp)){
                    if(promptForSave(false)){
                        rc = onChange(11000,"CARD",null,null);
                    }
                }
                if(rc) close(GPanel.CLOSE);
                break;
            case 22100:
                TccComments cm = (TccComments) G.createObject("exc.tea.TccComments");
                cm.setSubject(getSubject());
                pop(cm,G.gs("NLF"));
                break;
            case 23000:
                // Per diem can veto the delete with a message.
                s = TccPerDiem.checkDelete(drExp);
                if(s!=null){
                    errorBox(s);
                    return false;
                }
                boolean del = true;
                if(type_==NORMAL){
                    if(fItemShow_){
                        // With item-show on, deleting a shown card item (81 set) removes every row
                        // of that card and its EXP entry instead of one row.
                        key = drExp.getText(81);
                        if(key.length()>0){
                            yesNoBox(G.gs("POI"),G.gs("TDO"),10140);
                            if(!fYes_) break;
                            spread.deleteCardKey(key);
                            clearExpense();
                            resetCard(drExp);
                            GRow gr1 = theExp_.findRow(15,key);
                            if(gr1!=null)theExp_.delete(theExp_.find(gr1));
                            break;
                        }
                    }
                }
                // When the button reads Delete, a current spread row is required; cdel adds a
                // confirmation box.
                boolean rdel = fDelete.getText().equals(GPanel.DELETE);
                if(rdel&&spread.getCurrent()==null) break;
                if(GUtil.cdel&&rdel){
                    yesNoBox(G.gs("CD1"),G.gs("AYS"),10140);
                    if(!fYes_) break;
                }
                if(del){
                    if(rdel&&opexp!=null&&!opexp.onDelete(drExp)) break;
                    // The copy is taken before the spread removes the row, so the advance link can
                    // still be undone from it.
                    GRow advExp = (GRow)drExp.copy();
                    spread.setBlock(true);
                    spread.deleteExpense();
                    spread.setBlock(false);
                    if(TccBase.gotAdvMon) TccBase.adv.removeExpAdv(advExp);
                }
                if(type_==NORMAL){
                    fAddTrans_ = true;
                    setEnterKey(true);
                }
                resetCard(drExp);
                if(type_==NORMAL&&rdel){
                    clearExpense();
                }
                break;
                case 24000:
                fYes_ = true;
                // Cancel asks for confirmation only while creating and after the spread reports
                // updates.
                if(GUtil.isCreating()&&spread.updated()){
                    yesNoBox(G.gs("CCA"),G.gs("AYC"),10140,2);
                }
                if(fYes_) close(GPanel.CANCEL);
                break;
            case 40000:
                // The type handler checks the row when there is one and send2Child allows it;
                // otherwise the common checks run with amount and rate.
                if(opexp!=null&&send2Child()) rc = opexp.onCheck(drExp);
                else rc = checkCommonFields(true, true);
                int xx=-1;
                if(opexp!=null) xx = opexp.canItemize(drExp);
        if(TccBase.gotAdvMon&&xx==-1){
            double amtExp = drExp.getNumber(4);
                    String payObj = (String) fPay.getSelectedObject();
            // With advance monitoring and no verdict from the type, the advance can force
            // itemizing based on the converted amount and the pay choice.
            if(TccBase.adv.forceItemize(amtExp,payObj)) xx = 2;
                }
                boolean frc;
                if(xx==-1&&currExpense_!=null){
                    frc = isCard(drExp) ? currExpense_.pitemforce_ : currExpense_.itemforce_;
                }else frc = xx==2;
                // A forced itemize on an incomplete NORMAL or CARD row opens the itemize dialog
                // and always returns false, so Enter saves nothing until the items are merged.
                if(rc&&frc&&(type_==NORMAL||type_==CARD)&&!isComplete()){
                    rc = onChange(21000,"R",null,null);
                    rc=false;
                }else{
        if(TccBase.gotAdvMon&&rc){
          rc = applyExpToAdvance(drExp, type_ == ITEMIZE, false);
        }
                    if(rc) rc=checkRules();
                }
                return rc;
            case 40100:
                // Collects the rules that apply to the row's exceptions (column 44) for the
                // current user and always shows them.
                grExc_.setSize(0);
                return popRev(TccRule.getApplies(grExc_,drExp.getRow(44),GUtil.getWho()), true, false);
            case 50002:
                // The first time the account field shows with no accounts loaded, the account
                // picker opens.
                if((GXItem)o3==fAcct&&((String)o1).equals("Y")&&firstAcct_&&TeaAccount.isAcctEmpty()){
                    firstAcct_ = false;
                    postMessage(900);
                    break;
                }
                // The first time the empty expense combo shows with no expenses yet, 50003 drops
                // its list open.
                if((GXItem)o3==fExp&&((String)o1).equals("Y")&&theExp_.count()==0&&fExp.isBlank()&&firstDisplay_){
                    firstDisplay_ = false;
                    postMessage(50003);
                    break;  
                }
                break;
            case 900:
        setCursor(fEnter);
        TeaAccount tt = (TeaAccount)G.createObject("exc.tea.TeaAccount");
        tt.setList(fAcct.getText());
        pop(tt,"",901);
                break;
            case 901:
        // Picker reply: Cancel, or a protected field, keeps the current account; otherwise the
        // text is set and added to the choices.
        if(text1.equals(GPanel.CANCEL)||fAcct.isProtected()) break;
        fAcct.setText(text1);
        fAcct.addText(text1);
        break;
            case 555:
                fBool_ = text1.equals(GPanel.CLOSE);
                break;
            case 500:
            case 502:
                msg_ = msg;
                boolean disp=false;
                // Runs only if the dialog closed with Close, while creating, editable and not
                // frozen. 500 merges into drExp; 502 merges into the card row in grItem_.
                if(fBool_&&GUtil.isCreating()&&!isProtected()&&!getFreeze()){
                    GRow grMain;
                    if(msg==500){
                        grMain=drExp;
                    }else{
                        grMain=grItem_;
                    }
                    gr = grMain.getRow(46);
                    count = gr.count();
                    if(count>0){
                        updateChildTax(grMain);
                        double[] dd = new double[5];
                        // calcTotal sums the items: dd[0] amount (3), dd[1] converted amount (4),
                        // dd[2] spouse (7), dd[3] converted spouse (8), dd[4] VAT (85), which
                        // reaches the parent only with sum2parent.
                        TccItemize.calcTotal(gr,dd);
                        grMain.setNumber(3,dd[0]);
                        grMain.setNumber(4,dd[1]);
                        grMain.setNumber(7,dd[2]);
                        grMain.setNumber(8,dd[3]);
            if(TccBase.vat.sum2parent()){
              fVat.setNumber(dd[4]);
              grMain.setNumber(85,dd[4]);
            }
                        fAmt.setNumber(dd[0]);
                        fSpouse.setNumber(dd[2]);
                        opexp.sumItemize(grMain);
                        // A negative converted total with NEG2CARD on switches the parent payment
                        // to a card.
                        if(neg2card_&&dd[1]<0){
                            s = pay_.findRow(0,"CARD").getText(1);
                            s = getCardText("");
                            fPay.setText(s);
                            grMain.setText(20,s);
                            grMain.setText(21,"CARD");
                            FeProfile.updateCardNo(grMain,83,s);
                        }
                        updateChildPay(grMain);
                        String old = null,pre;
                        int find = 0;
                        pre = grMain.getText(15);
                        String rs = grMain.getText(17);
                        String rr = grMain.getText(16);
                        String vr = grMain.getText(113);
                        String vs = grMain.getText(114);
              // Items of an advance keep their own receipt columns; other items get the parent's
              // 16, 17, 113 and 114. Every item gets the parent's key in 15.
              boolean b = TccBase.isAdvance(getCode(grMain))||getCode(grMain).equals("ADC");
              String advKey = (String)fPay.getSelectedObject();
              if(advKey == null || advKey.equals("")) advKey = grMain.getText(115);
              grMain.setText(115, advKey);
                        boolean re=false;
                        GRow gra;
                        for(int i=0; i < count; i++){
                            gra=gr.getRow(i);
                            gra.setText(15,pre);
                            if (!b) {
                                gra.setText(17, rs);
                                gra.setText(16, rr);
                                gra.setText(113,vr);
                                gra.setText(114,vs);
                            }
                            s=gra.getText(24);
                            if(i==0){
                                old=s;
                            }else if(!old.equals(s)){
                                old=s;
                                find++;
                            }
                            // One reimbursable item makes the parent REIM; otherwise it becomes
                            // NORE.
                            re|=gra.getText(13).equals("REIM");
                        }
                        // 502 replaces the card's shown items with new rows, one per item tagged
                        // with the key, then updates EXP and the card.
                        if(msg==502){
                            grMain.setText(24,find>0?"":old);
                            spread.deleteCardKey(pre);
                            spread.setBlock(true);
            // add each.
                            for(int i=0; i<count;i++){
                                gra=gr.getRow(i);
                                completeFields(gra);
                                gra.setText(81,pre);
                                addExpense(gra,true,false);
                            }
                            spread.setBlock(false);
                            theExp_.setRow(theExp_.find(grItem_),grItem_);
                            TccCard tc = (TccCard)G.createObject("exc.tea.TccCard");
                            tc.replaceItem(grMain);
                            clearExpense();
                            postMessage(503);
                            break;
                        }
                        if(msg==500){
                            grMain.setText(24,find>0?"":old);
                            s=re?"REIM":"NORE";
                            grMain.setText(12,reim_.findRow(0,s).getText(1));
                            grMain.setText(13,s);
                            setUSAmount();
                            setReceipt();
                        }
                    }
                    // 500 rechecks and saves through 11002, switches to Update on the normal
                    // spread and posts 501 unless the spread is applying more.
                    if(msg==500){
                        rc = true;
                        if(!send2Child()) rc = checkCommonFields(true,true);
                        if(rc){
                            expOnDisplay();
                            disp=true;
                            if(send2Child()){
                                curChk_ = false;
                                rc = opexp.onCheck(drExp);
                                curChk_ = true;
                            }
                            if(rc){
                                rc=onChange(11002,"",null,null);
                                if(rc){
                                    if(spread.isNormal()) fAddTrans_ = false;
                                    setEnterKey(fAddTrans_);
                                    if(!spread.applyingMore()) postMessage(501);
                                }
                            }
                        }
                        protectData();
                    }
                }
                if(msg==500){
                    if(!disp) expOnDisplay();
                    setItemizeButton();
                }
                break;
            case 501:
                // Sleeps half a second, then shows the AP2 message box.
                GUtil.sleep(500);
                infoBox(G.gs("AP2"),G.gs("YEH"));
                break;
            case 503:
                GUtil.sleep(500);
                infoBox(G.gs("AP2"),G.gs("YIH"));
                break;
            default:
                // Unlisted messages are forwarded to the type handler.
                fSend = true;
        }
        if(rc&&fSend&&opexp!=null&&send2Child()) rc = opexp.onChange(msg,o1,o2,o3);
        return rc;
    }

  /**
   * Applies the row to the advance named by the pay choice. Only for items does a negative result
   * from applyExpAdv become an error on the amount field.
   */
  private boolean applyExpToAdvance(GRow drExp, boolean isItemz, boolean applyAdv) {
    boolean rc = true;
    String payObj = (String) fPay.getSelectedObject();
    if ((TccBase.adv.gotAdv()) && (payObj != null) && (!payObj.equals(""))) {
      if ((TccBase.adv.applyExpAdv(payObj, drExp, applyAdv, isItemz) < 0.0) && (isItemz)) {
        error(fAmt, G.gs("ADV076"));
        rc = false;
      }
    }
    return rc;
  }

    /**
     * Returns the display text of a card payment: s itself if it is a card choice, else the first
     * card entry in the type's pay list, else the first CARD row. Any exception leaves s
     * unchanged.
     */
    private String getCardText(String s) {
        try{
            GRow gr = pay_.findRow(1,s);
            if(gr==null||!gr.getText(0).equals("CARD")){
                TccExp ex = currExpense_;
                if(ex!=null){
                    String[] sa = ex.paylist_;
                    int k;
                    for(k=0;k<sa.length;k++){
                        gr=pay_.findRow(1,sa[k]);
                        if(gr!=null&&gr.getText(0).equals("CARD")) break;
                    }
                    if(k==sa.length) gr=null;
                }
                if(gr==null) gr=pay_.findRow(0,"CARD");
            }
            s=gr.getText(1);
        }catch(Exception e){
        }
        return s;
    }

    /**
     * Unless forced, the exceptions are shown only when at least one rule check fails. Each row
     * gets drExp as its object in column 7. The dialog is 310 high for several rows and 155 for
     * one. Cancel returns false, which blocks the save.
     */
    private boolean popRev(GRow gre, boolean force,boolean alarm){
        int count = gre.count();
        if(count>0){
            if(!force){
                for(int i = count-1;i>=0;i--){
                    GRow gr = gre.getRow(i);
                    TccRule tr = TccRule.getRule(gr);
                    if(!TccRule.isOk(tr,gr)) force = true;
                }
            }
            if(force){
                setCursor(fRev);
                TccExcBase tx = (TccExcBase)G.createObject("exc.tea.TccExcBase");
                tx.setSize(630,gre.count()>1?310:155);

                for(int i = count-1;i>=0;i--){
                    gre.getRow(i).setObject(7,drExp);
                }
                tx.setData(gre);
                String s = "RV0";
                if(!TccRule.hasQ) s="RV1";
                if(!TccRule.hasE) s="RV2";
                if(alarm) beep();
                pop(tx,G.gs(s));
                if(getClose().equals(GPanel.CANCEL)) return false;
                return true;
            }
        }
        return true;
    }
    private boolean checkRules(){
        // Rules are shown for new entries and whenever checkSet found exceptions the row did not
        // have before.
        return popRev(grExc_,checkSet()||fAddTrans_,true);
    }

    public boolean setFocus(boolean v) {
        fRunSetCellData_ = true;
        return super.setFocus(v);
    }

    public void setDate(double d) {
        // Before start there are no fields, so the date is kept in stackDate_ and used as the
        // default in onStart.
        if (isStarted()) {
            setDateData(d);
        } else {
            stackDate_ = d;
        }
    }

    protected void setAccounting(boolean v) {
        if(fAcct==null) return;
        fAcct.setVisible(v);
        fAcctBut.setVisible(v);
        FLDVIS[ACCT] = v;
        FLDVIS[ACCTBUT] = v;
        // On protected panels outside REVIEW, Enter is visible only with accounting on and write
        // access.
        if(type_!=REVIEW&&isProtected()) fEnter.setVisible(v&&GUtil.isWrite());
        if(v){
            TeaAccount acctObj_ = TccExpense.acctObj_;
            TeaAccount.cbLoadAcct(fAcct);
        }else if(fAcct.isEditable()){
            fAcct.setText("");
        }
    }

    protected void setCategory(boolean v) {
        fCat.setVisible(v);
    }

    protected void setPurpose(boolean v) {
        fPurpose.setVisible(v);
        // A blank purpose defaults to CLM column 4 on editable panels.
        if (v && !isProtected() && fPurpose.isBlank()) {
            fPurpose.setText(G.data.getRow("CLM").getText(4));
        }
    }

    /**
     * Stores the range in columns 28/29 and the currency code in 25. A currency differing from
     * column 26 also tries the euro rate and sets decimals. Without a euro rate, rate locking sets
     * the rate to the low end. Returns whether the euro rate was applied.
     */
    private boolean setLowHigh(double low, double high, GExr exr) {
        boolean b = false;
        drExp.setNumber(28, low);
        drExp.setNumber(29, high);
        String code = exr.getCode();
        drExp.setText(25, code);
        if (!code.equals(drExp.getText(26))) {
            b = setEuro(drExp);
            setDecs(exr.getDecimal());
        }
        if (!b && fRateLock_) {
            drExp.setNumber(27, low);
        }
        return b;
    }

    private void setDecs(int dec) {
        fAmt.setDecimal(dec);
        fSpouse.setDecimal(dec);
    }

    protected void setForeign(boolean v) {
        if (fCtry == null) {
            return;
        }
        if (!v && type_ == ITEMIZE) {
            GRow grPar = getParent();
            // An item of a card whose country differs from CTYID keeps the foreign fields shown
            // even when foreign mode is off.
            v |= isCard(grPar) && !grPar.getText(32).equals(G.vars.getText("CTYID"));
        }
        fCtry.setVisible(v);
        fRate.setVisible(v);
        fRateText.setVisible(v);
// when hidden, fall back to the home currency
        if (!v) {
            resetRate();
            setUSAmount();
            spread.calcTotals();
        }
    }

    protected void setSpouse(boolean v) {
        // Spouse amounts stay off everywhere unless SPOUSE enabled them; the value is pushed to
        // every open panel.
        if (!fSpouseItem_) {
            v = false;
        }
        for(int i=0, count = childs_.size(); i < count; i++){
            ((TccExpense)childs_.elementAt(i)).setSpouseEx(v);
        }
    }

    protected void setSpouseEx(boolean v) {
        spouseOn_ = v;
        if(isStarted()){
            // The field shows only for a current type that spApplies accepts; the converted spouse
            // shows only when the converted amount does.
            v&=currExpense_!=null&&spApplies(currExpense_.code_);
            fSpouse.setVisible(v);
            fUSSpouse.setVisible(v&&fUSAmt.isVisible());
        }
    }

    protected void allowExpenseEntry(boolean b) {
        fExp.setProtect(!b);
        fExp.setSearch(b);
        fExp.setEntry(false);
        fExp.setPromptOnBlank(b);
    }

    protected void loadExpenses(){
        loadExpenses(false);
    }

    protected void loadExpenses(boolean childOk) {
        icats_ = loadExpensesEx(fExp,childOk);
        // With a single choice, that type is selected at once by posting 10000.
        if(fExp.count()==1){
            TccExp tes = (TccExp)fExp.getObject(0);
            postMessage(10000,tes.code_,null,tes);
        }
    }

    /**
     * Fills cb with the enabled expense types. It leaves out child types unless allowed, popup
     * types on normal panels, advance codes without advance support, and ADVMOD outside card
     * panels when advances are on. Category types show as "+text ...", and their codes are
     * returned as "/CODE/CODE/", as TccExpCat finds them.
     */
    protected String loadExpensesEx(GCombo cb, boolean childOk) {
        cb.removeAll();
        int count = TccBase.exp.count();
        StringBuffer sb = new StringBuffer();
        boolean norm = type_ == NORMAL;
        for (int i = 0; i < count; i++) {
            if (ExpSelect[i]) {
                TccExp te = TccBase.exp.get(i);
                if (te != null && (childOk||!te.child_)&&(!norm||!te.pop_) &&
                    (TccBase.gotAdvMon || !te.code_.equals("ADVMOD")) &&
                    (TccBase.gotAdvMon || !te.code_.equals("ADVCLR")) &&
                    (TccBase.gotAdvXfr || !te.code_.equals("ADVXFR")) &&
                    (!TccBase.gotAdvMon || !te.code_.equals("ADVMOD") || (type_ == CARD))) {
                    String s = te.text_;
                    if(te.icat_){
                        s = "+"+s+" ...";
                        sb.append('/');
                        sb.append(te.code_);
                    }
                    cb.add(s,te);
                }
            }
        }
        // With no category types the result is just "/".
        return new String(sb.append('/'));
    }

    /**
     * Returns the ENV message when no selectable type accepts the card code, else null. The copy
     * is added later in onOpen. With advance monitoring, ADVMOD rows go straight to the advance
     * and any exception there is ignored.
     */
    protected String addExpenseFromCard(GRow gr) {
        TccExp te = TccBase.exp.getCard(getCode(gr),ExpSelect);
        if (te == null) {
            return G.gs("ENV");
        }
        String advKey = null;
        GRow copyRow = (GRow)gr.copy();
        if (TccBase.gotAdvMon) {
            if(gr.getText(0).equals("ADVMOD")){
                try {
                TccBase.adv.addAdvExp(copyRow);
                } catch (Exception e){
                    
                }
            }else{
                stacked_.addElement(copyRow);
            }
        }else{
        stacked_.addElement(copyRow);
        }
        return advKey;
    }

    /**
     * Clears the receipt columns 17 and 114 when 16 is blank or NO. Clears the city when city
     * checking is on and the field is hidden; otherwise column 30 is saved and written back after
     * the spread add.
     */
    private boolean addExpense(GRow r, boolean fAddTrans,boolean fUpdateParent,boolean checkCity){
        String s=r.getText(16);
        if(s.length()==0||s.equals(GPanel.NO)){
            r.setText(17,"");
            r.setText(114,"");
        }
        boolean nocity = !isVis(fCity,-1,false);
        int index = 30;
        if(!checkCity) nocity = false;
        if(nocity){
            r.clear(index);
        }else{
            saveC=r.getText(index);
        }
        boolean b = spread.addExpense(r,fAddTrans,fUpdateParent);
        if(!nocity){
            r.setText(index,saveC);
        }
        return b;
    }

    private boolean addExpense(GRow r, boolean fAddTrans, boolean fUpdateParent){
        return addExpense(r,fAddTrans,fUpdateParent,true);
    }

    /**
     * Stacks the key so onOpen removes the rows, and drops the last EXP entry with that key right
     * away.
     */
    protected boolean deleteExpenseFromCard(GRow dr) {
        String key = dr.getText(15);
        boolean rc = true;
        stacked_.addElement(key);
        GRow grExp = theExp_;
        for(int k=grExp.count()-1;k>=0;k--){
            if(grExp.getRow(k).getText(15).equals(key)){
                grExp.delete(k);
                break;
            }
        }
        return rc;
    }

    /**
     * Sets column 17 from the type's receipt default: N gives NO, Y gives YES, anything else
     * blank. Without force, a value already present is kept.
     */
    private void setDefaultRec(TccExp te,boolean force){
        String s = drExp.getText(17);
        if(force||s.length()==0){
            switch(te.rec_){
                case 'N':
                    s = GPanel.NO;
                    break;
                case 'Y':
                    s = GPanel.YES;
                    break;
                default:
                    s="";
                    break;
            }
            drExp.setText(17,s);
        }
    }

    private void setCardGif(GRow gr) {
        if(isCard(gr)){
            fCardPic.setPicture(TccBase.code2card(gr.getText(15)));
        }
    }

    public void setCellData(GRow dr, String code, String codeDesc,
                            double colid, boolean fForce){
        setCellData(dr,code,codeDesc,colid,fForce,false);
    }

    /**
     * Loads dr into the panel, or prepares a new row for code when dr is null. Picks the type,
     * sets the layout and picture, applies the date, and builds the panel. A new row not from the
     * spread puts the cursor on the expense (1); otherwise it goes to the type handler's item (2).
     */
    public void setCellData(GRow dr, String code, String codeDesc,
                            double colid, boolean fForce, boolean spread) {
        if (!fRunSetCellData_ && !fForce) {
            fRunSetCellData_ = true;
            return;
        }
        int index = 0;
        fAddTrans_ = dr == null;
        setEnterKey(fAddTrans_);
        TccExp te = null;

        if (dr != null) {
            code = getCode(dr);
            if (code.length() == 0) {
                code = null;
            }
        }

        if (code != null) {
            te = TccBase.exp.get(code);
        }

        if (dr != null) {
            // Card rows keep the category, purpose and account already on screen when the card row
            // leaves them blank.
            if (type_ == CARD) {
                String cat = fCat.getText();
                String pur = fPurpose.getText();
                String act = fAcct.getText();
                loadExp(dr);
                if(drExp.isBlank(33)) {
                    drExp.setText(33, cat);
                    if(te!=null) G.text2tag(te.catname_,drExp,104,33);
                }
                if (drExp.isBlank(34)) {
                    drExp.setText(34,pur);
                }
                if(drExp.isBlank(24)){
                    drExp.setText(24,act);
                }
                if(te!=null) setDefaultRec(te,false);
            } else{
                loadExp(dr);
            }
            lastExpense_=drExp.getText(1);
            if (code == null) {
                setPicture(null);
                fRec.setVisible(false);
                fRecWhy.setVisible(false);
                fVatRec.setVisible(false);
                setItems( (GVector) commonFields_.clone());
            }
            setCardGif(dr);
        }
        setDateData(colid);
        if (dr == null) {
                if (code != null) {
                    populateFields(te);
                    drExp.setText(0, code);
                    drExp.setText(1, codeDesc);
                    lastExpense_ = codeDesc;
                }
            if (drExp != null) drExp.setDate(2,colid);
        }
        if(code !=null){
            if(te!=null){
                setItems(getPanelDef(te));
                setPicture(te);
            }else{
// this is for adding item.
                if(type_ == ITEMIZE){
                    // An unknown code in ITEMIZE falls back to the first selectable type and
                    // returns whether or not it loads.
                    for(int i=0;i < ExpSelect.length;i++){
                        if(ExpSelect[i]){
                            setCursor(fExp);
                            te = TccBase.exp.get(i);
                            if(te!=null){
                                code = te.code_;
                                populateFields(te);
                                setItems(getPanelDef(te));
                                buildPanel(te,true,1,true);
                            }
                            return;
                        }
                    }
                }
                // A code with no type ends the call before amounts and layout are touched.
                if(te==null) return;
            }
        }

        if(dr==null&&fAmt!=null){
            // New rows start with zero amount, converted amount and VAT.
            drExp.setNumber(4,0.0);
            drExp.setNumber(3,0.0);
            drExp.setNumber(85,0.0);
        }
        if(code==null&&fAdd!=null&&!flagC_){
            fAdd.setVisible(false);
        }
        if (code != null) {
            buildPanel(te,dr == null,dr == null && !spread ? 1 : 2,true);
        } else {
            setVis(true);
            fVat.setVisible(false);
            fCat.setVisible(false);
            fVen.setLabelc(FLD_ATT[VEN][0]);
            lastExp_=null;
            saveExp(null);
            if (dr != null) {
                populateCtry(dr);
            }
            protectData();
        }
    }

    public void stackExpense(GRow gr) {
        stackExp_ = gr;
    }

    /**
     * Returns the pay code matching the text in column 20, or CASH when nothing matches. With
     * advance monitoring, only the text before a colon is matched: "Card A : K1" looks up "Card
     * A".
     */
    private String getPayCode(GRow g){
        String q="";
        GRow gr = pay_.findRow(1, g.getText(20));
        if(TccBase.gotAdvMon){
            q = g.getText(20);
            int i = q.indexOf(':');
            if(i>0){
                q = q.substring(0,i).trim();
                gr = pay_.findRow(1,q);
            }
        }
        return gr == null ? "CASH" : gr.getText(0);
    }
    /**
     * Returns true on protected panels. Card rows outside ITEMIZE skip the date, amount, payment,
     * rate and account checks. The && chain stops at the first failing check, so only one error
     * shows at a time.
     */
    protected boolean checkCommonFields(boolean fAmount, boolean fDoRate) {
        if (isProtected())return true;
        if (currExpense_ != null){
            // Types that force itemizing skip the amount check except in ITEMIZE, since the amount
            // comes from the items.
            fAmount &= (isCard(drExp) ? !currExpense_.pitemforce_:
                !currExpense_.itemforce_) || type_ == ITEMIZE;
            if (chkNeg_ &&  drExp.getNumber(3) < 0 &&
                !currExpense_.getNegative(isCard(drExp) ? 'C' : 'E')) {
                error(fAmt, G.gs("NAF"));
                return false;
            }
        }
        if (!checkExpense()) {
            if(type_==CARD) fExp.showList(true);
            return false;
        }
        boolean rc = false;
        if(isCard(drExp)&&type_!=ITEMIZE){
            boolean b = true;
            b = b && checkVat();
            b = b && checkSpouse();
            b = b && checkRec();
            b = b && checkCategory();
            b = b && checkPurpose();
            b = b && checkVendor();
            b = b && checkCity();
            b = b && checkRequired(fCity, CITY);
            b = b && checkRequired(fCtry, CTRY);
            if(curChk_) b = b && checkCtyCur();
            return b;
        }

        if (checkDate() && (!chkAmt_||!fAmount || (checkAmount()&&checkVat()))
            && checkRec() && checkSpouse() && checkCategory()
            && checkPurpose() &&
        (type_ != ITEMIZE || checkRequired(fReim, 15)) &&
        checkPayment() && checkVendor() && checkCity() &&
        (!chkRate_ || !fDoRate || checkExRate()) && (!fAcct.isVisible() ||checkAcct()) && (!curChk_||checkCtyCur())) {
            rc = true;
        }
        return rc;
    }

    public static int determineLocType(GRow drExp){
        return determineLocTypeReg(drExp,30)[0];
    }

    /**
     * lt[0] is 0 when the city is in the first location list, 1 in the second, and otherwise falls
     * back to the currency (0 for home, 1 for foreign). In the fallback, column 32 is set from the
     * currency whose text matches column 26, or cleared.
     */
    public static int[] determineLocTypeReg(GRow drExp, int index){
        int[] lt = new int[2];
        String c = drExp.getText(index).trim();
        lt[0] = -1;
        lt[1] = 0;
        boolean r=false;
        if(c.length() > 0){
            String[][] locexs_ = TccExpBase.getLocExS();
            // A match in the first list leaves r false, so lt[1] is 1. In the second list an exact
            // match keeps r true from the first test, giving 0, and a match with a trailing comma
            // gives 1.
            if(GUtil.findIgnoreCase(locexs_[0], c)==-1&&
                (r = GUtil.findIgnoreCase(locexs_[0], c+',') == -1)){
                if(GUtil.findIgnoreCase(locexs_[1], c)==-1&&
                    (r = GUtil.findIgnoreCase(locexs_[1], c+',') == -1)){
                    lt[0] = -1;
                }else{
                    lt[0] = 1;
                    lt[1] = r ? 0 : 1;
                }
            }else{
                lt[0] = 0;
                lt[1] = r ? 0 : 1;
            }

        }
        if(lt[0] == -1){
            boolean dom = drExp.getText(25).equals(G.exr.getPCurrency().getCode(true));
            if(dom){
                lt[0] = 0;
            }else{
                lt[0] = 1;
            }
            lt[1]=0;
            GVector v = G.exr.getContents();
            GExr exr = null;
            boolean found = false;
            int count = v.size(), i;
            String cur = drExp.getText(26);
            for(i = 0; i < count && !found; i++){
                exr = (GExr)v.elementAt(i);
                if(exr.getText().equals(cur)) found = true;
            }
            if(found){
                drExp.setText(32, exr.getCountryISO());
            }else{
                drExp.clear(32);
            }
        }
        return lt;
    }

    /**
     * Compares the country of the city with the currency's country. For an item of an advance a
     * mismatch just turns on foreign mode. Elsewhere, AIR codes and codes in BYPASSCC are exempt;
     * a mismatch shows an error, turns on foreign mode for non-card rows, and fails.
     */
    private boolean checkCtyCur(){
        boolean rc = true;
        String curCtyISO = G.exr.getCtyISO(drExp.getText(26));
        String[] sa = TccBase.vat.parseLoc(drExp,true,fCity.getLocType(),false);
        String cty = sa[0];
        if(type_ == ITEMIZE){
            GRow grPar = getParent();
            if(TccBase.isAdvance(grPar.getText(0))&&!cty.equals(curCtyISO)){
                TccBase.setForeign(true);
                ((TccGeneral)G.createObject("exc.tea.TccGeneral")).lockChecks(false);
                return true;
            }
        }
        String expCode = drExp.getText(0);
        if(isVis(fCity,-1)&&!expCode.startsWith("AIR")&&byPassCC_.indexOf(expCode)==-1&&!cty.equals(curCtyISO)){
            beep();
            String[] loclab = GUtil.getTokens(fCity.getLabel(),':');
            String[] ctylab = GUtil.getTokens(fCtry.getLabel(),':');
            String[] se = new String[]{fCity.getText(),loclab[0],fCtry.getText(),
                                        loclab[0],ctylab[0]};
            errorBox(loclab[0]+" / "+ctylab[0]+" "+G.gs("ERR"),G.gss("CCE",se));
            if(!isCard(drExp)){
                if(!TccBase.getForeign()){
                    setForeign(true);
                    TccBase.setForeign(true);
                    ((TccGeneral)G.createObject("exc.tea.TccGeneral")).lockChecks(false);
                }
            }
            rc = false;
        }
        return rc;
    }

    public boolean[] getExpSelect() {
        return ExpSelect;
    }

    private void setDateData(double colid) {
        if(fDate==null) return;
        // A zero date or a protected date field is left as is; the day name is refreshed either
        // way.
        if(colid!=0.0&&!fDate.isProtected()) fDate.setDate(colid);
        fDateText.setText( " "+fDate.getDayName());
    }

    public Object getExpenseObject(int i) {
        // Loads the handler class named by the type on first use, "exc.tea." plus getObject(), and
        // caches it per index.
        TeaExpBase o = (TeaExpBase)expObjects_.elementAt(i);
        if(o==null){
            TccExp te = TccBase.exp.get(i);
            if(te!=null){
                String s = te.getObject();
                o=(TeaExpBase)TccBase.loadObject("exc.tea."+s);
                o.setData(te);
                expObjects_.setElementAt(o,i);
            }
        }
        return o;
    }

    /**
     * Clears the columns that do not carry over to a new type, keeping the listed ones. Amounts
     * are kept in flag-C mode, and 91/92 are kept in ITEMIZE. The account is cleared when the type
     * hides it, and an unknown currency resets the rate. Returns false only when an item shares
     * the root's handler class, which then copies columns 47–74 from the root.
     */
    private boolean populateFields(TccExp te) {
        String code = te.code_;
// build/restore/clear fields
        if (type_ != CARD) {
            for (int i = 0, count = drExp.count(); i < count; i++) {
                switch (i) {
                    case 0:
                    case 1:
                    case 2:
                    case 12:
                    case 20:
                    case 22:
                    case 23:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 104:
                        break;
                    case 3:
                    case 4:
                    case 85:
                        if(!flagC_) drExp.clear(i);
                        break;
                    case 24:
                        {
                            TccExpAttr a = getAttr(te);
                            if(a!=null&&!a.isVis(ACCT)) drExp.clear(i);
                            break;
                        }
                    case 29:
                        if(!drExp.getText(26).startsWith(G.gs_("UNK"))&&
                            (fCtry.findExact(drExp.getText(26))>=0||type_!=NORMAL)){
                            break;
                        }
                        resetRate();
                        break;
                    case 30:
    // restore city combo with the latest list. need to update even on itemize
            if(fCity!=null&&TccExpBase.hasLocEx()){
                        fCity.setLocType(determineLocType(drExp));
            }
                        break;
                    case 44:case 46:case 103:case 106:
                        drExp.setRow(i, null);
                        break;
                    case 91:
                    case 92:
                        if(type_==ITEMIZE) break;
                    default:
                        drExp.clear(i);
                        break;
                }
            }
        }

        // The vendor comes from the last saved row of this code, else from the remembered venname_
        // + "_L" variable; with neither, a null type ends the call.
        if (type_ == NORMAL ||
            (type_ == ITEMIZE && (TccBase.isAdvance(getCode(getParent())) ||
                                  getCode(getParent()).equals("ADC")))) {
            GRow dr1 = restoreExpData(code);
            if (type_ == NORMAL && te !=null) {
                drExp.setText(20, te.paydef_);
            }
            if (type_ == NORMAL) {
                setCatDef(te);
            }
            if (dr1 != null) {
                drExp.setText(22, dr1.getText(22));
            } else {
                if(te==null) return true;
                drExp.setText(22, G.vars.getText(te.venname_+"_L"));
            }
        }
        if(type_==CARD){
            setCatDef(te);
        }
        drExp.setRow(43,null);
        drExp.setRow(44,null);
        drExp.setRow(45,null);
        if (type_!=CARD) {
            drExp.setRow(46, null);
        }
        setDefaultRec(te,true);
        drExp.setText(16,GPanel.YES);
        drExp.setText(41,"");drExp.setText(113,GPanel.NO);drExp.setText(114,"");
        if (type_ == ITEMIZE) {
            TccExp te1 = TccBase.exp.get(getCode(itemexp_));
            if(te1.getObject().equals(te.getObject())){
            drExp.load(itemexp_, 47, 74);
                return false;
            }
            drExp.setText(90,itemexp_.getText(90));
    }
        return true;
    }

    /**
     * "/CODE/" must appear in the list, and a leading '!' inverts it: with "/MEAL/HTL/", MEAL
     * applies and AIR does not; with "!/AIR/", AIR does not apply. An empty list applies to every
     * code.
     */
    private boolean spApplies(String code) {
        if (!spouseOn_) {
            return false;
        }
        String s = spouseExp_;
        boolean v = true;
        if (s.length() > 0) {
            v = s.indexOf("/" + code + "/") >= 0;
            if (s.indexOf('!') == 0) {
                v = !v;
            }
        }
        return v;
    }

    /**
     * Makes te the current type. Field visibility is set from its attributes. Vendor, pay,
     * category and reimbursement lists are rebuilt only when their names change. The handler is
     * initialized once and its layout saved. Currency, conversions, receipt, itemize button and
     * protection are refreshed.
     */
    private void buildPanel(TccExp te, boolean fNewRow, int cursorOnExp,
                            boolean newOk) {
        currExpense_ = te;
        if (te == null) {
            saveExp(null);
            return;
        }
        setVis(true,true);
        GRow par = null;
        boolean advItemz = false;
        String code = te.code_;
        boolean v = spApplies(code);
        fSpouse.setVisible(v);
        fUSSpouse.setVisible(v&&fUSAmt.isVisible());
        TccExpAttr a = getAttr(te);
        // Central locn for city visibility
        fCity.setVisible(fldvis_&&findItem(fCity)>=0&&(a==null||a.isVis(CITY)));
        v = te.venname_.length() != 0;
        if (a != null) {
            v &= a.isVis(VEN);
        }
        boolean c1,c2;
        if(fldvis_) fVen.setVisible(v);
        fPay.setVisible(fldvis_&&findItem(fPay)>=0&&(a==null||a.isVis(PAY)));
        fPurpose.setVisible(fldvis_&&findItem(fPurpose)>=0&&(a==null||a.isVis(PURPOSE)));
        String s;

        if (type_ != REVIEW) {
            if (venname_ == null || !venname_.equals(te.venname_)) {
                if(v){
                    fVen.removeAll();
                    s = te.venname_;
                    GRow ven = G.getList(s);
                    // Saveable vendor lists show column 1 and allow typing; otherwise column 0 is
                    // shown and typing depends on canEdit.
                    int count = ven.count(), k = 0;
                    venCanSave_ = G.canSave(s);
                    if(venCanSave_) k=1;
                    for (int j = 0; j < count; j++) {
                        GRow gr = ven.getRow(j);
                        fVen.add(gr.getText(k));
                    }
                    fVen.setEntry(k==1||G.canEdit(s));
                }
                fVendorChanged_ = false;
            }
// redo the list.
            if (type_!=ITEMIZE&&(payname_ == null || !payname_.equals(te.payname_) ||
                (TccBase.gotAdvMon && (TccBase.adv.gotAdv())))) {
                payname_ = te.payname_;
                v = payname_.length() != 0;
                fPay.setVisible(v);
                if (v) {
                    if (TccBase.gotAdvMon) {
                        loadAdvPaylist(te);
                    } else {
                        fPay.setChoices(te.paylist_);
                    }
                    if (fNewRow && type_ != CARD) {
                        fPay.setText(te.paydef_);
                                }
                            }
                        }
            // For a new item under advances, the pay choices are rebuilt with cash, and a pay text
            // not among them falls back to the first choice.
            if (TccBase.gotAdvMon && (TccBase.adv.gotAdv()) &&
              (type_ == ITEMIZE) &&
              (fNewRow)) {
              par = getParent();
              GRow grPay = pay_.findRow(0, "CASH");
              advItemz = TccBase.adv.isAdvPayCode(par);
              String cashText = grPay.getText(1);
              loadAdvPaylist(te, advItemz, cashText);
              String payText = fPay.getText();
              String[] pList = fPay.getChoices();
              String pText = "";
              boolean gotPay = false;
              for (int p = 0; p < pList.length; p++) {
                if (payText.equals(pList[p]))  {
                  gotPay = true;
                  break;
                }
              }
              if (gotPay==false)  {
                fPay.setText(pList[0]);
              }
            }
            }

        // c1 means no category list loaded yet, c2 that the same list is loaded. CATEGORY=N hides
        // the field. A default is chosen for new rows of types with a category default, or when
        // the shown value is not in the list; namecat_ wins and is checked against the list.
        c1 = catname_ == null;
        c2=false;
        if(!c1) c2=catname_.equals(te.catname_);
        v = te.catname_.length() > 0;
        if(G.vars.getText("CATEGORY").equals("N")) v=false;
        else if (c1 || !c2 || te.catdeff_) {
            catname_ = te.catname_;
            v = catname_.length() != 0;
            if (v) {
                s=null;
        if(!c2) fCat.setChoices(te.catlist_);
                if (te.catdeff_&&fNewRow) {
                    if(namecat_.length()>0) s = namecat_;
                    else s = te.catdef_;
                } else if(GUtil.find(te.catlist_,fCat.getText())==-1){
                    if(namecat_.length()>0) s = namecat_;
                    else s= te.catdef_;
                }
                if(s!=null){
                    if(GUtil.find(te.catlist_,s)==-1){
                        if(te.catdef_ != null) s = te.catdef_;
                        else s="";
                    }
                    fCat.setText(s);
                    G.text2tag(te.catname_,drExp,104,33);
                }
            }
        }
        if(!fNewRow) G.tag2text(te.catname_,drExp,104,33);
        fCat.setVisible(v);

        String[] relist = te.relist_;
        String redef = te.redef_;
        // Flag A forces the reimbursement to the first reim_ text as the only choice.
        if(hasFlag(drExp,'A')){
            redef=reim_.getRow(0).getText(1);
            relist=new String[]{redef};
            drExp.setText(12,redef);
        }
        boolean b = rename_ == null || !rename_.equals(te.rename_);
        if (b) {
            rename_ = te.rename_;
        }
        v = rename_.length() != 0;
        if(fldvis_) fReim.setVisible(v);
        if (v && b) {
            fReim.setChoices(relist);
        }
        if(fNewRow){
            s = te.redef_;
            if (type_ == ITEMIZE) {
                fReim.setText(s);
            }else{
                if (s.length() == 0 && te.relist_.length > 0) {
                    s = te.relist_[0];
                }
                drExp.setText(12,s);
            }
        }

        GRow gra = drExp.getRow(46);
        int i=-1;
        if(gra.count()>0){
            // Walks back to the last item with an account; i stays below zero when no item has
            // one, and only then does the account get the type default.
            for(i=gra.count()-1;i>=0 &&gra.getRow(i).isBlank(24);i--) {}
        }
        if(i<0) TccBase.initAct("EXPENSE", fAcct);

        opexp = (TeaExpBase) getExpenseObject(te.index);

        // First use of this type: the handler builds its fields (possibly filling the middle
        // groups), fields hidden by the attributes are removed (the city excepted), and the result
        // is saved as the type's layout. The group lists are then restored from the clones so
        // other types keep the full common fields.
        if (false == opexp.fInit_) {
            opexp.init(this, spread);
            removeAll(false);
            commonFieldsML_ = commonFieldsMR_ = null;
            GVector TL_ = (GVector) commonFieldsTL_.clone(), BL_ = (GVector) commonFieldsBL_.clone(), TR_ = (GVector) commonFieldsTR_.
                    clone(), BR_ = (GVector) commonFieldsBR_.clone();
            if (send2Child()) {
            opexp.onStartEx(drExp);
            }
            if (a != null) {
                int cnt = a.count();
                for (int j = 0; j < cnt; j++) {
                    if (!a.isVis(j)&&j!=8) {
                        delete(FIELDS[j]);
                        if(j==11){
                            resetRate();
                        }
                    }
                }
            }
            removeAll(false);
            add(commonFieldsTL_);
            add(commonFieldsML_);
            add(commonFieldsBL_);
            add(commonFieldsTR_);
            add(commonFieldsMR_);
            add(commonFieldsBR_);

            savePanelDef(te, getItems());
            commonFieldsTL_ = TL_;
            commonFieldsBL_ = BL_;
            commonFieldsTR_ = TR_;
            commonFieldsBR_ = BR_;
            opexp.fInit_ = true;
        }
        // A layout count that differs from the panel's means the panel was resized since this
        // type's layout was saved, so it is laid out again and saved.
        if (opexp.layoutCount_ != layoutCount_) {
            GPanel pan = getGPanel();
            layoutItem(pan.cx, pan.cy, pan.getOrigCX(), pan.getOrigCY());
            savePanelDef(te, getItems());
            opexp.layoutCount_ = layoutCount_;
        }
        repaint();
        if(type_!=REVIEW){
            if(cursorOnExp==1){
                setCursor(fExp);
            }else if(cursorOnExp==2){
                setCursor(opexp.getCursorItem());
            }
            if(!fNewRow){
                fExp.showList(false);
            }
        }else{
            setCursor(fEnter);
        }
        if (fCtry != null && !GUtil.isBlank(drExp.getText(25))) {
            GExr exr= (GExr)fCtry.getSelectedObject();
            setCurrency(exr,drExp);
        }

        if (fNewRow && newOk && send2Child() && !isCard(drExp)) {
            opexp.onNew(drExp);
        }
        expOnDisplay();
        setUSAmount();
        calcRec();
        setReceipt();
        setEnterKey(fNewRow);
        // The itemize button hides on a protected claim when there are no items. canItemize -1
        // defers to the type table, otherwise any positive value shows it. In REVIEW it shows only
        // when items exist.
        if(type_!=ITEMIZE){
            boolean bl = drExp.isBlank(46);
            if (bl && G.isProtected()) {
                v = false;
            } else {
                int xx = opexp.canItemize(drExp);
                if (xx == -1) {
                    v = TccBase.exp.canItemize(code,isCard(drExp));
                } else {
                    v = xx > 0;
                }
                v &= type_!=REVIEW||!bl;
            }
            fAdd.setVisible(v);
            if(v) setItemizeButton();
        }
        protectData();

	if (TccBase.gotAdvMon && (TccBase.adv.gotAdv()) &&
		(type_ == ITEMIZE) &&
		(advItemz) &&
		(fNewRow))
		{
		fPay.setProtect(false);
		}

        saveExp(null);
    }

  protected void loadAdvPaylist(TccExp te) {
    loadAdvPaylist(te, false, "");
  }

  protected void loadAdvPaylist(TccExp te, boolean itemz, String cashText) {
    String[][] payChoices = TccBase.adv.buildPayList(te, pay_, itemz, cashText);
    fPay.removeAll();
    for (int p = 0; p < payChoices.length; p++) {
      // Entries with empty display text are skipped.
      if (!payChoices[p][0].equals("")) {
        fPay.add(payChoices[p][0], payChoices[p][1]);
      }
    }
  }

    /**
     * Removes the item from the first common group that holds it; an item in none is left alone.
     */
    protected void delete(GXItem it) {
        it.focusOff();
        if (commonFieldsTL_.removeElement(it)) {
            return;
        }
        if (commonFieldsBL_.removeElement(it)) {
            return;
        }
        if (commonFieldsTR_.removeElement(it)) {
            return;
        }
        if (commonFieldsBR_.removeElement(it)) {
            return;
        }
    }

    private void addBottom(GXItem it) {
        bottom_.addElement(it);
    }

    protected void setEnterKey(boolean fNewRow) {
        // Only NORMAL and ITEMIZE are handled. Delete and New are enabled only while an existing
        // row is loaded and flag-C mode is off; New is also off for card rows.
        if (type_ != REVIEW&&type_!=CARD) {
            if (fDelete != null) {
                fDelete.setEnabled(!fNewRow && !flagC_);
            }
            if (fEnter != null) {
                if(isProtected()&&(fNewRow||type_==REVIEW&&list_)){
                    fEnter.setVisible(false);
                }else{
                    if(isProtected()) fEnter.setVisible(true);
                    fEnter.setText(fNewRow ? GPanel.ENTER : GPanel.UPDATE);
                    if(type_==NORMAL&&!isProtected())fEnter.setEnabled(!getFreeze());
                }
            }
            if (fNew != null) {
                fNew.setEnabled(!fNewRow && !isCard(drExp) && !flagC_);
            }
            return;
        }
    }

    protected boolean canDelete(GRow drExp) {
        // Flag B in column 90 blocks deletion. Otherwise the POP_DEL default applies, flipped for
        // codes in popexc_: with popdel_ true and POP_DEL "Y/HTL/", an HTL row cannot be deleted.
        if(drExp.getText(90).indexOf('B') != -1) return false;
        boolean b = popdel_;
        String code = getCode(drExp);

        if(code.length() > 0&&popexc_.indexOf(getCode(drExp)) != -1){
            b = !b;
        }
        return b;
    }

    private void protectData() {

        // c marks a card row on a normal or review panel; i marks an item panel.
        boolean c = ((type_ == NORMAL || type_ == REVIEW) &&
        !drExp.isBlank(15)), i = type_ == ITEMIZE;
        protectData(c,i);
    }

    /**
     * Items lock the account, amount, spouse and reimbursement. Card rows lock date, amount and
     * payment. Advances add locks on date, amount, pay, reimbursement, country and rate. Vendor
     * and city lock only when filled; a value starting with "* " counts as blank. The rest is
     * skipped when the global protection flag is set.
     */
    private void protectData(boolean c, boolean i) {

        TccCard t1 = (TccCard) G.getObject("exc.tea.TccCard");
        GRow gr = drExp.getRow(46);
        boolean hasItems = gr.count()>0;
        boolean ad=false;
        boolean oc=false;
    if(TccBase.gotAdvMon){
        if(!hasItems){
        ad=TccBase.adv.isAdv(drExp);
        }else{
        ad=TccBase.adv.isAdvPayCode(drExp);
        }
    }
        boolean b = hasItems;
        if(!b)b=GUtil.isRead()||!canUpdate_;
        fAcct.setProtect(b);
        fAcctBut.setProtect(false);
        fCardPic.setVisible(c||type_==CARD);
        setRev();
        if(G.isProtected())return;
        boolean nc = c;
        c = (type_ == CARD || c);
        // The card's location locks only when TccExpBase.locProt_ is set and the currency maps to
        // at most one country; item panels always lock it.
        oc = c && TccExpBase.locProt_;
        if(!drExp.isBlank(15)){
            oc &= G.exr.getMCC(drExp.getText(25)).count() <=1;
        }

        oc|=i;
        boolean ci = c||i;
        if (type_ != CARD){
            fExp.setProtect(nc);
        }
    if(TccBase.gotAdvMon){
      fDate.setProtect(ci || ad);
      fAmt.setProtect(c || hasItems || ad);
      fUSAmt.setProtect(c || ad);
      fPay.setProtect(ci || (fPay.count() == 1) || ad);
      fReim.setProtect(hasItems || ad);
    }else{
          fDate.setProtect(ci);
          fAmt.setProtect(c||hasItems);
          fUSAmt.setProtect(c);
          fPay.setProtect(ci|| (fPay.count()==1));
          fReim.setProtect(hasItems);
    }
        fVen.setProtect(ci &&!isVenBlank(drExp)&&!fAdvance_);
        if (fCity.isVisible()) {
        boolean mcc = c && oc;
        mcc |= t1.isApplied(drExp);
        fCity.setProtect((mcc || i)&&!isCityBlank(drExp)&&!fAdvance_);
        }
        boolean vi=iReq();
        // Receipt fields lock for card or item rows unless the type asks for receipts, VAT shows,
        // a foreign receipt is required, or an advance is itemized.
        boolean vv=ci&&(currExpense_!=null&&!currExpense_.poprec_&&!fVat.isVisible()&&!vi&&!fAdvance_);
        fRec.setProtect(vv);
        fRecWhy.setProtect(vv);
        fVatRec.setProtect(vv);
        if (fCtry.isVisible()) {
            boolean mcc = c && G.exr.getMCC(drExp.getText(25)).count() <=1;
            mcc |= t1.isApplied(drExp);
      if(TccBase.gotAdvMon){
        fCtry.setProtect((mcc||i||ad)&&!fCtry.isBlank());
        fRate.setProtect((ci||ad||homecur_.equals(fCtry.getText())||isEuro(drExp)||fRateLock_)&&!fRate.isBlank());
      }else{
        fCtry.setProtect((mcc||i)&&!fCtry.isBlank());
        fRate.setProtect((ci||homecur_.equals(fCtry.getText())||isEuro(drExp)||fRateLock_)&&!fRate.isBlank());
      }
        }
        fSpouse.setProtect(nc||hasItems);
        fCat.setProtect(nc||i);
        fPurpose.setProtect(nc||i);
        if(opexp!=null&&send2Child()) opexp.protectData(c,i);
    }

    protected boolean isVenBlank(GRow exp) {
        // A value starting with "* " still needs input, so it counts as blank both here and for
        // the city.
        String s = exp.getText(22);
        return s.length() == 0||isVenNeeded(exp);
    }

    protected boolean isCityBlank(GRow exp) {
        String s = exp.getText(30);
        return s.length() == 0||isCityNeeded(exp);
    }

    private boolean isCityNeeded(GRow exp){
        return exp.getText(30).startsWith("* ");
    }

    private boolean isVenNeeded(GRow exp){
        return exp.getText(22).startsWith("* ");
    }

    private void setRev() {
        GRow gre = drExp.getRow(44);
        // The detail button shows only when the row has exceptions with rules for the current
        // user.
        fRev.setVisible(gre.count()>0&&TccRule.anyApply(gre,GUtil.getWho()));
    }

    private boolean checkExpense() {
        return checkRequired(fExp, EXP);
    }

    private boolean checkDate() {
        return checkRequired(fDate, DATE);
    }

    private boolean checkPurpose() {
        if(isVis(fPurpose,PURPOSE)) return checkRequired(fPurpose, PURPOSE);
        return true;
    }

    private boolean checkCategory() {
        if(isVis(fCat,CAT)) return checkRequired(fCat, CAT);
        return true;
    }

    private boolean checkAmount() {
        boolean rc = true;
        if(!isVis(fAmt,AMT)) return true;
        // Zero fails only when the amount is required. A negative amount fails unless the type
        // allows negatives for card ('C') or expense ('E') rows; if allowed with NEG2CARD on, the
        // payment switches to a card.
        if(fAmt.getNumber() == 0){
            if (isReq(AMT)) {
                rc = error(fAmt, GPanel.REQUIRED);
            }
        }else if(fAmt.getNumber() < 0){
            String code = getCode(drExp);
            TccExp te = TccBase.exp.get(code, ExpSelect);
            if(te!=null){
                if(!te.getNegative(isCard(drExp)?'C':'E')){
                    rc=error(fAmt,GTextMsg.getText(10));
                }else if(neg2card_ ){
                    String s=getCardText(drExp.getText(20));
                    fPay.setText(s);
                    drExp.setText(21,"CARD");
                    FeProfile.updateCardNo(drExp,83,s);
                }
            }
        }
        return rc;
    }

    protected void setItemizeButton(){
        // With three items the label is IT1 with the '&' marker replaced by 3, drawn in dark blue;
        // with none it is ITZ in black.
        int ct = drExp.getRow(46).count();
        String s;
        Color c = Color.black;
        if(ct==0){
            s=ITZ;
        }else{
            s=GUtil.parseText(IT1,new String[]{f(ct)},'&');
            c = Color.blue.darker();
        }
        fAdd.setText(s);
        fAdd.setForeground(c);
    }

    private boolean checkPayment() {
        return checkRequired(fPay, PAY);
    }

    private boolean checkVendor() {
        boolean v = isVis(fVen,VEN),b=v&&isVenBlank(drExp);
        b=b&&isReq(VEN);
        if (b) {
            error(fVen, GPanel.REQUIRED);
        }
        return !b;
    }

    /**
     * A blank required receipt fails first. "No" on a non-card row, or where a receipt is needed
     * anyway, fails outright for stop types and otherwise needs a reason. A shown VAT receipt must
     * not be blank.
     */
    private boolean checkRec() {
        boolean rc = true;
        String s=fRec.getText();
        boolean v=isVis(fRec,REC);
        if(v&&s.length()==0&&isReq(REC)) {
            String[] se = new String[]{GUtil.YESNLS,GUtil.NONLS};
            error(fRec, G.gss("EYN",se));
            return false;
        }
        if(v&&s.equals(GPanel.NO)&&(!isCard(drExp)||fAdvance_||(currExpense_!=null
                                    &&currExpense_.poprec_)||iReq())){
            if(currExpense_.getStop()){
                error(fRec, G.gs("RMB"));
                return false;
            }
            return checkRequired(fRecWhy, RECWHY);
        }
// check missing vat receipt
        if(isVis(fVatRec,VATREC)&&fVatRec.getText().length()==0){
            String[] se = new String[]{GUtil.YESNLS,GUtil.NONLS};
            error(fVatRec, G.gss("EYN",se));
            return false;
        }
        return true;
    }

    /**
     * With location extensions, a domestic US location must start with a valid two-letter state,
     * followed by a comma if longer: "NY,Albany" passes and "NYC" fails. In taxed countries the
     * city must be in the list for its location type.
     */
    private boolean checkCity() {
        boolean rc = true;
    if(fCity.isVisible()){
        rc = checkRequired(fCity, CITY);
        if(rc&&opexp!=null&&TccExpBase.hasLocEx()&&findItem(fCity)>=0){
            String s = fCity.getText();
            int lt = opexp.getLocType();
            if(!fCity.isProtected()){
                if(lt==0&&us_&&!isInter()){
            if(s.length()<2||!TccExpBase.stateOk(s.substring(0,2))||
                s.length()>2&&s.charAt(2)!=','){
                error(fCity,G.gs("EA38"));rc=false;
            }
                }else if(TccBase.vat.isTaxedCty(drExp.getText(32),drExp.getText(0))){
                    String[] locexs = TccExpBase.getLocExS(lt);
                    if(GUtil.findIgnoreCase(locexs,s) == -1 &&
                        GUtil.findIgnoreCase(locexs, s + ',') == -1){
                        error(fCity, G.gs("LOCNOL"));
            rc = false;
                    }
                }
            }
            opexp.updateReas(drExp,s,lt);
        }
        }
        return rc;
    }

    /**
     * Spouse and amount must have the same sign, and the spouse part must not exceed the amount:
     * amount 100 with spouse 120 fails with SP3, and with spouse -5 it fails with SP4.
     */
    private boolean checkSpouse() {
    if(fSpouse!=null&&fSpouse.isVisible()){
        if(findItem(fSpouse)<0) return true;
        boolean rc = true;
        double a = fAmt.getNumber(),s = fSpouse.getNumber();
        if(a>0&&s<0||a<0&&s>0){
            return error(fSpouse, G.gs(a>0?"SP4":"SP2"));
        }
        if(a>=0&&a<s||a<0&&a>s){
            rc = error(fSpouse, G.gs("SP3"));
        }
        return rc;
    }else{
        return true;
    }
    }

    private boolean checkVat(){
        if(!fVat.isVisible()) return true;
        if(findItem(fVat)<0) return true;
        boolean rc = true;
        // Only the size of the VAT is compared, so VAT -30 on an amount of 20 fails.
        if(Math.abs(fAmt.getNumber())<Math.abs(fVat.getNumber())){
            rc = error(fVat,G.gs("SP5"));
        }
        return rc;
    }

    private boolean checkRequired(GXItem it, int fld) {
        boolean rc = true;
        if (it.isBlank()&&it.isVisible()&&findItem(it)>=0&&isReq(fld)) {
            rc = error(it, GPanel.REQUIRED);
        }
        return rc;
    }

    private boolean isReq(int fld) {
        if (currExpense_ != null) {
            TccExpAttr a = getAttr(currExpense_);
            if (a != null) {
                return a.isReq(fld);
            }
        }
        // Without a type or attributes, every field counts as required.
        return true;
    }

    public boolean isVis(GXItem it){
        return isVis(it,-1);
    }

    private boolean isVis(GXItem it,int fld){
        return isVis(it,fld,true);
    }

    /**
     * The attribute check applies only when fld is not -1; the item must also be visible and in
     * the layout, and, with chkedit, editable.
     */
    private boolean isVis(GXItem it,int fld,boolean chkedit){
        boolean v=true;
        if (currExpense_ != null&&fld!=-1) {
            TccExpAttr a = getAttr(currExpense_);
            if (a != null) {
                 v=a.isVis(fld);
            }
        }
        v = v && it.isVisible()&&findItem(it)!=-1;
        if(chkedit) v = v && it.isEditable();
        return v;
    }

// check the amount for advance --- amount must be 0
protected boolean checkAdvAmt(GRow dr) {
// A zero converted amount is filled with the remaining balance (column 32) of the advance named by
// the pay choice when exactly one advance matches; a non-zero amount fails.
boolean rc = true;
    if (dr.getNumber(4) == 0.0) {
    String payObj = (String) fPay.getSelectedObject();
    GRow advRows = null;
    GRow advRow=null;
    double remain = 0;
    boolean gotRemain = remain > 0;
        if ( (payObj == null) || (payObj.equals("")) ) {
    } else {
      advRows = TccBase.adv.findAdvKey(payObj);
      if ((advRows != null) && (advRows.count() == 1)) {
        advRow = advRows.getRow(0);
        TccAdvMon adv = TccBase.adv;
        remain = advRow.getNumber(32);
        fAmt.setNumber(remain);
      }
        }
    } else{
        rc = error(fAmt, "Expense amount must equal the remaining balance of the advance");
    }
    return rc;
}

    private boolean checkAcct() {
        boolean rc = true;
        if (!fAcct.isBlank()) {
            String s = fAcct.getText();
            // Only a non-blank account must match a list entry exactly.
            if (fAcct.findExact(s) == -1) {
                rc = error(fAcct, G.gss("UA3",s));
            }
        }
        return rc;
    }

    private boolean checkExRate() {
        // Item and card rates come from the source, and rows with a card key skip the check. A
        // rate field missing from the layout resets the rate to home. A rate of zero or less
        // fails. A rate outside 28–29, such as 1.3 against 0.9–1.1, asks to confirm unless locked
        // or GUtil.de is set.
        if (type_ == ITEMIZE || type_ == CARD) {
            return true;
        }

        if (fRate.isVisible() && !fRate.isProtected()) {
            if (-1==findItem(fRate)){
                resetRate();
                return true;
            }
        if (drExp.getText(15).length() > 0) {
// card items do not need the test
                return true;
            }
            double low = drExp.getNumber(28), high = drExp.getNumber(
                    29);
            double d = fRate.getNumber();
            if (d <= 0) {
                errorBox(G.gs("ERM"));
                return false;
            }
        boolean fBad=(d < low || d > high)&&!fRateLock_;
            if (fBad&&!GUtil.de) {
                String[] se = new String[] {f(d), f(low), f(high)};
                yesNoBox(G.gs("ERO"), G.gss("IOO", se), 10140);
                if (!fYes_) {
                    setCursor(fRate);
                    return false;
                }
            }
        }
        return true;

    }

    private void resetRate() {
        // Back to the home currency at 1.0 with the home range.
        fRate.setNumber(1.0);
        fCtry.setText(homecur_);
        setLowHigh(1.0, 1.0, homeexr_);
    }

    /**
     * The receipt threshold comes from the type for the row's date, and the VAT threshold from the
     * VAT receipt info. VAT shows only when the row is taxed, and a hidden VAT field is cleared.
     */
    private void calcRec(){
        amtrec_ = 0;
        if(currExpense_!=null) amtrec_ = currExpense_.getAmt('E',drExp.getDate(2));
        amtrecvat_=amtrec_;
        vatrec_ = false;
        GRow r = getVATRecInfo(drExp,getParent(),amtrec_);
        if(r!=null){
            amtrecvat_ = r.getNumber(0);
            vatrec_=r.getText(1).equals("Y");
        }
        boolean b = TccBase.vat.needVat();
// make vat field visible if it is taxed
        if(b) {
            b = doVat(0,drExp,getParent(),isCard(drExp),opexp);
            fVat.setVisible(b);
            if(!b){
                fVat.clear();
            } else fVat.setLabelc(TccBase.vat.getLabel());
        }
    }

    private boolean doVat(int op,GRow exp,GRow parent,boolean card,
                          TccExpBase te){
        return doVat(op,exp,parent,card,te,Double.MAX_VALUE);
    }

    /**
     * Returns false when the location type is unknown (-1). A registered location type with a
     * selected city object sets the regind flag passed to the VAT engine.
     */
    private boolean doVat(int op, GRow exp, GRow parent, boolean card,
                          TccExpBase te,double amtexp) {
        boolean cvis = isVis(fCity, -1, false);
        boolean regind = false;
        int lt = fCity.getLocType();
        if(lt == -1) return false;
        if (locReg_ != null && locReg_[lt] && cvis) {
            regind = fCity.getSelectedObject() != null;
        }
        return TccBase.vat.doVat(op,exp,parent,card,homecurc_,cvis,lt,te,regind,amtexp);
    }

    private GRow getVATRecInfo(GRow exp,GRow parent,double amtrec){
        boolean cvis = isVis(fCity, -1, false);
        boolean regind = false;
        int lt = fCity.getLocType();
        if(lt == -1) return null;
        if(locReg_ != null && locReg_[lt] && cvis){
            regind = fCity.getSelectedObject() != null;
        }
        return TccBase.vat.getVATRecInfo(exp,parent,cvis,lt,regind,amtrec);
    }

    /**
     * Decides whether a receipt is due and writes the flags. Review of an advance item just
     * mirrors columns 16, 17 and 113. Items hide receipts unless an advance is itemized. With
     * items, only reimbursable item amounts count: items of 40 REIM and 80 NORE against a
     * threshold of 50 give 40, so no receipt.
     */
    private void setReceipt(){
    if(type_==REVIEW&&getParent()!=null){
            boolean adv=false;
            String parCode = getParent().getText(0);
            adv=TccBase.isAdvance(parCode)||parCode.equals("ADC");
            boolean v=false;
            if(adv&&drExp.getText(16).equals(GUtil.YES)) v=true;
        fRec.setVisible(v);
            if(v){
                if(drExp.getText(17).equals(GUtil.NO)){
                    fRecWhy.setVisible(true);
                    fVatRec.setVisible(false);
                }else{
                    fRecWhy.setVisible(false);
                    if(drExp.getText(113).equals(GPanel.YES)){
                    fVatRec.setVisible(true);
                }
            else{
                fVatRec.setVisible(false);
            }
            }}else{
            fRecWhy.setVisible(false);
            fVatRec.setVisible(false);
            }
        }

        if (currExpense_==null||type_==REVIEW) return;
        if(type_==ITEMIZE&&!fAdvance_){
       // hides the receipt fields on items
            fRec.setVisible(false);
            fRecWhy.setVisible(false);
            fVatRec.setVisible(false);
            return;
        }
        double d = drExp.getNumber(4);
        boolean reim = false;
        if(!drExp.isBlank(46)){
            GRow grm = drExp.getRow(46);
            int count = grm.count();
            d = 0;
            for(int k=0;k<count;k++){
                GRow grm1 = grm.getRow(k);
                boolean reimi = grm1.getText(13).equals("REIM");
                if(reimi) d+=grm1.getNumber(4);
                reim |= reimi;
            }
        }
        double over = amtrec_, vatover = amtrecvat_;
        boolean v = d >= Math.min(over,vatover);
        if(v&&!reim){
            GRow grb = reim_.findRow(1,drExp.getText(12));
            if(grb!=null) v=grb.getText(0).equals("REIM");
        }
        boolean vi=iReq();
        // Card rows need a receipt only if the type asks, VAT shows, or the country is taxed;
        // otherwise 17 and 114 are set to NO. A required foreign receipt always shows the field.
        if(isCard(drExp)&&type_!=ITEMIZE){
            if(!currExpense_.poprec_&&!fVat.isVisible()&&
                !TccBase.vat.isTaxed(drExp.getText(32),drExp.getText(0))) v=false;
            if(vi) v=true;
            if(!v){
                drExp.setText(17,GPanel.NO);
                drExp.setText(114,GPanel.NO);
            }
        }else{
            if(vi) v=true;
        }
        if(!v&&fRec.isVisible()){
            setDefaultRec(currExpense_,true);
            drExp.clear(41);
            drExp.clear(114);
        }else if(v&&!fRec.isVisible()){
            setDefaultRec(currExpense_,false);
        }

        fRec.setVisible(v);

        // When per diem updates receipts, the thresholds go to columns 14 and 112, with MAX_VALUE
        // stored as 9.99999999999999E12; otherwise the flags go to NO and the field hides.
        if (TccPerDiem.updateRec(getCode(drExp))) {
            drExp.setNumber(14,
                            over == Double.MAX_VALUE ? 9.99999999999999E12 : over);
            drExp.setText(16, v ? GPanel.YES : GPanel.NO);
            drExp.setNumber(112,
                            vatover == Double.MAX_VALUE ? 9.99999999999999E12 : vatover);
            drExp.setText(113,(v&&vatrec_)?GPanel.YES:GPanel.NO);
        } else {
            drExp.setNumber(14, 0d);
            drExp.setText(16, GPanel.NO);
            drExp.setNumber(112, 0);
            drExp.setText(113,GPanel.NO);
            fRec.setVisible(false);
        }
        setReceiptWhy(false);
    }

    private void setReceiptWhy(boolean cursor){
        // A reason is asked for when a receipt is due but marked No, except for stop types. A VAT
        // receipt is asked for when a receipt is due, marked Yes, and VAT receipts apply.
        boolean v = drExp.getText(16).equals(GPanel.YES)&&drExp.getText(17)
                    .equals(GPanel.NO);
        boolean v1=fRecWhy.isVisible();

        if(currExpense_!=null) v&=!currExpense_.getStop();
        fRecWhy.setVisible(v);
        if(cursor&&v&&fRecWhy.isBlank()&&!v1){
            setCursor(fRecWhy);
        }else if(!v){
            fRecWhy.clear();
        }
        if(!v){
            v=drExp.getText(16).equals(GPanel.YES)&&drExp.getText(17)
                    .equals(GPanel.YES)&&drExp.getText(113).equals(GPanel.YES);
            v1=fVatRec.isVisible();
            fVatRec.setVisible(v);
            if(cursor&&v&&fVatRec.isBlank()&&!v1){
                setCursor(fVatRec);
        }else if(!v){
            fVatRec.setText("");
            }
        }else{
        fVatRec.setVisible(false);
        fVatRec.setText("");
        }
    }

    /**
     * Converts amounts to home currency at the rate, rounded to home decimals, storing them in
     * columns 4 and 8. For items, each item is converted and the rounding gap is spread so the
     * items add up to the parent. A rate of zero returns at once, and any exception is swallowed.
     */
    protected void setUSAmount() {
        try {
            double rate = fRate.getNumber();
            if(rate==0) return;
            int dec = homedec_;
            GRow gr = drExp.getRow(46);
            int count = gr.count();
            boolean itm = count>0;
            double d,val,unit,diff,nd;
            double[] dd = null;
            int x,largeIndex=0;
            double largestAmt=0;
            GRow gri;
            boolean rc,pos;
            val = fAmt.getNumber();
            if(itm){
                dd=new double[2]; dd[1]=dd[0]=0.0;gri=null;
                for(int i =0 ; i < count; i++){
                    gri = gr.getRow(i);
                    d = GUtil.round(gri.getNumber(3)/rate,dec);
                    dd[0]+=d;
                    gri.setNumber(4,d);
                    if(Math.abs(d)>=Math.abs(largestAmt)){
                        largeIndex=i;
                        largestAmt = Math.abs(d);
                    }
                    d = GUtil.round(gri.getNumber(7)/rate,dec);
                    dd[1]+=d;
                    gri.setNumber(8,d);
                    gri.setNumber(27,rate);
                }
                // Items of 1, 1, 1 at rate 3 with 2 decimals give 0.33 each (0.99), while the
                // parent 3 gives 1.00. The gap of -0.01 is added one unit at a time, so the first
                // item becomes 0.34. Any rest that would flip an item's sign goes to the largest
                // item.
                if(G.round(dd[0])!=GUtil.round(val/rate,dec)){ //under or over
                    diff=G.round(G.round(dd[0])-GUtil.round(val/rate, dec));
                    dd[0]=GUtil.round(val/rate, dec);
                    unit = G.round(1/Math.pow(10,dec));
                    pos = val>=0;
                    d=G.round(diff/count);
                    if(Math.abs(d)>unit){
                        unit=Math.abs(d);
                    }
                    double diffAlloc=diff;
                    nd=0d;
                    if(diff<0) unit=G.round(-1*unit);
                    for(x=0;x<count&&diffAlloc!=0;x++){
                        gri=gr.getRow(x);
                        if(Math.abs(diffAlloc)<Math.abs(unit)) unit=diffAlloc;
                        nd = G.round(gri.getNumber(4)-unit);
                        rc = (pos&&nd>=0)||(!pos&&nd<0);
                        if(rc){
                            gri.setNumber(4,nd);
                            diffAlloc=G.round(diffAlloc-unit);
                        }
                    }
                    if(diffAlloc!=0.0){
                        gr.getRow(largeIndex).setNumber(4,
                            G.round(gr.getRow(largeIndex).getNumber(4)-diffAlloc));
                    }
                 }

                drExp.setNumber(4,G.round(dd[0]));
                drExp.setNumber(8,G.round(dd[1]));
            }
            // For home-currency rows column 4 keeps the amount as entered; only foreign rows store
            // and show the converted value.
            boolean v = isInter();
            if(v){
                if(itm){
                    val=dd[0];
                }else{
                    val = GUtil.round(val / rate, dec);
                }
            }
            drExp.setNumber(4, val);
            if(v) fUSAmt.setText(G.formatC(val));
            fUSAmt.setVisible(v);
            if(fSpouse.isVisible()){
                val = fSpouse.getNumber();
                if(v){
                    if(itm){
                        val = dd[1];
                    }else{
                        val = GUtil.round(val / rate, dec);
                    }
                }
                drExp.setNumber(8, val);
                if(v) fUSSpouse.setText(G.formatC(val));
                fUSSpouse.setVisible(v);
            }
        } catch (Exception e) {}
    }

// keeps the last entered values per expense code
    private void saveExpData(GRow r) {
        // The first row for a code is copied; later rows load into that copy.
        String code = getCode(r);
        GRow old = (GRow) hashData_.get(code);
        if (old != null) {
            old.load(r);
        } else {
            hashData_.put(code, r.copy());
        }
    }

    private void savePanelDef(TccExp te, GVector items) {
        TeaExpBase opexp = (TeaExpBase) getExpenseObject(te.index);
        opexp.setItems(items);
    }

    /**
     * Falls back to a fresh copy of the common layout when the type has not saved one yet.
     */
    private GVector getPanelDef(TccExp te) {
        TeaExpBase opexp = (TeaExpBase) getExpenseObject(te.index);
        GVector v = opexp.getItems();
        if (v != null) {
            return v;
        }
        return (GVector) commonFields_.clone();
    }

    /**
     * Protection reaches every common group and every loaded type layout, then the current type's
     * panel is rebuilt with the cursor on its handler.
     */
    public void setProtect(boolean b) {
        super.setProtect(b);
        setProtectItems(commonFieldsTL_,b);
        setProtectItems(commonFieldsBL_,b);
        setProtectItems(commonFieldsTR_,b);
        setProtectItems(commonFieldsBR_,b);
        GVector eo = expObjects_;
        for(int i=0,count=eo.size();i<count;i++){
            TeaExpBase te = (TeaExpBase)eo.elementAt(i);
            if(te!=null) setProtectItems(te.getItems(),b);
        }
        setButtons();
        if(currExpense_!=null&&isVisible()) buildPanel(currExpense_,false,2,true);
        fCreating_ = GUtil.isCreating();
    }

    private void setProtectItems(GVector v,boolean b){
        if(v==null) return;
        for(int i=0,count=v.size();i<count;i++){
            GXItem it = (GXItem)v.elementAt(i);
            it.setProtect(b);
            it.setProtectPanel(b);
        }
    }

    private GRow restoreExpData(String code) {
        Object o = (GRow) hashData_.get(code);
        return(GRow)o;
    }

    protected void setItemizeExp(GRow exp) {
        itemexp_ = exp;
    }

    protected GRow getRoot() {
        return itemexp_;
    }

    private void nullRows(GRow gr) {
        gr.setRow(46, null);
        gr.setRow(43, null);
        gr.setRow(44,null);
        gr.setRow(45,null);
        gr.setRow(79,null);
        gr.setRow(82,null);
        gr.setRow(106, null);

    }

    private void loadExp(GRow gr) {
        // Sub-row columns are nulled before the load. Decimals follow the row's currency, or home
        // when it is unknown, and the country list is rebuilt for the row.
        nullRows(drExp);
        drExp.load(gr);
        String s = drExp.getText(25);
        GExr exr = (GExr)G.exr.get(s);
        if (exr == null) {
            setDecs(homedec_);
        } else {
            setDecs(exr.getDecimal());
        }
        fCtry.removeAll();
        populateCtry(gr);
        saveExp(null);
    }

    private void saveExp(GRow dr) {
        // Only NORMAL keeps a snapshot; with null it copies drExp.
        if(type_!=NORMAL) return;
        if(dr==null){
            saveExp_.load(drExp);
        }else{
            saveExp_.load(dr);
        }
    }

  /**
   * Only NORMAL checks for unsaved work. When drExp differs from the snapshot, a new non-card row
   * with an amount may be saved after a prompt. If the prompt is refused or no prompt is shown,
   * the snapshot is updated so the next close does not ask again.
   */
  public boolean onClose(Object o1) {
    if (type_ != NORMAL) {
      return true;
    }
    boolean b = ((saveExp_ == null) || (drExp.isEqual(saveExp_)));
    if (!b) {
      b = true;
      if ( (!fAmt.isBlank()) &&
          (!isCard(drExp)) &&
          (promptForSave(true))) {
        b = onChange(11000);
        if (b) {
          infoBox("Information", G.gs(fAddTrans_ ? "ESA" : "ESU"));
        }
      } else {
        saveExp_.load(drExp);
      }
    }
    return b;
  }

  private boolean promptForSave(boolean center) {
      // No prompt when not creating or when the amount is zero. The box sits near the panel's
      // top-left unless centered.
      if(!GUtil.isCreating()) return false;
      if(fAmt.getNumber()==0) return false;
      String[] se = new String[] {fExp.getText(),G.format(fAmt)};
    messageBox(G.gs("ACE"),G.gss(fAddTrans_ ? "DYW":"DYQ",se),
        531,10140,center?0:left()+20,center?0:top() + 25);
    return fYes_;
  }

    protected Object getInstance() {
        return opexp;
    }

    protected boolean isNew() {
        return fAddTrans_;
    }

    protected void setNew(boolean b) {
        fAddTrans_ = b;
        setEnterKey(b);
    }

    protected TccExp getExp() {
        return currExpense_;
    }

    protected void resetCatList() {
        try {
            fCat.setChoices(currExpense_.catlist_);
        } catch (Exception e) {}
    }

    public GRow getParent() {
        // ITEMIZE asks TccItemize for the parent row; REVIEW off the normal spread asks TccSpread;
        // otherwise there is no parent.
        if (type_ == ITEMIZE) {
            return ( (TccItemize) spread).getParent();
        }else if(type_==REVIEW&&!spread.isNormal()){
            return ((TccSpread)spread).getParent();
        }
        return null;
    }

    private void setCatDef(TccExp te) {
        // Only a blank category gets a default: namecat_ if set, else the type's.
        if (te!=null&&drExp.isBlank(33)) {
            drExp.setText(33, namecat_.length() > 0 ? namecat_ : te.catdef_);
            G.text2tag(te.catname_,drExp,104,33);
        }
    }

    protected String getSubject() {
        String s = "";
        if (opexp != null) {
            s = opexp.getSubject(drExp);
        }
        return s;
    }

    /**
     * Items whose type the card type does not allow as items are retyped: to RMT under HTL, to OTX
     * under advances when found, else to the card's own type. They are then completed again.
     */
    protected void resetExpenseItems(GRow drExp,TccExp te){
    if(te==null) return;
        GRow theItemize = drExp.getRow(46);
        int itmCount = theItemize.count();
        String itmCode;
        int index;
        GRow drItm = null;
    boolean b = te.code_.equals("HTL")||TccBase.isAdvance(te.code_);
    TccExp te2 = null;
    if(b) te2=TccBase.exp.get(te.code_.equals("HTL")?"RMT":"OTX");
        for (int j = 0; j < itmCount; j++) {
            drItm = theItemize.getRow(j);
            itmCode=getCode(drItm);
            index=TccBase.exp.indexOf(itmCode);
            if(index != -1 && !te.pitemize_[index]){
            TccExp ten = (b&&te2!=null) ? te2 : te;
                drItm.setText(0, ten.code_);
                drItm.setText(1, ten.text_);
                completeFields(drItm);
            }
        }
    }

    private void updateChildTax(GRow drExp){
        // Advances skip this. Items take the parent's city when it is visible, and their VAT is
        // computed against the parent.
        if(TccBase.isAdvance(drExp.getText(0))||drExp.getText(0).equals("ADC"))return;
// determined from parent, not each entry.
        GRow expItm = drExp.getRow(46);
        String loc = drExp.getText(30);
        GRow itm = null;
        for(int i =0, count = expItm.count();i < count; i++){
            itm = expItm.getRow(i);
            if(isVis(fCity)){
            itm.setText(30,loc);
            }
            doVat(1,itm,drExp,isCard(drExp),opexp);
        }
    }

    /**
     * Items with their own advance key in 115 keep their payment; otherwise every item gets the
     * parent's pay text, code and card number.
     */
    private void updateChildPay(GRow drExp){
        GRow gr = drExp.getRow(46), gra;
        int count = gr.count();
        if(count==0) return;
        if(drExp.getText(20).indexOf(':')==-1) updatePayInfo(drExp);
        String pt = drExp.getText(20),pa=drExp.getText(83),pc=getPayCode(drExp);
    boolean gotAdv = false;

        for(int i=0;i < count;i++){
            gra = gr.getRow(i);
            updatePayInfo(gra);
    if(!gotAdv&&!gra.getText(115).equals("")) gotAdv = true;
        }
    if(gotAdv) return;

        for(int i= 0;i < count;i++){
            gra=gr.getRow(i);
            gra.setText(20,pt);
            gra.setText(21,pc);
            gra.setText(83, pa);
        }
    }

    protected void freeRes() {
        // childs_ is static, so this empties the list for all panels.
        childs_.setSize(0);
        super.freeRes();
    }
// runs the rules on the expenses with drExp applied; true if new exceptions were found
    private boolean checkSet(){
        // Copies EXP in reverse order and puts drExp in place of the current row, or adds it. In
        // ITEMIZE, a copy of the root gets drExp in its items and takes the parent's place, or is
        // added. True when the row has more exceptions than before.
        int oldcnt = drExp.getRow(44).count();
        GRow theExp = theExp_,newExp=theExp;
        boolean add = fAddTrans_;
        GRow old = add ? null:spread.getCurrent();
        newExp = new GRow(140);
        theExp = theExp_;
        int i,count,index;
        for(i=theExp.count()-1;i>=0;i--) newExp.addRow(theExp.getRow(i));
        count=newExp.count();
        GRow gr;
        if(type_!=ITEMIZE){
            if(!add){
                for(i=count-1;i>=0;i--){
                    gr = newExp.getRow(i);
                    if(gr==old){
                        newExp.setRow(i,drExp);break;
                    }
                }
            }else{
                newExp.addRow(drExp);
            }
        }else{
            GRow gra;
            GRow grNew = (GRow)itemexp_.copy();
            TccExpense te = (TccExpense)(getGPanel().getGPanel());
            GRow parent=null;
            if(!te.isNew()) parent = te.getSpread().getCurrent();
            if(add){
                gra=grNew.getRow(46);gra.addRow(drExp);
                if(!te.isNew()){
                    for(i=count-1;i>=0;i--){
                        gr = newExp.getRow(i);
                        if(gr==parent){
                            newExp.setRow(i,grNew);break;
                        }
                    }
                }else{
                    newExp.addRow(grNew);
                }
            }else{
                gra=itemexp_.getRow(46);index=gra.find(old);
                gra=grNew.getRow(46);
                gra.setRow(index,drExp);
                if(!te.isNew()){
                    for(i=count-1;i>=0;i--){
                        gr = newExp.getRow(i);
                        if(gr==parent){
                            newExp.setRow(i,grNew);break;
                        }
                    }
                }else{
                    newExp.addRow(grNew);
                }
            }
        }
        TccRule.checkExp(grExc_,newExp,drExp,old,type_==ITEMIZE?itemexp_:null);
        setRev();
        return drExp.getRow(44).count()>oldcnt;
    }

    public GVector getStack(){return stacked_;}

    /**
     * A foreign receipt is required when the type flags it and the currency is not home.
     */
    private boolean iReq(){return currExpense_!=null&&currExpense_.irec_&&isInter();}

    private boolean isInter(){return !drExp.getText(25).equals(homecurc_);}

    /**
     * Puts n at o's original place and size, keeps its bottom-row status, and takes o's slot in
     * whichever common group held it before o is removed.
     */
    protected void substitute(GXItem o,GXItem n,int cx,int cy){
        add(o.getOrigX(),o.getOrigY(),cx,cy,n);
        if(bottom_.indexOf(o)!=-1){
            addBottom(n);
        }
        GVector[] vv = new GVector[]{commonFieldsTL_,commonFieldsBL_,commonFieldsTR_,commonFieldsBR_};
        int j=-1,i;

        for(i=0;i<4;i++){
            j=vv[i].indexOf(o);
            if(j!=-1) break;
        }
        if(j!=-1) vv[i].setElementAt(n,j);
        removeAll(false);
        delete(o);
    }

        /**
         * Sets the reimbursement choices of the expense according to the selected advance.
         */
  protected void setAdvReim(TccExp te) {
    // Without an advance the type's list is used, keeping the current text if it is listed, else
    // the first entry. With an advance, a list that contains the REI text switches to the RE3
    // list.
    String reimText = G.gs("REI");
    String[] relist = te.relist_;
    String reText = fReim.getText();
    String advKey = (String) fPay.getSelectedObject();
    if ( (advKey == null) || (advKey.equals("")) ) {
      fReim.setChoices(relist);
      if (GUtil.find(relist, reText) == -1) {
        fReim.setText(relist[0]);
      } else {
        fReim.setText(reText);
      }
    } else if (GUtil.find(relist, reimText) != -1) {
      setReim("RE3");
    }
  }

        /**
         * Sets the reimbursement choices from the given list.
         */
    protected void setReim(String lst)  {
        // Choices come from column 0 of the named list. A text not listed falls back to the first
        // choice, and the list name is kept so buildPanel knows it changed.
        GRow gr = G.getList(lst);
        int cnt = gr.count();
        String[] sa = new String[cnt];
        for(int i=0; i<cnt; i++){
            sa[i] = gr.getRow(i).getText(0);
        }
        fReim.setChoices(sa);
        if (GUtil.find(sa, fReim.getText()) == -1) {
            fReim.setText(sa[0]);
        }
        rename_ = lst;
    }

    private boolean isComplete(){
        // Incomplete means no items, an advance with a blank column 66, or a flag-C card with an
        // item lacking a type.
        boolean rc = true;
        if(drExp.isBlank(46)){
            rc = false;
        }else if(TccBase.isAdvance(drExp.getText(0))&&drExp.getText(66).equals("")){
            rc=false;
        }else if(type_==CARD&&hasFlag(drExp,'C')){
            GRow dr = drExp.getRow(46);
            for(int i=dr.count()-1;i>=0;i--){
                if(dr.getRow(i).isBlank(0)){
                    rc = false;
                    break;
                }
            }
        }
        return rc;
    }
    protected static boolean hasFlag(GRow gr, char c) {
        // Flags are single characters in column 90, such as A, B and C.
        return gr.getText(90).indexOf(c) != -1;
    }

    protected void setFlagC(boolean b){
        flagC_ = b;
    }

    protected boolean getFlagC(){return flagC_;}

    private void setRate(){

        GXItem f = fRate;
    if(!f.isVisible()) return;

        // The rate is protected for home currency, card rows, and locked rates.
        boolean b = homecur_.equals(fCtry.getText()) ;

        f.setProtect(b||isCard(drExp)||fRateLock_);
    }

    protected void setStatus(String s) {
        setStatus(s, getExp());
    }

    protected void setStatus(TccExp t) {
        setStatus(null, t);
    }

    private void setStatus(String s, TccExp t) {
        // A type's tip colors replace the defaults. The text falls back to the type's tip, and an
        // alarm tip beeps once before its flag is reset.
        Color fc = statc_[0], bc = statc_[1];
        if (t != null) {
            if(t.tipfc_!=null) fc = t.tipfc_;
            if(t.tipbc_!=null) bc = t.tipbc_;
        }
        fStatus.setForeground(fc);
        fStatus.setBackground(bc);
        if (s == null) {
            if (t != null && t.tip_.length() > 0) {
                s = t.tip_;
            } else {
                s = "";
            }
        }
        getTipster().removeTipItem(fStatus);
        fStatus.setText(s);
        if(t!=null&&t.tipa_){
            GUtil.beep();
            t.tipa_=false;
        }
    }

    private void setPicture(TccExp te) {
        // ques2.gif is shown when there is no type.
        String s1 = "ques2.gif";
        if (te != null) {
            s1 = te.image_;
        }
        if (fPic != null) {
            fPic.setPicture(s1);
        }
        if (fStatus != null) {
            setStatus(te);
            if (te != null) {
                te.tipa_=false;
            }
        }
    }

    protected boolean onCheck() {
        boolean b=true;
        if(opexp!=null) b=opexp.onCheck(drExp);
        return b;
    }

    private Object[] checkExpCat(Object o){
        // The '+' key first picks among all category types; a category type then offers its own
        // list from the CAT + code variable.
        if(getKey()=='+'){
            Object[] oa = popCat(icats_,"");
            if(oa[0]==null) return null;
            o = oa[1];
        }
        if(o==null) return null;
        TccExp t = (TccExp)o;
        if(!t.icat_)return null;
        String s = G.vars.getText("CAT"+t.code_);
        return popCat(s,t.text_);
    }

    /**
     * Opens the category picker sized for the list (50 + 14 per token, kept within 120–500, so 10
     * tokens give 190). The title is desc trimmed of non-alphanumeric ends, "+Meals ..." becoming
     * "Meals". Returns the picked text and type on OK, or a null text otherwise.
     */
    private Object[] popCat(String s,String desc){
        TccExpCat tec = new TccExpCat();
        String[] sa=GUtil.getTokens(s,'/');
        tec.setData(s);
        s=desc;
        char[] ca = s.toCharArray();
        int st,en;
        for(st=0;st<ca.length;st++){
            if(Character.isLetterOrDigit(ca[st])) break;
        }
        for(en=ca.length-1;en>=0;en--){
            if(Character.isLetterOrDigit(ca[en])) break;
        }
        tec.setSize(267,Math.min(500,Math.max(120,50+sa.length*14)));
        pop(tec,s.substring(st,en+1),-1);
        Object[] oa = new Object[2];
        if(getClose().equals(GPanel.OK)){
            TccExp t = tec.getData();
            oa[0]=t.text_;
            oa[1]=t;
        }else{
            oa[0]=null;
        }
        return oa;
    }

    protected void calcVat(){
        // Computes VAT on the amount being typed and shows the tax amount (column 8) of the
        // displayed tax row.
        doVat(1,drExp,getParent(),isCard(drExp),opexp,fAmt.getNumber());
        GRow tax = TccBase.vat.getDisplayTax();
        if(tax!=null) fVat.setNumber(tax.getNumber(8));
    }

    /**
     * Opens the expense list up or down toward the larger space, with as many rows as fit at the
     * font's ascent: 300 pixels above, 150 below and ascent 12 give a pop-up with 25 rows. Card
     * panels always open downward.
     */
    public void layoutItem(int ncx, int ncy, int ocx, int ocy) {
        super.layoutItem(ncx, ncy, ocx, ocy);
        try{
            int cyCell=getGraphicsSpace().getFontMetrics().getAscent();
            int yy = fExp.y;
            GXItem gPanel;
            for(GPanel op = this; (gPanel = op.getGPanel())!=null;op = (GPanel)gPanel){
                yy+=op.y;
            }
            int topcy=yy;
            int botcy=cy-fExp.bottom();
            boolean fTop=topcy>botcy;
            fExp.setPopUp(fTop&&type_!=CARD);
            fExp.setRows((fTop?topcy:botcy)/cyCell);
        }catch(Exception e){}
    }

    TccExpAttr getAttr(TccExp t){
        // Card rows use the type's card attributes, others its normal ones; the handler is
        // attached so attribute checks can reach it.
        TccExpAttr ea = t.getAttr(isCard(drExp));
        if(ea!=null) ea.setObject((TeaExpBase)getExpenseObject(t.index));
        return ea;
    }

  protected boolean isType(int type) {
          return type_ == type;
    }

    protected String getCode(){ return getCode(drExp);}
    protected static String getCode(GRow gr){ return gr.getText(0);}

    private void populateCtry(){populateCtry(null); }
// Add to combo
    private void populateCtry(GRow exp){
        if (fCtry == null) {return;}
        fCtry.removeAll();
        String curISO = exp.getText(25);
        GRow mCC = G.exr.getMCC(curISO);

        boolean multiCC = exp != null && mCC != null && (type_ == CARD) &&
            mCC.count()>1;
        GVector v = G.exr.getContents();
        for(int i = 0,count = v.size(); i < count; i++){
            GExr exr = (GExr)v.elementAt(i);
            if(multiCC&&!exr.getCode(true).equals(curISO)) continue;
            fCtry.add(exr.getText(), exr);
        }
    }
}
