package exs.wrk;

import exc.client.WCVector;
import exc.client.WCWorker;
import exc.com.GRow;
import exc.com.WCBufferException;
import exc.com.WCBufferedStream;

import exs.dir.WCDirException;
import exs.dir.WCDirectory;
import exs.dir.WCDirectoryFactory;
import exs.serv.WCLogger;

import java.util.Vector;

/**
 * Work item work request manager class.
 *
 * The request manager is responsible for the management of the current workRequest
 * list for a particular workItem.
 *
 * When the approval of a workRequest is determined to be necessary the workRequest
 * is appended to the workRequestList vector. The assigned name is first canonized
 * to a corporate name by fetching it from the directory. When the next request
 * is added for the same worker, a check for an active or unnotified request
 * of that worker is made and no second request is appended.
 *
 * A workRequest is traversed to determine who will be notified and in what order
 * when a particular workRequest is approved. This is necessary to handle groups
 * and proxies. Only new requests are activated.
 *
 * There is no assumption that the work item really has a pending request for
 * the approval being asked. This allows the manager to handle groups and
 * proxies in a consistent manner without the caller having to know about them.
 */
public class WCWorkRequestMgr {

    /**
     * Holds WCWorkRequest elements in routing order; every reader casts elements back to
     * WCWorkRequest, so nothing else may be stored here.
     */
    protected Vector        requestList_;       /* the work item request list */
    /**
     * Created and connected lazily by getDirectory; the constructors leave it null so no directory
     * connection is made until a request needs resolving.
     */
    protected WCDirectory   dir_;
    protected WCWorkItem    item_;              /* the work item */

    /**
     * Construct a workItem request manager.
     */
    WCWorkRequestMgr() { }

    /**
     * Construct a workItem request manager.
     *
     * @param item the work item this manager services.
     */
    WCWorkRequestMgr( WCWorkItem item ) {
    	requestList_ = new Vector();
        dir_         = null;
        item_        = item;
    }

    /**
     * Construct a workItem request manager.
     *
     * @param item the work item this manager services.
     * @param s    data stream to be converted to an object.
     * @exception WCWorkFlowException thrown if an error occurs
     */
    WCWorkRequestMgr( WCWorkItem item, WCBufferedStream s )
    			throws WCWorkFlowException {
    	// this( item ) first builds an empty list, which fromStream then replaces with a list
    	// sized from the stream.
    	this( item );
        fromStream( s );
        dir_ = null;
    }

   /**
     * Find a particular request in the request list.
     *
     * @param target the workRequest target to find
     * @return the work request found or null if not found
     */
    protected WCWorkRequest find( final WCWorkRequest target ) {
	    // Matches with WCWorkRequest.equals and returns the stored element, not the argument, so
	    // callers go on to change the instance held in the list.
	    WCWorkRequest request;
        for( int i = 0; i < requestList_.size(); i++ ) {
            request = (WCWorkRequest)requestList_.elementAt( i );
        	if( request.equals( target ) )
        		return( request );
    	}
        return( null );
    }

    /**
     * Return the last rejecter of the work item if any or null if none.
     *
     * @return the last workRequest rejector or null if not found
     */
    public WCWorkRequest getLastRejecter() {
        WCWorkRequest request;
        // Scans from the end so the most recent rejected approval request wins.
        for( int i = requestList_.size() - 1; i >= 0; i-- ) {
            request = (WCWorkRequest)requestList_.elementAt( i );
            if( request.isStatus( "REJC" ) && request.isRequest( "APRQ" ) )
                return( request );
        }
        return( null );
    }

    /**
     * Return the last request that was approved by an approver.
     *
     * @return the last approved workRequest or null if not found
     */
    public WCWorkRequest getLastApprovedRequest() {
        WCWorkRequest request;
        for( int i = requestList_.size() - 1; i >= 0; i-- ) {
            request = (WCWorkRequest)requestList_.elementAt( i );
            // A request that is informed but no longer active has been acted on; only approval
            // requests count here.
            if( request.isInformed() && !request.isActive()
                	&& request.isRequest( "APRQ" ) )
                return( request );
        }
        return( null );
    }

