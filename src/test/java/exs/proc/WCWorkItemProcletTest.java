/*
 * Work item requests through GHost against the test server. start adds a post-audit privilege and
 * group, starts the server, and registers and signs in a submitter and an approver whose sessions
 * the tests share. submit builds a GData form with CLM, EMP and EXP sections and a route to the
 * approver, sends it and returns the form id. waitFor polls a user's work list until the form
 * shows the wanted status. The tests then approve, post-audit, reassign or reject and check the
 * work lists or the database.
 */
package exs.proc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import exc.client.GHost;
import exc.client.WCVector;
import exc.client.WCWorker;
import exc.client.WCZip;
import exc.com.GData;
import exc.com.GRow;
import exc.fe.FeList;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GPanel;
import exc.gx.GTextArea;
import exc.gx.GuiSetup;
import exc.tea.TccAudRsn;
import exs.serv.TestServer;

/**
 * Work item requests through GHost against a test server: a form submitted with an approver is
 * approved (the submit and final approvers of form EXP approve automatically) and loaded into CLM
 * and EXP; a post auditor's reason (TccAudRsn) joins the notes of the archived form; a rejected
 * form shows as rejected in the submitter's work list; a form reassigned by its approver shows in
 * the new approver's work list.
 */
public class WCWorkItemProcletTest
{
    static final String DB = "jdbc:mariadb://127.0.0.1:3306/" + TestServer.DB;
    /**
     * Userids of the submitter and the approver, registered once for all tests.
     */
    static String user, appr;
    /**
     * Signed-in sessions of the submitter and the approver, opened once in start.
     */
    static GHost subHost, apprHost;

    @BeforeAll
    static void start() throws Exception
    {
        // INSERT IGNORE lets a second run pass when the rows already exist.
        try (Connection c = DriverManager.getConnection(DB, "root", ""); Statement s = c.createStatement())
        {
            // a group with the post audit privilege, as the server reads them on starting
            s.executeUpdate("INSERT IGNORE INTO MCPRIV (COMPID, PRIVNAME, TYPE, PARM1) VALUES (0, 'POSTAUDIT', 'ROLE', 'POSTAUDIT')");
            s.executeUpdate("INSERT IGNORE INTO MCGROUP (COMPID, GROUPNAME, PRIVNAME) VALUES (0, 'AUDITORS', 'POSTAUDIT')");
        }
        TestServer.start();
        String[] u = TestUsers.register("SUB"), a = TestUsers.register("APR");
        user = u[0];
        appr = a[0];
        subHost = logon(u);
        apprHost = logon(a);
    }

    @AfterAll
    static void stop() throws Exception
    {
        TestServer.stop();
    }

    static GHost logon(String[] u) throws Exception
    {
        GHost host = TestUsers.host();
        assertEquals(0, host.logon(u[0], u[1]), host.getText());
        return host;
    }

    /**
     * One approver at step 2 on the route. The returned work row must belong to the submitter, and
     * its form id is what the tests track.
     */
    static String submit(String name) throws Exception
    {
        GData gd = new GData();
        GRow clm = gd.setRow("CLM", new GRow());
        clm.setText(4, name);
        // Pairs of (column, value): i=0 sets column 8 to 30, i=2 sets column 10 to 0, and so on.
        // Columns 8, 12 and 15 get 30, the total of the two expenses, 20 + 10.
        double[] amt = {8, 30, 10, 0, 11, 0, 12, 30, 13, 0, 15, 30, 16, 0, 22, 0, 23, 0, 24, 0, 28, 0};
        for (int i = 0; i < amt.length; i += 2)
            clm.setNumber((int)amt[i], amt[i + 1]);
        GRow emp = gd.setRow("EMP", new GRow());
        emp.setText(1, user);
        emp.setText(2, user);
        emp.setText(31, "840");
        emp.setText(39, "PAY");
        emp.setText(40, "DEF");
        emp.setText(41, "100");
        GRow exp = gd.setRow("EXP", new GRow());
        exp.addRow(expense("AIR", 20));
        exp.addRow(expense("HTL", 10));
        GRow desc = new GRow();
        desc.setText(0, name);
        desc.setNumber(1, 0);
        desc.setText(2, "0");
        WCVector route = new WCVector();
        route.addElement(new WCWorker(appr, 2));
        assertEquals(0, subHost.sendRequest(GHost.SUBMIT, "EXP", null, desc, gd.getDataBytes(), route), subHost.getText());
        GRow work = (GRow)subHost.getResult();
        // Compared upper-cased, since the userid is stored upper-cased.
        assertEquals(user, work.getText(FeList.W_EMPID).toUpperCase());
        return work.getText(FeList.W_FORMID);
    }

    /**
     * One expense line: code in column 0, amount in column 4, REIM in column 13 and CASH in column
     * 21.
     */
    static GRow expense(String code, double amount)
    {
        GRow r = new GRow();
        r.setText(0, code);
        r.setNumber(4, amount);
        r.setText(13, "REIM");
        r.setText(21, "CASH");
        return r;
    }

    /** The row of a work list that has the form, waiting up to 30 s for the given status. */
    static GRow waitFor(GHost host, String id, String workId, String status) throws Exception
    {
        GRow found = null;
        // 150 polls 200 ms apart give the 30 s. found is reset on each poll, so a form that has
        // left the list does not count.
        for (int i = 0; i < 150 && (found == null || !found.getText(FeList.W_STATUS).equals(status)); i++)
        {
            Thread.sleep(200);
            assertEquals(0, host.getWorkList(id), host.getText());
            GRow list = (GRow)host.getResult();
            found = null;
            for (int j = 0; j < list.count(); j++)
                if (list.getRow(j).getText(FeList.W_FORMID).equals(workId))
                    found = list.getRow(j);
        }
        assertNotNull(found, workId + " in the work list of " + id);
        assertEquals(status, found.getText(FeList.W_STATUS));
        return found;
    }

