/*
 * Archive search dialog: the user types a report number, message 100 sends it to the host with
 * archget, and the returned bytes are parsed into a work-list row kept in rows_. The caller then
 * asks for rows_ with message 1000, passing a one-element GRow array whose slot 0 is filled in.
 * title_ is read in onStart, so a subclass sets it and the other row values in its constructor.
 */
package exc.fe;

import exc.client.GHost;
import exc.com.GData;
import exc.com.GRow;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GEntry;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GText;

import java.awt.Color;

/**
 * FeArq - archive search (FeList 801): fetches a report by its number with archget and hands it
 * back to the list as a work-list row (FeList W_ layout) through onChange(1000, GRow[1]).
 */
public class FeArq extends GPanel
{
    /** Title, status, who and access of the rows found; the audit search (FeAud) sets its own. */
    protected String title_ = G.gs_q("ARS", "Search the archive");
    protected String status_ = "ARCH";
    protected int who_ = 1;
    protected int access_ = 0;

    private GEntry fKey = null;
    /**
     * Starts empty, so a cancelled search hands back a row with no entries; it is replaced only
     * after a successful archget.
     */
    private GRow rows_ = new GRow();

    public FeArq()
    {
        setSize(380, 110);
    }

    public void onStart()
    {
        add(3, 5, new GPicture("minidar.gif"));
        GText txt = new GText(title_);
        txt.setForeground(Color.blue.darker());
        txt.setFont(FeProfile.FONT2);
        add(40, 5, txt);
        fKey = new GEntry();
        fKey.setMaxLength(40);
        fKey.setLabelc(G.gs_q("RPN", "Report number"));
        add(140, 40, 150, 18, fKey);
        fKey.setProtectPanel(false);

        GButtonGroup bg = new GButtonGroup();
        add(bg);
        GButton b = new GButton(G.gs_q("SRC", "Search"));
        b.setMessage(100);
        add(cx - 155, cy - 26, 70, 20, b);
        bg.add(b);
        bg.setDefault(b);
        GButton b1 = new GButton(CANCEL);
        b1.setMessage(200);
        add(b.right() + 10, cy - 26, 70, 20, b1);
        bg.add(b1);
    }

    public boolean onOpen()
    {
        setCursor(fKey);
        return true;
    }

    public boolean onChange(int msg, Object o1, Object o2, Object o3)
    {
        switch (msg)
        {
            case 100:
                if (fKey.isBlank())
                    return error(fKey, REQUIRED);
                GHost host = G.getHost();
                GRow gr = new GRow();
                // The trimmed key goes in slot 0, and after the call slot 0 of the same row is
                // read again and used as the form id.
                gr.setText(0, fKey.getText().trim());
                if (host.exec("archget", gr) != 0)
                {
                    errorBox(host.getText());
                    break;
                }
                // A fresh row replaces any earlier result, so only this report is handed back.
                rows_ = new GRow();
                rows_.addRow(toWork(gr.getText(0), (byte[]) host.getResult()));
                close(OK);
                break;

            case 200:
                close(CANCEL);
                break;

            // FeList asks for the result rows.
            case 1000:
                ((GRow[]) o1)[0] = rows_;
                break;
        }
        return true;
    }

    /** Builds the work-list row of a fetched report from its CLM and PROFILE rows. */
    private GRow toWork(String key, byte[] ba)
    {
        GData d = new GData();
        d.setData(ba);
        GRow clm = d.getRow("CLM"), prof = d.getRow("PROFILE"), w = new GRow();
        w.setText(FeList.W_FORMID, key);
        w.setText(FeList.W_EMPID, prof.getText(FeProfile.EMPID));
        w.setDate(FeList.W_DATE, clm.getDate(5));
        GRow custom = new GRow();
        custom.setText(FeList.WC_NAME, clm.getText(3));
        custom.setNumber(FeList.WC_WHOE, 0);
        // WC_CMT is "0" when the CMT row has any entries and "" when it has none.
        custom.setText(FeList.WC_CMT, d.getRow("CMT").count() > 0 ? "0" : "");
        w.setRow(FeList.W_CUSTOM, custom);
        w.setText(FeList.W_STATUS, status_);
        w.setText(FeList.W_FORMTYPE, clm.getText(1));
        // Copies the three name parts, from EMPFIRST onward in the profile into W_FIRST onward in
        // the work row.
        for (int i = 0; i < 3; i++)
            w.setText(FeList.W_FIRST + i, prof.getText(FeProfile.EMPFIRST + i));
        w.setNumber(FeList.W_ACCESS, access_);
        w.setNumber(FeList.W_WHO, who_);
        return w;
    }
}
