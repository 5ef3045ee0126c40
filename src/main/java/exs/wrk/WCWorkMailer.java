package exs.wrk;

/**
 * Work flow mailer interface.
 * Note: this is a stub only.
 */

public class WCWorkMailer
{

	public WCWorkMailer()
	{
	}

	/**
	 * Always returns false. No mail is sent.
	 */
	public static boolean send(String formType, String noteName, String to, WCWorkRequest request)
	{
		return false;
	}

	public static boolean send(String formType, String noteName, String to, WCWorkItem item)
	{
		return false;
	}

}
