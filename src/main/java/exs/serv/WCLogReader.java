package exs.serv;

import exc.com.WCDate;

import exs.io.WCFile;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Pages through a log file by line count. It keeps a table of byte offsets where pages start and a
 * small cache of loaded pages.
 */
public class WCLogReader {
	
	private static final boolean debug_ = false;

	public static final boolean NEXT = true;
	public static final boolean PREV = false;

	private static final int EMPTY_PAGE = -1;
	private static final int PAGES_LOADED = 10;

	/**
	 * The line separator length minus one, so 1 for "\r\n" and 0 for "\n".
	 */
	private static int		EXTRA_CHAR_LEN = 
				System.getProperty("line.separator").length() - 1;
	    
	private WCLogger		logger_;
	private double			logDate_;
	private RandomAccessFile logFile_;			// internal handle to the currently open log file
	private String			logFileName_ = ""; 	// filename of the currently open log file

	private int		pageSize_;		// number of records to a page
	private int		currPage_;		// current page number client is reading
	private int		pageCount_;		// total number of pages in this log
	private int[]	offsets_;		// file offsets for each page
	
	private int		companyId_;
	
	private String[][] pages_;		// cached pages
	private int[]	pageNums_;		// page number in each cached page		
	
	private byte[]	buffer_;		// internal read buffer	
	private int		bufferOffset_;	// current read point in buffer_
	private int		bufferLength_;	// length of buffer_
	private int		lineOffset_;	// current offset of logFile_



	public WCLogReader(WCLogger logger, int pageSize) {
		super();
		logger_ = logger;
		pageSize_ = pageSize;
		buffer_ = new byte[200000];
		init();
	}

	/**
	 * Releases the read handle when the reader is garbage collected.
	 */
	public void finalize() throws Throwable {
		//Close the logfile prior to garbage collecting
		close();
	}



	/**
	 * Moves page by page in the given direction until a page containing
	 * the key is found.
	 * 
	 * @return the text of the matching page, or null if none was found
	 */
	public String[] findPage(String key, boolean scroll, boolean fMixedCase) 
		throws WCServerException {
		
		String[] pageText = null;
		boolean found = false;

		// Returns null without moving when the current page is already the last (NEXT) or first
		// (PREV) page. The search begins on the neighbouring page, not the current one.
		if (isBoundaryPage(getCurrPage(), scroll))
			return pageText;
		
		ensureOpen();
		
		// Each pass moves currPage_ by one page. The boundary page is searched before the loop
		// stops, so currPage_ ends on the match or on the boundary.
		while (!found) {
			int page = setCurrPage(scroll);
			pageText = getPageText(page, scroll);
			if (pageText != null)
				found = searchPage(key, pageText, fMixedCase);
			// if found or at the boundary then exit the loop
			if (found || isBoundaryPage(page, scroll))
				break;
		}
		
		if (!found)
			pageText = null;
		
		return pageText;
	}
	
	public int getCurrPage() {
		return currPage_;
	}
	
	public int getTotalPages() {
		return pageCount_;
	}

	public void open(int companyId, double logDate) throws WCServerException {
		// close the old log if it is open
		close();
		
		// Reopening the same company and date keeps the offset table and page count, so only the
		// last known page and what follows are rescanned. A different log resets all state.
		if (companyId_ != companyId || logDate_ != logDate) {
			// initialize internal state variables
			init();
			
			// save the company id and date
			companyId_ = companyId;
			logDate_ = logDate;
		}
		
		// get the log file
		logFileName_ = logger_.getLogFileName(companyId_, logDate_);
		
		// try to open the file
		try {
			// tell the logger to flush it's file handle, then check that the file exists
			logger_.flushBuffer(companyId_, logDate_);
			if (!WCFile.fileExists(logFileName_))
				throw new WCServerException(WCDate.format(logDate_, 0, (char)0), 1550); 
			
			// open our file for read access
			logFile_ = new RandomAccessFile(logFileName_, "r");
		}
		catch (IOException e) {
			throw new WCServerException(logFileName_, e.getMessage(), 1551);
		}//end-catch	
		
		// get the last page of the log (it may have changed)
		if (pageCount_ > 0)
			invalidateCachePage(pageCount_-1);
		
		// go get a list of the file offsets for the new file
		loadOffsets(pageCount_);
	}

