package exc.fe;

import exc.com.GUtil;
import exc.gx.G;
import exc.gx.GXFrame;

import java.applet.Applet;
import java.awt.Frame;
import java.io.File;

/**
 * FeApplet - starts the client from a browser page: the page's parameters over the boot table
 * /exc/bootini.tbl, the pages beside the applet read from its document base and the client's files
 * in the user's home folder; then, as FeStart, the frame, G.init and the sign-in screen.
 */
public class FeApplet extends Applet
{
    public void init()
    {
        GUtil.app_ = this;
        GUtil.url_ = getDocumentBase();
        GUtil.homedir_ = System.getProperty("user.home") + File.separator;
        G.setFrame(new Frame() {});
        G.init();
        new GXFrame(new FeLogon(), true, true);
    }
}
