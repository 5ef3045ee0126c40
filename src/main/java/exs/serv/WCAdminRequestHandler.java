/*
 * Handles administrator requests by matching the request name to a handler method, and each
 * handler writes its answer into the response, mostly under the key "result". The handlers cover
 * server status and state, saving and loading the registry, paging through server logs, listing
 * and changing batch reports, the super admin password and per-company log levels. A
 * WCServerException from a handler becomes that exception's result code, plus a message in the
 * user's language. Any other Throwable becomes result code 55. The log handlers share one reader
 * in logReader_: refreshLog must run first to create and open it, and logPage and logRead then
 * page through it.
 */
package exs.serv;

import exc.client.WCProcletRequest;
import exc.client.WCProcletResponse;
import exc.com.GRow;
import exc.com.WCBufferException;
import exc.com.WCUtil;

import exs.cfg.MC;
import exs.cfg.R;
import exs.cfg.WCRegistry;
import exs.io.WCFile;
import exs.pay.WCBatchReport;
import exs.user.WCUser;
import exs.user.WCUserFactory;
import exs.util.WCTimer;
import exs.util.WCTimerSet;

import java.io.IOException;
import java.util.Enumeration;

public class WCAdminRequestHandler
{
    private static final boolean debug_       = false;
    /**
     * Created by the first refreshLog call and then kept for the life of this handler; logPage and
     * logRead throw a WCServerException while it is still null.
     */
    private WCLogReader     logReader_              = null;

    public void handleRequest (String userid,
                               WCProcletRequest req,
                               WCProcletResponse resp)
    throws WCServerException
    {
        try
        {
            String request = req.getRequest();
        
            // A null request name makes equals throw a NullPointerException here, and the
            // Throwable handler below reports that as code 55.
            if      (request.equals("status"))
                getStatus(req, resp);
            else if (request.equals("savereg"))
                saveReg(req, resp);
            else if (request.equals("loadreg"))
                loadReg(req, resp);
            else if (request.equals("logon"))
                logon(req, resp, userid);
            else if (request.equals("logoff"))
                ;   //-- nothing to do here
            else if (request.equals("restart"))
                restart(req, resp);
            else if (request.equals("shutdown"))
                ;   //-- nothing to do here
            else if (request.equals("logdates"))
                getLogDates(req, resp);
            else if (request.equals("logpage"))
                logPage(req, resp);
            else if (request.equals("logrefresh"))
                refreshLog(req, resp);
            else if (request.equals("logread"))
                logRead(req, resp);
            else if (request.equals("loadtab"))
                loadTables(req, resp);
            else if (request.equals("rptlist"))
                getReportList(req, resp);
            else if (request.equals("rptget"))
                getReport(req, resp);
            else if (request.equals("state"))
                getState(req, resp);
            else if (request.equals("changesapw"))
                changeSAPassword(req, resp);
            else if (request.equals("setloglevel"))
                setLogLevel(req, resp);
            else if (request.equals("rptdel"))
                deleteReport(req, resp, userid);
            else if (request.equals("rptset"))
                setReportExpiration(req, resp);
            else
            {
                // Unknown request names are reported in the response rather than thrown, so no
                // error log entry is written for them.
                resp.setResult(-1);
                resp.setMessage("Unknown request=" + String.valueOf(request));
            }
        }
        catch (WCServerException e)
        {
            resp.setResult(e.getResultCode());
            // The message is translated with the user's language code, and getLangCode falls back
            // to en_US when the user cannot be looked up.
            resp.setMessage(e.getMessage(getLangCode(userid)));
            WCLogger.errorLog(this, e.getSysMessage());
        }
        catch (Throwable throwable)
        {
            // This branch also catches runtime errors, such as a null or wrongly typed "parm",
            // from handlers that declare no exceptions; unlike the branch above, it writes nothing
            // to the error log.
            resp.setResult(55);
            resp.setMessage(WCMessage.getMessage(55, throwable.getMessage()));
        }
    }

    /**
     * Changes the super admin password.
     */
    protected void changeSAPassword (WCProcletRequest req,
                                     WCProcletResponse resp)
    {
        String newPassword = (String)req.get("parm");

        // Failures are caught here and turned into result -1 with the exception text, so they
        // never reach the handlers in handleRequest.
        try
        {
            WCSecurityDefImpl sec = new WCSecurityDefImpl();
            sec.savePassword(newPassword);

            resp.setResult(0);
        }
        catch (Exception e)
        {
            resp.setResult(-1);
            resp.setMessage(e.getMessage());
        }
    }

