/*
 * Runs as a worker thread that takes items from a shared request queue. For each client connection
 * it reads one message and answers a four-byte PING with a database health check. Any other
 * message is decoded into a packet; the worker checks that the client session has not expired,
 * runs the security checks inside their own recovery transaction, and dispatches either one
 * proclet or a batch. It then refreshes the session ids, sends a response (zipped unless flagged
 * otherwise) and closes the socket. The Shutdown string, any unknown object type, or a null from
 * the queue ends the thread. setSecurityObject must be called before any request that needs
 * authentication, because checkSecurity calls the security object directly.
 */
package exs.serv;

import exc.client.WCMessageInputStream;
import exc.client.WCMessageOutputStream;
import exc.client.WCMessagePacket;
import exc.client.WCProcletRequest;
import exc.client.WCProcletResponse;
import exc.client.WCVector;
import exc.com.WCBufferException;
import exc.com.WCBufferedStream;
import exc.com.WCCreateObjectException;
import exc.com.WCDate;
import exc.com.WCUtil;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.dir.WCDirEntry;
import exs.user.WCUser;
import exs.user.WCUserFactory;
import exs.util.WCQueue;
import exs.util.WCTimer;
import exs.util.WCTimerSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides services to WCProclets.
 */
 public class WCProcletProxy extends Thread
{
   /**
    * When a String equal to this sentinel is taken from the queue, run() logs and returns. Any
    * other String is skipped.
    */
   public static final String Shutdown = "$$$shutdown$$$";
   /**
    * Response key: if it is present, sendResponse turns packet zipping off. dispatchBatch copies
    * it onto the batch response when any single item carried it.
    */
   public static final String NO_ZIP_FLAG = "$$$nozip$$$";
   /**
    * One-byte payload sent as the healthy PING reply.
    */
   private static final byte[] OK = {(byte)'0'};
   /**
    * Shared with whoever passed it in. run() keeps looping until remove() returns null.
    */
   private WCQueue requestQ_;
   /**
    * Maps lowercase request names to proclet instances. The instances are reused across requests
    * unless their reset() returns false.
    */
   private Hashtable proclets_;
   /**
    * Null means debug is off for every proclet. Otherwise, having a lowercase request name as a
    * key turns debug on for that proclet.
    */
   private Hashtable debugProclets_;
   /**
    * Holds one timer per request name plus the "erstotal" timer, which covers a whole connection
    * from decoding to a successful send.
    */
   private WCTimerSet timers_;
   private WCSecurity securityObject_;
   private WCRoleManager roleManager_;
   /**
    * Gates startTimer and stopTimer. It is true by default, so every request is timed.
    */
   private boolean timeTrans_;
   /**
    * Set once by reflection in the constructor. When false, sendResponse never calls setZip.
    */
   private boolean hasSetZipMethod_;
   /**
    * True only while a connection is being handled. It is read through isProcessing().
    */
   private boolean fProcessing_;
   // Used to do fast log messages
   private StringBuffer logBuffer_ = new StringBuffer(128);
   
   /**
    * The name becomes the thread name, which also appears in log lines and in getProclet error
    * messages.
    */
   public WCProcletProxy(String name, WCQueue requestQ, Hashtable proclets)
  
   {
      setName(name);
      requestQ_ = requestQ;
      proclets_ = proclets;
      timers_ = new WCTimerSet();
      timeTrans_ = true;
      debugProclets_ = null;
      // The reflection probe runs once per proxy instead of on every send.
      hasSetZipMethod_ = checkForSetZipMethod();
      fProcessing_ = false;
   }

