/*
 * Represents one worker's assignment on a work item as a "LINK" record and moves it through the
 * draft, prepare, submit, review and approval request flow. Each lifecycle method sets access,
 * status, dates and completion flags, then saves through the base record's writeRecord,
 * updateRecord or deleteRecord. Most of them call close in a finally block. The record is stored
 * in one of two forms: a fixed-order byte stream (toStream/fromStream) or a database row
 * (toGRow/fromGRow). Notifications first go through WCWorkMailer and fall back to WCMailService
 * templates only when that call returns false.
 */
package exs.wrk;

import java.sql.Types;

import exc.client.WCVector;
import exc.client.WCWorker;
import exc.com.GRow;
import exc.com.WCBufferException;
import exc.com.WCBufferedStream;
import exc.com.WCDate;

import exs.dir.WCDirEntry;
import exs.dir.WCDirException;
import exs.dir.WCDirectory;
import exs.dir.WCDirectoryFactory;
import exs.serv.WC;
import exs.serv.WCCompanyFactory;
import exs.serv.WCLogger;
import exs.serv.WCMailAttachment;
import exs.serv.WCMailService;
import exs.serv.WCServerException;
import exs.serv.WCServerIdFactory;
import exs.user.WCUser;

/**
 * The WCWorkRequest manages a "LINK" record that ties an assigned
 * worker's request to a WCWorkItem.
 *
 * @see WCWorkItem
 * @see WCWorkFlowService
 */
public class WCWorkRequest extends WCWorkRecord
{



/**
 * JDBC type codes returned by getColTypes; there are 23 entries, one for each column toGRow
 * writes, from ACTORQID_COL (VARCHAR) through SERVERID_COL (VARCHAR), in the same order.
 */
public static final int COL_TYPES[] = {
Types.VARCHAR     ,    Types.INTEGER     ,        Types.VARCHAR, Types.INTEGER,
Types.CHAR        ,        Types.CHAR,        Types.CHAR, Types.DATE ,
Types.CHAR        ,        Types.DATE, Types.INTEGER ,       Types.INTEGER,
Types.INTEGER     ,     Types.DATE,      Types.VARCHAR,       Types.VARCHAR,
Types.VARCHAR     ,     Types.CHAR         ,Types.VARCHAR,       Types.VARCHAR,
Types.INTEGER     ,     Types.VARCHAR,Types.VARCHAR

  };
public static final int UPD_TYPES[] = {
 Types.CHAR         ,    Types.CHAR,       Types.CHAR,
 Types.DATE     , Types.CHAR        , Types.DATE,
 Types.INTEGER      ,    Types.INTEGER,     Types.INTEGER,
 Types.DATE    ,    Types.VARCHAR,      Types.VARCHAR,
 Types.VARCHAR      ,    Types.CHAR ,       Types.VARCHAR,
 Types.VARCHAR      ,    Types.INTEGER,    Types.VARCHAR,
 Types.VARCHAR      ,    Types.INTEGER,     Types.VARCHAR,
 Types.INTEGER      ,    Types.VARCHAR
  };
/**
 * Row column indices. toGRow writes 0x0 through 0x16; the owner, create date, description, item
 * status and lock columns from 0x17 to 0x23 are only read by fromGRow, so a loaded row is wider
 * than a row this class builds.
 */
public static final int ACTORQID_COL        = 0x0;
public static final int COMPID_COL        = 0x1;
public static final int RPTKEY_COL        = 0x2;
public static final int SEQNO_COL        = 0x3;
public static final int RPTTYPE_COL        = 0x4;
public static final int RW_COL        = 0x5;
public static final int REQUEST_COL        = 0x6;
public static final int REQUESTDATE_COL        = 0x7;
public static final int ACTION_COL        = 0x8;
public static final int ACTIONDATE_COL        = 0x9;
public static final int UPDATECOUNT_COL        = 0xa;
public static final int VERSION_COL        = 0xb;
public static final int NOTIFYCOUNT_COL        = 0xc;
public static final int NOTIFYLAST_COL        = 0xd;
public static final int ACTORID_COL        = 0xe;
public static final int ACTOREMPNO_COL        = 0xf;
public static final int ACTORFIRST_COL        = 0x10;
public static final int ACTORMIDDLE_COL        = 0x11;
public static final int ACTORLAST_COL        = 0x12;
public static final int ACTOREMAIL_COL        = 0x13;
public static final int ACTORROLE_COL        = 0x14;
public static final int QID_COL        = 0x15;
public static final int SERVERID_COL        = 0x16;
public static final int OWNERID_COL        = 0x17;
public static final int OWNEREMPNO_COL        = 0x18;
public static final int OWNERFIRST_COL        = 0x19;
public static final int OWNERMIDDLE_COL        = 0x1a;
public static final int OWNERLAST_COL        = 0x1b;
public static final int OWNEREMAIL_COL        = 0x1c;
public static final int OWNERROLE_COL        = 0x1d;
public static final int CREATEDATE_COL        = 0x1e;
public static final int DESCRIPTION_COL        = 0x1f;
public static final int ITEMSTATUS_COL        = 0x20;
public static final int ITEMSTATUSDATE_COL        = 0x21;
public static final int LOCKID_COL        = 0x22;
public static final int LOCKDATE_COL        = 0x23;



/**
 * Indices into the route entry row built by getRouteEntry; these are independent of the *_COL
 * indices above.
 */
public static final int NOTIFIED_DATE          = 0;
  /** The request action ACTION column.
   */
public static final int ACTION       = 1;
public static final int ACTION_DATE = 2;
public static final int FIRST          = 3;
public static final int MIDDLE         = 4;
public static final int LAST           = 5;
public static final int ROLE           = 6;
public static final int EMPID          = 7;
public static final int EMPNO		= 8;
public static final int EMAIL          = 9;
/**
 * Byte width of the request code read by fromStream; it matches the four-character codes below,
 * such as "APRQ".
 */
public static final int REQUEST_LEN     = 4;

/** The "LINK" Record Type
 */
public static final String RECORD_TYPE    = "LINK";

