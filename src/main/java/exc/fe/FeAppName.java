/*
 * Runs a modal search in which the user types a last name, looks it up in the host directory and
 * picks one match from a reused FeApp list. The pick is copied into a four-column row that getName
 * returns. Lookup (500) reaches the search step (502) through a progress popup only when the text
 * differs from the last searched name; otherwise the previous list is shown again. Step 502 loads
 * the results into FeApp and pops it with 501 as its callback, and 501 copies the chosen row.
 * Typing (700) drops the pick and disables OK.
 */
package exc.fe;

import exc.client.GHost;
import exc.com.GRow;
import exc.com.GUtil;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GEntry;
import exc.gx.GMessage;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GText;

/**
 * class:   FeAppName<br>
 * purpose: modal popup that allows search in approver directory<br>
 */
/*
 * Actions:
 *   1) User enters last name, and clicks LookUp button
 *   2) list of results are displayed in an approver pick list.
 */

public class FeAppName extends GPanel
{
  //--------------------------------------------------------------------------
  // columns of the name row
  //--------------------------------------------------------------------------
  public static final int EMPID = 0; // userid
  public static final int EMPFIRST = 1;
  public static final int EMPMIDDLE = 2;
  public static final int EMPLAST = 3;
  static final int cyCell = 18;

  private GButtonGroup butGrp_ = null;
  private GButton fLookUp = null;
  private GButton fOk = null;
  private GButton fCancel =null;
  private boolean fNameSet_ = false;
  private GEntry fAppLast = null;
  private String last_ = null;
  private FeApp appPan_ = null;
  private String lastLast_ = "";
  /**
   * True when the entry differs from lastLast_; case 502 reads it to choose between a fresh
   * directory search and showing the earlier results again.
   */
  private boolean search_ = false;
  private GHost host = null;
  private GMessage apop_ = null;
  /**
   * Holds the chosen approver in the EMPID to EMPLAST columns; it is the same object every time,
   * overwritten on each OK from the pick list and not cleared by onOpen.
   */
  private GRow grBase = new GRow();
//-----------------------------------------------------------------------------
  private GText fSelected = null;
//-----------------------------------------------------------------------------

  private String filter_  = "APPR";
  /**
   * Passed unchanged as the last argument of dirSearch; it is null unless given through the
   * two-argument setFilter.
   */
  private GRow af_ = null;

  // columns of the directory search result
  private int DIR_LAST     = 0;
  private int DIR_FIRST    = 1;
  private int DIR_MIDDLE   = 2;
  private int DIR_USERID   = 3;
  private int DIR_EMPNO    = 4;
  /**
   * Each DIR_ value indexes the attribute array requested in case 502, so the order must match it,
   * from lastname at 0 to uinfo at 5.
   */
  private int DIR_UINFO    = 5;

