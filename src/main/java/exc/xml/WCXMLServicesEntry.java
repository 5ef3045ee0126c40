/*
 * SERVICES entry whose update mode merges into the registry two levels deep instead of storing the
 * whole row. The entry's row must hold rows of rows. For each name pair, the child rows are
 * appended to the registry row found under the entry name and that pair, which is then written
 * back.
 */
package exc.xml;

import exc.com.GField;
import exc.com.GRow;

import exs.cfg.WCRegistry;
import exs.xml.WCXMLException;
import exs.xml.WCXMLFormatException;
import exs.xml.XMLStatusWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WCXMLServicesEntry extends WCXMLEntry {

	public WCXMLServicesEntry(Document doc, String[] keys, GRow r, String name)
		throws WCXMLException {
		super(doc, keys, r, name);
	}

	public WCXMLServicesEntry(Element elem) throws WCXMLException {
		super(elem);
	}

	public void updateReg(WCRegistry reg, boolean doUpdate)
		throws WCXMLException {
		if(doUpdate) {
			GRow entry = getGRow();
			GField f1; String key1;
			GField f2; String key2;
			for(int loop1 = 0; loop1 < entry.count(); loop1++) {
				f1 = entry.field(loop1);
				// Null fields are skipped; any non-row field at either level throws a format
				// exception, after earlier pairs have already been written.
				if(f1 == null) continue;
				if(!(f1 instanceof GRow)) {
					throw new WCXMLFormatException(
						"Illegally defined SERVICES entry.");
				}
				GRow sub1 = entry.getRow(loop1);
				key1 = sub1.getName();
				for(int loop2 = 0; loop2 < sub1.count(); loop2++) {
					f2 = sub1.field(loop2);
					if(f2 == null) continue;
					if(!(f2 instanceof GRow)) {
						throw new WCXMLFormatException(
							"Illegally defined SERVICES entry.");
					}
					GRow sub2 = sub1.getRow(loop2);
					key2 = sub2.getName();
					XMLStatusWriter.postStatusMessage(
						"Updating entry: "+getName()+"::"+key1+"::"+key2);
					GRow sub = reg.getRow(getName(), key1, key2);
					//bypass adding one level of GRows for special cases
					if(key1.equals("TBL") && key2.equals("ATTRS")) {
						//this adds all grids to same grid
						sub2 = sub2.getRow(0);
						// For TBL/ATTRS, the first row on both sides is unwrapped, so the rows
						// inside the XML's first grid are appended into the registry's first grid
						// instead of adding another grid. For example, grid G holding r1 and r2
						// adds r1 and r2 to the existing grid.
						GRow tmp = sub.getRow(0);
						for(int loop3 = 0; loop3 < sub2.count(); loop3++) {
							tmp.addRow(sub2.getRow(loop3));
						}
					}
					else {
						for(int loop3 = 0; loop3 < sub2.count(); loop3++) {
							sub.addRow(sub2.getRow(loop3));
						}
					}
					// The appended-to row is written back under the same three-part key.
					reg.putRow(getName(), key1, key2, sub);
				}
			}
		}
		else {
			// Without update mode, the whole row is stored under the entry name, as a plain entry
			// does.
			XMLStatusWriter.postStatusMessage("Adding entry: "+getName());
			reg.putRow(getName(), getGRow());
		}
	}
}
