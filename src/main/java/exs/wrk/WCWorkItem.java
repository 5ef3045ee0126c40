package exs.wrk;

import java.sql.Types;

import exc.client.WCBase64;
import exc.client.WCVector;
import exc.client.WCWorker;
import exc.com.GData;
import exc.com.GRow;
import exc.com.WCBufferException;
import exc.com.WCBufferedStream;
import exc.com.WCDate;
import exc.com.WCUtil;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBLoad;
import exs.dir.WCDirEntry;
import exs.dir.WCDirException;
import exs.dir.WCDirectory;
import exs.dir.WCDirectoryFactory;
import exs.serv.WC;
import exs.serv.WCCompanyFactory;
import exs.serv.WCMailAttachment;
import exs.serv.WCMailService;
import exs.serv.WCSequence;
import exs.serv.WCSequenceException;
import exs.serv.WCSequenceFactory;
import exs.serv.WCServerException;
import exs.serv.WCServerIdFactory;

/**
 * Encapsulates the base work item, including its associated 
 * data and <code>WCWorkRequest</code> data.
 */
public class WCWorkItem extends WCWorkRecord {

	/**
	 * Each entry gives the SQL type of the column at the same index. The order must match the
	 * *_COL constants below, which run from 0 to 21.
	 */
	public static final int[] COL_TYPES = { /* column types */
		  Types.CHAR,				 		/* 0 */
		  Types.INTEGER,	 				/* 1 */
		  Types.VARCHAR,			     	/* 2 */
		  Types.CHAR,					 	/* 3 */
		  Types.CHAR,					 	/* 4 */
		  Types.CHAR,					 	/* 5 */
		  Types.DATE,					 	/* 6 */
		  Types.DATE,					 	/* 7 */
		  Types.INTEGER,				 	/* 8 */
		  Types.INTEGER,				 	/* 9 */
		  Types.VARCHAR,			     	/*10 */
		  Types.DATE,					 	/*11 */
		  Types.VARCHAR,				 	/*12 */
		  Types.VARCHAR,				 	/*13 */
		  Types.VARCHAR,				 	/*14 */
		  Types.CHAR,					 	/*15 */
		  Types.VARCHAR,				 	/*16 */
		  Types.VARCHAR,				 	/*17 */
		  Types.INTEGER,				 	/*18 */
		  Types.VARCHAR,				 	/*19 */
		  Types.LONGVARBINARY,	            /*20 */
		  Types.VARCHAR 				 	/*21 */
	};

	/**
	 * These indexes address both COL_TYPES and the GRow built by toGRow() and read by fromGRow().
	 * Changing one means changing all three.
	 */
	public static final int QID_COL 			= 0;
	public static final int COMPID_COL 			= 1;
	public static final int RPTKEY_COL 			= 2;
	public static final int RPTTYPE_COL 		= 3;
	public static final int RW_COL 		    	= 4;
	public static final int STATUS_COL 			= 5;
	public static final int STATUSDATE_COL 		= 6;
	public static final int CREATEDATE_COL 		= 7;
	public static final int UPDATECOUNT_COL 	= 8;
	public static final int VERSION_COL 		= 9;
	public static final int LOCKID_COL 			=10;
	public static final int LOCKDATE_COL 		=11;
	public static final int OWNERID_COL 		=12;
	public static final int OWNEREMPNO_COL 		=13;
	public static final int OWNERFIRST_COL 		=14;
	public static final int OWNERMIDDLE_COL 	=15;
	public static final int OWNERLAST_COL 		=16;
	public static final int OWNEREMAIL_COL 		=17;
	public static final int OWNERROLE_COL 		=18;
	public static final int DESCRIPTION_COL    	=19;
	public static final int DATA_COL 			=20;
	public static final int SERVERID_COL       	=21;

	/**
	  * Return the index of the item id column.
	  */
	public static final int WORKID   = 0;

	/**
	  * Return the index of the item status column.
	  */
	public static final int STATUS   = 1;

	/** 
	 * Return the index of the description column.
	 */
	public static final int DESCRIPTION = 2;
	/**
	  * Return the index of the first name column.
	  */
	public static final int FIRST = 3;
	/**
	  * Return the index of the middle initial column.
	  */
	public static final int MIDDLE = 4;
	/**
	  * Return the index of the last name column.
	  */
	public static final int LAST = 5;

	/**
	  * Return the index of the route list column.
	  */
	public static final int ROUTELIST = 6;

	/**
	 * Return the type identifier of this record.
	 */
	public static final String RECORD_TYPE = "ITEM";

	/**
	 * Written by toBytes() and toGRow() in place of version_.
	 */
	private static final byte VERSION = 1;		/* work item version */

	private String 	   workId_;
	private String 	   formType_;			/* form id for this item */
	private byte	   version_;			/* structure version */
	private byte	   access_;				/* read/write access */
	private String	   status_;
	private double	   statusDate_;
	private double	   createDate_;			/* date created */
	private int 	   updateCount_;		/* #times updated */
	private GRow       description_;		/* workitem description */
	private byte[]	   data_;				/* item data */
	private String 	   lockWorkerId_;		/* workitem lock worker id */
	private double     lockDate_;			/* workitem lock date */

	private WCWorkRequestMgr 	requestMgr_;	/* associated request mgr */
	private WCWorker            owner_ = null;	/* workitem owner info */
	private boolean             fNewWorkItem;	/* true if this is a new item */
				   			   					/* (i.e, it hasn't been saved yet) */
	private int        headerLen_;				/* byte length in header */
	private int        dataLen_;				/* byte length of data */
	private int        companyId_;			/* company identifier */
	private String     serverId_;			/* server identifier */

    /**
	 * This constructor is used to by a business service 
	 * as a parameter to many of the other <code>WCWorkItem</code> 
	 * interfaces. The constructor should be used to create an empty 
	 * object or "envelope" for input and output parameters.
	 */
	public WCWorkItem() {
		super(RECORD_TYPE);
	}

