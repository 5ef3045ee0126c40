/*
 * Drives a sortable two-column GList of three expense rows with synthetic clicks on its core list.
 * openRows opens the panel once for both tests and reads the row height, which rowY turns into y
 * coordinates. Rows.onChange records every message the list sends, and the tests check the last
 * one or the row order read back by order().
 */
package exc.gx;

import static exc.gx.GuiSetup.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A two-column GList on a shown panel: clicks on rows and on the column headers. */
class GListTest
{
    static final Object TAXI = "taxi", AIR = "air", BUS = "bus";

    static class Rows extends GPanel
    {
        final GList list = new GList();
        final List<Object[]> changes = new Vector<>();

        Rows()
        {
            super(false);
            setSize(360, 240);
        }

        public void onStart()
        {
            list.addColumn(120, "Expense");
            // The header test shows this column sorts by value (9.50, 45.00, 120.00), where plain
            // text order would start with 120.00.
            list.addColumn(100, "Amount", 3);
            list.setSort(true);
            list.setMessage(30);
            list.setObject("list");
            add(10, 10, 300, 150, list);
            list.add(new String[] {"Taxi", "45.00"}, TAXI);
            list.add(new String[] {"Air fare", "120.00"}, AIR);
            list.add(new String[] {"Bus", "9.50"}, BUS);
        }

        public boolean onChange(int msg, Object o1, Object o2, Object o3)
        {
            changes.add(new Object[] {msg, o1, o2, o3});
            return true;
        }
    }

    static Rows rows;
    static GXFrame frame;
    static GXCoreList core;
    static int rowH;

    @BeforeAll
    static void openRows() throws Exception
    {
        init();
        rows = new Rows();
        frame = open(rows);
        core = rows.list.list_;
        waitFor(() -> core.isShowing(), "the list");
        rowH = onEdt(() -> core.yAdjust_);
    }

    @AfterAll
    static void closeRows() throws Exception
    {
        onEdt(() -> {
            frame.dispose();
            return null;
        });
    }

    /** Row i (0 = first row under the header), or the header for -1. */
    static int rowY(int i)
    {
        // Adds a 3-pixel top offset, skips i + 1 bands of rowH (the header takes the first) and
        // aims at the middle of the band; with rowH 16 the header is at y 11 and the first row at
        // 27.
        return 3 + (i + 1) * rowH + rowH / 2;
    }

    static Object[] order() throws Exception
    {
        // Reads the objects of the first three rows on the event thread, which gives the display
        // order after a sort.
        return onEdt(() -> new Object[] {rows.list.getObject(0), rows.list.getObject(1), rows.list.getObject(2)});
    }

    @Test
    void clickAndDoubleClickOnARow() throws Exception
    {
        rows.changes.clear();
        int i = onEdt(() -> rows.list.findExact("Air fare"));
        // A single click reports message 30, the row index, the list's object name and the row's
        // object; the double click below puts DCLICK in place of the name.
        click(core, 20, rowY(i), 1);
        assertArrayEquals(new Object[] {30, i, "list", AIR}, rows.changes.get(rows.changes.size() - 1),
            "a click sends the row and the list's object");

        rows.changes.clear();
        int j = onEdt(() -> rows.list.findExact("Bus"));
        click(core, 20, rowY(j), 2);
        assertArrayEquals(new Object[] {30, j, "DCLICK", BUS}, rows.changes.get(rows.changes.size() - 1));
        assertSame(BUS, rows.list.getSelectedObject());
        assertEquals("Bus", rows.list.getSelectedItem());
    }

    @Test
    void headerClickSortsByThatColumn() throws Exception
    {
        onEdt(() -> {
            rows.list.select(rows.list.findExact("Taxi"));
            return null;
        });
        // x 170 falls in the Amount header, between 120 and 220 after the 120-wide Expense column;
        // x 20 falls in Expense.
        click(core, 170, rowY(-1), 1);
        assertArrayEquals(new Object[] {BUS, TAXI, AIR}, order(), "amounts ascending by value");
        click(core, 170, rowY(-1), 1);
        assertArrayEquals(new Object[] {AIR, TAXI, BUS}, order(), "the same header again reverses");
        click(core, 20, rowY(-1), 1);
        assertArrayEquals(new Object[] {AIR, BUS, TAXI}, order(), "names ascending");
        assertSame(TAXI, rows.list.getSelectedObject(), "the selected row stays selected");
        assertEquals(0, rows.list.getColumnIndex());
    }
}
