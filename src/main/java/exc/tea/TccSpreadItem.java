package exc.tea;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.com.WCDate;
import exc.gx.G;
import exc.gx.GPanel;
import exc.gx.GPopMenu;
import exc.gx.GXClipItem;
import exc.gx.GXDateCell;
import exc.gx.GXItem;
import exc.pd.TccPerDiem;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * The date-by-expense grid of TccSpread. Columns are dates in ascending order followed by an empty
 * column for a new date (none while the dates are locked); rows are expense codes (TccSpreadRow,
 * a code may have several rows) followed by an empty row for a new code. Each cell (TccSpreadCell)
 * holds one row of G.data "EXP" (0 code, 2 date, 3/4 amount, 15 card key). A header line of dates,
 * a totals line and a totals column frame the cells. Row and column indexes count from the first
 * row and the first date.
 */
public class TccSpreadItem extends GXItem
{
  private static final int LW = 140, CW = 72, TW = 84, RH = 19, HH = 30, SW = 14;
  private static final int POPCAL = 51000, VISIBLE = 51001, LOCATION = 1001;

  /** Cut, copy, paste, delete allowed on the current row, in that order; null means no menu. */
  public boolean[] ccpd_ = null;
  public boolean fLocked_ = false;
  public boolean noDragDrop_ = false;
  /** Code of the cursor row, "" on the empty row. */
  public String spreadCode_ = "";

  private TccSpread sp_ = null;
  private TccExpense exp_ = null;
  private GVector cols_ = new GVector();      // GXDateCell, ascending
  private GVector rows_ = new GVector();      // TccSpreadRow
  private GVector cells_ = new GVector();     // per row a GVector of TccSpreadCell (null = empty)
  private double[] colTot_ = new double[0];
  private double[] locked_ = null;
  private String[] preset_ = new String[0];
  private boolean[] base_ = {true, true, true, true};
  private int cellIndex_;
  private int row_ = 0, col_ = 0, saveRow_ = 0, saveCol_ = 0, firstRow_ = 0, firstCol_ = 0;
  private GPopMenu menu_ = null;
  private int menuMsg_ = -1, dropMsg_ = -1;
  private GRow drag_ = null;
  private boolean dragging_ = false;

  public TccSpreadItem(TccSpread sp)
  {
    super(G.ITEM_SPREAD);
    sp_ = sp;
    setResize(3);
    // SPR_HCUR Y shows the home amount (4), otherwise the amount as spent (3).
    cellIndex_ = G.vars.getText("SPR_HCUR").equals("Y") ? 4 : 3;
  }

  public void setChild(TccExpense e)
  {
    exp_ = e;
  }

  /**
   * Preset rows come from SPR_PRESET ("code~code"). SPR_CCPD holds Y/N for cut, copy, paste,
   * delete and drag and drop; missing letters mean Y.
   */
  public void loadPreSet()
  {
    String s = G.vars.getText("SPR_PRESET");
    preset_ = s.length() > 0 ? GUtil.getTokens(s, '~') : new String[0];
    s = G.vars.getText("SPR_CCPD") + "YYYYY";
    for (int i = 0; i < 4; i++) base_[i] = s.charAt(i) == 'Y';
    ccpd_ = base_.clone();
    noDragDrop_ = s.charAt(4) != 'Y';
  }

  /** Fixes the date columns to the days held as numbers in gr (the _WEEK row). */
  public void lockDates(GRow gr)
  {
    fLocked_ = true;
    locked_ = new double[gr.count()];
    for (int i = 0; i < locked_.length; i++) addCol(locked_[i] = gr.getNumber(i));
  }

  public void addMenu(GPopMenu pm, int msg)
  {
    menu_ = pm;
    menuMsg_ = msg;
  }

  public GPopMenu getMenu()
  {
    return menu_;
  }

  public void setDrop(int msg)
  {
    dropMsg_ = msg;
  }

