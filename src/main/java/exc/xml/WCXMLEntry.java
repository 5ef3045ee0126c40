/*
 * One top-level registry row as an XML element, built from a GRow for writing or from an existing
 * element for reading, which can store its row back into a registry under its name.
 */
package exc.xml;

import exc.com.GRow;

import exs.cfg.WCRegistry;
import exs.xml.WCXMLException;
import exs.xml.WCXMLGRowElement;
import exs.xml.XMLStatusWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WCXMLEntry extends WCXMLGRowElement {

	public WCXMLEntry(Document doc, String[] keys, GRow r, String name)
		throws WCXMLException {
		//this gets treated like a GRow element with rowtype of -1
		super(doc, -1, keys, r, name);
	}

	public WCXMLEntry(Element elem) throws WCXMLException {
		super(elem);
	}

	public void updateReg(WCRegistry reg, boolean doUpdate)
		throws WCXMLException {
		// Both branches make the same putRow call with the whole row; only the status message
		// differs.
		if(doUpdate) {
			XMLStatusWriter.postStatusMessage("Updating entry: "+getName());
			reg.putRow(getName(), getGRow());
		}
		else {
			XMLStatusWriter.postStatusMessage("Adding entry: "+getName());
			reg.putRow(getName(), getGRow());
		}
	}

	public String getType() {
		return X.TYPE_ENTRY;
	}
}
