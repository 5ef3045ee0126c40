package exc.gx;

import exc.com.GUtil;
import exc.com.GVector;
import exc.com.WCDate;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * The month date picker behind GDate (a pop-up owned by the field) and GCalendar. It draws on a
 * native canvas that setInit places on the owner's panel. A day click hands the date (a
 * GXDateCell) to the owner's controlSetText; in single mode the picker then closes through the
 * owner's setSubVisible, in select-many mode each click toggles a picked date. The header arrows
 * page the months; the bottom row holds optional buttons 0 close, 1 previous year, 2 next year and
 * 3 today. Days outside the range or the date list are greyed and cannot be picked.
 */
public class GXCalndr extends GXItem
{
	private static final int	CW = 24, HEAD = 18, DAYS = 14, RH = 16, BUT = 20;
	private static final int	CX = 7 * CW, CY = HEAD + DAYS + 6 * RH + BUT + 4;

	public boolean		fPreSelect_	= true;
	public WCDate		lowDate_	= null;
	public WCDate		highDate_	= null;
	protected boolean	stay_		= false;
	protected int		actionmsg_	= -1;
	private GXCalCtlInt	ctl_		= null;
	private boolean		many_		= false;
	private boolean[]	buttons_	= new boolean[4];
	private GVector		picks_		= new GVector();
	private double		cursor_		= 0;
	private double		low_		= -1;
	private double		high_		= -1;
	private double[]	dates_		= null;
	private int			year_;
	private int			month_;
	private Cal			cal_		= new Cal();

/** The drawing surface; presses go to handleMouseEvent. */
private class Cal extends Canvas
{
	Cal()
	{
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e)	{ handleMouseEvent(Cal.this, e); }
		});
	}
	public void paint(Graphics g)	{ paintCal(g); }
	public void update(Graphics g)	{ paintCal(g); }
}

public GXCalndr()
{
	super(G.ITEM_CALENDAR);
	cx = CX;
	cy = CY;
	cal_.setVisible(false);
	double d = G.today();
	year_ = WCDate.getYear(d);
	month_ = WCDate.getMonth(d);
}

public void itemAdded(GPanel p)
{
	cx = CX;
	cy = CY;
	super.itemAdded(p);
}

/**
 * Attaches the picker to its owner and to the panel it shows on.
 */
public void setInit(GXCalCtlInt ctl, GPanel p)
{
	ctl_ = ctl;
	if (thePan_ != p || cal_.getParent() == null)
	{
		if (cal_.getParent() != null)
			cal_.getParent().remove(cal_);
		thePan_ = p;
		if (p != null && p.getPanel() != null)
			p.getPanel().add(cal_, 0);
	}
}

public void setLocation(int x, int y)
{
	this.x = x;
	this.y = y;
	cal_.setBounds(x, y, cx, cy);
}

public void setVisible(boolean v)
{
	super.setVisible(v);
	visible_ = v;
	if (v)
		cal_.setBounds(x, y, cx, cy);
	cal_.setVisible(v && cal_.getParent() != null);
	if (v)
		cal_.repaint();
}

/** Follows the panel: hidden with it, shown again if the picker is open. */
protected void setPeerVisible(boolean b)
{
	cal_.setVisible(b && visible_ && cal_.getParent() != null);
}

public boolean isVisible()	{ return visible_ && cal_.isVisible() && cal_.getParent() != null; }

/** Leaving the window closes the pop-up through its owner. */
public void setVisibleTr(boolean v)
{
	if (!v && ctl_ != null && ctl_ != this)
		close();
	else
		setVisible(v);
}

public void repaint()	{ cal_.repaint(); }

public void drawIt(Graphics g, boolean fFocus)
{
	if (isVisible())
		cal_.repaint();
}

public void setSelectMany(boolean b)	{ many_ = b; }

public void setButtonsVisible(boolean v, int index)
{
	buttons_[index] = v;
	cal_.repaint();
}

public void setDateRange(double[] da)	{ setDateRange(da[0], da[1]); }

