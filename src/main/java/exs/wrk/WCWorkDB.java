/*
 * Stores workflow records in two relational tables. WKQ holds one row per work item in a queue;
 * WKR holds the request rows that route a report key through actor queues by rising sequence
 * number. Every statement is keyed by the queue name uid_ and the company id fixed at
 * construction, so one instance serves one queue and one company over one connection until
 * close(). add, update, delete and loadGRow send a WCWorkItem to the WKQ statements and any other
 * record to WKR. Database exceptions come back as WCWorkFlowException with a numeric code.
 */
package exs.wrk;

import exc.client.WCVector;
import exc.com.GRow;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBUtil;
import exs.serv.WCCompany;
import exs.serv.WCCompanyFactory;
import exs.serv.WCLogger;
import exs.serv.WCServerException;

//=================================================
/**
* The class WCWorkDB implements the WCWorkQueue interface in a relational database.
* <p>
*
*/
//=================================================

public class WCWorkDB implements WCWorkQueue {
    private final static boolean debug=false;

    // Work queue item table
    private final static String WKQ_INS="INSERT INTO WKQ " +
        "(QID,COMPID,RPTKEY,RPTTYPE,RW,STATUS,STATUSDATE,CREATEDATE," +
        "UPDATECOUNT,VERSION,LOCKID,LOCKDATE,OWNERID,OWNEREMPNO,OWNERFIRST,OWNERMIDDLE," +
        "OWNERLAST,OWNEREMAIL,OWNERROLE,DESCRIPTION,DATA,SERVERID)" +
        " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * The key columns QID, COMPID, RPTKEY and SERVERID come after the nineteen SET values.
     * SERVERID is both set and matched, so updateWorkItem must move the record's key fields to the
     * end of its parameter row.
     */
    private final static String WKQ_UPD="UPDATE WKQ SET RPTTYPE=?,RW=?,STATUS=?,STATUSDATE=?,CREATEDATE=?,UPDATECOUNT=?,VERSION=?,LOCKID=?,LOCKDATE=?," +
        "OWNERID=?,OWNEREMPNO=?,OWNERFIRST=?,OWNERMIDDLE=?,OWNERLAST=?,OWNEREMAIL=?,OWNERROLE=?,DESCRIPTION=?,DATA=?,SERVERID=?" +
        " WHERE QID=? AND COMPID=? AND RPTKEY=? AND SERVERID=?";

    // Work queue request table
    private final static String WKR_INS="INSERT INTO WKR " +
        "(ACTORQID,COMPID,RPTKEY,SEQNO,RPTTYPE,RW,REQUEST,REQUESTDATE," +
        "ACTION,ACTIONDATE,UPDATECOUNT,VERSION,NOTIFYCOUNT,NOTIFYLAST," +
        "ACTORID,ACTOREMPNO,ACTORFIRST,ACTORMIDDLE,ACTORLAST,ACTOREMAIL,ACTORROLE,QID,SERVERID)" +
        " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * QID is not in the SET list. The WHERE keys are ACTORQID, COMPID, RPTKEY, SEQNO and SERVERID,
     * and updateWorkRequest lays out its parameters in exactly this order.
     */
    private final static String WKR_UPD="UPDATE WKR SET RPTTYPE=?,RW=?,REQUEST=?,REQUESTDATE=?," +
        "ACTION=?,ACTIONDATE=?,UPDATECOUNT=?,VERSION=?,NOTIFYCOUNT=?,NOTIFYLAST=?," +
        "ACTORID=?,ACTOREMPNO=?,ACTORFIRST=?,ACTORMIDDLE=?,ACTORLAST=?,ACTOREMAIL=?,ACTORROLE=?,SERVERID=?" +
        " WHERE ACTORQID=? AND COMPID=? AND RPTKEY=? AND SEQNO=? AND SERVERID=?";

