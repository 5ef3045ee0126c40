package exs.serv;

import exs.util.WCCodeText;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class handles the management of NLS resources for a product.
 * <p>
 * An NLS resource can be referenced in text by adding the resource name
 * like L(resource-name) or L(resource-name^comment); langTagSub replaces
 * the reference with the resource text for a language, dropping the
 * comment.
 * <p>
 * When a table of a language changes, the tags of that language are
 * rebuilt from its tables.
 * 
 * @see WCTableList
 */
public class WCLanguageTables
{
    /**
     * product whose table lists may be named by the language code alone
     */
    private static final int TEA_PRODUCT = 1;
    
    // hash of languages vs. language entries. key = language code
    protected Hashtable langTags_; 
    
    // product for these tables
    private int product_; 
    
    // vector of NLS table lists related to this product
    Vector langTableLists_; 
    
    /**
     * Create a new table set for this product type
     * 
     * @param prod
     *            product type
     */
    public WCLanguageTables(int prod) throws WCServerException
    {
        product_ = prod;
        langTags_ = new Hashtable();
        
        // read in all the language tags for this product
        langTableLists_ = getLangTableListsForProduct(prod);
        // Languages are keyed by the last five characters of each list name, so lists ending in
        // the same code feed one LangTags.
        for (int i = 0; i < langTableLists_.size(); i++)
        {
            WCTableList tableList = (WCTableList)langTableLists_
                .elementAt(i);
            Enumeration tables = tableList.elements();
            while (tables.hasMoreElements())
            {
                WCTable table = (WCTable)tables.nextElement();
                addLanguage(getLangCodeFromTableListName(tableList),
                    table);
            }
            
            // smash the tables for each of the languages
            Enumeration e = langTags_.elements();
            // This runs after every list, over all languages seen so far. Repeating it only
            // rewrites the same entries, so the final tags match a single pass.
            while (e.hasMoreElements())
            {
                LangTags tags = (LangTags)e.nextElement();
                tags.smashTables();
            }
        }
    }
    
    /**
     * Return a code: text mapping of all NLS values for the particular
     * tag
     * 
     * @param tag
     *            the name of the NLS tag, e.g. ERR701
     * @return a code: text mapping of all NLS values for the particular
     *         tag
     */
    public WCCodeText[] getCodesText( String tag )
    {
        // There is one entry per language, in Hashtable order, which is unspecified. The text is
        // null where a language lacks the tag.
        Vector codesText = new Vector();
        Enumeration e = langTags_.elements();
        while (e.hasMoreElements())
        {
            LangTags tags = (LangTags)e.nextElement();
            String s = tags.getText(tag);
            codesText.addElement(new WCCodeText(tags.getCode(), s));
        }
        
        // return the array
        WCCodeText[] temp = new WCCodeText[codesText.size()];
        codesText.copyInto(temp);
        return temp;
    }

    /**
     * Return text for a tag in a specified language
     * 
     * @param langCode
     *            language code, e.g. en_US
     * @param tag
     *            tag to look up, e.g. OK
     * @return text for a tag in a specified language
     */
    public String getLangText(String langCode, String tag)
    {
        // The code is upper-cased before lookup, as the keys are: they come from table-list names,
        // which WCTableList upper-cases, so en_US finds the list en_US. An unknown language or tag
        // gives back the tag itself.
        String text = null;
        
        // get the proper language tags
        LangTags tagTable = (LangTags)langTags_.get(langCode
            .toUpperCase());
        
        // now return the proper value
        if (tagTable != null)
            text = tagTable.getText(tag);
        
        // If can't be found, just use the tag
        if (text == null)
            text = tag;
        
        return text;
    }
    
    /**
     * This function takes a string and substitutes any string
     * representation of L(text) with a value from a NLS table.
     * 
     * @param langs
     *            WCLanguageTables language tables array
     * @param langCode
     *            language code for substitution, e.g. en_US
     * @param text
     *            String table containing L(tag) mark-ups
     * @return String table with L(tag) replaced with proper NLS text
     */
    public static String langTagSub(WCLanguageTables langs, 
        String langCode, String text) throws WCServerException
    {
        return langTagSub(langs, langCode, text, new StringBuffer(),
            new StringBuffer());
    }

