/*
 * Numeric entry field with a small calculator button drawn inside its right edge. The base class
 * sees a text area narrowed by the button width plus spacing. setBounds and setLocation keep the
 * text input and the button side by side. A button release or Alt+Up/Down leads to post, which
 * pops a GCalc dialog and writes its result back with an undo value saved. After a mouse release
 * the dialog opens from drawIt on a separate thread.
 */
package exc.gx;

import exc.com.GField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public class GNumCalc extends GNumber  implements GXPostInt
{
    private static final int hspace_ = 1;
    private GButton button_ = null;
    private GCalc sub_ = null;
    private static final int vspace_ = 2;
    private static final int cxButton_ = 18;
    private GXTextField input_ = null;
    private boolean openCalc_ = false;
    public GNumCalc()
    {
        this(null);  
    }

    /**
     * Shrinks cx by 19 only while the base class formats, so text fits left of the button. It is
     * restored at once because other code reads the full width.
     */
    protected void formatEntry(FontMetrics fm)
    {
        this.cx -= hspace_ + cxButton_; 
        super.formatEntry(fm);
        this.cx += hspace_ + cxButton_; 
    }

    public GNumCalc(GField df)
    {
        super(G.ITEM_NUMBER,df);
        this.backColor_ = Color.white; this.colorBorder_ = Color.black;
        // The calculator is created by class name through G.createObject and reused for every
        // post.
        sub_ = (GCalc)G.createObject("exc.gx.GCalc");
    }

    public final void itemAdded(GPanel op)
    {
        Component c = op.getPanel();
        // The button must exist before setBounds and super.itemAdded. input_ is still null during
        // this setBounds, so only the button is placed here. The input is fetched only after the
        // base class has added it.
        button_ = new GButton(c,op,"");
        button_.addImage(G.getImage("minicalc2.gif"),2);
        button_.setTracking(false);
        setBounds(x, y, this.cx, this.cy); 
        super.itemAdded(op);
        input_ = this.getInput();
    }
        
    /**
     * The input gets the width less 19. The button sits 19 from the right edge and is inset 2
     * pixels top and bottom, using the current cx and cy fields. Example, 100 by 20: input 81
     * wide, button at x+81 sized 18 by 16. Both are skipped while still null.
     */
    public final void setBounds(int newx,int newy,int newcx,int newcy)
    {
        super.setBounds(newx, newy, newcx, newcy);
        if(input_ != null) input_.setBounds(newx, newy, newcx-cxButton_-hspace_, newcy);
        if(button_ != null) button_.setBounds(newx+this.cx-cxButton_-hspace_, newy+vspace_, cxButton_, this.cy-2*vspace_);
    }

    protected final void setLocation(int newx, int newy) 
    {
        super.setLocation(newx, newy);
        if(button_ != null) button_.setLocation(this.x+this.cx-cxButton_-hspace_, this.y+vspace_);
    }

    public final void drawIt(Graphics g,boolean fFocus)
    {
        // Same narrowing as formatEntry, so the base draws only the text area.
        this.cx -= hspace_ + cxButton_; 
        super.drawIt(g, fFocus);
        this.cx += hspace_ + cxButton_; 
        int cxx = this.cx;
        int xx = this.x;
        // Draws a sunken bevel: dark lines on the top and left, light lines on the bottom and
        // right. The white and light gray verticals at cx-20 and cx-21 separate the text from the
        // button.
        g.setColor(Color.gray);
        g.drawLine(xx, this.y, xx+cxx, this.y);
        g.drawLine(xx, this.y, xx, this.y + this.cy);

        g.setColor(Color.black);
        g.drawLine(xx+1, this.y+1, xx+cxx-2, this.y+1);
        g.drawLine(xx+1, this.y+1, xx+1, this.y + this.cy-2);

        g.setColor(Color.white);
        g.drawLine(xx, this.y + this.cy, xx+cxx, this.y + this.cy);
        g.drawLine(xx + cxx, this.y + this.cy, xx+cxx, this.y);
        g.drawLine(xx + cxx - cxButton_ - hspace_ -1, this.y + this.cy, xx+cxx-cxButton_ - hspace_ -1, this.y);
        
        g.setColor(Color.lightGray);
        g.drawLine(xx+1, this.y + this.cy-1, xx+cxx-2, this.y + this.cy-1);
        g.drawLine(xx + cxx -1, this.y + this.cy -1, xx+cxx-1, this.y + 1);
        g.drawLine(xx+cxx-cxButton_ - hspace_ -2, this.y + this.cy, xx+cxx-cxButton_ - hspace_ -2, this.y);
        button_.drawIt(g,false,false);
        // The flag is set by a mouse release on the button. The dialog is started through a GXPost
        // runnable on a new thread rather than inside the event handler, and the flag is cleared
        // so it opens only once.
        if(this.openCalc_)
        {
            Thread t = new Thread(new GXPost(this,50));
            t.start();
            openCalc_ = false;
        }
    }

    /**
     * A null result means no value was chosen, and the field is left as it was. The old value is
     * captured before setTextEx so saveValue can record it.
     */
    public void post()
    {
        sub_.setItem(this);
        getGPanel().pop(sub_);
        String val = sub_.getResult();
        if(val != null)
        {
			Object undoSave=getDataAsObject();
            setTextEx(val);
			getGPanel().saveValue(undoSave);
        }
    }

    public final boolean handleKeyEvent(KeyEvent e)
    {
        switch(e.getID())
        {
            case KeyEvent.KEY_PRESSED: 
            {
                switch(e.getKeyCode())
                {
                    case KeyEvent.VK_DOWN:
                    case KeyEvent.VK_UP:
                    {
                        // Up and Down are always swallowed here, even without Alt. Only Alt opens
                        // the calculator; other keys fall through to the base handler.
                        if(0 <  (e.getModifiers() & KeyEvent.ALT_MASK))
                        {
                            e.consume();
                            post();
                        }
                        return(true);
                    }                
                }
            }
        }
        return(super.handleKeyEvent(e));
    }
    public final boolean handleMouseEvent(Object sCaller,MouseEvent event)
    {
        // A disabled or hidden item claims no mouse events.
        if(!this.enable_ || !this.visible_) return(false);
        int id=event.getID();
        int ex=event.getX(),ey=event.getY();
        if(id==MouseEvent.MOUSE_RELEASED)
        {
            if(button_.contains(ex,ey))
            {
                // The dialog opens only if the button is still down when released, meaning the
                // press began on it. The release is forwarded first so the button can redraw up.
                if(!button_.isUp()) 
                {
                    button_.handleMouseEvent(sCaller, event);
                    openCalc_ = true;
                }
                return(true);
             }
        }
        else if(id==MouseEvent.MOUSE_PRESSED)
        {
            boolean bc = button_.contains(ex, ey);
            // A press on the button, or on the input while it is protected, is claimed so the base
            // class does not start editing. Only button presses are forwarded.
            if(bc || (input_ == event.getSource() && isProtected()))
            {
                if(bc) button_.handleMouseEvent(sCaller, event);
                return(true);
            }
        }
        return(false);
    }

    protected final void moveCursorExit()
    {
       super.moveCursorExit();
       // Reapplies the bounds after leaving, so the input and button are laid out again next to
       // each other.
       setBounds(this.x, this.y, this.cx, this.cy);       
    }

    /**
     * The text cursor is shown only left of the button and only when the field is not frozen.
     */
    protected final int getCursor(int x,int y)
    {
        if(!isFrozen() && x < this.x + this.cx - cxButton_)
        {
            return(Cursor.TEXT_CURSOR);
        }
        return(Cursor.DEFAULT_CURSOR);
    }
}
