/*
 * Approver page of the profile: onStart builds a name display and a Change button for each of the
 * two approvers, and onOpen fills the names from FeProfile.getData and enables the buttons only
 * when the panel is not protected. A Change button (500 or 501) pops the shared FeAppName chooser,
 * which answers with 510 or 511; on OK the chosen person's id and three name parts are written
 * into the profile row and the page is refreshed.
 */
package exc.fe;

import exc.com.GRow;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GPanel;
import exc.gx.GText;

import java.awt.Color;

/**
 * Last profile page (FeProfile): the approver (fields 7-10) and the alternate approver (19,
 * 21-23), each picked from the directory with FeAppName; in a registration, the button that
 * registers.
 */
public class FeProfileE extends GPanel
{
    /** First field of the approver and of the alternate approver: id, then first, middle, last. */
    private static final int[][] FLDS = { { FeProfile.APPID, FeProfile.APPFIRST }, { FeProfile.ALTID, FeProfile.ALTFIRST } };

    private GText[] fNames = new GText[2];
    private GButton[] fButs = new GButton[2];
    private String[] labs_ = null;
    private FeAppName appPan_ = null;

    public void onStart()
    {
        GText txt = new GText("3. " + G.gs_q("APN", "Approver"));
        txt.setBorder(Color.gray);
        txt.setBackground(FeProfile.COLOR1);
        txt.setFont(FeProfile.FONT2);
        add(15, 0, cx - 30, 20, txt);
        labs_ = new String[] { G.gs_q("APN", "Approver"), G.gs_q("ALA", "Alternate approver") };
        int y = 30;
        for (int i = 0; i < 2; i++, y += 26)
        {
            fNames[i] = new GText();
            fNames[i].setBorder(Color.gray);
            fNames[i].setLabelc(labs_[i]);
            add(FeProfile.XFIELD, y, 200, 18, fNames[i]);
            fButs[i] = new GButton(G.gs_q("CHA", "Change") + "...");
            // Button i sends 500 + i, so the handler gets back the matching entry of FLDS and
            // labs_ by subtracting 500.
            fButs[i].setMessage(500 + i);
            add(fNames[i].right() + 10, y, 90, 20, fButs[i]);
        }
        // a registration ends here: the profile registers it (602)
        if (FeProfile.isMode(FeProfile.REG))
        {
            GButton b = new GButton(G.gs_("NRG"));
            b.setMessage(600);
            add(FeProfile.XFIELD, y + 10, 90, 20, b);
        }
    }

    public boolean onOpen()
    {
        GRow gr = FeProfile.getData();
        for (int i = 0; i < 2; i++)
        {
            fNames[i].setText(FeProfile.getFullName(gr, FLDS[i][1]));
            fButs[i].setEnabled(!isProtected());
        }
        return true;
    }

    public boolean onChange(int msg, Object o1, Object o2, Object o3)
    {
        switch (msg)
        {
            case 500:
            case 501:
                if (appPan_ == null)
                    appPan_ = new FeAppName();
                // Only the approver's search is filtered to APPR; the alternate approver's search
                // passes a null filter.
                appPan_.setFilter(msg == 500 ? "APPR" : null);
                // The reply message is the button's plus 10, so 500 comes back as 510 and 501 as
                // 511.
                pop(appPan_, labs_[msg - 500], msg + 10);
                break;

            case 600:
                getGPanel().onChange(602);
                break;

            case 510:
            case 511:
                // Any answer but OK, such as a cancel, leaves the profile row untouched.
                if (!getText(o1).equals(OK))
                    break;
                int[] f = FLDS[msg - 510];
                GRow gr = FeProfile.getData(), name = appPan_.getName();
                gr.setText(f[0], name.getText(FeAppName.EMPID));
                for (int i = 0; i < 3; i++)
                    gr.setText(f[1] + i, name.getText(FeAppName.EMPFIRST + i));
                // onOpen is run again to show the new names.
                onOpen();
                break;
        }
        return true;
    }
}
