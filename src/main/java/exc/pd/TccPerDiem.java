package exc.pd;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.com.WCDate;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GDate;
import exc.gx.GNumber;
import exc.gx.GPanel;
import exc.gx.GXDateCell;
import exc.gx.GXItem;
import exc.tea.TccBase;
import exc.tea.TccCity;
import exc.tea.TccExp;
import exc.tea.TccExpense;
import exc.tea.TccSpread;

/**
 * Per diem of the expense report. The user enters trips (location, start and end date and hour)
 * in a location panel; they are kept in G.data "PDLOC" rows [0 key "n~start day~end day",
 * 1 location, 2 start, 3 end]. For each day of a trip and each expense code mapped in PDTYPE
 * ("x~expense^pd~...") an expense is written with the TEAPD rate of TccBase.pd, stamped with the
 * trip (53 start day, 66 start hour, 54 end day, 67 end hour, 73 key). Amounts above the rate are
 * the excess listed in the summary.
 */
public class TccPerDiem
{
  public static boolean on_ = false;
  private static double stack_ = -1;
  private static TccSpread sp_ = null;
  private static TccExpense e_ = null;
  private static GVector excess_ = new GVector();

  public static void init()
  {
    stack_ = -1;
    excess_.removeAllElements();
    set(TccBase.getPerDiem());
  }

  /** Per diem is on when the report asks for it and PDTYPE configures it. */
  public static void set(boolean v)
  {
    on_ = v && G.vars.getText("PDTYPE").length() > 0;
  }

  /** Expense codes mapped to a per diem code by PDTYPE. */
  private static String[] codes()
  {
    String[] sa = GUtil.getTokens(G.vars.getText("PDTYPE"), '~');
    String[] codes = new String[Math.max(0, sa.length - 1)];
    for (int i = 1; i < sa.length; i++) codes[i - 1] = GUtil.getTokens(sa[i], '^')[0];
    return codes;
  }

  private static boolean isPD(String code)
  {
    String[] codes = codes();
    for (int i = 0; i < codes.length; i++) if (codes[i].equals(code)) return true;
    return false;
  }

  private static GRow trips()
  {
    GRow gr = G.data.getRow("PDLOC");
    gr.setRowType(false, true, false);
    return gr;
  }

  private static GRow tripOf(double day)
  {
    GRow trips = trips();
    day = Math.floor(day);
    for (int i = 0; i < trips.count(); i++)
    {
      GRow t = trips.getRow(i);
      if (day >= Math.floor(t.getDate(2)) && day <= Math.floor(t.getDate(3))) return t;
    }
    return null;
  }

  private static String text(String code)
  {
    TccExp te = sp_ == null ? null : sp_.theSpread.getExp(code);
    return te == null ? code : te.text_;
  }

  /** Receipts are not asked for per diem codes. */
  public static boolean updateRec(String code)
  {
    return !on_ || !isPD(code);
  }

  /** The first day of the last trip entered, or -1. */
  public static double getStack()
  {
    return stack_;
  }

  /** Adds a date column for every trip day. */
  public static void insertDate(TccSpread sp, TccExpense e)
  {
    sp_ = sp;
    e_ = e;
    GRow trips = trips();
    for (int i = 0; i < trips.count(); i++)
    {
      GRow t = trips.getRow(i);
      for (double d = Math.floor(t.getDate(2)); d <= Math.floor(t.getDate(3)); d++)
        sp.theSpread.addNewDateColumnEx(new GXDateCell(d));
    }
  }

  /** Location of the trip holding the date of spread column col, or null. */
  public static String getLocation(Integer col)
  {
    if (sp_ == null) return null;
    GRow t = tripOf(sp_.theSpread.getColDate(col.intValue()));
    return t == null ? null : t.getText(1);
  }

  /** True when there is no trip yet or an expense lies outside every trip. */
  public static boolean checkNewDates()
  {
    if (trips().count() == 0) return true;
    GRow exp = G.data.getRow("EXP");
    for (int i = 0; i < exp.count(); i++)
      if (tripOf(exp.getRow(i).getDate(2)) == null) return true;
    return false;
  }

