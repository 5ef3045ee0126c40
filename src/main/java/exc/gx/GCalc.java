/*
 * Runs a pop-up pad calculator whose display field and 21 buttons edit a number taken from the
 * owning GNumCalc item. onStart builds the display and button grid, and onOpen seeds the running
 * total and input state from that item. Button clicks (message 101) and typed keys both turn into
 * message-100 calls to onChange, which builds the typed number, applies the pending operator to
 * numBuffer_ and refreshes the display. ENTER closes with OK so that getResult returns the display
 * text, while Escape and Alt+Up/Down close with CANCEL.
 */
package exc.gx;

import exc.com.GUtil;
import exc.com.GVector;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyEvent;

/** internal class for pad calculator (see GNumCalc for pop-up triggering)
 */
public class GCalc extends GPanel
{
	/**
	 * Display of the number being typed or the latest total; getResult returns its text.
	 */
	private GText ent_	= null;

    /**
     * Holds the buttons in chars_ order, so the layout loops can fetch button k with elementAt(k).
     */
    private static GVector buts_ = null;
    private static final int xMargin_ = 5;
    private static final int yMargin_ = 30;
    private static final int cySpace_ = 5;       // between rows
    private static final int cxSpace_ = 4;       // between cols
    private static final int cxCell_ = 29;
    private static final int cyCell_ = 23;
	private static final int cyHeader_ = 0;
	private static final int cxHeader_ = 6;

	/**
	 * Captions indexed like buts_; index 16 ("0") is drawn two cells wide and index 19 (ENTER)
	 * three cells wide.
	 */
	private String[] chars_ = 
    {
        "C", "CE", "<", "+/-",
            "7", "8", "9", "/",
        "4", "5", "6", "x",
        "1", "2", "3", "-",
        "0", ".", "+", ENTER,
        "="
    };
    /**
     * Per-button index into the colour list built in onStart: 0 gives G.COLOR_SELECTED with the
     * bold font, 1 gives dark red and 2 black, both with the plain font.
     */
    private static final int[] colors_ = 
    { 
        1, 1, 1, 1,
        0, 0, 0, 1,
        0, 0, 0, 1,
        0, 0, 0, 1,
        0, 1, 1, 2,
        2
    };

	public GCalc() 
    {
        super(true);
        setSize(148, 202);
	}
	public final void onStart()
	{
        ent_ = new GText();
        ent_.setFont(G.getFont("Helvetica", Font.PLAIN, 13));
        ent_.setBackground(Color.black);
        ent_.setForeground(Color.yellow);
        ent_.setJustify(G.RIGHT);
		ent_.setBorderStyle(G.INSET);
		// The display leaves 9 pixels on each side of the panel width.
		add(9, 1, cx - 9 * 2, 22, ent_);

        buts_ = new GVector(20);
        int i;
        Font[] fonts = new Font[2];
        fonts[0] = G.getFont("Helvetica", Font.BOLD, 12);
        fonts[1] = G.getFont("Helvetica", Font.PLAIN, 12);
       	GVector colors = new GVector(3);
        colors.addElement(G.COLOR_SELECTED);
        colors.addElement(Color.red.darker());
        colors.addElement(Color.black);
        
        GButton b;
        for (i = 0; i < 21; i++) 
        {
            b = new GButton(chars_[i]);
            Color butColor = (Color)colors.elementAt(colors_[i]);
            int xx = cxCell_;
            if (i == 16) xx = cxCell_ * 2 + cxSpace_;
             else if (i == 19) 
             {
                xx = cxCell_ * 3 + cxSpace_ * 2;
                b.addImage(G.getImage("renter.gif"), 2);
             }
            b.setBorder(Color.black);
            b.setTabable(false);
            b.setBorderLines(1);
            b.font_ = fonts[colors_[i] == 0 ? 0 : 1];
            b.frontColor_ = butColor;
            b.setObject(b);
            b.setMessage(101);
            buts_.addElement(b);
        }
        // Rows 0 to 3 take cell i at x = 11 + 33*(i%4), y = 29 + 28*(i/4); for example button 5
        // ("8") lands at (44, 57).
        for (i =0; i < 16; i++) 
        {
            b = (GButton)buts_.elementAt(i);
            int xx = xMargin_ + 6 + (i % 4) * (cxCell_ + cxSpace_);
            int yy = yMargin_ + 0+ (i / 4) * (cyCell_ + cySpace_) - 1;
            int cxx = cxCell_;
            add(xx, yy, cxx, cyCell_, b);
        }
        // j is the grid cell, i the button; wide buttons skip the cells they cover
        int j = 16;
        // i starts at 16, left over from the previous loop. Placement runs "0" at cell 16
        // (covering 17), "." at 18, "+" at 19, ENTER at 20 (covering 21 and 22) and "=" at 23,
        // after which j reaches 24 and the loop stops.
        while (j < 24) 
        {
            b = (GButton)buts_.elementAt(i);
            int xx = xMargin_ + 6 + (j % 4) * (cxCell_ + cxSpace_);
            int yy = yMargin_ + 0+ (j / 4) * (cyCell_ + cySpace_) - 1;
            int cxx = cxCell_;
            // Wide widths: 29*2+4 = 62 for "0" and 29*3+4*2 = 95 for ENTER.
            if (i == 16) cxx = cxCell_ * 2 + cxSpace_;
             else if (i == 19) cxx = cxCell_ * 3 + cxSpace_ * 2;
            add(xx, yy, cxx, cyCell_, b);
            if (j == 16) j++;
             else if (j == 20) j += 2;
            j++;
            i++;
        }
    }
    
