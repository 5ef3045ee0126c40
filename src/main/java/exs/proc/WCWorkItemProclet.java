package exs.proc;

import exc.client.WCProcletRequest;
import exc.client.WCProcletResponse;
import exc.client.WCVector;
import exc.client.WCWorker;
import exc.com.GData;
import exc.com.GRow;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBQuery;
import exs.db.WCDBUtil;
import exs.serv.WC;
import exs.serv.WCProfile;
import exs.serv.WCServerException;
import exs.user.WCUser;
import exs.wrk.WCWorkItem;
import exs.wrk.WCWorkQueue;
import exs.wrk.WCWorkQueueFactory;
import exs.wrk.WCWorkRequest;

/**
 * Serves the work item requests of GHost.sendRequest and its neighbours:
 * submit, savedraft, prepare (new or saved items), approve, reject,
 * unapprove, reassign (a request of the caller's queue), cancel, delete,
 * complete, remind (an item of the caller's or "userid"'s queue) and
 * postaudit (the archived form data). The changed item goes back as a
 * work list row in "result"; prefill errors give 3511 with their rows.
 */
public class WCWorkItemProclet extends WCRequestProclet
{
	public void checkSecurity( WCUser user, WCProcletRequest req )
		throws WCServerException
	{
		String name = getName();
		WCProcletSecurityManager sm = getSecurityManager();
		if( name.equals( "submit" ) || name.equals( "savedraft" ) ) {
			sm.checkFormCreate( this, user, owner( req ) );
		} else if( name.equals( "cancel" ) ) {
			sm.checkFormCancel( this, user, target( req ) );
		} else if( name.equals( "delete" ) ) {
			sm.checkFormDelete( this, user, target( req ) );
		} else if( name.equals( "postaudit" ) ) {
			if( !sm.isPostAuditor( user ) ) {
				throw new WCServerException( name, 250 );
			}
		} else if( name.equals( "prepare" ) ) {
			GData gd = new GData();
			gd.setData( (byte[])req.get( "data" ) );
			String prepFor = gd.getRow( "PROFILE" ).getText( 3 );
			sm.checkFormCreate( this, user, prepFor.length() > 0 ? prepFor : getUserid() );
		} else if( name.equals( "reassign" ) ) {
			sm.checkFormAccess( this, user, text( req, "workid" ), text( req, "fromworker" ) );
		} else {
			sm.checkFormAccess( this, user, text( req, "workid" ), target( req ) );
		}
	}


	protected void serve( String name, WCProcletRequest req, WCProcletResponse resp )
		throws WCServerException
	{
		String workId = text( req, "workid" );
		byte[] data = (byte[])req.get( "data" );
		WCWorkItem item;
		session_.setValue( "workid", "" );
		if( name.equals( "submit" ) || name.equals( "savedraft" ) || name.equals( "prepare" ) ) {
			GData gd = new GData();
			gd.setData( data );
			// a new prepared form belongs to the user it is prepared for, a saved one to its preparer
			String prepFor = gd.getRow( "PROFILE" ).getText( 3 );
			WCWorker prepForWorker = new WCWorker( prepFor.length() > 0 ? prepFor : getUserid(), 1 );
			WCWorker owner = new WCWorker( name.equals( "submit" ) || name.equals( "savedraft" ) ? owner( req )
				: (workId.length() == 0 ? prepForWorker.getUserId() : getUserid()), 1 );
			GRow desc = row( req, "desc" );
			if( workId.length() == 0 ) {
				item = new WCWorkItem( owner, text( req, "formtype" ), desc, data );
			} else {
				item = new WCWorkItem( owner, workId );
				item.setDescription( item, desc );
			}
			// the report key of the form data is the work id
			gd.getRow( "CLM" ).setText( 0, item.getWorkId() );
			item.setData( item, gd.getDataBytes() );
			if( !prefill( item, req, resp ) ) {
				return;
			}
			if( name.equals( "submit" ) ) {
				item.submit( route( (WCVector)req.get( "workers" ), item.getFormType(), gd ) );
				session_.setValue( "workid", item.getWorkId() );
			} else if( name.equals( "savedraft" ) ) {
				item.save();
			} else {
				item.prepare( prepForWorker, new WCWorker( getUserid(), 4 ) );
			}
			resp.add( "result", WCWorkListProclet.workRow( item, 1, item.getAccess() ) );
		} else if( name.equals( "postaudit" ) ) {
			postAudit( workId, data, row( req, "cmt" ) );
		} else if( name.equals( "approve" ) || name.equals( "reject" ) || name.equals( "unapprove" )
			|| name.equals( "reassign" ) ) {
			String actor = name.equals( "reassign" ) ? text( req, "fromworker" ) : getUserid();
			WCWorkQueue queue = WCWorkQueueFactory.open( actor, true );
			try {
				WCWorkRequest request = (WCWorkRequest)queue.get( workId );
				item = request.getItem();
				if( name.equals( "approve" ) ) {
					WCVector workers = (WCVector)req.get( "workers" );
					if( workers != null && workers.size() > 0 ) {
						WCWorker[] added = new WCWorker[workers.size()];
						workers.copyInto( added );
						item.insertApprovalRequests( added );
					}
					if( !prefill( item, req, resp ) ) {
						return;
					}
					item.approve( request, data );
				} else if( name.equals( "reject" ) ) {
					item.reject( request, data );
				} else if( name.equals( "unapprove" ) ) {
					item.unapprove( request );
				} else {
					if( data != null ) {
						item.setData( request, data );
						item.save();
					}
					request.reassign( text( req, "toworker" ) );
				}
				resp.add( "result", WCWorkListProclet.workRow( item, request.getAssigned().getRole(), (byte)0 ) );
			} finally {
				queue.close();
			}
		} else {
			WCWorkQueue queue = WCWorkQueueFactory.open( target( req ), true );
			try {
				item = queue.getItem( workId );
				String ownerId = item.getOwner().getUserId();
				if( name.equals( "cancel" ) ) {
					item.cancel( new WCWorker( target( req ), 1 ) );
					unapply( ownerId, workId );
				} else if( name.equals( "delete" ) ) {
					item.delete();
					unapply( ownerId, workId );
				} else if( name.equals( "complete" ) ) {
					item.complete();
				} else if( name.equals( "remind" ) ) {
					item.remind();
				}
				resp.add( "result", WCWorkListProclet.workRow( item, 1, item.getAccess() ) );
			} finally {
				queue.close();
			}
		}
	}


