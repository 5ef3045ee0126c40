package exs.io;

/**
 * A build-as-you-go Pseudo dynamic factory class that is used to create nodes for the WCVirtualTree class.
 * Works by allocation fixed size pages. Pages allocated as needed until array of pages runs out
 * of space...then Exception thrown.
 * <p>
 * For any client application, the maximum number of nodes in the tree is MAX_PAGES * PAGE_SIZE
 * @see #MAX_PAGES
 * @see #PAGE_SIZE
 */
public class WCVirtualNodeFactory {
	/**
	 * The capacity is 4096 * 256 = 1,048,576 nodes.
	 */
	private static final int MAX_PAGES = 4096;
	private static final int PAGE_SIZE = 256;
	
	/**
	 * Offset of key element for a given key item
	 */
	protected int keyOffset_;
	
	/**
	 * Length of key element for a given key item
	 */
	protected int keyLength_;

	/**
	 * Current (latest) page being used for allocation
	 */
	protected int currPage_;
	
	/**
	 * Number of the next node. Node n lives in page n / PAGE_SIZE at slot n % PAGE_SIZE. Example:
	 * node 1000 is page 3, slot 232.
	 */
	protected int virtualIndex_;
	
	/**
	 * Array of active pages
	 */
	protected WCVirtualNodePage[] pages_;

	/**
	 * Constructor
	 */
	protected WCVirtualNodeFactory(int keyOffset, int keyLength) {
		keyOffset_ = keyOffset;
		keyLength_ = keyLength;
		currPage_ = 0;
		virtualIndex_ = 0;
		pages_ = new WCVirtualNodePage[MAX_PAGES];
		pages_[0] = new WCVirtualNodePage(PAGE_SIZE,keyOffset,keyLength);
	}
	/**
	 * Adds a new node using the arrays provided by the page
	 */
	protected synchronized int add(char[] c, int indexNum, int fileOffset) {
		// A full page moves allocation to a new page. After page 4095 fills, currPage_ indexes
		// past pages_ and the array access throws.
		if(pages_[currPage_].add(c,indexNum,fileOffset) == false) {
			currPage_ += 1;
			pages_[currPage_] = new WCVirtualNodePage(PAGE_SIZE,keyOffset_,keyLength_);
			if(pages_[currPage_].add(c,indexNum,fileOffset) == false) {
				throw new RuntimeException(getClass().getName() + 
						" error adding key=" + new String(c) + " with indexNum=" + indexNum);
			}
		}
		// Numbers are handed out in order and never reused. Pages fill in order, so the number
		// maps straight to a page and slot.
		return virtualIndex_++;
	}
	
	protected WCVirtualNodePage getPage(int index) {
		// Negative indexes, such as the -1 "no link" value, give null. The getters then return -1
		// or null and the setters do nothing.
		if(index >= 0) {
			return pages_[index/PAGE_SIZE];
		}
		return null;
	}
	
	protected int getPageIndex(int index) {
		return index%PAGE_SIZE;
	}
	
	protected int getDown(int index) {
		WCVirtualNodePage page = getPage(index);
		if(page != null) {
			return page.down_[getPageIndex(index)];
		}
		return -1;
	}

	protected int getKeyIndex(int index) {
		WCVirtualNodePage page = getPage(index);
		if(page != null) {
			return page.keyIndex_[getPageIndex(index)];
		}
		return -1;
	}
	
	protected int getLeft(int index) {
		WCVirtualNodePage page = getPage(index);
		if(page != null) {
			return page.left_[getPageIndex(index)];
		}
		return -1;
	}
	
	protected int getRight(int index) {
		WCVirtualNodePage page = getPage(index);
		if(page != null) {
			return page.right_[getPageIndex(index)];
		}
		return -1;
	}
	
	protected int getUp(int index) {
		WCVirtualNodePage page = getPage(index);
		if(page != null) {
			return page.up_[getPageIndex(index)];
		}
		return -1;
	}
	
	protected int getOffset(int index) {
		WCVirtualNodePage page = getPage(index);
		if(page != null) {
			return page.offset_[getPageIndex(index)];
		}
		return -1;
	}
	
	protected char[] getValue(int index) {
		WCVirtualNodePage page = getPage(index);
		if(page != null) {
			return page.getValue(getPageIndex(index));
		}
		return null;
	}
	
	protected void setDown(int index, int virtual) {
		WCVirtualNodePage page = getPage(index);
		if(page != null) {
			page.down_[getPageIndex(index)] = virtual;
		}
	}
	
	protected void setLeft(int index, int virtual) {
		WCVirtualNodePage page = getPage(index);
		if(page != null) {
			page.left_[getPageIndex(index)] = virtual;
		}
	}
	
	protected void setRight(int index, int virtual) {
		WCVirtualNodePage page = getPage(index);
		if(page != null) {
			page.right_[getPageIndex(index)] = virtual;
		}
	}
	
	protected void setUp(int index, int virtual) {
		WCVirtualNodePage page = getPage(index);
		if(page != null) {
			page.up_[getPageIndex(index)] = virtual;
		}
	}
	
	protected void print() {
		pages_[0].print();
	}
	
}
