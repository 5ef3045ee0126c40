package exc.prt;

import java.awt.Color;
import java.awt.Font;

/**
 *   Class       :   GTable
 *
 *   Description :   A method of printing tabular data in a table format with multiple
 *                   attributes.  The GTable class allows all attributes to be set for
 *                   individual cells or groups of cells.  The table is sized in number
 *                   of columns and rows, which can vary in width and depth.  A default
 *                   setting for the width and depth of columns is defined so they do
 *                   not need to be defined separately.
 *
 *   Instance data    -
 *
 *         private long          shadow_        Shadow of table
 *         private GAttr         curAttr_       Current table attribute
 *         private GAttr         defAttr_       Default table attribute
 *         private int           rows_          Number of rows in table
 *         private int           cols_          Number of columns in table
 *         private PRarray       colWidth_      Array of column widths
 *         private PRarray       cumColWidth_   Array of column width cumulative values
 *         private PRarray       rowDepth_      Array of row depth
 *         private PRarray       cumRowDepth_   Array of row depth cumulative values
 *         private GCell []      cell_
 *         private boolean       fChangedCellWD_ True, if cell width/depth has changed
 *         private boolean       fDynamicWD_     True, if table width/depth is dynamic
 *         private double        zoom_          Requested zoom value
 *         private boolean       fDisplayed_    True, if table has been displayed
 *         private boolean       fRecorded_     True, if table has been recorded
 *
 *   Methods     -
 *
 *         public                GTable()       Initialize table class
 *         public        void    setShadow      Set table shadow
 *         public        void    setZoom        Set table zoom value
 *         public        void    repeatRow      Repeat row values
 *         public        void    setUnderline   Set underlining font attribute
 *         public        void    setWordWrap    Set word wrapping attribute
 *         public        void    setBackground  Set background color attribute
 *         public        void    setForeground  Set foreground color attribute
 *         public        void    setOutlineColor Set outlinecolor attribute
 *         public static Font    getFont        Get font
 *         public        void    setFont        Set font attribute
 *         public        void    setOutline     Set cell outline attribute
 *         public        void    setAlign       Set cell alignment attributes
 *         public        void    setBarcode     Set barcode for cell
 *         public        void    setColWidth    Set array of column width values
 *         public        void    setRowDepth    Set array of row depth values
 *         public        void    cellWD         Set cell width and depth
 *         public        void    cellRef        Reference cell for attribute cell
 *         public        void    cellData       Move data to cells
 *         public        void    cellClear      Clear data in cells
 *         public        void    draw           Draw table on print page
 *
 *   Class variables  -
 *
 *        static int   alignment constants     Various cell alignment constants
 *        static int   fill constants          Various cell fill arrangements
 *        static long  attribute constants     Various attributes
 *
 **/

public class GTable {

  ///////////////////////////////
  // Class declarations

  private String name_;

  /**
   * Set once cellWD has run and never cleared in this class; draw then recomputes which cells are
   * hidden, but only while fDisplayed_ is false.
   */
  private boolean fChangedCellWD_;
  /**
   * Set once a cell width or depth is given as CUM_TABLE_WIDTH or CUM_TABLE_DEPTH; draw then
   * resizes those cells to the whole table width or depth.
   */
  private boolean fDynamicWD_;

  private int cols_;
  private int rows_;

  private PRarray colWidth_;
  private PRarray rowDepth_;

  private PRarray cumColWidth_;
  private PRarray cumRowDepth_;

  public double zoom_;

  private long shadow_;

  private boolean fDisplayed_;
  private boolean fRecorded_;

  // Cell definition

  private GCell[] cell_;

  // Attribute definition

  private GAttr curAttr_ = null;
  /**
   * Every new GCell points at this one object, so all cells never passed to cellRef share the same
   * attributes.
   */
  private GAttr defAttr_ = new GAttr();

  /**
   * Taken from GPrint.PP on the first draw and kept for later draws.
   */
  private GPrint PP = null;

