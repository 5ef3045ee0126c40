/*
 * Drives the final step of a form: a creator submits it, or an approver approves or rejects it,
 * with an optional password, a changed or extra approver and a copy recipient. onStart lays out
 * widgets from the who value and configuration strings, and onOpen builds routing_. onChange
 * dispatches message codes. Buttons 200, 300 and 400 pass doCheck and the password test, then open
 * a progress popup whose 201 message runs the host batch. For that batch, routing_ is merged with
 * grAdd, grCopy and grMgrCC into a worker list. Static zcard helpers snapshot the zcard before
 * sending, restore it on failure, and fold it back into the prefill after success.
 */
package exc.tea;

import exc.client.GHost;
import exc.client.WCVector;
import exc.client.WCWorker;
import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.com.WCDate;
import exc.fe.FeAppName;
import exc.fe.FeList;
import exc.fe.FeLogon;
import exc.fe.FeProfile;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GEntry;
import exc.gx.GMessage;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GText;

import java.awt.Color;
import java.awt.Font;

public class TccSubm extends GPanel
{
  /**
   * Created in onStart; after a successful submit, its hasReceipts result picks which confirmation
   * panel to show.
   */
  private TeaSum ts_ = null;
  private GMessage msg_ = null;
  /**
   * Button message (200, 300 or 400) that started the current action, stored before the progress
   * popup so case 201 knows which operation to send.
   */
  private int msgOp_ = 0;


  /**
   * When true, setRouteTo hides the next-approver label even if a route row exists.
   */
  private boolean fByPass_ = false;
  
  private GRow grGen_ = null;
  private GRow profile_ = null;
  private GHost host = null;
  private GEntry pass = null;
  /**
   * Route rows: texts 0 to 3 hold the person's id and name parts, and number 4 the role (1
   * employee, 2 approver). onOpen rebuilds it as empty except for who 4 and who 1 or 16384.
   */
  private GRow routing_ = null;
  /**
   * First routing row when it is an approver (see getNext), or the approver picked through case
   * 701; null when there is none.
   */
  private GRow grNext = null;
  private FeAppName appPan_ = null;
  private GText fRouteTo = null, fAddTo = null, fCopyTo = null;
  private GButton fChange_ = null, fAdd_ = null, fCopy_ = null, enaBut_ = null;
  /**
   * Replaced by the form id the host returns after a successful send.
   */
  private String formID_ = "";
  /**
   * Text of the last popup answer, stored by case 402; the code reads it right after pop or
   * messageBox returns.
   */
  private String ans_ = null;
  /**
   * Four values for the unlock note, filled only when who 32 approves an unprotected form; onOpen
   * clears it.
   */
  private String[] procnote_ = null;
  private boolean aud_ = false;
  private TccAudRsn audpan_ = null;
  /**
   * pass_ decides whether the password field is shown and checked; the show flags come from the
   * ADDAPPR option and the who value.
   */
  private boolean pass_ = true, showChange_, addFlag_ = false, showAdd_, showAfter_,
    showFilter_;
  private String addTerm_, copyTerm_;
  /**
   * grAdd is the extra approver added to the route, grCopy a reviewer copy, and grMgrCC the
   * replaced approver, copied as a reviewer when chgCopy_ is set.
   */
  private GRow grAdd = null, grCopy = null, grMgrCC = null;
  private boolean carbon_;
  /**
   * Holds "Deleted" zcard rows that erasePrefill takes out before sending; cleanupZCard puts them
   * back.
   */
  private GRow deleted_ = new GRow();

  private static final String NOAPPROVER = G.gs("RAP");
  /**
   * Slot names for res_, one per host call that may be queued in the batch.
   */
  private static final int PWC = 0, ACT = 1, SND = 2, PRF = 3, ACU = 4;
  /**
   * For each slot, the position of its call among the batch results, or -1 when that call was not
   * queued.
   */
  private static int[] res_ = new int[5];
  /**
   * True when the second ADDAPPR token is exactly "Y"; changing the approver then adds the
   * replaced approver as a reviewer.
   */
  private boolean chgCopy_ = false;

  /**
   * Caches the profile and claim rows and the host used by every later step.
   */
  public TccSubm()
  {
    profile_ = G.data.getRow("PROFILE");
    host = G.getHost();
    grGen_ = G.data.getRow("CLM");
  }

