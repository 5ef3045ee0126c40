/*
 * Loads the work-flow form definitions and auto-approver threads from the registry, then runs
 * those threads for as long as the service lives. init reads the WRK DEFS rows and the first child
 * row of WRK ATTRS, which holds the approver rows. It builds one WCWorkForm per definition, keyed
 * by lower-cased form type, and one auto approver per approver row, keyed by lower-cased userid.
 * run starts every approver, waits for the stop flag, then joins them; shutdown signals and
 * interrupts them. The static lookups read the two static tables, so they depend on init having
 * completed.
 */
package exs.wrk;

import exc.com.GRow;
import exc.com.WCCreateObjectException;
import exc.com.WCUtil;

import exs.cfg.WCRegistry;
import exs.db.WCDBConnection;
import exs.io.WCIOException;
import exs.serv.WC;
import exs.serv.WCLogger;
import exs.serv.WCProfileService;
import exs.serv.WCRecoveryService;
import exs.serv.WCSequence;
import exs.serv.WCServer;
import exs.serv.WCServerException;
import exs.serv.WCService;

import java.util.Enumeration;
import java.util.Hashtable;

public class WCWorkFlowService extends WCService
{
	private final static boolean debug = false;
	private static final String WORK_PATH = "work";
	private static WCSequence dirSeq_;
	private static String workFlowPath_;
	private static Hashtable workForms_;
	private static Hashtable autoApprs_;
	private WCRegistry reg_;

  static Class autoApproverClass_;

	public WCWorkFlowService()
	{
		// The tables are static but are replaced here, so each new instance discards whatever an
		// earlier instance loaded.
		autoApprs_ = new Hashtable();
		workForms_ = new Hashtable();
	}

	public void init() throws WCServerException
	{
		super.init();

		reg_ = WC.getRegistry();
		workFlowPath_ = WC.getServicePath(WORK_PATH);

		WCWorkFile.setWorkPath(workFlowPath_);
		
		// User directories under the work path are created only for file-based storage; a failure
		// aborts init with code 1203.
		if (!WC.isDBConfig()) {
			try {
				WCProfileService.makeUserDirs(workFlowPath_);
			}
			catch (WCIOException e) {
				throw new WCServerException(toString() + " " + e.getMessage(), 1203);
			}
		}

		GRow attrs = reg_.getRow("SERVICES", "WRK", "ATTRS");
		GRow approvers = attrs.getRow(0);
		GRow parms = reg_.getRow("SERVICES", "WRK", "DEFS");

		// Forms are built before the approver threads, and a form naming an approver with no
		// approver row makes init fail.
		initForms(parms, approvers);
		initAutoApprs(approvers);
	}

	public void recover() 
	{
	}

	public void run() 
	{
		Enumeration e = autoApprs_.elements();

		while (e.hasMoreElements()) {
			WCWorkAutoApprover appr = (WCWorkAutoApprover)e.nextElement();
			appr.start();
		}
		for (;;) {
			// Stopping is polled every 30 seconds, so run can end up to 30 seconds after the stop
			// request.
			WCUtil.sleep(30 * 1000);

			if (isStopping()) {
				break;
			}
		}
		e = autoApprs_.elements();

		while (e.hasMoreElements()) {
			WCWorkAutoApprover appr = (WCWorkAutoApprover)e.nextElement();
			try {
				// Each approver gets at most 10 seconds to finish, so run returns even if an
				// approver never stops; interruptions are ignored.
				appr.join(10000);
			}
			catch (InterruptedException e1) {}
		}
	}

	public void shutdown() 
	{
		super.shutdown();

		Enumeration e = autoApprs_.elements();

		while (e.hasMoreElements()) {
			WCWorkAutoApprover appr = (WCWorkAutoApprover)e.nextElement();
			// The approver is told to stop and is then interrupted, which wakes it if it is
			// sleeping or waiting.
			appr.shutdown();
			appr.interrupt();
		}
	}

	public static WCDBConnection getDBConn(String formType) throws WCServerException
	{
		WCDBConnection conn;
		WCWorkForm form;

		// With no form type, the connection comes from whichever form the Hashtable enumerates
		// first, and that order is unspecified.
		if (formType != null && formType.length() > 0) {
			form = getFormDef(formType);
			conn = form.getDBConnection();
		} 
		else {
			Enumeration e = getFormDefs();

			form = e.hasMoreElements() ? (WCWorkForm)e.nextElement() : null;
			if (form == null) {
				throw new WCWorkFlowException("No forms defined to the system.");
			}
			conn = form.getDBConnection();
		}
		return conn;
	}

