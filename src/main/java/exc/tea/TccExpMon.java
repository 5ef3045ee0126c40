package exc.tea;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.gx.G;
import exc.gx.GVar;
import exc.gx.GVarFilter;

import java.util.Hashtable;

/** A shared data object used in some way by all the Expense classes to manage the vector of Expense details (Expenses, categories and Cards) available in the account.
**/
public class TccExpMon{

  protected static final String RECSTOP= "%^%";           // Receipt stop code

  private GVector expObjects_= null;                         // Vector of TccExp
  private Hashtable expHash_= null;                       // Hash of code=>TccExp
  private int expCount_= 0;                               // Expense count
  protected static final String[] exp_= {                 // Class names
   "exc.tea.TccExpense",  "exc.tea.TccExpense1",  "exc.tea.TccExpense2"
  };

  public TccExpMon(){
  }

  /** Get all the Expense details ready to answer the questions that might be posed. **/
  protected void load(){

    // The cache is rebuilt on every load, so getCList never returns lists from an earlier load.
    clist_= new Hashtable(40);                            // Clear the coding list cache
    blankit_= true;                                       // Assume users themselves blank out items they don't want to see
    bitems_= null;
    String s= G.vars.getText("POP_CLREXP");               // Variable with the
    // The first character, Y or N, sets blankit_. Any text after '~' becomes bitems_. An empty
    // variable keeps the defaults set just above.
    if (s.length()>0){                                    // blanking out instructions
      blankit_= s.charAt(0)=='Y';                         // remember option to blank users their own items
      int i= s.indexOf('~');
      if (i!=-1) bitems_= s.substring(i+1); }
    lastItemizeCode_= "";

    GVar[] sta= G.vars.getVars("EXP");                    // Get all the Expense variables
    String[] va= GUtil.getTokens(G.vars.getText("VLABELS"),'~');
    String[][] vaa= new String[va.length][];
    for (int i= 0; i<vaa.length; i++) vaa[i]= GUtil.getTokens(va[i],'^');
    expObjects_= new GVector(sta.length+10);                // Size vector for new objects
    expObjects_.removeAllElements();                        // Delete any existing objects
    if (expHash_==null)                                     // No hash key code
      expHash_= new Hashtable(sta.length+10);               // Create a new one
    expHash_.clear();                                       // Clear down the hash
    expCount_= 0;                                           // Reset expense count
    String[] parts= null;                                   // For easy access to components of the data value
    G.vars.getText("DEPAY");                                // Allowed payment methods

    // Create all the Expense/Category objects from variable data
    StringBuffer sb= new StringBuffer();                    // List of parent codes built as you go
    int i= 0;                                               // Index
    TccExp t;                                               // Expense
    try{
      for ( ;i<sta.length;i++ ){                            // For each Expense in the details list
        parts= GUtil.getTokens((String)sta[i].getValue(),'~');// Get value as parts
        String cat= G.vars.getText("CAT"+parts[0]);             // Check for category
        // The expense counts as a category when a CAT<code> variable is non-empty.
        t= new TccExp(sta[i].getFilter(),sta[i].getKey(),parts,vaa,cat.length()>0);
        // index is both the position in expObjects_ and the slot used in every ExpSelect and flag
        // array.
        t.index= expCount_;                                 // Remember pointer in vector
        expObjects_.addElement(t);                          // Expense to vector
        expHash_.put(t.code_,t);                            // And to hash
        expCount_++;                                        // index counter
        if (t.icat_) {sb.append(cat); sb.append('/');}      // List code of parent for setting child flag          
      } }
    catch(Exception e){GUtil.abort("Can not create expense="+parts[0]); return;}
  
    // The parent flags are set in a second pass, after every object exists, because a parent can
    // come later in the list than its child. Empty tokens and unknown parent codes are ignored.
    if (sb.length()>0){ parts= GUtil.getTokens(sb.toString(),'/');
      for (i=0; i<parts.length; i++) if (parts[i].length()>0) {
        t= get(parts[i]);                                   // now find all flagged categories and set their child flag
        if (t!=null) t.child_= true; } } }                  // All work done

