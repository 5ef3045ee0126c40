/*
 * Draws a row of tabs above a 3D page frame inside a GPanel and tracks which tab is selected. Tabs
 * are GXTab records in a GVector, and pagesCount_ mirrors its size. Adding, inserting, deleting or
 * renaming a tab only sets fCalcWidths_, so widths and hover tips are recomputed at the next
 * drawIt or rebuildComponents. Drawing, tip bounds and hit-testing share one layout: per-tab
 * cumulative offsets, or, when the tabs overflow the item width, one equal "chop" width for every
 * tab. setTab and a mouse release first ask the panel's onChange, and no switch happens when it
 * returns false.
 */
package exc.gx;

import exc.com.GVector;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.FilteredImageSource;

public class GTabs extends GXItem
{
  /**
   * Height of the tab strip in pixels; it sizes the cleared band, places the page frame and bounds
   * the clickable rows.
   */
  private static final int cyTabs_    = 20;
  /**
   * Minimum width of a tab when tabs are not chopped.
   */
  private static final int cxTabs_    = 50;
  private static final int xyTabCut_  =  2;
  private static final int thickPage_ =  1;
  private static final Font font_  = G.DEFAULT_FONT;
  private static final Font fontbold_ = G.FONT_BOLD;
  /**
   * Horizontal space reserved for a tab's image, taken from the text area when centring.
   */
  private static final int CXIMAGE = 18;

  /**
   * Tab under the last mouse press, drawn highlighted; drawIt resets it to -1 after painting, so
   * the highlight lasts one paint.
   */
  private int    mousePressIndex_   = -1;
  private boolean  mousePressed_    = false;
  /**
   * Set when the location or bounds change; drawIt then reloads images and recomputes widths via
   * rebuildComponents.
   */
  private boolean  fRebuildComponents_ = true;
  private int    selectedPage_    = 0;
  private int    oldSelectedPage_   = -1;
  private GVector  thePages_      = null;
  /**
   * Must equal thePages_.size(); add, insert, delete and deleteAll update both together.
   */
  private int    pagesCount_      = 0;
  private boolean  fCalcWidths_     = true;
  /**
   * When true every tab is cxChopTab_ wide at offset index*cxChopTab_, and the per-tab cx_/cumcx_
   * are ignored.
   */
  private boolean  fChopTabs_       = false;
  private int    cxChopTab_       = 0;

  /**
   * Per-tab record. cx_ and cumcx_ are filled by calcWidths, chop_ records whether the last paint
   * shortened the text, and gif_ is a base name that rebuildComponents loads once into img_ and a
   * faded imgd_ drawn while disabled.
   */
  class GXTab
  {
    protected String  text_   = null;
    protected int   msg_   = -1;
    protected int   tipmsg_  = -1;
    protected Object  object_  = null;
    protected int   cx_    = 0;
    protected int   cumcx_   = 0;
    protected boolean chop_   = false;
    protected boolean enable_  = true;
    protected Color  front_   = Color.black;
    protected Color  back_   = Color.lightGray;
    protected Image  img_   = null;
    protected Image  imgd_   = null;
    protected String  gif_   = null;

    public GXTab(String text,int msg,int tipmsg,Object o,String gif)
    {
      text_ = text;
      msg_ = msg;
      tipmsg_ = tipmsg;
      object_ = o;
      gif_   = gif;
    }
  }

  public GTabs()
  {
    super(G.ITEM_TABS);
    setResize(3);
    thePages_ = new GVector();
  }
  /**
   * Loads images and computes widths, which needs the panel's Graphics, before the base class
   * handles the addition.
   */
  public final void itemAdded(GPanel c)
  {
    rebuildComponents(c);
    super.itemAdded(c);
  }

  /**
   * Without Java2 only a 25 pixel band at the top is repainted, covering the tab strip.
   */
  public final boolean setFocus(boolean b)
  {
    super.setFocus(b);
    if (G.isJava2())
      thePan_.repaint();
    else
      thePan_.repaint(x,y,cx,25);
    return true;
  }
  /**
   * Returns false for other keys so they can be handled elsewhere. With no pages End asks for
   * index -1, and Left on the first tab or Right on the last asks for an index setTab rejects.
   */
  public final boolean handleKeyEvent(KeyEvent e)
  {
    boolean rc = true;
    switch(e.getKeyCode())
    {
      case KeyEvent.VK_END:                        // end
        setTab(pagesCount_-1,true); break;
      case KeyEvent.VK_HOME:                       // home
        setTab(0,true); break;
      case KeyEvent.VK_LEFT:                       // left
        moveTab(false);
        break;
      case KeyEvent.VK_RIGHT:                      // right
        moveTab(true); break;
      default:
        rc = false;
    }
    return rc;
  }

