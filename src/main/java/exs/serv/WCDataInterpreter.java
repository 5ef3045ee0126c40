package exs.serv;

import exc.com.GUtil;

import exs.cfg.MC;

/**
 * Data Interpreter.
 * <p>
 * The Data Interpreter interprets the top level type "string", creating server data
 * values from the client data value "string templates"
 * (which is in the form of field names with optional field type information - e.g. L().
 *
 * @see WCData
 */
public class WCDataInterpreter
{
    /** field separation char */
    protected static final char TOKEN = '^';
    /** field type for non-localized text data */
    private static final byte TEXT_TYPE = 0;
    /** field type for localized text data */
    private static final byte LANG_TYPE = 1;
    /** field type for currency-based non-localized numeric data */
    private static final byte CURR_TYPE = 2;
    /** code letter for localized text data */
    private static final char LANG_CODE = 'L';
    /** code letter for currency-based non-localized numeric data */
    private static final char CURR_CODE = 'C';
    /** code letters for localized text and non-localized numeric data */
    private static final char[] CODES = {LANG_CODE, CURR_CODE};
    /** field types parallel to code letters array */
    private static final byte[] TYPES = {LANG_TYPE, CURR_TYPE};
    /**
     * the names of the fields
     */
    private String[] elements_;
    /**
     * the types of the fields
     */
    private byte[] types_;
    /**
     * buffer for the resolved template string
     */
    private StringBuffer resolved_;

    /**
     * Constructor to create a data interpreter.
     *
     * @param	template the template "string"
     */
    public WCDataInterpreter(String template)
    {
        this.parseTemplate(template);
    }

    /**
     * Translate the internal data-value "types" into a templated string
     * with the resolved values for field names.
     *
     * @param	data the componentized data object
     * @param	langCode a single language code
     * @param	currCodes an array of currency codes
     * @param	refLangCode the reference language code
     * @return	the templated "string" with resolved field names
     * @exception WCServerException if a server action failed
     */
    public String translate(WCData data, String langCode, String currCodes[],
                            String refLangCode)
        throws WCServerException
    {
        // One buffer is reused by every call, so calls on the same instance must not overlap.
        resolved_.setLength(0);
        // For all types in this data instance
        for (int i = 0; i < types_.length; i++) {
            // Separators go between fields, never before the first or after the last.
            if (i > 0)
                resolved_.append(TOKEN);    // separator
            switch (types_[i]) {
                case TEXT_TYPE: // simple text - no translation
                {
                    resolved_.append(elements_[i]);
                    break;
                }
                case LANG_TYPE: // localized text data
                {
                    if (langCode != null) {
                        String value = data.getValue(elements_[i], LANG_CODE, langCode);
                        // An empty value in the requested language falls back to the reference
                        // language. If that is also empty, the placeholder L(name) is used
                        // instead.
                        if (value.length() == 0 && refLangCode != null) {
                            value = data.getValue(elements_[i], LANG_CODE, refLangCode);
                            if (value.length() == 0)
                                value = new StringBuffer()
                                        .append(LANG_CODE)
                                        .append("(")
                                        .append(elements_[i])
                                        .append(")").toString();
                        }
                        // With a null refLangCode an empty value is appended as is.
                        resolved_.append(value);
                    }
                    // No lang code: nothing is appended
                    break;
                }
                case CURR_TYPE: // currency data
                {
                    // add the currency brackets
                    resolved_.append("{");
                    // if the currencies were provided, use them.
                    if (currCodes != null) {
                        for (int c = 0; c < currCodes.length; c++) {
                            if (c > 0)
                                resolved_.append(",");
                            resolved_.append(currCodes[c]);
                            resolved_.append("=");
                            resolved_.append(data.getValue(elements_[i], CURR_CODE, currCodes[c]));
                        }
                        // otherwise, use whatever currencies exist in the data
                    } else {
                        // Each pair holds a currency code and its value, giving output such as
                        // {A=1,B=2}.
                        String[][] codesValues = data.getValue(elements_[i], CURR_CODE);
                        for (int c = 0; c < codesValues.length; c++) {
                            if (c > 0)
                                resolved_.append(",");
                            resolved_.append(codesValues[c][0]);
                            resolved_.append("=");
                            resolved_.append(codesValues[c][1]);
                        }
                    }
                    resolved_.append("}");
                    break;
                }
                default: {
                    throw new WCServerException(this.toString()
                            + ": unknown code type=" + types_[i]);
                }
            }
        }	// end for
        return resolved_.toString();
    }

