package exs.event;

import exs.pay.WCBatchReport;
import exs.serv.WCLogObserver;
import exs.serv.WCLogger;

/**
 * Retries completion of a task whose completion could not be recorded.
 */
public class WCEventCleanup {

	private WCEvent event_; // event that was run 
	protected WCEventByCompany eventByCompany_; //The company to whom the event belongs.
	private int result_; // result code
	private String message_; // message
	private WCLogObserver log_;
	private WCBatchReport[] rpts_;	
	private WCEventRunning running_;
	
	public WCEventCleanup(WCEventByCompany eventByCompany,WCEvent event, int result, String message, WCLogObserver log,
			WCBatchReport[] rpts, WCEventRunning running){
		
		eventByCompany_ = eventByCompany;
		event_ = event;
		result_ = result;
		message_ = message;
		log_ = log;
		rpts_ = rpts;
		running_ = running;
		
	}
	
	protected boolean isEqual(WCEventCleanup cleanup){
		
		// Only identity of the event and running record is compared. Result, message and reports
		// are ignored.
		return ( (this.event_ == cleanup.event_) && (this.running_ == cleanup.running_) );
		
	}
	
	/**
	 * Tries to complete the task again; on failure tries to remove its row from MCTASK_RUNNING.
	 */
	protected void cleanup(){
		
		try{
			// do the cleanup
			eventByCompany_.setCompleted(event_,result_,message_,log_,rpts_,running_);
			WCLogger.infoLog(this,"Task "+event_.getTaskId()+" was completed with result="+result_);		
		}catch(Exception e){
			WCLogger.errorLog(this,"Error cleaning up task="+event_.getTaskId()+". Message="+e.getMessage());
			// Only a return of 1 counts as the row being deleted.
			if(running_.cleanup() == 1)
				WCLogger.infoLog(this,"Successfully deleted row from MCTASK_RUNNING for task="+event_.getTaskId()+". Message="+e.getMessage());
			else
				WCLogger.infoLog(this,"Unable to delete row from MCTASK_RUNNING for task="+event_.getTaskId()+". Message="+e.getMessage());
		}
		
	}
	
}