    // Join for list selection.
    private final static String WKR_SEL="SELECT " +
          "W.ACTORQID,W.COMPID,W.RPTKEY,W.SEQNO,W.RPTTYPE,W.RW,W.REQUEST,W.REQUESTDATE," +
          "W.ACTION,W.ACTIONDATE,W.UPDATECOUNT,W.VERSION,W.NOTIFYCOUNT,W.NOTIFYLAST," +
          "W.ACTORID,W.ACTOREMPNO,W.ACTORFIRST,W.ACTORMIDDLE,W.ACTORLAST,W.ACTOREMAIL,W.ACTORROLE," +
          "W.QID,W.SERVERID," +
          "Q.OWNERID,Q.OWNEREMPNO,Q.OWNERFIRST,Q.OWNERMIDDLE,Q.OWNERLAST,Q.OWNEREMAIL,Q.OWNERROLE,Q.CREATEDATE," +
          "Q.DESCRIPTION, Q.STATUS,Q.STATUSDATE,Q.LOCKID,Q.LOCKDATE " +
          "FROM WKR W, WKQ Q ";

    // Default order by statement
    private final static String WKR_LIST_ORDER="ORDER BY W.REQUESTDATE DESC, Q.OWNERLAST ASC, Q.OWNERFIRST ASC";

    /**
     * Takes two placeholders: the actor queue name and the company id. The NOT EXISTS subquery
     * keeps only the highest SEQNO for each actor queue and report key; if SEQNO 1, 2 and 3 exist
     * for one key, only 3 is listed. Rows with no REQUESTDATE are dropped. The trailing space lets
     * an AND clause or the ORDER BY be appended.
     */
    private final static String WKR_LIST_COMMON=WKR_SEL+
          "WHERE W.ACTORQID=? AND W.COMPID=? " +
          "AND W.QID=Q.QID AND W.COMPID=Q.COMPID AND W.RPTKEY=Q.RPTKEY AND W.REQUESTDATE IS NOT NULL AND " +
          "NOT EXISTS (SELECT * FROM WKR R "+
          "WHERE W.ACTORQID=R.ACTORQID AND W.COMPID=R.COMPID AND W.RPTKEY=R.RPTKEY AND W.SEQNO < R.SEQNO) ";

    private final static String WKR_LIST=WKR_LIST_COMMON + WKR_LIST_ORDER;
    /**
     * Type codes for the two placeholders, in order. WKR_ACTIVE uses them too, because its extra
     * condition is a literal with no placeholder.
     */
    private final static int[] WKR_LIST_COLS=new int [] {12,4};

    private final static String WKR_ACTIVE=WKR_LIST_COMMON + "AND ACTION='ACTV' "+WKR_LIST_ORDER;

    /**
     * Matches the owning queue Q.QID, not the actor queue, and has no latest-sequence filter. It
     * returns every request row for the report key in sequence order, which is the full route of
     * the item.
     */
    private final static String WKR_ROUTE="SELECT " +
          "W.ACTORQID,W.COMPID,W.RPTKEY,W.SEQNO,W.RPTTYPE,W.RW,W.REQUEST,W.REQUESTDATE," +
          "W.ACTION,W.ACTIONDATE,W.UPDATECOUNT,W.VERSION,W.NOTIFYCOUNT,W.NOTIFYLAST," +
          "W.ACTORID,W.ACTOREMPNO,W.ACTORFIRST,W.ACTORMIDDLE,W.ACTORLAST,W.ACTOREMAIL,W.ACTORROLE," +
          "W.QID,W.SERVERID," +
          "Q.OWNERID,Q.OWNEREMPNO,Q.OWNERFIRST,Q.OWNERMIDDLE,Q.OWNERLAST,Q.OWNEREMAIL,Q.OWNERROLE,Q.CREATEDATE," +
          "Q.DESCRIPTION, Q.STATUS,Q.STATUSDATE,Q.LOCKID,Q.LOCKDATE " +
          "FROM WKR W, WKQ Q "+
          "WHERE Q.QID=? AND W.COMPID=? AND W.RPTKEY=? "+
          "AND W.QID=Q.QID AND W.COMPID=Q.COMPID AND W.RPTKEY=Q.RPTKEY "+
          "ORDER BY W.SEQNO";
    /**
     * One code for each placeholder, in order: queue name, company id, report key.
     */
    private final static int[] WKR_ROUTE_COLS=new int [] {12,4,1};

