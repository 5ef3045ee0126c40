package exs.event;

import exc.com.GRow;
import exc.com.WCDate;

import exs.cfg.MC;
import exs.serv.WCServerException;

public class WCEventRecurTime extends WCEvent
{
  protected static final boolean debug = false;

  private int dayNumber_;

  public WCEventRecurTime(GRow task,
                          GRow taskParms,
                          WCEventByCompany eventByCompany)
    throws WCServerException
  {
    super(task, taskParms, eventByCompany);
    // column 4 of the task row holds the day mask
    dayNumber_ = getDay(task.getText(MC.TASK_FREQUENCY));
  }

  /**
   * The run date is the date of a missed previous run, otherwise today.
   */
  protected double getRunDate() {
    double runDate;

    try {
      runDate = getPrevTimeToRun();
      // 0 from getPrevTimeToRun means no missed run, so today's date is used. An exception falls
      // back to today as well.
      if (runDate==0) runDate = WCDate.today();
    } catch (WCEventException e) {
      runDate = WCDate.today();
    }

    return(runDate);
  }

  public boolean isPrevTimeToRun()
    throws WCEventException
  {
    return(getPrevTimeToRun() > 0);
  }

  /**
   * determine if this task missed its scheduled time in the past.
   * Returns the date the task should have run, or 0 if no run was missed.
   */
  protected double getPrevTimeToRun()
    throws WCEventException
  {
    boolean timeToRun = false;
    double prevDate = 0;
    double lastRunDateTime = getLastRunDateTime();

    WCDate d = new WCDate();

    // Only tasks flagged with isRunMissed that have run before are checked. A last run of 0 always
    // yields 0.
    if (isRunMissed() && lastRunDateTime > 0) {
      // If today itself qualifies, the missed date is today. Otherwise the search goes back toward
      // the last run.
      timeToRun = isDateOkay(d, lastRunDateTime) &&
        isTimeOkay(d, lastRunDateTime);
      if (timeToRun)
        prevDate = d.getDate();
      else
        prevDate = findPreviousDay(d.getDateTime(), lastRunDateTime);
    }

    return(prevDate);
  }

  /**
   * Optional method that says whether or not this event can be started even
   * if it isn't in the schedule table.
   */
  protected boolean isStartable() { return(true); }

  /**
   * Determine if this event is ready to run: today is a valid, non-holiday
   * day and the scheduled run time has passed without a run since.
   */
  public boolean isTimeToRun() throws WCEventException {
    WCDate d = new WCDate();
    return(isDateOkay(d, getLastRunDateTime()) &&
           isTimeOkay(d, getLastRunDateTime()));
  }


  /**
   * Keep going backwards from current date and compare the day of week in the day mask.
   */
  private double findPreviousDay(double currDate,
                               double lastRunDateTime)
  {
    boolean found = false;
    // The search starts the day before and stops before the last run's day. With a last run on day
    // 100 and currDate 103.x, it checks 102.x and 101.x and returns 0 if neither is a valid
    // non-holiday day.
    double prevDate = currDate - 1;

    while (((int)prevDate)>((int)lastRunDateTime)) {
      if (isValidDay(dayNumber_, WCDate.getWeekDay(prevDate))
          && !isHoliday(prevDate))
      {
        found = true;
        break;
      }
      prevDate--;
    }

    if (!found) prevDate = 0;
    return(prevDate);
  }

  /**
   * Return true if we are within correct day.
   */
  private final boolean isDateOkay(WCDate d, double lastRunDateTime) {
    return(isValidDay(dayNumber_, d.getWeekDay()) && !isHoliday(d.getDate()));
  }

  /**
   * Return true if the time of day is okay. Okay means that the run time we want
   * to run the task is on a different day (ie its yesterday or older) or the scheduled
   * time to run is later than the last time this task ran.
   */
  private final boolean isTimeOkay(WCDate d, double lastRunDateTime) {
    boolean fTime = false;

    // On a later day, it only needs the time of day to be past runTime_. On the same day, the last
    // run must also have been before runTime_, which limits the task to one scheduled run per day.
    if ((int) d.getDate() > (int) WCDate.getDate(lastRunDateTime))
      fTime = d.getTime() > runTime_;
    else if (d.getTime() > runTime_)
      fTime = (WCDate.getTime(lastRunDateTime) < runTime_);

    return(fTime);
  }
}
