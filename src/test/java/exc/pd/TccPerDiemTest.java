/*
 * Tests the per diem checks against the trips in G.data's PDLOC row and the expenses in its EXP
 * row. setUp runs before every test: it configures MEALS as the per diem expense with code M,
 * empties both rows and turns per diem on. The trip and expense helpers append rows that the
 * checks then read. Two tests start pop on a worker thread through popTrip, fill its panel on the
 * event thread, and then join that thread. FormSetup supplies the started form and its Boston rate
 * of 50.
 */
package exc.pd;

import static org.junit.jupiter.api.Assertions.*;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.com.WCDate;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GCombo;
import exc.gx.GDate;
import exc.gx.GNumber;
import exc.gx.GPanel;
import exc.gx.GXPop;
import exc.gx.GuiSetup;
import exc.tea.FormSetup;
import exc.tea.TccExpense;
import exc.tea.TccSpread;

import java.awt.Window;
import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Per diem on a small claim: a trip entered on the expense page writes its per diem expenses, the
 * trip (location) rules, the excess over the rates and which codes ask for receipts.
 */
class TccPerDiemTest
{
    /**
     * These are WCDate day values, so adding whole numbers gives later days: MAR12 + 2 is March
     * 14, and MAR12 + 3 is March 15.
     */
    static final double MAR10 = WCDate.getDate(2026, 3, 10), MAR12 = WCDate.getDate(2026, 3, 12);

    @BeforeEach
    void setUp()
    {
        GuiSetup.init();
        // PDTYPE=type~expense^per diem code: MEALS is the per diem expense
        GuiSetup.loadVars("PDTYPE=US~MEALS^M");
        // G.data is static and outlives each test, so both rows are cleared to keep one test's
        // trips and expenses from reaching the next.
        G.data.getRow("PDLOC").deleteAll();
        G.data.getRow("EXP").deleteAll();
        // set reads the configuration loaded just before it; the receipts test shows that without
        // PDTYPE it leaves per diem off.
        TccPerDiem.set(true);
    }

    /** A trip [0 key, 1 location, 2 start, 3 end] (date plus hour / 24). */
    static GRow trip(String loc, double start, double end)
    {
        GRow t = new GRow();
        // The key is the next ordinal, followed by the start and end truncated to whole days,
        // joined by "~".
        t.setText(0, (G.data.getRow("PDLOC").count() + 1) + "~" + (long) start + "~" + (long) end);
        t.setText(1, loc);
        t.setDate(2, start);
        t.setDate(3, end);
        G.data.getRow("PDLOC").addRow(t);
        return t;
    }

    static GRow expense(String code, double date)
    {
        GRow r = new GRow();
        r.setText(0, code);
        r.setDate(2, date);
        // Every expense gets 25 in column 3; claim sets the home-currency amount in column 4
        // separately.
        r.setNumber(3, 25);
        G.data.getRow("EXP").addRow(r);
        return r;
    }

    @Test
    void locationRules()
    {
        assertTrue(TccPerDiem.checkNewDates(), "no trip yet");
        GRow boston = trip("Boston", MAR10 + 8 / 24.0, MAR12 + 18 / 24.0);
        // March 11 lies inside the Boston trip of March 10 to 12, so no rule fails and no new trip
        // is asked for.
        expense("MEALS", MAR10 + 1);
        assertNull(TccPerDiem.checkLocations());
        assertFalse(TccPerDiem.checkNewDates());

        expense("TAXI", MAR12 + 3);
        assertNull(TccPerDiem.checkLocations(), "other codes may lie outside the trips");
        assertTrue(TccPerDiem.checkNewDates(), "an expense outside every trip asks for a new trip");

        // March 15 is after Boston's last day, so this MEALS expense breaks the trip rule and the
        // message is element 1 of the result.
        expense("MEALS", MAR12 + 3);
        String[] rc = TccPerDiem.checkLocations();
        assertEquals(2, rc.length);
        assertEquals("Per diem expense outside a trip: " + WCDate.getMDY(MAR12 + 3), rc[1]);

        // Albany runs from March 13 to 16, which covers March 15.
        trip("Albany", MAR12 + 1, MAR12 + 4);
        assertNull(TccPerDiem.checkLocations(), "the second trip holds it");
        // Troy shares its first day with Boston's last day and its last day with Albany's first
        // day.
        trip("Troy", MAR12, MAR12 + 1);
        assertEquals("Per diem trips overlap.", TccPerDiem.checkLocations()[1], "same day as both neighbours");

        // Deleting Troy at index 2 clears the overlap, so the empty location is the only failing
        // rule.
        G.data.getRow("PDLOC").delete(2);
        boston.setText(1, "");
        assertEquals("A per diem trip has no location.", TccPerDiem.checkLocations()[1]);
    }

