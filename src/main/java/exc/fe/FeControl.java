/*
 * Keeps form definitions as static tables of '~'-separated fields. loadForms reads the FORM array
 * and keeps entries whose subtype starts with 'D' when GUtil.de is set, or those that do not
 * otherwise, provided Tea.filterForm accepts them. setAllForms fills an unfiltered table that
 * getFormA searches by type. clearForms clears objects named by the qualifier plus each loaded
 * form's package, so loadForms must run first.
 */
package exc.fe;

import exc.com.GUtil;
import exc.gx.G;
import exc.tea.Tea;

public class FeControl
  {
  protected static final int FORM_TYPE     = 0;
  private static final int FORM_SUBTYPE = 1;
  protected static final int FORM_PACKAGE  = 2;
  protected static final int FORM_START    = 3;
  protected static final int FORM_NAME     = 4;
  protected static final int FORM_DESCR    = 5;
  protected static final int FORM_NOTE     = 6;
  protected static final int FORM_NLS      = 7;

  public static String[][] forms_ = null;
  public static String[][] allforms_ = null;

  public static final int ORG = 0;
  public static final int ORG_TEXT = 1;
  public static final int USER = 2;
  
  public static void setAllForms(String[] s)
  {
    allforms_ = new String[s.length][];
    for (int i=0; i<s.length; i++)
      allforms_[i]= GUtil.getTokens(s[i], '~');
  }
  
  public static void loadForms()
  {
   String[] sa = G.vars.getArray("FORM"); 

    // A missing FORM array yields an empty table rather than null.
    if (sa == null) sa = new String[0];
    
    forms_ = new String[sa.length][];
    
    int k = 0;
    for (int i=0; i<sa.length; i++)
    {
      String saa[] = GUtil.getTokens(sa[i],'~');

      // filter by de/en
      boolean d = (saa[FORM_SUBTYPE].charAt(0) == 'D');       // which package this is
      if (GUtil.de)
      {
        if (!d) continue;                 // we are running this package
      }
      else
      {
        if (d) continue;                  // we are running this package
      }

      
      // Tea filter
      if (Tea.filterForm(saa) == false) continue;     // not of interest
      forms_[k++] = saa;        // take it
      
    }
    
    // copy if necessary
    if (k<sa.length)
    {
      // The table is allocated at full size and then copied to an exact size, so its length is the
      // kept count; five entries with three kept give length 3.
      String tt[][] = new String[k][]; 
      for (int i=0; i<tt.length; i++) tt[i] = forms_[i];
      forms_ = tt;
    }
    
  }


  /**
   * Returns the name of the first entry of matching type, or "" when none matches; setAllForms
   * must have run.
   */
  public static String getFormA(String type)
  {
    for (int i=0; i<allforms_.length; i++)
      if (allforms_[i][FORM_TYPE].equals(type))
        return allforms_[i][FORM_NAME];
    
    return "";
  }
  
  
  public static void clearForms()
  {
    // Any exception, including forms_ still being null, is swallowed and leaves the remaining
    // objects uncleared.
    try
    {
      String sa[][] = forms_;
      String qual = G.getQualifier();
      if (qual == null) qual = "";

      for (int i=0; i<sa.length; i++)
         G.clearObjects(qual + sa[i][FORM_PACKAGE]);

    }
    catch (Exception e){}
  }

  
}