  // ================================ placement ================================
  public void itemAdded(GPanel p)
  {
    // The expense panel is inserted below the grid afterwards, at getOrigCY()-getCalcCY()-1.
    if (cx == 0 || cy == 0)
      setBounds(x, y, p.getOrigCX() - 2 * x, p.getOrigCY() - exp_.getCalcCY() - 1 - y - 5);
    super.itemAdded(p);
  }

  protected void layoutItem(int ncx, int ncy, int ocx, int ocy)
  {
    super.layoutItem(ncx, ncy, ocx, ocy);
    forceCellVisible();
  }

  /** Fits the grid above the expense panel. */
  public void resizeSpread()
  {
    if (exp_ != null && exp_.thePan_ != null) setBounds(x, y, exp_.right() - x, exp_.y - y - 5);
    forceCellVisible();
    repaint();
  }

  private int visCols() { return Math.max(1, (cx - LW - TW) / CW); }
  private int visRows() { return Math.max(1, (cy - HH - RH) / RH); }
  private int lastCol() { return fLocked_ ? Math.max(0, cols_.size() - 1) : cols_.size(); }

  // ================================ data ================================
  private TccSpreadRow row(int r) { return (TccSpreadRow)rows_.elementAt(r); }

  private TccSpreadCell getCell(int r, int c)
  {
    if (r < 0 || r >= cells_.size() || c < 0 || c >= cols_.size()) return null;
    return (TccSpreadCell)((GVector)cells_.elementAt(r)).elementAt(c);
  }

  private void setCell(int r, int c, TccSpreadCell cell)
  {
    ((GVector)cells_.elementAt(r)).setElementAt(cell, c);
  }

  public double getColDate(int c)
  {
    return c >= 0 && c < cols_.size() ? ((GXDateCell)cols_.elementAt(c)).getDate() : -1;
  }

  /** The expense type of code, or null. */
  public TccExp getExp(String code)
  {
    return TccBase.exp.get(code);
  }

  private int addRow(String code)
  {
    TccExp te = TccBase.exp.get(code);
    TccSpreadRow sr = new TccSpreadRow(code, te != null ? te.text_ : code, null);
    if (te != null)
    {
      sr.picture_ = te.image_;
      sr.image_ = G.getImage(te.image_);
      sr.total_ = te.total_;
    }
    GVector v = new GVector();
    v.setSize(cols_.size());
    rows_.addElement(sr);
    cells_.addElement(v);
    return rows_.size() - 1;
  }

  private void removeRow(int r)
  {
    rows_.removeElementAt(r);
    cells_.removeElementAt(r);
    if (row_ > r) row_--;
    if (saveRow_ > r) saveRow_--;
  }

  /** The column of day d, added in date order when missing; the cursor stays on its column. */
  private int addCol(double d)
  {
    d = Math.floor(d);
    int i = 0, count = cols_.size();
    while (i < count && getColDate(i) < d) i++;
    if (i < count && getColDate(i) == d) return i;
    cols_.insertElementAt(new GXDateCell(d), i);
    for (int r = cells_.size() - 1; r >= 0; r--) ((GVector)cells_.elementAt(r)).insertElementAt(null, i);
    if (col_ >= i) col_++;
    if (saveCol_ >= i) saveCol_++;
    return i;
  }

  private void removeCol(int c)
  {
    cols_.removeElementAt(c);
    for (int r = cells_.size() - 1; r >= 0; r--) ((GVector)cells_.elementAt(r)).removeElementAt(c);
    if (col_ > c) col_--;
    if (saveCol_ > c) saveCol_--;
  }

  /**
   * Puts r in the cell of its code and date: row pref when that row has the code and a free cell,
   * else the first such row, else a new row. Returns {row, column}.
   */
  private int[] place(GRow r, int pref)
  {
    String code = r.getText(0);
    int c = addCol(r.getDate(2));
    int k = freeRow(code, c);
    if (pref >= 0 && pref < rows_.size() && row(pref).code_.equals(code) && getCell(pref, c) == null) k = pref;
    if (k == -1) k = addRow(code);
    TccSpreadCell cell = new TccSpreadCell(cellIndex_);
    cell.setData(null, r);
    setCell(k, c, cell);
    return new int[] {k, c};
  }

