/*
 * Records prepaid airfare expenses from a submitted report form in table PPE and moves each row
 * through status A (loaded), B (available) and C (cleared). generate walks every EXP row, or its
 * child rows when that row has any, and processExpense either inserts a prepaid row or clears a
 * matching available row. Once the walk ends, makeAvailable reads back every loaded row, merges
 * the stored expense data into the user's PREPAID profile and marks those rows available. Because
 * new rows stay at status A until then, expenses in the same form cannot clear them. A
 * WCServerException rolls back the connection and is rethrown.
 */
package exs.prefill;

import exc.com.GData;
import exc.com.GRow;
import exc.com.WCBufferException;
import exc.com.WCBufferedStream;
import exc.com.WCDate;
import exc.com.WCUtil;

import exs.db.WCDBConnection;
import exs.db.WCDBLoad;
import exs.db.WCDBUtil;
import exs.serv.WCLogger;
import exs.serv.WCProfile;
import exs.serv.WCProfileException;
import exs.serv.WCServerException;
import exs.serv.WCServerIdFactory;

import java.sql.SQLException;
import java.sql.Types;

public class WCPrePaidExpense 
{
	/**
	 * Starts every key built by generatePrefillKey.
	 */
	public static final String PREPAID_PREFILL_PREFIX = "PPE";
	
    //Profile
    private static final String PROFILE_NAME = "PREPAID";
    
    // Expense Codes
	private static final String AIR_EXPENSED = "AIR";	//AIR-air fare as reimbursement (non-ticket)
    private static final String AIR_POSTPAID = "ATP";	//ATP-air fare - postpaid agency ticket
    private static final String AIR_PREPAID = "ATA";	//ATA-air fare - prepaid agency ticket
    /**
     * An expense code in this list makes processExpense insert a new PPE row instead of trying to
     * clear one.
     */
    private static final String[] PREPAID_EXPENSE_CODES = {AIR_PREPAID, "AIP" };
    /**
     * Expense codes that may clear an available PPE row with the same prefill key.
     */
    private static final String[] CLEARING_EXPENSE_CODES = { AIR_EXPENSED, AIR_POSTPAID };
    private static final String[] UNUSED_EXPENSE_CODES = { "AUN", "AUN" };
	private static final String STATUS_LOADED = "A";
	private static final String STATUS_AVAILABLE = "B";
	private static final String STATUS_CLEARED = "C";
	private static final String FLAG_NON_REIM = "A";
	private static final String FLAG_NON_DEL = "B";
    private static final int AVAILABLE = 0;
    private static final int USED = 1;
    private static final int PREFILLKEY_LEN = 25;

    // Table PPE columns
    private static final int EMPCTYID = 0;
    private static final int EMPNO = 1;
    private static final int COMPID = 2;
    private static final int RPTKEY = 3;
    private static final int PREFILLKEY = 4;
    private static final int EXPCODE = 5;
    private static final int EXPDATE = 6;
    private static final int AMTEXPUSD = 7;
    private static final int STATUS = 8;
    private static final int STATUS_UPDATED = 9;
    private static final int EXPDATA = 10;
    private static final int SERVERID = 11;

    private static final String ALL_COLS = 
    	"EMPCTYID,EMPNO,COMPID,RPTKEY,PREFILLKEY,EXPCODE,EXPDATE,AMTEXPUSD,STATUS,STATUS_UPDATED,EXPDATA,SERVERID";

    // Parameter type arrays hold java.sql.Types codes
    private static final String COUNT_PPE = 
		"SELECT COUNT(*) FROM PPE WHERE "+
		"EMPNO=? AND COMPID=? AND STATUS=?";
	private static final int[] COUNT_COL = {
		Types.VARCHAR, Types.INTEGER, Types.CHAR};

    private static final String SEL_AVAIL_PPE = 
    	"SELECT "+ALL_COLS+" FROM PPE WHERE EMPNO=? AND COMPID=? AND STATUS=?";
    private static final int[] SEL_AVAIL_COL = {
    	Types.VARCHAR, Types.INTEGER, Types.CHAR};
    
    private static final String COUNT_STATUS_PPE = 
    	"SELECT COUNT(*) FROM PPE WHERE PREFILLKEY=? AND STATUS=?";
    private static final int[] COUNT_STATUS_COL = {Types.VARCHAR, Types.CHAR};

    private static final String SEL_STATUS_PPE = 
    	"SELECT COUNT(*) FROM PPE WHERE "+
    	"EMPNO=? AND COMPID=? AND PREFILLKEY=? AND STATUS=?";
	private static final int[] SEL_STATUS_COL = {
		Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.CHAR};
    
