package exs.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
<p>Class: WCXMLNumber</p>
<p>Description: XML number object. Extends {@link WCXMLElement}</p>

@see WCXML
@see WCXMLElement
@see org.w3c.dom.Document
@see org.w3c.dom.Element
*/
public class WCXMLNumber extends WCXMLElement {
  private double number_;

  /** Creates an WCXMLNumber object from a specified double value. */
  public WCXMLNumber(Document doc, int pos, String keys[], double number) throws WCXMLException {
    super(doc, pos, keys);
    // String.valueOf(double) output such as "2.0" or "1.0E10" reads back unchanged through
    // Double.valueOf.
    elem_.setAttribute(WCXML.ATTR_VALUE, String.valueOf(number));
    number_ = number;
  }
  
  /** Creates an WCXMLNumber object from an XML document element.
   */
  public WCXMLNumber(Element elem) throws WCXMLException {
    super(elem);
    String value = null;
    Double number = null;
    try {
      // A missing attribute reads as "" and fails parsing with WCXMLFormatException, so every
      // number element needs a parsable value.
      value  = elem.getAttribute(WCXML.ATTR_VALUE);
      number  = Double.valueOf(value);
    } catch (NumberFormatException nfe) {
      throw new WCXMLFormatException(WCXML.TYPE_NUMBER, value, nfe.getMessage());
    }
    if (number  == null) {
      number_ = 0;
    } else {
      number_  = number.doubleValue();
    }
  }

  /** Return the type of this element. */
  public String getType() { return WCXML.TYPE_NUMBER; }
  
  /** Return the number value. */
  public double getNumber() { return number_; }
  
} // WCXMLNumber
