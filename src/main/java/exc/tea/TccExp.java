/*
 * Holds the settings of one expense type, built once in the constructor from the string array s
 * and from variables under the prefix "D:EXP.<key>:", which can override several entries of s. The
 * constructor reads text, tip, tip colours and a string of Y/N flags. It then runs doList three
 * times on the shared wk* scratch fields, copying the result into the re*, cat* and pay* fields
 * after each run, so each copy must follow its own doList. getAmt, getStop and getLedger read
 * variables again on every call, while the other getters return values stored at construction.
 */
package exc.tea;

import exc.com.GRow;
import exc.com.GUtil;
import exc.fe.FeProfile;
import exc.gx.G;
import exc.gx.GVarFilter;

import java.awt.Color;

/* ******************************************************* */
/**
  * This class is a convenience class for easier handling of 
  * externals since they can set many more field entries
  * than regular DIS. This class allows the program to 
  * override anything they want in the exp interface.
  */
/* ******************************************************* */

public class       TccExp{
  protected int          index = -1;
  public String         code_ = null;
  public String         text_ = null;
  protected String         tip_ = null;
  protected Color         tipfc_ = null;
  protected Color         tipbc_ = null;
  protected boolean         tipa_ = false;
  private String         ledger_ = null;
  private String         object_ = null;
  protected String         image_ = null;

  protected boolean         paydeff_;
  protected String         paydef_ = null;
  protected String[]      paylist_ = null;
  protected String         payname_ = null;

  protected boolean         catdeff_;
  protected String         catdef_ = null;
  protected String[]      catlist_ = null;
  protected String         catname_ = null;

  protected boolean         redeff_;
  protected String         redef_ = null;
  protected String[]      relist_ = null;
  protected String         rename_ = null;

  /**
   * Scratch output of doList; only valid until the next doList call.
   */
  private boolean         wkdeff_;
  private String         wkdef_ = null;
  private String[]      wklist_ = null;
  private String         wkname_ = null;
  private double[]      recDate_ = null;
  protected String         venname_ = null;
  protected String         vendorText_ = null;
  private boolean         allowNegC_ = false;
  private boolean         allowNegE_ = false;
  private boolean         stop_ = false;
  protected boolean         delete_ = false;
  protected boolean         total_ = true;
  protected boolean         vis_ = true;
  protected boolean         pop_ = false;
  /**
   * Stays ' ' unless position 4 of s[2] or override "10" sets it; the override keeps only 'Y', 'N'
   * or ' '.
   */
  protected char         rec_ = ' ';
  
  protected boolean[]      itemize_ = null;
  protected boolean[]      itemizeop_ = null;
  protected boolean         itemforce_ = false;

  private String         perdiemcode_ = null;
  private boolean         perdiemprotect_ = false;
  /**
   * Stays -1 when s[11] gives no reduce value.
   */
  private double         perdiemreduce_ = -1;
  
  protected boolean[]      pitemize_ = null;
  protected boolean[]      pitemizeop_ = null;
  protected boolean         pitemforce_ = false;
  
  protected boolean         poprec_ = true;
  protected boolean         irec_ = false;
  protected boolean         icat_ = false;
  protected boolean         child_ = false;

  protected TccExpAttr[]      attr_ = null;