  /** Get expense by code **/
  protected TccExp get(String code){
    return (TccExp)expHash_.get(code); }

  /** Code the expense index. 
      The array of booleans allows the controlled suppression of some attributes.
  **/
  protected int indexOf(String code,boolean[] ExpSelect){
    // ExpSelect must have at least count() entries. Lookup by code does not skip deleted expenses,
    // unlike get(int).
    TccExp te= get(code); if (te!=null)                  // Got the expense
      if (ExpSelect==null || ExpSelect[te.index])        // Can see it?
        return te.index;                                 // Show vector position
    return -1; }

  /** Code the expense index.
      No subsetting is applied.
  **/
  protected int indexOf(String code){
    TccExp te= get(code); if (te!=null) return te.index;
    return -1; }

  /** Count  the expenses **/
  protected int count(){
    return expCount_; }

  /** Get expense by index **/
  protected TccExp get(int i){
    try{
      TccExp te= (TccExp)expObjects_.elementAt(i);
      if (te.delete_) return null;
      return te; }
    catch(Exception e){
      return null; } }

  /** Get expense by code, tolerant of visibility **/
  protected TccExp get(String code,boolean[] ExpSelect){
    TccExp te= get(code); if (te!=null)                  // Got the expense
      if (ExpSelect==null || ExpSelect[te.index])        // Can see it?
        return te;                                       // Return the expense
    return null; }

  /** Check expense is card **/
  protected TccExp getCard(String code,boolean[] ExpSelect){
    TccExp te= get(code);
    if (te!=null)
      if (ExpSelect[te.index]==false && !te.pop_)       // Can NOT see it?
        te= null;
    return te; }

  /** Get array of visibles **/
  protected boolean[] getVisible(){
    // Deleted expenses are included, so the length always equals count().
    boolean[] b= new boolean[expCount_];
    for (int i=0; i<b.length; i++)
      b[i]= ((TccExp)expObjects_.elementAt(i)).vis_;
    return b; }

  /** Refresh at start of GIM set up **/
  protected void enable(GVarFilter filter){
    expOp(filter,null,true); }

  /** Refresh whilst active **/
  protected void enable(String code,boolean exist){
    expOp(null,code,exist); }

  /** Enable/disable expenses **/
  private void expOp(GVarFilter filter,String code,boolean enabled){
    TccExpense[] exp= new TccExpense[exp_.length];
    for (int i= 0; i<exp_.length; i++)
      exp[i]= (TccExpense)G.getObject(exp_[i]);
    TccSpread spr= (TccSpread)G.getObject("exc.tea.TccSpread");
    TccCard crd= (TccCard)G.getObject("exc.tea.TccCard");
    int count= expObjects_.size();
    boolean f= false;
    TccExp te;
    boolean cc= false;

    // In filter mode the enabled argument is replaced, for each expense, by its own filter test.
    // In code mode it applies to every expense whose code starts with the given prefix.
    for (int i= 0; i<count; i++){
      te= (TccExp)expObjects_.elementAt(i);
      if (filter!=null) {
        enabled= te.filter_.applies(filter);
        cc= true; }
      else cc= te.code_.startsWith(code);
      if (cc){
        // f becomes true only if some delete_ flag actually changes, so the views reload only when
        // something differs.
        f|= te.delete_==enabled;
        te.delete_= !enabled; } }
  
    if (f){
      for (int i= 0; i<exp.length; i++)
        if (exp[i]!=null){
          // Views already started reload now. The others are marked to reload when they start.
          if (exp[i].isStarted()) exp[i].loadExpenses();
          else exp[i].reload_= true; }
      if (spr!=null && spr.isStarted())
        spr.loadExpenses(); } }

