package exs.serv;

import exc.com.GUtil;
import exc.com.WCDate;
import exc.com.WCUtil;

/**
 * This class represents information needed for the server to manipulate
 * text data
 */

public class WCLanguage
{
    /**
     * Language code for US English
     */
    public static final String US_ENGLISH = "en_US";
    
    // positional indices of date parts in dateNum_ and dateOrder_ tables
    private static final int DAY = 0;
    private static final int MONTH = 1;
    private static final int YEAR = 2;

    private char numDec_; // decimal separator
    private char numGroup_; // grouping separator
    private int numPerG_; // numbers per group
    private char numNeg_; // negative sign
    private String numNegF_; // after negative sign
    private String szDateMask_; // date mask
    /**
     * Indexed by DAY, MONTH and YEAR. Each entry holds the order, 0 to 2, in which that part first
     * appears in the mask.
     */
    private int[] dateOrder_; // positions of dday, month, year
    /**
     * These are letter counts from the mask as written, before a one-letter day or month is
     * widened, so a "d" mask leaves 1 here.
     */
    private int[] dateNum_; // number of digits of dday; month; year
    private char[] dateSeps_; // date separator(s)
    /**
     * These are offsets into the mask as written, not into the widened date mask.
     */
    private int[] dateStart_; // date start position of dday, month,
                              // year
    private int dateFirst_; // first day of week
    private String name_ = null; // name of language
    private String langCode_; // language code

    /**
     * Create an WCLanguage from a language code and language definition
     * 
     * @param langCode
     *            language code, e.g. "en_US"
     * @param langDef
     *            language definition table value
     * @exception WCServerException
     *                if any errors
     */
    protected WCLanguage(String langCode, String langDef)
        throws WCServerException
    {
        // Replaced by the first token of langDef once the split succeeds. The exception below
        // reports the parameter instead.
        langCode_ = langCode;
        
        // Only StringIndexOutOfBoundsException, such as charAt on an empty number token, becomes
        // WCServerException 151. Other runtime exceptions from a short definition pass through
        // unchanged.
        try
        {
            // Format is l.n~l.n~dddddddddd/f^ddddddddd/f ...
            String[] sa = GUtil.getTokens(langDef, '~');
        
            langCode_ = sa[0];
            name_ = sa[1];
            
            // date/number section looks like this:
            // dd/mm/yyyy/1^#.,3-
            String[] date = GUtil.getTokens(sa[2], '^');
            // Five ^-separated number tokens are read below: decimal separator, grouping
            // separator, digits per group, negative sign, and the text after the sign.
            String[] number = GUtil.getTokens(sa[3], '^');
            
            // convert the date part
            char[] ca = date[0].toCharArray();
            
            // set the first day of the week
            dateFirst_ = 1;
            if (date.length > 1)
            {
                // With no second date token the week starts on day 1.
                dateFirst_ = WCUtil.str2int(date[1]);
            }
            
            // initialize date
            int[] cnt = new int[3];
            dateOrder_ = new int[3];
            dateStart_ = new int[3];
            
            // Holds at most 20 separator characters; a mask with more overflows this array.
            char[] seps = new char[20];
            int sepcnt = 0;
            int ord = 0;
            int i;
            // Only lower-case d, m and y count as date letters; anything else is a separator. For
            // "dd/mm/yyyy" this gives counts {2,2,4}, order {0,1,2}, starts {0,3,6} and separators
            // "//". For "mm/dd/yyyy" it gives order {1,0,2} and starts {3,0,6}.
            for (i = 0; i < ca.length; i++)
            {
                int index = "dmy".indexOf(ca[i]);
                if (index >= 0)
                {
                    // Order and start come from the first letter of a part only. Later letters of
                    // the same part just add to its count, even when they are not adjacent.
                    if (cnt[index] == 0)
                    {
                        // order is positional
                        dateOrder_[index] = ord++;
                        
                        // day, month, year start position in mask
                        dateStart_[index] = i;
                    }
                    cnt[index]++;
                }
                else
                    seps[sepcnt++] = ca[i]; // record separators
            }
            
            // record number of separator(s) in date
            dateSeps_ = new char[sepcnt];
            for (i = 0; i < sepcnt; i++)
                dateSeps_[i] = seps[i];
            
            // record number of digits for day, month & year
            dateNum_ = cnt;
            
            // normalize day/month if only one digit in format
            int nlen = ca.length;
            // Each one-letter day or month gets one more slot, so "d/m/yyyy" (8 characters)
            // becomes "dd/mm/yyyy" (10 characters).
            if (cnt[DAY] == 1) nlen++;
            if (cnt[MONTH] == 1) nlen++;
            
            char[] nca = new char[nlen];
            i = 0;
            int j = 0;
            for (; i < ca.length; i++)
            {
                nca[j++] = ca[i];
                int index = "dm".indexOf(ca[i]);
                
                // add extra day/month value holder if only one digit in format
                if (index != -1 && cnt[index] == 1)
                    nca[j++] = ca[i];
            }
            
            // initialize date mask
            cnt = new int[3];
            
            // mask array.  'N' means a digit expected
            char[] mask = new char[nca.length];
            
            // format picture
            char[] pic = new char[nca.length];
            for (i = 0; i < nca.length; i++)
            {
                // make date mask lower case
                int index = "dmy".indexOf(nca[i]);
                if (index == -1)
                {
                    // other than d,m,y present, use it to format picture
                    mask[i] = 'P'; // indicates a literal
                    pic[i] = nca[i]; // insert separators in picture
                }
                else
                {
                    // 'N' for year digits and the first digit of day and
                    // month, 'n' for the following day and month digits
                    cnt[index]++;
                    // For "dd/mm/yyyy" the mask becomes "NnPNnPNNNN".
                    mask[i] = (index == YEAR || cnt[index] == 1) ? 'N'
                            : 'n';
                    
                    // any digit placeholders show up as spaces
                    pic[i] = ' ';
                }
            }
            // The mask always has two slots for day and month, even where dateNum_ records one.
            szDateMask_ = new String(mask);
            
            // numeric portion section looks like this:
            // .,3-
            numDec_ = number[0].charAt(0); // decimal separator
            numGroup_ = number[1].charAt(0); // grouping separator
            numPerG_ = WCUtil.str2int(number[2]); // numbers per group
            
            // negative sign
            numNeg_ = number[3].charAt(0);
            
            // after negative sign
            numNegF_ = number[4];
        }
        catch (StringIndexOutOfBoundsException e)
        {
            throw new WCServerException(langCode, langDef, e.getMessage(),
                151);
        }
    }