	/** The owner of a new form: "submitfor", else the caller. */
	private String owner( WCProcletRequest req )
	{
		String id = text( req, "submitfor" );
		return (id.length() > 0) ? id : getUserid();
	}

	/**
	 * Applies the "prefill" changes of the request to the owner's prefill;
	 * on errors answers 3511 with the error rows and returns false.
	 */
	private boolean prefill( WCWorkItem item, WCProcletRequest req, WCProcletResponse resp )
		throws WCServerException
	{
		if( !(req.get( "prefill" ) instanceof GRow) ) {
			return true;
		}
		WCProfile profile = new WCProfile( item.getOwner().getUserId() );
		try {
			GRow err = profile.updatePF( item.getWorkId(), row( req, "prefill" ) );
			if( err.count() > 0 ) {
				resp.setResult( 3511 );
				resp.setMessage( err.getRow( 0 ).getText( 1 ) );
				resp.add( "result", err );
				return false;
			}
		} finally {
			profile.close();
		}
		return true;
	}

	/** The route of a submit; a pre-audit worker (role 32) is drawn by the role manager. */
	private static WCVector route( WCVector workers, String formType, GData data )
		throws WCServerException
	{
		WCVector route = new WCVector();
		for( int i = 0; workers != null && i < workers.size(); i++ ) {
			WCWorker w = (WCWorker)workers.elementAt( i );
			if( w.getRole() == 32 ) {
				w = new WCWorker( WC.getRoleManager().getNextUserid( formType, data, 32 ), 32 );
			}
			route.addElement( w );
		}
		return route;
	}

	/** Returns the prefill applied to a cancelled or deleted report. */
	private static void unapply( String ownerId, String workId ) throws WCServerException
	{
		WCProfile profile = new WCProfile( ownerId );
		try {
			profile.unapplyPF( workId );
		} finally {
			profile.close();
		}
	}

	/** Replaces the archived form data of a report with the audited data and comments. */
	private static void postAudit( String workId, byte[] data, GRow cmt ) throws WCServerException
	{
		GData gd = new GData();
		gd.setData( data );
		GRow notes = gd.getRow( "CMT" );
		for( int i = 0; i < cmt.count(); i++ ) {
			notes.addRow( cmt.getRow( i ) );
		}
		int companyId = company().getId();
		WCDBConnection conn = WCDBConnFactory.getConnection( company().getDBName() );
		try {
			WCDBQuery query = new WCDBQuery();
			query.setString( 0, workId );
			query.setInteger( 1, companyId );
			if( query.executeUpdate( conn, "DELETE FROM FRM WHERE RPTKEY=? AND COMPID=?", false ) == 0 ) {
				throw new WCServerException( workId, 1200 );
			}
			WCDBUtil.insertBlob( conn, workId, companyId, gd.getDataBytes(), false );
		} finally {
			WCDBConnFactory.disconnect( conn );
		}
	}
}
