/*
 * Each request name picks one branch of serve, and every branch works on one directory connection
 * that is opened at the start and closed in the finally block on every path. checkSecurity limits
 * logonas to the caller's own userid or holders of LOGON_AS, and checks directory-save rights for
 * lockuser and deleteuser. The password branches authenticate against the directory, then register
 * the thread again with the company id they read beforehand.
 */
package exs.proc;

import exc.client.WCProcletRequest;
import exc.client.WCProcletResponse;
import exc.com.GRow;
import exc.com.WCUtil;

import exs.cfg.MC;
import exs.dir.WCDirAttribute;
import exs.dir.WCDirEntry;
import exs.dir.WCDirException;
import exs.dir.WCDirectory;
import exs.serv.WC;
import exs.serv.WCCompanyFactory;
import exs.serv.WCMailService;
import exs.serv.WCProfile;
import exs.serv.WCSecurityException;
import exs.serv.WCServerException;
import exs.serv.WCSessionManager;
import exs.user.WCPrivilegeImpl;
import exs.user.WCUser;
import exs.user.WCUserFactory;

/**
 * Serves the logon and account requests: logon (with logonas), getsess,
 * passcheck, changepw, sendidpw, lockuser and deleteuser. The proxy has
 * authenticated the caller before logon runs; changepw checks the old password
 * itself so that an expired one can still be changed.
 */
public class WCLogonProclet extends WCRequestProclet
{
	/**
	 * The single privilege a caller needs to log on as someone else: ROLE with MC.LOGON_AS.
	 */
	private static final WCPrivilegeImpl[] LOGON_AS = {
		new WCPrivilegeImpl( "ROLE", MC.LOGON_AS )
	};


	public void checkSecurity( WCUser user, WCProcletRequest req )
		throws WCServerException
	{
		String name = getName();
		if( name.equals( "logon" ) ) {
			String as = text( req, "logonas" );
			// The compare ignores case, so logonas "ABC" for user "abc" needs no privilege; any
			// other userid without LOGON_AS fails with 250.
			if( as.length() > 0 && !as.equalsIgnoreCase( user.getUserid() ) && !user.hasPrivileges( LOGON_AS ) )
				throw new WCSecurityException( name, 250 );
		} else if( name.equals( "lockuser" ) || name.equals( "deleteuser" ) ) {
			getSecurityManager().checkUserDirSave( this, user, text( req, "userid" ) );
		}
	}


	protected void serve( String name, WCProcletRequest req, WCProcletResponse resp )
		throws WCServerException
	{
		WCDirectory dir = openDirectory();
		try {
			if( name.equals( "logon" ) ) {
				String userid = text( req, "logonas" );
				if( userid.length() == 0 )
					userid = getUserid();
				else
					dir.read( userid );
				resp.add( "result", WC.getRoleManager().getRole( userid ) );
				resp.add( "logonas", "U" );
			} else if( name.equals( "getsess" ) ) {
				WCSessionManager sessMgr = new WCSessionManager( row( req, "parm" ).getText( 0 ) );
				// An expired client session stops with 254 before the directory is read.
				if( sessMgr.isClientSessionExpired() )
					throw new WCSecurityException( "timeout", 254 );
				WCDirEntry entry = dir.read( sessMgr.getUseridFromClientSession() );
				GRow result = new GRow();
				result.setText( 0, entry.getValue( "userid" ) );
				result.setNumber( 1, WCUtil.str2int( entry.getValue( "compid" ) ) );
				resp.add( "result", result );
			} else if( name.equals( "passcheck" ) ) {
				// authenticate registers and unregisters the thread when it resets the attempts.
				int companyId = company().getId();
				try {
					dir.authenticate( getAuthUserid(), row( req, "parm" ).getText( 0 ), false );
				} finally {
					// This runs in finally, so the thread goes back to the company id read before
					// authenticate even when the password check throws.
					WCCompanyFactory.instance().register( companyId, Thread.currentThread() );
				}
			} else if( name.equals( "changepw" ) ) {
				// No logon needed (auth level 0): an expired old password (1123) may still change.
				int companyId = company().getId();
				try {
					dir.authenticate( getAuthUserid(), text( req, "oldpassword" ), false );
				} catch( WCDirException e ) {
					// Only 1123 is passed over; every other failure ends the request before the
					// password changes.
					if( e.getResultCode() != 1123 )
						throw e;
				} finally {
					WCCompanyFactory.instance().register( companyId, Thread.currentThread() );
				}
				dir.changepw( dir.read( getAuthUserid() ), text( req, "password" ) );
			} else if( name.equals( "sendidpw" ) ) {
				WCDirEntry entry = dir.read( text( req, "userid" ) );
				// The new password is set on the entry first and then mailed with note SENDIDPW to
				// the entry's email.
				String password = newPassword();
				dir.resetPassword( entry, password, true );
				WCMailService.send( "SENDIDPW", entry.getValue( "email" ),
					new String[] { entry.getValue( "userid" ), password } );
			} else if( name.equals( "lockuser" ) ) {
				WCDirEntry entry = dir.read( text( req, "userid" ) );
				entry.add( new WCDirAttribute( "locked", text( req, "locked" ) ) );
				dir.modify( entry );
			} else if( name.equals( "deleteuser" ) ) {
				String userid = text( req, "userid" );
				// The profile is removed first, then the groups, then the directory entry; if
				// removing the profile throws, the groups and entry stay.
				WCProfile profile = new WCProfile( userid );
				try {
					profile.remove();
				} finally {
					profile.close();
				}
				WCUserFactory.instance().getUser( userid ).deleteGroups( getUserid() );
				dir.delete( userid );
			}
		} finally {
			close( dir );
		}
	}
}
