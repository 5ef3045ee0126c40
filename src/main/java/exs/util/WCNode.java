package exs.util;

import java.io.Serializable;

/**
 * This class is really intended to be used a substructure
 * of the WCLinkedList type of objects. This only uses the '<code>left</code>
 * and '<code>right</code>' links. It does not use the '<code>up</code>' and '
 * <code>down</code>'.
 * 
 */

class WCNode implements Serializable {
    /**
     * Serialized lists stay readable only while this value is unchanged.
     */
    static final long serialVersionUID = 4800401753573512246L;
  WCNode left;
  WCNode right;
  /**
   * WCLinkedList never sets up or down, so they stay null there.
   */
  WCNode up;
  WCNode down;
  Object value;

  WCNode(Object obj) {
    value = obj;
    left = null;
    right = null;
    up = null;
    down = null;
  }
}
