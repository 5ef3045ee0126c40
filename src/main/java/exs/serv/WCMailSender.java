/*
 * Sends mail over SMTP, either as a Runnable that connects, sends the one message it was built
 * with and disconnects, or by calling connect and send directly. connect opens the socket, checks
 * for the 220 greeting, then sayHello tries EHLO and gathers the advertised extensions into a bit
 * mask, falling back to HELO. send needs a prior connect; it issues RSET, MAIL FROM, one RCPT TO
 * per recipient and DATA, then writes headers and either a single text body or a multipart/mixed
 * body carrying an attachment, ending with a lone dot. Every command's answer goes through reply,
 * which matches the status prefix and drains extra buffered lines. The 8BITMIME bit from the
 * handshake picks both the BODY parameter and the charset and transfer-encoding headers.
 */
package exs.serv;

import exc.com.WCUtil;

import exs.db.WCDBConnFactory;
import exs.dir.WCDirectoryFactory;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

//
//	Mail sender thread.
//
class WCMailSender implements Runnable
{
	//	MIME multi-part MAIL constants.
	private static final String MultiPartPreamble = "This is a multi-part message in MIME format.";
	/**
	 * Boundary between MIME parts; it is written with a leading "--" before each part and with a
	 * trailing "--" as well to close the message.
	 */
	private static final String MultiPartSeparator = "------------B561EA4453754E923B202650";
	private static final String AttachmentType = "application/x-unknown-content-type-guxfile";

	//	Extended SMTP options.
	private static final String[] EXTENDED_SMTP_TEXT =
	{
		"EXPN",
		"VERB",
		"8BITMIME",
		"SIZE",
		"DSN",
		"ONEX",
		"ETRN",
		"XUSR",
		"HELP"
	};
	/**
	 * Each option is a distinct power of two so several can be OR-ed together into options_.
	 */
	private static final int OPTION_EXPN    = 0x0001;
	private static final int OPTION_VERB    = 0x0002;
	private static final int OPTION_8BITMIME= 0x0004;
	private static final int OPTION_SIZE    = 0x0008;
	private static final int OPTION_DSN     = 0x0010;
	private static final int OPTION_ONEX    = 0x0020;
	private static final int OPTION_ETRN    = 0x0040;
	private static final int OPTION_XUSR    = 0x0080;
	private static final int OPTION_HELP    = 0x0100;

	/**
	 * Index-aligned with EXTENDED_SMTP_TEXT: entry i here is the bit set when keyword i is seen,
	 * so both arrays must change together at the same position.
	 */
	private static final int[] EXTENDED_SMTP_OPTIONS =
	{
		OPTION_EXPN,
		OPTION_VERB,
		OPTION_8BITMIME,
		OPTION_SIZE,
		OPTION_DSN,
		OPTION_ONEX,
		OPTION_ETRN,
		OPTION_XUSR,
		OPTION_HELP
	}; 

	/**
	 * A null socket means not connected; send refuses to run then, and disconnect sets it back to
	 * null.
	 */
	private Socket							s_;
	private DataInputStream				input_;
	private PrintStream					output_; 
	private int								port_;
	private String							host_;
	private String							from_;

	//	The mail message to be sent.
	private WCMail							mail_;

	//	Supported options.
	private int								options_;

	//	LineSeparator from the system.
	private static String				lineSeparator_;

	/**
	 * Static, like lineSeparator_, and replaced by every constructor, so all senders share
	 * whichever instance was built last.
	 */
	private static WCMailTimestamp	timestamp_;

	/**
	 * Static, so the EHLO fallback message is logged at most once for all senders in the process.
	 */
	private static boolean				fLoggedStandardHelloMessage_;

	private boolean						fDebug_ = false;
	/**
	 * Name announced in EHLO and HELO.
	 */
	private String							localHostName_;

	//
	//		WCMailSender constructor.
	//
	public WCMailSender(String host, int port, String from)
	{
		// With no message, run does nothing; the caller must use connect and send itself.
		this(host, port, from, null);
	}

	//
	//		WCMailSender constructor.
	//
	public WCMailSender(String host, int port, String from, WCMail mail)
	{
		// Writing these static fields here affects every other sender as well.
		lineSeparator_ = System.getProperty("line.separator");
		timestamp_ = new WCMailTimestamp();
		host_ = host;
		port_ = port;
		from_ = from;
		s_ = null;
		mail_ = mail;
		try
		{
			this.localHostName_ = InetAddress.getLocalHost().getHostName();
		}
		catch(UnknownHostException e)
		{
			// Falls back to a fixed name when the local host cannot be resolved.
			this.localHostName_ = "localhost";
		}
	}

