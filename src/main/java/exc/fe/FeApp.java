package exc.fe;

import exc.com.GRow;
import exc.com.GUtil;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GList;
import exc.gx.GMessage;
import exc.gx.GPanel;
import exc.gx.GPicture;

import java.awt.Color;

/*   Approver dialog
 */

/**
 * class:   FeApp<br>
 * purpose: modal dialog panel for displaying approver database search results,
 * and allow selecting one to be returned<br>
 */


public class FeApp extends GPanel
{
  //--------------------------------------------------------------------------
  private boolean fNewLoad_ = false;
  //--------------------------------------------------------------------------
  private GList lst1 = null;
  //--------------------------------------------------------------------------
  private static final int cyCell = 18;

  private GRow drData = null;
  private GRow appRow_ = null;
  private Color sa[];
  private GMessage apop_ = null;

  private GRow gr_ = null;
  private boolean fgetProf_ = true;
  protected GRow listRow_ = null;
  //---------------------------------------------------------------------------
  private boolean ushow_;
  private int uwidth_ = 0;
  private String ulab_ = null;
  private int uindex_ = -1;
  
  //-----------------------------------------------------------------------------
public FeApp()
{
	// optional extra column: show flag ~ width ~ label
	String[] sa = GUtil.getTokens(G.vars.getText("SYS@USHOW"),'~');
	// With fewer than three tokens the extra column stays off and uwidth_ stays 0, so the layout
	// keeps its base width.
	if (sa.length >= 3)
	{
		ushow_ = sa[0].equals("Y");
		if (ushow_) uwidth_ = (int)GUtil.str2num(sa[1]);
		ulab_ = sa[2];
	}
	// The dialog widens by the extra column, e.g. a width of 80 gives 290 + 80 = 370.
	setSize(290 + uwidth_, 354);
}
//-----------------------------------------------------------------------------
  public void onStart()
  //--------------------------------------------------------------------------
  {
    apop_ = new GMessage(GPanel.OMP, GMessage.PROGRESS);
    GPicture fPic = new GPicture("approve2.gif");
    add(1, 1, fPic);

    int xOffset = 30;
    int yOffset = 30;

    //list box

    lst1 = new GList();

    lst1.setBorder(Color.black);
    lst1.setMessage(800);
    lst1.addColumn(210, G.gs_("NM1"));
    // The extra column is added only when the setting turned it on; formatLine fills it under the
    // same flag.
    if (ushow_) lst1.addColumn(uwidth_, ulab_);
    add(xOffset, yOffset, 0, 288, lst1);

    //OK push button
    GButtonGroup bg = new GButtonGroup();
    add(bg);

    GButton b1 = new GButton(GPanel.OK);
    b1.setMessage(100);
    // The buttons shift right by the extra column width so they stay at the right edge.
    add(155+uwidth_, cy-21, 60, 20, b1);
    
    bg.add(b1);
    bg.setDefault(b1);

    //CANCEL push button

    b1 = new GButton(GPanel.CANCEL);
    b1.setMessage(200);
    add(225+uwidth_, cy-21, 60, 20, b1);
    bg.add(b1);
  }

  public void setRows(GRow gr, boolean fgetProf)
  {
	  setRows(gr, fgetProf, -1);
  }
  //--------------------------------------------------------------------------
   /**
   * Method: setRows
   * Purpose: set this.drData rows returned from search, and set new load flag
   * @param1: GRow gr, Rows returned from search
   * @param2: boolean fgetProf
   * @param3: int uindex, column of the optional extra list column
   */

  public void setRows(GRow gr, boolean fgetProf, int uindex)
  //--------------------------------------------------------------------------
  {
    fgetProf_ = fgetProf;
    // This marks the list for rebuilding on the next onOpen.
    fNewLoad_ = true;
    uindex_ = uindex;
    drData = gr;
  }

  /**
   * Method: onOpen
   * Purpose: Sets list labels in this.lst1, and sets current line
   */
  public boolean onOpen()
  {
    // The list is rebuilt only after setRows; otherwise the previous entries are shown again.
    if (fNewLoad_)
    {
      lst1.removeAll();

      int count = drData.count();
      
      for (int i=0; i<count; i++)
      {
        GRow dr1 = drData.getRow(i);
        lst1.add(formatLine(dr1), dr1);
      } 
    }
    setCursor(lst1);
    // The first row is always preselected, so OK works without clicking a row.
    lst1.select(0);
    
    return true;
  }

  /**
   * Method: onChange
   * Purpose: process user input
   * @param ev: passed event based on object user interacted with
   * Cases:
   * 800 - list event; a "DCLICK" in o2 acts like OK
   * 100 - OK
   * 200 - CANCEL
   */
  public boolean onChange(int msg, Object ev, Object o2, Object o3)
  //--------------------------------------------------------------------------
  {
    switch (msg)
    {
      // A double click falls through into the OK case below; any other list event just breaks.
      case 800:         // only a double click selects
        if (!GPanel.getText(o2).equals("DCLICK"))
          break;
       
      case 100:

        gr_ =(GRow) lst1.getSelectedObject();
        // With nothing selected the dialog stays open and listRow_ keeps its previous value.
        if (gr_ != null)
        {
          listRow_ = gr_;
        
          close(GPanel.OK);
        }
        break;
      case 200:

        close(GPanel.CANCEL);
        break;
    }
    return true;
  }  
  /**
   * Method: getProfile
   * Purpose: Return profile info
   * @return: listRow_
   */
  
  public GRow getProfile()
  {
	  return listRow_;
  }
/**
 * Method: formatLine
 * Purpose: format approver list lines
 * @param dr
 * @return: String[] sa
 */
//--------------------------------------------------------------------------
private String[] formatLine(GRow dr)
//--------------------------------------------------------------------------
{
	 // sa[1] stays null when the extra column is off.
	 String[] sa = new String[2];
	 StringBuffer sb = new StringBuffer(100);

	  // Columns 0, 1 and 2 are joined as "0, 1 2", e.g. A, B, C gives "A, B C".
	  sb.append(dr.getText(0));
	  sb.append(", ");
	  sb.append(dr.getText(1));
	  sb.append(" ");
	  sb.append(dr.getText(2));

	  sa[0] = new String(sb);
	  // When the extra column is on, it is filled only if the three-argument setRows gave a valid
	  // column; otherwise it stays empty.
	  if (ushow_ && uindex_ >= 0) sa[1] = dr.getText(uindex_);
	  return sa;
  }
  //getForm stub----------------------------------------------------------- 
  
  private GRow getForms()
  {
    return null;
  }
  
}
