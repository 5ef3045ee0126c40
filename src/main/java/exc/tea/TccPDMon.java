/*
 * Builds per diem rate data for an expense. load reads the TEAPD table and the PDTYPE setting into
 * two lookup maps. getPerDiem resolves the expense location and code to the most specific matching
 * table entry, splits the stay into daily rates in the entry's currency and the home currency, and
 * fills a shared result row. Location parsing, rate-band splitting, hour and day arithmetic and
 * currency lookups are helper steps on that path. calcBLDDeductions is a separate helper, while
 * pdNotUsed also relies on the code map built by load.
 */
package exc.tea;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.WCDate;
import exc.gx.G;
import exc.gx.GExr;

import java.util.Enumeration;
import java.util.Hashtable;

public class TccPDMon 
{
  protected static final int PDC_DATA_LOC 	= 0;
  protected static final int PDC_DATA_ARRAY	= 1;
  
  /**
   * Positions of the '^' separated fields in a TEAPD row, as read by loadPDTable.
   */
  protected static final int PD_HCTY		= 0;
  protected static final int PD_DCTY		= 1;
  protected static final int PD_DCITY		= 2;
  protected static final int PD_EXPCODE	= 3;
  protected static final int PD_CURCODE	= 4;	
  protected static final int PD_VALIDDAY	= 5;
  protected static final int PD_RATE1	= 6;
  protected static final int PD_RATE2	= 7;
  protected static final int PD_RATE3	= 8;
  protected static final int PD_RATE4	= 9;
  protected static final int PD_BRKDEDUCT	= 10;
  protected static final int PD_LUNDEDUCT	= 12;		
  protected static final int PD_DINDEDUCT	= 12;
  protected static final int PD_ALLDEDUCT	= 13;
  protected static final int PD_XBRKDEDUCT	= 14;
  protected static final int PD_XLUNDEDUCT	= 15;
  protected static final int PD_XDINDEDUCT	= 16;
  protected static final int PD_XALLDEDUCT	= 17;

  /**
   * Slots of the Object array stored in pdExp_ for each key; PDO_MAX is its length.
   */
  protected static final int PDO_VALIDDAY  	= 0;
  protected static final int PDO_CURCODE  	= 1;
  protected static final int PDO_CONDRATE        = 2;
  protected static final int PDO_CONDX           = 3;
  protected static final int PDO_DEDUCTIONS      = 4;
  protected static final int PDO_XDEDUCTIONS     = 5;
  protected static final int PDO_MAX   		= 6;
  
  protected static final int PDCR_CONDRATE1   	= 0;
  protected static final int PDCR_CONDRATE2   	= 1;
  protected static final int PDCR_CONDRATE3   	= 2;
  protected static final int PDCR_CONDRATE4   	= 3;

  /**
   * Columns of each rate band: the band covers hours above COND1 up to and including COND2, and
   * RATE is its amount.
   */
  protected static final int PDCR_COND1        	= 0;
  protected static final int PDCR_COND2        	= 1;
  protected static final int PDCR_RATE         	= 2;
  
  /**
   * Indexes into the four deduction strings and the four X deduction strings of an entry.
   */
  protected static final int PDD_BRKDEDUCT	= 0;
  protected static final int PDD_LUNDEDUCT	= 1;
  protected static final int PDD_DINDEDUCT	= 2;
  protected static final int PDD_ALLDEDUCT	= 3;
  
  protected static final int PDD_XBRKDEDUCT	= 0;
  protected static final int PDD_XLUNDEDUCT	= 1;
  protected static final int PDD_XDINDEDUCT	= 2;
  protected static final int PDD_XALLDEDUCT	= 3;
   
