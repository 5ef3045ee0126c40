package exc.tea;

import static org.junit.jupiter.api.Assertions.*;

import exc.com.GRow;
import exc.com.GUtil;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GEntry;
import exc.gx.GList;
import exc.gx.GPanel;
import exc.gx.GTextArea;
import exc.gx.GuiSetup;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Panels and rules the form creates by name: the default name panel (TeaName) keeps the name and
 * purpose of a new report; the post-audit reason (TccAudRsn) is taken with Ok pressed where the
 * Required bubble of an empty reason lay; rule R1 of the shipped configuration (AMOUNT, "RA/CFO")
 * routes a report with an expense over its limit to the user its CFO variable names; its exception
 * shows in the review box of a new expense and on the exceptions page; a blank optional text is no
 * error.
 */
class TeaPanelsTest
{
    @BeforeAll
    static void init() throws Exception
    {
        GuiSetup.init();
        GuiSetup.loadLanguage();
        GuiSetup.loadVars(FormSetup.TABLES, "CTYID=840", "PCUR=USD",
            "S:RULE.R1=R1~AMOUNT~W~E^E1~RA/CFO~Amount^&1 over &4", "D:RULE.R1:5=100", "S:CFO=CFOBOB^Bob Cfo");
        G.exr.clear();
        G.exr.load();
        G.exr.setPCur();
        GUtil.setWho(1);
    }

    @Test
    void nameIsKept() throws Exception
    {
        G.data.setRow("CLM", new GRow());
        GPanel p = G.createObject("exc.tea.TeaName");
        assertNotNull(p, "the default NAME_CLASS");
        GuiSetup.open(p);
        GuiSetup.onEdt(() -> {
            GButton ok = null;
            int k = 0;
            for (Object o : p.getItems())
                if (o instanceof GEntry)
                    ((GEntry) o).setText(k++ == 0 ? "Boston trip" : "Sales visit");
                else if (o instanceof GButton && ((GButton) o).getText().equals(GPanel.OK))
                    ok = (GButton) o;
            return p.onChange(100, null, null, ok);
        });
        assertEquals("Boston trip", G.data.getRow("CLM").getText(3));
        assertEquals("Sales visit", G.data.getRow("CLM").getText(4));
    }

    @Test
    void requiredBubbleLetsOkThrough() throws Exception
    {
        G.data.setRow("USER", new GRow());
        TccAudRsn p = new TccAudRsn();
        GuiSetup.open(p);
        Object[] it = GuiSetup.onEdt(() -> {
            Object[] r = new Object[2];
            for (Object o : p.getItems())
                if (o instanceof GTextArea)
                    r[0] = o;
                else if (o instanceof GButton && ((GButton) o).getText().equals(GPanel.OK))
                    r[1] = o;
            return r;
        });
        GButton ok = (GButton) it[1];
        int x = ok.x + 10, y = ok.y + 5;
        GuiSetup.onEdt(() -> p.onChange(100, null, null, ok));
        Component fly = GuiSetup.onEdt(() -> {
            for (Component c : p.getPanel().getComponents())
                if (c.getClass().getSimpleName().equals("GXFly") && c.isVisible() && c.getBounds().contains(x, y))
                    return c;
            return null;
        });
        assertNotNull(fly, "the Required bubble of an empty reason lies on Ok");
        // the reason given, Ok is pressed through the bubble, which goes; Ok is released
        GuiSetup.onEdt(() -> {
            ((GTextArea) it[0]).setText("Receipts checked");
            long t = System.currentTimeMillis();
            fly.dispatchEvent(new MouseEvent(fly, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK,
                x - fly.getX(), y - fly.getY(), 1, false, MouseEvent.BUTTON1));
            p.getPanel().dispatchEvent(new MouseEvent(p.getPanel(), MouseEvent.MOUSE_RELEASED, t, 0, x, y, 1, false,
                MouseEvent.BUTTON1));
            return null;
        });
        assertEquals(1, p.getMis().count(), "Ok took the reason");
        assertEquals("Receipts checked", p.getMis().getRow(0).getText(2));
    }

    @Test
    void ruleRoutesToItsApprover()
    {
        GRow exp = new GRow(), e = new GRow();
        e.setText(0, "AIR");
        e.setDate(2, exc.com.WCDate.today());
        e.setNumber(3, 150);
        e.setRow(44, new GRow());
        exp.addRow(e);
        G.data.setRow("EXP", exp);
        G.data.setRow("EXC", new GRow());
        TccRule.loadRules();
        TccRule.runRules();
        TccRule.sumRules();
        GRow route = TccRule.getRouting(new GRow());
        assertEquals(1, route.count(), "one approver");
        assertEquals("CFOBOB", route.getRow(0).getText(TccRule.EMPID));
        assertEquals("Bob Cfo", route.getRow(0).getText(TccRule.FIRST));
        assertEquals(2, (int) route.getRow(0).getNumber(TccRule.ROLE));

        e.setNumber(3, 80);
        TccRule.runRules();
        TccRule.sumRules();
        assertEquals(0, TccRule.getRouting(new GRow()).count(), "under the limit");
    }

    /** An expense over the limit of R1 (an exception for the employee), as the form holds it. */
    static GRow expenseOverLimit()
    {
        GRow exp = new GRow(), e = new GRow();
        e.setText(0, "AIR");
        e.setText(1, "Airfare");
        e.setDate(2, exc.com.WCDate.today());
        e.setNumber(3, 150);
        exp.addRow(e);
        G.data.setRow("EXP", exp);
        G.data.setRow("EXC", new GRow());
        return e;
    }

