package exc.tea;

import static org.junit.jupiter.api.Assertions.*;

import exc.com.GRow;
import exc.com.GUtil;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GEntry;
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
 * routes a report with an expense over its limit to the user its CFO variable names.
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
}