    /**
     * This function takes a string and substitutes any string
     * representation of L(text) with a value from a NLS table. This
     * variant can be used to avoid heap fragmentation by passing in
     * tag name and after buffers.
     * 
     * @param langs
     *            WCLanguageTables language tables array
     * @param langCode
     *            language code for substitution, e.g. en_US
     * @param text
     *            String table containing L(tag) mark-ups
     * @param varname
     *            temporary tag name buffer we can use
     * @param after
     *            temporary work buffer that we can use if needed
     * @return String table with L(tag) replaced with proper NLS text
     */
    public static String langTagSub(WCLanguageTables langs, 
        String langCode, String text, StringBuffer varname, 
        StringBuffer after) throws WCServerException
    {
        
        // return right away if there are no "tags" in the tag.
        if (text.indexOf("L(") == -1)
            return text;
        
        // Both caller buffers are cleared and overwritten here; the result is copied out, so they
        // can be reused for the next call. The early return above hands back text itself without
        // touching them.
        after.setLength(0);
        varname.setLength(0);
        
        char[] ca = text.toCharArray();
        boolean inName = false;
        
        // Example: "Press L(OK^button label) now" becomes "Press " + the text for OK + " now".
        // Inside a name, "L(" does not start a new tag; its characters join the name. A ')'
        // outside a name is copied as is.
        for (int i = 0; i < ca.length; i++)
        {
            // we found NLS "tag"
            if (ca[i] == 'L' && !inName && i < ca.length - 1
                && ca[i + 1] == '(')
            {
                i++;
                inName = true;
            }
            else if ((ca[i] == ')' || ca[i] == '^') && inName)
            {
                // "L()" and "L(^x)" are both rejected: logged, then thrown.
                if (varname.length() <= 0)
                {
                    WCLogger.errorLog(
                        "WCLanguageTables: " + "Invalid format for "
                        + "L() parm in text=" + text);            
                    throw new WCServerException(
                        "Invalid format for L() parm in text=" + text);
                }
                else
                {
                    // get the proper text from the server
                    after.append(langs.getLangText(langCode, varname
                        .toString()));
                    varname.setLength(0);
                    inName = false;
                    
                    // skip past caret comment
                    if (ca[i] == '^')
                    {
                        // Stops on the ')', so the loop's increment steps past it. With no ')'
                        // after the caret, the rest of text is dropped.
                        for (; i < ca.length && ca[i] != ')'; i++)
                        {
                            // do nothing
                        }
                    }
                }
            }
            else
            {
                // figure out what to get the text for
                if (!inName)
                {
                    // not needed NLS conversion
                    after.append(ca[i]);
                }
                else
                {
                    // part of NLS tag
                    varname.append(ca[i]);
                }
            }
        }
        
        // restore the tag when it's not properly closed
        if (varname.length() > 0)
        {
            // Only a name never ended by ')' or '^' is written back, as "L(" plus the name.
            after.append("L(");
            after.append(varname.toString());
        }
        
        return new String(after);
    }

    /**
     * Update the language tables. Determine whether any tables relate to
     * one of the current lists. Totally rebuild that language's tags if
     * this is the case.
     * 
     * @param updatedTable
     *            table that was updated
     */
    protected void update(WCTable updatedTable)
        throws WCServerException
    {
        // iterate and find the list that the table goes to
        for (int i = 0; i < langTableLists_.size(); i++)
        {
            WCTableList tableList = (WCTableList)langTableLists_
                .elementAt(i);
            if (tableList.contains(updatedTable))
            {
                // tables for a language have changed due to updated
                // table
                WCLogger.infoLog(this, "Refreshing product("
                    + product_ + ") lang files because "
                    + updatedTable.getName() + " has changed.");
                // The language is rebuilt from every table of the lists ending in its code, as the
                // constructor built it, and replaces the old entry whole, so tags removed from a
                // table disappear.
                LangTags lang = new LangTags(
                    getLangCodeFromTableListName(tableList));
                for (int j = 0; j < langTableLists_.size(); j++)
                {
                    WCTableList list = (WCTableList)langTableLists_.elementAt(j);
                    if (!getLangCodeFromTableListName(list).equals(lang.getCode()))
                        continue;
                    Enumeration tables = list.elements();
                    while (tables.hasMoreElements())
                    {
                        WCTable table = (WCTable)tables.nextElement();
                        lang.addTable(table);
                    }
                }
                lang.smashTables();
                langTags_.put(lang.getCode(), lang);
            }
        }
    }

