package exs.event;

import java.util.Hashtable;

/** Interface class for WCEvent Tasks, compliant with exs.event contract */
public interface WCEventInt
{
  /**
   * Execute a task using execute parameters for this Task. An event task
   * implemented by this interface must implement this method.
   *
   * @param user the current user (null if from event)
   * @param parms A Hashtable of parameters
   * @param asOfDate The date that this execution is to be done as-of (for event
   *     tasks, also the scheduled time)
   * @param fTest indicate if testing is being done (user requested)
   *
   * @return an informational return code
   * @exception WCEventException
   */
  public int execute(String user, Hashtable parms, double asOfDate,
    boolean fTest) throws WCEventException;
  /** shutdown a task thread. */
  public void shutdown();
}