  /** Empties the cell holding r; returns {row, column} or null. */
  private int[] unplace(GRow r)
  {
    int[] rc = find(r);
    if (rc != null) setCell(rc[0], rc[1], null);
    return rc;
  }

  /** The first row of code with no expense in column c, or -1. */
  private int freeRow(String code, int c)
  {
    for (int i = 0; i < rows_.size(); i++)
      if (row(i).code_.equals(code) && getCell(i, c) == null) return i;
    return -1;
  }

  private int[] find(GRow r)
  {
    for (int i = 0; i < rows_.size(); i++)
      for (int c = 0; c < cols_.size(); c++)
      {
        TccSpreadCell cell = getCell(i, c);
        if (cell != null && cell.data_ == r) return new int[] {i, c};
      }
    return null;
  }

  public void removeAll()
  {
    rows_.removeAllElements();
    cells_.removeAllElements();
    cols_.removeAllElements();
    row_ = col_ = saveRow_ = saveCol_ = firstRow_ = firstCol_ = 0;
    drag_ = null;
    spreadCode_ = "";
  }

  /** Preset rows, locked dates, per diem trip days, then every expense of G.data "EXP" in its cell. */
  public void loadCells()
  {
    for (int i = 0; i < preset_.length; i++) addRow(preset_[i]);
    if (locked_ != null) for (int i = 0; i < locked_.length; i++) addCol(locked_[i]);
    if (TccPerDiem.on_) TccPerDiem.insertDate(sp_, exp_);
    GRow exp = G.data.getRow("EXP");
    int count = exp.count();
    for (int i = 0; i < count; i++) place(exp.getRow(i), -1);
    clamp();
    calcTotals();
  }

  public GRow getCellData()
  {
    return getCellRow(row_, col_);
  }

  public GRow getCellRow(int row, int col)
  {
    TccSpreadCell cell = getCell(row, col);
    return cell == null ? null : cell.data_;
  }

  /** Sets ccpd_ for row: per diem protected codes cannot be cut, copied or pasted. */
  public TccSpreadRow getRowInfo(int row)
  {
    TccSpreadRow sr = row >= 0 && row < rows_.size() ? row(row) : null;
    TccExp te = sr == null ? null : TccBase.exp.get(sr.code_);
    boolean pd = te != null && te.getPDProtect();
    ccpd_ = new boolean[4];
    for (int i = 0; i < 4; i++) ccpd_[i] = base_[i] && !(pd && i < 3);
    return sr;
  }

  public int getEmptyCol()
  {
    return cols_.size();
  }

  public int getEmptyRow()
  {
    return rows_.size();
  }

  public GXDateCell getHighDate()
  {
    return cols_.size() == 0 ? null : new GXDateCell(getColDate(cols_.size() - 1));
  }

  /** Adds the day's column; returns the column before it (TccSpread highlights the one after). */
  public int addNewDateColumnEx(GXDateCell dc)
  {
    int c = addCol(dc.getDate());
    repaint();
    return c - 1;
  }

  public int colFindID(Double d)
  {
    for (int i = cols_.size() - 1; i >= 0; i--)
      if (getColDate(i) == d.doubleValue()) return i;
    return -1;
  }

  // ================================ expenses ================================
  /**
   * A new expense (fAddTrans) is appended to "EXP"; otherwise r replaces the expense of the cursor
   * cell. r then goes to the cell of its code and date and the cursor follows it.
   */
  public boolean addExpense(GRow r, boolean fAddTrans, boolean fUpdateParent)
  {
    GRow exp = G.data.getRow("EXP");
    GRow old = fAddTrans ? null : getCellData();
    int index = -1;
    if (old != null)
    {
      unplace(old);
      index = exp.find(old);
    }
    exp.setRow(index, r);
    int[] rc = place(r, row_);
    row_ = rc[0];
    col_ = rc[1];
    spreadCode_ = row(row_).code_;
    forceCellVisible();
    calcTotals();
    return true;
  }

