package exc.gx;

import static exc.gx.GuiSetup.*;
import static org.junit.jupiter.api.Assertions.*;

import exc.com.WCDate;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A GDate on a shown panel: its button opens the GXCalndr, and a picked day becomes its date. */
class GDateTest
{
    static class Dates extends GPanel
    {
        final GDate date = new GDate();
        final List<Object[]> changes = new Vector<>();

        Dates()
        {
            super(false);
            setSize(360, 260);
        }

        public void onStart()
        {
            date.setMessage(40);
            date.setObject("date");
            date.setDate(WCDate.getDate(2026, 3, 10));
            // the calendar pops up above the field by default (setPopUp), so the field sits low
            add(20, 180, date);
        }

        public boolean onChange(int msg, Object o1, Object o2, Object o3)
        {
            changes.add(new Object[] {msg, o1, o2, o3});
            return true;
        }
    }

    static Dates dates;
    static GXFrame frame;

    @BeforeAll
    static void openDates() throws Exception
    {
        init();
        dates = new Dates();
        frame = open(dates);
        waitFor(() -> dates.getPanel().isShowing(), "the panel");
    }

    @AfterAll
    static void closeDates() throws Exception
    {
        onEdt(() -> {
            frame.dispose();
            return null;
        });
    }

    /** The calendar's drawing surface, once it is on the panel's canvas and showing. */
    static Canvas calendar()
    {
        for (Component c : ((Container) dates.getPanel()).getComponents())
            if (c instanceof Canvas && c.getClass().getEnclosingClass() == GXCalndr.class && c.isShowing())
                return (Canvas) c;
        return null;
    }

    @Test
    void buttonOpensTheCalendarAndAPickedDayIsTaken() throws Exception
    {
        GDate d = dates.date;
        assertEquals(79, d.cx);
        assertEquals(19, d.cy);
        click(dates.getPanel(), d.x + d.cx - 8, d.y + d.cy / 2, 1);
        waitFor(() -> calendar() != null, "the calendar");
        Canvas cal = onEdt(GDateTest::calendar);
        assertTrue(cal.getY() >= 0 && cal.getY() + cal.getHeight() <= dates.getPanel().getHeight(),
            "the calendar lies on the panel: " + cal.getBounds());

        dates.changes.clear();
        // day 15 of March 2026, the month of the field's date: cells 24 x 16 below an 18 + 14 high header
        int pos = new GregorianCalendar(2026, 2, 1).get(GregorianCalendar.DAY_OF_WEEK) - 1 + 14;
        click(cal, (pos % 7) * 24 + 12, 18 + 14 + (pos / 7) * 16 + 8, 1);

        double mar15 = WCDate.getDate(2026, 3, 15);
        assertEquals(mar15, d.getDate());
        assertArrayEquals(new Object[] {40, mar15, WCDate.getDate(2026, 3, 10), "date"}, dates.changes.get(0));
        waitFor(() -> calendar() == null, "the calendar to close");
    }

    @Test
    void aSeparatorTypedFirstInAnEmptyDateIsAccepted()
    {
        assertTrue(dates.date.isValidPreExit("  /  /  ".toCharArray(), '/', 0, 0));
    }
}