    /**
     * Applies the same latest-SEQNO rule as the list queries, but to one report key in this actor
     * queue. selectWorkRequest therefore sees only the newest request.
     */
    private final static String WKR_ONE="SELECT " +
          "W.ACTORQID,W.COMPID,W.RPTKEY,W.SEQNO,W.RPTTYPE,W.RW,W.REQUEST,W.REQUESTDATE," +
          "W.ACTION,W.ACTIONDATE,W.UPDATECOUNT,W.VERSION,W.NOTIFYCOUNT,W.NOTIFYLAST," +
          "W.ACTORID,W.ACTOREMPNO,W.ACTORFIRST,W.ACTORMIDDLE,W.ACTORLAST,W.ACTOREMAIL,W.ACTORROLE," +
          "W.QID,W.SERVERID," +
          "Q.OWNERID,Q.OWNEREMPNO,Q.OWNERFIRST,Q.OWNERMIDDLE,Q.OWNERLAST,Q.OWNEREMAIL,Q.OWNERROLE,Q.CREATEDATE," +
          "Q.DESCRIPTION, Q.STATUS,Q.STATUSDATE,Q.LOCKID,Q.LOCKDATE " +
          "FROM WKR W, WKQ Q "+
          "WHERE W.ACTORQID=? AND W.COMPID=? AND W.RPTKEY=? "+
          "AND W.QID=Q.QID AND W.COMPID=Q.COMPID AND W.RPTKEY=Q.RPTKEY "+
          "AND NOT EXISTS (SELECT * FROM WKR R "+
          "WHERE W.ACTORQID=R.ACTORQID AND W.COMPID=R.COMPID AND W.RPTKEY=R.RPTKEY AND W.SEQNO < R.SEQNO)";
    private final static int[] WKR_ONE_COLS=new int [] {12,4,1};

    // Select single statement
    private final static String WKQ_SEL="SELECT QID,COMPID,RPTKEY,RPTTYPE,RW,STATUS,STATUSDATE,CREATEDATE," +
          "UPDATECOUNT,VERSION,LOCKID,LOCKDATE,OWNERID,OWNEREMPNO,OWNERFIRST,OWNERMIDDLE," +
          "OWNERLAST,OWNEREMAIL,OWNERROLE,DESCRIPTION,DATA,SERVERID FROM WKQ WHERE QID=? AND COMPID=? AND RPTKEY=?";
    private final static int[] WKQ_SEL_COLS=new int [] {12,4,1};

    // Delete statements
    private final static String WKQ_DEL="DELETE FROM WKQ WHERE QID=? AND COMPID=? AND RPTKEY=?";
    /**
     * Removes every item of the queue for the company; removeQueue uses it.
     */
    private final static String WKQ_DEL_QID="DELETE FROM WKQ WHERE QID=? AND COMPID=?";
    private final static int[] WKQ_DEL_QID_COLS=new int [] {12,4};
    /**
     * deleteWorkItem also uses these codes for WKR_DEL_ALL, since both statements take queue,
     * company and report key in that order.
     */
    private final static int[] WKQ_DEL_COLS=new int [] {12,4,1};

