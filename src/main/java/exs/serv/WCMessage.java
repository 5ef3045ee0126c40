package exs.serv;

import exc.com.WCUtil;

import exs.io.WCFile;

import java.io.File;
import java.io.IOException;

/**
 * Utility class to load service messages and translate service
 * return codes into text.
 * Messages are read from messages*.ini, custmsg*.ini and dbmsg*.ini files
 * in the installation directory, e.g.:
 * <PRE>
 * 1415="Service 'SAVE' failed. EXCEPTIONID='@1'."
 * </PRE>
 */
public class WCMessage
{
	private static final String	MESSAGES = "messages";
	private static final String 	CUSTMSG   = "custmsg";
	private static final String 	DBMSG   = "dbmsg";
	private static final String 	MESSAGES_ = "messages_";
	private static final String	CUSTMSG_  = "custmsg_";
	private static final String 	DBMSG_ = "dbmsg_";
	private static final int    CUSTOM_START  = 10000;

	/**
	 * Prefixes are loaded in this order, and init uses the loop index to name the prefix whose
	 * load failed.
	 */
	private static String[] MESSAGE_FILES = {
		CUSTMSG, DBMSG, MESSAGES
	};

	private static WCLangTagValueFactory tagValueFactory_ = null;
	/**
	 * parseText writes the first separator character for a backslash and the second, if there is
	 * one, for the following 'n'.
	 */
	private static char[] newLine_ = System.getProperty("line.separator").toCharArray();
	
	/**
	 * Static utility to retrieve message for the ID and prompt
	 * values. Message is based on the default language of this server.
	 */
	public static String getMessage( int msgNo, String parm )
	{
		return getMessage( WC.getDefaultLanguage().getCode(), msgNo, parm );
	}
	
	/**
	 * Static utility to retrieve message for the ID and prompt
	 * values. Message is based on the default language of this server.
	 */
	public static String getMessage( int msgNo, String parm1, String parm2 )
	{
		return getMessage( WC.getDefaultLanguage().getCode(), msgNo, parm1, parm2 );
	}
	
	/**
	 * Static utility to retrieve message for the ID and prompt
	 * values. Message is based on the default language of this server.
	 */
	public static String getMessage( int msgNo, String parm1, String parm2, String parm3 )
	{
		return getMessage( WC.getDefaultLanguage().getCode(), msgNo, parm1, parm2, parm3 );
	}
	
	/**
	 * Static utility to retrieve message for the ID and prompt
	 * values. Message is based on the default language of this server.
	 */
	public static String getMessage( int msgNo, String[] parms )
	{
		return getMessage( WC.getDefaultLanguage().getCode(), msgNo, parms );
	}
	
	/**
	 * Static utility to retrieve message for the ID and prompt
	 * values. parms are substituted for text @1, @2, ..., @n
	 */
	public static String getMessage( String lang, int msgNo, String parm )
	{
		return getMessage( lang, msgNo, new String[]{ parm } );
	}
	
	
	/**
	 * Static utility to retrieve message for the ID and prompt
	 * values. parms are substituted for text @1, @2, ..., @n
	 */
	public static String getMessage( String lang, int msgNo, String parm1, String parm2 )
	{
		return getMessage( lang, msgNo, new String[]{ parm1, parm2 } );
	}
	
	
	/**
	 * Static utility to retrieve message for the ID and prompt
	 * values. parms are substituted for text @1, @2, ..., @n
	 */
	public static String getMessage( String lang, int msgNo, String parm1, String parm2, String parm3 )
	{
		return getMessage( lang, msgNo, new String[]{ parm1, parm2, parm3 } );
	}
	
	/**
	 * Static utility to retrieve the raw database message text for the ID,
	 * using an empty language code.
	 */
	public static String getRawMessage( int msgNo )
	{
		return getRawMessage("", msgNo);
	}
	
