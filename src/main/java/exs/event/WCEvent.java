package exs.event;

import exc.com.GRow;
import exc.com.WCDate;
import exc.com.WCUtil;

import exs.cfg.MC;
import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBQuery;
import exs.pay.WCBatchReport;
import exs.serv.WC;
import exs.serv.WCCompanyFactory;
import exs.serv.WCLogObserver;
import exs.serv.WCLogger;
import exs.serv.WCMailService;
import exs.serv.WCRegistryEntry;
import exs.serv.WCServerException;
import exs.user.WCUser;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base scheduler class. Contains generic scheduler support functions.
 * This class is instantiated from a database specified GRow and
 * runs the scheduled event through a set of proxy objects. A successor
 * task may be set to run after this task completes successfully.
 */
public class WCEvent
{
  /** Default filter: matches any instance of the task. */
  public static final String DEFAULT_FILTER = "*";

  /**
   * Delete task service sql statements.
   */
  private static final String DELETE =
    "DELETE FROM MCTASK " +
    "WHERE COMPID=? AND TASKID=?";
  /**
   * Insert task service sql statements. Only used if no history.
   */
  private static final String INSERT =
    "INSERT INTO MCTASK " +
    "(COMPID,TASKID,NAME,RUNTYPE,FREQUENCY,ONETIME_DATE," +
    "PRE_TASKID,RUN_HHMM,START_HHMM,STOP_HHMM," +
    "SEND_EMAIL,ENABLED_IND,RUN_MISSED_IND," +
    "RUN_HOLIDAY_IND,DEBUG_IND,CONFIRM_IND," +
    "RETRY_COUNT,RETRY_WAIT_MIN,CLASS_CODE,LAST_USER,LAST_UPDATE,EMAIL) " +
    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  /**
   * Insert task service sql statements. Only used if history enabled.
   */
  private static final String INSERT_WITH_HISTORY =
    "INSERT INTO MCTASK " +
    "(COMPID,TASKID,NAME,RUNTYPE,FREQUENCY,ONETIME_DATE," +
    "PRE_TASKID,RUN_HHMM,START_HHMM,STOP_HHMM," +
    "SEND_EMAIL,ENABLED_IND,RUN_MISSED_IND," +
    "RUN_HOLIDAY_IND,DEBUG_IND,CONFIRM_IND," +
    "RETRY_COUNT,RETRY_WAIT_MIN,CLASS_CODE,LAST_USER,LAST_UPDATE,EMAIL,HISTORY) " +
    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  /**
   * Update task service sql statements. Only used if no history.
   */
  private static final String UPDATE =
    "UPDATE MCTASK SET " +
    "COMPID=?,TASKID=?,NAME=?,RUNTYPE=?,FREQUENCY=?,ONETIME_DATE=?," +
    "PRE_TASKID=?,RUN_HHMM=?,START_HHMM=?,STOP_HHMM=?," +
    "SEND_EMAIL=?,ENABLED_IND=?,RUN_MISSED_IND=?," +
    "RUN_HOLIDAY_IND=?,DEBUG_IND=?,CONFIRM_IND=?," +
    "RETRY_COUNT=?,RETRY_WAIT_MIN=?,CLASS_CODE=?,LAST_USER=?,LAST_UPDATE=?,EMAIL=? " +
    "WHERE COMPID=? AND TASKID=?";
  /**
   * Update task service sql statements. Only used if history enabled.
   */
  private static final String UPDATE_WITH_HISTORY =
    "UPDATE MCTASK SET " +
    "COMPID=?,TASKID=?,NAME=?,RUNTYPE=?,FREQUENCY=?,ONETIME_DATE=?," +
    "PRE_TASKID=?,RUN_HHMM=?,START_HHMM=?,STOP_HHMM=?," +
    "SEND_EMAIL=?,ENABLED_IND=?,RUN_MISSED_IND=?," +
    "RUN_HOLIDAY_IND=?,DEBUG_IND=?,CONFIRM_IND=?," +
    "RETRY_COUNT=?,RETRY_WAIT_MIN=?,CLASS_CODE=?,LAST_USER=?,LAST_UPDATE=?,EMAIL=?,HISTORY=? " +
    "WHERE COMPID=? AND TASKID=?";
  /** Update delete parms sql statement. */
  private static final String DELETE_PARMS =
    "DELETE FROM MCTASK_PARMS " +
    "WHERE COMPID=? AND TASKID=?";
  /** Update insert parms sql statement. */
  private static final String INSERT_PARMS =
    "INSERT INTO MCTASK_PARMS " +
    "(COMPID,TASKID,NAME,VALUE) " +
    "VALUES (?,?,?,?)";
  /** Email indicator: always send. */
  protected static final char ALWAYS = 'A';
  /** Email indicator: send on failure. */
  protected static final char ON_FAILURE = 'F';
  /** Email indicator: send on success. */
  protected static final char ON_SUCCESS = 'S';
  /** = 100 - schedule task for Monday through Friday. */
  protected static final int WEEKDAY = 100;

  /** = 101 - schedule task for Saturday and Sunday. */
  protected static final int WEEKEND = 101;

  /** = 102 - schedule task for every day of the week. */
  protected static final int EVERYDAY = 102;
  /** Text values for valid days of the week. Used to convert from text to codes. */
  protected static final String VALID_DAYS_TEXT[] = {
    "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT", "WKD", "WKE", "EVD"};
  /** Code values for valid days of the week. Used to convert from text to codes. */
  protected static final int VALID_DAYS_CODE[] =
    {0,     1,    2,     3,     4,     5,    6,     WEEKDAY, WEEKEND, EVERYDAY};

  /** Flag for debug messages - if true output is System.out.println. */
  protected static final boolean debug = true;