    /**
     * Return the last request that was processed by a worker.
     *
     * @return the last processed workRequest or null if not found
     */
    public WCWorkRequest getLastProcessedRequest() {
        WCWorkRequest request;
        for( int i = requestList_.size() - 1; i >= 0; i-- ) {
            request = (WCWorkRequest)requestList_.elementAt( i );
            if( request.isInformed() && !request.isActive() )
                return( request );
        }
        return( null );
    }

   /**
     * Return the last submit request for the work item.
     *
     * @return the last submit request of the work item.
     */
    public WCWorkRequest getLastSubmitRequest() {
        WCWorkRequest request;
        for( int i = requestList_.size() - 1; i >= 0; i-- ) {
            request = (WCWorkRequest)requestList_.elementAt( i );
         	if( request.isRequest( "SURQ" ) )
                return( request );
        }
        return( null );
    }

    /**
     * Return the next worker to be informed, otherwise the last worker in the
     * list.
     *
     * @param request the request type to look for among uninformed requests.
     * @return the next worker to be informed or null if the list is empty.
     */
    protected WCWorker getNextWorker( String request ) {
        // If no uninformed request of the given type exists, next keeps the last element, so the
        // last request's worker is returned; null only on an empty list.
        WCWorkRequest next = null;
        for( int i = 0; i < requestList_.size(); i++ ) {
            next = (WCWorkRequest)requestList_.elementAt( i );
            if( !next.isInformed() && next.isRequest( request ) )
                break;
        }
        return( next != null ? next.getAssigned() : null );
    }

    /**
     * Return the current activation request for the work item, otherwise the
     * first request in the list or null if the list is empty.
     *
     * @return the work request that is currently active.
     */
    protected WCWorkRequest getActiveRequest() {
        WCWorkRequest request = null;

        // The backward loop stops at index 0 when nothing is informed and active, which is why the
        // first request is the fallback.
        for( int i = requestList_.size() - 1; i >= 0; i-- ) {
            request = (WCWorkRequest)requestList_.elementAt( i );
            if( request.isInformed() && request.isActive() )
                break;
        }

        return( request );
    }

    /**
     * Return the number of work requests pending approval.
     *
     * @return the number of requests pending approval
     */
    public int getPendingApprovalCount() {
        int  count = 0;
        WCWorkRequest request;
        for( int i = 0; i < requestList_.size(); i++ ) {
            request = (WCWorkRequest)requestList_.elementAt( i );
            if( request.isPendingApproval() )
                count++;
        }
        return( count );
    }

    /**
     * Return the request count for a role.
     *
     * @param role the role of the workers to count
     * @return the number of requests assigned to the role
     */
    public int getRoutingCount( int role ) {
        int  count = 0;
        WCWorkRequest request;
        for( int i = 0; i < requestList_.size(); i++ ) {
            request = (WCWorkRequest)requestList_.elementAt( i );
            if( request.getAssigned().getRole() == role )
                count++;
        }
        return( count );
    }

	/**
     * Return true if more workers with requests on the item or false.
     *
     * @return true if more workers with requests on the item or false.
     */
    public boolean isMoreRequests() {
        boolean more = false;
        for( int i = 0; i < requestList_.size(); i++ ) {
            WCWorkRequest request = (WCWorkRequest)requestList_.elementAt( i );
            // Tests the "ACTV" status string, not isActive(), so the answer can differ from the
            // active checks used elsewhere.
            if( request.isStatus( "ACTV" ) ) {
                more = true;
                break;
            }
        }
        return( more );
    }

	/**
     * Return true if item has been resubmitted.
     *
     * @return true/false item has been resubmitted.
     */
    public boolean isResubmitted() {
        int submitCount = 0;
        for( int i = 0; i < requestList_.size(); i++ ) {
            WCWorkRequest request = (WCWorkRequest)requestList_.elementAt( i );
            if( request.isRequest( "SURQ" ) )
                submitCount++;
        }
        // One submit request is the first submission; a second one means the item was submitted
        // again.
        return( submitCount > 1 ? true : false );
    }