  public void deleteExpense()
  {
    GRow gr = getCellData();
    if (gr == null) return;
    unplace(gr);
    GRow exp = G.data.getRow("EXP");
    exp.delete(exp.find(gr));
    calcTotals();
  }

  /** Removes the first expense with card key key. */
  public void deleteCardKey(String key)
  {
    for (int i = 0; i < rows_.size(); i++)
      for (int c = 0; c < cols_.size(); c++)
      {
        GRow gr = getCellRow(i, c);
        if (gr != null && gr.getText(15).equals(key))
        {
          setCell(i, c, null);
          GRow exp = G.data.getRow("EXP");
          exp.delete(exp.find(gr));
          calcTotals();
          return;
        }
      }
  }

  /**
   * Puts a copy of src (or src itself when s is "Y" and src is a live expense: a move) at the date
   * of col, preferring row.
   */
  public void pasteExpense(int row, int col, GRow src, String s)
  {
    if (src == null || col < 0 || col >= cols_.size()) return;
    GRow exp = G.data.getRow("EXP");
    boolean move = s.equals("Y") && exp.find(src) != -1;
    GRow r = move ? src : (GRow)src.copy();
    if (move) unplace(src);
    else exp.setRow(-1, r);
    double d = getColDate(col);
    r.setDate(2, d);
    if (r.field(46) instanceof GRow)
    {
      GRow sub = (GRow)r.field(46);
      for (int i = sub.count() - 1; i >= 0; i--) sub.getRow(i).setDate(2, d);
    }
    int[] rc = place(r, row);
    row_ = rc[0];
    col_ = rc[1];
    spreadCode_ = r.getText(0);
    forceCellVisible();
    calcTotals();
    loadCell();
  }

  public void clipCopy(int row, int col)
  {
    GRow gr = getCellRow(row, col);
    if (gr != null) G.clipboard.setContents(new GXClipItem((GRow)gr.copy(), gr.getText(0)), null);
  }

  /** Copies the expense (card expenses excepted) and deletes it through the expense panel. */
  public void clipCut(int row, int col)
  {
    GRow gr = getCellRow(row, col);
    if (gr == null) return;
    setCursor(row, col);
    if (!exp_.isCard(gr)) clipCopy(row, col);
    if (exp_.isStarted()) exp_.onChange(23000, null, null, null);
    else deleteExpense();
  }

  /** Adds (or reuses a free) row for te and puts the cursor on it. */
  public void addExpRow(TccExp te)
  {
    if (te == null) return;
    int k = freeRow(te.code_, col_);
    row_ = k == -1 ? addRow(te.code_) : k;
    spreadCode_ = te.code_;
    if (col_ < cols_.size() && exp_.isStarted()) exp_.setDate(getColDate(col_));
    forceCellVisible();
    repaint();
  }

  /**
   * Packs the expenses of each code into its first rows, drops empty rows (a preset code keeps one)
   * and, unless the dates are locked or per diem owns them, empty date columns.
   */
  public void compressGrid()
  {
    for (int c = 0; c < cols_.size(); c++)
      for (int r = 0; r < rows_.size(); r++)
      {
        if (getCell(r, c) != null) continue;
        String code = row(r).code_;
        for (int k = r + 1; k < rows_.size(); k++)
        {
          TccSpreadCell cell = getCell(k, c);
          if (cell != null && row(k).code_.equals(code))
          {
            setCell(r, c, cell);
            setCell(k, c, null);
            if (row_ == k && col_ == c) row_ = r;
            break;
          }
        }
      }
    for (int r = rows_.size() - 1; r >= 0; r--)
    {
      if (!rowEmpty(r)) continue;
      String code = row(r).code_;
      boolean keep = false;
      for (int i = 0; i < preset_.length; i++) keep |= preset_[i].equals(code);
      for (int i = 0; i < r && keep; i++) keep = !row(i).code_.equals(code);
      if (!keep) removeRow(r);
    }
    if (!fLocked_ && !TccPerDiem.on_)
    {
      for (int c = cols_.size() - 1; c >= 0; c--)
      {
        boolean empty = true;
        for (int r = 0; r < rows_.size() && empty; r++) empty = getCell(r, c) == null;
        if (empty) removeCol(c);
      }
    }
    clamp();
    forceCellVisible();
    calcTotals();
  }

