/*
 * Decides when an interval-recurring task is due: on a non-holiday weekday allowed by its day mask
 * and inside the inclusive start-to-stop time window, it becomes due once more than runTime_ has
 * passed since its last run.
 */
package exs.event;

import exc.com.GRow;
import exc.com.WCDate;

import exs.cfg.MC;
import exs.serv.WCServerException;

public class WCEventRecurInterval extends WCEvent
{
  private static final boolean debug = true;

  private int dayNumber_;

  public WCEventRecurInterval(GRow task,
                              GRow taskParms,
                              WCEventByCompany eventByCompany)
    throws WCServerException
  {
    super(task, taskParms, eventByCompany);
    // column 4 of the task row holds the day mask
    dayNumber_ = getDay(task.getText(MC.TASK_FREQUENCY));
  }

  /**
   * Determine if this event is ready to run.
   */
  public boolean isTimeToRun() throws WCEventException {
    boolean timeToRun = false;    // Defaults
    WCDate d = new WCDate();
    double now = d.getDateTime();
    double t   = d.getTime();

    if (isValidDay(dayNumber_, d.getWeekDay()) &&
      t >= startTime_                  &&
      t <= stopTime_ &&
      !isHoliday(d.getDate()))
    {
      // Here runTime_ acts as the gap between runs, added to the last run's date-time; the strict
      // comparison leaves a check landing exactly on the gap not yet due.
      if (now > (getLastRunDateTime() + runTime_))
        timeToRun = true;
      else
        timeToRun = false;
    } else {
      timeToRun = false;
    }

    return(timeToRun);
  }
}