    /**
     * Convert an buffered stream to an object.
     *
     * @param s data stream to be converted to an object.
     * @exception WCWorkFlowException thrown if an error occurs
     */
    protected void fromStream( final WCBufferedStream s ) throws WCWorkFlowException {
        try {
            // The class name written by toStream is read and discarded; the read order here must
            // mirror toStream exactly (class name, count, then each request).
            s.unbufferClassName();

            WCWorkRequest request;

            int size          = s.unbufferInt();
            // The count read from the stream sets the list capacity; a zero count yields an empty
            // list.
            requestList_      = new Vector( size );
            for( int i = 0; i < size; i++ ) {
                request = new WCWorkRequest();
                request.fromStream( s );
                requestList_.addElement( request );
            }
        }
        catch( WCBufferException e ) {
            // Buffer read failures are reported as work flow error 1205; the list may already be
            // partly replaced when this happens.
            throw new WCWorkFlowException( this, "fromStream",
                                           e.getMessage(),
                                           1205 );
        }
    }

    /**
     * Convert this object into a buffered stream.
     *
     * @return the buffered stream for this object
     */
    protected WCBufferedStream toStream() {
        // 4096 is only the initial buffer size.
        WCBufferedStream s = new WCBufferedStream( 4096 );
        s.bufferClassName( this );
        s.bufferInt( requestList_.size() );
        for( int i = 0; i < requestList_.size(); i++ ) {
            WCWorkRequest curr = (WCWorkRequest)requestList_.elementAt( i );
            // Each request writes its own complete stream, which WCWorkRequest.fromStream reads
            // back in fromStream.
            s.buffer( curr.toStream().toBytes() );
        }
        return( s );
    }

    /**
     * Add a request to the work item request list.
     *
     * @param request request to be added to end of the request list
     * @exception WCWorkFlowException thrown on error
     */
    protected void add( final WCWorkRequest request ) throws WCWorkFlowException {
        int  seqNo = 0;
        boolean fAdd = true;

        // Resolving first makes the assigned worker canonical, so the equality test below compares
        // directory names rather than the spellings callers passed.
        request.resolve( getDirectory() ); /* be sure canonized */

        WCWorkRequest curr;

        int i = 0;
        while( i < requestList_.size() ) {
            curr = (WCWorkRequest)requestList_.elementAt( i );
            // At most one active or "UNNO" request per worker: a new request for such a worker is
            // not appended.
            if( curr.getAssigned().equals( request.getAssigned() )
                && ( curr.isActive() || curr.isStatus( "UNNO" ) ) ) {
                fAdd = false;

                /* retract the prior request to the add (new) request */
                if( request.isApproval() && curr.isRequest( "RERQ" ) ) {
                    // An approval request takes the place of that worker's pending side request
                    // and keeps its number, so the position and order of the list stay the same.
                    request.setReqNum( curr.getReqNum() );
                    requestList_.setElementAt( request, i );
                }
                // Only the first matching entry is considered.
                break;
            }
            i++;
        }

        if( fAdd ) {
            // Numbers continue from the last entry, not from the list size. Example: last entry
            // numbered 4 gives the new request 5; an empty list gives 0.
            int size  = requestList_.size();
            if( size > 0 ) { /* user's can re-request the same item */
                curr   = (WCWorkRequest)requestList_.elementAt( size - 1 );
                seqNo = curr.getReqNum() + 1;
            }

            request.setReqNum( seqNo );
            requestList_.addElement( request );
        }
    }

