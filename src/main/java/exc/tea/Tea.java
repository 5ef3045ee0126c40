package exc.tea;

import exc.client.WCVector;
import exc.com.GRow;
import exc.com.GUtil;
import exc.com.WCDate;
import exc.fe.FeList;
import exc.fe.FeProfile;
import exc.gx.G;
import exc.gx.GGroupbox;
import exc.gx.GPanel;
import exc.gx.GText;

import java.awt.Color;

/**
 * Class Tea contains all the processing methods for TEA.
 * This class includes:
 * <UL>
 * <LI> Authorization and profile information
 * <LI> Execution flags
 * <LI> In-line code insertions 
 * <LI> Call-out insertions - preparation, page skipping, validation
 * <LI> Callout methods, including services and manual routing
 * <LI> TccBase inheritence
 * </UL>
 */

public class Tea extends TccBase
{
// CONSTANTS
protected final static int BYPASS   = 0;
protected final static int NOBYPASS = 1;
protected final static int CCOPY    = 2;
protected final static int VERSION  = 1;

// STATIC FIELDS
private static boolean exec_       = false; // user is an executive
private static boolean compcar_    = false; // company car user
protected static GRow acctdefs_    = null;  // account defaulting info
/**
 * Minus one means no baseline yet. The clear-adjustment checks in onCheck and onExit treat a
 * change as real only when the previous total is not minus one.
 */
protected static double lastCardTot_ = -1.0;
protected static double lastCashTot_ = -1.0;
/**
 * The status codes are joined into one string so a single indexOf can test whether the status is
 * one of them.
 */
private static String NODECOMP = new StringBuffer().append( GUtil.APPR )
      .append( GUtil.ARCH ).append( GUtil.COMP ).append( GUtil.PAID )
      .append( GUtil.SUBM ).toString();


/**
Gets data profile for the login who.
@param profile holds the data profile
*/
public static void loadServices( GRow profile )
{
  TccBase.loadServices( profile );
}

/**
 * model to do on start, if any is applicable.
 */
public static void onStart()
{
  // check to see if cash or card (non-advance) expenses
  // have been entered.  this affects the adjust/subtotal check.
  lastCashTot_ = -1.0;
  // Both totals stay at minus one when the claim has no expenses, so the first check after start
  // never clears the card adjustment.
  lastCardTot_ = -1.0;
  GRow theExp = G.data.getRow("EXP");
  if(theExp.count() > 0) {
    lastCashTot_ = 0.0;
    lastCardTot_ = 0.0;
    for (int i = 0; i < theExp.count(); i++) {
      GRow dr = theExp.getRow(i);
      // When an expense has itemized rows, only the items are summed and the expense's own amount
      // is skipped. Only REIM items count, and CADV counts as card unless the code is ADVCLR.
      GRow drItems = dr.getRow(46);
      int count1 = drItems.count();
      if(count1 > 0) {
        for (int q = 0; q < count1; ++q) {
          GRow drItem = drItems.getRow(q);
          double d = drItem.getNumber(4);
          // only reimbursement amounts count towards the card charge,
          // cash charge, or credit card adjust.
          if(!drItem.getText( 13 ).equals("REIM")) continue;    
          
          if(drItem.getText(21).equals("CASH")) {
            lastCashTot_ += d;  
          } else if (drItem.getText(21).equals("CARD")) {
            lastCardTot_ += d;
          } else if (drItem.getText(21).equals("CADV") && !drItem.getText(0).equals("ADVCLR")) {
            lastCardTot_ += d;
          }
        }
      } else {
        double d = dr.getNumber(4);
        if(!dr.getText( 13 ).equals("REIM")) continue;
        
        if(dr.getText(21).equals("CASH")) {
          lastCashTot_ += d;
        } else if (dr.getText(21).equals("CARD")) {
          lastCardTot_ += d;
        } else if (dr.getText(21).equals("CADV") && !dr.getText(0).equals("ADVCLR")) {
          lastCardTot_ += d;
        }
      }
    }
  }
  // The first executive table row that matches the employee number wins. compcar_ can be true only
  // for a user found in that table.
  String empno = profile_.getText( 1 );
  exec_ = false;
  compcar_ = false;
  for( int i = 0; i < tableExe.length; i++ )
  {
    if( tableExe[i][0].equals( empno ) )
    {
      exec_ = true;
      compcar_ = tableExe[i][1].equals( "Y" );
      break;
    }
  }
  boolean[] carInfo = car.carInfo();
  exp.enable( "MLC", carInfo[0] );
  exp.enable( "COM", carInfo[1] );

  // stamp today's date into the claim when creating
  if( GUtil.isCreating() && ( GUtil.getWho() != 32 ) )
  {
    GRow clm = G.data.getRow( "CLM" );
    clm.setDate( 36, G.today() );
  }
}

/**
 * loads all misc tables needed for TEA.
 */
public static void loadTables( boolean firstTime )
{
  loadAcctDefs();
}

/**
 * loads the needed TEA variables.
 */
protected static void loadVars()
{
  // TEA has no variables
}

/**
 * stores the needed TEA variables.
 */
protected static void saveVars()
{
  // TEA has no variables
}

/**
 * model to return whether on_board is visible.
 * @param code is the sub-panel code.
 */
protected static boolean isMainVisible( String code )
{
  boolean rc = true;
  if( code.equals( "REV" ) )
    rc = !GUtil.isCreator();
  else if( code.equals( "GEN" ) )
    {}
  else if( code.equals( "POP" ) )  // populate prefilled data
  {
    rc = GUtil.isCreating();
    if( rc )
    {
      // POP shows only while creating, and only when there is prefill data or some expense has
      // field 15 filled.
      rc = getPrefill(PREFILL).count() > 0;
      if( !rc )
      {
        GRow gr = G.data.getRow( "EXP" );
        int count = gr.count();
        for( int i = 0; i < count && !rc; i++ )
        {
          if( !gr.getRow( i ).isBlank( 15 ) )
            rc = true;
        }
      }
    }
  }
  else if( code.equals( "SUB" ) )
  {
    rc = true;
    // The SUB panel is hidden when field 29 is "D" and the claim is in a listed status, or
    // rejected and opened read-only.
    if( G.data.getRow( "CLM" ).getText( 29 ).equals( "D" ) )
      if( ( NODECOMP.indexOf( GUtil.getStatus() ) >= 0 ) ||
          ( GUtil.getStatus().equals( GUtil.REJC ) && GUtil.isRead() ) )
        rc = false;
  }
  return( rc );
}

/**
 * reports whether the user is an executive.
 */
public static boolean getExec()
{
  return( exec_ );
}

/**
 * reports whether the car is a company or PRV car.
 */
public static boolean getCompCar()
{
  return( compcar_ );
}

/**
 * model to do if gen was changed.
 * @param code is the gen code
 * @param b is the new value
 */
public static void genChanged( String code, boolean b )
{
  TccBase.genChanged( code, b );
}

/**
 * model to puts sub-panel indicators in array.
 * returns True if it's necessary to rebuild list of questions.
 * @param ques is the questions' list.
 * @param show is an array of flags.
 * @param sa is an array of flags.
 */
protected static boolean isQuesVisible( String[][] ques, boolean[] show, String[] sa )
{
  GRow theExp_ = G.data.getRow("EXP");
  int count    = theExp_.count();
  String crdexp = G.vars.getText("QUECRD");    
  boolean[] oldshow = show;
  // newshow starts all false, so after the copy only the CRD question can be shown.
  boolean[] newshow = new boolean[ show.length ];
  String crdparm = "";
  int crdindex = 0;
  for (int i = 0; i < count; i++) {
    GRow dr = theExp_.getRow(i);
    String code = dr.getText(0);    
    // TEA and TEG only
    if("TEA/TEG".indexOf(GUtil.getFormType()) != -1 && crdexp.indexOf((new StringBuffer().append("/").append(code).append("/")).toString()) != -1 &&
      !"CARD".equals(dr.getText(21)))
    {
      crdindex = TccBase.findQues(ques, "CRD");    
      newshow[crdindex] = true;
      String desc = dr.getText(1);
      if (crdparm.indexOf(desc) == -1) crdparm = (new StringBuffer().append(crdparm).append(desc).append("/")).toString();
    }
  }
  if(crdparm.length() > 0) {
    String sa1[] = new String[1];
    // The trailing slash is dropped before substitution. For example, "Hotel/Taxi/" becomes
    // "Hotel/Taxi".
    sa1[0] = crdparm.substring(0, crdparm.length() - 1);
    ques[crdindex][2] = GUtil.parseText(ques[crdindex][2], sa1);
  }


  boolean rebuild = false;
  boolean fForce = false;
  for( int i = 0; i < newshow.length; i++ )
  {
    // fForce marks a question that has just become visible. It is reported to the caller as "Y" in
    // sa[1].
    if( newshow[i] ) { fForce |= !oldshow[i]; rebuild = true; }
    show[i] = newshow[i];
  }

  sa[1] = fForce ? "Y" : "N";
  return( rebuild );
}

/**
 * model to do at show.
 * @param p is the panel to be shown.
 * @param show is the show flag.
 */
protected static void onShow( GPanel p, boolean show )
{
  if( show && ( ( p instanceof TccSpread ) || ( p instanceof TccCard ) ) )
  {
    boolean b = TccBase.getSpouse();
    exp.enable( "SPO", b );
    if( b )
    {
      String s = G.vars.getText( "SPOUSE" );
      // The SPOUSE variable is read as FORCE~x~a/b/c. Each code in the third token is
      // force-itemized with the second token. A malformed value is silently ignored.
      if( s.startsWith( "FORCE" ) )
      {
        try
        {
         String[] sa = GUtil.getTokens( s, '~' );
         String[] saa = GUtil.getTokens( sa[2], '/' );
         for( int i = 0; i < saa.length; i++ )
           exp.forceItemize( saa[i], true, sa[1] );
        }
        catch( Exception ex ){}
      }
    }

    exp.enable( "BRD", TccBase.genOn("GENOP1"));
  }
}

/**
 * returns whether the given account code is valid.
 * TEA accepts every account.
 * @param acct is the account
 */
protected static boolean validAcct( GRow acct )
{
  return( true );
}

/**
 * model routine for onCheck, if any is applicable.
 * see TccBase.onCheck for more info.
 */
protected static String[] onCheck( GPanel p, int type )
{
  GRow theExp = G.data.getRow("EXP");
  int count   = theExp.count();
  String[] sa = null;
  double dTot = 0.0;
  double dCardTot = 0.0;
  double dCashTot = 0.0;

  boolean fInter = false;
  boolean fHasAmount = false;
  G.exr.getPCurrency().getCountryISO();
  double amtrpt_ = G.data.getRow("CLM").getNumber(8);  
  double dCCard_ = G.data.getRow("CLM").getNumber(28);      
  double dAmtP = 0.0;
  boolean itemErr = false;
  String itS = "";
  for (int i = 0; i < count; i++) {
    GRow dr = theExp.getRow(i);
    GRow drItems = dr.getRow(46);
    int count1 = drItems.count();
    dAmtP = 0.0;
    double d;
    if(count1 > 0) {
      for (int q = 0; q < count1; ++q) {
          GRow drItem = drItems.getRow(q);
          d = drItem.getNumber(4);
          
          // only reimbursement amounts count towards the card charge,
          // cash charge, or credit card adjust.
          if(drItem.getText( 13 ).equals("REIM")) {
            if(drItem.getText(21).equals("CASH")) {
              dCashTot += d;  
            } else if (drItem.getText(21).equals("CARD")) {
              dCardTot += d;
            } else if (drItem.getText(21).equals("CADV") && !drItem.getText(0).equals("ADVCLR")) {
              dCardTot += d;
            }            
          }
          // dTot is the gross of all items, not only REIM ones. dAmtP is reset for each expense so
          // its items can be compared with that expense's amount.
          dTot += d;
          dAmtP += d;          
      }
      // items have to consume the expense amount
      if(GUtil.isCreating() && (G.round(dAmtP) != G.round(dr.getNumber(4)))) {
        itemErr = true;
        if (!itS.equals("")) itS += ", ";
        itS +=  dr.getText(1) + "(" + WCDate.getMDY(dr.getDate(2), true) + ")";
      }
    } else {
      d = dr.getNumber(4);
      // only reimbursement amounts count towards the card charge,
      // cash charge, or credit card adjust.
      if(dr.getText( 13 ).equals("REIM")) {
        if(dr.getText(21).equals("CASH")) {
          dCashTot += d;
        } else if (dr.getText(21).equals("CARD")) {
          dCardTot += d;
        } else if (dr.getText(21).equals("CADV") && !dr.getText(0).equals("ADVCLR")) {
          dCardTot += d;
        }
      }
      dTot += d;
    }
    // if advance is setoff, then add advance to gross amount
    if(TccBase.isAdvance(dr.getText(0))) { 
      double dd = dr.getNumber(56);
      if(dr.getText(66).equals("NORE")) dTot += dd;
    }
    
    // check if header country equals any expense country
    fHasAmount = true;
    // This is true if any expense's country differs from the header CTYID. It feeds the
    // foreign-claim prompt below.
    fInter |= !dr.getText(32).equals(G.vars.getText("CTYID"));
  }
  // limit to 2 decimal places.
  dTot = G.round(dTot);
  amtrpt_ = G.round(amtrpt_);
  // clear the card adjustment if the card or cash totals
  // changed since the last check.
    
  boolean fClearAdjust = GUtil.isCreating() && 
    (amtrpt_ != 0) && (dCCard_ != 0) && ((dCardTot != lastCardTot_ && lastCardTot_ != -1) || (dCashTot != lastCashTot_ && lastCashTot_ != -1));
  // The baselines are updated on every check, whatever the type. A second check with unchanged
  // totals therefore never clears the adjustment again.
  lastCardTot_ = dCardTot;
  lastCashTot_ = dCashTot;
  
  // For type 4 the car checks run first and return at once. Only one of the following messages is
  // chosen, in this order: no expenses, itemization mismatch, cleared adjustment, foreign prompt.
  switch( type )
  {
  case SUBMIT:
  case SPREADFORW:
  case SPREADBACK:
    if( type == SPREADFORW )
    {
      sa = car.checkCars( "MLC" );
      if( sa != null ) return( sa );
      sa = car.checkForPCar();
      if( sa != null ) return( sa );
    }

    if( ( type == SPREADFORW ) && !fHasAmount )
    {
      sa = new String[2];
      sa[0] = G.gs( "NEX" );
      sa[1] = G.gs( "YEN" );
    }
    else if ( ( (type == SUBMIT) || (type == SPREADFORW) ) && itemErr ) {
       sa = new String[2];
       sa[0] = G.gs( "IZ1" );
       if (type == SUBMIT) sa[1] = G.gs( "IZ2" ) + " " + itS;
       else sa[1] = G.gs( "IZ3" ) + " " + itS;    
    }
    else if( ( ( type == SPREADFORW ) || ( type == SPREADBACK ) ) &&
      fClearAdjust ) {
       if (GUtil.isCreating()) TccBase.checkBlankItemized();
       if(fClearAdjust) {
         sa = new String[2];
         sa[0] = G.gs("ERH");
         sa[1] = G.gs("CC3");
         // Clearing the adjustment zeroes claim field 28 and column 2 of every CRD row, then
         // recalculates the total expense.
         G.data.getRow("CLM").setNumber(28,0);
         GRow crd = G.data.getRow("CRD");
         for (int i = crd.count() -1; i >= 0; i--) crd.getRow(i).clear(2);           
         ((TeaSum)G.createObject("exc.tea.TeaSum")).calcTotalExpense();         
       }
    }
    else if( ( type == SPREADFORW ) && GUtil.isCreating() && TccBase.getForeign()
      && !fInter && !GUtil.de && ( GUtil.getUWho() != 32 ) )
    {
      // A three-element result with "S" is returned when the user answers No. On Yes, GENINT is
      // unchecked and enabled and checking continues with no message.
      sa = new String[3];
      p.beep();
      p.yesNoBox( G.gs( "NFC" ), G.gs( "F2" ), -1 );
      if( p.getClose().equals( GUtil.NO ) )
        sa[0] = "S";
      else
      {
        TccGeneral pg = (TccGeneral )G.getObject( "exc.tea.TccGeneral" );
        if( pg != null )
        {
          pg.setCheck( "GENINT", false );
          pg.setEnabled( "GENINT", true );
        }
        sa = null;
      }
    }
    if( ( sa == null ) && ( type == SUBMIT ) )
    {
      GRow clm = G.data.getRow("CLM");
      // The gross must equal the reported amount, and the card total plus the adjustment must
      // equal field 13. For example, 100.00 card plus -20.00 adjustment must give 80.00.
      if((dTot != G.round(clm.getNumber(8))) ||
         (G.round(G.round(dCardTot) + G.round(clm.getNumber(28))) != G.round(clm.getNumber(13)))) {
        sa = new String[2];
        sa[0] = G.gs( "TK1" );
        sa[1] = G.gs( "TCK" );      
      }
    }
    break;
  }

  return( sa );
}

/**
 * model to do an onExit process, if any is applicable.
 * see TccBase.onEXit for more info.
 */
protected static String[] onExit( int type )
{
  String[] sa = null;

  switch( type )
  {
    case NOBYPASS:
      // clear the card adjustment if the cash/card totals changed
      if(GUtil.isCreating()) {
            GRow theExp = G.data.getRow("EXP");
            double dCCard  = G.data.getRow("CLM").getNumber(28);
            int count   = theExp.count();
            double dCardTot = 0.0;
            double dCashTot = 0.0;
            double d = 0.0;
            for (int i = 0; i < count; i++) {
                GRow dr = theExp.getRow(i);
                GRow drItems = dr.getRow(46);
                int count1 = drItems.count();                
                if(count1 > 0) {
                  for (int q = 0; q < count1; ++q) {
                    GRow drItem = drItems.getRow(q);
                    d = drItem.getNumber(4);
                    
                    // only reimbursement amounts count towards the card charge,
                    // cash charge, or credit card adjust.
                    if(!drItem.getText( 13 ).equals("REIM")) continue;
                    
                    if(drItem.getText(21).equals("CASH")) {
                      dCashTot += d;  
                    } else if (drItem.getText(21).equals("CARD")) {
                      dCardTot += d;
                    } else if (drItem.getText(21).equals("CADV") && !drItem.getText(0).equals("ADVCLR")) {
                      dCardTot += d;
                    }
                  }
                } else {
                  d = dr.getNumber(4);
                  if(!dr.getText( 13 ).equals("REIM")) continue;
                  
                  if(dr.getText(21).equals("CASH")) {
                    dCashTot += d;  
                  } else if (dr.getText(21).equals("CARD")) {
                    dCardTot += d;
                  } else if (dr.getText(21).equals("CADV") && !dr.getText(0).equals("ADVCLR")) {
                    dCardTot += d;
                  }
                }
            }
            // Unlike onCheck, this does not require a non-zero reported amount. It runs only while
            // creating, and it also updates the shared baselines.
            boolean fClearAdjust = (dCCard != 0) && ((dCardTot != lastCardTot_ && lastCardTot_ != -1) || (dCashTot != lastCashTot_ && lastCashTot_ != -1));
            
            lastCardTot_ = dCardTot;
            lastCashTot_ = dCashTot;
            
            if(fClearAdjust) {
              sa = new String[2];
              sa[0] = G.gs("ERH");
              sa[1] = G.gs("CC3");
              G.data.getRow("CLM").setNumber(28,0);
              GRow crd = G.data.getRow("CRD");
              for (int i = crd.count() -1; i >= 0; i--) crd.getRow(i).clear(2);           
            }
      }
      
      break;
  }
  return( sa );
}

/**
 * preroute method
 * @param routelist WCVector of routings in XP*2 order.
 */
protected static void onRoute( WCVector routelist )
{
  // TEA does nothing with preroute
}

/**
 * returns clm accumulator table.
 */
protected static GRow getAccum()
{
  GRow allAccum = new GRow();
  GRow carAccum = new GRow();
  GRow advAccum = new GRow();

  carAccum = car.getAccum();
  if( ( carAccum != null ) && ( carAccum.count() > 0 ) )
    loadAccum( allAccum, carAccum );

  // The advance accumulator is added only when advance monitoring is on. It is then refreshed so
  // later reimbursement data is picked up.
  if( gotAdvMon )
  {
    advAccum = adv.loadAdvAccum();
    if( ( advAccum != null ) && ( advAccum.count() > 0 ) )
    {
      loadAccum( allAccum, advAccum );
      // allow refresh of advance accumulator with
      // any reimbursement data
      FeList.setRefresh( true );
      reloadAdvMon();
    }
  }

  return( allAccum );
}

/**
 * loads allAccum with grAccum, if any data should be loaded.
 */
protected static void loadAccum( GRow allAccum, GRow grAccum )
{
  for( int i = 0; i < grAccum.count(); ++i )
    allAccum.addRow( grAccum.getRow( i ) );
}

/**
 * stores employee data for current user 
 * return: GRow of data 
 */
protected static GRow storeEmpData()
{
  GRow grEmp = TccBase.storeEmpData();
  // pager
  GRow prof = G.data.getRow( "PROFILE" );
  GRow allforms = FeProfile.getPart( prof, 1 );
  grEmp.setText( 33, allforms.getText( 11 ) );
  grEmp.setText( 34, allforms.getText( 12 ) );
  grEmp.setText( 35, allforms.getText( 13 ) );
  // car type
  grEmp.setText( 22, allforms.getText( 14 ) );
  // car monitor
  // use the car list to find the miles for all defined cars
  GRow cars = car.getCars();
  int cnt = cars.count();
  GRow exps = G.data.getRow( "EXP" );
  int cnts = exps.count();
  GRow grC = G.data.getRow( "CCR" );
  // clear existing car info in the ccr
  grC.deleteAll();
  for( int i=0; i<cnt; i++ )
  {
    double permiles = 0;
    double busmiles = 0;
    double miles = 0;
    GRow gr = cars.getRow( i );
    String plate = gr.getText( 2 );
    for( int j=0; j<cnts; j++ )
    {
      GRow grb = exps.getRow( j );
      // check for an auto type
      if( ( "/MLC/MLG/".indexOf( grb.getText( 0 ) ) == -1 ) ||
           !plate.equals( grb.getText( 65 ) ) )
          continue;
      // add miles to total
      miles += grb.getNumber( 55 );
      busmiles += grb.getNumber( 57 );
      permiles += grb.getNumber( 58 );
    }
    // add a row to the ccr if some miles are found
    if( miles == 0 )
        continue;
    GRow grEntry = new GRow();
    grEntry.setText( 17, gr.getText( 0 ) );
    grEntry.setText( 1, gr.getText( 1 ) );
    grEntry.setText( 0, plate );
    grEntry.setDate( 12, gr.getDate( 3 ) );
    grEntry.setNumber( 6, miles );
    grEntry.setNumber( 7, busmiles );
    grEntry.setNumber( 8, permiles );
    grC.addRow(grEntry);
  }
  return( grEmp );
}



/**
 * Filter the form list; TEA accepts every form.
 * @param lstatus
 */
public static boolean filterForm( String[] lstatus )
{
  return( true );
}

/**
 * populates data for the review dialog.
 * @param p is the panel to use.
 * @param pt is an array holding current x/y on panel.
 * @param cxList is the size to use as a base.
 * @returns an array of [x,y] (offsets).
 */
public static int[] getReviewInfo( GPanel p, int[] pt, int cxList )
{
  int xOffset = pt[0];
  int yOffset = pt[1];
  GRow grProfile = G.data.getRow( "PROFILE" );

  // standard TEA review personalization
  GText txt = null;
  if( GUtil.getWho() == 8 )  // show the copy text lines
  {
    String s = G.vars.getText( "D:COPYTEXT" );
    if( s.length() > 0 )
    {
      String[] sa = GUtil.getTokens( s, '|' );
      // When copy text is shown it starts at the top: 13 pixels per line, then a 5 pixel gap.
      yOffset = 0;
      for( int i = 0; i < sa.length; i++ )
      {
        txt = new GText( sa[i] );
        p.add( xOffset, yOffset, txt );
        yOffset += 13;
      }
      yOffset += 5;
    }
  }

  // show user name
  GGroupbox grp = new GGroupbox();
  grp.setResize( 2 );
  grp.setBackground( G.COLOR_PANEL_BACKGROUND );
  p.add( xOffset, yOffset, cxList, 25, grp );
  xOffset += 5;
  yOffset += 3;
  txt = new GText( FeProfile.getFullName( grProfile ) );
  txt.setFont( G.getFont( "Helvetica", 1, 17 ) );
  p.add( xOffset, yOffset, txt );
  yOffset += 20;

  // make totals box
  grp = new GGroupbox();
  grp.setResize( 2 );
  grp.setBackground( Color.white );
  p.add( xOffset - 5, yOffset, cxList, 80, grp );
  xOffset += 120;
  // Labels sit 10 pixels right of the box edge and values 125 pixels right. For example, with x at
  // 0, labels are at 10 and values at 125.
  int xOffset2 = xOffset - 115;
  txt = new GText( G.gs( "TE0" ) + ':' );
  p.add( xOffset2, yOffset, txt );
  GRow grTot = G.data.getRow( "CLM" );
  double d = grTot.getNumber( 12 );  // use Total Expense (claim system amount)
  txt = new GText( G.formatC( d ) );
  p.add( xOffset, yOffset, 80, 0, txt );
  yOffset += 15;
  txt = new GText( G.vars.getText( "SYS@EMPNO" ) );
  p.add( xOffset2, yOffset, txt );
  txt = new GText( grProfile.getText(1) );
  p.add( xOffset, yOffset, txt );
  yOffset += 15;
  txt = new GText( G.gs( "RN1" ) + ':' );
  p.add( xOffset2, yOffset, txt );
  txt = new GText( grTot.getText( 3 ) );
  p.add( xOffset, yOffset, txt );

  // return new insertion point
  xOffset -= 125;
  yOffset = grp.bottom() + 2;
  pt[0] = xOffset;  pt[1] = yOffset;
  return( pt );
}

/**
 * loads the account default GRow.
 */
protected static void loadAcctDefs()
{
  acctdefs_ = TeaAccount.loadAcctDefs();
  // If no account defaults load, acctdefs_ stays null and error BP17 is raised.
  if( acctdefs_ == null )
    GUtil.setError( G.gs( "BP17" ) );
}

/**
 * returns the transaction summary matrix (Tea version)
 * @param transParms is a list of transparm template codes.
 * returns a table filled with the data.
 */
protected static String[][] getTransSum( String transParms )
{
  String[][] printData = TccBase.getPrintDefaults( transParms );
  GRow claim_ = G.data.getRow("CLM");

  String temp1 = "";
  int count = printData.length;

  for (int i = 0; i < count; i++) {
    if (printData[i][0].startsWith("*U")) {
      temp1 = printData[i][0].substring(2);
      double d = 0;

      // Only *U0 is supported. Its flag column becomes "1" when field 23 is non-zero, so the line
      // prints. Any other *U code is set to "0" and suppressed.
      switch (GUtil.str2int(temp1)) {
        case 0:
          d = claim_.getNumber(23);
          printData[i][0] = (d != 0.0) ? "1" : "0";
          printData[i][1] = G.gs("STO");
          printData[i][2] = G.format(d);
          break;
        default:
          printData[i][0] = "0";
      }
    }
  }
  return (printData);
}

/**
 * returns the summ general matrix (Tea version)
 * @param summParms is a list of summparm template codes.
 * returns a table filled with the data.
 */
protected static String[][] getSummGen(String summParms) {
  String[][] printData = TccBase.getPrintDefaults(summParms);
  GRow claim_ = G.data.getRow("CLM");
  
  String temp1 = "";
  int count = printData.length;
  String spInd = "";
  boolean gotSp = false;
  for (int i = 0; i < count; i++) {
    if (printData[i][0].startsWith("*U")) {
      temp1 = printData[i][0].substring(2);      
      switch (GUtil.str2int(temp1)) {
      case 0:
        spInd = TccBase.ensureQuesSize(claim_.getText(32));
        // The spouse line prints only when the claim's gen string has X at the GENSPO position.
        gotSp = ('X' == spInd.charAt(TccBase.findGenIndex("GENSPO")));        
        if(gotSp) {
          printData[i][0] = "1";
          printData[i][1] = G.gs("STO");
          printData[i][2] = claim_.getText(23); 
        } else {
          printData[i][0] = "0";
        }
        break;
      default:
        printData[i][0] = "0";
      }
    }
  }
  return (printData);
}

/**
 * Sets the status text on the TeaStart object.
 */
public  static void setStatus( String s )
{
  ((TeaStart) G.createObject("exc.tea.TeaStart")).setStatus( s );
}


}
