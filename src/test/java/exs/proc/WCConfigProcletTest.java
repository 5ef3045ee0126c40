/*
 * Starts the test server once for the class, then from a fresh company-0 client asks, without
 * logging on, for a shipped table and for the en_US table list. Each request must return 0 and a
 * result row with at least one entry.
 */
package exs.proc;

import static org.junit.jupiter.api.Assertions.*;

import exc.client.GHost;
import exc.com.GRow;
import exs.serv.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** gettable of a shipped table, and the language table list before logon. */
class WCConfigProcletTest
{
  @BeforeAll
  static void start() throws Exception { TestServer.start(); }

  @AfterAll
  static void stop() throws Exception { TestServer.stop(); }

  @Test
  void gettableOfAShippedTable() throws Exception
  {
    GHost h = TestUsers.host();
    assertEquals(0, h.getTable("NLSBASE_EN_US"), h.getText());
    assertTrue(((GRow) h.getResult()).count() > 0);
  }

  @Test
  void gettablistBeforeLogon() throws Exception
  {
    GHost h = TestUsers.host();
    assertEquals(0, h.getTableList("en_US"), h.getText());
    assertTrue(((GRow) h.getResult()).count() > 0);
  }
}