   /**
    * Process the proxy requests.
    */
   public void run()
   {
      Object request = null;
      InputStream inStream = null;
      OutputStream outStream = null;
      WCMessageInputStream msgIn = null;
      WCMessageOutputStream msgOut = null;
      WCMessagePacket packet = null;
      WCProcletRequest procRequest = null;
      WCProcletResponse procResponse = null;
      Socket reqSocket = null;
      WCBufferedStream bStream = null;
      
      WCLogger.infoLog(this,"is now running.");
      
      // The role manager is fetched once, when the thread starts, not per request.
      roleManager_ = WC.getRoleManager();

      // One buffered stream serves every message on this thread. setBuffer points it at each new
      // message before decoding.
      bStream = new WCBufferedStream();
      
      // Handles one queue item per pass. A null item ends the loop and falls through to the "has
      // ended" log.
      while ((request = requestQ_.remove()) != null)
      {
            if (request instanceof WCConnection) 
            {
               // Marked busy before the socket is touched, so isProcessing() reports true for
               // pings as well.
               fProcessing_ = true;
               WCConnection conn = (WCConnection)request;
               reqSocket = conn.getSocket();

               WCLogger.infoLog(this,"processing conn=" + conn.getNumber() + " at " + 
                  WCDate.format(WCDate.now(),11,':') + 
                  "  (queue size=" + requestQ_.getSize() + ")");

               byte[] data;
               try 
               {    
                  // 120-second read timeout. A client that connects but never sends makes
                  // receive() throw, and the catch below drops the connection without a reply.
                  reqSocket.setSoTimeout(120000);
                  inStream = reqSocket.getInputStream();
                  outStream = reqSocket.getOutputStream();
                  msgIn = new WCMessageInputStream(inStream);
                  msgOut = new WCMessageOutputStream(outStream);

                  // Wait for a network request...
                  msgIn.receive();
                  data = msgIn.getBuffer();
                  
                  // A PING skips packet decoding, security and timing. The reply checks that a
                  // database connection can be obtained.
                  if (isPingRequest(data)) 
                  {
                     sendPingResponse(msgOut,true);
                     closeSocket(conn,reqSocket);
                     fProcessing_ = false;
                     continue;
                  }
                  // Started only for real requests. It is stopped in sendResponse after a
                  // successful send; if the send fails with IOException, the stop is skipped.
                  startTimer("erstotal");
                  WCLogger.debugLog(this,"conn=" + conn.getNumber() + " datalen=" + data.length);
              } 
              catch (Exception e) 
              {
                 // Failures while reading are only logged. The socket is closed and no response is
                 // sent, because there is no usable request to answer.
                 WCLogger.errorLog(this,"conn=" + conn.getNumber() + " Exception=" + e.getMessage() +
                    ".  Processing continues.");
                 closeSocket(conn,reqSocket);
                 fProcessing_ = false;
                 continue;
              } 
              catch (Throwable t) 
              {
                 WCLogger.errorLog(this,"conn=" + conn.getNumber() + " Throwable Exception=" + t.getMessage() +
                    ".  Processing continues.");
                 closeSocket(conn,reqSocket);
                 fProcessing_ = false;
                 continue;
              }
              try 
              {
                 // Now process incoming message
                 bStream.setBuffer(data);

                 // A fresh packet is decoded from the reused stream for each request.
                 packet = new WCMessagePacket();
                 packet.fromStream(bStream);
                 WCLogger.debugLog(this,"conn=" + conn.getNumber() + " from " + packet.getClient());

                 // At this point we have a WCMessagePacket to process
                 WCSessionManager sessMgr = new WCSessionManager(packet.getSessionId());
                 
                 // An expired client session throws WCSecurityException (254) before any proclet
                 // is resolved. The handler below turns it into an error response.
                 checkExpiredClient(sessMgr);
                 
                 // Let's convert the object
                 procRequest = (WCProcletRequest)packet.getObject();
                 
                 // Make sure a transaction is always present for Proclet 
                 // security check.
                 WCSession session = checkSecurityTransaction(sessMgr, packet, procRequest);
                 
                 try
                 {
                     // The company chosen by getCompanyId is registered for this proxy while the
                     // proclets run. The outer finally always unregisters it.
                     WCCompanyFactory.instance().register(getCompanyId(packet, session), this);

                     // Only the exact request name "$batch$" takes the batch path.
                     if (isBatchRequest(procRequest))
                     {
                        procResponse = dispatchBatch(packet, procRequest, session);
                     }
                     else
                     {   
                        // An unknown request name throws WCServerException 1150, which the
                        // WCServerException handler below reports.
                        WCProclet proclet = getProclet(procRequest.getRequest());
                        procResponse = dispatch(proclet, session, packet, procRequest, false);
                        WCLogger.debugLog(this, "Ran request=" + procRequest.getRequest());
                     }
                 } 
                 finally
                 {
                     // Runs even when dispatch throws. The client session timeout is refreshed and
                     // the packet carries the updated session ids back in whatever response is
                     // sent.
                     sessMgr.setClientSession(session, WCProcletService.getClientTimeout());
                     packet.setSessionId(sessMgr.getAllSessions());
                 }
               } 
               catch (WCBufferException e) 
               {
                  WCLogger.errorLog(this,"Error processing message packet. Msg=" + 
                     e.getMessage() + " rc=" + e.getResultCode());
                  // A decoding error from the packet gives an error response whose message is
                  // localised with the packet's language only when MSGPACKET_LANGCODE is enabled.
                  procResponse = errorResponse(packet,e.getMessage(),e.getResultCode());
               } 
               catch (WCSecurityException e) 
               {
                  WCLogger.errorLog(this,"Security Exception. Msg=" + 
                     e.getMessage() + " rc=" + e.getResultCode());
                  procResponse = errorResponse(packet,e);
               } 
               catch (WCServerException e) 
               {
                  String rs = (procRequest != null) ? procRequest.getRequest() : "request unavailable";
                  WCLogger.errorLog(this,"Error dispatching proclet(" + rs +
                     "). Msg=" + e.getMessage() + " rc=" + e.getResultCode());
                  procResponse = errorResponse(packet,e);
               } 
               catch (Throwable t)
               {
                   // Any other failure becomes result 51, with the message text always taken from
                   // the EN_US catalogue.
                   t.printStackTrace();
                  WCLogger.errorLog(this, "Throwable: " + t.toString());
                  procResponse = new WCProcletResponse();
                  procResponse.setResult(51);
                  procResponse.setMessage(WCMessage.getMessage("EN_US", 51, t.toString()));
                  WCLogger.errorLog(this,procResponse.getMessage());               
               }
               finally
               {
                     // Paired with the register call above, so the registration never outlives
                     // this request.
                     WCCompanyFactory.instance().unregister(this);
               }

               // fall through to here and send back the response.
               sendResponseSafe(msgOut,packet,procRequest,procResponse);
               // Each connection carries exactly one request; the socket is closed after the
               // response is written.
               closeSocket(conn,reqSocket);
            } 
            else if (request instanceof String) 
            { 
               if (request.equals(Shutdown)) 
               {
                  WCLogger.infoLog(this,"is stopped.");
                  return;
               }
            } 
            else 
            {
                // Any object other than a WCConnection or a String stops the thread for good.
                WCLogger.infoLog(this, "Unknown object type on request Queue.");
                return;
            }
         WCLogger.debugLog(this, "Database connections: " + WCDBConnFactory.getConnectionCount());
         Thread.yield();
         // Cleared only after the yield, so isProcessing() stays true until this pass is fully
         // done.
         fProcessing_ = false;
         WCLogger.debugLog(this,"yielding to other threads.");
      }
      WCLogger.infoLog(getName() + " has ended.");
   }
   
