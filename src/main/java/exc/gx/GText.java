package exc.gx;

import exc.com.GField;
import exc.com.GUtil;
import exc.com.GVector;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * Static text label. It becomes a clickable item only when its text holds hotspot markup. Until
 * then it stays disabled, protected and out of the tab order.
 */
public class GText extends GXBaseInput
	{
	private int borderThickness_ = 1;
	private GVector hotspots_ = null;
	private boolean fWasCxZero_ = false;
	private int borderStyle_ = -1;

	public GText()
		{
		this("");
		}

	public GText(String text)
		{
		super(G.ITEM_TEXT, null);
		initGText(null, text, -1);
		}

	public GText(GField df)
		{
		super(G.ITEM_TEXT, df);
		initGText(df, null, -1);
		}

	public GText(GField df, int align)
		{
		super(G.ITEM_TEXT, df);
		initGText(df, null, align);
		}

	public GText(String text, int align)
		{
		super(G.ITEM_TEXT, null);
		initGText(null, text, align);
		}

	/**
	 * Explicit text wins over the field's text. An align of -1 keeps the inherited alignment.
	 */
	private void initGText(GField df, String text, int align)
		{
		String s = null;
		if (text != null)
			s = text;
		else if (df != null) s = df.getText();
		if (s != null) super.setText(s);
		setTabable(false);
		setEnabled(false);
		setProtect(true);
		setTabClick(false);
		colorBorder_ = Color.gray;
		if (align != -1) align_ = align;
		}

	/**
	 * Show a simple border for this item
	 *
	 * @param c
	 *            The colour of the border.
	 */
	public final void setBorder(Color c)
		{
		colorBorder_ = c;
		// Turns on style 1 only if no style was chosen yet, so an earlier setBorderStyle call is
		// kept.
		if (borderStyle_ == -1) borderStyle_ = G.LINE;
		}

	public final void setBorderStyle(int style)
		{
		borderStyle_ = style;
		if (style == G.ETCHIN || style == G.ETCHOUT)
			{
			// Styles 2 and 3 get a thickness of 2 unless the thickness was already changed from
			// the default 1.
			if (borderThickness_ == 1) borderThickness_ = 2;
			}
		if (colorBorder_ == null) colorBorder_ = Color.black;
		}

	/**
	 * Set the thickness of the border around this object
	 *
	 * @param style
	 *            The width of the border
	 */
	public final void setBorderThickness(int style)
		{
		borderThickness_ = style;
		}

	public void itemAdded(GPanel op)
		{
		// Remembers whether the width was left automatic, because parseText grows cx. setText then
		// resets it so the width follows the new text.
		fWasCxZero_ = (cx == 0);
		// Parsing runs first so cx and cy are known before the base class handles the item.
		// Hotspot x positions are fixed only afterwards.
		parseText(op);
		super.itemAdded(op);
		recalcHotspots();
		}

	private final void recalcHotspots()
		{
		// Plain text has nothing to position.
		if (hotspots_ == null) return;

		//
		// Fix xOffsets and x values for hotspots
		//
        Graphics g = getPanel().getGraphics();
		g.setFont(font_);
		FontMetrics fm = g.getFontMetrics();
		g.dispose();

		// Each rect x is the text start plus the offset found at parse time. For example, a start
		// of 50 and an xoff_ of 30 give 80. Only x is updated; y keeps its parse-time value.
		int xx = getXPosition() + getXOffset(fm);
		int count = hotspots_.size();
		for(int i = 0; i < count; i++)
			{
			HotSpot hotspot = (HotSpot) hotspots_.elementAt(i);

			//
			// Caculate offset based on cumulative widths of
			// previous hotspots
			//
			hotspot.rect_.x = hotspot.xoff_ + xx;
			}
		}

	/*
	 * Get the x-coordinate of the start of this object based upon the justification
	 */
	private final int getXPosition()
		{
		int xx = x;
		if (align_ == 2)
			{
			// Example: x=200 and cx=80 give a start of 118.
			xx = x - cx - 2;
			}
		return (xx);
		}

	public final int getCursor(int x, int y)
		{
		// Shows the hand cursor only over hotspots that findHotSpot accepts, which means codes N
		// and L.
		return (hotspots_ != null &&
			null != findHotSpot(x, y) ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR);
		}

	/**
	 * Set the value of this object.
	 *
	 * @param text
	 *            The user visible string or object name.
	 */
	public final void setText(String text)
		{
		super.setText(text);

		if (hotspots_ != null)
			{
			hotspots_.removeAllElements();
			hotspots_ = null;
			}

		//
		// If the size was set to zero initially, override this later
		//
		if (fWasCxZero_) cx = 0;

        GPanel op = getGPanel();
		// Before the item is on a panel, parsing waits for itemAdded.
		if (op != null)
			{
			parseText(op);
			recalcHotspots();
			}
		}

	private final void parseText(GPanel c)
		{
        Graphics g = c.getPanel().getGraphics();
		// Without a graphics context the hotspots and size are left unchanged.
		if (g == null) return;
		g.setFont(font_);
		FontMetrics fm = g.getFontMetrics();
		int yChar = fm.getAscent();
		g.dispose();

		String text = getText_();
		// The default height is the font height, but never less than 19.
		if (cy == 0) cy = Math.max(fm.getHeight(), 19);

		//
		// A "<C>" tag (a single character between brackets)
		// means this text has hotspots.
		//
		// The format for every hotspot is:
		//   <C>msg/text</C>
		// where C is the hotspot code letter (used for color
		// decisions) and msg is the command message to be
		// triggered by this hotspot. Plain text may appear
		// between hotspots.
		//
		int i = text.indexOf("<");
		// Only a tag of exactly three characters, like "<N>", starts hotspot parsing. All hotspots
		// take this first tag's letter.
		if (i != -1 && text.length() > i + 2 &&
			text.charAt(i + 2) == '>')
			{
			char code = text.charAt(i + 1); // hotspot code letter
			hotspots_ = new GVector();
			int j = 0;
			int msg = 0; // hotspot msg token to trigger from this hotspot
			int start = 0; // starting point for analyzing hotspots
			int cumx = 0; // cumulative width of text in hotspot
			StringBuffer newText = new StringBuffer(text.length());
			while(true)
				{
				//
                // Look ahead for the closing hotspot tag "</"
				//
                j = text.indexOf("</", start);
				// A missing closing tag gives -1 here. i then moves to the end and j equals i, so
				// the rest is kept as plain text and the loop ends.
				if (j == -1) i = text.length();
				j = Math.max(i, j);

				//
				// Add the text up to the start of the hotspot
				// to the regular text
				//
				String s1 = text.substring(start, i);
				// Plain runs are stored as hotspots with code ' ' and msg -1, so drawing walks a
				// single list. They never match findHotSpot.
				if (s1.length() > 0)
					{
					int xx = cumx;
					int cxx = fm.stringWidth(s1);
					HotSpot hotspot =
						new HotSpot(' ', -1, s1,
						new Rectangle(xx, y, cxx, cy));
					hotspots_.addElement(hotspot);
					cumx += cxx;
					newText.append(s1);
					}

				//
				// If we are on the last hotspot, or a
				// closing hotspot could not be found,
				// break out of this loop
				//
				if (i == j) break;
				// For "See <N>12/Help</N> now", i=4 and the '/' is at 9, so msg is 12, the hotspot
				// text is "Help" and j=14.
				int endNum = text.indexOf('/', i + 3);
				if (endNum == -1) break;
				msg = (int) GUtil.str2num(text.substring(i + 3, endNum));

				//
				// Commands with a 0 command message are invalid, so bail
				//
				if (msg == 0) break;

				//
				// We have a hotspot
				//
				s1 = text.substring(endNum + 1, j);
				if (s1.length() > 0)
					{
					int xx = cumx;
					int cxx = fm.stringWidth(s1);
					HotSpot hotspot =
						new HotSpot(code, msg, s1,
						new Rectangle(xx, y, cxx, cy));
					hotspots_.addElement(hotspot);
					cumx += cxx;
					newText.append(s1);
					}

				//
				// Look for another hotspot. If we don't find
				// one, the rest is plain text
				//
				start = j + 4;
				i = text.indexOf("<", start);
				if (i == -1 || text.length() <= i + 2 ||
					text.charAt(i + 2) != '>')
					{
					// Setting i to the text length makes the next pass keep the remainder as plain
					// text and stop.
					i = text.length(); // done
					}
				}
			text = new String(newText);
			// The base setText is called so the stripped text does not discard the hotspots and
			// parse again.
			super.setText(text);
			}

		// The width only grows here. setText resets it when it was automatic.
		cx = Math.max(cx, fm.stringWidth(text));
		setEnabled(hotspots_ != null);
		}

	public final boolean handleMouseEvent(Object o, MouseEvent e)
		{
		HotSpot hotspot = null;
		if (hotspots_ != null &&
			e.getID() == MouseEvent.MOUSE_RELEASED)
			{
			//
			// Search through all hotspots to see
			// if the mouse was clicked on
			//
			hotspot = findHotSpot(e.getX(), e.getY());
			// Plain-text segments carry msg -1 and never send a message.
			if (hotspot != null && hotspot.msg_ != -1)
				{
				thePan_.onChange(
					hotspot.msg_, "", "", null);
				return (true);
				}
			}
		return (false);
		}

	protected void layoutItem(int ncx, int ncy, int ocx, int ocy)
		{
		super.layoutItem(ncx, ncy, ocx, ocy);

		//
		// Must recalc all hotspots when the panel resizes
		//
		recalcHotspots();
		}

	/**
	 * Find the hotspot that contains this point
	 *
	 * @return HotSpot The hotspot found. If not found, return null
	 */
	private final HotSpot findHotSpot(int x, int y)
		{
		//
		// Search through all hotspots to see
		// if the mouse was clicked on
		//
		int count = hotspots_.size();
		for(int i = 0; i < count; i++)
			{
			HotSpot hotspot = (HotSpot) hotspots_.elementAt(i);
			char c = hotspot.code_;
			// Only codes N and L are clickable. Other codes are still drawn and underlined but
			// ignore clicks.
			if ((c == 'N' || c == 'L') &&
				hotspot.rect_.contains(x, y)) return (hotspot);
			}
		return (null);
		}

	protected final boolean contains(int ex, int ey)
		{
		boolean rc = false;
		if (align_ == 3)
			{
			rc = super.contains(ex, ey);
			}
		else if (ex <= x && ex >= x - cx &&
			ey >= y && ey <= y + cy) rc = true;
		return (rc);
		}

	/**
	 * Get the x-axis offset of the text from the start of the object.
	 * Used to left/right justify the text in the object (or center
	 * it)
	 */
	private final int getXOffset(FontMetrics fm)
		{
		// Justify 2 keeps a fixed 2-pixel indent. Justify 3 puts the text flush at the far edge, 2
		// pixels further in when there is a border. Anything else centers the text. For cx=100 and
		// a text width of 60, that gives 40 (38 with a border) or 20.
		int xOffset = 2;
		if (justify_ != G.LEFT)
			{
			int w = fm.stringWidth(getText_());
			if (justify_ == G.RIGHT)
				{
				xOffset = cx - w;
				if (borderStyle_ != -1) xOffset -= 2;
				}
			else xOffset = (cx - w) / 2;
			}
		return (xOffset);
		}

	public boolean isProtected()
		{
		return (hotspots_ == null);
		}

	public final void drawIt(Graphics g, boolean fFocus)
		{
		super.drawIt(g, fFocus);
		g.setFont(font_);
		FontMetrics fm = g.getFontMetrics();
		int yChar = fm.getAscent();

		int xx = getXPosition();
		int pcx = getGPanel().cx;
		int dcx = cx;
		// Clips to the panel and leaves 4 pixels. A panel width of 300, xx=250 and cx=80 give 46.
		if (xx + dcx > pcx) dcx = pcx - xx - 4;
		if (backColor_ != null)
			{
			g.setColor(backColor_);
			g.fillRect(xx - 1, y, dcx + 2, cy);
			}
		if (borderStyle_ != -1) G.drawBorder(borderStyle_, g,
			xx, y, dcx, cy, colorBorder_, borderThickness_);
		String s = getText_();
		if (s.length() > 0)
			{
			int xOffset = getXOffset(fm);
			// Centers the baseline vertically: cy=20 and an ascent of 12 give y+16. Style 4 raises
			// it by one pixel.
			int y1 = y + (cy + yChar) / 2 -
				(borderStyle_ == G.RAISED ? 1 : 0);
			if (hotspots_ != null)
				{
                HotSpot hotspot = null;
                int count = hotspots_.size();
                int cumx = 0;
                int cxx = 0;
                int x1 = 0;
                // Drawing uses running widths rather than rect_.x, so it does not depend on
                // recalcHotspots.
                int x2 = xx + xOffset;
				for(int i = 0; i < count; i++)
					{
					x1 = x2 + cumx;
                    hotspot = (HotSpot) hotspots_.elementAt(i);
                    g.setColor((hotspot.code_ != 'L') ? frontColor_ : Color.blue);
                    g.drawString(hotspot.text_, x1, y1 - 1);
                    if (hotspot.msg_ != -1)
                        {
                        // The text is drawn one pixel above y1, so the underline sits just below
                        // the glyphs.
                        g.drawLine(x1, y1, x1 + hotspot.rect_.width, y1);
                        }
                    cumx += hotspot.rect_.width;
					}
				}
			else
				{
				g.setColor(frontColor_);
				// Plain text is cut to the room left in the panel.
				s = chopText(fm, getGPanel().cx - (xx + xOffset), s);
				g.drawString(s, xx + xOffset, y1 - 1);
				}
			}
		}

	private String chopText(FontMetrics fm, int w, String text)
		{
		// With a negative width even the empty string would not fit, and substring(0, -1) would
		// throw.
		if (w < 0) w = 0;

		//
		// Chop down text to meet width
		//
		String s;
		// Stops at the empty string at the latest, since its width of 0 is never above w.
		for(s = text; fm.stringWidth(s) > w;
			s = s.substring(0, s.length() - 1)) ;

		//
		// See if we had to chop the text. If so,
		// concatenate ellipses to the end to indicate
        // that the text is longer than can be displayed
		//
		if (s != text)
			{
			StringBuffer sb = new StringBuffer();
			w = Math.max(0, s.length() - 3);
			sb.append(s.substring(0, w));
			sb.append("...");
			s = new String(sb);
			// The full text goes into the tool tip when the shown text is cut.
			setTipText(text);
			}
		return (s);
		}

	/**
	 * Hotspot class.
	 */
	class HotSpot
		{
		protected char code_;
		protected int msg_ = -1;
		protected String text_ = null;
		protected Rectangle rect_ = null;
		protected int xoff_;

		public HotSpot(char code, int msg, String text, Rectangle rect)
			{
			code_ = code;
			msg_ = msg;
			rect_ = rect;
			text_ = text;
			xoff_ = rect.x;
			}
		}
	}