	public String[] readBottomPage() throws WCServerException {
		ensureOpen();
		
		// pageCount_ is at least 1 after open, so this index is never negative.
		currPage_ = pageCount_ - 1;
		return getPageText(currPage_, NEXT);
	}

	public String[] readPage(boolean scroll) throws WCServerException {
		ensureOpen();
		
		// set the current page to read
		int page = setCurrPage(scroll);
		
		return getPageText(page, scroll);
	}

	public String[] readTopPage() throws WCServerException {
		ensureOpen();
		
		currPage_ = 0;
		return getPageText(currPage_, NEXT);
	}

	public String[] readPageDirect(int pageNum) throws WCServerException {
		// try to position the pageNum
		ensureOpen();
		
		// pageNum is 1-based: readPageDirect(10) reads index 9, clamped into 0..pageCount_-1.
		currPage_ = pageNum - 1;
		if (currPage_ >= pageCount_)
			currPage_ = pageCount_ - 1;
		if (currPage_ < 0)
			currPage_ = 0;
		
		return getPageText(currPage_, NEXT);
	}



	private void init() {
		// set the current page pointers to a known state
		currPage_ = -1;
		// Page 0 always starts at offset 0, because new offset arrays are zero-filled. So the
		// count starts at 1, even for an empty file.
		pageCount_ = 1;
		
		// make sure the internal data stuff is reset
		lineOffset_ = 0;
		offsets_ = null;

		// allocate room for pages and clear them
		pageNums_ = new int[PAGES_LOADED];
		for (int i = 0; i < pageNums_.length; i++)
			pageNums_[i] = EMPTY_PAGE;
		// Cache rows are sized from pageSize_, so they must be reallocated if it changes.
		pages_ = new String[PAGES_LOADED][pageSize_];			
	}
	
	private void ensureOpen() throws WCServerException {
		if (!isLogFileOpen()) {
			throw new WCServerException("Log file is not open.");
		}
	}
	
	/**
	 * A slot counts as cached only if its number matches and its first line was ever filled.
	 * Returns the slot index, or -1.
	 */
	private int searchCache(int pageNum) {
		int pageIndex = -1;
		
		for (int i = 0; i < pageNums_.length; i++) {
			// this location must be valid and have something in it
			if (pageNums_[i] == pageNum && pages_[i][0] != null) {
				//	return, having found the cached page
				pageIndex = i;
				break;
			}
		}
		
		return (pageIndex);
	}
	
	private void invalidateCachePage(int pageNum) {
		// search the cach and invalidate any copies it might have of this page
		for (int i = 0; i < pageNums_.length; i++) {
			if (pageNums_[i] == pageNum) {
				pageNums_[i] = EMPTY_PAGE;
			}
		}
	}			

	private boolean searchPage(String key, String[] page, boolean fMixedCase) {
		// search the page for the string key and report whether it was found
		int i;
		
		// The case-insensitive search upper-cases both the key and each line.
		if (!fMixedCase)
			key = key.toUpperCase();

		boolean found = false;
		for (i = 0; i < page.length; i++) {
			if (fMixedCase && page[i].indexOf(key) >= 0) {
				found = true;
				break;
			}
			else if (!fMixedCase && page[i].toUpperCase().indexOf(key) >= 0) {
				found = true;
				break;
			}
		}
		
		return (found);
	}

	private boolean isCurrPageValid(boolean scroll) {
		return (
				(scroll && currPage_ < pageCount_ - 1) ||
				(!scroll && currPage_ >= 0)
		);
	}

	private String[] getPageText(int pageNum, boolean scroll) 
			throws WCServerException {

		String[] page;
		
		int pageIndex = searchCache(pageNum);
		// not in cache, so load it off the disk
		if (pageIndex < 0)
			page = loadPage(pageNum, scroll);
		else {
			page = pages_[pageIndex];
			int n = 0;
			while (n < page.length && page[n] != null)
				n++;
			if (n < page.length) {
				String[] temp = new String[n];
				System.arraycopy(page, 0, temp, 0, n);
				page = temp;
			}
		}
			
		return (page);
	}
	