  /**
   * Builds the panel. Offline, it shows only a save-draft button (message 2000) and returns early.
   */
  public void onStart()
  {
    ts_ = (TeaSum)G.createObject("exc.tea.TeaSum");

    // Bit 0x40 of getUWho marks audit mode, which changes the heading, the button set and the
    // submit path.
    aud_ = (GUtil.getUWho() & 0x40) > 0;
    GButton but1, but2;
    GButtonGroup bg;

    int yy = 5, xx = 20;
    if (!GUtil.getOnline()) {
      yy = cy - 120;
      but1 = new GButton(G.gs("SA2"));
      but1.setObject(but1);
      but1.setPicture("save2.gif", 2);
      but1.setMessage(2000);
      add(210, yy, 0, 35, but1);

      bg = new GButtonGroup();
      add(bg);
      bg.add(but1);
      bg.setDefault(but1);
      return;
    }
    GPicture fPic1 = new GPicture("mailslot.gif");
    add(TccSub.XPIC, TccSub.YPIC, fPic1);

    yy += 3;
    // Non-creators outside audit see an approve / reject heading; everyone else sees the submit
    // heading.
    GText fGenLabel1 = new GText(!GUtil.isCreator() && !aud_
                                 ? G.gs("APP") + " / " + REJECT : G.gs("SU2"));
    fGenLabel1.setForeground(TccSub.COLOR_HEAD);
    fGenLabel1.setFont(TccSub.FONT_HEAD);
    add(TccSub.XHEAD, TccSub.YHEAD, fGenLabel1);
    int yOffset = yy + 3;
    fRouteTo = new GText();
    Color headColor = TccSub.COLOR_HEAD;
    fRouteTo.setForeground(headColor);
    add(fGenLabel1.right() + 20, yOffset, fRouteTo);
    fAddTo = new GText();
    fAddTo.setForeground(headColor);
    fCopyTo = new GText();
    fCopyTo.setForeground(headColor);

    GText txt;
    String[] sa1, sa;
    int ysave = yy, i;
    Font fontp_ = G.getFont("Helvetica", Font.PLAIN, 12);
    xx = 25;
    yy = 63;
    // whoIndex picks the section of the '~'-separated D:SUBTEXT and PASS options: 0 for a creator,
    // 1 otherwise, 2 for who 32 and 3 in audit mode.
    int rowGap = 16, who = GUtil.getWho(),
      whoIndex = GUtil.isCreator() ? 0 : 1;
    if (aud_) {
      whoIndex = 3;
    }
    else if (who == 32) {
      whoIndex = 2;
    }

    sa1 = GUtil.getTokens(G.vars.getText("D:SUBTEXT"), '~');
    // Math.min keeps the index in range: with two sections and whoIndex 3, section 1 is used. Each
    // '|' piece becomes one text line, 16 pixels apart.
    sa = GUtil.getTokens(sa1[Math.min(whoIndex, sa1.length - 1)], '|');
    for (i = 0; i < sa.length; i++) {
      txt = new GText(sa[i]);
      txt.setFont(fontp_);
      add(xx, yy, txt);
      yy += rowGap;
    }

    int ysave2 = yy;
    yy = ysave;
    // Who 1 or 16384 gets the "CAP" change button; other users see the "AAP" one only through
    // showChange_.
    boolean rc1 = who == 1 || who == 16384;
    // Token 1 of ADDAPPR serves two uses. Exactly "Y" sets chgCopy_, while a '^' list configures
    // the add button. So "Y~Y" copies the replaced approver, and "Y~Y^A^N^Delegate" configures an
    // add button but leaves chgCopy_ false.
    sa = GUtil.getTokens(G.vars.getText("ADDAPPR"), '~');
    showChange_ = (who == 2 || who == 16384)
      && sa[0].equals("Y");
    chgCopy_ = sa.length > 1 && sa[1].equals("Y");

    // The change and add buttons appear only when profile text 7 is not empty.
    boolean profapp = profile_.getText(7).length() > 0;
    showAdd_ = false;
    showAfter_ = true;
    if (profapp) {
      if (rc1 || showChange_) {
        fChange_ = new GButton(G.gs(rc1 ? "CAP" : "AAP"));
        fChange_.setMessage(600);
        add(cx - 115, yy + 3, 100, 20, fChange_);
      }
      yy += 33;
      // The add settings need at least four '^' parts: show flag, "A" for after, filter flag and
      // term. With "Y^A^N^Delegate", showAdd_ and showAfter_ are true, showFilter_ is false and
      // the button reads ADD plus "Delegate". A fifth Y or N part overrides the show flag.
      if (sa.length > 1 && GUtil.isCreating() && (who == 1 || who == 16384)) {
        sa1 = GUtil.getTokens(sa[1], '^');
        if (sa1.length > 3) {
          showAdd_ = sa1[0].equals("Y");
          showAfter_ = sa1[1].equals("A");
          showFilter_ = sa1[2].equals("Y");
          addTerm_ = sa1[3];
          if (sa1.length > 4 && "YN".indexOf(sa1[4]) > -1) {
            showAdd_ = sa1[4].equals("Y");
          }
          // fAdd_ and the fAddTo label are set up even when the button is hidden, because setAddTo
          // and case 610 write to them.
          fAdd_ = new GButton(ADD + " " + sa1[3]);
          fAdd_.setMessage(610);
          yOffset += 14;
          add(fGenLabel1.right() + 20, yOffset, fAddTo);
          if (showAdd_) {
            add(cx - 115, yy, 100, 20, fAdd_);
            yy += 30;
          }
        }
      }
    }
    // SENDCOPY token 0 is turned into a bit mask by letters2int and tested against who. Token 1 is
    // the copy button's caption, also kept in copyTerm_ for resets.
    sa = GUtil.getTokens(G.vars.getText("SENDCOPY"), '~');
    if (sa.length > 1 && (who & G.letters2int(sa[0])) > 0) {
      yOffset += 14;
      add(fGenLabel1.right() + 20, yOffset, fCopyTo);
      fCopy_ = new GButton(copyTerm_ = sa[1]);
      fCopy_.setMessage(710);
      add(cx - 115, yy, 100, 20, fCopy_);
    }

    yy = ysave2 + 30;
    sa1 = GUtil.getTokens(G.vars.getText("PASS"), '~');
    // Any PASS token except "N" requires the password, unless FeLogon.isSS() is true.
    pass_ = !sa1[Math.min(whoIndex, sa1.length - 1)].equals("N");
    pass_ &= !FeLogon.isSS();
    txt = new GText(G.gs("PWD"), 2);
    txt.setFont(TccSub.FONT_HEAD);
    if (pass_) add(215, yy, 0, 18, txt);
    // The entry is created even when hidden, because onChange reads its text whatever pass_ is.
    pass = new GEntry();
    pass.setPassword(true);
    if (pass_) add(220, yy, 0, 18, pass);
    pass.setProtectPanel(false);

    // Creators and auditors (except who 32) get one submit button (200); others get approve (300)
    // and reject (400), each passing itself as its object.
    if ((GUtil.isCreator() || aud_) && who != 32) {
      but1 = new GButton(G.gs("SUB"));
      but1.setObject(but1);
      but1.setMessage(200);
      add(pass_ ? 320 : 260, yy - 3, 80, 24, but1);

      bg = new GButtonGroup();
      add(bg);
      bg.add(but1);
      bg.setDefault(but1);
    }
    else {
      but1 = new GButton(G.gs("APP"));
      but1.setObject(but1);
      but1.setPicture("yes1.gif", 2);
      but1.setForeground(Color.green.darker().darker());
      but1.setBorder(Color.black);
      but1.setMessage(300);
      add(pass_ ? 320 : 200, yy - 6, 90, 28, but1);
      but2 = new GButton(REJECT);
      but2.setObject(but2);
      but2.setPicture("no1.gif", 2);
      but2.setForeground(Color.red);
      but2.setBorder(Color.black);
      but2.setMessage(400);
      add(but1.right() + 20, yy - 6, 90, 28, but2);
    }

    if (pass_) setCursor(pass);
  }

  /**
   * Returns row 0 only when its role number is 2.0. A route that starts with an employee row (role
   * 1) gives null.
   */
  private GRow getNext()
  {
    GRow grOut = null;
    if (routing_.count() > 0) {
      grOut = routing_.getRow(0);
      if (grOut.getNumber(4) != 2.0) grOut = null;
    }
    return grOut;
  }

