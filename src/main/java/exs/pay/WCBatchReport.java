/*
 * Builds a batch report as one GRow tree, RptData_, and saves or reloads it as bytes through a
 * WCBatchReportOnDB store keyed by company and report name. The constructor resolves the company,
 * seeds the HEADING and FOOTING rows and opens the store. Callers then add WCBatchDetail sections
 * and call writeReport, which appends one DETAIL row per section and an optional VIEWER row, then
 * saves with retries. loadReport and fromStream fill RptData_ from stored bytes instead, and
 * getData exposes the tree.
 */
package exs.pay;

import exc.com.GRow;
import exc.com.GVector;
import exc.com.WCBufferException;
import exc.com.WCBufferedStream;
import exc.com.WCDate;
import exc.com.WCUtil;

import exs.io.WCIOException;
import exs.serv.WCCompany;
import exs.serv.WCCompanyFactory;
import exs.serv.WCLogger;
import exs.serv.WCServerException;

public class WCBatchReport {
	
	public static final String REPORT_PATH 	= "reports" ;
	public static final String HEADING		= "HEADING" ;
	public static final String SECTION		= "SECTION" ;
	public static final String FOOTING		= "FOOTING" ;
	public static final String COL_HEADING	= "COLHEADING" ;
	public static final String DETAIL		= "DETAIL" ;
	public static final String TOTAL		= "TOTAL" ;
	public static final String VIEWER		= "VIEWER" ;
	public static final String BREAK		= "BREAK" ;

	/**
	 * Page width in characters; WCBatchDetail divides it among columns to get default column
	 * widths.
	 */
	public static final int MAX_PAGE_WIDTH 	= 125 ;
	public static final int MAX_PAGE_DEPTH 	= 48 ;
	
	/**
	 * This is an instance field, so the date line is computed when each report object is created.
	 */
	protected String defaultHeading[]		= { "IBM Expense Reporting Solution",
										  	   	"Batch Control Report", 
									       		WCDate.format( WCDate.today(),1,'/' )} ;
			
	protected String defaultFooting 		= "IBM ERS Control Report" ;
	
	private String reportName_ = "" ;
	private String reportViewer_ = null ;
	private GRow RptData_ = null ;
	

	private GVector detailSections_	= null ;
	
	private WCBatchReportOnDB store_ ;  
	private int companyId_;
	
	public WCBatchReport(int companyId) {
		this(companyId, "");
	}

	/**
	 * Prefixes the name with a creation timestamp. Passing -1 makes deriveCompanyId take the
	 * company of the current thread.
	 */
	public WCBatchReport(String rptName, String format) {
		this(-1, formatRptName(rptName, format));
	}
	
	public WCBatchReport(int companyId, String rptName) {
		companyId_ = deriveCompanyId( companyId );
		reportName_		= rptName;
		RptData_		= new GRow();

		detailSections_ = new GVector(10) ;

		// Must follow the creation of RptData_, since setHeading and setFooting look up and add
		// rows in it.
		this.setHeading( defaultHeading );
		this.setFooting( defaultFooting );
		
		try {
			store_ = new WCBatchReportOnDB(companyId_, reportName_ );
		} catch (WCServerException e) {
			// A store that cannot be created becomes an unchecked exception, so construction
			// either completes with a store or throws.
			throw new RuntimeException("WCBatchReport: " + e.getMessage());
		}
	}
	
	public void delete( String userid ) throws WCServerException    {
		store_.delete( userid );
	}
	
	public boolean exists() throws WCServerException    {
		return (store_.exists());
	}

	public String getName() {
		return reportName_;
	}
	
	public GRow getReportList() throws WCServerException
	{
		return (store_.getList());
		
	}
	
	public void setFilter( String filter )
	{
		store_.setFilter( filter );
	}

	public void updateKeepMonths( int keepMonths ) throws WCServerException
	{
		// Pass the number of months to keep so the expiration date can be recalculated.
		store_.updateKeepMonths( keepMonths );
	}

	public void setViewer( String viewer ) {
		reportViewer_ = viewer ;
	}
	
	public void setHeading( String heading ) {
		String[] slist = { heading } ;
		this.setHeading( slist ) ;
	}
	
	public void setHeading( String[] heading ) {
		StringBuffer sb = new StringBuffer();
		if (heading == null) { heading = defaultHeading ; }
		
		GRow bh = null ;
		// An existing HEADING row is cleared and reused, so repeated calls never add a second
		// heading row.
		int i = RptData_.findByName(HEADING);
		if (i >= 0) {
			bh = RptData_.getRow(i) ;
			bh.deleteAll() ;
		} else {
			bh = new GRow(HEADING) ;
			RptData_.addRow(bh) ;
		}
		
		for(i=0; i<heading.length; i++) {
			if (i > 0) sb.append("|");
			sb.append(heading[i]);
		}
		String s = sb.toString() ;
		
		// Lines are counted as one plus the number of '|' characters in the joined text; for
		// example, {"A", "B|C"} joins to "A|B|C" and gives 3.
		double rows = 1 ;
		int x = s.indexOf("|") ;
		while (x > -1) {
			rows++ ;
			x = s.indexOf("|", x+1) ;
		}
		
		// The row holds the line count first, then the joined text.
		bh.addNumber ( rows ) ;
		bh.addText ( sb.toString() ) ;
	}
	
