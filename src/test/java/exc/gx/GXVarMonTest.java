/*
 * Checks GXVarMon on data built in the test: loadIniEx on bootini.tbl lines from a temporary file,
 * and getTable and getText on configuration rows made by profile. The rows are registered with
 * addCache and the profile order is given through loadServer. The test then changes that order in
 * place.
 */
package exc.gx;

import static org.junit.jupiter.api.Assertions.*;

import exc.com.GRow;
import exc.com.GUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** G.vars: the bootini.tbl lines and the configuration tables of the profiles. */
class GXVarMonTest
{
    @Test
    void loadIniExTakesBootiniLines(@TempDir Path dir) throws Exception
    {
        Path f = dir.resolve("bootini.tbl");
        // The lines end in CRLF and include a comment, a blank line, a name without =, a value
        // without a name and a repeated URL.
        Files.writeString(f, "URL=exs.example.com\r\nPORT = 8005\r\n# URL=commented.example.com\r\n\r\n"
            + "HELPURL=http://exs.example.com/help?lang=en\r\nLANGSTART=en_US~English (USA)~mm/dd/yy^1\r\n"
            + "NOVALUE\r\n=orphan\r\nURL=exs2.example.com\r\n");
        GXVarMon vars = new GXVarMon(10);
        vars.loadIniEx(GUtil.loadFile2GRow(f.toString()).getArray(0), "SYS@");

        assertEquals("exs2.example.com", vars.getText("SYS@URL"), "a later line replaces an earlier one");
        assertEquals("8005", vars.getText("SYS@PORT"));
        assertEquals(8005, vars.getNumber("SYS@PORT"));
        assertEquals("http://exs.example.com/help?lang=en", vars.getText("SYS@HELPURL"), "split at the first =");
        assertEquals("en_US~English (USA)~mm/dd/yy^1", vars.getText("SYS@LANGSTART"));
        assertEquals("", vars.getText("SYS@NOVALUE"));
        assertFalse(vars.exists("URL"), "every name takes the prefix");
        // The total is four names, with the repeated URL counted once.
        assertEquals(4, vars.size());
    }

    /** A configuration row of profile id: client lines in field 4, tables in field 5. */
    static GRow profile(String id, String[] lines, String table, String[] records)
    {
        GRow r = new GRow();
        r.setText(0, id);
        r.setText(1, "1");
        r.setText(2, "");
        r.setText(3, "");
        r.setArray(4, lines);
        GRow t = new GRow();
        // The records go in array 0 of the row stored under the table's name inside field 5.
        t.setRow(table, new GRow()).setArray(0, records);
        r.setRow(5, t);
        return r;
    }

    @Test
    void getTableSearchesTheProfilesInOrder()
    {
        GRow cfg = new GRow();
        cfg.addRow(profile("COMPANY", new String[] {"MAIN=1~General~exc.tea.TccGeneral", "PDTYPE=US"}, "TEACTY",
            new String[] {"US~USD", "CA~CAD"}));
        GRow own = profile("DIVISION", new String[] {"PDTYPE=CA"}, "TEAPD", new String[] {"DOM~Boston~60"});
        own.getRow(5).setRow("TEACTY", new GRow()).setArray(0, new String[] {"CA~CAD"});
        cfg.addRow(own);
        GRow cfgp = new GRow();
        // Field 0 of cfgp names the profiles to search, first to last.
        cfgp.setArray(0, new String[] {"DIVISION", "COMPANY"});

        GXVarMon vars = new GXVarMon(10);
        vars.addCache(cfg, null);
        vars.loadServer(cfgp, null, "en_US");

        // DIVISION comes first in cfgp, so its own TEACTY hides COMPANY's. TEAPD and MAIN exist in
        // only one profile and are found there, and a table in no profile gives an empty array.
        assertArrayEquals(new String[] {"CA~CAD"}, vars.getTable("TEACTY"), "the first profile that has the table");
        assertArrayEquals(new String[] {"DOM~Boston~60"}, vars.getTable("TEAPD"));
        assertEquals(0, vars.getTable("TEAVAT").length);
        assertEquals("CA", vars.getText("PDTYPE"), "the first profile's definition");
        assertEquals("1~General~exc.tea.TccGeneral", vars.getText("MAIN"));

        // Reordering the same row in place changes what getTable returns, so the order is read
        // from cfgp at each call.
        cfgp.setArray(0, new String[] {"COMPANY", "DIVISION"});
        assertArrayEquals(new String[] {"US~USD", "CA~CAD"}, vars.getTable("TEACTY"));
    }
}
