package exs.serv;

import exc.client.WCMessageInputStream;
import exc.client.WCMessageOutputStream;
import exc.client.WCMessagePacket;
import exc.client.WCProcletRequest;
import exc.client.WCProcletResponse;
import exc.com.GRow;
import exc.com.WCBufferException;
import exc.com.WCBufferedStream;
import exc.com.WCCreateObjectException;
import exc.com.WCUtil;

import exs.cfg.R;
import exs.cfg.WCRegistry;
import exs.dir.WCDirEntry;
import exs.dir.WCDirectory;
import exs.dir.WCDirectoryFactory;
import exs.user.WCUser;
import exs.user.WCUserFactory;

import java.io.IOException;
import java.net.Socket;

/**
 * This is the WCAdminRequest object.  It processes "administration"
 * commands sent to the WebClient server.
 */

public class WCAdminRequest extends Thread {

    /* ---------- Constants ---------- */
    private static final String SYSTEM_ADMIN = "SA";
    private static final String SA_PASSWORD_FILE = "sa.pwd";

    private static final String TABLE_SERVICE="table";

    private static final boolean debug_ = false;

    /* ---------- Instance Member Data ---------- */
    private String userid_;
    private int companyId_ = -1;
    private WCConnection conn_;
    private WCAdminProcess adminProcess_;
    private WCSecurity security_; // security service
    private WCUser user_;
    private WCAdminRequestHandler handler_;

    /**
     * Creates a new WebClient server request-handler Thread.
     * @param conn   WCConnection object containing the connection request.
     * @param adminProcess WCAdminProcess object containing data "shared"
     * between WebClient requests.
     */
    public WCAdminRequest(final WCConnection conn, final WCAdminProcess adminProcess) {
        // The thread keeps this name until the first packet supplies a userid.
        super.setName("AdminThread");

        // save the connection
        conn_ = conn;
        // save the global object (shared by multiple threads)
        adminProcess_ = adminProcess;

        handler_ = new WCAdminRequestHandler();

        // load the security class from the registry now
        final WCRegistry reg = WC.getRegistry();
        final GRow svr = reg.getRow("SERVER");
        // Column 6 of the SERVER registry row holds the security class name. An empty name leaves
        // security_ null, and every request is then rejected with 252.
        final String securityClassName = svr.getText(R.SVR_SECURITY_CLASS);

        if (securityClassName.length() > 0) {
            try {
                // The security object is created inside its own transaction, committed in the
                // finally block whether or not creation succeeded. A failed creation leaves
                // security_ null.
                WCRecoveryService.startTrans(Thread.currentThread());
                security_ = (WCSecurity)WCUtil.newObject(securityClassName, WCSecurity.class);
            } catch (WCCreateObjectException e) {
                WCLogger.errorLog(this,
                                  "Error creating " + securityClassName +
                                  " Msg=" + e.getMessage());

            } catch (WCTransactionException exception) {
                WCLogger.errorLog(this, "Error starting transaction. Msg=" + exception.getMessage());
            } finally {
                try {
                WCRecoveryService.commit(Thread.currentThread());
                } catch (WCTransactionException e) {
                    WCLogger.errorLog(this, "Error committing transaction. Msg=" + e.getMessage());
                }
            }
        }
    }

