package exs.serv;

import java.util.Hashtable;

//
// CLASS:  WCLangTagValueFactory
//
// DESCRIPTION: singleton for getting WCLangTagValue instances
//
//
public class WCLangTagValueFactory
{
	/** Return the singleton instance */
	static public WCLangTagValueFactory instance()
	{
		return factory_;
	}

	/** 
	 * Gets the value of a tag text set from the factory
	 * @param lang 3 letter language code e.g. 'ENG'
	 * @param tagValueName the name of file to get e.g. 'MESSAGES'
	 */
	public WCLangTagValue getTagValueSet(String lang, String tagValueName)
	{
		/* sets are stored under the upper-cased name followed by the language */
		String nameLang = tagValueName + lang;
		// For example, "messages" with "eng" is looked up as "MESSAGESENG". addTagValueSet callers
		// must pass the same name-then-language form.
		nameLang = nameLang.toUpperCase();

		WCLangTagValue tagValueSet = (WCLangTagValue)tagValueSets_.get(nameLang);

		// Unknown sets return the shared empty set, so getValue returns null instead of the caller
		// getting a null set.
		if (tagValueSet == null)
			tagValueSet = empty_;
		return tagValueSet;
	}

	protected void addTagValueSet(String tagValueNameLang, WCLangTagValue tagValueSet)
	{
		// Null sets are ignored, and an existing set under the same key is replaced.
		if (tagValueSet != null)
			tagValueSets_.put(tagValueNameLang.toUpperCase(), tagValueSet);
	}

	/** Only allow one instance. */
	private WCLangTagValueFactory()
	{
	}

	/**
	 * Created when the class loads, so instance() never returns null.
	 */
	private static WCLangTagValueFactory factory_ = new WCLangTagValueFactory();

	/* private data */
	private Hashtable tagValueSets_ = new Hashtable();

	/* empty set used to prevent excessive null pointer checking */
	private WCLangTagValue empty_ = new WCLangTagValue();
}
