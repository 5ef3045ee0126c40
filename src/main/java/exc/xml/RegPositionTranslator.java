/*
 * Translates position names to integers and back for the XML converter. Names resolve to public
 * int fields read statically from the class named by X.CLASS_R, with numeric parsing as the
 * fallback. The reverse lookup walks the nested sub-key tables of the position configuration
 * document. init must run before either lookup because it sets both fields.
 */
package exc.xml;

import exs.xml.WCXML;
import exs.xml.WCXMLException;
import exs.xml.WCXMLKey;
import exs.xml.WCXMLPositionDocument;
import exs.xml.WCXMLPositionException;
import exs.xml.WCXMLPositionTranslator;
import exs.xml.WCXMLUtil;
import exs.xml.XMLStatusWriter;

import java.lang.reflect.Field;
import java.util.Hashtable;

public class RegPositionTranslator implements WCXMLPositionTranslator {

	private Class class_;
	private WCXMLPositionDocument posCfg_;

	public void init() throws WCXMLException {
		//first initialize poscfg doc
		posCfg_ = new WCXMLPositionDocument(WCXML.FILE_POSCFG,
			WCXML.PATH_POSCFG);
		//next, get ref to pos class
		try {
			// Class.forName throws rather than returning null, so the catch below is what reports
			// a missing class.
			class_ = Class.forName(X.CLASS_R);
			if(class_ == null) {
				throw new WCXMLPositionException("Class not found: "+
					X.CLASS_R);
			}
		}
		catch(ClassNotFoundException cnfe) {
			throw new WCXMLPositionException("Class not found: "+
				X.CLASS_R);
		}
	}

	/**
	 * A field with the given name wins; otherwise the text is parsed as a number. For example,
	 * "12" with no such field gives 12, an empty string gives -1, and "abc" with no field throws
	 * WCXMLPositionException.
	 */
	public int getPosInt(String pos) throws WCXMLException {
		try {
			Field field = class_.getField(pos);
			return field.getInt(null);
		}
		catch(NoSuchFieldException nsfe) {
			Integer integer;
			try {
				if(pos == null || pos.equals("")) {
					integer = new Integer(-1);
				}
				else {
					integer = Integer.valueOf(pos);
				}
			}
			catch(NumberFormatException nfe) {
				throw new WCXMLPositionException(
					"Unable to translate position for "+pos);
			}
			return integer.intValue();
		}
		catch(IllegalAccessException iae) {
			throw new WCXMLPositionException(
				"Unable to translate position for "+pos);
		}
	}

	/**
	 * Descends one sub-key level per key, using the "*" entry when the exact key is absent. For
	 * keys {"SERVICES","X"}, it looks up "SERVICES" in the top table, then "X" or "*" in that
	 * key's table, then asks the last key for pos's value. An unknown key posts a message and
	 * falls back to the number as text, and a level with no sub-keys throws.
	 */
	public String getPosString(String[] keys, int pos) throws WCXMLException {
		if(keys == null || keys.length == 0) return String.valueOf(pos);

		WCXMLKey key = null;
		Hashtable subKeys = posCfg_.getSubKeys();
		for(int i = 0; i < keys.length; i++) {
			if(subKeys == null) {
				throw new WCXMLPositionException(
					"Subkeys undefined at "+keys[i]+" ("+
					WCXMLUtil.merge(keys)+","+pos);
			}
			key = (WCXMLKey)subKeys.get(keys[i]);
			if(key == null) {
				key = (WCXMLKey)subKeys.get("*");
			}
			if(key == null) {
				XMLStatusWriter.postStatusMessage("Key not found: "+
					WCXMLUtil.merge(keys)+","+pos);
				return String.valueOf(pos);
			}
			subKeys = key.getKeys();
		}

		return key.getValueForPos(pos);
	}

	/**
	 * keys match a pattern only when the lengths are equal and each element is equal or the
	 * pattern holds "*". For example, {"SERVICES","A","DEFS"} is true, while {"SERVICES","A"} and
	 * an empty array are false because the inner loop never reaches its last index.
	 */
	public boolean isSortable(String[] keys) {
		String[][] sortable_ = {
			{"SERVICES", "*", "DEFS"},
			{"SERVICES", "*", "ATTRS", "TBL_LIST"}
		};
		for(int loop1 = 0; loop1 < sortable_.length; loop1++) {
			for(int loop2 = 0;
				loop2 < keys.length &&
				keys.length == sortable_[loop1].length &&
				(sortable_[loop1][loop2].equals("*") ||
				keys[loop2].equals(sortable_[loop1][loop2]));
				loop2++) {
				if(loop2 == keys.length-1) {
					return true;
				}
			}
		}
		return false;
	}
}
