/*
 * Lists every expense row of G.data "EXP" and, after it, each of its item rows (row 46) with date,
 * text, amount and account (text 24), and lets the user give the selected row another account
 * through a combo. The list is rebuilt in onOpen only when message 1001 has set load_ before;
 * otherwise the earlier lines and their rows stay. Selecting a line (message 200) puts its account
 * in the combo, and a combo change (message 300) writes it back to that row.
 */
package exc.tea;

import exc.com.GRow;
import exc.com.WCDate;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GCombo;
import exc.gx.GList;
import exc.gx.GPanel;
import exc.gx.GPicture;

import java.awt.Color;

/**
 * TccAcctEP - expense split for EXPENSE accounting (TccAcctErr 300): lists the expenses and their
 * items with the account of each (EXP text 24) and lets the user set another account.
 * Message 1001 (before the pop) has the next open reload the list.
 */
public class TccAcctEP extends GPanel
{
    private GList lst = null;
    private GCombo fAcct = null;
    /**
     * Set by message 1001 and cleared after the rebuild, so a reopen without 1001 shows the same
     * list.
     */
    private boolean load_ = false;

    public TccAcctEP()
    {
        setSize(560, 230);
    }

    public void onStart()
    {
        setTitle(G.gs("CEL"));
        add(1, 3, new GPicture("stop2.gif"));
        lst = new GList();
        lst.setBorder(Color.black);
        lst.setMessage(200);
        lst.addColumn(80, G.gs_q("DTE", "Date"));
        lst.addColumn(200, G.gs("ET1"));
        lst.addColumn(90, G.gs_q("AMT", "Amount"), 4);
        lst.addColumn(140, G.gs("EA77"));
        add(38, 3, 0, 150, lst);
        fAcct = new GCombo();
        fAcct.setEntry(false);
        fAcct.setMessage(300);
        fAcct.setLabelc(G.gs("EA77"));
        add(138, 160, 200, 18, fAcct);
        fAcct.setProtectPanel(false);

        GButtonGroup bg = new GButtonGroup();
        add(bg);
        GButton b = new GButton(OK);
        b.setMessage(100);
        add(20, cy - 24, 60, 20, b);
        bg.add(b);
        bg.setDefault(b);
    }

    public boolean onOpen()
    {
        if (load_)
        {
            // The expenses and their items (row 46), each with its account.
            TeaAccount.cbLoadAcct(fAcct);
            lst.removeAll();
            GRow exp = G.data.getRow("EXP");
            for (int i = 0; i < exp.count(); i++)
            {
                GRow gr = exp.getRow(i), items = gr.getRow(46);
                // Each line carries its GRow, which getSelectedObject returns in messages 200 and
                // 300.
                lst.add(formatLine(gr), gr);
                for (int j = 0; j < items.count(); j++)
                    lst.add(formatLine(items.getRow(j)), items.getRow(j));
            }
            load_ = false;
        }
        // Selecting the first line and running message 200 fills the combo before the user picks
        // anything.
        lst.select(0);
        onChange(200);
        setCursor(lst);
        return true;
    }

    public boolean onChange(int msg, Object o1, Object o2, Object o3)
    {
        GRow gr;
        switch (msg)
        {
            case 100:
                close(OK);
                break;

            case 1001:
                load_ = true;
                break;

            case 200:
                gr = (GRow) lst.getSelectedObject();
                if (gr != null)
                    fAcct.setText(gr.getText(24));
                break;

            case 300:
                gr = (GRow) lst.getSelectedObject();
                if (gr != null)
                {
                    // The row object itself is changed, so the account lands in the report data;
                    // replace redraws only that line.
                    gr.setText(24, fAcct.getText());
                    lst.replace(formatLine(gr), gr);
                }
                break;
        }
        return true;
    }

    private String[] formatLine(GRow gr)
    {
        // Same order as the columns: date from field 2, text 1, amount 4 as currency, account 24.
        return new String[] { WCDate.getMDY(gr.getDate(2)), gr.getText(1), G.formatC(gr.getNumber(4)), gr.getText(24) };
    }
}
