/*
 * Lays out line-based report pages and draws them either to an AWT PrintJob or, for preview, into
 * off-screen images that end() hands to GPrintPreview. Vertical position is kept in line units in
 * currentLine_; drawText and drawBox turn it into pixels as currentLine_ * lineSpace_ * tableZoom_
 * and add it to the caller's cell coordinates. A caller sets heading and footing tables and a
 * font, calls checkNewPage before each row, and may call checkPageZoom to fit a table. When a row
 * would pass the footing, newPage draws the footing, obtains fresh page graphics and redraws the
 * heading. The static fonts_ cache and the static PP reference are shared by all instances.
 */
package exc.prt;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import exc.com.GUtil;
import exc.com.GVector;
import exc.gx.G;
import exc.gx.GPanel;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.PrintJob;

import javax.swing.SwingUtilities;

import netscape.security.PrivilegeManager;

public class GPrint extends Frame {
/**
 * Tables drawn at the top and bottom of each page; getPageDim and drawFooting call
 * footing_.depth() directly, so a footing must be set before any page check.
 */
private GTable heading_, footing_ ;
private int pageNumber_, viewPageNumber_, curPage_ ;
private boolean fPrint_, firstPage_, botOfPage_ ;
/**
 * lineSpace_ and charWidth_ come from theFont_ in setPrintGraphics; skip_ is the advance applied
 * by the next checkNewPage or newPage, after which it returns to 1.
 */
private double charWidth_, lineSpace_, currentLine_, skip_, indent_ ;
private int pageDepth_,  pageTopMargin_,  pageBotMargin_,  fontHeight_ ;
/**
 * Font cache shared across instances and searched linearly by name, style and size.
 */
private static GVector fonts_ = null ;
/**
 * One Image per preview page, in page order, passed to GPrintPreview by end().
 */
private GVector pageImages_ ;
private int orientation_;
private  FontMetrics fontMetric_;
FontMetrics pFM = null ;
Graphics pG = null ;
PrintJob pJob = null ;
Image pImage = null ;
Frame frame ;
/**
 * In preview, checkPageZoom replaces the caller's zoom with this value.
 */
double previewZoom = 0.8 ;
String jVersion_ = null ;
GPanel parent_ = null ;
/**
 * Set during landscape preview when pageCount_ reaches 10; the next checkNewPage then forces a
 * page break and clears it.
 */
boolean fn_ ;
int pageCount_ = 0 ;
private int res_ ;
private FormPrint form_;
private boolean sun_ = false ;
/**
 * When printing, drawText and drawBox shift output by 18 and 14 pixels if java.version is a
 * substring of this string or the runtime is Java 2.
 */
private static final String TESTVER = "1.1.7A/1.1.8";
/**
 * True only when printing from an applet on a Microsoft VM under an NT system; drawBox then draws
 * edges one by one, and fillRect stretches images instead of filling.
 */
boolean workAround_ = false ;
/**
 * Set by init and setHeading; in preview, newPage() uses it to decide whether a page break starts
 * a new image or only draws the footing.
 */
private boolean newHeading_ = false ;

/**
 * Asks the browser for print permission and returns early if that fails, leaving all fields except
 * parent_ at their defaults. It then opens a PrintJob, or creates the first preview image. Any
 * later exception is only printed, so the object can end up with a null pG.
 */
public GPrint( boolean fPrint, GPanel parent, FormPrint form, int orient) {
super();
parent_ = parent ; try
{
		
try{
	if (GUtil.ie){
		PolicyEngine.assertPermission(PermissionID.PRINTING);
	} else if (GUtil.ns){
		PrivilegeManager.enablePrivilege("UniversalPrintJobAccess");
	}
} catch (Throwable t) { return; }
fPrint_ = fPrint;
vendor_ = System.getProperty("java.vendor").toUpperCase();
System.out.println("Vendor="+vendor_);
os_ = System.getProperty("os.name").toUpperCase() ;
System.out.println("OS="+os_) ;
workAround_ = (fPrint_ && GUtil.isApplet() && 
vendor_.startsWith("MICROSOFT") && os_.indexOf("NT") != -1) ;
// Images used by fillRect when workAround_ is set, indexed by BLACK and GRAY.
images_[BLACK] = G.getImage( "black.gif" );
images_[GRAY] = G.getImage( "gray.gif" );
form_ = form;
orientation_ = orient;
jVersion_ = System.getProperty("java.version");
Component comp = parent.getPanel();
frame = G.getFrame(comp);
sun_ = G.isOS(G.OS_SUN) ;
// init needs sun_ from the line above, and it creates pageImages_, which the preview branch fills
// below.
init();
setBackground(Color.white);
setForeground(Color.black);
if (fPrint_){
	// The job is null when the user cancels the print dialog; pG then stays null.
	pJob = getToolkit().getPrintJob(G.getFrame(parent.getPanel()), "", null);
	if (pJob != null){
		pG = setPrintGraphics();
		res_ = pJob.getPageResolution();
	}
}
else {
	Color bk = frame.getBackground();
	frame.setBackground(Color.white);
	// Portrait preview pages are 620 by 780 pixels. Landscape preview is a single tall strip, and
	// checkPageZoom and checkNewPage scale its page depth by ten, minus 42 lines.
	if (orientation_ == GTable.PORTRAIT) pImage = frame.createImage(620,780);
	else pImage = frame.createImage(815,5470);
	pageImages_.addElement(pImage);
	if (pImage != null) pG = setPrintGraphics() ;
	frame.setBackground(bk);
}
setIconImage(G.getImage("minical7.gif"));
}
catch ( Throwable e )
{
System.out.println( e.getMessage() );
}
} // GPrint

/**
 * Resets page layout state and stores this instance in the static PP.
 */
public void init() {
PP = this ;
currentLine_ = 0; firstPage_ = true; botOfPage_ = false;
heading_ = null ; footing_ = null;
pageDepth_ = 60; pageTopMargin_ = 0;
pageBotMargin_ = 0; 
pageNumber_ = 1; viewPageNumber_ = 1;
pageImages_ = new GVector() ;
curPage_ = 0 ;
// On Sun systems the indent is never below 4, matching indent().
indent_ = sun_ ? 4 : 1 ; 
skip_ = 1 ;
newHeading_ = true ;
pageCount_ = 0 ;
} // init

/**
 * Reruns the form in print mode on the same object, such as after a preview, by resetting page
 * counters, opening a new job and calling form_.print(), which calls back into this object.
 * viewPageNumber_ and pageImages_ are left as they were.
 */
public void play() {
currentLine_ = 0; firstPage_ = true; botOfPage_ = false;
pageNumber_ = 1;
fPrint_ = true ;
workAround_ = (fPrint_ && GUtil.isApplet() && 
vendor_.startsWith("MICROSOFT") && os_.indexOf("NT") != -1) ;
// setPrintGraphics returns any existing pG, so it is cleared to make it fetch graphics from the
// new job.
pG = null ;
try{
	if (GUtil.ie){
		PolicyEngine.assertPermission(PermissionID.PRINTING);
	} else if (GUtil.ns){
		PrivilegeManager.enablePrivilege("UniversalPrintJobAccess");
	}
} catch (Throwable t) { return; }
pJob = getToolkit().getPrintJob(this, getTitle(), null);
if (pJob != null){
	pG = setPrintGraphics();
	res_ = pJob.getPageResolution();
	form_.print();
}
} // play

public void setHeading( GTable tab ){
heading_ = tab ; newHeading_ = true ;
} // setHeading

public void setFooting( GTable tab ){
footing_ = tab ;
} // setFooting

public PrintJob getPrintJob() {return pJob;}

public void indent( double i ){
indent_ = i ;
if (sun_ && i < 4) indent_ = 4 ;
} // indent

public double getIndent(){ return indent_ ; }

/**
 * The value -99 jumps to the first line below the heading, which must be set: with a top margin of
 * 0 and a heading depth of 3, currentLine_ becomes 5. Any other value is stored as the advance for
 * the next row.
 */
public void skipLines( double s ){
if (s == -99) { // top of form
	currentLine_ = pageTopMargin_ + heading_.depth() + 2 ;
	skip_ = 1 ;
}
else skip_ = s ;
}

public Graphics getPrintGraphics() {
return pG;
} // getPrintGraphics

public double getLineSpace(){return lineSpace_;}
public double getCurrentLine(){return currentLine_;} 
public double getCharWidth(){ return charWidth_ ;}
/**
 * Usable line count above the footing; a depth of 60, a bottom margin of 0 and a footing depth of
 * 2 give 58.
 */
public double getPageDim(){return pageDepth_ - pageBotMargin_ - footing_.depth();} 
public boolean isPrint(){ return fPrint_; }
private double tableZoom_ ;
/**
 * Lowers zoom in steps of 0.05 until the table fits below currentLine_, measured against pageDim
 * scaled once by the starting zoom. With pageDim 58, zoom 1, currentLine_ 10 and td 50, the total
 * is 61, and 61 * 0.95 = 57.95 returns 0.95. tableZoom_ keeps the zoom from before the shrinking.
 */
public double checkPageZoom( GTable tab, int td, double zoom ){

	double pageDim = (int) getPageDim() ;
	if (!fPrint_ && orientation_ == GTable.LANDSCAPE) pageDim = pageDim * 10 - 42 ;
	double tableDepth = (int) Math.ceil(td) ;
	if (!fPrint_) zoom = previewZoom ;
	tableZoom_ = zoom ;
	double total = ( currentLine_ + tableDepth + 1 ) * zoom;
	pageDim *= zoom ;
	if (total > pageDim) {
		while (total >= pageDim) {
			zoom -= .05;
			total = ( currentLine_ + tableDepth + 1 ) * zoom;
		}
		return zoom ;
	}
	return zoom ;
} // checkPageZoom

/**
 * Draws '|'-separated text as stacked lines inside a cell, cuts lines that are too wide, and
 * places each line by its alignment. When printing, a line of text wider than cx - 6 pixels is
 * cut; with wordWrap the rest becomes the next line and is checked in the same loop.
 */
public void drawText
( 
	int alignCX,	//	CX alignment
	int alignCY,	//	CY alignment
	String text,	//	the text to draw
	int x,			//	the starting X coordinate
	int y,			//	the starting Y coordinate
	int cx,			//	the width of the drawing area
	int cy,
	boolean underline,	//	underline the text
	Color background, 
	Color foreground, 
	double zoom,
	boolean wordWrap ) throws Exception
{
	int cy2 = 0;
	GVector lines = new GVector() ;
	GVector linesCX = new GVector() ;
	GVector linesCY = new GVector() ;
	Color oldColor = null ;
	boolean wn = false;

	try
	{

	// The line offset uses tableZoom_ from the last checkPageZoom, not the zoom parameter.
	int ln = (int) (currentLine_ * lineSpace_ * tableZoom_) ;
	x = (int) (x * zoom) ;
	y = (int) (y * zoom) ;
	cy = (int) (cy * zoom) ;
	cx = (int) (cx * zoom) ;

	y += ln ;
	
	String temp = text.toUpperCase();
	int ndx = temp.indexOf("\\PAGE\\");
	// The first page token is replaced wherever it occurs; each replacement counts
	// toward pageCount_.
	if (ndx >= 0)
	{
		// The search ran on an uppercased copy, so the token matches in any case; adding 6 skips
		// the token's six characters, so "Page \page\" on page 3 becomes "Page 3".
		text = new String(text.substring(0, ndx) + GUtil.format(pageNumber_, 0) + text.substring(ndx + 6));
		pageCount_++;
	}

	// A leading separator gets a space in front, so the first line is a single space.
	if (text.startsWith( "|" ))
	{
		text = new String( " " + text );
	}
	
	String[] sa = GUtil.getTokens( text, '|' );
	int count = sa.length ;
	for (int i=0; i<count; i++) lines.addElement( sa[i] );

	int j = 0;
	for ( int i=0; i<count; i++ ){
		temp = (String) lines.elementAt( i );
		int pixLen = fontMetric_.stringWidth( temp );
		if (pixLen > cx - 6) {
			int k = 0 ;
			wn = false ;
			int charLen = temp.length() ;
			String temp2 ;
			// Tests prefixes of growing length until one is wider than the cell. The cut is made
			// at the last space in that prefix, or at the overflow point if it has none. If only
			// the whole string overflows, k ends at its length and the line is kept whole.
			while (k < charLen) {
				temp2 = temp.substring(0, k);
				pixLen = fontMetric_.stringWidth( temp2 );
				if (pixLen > cx - 6) {
					int sk = k ;
					k = temp2.lastIndexOf(" ") ;
					wn = k != -1 ;
					// When cx - 6 is negative, even the empty prefix overflows, and this keeps at
					// least one character on the line.
					if (k == -1) k = Math.max(sk, 1) ;
					break ;
				}
				k++;
			}
			temp2 = temp.substring(0, k);
			pixLen = fontMetric_.stringWidth( temp2 );
			lines.setElementAt(temp2, i );
			// Without wordWrap, the text past the cut is dropped; wn skips the space at the break.
			if (wordWrap && temp.length() > 0){
				lines.insertElementAt(temp.substring(k + (wn ? 1 : 0)), i+1 );
				count++ ;
			}
			pixLen = fontMetric_.stringWidth( temp2 );
		}

		linesCX.addElement( new Integer(pixLen) );
		// Line i is offset by i * fontHeight_ from the top of the block.
		if (i > 0) cy2 += fontHeight_ ;
		linesCY.addElement( new Integer(cy2) );
		}

	// Uses the final count, including lines inserted by wrapping.
	int cyTotal = count * fontHeight_;
	int nx = x;
	int ny = y;
	for ( int i=0; i<count; i++ ){
		int lcx = ( (Integer) linesCX.elementAt( i ) ).intValue();
		int lcy = ( (Integer) linesCY.elementAt( i ) ).intValue();
		switch ( alignCX ){
			case GTable.ALIGN_LEFT: nx = x + 2 ; break;
			case GTable.ALIGN_RIGHT: nx = x + (cx - lcx - 2); break;
			case GTable.ALIGN_CENTER:
				// Centering clamps at 0, so a line wider than the cell starts at x.
				nx = x + Math.max( 0, (cx - lcx) / 2 ) ;
				break;
			default: nx = x ; break;
		}

		switch ( alignCY ){
			case GTable.ALIGN_CENTER:
				ny = y + Math.max( 0, (cy - cyTotal - 2) / 2 ) + lcy; break;
			case GTable.ALIGN_TOP: ny = y + lcy; break;
			// Bottom alignment never places the block above y.
			case GTable.ALIGN_BOTTOM: ny = Math.max( y, y + cy - cyTotal + lcy ); break;
			default: ny = y ;
		}
		// drawString takes a baseline, so a line's top offset is moved down by a font height; in
		// preview that move is capped at the cell height.
		if (fPrint_) ny += fontHeight_ + 3 ;
		else ny += Math.min(fontHeight_,cy);

		if(foreground != null){
			oldColor = pG.getColor() ;
			pG.setColor( foreground );
		}else{
			pG.setColor( Color.black );
		}
		
		if (fPrint_ && ( TESTVER.indexOf( jVersion_ ) != -1 || G.isJava2() )) {
			nx += 18 ;
			ny += 14 ;
		}

		pG.drawString( (String) lines.elementAt( i ), nx, ny );
		// pageCount_ counts page tokens replaced since the last break; at 10, checkNewPage forces
		// a break in landscape preview.
		if (!fPrint_ && orientation_ == GTable.LANDSCAPE) fn_ = pageCount_ == 10 ;
		if (foreground != null) pG.setColor( oldColor );
		if (underline) {
			// When printing, the underline sits 2 * zoom pixels above the baseline; in preview it
			// sits below it.
			if (fPrint_) ny = (int) (ny - 2 * zoom) ;
			else ny = (int) (ny + 2 * zoom) ;
			if (GUtil.isApplet() && (GUtil.ie || sun_) && fPrint_) ny += 2 ;
			lcx = ( (Integer) linesCX.elementAt( i ) ).intValue();
			pG.drawLine( nx, ny, nx + lcx, ny );
			}
		}
	}
	catch ( Exception e )
	{
		throw e ;
	}
} // drawText

/**
 * Uses the same coordinate transform as drawText. It draws a full rectangle when every outline bit
 * is set and workAround_ is off; otherwise it draws each edge. An edge whose bit is clear is drawn
 * in the fill color when a fill is given. It then fills the inside.
 */
public void drawBox
( 
	int x,			//	the X origin
	int y,			//	the Y origin
	int cx,
	int cy,
	long outline, 
	Color outlineColor,
	Color fill, 
	double zoom
) throws Exception
{

	Color oldColor = null, currColor ;

	try{
		int ln = (int) (currentLine_ * lineSpace_ * tableZoom_) ;
		x = (int) (x * zoom) ;
		y = (int) (y * zoom) ;
		cy = (int) (cy * zoom) ;
		cx = (int) (cx * zoom) ;
		y += ln ;

		if (fPrint_ && ( TESTVER.indexOf( jVersion_ ) != -1 || G.isJava2() )) {
			x += 18 ;
			y += 14 ;
		}
		else if (GUtil.isApplet() && (GUtil.ie || sun_) && fPrint_) y += 5 ;

		if (outline > 0){
			if(outlineColor != null) {
				oldColor = pG.getColor();
				pG.setColor(outlineColor);
			}
			else pG.setColor(Color.black);
			
			if ( (outline & GTable.OUTLINE_FULL) == GTable.OUTLINE_FULL && !workAround_) pG.drawRect(x, y, cx, cy);
			else {
				currColor = pG.getColor(); 
				if ( (outline & GTable.OUTLINE_TOP) == GTable.OUTLINE_TOP) { // top
					pG.drawLine(x, y, x+cx, y);
				}
				else {
					if (fill != null) {
						pG.setColor(fill);
						pG.drawLine(x, y, x+cx, y);
						pG.setColor(currColor);
					}
				}

				if ( (outline & GTable.OUTLINE_RIGHT) == GTable.OUTLINE_RIGHT) { // right 
					pG.drawLine(x+cx, y, x+cx, y + cy);
				}
				else {
					if (fill != null) {
						pG.setColor(fill);
						// Side edges in the fill color stop one pixel short of each corner,
						// leaving the corners to the outlined top and bottom edges.
						pG.drawLine(x+cx, y + 1, x+cx, y + cy - 1);
						pG.setColor(currColor);
					}
				}

				if ( (outline & GTable.OUTLINE_BOTTOM) == GTable.OUTLINE_BOTTOM) { // bottom
					pG.drawLine(x, y + cy, x + cx, y + cy);
				}
				else {
					if (fill != null) {
						pG.setColor(fill);
						pG.drawLine(x, y + cy, x + cx, y + cy);
						pG.setColor(currColor);
					}
				}

				if ( (outline & GTable.OUTLINE_LEFT) == GTable.OUTLINE_LEFT) { // left 
					pG.drawLine(x, y, x, y + cy);
				}
				else {
					if (fill != null) {
						pG.setColor(fill);
						pG.drawLine(x, y + 1, x, y + cy - 1);
						pG.setColor(currColor);
					}
				}
				
			}
		// If outlineColor was null, the graphics color is left black.
		if(outlineColor != null) pG.setColor( oldColor );
		}

		if (fill != null) {
			oldColor = pG.getColor() ;
			pG.setColor( fill );
			// With an outline, the fill is inset one pixel so the border stays visible; for x = 10
			// and cx = 100 it covers 11 to 109. Without an outline it spans 9 to 110.
			if(outline > 0) pG.fillRect( x+1, y+1, cx-1, cy-1);
			else pG.fillRect( x - 1, y+1, cx+2, cy-1);
			pG.setColor(oldColor) ;
		}
	}
	catch ( Exception e )
	{
		throw e ;
	}
} // drawBox

/**
 * Finishes the document: the last footing is drawn, with its errors ignored, then the print job is
 * ended or the preview window opens with the collected images.
 */
public void end() {
	try {
		if (!fPrint_ && !newHeading_ && orientation_ != GTable.PORTRAIT) pageNumber_++ ;
		drawFooting() ;
	} catch (Exception e){}
	if (fPrint_){
		pG.dispose();
		pJob.end() ;
	}
	else{
		GPrintPreview gp = new GPrintPreview();
		gp.set(parent_, frame, this, viewPageNumber_, pageImages_, orientation_);
		try {
			// In Java 2, off the event thread, the preview is built through invokeAndWait, so gp
			// must be Runnable.
			if ( G.isJava2() && !SwingUtilities.isEventDispatchThread()) SwingUtilities.invokeAndWait(gp);
			else gp.pop();
		} catch (Exception e){
			System.out.println("invokeAndWait error on PrintPreview");
		}
	}
} // end

/**
 * zoom is applied twice: once to the point size, rounded up, and once to the line height. With
 * size 10 and zoom 0.8 the font is 8 pt, and a height plus leading of 14 becomes 11. pG must
 * already exist.
 */
public void setFont( String FontName, int FontStyle, int FontSize, double zoom ){
	PFont PF = null;
	int i;
	boolean found = false;

	if (fonts_ == null) fonts_ = new GVector();
	int count = fonts_.size();
	FontSize = (int) Math.ceil(FontSize * zoom) ;
	for (i = 0; i < count; i++){
		PF = (PFont) fonts_.elementAt(i);
		found = PF.equals( FontName, FontStyle, FontSize );
		if (found) break;
	}

	if (!found) {
		PF = new PFont( FontName, FontStyle, FontSize );
		fonts_.addElement(PF);
	}

	pG.setFont(PF.getFont());
	fontMetric_ = pG.getFontMetrics();
	fontHeight_ = fontMetric_.getHeight() + fontMetric_.getLeading();
	fontHeight_ = (int) (fontHeight_ * zoom);
} // setFont

public void setFont(Font font, double zoom){
	String FontName = null ;
	int FontStyle = 0, FontSize = 0 ;
	PFont PF = null;
	int i;
	boolean found = false;

	if (fonts_ == null) fonts_ = new GVector();
	int count = fonts_.size();

	// At zoom 1.0 the given font is used as is and not added to the cache.
	if (zoom != 1.0) {
		FontSize = font.getSize();
		FontSize = (int) Math.ceil(FontSize * zoom) ;
		FontStyle = font.getStyle() ;
		FontName = font.getName() ;
		for (i = 0; i < count; i++){
			PF = (PFont) fonts_.elementAt(i);
			found = PF.equals( FontName, FontStyle, FontSize );
			if (found) break;
		}
		if ( !found ) {
			PF = new PFont( FontName, FontStyle, FontSize );
			fonts_.addElement(PF);
		}
		font = PF.font_ ;
	}

	pG.setFont(font);
	fontMetric_ = pG.getFontMetrics();
	fontHeight_ = fontMetric_.getHeight() + fontMetric_.getLeading();
	fontHeight_ = (int) (fontHeight_ * zoom);
} // setFont

/**
 * Looks up the shared cache without needing a graphics context, so it works before any instance
 * exists.
 */
public static Font getFont(String FontName, int FontStyle, int FontSize){
	PFont PF = null;
	int i;
	boolean found = false;

	if (fonts_ == null) fonts_ = new GVector();
	int count = fonts_.size();
	for (i = 0; i < count; i++){
		PF = (PFont) fonts_.elementAt(i);
		found = PF.equals( FontName, FontStyle, FontSize );
		if (found) break;
	}
	if ( !found ) {
		PF = new PFont( FontName, FontStyle, FontSize );
		fonts_.addElement(PF);
	}
	return PF.font_;
} // getFont

/**
 * Called before drawing a row of depth td. It does nothing while a footing is being drawn, draws
 * the heading on the first call, advances by skip_, and breaks the page if the row would not fit.
 * With pd 58, currentLine_ 50 and td 8.3, the test is 50 + 9 >= 58, so a new page starts.
 */
public void checkNewPage( double td ) throws Exception{
	try{
		if( botOfPage_ ) return;

		if(firstPage_) {
			firstPage_ = false;
			drawHeading();
		}

		currentLine_ += skip_ ;
		currentLine_ = Math.max( 0 , currentLine_ );
		skip_ = 1 ;

		double pd = getPageDim() ;
		if (!fPrint_ && orientation_ == GTable.LANDSCAPE) pd = pd * 10 - 42 ;
		if ( currentLine_ + Math.ceil(td) >= pd || fn_ ) {
			fn_ = false ;
			pageCount_ = 0 ;
			// Landscape preview passes false, which gives a new image but no footing and no change
			// to the page number.
			newPage( fPrint_ || (!fPrint_ && orientation_ == GTable.PORTRAIT) ) ;
		}
	}
	catch ( Throwable e ){
		throw e ; 
	}
} // checkNewPage

/**
 * An explicit page break. In preview, the first break after a heading change starts a new image
 * only after page 1; other breaks only add to the page number and draw the footing on the same
 * strip.
 */
public void newPage()throws Exception {
	try {
		if ( fPrint_ ) newPage(true) ;
		else {
			if ( newHeading_ ) {
				if (pageNumber_ > 1) newPage(true) ;
				else drawFooting() ;
				newHeading_ = false ;
			}
			else {
				pageNumber_++ ;
				drawFooting() ;
			}
		}
	}
	catch ( Throwable e ){
		throw e ;
	}
} // newPage

/**
 * Frees the current graphics and gets new ones. When printing, each PrintJob.getGraphics call
 * begins a new page; in preview, a new image is allocated, and running out of memory is reported
 * as an Exception.
 */
public void newPage( boolean b ) throws Exception{
	try {
		System.gc();
		System.gc();

		if(b) drawFooting();

		if (fPrint_) {
			pG.dispose();
			pG = null ;
			pG = setPrintGraphics();
		}
		else {
			pG.dispose() ;
			pG = null ;
			Color bk = frame.getBackground();
			frame.setBackground(Color.white);
			System.gc();
			try 
			{
				if (orientation_ == GTable.PORTRAIT) pImage = frame.createImage(620,780);
				else pImage = frame.createImage(815,5470);
			}
			catch (OutOfMemoryError e) { throw new Exception("Out of Memory") ;}
			pageImages_.addElement(pImage);
			if (pImage != null) pG = setPrintGraphics();
			frame.setBackground(bk);
		}
		// The page number advances only together with a footing.
		if (b) pageNumber_++ ;
		if (!fPrint_) viewPageNumber_++ ;

		drawHeading();

		currentLine_ += skip_ ;
		currentLine_ = Math.max( 0 , currentLine_ );
		skip_ = 1 ;
	}
	catch ( Throwable e ){
		throw e ;
	}
} // newPage

/**
 * Returns pG if it is set. New graphics get black and theFont_, and lineSpace_ and charWidth_ are
 * measured from theFont_, so line units do not follow later setFont calls. charWidth_ is half the
 * width of "Av".
 */
private Graphics setPrintGraphics() {
	if ( pG != null ) return pG ;
	Graphics g ;
	if ( fPrint_ )	g = pJob.getGraphics() ;
	else g = pImage.getGraphics();
	
	if ( g != null ) {
		g.setColor( Color.black );
		g.setFont( theFont_ );
		FontMetrics fm = g.getFontMetrics();
		lineSpace_ = fm.getHeight() + fm.getLeading();
		charWidth_ = (double) fm.stringWidth( "Av" ) / 2;
	}
	return g ;
} // setPrintGraphics

/**
 * The heading is drawn from the top margin with the indent reset; the content then starts two
 * lines below it.
 */
public void drawHeading() throws Exception {
	try{
		if (heading_ != null) {
			currentLine_ = pageTopMargin_ ;
			double saveIndent = indent_ ;
			indent_ = sun_ ? 4 : 1 ; 
			heading_.draw() ;
			indent_ = saveIndent ;
			currentLine_ = pageTopMargin_ + heading_.depth() + 2 ;
		}
	}
	catch ( Throwable e ){
		throw e ;
	}
} // drawHeading

/**
 * In landscape preview the footing follows the content one line down; otherwise it sits at a fixed
 * line above the bottom margin. botOfPage_ stays true while it draws, so checkNewPage calls made
 * during the draw return at once.
 */
public void drawFooting() throws Exception {
	try{
		if (!fPrint_ && orientation_ != GTable.PORTRAIT) {
			currentLine_++ ;
		}
		else {
			currentLine_ = pageDepth_ - pageBotMargin_ - footing_.depth() ;
		}
		botOfPage_ = true ;
		double saveIndent = indent_ ;
		indent_ = sun_ ? 4 : 1 ; 
		footing_.draw() ;
		indent_ = saveIndent ;
		botOfPage_ = false ;
	}
	catch ( Throwable e ){
		throw e ;
	}
} // drawFooting

public void advanceLines( double lines ){
	currentLine_ += lines ;
} // advanceLines

public void setPageDepth(int pd) { 
	pageDepth_ = pd; 
	// On Sun systems the page is three lines shorter.
	if (sun_) pageDepth_ -= 3 ;
}

public void setTopMargin(int top){ pageTopMargin_ = top; }

public void setBottomMargin(int bot){ pageBotMargin_ = bot; }

public static GPrint PP = null ;

/**
 * Flushes every preview image and drops the print graphics and job references.
 */
protected void freeRes() {
	pG = null ;
	pJob = null ;
	Image pi ;
	for (int i = 0; i < pageImages_.size(); i++){
		pi = (Image) pageImages_.elementAt(i);
		pi.flush() ;
		pi = null ;
	}
	PFont pf ;
	for (int i = 0; i < fonts_.size(); i++){
		pf = (PFont) fonts_.elementAt(i);
		pf = null ;
	}
	
	
}

/**
 * With workAround_ set, a fill is drawn as a stretched image: white is skipped, light gray uses
 * the gray image, and every other color uses the black image. Barcode fills keep the exact size;
 * others grow by one pixel. Without workAround_ it is a plain fillRect.
 */
protected void fillRect(Graphics g, Color c, 
	int x, int y, int cx, int cy, boolean barcode) {
	if ( workAround_ ) {
		Image img = null ;
		if (!c.equals(Color.white)) {
			if (c.equals(Color.lightGray)) img = images_[GRAY] ;
			else img = images_[BLACK];
			if (barcode) g.drawImage(img,
			x-1,y-1, cx, cy, c, null);
			else g.drawImage(img,
			x-1,y-1, cx+1, cy+1, c, null);
		}
	} else {
		g.setColor(c);
		g.fillRect( x, y, cx, cy );
	}
	
}

Image[] images_ = new Image[2] ;
static final int BLACK = 0 ;
static final int GRAY = 1 ;

String vendor_ = null ;
String os_ = null;

static class PrintCanvas extends Canvas {
	private final GPrint owner;

	PrintCanvas(GPrint owner) {
		this.owner = owner;
	}

	/**
	 * update calls paint directly, without the default background clear; paint draws nothing.
	 */
	@Override
	public void update(Graphics g) {
		paint(g);
	}

	@Override
	public void paint(Graphics g) {
	}
}

/**
 * The base font that sets line spacing for all page positions.
 */
Font theFont_ = new Font( "Helvetica", Font.PLAIN, 14 );

}