  /**
   * Builds the route only while creating, and not for who 32 or 16. Who 4 gets one employee row
   * from profile texts 3 to 6, while who 1 or 16384 get the rule-based route.
   */
  public boolean onOpen()
  {
    GRow p;
    G.data.getRow("EXP");
    int who = GUtil.getWho();

    routing_ = new GRow();
    if (GUtil.isCreating() && who != 32 && who != 16) {
      p = profile_;
      if (who == 4) {
        GRow gra = new GRow();
        gra.setText(0, p.getText(3));
        gra.setText(1, p.getText(4));
        gra.setText(2, p.getText(5));
        gra.setText(3, p.getText(6));
        gra.setNumber(4, 1.0); // type: 1 - employee, 2 - approver.
        routing_.addRow(gra);
      }
      else if (who == 1 || who == 16384) {
        TccRule.sumRules();
        routing_ = TccRule.getRouting(p);
      }
      grNext = getNext();
    }

    setRouteTo(grNext);
    procnote_ = null;
    Tea.setStatus(G.vars.getText("INST_SUB"));
    return true;
  }

  protected String getFormID()
  {
    return formID_;
  }

  /**
   * The label needs a row, no bypass, a non-empty id and a non-empty full name; it reads "TFW"
   * filled with that name. For who 2, the change button then shows NOAPPROVER, which case 600
   * treats as a request to clear the approver.
   */
  private void setRouteTo(GRow gr)
  {
    boolean b = gr != null && !fByPass_;

    if (fChange_ != null) {
      fChange_.setVisible(b || showChange_);
    }
    if (fRouteTo != null) {
      String s = "";
      if (b) s = gr.getText(0);
      if (s.length() == 0) b = false;
      if (b) s = FeProfile.getFullName(gr, 1).trim();
      if (s.length() == 0) b = false;
      fRouteTo.setText(b ? G.gss("TFW", s) : "");
      fRouteTo.setVisible(b);
      if (b && fChange_ != null && fChange_.isVisible()
          && GUtil.getWho() == 2) {
        fChange_.setText(NOAPPROVER);
      }
    }
  }

  /**
   * Returns false when any route row with number 6 equal to 2.0 already has the picked id, so one
   * person is not added twice. A null row resets the button to its add caption and clears grAdd.
   */
  private boolean setAddTo(GRow gr)
  {
    String s, s1;
    GRow gra;
    double n;
    int i;

    s = "";
    if (gr != null) {
      for (i = routing_.count() - 1; i >= 0; i--) {
        gra = routing_.getRow(i);
        n = gra.getNumber(6);
        if (n == 2.0 && gra.getText(0).equals(gr.getText(0))) {
          return false;
        }
      }
      s = "";
      if (grNext != null) {
        // When a next approver exists, the label is prefixed "THN" or "AFT" depending on
        // showAfter_, to say where the added person falls.
        s = (showAfter_ ? G.gs("THN") : G.gs("AFT")) + " ";
      }
      s += addTerm_.toLowerCase() + " " + FeProfile.getFullName(gr, 1);
      s1 = G.gs("REM") + " " + addTerm_;
    }
    else {
      s1 = ADD + " " + addTerm_;
    }
    fAdd_.setText(s1);
    fAddTo.setText(s);
    grAdd = gr;
    return true;
  }

  /**
   * A picked row turns the button into a remove toggle and shows "EA69" with the name; null
   * restores the copy caption and clears grCopy.
   */
  private void setCopyTo(GRow gr)
  {
    String s, s1;
    if (gr != null) {
      s = G.gss("EA69", FeProfile.getFullName(gr, 1));
      s1 = G.gs("REM");
    } else {
      s = "";
      s1 = copyTerm_;
    }

    fCopy_.setText(s1);
    fCopyTo.setText(s);
    grCopy = gr;
  }

  /**
   * onCheckEx returns null when the page is fine. A two-element result is an error title and text;
   * three elements put a type letter first. 'S' fails silently, 'W' warns and lets the action go
   * on, and any other letter shows an error and stops.
   */
  private boolean doCheck(int type)
  {
    String[] sa = TccBase.onCheckEx(this, type);
    boolean r = true;
    if (sa != null) {
      int i = 0;
      char t = 'E';
      if (sa.length == 3) {
        t = sa[0].charAt(0);
        i = 1;
      }
      if (t == 'S') {
        return false;
      }
      messageBox(sa[i], sa[i + 1],
                 0x18 | (t != 'W' ? 256 : 1024),
                 -1,0,0,null);
      r = t == 'W';
    }
    return r;
  }

  /**
   * Writes the picked approver's id and name parts into every route row whose number 6 is 2.0,
   * scanning from the end.
   */
  private void updateAppRoute(GRow gr)
  {
    int i;
    GRow gra, orig;
    double n;
    for (i = routing_.count() - 1; i >= 0; i--) {
      gra = routing_.getRow(i);
      n = gra.getNumber(6);
      if (n == 2.0) {
        // With chgCopy_, the first replaced row's original is kept as grMgrCC so that approver
        // gets a copy. It is dropped again if it is the same person as the new approver.
        if (chgCopy_) {
          orig = (GRow)gra.copy();
          if (grMgrCC == null) grMgrCC = orig;
          if (grMgrCC.getText(0).equals(gr.getText(0))) grMgrCC = null;
        }
        gra.setText(0, gr.getText(0));
        gra.setText(1, gr.getText(1));
        gra.setText(2, gr.getText(2));
        gra.setText(3, gr.getText(3));
      }
    }
  }

