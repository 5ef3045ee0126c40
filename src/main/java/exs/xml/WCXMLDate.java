package exs.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
<p>Class: WCXMLDate</p>
<p>Description: XML date object. Extends {@link WCXMLElement}</p>

@see WCXML
@see WCXMLElement
@see org.w3c.dom.Document
@see org.w3c.dom.Element
*/
public class WCXMLDate extends WCXMLElement {
  private double date_;
  
  /** Creates a date element from the specified double value.
   */
  public WCXMLDate(Document doc, int pos, String keys[], double date) throws WCXMLException {
    super(doc, pos, keys);
    // String.valueOf(double) output such as "1.5" or "1.0E10" reads back unchanged through
    // Double.valueOf.
    elem_.setAttribute(WCXML.ATTR_VALUE, String.valueOf(date));
    date_ = date;
  }
  
  /** Creates an WCXMLDate object from a XML document element.
   */
  public WCXMLDate(Element elem) throws WCXMLException {
    super(elem);
    String value = null;
    Double date = null;
    try {
      // A missing attribute comes back as "". Double.valueOf rejects that, so the read fails with
      // a WCXMLFormatException.
      value  = elem.getAttribute(WCXML.ATTR_VALUE);
      date  = Double.valueOf(value);
    } catch (NumberFormatException nfe) {
      throw new WCXMLFormatException(WCXML.TYPE_DATE, value, nfe.getMessage());
    }
    if (date  == null) {
      date_ = 0.0;
    } else {
      date_  = date.doubleValue();
    }
  }

  /** Return the type of this element. */
  public String getType() { return WCXML.TYPE_DATE; }
  
  /** Return the date value. */
  public double getDate() { return date_; }
  
} // WCXMLDate
