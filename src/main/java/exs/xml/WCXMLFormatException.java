package exs.xml;

/**
<p>Class: WCXMLFormatException</p>
<p>Description: Exception class for invalid values in XML elements</p>
*/
public class WCXMLFormatException extends WCXMLException {
  public WCXMLFormatException(String message) { super(message); }

  public WCXMLFormatException(String type, String value, String message) {
    // For example, ("number", "abc", m) gives "Error parsing: number Invalid value: abc Message: "
    // followed by m.
    super("Error parsing: " + type + " Invalid value: " + value + " Message: " + message);
  }
} // WCXMLFormatException