   public String toString()
   {
      return getName();
   }
   
   /**
    * Lets other code see whether this worker is busy with a connection right now.
    */
   protected boolean isProcessing()
   {
      return fProcessing_;
   }
   
   /**
    * Keys must be lowercase request names. getProclet reads the table on every request, so a
    * change takes effect on the next request.
    */
   protected void setDebug(Hashtable debugProclets)
   {
      debugProclets_ = debugProclets;
   }
   
   /**
    * Returns the live timer set, not a snapshot.
    */
   protected WCTimerSet getTimerSet()
   {
      return timers_;
   }
   
   /**
    * Used by checkSecurity to authenticate when a proclet needs it and the session is missing or
    * not yet authenticated.
    */
   protected void setSecurityObject(WCSecurity securityObject)
   {
      securityObject_ = securityObject;
   }
   
   /**
    * Affects only timer calls made after the change.
    */
   protected void setTimeTrans(boolean onOff)
   {
      timeTrans_ = onOff;
   }
   
   /**
    * Send the response to the client connection.
    */
   private void sendResponseSafe(WCMessageOutputStream msgOut, WCMessagePacket packet, WCProcletRequest req, WCProcletResponse resp)
      
   {
      // A null packet is replaced so the response still has a packet to carry it.
      if (packet == null) packet = new WCMessagePacket();

      try 
      {
         // At this point we have a response to send
         sendResponse(msgOut,packet,resp);
      } 
      catch (Throwable t) 
      {
          String request;
          request = (req == null) ? "request unavailable" : req.getRequest();
          // On any failure the response is replaced with result 55 naming the request, then sent
          // once more. That second call is outside the try.
          resp = errorResponse(packet, request, 55);
          WCLogger.errorLog(this, t, resp.getMessage() + " Proclet=" + request +
              " Userid=" + packet.getUserid(), "sendResponse: Unexpected Java Error");
         sendResponse(msgOut,packet,resp);
      }
   }
   /**
    * Sets zipping only when the packet class declares setZip. It then serialises the response into
    * the packet and sends it with the packet's size. A send IOException is logged and the client
    * simply gets no reply.
    */
   private void sendResponse(WCMessageOutputStream msgOut, WCMessagePacket packet, WCProcletResponse resp)

   {
      try 
      {
         if (hasSetZipMethod_) 
         {
            if (resp.get(NO_ZIP_FLAG) == null) 
            {
               packet.setZip(true);
            } 
            else 
            {
               packet.setZip(false);
            }
         }
         packet.setObject(resp);
         byte[] data = packet.toBytes();
         msgOut.send(data,packet.getPacketSize());
         stopTimer("erstotal");
         WCLogger.debugLog(this, "sent response datalen=" + data.length + " at " +
            WCDate.format(WCDate.now(),11,':'));
      } 
      catch (IOException e) 
      {
         WCLogger.errorLog(this,"Error sending response.  IOException=" + e.getMessage());
      }
   }
   
   /**
    * Looks the proclet up by lowercase name, so "GetOrder" and "getorder" find the same entry. If
    * reset() reports that the cached instance cannot be reused, a new instance of the same class
    * is built reflectively; the map entry is not replaced. The debug flag is set on every call, so
    * turning debug off takes effect at once.
    */
   private final WCProclet getProclet(String request) 
   