  // Contants

  public static final int ALIGN_LEFT = 0;
  public static final int ALIGN_RIGHT = 1;
  public static final int ALIGN_CENTER = 2;
  public static final int ALIGN_TOP = 3;
  public static final int ALIGN_BOTTOM = 4;

  public static final int FILL_NONE = 0;
  public static final int FILL_GRAY = 1;
  public static final int FILL_BLACK = 2;

  public static final long AT_DEFAULT = 0L;
  public static final long AT_VISIBLE = 8L;
  public static final long OUTLINE_NONE = 0L;
  /**
   * All four outline bits together: RIGHT 1 + LEFT 2 + TOP 4 + BOTTOM 8 = 15.
   */
  public static final long OUTLINE_FULL = 15L;
  public static final long OUTLINE_RIGHT = 1L;
  public static final long OUTLINE_LEFT = 2L;
  public static final long OUTLINE_TOP = 4L;
  public static final long OUTLINE_BOTTOM = 8L;

  /**
   * A marker, not a size: cellWD turns it into -1 and draw later replaces that with the full table
   * width or depth.
   */
  public static final int CUM_TABLE_WIDTH = -99;
  public static final int CUM_TABLE_DEPTH = -99;

  public static final long SHADOW_NONE = 0L;
  public static final long SHADOW_TOP = 1L;
  public static final long SHADOW_BOTTOM = 2L;
  public static final long SHADOW_LEFT = 4L;
  public static final long SHADOW_RIGHT = 8L;
  public static final long SHADOW_OUTLINE = 16L;

  public static final int SHADOW_WIDTH = 3;

  public static final int ESCAPE_DATA_TOP_RIGHT = 0;
  public static final int ESCAPE_DATA_TOP_LEFT = 1;
  public static final int ESCAPE_DATA_BOTTOM_LEFT = 2;
  public static final int ESCAPE_DATA_BOTTOM_RIGHT = 3;

  public static final double TOP = -99;

  /**
   * The index of each code equals its ESCAPE_DATA_ constant, which CheckEscapeCode relies on when
   * it sets code = i.
   */
  public static final String [] ESCAPE_CODES = {
    "DTR","DTL","DBL","DBR"
  };

  public static final int PORTRAIT = 0;
  public static final int LANDSCAPE = 1;

  ////////////////////////////////
  // Create GTable class for number
  // of rows and columns

  public GTable ( int rows, int cols ) {

    // Widths are in characters and depths in lines, scaled by the printer at draw time. Defaults
    // are 10 characters per column and 1 line per row. The cumulative arrays have one extra slot,
    // so index cols_ or rows_ holds the table total; for example, 3 columns give {0,10,20,30}.
    rows_ = rows;
    cols_ = cols;

    // Iinitialize current attribute

    curAttr_ = new GAttr();

    // Initialize column arrays

    colWidth_ = new PRarray(cols_, 10.0);
    cumColWidth_ = new PRarray(cols_ + 1);
    cumColWidth_.accumValues(colWidth_.getValues());

    rowDepth_ = new PRarray(rows_, 1.0);
    cumRowDepth_ = new PRarray(rows_ + 1);
    cumRowDepth_.accumValues(rowDepth_.getValues());

    // Initialize cell array

    cell_ = new GCell[rows_ * cols_];
    // Cells are stored row by row, so the cell at 0-based row r and column c is at r*cols_ + c.
    for ( int r=0; r<rows_*cols_; r++ ) {
      cell_[r] = new GCell();
      cell_[r].setColWidth(colWidth_.valueAt(r % cols_));
      cell_[r].setRowDepth(rowDepth_.valueAt(r / cols_));
    }

    // Initialize flags
    zoom_ = 0.75;
    fDisplayed_ = false;
    fRecorded_ = false;

    shadow_ = GTable.SHADOW_NONE;

  }

  ////////////////////////////////
  // Repeat row values in table

  public void repeatRow ( int r1, int count ) {

    this.repeatRow(r1, r1, count);

  }


