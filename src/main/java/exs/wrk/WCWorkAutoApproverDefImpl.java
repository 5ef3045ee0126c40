package exs.wrk;

import exc.client.WCVector;
import exc.client.WCWorker;

import exs.serv.WCRecoveryService;
import exs.serv.WCServerException;

/**
 * Default automatic approver (WRK approver rows, column 5). On each pass it approves every
 * pending approval request in its own queue, whose id is the approver's user id. Each approval
 * is its own transaction, so one failing item does not undo the others.
 */
public class WCWorkAutoApproverDefImpl extends WCWorkAutoApprover {

    /**
     * Approves the active approval requests of this approver for the company bound to the thread.
     */
    public void process() throws WCServerException {
        WCWorker approver = new WCWorker(userid_, 0);
        approver.setUID(userid_);
        WCWorkQueue queue = WCWorkQueueFactory.open(approver, false);
        try {
            WCVector list = queue.getList(null, new WCWorkFilterSet(userid_,
                new WCWorkFilter(WCWorkFilter.STATUS, "ACTV", WCWorkFilter.EQ)));
            for (int i = 0; i < list.size() && !isStopping(); i++) {
                WCWorkRequest request = (WCWorkRequest)list.elementAt(i);
                if (request.isPendingApproval()) {
                    approve(request);
                }
            }
        } finally {
            queue.close();
        }
    }

    /**
     * Nothing to recover: every approval is committed on its own, and the next pass picks up the
     * requests that are still pending.
     */
    public void recover() {
    }

    private void approve(WCWorkRequest request) throws WCServerException {
        Thread thread = Thread.currentThread();
        boolean fCommit = false;
        WCRecoveryService.startTrans(thread);
        try {
            request.getItem().approve(request, null);
            fCommit = true;
            debug("Approved " + request.getWorkId() + " as " + userid_);
        } finally {
            if (fCommit) {
                WCRecoveryService.commit(thread);
            } else {
                WCRecoveryService.rollback(thread);
            }
        }
    }
}
