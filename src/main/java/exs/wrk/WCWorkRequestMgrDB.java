package exs.wrk;

import exc.client.WCVector;
import exc.client.WCWorker;

import java.util.Vector;

/**
 * Work item work request manager class for persisted work requests.
 *
 * The request manager is responsible for the management of the current workRequest
 * list for a particular workItem, persisting the requests as they are added,
 * informed, rejected or cancelled.
 */
public class WCWorkRequestMgrDB extends WCWorkRequestMgr {

    /**
     * Construct a workItem request manager.
     *
     * @param item the work item this manager services.
     */
    WCWorkRequestMgrDB( WCWorkItem item ) {
    	super( item );
    }

    /**
     * Construct a workItem request manager.
     *
     * @param item the work item this manager services.
     * @param requestList the existing request list of the item.
     */
    WCWorkRequestMgrDB( WCWorkItem item, Vector requestList ) {
    	// The caller's vector is stored, not copied, so both share later changes; the implicit
    	// super() leaves all fields unset before these assignments.
    	requestList_ = requestList;
        dir_         = null;
        item_        = item;
    }

    /**
     * Delete the work item deleting all its requests.
     *
     * @exception WCWorkFlowException thrown on error
     */
    protected void delete() throws WCWorkFlowException {
        // Delete cancels without leaving a draft behind for the owner.
        cancel( false );
    }

    /**
     * Cancel the work item leaving a cancelled draft for the owner.
     *
     * @exception WCWorkFlowException thrown on error
     */
    protected void cancel() throws WCWorkFlowException {
        // Cancel leaves a cancelled draft for the owner.
        cancel( true );
    }

    /**
     * Cancel the work item.
     *
     * @param fCancelOnly true/false to return the item to a cancelled state and
     *                    create its draft request
     * @exception WCWorkFlowException thrown on error
     */
    private void cancel( boolean fCancelOnly ) throws WCWorkFlowException {
        /* delete all requests including drafs */
        for( int i = 0; i < requestList_.size(); i++ ) {
            WCWorkRequest curr = (WCWorkRequest)requestList_.elementAt( i );
            // Unlike the base cancel, every persisted request is cancelled, including submit and
            // draft requests; requests never persisted need no server change.
            if( curr.isPersisted() ) {
                try {
                    // Result code 1200 is ignored so the remaining requests are still processed;
                    // other codes stop the loop.
                    curr.cancel( true );  // in DBMode set descend to true
                }
                catch( WCWorkFlowException e ) {
                    if( e.getResultCode() != 1200 )
                        throw e;
                }
            }
        }
        /**
         * delete the draft request and all memory requests.
         */
        requestList_.setSize( 0 );

        // The list is now empty, so add numbers the new draft 0; add also resolves it through the
        // directory.
        if( fCancelOnly ) {
            /* move the draft to the cancelled state on the server */
            WCWorkRequest curr;
            curr = new WCWorkRequest( item_.getOwner(), item_.getFormType(),
                                      item_.getWorkId(), item_.getOwner(),
                                      item_.getDescription(), "DRRQ" );
            add( curr );
            curr.draft( item_.getOwner(), "CANC" );
        }
    }

    /**
     * Advance the items approval and inform route the requester so
     * internal record of the steps is communicated. Inform all side informs
     * at the same time. Also persist all other uninformed requests if not done
     * already.
     *
     * @exception WCWorkFlowException thrown on error
     */
    protected void informNextWorkers() throws WCWorkFlowException {
        boolean nextApprover = false;
        /**
         * only inform the next approver
         * and all side informs at the same time. Informed workRequests
         * are already persisted.
         */
        for( int i = 0; i < requestList_.size(); i++ ) {
            WCWorkRequest curr = (WCWorkRequest)requestList_.elementAt( i );

            if( curr.isInformed() )
                continue;

            // Only the first uninformed approval request is informed; later ones are persisted so
            // they exist on the server before their turn. After the loop each uninformed entry is
            // either informed or persisted.
            if( curr.isRequest( "APRQ" ) ) {
                if( !nextApprover ) {
                    nextApprover = true;
                    curr.setItem( item_ );
                    // The flag passed is whether the request already has a persisted copy.
                    curr.inform( curr.isPersisted() );
                }
                else if( !curr.isPersisted() )
                    curr.persist();
            }
            else if( curr.isRequest( "RERQ" ) ) {
                curr.setItem( item_ );
                curr.inform( curr.isPersisted() );
            }
            else if( !curr.isPersisted() ) // non informed workRequest need to be persisted
                curr.persist();
        }
    }