  /**
   * Central message handler. Cases that return end the action there. Cases that break (200, 300,
   * 400) go on to the password test at the end, which opens the progress popup; its 201 reply does
   * the sending.
   */
  public boolean onChange(int msg, Object arg1, Object arg2, Object arg3)
  {
    String text1 = GPanel.getText(arg1);
    int i, type = -1;

    switch (msg) {
    case 200: type = TccBase.SUBMIT; break;
    case 300: type = TccBase.APPROVE; break;
    case 400: type = TccBase.REJECT; break;
    }
    
    // check page.
    //
    if (type != -1) {
      if (!doCheck(type)) return false;
    }

    if (msg == 200 ||
        msg == 300 ||
        msg == 400
      ) {
      // arg3 is the pressed button (each button is its own object); it stays disabled until an
      // exit path re-enables it.
      enaBut_ = (GButton)arg3;
      enaBut_.setEnabled(false);
    }

    switch (msg) {
    case 200: // submit.
      // Before a normal submit, lists are saved, and for who 1 the profile is written to user.pro;
      // audit submits skip both.
      if (!aud_) {
        TccBase.saveLists();
        if (GUtil.getWho() == 1) {
          G.data.getRow("PROFILE").saveFile("user.pro");
        }
      }
      break;

    // After the reject-reason popup: on OK, a comment row with the reject marker, the user's name
    // and the reason is added. ZPREPARE is reset, who 32 clears claim text 34, and the progress
    // popup starts the send.
    case 401: {
      if (text1.equals(OK)) {
        GRow cmt = new GRow();
        cmt.setText(0, "**" + REJECT + "**");
        cmt.setText(1, FeProfile.getFullName(G.data.getRow("USER")));
        cmt.setText(2, G.data.getRow("REJECT").getText(0));
        G.data.getRow("CMT").addRow(cmt);
        G.data.setRow("ZPREPARE", new GRow());
        if (GUtil.getWho() == 32) G.data.getRow("CLM").setText(34, null);
        apop(msg_, G.gs("EA121"), 201);
      }
      enaBut_.setEnabled(true);
      return true;
    }

    case 402:
      ans_ = text1;
      return true;

    case 610:
    case 600: {
      addFlag_ = msg == 610;

      // The button acts as a toggle: while it shows NOAPPROVER or a remove caption, a click clears
      // the chosen person instead of opening the picker.
      if (!addFlag_ && fChange_.getText().equals(NOAPPROVER)) {
        fChange_.setText(G.gs("AAP"));
        grNext = null;
        setRouteTo(null);
        grAdd = null;
        return true;
      }
      if (addFlag_ && fAdd_.getText().startsWith(G.gs("REM"))) {
        fAdd_.setText(ADD + " " + addTerm_);
        setAddTo(null);
        return true;
      }
      if (appPan_ == null) appPan_ = new FeAppName();
      String s = "APPR";
      GRow af = null;
      // An add without filtering opens the picker unfiltered; otherwise it is limited to "APPR"
      // and the profile's approver filter from TeaProfile.
      if (addFlag_ && !showFilter_) {
        s = null;
      }
      else {
        s = "APPR";
        af = ((TeaProfile)G.createObject("exc.tea.TeaProfile")).
          getApproverFilter(G.data.getRow("PROFILE"));
      }
      appPan_.setFilter(s, af);
      pop(appPan_, G.gss("SAT", addFlag_ ? addTerm_ : G.gs("FRVI")),
          701);
      return true;
    }

    case 701: {
      if (text1.equals(OK)) {
        GRow gr = (GRow)appPan_.getName().copy();
        // Picking yourself (the profile id, ignoring case) is refused.
        if (gr.getText(0).equalsIgnoreCase(profile_.getText(3))) {
          errorBox(G.gs("YCN"));
          return true;
        }
        if (addFlag_) {
          if (!setAddTo(gr)) errorBox(G.gs("YCA"));
          return true;
        }
        // A changed approver becomes grNext and is written into the route. For who 2 the route is
        // always empty, so with NOAPPROVER showing, the pick is also kept as a role-2 grAdd so the
        // send includes it.
        grNext = gr;
        setRouteTo(grNext);
        updateAppRoute(grNext);
        if (fChange_.getText().equals(NOAPPROVER)) {
          GRow gra = new GRow();
          gra.setText(0, gr.getText(0));
          gra.setText(1, gr.getText(1));
          gra.setText(2, gr.getText(2));
          gra.setText(3, gr.getText(3));
          gra.setNumber(4, 2.0);
          grAdd = gra;
        }
      }
      return true;
    }

    case 710:
      // A click while the copy button shows a remove caption clears the copy; otherwise it opens
      // the unfiltered picker, and its 702 reply sets the copy.
      if (fCopy_.getText().startsWith(G.gs("REM"))) {
        fCopyTo.setText(copyTerm_);
        setCopyTo(null);
        return true;
      }
      if (appPan_ == null) appPan_ = new FeAppName();
      appPan_.setFilter(null);
      pop(appPan_, G.gs("SP1"), 702);
      return true;

    case 702:
      if (text1.equals(OK)) setCopyTo((GRow)appPan_.getName().copy());
      return true;

    case 400: // reject.
    case 300: // approve.
      // Who 32 approving an unprotected form must first give a process reason. If confirmed,
      // procnote_ gets the form name with claim text 3 in brackets, claim numbers 9 and 8
      // formatted, and claim text 34.
      if (msg == 300 && GUtil.getWho() == 32
          && !G.isProtected()) {
        TccProcRsn tt = new TccProcRsn();
        pop(tt, "", 402);
        if (!ans_.equals(OK)) {
          enaBut_.setEnabled(true);
          return true;
        }
        procnote_ = new String[4];
        procnote_[0] = GUtil.getFormName() + "[" + grGen_.getText(3) + "]";
        procnote_[1] = G.format(grGen_.getNumber(9));
        procnote_[2] = G.format(grGen_.getNumber(8));
        procnote_[3] = grGen_.getText(34);
      }
      break;

    // Reply from the audit-reason popup: OK starts the progress popup for the audit submit.
    case 399:
      if (text1.equals(OK)) {
        apop(msg_, G.gs("EA70"), 201);
      }
      enaBut_.setEnabled(true);
      return true;

    // Performs the send after the progress popup opens. Every failure path restores the zcard
    // snapshot, closes the popup and shows an error.
    case 201: {
      enaBut_.setEnabled(true);
      int rc = 0;
      int op; // operation
      boolean fAcct = false, fPassCheck = false;
      GRow acct = null;
      String formid = grGen_.getText(0),
        saveid = new String(formid);
      GRow pre = null;
      boolean fClean = false;
      // Snapshot taken first because getZCardData and erasePrefill change the zcard before the
      // host answers.
      GRow saveZCard = saveZCard();

      WCVector routeList = new WCVector();
      GRow desc = null;

      op = 0;
      WCWorker w;
      boolean fSubmit;
      String id, s;
      GRow gr;

      type = TccBase.SUBMIT;
      WCWorker worker = null;
      int who = GUtil.getWho();
      // Who 4 prepares rather than submits: op 6 instead of 0, and status "PREP" afterwards.
      fSubmit = who != 4;

      // add the employee as reviewer.
      if (who == 16384 && profile_.getText(3).length() > 0) {
        worker = new WCWorker(profile_.getText(3), 8);
        routeList.addElement(worker);
      }

      // convert to wc worker.
      int cnt = routing_.count();
      for (i = 0; i < cnt; i++) {
        gr = routing_.getRow(i);
        s = gr.getText(0);
        // A route row with an empty id stops the whole send with EA98.
        if (s.length() == 0) {
          msg_.close();
          errorBox(G.gs("EA98"));
          return false;
        }
        worker = new WCWorker(gr.getText(0), (int)gr.getNumber(4));
        routeList.addElement(worker);
      }

      // tack on additional approver.
      if (grAdd != null) {
        worker = new WCWorker(grAdd.getText(0), 2);
        // With showAfter_ the extra approver goes last; otherwise it goes before the last worker.
        // A route [A, B] becomes [A, X, B].
        if (showAfter_) routeList.addElement(worker);
        else routeList.insertElementAt(worker, routeList.size() - 1);
      }
      
      // tack on CC
      if (grCopy != null) {
        worker = new WCWorker(grCopy.getText(0), 8);
        routeList.addElement(worker);
      }
      if (grMgrCC != null) {
        // manager needs to be copied.
        worker = new WCWorker(grMgrCC.getText(0), 8);
        routeList.addElement(worker);
      }

      // Maps role codes to labels: 1 employee, 2 approver, 8 reviewer, anything else "?" plus the
      // code.
      for (i = 0; i < routeList.size(); i++) {
        w = (WCWorker)routeList.elementAt(i);
        int r = w.getRole();
        String rr;
        switch (r) {
        case 1: rr = "Employee"; break;
        case 2: rr = "Approver"; break;
        case 8: rr = "Reviewer"; break;
        default: rr = "?" + r; break;
        }
      }

      // Operation codes for sendRequest: 0 submit, 6 prepare, 1 approve, 2 reject. A draft id
      // starting "drf" is cleared on submit, so the host assigns a new id.
      switch(msgOp_) {
      case 200: // submit.
        if (!aud_) {
          op = fSubmit ? 0 : 6;
          type = TccBase.SUBMIT;
          if (formid.startsWith("drf")) formid = "";
        }
        break;

      case 300: // approve
        op = 1;
        type = TccBase.APPROVE;
        break;

      case 400: // reject
        op = 2;
        type = TccBase.REJECT;
        break;
      }

      // An audit submit skips the batch: an optional password check for user text 3, then
      // postAudit with the reasons from the audit panel.
      if (msgOp_ == 200 && aud_) {
        // put password check here
        fPassCheck = false;
        if (FeLogon.getSession().length() > 0 && pass_) {
          gr = new GRow();
          gr.setText(0, pass.getText().trim().toUpperCase());
          gr.setText(1, G.data.getRow("USER").getText(3));
          rc = host.exec("passcheck", gr);
          fPassCheck = true;
          if (rc != 0) {
            restoreZCard(saveZCard);
            msg_.close();
            if (fPassCheck && rc == 1114) {
              errorBox(host.getText());
              return true;
            }
            errorBox(host.getText());
            return true;
          }
        }
        rc = host.postAudit(formid, G.data, audpan_.getMis());
      }
      else {
        // checks: mis, accting, and then submit.
        TccBase.onExitEx(type);
        // While creating, blank receipts stop the send with "RCK"; the other blank checks run
        // without stopping it.
        if (GUtil.isCreating()) {
          if (TccBase.checkBlankReceipts()) {
            restoreZCard(saveZCard);
            msg_.close();
            errorBox(G.gs("RCK"));
            return true;
          }
          
          TccBase.checkBlankExc();
          TccBase.checkBlankCRD();
        }

        // let Tea adjust the routing list.
        if (type == TccBase.SUBMIT) Tea.onRoute(routeList);

        desc = ((TeaStart)G.createObject("exc.tea.TeaStart")).getDesc();

        for (i = 0; i < res_.length; i++) {
          res_[i] = -1; // indicate it doesn't exists.
        }

        // Calls between startBatch and invokeBatch are queued, and i counts them so each res_ slot
        // records its result index. With password and account checks: PWC 0, ACT 1, SND 2, PRF 3,
        // ACU 4; without the password check, ACT is 0 and SND 1.
        host.startBatch();

        i = 0;
        if (FeLogon.getSession().length() > 0 && pass_) {
          gr = new GRow();
          gr.setText(0, pass.getText().toUpperCase());
          host.exec("passcheck", gr);
          res_[PWC] = i++;
          fPassCheck = true;
        }
        
        if (op == 0) {

          // account check, only on submit and when enabled.
          //
          fAcct = !TccBase.acctInd_.getText().equals("OFF");
          if (fAcct) {
            gr = new GRow();
            gr.addRow(G.data.getRow("EMP"));
            try {
              acct = TeaAccount.loadAcctEx(null);
            } catch (Exception e) {
              restoreZCard(saveZCard);
              msg_.close();
              errorBox(e.getMessage());
              return true;
            }
            gr.addRow(acct);
            host.exec("acctcheck", gr);
            res_[ACT] = i++;
          }
        }

        // check account names when creating.
        //
        if (GUtil.isCreating()) {
          String st = TccBase.checkAcctNames();
          if (st != null) {
            restoreZCard(saveZCard);
            msg_.close();
            errorBox(st);
            return true;
          }
        }

        // send main request.
        //
        GRow zcard = null;
        // Who 32 sends all unapplied items (op 1); a creator sends the zcard changes (op 0), then
        // moves deleted rows out and sets fClean so cleanupZCard runs after success.
        if (GUtil.getWho() == 32) {
          pre = getZCardData(1);
        } 
        else if (GUtil.isCreating()) {
          pre = getZCardData(0);
          erasePrefill();
          fClean = true;
        }
        s = null;
        // Claim text 29 of "S" or "D" makes the profile id go with the request.
        if (grGen_.getText(29).equals("S")
            || grGen_.getText(29).equals("D")
          ) {
          s = G.data.getRow("PROFILE").getText(3);
        }
        
        // record the name of the next approver.
        //
        if (msgOp_ == 200 && !GUtil.de) {
          String appname = "";
          who = GUtil.getWho();
          if ((who == 1 || who == 16384)
              && (grNext != null || grAdd != null)) {
            appname = FeProfile.getFullName(grNext != null ? grNext : grAdd, 1);
          }
          G.data.getRow("WRK").setText(2, appname);
        }
        host.sendRequest(op, grGen_.getText(1),
                         formid,
                         desc,
                         G.data.getDataBytes(),
                         routeList,
                         s,
                         pre
          );
        res_[SND] = i++;

        // save profile on submit.
        if (op == 0) { // submit = 0
          id = profile_.getText(3);
          if (!GUtil.de && id.length() > 0) {
            GRow u = profile_;
            if (who == 1) {
              u = G.data.getRow("USER");
              FeList.updateUserData(u, profile_);
            }
            host.saveProfile(id, u);
            res_[PRF] = i++;
          }

          // update accum
          GRow accum = Tea.getAccum();
          if (accum.count() > 0) {
            host.setAccum(id, accum);
            res_[ACU] = i++;
            FeList.setAccum();
          }
        }

        // A reject saves the profile when it has an id.
        if (op == 2) {  // reject
          if (profile_.getText(3).length() > 0)
            host.saveProfile(profile_.getText(3), profile_);
          res_[PRF] = i++;
        }
        rc = host.invokeBatch();
      }

      if (rc != 0) {
        restoreZCard(saveZCard);
        msg_.close();
        if (fPassCheck && rc == 1114) {
          errorBox(host.getText());
          return true;
        }
        // 3511 means card errors: the rows returned for the send call are listed in TccCardErr.
        if (rc == 3511) { // card error.
          GRow gr1 = (GRow)host.getResult(res_[SND]);
          if (gr1.count() > 0) {
            TccCardErr p = (TccCardErr)G.createObject("exc.tea.TccCardErr");
            p.setRows(gr1);
            pop(p);
          }
          return true;
        }
        if (fAcct) {
          GRow grOut = new GRow();
          // 5001 lists invalid accounts: number 1 of each error row indexes the loaded account
          // rows, whose text 1 is shown.
          if (rc == 5001) {
            GRow err = (GRow)host.getResult(res_[ACT]);
            int j, count = err.count();
            for (i = 0; i < count; i++) {
              GRow gr1 = err.getRow(i);
              j = (int)gr1.getNumber(1);
              GRow grNew = new GRow();
              grNew.setText(0, G.gs("IA1"));
              grNew.setText(1, acct.getRow(j).getText(1));
              grOut.add(grNew);
            }
          }
          else if (rc == 5002) {
            // 5002 lists expense lines by error type 3 or 2; other types are skipped. Number 1
            // picks the EXP line and number 2 an itemized sub-row under row 46, where -1 means the
            // line itself.
            GRow exp = G.data.getRow("EXP");
            GRow err = (GRow)host.getResult(res_[ACT]);
            int expno, itemno, count = err.count();
            StringBuffer sb = new StringBuffer(100);
            for (i = 0; i < count; i++) {
              GRow gr1 = err.getRow(i);
              type = (int)gr1.getNumber(0);
              sb.setLength(0);
              String s1;
              if (type == 3) {
                s1 = G.gs("EA74");
              }
              else if (type == 2) {
                s1 = G.gs("EA75");
                sb.append(G.gs("EA76"));
              }
              else {
                continue;
              }

              GRow grNew = new GRow();
              grNew.setText(0, s1);
              expno = (int)gr1.getNumber(1);
              itemno = (int)gr1.getNumber(2);
              GRow expline = exp.getRow(expno);
              if (itemno != -1) {
                expline = expline.getRow(46).getRow(itemno);
              }
              sb.append(G.gs("EA77") + ":");
              sb.append(expline.getText(24));
              sb.append("  ");
              sb.append(expline.getText(1));
              sb.append(" - ");
              sb.append(G.formatC(expline.getNumber(4))); // amount
              sb.append(' ');
              sb.append(G.gs("EA78"));
              sb.append(' ');
              sb.append(WCDate.getMDY(expline.getDate(2)));

              grNew.setText(1, sb.toString());
              grOut.add(grNew);
            }
          }

          if (grOut.count() > 0) {
            TccAcctErr ae = (TccAcctErr)G.createObject("exc.tea.TccAcctErr");
            ae.setRows(grOut);
            pop(ae);
            return true;
          }
        }

        errorBox(host.getText());

        // A failed normal submit offers a draft save for codes below 5000 or from 10000 to 14999.
        // So 12000 gets the offer, while 5003 does not.
        if (msgOp_ == 200 && !aud_ &&
            (rc < 5000 || rc >= 10000 && rc < 15000)) { // offer to save as draft.
          messageBox(G.gs("SAD"), G.gs("SFO"), 535, 402, "save2.gif");
          if (ans_.startsWith("Y")) {
            onChange(2000);
            return true;
          }
        }
        return true;
      }
      // After success, creators' prefill is cleaned. An audit submit closes right away. A
      // submitted draft's file is deleted; if that fails, an error is shown but the flow goes on.
      FeList fe1 = (FeList)G.getObject("exc.fe.FeList");
      if (fClean) cleanupZCard();

      if (msgOp_ == 200) {
        if (aud_) {
          fe1.deleteOpen();
          msg_.close();
          infoBox(G.gs("EA79"), G.gs("EA80"));
          closeFrame();
          return true;
        }
        if (saveid.startsWith("drf")) {
          fe1.deleteOpen();
          if (GUtil.deleteFile(saveid) == -1) {
            msg_.close();
            errorBox(G.gss("NCN", saveid));
          }
        }
      }

      GRow gr1 = null;
      // The send's result row carries the new form id in text 0 and receives the status in text 4
      // before the work list is updated.
      gr1 = (GRow)host.getResult(res_[SND]);

      String textx = null;
      String status = null;
      switch(msgOp_) {
      case 200: // submit
        textx = G.gs("EA81");
        status = GUtil.getWho() != 4 ? "SUBM" : "PREP";
        break;

      case 300: // approve
        textx = G.gs("EA83");
        status = "APPR";
        // unlock with the stored note.
        if (procnote_ != null) {
          rc = host.sendStoredNote(profile_.getText(3),
                                   "UNLOCK", procnote_);
          msg_.close();
          if (rc != 0) {
            errorBox(G.gss("EA82", G.vars.getText("SYS@EMP")), host.getText());
            break;
          }
        }
        break;

      case 400: // reject
        textx = G.gs("EA120");
        status = "REJC";
        break;
      }
      gr1.setText(4, status);
      formID_ = gr1.getText(0); // use new form id.
      grGen_.setText(0, formID_);
      fe1.setNewFromWorkList(gr1, false);
      msg_.close();
      // After a submit, the confirmation panel is TccSubRP when receipts exist and TccSubP
      // otherwise; other operations show an info box.
      if (msgOp_ == 200 && !GUtil.de) {
        boolean r = ts_.hasReceipts() || TccBase.getReceipts().count() > 0;
        pop(G.createObject("exc.tea." + (r ? "TccSubRP" : "TccSubP")),
            G.gs("EA84"), -1);
      }
      else {
        infoBox(G.gs("EA85"), G.gss("EA86", textx));
      }
      closeFrame();
      return true;
    }

    // Saves a draft; success clears the zcard into the prefill and closes the frame.
    case 2000: {
      String filename = saveDraft();
      if (filename == null) {
        errorBox(G.gs("ESD"), G.gss("CNS", G.data.getRow("CLM").getText(0)));
        return true;
      }
      infoBox(G.gs("SDS"), G.gs("YE1"));
      cleanupZCard();
      closeFrame();
      return true;
    }

    case 1800: {
      String[] sa = (String[])arg1;
      sa[0] = G.gs("SUB");
      return true;
    }

    // Fills the caller's three strings, with an approve / reject caption for who 32 or 2; returns
    // false when the form is read-only.
    case 1000: {
      String[] sa1 = (String[])arg3;
      sa1[0] = "P";
      sa1[1] = "N";
      int who = GUtil.getWho();
      if (who == 32 || who == 2) {
        sa1[2] = G.gs("APP") + " / " + REJECT;
      }
      return !GUtil.isRead();
    }

    default:
      return true;
    }

    // verify the password before sending.
    //
    FeLogon fe =  (FeLogon)G.getObject("exc.fe.FeLogon");
    String pass1 = pass.getText();
    String pass2 = host.getPassword();
    // regionMatches over the longer length needs equal lengths and ignores case: "abc" matches
    // "ABC", but "ab" fails against "abc" because the region runs past "ab".
    if (pass_ && !pass1.regionMatches(true, 0, pass2, 0,
                                      Math.max(pass1.length(), pass2.length()))
        ) {
      errorBox(G.gs("IPP"));
      setCursor(pass);
      enaBut_.setEnabled(true);
    }
    else {
      String text;
      if (msg == 200) text = G.gs("EA70");
      else if (msg == 300) text = G.gs("EA71");
      else text = REJECT;

      // msgOp_ is recorded before any popup so case 201 knows the operation. Rejects first ask for
      // a reason (401), and audit submits ask for an audit reason (399); these handlers are called
      // at once with ans_.
      msg_ = new GMessage(text + "^" + OMP, 4096);
      msg_.setPopClose(false);
      msgOp_ = msg;
      if (msg == 400) {
        TccReject tt = new TccReject();
        pop(tt, G.gss("RJR", REJECT), 402);
        onChange(401, ans_, null, null);
      }
      else if (msg == 200 && aud_) {
        audpan_ = new TccAudRsn();
        pop(audpan_, "", 402);
        onChange(399, ans_, null, null);
      }
      else {
        apop(msg_, text, 201);
      }
    }
    return true;
  }

