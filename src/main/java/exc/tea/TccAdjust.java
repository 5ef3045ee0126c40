package exc.tea;

import exc.com.GRow;
import exc.com.GUtil;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GList;
import exc.gx.GNumber;
import exc.gx.GPanel;
import exc.gx.GText;

import java.awt.Color;

/**
 * Card payment adjustment of the summary: for each CRD row [0 card number, 1 balance, 2 moved
 * credit, 4 charged, 5 used] the user sets the extra amount paid to the card (column 2), taken
 * from the amount due. With setLower(true) an amount may also lower the payment, down to the
 * charged amount.
 */
public class TccAdjust extends GPanel
{
  private boolean lower_ = false;
  private GList lst1 = null;
  private GNumber fAdj = null;
  private GText fAvail = null;
  private GRow adj_ = new GRow();
  private GRow work_ = null;
  private double avail_ = 0;
  private int dec_ = 2;

  public TccAdjust()
  {
    setSize(480, 200);
  }

  public void setLower(boolean b)
  {
    lower_ = b;
  }

  public void onStart()
  {
    dec_ = G.exr.getPCurrency().getDecimal();
    lst1 = new GList();
    lst1.setBorder(Color.black);
    lst1.setMessage(800);
    lst1.addColumn(150, G.gs("CRD"));
    lst1.addColumn(95, G.gs_q("CHG", "Charged"), 3);
    lst1.addColumn(95, G.gs_q("PAD", "Paid"), 3);
    lst1.addColumn(95, G.gs_q("ADJ", "Adjustment"), 3);
    add(5, 5, cx - 10, 110, lst1);
    fAdj = new GNumber(adj_.defineNumber(0));
    fAdj.setDecimal(dec_);
    fAdj.setLabelc(G.gs_q("ADJ", "Adjustment"));
    fAdj.setMessage(810);
    fAdj.setProtectPanel(false);
    add(100, lst1.bottom() + 8, 100, 19, fAdj);
    fAvail = new GText();
    add(fAdj.right() + 15, lst1.bottom() + 8, cx - fAdj.right() - 20, 19, fAvail);

    GButtonGroup bg = new GButtonGroup();
    add(bg);
    GButton but = new GButton(OK);
    but.setMessage(100);
    add(5, cy - 24, 60, 20, but);
    bg.add(but);
    bg.setDefault(but);
    GButton but1 = new GButton(CANCEL);
    but1.setMessage(200);
    add(but.right() + 15, cy - 24, 60, 20, but1);
    bg.add(but1);
  }

  public boolean onOpen()
  {
    // The amount free for card payments is the due amount plus the summary's extra amount, with
    // the adjustments already made put back.
    TeaSum ts = (TeaSum)G.createObject("exc.tea.TeaSum");
    double[] da = new double[1];
    ts.onChange(1001, da, null, null);
    work_ = (GRow)G.data.getRow("CRD").copy();
    avail_ = ts.getDue() + da[0] + sum(work_);
    load();
    lst1.select(0);
    showSel();
    setCursor(fAdj);
    return true;
  }

  private double sum(GRow crd)
  {
    double d = 0;
    for (int i = crd.count() - 1; i >= 0; i--)
      d += crd.getRow(i).getNumber(2);
    return d;
  }

  private String[] formatLine(GRow gr)
  {
    return new String[] {gr.getText(0), G.formatC(gr.getNumber(4)), G.formatC(gr.getNumber(1)),
      G.formatC(gr.getNumber(2))};
  }

  private void load()
  {
    lst1.removeAll();
    int count = work_.count();
    for (int i = 0; i < count; i++)
      lst1.add(formatLine(work_.getRow(i)), work_.getRow(i));
  }

  private void showSel()
  {
    Object o = lst1.getSelectedObject();
    fAdj.setNumber(o instanceof GRow ? ((GRow)o).getNumber(2) : 0);
    fAdj.setProtect(!(o instanceof GRow));
    fAvail.setText(G.gs_q("AVL", "Available") + " " + G.formatC(GUtil.round(avail_ - sum(work_), dec_)));
  }

  /** Takes the entered amount into the selected card row; false (with the error shown) if not allowed. */
  private boolean apply()
  {
    Object o = lst1.getSelectedObject();
    if (!(o instanceof GRow)) return true;
    GRow gr = (GRow)o;
    double d = GUtil.round(fAdj.getNumber(), dec_);
    if (d < 0 && (!lower_ || -d > gr.getNumber(4)))
      return error(fAdj, G.gs_q("ADE", "Amount not allowed"));
    double rest = avail_ - sum(work_) + gr.getNumber(2);
    if (d > GUtil.round(rest, dec_))
      return error(fAdj, G.gs_q("ADE", "Amount not allowed"));
    gr.setNumber(2, d);
    lst1.replace(lst1.getSelectedIndex(), formatLine(gr), gr);
    showSel();
    return true;
  }

  public boolean onChange(int msg, Object o1, Object o2, Object o3)
  {
    switch (msg)
    {
      case 800:
        showSel();
        break;
      case 810:
        apply();
        break;
      case 100:
        if (!apply()) break;
        // The copies are written back in place, so the summary's recalculation starts from them.
        GRow crd = G.data.getRow("CRD");
        int count = Math.min(crd.count(), work_.count());
        for (int i = 0; i < count; i++)
        {
          GRow gr = crd.getRow(i);
          gr.setNumber(2, work_.getRow(i).getNumber(2));
          gr.clear(7);
        }
        close(OK);
        break;
      case 200:
        close(CANCEL);
        break;
    }
    return true;
  }
}
