package exs.serv;

import exc.com.GRow;

import exs.cfg.MC;
import exs.cfg.R;
import exs.io.WCIOException;
import exs.util.WCQueue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Hashtable;

/**
 * Central logging utility. All server code should use this utility when 
 * sending logging messages instead of using the <code>System.out</code> 
 * method. The utility provides the following benefits:
 * <li> Central synchronization point for all logging.
 * <li> Monitoring of logs via UI facility.
 * <li> Independence from underlying OS I/O concurrency.
 * 
 */
public class WCLogger extends WCService {
    private static final String LOG_DIR = "log";
    private static final String LOG_EXT = "log";

    private static final String ERROR_TYPE = "ERROR ";
    private static final String INFO_TYPE = "INFO  ";
    private static final String DEBUG_TYPE = "DEBUG ";
    private static final String STOP = "<stop>";

    /**
     * Bytes shown per line of a debugData dump.
     */
    private static final int LINE_LEN = 16;
    /**
     * All four level bits (1, 2, 4 and 8) set, so every message type passes the filter in logIt.
     */
    private static final int LOG_ALL = 15;

    /**
     * Shared by every thread: logIt adds records on the caller's thread and run writes them out on
     * the logger thread.
     */
    private static WCQueue logQ_;
    /**
     * Keyed by Thread, so each thread has at most one observer; registering again for the same
     * thread replaces it.
     */
    private static Hashtable observers_;

    private static WCLogManager logManager_;
    private static WCCompanyFactory companyFactory_;
    private boolean scratchPadInd_ = false;
    private StringWriter scratchPad_;
    private boolean fStopping_ = false;

    /**
     * The static log methods use logQ_, observers_ and companyFactory_, so this must run before
     * anything logs. If they are still null, the calls fail with a NullPointerException.
     */
    public void init() throws WCServerException {
        logQ_ = new WCQueue();
        observers_ = new Hashtable();
        logManager_ = new WCLogManager();
        companyFactory_ = WCCompanyFactory.instance();
        
        // Cleanup any old logs at startup
        try {
            // The fields above are already set, so the errorLog call in the catch can queue its
            // record.
            logManager_.cleanupLogs();
        } catch(java.io.IOException ioe) {
            WCLogger.errorLog(this, 
                "Error cleaning up logs.  Messgage=" + ioe.getMessage());
        }
    }

    /**
     * Log an informational message for the specified system owner.
     */
    public static void infoLog(Object owner, String msg) {
        logIt(INFO_TYPE, owner, msg);
    }

    /**
     * Log an informational message.
     */
    public static void infoLog(String msg) {
        infoLog(null, msg);
    }

    /**
     * Log an error message; the subject is not used.
     */
    public static void errorLogMail(Object owner, String subject, String msg) {
        // ignore subject
        errorLog(owner, msg);
    }

    /**
     * Log an error message.
     */
    public static void errorLog(Object owner, String msg) {
        logIt(ERROR_TYPE, owner, msg);
    }

    /**
     * Log an error message.
     */
    public static void errorLog(Object owner, Throwable t, String msg) {
        errorLog(owner, t, msg, null);
    }

    /**
     * Log an error message with stack trace and optionally mail it.
     */
    public static void errorLog(Object owner, Throwable t, String msg, String subject) {
        // Stays empty when no Throwable is given, so the message still has the same three
        // bracketed parts.
        String exMessage = "";
        ByteArrayOutputStream ba = new ByteArrayOutputStream();

        if (t != null) {
            t.printStackTrace(new PrintWriter(ba, true));
            exMessage = t.getMessage();
            // Some exceptions carry no message; toString still gives at least the class name.
            if (exMessage == null) {       
                exMessage = t.toString();
            }
        }

        String logMessage = "Exception=" + exMessage 
            + " [Exception Backtrace=" + ba.toString().trim() + "]"
            + " [Message=" + msg + "]";

        errorLog(owner, logMessage);
        // Only this overload can mail. The three-argument form passes a null subject, so it never
        // sends.
        if (subject != null) {
            WCMailService.sendAdmin(subject, logMessage);
        }
    }