    /**
     * Interpret the client data template "string"s, creating server data values.
     * <p>
     * @param	data the componentized data object
     * @param	langCodes an array of language code values
     * @param	values the array of one or more data values
     * @exception WCServerException if a server action failed
     */
    public void interpret(WCData data, String[] langCodes, String[] values)
        throws WCServerException
    {
        // Either there's one value for all languages (client "localized" the data already),
        // or the multi-language editing interface returns an array of values
        if (values.length == 0)  // Verify that vales exist
            throw new WCServerException(data.getName(), 3607);
        // A template of plain text only is stored verbatim from the first value. Any other values
        // are ignored.
        if (isAllTextTypes()) {
            data.setTemplate(values[0]);
        } else {
            // The number of values passed down should match the number of elements found in
            // the template.  If it doesn't match, check to see if there's a single field
            // that just needs 'what the user typed' to be translated into a value
            int count = countTokens(values[0]);
            boolean fOneField = false;
            // elements_ always has at least one entry, because countTokens never returns less than
            // 1.
            if (count != elements_.length) {
                if (elements_.length > 1)   // more than one field is incorrect count
                    throw new WCServerException(data.getName(), 3608);
                else                       // one field, but passed more tokens
                    fOneField = true;
            }
            processLangCurr(data, langCodes, values, fOneField);
        }
    }

    /**
     * Process the language and currency data values.
     * <p>
     * @param	data the componentized data object
     * @param	langCodes an array of language code values
     * @param	values the array of one or more data values
     * @param	fOneField this field entry contains more than one field, but the template uses one
     * @exception WCServerException if a server action failed
     */
    protected void processLangCurr(WCData data, String[] langCodes, String[] values,
                                   boolean fOneField)
        throws WCServerException
    {
        WCDataValue dataValue = null;
        String[] columns = null;    // one or more field values
        // If we have to force things, use a temp array
        if (fOneField)
            columns = new String[1];
        // set the column strings and corresponding elements (Field names) in the arrays
        for (int i = 0; i < langCodes.length; i++) {
            if (fOneField) {
                columns[0] = (values.length == 1) ? values[0] : values[i];
            } else                     // all values together with token separators
            {
                columns = GUtil.getTokens((values.length == 1) ? values[0] : values[i], TOKEN);
            }
            // For each element, set or add its data value
            for (int j = 0; j < elements_.length; j++) {
                // Plain text fields have no case and are not stored as data values.
                switch (types_[j]) {
                    case LANG_TYPE:   // localized text value
                    {
                        // An existing value for this field and language is overwritten, and a new
                        // one is added only when none exists.
                        dataValue = data.getDataValue(elements_[j], LANG_CODE, langCodes[i]);
                        if (dataValue != null) {
                            dataValue.setValue((columns.length > j) ? columns[j] : "");   // replace the value
                        } else {
                            dataValue = new WCDataValue(data.getCompanyId(), data.getUniqueId(),
                                            data.getVersion(), elements_[j], langCodes[i],
                                            LANG_CODE, ((columns.length > j) ? columns[j] : ""));
                            data.addDataValue(dataValue);
                        }
                        break;
                    }
                    case CURR_TYPE:   // currency-based value - only taken from the first language code
                    {
                        // Currency values are language-independent, so only the first language's
                        // input is read.
                        if (i == 0) {
                            String[][] pairs = MC.parseCurrencyPrimitive(columns[j]);
                            for (int c = 0; c < pairs.length; c++) {
                                // if we are sent any data.
                                if (pairs[c][0] != null) {
                                    dataValue = data.getDataValue(elements_[j], CURR_CODE, pairs[c][0]);
                                    if (dataValue != null) {
                                        dataValue.setValue(pairs[c][1]);   // replace the value
                                    } else {
                                        dataValue = new WCDataValue(data.getCompanyId(), data.getUniqueId(),
                                                        data.getVersion(), elements_[j], pairs[c][0], 
                                                        CURR_CODE, pairs[c][1]);
                                        data.addDataValue(dataValue);
                                    }
                                }
                            }
                        }
                        break;
                    }
                }	// end switch
            }	// end for (j...)
        }	// end for (i...)
    }

