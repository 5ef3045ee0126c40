/*
 * Builds a tree of keys from nested "key" elements, reading the name plus optional pos and value
 * attributes. A child key is kept by name only when it has child nodes of its own. A child with
 * both pos and value adds a pos-to-value entry that getValueForPos looks up. Any other child
 * element tag raises WCXMLUnknownTypeException.
 */
package exs.xml;

import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
<p>Class: WCXMLKey</p>
<p>Description: Recursive sub-key object.</p>

@see WCXML
@see WCXMLPositionTranslator
@see WCXMLPositionDocument
@see org.w3c.dom.Element
*/
public class WCXMLKey {
  private Element elem_;
  private String name_;
  private String pos_;
  private String value_;
  private Hashtable subKeys_;
  private Hashtable positions_;

  /** Creates a key object, with its sub keys, from the specified element. */  
  public WCXMLKey(Element elem) throws WCXMLException {
    elem_                  = elem;
    name_                  = elem.getAttribute(WCXML.ATTR_NAME);
    if (elem.hasAttribute(WCXML.ATTR_POS)) {
      pos_                 = elem.getAttribute(WCXML.ATTR_POS);
    }
    if (elem.hasAttribute(WCXML.ATTR_VALUE)) {
      value_               = elem.getAttribute(WCXML.ATTR_VALUE);
    }
    NodeList nodeList = elem.getChildNodes();
    // Both tables are created whenever any child node exists, including whitespace text nodes, so
    // they can stay empty.
    if (nodeList.getLength() > 0) {
      subKeys_ = new Hashtable(nodeList.getLength());
      positions_ = new Hashtable(nodeList.getLength());
      for (int i=0; i < nodeList.getLength(); i++) {
        if (nodeList.item(i) instanceof Element) {
          Element child = (Element)nodeList.item(i);
          String type = child.getTagName();
          if (type.equals(WCXML.TYPE_KEY)) {
            WCXMLKey key = new WCXMLKey(child);
            // Leaf keys are not stored as sub keys; they contribute only their pos-to-value entry.
            if (key.hasSubKeys()) {
              subKeys_.put(key.getName(),key);
            }
            // Repeated names or positions overwrite earlier entries, since Hashtable.put replaces
            // the value.
            if (key.hasPosition() && key.getValue() != null) {
              positions_.put(key.getPos(), key.getValue());
            }
          } else {
            throw new WCXMLUnknownTypeException(type);
          }
        }
      }
    }
  }
  
  public String getName() {
      return name_;
  }
  
  public String getValue() {
      return value_;
  }
  
  /**
   * True means the element had child nodes, not that the table holds any keys.
   */
  public boolean hasSubKeys() { return subKeys_!= null; }

  public boolean hasPosition() { return pos_!= null; }

  public String getPos() {
    return pos_;
  }

  /** Return the sub keys of this key. */
  public Hashtable getKeys() { return subKeys_; }

  /** Return the document element */
  public Element getElement() { return elem_; }
  
  /**
   * Falls back to the decimal string of pos. For example, with {"2" -> "total"}, pos 2 gives
   * "total" and pos 3 gives "3".
   */
  public String getValueForPos(int pos) throws WCXMLException {
    if (positions_ == null) return String.valueOf(pos);
    String value = (String)positions_.get(String.valueOf(pos));
    if (value == null) return String.valueOf(pos);
    return value;
  }

} // WCXMLKey