  ////////////////////////////////
  // Repeat rows values in table

  public void repeatRow ( int r1, int r2, int count ) {

    // Rows are 1-based. Rows r1..r2 are inserted count more times right after r2. The table does
    // not grow, so rows pushed past the end are dropped.
    int cnt;

    int pos = r2 - r1 + 1;

    // Adjust row depths

    rowDepth_.repeat(r1, count, pos);

    // Recalculate cumulative values

    cumRowDepth_.accumValues(rowDepth_.getValues());

    // Move cells

    GCell cellfrom, cellto;
    int fromPos, toPos, movelen = 0;

    // Index of the first cell after the repeated block. Later cells are shifted down by pos*count
    // rows.
    fromPos = ((r1 + pos -1) * cols_);
    toPos = fromPos + (pos * count * cols_);
    movelen = cell_.length - toPos;
    // The copy runs from the last cell backwards because the target is further down than the
    // source. Copying forwards would overwrite cells before they are read.
    fromPos += (movelen - 1);
    toPos += (movelen - 1);
    if ( toPos < cell_.length ) {
      for ( cnt = 0; cnt < movelen; cnt++ ) {
        cellfrom = cell_[fromPos];
        cellto = cell_[toPos];
        cellfrom.copy(cellto);
        fromPos--;
        toPos--;
      }
    }

    // Copy cells

    int startPos = ((r1 - 1) * cols_);
    // The c-th copy of the block starts c block-lengths after the block itself.
    for ( int c = 1; c <= count; c++ ) {
      fromPos = startPos;
      toPos = startPos + (c * (pos * cols_));
      for ( cnt = 0; cnt < pos * cols_ && toPos < cell_.length; cnt++ ) {
        cellfrom = cell_[fromPos];
        cellto = cell_[toPos];
        cellfrom.copy(cellto);
        fromPos++;
        toPos++;

      }
    }

  }


  //////////////////////////////////////////////
  //  Methods for GAttr
  //

  ////////////////////////////////
  // Set underline flag

  public void setUnderline(boolean fUnderline){

    curAttr_.setUnderline(fUnderline);

  }

  ////////////////////////////////
  // Set word wrap flag

  public void setWordWrap(boolean fWordWrap){

        curAttr_.setWordWrap(fWordWrap);

  }

  ////////////////////////////////
  // Set background color

  public void setBackground(Color c){

    curAttr_.setBackground(c);

  }

  ////////////////////////////////
  // Set foreground color

  public void setForeground(Color c){

    curAttr_.setForeground(c);

  }

  ////////////////////////////////
  // Set outline color

  public void setOutlineColor(Color c){

        curAttr_.setOutlineColor(c);

  }

  ////////////////////////////////
  // Get font object

  public static Font getFont(String name, int style, int size) {

    return GPrint.getFont(name, style, size);

  }

  ////////////////////////////////
  // Set font object to desired font

  public void setFont(Font newFont){

    curAttr_.setFont(newFont);

  }

  ////////////////////////////////
  // Set outline flag

  public void setOutline(long value){

    curAttr_.setOutline(value);

  }

  ////////////////////////////////
  // Set horizontal and vertical alignment

  public void setAlign(int x, int y){

    curAttr_.setAlign(x, y);

  }

  ////////////////////////////////
  // Set barcode for cell

  public void setBarcode(boolean flag) {

          setBarcode(flag, true);

  }

  ////////////////////////////////
  // Set barcode for cell

  public void setBarcode(boolean flag, boolean bartext) {

    curAttr_.setBarcode(flag, bartext);

  }

  /////////////////////////////////////////////
  //  Methods for GCell and GTable
  //

  ////////////////////////////////
  // Set column widths for cells

  public void setColWidth(double [] width){

    colWidth_.setValues(width);
    cumColWidth_.accumValues(colWidth_.getValues());
    for ( int x = 0; x < rows_; x++ )
      for ( int y = 0; y < cols_; y++ )
        getCell(x+1, y+1).setColWidth(colWidth_.valueAt(y));

  }

