/*
 * Checks WCDate day numbers, which are doubles: whole days plus a fraction of a day for the time.
 * It covers day and month arithmetic and the text that each format code produces.
 */
package exc.com;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** WCDate: day numbers, day and month arithmetic, and the format codes its callers use. */
class WCDateTest
{
    @Test
    void dayArithmetic()
    {
        // Day numbers count from a base early enough that 1900-01-01 is still positive.
        assertEquals(25569, WCDate.getDate(1970, 1, 1));
        assertTrue(WCDate.getDate(1900, 1, 1) > 0);
        // An impossible date gives 0 rather than rolling over into the next month.
        assertEquals(0, WCDate.getDate(2023, 2, 29), "an invalid date gives 0");
        assertEquals(0, WCDate.getDate(2024, 13, 1));
        assertEquals(WCDate.getDate(2024, 1, 1), WCDate.addDays(WCDate.getDate(2023, 12, 31), 1));
        assertEquals(WCDate.getDate(2024, 2, 29), WCDate.addDays(WCDate.getDate(2024, 3, 1), -1));
        assertEquals(366, WCDate.getDate(2025, 1, 1) - WCDate.getDate(2024, 1, 1));
        // The weekday ignores the time fraction: adding 0.9 of a day to a Saturday still gives 6.
        assertEquals(0, WCDate.getWeekDay(WCDate.getDate(2024, 1, 7)), "0 is Sunday");
        assertEquals(6, WCDate.getWeekDay(WCDate.getDate(2024, 1, 6) + 0.9));

        double t = WCDate.getDate(2024, 1, 15, 10, 30, 0, 0);
        WCDate d = new WCDate(t);
        assertEquals(WCDate.getDate(2024, 1, 15), d.getDate(), "instance getDate is the date part");
        assertEquals(t, d.getDateTime());
        // addMonth(13) moves one year and one month forward and keeps the time of day. The later
        // -14 then crosses back over a year boundary to December 2023.
        d.addMonth(13);
        assertEquals(WCDate.getDate(2025, 2, 15, 10, 30, 0, 0), d.getDateTime(), 1e-9);
        assertEquals(2025, d.getYear());
        assertEquals(2, d.getMonth());
        assertEquals(10, d.getHH());
        d.addMonth(-14);
        assertEquals(WCDate.getDate(2023, 12, 15, 10, 30, 0, 0), d.getDateTime(), 1e-9);
        WCDate end = new WCDate(2024, 1, 31);
        end.addMonth(1);
        // January 31 plus one month asks for February 31, which has no day number, so the value
        // becomes 0 rather than the last day of the month.
        assertEquals(0, end.getDateTime(), "Feb 31 does not exist");
    }

    @Test
    void formatCodes()
    {
        double d = WCDate.getDate(2024, 3, 5, 7, 8, 9, 45);
        assertEquals("20240305", WCDate.format(d, 0, '\0'));
        assertEquals("2024-03-05", WCDate.format(d, 0, '-'));
        assertEquals("03/05/2024", WCDate.format(d, 1, '/'));
        assertEquals("05/03/2024", WCDate.format(d, 2, '/'));
        assertEquals("07:08:09", WCDate.format(d, 10, ':'));
        assertEquals("070809", WCDate.format(d, 10, '\0'));
        assertEquals("07:08:09.045", WCDate.format(d, 11, ':'));
        assertEquals("070809.045", new WCDate(d).format(11));
        // The last millisecond of a day formats as .999, so the fraction does not round up into
        // the next second.
        assertEquals("23:59:59.999", WCDate.format(WCDate.getDate(2024, 3, 5, 23, 59, 59, 999), 11, ':'));
        assertEquals("1.234", WCDate.format(1234 / 86400000.0, 12, '\0'), "12 is seconds");
        assertEquals("20240305", new GXDDate(d).getText());

        // WCBatchReport names yyyyMMdd-HHmmss..., which WCBatchReportOnDB reads at fixed positions
        String name = WCDate.format(d, 0, '\0') + "-" + WCDate.format(d, 10, '\0');
        // Rebuilding the date from fixed positions of the name gives the time without
        // milliseconds, because code 10 prints only hours, minutes and seconds. Positions 9 to 15
        // skip the dash at position 8.
        assertEquals(WCDate.getDate(2024, 3, 5, 7, 8, 9, 0), WCDate.getDate(GUtil.str2int(name.substring(0, 4)),
            GUtil.str2int(name.substring(4, 6)), GUtil.str2int(name.substring(6, 8)), GUtil.str2int(name.substring(9, 11)),
            GUtil.str2int(name.substring(11, 13)), GUtil.str2int(name.substring(13, 15)), 0));
    }
}
