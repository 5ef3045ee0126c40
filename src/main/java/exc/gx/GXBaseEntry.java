package exc.gx;

import exc.com.GField;
import exc.com.GUtil;
import exc.com.GXDDate;
import exc.com.GXDNumber;
import exc.com.GXDText;

import java.awt.FontMetrics;
import java.awt.event.KeyEvent;

/**
 * Base of the edit fields (GEntry, GNumber, GDate, GCombo, GTextArea). All entries of a panel
 * edit through the panel's one GXTextField (getInput): the entry puts it over itself when it gets
 * the focus. Every edit is stored in the field at once (setTextChk) and sends the key message;
 * when the focus leaves with a changed value the entry sends msg_ (changed).
 * Masks: 'P' marks a fixed position showing the picture character; see GXTextComponent.
 */
public class GXBaseEntry extends GXBaseInput {

	protected char[] szMask_ = null;
	protected char[] szPicture_ = null;
	/** selection to set when the entry gets the focus; -1 selects all */
	protected int minSel_ = -1, maxSel_ = -1;
	protected boolean chop_ = false;
	protected boolean fPass_ = false;
	protected boolean fPreExit_ = false;
	protected boolean fPostExit_ = false;
	protected GButton button_ = null;

	int maxLength_ = 0;
	boolean keyPassed_ = false;		// handleKeyEvent left the key to the editor
	char case_ = 0;
	private int keymsg_ = -1;
	private double cxRatio_ = 0;
	Object cur_ = null;		// value when the focus came, then the last one reported
	private Object prev_ = null;
	private String err_ = null;
	private boolean veto_ = false;

	public GXBaseEntry(int type, GField df) {
		super(type, df != null ? df : newField(type));
	}

	/**
	 * A field for an entry made without one: a number (type 1), a date (102) or text.
	 */
	private static GField newField(int type) {
		if (type == G.ITEM_NUMBER) return new GXDNumber(0.0);
		if (type == G.ITEM_DATE) return new GXDDate(0);
		return new GXDText("");
	}

	public void itemAdded(GPanel p) {
		super.itemAdded(p);
		int ocx = cx;
		formatEntry(G.getFontMetrics(this));
		if (cx != ocx) setBounds(x, y, cx, cy);
	}

	/**
	 * With setMaxCXRatio the entry widens to show its text, up to ratio times its width.
	 */
	protected void formatEntry(FontMetrics fm) {
		if (cxRatio_ <= 0) return;
		int w = fm.stringWidth(getTextFull()) + 10;
		cx = Math.max(cx, Math.min(w, (int) (cx * cxRatio_)));
	}

	public void setMaxCXRatio(double r) {
		cxRatio_ = r;
	}

	public GField getDF() {
		return getConnect();
	}

	public GButton getButton() {
		return button_;
	}

	// TEXT ////////////////////////////////////////////////////////////////////////////
	/**
	 * The field's text as the mask merges it; a date in the language's order.
	 */
	private String dataText() {
		GField f = getDF();
		if (f.getType() == 3 && GUtil.lang != null) {
			double d = f.getNumber();
			return d == 0 ? "" : GUtil.lang.formatDate(d, false);
		}
		return f.getText();
	}

	/**
	 * The display text, with the mask applied.
	 */
	public String getTextFull() {
		String s = dataText();
		return szMask_ == null ? s : GXTextComponent.getTextFull(s, szMask_, szPicture_, null);
	}

	public String getTextFormatted() {
		return getTextFull();
	}

	public String getText_T() {
		return getText_().trim();
	}

	public void setText(String s) {
		super.setText(s);
		minSel_ = maxSel_ = -1;
		if (gotFocus_ && thePan_ != null) setValue(dataText());
	}

	/**
	 * Sets the text as if the user had entered it: msg_ is sent when the value changes.
	 */
	public void setTextEx(String s) {
		Object o = getDataAsObject();
		setText(s);
		repaint();
		Object n = getDataAsObject();
		if (!n.equals(o)) {
			prev_ = o;
			cur_ = n;
			changed();
		}
	}

	/**
	 * The value: a Double for number and date fields, else the text.
	 */
	public Object getDataAsObject() {
		GField f = getDF();
		int t = f.getType();
		return t == 2 || t == 3 ? (Object) Double.valueOf(f.getNumber()) : getText_();
	}

	public double getNumber() {
		return getDF().getNumber();
	}

	/**
	 * The text being edited (raw, without the mask); subclasses read their editor.
	 */
	public String getValue() {
		return getText_();
	}