    /**
     * Insert requests into the approval queue before the first approval request
     * that has not been informed.
     *
     * @param insertRequests the work requests to be inserted on the queue
     * @exception WCWorkFlowException thrown on error
     */
    protected void insert( WCWorkRequest[] insertRequests )
    						throws WCWorkFlowException {
        int i;
        WCWorkRequest request;
        // Finds the first approval request not yet informed; the new requests go in just ahead of
        // it, so later approvers still come after them.
        for( i = 0; i < requestList_.size(); i++ ) {
            request = (WCWorkRequest)requestList_.elementAt( i );
            if( request.isRequest( "APRQ" ) && !request.isInformed() )
                break;
        }

        if( i < requestList_.size() ) {
            int update = i;
            int j      = i;
            // Inserted directly, so the one-request-per-worker check in add does not apply here.
            for( i = 0; i < insertRequests.length; i++ ) {
                request = insertRequests[i];
                request.resolve( getDirectory() ); /* be sure canonized */
                requestList_.insertElementAt( request, j++ );
            }
            /* update request numbers */
            for( i = update; i < requestList_.size(); i++ ) {
                // From the insertion point on, each number is set to the list position. Example:
                // inserting 2 requests at index 2 of a 4-entry list numbers them 2 and 3, and the
                // shifted entries become 4 and 5.
                request = (WCWorkRequest)requestList_.elementAt( i );
                request.setReqNum( i );
            }
        }
        else {
            // No uninformed approval request remains, so the requests are appended through add
            // with its duplicate check and numbering.
            for( i = 0; i < insertRequests.length; i++ )
                add( insertRequests[i] );
        }
    }

    /**
     * Set the requests list fields and approve the request. This contains
     * the base implementation of approving a request in memory based on
     * all requests always being maintained in the structure.
     *
     * @param workRequest the work request being approved.
     * @return the approved work request from the request list
     * @exception WCWorkFlowException thrown on error
     */
    protected WCWorkRequest approve( WCWorkRequest workRequest )
    		throws WCWorkFlowException {

        // The stored element replaces the argument; an unmatched request throws 1207 below.
        workRequest = find( workRequest );

        if( workRequest != null ) {
            workRequest.setItem( item_ );
            // The request is approved before informNextWorkers, so the informing pass sees it as
            // no longer pending.
            workRequest.approve();

        	/* sets the next status and informs the next worker */
            informNextWorkers();
        }
        else
            throw new WCWorkFlowException( this, "approve",
                                           "not found", 1207 );
        return( workRequest );
    }

    /**
     * Delete the work item.
     *
     * @exception WCWorkFlowException thrown on error
     */
    protected void delete() throws WCWorkFlowException {
        // In memory, deleting and cancelling are the same operation.
        cancel();
    }

    /**
     * Cancel the work item.
     *
     * @exception WCWorkFlowException thrown on error
     */
    protected void cancel() throws WCWorkFlowException {
        WCWorkRequest curr;
        boolean       fUpdate;
        int i = 0;

        // The secretary submit request and uninformed requests are left alone, but the whole list
        // is cleared afterwards either way.
        for( i = 0; i < requestList_.size(); ++i ) {
            curr = (WCWorkRequest)requestList_.elementAt( i );
            /**
             * only informed requests need to be canceled.
             * the secretary submit is exempt from deletion.
             */
            if( !curr.isRequest( "SURQ" ) && curr.isInformed() ) {
                /**
                 * only update the side links if this is the last informer.
                 */
                fUpdate =
                    !isSubsequentlyInformed( curr.getAssigned(), i + 1 );

                // Result code 1200 from a single request is ignored so the remaining requests are
                // still cancelled; any other code stops the loop and the list is not cleared.
                try {
                    curr.setItem( item_ );
                    curr.cancel( fUpdate );
                }
                catch( WCWorkFlowException e ) {
                    if( e.getResultCode() != 1200 )
                        throw e;
                }
            }
        }
        /**
         * delete all requests.
         */
        requestList_.setSize( 0 );
    }

	/**
     * Complete an item moving it to a completed state. Inform side requests as
     * if the action came from the secretary or the owner. Drafts are not reset,
     * that is left up to the service.
     *
     * @exception WCWorkFlowException thrown on error
     */
    protected void complete() throws WCWorkFlowException {
        WCWorkRequest curr;
        boolean fUpdate;

        // Same rules as cancel, but only active requests are completed and the list is kept.
        for( int i = 0; i < requestList_.size(); ++i ) {
            curr = (WCWorkRequest)requestList_.elementAt( i );
            /**
             * only active requests and sides need to be completed.
             * the secretary submit is exempt from deletion.
             */
            if( !curr.isRequest( "SURQ" ) && curr.isInformed()
                && curr.isActive() ) {
                /**
                 * only update the side links if this is the last informer.
                 */
                fUpdate =
                    !isSubsequentlyInformed( curr.getAssigned(), i + 1 );

                try {
                    curr.setItem( item_ );
                    curr.complete( fUpdate );
                }
                catch( WCWorkFlowException e ) {
                    if( e.getResultCode() != 1200 )
                        throw e;
                }
            }
        }
    }