  /**
   * Slots of the result row built by getPerDiem; slot 0 holds a nested row with one date and rate
   * pair per day.
   */
  protected static final int  PDG_PDDATERATE	= 0;
  protected static final int  PDG_PDDATE 	= 0;
  protected static final int  PDG_PDRATE 	= 1;
  protected static final int  PDG_PDHRATE	= 2;
  protected static final int  PDG_PDRATECC	= 1;
  protected static final int  PDG_PDRATESYM 	= 2;
  protected static final int  PDG_PDXRATE	= 3;
  protected static final int  PDG_CALCRATE 	= 4;
  protected static final int  PDG_THRESHDAY	= 5;
  protected static final int  PDG_PDRATE1	= 6;
  protected static final int  PDG_PDRATE2  	= 7;
  protected static final int  PDG_HOMERATE1	= 8;
  protected static final int  PDG_HOMERATE2 	= 9;
  protected static final int  PDG_HOMESYM 	= 10;
  protected static final int  PDG_EXPCODE 	= 11;	
  protected static final int  PDG_BRKDEDUCT	= 12;
  protected static final int  PDG_LUNDEDUCT	= 13;
  protected static final int  PDG_DINDEDUCT	= 14;
  protected static final int  PDG_ALLDEDUCT	= 15;
  protected static final int  PDG_XBRKDEDUCT	= 16;
  protected static final int  PDG_XLUNDEDUCT	= 17;
  protected static final int  PDG_XDINDEDUCT	= 18;
  protected static final int  PDG_XALLDEDUCT	= 19;
  protected static final int  PDG_INDICATORS	= 20;
  
  /**
   * Positions in the location array returned by parseLoc; ECODE is the fourth entry of each
   * candidate built in getPerDiemLoc.
   */
  protected static final int LCTY = 0;
  protected static final int LREGION = 1;
  protected static final int LCITY = 2;
  protected static final int ECODE = 3;
   
  protected static final int ACCEXP = 0;
  protected static final int PEREXP = 1; 
   
  protected static final int EXP_PSDATE = 53;
  protected static final int EXP_PSTIME = 66;
  protected static final int EXP_PEDATE = 54;
  protected static final int EXP_PETIME = 67;
  protected static final int EXP_PSTREET = 68;
  protected static final int EXP_PDKEY = 73;
  
  /**
   * Positions of the '~' separated segments of the key passed to pdNotUsed.
   */
  protected static final int PDK_EXP=0;
  protected static final int PDK_SDATE=1;
  protected static final int PDK_EDATE=2;

  /**
   * These are static, so the last user and home country are shared by all instances; load compares
   * the profile id against userid_.
   */
  protected static String userid_ = "";
  protected static String hcty_ = "";
  
  // Base objects
  private GRow pd_ = null;
  private GRow pdd_ = null;
  private double homerate_ = 1.0;
  private String[] sa;
  private TeaVatMon vat = null;
   
  /**
   * The result row is reused across getPerDiem calls and set back to null when no rate applies.
   */
  private GRow grPD_ = null;
  private String pdType_ = "X";
  /**
   * pdExp_ holds per diem entries keyed by country^location^code, and pdMap_ maps expense codes to
   * per diem codes; both stay null until loadPDTable runs.
   */
  private Hashtable pdExp_ = null;
  private Hashtable pdMap_ = null;
   
  /**
   * Does nothing more when PDTYPE is empty, which leaves the maps unset. Otherwise it takes the
   * user id from column 3 of the profile, then reads the home exchange rate and the CTYID home
   * country before building the tables.
   */
  public void load( GRow profile ) throws Exception
  {
    String id;
    String hcty;
    pdType_ = G.vars.getText( "PDTYPE" );
    if ( pdType_.length( ) == 0 )
    	return;
    grPD_ = new GRow( "PD" );
    id = profile.getText( 3 );
    vat = TccBase.vat;
    // Tables load when the profile user differs from the last one seen by any instance, or when this instance has none yet.
    if( !id.equalsIgnoreCase( userid_ ) || pdExp_ == null )
    {
    	userid_ = id;
    	homerate_ = G.exr.getPCurrency().getRate();	
    	hcty = hcty_ = G.vars.getText( "CTYID" );
		loadPDTable( hcty,pdType_ );
    }
  }
   