    // More delete statements
    private final static String WKR_DEL="DELETE FROM WKR ";
    /**
     * Matches QID, the owning queue, so it removes the request rows of items this queue owns,
     * whichever actor they were sent to.
     */
    private final static String WKR_DEL_QID=WKR_DEL+"WHERE QID=? AND COMPID=?";
    private final static int[] WKR_DEL_QID_COLS=new int   [] {12,4};
    /**
     * Removes every request row for one item across all actors, before the item itself is deleted.
     */
    private final static String WKR_DEL_ALL=WKR_DEL+"WHERE QID=? AND COMPID=? AND RPTKEY=?";
    /**
     * Matches ACTORQID, so only this queue's request at the given sequence number is removed.
     */
    private final static String WKR_DEL_ONE=WKR_DEL+"WHERE ACTORQID=? AND COMPID=? AND RPTKEY=? AND SEQNO=?";
    private final static int[] WKR_DEL_ONE_COLS=new int   [] {12,4,1,4};

    //==========
    //variables
    private WCDBConnection conn_; // Database connection.
    /**
     * Set once from the calling thread; its id is the company parameter of every statement.
     */
    private WCCompany company_;   // Current company
    /**
     * Trimmed queue name used as QID or ACTORQID in every statement.
     */
    private String uid_;          // Work queue name
    private boolean fUpdate_;     // Are we working in update mode?

//======================================================
  protected WCWorkDB(String uid, boolean fUpdate) throws WCServerException {
      // Trimming lets a padded name match the stored key. A null uid throws NullPointerException
      // here.
      uid_ = uid.trim();

      fUpdate_ = fUpdate;

      // The company is the one bound to the current thread, so the object must be built on the
      // thread it will serve.
      company_ = WCCompanyFactory.instance().get(Thread.currentThread());

      // The connection is kept open until close().
      conn_ = WCDBConnFactory.getConnection(company_.getDBName());
  }

//===============
  public int count(){
    // Statement not implemented.
    return 0;
  }

//======================================================
    public void add(WCWorkRecord record) throws WCWorkFlowException {
        try {
           String insertStatement = getInsertStatement(record);
           // Column types and values both come from the record. The statement chosen by
           // getInsertStatement must list its columns in the same order as the record's toGRow
           // output.
           int count = WCDBUtil.executePrepUpdate(conn_,insertStatement,record.getColTypes(),record.toGRow(),false);
           // Any count other than one row is reported with code 1412.
           if (count !=1){
              WCLogger.errorLog(this,"No rows inserted for statement="+insertStatement);
              throw new WCWorkFlowException(insertStatement,1412);
           }
        } catch (WCDBException e){
           // A duplicate-key result code becomes code 1202 naming the work id. Every other
           // database error becomes 1201, with its message and result code.
           if (conn_.isDuplicate( e.getResultCode())) {
             throw new WCWorkFlowException(this,"add", record.getWorkId(), conn_.getName(), 1202);
           } else {
             throw new WCWorkFlowException(this,"add", e.getMessage()+" rc="+ e.getResultCode(),conn_.getName(),1201);
           }
        }
    }

//======================================================
  public void close() {
    // Releases the connection and clears the field. Statements run after this get a null
    // connection.
    WCDBConnFactory.disconnect(conn_);
    conn_=null;
  }

//======================================================
    public void delete(WCWorkRecord record) throws WCWorkFlowException {
  // An item deletes itself and all its requests. Any other record is cast to WCWorkRequest, which
  // throws ClassCastException for other types, and only its single sequence row is removed.
  if (record instanceof WCWorkItem){
    deleteWorkItem(record.getWorkId());
  } else {
      deleteWorkRequest(record.getWorkId(),((WCWorkRequest)record).getReqNum());  // Only delete the one in the table!
  }
  }

//======================================================

  public String getName() {
    return uid_;
  }

//======================================================

  public byte[] loadBytes(String key) throws WCWorkFlowException {
    // Always throws; records are loaded only as rows through loadGRow.
    throw new WCWorkFlowException("This method is not supported by this object type="+toString());
  }

//======================================================

