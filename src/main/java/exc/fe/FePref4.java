/*
 * Password change form with old, new and confirm fields. Message 100 checks that old and new are
 * filled and that the confirm matches, then sets the host's credentials for the request and calls
 * changePassword. Inside FePref the cancel button is hidden and success leaves the page open with
 * cleared fields; on its own, success closes with OK and cancel closes with CANCEL.
 */
package exc.fe;

import exc.client.GHost;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GEntry;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GText;

import java.awt.Color;

/**
 * FePref4 - password change (changepw). An options page of FePref (SYS@OPT), and popped on its
 * own by FeLogon when the password has expired (result 1123); only then does it close.
 */
public class FePref4 extends GPanel
{
    private GEntry fOld = null;
    private GEntry fNew = null;
    private GEntry fNew2 = null;
    private GButton fCancel = null;

    public FePref4()
    {
        setSize(420, 150);
    }

    public void onStart()
    {
        add(3, 5, new GPicture("prof4.gif"));
        GText txt = new GText(G.gs_q("CHP", "Change password"));
        txt.setForeground(Color.blue.darker());
        txt.setFont(FeProfile.FONT2);
        add(40, 5, txt);

        // x is the field column and y steps 21 pixels per field, so the fields sit at 35, 56 and
        // 77 and the buttons 28 lower at 105.
        int x = 160, y = 35;
        fOld = new GEntry();
        fOld.setPassword(true);
        fOld.setLabelc(G.gs_q("OPW", "Old password"));
        add(x, y, 150, 18, fOld);
        fNew = new GEntry();
        fNew.setPassword(true);
        fNew.setLabelc(G.gs_q("NPW", "New password"));
        add(x, y += 21, 150, 18, fNew);
        fNew2 = new GEntry();
        fNew2.setPassword(true);
        fNew2.setLabelc(G.gs_q("CPW", "Confirm new password"));
        add(x, y += 21, 150, 18, fNew2);
        fOld.setProtectPanel(false);
        fNew.setProtectPanel(false);
        fNew2.setProtectPanel(false);

        GButtonGroup bg = new GButtonGroup();
        add(bg);
        GButton b = new GButton(G.gs_q("CHP", "Change password"));
        b.setMessage(100);
        add(x, y += 28, 120, 20, b);
        bg.add(b);
        bg.setDefault(b);
        fCancel = new GButton(CANCEL);
        fCancel.setMessage(200);
        add(b.right() + 10, y, 70, 20, fCancel);
        bg.add(fCancel);
    }

    public boolean onOpen()
    {
        // Only when popped on its own (not a page of FePref) may it close.
        fCancel.setVisible(!(getGPanel() instanceof FePref));
        setCursor(fOld);
        return true;
    }

    public boolean onChange(int msg, Object o1, Object o2, Object o3)
    {
        switch (msg)
        {
            case 100:
                if (fOld.isBlank())
                    return error(fOld, REQUIRED);
                if (fNew.isBlank())
                    return error(fNew, REQUIRED);
                // Compares the raw text, so a trailing space in only one field is a mismatch.
                if (!fNew.getText().equals(fNew2.getText()))
                    return error(fNew2, G.gs_q("PNM", "The new passwords do not match."));
                // After a failed sign-on the host holds no credentials, so the old ones are set
                // for the request; changePassword keeps the new password on success.
                GHost host = G.getHost();
                String pass = host.getPassword();
                // An empty stored password marks the signed-out case; only then is the user id
                // borrowed from FeLogon.user_ and, on failure, reset.
                boolean out = pass.length() == 0;
                if (out)
                    host.setUserid(FeLogon.user_);
                host.setPassword(fOld.getText());
                if (host.changePassword(fNew.getText()) != 0)
                {
                    // On failure the earlier password is put back and, in the signed-out case, the
                    // user id is cleared again, so a failed attempt does not leave the borrowed
                    // credentials set.
                    host.setPassword(pass);
                    if (out)
                        host.setUserid("");
                    errorBox(host.getText());
                    break;
                }
                // Clears all three fields so the page starts empty the next time it is used inside
                // FePref.
                fOld.setText("");
                fNew.setText("");
                fNew2.setText("");
                infoBox(G.gs_q("CHP", "Change password"), G.gs_q("PWC", "Your password has been changed."));
                if (!(getGPanel() instanceof FePref))
                    close(OK);
                break;

            case 200:
                close(CANCEL);
                break;
        }
        return true;
    }
}