  private void loadPDTable( String hcty, String pdType ) throws Exception
  {
    String[] teapd,  ky = new String[3], 
             ba, pa = new String[4], pd = { "V0", "V0", "V0", "V0" }, 
		  	 xd = { "V0", "V0", "V0", "V0" }, pdMap, pdParms;
    String cc, vd;
    double[][] pc;
    String[] px;
    Object[] oa;
    Hashtable h, m;
    int i;
  
    teapd = G.vars.getTable( "TEAPD" );
    h = pdExp_ = new Hashtable( teapd.length );
    for(i=0;i < teapd.length; i++)
    { 	
		// Only rows whose text begins with the home country code are kept.
		if( teapd[i].startsWith( hcty ) )
		{
	  	    // Fresh arrays are made for each row because the previous row's arrays are held in the
	  	    // map.
	  	    oa = new Object[PDO_MAX];
	 	    pc = new double[4][3];
			px = new String[4];
			pd = new String[] { "V0", "V0", "V0", "V0" };
			xd = new String[] { "V0", "V0", "V0", "V0" };
			ba = GUtil.getTokens( teapd[i], '^' );
			cc = ba[PD_CURCODE];
			vd = ba[PD_VALIDDAY];
			// The key is fields 1 to 3 joined by '^' (destination country, location text and
			// code), which is the form getPerDiemLoc builds.
			System.arraycopy( ba, PD_DCTY, ky, 0, 3 );
			System.arraycopy( ba, PD_RATE1, pa, 0, 4 );
			// The deduction strings stay "V0" when the row has no more than 10, or 14, fields.
			if ( ba.length > 10 ) 
		  		System.arraycopy( ba, PD_BRKDEDUCT, pd, 0, 4 );
			if ( ba.length > 14 )
				System.arraycopy( ba, PD_XBRKDEDUCT, xd, 0, 4 );
			splitRatesConditions( pa, pc, px );
	        oa[PDO_VALIDDAY] = vd;
       		oa[PDO_CURCODE] = cc;
      		oa[PDO_CONDRATE] = pc;
			oa[PDO_CONDX] = px;
			oa[PDO_DEDUCTIONS] = pd;
			oa[PDO_XDEDUCTIONS] = xd;
			h.put( GUtil.array2str( ky, '^' ), oa );	
		}
    }
   
    // The first '~' segment is skipped; each later one is an "a^b" pair that maps code a to per
    // diem code b.
    pdParms = GUtil.getTokens( pdType, '~' );	
    // Map the EXPENSE codes to PD codes
    m = pdMap_ = new Hashtable( pdParms.length );
    for( i=1; i < pdParms.length; i++ ) {
    	pdMap = GUtil.getTokens( pdParms[i], '^' );
    	m.put( pdMap[0], pdMap[1] );
    }
  }
   
  /**
   * Turns four "rate/condition" strings into hour bands. The condition is H plus hours, D plus
   * days, blank for an open band, or X for the band beyond the previous one. For example, "100/D3"
   * gives an upper bound of 72 hours at rate 100, and "X60" gives an open band at rate 60.
   */
  protected void splitRatesConditions( String[] pa, double[][] pc, String[] px )
  { 		 
    String[] rc;
    char pdt;
    String tempS;
	String tempRate;
	// 43800 hours is five years of 365 days; it serves as the upper bound of open bands.
	String fiveYears = "43800";
    boolean gotDigits = false;
    int i;

    int RATE = 0;
    int COND = PDCR_COND2;
    int COND1 = PDCR_COND1;
    int COND2 = PDCR_COND2;	
    int RATE1 = PDCR_RATE; 
	double[] tc = new double[pa.length];
    
    
    // Cater for Cond or Rate missing
    for(i=0;i < pa.length; i++)
    {
    	if ( pa[i].equals( "" )				) pa[i] = "/";
    	// A bare number or an X value has no rate part, so the prefixed '/' moves it into the
    	// condition slot. "X60" becomes "X/X60" and "50" becomes "/50", and the default case then
    	// reads the rate from the condition.
    	if ( pa[i].charAt(0) == 'X' 			||
    		 GUtil.isDigits( pa[i] )		  	) pa[i] = (pa[i].charAt(0) == 'X' ? "X" : "") + "/" + pa[i];
    	rc = GUtil.getTokens( pa[i], '/' );
    	if ( rc[COND].equals( "" )          ) rc[COND] = " ";
	    pdt = rc[COND].charAt(0);
	    // Marks bands whose condition starts with X; getPerDiem uses the mark to split the stay
	    // between two rates.
	    px[i] = pdt == 'X' ? "X" : " ";
   		switch ( pdt )
		{
          // Anything allowed i.e. cat D
	      case ' ':
	    	pc[i][ COND2 ] = GUtil.str2num( fiveYears );
	        pc[i][ RATE1 ] = 0.0;
	        break;
		  // Hours
	      case 'H':	 
	        // Replacing the letter with '0' leaves a number, so "H12" becomes "012", which is 12
	        // hours. Non-digit text gives a zero bound and rate.
	        tempS = rc[COND].replace('H', '0');
	        tempRate = rc[RATE];
	        gotDigits = GUtil.isDigits( tempS ) && GUtil.isDigits( tempRate );;
	        pc[i][ COND2 ] = gotDigits ? GUtil.str2num( tempS ) : 0;
	        pc[i][ RATE1 ] = gotDigits ? GUtil.str2num( tempRate ) : 0;
	        break;
		  // Days
	      case 'D':	 
	        // "D2" becomes "02", which is 2 days and then 48 hours.
	        tempS = rc[COND].replace('D', '0');
	        tempRate = rc[RATE];
	        gotDigits = GUtil.isDigits( tempS ) && GUtil.isDigits( tempRate );;
	        pc[i][ COND2 ] = gotDigits ? GUtil.str2num( tempS ) : 0;
	        // Convert to hours
	        pc[i][ COND2 ] =  pc[i][ COND2 ] * 24;
	        pc[i][ RATE1 ] = gotDigits ? GUtil.str2num( tempRate ) : 0;
	        break;
		  // Eeks we have an "X" here... Typically this is only recognised at the end of 
		  // a list of condRate... but hey, who can stop someone.
		  // "X" cond, means that it is more then the Rate DAYS or it's X rate				
	      default:
	        // Any other first character, including a digit from a bare number, gives an open band.
	        // Its rate is the condition with X replaced, so "X60" becomes "060", which is 60.
	        tempS = fiveYears;
	        tempRate = rc[COND].replace('X', '0');
	        gotDigits = GUtil.isDigits( tempRate );
            pc[i][ COND2 ] = GUtil.str2num( fiveYears );
	        pc[i][ RATE1 ] = gotDigits ? GUtil.str2num( tempRate ) : 0;
			break;
		}
    } 	   

	// Now set the correct COND1 cond
	for ( i=0; i < pa.length; i++ )
		if ( i != 0 ) 
			pc[i][ COND1 ] = pc[i - 1][ COND2 ];	 
  }
   
