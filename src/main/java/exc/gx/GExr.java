package exc.gx;

import exc.com.GUtil;
import exc.com.WCComparable;

/**
 * One country/currency entry of G.exr, built from a TEAECFG record (0 ISO code, 1 alpha code,
 * 2 decimals, 5 symbol, 7 currency name) and a TEAERATES record (0 ISO code, 1 rate per U.S.
 * dollar, then optional 2 low rate, 3 high rate and 4 fixed euro rate). Entries sort by their
 * display text.
 */
public class GExr implements WCComparable
{
	private static boolean	iso_	= true;
	private String	cty_;
	private String	codei_;
	private String	codea_;
	private int		dec_;
	private String	symbol_;
	private String	currency_;
	private String	text_;
	private double	rate_;
	private double	low_;
	private double	high_;
	private double	euro_;
	private boolean	primary_;

/**
 * @param cty country ISO code
 * @param cfg TEAECFG record
 * @param r TEAERATES record
 * @param sbMissed collects the codes of currencies without a usable rate
 * @param text country name
 * @param primary whether this is the country's first (primary) currency
 */
public GExr(String cty, String[] cfg, String[] r, StringBuffer sbMissed, String text, boolean primary)
{
	cty_ = cty;
	codei_ = cfg[0];
	codea_ = cfg.length > 1 ? cfg[1] : cfg[0];
	dec_ = cfg.length > 2 ? GUtil.str2int(cfg[2]) : 2;
	symbol_ = cfg.length > 5 ? cfg[5] : codea_;
	currency_ = cfg.length > 7 ? cfg[7] : codea_;
	text_ = text;
	primary_ = primary;
	rate_ = r.length > 1 ? GUtil.str2num(r[1]) : 0;
	if (rate_ <= 0)
	{
		sbMissed.append(codei_);
		sbMissed.append(' ');
	}
	low_ = r.length > 2 && r[2].length() > 0 ? GUtil.str2num(r[2]) : rate_;
	high_ = r.length > 3 && r[3].length() > 0 ? GUtil.str2num(r[3]) : rate_;
	euro_ = r.length > 4 && r[4].length() > 0 ? GUtil.str2num(r[4]) : -1;
}

/** true shows alpha ISO codes as the symbol, false the currency symbol (POP_CUR "S"). */
public static void setISOType(boolean b)	{ iso_ = b; }

public String getCode(boolean iso)	{ return iso ? codei_ : codea_; }

public String getCode()	{ return codei_; }

public String getCountry()	{ return text_; }

public String getCountryISO()	{ return cty_; }

public String getCurrency()	{ return currency_; }

public int getDecimal()	{ return dec_; }

public double getRate()	{ return rate_; }

/** The fixed rate to the euro, or -1 for a currency not tied to it. */
public double getEuroRate()	{ return euro_; }

public double[] getLowHigh()	{ return getLowHigh(null); }

/** Fills dd (a new array when null or short) with the low and high rates. */
public double[] getLowHigh(double[] dd)
{
	if (dd == null || dd.length < 2)
		dd = new double[2];
	dd[0] = low_;
	dd[1] = high_;
	return dd;
}

public String getSymbol()	{ return iso_ ? codea_ : symbol_; }

/** The display text: country name and currency symbol. */
public String getText()	{ return text_ + " (" + getSymbol() + ")"; }

public boolean isPrimary()	{ return primary_; }

public String toString()	{ return getText(); }

private int compare(WCComparable o)
{
	return GUtil.compareTo(getText().toUpperCase(), ((GExr) o).getText().toUpperCase());
}

public boolean isLessThan(WCComparable o, int mask)	{ return compare(o) < 0; }

public boolean isGreaterThan(WCComparable o, int mask)	{ return compare(o) > 0; }

public boolean isEqualTo(WCComparable o, int mask)	{ return compare(o) == 0; }
}
