/*
 * A dialog that edits the report name and purpose held in texts 3 and 4 of the CLM data row.
 * onStart builds the two fields and the OK and CANCEL buttons. onOpen loads the current texts and
 * protects the fields unless the user is the creator or has write access. onChange writes the
 * trimmed texts back only on OK with editable fields and a non-blank name, then closes the dialog.
 */
package exc.tea;

import exc.com.GRow;
import exc.com.GUtil;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GEntry;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GText;
import exc.gx.GXItem;

import java.awt.Color;
import java.awt.Font;

/**
 * TeaName - names the report (default NAME_CLASS): the report name (CLM text 3) and its purpose
 * (CLM text 4). Closes with OK or CANCEL; only OK stores the texts.
 */
public class TeaName extends GPanel
{
    private GEntry fName = null;
    private GEntry fPurpose = null;

    public TeaName()
    {
        setSize(420, 110);
    }

    public void onStart()
    {
        add(3, 5, new GPicture("ques2.gif"));
        GText txt = new GText(G.gs_q("RNM", "Name this report"));
        txt.setForeground(Color.blue.darker());
        txt.setFont(G.getFont("TimesRoman", Font.BOLD, 17));
        add(40, 5, txt);
        fName = new GEntry();
        fName.setMaxLength(40);
        fName.setLabelc(G.gs_q("RNL", "Report name"));
        add(130, 34, 250, 18, fName);
        fPurpose = new GEntry();
        fPurpose.setMaxLength(80);
        fPurpose.setLabelc(G.gs_q("PUR", "Purpose"));
        add(130, 55, 250, 18, fPurpose);

        GButtonGroup bg = new GButtonGroup();
        add(bg);
        GButton b = new GButton(OK);
        // Both buttons send message 100, the only message onChange acts on. The button's text then
        // decides whether the texts are stored.
        b.setMessage(100);
        b.setObject(b);
        add(cx - 145, cy - 26, 60, 20, b);
        bg.add(b);
        bg.setDefault(b);
        GButton b1 = new GButton(CANCEL);
        b1.setMessage(100);
        b1.setObject(b1);
        add(b.right() + 10, cy - 26, 60, 20, b1);
        bg.add(b1);
    }

    public boolean onOpen()
    {
        GRow clm = G.data.getRow("CLM");
        fName.setText(clm.getText(3));
        fPurpose.setText(clm.getText(4));
        boolean w = GUtil.isCreator() || GUtil.isWrite();
        fName.setProtect(!w);
        fPurpose.setProtect(!w);
        setCursor(fName);
        return true;
    }

    public boolean onChange(int msg, Object o1, Object o2, Object o3)
    {
        if (msg != 100)
            return true;
        String s = ((GXItem) o3).getText();
        // With the fields protected, OK closes the dialog just as CANCEL does and stores nothing.
        if (s.equals(OK) && !fName.isProtected())
        {
            // Returning the error here leaves the dialog open, so a blank name is never written.
            if (fName.isBlank())
                return error(fName, REQUIRED);
            GRow clm = G.data.getRow("CLM");
            clm.setText(3, fName.getText().trim());
            clm.setText(4, fPurpose.getText().trim());
        }
        // The dialog closes with the pressed button's text, OK or CANCEL.
        close(s);
        return true;
    }
}