  public GRow loadGRow(WCWorkRecord recType,String key) throws WCWorkFlowException {
    GRow row;
    // An item is read from this queue's WKQ rows. Any other type reads the newest request row
    // where this queue is the actor.
    if (recType instanceof WCWorkItem){
      row = selectWorkItem(uid_,key);
    } else {
      row = selectWorkRequest(key);
    }
    return row;
  }

//======================================================

  public void update(WCWorkRecord record) throws WCWorkFlowException {
    if (record instanceof WCWorkItem ){
      updateWorkItem(record);
    } else {
      updateWorkRequest(record);
    }
  }

//======================================================

  public void update(WCWorkRecord record, boolean fUpdate) throws WCWorkFlowException {
    if (record instanceof WCWorkItem ){
      updateWorkItem(record);
    } else {
      updateWorkRequest(record);
    }
  }
//======================================================
    public WCWorkRecord get(String workId) throws WCWorkFlowException {
      // Note - even though this is a work queue record as stored on the
      // database, the return value of this method must be a work request.
      // The owner field is not part of the embedded request field.
      GRow row = selectWorkRequest(workId);
      // Builds the request from the WKR row joined with owner and status columns from WKQ.
      WCWorkRequest request = new WCWorkRequest();
      request.fromGRow(row);
      return request;
    }
    public WCWorkItem getItem(String workId) throws WCWorkFlowException {
      WCWorkRequest request = (WCWorkRequest)get(workId);
      // The request is loaded first to find its owner's queue name. The item row lives in the
      // owner's queue, which may not be this one.
      GRow row = selectWorkItem(request.getOwner().getUID(),workId);
      WCWorkItem item = new WCWorkItem();
      item.fromGRow(row);
      return item;
    }

//======================================================
  public WCVector getList() throws WCWorkFlowException {
    // With no filter, all newest requests for this actor queue are returned.
    return getList(null,null);
  }
  public WCVector getList(String recType,WCWorkFilterSet filterSet) throws WCWorkFlowException {
    WCVector list=new WCVector();
    try
    {
      // Placeholder 0 is the queue name and placeholder 1 the company id, matching WKR_LIST_COLS.
      GRow pValues= new GRow();
      pValues.setText(0,uid_);
      pValues.defineNumber(1,company_.getId(),0);

      // Check for a filter.  One filter set to ACTV is handled as a special case in the query.
      String workListStatement = getListQuery(filterSet);

      // Both possible queries take the same two placeholders, so one column-type array serves
      // either.
      GRow result = WCDBUtil.executePrepSelect(conn_,workListStatement,WKR_LIST_COLS,pValues);
      for (int i=0;i<result.count();i++){
        WCWorkRequest request = new WCWorkRequest();
        request.fromGRow(result.getRow(i));
        // Filters are applied in Java after the query. When getListQuery has already put the ACTV
        // condition into SQL, the same filter runs again here on rows that already pass it.
        if (filterSet == null || request.filter(filterSet)){
          // Only requests owned by this queue get their status refreshed from the item's status.
          if (request.isOwner()){
            request.updateStatusWithItemStatus();
          }
          list.addElement(request);
        }
      }
    } catch (WCDBException e){
      throw new WCWorkFlowException(this, "getList", e.getMessage(), WKR_SEL, 1201);
    }

    return list;
  }

