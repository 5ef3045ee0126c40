package exs.io;

import exs.util.WCForEach;

import java.util.Enumeration;

/**
 * WCVirtualTree is a binary tree whose nodes are held in a WCVirtualNodeFactory and referenced
 * by integer index. Besides the up, left and right links, every node has a "down" link to the
 * next node in sorted order, so the items can also be walked sequentially starting at firstNode.
 */
public class WCVirtualTree 
{	public final static boolean debug = false;


	public static final int PREORDER = 0;
	public static final int POSTORDER = 1;
	public static final int INORDER = 2;
    public final static int NULL = -1;
	/* 
	 * The following variables are pointers to items in the array
	 */
	private int root = -1;
    private int forEachCursor = -1;
    private int findCursor = -1;
    private int cursor = -1;
	private int firstNode = -1;
	private int largerNode = -1;
	private int smallerNode = -1;
	private int order = INORDER;
	private int nodeCount = 0;
	/*
	 * A WCVirtualNodeFactory holds the actual values
	 */		
	private WCVirtualNodeFactory v;

	/**
	 * Create a new Virtual tree with a KeyLength
	 * @param keyLength
	 */
	public WCVirtualTree(int offset, int keyLength) {
		v = new WCVirtualNodeFactory(offset, keyLength);
	}
	/**
	 * Add an item to tree
	 * @param c
	 * @param offset
	 */
	public synchronized void addItem(char[] c, int indexNum, int offset) {
		// Both fields still hold state from the previous insert, so they are cleared before
		// installNode records the nearest larger and smaller ancestors along the new path.
		largerNode = -1;
		smallerNode = -1;
		if (root == -1) {
			root = v.add(c, indexNum, offset);
			// The first item is also the start of the sorted down chain.
			firstNode = root;
		} else {
			installNode(c, indexNum, offset, root);
		}
		nodeCount++;
	}


	public synchronized boolean isEmpty() {
            if ( root == -1 ) return true;
            else return false;
	}

	/**
	 * Remove an item from the tree
	 * @param c
	 */
	public synchronized void removeItem(char[] c) {
		if ( root != -1 ) {
			if ( removeNode(c, root) ) nodeCount--;
		}
	}

	/**
	 * Remove an item from the tree
	 * @param c
	 */
	public synchronized void removeItem(char[] c, int node) {
		if ( node != -1 ) {
			if ( removeNode(c, node) ) nodeCount--;
		}
	}

	/**
	 * Find an entry record
	 * @param c
	 */
	public synchronized WCKeyItem find(char[] c) {
		WCKeyItem keyItem = null;
		findCursor = findNode(c, root);
		/* 
		*  Create key Item object...
		*/
		if ( findCursor != -1 ) {
			// Returns null when nothing matches; findCursor keeps the matched node or -1.
			keyItem = new WCKeyItem(v.getValue(findCursor), v.getKeyIndex(findCursor), v.getOffset(findCursor), v.getPage(findCursor));
		} 
		return keyItem;		
	}

    /**
     * Find the node pointer for a virtual ptr
     * @param c
     * @param n
     * @return pointer in array
     */
    private int findNode(char[] c, int n) {
		int node = -1;
        // An empty subtree or a null key yields -1.
        if ( n == -1 || c == null ) return -1;
        if ( isEqualTo(v, c, n) ) {
            node = n;
        } else {
            // Both subtrees are searched rather than following the ordering, because a short key
            // can match several nodes; a search that finds nothing visits every node.
            node = findNode(c, v.getRight(n));
            if ( node == -1 ) node = findNode(c, v.getLeft(n));
        }
        return node;
    }

	/**
	 * Get the appropriate index.offset value for this entry
	 * @param index
	 * @return "index.offset" value
	 */
	public int getOffset(int index) {
		return v.getOffset(index);
	}

	/** 
	 * Get the constant index number of this item
	 * @param index
	 * @return indexNum
	 */
	public int getIndexNum(int index) {
		return v.getKeyIndex(index);
	}

	/**
	 * Get a reference to the page that contains this item
	 * @param index
	 * @return page
	 */
	public WCVirtualNodePage getPage(int index) {
		return v.getPage(index);
	}

	/**
	 * Get the character values for this item
	 * @param index
	 * @return character "key" value
	 */
	public char[] getValue(int index) {
		return v.getValue(index);
	}