  /** Can Expense be itemized ? **/
  protected boolean canItemize(String code,boolean card){
    TccExp te= get(code);
    if (te==null) return false;
    Object o;
    if (card) o= te.pitemize_;
    else o= te.itemize_;
    return o!=null; }

  private TccExp lastItemizeTe_= null;
  protected String lastItemizeCode_= "";
  /** Get flags (of all expenses) for itemization **/
  protected void getItemize(String code,boolean[] ExpSelect,boolean card,TccExpBase opexp,GRow drExp){
    // When the operation object handles the selection itself, ExpSelect is left to it.
    if (opexp.itemizeSelect(drExp,expObjects_,ExpSelect)) return;
    TccExp te;
    if (lastItemizeCode_.equals(code)) te= lastItemizeTe_;  // Cache previous access
    else te= get(code);                                     // Get and remember
    if (te==null) return;
    boolean[] flags;
    if (card) flags= te.pitemize_;
    else flags= te.itemize_;
    if (flags==null) for (int i=0; i<ExpSelect.length; i++) // If no settings for this exp then default all visible
      ExpSelect[i]= true;
    else System.arraycopy(flags,0,ExpSelect,0,ExpSelect.length);
    lastItemizeCode_= code;                                 // Remember the last access
    lastItemizeTe_= te; }

  /** Get stop flag **/
  protected boolean getStop(String code){
    TccExp te= get(code);
    if (te!=null) return te.getStop();
    // An unknown code is a stop only if it is the receipt stop marker.
    return code.equals(RECSTOP); }

  /** Initialize itemization flags **/
  protected void initItemize(){
    boolean[] flags= null;                                  // Will be an itemize flag array
    boolean[] flagsOp= null;                                // Will be an itemize optional flag array
    String ix= G.vars.getText("ITEMXXX");                   // Default itemize flags
    int ixs= ix.indexOf("/XXX/");                           // Look for expense Code substitution marker
    String[] ixsa= null;                                    // If found create array with two parts
    // Example: with ITEMXXX "Y/XXX/", ixsa becomes "Y" and "/", so the expense AB gets "Y/AB/".
    // The substring starts at ixs+4 so the closing '/' of the marker is kept.
    if (ixs!=-1){ ixsa= new String[2];                      // to create dynamic cases for real itemize flags
      ixsa[0]= ix.substring(0,ixs);
      ixsa[1]= ix.substring(ixs+4); }
    String pix= G.vars.getText("PITEMXXX");                 // Same again for print itemize
    int pixs= pix.indexOf("/XXX/");
    String[] pixsa= null;
    if (pixs!=-1){ pixsa= new String[2];
      pixsa[0]= pix.substring(0,pixs);
      pixsa[1]= pix.substring(pixs+4); } 
    int count= expCount_;                                   // Number of expenses available
    String s;                                               // Itemize string
    Object o;                                               // ... to get it

    for (int i=0; i<count; i++){ TccExp te= get(i);         // Loop over expense types
      if (te==null) continue;                               // Skip deleted expenses
      o= G.vars.getVar("ITEM"+te.code_);                    // Check for screen itemize flags
      s= null;                                              // This value as NULL if no variable
      if (o==null){                                         // Not found, look for default
        s= ix;                                              // Assume that is sufficient
        if (ixsa!=null) s= ixsa[0]+"/"+te.code_+ixsa[1]; }  // Got some code substitution to do
      else { s= (String)o;                                  // Have a variable so get value
        // An empty per-expense variable leaves the flags null, so canItemize returns false for
        // this expense.
        if (s.length()==0) s= null; }                       // Treat no length as NULL
      if (s!=null) {
        flags= new boolean[count];                          // Array to code itemize
        flagsOp= new boolean[count];                        // and optional itemize
        getItemInfo(s,flags,flagsOp);
        te.itemize_= flags;                                 // Set them. Yes may be all 'false'
        te.itemizeop_= flagsOp;
        te.itemforce_= s.charAt(0)=='Y'; }                  // Mandatory itemize setting
      o= G.vars.getVar("PITEM"+te.code_);                   // Check for print flags
      s= null;
      if (o==null){
        s= pix; if (pixsa!=null) s= pixsa[0]+"/"+te.code_+pixsa[1]; }
      else { s= (String)o;
        if (s.length()==0) s= null; }
      if (s!=null) {
        flags= new boolean[count];
        flagsOp= new boolean[count];
        getItemInfo(s,flags,flagsOp);
        te.pitemize_= flags;
        te.pitemizeop_= flagsOp;
        te.pitemforce_= s.charAt(0)=='Y'; } }

    s= G.vars.getText("POPREC");                            // Initialize receipt flags
    if (s.length()!=0){                                     
      boolean def= s.charAt(0)=='Y';                        // expect Y or N
      for (int i=0; i<count; i++){ TccExp te= get(i);       // Loop over expense types
        if (te!=null){                                      // Skip deleted expenses
          boolean b= def;                                   // Default all either YES or NO
          // A code found anywhere in the text flips the Y/N default given by the first character.
          if (s.indexOf(te.code_)!=-1) b= !b;               // Toggle one indicated in the data
          te.poprec_= b; }}}                                // Set the flag

    s= G.vars.getText("INTERREC");                          // interrogate receipt flags
    if (s.length()!=0){ 
      boolean def= s.charAt(0)=='Y';
      for (int i=0; i<count; i++){
        TccExp te= get(i);
        if (te!=null){
          boolean b= def;
          if (s.indexOf(te.code_)!=-1) b= !b;
          te.irec_= b; }}} }

