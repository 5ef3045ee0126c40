/*
 * Asks for a post-audit reason. OK with a non-blank reason stores one note row and closes with OK;
 * Cancel closes with its own label and stores nothing. Both buttons send message 100, and onChange
 * tells them apart by the text of the button item it receives.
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

/**
 * Post-audit reason dialog; OK keeps the comment for getMis, which TccSubm sends with postAudit.
 */
public class TccAudRsn extends GPanel {

  private static final int yDelta = 19;
  private static final int cxButton = 60;  // width of buttons

  private GTextArea fReason = null;
  private GRow mis_ = new GRow();

  public TccAudRsn() {
    setResize(6);
    setSize(400,104);
  }

  public void onStart() {
    Font font1_ = G.getFont("Helvetica",3,15);
    add(5, 5, new GPicture("ques2.gif"));

    GText txtn = new GText(G.gs("AUD"));
    txtn.setFont(font1_);
    txtn.setForeground(Color.blue);
    add(40, 10, txtn);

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
    // Cancel sends the same message as OK, so the handler relies on the two button labels being
    // different.
    but1.setMessage(100);
    but1.setObject(but1);
    add(but.right() + 15, fReason.bottom() + 5, cxButton, 20,  but1);
    bg.add(but1);
  }

  /**
   * Audit comments: one note row [0 subject, 1 full name of the auditor, 2 reason], as the form
   * keeps its notes (CMT); empty until OK.
   */
  public GRow getMis() {
    return mis_;
  }

  public final boolean onChange(int msg, Object o1, Object o2, Object o3) {
    if (msg == 100) {
      String s = ((GXItem)o3).getText();
      if (s.equals(OK)) {
        // A blank reason keeps the dialog open with the required-field error, and no note is
        // added.
        if (fReason.isBlank()) {
          error(fReason, REQUIRED);
          return true;
        }
        GRow note = new GRow();
        note.setText(0, "**" + G.gs("AUD") + "**");
        note.setText(1, FeProfile.getFullName(G.data.getRow("USER")));
        note.setText(2, fReason.getText());
        // Each accepted OK appends a row. If the same instance is opened and confirmed twice,
        // getMis holds two notes.
        mis_.addRow(note);
      }
      // The button's own text becomes the close result, so callers see OK or CANCEL.
      close(s);
    }
    return true;
  }
}
