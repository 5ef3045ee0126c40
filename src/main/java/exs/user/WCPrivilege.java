/*
 * Represents one stored privilege row for a company and keeps it in step with the MCPRIV table and
 * the company registry. The row constructor reads the company id, upper-cased name, description
 * and last-update time, and picks a type-specific implementation from the row's type text. persist
 * inserts when no last-update time is known and updates otherwise, then writes the registry
 * description; delete removes the row and its registry entry. Only clones accept updateFromGRow,
 * and comparisons order privileges by name alone.
 */
package exs.user;

import exc.com.GRow;
import exc.com.WCComparable;
import exc.com.WCDate;

import exs.cfg.MC;
import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBQuery;
import exs.serv.WCCompany;
import exs.serv.WCCompanyFactory;
import exs.serv.WCLogger;
import exs.serv.WCRegistryEntry;
import exs.serv.WCServerException;

public class WCPrivilege implements WCComparable, Cloneable {

	/**
	 * Ten placeholders, bound in persist in this order: company, name, type, five parameters,
	 * user, timestamp.
	 */
	private static final String INSERT = new StringBuffer(128)
	.append("INSERT INTO MCPRIV (COMPID,PRIVNAME,TYPE,")
	.append("PARM1,PARM2,PARM3,PARM4,PARM5,")
	.append("LAST_USER,LAST_UPDATE) VALUES (?,?,?,?,?,?,?,?,?,?)")
	.toString();

	/**
	 * The type column is not in the SET list, so an update never changes a privilege's type.
	 */
	private static final String UPDATE = new StringBuffer(128)
	.append("UPDATE MCPRIV SET PARM1=?,PARM2=?,PARM3=?,PARM4=?,PARM5=?,")
	.append("LAST_USER=?,LAST_UPDATE=? WHERE COMPID=? AND PRIVNAME=?")
	.toString();

	private static final String DELETE = 
	"DELETE FROM MCPRIV WHERE COMPID=? AND PRIVNAME=?";

	protected int companyId_;
	protected String name_;
	/**
	 * Zero marks a privilege never written; persist sets it after a successful write, so later
	 * calls switch from INSERT to UPDATE.
	 */
	protected double lastUpdate_;

	private String description_;
	private GRow row_;
	private boolean fUpdateable_ = false;
	private WCBasePrivilege priv_;

	public WCPrivilege() {}
	
	public WCPrivilege(GRow row) {

		row_ = row;
		companyId_ = (int)row.getNumber(MC.PRV_COMPID);
		name_ = row.getText(MC.PRV_NAME).toUpperCase();
		description_ = row.getText(MC.PRV_DESCR);
		lastUpdate_ = row.getDate(MC.PRV_LAST_TS);
		// priv_ is built only here; updateFromGRow does not rebuild it.
		priv_ = createImpl(row);
	}

