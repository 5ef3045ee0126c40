package exs.util;

import java.io.Serializable;

/**
 * This class simply implements a double-linked list.
 * The primary difference between this and the Java <code>Vector</code> class,
 * is that this class maintains a <b>cursor</b>.
 * <p>
 * A cursor can be placed on a value and extracted so that you can process that
 * cursor value. You can move the cursor from one value to the next, back-forth,
 * first-last. You can perform several insert operations, or remove the current
 * cursor value from the list. You can also test to see if the cursor is off the
 * minimum-maximum valid range. 
 * <p> 
 * This class is very useful if you want method's to know that 
 * they have an active reference to a list item. If you just want a linear
 * list of objects, then you may want to consider using the Java 
 * <code>Vector</code> class instead.
 * 
 */
public class WCLinkedList implements WCList, Serializable {

	/**
	 * Must equal the node count. Every path changes it exactly once, which is why empty and
	 * single-item cases delegate instead of counting themselves.
	 */
	int numItems;
  WCNode first = null;
  WCNode cursor = null;
  WCNode last = null;
  // used for 'for each' processing
  WCNode forEachCursor;

  /**
   * All objects inserted into this list are linked-listed in the same building sequential order they are added.
   */  
  public WCLinkedList() {
		numItems = 0;
  }

  /**
   * After any insert the cursor sits on the new item.
   */
  synchronized public void insertFirst(Object someObject)
  {
    WCNode newNode = new WCNode(someObject);
    if ( isEmpty() == true )
    {
      first = newNode;
      cursor = newNode;
      last = newNode;
    }
    else
    {
      newNode.right = first;
      first.left = newNode;
      first = newNode;
      cursor = newNode;
    }
	numItems++;
  }

  synchronized public void insertLast(Object someObject)
  {
    WCNode newNode = new WCNode(someObject);
    if ( isEmpty() == true )
    {
      // Delegated so numItems is incremented only once; newNode goes unused on this path.
      insertFirst(someObject);
    }
    else
    {
      last.right = newNode;
      newNode.left = last;
      last = newNode;
      cursor = newNode;
      numItems++;
    }
  }

	/**
	 * Insert an object AFTER the Current Cursor position.
   * @throws exs.util.WCOffListException
	 */
  
synchronized public void insertAfter(Object someObject)
    throws WCOffListException
  {
    WCNode newNode = new WCNode(someObject);
    if ( isEmpty() == true )
    {
      // On an empty list the cursor position is ignored.
      insertFirst(someObject);
    }
    else if ( offList() == false && cursor.equals(last) == true )
    {
      // Delegated so that last moves to the new node.
      insertLast(someObject);
    }
    else if ( offList() == false )
    {
      newNode.right = cursor.right;
      // cursor.right is non-null here because the cursor is not on last.
      cursor.right.left = newNode;

      cursor.right = newNode;
      newNode.left = cursor;

      cursor = newNode;
      if ( cursor.left.equals(last) == true )
        last = cursor;
		numItems++;
    }
    else
    {
      throw new WCOffListException();
    }
  }


  /**
	 * Insert a new item in List <b>one item BEFORE cursor</b>! If 
	 * cursor is on first item of list, then behaves exactly like
	 * <code>insertFirst()</code>
   * @throws exs.util.WCOffListException
	 */ 
  synchronized public void insertBefore(Object someObject) throws WCOffListException
  {
    WCNode newNode = new WCNode(someObject);
    // Cursor on first, or an empty list, both insert at the head. A non-empty list with the cursor
    // off throws.
    if ( isEmpty() == true  ||  cursor == first )
    {
      insertFirst(someObject);
    }
    else if ( offList() == false )
    {
      // Stepping back and then inserting after places the item just before the original cursor,
      // and the cursor ends on it.
      goBackward();
      insertAfter(someObject);
    }
    else
    {
      throw new WCOffListException();
    }
  }


  /**
	 * Remove first item in list, cursor is placed at new first item.
   * @throws exs.util.WCOffListException If List is empty.
	 */
  synchronized public  void removeFirst() throws WCOffListException
  {
    // The cursor always moves to the new first item, wherever it was before.
    if ( isEmpty() == true )
    {
      throw new WCOffListException("Cannot remove when list is empty");
    }
    else if ( first == last )
    {
      first = null;
      last = null;
      cursor = null;
    }
    else
    {
      // Clears the back link so the new first item has no left neighbour.
      first.right.left = null;
      first = first.right;
      cursor = first;
    }
		numItems--;
  }

  /**
	 * Remove the last item in the list.
   * @throws exs.util.WCOffListException
	 */
  synchronized public void removeLast() throws WCOffListException
  {
    if ( isEmpty() == true )
    {
      throw new WCOffListException("Cannot remove when list is empty");
    }
    else if ( first == last )
    {
      // Delegated so a single-item list empties with one decrement.
      removeFirst();
    }
    else // at least two items in list
    {
      // The cursor always moves to the new last item.
      last.left.right = null;
      last = last.left;
      cursor = last;
		numItems--;
    }
  }

