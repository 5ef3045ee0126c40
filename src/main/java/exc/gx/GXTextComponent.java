package exc.gx;

import exc.com.GUtil;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Hand-drawn one-line editor: text_, caret_, selection minSel_..maxSel_ and horizontal scroll
 * xstart_. It edits for the GXBaseEntry in item_. With a mask (item_.szMask_) text_ always holds
 * the full display text: 'P' positions show the picture character and are skipped while typing,
 * the other positions are data (N n 9 # digit, A a letter, X x any character).
 * Number fields take digits, '.' and '-' only.
 * Keys are edited in processKeyEvent after the key listeners (the panel's, which hand the key to
 * the focus item) ran, and only when the item passed the key on and nobody consumed it.
 */
public abstract class GXTextComponent extends Canvas
	implements MouseListener, MouseMotionListener, KeyListener, FocusListener {

	private static final String DIGIT = "Nn9#";
	private static final String ALPHA = "Aa";
	private static final String ANY = "Xx";

	protected GXBaseEntry item_ = null;
	protected int type_ = 0;
	protected String text_ = "";
	protected String displayed_ = "";
	protected int caret_ = 0;
	protected int xstart_ = 0;
	protected int minSel_ = 0, maxSel_ = 0;
	/** selection that selectAll uses instead of the whole text; -1 = none */
	protected int minSels_ = -1, maxSels_ = -1;
	protected FontMetrics fm_ = null;

	private int anchor_ = 0;
	private Image buf_ = null;
	private boolean focusPending_ = false;

	public GXTextComponent(String s) {
		text_ = s == null ? "" : s;
		addFocusListener(this);
		enableEvents(AWTEvent.KEY_EVENT_MASK);
		// Tab must reach the panel's key listener.
		setFocusTraversalKeysEnabled(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
	}

	protected abstract void drawIt(Graphics g);

	public void setItem(GXBaseEntry it) {
		item_ = it;
		fm_ = null;
		minSels_ = it.minSel_;
		maxSels_ = it.maxSel_;
		xstart_ = 0;
	}

	// MASKS ///////////////////////////////////////////////////////////////////////////
	static boolean isData(char m) {
		return DIGIT.indexOf(m) != -1 || ALPHA.indexOf(m) != -1 || ANY.indexOf(m) != -1;
	}

	private static boolean accepts(char m, char c) {
		if (DIGIT.indexOf(m) != -1) return Character.isDigit(c);
		if (ALPHA.indexOf(m) != -1) return Character.isLetter(c);
		return true;
	}

	/**
	 * Number of data positions of a mask, which is the length of its raw text.
	 */
	public static int length(char[] mask) {
		int n = 0;
		for (int i = 0; i < mask.length; i++)
			if (isData(mask[i])) n++;
		return n;
	}

	/**
	 * Merges raw text into the mask. Literal characters already present in s at their place are
	 * taken over, so formatted text gives the same result. pos[0] gets the position after the last
	 * data character placed.
	 */
	public static String getTextFull(String s, char[] mask, char[] pic, int[] pos) {
		StringBuffer sb = new StringBuffer(mask.length);
		int j = 0, last = 0, len = s.length();
		for (int i = 0; i < mask.length; i++) {
			char p = pic != null && i < pic.length ? pic[i] : ' ';
			if (!isData(mask[i])) {
				sb.append(p);
				if (j < len && s.charAt(j) == p) j++;
			} else if (j < len) {
				sb.append(s.charAt(j++));
				last = i + 1;
			} else sb.append(p);
		}
		if (pos != null) pos[0] = last;
		return sb.toString();
	}

	/**
	 * The full text up to the last data character placed.
	 */
	public static String getTextPart(String s, char[] mask, char[] pic, int[] pos) {
		int[] pi = new int[1];
		String t = getTextFull(s, mask, pic, pi);
		if (pos != null) pos[0] = pi[0];
		return t.substring(0, pi[0]);
	}

	/**
	 * The data characters of a full text, without trailing blanks.
	 */
	public static String getTextRaw(String s, char[] mask) {
		StringBuffer sb = new StringBuffer(mask.length);
		int len = Math.min(s.length(), mask.length);
		for (int i = 0; i < len; i++)
			if (isData(mask[i])) sb.append(s.charAt(i));
		int n = sb.length();
		while (n > 0 && sb.charAt(n - 1) == ' ') n--;
		sb.setLength(n);
		return sb.toString();
	}

	/**
	 * The first data position at or after i (i itself without a mask).
	 */
	public int findRightPosition(int i) {
		char[] m = mask();
		if (m == null) return i;
		while (i < m.length && !isData(m[i])) i++;
		return i;
	}

	private char[] mask() {
		return item_ == null ? null : item_.szMask_;
	}

	private char picAt(int i) {
		char[] p = item_.szPicture_;
		return p != null && i < p.length ? p[i] : ' ';
	}

	// TEXT, CARET, SELECTION //////////////////////////////////////////////////////////
	public void setText(String s) {
		text_ = s == null ? "" : s;
		caret_ = anchor_ = minSel_ = maxSel_ = text_.length();
		xstart_ = 0;
		repaint();
	}

	/**
	 * Replaces the text but keeps caret and selection.
	 */
	public void setText_(String s) {
		text_ = s == null ? "" : s;
		caret_ = clamp(caret_);
		minSel_ = clamp(minSel_);
		maxSel_ = clamp(maxSel_);
		repaint();
	}

	public String getText() {
		return text_;
	}

	private int clamp(int i) {
		return Math.max(0, Math.min(i, text_.length()));
	}

	public int getCaretPosition() {
		return caret_;
	}

	public void setCaretPosition(int i) {
		caret_ = anchor_ = minSel_ = maxSel_ = clamp(i);
		scroll();
		repaint();
	}

	/**
	 * Moves the caret only; the selection stays.
	 */
	public void setC(int i) {
		caret_ = clamp(i);
		scroll();
		repaint();
	}

	public void select(int a, int b) {
		a = clamp(a);
		b = clamp(b);
		anchor_ = a;
		caret_ = b;
		minSel_ = Math.min(a, b);
		maxSel_ = Math.max(a, b);
		scroll();
		repaint();
	}

	public void selectAll() {
		if (minSels_ >= 0 && maxSels_ >= 0) select(minSels_, maxSels_);
		else select(0, text_.length());
	}

	public int getSelectionStart() {
		return minSel_;
	}

	public int getSelectionEnd() {
		return maxSel_;
	}

	public void setSelectionStart(int i) {
		minSel_ = clamp(i);
		if (maxSel_ < minSel_) maxSel_ = minSel_;
		repaint();
	}

	public void setSelectionEnd(int i) {
		maxSel_ = clamp(i);
		if (minSel_ > maxSel_) minSel_ = maxSel_;
		repaint();
	}

	private void scroll() {
		if (caret_ < xstart_) xstart_ = caret_;
	}

	private void moveCaret(int i, boolean extend) {
		i = clamp(i);
		if (!extend) anchor_ = i;
		caret_ = i;
		minSel_ = Math.min(anchor_, i);
		maxSel_ = Math.max(anchor_, i);
		scroll();
		repaint();
	}

	// MEASURING AND DRAWING ///////////////////////////////////////////////////////////
	private FontMetrics fm() {
		if (fm_ == null) fm_ = getFontMetrics(item_ != null ? item_.font_ : getFont());
		return fm_;
	}

	protected int charWidth(char c) {
		return fm().charWidth(c);
	}

	protected int stringWidth(String s) {
		return fm().stringWidth(s);
	}

	/**
	 * How many leading characters of s fit into cx pixels.
	 */
	protected int chopData(FontMetrics fm, String s, int cx) {
		int n = s.length();
		while (n > 0 && fm.stringWidth(s.substring(0, n)) > cx) n--;
		return n;
	}

	protected void drawBackground(Graphics g, int cx, int cy) {
		Color c = item_.backColor_ != null ? item_.backColor_ : Color.white;
		g.setColor(item_.enable_ && item_.isEditable() ? c : Color.lightGray);
		g.fillRect(0, 0, cx + 1, cy + 1);
	}

	protected void drawBorder(Graphics g, int cx, int cy) {
		g.setColor(Color.gray);
		g.drawLine(0, 0, cx, 0);
		g.drawLine(0, 0, 0, cy);
		g.setColor(Color.black);
		g.drawLine(1, 1, cx - 2, 1);
		g.drawLine(1, 1, 1, cy - 2);
		g.setColor(Color.white);
		g.drawLine(0, cy, cx, cy);
		g.drawLine(cx, cy, cx, 0);
		g.setColor(Color.lightGray);
		g.drawLine(1, cy - 1, cx - 2, cy - 1);
		g.drawLine(cx - 1, cy - 1, cx - 1, 1);
	}

	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		Dimension d = getSize();
		if (item_ == null || d.width <= 0 || d.height <= 0) return;
		if (buf_ == null || buf_.getWidth(null) != d.width || buf_.getHeight(null) != d.height)
			buf_ = createImage(d.width, d.height);
		if (buf_ == null) return;
		Graphics bg = buf_.getGraphics();
		drawIt(bg);
		bg.dispose();
		g.drawImage(buf_, 0, 0, this);
	}

	/**
	 * The text position nearest to x, from the layout GXTextField.drawIt uses.
	 */
	private int positionAt(int px) {
		int w = 5;
		if (item_.justify_ == G.RIGHT) w += getSize().width - 12 - stringWidth(displayed_);
		int i = Math.min(xstart_, text_.length());
		for (; i < text_.length(); i++) {
			int cw = charWidth(text_.charAt(i));
			if (w + cw / 2 > px) break;
			w += cw;
		}
		return i;
	}

	// EDITING /////////////////////////////////////////////////////////////////////////
	private boolean canEdit() {
		if (item_ != null && !item_.isFrozen()) return true;
		GUtil.beep();
		return false;
	}

	private void edited() {
		scroll();
		repaint();
		item_.inputChanged();
	}

	/**
	 * Clears the selection; false when there was none.
	 */
	private boolean deleteSelection() {
		if (minSel_ == maxSel_) return false;
		char[] m = mask();
		if (m == null) text_ = text_.substring(0, minSel_) + text_.substring(maxSel_);
		else {
			char[] ca = text_.toCharArray();
			for (int i = minSel_; i < maxSel_ && i < m.length; i++)
				if (isData(m[i])) ca[i] = picAt(i);
			text_ = new String(ca);
		}
		caret_ = anchor_ = maxSel_ = minSel_;
		return true;
	}

	private void typeChar(char c) {
		if (item_.case_ == 'U') c = Character.toUpperCase(c);
		else if (item_.case_ == 'L') c = Character.toLowerCase(c);
		if (item_.getDF().getType() == 2 && "0123456789.-".indexOf(c) == -1) {
			GUtil.beep();
			return;
		}
		String oldText = text_;
		int oldCaret = caret_, oldMin = minSel_, oldMax = maxSel_;
		boolean sel = minSel_ != maxSel_;
		if (item_.fPreExit_ && !item_.isValidPreExit(text_.toCharArray(), c, sel ? minSel_ : caret_, sel ? maxSel_ : caret_)) {
			GUtil.beep();
			return;
		}
		char[] m = mask();
		if (m == null) {
			deleteSelection();
			int max = item_.maxLength_;
			if (max > 0 && text_.length() >= max) {
				restore(oldText, oldCaret, oldMin, oldMax);
				return;
			}
			text_ = text_.substring(0, caret_) + c + text_.substring(caret_);
			caret_++;
		} else {
			if (text_.length() != m.length) text_ = getTextFull(getTextRaw(text_, m), m, item_.szPicture_, null);
			int pos = findRightPosition(sel ? minSel_ : caret_);
			if (pos >= m.length || !accepts(m[pos], c)) {
				// A typed separator jumps past the next matching literal.
				for (int i = caret_; i < m.length; i++) {
					if (!isData(m[i]) && picAt(i) == c) {
						setCaretPosition(findRightPosition(i + 1));
						return;
					}
				}
				restore(oldText, oldCaret, oldMin, oldMax);
				return;
			}
			deleteSelection();
			char[] ca = text_.toCharArray();
			ca[pos] = c;
			text_ = new String(ca);
			caret_ = findRightPosition(pos + 1);
		}
		anchor_ = minSel_ = maxSel_ = caret_;
		if (item_.fPostExit_) {
			char[] ca = text_.toCharArray();
			if (!item_.isValidPostExit(ca)) {
				restore(oldText, oldCaret, oldMin, oldMax);
				return;
			}
			text_ = new String(ca);
			anchor_ = minSel_ = maxSel_ = caret_;
		}
		edited();
	}

	private void restore(String s, int caret, int min, int max) {
		text_ = s;
		caret_ = caret;
		minSel_ = min;
		maxSel_ = max;
		anchor_ = caret == min ? max : min;
		GUtil.beep();
		repaint();
	}

	private void deleteChar(boolean back) {
		if (!deleteSelection()) {
			char[] m = mask();
			int i = caret_;
			if (back) {
				i--;
				if (m != null) while (i >= 0 && !isData(m[i])) i--;
				if (i < 0) return;
			} else {
				i = findRightPosition(i);
				if (i >= text_.length()) return;
			}
			if (m == null) text_ = text_.substring(0, i) + text_.substring(i + 1);
			else {
				char[] ca = text_.toCharArray();
				ca[i] = picAt(i);
				text_ = new String(ca);
			}
			if (back) caret_ = i;
			anchor_ = minSel_ = maxSel_ = caret_;
		}
		edited();
	}

	private void copy() {
		copySelection();
	}

	private boolean copySelection() {
		if (minSel_ == maxSel_ || item_.fPass_) return false;
		try {
			String s = text_.substring(minSel_, maxSel_);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(s), null);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void paste() {
		String s;
		try {
			s = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			return;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= ' ') typeChar(c);
		}
	}

	protected void processKeyEvent(KeyEvent e) {
		if (item_ != null) item_.keyPassed_ = false;
		super.processKeyEvent(e);
		// Only a key the item passed on (its handleKeyEvent reached the base) is edited.
		if (e.isConsumed() || item_ == null || !item_.keyPassed_) return;
		if (e.getID() == KeyEvent.KEY_PRESSED) keyPressed(e);
		else if (e.getID() == KeyEvent.KEY_TYPED) keyTyped(e);
	}

	public void keyPressed(KeyEvent e) {
		boolean sh = e.isShiftDown();
		boolean ctrl = e.isControlDown();
		switch (e.getKeyCode()) {
		case KeyEvent.VK_LEFT:
			moveCaret(minSel_ != maxSel_ && !sh ? minSel_ : caret_ - 1, sh);
			break;
		case KeyEvent.VK_RIGHT:
			moveCaret(minSel_ != maxSel_ && !sh ? maxSel_ : caret_ + 1, sh);
			break;
		case KeyEvent.VK_HOME:
			moveCaret(0, sh);
			break;
		case KeyEvent.VK_END:
			moveCaret(text_.length(), sh);
			break;
		case KeyEvent.VK_BACK_SPACE:
			if (canEdit()) deleteChar(true);
			break;
		case KeyEvent.VK_DELETE:
			if (canEdit()) deleteChar(false);
			break;
		case KeyEvent.VK_A:
			if (!ctrl) return;
			select(0, text_.length());
			break;
		case KeyEvent.VK_C:
			if (!ctrl) return;
			copy();
			break;
		case KeyEvent.VK_X:
			if (!ctrl) return;
			boolean copied = copySelection();
			if (item_.fPass_ || !canEdit()) break;
			if (copied && deleteSelection()) edited();
			break;
		case KeyEvent.VK_V:
			if (!ctrl) return;
			if (canEdit()) paste();
			break;
		default:
			return;
		}
		e.consume();
	}

	public void keyTyped(KeyEvent e) {
		char c = e.getKeyChar();
		if (c < ' ' || c == 127 || (e.isControlDown() && !e.isAltDown())) return;
		e.consume();
		if (canEdit()) typeChar(c);
	}

	public void keyReleased(KeyEvent e) {
	}

	// MOUSE AND FOCUS /////////////////////////////////////////////////////////////////
	public void mousePressed(MouseEvent e) {
		if (item_ == null) return;
		// The item sees the press first, in panel coordinates (a protected combo opens its list).
		e.translatePoint(getX(), getY());
		boolean b = item_.handleMouseEvent(this, e);
		e.translatePoint(-getX(), -getY());
		if (b) return;
		moveCaret(positionAt(e.getX()), e.isShiftDown());
	}

	public void mouseDragged(MouseEvent e) {
		if (item_ == null) return;
		moveCaret(positionAt(e.getX()), true);
	}

	public void mouseClicked(MouseEvent e) {
		if (item_ != null && e.getClickCount() == 2) selectAll();
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
	}

	public void focusGained(FocusEvent e) {
		repaint();
	}

	/** The inputs ask for the focus before they show; a hidden component is refused it, so it waits. */
	public void requestFocus() {
		focusPending_ = !isVisible();
		if (!focusPending_) super.requestFocus();
	}

	public void setVisible(boolean b) {
		super.setVisible(b);
		if (b && focusPending_) super.requestFocus();
		focusPending_ = false;
	}

	public void focusLost(FocusEvent e) {
		repaint();
	}
}
