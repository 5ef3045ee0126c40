/*
 * Tracks which prefill keys have been claimed by which report, scoped to the company resolved for
 * the current thread when the object is built. That company id and the given connection are
 * captured in the constructor and used by every method. add inserts pairs and accepts a duplicate
 * only when the key already belongs to the same report. delete removes specific pairs, and
 * deleteByRptKey removes every pair for one report.
 */
package exs.prefill;

import exc.com.GRow;

import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBQuery;
import exs.db.WCDBUtil;
import exs.serv.WCCompany;
import exs.serv.WCCompanyFactory;
import exs.serv.WCLogger;
import exs.serv.WCServerException;

import java.sql.Types;

/*
 * This class is used to maintain the PREUSED database to keep a history of
 * all PREFILLKEYS we have used in a report.
 */
public class WCPreUsed
{
	public static final String INS_ONE = "INSERT INTO PREUSED (COMPID,PREFILLKEY,RPTKEY) VALUES ( ?, ?, ?)";
	public static final int[] INS_ONE_COLS = {Types.INTEGER, Types.VARCHAR, Types.CHAR};

	private static final String DEL_ONE = "DELETE FROM PREUSED WHERE COMPID = ? AND PREFILLKEY = ? AND RPTKEY = ?";
	private static final int[] DEL_ONE_COLS = {Types.INTEGER, Types.VARCHAR, Types.CHAR};
	
	private static final String DEL_RPTKEY = "DELETE FROM PREUSED WHERE COMPID = ? AND RPTKEY = ?";
	private static final int[] DEL_RPTKEY_COLS = {Types.INTEGER, Types.CHAR};
	
	private int companyId_ = 0;
	private WCDBConnection conn_ = null;
	
	public WCPreUsed(WCDBConnection conn) throws WCDBException
	{
		try {
			WCCompany company = WCCompanyFactory.instance().get(Thread.currentThread());
			companyId_ = company.getId();
			conn_ = conn;
			
		} catch(WCServerException e) {
			// Company lookup failures are rethrown as WCDBException, so callers handle only
			// database exceptions.
			throw new WCDBException(e.getMessage());
		}
	}
		
	public void delete(GRow gr) throws WCDBException
	{
		// A null list is a no-op. The update counts are ignored, so pairs that are not present are
		// skipped silently.
		if(gr == null)
			return;
		GRow parms = new GRow();
		parms.setNumber(0, companyId_);
		for (int i=0; i<gr.count(); i++)
		{
			parms.setText(1, gr.getRow(i).getText(0)); // pre_fill_key
			parms.setText(2, gr.getRow(i).getText(1)); // rpt_key 
			WCDBUtil.executePrepUpdate(conn_, WCPreUsed.DEL_ONE, WCPreUsed.DEL_ONE_COLS, parms, false);
		}
	}
	
	public void deleteByRptKey(String rptKey) throws WCDBException
	{
		GRow parms = new GRow();
		parms.setNumber(0, companyId_);
		parms.setText(1, rptKey);
		WCDBUtil.executePrepUpdate(conn_, WCPreUsed.DEL_RPTKEY, WCPreUsed.DEL_RPTKEY_COLS, parms, false);
	}

	public void add(GRow gr) throws WCDBException
	{
		// The company id at index 0 is set once, while indexes 1 and 2 are overwritten for each
		// row. Each row supplies the prefill key as text 0 and the report key as text 1.
		GRow parms = new GRow();
		parms.setNumber(0, companyId_);
		for (int i=0; i<gr.count(); i++)
		{
			parms.setText(1, gr.getRow(i).getText(0)); // pre_fill_key
			parms.setText(2, gr.getRow(i).getText(1)); // rpt_key 
			try
			{
				if(1 != WCDBUtil.executePrepUpdate(conn_, WCPreUsed.INS_ONE, WCPreUsed.INS_ONE_COLS, parms, false))
				{
					WCLogger.errorLog(this, "Insert (" + WCPreUsed.INS_ONE + ") failed. [PREFILLKEY=" +
										parms.getText(1) + ",RPTKEY=" + parms.getText(2) + "]");
					// Thrown inside the try, so it also goes through the catch below, where
					// isDuplicate decides whether it is rethrown.
					throw new WCDBException(WCPreUsed.INS_ONE, 1412);		
				}
			} catch (WCDBException e)
			{
				if(conn_.isDuplicate(e))
				{	// only allow this if the report already has it.
					// When the key is already recorded for the same report, the duplicate is
					// ignored and the loop continues. When it belongs to a different report, the
					// method throws with code 3501.
					String rptKey = getRptKey(parms.getText(1) );
					if( !rptKey.equals(parms.getText(2)) )
					{
						WCLogger.errorLog(this, "[PREFILLKEY=" + parms.getText(1) +  "] already used for rptkey=" + rptKey);
						throw new WCDBException(parms.getText(1), 3501);														
					}
				} else
				{
					throw e;
				}
				
			}
			
		}
	}
	
	protected String getRptKey(String prefillKey) throws WCDBException
	{
		WCDBQuery query = new WCDBQuery();
		query.setInteger(0, companyId_);
		query.setString(1, prefillKey);
		GRow result = query.executeSelect(conn_, "SELECT RPTKEY FROM PREUSED WHERE COMPID=? AND PREFILLKEY=?");
		// Reads the first matching row. In add, this is only reached after a duplicate insert,
		// when a row for the key is expected.
		return result.getRow(0).getText(0);
	}
	
}