	/**
	 *Removes the current cursor item in list. The cursor moves to the right of the removed item, or at the end of the list, if needed.
	 *If the caller wishes to process and then remove items from a list, then they more than likely should use the
	 *<code>iterate()</code> method, of this object rather than the method.
	 *This method handles special-case processing, so that the <code>last</code>, <code>first</code>, and <code>cursor</code> items
	 *in the list are handled accordingly, depending on the user action. 
	 *<p>
	 *@throws WCOffListException if the cursor is positioned off an item.
	 */
  synchronized public void removeCurrent() throws WCOffListException
  {
    // Removing first or last lands the cursor on the new first or last item. Otherwise it moves to
    // the right neighbour.
    if ( offList() == true )
    {
      throw new WCOffListException("Cannot remove when cursor is off");
    }
    else if ( cursor.equals(first) )
    {
      removeFirst();
    }
    else if ( cursor.equals(last) )
    {
      removeLast();
    }
    else
    {
      cursor.left.right = cursor.right;
      cursor.right.left = cursor.left;
      cursor = cursor.right;
			numItems--;
    }
  }

  /**
	 * Retrieve the object stored at cursor position.
	 * @throws exs.util.WCOffListException
	 */
  synchronized public Object getCurrent() throws WCOffListException
  {
    if ( offList() == true )
    {
      throw new WCOffListException("Cannot get item if cursor is off");
    }
    else
    {
      return(cursor.value);
    }
  }

  /**
   * Test Cursor to determine if it is off the list.
   */
  synchronized public boolean offList()
  {
    // The cursor becomes null after moving past either end, after a find miss, and on an empty
    // list.
    return(cursor == null);
  }

  /**
   * Test List to determine if it contains any items.
   */
  synchronized public boolean isEmpty()
  {
    return(first == null);
  }

  /**
   * Move cursor to first item in list.
   */
  synchronized public void goFirst()
  {
    cursor = first;
  }

  /**
   * Move cursor to last item in list.
   */
  synchronized public void goLast()
  {
    cursor = last;
  }

	/**
	 * Move the cursor one position forward
	 *
	 * @throws exs.util.WCOffListException if cursor is off value range.
	 */
  synchronized public void goForward() throws WCOffListException
  {
    // Stepping past last does not throw; the cursor just goes off the list. Only moving while
    // already off throws.
    if ( offList() == true )
    {
      throw new WCOffListException("Cannot go to next item in list if cursor is offList()");
    }
    else
    {
      cursor = cursor.right;
    }
  }

	/**
	 * Move the cursor one position backward.
	 * <p>
	 * @throws exs.util.WCOffListException if cursor is off value range.
	 */
  synchronized public void goBackward() throws WCOffListException
  {
    if ( offList() == true )
    {
      throw new WCOffListException("Cannot go back if cursor is offList() ");
    }
    else
    {
      cursor = cursor.left;
    }
  }

  /**
   * Finds the first occurrence of the value in the list, starting at the
   * first item. The cursor is placed on it, or off the list if not found.
	 *
	 * @param obj Object to search for in list.
   */
  synchronized public void find(Object obj)
  {
    boolean found = false;
    WCNode i = first;
    while ( i != null )
    {
      // Calls equals on stored values, so items must be non-null.
      if ( i.value.equals(obj) == true )
      {
        found = true;
        cursor = i;
        break;
      }
      i = i.right;
    }
    if ( found==false )
      cursor = null;
  }

  /**
	 * Removes the first item in the list that matches <code>obj</code>.
	 * @param obj  The object to remove in WCList
   */
  synchronized public void remove(Object obj)
  {
    // Does nothing when obj is absent; the cursor is left off the list.
    try
    {
      find(obj);
      if ( offList() == false )
        removeCurrent();
    }
    catch (WCOffListException e)
    {
      System.out.println("Serious internal error in remove(obj) "+e);
    }
  }

  /**
	 * Returns the item at which the last <code>iterate()</code> call stopped.
   * @return The item value; null if the iteration ran through the whole list.
	 */
  synchronized public Object forEachItem()
  {
    Object o = null;
    if ( forEachCursor != null )
    {
      o = forEachCursor.value;
    }
    return(o);
  }

	/**
	 * Iterate through every item in the list.
	 * <p>
	 * The caller needs to implement the 'WCForEach' interface. The
	 * iteration stops at the first item for which <code>forEach()</code>
	 * returns false.
	 *
	 * @param f The implemented <code>WCForEach</code> class.
	 */
  synchronized public void iterate(WCForEach f)
  {
    // Reset so forEachItem returns null after a full pass.
    forEachCursor = null;
    WCNode i = first;
    while (i != null) {
      if ( f.forEach(i.value)==false )
      {
        forEachCursor = i;
        break;
      }
      i = i.right;
    }
  }

	/**
	 *Return the number of Items in a List.
	 *
	 *@return int The number of items in the list.
	 */

	synchronized public int numItems(){
		return numItems;
	}
}
