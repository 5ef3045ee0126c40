package exs.wrk;

/**
 * Filter criterion used to reduce lists of work records to just
 * the entries of interest.
 */
public class WCWorkFilter {
	/**
	Filter by all, ie no filtering
	*/
	public static final int ALL=0;
	/**
	Filter by work id or sequence number
	*/
	public static final int WORKID=1;
	/**
	Filter by current workflow status id 
	*/
	public static final int STATUS=2;
	/**
	Filter by current workflow status owner
	*/
	public static final int OWNER=3;
	/**
	Filter by item type
	*/
	public static final int ITEM_TYPE=4;

	public static final int REQUEST = 5;

	/**
	Filter attribute is equal to value
	*/
	public static final int EQ=0;
	/**
	Filter attribute is greater then value 
	*/
	public static final int GT=1;
	/**
	Filter for attribute is less then value 
	*/
	public static final int LT=2;
	/**
	Filter for attribute is not equal to value 
	*/
	public static final int NE=3;

	private int attribute_;
	private String value_;
	private int comparator_;

	/**
	 * Leaves attribute ALL, comparator EQ and a null value, unvalidated.
	 */
	public WCWorkFilter(){
	}

	/**
	 * Bad attribute throws 101, bad comparator 102; value is not checked and may be null.
	 */
	public WCWorkFilter(int attribute, String value, int comparator) throws WCWorkFlowException {
		if(!validAttribute(attribute))
			throw new WCWorkFlowException(this, "constructor", "attribute="+attribute, 101);
		if(!validComparator(comparator))
			throw new WCWorkFlowException(this, "constructor", "comparator="+comparator, 102);

		attribute_ = attribute;
		value_ = value;
		comparator_ = comparator;
	}

	public final int getAttribute() {
		return attribute_;
	}

	public final int getComparator(){
		return comparator_;
	}

	public final String getValue(){
		return value_;
	}

	private boolean validComparator(int comparator){
		boolean valid;
		switch(comparator){
			case EQ:
			case GT:
			case LT:
			case NE: valid = true;break;
			default: valid = false;break;
		}
		return valid;
	}

	private boolean validAttribute(int attribute) {
		boolean valid;
		switch(attribute){
			case ALL:
			case WORKID:
			case STATUS: 
			case OWNER:
			case ITEM_TYPE:
			case REQUEST: valid = true;break;
			default: valid = false;break;
		}
		return valid;
	}
}