/** A bound of -1 (or 0) leaves that side open. */
public void setDateRange(double low, double high)
{
	dates_ = null;
	low_ = low;
	high_ = high;
	lowDate_ = low > 0 ? new WCDate(low) : null;
	highDate_ = high > 0 ? new WCDate(high) : null;
	cal_.repaint();
}

/** Only the listed dates may be picked; the bounds become the first and last of them. */
public void limitDates(double[] da)
{
	dates_ = da;
	lowDate_ = highDate_ = null;
	low_ = high_ = -1;
	if (da != null && da.length > 0)
	{
		low_ = high_ = da[0];
		for (int i = 1; i < da.length; i++)
		{
			low_ = Math.min(low_, da[i]);
			high_ = Math.max(high_, da[i]);
		}
		lowDate_ = new WCDate(low_);
		highDate_ = new WCDate(high_);
	}
	cal_.repaint();
}

/**
 * Marks d as the current date; show turns the picker to its month. With fPreSelect_ in
 * select-many mode the date is also picked.
 */
public void selectDate(double d, boolean show)
{
	cursor_ = WCDate.getDate(d);
	if (show)
	{
		year_ = WCDate.getYear(cursor_);
		month_ = WCDate.getMonth(cursor_);
	}
	if (fPreSelect_ && many_ && !picks_.contains(new Double(cursor_)))
		picks_.addElement(new Double(cursor_));
	cal_.repaint();
}

/** Forgets the picked dates. */
public void clearDates()
{
	picks_.removeAllElements();
	cal_.repaint();
}

/** The owner callback when the picker is its own owner (GCalendar): the date goes out as msg_. */
public boolean controlSetText(Object o, boolean b)
{
	if (msg_ != -1 && thePan_ != null)
		thePan_.onChange(msg_, o, null, object_);
	return true;
}

public boolean buttonContains(int x, int y)	{ return false; }

private boolean inRange(double d)
{
	if (dates_ != null)
	{
		for (int i = 0; i < dates_.length; i++)
			if (WCDate.getDate(dates_[i]) == d)
				return true;
		return false;
	}
	return (low_ <= 0 || d >= WCDate.getDate(low_)) && (high_ <= 0 || d <= WCDate.getDate(high_));
}

private void close()
{
	ctl_.setSubVisible(ctl_, false);
	if (ctl_ != this && G.isTracking(this))
		G.setTracking(false, this);
}

private void turn(int months)
{
	int m = year_ * 12 + month_ - 1 + months;
	year_ = m / 12;
	month_ = m % 12 + 1;
	cal_.repaint();
}

/**
 * Handles a press on the picker's canvas (other sources are left alone).
 */
public boolean handleMouseEvent(Object o, MouseEvent e)
{
	if (o != cal_ || e.getID() != MouseEvent.MOUSE_PRESSED || ctl_ == null)
		return false;
	int ex = e.getX(), ey = e.getY();
	if (ey < HEAD)
	{
		if (ex < 20)
			turn(-1);
		else if (ex > cx - 20)
			turn(1);
		return true;
	}
	if (ey >= cy - BUT - 2)
	{
		int i = Math.min(3, ex * 4 / cx);
		if (!buttons_[i])
			return true;
		switch (i)
		{
			case 0: close(); break;
			case 1: turn(-12); break;
			case 2: turn(12); break;
			case 3:
				boolean pre = fPreSelect_;
				fPreSelect_ = false;
				selectDate(G.today(), true);
				fPreSelect_ = pre;
				pick(cursor_, false);
				break;
		}
		return true;
	}
	int row = (ey - HEAD - DAYS) / RH;
	int col = ex / CW;
	if (ey < HEAD + DAYS || row > 5 || col > 6)
		return true;
	double first = WCDate.getDate(year_, month_, 1);
	int day = row * 7 + col - firstWeekDay() + 1;
	if (day < 1 || day > daysInMonth())
		return true;
	pick(first + day - 1, e.getClickCount() > 1);
	return true;
}