  /** Get itemize info **/
  private void getItemInfo(final String s,final boolean[] ba,boolean[] ba1){
    boolean fNot= s.indexOf('!')!=-1;
    int count= expCount_;
    for (int i= 0; i<count; i++){ int index;                // location of flag in string
      TccExp t= get(i);
        index= -1;
        ba1[i]= true;
        if (t!=null){
          // In '!' mode, categories that are parents of other expenses are always excluded.
          if (t.child_ && fNot){
            ba[i]= false;
            continue; }
          index= s.indexOf("/"+t.code_+"/"); }
        // Example: for "Y/A/-B/" with codes A, B, C, A is itemized and mandatory, B is itemized
        // but optional because '-' precedes it, and C is not itemized. A '!' anywhere inverts the
        // selection so that listed codes are excluded.
        ba[i]= index==-1 ? fNot : !fNot;
        if (ba[i])                                          // If enabled
          ba1[i]= index<=0 || 
           s.charAt(index-1)!='-';
  } }

  // Card coding if necessary
  private Hashtable clist_= null;                           // Card coding list cache
  private boolean blankit_;                                 // Card version of POP_CLREXP
  private String bitems_= null;                             // Items listed after '~' in POP_CLREXP
  protected boolean getCard(String[] sa,boolean[] ExpSelect){
    String s= G.vars.getText("POP"+sa[0]);
    boolean rc= false;
    if (s.length()>0){                                      // Replace visible if present
      TccExp tef= null;
      boolean found= false;
      int c= 0;
      // A leading '!' hides the listed codes. Otherwise only the listed codes are shown, and only
      // if they are vis_ or pop_. Deleted expenses keep their previous ExpSelect value.
      boolean not= s.charAt(0)=='!'; String code= null;
      int count= expCount_;
      for (int i= 0; i<count; i++){ TccExp te= get(i);
        if (te!=null){
          code= te.code_;                                   // Get the code
          found|= sa[2].equals(code);                       // Check for one in the list (ie current)
          ExpSelect[i]= te!=null && (te.vis_|| te.pop_);    // false if expense is declared invisible
          boolean b= -1==s.indexOf("/"+code+"/");           // Not named in the list
          ExpSelect[i]&= not==b;
          if (ExpSelect[i]){
            if (tef==null) tef= te;
            c++; }
          rc|= ExpSelect[i]; }}
      // Attempt to shortcut possible Category requirement by just returning an Expense
      if (c==1 && tef.icat_){
        sa[1]= ""; sa[0]= ""; return true; }                // This expense really a category
      if (c==1 && !tef.icat_){
        sa[0]= tef.code_;                                   // Was made visible
        sa[1]= tef.text_;                                   // Item is real expense
        return rc; }
      if (rc){
        boolean b= false;                                   // Default to keep the current item
        // The current item is blanked when it is not selectable, or when its text matches sa[4]
        // and the POP_CLREXP blanking rules apply.
        if (!found) b= true;                                // Current not in the selectable list
        else {
          boolean inlist= bitems_==null || bitems_.indexOf(sa[2])!=-1; // Current in sub list
          if (sa[4].equals(sa[1])){
            if (blankit_ && inlist) b= true;                // Is blanked out.
            if (!blankit_ && !inlist && bitems_!=null) b= true; } } // Is blanked out
        if (b){
          sa[1]= ""; sa[0]= "";                             // Blank out the current item
          return rc; }
        sa[0]= sa[2];                                       // Keep in list
        sa[1]= sa[3]; }
      return rc; }
    else for (int i=0; i<ExpSelect.length;i++)              // No list so select all
      ExpSelect[i]= true;
    return rc; }

