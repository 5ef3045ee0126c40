package exs.db;

import exc.client.WCZip;
import exc.com.GData;
import exc.com.GField;
import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GXDNumber;
import exc.com.GXDText;
import exc.com.GXHash;
import exc.com.WCDate;
import exc.tea.T;

import exs.cfg.WCRegistry;
import exs.prefill.WCPrePaidExpense;
import exs.prefill.WCPreUsed;
import exs.serv.WC;
import exs.serv.WCChartOfAccountsTable;
import exs.serv.WCCompany;
import exs.serv.WCCompanyFactory;
import exs.serv.WCCurrency;
import exs.serv.WCCurrencyTable;
import exs.serv.WCLogger;
import exs.serv.WCServer;
import exs.serv.WCServerException;
import exs.wrk.WCWorkRequest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;


/**
 * Loads one expense report from a GData into database tables. The form data is split into
 * per-table GRows by the mapping rules, inserted, reconciled, and then the CLM status is set to
 * complete. tables_, addedGRows_, Blob_ and GD_ belong to the current load and are reset at its
 * start and end, so an instance handles one load at a time.
 */
public class WCDBLoad
{
	// CLM Table column name for amt used to calculate prefills
	public static final String CLM_PCTAMT = "T";
	/**
	 * These are the values of actType_. TYPE_PCTAMT is used when AAL has rows and CLM field 35
	 * starts with "T"; TYPE_ITEM is used otherwise.
	 */
	public static final byte TYPE_PCTAMT = 0;
	public static final byte TYPE_ITEM = 1;
	public static String COMPANYPAID = "CPAID";
	public static String CCARD = "CARD";
	public static String CARDADV = "CADV";
	public static String REIMBURSE = "REIM";
	public static String TYPE_ACH = "A";
	public static String TYPE_PAYROLL = "P";

	/** Table's GRows populated when scanning the XML blob or loading from managed data. */
	protected GXHash tables_ = new GXHash();
	/** The names of GRows that are supposed to be added to the tables after scanning the XML blob or loading from managed data. */
	protected String[] addedGRows_ = null;
	/** The XML byte array */
	protected byte[] Blob_ = null;
	/** The class that implements the methods called during the Load process */
	protected WCDBLoadInit dbInit_ = null;
	/** The the methods that gets the Events data */
	protected WCDBLoadEvents dbEvents_ = null;
	/** The default account assigned if the acct code is not assigned */
	protected String defActName_ = "";
	/**
	 * setDefActg sets this on every load before splitting.
	 */
	protected byte actType_ = TYPE_ITEM;
	/** The GData object used to hold all the report information both from XML blob and managed data. */
	protected GData GD_ = null;
	/** The pre paid expenses processor */
	protected WCPrePaidExpense prePaidExpense_ = null;
	/** Column index in the Client table of the COMPID field. */
	public static byte CLM_COMPID = 56;

	/** Flag used to determine whether the load is done in test mode. */
	protected static boolean TEST = false;	// True - if we are running a test

	/**
	 * This is a test driver. TEST makes load skip dbEvents_.setEvents. Setup failures are ignored,
	 * and conn stays null when the factory fails.
	 */
	public static void main(String[] args)
	{
		GData GD = new GData();
		GD.load("c:\\load.err");
		WCLogger log = new WCLogger();
		try
		{
			new WCServer(false, "d:\\Rel6\\exs\\", 0);
			WCRegistry reg_ = new WCRegistry();
			reg_.load("d:\\ReloCentral\\");
			WC.setRegistry(reg_);
			log.init();
			log.start();
		}
		catch (Exception ex)
		{
		}
		WCDBLoad wcLoad = new WCDBLoad();
		wcLoad.init("db");

		WCDBConnection conn = null;
		try
		{
			WCDBConnFactory factory = new WCDBConnFactory();
			factory.init();
			WCCompanyFactory.instance().register(WCCompany.SYSTEM_COMPANY_ID, Thread.currentThread());
			conn = WCDBConnFactory.getConnection("db");
			// Autocommit is off so that the rollbacks in toDB and updatePRE can undo this load's
			// statements.
			conn.conn.setAutoCommit(false);
		}
		catch (Exception ex)
		{
			conn = null;
		}
		try
		{
			TEST = true;
			wcLoad.load(conn, null, GD);
		}
		catch (Exception ex)
		{
			System.out.println(ex.getMessage());
		}
		log.shutdown();
	}

	public String toString()
	{
		return "WCDBLoad process";
	}

	/**
	 * Initialize the DBLoad object.
	 */
	public void init(String dbName)
	{
		// Create the class that contains the DB init statistics and
		// the rules class used in data conversions.
		// Get the class that contains the method implementations of the load events.
//TODO: get the class to create based on a config file.
		dbInit_ = new WCDBLoadInit(dbName);
		dbEvents_ = new WCDBLoadEvents();
	}

	/**
	* Override to perform any modifications to the DB prior to the form load.
	*/
	public void loadInit(WCDBConnection conn) throws WCDBException
	{
	}

	/**
	 * Load a report from the Blob into the database.
	 * An exception indicates failure.
	 */
	public void load(WCDBConnection conn, WCWorkRequest request, GData data) throws WCDBException
	{
		String keyWhereClause = "";
		// Created once per instance and reused across loads.
		WCPrePaidExpense prePaidExpense = getPrePaidExpense();

		GD_ = data;

		// Reset the local table collections.
		tables_.clear();
		addedGRows_ = null;
		Blob_ = null;
		WCLogger.infoLog(this, "Beginning load process");

		if (!TEST)
			dbEvents_.setEvents(conn, request, data);

		try
		{
			// The order matters. setCompanyId must run before keySelectString, which reads CLM
			// field 56. setQueryAmount writes EXP field 111 before createBlob, so the stored blob
			// carries the converted amounts. createBlob must precede toDB because splitting
			// changes GD_, and resetGD restores it from Blob_.
			setCompanyId();
			setQueryAmount(GD_);
			createBlob();
			loadInit(conn);
			keyWhereClause = keySelectString("");

			WCLogger.infoLog(this, "Expense Report ( " + keyWhereClause + " ) being loaded");

			// Check the CLM row for a previous, incomplete load.
			if (conn != null)
			{
				GRow clm = WCDBUtil.executeSelect(conn, "SELECT RPTSTATUS FROM CLM WHERE " + keyWhereClause);
				// A CLM row with LOADSTARTED status is left from a load that failed midway, so its
				// rows, blob and PRE changes are purged and the report is loaded again. Any other
				// status means it is already loaded, and load returns without error; the finally
				// block still restores GD_.
				if (clm.count() != 0)
				{
					GRow clmRow = clm.getRow(0);
					if (clmRow.getText(0).equals(WCT.LOADSTARTED))
					{
						WCLogger.infoLog(this, "Expense Report ( " + keyWhereClause +
								" ) was found" +
								" on the database with incomplete load status." +
								" Existing database entries will be DELETED.");
						WCDBUtil.deleteFromDB(conn, dbInit_, keyWhereClause, true);
						WCDBUtil.deleteBlob(conn, blobDeleteSelectString(), true);
						WCDBUtil.resetPRE(conn, preResetSelectString(), true);
					}
					else
					{
						return;
					}
				}
			}

			// The CLM row is inserted with RPTSTATUS LOADSTARTED and only set to LOADCOMPLETE
			// after reconciliation, PRE updates and prepaid generation all succeed.
			toDB(conn);

			try
			{
				WCLogger.infoLog(this, "Beginning reconciliation process");
				reconcileReport(conn, keyWhereClause);
				// Update PRE rows, generate PPE for any excess amounts, and update the CLM row.
				updatePRE(conn, prePaidExpense, keyWhereClause);
				prePaidExpense.generate(conn, data);
				updateLoadDone(conn, WCT.LOADCOMPLETE, keyWhereClause);
				WCLogger.infoLog(this, "Load of Expense Report ( " + keyWhereClause + " ) completed successfully");
			}
			catch (Exception conciliationErr)
			{
				// Delete the records for this report and re-throw the error.
				try
				{
					WCDBUtil.deleteFromDB(conn, dbInit_, keyWhereClause, true);
					WCDBUtil.deleteBlob(conn, blobDeleteSelectString(), true);
					WCDBUtil.resetPRE(conn, preResetSelectString(), true);
				}
				catch (WCDBException critical)
				{
				}
				throw conciliationErr;
			}
		}
		catch (WCDBException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new WCDBException(null, e.getMessage());
		}
		finally
		{
			// This runs on every exit, including the early return for an already-loaded report.
			resetGD();
			tables_.clear();
			addedGRows_ = null;
		}
	}

	/**
	 * Create a default Accounting entry based on the employees data.
	 * @return the default account's name.
	 */
	protected String createDefaultAccount() throws WCDBException
	{
		WCChartOfAccountsTable coaTable;
		GRow act;

		try
		{
			coaTable = WCCompanyFactory.instance().get(Thread.currentThread()).getData().getChartOfAccountsTable();

			// Create and save the ACT row and use its name.
			GRow emp = GD_.getRow("EMP");
			act = coaTable.createACT(emp.getText(40), emp.getText(41));
			// Field 1 must carry the same name, because preLoadFilter matches ACT rows by field 1.
			act.setName(WCT.DEFACT_GROW_NAME); // needs to match the name.
			act.setText(1, WCT.DEFACT_GROW_NAME);

			GRow actRows = GD_.getRow("ACT");
			actRows.addRow(act);
		}
		catch (WCServerException serverErr)
		{
			WCLogger.errorLog(this, serverErr.getMessage());
			throw new WCDBException(serverErr);
		}

		return act.getName(); // needs to match the name.
	}

