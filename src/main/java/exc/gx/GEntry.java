package exc.gx;

import exc.com.GField;
import exc.com.GUtil;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * The <b>GEntry</b> class implements a standard text field.
 * </p>
 * 
 * @see exc.gx.GXBaseOutItem
 * <dl>
 * <dt><APPLET>
 * <PARAM NAME=CODE VALUE="GApplet">
 * <PARAM NAME=width VALUE="500">
 * <PARAM NAME=height VALUE="500">
 * <PARAM NAME=yoffset VALUE=10>
 * <PARAM NAME=systemforms VALUE=false>
 * <PARAM NAME=title VALUE="exc.gx.GEntry">
 * <PARAM NAME=json VALUE="{load_class:{'entry':'exc.gx.GEntry'},widget:[{type:'entry',style:'{width:300,x:10,y:10,value:5}'}]} ">
 * </APPLET></dt>
 * </dl>
 */

public class GEntry extends GXBaseEntry
{
    private GXTextField input_ = null;
    private static int xAdjust_ = 4;

    public GEntry()
    {
	this(G.ITEM_ENTRY, null);
    }

    public GEntry(GField df)
    {
	this(G.ITEM_ENTRY, df);
    }

    public GEntry(int type, GField df)
    {
	super(type, df);
	backColor_ = Color.white;
	colorBorder_ = Color.black;
    }

    public void itemAdded(GPanel c)
    {
	Graphics g = c.getPanel().getGraphics();
	g.setFont(font_);
	FontMetrics fm = g.getFontMetrics();

	if (cx == 0)
	    cx = Math.max(fm.stringWidth(getText_()), 79);

	if (cy == 0)
	    cy = 19;
	input_ = getInput();
	super.itemAdded(c);
	// The graphics context is borrowed only to measure text and is released here.
	g.dispose();
    }

    public final void setValue(String s)
    {
	if (-1 == input_.setTextEx(s))
	    input_.selectAll();
    }

    /**
     * 
     * Returns the value of the field; in password mode, lead and trail spaces
     * are trimmed.
     * 
     * @return a string object.
     */

    public final String getValue()
    {
	input_.setItem(this);

	String s = input_.getTextEx();

	// Only password mode trims the value.
	if (fPass_)
	    s = s.trim();
	return (s);
    }

    /**
     * Sets whether the entry field should echo "*" (asterisk) keystrokes.
     * @param b <b>true</b> for password mode, otherwise false.
     */

    public final void setPassword(boolean b)
    {
	fPass_ = b;
    }

    public void drawIt(Graphics g, boolean fFocus)
    {
	super.drawIt(g, fFocus);
	// While focused the live input field is shown, so nothing is painted here.
	if (fFocus)
	    return;

	g.setFont(font_);
	FontMetrics fm = g.getFontMetrics();
	int yChar = fm.getAscent();
	int xx = x;

	g.setColor(enable_ & isEditable() ? backColor_ : Color.lightGray);
	g.fillRect(xx + 1, y + 1, cx - 2, cy - 2);
	g.setColor(colorBorder_);
	g.setColor(Color.gray);
	g.drawLine(xx, y, xx + cx, y);
	g.drawLine(xx, y, xx, y + cy);
	g.setColor(Color.black);
	g.drawLine(xx + 1, y + 1, xx + cx - 2, y + 1);
	g.drawLine(xx + 1, y + 1, xx + 1, y + cy - 2);
	g.setColor(Color.white);
	g.drawLine(xx, y + cy, xx + cx, y + cy);
	g.drawLine(xx + cx, y + cy, xx + cx, y);
	g.setColor(Color.lightGray);
	g.drawLine(xx + 1, y + cy - 1, xx + cx - 2, y + cy - 1);
	g.drawLine(xx + cx - 1, y + cy - 1, xx + cx - 1, y + 1);

	String s = getTextFull();

	if (s.length() == 0)
	    return;

	int cxText = fm.stringWidth(s);

	g.setColor(enable_ ? frontColor_ : Color.black);
	// The left offset is 5. Right justification leaves 6 px at the right, for example cx 79 and
	// text 40 wide give 33.
	int xxx = xAdjust_ + (justify_ == G.RIGHT ? -10 + cx - cxText : 1);
	chop_ = cxText > cx - xxx;

     	if (chop_)
	    s = s.substring(0, G.chopData(fm, s, cx - xxx));
        
	// Masking runs after chopping, so the number of asterisks matches the visible characters.
	if (fPass_)
	{
	    char[] ca = new char[s.length()];
	    GUtil.charFill(ca, '*');
	    s = new String(ca);
	}
        
	g.drawString(s, xx + xxx, y + (cy + yChar) / 2);
    }

    public final boolean setFocus(boolean b)
    {
	if (!super.setFocus(b))
	    return false;

	// The echo character is cleared on leaving, and moveCursorExit and resetCursorExit set it
	// again before the input is shown.
	if (!b && fPass_)
	    input_.setEchoChar((char) 0);
	return true;
    }

    protected void moveCursorExit()
    {
	GXTextField input = input_;

	if (fPass_)
	    input_.setEchoChar('*');
	input_.setItem(this);
	input.setVisible(false);
	// The input is one pixel larger than the field in each direction.
	input.setBounds(x, y, cx + 1, cy + 1);
	input.setFont(font_);
	input_.setText(getTextFull());
	input.selectData(true);
    }

    protected final void resetCursorExit()
    {
	GXTextField input = input_;
	if (fPass_)
	    input_.setEchoChar('*');
	input.requestFocus();
	input.setVisible(true);
    }
}
