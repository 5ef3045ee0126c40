package exs.serv;

import java.util.Vector;

/**
 * Collects log lines up to a record count and an estimated byte budget. Once a record would reach
 * either limit, it stops collecting for good and sets the overflow flag.
 */
public class WCLogObserver {
	
	private static final int CHAR_OVERHEAD	= 2;
	private static final int STRING_OVERHEAD = 12;
	private static final int GROW_OVERHEAD = 5;
	private static final int TOOMANY_OVERHEAD = 212;
	
	private int				maxRecords_;
	private int				count_;
	private int				maxBytes_;
	private int				size_;
	private boolean			tooMany_;
	private Vector<String>	records_;


	public WCLogObserver(int maxRecords) {
		this(maxRecords, 0);
	}
	
	public WCLogObserver(int maxRecords, int maxBytes) {
		maxRecords_ = maxRecords;
		if (maxRecords_ == 0)
			maxRecords_ = 1000;			// default maximum lines
		count_ = 0;
		maxBytes_ = maxBytes;
		if (maxBytes_ == 0)
			maxBytes_ = 1024 * 1024;	// default maximum bytes
		// reserve room for the "too many" record up front
		size_ = TOOMANY_OVERHEAD + GROW_OVERHEAD;
		
		records_ = new Vector<String>(maxRecords_/2);
		tooMany_ = false;
	}

	public void log(String record) {
		if (!tooMany_) {
			// check if we hit either limit...take into account the extra
			//	space for the TOOMANY string: we don't want to actually
			//	hit the string space limit...we want to log a "too many"
			//	message instead
			int size = STRING_OVERHEAD + record.length() * CHAR_OVERHEAD;
			// Each record is costed at 12 plus 2 per char, so a 10-char record costs 32. With the
			// default of 1000, at most 999 records are kept.
			if ((count_+1 < maxRecords_) && (size_ + size < maxBytes_)) {
				records_.addElement(record.trim());
				count_++;
				size_ += size;
			}
			else
				tooMany_ = true;
		}
	}
	
	public boolean isTooMany() {
		return (tooMany_);
	}
	
	public String[] getLogRecords() {
		// When tooMany_ is set the array has one slot past the records. copyInto fills only the
		// leading slots, so the last one stays null.
		String[] records = new String[records_.size() + (tooMany_ ? 1 : 0) ];
		records_.copyInto(records);
		return (records);
	}

}
