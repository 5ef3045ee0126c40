package exc.gx;

import exc.com.GField;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Base of every windowless control. An item keeps its bounds in the coordinates of its panel's
 * canvas (GXPanelCanvas) and draws itself there with drawIt. GPanel adds it, sets thePan_ and the
 * original bounds, and routes focus, keys and mouse events to it.
 */
public class GXItem
{
	public int x, y, cx, cy;
	public GPanel thePan_ = null;

	protected int type_ = 0;
	protected Font font_ = null;
	protected Color frontColor_ = Color.black;
	protected Color backColor_ = null;
	protected Color colorBorder_ = null;
	protected int msg_ = -1;
	protected Object object_ = null;
	protected boolean editable_ = true;
	protected boolean enable_ = true;
	protected boolean visible_ = true;
	protected boolean gotFocus_ = false;
	protected boolean editableTemp_ = true;
	protected int justify_ = G.LEFT;
	protected int align_ = 3;

	private String text_ = "";
	int ox_, oy_, ocx_, ocy_;
	private int resize_ = 0;
	private boolean tabable_ = true;
	private boolean tabClick_ = true;
	private boolean protectPanel_ = true;
	GText label_ = null;
	private boolean isLabel_ = false;
	private Object tip_ = null;

	public GXItem()
	{
		this(0);
	}

	public GXItem(int type)
	{
		type_ = type;
		font_ = G.DEFAULT_FONT;
	}

	// PLACEMENT ///////////////////////////////////////////////////////////////////////
	/**
	 * Called by GPanel.add after the bounds and thePan_ are set. Adds the label and the tip.
	 */
	public void itemAdded(GPanel p)
	{
		thePan_ = p;
		if (label_ != null && label_.thePan_ == null) p.add(x - 2, y, 0, cy, label_);
		if (tip_ != null) p.getTipster().addTip(this, tip_);
	}

	public GPanel getGPanel()
	{
		return thePan_;
	}

	public Panel getPanel()
	{
		return thePan_ == null ? null : thePan_.getPanel();
	}

	/**
	 * The single text editor shared by the entries of the panel.
	 */
	public GXTextField getInput()
	{
		return thePan_.input_;
	}

	// GEOMETRY ////////////////////////////////////////////////////////////////////////
	public void setBounds(int x, int y, int cx, int cy)
	{
		this.cx = cx;
		this.cy = cy;
		setLocation(x, y);
	}

	protected void setLocation(int x, int y)
	{
		this.x = x;
		this.y = y;
		if (label_ != null && label_.thePan_ != null) label_.setBounds(x - 2, y, label_.cx, cy);
	}

	public void moveTo(int x, int y)
	{
		setLocation(x, y);
		repaint();
	}

	public void sizeTo(int cx, int cy)
	{
		setBounds(x, y, cx, cy);
		repaint();
	}

	public int left()
	{
		return x;
	}

	public int right()
	{
		return x + cx;
	}

	public int top()
	{
		return y;
	}

	public int bottom()
	{
		return y + cy;
	}

	public Dimension getSize()
	{
		return new Dimension(cx, cy);
	}

	public int getOrigX()
	{
		return ox_;
	}

	public int getOrigY()
	{
		return oy_;
	}

	/**
	 * Records the current bounds as the original ones that layoutItem works from.
	 */
	void saveOrig()
	{
		ox_ = x;
		oy_ = y;
		ocx_ = cx;
		ocy_ = cy;
	}

	/**
	 * Bits: 1 grows the height, 2 grows the width, 4 follows the bottom edge, 8 follows the right
	 * edge, 16 follows the bottom and right edges only when the item sits in the lower or right
	 * part of the panel.
	 */
	public void setResize(int i)
	{
		resize_ = i;
	}