	public void setFooting( String f ) {
		if (f == null) f = defaultFooting ;
		
		GRow bf = null ;
		// As with the heading, an existing FOOTING row is cleared and reused.
		int i = RptData_.findByName(FOOTING);
		if (i >= 0) {
			bf = RptData_.getRow(i) ;
			bf.deleteAll() ;
		} else {
			bf = new GRow(FOOTING) ;
			RptData_.addRow(bf) ;
		}
		bf.addText ( f ) ;
	}
	
	public void removeDetailSection( WCBatchDetail bd ) {
		// Only the first element that indexOf matches is removed, and a section that is not
		// present is ignored.
		int i = detailSections_.indexOf(bd) ;
		if (i > -1) detailSections_.removeElementAt(i) ;
	}
	
	public void addDetailSection( WCBatchDetail bd ) {
		detailSections_.addElement(bd) ;
	}
	
	public void writeReport() throws WCIOException {
		writeReport(10) ;
	}
	
	/**
	 * Each call appends new DETAIL and VIEWER rows to RptData_ without removing rows added by
	 * earlier calls.
	 */
	public void writeReport(int tries) throws WCIOException {
		GRow detail = null ;
		GRow total = null ;
		
		//////////////////////
		//	 Put report data into RptData
		//////////////////////
		String   section = null ;		// For section headings
		GRow     gr = null ;			// For section data
		WCBatchDetail bd = null ;
		String   s = null ;
		String   name = null ;
		String   colheadings[] = null ;
		int		 colwidths[] = null ;
		int      totalcols[] = null ;
		int      i, j ;
		int 	 numCols = 0 ;
		int		 numHeadingRows = 0 ;		// The number of rows needed for use with column headings
		int      x = 0 ;			// For locating '|' 
		
		for(i=0; i<detailSections_.size(); i++) {
			bd = (WCBatchDetail)detailSections_.elementAt(i) ;
			if (bd == null) continue ;
			
			//////////////////////
			// Create a detail row for this DetailSection
			//////////////////////
			name = bd.getName() ;
			// An unnamed section uses the row name DETAIL, and a named one has its name appended;
			// for example, "Exp" gives DETAILExp.
			if (name == null) name = DETAIL ;
			else name = DETAIL + name ;
			detail = new GRow(name) ;
			RptData_.addRow(detail) ;
			
			//////////////////////
			// Section if defined
			//////////////////////
			section = bd.getSection() ;
			if (section != null) {
				gr = new GRow(WCBatchReport.SECTION) ;
				detail.addRow(gr) ;
				gr.addText(section) ;
			}

			//////////////////////
			// Column headings
			//////////////////////
			gr = new GRow(WCBatchReport.COL_HEADING) ;
			detail.addRow(gr) ;
			colheadings = bd.getColHeadings() ;
			colwidths = bd.getColWidths() ;
			// The heading array length equals the section's column count, so the widths array has
			// the same length.
			numCols = colheadings.length ;
			numHeadingRows = 1 ;	// Assume 1
			
			// Calculate the max number of heading rows needed for this section.
			for(j=0; j<numCols; j++) {
				s = colheadings[j] ;
				x = s.indexOf("|") ;
				int rows = 1 ;
				while (x > -1) {
					rows++ ;
					x = s.indexOf("|", x+1) ;
				}
				numHeadingRows = Math.max(numHeadingRows, rows) ;
			}
			
			// Layout: heading line count, column count, then a heading text and width pair for
			// each column.
			gr.addNumber ( numHeadingRows ) ;
			gr.addNumber ( numCols ) ;
			for(j=0; j<numCols; j++) {
				gr.addText( colheadings[j] ) ;
				gr.addNumber ( colwidths[j] ) ;
			}

			//////////////////////
			// Report totals if desired
			//////////////////////
			totalcols = bd.getTotalCols() ;
			// The TOTAL row wraps one child row: the "Y"/"N" grand-total flag from getGrandTotal,
			// then the total column numbers.
			if (totalcols != null) {
				total = new GRow(WCBatchReport.TOTAL) ;
				detail.addRow(total) ;
				gr = new GRow() ;
				total.addRow(gr) ;
				if (bd.getGrandTotal() == true) gr.addText("Y");
				else gr.addText("N");
				for(j=0; j<totalcols.length; j++) gr.addNumber(totalcols[j]) ;
			}
			
			//////////////////////
			// Save defined break columns 
			//////////////////////
			gr = bd.getBreakCols() ;
			if (gr != null) {
				detail.addRow(gr);
			}

			//////////////////////
			// Put the reports detail rows into RptData
			//////////////////////
			gr = bd.getDetail() ;
			detail.addRow(gr) ;
		}

		//////////////////////
		// Add the report/record viewer if needed
		//////////////////////
		if (reportViewer_ != null) {
			detail = new GRow(VIEWER) ;
			RptData_.addRow(detail) ;
			detail.addText(reportViewer_) ;
		}
		
		//////////////////////
		// Write the report file
		//////////////////////
		boolean fSuccessful = false ;
    	// At least one attempt is made. Failures are logged rather than thrown, with a 10-second
    	// pause between attempts and none after the last.
    	if (tries <= 0) tries = 1 ;
    	while(tries > 0 && fSuccessful == false) {
    		try {
    			fSuccessful = saveFile() ;
	    	} catch (WCIOException e) {	
	    		WCLogger.errorLog(this, "Error saving report=" + reportName_ + ". Message=" + e.getMessage());
	    	}
			if (--tries > 0 && fSuccessful == false) {
	    		WCUtil.sleep( 10000 );  // sleep for 10 seconds before trying to save file again
	    	}
    	}//while
	}
	
