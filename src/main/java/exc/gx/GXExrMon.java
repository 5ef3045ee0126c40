package exc.gx;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;

import java.util.Enumeration;
import java.util.Hashtable;

/**
** GXExrMon
**			This object inherits Hashtable. Access to exchange rate objects is via
**			a key containing the country_currency code.
*/
public class GXExrMon extends Hashtable
{
	private GExr		pexr_ = null;
	private GVector	contents_ = null;
	private	GRow			multiCtyCur = null;
	private	GRow			multiCC     = null;

	/**
	** GXExrMon			%word=GXExrMon
	**				Constructor
	*/
	public GXExrMon(int elements)
	{
		super(elements);
		multiCtyCur = new GRow("MCC");
	}

	/**
	** load
	**			Create GExr objects for each country and insert into Hashtable
	**
	** Each exchange rate is inserted under 3 keys:
	**
	**		its ISO code
	**		its alternate code
	**		@country^code
	*/
	public void load() throws Exception
	{
		int i,k;

		// Loading happens only while the table is empty, so later calls, such as those from
		// setPCur, do nothing. After a failure partway through, size() is nonzero and no retry
		// occurs.
		if (size() == 0)
			try {
				String[] s = G.vars.getTable("TEAERATES");
				String[][] raa = GUtil.parseArray(s);
				Hashtable hRates = new Hashtable(raa.length);
				for (i=0; i<raa.length; i++) {
					String[] ra = raa[i];
					hRates.put(ra[0], ra);	// keyed by currency code
				}

				s = G.vars.getTable("TEACTY");
				String[][] caa = GUtil.parseArray(s);
				StringBuffer sbMissed = new StringBuffer();

				s = G.vars.getTable("TEAECFG");
				String[][] aa = GUtil.parseArray(s);
				Hashtable hPCur = new Hashtable(Math.max(1,aa.length));
				for (i=0; i<aa.length; i++) {
					String[] a = aa[i];
					hPCur.put(a[0], a);	// keyed by currency code
				}

				for (i=0; i<caa.length; i++) {
					String[] ca = caa[i];
					String scuri = ca[0];
					// A non-empty column 3 replaces column 0 as the '/'-separated list of
					// currencies for this country.
					if (ca[3].length() > 0) {
						scuri = ca[3];
					}

					String[] curs = GUtil.getTokens(scuri,'/');	// currencies to process
					// The flag is cleared only after a GExr is built, so a skipped currency does
					// not use up the primary slot.
					boolean fCountryPCur = true;
					// the first currency loaded for a country is its primary
					for(k=0;k<curs.length;k++) {
						String curr = curs[k];
						if (curr.length() == 0) continue;
						// GET CURRENCY CONFIGURATION
						String[] cfg = (String[])hPCur.get(curr);
						if (cfg == null) {
							System.out.println("Loading TEACTY - No currency (" +ca[6]+ "/" +curr+ ") found in TEAECFG");
							continue;
						}
						// GET EXCHANGE RATE
						String[] r = (String[])hRates.get(curr);
						if (r == null) {
							System.out.println("Loading TEACTY - No exchange rate (" +ca[6]+ "/" +curr+ ") found in TEAERATES");
							continue;
						}

						GExr exr = new GExr(ca[0],cfg,r,sbMissed,ca[6],fCountryPCur);
						fCountryPCur = false;

						// Each loaded rate is also recorded in multiCtyCur under the row named by
						// its currency.
						multiCC		= multiCtyCur.getRow(curr);
						multiCC.setObject(-1,exr);

						String codei = exr.getCode(true);
						String codea = exr.getCode(false);
						put(codei,exr);
						put(codea,exr);
						// Keys of the form "@<country>^<ISO code>" are the ones setPCur,
						// isPrimary, curValid and getContents rely on. A repeated key keeps the
						// last rate put.
						put("@" +ca[0]+ '^' +codei,exr);
					}
				}
				hPCur.clear();
			}
			catch (Exception e) {
				// Every failure surfaces as this one message.
				throw new Exception("Exchange rate load failed.");
			}
	}

	/**
	** setPCur
	**			Sets the PRIMARY exchange rate
	*/
	public void setPCur() throws Exception
	{
		StringBuffer sb = new StringBuffer(30);
		sb.append('@');
		String cty = G.vars.getText("CTYID");
		sb.append(cty);
		sb.append('^');
		String pcur = G.vars.getText("PCUR");
		sb.append(pcur);
		// The key is built before load(), so load() must fill the table for the lookup to succeed.
		load();

		// dec(), format and parseText with a null code all depend on pexr_ being set here.
		pexr_ = (GExr)get(new String(sb));
		if (pexr_ == null) {
			throw new Exception("Payment currency("+pcur+") not found for country("+cty+")");
		}

		G.vars.setCurrency(pcur);
		GUtil.setDecimal(pexr_.getDecimal());
		// ISO codes are used unless POP_CUR is "S".
		GExr.setISOType(!G.vars.getText("POP_CUR").equals("S"));
	}