  /**
   * Returns the shared result row, or null when no table entry matches or an X band has no whole
   * day before it. The stay is measured in hours to pick a band, and in days to build one date row
   * per day. A part day counts when its hours exceed the entry's valid-day value.
   */
  public GRow getPerDiem( TccExpense e, GRow drExp, WCDate startDate, WCDate endDate )
  {	
  	int totalHours, pdVD, totdays, d, threshd;
	double[][] pdCR;
	String[] pdCX, pdD, pdXD;
	String[] sa;
	double pdRate1 = 0, pdRate2 = 0,
		   exRate, clRate, hmRate1, hmRate2;
	String pdL, pdSymb, hmSymb, codep;
	int indexr1 = -1, indexr2 = -1; 
	Object[] oa;
	String lcty, lregion, lcity;
	boolean regind = false;
   	 
	// Cater for international 
	if ( e.locReg_ != null && e.locReg_[ e.fCity.getLocType( ) ] && e.fCity.isVisible( ) )	
	   regind = e.fCity.getSelectedObject( ) != null;
    sa = parseLoc( drExp, e.fCity.isVisible( ), e.fCity.getLocType( ), regind );
    lcty = sa[LCTY];
    lregion = sa[LREGION];
    lcity = sa[LCITY];
    // The text in column 0 of drExp is looked up in pdMap_ to get the code used in the table key.
    codep = getPerDiemMap( drExp.getText( 0 ) );
	oa =  getPerDiemLoc( lcty, lregion,lcity, codep );
	
	// See if we have a pdrate...
	if ( oa == null )
	{
	  grPD_ = null;
	  return null;
	}	  
			 
	pdVD = (int) GUtil.str2num( (String) oa[PDO_VALIDDAY] );
	pdL = (String) oa[PDO_CURCODE];
	pdCR = (double[][]) oa[PDO_CONDRATE];
	pdCX = (String[]) oa[PDO_CONDX];
	pdD = (String[]) oa[PDO_DEDUCTIONS];
	pdXD = (String[]) oa[PDO_XDEDUCTIONS];
		  
	// Work out the rate here and how many days
	totalHours = getTotalHours( startDate.getDateTime(), endDate.getDateTime() );
	 
	// Picks the first band with COND1 < totalHours <= COND2, so 120 hours falls in (72,43800]. If
	// no band matches, rate 1 stays 0.
	for ( int i = 0; i < pdCR.length; i++ )
		if ( totalHours > pdCR[i][PDCR_COND1] &&  totalHours <= pdCR[i][PDCR_COND2] )
		{ indexr1 = i; break; }
	    
	pdRate1 = indexr1 == -1 ? 0 : pdCR[indexr1][PDCR_RATE];
	// Default
	pdRate2 = 0;        
	threshd = 0;	
	// Work out the total days or part thereof
	// PD Table could be hours, but we require this for 
	// accumulators
	totdays = getDays( startDate.getDateTime(), endDate.getDateTime(), pdVD, true );
	// For an X band, days before its start use the previous band's rate and later days use its
	// own. With (0,72] at 100 and X (72,43800] at 60, threshd is 3, rate 1 is 100 and rate 2 is
	// 60. An X band starting at hour 0 gives threshd 0 and a null result, so indexr2 is not
	// negative below.
	if ( indexr1 != -1 )  
		if (  pdCX[indexr1].equals( "X" ) )
		{	 
			threshd = (int)(pdCR[indexr1][PDCR_COND1] / 24);
			if ( threshd < 1 ) 
			{
			  grPD_ = null;
			  return null;
			}
			indexr2 = indexr1 - 1;
			pdRate1 = pdCR[indexr2][PDCR_RATE];
			pdRate2 = pdCR[indexr1][PDCR_RATE];
		}
	        
	// Decrement to 0 basis
    threshd--;
    pdSymb = getExSymbol( pdL );
	exRate = getExRateACC( pdL );
	// Client - Home
	clRate = GUtil.round( exRate / homerate_, 6 );
	hmRate1 = GUtil.round( pdRate1 / clRate, 2 ); 
	hmRate2 = GUtil.round( pdRate2 / clRate, 2 ); 
	hmSymb = getExSymbol( hcty_ );
	// The row from an earlier call is reused, so a row a caller kept changes on the next call.
	if ( grPD_ == null )
		grPD_ = new GRow("PD");
		  
	// Build the daily rates
	GRow pdDatesRates = new GRow("PDDATESRATES");
	for ( d = 0; d < totdays; d++ )
	{
	  GRow pdDateRate = new GRow();
	  // Day d's date is the start date plus d.
	  pdDateRate.setDate( PDG_PDDATE, startDate.getDate() + d );
	  pdDateRate.setNumber( PDG_PDRATE, threshd != -1 && ( d > threshd ) ? pdRate2 : pdRate1 );
	  pdDateRate.setNumber( PDG_PDHRATE, threshd != -1 && ( d > threshd ) ? hmRate2 : hmRate1 );
      pdDatesRates.setRow( d, pdDateRate );
	}
   	        
	grPD_.setRow( PDG_PDDATERATE, pdDatesRates );
	grPD_.setText( PDG_PDRATECC, pdL ); 
	grPD_.setText( PDG_PDRATESYM, pdSymb );
	grPD_.setNumber( PDG_PDXRATE,exRate );
	grPD_.setNumber( PDG_CALCRATE, clRate );
	// Stored back as the 1-based day count before rate 2 applies, or 0 when there is no X band.
	grPD_.setNumber( PDG_THRESHDAY, threshd + 1 );
	grPD_.setNumber( PDG_PDRATE1, pdRate1 ); 
	grPD_.setNumber( PDG_PDRATE2, pdRate2 ); 
	grPD_.setNumber( PDG_HOMERATE1, hmRate1 );
	grPD_.setNumber( PDG_HOMERATE2, hmRate2 );
	grPD_.setText( PDG_HOMESYM, hmSymb );
	grPD_.setText( PDG_EXPCODE, codep );
	grPD_.setText( PDG_BRKDEDUCT, pdD[PDD_BRKDEDUCT] );
	grPD_.setText( PDG_LUNDEDUCT, pdD[PDD_LUNDEDUCT] );
	grPD_.setText( PDG_DINDEDUCT, pdD[PDD_DINDEDUCT] );
	grPD_.setText( PDG_ALLDEDUCT, pdD[PDD_ALLDEDUCT] );
	grPD_.setText( PDG_XBRKDEDUCT, pdXD[PDD_XBRKDEDUCT] );
	grPD_.setText( PDG_XLUNDEDUCT, pdXD[PDD_XLUNDEDUCT] );
	grPD_.setText( PDG_XDINDEDUCT, pdXD[PDD_XDINDEDUCT] );
	grPD_.setText( PDG_XALLDEDUCT, pdXD[PDD_XALLDEDUCT] );
	
	return grPD_;

  }
   
