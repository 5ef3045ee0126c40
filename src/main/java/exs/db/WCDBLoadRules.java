/*
 * Parses comma-separated load rules and mapping rules into parallel arrays and answers queries
 * against them. Each rule line gives a table, a to-field number, a from-field number, an @-keyword
 * turned into one of the numeric rule codes, and an optional fifth field kept as text. Index i in
 * every array refers to the same line. lookupRule does a forward scan in which null or NULLRULE
 * arguments match anything, and maxRuleField and getAllRules call it repeatedly from just past the
 * previous hit. Map lines pair a GRow name with a table name.
 */
package exs.db;

import exc.com.GVector;

public class WCDBLoadRules {
	private String[] Tables = null;
	private int[] ToFields = null;
	private int[] FromFields = null;
	private int[] Rules = null;
	private String[] Rest = null;
	/**
	 * Starts with one slot so getAllRules can still store its END_EXTRACTS terminator when no
	 * split rules are loaded.
	 */
	private int[] ExtractRules = new int[1];
	private String[] MapGRow = null;
	private String[] MapTable = null;

	public static byte NULLRULE = -1;
	public static byte RPTKEYRULE = 0;
	public static byte SEQNORULE = 1;
	public static byte PARENTRULE = 2;
	public static byte GENERATERULE = 3;
	public static byte SETKEYRULE = 4;
	public static byte EXTRACTRULE = 5;
	public static byte SKIPRULE = 6;
	public static byte SKIPALLRULE = 7;
	public static byte SPLITRULE = 8;
	public static byte TRUNCRULE = 9;
	public static byte NORULE = 10;
	public static byte GROWONLYRULE = 11;
	public static byte ENCTRUNCRULE = 12;
	public static byte ENCRYPTRULE = 13;

	private static String RPTKEY = "@RPTKEY";
	private static String SEQNO = "@SEQNO";
	private static String PARENT = "@PARENT";
	private static String GENERATE = "@GENERATE";
	private static String SETKEY = "@SETKEY";
	private static String EXTRACT = "@EXTRACT";
	private static String SKIP = "@SKIP";
	private static String SKIPALL = "@SKIPALL";
	private static String SPLIT = "@SPLIT";
	private static String TRUNC = "@TRUNC";
	private static String GROWONLY = "@GROWONLY";
	private static String ENCTRUNC = "@ENCTRUNC";
	private static String ENCRYPT = "@ENCRYPT";

	public static int END_EXTRACTS = 99999;

	/**
	 * Each getter returns null or NULLRULE when the arrays were never built or the index is out of
	 * range, because the exception is caught.
	 */
	public String getTable(int i) {
		String s;
		try {
			s = Tables[i];
		} catch (Exception e) {
			s = null;
		}
		return s;
	}

	public int getToField(int index) {
		int f;

		try {
			f = ToFields[index];
		} catch (Exception e) {
			f = NULLRULE;
		}
		return f;
	}

	public int getFromField(int i) {
		int f;

		try {
			f = FromFields[i];
		} catch (Exception e) {
			f = NULLRULE;
		}
		return f;
	}

	public int getRule(int i) {
		int r;

		try {
			r = Rules[i];
		} catch (Exception e) {
			r = NULLRULE;
		}
		return r;
	}

	public String getRest(int i) {
		String s;

		try {
			s = Rest[i];
		} catch (Exception e) {
			s = null;
		}
		return s;
	}

	// returns rule# in Rules[]
	// specify NULLRULE to ignore any field
	public int lookupRule(String s, int tfNum, int ffNum, int rule, String Rest,
			int startPos) {
		if (Rules == null)
			return NULLRULE;
		int ArrayCount = Rules.length;
		// Scans forward from startPos and returns the first index where every non-wildcard
		// argument matches. The Rest parameter is compared with the field of the same name through
		// this.Rest.
		for (int i = startPos; i < ArrayCount; i++) {
			if (((s == null) || s.equals(Tables[i]))
					&& ((tfNum == NULLRULE) || tfNum == ToFields[i])
					&& ((ffNum == NULLRULE) || ffNum == FromFields[i])
					&& ((rule == NULLRULE) || rule == Rules[i])) {
				if ((Rest == null) || Rest.equals(this.Rest[i]))
					return i;
			}
		}
		return NULLRULE;
	}

	// determine the highest "to" field number among the table's rules
	// returns: 0 - no rules loaded
	// >0 = top to field #
	public int maxRuleField(String tableName) {
		int i = -1;
		int r = NULLRULE, tfNum;
		int maxtf = 0;

		// Starting from i = -1, each pass searches from one past the last match, so every rule of
		// the table is visited once. For to-fields 3, -1 and 7 the result is 7, and a table with
		// no rules gives 0.
		while (true) {
			i = lookupRule(tableName, NULLRULE, NULLRULE, NULLRULE, null, ++i);
			if (i < 0)
				r = NORULE;
			else {
				tfNum = ToFields[i];
				if (tfNum > maxtf)
					maxtf = tfNum;
			}
			if (r == NORULE)
				return maxtf;
		}
	}

	// returns the indexes of all matching rules in the Rules array,
	// terminated by END_EXTRACTS
	public int[] getAllRules(String s, int tfNum, int ffNum, int Rule,
			String Rest) {
		// Fills the shared ExtractRules array, so the returned array is overwritten by the next
		// call. Its length of rule count plus one leaves room for the terminator even when every
		// rule matches.
		int r = NULLRULE, idx = 0, i = -1;

		while (true) {
			i = lookupRule(s, tfNum, ffNum, Rule, Rest, ++i);
			if (i < 0)
				r = NORULE;
			else
				ExtractRules[idx++] = i;
			if (r == NORULE) {
				ExtractRules[idx] = END_EXTRACTS;
				return ExtractRules;
			}
		}
	}

