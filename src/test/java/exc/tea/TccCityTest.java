package exc.tea;

import static org.junit.jupiter.api.Assertions.*;

import exc.com.WCDate;
import exc.gx.G;
import exc.gx.GuiSetup;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The city combo of the expense form shows the domestic or the international location list: by
 * the currency (country) of the expense, and by the prompt at the head of each list. Beside the
 * date of a new expense, the form shows its weekday.
 */
class TccCityTest
{
    @BeforeAll
    static void setUp() throws Exception
    {
        FormSetup.load();
    }

    static void assertList(TccCity c, int type, String... choices)
    {
        assertEquals(type, c.getLocType());
        assertArrayEquals(choices, c.getChoices());
    }

    @Test
    void switchesList() throws Exception
    {
        FormSetup.open();
        TccExpense e = FormSetup.form();
        String dom = G.gs("VIC"), intl = G.gs("VDC");
        assertFalse(dom.isEmpty() || intl.isEmpty() || dom.equals(intl), "two prompts from the language");
        GuiSetup.onEdt(() -> {
            e.setCellData(null, "TAXI", "Taxi", WCDate.getDate(2026, 3, 10), true);
            assertList(e.fCity, 0, dom, "Boston", "Chicago");

            e.fCtry.setTextEx("GB (GBP)");
            assertList(e.fCity, 1, intl, "GB,London");
            e.fCtry.setTextEx("US (USD)");
            assertList(e.fCity, 0, dom, "Boston", "Chicago");

            e.fCity.setTextEx(dom);
            assertList(e.fCity, 1, intl, "GB,London");
            assertEquals("", e.fCity.getText(), "the prompt is no city");
            e.fCity.setTextEx(intl);
            assertList(e.fCity, 0, dom, "Boston", "Chicago");
            return null;
        });
    }

    @Test
    void weekdayOfTheDate() throws Exception
    {
        FormSetup.open();
        TccExpense e = FormSetup.form();
        double tue = WCDate.getDate(2026, 3, 10), thu = WCDate.getDate(2026, 3, 12);
        String day = GuiSetup.onEdt(() -> {
            e.setCellData(null, "TAXI", "Taxi", tue, true);
            e.setCellData(null, "TAXI", "Taxi", thu, true);
            for (Object o : e.getItems())
                if (o instanceof exc.gx.GText && ((exc.gx.GText) o).getText().startsWith(" "))
                    return ((exc.gx.GText) o).getText();
            return null;
        });
        assertEquals(" " + G.getDays()[WCDate.getWeekDay(thu)], day, "a new expense on Thursday");
    }
}
