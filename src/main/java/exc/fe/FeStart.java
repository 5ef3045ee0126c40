package exc.fe;

import exc.gx.G;
import exc.gx.GXFrame;

import java.awt.Frame;

/**
 * FeStart - starts the client from a folder holding bootini.tbl: an application frame for the
 * resource lookups, G.init (bootini.tbl, host, language), then the sign-in screen.
 */
public class FeStart
{
    public static void main(String[] args)
    {
        G.setFrame(new Frame() {});
        G.init();
        new GXFrame(new FeLogon(), true, true);
    }
}