      throws WCServerException
   {
      WCProclet proclet = (WCProclet)proclets_.get(request.toLowerCase());
      if (proclet == null) 
      {
         throw new WCServerException(getName() + ".getProclet: " + request,
            1150);
      }
      else
      {
         if (!proclet.reset()) 
         {
            try 
            {
               // The Class object for exs.serv.WCProclet is resolved on first use and cached in
               // the static wcProcletClass field.
               proclet = (WCProclet)WCUtil.newObject(proclet.getClass().getName(),(wcProcletClass == null) ? (wcProcletClass = classForName("exs.serv.WCProclet")) : wcProcletClass);
            } 
            catch (WCCreateObjectException e) 
            {
               throw new WCServerException("getProclets:" + e.getMessage());
            }
         }
         if ((debugProclets_ != null) && (debugProclets_.get(request.toLowerCase()) != null)) 
         {
            proclet.setDebug(true);
         } 
         else 
         {
            proclet.setDebug(false);
         }
         return proclet;
      }
   }
   
   /**
    * Localises the exception's message through getLangCode, which may load the user record to find
    * a language.
    */
   private final WCProcletResponse errorResponse(WCMessagePacket packet, WCServerException e)
   {
      WCProcletResponse resp = new WCProcletResponse();
      resp.setResult(e.getResultCode());
      resp.setMessage(e.getMessage(getLangCode(packet)));
      return resp;
   }
   
   /**
    * The language comes from the packet only when MSGPACKET_LANGCODE is enabled; otherwise it is
    * EN_US. A retcode of -1 sends msgText word for word. Any other code looks up the catalogue
    * message and inserts msgText, so (request "getorder", 55) gives the code-55 text built with
    * "getorder".
    */
   private final WCProcletResponse errorResponse(WCMessagePacket packet, String msgText, int retcode)
   {
      String langCode = "";
      if (WC.isSettingEnabled("MSGPACKET_LANGCODE"))
      {
         if (packet != null) langCode = packet.getLangCode();
      }
      if (langCode.length() == 0) 
      {
         langCode = "EN_US";
      }
      WCProcletResponse resp = new WCProcletResponse();
      resp.setResult(retcode);
      resp.setMessage((retcode != -1) ?
         WCMessage.getMessage(langCode, retcode, msgText) :
         msgText);
      return resp;
   }
   
   /**
    * This is a case-sensitive exact match, unlike proclet lookups, which lowercase the name first.
    */
   private boolean isBatchRequest(WCProcletRequest request)
   {
      return request.getRequest().equals("$batch$");
   }
   
   /**
    * The transaction is tied to the current thread. It commits only if checkSecurity returns
    * normally; any exception rolls it back and then propagates to run().
    */
   private WCSession checkSecurityTransaction(WCSessionManager sessMgr, WCMessagePacket packet, WCProcletRequest procRequest)
      throws WCServerException
   {
      boolean fCommit = false;
      WCSession session = null;
      try
      {
         WCRecoveryService.startTrans(Thread.currentThread());
         session = checkSecurity(sessMgr, packet, procRequest);
         fCommit = true;
      }
      finally
      {
         if (fCommit)
         {
            WCRecoveryService.commit(Thread.currentThread());
         }
         else
         {
            WCRecoveryService.rollback(Thread.currentThread());
         }
      }
      return session;
   }

