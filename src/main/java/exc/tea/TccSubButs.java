/*
 * Bar of Back, Next and hidden Done buttons that TccSub places over the lower right of its tabs.
 * Back sends 1100, Next 1200 and Done 1300. onChange passes every message to the parent panel
 * captured in onStart, where TccSub scrolls its tabs for 1100 and 1200.
 */
package exc.tea;

import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GPanel;

public class TccSubButs extends GPanel {
  private static final int CXBUT = 60;
  private static final int CYBUT = 22;
  public GButton fBack = null;
  public GButton fNext = null;
  public GButton fDone = null;
  private GPanel pan_;

  public void onStart() {

    GButtonGroup bg = new GButtonGroup();
    add(bg);

    GButton b1;
    fBack = b1 = new GButton();
    b1.setResize(0);
    b1.setPicture("back3_.gif", 2);
    b1.setText(G.gs_("BCK"));
    b1.setMessage(1100);
    // Each button is 30 wider than its caption.
    add(0,0, 30 + stringWidth(b1, b1.getText()), CYBUT + 2, b1);
    bg.add(fBack);

    fNext = b1 = new GButton();
    b1.setResize(0);
    b1.setPicture("next3_.gif", 2);
    b1.setText(G.gs_("NXT"));
    b1.setMessage(1200);
    add(fBack.right() + 10, 0, 30 + stringWidth(b1, b1.getText()), CYBUT + 2, b1);
    bg.add(fNext);

    fDone = new GButton();
    fDone.setResize(0);
    fDone.setText(G.gs("DNE"));
    fDone.setMessage(1300);
    fDone.setVisible(false);
    // Done starts hidden at the same position as Next.
    add(fBack.right() + 10, 0, CXBUT, CYBUT, fDone);
    bg.add(fDone);
    // Captured once, so messages reach the parent only after onStart has run.
    pan_ = super.getGPanel();
  }

  /**
   * Forwards all messages to the parent panel.
   */
  public boolean onChange(int msg, Object o1, Object o2, Object o3) {
    return pan_.onChange(msg, o1, o2, o3);
  }
}