	/**
	 * Serializes the whole tree and hands the bytes to the store. Any failure is rethrown as
	 * WCIOException carrying the report name, so a normal return always yields true.
	 */
	public boolean saveFile() throws WCIOException {
		try
		{
			store_.save( RptData_.toStream().toBytes() );
			
		} catch (WCServerException e) {
			throw new WCIOException("saveFile: (" + reportName_ + ") " + e.getMessage() ) ;
		} catch (Exception e) {
			// All other exceptions are not expected, but just in case ...
			throw new WCIOException("saveFile: (" + reportName_ + ") " + e.getMessage() ) ;
		} // end-catch
		
		return (true);
	}
	
	public void loadReport()  throws WCServerException    
	
	{
		byte[] binary = null ;

        binary = store_.read(reportName_);
		WCBufferedStream of = new WCBufferedStream() ;
		of.setBuffer( binary ) ;
		
		try {
			// Clears the tree first, so the stored data replaces the heading and footing rows
			// seeded by the constructor.
			RptData_.setSize( 0 );

			RptData_.fromStream( of );
             
		} catch (WCBufferException e) {
			throw new WCServerException("loadReport: (" + reportName_ + ") msg=" + e.getMessage() ) ;
		}
	}

	/**
	 * Loads report data from the specified buffered stream.
	 */
	public void fromStream( WCBufferedStream stream ) {
		// Unlike loadReport, this does not clear RptData_ first, so the read rows are added to
		// what is already there.
		try {
			RptData_.fromStream( stream );
		} catch (WCBufferException e ) {
			WCLogger.errorLog( this, "fromStream: (" + reportName_ + ") msg=" + e.getMessage() );
			throw new RuntimeException( "fromStream: (" + reportName_ + ") msg=" + e.getMessage() );
		}
	}

	/**
	 * Return report contents.
	 * @return A row containing all report contents including formatting.
	 */
	public GRow getData() {
	    return RptData_; 
	}
	
	/**
	 * The prefix comes from a single timestamp read with format codes 0 and 10, plus milliseconds
	 * padded to three digits. WCBatchReportOnDB.parseCreateDate reads the creation date back from
	 * this prefix, and parseDisplayName takes the text between the first blank and the first dot.
	 */
	private static String formatRptName(String reportName, String format) {
 		StringBuffer name = new StringBuffer( 128 );

		double now = WCDate.now();
		name.append(WCDate.format(now, 0, '\0')) ;
		name.append("-") ;
		name.append(WCDate.format(now, 10, '\0')) ;
		name.append( WCUtil.padLeft( Integer.toString( WCDate.getMilli(now)), 3, '0' ));
		name.append(" ");
		name.append(reportName);
		name.append(".");
		name.append(format);

		return name.toString();

	}
	
    /**
	 * Get the company ID.
	 */
    private int deriveCompanyId( int companyId ) {
		int newId = companyId;
		
		try {
			WCCompany company = WCCompanyFactory.instance().get(Thread.currentThread());
			
			// A negative id, or any thread company other than the system company, is replaced by
			// the thread's company id. Only a thread running as the system company keeps a
			// non-negative id that was passed in.
			if ( newId < 0 || company.getId() != WCCompany.SYSTEM_COMPANY_ID ) {
				newId = company.getId();
			}
			
		} catch ( WCServerException e ) {
			// Document this in the error log and throw a runtime exception
			// to prevent use of an invalid company ID.
			WCLogger.errorLog( this, e.getMessage() );
		    throw new RuntimeException( this.toString() + ": deriveCompanyId() message=" + e.getMessage() );
		}

		return newId;
    }
	
}