	//
	//		connect
	//
	public void connect() throws WCMailException
	{
		try
		{
			// The greeting is read before the output stream is opened, so a server that does not
			// answer 220 stops connect with a WCMailException.
			s_ = new Socket(host_, port_);
			input_ = new DataInputStream(s_.getInputStream());
			if (input_ == null)
			{
				throw new WCMailException(
					getClass().getName() +
					" host=" + host_ + " port=" + port_ +
					" unable to open input stream.");
			}
			reply("220");
			output_ = new PrintStream(s_.getOutputStream());
			if (output_ == null)
			{
				throw new WCMailException(
					getClass().getName() +
					" host=" + host_ + " port=" + port_ +
					" unable to open output stream.");
			}

			//	Say hello.
			options_ = sayHello();
		}
		catch(IOException e)
		{
			// s_ may already be open when this is thrown, so disconnect is still needed; run calls
			// it in its finally block.
			throw new WCMailException(	getClass().getName() +
												" host=" + host_ +
												" port=" + port_ +
												" connect error " + e.getMessage());
		}
	}

	//
	//		disconnect
	//
	public void disconnect()
	{
		if (s_ != null)
		{
			try
			{
				// QUIT is sent and one reply line awaited before closing; an IOException is
				// swallowed and the socket is still closed.
				if (output_ != null)
				{
					println("QUIT");
					output_.flush();
					if (input_ != null)
					{
						//	Wait for server response.
						readLine();
					}
				}
			}
			catch(IOException e)
			{
			}
			finally
			{
				try
				{
					s_.close();
				}
				catch(IOException e)
				{
				}
				// Clearing the socket makes a second disconnect a no-op and makes a later send
				// fail with "not connected".
				s_ = null;
			}
		}
	}

	//
	//		run
	//
	public void run()
	{
		// A sender built without a message does nothing when run.
		if (mail_ != null)
		{
			try
			{
				connect();
				send(mail_);
			}
			catch(Exception e)
			{
				try
				{
					// Failures are only logged, not rethrown, so the thread ends normally either
					// way.
					WCLogger.errorLog(this, "Error sending mail message to " + mail_.getTo() + ". Message=" + e.getMessage());
				}
				catch(Exception e2)
				{
					WCLogger.stackTraceLog(this, e2);
				}
			}
			finally
			{
				// Runs even when connect failed partway, closing any socket it opened.
				disconnect();
			}
		}
	}

	//
	//		send
	//
	public void send(WCMail mail) throws WCMailException
	{
		send(mail, null);
	}

	//
	//			For Admin use only!
	//
	protected void send(WCMail mail, String adminMsg) throws WCMailException
	{
		//	Make sure we're connected to the server.
		if (s_ == null)
		{
			// Precondition: connect must have succeeded first.
			throw new WCMailException(getClass().getName() + " not connected to server.");
		}
	
		//	Reset the connection.
		resetConnection(); 
	
		//	Send mail header.
		if ((OPTION_8BITMIME & options_) != 0)
		{
			// BODY=8BITMIME is declared only when the EHLO reply listed that extension.
			println("MAIL FROM: <" + from_ + "> BODY=8BITMIME");
		}
		else
		{
			println("MAIL FROM: <" + from_ + ">");
		}
		output_.flush();
		reply("250");
		
		//	Send mail recipients.
		String[] recipients = mail.getRecipients();
		// Each recipient must be answered with 250; the first rejection throws and later
		// recipients are not sent. An empty array sends no RCPT and goes straight to DATA.
		for (int i=0; i < recipients.length; i++)
		{
			//	Send the recipient.
			println("RCPT TO: <" + recipients[i] + ">");
			output_.flush();
			reply("250");
		}
	
		//	Send mail body.
		println("DATA");
		output_.flush();
		// 354 is the normal go-ahead for DATA; a 250 here is also accepted.
		reply("354", "250");
	
		// 	If we don't have an attachment, send it as plain text.
		if (!mail.hasAttachment())
		{
			println("To:  " + mail.getTo());
			// The Cc header is written only for a non-empty CC string, so getCC must not return
			// null.
			if (mail.getCC().length() > 0)
			{
				println("Cc:  " + mail.getCC());
			}
			println("From:  " + from_);
			println("Date:  " + timestamp_.getTimestamp());
			println("Subject:  " + mail.getSubject());
			// The body text ends with a separator and println adds CRLF, so the terminating dot
			// below lands on a line of its own.
			println(getBodyText(mail, adminMsg));
		}
		else
		{
			//	We have an attachment, send it as a multi-part document.
			println("Mime-Version: 1.0");
			println("To:  " + mail.getTo());
			if (mail.getCC().length() > 0)
			{
				println("Cc:  " + mail.getCC());
			}
			println("From:  " + from_);
			println("Date:  " + timestamp_.getTimestamp());
			println("Subject:  " + mail.getSubject());
			println(getMultiPartText(mail, adminMsg));
		}
		
		//	Send trailer and make sure we get an SMTP acknowledgement.
		println(".");
		output_.flush();
		// Only this 250 after the dot confirms the server accepted the message.
		reply("250");
	}