    /**
     * Returns a specific batch report.
     */
    protected void getReport (WCProcletRequest req,
                              WCProcletResponse resp)
    throws WCServerException
    {
        GRow parm = (GRow)req.get("parm");
        // The parm row must be present and name one report by company id and report name; the
        // report is loaded before its data is serialized into bytes for the response.
        WCBatchReport rpt = new WCBatchReport((int)parm.getNumber(MC.RPT_COMPID),
                                              parm.getText(MC.RPT_NAME));
        rpt.loadReport();
        
        resp.addGRow("result", rpt.getData().toStream().toBytes());
    }

    /**
     * Returns the list of batch reports..
     */
    protected void getReportList (WCProcletRequest req,
                                  WCProcletResponse resp)
    throws WCServerException
    {
        // The company is the one bound to the current request thread, so the list covers only that
        // company's reports.
        WCBatchReport rpt = new WCBatchReport(WCCompanyFactory.instance()
                                                              .get(Thread.currentThread())
                                                              .getId());
        GRow result = rpt.getReportList();
        resp.add("result", result);
    }

    /**
     * Deletes batch report(s).
     */
    protected void deleteReport (WCProcletRequest req,
                                 WCProcletResponse resp, String userid)
    throws WCServerException
    {
        GRow parm = (GRow)req.get("parm");

        // A missing parm deletes nothing and sets no error; otherwise each child row names one
        // report, and the calling userid is passed on to each delete.
        if (parm != null)
        {
            for (int i = 0; i < parm.count(); i++)
            {
                GRow row = parm.getRow(i);
                WCBatchReport rpt = new WCBatchReport((int)row.getNumber(MC.RPT_COMPID),
                                                      row.getText(MC.RPT_NAME));
                rpt.delete(userid);
            }
        }
    }

    /**
     * Sets expiration for batch report(s).
     */
    protected void setReportExpiration (WCProcletRequest req,
                                        WCProcletResponse resp)
    throws WCServerException
    {
        GRow parm = (GRow)req.get("parm");
        String s = (String)req.get("months");

        // Both parameters are required; if either is missing the call does nothing and reports no
        // error.
        if (parm != null && s != null)
        {
            // The one parsed month count is applied to every report row in parm.
            int months = WCUtil.str2int(s);

            for (int i = 0; i < parm.count(); i++)
            {
                GRow row = parm.getRow(i);
                WCBatchReport rpt = new WCBatchReport((int)row.getNumber(MC.RPT_COMPID),
                                                      row.getText(MC.RPT_NAME));
                rpt.updateKeepMonths(months);
            }
        }
    }

    /**
     * Returns the server's state.
     */
    protected void getState (WCProcletRequest req,
                             WCProcletResponse resp)
    {
        GRow result = new GRow();

        // The state is the single number at position 0 of the result row.
        result.setNumber(0, WC.getServer().getServerState());

        resp.add("result", result);
    }

    /**
     * Returns the current status of the server.
     */
    protected void getStatus (WCProcletRequest req,
                              WCProcletResponse resp)
    {
        GRow result = new GRow();
        GRow sys = new GRow();
        Runtime runtime = Runtime.getRuntime();
        
        // Disk figures are measured for the file system that holds the server home directory.
        sys.setNumber( R.SYS_TOTAL_DISK, WCFile.getTotalDiskSpace(WC.getServerHome()) );
        sys.setNumber( R.SYS_FREE_DISK, WCFile.getFreeDiskSpace(WC.getServerHome()) );

        // These are the JVM heap figures from Runtime, not the machine's physical memory.
        sys.setNumber( R.SYS_TOTAL_MEMORY, runtime.totalMemory() );
        sys.setNumber( R.SYS_FREE_MEMORY, runtime.freeMemory() );

        sys.setNumber( R.SYS_SESSIONS, WCProcletService.getSessionCount() );
        sys.setDate  ( R.SYS_SERVER_STARTTIME, WC.getServer().getStartDate() );
        sys.setText  ( R.SYS_JAVA_CLASSPATH, System.getProperty("java.class.path") );
        sys.setText  ( R.SYS_JAVA_VERSION, System.getProperty("java.version") );
        sys.setText  ( R.SYS_JAVA_VENDOR, System.getProperty("java.vendor") );
        sys.setText  ( R.SYS_JAVA_HOME, System.getProperty("java.home") );
        sys.setText  (R.SYS_OP_SYSTEM, System.getProperty("os.name") );
        sys.setText  (R.SYS_OP_ARCH, System.getProperty("os.arch") );
        sys.setText  (R.SYS_OP_VERSION, System.getProperty("os.version") );
        sys.setNumber(R.SYS_TRANS_MINUTE, WCProcletService.getHitsPerMinute() );
        sys.setNumber(R.SYS_SERVER_STATUS, WC.getServer().getServerState() );

        sys.setNumber(R.SYS_CONN_BACKLOG, WCProcletService.instance().getConnectionBacklog());

        sys.setText  (R.SYS_SERVER_VERSION, WCVersion.VERSION);
        result.setRow (R.ACT_SYSTEM, sys);

        ThreadGroup group = WC.getServer().getThreadGroup();

        if ( group != null )
        {
            // activeCount is only an estimate, so enumerate may fill fewer slots than the array
            // holds, and the null check below skips the empty ones.
            Thread [] activeThreads = new Thread[group.activeCount()];

            group.enumerate(activeThreads);

            GRow threads = new GRow();

            int i;

            for (i = 0; i < activeThreads.length; i++)
                if (activeThreads[i] != null)
                    threads.addText(activeThreads[i].toString());

            result.setRow(R.ACT_THREAD, threads);
        }

        WCTimerSet timings = WCProcletService.getTimings();

        // The per-transaction timing section is added only when timings exist; each timer becomes
        // one row with its name, run count, total time and average time.
        if (timings != null)
        {
            GRow perf = new GRow();
            Enumeration e = timings.elements();

            while (e.hasMoreElements())
            {
                GRow row = new GRow();
                WCTimer timer = (WCTimer)e.nextElement();

                row.setText  (R.TRN_NAME, timer.getName());
                row.setNumber(R.TRN_RUNS, timer.getCount());
                row.setNumber(R.TRN_TOTAL_TIME, timer.getTotalTime());
                row.setNumber(R.TRN_AVG_TIME, timer.getAvgTime());
                perf.addRow(row);
            }

            result.setRow(R.ACT_TRANSACTION, perf);
        }

        resp.add("result", result);
    }

