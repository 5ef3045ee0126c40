package exs.event;

import exc.com.GRow;

import exs.cfg.MC;
import exs.serv.WCServerException;

/**
 * Event whose task row carries a predecessor task id in column 6.
 */
public class WCEventSuccessor extends WCEvent {
    private int predecessor_;

    /**
     * Construct successor event from the passed database row and event table.
     *
     * @param task GRow object contain event fields.
     * @param taskParms GRow object containing the task parms
     * @param eventByCompany Reference to the parent WCEventByCompany object.
     */
    public WCEventSuccessor(GRow task, GRow taskParms, WCEventByCompany eventByCompany)
            throws WCServerException {
        super(task, taskParms, eventByCompany);
        predecessor_ = (int)task.getNumber(MC.TASK_PRE_TASKID);
    }

    /**
     * Always true: no startability condition applies to this event type.
     */
    protected boolean isStartable() {
        return true;
    }

    /**
     * Always returns false; successor events are not started by schedule.
     */
    public boolean isTimeToRun() {
        return false;
    }

    public int getPredecessor() {
        return predecessor_;
    }
}