	//
	//		setDebug
	//
	public void setDebug(boolean b)
	{
		fDebug_ = b;
	}

	//
	//		toString
	//
	public String toString()
	{
		return	"WCMailSender(" +
					Integer.toHexString(hashCode()) +
					")";
	}

	//
	//		reply
	//
	private void reply(String expected) throws WCMailException
	{
		reply(expected, null);
	}

	//
	//		reply
	//
	private void reply(String expected, String otherResp) throws WCMailException
	{
		// Stays 0 when no numeric code can be split off the reply.
		int rc = 0;
		try
		{
			//	Get server response.
			String reply = readLine();
	
			// A null line means the stream ended before the server answered.
			if (reply == null)
			{
				throw new WCMailException("Null response from SMTP server.  Expected value=" +
													expected,
													1456);
			}

			//	Read the continuation lines of a multi-line reply.
			String next = reply;
			// A '-' in the fourth column marks a continuation, e.g. "250-SIZE" followed by "250
			// OK"; lines are skipped until one without it, and only the first line is checked
			// below.
			while (next != null && next.length() > 3 && next.charAt(3) == '-')
			{
				next = readLine();
			}

			//	Make sure it is what we expect.
			if	(
					(!reply.startsWith(expected)) &&
					!(	
						(otherResp != null) &&
						(otherResp != null) &&
						(reply.startsWith(otherResp))
					)
				)
			{
				WCLogger.errorLog(this, "Unexpected response=" + reply);
				// For "550 User unknown" the first space is at index 3, so the code becomes 550;
				// if there is no space, or it starts the line, rc stays 0.
				resetConnection();

				//	Try to determine if we have an SMTP errorcode.
				int i = reply.indexOf(" ");
				if (i > 0)
				{
					rc = WCUtil.str2int(reply.substring(0, i));
				}

				throw new WCMailException(
					"Unknown response from SMTP server(" + 
					reply + ")",
					1456,
					rc);
			}
		}
		catch(IOException e)
		{
			// I/O failures become WCMailException with the same code 1456 but no SMTP code.
			throw new WCMailException(e.getMessage(),
												1456);
		}
		finally
		{
			//	Finish reading any other results in the buffer.
			try
			{
				// Runs on success and on failure: lines already buffered are read and discarded
				// without blocking, since available() counts only bytes already received; lines
				// arriving later remain for the next read.
				WCLogger.debugLog("Reading multi-line responses.");
				while (true)
				{
					if (input_.available() > 0)
					{
						String line = readLine();
						WCLogger.debugLog("Read line=" + line);
					}
					else
					{
						break;
					}
				}
				WCLogger.debugLog("Done reading multi-line responses.");
			}
			catch(IOException e)
			{
				WCLogger.errorLog(this, "reply: error reading rest of replies.  Message=" + e.getMessage());
			}
		}
	}

	//
	//		resetConnection
	//
	protected void resetConnection()
	{
		try
		{
			// The RSET answer is read and discarded; any failure, including writing the command,
			// is swallowed.
			println("RSET");
			//	Ignore response.
			readLine();
		}
		catch(Exception e)
		{
		}
	}

	//
	//		getBodyText
	//
	private String getBodyText(WCMail mail, String adminMsg) throws WCMailException
	{
		// Builds content-type headers, a blank line, the optional admin text and the dot-stuffed
		// body, ending with a separator.
		StringBuffer buf = new StringBuffer(2048);

		//	Append the content type.
		appendTextContentType(buf, mail.isHTML());
		buf.append(lineSeparator_);

		//	Append admin text.
		if (adminMsg != null)
		{
			buf.append(adminMsg);
			buf.append(System.getProperty("line.separator"));
		}

		//	Append body text.
		buf.append(dotStuff(mail.getBody()));

		buf.append(lineSeparator_);
		return buf.toString();
	}