    /**
     * Returns the log file dates for a company.
     */
    protected void getLogDates (WCProcletRequest req, WCProcletResponse resp)
    {
        GRow parm = (GRow)req.get("parm");
        int companyId;
    
        // The company id is read from slot 3 of parm, the same slot refreshLog uses; with no parm
        // it defaults to 0.
        if (parm != null)
            companyId = (int)parm.getNumber(3);
        else
            companyId = 0;
            
        GRow result = new GRow();
        // The result holds the logger's date row nested at position 0.
        result.setRow(0, WC.getServer().getLogger().getLogFileDates(companyId));
        resp.add("result", result);
    }

    /**
     * Refreshes the server log file.
     */
    protected void refreshLog (WCProcletRequest req,
                               WCProcletResponse resp) throws WCServerException
    {
        GRow result = new GRow();
        GRow parm = (GRow)req.get("parm");
        String[] records;

        // The reader is built only once, so parm slot 1 is used only on the first refresh; later
        // refreshes reopen the existing reader and ignore that slot.
        if (logReader_ == null)
            logReader_ = new WCLogReader (WC.getServer().getLogger(),
                                          (int)parm.getNumber(1));

        // The reader is reopened for the company in slot 3 and the date in slot 0; a nonzero slot
        // 2 then reads the top page, and zero reads the bottom page.
        logReader_.open((int)parm.getNumber(3), parm.getDate(0));

        if (parm.getNumber(2) != 0) records = logReader_.readTopPage();
        else records = logReader_.readBottomPage();

        // All three log handlers use this layout: records at 0, total pages at 2 and a one-based
        // current page at 1. For example, a reader currently on page 0 of 5 returns 1 and 5.
        result.setArray(0, records);
        result.setNumber(2, logReader_.getTotalPages());
        result.setNumber(1, logReader_.getCurrPage()+1);

        resp.add("result", result);
        resp.setResult(0);
    }

    protected void loadTables (WCProcletRequest req,
                               WCProcletResponse resp) throws WCServerException
    {
        GRow parm = (GRow)req.get("parm");
        // The parm row is passed through unchanged, and the table data comes back already
        // serialized as bytes.
        byte[] b = WCTableService.getAdminTables(parm);
        resp.addGRow("result", b);
    }

    protected void logPage (WCProcletRequest req,
                            WCProcletResponse resp) throws WCServerException
    {
        GRow result = new GRow();
        GRow parm = (GRow)req.get("parm");
        String[] records;

        if (logReader_ == null)
            throw new WCServerException("Log reader is null.");

        // The page number in slot 0 is passed straight to the reader without any range check here.
        int page = (int)parm.getNumber(0);
        records = logReader_.readPageDirect(page);
        result.setArray(0, records);
        result.setNumber(2, logReader_.getTotalPages());
        result.setNumber(1, logReader_.getCurrPage()+1);

        resp.add("result", result);
        resp.setResult(0);
    }

    protected void logRead (WCProcletRequest req,
                            WCProcletResponse resp) throws WCServerException
    {
        GRow result = new GRow();
        GRow parm = (GRow)req.get("parm");
        String[] records;

        if (logReader_ == null)
            throw new WCServerException("Log reader is null.");

        // Slot 0 is the scroll flag; if the search text in slot 1 is empty a plain page is read,
        // otherwise slot 2 selects a case-sensitive search.
        boolean scroll = (parm.getNumber(0) != 0);
        String findText = parm.getText(1);

        if (findText.length() == 0)
            records = logReader_.readPage(scroll);
        else
        {
            boolean findCase = (parm.getNumber(2) != 0);
            records = logReader_.findPage(findText, scroll, findCase);
        }

        result.setArray(0, records);
        result.setNumber(2, logReader_.getTotalPages());
        result.setNumber(1, logReader_.getCurrPage()+1);

        resp.add("result", result);
        resp.setResult(0);
    }