  /** The workflow draft request.
   */
public static final String DRAFT_REQUEST       = "DRRQ";

  /** The workflow prepare request.
   */
public static final String PREPARE_REQUEST       = "PRRQ";

  /** The workflow submit request.
   */
public static final String SUBMIT_REQUEST      = "SURQ";

  /** The workflow review request.
   */
public static final String REVIEW_REQUEST      = "RERQ";

  /** The workflow approval request.
   */
public static final String APPROVAL_REQUEST    = "APRQ";

/**
 * Consulted only by validRequest.
 */
private final String   REQUEST_TYPES[] =
               {"APRQ","DRRQ","PRRQ","RERQ","SURQ"};



/**
 * Written by toStream and toGRow; the value read back is kept in version_ but is not compared with
 * this one.
 */
private static final byte VERSION             = 1;






// instance members

private String           workId_;
private String           formType_;
private byte             version_;
private WCWorker         owner_;
protected WCWorker       assigned_;
private double           createDate_;
private int              updateCount_;
private GRow             description_;
/**
 * 0 means read-only; toGRow writes any other value as "W", and fromGRow maps "R" to 0 and anything
 * else to 1.
 */
protected byte           access_;
private int              reqNum_;
private String           request_;
/**
 * Zero means the worker has not been informed; fromGRow derives informed_ from whether this is
 * zero.
 */
protected double         requestDate_;
protected String         status_;
/**
 * Zero means the request is not completed; fromGRow derives completed_ from whether this is zero.
 */
private double           statusDate_;
protected boolean        informed_;
private boolean          completed_;
private int              notifiedCount_;
private double           lastNotifiedDate_;
/**
 * Cached work item, created on first use by getItem unless setItem supplied one.
 */
private transient WCWorkItem item_;
/**
 * Set to the full stream size each time toStream runs, so getHeaderLen returns 0 until then.
 */
private transient int          headerLen_;
/**
 * Selects updateRecord over writeRecord in reassign and submit, and makes draft skip its first
 * write.
 */
private boolean persisted_              = false;
private int companyId_;
private String serverId_ = "";
private String workItemStatus_ = "";
private double workItemStatusDate_;
private String lockId_ = "";
private double lockDate_;


// constructors

public WCWorkRequest()
{
  // Leaves the fields at their defaults; fields without initialisers stay null or zero until a
  // load method such as fromBytes or fromGRow fills them.
  super("LINK");
}



/**
 * Loads an existing request for the given worker and work id. resolve fills the worker's directory
 * details, and open prepares the queue that recreate reads from. recreate then overwrites every
 * loaded field, including assigned_. Because persisted_ is set, later changes update the stored
 * record instead of writing a new one.
 */
public WCWorkRequest(WCWorker assigned, String workId)
              throws WCWorkFlowException
{
  if (assigned == null)
    throw new WCWorkFlowException(this, "constructor", "assigned", 100);

  if (workId == null)
    throw new WCWorkFlowException(this, "constructor", "workId", 100);

  workId_   = workId;
  assigned_ = assigned;
  persisted_ = true;
  resolve(null);
  open();
  recreate();
}



/**
 * Builds a new, not yet stored request. Each null argument is rejected with its own code, 101 to
 * 106 in argument order. reqNum_ stays 0 until setReqNum runs. The status starts as "UNNO", and
 * the request and status dates start at zero, meaning not informed and not completed.
 */
protected WCWorkRequest(WCWorker    owner,
              String      formType,
              String      workId,
              WCWorker    assigned,
              GRow      description,
              String      request)
              throws WCWorkFlowException
{
  super("LINK");

  if (workId == null)
    throw new WCWorkFlowException(this, "constructor", "workId", 101);

  if (owner == null)
    throw new WCWorkFlowException(this, "constructor", "owner", 102);

  if (formType == null)
    throw new WCWorkFlowException(this, "constructor", "formType", 103);

  if (assigned == null)
    throw new WCWorkFlowException(this, "constructor", "assigned", 104);

  if (description == null)
    throw new WCWorkFlowException(this, "constructor", "description", 105);

  if (request == null)
    throw new WCWorkFlowException(this, "constructor", "request", 106);

  workId_          = workId;
  owner_           = owner;
  formType_        = formType;
  access_          = 0;

  reqNum_          = 0;
  assigned_        = assigned;
  description_     = description;
  request_         = request;
  createDate_      = WCDate.now();
  requestDate_     = 0l;
  status_          = "UNNO";
  statusDate_      = 0l;
  informed_        = false;
  completed_       = false;
  notifiedCount_   = 0;
  lastNotifiedDate_= 0l;
  try {
    // The company is looked up for the calling thread, so construction must happen on a thread the
    // company factory can resolve; a WCServerException from either lookup is rethrown as a
    // WCWorkFlowException with the same message.
    companyId_     = WCCompanyFactory.instance().get(Thread.currentThread()).getId();
    serverId_      = WCServerIdFactory.getServerId();
  }
  catch (WCServerException e) {
    throw new WCWorkFlowException(e.getMessage());
  }
}

// public methods

public boolean equals(Object obj)
{
  // Two requests are equal when their work ids and request numbers match. Example: two copies of
  // work id W with request number 2 are equal even if their assignees differ. A request with a
  // null work id throws NullPointerException here.
  if (obj instanceof WCWorkRequest)
  {
    WCWorkRequest request = (WCWorkRequest)obj;

    if ((workId_.equals(request.getWorkId())) &&
      (reqNum_ == request.getReqNum()))
      return true;
    else
      return false;
  }
  else
    return false;
}



/**
 * Wraps the raw bytes in a stream and defers to fromStream.
 */
public void fromBytes(byte[] buf)
              throws WCWorkFlowException
{
  WCBufferedStream stream = new WCBufferedStream();
  stream.setBuffer(buf);

  fromStream(stream);
}



/**
 * Reads fields in exactly the order toStream writes them. The leading record type is read and
 * discarded. Fixed widths come from the length constants, so the strings toStream wrote must have
 * had exactly those lengths or every later field is misaligned.
 */
public void fromStream(WCBufferedStream stream)
              throws WCWorkFlowException
{
  try
  {

    // record type
    stream.unbuffer(RECORD_TYPE_LEN);

    workId_           = new String(stream.unbuffer(WORKID_LEN));
    version_          = stream.unbuffer();
    formType_         = new String(stream.unbuffer(FORM_TYPE_LEN));
    request_          = new String(stream.unbuffer(WCWorkRequest.REQUEST_LEN));
    status_           = new String(stream.unbuffer(STATUS_LEN));
    access_           = stream.unbuffer();
    informed_         = stream.unbufferBoolean();
    completed_        = stream.unbufferBoolean();
    updateCount_      = stream.unbufferInt();
    reqNum_           = stream.unbufferInt();
    createDate_       = stream.unbufferDouble();
    requestDate_      = stream.unbufferDouble();
    statusDate_       = stream.unbufferDouble();
    notifiedCount_    = stream.unbufferInt();
    lastNotifiedDate_ = stream.unbufferDouble();

    // The owner, the assigned worker and the description each read their own bytes from the
    // stream, so their order here must match toStream.
    owner_            = new WCWorker(stream);
    assigned_         = new WCWorker(stream);
    description_      = new GRow(stream);
  }
  catch(WCBufferException e)
  {
    // Buffer failures are reported as code 1205 under the name "fromBytes", even when fromStream
    // was called directly.
    throw new WCWorkFlowException(this, "fromBytes", e.getMessage(), 1205);
  }
}



/**
 * Returns true as soon as any one filter matches, so a filter set acts as an OR. Example: a STATUS
 * filter for "ACTV" and an OWNER filter for one user pass a request that meets either condition. A
 * null set or an empty list passes everything. Null filters and unknown attributes are skipped
 * without matching, and the comparison itself is done by the base compare.
 */
public boolean filter(WCWorkFilterSet filterSet)
{
  if (filterSet == null)
    return true;

  WCVector filters = filterSet.getFilters();

  if (filters.size() == 0 )
    return true;
  else
  {
    WCWorkFilter filter    = null;
    boolean      retVal    = false;

    // The !retVal condition stops the scan at the first match.
    for (int i=0; i<filters.size() && !retVal; i++)
    {
      filter = (WCWorkFilter)filters.elementAt(i);

      if (filter != null)
      {
        switch(filter.getAttribute())
        {
          // work id
          case WCWorkFilter.WORKID:
          {
            retVal = compare(workId_, filter.getValue(), filter.getComparator());
            break;
          }

          // request
          case WCWorkFilter.REQUEST:
          {
            retVal = compare(request_, filter.getValue(), filter.getComparator());
            break;
          }

          // status
          case WCWorkFilter.STATUS:
          {
            retVal = compare(status_, filter.getValue(), filter.getComparator());
            break;
          }

          // owner
          case WCWorkFilter.OWNER:
          {
            retVal = compare(owner_.getUserId(), filter.getValue(), filter.getComparator());
            break;
          }

        }
      }
    }

    return retVal;
  }
}



public byte[] toBytes()
{
  return toStream().toBytes();
}



/**
 * Serialises the header fields in the order fromStream expects, into a buffer with an initial
 * capacity of 4096. There is no separate data section, which matches getDataLen returning 0.
 */
public WCBufferedStream toStream()
{
  WCBufferedStream stream = new WCBufferedStream(4096);

  // Strings are written with getBytes and no length prefix, so each must already have the fixed
  // width fromStream will read.
  stream.buffer(RECORD_TYPE.getBytes());
  stream.buffer(workId_.getBytes());
  stream.buffer(VERSION);
  stream.buffer(formType_.getBytes());
  stream.buffer(request_.getBytes());
  stream.buffer(status_.getBytes());
  stream.buffer(access_);
  stream.bufferBoolean(informed_);
  stream.bufferBoolean(completed_);
  stream.bufferInt(updateCount_);
  stream.bufferInt(reqNum_);
  stream.bufferDouble(createDate_);
  stream.bufferDouble(requestDate_);
  stream.bufferDouble(statusDate_);
  stream.bufferInt(notifiedCount_);
  stream.bufferDouble(lastNotifiedDate_);
  stream.buffer(owner_.toStream().toBytes());
  stream.buffer(assigned_.toStream().toBytes());
  stream.buffer(description_.toStream().toBytes());

  headerLen_ = stream.size();

  return stream;
}

protected int [] getColTypes(){
	return COL_TYPES;
}

protected boolean isPersisted(){
	return persisted_;
}

/**
 * Builds the database row for this request. The assigned UID is trimmed, the actor id is
 * upper-cased, and access_ 0 becomes "R" while anything else becomes "W". The owner, create date,
 * description and lock columns are not written here.
 */
protected GRow toGRow(){
	GRow g = new GRow();
	g.setText(ACTORQID_COL,assigned_.getUID().trim());
	g.defineNumber(COMPID_COL,companyId_,0);
	g.setText(RPTKEY_COL,workId_);
	g.setNumber(SEQNO_COL,reqNum_);
	g.setText(RPTTYPE_COL,formType_);
	g.setText(RW_COL,access_ == 0?"R":"W");
	g.setText(REQUEST_COL,request_);
	g.setDate(REQUESTDATE_COL,requestDate_);
	g.setText(ACTION_COL,status_); 
	g.setDate(ACTIONDATE_COL, statusDate_); 
	g.setNumber(UPDATECOUNT_COL,updateCount_);
	g.setNumber(VERSION_COL,VERSION);
	g.setNumber(NOTIFYCOUNT_COL,notifiedCount_);
	g.setDate(NOTIFYLAST_COL,lastNotifiedDate_);
	g.setText(ACTORID_COL,assigned_.getUserId().toUpperCase());
	g.setText(ACTOREMPNO_COL,assigned_.getEmpNo());
	g.setText(ACTORFIRST_COL,assigned_.getFirstName());
	g.setText(ACTORMIDDLE_COL,assigned_.getMiddleInitial());
	g.setText(ACTORLAST_COL,assigned_.getLastName());
	g.setText(ACTOREMAIL_COL,assigned_.getEmailAddress());
	g.setNumber(ACTORROLE_COL,assigned_.getRole());
	g.setText(QID_COL,owner_.getUID());
	g.setText(SERVERID_COL,serverId_);
	return g;
}

/**
 * Fills every field from a loaded row, including the owner, item status, lock and create-date
 * columns that toGRow does not write. informed_ and completed_ are not stored; they are derived
 * from whether the request and action dates are nonzero. Example: a nonzero REQUESTDATE with a
 * zero ACTIONDATE gives informed_ true and completed_ false. The request is marked persisted.
 */
protected void fromGRow(GRow g){
	assigned_         = new WCWorker(g.getText(ACTORID_COL),(int)g.getNumber(ACTORROLE_COL),g.getText(ACTORFIRST_COL),g.getText(ACTORMIDDLE_COL),g.getText(ACTORLAST_COL),
	g.getText(ACTOREMPNO_COL),g.getText(ACTORQID_COL),g.getText(ACTOREMAIL_COL));
	companyId_        = (int)g.getNumber(COMPID_COL);
	workId_           = g.getText(RPTKEY_COL);
	reqNum_           = (int) g.getNumber(SEQNO_COL);
	formType_         = g.getText(RPTTYPE_COL);
	// Any RW text other than "R" yields write access 1.
	access_           = g.getText(RW_COL).equals("R")?(byte)0:(byte)1;
	request_          = g.getText(REQUEST_COL);
	requestDate_      = g.getDate(REQUESTDATE_COL);
	status_           = g.getText(ACTION_COL);
	statusDate_       = g.getDate(ACTIONDATE_COL);
	updateCount_      = (int)g.getNumber(UPDATECOUNT_COL);
	version_          = (byte)g.getNumber(VERSION_COL);
	notifiedCount_    = (int)g.getNumber(NOTIFYCOUNT_COL);
	lastNotifiedDate_ = g.getDate(NOTIFYLAST_COL);
	workItemStatus_ 	= g.getText(ITEMSTATUS_COL);
	workItemStatusDate_	= g.getDate(ITEMSTATUSDATE_COL);
	owner_            = new WCWorker(g.getText(OWNERID_COL),(int)g.getNumber(OWNERROLE_COL),g.getText(OWNERFIRST_COL),g.getText(OWNERMIDDLE_COL),g.getText(OWNERLAST_COL),
	g.getText(OWNEREMPNO_COL),g.getText(QID_COL),g.getText(OWNEREMAIL_COL));
	serverId_	        = g.getText(SERVERID_COL);
	createDate_       = g.getDate(CREATEDATE_COL);
	// The description is stored as text and rebuilt into a row by the base descriptionToGRow.
	description_       = descriptionToGRow(g.getText(DESCRIPTION_COL));
    
    lockId_ = g.getText(LOCKID_COL);
    lockDate_ = g.getDate(LOCKDATE_COL);
	persisted_ = true;
    if(requestDate_ == 0)
        informed_ = false;
    else
        informed_ = true;
    if(statusDate_ == 0)
        completed_ = false;
    else
        completed_ = true;
}

/**
 * Records of this type have no data section, so the whole record counts as header.
 */
protected int getDataLen(){
	return 0;
}

protected int getHeaderLen(){
	return headerLen_;
}

protected void setItem(WCWorkItem item)
{
  item_ = item;
}


/**
 * Builds the work item from the owner and work id on first call and caches it for later calls.
 */
public WCWorkItem getItem()
              throws WCWorkFlowException
{
  if (item_ == null)
    item_ = new WCWorkItem(owner_, workId_);

  return item_;
}


protected int getReqNum()
{
  return reqNum_;
}

public String getLockId(){
	return lockId_;
}

public double getLockDate(){
	return lockDate_;
}

protected void incrUpdateCount()
{
  updateCount_++;
}


/**
 * The user id comparison ignores case; a null argument gives false.
 */
public boolean isApprover(String apprUserId)
{
  return assigned_.getUserId().equalsIgnoreCase(apprUserId);
}



public boolean isActive()
{
  return isStatus("ACTV");
}



public boolean isCompleted()
{
  return completed_;
}



/**
 * Looks only at completion and the request code, not at status_.
 */
public boolean isPendingApproval()
{
  return (!completed_ && request_.equals(APPROVAL_REQUEST) );
}



public boolean isRequest(String request)
{
  return request_.equals(request);
}



public boolean isStatus(String status)
{
  return status_.equals(status);
}

public void reassign(String workerId)
		throws WCWorkFlowException{
	reassign(workerId,false);
}

/**
 * Allowed only from "ACTV" or "UNNO", otherwise code 1227. With a copy left behind, a new request
 * is created for the new worker, this one becomes a read-only "COPY" review record and is saved,
 * and the item is reassigned to the new request. Without a copy, this object itself moves to the
 * new worker: its request date is reset and it is handed to the item.
 */
public void reassign(String workerId, boolean fLeaveCopy)
              throws WCWorkFlowException
{
  if (!status_.equals("ACTV") &&
      !status_.equals("UNNO"))
      throw new WCWorkFlowException(status_, 1227);

  if(fLeaveCopy){
    // The new worker takes the current assignee's role, so the central-approver and pool checks on
    // the new request follow the old role's bits.
    WCWorkRequest newReq = new WCWorkRequest(owner_, formType_, workId_, new WCWorker(workerId, assigned_.getRole()), description_, request_);
    request_ = REVIEW_REQUEST;
    access_ = 0;
    status_ = "COPY";
    statusDate_ = WCDate.today();
    if(isPersisted()){
    	// An already stored request is updated in place; otherwise this copy is written as a new
    	// record.
    	updateRecord();
    }else{
      writeRecord();
    }
    getItem().reassign(newReq,fLeaveCopy);
  }else{
    // open must run before assigned_ changes so the current worker's queue is the one opened.
    open(); // the queue of the current worker, where the request is updated and deleted
    assigned_ = new WCWorker(workerId, assigned_.getRole());
    resolve(null);
    requestDate_ = WCDate.now();
    getItem().reassign(this,fLeaveCopy);
  }
}

public void rollupTo(String workerId)
		throws WCWorkFlowException{
	rollupTo(workerId,false);
}
  
/**
 * Reassigns, then mails the owner, the previous assignee and the new assignee using the same five
 * parameters: form description, work id, old name, new name and owner name.
 */
public void rollupTo(String workerId, boolean fLeaveCopy)
              throws WCWorkFlowException
{
  String parms[] = new String[5];
  // Captured before reassign, which can replace assigned_. The mails go to the owner, the previous
  // assignee and the new assignee.
  String fromAddr = assigned_.getEmailAddress();
  String fromName = assigned_.getFullName();
  reassign(workerId,fLeaveCopy);
  // Without a copy, reassign has already replaced assigned_, so this is the new worker.
  WCWorker toWorker = assigned_;
  // With a copy, assigned_ still holds the old worker. A temporary worker is therefore resolved to
  // get the new assignee's name and address, and the finally block restores the old worker even if
  // resolve throws.
  if(fLeaveCopy){
    WCWorker prev = assigned_;
    assigned_ = new WCWorker(workerId, prev.getRole());
    try{
      resolve(null);
      toWorker = assigned_;
    }finally{
      assigned_ = prev;
    }
  }
  parms[0] = getDescription(formType_);
  parms[1] = workId_ ;
  parms[2] = fromName;
  parms[3] = toWorker.getFullName();
  parms[4] = owner_.getFullName();
  WCMailService.send("rollup_owner",owner_.getEmailAddress(),parms,null);
  WCMailService.send("rollup_appr",fromAddr,parms,null);
  WCMailService.send("rollup_altappr",toWorker.getEmailAddress(),parms,null);
}



/**
 * Requires an "ACTV" approval request, otherwise code 1206. The request becomes read-only, "APPR"
 * and completed, the item lock is cleared, and the record is updated. Afterwards the record is
 * either purged or the owner is notified, and the queue is closed even on failure.
 */
protected void approve()
            throws WCWorkFlowException
{   
  try
  {
    if (!status_.equals("ACTV") ||
        !request_.equals(APPROVAL_REQUEST) )
      throw new WCWorkFlowException(this, "approve", status_, 1206);

    access_ = 0;

    	status_ = "APPR";
    
    	completed_ = true;
    
    statusDate_ = WCDate.now();

    getItem().setLockId("");

    updateRecord();

    // A central approver's record is purged only outside a database configuration. In a database
    // configuration nothing more happens for it: it neither gets purged nor takes the notification
    // branch.
    if (isCentralApprover() &&
    	// outside a DB configuration the central approver's request is purged
    	!WC.isDBConfig()
    	){
	      purge();
    }
    else if ( !isCentralApprover() &&
    	      !isExceptionProcessor()
    	    ) {
    // notify the owner of the approval if the form has an approval template
    final String templateName = formType_+"APPR";

        // The owner is notified only when a template named form type plus "APPR" exists. The plain
        // template mail and the log line are sent only when WCWorkMailer.send returns false.
        if(WCMailService.mailTemplateExists(templateName)){
        	if(!WCWorkMailer.send(formType_,templateName, owner_.getEmailAddress(), this)){
		    String parms[] = new String[3];

		    parms[0] = getDescription(formType_);
		    parms[1] = workId_;
		    parms[2] = assigned_.getFullName();
		    WCMailService.send(templateName, owner_.getEmailAddress(), parms);
		    WCLogger.infoLog(this, "Sent approved notification to " + owner_.getFullName());
		}
	  }
   }
  }
  finally
  {
    close();
  }
}



/**
 * Deletes the stored record only when update is true; the queue is closed either way. delete below
 * behaves the same way.
 */
protected void cancel(boolean update)
              throws WCWorkFlowException
{
  try
  {
  	if(update)
      deleteRecord();
  }
  finally
  {
    close();
  }
}



/**
 * Marks the request read-only, "COMP" and completed, and saves it only when fUpdate is set. Error
 * 1051 from the update is swallowed, so the in-memory state stays completed. A central approver's
 * record is purged outside a database configuration.
 */
protected void complete(boolean fUpdate)
	            throws WCWorkFlowException
{
  try
  {
    access_      = 0;
    status_      = "COMP";
    completed_   = true;
    statusDate_  = WCDate.now();

    if(fUpdate ) updateRecord();
    if(isCentralApprover() && !WC.isDBConfig()){
      purge();
    }
  }
  catch(WCWorkFlowException e){
	if(e.getIORC() == 1051)
	    {/* record does not exist; ignore */}
	else
		throw e;
  }
  finally
  {
    close();
  }
}



protected void delete(boolean update)
              throws WCWorkFlowException
{
  try
  {
  	if(update)
   	  deleteRecord();
  }
  finally
  {
    close();
  }
}

protected void inform(boolean previouslyInformed)
		throws WCWorkFlowException{
	inform(previouslyInformed,true);
}

/**
 * A review request becomes a read-only "COPY" dated today; any other request becomes writable and
 * "ACTV". The item's lock id is set to the assigned user's id before the record is saved. A
 * previously informed request is updated, and if the update fails with 1051 it is written instead.
 * A new one is written directly. The reminder mail goes out only when fSendMail is true.
 */
protected void inform(boolean previouslyInformed, boolean fSendMail)
              throws WCWorkFlowException
{
  try
  {
    informed_   = true;
    requestDate_    = WCDate.now();
    if(isRequest(REVIEW_REQUEST)){
      access_        = 0;
      status_        = "COPY";
      statusDate_    = WCDate.today();
    }else{
      access_         = 1;
      status_         = "ACTV";
    }
    getItem().setLockId(assigned_.getUserId());
    if(previouslyInformed)
    	{
    		try{
            	updateRecord(false);
		    }
		    catch(WCWorkFlowException e){
			    // record does not exist yet, so write it instead
			    if(e.getIORC() == 1051)
			        writeRecord();
			    else
			        throw e;
		    }
   	  }
	  else
	      writeRecord();
	    if(fSendMail)
	    	remind();
  }
  finally
  {
    close();
  }
}

/**
 * The record is written before access_ is cleared, so the stored copy keeps the access value it
 * had before this call. No close is done here.
 */
protected void persist()
            throws WCWorkFlowException{

	writeRecord();
	access_ = 0;
	persisted_ = true;
}



/**
 * The request becomes a writable "DRFT". It is written only in a database configuration, but the
 * prepare notice is sent in every case.
 */
protected void prepareFor(WCWorker preparer)
              throws WCWorkFlowException
{
  try
  {
    access_      = 1;
    requestDate_ = WCDate.now();
    status_      = "DRFT";
    statusDate_  = WCDate.now();
    if(WC.isDBConfig())
    {
    	persisted_ = true;
    	writeRecord();
    }
    sendPrepNote(preparer);
  }
  finally
  {
    close();
  }
}



/**
 * The request becomes read-only, informed, "PREP" and completed, and is always written as a new
 * record.
 */
protected void prepared()
            throws WCWorkFlowException
{
  try
  {
    access_      = 0;
    informed_    = true;
    requestDate_ = WCDate.now();
    status_      = "PREP";
    statusDate_  = WCDate.now();
    completed_   = true;

    writeRecord();
  }
  finally
  {
    close();
  }
}



/**
 * lastNotifiedDate_ is updated in memory even when no mail is sent; it is not saved here. No mail
 * goes to central approvers, exception processors or pool ids. Because of short-circuit
 * evaluation, WCWorkMailer is tried only for other workers. The fallback template name is form
 * type plus request code, so form "EXP" with an approval request uses "EXPAPRQ", with the work id
 * attached.
 */
protected void remind()
            throws WCWorkFlowException
{
  lastNotifiedDate_ = WCDate.now();
  if ( !isCentralApprover()    &&
       !isExceptionProcessor() &&
       !isPoolId()  &&
       !WCWorkMailer.send(formType_,formType_+request_, assigned_.getEmailAddress(), this) ) {
      String parms[] = new String[3];

      parms[0] = getDescription(formType_);
      parms[1] = workId_;
      parms[2] = owner_.getFullName();

      WCMailService.send(formType_ + request_,
      assigned_.getEmailAddress(), parms,
      new WCMailAttachment("launch.gux", workId_));

      WCLogger.infoLog(this, "Sent reminder notification to " + assigned_.getFullName());
  }
}



/**
 * An "ACTV" approval request becomes read-only, "REJC" and completed, and its item lock is cleared
 * before the update. A submit request in any status becomes writable "REJC" and is written as a
 * new record without being marked completed. Anything else fails with 1206. A central approver's
 * record is purged after either branch, whatever the configuration.
 */
protected void reject()
            throws WCWorkFlowException
{
  try
  {
    if (status_.equals("ACTV") &&
        request_.equals(APPROVAL_REQUEST) )
    {
      access_ = 0;
      status_ = "REJC";
      statusDate_ = WCDate.now();
      completed_ = true;

      getItem().setLockId("");

      updateRecord();
    }
    else if (request_.equals(SUBMIT_REQUEST) )
    {
      access_ = 1;
      status_ = "REJC";
      statusDate_ = WCDate.now();
      writeRecord();

    }
    else
    throw new WCWorkFlowException(this, "reject", status_, 1206);

    if(isCentralApprover())
       purge();
  }
  finally
  {
    close();
  }
}



/**
 * An unstored request is written once as writable with defaultStatus. A stored request in "REJC"
 * returns to "DRFT" and is updated. Any other stored request is left unchanged, and the queue is
 * closed in every case.
 */
protected void draft(WCWorker preparer, String defaultStatus)
              throws WCWorkFlowException
{
  try
  {
    if (!isPersisted() )
    {
      access_      = 1;
      requestDate_ = WCDate.now();
      status_      = defaultStatus;
      statusDate_  = WCDate.now();
      writeRecord();
    }else if(status_.equals("REJC") ){
	    status_      = "DRFT";
	    statusDate_ = WCDate.now();
        updateRecord();
    }
  }
  finally
  {
    close();
  }
}



/**
 * Only a submit or draft request can be submitted, otherwise code 1206. It becomes read-only,
 * "SUBM", completed and informed under the submit request code. It is saved only in a database
 * configuration: written and marked persisted the first time, updated after that.
 */
protected void submit()
              throws WCWorkFlowException
{
  try
  {
    if (request_.equals(SUBMIT_REQUEST) ||
        request_.equals(DRAFT_REQUEST) )
    {
      access_      = 0;
      request_     = SUBMIT_REQUEST;
      requestDate_ = WCDate.now();
      status_      = "SUBM";
      statusDate_  = WCDate.now();
      completed_   = true;
      informed_    = true;
			if(WC.isDBConfig()){
				if(persisted_){
					updateRecord();
				}else{
					persisted_ = true;
					writeRecord();
				}
      }
    }else{
      throw new WCWorkFlowException(this, "submit", status_, 1206);
    }
  }
  finally
  {
    close();
  }
}



/**
 * Requires an "ACTV" review request; the request then becomes read-only, "REVW" and completed, and
 * is updated.
 */
protected void review()
              throws WCWorkFlowException
{
  try
  {
    if (!isStatus("ACTV") ||
        !request_.equals(REVIEW_REQUEST) )
      throw new WCWorkFlowException(this, "complete", status_, 1206);

    access_      = 0;
    status_      = "REVW";
    statusDate_  = WCDate.now();
    completed_   = true;

    updateRecord();
  }
  finally
  {
    close();
  }
}



/**
 * Fills the assigned worker's name, email, employee number and UID from the directory. This
 * happens only when the worker is unresolved and is neither a central approver nor a pool id. Pool
 * ids instead get their user id as UID and a display name chosen from role bits. An unresolved
 * central approver is left as is.
 */
protected void resolve(WCDirectory dir)
              throws WCWorkFlowException
{
  boolean disconnect = false;

  try
  {
    if (!assigned_.isResolved() &&
        !isCentralApprover()    &&
        !isPoolId()  ) 
    {
      // A directory created here is connected here and disconnected in the finally block; a
      // directory passed in by the caller is left connected.
      if (dir == null)
      {
        dir = WCDirectoryFactory.create();
        dir.connect();
        disconnect = true;
      }

      WCDirEntry entry = dir.read(assigned_.getUserId());

      assigned_.setFirstName(entry.getValue("firstname"));
      assigned_.setLastName(entry.getValue("lastname"));
      assigned_.setMiddleInitial(entry.getValue("middleinit"));
      assigned_.setEmailAddress(entry.getValue("email"));
      assigned_.setEmpNo(entry.getValue("empno"));
			assigned_.setUID(entry.getValue("uid"));
    } else if( isPoolId() ) {
    	assigned_.setUID(assigned_.getUserId());
    	String first = "Group";
    	String last = "Id";
    	// Bit 0x20 is tested before 0x40, so a role with both bits set becomes "Pre Audit Group".
    	// A role with neither bit keeps "Group Id".
    	if ( (assigned_.getRole() & 0x20) != 0) {
    		first = "Pre";
	      	last = "Audit Group";
	      }
	   else if ( (assigned_.getRole() & 0x40) != 0) {
	      	first = "Post";
	      	last = "Audit Group";
	   }
    	 assigned_.setFirstName(first);
    	 assigned_.setLastName(last);
    }
  }
  catch(WCDirException e)
  {
    // Directory failures are rethrown as workflow exceptions carrying the same message.
    throw new WCWorkFlowException(e.getMessage());
  }
  finally
  {
    if (disconnect)
      dir.disconnect();
  }
}



/**
 * Deletes the stored record without closing the queue; callers such as approve, complete and
 * reject close it in their own finally blocks.
 */
protected void purge()
              throws WCWorkFlowException
{
  deleteRecord();
}



public final byte getAccess()
{
  return access_;
}



public final GRow getDescription()
{
  return description_;
}



public final String getWorkId()
{
  return workId_;
}



public final String getRequest()
{
  return request_;
}



public final double getRequestDate()
{
  return requestDate_;
}



public final WCWorker getOwner()
{
  return owner_;
}



public final double getCreateDate()
{
  return createDate_;
}



public final String getFormType()
{
  return formType_;
}



public final WCWorker getAssigned()
{
  return assigned_;
}



/**
 * The result depends on how WCWorker defines equality.
 */
public final boolean isOwner()
{
  return owner_.equals(assigned_);
}



/**
 * Builds a snapshot of this step (dates, action and the assignee's details) using the route
 * indices declared above.
 */
protected final GRow getRouteEntry()
{
  GRow entry = new GRow();

  entry.setDate ( NOTIFIED_DATE, requestDate_);
  entry.setText ( ACTION,         status_);
  entry.setDate ( ACTION_DATE, statusDate_);
  entry.setText ( FIRST,          assigned_.getFirstName());
  entry.setText ( MIDDLE,         assigned_.getMiddleInitial());
  entry.setText ( LAST,           assigned_.getLastName());
  entry.setNumber(ROLE,           assigned_.getRole());
  entry.setText ( EMPID,          assigned_.getUserId());
  entry.setText ( EMPNO,        assigned_.getEmpNo());
  entry.setText ( EMAIL,          assigned_.getEmailAddress());

  return entry;
}



/**
 * Set only by fromGRow; it stays "" for requests that were not loaded from a row.
 */
protected final String getItemStatus()
{
  return workItemStatus_;
}




public final String getStatus()
{
  return status_;
}



public final double getStatusDate()
{
  return statusDate_;
}



public int getUpdateCount()
{
  return updateCount_;
}



final boolean isApproval()
{
  return request_.equals(APPROVAL_REQUEST);
}



final boolean isInformed()
{
  return informed_;
}


public void print()
{
  System.out.println("RecType:"     + RECORD_TYPE);
  System.out.println("WorkId:"      + workId_);
  System.out.println("Status:"      + status_);
  System.out.println("OwnerId:"     + owner_.getUserId());
  System.out.println("CreateDate:"  + createDate_);
}

protected WCWorker getQueueWorker()
{
  return assigned_;
}

/**
 * Stamps the request date with the current time even when informed is false.
 */
protected void setInformed(boolean informed)
{
  informed_    = informed;
  requestDate_ = WCDate.now();
}



protected void setReqNum(int reqNum)
{
  reqNum_ = reqNum;
}


protected void updateStatusWithItemStatus(){
	// only take over the item status once the item is completed or paid
	if(workItemStatus_.equals("COMP") ||
		workItemStatus_.equals("PAID") ){
		status_ = workItemStatus_;
		// The status date is taken from the item too, so the status and its date stay consistent.
		statusDate_ = workItemStatusDate_;
	}
}

// private methods

private void sendPrepNote(WCWorker preparer)
{
  // The assigned worker is notified with no role checks. The fallback template is form type plus
  // "PREPARE", its third parameter is the preparer's name, and the work id is attached.
  if (!WCWorkMailer.send(formType_, formType_+"PREPARE", assigned_.getEmailAddress(), this) )
  {
    String parms[] = new String[3];

    parms[0] = getDescription(formType_);
    parms[1] = workId_;
    parms[2] = preparer.getFullName();

    WCMailService.send(formType_ + "PREPARE",
    assigned_.getEmailAddress(), parms,
    new WCMailAttachment("launch.gux", workId_));

    WCLogger.infoLog(this, "Sent prepare form notification to " + assigned_.getFullName());
  }
}


/**
 * Returns true only for one of the five request codes; null gives false.
 */
private boolean validRequest(String request)
{
  boolean     valid = false;
  if (request != null)
  {
    for (int i=0; i<REQUEST_TYPES.length; i++)
    {
      if (request.equals(REQUEST_TYPES[i]))
        valid = true;
    }
  }
  return valid;
}



/**
 * Any failure to load the form definition falls back to the raw form type, so notifications still
 * have a description.
 */
private String getDescription(String formType)
{
  String desc;

  try
  {
    WCWorkForm form = WCWorkFlowService.getFormDef(formType);
    desc = form.getDescription();
  }
  catch(Exception e)
  {
    desc = formType;
  }

  return desc;
}



/**
 * True when either of two role bits is set on the assigned worker.
 */
private boolean isCentralApprover()
{
  return ((assigned_.getRole() & 0x100) != 0) ||
         ((assigned_.getRole() & 0x800) != 0);
}

/**
 * Both the role bit and WCUser's own pool check must agree.
 */
private boolean isPoolId()
{
  return ((assigned_.getRole() & 0x20000) != 0) && WCUser.isPoolId(assigned_.getUserId() );
}
private boolean isExceptionProcessor()
{
  return ((assigned_.getRole() & 0x20) != 0);
}

/**
 * Expects the queue to have been opened first, as the loading constructor does. File queues return
 * raw bytes that are parsed by fromBytes; any other queue returns a row for fromGRow.
 */
private void recreate()
              throws WCWorkFlowException
{
  if(workQueue_ instanceof WCWorkFile){
    byte buf[] = workQueue_.loadBytes(workId_);
    fromBytes(buf);
  }else{
    GRow entry = workQueue_.loadGRow(this, workId_);
    fromGRow(entry);
  }
}

}
