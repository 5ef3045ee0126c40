package exc.tea;

import exc.client.GHost;
import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.com.GXDNumber;
import exc.com.WCDate;
import exc.com.WCUtil;
import exc.fe.FeProfile;
import exc.gx.G;
import exc.gx.GExr;
import exc.gx.GList;

import java.awt.Color;

public class TccAdvMon
{
  // Array of Line columns(grAccumFE)
  protected static final int ADV_TYPE      = 0;
  protected static final int ADV_KEY       = 1; //  = primary key for ADV tie to expense
  protected static final int ADV_DATE      = 2; //  - date ($ received)
  protected static final int ADV_AMT       = 3; //  - USD Amt advance
  protected static final int ADV_AMTHOME   = 4; //  - In Currency amount advance
  protected static final int ADV_AMTUSED   = 5; //  - Amount used in USD
  protected static final int ADV_EXRATE    = 6; //  - Exchange rate used
  protected static final int ADV_OPENNUM1  = 7; //  - Amt used for advances received prior to this one
  protected static final int ADV_CODE      = 8;

  protected static final int ADV_EXPREF     = 9; //  - See elements below
  /**
   * ADV_EXPREF_EXP and ADV_EXPREF_PRO are not line columns. They index the rows inside the row
   * held at ADV_EXPREF: 0 is the expense row and 1 is the profile row.
   */
  protected static final int ADV_EXPREF_EXP = 0; //  - Array of expense info with the following elements:
  protected static final int ADV_EXPREF_PRO = 1; // - Profile Row at time of transfer

  // Array of ADV_EXPREF columns
  protected static final int PRO_FIRST   = 0;
  protected static final int PRO_MIDDLE  = 1;
  protected static final int PRO_LAST    = 2;
  protected static final int PRO_USERID  = 3;
  protected static final int PRO_EMPNO   = 4;
  protected static final int PRO_UINFO   = 5;
  protected static final int PRO_XFRDATE = 6;
  protected static final int PRO_MAX     = 7;

  // Continue Line columns
  protected static final int ADV_CURCODE   = 10; //  - Currency code used 
  protected static final int ADV_CURRENCY  = 11; //  - Currency name
  protected static final int ADV_REFNUM    = 12; //  - Ref number for MADV
  protected static final int ADV_OPENTEXT1 = 13;
  protected static final int ADV_OPENTEXT2 = 14;
  protected static final int ADV_OPENTEXT3 = 15;
  protected static final int ADV_OPENTEXT4 = 16;
  protected static final int ADV_OPENTEXT5 = 17;
  protected static final int ADV_OPENTEXT6 = 18;
  protected static final int ADV_OPENNUM2  = 19;
  protected static final int ADV_OPENNUM3  = 20;
  protected static final int ADV_OPENNUM4  = 21; // Amount on file before Advance was received
  protected static final int ADV_OPENNUM5  = 22;
  protected static final int ADV_OPENNUM6  = 23;
  protected static final int ADV_OPENDATE1 = 24;
  protected static final int ADV_OPENDATE2 = 25;
  protected static final int ADV_RPTKEY        = 26; //  - Report key for this entry
  protected static final int ADV_LAST_USER     = 27; //  - User ID of last change
  protected static final int ADV_LAST_UPDATE   = 28; //  - Date of last update
  protected static final int ADV_XFER_USERID   = 29; //  - The xfer to user ID for ADVXFER calcs
  protected static final int ADV_PREFILL_LOCK  = 30; //  - Indicates there is pre-fill data for the associated entry
  protected static final int ADV_AMTUSEDPRIOR  = 31; //  - Amount used prior to this advance
  protected static final int ADV_AMTREMAIN     = 32; //  - Amount remaining
  protected static final int ADV_NODEIND       = 33; //  - Node indicator
  protected static final int ADV_PAYIND        = 34; //  - Pay indicator
  /**
   * Shares column 34 with ADV_PAYIND, so writing either name overwrites the other; the codes "Y",
   * "X", "XT", "XF" and "Z" all live in this one column.
   */
  protected static final int ADV_XFRIND        = 34; //  - Exfer indicator
  protected static final int ADV_EXPXFER       = 35; //  - Expense xfers
  protected static final int ADV_ADVDESC       = 36; //  - advance decription - used for both advance desc and exp type(prim. Cadv)
  protected static final int ADV_REPORTKEYS    = 37; //  - past reports against this advance
  // Macro for # of elements
  protected static final int ADV_MAXELEMENTS   = 38;

  // Indexes into expense array
  protected static final int ADV_EXP_CCNUM  = 83; // ( For display only )
  /**
   * Same column number as ADV_ADD_PFKEY, so an expense row and a prefill row keep the pre-fill key
   * in the same place.
   */
  protected static final int ADV_EXP_PFKEY  = 15; // Pre-Fill Key
  protected static final int ADV_EXP_ADVKEY = 115; // Advance Key

  // Indexes into prefill array
  protected static final int ADV_ADD_EXPCODE     =  0; // expCode
  protected static final int ADV_ADD_DESCR       =  1; // descr
  protected static final int ADV_ADD_DATE        =  2; // date
  protected static final int ADV_ADD_AMT         =  3; // amount
  protected static final int ADV_ADD_AMTHOME     =  4; // amt_home
  protected static final int ADV_ADD_PFKEY       = 15; // pf key 
  protected static final int ADV_ADD_CURCODE     = 25; // iso_code
  protected static final int ADV_ADD_CURRENCY    = 26; // currency_code
  protected static final int ADV_ADD_EXRATE      = 27; // pin
  protected static final int ADV_ADD_REFNUM      = 74; // vouchernum

  // Indexes into XFR array
  protected static final int ADV_XFER_DESCR   = 1;
  protected static final int ADV_XFER_UID     = 65;
  protected static final int ADV_XFER_PROFILE = 66;

  // Constants for NODES
  protected static final int NODE_SELECTED  = 0;
  protected static final int NODE_DATE      = 1; //  - Date
  protected static final int NODE_DESCR     = 2; //  - Desc       
  protected static final int NODE_AMT       = 3; //  - USD Amt advance
  protected static final int NODE_AMTHOME   = 4; //  - Amt advance in home currency
  protected static final int NODE_AMTUSED   = 5; //  - USD Amt Used
  protected static final int NODE_AMTREMAIN = 6; //  - Amt remaining
  protected static final int NODE_LEVEL     = 7; //  - Node level
  protected static final int NODE_OBJECT    = 8; //  - Single GRow of Advance
  protected static final int NODE_PAYIND    = 9; //  - Payment indicator
  /**
   * Shares index 9 with NODE_PAYIND, so both names read and write the same node cell.
   */
  protected static final int NODE_XFRIND    = 9; //  - Xfer indicator
  protected static final int NODE_NODES     = 10;

  // Constants for LIST ITEMS - used to pass info with GList
  protected static final int LIST_DATE   =   0; //  - Date
  protected static final int LIST_DESC   =   1; //  - Desc
  protected static final int LIST_AMT    =   2; //  - USD Amt advance
  protected static final int LIST_AMTH   =   3; //  - Amt advance in home currency
  protected static final int LIST_USED   =   4; //  - USD Amt Used
  protected static final int LIST_REMAIN =   5; //  - Amt remaining
  protected static final int LIST_SEL    =   6; //  - Selected for expense application
  protected static final int LIST_MAX    =   7; //  - Number of list items

  // variables used to prefill expenses
  protected static int    stackRowIdx_ = -1; // expense rows index
  private static GRow   itmStackRow_ = null; // expense parent row
  private static GRow   theItemRow_  = null; // items itemize grid
  private static GRow   theItemSave_ = null; // items itemize save
  private static GRow   advCopy_     = null;  // copy of advances

  protected static final String ADV_PAYCODES = "/CADV/MADV/PADV/";

  private GRow      grAccum     = null; 
  private GRow      grAccumFE   = null; 
  private GRow      grAccumADV  = null; 
  private GRow      grAccumPOST = null; 
  private GRow      grAccumEXP  = null; 
  private GRow      grAccumXFER = null; 
  private GRow      grAccumXFRD = null;
  private GRow      grXferFromProf = null; 
  private GRow      grExp = null; 
  private static GRow advMOD    = null; 
  private static GRow advRow_   = null; 
  private static GRow advForm_  = null; 
  private GRow      advLine     = null; 

  private boolean  convert = false;
  private GHost    host_ = null;
  private String   hostString_ = "";
  private GVector  countries_ = null;

  // Variables for working with Adv Main Form
  private double             viewDays_      = 90; // view max days
  private double             listDate_      = 90; // view default days


  private String []  teas = 
  {
    "exc.tea.TccExpense",
    "exc.tea.TccExpense1",
    "exc.tea.TccExpense2",
  };

  /**
   * Indexed by colour level from setListColors. Entries 2 and 3 are the same green, and 0, 5 and 6
   * are the same black.
   */
  private static final Object[][] lineColor =
  {
    {"0",Color.black.darker()},        // 0
    {"1",Color.blue.darker()},         // 1
    {"2",Color.green.darker().darker()},          // 2
    {"3",Color.green.darker().darker()},          // 3
    {"4",Color.red.darker()},          // 4
    {"5",Color.black.darker()},          // 5
    {"6",Color.black.darker()}          // 6
  };
  /**
   * One shared buffer, refilled and returned by every setListColors call.
   */
  private static Color[]             sa    = new Color[lineColor.length];