  /**
   * Keeps the current position and routes through setBounds.
   */
  public final void setSize(int cxx,int cyy)
  {
    if (cxx==cx && cyy==cy)                     // don't bother if no change
      return;                                    // comp will set client area
    setBounds(x,y,cxx,cyy);                      // set our bounds
  }
  /**
   * Tab rectangles and tips are computed from x and y, so a move forces a rebuild.
   */
  protected final void setLocation(int xx,int yy)
  {
    if (xx==x && yy==y)                         // don't bother if no change
      return;
    fRebuildComponents_ = true;
    super.setLocation(xx,yy);
  }
  /**
   * Tips are removed at the old bounds before moving, because removeTip recomputes each rectangle
   * from the current x, y. This is skipped while the item has no size yet, and calcWidths re-adds
   * tips on the next rebuild.
   */
  public final void setBounds(int xx,int yy,int cxx,int cyy)
  {
    if (xx==x && yy==y && cxx==cx && cyy==cy)   // don't bother if no change
      return;                                    // comp will set client area
    if ((cx+cy)>0)
      addTips(false);
    super.setBounds(xx,yy,cxx,cyy);              // set our bounds
    fRebuildComponents_ = true;
  }
  public final int count() { return this.pagesCount_; }
  public int add(String name,int msg, int tipmsg)
  {
    return add( name, msg, tipmsg, null, null );
  }
  public int add(String name,int msg, int tipmsg, Object o )
  {
    return add( name, msg, tipmsg, o, null );
  }
  /**
   * Appends and returns the new index without changing the selection. The gif name becomes an
   * image only when rebuildComponents runs.
   */
  public int add(String name,int msg, int tipmsg, Object o,String gif )
  {
    GXTab theTab = new GXTab(name,msg,tipmsg,o,gif);
    thePages_.addElement(theTab);               //  create the page title
    pagesCount_++;
    fCalcWidths_ = true;
    return pagesCount_-1;
  }
  /**
   * The new tab takes index after, and tabs from there shift right. adjustSelectedPages keeps the
   * same tab selected: with page 2 selected, inserting at 2 moves the selection to 3.
   */
  public final void insert(String name,int msg,int tipmsg,Object o,String gif,int after)
  {
    GXTab theTab = new GXTab(name,msg,tipmsg,o,gif);
    thePages_.insertElementAt(theTab,after);
    pagesCount_++;
    adjustSelectedPages( after, 1 );
    fCalcWidths_ = true;
  }
  public boolean isProtected()  { return  !editable_; }
  public boolean isEditable()   { return  this.editable_; }
  /**
   * Stops at either end rather than wrapping. Returns true only when the selection changed, which
   * an onChange veto inside setTab can prevent.
   */
  public final boolean scroll(boolean fForward)
  {
    int page = this.selectedPage_;
    int opage = page;
    if(fForward)
    {
      if (page < pagesCount_-1)
        page++;
    }
    else
    {
      if (page > 0)
        page--;
    }
    if (page != opage)
      setTab(page,true);
    return this.selectedPage_ != opage;
  }

  public final Object getSelectedObject() { return getObject(this.selectedPage_); }
  public final int getSelectedIndex()    { return this.selectedPage_; }

  /**
   * An index at or beyond pagesCount_ yields null.
   */
  public final Object getObject(int index)
  {
    if (index < pagesCount_)
      return ((GXTab)thePages_.elementAt(index)).object_;
    return null;
  }
  /**
   * findTab searches from the end, so the last tab with matching text is removed.
   */
  public final void delete( String name )
  {
    int i = findTab( name );
    if ( i >= 0 )
      delete(i);
    if (G.isJava2())
      thePan_.repaint();
  }
  /**
   * An out-of-range index is silently ignored, and a repaint happens only when the state changes.
   */
  public final void setEnabled( int index, boolean c )
  {
    try
    {
      GXTab t = (GXTab)thePages_.elementAt( index );
      if (t.enable_ != c)
      {
        t.enable_ = c;
        if (G.isJava2())
          thePan_.repaint();
        else
          thePan_.repaint(x,y,cx,cy);
      }
    } catch (Exception e) {};
  }
  public final boolean setTab(int index)
  {
    return setTab(index,false);
  }