    /**
     * Running total that the pending operator applies to; it is rounded to it_.getDecimal() after
     * each operation.
     */
    private double numBuffer_;
    /**
     * When true, the next digit replaces the display instead of being appended to it.
     */
    private boolean fResetInput_;
    /**
     * Pending operator (+, -, / or x), or ' ' when none; '=' is never stored here.
     */
    private char lastOp_;
    /**
     * True once a digit has been typed since the last operator; while false, another operator only
     * replaces lastOp_.
     */
    private boolean numEntered_;

    public boolean  onOpen()
    {
		String s = it_.getText();
        // numEntered_ is set below, so an operator pressed first uses this opening value as its
        // operand.
        numBuffer_ = it_.getNumber();
        fResetInput_ = true;
        lastOp_ = ' ';
        numEntered_ = true;
        ent_.setText(s);
		setTitle(G.gs_("CUL"));
		setCaptureKeys(true);
        return true;
    }


	private GNumCalc it_ = null;
    protected void setItem(GNumCalc it)  { it_ = it; }
	/**
	 * Returns null unless the panel closed through OK or ENTER.
	 */
	protected String getResult(){return good_ ? ent_.getText() : null;}

    private boolean good_ = false;
    public boolean onClose(Object result)
    {
        good_ = ((String)result).equals(OK);
        setCaptureKeys(false);
        return true;
    }

	public boolean handleKeyEvent(KeyEvent e) 
	{
		boolean handled = false;
		// Upper-casing lets 'c' clear; 'X' is then lowered to match the "x" caption.
		char c = Character.toUpperCase(e.getKeyChar());
		if (c == 'X') c = 'x'; //hack alert!
		if ("C0123456789/x-+.=".indexOf(c) != -1) {
			onChange(100, "" + c, null, null);
			handled = true;
		} else switch (e.getKeyCode()) 
		{
		case KeyEvent.VK_BACK_SPACE:
			onChange(100, "<", null, null);
			handled = true;
			break;
		case KeyEvent.VK_ENTER:
			onChange(100, ENTER, null, null);
			handled = true;
			break;
		case KeyEvent.VK_ESCAPE:
			close(CANCEL);
			return false;
		case KeyEvent.VK_UP:
		case KeyEvent.VK_DOWN:
			// Alt with Up or Down cancels, as Escape does.
			if (0 < (e.getModifiers() & KeyEvent.ALT_MASK))
				close(CANCEL);
			break;
		}
		return false;
	}