    /**
     * Insert requests into the approval queue before the first approval request
     * that has not been informed. All requests from that one on are purged and
     * re-added after the inserted requests. Re-entered requests are re-persisted.
     *
     * @param insertRequests the work requests to be inserted on the queue
     * @exception WCWorkFlowException thrown on error
     */
    protected void insert( WCWorkRequest[] insertRequests )
    						throws WCWorkFlowException {
        int i;
        WCWorkRequest request; // insert request
        for( i = 0; i < requestList_.size(); i++ ) {
            request = (WCWorkRequest)requestList_.elementAt( i );
            if( request.isRequest( "APRQ" ) && !request.isInformed() )
                break;
        }

        if( i < requestList_.size() ) {
            int start = i;
            // The list is copied before deletion because deleteWorkRequestsFromTo removes the
            // entries being moved.
            WCWorkRequest[] origList = new WCWorkRequest[requestList_.size()];
            requestList_.copyInto( origList );
            // Purges and removes everything from the first uninformed approval request to the end.
            deleteWorkRequestsFromTo( i, requestList_.size() - 1 );
            for( i = 0; i < insertRequests.length; i++ ) {
                request = insertRequests[i];
                request.resolve( getDirectory() ); /* be sure canonized */
                // add numbers each request from the last kept entry, so inserted and re-added
                // requests get consecutive numbers.
                add( insertRequests[i] );
                insertRequests[i].persist();
            }
            // The purged requests are re-added after the inserted ones and persisted again.
            // Example: 5 entries with the first uninformed approval at 2, inserting 1 gives kept
            // 0, 1, then the new request, then the old 2, 3, 4.
            for( i = start; i < origList.length; i++ ) {
                add( origList[i] );
                origList[i].persist();
            }
        }
        else {
            for( i = 0; i < insertRequests.length; i++ ) {
                add( insertRequests[i] );
                insertRequests[i].persist();
            }
        }
    }

    /**
     * Reject an approval item request and return to the requester. This will
     * purge all uninformed work requests and create a draft request for the
     * item back to the owner.
     *
     * @param workRequest the work request being rejected.
     * @return the work request that has been rejected.
     * @exception WCWorkFlowException thrown on error
     */
    protected WCWorkRequest reject( WCWorkRequest workRequest )
    		throws WCWorkFlowException {
        /* reject the workRequest purging all uninformed workRequests */
        workRequest = super.reject( workRequest, true );
        /* create a new draft entry for the owner for rejection */
        WCWorkRequest draftRequest = new WCWorkRequest( item_.getOwner(),
                                                        item_.getFormType(),
                                                        item_.getWorkId(),
                                                        item_.getOwner(),
                                                        item_.getDescription(),
                                                        "DRRQ" );
        /* draft rejected to owner */
        add( draftRequest );
        // The rejection draft is added after the uninformed requests were removed, so it goes at
        // the end of the remaining list.
        draftRequest.draft( item_.getOwner(), "REJC" );
        return( workRequest );
    }

    /**
     * Save the item for the DB version.
     *
     * @param item the work item to save.
     * @exception WCWorkFlowException thrown on error
     */
    protected void saveDraft( WCWorkItem item ) throws WCWorkFlowException {
	WCWorkRequest request = null;

        /* see if owner is listed in request list */
        boolean foundOwner = false;
        WCWorker owner = item.getOwner();

        // Searches backward for the owner's latest entry of any request type, not only draft
        // requests.
        for( int i = requestList_.size() -1; i >= 0; i-- ) {
            request = (WCWorkRequest)requestList_.elementAt( i );
            if( request.getAssigned().equals( owner ) ) {
                foundOwner = true;
                break;
            }
        }

        // When found, request still refers to that entry, because the loop breaks on the match.
        if( foundOwner )
            request.draft( owner, "DRFT" );
        else {
            /**
             * the owner is not yet in the request list (when new). Create
             * the new request and save the initial draft.
             */
            request = new WCWorkRequest( item.getOwner(),
                                                item.getFormType(),
                                                item.getWorkId(),
                                                item.getOwner(),
                                                item.getDescription(),
                                                "DRRQ" );
            add( request );
            request.draft( owner, "DRFT" );
        }
    }