	/**
	 * This constructor is used to create a new work item.
	 * @param owner	The item owner.
	 * @param formType The form identifier.
	 * @param description The item description.
	 * @param data The item data.
	 * @exception WCWorkFlowException Work flow exception.
	 */
	public WCWorkItem(WCWorker owner, String formType, 
		GRow description, byte[] data) throws WCWorkFlowException {
		super(RECORD_TYPE);

		// validate parameters
		double now = WCDate.now();

		if (owner == null)
			throw new WCWorkFlowException(this, "constructor", "owner", 
				100);

		if (!WCWorkFlowService.isValidForm(formType)) 
			throw new WCWorkFlowException(this, "constructor", formType, 
				1212);

		if (formType == null)
			throw new WCWorkFlowException(this, "constructor", "formType", 
				100);

		if (description == null)
			throw new WCWorkFlowException(this, "constructor", "description", 
				100);

		if (data == null)
			throw new WCWorkFlowException(this, "constructor", "data", 
				100);

		fNewWorkItem = true;

		// The id is drawn only after all arguments pass validation. formType_ is not yet set here,
		// so the type is passed in.
		nextWorkId(formType); 			// assign new work id
		owner_ = owner;		  			// get work item owner
		formType_ = formType;			// set the form type
		status_ = "DRFT";
		access_ = 1;					// allow owner to read/write
		statusDate_ = now;				// set the status date
		createDate_ = now;	   			// set the create date
		description_ = description;		// set the work item description
		data_ = data;		   			// set the supplied work item data
		lockWorkerId_ = "";				// set the lock worker id
		lockDate_ = 0;	      			// set the lock date
		updateCount_= 0; 	  			// set the total number of updates
		// Which request manager is used depends on whether a database is configured.
		if (WC.isDBConfig()) // create request mgr (depending on db configured or not)
			requestMgr_ = new WCWorkRequestMgrDB(this); 
		else 
			requestMgr_ = new WCWorkRequestMgr(this);

		try {
			// The company id comes from the context of the calling thread. Server lookup failures
			// are rethrown with only their message.
			companyId_ = (WCCompanyFactory.instance().get(Thread.currentThread()).getId());
			serverId_ = WCServerIdFactory.getServerId();
		} catch(WCServerException e) {
			throw new WCWorkFlowException(e.getMessage());
		}
	}

	/**
 	* This constructor is used to load the <code>WCWorkItem</code>
 	* object with the previously submitted work item.
 	* @param userid	The owner user id.
 	* @param workId The item id.
	* @exception WCWorkFlowException Work flow exception.
 	*/
	public WCWorkItem(String userid, String workId) 
			throws WCWorkFlowException {

		// Unlike the other loading constructor, this one checks neither argument. The owner is
		// given role 1 and filled from the directory before loading.
		fNewWorkItem = false;
		owner_ = new WCWorker(userid, 1);
		setOwnerInfo();
		workId_ = workId;
		open(); 						// open the workitem queue
		recreate(); 					// recreate the workitem
	}

	/**
 	* This constructor is used to load the <code>WCWorkItem</code>
 	* object with the previously submitted work item for the
	* supplied <code>WCWorker</code> object.
 	* @param owner	The owner.
 	* @param workId The item id.
	* @exception WCWorkFlowException Work flow exception.
 	*/
	public WCWorkItem(WCWorker owner, String workId) 
			throws WCWorkFlowException {

		if (owner == null)
			throw new WCWorkFlowException(this, "constructor", "owner", 
				100);

		if (workId == null)
			throw new WCWorkFlowException(this, "constructor", "workId", 
				100);

		// recreate the work item
		fNewWorkItem = false;
		owner_ = owner;

		// The directory is read only when the owner is not already resolved.
		if (!owner_.isResolved()) setOwnerInfo();
		workId_ = workId;

		// open() comes before recreate(), because recreate() reads workQueue_.
		open(); 						// open the workitem queue
		recreate(); 					// recreate the workitem
	}

	/**
 	* Loads the work item header information from the supplied stream.
 	* @param stream The input stream.
	* @exception WCWorkFlowException The work flow exception.
	*/
	private void headerFromStream(WCBufferedStream stream) 
			throws WCWorkFlowException {

		try {
			// Byte layout, which must mirror toBytes() field for field: a 4-byte record type, a
			// 12-byte work id, 1 version byte, a 3-byte form type, 1 access byte, a 4-byte status,
			// two doubles, the owner, the lock id string, the lock date, the update count, the
			// description and the request manager. The fixed widths only hold for a 3-character
			// form type and a 4-character status.
			byte[] rectype = stream.unbuffer(RECORD_TYPE_LEN);
			if (!isType(RECORD_TYPE, rectype))
				throw new WCWorkFlowException(
					workId_, 1220);

			workId_ = new String(stream.unbuffer(WORKID_LEN));
			version_ = stream.unbuffer();
			formType_ = new String(stream.unbuffer(FORM_TYPE_LEN));
			access_ = stream.unbuffer();
			status_ = new String(stream.unbuffer(STATUS_LEN));
			statusDate_ = stream.unbufferDouble();
			createDate_ = stream.unbufferDouble();
			owner_ = new WCWorker(stream);
			lockWorkerId_ = stream.unbufferString();
			lockDate_ = stream.unbufferDouble();
			updateCount_ = stream.unbufferInt();
			description_ = new GRow(stream);
			// A manager read from a stream is always the plain WCWorkRequestMgr, even under a DB
			// configuration, so getRequestMgr() will not build the DB variant for such an item.
			requestMgr_ = new WCWorkRequestMgr(this, stream);
		} catch (WCBufferException e) {
			throw new WCWorkFlowException(this, "headerFromStream", 
				e.getMessage(), 1205);
		}
	}

