package exs.serv;

import exc.com.WCUtil;

import exs.io.WCFile;
import exs.io.WCIOException;

import java.util.Hashtable;

/**
 * Template for an email.  This class has a couple members:<ul>
 *
 * <p>name_                  -  name of the template.  This is not the name
 *                              of the template's file.
 *
 * <p>langTemplates_ - map of the templates by language
 *
 * <p>lineSeparator_ - the default line separator for the OS
 *
 * <p>This class can load multiple template files for the same 
 * name_ (which would get grouped in the hashtable langTemplates_).
 */
public class WCMailTemplate {

  protected static final String LINE_SEPARATOR = System.getProperty("line.separator");

  // footer set by setFooterText()
  protected static String eersRegFooter_ = null;

  private String name_;
  private Hashtable langTemplates_;
  private String lineSeparator_;



  /**
   * Constructor.
   */
  public WCMailTemplate(String fileName) throws WCMailException  {
    name_ = parseName(fileName);
    langTemplates_ = new Hashtable();
    lineSeparator_ = System.getProperty("line.separator");
  }

  //--------------------------------
  /**
   * Return the name of the template.  Not the filename.
   */
  public String getName() {
    return  name_;
  }



  //-------------------------------------
  /**
   * Assumes that the first line contains the Subject for the mail and
   * that the remainder of the note is the Message text for the note.
   *
   * @param companyId - id of the company that this mail belongs to.
   * @param parms - parameters used in parsing the note text. Ignored if null.
   * @param language - convert note to this language, if possible
   * @param mail - place the subject and text in here
   */
  public void formatSubjectBody(int companyId, String language, String[] parms, 
      WCMail mail) throws WCServerException {
    String noteText = getNoteText(language);     
    String body;
    try {
      if ( parms!=null) {
        body = parseText(noteText, parms);
      } else {
        body = noteText;
      }
    }
    catch (RuntimeException e) {
      throw new WCMailException(new StringBuffer(getClass().getName())
                                        .append(": Error parsing ")
                                        .append("note=").append(name_)
                                        .append(". Msg=").append(e.getMessage())
                                        .toString());
    }

    String subject;
    // The subject is the text before the first line separator after parameters are substituted, so
    // a parameter holding a line separator moves the split.
    int bodyStart = body.indexOf(lineSeparator_);
    if (bodyStart >= 0) {
      WCLanguageTables langs = WCTableService.getLanguageTables(0);
      subject = WCLanguageTables.langTagSub(langs, language, body.substring(0, bodyStart)); 
      body = WCLanguageTables.langTagSub(langs, language, body
                                      .substring(bodyStart + lineSeparator_.length()));
    } else {
      // Without a line separator the whole text stays as the body and gets no language tag
      // substitution.
      subject = "No Subject";
    }
    
    // A company footer wins; the registry footer from setFooterText is used only when none is
    // found.
    String footer = getFooter(companyId, language);
    if (footer!=null) {
      body = body + footer;
    }
    else if ( eersRegFooter_ != null ) {
      body += eersRegFooter_;
    }
    mail.setSubject(subject);
    mail.setBody(body);
  }

  //-----------------------------------------
  /**
   * Load template from file for the language in the file name.
   *
   * @throws WCMailException IO error occurred.
   */
  public void loadTemplate(String fileName) throws WCMailException {
    try {
      String[] lines = WCFile.loadFile(fileName, "#");
      if ( lines != null ) {
        // Every line, the last included, ends with the platform separator. 80 characters per line
        // is only the initial capacity.
        StringBuffer buffer = new StringBuffer(lines.length * 80);
        for (int i=0; i<lines.length; i++) {
          buffer.append(lines[i]).append(lineSeparator_);
        }
        // A second file for the same language replaces the first; a null result from loadFile
        // stores nothing.
        langTemplates_.put(parseLanguage(fileName), buffer.toString());
      }
    } catch (WCIOException e) {
      WCLogger.errorLog(this, e.getMessage());
      throw new WCMailException("loadTemplate: "+e.getMessage());
    }
  }

  
  //------------------------
  /**
   * Sets the EERS registration footer.  If set then any new messages
   * formatted with this class will have the footer automatically attached
   * to the bottom after the mail has been formatted.
   */
  public static void setFooterText(String line1, String line2) {
    // Both lines must be non-null. A blank first line leaves any earlier footer in place, and the
    // three separators put two blank lines before the footer.
    if ( line1.trim().length()>0 ) {
      String sep = System.getProperty("line.separator");
      StringBuffer buffer = new StringBuffer(line1.length()+line2.length()+16);
      buffer.append(sep).append(sep).append(sep)
            .append(line1).append(sep)
            .append(line2);
      eersRegFooter_ = buffer.toString();
    }
  }