	private static final String INS_PPE =
		"INSERT INTO PPE "+
		"("+ALL_COLS+") "+
		"VALUES (?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * One type per placeholder of INS_PPE, in ALL_COLS order.
	 */
	private static final int[] INS_COL = {
    	Types.CHAR, 
    	Types.VARCHAR, 
    	Types.INTEGER,
    	Types.CHAR, 
    	Types.CHAR, 
    	Types.CHAR, 
    	Types.DATE, 
    	Types.DECIMAL, 
    	Types.CHAR, 
    	Types.DATE, 
    	Types.LONGVARBINARY, 
    	Types.VARCHAR };

	private static final String UPD_STATUS_PPE =
		"UPDATE PPE SET STATUS=?,STATUS_UPDATED=? "+
		"WHERE EMPNO=? AND COMPID=? AND PREFILLKEY=? AND STATUS=?";
	private static final int[] UPD_STATUS_COL = {
		Types.CHAR, 
		Types.DATE, 
		Types.VARCHAR, 
		Types.INTEGER, 
		Types.VARCHAR, 
		Types.CHAR };
	
	/**
	 * Used only by generatePrefillKey, which is synchronized because these fields are shared by
	 * all callers on one instance.
	 */
	private long milliSecs_ = 0;
	private int seqNum_ = 0;
	private StringBuffer genPrefillKey_ = new StringBuffer(32);

	public void generate(WCDBConnection conn, GData formData)
		throws WCServerException
	{
	    String userid = null;
        String empNo = null;
        int companyId = 0;
        
		try {
            GRow clm = formData.getRow("CLM");
            String rptKey = clm.getText(0);
            // A WCServerException from any step below, including makeAvailable, reaches the catch,
            // which rolls back the connection before rethrowing.
            companyId = (int) clm.getNumber(WCDBLoad.CLM_COMPID);
            empNo = formData.getRow("EMP").getText(2);
            userid = formData.getRow("EMP").getText(1);
            String empctyid = formData.getRow("EMP").getText(38);
    		GRow allExp = formData.getRow("EXP");
            for (int i=0; i < allExp.count(); i++) {
    			GRow exp = allExp.getRow(i); 
    			GRow childExp = exp.getRow(46);
    			// When an expense has child rows, only the children are processed and the parent
    			// row itself is skipped.
    			if (childExp.count() > 0) {
    				for (int j=0; j < childExp.count(); j++) {
    		    		processExpense(conn, rptKey, companyId, empNo, empctyid, childExp.getRow(j));
    				}
    			} else {
    	    		processExpense(conn, rptKey, companyId, empNo, empctyid, exp);
    			}
            }
    		
            // Make any loaded pre-paid expenses available
            makeAvailable(conn, userid, empNo, companyId);
            
        } catch (WCServerException e) {
			WCLogger.errorLog(this, e.getMessage());
			try {
				conn.conn.rollback();
			} catch (SQLException ex) {
				WCLogger.errorLog(this, "Error issuing rollback.  msg="+ex.getMessage());
			}
			throw e;
		}
	}
	
	public boolean isPrePaid(String pfKey)
	{
		// Keys produced by updatePrefillKey always contain a slash, so this is true for any key
		// written by createPrePaid.
		return pfKey.indexOf('/') >= 0;
	}

	public boolean isCleared(WCDBConnection conn, String prefillKey)
		throws WCServerException
	{
		GRow parms = new GRow();
		parms.setText(0, prefillKey);
		parms.setText(1, STATUS_CLEARED);
		// Not filtered by employee or company, so a cleared row for this key under any employee
		// makes the result true.
		GRow result = WCDBUtil.executePrepSelect(conn, COUNT_STATUS_PPE, COUNT_STATUS_COL, parms);
		boolean fCleared;
		if (result.getRow(0).getNumber(0) > 0) {
			fCleared = true;
		} else {
			fCleared = false;
		}
		return fCleared;
	}
	
	public GRow getAvailable(WCProfile profile)
		throws WCServerException
	{
		GRow advances = readPrepaidExpensesFromProfile(profile);
		// Row 0 holds the expense list because makeAvailable merges its list into the profile at
		// row 0.
		return advances.getRow(0);
	}

	public void deleteAll(int companyId, String empno)
		throws WCServerException
	{
	}
	
	protected void processExpense(WCDBConnection conn, String rptKey, int companyId, String empNo, String empctyid, GRow exp)
		throws WCServerException
	{
		String expCode = exp.getText(0);	
    	// Runs the COUNT_PPE query for every expense whose code is not a prepaid code, even when
    	// the code is not a clearing code.
    	if (isPrePaidExpense(expCode)) {
    		createPrePaid(conn, rptKey, companyId, empNo, empctyid, exp);
    	} else if (hasPrePaidExpensesToClear(conn, empNo, companyId)) {
    		if (isClearingExpense(expCode)) {
        		clearPrePaid(conn, rptKey, companyId, empNo, exp);
    		} else if (isUnusedExpense(expCode)) {
    			
    		}
    	}
	}

