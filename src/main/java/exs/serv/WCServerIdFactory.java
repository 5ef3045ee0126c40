package exs.serv;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;

//////////////////////////////////////////////////////////////////////////////
//
// CONTAX
//
// Module:             WCServerIdFactory.java - ContaX Server Id assignment.
//
// Description:
//	Each call to getServerId returns an id of the form:
//
//		[IP]:[PORT]:[TIMESTAMP]:[SEQUENCE]
//
//	where [IP] is the ip address of the server, [PORT] is the admin port of
//	the server, [TIMESTAMP] is in the format yyyy-mm-dd-hh.mm.ss.mmm and
//	[SEQUENCE] counts the ids handed out within the same millisecond.
//
//////////////////////////////////////////////////////////////////////////////

public class WCServerIdFactory
{
// Constants

	private static final String S = "PLACEHOLDER_SEED_KEY_24B";					// Private seed key

	/**
	 * Created when the class loads. Every static accessor reads from this single instance.
	 */
	private static WCServerIdFactory id_ = new WCServerIdFactory();			// Server id factory

// Instance variables

	private int seq_ = 0;
	private Calendar lastTime_ = Calendar.getInstance();
	private String hostAddress_;												// My IP address
	private byte[] keyBytes_;													// Key for encryption algorithms
	private String serverToken_;												// Server token for data encoding

// Constructor

	private WCServerIdFactory()
	{
		try
		{
			InetAddress localHost = InetAddress.getLocalHost();
			hostAddress_ = localHost.getHostAddress();
		}
		catch(UnknownHostException e)
		{
			System.out.println("WCServerIdFactory: ".concat(String.valueOf(e.getMessage())));
			// Without a resolvable local address, the admin port number is used in place of the IP
			// part.
			hostAddress_ = Integer.toString(WC.getAdminPort());
		}

// Create a token and a key for this server

		serverToken_ = WCMessageDigest.digest(String.valueOf(new StringBuffer(String.valueOf(
			hostAddress_)).append(":").append(WC.getAdminPort())));

		// serverToken_ above is the digest of "<ip>:<adminPort>", so it depends only on the
		// address and the admin port.
		keyBytes_ = createKey();
	}

/////////////////////////////////////////////////////////////////////////////
// getServerId - Build a new id for this server
/////////////////////////////////////////////////////////////////////////////

	public static String getServerId()
	{
		StringBuffer sb = new StringBuffer(32);

// [IP] : [PORT] :

		sb.append(id_.hostAddress_);
		sb.append(":");
		sb.append(WC.getAdminPort());
		sb.append(":");

// [TIMESTAMP] :

		synchronized(id_)
		{
			// Locked so the counter and the last time change together. Calls in the same
			// millisecond get 1, 2, 3, ... and the first call in a new millisecond resets to 1.
			Date now = new Date();

			if(now.getTime() == id_.lastTime_.getTime().getTime())
				id_.seq_++;
			else
			{
				id_.seq_ = 1;
				id_.lastTime_.setTime(now);
			}

			id_.appendTimeStamp(sb, id_.lastTime_);

			sb.append(":");
			sb.append(id_.seq_);
		}
		return(sb.toString());
	}

/////////////////////////////////////////////////////////////////////////////
// getServerIPAddress - Retrieve the IP address for this server
/////////////////////////////////////////////////////////////////////////////

	public static String getServerIPAddress()
	{
		return(id_.hostAddress_);
	}

/////////////////////////////////////////////////////////////////////////////
// getServerToken - Retrieve the token created from this servers ip address
/////////////////////////////////////////////////////////////////////////////

	public static String getServerToken()
	{
		return(id_.serverToken_);
	}

/////////////////////////////////////////////////////////////////////////////
// getServerKey - Get the key for this server
/////////////////////////////////////////////////////////////////////////////

	public static byte[] getServerKey()
	{
		return(id_.keyBytes_);
	}

/////////////////////////////////////////////////////////////////////////////
// Append a local timestamp of the form
//
//	yyyy-mm-dd-hh.mm.ss.mmm
//
// to the string buffer
/////////////////////////////////////////////////////////////////////////////

	private void appendTimeStamp(StringBuffer sb, Calendar time)
	{
		int yyyy, mm;
		int dd, hh;
		int minute, second;
		int mmmm;

		yyyy = time.get(Calendar.YEAR);
		// Calendar months are 0-based, so January comes back as 0 and is written as 01.
		mm = time.get(Calendar.MONTH) + 1;
		dd = time.get(Calendar.DATE);
		hh = time.get(Calendar.HOUR_OF_DAY);
		minute = time.get(Calendar.MINUTE);
		second = time.get(Calendar.SECOND);
		mmmm = time.get(Calendar.MILLISECOND);

		sb.append(yyyy);
		sb.append('-');

		if(mm < 10)
			sb.append('0');
		sb.append(mm);

		sb.append('-');

		if(dd < 10)
			sb.append('0');
		sb.append(dd);

		sb.append('-');

// Handle leap second (i.e. 60 seconds instead of 59)

		if(second == 60)
		{
			second = 0;
			minute++;
		}

		if(minute == 60)
		{
			minute = 0;
			hh++;

			if(hh > 24)
				hh = 0;
		}

		if(hh < 10)
			sb.append('0');
		sb.append(hh);

		sb.append('.');

		if(minute < 10)
			sb.append('0');
		sb.append(minute);

		sb.append('.');

		if(second < 10)
			sb.append('0');
		sb.append(second);

		sb.append('.');

		// Milliseconds are zero-padded to three digits: 7 becomes 007 and 45 becomes 045.
		if(mmmm < 10)
			sb.append("00");
		else if(mmmm < 100)
			sb.append('0');
		sb.append(mmmm);
	}

/////////////////////////////////////////////////////////////////////////////
// Create a key from the seed
/////////////////////////////////////////////////////////////////////////////

	private byte[] createKey()
	{
		// getBytes() on S must yield at least 24 bytes or the loop throws. Each key byte is the
		// seed byte XORed with i*9, so byte 3 is XORed with 27.
		byte[] temp = S.getBytes();
		byte[] key = new byte[24];

		for(int i = 0; i < 24; i++)
			key[i] = (byte)(temp[i] ^ (i*9));

		return(key);
	}
}

/** End of File */
