package exs.serv;

import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Tracks one in-progress transaction bound to a thread: resources register through addResource,
 * and commit, rollback and freeResources then visit them in registration order. The recovery file
 * is opened through WCRecoveryService only when getRecFile is first called. Until then
 * getRecFileName returns null and isRecFileOpen returns false.
 */
public class WCActiveTransaction {
  private static final boolean debug_ = false;
  
  private String transId_;
  private Thread transThread_;
  
  private RandomAccessFile recFile_;
  private String recFileName_;
  
  private Vector resources_;
  
  protected WCActiveTransaction(Thread thread)
    throws WCTransactionException {
    
    // The id joins the current millisecond time and this object's hash code, so "1000" and "42"
    // give "100042". Two transactions started in the same millisecond therefore differ as long as
    // their hash codes do.
    transId_ = Long.toString(System.currentTimeMillis());
    transId_ = transId_ + Integer.toString(hashCode());

    transThread_ = thread;
    resources_ = new Vector();
  }

  protected RandomAccessFile getRecFile()
    throws WCTransactionException {
    if (recFile_ == null) {
      recFileName_ = WCRecoveryService.getRecFileName(transId_);
      recFile_ = WCRecoveryService.openRecFile(recFileName_);
    }
    return recFile_;
  }

  protected String getRecFileName() {
    return recFileName_;
  }
  
  protected boolean isRecFileOpen() {
    return recFile_ != null;
  }
  
  protected void addResource(WCRecoverable recObject) {
    
    //  Multiple operations can be attached to the transaction.
    //
    if (resources_.indexOf(recObject) < 0) {
      resources_.addElement(recObject);
    }
  }

  protected void commit()
    throws WCTransactionException {
    WCRecoverable rec;
    // If one resource's commit throws, the loop stops and later resources are not committed;
    // rollback below behaves the same way.
    for (int i=0; i < resources_.size(); i++) {
      rec = (WCRecoverable) resources_.elementAt(i);
      rec.commit();
      debug("Issued commit on " + rec.toString());
    }
  }
  
  protected void rollback()
    throws WCTransactionException {
    WCRecoverable rec;
    for (int i=0; i < resources_.size(); i++) {
      rec = (WCRecoverable) resources_.elementAt(i);
      rec.rollback();
      debug("Issued rollback on " + rec.toString());
    }
  }
  
  protected void freeResources() {
    WCRecoverable rec;
    for (int i=0; i < resources_.size(); i++) {
      rec = (WCRecoverable) resources_.elementAt(i);
      rec.freeResources();
    }
  }

  protected Thread getThread() {
    return transThread_;
  }

  protected String getTransId() {
    return transId_;
  }

  protected Enumeration elements() {
    return resources_.elements();
  }
  
  private void debug(String msg) {
    if (debug_)
    	System.out.println("** WCActiveTransaction: "+ msg);
  }
}