	/**
	 * Puts raw text into the editor while the entry has the focus.
	 */
	public void setValue(String s) {
	}

	/**
	 * Stores edited text in the field; returns an error text when it is not accepted.
	 */
	protected String setTextChk(String s) {
		getDF().setText(s);
		return null;
	}

	/**
	 * The editor changed the text: store it and send the key message.
	 */
	void inputChanged() {
		minSel_ = maxSel_ = -1;
		String s = getValue();
		// dates are parsed with their separators
		if (szMask_ != null && getDF().getType() == 3)
			s = s.length() == 0 ? "" : GXTextComponent.getTextFull(s, szMask_, szPicture_, null).replace(" ", "");
		err_ = setTextChk(s);
		if (keymsg_ != -1 && thePan_ != null) thePan_.onChange(keymsg_, getValue(), object_, getObject());
	}

	/**
	 * Sends msg_ with the new and the old value (Doubles for numbers and dates); a false answer
	 * keeps the focus in the entry.
	 */
	public void changed() {
		if (msg_ != -1 && thePan_ != null && !thePan_.onChange(msg_, cur_, prev_, getObject())) veto_ = true;
	}

	// INPUT CONTROL ///////////////////////////////////////////////////////////////////
	/**
	 * A message sent with every keystroke that changes the text.
	 */
	public void setKeyMessage(int msg) {
		keymsg_ = msg;
	}

	public void setMaxLength(int n) {
		maxLength_ = n;
	}

	/**
	 * 'U' upper case, 'L' lower case, anything else as typed.
	 */
	public void setCase(char c) {
		case_ = c;
	}

	/**
	 * A mask of N n 9 # (digit), A a (letter) and X x (any); other characters are shown as they
	 * are and skipped while typing.
	 */
	public void setMask(String mask) {
		if (mask == null || mask.length() == 0) {
			szMask_ = szPicture_ = null;
			return;
		}
		char[] m = mask.toCharArray(), p = new char[m.length];
		for (int i = 0; i < m.length; i++) {
			if (GXTextComponent.isData(m[i])) p[i] = ' ';
			else {
				p[i] = m[i];
				m[i] = 'P';
			}
		}
		szMask_ = m;
		szPicture_ = p;
	}

	/**
	 * A mask with 'P' for the fixed positions, and the picture that gives their characters.
	 */
	public void setMask(String mask, String pic) {
		szMask_ = mask.toCharArray();
		szPicture_ = pic.toCharArray();
	}

	/**
	 * The length of the data: the mask's data positions, else the maximum length.
	 */
	public int getLength() {
		return szMask_ != null ? GXTextComponent.length(szMask_) : maxLength_;
	}

	protected boolean isValidPreExit(char[] szText, char c, int min, int max) {
		return true;
	}

	protected boolean isValidPostExit(char[] szText) {
		return true;
	}

	// SELECTION ///////////////////////////////////////////////////////////////////////
	public void setSelection(int min, int max) {
		minSel_ = min;
		maxSel_ = max;
		if (gotFocus_ && thePan_ != null) {
			GXTextField in = getInput();
			in.minSels_ = min;
			in.maxSels_ = max;
			in.select(min, max);
		}
	}

	public int getSelectionStart() {
		return gotFocus_ && thePan_ != null ? getInput().getSelectionStart() : Math.max(minSel_, 0);
	}

	public int getSelectionEnd() {
		return gotFocus_ && thePan_ != null ? getInput().getSelectionEnd() : Math.max(maxSel_, 0);
	}

	// FOCUS AND KEYS //////////////////////////////////////////////////////////////////
	public boolean setFocus(boolean b) {
		if (!b && gotFocus_) {
			if (err_ != null) {
				if (getPanel() != null) G.error(getPanel(), this, 0, err_);
				err_ = null;
			}
			Object o = getDataAsObject();
			if (cur_ != null && !o.equals(cur_)) {
				prev_ = cur_;
				cur_ = o;
				veto_ = false;
				changed();
				if (veto_) return false;
			}
			if (thePan_ != null && getInput().item_ == this) getInput().setVisible(false);
		}
		if (!super.setFocus(b)) return false;
		if (b) {
			cur_ = getDataAsObject();
			err_ = null;
		}
		return true;
	}

	/**
	 * A key for an entry with its own editor (GTextArea); true when the editor handles it.
	 */
	public boolean processKey(KeyEvent e) {
		return false;
	}

	/**
	 * False lets the panel handle Tab and Enter and the input edit the text.
	 */
	public boolean handleKeyEvent(KeyEvent e) {
		keyPassed_ = true;
		return processKey(e);
	}
}
