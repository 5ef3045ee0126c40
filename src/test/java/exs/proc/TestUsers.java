package exs.proc;

import static org.junit.jupiter.api.Assertions.*;

import exc.client.GHost;
import exc.com.GRow;
import exc.fe.FeProfile;
import exs.dir.WCDirectory;
import exs.dir.WCDirectoryFactory;
import exs.serv.TestServer;
import exs.serv.WCCompanyFactory;
import exs.serv.WCRecoveryService;

/** Clients of the test server, and users registered through "register" as the client registers them. */
public class TestUsers
{
  /** A client of the test server for company 0. */
  static GHost host()
  {
    GHost h = new GHost("127.0.0.1", TestServer.clientPort);
    h.setCompanyId(0);
    return h;
  }

  /** The registration row (0 email, 1 empno, 3 userid, 4 first, 6 last name, 17 language, 18 country). */
  static GRow row(String userid)
  {
    GRow reg = new GRow();
    reg.setText(FeProfile.EMAIL, userid.toLowerCase() + "@example.com");
    reg.setText(FeProfile.EMPNO, "E" + userid);
    reg.setText(FeProfile.EMPID, userid);
    reg.setText(FeProfile.EMPFIRST, "Test");
    reg.setText(FeProfile.EMPLAST, "Last" + userid);
    reg.setText(FeProfile.LANG, "en_US");
    reg.setText(FeProfile.CTYID, "840");
    return reg;
  }

  /**
   * Registers a new user and returns {userid, password}. The shipped home runs as Production, where
   * register mails the password instead of answering it, so the test sets one through the directory.
   */
  public static String[] register(String prefix) throws Exception
  {
    String userid = prefix + Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
    GHost h = host();
    assertEquals(0, h.register(row(userid)), "register: " + h.getText());
    String password = "PW" + userid;
    WCCompanyFactory.instance().register(0, Thread.currentThread());
    WCRecoveryService.startTrans(Thread.currentThread());
    WCDirectory dir = WCDirectoryFactory.create();
    try
    {
      dir.connect();
      dir.changepw(dir.read(userid), password);
      WCRecoveryService.commit(Thread.currentThread());
    }
    finally
    {
      dir.disconnect();
      WCCompanyFactory.instance().unregister(Thread.currentThread());
    }
    return new String[] {userid, password};
  }
}