	/**
 	* Loads the work item header information from the supplied 
	* byte array.
 	* @param b The input byte array.
	* @exception WCWorkFlowException The work flow exception.
	*/
	protected void headerFromBytes(byte[] b) throws WCWorkFlowException {
		WCBufferedStream stream = new WCBufferedStream();
		stream.setBuffer(b);
		headerFromStream(stream);
	}

	/** 
	 * Loads the work item information from the 
	 * supplied byte array.
	 * @param b	The byte array.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	public void fromBytes(byte[] b) throws WCWorkFlowException {
		WCBufferedStream stream = new WCBufferedStream();
		stream.setBuffer(b);
		try {
			headerFromStream(stream);
			int len = stream.unbufferInt(); // get data length
			data_ = stream.unbuffer(len);	// get data
		} catch (WCBufferException e) {
			throw new WCWorkFlowException(this, "fromBytes", e.getMessage(), 
				1205);
		} catch (Exception e) {
			throw new WCWorkFlowException(this, "fromBytes", e.getMessage(), 
				1205);
		}
	}

	/** 
	 * Converts the work item to a byte array.
	 * @return  The work item byte array.
	 */
	public byte[] toBytes() {

		WCBufferedStream stream = new WCBufferedStream(32*1024);
		stream.buffer(RECORD_TYPE.getBytes());
		stream.buffer(workId_.getBytes());
		// The constant VERSION is written, not version_, so saving an item loaded with another
		// version restamps it.
		stream.buffer(VERSION);
		stream.buffer(formType_.getBytes());
		stream.buffer(access_);
		stream.buffer(status_.getBytes());
		stream.bufferDouble(statusDate_);
		stream.bufferDouble(createDate_);
		stream.buffer(owner_.toStream().toBytes());
		stream.bufferString(lockWorkerId_);
		stream.bufferDouble(lockDate_);
		stream.bufferInt(updateCount_);
		stream.buffer(description_.toStream().toBytes());
		stream.buffer(requestMgr_.toStream().toBytes());

		// headerLen_ covers everything before the data length prefix. dataLen_ counts the prefix
		// plus the data, so 100 data bytes give 100 plus the width of the int. Both stay 0 until
		// toBytes() has run.
		headerLen_ = stream.size();

		if (data_ != null) {
			stream.bufferInt(data_.length); // set data length
			stream.buffer(data_);	   		// append binary data
		} else {
			// A null data_ is stored as length 0, so a reloaded item cannot tell null data from
			// empty data.
			int datalen = 0;
			stream.bufferInt(datalen); // set zero data length
		}

		dataLen_ = stream.size() - headerLen_;
		return stream.toBytes();
	}

	/**
	 * Returns the data buffer column types.
	 */
	protected int[] getColTypes() {
		return COL_TYPES;
	}

	/**
	 * Loads the work item from a <code>GRow</code>.
	 * @param row The row.
	 */
	protected void fromGRow(GRow row) {
		// The argument order is fixed by the WCWorker constructor. The queue id column goes in the
		// seventh position.
		owner_ = new WCWorker(
						row.getText(OWNERID_COL),
						(int)row.getNumber(OWNERROLE_COL),
						row.getText(OWNERFIRST_COL),
						row.getText(OWNERMIDDLE_COL),
						row.getText(OWNERLAST_COL),
						row.getText(OWNEREMPNO_COL), 
						row.getText(QID_COL),
						row.getText(OWNEREMAIL_COL))
						;
		companyId_ = (int)row.getNumber(COMPID_COL);
		workId_ =row.getText(RPTKEY_COL);
		formType_ = row.getText(RPTTYPE_COL);
		// Only "R" means read-only (0). Any other text gives read/write (1), the reverse of
		// toGRow().
		access_ = row.getText(RW_COL).equals("R")?
			(byte) 0:  (byte) 1;

		status_ = row.getText(STATUS_COL);
		statusDate_ = row.getDate(STATUSDATE_COL);
		createDate_ = row.getDate(CREATEDATE_COL);
		updateCount_ = (int)row.getNumber(UPDATECOUNT_COL);
		// The number is narrowed to int and then to byte.
		version_ = (byte)(int)row.getNumber(VERSION_COL);
		lockWorkerId_ = row.getText(LOCKID_COL); 
		lockDate_ = row.getDate(LOCKDATE_COL);

		// convert work item description 
		description_ = descriptionToGRow(row.getText(DESCRIPTION_COL));
		data_ = row.getBytes(DATA_COL);
		serverId_ = row.getText(SERVERID_COL);

	}

	/** 
	 * Creates a <code>GRow</code> representing the method 
	 * parameters.
	 * @return The row of method parameters.
	 */
	protected GRow toGRow() {
		GRow row = new GRow();
		row.setText(QID_COL, owner_.getUID()); // set Qid
		row.defineNumber(COMPID_COL, companyId_, 0);
		row.setText(RPTKEY_COL, workId_);
		row.setText(RPTTYPE_COL, formType_);
		row.setText(RW_COL, access_ == 0? "R":  "W");
		row.setText(STATUS_COL, status_);
		row.setDate(STATUSDATE_COL, statusDate_);
		row.setDate(CREATEDATE_COL, createDate_);
		row.setNumber(UPDATECOUNT_COL, updateCount_);
		row.setNumber(VERSION_COL, VERSION);
		row.setText(LOCKID_COL, lockWorkerId_);
		row.setDate(LOCKDATE_COL, lockDate_);
		// The user id is stored upper-cased, and fromGRow() reads it back as stored, so a round
		// trip yields the upper-case id.
		row.setText(OWNERID_COL, owner_.getUserId().toUpperCase());
		row.setText(OWNEREMPNO_COL, owner_.getEmpNo());
		row.setText(OWNERFIRST_COL, owner_.getFirstName());
		row.setText(OWNERMIDDLE_COL, owner_.getMiddleInitial());
		row.setText(OWNERLAST_COL, owner_.getLastName());
		row.setText(OWNEREMAIL_COL, owner_.getEmailAddress());
		row.setNumber(OWNERROLE_COL, owner_.getRole());

	    // convert work item description to a Base64 encoded string, 
		// since it may contain special chars
		row.setText(DESCRIPTION_COL, new String(WCBase64.encode(
			description_.toStream().toBytes())));

		row.setBytes(DATA_COL, data_);
		row.setText(SERVERID_COL, serverId_);
		return row;
	}

