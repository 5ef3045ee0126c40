/*
 * Lists card errors in a dialog: setRows hands over the error rows, onOpen copies them into the
 * list and then drops the reference, and the OK button's message 100 closes the dialog. setRows
 * must come before each opening, because an opening without it leaves the list showing whatever
 * lines it already held.
 */
package exc.tea;

import exc.com.GRow;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GList;
import exc.gx.GPanel;
import exc.gx.GPicture;

import java.awt.Color;

/**
 * Dialog that lists the card errors of a submit answered 3511; each row is [0 prefill key,
 * 1 message].
 */
public class TccCardErr extends GPanel
{
    private GList lst1 = null;
    private GRow drData = null;

    public TccCardErr()
    {
        setSize(510, 160);
    }

    public void onStart()
    {
        setTitle(G.gs_q("CER", "Card errors"));
        add(1, 3, new GPicture("stop2.gif"));
        lst1 = new GList();
        lst1.setBorder(Color.black);
        lst1.addColumn(125, G.gs("CRD"), 4);
        lst1.addColumn(300, G.gs("DET"));
        add(38, 3, 0, 126, lst1);
        GButtonGroup bg = new GButtonGroup();
        add(bg);
        GButton b1 = new GButton(OK);
        b1.setMessage(100);
        add(20, cy - 24, 60, 20, b1);
        bg.add(b1);
        bg.setDefault(b1);
    }

    public void setRows(GRow gr)
    {
        drData = gr;
    }

    public boolean onOpen()
    {
        if (drData != null)
        {
            lst1.removeAll();
            // Each child row becomes one list line, and the row itself is kept as the line's
            // object.
            int count = drData.count();
            for (int i = 0; i < count; ++i)
            {
                GRow dr1 = drData.getRow(i);
                lst1.add(new String[] {dr1.getText(0), dr1.getText(1)}, dr1);
            }
        }
        setCursor(lst1);
        lst1.select(0);
        // Cleared so that the next opening reloads only rows passed by a new setRows call.
        drData = null;
        return true;
    }

    public boolean onChange(int msg, Object o1, Object o2, Object o3)
    {
        if (msg == 100) close(GPanel.OK);
        return true;
    }
}