	/**
	 * Set up the default account and, for percentage/amount allocation,
	 * the default AAL entries of the report.
	 */
	protected void setDefActg() throws WCDBException
	{
		WCLogger.infoLog(this, "Setting Default accounting entry");

		int i;
		GRow aal = GD_.getRow("AAL");
		GRow act = GD_.getRow("ACT");
		GRow clm = GD_.getRow("CLM");
		String actType = clm.getText(35).trim();

		GRow defRow = null;

		defActName_ = createDefaultAccount();
		if (defActName_ == null || defActName_.trim().equals(""))
		{
			throw new WCDBException(null, "Default accounting entry cannot be located");
		}

		// In item mode AAL is removed from GD_ entirely, so it is never split into a table.
		if (aal.count() == 0 || !actType.startsWith("T"))
		{
			actType_ = TYPE_ITEM;
			GD_.delete("AAL");
		}
		else
		{
			actType_ = TYPE_PCTAMT;
			// Remove any AAL rows with no acct name.
			for (i = aal.count() - 1; i >= 0; i--)
				if (aal.getRow(i).getText(T.AAL_ACTNAME).length() == 0)
					aal.delete(i);
			// Add a Corporate and Credit card default AAL row.
			defRow = new GRow();
			defRow.setText(T.AAL_DEFIND, "E"); // E=Expense
			defRow.addField(null); // belongs to no parts
			defRow.setText(T.AAL_ACTNAME, defActName_);
			defRow.setNumber(T.AAL_PERCENT, 0);
			defRow.setNumber(T.AAL_AMTEXPENSE, 0);
			defRow.setNumber(T.AAL_AMTCREDIT, 0);
			defRow.setText(T.AAL_CREDITCARDNO, " ");
			aal.addRow(defRow);
			defRow = new GRow();
			defRow.setText(T.AAL_DEFIND, "C"); // C=Credit
			defRow.addField(null); // belongs to no parts
			defRow.setText(T.AAL_ACTNAME, defActName_);
			defRow.setNumber(T.AAL_PERCENT, 0);
			defRow.setNumber(T.AAL_AMTEXPENSE, 0);
			defRow.setNumber(T.AAL_AMTCREDIT, 0);
			defRow.setText(T.AAL_CREDITCARDNO, " ");
			aal.addRow(defRow);
		}

		// Allow the subclass to perform any other default act processing
		// if needed.
		otherDefActProcessing();
	}

	/**
	 * Allow the subclass to perform any other default act needed.
	*/
	protected void otherDefActProcessing() throws WCDBException
	{
	}

	/**
	 * Filter the rows being inserted based on the hash table of GRows.
	 * @param tables The GRow table collection populated from the blob or from managed data.
	 */
	protected void preLoadFilter(GXHash tables) throws WCDBException
	{
		String actName = null;
		GRow gr = null;

		// Filter the ACT row to only contain
		// rows that are associated to a row in AAL or EXP,
		// i.e. get rid of unused default ACT rows.
		GRow actGRow = (GRow)tables.get("ACT");
		GRow aalGRow = (GRow)tables.get("AAL");
		GRow expGRow = (GRow)tables.get("EXP");
		// A missing EXP table counts as empty, so in item mode every ACT row is dropped.
		if (expGRow == null) expGRow = new GRow();
		if (aalGRow != null && aalGRow.count() > 0)
		{
			// The loops run backwards so deletions do not shift rows still to be visited.
			for (int i = actGRow.count() - 1; i >= 0; i--)
			{
				gr = actGRow.getRow(i);
				actName = gr.getText(1);
				if (aalGRow.findRow(4, actName) == null)
				{
					actGRow.delete(i);
				}
			}
		}
		else
		{
			for (int i = actGRow.count() - 1; i >= 0; i--)
			{
				gr = actGRow.getRow(i);
				actName = gr.getText(1);
				if (expGRow.findRow(28, actName) == null)
				{
					actGRow.delete(i);
				}
			}
		}

		// Filter the CRD GRow to only contain non-blank card numbers with an amount.
		// There can be cases were these blank rows exist.
		GRow crdGRow = (GRow)tables.get("CRD");
		if (crdGRow != null && crdGRow.count() > 0)
		{
			for (int crdCount = crdGRow.count() - 1; crdCount >= 0; crdCount--)
			{
				gr = crdGRow.getRow(crdCount);
				String cardno = gr.getText(1);
				// CRD rows with a blank card number (field 1) or a zero amount (field 2) are
				// dropped.
				if (cardno.trim().equals("") || WCDBUtil.dollarsEqual(gr.getNumber(2), 0.0))
				{
					crdGRow.delete(crdCount);
				}
			}
		}
	}

	protected double getNonReimAdvanceAmount(WCDBConnection conn, String keyWhereClause)
		throws WCDBException
	{
		StringBuffer sb = new StringBuffer(64);
		sb.append("SELECT SUM(OPENNUM2) FROM DET A, EXP B ");
		sb.append("WHERE ");
		sb.append(keySelectString("A"));
		sb.append(" AND A.COMPID=B.COMPID ");
		sb.append(" AND A.RPTKEY=B.RPTKEY AND A.DETKEY=B.DETKEY ");
		sb.append(" AND B.EXPCODE IN ('ADC','ADV') AND A.OPENTEXT2='NORE'");

		GRow result = WCDBUtil.executeSelect(conn, sb.toString());
		return result.getRow(0).getNumber(0);
	}

	protected double getNonCardAdvance(WCDBConnection conn, String keyWhereClause, StringBuffer sb)
		throws WCDBException
	{
		double sumNonCardAdvance = 0;

		String stmt = "SELECT SUM(AMTEXPUSD) FROM EXP WHERE EXPCODE='ADC' AND PARIND='Y' AND " +
			keyWhereClause;
		GRow selGRow = WCDBUtil.executeSelect(conn, stmt);

		// Check if there is more than one row to process for this report.
		if (selGRow.count() > 1)
		{
			sb.append("Payment Reconciliation Error (0014): ");
			sb.append("Unable to extract non card advance amount from EXP table.");
			sb.append("SQL statment = ");
			sb.append(stmt);
		}
		else
		{
			sumNonCardAdvance = selGRow.getRow(0).getNumber(0);
		}

		return sumNonCardAdvance;
	}

