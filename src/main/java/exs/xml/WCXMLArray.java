package exs.xml;

import exc.com.GVector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
<p>Class: WCXMLArray</p>
<p>Description: XML array object. Extends {@link WCXMLElement}</p>

@see WCXML
@see WCXMLElement
@see org.w3c.dom.Document
@see org.w3c.dom.Element
*/
public class WCXMLArray extends WCXMLElement {
  /**
   * The caller's array is kept as given, not copied.
   */
  private String[] array_;
  
  /** Creates an array element holding one text child per string.
   */
  public WCXMLArray(Document doc, int pos, String keys[], String[] array) throws WCXMLException {
    super(doc, pos, keys);
    array_ = array;
    // Children get the same keys as the array itself, not a longer key path.
    for (int i=0; i<array.length; i++) {
      addText(i, keys, array[i]);
    }
  }
  
  /** Creates an WCXMLArray object from a XML document element.
   */
  public WCXMLArray(Element elem) throws WCXMLException {
    super(elem);
    // getElementsByTagName finds text elements at any depth, not only direct children.
    NodeList strings = elem_.getElementsByTagName(WCXML.TYPE_TEXT);
    GVector values = new GVector(strings.getLength());
    values.setSize(strings.getLength());
    for (int i=0; i<strings.getLength(); i++) {
      WCXMLText text = new WCXMLText((Element)strings.item(i));
      // Each value lands at its own pos, not in document order. Texts with pos 2, 0 and 1 give an
      // array in pos order.
      values.setElementAt(text.getText(), text.getPos());
    }
    array_  = values.toStringArray();
  }

  /** Return the type of this element. */
  public String getType() { return WCXML.TYPE_ARRAY; }
  
  /** Return the array value. */
  public String[] getArray() { return array_; }
  
  /** Creates a new WCXMLText object as a child of this element. */
  public WCXMLText addText(int pos, String[] keys, String string) 
                                                       throws WCXMLException {
    WCXMLText text = new WCXMLText(doc_, pos, keys, string);
    elem_.appendChild(text.getElement());
    return text;
  }
  
} // WCXMLArray