  /**
   * Returns null for a code not in the map.
   */
  protected String getPerDiemMap( String code )
  { return (String) pdMap_.get( code ); } 
   
  /**
   * Tries six keys from most to least specific and returns the first entry found, or null. Each
   * step drops the code, then the city, then the region. With country Y, region R, city C and code
   * P, the first key is "Y^R,C^P" and the last is "Y^^".
   */
  protected Object[] getPerDiemLoc( String lcty, 
		       String lregion, String lcity, String code )
  {
    String[][] cases;  
    String[] sa;
    Object o = null;

    // Decide on best match acc loc v field
	// i.e the most specific
	cases = new String[][] {
	  { lcty, lregion, lcity, code  },
	  { lcty, lregion, lcity, ""    },
      { lcty, lregion, "",    code  },
      { lcty, lregion, "",    ""    },
	  { lcty, "",      "",    code  },
	  { lcty, "",      "",    ""    },
	};

    StringBuffer  sb = new StringBuffer();
	for ( int i = 0; i < cases.length; i++ ) 
	{
	  sa = cases[i];
	  sb.setLength( 0 );
	  sb.append( sa[LCTY] );
  	  sb.append( '^' );
      sb.append( sa[LREGION] );
	  if ( sa[LCITY].length() >0)  
	  {
	    // The comma is added only when both region and city are present, so a city alone gives
	    // "Y^C^".
	    if ( sa[LREGION].length() > 0) sb.append( ',' );
	    sb.append( sa[LCITY] );
	  }
	  sb.append( '^' );
      if ( sa[ECODE].length() > 0 )
		sb.append( sa[ECODE] );
	  o = pdExp_.get( new String( sb )  );
	  if ( o != null )
	     break;
	}
	
	return (Object[]) o;
  }	 
   
