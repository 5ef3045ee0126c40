package exs.util;

import exc.com.GRow;

import exs.event.WCEventException;
import exs.event.WCEventInt;
import exs.serv.WCLogger;
import exs.serv.WCServerException;
import exs.serv.WCTable;
import exs.serv.WCTableService;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds Tag-Value pairs for each Language Profile.
 * If requested, the tags can be used to comment records out of
 * Tables based on their Tag.
 * 
 */

public class WCNLSTablesLangTagHelper implements WCEventInt {

    /**This is a <code>Hashtable</code> containing language codes and 
     * there contents. 
     * <p>
     * <code>LangTags</code> containing <code>Vector</code>   
     * <code>WCTables</code> that belong to a language profile type.  
     */ 
    protected Hashtable langTags_;
    /**
     * Selects the table list naming form: product 0 uses 7-character names, any other product uses
     * 5-character names.
     */
    private int         product_; 
  
    //Empty Constructor
    public WCNLSTablesLangTagHelper() throws WCServerException
    {
        // The default product 1 expects 5-character table list names.
        this(1);
    }

    /**
     * Every table is read once here; tables changed afterwards are only seen by a new helper.
     */
    public WCNLSTablesLangTagHelper(int product) throws WCServerException
    {
        product_ = product;
        langTags_ = new Hashtable();
        String tableListNames[] = WCTableService.getTableListNames();
        
        for (int y = 0; y < tableListNames.length; y++)
        {
            if (isLanguageTableList(tableListNames[y]))
            {
                Enumeration tables = WCTableService.getTableListTables(tableListNames[y]);
                
                for (; tables.hasMoreElements();)
                {
                    WCTable  table = (WCTable)tables.nextElement();
                    // A 7-character name is cut to its last 5 characters, which keeps '_' at index
                    // 2 as in the 5-character form. A 5-character name is used whole.
                    addLanguage(getLangCodeFromTableListName(tableListNames[y]), table);
                }        
            }    
        }
        
        // We have all the tables stacked up, now smash all the tables for 
        // each tag table, in a priority order.
        for (Enumeration e = langTags_.elements(); e.hasMoreElements();)
        {
            LangTags tags = (LangTags)e.nextElement();
            tags.smashTables();
        }


    }
  
    /**
     * One entry per language, in Hashtable order, which is unspecified. Text is null where the
     * language lacks the tag. With fCommentTag, the tag is queued for applyComments only in
     * languages that have it.
     */
    public WCCodeText[] getCodesText(String tag, boolean fCommentTag)
    {
        Vector codesText = new Vector();
        
        for (Enumeration e = langTags_.elements(); e.hasMoreElements(); )
        {
            LangTags tags = (LangTags)e.nextElement();
            String   s = tags.getText(tag);
            codesText.addElement(new WCCodeText(tags.getCode(), s));
            
            if (s != null && fCommentTag)
            {
                tags.commentIt(tag);
            }
        } 

        WCCodeText[] temp = new WCCodeText[codesText.size()];
        codesText.copyInto(temp);
        return(temp);
    }
  
    public String getLangText(String langCode, String tag)
    {
        String text = null;
        
        // The argument is upper-cased, as the stored keys are: table list names come upper-cased
        // from WCTableService.
        LangTags tagTable = (LangTags)langTags_.get(langCode.toUpperCase());
        
        if(tagTable != null)
        {
            text = tagTable.getText(tag);
        }
        
        // A missing language and a missing tag both give "".
        if(text == null)
            text = "";
  
        return text;
    }
  
    /**
     * Nothing is saved unless getCodesText was called with fCommentTag true beforehand.
     */
    public void applyComments() throws WCServerException
    {
        // Have each LangTags scan their tables, looking
        // for records that start with comment tags.
        // For matching LangTags, add '#' in front of tag,
        // and resave table (with its original language codes)
        for (Enumeration e = langTags_.elements(); e.hasMoreElements();)
        {
            LangTags tags = (LangTags)e.nextElement();
            tags.applyComments();
        }
    }
  
    /**
     * Works on a fresh helper with the default product, not on this instance. It comments out
     * "DET" in every language that has it, then saves and promotes those tables. Any failure is
     * rethrown with its message only.
     */
    public int execute(String eventName, Hashtable parms, double runDate, boolean fDebug)
      throws WCEventException
    {
        try 
        {
            WCNLSTablesLangTagHelper helper = new WCNLSTablesLangTagHelper();
            WCCodeText[] codesText = helper.getCodesText("DET", true);
        
            helper.applyComments();
            
            if (codesText != null)
            {
               System.out.println("testing"); 
            }
        } 
        catch (Exception e)
        {
            throw new WCEventException(e.getMessage());
        }
  
        return(0);
    }
  
    private boolean isLanguageTableList(String tableList)
    {
        boolean fLangTableList = false;
        
        // Product 0 uses 7 character table list names with '_' at index 4;
        // all others use 5 character names with '_' at index 2.
        if (((product_ == 0) && (tableList.length() == 7) && (tableList.charAt(4) == '_')) ||
            ((product_ != 0) && (tableList.length() == 5) && (tableList.charAt(2) == '_')))
        {
            fLangTableList = true; 
        }   
              
        return(fLangTableList);
    }
  
    private String getLangCodeFromTableListName(String tableList)
    {
        String langCode = tableList;
        
        if (tableList.length() > 5)
        {
            langCode = tableList.substring((tableList.length() - 5), tableList.length());
        }

        return( langCode );
    }
  