   /**
    * Do security checking.
    *
    * @param sessMgr
    * @param packet
    * @param request
    * @return server session
    * @throws WCServerException
    */
   private WCSession checkSecurity(WCSessionManager sessMgr, WCMessagePacket packet, WCProcletRequest request) 
      throws WCServerException 
   {
      // Stays null unless authentication runs. A new session is then created with a null directory
      // entry.
      WCDirEntry entry = null;
      Vector securityList = null; // List of WCProclets for batch security check
      WCProclet proclet = null;
      WCVector batch = null;
      boolean fAuthenticated = false;

      try 
      {
        // Finds an existing server session for this user. Null means a new one is created below.
        WCSession session = WCProcletService.getSession(sessMgr.getServerSession(), packet.getUserid());

        if (!isBatchRequest(request))
         {
            proclet = getProclet(request.getRequest());
           // Authenticates only when the proclet requires it and there is no session or the
           // session is not yet authenticated.
           if (proclet.isAuthRequired() && (session == null || !session.isAuthenticated())) 
           { // Authenticate only on initial login
              entry = securityObject_.authenticate(packet, sessMgr);
              fAuthenticated = true;
           }
         } 
         else 
         {
           securityList = new Vector();
           batch = (WCVector)request.get("batch");
           // Authenticates at most once for the whole batch. securityList keeps the same order as
           // the batch, so index i pairs each proclet with its request in the loop below.
           for (int i = 0; i < batch.size(); i++) 
           {
              request = (WCProcletRequest)batch.elementAt(i);
              proclet = getProclet(request.getRequest());
              if (!fAuthenticated && proclet.isAuthRequired() && (session == null || !session.isAuthenticated())) 
              { // Authenticate only on initial login
                 entry = securityObject_.authenticate(packet, sessMgr);
                 fAuthenticated = true;
              }
              securityList.addElement(proclet);
           }
         }
         // The new session takes its authenticated flag from whether authenticate ran here. Its id
         // is added to the session manager so it goes back in the packet.
         if (session == null) 
         { // Create a new session
            session = WCProcletService.create(packet.getUserid(), entry, fAuthenticated);
            sessMgr.addServerSession(session.getId());
            WCLogger.debugLog(this, "Session [" + session.getId() + "] created for user=[" + packet.getUserid() + 
                    "]. (auth=" + session.isAuthenticated() + ")");
         } 
         else 
         { // Got existing session
            // The authenticated flag is only ever raised here, never cleared.
            session.updateUser(packet.getUserid(), entry);
            if (fAuthenticated) 
            { // We want to authenticate this user
               session.setAuthenticated(fAuthenticated);
            }
            WCLogger.debugLog(this, "Session [" + session.getId() + "] updated for user=[" + packet.getUserid() + 
                    "]. (auth=" + session.isAuthenticated() + ")");
         }
        
        try
        {
             // Register the company connection
             WCCompanyFactory.instance().register(getCompanyId(packet, session), this);
            // A null batch means the single-request path was taken above.
            if (batch == null) 
            {
               if (proclet != null) 
               {
                  setProcletUserids(proclet, packet);
                  proclet.setSession(session);
                  // A proclet can refuse the request by throwing. That exception passes through
                  // the finally unchanged.
                  proclet.checkSecurity(session.getUser(), request);
               } 
               else 
               {
                  throw new WCServerException(toString() + ": Unexpected condition!!  Proclet is null.");
               }
            } 
            else 
            {
              if ((batch != null) && (securityList != null)) 
              {
                 for (int i = 0; i < securityList.size(); i++) 
                 {
                    // Index i in securityList matches index i in batch, so each proclet is checked
                    // against its own request.
                    request = (WCProcletRequest)batch.elementAt(i);
                    proclet = (WCProclet)securityList.elementAt(i);
                    setProcletUserids(proclet, packet);
                    proclet.setSession(session);
                    proclet.checkSecurity(session.getUser(), request);
                 }
              } 
              else 
              {
                 throw new WCServerException(toString() + ": Unexpected condition!! batch or securityList is null.");
              }
            }
        }
        finally
        {
            WCCompanyFactory.instance().unregister(this);
        }

         return session;
      } 
      catch (RuntimeException e) 
      {
         // Only runtime exceptions are wrapped, as WCSecurityException 51 prefixed with the
         // security class name. WCServerException and its subclasses pass through as thrown.
         throw new WCSecurityException(securityObject_.getClass().getName() + ": Error=" + e.getMessage(),
                                       51);
      }
   }

   private void checkExpiredClient(WCSessionManager sessMgr) 
      
      throws WCServerException
   {
      // Nothing happens when no client session exists; only a present, expired one is rejected.
      if (sessMgr.existsClientSession() && sessMgr.isClientSessionExpired()) 
      {
         WCLogger.errorLog(this, "Client Session Expired. " + 
         "Client Expiration=<" + new Date(sessMgr.getClientExpiration()).toString() + "< " + 
         "Client Session=<" + sessMgr.getClientSession() + "> " +
         "All Sessions=<" + sessMgr.getAllSessions() + ">");
         // The result code 254 and the text "timeout" reach the client through errorResponse in
         // run().
         throw new WCSecurityException("timeout",254);
      }
   }
   
   /**
    * This is used to determine which company we need to get
    * a connection to.  The WCMessagePacket is used for non-authenticated
    * requests, while the session info is used for authenticated
    * requests.
    */
   private int getCompanyId(WCMessagePacket msg, WCSession session)
      throws WCServerException
   {
      // Examples: a system-company session with packet company 7 uses 7, and with packet company
      // -1 keeps the system id. An unauthenticated session with company -1 and packet company -1
      // uses 1 in single-company mode and the system id otherwise. An unauthenticated session that
      // already has a non-negative company keeps it.
      int companyId = session.getCompanyId();

      // System company session
      if (companyId == WCCompany.SYSTEM_COMPANY_ID)
      {
         if (msg.getCompanyId() >= 0)
         {
            companyId = msg.getCompanyId();
         }
      }
      // Non-Authenticated
      else if (!session.isAuthenticated())
      {
         if (session.getCompanyId() < 0)
         {
            companyId = msg.getCompanyId();
           // Single company defaults to company 1
           if (companyId < 0)
           {
              if (!WC.isSingleCompany())
            {
               companyId = WCCompany.SYSTEM_COMPANY_ID;
              }
              else
            {
               companyId = 1;
              }
           }
         }  
      }
      // Authenticated, not system company
      else
      {
         // Single company defaults to company 1
         if (WC.isSingleCompany() && companyId < 0)
         {
            // Authenticated sessions never take the company from the packet; only a negative id is
            // replaced, and only in single-company mode.
            companyId = 1;
         }

      }

      return companyId;
   }

