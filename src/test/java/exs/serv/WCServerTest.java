package exs.serv;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import exc.client.WCMessageInputStream;
import exc.client.WCMessageOutputStream;
import exc.client.WCProcletRequest;
import exc.client.WCRemoteProcletCall;
import exc.xml.ERSConverter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The server started in this JVM from a copy of the shipped home on the eers_test database (as CI
 * makes it): the company factory while it runs, then PING and an admin shutdown.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WCServerTest
{
    static final long WAIT_MS = 120000;
    static Path home;
    static WCServer server;
    static int adminPort, clientPort;

    static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** Copies the home, points "db" at eers_test, converts the registry as the README does and starts the server. */
    @BeforeAll
    static void start() throws Exception
    {
        Path shipped = Path.of("server");
        home = Files.createTempDirectory("eershome");
        try (Stream<Path> files = Files.walk(shipped))
        {
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, home.resolve(shipped.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        Path xml = home.resolve("eers.xml");
        String text = Files.readString(xml, StandardCharsets.UTF_8);
        assertTrue(text.contains("localhost:3306/eers?"));
        Files.writeString(xml, text.replace("localhost:3306/eers?", "127.0.0.1:3306/eers_test?"), StandardCharsets.UTF_8);
        ERSConverter.main(new String[] {"-c", home.toString(), xml.toString(), home.resolve("eers.reg").toString()});
        assertTrue(Files.exists(home.resolve("eers.reg")), "converted registry");

        adminPort = freePort();
        clientPort = freePort();
        String[] args = {"-serverhome", home.toString(), "-adminport", "" + adminPort, "-clientport", "" + clientPort};
        server = new WCServer(false, WCServer.processCommandLine(args), home.toString(), adminPort, 0);
        server.setName("WCServer");
        server.start();
        long end = System.currentTimeMillis() + WAIT_MS;
        while (server.getState_2() != 100001 && server.getState_2() != 100004 && System.currentTimeMillis() < end)
            Thread.sleep(200);
        assertEquals(100001, server.getState_2(), "running state (100004 = error)");
    }

    @AfterAll
    static void stop() throws Exception
    {
        if (server != null && server.isAlive())
        {
            server.shutdown(null);
            server.interrupt();
            server.join(WAIT_MS);
        }
        if (home != null && (server == null || !server.isAlive()))
            try (Stream<Path> files = Files.walk(home))
            {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
    }

    @Test
    @Order(1)
    void companyFactoryGetRegisterUnregister() throws Exception
    {
        WCCompanyFactory f = WCCompanyFactory.instance();
        assertEquals(0, f.get(0).getId());
        assertTrue(f.get(0).isSystem());
        Thread t = new Thread("company test");
        assertSame(f.get(0), f.register(0, t));
        assertSame(f.get(0), f.get(t));
        f.unregister(t);
        assertNull(f.getNull(t));
        assertThrows(WCThreadNotRegisteredException.class, () -> f.get(t));

        int unknown = 987654321;
        assertEquals(1700, assertThrows(WCServerException.class, () -> f.get(unknown)).getResultCode());
        assertEquals(1700, assertThrows(WCServerException.class, () -> f.register(unknown, t)).getResultCode());
        assertNull(f.getNull(t), "a failed register binds nothing");
        assertFalse(f.exists(unknown));
    }

    @Test
    @Order(2)
    void answersPingAndStopsOnAdminShutdown() throws Exception
    {
        try (Socket s = new Socket("127.0.0.1", clientPort))
        {
            s.setSoTimeout((int) WAIT_MS);
            WCMessageOutputStream out = new WCMessageOutputStream(s.getOutputStream());
            byte[] ping = "PING".getBytes(StandardCharsets.US_ASCII);
            out.write(ping, 0, ping.length);
            out.send();
            WCMessageInputStream in = new WCMessageInputStream(s.getInputStream());
            in.receive();
            assertEquals("0", new String(in.getBuffer(), StandardCharsets.US_ASCII));
        }

        WCRemoteProcletCall admin = new WCRemoteProcletCall("127.0.0.1", adminPort);
        admin.setUserid("sa");
        admin.setPassword("test-pw");
        assertEquals(0, admin.invoke(new WCProcletRequest("logon")), "sa logon");
        assertEquals(0, admin.invoke(new WCProcletRequest("shutdown")), "shutdown");
        server.join(WAIT_MS);
        assertFalse(server.isAlive(), "server stopped");
        assertEquals(100002, server.getState_2());
    }
}
