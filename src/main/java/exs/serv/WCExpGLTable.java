package exs.serv;

import exc.com.GUtil;

import java.util.Hashtable;

//
// CLASS:  WCExpGLTable
//
// DESCRIPTION:
// 
// The member of this class represents the general ledger code associated
// with an expense code.
//
public class WCExpGLTable {

	// The time stamp of the most recent modification of the table.
	private long lastModified_ = 0;

	// Map of expense codes to general ledger codes
	private Hashtable expGLMap_;

	//
	// METHOD: WCExpGLTable (Constructor)
	//
	// DESCRIPTION:
	//
	// This method is called to construct a new WCExpGLTable object 
	// and initialize it's members with the parms.
	//
	// PARMS:
	// profileData	The container of this table
	// 
	public WCExpGLTable(WCProfileData profileData) throws WCServerException {
		refresh(profileData);
	}

	//
	// METHOD: getGLCode
	//
	// DESCRIPTION:
	//
	// This method is called to get a general ledger code using an expense code.
	//
	// PARMS:
	// expCode			The expense code for which a general ledger code is requested.
	//
	// RETURN:
	//
	// The matching general ledger code, or null if one is not found
	//
	public String getGLCode(String expCode) {
		
		return (String)expGLMap_.get(expCode);
	}

	//
	// METHOD: refresh
	//
	// DESCRIPTION:
	//
	// This method is called to post/modify an object after the underlying 
	// file contents have changed.
	//
	// PARMS:
	// profileData	The container of this table
	// 
	protected void refresh(WCProfileData profileData) throws WCServerException {
		// Get the table to populate/refresh the object
		WCTableData expglmap = (WCTableData)profileData.get("EXPGLMAP", "TABLE");

		// The map is rebuilt only when the table's modification stamp changes. If EXPGLMAP is
		// absent, the current map is kept.
		if ( expglmap != null && lastModified_ != expglmap.lastModified()) {
			WCLogger.infoLog(this, "refreshing EXPGLMAP table.");
			// The table exist and must be refreshed/built
			String [] records = expglmap.toStringArray();

			// The map is built aside and then swapped in, so getGLCode sees either the old map or
			// the complete new one.
			Hashtable tempExpGLMap = new Hashtable(records.length);

			for (int i=0; i < records.length; i++) {
				String [] tokens = GUtil.getTokens(records[i], '^');
				// Only records of exactly two '^' tokens count: "A1^5000" maps A1 to 5000. For
				// duplicate expense codes, the later record wins.
				if (tokens.length == 2)
					tempExpGLMap.put(tokens[0], tokens[1]);
			}

			expGLMap_ = tempExpGLMap;
			lastModified_ = expglmap.lastModified();
		}

		// This keeps getGLCode from reading a null map when EXPGLMAP never existed.
		if (expGLMap_ == null)
			expGLMap_ = new Hashtable();
	}
}
