package exs.serv;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;
import java.nio.charset.StandardCharsets;

import exc.client.WCMessageInputStream;
import exc.client.WCMessageOutputStream;
import exc.client.WCProcletRequest;
import exc.client.WCRemoteProcletCall;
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
    static final long WAIT_MS = TestServer.WAIT_MS;
    static WCServer server;
    static int adminPort, clientPort;

    @BeforeAll
    static void start() throws Exception
    {
        int[] ports = TestServer.start();
        clientPort = ports[0];
        adminPort = ports[1];
        server = TestServer.server;
    }

    @AfterAll
    static void stop() throws Exception
    {
        TestServer.stop();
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