  //------------------------
  /**
   * Returns the total number of characters in all of the parms in the 
   * parameter list sa.
   */
  private int getParmsLen(String[] sa) {
    int len = 0;
    if ( sa != null ) {
      for (int i=0; i<sa.length; i++) {
        if ( sa[i] != null ) {
          len += sa[i].length();
        }
      }
    }
    return len;
  }
  
  //-----------------------------------------
  /**
   * This method parses the email text for the parameter specifiers, and
   * inserts the parameters with the string and returns a new string.
   *
   * The parameter specifiers are @1, @2, @3, ... @n.  The parameters are
   * stored in a String array and the specifier is converted to an index
   * by subtracting 1.
   *
   * @param text - mail text that has the parameter specifiers
   * @param sa - array containing the parm values
   */
  private String parseText(String text, String[] sa) {

    // shortcut:
    if ( -1 == text.indexOf('@') ) {
      return text;
    }

    int start = 0;

    char[] before = text.toCharArray();
    StringBuffer after = new StringBuffer(before.length*2);

    int j = 0;
    int k = 0;

    if ( sa == null ) {
      return text;
    }

    // Example with sa = {"Ann"}: "Hi @1!" gives "Hi Ann!". "@12" reads as parameter 12, not 1 then
    // 2, and "a@b" stays as it is. "@0" or an index past sa.length is copied literally, digits
    // included.
    for (int i=0; i<before.length; i++) {
      if ( before[i] != '@' ) {
        after.append(before[i]);
      }

      // See if this is a parameter specifier.
      else {
        // Get the parameter number.
        for (i++, k=i; i<before.length; i++) {
          if ( before[i]<'0' || before[i]>'9' ) {
            break;
          }
        }

        // This is a @ appearing in text.
        if ( k == i ) {
          // i moved past an @ with no digit after it. Step back to emit the @ itself and let the
          // loop continue with the next character.
          after.append(before[--i]);
        } else {
          int index = WCUtil.str2int(text.substring(k, i));
          --index;  // adjust for Java array starting at 0
          if ( index>=0 && index<sa.length ) {
            // Append the parameter value.
            if ( sa[index] != null ) {
              // A null parameter removes the specifier, and values are trimmed.
              after.append(sa[index].trim());
            }
            // i points at the first non-digit, which the loop's i++ must not skip.
            i--;    // readjust i to compensate for i++ at for()
          } else {

            // Don't have that index, just treat it as if it was text.
            i = k-1;
            // Back at the @, so the digits after it are then copied as ordinary text.
            after.append(before[i]);
          }
        }
      }
    }
    return after.toString();
  }

  //---------------------
  /**
   * Parse the name from the filename.  
   * Format looks like:  name_[lang]
   * 
   * @param fileName - name of the file that we are loading 
   * @throws WCMailException thrown if the name cannot be parsed from the 
   *                         filename.
   */
  protected static String parseName (String fileName) throws 
      WCMailException {
    int offset = 0;
    offset = getLanguageOffset(fileName);
    // Example: "PWDCHANGE_EN_US.h.txt" gives "PWDCHANGE". Offset 0, a leading underscore, is
    // rejected like a missing one.
    if ( offset > 0 ) {
      String name = fileName.substring(0, offset);
      return  name.toUpperCase();
    } else {
      throw new WCMailException("parseName: unable to parse name from filename=" +
          fileName + ". Must end with language, eg. _en_US, _en_GB ...");
    }
  }


  //----------------------------------------
  /**
   * Parse the language from the note filename.  Compound name with 
   * language specifier.  Format looks like:  PWDCHANGE_EN_US.h.txt. 
   */
  private String parseLanguage(String fileName) throws WCMailException {
    String lang = "en_US";
    int langOffset = getLanguageOffset(fileName);
    if ( langOffset>0 ) {
      // The language runs from after that underscore to the next period, so the example gives
      // "EN_US". With no period the default en_US is used.
      int periodOffset = fileName.indexOf('.', langOffset);
      if ( periodOffset>0 ) {
        lang = fileName.substring(langOffset+1, periodOffset);
      }
    }
    return lang.toUpperCase();
  }
  
  
  //-----------------------------------------
  /**
   * Returns the index of the second _, counting from the end of the
   * string, or -1 if there is none.
   */
  private static int getLanguageOffset(String fileName) {
    int count = 0;
    int offset = -1;
    // Counting from the end allows underscores inside the template name itself.
    for (int i=(fileName.length()-1); i>=0; --i) {
      if ( fileName.charAt(i)=='_' ) {        
        if ( ++count == 2 ) {
          offset = i;
          break;
        }
      }
    }
    return offset;
  }
  