    /**
     * Get the first day of the week
     * 
     * @return the first day of the week
     */
    public int getFirstDay()
    {
        return dateFirst_;
    }

    /**
     * Get the decimal separator. This is a period (.) if the language is
     * en_US
     * 
     * @return decimal separator. This is a period (.) if the language is
     *         en_US
     */
    public char getDecSep()
    {
        return numDec_;
    }

    /**
     * Get the minus sign. This is a minus - if the language is en_US
     * 
     * @return minus sign. This is a minus - if the language is en_US
     */
    public char getMinus()
    {
        return numNeg_;
    }

    /**
     * Get the language code
     * 
     * @return the language code
     */
    public String getCode()
    {
        return langCode_;
    }

    /**
     * Get the language description
     * 
     * @return the language description
     */
    public String getDescription()
    {
        return name_;
    }

    /**
     * Return a number formatted according to this language
     * 
     * @param num
     *            number to format
     * @param dec
     *            number of decimal places to format
     * @return a number formatted according to this language
     */
    public String formatNumber(double num, int dec)
    {
        // call Double class to round and convert the number
        String s = Double.toString(GUtil.round(num, dec));
        
        // put sign at beginning, change dec separator
        char[] ca = s.toCharArray();
        // Worked example: -1234.5 with dec 2 comes from Double.toString as "-1234.5". The minus
        // becomes numNeg_, the point becomes numDec_, and one zero is added: "-1234" + numDec_ +
        // "50". With dec 0 and no exponent only the integer part is kept, so 1234.0 gives "1234".
        // No grouping separators are inserted.
        StringBuffer sb = new StringBuffer();
        
        // copy the integer part, replacing the minus sign
        int i, eOffset;
        for (i = 0; i < ca.length; i++)
        {
            // done once decimal point is found
            if (ca[i] == '.')
                break;
            else if (ca[i] == '-')
                ca[i] = numNeg_;
            sb.append(ca[i]);
        }
        
        // unnecessary zeroes need to be added
        // specified decimal places is 'dec'

        // add zeroes to beginning or end as necessary
        
        // decimal offset tracks decimal point in each case
        // first place is where 'E' starts, if it does
        for (eOffset = 0; eOffset < ca.length; eOffset++)
        {
            if (ca[eOffset] == 'E')
                break;
        }
        
        // characters are needing to be added
        if (dec > 0 || eOffset < ca.length)
        {
            // Double.toString always writes a '.' for finite values, so i is inside the array
            // here, and stepping over the point starts the fraction digits.
            if (ca[i] == '.')
                i++;
            
            // fraction digits already written before the copy below
            int pre = 0;
            
            // in these cases, nothing needs to be added to front
            if (eOffset == ca.length)
                sb.append(numDec_);
            else
            {
                // format looks like X.XXXXXEn
                // get offset of new decimal point
                int decOffset = i +
                    Integer.parseInt(s.substring(eOffset + 1));
                
                // Worked example: 1.0E10 with dec 2. "1" is already copied and i is 2, so
                // decOffset is 2 + 10 = 12. ca[2] adds '0' and nine zeros follow, giving 1 with
                // ten zeros before the decimal separator.
                for (; i < decOffset; i++)
                {
                    // add zeroes for 'invisible' decimal places
                    if (i < eOffset)
                        sb.append(ca[i]);
                    else
                        sb.append('0');
                }
                
                // if decimal point is needed, add that now
                if (decOffset > 0 && dec > 0)
                    sb.append(numDec_);
                else if (decOffset < i)
                {
                    // value below one: zero, separator, then leading zeros
                    // before the leading digit already written
                    StringBuffer z = new StringBuffer("0");
                    z.append(numDec_);
                    for (int n = decOffset; n < i - 1; n++)
                        z.append('0');
                    sb.insert(sb.length() - 1, z.toString());
                    pre = i - decOffset;
                }
            }
            
            // k counts the fraction digits written, so the padding below stops at dec. Digits
            // beyond dec are kept, not cut.
            int k = pre;
            for (; i < eOffset; i++)
            {
                // copy the remaining digits
                sb.append(ca[i]);
                k++;
            }
            
            // add zeroes to the end until specified precision met
            for (; k < dec; k++)
            {
                sb.append('0');
            }
        }
        return sb.toString();
    }