    /**
     * Log an error message; the subject is not used.
     */
    public static void errorLogMail(String subject, String msg) {
        // ignore subject
        errorLog(msg);
    }

    /**
     * Log an error message for the system owner.
     */
    public static void errorLog(String msg) {
        errorLog(null, msg);
    }

    /**
     * Log debugging information.
     */
    public static void debugLog(Object owner, String msg) {
        logIt(DEBUG_TYPE, owner, msg);
    }

    /**
     * Log debugging information for the system owner.
     */
    public static void debugLog(String msg) {
        debugLog(null, msg);
    }

    /**
     * Write the passed user message to the log.
     */
    public static void userLog(Object owner, String msg) {
        logIt("USER  ", owner, msg);
    }

    /**
     * Write the passed user message to the log for the system owner.
     */
    public static void userLog(String msg) {
        userLog(null, msg);
    }

    /**
     * Log the stack trace for the specified exception and include the
     * owner. 
     */
    public static void stackTraceLog(Object owner, Exception e) {
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        e.printStackTrace(new PrintWriter(ba, true));
        // Newlines become spaces so the trace stays on one log line, unlike errorLog(owner, t,
        // msg), which keeps them.
        errorLog(owner, "Exception Backtrace=" + ba.toString().replace('\n', ' '));
    }

    /**
     * Log byte data.
     */
    public static void debugData(byte[] data) {
        int startIndex;
        int endIndex;
        int val;
        int padLen;

        if (data == null) {
            debugLog("debugData: null data");
            return;
        }

        StringBuffer log = new StringBuffer(data.length * 2);
        StringBuffer ascii = new StringBuffer(LINE_LEN * 2);
        StringBuffer hex = new StringBuffer(LINE_LEN * 2);
        log.append("Debug Data, " + data.length 
            + " bytes of data to follow: \n");

        for(startIndex = 0; startIndex < data.length; startIndex += LINE_LEN) {
            endIndex = Math.min(startIndex + LINE_LEN, data.length);
            ascii.setLength(0);
            hex.setLength(0);

            for(int i = startIndex; i < endIndex; ++i) {
                val = (int) data[i];

                // Java bytes are signed; adding 256 maps -128..-1 to 128..255, e.g. -16 becomes
                // 240 and prints as "f0".
                if (val < 0) {
                    val += 256;
                }

                // Keeps every byte two hex digits wide, e.g. 10 prints as "0a".
                if (val < 16) {
                    hex.append("0");    // Pad single digit
                }
                hex.append(Integer.toString(val, 16));
                hex.append(" ");

                // Display ASCII as well if printable character
                if (val >= 32 && val <= 126) {
                    ascii.append((char)val);
                } else {
                    ascii.append('.');
                }
            } // for

            // Pad hex so ascii is lined up
            padLen = LINE_LEN - (endIndex - startIndex);
            for (int i = 0; i < padLen; ++i) {
                hex.append("   ");     // "00 "
            }
            
            log.append(hex);
            log.append("  ");           // Pad
            log.append(ascii);
            log.append("\n");
        }

        debugLog(log.toString());
    } // debugData

