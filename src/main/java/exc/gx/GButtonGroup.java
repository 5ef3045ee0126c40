package exc.gx;

import exc.com.GVector;

import java.awt.event.KeyEvent;

/**
    Creation and maintenance of a group of related buttons.  Required so that
    buttons can have bypass keys etc.
**/

public class GButtonGroup extends GXItem {

    private GVector items_ = null;
    private GButton defaultButton_ = null;

    public GButtonGroup (){
        super (G.ITEM_BUTTONGROUP);
        items_ = new GVector ();
        // The group itself is not a tab stop.
        setTabable (false);
    }

    public final void clear (){
        items_.removeAllElements ();
        defaultButton_ = null;
    }
    public final void add (GButton but){
        // The back-reference lets the button route keys and default-border checks through the
        // group.
        but.setGroup (this);
        items_.addElement (but);
    }

    public final void setDefault (GButton but){
        defaultButton_ = but;
        // The panel learns of the default only if the group is already on a panel, so add the
        // group before calling this.
        GPanel op = getGPanel ();
        if (op != null) op.setDefaultObject (but);
    }

    public final boolean handleKeyEvent (KeyEvent e){
        int c = 0;
        switch (e.getKeyCode ()){
        case KeyEvent.VK_LEFT: case KeyEvent.VK_UP:     c = -1; break;
        case KeyEvent.VK_RIGHT: case KeyEvent.VK_DOWN:     c = 1; break;
        default: break;
        }
        // Arrow keys move focus around the group, wrapping at both ends and skipping hidden or
        // disabled buttons. The loop stops if it comes back to the start. Nothing happens if the
        // focus is outside the group, and the method always returns false.
        if (c != 0){
            GXItem it = getGPanel ().focusItem_, itNew = null;
            int count = items_.size ();
            for (int i = 0; i < count; i++){
                if (it == (itNew = (GXItem) items_.elementAt (i))){
                    for (;;){           // loop until we exit
                        i += c;
                        if (i >= count) i = 0;
                        else if (i < 0) i = count - 1;
                        itNew = (GXItem) items_.elementAt (i);
                        if (itNew == it) return (false); // got back where we started
                        if (itNew.isVisible () && itNew.isEnabled ()){
                            thePan_.switchFocus  (itNew);
                            return (false);
                        }
                    }
                }
            }
            return (false);         // kill it - this item already handled it
        }
        return (false);
    }
    protected final boolean isTabKeyAllowed (GXItem it, boolean fForward){
        // Tab may leave the group only from its first button.
        return (it == (GXItem) items_.elementAt (0));
    }
    // tells whether the button is the default one and no other
    // button of the group currently has the focus
    protected final boolean isDefaultButton (GButton it){
        if (it != defaultButton_) return (false);
        // if any other item of the group has the focus,
        // this button is temporarily NOT the default
        for (int i = items_.size () - 1; i >= 0; i--){
            GXItem it1 = (GXItem) items_.elementAt (i);
            if (it1 != defaultButton_ && it1.gotFocus_) return (false);
        }
        return (true);
    }
}
