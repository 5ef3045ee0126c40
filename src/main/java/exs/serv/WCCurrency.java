package exs.serv;

import exc.com.GUtil;
import exc.com.WCUtil;

import exs.db.WCDBUtil;

import java.util.Hashtable;

/**
A class that represents a currency.
*/
public class WCCurrency
{
	/**
	 * The ISO code used for the U.S. Dollar.
	 */
	public final static String ISO_DOLLAR = "840";

	/**
	 * The ISO currency code.
	 */
	private String iso_;
	/**
	 * The alpha currency code.
	 */
	private String alpha_;
	/**
	 * The number of decimal places used to display the currency.
	 */
	private int decimalPlaces_;
	/**
	 * The symbol used to represent the currency.
	 */
	private String symbol_;
	/**
	 * The name of the main country that uses this currency.
	 */
	private String countryName_;
	/**
	 * The name of the currency.
	 */
	private String currencyName_;
	/**
	 * The exchange rate to convert this currency to U.S. dollars.
	 */
	private double exchangeRateToDollar_;

	/**
	 * Creates a new currency.
	 * @param definition the definition of the currency.  Should be '^' separated.
	 * @param exchangeRates the Hashtable containing the exchange rate to U.S. dollare for each ISO code.
	 * @exception WCServerException if the definition has fewer than 8 fields.
	 */
	WCCurrency(String definition, Hashtable exchangeRates)
		throws WCServerException
	{
		String[] tokens = GUtil.getTokens(definition,'^');
		// Fields 3 and 4 are not read here. Field 2 is parsed as the decimal place count.
		if (tokens.length < 8)
			throw new WCServerException("Invalid currency definition="+definition);

		iso_ = tokens[0];
		alpha_ = tokens[1];
		decimalPlaces_ = WCUtil.str2int(tokens[2]);
		symbol_ = tokens[5];
		countryName_ = tokens[6];
		currencyName_ = tokens[7];

		String rate = (String)exchangeRates.get(iso_);
		//if it isn't found give it a negative rate.
		if (rate == null) rate = "-1";

		exchangeRateToDollar_ = WCUtil.str2double(rate);
	}


	/**
	 * Converts the amount specified from this currency to U.S. dollars.
	 * @param amount the amount to convert in this currency.
	 * @return double the converted to dollar amount.
	 * @exception WCServerException if this currency does not have an exchange rate.
	 */
	public final double convertToDollar(double amount)
		throws WCServerException
	{
		if (exchangeRateToDollar_ >0 )
		{
			// The rate is units of this currency per dollar. For example, 125 at rate 1.25 with 2
			// decimals gives 100.00.
			double temp = amount / exchangeRateToDollar_;
			return WCDBUtil.round(temp,decimalPlaces_);
		}
		throw new WCServerException(iso_,4001);
	}


	/**
	 * Returns the exchange rate for this currency.
	 * @return double the exchange rate for this currency.
	 * @exception WCServerException if this currency does not have an exchange rate.
	 */
	public final double getExchangeRate()
		throws WCServerException
	{
		if (exchangeRateToDollar_ >0 ) return exchangeRateToDollar_;
		throw new WCServerException(iso_,4001);
	}

	/**
	 * Returns the ISO currency code.
	 * @return String the ISO currency code.
	 */
	public final String getISOCode() { return iso_; }


	/**
	 * Returns the alpha currency code.
	 * @return String the alpha currency code.
	 */
	public final String getAlphaCode() { return alpha_; }


	/**
	 * Returns the number of decimal places used to display this currency.
	 * @return int the number of decimal places used to display this currency.
	 */
	public final int getDecimalPlaces() { return decimalPlaces_; }


	/**
	 * Returns the symbol used for this currency.
	 * @return String the symbol used for this currency
	 */
	public final String getSymbol() { return symbol_; }


	/**
	 * Returns the main country name that represents the currency.
	 * @return String name of the country that represents this currency
	 */
	public final String getCountryName() { return countryName_; }


	/**
	 * Returns the name of the currency.
	 * @return String name of the currency
	 */
	public final String getCurrencyName() { return currencyName_; }

}
