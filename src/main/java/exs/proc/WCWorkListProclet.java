package exs.proc;

import exc.client.WCProcletRequest;
import exc.client.WCProcletResponse;
import exc.client.WCVector;
import exc.com.GRow;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBQuery;
import exs.serv.WCServerException;
import exs.user.WCUser;
import exs.wrk.WCWorkItem;
import exs.wrk.WCWorkQueue;
import exs.wrk.WCWorkQueueFactory;
import exs.wrk.WCWorkRequest;

/**
 * Serves the work list requests: worklist (the rows of a user's work queue
 * in the client's W_ layout), workdata (the form data of a work item),
 * workstatus (its routing status) and archget (the archived form data of
 * a loaded report, table FRM).
 */
public class WCWorkListProclet extends WCRequestProclet
{
	public void checkSecurity( WCUser user, WCProcletRequest req )
		throws WCServerException
	{
		String name = getName();
		if( name.equals( "worklist" ) ) {
			getSecurityManager().checkFormList( this, user, text( req, "parm" ) );
		} else if( name.equals( "workdata" ) || name.equals( "workstatus" ) ) {
			getSecurityManager().checkFormAccess( this, user, text( req, "workid" ), target( req ) );
		} else if( name.equals( "archget" ) ) {
			getSecurityManager().checkFormArchiveAccess( this, user, row( req, "parm" ).getText( 0 ) );
		}
	}


	protected void serve( String name, WCProcletRequest req, WCProcletResponse resp )
		throws WCServerException
	{
		if( name.equals( "archget" ) ) {
			resp.add( "result", archive( row( req, "parm" ).getText( 0 ) ) );
			return;
		}
		WCWorkQueue queue = WCWorkQueueFactory.open( name.equals( "worklist" ) ? text( req, "parm" ) : target( req ), false );
		try {
			if( name.equals( "worklist" ) ) {
				WCVector list = queue.getList();
				GRow rows = new GRow();
				for( int i = 0; i < list.size(); i++ ) {
					rows.addRow( workRow( (WCWorkRequest)list.elementAt( i ) ) );
				}
				resp.add( "result", rows );
			} else if( name.equals( "workdata" ) ) {
				resp.add( "result", queue.getItem( text( req, "workid" ) ).getData() );
			} else if( name.equals( "workstatus" ) ) {
				resp.add( "result", queue.getItem( text( req, "workid" ) ).getRoutingStatus() );
			}
		} finally {
			queue.close();
		}
	}


	/** A work list row (W_ layout of exc.fe.FeList) for a request of the queue. */
	static GRow workRow( WCWorkRequest r )
	{
		GRow row = new GRow();
		row.setText( 0, r.getWorkId() );
		row.setText( 1, r.getOwner().getUserId() );
		row.setDate( 2, r.getRequestDate() > 0 ? r.getRequestDate() : r.getCreateDate() );
		row.setRow( 3, r.getDescription() );
		row.setText( 4, r.getStatus() );
		row.setText( 5, r.getFormType() );
		row.setText( 6, r.getOwner().getFirstName() );
		row.setText( 7, r.getOwner().getMiddleInitial() );
		row.setText( 8, r.getOwner().getLastName() );
		row.setNumber( 9, r.getAccess() );
		row.setNumber( 10, r.getAssigned().getRole() );
		return row;
	}

	/** A work list row for a work item, as its owner (who 1) or a worker sees it. */
	static GRow workRow( WCWorkItem item, int who, byte access )
	{
		GRow row = new GRow();
		row.setText( 0, item.getWorkId() );
		row.setText( 1, item.getOwner().getUserId() );
		row.setDate( 2, item.getCreateDate() );
		row.setRow( 3, item.getDescription() );
		row.setText( 4, item.getStatus() );
		row.setText( 5, item.getFormType() );
		row.setText( 6, item.getOwner().getFirstName() );
		row.setText( 7, item.getOwner().getMiddleInitial() );
		row.setText( 8, item.getOwner().getLastName() );
		row.setNumber( 9, access );
		row.setNumber( 10, who );
		return row;
	}

	/** The form data archived for a report by the load (table FRM). */
	private static byte[] archive( String rptKey ) throws WCServerException
	{
		WCDBConnection conn = WCDBConnFactory.getConnection( company().getDBName() );
		try {
			WCDBQuery query = new WCDBQuery();
			query.setString( 0, rptKey );
			query.setInteger( 1, company().getId() );
			GRow result = query.executeSelect( conn, "SELECT FORMDATA FROM FRM WHERE RPTKEY=? AND COMPID=?" );
			if( result.count() == 0 ) {
				throw new WCServerException( rptKey, 1200 );
			}
			return result.getRow( 0 ).getBytes( 0 );
		} finally {
			WCDBConnFactory.disconnect( conn );
		}
	}
}
