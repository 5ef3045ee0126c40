/*
 * A single-line text field that paints its own text, caret and selection, scrolled sideways by
 * xstart_ so the caret stays in view, and can draw every character as one echo character.
 * setTextEx and getTextEx convert between raw values and the masked form when the item has a mask,
 * and setTextEx places the caret where the masking reports. Mouse handlers store each event in
 * G.event_ and keep the pointer, in parent coordinates, in op_.mouseCurrent_. Number and date
 * items select all their text on mouse release. addNotify must run before any mouse event, since
 * op_ is only set there.
 */
package exc.gx;

import exc.com.GUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;

public class GXTextField extends GXTextComponent {

	private   GPanel		op_			=	null;
	private   boolean		fBlockMouseMove_ = false;
	private   char			echo_	 	=	0;

	public GXTextField(String sz) {
		super(sz);
		addMouseListener(this);
		addMouseMotionListener(this);
		type_	=	0;
	}
	/**
	 * Requires the parent to be a GXPanelCanvas; op_ is taken from its control_ and is
	 * dereferenced by the mouse handlers.
	 */
	public final void addNotify() {
		super.addNotify();
		op_ = ((GXPanelCanvas) getParent()).control_;
	}
	public final void mouseExited(MouseEvent e) {
		G.event_ = e;
		G.startTip(false);
		op_.mouseCurrent_.setLocation(-1, -1);
		super.mouseExited(e);
	}
	public final void mouseEntered(MouseEvent e) {
		G.event_ = e;
		G.setTipWatcher(op_);
		G.startTip(false);
		// Makes mouseMoved skip its tip handling for the first move after entry, then clear the
		// flag.
		fBlockMouseMove_	=	true;
		super.mouseEntered(e);
	}
	public final void mouseReleased(MouseEvent e) {
		G.event_ = e;
		selectData(false);
		super.mouseReleased(e);
	}
	public final void mouseMoved(MouseEvent e) {
		G.event_ = e;
		if (fBlockMouseMove_ != true) {
			G.mouseMoved(this, e);
			G.setFlyOff(true);

			// translate into the parent's coordinates
			e.translatePoint(getLocation().x, getLocation().y);

			G.startTip(true);
			// translatePoint changes e itself, so mouseCurrent_ and super.mouseMoved both get
			// parent coordinates.
			op_.mouseCurrent_.setLocation(e.getX(), e.getY());
		} else {
			fBlockMouseMove_ = false;
		}
		super.mouseMoved(e);
	}
	public final void selectAll() {
		// A minSels_ of -1 selects the whole text; any other value selects only minSels_ to
		// maxSels_.
		if (minSels_ == -1) {
			super.selectAll();
		} else {
			super.select(minSels_, maxSels_);
		}
	}
	/**
	 * mouseReleased passes false, so only number and date items change their selection on release.
	 */
	protected final void selectData(boolean fForce) {
		switch (item_.type_) {
		case G.ITEM_NUMBER:
			selectAll();
			break;
		case G.ITEM_DATE:
			selectAll();
			break;
		default:
			if (fForce) {
				selectAll();
			}
			break;
		}
	}
	/**
	 * Returns -1 with no item or no mask, otherwise the caret index that getTextFull writes into
	 * pi. A failing setCaretPosition is ignored and the index is still returned.
	 */
	protected final int setTextEx(String s) {
		int pos = -1;
		if (item_ == null) return pos;
		if (item_.szMask_ != null) {
			int[] pi = new int[1];
			s = getTextFull(s, item_.szMask_, item_.szPicture_, pi);
			pos = pi[0];
		}
		super.setText(s);
		if (pos >= 0) {
			try {
				setCaretPosition(pos);	
			} catch (Exception e) {}
		}
		return pos;
	}
	protected final String getTextEx() {
		String s = super.getText();
		// Unlike setTextEx, this needs item_ to be non-null.
		if (item_.szMask_ != null) {
			s = getTextRaw(s, item_.szMask_);
		}
		return s;
	}
	protected void drawIt(Graphics g) {
		int cx, cy, cyy, xxx, cxText, cxx;
		String s = null, s1 = null, text;

		g.setFont(item_.font_);
		FontMetrics fntMetrics = fm_ = g.getFontMetrics();
		Dimension size = getSize();
		int yChar = fntMetrics.getAscent();
		cx = size.width - 1;
		cy = size.height - 1;

		drawBackground(g, cx, cy);
		g.setColor(item_.enable_ ? item_.frontColor_ : Color.black);
		cx -= 5;

		// draw (possibly chopped) text
		String szText = text_;
		// Measurement and drawing both use the echoed string, so widths match what is shown.
		if (echo_ != 0) {
			char[] ca = new char[szText.length()];
			GUtil.charFill(ca, echo_);
			szText = new String(ca);
		}
		try {
			s = szText.substring(xstart_);
		} catch (Exception e) {
			// An xstart_ past the end of the text makes substring throw, so scrolling resets to
			// the start.
			xstart_	=	0;
			s	=	"";	
		}
		// a is the caret clamped to at least xstart_, so s1 is the visible text left of the caret.
		int a = (caret_ >= xstart_ ? caret_ : xstart_);
		try {
			s1 = szText.substring(xstart_, a);
		} catch (Exception e) {
			caret_	=	0;
			a = 0;
			xstart_ =	0;
			s1	=	"";	
		}
		cxText = stringWidth(s1);
	
		cxx = cx - 8;
		displayed_ = s;
		item_.chop_ = stringWidth(szText) > cxx;
		// Walks back from the caret summing character widths until they pass cxx, then scrolls by
		// i. With cxx 50 and eight 10-pixel characters, the sum first passes 50 at i = 2, so
		// xstart_ grows by 2.
		if (cxText > cxx) {
			char[] ca = s1.toCharArray();
			int sum = 0;
			int i;
			for (i = ca.length - 1; i >= 0; --i) {
				sum += charWidth(ca[i]);
				if (sum > cxx) break;
			}
			if (i > 0) {
				s = s.substring(i);
				xstart_ +=	i;	
			}
			displayed_ = s.substring(0, chopData(fntMetrics, s, cxx));
		}

		// draw caret
		cyy = (cy + yChar) / 2;
		xxx = 5;
		// With the width 101, cx is 95; a 40-pixel text gives xxx = 5 - 6 + 95 - 40 = 54, and adj
		// = 49 shifts the caret and the selection the same way.
		if (item_.justify_ == G.RIGHT) {
			cxText = stringWidth(displayed_);
			xxx += (-6 + cx - cxText);
		}
		g.drawString(s, xxx, cyy);
		g.setColor(Color.black);
		// Recomputed because xstart_ may have moved above.
		s1 = szText.substring(xstart_, a);
		int xcaret = stringWidth(s1);
		int adj = xxx - 5;
		xcaret += adj;		
		if (item_.gotFocus_) {
			g.drawLine(xcaret + 5 - 1, cyy - yChar, xcaret + 5 - 1, cyy);
			g.drawLine(xcaret + 5, cyy - yChar, xcaret + 5, cyy);
		}
		// draw (possibly chopped) selection
		if (minSel_ != maxSel_) {
			int len = s.length();
			int min = minSel_ - xstart_;
			if (min < 0)	min = 0;
			if (min > len)	min = len;
			int max = maxSel_ - xstart_;
			if (max > s.length()) max = s.length();
			if (max < min) max = min;
			int st = stringWidth(s.substring(0, min));
			String hitext = null;
			hitext = s.substring(min, max);
			int w = stringWidth(hitext);
			g.setColor(SystemColor.textHighlight);
			g.fillRect(5 + st + adj, cyy - yChar, w, yChar + 2);
			g.setColor(SystemColor.textHighlightText);
			g.drawString(hitext, st + 5 + adj, cyy);
		}
		drawBorder(g, cx + 5, cy);
	}
	
	/**
	 * A value of 0 turns echoing off, since drawIt only echoes when echo_ is not 0.
	 */
	public void setEchoChar(char c) {
		echo_	=	c;	
	}

}
