package exc.gx;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.FilteredImageSource;

/**
This is the management class for every button, (not check or list).
It is also used to manage any colored or bordered controls,
so is a created superclass for such.
**/

public class GButton extends GXBaseText {

    /**
     * Button styles are kept in btype_. Image positions are kept in imPos_ and tblr_.
     */
    private static final int RAISED         = 0;
    protected static final int    FLAT      = 1;
    private static final int ONOFF          = 2;
    private static final int TOP            = 0;
    private static final int BOTTOM         = 1;
    private static final int LEFT           = 2;
    private static final int RIGHT          = 3;
    /**
     * spacer_ is the gap between text and image. Border_ is the inner margin added beside thick_
     * in both sizing and layout.
     */
    private static final int spacer_       = 2;
    private static final int Border_       = 3;

    private static final Color lineColor_ = Color.white;


    private int borderLines_= 1;

    private Color fillColor_= Color.lightGray;

    private int thick_ = 1;     /*  wall thickness of the raised effect  */

    private int xStart_, yStart_;  /*   repaint origin  */
    private int cxStart_, cyStart_;   /*  repaint size  */

    private int yChar_;       /*   char y size   */
    private int yAscent_;     /*   char size above line   */
    private int xChar_;       /*   char x size   */

    private int imPos_ = LEFT;  /*   text/image position   */
    private int wImage_ = 0, hImage_ = 0; /*  w and h of image in pixels  */

    private boolean button_is_up = true;

    private FontMetrics fm = null;

    private Component pan_ = null;

    private boolean    imagevisible_ = true;
    private boolean    tracking_ = true;

    private GXCBackInt cb_ = null;

    private GButtonGroup group_ = null;

    private String gif_ = null;

    private int tblr_ = TOP;

    private Image im_ = null;
    private Image imDisable_ = null;

    private boolean fOnRelease_ = true;
    private int btype_ = RAISED;

    private boolean mouseOver_ = false;
    private boolean tool_ = false;

    /**
    The protected constructor does the housekeeping needed when a
    button hides in another class.
    **/
    protected GButton (Component c, GPanel p, String text){
        // Unlike the public constructors, this binds the drawing component and the panel at once
        // instead of waiting for itemAdded.
        this ();                        // init yourself with a plain call
        super.setText (text);
        init (c, p);     // (frame, panel);
    }
    /**
    This constructor is for dimensioning a button, waiting for the add ().
    **/
    public GButton (String text){
        this (RAISED, text);
    }

    /**
    A buttn may be one of three styles:
    <ul>
    <li> RAISED (which is the default)
    <li> FLAT   for special purpose buttons
    <li> ONOFF  for buttons that toggle state
    </ul>
    @param text	The words on the button (or label).
    @param type	The button style.
    **/
    public GButton (int type, String text){
        this (type);
        super.setText (text);
    }
    /**
    This constructor uses the default button style.
    **/
    public GButton (){
        this (RAISED);
    }
    /**
    This constructor specifies the button style.
    **/
    public GButton (int type){
        super (G.ITEM_BUTTON);
        btype_ = type;
        setResize (16);  /*  right and bottom can move, so always do.  */
    }

    /**
    Pass in an image from a .gif file to be displayed on a button.
    @param gif  the name of a .gif file
    **/
    public final void setPicture (String gif){
        gif_ = gif;
        setP ();
    }
    /**
    Pass in an image from a .gif file to be displayed on a button, including the
    image position: TOP, BOTTOM, LEFT, RIGHT.
    @param gif  the name of a .gif file
    @param tblr the positioning of the image, default text justification.
    **/
    public final void setPicture (String gif, int tblr){
        gif_ = gif;
        tblr_ = tblr;
        setP ();
    }
    private void setP (){
        // The image cannot be loaded until a component is bound, so itemAdded loads it from gif_
        // later.
        if (gif_ != null && pan_ != null){
            addImage (G.getImage (gif_), tblr_);
        }
    }
    /**
    This initializes the font, size and text for a button.
    **/
    public final void itemAdded (GPanel p){
        super.itemAdded  (p);
        // init must come first, because both addImage and getDefaultSize use pan_.
        init (p.getPanel (), p);
        if (gif_ != null) addImage (G.getImage (gif_), tblr_);
        // A zero width or height makes the product zero and asks for a default size from the text
        // and image. Only the zero dimension is replaced, and never below 75 by 20.
        if (cx * cy == 0){
            Dimension d = getDefaultSize ();
            if (cx == 0) cx = Math.max (75, d.width);
            if (cy == 0) cy = Math.max (20, d.height);
            setBounds (x, y, cx, cy);     /*   set actual size   */
        }
    }
    public boolean isProtected (){
        return (!editable_);
    }
    public boolean isEditable (){
        return (editable_);
    }
    public final boolean setFocus (boolean b){
        super.setFocus (b);
        if (thePan_ != null) thePan_.setCursorIndex (b ? this : null);
        repaint ();
        return (true);  // succeed
    }
    public final void setProtect (boolean b){
    }
    // buttons draw to the panel background, so under Java 2 the entire
    // panel is repainted.  (Otherwise, overlapping buttons erase each other.)
    public final void repaint (){
        if (pan_ != null){
            if (G.isJava2 ()) pan_.repaint ();           // repaint entire control (all)
            else pan_.repaint (xStart_, yStart_, cxStart_, cyStart_);
        }
    }
    public final void setBackground (Color c){
        fillColor_ = c;
        repaint ();
    }
    public Color getBackground (){
        return (fillColor_);
    }
    public Color getForeground (){
        return (frontColor_);
    }

