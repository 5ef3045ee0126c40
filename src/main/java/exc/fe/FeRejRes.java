/*
 * Popup that shows an approver's rejection reason to the requester, with the requester name in a
 * header band and two buttons below. The name arrives beforehand through onChange message 500 and
 * is written in onOpen. onOpen also loads the reason from the REJECT data row and picks an
 * instruction line. Either button closes the panel, using its own label as the close value.
 */
package exc.fe;

import exc.com.GUtil;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GGroupbox;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GText;
import exc.gx.GTextArea;
import exc.gx.GXItem;

import java.awt.Color;
import java.awt.Font;

/**
 *  FeRejRes - Rejection Reason pop window - display Approver's rejection reasons to Requestor
 */

public class FeRejRes extends GPanel
{
    private static final int yDelta = 19;
    private static final int cxButton = 60;

    private GTextArea   fReason = null;
    private GText       fRepName= null;
    private GButton     fOk     = null;
    private String     repname_ = null;
    private GText       fInst   = null;

    public FeRejRes()
    {
        setResize(6);
        setSize(500, 180);
    }

    public void onStart()
    {
        GText       txtn  = null;
		GButtonGroup bg   = null;
		
        Font font2_ = G.getFont("Helvetica", Font.BOLD,   17);
        Font font1_ = G.getFont("Helvetica", Font.BOLD | Font.ITALIC, 15);
        int xOffset = 5;
        int yOffset = 5;

        int cxOffset = cx-15;
        GGroupbox grp = new GGroupbox();
        grp.setBackground(G.COLOR_PANEL_BACKGROUND);
        add(2, yOffset, cxOffset, 25, grp);

        xOffset += 5;
        yOffset += 3;
        // The label is set again in onOpen, so a name that message 500 supplies after onStart
        // still appears.
        fRepName = new GText(repname_);
        fRepName.setFont(font2_);
        add(xOffset, yOffset, cxOffset, 0, fRepName);

        yOffset += 22;
        GPicture fPic = new GPicture("no1.gif");
        add(xOffset, yOffset, fPic);
        xOffset += 40;

        yOffset += 5;
		txtn = new GText(G.gss_("RJR", REJECT));
		txtn.setFont(font1_);
		txtn.setForeground(Color.red);
        add(xOffset, yOffset, txtn);

        xOffset += 5;
        yOffset += 25;
        fReason = new GTextArea(1);
        fReason.setProtect(true);
        add(xOffset, yOffset, 350, yDelta*3+5, fReason);
        fReason.setProtectPanel(false);

        bg = new GButtonGroup();
        add(bg);
        xOffset = fPic.left();
        yOffset = fReason.bottom() + 5;
        fInst = new GText();
        add(xOffset, yOffset, fInst);

        yOffset += 25;
        fOk = new GButton(OK);
        fOk.setMessage(100);
        // Both buttons send message 100 with themselves as the object, so case 100 tells them
        // apart by reading o3's text.
        fOk.setObject(fOk);
        add(xOffset, yOffset, cxButton, 20, fOk);
        bg.add(fOk);
        bg.setDefault(fOk);

        GButton but1 = new GButton(CANCEL);
        but1.setMessage(100);
        but1.setObject(but1);
        add(fOk.right() + 15, yOffset, cxButton, 20, but1);
        bg.add(but1);
    }

    public boolean onOpen()
    {
        fInst.setText(G.gs(GUtil.isRead() ? "CR02" : "CR01"));
		fReason.setText(G.data.getRow("REJECT").getText(0));
        fRepName.setText(repname_);
        setCursor(fOk);
		return true;
    }

    public final boolean onChange(int msg, Object o1, Object o2, Object o3)
    {
        switch(msg)
        {
          case 100:
              // The panel closes with the pressed button's label as its close value.
              close(((GXItem)o3).getText());
              break;

          default:
          break;

          // o1 is taken as the requester name string; it must arrive before onOpen to be shown.
          case 500:
            repname_ = (String)o1;
            break;
        }
        return true;
    }
}
