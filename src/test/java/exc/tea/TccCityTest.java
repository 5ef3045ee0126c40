package exc.tea;

import static org.junit.jupiter.api.Assertions.*;

import exc.com.GRow;
import exc.com.WCDate;
import exc.gx.G;
import exc.gx.GuiSetup;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The city combo of the expense form shows the domestic or the international location list: by
 * the currency (country) of the expense, and by the prompt at the head of each list. Typed keys
 * complete a listed city and keep a city of no list as typed. Beside the date of a new expense,
 * the form shows its weekday. A per diem location takes its most specific rate.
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
            e.fCity.setTextEx("");
            e.setCursor(e.fCity);
            return null;
        });
        type(e, "Bo");
        assertEquals("Boston", GuiSetup.onEdt(e.fCity::getText), "completed");
        selectAll(e);
        type(e, "\n");
        assertEquals("Boston", GuiSetup.onEdt(e.fCity::getText), "kept by Enter");
        selectAll(e);
        type(e, "Springfield");
        assertEquals("Springfield", GuiSetup.onEdt(e.fCity::getText), "kept as typed");
    }

    @Test
    void locationsByCountryCode() throws Exception
    {
        // a location table that names the countries by their TEACTY code, not their id
        GuiSetup.loadVars(new String[][] {{"LOCL", "US^Denver", "GB^Leeds"}}, "CTYID=840", "LOCEX=LOCL~YY");
        try {
            TccExpBase.loadLocEx();
            assertArrayEquals(new String[] {"Denver"}, TccExpBase.getLocExS(TccExpBase.DOM));
            assertArrayEquals(new String[] {"GB,Leeds"}, TccExpBase.getLocExS(TccExpBase.INT));
        } finally {
            FormSetup.load();
        }
    }

    static void selectAll(TccExpense e) throws Exception
    {
        GuiSetup.onEdt(() -> {
            e.fCity.getInput().selectAll();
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

    /** Each character as the key events the text field passes on to the panel. */
    static void type(TccExpense e, String s) throws Exception
    {
        for (char c : s.toCharArray())
            GuiSetup.onEdt(() -> {
                java.awt.Component in = e.fCity.getInput();
                in.dispatchEvent(new KeyEvent(in, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
                return null;
            });
    }

    /** A per diem location takes its most specific rate: the home country's for the code before its rate for all. */
    @Test
    void perDiemRateOfTheCodeBeforeTheCountryRate() throws Exception
    {
        GuiSetup.loadVars(new String[][] {{"TEAPD", "840^840^^^USD^0^40^^^", "840^840^^M^GBP^0^35^^^"}},
            "CTYID=840", "PDTYPE=US~MEALS^M");
        try
        {
            TccPDMon pd = new TccPDMon();
            GRow profile = new GRow();
            profile.setText(3, "PDRATES");
            pd.load(profile);
            assertEquals("GBP", pd.getPerDiemLoc("840", "", "Chicago", "M")[TccPDMon.PDO_CURCODE]);
        }
        finally
        {
            FormSetup.load();
        }
    }
}