  /** Trips must have a location and must not overlap; per diem expenses must lie in a trip. */
  public static String[] checkLocations()
  {
    String title = G.gs("SPD");
    GRow trips = trips();
    for (int i = 0; i < trips.count(); i++)
    {
      GRow t = trips.getRow(i);
      if (t.isBlank(1)) return new String[] {title, G.gs_q("PD2", "A per diem trip has no location.")};
      for (int k = i + 1; k < trips.count(); k++)
      {
        GRow o = trips.getRow(k);
        if (Math.floor(o.getDate(2)) <= Math.floor(t.getDate(3)) && Math.floor(o.getDate(3)) >= Math.floor(t.getDate(2)))
          return new String[] {title, G.gs_q("PD1", "Per diem trips overlap.")};
      }
    }
    GRow exp = G.data.getRow("EXP");
    for (int i = 0; i < exp.count(); i++)
    {
      GRow gr = exp.getRow(i);
      if (isPD(gr.getText(0)) && tripOf(gr.getDate(2)) == null)
        return new String[] {title, G.gs_q("PD3", "Per diem expense outside a trip:") + " " + WCDate.getMDY(gr.getDate(2))};
    }
    return null;
  }

  /** A generated per diem expense of a protected code goes only with its trip. */
  public static String checkDelete(GRow dr)
  {
    if (!on_ || sp_ == null || dr.getText(73).length() == 0) return null;
    TccExp te = sp_.theSpread.getExp(dr.getText(0));
    if (te != null && te.getPDProtect()) return G.gs_q("PD4", "Per diem expenses change with their trip.");
    return null;
  }

  /** The daily rates of code for trip t, or null when TEAPD has none. */
  private static GRow rates(GRow t, String code)
  {
    GRow dr = new GRow();
    dr.setText(0, code);
    dr.setText(30, t.getText(1));
    return TccBase.pd.getPerDiem(e_, dr, new WCDate(t.getDate(2)), new WCDate(t.getDate(3)));
  }

  /**
   * Collects, per trip day and per diem code, the amount claimed above the home rate. The error is
   * a trip whose location has no rate while it holds per diem expenses.
   */
  public static String calcExcess()
  {
    excess_.removeAllElements();
    if (e_ == null || !e_.isStarted()) return null;
    GRow trips = trips(), exp = G.data.getRow("EXP");
    String[] codes = codes();
    for (int i = 0; i < trips.count(); i++)
    {
      GRow t = trips.getRow(i);
      for (int k = 0; k < codes.length; k++)
      {
        GRow used = exp.findRows(0, codes[k]);
        GRow pd = rates(t, codes[k]);
        if (pd == null)
        {
          for (int j = 0; j < used.count(); j++)
            if (tripOf(used.getRow(j).getDate(2)) == t)
              return G.gs_q("PD5", "No per diem rate for") + " " + t.getText(1);
          continue;
        }
        GRow days = pd.getRow(0);
        for (int d = 0; d < days.count(); d++)
        {
          double day = Math.floor(days.getRow(d).getDate(0)), claimed = 0;
          for (int j = 0; j < used.count(); j++)
            if (Math.floor(used.getRow(j).getDate(2)) == day) claimed += used.getRow(j).getNumber(4);
          double over = GUtil.round(claimed - days.getRow(d).getNumber(2), 2);
          if (over > 0) excess_.addElement(new Object[] {Double.valueOf(day), text(codes[k]), Double.valueOf(over)});
        }
      }
    }
    return null;
  }

  /** Adds the excess lines "date^expense^amount" to the summary's list and their sum to tots[0]. */
  public static void addExcess(GVector v, double[] tots)
  {
    calcExcess();
    int dec = G.exr.getPCurrency().getDecimal();
    for (int i = 0; i < excess_.size(); i++)
    {
      Object[] oa = (Object[])excess_.elementAt(i);
      double d = ((Double)oa[2]).doubleValue();
      tots[0] += d;
      v.addElement(WCDate.getMDY(((Double)oa[0]).doubleValue()) + "^" + oa[1] + "^" + GUtil.format(d, dec));
    }
  }