  // 0 - submit, 1 - approver
  private GRow getZCardData(int op)
  {
    GRow gr = TccBase.getZCard();
    int i, count = gr.count();
    GRow grMain = null, grAdv = new GRow(), gra, dr, adv;
    GRow grPrepare = null;
    boolean fEmp = GUtil.getWho() != 4;
    String s;
    double[] da;

    if (count > 0 && op == 0) {
      GVector grAdd = new GVector();
      GVector grDel = new GVector();
      GVector grPrep = new GVector();

      String del = "Deleted", add = "Applied";
      da = new double[2];
      for (i = 0; i < count; i++) {
        gra = gr.getRow(i);
        aud:
        {
          s = gra.getText(0);
          boolean d = s.equals(del);
          boolean a = s.equals(add);
          if (!(a || d)) {
            break aud;
          }
          dr = gra.getRow(6);
          s = dr.getText(15);
          if (d) {
            grDel.addElement(s);
          }
          else {
            if (TccBase.isAdvance(dr.getText(0))) {
              adv = new GRow();
              adv.setText(0, s);
              da[0] = dr.getNumber(3);
              da[1] = dr.getNumber(4);

              // hack to take care of carry over.
              if (!dr.getText(66).equals("CARRY")) {
                da[0] += dr.getNumber(55);
                da[1] += dr.getNumber(56);
              }
              adv.setNumber(1, GUtil.round(da[0], dr.number(3).getDecimal()));
              adv.setNumber(2, G.round(da[1]));
              grAdv.add(adv);
            }
            else {
              grAdd.addElement(s);
            }
            grPrep.addElement(s);
          }
        }
      }
      if (grAdd.size() > 0 || grDel.size() > 0) {
        grMain = new GRow();
        grMain.setArray(0, grAdd.toStringArray());
        grMain.setArray(1, grDel.toStringArray());
      }
      // For who 4, applied keys are recorded in ZPREPARE array 0, so a later op 0 compare can
      // match unapplied items against them.
      if (!fEmp && grPrep.size() > 0) {
        grPrepare = G.data.getRow("ZPREPARE");
        grPrepare.setRowType(false, true, false);
        grPrepare.setArray(0, grPrep.toStringArray());
      }
    }

    if (op == 1 || op == 0 && fEmp) {
      grPrepare = G.data.getRow("ZPREPARE");
      String[] sa = grPrepare.getArray(0);
      GRow grUn = G.data.getRow("ZUNAPPLY");
      if (grUn != null) {
        if (grMain == null) grMain = new GRow();
        count = grUn.count();
        GVector un = new GVector();
        for (i = 0; i < count; i++) {
          s = grUn.getText(i);
          // Op 1 takes every unapplied key; op 0 takes only those also present in ZPREPARE array
          // 0.
          if (op == 1 || // get all
              op == 0 && sa != null && GUtil.find(sa, s) != -1 // do compare
              ) {
            un.addElement(s);
          }
        }
        if (un.size() > 0) {
          grMain.setArray(2, un.toStringArray());
        }
      }
    }
    
    if (grAdv.count() > 0) {
      if (grMain == null) grMain = new GRow();
      grMain.setRow(3, grAdv);
    }

    return grMain;
  }