    /**
     * Return the language code (e.g., en_US) from the name of the table
     * list, e.g. 3_JA_JP
     * 
     * @return the language code (e.g., en_US) from the name of the table
     *         list, e.g. 3_JA_JP
     */
    private String getLangCodeFromTableListName(WCTableList tableList)
    {
        // "3_JA_JP" gives "JA_JP"; names of five characters or fewer, such as en_US, are kept
        // whole.
        String langCode = tableList.getName();
        
        // take the language code from the end of the name
        if (langCode.length() > 5)
            langCode = langCode.substring(langCode.length() - 5,
                langCode.length());
        
        return langCode;
    }

    /**
     * Add a table as a language to the tags.
     * 
     * @param langCode
     *            language code, like en_UK
     * @param table
     *            table to add
     */
    private void addLanguage(String langCode, WCTable table)
    {
        // get the list that matches
        LangTags tags = (LangTags)langTags_.get(langCode);
        if (tags == null)
        {
            tags = new LangTags(langCode);
            tags.addTable(table);
            langTags_.put(langCode, tags);
        }
        else
            tags.addTable(table);
    }

    /**
     * Get the list of tables for languages supported by this product
     * 
     * @return the list of tables for languages supported by this product
     */
    private Vector getLangTableListsForProduct( int product ) 
        throws WCServerException
    {
        String found = null; 
        
        Vector tableLists = new Vector();
        
        // look up the table list names
        String prodPrefix = Integer.toString(product) + "_";
        String[] tableListNames = WCTableService.getTableListNames();
        
        // && binds before ||. A name matches with the product prefix and exactly seven characters,
        // which fits only a one-digit product number plus a five-character code. For the TEA
        // product, any five-character name with '_' at index 2 also matches.
        for (int i = 0; i < tableListNames.length; i++)
        {
            // product prefix plus language code (e.g. 3_ja_JP), or
            // just the language code (e.g. en_US) for the TEA product
            if (tableListNames[i].startsWith(prodPrefix) &&
                    7 == tableListNames[i].length() ||
                (TEA_PRODUCT == product && 5 == tableListNames[i].length() &&
                    tableListNames[i].charAt(2) == '_') )
            {
                // get the table and add it to the list
                tableLists.addElement(
                    WCTableService.getTableListObject(
                        tableListNames[i]));
            }
        }
        
        return tableLists;
    }

    /**
     * This class represents the tags as a part of a specific language
     */
    protected class LangTags
    {
        String langCode_; // language code 
        Vector tables_; // vector of WCTable NLS tables 
        Hashtable tags_; // tags and values 
        
        protected LangTags(String langCode)
        {
            langCode_ = langCode;
            tables_ = new Vector();
            tags_ = new Hashtable();
        }
        
        protected void addTable(WCTable table)
        {
            tables_.addElement(table);
        }
        
        protected String getCode()
        {
            return langCode_;
        }
        
        protected String getText(String tag)
        {
            return (String)tags_.get(tag);
        }

        /**
         * Smash all of the tables together to make the definitive list
         * of all tables
         */
        protected void smashTables()
        {
            // Later tables overwrite earlier tags, so NLSFORMC_ wins over NLSFORM_, which wins
            // over NLSBASE_. "NLSFORMC_" does not start with "NLSFORM_", so each table is added
            // once per pass. Tables with other names are ignored; names are compared upper-cased.
            String[] tableOrder = new String[]
            { "NLSBASE_", "NLSFORM_", "NLSFORMC_" };
            for (int i = 0; i < tableOrder.length; i++)
            {
                for (int j = 0; j < tables_.size(); j++)
                {
                    WCTable table = (WCTable)tables_.elementAt(j);
                    
                    // get the name
                    String name = table.getName().toUpperCase();
                    
                    // need to find the table
                    if (name.startsWith(tableOrder[i]))
                        addTagValues(table);
                }
            }
        }
        
        /**
         * Add tag values to the hash
         * 
         * @param table
         *            table listing the tags and values
         */
        protected void addTagValues(WCTable table)
        {
            // add each value
            String[] sa = (String[])table.getObject();
            for (int i = 0; i < sa.length; i++)
            {
                // are there tilda in the tag we're looking at?
                int index = sa[i].indexOf('~');
                // Entries are "tag~value". A '~' at index 0 (empty tag) or as the last character
                // (empty value) skips the entry. The split is at the first '~', so the value may
                // hold more. Only the value is trimmed: "OK~ Okay " gives OK mapped to "Okay". A
                // duplicate tag keeps the last value.
                if (index > 0 && index < sa[i].length() - 1)
                {
                    String tag = sa[i].substring(0, index);
                    String value = sa[i].substring(index + 1);
                    tags_.put(tag, value.trim());
                }
            }
        }
    }
}