  /** Name of the event or task from MCTASK.NAME. */
  private String eventName_;
  /** Type of event/task from MCTASK.RUNTYPE. Type B = Batch. */
  private String eventType_;
  /** Java class name for the task, looked up from the class code. */
  private String className_;
  /** Class code for the task from MCTASK.CLASS_CODE. */
  private String classCode_;
  /** Flag indicating if task is enabled. */
  private boolean enabledInd_;
  /** Task level debug flag. */
  private boolean debugInd_;
  /**
   * Flag indicating if run should be skipped if the current
   * day is a defined holiday.
   */
  private boolean honorHolidayInd_;
  /** Retry count after unsuccessful task completion. */
  private int retryCount_;
  /** Retry wait time in minutes before retrying unsuccessful task. */
  private int retryWaitMinutes_;
  /** Indicator of frequency to send emails. Options are: A, S, F */
  private char sendEmailCode_;
  /** Email address from MCTASK.EMAIL. */
  private String emailAddress_;
  /** Flag indicating if a task missed with current scheduled day/time
   * information should be executed as soon as possible. */
  private boolean runMissedInd_;
  /** Reference to thread in which the task is executing. */
  private Thread proxyRunner_;
  /** Successor task to be run after this task completes successfully. */
  private WCEvent successor_;
  /** Company Id from MCTASK.COMPID. */
  private int companyId_;
  /** Task Id from MCTASK.TASKID. */
  private int taskId_;
  /** Predecessor task Id from MCTASK.PRE_TASKID. */
  private int predecessor_;
  /** Last User to Update this task from MCTASK.LAST_USER. */
  protected String lastUser_;
  /** Last date this task was updated from MCTASK.LAST_UPDATE. */
  protected double lastUpdate_;
  /** Value from MCTASK.CONFIRM_IND. */
  private String confirm_;
  /** Scheduled Frequency from MCTASK.FREQUENCY. */
  protected String frequency_;
  /** Scheduled time to run date from MCTASK.RUN_HHMM. */
  protected double runTime_;
  /** Scheduled time to run in HHMM format from MCTASK.RUN_HHMM. */
  protected String runTimeHHMM_;
  /** Scheduled start date/time in date format from MCTASK.START_HHMM. */
  protected double startTime_;
  /** Scheduled start date/time in HHMM format from MCTASK.START_HHMM. */
  protected String startTimeHHMM_;
  /** Scheduled stop date/time in date format from MCTASK.STOP_HHMM. */
  protected double stopTime_;
  /** Scheduled stop date/time in HHMM format from MCTASK.STOP_HHMM. */
  protected String stopTimeHHMM_;
  /** Schedule to run one time date from MCTASK.ONETIME_DATE. */
  protected double oneTimeDate_;
  /** Default parms defined for the task from MCTASK_PARMS. */
  protected Hashtable parms_;

  /** Reference to parent WCEventByCompany object. */
  protected WCEventByCompany eventByCompany_;
  /**
   * Maximum number of previous runs to save from
   * MCTASK.HISTORY. Capped at 999, defaults to 5 if 0.
   */
  protected int maxHistory_;
  /** Userid that started task. */
  private String startUserid_ = "";
  /**
   * Set to true if the TASK_HISTORY setting is enabled.
   */
  protected boolean fHasHistory_;
  /** Task proxy set. Maintains proxy task objects for this multi/single instance Task. */
  private WCEventProxySet eventProxySet_;
  /** Task is queuable if true. */
  private boolean fQueueable_ = true;

  /**
   * Constructor. Construct task using data from MCTASK and MCTASK_PARMS.
   * Resolves the java class name for the task from its class code.
   * @param task the MCTASK data.
   * @param taskParms the MCTASK_PARMS data.
   * @param eventByCompany reference to parent WCEventByCompany.
   * @exception WCServerException if the class code has no class name.
   */
  public WCEvent(GRow task, GRow taskParms, WCEventByCompany eventByCompany)
      throws WCServerException
  {
    eventByCompany_ = eventByCompany;
    // fromGRow must run first because it sets classCode_, which the class-name and queueable
    // lookups below depend on.
    fromGRow(task, taskParms);

    className_ = WCEventService.instance().getTaskClassName(classCode_);
    if (className_ == null || className_.length() == 0) {
      // A class code with no registered class name makes the task unusable, so construction fails
      // with 1614.
      throw new WCServerException(classCode_, 1614);
    }
    fQueueable_ = WCEventService.instance().isQueueable(classCode_);
    fHasHistory_ = WC.isSettingEnabled("TASK_HISTORY");
    // The proxy set is created last because it receives this partly built object.
    eventProxySet_ = new WCEventProxySet(this);
  }

  /**
   * Get the companyId code for this task.
   * @return companyId for this task.
   */
  public final int getCompanyId()
  {
    return companyId_;
  }

  /**
   * Get the name for this task.
   * @return Name for this task in the EN_US language.
   */
  public final String getName()
  {
    // The name is always looked up in EN_US, whatever the caller's language.
    return getTaskName("EN_US");
  }

  /**
   * Get the class code for this task.
   * @return classCode_ for this task. Retrieved from
   * MCTASK.CLASS_CODE for this task.
   */
  public final String getClassCode()
  {
    return classCode_;
  }

