package exc.tea;

import exc.com.GRow;
import exc.com.GUtil;
import exc.gx.G;
import exc.gx.GPanel;
import exc.gx.GText;
import exc.gx.GXItem;

import java.awt.Color;

/**
	TccExcPBase

	Time And Expense, Exception panel base class.
	<p>

	Maintains the rule, provides standard exception panel services.
*/
abstract class TccExcPBase extends GPanel
{
	/**
	 * Localized status strings. getStatusEx results are compared to them with equals.
	 */
	public static final String HARDSTOP = G.gs( "HST" );
	public static final String REQUIRED = G.gs( "REQ" );
	public static final String OPTIONAL = G.gs( "OPL" );
	public static final String COMPLETE = G.gs( "CPL" );
	
	private static final Color GREEN = new Color( 0, 100, 0 );

	private static String[] labels_ = null;

	protected int[] line = null;

	//~ Layout

	protected int col1;

	//~ Error fields

	private GXItem error_ = null;
	private String errorText_ = null;
	private boolean errorFlag_ = false;

	//~ Data

	private TccRule rule_ = null;

	//~ Fields

	protected GText fCat = null, fText = null;
	private GText fStop = null;

	private static final String ques_ = G.gs( "QUE" ); // question
	private static final String exc_ = G.gs( "EXC" ); // exception

	public TccExcPBase()
	{
		setResize( 6 );
		// Labels are loaded once and shared by every panel instance. The fallback fills the
		// entries onStart reads with "".
		if( labels_ == null )
		{
			String[] sa = GUtil.getTokens( G.vars.getText( "RULE_LABELS" ), '~' );
			if( sa.length == 1 && sa[ 0 ].length() == 0 ) // getTokens("") is {""}
			{
				sa = new String[7]; // no labels configured

				for( int i = 0 ; i < 5 ; i++ )
				{
					sa[ i ] = "";
				}
			}
			labels_ = sa;
		}

		setBackground( G.COLOR_PANEL_BACKGROUND );

		line = new int[ 10 ];

		// Row offsets: 5, 19, then steps of 18 (37, 55, … up to 163 at line[9]).
		line[ 0 ] = 5;
		line[ 1 ] = line[ 0 ] + 14;

		for( int i = 2 ; i < line.length ; i++ )
		{
			line[ i ] = line[ i - 1 ] + 18;
		}

		col1 = 70;
	}

	/**
		loadDataEx
		<p>

		@param GRow - original from <code>runRules</code>
	*/
	protected void loadDataEx( GRow gr )
	{
		fCat.setText( gr.getText( 3 ) );
		fText.setText( gr.getText( 4 ) );

		loadData( gr );
	}

	/**
		onStart
		<p>

	*/
	public void onStart()
	{
		// The red stop banner covers line 0 over the category field and stays hidden until doStop
		// finds a stop.
		GText f = fStop = new GText();
		f.setJustify( 3 );

		f.setBackground( Color.red );
		f.setForeground( Color.white );
		f.setResize( 6 );
		add( 1, line[ 0 ] + 1, cx - 2, 16, f );

		f = fCat = new GText();

		f.setResize( 4 );
		f.setForeground( G.COLOR_SELECTED );
		f.setFont( G.FONT_BOLD );
		f.setLabel( labels_[ 0 ] );
		add( col1, line[ 0 ], 120, 14, f );

		f = fText = new GText();
		f.setResize( 4 );
		f.setForeground( Color.red );
		f.setLabel( labels_[ 1 ] );
		add( col1, line[ 1 ], cx - 75, 18, f );
	}

	/**
		setRule
		<p>

		@param tr TccRule - controlling rule
	*/
	protected void setRule( TccRule tr )
	{
		rule_ = tr;
	}

	/**
		getRule
		<p>

		@return TccRule
	*/
	protected TccRule getRule()
	{
		return rule_;
	}