    /**
     * Processes requests made to the WebClient admin server.
     */
    public void run() {

        try {
            processRequests();
        } catch (Exception e) {
            WCLogger.errorLog(this, e.getMessage());
        }

    }
/**
 * Processes the requests received over this connection.  Each request
 * is handled inside a transaction of the recovery service, which is
 * committed if the request succeeds and rolled back otherwise.
 */
    public void processRequests() {

        boolean fSetNameWithUserid = false;
        //
        // Declare a message input and output stream.
        WCMessageInputStream inStream = null;
        WCMessageOutputStream outStream = null;
        //
        // Declare the general purpose packet object.
        WCMessagePacket packet = null;
        WCProcletRequest request = null;
        WCProcletResponse response = new WCProcletResponse();

        // flag indicating that the pending transaction should be committed
        boolean fCommit = false;

        // Display message indicating that the thread has started.
        debug("is now running.");

        final Socket reqSocket = conn_.getSocket();
        debug("processing conn=" + conn_.getNumber());

        // get the data input stream handle for the socket
        boolean done = false;// flag indicating shutdown has been initiated
        try {
            inStream = new WCMessageInputStream(reqSocket.getInputStream());
            outStream = new WCMessageOutputStream(reqSocket.getOutputStream());
        } catch (IOException e) {
            // Without streams the loop never runs, but the socket is still closed and completion
            // is still reported below.
            done = true;
            WCLogger.errorLog(this, "Error getting input stream handle.");
        }


        // loop CONTINUOUSLY to allow for multiple requests to be made over the
        // UNIQUE connection.
        //
        while (!done) {

            // each request decides on its own transaction
            fCommit = false;
            try {


                debug("About to receive data.");

                // receive request
                inStream.receive();

                // copy the request data into a buffered stream object
                byte[] data  = inStream.getBuffer();
                // A ping is answered with "not busy" and then ends the connection; it is not
                // unpacked as a packet and gets no transaction.
                if (WCProcletProxy.isPingRequest(data)) {
                    // Send a reply indicating the server is not busy.
                    final boolean busy = false;
                    WCProcletProxy.sendPingResponse(outStream, busy);
                    // a ping ends the connection
                    break;
                } else { // else not a ping request
                    WCBufferedStream stream = new WCBufferedStream();
                    stream.setBuffer(data);

                    // create a message packet object
                    packet = new WCMessagePacket();

                    // extract the data from the stream
                    packet.fromStream(stream);

                    // extract the request-specific data
                    request = (WCProcletRequest)packet.getObject();
                    //
                    // Check security and set the security userid (if apply)
                    checkSecurity(packet,request);
                    setUserid(packet);
                    setCompanyId(packet);
                    // Registration comes after the security and userid checks, so a rejected
                    // request is never registered. The finally block unregisters in either case.
                    WCCompanyFactory.instance().register(companyId_, this);
                    // --- This is the real work of the Admin Server ---

                    // reset the response box
                    response.reset();

                    // The transaction starts only after the security, userid and company checks. A
                    // request rejected by those checks runs outside any transaction, so the
                    // finally block finds none to roll back.
                    WCRecoveryService.startTrans(Thread.currentThread());

                    // depending on the request, perform the appropriate
                    // administrative service.
                    handler_.handleRequest(userid_, request, response);
                    // Only result code 0 commits. Any other code rolls back, even when the handler
                    // returned normally.
                    if (response.getResultCode() == 0) {
                        // commit if response succeeds
                        fCommit = true;
                    }
                }
            } catch (IOException e) {
                if (!isOkay(e)) {
                    WCLogger.errorLog( this, "conn=" + conn_.getNumber() + " IO Exception " + e.getMessage());
                }
                // end the connection
                break;
            } catch (WCBufferException e) {
                // Buffer errors keep the connection open for the next request.
                response = errorResponse(packet, e.getMessage(), e.getResultCode());
                WCLogger.errorLog(this, "Error Response="+ e.getMessage());
            } catch (WCSecurityException e) {
                // get the faulty response
                done = true; // end it no matter what
                response = errorResponse(packet, e);
                WCLogger.errorLog(this, "Error Response="+ e.getMessage());
            } catch (WCServerException e) {
                // get the faulty response
                response = errorResponse(packet, e);
                WCLogger.errorLog(this, "Error Response="+ e.getMessage());
            } catch (RuntimeException e) {
                WCLogger.stackTraceLog(this, e);
                // Unchecked errors answer with code 51 and the exception text, and the connection
                // stays open.
                response = errorResponse(packet, e.getMessage(), 51);
            } catch (Throwable e) {
                String action = "";
                if (request != null) {
                    action = request.getRequest();
                }
                // Code 55 uses the request name as the message text, or "" when no request was
                // read.
                response = errorResponse(packet, action, 55);
                WCLogger.errorLog(this, e, response.getMessage() + " request=" + action, " AdminRequest: Unexpected Java Error");
            } finally {
                // Remove from company id registry so if this
                // thread receives a timeout exception
                // (set in a separate thread) this thread won't
                // be in the list used for getting a stack trace.
                WCCompanyFactory.instance().unregister(this);
                try {
                    // If anything goes wrong during commit operation
                    // an exception will be thrown.
                    if (WCRecoveryService.isTransactionActive(
                                Thread.currentThread())) {
                        if (fCommit)
                            WCRecoveryService.commit(Thread.currentThread());
                        else
                            WCRecoveryService.rollback(Thread.currentThread());
                    }
                } catch (WCTransactionException e) {
                    WCLogger.errorLog(this, "processRequests: commit error: " + e.getMessage());
                    // A failed commit or rollback replaces the response, so the client is told of
                    // the failure rather than of success.
                    response = errorResponse(packet, e);
                }
            }

            // if there is outgoing data
            if (packet != null) {
                if (response != null) {
                    // send response (but make sure everything succeeds)
                    sendResponseSafe(outStream, packet, request, response);

                    // check for shutdown request
                    if (request != null && response.getResultCode() == 0 &&
                        request.getRequest().equals("shutdown")) {
                        // Shutdown starts only after the reply has been sent, so the client still
                        // gets its answer.
                        WC.getServer().shutdown(this);
                        // interrupt this thread since still "waiting" for
                        // requests on the server socket.
                        WC.getServer().interrupt();
                        done = true;
                    } else if (request != null &&
                               request.getRequest().equals("logoff")) {
                        WCLogger.infoLog(this, "Logoff request received.");

                        done = true;
                    }
                } else {
                    done = true;
                }
            } else {
                // it is important to flag this error since something must
                // be wrong with the request that was received
                WCLogger.errorLog(getClass().getName() + " unable to send " +
                                  "response because packet was invalid.");
            }
        }

        // Just log exceptions during close since it is way
        // beyond the control of the client.
        try {
            // This runs however the loop ended: ping, IO error, security failure, shutdown or
            // logoff.
            reqSocket.close();
            WCLogger.infoLog(this, "Socket was closed for conn=" + conn_.getNumber());
        } catch (IOException e) {
            WCLogger.errorLog(this, "Error closing socket for conn=" + conn_.getNumber() +
                              ". Exception=" + e.getMessage());
        }
        // Display message indicating that the thread has been stopped.
        WCLogger.infoLog(getName() + " has ended.");
        // The admin process is told on every exit path that reaches here, including a stream setup
        // failure.
        adminProcess_.completed(this, conn_);

    }

