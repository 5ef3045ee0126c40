package exc.tea;

/**
 * Constants of the expense form shared by the client and the server load (exs.db.WCT extends it).
 * AAL_* are the field indexes of an "AAL" (account allocation) row: the allocation type (E
 * expense, C credit), the parts (index 1), the account name, the percent, the expense and credit
 * amounts and the credit card number. genCodes_ lists the general-page codes; the position of a code is the
 * position of its 'X' flag in CLM field 32.
 */
public class T {
	public static final int AAL_DEFIND = 0;
	public static final int AAL_ACTNAME = 2;
	public static final int AAL_PERCENT = 3;
	public static final int AAL_AMTEXPENSE = 4;
	public static final int AAL_AMTCREDIT = 5;
	public static final int AAL_CREDITCARDNO = 6;

	public static final String[] genCodes_ = {
		"GENCHG", "GENDIE", "GENINT", "GENSPO",
		"GENOP1", "GENOP2", "GENOP3", "GENOP4", "GENOP5", "GENADV"
	};
}