  private boolean rowEmpty(int r)
  {
    for (int c = 0; c < cols_.size(); c++) if (getCell(r, c) != null) return false;
    return true;
  }

  public void calcTotals()
  {
    colTot_ = new double[cols_.size()];
    for (int r = 0; r < rows_.size(); r++)
    {
      TccSpreadRow sr = row(r);
      sr.dTotal = 0;
      for (int c = 0; c < cols_.size(); c++)
      {
        TccSpreadCell cell = getCell(r, c);
        if (cell == null) continue;
        double d = cell.getNumber(cellIndex_);
        sr.dTotal += d;
        if (sr.total_) colTot_[c] += d;
      }
    }
    repaint();
  }

  // ================================ cursor ================================
  private void clamp()
  {
    row_ = Math.max(0, Math.min(row_, rows_.size()));
    col_ = Math.max(0, Math.min(col_, lastCol()));
    spreadCode_ = row_ < rows_.size() ? row(row_).code_ : "";
  }

  /** Moves the cursor to row,col and shows that cell in the expense panel; -1,-1 (a cleared panel) leaves no cell current. */
  public void setCursor(int row, int col)
  {
    row_ = row;
    col_ = col;
    if (row < 0 || col < 0)
    {
      spreadCode_ = "";
      repaint();
      return;
    }
    clamp();
    forceCellVisible();
    loadCell();
    repaint();
  }

  /** The cursor cell to the expense panel: its expense, or a new one for its code and date. */
  private void loadCell()
  {
    if (exp_ == null) return;
    GRow gr = getCellData();
    if (gr != null)
    {
      if (exp_.isStarted()) exp_.setCellData(gr, null, null, 0, true);
      else exp_.stackExpense(gr);
    }
    else if (exp_.isStarted() && col_ < cols_.size())
    {
      if (row_ < rows_.size()) exp_.setCellData(null, row(row_).code_, row(row_).text_, getColDate(col_), true);
      else exp_.setDate(getColDate(col_));
    }
  }

  public void positionData(GRow r)
  {
    positionData(r, false);
  }

  /** Moves the cursor to the cell of r, and with fLoad shows it in the expense panel. */
  public void positionData(GRow r, boolean fLoad)
  {
    int[] rc = r == null ? null : find(r);
    if (rc == null) return;
    row_ = rc[0];
    col_ = rc[1];
    clamp();
    forceCellVisible();
    if (fLoad) loadCell();
    repaint();
  }

  /** Moves to a row of code, one free in the cursor column if any; with fEmptyOnly only from an empty cell. */
  public void positionRow(String code, boolean fEmptyOnly)
  {
    if (fEmptyOnly && getCellData() != null) return;
    int k = freeRow(code, col_);
    for (int i = 0; i < rows_.size() && k == -1; i++)
      if (row(i).code_.equals(code)) k = i;
    if (k == -1) k = addRow(code);
    hiliteRow(k);
  }

  public void positionCol(double date)
  {
    for (int i = cols_.size() - 1; i >= 0; i--)
      if (getColDate(i) == Math.floor(date)) hiliteCol(i);
  }

  public void hiliteRow(int r)
  {
    row_ = r;
    clamp();
    forceCellVisible();
    repaint();
  }

  public void hiliteCol(int c)
  {
    col_ = c;
    clamp();
    forceCellVisible();
    repaint();
  }

  public void saveRowColPosition()
  {
    saveRow_ = row_;
    saveCol_ = col_;
  }

  public void restoreRowColPosition()
  {
    row_ = saveRow_;
    col_ = saveCol_;
    clamp();
    forceCellVisible();
    repaint();
  }