  ////////////////////////////////
  // Set row depth for cells

  public void setRowDepth(double [] depth){

    rowDepth_.setValues(depth);
    cumRowDepth_.accumValues(rowDepth_.getValues());
    for ( int x = 0; x < rows_; x++ )
      for ( int y = 0; y < cols_; y++ )
        getCell(x+1, y+1).setRowDepth(rowDepth_.valueAt(x));

  }

  ////////////////////////////////
  // Get cell at row and column (1-based)

  private GCell getCell(int row, int col){

    // Row and column are 1-based. With cols_ = 4, row 2 column 3 is index 6.
    return cell_[((row - 1)* cols_) + (col -1)];

  }

  ////////////////////////////////
  // Set cell width and depth

  public void cellWD(int r1, int r2, int c1, int c2, double cellCX_, double cellCY_){


    // -1 marks a cell whose size draw fills in later. Any other negative size is clamped to 0.
    if ( cellCX_ == GTable.CUM_TABLE_WIDTH ){
      cellCX_ = -1;
      fDynamicWD_ = true;
    }
    else
      cellCX_ = Math.max(0, cellCX_);

    if ( cellCY_ == GTable.CUM_TABLE_DEPTH ){
      cellCY_ = -1;
      fDynamicWD_ = true;
    }
    else
      cellCY_ = Math.max(0, cellCY_);

    fChangedCellWD_ = true;

    // Forces the next draw to redo the size layout and hidden cells.
    fDisplayed_ = false;

    for ( int i = r1; i <= r2; i++ )
      for ( int j = c1; j <= c2; j++ ){
        GCell cell = getCell(i, j);
        cell.setColWidth(cellCX_);
        cell.setRowDepth(cellCY_);
      }

  }

  ////////////////////////////////
  // Set cell width and depth

  public void cellWD(int row, int col, double cellCX_, double cellCY_){

    this.cellWD(row, row, col, col, cellCX_, cellCY_);

  }

  ////////////////////////////////
  // Set cell attributes

  public void cellRef(int r1, int r2, int c1, int c2 ){

    // Cells store a reference to curAttr_, not a copy.
    for ( int i = r1; i <= r2; i++ )
      for ( int j = c1; j <= c2; j++ ) {
        GCell cell = getCell(i, j);
        cell.setAttr(curAttr_);
      }

    // Reset cell reference attributes---

    GAttr saveAttr = curAttr_;
    curAttr_ = new GAttr();
    saveAttr.copy(curAttr_);

  }

  ////////////////////////////////
  // Set cell attributes

  public void cellRef(int row, int col){

    this.cellRef(row, row, col, col);

  }

  ////////////////////////////////
  // Move data into cell

  public void cellData(int r1, int r2, int c1, int c2, String [] field ) {

    // field is read row by row and must hold at least (r2-r1+1)*(c2-c1+1) entries. For rows 1-2
    // and columns 1-3, field[3] goes to row 2, column 1.
    int k = 0;

    for ( int i = r1; i <= r2; i++ )
      for ( int j = c1; j <= c2; j++ ) {
        GCell cell = getCell(i, j);
        cell.setText(field[k]);
        k++;
      }

  }

  ////////////////////////////////
  // Move data into cell

  public void cellData(int row, int col, String field ){

    GCell cell = this.getCell(row, col);
    cell.setText(field);

  }

  ////////////////////////////////
  // Clear data from cell

  public void cellClear(int r1, int r2, int c1, int c2) {

    for ( int i = r1; i <= r2; i++ )
      for ( int j = c1; j <= c2; j++ ) {
        GCell cell = getCell(i, j);
        if ( cell.text_ != null )
          cell.setText(null);
      }

  }

  ///////////////////////////////  //////////////////////////////////////////
  //  Method to get the depth of the table
  //
  public int depth () {

    // Total of all row depths in lines, with any fraction cut off.
    return (int) cumRowDepth_.valueAt(rows_);

  }

