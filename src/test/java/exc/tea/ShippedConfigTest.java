package exc.tea;

import static org.junit.jupiter.api.Assertions.*;

import exc.client.GHost;
import exc.client.WCVector;
import exc.client.WCWorker;
import exc.com.GData;
import exc.com.GRow;
import exc.com.GUtil;
import exc.fe.FeList;
import exc.fe.FeLogon;
import exc.fe.FeProfile;
import exc.fe.FeStartTest;
import exc.gx.G;
import exc.gx.GEntry;
import exc.gx.GPanel;
import exc.gx.GTabs;
import exc.gx.GXItem;
import exc.gx.GXFrame;
import exc.gx.GuiSetup;
import exs.proc.TestUsers;
import exs.serv.TestServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The form on the shipped configuration, as a user signed in to a server from the shipped home has
 * it: rules R0/R1 route a report to the approver of the profile and, with an expense over 100, on
 * to the CFO the shipped data creates; the per diem table has a rate for Boston and one for the
 * rest of the country; the chart of accounts takes a three digit department; the charge-to account
 * screen keeps a new account; with the Accounts box checked (ACCT=TOTAL) the submit page has its
 * Accounts section for a report of cash expenses; a report holding a card charge opens again for a
 * user without cards in the profile; the submit page (TccSub) has whole, labelled Back and Next
 * buttons at its bottom right.
 */
class ShippedConfigTest
{
    static String[] user, appr;

    @BeforeAll
    static void signIn() throws Exception
    {
        FeStartTest.start();
        user = TestUsers.register("SC");
        appr = TestUsers.register("SA");
        GuiSetup.onEdt(() -> new GXFrame(new FeLogon(), true, true));
        FeStartTest.waitFor(() -> G.getObject("exc.fe.FeLogon") != null, "the sign-in screen");
        FeStartTest.signIn(user);
        // a new report, as FeList opens it for its owner
        GUtil.setWho(1);
        GUtil.setAccess(1);
    }

    @AfterAll
    static void stop() throws Exception
    {
        FeStartTest.stop();
    }

    static GRow expense(String code, double amount)
    {
        GRow e = new GRow();
        e.setText(0, code);
        e.setDate(2, exc.com.WCDate.today());
        e.setNumber(3, amount);
        e.setNumber(4, amount);
        e.setText(13, "REIM");
        e.setText(21, "CASH");
        return e;
    }

    /** The route TccSubm takes on opening: the rules run, summed, then getRouting of the profile. */
    static GRow route(GRow profile)
    {
        TccRule.runRules();
        TccRule.sumRules();
        return TccRule.getRouting(profile);
    }

