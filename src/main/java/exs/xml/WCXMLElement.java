package exs.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
<p>Class: WCXMLElement</p>
<p>Description: Abstract XML base class for the XML element objects</p>

@see WCXMLArray
@see WCXMLGRow
@see WCXMLNumber
@see WCXMLNull
@see WCXMLText
@see org.w3c.dom.Document
@see org.w3c.dom.Element
*/
public abstract class WCXMLElement {
  /**
   * Package-private so subclasses can create child elements in the same document and append them.
   */
  Document doc_;
  Element elem_;
  private String[] keys_;
  private String posString_ = "";
  private int posInt_ = -1;

  /** Creates an empty XML element. */  
  public WCXMLElement(Document doc, int pos, String keys[]) throws WCXMLException {
    doc_ = doc;
    // getType() runs here before any subclass field is set, so overrides must return a constant.
    elem_ = doc_.createElement(getType());
    keys_ = keys;
    posInt_ = pos;
    // A negative pos writes no pos attribute at all.
    if (pos >= 0) {
      // The translator must already be set through WCXMLUtil.setTranslator, or this throws
      // WCXMLException.
      posString_ = WCXMLUtil.getTranslator().getPosString(keys, posInt_);
      elem_.setAttribute(WCXML.ATTR_POS, posString_);
    }
  }
  
  /** Creates an WCXMLElement object from the specified document Element. */  
  public WCXMLElement(Element elem) throws WCXMLException {
    doc_       = elem.getOwnerDocument();
    elem_      = elem;
    // A missing pos attribute reads as "" and is handed to the translator as is.
    posString_ = elem.getAttribute(WCXML.ATTR_POS);
    posInt_    = WCXMLUtil.getTranslator().getPosInt(posString_);
  }

  /** Return the type of this element. */
  public abstract String getType();

  /** Return the document element */
  public Element getElement() { return elem_; }
  
  /** Return the position of this element. */
  public int getPos()   { return posInt_; }
} // WCXMLElement
