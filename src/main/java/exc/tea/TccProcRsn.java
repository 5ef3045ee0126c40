/*
 * Prompts for a reason in a text area built on field 34 of the CLM data row, with OK and Cancel
 * buttons. Both buttons send message 100. OK with a blank reason shows a REQUIRED error and keeps
 * the panel open; any other press closes the panel with the pressed button's caption.
 */
package exc.tea;

import exc.com.GRow;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GText;
import exc.gx.GTextArea;
import exc.gx.GXItem;

import java.awt.Color;
import java.awt.Font;

public class TccProcRsn extends GPanel {

  private static final int yDelta = 19;
  private static final int cxButton = 60;  // width of buttons

  private GTextArea fReason = null;

  /**
   * Marker value that onOpen removes from field 34 so it never appears as a reason.
   */
  public static final String UNLOCK_FLG = "*@UNLOCK@*";

  public TccProcRsn() {
    setResize(6);
    setSize(400,104);
  }

  public void onStart() {
    setTitle(G.gss("FDA",G.vars.getText("SYS@EMP")));
    G.data.getRow("CLM");
    Font font1_ = G.getFont("Helvetica",3,15);
    GPicture fPic = new GPicture("ques2.gif");
    add(5,  5, fPic);

    int y  = 0;
    GText txtn = new GText(G.gs("UR1"));
    txtn.setFont(font1_);
    txtn.setForeground(Color.blue);
    add(40, 10, txtn);

    // Built on field 34 of the CLM row, the same field onOpen checks for the unlock marker.
    fReason = new GTextArea(G.data.getRow("CLM").defineText(34),1);
    add(40, 10+ 25, 350, yDelta * 2, fReason);
    fReason.setProtectPanel(false);

    GButtonGroup bg = new GButtonGroup();
    add(bg);

    GButton but = new GButton(OK);
    but.setMessage(100);
    // Each button carries itself as its object, so onChange reads the caption from o3 to tell OK
    // from Cancel.
    but.setObject(but);
    add(fReason.left(), fReason.bottom() + 5, cxButton, 20, but);
    bg.add(but);
    bg.setDefault(but);

    GButton but1 = new GButton(CANCEL);
    but1.setMessage(100);
    but1.setObject(but1);
    add(but.right() + 15, fReason.bottom() + 5, cxButton, 20,  but1);
    bg.add(but1);
  }

  public boolean onOpen() {
    GRow gr = G.data.getRow("CLM");
    if (gr.getText(34).equals(UNLOCK_FLG)) {
      gr.setText(34, "");
    }
    return true;
  }

  public final boolean onChange(int msg, Object o1, Object o2, Object o3) {
    String s;
    switch (msg) {
    case 100:
      s = ((GXItem)o3).getText();
      if (s.equals(OK)) {
        if (fReason.isBlank()) {
          error(fReason, REQUIRED);
          return true;
        }
      }
      // Cancel closes without checking the reason; close receives the button caption.
      close(s);
      break;
    }
    return true;
  }
}