  /**
   * Puts held deleted rows back first so their keys also remove prefill rows. Then it drops the
   * matching prefill row for each applied or deleted entry, restores unapplied items, deletes the
   * zcard and saves the prefill.
   */
  private void cleanupZCard()
  {
    GRow grZCard = TccBase.getZCard();
    int i, j, count = deleted_.count();
    for (i = 0; i < count; i++) {
      grZCard.addRow(deleted_.getRow(i));
    }
    count = grZCard.count();
    GRow pre = TccBase.getPrefill(TccBase.PREFILL);
    String s;

    if (count > 0) {
      String del = "Deleted", add = "Applied";
      for (i = count-1; i >= 0; i--) {
        GRow gra = grZCard.getRow(i), dr, adv;
        s = gra.getText(0);
        
        if (s.equals(del) || s.equals(add)) {
          dr = gra.getRow(6);
          String key = gra.getRow(6).getText(15);
          int counta = pre.count();
          for (j = 0; j < counta; j++) {
            if (pre.getRow(j).getText(15).equals(key)) {
              // applied advance with a carry over: keep the row and
              // reset it to the carried amounts.
              //
              if (s.equals(add) && TccBase.isAdvance(pre.getRow(j).getText(0)) && dr.getNumber(55) != 0 &&
                  dr.getText(66).equals("CARRY")) {
                adv = pre.getRow(j);
                adv.setNumber(3, G.round(dr.getNumber(55))); // CARRY
                adv.setNumber(4, G.round(dr.getNumber(56))); // CARRY
                adv.setText(47, "Y"); // CARRY
                adv.setRow(46, new GRow());
              }
              else {
                pre.delete(j);
              }
              break;
            }
          }
        }
      }
    }

    // put back unapplied items in to prefill.
    GRow grUn = G.data.getRow("ZUNAPPLY");
    if (grUn != null) {
      count = grZCard.count();
      int counta = grUn.count();
      for (i = 0; i < counta; i++) {
        s = grUn.getText(i);
        loop: {
          for (j = 0; j < count; j++) {
            GRow grb = grZCard.getRow(j).getRow(6);
            if (!grb.getText(15).equals(s)) continue;
            // An unapplied item goes back into the prefill only when its key is absent. A blank
            // type is filled from zcard texts 1 and 3.
            if (!checkPreExists(s, pre)) {
              // if this is a new name created with unapplied, use original.
              if (grb.getText(0).trim().equals("")) {
                GRow zc = grZCard.getRow(j);
                grb.setText(0, zc.getText(1)); // use original employee type.
                grb.setText(1, zc.getText(3)); // use orig accts name.
              }
              pre.add(grb);
            }
            break loop;
          }
        }
      }
    }

    TccBase.deleteZCard();
    TccBase.savePrefill();
  }