	/**
	 * Static utility to retrieve the raw database message text for the ID in the
	 * requested language.
	 */
	public static String getRawMessage( String lang, int msgNo )
	{
		String text = null;
		String msgNoText = Integer.toString(msgNo);
		// Before init the factory is null, and this returns null.
		if( tagValueFactory_ != null ) {
			// Only dbmsg files are searched here. The custmsg and messages sets are never
			// consulted.
			WCLangTagValue tagValueSet = tagValueFactory_.getTagValueSet(lang, DBMSG_ );
			if( tagValueSet != null ) {
				text = tagValueSet.getValue(msgNoText);
			}
		}
		return text;
	}
	
	/**
	 * Static utility to retrieve message for the ID and prompt
	 * values.
	 */
	public static String getMessage( String lang, int msgNo, String parms[] )
	{
		String text = null;
		// A null parms is treated as no parameters, so the fallback text and parseText both see a
		// zero-length array.
		if( parms == null ) {
			parms = new String[0];
		}
		
		String msgNoText = Integer.toString( msgNo );
		WCLangTagValue tagValueSet;
		// Before init, the plain defaultMessage is returned with no file lookup and no
		// substitution.
		if( tagValueFactory_ == null ) {
			return defaultMessage( msgNo, parms );
		} else {
			// custmsg is checked before messages, so a custom entry overrides the same number.
			tagValueSet = tagValueFactory_.getTagValueSet( lang, CUSTMSG_ );
			if( tagValueSet != null ) {
				text = tagValueSet.getValue( msgNoText );
			}
			if( text == null ) {
				tagValueSet = tagValueFactory_.getTagValueSet( lang, MESSAGES_ );
				if( tagValueSet != null ) {
					text = tagValueSet.getValue( msgNoText );
				}
			}
		}
		if( text == null ) {
			// Only the default language builds placeholder text. Any other language retries once
			// in the default language, and that call ends here because its lang matches.
			if( lang.equalsIgnoreCase( WC.getDefaultLanguage().getCode() ) ) {
				String parmString = "";
				// Placeholders list every parm so they all appear in the output. For example,
				// three parms give "@1 @2 @3", and no parms give "".
				if( parms.length == 1 ) {
					parmString = "@1";
				} else {
					StringBuffer sb= new StringBuffer();
					for( int i = 1; i <= parms.length; i++ ) {
						if( i > 1 ) {
							sb.append( " " );
						}
						sb.append( "@" + i );
					}
					parmString = sb.toString();
				}
				// Because of this, msgNo -1 yields only the space-separated parms.
				if( msgNo == -1 ) {
					// This is a special case for a generic message catalog message
					// It doesn't have a prompt number.
					text = parmString;
				} else {
					// For example, rc 1415 with parms {"a","b"} gives "Message text for rc=1415
					// not found. Parms=(a b)".
					text = "Message text for rc=" + msgNoText + " not found. Parms=(" + parmString + ")";
				}
			} else {
				return getMessage( WC.getDefaultLanguage().getCode(), msgNo, parms );
			}
		}
		return parseText( text, parms );
	}
	
