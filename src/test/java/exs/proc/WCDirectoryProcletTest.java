package exs.proc;

import static org.junit.jupiter.api.Assertions.*;

import exc.client.GHost;
import exc.com.GRow;
import exs.serv.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** register, then dirsearch by a logged-on user finding the new user. */
class WCDirectoryProcletTest
{
  @BeforeAll
  static void start() throws Exception { TestServer.start(); }

  @AfterAll
  static void stop() throws Exception { TestServer.stop(); }

  @Test
  void registerThenDirsearchFindsTheUser() throws Exception
  {
    String[] u = TestUsers.register("DS");
    GHost h = TestUsers.host();
    assertEquals(0, h.logon(u[0], u[1]), h.getText());
    assertEquals(0, h.dirSearch("lastname", "Last" + u[0], 10, new String[] {"lastname", "firstname", "userid"}), h.getText());
    GRow rows = (GRow) h.getResult("rows");
    assertEquals(1, rows.count());
    assertEquals(u[0], rows.getRow(0).getText(2));
    assertEquals("Test", rows.getRow(0).getText(1));
  }
}
