/*
 * Computes an MD5 digest of a string or of bytes and returns it encoded by WCBase64; both methods
 * share one lazily created MessageDigest.
 */
package exs.serv;

import exc.client.WCBase64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WCMessageDigest
{
	private static MessageDigest md_ = null;
	
	public static synchronized String digest( String text )
	{
		try {
			if( md_ == null) {
				md_ = MessageDigest.getInstance("MD5");
			}
		} catch (NoSuchAlgorithmException e) {}
		// The shared digest is reused, so it is cleared first; synchronized stops callers
		// interleaving.
		md_.reset();
		
		return new String( WCBase64.encode( md_.digest( text.getBytes() ) ) );
	}
	
	public static synchronized String digest( byte[] bytes )
	{
		try {
			if( md_ == null) {
				md_ = MessageDigest.getInstance("MD5");
			}
		} catch (NoSuchAlgorithmException e) {}
		md_.reset();
		
		return new String( WCBase64.encode( md_.digest( bytes ) ) );
	}
}