	/**
	 * Applies the supplied filter set to the work item 
	 * and returns the results.
	 * @param filterSet The set of filters to apply.
	 */
	public boolean filter(WCWorkFilterSet filterSet) {
		// if filter set is null, include all
		if (filterSet == null) return true;

		WCVector filters = filterSet.getFilters();
		if (filters.size() == 0) return true;
		boolean matches = false;
		// apply each filter to the attributes of the work item
		for (int i = 0; i < filters.size() && !matches; i++) {
			WCWorkFilter f = (WCWorkFilter)filters.elementAt(i);
			if (f == null) continue;
			switch (f.getAttribute()) {
			// Attribute 1 compares the work id, 2 the status and 3 the owner's user id.
			case WCWorkFilter.WORKID:
				matches = compare(workId_, f.getValue(), f.getComparator());
				break;
			case WCWorkFilter.STATUS:
				matches = compare(status_, f.getValue(), f.getComparator());
				break;
			case WCWorkFilter.OWNER:
				matches = compare(owner_.getUserId(), f.getValue(), 
					f.getComparator());
				break;
			default:
				matches = false;
				break;

			}
		}
		return matches; // return results
	}

	/** 
	 * Returns the work item access right.
	 * @return The access, read only (0) or read/write (1).
	 */
	public final byte getAccess() {
		return access_;
	}

	/** 
	 * Returns the work item owner object.
	 * @return The owner object.
	 */
	public final WCWorker getOwner() {
		return owner_;
	}

	/** 
	 * Returns the date when the work item was created.
	 * @return The create date.
	 */
	public final double getCreateDate() {
		return createDate_;
	}

	/** 
	 * Returns the work item stored data.
	 * @return The data.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	public final byte[] getData() throws WCWorkFlowException {
		return data_;
	}

	/** 
	 * Returns the byte length of the work item data.
	 * @return The data length.
	 */
	protected int getDataLen() {
		return dataLen_;
	}

	/**
	 * Returns a <code>GRow</code> containing a description of the work item. 
	 * @return The work item description.
	 */
	public final GRow getDescription() {
		return description_;
	}

	/**
	 * Returns the work item form type. 
	 */
	public final String getFormType() {
		return formType_;
	}

	/**
	 * Returns the number of bytes representing the work item 
	 * header information.
	 * @return The header length.
	 */
	protected int getHeaderLen() {
		return headerLen_;
	}

	/** 
	 * Returns the work flow's last rejecter.
	 * @return The last rejecter.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	public final WCWorker getLastRejecter() 
			throws WCWorkFlowException {

		WCWorkRequest req = getRequestMgr().getLastRejecter();
		WCWorker worker;

		// With no rejecter, a placeholder worker with an empty id and role 2 is returned.
		if (req != null)
			worker = req.getAssigned();
		else 
			worker = new WCWorker("", 2);
		return worker; 
	}

	/** 
	 * Returns the next item approver in the item approval route.
	 * @return The next approver.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	public final WCWorker getNextApprover() 
			throws WCWorkFlowException {

		return getRequestMgr().getNextWorker("APRQ");
	}

	/** 
	 * Returns the active work flow request.
	 * @return The active request.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	public final WCWorkRequest getActiveRequest() 
			throws WCWorkFlowException {

		return getRequestMgr().getActiveRequest();
	}

	/** 
	 * Returns the work flow's request manager.
	 * @return The request manager.
	 */
	public final WCWorkRequestMgr getRequestMgr() 
			throws WCWorkFlowException {

		// The manager is built lazily. Under a DB configuration the queue is opened and the cast
		// assumes it is a WCWorkDB, and the route list is loaded for this work id.
		if (requestMgr_ == null) {
			if (WC.isDBConfig()) {
				open();
				WCWorkDB workDB = (WCWorkDB)workQueue_;
				requestMgr_ = new WCWorkRequestMgrDB(this, 
					workDB.getRouteList(workId_)); 
			} else {
				requestMgr_ = new WCWorkRequestMgr(this);
			}
		}
			
		return requestMgr_;
	}

	/** 
	 * Returns the work item status.
	 * @return The status string.
	 */
	public final String getStatus() {
		return status_;
	}

	/** 
	 * Returns the total number of work item approvers. 
	 * @return The approver count.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	public int getApproverCount() throws WCWorkFlowException {
		return getRequestMgr().getRoutingCount(2);
	}

	/** 
	 * Builds a routing status row holding the work id, status,
	 * description, owner first name, middle initial and last name,
	 * and the route list.
	 * @return The routing status as a GRow.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	public GRow getRoutingStatus() throws WCWorkFlowException {
	    GRow stat = new GRow();

		// get header info
		stat.setText(WORKID, workId_);
		stat.setText(STATUS, status_);

		stat.setRow(DESCRIPTION, description_);

		stat.setText(FIRST, owner_.getFirstName());
		stat.setText(MIDDLE,owner_.getMiddleInitial());
		stat.setText(LAST, owner_.getLastName());


		// add routing status	
		GRow routeList = new GRow();
		stat.setRow(ROUTELIST, getRequestMgr().getRouteList(routeList));
		return(stat);

	}

	/**
 	* Builds a complete routing status string object.
	* @return The complete routing status as a GRow.
	* @throws WCWorkFlowException
 	*/
	public GRow getRoutingStatusAll() throws WCWorkFlowException {
	    GRow stat = new GRow();

		// get header info
		stat.setText(WORKID, workId_);
		stat.setText(STATUS, status_);

		stat.setRow(DESCRIPTION, description_);

		stat.setText(FIRST, owner_.getFirstName());
		stat.setText(MIDDLE,owner_.getMiddleInitial());
		stat.setText(LAST, owner_.getLastName());

		// add all approvers and reviewers
		GRow routeList = new GRow();
		stat.setRow(ROUTELIST, getRequestMgr().getRouteListAll(routeList));
		return(stat);

	}

