package exs.util;

import exc.com.WCComparable;

import java.util.Enumeration;

/**
 * Items are handled through WCComparable. Callers must check uniqueness before addItem, since
 * implementations are not required to reject duplicates.
 */
public interface WCOrganizer {
 /**
   * Add a new item to the list. it is the responsibility of the
   * outer class to make sure this is really a unique entry.
   * @param data Data item to add
   */
  public void addItem(WCComparable data);

  /**
   * Remove an item from the list.
   * @param data Data item to remove.
   */
  public void removeItem(WCComparable data);

  /**
   * Find an item in the list.
   * @param data Data item to find.
   */
  public Object find(WCComparable data);

  /**
   * Return all items in a list
   */
  Enumeration elements();
}
