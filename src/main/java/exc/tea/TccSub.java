/*
 * Builds a tabbed area of sections listed in the SUB variable array, each entry split on '~' into
 * a label, a panel class name and a tip text. Each open recalculates totals, reruns rules and asks
 * every section panel through message 1000 whether to appear as a tab, as a button that pops the
 * panel, or not at all. Tabs store the section index as their object. Tab changes pass control
 * between panels through processClose, setNextActive and activateTab.
 */
package exc.tea;

import exc.com.GRow;
import exc.com.GUtil;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GPanel;
import exc.gx.GTabs;
import exc.gx.GXItem;

import java.awt.Color;
import java.awt.Font;

public class TccSub extends GPanel {
  private static final int CXBUT = 50;
  private GButtonGroup butGrp_;

  private TeaSum ts_ = null;
  private GTabs theTabs_ = null;

  private static final int XTAB = 15;
  private static final int YTAB = 15;
  private static final int CXTAB = 595;
  private static final int CYTAB = 352;
  protected static final int XPIC = 5;
  protected static final int YPIC = 5;
  protected static final int XHEAD = 45;
  protected static final int YHEAD = 8;
  protected static final int XBODY = 25;
  protected static final int YBODY = 45;

  protected static final Color COLOR_HEAD = Color.blue.darker();
  protected static Font FONT_HEAD = null;

  /**
   * Section index, not tab position, of the panel shown last; onOpen selects its tab again if it
   * is still a tab.
   */
  private int lastShow_ = 0;
  /**
   * Per section: [0] label, [1] class name for G.createObject, [2] tip text; [0] may be replaced
   * by a panel's answer in onOpen.
   */
  private Object[][] secs_ = null;
  /**
   * Per section: [0] the panel, [1] the item added here (the panel for a tab, a GButton for a
   * button, or null), [2] a Boolean enabled flag.
   */
  private Object[][] secso_ = null;
  private TccSubButs bb_ = null;
  /**
   * Answer array for message 1000: [0] starting with 'B' means button, anything else tab; [1]
   * starting with 'Y' locks later tabs while creating; [2] is an optional new label.
   */
  protected String sa_[] = new String[3];
  private boolean[] tabEna_;
  private static final Boolean BOOLTRUE = new Boolean(true);
  private boolean tb;
  private GRow saveExcs_ = null;
  private GPanel nextActive_ = null;

  public void onStart() {
    FONT_HEAD = G.getFont("TimesRoman", 3, 17);
    butGrp_ = new GButtonGroup();
    add(butGrp_);

    String[] sa = G.vars.getArray("SUB");
    secs_ = new String[sa.length][];
    for (int i = 0; i < sa.length; i++) {
      secs_[i] = GUtil.getTokens(sa[i], '~');
    }
    secso_ = new Object[secs_.length][3];

    int xx = 10, yy, aa = 22;

    theTabs_ = new GTabs();
    tb = TccBase.toolbar_;
    // In toolbar mode the tabs sit higher and shorter with no Back/Next bar; otherwise a
    // TccSubButs bar is placed over the lower right corner of the tabs.
    if (tb) {
      add(XTAB, 11, CXTAB, CYTAB - 25, theTabs_);
    } else {
      add(XTAB, YTAB, CXTAB, CYTAB, theTabs_);
      bb_ = new TccSubButs();
      bb_.setResize(12);
      add(theTabs_.right() - 140, theTabs_.bottom() - 30, 130, 24, bb_);
    }

  }

