package exs.db;

import exc.com.GField;
import exc.com.WCUtil;

/**
 * Used to format data so it can be loaded into the database.
 */

public class WCDBFormat {

    /**
     * Format a date value for insertion/update into the database.
     *
     * @param df date value
     */
    public static final String dateToDB(GField df) {
        return dateToDB(df.getDate());
    }

    /**
     * Format a date value for insertion/update into the database.
     *
     * @param d date value
     */
    public static final String dateToDB(double d) {
		// Zero or negative dates become an empty string. This differs from textToDB, which turns
		// empty text into the SQL keyword null.
		if(d>0) {
			return WCDBdate.format(d);
		} else {
			return "";
		}
	}

    /**
     * Format a number for insertion/update into the database.
     *
     * @param df GField field
     */
    public static final String numToDB(GField df) {
		return WCUtil.format(df.getNumber(),df.getDecimal());
	}

    /**
     * Format a number for insertion/update into the database.
     *
     * @param d number
     * @param dec number of decimal places after the decimal point
     */
    public static final String numToDB(double d, int dec) {
		return WCUtil.format(d,dec);
	}

    public static final String textToDB(GField df) {
        return textToDB(df.getText());
    }

    public static final String textToDB(String s) {
        return textToDB(s, -1);
    }

    /**
     * Format text as a quoted SQL literal. Embedded quotes are doubled and
     * NUL characters are dropped; empty text becomes null.
     */
	public static final String textToDB(String s, int maxLen) {
        int  count = 0;
        int  sLen = s.length();
        // Returned unquoted, so the column receives SQL NULL. A null s throws NullPointerException
        // on length().
        if (sLen==0) { return "null"; }
        // The worst case is every character being a quote: each is doubled, plus two enclosing
        // quotes. For example, "a'b" has length 3 and capacity 8, and gives 'a''b'.
        StringBuffer sb = new StringBuffer(2 * sLen + 2);
        byte[] bytes = s.getBytes();
        // opening quote
        sb.append('\'');
        for(int i=0; i < sLen; i++) {
            // embedded ' is doubled.
            if (s.charAt(i) == '\'') { sb.append('\''); }
            // skip NUL (as byte or char)
            if ((bytes[i] != 0) && (s.charAt(i) != 0)) {
                sb.append(s.charAt(i));
                // check for truncation as indicated by maxLen
                if (maxLen>0) {
                    // maxLen counts kept characters, not the extra quote from doubling; 0 or less
                    // means no limit. For example, "abcd" with maxLen 2 gives 'ab'.
                    if (++count >= maxLen) break;
                }
            }
        }
        // closing quote
        sb.append('\'');
        return sb.toString();
	}
}
