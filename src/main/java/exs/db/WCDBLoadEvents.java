package exs.db;

import exc.client.WCWorker;
import exc.com.GData;
import exc.com.GRow;
import exc.com.WCDate;

import exs.serv.WCCompanyFactory;
import exs.serv.WCServerException;
import exs.wrk.WCWorkFlowException;
import exs.wrk.WCWorkItem;
import exs.wrk.WCWorkRecord;
import exs.wrk.WCWorkRequest;

import java.util.Hashtable;

/**
 * Object used to add the load events to an entity to provide route history
 * of an entity.
 */
public class WCDBLoadEvents{

  /**
   * Reused by getFullName, so one instance must not build names on several threads at once.
   */
  private StringBuffer fullName_ = new StringBuffer(128);
  protected Hashtable actionText_;

  public WCDBLoadEvents() {
    // Maps routing status codes to action text. A code not listed yields null and makes setEvents
    // throw.
    actionText_=new Hashtable(WCWorkRecord.STATUS_LIST.length);
    actionText_.put("APPR",WCT.APPROVE_ACTION);
    actionText_.put("PREP",WCT.PREPARE_ACTION);
    actionText_.put("REJC",WCT.REJECT_ACTION);
    actionText_.put("COPY",WCT.REVIEW_ACTION);
    actionText_.put("SUBM",WCT.SUBMIT_ACTION);
  }

  /**
   * Set the event rows in the data GEntity using information from the routing
   * status request of the addressed entity.
   *
   * @return boolean Indicator of the success of the operation
   */
  public boolean setEvents(WCDBConnection conn,
                           WCWorkRequest request,
                           GData data)
  throws WCDBException{
    try {
      // initialize the rows in events
      GRow events = new GRow();


      // if the request is null then the load is not requiring a routing.
      if (request != null) {

        // get the owner from the work request
        WCWorker owner = request.getOwner();

        // set the event data for the owner
        GRow entry = new GRow();
        entry.setDate(WCT.EVT_EVTDATE, WCDate.today());
        entry.setText(WCT.EVT_EMPNO, owner.getEmpNo());
        entry.setText(WCT.EVT_ACTION, WCT.OWNER_ACTION);
        entry.setText(WCT.EVT_NAME,owner.getFullName());
        entry.setText(WCT.EVT_EMAIL,owner.getEmailAddress());
        entry.setText(WCT.EVT_EMPID,owner.getUserId());
        entry.setNumber(WCT.EVT_BATCHNO,0);
        // The owner row comes first and always has batch number 0.
        events.addRow(entry);

        // get the routing status
        GRow status = request.getItem().getRoutingStatusAll();
        // for each routing item - create an event row
        GRow routing = status.getRow(WCWorkItem.ROUTELIST);
        // Routing row columns: 1 status code, 2 date, 3-5 name parts, 6 role, 7 user id, 8
        // employee number, 9 email.
        for (int i=0; i<routing.count(); i++) {
          entry = new GRow();
          GRow route = routing.getRow(i);

          // collect the employee number
          entry.setText(WCT.EVT_EMPNO, route.getText(WCWorkRequest.EMPNO));

          // collect the action and event date
          String action;
          // The last routing row is always recorded as an approval dated today, whatever its
          // status code, so an unknown code there does not throw.
          if (i<routing.count()-1) {
            // coming directly from the form
            entry.setDate(WCT.EVT_EVTDATE, route.getDate(WCWorkRequest.ACTION_DATE));
            action = (String)actionText_.get(route.getText(WCWorkRequest.ACTION));
          } else {
            // last routing item is the approval
            entry.setDate(WCT.EVT_EVTDATE, WCDate.today());
            action = WCT.APPROVE_ACTION;
          }
          if (action==null)  {
            // The routing position goes into the exception's statement index.
            throw new WCDBException(null,"Unexpected action ("+route.getText(WCWorkRequest.ACTION)+" ) in form.",-1,i);
          }

          // adjust the action according to the role
          int role = (int) route.getNumber(WCWorkRequest.ROLE);
          // Role 32 turns approve and reject into their EXP variants and leaves other actions
          // unchanged. Roles 256 and 2048 become a system approval regardless of status.
          if (role == 32) {
            if (action.equals(WCT.APPROVE_ACTION)) {
              action = WCT.EXPAPPROVE_ACTION;
            } else if (action.equals(WCT.REJECT_ACTION)) {
              action = WCT.EXPREJECT_ACTION;
            }
          } else if (role == 256
          || role == 2048) {
            action = WCT.SYSAPPROVE_ACTION;
          } else if (role == 16384) {
            // Reads the row two positions ahead, so this role needs at least two more routing rows
            // after it.
            entry.setText(WCT.EVT_OPENTEXT1,routing.getRow(i+2).getText(WCWorkRequest.EMPID));
          }
          entry.setText(WCT.EVT_ACTION, action);
          entry.setText(WCT.EVT_NAME,getFullName(route));
          entry.setText(WCT.EVT_EMAIL,route.getText(WCWorkRequest.EMAIL));
          entry.setText(WCT.EVT_EMPID,route.getText(WCWorkRequest.EMPID));
          events.addRow(entry);
        }
      }
      // The load row is added even when request is null, so EVT always has at least this row.
      GRow entry = new GRow();
      entry.setDate(WCT.EVT_EVTDATE,WCDate.today());
      entry.setText(WCT.EVT_EMPNO," ");
      entry.setText(WCT.EVT_ACTION, WCT.LOAD_ACTION);
      entry.setText(WCT.EVT_NAME," ");
      entry.setText(WCT.EVT_EMAIL," ");
      entry.setText(WCT.EVT_EMPID," ");
      // The pay id comes from column 39 of the EMP row.
      entry.setNumber(WCT.EVT_BATCHNO,
                      getLoadBatchNo(conn,
                                     (data.getRow("EMP")).getText(39)));
      events.addRow(entry);
      data.setRow("EVT",events);
      return true;
    } catch (WCWorkFlowException e) {
      // WCDBException extends WCServerException. One thrown inside the try, from the action check
      // or getLoadBatchNo, is caught below and wrapped again.
      throw new WCDBException(null,e.getMessage(),e.getResultCode(),0);
    } catch (WCServerException e1) {
      throw new WCDBException(e1);
    }
  }