  public boolean onOpen() {
    if (theTabs_ != null && theTabs_.getSelectedObject() != null) {
      int lastIndex = ((Integer)theTabs_.getSelectedObject()).intValue();
      if (lastIndex >= 0) {
        GPanel lastOpen = (GPanel)secso_[lastIndex][0];
        if (lastOpen != null) {
          Tea.onShow(lastOpen, false);
          showPanel(lastOpen, false);
        }
      }
    }

    // The rule result is kept for getSaveExcs.
    TeaSum ts = (TeaSum)G.createObject("exc.tea.TeaSum");
    ts.calcTotalExpense();
    TccRule.runRules();
    saveExcs_ = TccRule.getResult();

    int first = -1;
    int tabno = 0;
    GButton[] buts = new GButton[secs_.length];
    int[] tabs = new int[secs_.length];
    int butCount = 0, tabCount = 0;

    int forceIndex = -1;

    for (int i = 0; i < secs_.length; i++) {
      GPanel p = G.createObject((String)secs_[i][1]);
      // Only [1] and [2] are cleared, so sa_[0] keeps the previous section's answer; each panel
      // answering true is expected to set it.
      sa_[1] = null;
      sa_[2] = null;

      GXItem it = (GXItem)secso_[i][1];
      if (p.onChange(1000, "SUB", null, sa_)) {
        if (sa_[2] != null) {
          secs_[i][0] = sa_[2];
        }
        if (sa_[0].charAt(0) == 'B') {
          // A section that was a tab and now answers 'B' has its panel removed, G.clearObjects
          // called for its class name and the panel created again behind a new button.
          if (it != null && it instanceof GPanel) {
            remove(it);
            G.clearObjects((String)secs_[i][1]);
            p = G.createObject((String)secs_[i][1]);
            it = null;
          }
          if (it == null) {
            it = new GButton((String)secs_[i][0]);
            it.setObject(p);
            // Message 888 with the panel as object makes onChange pop that panel.
            it.setMessage(888);
          }
          buts[butCount++] = (GButton)it;
        } else {
          if (it != null && it instanceof GButton) {
            G.clearObjects((String)secs_[i][1]);
            p = G.createObject((String)secs_[i][1]);
            remove(it);
            it = null;
          }
          if (it == null) {
            it = p;
            if (tb) {
              add(XTAB + 1, 34, CXTAB - 3, CYTAB - 50, p);
            } else {
              add(XTAB + 1, 38, CXTAB - 3, CYTAB - 24, p);
            }
          }
          if (first == -1) {
            first = i;
          }
          // Example: if the third tab (tabCount 2) answers 'Y', forceIndex is 2 and later tabs
          // start disabled; if the first tab answers, tabCount 0 gives forceIndex 1, so two tabs
          // stay enabled.
          if (GUtil.isCreating()  && forceIndex == -1 && sa_[1] != null && sa_[1].charAt(0) == 'Y') {
            forceIndex = tabCount > 0 ? tabCount : 1;
          }

          tabs[tabCount] = i;
          tabCount++;
        }
      } else if (it != null) {
        remove(it);
        it = null;
      }
      secso_[i][1] = it;
      secso_[i][0] = p;
      secso_[i][2] = BOOLTRUE;
    }

    // Buttons are right-aligned 85 apart; with two buttons x starts at 15 + 595 - 170 + 4 = 444,
    // then 529.
    int xx = XTAB + CXTAB - butCount * (CXBUT + 35) + 4;
    int yy = 11;
    butGrp_.clear();
    for (int i = 0; i < butCount; i++) {
      GButton but = buts[i];
      but.setResize(8);
      if (but.getGPanel() == null) {
        add(xx, yy, CXBUT + 30, 16, but);
      } else {
        but.moveTo(xx, yy);
      }
      butGrp_.add(but);
      xx += CXBUT + 35;
    }
    theTabs_.deleteAll();
    if (tabCount == 0) {
      return true;
    }
    tabEna_ = new boolean[tabCount];
    // Numbering continues after the parent's tabs: with a parent tabCount() of 3 the first label
    // starts "4. ". The parent must be a TeaStart.
    int tabcnt = 1 + ((TeaStart)getGPanel()).tabCount();
    for (int i = 0; i < tabCount; i++) {
      int j = tabs[i];
      theTabs_.add(new StringBuffer().append(tabcnt++).append(". ").append(secs_[j][0]).append(" ").toString(),100,101,new Integer(j));
      boolean b = forceIndex >= 0 && i > forceIndex;
      theTabs_.setEnabled(i, !b);
      secso_[j][2] = new Boolean(!b);
    }

    // Without a forced tab, the last shown section is selected again if it is still a tab;
    // otherwise the first tab's section is shown.
    if (forceIndex == -1) {
      for (int i = 0; i < tabCount; i++) {
        if (tabs[i] == lastShow_) {
          first = lastShow_;
          theTabs_.setTab(i);
          break;
        }
      }
    }

    GPanel q = (GPanel)secso_[first][0];
    Tea.onShow(q, true);
    Tea.setStatus("");
    showPanel(q, true);
    lastShow_ = first;

    if (!tb) {
      showPanel(bb_, true);
      setButtons(-1);
    }

    if (TccBase.getAccounting("TOTAL")) {
      GPanel pan = getGPanel();
      layoutItem(pan.cx, pan.cy, pan.getOrigCX(), pan.getOrigCY());
    }

    return true;
  }

/**
 * Selects the tab of panel "p", adding a tab for it if it has none.
 * Returns the section index of "p", or -1 if it is not a section.
 */
  private int activateTab(GPanel p) {
    for (int i = 0; i < secso_.length; i++) {
      if ((GPanel)secso_[i][0] == p) {
        int j, index;
        // Relies on tabs being in ascending section order: the scan stops at the first higher
        // section, leaving j as the insert position; tabs for sections 0, 2, 5 and p in section 3
        // give j = 2.
        for (j = 0; j < theTabs_.count(); j++) {
          index = ((Integer)theTabs_.getObject(j)).intValue();
          if (index == i) {
            theTabs_.setEnabled(j, true);
            theTabs_.setTab(j, false);
            return i;
          }
          if (index > i) {
            break;
          }
        }
        if (tb) {
          add(XTAB + 1, 34, CXTAB - 3, CYTAB - 50, p);
        } else {
          add(XTAB + 1, 38, CXTAB - 3, CYTAB - 24, p);
        }
        secso_[i][1] = p;
        secso_[i][0] = p;
        secso_[i][2] = BOOLTRUE;
        theTabs_.insert(" ",100,101,new Integer(i),null,j);
        int tabcnt = 1 + ((TeaStart)getGPanel()).tabCount();
        for (int x = 0; x < theTabs_.count(); x++) {
          index = ((Integer)theTabs_.getObject(x)).intValue();
          theTabs_.setText(x,
            new StringBuffer().append(tabcnt++).append(". ").append(secs_[index][0]).append(" ").toString());
        }
        theTabs_.setTab(j, false);
        return i;
      }
    }
    return -1;
  }