  /** Force itemization flags during load
      The set only to be done during initialization. 
  **/
  protected void forceItemize(String code,boolean b,String type){
    TccExp t= get(code);
    if (t!=null){                                            
      int ln= type.length();
      // An empty type sets both flags. 'E' sets the screen flag and 'C' sets the print flag.
      if (ln==0 || type.indexOf('E')!=-1) t.itemforce_= b;
      if (ln==0 || type.indexOf('C')!=-1) t.pitemforce_= b; } }

  /** Get cached coding list
  **/
  protected TccExpAttr[] getCList(String name){
    TccExpAttr[] aa= (TccExpAttr[])clist_.get(name);
    if (aa==null){
      // name holds one or two list names separated by '^'. The result always has two slots, and a
      // single name fills both with the same attributes.
      String[] sa= GUtil.getTokens(name,'^');
      aa= new TccExpAttr[2];
      TccExpAttr a= null;
      int i= 0;
      for ( ;i<sa.length;i++ ){
        GRow gr= G.getList(sa[i]);
        int count= gr.count();
        if (count!=0) {
          a= new TccExpAttr();

          for (int j= 0; j<count; j++) {
            GRow g= gr.getRow(j);
            // Column 0 is the field number. In column 1, the first character set to 'N' hides the
            // field and the second set to 'N' makes it optional. A missing character keeps the
            // default.
            int f= (int)g.getNumber(0);
            String s= g.getText(1);
            a.setVis(f,true);// assume visible
            try { a.setVis(f,s.charAt(0)!='N'); }catch(Exception e){}// if starts with N then hidden
            a.setReq(f,true);// Assume required
            try { a.setReq(f,s.charAt(1)!='N'); }catch(Exception e){}// "N" indicates not required
            if (!a.isVis(f)) a.setReq(f,false);// a hidden field can not be required
            int cnt= g.count();
            if (cnt>2) {
              s= g.getText(2);                      // Get description data for display
              if (s.length()>0)
                a.str_[f][0]= s;
              if (cnt>3) {                                  // If more text info for this value
                s= g.getText(3);
                if (s.length()>0)
                  a.str_[f][1]= s; } }
            // Field 16 always shares the visibility of field 9.
            if (f==TccExpense.ACCT) a.setVis(TccExpense.ACCTBUT,a.isVis(f)); }
          // An empty list leaves its slot null.
          aa[i]= a; } }
      if (i==1) aa[1]= a;
      clist_.put(name,aa); }
    return aa; } }