	/**
	 * Places the item for a panel that went from its original size ocx,ocy to ncx,ncy.
	 */
	protected void layoutItem(int ncx, int ncy, int ocx, int ocy)
	{
		if (isLabel_) return;
		int dx = ncx - ocx, dy = ncy - ocy;
		int nx = ox_, ny = oy_, ncx1 = ocx_, ncy1 = ocy_;
		if ((resize_ & 1) != 0) ncy1 += dy;
		if ((resize_ & 2) != 0) ncx1 += dx;
		if ((resize_ & 4) != 0) ny += dy;
		if ((resize_ & 8) != 0) nx += dx;
		if ((resize_ & 16) != 0)
		{
			if (oy_ > ocy / 2) ny += dy;
			if (ox_ > ocx / 2) nx += dx;
		}
		if (ox_ < 0) nx = ox_;
		if (oy_ < 0) ny = oy_;
		setBounds(nx, ny, Math.max(ncx1, 0), Math.max(ncy1, 0));
	}

	protected boolean contains(int ex, int ey)
	{
		return ex >= x && ex <= x + cx && ey >= y && ey <= y + cy;
	}

	public boolean containsTip(int ex, int ey)
	{
		return visible_ && contains(ex, ey);
	}

	// STATE ///////////////////////////////////////////////////////////////////////////
	public void setVisible(boolean b)
	{
		if (visible_ == b) return;
		visible_ = b;
		if (label_ != null) label_.setVisible(b);
		setPeerVisible(b);
		if (!b && gotFocus_ && thePan_ != null) thePan_.switchFocus(null);
		repaint();
	}

	/**
	 * Hides or shows a tracked (dropped-down) item.
	 */
	public void setVisibleTr(boolean b)
	{
		setVisible(b);
	}

	public boolean isVisible()
	{
		return visible_;
	}

	/**
	 * Shows or hides native components the item owns.
	 */
	protected void setPeerVisible(boolean b)
	{
	}

	/**
	 * Called when the item leaves the screen, so that popped parts close.
	 */
	protected void hideControls()
	{
	}

	public void setEnabled(boolean b)
	{
		enable_ = b;
		repaint();
	}

	public boolean isEnabled()
	{
		return enable_;
	}

	public void setProtect(boolean b)
	{
		editable_ = !b;
		repaint();
	}

	public boolean isProtected()
	{
		return !editable_ || (protectPanel_ && !editableTemp_);
	}

	public boolean isEditable()
	{
		return !isProtected();
	}

	/**
	 * Frozen items take no input: protected ones, or any item of a frozen panel.
	 */
	public boolean isFrozen()
	{
		return isProtected() || (thePan_ != null && thePan_.getFreeze());
	}

	/**
	 * False exempts the item from the panel-wide temporary protection (G.setProtect).
	 */
	public void setProtectPanel(boolean b)
	{
		protectPanel_ = b;
		repaint();
	}

	protected void setEditableTemp(boolean b)
	{
		editableTemp_ = b;
		repaint();
	}

	public void setTabable(boolean b)
	{
		tabable_ = b;
	}

	public boolean isTabable()
	{
		return tabable_ && visible_ && enable_;
	}

	/**
	 * False keeps a mouse click from moving the focus to the item.
	 */
	public void setTabClick(boolean b)
	{
		tabClick_ = b;
	}

	public boolean isTabClick()
	{
		return tabClick_;
	}

	// TEXT ////////////////////////////////////////////////////////////////////////////
	public void setText(String s)
	{
		text_ = s == null ? "" : s;
	}

	public void setText(String s, boolean fRepaint)
	{
		setText(s);
		if (fRepaint) repaint();
	}

	public String getText()
	{
		return getText_();
	}

	/**
	 * The raw text, as stored.
	 */
	public String getText_()
	{
		return text_;
	}

	public boolean isBlank()
	{
		return getText().trim().length() == 0;
	}

	public void clear()
	{
		setText("");
		repaint();
	}

	/**
	 * The field the item edits, if any.
	 */
	public GField getConnect()
	{
		return null;
	}

