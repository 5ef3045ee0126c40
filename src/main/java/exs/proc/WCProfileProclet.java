/*
 * Serves profile requests for the target user, which is the "userid" argument or else the caller.
 * checkSecurity chooses the access check by request name. serve then opens one WCProfile for that
 * user, runs the branch for the request name and closes the profile whether the branch succeeds or
 * throws.
 */
package exs.proc;

import exc.client.WCProcletRequest;
import exc.client.WCProcletResponse;
import exc.com.GRow;
import exc.com.WCBufferException;
import exc.com.WCBufferedStream;

import exs.dir.WCDirectory;
import exs.serv.WCProfile;
import exs.serv.WCServerException;
import exs.user.WCUser;

/**
 * Serves the profile requests: getprof and saveprof (the profile row, see
 * WCDirectoryProclet), getprep and saveprep (preparer rows of a form type)
 * and getprefill. A user without a saved profile gets the row of the
 * directory entry.
 */
public class WCProfileProclet extends WCRequestProclet
{
	public void checkSecurity( WCUser user, WCProcletRequest req )
		throws WCServerException
	{
		String name = getName();
		if( name.equals( "getprof" ) || name.equals( "saveprof" )
			|| name.equals( "getprep" ) || name.equals( "saveprep" ) ) {
			getSecurityManager().checkProfileAccess( this, user, target( req ) );
		} else if( name.equals( "getprefill" ) ) {
			// getprefill has its own check; any name not listed here passes this method without a
			// check.
			getSecurityManager().checkPrefillAccess( this, user, target( req ) );
		}
	}


	protected void serve( String name, WCProcletRequest req, WCProcletResponse resp )
		throws WCServerException
	{
		WCProfile profile = new WCProfile( target( req ) );
		try {
			if( name.equals( "getprof" ) ) {
				GRow prof = new GRow();
				byte[] b = profile.getProfile();
				// A stored profile is decoded from its bytes, and a decode failure is reported as
				// 1356. Without one, the directory entry fills the row, and the directory is
				// disconnected even when the read fails.
				if( b != null ) {
					WCBufferedStream stream = new WCBufferedStream();
					stream.setBuffer( b );
					try {
						prof = new GRow( stream );
					} catch( WCBufferException e ) {
						throw new WCServerException( "getprof", 1356 );
					}
				} else {
					WCDirectory dir = openDirectory();
					try {
						WCDirectoryProclet.toRow( dir.read( target( req ) ), prof );
					} finally {
						close( dir );
					}
				}
				resp.add( "result", prof );
			} else if( name.equals( "saveprof" ) ) {
				GRow prof = row( req, "parm" );
				profile.save( prof.toStream().toBytes() );
				// The whole row is stored as bytes, and its column 20 row is also saved separately
				// as the options.
				profile.saveOptions( prof.getRow( 20 ) );
			} else if( name.equals( "getprep" ) ) {
				resp.add( "result", profile.getPrep( text( req, "formtype" ) ) );
			} else if( name.equals( "saveprep" ) ) {
				profile.updatePreparers( text( req, "formtype" ), row( req, "prep" ) );
			} else if( name.equals( "getprefill" ) ) {
				resp.add( "result", profile.getPF() );
			}
		} finally {
			profile.close();
		}
	}
}