    /**
     * Detects if the user is the system administrator.
     */
    protected boolean isSystemAdmin(final String userid) {
        // The comparison ignores case, so "sa" matches too.
        if (userid.equalsIgnoreCase("SA")) {
            return true;
        }
        return false;
    }

    /**
     * Sends the WCProcletResponse object to the client which made the
     * request of the WebClient admin server.
     */
    protected void sendResponse(final WCMessageOutputStream mO, final WCMessagePacket packet, final WCProcletResponse resp) {
        try {
            packet.setObject(resp);
            final byte[] data = packet.toBytes();
            mO.write(data, 0, data.length);
            mO.send();
            // failure to write to the outputstream means an error on the
            // client but otherwise has no effect on the server side.
        } catch (IOException e) {
            WCLogger.errorLog(this, "Error sending response.  IOException=" +
                              e.getMessage());
        }
    }

    /**
     * Creates a WCProcletResponse object with an error message.
     * @param msgText lookup the message if the retcode is >= 0 otherwise just
     * use the msgText as the message.
     */
    protected WCProcletResponse errorResponse(final WCMessagePacket packet, final String msgText, final int retcode) {
        String langCode = "";
        // The packet's language is used only when MSGPACKET_LANGCODE is enabled, and an empty
        // result falls back to EN_US.
        if (WC.isSettingEnabled("MSGPACKET_LANGCODE") && packet != null) {
            langCode = packet.getLangCode();
        }
        if (langCode.length() == 0) {
            langCode = "EN_US";
        }
        final WCProcletResponse resp = new WCProcletResponse();
        resp.setResult(retcode);
        // A non-negative code looks up localized text with msgText as its argument. A negative
        // code sends msgText as is.
        if (retcode >= 0) {
            resp.setMessage(WCMessage.getMessage(langCode, retcode, msgText));
        } else {
            resp.setMessage(msgText);
        }
        return resp;
    }

    private final WCProcletResponse errorResponse(final WCMessagePacket packet, final WCServerException e) {
        final WCProcletResponse resp = new WCProcletResponse();
        resp.setResult(e.getResultCode());
        resp.setMessage(e.getMessage(getLangCode(packet)));
        return resp;
    }

    /**
     * is the exception caused by the client terminating.
     */
    private final boolean isOkay(final Exception e) {
        // Client disconnects are recognised by message prefix, with case ignored. A null message
        // counts as a real error.
        boolean okay = false;
        String msg = e.getMessage();
        if (msg != null) {
            msg = msg.toUpperCase();
            if (msg.startsWith("CONNECTION RESET") || msg.startsWith("SOCKET READ FAILED")) {
                okay = true;
            }
        }
        return okay;
    }

    /**
     * Returns a string representation.
     */
    public String toString() {
        return getName();
    }