  /**
   * When this WCEvent is instanced this method is called to set
   * the scheduled parameters to be used for this task. Data is retrieved
   * from Task and Task_parms database tables.
   *
   * @param task MCTASK table info for this task.
   * @param taskParms MCTASK_PARMS table info for this task.
   */
  public void fromGRow(GRow task, GRow taskParms)
    throws WCServerException
  {
    companyId_ = (int) task.getNumber(MC.TASK_COMPID);
    taskId_ = (int) task.getNumber(MC.TASK_TASKID);
    frequency_ = task.getText(MC.TASK_FREQUENCY);
    oneTimeDate_ = task.getDate(MC.TASK_ONETIME_DATE);
    predecessor_ = (int) task.getNumber(MC.TASK_PRE_TASKID);
    // The trim is needed because getTime splits on fixed positions, and padding would shift the
    // hour and minute digits.
    runTimeHHMM_ = task.getText(MC.TASK_RUN_HHMM).trim();
    runTime_ = getTime(runTimeHHMM_);
    startTimeHHMM_ = task.getText(MC.TASK_START_HHMM).trim();
    startTime_ = getTime(startTimeHHMM_);
    stopTimeHHMM_ = task.getText(MC.TASK_STOP_HHMM).trim();
    stopTime_ = getTime(stopTimeHHMM_);
    confirm_ = task.getText(MC.TASK_CONFIRM_IND);
    eventName_ = task.getText(MC.TASK_NAME);
    eventType_ = task.getText(MC.TASK_RUNTYPE);
    enabledInd_ = getBoolean(task, MC.TASK_ENABLED_IND);
    runMissedInd_ = getBoolean(task, MC.TASK_RUN_MISSED_IND);
    honorHolidayInd_ = getBoolean(task, MC.TASK_RUN_HOLIDAY_IND);
    retryCount_ = (int) task.getNumber(MC.TASK_RETRY_COUNT);
    retryWaitMinutes_ = (int) task.getNumber(MC.TASK_RETRY_WAIT_MIN);
    sendEmailCode_ = getWhenChar(task, MC.TASK_SEND_EMAIL);
    emailAddress_ = task.getText(MC.TASK_EMAIL).trim();
    classCode_ = task.getText(MC.TASK_CLASS_CODE);
    debugInd_ = getBoolean(task, MC.TASK_DEBUG_IND);
    lastUser_ = task.getText(MC.TASK_LAST_USER);
    lastUpdate_ = task.getDate(MC.TASK_LAST_TS);

    // Column 26 holds MCTASK.HISTORY. Values above 999 are capped and exactly 0 becomes 5. For
    // example, 1500 gives 999 and 0 gives 5; any other value is kept.
    maxHistory_ = (int) task.getNumber(MC.TASK_MAX_HISTORY);
    // don't allow max history to be > 999 limit
    maxHistory_ = Math.min(maxHistory_, 999);
    if (maxHistory_ == 0) {
      maxHistory_ = 5;
    }
    // The parameter keys are lower-cased here, while persistParms writes names in upper case.
    // Lookups in parms_ must therefore use lower-case names.
    parms_ = parmsToHashtable(taskParms);
  }

  public GRow toGRow(WCUser user)
  {
    GRow task = new GRow();

    task.setNumber(MC.TASK_COMPID, companyId_);
    task.setNumber(MC.TASK_TASKID, taskId_);
    task.setText(MC.TASK_FREQUENCY, frequency_);
    task.setDate(MC.TASK_ONETIME_DATE, oneTimeDate_);
    task.setNumber(MC.TASK_PRE_TASKID, predecessor_);
    task.setText(MC.TASK_RUN_HHMM, runTimeHHMM_);
    task.setText(MC.TASK_START_HHMM, startTimeHHMM_);
    task.setText(MC.TASK_STOP_HHMM, stopTimeHHMM_);
    task.setText(MC.TASK_CONFIRM_IND, confirm_);
    // The name is written in the requesting user's language rather than the stored eventName_.
    task.setText(MC.TASK_NAME, getTaskName(user));
    task.setText(MC.TASK_RUNTYPE, eventType_);
    task.setText(MC.TASK_ENABLED_IND, (enabledInd_ ? "Y" : "N"));
    task.setText(MC.TASK_RUN_MISSED_IND, (runMissedInd_ ? "Y" : "N") );
    task.setText(MC.TASK_RUN_HOLIDAY_IND, (honorHolidayInd_ ? "Y" : "N") );
    task.setNumber(MC.TASK_RETRY_COUNT, retryCount_);
    task.setNumber(MC.TASK_RETRY_WAIT_MIN, retryWaitMinutes_);
    task.setText(MC.TASK_SEND_EMAIL, String.valueOf(sendEmailCode_));
    task.setText(MC.TASK_EMAIL, emailAddress_);
    task.setText(MC.TASK_CLASS_CODE, classCode_);
    task.setText(MC.TASK_DEBUG_IND, (debugInd_ ? "Y" : "N") );
    task.setText(MC.TASK_LAST_USER, lastUser_);
    task.setDate(MC.TASK_LAST_TS, lastUpdate_);

    task.setNumber(MC.TASK_MAX_HISTORY, maxHistory_);
    GRow taskParms = new GRow();
    for (Enumeration keys = parms_.keys(); keys.hasMoreElements(); ) {
      String name = (String) keys.nextElement();
      String value = (String) parms_.get(name);
      GRow row = new GRow();
      row.setNumber(MC.TASKP_COMPID, companyId_);
      row.setNumber(MC.TASKP_TASKID, taskId_);
      row.setText(MC.TASKP_NAME, name);
      row.setText(MC.TASKP_VALUE, value);
      taskParms.addRow(row);
    }
    // Parameters travel as a nested GRow at column 22. Each row holds company, task, name and
    // value, with the lower-case names used in parms_.
    task.setRow(MC.TASK_PARMS, taskParms);
    return task;
  }

  /**
   * Get the maximum number of previous runs to save from MCTASK.
   */
  public final int getMaxHistory()
  {
    return maxHistory_;
  }

  /**
   * Get the name for the Task/Event given language specified in
   * user setting.
   * @param user indicates language for description lookup.
   */
  protected String getTaskName(WCUser user)
  {
    String name;
    try {
      // If the language code cannot be obtained, the stored eventName_ is used instead.
      name = getTaskName(user.getLangCode());
    } catch (WCServerException e) {
      name = eventName_;
      WCLogger.errorLog(this, e.getMessage());
    }
    return name;
  }

