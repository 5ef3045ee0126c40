/*
 * Collects a rejection reason with OK and Cancel buttons. On OK with a non-blank reason it stores
 * a new row in G.data under REJECT, with the reason in column 0 and the full name taken from the
 * USER row in column 1, then closes. A blank reason shows a REQUIRED error and the panel stays
 * open.
 */
package exc.tea;

import exc.com.GRow;
import exc.fe.FeProfile;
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

public class TccReject extends GPanel {

  private static final int yDelta = 19;
  private static final int cxButton = 60;  // width of buttons

  private GTextArea fReason = null;

  public TccReject() {
    setResize(6);
    setSize(400,104);
  }

  public void onStart() {
    G.data.getRow("CLM");
    Font font1_ = G.getFont("Helvetica",3,15);
    GPicture fPic = new GPicture("no1.gif");
    add(5,  5, fPic);

    int y  = 0;
    GText txtn = new GText(G.gss("RJR",REJECT));
    txtn.setFont(font1_);
    txtn.setForeground(Color.red);
    add(40, 10, txtn);

    // Not tied to a data row field; its text is copied out only when OK succeeds.
    fReason = new GTextArea(1);
    add(40, 10+ 25, 350, yDelta * 2, fReason);
    fReason.setProtectPanel(false);

    GButtonGroup bg = new GButtonGroup();
    add(bg);

    GButton but = new GButton(OK);
    but.setMessage(100);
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
        GRow gr = new GRow();
        gr.setText(0, fReason.getText());
        gr.setText(1, FeProfile.getFullName(G.data.getRow("USER")));
        gr.setRowType(false, true, false);
        G.data.setRow("REJECT", gr);
      }
      // Cancel closes without writing REJECT, so any REJECT row stored earlier is left as it is.
      close(s);
      break;
    }
    return true;
  }
}
