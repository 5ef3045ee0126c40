package exs.proc;

import exc.client.WCProcletRequest;
import exc.client.WCProcletResponse;
import exc.com.GRow;

import exs.dir.WCDirectory;
import exs.dir.WCDirectoryFactory;
import exs.serv.WCCompany;
import exs.serv.WCCompanyFactory;
import exs.serv.WCProclet;
import exs.serv.WCServerException;

import java.security.SecureRandom;

/**
 * Base of the request proclets. Each instance serves the request name it is
 * registered under; subclasses dispatch their names in serve(). A
 * WCServerException becomes the result code and message of the response,
 * and its message parameters go out as "msgparms" (array 0).
 */
public abstract class WCRequestProclet extends WCProclet
{
	private static final SecureRandom random_ = new SecureRandom();

	public WCProcletResponse request( WCProcletRequest request )
	{
		WCProcletResponse resp = new WCProcletResponse();
		debugRequest( request );
		try {
			serve( getName(), request, resp );
		} catch( WCServerException e ) {
			resp.reset();
			resp.setResult( e.getResultCode() );
			resp.setMessage( e.getMessage( getLangCode() ) );
			if( e.getParms() != null ) {
				GRow wrapper = new GRow();
				wrapper.setArray( 0, e.getParms() );
				resp.add( "msgparms", wrapper );
			}
		}
		return resp;
	}


	protected abstract void serve( String name, WCProcletRequest req, WCProcletResponse resp )
		throws WCServerException;


	/** Returns the String argument, or "" when it is absent. */
	protected static String text( WCProcletRequest req, String name )
	{
		Object o = req.get( name );
		return (o instanceof String) ? (String)o : "";
	}

	/** Returns the GRow argument, or an empty row when it is absent. */
	protected static GRow row( WCProcletRequest req, String name )
	{
		Object o = req.get( name );
		return (o instanceof GRow) ? (GRow)o : new GRow();
	}

	/** The user named by the "userid" argument, else the caller. */
	protected String target( WCProcletRequest req )
	{
		String userid = text( req, "userid" );
		return (userid.length() > 0) ? userid : getUserid();
	}

	/** The company the proxy thread is registered with. */
	protected static WCCompany company() throws WCServerException
	{
		return WCCompanyFactory.instance().get( Thread.currentThread() );
	}

	protected static WCDirectory openDirectory() throws WCServerException
	{
		WCDirectory dir = WCDirectoryFactory.create();
		dir.connect();
		return dir;
	}

	/** A new random password of eight letters and digits. */
	protected static String newPassword()
	{
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuffer sb = new StringBuffer( 8 );
		for( int i = 0; i < 8; i++ ) {
			sb.append( chars.charAt( random_.nextInt( chars.length() ) ) );
		}
		return sb.toString();
	}

	protected static void close( WCDirectory dir )
	{
		if( dir != null ) {
			dir.disconnect();
		}
	}
}