    /**
   * Get the name for the Task/Event given language specified in parameter.
   * @param langCode indicates language for description lookup.
   */
  protected String getTaskName(String langCode)
  {
    String name = eventName_;
    try {
      // The registry key is "TASKID_" followed by the id, for example "TASKID_42" in group "TASK".
      // If the entry is missing or the lookup fails, the stored eventName_ is used.
      WCRegistryEntry re = WCCompanyFactory.instance().get(companyId_).getRegistry()
          .get("TASKID_" + taskId_, "TASK");
      if (re != null) {
        name = re.getDescription(langCode, true);
      }
      else {
        name = eventName_;
      }
    } catch (WCServerException e) {
      WCLogger.errorLog(this, e.getMessage());
    }
    return name;
  }

  /**
   * Convert 3 character day of the week to numeric code.
   * @param dayText of 3 characters day of the week.
   * @return numeric code for day of the week.
   * @exception WCServerException.
   */
  protected int getDay(String dayText)
    throws WCServerException
  {
    int day = -1;
    // The match ignores case. "mon" gives 1, and "WKD", "WKE" and "EVD" give the group codes 100,
    // 101 and 102. Any other text raises 1611.
    dayText = dayText.toUpperCase();
    for (int i = 0; i < VALID_DAYS_TEXT.length; i++) {
      if (dayText.equals(VALID_DAYS_TEXT[i])) {
        day = VALID_DAYS_CODE[i];
        break;
      }
    }
    if (day < 0) {
      throw new WCServerException(dayText, 1611);
    }
    return day;
  }

  /**
   * Convert HHMM date to number.
   * @param hhmm time in HHMM format.
   * @return time value.
   * @exception WCServerException.
   */
  protected double getTime(String hhmm)
    throws WCServerException
  {
    WCDate d = null;
    double time = 0;
    // An empty string gives a time of 0. Otherwise the first two characters are the hour and the
    // next two the minutes, on 1900-01-01. For example, "0930" gives 09:30. Strings shorter than 4
    // characters fail with 1612, and characters past the fourth are ignored.
    if (hhmm.length() > 0) {
      try {
        d = new WCDate(1900, 1, 1,
          WCUtil.str2int(hhmm.substring(0, 2).trim()),
          WCUtil.str2int(hhmm.substring(2, 4).trim()), 0);
        time = d.getTime();
      } catch (StringIndexOutOfBoundsException e) {
        throw new WCServerException(hhmm, 1612);
      }
    }
    return time;
  }

  /**
   * Get the task level debug flag from MCTASK.DEBUG_IND.
   * @return true if task debugging is turned on.
   */
  protected final boolean getDebug()
  {
    return debugInd_;
  }

  /**
   * Get the Task ID for this task.
   * @return Task ID.
   */
  public final int getTaskId()
  {
    return taskId_;
  }

  /**
   * Get the date time of the last successful run.
   * @return last successful run date time.
   */
  protected double getLastRunDateTime()
  {
    return eventByCompany_.getLastRunDateTime(taskId_);
  }

  /**
   * Get the last Date/Time that the Task was updated by a user.
   * @return last update date time.
   */
  public final double getLastUpdate()
  {
    return lastUpdate_;
  }

  /**
   * Get the Task ID for this tasks predecessor.
   * By default there is no predecessor and -1 is returned.
   * @return predecessor Task ID.
   */
  public int getPredecessor()
  {
    return -1;
  }

  /**
   * Get date for checking run status. By default this is now.
   * Can be overridden by sub-classes for specific uses.
   * @return date for run check.
   */
  protected double getRunDate()
  {
    return WCDate.now();
  }

   /**
   * Return status of task. True if it is enabled.
   * @return true if task is enabled.
   */
  protected final synchronized boolean isEnabled()
  {
    return enabledInd_;
  }

  /**
   * Returns true if the task scheduler window was open at some time
   * between the last successful run of the task and the last schedule
   * check time. Always false by default.
   * @return true if task scheduler window was open.
   * @exception WCEventException if an error occurred.
   */
  public boolean isPrevTimeToRun()
    throws WCEventException
  {
    return false;
  }

  /**
   * Returns true if it is time to run the task. Always false by default.
   * @return true if it is time to run.
   * @exception WCEventException if an error occurred.
   */
  public boolean isTimeToRun()
    throws WCEventException
  {
    return false;
  }

  /**
   * Check if scheduled event has not completed executing current run.
   * @return true if not completed.
   */
  protected synchronized boolean isRunning()
  {
    return isRunning("*");
  }

  /**
   * Check if scheduled event or its successor has not completed executing current run.
   * @param filter if specified assume object in context with running.
   * default filter is "*", i.e. any instance of this event is running.
   * @return true if not completed.
   */
  protected synchronized boolean isRunning(String filter)
  {
    boolean fRunning  = eventByCompany_.isRunning(taskId_, filter);
    // Running is checked down the whole successor chain. A task therefore counts as busy while any
    // later task in its chain is still running under the filter.
    if (!fRunning && successor_ != null) {
      fRunning = successor_.isRunning(filter);
    }
    return fRunning;
  }

  /**
   * Check if passed in date is defined as a holiday,
   * if task is supposed to honor holidays.
   * @return true if this is a holiday to be honored.
   */
  protected boolean isHoliday(double date)
  {
    try {
      // The company holiday lookup happens only for tasks that honour holidays. A lookup error is
      // logged and treated as not a holiday.
      return honorHolidayInd_ &&
        WCEventService.instance().getCompany(companyId_).isHoliday(date);
    } catch (WCServerException e) {
      WCLogger.errorLog(this, "getHoliday: " + e.getMessage());
    }
    return false;
  }