	/** process calculator key and button messages
	 * @param message message
	 * @param data key or button text
	 * @param extra unused
	 * @param source the pressed button
	 */
    public final boolean onChange(int message, Object data, Object extra, Object source)
	{
			switch (message) 
			{
		case 100:
			String s = getText(data);
			if (s.equals(GPanel.ENTER)) 
			{
				good_ = true;
				close(OK);
				return true;
			}
			char c = s.charAt(0);
			double d;
			d = 0;
			boolean fFormatNumber = false;
			
			// Negates the shown value only; the total and the pending operator stay as they are.
			if (s.equals("+/-")) 
			{
				s = ent_.getText();
				d = -1.0 * GUtil.str2num(s);
				ent_.setText(GUtil.f(d));
				return true;
			}
			else if (c == 'C') 
			{
				// Only "C" resets the total and the operator; "CE" clears just the display.
				if (s.length() == 1) 
				{
					numBuffer_ = 0;
					lastOp_ = ' ';
				}
				ent_.setText("");
				return true;
			}
			else if (c == '<') 
			{
				s = ent_.getText();
                int len = s.length();
                if (len > 0) s = s.substring(0, len - 1);
				ent_.setText(s);
				return true;
			}
			switch (c) 
			{
			case '+':
			case '-':
			case '/':
			case 'x':
			case '=':
				// With no new number, "5 + -" leaves '-' pending, and '=' is ignored.
				if (!numEntered_) 
				{
					//assuming lastOp_ != '='
					if (c != '=') lastOp_ = c;
					return true;
				}
				s = ent_.getText();
				d = GUtil.str2num(s);
				fFormatNumber = true;
				fResetInput_ = true;
				numEntered_ = false;
				// With no pending operator, the shown number becomes the total; otherwise the
				// arithmetic below combines it.
				if (lastOp_ == ' ') numBuffer_ = d;
				break;

			default:
				//numEntered_ - handle String and number building
				numEntered_ = true;
				if (fResetInput_) 
				{
					fResetInput_ = false;
					//s already holds the typed character
				} 
				else 
				{
					String s1 = ent_.getText();
					if ((c == '.') && (s1.indexOf('.') != -1)) 
					{
						GUtil.beep();
						return true;
					}
					s = s1 + c;
				}
			}
			if (fFormatNumber) 
			{
				// Example: 5, '+', 3, '=' stores 5 at '+', then '=' gives 5 + 3 = 8 and shows 8.
				switch (lastOp_) {
				case '+':
					numBuffer_ += d;
					break;
				case '-':
					numBuffer_ -= d;
					break;
				case '/':
					// A zero divisor becomes 1, leaving the total unchanged.
					if (d == 0) d = 1;
					numBuffer_ /= d;
					break;
				case 'x':
					numBuffer_ *= d;
					break;
				}
				numBuffer_ = GUtil.round(numBuffer_, it_.getDecimal());
			}
			
			// After an operator with an operation pending, the display shows the new total;
			// otherwise the text about to be shown is checked instead.
			if ("+-x/=".indexOf(c) != -1 && lastOp_ != ' ') 
			{
				// If the value is too big, checkBig has already cleared everything, so the display
				// is not updated.
				if (!checkBig(numBuffer_))
					break;
				s = GUtil.f(numBuffer_);
			} 
			else 
			{
				if (!checkBig(GUtil.str2num(s)))
					break;
			}
			
			if (fFormatNumber) lastOp_ = (c == '=' ? ' ' : c);
			// Text wider than the display minus 5 pixels is rejected and everything is cleared.
			int lastpos = stringWidth(ent_, s);
			if (lastpos> ent_.cx - 5) 
			{
				errorBox(GTextMsg.getText(GTextMsg.NUMBER_TOO_BIG));
				onChange(100, "C", null, null);
				return false;
			}
			ent_.setText(s);
			break;
			
		case 101:
		    // source is the button itself, because onStart registers each button as its own
		    // object.
		    GButton b = (GButton)source;
			onChange(100, b.getText(), null, null);
			break;
			
			}
			
		return true;
	}
	private boolean checkBig(double d)
	{
		if (d > G.MAX_NUMBER) 
		{
			errorBox(GTextMsg.getText(GTextMsg.NUMBER_TOO_BIG));
			onChange(100, "C", null, null);
			return false;
		}
		return true;
	}
}
