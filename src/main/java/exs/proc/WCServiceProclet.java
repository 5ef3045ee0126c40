/*
 * Handles two requests after checkSecurity. sendmail builds a mail from the "parm" row, and
 * resource passes a type and method from the same row to WCEventService and returns a GRow in
 * "result". Task and holiday calls take their company id from the request row, while sendmail uses
 * the company the thread is registered with.
 */
package exs.proc;

import exc.client.WCProcletRequest;
import exc.client.WCProcletResponse;
import exc.com.GRow;

import exs.cfg.MC;
import exs.event.WCEventService;
import exs.event.WCRemoteEventServer;
import exs.serv.WCMail;
import exs.serv.WCMailService;
import exs.serv.WCSecurityException;
import exs.serv.WCServerException;
import exs.user.WCSuperUser;
import exs.user.WCUser;
import exs.user.WCUserFactory;

import java.util.Hashtable;

/**
 * Serves sendmail (parm [0 to, 1 subject, 2 lines or note parameters,
 * 3 stored note name]) and resource, the task API (parm [MC.API_COMPID,
 * API_TYPE MC.TASK or MC.HOLIDAY, API_METHOD, API_PARM0]). Tasks are rows of
 * WCEvent.toGRow (parameters rows MC.TASKP_* in MC.TASK_PARMS), GETSTATUS
 * gives getRunningAndHistory, GETLOG takes one of its history rows, GETNAMES
 * takes a row of task names and gives rows [name, defined, running] (Y/N).
 * START and STOP go to the batch server when there is one; a super user (a
 * front server) names the starting user in MC.TASK_LAST_USER.
 */