    /**
     * Runs on the caller's thread and only filters and queues; the file write happens later in
     * run.
     */
    private static void logIt(String type, Object owner, String msg) {
        int id = 0;
        int logLevel;
        Thread thread = Thread.currentThread();

        try {
            // Map logging to correct company
            WCCompany comp = companyFactory_.getNull(thread); 
            if (comp != null) {
                id = comp.getId();
            } else {
                id = WCCompany.SYSTEM_COMPANY_ID;
            }

            // Only in server state 100001 is the company's own level consulted; in every other
            // state everything is logged.
            if (WC.getServer().getServerState() == R.RUNNING) {
                // Use level from specified company
                logLevel = companyFactory_.getLogLevel(id);
            } else {
                // Any other server state: log everything
                logLevel = LOG_ALL;
            }
        } catch(WCServerException se) {
            // Some error accessing server, just print to system
            logLevel = LOG_ALL;
            // id is still 0 if getNull threw. The console note is printed only when id differs
            // from the system company id.
            if (id != WCCompany.SYSTEM_COMPANY_ID) {
                Date d = new Date();
                System.out.println(d.toString() 
                    + " unexpected logging error. Message=" + se.getMessage());
            }
        }

        // Level bits: 1 = debug, 2 = info, 4 = error, 8 = user
        if ((logLevel & MC.LOGLEVEL_INFO) != 0 && type.equals(INFO_TYPE)
            || (logLevel & MC.LOGLEVEL_ERROR) != 0 && type.equals(ERROR_TYPE)
            || (logLevel & MC.LOGLEVEL_DEBUG) != 0 && type.equals(DEBUG_TYPE) 
            || (logLevel & MC.LOGLEVEL_USER) != 0 && type.equals("USER  ") ) {
            // type must be exactly one of the four strings tested above; userLog passes its own
            // "USER  " literal, which has to stay identical.
            WCLogRecord rec = new WCLogRecord(id, type, thread, owner, msg);

            // Save in memory
            logQ_.add(rec);

            // Only tell observer if logging at this level   
            tellObserver(rec);
        }
    } // logIt

    public void run() {
        WCLogRecord rec;

        // The loop ends when remove returns null or once shutdown has set fStopping_.
        while(!fStopping_
                && (rec = (WCLogRecord) logQ_.remove()) != null) {
            logManager_.writeLog(rec);

            StringWriter pad = scratchPad_;
            if (scratchPadInd_ && pad != null) {
                synchronized(pad) {
                    pad.write(rec.toString());
                }
            }
        }

        try {
            // Delay to un-block
            Thread.sleep(1000);
        } catch(InterruptedException e) {
        }

        // Drains what is still queued before the log manager shuts down, so those records are
        // still written.
        cleanup();
        logManager_.shutdown();
        
        // Cannot use WCLogger since we are shutting down
        System.out.println(getClass().getName() + " has shut down.");
    } // run

    public void recover() {
        // Only one instance of the logger, not much to do here
    }

    public void shutdown() {
        // The flag is set first; the following info record is then written by the main loop or
        // by cleanup.
        fStopping_ = true;

        infoLog(this.toString(), "starting shutdown process.");
    }

    /**
     * Returns the available log file dates.
     */
    protected GRow getLogFileDates(int companyId) {
        return logManager_.getLogFileDates(companyId);
    }

    /**
     * Flush the in memory buffer for the specified log file.
     */
    protected void flushBuffer(int companyId, double logDate)
            throws IOException {
        logManager_.flushBuffer(companyId, logDate);
    }

    /**
     * Return the full path of the log file for the specified date.
     */
    protected String getLogFileName(int companyId, double logDate) 
            throws WCServerException {
        try {
            return logManager_.getLogFileName(companyId, logDate);
        } catch(WCIOException e) {
            throw new WCServerException("getLogFileName:" + e.toString());
        }
    }

    /**
     * Turns "scratch pad" trace mode on or off. All log messages written
     * while it is on are collected in memory.
     */
    protected void setScratchPad(boolean on) {
        // Turning it on always starts a new writer, so earlier trace contents are discarded.
        // Turning it off drops them too.
        scratchPadInd_ = on;
        if (on) {
            scratchPad_ = new StringWriter();
        } else {
            scratchPad_ = null;
        }
    }

    protected String getScratchPad() {
        // Returns an empty string while trace mode is off.
        return (scratchPad_ != null ? scratchPad_.toString() : "");
    }

    private static void tellObserver(WCLogRecord rec) {
        WCLogObserver o = (WCLogObserver) 
            observers_.get(Thread.currentThread());

        if (o != null) {
            o.log(rec.toString());
        }
    }

    public static void registerObserver(Thread t, WCLogObserver o) {
        observers_.put(t, o);
    }

    public static void unregisterObserver(Thread t) {
        observers_.remove(t);
    }

    private void cleanup() {
        WCLogRecord rec;

        // Write out queued logged messages
        while(!logQ_.isEmpty()) {
            rec = (WCLogRecord) logQ_.remove();
            logManager_.writeLog(rec);
        }
    }
}