   /**
    * Two passes. The first resolves every proclet, so an unknown name fails before anything runs,
    * and decides whether any proclet is recoverable. The second dispatches the items in order,
    * sharing one batch transaction when needed. Execution stops at the first non-zero result code,
    * so with three items where the second returns 12, the result holds two responses, the batch
    * code is 12 and the third never runs.
    */
   private WCProcletResponse dispatchBatch(WCMessagePacket packet, WCProcletRequest batchRequest, WCSession session)
      
      throws WCServerException
   {
      WCProcletResponse procResponse = null;
      WCProcletResponse batchResponse = null;
      WCVector batch;
      WCVector result;
      WCProcletRequest procRequest;
      int batchRC;
      String batchMsg;
      boolean recoverableBatch = false;
      WCProclet proclet;
      boolean zipResponseFlag = true;

      WCLogger.infoLog(this, "dispatchBatch: starting batch requests.");
      
      // Stays 0 with an empty message unless an item fails.
      batchRC = 0;  // Always good to start!
      batchMsg = "";
      try
      {
         batch = (WCVector)batchRequest.get("batch");
         result = new WCVector(batch.size());

         //
         // Using this flag, we can determine whether the top-level request
         // should call commit or rollback.  If we call startTrans here, we
         // need to call commit or rollback in the finally stmt below.  At this
         // point we only need to know if any of the proclets will require a
         // recoverable transaction.  Any other unspecified proclet will not be
         // recoverable with respect to the batch request.
         //
         recoverableBatch = false;
         for (int i=0; i < batch.size(); i++)
         {
            procRequest = (WCProcletRequest)batch.elementAt(i);
            proclet = getProclet(procRequest.getRequest());
            // A single recoverable proclet is enough to wrap the whole batch in one transaction.
            if (!recoverableBatch) recoverableBatch = proclet.isRecoverable();
         }

         WCLogger.infoLog(this,"dispatchBatch: " + batch.size() + " requests to dispatch. " +
            ((recoverableBatch) ? "(recoverable batch)" : "(non-recoverable batch)"));

         if (recoverableBatch)
         {
            // Items are then dispatched with batchTrans true, so no item opens or ends its own
            // transaction.
            WCRecoveryService.startTrans(Thread.currentThread());
         }

         for (int i=0; i < batch.size(); i++)
         {
            procRequest = (WCProcletRequest)batch.elementAt(i);
            proclet = getProclet(procRequest.getRequest());
            // Each item resolves its proclet again, so it may get a different instance from the
            // first pass if reset() fails.
            procResponse = dispatch(proclet, session, packet, procRequest, recoverableBatch);
            result.addElement(procResponse);
            if (procResponse.get(NO_ZIP_FLAG) != null)
            {
               // If at least one proclet asks not to be zipped, the whole batch is sent unzipped.
               zipResponseFlag = false;
            }
            if (procResponse.getResultCode() != 0)
            {
               batchRC = procResponse.getResultCode();
               batchMsg = procResponse.getMessage();
                  break;
            }
            WCLogger.infoLog(this, "Ran request(" + i + ")=" + procRequest.getRequest());
         }

         batchResponse = new WCProcletResponse();
         batchResponse.setResult(batchRC);
         batchResponse.setMessage(batchMsg);
         batchResponse.add("result",result);
         if (!zipResponseFlag)
         {
            batchResponse.add(NO_ZIP_FLAG, "Y");
         }
      } 
      catch (WCTransactionException e)
      {
         WCLogger.errorLog(this, "dispatchBatch: create transaction error: " + e.getMessage());
         batchResponse = errorResponse(packet, e);
      } 
      finally
      {
         if (recoverableBatch)
         {
            // A null response means an exception escaped. Either that or an unsuccessful response
            // rolls back every item in the batch.
            if ((batchResponse == null) || (!batchResponse.isSuccessful()))
            {
               WCRecoveryService.rollback(Thread.currentThread());
            }
            else
            {
               try
               {
                  WCRecoveryService.commit(Thread.currentThread());
               } 
               catch (WCTransactionException e)
               {
                  WCLogger.errorLog(this, "dispatchBatch: commit error: " + e.getMessage());
                  // A failed commit replaces the success response with an error, so the client is
                  // not told the batch succeeded.
                  batchResponse = errorResponse(packet, e);
               }
            }
         }
      }
      return batchResponse;
   }

