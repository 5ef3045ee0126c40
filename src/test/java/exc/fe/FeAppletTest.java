/*
 * Starts the client as a web page starts it, as an applet whose page parameters come from a stub,
 * against the test server, and then saves a draft with the running client. user.home points to a
 * scratch folder before any test, so the client's files land there and are deleted at the end. The
 * tests run in order because the second one uses the client state that the first one starts.
 */
package exc.fe;

import static org.junit.jupiter.api.Assertions.*;

import exc.gx.G;
import exc.gx.GuiSetup;
import exs.serv.TestServer;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The client started as a page starts it: FeApplet with the test server's URL and PORT as the
 * page's parameters and no bootini.tbl in the working folder; the sign-in screen comes up. Its
 * files go to the user's home folder (a scratch folder here), where a saved draft is listed.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class FeAppletTest
{
    static Path home;

    @BeforeAll
    public static void home() throws Exception
    {
        home = Files.createTempDirectory("appletHome");
        // This is set before FeApplet starts, so every file the client writes under the home
        // folder lands in the scratch folder.
        System.setProperty("user.home", home.toString());
    }

    @AfterAll
    public static void stop() throws Exception
    {
        TestServer.stop();
        try (Stream<Path> files = Files.walk(home))
        {
            // Reverse order puts children before their folders, so each folder is already empty
            // when it is deleted.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @Test
    @Order(1)
    void pageParametersReachSignIn() throws Exception
    {
        // The first port that start() returns is passed as the PORT parameter and read back later
        // from SYS@PORT.
        String port = "" + TestServer.start()[0];
        URL base = Path.of("client").toUri().toURL();
        FeApplet applet = new FeApplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            // Only URL and PORT are answered; any other parameter reads as null, as if the page
            // did not set it.
            public String getParameter(String name) { return name.equals("URL") ? "127.0.0.1" : name.equals("PORT") ? port : null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        // This is checked first, so the connection settings can only come from the page
        // parameters.
        assertFalse(Files.exists(Path.of("bootini.tbl")));
        // init() runs on the event thread. The sign-in screen shows up later, so the test polls
        // for it.
        GuiSetup.onEdt(() -> { applet.init(); return null; });
        FeStartTest.waitFor(() -> FeStartTest.shown(FeLogon.class), "the sign-in screen");
        assertEquals(port, G.vars.getText("SYS@PORT"));
        assertEquals("Register", G.gs_("NRG"), "the language from the server");
    }

    @Test
    @Order(2)
    void savedDraftIsListed() throws Exception
    {
        // Uses the client started by the first test: G.data and the new file name come from that
        // client.
        String name = G.getNewFileName("drf");
        assertTrue(G.data.save(name));
        assertArrayEquals(new String[] {name}, G.listFiles("drf"));
        assertTrue(Files.exists(home.resolve(name)), "in the home folder");
        assertTrue(Files.exists(home.resolve("lang.pro")), "the .pro files beside it");
    }
}
