/*
 * Holds the shared string codes and integer positions used for transaction audit records:
 * one-letter status codes, event action names, control keys, prepay statuses, defaults, attachment
 * types, and index positions into several kinds of row. Everything is static and nothing is
 * computed, so code reads these fields directly instead of repeating literals. Fields marked final
 * are compile-time constants that Java copies into calling classes, so changing one means
 * recompiling its users. Fields without final are read at run time, and any code that reassigns
 * one changes it for every reader.
 */
package exs.db;

import exc.tea.T;

/**
 * Transaction audit table constants.
 */

public class WCT extends T {

	// 
	// TRANSACTION STATUSES
	//

	public static String LOADSTARTED = "S";
	/**
	 * Status codes are one character each and all six differ, so a stored status maps back to
	 * exactly one constant.
	 */
	public static String LOADCOMPLETE = "L";
	public static String BYPASS = "B";
	public static String AVAILFORPAY = "P";
	public static String AVAILFOREXTRACT = "X";
	public static String FINALIZED = "F";

	// 
	// TRANSACTION EVENT ACTIONS
	//

	public static String SUBMIT_ACTION = "SUBMIT";
	/**
	 * Action codes differ in length, from "SUBFOR" to "LATE RECEIPT NOTICE", so any column that
	 * stores them must fit the longest one.
	 */
	public static String APPROVE_ACTION = "APPROVE";
	public static String PREPARE_ACTION = "PREPARE";
	public static String SUBMITFOR_ACTION = "SUBFOR";
	public static String REJECT_ACTION = "REJECT";
	public static String REVIEW_ACTION = "REVIEW";
	public static String EXPAPPROVE_ACTION = "APPROVEP";
	public static String EXPREJECT_ACTION = "REJECTP";
	public static String SYSAPPROVE_ACTION = "SYSAPPR";

	public static String OWNER_ACTION = "OWNER";

	/**
	 * These action values contain spaces, so comparisons must match the whole string exactly,
	 * spaces included.
	 */
	public static String REC_MATCH_ACTION = "MATCHED";
	public static String REC_ENTRY_ACTION = "RECEIPTS ENTERED";
	public static String LOAD_ACTION = "LOADED";
	public static String LATE_RECEIPT_ACTION = "LATE RECEIPT NOTICE";
	public static String AVAILFORPAY_ACTION = "AVAILPAY";
	public static String AVAILFOREXTRACT_ACTION = "AVAILEXT";

	public static String CARD_ACTION = "CREDITCARD EXTRACT";
	public static String ACH_ACTION = "ACH EXTRACT";
	public static String LEDGER_ACTION = "LEDGER EXTRACT";
	public static String PAYROLL_ACTION = "PAYROLL EXTRACT";
	public static String AP_ACTION = "AP EXTRACT";
	public static String AUDITSEL_ACTION = "AUDSEL";
	public static String AUDITCOMP_ACTION = "AUDCOMP";

	// 
	// CONTROL KEY CONSTANTS
	//

	// Control file ctlkey(s).
	public static final String CTL_LOAD = "LOAD";
	/**
	 * Control keys are final, unlike the status and action fields above, so their values are
	 * copied into callers when those callers are compiled.
	 */
	public static final String CTL_CARD = "CARD";
	public static final String CTL_ACH = "ACH";
	public static final String CTL_PAYROLL = "PAYROLL";
	public static final String CTL_LEDGER = "LEDGER";
	public static final String CTL_AP = "AP";
	/**
	 * The lock keys contain a space, for example "EXTRACT LOCK", and only an exact match finds the
	 * control record.
	 */
	public static final String CTL_EXTRACT_LOCK = "EXTRACT LOCK";
	public static final String CTL_ONLINE_LOCK = "ONLINE LOCK";
	public static final String CTL_DAILYLOCK = "DAILYLOCK";
	public static final String CTL_PREFILL_LOCK = "PREFILL LOCK";

	// 
	// PREPAY STATUSES
	//

	public static final String PRE_INITIAL_LOAD = "A";
	/**
	 * Prepay status "X" has the same value as AVAILFOREXTRACT, so a bare code is only meaningful
	 * together with the field it came from.
	 */
	public static final String PRE_DISTRIBUTED = "B";
	public static final String PRE_EXPENSED = "C";
	public static final String PRE_DELETED = "D";
	public static final String PRE_REPORTED_TO_SOURCE = "E";
	public static final String PRE_INFORMATION_ONLY = "I";
	public static final String PRE_AGED = "X";

	// 
	// PREPAY ACCOUNTING MODULE
	//

	public static final String PRE_ADVANCE_MODULE = "V";

	// 
	// TICKET EXPENSE STATUSES
	//

	public static final String PRE_MIGRATED = "M";

	// 
	// DEFAULTS
	//

	public static String DEFAULT_CURRENCY = "USA (US Dollar)";
	/**
	 * This is not final and reads as "DEFAULT" unless some code reassigns it.
	 */
	public static String DEFACT_GROW_NAME = "DEFAULT";

