package exs.db;

import exc.com.WCDate;

/**
 * Date object.
 */

public class WCDBdate extends WCDate {
	/**
	 * SQL standard format.
	 */
	final static public int ODBC = 4;
	
	public WCDBdate(double d) {
		super(d);
	}
	
	/**
	 * Formats date to string. <br>
	 * date : date
	 */
	static public String format(double d) {
		StringBuffer s = new StringBuffer();
		int month = getMonth(d);
		int day = getDay(d);
		int year = getYear(d);
		// Writes a JDBC date escape. Month and day are padded to two digits but the year is not,
		// e.g. month 3, day 7 gives -03-07.
		s.append("{d'");
		s.append(year);
		s.append('-');
		if (month < 10)
			s.append('0');
		s.append(month);
		s.append('-');
		if (day < 10)
			s.append('0');
		s.append(day);
		s.append("'}");
		return s.toString();
	}
}
