package exc.fe;

import static org.junit.jupiter.api.Assertions.*;

import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GEntry;
import exc.gx.GPanel;
import exc.gx.GXFrame;
import exc.gx.GXPop;
import exc.gx.GuiSetup;
import exs.proc.TestUsers;
import exs.serv.TestServer;
import relay.WCHttpRelay;

import com.sun.net.httpserver.HttpServer;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The client started as FeStart starts it, from the shipped client/bootini.tbl (its port set to
 * the test server's) in the working folder: the language from the server and the sign-in screen;
 * then a registered user signs in and the list opens; again with the bootini naming WURL and WCGI
 * (through the relay); and with the server stopped, where Yes to the offline offer opens the list.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class FeStartTest
{
    static final String[] WORK = {"bootini.tbl", "lang.pro", "user.pro", "local.pro", "config.pro", "prefill.pro"};
    static String boot;
    static String[] user;

    @BeforeAll
    public static void start() throws Exception
    {
        int port = TestServer.start()[0];
        boot = Files.readString(Path.of("client/bootini.tbl")).replaceAll("(?m)^PORT=.*$", "PORT=" + port);
        Files.writeString(Path.of("bootini.tbl"), boot);
        G.setFrame(new Frame() {});
        G.init();
    }

    @AfterAll
    public static void stop() throws Exception
    {
        TestServer.stop();
        for (String f : WORK)
            Files.deleteIfExists(Path.of(f));
    }

    public static void waitFor(BooleanSupplier cond, String what) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (!GuiSetup.onEdt(cond::getAsBoolean))
        {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /** Whether a shown frame holds a panel of the class (the frame's start panel). */
    static boolean shown(Class<?> panel)
    {
        return frameOf(panel) != null;
    }

    /**
     * Whether the list is open and the logon done: the list's frame shows before the list's onOpen
     * has run, and the logon closes its screen after it.
     */
    static boolean listOpen()
    {
        return shown(FeList.class) && !shown(FeLogon.class);
    }

    /** The shown frame that holds a panel of the class, or null. */
    static Frame frameOf(Class<?> panel)
    {
        try
        {
            Field f = GXFrame.class.getDeclaredField("appStart_");
            f.setAccessible(true);
            for (Frame fr : Frame.getFrames())
                if (fr instanceof GXFrame && fr.isVisible() && panel.isInstance(f.get(fr)))
                    return fr;
            return null;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Test
    @Order(1)
    void initReachesSignIn() throws Exception
    {
        assertEquals("localhost", G.vars.getText("SYS@URL"));
        assertEquals("EN_US", exc.com.GUtil.lang.getID());
        assertEquals("Register", G.gs_("NRG"));
        GuiSetup.onEdt(() -> new GXFrame(new FeLogon(), true, true));
        waitFor(() -> shown(FeLogon.class), "the sign-in screen");
    }

    /** Signs u {userid, password} in on the shown sign-in screen and waits for the list. */
    public static void signIn(String[] u) throws Exception
    {
        GuiSetup.onEdt(() -> {
            GPanel logon = G.getObject("exc.fe.FeLogon");
            int k = 0;
            for (Object o : logon.getItems())
                if (o instanceof GEntry)
                    ((GEntry) o).setText(u[k++]);
            return logon.onChange(100);
        });
        waitFor(FeStartTest::listOpen, "the list");
    }

    @Test
    @Order(2)
    void signInReachesList() throws Exception
    {
        signIn(user = TestUsers.register("FE"));
        assertEquals("840", G.vars.getText("PCUR"));
        assertTrue(G.getObject("exc.fe.FeList") instanceof FeList, "the form finds the list to update after a submit");
    }

    /**
     * Starts the client again on the bootini.tbl text as FeStart does (G.init, the earlier frames
     * closed) and signs the user in from a new sign-in screen, without waiting for the answer.
     */
    static void signIn(String bootini) throws Exception
    {
        Files.writeString(Path.of("bootini.tbl"), bootini);
        FeLogon logon = GuiSetup.onEdt(() -> {
            for (Frame f : Frame.getFrames())
                if (f instanceof GXFrame) f.dispose();
            G.init();
            FeLogon l = new FeLogon();
            new GXFrame(l, true, true);
            return l;
        });
        waitFor(() -> shown(FeLogon.class), "the sign-in screen");
        EventQueue.invokeLater(() -> {
            int k = 0;
            for (Object o : logon.getItems())
                if (o instanceof GEntry)
                    ((GEntry) o).setText(user[k++]);
            logon.onChange(100);
        });
    }

    @Test
    @Order(3)
    void signInThroughRelayReachesList() throws Exception
    {
        HttpServer relay = WCHttpRelay.start(0, "127.0.0.1", TestServer.clientPort);
        try
        {
            String url = "http://127.0.0.1:" + relay.getAddress().getPort() + "/";
            signIn(boot.replaceAll("(?m)^URL=.*\n^PORT=.*$", "WURL=" + url + "\nWCGI=eers"));
            waitFor(FeStartTest::listOpen, "the list through the relay");
            assertEquals(url, G.vars.getText("SYS@WURL"));
            assertEquals("", G.vars.getText("SYS@URL"), "no socket connection named");
        }
        finally
        {
            relay.stop(0);
        }
    }

    @Test
    @Order(4)
    void refusedConnectionOffersOffline() throws Exception
    {
        TestServer.stop();
        signIn(boot);
        Dialog[] d = new Dialog[1];
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof GXPop && w.isVisible() && ((Dialog) w).getTitle().equals(G.gs_q("NCU")))
                    d[0] = (Dialog) w;
            return d[0] != null;
        }, "the offer to work offline");
        Field f = GXPop.class.getDeclaredField("pop_");
        f.setAccessible(true);
        GPanel m = (GPanel) f.get(d[0]);
        GButton yes = GuiSetup.onEdt(() -> {
            for (Object o : m.getItems())
                if (o instanceof GButton && ((GButton) o).getText().equals(G.gs_q("YES", "Yes"))) return (GButton) o;
            return null;
        });
        GuiSetup.click(m.getPanel(), yes.x + 5, yes.y + 5, 1);
        waitFor(FeStartTest::listOpen, "the list offline");
        String title = GuiSetup.onEdt(() -> frameOf(FeList.class).getTitle());
        assertEquals("Test  Last" + user[0] + " [" + G.gs_("WF1") + "]", title, "the user's name, offline");
    }
}