	// insert a new node in the tree, sorting as we go
	private void installNode(char[] c, int indexNum, int offset, int n) {
		// Keys equal to a node go right, so duplicates are kept and follow the earlier equal items
		// in the down chain.
		if ( isLessThan(v, c, n) ) {
			largerNode = n;
			if ( v.getLeft(n) == -1 ) {
				int newNode = v.add(c, indexNum, offset);
				v.setLeft(n, newNode);
				v.setUp(newNode, n);
				// The new node's successor is the last ancestor it went left under; -1 means it is
				// now the largest item.
				v.setDown(newNode, largerNode);
				// No smaller ancestor was passed, so the new node heads the sequence. Example:
				// with "B" as root, adding "A" gives A.down = B and firstNode = A; adding "C" then
				// sets B.down = C and C.down = -1.
				if ( smallerNode == -1 ) {
					firstNode = newNode;
				} else {
					v.setDown(smallerNode, newNode);
				}
			} else {
				installNode(c, indexNum, offset, v.getLeft(n));
			}
		} else {
			smallerNode = n;
			if ( v.getRight(n) == -1 ) {
				int newNode = v.add(c, indexNum, offset);
				v.setRight(n, newNode);
				v.setUp(newNode, n);
				v.setDown(newNode, largerNode);
				v.setDown(smallerNode, newNode);
			} else {
				installNode(c, indexNum, offset, v.getRight(n));
			}
		}
	}

	private int farthestRight(int n) {
		while ( v.getRight(n) != -1 ) {
			n = v.getRight(n);
		}
		return n;
	}

	private int farthestLeft(int n) {
		while ( v.getLeft(n) != -1 ) {
			n = v.getLeft(n);
		}
		return n;
	}

	// find the node prior to the supplied node in the sorted list
	private int findPrevious(int n) {
		int start = n;
		int ret = -1;
		n = v.getUp(n);
		while ( n != -1 ) {
			if ( v.getDown(n) == start ) {
				ret = n;
				break;
			}
			n = v.getUp(n);
		}
		return n;
	}

	private boolean removeNode(char[] c, int n) {
		int tmp;
		boolean ret = false;
		if ( isEqualTo(v, c, n) ) {
			ret = true;
			if ( n == root ) {
				if ( v.getLeft(n) == -1 ) {
					root = v.getRight(n);
					firstNode = v.getDown(n);
				} else if ( v.getRight(n) == -1 ) {
					v.setDown(farthestRight(v.getLeft(n)), v.getDown(n));
					root = v.getLeft(n);
				} else {
					tmp = farthestRight(v.getLeft(n));
					v.setRight(tmp, v.getRight(n));
					v.setDown(tmp, v.getDown(n));
					v.setUp(v.getRight(n), tmp);
					root = v.getLeft(n);
				}
			} else {
				// Which parent link gets rewired depends on whether n is the left or the right
				// child.
				if ( v.getLeft(v.getUp(n)) == n ) {
					if ( v.getLeft(n) == -1 && v.getRight(n) == -1 ) {
						tmp = findPrevious(n);
						v.setLeft(v.getUp(n), -1);
						if ( firstNode == n ) {
							firstNode = v.getDown(firstNode);
						} else {
							v.setDown(tmp, v.getDown(n));
						}
					} else if ( v.getLeft(n) == -1 ) {
						tmp = findPrevious(n);
						v.setLeft(v.getUp(n), v.getRight(n));
						v.setUp(v.getRight(n), v.getUp(n));
						if ( firstNode == n ) {
							firstNode = v.getDown(firstNode);
						} else {
							v.setDown(tmp, v.getDown(n));
						}
					} else if ( v.getRight(n) == -1 ) {
						tmp = farthestRight(v.getLeft(n));
					 	v.setLeft(v.getUp(n), v.getLeft(n));
						v.setUp(v.getLeft(n), v.getUp(n));
						v.setDown(tmp, v.getDown(n));
					} else {
						// The left subtree takes n's place, and n's right subtree is hung under
						// the rightmost node of that left subtree, which is n's predecessor; that
						// node's down then skips over n.
						tmp = farthestRight(v.getLeft(n));
						v.setLeft(v.getUp(n), v.getLeft(n));
						v.setRight(tmp, v.getRight(n));
						v.setDown(tmp, v.getDown(n));
						v.setUp(v.getLeft(n), v.getUp(n));
						v.setUp(v.getRight(n), tmp);
					}
				} else {
					if ( v.getLeft(n) == -1 && v.getRight(n) == -1 ) {
						v.setRight(v.getUp(n), -1);
						// A right-child leaf's parent is its predecessor, so the parent's down
						// jumps over n.
						v.setDown(v.getUp(n), v.getDown(n));
					} else if ( v.getLeft(n) == -1 ) {
						v.setRight(v.getUp(n), v.getRight(n));
						v.setUp(v.getRight(n), v.getUp(n));
						v.setDown(v.getUp(n), v.getDown(n));
					} else if ( v.getRight(n) == -1 ) {
						tmp = farthestRight(v.getLeft(n));
						v.setRight(v.getUp(n), v.getLeft(n));
						v.setUp(v.getLeft(n), v.getUp(n));
						v.setDown(tmp, v.getDown(n));
					} else {
						tmp = farthestRight(v.getLeft(n));
						v.setRight(v.getUp(n), v.getLeft(n));
						v.setRight(tmp, v.getRight(n));
						v.setDown(tmp, v.getDown(n));
						v.setUp(v.getLeft(n), v.getUp(n));
						v.setUp(v.getRight(n), tmp);
					}
					ret = true;
				}
			}
		} else {
			if ( isGreaterThan(v, c, n) ) {
				if ( v.getRight(n) == -1 ) {
					ret = false;
				} else {
					ret = removeNode(c, v.getRight(n));
				}
			} else if ( isLessThan(v, c, n) ) {
				if ( v.getLeft(n) == -1 ) {
					ret = false;
				} else {
					ret = removeNode(c, v.getLeft(n));
				}
			}
		}
		return ret;
	}