  /**
   * Splits the location text in column 30 of exp on commas into country, region and city. Domestic
   * trips fall back to the home country, and otherwise column 25 is used when vat.getCty finds it.
   * Missing parts come back as empty strings.
   */
  protected String[] parseLoc( GRow exp, boolean cvis, int loctype, boolean regind )
  {
	String cc, cty=null, region="", city="", temp, s;
    String[] sa;
	int len;
	boolean dom, cciscty;
	
    cc = exp.getText( 25 );
    s = exp.getText( 30 );
    // Location type 0 is treated as domestic.
    dom = loctype == 0;
	cciscty = null != TccBase.vat.getCty( cc );
	// City interface displays the city only. The location field is
	// supposed to be of a specific form although maybe in the PVE 
	// environment someone entered it manually. For now we'll parse
	// for the sake of differnt user preferences.
    if ( cvis && s.length() > 0 )
	{
	  sa = GUtil.getTokens( s, ',' );
	  // Either  LCTY, LREGION, LCITY for intl PDs or
	  // or LREGION, LCITY for doms
	  len = sa.length;
	  // Three parts are country, region and city. The country is set to the value vat.getCty
	  // returns for the first part, and only when that value is non-null.
	  if ( len == 3 )
 	  {
   	    temp = TccBase.vat.getCty( sa[0] );
		if ( temp != null )
			cty = temp;
	    region = sa[1];
	    city   = sa[2];
	  }
	  // For a non-domestic pair, the first part is tried as a country and also kept as the region.
	  if ( len == 2 )
	  {
	    if ( dom )
 	    {
	      cty = hcty_;
	      region = sa[0];
          city   = sa[1];
	    }
	    else
		{
		  temp = TccBase.vat.getCty( sa[0] );
		  if ( temp != null )
			cty = temp;
		  region = sa[0];
          city   = sa[1];
		}	
	  }
	  // A single part is a region when regind is set and a city otherwise.
	  if ( len == 1 )
	  { 
		if ( dom )
		  cty = hcty_;
	    if ( !regind )
	      city   = sa[0];
		else
		  region = sa[0];	
	  } 
	}
	// May still have missing info, so try to complete
	// The region and/or city is omitted.
	if ((cty == null) && cciscty) 
		cty = cc;
	// An empty country makes getPerDiemLoc build keys that start with '^'.
	if (cty == null) cty = "";
	sa = new String[3];
	sa[LCTY] = cty;
	sa[LREGION] = region;
	sa[LCITY] = city;
	
	return sa;
  }	 
   