    public void shutdown()
    {
    }
  
    private String getLangCode(String tableName)
    {
        String langCode;

        langCode = null;
        tableName = tableName.toUpperCase();

        if (tableName.startsWith("NLS"))
        {
            int index = tableName.indexOf('_');

            if ((index > 0) && (index < (tableName.length() - 1)))
            {
                langCode = tableName.substring(index + 1).toUpperCase(); 
            }
        }

        return(langCode);
    }
  
    private void addLanguage(String langCode, WCTable table)
    {
        // Tables are kept in the order the lists enumerate them; smashTables relies on that order
        // within a prefix.
        LangTags tags = (LangTags)langTags_.get(langCode);
        
        if (tags == null)
        {
            tags = new LangTags(langCode);
            tags.addTable(table);
            langTags_.put(langCode, tags);
        }
        else   
        {
            tags.addTable(table);
        }
    }
  
    protected class LangTags {
        
        String langCode_;
        Vector tables_;     // WCTable list that contain values for this language.
        Hashtable tags_;    // For quick populating of the list, each table is smashed
                            // into here by tag-value, with last table in list dominating.
        Vector commentList_;// Contains tags that should be used to comment tables out.
    
        protected LangTags(String langCode)
        {
            langCode_ = langCode;
            tables_ = new Vector();
            tags_ = new Hashtable();
            commentList_ = new Vector();
        }

        protected void addTable(WCTable table)
        {          
            tables_.addElement(table);
        }
        
        protected void applyComments()
           throws WCServerException
        {
            // Only if we have tag list to comment, should we
            // do all the work of this function.
            if (commentList_.size() > 0)
            {
                // Only tables with at least one commented record are saved and promoted.
                for (int i = 0; i < tables_.size(); i++)
                {
                    WCTable table = (WCTable)tables_.elementAt(i);
                    // Did this table have any records to comment?
                    table = commentRecords(table);

                    if (table != null)
                    {
                        WCLogger.infoLog(this, "saving table=" + table.getName());
                        GRow tableRow = new GRow(table.getName());
                        tableRow.setArray(0, (String[])table.getObject());
                        // Saved under this language code, then promoted right away.
                        table.save(langCode_, tableRow);
                        
                        // Auto-promote this table as well.
                        WCLogger.infoLog(this, "promoting table=" + table.getName());
                        table.promote(); 
                    }
                }
            }
        }
        
        /**
         * Works on a copy loaded from the production version, so the tables held in tables_ are
         * unchanged. Returns that copy, or null if no record matched.
         */
        private WCTable commentRecords(WCTable table)
          throws WCServerException
        {
            boolean  fReplaced;
            WCTable  loadTable = table;
        
            // Load prod version to forced retrievable tables into main memory.
            loadTable = loadTable.copy();
            loadTable.loadProd(true);
            String records[] = (String[])loadTable.getObject();
            int    count = commentList_.size();
            
            fReplaced = false;
            
            for (int i = 0; i < count; i++)
            {
                String comment = (String)commentList_.elementAt(i);
                
                for (int j = 0; j < records.length; j++)
                {
                    // Queued entries end in '~'. So "DET~" matches "DET~x" but not "DETAIL~x", and
                    // an already commented "#DET~x" does not match again.
                    if (records[j].startsWith(comment))
                    {
                        fReplaced = true;
                        // Once prefixed, the record no longer starts with the tag, so a tag queued
                        // twice still adds only one '#'.
                        records[j] = "#" + records[j];
                        WCLogger.infoLog(this, "table=" + loadTable.getName()+
                                               " commented tag=" + comment);
                    }
                }
            }


            if(!fReplaced)
            {
                loadTable = null;
            }
            
            return(loadTable);
        }
        
        protected void commentIt(String tag)
        {         
            // The '~' restricts matches to records whose whole tag field equals tag.
            commentList_.addElement(tag + '~');
        }
        
        protected String getCode()
        {
            return langCode_;
        } 
        
        protected String getText(String tag)
        {
            return (String)tags_.get(tag);
        }
        
        protected void smashTables()
        {
            // Tables are applied in prefix order, and within a prefix in addition order; later
            // values replace earlier ones. The trailing '_' keeps "NLSFORM_" from matching
            // "NLSFORMC_" tables.
            String tableOrder[] = {"NLSBASE_","NLSFORM_","NLSFORMC_"};
            
            // Always smash tables in this order, so tables of a later
            // prefix override the values of earlier ones.
            for(int i=0; i < tableOrder.length; i++)
            {
                for(int j=0; j < tables_.size(); j++)
                {
                    WCTable table = (WCTable)tables_.elementAt(j);
                    String name = table.getName().toUpperCase();
                    // We need table names to start with the appropriate prefix
                    if(name.startsWith(tableOrder[i]))
                    {
                        addTagValues(table);
                    }
                }
            }
        }
        
        protected void addTagValues(WCTable table)
        {
            int   index;
            String sa[] = (String[])table.getObject();
            
            for(int i=0; i<sa.length; i++)
            {
                index = sa[i].indexOf('~');
                
                // The tag and the value must both be non-empty, so "A~" and "~B" are skipped. The
                // value keeps any later '~': "T~x~y" gives tag "T" and value "x~y". Records
                // starting with '#' are stored under a tag that starts with '#'.
                if((index > 0) && (index < (sa[i].length()-1)))
                {
                    String tag = sa[i].substring(0, index);
                    String value = sa[i].substring(index+1);
                    tags_.put(tag, value);
                }
            }
        }    
    }        
}