    @Test
    void rulesRouteToTheProfileApproverThenTheCfo() throws Exception
    {
        GRow profile = (GRow) G.data.getRow("USER").copy();
        profile.setText(FeProfile.APPID, appr[0]);
        profile.setText(FeProfile.APPFIRST, "Test");
        profile.setText(FeProfile.APPLAST, "Last" + appr[0]);
        GRow exp = G.data.getRow("EXP");
        exp.deleteAll();
        G.data.getRow("EXC").deleteAll();
        exp.addRow(expense("TXI", 50));
        TccRule.loadRules();
        GRow r = route(profile);
        assertEquals(1, r.count(), "a report goes to the approver of the profile");
        assertEquals(appr[0], r.getRow(0).getText(TccRule.EMPID));
        assertEquals(2, (int) r.getRow(0).getNumber(TccRule.ROLE));

        exp.addRow(expense("HTL", 150));
        r = route(profile);
        assertEquals(2, r.count(), "over 100 on to a second approver");
        assertEquals(appr[0], r.getRow(0).getText(TccRule.EMPID));
        assertEquals("CFO", r.getRow(1).getText(TccRule.EMPID));

        // the route sent as TccSubm sends it: the CFO is a user, so the report reaches it
        GData gd = new GData();
        gd.setRow("CLM", new GRow());
        gd.setRow("EXP", exp);
        WCVector workers = new WCVector();
        for (int i = 0; i < r.count(); i++)
            workers.addElement(new WCWorker(r.getRow(i).getText(TccRule.EMPID), 2));
        GHost h = G.getHost();
        GRow desc = new GRow();
        desc.setText(0, "Routed trip");
        assertEquals(0, h.sendRequest(GHost.SUBMIT, "EXP", null, desc, gd.getDataBytes(), workers), h.getText());
        String workId = ((GRow) h.getResult()).getText(FeList.W_FORMID);
        GHost ap = new GHost("127.0.0.1", TestServer.clientPort);
        ap.setCompanyId(0);
        assertEquals(0, ap.logon(appr[0], appr[1]), ap.getText());
        int rc = -1;
        for (int i = 0; i < 100 && (rc = ap.sendRequest(GHost.APPROVE, null, workId, null, null, null)) != 0; i++)
            Thread.sleep(200);
        assertEquals(0, rc, ap.getText());
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + TestServer.DB, "root", ""))
        {
            ResultSet rs = c.createStatement().executeQuery(
                "SELECT ACTION FROM WKR WHERE ACTORID='CFO' AND RPTKEY='" + workId + "'");
            assertTrue(rs.next(), "a request of the CFO");
            assertEquals("ACTV", rs.getString(1), "the CFO's turn once the approver approved");
        }
    }

    @Test
    void accountsSectionOfCashExpenses() throws Exception
    {
        // a new report as TeaStart starts it, then the Accounts box (GENCHG) checked
        G.data.setRow("PROFILE", (GRow) G.data.getRow("USER").copy());
        G.data.setRow("CLM", new GRow());
        G.data.setRow("EXP", new GRow()).addRow(expense("TXI", 50));
        TccBase.onStartEx();
        Tea.genChanged("GENCHG", true);
        ((TeaSum) G.createObject("exc.tea.TeaSum")).calcTotalExpense();
        // as TccSub asks each section
        String[] sa = new String[3];
        assertTrue(G.createObject("exc.tea.TccAcctPA").onChange(1000, "SUB", null, sa), "a section");
        assertEquals("P", sa[0], "a tab");
    }

    @Test
    void cardChargeReportOpensAgain() throws Exception
    {
        // a saved report with a charge applied on the card page (payment CARD), opened as TeaStart
        // starts it
        G.data.setRow("PROFILE", (GRow) G.data.getRow("USER").copy());
        G.data.setRow("CLM", new GRow());
        GRow card = expense("HTL", 120);
        card.setText(15, "CARD1");
        card.setText(21, "CARD");
        G.data.setRow("EXP", new GRow()).addRow(card);
        TccBase.onStartEx();
        assertEquals("CARD", card.getText(20), "the payment text of CARD");
    }

    @Test
    void perDiemRatesOfTheShippedTable() throws Exception
    {
        TccPDMon pd = new TccPDMon();
        pd.load(G.data.getRow("USER"));
        String m = pd.getPerDiemMap("MLS");
        assertEquals("M", m, "meals are the per diem expense");
        Object[] boston = pd.getPerDiemLoc("840", "MA", "Boston", m), chicago = pd.getPerDiemLoc("840", "IL", "Chicago", m);
        assertEquals("840", boston[1], "in dollars");
        assertEquals(60, ((double[][]) boston[2])[0][2], 1e-9, "Boston's rate");
        assertEquals(40, ((double[][]) chicago[2])[0][2], 1e-9, "the country's rate");
    }

    @Test
    void chartOfAccountsTakesAThreeDigitDepartment() throws Exception
    {
        // as TeaAccount and TccSubm send acctcheck: the employee, then the accounts
        GRow gr = new GRow(), accts = new GRow(), good = new GRow(), bad = new GRow();
        gr.addRow(G.data.getRow("EMP"));
        good.setText(1, "Sales");
        good.setText(2, "123");
        good.setText(22, "DEF");
        bad.setText(1, "Travel");
        bad.setText(2, "1234");
        bad.setText(22, "DEF");
        accts.addRow(good);
        gr.addRow(accts);
        GHost h = G.getHost();
        assertEquals(0, h.exec("acctcheck", gr), h.getText());
        accts.addRow(bad);
        assertEquals(5001, h.exec("acctcheck", gr), "a bad account");
        assertEquals(1, (int) ((GRow) h.getResult()).getRow(0).getNumber(1), "the index of the bad account");
    }

    @Test
    void accountScreenKeepsANewAccount() throws Exception
    {
        // popped as TccAcctPA pops it, a department typed, then Enter
        GPanel host = new GPanel(false);
        host.setSize(600, 400);
        GuiSetup.open(host);
        TeaAccount p = (TeaAccount) G.createObject("exc.tea.TeaAccount");
        Thread t = new Thread(() -> host.pop(p));
        t.start();
        FeStartTest.waitFor(() -> p.isStarted() && p.getPanel().isShowing(), "the account screen");
        GuiSetup.onEdt(() -> {
            String[] typed = {"Sales", "123"};
            int k = 0;
            for (Object o : p.getItems())
                if (o instanceof GEntry && k < typed.length)
                    ((GEntry) o).setText(typed[k++]);
            return p.onChange(100, null, null, null);
        });
        assertEquals(1, TeaAccount.getList().count(), "Enter adds the account to the list");
        assertEquals("Sales", ((GRow) TeaAccount.getList().getObject(0)).getText(1));
        GuiSetup.onEdt(() -> {
            p.close(GPanel.CANCEL);
            return null;
        });
        t.join(5000);
    }

    /** The submit page's Back and Next (TccSubButs) lie whole in their panel, inside its tabs. */
    @Test
    void submitPageBackAndNext() throws Exception
    {
        // a named new report with an expense, its form opened and moved on to the submit page
        G.data.setRow("CLM", new GRow()).setText(3, "Boston trip");
        G.data.getRow("CLM").setText(4, "Visit");
        G.data.setRow("EXP", new GRow()).addRow(expense("TXI", 50));
        TeaStart form = new TeaStart();
        GuiSetup.open(form);
        for (int i = 0; i < 3; i++) // Next from General past Expenses and Exceptions
            GuiSetup.onEdt(() -> form.onChange(200));
        TccSub sub = (TccSub) G.getObject("exc.tea.TccSub");
        GXItem[] it = new GXItem[2];
        for (Object o : sub.getItems())
            if (o instanceof TccSubButs || o instanceof GTabs) it[o instanceof GTabs ? 1 : 0] = (GXItem) o;
        TccSubButs bb = (TccSubButs) it[0];
        GuiSetup.onEdt(() -> {
            form.closeFrame();
            return null;
        });
        assertTrue(bb.isVisible(), "the submit page shown");
        assertEquals("Back", bb.fBack.getText());
        assertEquals("Next", bb.fNext.getText());
        assertTrue(bb.fNext.x + bb.fNext.cx <= bb.cx && bb.fNext.y + bb.fNext.cy <= bb.cy, "Next whole in its panel");
        assertTrue(bb.y + bb.cy < it[1].y + it[1].cy, "above the bottom edge of the tabs");
    }
}
