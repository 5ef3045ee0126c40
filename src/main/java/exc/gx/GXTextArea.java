package exc.gx;

import exc.com.GUtil;

import java.awt.TextArea;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

/**
 * The native multi-line editor behind a GTextArea. It takes the keyboard focus only while its
 * item has the panel's focus; edits made then are reported to the item like those of the shared
 * input.
 */
public class GXTextArea extends TextArea implements TextListener {

	private GTextArea item_;
	private boolean allow_ = false;

	public GXTextArea(GTextArea item, int scrollbars) {
		super("", 0, 0, scrollbars);
		item_ = item;
		setFocusable(false);
		addTextListener(this);
	}

	public void setItem(GTextArea item) {
		item_ = item;
	}

	public void setFocus(boolean b) {
		if (!b) return;
		setFocusable(true);
		setEditable(!item_.isFrozen());
		requestFocus();
	}

	/**
	 * While false the area cannot take the keyboard focus; a click reaches the panel first.
	 */
	public void allowFocus(boolean b) {
		allow_ = b;
		setFocusable(b);
	}

	/**
	 * A key of the focused item: true when the area handles it itself (Enter makes a new line),
	 * false for the keys the panel handles (Tab, Escape).
	 */
	public boolean processKey(KeyEvent e) {
		if (!allow_) return false;
		int k = e.getKeyCode();
		if (k == KeyEvent.VK_TAB || e.getKeyChar() == '\t') {
			e.consume();	// no tab character in the text
			return false;
		}
		if (k == KeyEvent.VK_ESCAPE) return false;
		int max = item_.maxLength_;
		if (e.getID() == KeyEvent.KEY_TYPED && e.getKeyChar() >= ' ' && max > 0
			&& getText().length() >= max && getSelectionStart() == getSelectionEnd()) {
			e.consume();
			GUtil.beep();
		}
		return true;
	}

	protected void processMouseEvent(MouseEvent e) {
		// The first click moves the panel's focus to the item, which then lets the area focus.
		if (e.getID() == MouseEvent.MOUSE_PRESSED && !allow_ && item_.thePan_ != null)
			item_.thePan_.moveFocus(item_, item_.thePan_.findItem(item_));
		super.processMouseEvent(e);
	}

	public void textValueChanged(TextEvent e) {
		if (allow_) item_.inputChanged();
	}
}
