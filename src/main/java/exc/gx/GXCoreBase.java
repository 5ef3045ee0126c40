package exc.gx;

import exc.com.GVector;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * The native part of a list (GXCoreList) and of the combo drop-down (GXCoreCombo): a panel with
 * a vertical scroll bar that paints rows of GXListItem, yAdjust_ pixels high below a 3 pixel
 * margin and an optional header row. control_ is the owning item.
 */
public class GXCoreBase extends Panel
	implements MouseListener, MouseMotionListener, KeyListener, AdjustmentListener
{
	/** The text of the entry ("new line") row. */
	static String[] ENTRY_ = { "" };
	static final int SCROLLCX = 16;

	protected GXItem control_ = null;
	protected GVector items_ = new GVector();
	protected GVector cols_ = null;
	/** 0 single selection, 1 extended (Shift, Ctrl), 2 every click toggles. */
	protected int type_;
	protected int selectedIndex_ = -1;
	protected int highLight_ = -1;
	protected int yAdjust_ = 16;
	protected int yStart_ = 0;
	protected int xStart_ = 0;
	protected int cyVisible_ = 0;
	protected int colIndex_ = 0;
	protected boolean fHeader_ = false;
	protected boolean fInit_ = false;
	protected boolean fMousePressed_ = false;
	protected boolean fNewLine_ = false;
	protected boolean fSelect_ = false;
	protected boolean fShowScroll_ = true;
	protected boolean hVis_ = false;
	protected Scrollbar vScroll_;
	private boolean fSized_ = false;

	public GXCoreBase(int type)
	{
		type_ = type;
		setLayout(null);
		vScroll_ = new Scrollbar(Scrollbar.VERTICAL);
		vScroll_.setUnitIncrement(1);
		vScroll_.addAdjustmentListener(this);
		vScroll_.addMouseListener(this);
		vScroll_.setVisible(false);
		add(vScroll_);
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
	}

	public static void langReset()
	{
		ENTRY_ = new String[] { G.gs_q("NEW", "<New>") };
	}

	// ITEMS ///////////////////////////////////////////////////////////////////////////
	public void add(String[] s, Object o)
	{
		GXListItem li = new GXListItem(s, false, o);
		// The entry row stays last.
		int n = items_.size();
		if (fNewLine_ && fInit_ && n > 0 && ((GXListItem) items_.elementAt(n - 1)).obj_ == control_
			&& o != control_)
			items_.insertElementAt(li, n - 1);
		else items_.addElement(li);
		fixit(vScroll_);
		repaint();
	}

	public void add(String s, Object o)
	{
		add(new String[] { s }, o);
	}

	public void replace(int i, String[] s, Object o)
	{
		GXListItem li = getListItem(i);
		// no line i (-1): the line is added
		if (li == null)
		{
			add(s, o);
			return;
		}
		li.s_ = s;
		li.obj_ = o;
		repaint(i);
	}

	public void replace(int i, String s, Object o)
	{
		replace(i, new String[] { s }, o);
	}

	public void delete(int i)
	{
		if (i < 0 || i >= items_.size()) return;
		items_.removeElementAt(i);
		if (selectedIndex_ == i) selectedIndex_ = -1;
		else if (selectedIndex_ > i) selectedIndex_--;
		if (highLight_ == i) highLight_ = -1;
		else if (highLight_ > i) highLight_--;
		fixit(vScroll_);
		repaint();
	}

	public void removeAll()
	{
		items_.removeAllElements();
		selectedIndex_ = highLight_ = -1;
		yStart_ = 0;
		fixit(vScroll_);
		repaint();
	}

	/** The number of rows, without the new-line entry row. */
	public int count()
	{
		int n = items_.size();
		return fNewLine_ && fInit_ && n > 0 && ((GXListItem) items_.elementAt(n - 1)).obj_ == control_ ? n - 1 : n;
	}

	public GXListItem getListItem(int i)
	{
		return i >= 0 && i < items_.size() ? (GXListItem) items_.elementAt(i) : null;
	}

	/**
	 * The selected line, or null.
	 */
	public GXListItem getListItem()
	{
		return getListItem(selectedIndex_);
	}

	/**
	 * The first cell of line i.
	 */
	public String getItem(int i)
	{
		GXListItem li = getListItem(i);
		return li == null ? "" : li.s_[0];
	}

	public Object getObject(int i)
	{
		GXListItem li = getListItem(i);
		return li == null ? null : li.obj_;
	}

	public int getSelectedIndex()
	{
		return selectedIndex_;
	}

	public Object getSelectedObject()
	{
		return getObject(selectedIndex_);
	}

	/**
	 * The line whose first cell is s (exact) or starts with s (not exact), ignoring case, looking
	 * after line start. -1 when none.
	 */
	public int listFind(String s, int start, boolean exact)
	{
		String u = s.toUpperCase();
		for (int i = Math.max(start + 1, 0); i < items_.size(); i++)
		{
			String t = getItem(i).toUpperCase();
			if (exact ? t.equals(u) : t.startsWith(u)) return i;
		}
		return -1;
	}

	// SELECTION ///////////////////////////////////////////////////////////////////////
	public void select(int i)
	{
		select(i, false);
	}

	/**
	 * Selects line i and scrolls it into view; fTop puts it at the top.
	 */
	public void select(int i, boolean fTop)
	{
		if (i < 0 || i >= items_.size()) return;
		setSelectedIndex(i, false, true, null);
		highLight_ = i;
		if (fTop) toTop(i);
		else forceVisible(i);
		repaint();
	}

	protected void selectNone()
	{
		for (int i = items_.size() - 1; i >= 0; i--) markSelect(i, false);
		selectedIndex_ = highLight_ = -1;
		repaint();
	}

	protected void deselect(int i)
	{
		deselect(i, -1);
	}

	protected void deselect(int i, int newHighLight)
	{
		markSelect(i, false);
		if (selectedIndex_ == i) selectedIndex_ = -1;
		highLight_ = newHighLight;
		repaint();
	}

	protected void markSelect(int i, boolean b)
	{
		GXListItem li = getListItem(i);
		if (li != null) li.select_ = b;
	}

	/**
	 * Makes line index the current one; single-selection lists drop the other marks. fClick is a
	 * double click, fSelect false a deselection.
	 */
	protected boolean setSelectedIndex(int index, boolean fClick, boolean fSelect, AWTEvent e)
	{
		if (type_ == 0)
		{
			if (selectedIndex_ != index && selectedIndex_ != -1) markSelect(selectedIndex_, false);
			markSelect(index, fSelect);
		}
		else if (e == null) markSelect(index, fSelect);
		fSelect_ = fSelect;
		if (fSelect) selectedIndex_ = index;
		else if (selectedIndex_ == index) selectedIndex_ = -1;
		return true;
	}

	/**
	 * Moves the highlight to the line under the mouse; true when it changed.
	 */
	protected boolean shadowSelected(MouseEvent e)
	{
		int i = rowAt(e.getY());
		if (i < 0 || i >= items_.size() || i == highLight_) return false;
		highLight_ = i;
		return true;
	}

	protected int rowAt(int y)
	{
		return (y - 3) / yAdjust_ - (fHeader_ ? 1 : 0) + yStart_;
	}

	// SCROLLING ///////////////////////////////////////////////////////////////////////
	/**
	 * Scrolls so that the selected line is the first one shown.
	 */
	public void toTop()
	{
		toTop(selectedIndex_);
	}

	public void toTop(int i)
	{
		fixit(vScroll_);
		yStart_ = Math.max(0, Math.min(i, items_.size() - cyVisible_));
		fixit(vScroll_);
		repaint();
	}

	public void forceVisible(int i)
	{
		fixit(vScroll_);
		if (i < yStart_) yStart_ = i;
		else if (cyVisible_ > 0 && i >= yStart_ + cyVisible_) yStart_ = i - cyVisible_ + 1;
		else return;
		fixit(vScroll_);
		repaint();
	}

	/**
	 * Sets the scroll bar from the scroll position and shows it when the lines do not fit.
	 */
	protected void fixit(Scrollbar sb)
	{
		if (sb != vScroll_)
		{
			sb.setValue(xStart_);
			return;
		}
		Dimension d = getSize();
		if (yAdjust_ > 0) cyVisible_ = Math.max(1, (d.height - 3) / yAdjust_ - (fHeader_ ? 1 : 0) - (hVis_ ? 1 : 0));
		int n = items_.size();
		yStart_ = Math.max(0, Math.min(yStart_, n - cyVisible_));
		boolean v = fShowScroll_ && n > cyVisible_;
		vScroll_.setValues(yStart_, cyVisible_, 0, Math.max(n, cyVisible_));
		vScroll_.setBlockIncrement(Math.max(1, cyVisible_ - 1));
		if (v) vScroll_.setBounds(d.width - SCROLLCX - 1, 1, SCROLLCX, d.height - 2 - (hVis_ ? SCROLLCX : 0));
		if (v != vScroll_.isVisible()) vScroll_.setVisible(v);
	}

	/**
	 * The horizontal scroll bar of a list; true when it is shown.
	 */
	protected boolean setHScroll(int cx, int cy)
	{
		return false;
	}

	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		if (e.getSource() == vScroll_)
		{
			yStart_ = vScroll_.getValue();
			repaintBody();
		}
	}

	public void setBounds(int x, int y, int cx, int cy)
	{
		super.setBounds(x, y, cx, cy);
		fSized_ = false;
		if (cx * cy > 0 && isDisplayable()) size(cx, cy);
	}

	/**
	 * Fits the scroll bars to the size; a list builds its columns in addNotify, so this waits
	 * for the peer (or the first paint).
	 */
	private void size(int cx, int cy)
	{
		fSized_ = true;
		setHScroll(cx, cy);
		fixit(vScroll_);
	}

	public void setFont(java.awt.Font f)
	{
		super.setFont(f);
		if (f != null)
		{
			FontMetrics fm = getFontMetrics(f);
			yAdjust_ = fm.getHeight();
			fixit(vScroll_);
		}
	}

	public void addNotify()
	{
		super.addNotify();
		if (control_ != null && control_.font_ != null && getFont() != control_.font_) setFont(control_.font_);
	}

	// PAINT ///////////////////////////////////////////////////////////////////////////
	public void update(Graphics g)
	{
		paint(g);
	}

	/**
	 * Paints the lines between y1 and y2 (and the header) on g.
	 */
	protected void paint(Graphics g, int y1, int y2)
	{
		Dimension d = getSize();
		if (!fSized_ && d.width * d.height > 0) size(d.width, d.height);
		g.setFont(getFont());
		FontMetrics fm = g.getFontMetrics();
		g.setColor(isEnabled() ? Color.white : Color.lightGray);
		g.fillRect(0, y1, d.width, y2 - y1);
		int hdr = fHeader_ ? 1 : 0;
		if (fHeader_ && y1 <= yAdjust_ + 3) drawHeaders(g, fm, 1);
		int cxText = d.width - (vScroll_.isVisible() ? SCROLLCX + 1 : 0);
		for (int r = 0; r < cyVisible_ + 1; r++)
		{
			int i = yStart_ + r;
			if (i >= items_.size()) break;
			int top = 3 + (r + hdr) * yAdjust_;
			if (top > y2 || top + yAdjust_ < y1) continue;
			GXListItem li = (GXListItem) items_.elementAt(i);
			boolean sel = li.select_ || i == highLight_;
			Color back = sel ? G.COLOR_SELECTED : li.backcolor_;
			if (back != null)
			{
				g.setColor(back);
				g.fillRect(1, top, cxText - 2, yAdjust_);
			}
			g.setColor(sel ? Color.white : li.frontcolor_ != null ? li.frontcolor_ : Color.black);
			drawLine(g, fm, i, li, 2 - xStart_, top + yAdjust_ - 3, !sel);
		}
		g.setColor(Color.gray);
		g.drawRect(0, 0, d.width - 1, d.height - 1);
	}

	protected void drawHeaders(Graphics g, FontMetrics fm, int yy)
	{
	}

	protected void drawLine(Graphics g, FontMetrics fm, int row, GXListItem li, int x, int y, boolean applyColor)
	{
		g.drawString(li.s_[0], x, y);
	}

	/**
	 * Repaints line i.
	 */
	public void repaint(int i)
	{
		int r = i - yStart_;
		if (r < 0 || r > cyVisible_) return;
		repaint(0, 3 + (r + (fHeader_ ? 1 : 0)) * yAdjust_, getSize().width, yAdjust_);
	}

	public void repaintBody()
	{
		repaint();
	}

	// EVENTS //////////////////////////////////////////////////////////////////////////
	public void mousePressed(MouseEvent e)
	{
		G.event_ = e;
		fMousePressed_ = true;
	}

	public void mouseReleased(MouseEvent e)
	{
		G.event_ = e;
	}

	public void mouseClicked(MouseEvent e)
	{
		G.event_ = e;
	}

	public void mouseEntered(MouseEvent e)
	{
		G.event_ = e;
	}

	public void mouseExited(MouseEvent e)
	{
		G.event_ = e;
	}

	public void mouseMoved(MouseEvent e)
	{
		G.event_ = e;
	}

	public void mouseDragged(MouseEvent e)
	{
		G.event_ = e;
	}

	public void keyPressed(KeyEvent e)
	{
		G.event_ = e;
		// A key the list does not use goes to its panel (Enter fires the default button).
		if (!handleKeyEvent(e) && control_ != null && control_.thePan_ != null) control_.thePan_.handleKeyEvent(e);
	}

	public void keyReleased(KeyEvent e)
	{
		G.event_ = e;
	}

	public void keyTyped(KeyEvent e)
	{
		G.event_ = e;
	}

	/**
	 * Up, Down, Page Up, Page Down, Home and End move the selection. True when the key was used.
	 */
	public boolean handleKeyEvent(KeyEvent e)
	{
		int n = items_.size();
		if (n == 0) return false;
		int i = selectedIndex_;
		switch (e.getKeyCode())
		{
		case KeyEvent.VK_UP: i--; break;
		case KeyEvent.VK_DOWN: i++; break;
		case KeyEvent.VK_PAGE_UP: i -= Math.max(1, cyVisible_ - 1); break;
		case KeyEvent.VK_PAGE_DOWN: i += Math.max(1, cyVisible_ - 1); break;
		case KeyEvent.VK_HOME: i = 0; break;
		case KeyEvent.VK_END: i = n - 1; break;
		default: return false;
		}
		i = Math.max(0, Math.min(n - 1, i));
		if (i != selectedIndex_)
		{
			highLight_ = i;
			setSelectedIndex(i, false, true, e);
			forceVisible(i);
			repaint();
		}
		return true;
	}
}
