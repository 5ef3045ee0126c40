package exc.gx;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.KeyEvent;

/**
 * A multi-column list item. The rows are shown by a native GXCoreList placed on the panel's
 * canvas over the item's bounds; this item keeps the messages (msg_ on selection, unmsg_ on
 * deselection) and forwards the list calls. Column widths follow the item on a panel resize, and
 * saveAs keeps the user's column layout in the profile.
 */
public class GList extends GXItem
{
	private static Color[]	backAll_	= null;
	protected GXCoreList	list_;
	public int				unmsg_		= -1;
	private int				ow_			= 0;
	private int				oh_			= 0;

public GList()
{
	super(G.ITEM_LIST);
	list_ = new GXCoreList(0);
	list_.control_ = this;
	list_.setVisible(false);
	if (backAll_ != null && backAll_.length > 0 && backAll_[0] != null)
		list_.setBackground(backAll_[0]);
}

/** The list background of every GList made afterwards (SYS@LISTCOLOR); the first colour is used. */
public static void setBackgroundAll(Color[] cc)	{ backAll_ = cc; }

public void itemAdded(GPanel p)
{
	// An unsized list with columns is as wide as its columns and the scrollbar.
	if (cx == 0)
		cx = list_.cols_ != null ? list_.getCumCX() : 200;
	if (cy == 0)
		cy = 100;
	ow_ = cx;
	oh_ = cy;
	super.itemAdded(p);
	p.getPanel().add(list_, 0);
	list_.setBounds(x, y, cx, cy);
	list_.setVisible(visible_);
}

public void setBounds(int x, int y, int cx, int cy)
{
	super.setBounds(x, y, cx, cy);
	// The list lays out its columns once it is on the canvas (itemAdded).
	if (list_.getParent() != null)
		list_.setBounds(this.x, this.y, this.cx, this.cy);
}

protected void setLocation(int x, int y)
{
	super.setLocation(x, y);
	if (list_.getParent() != null)
		list_.setLocation(this.x, this.y);
}

protected void layoutItem(int ncx, int ncy, int ocx, int ocy)
{
	super.layoutItem(ncx, ncy, ocx, ocy);
	list_.setBounds(x, y, cx, cy);
	if (ow_ > 0 && oh_ > 0)
		list_.layoutItem(cx, cy, ow_, oh_);
}

protected void setPeerVisible(boolean b)
{
	list_.setVisible(b && thePan_ != null);
}

/** The focused list takes the keyboard itself. */
protected void resetCursorExit()	{ list_.requestFocus(); }

public void drawIt(Graphics g, boolean fFocus)
{
	if (visible_ && colorBorder_ != null)
	{
		g.setColor(colorBorder_);
		g.drawRect(x - 1, y - 1, cx + 1, cy + 1);
	}
}

public void repaint()	{ list_.repaint(); }

/** Tips for headers and for cells whose text does not fit. */
public void checkForTip(Point pt)	{ list_.checkForTip(pt); }

/** Keys forwarded by the panel move the selection; true when the list used the key. */
public boolean handleKeyEvent(KeyEvent e)	{ return list_.handleKeyEvent(e); }

public void setBorder(Color c)	{ colorBorder_ = c; }

/** 0 single selection, 1 Ctrl/Shift multiple selection, 2 every click toggles. */
public void setType(int type)	{ list_.type_ = type; }

/*******************************************************************************
**	COLUMNS
*******************************************************************************/
public GListCol addColumn(int w, String head)	{ return addColumn(w, head, 2); }

public GListCol addColumn(int w, String head, int align)
{
	return list_.addColumn(w, head, align, null, null, false);
}

public GListCol addColumn(int w, String head, Image[] ims)	{ return addColumn(w, head, ims, false); }

/** A column of images; fit scales each image to the row height. */
public GListCol addColumn(int w, String head, Image[] ims, boolean fit)
{
	return list_.addColumn(w, head, 2, null, ims, fit);
}

/** Whether the user may resize columns by dragging header borders. */
public void setColumnResize(boolean b)
{
	list_.colAttr_ = b ? list_.colAttr_ | 1 : list_.colAttr_ & ~1;
}

public void setAdjust(boolean b)	{ list_.setAdjust(b); }

/** Data index of the column last clicked. */
public int getColumnIndex()	{ return list_.colIndex_; }

/**
 * Keeps the user's column layout under the panel class and name; ver tells saved layouts of an
 * older column set apart.
 */
public void saveAs(GPanel p, String name, int ver)
{
	list_.savename_ = G.prefixClass(p, name);
	list_.ver_ = ver;
}

/** The panel gives per-row colours through getListColor. */
public void setListColor(GPanel p)	{ list_.setListColor(p); }

/*******************************************************************************
**	ROWS
*******************************************************************************/
public void add(String s, Object o)	{ add(new String[] { s }, o); }

public void add(String[] sa, Object o)	{ list_.add(sa, o); }

/** Replaces the text and object of the selected row. */
public void replace(String s, Object o)	{ replace(new String[] { s }, o); }

public void replace(String[] sa, Object o)	{ replace(getSelectedIndex(), sa, o); }

public void replace(int i, String[] sa, Object o)	{ list_.replace(i, sa, o); }

public void delete(int i)	{ list_.delete(i); }

public void removeAll()	{ list_.removeAll(); }

/** Rows, without the new-line entry. */
public int count()	{ return list_.count(); }

/** Index of the first row whose first cell starts with s (case ignored), or -1. */
public int find(String s)	{ return list_.listFind(s, -1, false); }

/** Index of the first row whose first cell is s (case ignored), or -1. */
public int findExact(String s)	{ return list_.listFind(s, -1, true); }

public Object getObject(int i)	{ return list_.getObject(i); }

public void setColor(int i, Color f, Color b)
{
	list_.setColor(i, f, b);
	list_.repaint();
}

/*******************************************************************************
**	SELECTION
*******************************************************************************/
public int getSelectedIndex()	{ return list_.getSelectedIndex(); }

public int[] getSelectedIndices()	{ return list_.getSelectedIndices(); }

public Object getSelectedObject()	{ return list_.getSelectedObject(); }

/** First cell of the selected row, or null. */
public String getSelectedItem()	{ return getSelectedItem(0); }

/** The cell with data index col of the selected row, or null. */
public String getSelectedItem(int col)
{
	GXListItem li = list_.getListItem();
	if (li == null)
		return null;
	return col >= 0 && col < li.s_.length ? li.s_[col] : "";
}

public void select(int i)	{ list_.select(i); }

public void selectAll()	{ list_.selectAll(); }

public void selectNone()	{ list_.selectNone(); }

/** Selects the new-line entry. */
public void selectNew()	{ list_.selectNew(); }

/** Scrolls so row i is shown. */
public void forceVisible(int i)	{ list_.forceVisible(i); }

public int getYStart()	{ return list_.yStart_; }

public void setYStart(int y)	{ list_.toTop(y); }

public void setNewLine(boolean b)	{ list_.setNewLine(b); }

public void setDeleteMessage(int msg)	{ list_.setDeleteMessage(msg); }

public void setDeselectMessage(int msg)	{ unmsg_ = msg; }

public void setSort(boolean b)	{ list_.setSort(b); }

public void sort(int index, boolean asc)	{ list_.sort(index, asc); }

/** Sets the item text without selecting (the list calls it on a selection). */
protected void supersetText(String s)	{ super.setText(s); }
}