  public void forceCellVisible()
  {
    int vc = visCols(), vr = visRows();
    if (col_ < firstCol_) firstCol_ = col_;
    if (col_ >= firstCol_ + vc) firstCol_ = col_ - vc + 1;
    if (row_ < firstRow_) firstRow_ = row_;
    if (row_ >= firstRow_ + vr) firstRow_ = row_ - vr + 1;
    firstCol_ = Math.max(0, Math.min(firstCol_, lastCol()));
    firstRow_ = Math.max(0, Math.min(firstRow_, rows_.size()));
  }

  /** The label cell of the empty row, where the expense combo is shown. */
  public Rectangle getListRect()
  {
    int r = rows_.size(), vr = visRows();
    if (r < firstRow_ || r >= firstRow_ + vr) firstRow_ = Math.max(0, r - vr + 1);
    return new Rectangle(x, y + HH + (r - firstRow_) * RH, LW, RH);
  }

  /** Column under canvas x (the empty column included), or -1. */
  public int getColFromXLog(int px)
  {
    if (px < x + LW || px >= x + LW + visCols() * CW) return -1;
    int c = firstCol_ + (px - x - LW) / CW;
    return c > lastCol() || (fLocked_ && c >= cols_.size()) ? -1 : c;
  }

  /** Row under canvas y (the empty row included), or -1. */
  public int getRowFromYLog(int py)
  {
    if (py < y + HH || py >= y + HH + visRows() * RH) return -1;
    int r = firstRow_ + (py - y - HH) / RH;
    return r > rows_.size() ? -1 : r;
  }

  /** Per diem location of the date column under p, asked from the panel (message 1001). */
  public String getTipText(Point p)
  {
    int c = p == null ? -1 : getColFromXLog(p.x);
    if (c < 0 || c >= cols_.size() || p.y < y || p.y >= y + cy) return null;
    String[] sa = new String[1];
    thePan_.onChange(LOCATION, sa, Integer.valueOf(c), null);
    return sa[0];
  }

  // ================================ events ================================
  public boolean handleMouseEvent(Object from, MouseEvent e)
  {
    if (!isVisible()) return false;
    int ex = e.getX(), ey = e.getY();
    int c = getColFromXLog(ex), r = getRowFromYLog(ey);
    if (e.getID() == MouseEvent.MOUSE_PRESSED)
    {
      thePan_.onChange(TccSpread.LOG, null, null, null);
      drag_ = null;
      dragging_ = false;
      if (scroll(ex, ey)) return true;
      if (e.getButton() == MouseEvent.BUTTON3 && menu_ != null)
      {
        menu_.removeAll();
        thePan_.onChange(menuMsg_, null, null, new Point(ex, ey));
        if (menu_.getItemCount() > 0)
        {
          if (menu_.getParent() == null) getPanel().add(menu_);
          menu_.show(getPanel(), ex, ey);
        }
        return true;
      }
      // The label of the empty row opens the expense combo too.
      if (c == -1 && r == rows_.size() && ex < x + LW) thePan_.onChange(VISIBLE, null, null, null);
      if (c == -1) return true;
      if (r == -1)
      {
        // A date heading asks for that day's per diem location; the empty one for new dates.
        if (ey >= y + HH) return true;
        if (c >= cols_.size()) thePan_.onChange(POPCAL, null, null, null);
        else if (TccPerDiem.on_) thePan_.onChange(POPCAL, String.valueOf(getColDate(c)), null, null);
        return true;
      }
      if (c >= cols_.size())
      {
        hiliteRow(r);
        thePan_.onChange(POPCAL, null, null, null);
        return true;
      }
      if (r >= rows_.size())
      {
        hiliteCol(c);
        thePan_.onChange(VISIBLE, null, null, null);
        return true;
      }
      setCursor(r, c);
      GRow gr = getCellData();
      if (gr != null && !noDragDrop_ && !isFrozen() && !exp_.isCard(gr)) drag_ = gr;
      return true;
    }
    if (e.getID() == MouseEvent.MOUSE_RELEASED)
    {
      GRow gr = drag_;
      boolean b = dragging_;
      drag_ = null;
      dragging_ = false;
      if (gr != null && b && c != -1 && r != -1 && dropMsg_ != -1 && getCellRow(r, c) != gr)
      {
        GVector v = new GVector();
        v.addElement(new Point(c, r));
        v.addElement(gr);
        thePan_.onChange(dropMsg_, "Y", "", v);
      }
      return true;
    }
    return false;
  }