	/** 
	 * Returns the most recent submission request for the work flow.
	 * @return The work flow request for the submitter.
	 * @throws WCWorkFlowException
	 */
	public final WCWorkRequest getSubmitter() 
			throws WCWorkFlowException {
		return getRequestMgr().getLastSubmitRequest();
	}

	/** 
	 * Returns the total number of updates to the item.
	 * @return The update count.
	 */
	public int getUpdateCount() {
		return updateCount_;
	}

	/** 
	 * Returns the work item identifier.
	 * @return The work item id.
	 */
	public String getWorkId() {
		return workId_;
	}

	/** 
	 * Returns true if the work item status is active.
	 * @return True if the item is active, false otherwise.
	 */
	public final boolean isActive() {
		return status_.equals("ACTV");
	}

	/**
	 * Returns true if the work item matches the 
	 * supplied status.
	 * @return True if the item status equals the supplied
	 * status.
	 */
	public final boolean isStatus(String status) {
		return status_.equals(status);
	}

	/** 
	 * Adds a new approval request to the work request manager.   
	 * @param assignedWorker The worker to assign the new request to.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	public void addApprovalRequest(WCWorker assignedWorker) 
			throws WCWorkFlowException {

		// An owner may not approve or review their own item (error 1222).
		checkOwner(assignedWorker);
		WCWorkRequest req = new WCWorkRequest(owner_, formType_,
								workId_, assignedWorker, description_,
								"APRQ");
		getRequestMgr().add(req);
	}

	/** 
	 * Adds a new review request to the work request manager.
	 * @param assignedWorker The worker to assign the new request to.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	public void addReviewRequest(WCWorker assignedWorker) 
			throws WCWorkFlowException {

		checkOwner(assignedWorker);
		WCWorkRequest req = new WCWorkRequest(owner_, formType_,
								workId_, assignedWorker, description_,
								"RERQ");
		getRequestMgr().add(req);
	}

	/** 
	 * Inserts additional work flow approval requests at the next
	 * item to be processed.
	 * @param assignedWorkers The set of workers for the additional requests.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	public void insertApprovalRequests(WCWorker[] assignedWorkers) 
			throws WCWorkFlowException {
		// Every worker is checked before insert() runs, so one bad worker means none are inserted.
		WCWorkRequest[] reqs = new WCWorkRequest[assignedWorkers.length];

		for (int i = 0; i < reqs.length; i++) {
			checkOwner(assignedWorkers[i]);
			reqs[i] = new WCWorkRequest(owner_, formType_,
					workId_, assignedWorkers[i], description_,
					"APRQ");
		}
		getRequestMgr().insert(reqs);
	}

	/** 
	 * Approves the work flow.
	 * @param request The approval request.
	 * @param data    The new work flow data.
	 * @return The work flow request.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	public WCWorkRequest approve(WCWorkRequest request, byte[] data) 
			throws WCWorkFlowException {

		// New data is taken only when the request has write access. Otherwise it is dropped
		// without an error.
		if (data != null)
			if (request.getAccess() == 1)  
				data_ = data;

		// if we have only one request pending...
		if (getRequestMgr().getPendingApprovalCount() == 1) {

			// ...approve or add the final approval request
			WCWorkForm formDef = 
				WCWorkFlowService.getFormDef(formType_);
			// On the last pending approval, the status becomes COMP only if this request belongs
			// to the form's final approver. Otherwise a final-approver request with role 2048 is
			// added before the current request is approved, so the route does not end here.
			if (request.isApprover(formDef.getFinalApprover())) {
				setStatus("COMP");
			} else {
				WCWorker frm = new WCWorker(
							formDef.getFinalApprover(), 2048);
				frm.setFirstName(formDef.getFinalApproverDesc());
				frm.setEmpNo(" ");
				frm.setUID(formDef.getFinalApprover());
				addApprovalRequest(frm);
				WCWorkFlowService.tell(formDef.getFinalApprover().toLowerCase());
			}

		} // end if

		request = getRequestMgr().approve(request);
		updateRecord();
		if (isStatus("COMP")) load(request);
		return request;
	}

	/** 
	 * Cancels the work flow.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	public void cancel(WCWorker approver) throws WCWorkFlowException {

		// Completed or paid items cannot be canceled (error 1216).
		if (isStatus("COMP") 
			|| isStatus("PAID")) {
			throw new WCWorkFlowException(
				this, "cancel", workId_, 1216);
		} else {
			// Write access is restored so the owner can edit the canceled item.
			access_ = 1;
			setStatus("CANC");				// set status to canceled
			getRequestMgr().cancel();	    // cancel requests
			updateRecord();					// update the work item
			// The accumulator entry is keyed by the canceling approver's user id, not the owner's.
			WCWorkAccumSet accum = 			// delete the workflow from the accumulator
				new WCWorkAccumSet(approver.getUserId());
			accum.delete(workId_);
		}
	}

	/** 
	 * Completes the work flow and its associated workflow requests.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	public void complete() throws WCWorkFlowException {
		access_ = 0;
		setStatus("COMP");					// set status to complete
		getRequestMgr().complete();			// complete requests
		updateRecord();						// update the workitem
		load(null);
	}

	/**
	 * Loads the completed item's form data into the reporting tables through
	 * the loader of its form definition (WRD_APPR_DBCLASS).
	 * @param request The completing request, or null.
	 */
	private void load(WCWorkRequest request) throws WCWorkFlowException {
		WCWorkForm form = WCWorkFlowService.getFormDef(formType_);
		WCDBLoad loader = form.getDBFormatter();
		WCDBConnection conn = null;
		try {
			conn = form.getDBConnection();
			GData data = new GData();
			data.setData(data_);
			synchronized (loader) {
				loader.load(conn, request, data);
			}
		} catch (WCDBException e) {
			throw new WCWorkFlowException(this, "load", e.getMessage(), e.getResultCode());
		} finally {
			WCDBConnFactory.disconnect(conn);
		}
	}