   /**
    * Times the request under its name and opens its own transaction only for a recoverable proclet
    * outside a batch. Any failure inside the try becomes a response: runtime exceptions give
    * result 51 with the exception text, and anything else gives 55. The proclet's reply decides
    * whether the transaction commits.
    */
   private WCProcletResponse dispatch(WCProclet proclet, WCSession session, WCMessagePacket packet, WCProcletRequest procRequest, boolean batchTrans)
      throws WCServerException
   {
      WCProcletResponse procResponse = null;
      startTimer(procRequest.getRequest());
      try
      {
         if (proclet.isRecoverable() && !batchTrans)
         {
            WCRecoveryService.startTrans(Thread.currentThread());
         }
         proclet.setSession(session);
         setProcletUserids(proclet, packet);
         logStart(proclet, procRequest);
         procResponse = proclet.request(procRequest);
      } 
      catch (RuntimeException e)
      {
         procResponse = errorResponse(packet, procRequest.getRequest() +
                                      " " + e.toString(), 51);
         WCLogger.errorLog(this, e, procResponse.getMessage() +
             " Proclet=" + procRequest.getRequest());
      } 
      catch (Throwable t)
      {
          procResponse = errorResponse(packet, procRequest.getRequest(), 55);
          WCLogger.errorLog(this, t, procResponse.getMessage() + " Proclet=" + procRequest.getRequest(),
              "Proclet: Unexpected Java Error");
      }
      finally
      {
         // Proclet instances are reused across requests, so the session is detached after each
         // one.
         proclet.setSession(null); // release the proclet's reference to session
         stopTimer(procRequest.getRequest());
         if ((proclet.isRecoverable() && !batchTrans))
         {
            if ((procResponse == null) || (!procResponse.isSuccessful()))
            {
               WCRecoveryService.rollback(Thread.currentThread());
            }
            else
            {
               WCRecoveryService.commit(Thread.currentThread());
            }
         }
         // procResponse is set here either by the proclet or by one of the catch blocks above.
         logCompletion(proclet,procResponse);
      }
      return procResponse;
   }

   /**
    * Writes one log line per timer, with its name, average time, total time and count.
    */
   private void logTimings()
   {
      double avg;
      double total;
      WCTimer timer;
      Enumeration all = timers_.elements();
      StringBuffer buf = new StringBuffer(1024);

      while (all.hasMoreElements())
      {
         timer = (WCTimer)all.nextElement();
         avg = timer.getAvgTime();
         total = timer.getTotalTime();
         // The buffer is cleared and reused for each timer instead of being reallocated.
         buf.setLength(0); // reset only
         buf.append("Request=");
         buf.append(timer.getName());
         buf.append(" AvgTime=");
         buf.append(WCDate.format(avg,12,'\0'));
         buf.append("s");
         buf.append(" TotalTime=");
         buf.append(WCDate.format(total,11,'\0'));
         buf.append(" TransCount=");
         buf.append(timer.getCount());

         WCLogger.infoLog(buf.toString());
      }

   }

   private void startTimer(String s)
   {
      if (timeTrans_)
      {
         timers_.startTimer(s);
      }
   }

   private void stopTimer(String s)
   {
      if (timeTrans_)
      {
         timers_.stopTimer(s);
      }
   }

   /**
    * getDeclaredMethods lists only methods declared on the packet class itself, so a setZip that
    * is only inherited is not found.
    */
   private boolean checkForSetZipMethod() 
   {
      boolean hasSetZipMethod = false;
      WCMessagePacket probe = new WCMessagePacket();
      Method methods[] = probe.getClass().getDeclaredMethods();
      for (int i=0;i<methods.length;i++) 
      {
         if (methods[i].getName().equals("setZip")) 
         {
            hasSetZipMethod = true;
            break;
         }
      }
      return hasSetZipMethod;
   }
   
