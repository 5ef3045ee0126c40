package exs.xml;

/**
<p>Title: WCXMLUtil</p>
<p>Description: XML utility class</p>

@see WCXMLElement
*/
public class WCXMLUtil {
  
  /**
   * One translator is shared by every element in the process. It must be set before any element is
   * built or read.
   */
  static private WCXMLPositionTranslator trans_ = null;
  
  /** return the position translator. */
  static public WCXMLPositionTranslator getTranslator() throws WCXMLException {
    if (trans_ == null) {
      throw new WCXMLException("Position translator has not been instantiated.");
    }
    return trans_;
  }
  
  /** attempt to get an instance of the specified position translater.
    * 
    *  @param transName the classname for the WCXMLPositionTranslator.
    */
  static public void setTranslator(String transName) throws WCXMLException {
    XMLStatusWriter.postStatusMessage("Initializing Position Translator...");
    
    try {
      // The named class needs a public no-argument constructor and must implement
      // WCXMLPositionTranslator.
      Class translator = Class.forName(transName);
      trans_ = (WCXMLPositionTranslator)translator.newInstance();
      // init() runs on each setTranslator call, after the new instance has replaced the old one.
      trans_.init();
      
    } catch (ClassNotFoundException cnfe) {
      throw new WCXMLException("Class not found: " + transName);
      
    } catch (IllegalAccessException iae) {
      throw new WCXMLException("Unable to instantiate: " + transName);

    } catch (InstantiationException ie) {
      throw new WCXMLException("Unable to instantiate: " + transName);
    }    
  } // setTranslator/1

  /**
   * Joins the keys with commas: {"a","b"} gives "a,b", and an empty array gives "".
   */
  static public String merge (String keys[]) {
    StringBuffer sb = new StringBuffer(128);
    for (int i=0; i<keys.length; i++) {
      if(i > 0) { sb.append(','); }
      sb.append(keys[i]);
    }
    return sb.toString();
  }
} // WCXMLUtil