  public TccAdvMon(boolean c) 
  {
    convert = c;
    // advRow_ is static, so every instance shares it and each load replaces it.
    advRow_ = new GRow(ADV_MAXELEMENTS);
    loadPrefillAdvances();
    loadCountries();
    viewDays_  = G.vars.getNumber("D:ADVVIEW"); 
    // A zero or unset D:ADVVIEW means 90 days.
    viewDays_ = viewDays_ == 0 ? 90 : viewDays_;
  }

  // Advances: There are 3 different types of Advances ADVPOST(Original Advance), ADVXFRD(Advance Transfer 
  // from you user name), ADVXFER(Expense transfer you sent ex. PP0001) these are read from the 
  // Accum file(ADVPOST/ADVXFER/ADVXFRD). 
  // There are 3 different types of Advance Expenses: CADV (Default Cash Advance Code), 
  // MADV(Manually Entered Advances), PADV(Advances from an Advance Transfer) the MAOD is the 
  // amount remaining for the transaction.
  // 1. During Load CADV & MADV Advances amount used is zero, no prior Advances are possible.
  // 2. After the user has entered the advance (CADV = CA, MADV = MA)
  // 3. As the user enters the expenses we calculated the Amount Used on the Advance

  // set default prefill information
  private int loadPrefillAdvances()
  {
    return loadPrefillAdvances(null,false);
  }
  /**
   * Rebuilds advRow_ from an accum row: the profile's when xfr is false, otherwise xfrAccum. Each
   * ADVPOST with a nonzero balance becomes an ADVEXP prefill row carrying the used-prior amount
   * and a "~"-joined list of report keys. Returns the number of rows built.
   */
  private int loadPrefillAdvances(GRow xfrAccum, boolean xfr)
  {
    boolean     debug      = false;
    GRow        wrkRow1    = null;
    GRow        wrkRow2    = null;
    GRow        wrkRow3    = null;
    GRow        wrkRow4    = null;
    String      aKey       = "";
    String      rKeys      = "";
    boolean     gotCA      = false; // Cash Advance
    String      aDesc      = "";
    double      remain     = 0;
    double      total      = 0;
    double      used       = 0; // amount used by intermediate transactions
    int         x          = 0; 
    int         y          = 0; 
    int         z          = 0; 
    int         r          = 0; 
    advRow_ = new GRow(ADV_MAXELEMENTS);
    // Column 1 of the CADV and MADV rows of SYS_PAY gives the default descriptions used when an
    // advance has none.
    GRow  pay    = (GRow)G.getList("SYS_PAY").copy();
    String cadvTxt = pay.findRow(0,"CADV").getText(1);
    String madvTxt = pay.findRow(0,"MADV").getText(1);   
    // Use passed in Accum Row   
    grAccum = xfr ? xfrAccum : getProfileAccum();
    grAccum.sort(1,true); // sort by key
    if(debug)  dumpRows(grAccum,"grAccum loadPrefillAdvances");
    // Get the current key's relative accum's
    grAccumPOST = getAccumType(grAccum,"ADVPOST"); 
    grAccumPOST.setName("ADVPOST");
    grAccumEXP  = getAccumType(grAccum,"ADVEXP"); 
    grAccumEXP.setName("ADVEXP");
    grAccumXFER = getAccumType(grAccum,"ADVXFER");
    grAccumXFER.setName("ADVXFER");
    // Selects type "ADVXFERD" but names the list "ADVXFRD".
    grAccumXFRD = getAccumType(grAccum,"ADVXFERD");
    grAccumXFRD.setName("ADVXFRD");
    // try the big loop with the arrays of objects
    grAccumADV = new GRow("ADVANCES", 3); // 3 - node count
    grAccumADV.addRow(grAccumPOST);
    grAccumADV.addRow(grAccumEXP);
    grAccumADV.addRow(grAccumXFER);
      // to avoid drilling down in arrays I'm just going to create a single string of rkey's uses on associated
      // advances.  
     // First to the POST accum. If MADV the code zero the amt used
    for(x=0;x<grAccumPOST.count();x++)
    {
      rKeys = "";
      gotCA = false;
      used = 0;
      wrkRow1 = grAccumPOST.getRow(x);
      // gotCA is true for MADV posts. It selects the MADV default description below.
      gotCA = wrkRow1.getText(ADV_CODE).equals("MADV");
      aKey = wrkRow1.getText(ADV_KEY);
      total = wrkRow1.getNumber(ADV_AMTHOME);
      rKeys = wrkRow1.getText(ADV_RPTKEY)+"~"; // get the report if of the post, it will have a key for Xfrd 
       if(gotCA) used = 0;
      // EXPENSE
      for(y=0;y<grAccumEXP.count() ; y++)
      {
        wrkRow2 = grAccumEXP.getRow(y);
        if(wrkRow2.getText(ADV_KEY).equals(aKey))
        {
          used += wrkRow2.getNumber(ADV_AMTUSED);
          rKeys += wrkRow2.getText(ADV_RPTKEY)+"~"; 
        } 
      }
      // XFER
      for(z=0;z<grAccumXFER.count() ; z++)
      {
        wrkRow2 = grAccumXFER.getRow(z);
        if(wrkRow2.getText(ADV_KEY).equals(aKey))
        {
          used += wrkRow2.getNumber(ADV_AMTUSED);
          rKeys += wrkRow2.getText(ADV_RPTKEY)+"~";
        } 
      }
      // XFRD
      for(z=0;z<grAccumXFRD.count() ; z++)
      {
        wrkRow2 = grAccumXFRD.getRow(z);
        if(wrkRow2.getText(ADV_KEY).equals(aKey))
        { 
          used += wrkRow2.getNumber(ADV_AMTUSED);
          rKeys+=wrkRow2.getText(ADV_RPTKEY)+"~";
        } 
      }

      // Any nonzero balance is kept, including a negative one. The test is an exact double
      // comparison, with no rounding.
      if(total-used!=0)
      {
        // remove last separator
        rKeys=rKeys.trim();
        // rKeys always ends in "~", so this drops the last one; for example "R1~R2~" becomes
        // "R1~R2". When the string is just "~", r is 0 and it is kept.
        r = rKeys.length()-1;
        if(r>0) rKeys = rKeys.substring(0,r);  
        wrkRow3 = (GRow)wrkRow1.copy();
        // described added
        wrkRow4 = getEXPREFRow(wrkRow3.getRow(ADV_EXPREF),ADV_EXPREF_EXP);
        aDesc = wrkRow4.getText(ADV_ADD_DESCR);
        // An empty description falls back to the SYS_PAY text: MADV posts take madvTxt and all
        // other codes take cadvTxt.
        aDesc = !aDesc.equals("")?aDesc:gotCA?madvTxt:cadvTxt;
        wrkRow4.setText(ADV_ADD_DESCR,aDesc);
        
        wrkRow3.setNumber(ADV_AMTUSED,0); // this isn't set on the pre-fill row
        wrkRow3.setNumber(ADV_AMTREMAIN,total-used);
        wrkRow3.setNumber(ADV_AMTUSEDPRIOR,used);
        wrkRow3.setText(ADV_TYPE,"ADVEXP"); // change the type to expense
        wrkRow3.setText(ADV_NODEIND,"0");   // clear the node indicator
        wrkRow3.setText(ADV_PAYIND,"Y");    // set the payment indicator
        wrkRow3.setText(ADV_RPTKEY,"");     // clear report key
        wrkRow3.setText(ADV_REPORTKEYS,rKeys);  //set report keys
        wrkRow3.setText(ADV_ADVDESC,aDesc);
        advRow_.addRow(wrkRow3); 
      }
    } 
    if(debug)  dumpRows(advRow_,"advRow_ loadPrefillAdvances");
    return advRow_.count();
  }
  
