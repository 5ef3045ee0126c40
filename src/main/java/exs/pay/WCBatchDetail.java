/*
 * Holds the layout and rows for one detail section of a batch report: column headings and widths,
 * total and break columns, and the detail rows. A caller builds one per section, sets its options,
 * fills rows through addDetailRow or setDetailRows, then passes it to
 * WCBatchReport.addDetailSection. WCBatchReport.writeReport later reads it back through the
 * getters. The heading and width arrays are sized to the column count fixed at construction, and
 * default widths come from WCBatchReport.MAX_PAGE_WIDTH.
 */
package exs.pay;

import exc.com.GRow;

public class WCBatchDetail {
	private String name_			= null ;
	private int  numCols_			= 1 ;
	private String section_			= null ;
	private int defaultColWidth_	= 1 ;
	private boolean grandTotal_		= false ;
	private boolean printIfEmpty_	= true ;
	private String emptyText_		= "None" ;
	private int emptyTextCol_		= 0 ;
	
	private String col_headings_[] 	= null ;
	private int col_widths_[] 		= null ;
	private int total_cols_[] 		= null ;
	private GRow break_cols_		= null ;
	private GRow detail_			= null ;

	
	public WCBatchDetail(int numColumns) {
		this(null, numColumns);
	}

	public WCBatchDetail(String name, int numColumns) {
		detail_ = new GRow() ;
		break_cols_ = new GRow(WCBatchReport.BREAK) ;
		
		// A count of zero or less keeps the default of one column, so the width division below
		// never divides by zero.
		if (numColumns > 0) numCols_ = numColumns;

		name_ = name ;
		col_headings_ = new String[numCols_];
		col_widths_ = new int[numCols_];
		// Integer division already truncates; for example, 4 columns give 125/4 = 31 characters
		// each.
		defaultColWidth_ = (int)Math.floor(WCBatchReport.MAX_PAGE_WIDTH/numCols_);
		
		for(int i=0; i<numCols_; i++) {
			col_headings_[i] = " " ;
			col_widths_[i]   = defaultColWidth_ ;
		}
	}
	
	public void setSection(String section_text) {
		section_ = section_text ;
	}
	
	public void setColHeadings ( String[] headings ) {
		if (headings == null) {
			for(int i=0; i<numCols_; i++) col_headings_[i] = " " ;
		} else {
			// Headings beyond the column count are ignored, and missing or null entries become a
			// single blank.
			for(int i=0; i<numCols_; i++) {
				if (i<headings.length && headings[i]!=null)
					col_headings_[i] = headings[i] ;
				else
					col_headings_[i] = " " ;
			}
		}
	}
	
	public void setColWidths( int[] widths ) {
		if (widths == null) {
			for(int i=0; i<numCols_; i++) col_widths_[i] = defaultColWidth_ ;
		} else {
			int totalWidth = 0;
			int missingCount = 0;
			int missingColWidth = 0;
			for(int i=0; i<numCols_; i++) {
				// A width of zero or less counts as missing and is marked -1 for the fill-in pass
				// below.
				if (i<widths.length && widths[i]>0) {
					col_widths_[i] = widths[i] ;
					totalWidth += widths[i];
				}
				else {
					col_widths_[i] = -1 ;
					missingCount++;
				}
			}
			// Distribute any extra space out evenly among the columns.  Done by
			// determining the number of columns that do not have a width, by adding up the width
			// of the columns that do have a width (above) and seeing how much space is left
			// in the report.
			if (missingCount > 0) {
				// For example, 4 columns with widths {50, 0, 25} leave 125-75 = 50 for the two
				// unset columns, so each gets 25.
				missingColWidth = (int) Math.floor((WCBatchReport.MAX_PAGE_WIDTH-totalWidth)/missingCount) ;
				for(int i=0; i<numCols_; i++)
					if (col_widths_[i] == -1)
						col_widths_[i] = missingColWidth;
			}
		}
	}
	
	public void setTotalCols( int cols[] ) {
		total_cols_ = cols ;
	}
	
	/**
	 * Stores a child row of break_cols_ at index col_num: "Y"/"N" for printing totals, "Y"/"N" for
	 * a blank line, then the listed column numbers. A null cols removes that entry, and a negative
	 * col_num changes nothing.
	 */
	public void setBreakCols( int col_num, int[] cols, boolean printTotals, boolean printBlankLine ) {
		if (col_num < 0) return ;
		
		if (cols == null) {
			break_cols_.delete(col_num) ;
		}
		else {
			GRow gr = new GRow() ;
			break_cols_.setRow(col_num, gr) ;
			if (printTotals == true) gr.addText("Y") ;
			else gr.addText("N") ;
			if (printBlankLine == true) gr.addText("Y") ;
			else gr.addText("N") ;
			for(int i=0; i<cols.length; i++) gr.addNumber(cols[i]) ;
		}
	}
	
	public void setGrandTotal( boolean grand_total ) {
		grandTotal_ = grand_total ;
	}
	
	public void printIfEmpty( boolean print_if_empty, String text, int col ) {
		printIfEmpty_ = print_if_empty;
		// When enabled, a null text falls back to "None" and a negative column is raised to 0.
		// When disabled, the text and column are cleared.
		if (printIfEmpty_ == true) {
			if (text == null)
				emptyText_ = "None";
			else
				emptyText_ = text;
			emptyTextCol_ = Math.max(0, col);
		} else {
			emptyText_ = "";
			emptyTextCol_ = 0;
		}
	}
	
	public void addDetailRow( GRow detail_row ) {
		detail_.addRow(detail_row) ;
	}
	
	public void setDetailRows( GRow detail_rows ) {
		detail_ = detail_rows ;
	}
	
	public String getName() {
		return name_ ;
	}
	
	public String getSection() {
		return section_ ;
	}
	
	/**
	 * The internal arrays are returned, so changes made by the caller also change this section.
	 */
	public String[] getColHeadings() {
		return col_headings_ ;
	}
	
	public int[] getColWidths() {
		return col_widths_ ;
	}
	
	public int[] getTotalCols() {
		return total_cols_ ;
	}
	
	public GRow getBreakCols() {
		return break_cols_ ;
	}
	
	// If there are break columns, the grandTotal_ flag decides whether grand totals are shown.
	// If there are no break columns, grand totals are printed whenever total columns are defined.
	public boolean getGrandTotal() {
		if (break_cols_.count() > 0) return grandTotal_ ; 
		if (total_cols_ != null) return true ;
		return false ;
	}
	
	public GRow getDetail() {
		// With no rows and printing enabled, one row holding the empty text at emptyTextCol_ is
		// added to detail_ itself. After that, count() returns 1 and later calls add nothing more.
		if (detail_.count() == 0 && printIfEmpty_ == true) {
			GRow gr = new GRow() ;
			detail_.addRow(gr) ;
			gr.setText(emptyTextCol_, emptyText_) ;
		}
	    
		return detail_;
	}

	public int count() {
		return detail_.count() ;
	}
}