    /**
     * Review an item.
     *
     * @param workRequest the work request being reviewed.
     * @exception WCWorkFlowException thrown on error
     */
    protected void review( WCWorkRequest workRequest )
    		throws WCWorkFlowException {

        workRequest = find( workRequest );

        if( workRequest != null ) {
            workRequest.setItem( item_ );
            workRequest.review();
        }
        else
            throw new WCWorkFlowException( this, "review",
                                           "not found", 1207 );
    }

    /**
     * Prepare an item for secretarial approval changing the owner to the
     * preparer. The actual owner remains to allow access to the item, but also
     * gives direction to the fact who originated the submit.
     *
     * @param item      the item to be prepared for secretarial approval for
     * @param preparer  the secretary that is to prepare the item
     * @exception WCWorkFlowException thrown on error
     */
    protected void prepare( WCWorkItem item, WCWorker preparer )
        throws WCWorkFlowException {

        // The prepare request to the preparer is added first, then the owner's draft request, so
        // the preparer's entry comes first and isPrepared can read it at index 0.
        WCWorkRequest request;

        /* request prepare request */
        request = new WCWorkRequest( item.getOwner(),
                                     item.getFormType(),
                                     item.getWorkId(),
                                     preparer,
                                     item.getDescription(),
                                     "PRRQ" );
        add( request );
        request.setItem( item );
        request.prepared();

        /* request prepare for request */
        request = new WCWorkRequest( item.getOwner(),
                                     item.getFormType(),
                                     item.getWorkId(),
                                     item.getOwner(),
                                     item.getDescription(),
                                     "DRRQ" );
        /* be sure canonized */
        request.resolve( getDirectory() );
        // add resolves again; the explicit resolve above already canonizes the owner before the
        // request is built into the list.
        add( request );
        request.setItem( item );
        request.prepareFor( preparer );
    }

    /**
     * Reject an approval item request and return to the requester.
     *
     * @param workRequest the work item being rejected.
     * @return the work request that has been rejected.
     * @exception WCWorkFlowException thrown on error
     */
    protected WCWorkRequest reject( WCWorkRequest workRequest )
    		throws WCWorkFlowException {
    	/* remove all uninformed work requests without purging */
    	return( reject( workRequest, false ) );
    }

    /**
     * Reject an approval item request and return to the requester.
     *
     * @param workRequest  the work item being rejected.
     * @param fPurgeRequests true/false to purge all uninformed requests
     * @return the work request that has been rejected.
     * @exception WCWorkFlowException thrown on error
     */
    protected WCWorkRequest reject( WCWorkRequest workRequest, boolean fPurgeRequests )
    		throws WCWorkFlowException {

        workRequest = find( workRequest );

        if( workRequest != null ) {
            workRequest.setItem( item_ );
            workRequest.reject();

            // Walks backward so removeElementAt does not shift entries that have not been visited
            // yet.
            for( int i = requestList_.size() - 1; i >= 0; i-- ) {
                WCWorkRequest curr =
                    (WCWorkRequest)requestList_.elementAt( i );

                /*
                 * remove all uninformed work requests, purging them from
                 * persistence when requested.
                 */
                if( !curr.isInformed() ) {
                    // Purging deletes the persisted copy; the in-memory removal happens in both
                    // cases.
                    if( fPurgeRequests )
                        curr.purge();   /* delete persistent item */
                    /* delete the request in memory */
                    requestList_.removeElementAt( i );
                }
            }
        }
        else {
            throw new WCWorkFlowException( this, "reject",
                                           "not found", 1207 );
        }

        return( workRequest );
    }