  //------------------------------------
  /**
   * Returns the note text converted to the proper language.
   * 
   * @param language - language to convert mail to.  If language is not
   *      provided then we default to EN_US.
   * @throws WCMailException if the template has no text for the proper
   *      language or default language
   */
  private String getNoteText(String language) throws WCMailException {
    if ( language==null ) {
      language = "EN_US";
    }
    // This falls back to EN_US when the requested language has no file.
    String noteText = (String) langTemplates_.get(language.toUpperCase());
    // if nothing found, try the default:  en_US
    if ( noteText == null ) {
      noteText = (String) langTemplates_.get("EN_US");
    }
    if ( noteText == null ) {
      throw new WCMailException(new StringBuffer(toString())
          .append(" unable to find language ")
          .append("definition for template=").append(name_)
          .toString());
    }
    return  noteText;
  }

  //-----------------------
  /**
   * Load the mail footer for the given company and language.  Even though
   * this method throws an exception, if one occurs, we will not throw it
   * out to the caller.  This code will log an error, but skip the page
   * footer.
   *
   * @param companyId - id of the company that we need to get the footer for
   * @param langCode - which language to convert it to
   */
  protected String getFooter(int companyId, String langCode) throws WCMailException {
    String footer = null;
    try {
      WCCompany company = WCCompanyFactory.instance().get(companyId);
      WCCompanyData companyData = company.getData();

      WCProfileData profileData = companyData.getProfileData(
              "CMP", 1, 'P');

      WCData footerData = profileData.get("MAILFOOTER", "VALUE");
      if ( footerData != null ) {
        footer = footerData.translate(langCode, null, true);
      }
      // If nothing found, go the SYS company and try again.
      else if ( companyId != WCCompany.SYSTEM_COMPANY_ID ) {
        // The recursion stops at the system company, so there is at most one fallback.
        return getFooter(WCCompany.SYSTEM_COMPANY_ID, langCode);
      }

      // format the footer, if it was found
      if ( footer != null ) {
        footer = formatFooter(footer);
      }
    }
    catch (WCServerException e) {
      // Errors are logged and give a null footer, which lets the registry footer apply.
      WCLogger.errorLog(this,"getFooter: "+e.getMessage());
    }
    return footer;
  }


  //-----------------------
  /**
   * Take the input string and format it so that it is appended to the
   * bottom of each mail message.  The footer is wrapped at 70 characters
   * per line.
   */
  protected String formatFooter(String footer) {
    StringBuffer buffer = new StringBuffer(footer.length()+16);
    buffer.append(LINE_SEPARATOR).append(LINE_SEPARATOR).append(LINE_SEPARATOR)
            .append(wordWrap(0, footer, 70));
    return buffer.toString();
  }


  //-----------------------
  /**
   * Formats a string by breaking it at spaces so that lines are no longer
   * than lineLen characters where possible.
   */
  protected String wordWrap(int offset, String s, int lineLen) {
    // base case
    if ( s == null ) {
      return "";
    }

    if ( s.length() <= lineLen ) {
      return s;
    }

    // recursive case
    int i = lineLen-1;
    // The search goes back from index lineLen-1 for a space, and the space is dropped at the
    // break. With lineLen 10, "aaaa bbbbbb cc" becomes "aaaa", a separator, then "bbbbbb cc".
    while ( i>0 && s.charAt(i)!=' ' ) {
      i--;
    }

    String wrappedLines = null;
    if ( i > 0 ) {
      StringBuffer sb = new StringBuffer();
      sb.append(s.substring(0,i))
      .append(System.getProperty("line.separator"))
      .append(wordWrap(offset+i, s.substring(i+1),lineLen));
      wrappedLines = sb.toString();
    } else {
      // With no space after index 0 within the limit, the rest stays unbroken even if it is longer
      // than lineLen.
      wrappedLines = s;
    }
    return wrappedLines;
  }

}
