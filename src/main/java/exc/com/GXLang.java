/*
 * Turns a '~'-separated locale record into a date pattern and number symbols, then formats and
 * parses dates and parses numbers with them. setDateFormat derives per-field counts, slots and
 * start positions, plus the separators, a widened mask and a picture string. formatDate, parseDate
 * and parseDateRaw index those arrays, so they need a non-empty pattern first.
 */
package exc.com;

import exc.gx.G;

public class GXLang
{
	private char numDec_;
	private char numGroup_;
	private int numPerG_;
	private char numNeg_;
	private String numNegF_;

	String szDateMask_;
	String szDatePic_;
	/**
	 * Indexed by DAY, MONTH and YEAR: dateOrder_ holds the slot each field takes in the pattern,
	 * dateNum_ its letter count and dateStart_ the index of its first letter.
	 */
	private int[] dateOrder_;
	private int[] dateNum_;
	private char[] dateSeps_;
	private int[] dateStart_;
	private int dateFirst_;
	private String datesrc_;

	private static final int DAY	= 0;
	private static final int MONTH	= 1;
	private static final int YEAR	= 2;

	private String id_ = null;

	public GXLang(String val)
	{
		String[] sa = GUtil.getTokens(val, '~');
		id_ = sa[0];
		// Pieces 0, 2 and 3 give the id, the date pattern and the number format; piece 5, when
		// present, sets SYS@HELPURL, otherwise the SYS@HDEF_ text is used.
		G.vars.setVar("SYS@HELPURL", (sa.length >= 6 ? sa[5] : G.vars.getText("SYS@HDEF_")));
		setDateFormat(sa[2]);
		setNumberFormat(sa[3]);
	}

	public void setDateFormat(String sdate)
	{
		if (sdate.length() == 0) return; // Default format

		String[] date = GUtil.getTokens(sdate, '^');

		datesrc_ = date[0];
		char[] ca = date[0].toCharArray();

		// With no '^' part the first day is 1; an empty part leaves dateFirst_ as it was.
		if ( date.length > 1 )
		{
			if ( date[1].length() > 0 )
				dateFirst_ = GUtil.str2int(date[1]);
		}
		else
			dateFirst_ = 1;

		int[] cnt = new int[3];
		dateOrder_ = new  int[3];
		dateStart_ = new  int[3];
		char[] seps = new char[20];
		int sepcnt = 0;
		int ord = 0;
		int index;

		// For "m/d/yy", dateOrder_ becomes {1, 0, 2}, the counts {1, 1, 2}, dateStart_ {2, 0, 4}
		// and the separators "//".
		for (int i = 0; i < ca.length; i++)
		{
			index = "dmy".indexOf(ca[i]);
			if ( index >= 0 )
			{
				if (cnt[index] == 0)
				{
					dateOrder_[index] = ord++;
					dateStart_[index] = i;
				}
				cnt[index]++;
			}
			else
				seps[sepcnt++] = ca[i];
		}

		dateSeps_ = new char[sepcnt];
		for (int i = 0; i < sepcnt; i++)
			dateSeps_[i] = seps[i];

		dateNum_ = cnt;

		// Single d or m letters are doubled, so "m/d/yy" widens to "mm/dd/yy", giving mask
		// "NnPNnPNN" and picture "  /  /  ": year letters and the first day or month letter are
		// 'N', the second is 'n', separators are 'P'.
		int nlen = ca.length;

		if (cnt[DAY] == 1) nlen++;
		if (cnt[MONTH] == 1) nlen++;

		char[] nca = new char[nlen];

		for (int i = 0, j = 0; i < ca.length; i++)
		{
			nca[j++] = ca[i];
			index = "dm".indexOf(ca[i]);
			if (index != -1 && cnt[index] == 1) nca[j++] = ca[i];
		}

		cnt = new int[3];
		char[] mask = new char[nca.length];
		char[] pic = new char[nca.length];

		for (int i = 0; i < nca.length; i++)
		{
			index = "dmy".indexOf(nca[i]);
			if (index == -1)
			{
				mask[i] = 'P';
				pic[i] = nca[i];
			}
			else
			{
				cnt[index]++;
				mask[i] = (index == YEAR || cnt[index] == 1 ? 'N' : 'n');
				pic[i] = ' ';
			}
		}

		szDateMask_ = new String(mask);
		szDatePic_  = new String(pic);
	}

	private void setNumberFormat(String snum)
	{
		if (snum.length() == 0) return;

		String[] number = GUtil.getTokens(snum, '^');

		numDec_ = number[0].charAt(0);
		numGroup_ = number[1].charAt(0);
		numPerG_ = GUtil.str2int(number[2]);
		numNeg_ = number[3].charAt(0);
		numNegF_ = number[4];
	}

