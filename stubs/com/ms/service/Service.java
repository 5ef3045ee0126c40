package com.ms.service;

/**
 * Stand-in for com.ms.service.Service, the NT-service base class of the Microsoft JVM, which no
 * longer exists. It holds only the members exs.serv.WCServerNT uses. The real class reported the
 * status to the Windows service control manager; this one only keeps the last report.
 */
public class Service {
    public static final int STOPPED = 1;
    public static final int STOP_PENDING = 3;
    public static final int RUNNING = 4;

    protected int status_;
    protected int acceptedControls_;
    protected int waitHint_;

    /**
     * Start pending: the service needs up to waitHint milliseconds more.
     */
    protected void CheckPoint(int waitHint) {
        waitHint_ = waitHint;
    }

    /**
     * Running; controls are the accepted control bits (1 stop, 4 shutdown).
     */
    protected void setRunning(int controls) {
        status_ = RUNNING;
        acceptedControls_ = controls;
        waitHint_ = 0;
    }

    protected void setStopping(int waitHint) {
        status_ = STOP_PENDING;
        waitHint_ = waitHint;
    }

    protected void setStopped() {
        status_ = STOPPED;
        waitHint_ = 0;
    }

    /**
     * Called by the host on a stop request; true when the request is handled.
     */
    protected boolean handleStop() {
        return false;
    }

    /**
     * Called by the host when the system shuts down.
     */
    protected boolean handleShutdown() {
        return false;
    }
}
