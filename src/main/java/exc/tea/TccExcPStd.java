/*
 * Drives a question page whose answer widget depends on the rule's disid: free text ('2' optional,
 * '3' required), a choice list ('4' and '5', differing only in the setEntry flag) with an optional
 * explanation, or a yes/no ('6', '7', '8'), where '7' and '8' can add an explanation. onStart
 * builds the widgets and fills ia_, and onDisplay shows only those the disid needs. saveData
 * copies the visible widgets into row columns 14 and 21 and mirrors column 14 into column 20, and
 * loadData fills every widget back from those columns. onCheck and getStatus judge the answer from
 * the same columns, and onChange re-runs save, flag and display whenever a widget sends message
 * 600.
 */
package exc.tea;

import exc.com.GRow;
import exc.com.GUtil;
import exc.gx.G;
import exc.gx.GCombo;
import exc.gx.GTextArea;
import exc.gx.GXItem;
import exc.gx.GYesNo;

/* ******************************************************* */
/** Standard JPage.
  */
/* ******************************************************* */

public class TccExcPStd extends TccExcPBase {
// Statics:
  private static final String slc_ = G.gs( "SLC" );
  /**
   * Static, so it is built once by the first onStart and then shared by every page; it is the
   * message for a blank yes/no answer.
   */
  private static String syn_ = null;
  /**
   * Held by each page. All slots are filled on every onStart.
   */
  private GXItem[] ia_ = null;
  /**
   * True when the labels must be reset from getLabel before the rule's own labels are applied; it
   * starts true and stays true after any rule that supplies labels.
   */
  private boolean labmod_ = true;
// GUI elements:
  private GTextArea fExplain = null;
  private GCombo fChoice = null;
  private GTextArea fChoiceE = null;
  private GYesNo fYN = null;
  private GTextArea fYNE = null;
// Other:
  private GRow gr_ = null;

/* ******************************************************* */
/**
  */
/* ******************************************************* */

public void onStart(){
  super.onStart();
  labmod_ = true;
  // Skipped after the first page, since syn_ is static.
  if ( syn_ == null ) {
    String[] yesNo = new String[] { GUtil.YESNLS, GUtil.NONLS };
    syn_ = G.gss( "SYN", yesNo );
  }
  // Slot order fixes the label index: 0 and 1 hold the inherited fCat and fText, and 2 to 6 the
  // widgets below, matching getLabel(i) and the positions of rule.getLabels() in onDisplay.
  ia_ = new GXItem[ 7 ];
  ia_[ 0 ] = fCat;
  ia_[ 1 ] = fText;
  // Scratch row that onChange fills with saveData before updating the rule flag.
  gr_ = new GRow();

  ia_[ 2 ] = fExplain = new GTextArea( 1 );
  fExplain.setResize( 4 );
  fExplain.setMaxLength( 255 );
  // fExplain, fChoice and fYN all sit at col1 on line[2]; onDisplay makes at most one of them
  // visible, so they share the spot.
  add( col1, line[ 2 ], cx - 125, 36, fExplain );

  ia_[ 3 ] = fChoice = new GCombo();
  fChoice.setResize( 4 );
  fChoice.setMaxLength( 255 );
  fChoice.setMessage( 600 );
  fChoice.setPopUp( false );
  // Width is half of fExplain.cx, so fExplain has to be built and added first.
  add( col1, line[ 2 ], fExplain.cx / 2, 18, fChoice );

  ia_[ 4 ] = fChoiceE = new GTextArea( 1 );
  fChoiceE.setResize( 4 );
  fChoiceE.setMaxLength( 255 );
  add( col1, line[ 3 ], cx - 125, 36, fChoiceE );

  ia_[ 5 ] = fYN = new GYesNo();
  fYN.setResize( 4 );
  fYN.setMessage( 600 );
  add( col1, line[ 2 ], 57, 18, fYN );

  ia_[ 6 ] = fYNE = new GTextArea( 1 );
  fYNE.setResize( 4 );
  fYNE.setMaxLength( 255 );
  // The explanation starts 35 to the right of fYN and takes the rest of the width, which is cx
  // minus fYN.right() minus 90.
  add( fYN.right() + 35, line[ 2 ], cx - fYN.right() - 90, 36, fYNE );

}

/* ******************************************************* */
/**
  */
/* ******************************************************* */

protected void onDisplay( GRow gr ){
  // Any disid outside the cases below, such as '1' or '9', leaves all five widgets hidden and
  // current null.
  TccRule rule = getRule();
  char disid = rule.disid;
  GXItem current = null;
  boolean byne = false;
  boolean byn = false;
  boolean bce = false;
  boolean bc = false;
  boolean be = false;
  switch ( disid ) {
  case '2':
  case '3':
    be = true;
    current = fExplain;
    break;
  case '4':
  case '5':
    bc = true; 
    current = fChoice;
    // The explanation shows only if the list tag of the chosen text, wrapped in slashes, occurs in
    // diswhy; for example, tag X shows it when diswhy is "/X/Y/". Otherwise any old explanation is
    // cleared.
    if ( rule.diswhy != null 
    && rule.diswhy.indexOf( "/" + G.getListTag( getRule().dislistname, fChoice.getText() ) + "/" ) != -1 ) {
      bce = true;
      if ( fChoiceE.isBlank() ) {
        current = fChoiceE;
      }
    } else {
      fChoiceE.clear();
    }
    fChoice.setChoices( rule.dislist );
    fChoice.adjustWidth();
    // Only '5' passes true to setEntry.
    boolean b1 = ( '5' == rule.disid );
    fChoice.setEntry( b1);
    break;
  case '6':
    current = fYN;
    byne = false;
    byn = true;
    fYNE.clear();
    break;
  case '7':
  case '8':
    // The cursor goes to the yes/no while it is blank, otherwise to its explanation.
    current = ( fYN.isBlank() ) ? fYN : (GXItem)fYNE;
    // The explanation shows for NO under '7' and for YES under '8'; for the other answer it is
    // hidden and emptied.
    byne = fYN.getText().equals( disid == '7' ? GUtil.NO : GUtil.YES );
    if ( !byne ) {
      fYNE.clear();
    }
    byn = true;
    break;
  }
  fExplain.setVisible( be );
  fChoice.setVisible( bc );
  fChoiceE.setVisible( bce );
  fYN.setVisible( byn );
  fYNE.setVisible( byne );
  // The cursor moves only if the chosen widget is still empty.
  if ( current != null && current.isBlank() ) {
    setCursor( current );
  }
  super.onDisplay( gr );
  int i = 0;
  // Defaults are restored only when labmod_ is set. The rule's labels then override slot by slot,
  // an empty string keeps the default, and labmod_ is set so the next display resets again.
  if ( labmod_ ) {
    for ( ;i < 7; i++ ) {
      ia_[ i ].setLabel( getLabel( i ) );
    }
    labmod_ = false;
  }
  String[] labels = rule.getLabels();
  if ( labels != null ) {
    for ( i = 0; i < labels.length; i++ ) {
      if ( labels[ i ].length() > 0 ) {
        ia_[ i ].setLabel( labels[ i ] );
      }
    }
    labmod_ = true;
  }
}

/* ******************************************************* */
/**
  */
/* ******************************************************* */

protected boolean onCheck( TccRule rule, GRow gr, boolean noMsg ){
  boolean b = true;
  GXItem current = null;
  char disid = rule.disid;
  // Reads the stored row rather than the live widgets, so it sees widget values only after
  // saveData has written them.
  String s = gr.getText( 14 );
  boolean blank = ( s.length() == 0 );
  // REQUIRED is the default message; blank choice and yes/no answers replace it with slc_ or syn_.
  String m = REQUIRED;
  switch ( disid ) {
  case '2':
    // For optional text, a blank answer fails only when noMsg is set, and only as a note
    // (setInfo); the setError below skips this case.
    if ( blank && noMsg ) {
      b = false;
      setInfo( fExplain, "" );
    }
    break;
  case '3':
    if ( blank ) {
      b = false;
      current = fExplain;
    }
    break;
  case '4':
  case '5':
    if ( blank ) {
      b = false;
      current = fChoice;
      m = slc_;
    } else {
      // Column 14 already holds the list tag (saveData stores it), so it is tested against diswhy
      // directly, with no lookup as in onDisplay.
      if ( rule.diswhy != null && rule.diswhy.indexOf( "/" + s + "/" ) != -1
      && gr.isBlank( 21 ) ) {
        b = false;
        current = fChoiceE;
      }
    }
    break;
  case '6':
  case '7':
  case '8':
    if ( blank ) {
      b = false;
      current = fYN;
      m = syn_;
    }
    // After a valid answer, an explanation in column 21 is still needed for NO under '7' or YES
    // under '8'.
    if ( disid != '6'
    && s.equals( disid == '7' ? GUtil.NO : GUtil.YES )
    && gr.isBlank( 21 ) ) {
      b = false;
      current = fYNE;
    }
    break;
  case '9':
    // '9' never passes; disids not listed, such as '1', always pass.
    b = false;
    break;
  }
  if ( !b && disid != '2' ) {
    setError( current, m );
  }
  return b;
}

/* ******************************************************* */
/**
  */
/* ******************************************************* */

public boolean onChange( int msg, Object o1, Object o2, Object o3 ){
  // Message 600 comes from fChoice and fYN, as set in onStart; the new value goes into gr_, the
  // rule flag is updated from it, and the page is redisplayed so the explanation boxes follow the
  // answer. Every message returns true.
  switch ( msg ) {
  // drop downs etc. on change:
  case 600:
    saveData( gr_ );
    getRule().setFlag( gr_ );
    onDisplay( gr_ );
    break;
  }
  return true;
}

/* ******************************************************* */
/**
  */
/* ******************************************************* */

protected String getStatus( GRow gr, TccRule rule ){
  // Status comes only from the stored row; b means column 14 holds an answer. '9' and any disid
  // not listed give an empty string.
  boolean b = !gr.isBlank( 14 );
  char disid = rule.disid;
  String ss = "";
  switch ( disid ) {
  case '9':
    break;
  case '1':
    ss = COMPLETE;
    break;
  case '2': 
  case '3':
    if ( b ) {
      ss = COMPLETE;
    } else {
      // A blank answer reads as OPTIONAL only for '2'.
      ss = disid == '3' ? REQUIRED : OPTIONAL;
    }
    break;
  case '4':
  case '5':
    if ( b ) {
      ss = COMPLETE;
    } else {
      ss = REQUIRED;
    }
    break;
  case '6':
    if ( !b ) {
      ss = REQUIRED;
    } else {
      ss = COMPLETE;
    }
    break;
  case '7':
  case '8':
    // Complete only with an answer and, when that answer is NO for '7' or YES for '8', an
    // explanation in column 21.
    if ( !b
    || ( gr.getText( 14 ).equals( disid == '7' ? GUtil.NO : GUtil.YES )
    && gr.isBlank( 21 ) ) ) {
      ss = REQUIRED;
    } else {
      ss = COMPLETE;
    }
    break;
  }
  return ss;
}

/* ******************************************************* */
/**
  */
/* ******************************************************* */

protected void saveData( GRow gr ){
  // Only visible widgets write, so widgets hidden for this disid never overwrite columns 14 or 21.
  if ( fExplain != null && fExplain.isVisible() ) {
    gr.setText( 14, fExplain.getText() );
  }
  if ( fChoice != null && fChoice.isVisible() ) {
    // Stores the list tag, not the shown text; loadData turns it back into text with getListText.
    gr.setText( 14, G.getListTag( getRule().dislistname, fChoice.getText() ) );
  }
  if ( fYN != null && fYN.isVisible() ) {
    gr.setText( 14, fYN.getText() );
  }
  if ( fChoiceE != null && fChoiceE.isVisible() ) {
    gr.setText( 21, fChoiceE.getText() );
  }
  if ( fYNE != null && fYNE.isVisible() ) {
    gr.setText( 21, fYNE.getText() );
  }
  // Column 20 always gets a copy of column 14, even when no answer widget is visible.
  gr.setText( 20, gr.getText( 14 ) );
}

/* ******************************************************* */
/**
  */
/* ******************************************************* */

protected void loadData( GRow gr ){
  // Fills every widget, whatever the disid, and onDisplay later picks what is shown; the widgets
  // from onStart must exist.
  fExplain.setText( gr.getText( 14 ) );
  fChoice.setText( G.getListText( getRule().dislistname, gr.getText( 14 ) ) );
  fYN.setText( gr.getText( 14 ) );
  fChoiceE.setText( gr.getText( 21 ) );
  fYNE.setText( gr.getText( 21 ) );
}

}

/* ******************************************** End Of File ****** */