	public String lookupMapping(String GRowName) {
		if (GRowName == null)
			return null;
		if (MapGRow == null)
			return GRowName;
		int ArrayCount = MapGRow.length;

		for (int i = 0; i < ArrayCount; i++) {
			if (GRowName.equals(MapGRow[i])) {
				// A table of "N/A" maps the name to null, while a name with no map line maps to
				// itself.
				if (MapTable[i].equals("N/A"))
					return null;
				return MapTable[i];
			}
		}
		return GRowName;
	}

	public WCDBLoadRules(String[] SplitRules, String[] MapRules) {
		// The do/while(false) lets break skip parsing, leaving the arrays null when no split rules
		// were loaded.
		do {
			if (SplitRules == null)
				break;
			int ArrayCount = SplitRules.length;
			String s = null;
			int FieldCount = 0;
			GVector Values = new GVector();

			Tables = new String[ArrayCount];
			ToFields = new int[ArrayCount];
			FromFields = new int[ArrayCount];
			Rules = new int[ArrayCount];
			Rest = new String[ArrayCount];
			ExtractRules = new int[ArrayCount + 1];

			for (int i = 0; i < ArrayCount; i++) {
				Values.setSize(0);
				FieldCount = parseCommaDelim(SplitRules[i], Values);

				Tables[i] = (String) Values.elementAt(0);

				s = (String) Values.elementAt(1);
				if (s != null) {
					s = s.trim();
				}
				// parseCommaDelim stores an empty field as a single space, which trims to empty
				// here, so a blank field becomes NULLRULE.
				if (s.length() == 0)
					ToFields[i] = NULLRULE;
				else {
					ToFields[i] = str2num(s);
				}

				s = (String) Values.elementAt(2);
				if (s != null) {
					s = s.trim();
				}
				if (s.length() == 0)
					FromFields[i] = NULLRULE;
				else {
					FromFields[i] = str2num(s);
				}

				s = (String) Values.elementAt(3);

				if (s.equals(RPTKEY))
					Rules[i] = RPTKEYRULE;
				else if (s.equals(SEQNO))
					Rules[i] = SEQNORULE;
				else if (s.equals(PARENT))
					Rules[i] = PARENTRULE;
				else if (s.equals(GENERATE))
					Rules[i] = GENERATERULE;
				else if (s.equals(SETKEY))
					Rules[i] = SETKEYRULE;
				else if (s.equals(EXTRACT))
					Rules[i] = EXTRACTRULE;
				else if (s.equals(SKIP))
					Rules[i] = SKIPRULE;
				else if (s.equals(SKIPALL))
					Rules[i] = SKIPALLRULE;
				else if (s.equals(SPLIT))
					Rules[i] = SPLITRULE;
				else if (s.equals(TRUNC))
					Rules[i] = TRUNCRULE;
				else if (s.equals(GROWONLY))
					Rules[i] = GROWONLYRULE;
				else if (s.equals(ENCTRUNC))
					Rules[i] = ENCTRUNCRULE;
				else if (s.equals(ENCRYPT))
					Rules[i] = ENCRYPTRULE;

				// Only the fifth field is kept; any later comma-separated fields are not stored.
				if (FieldCount < 5)
					Rest[i] = null;
				else
					Rest[i] = (String) Values.elementAt(4);
			}
		} while (false);

		do {
			if (MapRules == null)
				break;
			int ArrayCount = MapRules.length;
			int FieldCount = 0;
			GVector Values = new GVector();

			MapGRow = new String[ArrayCount];
			MapTable = new String[ArrayCount];

			for (int i = 0; i < ArrayCount; i++) {
				Values.setSize(0);
				FieldCount = parseCommaDelim(MapRules[i], Values);

				MapGRow[i] = (String) Values.elementAt(0);
				MapTable[i] = (String) Values.elementAt(1);
			}
		} while (false);

		return;
	}

	// returns the number of fields in a comma delimited string
	public static final int parseCommaDelim(String Record) {
		return parseCommaDelim(Record, null);
	}

	// returns the number of fields in a comma delimited string
	public static final int parseCommaDelim(String Record, GVector Values) {
		if (Record == null)
			return 0;
		int LastIndex = Record.length() - 1;
		int Count = 1;
		int nextIndex = Record.indexOf(",");
		int prevIndex = 0;
		// Walks comma by comma, and the loop stops at a comma in the last position, so a trailing
		// comma adds no field. "T,3,,@SKIP" yields "T", "3", " ", "@SKIP" and a count of 4, while
		// "T,3," yields "T", "3" and a count of 2.
		while ((nextIndex >= 0) && (nextIndex != LastIndex)) {
			if (Values != null) {
				if (prevIndex == nextIndex)
					Values.addElement(" ");
				else
					Values.addElement(Record.substring(prevIndex, nextIndex));
			}
			Count++;
			prevIndex = nextIndex + 1;
			nextIndex = Record.indexOf(",", prevIndex);
		}
		if (Values != null) {
			// When Values is given, the record must be non-empty, since LastIndex would be -1
			// here.
			if (Record.charAt(LastIndex) == ',') {
				Values.addElement(Record.substring(prevIndex, LastIndex));
			} else {
				Values.addElement(Record.substring(prevIndex));
			}
		}
		return Count;
	}

	public static final int str2num(String s) {
		int i = -1;
		try {
			Double D = null;
			// The text is parsed as a double and truncated toward zero, so "3.9" gives 3. Null or
			// unparseable text gives -1, the same value as NULLRULE.
			D = Double.valueOf(s.trim());
			i = D.intValue();
		} catch (Exception e) {
		}
		return i;
	}
}