	/** 
	 * Marks the work flow as paid.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	public void paid() throws WCWorkFlowException {
		access_ = 0;
		setStatus("PAID");					// set status as paid	
		updateRecord();						// update the workitem
	}

	/** 
	 * Deletes the work flow and its associated workflow requests.
	 * by setting the status to deleted.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	public void delete()  throws WCWorkFlowException {
		// only delete workflows that are in pending state
		if (!isStatus("COMP") &&
			!isStatus("PAID")) {

			// delete the workflow from the accumulator
			WCWorkAccumSet accum = new WCWorkAccumSet(owner_.getUserId());
			accum.delete(workId_);
		}
		getRequestMgr().delete();			// delete requests
		setStatus("DELT");					// set status as deleted
		updateRecord();						// update the work item
	}

	/** 
	 * Passes a review request to the request manager and
	 * updates the work item.
	 * @param request The review request.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	public void review(WCWorkRequest request) 
			throws WCWorkFlowException {

		getRequestMgr().review(request);
		updateRecord();
	}

	/** 
	 * Assigns a copy of the work flow to a creator so it
	 * can be completed (submitted again).
	 * @param prepfor The work flow creator.
	 * @param prepby  The worker preparing the work flow, (this worker)
	 * @exception WCWorkFlowException The work flow exception.
	 */
	public void prepare(WCWorker prepfor, WCWorker prepby) 
			throws WCWorkFlowException {

		if (prepfor.equals(owner_)) {
			setOwnerInfo();
			setStatus("DRFT");
			writeRecord();
			getRequestMgr().prepare(this, prepby);
		} else {
			// This constructor draws a fresh id from the sequence, and setWorkId() then replaces
			// it with this item's id. The old record is deleted before the new item writes itself.
			// The recursive prepare() takes the first branch, because the new item's owner is
			// prepfor.
			WCWorkItem prepItem = 
				new WCWorkItem(prepfor, formType_, description_, data_);
			prepItem.setWorkId(workId_);
			deleteRecord();
			prepItem.prepare(prepfor, prepby);
		}
	}