  // Methods for ADVANCE PROCESSING
  protected String addAdv(GRow drAdv,String type) throws Exception
  {
    // Adds an already built advance row to ADVMOD. Returns the key, or "" when that key is already
    // in advRow_, the host copy, not ADVMOD.
    advMOD = getAdvMod();
    GRow        wrkRow      = (GRow)drAdv.copy();
    GRow        wrkRow2     = null;
    GRow        drAdvExp    = null;
    GRow        drAdvLine   = null;
    // get the new values for the sFForm business
    GRow        drExp      = getEXPREFRow(drAdv.getRow(ADV_EXPREF),ADV_EXPREF_EXP);
    String      key         = wrkRow.getText(ADV_KEY);
    String      desc        = drExp.getText(ADV_ADD_DESCR); 
    String      pKey        = drExp.getText(ADV_EXP_PFKEY);
    String      aKey        = drExp.getText(ADV_ADD_EXPCODE)+
                            GUtil.format(System.currentTimeMillis(),0); 
    // A row with a pre-fill key keeps its own key. Otherwise the key is the expense code plus the
    // clock in milliseconds; for example code "MADV" at 1234567 ms gives "MADV1234567".
    key                     = !pKey.equals("") ? key : aKey ;
    // Check to make sure there isn't a duplicate key
    for(int a=advRow_.count()-1;a>=0;a--)
    {
      drAdvExp = advRow_.getRow(a);
      aKey = drAdvExp.getText(ADV_KEY);
      if(aKey.equals(key)) return "";
    }
    wrkRow.setText(ADV_TYPE,type); // actually this one has been set upon entry with ADV_TYPE but
    
    wrkRow.setText(ADV_KEY,key);
    
    wrkRow.setText(ADV_NODEIND,"0"); // never processed/assigned
    wrkRow.setText(ADV_PAYIND,"Y"); // cuz this is the one we just typed add
    wrkRow.setText(ADV_ADVDESC,desc);
    
    advMOD.addRow(wrkRow);  // drAdv has the total advance info (used, remaining, date, amt)

    TeaStart.setAdvButton();
    return key;
  }
  // OK this is the list that was retrieved from the Host or that is ready to be posted to the Host
  // 
  public GRow getAdvRow(GRow advMod)
  {
    // With no form rows, returns advRow_ itself. Otherwise returns the form copy plus every host
    // row whose key the form lacks. Form rows win on a key match, and an MADV form row still typed
    // ADVPOST is retyped ADVEXP.
    boolean debug = false;
    if(advMod==null) return advRow_;
    advForm_ = (GRow)advMod.copy();
    GRow aRow = new GRow();
    GRow wrkRow1    = null;
    GRow wrkRow2    = null;
    String mType       = "";
    String mKey        = "";
    String aKey        = "";
    boolean gotIt      = false;
    int formCount = advForm_.count();
    // advMod = changes made on Advances form
    // advRow_ = Existing copy of Advances from host
    if(debug) { dumpRows(advRow_,"-------- advRow_  Start ------------ getAdvRow"); 
                dumpRows(advForm_,"-------- advForm_ Start ----------- getAdvRow"); 
                System.out.println("--------------------------"); 
    }
    for(int m=0;m<advRow_.count();m++)
    {
      wrkRow1 = advRow_.getRow(m);
      aKey = wrkRow1.getText(ADV_KEY);
      gotIt = false;
      for(int a=0;a<formCount;a++)
      {
        wrkRow2 = advForm_.getRow(a);
        mKey = wrkRow2.getText(ADV_KEY);
        mType = wrkRow2.getText(ADV_TYPE);
        if(debug) System.out.println(aKey+" - "+mKey);
        if(aKey.equals(mKey))
        {
          if(debug) System.out.println("--------------------------"); 
          gotIt = true;
          if(mKey.startsWith("MADV")&&mType.equals("ADVPOST"))
          {
            if(debug) System.out.println(mKey+" Changing ADV_TYPE from ADVPOST to ADVEXP"); 
            if(debug) System.out.println("--------------------------"); 
            wrkRow2.setText(ADV_TYPE,"ADVEXP");
          }
          break;  // changes don't matter so go to next key  --> NOT A REAL GOOD PROGRAMMING PRACTICE
        }
      }
      if(!gotIt) // row wasn't in advMod, so readd the existing one 
      {
        advForm_.addRow(wrkRow1);;
        if(debug)
        {
          System.out.println("--------------------------"); 
          System.out.println(aKey+" - "+ mKey+" <-----"); 
          System.out.println(); 
          dumpRows(advForm_,"-------- advForm_ !gotIt ----------- getAdvRow"); 
        }
      }
    }
    if(debug) dumpRows(advForm_,"-------- advForm_ alldone ----------- getAdvRow"); 
    return advForm_;
  }
  // OK we added an expense specifying an advance with a transfer OR the advance is no longer used
  //    <ADV><EXP>                - Advance Is used (Payment) type EXP
  //   <ADV><EXP><!ADVXFER>       - Advance Is used (Payment) type ADVXFER   
  //    <ADV><EXP><!ADVXFER></ADV> - Advance was deleted type ADV and EXP added
  //   </EXP<ADV><!ADVXFER>       - Advance was deleted type ADVPOST non-xfer
  protected GRow loadAdvAccum()
  {
    // Builds the accum rows to post from ADVMOD. Used ADVEXP rows are kept. Each ADVPOST yields a
    // START row with zero amounts, plus an ADVEXP if it was partly used. ADVXFR expenses then turn
    // matching ADVEXP rows into ADVXFER rows, or split off a new one. Every produced row is dated
    // today.
    boolean     debug      = false;
    GRow loadRow = new GRow();
    GRow        wrkProf     = null;
    GRow        wrkRow      = null;
    GRow        wrkRowz      = null;
    GRow        wrkRow1      = null;
    GRow        wrkRow2      = null;
    GRow        wrkRow3      = null;
    GRow        wrkRow4      = null;
    // amts
    String      type       = "";
    String      xferTo     = ""; 
    double      amtUsed    = 0;
    double      amtDiff    = 0;
    double      amtExp     = 0;
    GXDNumber   nn;
    int         decs       = 0;
    // Get prefill advances user entered = trans CADV for MADV
    advMOD = getAdvMod();
    grExp = G.data.getRow("EXP");
    // there are 6 possible cases
    // 1. Advance used and not again 
    // 2. Advance used dif amt in home curr (ADVEXP)
    // 3. Advance used and transferred (remove & create)
    // 4. Advance used and transferred partially dif amt in home curr (remove & create)
    // 5. ADVPOST with no usage
    // 6. ADVPOST with partial usage (set to start & create corrected ADVEXP)
    if(debug) dumpRows(advMOD,"--> advMOD");
    // build a list that might have additional rows then advid
    for(int a=0;a<advMOD.count();a++)
    {
      wrkRow1 = (GRow)advMOD.getRow(a).copy(); // CADV0099
      type = wrkRow1.getText(ADV_TYPE);
      amtUsed = wrkRow1.getNumber(ADV_AMTUSED);
      if(type.equals("ADVEXP")&&amtUsed!=0)
      {
        wrkRow1.setDate(ADV_DATE,G.today());
        loadRow.addRow(wrkRow1);
      }
       
      // We need to distinguish between cash and manual advances
      // No matter what CADV or MADV we want to set the txn to start 
      if(type.equals("ADVPOST"))
      {
        wrkRow2 = (GRow)wrkRow1.copy();
        wrkRow3 = getEXPREFRow(wrkRow2.getRow(ADV_EXPREF),ADV_EXPREF_EXP);
        wrkRow2.setDate(ADV_DATE,G.today());
        wrkRow2.setNumber(ADV_AMTUSED,0);
        wrkRow2.setNumber(ADV_AMTREMAIN,0);
        wrkRow2.setText(ADV_RPTKEY,"START");
        // MADV posts get an empty prefill lock; other codes are locked to the expense's pre-fill
        // key.
        wrkRow2.setText(ADV_PREFILL_LOCK,wrkRow2.getText(ADV_CODE).equals("MADV")?"":
                                         wrkRow3.getText(ADV_EXP_PFKEY));
        loadRow.addRow(wrkRow2);       
        // Uses > 0, unlike the != 0 test above, so a negative used amount on a post creates no
        // ADVEXP.
        if(amtUsed>0) // if amt used > 0, then add to ADVEXP for transfer 
        {
          wrkRow1.setText(ADV_TYPE,"ADVEXP"); // wrkRow1.text saved so we check for used amt = 0 in next loop
          wrkRow1.setDate(ADV_DATE,G.today());
          loadRow.addRow(wrkRow1);    
        }
      }
    }
    if(debug) dumpRows(loadRow,"--> loadRow - before looking for Advance Transfers");
    //
    for(int e=0;e<grExp.count();e++)
    {
      wrkRow1 = grExp.getRow(e);
      if(wrkRow1.getText(ADV_ADD_EXPCODE).equals("ADVXFR")) // we did an advance xfr so we need to create accums
      {
        // Decimal places come from the EXP grid's home-amount column, so rounding matches how
        // expenses are stored.
        nn = grExp.number(ADV_ADD_AMTHOME);
        decs = nn.getDecimal();
        amtExp = wrkRow1.getNumber(ADV_ADD_AMTHOME);
        //
        xferTo = wrkRow1.getText(ADV_XFER_UID);
        wrkProf = wrkRow1.getRow(ADV_XFER_PROFILE);
        // Stamps the transfer date on the profile row held by the expense itself, not on a copy.
        wrkProf.setDate(PRO_XFRDATE,G.today());
        // 
        wrkRow2 = loadRow.findRows(ADV_KEY,wrkRow1.getText(ADV_EXP_ADVKEY));  // ADJUST AMTS DOWN Undo the original transaction =2
        for(int t=0;t<wrkRow2.count();t++)
        {
          wrkRow3 = wrkRow2.getRow(t);  // assume first AMTUSED goes negative & ADVPOST 
          if(!wrkRow3.getText(ADV_TYPE).equals("ADVEXP")) continue; // don't bother w/ these
          amtUsed = wrkRow3.getNumber(ADV_AMTUSED);
          amtDiff = GUtil.round(amtUsed-amtExp,decs);
          // amtDiff is what stays on the ADVEXP after the transfer. For example, used 100.00 and
          // transfer 30.00 give 70.00. Zero or below means the whole row becomes the transfer.
          wrkRowz = new GRow();
          // if the = 0 then this was the only transaction else we created another ADVXFER for the remaining amt
          if(amtDiff>0)
          {
            // Split case: the ADVEXP keeps amtDiff, and ADV_AMTREMAIN temporarily carries the
            // transferred amount so the copy below can read it as its AMTUSED.
            wrkRow3.setNumber(ADV_AMTUSED,amtDiff); // update the amt used, now reduced
            wrkRow3.setNumber(ADV_AMTREMAIN,amtExp); // update the amt used, increase the amt remaining
            if(debug) dumpRows(loadRow,"--> after adjusting ADVEXP");
            wrkRow4 = (GRow)wrkRow3.copy();  // this is the row that is going to be changed to ADVXFER
            wrkRow4.setText(ADV_TYPE,"ADVXFER");
            wrkRow4.setDate(ADV_DATE,G.today()); // assume IMMEDIATE transfer
            // This is the transferred amount (30.00 in the example), taken from the value just
            // parked in ADV_AMTREMAIN.
            wrkRow4.setNumber(ADV_AMTUSED,wrkRow3.getNumber(ADV_AMTREMAIN)); // The amount of the expense transfered
            wrkRow4.setNumber(ADV_AMTREMAIN,0);
            wrkRow4.setText(ADV_XFER_USERID,xferTo);
            wrkRowz = new GRow();
            setEXPREFRow(wrkRowz,ADV_EXPREF_EXP,(GRow)wrkRow3.copy());
            setEXPREFRow(wrkRowz,ADV_EXPREF_PRO,wrkProf);
            wrkRow4.setRow(ADV_EXPREF,wrkRowz);

            loadRow.addRow(wrkRow4);
            if(debug) dumpRows(loadRow,"--> after adding ADVXFER");
          }
          else  // Expense transferred was the same amount as the original advance so change the ADVEXP to ADVXFER
          {
            // Whole-row case: the amounts are unchanged and only the type, date and recipient
            // change. The profile is written into the row's existing EXPREF row in place.
            wrkRowz = wrkRow3.getRow(ADV_EXPREF);
            wrkRow3.setText(ADV_TYPE,"ADVXFER");
            wrkRow3.setDate(ADV_DATE,G.today()); // assume IMMEDIATE transfer
            wrkRow3.setText(ADV_XFER_USERID,xferTo);
            setEXPREFRow(wrkRowz,ADV_EXPREF_PRO,wrkProf);
            if(debug) dumpRows(loadRow,"--> after changing and ADVEXP to ADVXFER");
          }
        }
      }
    }
    if(debug) dumpRows(loadRow,"--> loadAdvAccum - done");
    return loadRow;
  }

