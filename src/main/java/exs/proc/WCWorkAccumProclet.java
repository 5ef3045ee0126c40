package exs.proc;

import exc.client.WCProcletRequest;
import exc.client.WCProcletResponse;

import exs.serv.WCServerException;
import exs.user.WCUser;
import exs.wrk.WCWorkAccumSet;

/**
 * Serves workaccum: "action" GET returns a user's accumulator rows (of
 * "type", else all), SET stores the "accum" rows under "workid", else under
 * the report submitted last in this session, else as starting rows (START).
 */
public class WCWorkAccumProclet extends WCRequestProclet
{
	public void checkSecurity( WCUser user, WCProcletRequest req )
		throws WCServerException
	{
		getSecurityManager().checkWorkAccum( this, user, target( req ) );
	}


	protected void serve( String name, WCProcletRequest req, WCProcletResponse resp )
		throws WCServerException
	{
		WCWorkAccumSet accum = new WCWorkAccumSet( target( req ) );
		if( text( req, "action" ).equals( "SET" ) ) {
			String workId = text( req, "workid" );
			Object last = session_.getValue( "workid" );
			if( workId.length() == 0 && last instanceof String && ((String)last).length() > 0 ) {
				workId = (String)last;
				session_.setValue( "workid", "" );
			}
			accum.addAccumRows( workId.length() > 0 ? workId : "START", row( req, "accum" ), getUserid() );
		} else {
			String type = text( req, "type" );
			resp.add( "result", accum.toRows( type.length() > 0 ? type : null ) );
		}
	}
}