   /**
    * Sets both the authenticated and the acting userid to the packet userid. The language is
    * passed on only when MSGPACKET_LANGCODE is enabled.
    */
   private void setProcletUserids(WCProclet proclet, WCMessagePacket packet)
   {
      proclet.setAuthUserid(packet.getUserid());
      proclet.setUserid(packet.getUserid());
      if (WC.isSettingEnabled("MSGPACKET_LANGCODE")) proclet.setLangCode(packet.getLangCode());
   }
   /**
    * Builds a line like "<user>,<name>,<parms>" in the shared logBuffer_, which logCompletion also
    * clears and reuses on this same thread.
    */
   private void logStart(WCProclet proclet, WCProcletRequest procRequest)
   {
      logBuffer_.setLength(0);

      logBuffer_.append("<");
      logBuffer_.append(proclet.getUserid());
      logBuffer_.append(">,<");
      logBuffer_.append(proclet.getName());
      logBuffer_.append(">");
      
      try
      {
         // Failing to format parameters must not stop the request, so the exception text is logged
         // in place of the parameters.
         String parms = proclet.getParmsToLog(procRequest);
         if (parms != null && parms.length() > 0) 
         {
            logBuffer_.append(",<");
            logBuffer_.append(parms);
            logBuffer_.append(">");
         }
      }
      catch (RuntimeException e)
      {
         logBuffer_.append("<exception=");
         logBuffer_.append(e.getMessage());
         logBuffer_.append(">");
      }
      
      WCLogger.userLog(this, logBuffer_.toString());
   }
   /**
    * Writes "<user>,<name>,<rc=N>" once the proclet has finished, whatever the outcome.
    */
   private void logCompletion(WCProclet proclet, WCProcletResponse procResponse){
      logBuffer_.setLength(0);
      logBuffer_.append("<");
      logBuffer_.append(proclet.getUserid());
      logBuffer_.append(">,<");
      logBuffer_.append(proclet.getName());
      logBuffer_.append(">,<rc=");
      logBuffer_.append(procResponse.getResultCode());
      logBuffer_.append(">");
      WCLogger.userLog(this, logBuffer_.toString());
   }
   
   // Special format!!  (4 bytes, "PING")
   protected static boolean isPingRequest(byte[] data)
   
      throws IOException
   {
      // The bytes are decoded with the platform default charset. Any four-byte message that spells
      // "ping" in any letter case counts.
      boolean fPing = false;
      
      if (data != null && data.length == 4)
      {
         String s = new String(data);
         if (s.equalsIgnoreCase("PING")) fPing = true;
      }
      
      return fPing;
   }
   
   /**
    * With fCheckDB set, takes a "db" connection before replying. Success sends "0"; a database
    * error sends "<result code> [<message>]" instead. The connection is handed back in the
    * finally.
    */
   protected static void sendPingResponse(WCMessageOutputStream output, boolean fCheckDB)
   {
      WCDBConnection conn = null;
      try
      {
         if (fCheckDB)
         {
            conn = WCDBConnFactory.getConnection("db");
         }
		output.send(OK,OK.length);
      }
      catch (IOException e)
      {
         WCLogger.errorLog("sendPingResponse: error sending response. Message=" + e.getMessage());
	  }
	  catch (WCDBException e)
      {
         WCLogger.errorLog("Database unavailable. Message=" + e.getMessage());
         String pingResp = e.getResultCode() + " [" + e.getMessage() + "]";
         byte[] pingBytes = pingResp.getBytes();
         
         try
         {
            output.send(pingBytes, pingBytes.length);
         }
         catch (IOException oe)
         {
            WCLogger.errorLog("sendPingResponse: error sending response. Message=" + oe.getMessage());
         }
      }
      finally
      {
         if (fCheckDB) WCDBConnFactory.disconnect(conn);
	  }
   }
   
   /**
    * This determines the correct LangCode to send back to the
    * client.  If the MSGPACKET_LANGCODE setting gives no language,
    * the user's language is used, with EN_US as the default.
    */
   private String getLangCode(WCMessagePacket packet)
   {
      // Order of sources: the packet's language when the setting is enabled, then the user record
      // for a non-empty userid, then EN_US. A failed user lookup also falls back to EN_US.
      String langCode = "";
      
      if (WC.isSettingEnabled("MSGPACKET_LANGCODE"))
      {
         if (packet != null) langCode = packet.getLangCode(); 
      }
      if (langCode.length() == 0) 
      {
         if (packet != null && packet.getUserid().length() > 0)
         {
            try 
            {
               WCUser user = WCUserFactory.instance().getUser(packet.getUserid());
               langCode = user.getLangCode();
            }
            catch (Exception ex) 
            {
               langCode = "EN_US";
               WCLogger.infoLog(this,"getLangCode: " + ex.getMessage());            
            }
         }
         else
         {
            langCode = "EN_US";
         }
      }
      return langCode;
   }

   protected void closeSocket(WCConnection conn, Socket socket)
   {
      // -1 marks an unknown connection number in the log lines.
      int connNo = -1;

      if (conn != null) connNo = conn.getNumber();

      try 
      {
         // A null socket is skipped. A close error is only logged, so the worker carries on.
         if (socket != null) 
         {
            socket.close();
           WCLogger.infoLog(this,"Socket was closed for conn=" + connNo);
        }
      } 
      catch (IOException e) 
      {
         WCLogger.errorLog(this,"Error closing socket for conn=" + connNo +
            ". Exception=" + e.getMessage());
      }
   }

    /**
     * Cache for the WCProclet Class object. It is filled lazily on the first getProclet call that
     * needs to build a new instance.
     */
    static Class wcProcletClass;
    
    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers need no try
     * block.
     */
    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException x) {
	    throw new NoClassDefFoundError(x.getMessage());
	}
    }
    
}