	private boolean preorder(WCForEach f, int n) {		
		if ( n != -1 ) {
			// A false return from the callback stops the whole walk and records the stopping node
			// for forEachItem.
			if ( !f.forEach(n) ) { forEachCursor = n; return false; }
			if ( !preorder(f, v.getLeft(n)) ) return false;
			if ( !preorder(f, v.getRight(n)) ) return false;
		}
		return true;
	}

	private boolean inorder(WCForEach f, int n) {
		if ( n != -1 ) {
			if ( !inorder(f, v.getLeft(n)) ) return false;
			if ( !f.forEach(n) ) {forEachCursor = n; return false; }
			if ( !inorder(f, v.getRight(n)) ) return false;
		}
		return true;
	}

	private boolean postorder(WCForEach f, int n) {
		if ( n != -1 ) {
			if ( !postorder(f, v.getLeft(n)) ) return false;
			if ( !postorder(f, v.getRight(n)) ) return false;
			if ( !f.forEach(n) ) {forEachCursor = n; return false; }
		}
		return true;
	}

	/**
	 * Follows down links from n, one item at a time.
	 * Starting at -1 returns false without calling the callback.
	 */
	public synchronized boolean seqorder(WCForEach f, int n) {
		while ( n != -1 ) {
			if ( !f.forEach(n) ) {forEachCursor = n; return false; }
			n = v.getDown(n);
		}
		return false;
	}

	/**
	 * Values other than PREORDER, POSTORDER and INORDER are ignored, and the current order is
	 * kept.
	 */
	public synchronized void setOrder(int order) {
		switch (order) {
			case 0:
			case 1:
			case 2:
			  this.order = order;
			  break;
			default:
			  break;

		}
	}

	public synchronized int getOrder() {
		return order;
	}

	public int getNodeCount() {
		return nodeCount;
	}

	public synchronized void iterate(WCForEach f) {
		 // Reset so that forEachItem reports -1 when the walk ran to the end.
		 forEachCursor = -1;
		 switch ( order ) {
		 case PREORDER:
			 preorder(f, root);
			 break;
	   	 case POSTORDER:
			 postorder(f, root);
			 break;
	  	 case INORDER:
			 inorder(f, root);
			 break;
	  	default:
			break;
		} 
	}

