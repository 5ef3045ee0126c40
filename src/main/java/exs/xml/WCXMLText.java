package exs.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
<p>Class: WCXMLText</p>
<p>Description: XML text object. Extends {@link WCXMLElement}</p>

@see WCXML
@see WCXMLElement
@see org.w3c.dom.Document
@see org.w3c.dom.Element
*/
public class WCXMLText extends WCXMLElement {
  private String text_;
  
  /** Creates a text element holding the specified string.
   */
  public WCXMLText(Document doc, int pos, String keys[], String string) throws WCXMLException {
    super(doc, pos, keys);
    // The text is kept in the value attribute rather than in element content.
    elem_.setAttribute(WCXML.ATTR_VALUE, string);
    text_ = string;
  }
  
  /** Creates an WCXMLText object from an XML document element.
   */
  public WCXMLText(Element elem) throws WCXMLException {
    super(elem);
    // A missing value attribute reads back as the empty string.
    text_  = elem.getAttribute(WCXML.ATTR_VALUE);
  }

  /** Return the type of this element. */
  public String getType() { return WCXML.TYPE_TEXT; }
  
  /** Return the text string in this element. */
  public String getText() { return text_; }
  
} // WCXMLText
