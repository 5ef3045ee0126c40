/*
 * Holds one work-flow form definition and its database loader. The constructor lower-cases the
 * form type, trims both approver ids, and takes each approver description from column 4 of that
 * approver's row. It then instantiates the loader class named by the formatter and initialises it
 * with the db name. The static getFormType applies the same three-character rule as the service's
 * getFormDef.
 */
package exs.wrk;

import exc.com.GRow;
import exc.com.WCUtil;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBLoad;

public class WCWorkForm {
	private String formType_;
	private String finalApprover_ = "";
	private String finalApproverDesc_ = "";
	private String submitApprover_ = "";
	private String submitApproverDesc_ = "";
	private int completedLife_;
	private int maxLife_;
	private String description_;
	private String dbName_;
	private String dbFormatter_;
	private WCDBLoad dbLoader_;
  
  static Class dbLoadClass_;
  
	public WCWorkForm(
		String formType
		, String submitApprover
		,	GRow submitApproverDef 
		, String finalApprover
		,	GRow finalApproverDef
		,	int completedLife
		,	int maxLife
		, String dbName
		,	String dbFormatter
		,	String description
	) throws WCWorkFlowException { 
		// This lower-cased type is the key under which WCWorkFlowService stores the form.
		formType_ = formType.toLowerCase();
		submitApprover_ = submitApprover.trim();
		submitApproverDesc_ = submitApproverDef.getText(4);
		finalApprover_ = finalApprover.trim();
		finalApproverDesc_ = finalApproverDef.getText(4);
		completedLife_ = completedLife;
		maxLife_ = maxLife;
		description_ = description;
		dbName_ = dbName;
		dbFormatter_ = dbFormatter;
		try {
			// The WCDBLoad class is looked up once and cached in dbLoadClass_.
			dbLoader_ = (WCDBLoad)WCUtil.newObject(dbFormatter_, (dbLoadClass_==null) ? (dbLoadClass_=classForName("exs.db.WCDBLoad")) : dbLoadClass_);
			dbLoader_.init(dbName_);
		}
		catch (Exception e) {
			// Any failure, whether a bad class name, a wrong type or an init error, surfaces as
			// code 1219 with the formatter and db name in the message.
			throw new WCWorkFlowException("Error initializing "+dbFormatter_+" with db="+dbName_+". Msg="+e.getMessage(),1219);
		}
	}

	public String getDBName() 
	{
		return dbName_;
	}

	public WCDBConnection getDBConnection() throws WCDBException
	{
		// Each call obtains a connection from the factory for this form's database; callers
		// elsewhere release connections through WCDBConnFactory.disconnect.
		return WCDBConnFactory.getConnection(dbName_);
	}

	public WCDBLoad getDBFormatter()
	{
		return dbLoader_;
	}

	public String getDescription() {
		return description_; 
	}

	public int getCompletedLife() {
		return completedLife_; 
	}

	public String getFormType() {
		return formType_; 
	}

	public int getMaxLife() {
		return maxLife_; 
	}

	public String getSubmitApprover() {
		return submitApprover_; 
	}

	public String getSubmitApproverDesc() {
		return submitApproverDesc_; 
	}

	public String getFinalApprover() {
		return finalApprover_; 
	}

	public String getFinalApproverDesc() {
		return finalApproverDesc_; 
	}

	public static String getFormType(String workId) throws WCWorkFlowException
	{
		if (workId != null && workId.length() >= 3) {
			// For example, "ABC0001" yields "abc"; a null id or one shorter than three characters
			// gives code 100.
			return workId.substring(0, 3).toLowerCase();
		}
		else {
			throw new WCWorkFlowException("getFormType", 100);
		}
	}
  
  static Class classForName (String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
