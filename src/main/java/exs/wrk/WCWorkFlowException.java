/*
 * Workflow error that adds to the server exception the calling method, a file name and an optional
 * key-file return code. getSysMessage joins these into one line.
 */
package exs.wrk;

import exs.serv.WCMessage;
import exs.serv.WCServerException;

public class WCWorkFlowException extends WCServerException {
	/**
	 * Stays 0 unless the six-argument constructor sets it.
	 */
	int ioRC_;
	String fn_ = "";
	String method_ = "";

	public WCWorkFlowException() {}

	public WCWorkFlowException(String s) {
		super(s);
	}
	public WCWorkFlowException(String s, int result) {
		super(s, result);
	}

	public WCWorkFlowException(String s, int message_Id, boolean fResolveMessage) {

		// When the flag is set, the message is looked up by id with s as its argument. Either way
		// the id becomes the result.
		super(fResolveMessage?WCMessage.getMessage(message_Id, s):s);
		result_ = message_Id;
	}
	
	public WCWorkFlowException(Object o, String s, int result) {
		// Passes an empty method name, so method_ ends up as just the class name followed by a
		// dot.
		this(o,"",s, result);
		
	}
	
	public WCWorkFlowException(Object o, String method, String s, int result) {
		super(s, result);
		// With a null object, as getWorkFileName passes, method_ stays empty.
		if(o!=null && method!=null)
			method_ = o.getClass().getName()+"."+method;
	}

	
	public WCWorkFlowException(Object o, String method, String s, String fn, int result) {
		super(s, result);
		if(o!=null && method!=null)
			method_ = o.getClass().getName()+"."+method;		
		
		fn_ = fn;
	}

	public WCWorkFlowException(Object o, String method, String s, String fn, int result, int ioRC) {
		super(s, result);
		ioRC_ = ioRC;
		if(o!=null && method!=null)
			method_ = o.getClass().getName()+"."+method;		
		
		fn_ = fn;
	}

	public String getSysMessage() {
		// String.valueOf turns a null message into "null" instead of failing.
		StringBuffer sysMessage = new StringBuffer(String.valueOf(getMessage()));
		sysMessage.append(" Method=");
		sysMessage.append(method_);
		sysMessage.append(" FileName=");
		sysMessage.append(fn_);
		return sysMessage.toString();
	}

	public int getIORC() {
		return ioRC_;
	}
	
}