	// 
	// ATTACHMENT  TYPES
	//

	public static final String CTL = "CTL";
	/**
	 * Attachment type codes are each three uppercase letters and final.
	 */
	public static final String DIS = "DIS";
	public static final String CHK = "CHK";
	public static final String FRM = "FRM";

	// 
	// ENTRY ROW
	//

	// Indexes.
	public static int EXP_KEY = 1;

	/**
	 * DIS indexes run from 0 to 11 with no gaps, which gives twelve positions, and DIS_EXPKEY
	 * shares the value 1 with EXP_KEY above.
	 */
	public static int DIS_RPTKEY = 0;
	public static int DIS_EXPKEY = 1; // Expense key
	public static int DIS_ACTNAME = 2;
	public static int DIS_EXPCODE = 3; // Expense code
	public static int DIS_LEDGERACT = 4; // Ledger
	public static int DIS_AMT = 5;
	public static int DIS_AMTUSD = 6;
	public static int DIS_AMTSPOUSE = 7;
	public static int DIS_AMTSPOUSEUSD = 8;
	public static int DIS_AMTTAX = 9;
	public static int DIS_AMTTAXUSD = 10;
	public static int DIS_AMTUNALLOWUSD = 11;

	// 
	// SHARED EVENT CHECKROWS
	//

	// Indexes.

	public static int EVT_EVTDATE = 0;
	/**
	 * EVT indexes run from 0 to 11. EVT_OPENTEXT1 is 7 here but DET_OPENTEXT1 is 23, so use the
	 * constant from the row's own group.
	 */
	public static int EVT_EMPNO = 1;
	public static int EVT_ACTION = 2;
	public static int EVT_NAME = 3;
	public static int EVT_EMAIL = 4;
	public static int EVT_EMPID = 5;
	public static int EVT_BATCHNO = 6;
	public static int EVT_OPENTEXT1 = 7;
	public static int EVT_OPENTEXT2 = 8;
	public static int EVT_OPENTEXT3 = 9;
	public static int EVT_OPENTEXT4 = 10;
	public static int EVT_MIS = 11;

	// 
	// TRANSACTION ROW
	//

	// Indexes.
	public static int LOC_CURCODE = 0;
	/**
	 * LOC indexes run from 0 to 12 with no gaps, which gives thirteen positions.
	 */
	public static int LOC_CURRENCY = 1;
	public static int LOC_EXRATE = 2;
	public static int LOC_LOWRATE = 3;
	public static int LOC_HIGHRATE = 4;
	public static int LOC_LOCATION = 5;
	public static int LOC_STATE = 6;
	public static int LOC_COUNTRY = 7;
	public static int LOC_CATEGORY = 8;
	public static int LOC_PURPOSE = 9;
	public static int LOC_AIRCODE = 10;
	public static int LOC_AIRCITY = 11;
	public static int LOC_MIS = 12;

	// 
	// DETAIL ROW
	//

	// Indexes.
	public static int DET_PREPAY = 0;
	/**
	 * DET indexes run from 0 to 32 with no gaps, which gives thirty-three positions in blocks: six
	 * indicators, two dates, ten numbers, then ten texts.
	 */
	public static int DET_PREPAYDATE1 = 1;
	public static int DET_PREPAYDATE2 = 2;
	public static int DET_REASONMISSING = 3;
	public static int DET_REASONNOCARD = 4;
	public static int DET_OPENIND1 = 5;
	public static int DET_OPENIND2 = 6;
	public static int DET_OPENIND3 = 7;
	public static int DET_OPENIND4 = 8;
	public static int DET_OPENIND5 = 9;
	public static int DET_OPENIND6 = 10;
	public static int DET_OPENDATE1 = 11;
	public static int DET_OPENDATE2 = 12;
	/**
	 * The open numbers start at 13 because the two open dates take positions 11 and 12, so
	 * OPENNUMn is n plus 12.
	 */
	public static int DET_OPENNUM1 = 13;
	public static int DET_OPENNUM2 = 14;
	public static int DET_OPENNUM3 = 15;
	public static int DET_OPENNUM4 = 16;
	public static int DET_OPENNUM5 = 17;
	public static int DET_OPENNUM6 = 18;
	public static int DET_OPENNUM7 = 19;
	public static int DET_OPENNUM8 = 20;
	public static int DET_OPENNUM9 = 21;
	public static int DET_OPENNUM10 = 22;
	/**
	 * In the same way OPENTEXTn is n plus 22, which ends with DET_OPENTEXT10 at 32.
	 */
	public static int DET_OPENTEXT1 = 23;
	public static int DET_OPENTEXT2 = 24;
	public static int DET_OPENTEXT3 = 25;
	public static int DET_OPENTEXT4 = 26;
	public static int DET_OPENTEXT5 = 27;
	public static int DET_OPENTEXT6 = 28;
	public static int DET_OPENTEXT7 = 29;
	public static int DET_OPENTEXT8 = 30;
	public static int DET_OPENTEXT9 = 31;
	public static int DET_OPENTEXT10 = 32;

};
