/*
 * Declares a list navigated by a cursor, where inserting before or after, removing the current
 * item and stepping forward or backward act relative to that cursor.
 */
package exs.util;

public interface WCList {

  void insertBefore(Object someObject) throws WCOffListException;

  void insertAfter(Object someObject) throws WCOffListException;

  void insertLast(Object someObject);

  void insertFirst(Object someObject);

  void removeLast() throws WCOffListException;

  void removeFirst() throws WCOffListException;

  void removeCurrent() throws WCOffListException;

  void goFirst();

  void goLast();

  void goForward() throws WCOffListException;

  void goBackward() throws WCOffListException;

  Object getCurrent() throws WCOffListException;

  boolean offList();

  boolean isEmpty();

  int numItems();
}
