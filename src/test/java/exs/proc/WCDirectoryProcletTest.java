/*
 * Starts the test server for the class and sends directory requests from company-0 clients without
 * a logon. A user registered through TestUsers must be found by dirsearch on the last name.
 * getcompcty must return one company with its countries. An employee inserted into MCHR over JDBC
 * must come back from proffill as a filled registration row.
 */
package exs.proc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import exc.client.GHost;
import exc.com.GRow;
import exc.fe.FeProfile;
import exs.serv.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * register, then dirsearch before a logon (as the sign-up's approver look-up) finding the new user; the companies and countries
 * offered to registration; proffill of an employee of the HR table.
 */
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
    // The row columns follow the order of the requested attribute names, so column 2 is the userid
    // and column 1 the first name.
    assertEquals(0, h.dirSearch("lastname", "Last" + u[0], 10, new String[] {"lastname", "firstname", "userid"}), h.getText());
    GRow rows = (GRow) h.getResult("rows");
    assertEquals(1, rows.count());
    assertEquals(u[0], rows.getRow(0).getText(2));
    assertEquals("Test", rows.getRow(0).getText(1));
  }

  @Test
  void getcompctyAnswersTheCompanyOfTheShippedData() throws Exception
  {
    GHost h = TestUsers.host();
    assertEquals(0, h.exec("getcompcty", new GRow()), h.getText());
    GRow companies = (GRow) h.getResult();
    assertEquals(1, companies.count());
    assertEquals("0", companies.getRow(0).getText(0));
    // Row 0 is the single company: column 0 holds its id and nested row 2 its countries, whose
    // first entry is 840.
    assertEquals("840", companies.getRow(0).getRow(2).getRow(0).getText(0));
  }

  @Test
  void proffillFillsTheRegistrationFromHR() throws Exception
  {
    // nanoTime modulo 100000000 keeps at most eight digits, e.g. H12345678, so each run uses a new
    // employee number.
    String empno = "H" + System.nanoTime() % 100000000L;
    try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + TestServer.DB, "root", "");
      Statement s = c.createStatement())
    {
      s.executeUpdate("INSERT INTO MCHR (COMPID, CTYID, EMPNO, EMPFIRST, EMPLAST, EMAIL) VALUES (0, '840', '"
        + empno + "', 'Hanna', 'Hired', 'hanna@example.com')");
    }
    // In order: employee number, last name, company id and country id, matching the MCHR row
    // inserted above.
    GRow parm = new GRow();
    parm.setText(0, empno);
    parm.setText(1, "Hired");
    parm.setText(2, "0");
    parm.setText(3, "840");
    GHost h = TestUsers.host();
    assertEquals(0, h.exec("proffill", parm), h.getText());
    GRow reg = (GRow) h.getResult();
    assertEquals("Hanna", reg.getText(FeProfile.EMPFIRST));
    assertEquals("hanna@example.com", reg.getText(FeProfile.EMAIL));
    // The language comes back upper-cased, EN_US, and not as en_US.
    assertEquals("EN_US", h.getResult("lang"));
  }
}
