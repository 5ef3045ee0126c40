package exs.xml;

import exc.com.GField;
import exc.com.GRow;
import exc.com.GXDArray;
import exc.com.GXDDate;
import exc.com.GXDNumber;
import exc.com.GXDText;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
<p>Class: WCXMLGRowElement</p>
<p>Description: Abstract class that extends {@link WCXMLElement} to support a GRow object.</p>

@see WCXML
@see WCXMLElement
@see WCXMLDate
@see WCXMLGRow
@see WCXMLNumber
@see WCXMLText
@see exc.com.GRow
@see org.w3c.dom.Document
@see org.w3c.dom.Element
*/
public abstract class WCXMLGRowElement extends WCXMLElement {
  private String name_;
  GRow grow_;
  
  /** Creates an WCXMLGRowElement object from a GRow object.
   */
  public WCXMLGRowElement(Document doc, int pos, String keys[], GRow grow, String name) throws WCXMLException {
    // keys must not be null. Children are written with keys plus this element's name, so the
    // translator sees the full key path at each level.
    super(doc, pos, keys);
    // A null or empty name leaves out the attribute, which then reads back as "".
    if ((name != null) && !name.equals("")) elem_.setAttribute(WCXML.ATTR_NAME, name);
    name_ = name;
    grow_ = grow;
    String newKeys[] = new String[keys.length + 1];
    for (int i=0; i < keys.length; i++) {
      newKeys[i] = keys[i];
    }
    newKeys[keys.length] = name_;
    // When sortable, the caller's GRow is sorted in place before its fields are written, so
    // positions follow the sorted order.
    if (WCXMLUtil.getTranslator().isSortable(newKeys)) {
      grow.sort(0, true);
    }
    for (int i=0; i<grow_.count(); i++) {
      GField field = grow_.field(i);
      // Null fields write no element, leaving a gap at that position.
      if (field != null) {
        // GRow is tested first. Any field type not listed here aborts the write with
        // WCXMLUnknownTypeException.
        if (field instanceof GRow) {
          addGRow(i, newKeys, grow_.getRow(i));
        } else if (field instanceof GXDText) {
          addText(i, newKeys, grow_.getText(i));
        } else if (field instanceof GXDDate) {
          addDate(i, newKeys, grow_.getDate(i));
        } else if (field instanceof GXDNumber) {
          addNumber(i, newKeys, grow_.getNumber(i));
        } else if (field instanceof GXDArray) {
          addArray(i, newKeys, grow_.getArray(i));
        } else {
          throw new WCXMLUnknownTypeException(getType(), name_, field.toString());
        }
      }
    }
    
  }
  
  /** Creates an WCXMLGRowElement object from an XML document element.
   */
  public WCXMLGRowElement(Element elem) throws WCXMLException {
    super(elem);
    // A missing name attribute gives "", which is also set on the new GRow.
    name_         = elem.getAttribute(WCXML.ATTR_NAME);
    grow_         = new GRow();
    grow_.setName(name_);
    //create GRow to hold data
    NodeList children = elem_.getChildNodes();
    for (int i=0; i<children.getLength(); i++) {
      if (children.item(i) instanceof Element) {
        Element child = (Element)children.item(i);
        String type = child.getTagName();
        if (type.equals(WCXML.TYPE_GROW)) {
          WCXMLGRow grow = new WCXMLGRow(child);
          int pos = grow.getPos();
          // An entry without pos goes to grow_.count(). Any entry aimed at an occupied position
          // aborts the whole read.
          if (pos < 0) {
            pos = grow_.count();
          }
          if (grow_.field(pos) != null) {
            throw new WCXMLException("Duplicate position number " + pos);
          } else {
            grow_.setRow(pos, grow.getGRow());
          }
        } else if (type.equals(WCXML.TYPE_TEXT)) {
          WCXMLText text = new WCXMLText(child);
          int pos = text.getPos();
          if (pos < 0) {
            pos = grow_.count();
          }
          if (grow_.field(pos) != null) {
            throw new WCXMLException("Duplicate position number " + pos);
          } else {
            grow_.setText(pos, text.getText());
          }
        } else if (type.equals(WCXML.TYPE_DATE)) {
          WCXMLDate date = new WCXMLDate(child);
          int pos = date.getPos();
          if (pos < 0) {
            pos = grow_.count();
          }
          if (grow_.field(pos) != null) {
            throw new WCXMLException("Duplicate position number " + pos);
          } else {
            grow_.setDate(pos, date.getDate());
          }
        } else if (type.equals(WCXML.TYPE_NUMBER)) {
          WCXMLNumber number = new WCXMLNumber(child);
          int pos = number.getPos();
          if (pos < 0) {
            pos = grow_.count();
          }
          if (grow_.field(pos) != null) {
            throw new WCXMLException("Duplicate position number " + pos);
          } else {
            grow_.setNumber(pos, number.getNumber());
          }
        } else if (type.equals(WCXML.TYPE_ARRAY)) {
          WCXMLArray array = new WCXMLArray(child);
          int pos = array.getPos();
          if (pos < 0) {
            pos = grow_.count();
          }
          if (grow_.field(pos) != null) {
            throw new WCXMLException("Duplicate position number " + pos);
          } else {
            grow_.setArray(pos, array.getArray());
          }
        } else if (type.equals(WCXML.TYPE_NULL)) {
          WCXMLNull nul = new WCXMLNull(child);
          // Null entries are stored at their pos as read, without the occupied-position check the
          // other types get.
          grow_.setRow(nul.getPos(), null);
        } else {
          // An unknown tag name aborts the whole read.
          throw new WCXMLUnknownTypeException(getType(), name_, type);
        }
      }
    }
  }
  
  /** Return this objects name. */
  public String getName() { return name_; }
  
  /** Return the {@link GRow} object represented by this element. */
  public GRow getGRow() {  return grow_; }

  /** Creates a new WCXMLGrow object as a child of this element. */
  public WCXMLGRow addGRow(int pos, String[] keys, GRow grow) throws WCXMLException {
    // Each add method appends after the existing children, so document order follows call order.
    WCXMLGRow row = new WCXMLGRow(doc_, pos, keys, grow);
    elem_.appendChild(row.getElement());
    return row;
  }

  /** Creates a new WCXMLArray object as a child of this element. */
  public WCXMLArray addArray(int pos, String[] keys, String[] array) throws WCXMLException {
    WCXMLArray wcxmlArray = new WCXMLArray(doc_, pos, keys, array);
    elem_.appendChild(wcxmlArray.getElement());
    return wcxmlArray;
  }

  /** Creates a new WCXMLText object as a child of this element. */
  public WCXMLText addText(int pos, String[] keys, String string) throws WCXMLException {
    WCXMLText text = new WCXMLText(doc_, pos, keys, string);
    elem_.appendChild(text.getElement());
    return text;
  }

  /** Creates a new WCXMLDate object as a child of this element. */
  public WCXMLDate addDate(int pos, String[] keys, double value) throws WCXMLException {
    WCXMLDate date = new WCXMLDate(doc_, pos, keys, value);
    elem_.appendChild(date.getElement());
    return date;
  }

  /** Creates a new WCXMLNumber object as a child of this element. */
  public WCXMLNumber addNumber(int pos, String[] keys, double value) throws WCXMLException {
    WCXMLNumber number = new WCXMLNumber(doc_, pos, keys, value);
    elem_.appendChild(number.getElement());
    return number;
  }
  
} // WCXMLGRowElement