    /**
     * Call the external security service (if configured) for this thread.
     * @param msg Contains userid and application data.
     * @param request Contains information about the request.
     */
    private final void checkSecurity(final WCMessagePacket msg,
                               final WCProcletRequest request)
        throws WCSecurityException {

        // With no security object configured, every request fails. The 252 exception also ends the
        // connection.
        if (security_ != null) {

            try {
                // session manager for the session of this packet
                WCSessionManager sessMgr = new WCSessionManager(msg.getSessionId());
                security_.authenticate(msg, sessMgr);
            } catch (RuntimeException e) {
                // Unchecked errors from the security class become code 51 security failures, which
                // close the connection.
                throw new WCSecurityException(security_.getClass().getName() +
                                              ": Error=" + e.getMessage(),
                                              51);
            }

        } else {
            throw new WCSecurityException("Security Class",
                                          252);
        }

    } // end-checkSecurity

    /**
     * @param s Text message to log if the debug flag is on.
     */
    private void debug(final String s) {
        if (debug_) {
            WCLogger.infoLog( this, s);
        }
    }

    /**
     * The first packet fixes the userid for the whole connection and renames the thread to show
     * the user and client. A later packet with a different id (case ignored) fails with 265. That
     * error does not close the connection, because only WCSecurityException does.
     */
    private void setUserid(final WCMessagePacket msg) throws WCServerException {
        if (userid_ == null) {
            userid_ = msg.getUserid();
            super.setName("AdminThread (" + userid_ + "@" + msg.getClient() + ")");
        } else if (!msg.getUserid().equalsIgnoreCase(userid_)) {
            WCLogger.errorLog(this, "Security Error: invalid userid switching. Original Id=" +
                              userid_ + " Changed Id=" + msg.getUserid());
            throw new WCServerException("", 265);
        }

    }

    private void setCompanyId(final WCMessagePacket msg) throws WCServerException {
        // -1 means no company has been set yet. The first request always takes the user's own
        // company, even for a system user.
        if (companyId_ < 0) {
            companyId_ = getUser().getCompanyId();
        } else if (getUser().isSystemUser()) {
            // each request of a system user can be for a different company
            companyId_ = msg.getCompanyId();
         }
    }

    private final WCUser getUser() throws WCServerException {
        if (user_ == null) {
            if (userid_ == null) {
                // setUserid must have run first, or this fails with 265.
                throw new WCServerException("", 265);
            }
            // This joins a transaction that is already open, or else opens and commits its own.
            // The user is looked up once and cached for the life of the connection.
            boolean fActiveTransaction = WCRecoveryService.isTransactionActive(Thread.currentThread());
            try {
                if (!fActiveTransaction) {
                    WCRecoveryService.startTrans(Thread.currentThread());
                }
                user_ = WCUserFactory.instance().getUser(userid_);
            } finally {
                if (!fActiveTransaction) {
                    WCRecoveryService.commit(Thread.currentThread());
                }
            }
        }
        return user_;
    }

    /**
     * Send the reponse but make sure it doesn't error out.
     */
    private void sendResponseSafe(final WCMessageOutputStream outStream, final WCMessagePacket packet, final WCProcletRequest req, WCProcletResponse resp) {
        // sendResponse already absorbs IO errors. This catches anything else, such as a failure
        // while serializing the packet, and tries once more with a code 55 error.
        try {
            sendResponse(outStream, packet, resp);
        } catch (Throwable e) {
            String action = "";
            if (req != null) {
                action = req.getRequest();
            }
            resp = errorResponse(packet, action, 55);
            WCLogger.errorLog(this, e, resp.getMessage() + " action=" + action, "sendResponse: Unexpected Java Error");
            sendResponse(outStream, packet, resp);
        }
    }

    /**
     * Unlike the other errorResponse, this falls back to the "lang" value in the user's directory
     * entry before using EN_US. Any directory failure yields EN_US, and the directory is
     * disconnected either way.
     */
    private String getLangCode(final WCMessagePacket packet) {
        String langCode = "";
        if (WC.isSettingEnabled("MSGPACKET_LANGCODE") && packet != null) {
            langCode = packet.getLangCode();
        }
        if (langCode.length() == 0) {
            if (packet != null && packet.getUserid().length() > 0) {
                WCDirectory dir = null;
                try {
                    dir = WCDirectoryFactory.create();
                    dir.connect();
                    WCDirEntry entry = dir.read(packet.getUserid());
                    langCode = entry.getValue("lang");
                } catch(Exception e) {
                    langCode = "EN_US";
                    WCLogger.infoLog(this, "getLangCode: " + e.getMessage());
                } finally {
                    if (dir != null) {
                        dir.disconnect();
                    }
                }
            } else {
                langCode = "EN_US";
            }
        }
        return langCode;
    }

}
