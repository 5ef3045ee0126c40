package exs.serv;

import java.util.Hashtable;

public class WCLangTagValue
{
	/**
	 * Constructor with parameters
	 * @param tagValueArray A string containing a set of tag and value
	 * @param token delimiter between the tag and the value
	 * @param fMessageNumberTag strip leading zeros when used to get message numbers
	 */
	protected WCLangTagValue(String[] tagValueArray, char token, boolean fMessageNumberTag)
	{
		tagValues_ = parseTagValue(tagValueArray, token, fMessageNumberTag);
	}

	/** Constructor for an empty set. */
	protected WCLangTagValue()
	{
		tagValues_ = new Hashtable();
	}

	/** 
	 * Gets the value of a tag from a tag/value set
	 * @param tag The name of the tag
	 */
	public String getValue(String tag)
	{
		return (String)tagValues_.get(tag);
	}

	/**
	 * Builds a tag to value table from tagValueArray
	 *
	 * @param tagValueArray The array of the tag/value pairs, which are separated by a character. 
	 * @param token delimiter between the tag and the value
	 * @param fMessageNumberTag strip leading zeros from the tags
	 */
	private Hashtable parseTagValue(String[] tagValueArray, char token, boolean fMessageNumberTag)
	{
		int start = 0;
		Hashtable table = new Hashtable(tagValueArray.length, 1.0f);
		for (int i=0; i < tagValueArray.length; i++)
		{
			int tokenPos = tagValueArray[i].indexOf(token);
			// Entries with no delimiter, or with the delimiter first (an empty tag), are skipped.
			// For duplicate tags, the later entry wins.
			if (tokenPos > 0)
			{
				// exception processing for messages, strip leading zeros
				if (fMessageNumberTag)
				{
					// With '=' as the delimiter, "0042=Text" gives tag "42". An all-zero tag such
					// as "000=x" becomes "".
					for (start = 0; (start < tokenPos && tagValueArray[i].charAt(start) == '0'); start++) {};
				}

				String tag = tagValueArray[i].substring(start, tokenPos);
				String value = tagValueArray[i].substring(tokenPos + 1);
				table.put(tag, value);
			}
		}
		return table;
	}

	/* private data */
	private Hashtable tagValues_;

}
