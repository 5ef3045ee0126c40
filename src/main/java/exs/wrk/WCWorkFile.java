/*
 * Keeps one user's queue of work records in a keyed file, at a path built from a static base path,
 * the user's directory and the userid. The constructor opens that file with a single primary
 * index. The instance methods then add, read, update, delete and list records through it, writing
 * each record as bytes split into two columns: header and data. Records are told apart by an
 * "ITEM" or "LINK" type tag, and "LINK" records are read as requests. setWorkPath must run before
 * any file name is built, and failures from the key file are rethrown as WCWorkFlowException
 * carrying the file name and a result code.
 */
package exs.wrk;

import exc.client.WCVector;
import exc.com.GRow;

import exs.io.WCDataBlock;
import exs.io.WCIOException;
import exs.io.WCKeyFile;
import exs.io.WCKeyFileFactory;
import exs.io.WCKeyIndexDef;
import exs.io.WCKeyOptions;
import exs.serv.WC;
import exs.serv.WCLogger;
import exs.serv.WCProfileService;
import exs.serv.WCRecoveryService;
import exs.serv.WCServer;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class WCWorkFile implements WCWorkQueue {

	private static final boolean debug = false;
	/**
	 * Passed both when opening and when compressing, so both use the same free-space setting.
	 */
	private static final byte FREE_SPACE = 15;
	protected static final String WORKFILE_EXT = "wrk";
	private static String workFlowPath_;
	private WCKeyFile workFile_;
	private String workFileName_;
	/**
	 * Set by purgeAllWorkItems to the last failure it met, or null if none, and rethrown by
	 * removeQueue before the file is closed.
	 */
	private WCWorkFlowException purgeError_;

	/**
	 * Class used for accessing request and work item records
	 * which reside locally.
	 */
	protected WCWorkFile(String userid, boolean fUpdate) throws WCWorkFlowException {
		// A blank userid throws here with code 1211, before any file is opened.
		workFileName_ = getWorkFileName(userid);		

		
		WCKeyIndexDef[] indeces = getIndeces();
		try {
			// Two columns, matching the header and data lengths that add and update pass with
			// every write.
			WCKeyOptions options = new WCKeyOptions(2);
			options.setColCount(2);
			workFile_ = WCKeyFileFactory.open(workFileName_, "rw", FREE_SPACE, indeces, options); 

		} catch (IOException ioe) {
			throw new WCWorkFlowException(this, "constructor", ioe.getMessage(), workFileName_, 1201);
		}
	}

	public int count() {
		return 0;
	}

	public void add(WCWorkRecord record) throws WCWorkFlowException {
		try {
			// The count is raised before serialising, so the stored bytes carry the new count that
			// a later update compares against.
			record.incrUpdateCount();
			byte[] b = record.toBytes();
			int[] cols = new int[2];
			cols[0]=record.getHeaderLen();
			cols[1]=record.getDataLen();
			workFile_.write(b,cols);

		} catch (WCIOException wio) { 
			// Result code 1050 is reported as 1202 with the work id as the message. Any other
			// key-file code becomes 1201 with the code appended to the text.
			if (wio.getResultCode() == 1050)
				throw new WCWorkFlowException(this, "add", record.getWorkId(), workFileName_ , 1202);
			else
				throw new WCWorkFlowException(this, "add", wio.getMessage()+" rc="+wio.getResultCode() , workFileName_, 1201);
		} catch (IOException ioe) {
			throw new WCWorkFlowException(this, "add", ioe.getMessage(), workFileName_, 1201);

		}	
	}

	public void close() {
		try {
			// The null check and the finally block let close be called more than once. After the
			// first call the field is null even if closing failed.
			if (workFile_ != null) {
				WCKeyFileFactory.close(workFile_);
			}
		} catch (IOException ioe) {
			WCLogger.errorLog(this, "close "+workFileName_+" Msg="+ioe.getMessage());
		} finally {
			workFile_=null;
		}
	}

	public void delete(WCWorkRecord record) throws WCWorkFlowException {
		try {
			// Reads with the same locking flag that update uses. A record that is not found (a
			// null block) is passed over without error.
			WCDataBlock db = workFile_.read(record.getWorkId(),true);
			if(db!=null) {
				workFile_.delete(db);
			}
		} catch (WCIOException wio) { 
			// 1051 becomes 1200 with the work id. Any other code is passed on unchanged as the
			// result.
			if (wio.getResultCode() == 1051)
				throw new WCWorkFlowException(this, "delete", record.getWorkId(), workFileName_, 1200);
			else
				throw new WCWorkFlowException(this, "delete", wio.getMessage(), workFileName_, wio.getResultCode());
		} catch (IOException ioe) {
			throw new WCWorkFlowException(this, "delete", ioe.getMessage(), workFileName_, 1201);
		}	
	}
	
	public String getName(){
		return workFileName_;
	}

	
	
	public byte[] loadBytes(String workId) throws WCWorkFlowException{
		WCDataBlock dataBlock = null;
		try {
			// A null block yields a null array instead of an exception. Both key-file error
			// branches report 1200.
			dataBlock = workFile_.read(workId);
		} catch (WCIOException wio) { 
			if (wio.getResultCode()==1051)
				throw new WCWorkFlowException(this, "loadBytes", workId, workFileName_ , 1200);
			else
				throw new WCWorkFlowException(this, "loadBytes", wio.getMessage(), workFileName_ , 1200);
		} catch (IOException ioe) {
			throw new WCWorkFlowException(this, "loadBytes", ioe.getMessage(), workFileName_, 1201);
		}
		return dataBlock==null?null:dataBlock.getData();
	}
	
	public GRow loadGRow(WCWorkRecord record, String workId) throws WCWorkFlowException{
		// Always throws, since records here are kept only as bytes.
		throw new WCWorkFlowException("This method is not supported by this object type="+toString());
	}
	
	public void update(WCWorkRecord record) throws WCWorkFlowException {
		update(record, true);
	}

	public void update(WCWorkRecord record, boolean checkUpdateCount) throws WCWorkFlowException{
		try {
			// Lock the record for the update.
			WCDataBlock dataBlock=workFile_.read(record.getWorkId(),true); 
			
			// at this point the record is locked
			if(dataBlock.getData()==null) {
				throw new WCWorkFlowException(this, "update", "null getData()", workFileName_ , 1201);
			}
			WCWorkRecord old = getFromBytes(dataBlock.getData());
			// Optimistic check: a caller holding count 3 while the file holds 4 gets "id (3<>4)"
			// and nothing is written. With 3 against 3, the record is raised to 4 and stored.
			if(checkUpdateCount && record.getUpdateCount()!=old.getUpdateCount()) {
				throw new WCWorkFlowException(this, "update", record.getWorkId()+ " ("+record.getUpdateCount()+"<>"+old.getUpdateCount()+")", workFile_.getFileName(), 1201);
			}

			record.incrUpdateCount();
			byte[] b = record.toBytes();
			int[] cols = new int[2];
			cols[0]=record.getHeaderLen();
			cols[1]=record.getDataLen();
			// Rewrites the locked block in place, with the same two-column split that add uses.
			workFile_.update(dataBlock,b,cols);
		} catch (WCIOException iex) {
			// The key-file code is also kept as the I/O return code, readable through getIORC.
			throw new WCWorkFlowException(this, "update", iex.getMessage()+":rc="+iex.getResultCode(), workFileName_ , 1201, iex.getResultCode());
		} catch(IOException ioe) {
			throw new WCWorkFlowException(this, "update", ioe.getMessage(), workFileName_, 1201);
		}
	}

	public WCWorkRecord get(String workId) throws WCWorkFlowException {
		WCWorkRecord record = null;
		try {
			WCDataBlock dataBlock = workFile_.read(workId);
			// Picks the record class from the type tag in the bytes. An unknown tag is thrown as
			// WCIOException so that the catch below reports it.
			if (WCWorkRecord.isType("ITEM",dataBlock.getData())){				
				record = new WCWorkItem();
			} else if(WCWorkRecord.isType("LINK",dataBlock.getData())){
				record = new WCWorkRequest();
			} else {
				throw new WCIOException("unknown record type.");
			}
			record.fromBytes(dataBlock.getData());
		} catch	(WCIOException wio) { 
			if (wio.getResultCode()==1051)
				throw new WCWorkFlowException(this, "get", workId, workFileName_ , 1200);
			else
				throw new WCWorkFlowException(this, "get", wio.getMessage() , workFileName_, 1200);
		} catch(IOException ioe) {
			throw new WCWorkFlowException(this, "get", ioe.getMessage(), workFileName_, 1201);
		}
		return record;

	}

	/**
	* Returns an item which has the provided workId. If it is linked, its original will be returned.
	*/
	public WCWorkItem getItem(String workId) throws WCWorkFlowException{
		WCWorkItem item = null;
		try {
			WCDataBlock dataBlock = workFile_.read(workId);
			if (WCWorkRecord.isType("ITEM",dataBlock.getData())){				
				item = new WCWorkItem();
				item.fromBytes(dataBlock.getData());
			} else if(WCWorkRecord.isType("LINK",dataBlock.getData())){
				WCWorkRequest req = new WCWorkRequest();
				req.fromBytes(dataBlock.getData());
				// A link holds no item data of its own, so the owner's queue is opened and asked
				// for the same workId. If that entry is also a link, the lookup continues there.
				WCWorkQueue q = WCWorkQueueFactory.open(req.getOwner().getUserId(), false);
				item = q.getItem(workId);
			} else {
				// An unknown tag is reported here with its own code, 1214.
				throw new WCWorkFlowException(this, "getItem", "unknown record type.", workFileName_, 1214);
			}

		} catch	(WCIOException wio) { 
			if (wio.getResultCode()==1051)
				throw new WCWorkFlowException(this, "get", workId, workFileName_ , 1200);
			else
				throw new WCWorkFlowException(this, "get", wio.getMessage() , workFileName_, 1200);
		} catch(IOException ioe) {
			throw new WCWorkFlowException(this, "get", ioe.getMessage(), workFileName_, 1201);
		}
		return item;
	}

	public WCVector getList() throws WCWorkFlowException {
		// No type restriction and no filter, so every ITEM and LINK record is returned.
		return getList(null, null);
	}

	/**
	 * Returns the listing of records (item/task requests) in this work queue.
	 * @param recType "ITEM" or "LINK"
	 * or null. If null then the full work queue is returned. 
	 * @throws WCWorkFlowException
	 */
	public WCVector getList(String recType, WCWorkFilterSet filterSet) throws WCWorkFlowException { 
		WCVector result = new WCVector();
		try {
			// Read records one after another until no more data is returned.
			WCDataBlock dataBlock;
			do {
				WCWorkRecord record = null;
				// Each read(0) call is taken as returning the next record, and the loop stops on
				// the first null block.
				dataBlock = workFile_.read(0);			
						if(dataBlock!=null) {
							if (WCWorkRecord.isType("ITEM",dataBlock.getData())){	
								if(recType==null || recType.equals("ITEM")){
									WCWorkItem item = new WCWorkItem();
									// Only the header of an item is decoded and its data is
									// cleared, so list entries are light. getItem loads a full
									// item.
									item.headerFromBytes(dataBlock.getData());
									item.setData(item, null);
									record = item;
								}
							} else if(WCWorkRecord.isType("LINK",dataBlock.getData())){
								if(recType==null || recType.equals("LINK")){
									record = new WCWorkRequest();
									// Requests are decoded in full.
									record.fromBytes(dataBlock.getData());
								}
							} 
							// If, record is null that means only certain rectypes found. check for this.
							if(record!=null){
								if(filterSet!=null){
									// Each record decides against the set whether it is kept. A
									// null set keeps everything.
									if(record.filter(filterSet)){
										result.addElement(record);
									}
								} else {
									result.addElement(record);
								}
							} else {
								// Reached when the record's type was excluded by recType or was
								// neither tag. The loop goes on to the next block.
								WCLogger.infoLog("WCWorkFile: no record was read.");
							}
						}
				} while(dataBlock!=null);
		} catch (WCIOException wio) { 
			throw new WCWorkFlowException(this, "getList", wio.getMessage() , workFileName_, 1201);
		} catch(IOException ioe) {
			throw new WCWorkFlowException(this, "getList", ioe.getMessage(), workFileName_, 1201);
		}
		
		return result;

	}

	/**
	 * Static, so it is shared by every queue. Building a file name before it is set fails, because
	 * a StringBuffer cannot start from null.
	 */
	public static void setWorkPath(String workFlowPath) {
		workFlowPath_ = workFlowPath;
	} 


	public static boolean compress(String fileName) throws IOException, WCIOException {
		// Uses a default minFileMods of 10.
		return compress(fileName, 10);
	}

	public static boolean compress(String fileName, int minFileMods) throws IOException, WCIOException {
		WCKeyOptions options = new WCKeyOptions();
		options.setColCount(2);
		// Uses the same free space, index definitions and column count as open, so the compressed
		// file keeps the layout that the queue expects.
		return WCKeyFileFactory.compress(fileName, FREE_SPACE, getIndeces(), options, minFileMods);
	}

	/**
	 * Purges the work items of this queue, then closes and removes the
	 * work queue from the file system.
	 */
	public  void removeQueue() throws WCWorkFlowException{
		try {
			// Item failures do not stop the purge. Only the last one is kept, and it aborts
			// removal, so the file stays if any item could not be purged.
			purgeAllWorkItems();
			if (purgeError_ != null) {
				throw purgeError_;
			}
			// Close and delete the request queue (along with primary index).
			WCKeyFileFactory.close(workFile_);
			// File names are read from the closed key file, and both the data file and its primary
			// index file are removed.
			WCKeyFileFactory.remove(workFile_.getFileName(), workFile_.getIndexSet().getPrimary().getFileName());
		} catch (IOException iox){
			// Close and remove failures carry only the I/O message, without a method or file name.
			throw new WCWorkFlowException(iox.getMessage());
		}
	}
	
	private void purgeAllWorkItems(){
		purgeError_ = null;
		try{
			// Only ITEM records are purged one by one. LINK records go away when the file is
			// removed.
			WCVector list = this.getList("ITEM", null);
			for(int i=0; i<list.size(); i++){
				WCWorkItem item = (WCWorkItem) list.elementAt(i);
				try{
					item.purge();
					WCLogger.infoLog(this, "Successfully deleted work item="+item.getWorkId());
				}catch(WCWorkFlowException ex){
					purgeError_ = ex;
					WCLogger.errorLog(this,"Error deleting work item="+item.getWorkId()+" from "+this.workFileName_);
				}
			}
		}catch(WCWorkFlowException ex){
			purgeError_ = ex;
			WCLogger.errorLog(this,"Error obtaining work flow list from "+this.workFileName_+" msg="+ex.getMessage());
		}
	}
	
	private static WCKeyIndexDef[] getIndeces() {
		WCKeyIndexDef[] indeces = new WCKeyIndexDef[1];
		// The one index definition shared by open and compress. Changing it would make existing
		// files mismatch on reopen.
		WCKeyIndexDef index = new WCKeyIndexDef("primary", 4, 12); 
		indeces[0]=index;
		return indeces;
	}

	protected static String getWorkFileName(String userid) throws WCWorkFlowException {	
		// Example: base "d:\\DataHome\\work\\" and userid " 00000033 " give base + user dir +
		// separator + "00000033.wrk".
		String u = userid.trim();
		if(u.length()==0) 
			throw new WCWorkFlowException(null, "getWorkFileName", "userid is blank", 1211);
		StringBuffer fn = new StringBuffer(workFlowPath_);
		fn.append(WCProfileService.getUserDir(u));
		fn.append(File.separator);
		fn.append(u);
		fn.append('.');
		fn.append(WORKFILE_EXT);
		
		return fn.toString();
	}

	private WCWorkRecord getFromBytes(byte[] b) throws WCWorkFlowException {
		WCWorkRecord record = null;
		// Same tag dispatch as get, but an unknown tag is reported directly with 1201.
		if (WCWorkRecord.isType("ITEM",b)){				
			record = new WCWorkItem();
		} else if(WCWorkRecord.isType("LINK",b)){
			record = new WCWorkRequest();
		} else {
			throw new WCWorkFlowException(this, "getFromData", "unknown record type", workFileName_, 1201);
		}
		record.fromBytes(b);
		return record;
	}

	/**
	 * Manual test: server home and registry first, then profile and recovery services, then work
	 * path and a transaction, before a queue is opened and listed.
	 */
	public static void main(String[] args) throws Exception{
		String testData = "Testing data";

		new WCServer(false, "d:\\DataHome\\", 0);
		WCProfileService prof = new WCProfileService();
		prof.init();
		WCRecoveryService rec = new WCRecoveryService();
		rec.init();



			setWorkPath("d:\\DataHome\\work\\");
			WCRecoveryService.startTrans(Thread.currentThread());

			// Opens the queue for one user, then prints every record in its full listing.
			WCWorkFile workFile = new WCWorkFile("00000033", false);
			Vector list = workFile.getList();
			for(int i=0; i<list.size(); i++){
			WCWorkRecord record = (WCWorkRecord)list.elementAt(i);
			record.print();
			}

	}

}