private void pick(double d, boolean dbl)
{
	if (!inRange(d))
	{
		GUtil.beep();
		return;
	}
	cursor_ = d;
	Double dd = new Double(d);
	if (many_)
	{
		if (picks_.contains(dd))
			picks_.removeElement(dd);
		else
		{
			picks_.addElement(dd);
			ctl_.controlSetText(new GXDateCell(d), false);
		}
		cal_.repaint();
	}
	else
	{
		ctl_.controlSetText(new GXDateCell(d), true);
		close();
	}
	if (dbl && actionmsg_ != -1 && thePan_ != null)
		thePan_.onChange(actionmsg_, new GXDateCell(d), null, object_);
}

private int firstWeekDay()
{
	return WCDate.getWeekDay(WCDate.getDate(year_, month_, 1));
}

private int daysInMonth()
{
	return (int) (WCDate.getDate(year_ + month_ / 12, month_ % 12 + 1, 1) - WCDate.getDate(year_, month_, 1));
}

private void paintCal(Graphics g)
{
	g.setFont(font_);
	FontMetrics fm = g.getFontMetrics();
	int asc = fm.getAscent();
	g.setColor(Color.white);
	g.fillRect(0, 0, cx, cy);
	g.setColor(G.COLOR_PANEL_BACKGROUND);
	g.fillRect(0, 0, cx, HEAD);
	g.setColor(Color.black);
	g.drawRect(0, 0, cx - 1, cy - 1);
	int ty = (HEAD + asc) / 2;
	g.drawString("<", 6, ty);
	g.drawString(">", cx - 6 - fm.stringWidth(">"), ty);
	String[] ms = G.getMonths();
	String t = (ms.length >= 12 ? ms[month_ - 1] : String.valueOf(month_)) + " " + year_;
	g.drawString(t, (cx - fm.stringWidth(t)) / 2, ty);
	String[] ds = G.getDays();
	for (int i = 0; i < 7; i++)
	{
		String s = ds.length >= 7 ? ds[i] : "SMTWTFS".substring(i, i + 1);
		if (s.length() > 2)
			s = s.substring(0, 2);
		g.setColor(Color.gray);
		g.drawString(s, i * CW + (CW - fm.stringWidth(s)) / 2, HEAD + (DAYS + asc) / 2);
	}
	double first = WCDate.getDate(year_, month_, 1);
	int wd = firstWeekDay();
	int n = daysInMonth();
	double today = WCDate.getDate(G.today());
	for (int day = 1; day <= n; day++)
	{
		double d = first + day - 1;
		int pos = wd + day - 1;
		int xx = (pos % 7) * CW, yy = HEAD + DAYS + (pos / 7) * RH;
		boolean in = inRange(d);
		String s = String.valueOf(day);
		if (picks_.contains(new Double(d)) || !many_ && d == cursor_)
		{
			g.setColor(Color.blue.darker());
			g.fillRect(xx + 1, yy, CW - 2, RH - 1);
			g.setColor(Color.white);
		}
		else
		{
			if (d == cursor_)
			{
				g.setColor(Color.blue);
				g.drawRect(xx + 1, yy, CW - 3, RH - 2);
			}
			g.setColor(in ? (d == today ? Color.red.darker() : Color.black) : Color.lightGray);
		}
		g.drawString(s, xx + (CW - fm.stringWidth(s)) / 2, yy + (RH + asc) / 2 - 1);
	}
	String[] labels = { GUtil.OK != null && GUtil.OK.length() > 0 ? GUtil.OK : "OK", "<<", ">>",
		G.gs_q("TDY", "Today") };
	int bw = cx / 4;
	for (int i = 0; i < 4; i++)
		if (buttons_[i])
		{
			int bx = i * bw + 2, by = cy - BUT - 2;
			G.Draw3DBox(g, bx, by, bw - 4, BUT - 2, Color.lightGray, 1, true);
			G.DrawTextInBox(g, bx, by, bw - 4, BUT - 2, labels[i], Color.black, G.CENTER, true);
		}
}
}
