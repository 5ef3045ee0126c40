package exc.tea;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GGroupbox;
import exc.gx.GList;
import exc.gx.GPanel;
import exc.gx.GSpreadInt;
import exc.gx.GXItem;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Hashtable;

/**
 * Exception review screen. It runs as an expense-entry popup when type_ is 'E' and as a submitter
 * ('S') or approver ('A') tab otherwise. The GSpreadInt methods below are fixed no-op answers,
 * except sortList.
 */
public class TccExcBase extends TccPopInst 
implements GSpreadInt
{
private static final int ALL = 1;
private static final int NONE = 2;
private static final int FORWARD = 3;
private static final int CXBUT = 70;
private static final Color RED = Color.red;
private static final Color GREEN = new Color( 0, 140, 0 );
private GList lst1 = null;

private GRow grData_ = null;
private Color[] sac = null; // saved colors
private int lastIndex_;
private static String[] labels_ = null;

//~ Behaviors

protected char type_ = 'E'; // E=expense, S=submitter, A=approver

//~ Internals

private TccExpense theExp = null; // itemization dialog instance
private int who_;

//~ Fields

private GButton fPolicy = null, fDetail = null, fBack = null, fNext = null;
private GButton fOk = null, fCancel = null;
private GVector its_ = null;
private TccExcPBase pan_ = null, bpan_ = null; // cur, base pans
private Rectangle rect = null;
private GRow grWork_ = null;
private GGroupbox grp_ = null;

//~ Statics

private static Image[] im = {
	G.getImage( "ex2.gif" ), // exceptions
	G.getImage( "ques4.gif" ), // questions
};

private static Image[] im1 = {
	G.getImage( "chkok.gif" ), // ok check mark
};

private GPanel lastShow_ = null;
private boolean save_ = true;

//~ User panels

private Hashtable userpans_ = new Hashtable( 10 );

/**
	onStart
	<p>

	@see Gui
*/
public void onStart()
{
	super.onStart();

	//~ Panels

	bpan_ = pan_ = new TccExcPStd(); // base rule panel

	//~ Data, parms

	grWork_ = new GRow();
	its_ = new GVector();

	who_ = GUtil.getWho();

	//~ Layout controls

	int xx = 10, yy = 16;
	// Widths are laid out on a 576-unit design width and scaled to cx. Each term is truncated
	// separately, so with cx = 576 the list width is 20+80+375+68+14 = 557.
	double tt = 576;
	int cxList = (int) ( 20 / tt*cx );
	cxList += (int) ( 80 / tt*cx );
	cxList += (int) ( 375 / tt*cx );
	cxList += (int) ( 68 / tt*cx );
	cxList += 14;

	if( type_ == 'A' )
	{
		// The array carries the start position in and out, so Tea.getReviewInfo can place its own
		// controls above the list and push it down.
		int[] pt = {xx, yy};

		Tea.getReviewInfo( this, pt, cxList );

		xx = pt[ 0 ];
		yy = pt[ 1 ];
	}

	lst1 = new GList(); // exceptions
	lst1.setResize( 3 );
	lst1.setSort( true );
	lst1.setMessage( 200 );
	// Column 0 draws an image indexed by sa[0] from formatLine. Column 1 draws the check mark when
	// sa[1] is "0".
	lst1.addColumn( (int) ( 20 / tt*cx ), "", TccBase.im4, false );
	lst1.addColumn( 15, "", im1, false );
	lst1.addColumn( (int) ( 63 / tt*cx ), G.gs( "STA" ), 2 );
	lst1.addColumn( (int) ( 75 / tt*cx ), G.gs( "ITM" ), 2 );
	lst1.addColumn( (int) ( 370 / tt*cx ), G.gs( "CMT" ) );
	add( xx, yy, 0, cy - 48*3 - yy - 4, lst1 );
	yy = lst1.bottom() + 6;

	GGroupbox grp = grp_ = new GGroupbox();
	grp.setResize( 6 );
	grp.setBackground( G.COLOR_PANEL_BACKGROUND );
	grp.setBorder( Color.black );
	add( xx, yy, lst1.cx, 139, grp );
	its_.addElement( grp );

	//~ Exception panels (dynamically added)

	rect = new Rectangle( xx, yy + 1, lst1.cx, 108 );
	add( rect.x, rect.y, rect.width, rect.height, pan_ );

	//~~ Buttons

	GButtonGroup bg = new GButtonGroup();
	add( bg );

	yy = grp.bottom() - 20 - 8;
	GButton bb = null;

	if( type_ == 'E' ) // expense entry
	{
		fOk = bb = new GButton( GPanel.OK );
		bb.setResize( 4 );
		bb.setMessage( 700 );
		xx = grp.left() + 10;
		add( grp.right() - 140 - 20, yy, CXBUT, 20, bb );
		its_.addElement( bb );
		bg.add( bb );
		bg.setDefault( bb );

		xx = bb.right() + 10;
		fCancel = bb = new GButton( GPanel.CANCEL );
		bb.setResize( 4 );
		bb.setMessage( 701 );
		add( fOk.right() + 10, yy, CXBUT, 20, bb );
		its_.addElement( bb );
		bg.add( bb );

		xx = grp.left() + 10;
	}
	else
	if( type_ == 'S' || type_ == 'A' ) // submitter, approver
	{
		//~ Back and Next

		xx = grp.left() + 10;
		fBack = bb = new GButton( G.gs( "REVP" ) );
		bb.setResize( 4 );
		bb.setMessage( 500 );
		add( xx, yy, 0, 20, bb );
		its_.addElement( bb ); bg.add( bb );

		xx = bb.right() + 10;
		fNext = bb = new GButton( G.gs( "REVN" ) );
		bb.setResize( 4 );
		bb.setMessage( 100 );
		add( xx, yy, 0, 20, bb );
		its_.addElement( bb ); bg.add( bb );
		bg.setDefault( bb );

		//~ Detail

		xx = bb.right() + 10;
		fDetail = bb = new GButton( G.gs( "DTL" ) + "..." );
		bb.setResize( 4 );
		bb.setMessage( 300 );
		add( xx, yy, CXBUT, 20, bb );
		its_.addElement( bb ); bg.add( bb );
	}

	//~~ Policy

	if( type_ == 'E' )
	{
		xx = grp.left() + 10;
	}
	else
		xx = bb.right() + 10;

	fPolicy = bb = new GButton( G.gs( "POL" ) + "..." );
	bb.setResize( 4 );
	bb.setMessage( 501 );
	add( xx, yy, CXBUT, 20, bb );
	its_.addElement( bb ); bg.add( bb );
}

/**
	onOpen

	@see Gui
*/
public boolean onOpen()
{
	String s = "";

	if( type_ == 'S' || type_ == 'A' )
	{
		s = G.vars.getText( "INST_EXCTAB" );
		Tea.setStatus( s );
	}
	else
	if( type_ == 'E' )
	{
		s = G.vars.getText( "INST_EXCPOP" );
		setStatus( s );
	}

	// With -1, the first selection event saves nothing, because saveData ignores index -1.
	lastIndex_ = -1;
	loadExcepts( grData_ );

	//~ Resize popup

	if( type_ == 'E' ) // popup, resize lst1 putting panel on top
	{
		// When there is only one row, the list collapses to zero height, so the rule panel sits at
		// the top and the popup shrinks to 155 high.
		lst1.sizeTo( lst1.cx, lst1.count() > 1 ? cy - 48*3 - 14 : 0 );

		int yy = rect.y = lst1.bottom() + 3;
			if( lst1.count() == 1 )
			{
				yy -= 4;
				rect.y = rect.y - 2;
			}

		grp_.moveTo( grp_.x, yy - 1 );
		pan_.moveTo( rect.x, rect.y );

		yy = grp_.bottom() - 20 - 8;
		fOk.moveTo( fOk.x, yy );
		fCancel.moveTo( fCancel.x, yy );
		fPolicy.moveTo( fPolicy.x, yy );

		sizeTo( 630, lst1.count() == 1 ? 155 : 310 );
	}

	//~ Position cursor on dialog opening

	if( isProtected() || !findNeeds( ALL, 0 ) )
	{
		lst1.select( 0 );
		setCursor( lst1 );
	}

	if( lst1.getSelectedIndex() == -1 )
	{
		lst1.select( 0 );
	}
	else
		lst1.select( lst1.getSelectedIndex() );

	return true;
}

/**
	setVis
	<p>

	@params boolean - visible flag
*/
private void setVis( boolean v )
{
	for( int i = its_.size() - 1 ; i >= 0 ; ) // show
	{
		((GXItem) its_.elementAt( i-- )).setVisible( v );
	}

	// Hiding always goes through; showing is skipped if pan_ is already the panel last shown.
	if( !v || v && lastShow_ != pan_ )
	{
		showPanel( pan_, v );
	}

	if( !v )
		lastShow_ = null;
	else
		lastShow_ = pan_;
}

/**
	onClose
	<p>

	Close the dialog.  Do a form check and refuse to close if not
	successful.

	@see Gui
*/
public boolean onClose( Object obj )
{
	if( type_ == 'S' ) // submitter
	{
		boolean doErr = false;

		// A Boolean argument means a tab change, which is not checked and always drops grData_.
		// Any other argument must be a boolean[] whose first element asks for errors to be
		// reported.
		boolean chk = !( obj instanceof Boolean );

		if( chk )
		{
			boolean ba[] = (boolean[]) obj;
			doErr = ba[ 0 ];
		}

		boolean cleanup = !chk;

		if( chk ) // not tab change
		{
			boolean rc = onCheck( doErr, NONE, 0 );
			if( !rc )
				return false;

			if( doErr )
				cleanup = true;
		}

		if( cleanup )
		{
			// Clearing grData_ makes loadExcepts run the rules again on the next open.
			grData_ = null;
		}
	}

	return true;
}

/**
	onChange
	<p>

	@see Gui
*/
public boolean onChange( int msg, Object obj1, Object obj2, Object obj3 )
{
switch( msg )
{
	//---------------------------------------------------------------------
	// Select next or previous rule
	//---------------------------------------------------------------------

	case 100: // next

		{
		int index = lst1.getSelectedIndex();

		saveData( index );

		if( index < lst1.count() - 1 )
			lst1.select( index + 1 );
		}
		
		break;

	case 101: // check current panel and save it

		GRow gr = (GRow) lst1.getSelectedObject();
		if( gr == null )
			break;

		// The panel is validated against the scratch row grWork_. The list row is written only
		// after the check passes, so rejected values never reach it.
		pan_.saveData( grWork_ ); // get panel values into work row

		TccRule tr = TccRule.getRule( gr );

		if( !pan_.onCheckEx( tr, grWork_, false ) )
		{
			String s = pan_.getEText();
			GXItem field = pan_.getEField();
			// A hard stop fails with an empty message, so it takes the else path and shows the
			// stop banner instead of a field error.
			if( s.length() > 0 && field != null )
			{
				pan_.error( pan_.getEField(), s );
			}
			else
			{
				pan_.doStop( tr, grWork_ );
				beep();
			}
			return false;
		}

		saveData( lst1.getSelectedIndex() );

		break;

	//---------------------------------------------------------------------
	// Change of selection if no errors
	//---------------------------------------------------------------------

	case 200: // list selection
	{
		// save_ is false after findNeeds or sortList has moved the selection. Then pan_ or
		// lastIndex_ no longer match the previously selected row, and saving would write the wrong
		// panel into the wrong row.
		if( save_ )
			saveData( lastIndex_ );

		save_ = true;

		lastIndex_ = lst1.getSelectedIndex();
		lst1.getSelectedItem();
		gr = (GRow) obj3;

		// A null object is the single success line. Selecting it hides the buttons and the panel.
		setVis( gr != null );
		if( gr == null )
			break;

		setDisplay( gr );

		//~

		if( ( type_ == 'S' || type_ == 'A' ) && fDetail.isEnabled() )
		{
			// A double click opens the itemization only when the row has an expense object, which
			// is what enables Detail.
			if( obj2 != null && ((String) obj2).equals( "DCLICK" ) )
			{
				popObject( (GRow) gr.getObject( 7 ) );
			}
		}
		break;
	}

	//---------------------------------------------------------------------
	// Detail..., display itemization
	//---------------------------------------------------------------------

	case 300: // detail

		gr = (GRow) lst1.getSelectedObject();
		if( gr != null )
			popObject( (GRow) gr.getObject( 7 ) );

		break;

	//---------------------------------------------------------------------
	// Previous
	//---------------------------------------------------------------------

	case 500: // previous

		{
		int index = lst1.getSelectedIndex();

		saveData( index );

		if( index > 0 )
			lst1.select( index - 1 );
		}

		break;

	//---------------------------------------------------------------------
	// Display policy for selected rule
	//---------------------------------------------------------------------

	case 501: // policy

		gr = (GRow) lst1.getSelectedObject();
		if( gr != null )
		{
			tr = TccRule.getRule( gr );
			if( tr.policy != null )
				infoBox( G.gs( "POL" ), tr.policy );
		}

		break;

	//---------------------------------------------------------------------
	// Ok: attempt next
	//---------------------------------------------------------------------

	case 700: // ok

		// FORWARD checks optional items only on rows after the current one. Rows at or before it
		// fail only on real errors.
		if( !onCheck( true, FORWARD, 1 + lst1.getSelectedIndex() ) )
		{
			// A lone exception that is a hard stop cancels the popup instead of leaving it open.
			if( lst1.count() == 1 )
			{
				gr = (GRow) lst1.getObject( 0 );
				if( gr != null )
				{
					tr = TccRule.getRule( gr );
					if( TccRule.getStop( tr, gr ) != null )
						close( GPanel.CANCEL );
				}
			}

			break;
		}
		close( GPanel.OK );
		break;

	//---------------------------------------------------------------------
	// Cancel
	//---------------------------------------------------------------------

	case 701: // cancel

		close( GPanel.CANCEL );
		break;

	//---------------------------------------------------------------------
	// Load card tab
	//---------------------------------------------------------------------

	case 1000: // load tab

		String[] sa = (String[]) obj3;

		// The pass-thru defaults are set before any early return, so the caller always receives
		// them.
		sa[ 0 ] = "P"; // pass-thru if all Ok

		sa[ 1 ] = "Y"; // pass-thru if all Ok

		who_ = GUtil.getWho();

		// The tab loads only for the creator, not for these two getWho values, and only when the
		// rule results are not empty.
		if( !GUtil.isCreator() || who_ == 32 || who_ == 64 )
			return false;

		// grData_ stays null, so the first open runs the rules on the expenses entered by then.
		int n = TccRule.getResult().count();

		if( n > 0 )
			return true;
		else
			return false;

	//---------------------------------------------------------------------
	// Return tab title
	//---------------------------------------------------------------------

	case 1800: // tab title

		String[] sa2 = (String[]) obj1;
		sa2[ 0 ] = G.gs( "RVI" );
		return true;

	default:

		super.onChange( msg, obj1, obj2, obj3 );
		break;
}

	return true;
}

/**
	onCheck

	@param doErr boolean - report the error to the user.
	@param opt int - ALL, NONE or FORWARD.
	@param from int - first list position checked with optional items.
*/
private boolean onCheck( boolean doErr, int opt, int from )
{
	if( isProtected() )
		return true;

	//~

	if( !onChange( 101 ) ) // save data and check for error
	{
		return false;
	}

	// findNeeds returns true when a row needs attention. So this method returns true only when
	// nothing is outstanding.
	boolean rc = findNeeds( opt, from );

	if( doErr ) // want to know
	{
		if( rc )
		{
			String s = pan_.getEText();
			GXItem it = pan_.getEField();

			if( it != null && s.length() > 0 )
				pan_.error( it, s ); // force redrawn here

			return false;
		}
		else
			return true;
	}

	return !rc;
}

/**
	findNeeds
	<p>

	@return boolean - true=a line needs attention and was selected.
*/
private boolean findNeeds( int opt, int from )
{
	int count = lst1.count();
	boolean b = false;

	//~

	if( opt == ALL )
		b = true;
	else
	if( opt == NONE )
		b = false;

	//~

	for( int i = 0 ; i < count ; i++ ) // check each line item
	{
		GRow gr = (GRow) lst1.getObject( i );

		if( gr != null )
		{
			TccRule tr = TccRule.getRule( gr );
			if( tr == null )
				continue;

			TccExcPBase p = getPan( tr );

			// With FORWARD, optional items are included only from position from onward. ALL
			// includes them on every row and NONE on none.
			if( opt == FORWARD )
				b = i >= from;

			if( !p.onCheckEx( tr, gr, b ) )
			{
				// A failure that is only informational is ignored on rows before from.
				if( !p.isError() && i < from )
				{
					continue;
				}

				// setCurrent has just replaced pan_, so the next selection event must not save it
				// into the old row.
				save_ = false;
				setCurrent( p );
				lst1.select( i );
				return true;
			}
		}
	}

	return false;
}

/**
	setDisplay
	<p>

	Show exception panel and call onDisplay of same, to show special
	exceptions if applicable.

	@param <code>GRow</code> - original from <code>runRules</code>
*/
private void setDisplay( GRow gr )
{
	int index = lst1.getSelectedIndex();

	if( type_ == 'S' || type_ == 'A' )
	{
		fBack.setEnabled( index > 0 );
		fNext.setEnabled( index < lst1.count() - 1 );
		fDetail.setEnabled( gr.getObject( 7 ) != null );
	}

	TccRule tr = TccRule.getRule( gr );
		fPolicy.setEnabled( tr.policy != null && tr.policy.length() > 0 );

	String pn = tr.panName_;
	TccExcPBase p; // panel

	if( pn != null )
	{
		p = getUserPan( pn );
	}
	else
	{
		p = bpan_; // standard panel
	}

	// onDisplay reads the panel's rule, so setRule must come first. setCurrent attaches the panel
	// to the dialog before its fields are loaded.
	p.setRule( tr ); // set rule in panel
	setCurrent( p );
		p.loadDataEx( gr );
		p.onDisplay( gr );
}

/**
	getUserPan
	<p>

	@param s String - class name of the user panel
*/
private TccExcPBase getUserPan( String s )
{
	TccExcPBase p = (TccExcPBase) userpans_.get( s );
	if( p == null )
	{
		// User panels are built from their class name once and cached, so all rows that name the
		// same panel share one instance.
		p = (TccExcPBase) G.newObject( s );
		userpans_.put( s, p );
	}

	return p;	
}

/**
	setCurrent
	<p>

	Set the current exception panel for display.

	@param p TccExcPBase - panel to make displayed
*/
private void setCurrent( TccExcPBase p )
{
	boolean b = false;

	if( findItem( p ) == -1 )
	{
		add( rect.x, rect.y, rect.width, rect.height, p );
		b = true;
	}

	if( p != pan_ )
	{
		TccExcPBase prev = pan_;
		// The new panel takes the current panel's position and is shown before the previous one is
		// hidden.
		p.moveTo( pan_.left(), pan_.top() );
		showPanel( p, true );
		lastShow_ = p;
		showPanel( prev, false );
		pan_ = p;
	}

	if( b )
	{
		// Pauses only when the panel was added to the dialog for the first time.
		GUtil.sleep( 300L );
	}
}

/**
	getPan
	<p>

	@params TccRule - rule for new user panel
	@return TccExcPBase - the user panel
*/
private TccExcPBase getPan( TccRule tr )
{
	if( tr.panName_ == null )
	{
		return bpan_;
	}
	else
	{
		return getUserPan( tr.panName_ );
	}
}

/**
	setData
	<p>

	@param data <code>GRow</code> containing expense exceptions.
*/
public void setData( GRow data )
{
	grData_ = data;
}

/**
	loadExcepts
	<p>

	Load the list with items that require attention.
*/
private void loadExcepts( GRow grData )
{
	// Submitter and approver compute their own data. The popup relies on setData, and null leaves
	// the list untouched.
	if( ( type_ == 'S' || type_ == 'A' ) && grData_ == null )
	{
		grData_ = grData = TccRule.runRules();
	}

	if( grData == null )
	{
		return;
	}

	int i;
	int count = grData.count();

	lst1.removeAll();

	for( i = 0; i < count ; i++ )
	{
		GRow dr1 = grData.getRow( i );

		lst1.add( formatLine( dr1 ), dr1 );
	}

	if( count == 0 )
	{
		//~ Empty list; repost with success line

		String s = "^1^^^" + G.vars.getText( "RULE_OK" );
		// One token per column. The null object marks this as the success line.
		lst1.add( GUtil.getTokens( s, '^' ), null );
	}
}

/**
	formatLine
	<p>

	@param dr <code>GRow</code>
*/
private String[] formatLine( GRow dr )
{
	TccRule tr = TccRule.getRule( dr );
	String[] sa = new String[ 5 ];

	//~

	String s = dr.getText( 3 );
	// Rows whose field 19 is 2 are indented by two spaces. Rows whose field 2 is "C" get a "! "
	// prefix.
	if( dr.getNumber( 19 ) == 2 )
		s = "  " + s;

	sa[ 0 ] = dr.getText( 18 ).charAt( 0 ) == 'E' ? "0" : "1";

	sa[ 3 ] = s;
	s = dr.getText( 4 );
	if( dr.getText( 2 ).equals( "C" ) )
		s = "! " + s;

	sa[ 4 ] = s;

	TccExcPBase p;

	String ss = "";
	String s_ = "";

	if( tr != null )
	{
		p = getPan( tr );
		ss = p.getStatusEx( dr, tr );
		// Only COMPLETE earns the check mark. HARDSTOP and the other statuses leave column 1
		// empty.
		if( ss.equals( TccExcPBase.COMPLETE ) )
			s_ = "0"; // complete check mark
	}

	sa[ 1 ] = s_;
	sa[ 2 ] = ss;
	
	return sa;
}

/**
	saveData
	<p>

	Process one expenses rule.

	@param index int - list position to save.
*/
private void saveData( int index )
{
	if( isProtected() || index == -1 )
		return;

	GRow gr = (GRow) lst1.getObject( index );
	if( gr == null )
		return;
	// Assumes pan_ is the panel that was displayed for this row. That is why callers use save_ to
	// guard it.
	pan_.saveData( gr );

	TccRule.getRule( gr ).setFlag( gr );

	TccRule.getRule( gr ).setFlags( gr );

	String[] sa = formatLine( gr );
	lst1.replace( index, sa, gr );
}

/**
	popObject
	<p>

	Itemizing: popup window displays itemizing of an expense object.

	@param gr <code>GRow</code> contains object to itemize.
*/
private void popObject( GRow gr )
{
	if( theExp == null )
	{
		theExp = new TccExpense( "exc.tea.TccExpense3", this, TccExpense.REVIEW );
		// The itemization popup is created once and is read-only.
		theExp.setProtect( true );
		theExp.setSize( 605, TccBase.TEA_EXPENSE_CY );
		theExp.setBorder( Color.black );
	}

	//~

	theExp.stackExpense( gr );
	pop( theExp, G.gs( "EIT" ) );
}

//~ List override methods

public boolean updated() { return true; }

public boolean isNormal()
	{ return true; }

public boolean addExpense( GRow r, boolean fAddTrans, boolean fUpdateParent )
	{ return true; }

public void addExpense( GRow r, boolean fUpdateParent )
	{}

public void positionRow( String code, boolean fEmptyOnly )
	{}

public void positionCol( double date )
	{}

public void deleteCardKey( String key )
	{}

public void deleteExpense()
	{}

public boolean saveOnDone()
	{ return true; }

public void calcTotals()
	{}

public void forceCellVisible()
	{}

public void lockDates( GRow entry )
	{}

public void setBlock( boolean b )
	{}

public void setBlock( boolean b, boolean c )
	{}

public GRow getCurrent()
	{ return null; }

public void refresh()
	{}

public boolean applyingMore()
	{ return false; }

public void popItemize( GRow gr )
	{}

/** Column to exception field conversion. */

private static final int[] FLDS_ =
	{ -1, -1, -1, 3, 4 }
	;

public boolean sortList( GVector v, int index, boolean fAsc )
{
	// Saves before sorting, because lastIndex_ may point at a different row afterward.
	if( save_ )
		saveData( lastIndex_ ); 

	index = FLDS_[ index ];

	if( index == -1 )
		return false;

	save_ = false;

	GUtil.sortList( v, fAsc, index );
	return true;
}
}
