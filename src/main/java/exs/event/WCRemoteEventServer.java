/*
 * Forwards event start and stop requests to another server. Both entry points write the requesting
 * user id into the task row at MC.API_PARM0. They then connect with GHost as "sa", using the
 * password loaded from the server home, and run the "resource" call. A nonzero return code is
 * turned into a WCServerException.
 */
package exs.event;

import exc.client.GHost;
import exc.com.GRow;

import exs.cfg.MC;
import exs.serv.WC;
import exs.serv.WCLogger;
import exs.serv.WCSecurityDefImpl;
import exs.serv.WCServerException;

/**
 * Handles event request started by a remote server and executes them
 * on the server specified for the event.
 *
 */
public class WCRemoteEventServer {

    private String serverURL_;
    private int port_;

    public WCRemoteEventServer(String serverURL, int port) {
        serverURL_ = serverURL;
        port_ = port;
    }

    /**
     * Start and stop send the identical call; the operation is whatever parm already describes.
     */
    public void startEvent(GRow parm, String userid) throws WCServerException {
        callRemoteServer(parm, userid);
    }

    public void stopEvent(GRow parm, String userid) throws WCServerException {
        callRemoteServer(parm, userid);
    }

    private void callRemoteServer(GRow parm, String userid) throws WCServerException {
        /* Add userid to the task row */
        GRow task = parm.getRow(MC.API_PARM0);
        // The task row inside parm is changed in place, so the caller's parm keeps the user id
        // afterwards.
        task.setText(MC.TASK_LAST_USER, userid);

        GHost host = new GHost(serverURL_, port_);
        host.setUserid("sa");
        host.setPassword(loadSAPassword());

        int rc = host.exec("resource", parm);

        // Errors are mapped in order. If "msgparms" came back, its array is used with rc.
        // Otherwise the text "CONNECTION REFUSED" maps to code 1621, and any other text is passed
        // on with rc.
        if (rc != 0) {
            GRow wrapper = (GRow)host.getResult("msgparms");

            if (wrapper != null) {
                throw new WCServerException(wrapper.getArray(0), rc);
            }
            else {
                if (host.getText().equalsIgnoreCase("CONNECTION REFUSED")) {
                    throw new WCServerException(1621);
                }
                else {
                    throw new WCServerException(host.getText(), rc);
                }
            }
        }
    }

    /**
     * Any failure while loading, including runtime exceptions, is logged with its stack trace and
     * rethrown as WCServerException.
     */
    private String loadSAPassword() throws WCServerException {
        try {
            WCSecurityDefImpl security = new WCSecurityDefImpl();
            return security.loadPassword(WC.getServerHome());
        }
        catch (Exception e) {
            WCLogger.stackTraceLog(this, e);
            throw new WCServerException("Unexpected error accessing sa.pwd file. Message=" + e.getMessage());
        }
    }
}