  //-----------------------------------------------------------------------------
public FeAppName()
{
	String s = G.gs_("ELN");
	// The panel is at least 350 pixels wide and grows when the instruction text, with its 35-pixel
	// left offset and a 10-pixel margin, needs more.
	int w = Math.max(350, 35 + stringWidth(this,s) + 10);
	setSize(w, 89);
}
//-----------------------------------------------------------------------------
public void onStart()
//--------------------------------------------------------------------------
{
  GPicture fPic = new GPicture("prof4.gif");
  add(3,5,fPic);

  int cxBut = 70;
  int xOffset = 90;
  int yOffset = 25;


  // instruction

  add(35, 1, new GText(G.gs_("ELN")));
  fAppLast = new GEntry();
  fAppLast.setMaxLength(40);
  fAppLast.setKeyMessage(700);
  fAppLast.setLabelc(G.gs_("LNM"));
  add(xOffset, yOffset, 150, cyCell, fAppLast);


  // with write permission do NOT protect the entry
  if (GUtil.isWrite()) fAppLast.setProtectPanel(false);

  xOffset = fAppLast.right() + 10;

  fLookUp = new GButton(G.gs_("LUP"));
  fLookUp.setMessage(500);
  add(xOffset, yOffset, 80, 20, fLookUp);

  butGrp_=new GButtonGroup();
  add(butGrp_);
  butGrp_.add(fLookUp);

  yOffset += cyCell;
  xOffset = 90;

  fSelected = new GText();
  fSelected.setForeground(G.COLOR_SELECTED);
  add(xOffset, yOffset, 200, cyCell, fSelected);

  xOffset = 10;
  yOffset += 20;

  fOk= new GButton(GPanel.OK);
  fOk.setMessage(100);
  // Right-aligns both buttons: with cx 350, OK spans 195 to 265 and Cancel, placed 10 pixels after
  // it, spans 275 to 345.
  xOffset = cx - (cxBut * 2) - 15;
  add(xOffset, yOffset +5, cxBut, 20, fOk);
  butGrp_.add(fOk);

  xOffset = fOk.right() + 20;

  fCancel=new GButton(GPanel.CANCEL);
  fCancel.setMessage(200);
  add(fOk.right() + 10, yOffset +5, cxBut, 20, fCancel);
  butGrp_.add(fCancel);


  // disable (or enable) actions
  onChange(700, fAppLast.getText(), null,null);

  setButtons();

}
  public boolean onOpen()
  //--------------------------------------------------------------------------
  {
    // Only the entry, the selection text and the flags are reset, while lastLast_ survives, so
    // reopening and looking up the same name reuses the earlier list without searching.
    clearRecord();
    setButtons();
    setCursor(fAppLast);

    return true;
  }
//-----------------------------------------------------------------------------
private void clearRecord()
//-----------------------------------------------------------------------------
{
  fAppLast.setText("");
  fSelected.setText("");

   fNameSet_ = false;
   fLookUp.setEnabled(false);
}
//-----------------------------------------------------------------------------
private void setButtons()
//-----------------------------------------------------------------------------
{
  fOk.setEnabled(fNameSet_);
}
public boolean onChange(int msg, Object ev, Object o2, Object o3)
{
  String text1 = GPanel.getText(ev);

  switch(msg)
  {
    case 500:

      // Trimming makes blank input beep instead of searching.
      last_ = fAppLast.getText().trim();
      boolean fgetname1 = last_.length() > 0;

      if (!fgetname1)
      {
        beep();
        break;
      }

      // The pick-list panel is created once and reused, so its rows persist between lookups.
      if (appPan_ == null)
        appPan_ = new FeApp();

      search_ = !(last_.equals(lastLast_));

      if (search_)
      {
        apop_ = new GMessage(GPanel.OMP, GMessage.PROGRESS);
        // Step 502 runs behind the progress popup, and every search path in 502 closes it once the
        // host returns.
        apop(apop_, GPanel.PRQ, 502);
      }
      else
        onChange(502);
      break;

    case 501:

      // Only an OK close of the pick list copies a row; any other result leaves grBase and the
      // entry as they were.
      if (text1.equals(GPanel.OK))
      {
        // FeApp closes with OK only after a row has been selected, so its profile is set here.
        GRow grTemp = appPan_.getProfile();

        grBase.setText(EMPID, grTemp.getText(DIR_USERID));
        grBase.setText(EMPFIRST, grTemp.getText(DIR_FIRST));
        grBase.setText(EMPMIDDLE, grTemp.getText(DIR_MIDDLE));
        grBase.setText(EMPLAST, grTemp.getText(DIR_LAST));

        String s = grBase.getText(EMPLAST);
        fAppLast.setText(s);
        // Recording the chosen last name makes a later Lookup of the same text skip the directory
        // search.
        lastLast_ = s;

        fOk.setEnabled(true);
        fNameSet_ = true;

        s = FeProfile.getFullName(grBase, EMPFIRST);
        fSelected.setText(s);

        setCursor(fAppLast);
        setButtons();
      }
      break;

    case 502:

      // rc stays 0 when no search is needed, so the cached list is popped again.
      int rc = 0;

      if (search_) 
      {
        host = G.getHost();
        
        // Requests six attributes whose positions define the DIR_ constants; filter_ and af_ come
        // from setFilter.
        rc = host.dirSearch(
        "lastname",
        last_,                          // user input
        50,
        new String[]
      {
            "lastname",
            "firstname",
            "middleinit",
            "userid",
            "empno",
            "uinfo"
      }
      ,
      filter_,
      af_
      );
  }
  if (rc == 0)
  {
    if (search_) 
    {
      apop_.close();
      
      GRow gr = (GRow)host.getResult("rows");
      // An empty result shows an error naming the input and leaves lastLast_ unchanged, so the
      // same name is searched again next time.
      if(gr.count() == 0)
      {
        errorBox(G.gss_("NNF", last_));
        setCursor(fAppLast);
        break;
      }                  
      // Marks the list for reload on its next open and names uinfo as the source of FeApp's
      // optional extra column.
      appPan_.setRows(gr, true, DIR_UINFO);
    }
    lastLast_ = last_;
    pop(appPan_ , G.gs_("SP1"), 501);
  }
  else
  {
    // On failure the host's message is shown, and lastLast_ is kept, so a retry searches again.
    if (search_) apop_.close();
    errorBox(host.getText());
  }  

  break;

  case 700:
    // Any edit invalidates the previous pick: OK is disabled, and Lookup becomes the default,
    // enabled only for non-blank text. onStart also runs this with the initial text.
    fNameSet_ = false;
    boolean ena = text1.trim().length() > 0;
    fLookUp.setEnabled(ena);
    butGrp_.setDefault(fLookUp);
    setButtons();
  
    fSelected.setText("");
    break;

  case 100:

    close(GPanel.OK);
    break;

  case 200:

    // Closes without the OK result; grBase may still hold an earlier pick.
    close();
    break;
  }
  return true;
}

public GRow getName()
//--------------------------------------------------------------------------
{
  return grBase;
}
public void setFilter(String filter)
{
	setFilter(filter, null);
}
public void setFilter(String filter, GRow af)
{
  filter_ = filter;
  af_ = af;
  // Clearing the remembered name forces the next Lookup to search under the new filter even for
  // the same name.
  lastLast_ = "";
}

public GRow getProfile()
  //---------------------------------------------------------------------------
  {
    GRow gr = null;
  // Null until the first lookup creates the pick list; after that it is FeApp's last confirmed
  // row.
  if (appPan_ != null)
    gr = appPan_.getProfile();

  return gr;
  }
}
