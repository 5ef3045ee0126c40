/*
 * Message box that can add a checkbox for saving to a private folder. The box grows by 18 pixels
 * and gets the checkbox only when check is true. isPool is true only when the checkbox was added
 * and its text is not "X".
 */
package exc.fe;

import exc.gx.GCheckbox;
import exc.gx.GMessage;

/**
 * FeSave is derived from GMessage to provide save private folder
 *
 */

public class FeSave extends GMessage
{
    private GCheckbox off = null;
    private boolean check = false;

    public FeSave(String text, int style, String pic, int defButton, boolean check)
    {
        super(text, style, pic, defButton);
        this.check = check;
        if (check)
            setSize(cx, cy+18);
    }

    public void onStart()
    {
        super.onStart();
        off = new GCheckbox();
        off.setMessage(500);
        if (check)
            add(60, cy-60, off);
        off.setLabel("save to my private folder");
        off.setProtectPanel(false);
    }

    public boolean isPool()
    {
        return findItem(off) != -1 && !off.getText().equals("X");
    }
}