    /**
    This method allows you to set the height of the three dimensional control.
    @param  The size in pixels of the elevated effect.
    **/
    public final void setRise (int i){
    	thick_ = i;
    }

    public final void setForeground (Color c){
        frontColor_ = c;
        repaint ();
    }
    public final void setFont (Font f){
        font_ = f;
        repaint ();
    }
    public final void drawIt (Graphics g, boolean fFocus){
        drawIt (g, fFocus, true);
    }
    public final boolean handleKeyEvent (KeyEvent e){
        boolean rc = true;
        // Protected buttons swallow every key.
        if (!editable_) return (true);
        if (group_ != null) group_.handleKeyEvent  (e);
        // Enter sends the button's message to the panel. The group sees arrow keys first.
        if (e.getKeyCode () == KeyEvent.VK_ENTER && thePan_ != null){
            rc = thePan_.onChange (msg_, "", "", this);
        } else rc = super.handleKeyEvent (e);
        return (rc);
    }
    public final boolean handleMouseEvent (Object from, MouseEvent event){
        if (editable_ && enable_ && visible_){
            int id = event.getID ();
            String text = getText_ ();
            // The callback fires on press if fOnRelease_ is false, and otherwise on release. Tracking
            // starts only for a press inside the button.
            if (id == MouseEvent.MOUSE_PRESSED){     // mouse is down
                if (!fOnRelease_){
                    if (cb_ != null) cb_.callBack  (text);
                } else {
                    if (tracking_ && thePan_ != null){
                        // check to see if the point is within the area of the button
                        if (contains (event.getX (), event.getY ())){
                            G.setTracking  (true, this);
                        }
                    }
                }
                return (mouseDown (event));
            } else if (id == MouseEvent.MOUSE_RELEASED){  // mouse is up
                if (fOnRelease_){
                    if (tracking_ && thePan_ != null) G.setTracking (false, this);
                    if (cb_ != null) cb_.callBack  (text);
                }
                return (mouseUp (event));
            } else {
                return (true);
            }
        } else return (false);
    }
    public final boolean handleMouseDragged (MouseEvent event){
        int ex = event.getX (), ey = event.getY ();
        // if over location, does nothing
        if (ex < x || ex > x + cx || ey < y || ey > y + cy ||
                event.getSource () != pan_){
            if (tracking_ && fOnRelease_ && thePan_ != null){
                G.setTracking (false, this);
            }
            mouseUp (event);
            repaint ();
        }
        return (true);
    }
    public final void setText (String text){
        super.setText (text);      // get the string
        repaint ();
    }
    public final void setBounds (int x, int y, int width, int height){
        super.setBounds (x, y, width, height);     /*   destination   */
        // The repaint area covers the border lines plus 2 px on each side. For example, cx 50 with
        // one border line gives 56, and setLocation starts the area at x - 2.
        cxStart_ = cx + 2 * borderLines_ + 4;
        cyStart_ = cy + 2 * borderLines_ + 4;
    }
    public final void setLocation (int x, int y){        // follow bounds and move
        super.setLocation (x, y);
        xStart_ = x - borderLines_ - 1; yStart_ = y - borderLines_ - 1;
    }
    protected final void setCallbackOnRelease (boolean b){
        fOnRelease_ = b;
    }

