/*
 * Runs the directory service against an UnboundID in-memory LDAP server. The server has base
 * o=eers, a bind user and no schema, and listens on a free loopback port. TestServer.start
 * receives arguments naming the LDAP directory type and the in-memory server's address. The tests
 * register users through TestUsers and read their entries straight from the in-memory server: the
 * company id, the ersLocked failure count and lock, and ersEntryDate for expiry. Directory error
 * codes are checked both through the client and through a WCDirectory opened in the test thread.
 */
package exs.proc;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import exc.client.GHost;
import exc.com.GRow;
import exs.dir.WCDirAttribute;
import exs.dir.WCDirEntry;
import exs.dir.WCDirException;
import exs.dir.WCDirectory;
import exs.dir.WCDirectoryFactory;
import exs.serv.TestServer;
import exs.serv.WCCompanyFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The server's DIR service on LDAP (DIR_TYPE "LDAP", the shipped ldap.properties): an in-memory
 * directory server on the loopback address, schema checking off, stands in for the directory server.
 */
class WCDirLDAPTest
{
  /**
   * Shared by every test; created in start and shut down in stop.
   */
  static InMemoryDirectoryServer ldap;

  @BeforeAll
  static void start() throws Exception
  {
    InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("o=eers");
    // A null schema turns off checking, so entries with the ers* attributes are accepted as
    // written.
    cfg.setSchema(null);
    cfg.addAdditionalBindCredentials("cn=Directory Manager", "secret");
    // Port 0 lets the system pick a free port; getListenPort reads it back for the server
    // arguments.
    cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    ldap = new InMemoryDirectoryServer(cfg);
    ldap.startListening();
    // The base entry must exist before any user is added beneath it.
    ldap.add("dn: o=eers", "objectClass: organization", "o: eers");
    // Runs only after startListening, because the arguments need the port that was picked.
    TestServer.start("eers.xml", "\"System Default\"", "\"LDAP\"",
      "ldap.properties", "localhost:10389", "127.0.0.1:" + ldap.getListenPort());
  }

  @AfterAll
  static void stop() throws Exception
  {
    TestServer.stop();
    // true also closes connections that are still open.
    ldap.shutDown(true);
  }

  /**
   * Reads the ersLocked attribute straight from the directory: "1" after one failed logon and "N"
   * after a good one, as the tests below show.
   */
  static String locked(String userid) throws Exception
  {
    return ldap.getEntry("uid=" + userid + ",o=eers").getAttributeValue("ersLocked");
  }

  @Test
  void logonRegisterAndSearchOnLdap() throws Exception
  {
    String[] u = TestUsers.register("LD");
    assertEquals("0", ldap.getEntry("uid=" + u[0] + ",o=eers").getAttributeValue("ersCompId"));
    GHost h = TestUsers.host();
    // The registered password is upper case, so acceptance of the lower-cased one shows that this
    // logon ignores case.
    assertEquals(0, h.logon(u[0], u[1].toLowerCase()), h.getText());
    assertEquals(0, h.dirSearch("lastname", "last" + u[0].toLowerCase(), 10, new String[] {"lastname", "firstname", "userid"}), h.getText());
    GRow rows = (GRow) h.getResult("rows");
    assertEquals(1, rows.count());
    assertEquals(u[0], rows.getRow(0).getText(2));

    // One wrong password gives 1114 and raises ersLocked to 1; the good logon that follows resets
    // it to N.
    assertEquals(1114, TestUsers.host().logon(u[0], "WRONG1"));
    assertEquals("1", locked(u[0]));
    assertEquals(0, TestUsers.host().logon(u[0], u[1]));
    assertEquals("N", locked(u[0]), "a good logon resets the count");
    // Five more failures from the reset count lock the account, and then even the right password
    // gets 1121.
    for (int i = 1; i <= 5; i++)
      assertEquals(1114, TestUsers.host().logon(u[0], "WRONG1"), "attempt " + i);
    assertEquals(1121, TestUsers.host().logon(u[0], u[1]), "locked after 5 attempts");

    String[] x = TestUsers.register("LX");
    // Setting the entry date back to 2000-01-01 makes the password expired, and logon answers
    // 1123.
    ldap.modify("dn: uid=" + x[0] + ",o=eers", "changetype: modify", "replace: ersEntryDate", "ersEntryDate: 20000101");
    assertEquals(1123, TestUsers.host().logon(x[0], x[1]), "expired");
  }

  /**
   * Passes only if the call throws WCDirException with this result code; no exception, or another
   * type, fails the test.
   */
  static void assertCode(int code, Executable call)
  {
    assertEquals(code, assertThrows(WCDirException.class, call).getResultCode());
  }

  @Test
  void errorCodesAsOnTheDatabaseDirectory() throws Exception
  {
    String[] u = TestUsers.register("LE");
    GHost h = TestUsers.host();
    assertEquals(1109, h.register(TestUsers.row(u[0])), "userid taken");
    assertEquals(1115, h.logon("NO" + u[0], "SECRET1"));
    assertEquals(0, h.logon(u[0], u[1]), h.getText());
    assertEquals(1130, h.dirSearch("compid", "0", 10, null));
    assertEquals(1131, h.changePassword("AB"));

    // Binds company 0 to this thread so the directory opened here works for that company; the
    // finally block undoes the binding.
    WCCompanyFactory.instance().register(0, Thread.currentThread());
    WCDirectory dir = WCDirectoryFactory.create();
    try
    {
      dir.connect();
      // A password of a single space counts as a failed attempt, as the check of ersLocked that
      // follows proves.
      assertCode(1114, () -> dir.authenticate(u[0], " ", false));
      assertEquals("1", locked(u[0]), "an empty password counts, not bound anonymously");
      assertCode(1115, () -> dir.read("NO" + u[0]));
      assertCode(1115, () -> dir.delete("NO" + u[0]));
      WCDirEntry other = new WCDirEntry();
      other.add(new WCDirAttribute("userid", "NO" + u[0]));
      // Modifying an entry whose userid does not exist gives 1127.
      assertCode(1127, () -> dir.modify(other));
    }
    finally
    {
      dir.disconnect();
      WCCompanyFactory.instance().unregister(Thread.currentThread());
    }

    // An explicit lock through the client makes the next logon fail with 1122, even with the right
    // password.
    assertEquals(0, h.lockUser(u[0], true), h.getText());
    assertEquals(1122, TestUsers.host().logon(u[0], u[1]));
  }
}