  ///////////////////////////////  //////////////////////////////////////////
  //  Methods for GTable
  //

  ////////////////////////////////
  // Set table shadow

  public void setShadow(long shadow){

    shadow_ = shadow;

  }

  ////////////////////////////////
  // Set table zoom

  public void setZoom(double zoom){

    zoom_ = zoom;
  }

  ////////////////////////////////
  // Draw table on print page

  public void draw() {

    // Layout runs once per change: fDisplayed_ is cleared by cellWD and set at the end here.
    // Paging, cell drawing, shadows and the line advance happen on every call.
    int x = 0;
    int y = 0;
    int cx = 0;
    int cy = 0;
        int i;
        int j;
    GCell cell;
    Font curFont = null;
    String curFontName = null;
    int curFontStyle = -1;
    int curFontSize = -1;
    GBarcode bar = null;
    double tableZoom;

    if ( PP == null )
      PP = GPrint.PP;

    double lineSpace = PP.getLineSpace();
    double charWidth = PP.getCharWidth();
    double indent = PP.getIndent();

    if ( ! fDisplayed_ ) {

      // Calculate width/depth to cover space---

      if ( fDynamicWD_ )
        for ( i = 0; i < rows_*cols_; i++ ){
          cell = cell_[i];
          // -1 was stored by cellWD for CUM_TABLE_WIDTH or CUM_TABLE_DEPTH. It becomes the full
          // table width or depth.
          if ( (int)cell.cellCX_ == -1 )
            cell.setColWidth(cumColWidth_.valueAt(cols_));
          if ( (int)cell.cellCY_ == -1 )
            cell.setRowDepth(cumRowDepth_.valueAt(rows_));
        }

      // Add invisible cells---------------------------------

        if ( fChangedCellWD_ )
          for ( i = 0; i < rows_; i++ ){
            for ( j = 0; j < cols_; j++ ){
              // A cell larger than its own row and column hides the cells it covers. With row
              // depths {1,1,1} and a cell depth of 2.5 in row 1, rows 2 and 3 below it are hidden,
              // since 1 < 2.5 and 2 < 2.5.
              int maxInvisibleRow = 0;
              int maxInvisibleCol = 0;
              cell = getCell(i+1, j+1);
              double dCum = rowDepth_.valueAt(i);
        double dCY = cell.cellCY_;
              int k;
              for ( k = i+1; k < rows_ && ! (dCY <= dCum ); k++ ) {
          getCell(k + 1, j + 1).setVisible(false);
                dCum = dCum + rowDepth_.valueAt(k);
                maxInvisibleRow = k;
              }
              dCum = colWidth_.valueAt(j);
        double dCX = cell.cellCX_;
              for ( k = j+1; k < cols_ && ! (dCX <= dCum ); k++ ) {
                getCell(i + 1, k + 1).setVisible(false);
                dCum = dCum + colWidth_.valueAt(k);
                maxInvisibleCol = k;
              }
              // Also hides the block diagonal to the cell, so a cell spanning both rows and
              // columns covers a full rectangle.
              for ( k = i+1; k <= maxInvisibleRow; k++ )
          for ( int l = j+1; l <= maxInvisibleCol; l++ )
                  getCell(k + 1, l + 1).setVisible(false);
            }
          }

  }

    // Check for page zoom request
    tableZoom = zoom_;
    // The page break is checked before the zoom, so the zoom is worked out for the page the table
    // lands on. Failures are printed and drawing goes on.
    try {
      PP.checkNewPage(depth());
    }
    catch (Exception e) {
      System.out.println("Error: " + e.getMessage());
    }
    tableZoom = PP.checkPageZoom(this, depth(), tableZoom);

    // Generate cell data----------------------------------

    for ( i = 0; i < rows_; i++ ){
      for ( j = 0; j < cols_; j++ ){
        cell = getCell(i + 1 ,j + 1);
        if ( cell.fVisible_ ) {
          // The font is compared by reference, so PP.setFont is called only when the object
          // changes between visible cells.
          if ( cell.attr.font_ != curFont ) {
            curFont = cell.attr.font_;
            PP.setFont(curFont, tableZoom);
          }

          // Calculate start position

          x = (int) ((cumColWidth_.valueAt(j) + indent) * charWidth);
          y = (int)(cumRowDepth_.valueAt(i) * lineSpace);
          cx = (int)(cell.cellCX_ * charWidth);
          cy = (int)(cell.cellCY_ * lineSpace);

          // Draw box if required

          if ( cell.attr.outline_ > 0L ||
             cell.attr.background_ != null )

            try {
              PP.drawBox(x, y, cx, cy,
                         cell.attr.outline_,
                         cell.attr.outlineColor_,
                         cell.attr.background_,
                         tableZoom);
            }
            catch (Exception e) {
              System.out.println("Error: " + e.getMessage());
            }

          // Check for barcoded text field

          if ( cell.attr.barcode_ ) {

            if ( bar == null )
              bar = new GBarcode();

            // Only the barcode path adds the current line offset to y. Text and boxes get y
            // without it.
            y +=  (int) (PP.getCurrentLine() * lineSpace);

            bar.drawBarcode(
                PP, x, y,
                3.5,
        0.5,
                cell.text_,
                tableZoom,
                cell.attr.bartext_);

          }

          // Check for regular text field

          else {

            // Check for backslash (escape code) as first character

              if ( cell.text_ != null && cell.text_.startsWith("\\") ) {

                // CheckEscapeCode draws the escape part in a smaller font and replaces cell.text_
                // with what follows. The text drawn below is therefore only that remainder, or
                // nothing when it is null.
                CheckEscapeCode(cell, x, y, cx, cy, tableZoom);

                // Reset the font for the rest of the text
                PP.setFont(curFont, tableZoom);
              }

              // Draw text
              if ( cell.text_ != null )
                try {
                  PP.drawText(cell.attr.alignCX_,
                                cell.attr.alignCY_,
                        cell.text_,
                        x, y,
                        cx, cy,
                        cell.attr.fontUnderline_,
                        cell.attr.background_,
                        cell.attr.foreground_,
                        tableZoom,
                        cell.attr.wordWrap_);
                }
                catch (Exception e) {
                  // A failed cell is reported and the remaining cells are still drawn.
                  System.out.println("Error: " + e.getMessage() +
                                   "-  Text=" + cell.text_ +
                                    "  - Zoom=" + tableZoom);
                }

          }

        }
      }
    }

    // Draw table shadow
    // Top/bottom-right

    if ( (shadow_ & GTable.SHADOW_RIGHT) == GTable.SHADOW_RIGHT ) {
      // Shadow flags are bits and may be combined. Each shadow is a filled black box SHADOW_WIDTH
      // device units thick.
      x = (int) ((cumColWidth_.valueAt(cols_) + indent) * charWidth);

      y = (int) (cumRowDepth_.valueAt(0) * lineSpace);

      if ( (shadow_ & GTable.SHADOW_TOP) == GTable.SHADOW_TOP )
        y = y - GTable.SHADOW_WIDTH;
      else
        y = GTable.SHADOW_WIDTH;

      cx = GTable.SHADOW_WIDTH;

      cy = (int) (cumRowDepth_.valueAt(rows_) * lineSpace);

      try {
        PP.drawBox(x, y, cx, cy, OUTLINE_FULL,
              Color.black, Color.black, tableZoom);
      }
      catch (Exception e) {
        System.out.println("Error: " + e.getMessage());
      }
    }

    // Bottom-left

    if ( (shadow_ & GTable.SHADOW_BOTTOM) == GTable.SHADOW_BOTTOM ) {
      x = (int) ((cumColWidth_.valueAt(0) + indent) * charWidth);

      y = (int) (cumRowDepth_.valueAt(rows_) * lineSpace);

      if ( (shadow_ & GTable.SHADOW_RIGHT) == GTable.SHADOW_RIGHT )
        x = x + GTable.SHADOW_WIDTH;
      else
        x = x + GTable.SHADOW_WIDTH;

      cx = (int) (cumColWidth_.valueAt(cols_) * charWidth);

      cy = GTable.SHADOW_WIDTH;

      try {
        PP.drawBox(x, y, cx, cy, OUTLINE_FULL,
              Color.black, Color.black, tableZoom);
      }
      catch (Exception e) {
        System.out.println("Error: " + e.getMessage());
      }
    }

    //  Top/bottom-left

    if ( (shadow_ & GTable.SHADOW_LEFT) == GTable.SHADOW_LEFT ) {

      x = (int) ((cumColWidth_.valueAt(0) + indent) * charWidth) - GTable.SHADOW_WIDTH;

      y = (int) (cumRowDepth_.valueAt(0) * lineSpace);

      if ( (shadow_ & GTable.SHADOW_TOP) == GTable.SHADOW_TOP )
        y = y - GTable.SHADOW_WIDTH;
      else
        y = GTable.SHADOW_WIDTH;

      cx = GTable.SHADOW_WIDTH;

      cy = (int) (cumRowDepth_.valueAt(rows_) * lineSpace);

      try {
        PP.drawBox(x, y, cx, cy, OUTLINE_FULL,
              Color.black, Color.black, tableZoom);
      }
      catch (Exception e) {
        System.out.println("Error: " + e.getMessage());
      }
    }

    //  Top

    if ( (shadow_ & GTable.SHADOW_TOP) == GTable.SHADOW_TOP ) {

      x = (int) ((cumColWidth_.valueAt(0) + indent) * charWidth);

      y = -GTable.SHADOW_WIDTH;

      if ( (shadow_ & GTable.SHADOW_RIGHT) == GTable.SHADOW_RIGHT )
        x = x + GTable.SHADOW_WIDTH;
      else
        x = x + GTable.SHADOW_WIDTH;

      cx = (int) (cumColWidth_.valueAt(cols_) * charWidth);

      cy = GTable.SHADOW_WIDTH;

      try {
        PP.drawBox(x, y, cx, cy, OUTLINE_FULL,
              Color.black, Color.black, tableZoom);
      }
      catch (Exception e) {
        System.out.println("Error: " + e.getMessage());
      }
    }

    // Advance forwards after table

    PP.advanceLines(cumRowDepth_.valueAt(rows_));

    fDisplayed_ = true;

      }