  public final void setForeground(int index,Color c)
  {
    try
    {
      GXTab t = (GXTab)thePages_.elementAt(index);
      t.front_ = c;
      repaint();
    } catch (Exception e) {};
  }
  public final void setBackground(int index,Color c)
  {
    try
    {
      GXTab t = (GXTab)thePages_.elementAt(index);
      t.back_ = c;
      repaint();
    } catch (Exception e) {};
  }

  /**
   * Non-selected tabs are painted first and the selected one last, bold and larger, so it overlaps
   * its neighbours and joins the frame.
   */
  public final void drawIt(Graphics g,boolean fFocus)
  {
    if (fRebuildComponents_)                    // add components to this item
      rebuildComponents( thePan_ );
		g.setColor(thePan_.getBackground());
  	g.fillRect(x,y,cx,cyTabs_+2);	
//
// Page frame below the tabs
//
    G.Draw3DBox(g,x,y+cyTabs_+xyTabCut_,cx,cy-cyTabs_-xyTabCut_,
              Color.lightGray,thickPage_,true);
    g.setFont(font_);
    if (fCalcWidths_)
    {
      fCalcWidths_ = false;
      calcWidths( g );

    }
    oldSelectedPage_ = -1;
    for (int i=0,count=pagesCount_; i<count; i++)
    {
      if (i != selectedPage_)
        DrawTabEx(g,i,false);
    }
    DrawTabExS(g,selectedPage_,false,fFocus);
    mousePressIndex_ = -1;
  }
  /**
   * Press records the tab under the pointer and always consumes the event. Release acts on the tab
   * under the pointer at release, which may differ from the pressed one, and only after a press
   * was seen. A release on a tab returns true even when that tab is disabled.
   */
  public boolean handleMouseEvent(Object o,MouseEvent e)
  {
    boolean rc=false;
    if (e.getSource() != getPanel())
      return false;
    int ex = e.getX();
    int ey = e.getY();
    int i = IsOverTab( ex, ey );
    int id = e.getID();

    if (id == MouseEvent.MOUSE_PRESSED)
    {
      mousePressIndex_ = i;
      mousePressed_ = true;
      if (i >= 0)
        repaint();
      return true;
    }
    if (id == MouseEvent.MOUSE_RELEASED)
    {
      if (!mousePressed_)
        return rc;
      mousePressed_ = false;
      if (i >= 0)
      {
        if (isEnabledTab(i))
        {
          if (i != selectedPage_)
          {
            GXTab t = (GXTab)thePages_.elementAt( i );
            int msg = t.msg_;
            if ((msg>=0) && (false == thePan_.onChange(msg,new Integer(i),null,t.object_)))
            {
              repaint();
              return true;
            }
            nextPage( i );
          }
          if (G.isJava2())
            thePan_.repaint();
          else
            thePan_.repaint(x,y,cx,cy);
        }
        rc = true;
      }
    }
    return rc;
  }

  protected final void layoutItem(int ncx, int ncy, int ocx, int ocy)
  {
    super.layoutItem( ncx, ncy, ocx, ocy);
  }
  /**
   * Handles only tabs with tipmsg_ other than -1, using getBoundsTab. Removal must therefore
   * happen while bounds and widths are unchanged, which is why calcWidths removes tips before
   * recomputing and re-adds them after.
   */
  private final void addTips(boolean fAdd)
  {
    int count = pagesCount_;
    GPanel pan = getGPanel();
    for (int i=count-1; i>=0; i--)
    {
      GXTab t = (GXTab)thePages_.elementAt(i);
      if (t.tipmsg_ != -1)
      {
        Rectangle r = getBoundsTab(i);
        if (fAdd)
        {
          pan.addTip(r.x,r.y,r.width,r.height,t.tipmsg_,t.object_);
        }
        else
          pan.removeTip(r);
      }
    }
  }
  /**
   * Clears both flags before working. Each gif loads as name plus ".gif", and a faded copy is made
   * through GXFadeFilter. Clearing gif_ stops a later rebuild loading it again. The panel Graphics
   * is used only for font metrics and is disposed here.
   */
  private final void rebuildComponents(GPanel c)
  {
    fRebuildComponents_ = false;
    fCalcWidths_    = false;
    Graphics g = c.getPanel().getGraphics();
    int count = pagesCount_;
    for (int i=0; i<count; i++)
    {
      GXTab t = (GXTab)thePages_.elementAt(i);
      if (t.gif_ != null)
      {
        t.img_   = G.getImage(t.gif_ + ".gif");
        t.imgd_  = getPanel().createImage(new FilteredImageSource(
                                     t.img_.getSource(),new GXFadeFilter()));

        t.gif_  = null;
      }
    }
    calcWidths( g );
    g.dispose();
  }
  /**
   * Rectangle in panel coordinates along the top of the item, one strip high, using the same
   * layout mode as drawing.
   */
  private final Rectangle getBoundsTab(int iItem)
  {
    int x_ = 0;
    int cx_ = 0;

    if (fChopTabs_)
    {
      x_ = iItem * cxChopTab_;
      cx_ = cxChopTab_;
    }
    else
    {
      GXTab t = (GXTab)thePages_.elementAt(iItem);
      x_ = t.cumcx_;
      cx_ = t.cx_;
    }
    return new Rectangle(x+x_,y,cx_,cyTabs_);
  }

