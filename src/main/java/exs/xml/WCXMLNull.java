package exs.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
<p>Class: WCXMLNull</p>
<p>Description: XML null object. Extends {@link WCXMLElement}</p>

@see WCXML
@see WCXMLElement
@see org.w3c.dom.Document
@see org.w3c.dom.Element
*/
public class WCXMLNull extends WCXMLElement {
  
  /** Creates a null element at the specified position.
   */
  public WCXMLNull(Document doc, int pos, String keys[]) throws WCXMLException {
    // Writes an element that carries only the pos attribute. When read back, WCXMLGRowElement
    // stores a null row at that position.
    super(doc, pos, keys);
  }
  
  /** Creates an WCXMLNull object from an XML document element.
   */
  public WCXMLNull(Element elem) throws WCXMLException {
    super(elem);
  }

  /** Return the type of this element. */
  public String getType() { return WCXML.TYPE_NULL; }
  
} // WCXMLNull