  /////////////////////////////////////////////////////////////////////////
  // Check for escape code
  // Format for escape code = \XXXtext

  private void CheckEscapeCode (GCell cell, int x, int y, int cx, int cy, double zoom) {

    // Format is a backslash, an optional three-letter code from ESCAPE_CODES, then text. For
    // "\DBR12", "12" is drawn bottom-right. An unknown or too-short code draws everything after
    // the backslash at the top-left.
    boolean fFound = false;
    int code = GTable.ESCAPE_DATA_TOP_LEFT;
    String newString = null;
    int i;

    String s = cell.text_.length() >= 4 ? cell.text_.substring(1, 4) : "";
    for ( i = 0; i < GTable.ESCAPE_CODES.length; i++ ) {
      if ( s.equals(GTable.ESCAPE_CODES[i]) ) {
        fFound = true;
        code = i;
        s = cell.text_.substring(4);
      }
    }

    if ( ! fFound )
      s = cell.text_.substring(1);

    // Text after the next backslash stays in the cell

    int index = s.indexOf('\\');
    // Text after a second backslash is kept as the new cell text. For "\DTLA\B", "A" is drawn and
    // the cell keeps "B". A backslash at position 0 of s does not split.
    if ( index > 0 ) {
      newString = s.substring(index+1);
      s = s.substring(0, index);
    }

    // Use escape code to see how this text will be processed

    switch (code) {

        case GTable.ESCAPE_DATA_BOTTOM_LEFT:
        case GTable.ESCAPE_DATA_BOTTOM_RIGHT:
        case GTable.ESCAPE_DATA_TOP_LEFT:
        case GTable.ESCAPE_DATA_TOP_RIGHT:
          // The escape text uses 1/1.2 of the cell font size, truncated: 12 becomes 10.
          PP.setFont(cell.attr.fontName_,
                 cell.attr.fontStyle_,
                 (int)(cell.attr.fontSize_/1.2), zoom);
          try {
            PP.drawText(code == GTable.ESCAPE_DATA_BOTTOM_RIGHT ||
                  code == GTable.ESCAPE_DATA_TOP_RIGHT ?
                  GTable.ALIGN_RIGHT : GTable.ALIGN_LEFT,
                  code == GTable.ESCAPE_DATA_BOTTOM_LEFT ||
                  code == GTable.ESCAPE_DATA_BOTTOM_RIGHT ?
                  GTable.ALIGN_BOTTOM : GTable.ALIGN_TOP,
                  s,
                  x,
                  y,
                  cx, cy, cell.attr.fontUnderline_,
                  cell.attr.background_,
                  cell.attr.foreground_,
                  zoom, cell.attr.wordWrap_);
          }
      catch (Exception e) {
        System.out.println("Error: " + e.getMessage());
      }
      break;

    }
    // Changes the cell for good: without a second backslash the text is cleared, so a later draw
    // shows no text there.
    cell.setText(newString);

  }

