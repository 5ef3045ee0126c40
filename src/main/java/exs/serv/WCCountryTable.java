package exs.serv;

import exc.com.GUtil;

import java.util.Hashtable;

/**
Country Table used by host table refresh mechanism to hold various properties.
*/
public class WCCountryTable 
{   
	private long lastModified_ = 0;
	private Hashtable nameByISO_, ISOByAlpha_, alphaByISO_, twoCharByISO_;

	/**
	 * Constructor. The Country Table refresh will take place at the construction time.
	 * @param companyData current company data
	 */
	public WCCountryTable (WCCompanyData companyData)
		throws WCServerException	
	{
		refresh(companyData);			
	}

	/**
	 * Lookup the country name by International Standard 3-Character alpha country code. 
	 * If country code is not found, then null is returned.
	 * @param alphaCode International Standard 3-Character alpha country code
	 * @return String country name
	 */
	public String getNameByAlpha (String alphaCode)	
	{
		String isoCode = getISOByAlpha (alphaCode);
		String name;

		if (isoCode != null) 
			name = getNameByISO (isoCode.trim());
		else
			name = null;

		return (name);
	}

	/**
	 * Lookup the country name by International Standard 3-Character numeric country code. 
	 * If country code is not found, then null is returned.
	 * @param isoCode International Standard 3-Character numeric country code
	 * @return String country name
	 */
	public String getNameByISO (String isoCode)
	{
		return (nameByISO_ != null && isoCode != null ? (String) nameByISO_.get (isoCode.trim()) : null); 
	}

	/**
	 * Lookup the International Standard 3-Character numeric country code by International Standard 3-Character alpha country code. 
	 * If country code is not found, then the default value is returned.
	 * @param alphaCode International Standard 3-Character alpha country code
	 * @param defaultValue default value in case when country code was not found
	 * @return String International Standard 3-Character numeric country code
	 */
	public String getISOByAlpha (String alphaCode, String defaultValue) 
	{
		String code = getISOByAlpha (alphaCode);
		return code != null ? code : defaultValue;
	}	

	/**
	 * Lookup the International Standard 3-Character numeric country code by International Standard 3-character alpha country code. 
	 * If country code is not found, then null is returned. 
	 * @param alphaCode International Standard 3-Character alpha country code
	 * @return String International Standard 3-Character numeric country code
	 */
	public String getISOByAlpha (String alphaCode) 
	{
		return (ISOByAlpha_ != null && alphaCode != null ? (String) ISOByAlpha_.get (alphaCode.trim()) : null); 
	}	

	/**
	 * Lookup the International Standard 3-Character alpha country code by International Standard 3-Character numeric country code. 
	 * If country code is not found, then the default value is returned. 
	 * @param isoCode International Standard 3-Character numeric country code
	 * @param defaultValue default value in case when country code was not found
	 * @return String International Standard 3-Character alpha country code
	 */
	public String getAlphaByISO (String isoCode, String defaultValue) {
		String code = getAlphaByISO (isoCode);
		return code != null ? code : defaultValue;
	}

	/**
	 * Lookup the International Standard 3-Character alpha country code by International Standard 3-Character numeric country code. 
	 * If country code is not found, then null is returned. 
	 * @param isoCode International Standard 3-Character numeric country code
	 * @return String International Standard 3-Character alpha country code
	 */
	public String getAlphaByISO (String isoCode) {
		return (alphaByISO_ != null && isoCode != null ? (String) alphaByISO_.get (isoCode.trim()) : null); 
	}

	/**
	 * Lookup the International Standard 2-Character alpha country code by International Standard 3-Character numeric country code. 
	 * If country code is not found, then null is returned. 
	 * @param isoCode International Standard 3-Character numeric country code
	 * @return String International Standard 2-Character alpha country code
	 */
	public String getTwoCharAlphaByISO (String isoCode) {
		return (twoCharByISO_ != null && isoCode != null ? (String) twoCharByISO_.get (isoCode.trim()) : null); 
	}

	/**
	 * Refresh country data from the TEACTY table. 
	 * @param companyData WCCompanyData for the current company
	 */
	protected void refresh(WCCompanyData companyData) throws WCServerException
	{
		// Get new data from the TEACTY table (base table or related company table).
		WCTableData countryTable = getTable ("TEACTY", companyData);
		// lastModified_ starts at 0, so the first call loads any table found. If neither company
		// has TEACTY, nothing changes and lookups keep returning null or old data.
		if (countryTable != null && lastModified_ != countryTable.lastModified()) {
			WCLogger.infoLog(this, "refreshing TEACTY table.");
			String[] records = countryTable.toStringArray("en_US");

			// Fill in temporary hashtables and in the end assign them to corresponding instance variables	
			Hashtable tempNameByISO = new Hashtable(records.length);
			Hashtable tempAlphaByISO = new Hashtable (records.length);
			Hashtable tempISOByAlpha = new Hashtable (records.length);
			Hashtable tempTwoCharByISO = new Hashtable (records.length);			

			// A record with any count other than 7 '^'-separated tokens is skipped without
			// logging.
			for (int i = 0; i < records.length; i++) 
			{
				String [] tokens = GUtil.getTokens (records[i], '^');
				// Country record has to have 7 tokens
				if (tokens.length == 7) {
					tempNameByISO.put (tokens[0],tokens[6]);	// Lookup name by ISO code
					tempAlphaByISO.put (tokens[0],tokens[1]);	// Lookup alpha by ISO code
					// The 3-char and 2-char alpha codes share one table, so getISOByAlpha and
					// getNameByAlpha accept either form. A duplicate key keeps the last record.
					tempISOByAlpha.put (tokens[1],tokens[0]);	// Lookup ISO code by alpha 3-char code
					tempISOByAlpha.put (tokens[2],tokens[0]);	// Lookup ISO code by alpha 2-char code
					tempTwoCharByISO.put (tokens[0],tokens[2]);	// Lookup 2-char alpha code by ISO
				}
			}
			// The maps are built fully before they are assigned, so a lookup sees either the old
			// set or the new one, never a partial load.
			nameByISO_ = tempNameByISO;
			alphaByISO_ = tempAlphaByISO;
			ISOByAlpha_ = tempISOByAlpha;
			twoCharByISO_ = tempTwoCharByISO;

			// This is stored only after a successful load, so an unchanged table is not reparsed
			// on the next refresh.
			lastModified_ = countryTable.lastModified();
		}
	}

	/**
	 * Returns the table with the desired name in the current company if it exists,
	 * otherwise, looks for the table with the desired name in the system (0) company
	 * @param name the name of the table to retrieve
	 * @param current the current company
	 * @return WCTableData the desired table, or null if neither company has it.
	 */
	private WCTableData getTable(String name, WCCompanyData current)
		throws WCServerException
	{
		// A table in the company's CMP profile overrides the one in the system company's SYS
		// profile.
		WCTableData table = (WCTableData)current.getProfileData("CMP",1,'P').get(name,"TABLE");

		if (table == null) {
			WCCompanyData systemCompany = WCCompanyFactory.instance().get(WCCompany.SYSTEM_COMPANY_ID).getData();
			//must have this!
			if (systemCompany != null)
				table = (WCTableData)systemCompany.getProfileData("SYS",1,'P').get(name,"TABLE");
		}

		return table;
	}

}
