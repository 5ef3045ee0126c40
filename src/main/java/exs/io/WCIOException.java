package exs.io;

import exs.serv.WCMessage;

import java.io.IOException;

/**
 * Custom WebCapture IO error handling class.
 */
public class WCIOException extends IOException {

	// signature data
	String   method_     = "";
	String   fileName_   = "";
	String   key_        = "";

	// message and error data
	int      result_ ;	// server response code

/**
 * Constructor.
 */
public WCIOException() {
	super();
    // -1 marks an exception built without a result code.
    result_ = -1;
}

/**
 * Constructor.
 * @param s message
 */
public WCIOException(String s) {
    super(s);
    result_ = -1;
}

/**
 * Constructor.
 * @param s
 * @param result
 */
public WCIOException(String s, int result) {
	// The text is looked up through WCMessage by result code, with s passed along.
	super(WCMessage.getMessage(result, s));
	result_ = result;
}

/**
 * Constructor.
 */
public WCIOException (Object      object
				     ,String      methodName
				     ,String      message
				     ,String      fileName
				     ,int         result
                     ) {
	this(object, methodName, message, fileName, "", result);
}

/**
 * Constructor.
 * @param key
 * @param result
 */
public WCIOException (  Object      object
				      , String      methodName
				      , String      message
				      , String      fileName
				      , String      key
				      , int         result
                      ) {
	super(WCMessage.getMessage(result, message));

	// method_ stays "" unless both are given; then it reads like "pkg.Cls.load".
	if (object != null && methodName != null) {
		this.method_ = object.getClass().getName() + "." + methodName;
	}
	this.fileName_   = fileName;
	this.result_     = result;
	this.key_        = key;
}


/**
 * Accessor
 * @return int
 */
public int getResultCode() {
    return result_;
}

/**
 * various signatures of error.
 * @return String
 */
public String getSysMessage() {
	String message = "";
	// The Key part appears only for a non-empty key.
	if (key_ != null && key_.length() > 0) {
		message = getMessage() 
		                 + " Method="   + method_
		                 + " Key="      + key_
		                 + " FileName=" + fileName_;
	}
	else {
		message = getMessage() 
		                 + " Method="   + method_
		                 + " FileName=" + fileName_;
	}
	return message;
}
}
