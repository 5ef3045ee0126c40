/*
 * An exception type that pairs a numeric result code with message parameters and a language, and
 * builds its user text on demand through WCMessage from those values. The message constructors
 * funnel into init, while the copy constructors carry over another exception's code, parameters
 * and stack trail.
 */
package exs.serv;

//////////////////////////////////////////////////////////////////////////////
//
// CONTAX
//
// Module: WCServerException.java - General server exception
//
// Description:
//	Server exception carrying a result code and message parameters.
//
//////////////////////////////////////////////////////////////////////////////

public class WCServerException extends Exception
{
	/**
	 * Result code; -1 when a constructor supplies none.
	 */
	protected int result_;
	/**
	 * Trail of class names kept by init; when none is passed in, it holds this exception's own
	 * class name.
	 */
	protected String exceptionStack_;
	protected String[] parms_;
	protected String language_ = "en_US";

	/**
	 * init is not called here, so parms_ and exceptionStack_ stay null.
	 */
	public WCServerException()
	{
		super();
		result_ = -1;
	}

	public WCServerException(int result)
	{
		this("", result);
	}

	public WCServerException(String s)
	{
		init(-1, "", null, new String[] {s});
	}

	public WCServerException(String s, int result)
	{
		init(result, "", null, new String[] {s});
	}

	public WCServerException(String[] s, int result)
	{
		init(result, "", null, s);
	}

	public WCServerException(String s, String more, int result)
	{
		init(result, "", null, new String[] {s, more});
	}

	public WCServerException(String s, String more1, String more2, int result)
	{
		init(result, "", null, new String[] {s, more1, more2});
	}

	public WCServerException(String s, String more1, String more2, String more3, int result)
	{
		init(result, "", null, new String[] {s, more1, more2, more3});
	}

	public WCServerException(WCServerException ex)
	{
		// Reuses the other exception's trail, so the class name it recorded is kept rather than
		// replaced with this one's.
		init(ex.result_, ex.language_, ex.exceptionStack_, ex.parms_);
	}

	public WCServerException(WCServerException ex, String language)
	{
		init(ex.result_, language, ex.exceptionStack_, ex.parms_);
	}

// getResultCode - Return the exception result code

	public int getResultCode()
	{
		return(result_);
	}

// getMessage - Return the user message (message substituted with values)

	public String getMessage()
	{
		return(WCMessage.getMessage(language_, result_, parms_));
	}

	public String getMessage(String language)
	{
		return(WCMessage.getMessage(language, result_, parms_));
	}

// getParms - Return the parms

	public String[] getParms()
	{
		return(parms_);
	}

// getSysMessage - Return the system message

	public String getSysMessage()
	{
		return(String.valueOf(
			new StringBuffer(String.valueOf(getMessage())).append(" {Exception Stack Trace=").append(
				exceptionStack_).append("}")));
	}

// init - Initialize data members

	protected void init(int result, String language, String exceptionStack,
		String[] parms)
	{
		result_ = result;

		// A null or empty language keeps the current one, so en_US stays the default.
		if(language != null && language.length() > 0)
			language_ = language;

		if(exceptionStack != null)
		{
			// Reached only if init runs again after a trail is set, since the constructors call it
			// while the field is still null; the new entry is then prepended, comma separated.
			if(exceptionStack_ != null)
				exceptionStack_ = String.valueOf(new StringBuffer(String.valueOf(
					exceptionStack)).append(",").append(exceptionStack_));
			else
				exceptionStack_ = exceptionStack;
		}
		else
			exceptionStack_ = getClass().getName();

		parms_ = parms;
	}
}

/** End of File */