	/**
	 * The copy gets its own row and is marked updateable, so edits go to the clone; priv_ stays
	 * shared with the source.
	 */
	public Object clone() {
		try {
			WCPrivilege p = (WCPrivilege)super.clone();
			p.row_ = (GRow)row_.copy();
			p.name_ = new String(name_);
			p.description_ = new String(description_);
			p.fUpdateable_ = true;
			return p;
		} catch(CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	public String getName() {
		return name_;
	}

	public final WCBasePrivilege getPrivilegeImpl() {
		return priv_;
	}

	/**
	 * The index argument is not used; ordering is by the upper-cased name.
	 */
	public boolean isLessThan(WCComparable compObj, int index) {
		return name_.compareTo(((WCPrivilege)compObj).name_) < 0;
	}

	public boolean isGreaterThan(WCComparable compObj, int index) {
		return name_.compareTo(((WCPrivilege)compObj).name_) > 0;
	}

	public boolean isEqualTo(WCComparable compObj, int index) {
		return name_.compareTo(((WCPrivilege)compObj).name_) == 0;
	}

	public void delete(String lastUser) throws WCServerException {
		int count = 0;
		String statement = "";
		WCDBQuery query = new WCDBQuery();
		WCDBConnection conn = null;
		try {
			WCCompany company = WCCompanyFactory.instance().get(companyId_);
			conn = WCDBConnFactory.getConnection(company.getDBName());
			statement = DELETE;
			query.setInteger(0, companyId_);
			query.setString(1, name_);
			count = query.executeUpdate(conn, statement, false);
			// Zero affected rows is logged and raised as 1411, and the registry is not touched.
			if (count == 0) {
				WCLogger.errorLog(this, "No rows deleted for statement=".concat(
							String.valueOf(String.valueOf(query.getLastStatement()))));
				throw new WCDBException(query.getLastStatement(), 1411);
			}
			WCRegistryEntry entry = company.getRegistry().get(name_, "PRIV");
			if (entry != null) {
				entry.delete(lastUser);
			}
		} finally {
			// Releases the connection on every path, including when an exception is thrown.
			WCDBConnFactory.disconnect(conn);
		}
	}

	public void persist(String lastUser) throws WCServerException {
		int count = 0;
		String statement = "";
		WCDBQuery query = new WCDBQuery();
		WCDBConnection conn = null;
		double now = WCDate.now();

		try {
			WCCompany company = WCCompanyFactory.instance().get(companyId_);
			conn = WCDBConnFactory.getConnection(company.getDBName());
			// A row loaded with a timestamp takes the UPDATE branch; a new object whose
			// lastUpdate_ is still 0 takes INSERT.
			if (lastUpdate_ > 0) {
				statement = UPDATE;
				query.setString(0, row_.getText(MC.PRV_PARM1));
				query.setString(1, row_.getText(MC.PRV_PARM2));
				query.setString(2, row_.getText(MC.PRV_PARM3));
				query.setString(3, row_.getText(MC.PRV_PARM4));
				query.setString(4, row_.getText(MC.PRV_PARM5));
				query.setString(5, lastUser);
				query.setTimeStamp(6, now);
				query.setInteger(7, companyId_);
				// The WHERE name is taken from the row text, not from the upper-cased name_.
				query.setString(8, row_.getText(MC.PRV_NAME));
			} else {
				statement = INSERT;
				query.setInteger(0, companyId_);
				query.setString(1, row_.getText(MC.PRV_NAME));
				query.setString(2, row_.getText(MC.PRV_TYPE));
				query.setString(3, row_.getText(MC.PRV_PARM1));
				query.setString(4, row_.getText(MC.PRV_PARM2));
				query.setString(5, row_.getText(MC.PRV_PARM3));
				query.setString(6, row_.getText(MC.PRV_PARM4));
				query.setString(7, row_.getText(MC.PRV_PARM5));
				query.setString(8, lastUser);
				query.setTimeStamp(9, now);
			}
			count = query.executeUpdate(conn, statement, false);
			// Exactly one row must change; any other count is logged and raised as 1412 before the
			// registry is written.
			if (count != 1) {
				WCLogger.errorLog(this, "No rows inserted/updated/deleted for statement=".concat(
							String.valueOf(String.valueOf(query.getLastStatement()))));
				throw new WCDBException(query.getLastStatement(), 1412);
			}

			WCRegistryEntry entry = company.getRegistry().get(name_, "PRIV");
			if (entry == null) {
				// A missing registry entry is created with the company's id, so persist also
				// registers new privileges.
				entry = new WCRegistryEntry(company.getId(), name_, "PRIV");
			}
			entry.setDescription("EN_US", description_);
			entry.persist(lastUser);
			// Set only after both the table write and the registry write succeed.
			lastUpdate_ = now;
		} finally {
			WCDBConnFactory.disconnect(conn);
		}
	}
	public GRow toGRow() {
		return row_;
	}

	public void updateFromGRow(GRow row) throws WCServerException {

		StringBuffer buf = new StringBuffer(128);
		// Only instances made by clone get past this check; all others raise 3604.
		if (!fUpdateable_)
			throw new WCServerException(toString(), 3604);

		row_ = row;
		companyId_ = (int)row.getNumber(MC.PRV_COMPID);
		name_ = row.getText(MC.PRV_NAME).toUpperCase();
		description_ = row.getText(MC.PRV_DESCR);
	}

	private WCBasePrivilege createImpl(GRow row) {

		// Type text that matches no case falls to the default and gets a plain WCPrivilegeImpl.
		int type = WCBasePrivilege.resolve(row.getText(MC.PRV_TYPE));
		WCBasePrivilege impl;
		
		switch (type) {
			case WCBasePrivilege.PRODUCT_TYPE:
				impl = new WCProductPrivilege(row);
				break;

			case WCBasePrivilege.PROFILE_TYPE:
				impl = new WCProfilePrivilege(row);
				break;

			case WCBasePrivilege.TABLE_TYPE:
				impl = new WCTablePrivilege(row);
				break;

			case WCBasePrivilege.SYSTEM_TYPE:
				impl = new WCSystemPrivilege(row);
				break;

			case WCBasePrivilege.VALUE_TYPE:
				impl = new WCValuePrivilege(row);
				break;

			case WCBasePrivilege.USRGRP_TYPE:
				impl = new WCGroupPrivilege(row);
				break;

			default:
				impl = new WCPrivilegeImpl(row);
				break;
		}	
		return impl;
	}
}
