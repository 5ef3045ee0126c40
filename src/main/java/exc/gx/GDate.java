package exc.gx;

import exc.com.GField;
import exc.com.GUtil;
import exc.com.GXDDate;
import exc.com.GXLang;
import exc.com.WCDate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * A <b>GXBaseOutItem</b> class which implements a date widget. Much of the
 * functionality is based on the internal class named <a href="GXCalndr.html">GXCalndr</a>.
 * </p>
 * @see exc.com.GXDDate
 * @see GXCalndr
 * <dl><dd><dt><APPLET>
 * <PARAM NAME=CODE VALUE="GApplet">
 * <PARAM NAME=width VALUE=400>
 * <PARAM NAME=height VALUE=400>
 * <PARAM NAME=yoffset VALUE=0>
 * <PARAM NAME=systemforms VALUE=false>
 * <PARAM NAME=title VALUE="GDate">
 * <PARAM NAME=json VALUE="{load_class:{'date':'exc.gx.GDate'},widget:[{type:'date',style:'{x:10,width:300,y:10}'}]} ">
 * </APPLET>
 * </dl></dd>
 * 
 */
public class GDate extends GXBaseEntry implements GXCalCtlInt
{
    /**
     * February allows 29 so a leap day is accepted before the year is known; checkVal rejects day
     * 29 once a two-digit year proves the year is not a leap year.
     */
    final private static int month_days[] = { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    final private static int vspace_ = 2;
    final private static int hspace_ = 1;
    final private static int cxButton_ = 18;
    private static boolean fFullYear_ = false;
    private static String szMask_, szPicture_;
    private static String dayName_[] = null;

    private boolean fInitDate_ = false;
    private GXCalndr calndr_ = null;
    private GXTextField input_ = null;
    private int month_ = 0;
    private int date_ = 0;
    private int year_ = 0;
    private boolean fDefault_ = false;
    private boolean fPopUp_ = true;
    private double low_ = -1;
    private double high_ = -1;
    private double[] dates_ = null;
    private boolean opencal_ = false;

    /**
     * Constructs a <b>GDate</b> component with NO associated field. This
     * constructor is typically not used by user code. The GDate is manipulated
     * generally through the setDate() method, which is accompanied by GUI
     * manipulation (via the calendar GUI) and by typing into the provided input
     * field.
     * 
     * @see #getDate()
     * @see #setDate(double)
     */

    public GDate()
    {
	this(null);
    }

    public GDate(GField df)
    {
	super(G.ITEM_DATE, df);
	backColor_ = Color.white;
	colorBorder_ = Color.black;
	calndr_ = new GXCalndr();
	calndr_.fPreSelect_ = false;
	dayName_ = G.getDays();
	GXLang ln = GUtil.lang;
	szMask_ = ln.getDateMask();
	szPicture_ = ln.getDatePic();
	setDateMask();
	setMaxCXRatio(1.20);
    }

    public final void itemAdded(GPanel op)
    {
	// The product is zero when either side is zero, and only the zero side takes the 79 x 19
	// default.
	if (cx * cy == 0)
	{
	    Dimension d = getDefaultSize();

	    if (cx == 0)
		cx = d.width;
	    if (cy == 0)
		cy = d.height;
	}

	input_ = getInput();

	Component c = op.getPanel();

	button_ = new GButton(c, op, "");
	button_.addImage(G.getImage("minical7.gif"), 2);
	button_.setTracking(false);
	fPostExit_ = true;
	fPreExit_ = true;
	setBounds(x, y, cx, cy);
	super.itemAdded(op);
    }

    /**
     * Sets whether the calendar will pop up above or below the field.
     * 
     * @param b
     *            <b>true</b> to pop up above, otherwise below.
     */
    public final void setPopUp(boolean b)
    {
	fPopUp_ = b;
    }

    public final void setBounds(int x1, int y1, int cx1, int cy1)
    {
	super.setBounds(x1, y1, cx1, cy1);
	if (button_ != null)
	    button_.setBounds(x1 + cx - cxButton_ - 1, y1 + vspace_, cxButton_, cy - 2 * vspace_);
    }

    protected final void setLocation(int x, int y)
    {
	super.setLocation(x, y);

	if (button_ != null)
	    button_.setLocation(x + cx - cxButton_ - 1, y + vspace_);
    }

    public final boolean setFocus(boolean fFocus)
    {
	if (fFocus != gotFocus_)
	{
	    if (fFocus)
		fInitDate_ = true;

	    if (!fFocus)
	    {
		// A day and month typed without a year take the current year when focus leaves.
		if (year_ == 0 && date_ > 0 && month_ > 0)
		    setDate(WCDate.getDate(WCDate.getYear(G.today()), month_, date_));

		String s = checkDate(getDate());

		// An out-of-range date returns false before super.setFocus, so the focus state is left
		// unchanged.
		if (s != null)
		{
		    G.error(getPanel(), this, 0, s);
		    return false;
		}

		input_.setVisible(false);

		if (calndr_.isVisible())
		{
		    setSubVisible(this, false);
		    G.setTracking(false, calndr_);
		}
	    }
	    super.setFocus(fFocus);
	}
	return true;
    }

    /**
     * Returns null when the date is allowed, otherwise message 21 listing the discrete dates or
     * message 20 with the low and high bounds.
     */
    private String checkDate(double d)
    {
	String s = null;

	if (!isInRange(d))
	{
	    StringBuffer sb = new StringBuffer(80);

	    if (dates_ != null)
	    {
		for (int i = 0; i < dates_.length; i++)
		{
		    sb.append(' ');
		    sb.append(WCDate.getMDY(dates_[i]));
		}
		return GTextMsg.getText(GTextMsg.VALID_DATES_ARE, sb.toString());
	    }

	    sb.append(WCDate.getMDY(low_));
	    sb.append(" to ");
	    sb.append(WCDate.getMDY(high_));
	    s = GTextMsg.getText(GTextMsg.DATE_RANGE_IS, sb.toString());
	}
	return s;
    }

    /**
     * A bound of -1 means that side is open, and a zero date skips only the low check. With a
     * discrete list only an exact match passes, so zero fails unless listed.
     */
    private final boolean isInRange(double d)
    {
	if (dates_ == null)
	    return (d == 0 || low_ == -1 || !(low_ > d)) && (high_ == -1 || !(high_ < d));

	for (int i = 0; i < dates_.length; i++)
	{
	    if (dates_[i] == d)
		return true;
	}
	return false;
    }

    public final boolean handleKeyEvent(KeyEvent e)
    {
	if (e.getID() == KeyEvent.KEY_PRESSED)
	{
	    int code = e.getKeyCode();

	    switch (code)
	    {
	    case KeyEvent.VK_ADD:
	    case KeyEvent.VK_UP:
	    case KeyEvent.VK_DOWN:
	    case KeyEvent.VK_SUBTRACT:
		break;

	    default:
		return super.handleKeyEvent(e);
	    }

	    e.consume();

	    // Alt with any of the four keys opens the calendar instead of stepping the date.
	    if (0 < (e.getModifiers() & KeyEvent.ALT_MASK))
		openCalendar();
	    else
	    {
		double d = getDate();
		int inc = code == KeyEvent.VK_ADD || code == KeyEvent.VK_UP ? 1 : -1;

		// Steps one day up or down and beeps when the new date would fall outside the range.
		if (isInRange(d + inc))
		{
		    setDate(WCDate.addDays(d, inc));
		    if (msg_ != -1)
			thePan_.onChange(msg_, new Double(getDate()), new Double(0), getObject());
		    input_.setText(getTextFull());
		}
		else
		    GUtil.beep();
	    }
	    return true;
	}
	return super.handleKeyEvent(e);
    }

    /**
     * Returns null when the text is accepted. A parse error or an out-of-range date puts the old
     * number back and returns the message.
     */
    protected String setTextChk(String s)
    {
	GXDDate f = (GXDDate) getDF();
	double ov = f.getNumber(); // keep old value

	// attempt to set the new text
	String s1 = f.setTextChk(s.trim());

	if (s1 == null)
	{
	    s1 = checkDate(getDate());

	    if (s1 != null)
		f.setNumber(ov); // set back
	}
	else
	    f.setNumber(ov); // error found. use old value

	if (thePan_ != null)
	    repaint();
	return s1;
    }

    /**
     * Sets the range of permissible dates for the object.
     * 
     * @param low
     *            the lowest (earliest) date in the range.
     * @param high
     *            the highest (latest) date in the range.
     */
    public final void setDateRange(double low, double high)
    {
	low_ = low;
	high_ = high;
	calndr_.setDateRange(low, high);
    }

    /**
     * Sets the possible dates for the object, limited to a discrete list.
     * 
     * @param da
     *            an array containing a list of possible dates.
     */
    public final void limitDates(double[] da)
    {
	dates_ = da;
	calndr_.limitDates(da);
	// Both bounds are cleared first, so any exception while reading the calendar's bounds leaves
	// the remaining bounds at -1.
	high_ = -1;
	low_ = -1;
	try
	{
	    low_ = calndr_.lowDate_.getDate();
	    high_ = calndr_.highDate_.getDate();
	}
	catch (Exception e)
	{
	}
    }

    public final boolean controlSetText(Object o, boolean fEnable)
    {
	WCDate d = (WCDate) o;

	if (fEnable)
	    input_.requestFocus();

	// A null date from the calendar only moves focus and fires no change message.
	if (d != null)
	{
	    double old = getDate();
	    double n = d.getDate();

	    setDate(n);
	    input_.setText(getTextFull());

	    if (msg_ != -1)
		thePan_.onChange(msg_, new Double(n), new Double(old), getObject());
	}
	return true;
    }

    public final boolean buttonContains(int x, int y)
    {
	return button_.contains(x, y);
    }

    public final boolean handleMouseEvent(Object o, MouseEvent event)
    {
	// CHECK TO SEE IF THIS FIELD HAS BEEN HIDDEN OR PROTECTED

	if (isProtected() || enable_ == false || visible_ == false)
	    return false;

	int id = event.getID();
	int ex = event.getX();
	int ey = event.getY();
	boolean bc;

	// A release is forwarded to the button only when it lands on the button.
	if (id == MouseEvent.MOUSE_RELEASED)
	{
	    if (button_.contains(ex, ey))
	    {
		getButton().handleMouseEvent(o, event);
		return true;
	    }

	    return false;
	}

	if (id != MouseEvent.MOUSE_PRESSED)
	    return true;

	bc = getButton().contains(ex, ey);

	if (!bc && (input_ != event.getSource() || !isProtected()))
	    return false;

	if (bc)
	    getButton().handleMouseEvent(o, event);

	// Opening is deferred to drawIt, which opens the calendar only while the field has focus. A
	// second press closes it and reselects the text.
	if (!calndr_.isVisible())
	    opencal_ = true;
	else
	{
	    setSubVisible(this, false);
	    input_.selectAll();
	    G.setTracking(false, calndr_);
	}

	return true;
    }

    /**
     * For owner-drawn GUIs, this method causes the Calendar component to be
     * posted to the GUI above or below the field. If the coords of the border
     * area of the field are (x,y) and (x+cx, x+cy), then the calendar window is
     * placed at (x, y - calendar height - 2) or (x, y + cy + 2)
     * 
     * @param o
     *            Object
     * @param b
     *            boolean
     */
    public final void setSubVisible(Object o, boolean b)
    {
	if (b)
	{
	    calndr_.setInit(this, thePan_);
	    calndr_.setSelectMany(false);
	    // Above places the calendar 2 px over the field, and below places it 2 px under the
	    // field's bottom edge.
	    calndr_.setLocation(x, fPopUp_ ? (y - calndr_.cy - 2) : (y + cy + 2));
	}

	calndr_.setVisible(b);
	if (!b)
	    thePan_.repaint(x, y, cx + 5, cy + 5);
    }

    public final void setEnabled(boolean b)
    {
	if (enable_ != b)
	{
	    enable_ = b;
	    if (thePan_ != null)
		thePan_.repaint(x, y, cx, cy);
	}
    }

    /**
     * Returns the formatted date value of the input field as a string, with
     * lead and trail spaces trimmed.
     * 
     * @return the string value (this overriding value is considered 'raw'
     *         data).
     * 
     */
    public final String getValue()
    {
	return input_.getTextEx().trim();
    }

    /**
     * Returns the name of the day of the week for the current date.
     * 
     * @return the day name.
     * 
     * @see #getValue
     */

    public final String getDayName()
    {
	return (dayName_[WCDate.getWeekDay(getDate())]);
    }

    public final void setValue(String s)
    {
	input_.setTextEx(s);
    }

    public final void drawIt(Graphics g, boolean fFocus)
    {
	if (opencal_ && fFocus && !calndr_.isVisible())
	    openCalendar();
	opencal_ = false;
	g.setFont(font_);
	drawInputDummy(g);
	getButton().drawIt(g, false, false);
	super.drawIt(g, fFocus);
    }

    public final void setDate(double d)
    {
	getDF().setNumber(d);

	if (thePan_ != null)
	    repaint();
    }

    public final double getDate()
    {
	return getDF().getNumber();
    }

    /**
     * Sets whether the default date is equal to the last-accessed date in the
     * calendar. This is useful when a sequence of operations is being performed
     * on dates and a convenient 'last date used' type of function saves the
     * user's typing.
     * 
     * @param b
     *            <p>
     *            <b>true</b> if it is to default to last date used. <b>false</b>
     *            to not last date used <i>(default)</i>.
     */

    public final void setDefault(boolean b)
    {
	fDefault_ = b;
    }

    private final Dimension getDefaultSize()
    {
	return (new Dimension(79, 19));
    }

    protected final void setDateMask()
    {
	setMask(szMask_, szPicture_);
    }

    protected final int getCursor(int xx, int yy)
    {
	return ((isFrozen() == false && (xx < x + cx - cxButton_)) ? Frame.TEXT_CURSOR : Frame.DEFAULT_CURSOR);
    }

    protected final boolean isValidPostExit(char[] szText)
    {
	GXLang lang = GUtil.lang;
	char[] szTemp = new char[szText.length];
	char[] seps = lang.getDateSeps();
	System.arraycopy(szText, 0, szTemp, 0, szText.length);
	int cnt = seps.length;
	int seplast = cnt - 1;
	int i = szTemp.length - 1;

	// Walks back from the end, blanking trailing spaces and matching separators from the last one
	// down. Each stripped separator lowers cnt.
	for (; i >= 0; i--)
	{
	    if (szTemp[i] == ' ')
		continue;

	    if (seplast < 0 || szTemp[i] != seps[seplast])
		break;

	    szTemp[i] = ' ';
	    cnt = seplast;
	    seplast--;
	}
	i++;
	String s = new String(szTemp, 0, i);
	int caret = getInput().getCaretPosition();

	// With the caret inside the typed text the check is skipped, so edits in the middle are not
	// blocked.
	if (caret < i)
	    return true;

	boolean rc = checkData(s, false);
	int[] order = lang.getDateOrder();
	int[] start = lang.getDateStart();

	// A field is padded only when a trailing separator was stripped.
	if (rc && cnt < 2)
	    adjust(order[cnt], szText, start[order[cnt]]);
	return (rc);
    }

    // THIS METHOD IS USED ONLY FOR DATES

    private void adjust(int type, char szText[], int st)
    {
	// Pads a single digit with a leading zero, for example "5 " becomes "05", and moves the caret
	// past the field and its separator. A day above 3, or above 2 in February, cannot start a
	// two-digit day. A month above 1 cannot start a two-digit month. The year field is left alone.
	switch (type)
	{
	case 0:
	    if (date_ > 3 - (month_ == 2 ? 1 : 0))
	    {
		getInput().setCaretPosition(st + 3);
		if (szText[st] != ' ' && szText[st + 1] == ' ')
		{
		    szText[st + 1] = szText[st];
		    szText[st] = '0';
		}
	    }
	    break;

	case 1:
	    if (month_ <= 1)
		break;

	    if (szText[st] != ' ' && szText[st + 1] == ' ')
	    {
		getInput().setCaretPosition(st + 3);
		szText[st + 1] = szText[st];
		szText[st] = '0';
	    }
	    break;

	case 2:
	}
    }

    protected final boolean isValidPreExit(char[] szText, char c, int min, int max)
    {
	char ch = 0;

	// Refuses the same non-digit character typed twice in a row.
	if (min > 0 && szText[min - 1] == c && !Character.isDigit(c))
	    return false;

	for (int i = min; i < szText.length; i++)
	{
	    ch = szText[i];
	    if (ch != ' ')
		break;
	}

	// When the typed character matches the next non-blank one, a lone digit before it is
	// zero-padded.
	if (c == ch)
	{
	    if (min > 0 && !Character.isDigit(szText[min - 1]))
		return false;

	    if (min > 0 && szText[min] == ' ' && szText[min - 1] != ' ')
	    {
		szText[min] = szText[min - 1];
		szText[min - 1] = '0';
		input_.setText_(new String(szText));
	    }
	}
	return true;
    }

    private final void openCalendar()
    {
	String s;

	// While focused the live input text is parsed, otherwise the formatted value. A date that
	// fails to parse or is not positive opens the calendar on today.
	if (gotFocus_)
	    s = input_.getText();
	else
	    s = getTextFull();

	boolean rc = checkData(s, true);
	double d = getDate();

	if (rc && d > 0)
	    calndr_.selectDate(d, true);
	else
	    calndr_.selectDate(G.today(), true);

	calndr_.setButtonsVisible(true, 0);
	calndr_.setButtonsVisible(true, 3);
	setSubVisible(this, true);

	input_.select(0, 0);
	input_.requestFocus();
	G.setTracking(true, calndr_);
    }

    protected final boolean checkData(String s, boolean fullCheck)
    {
	boolean fError = false;

	s = s.trim();
	int sLen = s.length();

	// Empty text returns false without clearing the parsed day, month and year.
	if (sLen == 0)
	    return false;

	year_ = 0;
	date_ = 0;
	month_ = 0;

	int k = 0;
	char data[] = new char[sLen + 1];
	int val = 0;
	int i = 0;
	int sepcnt = 0;
	char seps[] = GUtil.lang.getDateSeps();

	// Separators must appear in the language's order, and each one closes the field at index
	// sepcnt. Spaces are ignored, and any other character or an extra separator is an error.
	for (i = 0; !fError && i < sLen; i++)
	{
	    char c = s.charAt(i);

	    if (c >= '0' && c <= '9')
		data[k++] = c;
	    else if (sepcnt < seps.length && c == seps[sepcnt])
	    {
		if (false == checkVal(new String(data, 0, k), sepcnt, fullCheck))
		    fError = true;

		k = 0;
		sepcnt++;
	    }
	    else if (c != ' ')
		fError = true;
	}
	if (!fError && k > 0)
	    if (false == checkVal(new String(data, 0, k), sepcnt, fullCheck))
		fError = true;

	if (!fError && fullCheck)
	    setDate(WCDate.getDate(year_, month_, date_));
	return !fError;
    }

    private final boolean checkVal(String s, int slashes, boolean fullCheck)
    {
	int val = 0;
	int len = s.length();

	try
	{
	    val = Integer.parseInt(s);
	}
	catch (NumberFormatException n)
	{
	    // An empty field between two separators fails here.
	    return false;
	}
	int order[] = GUtil.lang.getDateOrder();

	switch (order[slashes])
	{
	case 0:
	    // A single "0" is allowed as a partial entry but "00" is not. The day is checked against
	    // the month only when the month was parsed first, and the month case covers the other
	    // order.
	    if (val < 0 || (month_ > 0 && val > month_days[month_ - 1]) || (val == 0 && len == 2))
		return false;
	    date_ = val;
	    break;

	case 1:

	    if (val == 0)
	    {
		if (len == 2)
		    return false;
	    }
	    else if (val < 1 || val > 12)
		return false;

	    if (date_ > 0 && val > 0 && date_ > month_days[val - 1])
		return false;

	    month_ = val;
	    break;

	case 2:
	    int ycnt = GUtil.lang.getDateNum()[2];

	    if (ycnt == 4)
	    {
		// Four-digit years must start with 1 or 2, and with 19 or 20 once a second digit is typed.
		if ("12".indexOf(s.charAt(0)) == -1)
		    return false;

		if (s.length() > 1 && !s.startsWith("20") && !s.startsWith("19"))
		    return false;
	    }
	    else if (val > 99) // must be a single digit or 2 digits
		return false;

	    year_ = val;

	    if (len == 1)
	    {
		year_ = year_ * 10;
		len = 2;
	    }

	    // Two-digit pivot: 51 to 99 become 1951 to 1999, 00 to 50 become 2000 to 2050. A single
	    // "5" becomes 50 and then 2050.
	    if (len == 2)
	    {
		year_ += 1900;
		if (year_ <= 1950)
		    year_ += 100;
	    }

	    if (len == 2 && month_ == 2 && 0 == ((year_ % 4 == 0 && year_ % 100 != 0) || year_ % 400 == 0 ? 1 : 0) && date_ > 28)
		return false;
	}
	return true;
    }

    private final void drawInputDummy(Graphics g)
    {
	FontMetrics fm = g.getFontMetrics();
	int cxx = cx;
	int yChar = fm.getAscent();
	int xOffset = hspace_;
	int xx = x;

	g.setColor(enable_ & isEditable() ? backColor_ : Color.lightGray);
	g.fillRect(xx + 1, y + 1, cx - 2, cy - 2);
	g.setColor(Color.gray);
	g.drawLine(xx, y, xx + cxx, y);
	g.drawLine(xx, y, xx, y + cy);
	g.setColor(Color.black);
	g.drawLine(xx + 1, y + 1, xx + cxx - 2, y + 1);
	g.drawLine(xx + 1, y + 1, xx + 1, y + cy - 2);
	g.setColor(Color.white);
	g.drawLine(xx, y + cy, xx + cxx, y + cy);
	g.drawLine(xx + cxx, y + cy, xx + cxx, y);
	g.drawLine(xx + cxx - cxButton_ - 1 - 1, y + cy, xx + cxx - cxButton_ - 1 - 1, y);
	g.setColor(Color.lightGray);
	g.drawLine(xx + hspace_, y + cy - hspace_, xx + cxx - hspace_ - 1, y + cy - hspace_);
	g.drawLine(xx + cxx - hspace_, y + cy - hspace_, xx + cxx - hspace_, y + hspace_);
	// Double line separating the text area from the button.
	g.drawLine(xx + cxx - cxButton_ - hspace_ - 2, y + cy, xx + cxx - cxButton_ - hspace_ - 2, y);
	String s = getTextFull();

	if (s.length() == 0)
	    return;

	int cxText = fm.stringWidth(s);

	// Right justification ends the text just before the button.
	if (justify_ == G.RIGHT)
	    xOffset = -cxButton_ + cxx - cxText;

	g.setColor(frontColor_);

	int xxx = 4 + xOffset;

	if (cxText > cxx - xxx)
	    s = s.substring(0, G.chopData(fm, s, cxx - xxx));

	// The baseline centres the ascent, for example cy 19 and ascent 11 give y + 15.
	g.drawString(s, xx + xxx, y + (cy + yChar) / 2);
    }

    protected final void moveCursorExit()
    {
	GXTextField input = input_;

	input.setItem(this);
	input.setVisible(false);
	// The input covers the field but not the button, so cx 79 gives a width of 60.
	input.setBounds(x, y, cx - cxButton_ - 1, cy + 1);
	input.setFont(font_);
	getButton().setLocation(x + cx - cxButton_ - 1, y + vspace_);
    }

    protected final void resetCursorExit()
    {
	input_.requestFocus();
	input_.setVisible(true);

	// fInitDate_ is set on gaining focus and cleared here, so the last-used default is applied
	// only once per focus.
	if (fInitDate_ && G.isClear())
	{
	    if (getDate() == 0 && fDefault_)
		setDate(G.getLastDateUsed());
	    input_.setText_(getTextFull());
	    input_.selectAll();
	}
	fInitDate_ = false;
    }
}