  private final int findTab(String text)
  {
    for (int i=pagesCount_-1; i>=0; i--)
    {
      GXTab t = (GXTab)thePages_.elementAt( i );
      if (t.text_.equals(text))
        return i;
    }
    return -1;
  }
  public void setText(int index,String text)
  {
    try
    {
      GXTab t = (GXTab)thePages_.elementAt(index);
      t.text_ = text;
      fCalcWidths_ = true;
      repaint();
    }
    catch (Exception e)
    {

    }
  }
  /**
   * Tips are removed while the old tab list still matches pagesCount_. With page 3 selected,
   * deleting 1 moves the selection to 2, and deleting 3 itself falls back to 0.
   */
  public final void delete(int index)
  {
    if ((index >= 0) && (index < thePages_.size()))
    {
      addTips(false);
      thePages_.removeElementAt( index );
      pagesCount_--;
      adjustSelectedPages( index, -1 );
      fCalcWidths_ = true;
      repaint();
    }
  }
  public final void deleteAll()
  {
    addTips(false);
    thePages_.removeAllElements();
    pagesCount_ = 0;
    selectedPage_ = 0;
    oldSelectedPage_ = -1;
    fCalcWidths_ = true;
    repaint();
  }
  /**
   * Used with -1 after a delete and +1 after an insert. A selection beyond index shifts with it,
   * and after an insert so does one at index. After a delete, a selection exactly at index falls
   * back to page 0, or to -1 for the old page.
   */
  private final void adjustSelectedPages(int index, int adjust)
  {
    if (selectedPage_ > index || (adjust > 0 && selectedPage_ == index))
      selectedPage_ += adjust;
    else if (selectedPage_ == index)
      selectedPage_ = 0;
    if (oldSelectedPage_ > index || (adjust > 0 && oldSelectedPage_ == index))
      oldSelectedPage_ += adjust;
    else if (oldSelectedPage_ == index)
      oldSelectedPage_ = -1;
  }
  /**
   * Any failing lookup, such as an out-of-range index, counts as disabled, and setTab and nextPage
   * rely on this to reject bad indices.
   */
  private final boolean isEnabledTab(int index)
  {
    try
    {
      return (((GXTab)thePages_.elementAt(index)).enable_);
    }
    catch (Exception e) { return false; }
  }
  /**
   * No wrap-around: stepping past either end gives an index that setTab refuses.
   */
  private final boolean moveTab( boolean fForward )
  {
    int page = selectedPage_ + (fForward ? 1 : -1);
    return setTab( page, true );
  }
  /**
   * Returns false for a disabled or out-of-range tab. onChange is called only when msg_ >= 0 and
   * fSendMsg is set; if it returns false the method still returns true but leaves the selection
   * unchanged.
   */
  public final boolean setTab(int index,boolean fSendMsg)
  {
    try
    {
      GXTab t = (GXTab)thePages_.elementAt(index);
      if (!isEnabledTab(index))
        return false;
      int msg = t.msg_;
      if ((msg>=0) && fSendMsg && (false == thePan_.onChange(msg,new Integer(index),"",t.object_)))
        return true;
      nextPage( index );
      if (G.isJava2())
        thePan_.repaint();
      else
          thePan_.repaint(x,y,cx,cy);
      return true;
    }
    catch (Exception e) { return false; }
  }
  /**
   * Saves the previous selection in oldSelectedPage_ before switching.
   */
  private final boolean nextPage( int i )
  {
    if (!isEnabledTab(i))   // don't select 'disabled' pages
      return false;
    oldSelectedPage_ = selectedPage_;
    selectedPage_ = i;
    // Guards against an index past the end by selecting page 0.
    if (selectedPage_ >= pagesCount_)
      selectedPage_ = 0;
    return true;
  }
  /**
   * Each width is text width plus 25, plus CXIMAGE with an image, then at least cxTabs_. For a 40
   * pixel text with an image: 25+40+18 = 83, and the next tab starts at 83+2 = 85.
   */
  private final void calcWidths(Graphics g)
  {
    addTips(false);
    int cumcx = 0;
    fChopTabs_ = false;
    for (int i=0,count=pagesCount_; i<count; i++)
    {
      GXTab t = (GXTab)thePages_.elementAt(i);
      int cxx = 25+g.getFontMetrics().stringWidth(t.text_);
      if (t.img_ != null)
        cxx += CXIMAGE;
      cxx = Math.max(cxx,cxTabs_);
      t.cx_ = cxx;
      t.cumcx_ = cumcx;
      cumcx   += cxx+thickPage_+thickPage_;
      // On overflow every tab gets (cx-3)/pagesCount_, for example 42 for cx 300 and 7 tabs. The
      // loop stops, leaving later cx_ values stale, which chop mode does not read.
      if (cumcx > cx)
      {
        // tabs don't fit: give every tab the same width
        fChopTabs_ = true;
        cxChopTab_ = (cx-3) / pagesCount_;
        break;
      }
    }
    addTips(true);
  }
  /**
   * Unselected tabs are inset 3 pixels right and xyTabCut_+1 down and are a pixel shorter, so the
   * selected tab drawn by DrawTabExS appears raised.
   */
  private final void DrawTabEx(Graphics g,int i,boolean f3DText)
  {
    GXTab t = (GXTab)thePages_.elementAt(i);
    Color backColor = t.back_;
    Color textColor = t.front_;
    if (mousePressIndex_ == i)
    {
      backColor = G.COLOR_SELECTED;
      textColor = Color.white;
    }
    g.setFont(font_);
    int cxTab, xTab;
    if (fChopTabs_) // chop everything to same size
    {
      cxTab = cxChopTab_;
      xTab = i * cxTab;
    }
    else
    {
      xTab = t.cumcx_;
      cxTab = t.cx_;
    }
    t.chop_ = DrawTab(g,x+3+xTab,y+1+xyTabCut_,cxTab,cyTabs_-1,backColor,thickPage_,t.text_,textColor,t.enable_,false,f3DText,false, t.enable_ ? t.img_ : t.imgd_ );
  }
  /**
   * Returns early when selectedPage_ is out of range, for example with no pages. It draws 6 wider
   * and 3 taller than the plain tab, and DrawTab detects the bold font to shift its text.
   */
  final void DrawTabExS(Graphics g,int i,
                        boolean f3DText,boolean fFocus)
  {
    if (i<0 || i>=pagesCount_)
      return;
    GXTab t = (GXTab)thePages_.elementAt(i);
    Color backColor = t.back_;
    Color textColor = t.front_;
    if (mousePressIndex_ == i)
    {
      backColor = G.COLOR_SELECTED;
      textColor = Color.white;
    }
    g.setFont(fontbold_);
    int cxTab, xTab;
    if (fChopTabs_) // chop everything to same size
    {
      cxTab = cxChopTab_;
      xTab = i * cxTab;
    }
    else
    {
      xTab = t.cumcx_;
      cxTab = t.cx_;
    }
    t.chop_ = DrawTab(g,x+xTab,y+1-1,6+cxTab,cyTabs_+3,backColor,thickPage_,t.text_,textColor,t.enable_,true,f3DText,fFocus, t.enable_ ? t.img_ : t.imgd_);
  }
  private final boolean DrawTab(Graphics g,int x,int y,int cx,int cy,
                          Color c,int thick,String text,Color textColor,
                          boolean fEnabled,boolean fSelected,
                          boolean f3DText,boolean fFocus,
                          Image img)
  {
    boolean chop = false;
    Color cf = textColor;
    Color cb = null;
    FontMetrics fm = g.getFontMetrics();
		// Triangle that fills the cut top-left corner left open between the two body rectangles.
		int xx1[] = {x, x+2, x+2}; 
    int yy1[] = {y+2, y+2, y};
    g.setColor(fEnabled ? c : Color.lightGray);
    g.fillRect(x,y+2,cx,cy-2);
    g.fillRect(x+2,y,cx-2,2);
    g.fillPolygon( xx1, yy1, 3 );
    g.setColor(Color.white);
    for (int i=0; i<thick; i++)
    {
  		g.drawLine(i+x+2,i+y,x+cx-2,i+y);        // top
  		g.drawLine(i+x,i+y+2,i+x,y+cy-1);        // left
  		g.drawLine(i+x,i+y+2,i+x+2,i+y);         // left angle
    }
    // The first pass draws the right edge in a darker shade and later passes in black, giving a
    // shadow one pixel wider than the highlight.
    g.setColor(c.darker());
    for (int i=0; i<thick+1; i++)
    {
      if (i>0)
  		  g.setColor(Color.black);
      g.drawLine(i+x+cx,i+y+2,i+x+cx,y+cy-1);   // shadow (right edge)
      if (i==0)
      {
    	  g.drawLine(i+x+cx-2+1,i+y+1,i+x+cx,i+y+2);       // top right angle
      }
		}	
    if (fFocus)
    {
      g.setColor(Color.gray);
      G.drawRectDot(g,x+3,y+3,cx-6,cy-6);
    }
    String s = text;
    int cxDot = fm.stringWidth( "..." );
    int cxx  = cx;
    int cxImage = 0;
    if (img  != null)
    {
      cxx -= CXIMAGE;
      cxImage = CXIMAGE;
    }
    // Centres the text in the width left after the image. For cxx 60 and an 80 pixel text, 30 - 40
    // = -10, so the text is chopped.
    int xOffset = (cxx/2 - fm.stringWidth(s)/2);
    if (xOffset < 0) // chop text
    {
      chop = true;
      // Drops characters until half the width of the text plus "..." fits, leaving just "..." if
      // none fit.
      while ((xOffset <= 0) && (s.length()>0))
      {
        s = s.substring(0,s.length()-1);
        xOffset = (cxx/2-(fm.stringWidth(s)+cxDot)/2);
      }
      s = s + "...";
    }
    // The offset is pushed right by the image width so the text follows the image drawn at x+10.
    if (img != null)
      xOffset += CXIMAGE;
    if (img != null)
    {
      g.drawImage(img,x+10,y+3,getPanel());   // all these offsets are just to fit !!!
    }
    x += xOffset;
    if (g.getFont()==fontbold_)
      x+=3;
    // Baseline at the vertical centre plus half the ascent, roughly centring the glyphs.
    y = y+cy/2+fm.getAscent()/2;
    cf = textColor;
    // Disabled text gets a white copy at +1,+1 under COLOR_DISABLED, and 3D text gets a textColor
    // copy under white.
    if (f3DText || !fEnabled)
    {
      cb = textColor;
      cf = Color.white;
      if (!fEnabled)
      {
        cb = Color.white;
        cf = G.COLOR_DISABLED;
      }
      g.setColor(cb);
      g.drawString(s,x+1,y+1);
    }
    g.setColor(cf);
    g.drawString(s,x,y-(fSelected ? 1 : 0));
    return chop;
  }
  /**
   * Only the top cyTabs_ rows hit. In chop mode the index is xx/cxChopTab_ capped at the last tab,
   * so xx 100 with width 42 gives 2. Otherwise the first tab whose [cumcx_, cumcx_+cx_) holds xx
   * wins, and the gaps between tabs give -1.
   */
  private final int IsOverTab( int xMouse, int yMouse)
  {
    int count = pagesCount_;
    int xx  = xMouse - x;
    int yy  = yMouse - y;

    if ((yy < 0) || (yy>=cyTabs_))
      return -1;
    if (fChopTabs_)
      return Math.min(count-1,xx/cxChopTab_);
    for (int i=0; i<count; i++)
    {
      GXTab t = (GXTab)thePages_.elementAt(i);
      if ((xx>=t.cumcx_) && (xx<(t.cumcx_+t.cx_)))
        return i;
    }
    return -1;
  }
}
