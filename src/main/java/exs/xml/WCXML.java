package exs.xml;

/**
<p>Class: WCXML</p>
<p>Description: Static definitions class for the XML elements.</p>

@see WCXMLElement
@see WCXMLArray
@see WCXMLGRow
@see WCXMLNull
@see WCXMLNumber
@see WCXMLText
*/
public class WCXML {
  /**
   * Not final, so these can be reassigned at run time. Passed to WCXMLDocument, the defaults name
   * the file poscfg.xml in the current directory.
   */
  public static String PATH_POSCFG = ".";
  public static String FILE_POSCFG = "poscfg";

  // XML strings
  public static final String EXT_XML = ".xml";

  public static final String TAG_POS_CFG = "position-config";

  public static final String WILDCARD = "*";

  public static final String ATTR_POS   = "pos";
  public static final String ATTR_NAME  = "name";
  public static final String ATTR_VALUE = "value";

  /**
   * These also serve as element tag names. They are written by getType() and matched on read, so
   * renaming one stops existing files from loading.
   */
  public static final String TYPE_ARRAY = "array"; 
  public static final String TYPE_DATE  = "date";
  public static final String TYPE_GROW  = "grow";
  public static final String TYPE_KEY   = "key";
  public static final String TYPE_NULL  = "null";
  public static final String TYPE_NUMBER= "number";
  public static final String TYPE_TEXT  = "text";
} // WCXML
