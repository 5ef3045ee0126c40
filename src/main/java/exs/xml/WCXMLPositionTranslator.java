package exs.xml;

/**
<p>Interface: WCXMLPositionTranslator</p>
<p>Description: Interface for a sub key position translator.  Provides the methods needed to
  implement a sub key position translation routine.</p>
  
@see WCXMLElement
@see WCXMLArray
@see WCXMLGRow
@see WCXMLText
@see WCXMLDate
@see WCXMLNumber
@see WCXMLNull
*/
public interface WCXMLPositionTranslator {

  /** initialize the translator prior to starting the conversion. **/
  public void init() throws WCXMLException;
  
  /** return a position value as an integer for the specified position
   *  string.
   */
  public int getPosInt(String posString) throws WCXMLException;

  /** return a position value as a string that represents the specified
   *  position in the keys array.
   */
  public String getPosString(String[] keys, int pos) throws WCXMLException;

  /** return true if the sub keys at position keys.length are sortable.
   */
  public boolean isSortable(String[] keys);
} // WCXMLPositionTranslator
