/*
 * Drives client panels by name against the test server, on a client that FeStartTest starts once
 * for the class and stops after it. Each test creates a panel with G.createObject, opens it, fills
 * its entries on the event thread and starts the panel's action through onChange with a message
 * number. Actions that show a modal box run on a separate thread while popped() finds the box and
 * changeAndCloseBox closes it. Results are checked through the server: the mail folder, a fresh
 * GHost sign-in, or profile and preparer requests. The tests run in order because user is replaced
 * along the way and later tests use the host signed in earlier.
 */
package exc.fe;

import static org.junit.jupiter.api.Assertions.*;

import exc.client.GHost;
import exc.client.WCVector;
import exc.client.WCWorker;
import exc.com.GData;
import exc.com.GRow;
import exc.gx.G;
import exc.gx.GEntry;
import exc.gx.GList;
import exc.gx.GPanel;
import exc.gx.GText;
import exc.gx.GXPop;
import exc.gx.GuiSetup;
import exs.proc.TestUsers;
import exs.serv.TestServer;

import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The panels the client creates by name, on a client started as FeStartTest starts it: About shows
 * the signed-in user; sign-in help (FeHelp) sends the id-and-password note; the password change
 * (FePref4) changes an expired password before any sign-in; the archive search (FeArq) returns a
 * submitted and approved report; the preparers options page (TccPref) names a preparer, who then
 * lists the user; the smart list editor of Edit > Lists (FeSLEntry in FeSLEdit) adds an entry that
 * is saved with the profile.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FePanelsTest
{
    /**
     * Holds the current test user's id and password. The help test has the first user's password
     * mailed, so the archive test registers a new user, and the later tests use that one.
     */
    static String[] user;

    @BeforeAll
    static void start() throws Exception
    {
        FeStartTest.start();
        user = TestUsers.register("PN");
    }

    @AfterAll
    static void stop() throws Exception
    {
        FeStartTest.stop();
    }

    /** The entries of p, in the order it adds them. */
    static GEntry[] entries(GPanel p)
    {
        List<GEntry> l = new ArrayList<>();
        // getItems can hold items of other kinds, so only the GEntry items are kept, in order, and
        // the tests pick entries by index.
        for (Object o : p.getItems())
            if (o instanceof GEntry)
                l.add((GEntry) o);
        return l.toArray(new GEntry[0]);
    }

    /**
     * Runs p.onChange(msg) off the event thread (its message boxes are modal), closes the box it
     * shows and returns the box's text.
     */
    static String changeAndCloseBox(GPanel p, int msg) throws Exception
    {
        // onChange blocks until its modal box closes, so it cannot run on the event thread that
        // the test uses to close the box.
        Thread t = new Thread(() -> p.onChange(msg));
        t.start();
        GPanel box = popped(GPanel.class);
        // The text is collected and the box closed in one event-thread step, so the text is read
        // before the box goes away.
        String text = GuiSetup.onEdt(() -> {
            StringBuilder sb = new StringBuilder();
            for (Object o : box.getItems())
                if (o instanceof GText)
                    sb.append(((GText) o).getText());
            box.close(GPanel.OK);
            return sb.toString();
        });
        // Waits up to ten seconds for onChange to return once its box is closed.
        t.join(10000);
        assertFalse(t.isAlive(), "onChange returned");
        return text;
    }

    /** The started panel of a shown dialog (GXPop) that is a c, once there is one. */
    static GPanel popped(Class<?> c) throws Exception
    {
        // pop_ is private to GXPop, so reflection reads which panel each dialog shows.
        Field f = GXPop.class.getDeclaredField("pop_");
        f.setAccessible(true);
        GPanel[] box = new GPanel[1];
        FeStartTest.waitFor(() -> {
            // Every showing GXPop is checked, and the wait ends only when its panel is of class c
            // and started.
            for (Window w : Window.getWindows())
                if (w instanceof GXPop && w.isShowing())
                    try
                    {
                        box[0] = (GPanel) f.get(w);
                        if (c.isInstance(box[0]) && box[0].isStarted())
                            return true;
                    }
                    catch (IllegalAccessException e)
                    {
                        throw new IllegalStateException(e);
                    }
            return false;
        }, "a " + c.getSimpleName() + " shown");
        return box[0];
    }

    @Test
    @Order(1)
    void helpSendsIdAndPassword() throws Exception
    {
        // Notes are written to the mail folder under the test server's home.
        Path mail = TestServer.home.resolve("mail");
        GPanel help = G.createObject("exc.fe.FeHelp");
        GuiSetup.open(help);
        GuiSetup.onEdt(() -> {
            // Entry 0 takes the user id. Message 100 sends the request, and its box must say the
            // note was sent.
            entries(help)[0].setText(user[0]);
            return null;
        });
        assertTrue(changeAndCloseBox(help, 100).contains("sent"));
        // The note may be written after onChange returns, so the folder is polled until one file
        // holds both the marker and the user id. A read error counts as not yet.
        FeStartTest.waitFor(() -> {
            try (Stream<Path> notes = Files.list(mail))
            {
                for (Path n : (Iterable<Path>) notes.filter(Files::isRegularFile)::iterator)
                {
                    // NUL characters are removed before the search, so the marker and the id still
                    // match if the file holds NULs between characters.
                    String s = new String(Files.readAllBytes(n), StandardCharsets.ISO_8859_1).replace("\0", "");
                    if (s.contains("SENDIDPW") && s.contains(user[0]))
                        return true;
                }
                return false;
            }
            catch (java.io.IOException e)
            {
                return false;
            }
        }, "the SENDIDPW note in mail/");
    }

    @Test
    @Order(2)
    void expiredPasswordChanges() throws Exception
    {
        String[] u = TestUsers.register("PX");
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + TestServer.DB, "root", ""))
        {
            // Backdating the user's entry date makes the next logon answer 1123 instead of 0.
            c.createStatement().executeUpdate("UPDATE USR SET ENTRYDATE='2000-01-01' WHERE USERID='" + u[0] + "'");
        }
        assertEquals(1123, new GHost("127.0.0.1", TestServer.clientPort).logon(u[0], u[1]));
        // As FeLogon leaves it on 1123: the user id typed, the host without credentials.
        FeLogon.user_ = u[0];
        GPanel pw = G.createObject("exc.fe.FePref4");
        GuiSetup.open(pw);
        GuiSetup.onEdt(() -> {
            GEntry[] e = entries(pw);
            // The entries take the old password, then the new one twice.
            e[0].setText(u[1]);
            e[1].setText("NEWPW123");
            e[2].setText("NEWPW123");
            return null;
        });
        assertTrue(changeAndCloseBox(pw, 100).contains("changed"));
        GHost h = new GHost("127.0.0.1", TestServer.clientPort);
        // A fresh host with company 0 signs in with the new password, which shows the server
        // stored the change.
        h.setCompanyId(0);
        assertEquals(0, h.logon(u[0], "NEWPW123"), h.getText());
    }

    @Test
    @Order(3)
    void archiveSearchReturnsSubmittedReport() throws Exception
    {
        // sign-in help gave the first user a new password: a user of its own signs in here
        user = TestUsers.register("PS");
        // appr is the only approver on the route built below, and it signs in on a host of its
        // own.
        String[] appr = TestUsers.register("PA");
        GHost sub = G.getHost(), ap = new GHost("127.0.0.1", TestServer.clientPort);
        sub.setCompanyId(0);
        ap.setCompanyId(0);
        assertEquals(0, sub.logon(user[0], user[1]), sub.getText());
        assertEquals(0, ap.logon(appr[0], appr[1]), ap.getText());
        GData gd = new GData();
        GRow clm = gd.setRow("CLM", new GRow()), emp = gd.setRow("EMP", new GRow()), exp = gd.setRow("EXP", new GRow());
        clm.setText(3, "Archived trip");
        // the totals and employee fields the load of a completed report reads (as WCWorkItemProcletTest)
        double[] amt = {8, 20, 10, 0, 11, 0, 12, 20, 13, 0, 15, 20, 16, 0, 22, 0, 23, 0, 24, 0, 28, 0};
        for (int i = 0; i < amt.length; i += 2)
            clm.setNumber((int) amt[i], amt[i + 1]);
        String[] ef = {"1", user[0], "2", user[0], "31", "840", "39", "PAY", "40", "DEF", "41", "100"};
        for (int i = 0; i < ef.length; i += 2)
            emp.setText(Integer.parseInt(ef[i]), ef[i + 1]);
        GRow e = new GRow();
        e.setText(0, "AIR");
        e.setNumber(4, 20);
        e.setText(13, "REIM");
        e.setText(21, "CASH");
        exp.addRow(e);
        GRow desc = new GRow();
        desc.setText(0, "Archived trip");
        WCVector route = new WCVector();
        route.addElement(new WCWorker(appr[0], 2));
        // SUBMIT returns the new report's row, and its W_FORMID is the work id used to approve the
        // report and to fetch it from the archive.
        assertEquals(0, sub.sendRequest(GHost.SUBMIT, "EXP", null, desc, gd.getDataBytes(), route), sub.getText());
        String workId = ((GRow) sub.getResult()).getText(FeList.W_FORMID);
        GRow key = new GRow();
        key.setText(0, workId);
        // APPROVE is retried up to 100 times at 200 ms, about 20 seconds, and archget up to 150
        // times, about 30 seconds, each until it returns 0.
        for (int i = 0; i < 100 && ap.sendRequest(GHost.APPROVE, null, workId, null, null, null) != 0; i++)
            Thread.sleep(200);
        for (int i = 0; i < 150 && sub.exec("archget", key) != 0; i++)
            Thread.sleep(200);

        GPanel arq = G.createObject("exc.fe.FeArq");
        GuiSetup.open(arq);
        GRow[] rows = new GRow[1];
        // Entry 0 takes the work id and message 100 runs the search. onChange(1000, rows, ...)
        // then returns the found rows in rows[0].
        GuiSetup.onEdt(() -> {
            entries(arq)[0].setText(workId);
            arq.onChange(100);
            return arq.onChange(1000, rows, null, null);
        });
        assertEquals(1, rows[0].count(), "the report found");
        GRow w = rows[0].getRow(0);
        assertEquals(workId, w.getText(FeList.W_FORMID));
        assertEquals("ARCH", w.getText(FeList.W_STATUS));
        // W_CUSTOM holds a nested row whose WC_NAME is the description given at submit.
        assertEquals("Archived trip", w.getRow(FeList.W_CUSTOM).getText(FeList.WC_NAME));
    }

    @Test
    @Order(4)
    void aboutShowsUser() throws Exception
    {
        // Fetches the profile of the user signed in by the archive test and stores it in G.data as
        // USER, which FeAbout shows.
        assertEquals(0, G.getHost().getProfile(user[0]), G.getHost().getText());
        G.data.setRow("USER", (GRow) G.getHost().getResult());
        GPanel about = G.createObject("exc.fe.FeAbout");
        GuiSetup.open(about);
        String text = GuiSetup.onEdt(() -> {
            StringBuilder sb = new StringBuilder();
            for (Object o : about.getItems())
                if (o instanceof GText)
                    sb.append(((GText) o).getText()).append('|');
            return sb.toString();
        });
        // Each text item is followed by '|', so a match cannot run across two items. The text must
        // hold "Last" followed by the user id, plus the Java text.
        assertTrue(text.contains("Last" + user[0]) && text.contains("Java "), text);
    }

    @Test
    @Order(5)
    void preparerListsUserNamedOnOptionsPage() throws Exception
    {
        String[] prep = TestUsers.register("PR");
        GPanel page = G.createObject("exc.tea.TccPref");
        GuiSetup.open(page);
        // as FeAppName leaves its row after a pick from the directory
        FeAppName pick = new FeAppName();
        // Instead of a pick from the directory, the test sets an FeAppName holding the preparer's
        // id in EMPID into the page's private appPan_ field, and message 510 with OK then acts on
        // it.
        pick.getName().setText(FeAppName.EMPID, prep[0]);
        Field f = page.getClass().getDeclaredField("appPan_");
        f.setAccessible(true);
        f.set(page, pick);
        GuiSetup.onEdt(() -> page.onChange(510, GPanel.OK, null, null));
        GHost h = new GHost("127.0.0.1", TestServer.clientPort);
        h.setCompanyId(0);
        assertEquals(0, h.logon(prep[0], prep[1]), h.getText());
        // The preparer signs in, and getPrep lists the users they prepare for. The first entry of
        // row 1 must be the current user, with P in column 4.
        assertEquals(0, h.getPrep("XXX"), h.getText());
        GRow preparee = ((GRow) h.getResult()).getRow(1).getRow(0);
        assertTrue(preparee.getText(0).equalsIgnoreCase(user[0]), preparee.getText(0));
        assertEquals("P", preparee.getText(4), "prepare for (not submit for)");

        f = page.getClass().getDeclaredField("lst");
        f.setAccessible(true);
        GList lst = (GList) f.get(page);
        GuiSetup.onEdt(() -> {
            // Selecting the first listed row and sending message 200 deletes the preparer, after
            // which that preparer's list is empty.
            lst.select(0);
            return page.onChange(200);
        });
        assertEquals(0, h.getPrep("XXX"), h.getText());
        assertEquals(0, ((GRow) h.getResult()).getRow(1).count(), "deleted");
    }

    @Test
    @Order(6)
    void smartListEntrySavedWithProfile() throws Exception
    {
        // loadVars defines the HOTELS list, which the list editor then offers.
        GuiSetup.loadVars("LIST.HOTELS=HOTELS~Y^A^FeSLEntry^Hotels~Y^30~V");
        GHost host = G.getHost();
        assertEquals(0, host.getProfile(user[0]), host.getText());
        GRow prof = (GRow) host.getResult();
        G.loadLists(prof);
        // The profile is loaded into G.loadLists and FeSLEdit before the panel is created, so the
        // editor starts with this user's lists.
        FeSLEdit.setData(prof);
        GPanel lists = G.createObject("exc.fe.FeSLEdit");
        GuiSetup.open(lists);
        // Message 500 blocks until its entry dialog closes, so it runs on its own thread while
        // popped waits for the FeSLEntry panel.
        Thread t = new Thread(() -> lists.onChange(500));
        t.start();
        GPanel entry = popped(FeSLEntry.class);
        GuiSetup.onEdt(() -> {
            entries(entry)[0].setText("Harbor Inn");
            // Entry 0 takes the hotel name, and message 100 confirms it, which lets the
            // message-500 thread return.
            return entry.onChange(100);
        });
        t.join(10000);
        // Message 600 saves the lists, and its box must report the profile updated.
        assertTrue(changeAndCloseBox(lists, 600).contains("updated"));
        assertEquals(0, host.getProfile(user[0]), host.getText());
        // Part 2 of the profile, read again from the server, holds the lists. The new hotel is the
        // first row of HOTELS, with its name in column 1 and today's date in column 0.
        GRow hotels = FeProfile.getPart((GRow) host.getResult(), 2).getRow("HOTELS");
        assertEquals("Harbor Inn", hotels.getRow(0).getText(1));
        assertEquals(G.today(), hotels.getRow(0).getDate(0), "dated today");
    }
}
