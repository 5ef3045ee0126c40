package exs.serv;

import exc.com.GUtil;

import exs.db.WCDBUtil;

import java.util.Hashtable;

/**
Central currency data (e.g. country name and symbol).
*/
public class WCCurrencyTable
{   
	private long lastModified_ = 0;
	private long lastModifiedExRates_ = 0;
	private Hashtable currByISO_, currByAlpha_;

	/**
	 * Constructor. The Currency table refresh will take place at the construction time.
	 * @param companyData current company data
	 */
	public WCCurrencyTable (WCCompanyData companyData)
		throws WCServerException	
	{
		refresh(companyData);			
	}


	/**
	 * Lookup the currency based on the ISO numeric currency code. 
	 * If the code is not found, then null is returned.
	 * @param isoCode ISO numeric currency code
	 * @return WCCurrency object
	 */
	public WCCurrency getByISO (String isoCode) {
		return currByISO_ != null ? (WCCurrency) currByISO_.get (isoCode) : null; 
	}
	
	/**
	 * Lookup the currency by the alpha currency code. 
	 * If the code is not found, then null is returned.
	 * @param alphaCode alpha currency code
	 * @return WCCurrency object
	 */
	public WCCurrency getByAlpha (String alphaCode) {
		return currByAlpha_ != null ? (WCCurrency) currByAlpha_.get (alphaCode) : null;	
	}

	/**
	 * Convert an amount of one currency to other
	 * @param fromISOCurrCode ISO currency code for currency conversion 'from'
	 * @param fromAmount an amount in currency 'from'
	 * @param toISOCurrCode ISO currency code for currency conversion 'to'
	 * @return double equivalent of the fromAmount in toISOCurrCode
	 */
	public double convertFromTo(String fromISOCurrCode, double fromAmount, String toISOCurrCode)
		throws WCServerException	
	{
		double toAmount;

		// Dollar to dollar is returned unrounded and needs no table lookup or rates.
		if (fromISOCurrCode.equals(WCCurrency.ISO_DOLLAR) && toISOCurrCode.equals(WCCurrency.ISO_DOLLAR))
			toAmount = fromAmount;  // No conversion is required
		else {

			WCCurrency fromCurrency = getByISO(fromISOCurrCode);
			if (fromCurrency == null)
				throw new WCServerException (fromISOCurrCode,4000);		
	
			WCCurrency toCurrency = getByISO(toISOCurrCode);
			if (toCurrency == null)
				throw new WCServerException (toISOCurrCode,4000);
	
			// Convert an amount from currency fromISOCurrCode to USD and then find equivalent for currency toISOCurrCode
			toAmount =  toCurrency.getExchangeRate() / fromCurrency.getExchangeRate() * fromAmount ;
		
			// Round the result to the number of decimal places in the currency toISOCurrCode
			toAmount = WCDBUtil.round (toAmount, toCurrency.getDecimalPlaces());
		}
		return toAmount;
	}

	/**
	 * Refresh currency data from the TEAECFG and TEAERATES tables. If either one of them has been modified,
	 * then both tables are reloaded to reflect any changes.
	 * @param companyData WCCompanyData for the current company
	 */
	protected void refresh(WCCompanyData companyData) throws WCServerException
	{
		// Get new data from the TEAECFG and TEAERATES tables (base table or related company table).
		WCTableData currencyTable = getTable ("TEAECFG", companyData);
		WCTableData exrateTable = getTable ("TEAERATES", companyData);
		// Both tables must exist. A change to either one reloads both, because each currency reads
		// its rate when it is built.
		if (currencyTable != null && exrateTable != null &&
			 (lastModified_ != currencyTable.lastModified() || 
			 lastModifiedExRates_ != exrateTable.lastModified()))
		{
			WCLogger.infoLog(this, "refreshing TEAECFG table.");
			Hashtable exchangeRates = processExchangeRates(exrateTable.toStringArray());
			String[] records = currencyTable.toStringArray();

			// Fill in temporary hashtables and in the end assign them to corresponding instance variables	
			Hashtable tempByISO = new Hashtable(records.length);	// Lookup currency by ISO
			Hashtable tempByAlpha = new Hashtable(records.length);	// Lookup currency by alpha

			StringBuffer errors = new StringBuffer ();
			String lastMessage = "";
			for (int i = 0; i < records.length; i++) 
			{
				try {
					// A record with fewer than 8 fields throws. It is left out and its first field
					// is listed in the log. A currency with no rate is still added, with rate -1.
					WCCurrency currency = new WCCurrency (records[i],exchangeRates);
					tempByISO.put (currency.getISOCode(), currency);
					// Duplicate ISO or alpha codes keep the last record.
					tempByAlpha.put (currency.getAlphaCode(), currency);		
				}
				catch (WCServerException e) 
				{
					String [] tokens = GUtil.getTokens (records[i], '^');
					if (tokens.length > 0) {
						errors.append (tokens[0]);
						errors.append (" ");	
						lastMessage = e.getMessage();				
					}
				}			
			}
			if (errors.length()>0) {
				WCLogger.infoLog(this, "Currency Table Refresh: Currencies (" + errors.toString().trim() + ") not found in TEAERATES.");
			}

			// The maps are swapped in only after they are fully built, so readers never see a
			// partial table.
			currByISO_ = tempByISO;
			currByAlpha_ = tempByAlpha;

			lastModified_ = currencyTable.lastModified();
			lastModifiedExRates_ = exrateTable.lastModified(); 
		}
	}

	/**
	 * Creates a hashtable between currency ISO codes and their exchange rates to U.S. dollars.
	 * @param records the currency exchange rates used to create the hashtable.
	 * @return Hashtable the currency iso code as the key with the value being the exchange rate to U.S. dollars.
	 */
	private Hashtable processExchangeRates(String[] records)
	{
		Hashtable exchangeRates = new Hashtable();

		for (int i = 0; i < records.length; i++) {
			String[] sa = GUtil.getTokens(records[i],'^');
			// A record needs at least a code and a rate. Extra fields are ignored, and shorter
			// records are dropped.
			if (sa.length >= 2) {
				// The rate is kept as a String and parsed by WCCurrency.
				exchangeRates.put(sa[0],sa[1]);
			}
		}
		return exchangeRates;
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
