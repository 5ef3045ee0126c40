package exs.serv;

import exc.com.GUtil;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class will build up hashtables for every country defined in the TEAVATCTY table. For each
 * home country, it will have a hashtable with the VAT values per export country and region.
 */
public class WCVATCountryTable {

	// constants used to access VAT table
	public final static int HOMECTY        = 0;
	public final static int REGION         = 1;
	public final static int EXPCTY         = 2;
	public final static int VATVALUE       = 3;
	public final static int TOTALVAT       = 4;

	private    long         lastModified_  = 0;

	private Hashtable       vatPerCountry_ = new Hashtable();

	public WCVATCountryTable(WCCompanyData companyData) throws WCServerException {

		refresh(companyData);
	}


	// if the table has changed, update the lists.
	protected void refresh(WCCompanyData companyData) throws WCServerException {

		// get the table from the CMP profile for a company, otherwise from the SYS profile
		WCTableData vatTable = null;

		// Only a company id above zero reads the CMP profile. Zero or a negative id reads SYS.
		if (companyData.getCompanyId() > 0) {
			vatTable = (WCTableData)
						(companyData.getProfileData("CMP", 1, 'P')).get("TEAVATCTY", "TABLE");

		} else {
			vatTable = (WCTableData)
					   (companyData.getProfileData("SYS", 1, 'P')).get("TEAVATCTY", "TABLE");
		}

		// if the table has been modified, refresh all the vat information per country.
		if (vatTable != null && lastModified_ != vatTable.lastModified()) {

			WCLogger.infoLog(this, "refreshing TEAVATCTY table.");

			String[]   records = vatTable.toStringArray("en_US");
			Hashtable  cty = null;
			String[] tokens;
			String key, ctyKey;
			VATCountryValues      VATVals;

			for (int i=0; i<records.length; ++i) {
			
				// Each record is split on '^'. The fields are addressed by the constants above.
				tokens = GUtil.getTokens(records[i], '^');
				
				// get the country's hashtable.  If not found, create it and add it to the total list
				key = tokens[HOMECTY];
				
				// Existing country maps are reused, so a refresh adds or replaces entries but
				// never removes one.
				cty = (Hashtable) vatPerCountry_.get(key);
				
				if (cty == null) {
					cty = new Hashtable();
				}
				
				// VATVALUE becomes the materiality threshold and TOTALVAT the review amount.
				VATVals = new VATCountryValues(GUtil.str2num(tokens[VATVALUE]), GUtil.str2num(tokens[TOTALVAT]));
				
				// Key is export country then region with no separator, e.g. "DE" + "BY" gives
				// "DEBY". Callers must build ctyregion the same way.
				ctyKey = tokens[EXPCTY] + tokens[REGION];
				
				// A repeated key replaces the earlier entry and starts its accumulated amount
				// again at zero.
				cty.put(ctyKey, VATVals);

				// update the cty in the vat table
				vatPerCountry_.put(key, cty);
			}
			lastModified_ = vatTable.lastModified();
		}
	}


	public Hashtable getHomeCountry(String cty) {
		return (Hashtable) vatPerCountry_.get(cty);
	}

	public void addToAccumAmt(Hashtable expCountries, String ctyregion, double vat) {
		// An unknown country/region key is ignored.
		VATCountryValues vct = (VATCountryValues) expCountries.get(ctyregion);
		if ( vct != null ) {
			vct.addToAccumAmt(vat);
		}
	}

	public boolean clearAccumAmt(Hashtable expCountries) {
		Enumeration vals = expCountries.elements();
		VATCountryValues vct;
		while ( vals.hasMoreElements() )
		{
			vct =  (VATCountryValues) vals.nextElement();
			vct.clearAccumAmt();
		}
		// Always returns false.
		return false;
	}

	public boolean isEligibleForVAT(Hashtable expCountries) {
		Enumeration vals = expCountries.elements();
		VATCountryValues vct;
		while ( vals.hasMoreElements() )
		{
			vct =  (VATCountryValues) vals.nextElement();
			// True as soon as any one export entry is over its review amount.
			if ( vct.compareAccumToReview() ) {
				return true;
			}
		}
		return false;
	}

	/*********************************************************************************
	 *
	 * Caches the materiality, review of VAT and accumulated amount of VAT for
	 * each country.
	 *
	 */
	public class VATCountryValues {

		double materialityVal=0;
		double reviewAmt=0;
		double accumAmt=0;

		public VATCountryValues(double materialityValue, double reviewValue)
		{
			materialityVal=materialityValue;
			reviewAmt=reviewValue;
		}

		public void clearAccumAmt() {
			accumAmt=0;
		}
		public void addToAccumAmt(double vat) {
			// Only VAT strictly above materiality counts: with materiality 10, a VAT of 10 adds
			// nothing and 10.01 is added.
			if ( vat > materialityVal ) {
				accumAmt+=vat;
			}
		}

		/**
		 * This returns true if the accumulated amount is greater than the review of VAT amount.
		 */
		public boolean compareAccumToReview() {
			// An amount equal to the review amount is not enough.
			return accumAmt > reviewAmt;
		}
	}
}