  /**
   * Linear search of prefill rows by key text 15.
   */
  private boolean checkPreExists(String key, GRow pre)
  {
    int counta = pre.count();
    for (int j = 0; j < counta; j++) {
      if (pre.getRow(j).getText(15).equals(key)) return true;
    }
    return false;
  }

  /**
   * Gives the form a new "drf" file name unless it already has one. The data is saved only if the
   * profile save worked, and the draft listed only if the data save worked. Returns the file name,
   * or null on failure.
   */
  protected static String saveDraft()
  {
    String filename = null;

    TccBase.saveLists();
    GRow grGen = G.data.getRow("CLM");
    filename = grGen.getText(0);
    if (!filename.startsWith("drf")) {
      filename = G.getNewFileName("drf");
      grGen.setText(0, filename);
    }
    boolean r = G.data.getRow("PROFILE").saveFile("user.pro");
    TccBase.storeMiscReceipts();
    FeList fe = (FeList)G.getObject("exc.fe.FeList");
    GRow ctl = fe.storeControl(filename);
    if (r) r = G.data.save(filename);
    if (r) fe.addDraft(filename, ctl);

    return r ? filename : null;
  }

  // move deleted entries out of the zcard; cleanupZCard() adds them back.
  private void erasePrefill()
  {
    int i, zcount;
    GRow gr, zCard = TccBase.getZCard();
    zcount = zCard.count();
    deleted_.deleteAll();
    // Walks backwards so deleting at index i leaves the unvisited lower indexes valid.
    for (i = zcount - 1; i >= 0; i--) {
      gr = zCard.getRow(i);
      if (gr.getText(0).equals("Deleted")) {
        deleted_.addRow(gr);
        zCard.delete(i);
      }
    }
  }

