package exs.util;

import exc.com.WCComparable;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * Sorted list backed by a WCList.
 * Items on the list are sorted either in ascending or descending order
 */
public class WCSortedList
    implements WCOrganizer, Serializable
{
    /**
     * This is fixed at construction, and addItem relies on the list already following this order.
     */
    boolean ascending;
    /**
     * The list's current position is shared by addItem, find, removeItem and every ListEnumerator.
     */
    WCList list;

    /** Construct a sorted list on the given backing list.
     *  @param list backing list of objects
     *  @param ascending if true objects are sorted in ascending order, else
     *  descending order.
     */
    public WCSortedList(WCList list, boolean ascending) {
        this.list = list;
        this.ascending = ascending;
    }

    /** Construct a sorted list on the given backing list,
     *  sorted in ascending order.
     */
    public WCSortedList(WCList list) {
        this(list, true);
    }

    /** Construct a sorted list with a linked list as the backing store,
     *  sorted in ascending order.
     */
    public WCSortedList() {
        this(true);
    }

    /** Construct a sorted list with a linked list as the backing store.
     *  @param ascending if true objects are sorted in ascending order, else
     *  descending order.
     */
    public WCSortedList(boolean ascending) {
        this(new WCLinkedList(), ascending);
    }

    /** Insert an object in ascending or descending order into the sorted list.
     *  @see WCComparable#isLessThan
     */
    public synchronized void addItem(WCComparable object) {
        try {
            boolean inserted = false;
            if (ascending) {
                for (list.goFirst();
                     !list.offList();
                     list.goForward()) {
                    // The strict comparison places a new item after any items it equals, so equal
                    // items keep their insertion order. An empty list, or one with no item after
                    // which it belongs, falls through to insertLast.
                    if (object.isLessThan((WCComparable)list.getCurrent(), -1)) {
                        list.insertBefore(object);
                        inserted = true;
                        break;
                    }
                }
            }
            else {
                for (list.goFirst();
                     !list.offList();
                     list.goForward()) {
                    if (object.isGreaterThan((WCComparable)list.getCurrent(), -1))
                    {
                        list.insertBefore(object);
                        inserted = true;
                        break;
                    }
                }
            }
            if (!inserted)
                list.insertLast(object);
        }
        catch (WCOffListException e) {}
    }

    /** Remove every object equal to the given one from the sorted list.
     *  Use removeCurrent() after using find() if you only want to remove
     *  a particular object, without removing others it considers equal.
     *  @param object the object to compare against
     *  @see WCComparable#isEqualTo
     */
    public synchronized void removeItem(WCComparable object) {
        try {
            // Each pass relies on find leaving the match as the current item, and each pass
            // rescans from the head after a removal.
            while (find(object) != null) {
                list.removeCurrent();
            }
        }
        catch (WCOffListException e) {}
    }

    /** Find the first object in the sorted list equal to the given one
     *  and leave it as the current item.
     *  @param object the object to compare against
     *  @see WCComparable#isEqualTo
     */
    public synchronized Object find(WCComparable object) {
        // Returns null when nothing matches, and the list is then left off its end.
        Object obj = null;
        try {
            for (list.goFirst();
                 !list.offList();
                 list.goForward()) {
                if (object.isEqualTo((WCComparable)list.getCurrent(), -1)) {
                    obj = list.getCurrent();
                    break;
                }
            }
        }
        catch (WCOffListException e) {}
        return obj;
    }


    /** @see java.util.Enumeration
     */
    public Enumeration elements() {
        // Enumerations walk the list's own cursor. Two enumerations, or any add, find or remove
        // during one, move each other's position.
        return new ListEnumerator();
    }

    /** Returns total number of items in list
     */
    public synchronized int numItems() { return list.numItems(); }

    /** Returns true if list is empty
     */
    public synchronized boolean isEmpty() { return list.isEmpty(); }

    /** Implements an Enumeration for the sorted list
     *  @see java.util.Enumeration
     */
    class ListEnumerator implements Enumeration {
        /**
         * Resets the shared cursor to the head.
         */
        ListEnumerator() {
            list.goFirst();
        }

        /** Returns true if next element exists */
        public boolean hasMoreElements() { return !list.offList(); }

        /** Returns next element */
        synchronized public Object nextElement() {
            Object ret = null;
            try {
                ret = list.getCurrent();
                list.goForward();
            }
            catch (WCOffListException e) {}
            return ret;
        }
    }
}