  //---------
  private String getListQuery(WCWorkFilterSet filterSet){
    // The SQL shortcut applies only when the set holds exactly one filter: STATUS equal to "ACTV".
    // A set with that filter plus any other stays on WKR_LIST, and all filtering then happens in
    // getList.
    String workListStatement = WKR_LIST;
    if (filterSet != null) {
      WCVector filters = filterSet.getFilters();
      if (filters.size()==1){
        WCWorkFilter f = (WCWorkFilter)filters.elementAt(0);
        if (f.getAttribute() == WCWorkFilter.STATUS && f.getValue().equals("ACTV") && f.getComparator() == WCWorkFilter.EQ){
          workListStatement=WKR_ACTIVE;
        }
      }
    }
    return workListStatement;
  }

//======================================================
/**
 * Get the list of Work Request records for a given work tracking key
 *
 * @param   key  work tracking key
 * @return  WCVector collection of WCWorkRequest records for the given key
 * @throws  WCWorkFlowException if a database error occurred
 */
 public WCVector getRouteList(String key) throws WCWorkFlowException {
    WCVector list=new WCVector();
    try
    {
      GRow pValues= new GRow();
      // Here placeholder 0 is matched against Q.QID, the owning queue, not the actor queue.
      pValues.setText(0,uid_);
      pValues.defineNumber(1,company_.getId(),0);
      pValues.setText(2,key);

      GRow result = WCDBUtil.executePrepSelect(conn_,WKR_ROUTE,WKR_ROUTE_COLS,pValues);
      for (int i=0;i<result.count();i++){
        WCWorkRequest request = new WCWorkRequest();
        request.fromGRow(result.getRow(i));
        list.addElement(request);

      }
    } catch (WCDBException e){
      throw new WCWorkFlowException(this, "getList", e.getMessage(), WKR_SEL, 1201);
    }

    return list;
  }

//======================================================
  /**
   Removes the user work queue table.
   Note: it also purges all reports still in work queue
   for this user.
  */

  public void removeQueue() throws WCWorkFlowException {
    // Items are purged while their WKR rows still exist. purgeAllWorkItems finds them through
    // getList, which joins WKR, so deleting the rows first would leave nothing to find.
    try {

    // First, pull back all work items and delete the
    // entire workflow work queue.
      purgeAllWorkItems();

      GRow p= new GRow();
      p.setText(0,uid_);
      p.defineNumber(1,company_.getId(),0);

      // Leftover item rows go first, then request rows with this QID. Row counts are ignored, so
      // an empty queue is not an error. Purge failures are only logged, so these deletes run even
      // if some purges failed.
      WCDBUtil.executePrepUpdate(conn_,WKQ_DEL_QID,WKQ_DEL_QID_COLS ,p,false);
      WCDBUtil.executePrepUpdate(conn_,WKR_DEL_QID,WKR_DEL_QID_COLS,p,false);

    } catch (WCDBException e){
      throw new WCWorkFlowException(this, "removeQueue", e.getMessage(), WKQ_DEL_QID, 1201);
    }
  }

//======================================================
/**
 * Purge the Work Queue - removeQueue
 * Note this is not an external method.  It is a helper method used by
 * removeQueue.
 * This method rids the system of all work items owned by this user.
 * 1.  Get the complete list of work requests, including work being done on behalf of this user.
 * 2.  For each work item                                                              <br>
 *     -- If this user is the owner (creator):  purge      <br>
 *
 */