  // object manipulation reserved for use with object work
  public GRow getEXPREFRow(GRow advRow,int rowNum)
  {
    return advRow.getRow(rowNum);
  }

  /**
   * The profile slot (1) has any current entry at index 1 deleted before setRow; slot 0 is set
   * directly.
   */
  public void setEXPREFRow(GRow advRow, int rowNum, GRow drRow)
  {
    if(rowNum==1)
    {
      if(advRow.count()>1) advRow.delete(1);
    }
    advRow.setRow(rowNum, drRow); 
  }
  // collects the accum rows of the given type
  private GRow getAccumType(GRow accumRow, String type)
  {
    GRow wrkRow = new GRow();
    GRow accRow = null;
    for(int i=0;i<accumRow.count();i++)
    {
      accRow = accumRow.getRow(i);
      if(accRow.getText(ADV_TYPE).equals(type)) wrkRow.addRow(accRow);
    }
    // Each type list is re-sorted by column 2 (ADV_DATE), so the key sort on grAccum does not
    // carry into it.
    wrkRow.sort(2,true);
    return wrkRow;
  }

  protected String addAdvExp(GRow drExp) throws Exception
  { 
    // Creates an ADVPOST line in ADVMOD from an entered expense. A non-empty pre-fill key makes it
    // CADV, otherwise MADV. Returns the new key, or "" if an advance with the same pre-fill key
    // already exists.
    advMOD = getAdvMod();
    GRow        wrkRowz     = null;
    GRow        drAdvExp    = null;
    GRow        drAdvLine   = null;
    String      drPFKey     = "";
    GRow  pay    = (GRow)G.getList("SYS_PAY").copy();
    String cadvTxt = pay.findRow(0,"CADV").getText(1);
    String madvTxt = pay.findRow(0,"MADV").getText(1);  
    // Check to see if this is a cash advance. If so then find the current advance and get the key
    drPFKey = drExp.getText(ADV_EXP_PFKEY);
    // Check to see if it's already been added. Search backwards
    for(int a=advMOD.count()-1;!drPFKey.equals("")&&a>=0;a--)
    {
      drAdvExp = advMOD.getRow(a);
      drAdvLine = getEXPREFRow(drAdvExp.getRow(ADV_EXPREF),ADV_EXPREF_EXP);
      if(drAdvLine.getText(ADV_EXP_PFKEY).equals(drPFKey)) return "";
    }
    wrkRowz = new GRow();
    advLine = new GRow(ADV_MAXELEMENTS); // need all columns
    // get the new values for the sFForm business
    String      key         = drExp.getText(ADV_ADD_EXPCODE)+
                              GUtil.format(System.currentTimeMillis(),0);
    String      code        = !drExp.getText(ADV_EXP_PFKEY).equals("") ?
                              "CADV" : "MADV";
    String      desc        = !drExp.getText(ADV_EXP_PFKEY).equals("") ?
                              cadvTxt : madvTxt;                  
    // Writes the default description back into the caller's expense row, which is also stored as
    // the line's EXPREF expense.
    drExp.setText(ADV_ADD_DESCR,desc);                
    //build the drAdvance
    advLine.setText     (ADV_TYPE,"ADVPOST");
    advLine.setText     (ADV_KEY,key);
    advLine.setDate     (ADV_DATE,drExp.getDate(ADV_ADD_DATE));
    advLine.setNumber   (ADV_AMT,drExp.getNumber(ADV_ADD_AMT));
    advLine.setNumber   (ADV_AMTHOME,drExp.getNumber(ADV_ADD_AMTHOME));
    advLine.setNumber   (ADV_AMTUSED,0);
    advLine.setNumber   (ADV_EXRATE,drExp.getNumber(ADV_ADD_EXRATE));
    advLine.setText     (ADV_CODE,code);
    wrkRowz.setRow      (ADV_EXPREF_EXP,drExp);
    advLine.setRow      (ADV_EXPREF,wrkRowz);
    advLine.setText     (ADV_CURCODE,drExp.getText(ADV_ADD_CURCODE));  
    advLine.setText     (ADV_CURRENCY,drExp.getText(ADV_ADD_CURRENCY));        
    advLine.setText     (ADV_REFNUM,drExp.getText(ADV_ADD_REFNUM));
    // A new advance starts with the full home amount remaining and nothing used.
    advLine.setNumber   (ADV_AMTREMAIN,drExp.getNumber(ADV_ADD_AMTHOME));        
    advLine.setText     (ADV_ADVDESC,desc);
    advLine.setText     (ADV_NODEIND,"0");
    advLine.setText     (ADV_PAYIND,"Y");
    advMOD.addRow(advLine);

    TeaStart.setAdvButton();
    return key;
  }

  // OK we deleted an expense specifying an advance with a transfer OR the advance is no longer used
  //    <ADV><EXP>                - Advance Is used (Payment) type EXP
  //   <ADV><EXP>                 - Advance Is used (Payment) and delete all the ADVEXP greater than this
  //   <ADV><EXP><!ADVXFER></ADV> - Advance was deleted type ADV and set to 0 amt used an no date
  //   </EXP<ADV><!ADVXFER>        - remove the ADVM
  protected void deleteAdv(GRow drExp, boolean delAdvRow)
  {
    // Finds the advance an expense is tied to: CADV by the pre-fill key on its EXPREF expense,
    // other codes by ADV_KEY. Every EXP row linked to it is then removed and its home amount
    // handed back. If no advance matches, nothing changes.
    advMOD = getAdvMod();
    double remain = 0;
    double used = 0;
    double reclaim = 0;
    int a = -1;
    boolean gotAdv = false;
    String advKey = "";
    String expKey = "";
    GRow wrkRow = null;
    GRow drAdvExp = null;
    GRow drAdvLine = null;
    GRow drAppExp = null;
    GRow theExp = G.data.getRow("EXP");
    // Look for the advance that he expense or exp/xfer was applied to 
    // find the advance key that the item sound be tied to
    for(a=advMOD.count()-1;a>=0;a--)
    {
      drAdvLine = advMOD.getRow(a);
      drAdvExp = getEXPREFRow(drAdvLine.getRow(ADV_EXPREF),ADV_EXPREF_EXP);      
      advKey = drAdvLine.getText(ADV_KEY);
      used      = drAdvLine.getNumber(ADV_AMTUSED);
      remain    = drAdvLine.getNumber(ADV_AMTREMAIN);
      // If CADV then find by user entered keys, MADV find by key
      if((drAdvLine.getText(ADV_CODE).equals("CADV")?drAdvExp.getText(ADV_EXP_PFKEY).equals(drExp.getText(ADV_EXP_PFKEY)):
        advKey.equals(drExp.getText(ADV_KEY))))
      {      
        gotAdv = true;
        break;
      }
    }
    if(gotAdv) // found the adv being applied to
    {
      //remove all the expenses tied to the adv
      for(int e=theExp.count()-1;e>=0;e--)
      {
        drAppExp = theExp.getRow(e);
        expKey = drAppExp.getText(ADV_EXP_ADVKEY);
        if(expKey.equals(advKey))	
        {
          reclaim+= drAppExp.getNumber(ADV_ADD_AMTHOME);
          theExp.delete(e);
        }
      }
      // For example, used 80.00 and remain 20.00 with linked expenses of 30.00 and 50.00 become
      // used 0.00 and remain 100.00.
      drAdvLine.setNumber(ADV_AMTUSED,used-reclaim);
      drAdvLine.setNumber(ADV_AMTREMAIN,remain+reclaim);
      // if deleting an advance we need to clear
      if(delAdvRow) advMOD.delete(a);

      TeaStart.setAdvButton();
    }
  }  