    /**
    Set default size.  This means getting the image size and string size and
    creating values for the boundary rectangle.
    **/
    private final Dimension getDefaultSize (){
        // pan_ must already be set. Example: text 40 wide and 14 high, no image, LEFT position.
        // hText becomes 16, the height is 2 + 6 + 16 + 2 = 26, and the width is 40 + 6 + 2 = 48.
        // itemAdded then makes the button 75 by 26.
        Graphics g = pan_.getGraphics ();
        fm = g.getFontMetrics ();
        g.dispose ();
        int hText = fm.getHeight ();
        int wText = fm.stringWidth (getText_ ());
        int spacer = 0; // insert a blank line between text and image

        // The spacer only separates text from an image. Otherwise its 2 px are added above the
        // text.
        if (hImage_ != 0 && wText != 0) spacer = spacer_;
        else hText += spacer_;      // the 2 up top

        switch (imPos_){
        case TOP: case BOTTOM:
            wText = 2 * thick_ + 2 * Border_ + Math.max (wText, wImage_);
            hText += hImage_;
            hText += 2 * Border_ + 2 * thick_ + spacer;
            hText += spacer_;
            break;
        case LEFT: case RIGHT:
            hText = 2 * thick_ + 2 * Border_ + Math.max (hText, hImage_);
            hText += spacer_;
            wText += wImage_;
            wText += 2 * Border_ + 2 * thick_ + spacer;
            break;
        }
        return (new Dimension (wText, hText));
    }
    /**
    If the button is changing state, repaint to reset the enable mask.
    **/
    public final void setEnabled (boolean b){
        // Repaints only on an actual change.
        if (enable_ != b){
            super.setEnabled  (b);
            repaint ();
        }
    }
/**
Stores the drawing component and the owning panel.
**/
    private final void init (Component c, GPanel p){
        pan_ = c;
        thePan_ = p;
    }
    protected final void setGroup (GButtonGroup group){
        group_ = group;
    }
    protected final void setTracking (boolean b){
        tracking_ = b;
    }
    protected final void setCallback  (GXCBackInt cb){
        cb_ = cb;
    }
    /**
    Checks the add button group to see if it exists before forwarding the call.
    **/
    protected final boolean isTabKeyAllowed (boolean fForward){
        if (group_ != null) return group_.isTabKeyAllowed  (this, fForward);
        return (true);
    }
    protected final void addImage (Image im, int Pos){
        try {
            // im_ and imPos_ are set before the size calls, so if those calls throw, the new image
            // keeps the previous size.
            im_ = im;
            imDisable_ = null;
            imPos_ = Pos;
            wImage_ = im_.getWidth (pan_);
            hImage_ = im_.getHeight  (pan_);
        } catch (Exception e){}
    }
    protected final void drawIt (Graphics g, boolean fFocus, boolean fBackPaint){
        if (!visible_) return;
        g.setFont (font_);
        // if backpaint is false, then this was called for a refresh
        if (fBackPaint && (!visible_ || !fFocus)){
            g.setColor (pan_.getBackground ());
            int n = borderLines_;
            if (!visible_){
                g.fillRect (x - n - 1, y - n - 1, cx + 2 * n + 2, cy + 2 * n + 2);
                return;
            }
        }
        fm = g.getFontMetrics ();
        yChar_ = fm.getHeight ();
        yAscent_ = fm.getAscent ();
        xChar_ = fm.stringWidth (getText_ ());
        if (button_is_up) paintUp (g, fFocus);
        else paintDown (g, fFocus);
        drawBody (g, (button_is_up) ? 0 : 1, fFocus);
    }
    private final void paintUp (Graphics g, boolean fFocus){
        // if flat button and not an enabled mouseover, just fill and dip out
        if (btype_ == FLAT && (!mouseOver_ || !enable_)){
            g.setColor (enable_ ? fillColor_ : Color.lightGray);
            g.fillRect (x + thick_, y + thick_, cx - thick_, cy - thick_);
            return;
        }
        g.setColor (lineColor_);
        // Tool buttons draw their edges one pixel shorter.
        int adj = tool_ ? 1 : 0;
        for (int i = 0; i < thick_; i++){
            g.drawLine (x + i, y + i, x + cx - (i + 1 + adj), y + i);
            g.drawLine (x + i, y + i + 1, x + i, y + cy - (i + adj));
        }
        g.setColor (editable_ ? Color.black : Color.gray);
        // This draws thick_ dark lines on the bottom and right, then one last gray line outside
        // them at i = thick_ + 1.
        for (int i = 1 + adj; i <= thick_ + 1; i++){
            if (i > thick_) g.setColor (Color.gray);
            g.drawLine (x + i - 1 - adj, y + cy - i + 1, x + cx - i, y + cy - i + 1);
            g.drawLine (x + cx - i, y + i - 1 - adj, x + cx - i, y + cy - i + 1);
        }
        g.setColor (enable_ ? fillColor_ : Color.lightGray);
        g.fillRect (x + thick_, y + thick_, cx - 2 * thick_ - 1, cy - 2 * thick_);
    }
    private final void paintDown (Graphics g, boolean fFocus){
        g.setColor (enable_ ? fillColor_ : Color.lightGray);
        g.fillRect (x + 0, y + 0, cx, cy);
        g.setColor (Color.gray);
        for (int i = 0; i < thick_ + 1; i++){
            // The innermost top-left line of the pressed look is drawn darker.
            if (i == thick_) g.setColor (Color.gray.darker ());
            g.drawLine (x + i, y + i, x + cx - (i + 1), y + i);
            g.drawLine (x + i, y + i + 1, x + i, y + cy - i);
        }
        g.setColor (Color.gray);
        for (int i = 1; i <= thick_; i++){
            g.drawLine (x + i - 1, y + cy - i + 1, x + cx - i, y + cy - i + 1);
            g.drawLine (x + cx - i, y + i - 1, x + cx - i, y + cy - i + 1);
        }
        drawBody (g, 1, fFocus);
    }
    private final void drawBody (Graphics g, int offset, boolean fFocus){
        int rx = 0, ry = 0, rcx = 0, rcy = 0;
        int orx, orcx;
        int spacer = 0;
        Color colorBorder = null;

        // only queue border rectangle if not flat (tool bar) button
        if (btype_ != FLAT){
            if (colorBorder_ != null) colorBorder = colorBorder_;
            else if (fFocus) colorBorder = Color.black;
            else if (group_ != null && group_.isDefaultButton (this))
                colorBorder = Color.black;
            if (colorBorder != null){
                int n = borderLines_;
                g.setColor (colorBorder);
                for (; n > 0; n--) g.drawRect (x - n, y - n, cx + 2 * n - 1, cy + 2 * n);
            }
        }

        String text = getText_ (); int len = text.length ();
        if (hImage_ != 0 && len != 0) spacer  = spacer_;
        switch (imPos_){
        case TOP:
            // rcx rcy is the position of the image
            // rx ry is position of the text
            rcx = (cx - wImage_) / 2;
            rcy = Border_ + thick_;
            rx = (cx - xChar_) / 2; ry = (cy + yChar_ + hImage_) / 2 + spacer;
            ry -= (yChar_ - yAscent_);
            orcx = cx; orx = Border_ + thick_;
            break;
        case BOTTOM:
            rcx = (cx - wImage_) / 2;
            rcy = cy - Border_ - thick_ - hImage_;
            rx = (cx - xChar_) / 2; ry = (cy - (yChar_ + hImage_)) / 2 - spacer;
            ry += (yChar_ + yAscent_) / 2 - 1;
            orcx = cx; orx = Border_ + thick_;
            break;
        case LEFT:
            rcx = Border_ + thick_ + 1;
            rcy = (cy - hImage_) / 2;
            rx = thick_ + Border_ + wImage_ + spacer;
            rx += (cx - rx - thick_ - Border_ - xChar_) / 2;
            ry = (cy - yChar_) / 2;
            ry += (yChar_ + yAscent_) / 2 - 1;
            orcx = cx - (wImage_ + spacer); orx = rx;
            break;
        // The default case covers RIGHT: the image sits at the right edge, and the text is centred
        // in the space to its left.
        default:
            rcx = cx - Border_ - thick_ - wImage_;
            rcy = (cy - hImage_) / 2 - thick_;
            rx = Border_ + thick_;
            rx = rx + (cx - Border_ - thick_ - wImage_ - spacer - rx - xChar_) / 2 + 2;
            ry = (cy - yChar_) / 2; ry += (yChar_ + yAscent_) / 2 - 1;
            orcx = cx - (wImage_ + spacer); orx = Border_ + thick_;
            break;
        }

        if (im_ != null && imagevisible_){
            int xxx, yyy;

            if (text.length () > 0){
                xxx = x + rcx + offset;
                yyy = y + rcy + offset;
            } else {
                xxx = x + (cx - wImage_) / 2 + offset;
                yyy = y + (cy - hImage_) / 2 + offset;
            }

    	    if (!enable_ && imDisable_ == null){
                imDisable_ = pan_.createImage (new FilteredImageSource (im_.getSource (), 
                                                            new GXFadeFilter ()));
            }
    	    g.drawImage ((enable_) ? im_ : imDisable_, xxx, yyy, pan_);
    	    // LEFT is the only case where we adjust the text box origin
            if (imPos_ == LEFT){
                // place the text just after the image
                rx = xxx + (rx = wImage_ + 3) - x;
                // if there's indeed text, adjust orginal size
                if (text.length () > 0){
                    // orcx becomes the width to the right of the text origin, and orx the space
                    // before it.
                    orcx = cx - (rx + offset);
                    orx = cx - orcx;
                }
            }
        }

        int xx = x + rx + offset, yy = y + ry + offset;
        Color f = frontColor_;
        // now check if the text is too long.  Then langth needs to change.
        String s = text;
        int wText = fm.stringWidth (s);
        // Text that is too wide is cut one character at a time until it fits the box less the
        // width of "...  ", and then "..." is appended. The full text goes to the tooltip. If no
        // characters fit, only "..." is drawn.
        if ((wText = fm.stringWidth (s)) >= orcx){
            // If larger than box, make smaller and insert "..."
            // a separate string is truncated so the original text is kept
            xx = x + Math.max (Border_ + thick_, orx);
            setTipText  (text);       // so, we need to do this
            orcx -= fm.stringWidth ("...  ");  // because we must adjust
            while (s.length () > 0 && fm.stringWidth (s) >= orcx)
                s = s.substring (0, s.length () - 1);
            s = s + "...";
        }

        // Disabled text gets a white copy 1 px down and right, underneath the text drawn in the
        // disabled colour.
        if (!enable_){
            g.setColor (Color.white); g.drawString (s, xx + 1, yy + 1);
            f = G.COLOR_DISABLED;
        }
        g.setColor (f); g.drawString (s, xx, yy);
        if (fFocus){
            g.setColor (Color.gray);
	        // The dotted focus rectangle is inset 2 px from the top-left corner.
	        G.drawRectDot (g, offset + x + 2, offset + y + 2, cx - 6, cy - 5);
        }
    }