    @Test
    void reviewShowsTheException() throws Exception
    {
        GRow e = expenseOverLimit();
        TccRule.loadRules();
        TccRule.runRules();
        GRow gre = e.getRow(44);
        assertEquals(1, gre.count());
        gre.getRow(0).setObject(7, e);
        // as TccExpense.popRev pops it for a new expense
        GPanel form = new GPanel(false);
        form.setSize(700, 400);
        GuiSetup.open(form);
        TccExcBase tx = (TccExcBase) G.createObject("exc.tea.TccExcBase");
        tx.setSize(630, 155);
        tx.setData(gre);
        Thread t = new Thread(() -> form.pop(tx, "Review exceptions"));
        t.start();
        GuiSetup.waitFor(() -> tx.getPanel() != null && tx.getPanel().isShowing(), "the review");
        TccExcPBase rule = null;
        GButton ok = null, policy = null;
        for (Object o : tx.getItems())
            if (o instanceof TccExcPBase)
                rule = (TccExcPBase) o;
            else if (o instanceof GButton)
                if (((GButton) o).getText().equals(GPanel.OK))
                    ok = (GButton) o;
                else if (((GButton) o).getText().startsWith(G.gs("POL")))
                    policy = (GButton) o;
        assertEquals("Amount", rule.fCat.getText(), "the rule's label");
        assertEquals("Airfare over 100.00", rule.fText.getText());
        assertTrue(ok.x >= policy.x + policy.cx && ok.x + ok.cx <= tx.cx, "Ok right of Policy, in the box");
        GuiSetup.click(tx.getPanel(), ok.x + 5, ok.y + 5, 1);
        t.join(5000);
        assertEquals(GPanel.OK, form.getClose());
    }

    /** A blank answer to an optional text (E2) fails the check of all items only as a note, not an error. */
    @Test
    void blankOptionalTextIsNoError()
    {
        TccRule rule = new TccRule();
        rule.disid = '2';
        TccExcPStd p = new TccExcPStd();
        assertFalse(p.onCheckEx(rule, new GRow(), true));
        assertFalse(p.isError());
    }

    /** The form as far as the exceptions page needs it: a status line that shows nothing. */
    static class NoStatus extends TeaStart
    {
        public void setStatus(String s)
        {
        }
    }

    /** The exceptions page, loaded as the form starts, lists the exception of a later expense. */
    @Test
    void exceptionsPageShowsLaterExpenses() throws Exception
    {
        G.data.setRow("EXP", new GRow());
        G.data.setRow("EXC", new GRow());
        TccRule.loadRules();
        TccRule.runRules(); // a new report: no expense, no exception
        // the status line, made without running the form's constructor
        java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        G.registerObject("exc.tea.TeaStart", (GPanel) ((sun.misc.Unsafe) f.get(null)).allocateInstance(NoStatus.class));
        TccExcBase page = (TccExcBase) G.createObject("exc.tea.TccExceptS");
        page.onChange(1000, null, null, new String[2]); // as TeaStart loads its pages
        expenseOverLimit();
        page.setSize(600, 400);
        GuiSetup.open(page);
        GList list = null;
        for (Object o : page.getItems())
            if (o instanceof GList) list = (GList) o;
        assertEquals(1, list.count());
        assertNotNull(list.getObject(0), "the exception, not the line of no exceptions");
    }

    /** The profile's cars page (TeaMCars, from the Type button) lists the cars of each opening. */
    @Test
    void profileCarsOfEachOpening() throws Exception
    {
        GPanel page = G.createObject("exc.tea.TeaProfile");
        for (String plate : new String[] {"ABC123", "XYZ789"})
        {
            GRow data = new GRow(), car = new GRow();
            car.setText(TeaCarMon.CAR_PLATE, plate);
            exc.fe.FeProfile.getPart(data, exc.fe.FeProfile.APPCOM).getRow("CARS").addRow(car);
            exc.fe.FeProfile.getPart(data, 1).setText(TeaProfile.ALLFORMS_CAR_IND, GPanel.YES);
            new exc.fe.FeProfile().setData(data); // as the profile opens: a new data row
            page.onChange(1000, new int[3], null, null);
            if (!page.isStarted()) GuiSetup.open(page);
            Thread t = new Thread(() -> page.onChange(301, null, null, null));
            t.start();
            GuiSetup.waitFor(() -> TccExpenseTest.dialog(G.gs("MCR")) != null, "the cars");
            GList list = GuiSetup.onEdt(() -> {
                for (java.awt.Component k : ((java.awt.Container) TccExpenseTest.dialog(G.gs("MCR")).getComponent(0)).getComponents())
                    if (k instanceof exc.gx.GXPanelCanvas)
                        for (Object o : ((exc.gx.GXPanelCanvas) k).control_.getItems())
                            if (o instanceof GList) return (GList) o;
                return null;
            });
            String shown = GuiSetup.onEdt(() -> ((GRow) list.getObject(0)).getText(TeaCarMon.CAR_PLATE));
            GuiSetup.onEdt(() -> {
                TccExpenseTest.dialog(G.gs("MCR")).close(GPanel.CANCEL);
                return null;
            });
            t.join(5000);
            GuiSetup.waitFor(() -> TccExpenseTest.dialog(G.gs("MCR")) == null, "the cars closed");
            assertEquals(plate, shown);
        }
    }
}