	/**
	 * Every check after the CLM read appends to sb instead of throwing, so one exception lists
	 * every mismatch in the report. The CLM read throws at once because all later checks need its
	 * amounts. Amounts are rounded to two decimals before comparing.
	 */
	protected void reconcileReport(WCDBConnection conn, String keyWhereClause) throws WCDBException
	{
		StringBuffer sb = new StringBuffer();

		String stmt = "";
		GRow selGRow = null;
		GRow row = null;

		double amtrpt = 0;
		double amtadv = 0;
		double amtnonre = 0;
		double amtnet = 0;
		double amttocard = 0;
		double amttoemp = 0;
		double amttocomp = 0;
		String toempmethod = "";
		double amtcopaid = 0;
		double amtspouse = 0;
		double amtcardadj = 0;
		double Count1 = 0;
		double Count2 = 0;
		double sumAmt = 0;
		double amtNonReimAdvance = 0;
		double sumNonCardAdvance = 0;

		amtNonReimAdvance = WCDBUtil.round(getNonReimAdvanceAmount(conn, keyWhereClause), 2);

		// Get the dollar amounts from the CLM table.
		stmt = "SELECT AMTRPT, AMTADV, AMTNONRE, AMTNET, AMTTOCARD," +
						"AMTTOEMP, AMTTOCOMP, TOEMPMETHOD, AMTCOMPANYPAID, AMTSPOUSE, AMTCARDADJ," +
						"AMTADVCLEARED FROM CLM WHERE " + keyWhereClause;
		selGRow = WCDBUtil.executeSelect(conn, stmt);

		if (selGRow.count() != 1)
		{
			sb.append("Payment Reconciliation Error (0001): ");
			sb.append("Unable to extract amounts from CLM table.");
			sb.append("SQL Statement = ");
			sb.append(stmt);
			throw new WCDBException(null, sb.toString());
		}

		row = selGRow.getRow(0);
		amtrpt = WCDBUtil.round(row.getNumber(0), 2);
		amtadv = WCDBUtil.round(row.getNumber(1), 2);
		amtnonre = WCDBUtil.round(row.getNumber(2), 2);
		amtnet = WCDBUtil.round(row.getNumber(3), 2);
		amttocard = WCDBUtil.round(row.getNumber(4), 2);
		amttoemp = WCDBUtil.round(row.getNumber(5), 2);
		amttocomp = WCDBUtil.round(row.getNumber(6), 2);
		toempmethod = row.getText(7);
		amtcopaid = WCDBUtil.round(row.getNumber(8), 2);
		amtspouse = WCDBUtil.round(row.getNumber(9), 2);
		amtcardadj = WCDBUtil.round(row.getNumber(10), 2);
		double amtadvCleared = WCDBUtil.round(row.getNumber(11), 2);

		// Check if the total is equal the amounts.

		// Net amt = amount rpt - company paid - amount advances - amount non-reimbursable - advances cleared
		double calc = WCDBUtil.round(amtrpt - amtcopaid - amtadv - amtnonre - amtadvCleared, 2);

		if (!WCDBUtil.dollarsEqual(amtnet, calc))
		{
			sb.append("Payment Reconciliation Error (0002): ");
			sb.append("Net Amount (" + GUtil.format(amtnet, 2) +
						") does not equal report amount - company paid - advances - non-reimbursable(" +
						GUtil.format(amtrpt, 2) + "-" + GUtil.format(amtcopaid, 2) + "-" + GUtil.format(amtadv, 2)
						+ "-" + GUtil.format(amtnonre, 2) + ").");
			sb.append("SQL Statement = ");
			sb.append(stmt);
		}

		// net amount = Card amount + employee amount - amount due company
		if (!WCDBUtil.dollarsEqual(amtnet, WCDBUtil.round(amttocard + amttoemp - amttocomp, 2)))
		{
			sb.append("Payment Reconciliation Error (0003): ");
			sb.append("Net Amount (" + GUtil.format(amtnet, 2) +
					") does not equal amount to card + amount to employee + amount due company (" +
					GUtil.format(amttocard, 2) + "+" + GUtil.format(amttoemp, 2) + "+" +
					GUtil.format(amttocomp, 2) + ").");
			sb.append("SQL Statement = ");
			sb.append(stmt);
		}

		// report amount = expense items amount
		stmt = "SELECT SUM(AMTEXPUSD) FROM EXP WHERE PARIND='N' AND " + keyWhereClause;
		selGRow = WCDBUtil.executeSelect(conn, stmt);

		// Check if there is more than one row to process for this report.
		if (selGRow.count() > 1)
		{
			// This should never happen.
			sb.append("Payment Reconciliation Error (0004): ");
			sb.append("Unable to extract expense amounts from EXP table.");
			sb.append("SQL statement = ");
			sb.append(stmt);
		}
		else
		{
			sumAmt = 0;
			if (selGRow.count() == 1)
				sumAmt = selGRow.getRow(0).getNumber(0);

			// Update the expense amt with the advance amt & non.reim adv
			// because these do not create exp records
			sumAmt = WCDBUtil.round(sumAmt + amtNonReimAdvance, 2);
			if (!WCDBUtil.dollarsEqual(sumAmt, amtrpt))
			{
				sb.append("Payment Reconciliation Error (0005): ");
				sb.append("Report amount (" + GUtil.format(amtrpt, 2) + ") does not equal the sum of the expense items (" +
						GUtil.format(sumAmt, 2) + "}.");
				sb.append("SQL statement = ");
				sb.append(stmt);
			}
		}

		// get sum of itemized rows
		stmt = "SELECT SUM(AMTEXPUSD) FROM EXP WHERE PARIND='N' AND PARKEY>0 AND " + keyWhereClause;
		selGRow = WCDBUtil.executeSelect(conn, stmt);

		// Check if there is more than one row to process for this report.
		if (selGRow.count() > 1)
		{
			// This should never happen.
			sb.append("Payment Reconciliation Error (0006): ");
			sb.append("Unable to extract itemized expense amounts from EXP table.");
			sb.append("SQL statement = ");
			sb.append(stmt);
		}
		else
		{
			sumAmt = 0;
			if (selGRow.count() == 1)
				sumAmt = selGRow.getRow(0).getNumber(0);

			// get sum of parent rows
			stmt = "SELECT SUM(AMTEXPUSD) FROM EXP WHERE PARIND='Y' AND " + keyWhereClause;
			selGRow = WCDBUtil.executeSelect(conn, stmt);

			// Check if there is more than one row to process for this report.
			if (selGRow.count() > 1)
			{
				// This should never happen.
				sb.append("Payment Reconciliation Error (0007): ");
				sb.append("Unable to extract parent expense amounts from EXP table.");
				sb.append("SQL statement = ");
				sb.append(stmt);
			}
			else
			{
				double sumAmt2 = 0;
				if (selGRow.count() == 1)
				{
					sumAmt2 = selGRow.getRow(0).getNumber(0);
				}

				if (!WCDBUtil.dollarsEqual(sumAmt, sumAmt2))
				{
					sb.append("Payment Reconciliation Error (0008): ");
					sb.append("Sum of itemized expense items (" + GUtil.format(sumAmt, 2) +
							") does not equal the sum of the parent expense items (" +
							GUtil.format(sumAmt2, 2) + "}.");
					sb.append("SQL statement = ");
					sb.append(stmt);
				}
			}
		}

		// Company Paid amt
		stmt = "SELECT SUM(AMTEXPUSD) FROM EXP WHERE PAYCODE=" +
				WCDBFormat.textToDB(COMPANYPAID) + " AND PARIND='N' AND " +
				"REIMBURSECODE = " + WCDBFormat.textToDB(REIMBURSE) + " AND " + keyWhereClause;
		selGRow = WCDBUtil.executeSelect(conn, stmt);

		// Check if there is more than one row to process for this report.
		if (selGRow.count() > 1)
		{
			// This should never happen.
			sb.append("Payment Reconciliation Error (0006): ");
			sb.append("Unable to extract expense amounts from EXP table.");
			sb.append("SQL statement = ");
			sb.append(stmt);
		}
		else
		{
			sumAmt = 0;
			if (selGRow.count() == 1)
				sumAmt = selGRow.getRow(0).getNumber(0);

			if (!WCDBUtil.dollarsEqual(sumAmt, amtcopaid))
			{
				sb.append("Payment Reconciliation Error (0007): ");
				sb.append("Company paid amount (" + GUtil.format(amtcopaid, 2) + ") does not equal the sum of the expense items (" +
						GUtil.format(sumAmt, 2) + "}.");
				sb.append("SQL statement = ");
				sb.append(stmt);
			}
		}

		// Non-reimburseable amt
		stmt = "SELECT SUM(AMTEXPUSD) FROM EXP WHERE PARIND='N' AND REIMBURSECODE <> " +
				WCDBFormat.textToDB(REIMBURSE) + " AND " + keyWhereClause;
		selGRow = WCDBUtil.executeSelect(conn, stmt);

		// Check if there is more than one row to process for this report.
		if (selGRow.count() > 1)
		{
			// This should never happen.
			sb.append("Payment Reconciliation Error (0008): ");
			sb.append("Unable to extract expense amounts from EXP table.");
			sb.append("SQL statement = ");
			sb.append(stmt);
		}
		else
		{
			sumAmt = 0;
			if (selGRow.count() == 1)
				sumAmt = selGRow.getRow(0).getNumber(0);

			// Update the expense amt with the advance amt because these do not create exp records
			// NON REIM Advance special. We are concatenating the advance record &
			// and the report total will be sumAmt
			sumAmt = WCDBUtil.round(sumAmt + amtNonReimAdvance, 2);
			if (!WCDBUtil.dollarsEqual(sumAmt, amtnonre))
			{
				sb.append("Payment Reconciliation Error (0009): ");
				sb.append("Non-reimburseable amount (" + GUtil.format(amtnonre, 2) + ") does not equal the sum of the expense items (" +
						GUtil.format(sumAmt, 2) + "}.");
				sb.append("SQL statement = ");
				sb.append(stmt);
			}
		}

		// Card amt
		stmt = "SELECT SUM(AMTEXPUSD) FROM EXP WHERE PAYCODE  IN (" + WCDBFormat.textToDB(CCARD) + "," +
				WCDBFormat.textToDB(CARDADV) + ")" + " AND PARIND='N' AND REIMBURSECODE = " +
				WCDBFormat.textToDB(REIMBURSE) + " AND EXPCODE <> 'ADVCLR'" + " AND " + keyWhereClause;
		selGRow = WCDBUtil.executeSelect(conn, stmt);

		// Check if there is more than one row to process for this report.
		if (selGRow.count() > 1)
		{
			// This should never happen.
			sb.append("Payment Reconciliation Error (0010): ");
			sb.append("Unable to extract expense amounts from EXP table.");
			sb.append("SQL statement = ");
			sb.append(stmt);
		}
		else
		{
			sumAmt = 0;
			// Update the expense amount with the card adjustment for card reim
			if (selGRow.count() == 1)
				sumAmt = WCDBUtil.round(selGRow.getRow(0).getNumber(0) + amtcardadj, 2);

			if (!WCDBUtil.dollarsEqual(sumAmt, amttocard))
			{
				sb.append("Payment Reconciliation Error (0011): ");
				sb.append("Credit Card amount (" + GUtil.format(amttocard, 2) +
						") does not equal the sum of the expense items + card adjustment (" +
						GUtil.format(sumAmt, 2) + ").");
				sb.append("SQL statement = ");
				sb.append(stmt);
			}
		}

		// Get the collected amount from customer

		stmt = "SELECT SUM(AMTTOCARD) FROM CRD WHERE " + keyWhereClause;

		selGRow = WCDBUtil.executeSelect(conn, stmt);
		// Check if there is more than one row to process for this report.
		if (selGRow.count() > 1)
		{
			// This should never happen.
			sb.append("Cust Payment Reconciliation Error (0014): ");
			sb.append("Unable to extract from CRD table.");
			sb.append("SQL statment = ");
			sb.append(stmt);
		}
		else if (selGRow.count() == 1)
		{
			double sumCard = WCDBUtil.round(selGRow.getRow(0).getNumber(0), 2);
			if (!WCDBUtil.dollarsEqual(sumCard, amttocard))
			{
				sb.append("Cust Payment Reconciliation Error (0015): ");
				sb.append("The sum of the CRD records (" + GUtil.format(sumCard, 2) +
						") does not equal the amount to card on the CLM record (" +
						GUtil.format(amttocard, 2) + "}.");
				sb.append("SQL statment = ");
				sb.append(stmt);
			}
		}

		// An empty string from the override adds nothing and so raises no error.
		sb.append(custReconcileReport(conn, keyWhereClause));	// Allow for customer specific rules.

		if (sb.length() > 0)
			throw new WCDBException(null, sb.toString());
	}

