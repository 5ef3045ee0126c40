package exs.proc;

import exc.client.WCProcletRequest;
import exc.client.WCProcletResponse;
import exc.com.GRow;

import exs.cfg.MC;
import exs.event.WCEventByCompany;
import exs.event.WCEventService;
import exs.serv.WCMail;
import exs.serv.WCMailService;
import exs.serv.WCSecurityException;
import exs.serv.WCServerException;
import exs.user.WCSuperUser;
import exs.user.WCUser;

import java.util.Hashtable;

/**
 * Serves sendmail (parm [0 to, 1 subject, 2 lines or note parameters,
 * 3 stored note name]) and resource, the START and STOP of a task that a
 * server sends to its batch server (parm [0 company, 1 type, 2 method,
 * 3 task row]; task parameters are rows [name, value] in task field 22).
 */
public class WCServiceProclet extends WCRequestProclet
{
	public void checkSecurity( WCUser user, WCProcletRequest req )
		throws WCServerException
	{
		if( getName().equals( "resource" ) && !(user instanceof WCSuperUser)
			&& !getSecurityManager().canAccessTasks( user ) )
			throw new WCSecurityException( getName(), 250 );
	}


	protected void serve( String name, WCProcletRequest req, WCProcletResponse resp )
		throws WCServerException
	{
		GRow parm = row( req, "parm" );
		if( name.equals( "sendmail" ) ) {
			String[] lines = parm.getArray( 2 );
			if( parm.getText( 3 ).length() > 0 ) {
				WCMailService.send( parm.getText( 3 ), parm.getText( 0 ), lines );
			} else {
				StringBuffer body = new StringBuffer();
				for( int i = 0; i < lines.length; i++ )
					body.append( lines[i] ).append( '\n' );
				WCMailService.send( new WCMail( company().getId(), parm.getText( 0 ), parm.getText( 1 ),
					body.toString(), null ) );
			}
		} else if( name.equals( "resource" ) ) {
			int companyId = (int)parm.getNumber( MC.API_COMPID );
			GRow task = parm.getRow( MC.API_PARM0 );
			int taskId = (int)task.getNumber( MC.TASK_TASKID );
			WCEventByCompany events = WCEventService.instance().getCompany( companyId );
			if( events == null )
				throw new WCServerException( Integer.toString( companyId ), 1605 );
			if( parm.getText( MC.API_METHOD ).equals( MC.API_START ) ) {
				Hashtable parms = new Hashtable();
				GRow rows = task.getRow( MC.TASK_PARMS );
				for( int i = 0; i < rows.count(); i++ )
					parms.put( rows.getRow( i ).getText( 0 ), rows.getRow( i ).getText( 1 ) );
				events.post( taskId, parms, task.getText( MC.TASK_LAST_USER ), null, task.getText( MC.TASK_FILTER ) );
			} else if( parm.getText( MC.API_METHOD ).equals( MC.API_STOP ) ) {
				events.stopEvent( taskId, task.getText( MC.TASK_LAST_USER ), task.getText( MC.TASK_FILTER ) );
			} else {
				throw new WCServerException( parm.getText( MC.API_METHOD ), 100 );
			}
		}
	}
}