  ///////////////////////////////////////////////////////////////////////////////////////
  //
  //   Class       :   GCell
  //
  //   Description :   A method of defining cells within the table
  //
  //                   A full collection of cells will define the table
  //
  //   Instance data    -
  //
  //         private String        text_          Text field
  //         private GAttr         attr           Cell attribute (includes font)
  //         private boolean       fVisible_      True is cell should be displayed
  //         private double        cellCX_        Cell display width
  //         private double        cellCY_        Cell display depth
  //
  //   Methods     -
  //
  //         public                GCell()       Initialize cell class
  //         private void          setVisible    Set visibility of cell
  //         private void          setAttr       Set cell attributes
  //         private void          copy          Copy this cell to another
  //         private void          setText       Add text to cell
  //         private void          setColWidth   Set cell column width
  //         private void          setRowDepth   Set cell row depth
  //
  //////////////////////////////////////////////////////////////////////////////////
  public class GCell {

    ///////////////////////////////
    // Class declarations

    private String text_;
    private boolean fVisible_;
    private double cellCX_;
    private double cellCY_;
    private GAttr attr;

    ////////////////////////////////
    // Create table cell

    public GCell () {

      // An inner class, so new cells share the table's defAttr_ object.
      attr = defAttr_;
      fVisible_ = true;

    }

    ////////////////////////////////
    // Set GCell feaures

    private void setAttr(GAttr a) {

      attr = a;

    }

    /**
     * Copies this cell into the argument. The attribute object is shared, not duplicated.
     */
    private void copy (GCell cell) {

      if ( text_ != null )
        cell.text_ = new String(text_);
      else
        cell.text_ = null;

      cell.fVisible_ = fVisible_;
      cell.cellCX_ = cellCX_;
      cell.cellCY_ = cellCY_;
      cell.attr= attr;

    }

    ////////////////////////////////
    // Set visible flag

    private void setVisible( boolean visible ){

      fVisible_ = visible;

    }

    ////////////////////////////////
    // Set cell text

    private void setText(String text){

      if ( text != null )
        text_ = new String(text);
      else
        text_ = null;

    }

    ////////////////////////////////
    // Set column width

    private void setColWidth(double width){

      cellCX_ = width;
    }

    ////////////////////////////////
    // Set row depth

    private void setRowDepth(double depth){

      cellCY_ = depth;

    }

  }

}