	/**
	* This will be overriden for custom reconcilations.
  */
	public String custReconcileReport(WCDBConnection conn, String keyWhereClause)
		throws WCDBException
	{
		return "";
	}

	public static void updateLoadDone(WCDBConnection conn, String status, String keyWhereClause)
		throws WCDBException
	{
		String updStmt = "update CLM set RPTSTATUS = " + WCDBFormat.textToDB(status) + " WHERE " + keyWhereClause;
		WCDBUtil.executeUpdate(conn, updStmt, true);
	}

	/** Store the GRow in the table collection */
	private final void setRow(String name, GRow gr)
	{
		tables_.put(name, gr);
	}

	/**
	 * The method to retrieve pointers to one of the report's GRow components.
	 * Because of the extensive moving that's done to GRows during scanning,
	 * NEVER cache the pointer retrieved from this method.  Always retrieve
	 * the pointer immediately preceding its use.
	 *
	 * @param name The name of the GRow to retrieve.
	 * @return A pointer to the live GRow, or a new empty GRow if no such GRow exists.
	 */
	protected final GRow getRow(String name)
	{
		return getRowBase(name);
	}

	/**
	 * Retrieve tables by their XML name.
	 * @param name The XML name of the GRow.
	 * @return The requested GRow or an empty GRow if the GRow cannot be found.
	 */
	private final GRow getRowBase(String name)
	{
		// A missing name is created and stored, so later calls return the same GRow.
		GRow dr = (GRow)tables_.get(name);

		// If the table is uninitialized, create it in the working table collection.
		if (dr != null)
		{
			return dr;
		}
		else
		{
			if (dr == null)
			{
				// Create the GRow, and add to the tables collection.
				dr = new GRow();
				tables_.put(name, dr);
			}
		}
		return dr;
	}

	/**
	 * Add a GRow for mapping but does not have an XML entry.
	 * These GRows are only used to store lookup data used by the scanner.
	 * These tables get mapped, but are not added to the BM database.
	 *
	 * @param name The name of the GRow to add.
	 */
	protected final void addMainGRow(String name)
	{
		// The array grows by one per call and keeps order. A name added twice is split twice.
		int curSize;
		if (addedGRows_ == null)
		{
			curSize = 0;
		}
		else
		{
			curSize = addedGRows_.length;
		}
		String[] newArray = new String[curSize + 1];

		int i;
		for (i = 0; i < curSize; i++)
		{
			newArray[i] = addedGRows_[i];
		}
		newArray[i] = name;

		addedGRows_ = newArray;
	}

	/**
	 * Add the contents of the blob to the database.
	 *
	 * @param conn The connection object to the DB to use for transactions.
	 * @exception WCDBException in case of DB transaction failure.
	 */
	protected final void toDB(WCDBConnection conn) throws WCDBException
	{
		// setDefActg must run first. It sets defActName_ and actType_, which genDefActg uses
		// during splitting, and it may delete AAL from GD_. Every GData entry is split, then the
		// added names. preLoadFilter then runs on the split table GRows, and only after that are
		// the rows inserted.
		String[] AllGRows = null;
		int i = 0;
		int allGRowsCount = 0;

		// Set up the default accounting entries.
		setDefActg();

		AllGRows = GD_.getNames();
		allGRowsCount = AllGRows.length;
		for (i = 0; i < allGRowsCount; i++)
			splitGRow(AllGRows[i], getTableGRow(AllGRows[i]), null, null);

		if (addedGRows_ != null)
		{
			for (i = 0; i < addedGRows_.length; i++)
			{
				splitGRow(addedGRows_[i], getTableGRow(addedGRows_[i]), null, null);
			}
		}

		preLoadFilter(tables_);

		WCLogger.infoLog(this, "Beginning Database insert process");
		try
		{
			// Table rows are rolled back if the insert fails. The archived blob is written only
			// after the table rows succeed.
			WCDBUtil.insertGRowToTable(conn, dbInit_, tables_, false, false);
		}
		catch (WCDBException dbErr)
		{
			try
			{
				conn.conn.rollback();
			}
			catch (SQLException sqlEx)
			{
				dbErr.setRollbackMessage("rollback failure=" + sqlEx.getMessage());
			}
			throw dbErr;
		}

		WCLogger.infoLog(this, "Inserting archived form data");
		insertBlobToTable(conn);
	}

	/**
	 * Extract the XML blob from the GData object.
	 */
	protected final void createBlob()
	{
		Blob_ = GD_.getDataBytes();
	}

	/**
	 * Reset the GData object that was moved by the scanner's method of processing.
   */
	protected final void resetGD()
	{
		// Blob_ is still null when load failed before createBlob; GD_ is then left as it is.
		if (Blob_ != null)
		{
			GD_.setData(Blob_);
		}
	}

	/**
	 * Inserts the blob option data into table FRM.
	 */
	protected void insertBlobToTable(WCDBConnection conn) throws WCDBException
	{
		// The blob is keyed by the report key (CLM field 0) and the company id.
		WCDBUtil.insertBlob(conn, GD_.getRow("CLM").getText(0),
					(int)GD_.getRow("CLM").getNumber(CLM_COMPID), Blob_, true);
	}

	/**
	 * Start the process of splitting a GRow into one more tables organized by name.
	 * @param GRowName The name of the GRow.
	 * @param MainGRow The GRow to split.
	 * @param parentName The name of the parent if this GRow is a child.
	 * @param parentGRow The parent GRow to the GRow in question.
	 */
	protected final GField splitGRow(String GRowName, GRow MainGRow, String parentName,
																											GRow parentGRow) throws WCDBException
	{
		return splitGRow(GRowName, MainGRow, parentName, parentGRow, false);
	}

