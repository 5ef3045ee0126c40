/*
 * Checks GRow as a container of numbered slots, each holding a value of some kind. sample() builds
 * a row holding every kind that streams, plus an object slot and a null slot, and assertSample()
 * checks a copy read back from it. The two round-trip tests run that pair through a byte stream
 * and through saved files. The other tests cover getRow creating slots, stable sorting by a
 * column, and searching rows by a column value or by equal fields over a column range.
 */
package exc.com;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GRow: stream and file round trips, getRow, sort and search. */
class GRowTest
{
    // A row holding every streamed kind, a null slot, an object slot and a nested row
    static GRow sample()
    {
        GRow r = new GRow("EXP");
        // assertSample reads this setting back as rowtype 2.
        r.setRowType(false, true, false);
        r.setText(0, "Hotel \u00fc\u20ac");
        // defineNumber stores the value with 3 decimals, which assertSample reads back through
        // number(1).getDecimal().
        r.defineNumber(1, 1234.567, 3);
        r.setDate(2, WCDate.getDate(2024, 2, 29, 13, 45, 10, 250));
        r.setArray(3, new String[] {"a", "", "c"});
        r.setBytes(5, new byte[] {0, -1, 127, 10});
        // Slot 4 is left empty and slot 6 holds a plain Object, so the copy must show null in both
        // places: once for an empty slot and once for a kind that is not streamed.
        r.setObject(6, new Object());
        // getRow(7) creates the nested row in slot 7, which makes count() 8.
        GRow kid = r.getRow(7);
        kid.setName("ITEM");
        kid.setText(0, "taxi");
        kid.getRow(1).setNumber(0, -2.5);
        return r;
    }

    static void assertSample(GRow q)
    {
        assertEquals("EXP", q.getName());
        assertEquals(2, q.rowtype);
        assertEquals(8, q.count());
        assertEquals("Hotel \u00fc\u20ac", q.getText(0));
        assertEquals(1234.567, q.getNumber(1));
        assertEquals(3, q.number(1).getDecimal());
        assertEquals(3, q.field(2).getType());
        assertEquals(WCDate.getDate(2024, 2, 29, 13, 45, 10, 250), q.getDate(2));
        assertArrayEquals(new String[] {"a", "", "c"}, q.getArray(3));
        assertNull(q.field(4));
        assertArrayEquals(new byte[] {0, -1, 127, 10}, q.getBytes(5));
        assertNull(q.field(6), "objects are not streamed");
        GRow kid = (GRow) q.field(7);
        assertEquals("ITEM", kid.getName());
        assertEquals("taxi", kid.getText(0));
        assertEquals(-2.5, ((GRow) kid.field(1)).getNumber(0));
    }

    @Test
    void streamRoundTripReadsExactlyTheRow() throws Exception
    {
        GRow r = sample();
        WCBufferedStream s = r.toStream();
        // The GRow constructor must leave the stream just past the row, or 4711 would not be the
        // next value read.
        s.bufferInt(4711); // callers keep reading after the row
        WCBufferedStream in = new WCBufferedStream();
        in.setBuffer(s.toBytes());
        GRow q = new GRow(in);
        assertSample(q);
        assertEquals(4711, in.unbufferInt());
        assertFalse(in.more());
        // isEqual compares the top rows over columns 0 to 5 and the nested rows over 0 to 1. Slot
        // 6 stays outside the range because its object does not survive streaming.
        assertTrue(r.isEqual(q, 0, 5) && ((GRow) r.field(7)).isEqual((GRow) q.field(7), 0, 1));
    }

    @Test
    void fileSaveAndLoadEncryptedAndPlain(@TempDir Path dir) throws Exception
    {
        GRow r = sample();
        // One file is written with the default saveFile and the other with saveFile(name, false).
        // The plain one must hold exactly the bytes of toStream, and loadFile must read both back.
        String enc = dir.resolve("user.pro").toString(), plain = dir.resolve("lang.pro").toString();
        assertTrue(r.saveFile(enc));
        assertTrue(r.saveFile(plain, false));
        // Reading the file as ISO-8859-1 maps each byte to one char, so contains searches the raw
        // bytes for the nested row's text.
        assertFalse(new String(Files.readAllBytes(Path.of(enc)), StandardCharsets.ISO_8859_1).contains("taxi"),
            "an encrypted file must not hold the plain text");
        assertArrayEquals(r.toStream().toBytes(), Files.readAllBytes(Path.of(plain)));
        assertSample(GRow.loadFile(enc));
        assertSample(GRow.loadFile(plain));
        // A file that does not exist loads as null rather than throwing.
        assertNull(GRow.loadFile(dir.resolve("missing.pro").toString()));
    }

