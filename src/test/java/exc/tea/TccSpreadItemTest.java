/*
 * Tests the expense grid TccSpreadItem against static shared state: setUp registers two expense
 * codes in TccBase.exp, and the test clears G.data EXP before adding rows. Two TAXI expenses added
 * out of date order must land in sorted date columns of one row, with the total tracking both the
 * additions and a deletion.
 */
package exc.tea;

import static org.junit.jupiter.api.Assertions.*;

import exc.com.GRow;
import exc.com.WCDate;
import exc.gx.G;
import exc.gx.GXDateCell;
import exc.gx.GuiSetup;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The expense grid: expenses go to the cell of their code and date, and the row totals them. */
class TccSpreadItemTest
{
    @BeforeAll
    static void setUp()
    {
        GuiSetup.init();
        // EXP=code~text^tip~flags (2 = counts in totals)~handler~picture~fields~reasons~categories~payments
        GuiSetup.loadVars("EXP=TAXI~Taxi^Taxi fares~NNYY~~taxi~~~~", "EXP=HOTEL~Hotel^Lodging~NNYY~~hotel~~~~");
        // The monitor is created and loaded after loadVars, so the TAXI and HOTEL codes are
        // already in the variables.
        TccBase.exp = new TccExpMon();
        TccBase.exp.load();
    }

    /**
     * Only column 0 (code), 2 (date) and 3 (amount) are set.
     */
    static GRow expense(String code, double date, double amount)
    {
        GRow r = new GRow();
        r.setText(0, code);
        r.setDate(2, date);
        r.setNumber(3, amount);
        return r;
    }

    @Test
    void twoExpensesOnTwoDates()
    {
        // EXP is shared with other tests, so it is emptied so the counts below start from zero.
        G.data.getRow("EXP").deleteAll();
        double mar10 = WCDate.getDate(2026, 3, 10), mar12 = WCDate.getDate(2026, 3, 12);
        TccSpreadItem grid = new TccSpreadItem(null);
        // The later expense goes in first, so the column checks prove sorting rather than
        // insertion order.
        GRow later = expense("TAXI", mar12, 30), earlier = expense("TAXI", mar10, 12.5);
        assertTrue(grid.addExpense(later, true, false));
        assertTrue(grid.addExpense(earlier, true, false));

        assertEquals(2, grid.getEmptyCol(), "two date columns");
        assertEquals(mar10, grid.getColDate(0), "in date order");
        assertEquals(mar12, grid.getColDate(1));
        assertEquals(1, grid.getEmptyRow(), "one row for the code");
        assertSame(earlier, grid.getCellRow(0, 0));
        assertSame(later, grid.getCellRow(0, 1));
        assertSame(earlier, grid.getCellData(), "the cursor follows the last expense");
        assertEquals("TAXI", grid.spreadCode_);
        assertEquals("Taxi", grid.getRowInfo(0).text_);
        // 12.5 + 30 = 42.5.
        assertEquals(42.5, grid.getRowInfo(0).dTotal, 1e-9);
        assertEquals(2, G.data.getRow("EXP").count(), "both stored in G.data EXP");

        // Row 0, column 1 holds the 30 expense of March 12, so deleting it leaves a total of 12.5.
        grid.setCursor(0, 1);
        grid.deleteExpense();
        assertEquals(12.5, grid.getRowInfo(0).dTotal, 1e-9, "the total follows a deletion");
        assertEquals(1, G.data.getRow("EXP").count());

        // TccSpread highlights the column after the one returned, and clearExpense sets -1,-1
        assertEquals(0, grid.addNewDateColumnEx(new GXDateCell(WCDate.getDate(2026, 3, 11))), "the column before the new day");
        grid.setCursor(-1, -1);
        assertNull(grid.getCellData(), "a cleared expense panel leaves no current cell");
    }
}