	/**
	 * Start the process of splitting a GRow into one more tables organized by name.
	 * @param GRowName The name of the GRow.
	 * @param MainGRow The GRow to split.
	 * @param fCheckIfDupRow Check if two rows in the table are exactly the same.
	 * @param parentName The name of the parent if this GRow is a child.
	 * @param parentGRow The parent GRow to the GRow in question.
	 */
	private final GField splitGRow(String GRowName, GRow MainGRow, String parentName,
				GRow parentGRow, boolean fCheckIfDupRow)
			throws WCDBException
	{
		int rowCount = MainGRow.count();
		if (rowCount == 0) return (null);		// no rows to process

		int rule;
		GRow toGRow = null;
		GRow fromGRow;
		GRow TableGRow;
		GRow returnFields;
		int setkeyField;
		boolean fInsert;
		int maxCol;
		int curTableCount;
		int i, k;
		int fieldCount, toIndex, fromIndex;
		GField returnKey = null;
		GField df = null;
		int keyCol = -1;	// Column to store returnKey

		String tableName = dbInit_.getRules().lookupMapping(GRowName);

		if (tableName == null) return returnKey;

		WCLogger.infoLog(this, "Splitting " + GRowName + " to table " + tableName);

		maxCol = dbInit_.getRules().maxRuleField(tableName);
		rule = WCDBLoadRules.NORULE;
		fInsert = false;

		// Build the GRow received in the method if it doesn't exist.
		TableGRow = getRow(tableName);

		curTableCount = TableGRow.count();

		returnFields = new GRow();
		setkeyField = -1;

		for (i = 0; i < rowCount; i++)
		{
			curTableCount = TableGRow.count();
			// We found a row, added it to the final row.  Lets go
			fromGRow = MainGRow.getRow(i);
			// The table row is taken at index count, past the existing rows, so each source row
			// fills a fresh row of the target table.
			toGRow = TableGRow.getRow(curTableCount);
			fieldCount = fromGRow.count() - 1;
			toIndex = fromIndex = 0;

			// Two cursors walk in step: fromIndex over the source fields and toIndex over the
			// table columns up to maxCol. The rule found for each position decides which cursor
			// moves, and the loop runs until both are exhausted.
			while (fromIndex <= fieldCount ||
				toIndex <= maxCol)
			{
				returnFields.setSize(0);
				// Once a SETKEY rule has produced a key for a column, every later source row in
				// this call reuses that same key for that column instead of generating a new one.
				// All rows of one GRow therefore share the key of its first row.
				if (toIndex == keyCol)
				{
					rule = WCDBLoadRules.GENERATERULE;
					returnFields.addField(returnKey);
				}
				else
				{
					rule = findRule(GRowName, tableName, fromGRow, toGRow,
							fromIndex, toIndex, returnFields,
							parentName, parentGRow);
				}

				// A SEQNO rule leaves this column unset and keeps the source field for the next
				// column.
				if (rule == WCDBLoadRules.SEQNORULE)
				{
					toIndex++;  // increment the toIndex but not the fieldIndex
				}
				else if (rule == WCDBLoadRules.EXTRACTRULE ||
							rule == WCDBLoadRules.SKIPRULE)
				{
					fromIndex++;  // don't need the field, so go to next field
				}
				else if (rule == WCDBLoadRules.SKIPALLRULE)
				{
					fromIndex = fieldCount + 1;
				}
				else
				{
					if (rule == WCDBLoadRules.SETKEYRULE)
					{
						returnKey = returnFields.field(0); // only 1 row in thier
						keyCol = toIndex;	// the column of the key.
					}

					if (rule == WCDBLoadRules.GROWONLYRULE)
					{
						fromGRow.getRow(fromIndex);
						rule = WCDBLoadRules.NORULE;  // fake nor rule to get us to the getRow section.
					}

					// A plain copy happens only when no rule supplied fields and a source field
					// remains. fInsert false means the source cursor advances after the copy.
					// Generated fields leave the source cursor where it is.
					if (fromIndex <= fieldCount && rule == WCDBLoadRules.NORULE && returnFields.count() == 0)
					{
						// if the same field insert it if the rule wasn't a RPTKEYRULE.
						// Was not a simple get
						returnFields.addField(fromGRow.field(fromIndex));
						fInsert = false;
					}
					else
					{
						// GROWONLYRULE
						fInsert = true;
					}

					// Each returned field goes to the next column, so one rule can fill several
					// consecutive columns. For example, CLMCOPY fills three.
					for (k = 0; k < returnFields.count(); k++)
					{
						df = returnFields.field(k);
						// A null field leaves its column unset but still uses up the column.
						if (df != null )
						// was not skip
						{
							switch (df.getType())
							{
							case 1:
								// set the field to the
								toGRow.setText(toIndex, df.getText());
								break;

							case 2:
								toGRow.setNumber(toIndex, df.getNumber());
								// remember to set the decimal for displaying the double value.
								toGRow.field(toIndex).setDecimal(df.getDecimal());
								break;

							case 3:
								toGRow.setDate(toIndex, df.getDate());
								break;

							// A nested GRow is split into its own table with this row as the
							// parent, and the key it returns is stored in this column.
							case 4:
								if (!fInsert)
								{
									df = splitGRow(fromGRow.getRow(fromIndex).getName(),
																		fromGRow.getRow(fromIndex),
																		tableName, toGRow);
									// recursive
									// may have returned something lets find out, if df not null
									// store it.
									if (df != null)
									{
										toGRow.setNumber(toIndex, df.getNumber());
									}
									else
									{
										// don't move to the next column
										toIndex--;
									}
								}
								break;

							} // end switch
						} // df not null

						toIndex++;
					}

					// we didn't multiple insert, move to the next field.
					if (!fInsert)
					{
						fromIndex++;
					}
					else if (returnFields.count() != 0)
					{
						// A SPLIT rule that returned fields ends this GRow. Both cursors are
						// pushed past the end and i = rowCount stops the row loop, so later source
						// rows are not split.
						if (rule == WCDBLoadRules.SPLITRULE)
						{
							fromIndex = fieldCount + 1;
							toIndex = maxCol + 1;
							i = rowCount;
						}
					}
					else
					{
						// A generated rule that returned nothing skips the column; the source
						// field is kept.
						toIndex++;
					}
				} // end fit rule
			}
		}

		// Only rows before curTableCount are compared, which is the count taken before the last
		// row was added. The key column is copied from each candidate, so rows that differ only by
		// key still match. On a match the new row is deleted and the existing row's key is
		// returned, so the parent points at the one shared child row.
		if (fCheckIfDupRow)
		{
			// Check if the row is in the table once.  This happens when we are at a child level
			// and must make sure we are only adding unique rows for the child table.
			GRow grTable = null;
			GRow toCopy = (GRow)toGRow.copy();
			int newIndex = TableGRow.find(toGRow);
			for (i = 0; i < curTableCount; i++)
				if (i != newIndex)
				{
					grTable = TableGRow.getRow(i);
					if (keyCol >= 0) toCopy.setNumber(keyCol, grTable.getNumber(keyCol));
					if (toCopy.isEqualRange(grTable, 0, 0, Math.max(toCopy.count(), grTable.count())))
					{
						// the row is in here twice lets fix it and return
						// the appropriate key
						if (keyCol >= 0) returnKey = grTable.field(keyCol);
						TableGRow.delete(newIndex);
						return returnKey;
					}
				}
		}

		return returnKey;
	}

	/**
	* Determine the mapping rules of this fromField
	* param fromName  From XML GRow name
	* param toName  To database table GRow name
	* param fromGRow The GRow containing the data being mapped. Can be null
	* param toGRow  The GRow that is at the level and parent of the field being worked with
	* param fromField The field of the fromGRow that is being mapped from.
	* param toField   The field of the ToGRow that is being mapped to.
	* param returnFields  The returned mapping data to be moved to the toGRow.
	* param parentName  The parent XML GRow name. for child GRow processing.
	* param parentGRow  The Parent GRow of the fromGRow for child GRow processing.
	* returns The mapping rule
	* exception WCDBException
	*/
	private final int findRule(String fromName, String toName, GRow fromGRow, GRow toGRow,
															 int fromField, int toField, GRow returnFields,
															 String parentName, GRow parentGRow)
		throws WCDBException
	{
		// Rules for the target column are tried in order, with ++ruleindex resuming after the last
		// match. TRUNC rules, and any column rule type not handled below, are passed over. When no
		// column rule is left, the source field's rules are scanned. From that scan only EXTRACT,
		// SKIP, SKIPALL and GROWONLY are accepted, and reaching the end yields NORULE, which means
		// a plain copy.
		int rule = WCDBLoadRules.NORULE;
		int returnRule = WCDBLoadRules.NULLRULE;
		int ruleindex = -1;

		while (returnRule == WCDBLoadRules.NULLRULE)
		{
			ruleindex = dbInit_.getRules().lookupRule(toName, toField,
				WCDBLoadRules.NULLRULE, WCDBLoadRules.NULLRULE, null, ++ruleindex);

			if (ruleindex < 0)
			{
				rule = WCDBLoadRules.NORULE;
			}
			else
			{
				rule = dbInit_.getRules().getRule(ruleindex);
			}

			// if we received GET_NOT_NULL we need to get the next rule that
			// refers to this column.  If none then GET_NOT_NULL rule will be ignored.
			if (rule == WCDBLoadRules.TRUNCRULE)
				continue;
			// we have received a GET rule.
			else if (rule == WCDBLoadRules.RPTKEYRULE)  // get the RPTKEY rule
			{
				// return only the key.
				getRptKey(returnFields);
				returnRule = rule;
			}
			else if (rule == WCDBLoadRules.SEQNORULE)  // get the SEQNO rule
			{
				returnRule = rule;
			}
			else if (rule == WCDBLoadRules.GROWONLYRULE)  // get all the children GRow rules
			{
				returnRule = rule;
			}
			else if (rule == WCDBLoadRules.PARENTRULE)
			{
				getParentField(returnFields, dbInit_.getRules().getRest(ruleindex), parentName, parentGRow);
				returnRule = rule;
			}
			else if (rule == WCDBLoadRules.GENERATERULE)
			{
				getGenValue(fromName, toName, fromGRow, toGRow, fromField, toField, returnFields,
										dbInit_.getRules().getRest(ruleindex), parentName, parentGRow);
				returnRule = rule;
			}
			else if (rule == WCDBLoadRules.SPLITRULE)
			{
				doRowSplit(fromName, toName, fromGRow, toGRow, fromField, toField, returnFields,
										dbInit_.getRules().getRest(ruleindex), parentName, parentGRow);
				returnRule = rule;
			}
			else if (rule == WCDBLoadRules.SETKEYRULE)
			{
				generateKey(fromName, toName, fromGRow, toGRow, fromField, toField, returnFields,
										dbInit_.getRules().getRest(ruleindex), parentName, parentGRow);
				returnRule = rule;
			}
			else if (rule == WCDBLoadRules.NORULE)
			{
				// didn't return a get rule, no skip or normal rule exists
				// so lets see if one exists for the incoming column of values
				int newindex = -1;
				while (returnRule == WCDBLoadRules.NULLRULE)
				{
					newindex = dbInit_.getRules().lookupRule(
						toName, WCDBLoadRules.NULLRULE,
						fromField, WCDBLoadRules.NULLRULE, null, ++newindex);
					if (newindex >= 0)
					{
						rule = dbInit_.getRules().getRule(newindex);

						if (rule == WCDBLoadRules.EXTRACTRULE ||
									rule == WCDBLoadRules.SKIPRULE ||
									rule == WCDBLoadRules.SKIPALLRULE ||
								rule == WCDBLoadRules.GROWONLYRULE)
							returnRule = rule;
					}
					else
					{
						returnRule = WCDBLoadRules.NORULE;
					}
				}
			}
		}

		return returnRule;
	}

	/**
	 * This method assists the splitGRow() method by providing a way to generate
	 * a key used to insert into the table.
	 * @param fromName  From XML GRow Name
	 * @param toName    To Database Table Name
	 * @param fromGRow  Current GRow assigned to the table that is being worked on.
	 * @param toGRow    Current GRow that is at the level and parent of the field being worked with
	 * @param fromField The field of the fromGRow that is being mapped from.
	 * @param toField   The field of the ToGRow that is being mapped to.
	 * @param retGRow   Return data.
	 * @param restText  Text originally from the rule table.
	 * @param parentName Parent XML GRow name when a child GRow is processed.
	 * @param parentGRow  Parent GRow of the GRow being processed in the loop.
	 */
	protected void generateKey(String fromName, String toName, GRow fromGRow, GRow toGRow,
									int fromField, int toField, GRow returnFields,
									String restText, String parentName, GRow parentGRow)
			throws WCDBException
	{
		// The key is the highest key already in that column of the target table plus one.
		int nextKey;
		GField df;

		nextKey = getNextKey(toField, getRow(toName));
		df = new GXDNumber(nextKey);

		df.setDecimal(0); // Default key row.
		returnFields.addField(df);
	}