    /**
     * Purge and remove all work requests from fromIndex through toIndex.
     *
     * @param fromIndex  the index to start delete from
     * @param toIndex  the last index to delete
     * @exception WCWorkFlowException thrown on error
     */
    private void deleteWorkRequestsFromTo( int fromIndex, int toIndex )
    						throws WCWorkFlowException {
        WCWorkRequest workRequest;
        // Deletes from toIndex down to fromIndex, inclusive, so removals do not shift entries
        // still to be visited.
        for( int i = toIndex; i >= fromIndex; i-- ) {
            workRequest = (WCWorkRequest)requestList_.elementAt( i );
            workRequest.purge();
            requestList_.removeElementAt( i );
        }
    }

    /**
     * Submit the owner's last draft request, or create and submit a new
     * submit request.
     *
     * @param item     the item submitted
     * @param workers  the worker vector of routing recipients.
     * @exception WCWorkFlowException throw on error
     */
    protected void handleOwnerSubmit( WCWorkItem item, WCVector workers )
    		throws WCWorkFlowException {

    	// The latest draft request is submitted whatever its status; a new submit request is
    	// created only when there is no draft request at all.
    	WCWorkRequest request = findLastRequest( "DRRQ" );
        if( request != null ) {
            request.submit();
        }
        else {
            /* create our work request for the item - for non-withdraw status */
            request =
                new WCWorkRequest( item.getOwner(),
                                   item.getFormType(),
                                   item.getWorkId(),
                                   item.getOwner(),
                                   item.getDescription(),
                                   "SURQ" );
            add( request );
            request.submit();
        }
    }

    /**
     * Find a request in the request list by working upward from the assumed
     * last item to the first. Keep working upwards till the specified
     * request type is found or null if none found.
     *
     * @param reqType the request type to lookp for
     *
     * @return work request object found or null if none found
     */
    protected WCWorkRequest findLastRequest( String reqType ) {
    	WCWorkRequest request = null;
        for( int i = requestList_.size() -1; i >= 0; i-- ) {
            request = (WCWorkRequest)requestList_.elementAt( i );
            if( request.isRequest( reqType ) )
                return( request );
        }
        return( null );
    }

    /**
     * Reject an approval item request to a worker.
     *
     * @param workRequest the work item being rejected.
     * @param rejectTo the worker to reject the item to getting the reject next
     * @return the work request that has been rejected.
     * @exception WCWorkFlowException thrown on error
     */
    protected WCWorkRequest rejectTo( WCWorkRequest workRequest, WCWorker rejectTo )
    		throws WCWorkFlowException {
        WCWorkRequest retract;
        // The one-argument base reject calls reject( workRequest, false ), so uninformed requests
        // are removed from memory without being purged and no rejection draft is made.
        boolean found   = false;

        /* reject the workRequest removing all uninformed workRequests */
        workRequest = super.reject( workRequest );

        /* see if the reject to worker exists on the request list */
        for( int i = 0; i < requestList_.size(); i++ ) {
            retract = (WCWorkRequest)requestList_.elementAt( i );
            // Only the first entry for the worker is used; the new request copies its request
            // type.
            if( retract.getAssigned().equals( rejectTo ) ) {
                found      = true;
                /**
                  * create a reassign request as in getting the item back
                  */
                retract = new WCWorkRequest( item_.getOwner(),
                                             item_.getFormType(),
                                             item_.getWorkId(),
                                             retract.getAssigned(),
                                             item_.getDescription(),
                                             retract.getRequest() );
                // add keeps no second request for a worker who already has an active or "UNNO"
                // entry, but inform is still called on the new request.
                add( retract );
                retract.inform( false, false );
                break;
            }
        }

        if( !found ) {
            /**
             * Not found so simply create an approval request to the worker.
             */
            retract = new WCWorkRequest( item_.getOwner(),
                                         item_.getFormType(),
                                         item_.getWorkId(),
                                         rejectTo,
                                         item_.getDescription(),
                                         "APRQ" );
            add( retract );
            // The second inform flag differs from the found case above; this is the only path that
            // creates an approval request.
            retract.inform( false, true );
        }

        return( workRequest );
    }
}
