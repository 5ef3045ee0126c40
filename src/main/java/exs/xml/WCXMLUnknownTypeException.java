package exs.xml;

/**
<p>Class: WCXMLUnknownTypeException</p>
<p>Description: Exception class for use with {@link WCXMLDocument} to notify unknown type  
  error.</p>

@see WCXMLElement
*/
public class WCXMLUnknownTypeException extends WCXMLException {
  
  public WCXMLUnknownTypeException(String type) {
    // Used where no element name is at hand; gives "Unknown type: " followed by the tag.
    super("Unknown type: " + type);
  }
  
  public WCXMLUnknownTypeException(String element, String type) {
    super("Error parsing: " + element + " Unknown type: " + type);
  }
  
  public WCXMLUnknownTypeException(String element, String name, String type) {
    // For example, ("grow", "totals", "foo") gives "Error parsing: grow (totals) Unknown type:
    // foo".
    super("Error parsing: " + element + " (" + name + ") Unknown type: " + type);
  }
  
} // WCXMLUnknownTypeException