public class WCServiceProclet extends WCRequestProclet
{
	public void checkSecurity( WCUser user, WCProcletRequest req )
		throws WCServerException
	{
		// Only resource is checked here: a super user passes, and any other user needs task access
		// or gets 250.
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
			// A non-empty stored note name (column 3) sends that note to column 0 with the lines
			// as its parameters. Otherwise the lines form a free-text mail with column 1 as
			// subject.
			if( parm.getText( 3 ).length() > 0 ) {
				WCMailService.send( parm.getText( 3 ), parm.getText( 0 ), lines );
			} else {
				StringBuffer body = new StringBuffer();
				// Every line, the last included, ends with a newline, so lines a and b give
				// "a\nb\n".
				for( int i = 0; i < lines.length; i++ )
					body.append( lines[i] ).append( '\n' );
				WCMailService.send( new WCMail( company().getId(), parm.getText( 0 ), parm.getText( 1 ),
					body.toString(), null ) );
			}
		} else if( name.equals( "resource" ) ) {
			resp.add( "result", resource( parm ) );
		}
	}


	private GRow resource( GRow parm ) throws WCServerException
	{
		WCEventService service = WCEventService.instance();
		WCUser user = WCUserFactory.instance().getUser( getUserid() );
		int companyId = (int)parm.getNumber( MC.API_COMPID );
		String type = parm.getText( MC.API_TYPE ), method = parm.getText( MC.API_METHOD );
		GRow task = parm.getRow( MC.API_PARM0 ), result = new GRow();
		// Holiday get and update are matched first. Any type other than TASK then fails with 100
		// before its method is looked at, and an unknown task method fails with 100 at the end.
		if( type.equals( MC.HOLIDAY ) && method.equals( MC.API_GET ) ) {
			result = service.getHolidays( companyId );
		} else if( type.equals( MC.HOLIDAY ) && method.equals( MC.API_UPDATE ) ) {
			service.updateHolidays( companyId, task, getUserid() );
		} else if( !type.equals( MC.TASK ) ) {
			throw new WCServerException( type + " " + method, 100 );
		} else if( method.equals( MC.API_GET ) ) {
			result = service.getTasks( companyId, user );
		} else if( method.equals( MC.API_GETLIST ) ) {
			result = service.getAllTasks( user );
		} else if( method.equals( MC.API_GETSTATUS ) ) {
			// The filter is column API_PARM0 read as text rather than as the task row; an empty
			// filter is passed as null.
			String filter = parm.getText( MC.API_PARM0 );
			result = service.getRunningAndHistory( companyId, filter.length() > 0 ? filter : null );
		} else if( method.equals( MC.API_GETNAMES ) ) {
			for( int i = 0; i < task.count(); i++ ) {
				GRow row = new GRow();
				row.setText( 0, task.getText( i ) );
				row.setText( 1, service.isTaskDefined( companyId, task.getText( i ) ) ? "Y" : "N" );
				// Running is asked only for defined names. An undefined name gives [name, N, N],
				// and a defined idle task gives [name, Y, N].
				row.setText( 2, row.getText( 1 ).equals( "Y" ) && service.isTaskRunning( companyId, task.getText( i ) ) ? "Y" : "N" );
				result.addRow( row );
			}
		} else if( method.equals( MC.API_GETLOG ) ) {
			// The history row supplies the task id, start time and filter; the log goes back as
			// array 0 of the result.
			result.setArray( 0, service.getCompany( companyId ).getMessageLog( (int)task.getNumber( MC.TASKH_TASKID ), task.getDate( MC.TASKH_START_TS ), task.getText( MC.TASKH_FILTER ) ) );
		} else if( method.equals( MC.API_ADD ) ) {
			result = service.add( companyId, task, user );
		} else if( method.equals( MC.API_UPDATE ) ) {
			result = service.update( companyId, task, user );
		} else if( method.equals( MC.API_DELETE ) ) {
			service.delete( companyId, task, getUserid() );
		} else if( method.equals( MC.API_MULTI_UPDATE ) ) {
			// There is one result row per input row, in order. A failing update ends the loop
			// after the earlier updates have run.
			for( int i = 0; i < task.count(); i++ )
				result.addRow( service.update( companyId, task.getRow( i ), user ) );
		} else if( method.equals( MC.API_MULTI_DELETE ) ) {
			for( int i = 0; i < task.count(); i++ )
				service.delete( companyId, task.getRow( i ), getUserid() );
		} else if( method.equals( MC.API_START ) || method.equals( MC.API_STOP ) ) {
			WCRemoteEventServer remote = service.getRemoteEventServer();
			// A super user may name the starting user in MC.TASK_LAST_USER; anyone else, or an
			// empty name, starts as the caller. The starter is used only when there is no batch
			// server.
			String starter = ( user instanceof WCSuperUser && task.getText( MC.TASK_LAST_USER ).length() > 0 )
				? task.getText( MC.TASK_LAST_USER ) : getUserid();
			int taskId = (int)task.getNumber( MC.TASK_TASKID );
			// A batch server gets the whole parm row and the caller's id, not the starter.
			if( remote != null && method.equals( MC.API_START ) ) {
				remote.startEvent( parm, getUserid() );
			} else if( remote != null ) {
				remote.stopEvent( parm, getUserid() );
			} else if( method.equals( MC.API_START ) ) {
				Hashtable parms = new Hashtable();
				GRow rows = task.getRow( MC.TASK_PARMS );
				for( int i = 0; i < rows.count(); i++ )
					parms.put( rows.getRow( i ).getText( MC.TASKP_NAME ).toLowerCase(), rows.getRow( i ).getText( MC.TASKP_VALUE ) );
				service.getCompany( companyId ).post( taskId, parms, starter, null, task.getText( MC.TASK_FILTER ) );
			} else {
				service.getCompany( companyId ).stopEvent( taskId, starter, task.getText( MC.TASK_FILTER ) );
			}
		} else {
			throw new WCServerException( type + " " + method, 100 );
		}
		// Holiday update, delete, multi delete, start and stop return the empty row made at the
		// start.
		return result;
	}
}