  /**
   * The location panel for the trip holding dateCol (a day number as text), or a new trip. On OK
   * the trip is stored, its days become date columns and its per diem expenses are rewritten.
   */
  public static void pop(String dateCol, TccSpread sp, TccExpense e)
  {
    sp_ = sp;
    e_ = e;
    // The rates read the expense panel's city field, so the view is set up first.
    if (!e.isStarted()) sp.refresh();
    GRow trips = trips();
    GRow t = dateCol != null && dateCol.length() > 0 ? tripOf(GUtil.str2num(dateCol)) : null;
    double start;
    if (t != null) start = t.getDate(2);
    else
    {
      // A new trip starts at the first expense outside every trip, else the day after the last trip.
      start = 0;
      GRow exp = G.data.getRow("EXP");
      for (int i = 0; i < exp.count(); i++)
      {
        double d = Math.floor(exp.getRow(i).getDate(2));
        if (tripOf(d) == null && (start == 0 || d < start)) start = d;
      }
      if (start == 0) for (int i = 0; i < trips.count(); i++) start = Math.max(start, Math.floor(trips.getRow(i).getDate(3)) + 1);
      if (start == 0) start = G.today();
    }
    Loc p = new Loc(t, start);
    sp.onChange(801, null, null, p);
    if (!p.ok_)
    {
      sp.refresh();
      return;
    }
    String oldKey = "";
    int n = trips.count() + 1;
    if (t == null)
    {
      t = new GRow();
      trips.addRow(t);
    }
    else
    {
      oldKey = t.getText(0);
      n = GUtil.str2int(GUtil.getTokens(oldKey, '~')[0]);
    }
    p.store(t);
    t.setText(0, n + "~" + (long)Math.floor(t.getDate(2)) + "~" + (long)Math.floor(t.getDate(3)));
    GRow exp = G.data.getRow("EXP");
    for (int i = exp.count() - 1; i >= 0; i--)
      if (oldKey.length() > 0 && exp.getRow(i).getText(73).equals(oldKey)) exp.delete(i);
    generate(t);
    stack_ = Math.floor(t.getDate(2));
    sp.refresh();
  }

  /** One reimbursable cash expense per trip day and per diem code, at the TEAPD rate. */
  private static void generate(GRow t)
  {
    GRow exp = G.data.getRow("EXP");
    String[] codes = codes();
    GRow rm = G.getList("SYS_REIM").findRow(0, "REIM");
    String reim = rm == null ? "" : rm.getText(1);
    double s = t.getDate(2), f = t.getDate(3);
    for (int k = 0; k < codes.length; k++)
    {
      // shown on the panel, the expense has its city field take the location as the rates read it
      e_.setCellData(null, codes[k], text(codes[k]), Math.floor(s), true);
      GRow pd = rates(t, codes[k]);
      if (pd == null) continue;
      GRow days = pd.getRow(0);
      for (int d = 0; d < days.count(); d++)
      {
        GRow day = days.getRow(d);
        GRow r = new GRow();
        r.setText(0, codes[k]);
        r.setText(1, text(codes[k]));
        r.setDate(2, Math.floor(day.getDate(0)));
        r.setNumber(3, day.getNumber(1));
        r.setNumber(4, day.getNumber(2));
        r.setText(12, reim);
        r.setText(13, "REIM");
        r.setText(25, pd.getText(1));
        r.setNumber(27, pd.getNumber(4));
        r.setText(30, t.getText(1));
        r.setDate(53, Math.floor(s));
        r.setNumber(66, new WCDate(s).getHH());
        r.setDate(54, Math.floor(f));
        r.setNumber(67, new WCDate(f).getHH());
        r.setText(73, t.getText(0));
        exp.addRow(r);
      }
    }
  }