	/**
	 * This method assists the splitGRow() method by providing a way to split
	 * another row dynamically.
	 * @param fromName  From XML GRow Name.
	 * @param toName    To Database Table Name.
	 * @param fromGRow  Main GRow that will provide the row.
	 * @param toGRow    Current GRow that is at the level and parent of the field being worked with.
	 * @param fromField The field of the fromGRow that is being mapped from.
	 * @param toField   The field of the ToGRow that is being mapped to.
	 * @param retGRow   Return data.
	 * @param restText  Old rule rest text field.
	 * @param parentName Parent XML GRow name when a child GRow is processed.
	 * @param parentGRow  Parent GRow of the GRow being processed in the loop.
	 */
	protected void doRowSplit(String fromName, String toName, GRow fromGRow, GRow toGRow,
								int fromField, int toField, GRow returnFields,
								String restText, String parentName, GRow parentGRow)
			throws WCDBException
	{
	}

	/**
	 * This method assists the splitGRow() method by providing a way to generate
	 * another field in a row.
	 * @param fromName  From XML GRow Name
	 * @param toName    To Database Table Name
	 * @param fromGRow  Current GRow assigned to the table that is being worked on.
	 * @param toGRow    Current GRow that is at the level and parent of the field being worked with
	 * @param fromField The field of the fromGRow that is being mapped from.
	 * @param toField   The field of the ToGRow that is being mapped to.
	 * @param retGRow   Return data.
	 * @param restText  Old rule rest text field.
	 * @param parentName Parent XML GRow name when a child GRow is processed.
	 * @param parentGRow  Parent GRow of the GRow being processed in the loop.
	 */
	protected void getGenValue(String fromName, String toName, GRow fromGRow, GRow toGRow,
								int fromField, int toField, GRow returnFields,
								String restText, String parentName, GRow parentGRow)
					throws WCDBException
	{
		String ind;
		GField df = null;
		int nextKey = -1;

		// CLMCOPY returns three fields for consecutive columns: EMP field 2, the combined name,
		// and the date of the last SUBMIT event, or null when there is none.
		if (restText.equals("CLMCOPY"))
		{
			returnFields.addField(GD_.getRow("EMP").field(2));
			returnFields.addText(combineEmpName());
			GRow sub = findRows(GD_.getRow("EVT"), WCT.EVT_ACTION, new GXDText(WCT.SUBMIT_ACTION));
			if (sub == null || sub.count() == 0)
				returnFields.addField(null);
			else
				returnFields.addField(sub.getRow(sub.count() - 1).field(WCT.EVT_EVTDATE));
		}
		else if (restText.equals("CLMIND"))
		{
			// Blanks in CLM field 32 become 'N'; for example, "Y N" gives "YNN". A null field
			// yields a string of N's.
			ind = fromGRow.getText(32);
			if (ind != null)
				returnFields.addText(ind.replace(' ', 'N'));
			else returnFields.addText("NNNNNNNNNNNNNNNNNNNNNNNNNNNNNN");	// set this to all n's
		}
		else if (restText.equals("CARDNO"))
		{
			returnFields.addField(null);
		}
		else if (restText.equals("RPTSTATUS"))
		{
			// The load starts out marked as LOADSTARTED, which is what load looks for on a retry.
			returnFields.addText(WCT.LOADSTARTED);
		}
		else if (restText.equals("UPPER"))
		{
			returnFields.addText(fromGRow.getText(fromField).toUpperCase());
		}
		else if (restText.equals("SEGNUM"))
		{
			// if segnumber field is currently null
		if (fromGRow.field(fromField) == null)
			{
				// set the segnumber to 1
				returnFields.addNumber(1);
			}
			else
				returnFields.addField(fromGRow.field(fromField));
		}
		else if (restText.equals("EXPKEY"))
		{
			nextKey = getNextKey(toField, getRow(toName));
			df = new GXDNumber(nextKey);
			df.setDecimal(0); // Default key row.
			returnFields.addField(df);
		}
		else if (restText.equals("PARKEY"))
		{
			// Parent Key.
			if (parentGRow != null)
				df = parentGRow.field(WCT.EXP_KEY);
			else
			{
				nextKey = 0;
				df = new GXDNumber(nextKey);
				df.setDecimal(0); // Default key row.
			}
			returnFields.addField(df);
		}
		else if (restText.equals("PARIND"))
		{
			// Field 46 holds the itemized child rows; a non-empty child GRow marks the row as a
			// parent.
			df = fromGRow.field(46);
			if (df != null &&
				df.getType() == 4 &&
				((GRow)df).count() > 0)
				df = new GXDText("Y");
			else
				df = new GXDText("N");
			returnFields.addField(df);
		}
		else if (restText.equals("ACTNAME"))
		{
			returnFields.addField(genDefActg(fromGRow));
		}
		else if (restText.equals("CUR"))
		{
		String ct_cr = fromGRow.getText(WCT.LOC_CURRENCY);
		if (ct_cr == null || ct_cr.equals(""))
			ct_cr = WCT.DEFAULT_CURRENCY;
		returnFields.addText(ct_cr);
		}
		else if (restText.equals("DET") || restText.equals("LOC"))
		{
			// Extract fields to a new row in the DET or LOC table collection.
			df = extractToTable(restText, toName, true, dbInit_.getRules().getAllRules(
				toName, WCDBLoadRules.NULLRULE, WCDBLoadRules.NULLRULE, WCDBLoadRules.EXTRACTRULE,
				restText), fromGRow, toGRow);
			returnFields.addField(df);
		}
		else if (restText.equals("COMPID"))
		{
			GRow clm = GD_.getRow("CLM");
			int compid = (int) clm.getNumber(CLM_COMPID);
			returnFields.addNumber(compid);
		}
		else if (restText.equals("CARDTYPE"))
		{
			// find the card type for the card number and return it in returnFields
			boolean found = false;
			// Three sources are tried in order. First is the profile card list, by exact card
			// number and non-empty type. Next is EXP field 15, which must contain the number after
			// its start; its first three characters are the type. Last is the nested ADVMOD row,
			// by field 83 and a field 15 longer than three characters. If none matches, nothing is
			// returned and the column is skipped.
			String cardNo = fromGRow.getText(0);

			//if cardno in the card rows use the cardtype
			GRow cards = GD_.getRow("PROFILE").getRow(20).getRow(7).getRow("CARDS");
			for (int i=0; i< cards.count(); ++i)
			{
				GRow card = cards.getRow(i);
				if (card.getText(1).equals(cardNo) && card.getText(0).length() > 0)
				{
					found = true;
					returnFields.addText(card.getText(0));
					break;
				}
			}

			if (!found)
			{
				// go look in the exp row and find that cardno.
				GRow exp = GD_.getRow("EXP");
				for (int i=0; i < exp.count(); ++i)
				{
					GRow row = exp.getRow(i);
					if (row.getText(15).indexOf(cardNo) > 0)
					{
						found = true;
						returnFields.addText(row.getText(15).substring(0, 3));
						break;
					}
				}
			}

			if (!found)
			{
				// go look in the advance rows and find that cardno.
				GRow advMod = GD_.getRow("ADVMOD");
				for (int i=0; i < advMod.count(); ++i)
				{
					GRow row = advMod.getRow(i).getRow(9).getRow(0);
					if (row.getText(83).equals(cardNo) && row.getText(15).length() > 3)
					{
						found = true;
						returnFields.addText(row.getText(15).substring(0, 3));
						break;
					}
				}
			}
		}
	}

	/**
	 * Generate the default account name for this row.
	 * @param fromGRow  From XML GRow name.
	 */
	protected GField genDefActg(GRow fromGRow)
	{
		GField df = null;
		// A blank or missing field 24 falls back to the default account. Under TYPE_PCTAMT null is
		// returned, which leaves the column unset.
		if (actType_ == TYPE_ITEM)
		{
			df = fromGRow.field(24);
			if (df == null)
				df = new GXDText(defActName_);
			else if (df.getText().trim().equals(""))
				df = new GXDText(defActName_);
		}
		return df;
	}