	//
	//		dotStuff
	//
	private static String dotStuff(String s)
	{
		if (s == null)
		{
			// Null passes through unchanged.
			return s;
		}
		StringBuffer out = new StringBuffer(s.length() + 16);
		boolean lineStart = true;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Doubles a dot at the start of any line, so "a\n.b" becomes "a\n..b" and a body
			// starting with "." gets ".."; a lone "." inside the body then cannot end DATA early.
			if (lineStart && c == '.')
			{
				out.append('.');
			}
			out.append(c);
			// Both '\n' and '\r' start a new line, so CRLF, LF and CR endings are all handled.
			lineStart = (c == '\n' || c == '\r');
		}
		return out.toString();
	}

	//
	//		getMultiPartText
	//
	private String getMultiPartText(WCMail mail, String adminMsg) throws WCMailException
	{
		// Layout: multipart header, preamble, boundary, text part, boundary, attachment part,
		// closing boundary.
		StringBuffer buf = new StringBuffer(512);
		WCMailAttachment attach = mail.getAttachment();

		buf.append("Content-Type: multipart/mixed; boundary=");
		buf.append('"');
		buf.append(MultiPartSeparator);
		buf.append('"');
		buf.append(lineSeparator_);
		buf.append(lineSeparator_);
		buf.append(MultiPartPreamble);
	
		buf.append(lineSeparator_);
		buf.append("--");
		buf.append(MultiPartSeparator);

		//	Append first part of body.
		buf.append(lineSeparator_);
		// The first part's headers match what a single-part message would get.
		appendTextContentType(buf, mail.isHTML());
		buf.append(lineSeparator_);
		buf.append(lineSeparator_);
	
		//	Append admin text.
		if (adminMsg != null)
		{
			buf.append(adminMsg);
			buf.append(lineSeparator_);
		}

		//	Append body text.
		buf.append(dotStuff(mail.getBody()));
	
		//	Append seperator between parts.
		buf.append(lineSeparator_);
		buf.append(lineSeparator_);
		buf.append("--");
		buf.append(MultiPartSeparator);
	
		//	Append MIME encoded attachment data.  (i.e. the file).
		buf.append(lineSeparator_);
		buf.append("Content-Type: ");
		buf.append(AttachmentType);
		buf.append("; ");
		buf.append("name=");
		buf.append('"');
		buf.append(attach.getFileName());
		buf.append('"');
		buf.append(lineSeparator_);
	
		buf.append("Content-Transfer-Encoding: base64");
		buf.append(lineSeparator_);
		buf.append("Content-Disposition: inline; filename=");
		buf.append('"');
		buf.append(attach.getFileName());
		buf.append('"');
		buf.append(lineSeparator_);
	
		buf.append(lineSeparator_);
		// The attachment data is appended unchanged after the headers declaring base64, so it must
		// already be encoded.
		buf.append(attach.getData());
		buf.append(lineSeparator_);
	
		buf.append("--");
		buf.append(MultiPartSeparator);
		buf.append("--");
		buf.append(lineSeparator_);
	
		return buf.toString();
	}

	//
	//		appendTextContentType
	//
	private void appendTextContentType(StringBuffer buf, boolean isHTML)
	{
		// With 8BITMIME the text is labelled iso-8859-1 and 8bit, otherwise us-ascii and 7bit;
		// only the labels change, not the text itself.
		if ((OPTION_8BITMIME & options_) != 0)
		{
			if (isHTML)
			{
				buf.append("Content-Type: text/html; charset=iso-8859-1");
			}
			else
			{
				buf.append("Content-Type: text/plain; charset=iso-8859-1");
			}
			buf.append(lineSeparator_);
			buf.append("Content-Transfer-Encoding: 8bit");
			buf.append(lineSeparator_);
		}
		else
		{
			if (isHTML)
			{
				buf.append("Content-Type: text/html; charset=us-ascii");
			}
			else
			{
				buf.append("Content-Type: text/plain; charset=us-ascii");
			}
			buf.append(lineSeparator_);
			buf.append("Content-Transfer-Encoding: 7bit");
			buf.append(lineSeparator_);
		}
	}

	//
	//		writeToFile
	//
	private void writeToFile(String s)
	{
		try
		{
			// Uses the platform default charset and overwrites temp.txt in the working directory;
			// main uses it to save the multipart text before sending.
			byte[] data = s.getBytes();
			FileOutputStream f = new FileOutputStream("temp.txt");
			BufferedOutputStream output = new BufferedOutputStream(f);
			output.write(data, 0, data.length);
			output.flush();
			f.close();
		}
		catch(IOException e)
		{
			System.out.println("IO Error=" + e.getMessage());
		}
	}

	//
	//		println
	//
	private void println(String s)
	{
		// Always ends with CRLF regardless of lineSeparator_, and does not flush; callers flush
		// after each command.
		output_.print(s);
		output_.print("\r\n");
		if (fDebug_)
		{
			WCLogger.debugLog(this, "SENT[" + s + "]");
		}
	}

	//
	//		print
	//
	private void print(String s)
	{
		// Same as println but without a line terminator.
		output_.print(s);
		if (fDebug_)
		{
			WCLogger.debugLog(this, "SENT[" + s + "]");
		}
	}

	//
	//		readLine
	//
	private String readLine() throws IOException
	{
		String s = null;
	
		if (input_ != null)
		{
			// Returns the line without its terminator, or null once the stream has ended.
			s = input_.readLine();
			if (fDebug_)
			{
				WCLogger.debugLog(this, "RECEIVED[" + s + "]");
			}
		}
		return s;
	}

	//
	//		sayHello
	//
	private int sayHello() throws WCMailException, IOException
	{
		// Bit mask of OPTION_ values found in the EHLO reply; stays 0 after a HELO fallback.
		int options = 0;

		//	Try to say EHLO first.
		println("EHLO " + this.localHostName_);
		output_.flush();
		String textReply = readLine();
	
		//	Did EHLO work?  If not then resort to HELO.
		if	(textReply == null || !(textReply.startsWith("250")))
		{
			if (!fLoggedStandardHelloMessage_)
			{
				WCLogger.infoLog(this, "EHLO rejected.  Attempting standard HELO.");
				fLoggedStandardHelloMessage_ = true;
			}

			// After the rejected EHLO, RSET is sent and every buffered line is drained so the HELO
			// reply is not confused with earlier output.
			resetConnection();

			//	Read any remaining data from the server.
			while (true)
			{
				//	Continue while there is still
				//	data.
				if (input_.available() > 0)
				{
					readLine();
					continue;
				}
				break;
			}
			println("HELO " + this.localHostName_);
			output_.flush();
			//	Should get a 250 response.
			reply("250");
		}
		else
		{
			//	Continue until the last reply line.
			while (true)
			{
				//	Continue while the reply has
				//	more lines.
				if (textReply != null && textReply.length() > 3 && textReply.charAt(3) == '-')
				{
					//	Attempt to read the next server line.
					textReply = readLine();
					//	Is it a line we care about?
					for (int i = 0; i < EXTENDED_SMTP_TEXT.length; ++i)
					{
						// A null line matches nothing; the outer check then sees null and stops
						// the loop.
						if (textReply == null)
						{
							continue;
						}
						// A line must end with the keyword exactly: "250-8BITMIME" sets
						// OPTION_8BITMIME, but "250-SIZE 10240000" does not set OPTION_SIZE. The
						// first EHLO line is never checked, while the final line without a '-' is.
						if (textReply.endsWith(EXTENDED_SMTP_TEXT[i]))
						{
							//	Found an option we support.
							options |= EXTENDED_SMTP_OPTIONS[i];
							break;
						}
					}
					continue;
				}
				else
				{
					break;
				}
			}
		}

		return options;
	}

	/**
	 * Manual test: sets up the server, logger, database and directory factories, connects on port
	 * 25 to args[0] or a default host, and sends to args[1] or a built-in recipient.
	 */
	public static void main(String[] args) throws Exception
	{
		String[] rec = { "recipient@mail.example"};
		WCMailSender sender;

		new WCServer(false, ".", 0);
		new WCLogger().init();
		new WCDBConnFactory().init();
		new WCDirectoryFactory().init();
		if (args.length == 0)
		{
			System.out.println("Connecting to smtp.mail.example");
			sender = new WCMailSender("smtp.mail.example", 25,"sender@mail.example");
		}
		else
		{
			System.out.println("Connecting to " + args[0]);
			sender = new WCMailSender(args[0], 25, "sender@mail.example");
		}
		// One connection serves every recipient in turn; the RSET at the start of each send begins
		// a fresh transaction.
		sender.connect();

		if (args.length > 1)
		{
			rec = new String[1];
			rec[0] = args[1];
		}
		for (int i=0; i < rec.length; i++)
		{
			try
			{
				System.out.println("Sending mail to " + rec[i]);
				WCMail mail = new WCMail(rec[i], "One More Time", "This is the note body.", new WCMailAttachment("form.gux", "0123456789"));
				// The multipart text is saved to temp.txt before sending; a failure for one
				// recipient is printed and the loop continues.
				sender.writeToFile(sender.getMultiPartText(mail, null));
				sender.send(mail);
			}
			catch(Exception e)
			{
				System.out.println("Message=" + e.getMessage());
			}
		}
	}
}