  protected double getLoadBatchNo(WCDBConnection conn, String payId)
  throws WCServerException, WCDBException {
    // Keyed by pay id plus "^LOAD" and the current thread's company id with 0 decimals. For
    // example, pay id P1 gives TYPE='P1^LOAD'.
    String selStmt = "select LASTBATCHNO from CTL where TYPE="+
                     WCDBFormat.textToDB(payId+"^"+"LOAD")+
                     " and COMPID = "+
                     WCDBFormat.numToDB(WCCompanyFactory.instance().get(
                                        Thread.currentThread()).getId(),0);
    GRow sel = WCDBUtil.executeSelect(conn, selStmt);
    // Only reads CTL, never updates it. No row gives batch 1, one row gives LASTBATCHNO + 1 (41
    // gives 42), and more rows are an error.
    if(sel.count()==0){
      return 1;
    } else if(sel.count()==1) {
      return sel.getRow(0).getNumber(0) + 1;
    } else {
      throw new WCDBException(null,"WCDBLoadEvents - multiple rows returned when " +
                              "one expected. SQL = "+selStmt, -1, 0);
     }
  }


  /**
   * Parts 3, 4 and 5 are joined by single spaces, and empty parts still leave their space. For
   * example, "A", "", "C" gives "A  C".
   */
  protected String getFullName(GRow route) {
    fullName_.setLength(0);
    fullName_.append(route.getText(WCWorkRequest.FIRST));
    fullName_.append(" ");
    fullName_.append(route.getText(WCWorkRequest.MIDDLE));
    fullName_.append(" ");
    fullName_.append(route.getText(WCWorkRequest.LAST));
    return fullName_.toString();
  }

}