  /**
   * Prefix for this type's variables, built in the constructor.
   */
  private String         stempre_ = null;
  protected GVarFilter      filter_ = null;

/* ******************************************************* */
/** constructor
  */
/* ******************************************************* */

public TccExp( GVarFilter f, String key, String[] s, String[][] vendorList, boolean icat ){
  String filt;
  filter_ = f;
  code_ = s[0];
  icat_ = icat;
  // For example, key "A" gives "D:EXP.A:"; a suffix then picks one setting, such as '8' for the
  // text and '7' for the tip.
  stempre_ = "D:EXP." + key + ':';
  // s[1] splits on '^' into text, tip and the name of a variable holding tip colours.
  String[] t = GUtil.getTokens( s[ 1 ], '^' );
  try {
    // A nonempty variable wins over s[1]; any exception, such as a missing token, leaves an empty
    // string.
    text_ = G.vars.getText( stempre_ + '8' );
    if ( text_.length() == 0 ) {
      text_ = t[ 0 ];
    }
  } catch ( Exception _e_ ) {
    text_ = "";
  }
  try {
    tip_ = G.vars.getText( stempre_ + '7' );
    if ( tip_.length() == 0 ) {
      tip_ = t[ 1 ];
    }
  } catch ( Exception _e_ ) {
    tip_ = "";
  }
  try {
    String[] t1 = null;
    // The variable is read as fg~bg~flag with each colour as r^g^b, so "0^0^255~255^255^0~Y" gives
    // blue on yellow and tipa_ true. Any exception stops parsing and keeps whatever was set so
    // far.
    filt = G.vars.getText( t[ 2 ] );
    t = GUtil.getTokens( filt, '~' );
    t1 = GUtil.getTokens( t[ 0 ], '^' );
    int r = GUtil.str2int( t1[ 0 ] );
    int g = GUtil.str2int( t1[ 1 ] );
    int bl = GUtil.str2int( t1[ 2 ] );
    tipfc_ = new Color( r, g, bl );
    t1 = GUtil.getTokens( t[ 1 ], '^' );
    r = GUtil.str2int( t1[ 0 ] );
    g = GUtil.str2int( t1[ 1 ] );
    bl = GUtil.str2int( t1[ 2 ] );
    tipbc_ = new Color( r, g, bl );
    tipa_ = t[ 2 ].equals( "Y" );
  } catch ( Exception _e_ ) {
  }
  try {
    // s[2] is read one position at a time: 0 negatives for 'C', 1 stop, 2 total, 3 visible, 4
    // rec_, 5 pop, 6 negatives otherwise. A short string keeps the defaults of the positions it
    // lacks.
    allowNegC_ = ( s[ 2 ].charAt( 0 ) == 'Y' );
  } catch ( Exception _e_ ) {
  }
  try {
    stop_ = ( s[ 2 ].charAt( 1 ) == 'Y' );
  } catch ( Exception _e_ ) {
  }
  try {
    total_ = ( s[ 2 ].charAt( 2 ) == 'Y' );
  } catch ( Exception _e_ ) {
  }
  try {
    vis_ = ( s[ 2 ].charAt( 3 ) == 'Y' );
  } catch ( Exception _e_ ) {
  }
  try {
    rec_ = s[ 2 ].charAt( 4 );
  } catch ( Exception _e_ ) {
  }
  try {
    pop_ = ( s[ 2 ].charAt( 5 ) == 'Y' );
  } catch ( Exception _e_ ) {
  }
  try {
    allowNegE_ = ( s[ 2 ].charAt( 6 ) == 'Y' );
  } catch ( Exception _e_ ) {
    // With no position 6, the second negative flag copies the 'C' flag.
    allowNegE_ = allowNegC_;
  }
  filt = getOverride( "10", "" );
  if ( filt.length() > 0 ) {
    rec_ = filt.charAt( 0 );
    if ( rec_ != 'Y' && rec_ != 'N' ) {
      rec_ = ' ';
    }
  }
  object_ = s[ 3 ];
  image_ = s[ 4 ] + ".gif";
  // Writes back into the caller's array; attr_ is built only when the field-override list name is
  // nonempty.
  s[ 5 ] = getOverride( "6", s[ 5 ] );
  if ( s[ 5 ].length() > 0 ) {
    attr_ = TccBase.exp.getCList( s[ 5 ] );  // get field overrides
  }
  s[ 6 ] = getOverride( "9", s[ 6 ] );
  // s[6] fills the re* fields, s[7] the cat* fields and s[8] the pay* fields, each copied before
  // the next doList overwrites the scratch.
  doList( s[ 6 ] );
  redeff_ = wkdeff_;
  redef_ = wkdef_;
  relist_ = wklist_;
  rename_ = wkname_;
  doList( s[ 7 ] );
  catdeff_ = wkdeff_;
  catdef_ = wkdef_;
  catlist_ = wklist_;
  catname_ = wkname_;
  s[ 8 ] = getOverride( "12", s[ 8 ] );
  // Payment list adjusted by FeProfile after any override.
  s[ 8 ] = FeProfile.adjustPay( s[ 8 ] );
  doList( s[ 8 ] );
  paydeff_ = wkdeff_;
  paydef_ = wkdef_;
  paylist_ = wklist_;
  payname_ = wkname_;
  
  // s[9] is the default vendor.
  if ( s.length > 9 ) {
    // Format is name^text; without text, the name is matched against column 0 of vendorList and
    // column 1 is taken. No match leaves vendorText_ empty.
    t = GUtil.getTokens( s[ 9 ], '^' );
    venname_ = t[ 0 ];
    if ( t.length <= 1 ) {
      for ( int i = 0; i < vendorList.length; i++ ) {
        if ( vendorList[ i ][ 0 ].equals( venname_ ) ) {
          vendorText_ = vendorList[ i ][ 1 ];
          break;
        }
      }
    } else {
      vendorText_ = t[ 1 ];
    }
  } else {
    venname_ = "";
  }
  if ( vendorText_ == null ) {
    vendorText_ = "";
  }

  if ( s.length > 11 ) {
    t = GUtil.getTokens( s[ 11 ], '^' );
    perdiemcode_ = t[ 0 ];
    // L and M need a protect flag in t[1]. The reduce value is read only when there are more than
    // 2 tokens, otherwise it stays -1.
    if ( perdiemcode_.equals( "L" )
    || perdiemcode_.equals( "M" ) ) {
      perdiemprotect_ = t[ 1 ].charAt( 0 ) == 'Y';
      if ( t.length > 2 ) {
        perdiemreduce_ = GUtil.str2num( t[ 2 ] );
      }
    }
  }
}

/**
 * Parses name^index^flag: column 0 of each row of list name becomes a choice, the row at index
 * becomes the default, and flag "Y" sets wkdeff_. For example, "PAY^2^Y" over four rows defaults
 * to the third. An empty s resets everything with an empty name, and a missing or unmatched index
 * gives default "".
 */
private void doList( String s ){
  wklist_ = null;
  wkdef_ = null;
  wkdeff_ = false;
  if ( s.length() == 0 ) {
    wkname_ = s;
    return;
  }
  int index = -1;
  String[] t1 = GUtil.getTokens( s, '^' );
  if ( t1.length > 1 && t1[ 1 ].length() > 0 ) {
    index = (int)GUtil.str2num( t1[ 1 ] );
  }
  wkname_ = t1[ 0 ];
  GRow gr = G.getList( t1[ 0 ] );
  int count = gr.count();
  wklist_ = new String[ count ];
  GRow grTemp = null;
  for ( int k = 0; k < count; k++ ) {
    grTemp = gr.getRow( k );
    wklist_[ k ] = grTemp.getText( 0 );
    if ( index == k ) {
      wkdef_ = wklist_[ k ];
    }
  }
  if ( wkdef_ == null ) {
    wkdef_ = "";
  }
  if ( t1.length > 2 ) {
    wkdeff_ = t1[ 2 ].equals( "Y" );
  }
}

/* ******************************************************* */
/** Gets amt for CASh charge etc.
  */
/* ******************************************************* */

protected double getAmt( char where, double tDate ){
  double d;
  // where 'E', 'A', 'X' or 'U' picks suffix '1', '2', '3' or '4'. A missing variable or a negative
  // amount is returned as Double.MAX_VALUE.
  String s = stempre_ + "1234".charAt( "EAXU".indexOf( where ) );
  if ( !G.vars.exists( s ) ) {
    d = -1;
  } else {
    d = G.vars.getCurrency( s, getDateFilter( tDate ) );
  }
  if ( d < 0 ) {
    d = Double.MAX_VALUE;
  }
  return d;
}

protected double getAmt( char possibles ){
  // A tDate of -1 means no date filter.
  return getAmt( possibles, -1 );
}

private GVarFilter getDateFilter( double tDate ){
  // -1 is the no-date value; it gives a null filter.
  if ( tDate == -1 ) {
    return null;
  }
  GVarFilter f = G.vars.getFilterInstance();
  f.setDate( tDate );
  return f;
}

protected final String getLedger(){
  return G.vars.getText( stempre_ + '0' );
}

public boolean getStop(){
  // When variable suffix '5' is nonempty, it replaces the flag from s[2]: "Y" gives true, anything
  // else false.
  String s = G.vars.getText( stempre_ + '5' );
  return ( s.length() == 0 ) ? stop_ : s.equals( "Y" );
}

protected final String getObject(){
  return object_;
}

protected final String getDescription(){
  return text_;
}

protected final boolean getNegative( char ce ){
  return ( ce == 'C' ) ? allowNegC_ : allowNegE_;
}

public final String getPDCode(){
  return perdiemcode_;
}

public final double getPDReduce(){
  return perdiemreduce_;
}

public final boolean getPDProtect(){
  return perdiemprotect_;
}

protected TccExpAttr getAttr( boolean card ){
  // Null when no field overrides were loaded; otherwise index 0 serves card and index 1 the rest.
  if ( attr_ == null ) {
    return null;
  }
  return attr_[ card ? 0 : 1 ];
}

private String getOverride( String s2, String s3 ){
  // Checks this type's key first, then the shared "D:EXP.*:" prefix, and only then falls back to
  // s3.
  String s = stempre_ + s2;
  if ( G.vars.exists( s ) ) {
    return G.vars.getText( s );
  } 
  s = "D:EXP.*:" + s2;
  if ( G.vars.exists( s ) ) {
    return G.vars.getText( s );
  }
  return s3;
}

}

/* ******************************************** End Of File ***** */