  /**
   * Gives back to the advance the home amount of each itemized row in column 46, or of the expense
   * itself when there are none. A negative result is returned at once, and rows handled before it
   * keep their updates.
   */
  protected double removeExpAdv(GRow drExp)
  {
    advMOD = getAdvMod();
    double used     = 0;
    double remain   = 0;
    String adv_key  = "";
    GRow   drAdvs   = null;
    GXDNumber nn    = drExp.number(ADV_ADD_AMTHOME);
    int          decs     = nn.getDecimal();
    GRow wrkRows = drExp.getRow(46);
    GRow wrkRow  = null; 
    int wrkCount = wrkRows.count();
    boolean gotItmz = wrkCount>0;
    if(!gotItmz) wrkCount=1; // don't need to store in wrkRow(s), just use exp row
    for(int i=0;i<wrkCount;i++)
    {
      used = 0; // used == adv used
      remain = 0;
      wrkRow = gotItmz?wrkRows.getRow(i):drExp; 
      adv_key = wrkRow.getText(ADV_EXP_ADVKEY);
      if(!adv_key.equals("")) 
      {
        drAdvs = advMOD.findRows(ADV_KEY,adv_key);
        if(drAdvs.count()!=1) continue;
        if(drAdvs.count()==1) // should always be 1
        {
          advLine = drAdvs.getRow(0);
          used = advLine.getNumber(ADV_AMTUSED)-wrkRow.getNumber(ADV_ADD_AMTHOME);
          remain = advLine.getNumber(ADV_AMTREMAIN)+wrkRow.getNumber(ADV_ADD_AMTHOME);
        }
        if(remain >= 0)
        {
          advLine.setNumber(ADV_AMTUSED,used);
          advLine.setNumber(ADV_AMTREMAIN,remain);
        }  // else should this blow up ??
        else
        {
          return remain;
        }
      }
    }
    return 0;
  }

  /**
   * Only acts when exactly one advance has this key and the expense has no itemization; otherwise
   * it returns 0. remain is (home − used prior) − (other linked expenses + this one). For example,
   * 500 − 100 − (150 + 200) = 50. With applyAdv false it only reports remain.
   */
  protected double applyExpAdv(String adv_key, GRow drExp, boolean applyAdv, boolean isItemz)
  {
    advMOD = getAdvMod();
    int          rowIdx   =-1;
    double       totAdv   = 0;
    double       totPri   = 0;
    double       totRem   = 0;
    double       totExp   = 0;
    double       amtExp   = 0;
    double       used     = 0;
    double       remain   = 0;
  
    String       ccNum    = "";
    GRow         advLine  = null;
    GRow         wrkRow   = null;
    GRow         drAdvs   = advMOD.findRows(ADV_KEY,adv_key);
    GXDNumber    nn       = drExp.number(ADV_ADD_AMTHOME);
    int          decs     = nn.getDecimal();
    GRow         grItem   = drExp.getRow(46);
    boolean      hasI     = grItem.count()>0;
    if(drAdvs.count()==1 && !hasI)  // should always be 1 && no itemz
    {
      // drAdvs = changes to the Advance Advances
      // PROBLEM IS IF THERE ARE CHANGES THEN THEN WE HAVE PENDING CHANGES (START POST) AND OTHER SPECIAL CONDITIONS
      rowIdx = advMOD.findRowEqual(drAdvs.getRow(0));// this is our advance
      advLine = advMOD.getRow(rowIdx);
      wrkRow = getEXPREFRow(advLine.getRow(ADV_EXPREF),ADV_EXPREF_EXP);
      ccNum = wrkRow.getText(ADV_EXP_CCNUM);       
      // Set On Exp data for the advance expense connection
      String prevKey = drExp.getText(ADV_EXP_ADVKEY);
      drExp.setText(ADV_EXP_ADVKEY,adv_key);
            
      // advLine = Advance COPY i can do a total and the expense sum
      // try a new method only capture expenses applied to the selected to the selected advance
      totAdv     = advLine.getNumber(ADV_AMTHOME);
      totPri     = advLine.getNumber(ADV_AMTUSEDPRIOR);
      totRem     = GUtil.round(totAdv-totPri,decs);
      totExp     = getAdvUsed(adv_key,G.data.getRow("EXP"),drExp,isItemz);
      amtExp     = drExp.getNumber(ADV_ADD_AMTHOME);
      used       = GUtil.round(totExp+amtExp,decs);
      remain     = GUtil.round(totRem-used,decs);

      // check to make sure the advance can handle this expense
      if(remain >= 0 && applyAdv)
      {
        drExp.setText(ADV_EXP_CCNUM,ccNum);
        drExp.setText(ADV_EXP_ADVKEY,adv_key);
        advLine.setNumber(ADV_AMTUSED,used);
        advLine.setNumber(ADV_AMTREMAIN,remain);
      }  // else should this blow up ??
      else drExp.setText(ADV_EXP_ADVKEY,prevKey);
    }
    return remain;
  }

  protected void reCalcAdvances(GRow expExpSave, GRow expExpCur)
  {
    // Recomputes used and remaining for every advance referenced by the saved rows, or by the
    // current rows when the saved set is empty, as on delete. An advance whose result would go
    // negative is left unchanged.
    advMOD = getAdvMod(); 
    // If we are saved is empty, we're deleting
    GRow expExp = expExpSave.count()!=0?expExpSave:expExpCur;
    // Looks for expenses that relate to an advance and adjusts its calcs.
    int          countI   = expExp.count();
    int          rowIdx   = -1;
    int          decs     = 0;
    double       totAdv   = 0;
    double       totPri   = 0;
    double       totRem   = 0;
    double       totExp   = 0;
    double       used     = 0;
    double       remain   = 0;

    GRow         drItem   = null;
    GRow         advLine  = null;
    GRow         wrkRow   = null;
    GRow         drAdvs   = null;
    String       advKey   = "";
    String       ccNum    = "";

    for(int i=0;i<countI;i++)
    {
      drItem  = expExp.getRow(i);
      advKey = drItem.getText(ADV_EXP_ADVKEY);

      if(!advKey.equals(""))
      {
        drAdvs = advMOD.findRows(ADV_KEY,advKey);

        GXDNumber nn= drItem.number(ADV_ADD_AMTHOME);
        decs = nn.getDecimal();

        if(drAdvs.count()==1) // should always be 1
        {
          rowIdx = advMOD.findRowEqual(drAdvs.getRow(0));// this is our advance
          advLine = advMOD.getRow(rowIdx);
          wrkRow = getEXPREFRow(advLine.getRow(ADV_EXPREF),ADV_EXPREF_EXP);
          ccNum = wrkRow.getText(ADV_EXP_CCNUM);       

          totAdv     = advLine.getNumber(ADV_AMTHOME);
          totPri     = advLine.getNumber(ADV_AMTUSEDPRIOR);
          totRem     = GUtil.round(totAdv-totPri,decs);
          totExp     = getAdvUsed(advKey,G.data.getRow("EXP"),null,false);
          used       = totExp;
          remain     = GUtil.round(totRem-totExp,decs);
          if(remain>=0)
          {
            advLine.setNumber(ADV_AMTUSED,used);
            advLine.setNumber(ADV_AMTREMAIN,remain); 
          }
        }
      }
    }
  }

  /**
   * Sums the home amounts linked to adv_key across all expenses. An expense with itemizations
   * counts its items, not its own amount. thisExp is excluded so a caller adding it separately
   * does not count it twice.
   */
  protected double getAdvUsed(String adv_key, GRow allExps, GRow thisExp, boolean isItemz)
  {
    int    countE = allExps.count();
    int    countI = 0;
    GRow   expRow = null;
    GRow   itmRows= null;
    GRow   itmRow = null;
    double used = 0;

    for(int e=0;e<countE;e++)
    {
      expRow = allExps.getRow(e);
      // While itemizing, the expense being edited (stackRowIdx_) is read from the in-edit item
      // grid, not its stored column 46.
      itmRows = isItemz&&e==stackRowIdx_?theItemRow_:expRow.getRow(46); 
      countI = itmRows.count();
      if(countI>0) 
      {
        for(int i=0;i<countI;i++)
        {
          itmRow = itmRows.getRow(i);
          if(thisExp!=null&&thisExp.isEqual(itmRow)) continue;
          if(itmRow.getText(ADV_EXP_ADVKEY).equals(adv_key))	
          {
            used+= itmRow.getNumber(ADV_ADD_AMTHOME);
          }
        }
      }
      else
      {
        if(thisExp!=null&&thisExp.isEqual(expRow)) continue;
        if(expRow.getText(ADV_EXP_ADVKEY).equals(adv_key))	
        {
          used+= expRow.getNumber(ADV_ADD_AMTHOME);
        }
      }
    }
    return used;
  }

  protected GRow findAdvKey(String adv_key)
  {
    advMOD = getAdvMod();
    GRow drAdvs = advMOD.findRows(ADV_KEY,adv_key);
    return drAdvs.count()==1?drAdvs: null;
  }