	private int setCurrPage(boolean scroll) {
		// will always point to the first line of the page to read
		currPage_ = calcNextPage(currPage_, scroll);
		return (currPage_);
	}
	
	/**
	 * Clamps to 0..pageCount_-1. From -1 after init, both NEXT and PREV land on page 0, and at
	 * either end the page stays put.
	 */
	private int calcNextPage(int page, boolean scroll) {
		// will always point to the first line of the page to read
		if (scroll) {
			// scrolling forward, modify it
			page++;
			if (page >= pageCount_)
				page = pageCount_ - 1;
		}
		else {
			page--;
			if (page < 0)
				page = 0;
		}
		
		return (page);
	}

	/**
	 * Frees cache slots far from the request, then fills every free slot with consecutive pages.
	 * Filling starts at page, goes in the scroll direction and stops at the boundary. Returns the
	 * requested page.
	 */
	private String[] loadPage(int page, boolean scroll) throws WCServerException {
		// load the pages into memory (as many as fit in the cache or
		//	what is available in the log)
		
		// first, dump any pages before the 5 immediately proceeding the page
		//	we are being asked for
		int i;
		int discardPages;
		int emptyCount = 0;
		
		if (scroll) {
			// Forward: page 12 evicts pages 7 and below. Below page 5, every page before the
			// requested one is evicted, and empty slots are counted too.
			discardPages = page - 5;
			// but if we have less than 5 pages in the log buffer, then just
			//	discard the one before the current one
			if (discardPages < 0)
				discardPages = page - 1;
			for (int k = 0; k < PAGES_LOADED; k++) {
				if (pageNums_[k] <= discardPages) {
					pageNums_[k] = EMPTY_PAGE;
					emptyCount++;
				} //end-if (pageNums_[k] ...
			} //end-for (int k = 0; k...
		} //end-if (scroll...
		else {
			// Backward mirrors this: page 12 evicts 17 and up. Near the end, every page after the
			// requested one is evicted.
			discardPages = page + 5;
			if (discardPages >= pageCount_)
				discardPages = page + 1;
			for (i = 0; i < PAGES_LOADED; i++) {
				if (pageNums_[i] >= discardPages) {
					pageNums_[i] = EMPTY_PAGE;
					emptyCount++;
				} //end-if (pageNums_[i] ...
			} //end-for (i = 0; i...
		} //end-else (scroll...
		
		// Nothing was evicted, so there is no free slot; slot 0 gives way to hold the requested
		// page.
		if (emptyCount == 0)
			pageNums_[0] = EMPTY_PAGE;
		
		int j;
		String line;
		String[] lines = null;
		
		for (i = 0; i < PAGES_LOADED; i++) {
			if (pageNums_[i] == EMPTY_PAGE) {
				try {
					// page must already be mapped, i.e. below pageCount_.
					logFile_.seek(offsets_[page]);

					// Blanks the slot so lines of the page it held before do not survive a short
					// read.
					clearPage(pages_[i]);
					for (j = 0; j < pageSize_; j++) {
						// remember to get rid of the \r\n when saving line to page

						if ( (line = logFile_.readLine()) == null)
							break;

						pages_[i][j] = line;
					}//end-for

					pageNums_[i] = page;
					if (lines == null) {
						// A full page is returned as the cache row itself, so a later load into
						// this slot rewrites what the caller holds. A short last page is copied
						// into an array of exactly j lines.
						if (j == pages_[i].length)
							lines = pages_[i];							
						else {
							// there was not a full page in the file,
							//	so return what is there
							String[] temp = new String[j];
							System.arraycopy(pages_[i], 0, temp, 0, j);
							lines = temp;
						} //end if (j == ...
					} //end if (lines == null)
					
					if (isBoundaryPage(page, scroll))
						break;
					page = calcNextPage(page, scroll);
				} //end-try	
				catch(IOException e) {
					// Freed so a half-read page is never served from the cache.
					pageNums_[i] = EMPTY_PAGE;
					throw new WCServerException(
									e.getMessage(),
									Integer.toString(page), 1551 );
				} //end-catch		
			} //end-if (pageNums_[i] == -1)
		} //end-for (i = 0; i < PAGES_LOADED; i++) {
		
		return (lines);
	}
	