    /**
     * Returns the registry.
     */
    protected void loadReg (WCProcletRequest req, WCProcletResponse resp)
    {
        // The live registry object is added to the response.
        resp.add("result", WC.getRegistry());
    }

    /**
     * Obtains information on a specific user.
     */
    protected void logon (WCProcletRequest req, WCProcletResponse resp,
                          String userid) throws WCServerException
    {
        // dbmode is always sent as "Y".
        resp.add("dbmode", "Y");

        GRow settings = new GRow();

        // When there are no dynamic settings the settings row is sent empty rather than left out.
        if (WC.getDynamicSettings() != null)
            settings.setArray(0, WC.getDynamicSettings().toSettingsArray());

        resp.add("settings", settings);
        // Groups and view are looked up for the company bound to this thread, while the "company"
        // entry is the user's own company id; the two can differ.
        WCUser user = WCUserFactory.instance().getUser(userid);
        WCCompany company = WCCompanyFactory.instance().get(Thread.currentThread());
        resp.add("groups", user.getGroupsGRow(company.getId()));
        resp.add("view", user.getViewGRow(company.getId()));
        resp.add("company", Integer.toString(user.getCompanyId()));
    }

    /**
     * Saves the registry settings.
     */
    protected void saveReg (WCProcletRequest req, WCProcletResponse resp)
    {
        WCRegistry reg = (WCRegistry)req.get("reg");

        // A missing registry gives result 301; a buffer or IO failure while saving gives result
        // 300, and both cases are logged.
        if (reg != null)
        {
            try
            {
                updateReg(reg);

                // Debug mode is switched on only if the update succeeded and the request has any
                // value under "debug".
                if (req.get("debug") != null)
                    WC.getServer().setDebug();
            }
            catch (WCBufferException e)
            {
                WCLogger.errorLog(this,
                                  "saveReg: buffer exception.  " +
                                  "Message=" + String.valueOf(e.getMessage()));
                resp.setResult(300);
                resp.setMessage(WCMessage.getMessage(300, e.getMessage()));
            }
            catch (IOException e)
            {
                WCLogger.errorLog(this,
                                  "saveReg: IO exception.  " +
                                  "Message=" + String.valueOf(e.getMessage()));
                resp.setResult(300);
                resp.setMessage(WCMessage.getMessage(300, e.getMessage()));
            }
        }
        else
        {
            WCLogger.errorLog(this, "saveReg: reg row parm not supplied.");
            resp.setResult(301);
            resp.setMessage(WCMessage.getMessage(301, ""));
        }
    }

    /**
     * Restarts the server.
     */
    protected void restart (WCProcletRequest req, WCProcletResponse resp)
    {
        // The server is asked to restart and then interrupted.
        WC.getServer().restart();
        WC.getServer().interrupt();
    }

    /**
     *  Set the company log level
     */
    protected void setLogLevel(WCProcletRequest parm, WCProcletResponse resp) throws WCServerException {
      boolean fCommit = false;

      // The parm row carries the company id in slot 0 and the new log level in slot 1.
      GRow row = (GRow) parm.get("parm");
      int cid = (int)row.getNumber(0);
      int lvl = (int)row.getNumber(1);

      WCCompanyFactory.instance().setLogLevel(cid, lvl);
    }

    /**
     * Updates the registry.
     */
    protected void updateReg (WCRegistry reg)
    throws IOException, WCBufferException
    {
        // The supplied registry is written to the server home first; the global registry is then
        // reloaded from that directory, so the in-memory copy matches what was just saved.
        reg.write(WC.getServerHome());

        // Reassigning the parameter only changes which object is reloaded; the caller's registry
        // object is not replaced.
        reg = WC.getRegistry();
        reg.load(WC.getServerHome());
    }

    private void debug (String str)
    {
    }
    //------------------------------------------------------------------------
    public String getLangCode(String userid) {
      String lang = "en_US";
  
      // A null or empty userid skips the lookup, and a failed lookup is logged at info level; in
      // both cases en_US is returned.
      if (userid != null && userid.length() > 0) {
        try {        
          WCUser user = WCUserFactory.instance().getUser(userid);
          lang = user.getLangCode();
        }
        catch (Exception e) {
          WCLogger.infoLog(this,"getLangCode: " + e.getMessage());
        }
      }    
      return lang;
    }
    //------------------------------------------------------------------------
}
