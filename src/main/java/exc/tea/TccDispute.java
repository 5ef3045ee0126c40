package exc.tea;

import exc.com.GRow;
import exc.com.WCDate;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GText;
import exc.gx.GXItem;

import java.awt.Color;
import java.awt.Font;

/**
 * Dispute panel of the card page (the class the DISPUTE variable names): shows the card charge
 * TccCard hands over with message 1000; OK marks it disputed.
 */
public class TccDispute extends GPanel {

  private static final int cxButton = 60;  // width of buttons

  private GRow card_ = null;

  public TccDispute() {
    super(false); // a new panel for each charge
    setSize(400,90);
  }

  public void onStart() {
    Font font1_ = G.getFont("Helvetica",3,15);
    add(5, 5, new GPicture("ques2.gif"));

    GText txtn = new GText(G.gs("DSP") + "?");
    txtn.setFont(font1_);
    txtn.setForeground(Color.blue);
    add(40, 10, txtn);

    // the charge as the card page lists it: date, description, vendor, amount
    GRow c = card_;
    add(40, 35, new GText(WCDate.getMDY(c.getDate(TccCard.FLD_DATE)) + "  " + c.getText(TccCard.FLD_DESCR)
        + "  " + c.getText(TccCard.FLD_VENDOR) + "  " + G.format(c.getNumber(TccCard.FLD_AMTEXP))));

    GButtonGroup bg = new GButtonGroup();
    add(bg);

    GButton but = new GButton(OK);
    but.setMessage(100);
    but.setObject(but);
    add(40, 60, cxButton, 20, but);
    bg.add(but);
    bg.setDefault(but);

    GButton but1 = new GButton(CANCEL);
    but1.setMessage(100);
    but1.setObject(but1);
    add(but.right() + 15, 60, cxButton, 20,  but1);
    bg.add(but1);
  }

  public final boolean onChange(int msg, Object o1, Object o2, Object o3) {
    if (msg == 1000) card_ = (GRow)o1;
    if (msg == 100) close(((GXItem)o3).getText());
    return true;
  }
}