  public boolean handleMouseDragged(MouseEvent e)
  {
    if (drag_ == null) return false;
    dragging_ = true;
    return true;
  }

  /** The arrows in the corner cells scroll by one column or row. */
  private boolean scroll(int ex, int ey)
  {
    boolean top = ey >= y && ey < y + HH, bot = ey >= y + HH + visRows() * RH && ey < y + cy;
    if ((!top && !bot) || ex < x || ex >= x + LW) return false;
    int d = ex < x + SW + 2 ? -1 : (ex >= x + LW - SW - 2 ? 1 : 0);
    if (d == 0) return false;
    if (top) firstCol_ = Math.max(0, Math.min(firstCol_ + d, lastCol()));
    else firstRow_ = Math.max(0, Math.min(firstRow_ + d, rows_.size()));
    repaint();
    return true;
  }

  /** Arrows move the cursor; Enter on the empty row or column asks for a code or dates. */
  public boolean handleKeyEvent(KeyEvent e)
  {
    if (e.getID() != KeyEvent.KEY_PRESSED) return true;
    switch (e.getKeyCode())
    {
      case KeyEvent.VK_UP:
        if (row_ > 0) setCursor(row_ - 1, col_);
        return false;
      case KeyEvent.VK_DOWN:
        if (row_ < rows_.size()) setCursor(row_ + 1, col_);
        return false;
      case KeyEvent.VK_LEFT:
        if (col_ > 0) setCursor(row_, col_ - 1);
        return false;
      case KeyEvent.VK_RIGHT:
        if (col_ < lastCol()) setCursor(row_, col_ + 1);
        return false;
      case KeyEvent.VK_ENTER:
        if (row_ >= rows_.size()) thePan_.onChange(VISIBLE, null, null, null);
        else if (col_ >= cols_.size()) thePan_.onChange(POPCAL, null, null, null);
        else return true;
        return false;
    }
    return true;
  }

  // ================================ drawing ================================
  private static String fit(FontMetrics fm, String s, int w)
  {
    while (s.length() > 0 && fm.stringWidth(s) > w) s = s.substring(0, s.length() - 1);
    return s;
  }

  /** Text in a box: align 0 left, 1 right, 2 centred. */
  private static void text(Graphics g, FontMetrics fm, String s, int bx, int by, int bw, int bh, int align)
  {
    s = fit(fm, s, bw - 4);
    int tx = align == 0 ? bx + 2 : (align == 1 ? bx + bw - 2 - fm.stringWidth(s) : bx + (bw - fm.stringWidth(s)) / 2);
    g.drawString(s, tx, by + (bh + fm.getAscent() - fm.getDescent()) / 2);
  }

