/*
 * Reads the user's pending card charges from the SYS@PREFILL variable and lists them. New report
 * closes the dialog with OK and asks FeList to start the user's own report. Close only closes the
 * dialog, with CLOSE.
 */
package exc.tea;

import exc.com.GRow;
import exc.com.WCDate;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GList;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GText;

import java.awt.Color;

/**
 * TccCardW - card wizard (FeList 889): lists the user's card charges not yet on a report
 * (prefill row 0: 0 code, 1 description, 2 date, 4 amount) and starts a new report for them;
 * the report's card page takes them up.
 */
public class TccCardW extends GPanel
{
    private GList lst = null;

    public TccCardW()
    {
        setSize(510, 230);
    }

    public void onStart()
    {
        add(1, 3, new GPicture(exc.fe.FeList.getCardPic()));
        GText txt = new GText(G.gs_q("CWI", "These card charges are not on a report yet. Start a new report to apply them."));
        txt.setForeground(Color.blue.darker());
        add(40, 5, cx - 50, 18, txt);
        lst = new GList();
        lst.setBorder(Color.black);
        lst.addColumn(80, G.gs_q("DTE", "Date"));
        lst.addColumn(250, G.gs_q("DET", "Description"));
        lst.addColumn(100, G.gs_q("AMT", "Amount"), 4);
        add(40, 28, 0, cy - 62, lst);

        GButtonGroup bg = new GButtonGroup();
        add(bg);
        GButton b = new GButton(G.gs_q("NRP", "New report"));
        b.setMessage(100);
        add(cx - 205, cy - 26, 110, 20, b);
        bg.add(b);
        bg.setDefault(b);
        GButton b1 = new GButton(CLOSE);
        b1.setMessage(200);
        add(b.right() + 10, cy - 26, 70, 20, b1);
        bg.add(b1);
    }

    public boolean onOpen()
    {
        lst.removeAll();
        // SYS@PREFILL is keyed by the text in column 3 of the USER row. The first child row of
        // that entry holds the charges.
        GRow pre = ((GRow) G.vars.getVar("SYS@PREFILL")).getRow(G.data.getRow("USER").getText(3)).getRow(0);
        for (int i = 0; i < pre.count(); i++)
        {
            GRow gr = pre.getRow(i);
            // Shows date (column 2), description (1) and amount (4). Column 0, the code, is not
            // displayed, but the whole row is kept as the list object.
            lst.add(new String[] { WCDate.getMDY(gr.getDate(2)), gr.getText(1), G.formatC(gr.getNumber(4)) }, gr);
        }
        lst.select(0);
        setCursor(lst);
        return true;
    }

    public boolean onChange(int msg, Object o1, Object o2, Object o3)
    {
        switch (msg)
        {
            case 100:
                // The wizard closes before the report request is posted to FeList.
                close(OK);
                // FeList 299 starts the user's own new report.
                G.getObject("exc.fe.FeList").postMessage(299);
                break;

            case 200:
                close(CLOSE);
                break;
        }
        return true;
    }
}
