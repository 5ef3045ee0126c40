package exc.gx;

import exc.com.GUtil;
import exc.com.WCComparable;
import exc.com.WCComparableEx;
import exc.com.WCDate;

import java.util.Hashtable;

/**
 * Variable definition. Sorting goes by name, then by order number (mapped through the CRF table
 * when an entry exists), then by sequence number.
 */
public class GVar implements WCComparableEx
	{
	static protected Hashtable crf_ = null;
	private GVarFilter filter = null; // filter controls
	protected String name = null; // Name
	protected Object value = null; // String or Boolean
	protected String key = null; // key to 'profile'

	protected String profile = null; // profile name
	private int order = 0; // order number
	private int sortSeq_ = 0; // sort sequence

	//
	// Scratch buffer for building CRF lookup keys
	//
	private static StringBuffer work_ = new StringBuffer();

	public GVar(String name, Object value)
		{
		this.name = name;
		this.value = value;
		profile = "";
		}

	/**
	 * f has the form "form^start^end^u1^u2...". Empty tokens keep the defaults, and dates that
	 * cannot be read keep the open range.
	 */
	public GVar(String pre, String p, String f, String n, String s, int ord)
		{
		double sdate = 0;
		double edate = Double.MAX_VALUE;
		String form = null;
		String[] ufilter = null;

		profile = p;
		if (f != null)
			{
			String[] sa = GUtil.getTokens(f, '^');
			int cnt = sa.length;
			if (cnt > 0)
				{
				if (sa[0].length() > 0) form = sa[0];
				}
			if (cnt > 1) sdate = parseDate(sa[1], sdate);
			if (cnt > 2) edate = parseDate(sa[2], edate);
			cnt -= 3;
			if (cnt > 0)
				{
				ufilter = new String[cnt];
				for(int i = 0; i < cnt; i++)
					{
					if (sa[i + 3].length() > 0)
						ufilter[i] = sa[i + 3];
					}
				}
			}

		//
		// Extract the key and the name independently
		//
		int j = n.indexOf('.');
		// Names starting with "D:" keep their dots. Otherwise "ACCT.7" splits into the name "ACCT"
		// and the key "7". n must not be null.
		if (j != -1 && !n.startsWith("D:"))
			{
			key = n.substring(j + 1);
			n = n.substring(0, j);
			}

		value = G.varSub(s);
		// An ord of -1 maps to 9999, which compareFields never passes through ordctl.
		order = (ord != -1) ? ord : 9999; // 9999 is the default order

		//
		// Create the filter
		//
		if (sdate == 0 && edate == Double.MAX_VALUE &&
			form == null && ufilter == null)
			filter = null;
		else
			filter = new GVarFilter(sdate, edate, form, ufilter);

		name = n;
		// The prefix is applied after the key is split off.
		if (pre != null) name = pre + n;
		}

	/**
	 * See if this definition applies to the filter conditions
	 */
	protected boolean applies(GVarFilter f)
		{
		// A missing filter on either side always applies.
		if (filter == null || f == null) return (true);
		return (filter.applies(f));
		}

	private double parseDate(String s, double def)
		{
		try
			{
			// Reads the first eight characters as year, month and day. Short or null input falls
			// back to def.
			int y = GUtil.str2int(s.substring(0, 4));
			int m = GUtil.str2int(s.substring(4, 6));
			int d = GUtil.str2int(s.substring(6, 8));
			return (WCDate.getDate(y, m, d));
			}
		catch (Exception e)
			{
			return (def);
			}
		}

	public boolean isLessThan(WCComparable compObj, int index)
		{
		return (compareFields(compObj) < 0);
		}

	public boolean isGreaterThan(WCComparable compObj, int index)
		{
		return (compareFields(compObj) > 0);
		}

	public boolean isEqualTo(WCComparable compObj, int index)
		{
		return (true);
		}

	private int compareFields(WCComparable compObj)
		{
		// Only the same object compares as equal. Distinct definitions never tie, so all of them
		// are kept.
		if (this == compObj) return (0);
		GVar fes = (GVar) compObj;

		//
		// try to get the name, without going into the CRF
		//
		int r = GUtil.compareTo(name, fes.name);
		if (r != 0) return (r);

		//
		// Same name. Compare seq order #s
		//
		int order1 = order;
		int order2 = fes.order;

		if (crf_ != null)
			{
			GXCrfItem crfItem = null;
			Object o = null;

			//
			// don't allow 2 items with the same name to be equivalent,
			// or we won't save them all
			//
			String s = name;
			// Lookup order for "D:A.B:C" is "D:A.B:C", then "D:A.*:C", then "D:A.B", then "D:A".
			if (s.startsWith("D:"))
				{
				o = crf_.get(s);
				if (o == null)
					{
					int k = s.lastIndexOf(':');
					if (k != -1)
						{
						int j = s.lastIndexOf('.');
						if (j != -1)
							{
							StringBuffer sb = work_;
							sb.setLength(0);
							sb.append(s.substring(0, j + 1));
							sb.append('*');
							sb.append(s.substring(k));
							o = crf_.get(sb.toString());
							}
						if (o == null)
							{
							s = s.substring(0, k);
							o = crf_.get(s);
							if (o == null)
								{
								k = s.lastIndexOf('.');
								if (k != -1)
									{
									s = s.substring(0, k);
									o = crf_.get(s);
									}
								}
							}
						}
					}
				}
			else if (key != null && key.length() > 0 && key.equals(fes.key))
				{
				o = crf_.get(name + '.' + key);
				if (o == null) o = crf_.get(name);
				}
			else
				{
				o = crf_.get(name);
				}

			if (o != null)
				{
				crfItem = (GXCrfItem) o;
				int[] ordctl = crfItem.ordctl;
				// The order must be a valid index into ordctl. The value 9999 is left as is.
				order1 = (order != 9999) ? ordctl[order] : order;
				order2 = (fes.order != 9999) ? ordctl[fes.order] : 9999;
				}
			}

		//
		// If the items have the same order number, fall back to
		// the sequence number to avoid sorting randomly.
		//
		if (order1 == order2)
			{
			order1 = getSeq();
			order2 = fes.getSeq();
			}

		//
		// Take the actual #order# columns
		//
		return ((order1 < order2) ? -1 : 1);
		}

	public int getSeq() { return (sortSeq_); }

	public void setSeq(int seq) { sortSeq_ = seq; }

	public Object getValue() { return (value); }

	public String getKey() { return (key); }

	public GVarFilter getFilter() { return (filter); }

	public String getName() { return (name); }

	protected void setValue(Object o) { value = o; }

	protected void setFilter(GVarFilter f) { filter = f; }
	}