  // Builds the pay list with the available advances appended
  protected String[][] buildPayList(TccExp te,GRow pay,boolean itemz,String cashText)
  {
  
    // Builds {text, key} pairs. In itemize mode only the cashText entries are kept; otherwise
    // every pay entry is kept. Each ADVMOD line with pay indicator "Y" is appended after them. The
    // array size must match these two counts.
    GRow  syspay = (GRow)G.getList("SYS_PAY").copy();
    String cadvTxt = syspay.findRow(0,"CADV").getText(1);
    String madvTxt = syspay.findRow(0,"MADV").getText(1);
    advMOD = getAdvMod();
    String[][]   payList = null;
    int a=0;
    int x=0;
    int y=0;
    int z=0;
    double r=0;
    double o=0;
    int p = te.paylist_.length;
    int v = advMOD==null?0:advMOD.count();
    String payLine = "";
    String payDesc = "";
    TccAdvListFE tccFE = (TccAdvListFE)G.createObject("exc.tea.TccAdvListFE");
    int dateIndx = tccFE.getAdvDate();
    for(a=0;a<v;a++)
    {
      advLine = advMOD.getRow(a);
      if(advLine.getText(ADV_PAYIND).equals("Y"))
      {
        z++;
      }
    }
    for(a=0;a<p&&itemz;a++)
    {
      if(te.paylist_[a].equals(cashText)) y++;
    }
    payList = new String[itemz?y+z:p+z][2];
    for(a=0;a<p;a++)
    {
      if(itemz&&!te.paylist_[a].equals(cashText)) continue;
      payList[x][0] = te.paylist_[a];
      payList[x][1] = "";
      x++;
    }
    // Find it in the pay list for Advances(first) and move past it
    for(a=0;a<v;a++)
    {
       advLine = advMOD.getRow(a);
       if(advLine.getText(ADV_PAYIND).equals("Y"))
       {
         r = advLine.getNumber(ADV_AMTREMAIN);  // remaining
         o = advLine.getNumber(ADV_AMTHOME); // orig
         payDesc = advLine.getText(ADV_ADVDESC);
         // The line reads "description : ", then the date and " - " when the list defines a date
         // column, then the remaining amount and the original in parentheses.
         payLine = !payDesc.equals("") ? payDesc+" : " :
                         advLine.getText(ADV_CODE).equals("CADV") ?
                         cadvTxt+" : " : madvTxt+" : ";
         if(dateIndx!=-1)
         {
           payLine+= WCDate.getMDY(advLine.getDate(dateIndx))+ " - ";
         } 
         payLine+= G.formatC(r)+" ("+G.formatC(o)+")";
         // An advance with nothing remaining still takes a slot, with empty text and key.
         payList[x][0] = r==0?"":payLine;
         payList[x][1] = r==0?"":advLine.getText(ADV_KEY);
         x++;
      }
    }
    return payList;
  }

  /**
   * Collects ADVPOST lines whose code is anything other than CADV, in reverse ADVMOD order. Uses
   * the live ADVMOD while creating, otherwise the stored ADVMOD row.
   */
  protected GRow getCashAdvances()
  {
    advMOD = ( GUtil.isCreating() ? getAdvMod() : G.data.getRow("ADVMOD")); 
    String   totalBy = G.data.getRow("CLM").getText(0); 
    GRow drAdvRow = null;
    GRow drCashAdv = new GRow();
    GRow drExp= null;
    for(int a=advMOD.count()-1;a>=0;a--)
    {
      drAdvRow = advMOD.getRow(a);
      if(!drAdvRow.getText(ADV_CODE).equals("CADV")&&drAdvRow.getText(ADV_TYPE).equals("ADVPOST"))
      {
       drCashAdv.addRow(drAdvRow);
      }
    }
    return drCashAdv;
  }
  
  // Contruct Objects/GRows used for Nodes 
  protected GRow addNode(String sel,int level,String descr,Object o,String selected)
  {
     // descr is "date^descr^amt^amthome^used^remain". Without '^' only the date is set; with any
     // '^' all six parts must be present.
     String[] s    = GUtil.getTokens(descr,'^');
     GRow grNode   = new GRow();
     grNode.setText  (NODE_SELECTED ,sel);
     grNode.setText  (NODE_DATE     ,s[0]);
     if(s.length>1)
     {
       grNode.setText  (NODE_DESCR    ,s[1]);
       grNode.setText  (NODE_AMT      ,s[2]);
       grNode.setText  (NODE_AMTHOME  ,s[3]);
       grNode.setText  (NODE_AMTUSED  ,s[4]);
       grNode.setText  (NODE_AMTREMAIN,s[5]);
     }  
     grNode.setNumber(NODE_LEVEL    ,level);
     grNode.setObject(NODE_OBJECT   ,o);
     grNode.setText  (NODE_PAYIND   ,selected);
    return grNode;
  }

  protected void setListDate(double listDate)
  {
    listDate_ = listDate;
  }

  protected double getListDate()
  {
    return listDate_;
  }

  // Sets the line colors for the list row matching the given text
  protected static Color[] setListColors(GList lst, String[] text)
  {
    // Colours one list line from the node whose description equals text[1]. The returned array is
    // the shared static sa, so each call overwrites what earlier callers received.
    GRow drNode = null;
    GRow drObj  = null;
// color selected rows
    String s = text[0].trim();
    String[] s0 = GUtil.getTokens(s,'`');
    String s1 = text[1].trim();
    String s2 = "";
    String[] s3 = null;
    Color c = null;
    boolean b = true;
    int j = 0;
    int level1 = 0;
    int level2 = 0;
    
    int i =0;
    for(i=0;i<lst.count();i++)
    {
      drNode = (GRow)lst.getObject(i);
      s2 = drNode.getText(TccBase.adv.NODE_DESCR).trim();
      if(!s2.equals(s1)) continue;
      level1 = (int)drNode.getNumber(TccBase.adv.NODE_LEVEL);
      if(level1 == 1)
      {
        drObj = (GRow)drNode.getObject(TccBase.adv.NODE_OBJECT);
        // The advance's remaining balance picks the colour level. Zero remaining gives level 2
        // (green) for every column. Otherwise level1 keeps the node level and level2 becomes 4
        // (red), so only the remaining-amount column turns red.
        level1 = drObj.getNumber(TccBase.adv.ADV_AMTREMAIN)==0 ?
        level1 = 2 : level1;
        level2 = drObj.getNumber(TccBase.adv.ADV_AMTREMAIN)==0 ?
        level2 = 2 : 4;
      }
      break;
    }
    // If no level-1 node matches text[1], both levels stay 0 and every column is black. Any level
    // used must be 0 to 6, the size of lineColor.
    sa[0]  = (Color)lineColor[level1][1]; // 0
    sa[1]  = (Color)lineColor[level1][1]; // 1
    sa[2]  = (Color)lineColor[level1][1]; // 2
    sa[3]  = (Color)lineColor[level1][1]; // 3
    sa[4]  = (Color)lineColor[level1][1]; // 4
    sa[5]  = (Color)lineColor[level2][1]; // 5
    sa[6]  = (Color)lineColor[level1][1]; // 6
    return sa;
  }

  protected void reloadPayList()
  {
    
    // Class names missing from G.getObject, or with no current expense, are skipped.
    for(int t=0;t<teas.length;t++)
    {
      TccExpense tea = (TccExpense)G.getObject(teas[t]);
      if(tea!=null)
      {
         TccExp te = tea.getExp(); 
         if(te!=null) tea.loadAdvPaylist(te);
      }
    }
  }
  
  public boolean gotAdv()
  {
    advMOD = G.data.getRow("ADVMOD");
    return advMOD.count()>0;
  }
  
  public boolean isAdvPayCode(String payCode)
  {
    // A substring search of the slash-delimited list.
    return ADV_PAYCODES.indexOf(payCode)!=-1;
  }
  
  public boolean isAdv(GRow drExp)
  {
    // Column 21 of an expense holds its pay code. An advance expense needs an advance pay code and
    // a linked advance key.
    String payCode = drExp.getText(21);
    boolean gotAdv = true;
    gotAdv&= payCode!=null;
    gotAdv&= !payCode.equals("");
    gotAdv&= ADV_PAYCODES.indexOf(payCode)!=-1; 
    gotAdv&= !drExp.getText(ADV_EXP_ADVKEY).equals("");
    return gotAdv;
  }
  
  public boolean isAdvPayCode(GRow drExp)
  {
    String payCode = drExp.getText(21);
    boolean gotAdvCode = true;
    gotAdvCode&= payCode!=null;
    gotAdvCode&= !payCode.equals("");
    gotAdvCode&= ADV_PAYCODES.indexOf(payCode)!=-1; 
    return gotAdvCode; 
  } 
  
  public GRow getProfileAccum()
  {
    return getProfileAccum(G.data.getRow("PROFILE"));
  }

  public GRow getProfileAccum(GRow gr)
  {
    // Part 7 of the profile holds the accum row.
    return FeProfile.getPart(gr,7).getRow("ACCUM");
  }

  /**
   * True when advKey is empty, or when some itemized row carries that key.
   */
  protected boolean checkAdvItemz(GRow stackRow,GRow theItemize, String advKey)
  {
    boolean isOK = true;
    int    countI = 0;
    GRow   itmRow = null;
    String advKeyP = advKey;
    String advKeyC = "";
    if(!advKeyP.equals(""))
    {
      isOK = false;
      countI = theItemize.count();
      for(int i=0;i<countI;i++)
      {
        itmRow = theItemize.getRow(i);
        advKeyC = itmRow.getText(ADV_EXP_ADVKEY);
        if(advKeyC.equals(advKeyP))
        {
          isOK = true;
          break;
        }
      } 
    }
    return isOK;
  }

