/*
 * A drop-down combo control: a painted text box with an arrow button, backed by a vector of
 * GXListItem choices and one popup list borrowed from the top-level GPanel, which other controls
 * may also use. On focus or a mouse press the control fetches that list, binds it with setControl
 * and, through the openList_ flag, opens it on the next paint or cursor reset; openList sizes and
 * places the list and saves the current text for Escape. Keys either pass straight through,
 * autocomplete against the choices, or step through them, and chosen text goes through setText and
 * may be reported to the panel by message number. Code that touches the popup list first checks
 * list_.control_ == this and otherwise works on choices_ directly.
 */
package exc.gx;

import exc.com.GField;
import exc.com.GUtil;
import exc.com.GVector;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public class GCombo extends GXBaseEntry implements GXControlInt {


	private static final int vspace_ = 1;
	private static final int  hspace_ = 1;
	/**
	 * Width in pixels of the drop button; it also bounds the text area, which ends at cx -
	 * cxButton_ - 1.
	 */
	private static final int	 cxButton_		= 18;

	/**
	 * The GPanel that owns the shared list: the control's own panel, or for a child panel the
	 * control of its top panel canvas.
	 */
	private  GPanel   topOPPan_   = null;
	private int	xOffset_	= 0;
	private int	yOffset_	= 0;
	/**
	 * A pending request to open the list, set on focus, on a mouse press or by showList; drawIt or
	 * resetCursorExit carries it out and clears it.
	 */
	private boolean openList_   = false;

	protected GXTextField input_		= null;
	private GXCList     list_	  = null;
	/**
	 * Core list inside list_; since it is shared, it mirrors this control's choices only while
	 * list_.control_ == this.
	 */
	private GXCoreCombo        listList_ = null;
	/**
	 * -1 means inherit the prompt setting from the panel; 0 and 1 are explicit settings made by
	 * setPrompt.
	 */
	private int            	prompt_ = -1;
	private boolean            promptOnBlank_ = false;
	private GVector             		choices_  = new GVector();
	private int					listDisplayRows_ = 10;
	private boolean				search_		= false;
	private boolean				allowEntry_ = true;
	private boolean				save_ = false;
	/**
	 * Message id reported by inputSetText instead of msg_ while the list is open.
	 */
	private int                 msg2_ = -1;
	/**
	 * Saved input selection restored by resetCursorExit; a minSel_ of -1 means select the whole
	 * text.
	 */
	private int                 minSel_ = -1;
	private int                 maxSel_ = -1;
	/**
	 * Text at the moment the list opened; Escape puts it back.
	 */
	private String				saveOrig_ = null;
	/**
	 * True when getListHandle must fetch the list again; layoutItem sets it.
	 */
	private boolean				fGetListHandle_ = true;
	/**
	 * -1 lets listsetSize choose the side by free space, UP always opens above, DOWN never opens
	 * above.
	 */
	private int					popUp_ = -1;
	private final static int		UP = 1;
	private final static int		DOWN = 0;
	/**
	 * When set, openList scrolls the list to its first row instead of to the matched item.
	 */
	private boolean				top_ = false;

public final void setPopUp(boolean yes) {

	popUp_ = yes ? UP : DOWN;
}

public void forceTop() {

	top_ = true;
}

/**
 * A single click leaves the list open and changes nothing; a double click closes it and commits
 * the current list item with focus.
 */
public final boolean itemSelected(boolean doubleClick) {
	
    if(true == doubleClick) {
		setSubVisible(this,false);
		controlSetText(listList_.getListItem(), true);
	}
    return true;
}

public GCombo() {	this(null);	}

public GCombo(GField field) {

	super(G.ITEM_COMBO, field);
	
	backColor_ = Color.white;
	colorBorder_ = Color.black;
}

public final void itemAdded(GPanel panel) {
	
	// The product is zero when either side is zero; only the missing side takes its 79 by 19
	// default.
	if(cx * cy == 0) {
		Dimension d = getDefaultSize();
		if(cx == 0) cx = d.width;
		if(cy == 0) cy = d.height;
	}
		
	Component can = panel.getPanel();

	button_ = new GButton(can, panel, "");
	button_.addImage(G.getImage("minidar.gif"), 2);
	button_.setTracking(false);

	// Called after button_ exists so that setBounds positions the button as well.
	setBounds(x, y, cx, cy);
	super.itemAdded(panel);
	
    input_ = getInput();
}

public final void setMessage(int msg, int msg2) {

	super.setMessage(msg);
    msg2_ = msg2;
}

public final void setBounds(int x, int y, int cx, int cy) {

	super.setBounds(x, y, cx, cy);

	// The button hugs the right border, inset two pixels top and bottom: for x 10, cx 79 and cy 19
	// it lands at x 70, 18 wide and 15 high.
	if(button_ != null) button_.setBounds(x + this.cx - cxButton_ - 1, y + 2, cxButton_, this.cy - 4);
}

protected final void setLocation(int x, int y) {

	// An unchanged position returns at once, so the button is not moved.
	if(this.x == x && this.y == y) return;
	
	super.setLocation(x,y);
	 if(button_ != null) button_.setLocation(this.x + cx - cxButton_ - 1, this.y + 2);
}

public boolean setFocus(boolean b) {

	if(gotFocus_ == b) return true;

	// When the base class refuses the focus change, the caret is put back to 0 and the refusal is
	// passed on.
	if (false == super.setFocus(b)) {

		input_.setC(0);
		return false;
    
	}

	if(false == b) {

	  // On leaving, the whole text is remembered as selected, or an empty selection when there is
	  // no text, for resetCursorExit.
	  if(getText().length() != 0) {
          minSel_ = 0;
          maxSel_ = getTextFull().length();
      } else minSel_ = maxSel_ = 0;
         
	  input_.setVisible(false);
	  setSubVisible(this, false);

	} else {

	  // Gaining focus only requests the open; the list appears on the next paint or cursor reset,
	  // and only if it is not already shown and G.isClear() holds.
	  if(false == isListVisible() && true == G.isClear()) {

		if(getPrompt()) {
				openList_ = true;
		} else if(promptOnBlank_ == true && getText_T().length() == 0) {
				openList_ = true;
		}

	  }

	  // The shared list is bound to this control and its choices on every focus gain, since
	  // another control may have taken it meanwhile.
	  getListHandle();

	  list_.setControl(this);
	  list_.setList(choices_);
	}
	return true;
}

public final void setRows(int rows) {

	listDisplayRows_ = rows;
}

public final void setSave(boolean save) {

	save_ = save;
}

public final void setPrompt(boolean prompt) {

	prompt_ = prompt ? 1 : 0;
}

public final boolean getPrompt() {

	// Falls back to the panel's setting until setPrompt has been called.
	if(prompt_ == -1) return getGPanel().getPrompt();
	else return prompt_ == 0 ? false : true;
}

public final void setPromptOnBlank(boolean prompt) {

	promptOnBlank_ = prompt;
}

public final void setSearch(boolean searchLevel) {
	
	search_ = searchLevel;
}

public final boolean getSearch() {
	
	return search_;
}

public final boolean handleKeyEvent(KeyEvent e) {

	int code;
    String s1, s2;
    String s;
    char c;
    int ci, minSel, maxSel, i;
    GXListItem li;

    GXTextField input = input_;

	switch(e.getID()) {
    case KeyEvent.KEY_TYPED:
		// With the list closed, entry allowed and search off, the key goes to the base class; only
		// the selection is kept for later restoring.
		if(false == isListVisible() && true == allowEntry() && false == getSearch()) {
            // plain entry - just remember the selection
            minSel_ = input_.getSelectionStart();
            maxSel_ = input_.getSelectionEnd();
		} else {
            minSel = input.getSelectionStart();
            maxSel = input.getSelectionEnd();
            input.getCaretPosition();

            s1 = input.getText();
            s2 = input.getTextEx().trim();
            c = e.getKeyChar();
            ci = (int)c;

            if('\t' == ci) return true; // let this just complete
            if('\r' == c || '\n' == c) return true; // Enter

            // Backspace widens the replaced range one character to the left: for "abc" with the
            // caret at 3, minSel becomes 2 and s becomes "ab".
            if('\b' == ci && minSel > 0) {
            	minSel--;
            }
            if(0 == s1.length() && minSel > 0) return true;
            
            // s is the text the key makes: the selection replaced by the key. When a space is
            // typed, the text after the selection is dropped too.
            s = s1.substring(0, minSel) + ('\b' == ci ? "" : String.valueOf(c));
            // For "Cat" with the caret at 1, typing 'o' gives "C" + "o" + "at" = "Coat".
            if(ci != (int)' ') s +=	s1.substring(maxSel);

            if( true == allowEntry() || getSearch() ) {  // user can add to the entry
            	// Looks up the list item matching the trimmed new text; -1 means no item matches.
            	i = list_.listFind(s.trim(), -1);
             
            	if(-1 == i) {  // the add didn't result in a match
                
					if(false == allowEntry()) {  // this is a no entry text mode - just clean up and move on
						// In search-only mode the stored text is kept, the list is opened to show
						// the choices, and the selection runs from one before the typed length to
						// the end.
						if(s.length() > 0)  openList(); // make available those matches
						s1 = getText_T();
						input_.setText(s1);

						maxSel = Math.max(0, s.length()-1);
						input_.select(maxSel, s1.length());
						input_.setC(maxSel);

						return true;
                	} else {  // this must be a custom entry
                     	// A free entry that matches nothing clears the list selection and leaves
                     	// the caret at the end of the new text.
                     	listList_.selectNone();
                        minSel_ = maxSel_ = s.length();
                        return super.handleKeyEvent(e);  // just allow entry
					}
                } // no match

				if(-1 != i) listList_.select(i);
			
                // Search mode fills in the whole matching item and selects its untyped tail, so
                // the next key overwrites it: typing "ap" against "Apple" selects 2 to 5, "ple";
                // with a mask both ends are measured through GXTextComponent.
                if(true == getSearch() && ci != (int)'\b') {

                	li = listList_.getListItem(i);
                    inputSetText(li);
					
                    if(szMask_ != null)
                    	minSel_ = GXTextComponent.getTextPart(s2, szMask_, szPicture_, null).length();
                    else minSel_ = s.length(); 

                    // if masked and now at a protected part of the mask, skip past it
                    if(null != szMask_ && minSel_ != szMask_.length && szMask_[minSel_] == 'P' && ci != (int)'\b') {
						minSel_ = input.findRightPosition(minSel_);
                    }

                    if(szMask_ != null) maxSel_ = GXTextComponent.getTextFull(listList_.getItem(i), szMask_, szPicture_, null).length();
                    else maxSel_ = listList_.getItem(i).length();
					
				    input.setSelectionStart(minSel_);
					input.setSelectionEnd(maxSel_);
                    
					input.setC(minSel_);
                   
					return true;
                   
				} else return super.handleKeyEvent(e);

			} else {  // no entry and no search - just a plain ole combo

				// Plain combo: the key jumps to the next item found by listFindAfter for that
				// character; with none found the list is opened and the first item taken.
				i = list_.listFindAfter(c);
				if(-1 == i) {
					openList();
					i = 0;
				}				
				listList_.select(i);
				
				li = listList_.getListItem(i);
				inputSetText(li);
                maxSel_ = minSel_ = -1;
				input.selectAll();
				
				// The key is consumed while the list is open; otherwise the base class also sees
				// it.
				return isListVisible() == true ? true : super.handleKeyEvent(e);
			}

		}

	break;
	 case KeyEvent.KEY_PRESSED:

        code = e.getKeyCode();
		switch(code) {
		case KeyEvent.VK_ENTER:
			 // Enter with the list open closes it and commits the selected item, if there is one,
			 // without passing the key on.
			 if(true == isListVisible()) {
				setSubVisible(this, false);
				if(listList_.getSelectedIndex() >= 0)
					controlSetText(listList_.getListItem(), true);
				return true;
			 } else return super.handleKeyEvent(e);
		case KeyEvent.VK_ESCAPE:
			 if(true == isListVisible()) {
				 setSubVisible(this, false);
				 // Escape rebuilds an item from the text saved when the list opened, with no
				 // object, and commits it.
				 li = new GXListItem(saveOrig_,false,null);
				 controlSetText(li, true);
				 return true;
			 } else return super.handleKeyEvent(e);

		 case KeyEvent.VK_PAGE_UP:
		 case KeyEvent.VK_PAGE_DOWN:

			if(true == isListVisible()) {
				// The list moves its own selection a page, the new item is copied into the input,
				// and the key still reaches the base class.
				listList_.handleKeyEvent(e);
				li = listList_.getListItem();
				inputSetText(li);
                maxSel_ = minSel_ = -1;
				input.selectAll();
			} return super.handleKeyEvent(e);
         
		case KeyEvent.VK_UP:
		case KeyEvent.VK_DOWN:
			// The event is marked consumed; Alt with Up or Down toggles the list instead of moving
			// the selection.
			e.consume();
			if(e.isAltDown()) {
				if(true == isListVisible())  closeList();
				else openList();
			} else {
				int count = listList_.count();
				if(count <= 0) return true;

				int j;
				i = j = listList_.getSelectedIndex();

				// Steps one item and clamps to 0 through count-1: at the last of 5 items Down
				// gives 5, clamped to 4, so nothing changes; a selected index of -1 gives 0 for
				// both Up and Down.
				i += (code == KeyEvent.VK_UP ? -1 : 1);
				i = Math.max(0, Math.min(count-1, i));
				if(i == j) return true;

				listList_.select(i);

				li = listList_.getListItem(i);
				inputSetText(li);
                maxSel_ = minSel_ = -1;
				input.selectAll();
			}
            return true;

    	   case KeyEvent.VK_DELETE:
				// When entry is not allowed, Delete just puts the stored text back.
				if(false == allowEntry_) {
					setText(getText_T());
                    return true;
                }
		}

		// Any other key pressed with Alt held is swallowed.
		if(e.isAltDown()) return true;

	 break;

	 default:
			// didn't consume key
	}

	return super.handleKeyEvent(e);
}

 /**
  * With a null item only the selection is reset; otherwise the trimmed item text goes to both the
  * input and the stored value, and may be reported to the panel.
  */
 public final boolean controlSetText(Object o, boolean visible) {

	GXListItem li = (GXListItem)o;
	GXTextField input = input_;

	if(null != li) {

		String s = li.s_[0].trim();

		getText_T();
		input.setTextEx(s);
		setText(s);
		
		// A msg_ of -1 means no change message; if the panel's onChange returns false, the input
		// shows the stored text again.
		if(msg_ != -1) {			
            cur_ = getDataAsObject(); // reported here, not again when the focus leaves
            if(false == thePan_.onChange(msg_, s, object_, li.obj_)) input.setTextEx(getText_T());
            else if(!s.equals(getText_T())) saveOrig_ = getText_T(); // the panel put another text in (a category's expense): Escape keeps that
		}
		
		if(true == visible) input.requestFocus();
    }

	if(true == visible) {
       	maxSel_ = minSel_ = -1;
		input.selectAll();
	}

	return true;
}

public final boolean buttonContains(int x, int y) {

	 boolean rc = button_.contains(x, y);
	 // When entry is not allowed, a click anywhere on the control counts as a click on the button.
	 if(false == allowEntry()) rc = rc || this.contains(x,y);
	 return rc;
}

public final boolean handleMouseEvent(Object o, MouseEvent e) {

	if (isProtected() || !enable_ || !visible_) return false;

	int	x = e.getX();
	int	y = e.getY();

	int f = e.getID();

	if(f == MouseEvent.MOUSE_RELEASED) {
	
		// A release is handled only when it falls on the button, which gets the event.
		if(button_.contains(x, y)) {
			button_.handleMouseEvent(o, e);
            return true;
		}
	
		return false;
	
	} else if (f != MouseEvent.MOUSE_PRESSED) return false;

	boolean bc = button_.contains(x,y);
	// A press off the button is handled only when it comes from input_ and the control is
	// protected.
	if(false == bc &&  input_ != e.getSource()) return false;
	if(false == bc && false == isProtected()) return false;
	
	if(true == bc) button_.handleMouseEvent(o, e);
	
	// The press toggles the list: a closed list is only flagged to open, an open one is closed
	// with the whole text selected and the list unbound from this control.
	if(false == isListVisible()) openList_ = true;
		
	else {  // click to close - restore
		
		maxSel_ = minSel_ = -1;
		input_.selectAll();

		setSubVisible(this, false);
		list_.setControl( null );
    }

	return true; // don't deliver input_
}

protected boolean isListVisible() {  return list_ != null &&  list_.isVisible(); }

public void setSubVisible(Object o, boolean visible) {
 
	// Acts only when the requested state differs from the current one, and tracking follows the
	// list.
	if(true == visible != isListVisible()) {
		G.setTracking(visible, list_);

    	if(list_.control_ == this) list_.setVisible(visible);  // some one else may take the list over
		// Hiding repaints the control's area plus two extra rows.
		if(false == visible) thePan_.repaint(x, y, cx, cy + 2);
    }
}

public final int find(String s) { return findIt(s,false); }

public final int findExact(String s) { return findIt(s,true); }

private final int findIt(String s, boolean exact) {

	int i;
	// The shared list is searched only while this control owns it; otherwise exact search uses
	// GUtil.find on the choice texts and loose search uses the case-blind prefix match.
	if(list_ != null && list_.control_ == this) {
		i = listList_.listFind(s, -1, exact);
	} else if(true == exact) i = GUtil.find(getChoices(), s);
	else i = listFind(s);
		
	return i;
}

public Object getObject() {

	Object o = null;
	int i = getSelectedIndex();
    if(i != -1) o = getObject(i);
	
	return o;
}

public final Object getObjectEx() { return getObject(-1); }

public final Object getObject(int i) {

	Object o = null;
	// Index -1 returns the control's own object_, not a list item's.
	if(i == -1) return object_;
    
	getListHandle();

	if(null != list_ && list_.control_ == this) o = listList_.getObject(i);
	else {
		
		o = getListItem(i);
		if(o != null) o = ((GXListItem)o).obj_;
	}
	
	return o;
}

private GXListItem getListItem(int i) {

	GXListItem li = null;
	try {
		// An index out of range yields null, since the exception is swallowed.
		li = (GXListItem)choices_.elementAt(i);
	} catch(Exception e) {}

	return li;
}

public final void replace(int i, String s, Object o) {

	// When the list belongs to another control, the item in choices_ is updated here. listList_ is
	// updated only when this control owns it.
	if(list_.control_ != this) {
			
		GXListItem li = getListItem(i);
		if(null != li) {

			li.obj_ = o;
			li.s_[0] = s;
		}
	} else
		listList_.replace(i, s, o);
}

public void setText(String s) {
  
    super.setText(s);
    // While this control has the panel's focus, the input mirrors the new text with all of it
    // selected.
    if(null != input_ && null != thePan_ && thePan_.focusItem_ == this) {
		input_.setTextEx(s);
        maxSel_ = minSel_ = -1;
		input_.selectAll();		
    }

	// With save_ on, every text set is also added to the choices.
	if(true == save_) addText(s);
}

public void clear() {

	super.clear();
	// A list left open keeps the field empty on Escape.
	saveOrig_ = "";
}

public void changed() {
    
	if(true == save_) addText(getText_T());
	super.changed();
}

public void addText(String s) {

	// Empty or blank text is ignored, and a text already present under a case-blind exact match is
	// not added twice.
	s = s.trim();
	if(s.length() == 0) return;
	
	if(-1 == listFind(s, true)) {
		add( s );			
		String[] sa = getChoices();
		// After the append the choices are rebuilt from their sorted texts, so colours and objects
		// set through add are not kept on any item.
		GUtil.sortList(sa, true);
		choices_.removeAllElements();
	   	for(int j = 0; j < sa.length; j++) {
		   choices_.addElement(new GXListItem(sa[j],false,null));
		}
	}
}

private int listFind(String s) { return listFind(s,false); }

private int listFind(String s, boolean exact) {
	
	int i, len = s.length();
	String[] sa = getChoices();
	// An empty search text never matches.
	if(len <= 0) return -1;

	if(true == exact) {
		for(i = 0; i < sa.length; i++) {
			if(sa[i].equalsIgnoreCase(s)) {
				return i;
			} 
		}
		return -1;
	} else {
		// Loose matching is a case-blind prefix test: "ap" matches "Apple", while a choice shorter
		// than the search text never matches.
		for(i = 0; i < sa.length; i++)
			if(sa[i].regionMatches(true, 0, s, 0, len)) return i;
	} return -1;
}

public final String getValue() { return input_.getTextEx(); }

/**
 * Selects the whole text when setTextEx returns -1.
 */
public final void setValue( String s ) { if(-1 == input_.setTextEx(s)) input_.selectAll(); }

public final void showList(boolean show) {

	// Showing only raises the request flag; hiding closes an open list at once.
	openList_ = show;
	if(false == show && true == isListVisible() ) closeList();
}

// size the width to the longest item
public void adjustWidth() {

	FontMetrics fm = getPanel().getFontMetrics(font_);

	String[] sa = getChoices();
	int k, i, m = 0;
	
	for (i = 0; i < sa.length; i++) {

		k = fm.stringWidth(sa[i]);
		if(k > m) m = k;
	}
		
	// The width is the widest choice in pixels plus a fixed 33.
	m = m + 33;

	sizeTo( m, cy );
	
	// With focus, moveCursorExit repositions both the input and the button; otherwise only the
	// button follows the new width.
	if(true == gotFocus_) moveCursorExit();
	else button_.setLocation(x + cx - cxButton_ - 1, y + 2);
}

public final void drawIt(Graphics g, boolean fFocus ) {

	g.setFont( font_ );
	// A pending open is carried out only when painted with focus and when openList succeeds; the
	// flag is cleared either way.
	if(true == openList_ && false == isListVisible()) {

		if(true == fFocus && true == openList()) {
			getListHandle();
			list_.drawIt(g, fFocus);			
		}
		
		openList_ = false;
	}

    // The painted box stands in for the input, which is shown only while editing.
    drawInputDummy(g);
    button_.drawIt(g,false,false);

    super.drawIt(g,fFocus);
 }


public final void setEntry(boolean allow) {  allowEntry_ = allow; }

public final void add(String s, Object o) {
	
	add(s, null, null, o);
}

public final void add(String s, Color front, Color back, Object o) {

	// Each added item keeps its own colours and attached object.
	GXListItem li = new GXListItem(s,false,null);
	li.frontcolor_ = front;
	li.backcolor_   = back;
	li.obj_            = o;
	
	choices_.addElement(li);
}

public final void setChoices(String[] items) { 

	// If items is null, the list is left empty, since the exception after removeAll is swallowed.
	try {
		removeAll();
	   	for(int i = 0; i < items.length; i++) {
			add(items[i]);
		}
    } catch(Exception e) {}

}

public final void add( String s ) { choices_.addElement(new GXListItem(s,false,null)); }

public final void removeAll() {

    choices_.removeAllElements();
	if(list_ != null && list_.control_ == this) listList_.removeAll();
}

public final int count()	{		return choices_.size();	}

public final GVector getChoicesEx() {
	
	return choices_;
}

public final void setChoicesEx(String[] items) {

	// Replaces the vector without clearing the shared list, unlike setChoices.
	choices_ =  new GVector( items.length);
    for(int i = 0; i < items.length; i ++) {
		
			add(items[i]);
	}
}

public final void setChoicesEx( GVector strings) {

	// The caller's vector itself becomes choices_, so later changes to it show up here.
	choices_ = strings;
}

public final String[] getChoices() {

	int count = choices_.size();
	String[] list = new String[count];
	for(int i = 0; i <  count; i++) {
		list[i] = ((GXListItem)choices_.elementAt(i)).s_[0];
	}	
	return list;
}

private final Dimension getDefaultSize() { return  new Dimension( 79, 19 ); }

protected final int getCursor( int x, int y ) {

	// Over the text part of an unfrozen control the text cursor shows; over the button the default
	// one.
	return  !isFrozen() && x < this.x + cx - cxButton_ ? Frame.TEXT_CURSOR : Frame.DEFAULT_CURSOR;
}

private final boolean listsetSize() {

	int yNeed;

	try {

		getListHandle();

		Panel topPan = thePan_.getTopPanel();
		Component item = topPan.getComponent(0);
		// The list is put at index 0 of the top panel if it is not already there.
		if(item != listList_) {
			topPan.add(listList_, 0);
		}

		Graphics g = listList_.getGraphics();
		FontMetrics fm = g.getFontMetrics();
		g.dispose();
		// Here cy is the list's row height; this.cy is the control's height.
		int cy = fm.getHeight();

		Panel pan = getPanel();

		Point  topPt = topPan.getLocationOnScreen();
		Point myPt = pan.getLocationOnScreen();
		// The offsets convert the control's coordinates into the top panel's.
		int	xOffset = myPt.x - topPt.x;
		int	yOffset = myPt.y - topPt.y;

        Dimension d = G.getWindow(pan).getSize();
        
		// Space left below the control within the window, less a fixed 57 pixels.
		int ySpace = d.height - (this.y + this.cy + 1 + yOffset + 57);
				
		yNeed = Math.min(listDisplayRows_, count());
		int yMove = this.y + this.cy;
		int yRows = ySpace/cy;
		// Reads as (too few rows below and fewer than 5 and automatic) or forced up: with rows of
		// 15 px and 60 px below, only 4 rows fit, so 10 wanted rows open above.
		if(yRows <= yNeed && yRows < 5 && popUp_ == -1 || popUp_ == UP) {
			// Above, the list is as tall as the rows needed or the room above less 8, plus 5, and
			// ends one pixel over the control.
			ySpace = Math.min(cy * yNeed, this.y + yOffset - 8) + 5;
			yMove = this.y - (ySpace + 1);
    	}
		
		int newcx = this.cx + 1;
		int newcy = Math.min(ySpace, yNeed*cy+cy/3);
		
		// The list is one pixel wider than the control and shifted left if it would pass the
		// owning panel's right edge.
		int newx = Math.min(this.x, topOPPan_.getPanel().getSize().width - newcx);
		
		int newy = yMove;

		boolean b = listList_.isVisible();
		// The list is hidden while it moves and shown again only if it was visible before.
		listList_.setVisible(false);

		list_.setLocation(newx + xOffset, newy + yOffset);
		list_.setSize(newcx, newcy);

		if(b) listList_.setVisible(true);
		
	} catch(Exception e ) { return false; }

	// No choices, or any exception while sizing, makes the caller give up opening.
	if(yNeed <= 0) return false;

	return true;	
}

private final void closeList() {

		setSubVisible(this,false);
		// Passing null commits no text; it only selects the whole input and gives it focus.
		controlSetText(null, true);
}

private final void inputSetText(GXListItem li) {
	
	if(null == li) return;
	
	String s = li.s_[0].trim();
	input_.setText(s);
    
    // While the list is open, moves through it are reported with msg2_ instead of msg_.
    int msg = isListVisible() == true ?  msg2_ : msg_;
    
    setText(s);
    
    if(msg != -1) {
    	
        cur_ = getDataAsObject(); // reported here, not again when the focus leaves
        getGPanel().onChange(msg, s, object_, li.obj_);
        if(!s.equals(getText_T())) saveOrig_ = getText_T(); // the panel put another text in (a category's expense): Escape keeps that
    }
}

private final boolean allowEntry() {	return false == isProtected() && true == allowEntry_;}

public final Object getSelectedObject() {

	Object o = null;
	int i;
	
	getListHandle();

	// When another control owns the list, the stored text is looked up exactly in choices_;
	// otherwise the shared list is searched and the match selected there.
	if (list_.control_ != this) {

		i = listFind(getText(), true);
		GXListItem li = getListItem(i);
		if(li != null) o = li.obj_;
	
	} else {  // if list_ is mapped to me, don't use list_ input_ 
	
		i = list_.listFind(getText_T(), -1, true);
		if(i >= 0) {	
			listList_.select(i);
			o = listList_.getSelectedObject();
		}
	} return o;
}

private final boolean openList() {

	if(0 == this.count()) return false;

	// Sizing runs on every open because the window or the number of choices may have changed.
	if(false == listsetSize() )  return false; //always do this, in case size changes
	list_.setControl( this );
	
	list_.setList(choices_);

	String s = getText_T();
	int i = -1;

	// The stored text picks the item by prefix; with no text or no match any old selection is
	// cleared.
	if(s.length() > 0) i = list_.listFind(s, -1);

	if(i == -1) {

		i = listList_.getSelectedIndex();
		if(i != -1) listList_.deselect(i);

	} else {

		listList_.select(i);
		if(false == top_) listList_.toTop();
	}

	if(true == top_) listList_.toTop(0);

	// Kept so that Escape can undo whatever is browsed while the list is open.
	saveOrig_ = s;
	
	setSubVisible(this, true);
	
	maxSel_ = minSel_ = -1;
	input_.selectAll();
	input_.requestFocus();

	G.setFlyOff(false);
	G.startTip(false);
	
	return true;
}

private final void  drawInputDummy(Graphics g)   {

	FontMetrics fm = g.getFontMetrics();

	int cxx = cx;
	
	int yChar = fm.getAscent();
	int xOffset = 1;
	int xx = x;
	
	// Disabled or read-only controls paint light grey instead of the background colour.
	g.setColor((enable_  & isEditable() ) ? backColor_ : Color.lightGray);
	g.fillRect(xx + 1,y + 1, cx - 2, cy - 2);  // fill text part

		// edging -
		//  draw the outter trim upper & left
	g.setColor(Color.gray);
	g.drawLine(xx,y,xx+cxx,y);
	g.drawLine(xx,y,xx,y+cy);

	//  draw the inner trim upper & left
	g.setColor(Color.black);
	g.drawLine(xx+1,y+1,xx+cxx-2,y+1);
	g.drawLine(xx+1,y+1,xx+1,y+cy-2);

	// draw the lower & right trim
	g.setColor(Color.white);
	g.drawLine(xx,y+cy,xx+cxx,y+cy);
	g.drawLine(xx+cxx,y+cy,xx+cxx,y);
	
    // draw the textBox
    g.drawLine(xx + cxx - cxButton_ - 1 - 1,y+cy,xx + cxx - cxButton_ - 1 - 1,y);

	// draw inner trim
	g.setColor(Color.lightGray);

	g.drawLine(xx + 1,y+cy-1,xx+cxx-2,y+cy-1);
	g.drawLine(xx+cxx-1,y+cy-1,xx+cxx-1,y+1);

	// draw the textBox
	g.drawLine(xx + cxx - cxButton_ - 1 - 2,y+cy,xx + cxx - cxButton_ - 1 - 2,y);

	String szValue = getTextFull();
	if(szValue.length() == 0) return; // nothing more to do here

	int cxText = fm.stringWidth(szValue);

	// Right justification ends the text at the button's left edge.
	if (justify_ == G.RIGHT) xOffset = -cxButton_ + cxx - cxText;

	g.setColor(frontColor_);
	int xxx = 4 + xOffset;
	
	// With left justification the text starts 5 px in, so a 79 px control leaves 79 - 18 - 1 - 5 =
	// 55 px; wider text is cut to what fits.
	chop_ = cxText > cxx - cxButton_ - 1 - xxx;

	if(chop_) {
		szValue = szValue.substring(0, G.chopData(fm, szValue, cxx - cxButton_ - 1 - xxx));
	}
	
	// The baseline sits half the ascent below the middle, centring the text vertically.
	g.drawString(szValue, xx + xxx, y + cy/2 + yChar/2);
}


protected void moveCursorExit() {

	GXTextField input = input_;
	input.setVisible(false);
	input.setItem(this);	
	// The input covers the text part only, leaving the button uncovered.
	input.setBounds(x, y, cx - cxButton_ - 1, cy+1);
	
	input.setFont(font_);
	input.setText(getTextFull());
	input.selectData(true);
	
	button_.setLocation(x + cx - cxButton_ - 1, y + 2);
}

protected void resetCursorExit() {
	
	GXTextField input = input_;

	// A protected control never shows the input.
	if(true == isProtected()) {
		input.setVisible(false);
		return;
	}
	
	input.requestFocus();
	input.setVisible(true);
	int len = input.getText().length();
	
	// The saved selection is put back only if the input is not already fully selected and the
	// saved range is not just a caret at the end: with 5 characters and both ends 5, the selection
	// is left as is.
	boolean allWasSelected = input.getSelectionStart() == 0 && input.getSelectionEnd() == len;
	
	if(-1 == minSel_) {
		
			input.selectAll();

	} else if(false == allWasSelected && (maxSel_ != len || minSel_ != maxSel_)) {  // restore the saved selection
		
			input.setSelectionStart(minSel_);
			input.setSelectionEnd(maxSel_);
	}
							// if not using the  mouse, open the list and select the appropriate item
	if(true == openList_ && true == getListHandle()) {
											
		openList();
		openList_ = false;
	}
}

protected final void layoutItem(int x, int y, int cx, int cy) {
	
	// After any layout the next getListHandle fetches the list again, as the owning panel may have
	// changed.
	fGetListHandle_ = true;	
	super.layoutItem( x, y, cx, cy);
}

private final boolean getListHandle() {

	if(false == fGetListHandle_) return true;
	fGetListHandle_ = false;
	
	GPanel o = topOPPan_ = getGPanel();
	// A child panel uses the list of the control behind its top panel's canvas.
	if(o.isChild()) {
		Panel op = o.getTopPanel();
		topOPPan_ = ((GXPanelCanvas)op).control_;
	}
	
	list_ = topOPPan_.list_;	
	listList_ =  list_.getList();
	listList_.setFont(input_.getFont());
	
	// Returns true on both the cached and the fetching path.
	return !fGetListHandle_;
}

protected final void hideControls() {

	super.hideControls();
	// Hiding a focused control also closes its list.
	if(true == gotFocus_) closeList();
}

public final int getSelectedIndex() {

	if(list_ == null) getListHandle();
	
	// The index is the exact case-blind position of the stored text in choices_, not the list's
	// own selection.
	return listFind(getText_T(),true);
}

protected final void setPeerVisible(boolean visible) {
	
	// Only hiding is passed on, and only once the list has been fetched.
	if (!visible && list_ !=  null) setSubVisible(this, visible);	
}

public final void select(int iSelected) {

	if(list_ == null) getListHandle();

	// Indexes outside the choices are ignored.
	if(iSelected < 0 || iSelected >= choices_.size()) return;  // program error

	listList_.select(iSelected, true);
	setText(((GXListItem)choices_.elementAt(iSelected)).s_[0]);
}

}