	/**
	* Get the data from fromGRow by moving the data found in the specified field indexes in
	* extractRules to the fields in a GRow to return.
	* param fromName  From XML GRow Name
	* param toName    To Database Table Name
	* param extractRules  A series of rule indexes of the extract rules, ended by END_EXTRACTS
	* param fromGRow  Current GRow assigned to the table that is being worked on.
	* param toGRow    Current GRow that is at the level and parent of the field being worked with
	* returns GField gr
	* exception WCDBException
	*/
	protected final GField extractToTable(String fromName, String toName,
												boolean fCheckIfDupRow, int[] extractRules,
												GRow fromGRow, GRow toGRow)
		throws WCDBException
	{
		// The source fields named by the rules go to columns 0, 1, 2 and so on of a new row. Blank
		// text, zero numbers and zero dates do not count as data, and the row is split into the
		// table only when some data was found. extractRules must end with END_EXTRACTS.
		GRow gr = new GRow();
		GField df = null;
		int i = 0;
		int toField = 0;
		int fromField = 0;
		boolean dataFound = false;

		while (extractRules[i] != WCDBLoadRules.END_EXTRACTS)
		{
			// Get the field pairs.
			fromField = dbInit_.getRules().getFromField(extractRules[i]);

			df = fromGRow.field(fromField);
			if (df != null)
			{
				switch (df.getType())
				{
				case 1:
					gr.setText(toField, df.getText());
					if (df.getText().trim().equals("")) ; // blank field
					else dataFound = true;
					break;

				case 2:
					gr.setNumber(toField, df.getNumber());
					// remember to set the decimal for displaying the double value.
					gr.field(toField).setDecimal(df.getDecimal());
					// consider 0 as blank field
					if (df.getNumber() != 0) dataFound = true;
					break;

				case 3:
					gr.setDate(toField, df.getDate());
					if (df.getDate() != 0) dataFound = true;
					break;

				case 4:
					gr.setRow(toField, (GRow)df);
					dataFound = true;
					break;
				default: ;
				}
			}
			i++;
			toField++;
		}

		// If nothing was found to insert then don't do the insertion into table
		if (dataFound)
		{
			GRow grTop = new GRow();
			grTop.addRow(gr);
			df = splitGRow(fromName, grTop, toName, toGRow, fCheckIfDupRow);
		}

		return dataFound ? df : null;
	}

	/**
	 * Concatenate the employee's lastname, firstname, and middlename for insertion
	 * into the CLM row.
	 */
	protected final String combineEmpName()
	{
		GRow emp = GD_.getRow("EMP");
		// The format is "Last, First Middle", built from EMP fields 6, 4 and 5.
		return emp.getText(6).trim() + ", " +
				emp.getText(4).trim() + " " +
				emp.getText(5).trim();
	}

	/**
	 * Each distinct prefill key on a top-level expense is processed once. Ordering by the key
	 * keeps duplicates adjacent, so the lastKey check skips them. Prepaid keys are left to
	 * prePaidExpense. A key must exist exactly once in PRE, and status C or E means it was already
	 * expensed, which aborts the load.
	 */
	protected void updatePRE(WCDBConnection conn, WCPrePaidExpense prePaidExpense, String whereClause)
			throws WCDBException
	{
		String stmt;
		// The outer join is to include the advances as allocated amount at the time of expensing
		if (conn.isProduct("Oracle"))
		{
			// Oracle uses the (+) outer join syntax
			stmt = "select A.PREFILLKEY, A.AMTEXPUSD, B.OPENTEXT2, B.OPENNUM2 from EXP A, DET B where "
						+ keySelectString("A")
						// only top level expenses are allowed
						+ " and (A.PARIND='Y' or (A.PARIND='N' and A.PARKEY=0))"
						+ " and A.PREFILLKEY is NOT NULL and A.RPTKEY=B.RPTKEY(+) and A.DETKEY=B.DETKEY(+)"
						+ " order by 1";
		}
		else
		{
			// Sybase requires the join to be main table left outer join on condition
			// on table to be left outer joined.
			stmt = "select A.PREFILLKEY, A.AMTEXPUSD, B.OPENTEXT2, B.OPENNUM2 from EXP A "
						+ " LEFT OUTER JOIN DET B ON A.RPTKEY=B.RPTKEY AND A.DETKEY=B.DETKEY where "
						+ keySelectString("A")
						// only top level expenses are allowed
						+ " and (A.PARIND='Y' or (A.PARIND='N' and A.PARKEY=0))"
						+ " and A.PREFILLKEY is NOT NULL"
						+ " order by 1";
		}

		GRow pfkey = WCDBUtil.executeSelect(conn, stmt);

		// used for advance
		String AdvNonReIndicator = "";
		double AdvNonReAmt = 0.0;
		String lastKey = "";
		String prefillkey = "";
		String status = "";
		String expCode = "";
		double allocatedAmt = 0.0;
		double billedAmt = 0.0;
		double expAmt = 0.0;
		String usedrptkey = "";
		String err = "";
		GRow sel = null;

		double today = WCDate.today();
		String rptkey = GD_.getRow("CLM").getText(0);
		String empname = combineEmpName();
		// The name is capped at 128 characters.
		if (empname.length() > 128) empname = empname.substring(0, 128);

		try
		{
			for (int i = 0; i < pfkey.count(); i++)
			{
				prefillkey = pfkey.getRow(i).getText(0).trim();

				if (!prefillkey.equals("") && !prefillkey.equals(lastKey)
					&& !prePaidExpense.isPrePaid(prefillkey))
				{
					lastKey = prefillkey;

					// AMTEXPUSD field
					pfkey.getRow(i).field(1).setDecimal(2);
					expAmt = pfkey.getRow(i).getNumber(1);

					stmt = "select STATUS, RPTKEY, EXPCODE, RESERVATION_AMT, BILL_AMT from PRE where PREFILLKEY = " +
						WCDBFormat.textToDB(prefillkey);
					sel = WCDBUtil.executeSelect(conn, stmt);

					if (sel.count() != 1)
					{
						err = "Unable to find prefillkey (" + prefillkey + " in PRE table";
						throw new WCDBException(null, err, -1, 0);
					}

					status = sel.getRow(0).getText(0).trim();
					usedrptkey = sel.getRow(0).getText(1);
					expCode = sel.getRow(0).getText(2).trim();
					sel.getRow(0).field(3).setDecimal(2);
					allocatedAmt = sel.getRow(0).getNumber(3);
					sel.getRow(0).field(4).setDecimal(2);
					billedAmt = sel.getRow(0).getNumber(4);

					if (status.equals("C") || status.equals("E"))
					{
						err = "Prefillkey (" + prefillkey + " has been previously expensed in report number " +
								usedrptkey;
						throw new WCDBException(null, err, -1, 0);
					}

					// For an advance, this expense plus any NORE amount is added to the reserved
					// amount. While the total differs from the billed amount, only RESERVATION_AMT
					// is updated and the PRE row stays open. Example: billed 300.00, reserved
					// 100.00, this expense 200.00 gives 300.00, so the row falls through and is
					// marked C.
					if (expCode.equals("ADV") || expCode.equals("CHK"))
					{
						// we have an advance.  Lets determine if the advance was
						// Non reimbursable or not.
						AdvNonReIndicator = pfkey.getRow(i).getText(2);
						AdvNonReAmt = pfkey.getRow(i).getNumber(3);
						if (AdvNonReIndicator.equalsIgnoreCase("NORE"))
							allocatedAmt = WCDBUtil.round(allocatedAmt + expAmt + AdvNonReAmt, 2);
						else // make sure only this amount gets updated to PRE table
							allocatedAmt = WCDBUtil.round(allocatedAmt + expAmt, 2);

						if (!WCDBUtil.dollarsEqual(billedAmt, allocatedAmt))
						{
							stmt = "update PRE set RESERVATION_AMT = " + WCDBFormat.numToDB(allocatedAmt, 2) +
									" where PREFILLKEY = " + WCDBFormat.textToDB(prefillkey);
							WCDBUtil.executeUpdate(conn, stmt, false);

							continue;
						}
					}

					// Change the status of the the prefillkey only if all
					// the expenses are cleared, otherwise keep it as is
					stmt = "update PRE set STATUS = " + WCDBFormat.textToDB("C") +
								", " + "STATUS_UPDATED = " + WCDBFormat.dateToDB(today) +
								", " + "RPTKEY = " + WCDBFormat.textToDB(rptkey) +
								", " + "EXPNAME = " + WCDBFormat.textToDB(empname) +
								" where PREFILLKEY = " + WCDBFormat.textToDB(prefillkey);
					WCDBUtil.executeUpdate(conn, stmt, false);
				}
			}

			// if it is user-initiated based on emp prefill, do this delete to
			// remove from transient table because the main table is updated
			if (pfkey.count() > 0 && WC.isSettingEnabled("LATE_PREFILL"))
			{
				WCPreUsed pu = new WCPreUsed(conn);
				pu.deleteByRptKey(rptkey);
			}
		}
		catch (WCDBException dbErr)
		{
			try
			{
				conn.conn.rollback();
			}
			catch (SQLException sqlEx)
			{
				dbErr.setRollbackMessage("rollback failure=" + sqlEx.getMessage());
			}
			throw dbErr;
		}
	}

	/**
	 * Find the rows of the search GRow whose field matches the search value.
   */
	protected final GRow findRows(GRow searchGRow, int searchField, GField searchValue)
	{
		int[] searchFields = new int[1];
		GField[] searchValues = new GField[1];
		searchFields[0] = searchField;
		searchValues[0] = searchValue;

		return findRows(searchGRow, searchFields, searchValues);
	}


	/**
	 * Process the GRow to retrieve rows that
	 * matches, and return zero or more within a GRow
	 * @param searchGRow the main GRow to search
	 * @param searchFields field to search
	 * @param searchValues values to search for
	 * @return The GRow with all found rows.
	 */
	protected final GRow findRows(GRow searchGRow, int[] searchFields, GField[] searchValues)
	{
		// A row is returned only when every search field matches. A row that throws during the
		// comparison is left out.
		GRow returnRows = new GRow();
		int fieldsCount = searchFields.length;

		for (int i = 0; i < searchGRow.count(); i++)
		{
			try
			{
				GRow thisGRow = searchGRow.getRow(i);
				int matchCount = 0;

				for (int j = 0; j < fieldsCount; j++)
				{
					if (thisGRow.field(searchFields[j]).isEqual(searchValues[j]))
					{
						matchCount++;
					}
				}

				if (matchCount == fieldsCount)
				{
					 returnRows.addField(thisGRow);
				}
			}
			catch (Exception ex)
			{
			}
		}

		return returnRows;
	}