    @Test
    void submitApproveComplete() throws Exception
    {
        String workId = submit("Trip to Boston");
        waitFor(apprHost, appr, workId, "ACTV");
        // The approver reads the submitter's form. Its CLM column 0 is the work id, and the two
        // expense lines keep their order.
        assertEquals(0, apprHost.getWorkData(user, workId), apprHost.getText());
        GData gd = new GData();
        gd.setData((byte[])apprHost.getResult());
        assertEquals(workId, gd.getRow("CLM").getText(0));
        assertEquals(2, gd.getRow("EXP").count());
        assertEquals("HTL", gd.getRow("EXP").getRow(1).getText(0));

        // Approving routes the form to completion; the checks that follow expect status L and a
        // total of 30 in CLM, and two EXP rows summing to 30.
        assertEquals(0, apprHost.sendRequest(GHost.APPROVE, null, workId, null, null, null), apprHost.getText());
        waitFor(subHost, user, workId, "COMP");
        try (Connection c = DriverManager.getConnection(DB, "root", ""); Statement s = c.createStatement())
        {
            ResultSet rs = s.executeQuery("SELECT RPTSTATUS, AMTRPT FROM CLM WHERE RPTKEY='" + workId + "'");
            assertTrue(rs.next(), "CLM row");
            assertEquals("L", rs.getString(1));
            assertEquals(30, rs.getDouble(2), 0.001);
            rs = s.executeQuery("SELECT COUNT(*), SUM(AMTEXPUSD) FROM EXP WHERE RPTKEY='" + workId + "'");
            rs.next();
            assertEquals(2, rs.getInt(1));
            assertEquals(30, rs.getDouble(2), 0.001);
        }
    }

    @Test
    void postAuditKeepsTheReason() throws Exception
    {
        String workId = submit("Trip to Salem");
        waitFor(apprHost, appr, workId, "ACTV");
        assertEquals(0, apprHost.sendRequest(GHost.APPROVE, null, workId, null, null, null), apprHost.getText());
        waitFor(subHost, user, workId, "COMP");
        // The auditor is registered after the server started and put into the AUDITORS group over
        // JDBC before signing in.
        String[] a = TestUsers.register("AUD");
        try (Connection c = DriverManager.getConnection(DB, "root", ""); Statement s = c.createStatement())
        {
            // a post auditor: in the group with the privilege
            s.executeUpdate("INSERT INTO MCEMPGROUP (COMPID, USERID, GROUPNAME) VALUES (0, '" + a[0] + "', 'AUDITORS')");
        }
        GHost aud = logon(a);
        // The GUI is set up and given an empty USER row in the shared G.data before the reason
        // panel is built.
        GuiSetup.init();
        G.data.setRow("USER", new GRow());
        TccAudRsn reason = new TccAudRsn();
        GuiSetup.open(reason);
        // On the event thread, writes the reason into each text area of the panel and passes its
        // OK button to onChange.
        GuiSetup.onEdt(() -> {
            GButton ok = null;
            for (Object o : reason.getItems())
                if (o instanceof GTextArea)
                    ((GTextArea) o).setText("Receipts checked");
                else if (o instanceof GButton && ((GButton) o).getText().equals(GPanel.OK))
                    ok = (GButton) o;
            return reason.onChange(100, null, null, ok);
        });
        // as TccSubm sends it after the reason
        assertEquals(0, aud.postAudit(workId, new GData(), reason.getMis()), aud.getText());
        try (Connection c = DriverManager.getConnection(DB, "root", ""); Statement s = c.createStatement())
        {
            ResultSet rs = s.executeQuery("SELECT DATALEN, FORMDATA FROM FRM WHERE RPTKEY='" + workId + "'");
            assertTrue(rs.next(), "the archived form");
            GData gd = new GData();
            // FRM keeps the form zipped, with the unzipped length in DATALEN; the unzipped GData
            // has the notes in its CMT section.
            gd.setData(new WCZip().unzip(rs.getBytes(2), rs.getInt(1)));
            assertEquals(1, gd.getRow("CMT").count(), "one note");
            assertEquals("Receipts checked", gd.getRow("CMT").getRow(0).getText(2));
        }
    }

    @Test
    void reassignMovesTheReportToTheNewApprover() throws Exception
    {
        String[] alt = TestUsers.register("ALT");
        String workId = submit("Trip to Austin");
        waitFor(apprHost, appr, workId, "ACTV");
        // The approver hands the form to the new user, whose work list then shows it as active.
        assertEquals(0, apprHost.reassign(appr, alt[0], workId, null), apprHost.getText());
        waitFor(logon(alt), alt[0], workId, "ACTV");
    }

    @Test
    void submitReject() throws Exception
    {
        String workId = submit("Trip to Denver");
        waitFor(apprHost, appr, workId, "ACTV");
        // A rejected form appears in the submitter's work list as REJC.
        assertEquals(0, apprHost.sendRequest(GHost.REJECT, null, workId, null, null, null), apprHost.getText());
        waitFor(subHost, user, workId, "REJC");
    }
}
