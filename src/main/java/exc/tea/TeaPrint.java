/*
 * Builds and prints an expense claim in up to three sections: a transaction cover page, a summary
 * and a detail section. PrintIt is the entry point. It opens a GPrint job, loads the claim and
 * profile rows from G.data, and runs getExpenseData, which scans every expense and item for flags,
 * receipt and advance indexes, sub-totals and plug-in detail. It then builds GTable objects for
 * each section that printOpt requests, and print() draws them in a fixed order. Nearly all state
 * lives in instance fields: counts and indexes that getExpenseData sets are read by the create
 * methods, and the tables those methods fill are read by print(), so the calls must run in that
 * sequence.
 */
package exc.tea;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.WCDate;
import exc.fe.FeProfile;
import exc.gx.G;
import exc.gx.GPanel;
import exc.gx.GYesNo;
import exc.prt.FormPrint;
import exc.prt.GPrint;
import exc.prt.GTable;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Window;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Print Expense Transaction Form.
 * <p>
 * Builds the transaction, summary and detail tables of the claim and prints them.
 */
public class TeaPrint implements FormPrint {

/**
 * Created in PrintIt. Every draw, skipLines and indent goes through this job, and calcLineDepth
 * reads its character width, so it must exist before any table is sized.
 */
private GPrint PrintJob;

/**
 * Sixteen Serif fonts, built once per instance through GTable.getFont in sizes 10, 12, 14 and 16,
 * each as plain, italic, bold and bold italic; the tables below pick among them by size and style.
 */
private Font font10P_ = GTable.getFont("Serif", Font.PLAIN,		   10);	
private Font font10PI_ = GTable.getFont("Serif", Font.ITALIC, 	   10);	
private Font font10B_ = GTable.getFont("Serif", Font.BOLD, 	   10);	
private Font font10BI_ = GTable.getFont("Serif", Font.BOLD+Font.ITALIC,10);	
private Font font12P_ = GTable.getFont("Serif", Font.PLAIN, 	   12);	
private Font font12PI_ = GTable.getFont("Serif", Font.ITALIC, 	   12);	
private Font font12B_ = GTable.getFont("Serif", Font.BOLD, 	   12);
private Font font12BI_ = GTable.getFont("Serif", Font.BOLD+Font.ITALIC,	   12);	
private Font font14P_ = GTable.getFont("Serif", Font.PLAIN, 	   14);	
private Font font14PI_ = GTable.getFont("Serif", Font.ITALIC, 	   14);	
private Font font14B_ = GTable.getFont("Serif", Font.BOLD, 	   14);	
private Font font14BI_ = GTable.getFont("Serif", Font.BOLD+Font.ITALIC,	   14);	
private Font font16P_ = GTable.getFont("Serif", Font.PLAIN,		   16);	
private Font font16PI_ = GTable.getFont("Serif", Font.ITALIC, 	   16);	
private Font font16B_ = GTable.getFont("Serif", Font.BOLD, 	   16);	
private Font font16BI_ = GTable.getFont("Serif", Font.BOLD+Font.ITALIC,  16);	
/**
 * Each table stays null until its create method builds it. print() tests most of them for null
 * before drawing, so a section that was not requested, or that had no data, simply does not
 * appear.
 */
private GTable heading 		= null;
private GTable blank 		= null;
private GTable footing 		= null;
private GTable sprFoot		= null;
private GTable expFoot		= null;
private GTable trBar		= null;
private GTable trBarT		= null;
private GTable trAddr 		= null;
private GTable trSumm 		= null;
private GTable trDirHdr 	= null;
/**
 * One single-row table per direction line from PRTTRNDIR, each given its own depth so long lines
 * can wrap.
 */
private GTable[] trDirs 	= null;
private GTable trRecHdr1 	= null;
private GTable trRecHdr2 	= null;
private GTable smGen 		= null;
private GTable smTot 		= null;
private GTable trRec		= null;
/**
 * One single-row table per transfer-receipt line, sized to the largest possible count; print skips
 * any slot that stays null.
 */
private GTable[] trRecs		= null;
private GTable smExp1 		= null;
/**
 * One single-row table per expense and per item, indexed in print order: a parent at z, its items
 * at z+1 onward, then the next parent.
 */
private GTable[] smExp1s 	= null;
private GTable smTax1       = null;
/**
 * Same length as smExp1s, but only rows that carry tax data get a table; the other slots stay null
 * and print skips them.
 */
private GTable[] smTax1s    = null;
/**
 * One table per chunk of at most pageRowCnt_ label/value rows from the summary plug-ins; dtInfs
 * below does the same for the detail plug-ins.
 */
private GTable[] smInfs     = null;
private GTable dtExp1 		= null;
private GTable[] dtExp1s 	= null;
/**
 * One box per entry of expPrt_, with no splitting into chunks.
 */
private GTable[] dtExps 	= null;
private GTable[] dtInfs 	= null;
private GTable subTots      = null;
private GTable subt         = null;
/**
 * Working rows shared between methods. Loops that walk the expense list overwrite exp_, theItm_,
 * expItm_ and the others, so after any call they hold the last row visited rather than a fixed
 * one.
 */
private GRow gx 			= null;
private GRow claim_ 		= null;
private GRow profile_ 		= null;
private GRow allforms_ 		= null;
private GRow theExp_ 		= null;
private GRow theItms_ 		= null;
private GRow theItm_ 		= null;
private GRow theDet_ 		= null;
private GRow theAdv_ 		= null;
private GRow theAtt_ 		= null;
private GRow theCar_ 		= null;
private GRow theCmt_ 		= null;
private GRow exp_ 			= null;
private GRow expItm_ 		= null;
private GRow expItmRow_ 	= null;
/**
 * Created in getExpenseData with one child per expense or item whose plug-in returned print data.
 * Child text 0 is the box title and object 1 is a String[][] of label/value pairs;
 * createDetailExpense reads it.
 */
private GRow expPrt_ 		= null;
private GRow expDetail_ 	= null;
private GRow vatRow_        = null;

//Stores the plug-in objects for formatting Expense Detail, keyed by expense code
private static final Hashtable expObj_ 	  = new Hashtable();
/**
 * Plug-in for the expense code currently being processed, taken from expObj_ or loaded and then
 * cached there.
 */
private TeaExpBase teEB  = null;
/**
 * Object most recently loaded by loadAndRun; it is replaced on every call.
 */
private TccPrintInt theObj_ = null;
private TeaSum teSUM_   = null;

/**
 * Print graphics of the job; PrintIt stops at once when it is null.
 */
private Graphics pG = null;

/**
 * Stripe colours: rows with an even index get white and odd ones light blue, for both the
 * background and the outline colour.
 */
private final Color COLOR_WHITE = Color.white;
private final Color COLOR_LTBLU = new Color(230, 230, 255); 

/**
 * Header cells use the bold 12 point font; it is the same object as font12B_.
 */
private final Font HDR_FONT = font12B_ ; // same font
/**
 * calcLineDepth replaces this on each call with the metrics of the font it was asked to measure.
 */
private FontMetrics fontMetric_; // to print text

/**
 * Codes of the current parent expense and of the current item, used as keys into expObj_.
 */
private String expCodeP_ = "";
private String expCodeC_ = "";

//Misc.
private String fAccounting  = "";
/**
 * Printed in the account column when a row has no account of its own and this text is not empty.
 */
private String defAcctTxt   = G.vars.getText("ACCT_SHOWDEF");
private String defHeading	= G.gs("EA39");
/**
 * PrintIt replaces this with defHeading when the variable is empty.
 */
private String prtHeading	= G.vars.getText("PRTHEADER");
/**
 * A '^'-separated pair. When it is set, the address table grows from 8 to 11 rows and rows 12 and
 * 13 receive its two tokens.
 */
private String pfax         = G.vars.getText("PRTFAXNUM");
/**
 * Code of the primary currency. An expense whose currency field 25 differs from it sets fInter.
 */
private String uscode       = G.exr.getPCurrency().getCode();
/**
 * Expenses or items whose text 12 matches this text, ignoring case, are left out of the category
 * sub-totals.
 */
private String nonReim      = G.gs("FNRE");
/**
 * Holds the EMP or CMP text, chosen in PrintIt from claim number 16; createTransAddress uses it to
 * pick the company or employee address.
 */
private String dueDesc 		= "";

/**
 * pgmDetails holds the last result of loadAndRun; printDetail_ holds the label/value pairs
 * currently being laid out.
 */
private String [][] pgmDetails;
private String [][] printDetail_;
/**
 * Rows of [depth, label, text] for the transaction summary, general summary and total summary,
 * after trimArray has removed every row whose depth string is "0".
 */
private String [][] ts;
private String [][] sg;
private String [][] st;
private String payCode = "";
/**
 * Read from TccBase when the object is constructed; fJointVen and fNonDed only add tags to the
 * report key.
 */
private boolean fSpouse	        = TccBase.getSpouse();	
private boolean fForeign	    = TccBase.getForeign();
private boolean fJointVen 	    = TccBase.getOP2();
private boolean fNonDed 	    = TccBase.getOP4();
/**
 * fInter becomes true once any expense uses a currency other than uscode. At the end of
 * getExpenseData, fInterNat becomes fForeign AND fInter.
 */
private boolean fInter 		    = false;
private boolean fInterNat 	    = false;
/**
 * Set by the detail builders only when they produce something; print draws the detail section only
 * when it is true.
 */
private boolean haveDet_        = false;
/**
 * True when claim number 16 is non-zero, which adds "DUE" to the report key and selects the
 * company address.
 */
private boolean dueComp_        = false;
/**
 * One of the TccSubP constants TRN, TRN_SUM, TRN_SUM_DET, SUM or SUM_DET, which decides both which
 * tables are built and which sections print.
 */
private int printOpt			= 0;
private int expItmCnt_ 	= 0;
/**
 * trAddrCnt_ is 8 or 11. trAddrSumCnt_ is the larger of that and trSumCnt, plus two for header and
 * blank rows; the address and summary tables both use it so they sit level side by side.
 */
private int trAddrCnt_  = 0;
private int trSummCnt_  = 0;
private int trAddrSumCnt_  = 0;
private int genCnt      = 0;
private int smGenCnt_   = 0;
private int smExpCnt_   = 0;
private int smTotCnt_   = 0;
/**
 * countP_ counts top-level expenses; countC_ counts the items of the expense currently being
 * scanned.
 */
private int countP_ 	= 0;
private int countC_ 	= 0;
/**
 * trrCount counts expenses whose text 16 is YES, itmCount counts items across all expenses, and
 * advCount counts advance items flagged YES; all three are filled by getExpenseData.
 */
private int trrCount    = 0;
private int itmCount    = 0;
private int trxCount    = 0; // transfer receipts count
private int advCount    = 0;
private int sel 		= 0;
private int trSumCnt    = 0;
private final int EXPDESC    = 0;
private final int EXPDETAIL  = 1;
/**
 * The first trrCount entries of trrIndex are positions, in the sorted expense list, of
 * transfer-receipt expenses.
 */
private int[] trrIndex;
/**
 * Indexed by expense position and null unless the expense is a receipt or an advance. A receipt
 * holds {-1}. An advance holds its own position followed by, for each item, the item index or -1.
 */
private int [][] advIndex;


/**
 * One line of depth, used for headers, for gaps between blocks and as the default result of
 * calcLineDepth.
 */
private final double HDR_DEPTH = 1.0;
/**
 * gotSubTots is set once loadExpSubTotals finds categories; gotTax is set when any expense or item
 * has rows under child 103.
 */
private boolean gotSubTots =false;
private boolean gotTax =false;
/**
 * Parallel arrays by category: expense code, description and running total.
 */
private String[] catSubExp = null;
private String[] catSubDesc = null;
private double[] catSubTots = null;

//Table Data Types
private static final int ALPHA      = 0;
/**
 * Type codes select the formatting branch in printRecDataLine and printExpDataLine. TAX and ACCT
 * have branches only in printExpDataLine, so printRecDataLine prints them as plain text.
 */
private static final int NUMBER	    = 1;
private static final int DESCR      = 2;
private static final int DATE       = 3;
private static final int TAX        = 4;
private static final int CURRENCY   = 5;
private static final int ACCT       = 6;
private static final int YESNO      = 7;
/**
 * Maximum number of data rows per info box. A list of 120 rows becomes ceil(120/50) = 3 boxes
 * holding 50, 50 and 20 rows.
 */
private static final int pageRowCnt_ = 50;

/**
 * Entry point. It opens the print job, loads the claim, runs getExpenseData, builds the tables for
 * the sections selected by sel, then prints. The parent window is disabled only while the GPrint
 * job is being constructed.
 */
public void PrintIt(boolean fPrint, GPanel parent, int sel) {

  printOpt = sel;
  
  Window w = G.getWindow(parent.getPanel());
  w.setEnabled(false);
  PrintJob = new GPrint(fPrint, parent, this, 0);
  w.setEnabled(true);
  
  pG = PrintJob.getPrintGraphics();
  // Without print graphics nothing is loaded or built, and no table is drawn.
  if(pG == null) return;
  fontMetric_ = pG.getFontMetrics();
  
  // TeaSum is created by class name and totals the claimed expenses before any summary text is
  // fetched through Tea.
  teSUM_ = (TeaSum) G.createObject("exc.tea.TeaSum");
  // calc total expense claimed
  teSUM_.calcTotalExpense();

  profile_ = G.data.getRow("PROFILE");
  claim_	 = G.data.getRow("CLM");
  // Claim number 16 decides both flags: zero gives the employee text and dueComp_ false; any other
  // value gives the company text and dueComp_ true.
  dueComp_= claim_.getNumber(16) != 0.0;
  dueDesc = claim_.getNumber(16) == 0.0? G.gs("EMP"):G.gs("CMP");
  allforms_ = FeProfile.getPart(profile_, 1);
  fAccounting = claim_.getText(35);
    
  payCode = G.exr.getPCurrency().getSymbol();
  
  prtHeading = prtHeading.equals("")? defHeading:prtHeading;
  
  // The expense list and its count must be set before the index arrays are sized to countP_ and
  // before getExpenseData fills them.
  theExp_		 = G.data.getRow("EXP");
  countP_		 = theExp_.count();
  trrIndex = new int [countP_];
  advIndex = new int [countP_][];
  
  // The footer reads claim_ text 0, so this must follow loading claim_.
  createHeadingFooter();
  
  // order is important, data IS extracted from prior table objects
  // data tables are only created if the info is requested
  getExpenseData();
  
  // TRN builds only the transaction page; TRN_SUM adds the summary; TRN_SUM_DET adds the detail;
  // SUM and SUM_DET build the summary without the transaction page, and SUM_DET also builds the
  // detail.
  if(printOpt == TccSubP.TRN || printOpt == TccSubP.TRN_SUM || printOpt == TccSubP.TRN_SUM_DET) createTrans();
  if(printOpt == TccSubP.TRN_SUM || printOpt == TccSubP.TRN_SUM_DET || printOpt == TccSubP.SUM || printOpt == TccSubP.SUM_DET) createSummary();
  if(printOpt == TccSubP.TRN_SUM_DET || printOpt == TccSubP.SUM_DET) createDetail();
  
  print(); // start printer
}

/**
 * Builds the heading shared by all pages and the three-cell footer. The heading text stays empty
 * here; print() fills it once per section.
 */
private void createHeadingFooter() {

  // Throughout the class, style calls come before the cellRef that names the cells they are meant
  // for, so reordering them would change the look.
  heading = new GTable(1, 1);
  heading.setOutlineColor(G.COLOR_PANEL_BACKGROUND);
  heading.setBackground(G.COLOR_PANEL_BACKGROUND);
  heading.setColWidth(new double[] {94});
  heading.setRowDepth(new double[] {3});
  heading.setShadow(10L);
  heading.setFont(font16B_);
  heading.setAlign(2, 2);
  heading.cellRef(1,1,1,1);

  blank = new GTable(1, 1);
  blank.setColWidth(new double[] {94});
  blank.setRowDepth(new double[] {HDR_DEPTH});
  blank.setOutline(0L);
  blank.cellRef(1,1,1,1);
  
  // Footer cells, left to right: the claim reference, the page label with a \PAGE\ marker in a
  // 10-wide middle cell, and the print date, each aligned differently.
  footing = new GTable(1, 3);
  footing.setColWidth(new double[] {46, 10, 46});
  footing.setRowDepth(new double[] {HDR_DEPTH});
  footing.setOutline(0L);
  footing.cellRef(1,1,1,3);
  
  footing.setFont(font12P_);
  footing.setAlign(2, 2);
  footing.cellRef(1,2);
  footing.cellData(1, 2, G.gs("PG1")+" \\PAGE\\");
  
  footing.setAlign(1, 2);
  footing.setFont(font12PI_);
  footing.cellRef(1,3);
  footing.cellData(1, 3, G.gss("PON", WCDate.getMDY(WCDate.today())));

  footing.setAlign(0, 2);	
  footing.cellRef(1,1);
  footing.cellData(1, 1, G.gss("RF1", claim_.getText(0)));
}
	
// top page info 
// certificate and summary of transaction
private void createTrans() {

  // Transaction summary rows come from the PRTTRNSUM variable through Tea.getTransSum, with
  // "0"-depth rows removed.
  ts = trimArray(Tea.getTransSum(G.vars.getText("PRTTRNSUM")));
  trSumCnt = ts.length;
  
  // ensure max page depth, we use space better if addr and sum lines are the same
  trAddrCnt_ = pfax.equals("")? 8:11;
  trAddrSumCnt_ = Math.max(trSumCnt, trAddrCnt_)+2;
  
  // The bar reads gotTax and fInterNat, which getExpenseData has already set by this point.
  createTransBar();
  createTransAddress();
  createTransSummary();
  createTransDirections();
  createTransReceipts();
}

// summary section only
private void createSummary() {

  // Both summary lists go through Tea.getSummGen, one with PRTSUMGEN and one with PRTSUMTOT;
  // smTotCnt_ gives both tables the same row count so they align.
  sg = trimArray(Tea.getSummGen(G.vars.getText("PRTSUMGEN")));
  smGenCnt_ = sg.length;
  
  st = trimArray(Tea.getSummGen(G.vars.getText("PRTSUMTOT")));
  smExpCnt_ = st.length;
  
  // ensure max page depth, we use space better if addr and sum lines are the same
  smTotCnt_ = Math.max(smGenCnt_, smExpCnt_)+2;
  createSummaryGen();
  createSummaryTot();
  createSummaryExp();
  createSummaryTax();
  createSummarySubt();
  createSummaryInfo();
  
}

// all detail is printed here
private void createDetail() {

  // Cleared here and set again by whichever detail builder produces a table.
  haveDet_ = false;
  createDetailExp();
  createDetailExpense();
  createDetailInfo();
  
}

/**
 * Builds the report-key line and a barcode of the claim reference for the top of the transaction
 * page.
 */
private void createTransBar() {

  String rptKey = claim_.getText(0);
  
// add process key to expense print stamp
  if(fInterNat || fSpouse || gotTax || dueComp_) {

    // Example: claim "A1" with dueComp_ and gotTax set becomes "A1 (DUE TAX)". The JV and NON tags
    // are added only when one of the four outer flags is true.
    rptKey += " (";
    if(dueComp_) rptKey += "DUE ";
    if(fInterNat) rptKey += "INT ";
    if(fSpouse)	rptKey += "SPO ";
    if(fJointVen) rptKey += "JV ";
    if(fNonDed) rptKey += "NON ";
    if(gotTax) rptKey += "TAX ";
    // The trim removes the trailing space left by the last tag before ")" is added.
    rptKey = rptKey.trim()+")";
  }

  // A 30-wide plain text line holding the key with its tags; trBar below holds only the reference,
  // drawn as a barcode across the full 94 width and two lines deep.
  trBarT = new GTable(1, 1);
  trBarT.setColWidth(new double[] {30});
  trBarT.setRowDepth(new double[] {HDR_DEPTH+0.5});
  trBarT.cellRef(1, 1, 1, 1);
  trBarT.setOutline(0L);
  trBarT.setAlign(0, 3);
  trBarT.setFont(font14P_);
  trBarT.cellRef(1, 1, 1, 1);
  trBarT.cellData(1, 1, rptKey);

  trBar = new GTable(1, 1);
  trBar.setColWidth(new double[] {94});
  trBar.setRowDepth(new double[] {HDR_DEPTH+1});
  trBar.setOutline(0L);
  trBar.setAlign(0, 3);
  trBar.setFont(font14P_);
  trBar.setBarcode(true, false);
  trBar.cellRef(1, 1, 1, 1);
  trBar.cellData(1, 1, claim_.getText(0));
}

// transaction header
private void createTransAddress() {

  // 'C' selects the company address when the due side is the company; otherwise 'E' selects the
  // employee address.
  String[] rad = TccBase.getAddr(dueDesc.equals(G.gs("CMP"))? 'C':'E');
  String[]sa   = null;
  // row depths without fax lines
  double[] pfxLn = new double[trAddrSumCnt_];
  Arrays.fill(pfxLn, 1);
  // row depths with phone and fax lines
  double[] pfxL = new double[trAddrSumCnt_];
  Arrays.fill(pfxL, 1);

  trAddr = new GTable(trAddrSumCnt_, 2);
  trAddr.setColWidth(new double[] {5, 41});
  // Both depth arrays hold trAddrSumCnt_ rows, one for each row of the table.
  trAddr.setRowDepth(pfax.equals("")? pfxLn:pfxL);
  trAddr.setBackground(G.COLOR_PANEL_BACKGROUND);
  trAddr.setAlign(2, 2);
  trAddr.setFont(HDR_FONT);
  // The title cell width is given as -99, the value that every titled table in this class passes
  // to cellWD for its first cell.
  trAddr.cellWD(1, 1, -99, 1);
  trAddr.cellRef(1, 1,1, 1);

  // background color for line
  for (int i = 2; i <= trAddrSumCnt_; i++) {

  	// Rows from 2 down get alternating stripes, starting with white on row 2; rows 3, 6 and 12
  	// hold the block headers and use bold 14 point, the rest plain 14 point.
  	colorPrintLine(trAddr, i%2 == 0, i, i, 1, 2);
    trAddr.setFont(i == 3 || i == 6 || i == 12? font14B_:font14P_);
    trAddr.setAlign(0, 3);
    trAddr.cellRef(i, i, 1, 2);
   
  }
  // Fixed layout: row 3 is the internal header, row 4 the internal address, row 6 the external
  // header, and rows 7 to 10 the external address; rows 2, 5 and 11 stay blank.
  trAddr.cellData(1, 1, G.gs("EA41"));
  trAddr.cellData(3,2,rad[TccBase.INTHDR]);
  trAddr.cellData(4,2,rad[TccBase.IADDR1].toUpperCase());
  trAddr.cellData(6, 2, rad[TccBase.EXTHDR]);
  trAddr.cellData(7, 2, rad[TccBase.EADDR1].toUpperCase());
  trAddr.cellData(8, 2, rad[TccBase.EADDR2].toUpperCase());
  trAddr.cellData(9, 2, rad[TccBase.EADDR3].toUpperCase());
  trAddr.cellData(10,2,rad[TccBase.EADDR4].toUpperCase());
    
  // no fax line, don't print
  if (!pfax.equals("")) {
  	
  	// The fax variable must yield at least two '^' tokens, which go into rows 12 and 13.
  	sa = GUtil.getTokens(pfax, '^');
	trAddr.cellData(12,2,sa[0]);
  	trAddr.cellData(13,2,sa[1]);
  }
}

// summary of transactions
// draw table
private void createTransSummary() {

  // With no summary rows, trSumm stays null and print skips it.
  if (trSumCnt == 0) return;
  
  // Data starts at array index 2 because index 0 is the header row and index 1 is a blank row.
  int x = 2;
  int y = 0;
  // Arrays are sized to trAddrSumCnt_, so rows beyond the data keep depth 0 and null text; with 3
  // data rows and 13 table rows, indexes 5 to 12 stay empty.
  double [] d = new double[trAddrSumCnt_];
  String [] l = new String[trAddrSumCnt_];
  String [] t = new String[trAddrSumCnt_];
  
  // set header of table
  d[0] = HDR_DEPTH;
  l[0] = G.gs("EA42");
  t[0] = " ";
  d[1] = 1;
  l[1] = "";
  t[1] = "";

  // get summary messages
	for (int i = 0; i < trSumCnt; i++){
	  
	  // The first field of each summary row is its row depth, stored as a number string.
	  d[i+x] = GUtil.str2num(ts[i][0]); 
	  l[i+x] = ts[i][1]; 
	  t[i+x] = ts[i][2]; 

	}
	
	// Three columns: label 24 wide, a 2-wide gap, and text 20 wide, for 46 in total.
	trSumm = new GTable(trAddrSumCnt_, 3);
	trSumm.setColWidth(new double[] {24, 2, 20});
	trSumm.setRowDepth(d);
	trSumm.setBackground(G.COLOR_PANEL_BACKGROUND);
	trSumm.setAlign(2, 2);
	trSumm.setFont(HDR_FONT);
	trSumm.cellWD(1, 1, -99, 1);
	trSumm.cellRef(1, 1, 1, 1);
	
	// background colors
	for (int i = 2; i <= trAddrSumCnt_; i++) {
	
		colorPrintLine(trSumm, i%2 == 0, i, i, 1, 3);
		trSumm.setAlign(1, 3);
	  	trSumm.setFont(font12B_); 
	    trSumm.cellRef(i, i, 1, 1);
		trSumm.setFont(font12P_);
		trSumm.setAlign(0, 3);
		trSumm.cellRef(i, i, 3, 3);
   	
  	}

	// Labels fill column 1 and texts fill column 3 for all rows at once; column 2 stays as the
	// gap.
	trSumm.cellData(1, trAddrSumCnt_, 1, 1, l);
  	trSumm.cellData(1, trAddrSumCnt_, 3, 3, t);
}

// directions table
private void createTransDirections() {

  // Direction lines come from the PRTTRNDIR array variable; an empty array leaves trDirHdr and
  // trDirs null.
  String[] dirs = G.vars.getArray("PRTTRNDIR");
  int count = dirs.length;
  int pixLen = 0;
  double colWD=89;
  double numL = 0; // num of lines
  double charw = 0;
  Font dFont1 = font12P_;
  Font dFont2 = font12P_;

  if (count == 0) return;

   // setup directions table
  trDirHdr = new GTable(1, 1);
  trDirHdr.setColWidth(new double[] {94});
  trDirHdr.setRowDepth(new double[] {HDR_DEPTH});
  trDirHdr.setBackground(G.COLOR_PANEL_BACKGROUND);
  trDirHdr.setAlign(2, 2);
  trDirHdr.setFont(HDR_FONT);
  trDirHdr.cellWD(1, 1, -99, 1);
  trDirHdr.cellRef(1,1,1, 1);
  trDirHdr.cellData(1, 1, G.gs("DF2"));
  trDirs = new GTable[count];
  
  // loop through each line of directions 
  for (int i = 0; i< dirs.length; i++) {
    
  	trDirs[i] = new GTable(1, 2);
  	trDirs[i].setColWidth(new double[] {5, colWD});
    colorPrintLine(trDirs[i], i%2 != 0, 1, 1, 1, 2);
    trDirs[i].setAlign(0, 2);
    trDirs[i].setFont(dFont2);
    trDirs[i].cellRef(1,1,2,2); 
    // Each line's depth is measured against the 89-wide text column, so long directions take more
    // than one line.
    numL = calcLineDepth(dFont2, trDirs[i],colWD, dirs[i]);
    trDirs[i].setRowDepth(new double[] {numL});
    trDirs[i].cellData(1, 2, dirs[i]);
    
  }
}

// print all receipts
private void createTransReceipts() {

  // Counts every line the receipt list could hold: advances received from TccBase.getReceipts,
  // rows under child 106 of each expense and its items, transfer-receipt expenses, and advance
  // items flagged YES.
  gx = TccBase.getReceipts();
  trxCount = gx.count();
  int expCount1 = trrCount, expCount2 = advCount, xtraC=0;

  GRow gx2 = G.data.getRow("EXP");
  int countz = gx2.count();
  // Counts charged-back rows, under child 106, both on each expense and on each of its items under
  // child 46.
  for(int z=0; z<countz; z++) {
 
  	xtraC += gx2.getRow(z).getRow(106).count();
  	GRow grb = gx2.getRow(z).getRow(46);
  	int cntb = grb.count();
  	for(int itemC=0; itemC<cntb; itemC++) xtraC += grb.getRow(itemC).getRow(106).count();
  }
  
  // This total sizes trRecs; with no lines at all, the header table trRec is not built and print
  // skips the list.
  int totCount = expCount1+expCount2+trxCount+xtraC; // maxium number of transfers

  if (totCount == 0) return;


  String s = "";
  double descWD = 28; // change desc length / design for printer
  double reasWD = 37; // change reas length
  double dDesc = 0, dReas = 0;
  int x = 0, y = 0, z = 0, i = 0, e = 0, mod = 0;
  // c is the number of data columns. colHDR and numCWD have c+1 entries because entry 0 is the
  // title; createTableHeader returns the c widths used by every data line.
  int h = 2, c = 9, colCnt = 0; //c col cnt adjust if needed
  GRow gg = null, av = null, ai = null;
  int allLines = totCount;
  double[] numL = new double[allLines];
  double[] numCWD = new double[c+1];
  String[] colHDR = new String[c+1];
  int[] expDAT = new int[c];
  int[] expTYPE = new int[c];
  double[] colCWD;
  
  // set up data table information
  colHDR[0] = G.gs("EA43");
  colHDR[1] = G.gs("EA44");
  colHDR[2] = "";
  colHDR[3] = G.gs("DTE"); 
  colHDR[4] = "";
  colHDR[5] = G.gs("EA45");
  colHDR[6] = "";
  colHDR[7] = G.gs("AMT"); 
  colHDR[8] = "";
  colHDR[9] = G.gs("EA46");
  
  //1st col, relative positioning, variable # of pages by length of desc.
  numCWD[0] = -99;
  // Layout: number 5, date 7, description 28, amount 13 and reason 37, with 1-wide separator
  // columns between them.
  numCWD[1] = 5;
  numCWD[2] = 1;
  numCWD[3] = 7;
  numCWD[4] = 1;
  numCWD[5] = descWD;
  numCWD[6] = 1;
  numCWD[7] = 13;
  numCWD[8] = 1;
  numCWD[9] = reasWD;
  
// create the Transfer Receipt Header
  trRec = new GTable(2, c);
  colCWD = createTableHeader(trRec, colHDR, numCWD, font10B_);
  colCnt = colCWD.length;

  // create the transfer receipt data
  trRecs = new GTable[totCount];
  
  // In this layout an expDAT entry of 0 leaves a separator column blank and -99 prints the
  // sequence number. For advances received, the date comes from field 3, the description from 6,
  // the amount from 4 and the reason from 8.
  expTYPE[0] = ALPHA;
  expDAT [0] = -99;
  expTYPE[1] = ALPHA;
  expDAT [1] = 0;
  expTYPE[2] = DATE;
  expDAT [2] = 3;
  expTYPE[3] = ALPHA;
  expDAT[3] = 0;
  expTYPE[4] = ALPHA;
  expDAT[4] = 6;
  expTYPE[5] = ALPHA;
  expDAT[5] = 0;
  expTYPE[6] = ALPHA;
  expDAT[6] = 0;
  expTYPE[7] = ALPHA;
  expDAT[7] = 0;
  expTYPE[8] = ALPHA;
  expDAT[8] = 8;

  // LOAD: Advances Received -------------------------------
  for (z = 0; z < trxCount; z++) {
  
  	dDesc = 0;dReas = 0;
  	gg = gx.getRow(z);
  	s = gg.getText(6); // alt descr
  	
  	trRecs[z] = new GTable(1,colCnt);
  	trRecs[z].setColWidth(colCWD);
  	dDesc = calcLineDepth(font12P_, trRecs[z],descWD, s);
  	// Only rows whose text 1 is NO get their remarks measured for the reason column; the row depth
  	// is the larger of description and reason.
  	if (gg.getText(1).equalsIgnoreCase(GUtil.NO)) // unposted?
    	dReas = calcLineDepth(font12P_, trRecs[z],reasWD, s=gg.getText(8)); // remarks
  	
  	trRecs[z].setRowDepth(new double[] {HDR_DEPTH}); 
  	// This setRowDepth replaces the HDR_DEPTH set just above.
  	trRecs[z].setRowDepth(new double[] {Math.max(dDesc,dReas)});
  	
  	// The amount column is filled only for rows with code RECDUE or a row named DUE; for other
  	// rows expDAT[6] = 0 leaves it blank.
  	if (gg.getText(0).equals("RECDUE") || gg.getName().equals("DUE")) {

  		expTYPE[6] = CURRENCY;
  		expDAT[6] = 4;
  		
  	} else {
  		
  		expTYPE[6] = ALPHA;
  		expDAT[6] = 0;
  		
  	}
  	
  	// 5 is the field that holds the currency code for these rows.
  	printRecDataLine(z, trRecs[z], expDAT, expTYPE, gg, font12P_, 5);
  } 

  // LOAD: Amounts Charged Back ----------------------------
  gx = TccBase.getExpenseAll(G.data.getRow("EXP"));

  if(xtraC > 0) {
  
      	int cntz = gx.count();

      	for(int z1=0; z1<cntz; z1++) {
      	 
      		GRow gg1 = gx.getRow(z1).getRow(106);

      		int indexcnt = gg1.count();
      		for(int index=0; index<indexcnt; index++) {
      		
	      		dDesc = 0;dReas = 0;
	      	  	gg = gg1.getRow(index);
	      	  	s = gg.getText(6);
	      	  	// Charged-back rows continue the numbering from z, which equals trxCount after the
	      	  	// previous loop.
	      	  	trRecs[z+index] = new GTable(1,colCnt);
	      	  	trRecs[z+index].setColWidth(colCWD);
	      	  	dDesc = calcLineDepth(font12P_, trRecs[z+index],descWD, s);
	      	  	if (gg.getText(1).equalsIgnoreCase(GUtil.NO)) { // unposted?
	      	    	s = gg.getText(8);
	      	    	dReas = calcLineDepth(font12P_, trRecs[z+index],reasWD, s);
	      	  	}
	      	  	trRecs[z+index].setRowDepth(new double[] {HDR_DEPTH}); 
	      	  	trRecs[z+index].setRowDepth(new double[] {Math.max(dDesc,dReas)});
	      
	      	  	printRecDataLine(z+index, trRecs[z+index], expDAT, expTYPE, gg, font12P_, 5);
      		}
      		
      		// z moves on by the number of rows just written so the next expense's rows follow
      		// them.
      		z = z + indexcnt;
      	}
  }
  
  // LOAD: Receipts Received -------------------------------
  expTYPE[0] = ALPHA;
  // Switches to the expense field layout for transfer receipts and advance items: date from field
  // 2, description from 1, amount from 3, reason from 41, and currency from field 25.
  expDAT [0] = -99;
  expTYPE[1] = ALPHA;
  expDAT [1] = 0;
  expTYPE[2] = DATE;
  expDAT [2] = 2;
  expTYPE[3] = ALPHA;
  expDAT[3] = 0;
  expTYPE[4] = ALPHA;
  expDAT[4] = 1;
  expTYPE[5] = ALPHA;
  expDAT[5] = 0;
  expTYPE[6] = CURRENCY;
  expDAT[6] = 3;
  expTYPE[7] = ALPHA;
  expDAT[7] = 0;
  expTYPE[8] = ALPHA;
  expDAT[8] = 41;

  for (i = 0; i < trrCount; i++) {
  
  	dDesc = 0;dReas = 0;
  	// trrIndex holds positions in the sorted theExp_, matching the order getExpenseData used when
  	// it recorded them.
  	gg = theExp_.getRow(trrIndex[i]);
  	s = gg.getText(1);
  	trRecs[i+z] = new GTable(1,colCnt);
  	trRecs[i+z].setColWidth(colCWD);
  	dDesc = calcLineDepth(font12P_, trRecs[i+z],descWD, s);
  	if (gg.getText(17).equalsIgnoreCase(GUtil.NO)) { // unposted?
  		
    	s = gg.getText(41);
    	dReas = calcLineDepth(font12P_, trRecs[i+z],reasWD, s);
    	
  	}
  	
  	trRecs[i+z].setRowDepth(new double[] {Math.max(dDesc,dReas)});
  	printRecDataLine(i+z, trRecs[i+z], expDAT, expTYPE, gg, font12P_, 25);
  }
  
  // b is the next free slot, following the advances, charged-back rows and transfer receipts.
  int b = i + z;
  
  // LOAD: Advance Deductions ------------------------------
  for (y = 0; y < advIndex.length; y++) {
  	
  	// Receipt entries hold -1 at position 0 and are skipped. Advances use position 0 as their
  	// expense index and then print only the items whose stored index is not -1.
  	if (advIndex[y] != null) {
  		
	  	dDesc = 0;dReas = 0;
	  	int[] advEXP = advIndex[y];
	  	
	  	if(advEXP[0] != -1){
		  	
		  	ai = theExp_.getRow(advEXP[0]);
		  	ai = ai.getRow(46);
		  	
		  	// Example: an advance entry {4, 0, -1, 2} prints items 0 and 2 of expense 4.
		  	for (int advPos = 1; advPos < advEXP.length; advPos++){
		  		
		  		if (advEXP[advPos] != -1) {
		  			
				  	gg = ai.getRow(advEXP[advPos]);
		        	s = gg.getText(1);
		        	trRecs[b] = new GTable(1,colCnt);
		        	trRecs[b].setColWidth(colCWD);
		        	dDesc = calcLineDepth(font12P_, trRecs[b],descWD, s);
		        	
		        	if (gg.getText(17).equalsIgnoreCase(GUtil.NO)) { // unposted?
		        		
		          		s = gg.getText(41);
		          		dReas = calcLineDepth(font12P_, trRecs[b],reasWD, s);
		        	}
		        	
		        	trRecs[b].setRowDepth(new double[] {Math.max(dDesc,dReas)});
		        	printRecDataLine(b, trRecs[b], expDAT, expTYPE, gg, font12P_, 25);
		        	b ++;
		  		}
		  	}
	  	}
  	}
  }
}

// create class summary, cost of expense groups, MEALS, LODGE, etc
private void createSummaryGen() {

  // Builds the class summary of expense groups from sg, in the same header, blank and data layout
  // as the transaction summary but 22 + 2 + 22 wide.
  int x = 2;
  
  if (smGenCnt_ == 0) return;
  
  double [] d = new double[smTotCnt_];
  String [] l = new String[smTotCnt_];
  String [] t = new String[smTotCnt_];
 
  // set header info
  d[0] = HDR_DEPTH;
  l[0] = G.gs("EA47");
  t[0] = " ";
  d[1] = 1;
  l[1] = "";
  t[1] = "";

  // init arrays
  for (int i = 0; i < smGenCnt_; i++) {
  	
  	d[i+x] = GUtil.str2num(sg[i][0]); 
  	l[i+x] = sg[i][1]; 
  	t[i+x] = sg[i][2]; 

  }
	
  smGen = new GTable(smTotCnt_, 3);
  smGen.setColWidth(new double[] {22, 2, 22});
  smGen.setRowDepth(d);
  smGen.setBackground(G.COLOR_PANEL_BACKGROUND);
  smGen.setAlign(2, 2);
  smGen.setFont(HDR_FONT);
  smGen.cellWD(1, 1, -99, 1);
  smGen.cellRef(1, 1, 1, 1);

 // background colors
  for (int i = 2; i <= smTotCnt_; i++) {
    
    	colorPrintLine(smGen, i%2 == 0, i, i, 1, 3);
  	smGen.setAlign(1, 3);
  	smGen.setFont(font10B_);
    	smGen.cellRef(i, i, 1, 1);
  	smGen.setFont(font10P_);
  	smGen.setAlign(0, 3);
  	smGen.cellRef(i, i, 3, 3);
   
  }


  smGen.cellData(1, smTotCnt_, 1, 1, l);
  smGen.cellData(1, smTotCnt_, 3, 3, t);

}

// create the total expense summary
private void createSummaryTot() {
  
  // Builds the totals box. A label starting with the CRD text followed by " (" makes the following
  // row print in italics.
  boolean cardLine = false;
  String cardLit = G.gs("CRD");
  
  int x = 2;

  if (smExpCnt_ == 0) return;
  

  double [] d = new double[smTotCnt_];
  String [] l = new String[smTotCnt_];
  String [] t = new String[smTotCnt_];

  // set header info
  d[0] = HDR_DEPTH;
  l[0] = G.gs("EA48");
  t[0] = " ";
  d[1] = 1;
  l[1] = "";
  t[1] = "";

  // initialize array of data 
  for (int i = 0; i < smExpCnt_; i++) {
  		
  	d[i+x] = GUtil.str2num(st[i][0]); 
  	l[i+x] = st[i][1]; 
  	t[i+x] = st[i][2]; 

  }
	
  smTot = new GTable(smTotCnt_, 3);
  smTot.setColWidth(new double[] {22, 2, 22});
  smTot.setRowDepth(d);
  smTot.setBackground(G.COLOR_PANEL_BACKGROUND);
  smTot.setAlign(2, 2);
  smTot.setFont(HDR_FONT);
  smTot.cellWD(1, 1, -99, 1);
  smTot.cellRef(1, 1, 1, 1);

   // background colors
  for (int i = 2; i <= smTotCnt_; i++) {
    
	colorPrintLine(smTot, i%2 == 0, i, i, 1, 3); 
  	smTot.setAlign(1, 3);
  	
  	smTot.setFont(cardLine? font10BI_:font10B_);
    smTot.cellRef(i, i, 1, 1);
  	smTot.setFont(cardLine? font10PI_:font10P_);
  	smTot.setAlign(0, 3);
  	smTot.cellRef(i, i, 3, 3);
  		
  	// card lines of the next row are printed in italics
  	cardLine = false;
  	// Array index i is table row i+1, so the test looks at the label of the next row; nulls left
  	// past the data are turned into "" before startsWith is called.
  	if ((i != smTotCnt_) && (l[i] == null)) l[i] ="";
  	if ((i < l.length) && (l[i].startsWith(cardLit+" ("))) cardLine = true;
   
  }


  smTot.cellData(1, smTotCnt_, 1, 1, l);
  smTot.cellData(1, smTotCnt_, 3, 3, t);

}

// create the summary of the expenses
private void createSummaryExp() {
  
  // One line per expense plus one per item. Parents with items print bold; items print in italic
  // and indented.
  int totCount = countP_+itmCount;
  if (totCount == 0) return;

  double expitmWD = 25;
  double excrteWD = 17;
  double dDesc = 0, dReas = 0;
  int x = 0, z = 0, i = 0, e = 0, mod = 0;
  int h = 2, c = 15, colCnt = 0; //c col cnt adjust if needed
  GRow gg = null;
  int allLines = itmCount+h;
  double[] numL = new double[allLines];
  double[] numCWD = new double[c+1];
  String[] colHDR = new String[c+1];
  int[] expDAT = new int[c];
  int[] expTYPE = new int[c];
  double[] colCWD;
  numL [0] = HDR_DEPTH;
  numL [1] = HDR_DEPTH;
  
	// Columns: date from field 2, description from 1, amount from 3 in the row's currency, fields
	// 20 and 26 as text, field 27 as a number, the account from 24, and field 4 as a number under
	// the primary currency symbol.
	expTYPE[0] = DATE;
  	expDAT [0] = 2;
  	expDAT [1] = 0;
  	expTYPE[2] = DESCR;
  	expDAT [2] = 1;
  	expDAT [3] = 0;
  	expTYPE[4] = CURRENCY;
  	expDAT [4] = 3;
  	expDAT [5] = 0;
  	expTYPE[6] = ALPHA;
  	expDAT [6] = 20;
  	expDAT [7] = 0;
  	expTYPE[8] = ALPHA;
  	expDAT [8] = 26;
  	expDAT [9] = 0;
  	expTYPE[10] = NUMBER;
  	expDAT [10] = 27;
  	expDAT [11] = 0;
  	expTYPE[12] = ACCT;
  	expDAT [12] = 24;
  	expDAT [13] = 0;
  	expTYPE[14] = NUMBER;
  	expDAT [14] = 4;

  
  colHDR[0] = G.gs("EA49");
  colHDR[1] = G.gs("DTE");
  colHDR[2] = "";
  colHDR[3] = G.gs("EA50");
  colHDR[4] = "";
  colHDR[5] = G.gs("AMT"); 
  colHDR[6] = "";
  colHDR[7] = G.gs("EA51");
  colHDR[8] = "";
  colHDR[9] = G.gs("CTY");
  colHDR[10] = "";
  colHDR[11] = G.gs("ERT"); 
  colHDR[12] = "";
  colHDR[13] = G.gs("CTO"); 
  colHDR[14] = "";
  colHDR[15] = payCode;
  
  numCWD[0] = -99;
  numCWD[1] = 7;
  numCWD[2] = 1;
  numCWD[3] = 19;
  numCWD[4] = 1;
  numCWD[5] = 8;
  numCWD[6] = 1;
  numCWD[7] = 10;
  numCWD[8] = 1;
  numCWD[9] = 14;
  numCWD[10] = 1;
  numCWD[11] = 9;
  numCWD[12] = 1;
  numCWD[13] = 12;
  numCWD[14] = 1;
  numCWD[15] = 8;

  smExp1 = new GTable(2, c);
  colCWD = createTableHeader(smExp1, colHDR, numCWD, font10B_);
  colCnt = colCWD.length;
  smExp1s = new GTable[totCount];

  //Table Creation
  for (e = 0; e < countP_; e++) {
  
  	exp_ = theExp_.getRow(e);
    theItm_ = exp_.getRow(46);
    expItmCnt_ = theItm_.count();
    
    // The parent amount counts toward the category sub-totals only when it has no items or its
    // code is HTL; otherwise its items below contribute instead. This must run before
    // createSummarySubt reads the totals.
    if ((expItmCnt_ == 0 || exp_.getText(0).equals("HTL")) && gotSubTots &&
        !exp_.getText(12).equalsIgnoreCase(nonReim)) {
      calcSubTotals(exp_); 
    }
    
    // The slot index equals countP_ + itmCount at the end, which fills every entry of smExp1s.
    smExp1s[z] = new GTable(1,colCnt);
    smExp1s[z].setColWidth(colCWD);
    smExp1s[z].setRowDepth(new double[] {HDR_DEPTH});
    printExpDataLine(z, smExp1s[z], expDAT, expTYPE, exp_, expItmCnt_ == 0? font10P_:font10B_);

    if (expItmCnt_ != 0)
    {
    	// Every item not matching nonReim adds to the sub-totals and takes the next slot after its
    	// parent.
    	for (i = 0; i < expItmCnt_; i ++)
    	{
    		expItm_ = theItm_.getRow(i);
      		if (gotSubTots && !expItm_.getText(12).equalsIgnoreCase(nonReim))
      		{
        		calcSubTotals(expItm_);
      		}
      	
      		// z is advanced before each item, and again after the items, so the next parent starts
      		// on a fresh slot.
      		z++;
      		smExp1s[z] = new GTable(1,colCnt);
      		smExp1s[z].setColWidth(colCWD);
      		smExp1s[z].setRowDepth(new double[] {HDR_DEPTH});
      		printExpDataLine(z, smExp1s[z], expDAT, expTYPE, expItm_, font10PI_, true);
      		}

      	z++;
    }
    else
    {
    	z++;
    }
  }
}

// create the a tax summary, if applicable
private void createSummaryTax() {
  
  // Built only when getExpenseData found tax rows. The parent appears when it has child 103 rows,
  // and each item appears when it does.
  int totCount = countP_+itmCount;
  if (totCount == 0) return;
  if (!gotTax) return;
  
  double expitmWD = 25;
  double excrteWD = 17;
  double dDesc = 0, dReas = 0;
  int x = 0, z = 0, i = 0, e = 0, mod = 0;
  int h = 2, c = 11, colCnt = 0; //c col cnt adjust if needed
  GRow gg = null;
  GRow vatRow = null;
  int allLines = itmCount+h;
  double[] numL = new double[allLines];
  double[] numCWD = new double[c+1];
  String[] colHDR = new String[c+1];
  int[] expDAT = new int[c];
  int[] expTYPE = new int[c];
  double[] colCWD;
  
  numL [0] = HDR_DEPTH;
  numL [1] = HDR_DEPTH;
  
	// Columns: date, description and amount as in the expense summary, plus three TAX columns that
	// all point at child 103.
	expTYPE[0] = DATE;
  	expDAT [0] = 2;
  	expDAT [1] = 0;
  	expTYPE[2] = DESCR;
  	expDAT [2] = 1;
  	expDAT [3] = 0;
  	expTYPE[4] = CURRENCY;
  	expDAT [4] = 3;
  	expDAT [5] = 0;
  	// printExpDataLine writes only once per tax type for each line, so the first TAX column places
  	// every type and the later TAX columns add nothing.
  	expTYPE[6] = TAX;
  	expDAT [6] = 103;
  	expDAT [7] = 0;
  	expTYPE[8] = TAX;
  	expDAT [8] = 103;
  	expDAT [9] = 0;
  	expTYPE[10] = TAX;
  	expDAT [10] = 103;
  
  colHDR[0] = "EXPENSE TAX SUMMARY";
  colHDR[1] = G.gs("DTE");
  colHDR[2] = "";
  colHDR[3] = G.gs("EA50");
  colHDR[4] = "";
  colHDR[5] = G.gs("AMT"); 
  colHDR[6] = "";
  colHDR[7] = "TAX 1";
  colHDR[8] = "";
  colHDR[9] = "TAX 2";
  colHDR[10] = "";
  colHDR[11] = "TAX 3";
  
  numCWD[0] = -99;
  numCWD[1] = 7;
  numCWD[2] = 1;
  numCWD[3] = 20;
  numCWD[4] = 1;
  numCWD[5] = 11;
  numCWD[6] = 1;
  numCWD[7] = 17;
  numCWD[8] = 1;
  numCWD[9] = 17;
  numCWD[10] = 1;
  numCWD[11] = 17;

  smTax1 = new GTable(2, c);
  colCWD = createTableHeader(smTax1, colHDR, numCWD, font10B_);
  colCnt = colCWD.length;
  smTax1s = new GTable[totCount];

  //Table Creation
  for (e = 0; e < countP_; e++) {
  
  	exp_ = theExp_.getRow(e);
  	vatRow = exp_.getRow(103);
    theItm_ = exp_.getRow(46);
    expItmCnt_ = theItm_.count();

    // A parent without tax leaves its slot null, which print skips.
    if(vatRow.count() > 0) {

    	smTax1s[z] = new GTable(1,colCnt);
      	smTax1s[z].setColWidth(colCWD);
      	smTax1s[z].setRowDepth(new double[] {HDR_DEPTH});
      	printExpDataLine(z, smTax1s[z], expDAT, expTYPE, exp_, expItmCnt_ == 0? font10P_:font10B_);
    }
    
    if(expItmCnt_ != 0) {
    	
    	for (i = 0; i < expItmCnt_; i ++) {
    		
    		expItm_ = theItm_.getRow(i);
      		vatRow = expItm_.getRow(103);
      		
      		if(vatRow.count() > 0) {

		    	// z is advanced only for items that have tax, and once more after all the items.
		    	z++;
		      	smTax1s[z] = new GTable(1,colCnt);
		      	smTax1s[z].setColWidth(colCWD);
		      	smTax1s[z].setRowDepth(new double[] {HDR_DEPTH});
		      	printExpDataLine(z, smTax1s[z], expDAT, expTYPE, expItm_, font10PI_, true);
      		}
    	}

      	z++;
	} else z++;
  }
}

// print from third party objects
private void createSummaryInfo() {

  // Entries of PRTSUMINF have the form "class~title". Each class is loaded from exc.tea, and its
  // output is kept under the title only when it is non-empty.
  GRow infPrt_ = new GRow("SUMMARYINFO");
  String[] pgmObj_ = G.vars.getArray("PRTSUMINF");
  GRow infDetail_ = null;
    
  for(int p=0;p<pgmObj_.length;p++) {
    
    // At least two '~' tokens are needed, since token 1 is used as the box title.
    String [] pgmHdr = GUtil.getTokens(pgmObj_[p], '~');
    pgmDetails = this.loadAndRun(pgmHdr[0]); // load and execute object
    
    if(pgmDetails != null && pgmDetails.length != 0) {
    
    	infDetail_ = new GRow();
    	infDetail_.setText(0, pgmHdr[1]);
    	infDetail_.setObject(1, pgmDetails);
    	infPrt_.addRow(infDetail_);
    }
  }

  int infoCnt = infPrt_.count();
  if(infoCnt == 0) return;

  int tblCnt = 0;
  for(int d=0; d<infoCnt; d++) {
   
   String[][] sa = (String [][])infPrt_.getRow(d).getObject(1);
   // Counts the boxes needed: ceil(rows / pageRowCnt_) for each plug-in.
   tblCnt += Math.ceil(sa.length/((double)pageRowCnt_)); 
  }

  int totCnt = 0;
  int datCnt = 0;
  int i = 0, z = 0;
  smInfs = new GTable[tblCnt];
  String infHdr = "";
  double col1 = 1;
  double col2 = 1;
  double col3 = 1;
  double colmax = 94;
  String label = "";
  String data = "";

  tblCnt = 0;
	for (int d = 0; d < infoCnt; d++) {
    
    infDetail_ = infPrt_.getRow(d); // call to read detailRow Data 
    infHdr = infDetail_.getText(0);
    printDetail_ = (String [][])infDetail_.getObject(1);
    datCnt = printDetail_.length;
    totCnt = datCnt+1; // add room for title

    int sRow = 0, eRow = 0, lCnt = 0;
    // Splits the rows into chunks. With 120 rows, q=0 covers 0-49, q=1 covers 50-99 and q=2 covers
    // 100-119 with lCnt = 20.
    for(int q=0;q<Math.ceil(datCnt/((double)pageRowCnt_));q++) {
      
      sRow = q*pageRowCnt_;
      lCnt = Math.min(pageRowCnt_, datCnt-(q*pageRowCnt_));
      eRow = sRow+lCnt-1; // end row
      totCnt = lCnt+1;

      double[] r = new double[totCnt];
      String[] l = new String[totCnt];
      String[] t = new String[totCnt];
      r[0] = 1;
      l[0] = infHdr;
      t[0] = " ";
      
      for (i = 0; i < lCnt; i++) {
        
      	r[i+1] = 1;
      	// A colon is appended to non-blank labels; blank labels stay empty.
      	l[i+1] = printDetail_[sRow+i][0].trim().equals("")? "":printDetail_[sRow+i][0]+":";
      	t[i+1] = printDetail_[sRow+i][1]; 
  	  }

  	  smInfs[tblCnt] = new GTable(totCnt, 3);
  	  smInfs[tblCnt].setColWidth(new double[] {col1, col2, col3});
  
      for (i = 1; i < totCnt; i++) {
        
      	// Widens the label column from 7 upward until the label fits on one line. col1 keeps the
      	// largest width found and col3 gets the remainder of 94.
      	for (z = 7;; z++) {
  			
      		double lines = calcLineDepth(font12P_, smInfs[tblCnt], z, l[i]);
      		
      		if (lines == 1) {
      		
      			// The column widths carry across chunks and boxes, so once a wide label is seen,
      			// later boxes keep that width.
      			col1 = Math.max(col1,z);
      			col3 = colmax-(col1+col2); 
      			break;
      			
      		}
      	}
      }
      
      for (i = 1; i < totCnt; i++) {
      		
      	// Each row is made as deep as its text needs in the final text-column width.
      	double lines = calcLineDepth(font12P_, smInfs[tblCnt], col3, t[i]);
      	r[i] = Math.max(lines, r[i]);
      	
      }

      smInfs[tblCnt].setColWidth(new double[] {col1, col2, col3});
      smInfs[tblCnt].setRowDepth(r);
      smInfs[tblCnt].setBackground(G.COLOR_PANEL_BACKGROUND);
      smInfs[tblCnt].setAlign(2, 2);
      smInfs[tblCnt].setFont(HDR_FONT);
      smInfs[tblCnt].cellWD(1, 1, -99, 1);
      smInfs[tblCnt].cellRef(1, 1,1, 1);

      // background color
      for (i = 2; i <= totCnt; i++) {
        
      	colorPrintLine(smInfs[tblCnt], i%2 == 0, i, i, 1, 3);
      	smInfs[tblCnt].setAlign(1, 3);
      	smInfs[tblCnt].setFont(font10B_);
  		smInfs[tblCnt].cellRef(i, i, 1, 1);
  		smInfs[tblCnt].setFont(font10P_);
  		smInfs[tblCnt].setAlign(0, 3);
  		smInfs[tblCnt].cellRef(i, i, 3, 3);
    
	  }

      smInfs[tblCnt].cellData(1, totCnt, 1, 1, l);
      smInfs[tblCnt].cellData(1, totCnt, 3, 3, t);
      tblCnt++;
    }
  }
}
  
/**
 * Builds the detail list of expenses and items. Columns: date, description, amount, fields 12, 34
 * and 33 as text, and field 16 shown through GYesNo.
 */
private void createDetailExp() {
  
  int totCount = countP_+itmCount;
  if (totCount == 0) return;
  
  haveDet_ = true; // don't draw headers until detail is requested


  double expitmWD = 25;
  double excrteWD = 17;
  double dDesc = 0, dReas = 0;
  int x = 0, z = 0, i = 0, e = 0, mod = 0;
  int h = 2, c = 13, colCnt = 0; //c col cnt adjust if needed
  GRow gg = null;
  int allLines = itmCount+h;
  double[] numL = new double[allLines];
  double[] numCWD = new double[c+1];
  String[] colHDR = new String[c+1];
  int[] expDAT = new int[c];
  int[] expTYPE = new int[c];
  double[] colCWD;
  numL [0] = HDR_DEPTH;
  numL [1] = HDR_DEPTH;
  
	// Slot indexing matches createSummaryExp, so the list holds countP_ + itmCount lines.
	expTYPE[0] = DATE;
  	expDAT [0] = 2;
  	expDAT [1] = 0;
  	expTYPE[2] = DESCR;
  	expDAT [2] = 1;
  	expDAT [3] = 0;
  	expTYPE[4] = CURRENCY;
  	expDAT [4] = 3;
  	expDAT [5] = 0;
  	expTYPE[6] = ALPHA;
  	expDAT [6] = 12;
  	expDAT [7] = 0;
  	expTYPE[8] = ALPHA;
  	expDAT [8] = 34;
  	expDAT [9] = 0;
  	expTYPE[10] = ALPHA;
  	expDAT [10] = 33;
  	expDAT [11] = 0;
  	expTYPE[12] = YESNO;
  	expDAT [12] = 16;
  
  colHDR[0] = G.gs("EA106");
  colHDR[1] = G.gs("DTE");
  colHDR[2] = "";
  colHDR[3] = G.gs("EA50");
  colHDR[4] = "";
  colHDR[5] = G.gs("AMT"); 
  colHDR[6] = "";
  colHDR[7] = G.gs("EA104");
  colHDR[8] = "";
  colHDR[9] = G.gs("PUR");
  colHDR[10] = "";
  colHDR[11] = G.gs("FCAT"); 
  colHDR[12] = "";
  colHDR[13] = G.gs("EA105");
  
  numCWD[0] = -99;
  numCWD[1] = 7;
  numCWD[2] = 1;
  numCWD[3] = 19;
  numCWD[4] = 1;
  numCWD[5] = 8;
  numCWD[6] = 1;
  numCWD[7] = 12;
  numCWD[8] = 1;
  numCWD[9] = 18;
  numCWD[10] = 1;
  numCWD[11] = 12;
  numCWD[12] = 1;
  numCWD[13] = 12;

  dtExp1 = new GTable(2, c);
  colCWD = createTableHeader(dtExp1, colHDR, numCWD, font10B_);
  colCnt = colCWD.length;
  dtExp1s = new GTable[totCount];
  
  //Table Creation
  for (e = 0; e < countP_; e++) {
  	
    exp_ = theExp_.getRow(e);
    theItm_ = exp_.getRow(46);
    expItmCnt_ = theItm_.count();
    
    dtExp1s[z] = new GTable(1,colCnt);
    dtExp1s[z].setColWidth(colCWD);
    dtExp1s[z].setRowDepth(new double[] {HDR_DEPTH});
    printExpDataLine(z, dtExp1s[z], expDAT, expTYPE, exp_, expItmCnt_ == 0? font10P_:font10B_);
  
    if (expItmCnt_ != 0) {
    	
    	for (i = 0; i < expItmCnt_; i ++) {
    		
    		expItm_ = theItm_.getRow(i);
      	
      		z++;
      		dtExp1s[z] = new GTable(1,colCnt);
      		dtExp1s[z].setColWidth(colCWD);
      		dtExp1s[z].setRowDepth(new double[] {HDR_DEPTH});
      		printExpDataLine(z, dtExp1s[z], expDAT, expTYPE, expItm_, font10PI_, true);
    	}
      z++;
      
    } else z++;
  }
}

// print all details from all third party objects
// each object appears as a separate box on the page
// the line count dictates how many boxes will be printed
private void createDetailExpense() {
  
  // Lays out one box per plug-in entry collected by getExpenseData. The label-width search and
  // depth measuring match createSummaryInfo, but there is no chunking.
  int detailCnt = expPrt_.count();
  if (detailCnt == 0) return;
  
  int totCnt = 0, datCnt = 0, i = 0, z = 0;
  String detHdr = "";
  dtExps = new GTable[detailCnt];
  haveDet_ = true; // we have some details
  double col1 = 1;
  double col2 = 1;
  double col3 = 1;
  double colmax = 94;
  String label = "";
  String data = "";

  for (int d = 0; d < detailCnt; d++) {
    
    expDetail_ = expPrt_.getRow(d); // call to read detailRow Data 
    detHdr = expDetail_.getText(0);
    printDetail_ = (String [][])expDetail_.getObject(1);
    datCnt = printDetail_.length;
    totCnt = datCnt+1; // add room for title
    double[] r = new double[totCnt];
    String[] l = new String[totCnt];
    String[] t = new String[totCnt];
    r[0] = 1;
    l[0] = detHdr;
    t[0] = " ";

    // The table is created with placeholder widths that are replaced once the label and text
    // widths are known.
    dtExps[d] = new GTable(totCnt, 3);
    dtExps[d].setColWidth(new double[] {col1, col2, col3});
    for (i = 0; i < datCnt; i++) {
      
    	r[i+1] = 1;
      	l[i+1] = printDetail_[i][0].trim().equals("")? "":printDetail_[i][0]+":";
      	t[i+1] = printDetail_[i][1]; 
    }
	
	//Find width of longest label
	for (i = 1; i < totCnt; i++) {
  		
		// Finds the smallest label width from 7 upward that keeps the label on one line; col1 only
		// grows across boxes.
		for (z = 7;; z++) {
  			
      		double lines = calcLineDepth(font12P_, dtExps[d], z, l[i]);
      		if (lines == 1) {
  			
      			col1 = Math.max(col1,z);
      			col3 = colmax-(col1+col2); 
      			break;
    		}
	  	}
	 }
	 
      for (i = 1; i < totCnt; i++) {
      		
		double lines = calcLineDepth(font12P_, dtExps[d], col3, t[i]);
		r[i] = Math.max(lines, r[i]);
	  }

      dtExps[d].setColWidth(new double[] {col1, col2, col3});
      dtExps[d].setRowDepth(r);
      dtExps[d].setBackground(G.COLOR_PANEL_BACKGROUND);
      dtExps[d].setAlign(2, 2);
      dtExps[d].setFont(HDR_FONT);
      dtExps[d].cellWD(1, 1, -99, 1);
      dtExps[d].cellRef(1, 1,1, 1);

     // background colors
      for (i = 2; i <= totCnt; i++) {
        
      colorPrintLine(dtExps[d], i%2 == 0, i, i, 1, 3);
  	  dtExps[d].setAlign(1, 3);
  	  dtExps[d].setFont(font10B_);
  	  dtExps[d].cellRef(i, i, 1, 1);
  	  dtExps[d].setFont(font10P_);
  	  dtExps[d].setAlign(0, 3);
  	  dtExps[d].cellRef(i, i, 3, 3);
      
      }
	  
	  dtExps[d].cellData(1, totCnt, 1, 1, l);
	  dtExps[d].cellData(1, totCnt, 3, 3, t);
    
    }
}

// print details from third party objects
// each object appears as a separate box on the page
// the line count dictates how many boxes will be printed
// data from each object is a list of prompt, text value pairs
private void createDetailInfo() {

  // Same flow as createSummaryInfo, driven by PRTDETINF, with boxes split into chunks of
  // pageRowCnt_ rows.
  GRow detPrt_ = new GRow("DETAILINFO");
  String[] pgmObj_ = G.vars.getArray("PRTDETINF");
  GRow detDetail_ = null;
    
  for(int p=0; p<pgmObj_.length; p++) {
	    
    String [] sa = GUtil.getTokens(pgmObj_[p], '~');
    pgmDetails = this.loadAndRun(sa[0]); // load and execute object
    
    if(pgmDetails != null && pgmDetails.length != 0) {
    
    	detDetail_ = new GRow();
    	detDetail_.setText(0, sa[1]);
    	detDetail_.setObject(1, pgmDetails);
    	detPrt_.addRow(detDetail_);
    }
  }

  int detailCnt = detPrt_.count();
  if(detailCnt == 0) return;

  int tblCnt = 0;
  for(int d=0;d<detailCnt;d++)
  {
   String[][] sa = (String [][])detPrt_.getRow(d).getObject(1);
   // The number of boxes is the sum over plug-ins of ceil(rows / pageRowCnt_).
   tblCnt += Math.ceil(sa.length/((double)pageRowCnt_)); 
  }

  int totCnt = 0, datCnt = 0, i = 0, z = 0;
  String detHdr = "";
  dtInfs = new GTable[tblCnt];
  haveDet_ = true; // we have some details
  double col1 = 1;
  double col2 = 1;
  double col3 = 1;
  double colmax = 94;
  String label = "";
  String data = "";

  tblCnt = 0;
  for (int d = 0; d < detailCnt; d++) {
    
    detDetail_ = detPrt_.getRow(d); // call to read detailRow Data 
    detHdr = detDetail_.getText(0);
    printDetail_ = (String [][])detDetail_.getObject(1);
    datCnt = printDetail_.length;
    totCnt = datCnt + 1; // add room for title
    
    int sRow = 0;
    int eRow = 0;
    int lCnt = 0;
    // Each chunk becomes its own box with the plug-in title repeated as its header row.
    for(int q=0;q<Math.ceil(datCnt/((double)pageRowCnt_));q++) {
          
      sRow = q*pageRowCnt_;
      lCnt = Math.min(pageRowCnt_, datCnt-(q*pageRowCnt_));
      eRow = sRow+lCnt-1; // end row
      totCnt = lCnt+1; // add room for title

      double[] r = new double[totCnt];
      String[] l = new String[totCnt];
      String[] t = new String[totCnt];
      r[0] = 1;
      l[0] = detHdr;
      t[0] = " ";

      for (i = 0; i < lCnt; i++) {
        
      	r[i+1] = 1;
      	l[i+1] = printDetail_[sRow+i][0].trim().equals("")? "":printDetail_[sRow+i][0]+":";
      	t[i+1] = printDetail_[sRow+i][1]; 
  	  }

  	  dtInfs[tblCnt] = new GTable(totCnt, 3);
  	  dtInfs[tblCnt].setColWidth(new double[] {col1, col2, col3});
    
      for (i = 1; i < totCnt; i++) {
        
      	for (z = 7;; z++) {
  			
      		double lines = calcLineDepth(font12P_, dtInfs[tblCnt], z, l[i]);
      		if (lines == 1) {
  			
      			col1 = Math.max(col1,z);
      			col3 = colmax-(col1+col2); 
      			break;
      		}
      	}
	   }
      
      for (i = 1; i < totCnt; i++) {
      		
      	double lines = calcLineDepth(font12P_, dtInfs[tblCnt], col3, t[i]);
      	r[i] = Math.max(lines, r[i]);
      }

      dtInfs[tblCnt].setColWidth(new double[] {col1, col2, col3});
      dtInfs[tblCnt].setRowDepth(r);
      dtInfs[tblCnt].setBackground(G.COLOR_PANEL_BACKGROUND);
      dtInfs[tblCnt].setAlign(2, 2);
      dtInfs[tblCnt].setFont(HDR_FONT);
      dtInfs[tblCnt].cellWD(1, 1, -99, 1);
      dtInfs[tblCnt].cellRef(1, 1,1, 1);

      // background colors
      for (i = 2; i <= totCnt; i++) {
        
      	colorPrintLine(dtInfs[tblCnt], i%2 == 0, i, i, 1, 3);
  		dtInfs[tblCnt].setAlign(1, 3);
  		dtInfs[tblCnt].setFont(font10B_);
  		dtInfs[tblCnt].cellRef(i, i, 1, 1);
  		dtInfs[tblCnt].setFont(font10P_);
  		dtInfs[tblCnt].setAlign(0, 3);
  		dtInfs[tblCnt].cellRef(i, i, 3, 3);
      }

  	  dtInfs[tblCnt].cellData(1, totCnt, 1, 1, l);
  	  dtInfs[tblCnt].cellData(1, totCnt, 3, 3, t);
  	  tblCnt ++;
    }
  }
}


/**
 * Prints one row per category whose total is non-zero, under the EA94 header; no table is built
 * when all totals are zero.
 */
private void createSummarySubt() {
   
  int x = 1, y = 0, z = 0;
  
  if(!gotSubTots) return;  // create if we have sub totals
  
  double col1 = 1;
  double col2 = 1;
  double col3 = 1;
  double colmax = 94;
  int subCnt = 0, subTotCnt = 0;
  // Example: totals {120.5, 0, 40} give subCnt = 2 and a three-row table, with category 1 left
  // out.
  for (int i = 0; i < catSubExp.length; i++) {
    
    if (catSubTots[i] != 0) subCnt+=1;

  }

  if (subCnt == 0) return;
  
  // x = 1 reserves array index 0 for the header row.
  subTotCnt = subCnt+x;
  double [] r = new double[subTotCnt];
  String [] l = new String[subTotCnt];
  String [] t = new String[subTotCnt];
  r[0] = 1;
  l[0] = G.gs("EA94");
  t[0] = " ";

  for (int i = 0; i < catSubExp.length; i++) {
    
    if (catSubTots[i] != 0) {
      
      r[y+x] = 1;
      l[y+x] = catSubDesc[i];
      t[y+x] = G.format(catSubTots[i]);
      y+=1;
    }
  }
  
  subTots = new GTable(subTotCnt, 3);
  subTots.setColWidth(new double[] {col1, col2, col3});

  for (int i = 1; i < subTotCnt; i++) {
        		
      for (z =7;; z++) {
					
      	double lines = calcLineDepth(font12P_, subTots, z, l[i]);
      	if (lines == 1) {
					
      	col1 = Math.max(col1,z);
      	col3 = colmax-(col1+col2); 
      	break;
      	}
      }
  }
        
  for (int i = 1; i < subTotCnt; i++) {
        
      		double lines = calcLineDepth(font12P_, subTots, col3, t[i]);
      		r[i] = Math.max(lines, r[i]);
  }

  subTots.setColWidth(new double[] {col1, col2, col3});
  subTots.setRowDepth(r);
  subTots.setBackground(G.COLOR_PANEL_BACKGROUND);
  subTots.setAlign(2, 2);
  subTots.setFont(HDR_FONT);
  subTots.cellWD(1, 1, -99, 1);
  subTots.cellRef(1, 1,1, 1);

  for (int i = 2; i <= subTotCnt; i++) {
        
  	colorPrintLine(subTots, i%2 == 0, i, i, 1, 3);
  	subTots.setAlign(1, 3);
  	subTots.setFont(font10B_); //print Labels
  	subTots.cellRef(i, i, 1, 1);
  	subTots.setFont(font10P_); //print amounts
  	subTots.setAlign(0, 3);
  	subTots.cellRef(i, i, 3, 3);
  }

  subTots.cellData(1, subTotCnt, 1, 1, l);
  subTots.cellData(1, subTotCnt, 3, 3, t);

}


/**
 * Returns the child row of dr whose text 1 equals s
 * @param dr, GRow object
 * @param s, str
 * @return GRow object, or null if not found
 */
private GRow find(GRow dr, String s) {

  // Linear search that returns the first child whose text 1 exactly equals s.
  GRow dr2 = null;
  for (int i = 0; i < dr.count(); i++)
    {
    dr2 = dr.getRow(i);
    if (dr2.getText(1).equals(s)) return dr2;
      
    }
    
  return null;
}
  
/**
 * Looks up code in text 0 of the MF2 list and returns text 1 parsed as a number, or -1 when no
 * entry matches.
 */
public static double getMeal(String code) {

  GRow grList = G.getList("MF2");
  int count = grList.count();
  for (int i = 0; i < count; i++) {
    
  	GRow gr = grList.getRow(i);
    if (gr.getText(0).equals(code)) return GUtil.str2num(gr.getText(1));
      
  }
  return -1;
}

/**
 * Reads the '~'-separated category codes from PRTDETSUBTOT. An empty list leaves gotSubTots false,
 * so no sub-totals are gathered.
 */
public void loadExpSubTotals() {
  
  int i = 0, catLen = 0;
  catSubExp = GUtil.getTokens(G.vars.getText("PRTDETSUBTOT"), '~');
  catLen = catSubExp.length;
  if(catLen == 0) return;
  
  gotSubTots = true; // detected sub-totals
  catSubDesc = new String[catLen];
  catSubTots = new double[catLen];
  for (i = 0; i < catLen; i++) {
    
    // Codes unknown to TccBase.exp keep a null description.
    TccExp te = TccBase.exp.get(catSubExp[i]);
    
    if (te != null) {// expense with that code exists
    	
      catSubDesc[i] = te.getDescription(); // store description
      
    }
    
    catSubTots[i] = 0; // init caculation arrays
  }
}

/**
 * Adds number 3 of the row to every category whose code equals the row's text 0. catSubExp must
 * already be loaded, which is why callers test gotSubTots first.
 */
public void calcSubTotals(GRow dr) {

  // check for proper expense category, accumulate tot
  int i = 0, catLen = 0;
  String expCode = dr.getText(0);
  
  for (i = 0; i < catSubExp.length; i++) {
  		
  	// If a code is listed twice, both entries receive the amount.
  	if (expCode.equals(catSubExp[i])) catSubTots[i] += dr.getNumber(3);
  	
  }
}

// start printing
public void print() {
  
  // Draws the built tables in section order. Each section sets the shared heading text, starts a
  // new page after an earlier section, and places tables through skipLines and indent.
  int maxLen = 0;
  int startBar = 3;
  int startHdr = startBar + 4;
  int startPrt = startHdr + 3;
  // Directions start below the address block. Example: with trAddrSumCnt_ = 13, startDir = 7 + 13
  // + 1 = 21.
  int startDir = startHdr + trAddrSumCnt_ + 1;
  boolean newPage = false;

  // A 60-line page with no top or bottom margins.
  PrintJob.setPageDepth(60);
  PrintJob.setTopMargin(0);
  PrintJob.setBottomMargin(0);
  PrintJob.setHeading(heading);
  PrintJob.setFooting(footing);
  
  // print transfer labels
  if(printOpt == TccSubP.TRN || printOpt == TccSubP.TRN_SUM || printOpt == TccSubP.TRN_SUM_DET) {
  
	  // Each positioned block first calls skipLines(-99) and then skips a fixed count; the bar,
	  // address, summary and directions are placed this way.
	  PrintJob.skipLines(-99);
	  PrintJob.setHeading(heading);
	  // The one heading table is shared by every section, so its text (heading, "|", section
	  // title) must be set before the page that uses it.
	  heading.cellData(1,1,1,1, new String[] {prtHeading+"|"+G.gs("TP1")});
	  
	  PrintJob.skipLines(HDR_DEPTH);
	  blank.draw();
	
	  PrintJob.indent(7);
	  PrintJob.skipLines(-99);
	  PrintJob.skipLines(startBar);
	  
	  trBarT.draw();
	  trBar.draw();
	
	  PrintJob.indent(2);
	  PrintJob.skipLines(-99);
	  PrintJob.skipLines(startHdr);
	  trAddr.draw();
	  
	  PrintJob.skipLines(-99);
	  PrintJob.skipLines(startHdr);
	  // Indent 49 puts the summary beside the address, which ends at 48: indent 2 plus widths 5
	  // and 41.
	  PrintJob.indent(49);
	  if(trSumm != null) trSumm.draw();
	  
	  //print certification
	  PrintJob.skipLines(-99);
	  PrintJob.skipLines(startDir);
	  PrintJob.indent(1);
	  if(trDirHdr != null) trDirHdr.draw();
	  PrintJob.skipLines(HDR_DEPTH);
	  // Directions are drawn one line table after another, with no gap between them.
	  for(int i=0; trDirs != null && i<trDirs.length; i++) {
	  	
	  	trDirs[i].draw();
	  	PrintJob.skipLines(0);
	  }
	  PrintJob.skipLines(HDR_DEPTH);
	  
		if(trRec != null) trRec.draw();
		PrintJob.skipLines(0);
		
		if(trRecs != null) {
	
			for(int i=0;i<trRecs.length;i++) {		
				if(trRecs[i] != null) {
				
					trRecs[i].draw();					
					PrintJob.skipLines(0);
				}
			}
		}
	  
	  // Later sections call PrintJob.newPage only when an earlier section has printed; exceptions
	  // thrown by newPage are ignored.
	  newPage = true;
  }
  
  //print summary
  if(printOpt == TccSubP.TRN_SUM || printOpt == TccSubP.TRN_SUM_DET || printOpt == TccSubP.SUM || printOpt == TccSubP.SUM_DET) {
    
    PrintJob.skipLines(-99);
    PrintJob.setHeading(heading);
	heading.cellData(1,1,1,1, new String[] {prtHeading+"|"+G.gs("EA65")});
    try{
    
    	if(newPage) PrintJob.newPage();
    } catch(Exception e) {}
  	
    PrintJob.indent(1);
    if(smGen != null) smGen.draw();
  
    PrintJob.skipLines(-99);
    // The totals box sits beside the class summary, which spans 46 from indent 1.
    PrintJob.indent(49);
    if(smTot != null) smTot.draw();
  
    PrintJob.indent(1);
    PrintJob.skipLines(HDR_DEPTH);
    if(smExp1 != null) smExp1.draw();
    
    PrintJob.skipLines(0);
    if(smExp1s != null) {
    
      for(int i=0;i<smExp1s.length;i++) {
        
      	// No null check is needed here because createSummaryExp fills every slot it allocates.
      	smExp1s[i].draw();
      	PrintJob.skipLines(0);
      	
      }
  	  
    }
    if(smTax1 != null) {
    	
    	PrintJob.skipLines(HDR_DEPTH);
    	smTax1.draw();
    }
    
    PrintJob.skipLines(0);
    // Tax lines are checked for null because parents or items without tax left empty slots.
    if(smTax1s != null) {
    
      for(int i=0; i<smTax1s.length; i++) {
        
      	if(smTax1s[i] != null) {
      		
      		smTax1s[i].draw();
      		PrintJob.skipLines(0);      	
      	}
      }
    }
    if(subTots != null) {
    	
    	PrintJob.skipLines(HDR_DEPTH);
    	subTots.draw();
    }
    
    if(smInfs != null) {
    	
    	PrintJob.skipLines(HDR_DEPTH);
    	for(int i=0; i<smInfs.length; i++) {
        
      		smInfs[i].draw();
      		PrintJob.skipLines(HDR_DEPTH);
    	}
    }
    
    newPage = true;
  }
  
  //print detail
  if(haveDet_ && (printOpt == TccSubP.TRN_SUM_DET || printOpt == TccSubP.SUM_DET)) {
    
    // The detail section prints only when a detail builder produced something and the option
    // includes detail.
    PrintJob.skipLines(-99);
    PrintJob.setHeading(heading);
	heading.cellData(1,1,1,1, new String[] {prtHeading+"|"+G.gs("EA66")});
    try{
    
    	if(newPage) PrintJob.newPage();
    } catch(Exception e) {}
    
    if(dtExp1 != null) dtExp1.draw();
    PrintJob.skipLines(0);
    
    if(dtExp1s != null) {
    	
      	for(int i=0; i<dtExp1s.length; i++) {
        
      		dtExp1s[i].draw();
      		PrintJob.skipLines(0);
  	  	}
      	PrintJob.skipLines(HDR_DEPTH);
    }
    
    if(dtExps != null) {
    
      for(int i=0; i<dtExps.length; i++) {
        
      	dtExps[i].draw();
      	PrintJob.skipLines(HDR_DEPTH);
      	
    	}
    }
    
    if(dtInfs != null) {
    
      for(int i=0; i<dtInfs.length; i++) {
        
      	dtInfs[i].draw();
      	PrintJob.skipLines(HDR_DEPTH);
      }
    }
  }
  
  // Ends the print job whichever sections were drawn.
  PrintJob.end();
}
  

// sort 
// find vat
private void getExpenseData() {
  
  // Scans every expense and item once. It sets gotTax and fInter, records transfer-receipt and
  // advance positions, and collects plug-in detail into expPrt_.
  int i, j, advCnt = 0;
  GRow itm = null;
  GRow dr = null;
  
  // Categories are loaded first so the summary builders can add to the totals.
  loadExpSubTotals();
  
  // setup prt row
  expPrt_ = new GRow("PRTDETAIL");
  // The list is sorted by field 2 before any position is recorded, so trrIndex and advIndex refer
  // to sorted positions.
  theExp_.sort(2, true); // sort data
    
  sprFoot = new GTable(1,1);
  sprFoot.setColWidth(new double[] {50});
  sprFoot.setFont(font12BI_);
  sprFoot.setOutline(0L);
  sprFoot.cellRef(1,1);
  sprFoot.cellData(1, 1, G.gs("NCD"));
  
  //Expense data loaded below
  for (i = 0; i < countP_; i++) {
  	
  	exp_ = theExp_.getRow(i);
	vatRow_ = exp_.getRow(103);
	
	if(vatRow_.count() > 0) gotTax = true;
	// OR keeps the flag true once any expense has a foreign currency code.
	fInter |= !exp_.getText(25).equals(uscode);
	
	// Expenses with text 16 equal to YES, ignoring case, are transfer receipts; their advIndex
	// entry {-1} keeps them out of the advance deduction loop.
	if(exp_.getText(16).equalsIgnoreCase(GUtil.YES))	{
	    	
		trrIndex[trrCount] = i;
		advIndex[i] = new int [1];
		advIndex[i][0] = -1;
	    trrCount++;
	
	} else if(TccBase.isAdvance(exp_.getText(0)) || exp_.getText(0).equals("ADC")){
		
		// For advances and ADC rows, advIndex holds the expense position and then one slot per
		// item.
		advCnt = 0;
		itm = exp_.getRow(46); // get ITEM
		int count1 = itm.count();
		
		advIndex[i] = new int [count1+1];
		advIndex[i][0] = i;
		
		// Example: items flagged [YES, NO, YES] at expense 4 give {4, 0, -1, 2} and add 2 to
		// advCount. This test is case-sensitive, unlike the one above.
		for (j = 0; j < count1; ++j) {
			
			dr = itm.getRow(j);
	      	
	      	if(dr.getText(16).equals(GUtil.YES)) {
	      		
	      		advIndex[i][j+1] = j;
	      		advCnt++;
	      		advCount++;
	      		
	      	} else {
	      		
	      		advIndex[i][j+1] = -1;
	      		advCnt++;
	      	}
	    } 
	}

	// Plug-ins are cached by expense code in the static expObj_, so every instance shares them. On
	// a miss, the class named by TccExp.getObject is loaded from exc.tea, and it is cached only if
	// the load succeeds.
	expCodeP_ = exp_.getText(0);
	teEB = (TeaExpBase) expObj_.get(expCodeP_);

	if (teEB == null) {
		
		TccExp te = TccBase.exp.get(expCodeP_);
		if(te != null) {
			String s = te.getObject();
			teEB = (TeaExpBase) TccBase.loadObject("exc.tea."+s);
	
			if (teEB != null) expObj_.put(expCodeP_, teEB);
		}
	}

	if(teEB != null) {
	  
	  // A parent's detail box is titled with its text 1; a null result adds no box.
	  printDetail_ = teEB.getPrintData(exp_);
	  if(printDetail_ != null) {

		 expDetail_ = new GRow();
		 expDetail_.setText(0, exp_.getText(1));
		 expDetail_.setObject(1, printDetail_);
		 expPrt_.addRow(expDetail_);
	  }
	}
	expItm_ = exp_.getRow(46); // get ITEM
	
	countC_ = expItm_.count();
	
	if(countC_ > 0) {

		itmCount += countC_;
		for (j = 0; j < countC_; ++j) {
			
			expItmRow_ = expItm_.getRow(j);
			vatRow_ = expItmRow_.getRow(103);
			if(vatRow_.count() > 0) gotTax = true;
			expCodeC_ = expItmRow_.getText(0);
		    
		    teEB = (TeaExpBase) expObj_.get(expCodeC_);
		    if (teEB == null) {
		    
		      TccExp te = TccBase.exp.get(expCodeC_);
			  if(te != null) {
			      String s = te.getObject();
			      teEB = (TeaExpBase) TccBase.loadObject("exc.tea."+s);
			      if (teEB != null) {
			      
			        expObj_.put(expCodeC_, teEB);
			      }
			  }
		  	}
		    
			if(teEB != null) {
			  
			  printDetail_ = teEB.getPrintData(expItmRow_);
			  if(printDetail_ != null) {
			   
				 // An item's box title is built from EA67 with the item's text 1 passed twice.
				 String[] itmText = new String[] {expItmRow_.getText(1), expItmRow_.getText(1)};
				 expDetail_ = new GRow();
				 expDetail_.setText(0, G.gss("EA67", itmText));
				 expDetail_.setObject(1, printDetail_);
				 expPrt_.addRow(expDetail_);
			  }
			}
		}
	}
  }
  
  // Needs both the foreign flag from TccBase and at least one foreign-currency expense.
  fInterNat = fForeign && fInter;
}

/**
 * Shortcut for non-item lines; item is false.
 */
private void printRecDataLine(int z, GTable tbLine, int[] expDAT, int[] expTYPE, GRow exp, Font expFont, int curIndex) {

  printRecDataLine(z, tbLine, expDAT, expTYPE, exp, expFont, false, curIndex);
}

/**
 * Fills one receipt line. Stripes follow the parity of z, word wrap is on so the depth from
 * calcLineDepth can be used, and the currency code comes from field curIndex.
 */
private void printRecDataLine(int z, GTable tbLine, int[] expDAT, int[] expTYPE, GRow exp, Font expFont, boolean item, int curIndex) {

  int colCnt = expDAT.length;


  // create output line
  tbLine.setOutlineColor((z%2 == 0)? COLOR_WHITE:COLOR_LTBLU);
  tbLine.setOutline(0L);
  tbLine.setBackground((z%2 == 0)? COLOR_WHITE:COLOR_LTBLU);
  tbLine.setFont(expFont);
  tbLine.setWordWrap(true);

  tbLine.cellRef(1, 1, 1, colCnt);
  for (int cl = 0; cl < colCnt; cl++) {

	  // Columns whose expDAT is 0 are left untouched as blank separators.
	  if(expDAT[cl] != 0) {
		  
		  if(expDAT[cl] == -99) {
		    
		    tbLine.setAlign(1, 3);
		    tbLine.cellRef(1, 1, cl+1, cl+1);
		    // The sequence number is shown 1-based: z = 0 prints "1)".
		    tbLine.cellData(1, cl+1, GUtil.format(z+1, 0)+")");
		    
		  } else	if (expTYPE[cl] == DATE) {
		    
		  	   String dte = WCDate.getMDY(exp.getNumber(expDAT[cl]));
		       tbLine.setAlign(0, 3);
		       tbLine.cellRef(1, 1, cl+1, cl+1);
		       tbLine.cellData(1, cl+1, dte);
		  
		  } else if (expTYPE[cl] == NUMBER) {
		    
		    tbLine.setAlign(1, 3);
		    tbLine.cellRef(1, 1, cl+1, cl+1);
		    tbLine.cellData(1, cl+1, G.format(exp.getNumber(expDAT[cl])));
		    
		  } else if(expTYPE[cl] == CURRENCY) {
		    
	  	    tbLine.setAlign(1, 3);
	  	    tbLine.cellRef(1, 1, cl+1, cl+1);
	  	    // CURRENCY takes its code from field curIndex: 5 for advances received, 25 for expense
	  	    // rows.
	  	    tbLine.cellData(1, cl+1, G.formatC(exp.getNumber(expDAT[cl]), exp.getText(curIndex)));
                  
	  	  } else if(expTYPE[cl] == DESCR) {
	 
	 		// Item descriptions are indented by three spaces.
	 		String desc = (item? "   ":"")+exp.getText(expDAT[cl]).trim();
	 		tbLine.setAlign(0, 3);
	 		tbLine.cellRef(1, 1, cl+1, cl+1);
	 		tbLine.cellData(1, cl+1, desc);
	 		
	 	  } else if(expTYPE[cl] == YESNO) {
		    
		    tbLine.setAlign(0, 3);
		    tbLine.cellRef(1, 1, cl+1, cl+1);
		    tbLine.cellData(1, cl+1, GYesNo.translateOut(exp.getText(expDAT[cl]).trim()));
		    
		  }else {
		    
		    tbLine.setAlign(0, 3);
		    tbLine.cellRef(1, 1, cl+1, cl+1);
		    tbLine.cellData(1, cl+1, exp.getText(expDAT[cl]).trim());
		  }
		}
	}
}

/**
 * sw true gives white and false gives light blue, applied to both the background and the outline
 * colour with no outline drawn, over the given cell range.
 */
private void colorPrintLine(GTable prtTbl, boolean sw, int startLine, int endLine, int startCol, int endCol) { 

	prtTbl.setBackground(sw? COLOR_WHITE:COLOR_LTBLU);
  	prtTbl.setOutlineColor(sw? COLOR_WHITE:COLOR_LTBLU);
  	prtTbl.setOutline(0L);
	prtTbl.cellRef(startLine, endLine,startCol,endCol);
} 

private void printExpDataLine(int z, GTable tbLine, int[] expDAT, int[] expTYPE, GRow exp, Font expFont) {

  printExpDataLine(z, tbLine, expDAT, expTYPE, exp, expFont, false);
}

/**
 * Fills one single-line summary or detail row. Word wrap is off and currency amounts always use
 * field 25 as their code.
 */
private void printExpDataLine(int z, GTable tbLine, int[] expDAT, int[] expTYPE, GRow exp, Font expFont, boolean item) {

  String acctName = "";
  String nore   = "";
  int colCnt = expDAT.length;


  boolean gotVAT, gotGST, gotHST, gotPST, gotGSX, gotQST, gotINV, prtTAX;
  String vatType, vatTypeAmt;
  gotVAT = gotGST = gotHST = gotPST = gotGSX = gotQST = gotINV  = prtTAX = false;

  // create output line
  tbLine.setOutlineColor((z%2 == 0)? COLOR_WHITE:COLOR_LTBLU);
  tbLine.setOutline(0L);
  tbLine.setBackground((z%2 == 0)? COLOR_WHITE:COLOR_LTBLU);
  tbLine.setFont(expFont);
  // With wrapping off, long text stays on the fixed HDR_DEPTH line.
  tbLine.setWordWrap(false);

  tbLine.cellRef(1, 1, 1, colCnt);
  for (int cl = 0; cl < colCnt; cl++) {

	  if(expDAT[cl] != 0) {
		  
		  if (expTYPE[cl] == TAX) {
	      
		      // Each tax row i is written to column cl + 2i + 1 as "(text 1) amount". The got
		      // flags are shared across the whole line, so only the first row of each tax type
		      // prints.
		      GRow vatRow = exp.getRow(103);
			  int count = vatRow.count();
			  for(int i=0; i<count; i++) {
	      
	        	GRow vatDetail = vatRow.getRow(i);
	        	vatType = vatDetail.getText(0);
	        	// Tax types other than the seven listed never set prtTAX, so they print nothing
	        	// but still use up a column position.
	        	if (vatType.equalsIgnoreCase("VAT") && !gotVAT) {
	        		
	        		gotVAT = true;
	        		prtTAX = true;
	        	}
	        	
	        	if (vatType.equalsIgnoreCase("GST") && !gotGST) {
	        		
	        		gotGST = true;
	        		prtTAX = true;
	        	}

	        	if (vatType.equalsIgnoreCase("HST") && !gotHST) {
	        		
	        		gotHST = true;
	        		prtTAX = true;
	        	}
	        	
	        	if (vatType.equalsIgnoreCase("PST") && !gotPST) {
	        		
	        		gotPST = true;
	        		prtTAX = true;
	        	}

	        	if (vatType.equalsIgnoreCase("GSX") && !gotGSX) {
	        		
	        		gotGSX = true;
	        		prtTAX = true;
	        	}

	        	if (vatType.equalsIgnoreCase("QST") && !gotQST) {
	        		
	        		gotQST = true;
	        		prtTAX = true;
	        	}

	        	if (vatType.equalsIgnoreCase("INV") && !gotINV) {
	        		
	        		gotINV = true;
	        		prtTAX = true;
	        	}
	        	
				if (prtTAX) {
				    
				    prtTAX = false;
				    // The amount is number 8 of the tax row, formatted in the expense's currency
				    // from field 25.
				    vatTypeAmt = "("+vatDetail.getText(1)+") "+G.formatC(vatDetail.getNumber(8), exp.getText(25));
				    tbLine.setAlign(1, 3);
				    // With the tax summary's 11 columns and cl = 6, tax rows 0, 1 and 2 go to
				    // columns 7, 9 and 11; row 3 would give 13 and is skipped.
				    int index = cl + 2*i + 1;
				    if (index > colCnt) continue;
				    tbLine.cellRef(1, 1, index, index);
				    tbLine.cellData(1, index, vatTypeAmt);
				}
			  }
			  
		  } else if (expTYPE[cl] == DATE) {
		    
		  	   String dte = WCDate.getMDY(exp.getNumber(expDAT[cl]));
		       tbLine.setAlign(0, 3);
		       tbLine.cellRef(1, 1, cl+1, cl+1);
		       tbLine.cellData(1, cl+1, dte);
		  
	  	  } else if(expTYPE[cl] == CURRENCY) {
		    
	  	    tbLine.setAlign(1, 3);
	  	    tbLine.cellRef(1, 1, cl+1, cl+1);
	  	    tbLine.cellData(1, cl+1, G.formatC(exp.getNumber(expDAT[cl]), exp.getText(25)));
                  
	  	  } else if (expTYPE[cl] == NUMBER) {
		    
		    tbLine.setAlign(1, 3);
		    tbLine.cellRef(1, 1, cl+1, cl+1);
		    tbLine.cellData(1, cl+1, G.format(exp.getNumber(expDAT[cl])));
		    
		  } else if(expTYPE[cl] == DESCR) {
		    
		    String desc = (item? "     ":"")+exp.getText(expDAT[cl]).trim();
		    tbLine.setAlign(0, 3);
		    tbLine.cellRef(1, 1, cl+1, cl+1);
		    tbLine.cellData(1, cl+1, desc);
		    
		  } else if(expTYPE[cl] == ACCT) {
		    
		    // Rules in order: use the default account text when the account is empty and a default
		    // exists, blank it when text 13 is NORE, and blank it unless claim text 35 is EXPENSE.
		    nore = exp.getText(13); // not reimbursable
		    acctName = exp.getText(expDAT[cl]);
		    acctName = (acctName.equals("") && !defAcctTxt.equals(""))? defAcctTxt:acctName; //default acct
		    
		    acctName = nore.equals("NORE")? "":acctName;
		    acctName = (!fAccounting.equals("EXPENSE"))? "":acctName;
		    tbLine.setAlign(0, 3);
		    tbLine.cellRef(1, 1, cl+1, cl+1);
		    tbLine.cellData(1, cl+1, acctName);
		    
		  } else if(expTYPE[cl] == YESNO) {
		    
		    tbLine.setAlign(0, 3);
		    tbLine.cellRef(1, 1, cl+1, cl+1);
		    tbLine.cellData(1, cl+1, GYesNo.translateOut(exp.getText(expDAT[cl]).trim()));
		    
		  }else {
		    
		    tbLine.setAlign(0, 3);
		    tbLine.cellRef(1, 1, cl+1, cl+1);
		    tbLine.cellData(1, cl+1, exp.getText(expDAT[cl]).trim());
		  }
		}
	}
}

  
/**
* Create table header
* @param tmpTBL
* @param tmpHDR
* @param tmpCWD
* @return column widths of the table
*/
private double[] createTableHeader(GTable tmpTBL, String[] tmpHDR, double[] tmpCWD) {

  return createTableHeader(tmpTBL, tmpHDR, tmpCWD, HDR_FONT);
}

/**
 * Builds a two-row header. Row 1 holds the title in the width tmpCWD[0]; row 2 holds the column
 * headings. It returns tmpCWD without its first entry, e.g. 9 widths from 10 entries, for the data
 * lines to reuse.
 */
private double[] createTableHeader(GTable tmpTBL, String[] tmpHDR, double[] tmpCWD, Font tmpFont) {

  int colCount = tmpHDR.length;
  int mod = 0;
  double addOne = 0;
  // colWD has one fewer entry than tmpHDR because entry 0 is the title, not a column.
  double[] colWD = new double[colCount-1];

  for (int c = 1; c < colCount; c++) {
  
  colWD[c-1] = tmpCWD[c];
    
  }

  tmpTBL.setColWidth(colWD); //Set width for missing first column
  tmpTBL.setBackground(G.COLOR_PANEL_BACKGROUND);
  tmpTBL.setAlign(2, 2);
  tmpTBL.setFont(HDR_FONT);
  tmpTBL.cellWD(1, 1, tmpCWD[0], 1);
  tmpTBL.cellRef(1, 1 ,1, 1);
  tmpTBL.cellData(1, 1, tmpHDR[0]);

  // Odd columns are headings with the panel background, outline 15 and one extra width unit. Even
  // columns are white separators with no outline.
  for (int c = 1; c < colCount; c++) {
  
    // The last column does not get the extra unit.
    addOne = (c != colCount-1)?1:0;
    //color alternating on separator only
    mod = c%2;
    switch(mod) {
    	
      case 0: // inter column border
      	
      	tmpTBL.setBackground(Color.white);
      	tmpTBL.setOutline(0L);
      	tmpTBL.setFont(tmpFont);
      	tmpTBL.cellRef(2, 2, c, c);
      	tmpTBL.cellData(2, c, tmpHDR[c]);
      	
      break;
      
      default: // column heading header
      
      	tmpTBL.setBackground(G.COLOR_PANEL_BACKGROUND);
      	tmpTBL.setOutline(15L);
      	tmpTBL.setFont(tmpFont);
      	tmpTBL.cellWD(2, c, tmpCWD[c]+addOne, 1);
      	tmpTBL.cellRef(2, 2, c, c);
      	tmpTBL.cellData(2, c, tmpHDR[c]);
      	
      break;
      }
    }
  
  // Resets the style so nothing drawn later on this table inherits header colours.
  tmpTBL.setBackground(Color.white); // reset later use
  tmpTBL.setOutline(0L);
  tmpTBL.setUnderline(false);
  return colWD;
}
  

/**
 * Calculates number of line in the field based on pixel length of string
 * divided by the number of characters per line.
 * @param pFont, font type
 * @param gTable, table name
 * @param colWidth, column width
 * @param lineText, str
 * @return number of lines in a cell
 */
private double calcLineDepth(Font pFont, GTable gTable, double colWidth, String lineText) {
  
  // Returns rows needed = round(text pixel width / (character width × (colWidth − 2) × zoom)), at
  // least 1. Example: 300 px against 7 × 26 × 1 = 182 gives 1.65, which rounds to 2 lines.
  double charw = PrintJob.getCharWidth();
  int pixLen = 0, charLen = 0, k = 0, sk = 0;
  String temp=" ", temp2=" ";
  fontMetric_ = GUtil.getFontMetrics(pFont);
  double depth = HDR_DEPTH; // default
  boolean wrapped = false;
  
  if (lineText == null) return depth;
  
  pixLen = fontMetric_.stringWidth(lineText); // length 
  charw = PrintJob.getCharWidth() * ((colWidth-2) * gTable.zoom_);
  pixLen = fontMetric_.stringWidth(lineText); // length 
  
  // number of lines to print, length/length
  depth = GUtil.str2num(GUtil.format((int)GUtil.round(pixLen/charw, 0), 0));
  // An empty or very short text rounds to 0 and is returned as 1; a null text returns HDR_DEPTH
  // earlier.
  return (depth == 0)?depth += 1:depth;

}

/**
 * Loads exc.tea plus the given name and asks it for its print data. A missing class or one that is
 * not a TccPrintInt prints a console message and returns null, which callers treat as no box.
 */
private String[][] loadAndRun(String pgmHdr) {

  String[][] pDet = null;
  
  try {
    
  	theObj_ =(TccPrintInt)TccBase.loadObject("exc.tea."+pgmHdr);
    
  	if(theObj_ == null) {
  	
  		System.out.println("TeaPrint: "+"Unable to load Object ("+pgmHdr+")");
  		
  	} else {
  	  
  	  pDet = theObj_.getPrintData();
  	  
  	}
  	
  } catch(ClassCastException e) {
   
    System.out.println("TeaPrint: "+"TccPrintInt Interface not implemented in ("+pgmHdr+")");
  
  }
  return pDet;
}

/**
 * Keeps, in order, the rows whose first field is not "0". Example: depths {"1", "0", "2"} give two
 * rows. The kept row arrays are the same objects as in the input.
 */
private String[][] trimArray(String[][] chkArr) {

  int y = 0;
  for (int i = 0; i < chkArr.length; i++) {
    
    if (!chkArr[i][0].equals("0")) y++;
    
  }
  
  String[][] newArr = new String[y][3]; 

  y = 0;
  for (int i = 0; i < chkArr.length; i++) {
    
  	if (!chkArr[i][0].equals("0")) {
  	  
  		newArr[y] = chkArr[i]; y++;
      
  	}
  }

  return newArr;
}


}