    @Test
    void getRowCreatesAndStoresMissingRows()
    {
        GRow r = new GRow();
        r.setText(0, "x");
        // Asking for slot 3 of a one-slot row creates a row there and extends the row to four
        // slots.
        GRow rec = r.getRow(3);
        rec.setName("REC");
        assertEquals(4, r.count());
        assertSame(rec, r.getRow(3));
        assertSame(rec, r.getRow("REC"));
        // A name that is not found appends a new row carrying that name, here at slot 4.
        GRow used = r.getRow("USED");
        assertEquals(5, r.count());
        assertSame(used, r.field(4));
        assertEquals("USED", used.getName());
        // Slot 0 holds text, so getRow(0) returns a new row on each call and leaves the text in
        // the slot.
        assertNotSame(r.getRow(0), r.getRow(0), "a slot of another kind is not replaced");
        assertEquals("x", r.getText(0));
    }

    /**
     * Builds a row named tag with plate as text in column 0 and period as a number in column 1.
     * The name tells the rows apart in the results.
     */
    static GRow car(String plate, int period, String tag)
    {
        GRow c = new GRow(tag);
        c.setText(0, plate);
        c.setNumber(1, period);
        return c;
    }

    @Test
    void sortIsStableSoTwoPassesGiveTwoKeys()
    {
        GRow cars = new GRow();
        cars.addRow(car("B", 10, "b10"));
        cars.addRow(car("A", 9, "a9"));
        cars.addRow(car("B", 9, "b9"));
        cars.addRow(car("A", 100, "a100"));
        cars.addRow(car("A", 10, "a10"));
        // Sorting by the secondary key first and the primary key second orders by both keys only
        // if the second sort keeps equal rows in their order. Column 1 is numeric, so 100 sorts
        // after 10.
        cars.sort(1, true); // numeric: 9 < 10 < 100
        cars.sort(0, true);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cars.count(); i++) sb.append(((GRow) cars.field(i)).getName()).append(' ');
        assertEquals("a9 a10 a100 b9 b10 ", sb.toString());
        // Descending works the same way: B comes before A, and within each plate the larger period
        // comes first.
        cars.sort(1, false);
        cars.sort(0, false);
        sb.setLength(0);
        for (int i = 0; i < cars.count(); i++) sb.append(((GRow) cars.field(i)).getName()).append(' ');
        assertEquals("b10 b9 a100 a10 a9 ", sb.toString());
    }

    @Test
    void findRowsAndFindRowEqual()
    {
        GRow list = new GRow();
        // Slot 0 holds text, so the rows added after it land in slots 1 to 3, and the searches
        // must skip a slot that is not a row.
        list.setText(0, "not a row");
        GRow a = car("A", 1, "a"), b = car("B", 2, "b"), c = car("A", 3, "c");
        list.addRow(a);
        list.addRow(b);
        list.addRow(c);
        GRow found = list.findRows(0, "A");
        assertEquals(2, found.count());
        assertEquals(1, list.find(found.field(0)), "findRows holds the same objects");
        assertEquals(3, list.find(found.field(1)));
        assertEquals(0, list.findRows(0, "Z").count());
        assertSame(b, list.findRow(0, "B"));
        assertNull(list.findRow(0, "Z"));

        // findRowEqual compares fields, not names. A row with c's plate and period but another
        // name matches at slot 3, and a different period gives -1.
        assertEquals(3, list.findRowEqual(car("A", 3, "other name")));
        assertEquals(-1, list.findRowEqual(car("A", 4, "c")));
        // With the range 0 to 0 only the plate is compared, so the first A, at slot 1, matches.
        // With 1 to 1 only the period is compared, and 2 is found at slot 2. With 0 to 1 both
        // columns must match.
        assertEquals(1, list.findRowEqual(car("A", 7, "x"), 0, 0), "range is inclusive");
        assertEquals(2, list.findRowEqual(car("Q", 2, "x"), 1, 1));
        assertEquals(-1, list.findRowEqual(car("Q", 2, "x"), 0, 1));
    }
}