	public static WCWorkForm getFormDef(String workId) throws WCWorkFlowException
	{
		WCWorkForm form;

		// The form type is the first three characters of the work id, lower-cased; for example
		// "EXP000123" selects "exp". A null or shorter id gives code 101, and an unknown type
		// gives code 1212.
		if (workId != null && workId.length() >= 3) {
			String formType = workId.substring(0, 3);

			formType = formType.toLowerCase();
			form = (WCWorkForm)workForms_.get(formType);

			if (form == null) {
				throw new WCWorkFlowException(formType, 1212);
			}
		}
		else {
			throw new WCWorkFlowException("getFormDef", 101);
		}

		return form;
	}

	public static boolean isValidForm(String formType)
	{
		// The whole argument is lower-cased, unlike getFormDef, so pass a form type here, not a
		// work id.
		return (workForms_.get(formType.toLowerCase()) != null);
	}	

	public static Enumeration getFormDefs()
	{
		return workForms_.elements();
	}

	protected static String getWorkPath() 
	{
		return workFlowPath_;
	}

	protected static void tell(String userid)
	{
		// Keys are lower-cased userids, so a mixed-case id finds no approver and nothing is
		// registered. Registration failures are only logged.
		WCWorkAutoApprover autoAppr = (WCWorkAutoApprover)autoApprs_.get(userid);
				
		if (autoAppr != null) {
			try {
				WCRecoveryService.registerResource(Thread.currentThread(), autoAppr);
			}
			catch (WCServerException e) {
				WCLogger.errorLog("WCWorkFlowService tell: " +  e.getMessage());
			}
		}
	}

	private void initForms(GRow forms, GRow apprs) throws WCServerException 
	{
		for (int i = 0; i < forms.count(); i++) {
			GRow row = forms.getRow(i);
			// Definition columns: 0 form type, 1 max life, 2 completed life, 3 db name, 4
			// description, 5 submit approver, 6 final approver, 7 formatter class.
			String submitApprover = row.getText(5).toLowerCase();
			String finalApprover = row.getText(6);
			WCWorkAutoApprover autoApprover = (WCWorkAutoApprover)autoApprs_.get(finalApprover);
			WCWorkForm form = null;
			
			form = new WCWorkForm(
					row.getText(0)
					,	submitApprover
					,	 getApproverDef(submitApprover,apprs) 
					,	finalApprover
					,	getApproverDef(finalApprover,apprs)
					,	(int)row.getNumber(2)
					,	(int)row.getNumber(1)
					,	row.getText(3)
					, row.getText(7)
					,	row.getText(4)
				);
			workForms_.put(form.getFormType(), form);
		}
	}

	private GRow getApproverDef(String apprId, GRow apprs)throws WCWorkFlowException {
		GRow def = null;
		String desc ="";
		String userid;

		// Approver ids are matched case-insensitively on column 0, and the first matching row
		// wins. No match throws code 1217.
		for (int i = 0; i<apprs.count(); i++) {
			GRow row = apprs.getRow(i);
			userid = row.getText(0).toLowerCase();
			if ( userid.equalsIgnoreCase(apprId) ) {
				def = row;
				break;
			}
		}
		if (def == null) {
			throw new WCWorkFlowException(this, apprId,1217);
		}
		return def;
	}

	private void initAutoApprs(GRow apprs) throws WCServerException
	{
			try {
				for (int i = 0; i < apprs.count(); i++) {
					GRow row = apprs.getRow(i);
					String userid = row.getText(0).toLowerCase();
					String className = row.getText(5);

					// Column 5 names the implementing class, and the WCWorkAutoApprover base class
					// is resolved only once and cached.
					WCWorkAutoApprover autoAppr = (WCWorkAutoApprover)WCUtil.newObject(
						className
						,	 (autoApproverClass_==null) ? (autoApproverClass_= classForName("exs.wrk.WCWorkAutoApprover")) : autoApproverClass_
					);
					// The approver is initialised with its full registry row before it is stored.
					// The first failure stops the loop and is rethrown with its result code.
					autoAppr.init(row);
					autoApprs_.put(userid, autoAppr);
				}
			}
			catch (WCCreateObjectException e) {
				throw new WCWorkFlowException(this, "initAutoApprs", e.getMessage(), e.getResultCode());
			}
	}

	public static void main(String[] args) throws Exception
	{
		// Runs only init; it never starts the approver threads.
		new WCServer(false, ".", 0);
		WCWorkFlowService w = new WCWorkFlowService();
		w.init();
	}
	
	/**
	 * Turns the checked ClassNotFoundException into an unchecked error, so the caching expressions
	 * can call it inline.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
