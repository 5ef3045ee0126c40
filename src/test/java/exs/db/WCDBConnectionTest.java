/*
 * Tests WCDBConnection against the MariaDB test database. connect fills a GRow with the driver,
 * URL, user and pool settings under their R keys. Each test opens its own connection and closes
 * conn.conn in a finally block. One test inserts the same random PRODID twice and checks that the
 * second failure is classed as a duplicate key. The other binds a number while the default locale
 * is German and selects it back.
 */
package exs.db;

import static org.junit.jupiter.api.Assertions.*;

import exc.com.GRow;
import exs.cfg.R;
import org.junit.jupiter.api.Test;

/** WCDBConnection on the eers_test MariaDB database (as CI makes it): duplicate keys are recognised, and numbers
 * bound as literals keep their decimals whatever the default locale. */
class WCDBConnectionTest
{
    /**
     * Builds a fresh connection to the test database as root with an empty password; callers must
     * close conn.conn themselves.
     */
    static WCDBConnection connect() throws Exception
    {
        GRow def = new GRow("db");
        def.setText(R.DBS_LABEL, "db");
        def.setText(R.DBS_JDBC_DRIVER, "org.mariadb.jdbc.Driver");
        def.setText(R.DBS_URL, "jdbc:mariadb://127.0.0.1:3306/" + exs.serv.TestServer.DB);
        def.setText(R.DBS_USERID, "root");
        def.setText(R.DBS_PASSWORD, "");
        def.setNumber(R.DBS_MAX_IDLE_CONN, 5);
        return new WCDBConnection("db", def);
    }

    @Test
    void duplicateKeyIsDetected() throws Exception
    {
        WCDBConnection conn = connect();
        assertTrue(conn.isProduct(WCDBConnection.MARIADB), conn.getVersion());
        String insert = "INSERT INTO MCPROD (PRODID, PRODNAME) VALUES (?, 'duplicate test')";
        // (int)(random * 99999) lies in 0..99998, so ids run from 900000 to 999998, which keeps
        // clashes with rows left by another run unlikely.
        int id = 900000 + (int) (Math.random() * 99999);
        WCDBQuery query = new WCDBQuery();
        try
        {
            query.setInteger(0, id);
            assertEquals(1, query.executeUpdate(conn, insert, true));
            query.setInteger(0, id); // each execute clears the values
            WCDBException e = assertThrows(WCDBException.class, () -> query.executeUpdate(conn, insert, true));
            assertTrue(conn.isDuplicate(e), e.getMessage());
            // A message that carries no database error is not taken as a duplicate.
            assertFalse(conn.isDuplicate(new WCDBException("not a duplicate")));
        }
        finally
        {
            // The delete runs even after a failed assertion, so the inserted row does not stay
            // behind.
            query.setInteger(0, id);
            query.executeUpdate(conn, "DELETE FROM MCPROD WHERE PRODID=?", true);
            conn.conn.close();
        }
    }

    @Test
    void numberLiteralKeepsItsDecimalsInAnyLocale() throws Exception
    {
        WCDBConnection conn = connect();
        java.util.Locale locale = java.util.Locale.getDefault();
        // German formatting writes 1234.5 as 1234,5, so a literal built with the default locale
        // would lose or garble the decimals.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try
        {
            WCDBQuery query = new WCDBQuery();
            query.setNumber(0, 1234.5, 2);
            // SELECT ? echoes the bound value, so the row read back shows exactly what was sent.
            assertEquals(1234.5, query.executeSelect(conn, "SELECT ?").getRow(0).getNumber(0));
        }
        finally
        {
            java.util.Locale.setDefault(locale);
            conn.conn.close();
        }
    }
}
