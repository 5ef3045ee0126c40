package exs.serv;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import exc.xml.ERSConverter;
import exs.cfg.R;

/**
 * A test server started in this JVM from a copy of the shipped home on the eers_test database (as CI
 * makes it): start() copies the home, converts the registry as the README does, starts the server and
 * returns its ports {clientPort, adminPort}; stop() shuts it down and deletes the copy (once).
 */
public class TestServer
{
    public static final long WAIT_MS = 120000;
    /** The test database (-Deers.testdb=name for another than CI's). */
    public static final String DB = System.getProperty("eers.testdb", "eers_test");
    public static Path home;
    public static WCServer server;
    public static int adminPort, clientPort;

    static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** edits: {file of the home, text, replacement, ...} made in the copy before it is converted. */
    public static int[] start(String... edits) throws Exception
    {
        Path shipped = Path.of("server");
        home = Files.createTempDirectory("eershome");
        try (Stream<Path> files = Files.walk(shipped))
        {
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, home.resolve(shipped.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        for (int i = 0; i < edits.length; i += 3)
        {
            Path p = home.resolve(edits[i]);
            Files.writeString(p, Files.readString(p, StandardCharsets.UTF_8).replace(edits[i + 1], edits[i + 2]), StandardCharsets.UTF_8);
        }
        Path xml = home.resolve("eers.xml");
        String text = Files.readString(xml, StandardCharsets.UTF_8);
        assertTrue(text.contains("localhost:3306/eers?"));
        Files.writeString(xml, text.replace("localhost:3306/eers?", "127.0.0.1:3306/" + DB + "?"), StandardCharsets.UTF_8);
        ERSConverter.main(new String[] {"-c", home.toString(), xml.toString(), home.resolve("eers.reg").toString()});
        assertTrue(Files.exists(home.resolve("eers.reg")), "converted registry");

        adminPort = freePort();
        clientPort = freePort();
        String[] args = {"-serverhome", home.toString(), "-adminport", "" + adminPort, "-clientport", "" + clientPort};
        server = new WCServer(false, WCServer.processCommandLine(args), home.toString(), adminPort, 0);
        server.setName("WCServer");
        server.start();
        long end = System.currentTimeMillis() + WAIT_MS;
        while (server.getServerState() != R.RUNNING && server.getServerState() != R.ERROR && System.currentTimeMillis() < end)
            Thread.sleep(200);
        assertEquals(R.RUNNING, server.getServerState(), "running state");
        return new int[] {clientPort, adminPort};
    }

    public static void stop() throws Exception
    {
        if (server != null && server.isAlive())
        {
            server.shutdown(null);
            server.interrupt();
            server.join(WAIT_MS);
        }
        if (home != null && (server == null || !server.isAlive()))
        {
            try (Stream<Path> files = Files.walk(home))
            {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
            home = null;
        }
    }
}