	protected void createPrePaid(WCDBConnection conn, String rptKey, int companyId, String empNo, String empctyid, GRow exp)
		throws WCServerException
	{
		// Changes exp in place before the insert, so the serialized EXPDATA and the form row both
		// carry the new key and flags.
		updatePrefillKey(exp);
		setNonReimNonDel(exp);
		GRow parms = new GRow();
		parms.setText(EMPCTYID, empctyid);
		parms.setText(EMPNO, empNo);
		parms.defineNumber(COMPID, companyId, 0);
		parms.setText(RPTKEY, rptKey);
		parms.setText(PREFILLKEY, exp.getText(15));
		parms.setText(EXPCODE, exp.getText(0));
		parms.setDate(EXPDATE, exp.getDate(2));
		parms.setNumber(AMTEXPUSD, exp.getNumber(4));
		parms.setText(STATUS, STATUS_LOADED);
		parms.setDate(STATUS_UPDATED, WCDate.now());
		parms.setBytes(EXPDATA, exp.toStream().toBytes());
		parms.setText(SERVERID, WCServerIdFactory.getServerId());
		int count = WCDBUtil.executePrepUpdate(conn, INS_PPE, INS_COL, parms, false);
		// Exactly one inserted row is required; any other count aborts generate and triggers its
		// rollback.
		if (count != 1) {
			throw new WCServerException("Error inserting Pre-Paid Expense.  No row inserted for prefillkey="+exp.getText(15));
		}
	}

	protected void clearPrePaid(WCDBConnection conn, String rptKey, int companyId, String empNo, GRow exp)
		throws WCServerException
	{
		String prefillKey = exp.getText(15);
		GRow parms = new GRow();
		parms.setText(0, empNo);
		parms.defineNumber(1, companyId, 0);
		parms.setText(2, prefillKey);
		parms.setText(3, WCPrePaidExpense.STATUS_AVAILABLE);
		GRow result = WCDBUtil.executePrepSelect(conn, SEL_STATUS_PPE, SEL_STATUS_COL, parms);
		// Does nothing when no row with this key is at status B. Rows still at status A or already
		// at C are never cleared here.
		if (result.getRow(0).getNumber(0) > 0) {
			updateStatus(conn, empNo, companyId, prefillKey, WCPrePaidExpense.STATUS_AVAILABLE, WCPrePaidExpense.STATUS_CLEARED);
		}
	}

	private final void updatePrefillKey(GRow exp)
	{
		// Examples: an empty key becomes a generated "PPE<millis>.<seq>/1"; "K/3" becomes "K/4";
		// "K" becomes "K/1". A key whose only slash is at position 0, such as "/3", fails the > 0
		// test and becomes "/3/1".
		String prefillKey = exp.getText(15).trim();
		int index;
		if (prefillKey.length() == 0) {
			prefillKey = generatePrefillKey();
		} else if ((index = prefillKey.indexOf('/')) > 0) {
			int curr = WCUtil.str2int(prefillKey.substring(index+1));
			prefillKey = prefillKey.substring(0, index)+"/"+Integer.toString(curr+1);
		} else {
			prefillKey = prefillKey+"/1";
		}
		exp.setText(15, prefillKey);
	}
	
	protected void makeAvailable(WCDBConnection conn, String userid, String empNo, int companyId)
		throws WCServerException
	{
		GRow parms = new GRow();
		parms.setText(0, empNo);
		parms.defineNumber(1, companyId, 0);
		parms.setText(2, STATUS_LOADED);
		// Selects all rows still at status A for this employee and company. This includes rows
		// inserted earlier in the same generate call, because the same connection is used.
		GRow result = WCDBUtil.executePrepSelect(conn, SEL_AVAIL_PPE, SEL_AVAIL_COL, parms);
		if (result.count() > 0) {
			WCProfile profile = new WCProfile(userid);
			GRow sendPF = new GRow();
			GRow available = new GRow();
			for (int i=0; i < result.count(); i++) {
				GRow exp = fromBytesToGRow(result.getRow(i).getBytes(EXPDATA));
				// The text at index 24 is blanked on each copy before it goes to the profile. The
				// stored EXPDATA keeps its value.
				exp.setText(24, "");
				available.addRow(exp);
				// Each status change must hit exactly one row, so two status-A rows sharing a
				// prefill key make the second update throw.
				updateStatus(conn, empNo, companyId, result.getRow(i).getText(PREFILLKEY), STATUS_LOADED, STATUS_AVAILABLE);
			}
			sendPF.setRow(0, available);
			// The profile is merged only when at least one loaded row exists.
			profile.mergePF(conn, sendPF);
		}
	}
	