	/**
	 * Find the next key for the grMain field number.
	 * @param keyField  The number column to get the max(keyField) from in grMain.
	 * @param grMain  The grow in question.
	 */
	protected final int getNextKey(int keyField, GRow grMain)
	{
		// The sort reorders the table GRow, so row indexes taken before this call no longer hold.
		// After the sort the first non-null key is treated as the maximum. For example, keys 3, 7
		// and 5 give 8. With at most one row the key is 1, and a negative keyField gives -1.
		int nextKey = -1;
		if (keyField >= 0)
		{
			if (grMain.count() > 1)
			{
				// Sort on the key column and use the first row with a key value.
				grMain.sort(keyField, false);
				for (int i = 0; i < grMain.count(); i++)
				{
					if (grMain.getRow(i).field(keyField) != null)
					{
						nextKey = (int)grMain.getRow(i).field(keyField).getNumber() + 1;
						break;
					}
				}
			}
			else nextKey = 1;
		}
		return nextKey;
	}

	/**
	 * This method assists the splitGRow() method by providing a way to get the
	 * rptKey in cases where it is not provided anywhere in the XML blob.
	 * @param returnFields  The method will add a field and return it.
	 */
	protected void getRptKey(GRow returnFields)
	{
		// returns the report key if it is not provided in the blob.
		returnFields.addField(GD_.getRow("CLM").field(0));
	}

	/**
	 * Method used to get the string that is used in the WHERE clause of SQL statements.
	 * @param tableQualifier The table qualifier to use.
	 * @return The WHERE clause.  Ex: "TABLE.RPTKEY = '00034555' AND TABLE.COMPID=1"
	 */
	protected String keySelectString(String tableQualifier)
	{
		GRow clm = GD_.getRow("CLM");
		StringBuffer sb = new StringBuffer();

		if (tableQualifier == null)
		{
			tableQualifier = "";
		}
		else if (tableQualifier.length() > 0 && !tableQualifier.endsWith("."))
		{
			tableQualifier = tableQualifier + ".";
		}

		sb.append(tableQualifier);
		sb.append("RPTKEY = ");
		sb.append(WCDBFormat.textToDB(clm.getText(0)));
		sb.append(" AND ");
		sb.append(tableQualifier);
		sb.append("COMPID=");
		sb.append((int)clm.getNumber(CLM_COMPID));

		return sb.toString();
	}

	/**
	 * Method used to get the string that is used in the WHERE clause to reset the
	 * PRE table if something happens during the load.
	 */
	protected String preResetSelectString()
	{
		StringBuffer sb = new StringBuffer();
		// This matches on the report key only, without a company id.
		sb.append("RPTKEY = ");
		sb.append(WCDBFormat.textToDB(GD_.getRow("CLM").getText(0)));
		return sb.toString();
	}

	/**
	 * Method used to get the string that is used in the WHERE clause to delete from the
	 * BLOB table if something happens during the load.
	 */
	protected String blobDeleteSelectString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("RPTKEY = ");
		sb.append(WCDBFormat.textToDB(GD_.getRow("CLM").getText(0)));
		return sb.toString();
	}

	/**
	 * This method assists the splitGRow() method by providing a way to get a GField
	 * containing data from the parent GRow being processed.
	 * This is used in cases where child GRow's need to assign data during the conversion.
	 * @param returnFields  The method will add a field and return it.
	 * @param restText  The restText section of the rule
	 * @param parentName The parent XML GRow name
	 * @param parentGRow The parent GRow from the XML blob.
	 */
	protected final void getParentField(GRow returnFields, String restText, String parentName, GRow parentGRow)
	{
		GField df = null;
		// restText holds a parent column number. A negative number or a missing parent adds null,
		// which leaves the column unset.
		int parentField = WCDBLoadRules.str2num(restText.trim());
		if ((parentGRow != null) && (parentField >= 0))
			{
			df = parentGRow.field(parentField);
		}
		returnFields.addField(df);
	}

	/**
	 * Get the XML block being unmapped.
	 * @param name The name of the <t>Table</t> XML entry.
	 * @return GRow The mapped GRow.
	 */
	protected final GRow getTableGRow(String name)
	{
		// When the child flag is set and every field is a GRow, the entry is already a list of
		// rows and is returned as is. Otherwise it is wrapped as the single row of a new GRow of
		// the same name. Without the flag an empty GRow is returned, so nothing is split.
		GField df;
		GRow topGRow = GD_.getRow(name);
		GRow retGRow = topGRow;

		// determine if there are child tables or just attributes of that are identified.
		if ((topGRow.rowtype & 4) != 0)
		{
			// children exist so lets determine if it is a list of rows
			// or not by looking at each field.
			for (int i = 0; i < topGRow.count(); i++)
			{
				df = topGRow.field(i);
				if (df == null || df.getType() != 4)
				{
					// not a list lets move all attrs
					retGRow = new GRow(name);
					retGRow.addRow(topGRow);
					break;
				}
			}
		}
		else
		{
			retGRow = new GRow(name);
		}

		return retGRow;
	}

	protected void setCompanyId() throws WCServerException
	{
		// Set the company id when the field is not specified in the
		// GRow object.  This ID is used for all inserts into the database.
		GRow clm = GD_.getRow("CLM");
		// The company is only set when CLM does not already carry an id.
		if (clm.field(CLM_COMPID) == null)
		{
			clm.setNumber(CLM_COMPID, WCCompanyFactory.instance().get(Thread.currentThread()).getId());
		}
	}

	protected WCPrePaidExpense getPrePaidExpense()
	{
		if (prePaidExpense_ == null)
		{
		prePaidExpense_ = new WCPrePaidExpense();
	}
		return prePaidExpense_;
	}

	/**
	 * Process the prepaid expenses and generate any appropriate expenses.
	 * This should be called at the END of the load process as this attempts
	 * to use expenses already in the database.
	 * @param conn DB connection
	 * @param data GData containing all the form data.
	 */
	protected void processPrePaidExpenses(WCDBConnection conn, GData data)
		throws WCServerException
	{
		WCPrePaidExpense prePaidExpense = getPrePaidExpense();

		prePaidExpense.generate(conn, data);
	}

	protected void setQueryAmount(GData data)
			throws WCServerException
	{
		WCCurrency currency = getHomeCurrency(data.getRow("EMP"));
		GRow expRows = data.getRow("EXP");
		for (int i = 0; i < expRows.count(); i++)
		{
			GRow exp = expRows.getRow(i);
			// Field 111 receives field 4 converted to dollars, for each top row and for its
			// itemized children in field 46.
			exp.setNumber(111, convertAmount(currency, exp));

			// Convert the itemized child rows as well.
			if (exp.field(46) != null)
			{
				GRow children = exp.getRow(46);
				for (int j = 0; j < children.count(); j++)
				{
					exp = children.getRow(j);
					exp.setNumber(111, convertAmount(currency, exp));
				}
			}

		}
	}

	protected WCCurrency getHomeCurrency(GRow emp) throws WCServerException
	{
		WCCompany company = WCCompanyFactory.instance().get(Thread.currentThread());
		WCCurrencyTable currTable = company.getData().getCurrencyTable();
		String currCode = emp.getText(31);
		WCCurrency currency = currTable.getByISO(currCode);
		// An undefined home currency stops the load before any table work.
		if (currency == null)
			throw new WCServerException("Unexpected error.  Currency=" + currCode + " not defined.");
		return currency;
	}

	protected double convertAmount(WCCurrency homeCurrency, GRow row)
			throws WCServerException
	{
		double queryAmount;

		// Only the ISO code "840" skips conversion; every other code goes through convertToDollar.
		if (!homeCurrency.getISOCode().equals("840"))
		{
			// the convertToDollar uses the sell rate, which must be presen for the currency
			queryAmount = homeCurrency.convertToDollar(row.getNumber(4));
		}
		else
		{
			// home currency is already dollars
			queryAmount = row.getNumber(4);
		}
		return queryAmount;
	}

	private final void getArchive(String Key)
	{
		WCDBConnection dbCon = null;
		try
		{
			WCDBConnFactory factory = new WCDBConnFactory();
			factory.init();
			dbCon = WCDBConnFactory.getConnection("bmdb");
			dbCon.conn.setAutoCommit(false);
		}
		catch (Exception ex)
		{
			dbCon = null;
		}

		GD_.save("c:\\kak.kak");
		// GD_ is cleared before the read, so any failure, including having no connection, leaves
		// it empty.
		GD_.clear();

		try
		{
			Statement stmt = dbCon.conn.createStatement();
			ResultSet rset = stmt.executeQuery("SELECT DATALEN, FORMDATA FROM FRM WHERE RPTKEY = " + WCDBFormat.textToDB(Key));

			if (rset.next())
			{
				int DataLen = rset.getInt("DATALEN");
				// ここで格納されている圧縮XMLのバイトストリームを取得
				byte[] FormData = rset.getBytes("FORMDATA");
				WCZip zipBlob = new WCZip();
				GD_.setData(zipBlob.unzip(FormData, DataLen));
			}
		}
		catch (Exception ex)
		{
		}

		GD_.save("c:\\kak.kak");
	}
}
