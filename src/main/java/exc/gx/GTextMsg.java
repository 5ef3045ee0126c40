/*
 * Supplies validation message strings by index. The first request splits the "GTM" string from
 * G.gs_ on '|' into a cached array, and the int constants name positions in that array. The
 * one-token form passes the message, tok1 and '&' to GUtil.parseText.
 */
package exc.gx;

import exc.com.GUtil;

public class GTextMsg
	{
	public static final int INCORRECT_ENTRY = 0;
	public static final int ENTRY_ALPHA = 1;
	public static final int ENTRY_ALPHA_OR_BLANK = 2;
	public static final int ENTRY_NUMERIC = 3;
	public static final int ENTRY_NUMERIC_BLANK = 4;
	public static final int ENTRY_ALPHANUMERIC = 5;
	public static final int ENTRY_ALPHANUMERIC_BLANK = 6;
	public static final int NUMBER_N_DECIMALS = 7;
	public static final int NUMBER_N_DIGITS = 8;
	public static final int BAD_NUMBER = 9;
	public static final int NUMBER_POSITIVE = 10;
	public static final int NUMBER_EXCEEDS_MAX = 11;
	public static final int NUMBER_TOO_BIG = 12;
	public static final int ENTRY_CAN_EXCEED_X_CHARS = 13;
	public static final int ENTRY_MUST_BE_AT_LEAST_X_CHARS = 14;
	public static final int ENTRY_MUST_BE_EXACTLY_X_CHARS = 15;
	public static final int ENTRY_IS_REQUIRED = 16;
	public static final int DATE_IS_INCORRECT = 17;
	public static final int HI_DATE_ALLOWED_IS = 18;
	public static final int LO_DATE_ALLOWED_IS = 19;
	public static final int DATE_RANGE_IS = 20;
	public static final int VALID_DATES_ARE = 21;

	/**
	 * Null until the first getText call; checkMsg fills it once and later calls reuse it.
	 */
	private static String[] text = null;

	public static final String getText(int index)
		{
		checkMsg();
		// An index at or past the number of tokens throws ArrayIndexOutOfBoundsException.
		return (text[index]);
		}

	public static final String getText(int index, String tok1)
		{
		checkMsg();
		return (GUtil.parseText(text[index], new String[]
			{ tok1 }, '&'));
		}

	private static void checkMsg()
		{
		if (text == null)
			text = GUtil.getTokens(G.gs_("GTM"), '|');
		}
	}
