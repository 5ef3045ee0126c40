/*
 * Drives the task API of resource as sa against one test server and one sa session, in the order
 * the @Order numbers set. Task rows are written and removed over JDBC. The ids set collects every
 * task id so cleanup can remove their rows from all five task tables before the server starts and
 * after it stops. history polls getstatus until a task has enough history rows and nothing running
 * or queued. Later tests register extra task classes with MccTasks and start a second server
 * process as a front server.
 */
package exs.proc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.stream.Stream;

import exc.client.GHost;
import exc.com.GRow;
import exc.com.WCUtil;
import exs.cfg.MC;
import exs.cfg.MccTasks;
import exs.event.WCEventByCompany;
import exs.event.WCEventInt;
import exs.serv.TestServer;
import exs.serv.WCTableService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The task API of "resource" as sa against a test server: a daily task missed before the start is
 * caught up with one history row; a task is added, started on demand with its stored parameters, its
 * history and log read, and deleted; a front server started with -batchserver hands START to the
 * test server; queued starts run under their own filters; a STOP after an update stops the run.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WCServiceProcletTest
{
  static final String DB = "jdbc:mariadb://127.0.0.1:3306/" + TestServer.DB;
  /**
   * A fixed id, so cleanup can remove the daily task's rows left by an earlier run.
   */
  static final int DAILY = 990001;
  /**
   * Mutable, because add records every new task id here for cleanup.
   */
  static final Set<Integer> ids = new HashSet<>(Set.of(DAILY));
  /**
   * sa's session, shared by all tests; it is opened in start after the server is up.
   */
  static GHost sa;

  @BeforeAll
  static void start() throws Exception
  {
    // Rows left by an interrupted run would change the expected history counts.
    cleanup();
    // A daily task set for 00:00 that may run when missed. Its only history row is two days old,
    // so the first test expects one catch-up run at server start.
    sql("INSERT INTO MCTASK (COMPID,TASKID,NAME,RUNTYPE,FREQUENCY,RUN_HHMM,SEND_EMAIL,ENABLED_IND,RUN_MISSED_IND,CLASS_CODE,LAST_UPDATE,HISTORY)"
        + " VALUES (0," + DAILY + ",'Daily tag','D','EVD','0000','F','Y','Y','NLSTAG',NOW(),5)");
    sql("INSERT INTO MCTASK_HISTORY (COMPID,TASKID,START_TS,STOP_TS,RETCODE,FILTER) VALUES (0," + DAILY
        + ",NOW()-INTERVAL 2 DAY,NOW()-INTERVAL 2 DAY,0,'*')");
    // The task rows go in first so the server sees them when it starts.
    TestServer.start();
    sa = TestUsers.host();
    assertEquals(0, sa.logon("sa", "test-pw"), sa.getText());
  }

  @AfterAll
  static void stop() throws Exception
  {
    TestServer.stop();
    cleanup();
  }

  static void cleanup() throws Exception
  {
    // Set.toString gives e.g. [990001, 42], which becomes the SQL list (990001, 42); the order of
    // a HashSet does not matter here.
    String in = ids.toString().replace('[', '(').replace(']', ')');
    for (String t : new String[] {"MCTASK", "MCTASK_PARMS", "MCTASK_HISTORY", "MCTASK_RUNNING", "MCTASK_QUEUE"})
      sql("DELETE FROM " + t + " WHERE COMPID=0 AND TASKID IN " + in);
  }

  static void sql(String statement) throws Exception
  {
    try (Connection c = DriverManager.getConnection(DB, "root", ""))
    {
      c.createStatement().executeUpdate(statement);
    }
  }

  /**
   * Builds a resource request for company 0 and type TASK. PARM0 is set only when a GRow is given,
   * so null leaves it out.
   */
  static GRow parm(String method, Object parm0)
  {
    GRow parm = new GRow();
    parm.setNumber(MC.API_COMPID, 0);
    parm.setText(MC.API_TYPE, MC.TASK);
    parm.setText(MC.API_METHOD, method);
    if (parm0 instanceof GRow)
      parm.setRow(MC.API_PARM0, (GRow) parm0);
    return parm;
  }

  static GRow call(GHost h, String method, Object parm0)
  {
    // Any return code other than 0 fails the test with the method name and the server's text.
    assertEquals(0, h.exec("resource", parm(method, parm0)), method + ": " + h.getText());
    return (GRow) h.getResult();
  }

  /** Adds an on-demand task of the class code with the stored parameter lang=EN_US. */
  static GRow add(GHost h, String name, String classCode)
  {
    GRow task = new GRow(), parms = new GRow(), lang = new GRow();
    task.setText(MC.TASK_NAME, name);
    task.setText(MC.TASK_RUNTYPE, MC.RUNTYPE_ON_DEMAND);
    task.setText(MC.TASK_SEND_EMAIL, MC.TASK_UPON_FAILURE);
    task.setText(MC.TASK_ENABLED_IND, "Y");
    task.setText(MC.TASK_CLASS_CODE, classCode);
    lang.setText(MC.TASKP_NAME, "lang");
    lang.setText(MC.TASKP_VALUE, "EN_US");
    parms.addRow(lang);
    task.setRow(MC.TASK_PARMS, parms);
    GRow added = call(h, MC.API_ADD, task);
    // Recorded at once, so cleanup still removes the task if the test fails before its delete.
    ids.add((int) added.getNumber(MC.TASK_TASKID));
    return added;
  }

  /** Starts the task with no parameters under the filter. */
  static void start(GHost h, GRow task, String filter)
  {
    // Works on a copy so the caller's row keeps its stored parameters. The empty parameter row is
    // what the second test relies on to see the stored lang=EN_US used.
    GRow start = (GRow) task.copy();
    start.setRow(MC.TASK_PARMS, new GRow());
    start.setText(MC.TASK_FILTER, filter);
    call(h, MC.API_START, start);
  }

  static GRow rowsOf(GRow rows, int taskId)
  {
    // Column 1 of status rows holds the task id; rows of other tasks are dropped.
    GRow result = new GRow();
    for (int i = 0; i < rows.count(); i++)
      if ((int) rows.getRow(i).getNumber(1) == taskId)
        result.addRow(rows.getRow(i));
    return result;
  }

  /** The history rows of the task once it has n and nothing of it runs or waits (or a minute is over). */
  static GRow history(GHost h, int taskId, int n) throws Exception
  {
    // Polls every 250 ms for at most 60 s. On timeout it returns what it has, so the caller's
    // count assertion reports the shortfall.
    for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(250))
    {
      GRow status = call(h, MC.API_GETSTATUS, null), runs = rowsOf(status.getRow(WCEventByCompany.TASK_HISTORY), taskId);
      // && binds tighter than ||: return when there are n rows and no running or queued entry, or
      // when time is up.
      if (runs.count() >= n && rowsOf(status.getRow(WCEventByCompany.TASK_RUNNING), taskId).count() + rowsOf(status.getRow(WCEventByCompany.TASK_QUEUED), taskId).count() == 0
          || System.currentTimeMillis() > end)
        return runs;
    }
  }

  @Test
  @Order(1)
  void missedDailyRunCaughtUpOnceAtStart() throws Exception
  {
    // Two rows: the one inserted in start and the catch-up at server start.
    GRow runs = history(sa, DAILY, 2);
    assertEquals(2, runs.count(), "the earlier run and the catch-up");
    assertEquals(0, (int) runs.getRow(0).getNumber(MC.TASKH_RETCODE), runs.getRow(0).getText(MC.TASKH_MSGTEXT));
  }

  @Test
  @Order(2)
  void addStartReadHistoryAndLogDelete() throws Exception
  {
    GRow task = add(sa, "API tag", "NLSTAG");
    int id = (int) task.getNumber(MC.TASK_TASKID);
    assertEquals(1, rowsOf(call(sa, MC.API_GET, null), id).count());
    start(sa, task, "");
    GRow run = history(sa, id, 1).getRow(0);
    assertEquals(0, (int) run.getNumber(MC.TASKH_RETCODE), "the NLS tag task on the shipped home: " + run.getText(MC.TASKH_MSGTEXT));
    assertEquals("SA", run.getText(MC.TASKH_START_USER));
    // getlog takes the history row and returns the log lines in array 0.
    String log = String.join("\n", call(sa, MC.API_GETLOG, run).getArray(0));
    assertTrue(log.contains("API tag (lang=EN_US)"), "started with the stored parameters: " + log);
    call(sa, MC.API_DELETE, task);
    assertEquals(0, rowsOf(call(sa, MC.API_GET, null), id).count());

    // An unknown method answers 100; a user without TASKMAINT is refused with 250.
    assertEquals(100, sa.exec("resource", parm("NOSUCH", null)), "unknown method");
    String[] u = TestUsers.register("TM");
    GHost plain = TestUsers.host();
    assertEquals(0, plain.logon(u[0], u[1]), plain.getText());
    assertEquals(250, plain.exec("resource", parm(MC.API_GET, null)), "without TASKMAINT");
  }

  @Test
  @Order(3)
  void frontServerHandsStartToTheBatchServer() throws Exception
  {
    Path home = Files.createTempDirectory("eersfront");
    try (Stream<Path> files = Files.walk(TestServer.home))
    {
      // Files.walk lists each directory before its contents, so directories are created before
      // their files are copied.
      for (Path p : (Iterable<Path>) files::iterator)
        Files.copy(p, home.resolve(TestServer.home.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
    }
    int[] ports = new int[2];
    for (int i = 0; i < 2; i++)
      try (ServerSocket s = new ServerSocket(0)) { ports[i] = s.getLocalPort(); }
    // A second server in its own JVM, with the same classpath, on the copied home and the two free
    // ports. -batchserver points it at the test server, and its output goes to out.txt.
    Process front = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "exs.serv.WCServer", "-serverhome", home.toString(), "-adminport", "" + ports[0], "-clientport", "" + ports[1],
        "-batchserver", "127.0.0.1:" + TestServer.clientPort).redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
    try
    {
      GHost h = new GHost("127.0.0.1", ports[1]);
      h.setCompanyId(0);
      // Retries the logon every 500 ms; it fails once the process has died or TestServer.WAIT_MS
      // has passed.
      for (long end = System.currentTimeMillis() + TestServer.WAIT_MS; h.logon("sa", "test-pw") != 0; Thread.sleep(500))
        assertTrue(front.isAlive() && System.currentTimeMillis() < end, "front server up: " + h.getText());
      GRow task = add(h, "Front tag", "NLSTAG");
      start(h, task, "");
      GRow runs = history(h, (int) task.getNumber(MC.TASK_TASKID), 1);
      assertEquals(1, runs.count());
      // The run carries the test server's admin port, so the batch server ran it and not the front
      // server.
      assertEquals(TestServer.adminPort, (int) runs.getRow(0).getNumber(MC.TASKH_SERVER_PORT), "run by the batch server");
      call(h, MC.API_DELETE, task);
    }
    finally
    {
      // The reverse path order deletes children before their parent directory.
      front.destroy();
      front.waitFor();
      try (Stream<Path> files = Files.walk(home))
      {
        files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
    }
  }

  @Test
  @Order(4)
  void queuedStartsRunUnderTheirOwnFilters() throws Exception
  {
    // Adds a TASKS entry for class code NLSQ to the cfgini table. Building MccTasks from the
    // extended list is what lets add below use NLSQ.
    String[] cfg = (String[]) WCTableService.get("cfgini").getObject(), queueable = Arrays.copyOf(cfg, cfg.length + 1);
    queueable[cfg.length] = "TASKS99NLSQ~exs.util.WCNLSTablesLangTagHelper~Queued NLS tag~NY";
    new MccTasks(queueable);
    GRow task = add(sa, "Queued tag", "NLSQ");
    int id = (int) task.getNumber(MC.TASK_TASKID);
    // A fake running row makes the task look busy, so the starts with f2 and with an empty filter
    // are queued.
    sql("INSERT INTO MCTASK_RUNNING (COMPID,TASKID,FILTER) VALUES (0," + id + ",'busy')");
    start(sa, task, "f2");
    start(sa, task, "");
    // Removing the row frees the task, so the queued starts can run, and f1 joins them.
    sql("DELETE FROM MCTASK_RUNNING WHERE TASKID=" + id);
    start(sa, task, "f1");
    GRow runs = history(sa, id, 3);
    Set<String> filters = new HashSet<>();
    for (int i = 0; i < runs.count(); i++)
      filters.add(runs.getRow(i).getText(MC.TASKH_FILTER));
    // Each queued start ran under its own filter; the empty filter is recorded as *.
    assertEquals(Set.of("f1", "f2", "*"), filters);
    call(sa, MC.API_DELETE, task);
  }

  /** A task class that runs for a minute. */
  public static class Sleeper implements WCEventInt
  {
    public int execute(String user, Hashtable parms, double asOfDate, boolean fTest)
    {
      WCUtil.sleep(60000);
      return 0;
    }

    public void shutdown()
    {
    }
  }

  @Test
  @Order(5)
  void stopReachesTheRunStartedAfterAnUpdate() throws Exception
  {
    String[] cfg = (String[]) WCTableService.get("cfgini").getObject(), sleeper = Arrays.copyOf(cfg, cfg.length + 1);
    sleeper[cfg.length] = "TASKS98SLEEP~" + Sleeper.class.getName() + "~Sleeper~NN";
    new MccTasks(sleeper);
    // The row returned by the update is used, so the stop has to reach a run started after the
    // update.
    GRow task = call(sa, MC.API_UPDATE, add(sa, "Sleeper", "SLEEP"));
    int id = (int) task.getNumber(MC.TASK_TASKID);
    start(sa, task, "");
    GRow names = new GRow();
    names.setText(0, "Sleeper");
    // getnames for Sleeper shows Y in column 2 while the run is active.
    assertEquals("Y", call(sa, MC.API_GETNAMES, names).getRow(0).getText(2), "running");
    long stop = System.currentTimeMillis();
    call(sa, MC.API_STOP, task);
    GRow runs = history(sa, id, 1);
    // The stopped run ends with 1600, and under 20 s against the task's 60-s sleep shows it was
    // cut short.
    assertEquals(1600, (int) runs.getRow(0).getNumber(MC.TASKH_RETCODE), runs.getRow(0).getText(MC.TASKH_MSGTEXT));
    assertTrue(System.currentTimeMillis() - stop < 20000, "stopped, not run to its end");
    // A second stop with nothing running answers 1620.
    assertEquals(1620, sa.exec("resource", parm(MC.API_STOP, task)), "nothing to stop: " + sa.getText());
    call(sa, MC.API_DELETE, task);
  }
}
