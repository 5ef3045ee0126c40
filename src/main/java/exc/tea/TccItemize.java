/*
 * Runs a pop-up dialog for splitting one expense row into itemized lines. setData must run before
 * the dialog opens: it records the parent row, its type and its starting amount. onStart builds
 * the list, buttons, total and remaining labels and the child TccExpense editor. onOpen loads the
 * parent's item rows (row 46) into the list, keeping a copy so a cancel can restore it. Through
 * onChange, addExpense, deleteExpense and copyCurrentRow, the item rows and the list are edited
 * together, and repaintTotals compares the running total with the original amount. onClose then
 * either accepts the result or restores the saved copy.
 */
package exc.tea;

import exc.com.GField;
import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.com.WCDate;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GList;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GSpreadInt;
import exc.gx.GText;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;

//*************************************************************************************

public /* virtual */ class TccItemize extends TccPopInst implements GSpreadInt
  {
  // This class does NOT use the GSpread object.

  static private final int FLDS_[] =
    {
    2, 1, 12, 3
    };
  
  private GRow expData = null;              // The temporary record of info for expense entry.
  private GButton fDelete = null;
  private GList lst1 = null;
  private GText total = null;
  private GText remaining = null;
  
  private GRow     stackRow_ = null;        // The row whose itemizations we are editing.
  /**
   * Only the value 1 is tested apart from 2: it turns on the overflow check in addExpense and the
   * type-1 branch in onClose.
   */
  private int      type_ = 0;               // 1 card, 2 itemize.
  private GRow     theItemize_ = null;      // The row containing the itemization details. 
  private GRow     theItemizeSave_ = null;  // In case we revert to the original.
  private TccExpense child_ = null;         // The child panel for selecting expenses.
  
  private double   original_ = 0.0;         // Amount we started with for the expense.
  private GButton  fNextDay = null;
  private GButton  fCopy = null;
  private double   highDate_ = WCDate.today();
  static private int LIST_CX = 0;
  protected TccExp te_ = null;

  /**
   * Set in setData from the rounded original amount; the sign checks in addExpense, repaintTotals
   * and onClose test it instead of the current total.
   */
  private boolean  fPos_;                    // Is amount of expense zero or more?
  /**
   * Cleared by onOpen once a loaded row matches it, so a later reopen starts from the default
   * selection.
   */
  private GRow grStart_ = null;             // Start out editing which item?
  /**
   * fYes_ holds the answer to the delete confirmation (message 401); updated_ is set by any add or
   * delete and read back through updated().
   */
  private boolean fYes_ = true, fAdvance_ = false, updated_ = false;
  private int fudge_ = (G.isOS(3)) ? 18 : 0;
  
  /**
   * Static, so the most recent addExpense result is visible without a reference to this dialog; it
   * is reset at the start of every addExpense call.
   */
  static public boolean ferror_ = false;
  
  private TccExpBase opexp_ = null;

  static private final String ARO = G.gs("ARO");
  
  private boolean flagC_ = false;

  private boolean forced_ = false;
  
  private static final java.awt.Color GREEN = Color.green.darker();
  private static final java.awt.Color BLUE = G.COLOR_SELECTED;

  /**
   * The expense code that receives any leftover amount, read from the ITEMREMAIN variable in the
   * constructor; setRemainItem uses it to find the matching choice.
   */
  private String remainExpCode_ = "";
  private TccExp remainItem_ = null;
  /**
   * Set when the user declines the remainder offer (message 501), so the next type-2 onClose skips
   * that offer once.
   */
  private boolean okToClose_ = false;
  private String advKey_ = "";
  
  public void popItemize(GRow gr)
    {
    }
 
//*************************************************************************************  
  public boolean isNormal()
    {
    return true;
    }
  /***************************************************************************************
   * The constructor function.
   */
  public TccItemize()
    {
    // Over-ride the default pop-up dimensions.
    setSize(620, 414);
    // Read here rather than in onStart so that setRemainItem can match against it during every
    // onOpen.
    remainExpCode_ = G.vars.getText("ITEMREMAIN");
    }
  
  //***************************************************************************************
  public void onStart()
    {
    super.onStart();
    setStatus(G.vars.getText("INST_ITEM"));

    // The child editor is built first because its calculated height decides how tall the list can
    // be.
    child_ = new TccExpense("exc.tea.TccExpense2",this,TccExpense.ITEMIZE);
    child_.setBackground(G.COLOR_PANEL_BACKGROUND);
    child_.setBorder(Color.black);
    
    GPicture pic = new GPicture("mag2.gif");
    this.add(1,18,pic);
    
    int x = 40, y = 18;
    lst1 = new GList();
    lst1.setSort(true);
    lst1.setBorder(Color.black);

    lst1.addColumn(70,G.gs("DTE"),4);
    lst1.addColumn(200,G.gs("EXP"));
    lst1.addColumn(100,G.gs("STA"));
    lst1.addColumn(100,G.gs("AMT"), 3);
    lst1.setResize(65);
    lst1.setNewLine(!isProtected());
    lst1.setMessage(200);
    // The list takes the space that is left once the child editor's height and a 35-pixel margin
    // are taken off, so any change to the child's height shrinks or grows the list.
    this.add(x,y,0,cy-child_.getCalcCY()-35,lst1);
    LIST_CX = lst1.cx;

    y = 15;
    x = cx - 73;

    // The three buttons are stacked 35 pixels apart along the right edge. Their message numbers
    // (400, 300, 450) are the cases that onChange handles.
    fDelete = new GButton(GPanel.DELETE);
    fDelete.setBorder(Color.gray);
    fDelete.setMessage(400);
    this.add(x,y,70,20,fDelete);

    y += 35;
    fNextDay = new GButton(G.gs("ND1")+"...");
    fNextDay.setBorder(Color.gray);
    fNextDay.setMessage(300);
    this.add(x,y,70,20,fNextDay);

    y += 35;
    fCopy = new GButton(G.gs("DUP"));
    fCopy.setBorder(Color.gray);
    fCopy.setMessage(450);
    this.add(x,y,70,20,fCopy);

    lst1.sort(0,true);
    y = lst1.y + lst1.cy + 5;
    int tt = 3;

    // The total label sits under the amount column: 100 pixels wide, ending 22 pixels inside the
    // list's right edge.
    x = lst1.right() - 22 - 100;
    
    total = new GText();
    total.setResize(4);
    total.setJustify(3);
    this.add(x,lst1.bottom(),100,14,total);
    x = lst1.left();
    remaining = new GText();
    remaining.setResize(4);
    remaining.setForeground(Color.white);
    remaining.setBorder(Color.black);
    remaining.setFont(G.getFont("Helvetica",0,11));

    this.add(x,lst1.bottom(),200,14,remaining);

    y += 10;
    x = 5;
    this.insert(x,y,cx-10,child_.getCalcCY(),child_,0);
    // The latest date a next-day copy may use is today plus the second entry of the _DATERANGE
    // variable. For example, a value of 30 lets copies run to 30 days past today.
    double t = G.today();
    double[] da = (double[])G.vars.getVar("_DATERANGE");
    if (da != null)
      {
      t += da[1];
      }
    highDate_ = t;

    // Set our popup dialog to be as big as the display allows.
    //
    Frame f = G.getFrame(getGPanel().getPanel());
    Dimension d = f.getSize();
    // Grows the dialog to at most 800×600, and at most the frame's size less 20 pixels across and
    // 66 pixels down, before the child widgets are laid out again.
    setSize(Math.min(800,d.width-20),Math.min(600,d.height-66));
    layoutItem(cx,cy,getOrigCX(),getOrigCY());
    }
  
//***************************************************************************************
  public boolean onOpen()
    {
    // Resets the state that each opening of the dialog recomputes.
    updated_ = false;
    child_.setProtect(isProtected());
    showPanel(child_,true);
    fAdvance_ = false;
    // A parent carrying flag 'C' locks the item set: no new line, and no delete or copy, only
    // editing of the existing rows.
    flagC_ = (stackRow_ != null && TccExpense.hasFlag(stackRow_,'C'));
    child_.setFlagC(flagC_);
    
    if (stackRow_ != null)
      {
      int startIndex = -1;

      fAdvance_ = TccBase.isAdvance(stackRow_.getText(0));
      theItemize_ = stackRow_.getRow(46);
      // The copy is what Cancel, a forced empty result or a zero advance total puts back onto the
      // parent in onClose.
      theItemizeSave_ = (GRow)theItemize_.copy();
      
      // Adjust the itemize info based on the advance info for this expense.
      //
      if (TccBase.gotAdvMon)
        {
        TccBase.adv.setItemzData(stackRow_,theItemize_,theItemizeSave_);
        }
      int count = theItemize_.count();
      lst1.setNewLine(!isProtected() && !flagC_);
      lst1.removeAll();
      for (int i=0 ; i<count ; i++)
        {
        GRow dr1 = theItemize_.getRow(i);
        
        lst1.add(formatLine(dr1),dr1);
        // Remembers the first row that isEqual (arguments 0 and 3) reports as matching the
        // requested start row; that row is selected below instead of the default.
        if (grStart_ != null && dr1.isEqual(grStart_,0,3))
          {
          startIndex = i;
          grStart_ = null;
          }
        }
      // With no items yet, the expense field prompts when left blank.
      child_.fExp.setPromptOnBlank(count == 0);
      child_.setItemizeExp(stackRow_);

      String code = stackRow_.getText(0);
      boolean b = TccBase.getSpouse();
      TccBase.exp.enable("SPO", b);
      TccBase.exp.getItemize(code, child_.ExpSelect,child_.isCard(stackRow_), opexp_, stackRow_);
      child_.loadExpenses(true);
      setRemainItem();
      if (startIndex == -1 && !flagC_)
        {
        // Normal select, or we're coming in for a brand new record.
        //
        if (GUtil.isCreating()) stackRow_.setNumber(3,0.0);
        child_.drExp.load(stackRow_);
        child_.clearExpense();
        if (GUtil.isCreating() && !isProtected())
          {
          // Preselect the expense when it's the only choice,
          // otherwise show the list.
          if (child_.fExp.count() == 1)
            {
            child_.setCellData(null, stackRow_.getText(0),
                stackRow_.getText(1), 0.00, true);
            child_.fDate.setDate(stackRow_.getDate(2));
            child_.setCursor(((TccExpBase)child_.getInstance()).getCursorItem());
            child_.fExp.setText(child_.fExp.getChoices()[0]);
            }
          else
            {
            child_.fExp.showList(true);
            }
          }
        else lst1.select(0);
        }
      else
        {
        lst1.select((startIndex == -1) ? 0 : startIndex);
        }
      }
    // The totals are painted even when no parent row was set.
    repaintTotals(calcTotal(theItemize_));
    // The row buttons stay disabled until a list selection (message 200) enables them.
    fNextDay.setEnabled(false);

    fDelete.setEnabled(false);
    fCopy.setEnabled(false);
    return true;
    }
  
//************************************************************************************
  public void setRemainItem()
    {
    TccExp te = null;
    
    remainItem_ = null;
    int count = child_.fExp.count();
    for (int i=0 ; i<count ; i++)
      {
      te = (TccExp)child_.fExp.getObject(i);
      if (te != null && te.code_.equals(remainExpCode_))
        {
        remainItem_ = te;
        break;
        }
      }
    }

//************************************************************************************
  public void calcTotals()
    {
    }

//************************************************************************************
  public void forceCellVisible()
    {
    }

//************************************************************************************  
  public boolean onClose(Object value)
    {
    String text = (String)value;
    boolean rc = true;
    GRow itms = stackRow_.getRow(46);
    
    // Drop blank items that carry no amounts.
    for (int x=itms.count()-1 ; x>=0 ; x--)
      {
      GRow gra = itms.getRow(x);
      
      if (gra.getText(0).trim().equals("") &&
                G.round(gra.getNumber(4)) == 0.0 &&
                GUtil.round(gra.getNumber(3),gra.number(3).getDecimal()) == 0.0)
        {
        itms.delete(x);
        }
      }
    
    // Cancel recalculates any advances and puts the saved item set back. The parent amount becomes
    // the original amount when that set is empty, and the set's total otherwise.
    if (text.equals(GPanel.CANCEL))
      {
      if (TccBase.gotAdvMon) TccBase.adv.reCalcAdvances(theItemizeSave_,theItemize_);
      stackRow_.setRow(46,theItemizeSave_);
      if (theItemizeSave_.count() == 0)
        {
        stackRow_.setNumber(3,original_);
        }
      else
        {
        stackRow_.setNumber(3,calcTotal(theItemizeSave_));
        }
      }
    else
      {
      // When no items are left, a forced itemization is refused and the dialog cancels; otherwise
      // the parent simply keeps its original amount.
      if (stackRow_.getRow(46).count() == 0)
        {
        if (forced_)
          {
          errorBox(G.gs("EA102"));
          if (TccBase.gotAdvMon) TccBase.adv.reCalcAdvances(theItemizeSave_,theItemize_);
          close(GPanel.CANCEL);
          return false;
          }
        else stackRow_.setNumber(3,original_);
        return rc;
        }

      double dnew = G.round(calcTotal(theItemize_));
      int dec = child_.fAmt.getDecimal();

      if (TccBase.gotAdvMon)
        {
        // With advance data present, the advance rules get the final word, and a failure keeps the
        // dialog open.
        rc = TccBase.adv.checkAdvItemz(stackRow_,theItemize_,advKey_);
        if (!rc)
          {
          messageBox("Invalid Itemized Cash Advance",
                "At least one expense must be applied to cash advance ...||"
                +stackRow_.getText(20),
                280, 500, child_.left()+20, child_.top()+25);
          return rc;
          }
        }
      
      // For an advance, a zero total restores the saved items as Cancel does. A non-zero total
      // must keep the original's sign, match it exactly when the original is negative, and never
      // exceed it in size. For example, an original of 100 with a total of -5 gives EA33.
      if (fAdvance_)
        {
        String s = null;
        
        if (dnew == 0.0)
          {
          stackRow_.setRow(46,theItemizeSave_);
          if (theItemizeSave_.count() == 0)
            {
            stackRow_.setNumber(3,original_);
            }
          else
            {
            stackRow_.setNumber(3,calcTotal(theItemizeSave_));
            }
          }
        else
          {
          String dnews = GUtil.format(dnew,dec);
          String origs = GUtil.format(original_,dec);
          
          if (fPos_ && dnew < 0.0) s = G.gss("EA33",dnews);
          else if (!fPos_ && dnew != original_) s = G.gss("EA34",new String[]{dnews,origs});
          else if (Math.abs(dnew) > Math.abs(original_)) s = G.gss("EA35",new String[]{dnews,origs});
          if (s != null)
            {
            messageBox(G.gs("EA36"),s ,280,500,child_.left()+20,child_.top()+25);
            rc = false;
            }
          }
        }
      else if (Math.abs(original_) != Math.abs(dnew) && !fAdvance_)
        {
        String title = null;
        String s = null;
        int type = 0;
        int msg = -1;
        // The shortfall is rounded to two places and shown in the currency held in field 25,
        // together with the remainder expense's text.
        double diff = GUtil.round(original_ - dnew,2);
        String incTitle = G.gs("EA117");
        String incText = "";
        
        if (remainItem_ != null)
          {
        	String[] sa = new String[2];
        	String iso = stackRow_.getText(25);
        	sa[0] = G.formatC(diff, iso);
        	sa[1] = remainItem_.text_;
        	incText = G.gss("EA118", sa);
          }
        switch (type_)
          {
          // For type 1, a total larger than the original, or no remainder expense to absorb the
          // difference, is an error that keeps the dialog open (message 500). Otherwise the user
          // is offered the remainder entry (message 502).
          case 1:
            {
            if (remainItem_ == null || Math.abs(dnew) > Math.abs(original_))
              {
              title = G.gs("ADN");
              s = G.gss("EA34",new String[]{GUtil.format(dnew,dec),GUtil.format(original_,dec)});
              type = 280;
              msg = 500;
              rc = false;
              }
            else
              {
              title = incTitle;
              s = incText;
              type = 535;
              msg = 502;
              }
            break;
            }
          // For type 2, the remainder offer (message 501) blocks closing only when the original is
          // non-zero, a remainder expense exists and the user has not already declined it.
          case 2:
            {
            if (original_ == 0.0 || remainItem_ == null)
              {
              }
            else if (okToClose_)
              {
              okToClose_ = false;
              }
            else
              {
              title =incTitle;
              s = incText;
              type = 535;
              msg = 501;
              rc = false;
              }
            }
          }
        if (msg >= 0) messageBox(title,s ,type,msg,child_.left()+20,child_.top()+25);
        // Every type-2 mismatch ends with a yes/no question, and its answer overrides rc.
        if (type_ == 2)
          {
          GUtil.beep();
          yesNoBox(G.gs("ADN"),G.gss("EA112",new String[]{G.format(dnew),G.format(original_)}),-1);
          rc = getClose().equals(GUtil.YES);
          }
        }
      }
    return rc;
    }

  //***************************************************************************************
  public boolean onChange(int msg, Object value, Object other, Object source)
    {
    String text1 = GPanel.getText(value);
    boolean rc = true;
    GRow dr = null;

    switch (msg)
      {
      // Message 200 is a list selection. When the new-line placeholder is chosen (the source is
      // the list itself), the editor is cleared for a fresh entry. When a row is chosen, it is
      // loaded, and Next Day is allowed only if the row's date is before highDate_.
      case 200:
        {
        if (child_ == null) break;
        boolean enable = false, enableNext = false;
        
        if (source instanceof GList)
          {
          child_.fDelete.setEnabled(false);
          child_.setEnterKey(true);
          child_.clearExpense();
          }
        else
          {
          dr = (GRow)source;
          child_.setCellData(dr,null,null,0.0,true);
          if (!isProtected() && !flagC_)
            {
            enable = true;
            enableNext = dr.getDate(2) < highDate_;
            }
          boolean b = child_.drExp.isBlank();
          child_.setVis(!b);
          // A loaded row with no expense code sends the cursor to the expense field and opens its
          // choice list.
          if (!b && child_.drExp.isBlank(0))
            {
            child_.setCursor(child_.fExp);
            child_.fExp.showList(true);
            }
          }
        fNextDay.setEnabled(enableNext);
        fDelete.setEnabled(enable);
        fCopy.setEnabled(enable);
        if (flagC_) child_.fDelete.setEnabled(false);
        break;
        }
      case 300:
        {
        pop((TccNext)G.createObject("exc.tea.TccNext"),"",301);
        break;
        }
      case 301:
        {
        if (text1.equals(GPanel.CANCEL)) break;
        // The next-day dialog returns a day count as text; its sign picks the direction in
        // copyCurrentRow.
        copyCurrentRow(true, (int)GUtil.str2num(text1));
        break;
        }
     case 400:
        {
        // When delete confirmation is on, the answer arrives through message 401, which sets fYes_
        // before this test reads it.
        if (GUtil.cdel)
          {
          yesNoBox(G.gs("CD1"), G.gs("AYS"), 401);
          if (!fYes_) break;
          }
        deleteExpense();
        break;
        }
      case 401:
        {
        fYes_ = text1.equals(GPanel.YES);
        break;
        }
      case 450:
        {
        copyCurrentRow(false, 1);
        break;
        }
      case 500:
        {
        break;
        }
      // Yes puts the uncovered amount on the remainder expense, for example 100 - 75 = 25, and
      // saves it through the child's change messages. No (only for 501) marks the offer as
      // declined and posts 503 to close.
      case 501:
      case 502:
        {
        // Put the remaining amount on the remainder expense.
        //
        if (text1.equals(GPanel.YES))
          {
          child_.fExp.setText(remainItem_.text_);
          child_.onChange(10000, remainItem_.text_, null, remainItem_);
          child_.fAmt.setNumber(original_-calcTotal(theItemize_));
          rc = child_.onChange(11000);
          }
        else if (text1.equals(GPanel.CANCEL))
          {
          }
        else if (msg == 501)
          {
          okToClose_ = true;
          postMessage(501+2);
          }
        break;
        }
      case 503:
        {
        close(GPanel.CLOSE);
        }
      default:
        {
        super.onChange(msg, value, other, source);
        }
      }
    return rc;
    }

//************************************************************************************  
  public boolean saveOnDone()
    {
    return true;
    }
  
//***************************************************************************************
  public void lockDates(GRow gr)
    {
    }

//***************************************************************************************
  public final void addExpense(GRow r, boolean fUpdateParent)
    {
    addExpense(r, true, fUpdateParent);
    }
  
//***************************************************************************************
  public boolean addExpense(GRow r, boolean fAddTrans, boolean fUpdateParent)
    {
    ferror_ = false;
    int index = TccBase.exp.indexOf(r.getText(0));
    // The itemize permissions are arrays indexed by the expense's position in TccBase.exp; card
    // parents use pitemizeop_.
    boolean b = (child_.isCard(stackRow_)) ? te_.pitemizeop_[index] : te_.itemizeop_[index];
    double amt = r.getNumber(3);

    if (!b && amt > 0)
      {
      messageBox(G.gs("ERR"), G.gs("ONA"), 280, -1, child_.left()+20, child_.top()+25);
      ferror_ = true;
      return false;
      }

    double pamt = original_;
    String ss = "";
    if (pamt == 0.0)
      {
      pamt = calcTotal(theItemize_);
      if ((pamt < 0.0 && amt > 0.0) ||
          (pamt > 0.0 && amt < 0.0)) ss = "EA114";
      }
    else if (pamt < 0.0 &&
             amt > 0.0) ss = "EA133";
    else if (pamt > 0.0 && amt < 0.0) ss = "EA134";
    
    if (ss.length() > 0)
      {
      messageBox(G.gs("ERR"),G.gss(ss, new String[]{
                  G.format(pamt),G.format(amt)}),
                  280, -1, child_.left()+20, child_.top()+25);
      ferror_ = true;
      return false;
      }
    String[] s = formatLine(r);
    Object o = lst1.getSelectedObject();

    if (type_ == 1)
      {
      int dec = r.number(3).getDecimal();
      double d = r.getNumber(3);
      // A row is appended when fAddTrans is set, the list is empty or the new-line placeholder is
      // selected; otherwise it replaces the selected row.
      b = fAddTrans || lst1.count() == 0 || o instanceof GList;
      
      // When replacing, only the change from the old amount counts.
      if (!b) d = GUtil.round(d - ((GRow)o).getNumber(3), dec);
      
      // Example: an original of 100 with a total of 80. Adding 30 gives 30 + 80 - 100 = 10, which
      // is over and rejected. Replacing a 20 line with 30 counts only the change of 10, which
      // gives -10 and is accepted.
      double diff = d + calcTotal(theItemize_) - original_;
      diff = GUtil.round(diff, dec);

      if ((fPos_ && diff > 0.0) || (!fPos_ && diff < 0.0))
        {
        String e1 = GUtil.format(d,dec);
        String t1 = GUtil.format(original_,dec);
        String b1 = GUtil.format(diff, dec);
        String x1 = r.getText(1);
        String d1 = WCDate.getMDY(r.getDate(2));
        String s1 = G.gss("YEO", new String[]{x1,e1,d1,t1,b1});
        int type = 280;
        messageBox(G.gs("TAE"),s1 , type, -1, child_.left()+20, child_.top()+25);
        return false;
        }
      }
    if (fAddTrans || lst1.count() == 0 || o instanceof GList)
      {
      theItemize_.add(r);
      lst1.add(s, r);
      lst1.selectNew();
      }
    else
      {
      GRow drold = (GRow)o;
      theItemize_.setRow(theItemize_.find(drold), r);
      lst1.replace(s, r);
      // With flag 'C' set, the selection moves to the first row whose field 0 is still blank, so
      // the next unfilled item comes up.
      if (flagC_)
        {
        int count = lst1.count();
        for (int i=0 ; i<count ; i++)
          {
          GRow gr = (GRow)lst1.getObject(i);
          if (gr.isBlank(0))
            {
            lst1.select(i);
            break;
            }
          }
        }
      }
    updated_ = true;
    repaintTotals(calcTotal(theItemize_));
    return true;
    }

//************************************************************************************
  public void positionRow(String code, boolean fEmptyOnly)
    {
    }
  
//************************************************************************************
  public void positionCol(double date)
    {
    }

//*************************************************************************************
  public void deleteCardKey(String key)
    {
    }
  
//***************************************************************************************
/**
 * Did someone change the items we gave them?
 */
  public boolean updated()
    {
    return updated_;
    }

//***************************************************************************************
  public void deleteExpense()
    {
    updated_ = true;
    // The row is removed from both the item set and the list. Selection then goes to whatever the
    // list reports as selected, or to the new-line placeholder.
    GRow dr = (GRow)lst1.getSelectedObject();

    int index = theItemize_.find(dr);
    if (index != -1)
      {
      theItemize_.delete(index);
      }
    lst1.delete(lst1.getSelectedIndex());
    index = lst1.getSelectedIndex();
    if (index != -1)
      {
      lst1.select(index);
      }
    else lst1.selectNew();
    repaintTotals(calcTotal(theItemize_));
    }

//*************************************************************************************
  public boolean sortList(GVector v, int index, boolean fAsc)
    {
    // The list column is translated to a row field through FLDS_ before sorting; a -1 entry would
    // mean the column cannot be sorted.
    index = FLDS_[index];
    if (index == -1) return false;
    GUtil.sortList(v,fAsc,index);
    return true;
    }

//*************************************************************************************
  public void setData
                (
                GRow dr,
                int type,
                TccExp te,
                GRow grStart,
                TccExpBase opexp,
                boolean forced,
                String advKey
                )
    {
    stackRow_ = dr;
    type_ = type;
    fAdvance_ = TccBase.isAdvance(dr.getText(0));

    // An advance is measured against field 57 instead of the amount field (3). Either way, the
    // value is rounded to the amount field's decimals so that later equality tests compare like
    // with like.
    if (fAdvance_) original_ = dr.getNumber(57);
    else           original_ = dr.getNumber(3);
    original_ = GUtil.round(original_, dr.number(3).getDecimal());
    fPos_ = original_ >= 0.0;
    te_ = te;
    grStart_ = grStart;
    opexp_ = opexp;
    forced_ = forced;
    advKey_ = advKey;
    }
    
//*************************************************************************************
  static protected double calcTotal(GRow dr)
    {
    return calcTotal(dr,null);
    }
  
//*************************************************************************************
  static protected double calcTotal(GRow dr, double[] dd)
    {
    double[] ddx = new double[5];
    int count = dr.count();
    
    for (int i=0 ; i<4 ; i++) ddx[i] = 0.0;
    for (int i=0 ; i<count ; i++)
      {
      GRow dr1 = dr.getRow(i);
      if (!dr1.isBlank(0))
        {
        ddx[0] += dr1.getNumber(3);
        ddx[1] += dr1.getNumber(4);
        ddx[2] += dr1.getNumber(7);
        ddx[3] += dr1.getNumber(8);
        ddx[4] += dr1.getNumber(85);
        }
      }
    for (int i=0 ; i<5 ; i++) ddx[i] = G.round(ddx[i]);
    if (dd != null) System.arraycopy(ddx, 0, dd, 0, 5);
    return ddx[0];
    }

//*****************************************************************************************************
  private void repaintTotals(double d)
    {
    // Shows the total, plus a remaining line built from the ARO template with '&' markers.
    // Example: an original of 100 and a total of 60 leave 40 on a blue background. A total of 100
    // turns the background green, beeps and shows EA113. For a non-card parent, an original of
    // zero or a total beyond the original (such as 120) blanks the line.
    total.setText(G.format(d));

    boolean fCard = type_ == 1;
    double rem = G.round(original_ - d);
    // Once nothing remains, the expense field stops prompting.
    if (rem == 0.0) child_.fExp.setPrompt(false);
    String s = GUtil.parseText(ARO, new String[]{G.format(rem), G.format(original_)}, '&');
    if (!child_.isCard(stackRow_) && ((fPos_ && d > original_) || (!fPos_ && d < original_) || original_ == 0.0))
      {
      s = "";
      }
    else
      {
      boolean b = rem != 0.0;
      remaining.setBackground((b ? BLUE : GREEN));
      if (!b)
        {
        GUtil.beep();
        s = G.gs("EA113");
        }
      }
    remaining.setText(s);
    }

//*****************************************************************************************************
/**
 * Format a line to appear in the list.
 * @param dr - the row defining the line.
 * @return the column texts for the line.
 */
  private String[] formatLine(GRow dr)
    {
    String[] sa = new String[4];
    
    sa[0] = WCDate.getMDY(dr.getDate(2));
    sa[1] = dr.getText(1);
    // A row with no expense text still shows a placeholder, and any text in field 91 is added
    // after it in parentheses.
    if (sa[1].length() == 0) sa[1] = " ??? ";
    String s = dr.getText(91);
    
    if (s.length() > 0)
      {
      sa[1] += ( " (" + s +")");
      }
    sa[2] = dr.getText(12).trim();
    sa[3] = dr.getText(3).trim();

    return sa;
    }
  
//*****************************************************************************************************
/**
 * Copy the current row, optionally onto the following days.
 */
  private boolean copyCurrentRow(boolean fNextDay, int days)
    {
    // A negative count copies backward in time. Copy i (from 0) gets the source date plus
    // (i+1)×incr, so three next-day copies of day D land on D+1, D+2 and D+3.
    int incr = (days >= 0) ? 1 : -1;
    days = Math.abs(days);
    GRow dr = (GRow)lst1.getSelectedObject();
    
    for (int i=0 ; i<days ; i++)
      {
      GRow dra = (GRow)dr.copy();
      double d;

      if (child_.isCard(stackRow_))
        {
        d = dra.getNumber(3);
        // For a card parent, each copy must keep the total's size within the original's. The
        // copies already added count toward the total, so the loop stops part-way when the limit
        // is reached.
        if (Math.abs(calcTotal(theItemize_) + d) > Math.abs(original_))
          {
          String[] se = {G.format(d),G.format(original_)};
          errorBox(G.gss("EAC",se));
          repaintTotals(calcTotal(theItemize_));
          return false;
          }
        }
      GField df = dra.defineDate(2);
      if (fNextDay)
        {
        d = df.getDate() + (i+1) * incr;
        // A copy dated after highDate_ stops the loop; copies made before it stay in the list.
        if (d > highDate_)
          {
          errorBox(G.gss("DTN",WCDate.getMDY(highDate_)));
          repaintTotals(calcTotal(theItemize_));
          return false;
          }
        df.setDate(d);
        }
      lst1.add(formatLine(dra), dra);
      theItemize_.add(dra);
      }
    lst1.select(lst1.count());
    repaintTotals(calcTotal(theItemize_));

    return true;
    }

  //*****************************************************************************************************
  public GRow getParent()
    {
    return stackRow_;
    }

  //*****************************************************************************************************
  public TccExpBase getParentExpense()
    {
    return opexp_;
    }

  //*****************************************************************************************************
  public void setBlock(boolean b)
    {
    }

  //*****************************************************************************************************
  public void setBlock(boolean b, boolean c)
    {
    }

  //*****************************************************************************************************
  public GRow getCurrent()
    {
    // Returns null while the new-line placeholder is selected, since its list object is not a row.
    GRow gr = null;
    Object o = lst1.getSelectedObject();
    if (o instanceof GRow)
      {
      gr = (GRow)o;
      }
    return gr;
    }

  //*****************************************************************************************************
  public void refresh()
    {
    }

  //*****************************************************************************************************
  public boolean applyingMore()
    {
    return false;
    }

  //*****************************************************************************************************
/**
 * Collect the listed rows into a credits row.
 */
  public GRow getCredits()
    {
    // Gathers every row in the list, in list order, under a new APPCRD row.
    GRow cr = new GRow("APPCRD");
    for (int i=0 ; i<lst1.count() ; i++)
      {
      cr.addRow((GRow)lst1.getObject(i));
      }
    return cr;
    }
  //*************************************************************************************
  }
