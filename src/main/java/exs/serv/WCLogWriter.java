package exs.serv;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Buffers whole records in memory and appends them to one file in batches.
 */
public class WCLogWriter {
	
	// Log file and name information.
	protected RandomAccessFile logFile_;
	protected String 		logFileName_; 

	// Number of lines buffered before they are written to the file.
	protected String[]		buffer_;
	
	// Size of the line buffer.
	protected int			bufferSize_;
	
	// Current buffer entry pointer.
	protected int			bufferCount_;
	

	protected WCLogWriter(String fileName, int bufferLines) {
		logFileName_ = fileName;
		
		// fall back to 20 lines when no positive buffer size is given
		bufferSize_ = bufferLines;
		if (bufferSize_ <= 0) 
			bufferSize_ = 20;
		
		buffer_ = new String[bufferSize_];
	}

	public String getName() {
		return logFileName_;
	}
	
	/**
	 * Flushes before storing when the buffer is full, so at most bufferSize_ records sit
	 * unwritten.
	 */
	protected void println(String message) throws IOException {
		// get the message write to the file
		if (bufferCount_ >= bufferSize_)
			flushBuffer();
		
		// put the record in the buffer (it may not be flushed until the
		//	server is shutdown or the buffer fills up
		buffer_[bufferCount_++] = message;
	} //end-println


	/**
	 * Write lines in write buffer to log file
	 * 
	 * @exception IOException Error writing to log file
	 */
	protected synchronized void flushBuffer() throws IOException {
		int i=0;
		
		try {
			if (logFile_ == null)
				openLog();
			
			// write all records to the file
			for (i = 0; i < bufferCount_; i++) {	
				// getBytes encodes with the platform default charset.
				byte[] b = buffer_[i].getBytes();
				logFile_.write(b);
			} //end for
		} //end-try
		catch(IOException e) {
			// write the rest of the buffer to standard out as we are getting
			//	IOException going to the log file and cannot recover
			System.out.println(toString() +  
				": error writing to log. Msg=" + e.getMessage());
			// On a write error, the failing record and every one after it go to standard output.
			// The finally block empties the buffer either way, so nothing is retried.
			for (; i < bufferCount_; i++)
				System.out.println(buffer_[i]);
		} //end-catch		
		finally {
			bufferCount_ = 0;
		} //end-finally
	} //end flushBuffer()

	
	/**
	 * "rw" creates the file if it is missing, and seeking to its length makes every write an
	 * append.
	 */
	protected void openLog() throws IOException {
		// open the log file for reading and writing
		logFile_ = new RandomAccessFile(logFileName_, "rw");
		
		// position to the end of the log
		logFile_.seek(logFile_.length());
	}

	protected void closeLog(boolean fSwitchingLogs) throws IOException {
		// open the log if there is buffered data still to be written
		if (bufferCount_ > 0 && logFile_ == null)
			openLog();

		if (logFile_ != null) {
			try {
				// The switch notice goes through println, so it enters the buffer (flushing first
				// if full) ahead of the final flush.
				if (fSwitchingLogs)
					// tell the log we are switching log file
					logSwitchLogMessage();

				// get the log written out
				flushBuffer();
				
				// close the log file and be done
				logFile_.close();
			} //end-try
			catch(IOException e) {
				System.out.println(toString() + 
					": error closing logfile. Msg=" + e.getMessage());
			} //end-catch
			finally {
				// Cleared even after a failed close, so the next flush reopens the file.
				logFile_ = null;
			} //end-finally
		} //end if (logFile...
	} //end-closeLog()


	/**
	 * Passes this as the object, so the record carries this writer's toString.
	 */
	private void logSwitchLogMessage() {
		// log a switching log message
		WCLogRecord log = 
			new WCLogRecord(0, WCLogRecord.INFO_TYPE, Thread.currentThread(),
					this, "Switching logs.");
		
		try {
			println(log.toString());
		}
		// ignore errors as we are getting ready to close "this" anyway
		catch(IOException e) {							
		}//end-catch	
	} //end-logSwitchLogMessage

}