	/** 
	 * Rejects the work flow and its associated approval 
	 * requests. The creator of the work flow is notified 
	 * of the rejection.
	 * @param request The approval request.
	 * @param data    The new workflow data.
	 * @return The work flow request.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	public WCWorkRequest reject(WCWorkRequest request, byte[] data) 
			throws WCWorkFlowException {

		if (data != null) {
			if (request.getAccess() == 1)
				data_ = data;
		}

		// only set write access for item
		access_ = 1;
		setStatus("REJC");						// set status as rejected
		// reject request and notify owners of rejection
		request = getRequestMgr().reject(request);
		updateRecord();							// update workitem
		sendRejectNote(); 						// notify creator
		// delete the workflow from the accumulator
		WCWorkAccumSet accum = new WCWorkAccumSet(owner_.getUserId());
		accum.delete(workId_);
		return request;
	}

	/** 
	 * Rejects the work flow and its associated approval requests.
	 * and assigns it back to an approver for evaluation. 
	 * @param request The approval request.
	 * @param data    The new data.
	 * @param worker  The worker to assign the request to.
	 * @return The work flow request.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	public WCWorkRequest rejectTo(WCWorkRequest request, 
		byte[] data, WCWorker worker) throws WCWorkFlowException {

		// Rejecting to the owner is a plain reject, with its status change and notice.
		if (worker.equals(owner_)) {
			return reject(request, data);
		}

		if (data != null)
			if (request.getAccess() == 1)
				data_ = data;
 
		// reject request and notify owners of new assignment
		request = getRequestMgr().rejectTo(request, worker);
		// update workitem
		updateRecord();
		// notify the sending worker
		sendReturnToNote(worker.getUserId());

		return request;
	}

	/** 
	 * Sends the return to notification to the work item owner. 
	 * @param userid The user id of the new worker.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	protected void sendReturnToNote(String userid) throws WCWorkFlowException {
		// Mail parameters: the form description, the work id, and the full name of the last
		// processed worker (empty if there is none).
		String[] parms = new String[3];
		parms[0] = getDescription(formType_);
		parms[1] = workId_;
		WCWorkRequest lastWorker = getRequestMgr().getLastProcessedRequest();
		if (lastWorker != null)
			parms[2] = lastWorker.getAssigned().getFullName();
		else 
			parms[2] = "";
	
		// fall back to the mail service if the work mailer did not send
		if (!WCWorkMailer.send(formType_, 
			formType_ + "RETURNTO", owner_.getEmailAddress(), this))
			WCMailService.send(formType_ + "RETURNTO", 
				owner_.getEmailAddress(), 
				parms, new WCMailAttachment("launch.gux", workId_));
	}

	/** 
	 * Posts a reminder via notification to a work item owner 
	 * to not forget an outstanding work item.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	public void remind() throws WCWorkFlowException {
		getRequestMgr().remind();
	}

	/** 
	 * Saves the work flow and associated work flow requests.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	public void save() throws WCWorkFlowException {
		
		if (fNewWorkItem) {
			setOwnerInfo();
			// A new item is inserted before its draft requests are saved. An existing item saves
			// its requests first and is then updated.
			writeRecord();								// do insert for new item
			getRequestMgr().saveDraft(this);			// save any draft reqs
		} else {
			// The status is changed directly rather than through setStatus(), so statusDate_ keeps
			// the date of the reject or delete.
			if (status_.equals("REJC") ||				// if rejected or deleted
				status_.equals("DELT"))					// make status as draft
				status_ = "DRFT";

			getRequestMgr().saveDraft(this);			// save draft requests
			updateRecord();								// update the work item
		}
	}

	/** 
	 * Submits the work item to the supplied approvers.
	 * @param approvers The set of workers to receive workflow requests.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	public void submit(WCVector approvers) throws WCWorkFlowException {

		setOwnerInfo();

		for (int i = 0; i < approvers.size(); i++) {
			checkOwner((WCWorker)approvers.elementAt(i));
		}

		WCWorkForm formDef = 
			WCWorkFlowService.getFormDef(formType_);

		String finalApprover = formDef.getSubmitApprover();

		// Add the form's submit approver if required
		if (finalApprover.length() > 0) {
			WCWorker frm = new WCWorker(
				finalApprover, 256);
			frm.setFirstName(formDef.getSubmitApproverDesc());
			frm.setEmpNo(" ");
			frm.setUID(finalApprover);
			// The submit approver goes to index 0 of the caller's vector, so the caller sees the
			// change. checkOwner() above ran only on the approvers the caller supplied.
			approvers.insertElementAt(frm, 0);
		}

		setStatus("ACTV");							// set item as active
		access_ = 0;								// set read only access

		if (WC.isDBConfig()) {			
			if (fNewWorkItem) writeRecord();		// do insert for new item
			else updateRecord();					// do update for existing item	
			getRequestMgr().submit(this, approvers);// submit requests (and save approvals)
		} else {
			// In file mode the requests are submitted before the item is written because toBytes()
			// serializes requestMgr_ into the item, so writing first would store the routes from
			// before the submission. In DB mode the item row is written first and the request
			// manager then saves the approvals.
			getRequestMgr().submit(this, approvers); // submit requests
			if (fNewWorkItem) writeRecord();		// do insert for new item
			else updateRecord();					// do update for existing item	
		}

		// Tell the final submit approver of the item
		if (finalApprover.length() > 0) {
			// The submit approver is told only after the item and its requests are stored.
			WCWorkFlowService.tell(finalApprover);
		}
	}

	/** 
	 * Loads the owner object with the correct 
	 * owner lastname, firstname, etc.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	public void setOwnerInfo() throws WCWorkFlowException {
		WCDirectory dir = null;
		try {
			// The connection is closed in finally, even when the read fails. Directory errors keep
			// their result code.
			dir = WCDirectoryFactory.create();
			dir.connect();

			WCDirEntry entry = dir.read(owner_.getUserId());
			owner_.setFirstName(entry.getValue("firstname"));
			owner_.setLastName(entry.getValue("lastname"));
			owner_.setMiddleInitial(entry.getValue("middleinit"));
			// The UID is replaced by the directory value.
			owner_.setUID(entry.getValue("uid"));
			owner_.setEmailAddress(entry.getValue("email"));
			owner_.setEmpNo(entry.getValue("empno"));
		} catch (WCDirException e) {
			throw new WCWorkFlowException(this, "setWorkQ", e.getMessage(),
				e.getResultCode());
		} finally {
			if (dir != null) dir.disconnect();
		}
	}

	/** 
	 * Unapproves a work flow request.
	 * @param request The work flow request.
	 * @return The work flow request.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	public WCWorkRequest unapprove(WCWorkRequest request) 
			throws WCWorkFlowException {
		// Unlike approve(), this does not call updateRecord().
		getRequestMgr().unapprove(request);
		return request;
	}

	/** 
	 * Prints the work item header (for debug). 
	 */
	public void print() {
		System.out.println("RecType:" + RECORD_TYPE); 
		System.out.println("WorkId:" + workId_);
		System.out.println("Status:" + status_);
		System.out.println("StatusDate:" + statusDate_);
		System.out.println("OwnerId:" + owner_.getUserId());
		System.out.println("CreateDate:" + createDate_);
		if (data_ != null) {
		System.out.println("Data Length:" + data_.length);
		}
	}

	public String toString() {
		// Returns only the class name, not the work id.
		return this.getClass().getName();
	}

	/**
	 * Validates the record as having read and write access to the workitem
	 * before updating the workflow property.
	 * @param record The record whose access is checked.
	 * @param data Byte array.
	 * @exception WCWorkFlowException If the record does not have read and write 
	 * access to the workflow item.
	 */
	public void setData(WCWorkRecord record, byte[] data) 
		throws WCWorkFlowException {

		// Null data is a no-op even without write access. Non-null data needs access 1 on the
		// supplied record, not on this item, or error 1216 is thrown.
		if (data != null)
			if (record.getAccess() == 1) {
				data_ = data;
			} else {
				throw new WCWorkFlowException(this, "setData", workId_, 
					1216);
			}
	}

	/**
	 * Validates the record as having read and write access to the workitem
	 * before updating the workflow description.
	 * @param record The record whose access is checked.
	 * @param description The new description.
	 * @exception WCWorkFlowException If the record does not have read and write access
	 * to the workflow item.
	 */
	public void setDescription(WCWorkRecord record, GRow description) 
		throws WCWorkFlowException {

		if (description != null)
			if (record.getAccess() == 1) {
				// The description changes only in DRFT, REJC or CANC. In any other status it is
				// silently kept, while a record without write access throws.
				if (status_.equals("DRFT") || 
					status_.equals("REJC") || 
					status_.equals("CANC")) {
					description_ = description;
				}
			} else {
				throw new WCWorkFlowException(this, "setDescription", "READ",
					1216);
			}
	}