  public void drawIt(Graphics g, boolean fFocus)
  {
    if (!isVisible()) return;
    g.setFont(font_);
    FontMetrics fm = g.getFontMetrics();
    int vc = visCols(), vr = visRows(), nc = cols_.size() + (fLocked_ ? 0 : 1), nr = rows_.size() + 1;
    int tx = x + cx - TW, by = y + HH + vr * RH;
    Color band = G.COLOR_PANEL_BACKGROUND.darker();
    g.setColor(Color.white);
    g.fillRect(x, y, cx, cy);
    g.setColor(band);
    g.fillRect(x, y, cx, HH);
    g.fillRect(x, y, LW, cy);
    g.fillRect(x, by, cx, cy - (by - y));
    g.fillRect(tx, y, TW, cy);
    g.setColor(Color.black);
    if (firstCol_ > 0) text(g, fm, "<", x, y, SW, HH, 2);
    if (firstCol_ + vc < nc) text(g, fm, ">", x + LW - SW, y, SW, HH, 2);
    if (firstRow_ > 0) text(g, fm, "^", x, by, SW, RH, 2);
    if (firstRow_ + vr < nr) text(g, fm, "v", x + LW - SW, by, SW, RH, 2);
    String tot = G.gs("RP1");
    text(g, fm, tot, tx, y, TW, HH, 2);
    text(g, fm, tot, x + SW, by, LW - 2 * SW, RH, 2);
    String[] days = G.getDays();
    double grand = 0;
    for (int c = 0; c < colTot_.length; c++) grand += colTot_[c];
    text(g, fm, G.format(grand), tx, by, TW, RH, 1);
    // headings and column totals
    for (int i = 0; i < vc && firstCol_ + i < nc; i++)
    {
      int c = firstCol_ + i, cxp = x + LW + i * CW;
      if (c == col_)
      {
        g.setColor(G.COLOR_PANEL_BACKGROUND);
        g.fillRect(cxp, y, CW, HH);
      }
      g.setColor(Color.black);
      if (c < cols_.size())
      {
        double d = getColDate(c);
        text(g, fm, days[WCDate.getWeekDay(d)], cxp, y, CW, HH / 2, 2);
        text(g, fm, WCDate.getMDY(d), cxp, y + HH / 2, CW, HH / 2, 2);
        text(g, fm, G.format(c < colTot_.length ? colTot_[c] : 0), cxp, by, CW, RH, 1);
      }
      else text(g, fm, "+", cxp, y, CW, HH, 2);
    }
    // rows
    for (int j = 0; j < vr && firstRow_ + j < nr; j++)
    {
      int r = firstRow_ + j, ry = y + HH + j * RH;
      TccSpreadRow sr = r < rows_.size() ? row(r) : null;
      if (r == row_)
      {
        g.setColor(G.COLOR_PANEL_BACKGROUND);
        g.fillRect(x, ry, LW, RH);
      }
      g.setColor(Color.black);
      int lx = x;
      if (sr != null && sr.image_ != null)
      {
        g.drawImage(sr.image_, x + 2, ry + 1, 16, 16, null);
        lx += 18;
      }
      text(g, fm, sr == null ? "+" : sr.text_, lx, ry, LW - (lx - x), RH, sr == null ? 2 : 0);
      if (sr != null) text(g, fm, G.format(sr.dTotal), tx, ry, TW, RH, 1);
      for (int i = 0; i < vc && firstCol_ + i < nc; i++)
      {
        int c = firstCol_ + i, cxp = x + LW + i * CW;
        if (r == row_ && c == col_)
        {
          g.setColor(new Color(255, 255, 204));
          g.fillRect(cxp, ry, CW, RH);
        }
        TccSpreadCell cell = getCell(r, c);
        if (cell != null)
        {
          g.setColor(exp_ != null && exp_.isCard(cell.data_) ? Color.blue : Color.black);
          text(g, fm, cell.getText(), cxp, ry, CW, RH, 1);
        }
      }
    }
    // grid
    g.setColor(Color.gray);
    for (int j = 0; j <= vr; j++) g.drawLine(x, y + HH + j * RH, x + cx - 1, y + HH + j * RH);
    for (int i = 0; i <= vc; i++) g.drawLine(x + LW + i * CW, y, x + LW + i * CW, y + cy - 1);
    g.drawLine(tx, y, tx, y + cy - 1);
    if (col_ - firstCol_ >= 0 && col_ - firstCol_ < vc && row_ - firstRow_ >= 0 && row_ - firstRow_ < vr)
    {
      g.setColor(fFocus ? Color.black : Color.gray);
      g.drawRect(x + LW + (col_ - firstCol_) * CW, y + HH + (row_ - firstRow_) * RH, CW, RH);
    }
    g.setColor(Color.black);
    g.drawRect(x, y, cx - 1, cy - 1);
  }
}