    /** An expense of code on date, claimed in the home currency. */
    static void claim(String code, double date, double home)
    {
        expense(code, date).setNumber(4, home);
    }

    @Test
    void excessOverTheRate() throws Exception
    {
        // MEALS is paid at 50 a day in Boston (FormSetup's TEAPD); Chicago has no rate
        FormSetup.load();
        TccSpread sp = FormSetup.open();
        TccExpense e = FormSetup.form();
        GuiSetup.onEdt(() -> {
            // the report adds the trip days to its spread; showing an expense sets the city list
            TccPerDiem.insertDate(sp, e);
            e.setCellData(null, "MEALS", "Meals", MAR10, true);
            return null;
        });
        trip("Boston", MAR10 + 8 / 24.0, MAR12 + 18 / 24.0);
        // Worked case at the rate of 50: March 10 claims 62.5 and is 12.5 over, March 11 is under
        // at 40, March 12 equals the rate, and TAXI is not the per diem code.
        claim("MEALS", MAR10, 62.5);
        claim("MEALS", MAR10 + 1, 40);
        claim("MEALS", MAR12, 50);
        claim("TAXI", MAR10, 80);
        assertNull(TccPerDiem.calcExcess());

        GVector v = new GVector();
        double[] tots = {100};
        // addExcess appends a "date^description^amount" line for each day over the rate and adds
        // the excess to tots[0], so 100 + 12.5 = 112.5.
        TccPerDiem.addExcess(v, tots);
        assertArrayEquals(new String[] {WCDate.getMDY(MAR10) + "^Meals^" + GUtil.format(12.5, 2)}, v.toStringArray(),
            "only the day above the rate, only the per diem code");
        assertEquals(112.5, tots[0], 1e-9);

        // A second March 12 claim makes that day's total 55.25, which is 5.25 over the rate.
        claim("MEALS", MAR12, 5.25);
        v.removeAllElements();
        TccPerDiem.addExcess(v, tots);
        assertEquals(2, v.size(), "the day's claims are summed");
        assertEquals(WCDate.getMDY(MAR12) + "^Meals^" + GUtil.format(5.25, 2), v.elementAt(1));

        double mar14 = MAR12 + 2;
        // Chicago has no TEAPD row, so a trip there fails only once a MEALS claim falls inside it.
        trip("Chicago", mar14, mar14 + 1);
        assertNull(TccPerDiem.calcExcess(), "a trip without rate and without claims");
        claim("MEALS", mar14, 30);
        assertEquals("No per diem rate for Chicago", TccPerDiem.calcExcess());
    }

    /** Starts TccPerDiem.pop in a thread (returned) and waits until its trip panel, loc[0], is up. */
    static Thread popTrip(TccSpread sp, TccExpense e, GPanel[] loc) throws Exception
    {
        // pop blocks until its panel closes, so it runs on its own thread and leaves the test and
        // event threads free.
        Thread t = new Thread(() -> TccPerDiem.pop("", sp, e));
        t.start();
        // pop_ is private, so reflection reads it to find the showing window whose popped panel is
        // a TccPerDiem.Loc.
        Field f = GXPop.class.getDeclaredField("pop_");
        f.setAccessible(true);
        GuiSetup.waitFor(() -> {
            for (Window w : Window.getWindows())
                try
                {
                    if (w instanceof GXPop && w.isShowing() && f.get(w) instanceof TccPerDiem.Loc)
                        return (loc[0] = (GPanel) f.get(w)).isStarted();
                }
                catch (IllegalAccessException x)
                {
                    throw new IllegalStateException(x);
                }
            return false;
        }, "the trip panel");
        return t;
    }

