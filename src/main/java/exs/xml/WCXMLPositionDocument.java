package exs.xml;

import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
<p>Class: WCXMLPositionDocument</p>
<p>Description: Position configuration document. Extends {@link WCXMLDocument}</p>

@see WCXML
@see WCXMLDocument
*/
public class WCXMLPositionDocument extends WCXMLDocument {

  private Hashtable subKeys_;
  private Element posCfgElement_;
  
  /** Loads the position configuration from the specified file and reads its keys.
   */
  public WCXMLPositionDocument(String file, String path) throws WCXMLException {
    super(file, path);
    NodeList nodeList = getDocument().getElementsByTagName(WCXML.TAG_POS_CFG);
    // Exactly one position-config element must appear, at any depth in the file.
    if (nodeList.getLength() != 1) {
      throw new WCXMLException("WCXMLDocument<init>: Only one \'" + WCXML.TAG_POS_CFG + "\' tag can be defined");
    }
    posCfgElement_ = (Element)nodeList.item(0);
    nodeList = posCfgElement_.getChildNodes();
    // Whitespace counts as a child node, so only a fully empty element fails here. One holding
    // only whitespace loads with no keys.
    if (nodeList.getLength() == 0) {
      throw new WCXMLException("WCXMLKeyDocument<init>: no keys defined");
    }
    subKeys_ = new Hashtable(nodeList.getLength());
    for (int i=0; i < nodeList.getLength(); i++) {
      if (nodeList.item(i) instanceof Element) {
        Element child = (Element)nodeList.item(i);
        String type = child.getTagName();
        if (type.equals(WCXML.TYPE_KEY)) {
          WCXMLKey key = new WCXMLKey(child);
          // Top-level keys are kept whether or not they have sub keys. A repeated name replaces
          // the earlier entry.
          subKeys_.put(key.getName(),key);
        } else {
          // Any child element other than key aborts loading.
          throw new WCXMLUnknownTypeException(type);
        }
      }
    }
  }
  
  /** Return the sub keys for this document. */
  public Hashtable getSubKeys() { return subKeys_; }
    
} // WCXMLPositionDocument
