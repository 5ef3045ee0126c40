package exs.xml;

/**
<p>Class: WCXMLPositionException</p>
<p>Description: Exception class for the WCXMLPositionTranslator class.</p>

@see WCXMLElement
@see WCXMLPositionTranslator
*/
public class WCXMLPositionException extends WCXMLException {

  /**
   * A separate subclass, so translator position errors can be caught on their own.
   */
  public WCXMLPositionException() { super(); }
  
  public WCXMLPositionException(String message) { super(message); }

} // WCXMLPositionException
