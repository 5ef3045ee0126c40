/*
 * Starts the test server for the class and, after logon, saves a changed profile row with
 * saveprof, then reads it back with getprof. The first name, the userid and a value in column 40
 * must survive the round trip.
 */
package exs.proc;

import static org.junit.jupiter.api.Assertions.*;

import exc.client.GHost;
import exc.com.GRow;
import exc.fe.FeProfile;
import exs.serv.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** saveprof, then getprof returning the saved row. */
class WCProfileProcletTest
{
  @BeforeAll
  static void start() throws Exception { TestServer.start(); }

  @AfterAll
  static void stop() throws Exception { TestServer.stop(); }

  @Test
  void saveprofThenGetprofReturnsTheSavedRow() throws Exception
  {
    String[] u = TestUsers.register("SP");
    GHost h = TestUsers.host();
    assertEquals(0, h.logon(u[0], u[1]), h.getText());
    assertEquals(0, h.getProfile(u[0]), h.getText());
    GRow prof = (GRow) h.getResult();
    prof.setText(FeProfile.EMPFIRST, "Saved");
    // Column 40 is set only to check that a column beyond the named fields is kept.
    prof.setText(40, "kept");
    assertEquals(0, h.saveProfile(u[0], prof), h.getText());
    assertEquals(0, h.getProfile(u[0]), h.getText());
    GRow back = (GRow) h.getResult();
    assertEquals("Saved", back.getText(FeProfile.EMPFIRST));
    assertEquals("kept", back.getText(40));
    assertEquals(u[0], back.getText(FeProfile.EMPID));
  }
}
