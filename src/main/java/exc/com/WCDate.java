package exc.com;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * A date held as a double: the integer part is the day number (1899-12-30 is day 0, so
 * 1970-01-01 is 25569) and the fraction is the local time of day. 0 means no date.
 */
public class WCDate
{
	private static final long EPOCH = 25569;
	private static final long DAYMS = 86400000L;

	private double value_;

	/** the current date and time */
	public WCDate()
	{
		value_ = now();
	}

	public WCDate(double d)
	{
		value_ = d;
	}

	public WCDate(int y, int m, int d)
	{
		value_ = getDate(y, m, d);
	}

	public WCDate(int y, int m, int d, int h, int mi, int s)
	{
		value_ = getDate(y, m, d, h, mi, s, 0);
	}

	// ------------------------------------------------------------- static

	public static double now()
	{
		LocalDateTime t = LocalDateTime.now();
		return t.toLocalDate().toEpochDay() + EPOCH
			+ (t.toLocalTime().toNanoOfDay() / 1000000L) / (double)DAYMS;
	}

	public static double today()
	{
		return LocalDate.now().toEpochDay() + EPOCH;
	}

	/**
	 * month is 1-12. An invalid date gives 0.
	 */
	public static double getDate(int y, int m, int d)
	{
		try
		{
			return LocalDate.of(y, m, d).toEpochDay() + EPOCH;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public static double getDate(int y, int m, int d, int h, int mi, int s, int ms)
	{
		double day = getDate(y, m, d);
		if (day == 0) return 0;
		return day + (h * 3600000L + mi * 60000L + s * 1000L + ms) / (double)DAYMS;
	}

	public static double getDate(double d)
	{
		return Math.floor(d);
	}

	public static double getTime(double d)
	{
		return d - Math.floor(d);
	}

	private static LocalDate local(double d)
	{
		return LocalDate.ofEpochDay((long)Math.floor(d) - EPOCH);
	}

	/** milliseconds into the day, rounded */
	private static long millis(double d)
	{
		return Math.floorMod(Math.round(d * DAYMS), DAYMS);
	}

	public static int getYear(double d)
	{
		return local(d).getYear();
	}

	public static int getMonth(double d)
	{
		return local(d).getMonthValue();
	}

	public static int getDay(double d)
	{
		return local(d).getDayOfMonth();
	}

	/** 0 = Sunday */
	public static int getWeekDay(double d)
	{
		return (int)Math.floorMod((long)Math.floor(d) + 6, 7L);
	}

	public static int getMilli(double d)
	{
		return (int)(millis(d) % 1000);
	}

	public static double addDays(double d, int n)
	{
		return d + n;
	}

	public static String getMDY(double d)
	{
		return getMDY(d, true);
	}

	/**
	 * the date in the language's format (m/d/y when no language is set), "" for no date. sep
	 * false leaves out the separators.
	 */
	public static String getMDY(double d, boolean sep)
	{
		if (d == 0) return "";
		return GUtil.lang != null ? GUtil.lang.formatDate(d, sep) : format(d, 1, sep ? '/' : '\0');
	}

	/**
	 * Codes: 0 yyyy-mm-dd, 1 mm-dd-yyyy, 2 dd-mm-yyyy, 10 HH:mm:ss, 11 HH:mm:ss.mmm, 12 the value
	 * as seconds with 3 decimals. c is the separator; '\0' means none.
	 */
	public static String format(double d, int code, char c)
	{
		StringBuffer sb = new StringBuffer();
		if (code == 12)
			return GUtil.format(d * 86400, 3);
		if (code >= 10)
		{
			long ms = millis(d);
			pad(sb, (int)(ms / 3600000), 2, c);
			pad(sb, (int)(ms / 60000 % 60), 2, c);
			pad(sb, (int)(ms / 1000 % 60), 2, '\0');
			if (code == 11)
			{
				sb.append('.');
				pad(sb, (int)(ms % 1000), 3, '\0');
			}
			return sb.toString();
		}
		LocalDate ld = local(d);
		int y = ld.getYear(), m = ld.getMonthValue(), dd = ld.getDayOfMonth();
		switch (code)
		{
			case 1:
				pad(sb, m, 2, c);
				pad(sb, dd, 2, c);
				pad(sb, y, 4, '\0');
				break;
			case 2:
				pad(sb, dd, 2, c);
				pad(sb, m, 2, c);
				pad(sb, y, 4, '\0');
				break;
			default:
				pad(sb, y, 4, c);
				pad(sb, m, 2, c);
				pad(sb, dd, 2, '\0');
		}
		return sb.toString();
	}

	private static void pad(StringBuffer sb, int n, int len, char c)
	{
		String s = Integer.toString(n);
		for (int i = s.length(); i < len; i++)
			sb.append('0');
		sb.append(s);
		if (c != '\0')
			sb.append(c);
	}

	// ------------------------------------------------------------- instance

	/** the date part only */
	public double getDate()
	{
		return Math.floor(value_);
	}

	public double getDateTime()
	{
		return value_;
	}

	public void setDate(double d)
	{
		value_ = d;
	}

	public double getTime()
	{
		return getTime(value_);
	}

	public int getYear()
	{
		return getYear(value_);
	}

	public int getMonth()
	{
		return getMonth(value_);
	}

	public int getDay()
	{
		return getDay(value_);
	}

	public int getHH()
	{
		return (int)(millis(value_) / 3600000);
	}

	public int getMM()
	{
		return (int)(millis(value_) / 60000 % 60);
	}

	public int getSec()
	{
		return (int)(millis(value_) / 1000 % 60);
	}

	public int getWeekDay()
	{
		return getWeekDay(value_);
	}

	public String getMDY()
	{
		return getMDY(value_);
	}

	public void addDays(int n)
	{
		value_ += n;
	}

	/**
	 * Keeps the day and time; the value becomes 0 when that day does not exist in the new month.
	 */
	public void addMonth(int n)
	{
		int m = getYear() * 12 + getMonth() - 1 + n;
		double d = getDate(Math.floorDiv(m, 12), Math.floorMod(m, 12) + 1, getDay());
		value_ = (d == 0) ? 0 : d + getTime();
	}

	public String format(int code, char c)
	{
		return format(value_, code, c);
	}

	public String format(int code)
	{
		return format(value_, code, '\0');
	}
}
