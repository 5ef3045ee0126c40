package exs.event;

import exs.db.WCDBConnection;
import exs.db.WCDBQuery;
import exs.pay.WCBatchReport;
import exs.serv.WC;
import exs.serv.WCServerException;

/**
 * This class processes printed report locations from tasks. It manages the names
 * of reports that are saved from a task.
 */
public class WCEventHistoryReport
{
  /** task report generation */
  private static final String INSERT_TASK_REPORT =
    "INSERT INTO MCTASK_REPORT (COMPID,TASKID,START_TS,RPTNAME) VALUES(?,?,?,?)";
  /** task report generation when task filter ON */
  private static final String INSERT_TASK_REPORT_FILTER =
    "INSERT INTO MCTASK_REPORT (COMPID,TASKID,START_TS,RPTNAME,FILTER) VALUES(?,?,?,?,?)";
  /** task report delete when history max size reached and another inserted  */
  private static final String DELETE_TASK_REPORT =
    "DELETE FROM MCTASK_REPORT WHERE COMPID=? AND TASKID=? AND START_TS<=?";
  /** task report delete when TASK_FILTER ON history max size reached and another inserted  */
  private static final String DELETE_TASK_REPORT_FILTER =
    "DELETE FROM MCTASK_REPORT WHERE COMPID=? AND TASKID=? AND START_TS<=? AND (FILTER=? OR FILTER='*')";
  /** task report delete when task deleted or history cleared */
  private static final String DELETE_TASK_ALL_REPORT =
    "DELETE FROM MCTASK_REPORT WHERE COMPID=? AND TASKID=?";
  /** the task history */
  private WCEventHistory history_;
  /** for this run */
  private WCBatchReport[] reports_;
  /** TASK_FILTER filter. */
  private String filter_;
  /** true if the TASK_FILTER setting is enabled */
  private boolean fFilter_;

  /** reports for a task run */
  public WCEventHistoryReport(
      WCEventHistory history, WCBatchReport[] reports, String filter)
  {
    history_ = history;
    reports_ = reports;
    filter_ = filter;

    // The setting is read once, so later changes are not seen by this object.
    fFilter_ = WC.isSettingEnabled("TASK_FILTER");
  }
  /**
   * Add a row for each existing report.
   *
   * Exceptions are not caught; they are passed on to the caller.
   */
  public void add(WCDBConnection conn) throws WCServerException
  {
    // A null array adds nothing. Null entries and reports that do not exist are skipped.
    if (reports_ != null)
    {
      WCDBQuery query = new WCDBQuery();

      for (int i=0; i < reports_.length; i++)
      {
        if (reports_[i] != null && reports_[i].exists())
        {
          // Each report gets its own row with the run's start stamp. That stamp links it to the
          // history row, and all parameters are bound again per row.
          query.setInteger(0,history_.getCompanyId());
          query.setInteger(1,history_.getTaskId());
          query.setTimeStamp(2,history_.getStartDateTime());
          query.setString(3,reports_[i].getName());

          if (fFilter_)
          {
            query.setString(4,filter_);

            query.executeUpdate(conn,INSERT_TASK_REPORT_FILTER,false);
          }
          else
          {
            query.executeUpdate(conn,INSERT_TASK_REPORT,false);
          }
        }
      }
    }
  }
  /**
   * delete all saved reports for the task.
   *
   * @see WCEventHistory#deleteAllHistory
   */
  protected static void deleteAllReports(WCDBConnection conn, WCEvent event)
    throws WCServerException
  {
    // This ignores the filter and removes report rows for all filters of the task.
    WCDBQuery query = new WCDBQuery();

    query.setInteger(0,event.getCompanyId());
    query.setInteger(1,event.getTaskId());

    query.executeUpdate(conn,DELETE_TASK_ALL_REPORT,false);
  }
  /** delete old rows past the max size */
  protected void deleteOldestRows(WCDBConnection conn, double date)
    throws WCServerException
  {
    // The cutoff date comes from the history trim. Unlike the history delete, deleting zero rows
    // here is not an error.
    WCDBQuery query = new WCDBQuery();

    query.setInteger(0,history_.getCompanyId());
    query.setInteger(1,history_.getTaskId());
    query.setTimeStamp(2,date);

    // With the filter on, rows whose filter is '*' are removed as well.
    if (fFilter_)
    {
      query.setString(3,filter_);

      query.executeUpdate(conn,DELETE_TASK_REPORT_FILTER,false);
    }
    else
    {
      query.executeUpdate(conn,DELETE_TASK_REPORT,false);
    }
  }
}