  /**
   * Builds the front-end advance list from the ADVPOST rows. Each copy gets the total used, the
   * remaining balance, the matched expense and transfer rows in ADV_EXPXFER, and a pay indicator.
   * loadPrefillAdvances must have run first so the grAccum* lists are set.
   */
  public GRow getAdvListFE(double vDays)
  {
    boolean debug = false;
    String         logInID      = G.data.getRow("PROFILE").getText(PRO_USERID);
    String         advCode      = "";
    String         advRef       = "";
    String         advVen       = "";
    String         advDesc      = "";
    String         aKey         = "";
    String         xferID       = "";
    GRow           wrkRow       = null;
    GRow           wrkRow1      = null;
    GRow           wrkRow2      = null;
    GRow           advExp       = null;
    GRow           wrkRow3      = null;
    GRow           wrkRow4      = null;
    GRow           wrkRowX      = null;
    boolean        gotXfr      = false; // if xported to a different user ID
    boolean        gotXfd      = false; // if xported from a different user ID
    boolean        frmXfd      = false; // if xported from a different user ID
    double         tDate        = G.today()-vDays;
    int            x            = 0; 
    int            y            = 0; 
    int            z            = 0; 
    double         total        = 0;
    double         used         = 0; // amount used by intermediate transactions
    double         remain       = 0;
    grAccumFE               = new GRow();
    if(debug) System.out.println("----------------------------------------------------------------------");
    for(x=0;x<grAccumPOST.count(); x++)   // Loop through Posts
    {
      used = 0;
      wrkRow1 = grAccumPOST.getRow(x);
      if(debug) dumpLine(wrkRow1);
      aKey = wrkRow1.getText(ADV_KEY);
      total = wrkRow1.getNumber(ADV_AMTHOME);
      advCode = wrkRow1.getText(ADV_CODE);
      advExp = getEXPREFRow(wrkRow1.getRow(ADV_EXPREF),ADV_EXPREF_EXP);
      advRef = wrkRow1.getText(ADV_REFNUM);
      wrkRow3 = new GRow();
      xferID = wrkRow1.getText(ADV_XFER_USERID);
      // Non-short-circuit & on booleans gives the same result as &&. This is true only when the
      // post carries a transfer user ID other than the logged-in user.
      frmXfd = !xferID.equals("")&!xferID.equals(logInID);
      // ** EXPENSES **
      for(y=0;y<grAccumEXP.count() ; y++)  // Loop through Expenses
      { 
        wrkRow2 = grAccumEXP.getRow(y);
        if(wrkRow2.getText(ADV_KEY).equals(aKey))  // Did we match PK's
        {
          if(debug) dumpLine(wrkRow2);
          used += wrkRow2.getNumber(ADV_AMTUSED);
          wrkRow3.addRow((GRow)wrkRow2.copy()); // add the exp to the expense row list of the modified advance row
        } 
      }
      // ** TRANSFER FROM **
      gotXfr = false;
      for(z=0;z<grAccumXFER.count() ; z++)  // Loop through Transfers
      {
        wrkRow2 = grAccumXFER.getRow(z);
        if(wrkRow2.getText(ADV_KEY).equals(aKey))
        {
          if(debug) dumpLine(wrkRow2);
          gotXfr = true;
          used += wrkRow2.getNumber(ADV_AMTUSED);
          wrkRowX = (GRow)wrkRow2.copy();
          wrkRowX.setText(ADV_PAYIND,"Y"); // mark a payment
          wrkRow3.addRow(wrkRowX); // right now just mark as done            
          // Every ADVXFER row with this key is added to used and listed.
        } 
      }
      // ** TRANSFER TO **
      gotXfd = false;
      for(z=0;z<grAccumXFRD.count() ; z++)  // Loop through Transfers
      {
        wrkRow2 = grAccumXFRD.getRow(z);
        if(wrkRow2.getText(ADV_KEY).equals(aKey))
        {
          if(debug) dumpLine(wrkRow2);
          gotXfd = true;
          used += wrkRow2.getNumber(ADV_AMTUSED);
          wrkRowX = (GRow)wrkRow2.copy();
          wrkRowX.setText(ADV_PAYIND,"X"); // mark as xfrd
          wrkRow3.addRow(wrkRowX); // right now just mark as done          
          // Every matching transfer-received row counts, as above.
        } 
      }
      //if date is older than viewDays and fully used then remove from the list
      if(wrkRow1.getDate(ADV_DATE)<tDate&&total-used==0) continue;
      advDesc = advExp.getText(ADV_ADD_DESCR);
      if(advDesc.equals(""))
      {
        advDesc = G.gs("XADV");
        advExp.setText(ADV_ADD_DESCR,advDesc);
      }
      advVen = advExp.getText(22);
      advVen = advCode.equals("CADV")&&!advVen.equals("")?" ("+advVen+")":advVen;
      advVen = advCode.equals("MADV")&&!advRef.equals("")?" ("+advRef+")":advVen;  
      advDesc = advDesc+advVen;
      wrkRow4 = (GRow)wrkRow1.copy();
      setEXPREFRow(wrkRow4,ADV_EXPREF_EXP,(GRow)advExp.copy());
      wrkRow4.setText(ADV_ADVDESC,advDesc); // update the description advDesc or venDesc
      wrkRow4.setNumber(ADV_AMTUSED,used);
      wrkRow4.setRow(ADV_EXPXFER,wrkRow3);
      wrkRow4.setNumber(ADV_AMTREMAIN,total-used);
      wrkRow4.setText(ADV_NODEIND,"0"); // clear the node indicator
      // Precedence: "Y" if this user sent a transfer, else "XT" if a transfer was received, else
      // "XF" if the post came from another user ID, else "Z".
      wrkRow4.setText(ADV_PAYIND,gotXfr?"Y":gotXfd?"XT":frmXfd?"XF":"Z");
      grAccumFE.addRow(wrkRow4);
      if(debug) System.out.println("----------------------------------------------------------------------");
    } 
    return grAccumFE;
  }

  // This creates  dummy expense row that original creator can use to process an advxfr
  protected GRow createAdvAccumXfer(GRow xfrRow)
  {
    // For each ADVXFER under the selected advance, makes an ADVPOST for the receiving user. Its
    // amount and home amount equal the transferred amount, nothing is used, it is marked START,
    // and it carries the sender's profile. The advance's own EXPREF row is changed in place.
    GRow xfProf = getXferFromProfile();
    GRow advRow = (GRow)xfrRow.getObject(NODE_OBJECT);
    GRow advRows = advRow.getRow(ADV_EXPXFER);
    GRow wrkRow    = null;
    GRow wrkRowz    = null;
    GRow wrkRow1    = null;
    GRow wrkRow2    = null;
    GRow wrkRow3    = null;
    GRow wrkRow4    = null; 
    GRow accum      = new GRow();

    GRow  pay    = (GRow)G.getList("SYS_PAY").copy();
    String cadvTxt = pay.findRow(0,"CADV").getText(1);
    String madvTxt = pay.findRow(0,"MADV").getText(1);
    
    String idFrm = xfProf.getText(PRO_USERID);
    String idTo = "";
    String aDesc = "";
    for(int a=0;a<advRows.count();a++)
    {
      wrkRow1 = advRows.getRow(a);
      if(wrkRow1.getText(ADV_TYPE).equals("ADVXFER"))
      {
        wrkRow2 = (GRow)wrkRow1.copy();
        wrkRowz = advRow.getRow(ADV_EXPREF);
        wrkRow3 = getEXPREFRow(wrkRowz,ADV_EXPREF_EXP);
        aDesc = wrkRow3.getText(ADV_ADD_DESCR);
        aDesc = !aDesc.equals("")?aDesc:madvTxt;
        wrkRow3.setText(ADV_ADD_DESCR,aDesc);
        wrkRow3.setText(ADV_XFER_UID,idFrm);
        setEXPREFRow(wrkRowz,ADV_EXPREF_EXP,wrkRow3);
        setEXPREFRow(wrkRowz,ADV_EXPREF_PRO,createXferFromProfile(xfProf));
        wrkRow2.setText(ADV_TYPE,"ADVPOST");
        wrkRow2.setDate(ADV_DATE,G.today());
        wrkRow2.setNumber(ADV_AMT,wrkRow1.getNumber(ADV_AMTUSED));
        wrkRow2.setNumber(ADV_AMTHOME,wrkRow1.getNumber(ADV_AMTUSED));
        wrkRow2.setNumber(ADV_AMTUSED,0);
        wrkRow2.setRow(ADV_EXPREF,wrkRowz);
        wrkRow2.setText(ADV_RPTKEY,"START");
        wrkRow2.setText(ADV_XFER_USERID,idFrm);
        accum.addRow(wrkRow2);
        String xx = "XX";
      }
    }
    return accum;
  }

  protected GRow createXferFromProfile(GRow profile)
  {
    // The source profile must use the same PRO_* column layout.
    GRow fromProfile = new GRow(PRO_MAX);
    fromProfile.setText(PRO_FIRST,    profile.getText(PRO_FIRST));
    fromProfile.setText(PRO_MIDDLE,   profile.getText(PRO_MIDDLE));
    fromProfile.setText(PRO_LAST,     profile.getText(PRO_LAST)); 
    fromProfile.setText(PRO_USERID,   profile.getText(PRO_USERID));
    fromProfile.setText(PRO_EMPNO,    profile.getText(PRO_EMPNO));
    fromProfile.setText(PRO_UINFO,    ""); // optional
    fromProfile.setDate(PRO_XFRDATE,  G.today());
    return fromProfile;
  }
  
