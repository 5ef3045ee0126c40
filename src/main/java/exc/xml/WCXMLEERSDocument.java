/*
 * XML document with a single eers-reg element that holds one entry element per registry row. The
 * no-argument constructor builds a new document for writing, while the file constructor parses one
 * and requires exactly one such element. Entries named "SERVICES" are given the WCXMLServicesEntry
 * type both when added and when read back.
 */
package exc.xml;

import exc.com.GRow;

import exs.xml.WCXMLDocument;
import exs.xml.WCXMLException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WCXMLEERSDocument extends WCXMLDocument {

	private Element eersElement_;

	public WCXMLEERSDocument() throws WCXMLException {
		eersElement_ = getDocument().createElement(X.TAG_EERS_REG);
		getDocument().appendChild(eersElement_);
	}

	public WCXMLEERSDocument(String file, String path) throws WCXMLException {
		super(file, path);

		NodeList nodeList = getDocument().getElementsByTagName(X.TAG_EERS_REG);
		// Zero eers-reg elements fail here, as do two or more.
		if(nodeList.getLength() != 1) {
			throw new WCXMLException("WCXMLDocument<init>: "+
				"Only one '"+X.TAG_EERS_REG+"' tag can be defined");
		}
		eersElement_ = (Element)nodeList.item(0);
	}

	public WCXMLEntry addEntry(GRow r, String name) throws WCXMLException {
		String[] keys = new String[0];
		WCXMLEntry entry;
		if(name.equals("SERVICES")) {
			entry = new WCXMLServicesEntry(getDocument(), keys, r, name);
		}
		else {
			entry = new WCXMLEntry(getDocument(), keys, r, name);
		}
		// The entry builds its own element from the row; keys is empty because entries sit at the
		// top level.
		eersElement_.appendChild(entry.getElement());
		return entry;
	}

	/**
	 * Returns an entry for the first element whose name attribute matches, or null.
	 * getElementsByTagName searches all descendants, not only direct children.
	 */
	public WCXMLEntry getEntry(String name) throws WCXMLException {
		NodeList elements = eersElement_.getElementsByTagName(X.TYPE_ENTRY);

		Element entry;
		for(int i = 0; i < elements.getLength(); i++) {
			entry = (Element)elements.item(i);
			if(entry.getAttribute("name").equals(name)) {
				if(name.equals("SERVICES")) {
					return new WCXMLServicesEntry(entry);
				}
				else {
					return new WCXMLEntry(entry);
				}
			}
		}
		return null;
	}

	/**
	 * The array has one slot per matching element, in document order, and each slot is filled.
	 */
	public WCXMLEntry[] getEntries() throws WCXMLException {
		NodeList elements = eersElement_.getElementsByTagName(X.TYPE_ENTRY);
		WCXMLEntry[] entries = new WCXMLEntry[elements.getLength()];

		Element entry;
		for(int i = 0; i < elements.getLength(); i++) {
			entry = (Element)elements.item(i);
			if(entry.getAttribute("name").equals("SERVICES")) {
				entries[i] = new WCXMLServicesEntry(entry);
			}
			else {
				entries[i] = new WCXMLEntry(entry);
			}
		}
		return entries;
	}

}
