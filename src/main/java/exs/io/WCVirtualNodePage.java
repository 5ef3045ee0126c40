package exs.io;

/**
 * A Page class that is used by the Pseudo-dynamic node factory to allocate 
 * node page items.
 * Pages are fixed size arrays that when allocated are the storage areas that
 * hold the link, key index, file offset and key arrays of the nodes.
 */
public class WCVirtualNodePage {
	protected int pageSize_;
	protected int keyOffset_;
	protected int keyLength_;
	protected int curr_;
	protected int[] left_;
	protected int[] right_;
	protected int[] up_;
	protected int[] down_;
	protected int[] keyIndex_;
	/**
	 * The array in which the keys for this page are stored. Each 
	 * node is then referenced by an index into these arrays
	 */
	protected char[] data_;
	protected int[] offset_;
	
	/**
	 * Constructor
	 * Allocates arrays of size pageSize for a virtual page. Each array
	 * that is allocated provides the information needed for the nodes
	 * that hang off the page
	 * @param pageSize number of entries in item array
	 * @param keyOffset offset of the key within a record
	 * @param keyLength length of the key
	 */
	public WCVirtualNodePage(
			int pageSize, 
			int keyOffset, 
			int keyLength) {
		pageSize_ = pageSize;
		keyOffset_ = keyOffset;
		keyLength_ = keyLength;
		curr_ = 0;
		left_ = new int[pageSize_];
		right_ = new int[pageSize_];
		up_ = new int[pageSize_];
		down_ = new int[pageSize_];
		keyIndex_ = new int[pageSize_];
		// Keys are stored back to back, keyLength chars per slot. Example: with keyLength 8, slot
		// 2 holds chars 16 to 23.
		data_ = new char[pageSize_ * keyLength];
		offset_ = new int[pageSize_];
		// -1 marks a missing link. keyIndex_ and offset_ stay 0 until a node is added.
		for(int i = 0; i < left_.length; i++) {
			left_[i] = -1;
			right_[i] = -1;
			up_[i] = -1;
			down_[i] = -1;
		}
	}
	
	/**
	 * Synchronously adds a node to the next available offset up the address space.
	 * The key chars are copied into the data_ array.
	 * @return false if the page is full
	 */
	public synchronized boolean add(char[] c, int indexNum, int fileOffset) {
		boolean added = false;
		// A full page returns false without writing anything.
		if(curr_ < pageSize_) {
			keyIndex_[curr_] = indexNum;
			offset_[curr_] = fileOffset;
			// Only the first keyLength_ chars of c are stored. A shorter c makes System.arraycopy
			// throw.
			System.arraycopy(c, 0, data_, curr_ * keyLength_, keyLength_);
			curr_ += 1;
			added = true;
		}
		return added;
	}
	
	/**
	 * Synchronously gets a value (char array)off the data_ array for the 
	 * specified index. Make a copy!
	 */
	public synchronized char[] getValue(int index){ 
		// A new array is returned, so callers cannot change the stored key.
		char[] value = new char[keyLength_];
		System.arraycopy(data_, index * keyLength_, value, 0, value.length);
		return value;
	}
	
	/**
	 * Synchronously gets the value offset in the data array for the
	 * node specified by the given index
	 */
	public synchronized int getValueOffset(int index) { 
		return index * keyLength_;
	}
	
	public void print() {
		System.out.println("L  R  U  D  Value");
		for(int i=0; i < curr_; i++) {
			System.out.println(
				  left_[i] + " "
				+ right_[i] + " "
				+ up_[i] + " "
				+ down_[i] + " "
				+ new String(getValue(i)));
		}
	}
	
}
