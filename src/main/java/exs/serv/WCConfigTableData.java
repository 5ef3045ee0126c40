package exs.serv;

import java.util.Hashtable;

/**
@(#)WCConfigTableData.java

Class to store a configuration table that modifies a server setting.
 */
public class WCConfigTableData extends WCTableData
{
	/** 
	 * Holds the options and values as String objects.
	 */
	private Hashtable nameValues_;
	
	/**
	 * Constructor.
	 * @param parent the profile data for this table.
	 * @param name the name of the table.
	 * @exception WCServerException if any error occurs.
	 */
	public WCConfigTableData(WCProfileData parent, String name)
		throws WCServerException
	{
		super(parent,name);

		//set up the name value parts.
		if (values_ != null)
		{
			nameValues_ = new Hashtable(values_.length);
			for (int i = 0; i < values_.length; i++)
			{
				int index = values_[i].indexOf('=');
				// index > 0 skips lines with no '=' and lines starting with '='. "A=B=C" maps A to
				// "B=C", and "A=" maps A to "".
				if (index > 0)
				{
					String s = values_[i].substring(0,index);
					String value;
					if (index < values_[i].length()-1)
						value = values_[i].substring(index+1);
					else
						value = "";
					// When a name repeats, the later line wins.
					nameValues_.put(s,value);
				}
			}
		}
		else	nameValues_ = null;
	}
	

	/**
	 * Returns the configured value that corresponds to the name given if it exists.
	 * The format of the table is name=value.  The value is returned as a String if it exists, and null otherwise.
	 * @param name the name of the value to retrieve.
	 * @return String the configured value for the given name.
	 */
	public String getConfigValue(String name)
	{
		String value = null;
		if (nameValues_ != null)
			value = (String)nameValues_.get(name);
		return value;
	}

}
