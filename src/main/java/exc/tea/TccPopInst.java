/*
 * Shows a one-line instruction status near the top of the panel. The status field is only added
 * when TccBase.hasInst() is true. setStatus puts the full text in the tooltip, and text that is
 * too wide is shortened and followed by a marker carrying 777. onChange shows the kept full text
 * in an info box when message 777 arrives.
 */
package exc.tea;

import exc.gx.G;
import exc.gx.GPanel;
import exc.gx.GText;

public class TccPopInst extends GPanel {
    private String statmsg_ = "";
    private GText fStatus_;
    private static int YTAB = 0;

    public void onStart() {
        GText tt = fStatus_ = new GText();
        tt.setVisible(true);
        tt.setResize(2);
        tt.setForeground(G.COLOR_SELECTED);
        if (TccBase.hasInst()) {
            add(4, 2, cx - 8, 11, tt);
        }
    }

    public boolean onChange(int msg, Object o1, Object o2, Object o3) {
        switch (msg) {
        case 777:
            if (statmsg_.length() > 0) {
                infoBox("Instructions", statmsg_);
            }
            break;
        }
        return true;
    }

    public void setStatus(String s) {
        fStatus_.setTipText(s);
        statmsg_ = "";
        // text too wide: shorten it and link to the full message
        if (stringWidth(fStatus_, s) > cx - 10) {
            statmsg_ = s;
            // Trimming stops 55 short of cx to leave room for the suffix; with cx 300, text over
            // 290 wide is cut one character at a time until it fits in 245.
            while (stringWidth(fStatus_, s) > cx - 55) {
                s = s.substring(0, s.length() - 1);
            }
            s += "...  [<L>777/more</L>]";
        }
        fStatus_.setText(s);
    }
}
