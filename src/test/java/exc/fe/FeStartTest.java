package exc.fe;

import static org.junit.jupiter.api.Assertions.*;

import exc.gx.G;
import exc.gx.GEntry;
import exc.gx.GPanel;
import exc.gx.GXFrame;
import exc.gx.GuiSetup;
import exs.proc.TestUsers;
import exs.serv.TestServer;

import java.awt.Frame;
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
 * then a registered user signs in and the list opens.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class FeStartTest
{
    static final String[] WORK = {"bootini.tbl", "lang.pro", "user.pro", "local.pro", "config.pro", "prefill.pro"};

    @BeforeAll
    public static void start() throws Exception
    {
        int port = TestServer.start()[0];
        String boot = Files.readString(Path.of("client/bootini.tbl")).replaceAll("(?m)^PORT=.*$", "PORT=" + port);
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
        try
        {
            Field f = GXFrame.class.getDeclaredField("appStart_");
            f.setAccessible(true);
            for (Frame fr : Frame.getFrames())
                if (fr instanceof GXFrame && fr.isVisible() && panel.isInstance(f.get(fr)))
                    return true;
            return false;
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
        waitFor(() -> shown(FeList.class), "the list");
    }

    @Test
    @Order(2)
    void signInReachesList() throws Exception
    {
        signIn(TestUsers.register("FE"));
        assertEquals("840", G.vars.getText("PCUR"));
        assertTrue(G.getObject("exc.fe.FeList") instanceof FeList, "the form finds the list to update after a submit");
    }
}