  /**
   * If true run this task as soon as possible if it was supposed to
   * run and for some reason did not run at the scheduled date.
   * @return true if task should be run ASAP if missed.
   */
  public final boolean isRunMissed()
  {
    return runMissedInd_;
  }

  /**
   * Indicates if the task can be queued.
   * @return true if task is queueable.
   */
  protected boolean isQueueable()
  {
    return fQueueable_;
  }

  /**
   * Allow batch (non-interactive) tasks to be started.
   * @return true if task can be started.
   */
  protected boolean isStartable()
  {
    // Only tasks whose RUNTYPE is exactly "B" can be started this way.
    return eventType_.equals("B");
  }

  /**
   * Return true if day is weekday.
   * @param dayNum number of day starting with Sunday.
   * @return true if day is weekday.
   */
  protected final boolean isWeekDay(int dayNum)
  {
    return !isWeekEnd(dayNum);
  }

  /**
   * Return true if day is weekend - Sat. or Sun.
   * @param dayNum number of day starting with Sunday.
   * @return true if day is weekend.
   */
  protected final boolean isWeekEnd(int dayNum)
  {
    return dayNum == 6 || dayNum == 0;
  }

  /**
   * Indicates that current day/time will ever cause a run or re-run of the task.
   * @return true if it will ever run for this day/time.
   */
  public boolean isWillRunSometime()
  {
    return true;
  }

  /**
   * Check if the current day matches the scheduled day.
   * The following rules are applied:
   * <ol>
   * <li>if an exact match on scheduled and current day then return true.
   * <li>if everyday (EVD) - return true.
   * <li>if current day is weekEnd and scheduled day is WEEKEND - return true.
   * <li>if current day is weekDay and scheduled day is WEEKDAY - return true.
   * </ol>
   * @param schedDayNum scheduled day number.
   * @param dayNum current day number.
   * @return true if the day is valid for the schedule.
   */
  protected final boolean isValidDay(int schedDayNum, int dayNum)
  {
    // Day numbers start at 0 for Sunday. For example, a schedule of WEEKDAY (100) with Wednesday
    // (3) matches, and WEEKEND (101) matches only 0 or 6.
    return
      schedDayNum == EVERYDAY
      || schedDayNum == dayNum
      || (schedDayNum == WEEKDAY && isWeekDay(dayNum))
      || (schedDayNum == WEEKEND && isWeekEnd(dayNum));
  }

  /**
   * Return the email address for this task if there is one defined.
   * @return email address from MCTASK.EMAIL if there is one.
   */
  protected final String getEmailAddress()
  {
    return emailAddress_;
  }

  /**
   * Returns the thread in which the task is running.
   * @return running thread.
   */
  public final Thread getEventThread()
  {
    return proxyRunner_;
  }

  /**
   * Get the class name for this task. <tt>className_</tt> is the complete java class
   * name used when an object for the task is created.
   * @return java class name.
   */
  protected final String getClassName()
  {
    return className_;
  }

  /**
   * Get default parameters for this task. These parms are used for scheduled runs.
   * @return parms_ default parms for this task.
   */
  protected final Hashtable getDefaultParms()
  {
    return parms_;
  }

  /**
   * Get the number of retries allowed after unsuccessful task completion.
   */
  protected final int getRetryCount()
  {
    return retryCount_;
  }

  /**
   * Get the number of minutes to wait before retrying an unsuccessful task.
   */
  protected final int getRetryWaitMinutes()
  {
    return retryWaitMinutes_;
  }

  /**
   * Return event type.
   */
  public final String getEventType()
  {
    return eventType_;
  }

  /**
   * Return true if the event is of the given type.
   */
  public final boolean isEventType(String type)
  {
    return eventType_.equals(type);
  }

  /**
   * Execute a scheduler task with the default parameters.
   * If an existing task with the same filter is currently running then
   * throw an exception.
   * @exception WCServerException.
   */
  protected void execute()
    throws WCServerException
  {
    execute(getDefaultParms(), "(SCHEDULED)",
      (WCEventNotifyInt) null, DEFAULT_FILTER);
  }

  /**
   * Delete <code>this</code> task.
   * @param lastUser Id of user causing change.
   * @exception WCServerException.
   */
  protected void delete(String lastUser)
    throws WCServerException
  {
    int count = 0;
    String statement = "";
    WCDBQuery query = new WCDBQuery();
    WCDBConnection conn = null;

    try {
      conn = WCDBConnFactory.getConnection("db");
      query.setInteger(0, companyId_);
      query.setInteger(1, taskId_);
      // Rows are removed in this order: parameters, then history, then the task row. Only the task
      // row must delete exactly one row; otherwise 1411 is thrown, after the parameter and history
      // rows are already gone.
      statement = DELETE_PARMS;
      count = query.executeUpdate(conn, statement, false);
      WCEventHistory.deleteAllHistory(conn, this);
      // The keys are bound again before the second statement rather than relying on the earlier
      // bindings.
      query.setInteger(0, companyId_);
      query.setInteger(1, taskId_);
      statement = DELETE;
      count = query.executeUpdate(conn, statement, false);
      if (count != 1) {
        WCLogger.errorLog(this, "No row deleted for statement=" + query.getLastStatement());
        throw new WCDBException(query.getLastStatement(), 1411);
      }
   } finally {
      WCDBConnFactory.disconnect(conn);
    }
  }

