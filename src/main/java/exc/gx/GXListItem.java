package exc.gx;

import exc.com.GUtil;
import exc.com.WCComparable;

import java.awt.Color;

/**
 * One line of a list or combo: the cell texts s_, the caller's object obj_, the selection mark and
 * optional line colours. Sorting compares the cell at the mask index. With sortn cleared (the
 * list's own header sort) cells that both read as numbers compare by value, otherwise by text.
 */
public class GXListItem implements WCComparable
{
	public static boolean	sortn		= true;
	public String[]			s_;
	public Object			obj_;
	public boolean			select_;
	public Color			frontcolor_	= null;
	public Color			backcolor_	= null;

public GXListItem(String s, boolean select, Object obj)
{
	this(new String[] { s == null ? "" : s }, select, obj);
}

public GXListItem(String[] s, boolean select, Object obj)
{
	s_ = s;
	select_ = select;
	obj_ = obj;
}

private int compare(WCComparable o, int index)
{
	String a = cell(this, index), b = cell((GXListItem) o, index);
	if (!sortn)
	{
		try
			{ return Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim())); }
		catch (NumberFormatException e) { }
		return GUtil.compareTo(a.toUpperCase(), b.toUpperCase());
	}
	return GUtil.compareTo(a, b);
}

private static String cell(GXListItem li, int index)
{
	if (index < 0)
		index = 0;
	return index < li.s_.length && li.s_[index] != null ? li.s_[index] : "";
}

public boolean isLessThan(WCComparable o, int index)	{ return compare(o, index) < 0; }

public boolean isGreaterThan(WCComparable o, int index)	{ return compare(o, index) > 0; }

public boolean isEqualTo(WCComparable o, int index)	{ return compare(o, index) == 0; }
}