    /**
     * Return a date formatted according to this language
     * 
     * @param dt
     *            the double date
     * @param addSep
     *            true if we are to add separators
     * @return a date formatted according to this language
     */
    public String formatDate(double dt, boolean addSep)
    {
        int mon = WCDate.getMonth(dt);
        int day = WCDate.getDay(dt);
        int year = WCDate.getYear(dt);
        StringBuffer sb = new StringBuffer();
        int[] date = new int[3];
        date[DAY] = day;
        date[MONTH] = mon;
        date[YEAR] = year;
        
        // iterate through the day,mon,year in order
        for (int i = 0; i < 3; i++)
        {
            // A one-letter day or month prints without padding, so it takes one or two digits. A
            // separator follows each part while any remain, so with "dd/mm/yyyy" nothing follows
            // the year. With addSep false the parts run together.
            switch (partAt(i))
            {
                case DAY:
                    // zero pad a single digit for a two-digit format
                    if (day < 10 && dateNum_[DAY] == 2) sb.append('0');
                    sb.append(day);
                    break;
                
                case MONTH:
                    // zero pad a single digit for a two-digit format
                    if (mon < 10 && dateNum_[MONTH] == 2) sb.append('0');
                    sb.append(mon);
                    break;
                
                case YEAR:
                    int yy = year;
                    // A two-letter year prints year % 100 padded to two digits, so 1905 gives
                    // "05". Any other count prints the full year.
                    if (dateNum_[YEAR] == 2)
                    {
                        // just use last two digits and 0 pad
                        yy = year % 100;
                        if (yy < 10) sb.append('0');
                        sb.append(yy);
                    }
                    else
                        sb.append(yy);
                    break;
            }
            
            // add separator if provided
            if (addSep && i < dateSeps_.length)
                sb.append(dateSeps_[i]);
        }
        
        return new String(sb);
    }

    /**
     * Parse a date from a string according to this language. The parts
     * are the runs of digits, separated by any other characters.
     * <p>
     * Years below 1900 get 1900 added; years then below 1950 get another
     * 100 added.
     * 
     * @param s
     *            the string to parse
     * @param dmy
     *            receives the day, month and year
     * @return true if three date parts were found
     */
    public boolean parseDate(String s, int[] dmy)
    {
        // Parts are runs of digits. Each non-digit, and the end of the string, closes a run, so
        // "1//2" yields an empty middle run. A fourth close, for example from a trailing
        // separator, indexes past dateOrder_ and throws ArrayIndexOutOfBoundsException.
        char[] ca = s.toCharArray();
        char[] digit = new char[ca.length + 1];
        int j = 0, cnt = 0;
        for (int i = 0; i < ca.length + 1; i++)
        {
            // get date chunk
            if (i < ca.length && Character.isDigit(ca[i]))
            {
                digit[j++] = ca[i];
            }
            else
            {
                // convert the value into its proper place
                dmy[partAt(cnt++)] = WCUtil.str2int(
                    new String(digit, 0, j));
                j = 0;
            }
        }
        
        // Two-digit years map 0-49 to 2000-2049 and 50-99 to 1950-1999.
        boolean b = cnt == 3;
        if (b)
        {
            // normalize the year if it's needed
            if (dmy[YEAR] < 1900)
                dmy[YEAR] += 1900;
            if (dmy[YEAR] < 1950)
                dmy[YEAR] += 100;
        }
        return b;
    }
    