	private boolean isBoundaryPage(int page, boolean scroll) {
		return (
				(page == 0 && !scroll) ||
				(page == pageCount_ - 1 && scroll)
		);
	}

	private void clearPage(String[] page) {
		for (int i = 0; i < page.length; i++)
			page[i] = null;
	}
	
	private void close() {
		if (logFile_ != null) {
			try {
				logFile_.close();
				logFile_=null;
			} catch (IOException e) {
			}
		}
	}

	public boolean isLogFileOpen() {
		return (logFile_ != null);
	}
	
	private void debugPageList() {
	}

	/**
	 * Rescans from the start of page startPageCount-1 to end of file, recording a start offset for
	 * every pageSize_-th line. offsets_[k] is the byte offset of line k*pageSize_.
	 */
	private void loadOffsets(int startPageCount) throws WCServerException {
		// extend the list of page offsets starting at the last known page
		//	(file can grow)
		try {
			pageCount_ = startPageCount;

			int line;
			int len = (int)logFile_.length();

			// basically guess the number of pages in this puppy get a 
			//  little more room than is actually needed as the last page
			//  beginning won't be in this count
			int guess = (len / 100 / pageSize_) + 1;
			
			// allocate enough space in offsets array.  if we get enough
			//  data in the logFile, then we will need another chunk of room
			//  in the array...if we have a small file, then we don't want
			//  to waste too much space in the array
			if (startPageCount > 1 && offsets_ != null) {
				// allocate more space to the existing array
				if (guess < offsets_.length)
					guess = (int)(offsets_.length * 1.25) + 1;
				
				// we need more space, so create it
				int[] temp = new int[guess];
				
				// save the old data
				for (int i = 0; i < offsets_.length; i++) {
					temp[i] = offsets_[i];
				} //end-for
				
				// replace the array and continue...
				offsets_ = temp;
			}
			else
				offsets_ = new int[guess];
			
			// the pages before the last known page are already mapped, so
			//	start reading at the beginning of the last known page
			if (pageCount_ > 0) {
				// line offsets continue from the start of that page
				lineOffset_ = offsets_[pageCount_ - 1];

				// go to the beginning of the last known page
				logFile_.seek(offsets_[pageCount_ - 1]);
			}
			
			// we need to reset the buffer information after seeking to the new
			//  location on the logFile
			bufferOffset_ = 0;
			// Emptying the buffer after the seek forces readLine to refill from the new file
			// position.
			bufferLength_ = 0;
			
			// read until there are no more lines to read from the 
			//	file (the end of the log)
			int i = -1;
			// i starts at -1, so the first line read is not recorded again; that line begins page
			// 0 or the page being resumed. Each later multiple of pageSize_ opens a new page.
			while ( (line = readLine(logFile_)) >= 0 ) {
				i++;
				if (i > 0 && i % pageSize_ == 0) {
					// size the array if we now have too many pages
					//	we don't want to exactly fill the array as that
					//	would create the need to reallocate it for each 
					//	new page...some wasted space at the end of the 
					//	array holds those overflow conditions
					if (pageCount_ >= offsets_.length) {
						// Grows by a quarter plus one, e.g. 201 slots to 252, copying only the
						// pageCount_ entries already filled.
						int[] temp = 
							new int[(int)(offsets_.length * 1.25 + 1)];

						// copy the values from the old list to the new one
						System.arraycopy(offsets_, 0, temp, 0, pageCount_);
						
						// put the new array in place
						offsets_ = temp;
					} //end if
					// save the page offset
					offsets_[pageCount_++] = line;
				} //end-if (i > 0 && i % pageSize_ ...
			} //end-while
		}//end-try
		catch (IOException e) {
			throw new WCServerException(e.getMessage(), 1551);
		}//end-catch	
	}//end-loadOffsets	
	
