/*
 * Prints or previews the advance list of a TccAdvListFE. PrintIt stores the parent and the GPrint
 * job in fields, then calls print() only when the job has print graphics, so print() needs PrintIt
 * to run first. print() sets up the page, heading and footing, and draws a bold column-title row.
 * It then draws one row per advance, each followed by the italic rows of the expenses applied to
 * it, and ends the job.
 */
package exc.tea;

import exc.com.GRow;
import exc.com.WCDate;
import exc.gx.G;
import exc.prt.FormPrint;
import exc.prt.GPrint;
import exc.prt.GTable;

import java.awt.Font;
import java.awt.Window;

/**
 * Prints or previews the advance list of TccAdvListFE: each advance (date, description, advanced,
 * home amount, used, remaining) with the expenses applied to it. With an advance shown in detail
 * only that advance is printed.
 */
public class TeaAdvPrint implements FormPrint {

private GPrint PrintJob;
private TccAdvListFE parent_;
private Font font10P_ = GTable.getFont("Serif", Font.PLAIN, 10);
private Font font10PI_ = GTable.getFont("Serif", Font.ITALIC, 10);
private Font font10B_ = GTable.getFont("Serif", Font.BOLD, 10);
private Font font16B_ = GTable.getFont("Serif", Font.BOLD, 16);
/**
 * The six column widths add up to 94 (12 + 34 + 4 × 12), the same width as the one-column heading
 * and footing.
 */
private static final double[] COLS = {12, 34, 12, 12, 12, 12};
private static final double HDR_DEPTH = 1.0;

public void PrintIt(boolean fPrint, TccAdvListFE parent) {
  parent_ = parent;
  Window w = G.getWindow(parent.getPanel());
  // The parent window is disabled only while the print job is being set up.
  w.setEnabled(false);
  PrintJob = new GPrint(fPrint, parent, this, 0);
  w.setEnabled(true);
  if (PrintJob.getPrintGraphics() == null) return;
  print();
}

/**
 * Builds a one-row table with the COLS widths. Columns 1–2 (date and description) are left-aligned
 * and columns 3–6 (the amounts) are right-aligned. The strings in sa fill the columns in order.
 */
private GTable line(String[] sa, Font f) {
  GTable t = new GTable(1, COLS.length);
  t.setColWidth(COLS);
  t.setRowDepth(new double[] {HDR_DEPTH});
  t.setOutline(0L);
  t.setFont(f);
  t.setAlign(GTable.ALIGN_LEFT, GTable.ALIGN_CENTER);
  t.cellRef(1, 1, 1, 2);
  t.setAlign(GTable.ALIGN_RIGHT, GTable.ALIGN_CENTER);
  t.cellRef(1, 1, 3, COLS.length);
  t.cellData(1, 1, 1, COLS.length, sa);
  return t;
}

private void draw(GTable t) {
  t.draw();
  PrintJob.skipLines(0);
}

public void print() {
  GTable heading = new GTable(1, 1);
  heading.setOutlineColor(G.COLOR_PANEL_BACKGROUND);
  heading.setBackground(G.COLOR_PANEL_BACKGROUND);
  heading.setColWidth(new double[] {94});
  heading.setRowDepth(new double[] {3});
  heading.setFont(font16B_);
  heading.setAlign(2, 2);
  heading.cellRef(1, 1, 1, 1);
  heading.cellData(1, 1, G.gs("ADV047"));

  GTable footing = new GTable(1, 1);
  footing.setColWidth(new double[] {94});
  footing.setRowDepth(new double[] {HDR_DEPTH});
  footing.setOutline(0L);
  footing.setFont(font10PI_);
  footing.setAlign(2, 2);
  footing.cellRef(1, 1, 1, 1);
  footing.cellData(1, 1, G.gs("PG1") + " \\PAGE\\");

  PrintJob.setPageDepth(60);
  PrintJob.setTopMargin(0);
  PrintJob.setBottomMargin(0);
  PrintJob.setHeading(heading);
  PrintJob.setFooting(footing);
  PrintJob.skipLines(-99);
  PrintJob.indent(1);
  PrintJob.skipLines(HDR_DEPTH);

  draw(line(new String[] {G.gs("DTE"), G.gs("ADV019"), G.gs("ADV020"), G.gs("ADV022"),
    G.gs("ADV024"), G.gs("ADV026")}, font10B_));

  GRow advs;
  // In detail view only the shown advance is printed, wrapped in a new GRow so the loop below
  // handles both cases the same way. Otherwise the listed advances are sorted on column 2.
  GRow sel = parent_.isDetailVisible() ? parent_.getAdvRow() : null;
  if (sel != null) {
    advs = new GRow();
    advs.addRow(sel);
  }
  else {
    advs = TccBase.adv.getAdvListFE(TccBase.adv.getViewDays());
    advs.sort(2, true);
  }
  int col = parent_.getAdvDate();
  for (int i = 0; i < advs.count(); i++) {
    GRow adv = advs.getRow(i);
    draw(line(new String[] {WCDate.getMDY(adv.getDate(col)), adv.getText(36),
      G.formatC(adv.getNumber(3), adv.getText(10), true), G.formatC(adv.getNumber(4)),
      G.formatC(adv.getNumber(5)), G.formatC(adv.getNumber(32))}, font10P_));
    // Column 35 of an advance holds its expense rows. Each one prints only its date, its
    // description indented by three spaces, and its number 5 in the fifth column.
    GRow exps = adv.getRow(35);
    for (int e = 0; e < exps.count(); e++) {
      GRow exp = exps.getRow(e);
      draw(line(new String[] {WCDate.getMDY(exp.getDate(28)), "   " + exp.getText(26), "", "",
        G.formatC(exp.getNumber(5)), ""}, font10PI_));
    }
  }
  PrintJob.end();
}
}