    @Test
    void aTripWritesItsPerDiemExpenses() throws Exception
    {
        // the expense page asks for the first trip before any expense is shown (TccSpread 800)
        FormSetup.load();
        TccSpread sp = FormSetup.open();
        TccExpense e = FormSetup.form();
        GPanel[] loc = new GPanel[1];
        Thread t = popTrip(sp, e, loc);
        GuiSetup.onEdt(() -> {
            // Boston from March 10, 8 o'clock, to March 12, 18 o'clock
            GButton ok = null;
            int dates = 0, hours = 0;
            // Fields are filled by order: the first GDate and GNumber take the start date and
            // hour, the second ones the end date and hour.
            for (Object o : loc[0].getItems())
                if (o instanceof GCombo)
                    ((GCombo) o).setText("Boston");
                else if (o instanceof GDate)
                    ((GDate) o).setDate(dates++ == 0 ? MAR10 : MAR12);
                else if (o instanceof GNumber)
                    ((GNumber) o).setNumber(hours++ == 0 ? 8 : 18);
                else if (o instanceof GButton && ((GButton) o).getText().equals(GPanel.OK))
                    ok = (GButton) o;
            // Passing the OK button acts as a press of OK, which closes the panel and lets pop
            // return.
            return loc[0].onChange(100, null, null, ok);
        });
        t.join(5000);
        assertFalse(t.isAlive(), "pop returned");
        GRow exp = G.data.getRow("EXP");
        // A trip from March 10 to March 12 inclusive spans three days.
        assertEquals(3, exp.count(), "one per diem expense a trip day");
        for (int i = 0; i < 3; i++)
        {
            assertEquals("MEALS", exp.getRow(i).getText(0));
            assertEquals(MAR10 + i, exp.getRow(i).getDate(2), 1e-9);
            assertEquals(50, exp.getRow(i).getNumber(4), 1e-9, "at Boston's rate");
        }
    }

    @Test
    void aNewTripStartsTheDayAfterTheLastTrip() throws Exception
    {
        FormSetup.load();
        TccSpread sp = FormSetup.open();
        TccExpense e = FormSetup.form();
        trip("Boston", MAR10 + 8 / 24.0, MAR12 + 18 / 24.0);
        trip("Albany", MAR12 + 1, MAR12 + 4);
        GPanel[] loc = new GPanel[1];
        Thread t = popTrip(sp, e, loc);
        // from[0] keeps only the first date field's value, and zero means none has been read yet.
        double[] from = {0};
        GuiSetup.onEdt(() -> {
            GButton cancel = null;
            for (Object o : loc[0].getItems())
                if (o instanceof GDate && from[0] == 0)
                    from[0] = ((GDate) o).getDate();
                else if (o instanceof GButton && ((GButton) o).getText().equals(GPanel.CANCEL))
                    cancel = (GButton) o;
            return loc[0].onChange(100, null, null, cancel);
        });
        t.join(5000);
        assertFalse(t.isAlive(), "pop returned");
        // Albany ends on March 16 (MAR12 + 4), so the proposed start is March 17.
        assertEquals(MAR12 + 5, from[0], 1e-9, "the day after the Albany trip");
    }

    @Test
    void receiptsAreNotAskedForPerDiemCodes()
    {
        assertTrue(TccPerDiem.on_);
        assertFalse(TccPerDiem.updateRec("MEALS"));
        assertTrue(TccPerDiem.updateRec("TAXI"));
        TccPerDiem.set(false);
        assertTrue(TccPerDiem.updateRec("MEALS"), "per diem off");
        // Loading no lines removes PDTYPE, so the following set(true) cannot turn per diem on.
        GuiSetup.loadVars();
        TccPerDiem.set(true);
        assertFalse(TccPerDiem.on_, "no PDTYPE, no per diem");
    }
}