	public static String parseText( String text, String[] parms )
	{
		int i;
		int start = 0;
		int j = 0;
		int k = 0;
		
		char[] before;
		if (null != text){
			before = text.toCharArray();
		} else {
			before = new char[1];
		}
		if( parms == null ) {
			parms = new String[0];
		} else {
			// Watch out for null parms
			for( i = 0; i < parms.length; i++ ) {
				// This modifies the caller's array. Null entries become "" so getParmsLen and the
				// copy loop can read their lengths.
				if( parms[i] == null ) {
					parms[i] = "";
				}
			}
		}
		
		boolean fNewLine = false;
		int atCount = 0;
		for (i = 0; i < before.length; i++) {
			if (before[i] == '@') {
				atCount++;
			}
		}
		char[] after = new char[before.length + atCount * getParmsLen(parms)];
		for (i = 0; i < before.length; i++) {
			if (before[i] == '@') {
				// We found a @\d parm. See if it needs to be substituted.
				i++;
				k = i;
				while (i < before.length
					&& before[i] >= '0'
					&& before[i] <= '9') {
					i++;
				}
				// No digits follow the @. Stepping back lets the @ itself be copied, so "a@b"
				// stays "a@b".
				if (k == i) {
					// Nothing to substitute. Return the character.
					i--;
					after[j++] = before[i];
				} else {
					// Substitute tag.
					int index = WCUtil.str2int(text.substring(k, i)) - 1;
					if( index >= 0 && index < parms.length ) {
						for( int n = 0; n < parms[index].length(); n++ ) {
							after[j++] = parms[index].charAt(n);
						}
						// i points at the first non-digit, and the loop's i++ would skip it.
						i--;
					} else {
						// Parm not found
						i = k - 1;
						after[j++] = before[i];
					}
				}
			} else {
				// An escaped "\n" is replaced by the platform line separator.
				if( !fNewLine ) {
					// For example, "a\nb" with a CRLF separator becomes "a", CR, LF, "b". With a
					// one-character separator the 'n' produces nothing.
					if( before[i] == '\\' && i < before.length - 1 && before[i + 1] == 'n' ) {
						fNewLine = true;
						after[j++] = newLine_[0];
					} else {
						after[j++] = before[i];
					}
				} else {
					if( newLine_.length > 1 ) {
						after[j++] = newLine_[1];
					}
					fNewLine = false;
				}
			}
		}
		// j is the count of characters actually written, which is smaller than the buffer when
		// parms go unused.
		return new String(after, 0, j);
	}
	
	
	/**
	 * This routine must be called once at server startup or class load time.
	 */
	public static void init() throws WCServerException
	{
		int i = 0;
		try {
			// The factory is assigned before loading, so after a failure the sets loaded so far
			// remain available.
			tagValueFactory_ = WCLangTagValueFactory.instance();
			String[] fileNames = getMessageFileList();
			for( i = 0; i < MESSAGE_FILES.length; i++ ) {
				loadMessages( fileNames, MESSAGE_FILES[i] );
			}
		} catch( Exception e ) {
			throw new WCServerException( "Error loading " + WC.getServerHome() + MESSAGE_FILES[i] +
			" msg=" + e.getMessage() );
		}
	}
	
	private static int getParmsLen( String[] parms )
	{
		int len = 0;
		for( int i = 0; i < parms.length; i++ ) {
			len += parms[i].length();
		}
		return len;
	}
	
	private static String[] getMessageFileList() throws IOException
	{
		File serverHomeDir = new File( WC.getInstallHome() );
		// File.list returns null when the path is not a readable directory. loadMessages then
		// throws, and init reports it.
		return serverHomeDir.list();
	}
	
	private static void loadMessages( String[] fileNames, String messageFilePrefix )
	throws Exception
	{
		for( int i = 0; i < fileNames.length; i++ ) {
			// A prefix match, so "messages" accepts "messages.ini" as well as "messages_xx.ini".
			if( fileNames[i].startsWith( messageFilePrefix ) && fileNames[i].endsWith( ".ini" ) ) {
				String[] records = WCFile.loadFile( WC.getInstallationFileName( fileNames[i] ), "#" );
				WCLangTagValue tagValueSet = new WCLangTagValue( records, '=', true );
				// Sets are keyed by the name before the first dot, so "custmsg_xx.ini" is stored
				// as "custmsg_xx".
				int offset = fileNames[i].indexOf( "." );
				if( offset > 0 ) {
					tagValueFactory_.addTagValueSet( fileNames[i].substring( 0, offset ), tagValueSet );
				} else {
					tagValueFactory_.addTagValueSet( fileNames[i], tagValueSet );
				}
			}
		}
	}
	
	/**
	 * This is the fail-safe messaging mechanism in case all else fails.
	 */
	private static String defaultMessage( int msgNo, String[] parms )
	{
		// For example, msgNo 1415 with {"a","b"} gives "Message Number=1415 Parms=(a,b)".
		StringBuffer sb = new StringBuffer();
		sb.append( "Message Number=" );
		sb.append( msgNo );
		sb.append( " Parms=(" );
		if( parms != null ) {
			for( int i = 0; i < parms.length; i++ ) {
				sb.append( parms[i] );
				if( i < parms.length - 1 ) {
					sb.append( "," );
				}
			}
		}
		sb.append( ")" );
		return sb.toString(); 
	}
}
