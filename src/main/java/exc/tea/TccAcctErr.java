/*
 * Shows a list of rows, each as two text columns, under a stop picture, with an OK button that
 * closes the panel and a button that pops the account panel. A third button, which pops TccAcctEP,
 * is added only when TccBase.acctInd_ reads "EXPENSE". Callers hand over the rows with setRows
 * before opening, and onOpen copies them into the list.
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

public class TccAcctErr extends GPanel
{
    private GList lst1 = null;
    private static final int cyCell = 18;
    private GRow drData = null;
    private GRow gr_ = null;

    public TccAcctErr()
    {
        setSize(510, 160);
    }

    public void onStart()
    {
        int xOffset, yOffset;
        GPicture pic = new GPicture("stop2.gif");
        setTitle(G.gs("AEP"));
        add(1, 3, pic);
        xOffset = 38;
        yOffset = 3;
        //lst1
        lst1 = new GList();
        lst1.setBorder(Color.black);
        // Each setMessage number is the msg onChange receives from that control: 100 for OK, 200
        // for the account button, 300 for the optional third button; 800 has no case there, so
        // list events fall through the switch.
        lst1.setMessage(800);
        lst1.addColumn(125, G.gs("ET1"), 4);
        lst1.addColumn(300, G.gs("DET"));
        add(xOffset, yOffset, 0, 126, lst1);
        //button group
        GButtonGroup bg = new GButtonGroup();
        add(bg);
        //OK
        GButton b1 = new GButton(OK);
        b1.setMessage(100);
        add(20, cy - 24, 60, 20, b1);
        GButton b = b1;
        bg.add(b1);
        bg.setDefault(b1);
        //acct
        b1 = new GButton(G.gs("CA2") + "...");
        b1.setMessage(200);
        add(b.right() + 15, cy - 24, 190, 20, b1);
        b = b1;
        bg.add(b1);
        // The third button exists only for the expense indicator, so message 300 can reach
        // onChange only in that case.
        boolean e = TccBase.acctInd_.getText().equals("EXPENSE");
        if (e)
        {
            b1 = new GButton(G.gs("CEL") + "...");
            b1.setMessage(300);
            add(b.right() + 15, cy - 24, 190, 20, b1);
            bg.add(b1);
        }
        return ;
    }

    public void setRows(GRow gr)
    {
        drData = gr;
    }

    public boolean onOpen()
    {
        // With no rows set since the last open, the list keeps its earlier contents and select(0)
        // picks its first line.
        if (drData != null)
        {
            lst1.removeAll();
            int count = drData.count();
            for (int i = 0; i < count; ++i)
            {
                GRow dr1 = drData.getRow(i);
                lst1.add(formatLine(dr1), dr1);
            }
        }
        setCursor(lst1);
        lst1.select(0);
        // Dropping the reference means the rows are loaded once; a later open needs a new setRows
        // to reload.
        drData = null;
        return true;
    }

    public boolean onChange(int msg, Object o1, Object o2, Object o3)
    {
        switch (msg)
        {
            case 100:
            {
                close(GPanel.OK);
                break;
            }
            case 200:
            {
                GPanel p;
                p = G.createObject("exc.tea.TeaAccount");
                pop(p);
                break;
            }
            case 300:
            {
                GPanel p;
                p = G.createObject("exc.tea.TccAcctEP");
                // Message 1001 is sent before the panel is popped, so it is already prepared when
                // shown.
                p.onChange(1001, null, null, null);
                pop(p);
                break;
            }
        }
        return true;
    }

    /**
     * Uses only the first two text columns of each row, matching the two list columns.
     */
    private String[] formatLine(GRow dr)
    {
        String[] sa = new String[2];
        sa[0] = dr.getText(0);
        sa[1] = dr.getText(1);
        return sa;
    }
}