	public synchronized void iterateSeq(WCForEach f, char[] c) {
		 forEachCursor = -1;
		 if ( c != null ) {
            int node = findNode(c, root);
            // A key shorter than keyLength_ is a prefix and may match several nodes.
            if ( node != -1 && c.length < v.keyLength_ ) {
                // partial key: move to the leftmost matching node to start the sequence
                int prev = node;
                while ( node != -1 ) {
                    node = findNode(c, v.getLeft(node));
                    if ( node == -1 ) { node = prev; break; }
                    prev = node;
                }
            }
			seqorder(f, node);
		 } else {
			seqorder(f, firstNode);
		 }
	}

	/** 
	 * @return node at which the last iteration was stopped, or -1
	 */
	public synchronized int forEachItem() {
		return forEachCursor;
	}

	/**
	 * Test to see if a key is less than a node key
	 */
	static public boolean isLessThan(WCVirtualNodeFactory v, char[] key, int node) {
		boolean ret = false;
		if ( compareKey(v, key, node) < 0 ) ret = true;
		return ret;
	}

	/**
	 * Test to see if a key is greater than a node key
	 */
	static public boolean isGreaterThan(WCVirtualNodeFactory v, char[] key, int node) {
		boolean ret = false;
		if ( compareKey(v, key, node) > 0 ) ret = true;
		return ret;
	}

	/**
	 * Test to see if a key is equal to a node key
	 */
	public boolean isEqualTo(char[] key, int node) {
		return isEqualTo(v, key, node);
	}

	/**
	 * Test to see if a key is equal to a node key
	 */
	static protected boolean isEqualTo(WCVirtualNodeFactory v, char[] key, int node) {
		boolean ret = false;
		if ( compareKey(v, key, node) == 0 ) ret = true;
		return ret;
	}

	/**
	 * Compare with node key
	 */
	static public int compareKey(WCVirtualNodeFactory v, char[] key, int node) {
		int diff = 0;
		WCVirtualNodePage page = v.getPage(node);
		int index = v.getPageIndex(node);
		int offset = page.getValueOffset(index);

		// Only the shorter of the two lengths is compared, so a short key matches any node that
		// starts with it, and an empty key equals every node. Example: "Em" against "Employee  "
		// gives 0, while "Ez" gives 'z' - 'm' = 13.
		int len = Math.min(key.length, v.keyLength_);
		for (int i = 0; i < len; i++) {
			diff = (int)key[i] - (int)page.data_[offset+i];
			if ( diff != 0 ) break;
		}
		return diff;
	}

	public Enumeration elements() {
		return new BinaryTreeEnumerator();
	}
	
	class BinaryTreeEnumerator implements Enumeration {
		WCVirtualTree tree;
	
		BinaryTreeEnumerator() {
			// All enumerators share the tree's cursor field, so creating one restarts any other
			// still in progress.
			cursor = firstNode;
		}
	
		public boolean hasMoreElements() {
			        return ( cursor != -1 );
		}
	
		public Object nextElement() {
						int tmp = cursor;
						// At the end, null is returned rather than an exception thrown.
						if ( tmp == -1 ) return null;
						cursor = v.getDown(cursor);
						return v.getValue(tmp);	
		}
	}

	/**
	 * Test class
	 */
	static public void main(String[] args) {
			String[] data = {"Employee  ", "Employee  ", "Emmployee ", "Emnployee ", "Emlployee ", "Employee1 "};
			WCVirtualTree tree = new WCVirtualTree(0, 10);
			int i;
			for (i = 0; i < data.length; i++) {
				tree.addItem(data[i].toCharArray(), i, i);
			}

			Enumeration e = tree.elements();
			while ( e.hasMoreElements() ) {
				char [] c = (char[])e.nextElement();
				System.out.println(new String(c));
			}
			tree.removeItem(("00").toCharArray());
			tree.removeItem(("02").toCharArray());
			tree.removeItem(("03").toCharArray());
			tree.removeItem(("13").toCharArray());
			e = tree.elements();
			while ( e.hasMoreElements() ) {
				System.out.println("Element="+new String((char[]) e.nextElement()));
			}
			tree.addItem(("ZZZZ      ").toCharArray(),i, 5);
			e = tree.elements();
			while ( e.hasMoreElements() ) {
				System.out.println("Element="+new String((char[]) e.nextElement()));
			}
	}
}
