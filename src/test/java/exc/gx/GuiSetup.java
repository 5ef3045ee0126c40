package exc.gx;

import static org.junit.jupiter.api.Assertions.fail;

import exc.com.GRow;
import exc.com.GUtil;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/**
 * What the GUI tests share: the toolkit set up as G.init(false) leaves it (no bootini.tbl, host or
 * server language), plus the start language and the labels langReset gives; configuration
 * variables; and mouse clicks dispatched to a component on the event thread.
 */
public final class GuiSetup
{
    private static boolean done_ = false;

    private GuiSetup()
    {
    }

    public static synchronized void init()
    {
        if (done_) return;
        G.init(false);
        GUtil.addLanguage("en_US~English (USA)~mm/dd/yy^1~.^,^3^-^-1.1");
        GUtil.setLanguage("en_US");
        G.langReset();
        done_ = true;
    }

    /**
     * Loads configuration lines "NAME=value" into G.vars as a one-profile configuration, the way
     * the logon does (addCache, loadServer).
     */
    public static void loadVars(String... lines)
    {
        loadVars(new String[0][], lines);
    }

    /** As loadVars(lines), with configuration tables: each one its name followed by its records. */
    public static void loadVars(String[][] tables, String... lines)
    {
        GRow cfg = new GRow(), r = new GRow(), cfgp = new GRow(), t = new GRow();
        r.setText(0, "TEST");
        r.setArray(4, lines);
        for (String[] ta : tables)
            t.getRow(ta[0]).setArray(0, Arrays.copyOfRange(ta, 1, ta.length));
        r.setRow(5, t);
        cfg.addRow(r);
        cfgp.setArray(0, new String[] {"TEST"});
        G.vars.clearVars();
        G.vars.addCache(cfg, null);
        G.vars.loadServer(cfgp, null, "en_US");
    }

    /**
     * Loads the en_us base and form texts of server/tables as the logon does (G.setLangEx), with
     * lang.pro written to a temporary file.
     */
    public static void loadLanguage() throws IOException
    {
        GRow x = new GRow();
        x.getRow(G.NLSBASE + "_en_us").setArray(0, lines("nlsbase_en_us.tbl"));
        x.getRow(G.NLSFORM + "_en_us").setArray(0, lines("nlsform_en_us.tbl"));
        Path pro = Files.createTempFile("lang", ".pro");
        pro.toFile().deleteOnExit();
        G.LANGPRO = pro.toString();
        G.setLangEx(x, "en_us");
        G.langReset();
    }

    private static String[] lines(String table) throws IOException
    {
        return Files.readAllLines(Path.of("server/tables", table), StandardCharsets.UTF_8).toArray(new String[0]);
    }

    /** Runs c on the event thread and returns its result. */
    public static <T> T onEdt(Callable<T> c) throws Exception
    {
        Object[] r = new Object[1];
        Exception[] ex = new Exception[1];
        EventQueue.invokeAndWait(() -> {
            try
            {
                r[0] = c.call();
            }
            catch (Exception e)
            {
                ex[0] = e;
            }
        });
        if (ex[0] != null) throw ex[0];
        @SuppressWarnings("unchecked")
        T t = (T) r[0];
        return t;
    }

    /** Opens p in a frame as the client does (G.init2, onOpenP). */
    public static GXFrame open(GPanel p) throws Exception
    {
        return onEdt(() -> new GXFrame(p, true, true));
    }

    /** A press and a release (clicks = the click count) of button 1 at x,y of c. */
    public static void click(Component c, int x, int y, int clicks) throws Exception
    {
        onEdt(() -> {
            long t = System.currentTimeMillis();
            int[] ids = {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED};
            for (int id : ids)
                c.dispatchEvent(new MouseEvent(c, id, t, id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0,
                    x, y, clicks, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    /** Waits (at most 5 s) until cond holds on the event thread. */
    public static void waitFor(BooleanSupplier cond, String what) throws Exception
    {
        long end = System.currentTimeMillis() + 5000;
        while (!onEdt(cond::getAsBoolean))
        {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
