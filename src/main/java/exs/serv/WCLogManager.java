package exs.serv;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.WCDate;
import exc.com.WCUtil;

import exs.cfg.R;
import exs.cfg.WCRegistry;
import exs.io.WCFile;
import exs.io.WCIOException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class manages multiple thread access to the log.
*/

public class WCLogManager implements FilenameFilter
{
    /**
    * The log files get written to a subdirectory of logs
    * called "log".
    */
    private static final String LOG_DIR = "log";
    
    /**
    * The log files have a file extension of "log"
    */
    private static final String LOG_EXT = "log";
    
    /**
    * The date of the log file currently in use.
    */
    private double logFileDate_;
    
    /**
    * Hashtable that keeps all of the log writers active
    */
    private Hashtable logWriters_ = new Hashtable();
    
    /**
    * Root path where client logs should be kept
    */
    private String logFilePath_;
    
    /**
    * Size of the buffer for each log
    */
    private int bufferSize_;
    
    /**
    * Count of buffers; not used
    */
    private int bufferCount_;
    
    /**
     * Number of old log files to retain
     */
    private int logFileBackups_;
    
    /**
     * Server prefix guaranteed not to be duplicated
     */
    private String serverPrefix_;
    
    /**
     * The last time buffers were flushed
     */
    private long lastFlushMillis_;
    
    /**
     * Create a new log manager
     */
    public WCLogManager() throws WCServerException
    {

        this.logFilePath_ = WC.getServicePath(LOG_DIR);
        // The prefix depends on where the log path lies, so it is computed once from logFilePath_.
        this.serverPrefix_ = getServerPrefix(logFilePath_);
        WCRegistry reg = WC.getRegistry();
        GRow svr = reg.getRow("SERVER");
        // Columns 4 and 5 of the SERVER row give the number of old files kept per company
        // directory and the writer buffer size. A size of 0 or less falls back to 20.
        this.logFileBackups_ = (int)svr.getNumber(R.SVR_LOG_BACKUPS);
        this.bufferSize_ = (int)svr.getNumber(R.SVR_LOG_BUFCOUNT);
        if (bufferSize_ <= 0)
            bufferSize_ = 20;
    }
    
    /**
     * Write a log that's come in from the outside world.
     * Write it out to the right location. The algorithm is:
     * <p>
     * (1) If the current log is the wrong date, switch it out
     * <p>
     * (2) Get the log writer that corresponds to the primary
     * key that was passed in. If none was found, create one.
     * <p>
     * (3) Put the output of the log record into the log
     * @param record log record
     */
    public void writeLog(WCLogRecord record)
    {
        // Step 1: Switch logs
        switchLogs();
        
        // switchLogs has already run, so any writer created here is named for the current date. An
        // I/O failure is only printed; the record is lost and the caller is not told.
        try
        {
            // Step 2: Flush logs if 30 seconds have elapsed
            // this has no function on the correctness of
            // the logs, it is just nice to see logs
            // even if the buffer isn't full
            intervalLogFlush();
            
            // Step 3: Get a writer for the primary key
            // Steps 3 and 4 hold the lock so switchLogs cannot close the writer in between
            synchronized (this)
            {
                WCLogWriter writer = getWriter(record.getCompanyId());
                
                // Step 4: Write the log entry
                writer.println(record.toString());
            }
        }
        catch (IOException e)
        {
            // update the user
            e.printStackTrace();
            System.out.println(toString() + ": error writing to log. "
                + "Message=" + e.getMessage());
        }
    }
    
    /**
     * Shutdown the log files
     */
    public void shutdown()
    {
        // Writers are closed with false, unlike switchLogs, and stay in the table.
        closeAllLogs(false);
    }
    
