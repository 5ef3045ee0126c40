package exs.wrk;

import exc.client.WCBase64;
import exc.client.WCWorker;
import exc.com.GRow;
import exc.com.WCBufferedStream;

/**
 * The base class for work flow items, logs and requests.
 */

public abstract class WCWorkRecord
{

	public static final String FILE_ATTACHMENT = "launch.gux";

	/**
	 * RECORD_TYPE_LEN is the number of leading bytes isType compares.
	 */
	public static final int RECORD_TYPE_LEN = 4;
	public static final int FORM_TYPE_LEN = 3;
	public static final int WORKID_LEN = 12;
	public static final int ITEM_TYPE_LEN = 4;
	public static final int ACCESS_LEN = 1;
	public static final int STATUS_LEN = 4;
	public static final int MAX_ID = 999999999;
	public static final int KEY_LEN = 16;
	
	public static final String ACTIVE_STATUS = "ACTV";
	public static final String APPROVED_STATUS = "APPR";
	public static final String ARCHIVED_STATUS = "ARCH"; 
	public static final String CANCELLED_STATUS = "CANC";
	public static final String COMPLETED_STATUS = "COMP";
	public static final String COPY_STATUS = "COPY";
	public static final String DELETED_STATUS = "DELT"; 
	public static final String DRAFT_STATUS = "DRFT";
	public static final String PREPARED_STATUS = "PREP";
	public static final String SUBMITFOR_STATUS = "SUBF";
	public static final String REJECTED_STATUS = "REJC";
	public static final String REVIEWED_STATUS = "REVW";
	public static final String SUBMITTED_STATUS = "SUBM";
	public static final String UNNOTIFIED_STATUS = "UNNO";
	public static final String PAID_STATUS = "PAID";
	public static final String PENDING_STATUS = "PEND";
	public static final String RECEIVED_STATUS = "RECV";
	public static final String AWAITING_STATUS = "AWAI";
	
	/**
	 * This list does not include SUBF, PEND, RECV or AWAI.
	 */
	public static final String[] STATUS_LIST = { ACTIVE_STATUS, APPROVED_STATUS,
			ARCHIVED_STATUS, CANCELLED_STATUS, COMPLETED_STATUS, COPY_STATUS,
			DELETED_STATUS, DRAFT_STATUS, PREPARED_STATUS, REJECTED_STATUS,
			REVIEWED_STATUS, SUBMITTED_STATUS, UNNOTIFIED_STATUS, PAID_STATUS };
	
	/**
	 * Values returned by getAccess.
	 */
	public static final byte READ     = 0;
	public static final byte WRITE    = 1;

	private String recType_;
	protected WCWorkQueue workQueue_;
	
	public WCWorkRecord()
	{
	}

	public WCWorkRecord(String recType)
	{
		recType_ = recType;
		workQueue_ = null;
	}

	/**
	 * The base record passes every filter. Subclasses narrow it.
	 */
	protected boolean filter(WCWorkFilterSet filters)
	{
		return true;
	}

	/**
	 *  Compare two strings based on the int comparator.
	 */
	 
	public boolean compare(String left, String right, int comparator)
	{
		boolean valid = false;
		int diff = left.compareTo(right);

		switch(comparator) {
		case WCWorkFilter.EQ:
			valid = (diff == 0);
			break;
		case WCWorkFilter.GT:
			valid = (diff > 0);
			break;
		case WCWorkFilter.LT:
			valid = (diff < 0);
			break;
		case WCWorkFilter.NE:
			valid = (diff != 0);
			break;
		}
		return valid;
	}

	/**
	 * Get the access permission for this work flow record.
	 */

	public abstract byte getAccess();

	/**
	 * Get a client worker object representing the owner of this work flow item/request.
	 */

	public abstract WCWorker getOwner();

	/**
	 * Return the column types of the work record.
	 */

	protected abstract int[] getColTypes();

	/**
	 * Return the length of the header.
	 */

	protected abstract int getHeaderLen();

	/**
	 * Return length of the record data.
	 */

	protected abstract int getDataLen();

	/**
	 * Return the work flow record id.
	 */

	public abstract String getWorkId();

	/**
	 * Return the update count of the record.
	 */

	protected abstract int getUpdateCount();

	/**
	 * Increment update count.
	 */

	protected abstract void incrUpdateCount();

	/**
	 * Static method to check if this work flow record is some kind of type.
	 */

	public static boolean isType(String type, byte[] data)
	{
		boolean b;
		byte[] temp;

		if (type == null) {
			return true;
		}
	
		if (data.length >= type.length()) {
			b = true;
			temp = type.getBytes();
			for (int i = 0; i < RECORD_TYPE_LEN; i++) {
				if (temp[i] != data[i]) {
					b = false;
					break;
				}
			}
		}
		else {
			b = false;
		}
		return b;
	}

	/**
	 * Print the contents of the work record.
	 */

	public abstract void print();

	/**
	 * Create a work flow record from the bytes.
	 */

	public abstract void fromBytes(byte[] bytes) throws WCWorkFlowException;

	/**
	 * Return the byte array representation of the work record.
	 */

	public abstract byte[] toBytes();

	/**
	 * Return the GRow representation of the work record.
	 */

	protected abstract GRow toGRow();

	/**
	 * Get worker object to construct queue id for work flow queue.
	 */

	protected abstract WCWorker getQueueWorker();

	/**
	 * Open work flow queue.
	 */

	protected void open() throws WCWorkFlowException
	{
		if (workQueue_ == null) {
			workQueue_ = WCWorkQueueFactory.open(getQueueWorker(), true);
		}
	}

	/**
	 * Reopen the work flow queue.
	 */
	 
	protected void reopen() throws WCWorkFlowException
	{
		workQueue_ = WCWorkQueueFactory.open(getQueueWorker(), true);
	}

	/**
	 * Does nothing in the base class.
	 */
	public void close()
	{
	}	

	/**
	 * Delete this work flow record.
	 */

	protected void deleteRecord() throws WCWorkFlowException
	{
		open();
		workQueue_.delete(this);
	}

	protected void updateRecord(boolean updateCountCheck) throws WCWorkFlowException
	{
		open();
		workQueue_.update(this, updateCountCheck);
	}

	/**
	 * Generic method to update work record in the work flow queue.
	 */

	protected void updateRecord() throws WCWorkFlowException
	{
		open();
		workQueue_.update(this);
	}

	/**
	 * Generic method to write a work record in the work flow queue.
	 */

	protected void writeRecord() throws WCWorkFlowException
	{
		open();
		workQueue_.add(this);
	}

	/**
	 * Create a GRow object from a description string.
	 */

	protected GRow descriptionToGRow(String desc)
	{
		GRow row;
		
		try {
			byte[] b = WCBase64.decode(desc.getBytes());
			WCBufferedStream stream = new WCBufferedStream();
			stream.setBuffer(b);
			row = new GRow(stream);
		}
		catch (Exception e) {
			row = new GRow();
		}
		return row;
	}

}
