package exs.util;

/**
 * This is an implemented interface for use with
 * <code>WCLinkedList</code> especially.
 * It is used to iterate through a list of items.
 * 
 */
public interface WCForEach {
	/**
	 * Return false to stop the iteration. WCLinkedList.iterate calls only this Object variant.
	 */
	boolean forEach(Object obj);
        boolean forEach(int val);
}