    /**
     * Flush a stream
     * @param companyId company for this log
     * @param logDate date of the log file where we are logging
     * @exception IOException if we get an I/O exception
     */
    protected void flushBuffer(int companyId, double logDate)
        throws IOException
    {
        // make sure we are using the same date
        if ((int)logDate == (int)logFileDate_)
        {
            // Only whole-day parts are compared, so a flush for an earlier day's log is ignored
            // once logs have switched. getWriter creates a writer for the company if none is open.
            WCLogWriter writer = getWriter(companyId);
            writer.flushBuffer();
        }
    }
    
    /**
    * Get the log writer for a company, creating it if needed
    * @param companyId company for the writer
    * @exception WCIOException If an I/O error occurs.
    */
    private WCLogWriter getWriter(int companyId)
        throws WCIOException
    {
        // this code is meant to get it unsynchronized
        // if possible. WCLogWriter objects once set
        // should remain set
        WCLogWriter writer = (WCLogWriter)logWriters_.get(
            Integer.toString(companyId));
        
        // base the result on whether the log exists
        if (writer == null)
        {
            // The first read is unlocked; each Hashtable call synchronizes itself. The second look
            // under the lock stops two threads from creating two writers for the same company and
            // file.
            synchronized (this)
            {
                writer = (WCLogWriter)logWriters_.get(
                    Integer.toString(companyId));
                if (writer == null)
                    writer = createWriter(companyId);
            }
        }
        
        return writer;
    }
    
    /**
     * Create a new writer for company
     * @param companyId company to associate to log entry
     * @return writer that was created
     * @exception WCIOException if any I/O errors occur
     */
    private WCLogWriter createWriter( int companyId )
        throws WCIOException
    {
        // Called only under the lock on this, with the current logFileDate_ in the name. Writers
        // are keyed by the company id as a decimal string.
        WCLogWriter writer = new WCLogWriter(
            getLogFileName(companyId, logFileDate_), bufferSize_);
        logWriters_.put(Integer.toString(companyId), writer);
        return writer;
    }    
    
    /**
     * Get a list of dates that have log files
     * @return a list of dates
     */
    protected GRow getLogFileDates( int companyId )
    {
        GRow dates = new GRow();
        // Passing true creates the company directory if it is missing.
        File logDir = new File(getLogPath(companyId, true));
        
        // read in all the files
        String[] fileList = logDir.list(this);
        if (fileList != null)
        {
            // sort the file list
            GUtil.sortList(fileList, false);
            
            // loop through each log record and add it
            int dateOffset = serverPrefix_.length();
            // Names are [prefix]yyyymmdd_<company>.log, so the eight date digits start right after
            // serverPrefix_. Names too short or not numeric throw and are skipped by the catch.
            for (int i = 0; i < fileList.length; i++)
            {
                try
                {
                    WCDate date = new WCDate(
                        WCUtil.str2int(fileList[i].substring(
                        dateOffset, dateOffset + 4)),
                        WCUtil.str2int(fileList[i].substring(
                            dateOffset + 4, dateOffset + 6)),
                        WCUtil.str2int(fileList[i].substring(
                            dateOffset + 6, dateOffset + 8)));
                    dates.addDate(date.getDate());
                }
                catch (Exception e)
                {
                    // all files that don't match this pattern are ignored
                }
            }
        }
        
        return dates;
    }
    
    /**
    * Close all the logs
    * @param fSwitchLogs are we performing a switch
    */
    private void closeAllLogs( boolean fSwitchLogs )
    {
        // A failure to close one writer is printed, and the rest are still closed.
        Enumeration e = logWriters_.elements();
        while (e.hasMoreElements())
        {
            WCLogWriter writer = (WCLogWriter)e.nextElement();
            try
            {
                writer.closeLog(fSwitchLogs);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                System.out.println(toString() + ": error closing "
                    + writer.getName() + ". msg=" + ex.getMessage());
            }
        }
    }
    