	/**
	 * A label drawn right-aligned to the left of the item.
	 */
	public void setLabel(String s)
	{
		if (label_ == null)
		{
			label_ = new GText(s, 2);
			((GXItem) label_).isLabel_ = true;
			label_.justify_ = G.RIGHT;
			label_.visible_ = visible_;
			if (thePan_ != null) thePan_.add(x - 2, y, 0, cy, label_);
		}
		else label_.setText(s);
	}

	/**
	 * A label followed by a colon.
	 */
	public void setLabelc(String s)
	{
		setLabel(s + ":");
	}

	public String getLabel()
	{
		return label_ == null ? "" : label_.getText_();
	}

	// MESSAGES ////////////////////////////////////////////////////////////////////////
	public void setMessage(int msg)
	{
		msg_ = msg;
	}

	public void setObject(Object o)
	{
		object_ = o;
	}

	public Object getObject()
	{
		return object_;
	}

	/**
	 * The tip sends message msg to the panel when the mouse rests on the item.
	 */
	public void setTip(int msg)
	{
		setTipObject(Integer.valueOf(msg));
	}

	public void setTipText(String s)
	{
		setTipObject(s);
	}

	private void setTipObject(Object o)
	{
		tip_ = o;
		if (thePan_ != null) thePan_.getTipster().addTip(this, o);
	}

	public String getTipPrefix()
	{
		return null;
	}

	/**
	 * Shows the tip of an item registered with its own tip handling (GXTipster.addTip with
	 * wantMessage false).
	 */
	public void checkForTip(Point pt)
	{
		if (tip_ instanceof String)
			G.displayFly(getPanel(), pt.x, pt.y, cy, 10, (String) tip_, Color.blue.darker(), false, true);
	}

	/**
	 * A message for the item; by default it goes to the panel.
	 */
	public boolean onChange(int msg, Object o1, Object o2, Object o3)
	{
		return thePan_ == null || thePan_.onChange(msg, o1, o2, o3);
	}

	/**
	 * Called when a drop-down list picks an entry; true by default.
	 */
	public boolean itemSelected(boolean doubleClick)
	{
		return true;
	}

	/**
	 * Takes the focus away from the item, as before removing it.
	 */
	public void focusOff()
	{
		if (gotFocus_ && thePan_ != null) thePan_.switchFocus(null);
	}

	// HOOKS ///////////////////////////////////////////////////////////////////////////
	public void drawIt(Graphics g, boolean fFocus)
	{
	}

	/**
	 * Gains or loses the focus; false refuses it. The panel then calls moveCursorExit and
	 * resetCursorExit on the item that gained it.
	 */
	public boolean setFocus(boolean b)
	{
		gotFocus_ = b;
		return true;
	}

	/**
	 * Puts the shared input over the item before it gets the focus.
	 */
	protected void moveCursorExit()
	{
	}

	/**
	 * Gives the keyboard focus to the item's editor: the canvas itself by default.
	 */
	protected void resetCursorExit()
	{
		getPanel().requestFocus();
	}

	/**
	 * A key for the focused item; true when handled, false passes it on to the panel (Tab,
	 * Enter, ...).
	 */
	public boolean handleKeyEvent(KeyEvent e)
	{
		return false;
	}

	/**
	 * Mouse press and release over the item. True means handled.
	 */
	public boolean handleMouseEvent(Object from, MouseEvent e)
	{
		return false;
	}

	public boolean handleMouseDragged(MouseEvent e)
	{
		return false;
	}

	protected int getCursor(int x, int y)
	{
		return Cursor.DEFAULT_CURSOR;
	}

	protected boolean isTabKeyAllowed(boolean fForward)
	{
		return true;
	}

	public void mouseEntered()
	{
	}

	public void mouseExited()
	{
	}

	/**
	 * False keeps the tip up while the mouse moves over the item.
	 */
	protected boolean onMove()
	{
		return true;
	}

	/**
	 * Items overlap and draw on the panel background, so the whole canvas is repainted.
	 */
	public void repaint()
	{
		Panel p = getPanel();
		if (p != null) p.repaint();
	}
}