  // Looks up a user on the host by employee number
  protected String getHostEmpId(String empno)
  {
    // Looks up an employee number on the host, keeps only matches in this CTYID (result column 4),
    // and caches the first as the transfer profile. Returns its user ID, or text starting
    // "ERROR^".
    String rcTxt = "";
    int    rc    = 0;
    host_ = G.getHost();
    String cty = G.vars.getText("CTYID");
    String emp_ = G.vars.getText("SYS@EMP");
    String ser_ = G.vars.getText("SYS@DRF_EMPNO");
    ser_ = ser_.length()==0? G.vars.getText("SYS@EMPNO"): ser_;
    // Check to see if self
    if(G.data.getRow("USER").getText(1).equalsIgnoreCase(empno)&&
     cty.equals(G.vars.getText("CTYID")))
    { 
      return "ERROR^"+"You can not process your own forms.";
    }  
    rc = host_.dirSearch(
      "empno",empno, 50,
              new String[] { "firstname","middleinit","lastname","userid","ctyid"});
    if(rc!=0) rcTxt ="ERROR^"+host_.getText();
    else
    { 
      // This holds the whole result list until line 1331 replaces it with the first row. On a
      // failed search the previous profile stays.
      grXferFromProf = (GRow)host_.getResult("rows"); 
      int cnt = grXferFromProf.count();
      if(cnt>0) // remove users outside cty
      {
        for(int i = cnt-1 ;i>=0; i--)
        {
           if(!(grXferFromProf.getRow(i)).getText(4).equals(cty)) grXferFromProf.delete(i);
        }
        cnt = grXferFromProf.count();
      } 
      if(cnt==0)
      { 
        String se[] = { emp_,ser_,empno };
        rcTxt = "ERROR^"+ G.gss_("NEF",se);
      } 
      else 
      {
        grXferFromProf = grXferFromProf.getRow(0);
        rcTxt = grXferFromProf.getText(PRO_USERID);
      } 
    }
    return rcTxt;
  }
  
  protected GRow getXferFromProfile()
  {
    return grXferFromProf;
  }
  
  protected double getViewDays() 
  {
    return viewDays_;
  }

  protected boolean[] getCCPD(boolean[] ccpd)
  {
    // The array must hold at least five entries. Only posting to the accumulator is enabled.
    ccpd[0] = false;                   // 0 - Allow Credit Cards
    ccpd[1] = false;                   // 1 - Allow Prefill Xaction
    ccpd[2] = false;                   // 2 - Allow partial payments
    ccpd[3] = true;                    // 3 - Post to accumulator
    ccpd[4] = false;                   // 4 - Allow transfer to other
    return ccpd;
  }  
  /**
   * If several ADVXFER rows exist, the last one's profile user ID is returned.
   */
  protected String getXferToId(GRow xfrRow)
  {
    GRow advRow = (GRow)xfrRow.getObject(NODE_OBJECT);
    GRow advRows = advRow.getRow(ADV_EXPXFER);
    GRow wrkRow1    = null;
    GRow wrkRow2    = null;
    String xfrToId = "";
    for(int a=0;a<advRows.count();a++)
    {
      wrkRow1 = advRows.getRow(a);
      if(wrkRow1.getText(ADV_TYPE).equals("ADVXFER"))
      {
        wrkRow2 = getEXPREFRow(wrkRow1.getRow(ADV_EXPREF),ADV_EXPREF_PRO);
        xfrToId = wrkRow2.getText(PRO_USERID);
      }
    }
    return xfrToId;
  }  

  /**
   * Writes the recipient's accum, then reloads the sender's, but only if the write succeeded.
   * Nonzero means failure, and hostString_ holds the host message when the write fails.
   */
  protected int setHostAccum(String toUserId, String fromUserId, GRow accumRow)
  {
    int rc1 = 0;
    int rc2 = 0;
    host_ = G.getHost();
    rc1 = host_.setAccum(toUserId,accumRow);  // Update the Users(to) accum for ADVXFERD
    if(rc1==0) rc2 = getHostAccum(fromUserId,true);  // Update the myAccums(from) for ADVXFER
    else hostString_ = host_.getText(); 
    return rc1+rc2;
  }
  protected int getHostAccum()
  {
    return getHostAccum("",false);
  }

  /**
   * With xfr, reads uid's accum and leaves the profile untouched; otherwise reads the logged-in
   * user's (profile column 3) and stores it. Returns -1 when the read works but yields no open
   * advances.
   */
  protected int getHostAccum(String uid, boolean xfr)
  {
    int      rc1 = 0;
    int      advCount = 0;
    host_       = G.getHost();
    GRow     accumRow = null;
    GRow     profile_ = G.data.getRow("PROFILE");
    String   pid = xfr?uid:profile_.getText(PRO_USERID);
    rc1 = host_.getAccum(pid, null);
    if(rc1==0)
    {
      accumRow = (GRow)host_.getResult();
      // update the accum row
      if(!xfr) FeProfile.setAccum(profile_,accumRow);
      advCount = loadPrefillAdvances(accumRow,xfr); // process accum for prefill
      if(advCount == 0) 
      {
        rc1 = -1;
        hostString_ = "No Advance Data found";
      }
    }
    else hostString_ = host_.getText();
    return rc1;
  }
  protected String getHostString()
  {
    return hostString_;
  }
  public boolean isUser(int t)
  {
    // A bit test: t is a mask against the user type bits.
    return (GUtil.getUWho()&t)>0;
  }
  
  /**
   * Forces itemizing when this amount exceeds what remains on the selected advance. Needs exactly
   * one advance with that key.
   */
  protected boolean forceItemize(double amtExpUSD,String payObj)
  {
    //if payObj!="" and user already allocated dollar amt of payObj + USD amt of this expenses  > balance of Advance force itemize process
    boolean force = false;
    GRow  advRows = null;
    GRow  advRow = null;
    double remain = 0;
    boolean gotRemain = remain>0;
    if(payObj!=null&&!payObj.equals(""))
    {
      advRows = TccBase.adv.findAdvKey(payObj);
      if(advRows!=null&&advRows.count()==1)
      {
        advRow = advRows.getRow(0);
        remain = advRow.getNumber(ADV_AMTREMAIN);
        if(amtExpUSD>remain) force = true;
      }
    }
    return force;
  }
  
  protected void loadCountries()
  {
    countries_ = G.exr.getContents();
    String xx = "XX";
  }
  
  protected GVector getCountries()
  {
    return countries_;
  }

  protected String getCty(String code)
  {
    // Returns "" when no country has the given ISO code.
    String ctyISO = "";
    String ctyName = "";
    int count = countries_.size();
    for(int i=0;i<count;i++)
    {
      GExr exr = (GExr)countries_.elementAt(i);
      if(exr.getCountryISO().equals(code))
      {
        ctyName = exr.getCountry();
        break;
      }
    }
    return ctyName;
  }

  protected void setItemzData(GRow stackRow, GRow theItemRow, GRow theItemSave)
  { 
    // The index of the expense being itemized in EXP. getAdvUsed reads its items from theItemRow_.
    stackRowIdx_ = G.data.getRow("EXP").findRowEqual(stackRow);
    itmStackRow_ = stackRow;
    theItemRow_ = theItemRow;
    theItemSave_ = theItemSave;
  }
  protected void setAdvCopy(boolean loadClear)
  {
    // Snapshot of ADVMOD for itemizing. getAdvMod(true) returns null until loadClear is true.
    advCopy_ = loadClear?(GRow)G.data.getRow("ADVMOD").copy():null;
  }
  // get advMod for calculations
  protected GRow getAdvMod() 
  {
    return getAdvMod(false);
  }
  // get the advance copy when itemizing, else the current advances
  protected GRow getAdvMod(boolean itemZ) 
  {
    // The snapshot is used only when itemZ is true; otherwise the live ADVMOD row.
    return itemZ?advCopy_:G.data.getRow("ADVMOD");
  }

  // *** Dump methods ***
  protected void dumpRows(GRow loadRow) { dumpRows(loadRow,""); }
  protected void dumpRows(GRow loadRow, String label)
  {
    GRow wrkRow = null;
    String type  = " ";
    String key   = " ";
    String date  = " ";
    String amt   = " ";
    String amth  = " ";
    String amtu  = " ";
    String amtr  = " ";
    String xfer  = " ";
    String rkey  = " ";
    System.out.println("---"+label+"------------------------------------------");
    for(int a=0;a<loadRow.count();a++)
    {
      wrkRow= loadRow.getRow(a);
      type = wrkRow.getText(ADV_TYPE);
      key  = wrkRow.getText(ADV_KEY);
      date  = WCDate.format(wrkRow.getNumber(ADV_DATE),2,'/');
      amt  = wrkRow.getText(ADV_AMT);
      amth = wrkRow.getText(ADV_AMTHOME);
      amtu = wrkRow.getText(ADV_AMTUSED);
      amtr = wrkRow.getText(ADV_AMTREMAIN);
      xfer = wrkRow.getText(ADV_XFER_USERID);
      rkey = wrkRow.getText(ADV_RPTKEY);
      System.out.println(WCUtil.padRight(type,6,' ')+" "+key+" "+date+" "+
                         amt+" "+amth+" "+amtu+" "+amtr+" "+xfer+" "+rkey);
    }
  }

  protected void dumpLine(GRow drAdv)
  {
    String type        = drAdv.getText(ADV_TYPE);
    String code        = drAdv.getText(ADV_CODE);
    TccAdvMon adv = TccBase.adv;
    String date        = WCDate.format(drAdv.getNumber(ADV_DATE),2,'/');
    String amt         = drAdv.getText(ADV_AMT);
    String amth        = drAdv.getText(ADV_AMTHOME);
    String amtr        = drAdv.getText(ADV_AMTREMAIN);        
    String curc        = drAdv.getText(ADV_CURCODE);
    String ctry        = drAdv.getText(ADV_CURRENCY);
    String rate        = drAdv.getText(ADV_EXRATE);
    String key         = drAdv.getText(ADV_KEY);
    String rkey        = drAdv.getText(ADV_RPTKEY);
    System.out.println(type+" "+code+" "+date+" "+amt+" "+amth+" "+amtr+" "+curc+" "
                       +ctry+" "+rate+" "+key+" "+rkey);
  }
}
