package exs.serv;

import exc.com.WCDate;

/**
 * One log line: date, time, six-char type, optional <thread> and object, the message, then the
 * platform line separator.
 */
public class WCLogRecord {
	
	protected final static String ERROR_TYPE = "ERROR ";
	protected final static String INFO_TYPE  = "INFO  ";
	protected final static String DEBUG_TYPE = "DEBUG ";
	protected final static String USER_TYPE  = "USER  ";

	private static String newLine_ = System.getProperty("line.separator");

	//Company Id of the log
	int companyId_;

	//The log record
	StringBuffer sb_;

	public WCLogRecord(int companyId, String type, Thread thread, Object object, String message) {
		double now = WCDate.now();
		
		companyId_ = companyId;
		sb_ = new StringBuffer(128);

		// append the date
		sb_.append(WCDate.format(now, 0, '\0'));
		sb_.append(" ");
		
		// append the time
		sb_.append(WCDate.format(now, 11, ':'));
		sb_.append(" ");
		
		//Append the log record type
		sb_.append(type);
		
		//append the thread information
		if (thread != null) {
			sb_.append("<");
			sb_.append(thread.getName());
			sb_.append("> ");
		}
		
		// append the object information
		if (object != null) {
			sb_.append(object.toString());
			sb_.append(" ");
		}//end if
		
		// append the message
		if (message == null)
			message = "null";
		
		// remove control chars from the string
		char[] ch = message.toCharArray();
		// Every char below space, including tabs and newlines, becomes a space. This keeps each
		// record on exactly one line, since WCLogReader counts pages by '\n'.
		for (int i = 0; i < ch.length; i++) {
			if (ch[i] < ' ')
				ch[i] = ' ';
		} //end for
		
		// append the message to the logger
		sb_.append(ch);
		sb_.append(newLine_);
	}


	protected int getCompanyId() {
		return (companyId_);
	}


	public String toString() {
		return sb_.toString();
	} //end-toString 
	
}//end-class
