package exs.event;

import exs.pay.WCBatchReport;

/**
 * Interface for a task that makes reports.
 * This interface, when implemented, allows a task to return the reports that
 * were made.
 */
public interface WCEventIntReport extends WCEventInt
{
  /**
   * Entries may be null; history skips null or nonexistent reports.
   */
  public WCBatchReport[] getReports();
}
