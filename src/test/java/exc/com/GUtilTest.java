/*
 * Checks GUtil's token splitting and its number and text conversions, and then the same
 * conversions as a GRow number field applies them when set or read as text.
 */
package exc.com;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** GUtil: tokens and number text, as number fields use them. */
class GUtilTest
{
    @Test
    void getTokensKeepsEmptyFields()
    {
        // A trailing separator yields a final empty token, and empty input gives one empty token
        // rather than none.
        assertArrayEquals(new String[] {"a", "", "b", ""}, GUtil.getTokens("a,,b,", ','));
        assertArrayEquals(new String[] {""}, GUtil.getTokens("", ','));
        assertArrayEquals(new String[] {"a^b"}, GUtil.getTokens("a^b", '~'));
    }

    @Test
    void formatAndStr2num()
    {
        // 2.675 and -1.005 have no exact double value, yet they round to 2.68 and -1.01.
        assertEquals("2.68", GUtil.format(2.675, 2), "half up on the decimal text");
        assertEquals("-1.01", GUtil.format(-1.005, 2));
        assertEquals("1234568", GUtil.format(1234567.5, 0), "no grouping");
        assertEquals("0.30", GUtil.format(0.1 + 0.2, 2));
        assertEquals("0.00", GUtil.format(1e-7, 2));
        assertEquals("5.00", GUtil.format(5, 2));
        String big = GUtil.format(1e21, 2);
        assertEquals(new BigDecimal("1e21").setScale(2), new BigDecimal(big), big);

        assertEquals(12.5, GUtil.str2num(" 12.5 "));
        assertEquals(-3, GUtil.str2num("-3"));
        // str2num trims spaces, but text that is not a finite number gives 0, whether it has a
        // comma decimal, is empty or null, or reads NaN or an infinity.
        assertEquals(0, GUtil.str2num("12,5x"));
        assertEquals(0, GUtil.str2num(""));
        assertEquals(0, GUtil.str2num(null));
        assertEquals(0, GUtil.str2num("NaN"));
        assertEquals(0, GUtil.str2num("-Infinity"));

        GRow r = new GRow();
        r.setNumber(0, 1234.567);
        assertEquals("1234.57", r.getText(0), "number fields default to 2 decimals");
        r.field(0).setText(" 7.25 ");
        assertEquals(7.25, r.getNumber(0));
        assertEquals("7.25", r.getText(0));
        r.field(0).setText("NaN");
        assertEquals("0.00", r.getText(0), "typed text that is no amount reads as 0");
    }
}