  /**
   * Works out the claimable amount from pdExpAmt. For each meal flagged GUtil.YES in bldyn
   * (breakfast, lunch, dinner), its blddt string is "V" plus a fixed value, or "P" plus a
   * percentage with an optional cap after '<'; other prefixes count as 0. The blddt entries are
   * rewritten in place, with the prefix character replaced by '0'.
   */
  protected double calcBLDDeductions( double pdExpAmt, String[] bldyn, String[]  blddt )
  {	
    double brk = 0, lun = 0, din = 0, amtExp = 0,
		   pAmt = 0;
	String[] pMax = { "0", "0" };
	boolean gotBrk = false, gotLun = false, gotDin = false;
	char bld;
	String yn;
	int i;
	
	for ( i = 0 ; i < bldyn.length; i++ )
    {
	 yn = bldyn[i];
	 switch ( i )
	 {
	   case PDD_BRKDEDUCT:
   	     if ( yn.equals( GUtil.YES ) )
	     {
	       gotBrk = true;
		   bld = blddt[i].charAt(0);
   		   blddt[i] = blddt[i].replace( bld, '0' );
  		   brk = bld == 'V' ? GUtil.str2num( blddt[i] ) : 0;
		   // Check if %
		   if ( bld == 'P' )
		   {
			 // Percent case: with pdExpAmt 200, "P10<15" becomes "010<15". That gives round(200 *
			 // 0.10) = 20, which is capped to 15; without a '<' part, the 20 stands.
			 pMax = GUtil.getTokens( blddt[i], '<' );
			 pAmt = GUtil.round( pdExpAmt * ( GUtil.str2num( pMax[0] ) / 100.0 ) , 0 );
			 brk = pMax.length == 1 ? pAmt : 
					  pAmt > GUtil.str2num( pMax[1] ) ? GUtil.str2num( pMax[1] ) : pAmt;  	
		   }
		 }
	     break;
	   case PDD_LUNDEDUCT:
   	     if ( yn.equals( GUtil.YES ) ) 
		 {  
	       gotLun = true;
		   bld = blddt[i].charAt(0);
	       blddt[i] = blddt[i].replace( bld, '0' );
	       lun = bld == 'V' ? GUtil.str2num( blddt[i] ) : 0;
		   // Check if %
		   if ( bld == 'P' )
		   {
			 pMax = GUtil.getTokens( blddt[i], '<' );
			 pAmt = GUtil.round( pdExpAmt * ( GUtil.str2num( pMax[0] ) / 100.0 ) , 0 );
			 lun = pMax.length == 1 ? pAmt : 
					  pAmt > GUtil.str2num( pMax[1] ) ? GUtil.str2num( pMax[1] ) : pAmt;  	
		   }	     
		 }		  
	     break;
	   case PDD_DINDEDUCT:
   	     if ( yn.equals( GUtil.YES ) ) 
		 {	  		  
		   gotDin = true;
		   bld = blddt[i].charAt(0);
	       blddt[i] = blddt[i].replace( bld, '0' );
  		   din = bld == 'V' ?  GUtil.str2num( blddt[i] ) : 0;
		   // Check if %
		   if ( bld == 'P' )
		   {
			 pMax = GUtil.getTokens( blddt[i], '<' );
			 pAmt = GUtil.round( pdExpAmt * ( GUtil.str2num( pMax[0] ) / 100.0 ) , 0 );
			 din = pMax.length == 1 ? pAmt : 
					  pAmt > GUtil.str2num( pMax[1] ) ? GUtil.str2num( pMax[1] ) : pAmt;  	
		   }
		 }
	     break;
	  }
	}
	// We need to be carefull here, there is a "PD_ALLDEDUCT" which means
	// that if "ALL" deductions are set, it means you cannot charge the
	// total amount. The amount is
	// defaulted to 0 if there mustn't be any claim
	if ( gotBrk &&  gotLun && gotDin )
	{
	  bld = blddt[i].charAt(0);
	  blddt[i] = blddt[i].replace( bld, '0' );
	  amtExp = bld == 'V' ? GUtil.str2num( blddt[i] ) : 0;
	    // Check if %
	    if ( bld == 'P' )
	    {
		  pMax = GUtil.getTokens( blddt[i], '<' );
		  pAmt = GUtil.round( pdExpAmt * ( GUtil.str2num( pMax[0] ) / 100.0 ) , 0 );
		  amtExp = pMax.length == 1 ? pAmt : 
					  pAmt > GUtil.str2num( pMax[1] ) ? GUtil.str2num( pMax[1] ) : pAmt;  	
	  	}
	}
	else
	// Just add them up
	  amtExp = pdExpAmt - ( brk + lun + din );
		  
	return amtExp;
  }
   
