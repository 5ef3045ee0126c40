/*
 * A multi-column list that draws a header row and lets the user resize columns, drag them into a
 * new order, scroll sideways, sort by clicking a header and select several rows with Shift or
 * Ctrl. The columns live in cols_ in display order, and colCum_ caches their right edges;
 * calcColInfo(true) must run after any change to widths or order, because painting, hit-testing
 * and scrolling all read colCum_. A resize or move runs in steps: mouseMoved finds a header border
 * (headCol_) or mousePressed finds a header cell (onCol_), then mouseDragged draws XOR outlines
 * tracked by lastXOR_, and mouseReleased applies the change, saves it and clears the state. When
 * savename_ is set, the layout is written through getInfo and read back through setInfo, with
 * widths divided or multiplied by ratio_.
 */
package exc.gx;

import exc.com.GUtil;
import exc.com.GVector;
import exc.com.WCBufferedStream;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Implementing GXPopInt lets mouseReleased pass popup-trigger events from this component on to the
 * panel's handlePop.
 */
class GXCoreList extends GXCoreBase implements GXPopInt
{
	private Scrollbar	hScroll_					= null;
	private int			showLines_				= 0;
	/**
	 * These are bit flags: value 1 turns on border hover detection in mouseMoved, and value 2 lets
	 * a header press start a column drag in mousePressed; the default of 3 turns on both.
	 */
	protected int		colAttr_					= 3;
	/**
	 * This is the display position of the column whose right border is under the pointer in the
	 * header, or -1; a value other than -1 means a press and drag resizes that column.
	 */
	private int			headCol_					= -1;
	/**
	 * This is the display position of the header cell that was pressed, which starts a drag to
	 * reorder columns, or -1.
	 */
	private int			onCol_					= -1;
	/**
	 * This holds the x of the last XOR line or rectangle drawn, so drawing it again in XOR mode
	 * erases it; -1 means nothing is on screen.
	 */
	private int			lastXOR_					= -1;
	private int			lastPressedX_;
	private int			colsCount_				= 0;
	/**
	 * colCum_[j] is 1 plus the sum of the widths of columns 0..j, which is column j's right edge
	 * in content coordinates; widths 50 and 30 give {51, 81}.
	 */
	private int[]		colCum_					= null;
	/**
	 * This is the gap between the pointer and the left edge of the dragged column, fixed on the
	 * first drag frame so the outline keeps its grip point.
	 */
	private int			dx_;
	private static final int
					VSCROLLCX				= 16;
	private boolean	allowSort_				= false;
	/**
	 * This holds the column's data index_, not its display position; sortButtonIndex_ holds the
	 * display position where the arrow is drawn.
	 */
	private int			sortIndex_				= -1;	
	private boolean	sortAsc_					= true;
	private int			deletemsg_				= -1;
	private GPanel		colorInt_				= null;
	private static	Image
					butUp_					= null;
	private int			mode_						= -1;
	private	static	Image
					butDown_					= null;
	/**
	 * OFF, SHIFT and CNTRL are the values mode_ takes once the user has selected a row; mode_
	 * starts at -1.
	 */
	private	int			OFF						= 0;
	private	static	final	int
					SHIFT						= 1,
					CNTRL						= 2;
	/**
	 * This is the row where a Shift range starts; -1 means no range is active.
	 */
	private	int			anchor_					= -1;
	private	int			curCursorType_			= 0;
	private int			cxVisible_				= 0;
	private Color[]	linec_					= null;
	protected String	savename_				= null;
	protected int		ver_						= 0;
	protected GVector	origInfo_				= null;
	/**
	 * This is the current width divided by the original width, set by layoutItem; setInfo
	 * multiplies restored widths by it and getInfo divides by it, so saved widths stay at the
	 * original scale.
	 */
	private double		ratio_					= 1;
	private	boolean	adjust_					= true;
	protected	boolean
					resize_					= true;
	private	boolean	fBlockMouseMove_		= false;
	private FontMetrics
					fm_						= null;
	private	static	boolean
					fSBPressed_				= false;
	private int			sortButtonIndex_		= 0;	// which column, out of 'columns' got clicked to be sorted
/**
 * The horizontal scrollbar reports both adjustments and mouse presses to this list, so presses on
 * it set fSBPressed_ in mousePressed.
 */
public GXCoreList(int type)
{
	super(type);
	hScroll_ = new Scrollbar (Scrollbar.HORIZONTAL);
	hScroll_.setUnitIncrement (1);
	hScroll_.addAdjustmentListener (this);
	hScroll_.addMouseListener (this);
	}
/**
 * The horizontal bar is placed along the bottom and stops VSCROLLCX short of the right edge,
 * leaving room for the vertical bar; it is only placed when the area is nonzero and the bar is
 * shown.
 */
public void setBounds(int x, int y, int cx, int cy)
{
	if (cx * cy > 0 && hVis_)
		hScroll_.setBounds (2, cy-VSCROLLCX-1, cx-2-VSCROLLCX, VSCROLLCX);
	super.setBounds (x, y, cx, cy);
	}
/**
 * This returns "" for an out-of-range row or column, or for any other failure.
 */
protected String getText(int row, int col)
{
	try	{
		return ((GXListItem) items_.elementAt (row)).s_[col];
		}
	catch (Exception e)	{ return ""; }
	}
public final void addNotify ()
{
	super.addNotify ();
	if (hScroll_ != null)
		{
		hScroll_.setVisible (false);
		this.add (hScroll_);
		}
	// The entry row is added once, here, when the new-line option was turned on before the peer
	// existed.
	if (!fInit_ && fNewLine_ && cols_ != null)
		{
		this.add (GXCoreBase.ENTRY_, control_);
		fInit_ = true;
		}
	// colCum_ has to be built before any paint or mouse handler indexes it.
	calcColInfo (true);
	butDown_ = G.butDown_;
	butUp_ = G.butUp_;
	control_.thePan_.getTipster().addTip (control_, null, false);
	fm_ = getFontMetrics (control_.font_);
	if (savename_ != null)
		{
		GVector		sc = cols_;
		// origInfo_ holds copies of the columns, so moving or resizing them keeps the original
		// layout for reset.
		origInfo_ = new GVector (sc.size());
		for (int i = 0; i < sc.size(); i++)
			{
			GListCol	lc = (GListCol) sc.elementAt (i),
						oc = new GListCol (lc.index_, lc.owidth_, lc.head_, lc.align_, lc.color_, lc.ims_, lc.fit_);
			oc.width_ = lc.width_;
			oc.tip_ = lc.tip_;
			origInfo_.addElement (oc);
			}
		// An empty array means no layout has been stored under savename_.
		byte[]		ba = G.getListCtl (savename_);
		if (ba.length > 0)
			{	// restore the saved info
			// When the stored layout is rejected, it is cleared and the columns built in code stay
			// as they are.
			if (!setInfo (ba))
				{
				G.setListCtl (savename_, null);
				return;
				}
			// sc still holds the columns built in code, while cols_ now holds the restored ones;
			// image arrays are copied across to the restored column with the same index_.
			int	sct = sc.size();
			int	ct = cols_.size();
			for (int i = 0; i < sct; i++)
				{
				GListCol	lc = (GListCol) sc.elementAt (i);
				if (lc.ims_ != null)
					{
					for (int j = 0; j < ct; j++)
						{
						GListCol	lc1 = (GListCol) cols_.elementAt (j);
						if (lc1.index_ == lc.index_)
							{
							lc1.ims_ = lc.ims_;
							break;
							}
						}
					}
				}
			}
		else
			saveInfo();	// get things going, recalc the doubles
		}
	}
/**
 * Passing false stops resizing and dragging, since adjust_ is checked in mousePressed and
 * mouseMoved, and puts the original columns back.
 */
public void setAdjust (boolean b)
{
	this.adjust_ = b;
	if (!b)
		reset();
	}
/**
 * Rows are drawn into the graphics returned by G.getGr, limited to the clip's vertical range; grid
 * lines go on top and the image from G.getGri is then copied to the screen in one step. The
 * graphics passed in is disposed here.
 */
public void paint (Graphics gg)
{
	Graphics	g = gg;
	if (gg == null)
		return;
	if (control_ == null)
		{
		g.dispose();
		return;
		}
	gg = G.getGr (this);
	Rectangle	rect = g.getClipBounds();
	if (rect == null)
		{
		Dimension	d = this.getSize();
		super.paint (gg, 0, d.height);
		}
	else
		super.paint (gg, rect.y, rect.y +rect.height);
	if (showLines_ > 0)
		drawLines (gg);
	g.drawImage (G.getGri (), 0, 0, null);
	g.dispose();
	}
protected final void setLines(int lines)
{
	showLines_ = lines;
	}
/**
 * Bit 1 of showLines_ draws a vertical separator at the left edge of each column except the first,
 * shifted by xStart_. Bit 2 draws a line under each visible row, stopping short of the vertical
 * scrollbar. The height is limited to the visible rows plus the header.
 */
private final void drawLines (Graphics gg)
{
	int			count = colsCount_;
	GListCol	lc = null;
	int			xx = 2 - xStart_;
	Dimension	d = this.getSize();
	int			cx = d.width;
	int			cy = d.height;
	int			yStart = (fHeader_? 1: 0)*yAdjust_+ 2;
	cy = (Math.min (cyVisible_, items_.size ()) + 1)* yAdjust_;
	gg.setColor (Color.gray);
	if ((showLines_ & 1) > 0)
		{
		for (int i = 0; i < count; i++)
			{
			lc = (GListCol) cols_.elementAt (i);
			int w = lc.width_;
			if (i != 0)
				gg.drawLine (xx - 1, yStart, xx - 1, cy);
			xx += lc.width_;
			}
		}
	if ((showLines_ & 2) > 0)
		{
		int yy = yStart + yAdjust_;
		cx -= VSCROLLCX - 1;
		count = Math.min (cyVisible_, items_.size ());
		xx = 1 - xStart_;
		for (int i = 0; i < count; i++)
			{
			gg.drawLine (xx, yy, cx, yy);
			yy += yAdjust_;
			}
		}
	}
/**
 * This returns the selected row indices in ascending order; a full-size scratch array is trimmed
 * to the exact count.
 */
protected final int[] getSelectedIndices ()
{
	int			count = items_.size ();
	int[]		temp = new int [count];
	int			j = 0;
	for (int i = 0; i < count; i++)
		{
		GXListItem	li = (GXListItem) items_.elementAt (i);
		if (li.select_)
			temp[j++] = i;
		}
	int[]	v = new int[j];
	System.arraycopy (temp, 0, v, 0, j);
	return v;
	}
/**
 * Two modes share this handler. In resize mode a vertical XOR line follows the pointer, but only
 * while the pointer is right of the resized column's left edge. In drag mode a column-wide XOR
 * rectangle follows the pointer, and moves under 5 pixels from the press are ignored.
 */
public final void mouseDragged(MouseEvent e)
{
	G.event_ = e;
	G.startTip (false);
	G.setFlyOff (true);
	if (headCol_ != -1)
		{	// column resize
		int		x = e.getX(),
					xx = x + xStart_,
					kk = headCol_ - 1;
		if (kk >= 0)
			kk = colCum_[kk];
		else
			kk = 0;
		if (xx > kk)
			{
			Graphics	g = getGraphics();
			g.setXORMode (Color.white);
			int		cyy = this.getSize().height - 3;
			if (lastXOR_ != -1)
				g.drawLine (lastXOR_, 0, lastXOR_, cyy);
			g.drawLine (x, 0, x, cyy);
			g.dispose();
			lastXOR_ = x;
			}
		}
	else if (onCol_ != -1)
		{	// column drag
		int			x = e.getX();
		if (Math.abs (x - lastPressedX_) < 5)
			// just a slip of the mouse; discard it.
			return;
		Graphics	g = getGraphics();
		g.setXORMode (Color.white);
		int	st = onCol_>0? colCum_[onCol_-1]: 0;
		int			w = colCum_[onCol_] - st;
		GListCol	lc = (GListCol) cols_.elementAt (onCol_);
		if (lastXOR_ != -1)
			g.drawRect (lastXOR_, 2, w, yAdjust_);
		else
			{
			// On the first drag frame the offset from the column's on-screen left edge is
			// recorded, so the rectangle does not jump to the pointer.
			dx_ = x - (st - xStart_);
			}
		x -= dx_;
		g.drawRect (x, 2, w, yAdjust_);
		g.dispose();
		lastXOR_ = x;
		}
	}
/**
 * This sums the column widths starting from 1 and, when b is true, rebuilds colCum_; widths 50 and
 * 30 give colCum_ = {51, 81} and return 81. With b false it only returns the total.
 */
protected int calcColInfo (boolean b)
{
	int	count = colsCount_;
	GListCol	lc = null;
	if (b)
		colCum_ = new int [count];
	int		cumx = 1;
	for (int j = 0; j < count; j++)
		{
		lc = (GListCol) cols_.elementAt (j);
		cumx += lc.width_;
		if (b)
			colCum_[j] = cumx;
		}
	return cumx;
	}
/**
 * This is the full content width plus room for the vertical scrollbar.
 */
protected int getCumCX()
{
	int	count = colsCount_;
	GListCol	lc = null;
	return calcColInfo (false)+VSCROLLCX;
	}
public void mouseEntered(MouseEvent e)
{
	G.event_ = e;
	G.setTipWatcher (control_.getGPanel());
	G.startTip (false);
	// The first mouseMoved after entering skips tip tracking.
	fBlockMouseMove_ = true;
	super.mouseEntered (e);
	}
public void mouseExited(MouseEvent e)
{
	G.event_ = e;
	G.startTip (false);
	GPanel	p = control_.getGPanel();
	GPanel.mouseCurrent_.setLocation (-1, -1);
	super.mouseExited (e);
	// Leaving the list cancels a resize or drag in progress, and the repaint clears any XOR
	// outline.
	if (onCol_ != -1 || headCol_ != -1)
		{
		headCol_ = onCol_ = -1;
		lastXOR_ = -1;
		this.repaint();
		}
	}
public void mouseClicked (MouseEvent e)
{
	G.startTip (false);
	G.setFlyOff (false);
	super.mouseClicked (e);
	}
public void mousePressed (MouseEvent e)
{
	G.event_ = e;
	G.startTip (false);
	G.setFlyOff (true);
	super.mousePressed (e);
	lastPressedX_ = e.getX();
	onCol_ = -1;
	fSBPressed_ = e.getSource() instanceof Scrollbar;
	if (adjust_ && colsCount_ > 0 && (colAttr_ & 2) > 0 && !fSBPressed_)
		{
		// Row -1 is the header. With yAdjust_ = 16 and a header, y = 10 gives 7/16 - 1 = -1
		// (header) and y = 25 gives 22/16 - 1 = 0 (first row).
		int i = (e.getY() - 3)/yAdjust_ - (fHeader_? 1: 0);
		if (i == -1)
			{
			onCol_ = findCol (lastPressedX_);
			lastXOR_ = -1;
			}
		}
	}
/**
 * This puts back the columns as built in code, clears the stored layout and repaints.
 */
protected void reset()
{
	if (origInfo_ != null)
		{
		cols_ = origInfo_;
		colsCount_ = cols_.size();
		fHeader_ = true;
		if (getParent() != null)
			calcColInfo (true);
		}
	G.setListCtl (savename_, null);
	this.repaint();
	}
/**
 * This returns the display position of the first column whose right edge is at or beyond x +
 * xStart_. With colCum_ = {51, 81}, xx = 60 gives 1 and xx = 100 gives 2, which equals colsCount_.
 * A negative xx gives -1.
 */
private	int findCol(int x)
{
	int	xx = x + xStart_;
	if (xx < 0)
		return -1;
	int		count = colsCount_;
	int		c = 0;
	for (int j = 0; j < count; j++)
		{
		if (xx <= colCum_[j])
			break;
		c = j+1;
		}
	return c;
	}
private void saveInfo()
{
	if (savename_ != null)
		G.setListCtl (savename_, getInfo());
	}
public GXItem getControl()	{ return control_.getGPanel(); }
public Component getNative ()	{ return this; }
/**
 * This clears every resize and drag state and restores the default cursor.
 */
private void resetMode ()
{
	lastXOR_ = -1;
	headCol_ = -1;
	onCol_ = -1;
	curCursorType_ = 0;
	setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
	}
public void mouseReleased(MouseEvent e)
{
	G.event_ = e;
	if (!fMousePressed_)
		return;
	fMousePressed_ = false;
	if (!control_.getGPanel().setCursor (control_, true))
		return;
	// The resize adds the gap between the line and the column's old right edge. With colCum_[h] =
	// 81 and the line at content x 100, the width grows by 18.
	if (headCol_ != -1)
		{
		if (lastXOR_ != -1)
			{
			int		xx = lastXOR_ + xStart_,
						cxx = xx - colCum_[headCol_] - 1;
			GListCol	lc = (GListCol) cols_.elementAt (headCol_);
			lc.width_ += cxx;
			calcColInfo (true);
			saveInfo();
			this.repaint();
			}
		resetMode();
		return;
		}
	else if (onCol_ != -1 && lastXOR_ != -1)
		{
		// The drop target is one past the column under the rectangle's left edge. After removing
		// the moved column, later slots shift down by one, so c is decremented. With [A,B,C,D],
		// dragging A onto C gives c = 3, then 2, and the result is [B,C,A,D].
		int		c = findCol (lastXOR_ ) + 1;
		if (c != onCol_)
			{
			GListCol	moved = (GListCol) cols_.elementAt (onCol_);
			cols_.removeElementAt (onCol_);
			if (onCol_ < c)
				c--;
			int	m = cols_.size();
			if (c > m)
				c = m;
			cols_.insertElementAt (moved, c);
			calcColInfo (true);
			saveInfo();
			}
		resetMode();
		this.repaint();
		return;
		}
	lastXOR_ = -1;
	headCol_ = -1;
	onCol_ = -1;
	if (fSBPressed_)
		return;

	int	itemsCount = items_.size();
	// From here on the release is a click on the header or a row. colIndex_ receives the clicked
	// column's data index_, pos receives its display position, and cum[] holds each column's left
	// edge.
	int	i = (e.getY() - 3)/yAdjust_ - (fHeader_? 1: 0);	// since one line is hdr
	int	count = colsCount_;
	colIndex_ = 0;	// the index of the 'columns' parameter in the controls GList constructor call
	int[]		cum = null;
	int		pos = -1;
	if (count > 0)
		{
		int		xx = e.getX() + xStart_;
		GListCol	lc = null;
		int		cumx = 0;
		cum = new int [count];
		colIndex_ = -1;
		for (int j = 0; j < count; j++)
			{
			lc = (GListCol) cols_.elementAt (j);
			cum[j] = cumx;
			cumx += lc.width_;
			if (colIndex_ == -1 && xx < cumx)
				{
				pos = j;
				colIndex_ = lc.index_;
				}
			}
		}
	int	index = colIndex_;
	if (i == -1)
		{	// Column header
		if (false == allowSort_ || cols_ == null)
			return;
		// Sorting is skipped when there are no rows, or when the only row is the new-line entry.
		if (itemsCount == 0 || itemsCount == 1 && fNewLine_)
			return;
		// Clicking the column already sorted flips the direction; any other column starts
		// ascending.
		if (sortIndex_ == index)
			sortAsc_ = !sortAsc_;
		else
			{
			if (sortIndex_ != -1)	// turn the old button off
				repaint (cum[sortIndex_]+3, 5, VSCROLLCX-2, yAdjust_-5);
			if (index != -1)
				{
				sortIndex_ = index;
				sortAsc_ = true;
				}
			}
		if (index != -1)
			{
			sortButtonIndex_ = pos;
			repaint (cum[index]+3, 5, VSCROLLCX-2, yAdjust_-5);	// turn the new sort-symbol button on
			}
		sortListCore ();
		this.repaintBody();
		return;
		}
	// The visible row number becomes an item index by adding the first visible row, yStart_.
	i += yStart_;
	if (i >= itemsCount)
		return;
	boolean	rc = true;
	// For type 2 a click toggles the row. For type 1 with Ctrl, rc is the state the row will get
	// without changing it yet. Otherwise the old highlight is repainted.
	if (type_ == 2)
		rc = flipSelect (i);
	else if (type_ == 1 && e.isControlDown())
		{
		rc = !((GXListItem) items_.elementAt (i)).select_;
		}
	else
		repaint (highLight_);
	if (rc)
		highLight_ = i;
	this.setSelectedIndex(i, e.getClickCount() > 1, rc, e);
	control_.itemSelected(rc);
	this.repaint (i);
	if (rc && G.isJava2())
		{
		highLight_ = i;
		paint (this.getGraphics());
		}
	if (e.isPopupTrigger() && e.getSource() instanceof GXPopInt)
		control_.getGPanel().handlePop (e);
	}
/**
 * This returns the row's new selection state, or false when the index is out of range.
 */
private	boolean flipSelect(int i)
{
	try	{
		GXListItem	li = (GXListItem) items_.elementAt (i);
		return li.select_ = !li.select_;
		}
	catch (Exception e)	{ return false;}
	}
protected final void setDeleteMessage (int msg)
{
	deletemsg_ = msg;
	}
protected final void setSort (boolean b)	// can the list be sorted on demand?
{
	this.allowSort_ = b;
	}
protected final void setSelection (boolean b)
{
	fSelect_ = b;
	}
protected final void setListColor(GPanel colorInt)	{
	colorInt_ = colorInt; }
/**
 * This sorts from code; index is a data column index_.
 */
protected final void sort(int index, boolean fAscend)
{
	sortIndex_ = index;
	sortAsc_ = fAscend;
	sortListCore();
	}
/**
 * Widths are always scaled from owidth_, not from the current width, so repeated resizes do not
 * build up rounding errors: owidth_ 100, ncx 300 and ocx 200 give 150.
 */
protected final void layoutItem(int ncx, int ncy, int ocx, int ocy)
{
	if (!resize_)
		return;
		
	int			count = colsCount_;
	GListCol	lc = null;
	double	ratio = ratio_ = (double) ncx/ocx;
	
	for (int i = 0; i < count; i++)
		{
		lc = (GListCol) cols_.elementAt (i);
		lc.width_ = (int) (lc.owidth_*ratio);
		}
	calcColInfo (true);
	}
// indexes ahead all shift 1; that's so they become contiguous
protected final int deleteColumn(int w)
{
	int							rc = -1;	// not found
	if (cols_ == null)
		return rc;
	int		count = colsCount_;
	GListCol	lc = null;
	for (int i = 0; i < count; i++)
		{
		lc = (GListCol) cols_.elementAt (i);
		if (lc.index_ >= w)
			{
			if (lc.index_ == w && rc == -1)	// kill it
				{
				cols_.removeElementAt (i);
				rc = 0;
				i--;
				count = cols_.size();
				}
			else if (rc == 0)
				lc.index_--;
			}
		}
	colsCount_ = cols_.size();
	calcColInfo (true);
	return rc;
	}
/**
 * The new column goes in at display position x only when a column with index_ x is found;
 * otherwise nothing is inserted and null is returned.
 */
protected final GListCol insertColumn(int x, int w, String head, int align, Color color, Image[] ims, boolean fit)
{
	int							rc = -1;	// not found
	if (cols_ == null)
		return null;
	int		count = colsCount_;
	GListCol	newlc = new GListCol(x, w, head, align, color, ims, fit);
	GListCol	lc = null;
	for (int i = 0; i < count; i++)
		{
		lc = (GListCol) cols_.elementAt (i);
		if (lc.index_ >= x)
			{
			if (lc.index_ == x && rc == -1)
				{
				cols_.insertElementAt (newlc, x);
				rc = 0;
				count = cols_.size();
				}
			else if (rc == 0)
				lc.index_ = i;
			}
		}
	colsCount_ = cols_.size();
	calcColInfo (true);
	return rc == 0? newlc: null;
	}
/**
 * Each appended column gets index_ equal to the column count before it, so columns added in
 * sequence are numbered 0, 1, 2 and so on. Without a parent, addNotify builds colCum_ later.
 */
protected final GListCol addColumn(int w, String head, int align, Color color, Image[] ims, boolean fit)
{
	if (cols_ == null)
		cols_ = new GVector();
	GListCol	lc = new GListCol(cols_.size(), w, head, align, color, ims, fit);
	cols_.addElement (lc);
	colsCount_++;
	fHeader_ = true;
	if (getParent() != null)
		calcColInfo (true);
	return lc;
	}
/**
 * The format is ver_, the column count, then each column's bytes. owidth_ is reset to width_ /
 * ratio_ first, so width 150 at ratio 1.5 is stored as 100.
 */
protected byte[] getInfo()
{
	WCBufferedStream	stream = new WCBufferedStream (512);
	GVector	cols = cols_;
	int		count = cols.size();
	stream.bufferInt (ver_);
	stream.bufferInt (count);
	for (int i = 0; i < count; i++)
		{
		GListCol	cc = (GListCol) cols.elementAt (i);
		cc.owidth_ = (int) (cc.width_/ratio_);
		stream.buffer (cc.toStream().toBytes());
		}
	return stream.toBytes();
	}
/**
 * Data is rejected when the version differs or when any restored heading does not match the
 * current column found at position index_ in cols_. Any exception also rejects it. cols_ is
 * replaced only after every check passes, and widths are rescaled by ratio_.
 */
private boolean setInfo(byte[] ba)
{
	boolean	rc = true;
	try	{
		int		count = 0;
		WCBufferedStream	stream = new WCBufferedStream (ba.length);
		stream.buffer (ba);
		int	ver = stream.unbufferInt();
		if (ver_ != ver)
			return false;
		count = stream.unbufferInt();
		GVector	cols = new GVector(count);
		GListCol		cc;
		for (int i = 0; i < count; i++)
			{
			cc = new GListCol (stream);
			cc.width_ = (int) (cc.owidth_*ratio_);
			cols.addElement (cc);
			}
		try	{
			// verify the saved columns against the current ones
			for (int i = cols.size()-1; i >= 0; i--)
				{
				cc = (GListCol) cols.elementAt (i);
				GListCol	cc1 = (GListCol) cols_.elementAt (cc.index_);
				if (!cc.head_.equals (cc1.head_))
					return false;
				}
			}
		catch (Exception e)
			{ return false; }
		cols_ = cols;
		colsCount_ = cols.size();
		fHeader_ = true;
		if (getParent() != null)
			calcColInfo (true);
		return rc;
		}
	catch (Exception e)
		{
		return false;
		}
	}
/**
 * The horizontal scrollbar is hidden with the list, but showing the list does not show it again;
 * setHScroll decides that.
 */
public final void setVisible(boolean v)
{
	super.setVisible (v);
	if (!v && hVis_)
		hScroll_.setVisible (v);
	}
/**
 * Headers are drawn left to right from xStart_, and any space left before the vertical scrollbar
 * is filled with an empty raised box.
 */
protected void drawHeaders(Graphics gg, FontMetrics fm, int yy)
{
	int						count = colsCount_;
	GListCol				lc = null;
	int						xx = 2 - xStart_;
	int						w;
	for (int i = 0; i < count; i++)
		xx += drawHeader(i, gg, fm, xx, yy);
	w = vScroll_.getLocation().x - xx;	// fill the rest up to the vertical scrollbar
	if (w > 0)
		{
		G.Draw3DBox (gg, xx, yy+1, w, yAdjust_+1, Color.lightGray, 1, true);
		gg.setColor (Color.black);
		}
	}
/**
 * A zero-width column draws nothing and returns 0. A heading wider than the column is cut at
 * G.chopData's length. The sort arrow is drawn only on the display position in sortButtonIndex_.
 */
private int drawHeader (int i, Graphics gg, FontMetrics fm, int xx, int yy)
{
	GListCol		lc = (GListCol) cols_.elementAt (i);
	int						w = lc.width_;
	if (w == 0) return w;
	G.Draw3DBox (gg, xx, yy+1, w, yAdjust_+1, Color.lightGray, 1, true);
	String		s = lc.head_;
	try
		{ w = fm.stringWidth (s); }
	catch (Exception e)
		{
		s = "";
		w = 0;
		}
	if (w > lc.width_)
		s = s.substring (0, G.chopData (fm, s, lc.width_-1));
	if (s.length() > 0)
		G.DrawTextInBox (gg, xx, yy, lc.width_, yAdjust_, s, Color.black, G.CENTER, true);
	if (allowSort_ && sortButtonIndex_ == i && butUp_ != null && butDown_ != null)
		gg.drawImage (this.sortAsc_? butUp_: butDown_, xx, yy, this);	// paint the sort symbol button if necessary
	return lc.width_;
	}
/**
 * For type 1 this handles multi-select. Shift marks the inclusive range from anchor_, which comes
 * from the current selection if unset. Ctrl leaves Shift mode by dropping the anchor. A plain
 * select clears earlier marks. Then the base selection runs, the combo text is set from the first
 * column, and onChange sends msg_ ("DCLICK" on a double click) or unmsg_ when selection reporting
 * is off.
 */
protected boolean setSelectedIndex (int index, boolean fClick, boolean fSelect, AWTEvent e)
{
	if (type_ == 1)
		{
		if (e == null || e.getSource() != vScroll_)
			{
			boolean c = false, s = false;
			if (e != null && e instanceof InputEvent)
				{
				c = ((InputEvent) e).isControlDown();
				s = ((InputEvent) e).isShiftDown();
				}
			if (c == false)
				{
				if (fSelect)
					{
					if (s)
						{
						if (mode_ == CNTRL)
							eraseMarks();
						if (anchor_ == -1)
							anchor_ = selectedIndex_;
						markInc (anchor_, index);
						mode_ = SHIFT;
						}
					else
						{	// neither control nor shift is pressed
						if (anchor_ == -1)
							{
							if (selectedIndex_ != -1)
								markSelect (selectedIndex_, false);
							}
						else
							eraseMarks();
						anchor_ = -1;
						}
					}
				}
			else
				{	// control is down
				if (mode_ == SHIFT)
					anchor_ = -1;
				mode_ = CNTRL;
				}
			if (c == false && s == false)
				{
				if (mode_ != OFF)
					{
					eraseMarks();
					mode_ = OFF;
					}
				}
			markSelect (index, fSelect);
			}
		repaintBody();
		}
	super.setSelectedIndex (index, fClick, fSelect, e);
	// A negative index sends no message and does not touch items_.
	if (index < 0)
		return true;
	GXListItem	li = (GXListItem) items_.elementAt (index);
	GList lst = (GList) control_;
	if (fSelect)
		lst.supersetText (li.s_[0]);
	try	{
		GPanel		p = lst.getGPanel();
		Integer		i = new Integer (index);
		if (!fSBPressed_)
			{
			if (fSelect_)
				p.onChange (lst.msg_, i, fClick? "DCLICK": lst.object_, li.obj_);
			else
				{
				if (lst.unmsg_ != -1)
					p.onChange (lst.unmsg_, i, lst.object_, li.obj_);
				}
			}
		}
	catch (Exception ee) {}
	return true;
	}
/**
 * The delete message carries the selected row's first-column text and its obj_.
 */
protected final void deleteLine (KeyEvent e)
{
	if (deletemsg_ != -1)
		{
		int	index = getSelectedIndex();
		if (index >= 0)
			{
			GXListItem	li = (GXListItem) items_.elementAt (index);
			control_.getGPanel().onChange (deletemsg_, li.s_[0], control_.object_, li.obj_);
			}
		}
	}
protected final void space(KeyEvent e)
{
	if (e.isControlDown())
		{
		flipSelect (selectedIndex_);
		this.repaint (this.selectedIndex_);
		}
	}
/**
 * The selected item object is kept so it can be selected again at its new position. The new-line
 * row is taken off so it stays last. The panel's sortList runs first, and GUtil.sortList is used
 * only when that returns false, with GXListItem.sortn cleared during the sort and set back after.
 */
private final void sortListCore()
{
	Object	o = null;
	if (selectedIndex_ != -1 && (type_ == 0 || type_ == 1))
		o = items_.elementAt(selectedIndex_);
	Object	temp = null;
	if (fNewLine_)
		{
		int	c = items_.size()-1;
		temp = items_.elementAt (c);
		items_.removeElementAt (c);
		}
	boolean rc = control_.getGPanel().sortList((GList) control_, items_, sortIndex_, sortAsc_);
	if (!rc)
		{
		GXListItem.sortn = false;
		GUtil.sortList(items_, sortAsc_, sortIndex_);
		GXListItem.sortn = true;
		}
	if (fNewLine_)
		items_.addElement(temp);
	if (o != null)
		select(items_.indexOf(o));
	if (G.isJava2())
		this.repaint();
	}
/**
 * The element is inserted before the original is removed, so the offsets make up for the shift. f
 * = 1 and t = 3 insert at 4 and remove index 1, leaving the item at 3; f = 3 and t = 1 insert at 1
 * and remove index 4.
 */
protected final void moveItem(int f, int t)
{
	try	{
		items_.insertElementAt (items_.elementAt (f), t+((t>f)? 1: 0));
		items_.removeElementAt (f+((t<f)? 1: 0));
		}
	catch (Exception e) { }
	}
protected final void setScrollVisible(boolean v)
{
	fShowScroll_ = v;
	}
protected final void setColor (int index, Color f, Color b)
{
	try	{
		GXListItem	li = (GXListItem) items_.elementAt (index);
		li.frontcolor_ = f;
		li.backcolor_ = b;
		}
	catch (Exception e) {}
	}
protected final void selectNew()
{
	if (this.fNewLine_)
		select (count());
	}
/**
 * This clears the anchor, the selection and the highlight, then unmarks every row.
 */
protected final void selectNone()
{
	anchor_ = selectedIndex_ = highLight_ = -1;
	for (int i = items_.size(); i >= 0; i--)
		markSelect(i, false);
	this.repaint();
	}
protected final void selectAll()
{
	if (type_ == 0)
		return;
	for (int i = items_.size(); i >= 0; i--)
		markSelect(i, true);
	anchor_ = 0;
	this.repaint();
	}
private	void eraseMarks()
{
	int			count = items_.size();
	for (int i = count-1; i >= 0; i--)
		{
		GXListItem	li = (GXListItem) items_.elementAt (i);
		if (li.select_)
			repaint (i);
		li.select_ = false;
		}
	}
/**
 * This marks the inclusive range between from and to in either order, with negative ends clamped
 * to 0, and unmarks everything else. Only rows whose state changes are repainted.
 */
private	void markInc (int from, int to)
{
	int		s, e;
	if (from < to)
		{ s = from; e = to; }
	else
		{ s = to; e = from; }
	if (s < 0)
		s = 0;
	if (e < 0)
		e = 0;
	int			count = items_.size();
	for (int i = 0; i < count; i++)
		{
		boolean	v = i >= s && i <= e;
		GXListItem	li = (GXListItem) items_.elementAt (i);
		if (li.select_ != v)
			repaint (i);
		li.select_ = v;
		}
	}
/**
 * The array holds the first visible row, the last visible row, the visible row count, the row
 * height and the column count, in that order.
 */
protected int[] getListInfo()
{
	int[]	t = new int [5];
	t[0] = yStart_;
	t[1] = yStart_ + cyVisible_ - 1;
	t[2] = cyVisible_;
	t[3] = yAdjust_;
	t[4] = colsCount_;
	return t;
	}
/**
 * pt is in the parent's coordinates, so this list's location is subtracted. Over the header the
 * column's tip_ is shown. Over a cell its text is shown only when it is wider than the column,
 * meaning it was cut off.
 */
public void checkForTip(Point pt)
{
	Point			p = getLocation();
	if (pt.y < p.y || pt.x < p.x)
		return;
	int		iii = (pt.y - p.y - 3)/yAdjust_ - (fHeader_? 1: 0);
	int	cc = findCol(pt.x - p.x);
	if (cc >= colsCount_ || cols_ == null)
		return;
	GListCol	lc = (GListCol) cols_.elementAt (cc);
	String		s = null;
	if (iii < 0)			// meaning the headers
		s = lc.tip_;
	else
		{
		iii += yStart_;
		if (iii < items_.size())
			{
			GXListItem	ww = (GXListItem) items_.elementAt (iii);
			if (ww != null && lc.index_ < ww.s_.length)
				{
				s = ww.s_[lc.index_];
				if (fm_.stringWidth (s) <= lc.width_)
					s = null;
				}
			}
		}
	if (s != null && s.length() > 0)
		G.displayFly (control_.getGPanel().getPanel(), pt.x, pt.y, control_.cy, 10, s, Color.blue.darker(), false, true);
	}
/**
 * Right after mouseEntered one move is skipped. In the header, the pointer counts as on a border
 * when it is within 4 pixels of colCum_[j]; columns are scanned from the last one. The cursor is
 * only set when its type changes, and 0 is the default cursor.
 */
public final void mouseMoved(MouseEvent e)
{
	G.event_ = e;
	if (!fBlockMouseMove_)
		{
		G.mouseMoved (this, e);
		G.setFlyOff (true);
		G.startTip (true);
		Point		p = this.getLocation();
		control_.getGPanel();
		GPanel.mouseCurrent_.setLocation (e.getX() + p.x, e.getY() + p.y);
		}
	else
		fBlockMouseMove_ = false;
	super.mouseMoved (e);
	if ((colAttr_ & 1) == 0)
		return;
	headCol_ = -1;
	if (adjust_ && colsCount_ > 0 && !(e.getSource() instanceof Scrollbar))
		{
		int i = (e.getY() - 3)/yAdjust_ - (fHeader_? 1: 0);
		int	cur = 0;
		if (i == -1)
			{
			int xx = e.getX() + xStart_;
			GListCol lc = null;
			int count = colsCount_;
			for (int j = count-1; j >= 0; j--)
				{
				int	cxx = colCum_[j] - xx;
				if (cxx < 0)
					cxx *= -1;
				if (cxx < 4)
					{	// mouse on a column border in the header
					headCol_ = j;
					cur = Cursor.E_RESIZE_CURSOR;
					break;
					}
				}
			}
		if (cur != curCursorType_)
			{
			setCursor (Cursor.getPredefinedCursor (cur));
			curCursorType_ = cur;
			}
		}
	}
/**
 * With a header, only the area below the header row is repainted, so the header does not flicker.
 */
public final void repaintBody()
{
	if (!fHeader_)
		super.repaintBody();
	else
		{
		Dimension	d = this.getSize ();
		super.repaint (0, yAdjust_+3, d.width, d.height-yAdjust_);
		}
	}
/**
 * In an image column the cell text is split on backquotes. One token means the first character is
 * the image number and the rest is trailing text; two tokens mean number and trailing text; three
 * tokens mean leading text, number and trailing text. "a`2`b" draws "a", then image 2, then "b". A
 * negative number draws no image. On an exception the cell falls back to plain text.
 */
protected void drawLine(Graphics gg, FontMetrics fm, int row, GXListItem ww, int x, int y, boolean applyColor)
{	// front color is set on a per column basis
	String[]	text = ww.s_;
	if (cols_ != null)
		{
		Color[]	frontColor = null;
		if (applyColor && colorInt_ != null)
			frontColor = colorInt_.getListColor (text);
		int			count = Math.min (colsCount_, text.length);
		GListCol	lc = null;
		int 		xx = x, xOffset, w, iw = 0, zz = 0;
		String[]	s0 = null;
		String		s = null;
		// The new-line entry row is drawn in italics, and in blue unless it is highlighted.
		boolean		fHead = fNewLine_ && row == items_.size()-1;
		Font		fontsave = null;
		Color		colorsave = gg.getColor();
		if (fHead)
			{
			fontsave = gg.getFont();
			
			gg.setFont (G.FONT_ITALIC);
			if (row != highLight_)
				gg.setColor (Color.blue);
			}
		for (int i = 0; i < count; i++)
			{
			Color	fc = null;
			lc = (GListCol) cols_.elementAt (i);
			if (lc.width_ == 0) continue;
			s = lc.index_ < ww.s_.length? ww.s_[lc.index_]: "";
			// do images if we have'em
			if (lc.ims_ != null)
				{
				try	{
					if (s.length() > 0)
						{
						String	s3 = "", s2 = "", s1 = "";
						if (s.length() > 1)
							{
							s0 = GUtil.getTokens (s, '`');
							if (s0.length == 1)
								{
								s2 = s0[0].substring (0, 1);
								s3 = s0[0].substring (1);
								s = s2;
								}
							if (s0.length == 2)
								{
								s2 = s0[0];
								s3 = s0[1];
								s = s2;
								}
							if (s0.length == 3)
								{
								s1 = s0[0];
								s2 = s0[1];
								s3 = s0[2];
								s = s2;
								}
							}
						int		k = (int) GUtil.str2num(s);
						zz = iw = 0;
						if (s1.length() > 0)
							{
							try	{
								if (applyColor)
									{
									if (frontColor != null && frontColor[lc.index_] != null)
										fc = frontColor[lc.index_];
									else if (lc.color_ != null && row != highLight_)
										fc = lc.color_;
									if (fc != null)
										gg.setColor (fc);
									}
								}
							catch (Exception e) { System.out.println (s); }
							gg.drawString (s1, xx, y);
							gg.setColor (colorsave);
							zz = fm_.stringWidth (s1);
							}
						if (k >= 0)
							{
							Image	img = lc.ims_[k];
							iw = img.getWidth (this);
							if (lc.fit_)
								{
								gg.drawImage (lc.ims_[k], xx+zz, y-yAdjust_+3, yAdjust_, yAdjust_, this);
								}
							else
								gg.drawImage (lc.ims_[k], xx+zz, y-yAdjust_+3, this);
							}
						if (s3.length() > 0)
							{
							try	{
								if (applyColor)
									{
									if (frontColor != null && frontColor[lc.index_] != null)
										fc = frontColor[lc.index_];
									else if (lc.color_ != null && row != highLight_)
										fc = lc.color_;
									if (fc != null)
										gg.setColor (fc);
									}
								}
							catch (Exception e) { System.out.println (s); }
							gg.drawString (s3, zz + xx + iw, y);
							gg.setColor (colorsave);
							}
						}
					xx += lc.width_;
					continue;
					}
				catch (Exception e)
					{ }
				}
			xOffset = 2;
			try
				{ w = fm.stringWidth (s); }
			catch (Exception e)
				{
				s = "";
				w = 0;
				}
			if (!fHead)
				{
				if (w > lc.width_)
					s = s.substring (0, G.chopData (fm, s, lc.width_-1));
				else
					{
					// Alignment 2 keeps the 2-pixel left offset, alignment 3 right-aligns with a
					// 5-pixel margin, and any other value centers; a cut-off string keeps the left
					// offset.
					if (lc.align_ == 2)
						;
					else if (lc.align_ == 3)
						xOffset = lc.width_ - w - 5;
					else
						xOffset = (lc.width_ - w)/2;
					}
				}
			try	{
				if (applyColor)
					{
					// A color from the color panel wins; otherwise the column color applies,
					// except on the highlighted row.
					if (frontColor != null && frontColor[lc.index_] != null)
						fc = frontColor[lc.index_];
					else if (lc.color_ != null && row != highLight_)
						fc = lc.color_;
					if (fc != null)
						gg.setColor (fc);
					}
				}
			catch (Exception e) { System.out.println (s); }
			gg.drawString (s, xx+xOffset, y);
			if (fc != null)
				gg.setColor (colorsave);
			xx += lc.width_;
			}
		if (fHead)
			{
			gg.setFont (fontsave);
			if (row != highLight_)
				gg.setColor (colorsave);
			}
		return;
		}
	gg.drawString (text[0], x, y);
	}
/**
 * Unit steps move 8 pixels, block steps move one visible width, and dragging the thumb takes the
 * bar's value. The upper clamp runs before the lower one, so content narrower than the view ends
 * at xStart_ 0.
 */
public	void adjustmentValueChanged (AdjustmentEvent e)
{
	if (e.getSource () == hScroll_)
		{
		switch (e.getAdjustmentType())
			{
			case AdjustmentEvent.UNIT_INCREMENT:
				xStart_ += 8;
				fixit (hScroll_);
				 break;
			case AdjustmentEvent.UNIT_DECREMENT:
				xStart_ -= 8;
				fixit (hScroll_);
				break;
			case AdjustmentEvent.BLOCK_DECREMENT:
				xStart_ -= cxVisible_;
				fixit (hScroll_);
				break;
			case AdjustmentEvent.BLOCK_INCREMENT:
				xStart_ += cxVisible_;
				fixit (hScroll_);
				break;
			case AdjustmentEvent.TRACK:
				xStart_ = hScroll_.getValue();
				break;
			default:
				break;
			}
		int max = colCum_[colsCount_-1] - cxVisible_;
		if (xStart_ > max)
			xStart_ = max;
		if (xStart_ < 0)
			xStart_ = 0;
		super.repaint();
		}
	else
		super.adjustmentValueChanged (e);
	}
/**
 * The visible width leaves out the vertical scrollbar; the bar is shown and enabled only when the
 * columns are wider than that and the list is enabled.
 */
protected	boolean	setHScroll(int cx, int cy)
{	// returns whether the horizontal scrollbar is shown
	if (colsCount_ == 0)
		return false;
	cxVisible_ = cx - VSCROLLCX;
	hScroll_.setBlockIncrement (cxVisible_);
	hScroll_.setValues (xStart_, cxVisible_, 0, colCum_[colsCount_-1]);
	hScroll_.setVisibleAmount (cxVisible_);
	boolean	ena;
	hVis_ = ena = cxVisible_ < colCum_[colsCount_-1] && isEnabled();
	hScroll_.setEnabled (ena);
	hScroll_.setVisible (ena);
	if (ena)
		hScroll_.setBounds (2, cy-VSCROLLCX, cx-2-VSCROLLCX, VSCROLLCX);
	return ena;
	}
/**
 * The entry row is added at the end with control_ as its object, which is how findNewLine
 * recognizes it.
 */
public void setNewLine(boolean b)
{
	int		index = findNewLine ();
	if (b && index == -1)
		{
		this.add (GXCoreBase.ENTRY_, control_);
		fInit_ = true;
		}
	else if (!b && index != -1)
		{
		items_.removeElementAt (index);
		fInit_ = false;
		}
	fNewLine_ = b;
	}
private	int findNewLine()
{	// is it a newline item? Assuming its the last index, the object reference better be equal to control_!
	try
		{
		int		i = items_.size()-1;
		GXListItem li = (GXListItem) items_.elementAt (i);
		if (li.obj_ != control_)
			i = -1;
		return i;
		}
	catch (Exception e) { }
	return -1;
	}
/**
 * The new-line entry row survives clearing and is added back after the base clears the items.
 */
public void removeAll()
{
	GXListItem	li = null;
	int		index = findNewLine ();
	if (index != -1)
		li = (GXListItem) items_.elementAt (index);
	super.removeAll();
	if (li != null)
		add (li.s_, li.obj_);
	}
protected void deselect(int index)
{
	super.deselect (index);
	}
/**
 * In Shift mode, moving the highlight also moves the anchor.
 */
protected void deselect(int index, int newHighLight)
{
	super.deselect (index, newHighLight);
	if (type_ == 1 && mode_ == SHIFT)
		anchor_ = newHighLight;
	}
public void keyPressed(KeyEvent e)
{
	// Keyboard input clears the scrollbar flag, so selections made by key still send change
	// messages.
	fSBPressed_ = false;
	super.keyPressed(e);
	}
}
