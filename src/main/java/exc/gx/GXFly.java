package exc.gx;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import javax.swing.SwingUtilities;

/****************************************************************************
** GXFly - %word=GXFly
**
**		A Component designed to hold word wrapped text with a word balloon
*****************************************************************************/
class GXFly extends Canvas
{
	/** set.. */
	private static final int cxOffset_ = 5;
	private static final int cyOffset_ = 5;
	private static final int cyMargin_ = 5;
	private static final int cxMargin_ = 5;
	private static final int maxLines_ = 10;

	/** attributes */
	private static Image imHandUp_ = null;
	private static Image imHandDown_ = null;
	private int cxImage_ = 0;
	private int cyImage_ = 0;
	private Color textColor_ = Color.black;
	private int x_, y_;					// fly-off location
	private int cx_, cy_;				// fly-off size
	private boolean fMouseMove_ = true;
	private String[] sa_ = null;
	private Image im_ = null;
	private boolean fImageMove_ = false;	// a temporary hack - hand moves hand_gif 3 pixels
	private boolean hasNL_;
	private int[] cxa_ = new int[1];	// used to capture cx of longest string for word wrap

	/**
	**	setVisible
	**		Override the standard 'setVisible' method so we can force repaints
	**		on the label when it is being made visible.
	**
	**		However, if we're already set visible, just ignore this - since
	**		we'll get unwanted repaints when simply moving the cursor around
	**		a window (simply changing bounds don't hide/show the label)...
	**
	**	NOTE:	Word balloon is created, sized, etc., then made visible.
	*/
	public final void setVisible(boolean v)
	{
		// Calls that leave visibility unchanged return early, so moving an already visible balloon
		// triggers no repaint.
		if (v == isVisible()) return;
		super.setVisible(v);
		if (v) repaint();
	}

	GXFly() { enableEvents(AWTEvent.MOUSE_EVENT_MASK); }

	/** A press on the balloon goes on to the panel under it (the item there, as if uncovered). */
	protected final void processMouseEvent(MouseEvent e)
	{
		Container p = getParent();
		if (p != null) p.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, p));
	}

	/** setForeground
	**		records the new foreground color, but doesn't force any repaints.
	**
	*/
	public final void setForeground(Color c) { textColor_ = c; }

	/*
	** getRectangle
	**		returns the bounding rectangle of this object
	*/
	protected final Rectangle getRectangle()
	{
		return (getBounds());
	}

	/*
	** paint
	**		word balloon painting method
	*/
	public final void paint(Graphics g)
	{
		g.setFont(G.DEFAULT_FONT);			// ensure our default font is valid
		g.setColor(Color.black);
		g.drawRect(1,1,cx_,cy_);
		g.drawRect(2,2,cx_,cy_);
		g.setColor(Color.white);
		g.fillRect(0,0,cx_,cy_);
		g.setColor(Color.black);
		g.drawRect(0,0,cx_,cy_);
		g.setColor(textColor_);					// draw the text
		FontMetrics fm = g.getFontMetrics();
		int cyOneLine = fm.getAscent();
		int fudge = 1;
		int xTextStart = 1;						// subtle offset
		if (im_ != null) {
			// The image sits 5 pixels from the left edge, centred vertically, and raised 3 pixels
			// when fImageMove_ is set.
			g.drawImage(im_,5,(cy_-cyImage_)/2-(fImageMove_?3:0),this);
			xTextStart = 5+cxImage_;
		}
		int cxTextArea = cx_-xTextStart;
		// The text block is centred vertically and lifted 1 pixel. For example, cy_=40, ascent 10
		// and 2 lines give a start of 9 and baselines at 19 and 29.
		int yTextStart = (cy_-cyOneLine*sa_.length)/2-fudge;
		for (int i=0; i < sa_.length && i<maxLines_; i++) {
			String s = sa_[i].trim();
			// don't center when we add a new-line
			g.drawString(s,xTextStart+(hasNL_ ? (4) : (cxTextArea-fm.stringWidth(s))/2),yTextStart+cyOneLine*(i+1));
		}
		g.dispose();
	}

	/**
	**	setMouseMove
	**		Allow us to pretend that the mouse is always moving so the word balloon will be displayed
	**		without having to move the mouse.
	*/
	protected final void setMouseMove(boolean b) { fMouseMove_ =  b; }

	/** getMouseMove
	**		return current mouse move state
	**
	*/
	protected final boolean getMouseMove() { return (fMouseMove_); }

	/**
	**	setFly
	**		Sets up the Fly object. The location
	**		of the flyoff is relative to the passed window and the tip text will appear.
	*/
	protected final void setFly(Component c, int x, int y, int cy, String tipText, boolean fUseHand, Image im)
	{
		x_ = x; y_ = y;
		int cyTarget = cy;				// pull down case
		im_ = im;
		if (im == null && fUseHand) {
			// The hand images are static, loaded once and shared by every balloon.
			if (imHandUp_ == null) {
				imHandUp_ = G.getImage("rhandu.gif");
				imHandDown_ = G.getImage("rhandd.gif");
			}
			im_ = imHandUp_;
		}
		else fUseHand = false;
		if (im_ != null) {
			cxImage_ = im_.getWidth(this);
			cyImage_ = im_.getHeight(this);
		}
		FontMetrics fm = getFontMetrics(G.DEFAULT_FONT);
		Dimension cxcy = c.getSize();
		int k = tipText.indexOf('|');
		hasNL_ = (k != -1);
		// The wrap width is the distance from x to the container's right edge.
		int cxMax = Math.abs(cxcy.width-x);
		sa_ = G.wordWrap(tipText,fm,cxMax,cxa_);	// get the text
		// Text past maxLines_ lines is dropped.
		if (sa_.length > maxLines_) {
			String[] sa = new String[maxLines_];
			System.arraycopy(sa_,0,sa,0,maxLines_);
			sa_ = sa;
		}
		// wordWrap reports the widest line through cxa_[0].
		cx_ = cxa_[0];							// the longest string
		cx_ += 2*cxMargin_;						// add margins
		cy_ = sa_.length*fm.getAscent()+2*cyMargin_;
		if (im_ != null) {
			cx_ += cxImage_+cxOffset_;			// add width for image
			cy_ = Math.max(2*cyMargin_+cyImage_,cy_);
		}
		// x is clamped to stay 5 pixels inside both edges. The left bound wins when the balloon is
		// wider than the container. For example, width 400, cx_=100 and x=350 give min(355, 295) =
		// 295.
		int xx = Math.max(cxOffset_,Math.min(x_+cxOffset_,cxcy.width-cx_-cxOffset_));
		int yy = y_+cyOffset_;					// default PUSHDOWN CASE
		// If the balloon would run past the bottom, it goes above the target and skips cyTarget.
		// The hand then switches to the pointing-down image.
		if (y_+cyOffset_+cy_ > cxcy.height) {
			yy = y_-cyTarget-cy_-cyOffset_;
			if (fUseHand)
				im_ = imHandDown_;
		}
		x_ = xx; y_ = yy;
		// The extra 3 pixels leave room for the offset border rectangles drawn at 1 and 2.
		setBounds(x_,y_,cx_+3,cy_+3);
		((Container)c).add(this,0);
	}
}
