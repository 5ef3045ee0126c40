/*
 * Starts the test server for the class and signs in users registered through TestUsers. The first
 * test queues the calls FeLogon makes into one batch and reads each result by its position in the
 * batch. Other tests check a wrong password, a request without a session, and an expired password
 * that is changed and then used for a new logon.
 */
package exs.proc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;

import exc.client.GHost;
import exc.client.WCRole;
import exc.com.GRow;
import exc.fe.FeProfile;
import exs.serv.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** logon as exc.fe.FeLogon sends it (in a batch), its errors, and the change of an expired password. */
class WCLogonProcletTest
{
  @BeforeAll
  static void start() throws Exception { TestServer.start(); }

  @AfterAll
  static void stop() throws Exception { TestServer.stop(); }

  @Test
  void logonBatchAsFeLogonSendsIt() throws Exception
  {
    String[] u = TestUsers.register("LB");
    GHost h = TestUsers.host();
    // Calls are only queued until invokeBatch. Request results are numbered in order: logon 0,
    // profile 1, prefill 2, prep 3, code version 4, config 5, table list 6. setUserid takes no
    // slot.
    h.startBatch();
    h.logon(u[0], u[1]);
    h.getProfile(u[0]);
    h.getPrefill(u[0]);
    h.setUserid(u[0]);
    h.getPrep("XXX");
    h.getCodeVersion();
    h.getConfig(u[0], null, null, null);
    h.getTableList("en_US", null);
    // The batch returns one code, which is 0 only if the batch as a whole succeeded.
    assertEquals(0, h.invokeBatch(), h.getText());
    assertNotNull((WCRole) h.getResult(0), "role");
    assertEquals("U", h.getResult(0, "logonas"));
    assertEquals(u[0], ((GRow) h.getResult(1)).getText(FeProfile.EMPID), "profile userid");
    assertNotNull(h.getResult(4), "code version rows");
    GRow cfg = (GRow) h.getResult(5);
    assertEquals("CRF001", cfg.getRow(0).getText(0));
    // The first configuration row and the first entry of its profiles array both name CRF001.
    assertEquals("CRF001", ((GRow) h.getResult(5, "profiles")).getArray(0)[0]);
    assertNotNull(h.getResult(5, "lang"));
    assertTrue(((GRow) h.getResult(6)).count() > 0, "language tables");
  }

  @Test
  void wrongPasswordGives1114() throws Exception
  {
    String[] u = TestUsers.register("WP");
    GHost h = TestUsers.host();
    assertEquals(1114, h.logon(u[0], u[1] + "X"));
  }

  @Test
  void requestWithoutSessionGivesSessionError() throws Exception
  {
    String[] u = TestUsers.register("NS");
    GHost h = TestUsers.host();
    h.setUserid(u[0]);
    // Without a logon the client has no session, so the request gets 254 and no result.
    assertEquals(254, h.getProfile(u[0]), "session timed out");
    assertNull(h.getResult());
  }

  @Test
  void expiredPasswordChangesAndNewOneSignsIn() throws Exception
  {
    String[] u = TestUsers.register("EX");
    try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + TestServer.DB, "root", ""))
    {
      // An entry date in 2000 makes the password expired for the logon that follows.
      c.createStatement().executeUpdate("UPDATE USR SET ENTRYDATE='2000-01-01' WHERE USERID='" + u[0] + "'");
    }
    GHost h = TestUsers.host();
    h.startBatch();
    h.logon(u[0], u[1]);
    h.getProfile(u[0]);
    assertEquals(1123, h.invokeBatch(), "expired, as FeLogon sees it");
    // setPassword sets the old password that changePassword sends, so a wrong one is refused with
    // 1114 before the right one is tried.
    h.setPassword(u[1] + "X");
    assertEquals(1114, h.changePassword("NEWPW123"), "a wrong old password");
    h.setPassword(u[1]);
    assertEquals(0, h.changePassword("NEWPW123"), h.getText());
    // A fresh client signing in proves the new password is stored.
    assertEquals(0, TestUsers.host().logon(u[0], "NEWPW123"));
  }
}