    /**
    * Change the log file to today's date
    */
    private synchronized void switchLogs()
    {
        // logFileDate_ starts at 0, so the first write opens the day's logs and runs a cleanup.
        // Logs are closed before the clear so that no writer keeps the old day's file name;
        // getWriter creates new ones on demand. Cleanup errors are only printed, and logging
        // continues.
        double today = WCDate.today();
        if (today > logFileDate_)
        {
            // close up all the logs that are already open
            // so that the names will be right
            closeAllLogs(true);
            logWriters_.clear();
            logFileDate_ = today;
            
            try
            {
                // make sure we aren't going to run out of space
                cleanupLogs();
            }
            catch (Exception e1)
            {
                // error occurred at the bottom; log this
                e1.printStackTrace();
                System.out.println(toString() + ": error cleaning up "
                    + "logs. " + "Message=" + e1.getMessage());
            }
        }
    }
    
    /**
    * Get the name of the log file for a particular company on a particular date
    * @param companyId company for which the log is to be written
    * @param date date of the file
    * @return the name of the log file for the company and date specified
    * @exception WCIOException if we have an unexpected I/O error
    */
    protected String getLogFileName(int companyId, double date)
        throws WCIOException
    {
        // Company 7 gives <log path>7/<prefix>yyyymmdd_7.log, where the prefix is empty when logs
        // are under the server home.
        StringBuffer fn = new StringBuffer(64);
        String path = getLogPath(companyId, true);
        fn.append(path);
        
        // put in the server prefix if it's needed
        if (serverPrefix_.length() > 0)
            fn.append(serverPrefix_);
        
        // build the file name
        fn.append(WCDate.format(date,
            0, '\0')); // date is yyyymmdd
        fn.append('_');
        fn.append(companyId);
        fn.append('.');
        fn.append(LOG_EXT);
        return fn.toString();
    }
    
    /**
    * Return the client log file path
    * @param companyId company for which to retrieve the log path
    * @param fMakeDir if this path does not exist, make it?
    * @return the path for the client log path
    */
    private String getLogPath( int companyId, boolean fMakeDir )
    {
        // log path/company/
        StringBuffer sb = new StringBuffer(128);
        // logFilePath_ is joined directly to the company id, so it must end with a separator.
        sb.append(logFilePath_);
        sb.append(companyId);
        sb.append(File.separator);
        String path = sb.toString();
        
        // make the directory if it's needed
        if (fMakeDir)
        {
            try
            {
                // A failure is only printed; the path is still returned.
                WCFile.makeDir(path);
            }
            catch (WCIOException e)
            {
                // print the error
                e.printStackTrace();
                System.out.println(toString() + " error making "
                    + "directory=" + path);
            }
        }
        
        return path;
    }
    
    /**
     * Return true if the file is an appropriate log file
     * @param dir the directory of the file
     * @param name the file name we want to test
     */
    public boolean accept(File dir, String name) 
    {
        // default is to not accept
        boolean fAccept = false;
        
        // the right extension is needed
        if (name.endsWith(LOG_EXT))
        {
            // in this case, no prefix is needed
            if (serverPrefix_.length() == 0)
            {
                // The test is on the ending "log" without the dot, so any name ending that way
                // passes. With a prefix, only this server's files pass, so cleanup and date
                // listing leave other servers' files alone.
                fAccept = true;
            }
            else if (name.startsWith(serverPrefix_))
            {
                // must start with the appropriate server name
                fAccept = true;
            }
        }
        
        return fAccept;
    }
    