    /**
     * Parses the template "string", setting the corresponding internal arrays
     * to hold the field names and the field types.
     *
     * @param	template the template "string"
     */
    protected void parseTemplate(String template)
    {
        resolved_ = new StringBuffer(64);
        // Sizes the arrays to 1 plus the caret count, which is the largest number of fields that
        // parse can record.
        int count = countTokens(template);
        if (count > 0) {
            elements_ = new String[count];
            types_ = new byte[count];
            this.parse(template, elements_, types_);
        } else {
            elements_ = new String[0];
            types_ = new byte[0];
        }
    }

    /**
     * Returns TRUE if all parsed entities are simple text.
     */
    private boolean isAllTextTypes()
    {
        boolean allText = true;
        if (types_ != null) {
            for (int i = 0; allText && (i < types_.length); i++)
                allText = types_[i] == TEXT_TYPE;
        }
        return allText;
    }

    /**
     * Returns the count of tokens associated with this string.
     * <p>
     * @param	template the template "string"
     * @return 	the count of tokens the template (1 plus the count of TOKEN chars)
     */
    private int countTokens(String template)
    {
        int count = 1;
        int length = template.length();
        for (int i = 0; i < length; i++) {
            if (template.charAt(i) == TOKEN)
                count++;

        }
        return count;
    }

    /**
     * Parses the template "string", setting the corresponding and passed
     * in String and byte arrays to hold the field names and the field types.
     * <p>
     * @param	template the template "string"
     * @param	elemParm the String parameter array to hold the element names
     * @param	typeParm the byte array to hold the type values
     */
    private void parse(String template, String[] elemParm, byte[] typeParm)
    {
        int length = template.length();
        int offset = 0;
        int start = 0;
        byte currType = TEXT_TYPE;
        for (int i = 0; i < length; i++) {
            char ch = template.charAt(i);
            switch (ch) {
                case '(':   // open parenthesis
                {
                    // An open parenthesis starts a typed field only when it directly follows a
                    // code letter, for example L( or C(. Any other parenthesis stays part of plain
                    // text.
                    if (i > 0) {
                        char code = template.charAt(i - 1);
                        boolean found = false;
                        for (int j = 0; j < CODES.length; j++) {
                            if (code == CODES[j]) {
                                currType = TYPES[j];
                                found = true;
                                break;
                            }
                        }
                        if (found)
                            start = i + 1;
                    }
                    break;
                }
                case ')':   // close parenthesis
                {
                    // A close parenthesis ends a field only inside a typed field.
                    if (currType != TEXT_TYPE) {
                        elemParm[offset] = template.substring(start, i);
                        typeParm[offset] = currType;
                        offset++;
                        // Advance 'i' to the next token separator, skipping
                        // whatever follows the close paren
                        while (i < length && template.charAt(i) != TOKEN)
                            i++;
                        start = i + 1;
                        currType = TEXT_TYPE;
                    }
                    break;
                }
                case TOKEN: // token separator
                {
                    elemParm[offset] = template.substring(start, i);    // element
                    typeParm[offset] = currType;                  // token type
                    offset++;
                    currType = TEXT_TYPE;
                    start = i + 1;
                    break;
                }
            }	// end switch
        }	// end for
        // record the last token if exists
        int j = elemParm.length - 1;
        if ((elemParm[j] == null) && (start < length)) {
            elemParm[j] = template.substring(start, length);
            typeParm[j] = currType;
        }
        // Empty fields, such as one that follows a trailing caret, become empty strings rather
        // than null.
        for (int i = 0; i < elemParm.length; i++) {
            if (elemParm[i] == null)
                elemParm[i] = "";
        }
    }
}