	/**
	 * Associates a new request with to this item. The 
	 * new request is either added to the end of the 
	 * queue or replaces the current request.
	 * @param req The new request.
	 * @param fLeaveCopy true to append to the queue, false to replace the queue.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	protected void reassign(WCWorkRequest req, boolean fLeaveCopy) 
			throws WCWorkFlowException {

		if (fLeaveCopy) {
			getRequestMgr().add(req);			// add new workrequest
			req.inform(false, false);
		} else {
			getRequestMgr().update(req);		// update original request	
			// Any stored copy is removed before the request is reopened and written again.
			if (req.isPersisted()) req.deleteRecord();
			req.reopen();						// reopen request	
			req.writeRecord();
		}

		// Only the file configuration rewrites the item, because there the requests live inside
		// the item bytes. A new item has no stored record to update.
		if (!fNewWorkItem && !WC.isDBConfig())	// if not a db configuration,
			updateRecord();						// update the work item
	}

	/**
	 * Purges the entire work item from the work queue.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	protected void purge() throws WCWorkFlowException {
		// The requests are purged before the item record is deleted.
		getRequestMgr().purge();
		deleteRecord();
			
	}

	/** 
	 * Returns the worker object associated with the work item.
	 * @return The worker object.
	 */
	protected WCWorker getQueueWorker() {
		return owner_;
	}

	/** 
	 * Increments the number of times the work item has 
	 * been updated.
	 */
	protected void incrUpdateCount() {
		updateCount_++;
	}

	/** 
	 * Returns the lock worker id (for lock checking).
	 * @return The worker id.
	 */
	public String getLockId() {
		return lockWorkerId_;
	}

	/**
	 * Set the lock owner id of this record and the lock date.
	 */
	protected void setLockId(String lockId) {
		lockWorkerId_ = lockId;
		// Every lock change also stamps the lock date, including clearing the lock.
		lockDate_ = WCDate.now();			// capture date of lock
	}

	/** 
	 * A private method which insures the object 
	 * owner is not the same as the work item creator.
	 * @param assigned The assigned coworker.
	 * @exception WCWorkFlowException The exception. 
	 */
	private final void checkOwner(WCWorker assigned) 
			throws WCWorkFlowException {

		// ensure that owner is not assigning themself 
		// as an approver or reviewer
		if (owner_.equals(assigned)) {
			throw new WCWorkFlowException(owner_.getUserId(), 
				1222);
		}
	}

	/** 
	 * A private method which assigns a new item id. The id is
	 * the form type followed by a nine digit, zero padded
	 * sequence number.
	 * @param formType The form type associated with the sequence number.
	 * @exception WCWorkFlowException The work flow exception.
	 */
	private void nextWorkId(String formType) 
			throws WCWorkFlowException {

		int nextId = 0;

		try {
			WCSequence seq = 
				WCSequenceFactory.create(formType, MAX_ID);
			nextId = seq.next();
		} catch (WCSequenceException e) {
			throw new WCWorkFlowException(this, "setWorkId", e.getMessage(),
				e.getResultCode());
		}

		workId_ = formType + WCUtil.padLeft(Integer.toString(nextId), 9, '0');
	}

	/** 
	 * A private method which updates the workflow status 
	 * and the status date.
	 * @param status The status.
	 */
	private void setStatus(String status) {
		status_ = status;
		// Every status change goes through here so statusDate_ stays in step, except the draft
		// reset in save().
		statusDate_ = WCDate.now();			// capture date of status change
	}

	/** 
	 * Sets the work flow identifier.
	 * @param workId The work flow id.
	 */
	public void setWorkId(String workId) {
		workId_ = workId;
	}

	/**
	 * A private method which emails the work flow owner
	 * about the reject, naming the last rejecter. 
	 */
	private void sendRejectNote() throws WCWorkFlowException {
		String[] parms = new String[3];
		parms[0] = getDescription(formType_);
		parms[1] = workId_;
		// The parameters have the same layout as sendReturnToNote(), but the name comes from the
		// last rejecter.
		WCWorkRequest lastApprover = getRequestMgr().getLastRejecter();
		if (lastApprover != null) 
			parms[2] = lastApprover.getAssigned().getFullName();
		else 
			parms[2] = "";

		if (!WCWorkMailer.send(formType_, 
			formType_ + "REJECT", owner_.getEmailAddress(), this))
			WCMailService.send(formType_ + "REJECT", owner_.getEmailAddress(), 
				parms, new WCMailAttachment("launch.gux", workId_));
			
	}

	/** 
	 * A private method which returns a descriptive form name instead of 
	 * the actual form type. If a description is not available, the actual 
	 * form name is returned.
	 * @param formType The form type.
	 * @return The description or form type.
	 */
	private String getDescription(String formType) {
		String desc;

		try {
			WCWorkForm form = WCWorkFlowService.getFormDef(formType);
			desc = form.getDescription();
		} catch (Exception e) {
			// Any failure to get the form definition falls back to the raw form type.
			desc = formType;
		}
		return desc;
	}

	/** 
	 * A private method which recreates a work flow item from 
	 * the current work queue, either from its bytes or from
	 * its columns.
	 */
	private void recreate() throws WCWorkFlowException {

		// get the binary data (or associated columns)
		if (workQueue_ instanceof WCWorkFile) {
			// A file queue stores the serialized item. Other queues return its columns.
			byte[] b = workQueue_.loadBytes(workId_); // load data
			fromBytes(b);							// load item from bytes
		} else {
			GRow row = workQueue_.loadGRow(this, workId_); // get columns
			fromGRow(row);							// load item from row
		}
	}

}