	public String getDateFormat() { return datesrc_; }
	public int getFirstDay() { return dateFirst_; }

	public char getDecSym() { return numDec_; }
	public void setDecSym(char c) { numDec_ = c; }
	public char getMinus() { return numNeg_; }
	public String getID() { return id_; }

	public String formatDate(double d, boolean sep)
	{
		int mon = WCDate.getMonth(d);
		int day = WCDate.getDay(d);
		int year = WCDate.getYear(d);

		StringBuffer sb = new StringBuffer();

		int date[] = new int[3];
		date[DAY] = day;
		date[MONTH] = mon;
		date[YEAR] = year;

		int yy;
		// Slot i prints the field named by dateOrder_[i], so {1, 0, 2} prints month, day, year.
		// Two-letter day and month are zero-padded, and a two-letter year prints year % 100 padded
		// to two digits.
		for (int i = 0; i < 3; i++)
		{
			switch(dateOrder_[i])
			{
				case DAY:
					if (day < 10 && dateNum_[DAY] == 2 ) sb.append('0');
					sb.append(day);
					break;
				case MONTH:
					if (mon < 10 && dateNum_[MONTH] == 2) sb.append('0');
					sb.append(mon);
					break;
				case YEAR:
					yy = year;
					if (dateNum_[YEAR] == 2)
					{
						yy = year % 100;
						if(yy < 10) sb.append('0');
						sb.append(yy);
					}
					else
						sb.append(year);
					break;
			}

			if (sep && i < dateSeps_.length) sb.append(dateSeps_[i]);
		}

		return new String(sb);
	}

	public boolean parseDate(String s, int[] dmy)
	{
		char[] ca = s.toCharArray();

		char[] digit = new char[ca.length+1];
		int j = 0;
		int cnt = 0;

		// Each non-digit and the end of the string close a digit run, which goes to the field
		// named by dateOrder_ for that slot; exactly three runs means success.
		for (int i = 0; i < ca.length+1; i++)
		{
			if (i < ca.length && Character.isDigit(ca[i]))
				digit[j++] = ca[i];
			else
			{
				dmy[dateOrder_[cnt++]] = GUtil.str2int(new String(digit,0,j));
				j = 0;
			}
		}

		boolean b = (cnt == 3);

		if (b)
		{
			// Two-digit years pivot: 49 becomes 2049, while 50 becomes 1950.
			if (dmy[YEAR] < 1900) dmy[YEAR] += 1900;
			if (dmy[YEAR] < 1950) dmy[YEAR] += 100;
		}

		return b;
	}

	public void parseDateRaw(String s, int[] dmy)
	{
		int st = 0;

		// Fields are read back to back with widths taken from dateNum_, so a dd/mm/yyyy pattern
		// reads characters 0-1, 2-3 and 4-7.
		for (int i = 0; i < 3; i++)
		{
			int f = dateOrder_[i];
			int cnt = dateNum_[f];
			dmy[f] = GUtil.str2int(s.substring(st, st+cnt));
			st +=cnt;
		}

		if (dateNum_[YEAR] == 2)
		{
			if (dmy[YEAR] < 1900) dmy[YEAR] += 1900;
			if (dmy[YEAR] < 1950) dmy[YEAR] += 100;
		}
	}

	public double parseNum(String s, int offset, boolean chkdec) throws Exception
	{
		char[] ca = s.toCharArray();
		char[] cao = new char[ca.length];
		char c;

		boolean neg = false;
		int j = 0;

		// Digits are kept, the decimal symbol becomes '.', the minus symbol anywhere makes the
		// result negative, and '.' passes only with chkdec; anything else, including the grouping
		// symbol, throws. With ',' and '-', "-1234,5" gives -1234.5.
		for (int i = offset; i < ca.length; i++)
		{
			c = ca[i];

			if (Character.isDigit(c))
				cao[j++] = c;
			else if (c == numDec_)
				cao[j++] = '.';
			else if (c == numNeg_)
				neg = true;
			else if (chkdec && c == '.')
				cao[j++] = c;
			else
				throw new Exception();
		}

		double d = Double.valueOf(new String(cao, 0, j)).doubleValue();

		if (neg) d *= -1.0;

		return(d);
	}


	public String getDateMask() { return szDateMask_; }
	public String getDatePic() { return szDatePic_; }
	public char[] getDateSeps() { return dateSeps_; }
	public int[] getDateOrder() { return dateOrder_; }
	public int[] getDateNum() { return dateNum_; }
	public int[] getDateStart() { return dateStart_; }
}