  /**
   * Insert or update <code>this</code> task.
   * @param user user causing change.
   * @exception WCServerException.
   */
  protected void persist(WCUser user)
    throws WCServerException
  {
    int count = 0;
    String statement = "";
    WCDBQuery query = new WCDBQuery();
    WCDBConnection conn = null;

    double ts = WCDate.now();
    String lastUser = user.getUserid().toUpperCase();
    // A lastUpdate_ of zero means the row was never stored, so an INSERT is used. The int cast
    // also treats any value below 1 as zero. After a successful save lastUpdate_ is set to the new
    // timestamp, so later saves become UPDATEs.
    if ((int) lastUpdate_ == 0) {
      if (fHasHistory_) {
        statement = INSERT_WITH_HISTORY;
      } else {
        statement = INSERT;
      }
      setInsertColumns(query, lastUser, ts);
   } else {
      if (fHasHistory_) {
        statement = UPDATE_WITH_HISTORY;
      } else {
        statement = UPDATE;
      }
      setUpdateColumns(query, lastUser, ts);
    }
    try {
      conn = WCDBConnFactory.getConnection("db");
      count = query.executeUpdate(conn, statement, false);
      // Exactly one row must be affected. Zero means the update matched no task, or the insert
      // added nothing, and raises 1412.
      if (count != 1) {
        WCLogger.errorLog(this, "No rows inserted/updated for statement="
           + query.getLastStatement());
        throw new WCDBException(query.getLastStatement(), 1412);
      }
      // This receives lastUpdate_ from before this save; the new timestamp is assigned only
      // further down.
      persistParms(conn, query, lastUpdate_);

      // When REGLANG is enabled, the name is also stored as a registry description under the
      // user's language. getTaskName reads it back from there.
      if (WC.isSettingEnabled("REGLANG")
          && WCCompanyFactory.instance().exists(companyId_)) {
        WCRegistryEntry re = WCCompanyFactory.instance().get(companyId_).getRegistry()
            .get("TASKID_" + taskId_, "TASK");
        if (re == null) {
          re = new WCRegistryEntry(companyId_, "TASKID_" + taskId_, "TASK");
        }
        re.setDescription(user.getLangCode(), eventName_);
        re.persist(user.getUserid());
      }
      // The in-memory audit fields are changed only after every statement succeeded. A failure
      // leaves the old values, and the next call repeats the same insert or update choice.
      lastUser_ = lastUser;
      lastUpdate_ = ts;
    } finally {
      WCDBConnFactory.disconnect(conn);
    }
  }

  /**
   * Delete <code>this</code> task parms and reinsert.
   * @param conn database connection to use.
   * @param query parameter setting query.
   * @param lastUpdate date of the task scheduler record last update.
   * @exception WCServerException.
   */
  protected void persistParms(WCDBConnection conn, WCDBQuery query,
      double lastUpdate)
    throws WCServerException
  {
    int count = 0;
    String statement = "";

    // Remove current set of parms and re-insert values.
    query.setInteger(0, companyId_);
    query.setInteger(1, taskId_);
    query.executeUpdate(conn, DELETE_PARMS, false);
    // Parms with empty values are not inserted.
    for (Enumeration keys = parms_.keys(); keys.hasMoreElements(); ) {
      String name = (String) keys.nextElement();
      String value = (String) parms_.get(name);
      statement = INSERT_PARMS;
      query.setInteger(0, companyId_);
      query.setInteger(1, taskId_);
      // Names are stored in upper case, although parms_ holds them in lower case.
      query.setString(2, name.toUpperCase());
      query.setString(3, value);
      // Null or blank values are skipped. Such parameters are therefore dropped from the table and
      // disappear the next time the task is loaded.
      if (value != null && !value.trim().equals("")) {
        count = query.executeUpdate(conn, statement, false);
        if (count != 1) {
          WCLogger.errorLog(this, "No rows inserted/updated for statement="
          + query.getLastStatement());
          throw new WCDBException(query.getLastStatement(), 1412);
        }
      }
    }
  }

  /**
   * Sets up the insert values for the persist statement.
   * @param query parameter setting query.
   * @param user identification of the user that changed the task scheduler.
   * @param ts Date of the task scheduler record update.
   * @exception WCServerException
   */
  protected void setInsertColumns(WCDBQuery query, String user, double ts)
    throws WCServerException
  {
    query.setInteger(0, companyId_);
    query.setInteger(1, taskId_);
    query.setString(2, eventName_);
    query.setString(3, eventType_);
    query.setString(4, frequency_);
    query.setDate(5, oneTimeDate_);
    query.setInteger(6, predecessor_);
    query.setString(7, runTimeHHMM_);
    query.setString(8, startTimeHHMM_);
    query.setString(9, stopTimeHHMM_);
    query.setString(10, String.valueOf(sendEmailCode_));
    query.setString(11, enabledInd_ ? "Y" : "N");
    query.setString(12, runMissedInd_ ? "Y" : "N");
    query.setString(13, honorHolidayInd_ ? "Y" : "N");
    query.setString(14, debugInd_ ? "Y" : "N");
    query.setString(15, confirm_);
    query.setInteger(16, retryCount_);
    query.setInteger(17, retryWaitMinutes_);
    query.setString(18, classCode_);
    query.setString(19, user);
    query.setTimeStamp(20, ts);
    query.setString(21, emailAddress_);
    // HISTORY is the last placeholder of the history statements. It is bound only when
    // fHasHistory_ is set, so that the bound count matches whichever statement persist chose.
    if (fHasHistory_) {
      query.setInteger(22, maxHistory_);
    }
  }

  /**
   * Sets up the update values for the persist statement. Sets the insert values.
   * @param query parameter setting query.
   * @param user identification of the user that changed the task scheduler.
   * @param ts Date of the task scheduler record update.
   * @exception WCServerException
   */
  protected void setUpdateColumns(WCDBQuery query, String user, double ts)
    throws WCServerException
  {
    // The SET list of UPDATE uses the same column order as INSERT, so the insert bindings at
    // positions 0 to 21 (plus 22 for HISTORY) are reused as they are.
    setInsertColumns(query, user, ts);
    // The WHERE keys follow the SET list, so their bind positions shift by one when the HISTORY
    // column is present: 22/23 without history, 23/24 with it. These positions must track the
    // placeholder order in UPDATE and UPDATE_WITH_HISTORY.
    if (fHasHistory_) {
      query.setInteger(23, companyId_);
      query.setInteger(24, taskId_);
    } else {
      query.setInteger(22, companyId_);
      query.setInteger(23, taskId_);
    }
  }

