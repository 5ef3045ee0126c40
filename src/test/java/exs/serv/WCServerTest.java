/*
 * Starts one server in this JVM through TestServer, with the copied eers.xml pointing its mail at
 * a small SMTP listener run by this class. The ordered tests then exercise it three ways: by
 * calling server classes directly, by remote calls on the client and admin ports, and by plain SQL
 * on the test database. All tests share the static server, the two ports and the recorded SMTP
 * dialogue. @Order keeps the shutdown test last, because every earlier test needs the running
 * server.
 */
package exs.serv;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import exc.client.GHost;
import exc.client.WCMessageInputStream;
import exc.client.WCMessageOutputStream;
import exc.client.WCProcletRequest;
import exc.client.WCRemoteProcletCall;
import exc.com.GData;
import exc.com.GRow;
import exc.com.WCDate;
import exs.cfg.R;
import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBLoad;
import exs.io.WCIOException;
import exs.io.WCKeyFile;
import exs.io.WCKeyFileFactory;
import exs.io.WCKeyIndex;
import exs.io.WCKeyIndexDef;
import exs.pay.WCBatchReport;
import exs.prefill.WCPrePaidExpense;
import exs.proc.TestUsers;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The server started in this JVM from a copy of the shipped home on the eers_test database (as CI
 * makes it), its mail going to an SMTP server of the test: the company factory while it runs, the
 * mail pass, a company's log, the key file messages, a language of two table lists, the company of
 * a report's prepaid expense, then PING, a restart and an admin shutdown.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WCServerTest
{
    static final long WAIT_MS = TestServer.WAIT_MS;
    static WCServer server;
    static int adminPort, clientPort;
    /**
     * Bound to port 0, so the system picks a free port; its number is known before the server's
     * configuration is written.
     */
    static ServerSocket smtpSocket;
    /** What the SMTP server was told; it refuses every recipient but the admin with 550. */
    static final StringBuffer smtp = new StringBuffer();

    @BeforeAll
    static void start() throws Exception
    {
        // The listener must exist before TestServer.start, because its port is written into
        // MAI_SMTP_PORT of the copied eers.xml before that file is converted and the server reads
        // it; the daemon flag keeps this thread from holding the JVM open.
        smtpSocket = new ServerSocket(0);
        Thread t = new Thread(WCServerTest::serveSmtp, "test SMTP");
        t.setDaemon(true);
        t.start();
        // The edit is a {file, text, replacement} triple applied with plain String.replace, so the
        // text must match the shipped element exactly or the port stays 25. The ports come back as
        // {clientPort, adminPort}.
        int[] ports = TestServer.start("eers.xml", "<number pos=\"MAI_SMTP_PORT\" value=\"25\"/>",
            "<number pos=\"MAI_SMTP_PORT\" value=\"" + smtpSocket.getLocalPort() + "\"/>");
        clientPort = ports[0];
        adminPort = ports[1];
        server = TestServer.server;
    }

    @AfterAll
    static void stop() throws Exception
    {
        // By now test 5 has usually shut the server down, so TestServer.stop only deletes the
        // copied home. Closing the socket afterwards makes accept throw, which ends the serveSmtp
        // loop.
        TestServer.stop();
        smtpSocket.close();
    }

    /**
     * Serves one connection at a time and appends every received line to smtp, so tests can search
     * the whole dialogue, including message bodies.
     */
    static void serveSmtp()
    {
        while (!smtpSocket.isClosed())
            try (Socket s = smtpSocket.accept())
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                OutputStream out = s.getOutputStream();
                out.write("220 test\r\n".getBytes(StandardCharsets.ISO_8859_1));
                boolean data = false;
                for (String line; (line = in.readLine()) != null; )
                {
                    smtp.append(line).append('\n');
                    String reply = data ? (line.equals(".") ? "250 stored" : null)
                        : line.startsWith("RCPT") ? (line.contains("<admin@localhost>") ? "250 ok" : "550 no such user")
                        : line.equals("DATA") ? "354 go" : line.equals("QUIT") ? "221 bye" : "250 ok";
                    // Traced on a note: the "DATA" line sets data true; "Sum" gives a null reply,
                    // so data stays true; ".." also stays true; "." gives "250 stored", which sets
                    // data back to false.
                    data = data ? reply == null : line.equals("DATA");
                    if (reply != null)
                        out.write((reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            catch (IOException e)
            {
                // the connection ended, or stop() closed the server socket
            }
    }

    /**
     * Logs on as sa with test-pw. aLongSaPasswordLogsOnAgain restores that password, so later
     * calls here still succeed.
     */
    static WCRemoteProcletCall admin() throws Exception
    {
        WCRemoteProcletCall admin = new WCRemoteProcletCall("127.0.0.1", adminPort);
        admin.setUserid("sa");
        admin.setPassword("test-pw");
        assertEquals(0, admin.invoke(new WCProcletRequest("logon")), "sa logon");
        return admin;
    }

    /**
     * A snapshot of the live threads whose name starts with ProcletProxy; test 5 unions two
     * snapshots and requires every thread in them to end after shutdown.
     */
    static Set<Thread> proxies()
    {
        Set<Thread> set = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("ProcletProxy"))
                set.add(t);
        return set;
    }

    @Test
    @Order(1)
    void companyFactoryGetRegisterUnregister() throws Exception
    {
        // Company 0 is the system company. register binds a thread and returns the same company
        // object that get(Thread) then finds; after unregister, getNull gives null and get throws.
        WCCompanyFactory f = WCCompanyFactory.instance();
        assertEquals(0, f.get(0).getId());
        assertTrue(f.get(0).isSystem());
        Thread t = new Thread("company test");
        assertSame(f.get(0), f.register(0, t));
        assertSame(f.get(0), f.get(t));
        f.unregister(t);
        assertNull(f.getNull(t));
        assertThrows(WCThreadNotRegisteredException.class, () -> f.get(t));

        // An id expected to be absent from MCCOMP. Both get and register must fail with result
        // code 1700, and the failed register must leave t unbound.
        int unknown = 987654321;
        assertEquals(1700, assertThrows(WCServerException.class, () -> f.get(unknown)).getResultCode());
        assertEquals(1700, assertThrows(WCServerException.class, () -> f.register(unknown, t)).getResultCode());
        assertNull(f.getNull(t), "a failed register binds nothing");
        assertFalse(f.exists(unknown));
    }

    @Test
    @Order(2)
    void noteRefusedWith550GoesToTheAdmin() throws Exception
    {
        // process() runs one mail pass on this thread. The stub refuses the user's example.com
        // address with 550, so the test expects a second RCPT to the admin, a message containing
        // the userid, and no .nte file left in the home's mail folder.
        String userid = TestUsers.register("MF")[0];
        ((WCMailService) server.getService(WCMailService.class)).process();
        // Both Order(2) tests append to the same buffer, so the assertions search with contains
        // rather than comparing whole dialogues.
        String said = smtp.toString();
        assertTrue(said.contains("RCPT TO: <" + userid.toLowerCase() + "@example.com>"), said);
        assertTrue(said.contains("RCPT TO: <admin@localhost>"), said);
        assertTrue(said.contains(userid), said);
        assertEquals(0, TestServer.home.resolve("mail").toFile().list((d, n) -> n.endsWith(".nte")).length, "note sent");
    }

    @Test
    @Order(2)
    void bodyLineOfADotIsSentWhole() throws Exception
    {
        // The body line "." must go out dot-stuffed as ".."; otherwise the stub would take it as
        // the end of the data and the rest of the note would be lost.
        WCMailService.send(new WCMail("admin@localhost", "Totals", "Sum\n.\nend of note", null));
        ((WCMailService) server.getService(WCMailService.class)).process();
        String said = smtp.toString();
        assertTrue(said.contains("Sum\n..\nend of note\n"), said);
    }

    @Test
    @Order(3)
    void logOfANewCompanyIsReadAtOnce() throws Exception
    {
        // The row is inserted behind the server's back while it runs. The proffill call for an
        // unknown user must return 5017, and that call must then already be in company 15's log,
        // read through the admin logrefresh call. The finally block removes the row even when an
        // assertion fails.
        int id = 15;
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + TestServer.DB, "root", "");
            Statement s = c.createStatement())
        {
            s.executeUpdate("INSERT INTO MCCOMP (COMPID, COMPKEY, COMPNAME, STATUS, LOGLEVEL) VALUES (" + id + ", 'NEW', 'New', 'A', 15)");
            try
            {
                GHost h = new GHost("127.0.0.1", clientPort);
                h.setCompanyId(id);
                GRow unknown = new GRow();
                unknown.setText(0, "NOBODY");
                unknown.setText(3, "840");
                assertEquals(5017, h.exec("proffill", unknown), h.getText());
                GRow parm = new GRow();
                parm.setDate(0, WCDate.today());
                parm.setNumber(1, 50);
                parm.setNumber(3, id);
                WCProcletRequest refresh = new WCProcletRequest("logrefresh");
                refresh.add("parm", parm);
                WCRemoteProcletCall admin = admin();
                assertEquals(0, admin.invoke(refresh), admin.getText());
                String log = String.join("\n", ((GRow) admin.getResult()).getArray(0));
                assertTrue(log.contains("<proffill>,<rc=5017>"), log);
            }
            finally
            {
                s.executeUpdate("DELETE FROM MCCOMP WHERE COMPID=" + id);
            }
        }
    }

    @Test
    @Order(4)
    void keyFileErrorsCarryTheirMessages() throws Exception
    {
        // The primary index covers the first four characters, so "KEY1data" and "KEY1more" share a
        // key.
        WCKeyFile f = WCKeyFileFactory.open(TestServer.home.resolve("test.key").toString(), "rw", (byte) 10,
            new WCKeyIndexDef[] {new WCKeyIndexDef(WCKeyIndex.primary, 0, 4)});
        try
        {
            f.write("KEY1data");
            WCIOException e = assertThrows(WCIOException.class, () -> f.write("KEY1more"));
            // A duplicate key must give 1050 and a missing key 1051, each with its message text
            // kept in the exception.
            assertEquals(1050, e.getResultCode());
            assertTrue(e.getMessage().startsWith("Duplicate key"), e.getMessage());
            e = assertThrows(WCIOException.class, () -> f.read("KEY2"));
            assertEquals(1051, e.getResultCode());
            assertTrue(e.getMessage().startsWith("Record not found"), e.getMessage());
        }
        finally
        {
            f.commit();
        }
    }

    @Test
    @Order(4)
    void batchReportWithANameOver128CharactersIsReadBack() throws Exception
    {
        // The report runs with this test thread bound to company 0. The binding is dropped in
        // finally, so later tests that register the same thread start unbound.
        WCCompanyFactory.instance().register(0, Thread.currentThread());
        try
        {
            // The name is 24 + 120 = 144 characters, over 128. The test passes if the file is
            // saved and loaded back without an exception.
            WCBatchReport rpt = new WCBatchReport("Expenses by cost centre " + "x".repeat(120), "txt");
            rpt.saveFile();
            rpt.loadReport();
        }
        finally
        {
            WCCompanyFactory.instance().unregister(Thread.currentThread());
        }
    }

    /** A changed table rebuilds its language from every list of that language, so en_US keeps its base texts. */
    @Test
    @Order(4)
    void changedTableKeepsTheTextsOfTheOtherListsOfItsLanguage() throws Exception
    {
        // Adds a second list for en_US, named "1_en_US" and holding only NLSFORM_EN_US. Updating
        // that table must still give ACT its base text "Active".
        WCLanguageTables langs = WCTableService.getLanguageTables(1);
        GRow tables = new GRow();
        tables.setText(0, "NLSFORM_EN_US");
        // the prefixed list beside en_US, as the TEA product may name them
        langs.langTableLists_.addElement(new WCTableList("1_en_US", tables));
        try
        {
            langs.update(WCTableService.get("NLSFORM_EN_US"));
            assertEquals("Active", langs.getLangText("en_US", "ACT"));
        }
        finally
        {
            // Removes the last element, which is the list added above, so the shared language
            // tables return to their earlier contents.
            langs.langTableLists_.removeElementAt(langs.langTableLists_.size() - 1);
        }
    }

    /** The prepaid air fare of a loaded report is kept under the report's company. */
    @Test
    @Order(4)
    void prepaidExpenseIsKeptUnderTheCompanyOfTheReport() throws Exception
    {
        // The report, EXPPPE, belongs to company 7 while the generating thread is bound to company
        // 0. The PPE row must therefore carry 7 from the form, not the thread's company.
        String userid = TestUsers.register("PP")[0];
        GData form = new GData();
        form.getRow("CLM").setText(0, "EXPPPE");
        form.getRow("CLM").setNumber(WCDBLoad.CLM_COMPID, 7);
        form.getRow("EMP").setText(1, userid);
        form.getRow("EMP").setText(2, "E" + userid);
        GRow air = new GRow();
        air.setText(0, "ATA");
        air.setDate(2, WCDate.today());
        air.setNumber(4, 300);
        form.getRow("EXP").addRow(air);
        WCCompanyFactory.instance().register(0, Thread.currentThread());
        WCDBConnection conn = WCDBConnFactory.getConnection("db");
        try
        {
            new WCPrePaidExpense().generate(conn, form);
            // The change is committed explicitly before the separate JDBC connection below reads
            // PPE.
            conn.conn.commit();
        }
        finally
        {
            WCDBConnFactory.disconnect(conn);
            WCCompanyFactory.instance().unregister(Thread.currentThread());
        }
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + TestServer.DB, "root", "");
            Statement s = c.createStatement())
        {
            java.sql.ResultSet rs = s.executeQuery("SELECT COMPID, STATUS FROM PPE WHERE RPTKEY = 'EXPPPE'");
            assertTrue(rs.next(), "the prepaid row");
            assertEquals(7, rs.getInt(1));
            assertEquals("B", rs.getString(2), "made available");
            // Deletes the row so a second run finds only its own prepaid row.
            s.executeUpdate("DELETE FROM PPE WHERE RPTKEY = 'EXPPPE'");
        }
    }

    @Test
    @Order(4)
    void aLongSaPasswordLogsOnAgain() throws Exception
    {
        // The password is 30 characters. After changesapw, a fresh logon with it must return 0.
        // The finally block writes test-pw back directly, so admin() works in test 5.
        String pw = "an sa password of thirty chars";
        WCProcletRequest change = new WCProcletRequest("changesapw");
        change.add("parm", pw);
        assertEquals(0, admin().invoke(change), "changesapw");
        try
        {
            WCRemoteProcletCall admin = new WCRemoteProcletCall("127.0.0.1", adminPort);
            admin.setUserid("sa");
            admin.setPassword(pw);
            assertEquals(0, admin.invoke(new WCProcletRequest("logon")), admin.getText());
        }
        finally
        {
            new WCSecurityDefImpl().savePassword("test-pw");
        }
    }

    @Test
    @Order(5)
    void answersPingRestartsAndStopsOnAdminShutdown() throws Exception
    {
        try (Socket s = new Socket("127.0.0.1", clientPort))
        {
            // Bounds the wait at 120000 ms, so a missing reply fails the test instead of hanging
            // it.
            s.setSoTimeout((int) WAIT_MS);
            WCMessageOutputStream out = new WCMessageOutputStream(s.getOutputStream());
            byte[] ping = "PING".getBytes(StandardCharsets.US_ASCII);
            out.write(ping, 0, ping.length);
            out.send();
            WCMessageInputStream in = new WCMessageInputStream(s.getInputStream());
            in.receive();
            // A framed "PING" must be answered with the framed text "0".
            assertEquals("0", new String(in.getBuffer(), StandardCharsets.US_ASCII));
        }

        // A restart while a proxy waits on an open connection, then a shutdown: every proxy ends.
        Set<Thread> proxies = proxies();
        // Holding this connection open keeps a proxy waiting on it through the restart. The socket
        // closes when the block ends, before the shutdown.
        try (Socket open = new Socket("127.0.0.1", clientPort))
        {
            assertEquals(0, admin().invoke(new WCProcletRequest("restart")), "restart");
            long end = System.currentTimeMillis() + WAIT_MS;
            while (server.getServerState() != R.RUNNING && System.currentTimeMillis() < end)
                Thread.sleep(200);
            assertEquals(R.RUNNING, server.getServerState(), "running again");
            proxies.addAll(proxies());
        }
        // After the admin shutdown, the server thread must end within WAIT_MS, with its state left
        // at STOPPING.
        assertEquals(0, admin().invoke(new WCProcletRequest("shutdown")), "shutdown");
        server.join(WAIT_MS);
        assertFalse(server.isAlive(), "server stopped");
        assertEquals(R.STOPPING, server.getServerState());
        // All joins share one 30-second deadline. Math.max keeps each wait at least 1 ms, because
        // join(0) would wait forever once the deadline has passed.
        long end = System.currentTimeMillis() + 30000;
        for (Thread t : proxies)
            t.join(Math.max(1, end - System.currentTimeMillis()));
        // Keeps only the threads still alive, so a failure lists exactly the proxies that did not
        // end.
        proxies.removeIf(t -> !t.isAlive());
        assertEquals(Set.of(), proxies, "proxies still running");
    }
}