    /**
     * Parse a date from a raw string without separators, like yyyymmdd
     * or ddmmyyyy depending on this language.
     * <p>
     * For a two-digit year format, years below 1900 get 1900 added; years
     * then below 1950 get another 100 added.
     * 
     * @param s
     *            the string to parse
     * @param dmy
     *            receives the day, month and year
     */
    public void parseDateRaw(String s, int[] dmy)
    {
        // Reads fixed-width fields of dateNum_ digits each, with no separators. s must hold at
        // least their sum, 8 characters for "dd/mm/yyyy", or substring throws. A one-letter day or
        // month reads a single digit.
        int st = 0;
        for (int i = 0; i < 3; i++)
        {
            // retrieve the position
            int f = partAt(i);
            
            // retrieve the number of digits
            int cnt = dateNum_[f];
            
            // set the array value
            dmy[f] = WCUtil.str2int(s.substring(st, st + cnt));
            st += cnt;
        }
        
        // Only a two-letter year is shifted; a year read from a longer field is kept as typed.
        if (dateNum_[YEAR] == 2)
        {
            // normalize the year if it's needed
            if (dmy[YEAR] < 1900)
                dmy[YEAR] += 1900;
            if (dmy[YEAR] < 1950)
                dmy[YEAR] += 100;
        }
    }

    /**
     * Return the date part (DAY, MONTH or YEAR) found at a position
     * 
     * @param pos
     *            position in the date, 0 to 2
     * @return the date part at that position
     */
    private int partAt(int pos)
    {
        for (int p = DAY; p <= YEAR; p++)
        {
            if (dateOrder_[p] == pos)
                return p;
        }
        return dateOrder_[pos];
    }

    /**
     * Convert a number in a string in this language to a number
     * 
     * @param s
     *            the string to parse
     * @param o
     *            the offset where we should start
     * @return the double
     */
    public double parseNum(String s, int o)
    {
        // convert the number
        char[] ca = s.toCharArray();
        // From offset o on, only digits, numDec_ and numNeg_ are accepted; grouping separators or
        // spaces throw RuntimeException. The sign may appear anywhere and any number of times. No
        // digits at all, or two decimal separators, make Double.valueOf throw
        // NumberFormatException. formatNumber passes its exponent text here, so that text is read
        // with this language's characters.
        char[] cao = new char[ca.length];
        boolean neg = false;
        int j = 0;
        for (int i = o; i < ca.length; i++)
        {
            char c = ca[i];
            
            if (Character.isDigit(c))
            {
                // arbitrary digit
                cao[j++] = c;
            }
            else if (c == numDec_)
            {
                // decimal point
                cao[j++] = '.';
            }
            else if (c == numNeg_)
            {
                // negative sign
                neg = true;
            }
            else
            {
                throw new RuntimeException(toString()
                    + ": error converting " + s + ".  Offset=" + o);
            }
        }

        double d = Double.valueOf(new String(cao, 0, j)).doubleValue();
        
        // make negative if need be
        if (neg)
            d *= -1;
        
        return d;
    }

    /**
     * Get the date mask
     * 
     * @return the date mask
     */
    public String getDateMask()
    {
        return szDateMask_;
    }

    /**
     * Get the date separators
     * 
     * @return the date separators
     */
    public char[] getDateSeps()
    {
        // The array held by this language is returned, so changes made by the caller alter later
        // formatting and parsing.
        return dateSeps_;
    }

    /**
     * Get the positions of day, month and year in the date
     * 
     * @return the positions of day, month and year in the date
     */
    public int[] getDateOrder()
    {
        // This is the same array that formatDate, parseDate and parseDateRaw read, not a copy.
        return dateOrder_;
    }

    /**
     * Get the number of digits per date part
     * 
     * @return the number of digits per date part
     */
    public int[] getDateNum()
    {
        return dateNum_;
    }

    /**
     * Return the start position for the date
     * 
     * @return the start position for the date
     */
    public int[] getDateStart()
    {
        return dateStart_;
    }
}