	/**
	*	getPCurrency
	*			returns the primary exchange rate
	*/
	public GExr getPCurrency()
	{
		return(pexr_);
	}

	/**
	*	dec
	*			returns the decimal places of the primary currency
	*/
	public int dec()
	{
		return(getPCurrency().getDecimal());
	}

	/**
	*	getContents
	*			builds a sorted vector of the country/currency entries
	*/
	public GVector getContents()
	{
		// The list is built once and cached, so rates put later are not reflected. The loop
		// assumes keys() and elements() walk the unchanged table in the same order. Only the '@'
		// keys are kept, so each country/currency pair appears once even though every rate sits
		// under three keys.
		if (contents_ == null) {
			GVector v = new GVector(size());
			Enumeration ke = keys();
			Enumeration ex = elements();
			while (ex.hasMoreElements()) {
				String sx = (String)ke.nextElement();
				GExr exr = (GExr)ex.nextElement();
				if (sx.charAt(0) == '@')
					v.addElement(exr);
			}
			GUtil.sortList(v,true,0);
			contents_ = v;
		}
		return(contents_);
	}

	/**
	**	format(amt)
	**			returns a String, formatted as "n-decimalplaces", of this money amount
	*/
	public String format(double amt, int dec, String code, boolean hcur)
	{
		StringBuffer sb = new StringBuffer();
		GExr exr;
		if (code == null)
			exr = getPCurrency();
		else exr = (GExr)get(code);
		sb.append(GUtil.format(amt,dec));
		// The symbol is added when hcur is set, or when an explicit code differs from the
		// primary's code. An unknown code never gets a symbol.
		if ((exr != null) && (hcur || code != null && !code.equals(getPCurrency().getCode()))) {
			sb.append(' ');
			sb.append(exr.getSymbol());
		}
		return(new String(sb));
	}

	/**
	**	parseText
	**			translates <CURSYM>sign or <CUR> or <CTY> to their actual values
	**			uses the primary currency
	*/
	public String parseText(String text,String sign)
	{
		return(parseText(text,sign,null));
	}

	/**
	**	parseText
	**			translates <CURSYM>sign or <CUR> or <CTY> in text to their actual values
	**/
	private String parseText(String text,String sign,String code)
	{
		// Any failure, such as an unknown code, yields "" instead of the text.
		try {
			String[] ra = new String[4];	// tokens array
			GExr exr;						// currency object
			if (code == null)
				exr = getPCurrency();
			else exr = (GExr)get(code);
			ra[0] = sign + " " +exr.getSymbol();
			ra[1] = exr.getCountry();
			ra[2] = exr.getCurrency();
			return(GUtil.parseText(text,ra,'&'));		// '&' -> delimiter for tokens
		}
		catch (Exception e) {
			return("");
		}
	}
	/**
	**	getCurSymbol
	**			returns the currency symbol for the passed currency code or blank
	*/
	public String getCurSymbol(String code)
	{
		// A null or unknown code gives "" through the caught exception.
		try {
			GExr exr = (GExr)get(code);
			return(exr.getSymbol());
		}
		catch (Exception e) {
			return("");
		}
	}

	/**
	**	getMCC
	**			returns the country/currency row for passed name or null
	*/
	public GRow getMCC(String ctyId)
	{
		int row;
		GRow r = null;
		if ((row = multiCtyCur.findByName(ctyId)) != -1){
			r = multiCtyCur.getRow(row);
		}
		return (r);
	}

	/**
	** getCtyISO
	**     returns the country ISO of the entry whose text matches the passed text
	*/
	public String getCtyISO(String ctyText)
	{
		// The result stays "" when no entry's trimmed text matches. Otherwise the first match in
		// sorted order wins.
		String ctyISO  = "";
		GVector v = getContents();
 		int s = v.size();
		int i;
		for (i=0; i<s; i++)
		{
			GExr exr = (GExr)v.elementAt(i);
			if (exr.getText().trim().equals(ctyText.trim()))
			{
				ctyISO = exr.getCountryISO();
				break;
			}
		}
		return ctyISO;
	}

	public boolean isPrimary(String CtyCode,String secCur )	{
			boolean isPrime = false;
			// Both this method and curValid look up the "@country^currency" key that load creates.
			GExr gx = (GExr)(get("@" +CtyCode+ '^' +secCur));
    		if (gx!=null)
    			isPrime = gx.isPrimary();
    		else
    			isPrime =false;
    		return isPrime;
	}
	public boolean curValid(String CtyCode, String curr ){
		boolean isVal = false;
		GExr gx = (GExr)get("@" +CtyCode+'^' +curr);
		if (gx!=null)
			isVal = true;
		else
			isVal = false;
		return isVal;
	}
}