  /**
   * Execute a scheduler task. If an existing task with the same filter
   * is currently running then throw an exception.
   * @param parms parameters for the scheduler call.
   * @param startUserid Id of user starting task or startup for scheduler.
   * @param tell reference to object requesting task execution. If there is
   * no successor to this task it is notified on completion.
   * @param filter string indicating filtering of task steps to run/skip.
   * @exception WCServerException.
   */
  protected void execute(Hashtable parms, String startUserid,
      WCEventNotifyInt tell, String filter)
    throws WCServerException
  {
    execute(parms, startUserid, tell, filter, null);
  }

  /**
   * Execute a scheduler task. If an existing task with the same filter
   * is currently running then throw an exception.
   * @param parms parameters for the scheduler call.
   * @param startUserid Id of user starting task or startup for scheduler.
   * @param tell reference to object requesting task execution. If there is
   * no successor to this task it is notified on completion.
   * @param filter string indicating filtering of task steps to run/skip.
   * @param queue thread pool queue for task scheduling.
   * @exception WCServerException.
   */
  protected synchronized void execute(Hashtable parms, String startUserid,
      WCEventNotifyInt tell, String filter, WCEventQueue queue)
    throws WCServerException
  {
    // A null or empty filter falls back to "*", which matches any running instance.
    if (filter == null || filter.length() == 0) {
      filter = DEFAULT_FILTER;
    }
    // The running check comes before the enabled check. A disabled task that is still running
    // reports 1602, not 1601.
    if (isRunning(filter)) {
      throw new WCEventException(eventName_, 1602);
    }
    if (!enabledInd_) {
      throw new WCEventException(eventName_, 1601);
    }
    // startUserid_ is kept between runs because setDone passes it to the successor. A null
    // argument leaves the previous value in place.
    if (startUserid != null) {
      startUserid_ = startUserid;
    }
    WCEventProxy eventProxy = eventProxySet_.create(parms, tell, filter);
    try {
      WCEventRunning eventRunning = eventByCompany_.setRunning(
        taskId_, eventProxy.hashCode(), startUserid, filter, queue);
      logStartMessage();
      eventProxy.setRunning(eventRunning);
      eventProxy.start();
    } catch (WCServerException e) {
      WCLogger.errorLog(this, "Error starting task. Message=" + e.getMessage()
                        + ". Removing entry from eventProxySet_.");
      eventProxySet_.remove(eventProxy);
      throw e;
    }
  }

  /**
   * Set debugging on for this task.
   * @param b if true turn on debugging for this task.
   */
  protected final void setDebug(boolean b)
  {
    debugInd_ = b;
  }

  /**
   * Called after a task run completes. Records completion, schedules the
   * successor on success, sends mail and notifies the requester.
   * @param eventProxy proxy object for which done is to be set.
   * @param result completion status of job.
   * @param message completion status of job.
   * @param log output from task log output.
   * @param rpts list of reports for the task run.
   * @param tell reference to object requesting task execution.
   * @param running object created when task was started.
   * @exception WCServerException if an error occurred in setting completion values.
   */
  protected synchronized void setDone(WCEventProxy eventProxy, int result,
      String message, WCLogObserver log, WCBatchReport[] rpts,
      WCEventNotifyInt tell, WCEventRunning running)
    throws WCServerException
  {
    WCEventHistory history = null;
    boolean fSuccessorScheduled = false;

    // Errors here are logged and mailed to the admin, not thrown.
    try {
      logStopMessage(result, message);
      // The proxy is removed from the set first, so the set stays in step even if recording
      // completion throws.
      eventProxySet_.remove(eventProxy);
      history = eventByCompany_.setCompleted(this, result, message, log,
          rpts, running);
      // The successor is scheduled only after a result of 0. It inherits the starting user, the
      // requester and this run's filter.
      if (result == 0 && successor_ != null) {
        logSuccessorMessage(successor_);
        try {
          WCEventQueueManager.instance().schedule(successor_, null,
              startUserid_, tell, eventProxy.getFilter());
          fSuccessorScheduled = true;
        } catch (WCServerException e) {
          WCLogger.errorLog(this, "Error starting successor task=" + successor_.getName()
              + ". Message=" + e.getMessage()
              + ".  Attempting to update task history table.");
          // If the successor cannot be scheduled, the failure is written to the successor's own
          // history. Mail goes to the successor's address, so its owner sees why it never ran.
          eventByCompany_.setCompleted(successor_, e.getResultCode(),
              e.getMessage(), (WCLogObserver) null, (WCBatchReport[]) null, null);
          successor_.sendMail(successor_.emailAddress_, null, e.getResultCode(),
              e.getMessage());
        }
      }
     } catch (WCServerException e) {
       WCLogger.errorLog(this, e.getMessage());
       WCMailService.sendAdmin("Task Completion Error", e.getMessage());
     } finally {
      // Send mail for this task if appropriate.
      if (isSendMail(result) && emailAddress_.indexOf("@") > 0) {
        sendMail(emailAddress_, history, result, message);
      }
      // When the successor has been scheduled, the requester is handed on to it and is not notified
      // here. That way it hears only once, at the end of the chain.
      if (tell != null && !fSuccessorScheduled) {
        tell.notify(getName(), result, message);
      }
    }
  }

  /**
   * Enable or disable the execution of a task.
   * @param b if true enable this task.
   */
  protected final synchronized void setEnabled(boolean b)
  {
    enabledInd_ = b;
  }

  /**
   * Set the successor task.
   * @param successor object to be run after this task.
   */
  public final void setSuccessor(WCEvent successor)
  {
    successor_ = successor;
  }

