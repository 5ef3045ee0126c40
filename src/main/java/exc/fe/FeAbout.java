/*
 * About box: onStart lays out a picture, the title from SYS@TITLE, four empty text lines and an OK
 * button; onOpen fills the lines each time the box opens, and the button's message 100 closes it
 * with OK.
 */
package exc.fe;

import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GText;

import java.awt.Color;

/**
 * FeAbout - about box: product title, server, user and the Java run time.
 */
public class FeAbout extends GPanel
{
    private GText[] fLines = new GText[4];

    public FeAbout()
    {
        setSize(400, 160);
    }

    public void onStart()
    {
        add(3, 5, new GPicture("info2.gif"));
        GText txt = new GText(G.vars.getText("SYS@TITLE"));
        txt.setForeground(Color.blue.darker());
        txt.setFont(FeProfile.FONT2);
        add(45, 8, cx - 55, 22, txt);
        // The four lines stack 19 pixels apart from y 36, so the last one sits at 93.
        for (int i = 0; i < fLines.length; i++)
        {
            fLines[i] = new GText();
            add(45, 36 + i * 19, cx - 55, 18, fLines[i]);
        }
        GButtonGroup bg = new GButtonGroup();
        add(bg);
        GButton b = new GButton(OK);
        b.setMessage(100);
        add(cx - 75, cy - 26, 60, 20, b);
        bg.add(b);
        bg.setDefault(b);
    }

    public boolean onOpen()
    {
        String url = G.vars.getText("SYS@URL");
        fLines[0].setText(G.vars.getText("SYS@SUB"));
        // With SYS@URL set the line shows the URL, a colon and SYS@PORT; with an empty URL it
        // shows SYS@WURL instead.
        fLines[1].setText(url.length() > 0 ? url + ":" + G.vars.getText("SYS@PORT") : G.vars.getText("SYS@WURL"));
        fLines[2].setText(FeProfile.getFullName(G.data.getRow("USER")));
        fLines[3].setText("Java " + System.getProperty("java.version") + " - " + System.getProperty("os.name"));
        return true;
    }

    public boolean onChange(int msg, Object o1, Object o2, Object o3)
    {
        if (msg == 100)
            close(OK);
        return true;
    }
}
