package exs.xml;

import exc.com.GRow;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
<p>Class: WCXMLGRow</p>
<p>Description: XML grow object. Extends {@link WCXMLGRowElement}.</p>

@see WCXML
@see WCXMLElement
@see WCXMLGRowElement
@see exc.com.GRow
@see org.w3c.dom.Document
@see org.w3c.dom.Element
*/
public class WCXMLGRow extends WCXMLGRowElement {
  
  /**
   * grow must not be null. Its own name becomes the name attribute and the last entry of the
   * children's key path.
   */
  public WCXMLGRow(Document doc, int pos, String[] keys, GRow grow) throws WCXMLException {
    super(doc, pos, keys, grow, grow.getName());
  }
  
  /** Creates an WCXMLGRow object from an XML document element.
   */
  public WCXMLGRow(Element elem) throws WCXMLException {
    // Reads the nested structure back into a new GRow; see WCXMLGRowElement.
    super(elem);
  }

  /** Return the type of this element. */
  public String getType() { return WCXML.TYPE_GROW; }
  
} // WCXMLGRow