  /**
   * Shut down all running instances of this task.
   */
  protected synchronized void shutdown()
  {
    eventProxySet_.shutdownAll();
 }

  /**
   * Stop the running instances of this task matching the filter.
   * @param milliSecs time to wait for job to end.
   * @param filter string indicating filtering of task steps to run/skip.
   * @exception WCServerException if an error occurred.
   */
  protected synchronized void stopEvent(int milliSecs, String filter)
    throws WCServerException
  {
    eventProxySet_.stop(filter);
  }

  /**
   * Determine if mail should be sent for this task.
   * Task level send mail conditions are determined by
   * <code>sendEmailCode_</code>
   * @param result status of task processing.
   */
  protected boolean isSendMail(int result)
  {
    // A means every run, S means only result 0, and F means any non-zero result. getWhenChar
    // admits no other code.
    return sendEmailCode_ == ALWAYS
      || (sendEmailCode_ == ON_SUCCESS && result == 0)
      || (sendEmailCode_ == ON_FAILURE && result != 0);
  }

  /**
   * Validate send mail representation: A = Always, F = Failure, S = Success.
   * @param parm database column value.
   * @param index of parm.
   * @exception WCServerException.
   */
  private final char getWhenChar(GRow parm, int index)
    throws WCServerException
  {
    String s = parm.getText(index);
    if (s.length() > 0) {
      char ch = s.charAt(0);
      // Only the first character is checked, and the check is case-sensitive. "SX" is read as S,
      // while "a" raises 1608. An empty value raises 1609.
      if (ch != ALWAYS && ch != ON_FAILURE && ch != ON_SUCCESS) {
        throw new WCServerException(s, 1608);
      }
      return ch;
    }
    throw new WCServerException(s, 1609);
  }

  /**
   * Validate boolean representation: Y = true, anything else = false.
   * @param parm database column value.
   * @param index of parm.
   */
  private final boolean getBoolean(GRow parm, int index)
  {
    // Only "Y" or "y" means true. Empty text and any other value mean false.
    return (parm.getText(index).equalsIgnoreCase("Y"));
  }

  /**
   * Log starting of a task.
   */
  private final void logStartMessage()
  {
    WCLogger.infoLog(this, ": event started with class " + className_);
  }

  /**
   * Log starting of a successor task.
   */
  private final void logSuccessorMessage(WCEvent e)
  {
    WCLogger.infoLog(this, ": starting successor event " + e.getName());
  }

  /**
   * Log termination of a task.
   * @param result of task.
   * @param message related to task result.
   */
  private final void logStopMessage(int result, String message)
  {
    StringBuffer buffer = new StringBuffer(256);
    buffer.append(": event ended with class ");
    buffer.append(className_);
    buffer.append(" Result=");
    buffer.append(result);
    buffer.append(" Message=");
    buffer.append(message);
    if (result == 0) {
      WCLogger.infoLog(this, buffer.toString());
    } else {
      WCLogger.errorLog(this, buffer.toString());
    }
  }

  /**
   * On completion of task send email to the given address.
   * @param email address to receive notification.
   * @param history information for current run.
   * @param result from task.
   * @param message from result of run.
   */
  private void sendMail(String email, WCEventHistory history, int result, String message)
  {
    // return if there is no address
    if (email.length() == 0) {
      return;
    }
    // Mail parameter slots: 0 subject, 1 class name, 2 start, 3 stop, 4 result, 5 message, 6
    // company name.
    String[] parms = new String[7];
    String subject = result == 0 ? eventName_ + " - Successful" :  eventName_ + " - Error";
    parms[0] = subject;
    parms[1] = className_;
    parms[4] = Integer.toString(result);
    parms[5] = message;
    // Format dates.
    if (history != null) {
      parms[2] = WCDate.format(history.getStartDateTime(), 0, '-')
          + " " + WCDate.format(history.getStartDateTime(), 10, ':');
      parms[3] = WCDate.format(history.getStopDateTime(), 0, '-')
          + " " + WCDate.format(history.getStopDateTime(), 10, ':');
    } else {
      parms[2] = "";
      parms[3] = "";
    }
    // Mail failures, including a failed company lookup, are only logged, so a completing task
    // never fails because of mail.
    try {
      parms[6] = WCCompanyFactory.instance().get(companyId_).getName();
      WCMailService.send(companyId_, "BATCH", email, parms, null);
    } catch (Exception e) {
      WCLogger.errorLog(this, "Error Sending mail to " + email + ". Message=" + e.getMessage());
    }
  }

  /** Get the task description in string format. */
  public String toString()
  {
    return this.getClass().getName()
      + "(" + eventName_ + ")";
  }

  /** Display a debug message. */
  protected final void dbg(String s)
  {
    // debug is a constant true, so every dbg call prints.
    if (debug) {
      System.out.println(s);
    }
  }

  /**
   * Convert parms GRow into Hashtable.
   * @param taskParms parms in GRow.
   * @return parms in Hashtable.
   * @exception WCServerException if a value is longer than 256 characters.
   */
  private Hashtable parmsToHashtable(GRow taskParms)
    throws WCServerException
  {
    Hashtable table = new Hashtable();
    GRow row;
    for (int i = 0; i < taskParms.count(); i++) {
      row = taskParms.getRow(i);
      String value = row.getText(MC.TASKP_VALUE);
      // A value of exactly 256 characters is accepted; 257 raises 1619 with the lower-cased name.
      if (value.length() > 256) {
        throw new WCServerException(row.getText(MC.TASKP_NAME).toLowerCase(), 1619);
      }
      // Names that differ only in case collapse to one key, and the row read last wins.
      table.put(row.getText(MC.TASKP_NAME).toLowerCase(), value);
    }
    return table;
  }
}
