/*
 * A small dialog that asks for a whole number, starting at 1, with OK and Cancel buttons. onStart
 * builds the controls, onOpen puts the cursor in the field, and onChange closes the panel when a
 * button sends its message.
 */
package exc.tea;

import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GNumber;
import exc.gx.GPanel;

public class TccNext extends GPanel
{
  private GNumber	fDays		= null;

  public TccNext()
  {
    setSize( 180, 60 );
  }

  public void onStart()
  {
    int		yOffset	;
    GButtonGroup	bg	;
    GButton	fOk	, but1	;
    setTitle( G.gs( "ND1" ) );

    fDays = new GNumber();
    fDays.setLabelc( G.gs( "NOD" ) );
    fDays.setDecimal( 0 );
    fDays.setNumber( 1.0 );
    add( 100, 5, 30, 18, fDays );

    bg = new GButtonGroup();
    add( bg );

    yOffset	= cy - 20 - 10;

    fOk = new GButton( GPanel.OK );
    // The message numbers set here are the cases onChange switches on, and OK is also the group's
    // default button.
    fOk.setMessage( 100 );
    fOk.setObject( fOk );
    add( 10, yOffset, 75, 20, fOk );
    bg.add( fOk );
    bg.setDefault( fOk );

    but1 = new GButton( GPanel.CANCEL );
    but1.setMessage( 200 );
    but1.setObject( but1 );
    add( fOk.right() + 15, yOffset, 75, 20, but1 );
    bg.add( but1 );
  }

  public boolean onOpen()
  {
    setCursor( fDays );
    return true;
  }

  /**
   * Message 100 closes with f applied to the entered number, and 200 closes with GPanel.CANCEL.
   * Any other message is ignored and still returns true.
   */
  public final boolean onChange( int msg, Object me, Object mi, Object ck )
  {
    switch( msg )
    {
      case 100:
	close( f( fDays.getNumber() ) );
	break;
      case 200:
	close( GPanel.CANCEL );
	break;
    }
    return true;
  }
}