    private final boolean mouseDown (MouseEvent e){
        if (fOnRelease_){
            int ex = e.getX (), ey = e.getY ();
            // A press only shows the button down when it lands inside the button.
            if (contains (ex, ey)) set_button_is_up (false);    // set
        }
        // The event counts as handled only when it came from a GXCanvas.
        return (e.getSource () instanceof GXCanvas);
    }
    private final boolean mouseUp (MouseEvent e){
        if (fOnRelease_) set_button_is_up (true);
        return (e.getSource () instanceof GXCanvas);
    }
    private final void set_button_is_up (boolean state){
        // Repaints only when the state actually flips.
        if (button_is_up != state){
            button_is_up = state;
            repaint ();
        }
    }
    protected final void setComponent (Component p){       /* dynamic assignment */
        pan_ = p;
    }
    protected final void setBorderLines (int bl){
        borderLines_ = bl;
        xStart_ = x - bl; yStart_ = y - bl;
        cxStart_ = cx + 2 * bl; cyStart_ = cy + 2 * bl;
    }

    protected final void resetCursorExit (){
        if (thePan_ != null) getInput ().setVisible (false);
        super.resetCursorExit ();
    }

    public void mouseEntered (){
        mouseOver_ = true;
        if (btype_ == FLAT) repaint ();
        if (tool_){         // fast toggle
            GPanel p = getGPanel ();
            GXTipster t = p.getTipster ();
            GXItem it = t.tipItem_;
            // Quick tip switching: if the last tip belonged to a tool GFButton that was left less
            // than 300 ms ago, this button's tip is shown at once. Otherwise the old tip state is
            // cleared.
            if (it instanceof GFButton && ((GButton) it).tool_){
                long l = System.currentTimeMillis () - t.tipTime_;
                if (l < 300) t.checkForTip (p, p.mouseCurrent_);
                else {
                    t.tipItem_ = null; t.tipTime_ = 0;
                }
            }
        }
    }

    public void mouseExited (){
        mouseOver_ = false;
        if (btype_ == FLAT) repaint ();
        if (tool_){
            G.setFlyOff (true);
            GXTipster t = getGPanel ().getTipster ();
            // The exit time is recorded only when this button owns the tip. mouseEntered measures
            // the 300 ms from it.
            if (t.tipItem_ == this) t.tipTime_ = System.currentTimeMillis ();
        }
    }
    protected void setTool (boolean b){
        tool_ = b;
    }
    protected boolean onMove (){
        // Tool buttons report false.
        return (!tool_);
    }
    protected boolean isUp (){
        return (button_is_up);
    }
}