	/**
     * This is a service method meant to remind those that have active requests
     * on a work item like a tickler on their desk calendar.
     *
     * @exception WCWorkFlowException thrown on error
     */
    protected void remind() throws WCWorkFlowException {
        WCWorkRequest curr;
        // Only active requests get a reminder; informed but finished and uninformed requests are
        // skipped.
        for( int i = 0; i < requestList_.size(); i++ ) {
            curr = (WCWorkRequest)requestList_.elementAt( i );
            
            /*
             * only active requests need to be reminded of.
             */
            if( curr.isActive() ) {
                curr.remind();
            }
        }
    }

    /**
     * Submit an item recording an outstanding request for each worker.
     *
     * @param  item    the work item being approved.
     * @param  workers the workers to receive requests
     * @exception WCWorkFlowException thrown on error
     */
    protected void submit( final WCWorkItem item,
                           final WCVector   workers )
    	    throws WCWorkFlowException {

        WCWorkRequest request;
        // The owner's submit request is handled first, so a newly created one is appended before
        // the routing requests.
        handleOwnerSubmit( item, workers );

        for( int i = 0; i < workers.size(); i++ ) {
            WCWorker curr = (WCWorker)workers.elementAt( i );
            // Roles 2, 32, 256 and 2048 get approval requests, role 8 a side request. Any other
            // role throws 1215; requests already added for earlier workers stay in the list and no
            // one is informed.
            switch( curr.getRole() ) {
            	/* roles receiving an approval request */
            	case 2:
            	case 32:
            	case 256:
            	case 2048:
            		request = new WCWorkRequest( item.getOwner(),
                                 item.getFormType(),
                                 item.getWorkId(),
                                 curr,
                                 item.getDescription(),
                                 "APRQ" );
                    add( request );
                    break;

            	/* role receiving a side request */
            	case 8:
                   request = new WCWorkRequest( item.getOwner(),
                                                item.getFormType(),
                                                item.getWorkId(),
                                                curr,
                                                item.getDescription(),
                                                "RERQ" );
                    add( request );
                    break;
                default:
                   throw new WCWorkFlowException( this, "submit",
                                                  item.getWorkId(),
                                                  1215 );
            }
        }

        /* sets the next status and informs the next worker */
        informNextWorkers();
    }

    /**
     * Submit the owner's draft submit request, or create and submit a new one.
     *
     * @param item     the item submitted
     * @param workers  the worker vector of routing recipients.
     * @exception WCWorkFlowException throw on error
     */
    protected void handleOwnerSubmit( WCWorkItem item, WCVector workers )
    		throws WCWorkFlowException {

    	// Only a first submit request still in "DRFT" status is submitted again; otherwise a new
    	// submit request is appended.
    	WCWorkRequest submittal = findFirstRequest( "SURQ" );
        if( submittal != null && submittal.isStatus( "DRFT" ) ) {
            submittal.setItem( item );
            submittal.submit();
        }
        else {
            /* create our work request for the item - for non-withdraw status */
            submittal =
                new WCWorkRequest( item.getOwner(),
                                   item.getFormType(),
                                   item.getWorkId(),
                                   item.getOwner(),
                                   item.getDescription(),
                                   "SURQ" );
            // The new request is submitted before add, so submit runs before add resolves it and
            // assigns its number.
            submittal.setItem( item );
            submittal.submit();
            add( submittal );
        }
    }

    /**
     * Purge all informed work requests.
     *
     * @exception WCWorkFlowException thrown on error
     */
    protected void purge() throws WCWorkFlowException {
        /* delete all informed work requests */
        for( int i = 0; i < requestList_.size(); ++i ) {
            // Purging deletes persisted copies only; entries stay in the list.
            WCWorkRequest curr = (WCWorkRequest)requestList_.elementAt( i );
            /**
             * only informed requests need to be purge.
             * the secretary submit is exempt from deletion.
             */
            if( !curr.isRequest( "SURQ" ) && curr.isInformed() ) {

                // A worker with several informed entries is purged only at the last one.
                boolean fPurge =
                    !isSubsequentlyInformed( curr.getAssigned(), i + 1 );

                if( fPurge ) {
                    try {
                        curr.purge();
                    }
                    catch( WCWorkFlowException e ) {
                        if( e.getResultCode() != 1200 )
                            throw e;
                    }
                }
            }
        }
    }

