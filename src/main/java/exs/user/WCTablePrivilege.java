/*
 * A table-level data privilege that reports TABLE_TYPE and the text type "TABLE"; the no-argument
 * constructor uses an empty name.
 */
package exs.user;

import exc.com.GRow;

/**
 * A Table-level privilege.
 */
public class WCTablePrivilege extends WCDataPrivilege {

	protected WCTablePrivilege(GRow row) {
		super(row);
	}

	public WCTablePrivilege() {
		this("");
	}

	public WCTablePrivilege(String name) {
		super(name);
	}

	public int getType() {
		return WCBasePrivilege.TABLE_TYPE;
	}

	public String getTextType() {
		return "TABLE";
	}
}