	/**
		onDisplay
		<p>

		Called to reset the state of the display.
		All derived classes should call this.
	*/
	protected void onDisplay( GRow gr )
	{
		char cc;
		if( gr != null )
		{
			// Without a row, the rule's distype decides. 'Q' shows a green question label; any
			// other value shows a red exception label.
			cc = gr.getText( 18 ).charAt( 0 );
		}
		else
			cc = rule_.distype.charAt( 0 );

		Color c;
		String t;

		switch( cc )
		{
			case 'Q': c = GREEN; t = ques_; break;

			//~

			default: c = Color.red; t = exc_; break;
		}

		fText.setLabelc( t );
		fText.setForeground( c );

		doStop( rule_, gr );
	}

	protected void doStop( TccRule tr, GRow gr )
	{
		boolean v = false;

		if( tr.hasStop )
		{
			if( gr != null )
			{
				// The stop text comes from the panel's own rule_. tr only decides whether a stop
				// is looked for at all.
				String s = checkHardStop( rule_, gr );
				if( s != null )
					fStop.setText( s );

				v = s != null;
			}
		}

		if( v )
			beep();

		fStop.setVisible( v );
	}

	/**
		checkHardStop
		<p>

		This is how every exception panel should determine if it wants
		to stop the expense entry process.
	*/
	protected String checkHardStop( TccRule tr, GRow gr )
	{
		String s = null;

		if( gr != null )
			s = TccRule.getStop( tr, gr );

		return s;
	}

	//~

	/**
		saveData
		<p>

		Extended for <code>GPopup</code> expense.  These rules require that
		the panel be saved in the GRow.
	*/
	abstract void saveData( GRow gr );
	abstract void loadData( GRow gr );

	/**
		onCheck
		<p>

		@param includeOptional boolean - also check optional items
	*/
	abstract boolean onCheck( TccRule tr, GRow gr, boolean includeOptional );

	/**
		onCheckEx
		<p>

		This method is called by the dialog to check compliance.
		It calls onCheck and then checks for a hard stop.

		@param includeOptional boolean - also check optional items
	*/
	protected boolean onCheckEx( TccRule tr, GRow gr, boolean includeOptional )
	{
		// Protected data always passes.
		if( isProtected() )
	  	return true;

		boolean rc = onCheck( tr, gr, includeOptional );

		if( rc ) // no errs, inc. optional
		{
			rc = checkHardStop( tr, gr ) == null;
			if( !rc )
				setError( null, "" );
			// fall thru
		}

		//~

		return rc;
	}

	/**
		getStatus
		<p>

		@return String - status of the rule for the row.
	*/
	abstract String getStatus( GRow gr, TccRule tr );

	/**
		getStatusEx
		<p>

		@return String - status of the rule for the row, or HARDSTOP.
	*/
	protected String getStatusEx( GRow gr, TccRule tr )
	{
		String s = getStatus( gr, tr );

		if( tr.hasStop )
		{
			String s1 = checkHardStop( tr, gr );
			// A hard stop overrides whatever status the panel reports.
			if( s1 != null )
				s = HARDSTOP;
		}

		return s;
	}

	//~

	protected String getLabel( int i )
	{
		try
		{
			return labels_[ i ];
		}
		catch( Exception e )
		{
			return "";
		}
	}

	/**
		setError
		<p>
	*/
	protected void setError( GXItem it, String text )
	{
		errorFlag_ = true;
		error_ = it;
		errorText_ = text;
	}

	/**
		setInfo
		<p>

		Like setError, but non-fatal.
	*/
	protected void setInfo( GXItem it, String text )
	{
		// A non-fatal failure: isError returns false, so findNeeds skips such rows before its from
		// position.
		errorFlag_ = false;
		error_ = it;
		errorText_ = text;
	}

	/**
		isError
		<p>

		@return boolean - true if the last message is an error
	*/
	protected boolean isError()
	{
		return errorFlag_;
	}

	protected GXItem getEField()
		{ return error_; }

	protected String getEText()
		{ return errorText_; }
}