    /**
     * Advance the items approval and inform route the requester so
     * internal record of the steps is communicated. Inform all side informs
     * at the same time.
     *
     * @exception WCWorkFlowException thrown on error
     */
    protected void informNextWorkers() throws WCWorkFlowException {
        boolean nextApprover = false;
        /**
         * only inform the next approver
         * and all side informs at the same time.
         */
        for( int i = 0; i < requestList_.size(); i++ ) {
            WCWorkRequest curr = (WCWorkRequest)requestList_.elementAt( i );

            if( curr.isInformed() )
                continue;

            // Only the first uninformed approval request is informed per call; every uninformed
            // side request is informed each time. Other uninformed request types are left as they
            // are.
            if( !nextApprover && curr.isRequest( "APRQ" ) ) {
                nextApprover = true;
                curr.setItem( item_ );
                // The request number is used as the end index for the earlier-entry search, so
                // entries 0 through reqNum - 1 are checked.
                curr.inform( isPreviouslyInformed( curr.getAssigned(),
                                                   curr.getReqNum() ) );
            }
            else if( curr.isRequest( "RERQ" ) ) {
                curr.setItem( item_ );
                curr.inform( isPreviouslyInformed( curr.getAssigned(),
                                                   curr.getReqNum() ) );
            }
        }
    }

    /**
     * Return the route list for the item excluding all requests that are only an
     * advisory. This is what all work item lists display.
     *
     * @param  routeList initial routing list to append to
     * @return the route list for this item
     */
	protected GRow getRouteList( GRow routeList ) {

        if( routeList == null )
            routeList = new GRow();

    	WCWorkRequest   request;
        for( int i = 0; i < requestList_.size(); i++ ) {
            request = (WCWorkRequest)requestList_.elementAt( i );
            /**
             * Route lists are shown without role 256 requests.
             * A draft request is only shown when it is the only request.
             */
            if( request.getAssigned().getRole() == 256 )
                continue;
            // && binds tighter than ||: a draft request is shown only when it is the sole entry,
            // and every other type is always shown.
            if( !request.isRequest( "DRRQ" ) || request.isRequest( "DRRQ" )
            	&& requestList_.size() == 1 )
	            routeList.addRow( request.getRouteEntry() );
        }
        return( routeList );
    }

    /**
     * Returns the entire route list for the item.
     *
     * @param  routeList initial routing list to append to
     * @return the route list for this item
     */
	protected GRow getRouteListAll( GRow routeList ) {

        if( routeList == null )
            routeList = new GRow();

    	WCWorkRequest   request;
        for( int i = 0; i < requestList_.size(); i++ ) {
            request = (WCWorkRequest)requestList_.elementAt( i );
            // Unlike getRouteList, no role or request type is filtered out.
            routeList.addRow( request.getRouteEntry() );
        }
        return( routeList );
    }

    /**
     * Return true/false work item has been prepared.
     *
     * @return true/false work item has been prepared.
     */
    protected boolean isPrepared() {
        WCWorkRequest request;
 		boolean fPrepared = false;

        if( requestList_.size() > 0 ) {
            // Only the first entry is checked, which prepare creates for the preparer.
            request = (WCWorkRequest)requestList_.elementAt( 0 );
 			if( request.getStatus().equals( "PREP" ) )
            	fPrepared = true;
            }

        return( fPrepared );
    }

	/**
     * Get the default directory instance used by this class.
	 *
	 * @return the directory instance used
 	 * @exception WCWorkFlowException thrown on error
     */
    protected WCDirectory getDirectory() throws WCWorkFlowException {
		// The directory is created and connected once, then reused; connection errors become a
		// work flow exception.
		if( dir_ == null ) {
            try {
                WCDirectory dir = WCDirectoryFactory.create();
				dir.connect();
				dir_ = dir;
            }
            catch( WCDirException e ) {
                throw new WCWorkFlowException( e.getMessage() );
            }
        }
        return( dir_ );
    }