    /**
     * Make sure we aren't keeping too many log files in the log directory
     * @exception IOException if an I/O error occurs
     */
    public void cleanupLogs()
        throws IOException
    {
        // get a list of companies
        String[] logDirList = getLogDirList();
        if (logDirList != null)
        {
            // loop through each company log directory
            for (int i = 0; i < logDirList.length; i++)
            {
                // Every entry of the log root is treated as a company directory; a plain file
                // gives a null list and is skipped.
                File logDir = new File(logFilePath_, logDirList[i]);
                
                // read in all the files
                String[] fileList = logDir.list(this);
                if (fileList != null)
                {
                    // convert the strings to WCFile objects so we
                    // can sort them
                    WCFile[] logList = new WCFile[fileList.length];
                    for (int j = 0; j < fileList.length; j++)
                        logList[j] = new WCFile(logDir, fileList[j]);
                    // The loop below deletes the first entries in this order, so the sort
                    // direction decides which files are kept.
                    WCUtil.sortList(logList, true);
                    
                    // delete the files beyond the number of backups
                    int delCount = fileList.length - logFileBackups_;
                    // For example, 12 files with 10 backups deletes 2. With no more files than
                    // backups, delCount is 0 or negative and nothing is deleted.
                    for (int j = 0; j < delCount; j++)
                    {
                        logList[j].delete();
                        WCLogger.infoLog(this, "cleanupLogs: deleted "
                            + "log file " + logList[j].getName() + ".");
                    }
                    
                    // did anything change?
                    if (delCount > 0)
                    {
                        WCLogger.infoLog(this, "cleanupLogs: deleted "
                            + delCount + " file(s).");
                    }
                    else
                    {
                        WCLogger.infoLog(this, "cleanupLogs: did not"
                            + " delete any files.");
                    }
                }
            }
        }
    }    
    
    /**
     * Determine the prefix to use for the logs
     * which we will use for uniqueness.
     * <p>
     * If the log path is outside of the server home, we
     * guarantee uniqueness by taking the IP address and
     * admin port to get &lt;ipaddress&gt;.&lt;adminport&gt;.
     * <p>
     * e.g. 203.0.113.1.5030.
     * <p>
     * If the logs are in the server directory, we know
     * that this guarantees uniqueness.  Otherwise,
     * we use the above method to guarantee uniqueness, because
     * we don't know if another application will take this
     * directory.
     * @param logFilePath Path where the log files are located.
     * this is used to check if it's in the server home
     * @exception WCServerException if error retrieving host address
     */
    private String getServerPrefix(String logFilePath)
        throws WCServerException
    {
        // initialize to null
        StringBuffer prefix = null;
        
        // Is it is not a subdirectory of the server home directory
        if (!logFilePath.startsWith(WC.getServerHome()))
        {
            // The test above is a plain string prefix match; a path under the server home gets an
            // empty prefix.
            try
            {
                // must use server prefix because it's unknowable that another
                // server won't try to write to the file that we're writing to
                InetAddress localHost = InetAddress.getLocalHost();
                prefix = new StringBuffer(128);
                prefix.append(localHost.getHostAddress());
                prefix.append( '.' );
                prefix.append(WC.getAdminPort());
                // The trailing '.' separates the prefix from the date, giving
                // <address>.<port>.yyyymmdd_7.log.
                prefix.append( '.' );
            }
            catch (UnknownHostException e)
            {
                throw new WCServerException(
                    "getServerPrefix: error getting host address. msg=" +
                    e.getMessage());
            }
        }
        
        return prefix == null ? "" : prefix.toString();
    }
    
    /**
     * Return a list of directories in the log directory
     */
    private String[] getLogDirList()
    {
        // get a list of directories in the client logs directory
        File logDir = new File(logFilePath_);
        
        // make this path is it doesn't already exist
        if (!logDir.isDirectory())
            logDir.mkdirs();
        
        // return an array of log directories
        return logDir.list();
    }
    
    /**
     * Flush the logs if it's been 30 seconds since the
     * last log flush
     */
    private void intervalLogFlush()
        throws IOException
    {
        // No timer drives this. Buffered lines of an idle log wait for the next write of any
        // company. lastFlushMillis_ starts at 0, so the first call flushes.
        long now = System.currentTimeMillis();
        
        // flush writers if 30 seconds have passed
        if (now > lastFlushMillis_ + 30000)
        {
            // flush each of the buffers
            Enumeration e = logWriters_.elements();
            while (e.hasMoreElements())
            {
                WCLogWriter writer = (WCLogWriter)e.nextElement();
                writer.flushBuffer();
            }
            
            // reset last time
            lastFlushMillis_ = now;
        }
    }
}