	private void updateStatus(WCDBConnection conn, String empNo, int companyId, 
		String prefillKey, String currentStatus, String updatedStatus)
		throws WCServerException
	{
		GRow parms = new GRow();
		parms.setText(0, updatedStatus);
		parms.setDate(1, WCDate.now());
		parms.setText(2, empNo);
		parms.defineNumber(3, companyId, 0);
		parms.setText(4, prefillKey);
		parms.setText(5, currentStatus);
		// The WHERE clause includes the expected current status, so a row that is already at
		// another status matches nothing and the method throws.
		int count = WCDBUtil.executePrepUpdate(conn, UPD_STATUS_PPE, UPD_STATUS_COL, parms, false);
		if (count != 1) {
			throw new WCServerException("Error updating status for Pre-Paid expense.  No row updated for prefillkey="+prefillKey);
		}
	}	

	private GRow readPrepaidExpensesFromProfile(WCProfile profile)
		throws WCServerException
	{
		GRow prepaid = null;
		try {
			// Any other profile error is rethrown. The 1354 case yields an empty GRow.
			byte[] data = profile.read(PROFILE_NAME);
			prepaid = fromBytesToGRow(data);
		} catch (WCProfileException e) {
			// 1354: profile does not exist yet
			if (e.getResultCode() != 1354) {
				throw e;
			}
			prepaid = new GRow();
		}
		return prepaid;
	}
	
	private GRow fromBytesToGRow(byte[] bytes)
		throws WCServerException
	{
		GRow row;
		try {
			WCBufferedStream stream = new WCBufferedStream();
			stream.setBuffer(bytes);
			row = new GRow(stream);
		} catch (WCBufferException e) {
			// Turns the buffer error into a WCServerException so callers see one exception type.
			throw new WCServerException(this+" fromBytesToGRow: msg="+e.getMessage());
		}
		return row;
	}
	
	private final boolean hasPrePaidExpensesToClear(WCDBConnection conn, String empNo, int companyId)
		throws WCServerException
	{
		boolean hasPrePaid = false;
		GRow parms = new GRow();
		parms.setText(0, empNo);
		parms.defineNumber(1, companyId, 0);
		parms.setText(2, WCPrePaidExpense.STATUS_AVAILABLE);
		GRow result = WCDBUtil.executePrepSelect(conn, COUNT_PPE, COUNT_COL, parms);
		if (result.getRow(0).getNumber(0) > 0) {
			hasPrePaid = true;
		}
		return hasPrePaid;
	}
	
	private final boolean isUnusedExpense(String expCode)
	{
		return isExpenseInList(UNUSED_EXPENSE_CODES, expCode);
	}

	private final boolean isClearingExpense(String expCode)
	{
		return isExpenseInList(CLEARING_EXPENSE_CODES, expCode);
	}

	private final boolean isPrePaidExpense(String expCode)
	{
		return isExpenseInList(PREPAID_EXPENSE_CODES, expCode);
	}

	private final boolean isExpenseInList(String[] expCodeList, String expCode)
	{
		boolean inList = false;
		for (int i=0; i < expCodeList.length; i++) {
			// An exact, case-sensitive match against each entry, so codes with padding or
			// different case do not match.
			if (expCode.equals(expCodeList[i])) {
				inList = true;
				break;
			}
		}
		return inList;
	}

	private final synchronized String generatePrefillKey()
	{
		// Within one millisecond, seqNum_ increments to keep keys distinct. When the time changes,
		// only milliSecs_ moves and seqNum_ keeps its value. For example, time 1000 with seqNum_ 2
		// gives "PPE1000.2/1".
		long time = System.currentTimeMillis();
		if (time == milliSecs_) {
			seqNum_++;
		} else {
			milliSecs_ = time;
		}
		genPrefillKey_.setLength(0);
		genPrefillKey_.append(PREPAID_PREFILL_PREFIX);
		genPrefillKey_.append(milliSecs_);
		genPrefillKey_.append(".");
		genPrefillKey_.append(seqNum_);
		genPrefillKey_.append("/1");
		return genPrefillKey_.toString();
	}
	
	private final void setNonReimNonDel(GRow exp)
	{
		// Appends the flags "A" and "B" only when they are missing. For example, "" becomes "AB",
		// "B" becomes "BA" and "AB" stays unchanged.
		String flags = exp.getText(90);
		if (flags.indexOf(FLAG_NON_REIM) < 0) {
			flags += FLAG_NON_REIM;
		}
		if (flags.indexOf(FLAG_NON_DEL) < 0) {
			flags += FLAG_NON_DEL;
		}
		exp.setText(90, flags);
	}
	
}