  /**
   * Collects the current zcard rows into a new GRow for restoreZCard.
   */
  public static GRow saveZCard()
  {
    GRow zCard = TccBase.getZCard(), save = new GRow();
    for (int i = 0; i < zCard.count(); i++) {
      save.addRow(zCard.getRow(i));
    }
    return save;
  }

  /**
   * Empties the zcard, re-adds the saved rows, then stores it back through setZCard.
   */
  public static void restoreZCard(GRow saveZCard)
  {
    GRow zcard = TccBase.getZCard();
    zcard.deleteAll();
    for (int i = 0; i < saveZCard.count(); i++) {
      zcard.addRow(saveZCard.getRow(i));
    }
    TccBase.setZCard(zcard);
  }

  // compress zcard. optionally delete empty items that are not in the unapply list.
  // applied items that don't exist in EXP are changed to ReApply.
  protected static void compressZCard(int type, boolean fclose)
  {
    GRow grUn = G.data.getRow("ZUNAPPLY"), grExp = G.data.getRow("EXP");
    int countu = grUn != null ? grUn.count() : 0, count = grExp.count();

    GRow zCard = TccBase.getZCard();
    int z, zcount = zCard.count();
    // Rows with an empty type are removed only when fclose is set and their key is not in
    // ZUNAPPLY. For SAVE, each "Applied" row whose key matches no EXP row's text 15 becomes
    // "ReApply" when fclose is set.
    for (z = zcount - 1; z >= 0; z--) {
      GRow gr = zCard.getRow(z);
      String s = gr.getText(0);
      if (s.length() == 0) {
        // deletable only if not part of unapply.
        boolean del = true;
        if (grUn != null) {
          String s1 = gr.getRow(6).getText(15);
          for (int i = 0; i < countu; i++) {
            if (grUn.getText(i).equals(s1)) {
              del = false;
              break;
            }
          }
        }
        if (fclose && del) zCard.delete(z);
        continue;
      }
      if (type != TccBase.SAVE || !s.equals("Applied")) continue; // prepare apply/reapply.
      
      GRow ref = gr.getRow(6);
      String refkey = ref.getText(15);
      boolean ok = false;
      for (int j = 0; j < count; j++) {
        GRow gra = grExp.getRow(j);
        String pre = gra.getText(15); // ref key.
        if (pre.length() >= 0 && pre.equals(refkey)) {
          ok = true;
          break;
        }
      }
      if (!ok && fclose) gr.setText(0, "ReApply");
    }
  }
}