  // For accumulating 
  protected int getTotalHours( double sdate, double edate )
  {		 	
    // The whole-day part of the date difference, truncated to an int, is multiplied by 24, and the
    // hour-of-day difference from getHours is added.
    WCDate d = new WCDate( edate - sdate );
    int days = (int)d.getDate();
	int hrs = getHours( sdate, edate ); 
    return days * 24 + hrs;
  }
  
  // Hours between the two times of day
  protected int getHours( double sdate, double edate )
  {
    WCDate e = new WCDate( edate ), s = new WCDate( sdate );
	int eh = e.getHH(), sh = s.getHH(), th;
	th = eh - sh;
	// A negative difference wraps past midnight: from 22h to 06h gives -16, which is returned as
	// 8.
	return th < 0 ? 24 + th : th;
  }
  
  protected int getDays( double sdate, double edate )
  { return getDays( sdate, edate, 0, true ); }
   
  protected int getDays( double sdate, double edate, boolean tot )
  { return getDays( sdate, edate, 0, tot ); }
   
  /**
   * Whole days between the dates, plus one for a part day when tot is set and the hour difference
   * exceeds newday. An 8-hour difference adds a day with newday 6 but not with newday 8; the
   * shorter overloads pass newday 0.
   */
  protected int getDays( double sdate, double edate, int newday, boolean tot )
  {
	int hrs, oneDay;
	hrs    = getHours( sdate, edate );
	oneDay = tot && hrs > newday ? 1 : 0;
    WCDate d = new WCDate( edate - sdate );
	int days = (int)d.getDate();
	return days + oneDay;
  }
  
  // If curcode no longer there give a useful err msg
  public String getExSymbol( String curcode )
  {
	GExr exr;
	exr = (GExr)G.exr.get( curcode );
	// On a missing code, GUtil.abort is called and then an empty symbol is returned.
	if ( exr == null ) {
		GUtil.abort( "Currency not found in Teaerates table - " + curcode );
		return "";
	}
	else
	return exr.getSymbol(); 
  }
  
  // If curcode no longer there give a useful err msg
  public double getExRateACC( String curcode )
  { 
	GExr exr;
	exr = (GExr)G.exr.get( curcode );
	// On a missing code, GUtil.abort is called and then a neutral rate of 1.0 is returned.
	if ( exr == null ){
		GUtil.abort( "Currency not found in Teaerates table - " + curcode );
		return 1.0;
	}
	else  
      return exr.getRate(); 
  }

  /**
   * For each per diem code in pdMap_, finds the EXP rows whose column 0 holds it. It returns false
   * as soon as one row's date in column 2 lies within the key's start and end, inclusive. The key
   * is '~' separated, with the start and end dates at segments 1 and 2 parsed as numbers.
   */
  public boolean pdNotUsed( String pdKey )
  {
	boolean notUsed = true;
	String[] keySegs = GUtil.getTokens( pdKey, '~' );
	GRow exp = G.data.getRow( "EXP" );
	GRow pds = null;
	GRow grPd = null;
	double key_sDate = 0.0, key_eDate = 0.0, exp_Date = 0.0;
	String pdExp = "";
	
	int cnt = 0;
	Enumeration e = pdMap_.elements( );
	while ( e.hasMoreElements( ) && notUsed )
	{
	  pdExp = (String)e.nextElement( );
	  pds = exp.findRows( 0, pdExp );
	  cnt = pds.count( );
	  if ( cnt > 0 )
	  {
	    key_sDate = GUtil.str2num( keySegs[PDK_SDATE] );
	    key_eDate = GUtil.str2num( keySegs[PDK_EDATE] );
	    exp_Date = 0;
		
	    for ( int i = 0; i < cnt; i++ )
		{
		  grPd = pds.getRow( i );
		  exp_Date = grPd.getDate( 2 );
		  if ( exp_Date >= key_sDate && exp_Date <= key_eDate ) 
		  {
		    notUsed = false;
		    break;
		  }
	    }
      }
	}
	
	return notUsed;
  }
  
}