    private void purgeAllWorkItems() {
      // Errors are logged, not thrown. A failure on one item does not stop the rest, and a failure
      // to read the list purges nothing.
      try {
        // Entire list including work on behalf of others.
        WCVector list = getList("ITEM", null);
        for (int i = 0; i < list.size(); i++) {
          WCWorkRequest r = (WCWorkRequest)list.elementAt(i);
          // If this user is the owner, purge the entire work item.
          if (r.isOwner()) {
            WCWorkItem item;
            try {
              item=r.getItem();
              item.purge();
                WCLogger.infoLog(this,"purgeAllWorkItems: Successfully deleted work item="+item.getWorkId());
            } catch (WCWorkFlowException e){
              WCLogger.errorLog(this,"purgeAllWorkItems: Error deleting work item="+r.getWorkId()+" from "+uid_);
            }
          }
        }
      } catch (WCWorkFlowException e){
        WCLogger.errorLog(this,"Error obtaining work flow list from "+uid_+" msg="+e.getMessage());
      }
    }

//======================================================
  /** insert into table (... fields...)
   *             values (?,?,?,?,?,?, ...)
   */
  private String getInsertStatement(WCWorkRecord record){
    // Any record that is not a WCWorkItem is treated as a request and goes to WKR.
    String statement = WKQ_INS;
    if (! (record instanceof WCWorkItem)) {
      statement = WKR_INS;
    }
    return statement;
  }

//======================================================
/**
 * Delete the work item
 */
    private void deleteWorkItem(String workId) throws WCWorkFlowException {
	try {
      GRow gr = new GRow();
      gr.setText(0,uid_);
      gr.defineNumber(1,company_.getId(),0);
      gr.setText(2,workId);
      // If the work request count is zero, I will not complain.
      WCDBUtil.executePrepUpdate( conn_,WKR_DEL_ALL,WKQ_DEL_COLS, gr,false);
      // Only a missing item row counts as not found, code 1200.
      int count = WCDBUtil.executePrepUpdate( conn_,WKQ_DEL,WKQ_DEL_COLS, gr,false);
      if (count == 0) throw new WCWorkFlowException(this, "deleteWorkItem", workId, uid_, 1200);
    } catch (WCDBException e){
      throw new WCWorkFlowException(this, "deleteWorkItem", e.getMessage(), WKQ_SEL, 1201);
    }
  }

//======================================================
/**
 * Delete the work request
 */
  private void deleteWorkRequest(String workId,int seqNo) throws WCWorkFlowException{
    try {
      GRow gr = new GRow();
      gr.setText(0,uid_);
      gr.defineNumber(1,company_.getId(),0);
      gr.setText(2,workId);
      // The sequence number is the fourth placeholder. Together with ACTORQID it limits the delete
      // to this queue's single row.
      gr.setNumber(3,seqNo);
      int count = WCDBUtil.executePrepUpdate( conn_,WKR_DEL_ONE,WKR_DEL_ONE_COLS, gr,false);
      if (count == 0) throw new WCWorkFlowException(this, "deleteWorkRequest", workId, uid_, 1200);
    } catch (WCDBException e){
      throw new WCWorkFlowException(this, "deleteWorkRequest", e.getMessage(), WKQ_SEL, 1201);
    }
  }

//======================================================
/**
 * Utility method to get a work item
 */
  private GRow selectWorkItem(String uid, String reportKey) throws WCWorkFlowException{
    GRow row;

    try
    {
      GRow pValues= new GRow();
      // Uses the uid argument rather than uid_, so getItem can read from the owner's queue. The
      // not-found error still names uid_.
      pValues.setText(0,uid);
      pValues.defineNumber(1,company_.getId(),0);
      pValues.setText(2,reportKey);

      GRow results = WCDBUtil.executePrepSelect(conn_,WKQ_SEL,WKQ_SEL_COLS,pValues);
      // No row gives code 1200. If several rows come back, only the first is used.
      if (results.count() == 0) {
        throw new WCWorkFlowException(this, "selectWorkItem", reportKey, uid_, 1200);
      }
      row = results.getRow(0);
    } catch (WCDBException e){
      throw new WCWorkFlowException(this, "selectWorkItem", e.getMessage(), WKQ_SEL, 1201);
    }
    return row;
  }

//======================================================
/**
 * Utility method to get a work request
 */
  private GRow selectWorkRequest(String reportKey)  throws WCWorkFlowException{
    GRow row;
    try
    {
      GRow pValues= new GRow();
      pValues.setText(0,uid_);
      pValues.defineNumber(1,company_.getId(),0);
      pValues.setText(2,reportKey);

      GRow results = WCDBUtil.executePrepSelect(conn_,WKR_ONE,WKR_ONE_COLS,pValues);
      // No newest request for this actor and key gives code 1200.
      if (results.count() == 0) {
          throw new WCWorkFlowException(this, "selectWorkRequest", reportKey, uid_, 1200);
      }
      row = results.getRow(0);
    } catch(WCDBException e) {
      throw new WCWorkFlowException(this, "selectWorkRequest", e.getMessage(), WKQ_SEL, 1201);
    }
    return row;
  }

//======================================================
/**
 * Update a work item
 */
  private void updateWorkItem(WCWorkRecord record) throws WCWorkFlowException {
    try {
      GRow parms = record.toGRow();
      // The record's row follows WKQ_INS order: queue id, company id and report key at 0 to 2,
      // server id at 21, 22 fields in all. All four are appended before anything is deleted, so
      // index 21 still points at the server id.
      parms.addField(parms.field(0));//queue id
      parms.addField(parms.field(1));//company id
      parms.addField(parms.field(2));//report key
      parms.addField(parms.field(21));//server id
      // Removing index 0 three times drops the three leading keys. That leaves 19 SET values
      // followed by the 4 keys, 23 values for the 23 placeholders of WKQ_UPD.
      parms.delete(0);//queue id
      parms.delete(0);//company id
      parms.delete(0);//report key
      int[] cols = record.getColTypes();
      // Type codes are rebuilt to match. From 22 codes, codes 3 to 21 fill positions 0 to 18, and
      // the four key codes fill 19 to 22, giving 23 in all.
      int [] newCols = new int[cols.length+1];
      System.arraycopy(cols,3,newCols,0,cols.length-3);
      newCols[cols.length-3] = WCWorkItem.COL_TYPES[0];//queue id
      newCols[cols.length-2] = WCWorkItem.COL_TYPES[1];//company id
      newCols[cols.length-1] = WCWorkItem.COL_TYPES[2];//report key
      newCols[cols.length] = WCWorkItem.COL_TYPES[21];//server id
      int count = WCDBUtil.executePrepUpdate( conn_,WKQ_UPD, newCols, parms,false);


      // Zero rows, for example when the stored server id differs, is reported with code 1412.
      if (count !=1){
        WCLogger.errorLog(this,"No rows updated for statement="+WKQ_UPD);
  		  throw new WCWorkFlowException(WKQ_UPD,1412);
      }
    } catch (WCDBException e) {
    	throw new WCWorkFlowException(this,"updateWorkItem", e.getMessage()+ " rc=" + e.getResultCode(),conn_.getName(),1201);
    }
  }

//======================================================
/**
 * Update a work request
 */
  private void updateWorkRequest(WCWorkRecord record) throws WCWorkFlowException {
    try {
      GRow parms = record.toGRow();
      // The server id is read before any deletion shifts the indexes, then appended again as the
      // last WHERE value.
      String serverId = parms.getText(WCWorkRequest.SERVERID_COL);
      // The row follows WKR_INS order, with QID at 21 and SERVERID at 22. Dropping QID moves
      // SERVERID to 21, which lines up with the final SET column.
      parms.delete(21);//queue id is not updated
      parms.addField(parms.field(0));        //actorqid
      parms.addField(parms.field(1));        //company id
      parms.addField(parms.field(2));        //report key
      parms.addField(parms.field(3));        //sequence
      parms.addText(serverId);
      // Dropping the four leading keys leaves 18 SET values, then ACTORQID, COMPID, RPTKEY, SEQNO
      // and SERVERID, 23 values for WKR_UPD.
      parms.delete(0);//actorqid
      parms.delete(0);//company id
      parms.delete(0);//report key
      parms.delete(0);//sequence


      // The types come from the fixed UPD_TYPES array, which must follow this reordered layout
      // rather than the record's own column types.
      int count = WCDBUtil.executePrepUpdate( conn_,WKR_UPD,WCWorkRequest.UPD_TYPES , parms, false);
      // Any count other than one row fails, with a plain message and no numeric code.
      if (count !=1){
          WCLogger.errorLog(this,"No rows updated for statement="+WKR_UPD);
  		throw new WCWorkFlowException("Unable to update work queue request.");
      }
    } catch (WCDBException e) {
    	throw new WCWorkFlowException(this,"updateWorkRequest", e.getMessage()+" rc=" + e.getResultCode(),conn_.getName(),1201);
    }
  }

//======================================================
}
