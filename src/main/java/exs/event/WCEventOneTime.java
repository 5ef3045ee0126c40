package exs.event;

import exc.com.GRow;
import exc.com.WCDate;

import exs.serv.WCLogger;
import exs.serv.WCServerException;

/** An event task that is scheduled to run once at a set date and time. */
public class WCEventOneTime extends WCEvent
{
  /**
   * Always true, so isTimeToRun always applies its date check.
   */
  protected static final boolean debug = true;
  /** the scheduled date and time */
  private double dateTime_ = oneTimeDate_ + runTime_;
  
  /**
   * dateTime_ is computed from inherited fields after super returns, so it sees the values the
   * super constructor set.
   */
  public WCEventOneTime(
      GRow task, GRow extTask, WCEventByCompany eventByCompany)
    throws WCServerException
  {
    super(task,extTask,eventByCompany);
  }
  
  protected double getRunDate()
  {
    return dateTime_;
  }
  public boolean isPrevTimeToRun()
  {
    boolean timeToRun = false;
    
    // True only when a run was missed and the scheduled time has come.
    if (isRunMissed() && isTimeToRun())
    {
      timeToRun = true;
    }
    
    return timeToRun;
  }
  /** this task is startable */
  public boolean isStartable()
  {
    return true;
  }
  /** check for proper time to run */
  public boolean isTimeToRun()
  {
    boolean timeToRun = false;
    
    double now = WCDate.now();
        
    // The task runs once the scheduled time passes and its last run is older than it. Since
    // dateTime_ never changes, a holiday date means it never runs.
    if (!debug || (now >= dateTime_ && getLastRunDateTime() < dateTime_))
    {
      // do not run on a holiday.
      if (!isHoliday(dateTime_))
      {
        timeToRun = true;
      }
    }
    
    return timeToRun;
  }
  /** true if a missed run is due or the scheduled time is still ahead. */
  public boolean isWillRunSometime()
  {
    if (isPrevTimeToRun() || (WCDate.now() < dateTime_))
    {
      return true;
    }
    
    return false;
  }
  
  protected void logEventInit()
  {
    WCLogger.infoLog(this,getName()+
        " is scheduled to run on "+
        WCDate.format(dateTime_,0,'-')+" at "+
        WCDate.format(dateTime_,10,':'));
  }
}
