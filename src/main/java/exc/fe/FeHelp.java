/*
 * Sign-in help dialog: onOpen prefills the user id from the FeLogon panel when G.getObject returns
 * one, and message 100 asks the host to send the id and a new password through sendIdPassword. On
 * success an info box confirms and the dialog closes with OK; on failure the host's text is shown
 * and the dialog stays open with the id still entered. Message 200 closes it with CANCEL.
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
 * FeHelp - sign-in help: mails the user id and a new password to the address of the directory
 * entry (sendidpw) and shows whom to contact otherwise.
 */
public class FeHelp extends GPanel
{
    private GEntry fUserID = null;

    public FeHelp()
    {
        setSize(420, 150);
    }

    public void onStart()
    {
        add(3, 5, new GPicture("ques2.gif"));
        GText txt = new GText(G.gs_q("FPW", "Forgot your password? Enter your user id and a new password is sent to your email address."));
        txt.setForeground(Color.blue.darker());
        add(40, 8, cx - 50, 36, txt);

        fUserID = new GEntry();
        fUserID.setMaxLength(16);
        fUserID.setLabelc(FeLogon.ulab_);
        add(130, 50, 150, 18, fUserID);
        fUserID.setProtectPanel(false);

        // The contact line comes from the D:CONTACT variable and is set only here, once per panel.
        add(40, 76, cx - 50, 20, new GText(G.vars.getText("D:CONTACT")));

        GButtonGroup bg = new GButtonGroup();
        add(bg);
        GButton b = new GButton(G.gs_q("SND", "Send"));
        b.setMessage(100);
        add(cx - 155, cy - 26, 70, 20, b);
        bg.add(b);
        bg.setDefault(b);
        GButton b1 = new GButton(CLOSE);
        b1.setMessage(200);
        add(b.right() + 10, cy - 26, 70, 20, b1);
        bg.add(b1);
    }

    public boolean onOpen()
    {
        // When G.getObject returns null the id field is left as it is.
        FeLogon fl = (FeLogon) G.getObject("exc.fe.FeLogon");
        if (fl != null)
            fUserID.setText(fl.getUserID());
        setCursor(fUserID);
        return true;
    }

    public boolean onChange(int msg, Object o1, Object o2, Object o3)
    {
        switch (msg)
        {
            case 100:
                // A blank id is rejected before any host call is made.
                if (fUserID.isBlank())
                    return error(fUserID, REQUIRED);
                GHost host = G.getHost();
                // Any nonzero result counts as failure.
                if (host.sendIdPassword(fUserID.getText()) != 0)
                {
                    errorBox(host.getText());
                    break;
                }
                infoBox(G.gs_q("SIP", "Sign-in help"), G.gs_q("PWS", "Your user id and a new password have been sent to your email address."));
                close(OK);
                break;

            case 200:
                close(CANCEL);
                break;
        }
        return true;
    }
}