  /**
   * The per diem location panel: location, start day and hour, end day and hour.
   */
  static class Loc extends GPanel
  {
    private GRow data_ = new GRow();
    private TccCity fLoc = null;
    private GDate fStart = null, fEnd = null;
    private GNumber fSH = null, fEH = null;
    boolean ok_ = false;

    Loc(GRow t, double start)
    {
      super(false);
      setSize(400, 130);
      data_.setText(0, t == null ? "" : t.getText(1));
      data_.setDate(1, Math.floor(t == null ? start : t.getDate(2)));
      data_.setNumber(2, t == null ? 0 : new WCDate(t.getDate(2)).getHH());
      data_.setDate(3, Math.floor(t == null ? start : t.getDate(3)));
      data_.setNumber(4, t == null ? 0 : new WCDate(t.getDate(3)).getHH());
    }

    public void onStart()
    {
      setTitle(G.gs("SPD"));
      int x = 110, y = 8;
      fLoc = new TccCity(data_.defineText(0));
      fLoc.setLabelc(G.gs_q("PDL", "Location"));
      fLoc.setEntry(true);
      fLoc.setRows(20);
      GRow gr = G.getList("LOC");
      for (int i = 0; i < gr.count(); i++) fLoc.add(gr.getRow(i).getText(1));
      fLoc.setProtectPanel(false);
      add(x, y, 270, 19, fLoc);
      fStart = new GDate(data_.defineDate(1));
      fStart.setLabelc(G.gs_q("PDS", "From"));
      fStart.setProtectPanel(false);
      add(x, y += 24, 100, 19, fStart);
      fSH = new GNumber(data_.defineNumber(2));
      fSH.setDecimal(0);
      fSH.setProtectPanel(false);
      add(x + 110, y, 40, 19, fSH);
      fEnd = new GDate(data_.defineDate(3));
      fEnd.setLabelc(G.gs_q("PDE", "To"));
      fEnd.setProtectPanel(false);
      add(x, y += 24, 100, 19, fEnd);
      fEH = new GNumber(data_.defineNumber(4));
      fEH.setDecimal(0);
      fEH.setProtectPanel(false);
      add(x + 110, y, 40, 19, fEH);

      GButtonGroup bg = new GButtonGroup();
      add(bg);
      GButton but = new GButton(OK);
      but.setMessage(100);
      but.setObject(but);
      add(x, cy - 24, 60, 20, but);
      bg.add(but);
      bg.setDefault(but);
      GButton but1 = new GButton(CANCEL);
      but1.setMessage(100);
      but1.setObject(but1);
      add(but.right() + 15, cy - 24, 60, 20, but1);
      bg.add(but1);
    }

    public boolean onOpen()
    {
      setCursor(fLoc);
      return true;
    }

    /** Start and end as date plus hour. */
    private double when(int day, int hour)
    {
      return data_.getDate(day) + data_.getNumber(hour) / 24.0;
    }

    void store(GRow t)
    {
      t.setText(1, data_.getText(0));
      t.setDate(2, when(1, 2));
      t.setDate(3, when(3, 4));
    }

    public boolean onChange(int msg, Object o1, Object o2, Object o3)
    {
      if (msg == 100)
      {
        String s = ((GXItem)o3).getText();
        if (s.equals(OK))
        {
          if (fLoc.isBlank()) return error(fLoc, REQUIRED);
          if (data_.getDate(1) == 0) return error(fStart, REQUIRED);
          if (data_.getNumber(2) < 0 || data_.getNumber(2) > 23) return error(fSH, REQUIRED);
          if (data_.getNumber(4) < 0 || data_.getNumber(4) > 23) return error(fEH, REQUIRED);
          if (data_.getDate(3) == 0 || when(3, 4) < when(1, 2)) return error(fEnd, REQUIRED);
          ok_ = true;
        }
        close(s);
      }
      return true;
    }
  }
}