    /**
     * Does the work item have a previous entry further up the list
     * assigned to this worker.
     *
     * @param  worker    the worker being tested
     * @param  workerIndex the index up to to the current one
     * @return true/false there is another entry with same worker
     */
    protected boolean isPreviouslyInformed( WCWorker worker, int workerIndex ) {
        boolean fPrevious = false;

        /* look for prior side below us */
        for( int i = 0; i < workerIndex; i++ ) {
            // Any earlier entry for the worker counts, informed or not; workerIndex must not
            // exceed the list size or elementAt throws.
            WCWorkRequest curr = (WCWorkRequest)requestList_.elementAt( i );
            if( curr.getAssigned().equals( worker ) ) {
                fPrevious = true;
                break;
            }
        }

        return( fPrevious );
    }

    /**
     * Does the work item have a subsequent entry further down the list with
     * the request informed to this worker.
     *
     * @param  worker    the worker being tested
     * @param fromIndex the index to start checking from
     * @return true/false there is another subsequent entry with same worker
     */
    private boolean isSubsequentlyInformed( WCWorker worker, int fromIndex ) {
        boolean fSubsequent = false;

        /* look for subsequent side above us */
        for( int i = fromIndex; i < requestList_.size(); i++ ) {
            WCWorkRequest curr = (WCWorkRequest)requestList_.elementAt( i );
            // Starts at fromIndex inclusive and counts only entries already informed.
            if( curr.getAssigned().equals( worker ) && curr.isInformed() ) {
                fSubsequent = true;
                break;
            }
        }

        return( fSubsequent );
    }

	/**
     * Find a request in the request list going forward from the top.
     *
     * @param reqType the request type to lookp for
     *
     * @return work request object found or null if none found
     */
    protected WCWorkRequest findFirstRequest( String reqType ) {
    	// Returns the earliest request of the type; the base submit handling relies on this to
    	// find the owner's original submit request.
    	WCWorkRequest request = null;
        for( int i = 0; i < requestList_.size(); i++ ) {
            request = (WCWorkRequest)requestList_.elementAt( i );
            if( request.isRequest( reqType ) )
                return( request );
        }
        return( null );
    }

    /**
     * Save the work item as a draft. Nothing to do in memory.
     *
     * @param item the work item to save.
     * @exception WCWorkFlowException thrown on error
     */
    protected void saveDraft( WCWorkItem item ) throws WCWorkFlowException {
        /* do nothing */
    }

    /**
     * Update the request in the request list.
     *
     * @param request the work request being updated.
     * @exception WCWorkFlowException thrown on error
     */
    protected void update( final WCWorkRequest request )
		throws WCWorkFlowException {
        boolean	found = false;
        // Replaces the first element equal to the argument with the argument itself, so the list
        // then holds the caller's instance.
        for( int i = 0; i < requestList_.size(); i++ )
        	if( request.equals( requestList_.elementAt( i ) ) ) {
        		found = true;
            	requestList_.setElementAt( request, i );
            	break;
        }
        if( !found ) {
            // A missing request is logged before throwing 1207.
            WCLogger.errorLog( this, "update: work request not found." );
        	throw new WCWorkFlowException( "update", 1207 );
        }
    }

    /**
     * Reject an approval item request to a worker. Not supported in file mode.
     *
     * @param workRequest the work item being rejected.
     * @param rejectTo the worker to reject the item to getting the reject next
     * @return the work request that has been rejected.
     * @exception WCWorkFlowException thrown on error
     */
    protected WCWorkRequest rejectTo( WCWorkRequest workRequest, WCWorker rejectTo )
    		throws WCWorkFlowException {
        // The in-memory manager never supports this; callers get an exception every time.
        throw new WCWorkFlowException(toString() +
        							  " reject to not supported in file mode." );
    }

    /**
     * Unapprove an approval item request. Not supported in file mode.
     *
     * @param request the work request being unapproved.
     * @exception WCWorkFlowException thrown on error
     */
    protected void unapprove( WCWorkRequest request )
    		throws WCWorkFlowException {
        // Always throws in the in-memory manager.
        throw new WCWorkFlowException(toString() +
        							  " unapprove not supported in file mode." );
    }
}
