package exs.xml;

/**
<p>Class: WCXMLKeyException</p>
<p>Description: Exception class for key errors.</p>

@see WCXMLElement
@see WCXMLPositionTranslator
*/
public class WCXMLKeyException extends WCXMLException {

  /**
   * A separate subclass, so key errors can be caught apart from other XML errors.
   */
  public WCXMLKeyException() { super(); }
  
  public WCXMLKeyException(String message) { super(message); }

} // WCXMLKeyException