	/**
	 * Consumes one line and returns the byte offset where it began, or -1 at end of file.
	 * lineOffset_ advances by every byte, including the '\n'.
	 */
	private int readLine(RandomAccessFile file) throws IOException {
		// uses a read buffer to improve performance so we can read
		//	one large block from the file and pull out the individual lines
		//	at our leisure
		// the idea is to return the next line's offset to the calling
		//	party to make offset mapping to individual lines quick.
		//  when the end of file is reached, return -1
		
		int line = lineOffset_;
		
		// need more data from the logfile?
		if (bufferOffset_ >= bufferLength_) {
			// if eof then abort
			if (isEOF(file))
				return -1;
			
			// suck some more data from the input file
			bufferLength_ = (int)Math.min(file.length() - file.getFilePointer(),
					buffer_.length);
			// Reads at most buffer_.length bytes. A line crossing the block end is finished by the
			// recursive call below, which refills the buffer; the start offset taken above is
			// still what gets returned.
			file.read(buffer_, 0, bufferLength_);
			bufferOffset_ = 0;
		}
				
		// loop until we find the end of line marker, make sure we update
		//	the offset as we go
		boolean eol = false;
		while (bufferOffset_ < bufferLength_) {
			lineOffset_++;
			if (buffer_[bufferOffset_++] == '\n') {
				eol = true;
				break;
			}
		} //end while
		
		// if end of line was found then return the file offset
		// else, go recursive to get to the end of the line
		if (!eol) {
			// check for the end of file
			if (isEOF(file) && bufferOffset_ < bufferLength_)
				line = -1; // EOF
			else 
				readLine(file);
		}
		
		return line;
		
	} //end-readLine
	
	private boolean isEOF(RandomAccessFile file) throws IOException {
		return (file.getFilePointer() >= file.length());
	}


	public static void main(String[] args) throws Exception {
		// test method
		new WCServer(false, "d:\\MonyCentral\\", 0);
		
		WCLogger logger = new WCLogger();
		logger.init();
		int company = 0;
		logger.getLogFileDates(company);
		
		WCLogReader reader = new WCLogReader(logger, 200);
		reader.open(company, WCDate.today());
		String[] lines;
		
		lines = reader.readBottomPage();
		if (lines != null)
		System.out.println("Page=" + reader.getCurrPage() 
			+ " Start=" + lines[0]);

		lines = reader.readTopPage();
		if (lines != null)
		System.out.println("Page=" + reader.getCurrPage() 
			+ " Start=" + lines[0]);

		lines = reader.readPageDirect(10);
		if (lines != null)
		System.out.println("Page=" + reader.getCurrPage() 
			+ " Start=" + lines[0]);

		for (int j = 0; j < 5; j++) {
			lines = reader.findPage("ERROR", NEXT, false);
			if (lines != null)
			System.out.println("Page=" + reader.getCurrPage() 
				+ " Start=" + lines[0]);
		}

		for (int j = 0; j < 5; j++) {
			lines = reader.findPage("12:51:27.886", PREV, true);
			if (lines != null)
			System.out.println("Page=" + reader.getCurrPage() 
				+ " Start=" + lines[0]);
		}

		for (int j = 0; j < 5; j++) {
			lines = reader.readPage(NEXT);
			if (lines != null)
			System.out.println("Page=" + reader.getCurrPage() 
				+ " Start=" + lines[0]);
		}
		
		
		reader.open(company, WCDate.today());
		while (reader.getCurrPage() < reader.getTotalPages()) {
			lines = reader.readPage(NEXT);
			if (lines != null)
			System.out.println("Page=" + reader.getCurrPage() 
				+ " Start=" + lines[0]);
			
			if (reader.getCurrPage() == reader.getTotalPages() - 1) {
					break;
			}
		} //end while

		System.out.println("Reading Previous...");

		while (reader.getCurrPage() >= 0) {
			lines = reader.readPage(PREV);
			if (lines != null)
			System.out.println("Page=" + reader.getCurrPage() 
				+ " Start=" + lines[0]);
			
			if (reader.getCurrPage() == 0) {
					break;
			}
		} //end while
		
	}//end-main
	
}//end class
