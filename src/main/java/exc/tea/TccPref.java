package exc.tea;

import exc.client.GHost;
import exc.com.GRow;
import exc.fe.FeAppName;
import exc.fe.FeProfile;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GList;
import exc.gx.GPanel;

import java.awt.Color;

/**
 * TccPref - options page (FePref, SYS@OPT) of the employees who may prepare (P) or submit (S)
 * forms for the user, the kinds SYS@PREPARE names: the preparer rows of getprep (0 id, 1-3
 * names, 4 P or S), added from the directory (FeAppName) or deleted, each change saved at once
 * (saveprep rows named A or D). The preparer sees the user after the next sign-in.
 */
public class TccPref extends GPanel
{
    private static final String TYPES = "PS";

    private GList lst = null;
    private GButton fDel = null;
    private FeAppName appPan_ = null;

    public void onStart()
    {
        lst = new GList();
        lst.setBorder(Color.black);
        lst.addColumn(250, G.gs_("BAS26"));
        lst.addColumn(120, "");
        lst.setMessage(300);
        add(15, 15, 0, 200, lst);
        String s = G.vars.getText("SYS@PREPARE");
        int y = 15;
        for (int i = 0; i < 2; i++)
        {
            GButton b = new GButton(G.gs_(i == 0 ? "PRE" : "SUF") + "...");
            b.setMessage(500 + i);
            add(lst.right() + 15, y, 110, 20, b);
            b.setVisible(s.indexOf(TYPES.charAt(i)) != -1);
            y += 26;
        }
        fDel = new GButton(G.gs_("DEL"));
        fDel.setMessage(200);
        add(lst.right() + 15, y, 110, 20, fDel);
    }

    /** Message 1000 (may the page show in FePref) is accepted like any other. */
    public boolean onChange(int msg, Object o1, Object o2, Object o3)
    {
        switch (msg)
        {
            case 300:
                fDel.setEnabled(true);
                break;

            case 500:
            case 501:
                if (appPan_ == null)
                    appPan_ = new FeAppName();
                appPan_.setFilter(null);
                pop(appPan_, G.gs_(msg == 500 ? "PRE" : "SUF"), msg + 10);
                break;

            case 510:
            case 511:
                if (!getText(o1).equals(OK))
                    break;
                GRow add = (GRow) appPan_.getName().copy();
                add.setText(4, TYPES.substring(msg - 510, msg - 509));
                save("A", add);
                break;

            case 200:
                GRow del = (GRow) lst.getSelectedObject();
                if (del != null)
                    save("D", (GRow) del.copy());
                break;
        }
        return true;
    }

    public boolean onOpen()
    {
        GHost host = G.getHost();
        GRow p = new GRow();
        if (host.getPrep("XXX") != 0)
            errorBox(host.getText());
        else
            p = ((GRow) host.getResult()).getRow(0);
        lst.removeAll();
        for (int i = 0; i < p.count(); i++)
        {
            GRow gr = p.getRow(i);
            lst.add(new String[] { FeProfile.getFullName(gr, 1), G.gs_(gr.getText(4).equals("P") ? "PRE" : "SUF") }, gr);
        }
        fDel.setEnabled(false);
        return true;
    }

    /** Sends one change (A add, D delete) and shows the list again. */
    private void save(String change, GRow row)
    {
        row.setName(change);
        GRow changes = new GRow();
        changes.addRow(row);
        GHost host = G.getHost();
        if (host.savePrep("XXX", changes) != 0)
            errorBox(host.getText());
        onOpen();
    }
}