  /**
   * Enables Back except on the first tab and Next except on the last, so a single tab disables
   * both; -1 means the selected tab. Toolbar mode has no bar, so it returns at once.
   */
  private void setButtons(int index) {
    if (tb) {
      return;
    }
    if (index == -1) {
      index = theTabs_.getSelectedIndex();
    }
    boolean backen = true;
    boolean nexten = true;
    if (index == 0) {
      backen = false;
    }
    if (index == theTabs_.count() - 1) {
      nexten = false;
    }
    bb_.fBack.setEnabled(backen);
    bb_.fNext.setEnabled(nexten);
  }

  public boolean onChange(int msg, Object o1, Object o2, Object o3) {
    int index;
    String s = getText(o1);
    switch (msg) {
    case 100:  // tab clicked
      {
      // o3 is the clicked tab's section index and o1 its tab position; the section the tabs still
      // report as selected is the one being left, and a move to a higher section counts as
      // forward.
      index = ((Integer)o3).intValue();
      int tabno = ((Integer)o1).intValue();
      GPanel q = (GPanel)secso_[index][0];
      int lastIndex = ((Integer)theTabs_.getSelectedObject()).intValue();
      GPanel lastOpen = (GPanel)secso_[lastIndex][0];
      boolean forward = lastIndex < index;
      boolean rc = true;
      if (q != null) {
        if (lastOpen != null && lastOpen != q) {
          // If the open panel refuses to close, the switch is cancelled unless setNextActive named
          // a panel; that panel's tab is then activated instead, false is returned and nextActive_
          // is cleared so it applies once.
          if (!processClose(lastOpen, forward, tabno)) {
            if (nextActive_ == null) {
              return false;
            }
            index = activateTab(nextActive_);
            nextActive_ = null;
            if (index <= -1) {
              return false;
            }
            q = (GPanel)secso_[index][0];
            forward = false;
            rc = false;
            tabno = theTabs_.getSelectedIndex();

            // Landing on a TccExceptS panel this way also posts 500, which shows an info box.
            if (q instanceof TccExceptS ) {
              postMessage(500);
            }
          }
        }
        if (q != null) {
          Tea.onShow(q, true);
          Tea.setStatus("");
          showPanel(q, true);
          lastShow_ = index;
          // Moving forward enables the tab right after the clicked one.
          if (forward) {
            theTabs_.setEnabled(tabno + 1, true);
          }

          setCursor(q, false);
          if (!tb) {
            toFront(bb_);
          }
        }

        if (lastOpen != null && lastOpen != q) {
          Tea.onShow(lastOpen, false);
          showPanel(lastOpen, false);
        }
      }
      setButtons(tabno);
      if (tb) {
        ((TeaStart)super.getGPanel()).setNext(tabno < theTabs_.count() - 1);
      }
      return rc;
      }
    case 101:
      index = ((Integer)o3).intValue();
      showTipText((String)secs_[index][2]);
      break;
    case 500:
      infoBox(G.gs("RITT"), G.gs("RIT"));
      break;
    case 888:
      pop((GPanel)o3);
      break;
    case 1000:
      {
      String[] sa = (String[])o3;
      // Answers the parent's same query: show this panel as a tab, without locking later tabs.
      sa[0] = "P";
      sa[1] = "N";
      return true;
      }
    case 1100:
      // The Back and Next buttons of TccSubButs send 1100 and 1200.
      return theTabs_.scroll(false);
    case 1200:
      return theTabs_.scroll(true);
    case 1201:
      // Reports whether a tab follows the selected one; before onStart it answers true.
      if (theTabs_ == null) return true;
      return theTabs_.getSelectedIndex() < theTabs_.count() -1;
    case 1800:
      {
      // pass on to the panel of the selected tab
      String[] sa1 = (String[])o1;
      GPanel p = (GPanel)secso_[((Integer)theTabs_.getSelectedObject()).intValue()][0];
      p.onChange(1800, sa1, null, null);
      }
      break;
    }
    return true;
  }
  /**
   * Passes the direction in ba[0] to sendonClose. A refusal blocks a forward move; a backward move
   * still proceeds, but tabs after lastOpen's tab are disabled. Example: tabs A, B, C, D with C
   * refusing a move back to A leave A, B and C enabled and D disabled.
   */
  private boolean processClose(GPanel lastOpen, boolean forward, int tabno) {
    boolean[] ba = new boolean[2];
    ba[0] = forward;
    if (false == lastOpen.sendonClose(ba)) {
      if (forward) {
        return false;
      }
      GTabs tt = theTabs_;
      int cnt = tt.count();
      boolean ena = true;
      for (int i = 0; i < cnt; i++) {
        tt.setEnabled(i, ena);
        int index = ((Integer)tt.getObject(i)).intValue();
        if (secso_[index][0] == lastOpen) {
          ena = false;
        }
      }
      return true;
    }
    return true;
  }

  /**
   * Rule result from the latest onOpen, unless replaced through resetExcs.
   */
  public GRow getSaveExcs() {
    return saveExcs_;
  }
  public void resetExcs(GRow gr) {
    saveExcs_ = gr;
  }
  /**
   * Panel to switch to when the next tab change is refused; onChange uses it once.
   */
  public void setNextActive(GPanel p) {
    nextActive_ = p;
  } 
}
