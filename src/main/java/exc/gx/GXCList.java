package exc.gx;

import exc.com.GVector;

import java.awt.Graphics;

/**
 * The drop-down of the combos: one per top panel (GPanel.list_), shared by all its combos. It
 * owns the native GXCoreCombo, which GCombo places on the top canvas; control_ is the combo the
 * list currently serves and setList shows that combo's choices.
 */
public class GXCList extends GXItem
{
	private GXCoreCombo	list_;
	public GXItem		control_	= null;

public GXCList()
{
	super(G.ITEM_INTERNAL);
	list_ = new GXCoreCombo(0);
	list_.setVisible(false);
}

public GXCoreCombo getList()	{ return list_; }

/** Attaches the list to the combo c (null detaches). Selections go to it. */
public void setControl(GXItem c)
{
	control_ = c;
	if (c != null)
		list_.control_ = c;
}

/** Shows the given items (GXListItem); the vector is used, not copied. */
public void setList(GVector v)
{
	if (list_.items_ != v)
	{
		list_.items_ = v;
		list_.selectedIndex_ = list_.highLight_ = -1;
		list_.toTop(0);
	}
	else
		list_.repaint();
}

/** Index of the first item starting with (or, exact, equal to) s, case ignored, after index start, or -1. */
public int listFind(String s, int start)	{ return list_.listFind(s, start, false); }

public int listFind(String s, int start, boolean exact)	{ return list_.listFind(s, start, exact); }

/**
 * Index of the next item after the selected one whose text starts with c (case ignored),
 * wrapping round, or -1.
 */
public int listFindAfter(char c)
{
	GVector v = list_.items_;
	int n = v.size();
	int sel = list_.getSelectedIndex();
	char uc = Character.toUpperCase(c);
	for (int k = 1; k <= n; k++)
	{
		int i = (sel + k + n) % n;
		String s = ((GXListItem) v.elementAt(i)).s_[0].trim();
		if (s.length() > 0 && Character.toUpperCase(s.charAt(0)) == uc)
			return i;
	}
	return -1;
}

/** Position on the top canvas. */
protected void setLocation(int x, int y)
{
	this.x = x;
	this.y = y;
	list_.setLocation(x, y);
}

public void setSize(int cx, int cy)
{
	this.cx = cx;
	this.cy = cy;
	list_.setSize(cx, cy);
}

public void setVisible(boolean v)
{
	visible_ = v;
	list_.setVisible(v);
	if (v)
		list_.repaint();
}

public boolean isVisible()	{ return list_.isVisible() && list_.getParent() != null; }

public void drawIt(Graphics g, boolean fFocus)
{
	if (isVisible())
		list_.repaint();
}
}
