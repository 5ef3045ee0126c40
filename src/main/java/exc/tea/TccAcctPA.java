/*
 * Lets the user split the report's expense total, or its credit total when isExpense_ is false,
 * across up to MAXNO accounts, each line holding an account, an amount and a percentage. The
 * stored "AAL" rows from G.data are the shared state: the list shows only the rows with a nonzero
 * amount on this panel's side, and the fields edit a separate buffer row that Add copies into both
 * the stored rows and the list. Typing an amount fills in the matching percentage and the reverse,
 * and calcTotals refreshes the read-only total and remainder fields after each change. onStart
 * must run before onOpen, which fetches the current total from TeaSum and drops this side's rows
 * when that total changed since the last open. onClose then refuses an over-allocation, or any
 * remainder when full allocation is required.
 */
package exc.tea;

import exc.com.GRow;
import exc.com.GUtil;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GCombo;
import exc.gx.GGroupbox;
import exc.gx.GList;
import exc.gx.GNumber;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GText;

import java.awt.Color;

public class TccAcctPA	 extends GPanel implements TccPrintInt
{
    private static final int YDELTA = 19;
    private static final int CXBUT = 50;

    /**
     * Static, so an ACCTMAX value read in onStart changes the limit for every instance; it caps
     * how many list lines Add accepts.
     */
    private static int MAXNO = 3;
    /**
     * Edit buffer bound to the account, amount and percent fields; a list selection loads it and
     * Add copies it.
     */
    private GRow grBuffer = null;
    private GRow theData_ = null;
    private GCombo fAcct = null;
    private GNumber fAmt = null;
    private GNumber fPercent = null;
    private GNumber fTotal = null;
    private GNumber fTotalP = null;
    private GNumber fRemain = null;
    private GNumber fRemainP = null;
    private GButton fAdd = null;
    private GButton fDelete = null;
    private GList lst = null;
    /**
     * Total for this panel's side from TeaSum; amounts and percentages are converted against it.
     */
    private double repExpense_ = 0;
    private GButton fAccount = null;
    /**
     * Selects the side: expense uses AAL_AMTEXPENSE, otherwise AAL_AMTCREDIT, as chosen into fld_.
     */
    protected boolean isExpense_ = true;

    private int fld_;
    private boolean fAll_;
    /**
     * Totals stored under ACCTTOTS, index 0 expense and 1 credit, used to notice that the report
     * total changed between opens.
     */
    private GRow grSaveTotals = null;
    /**
     * Answer from the delete confirmation, set by message 555.
     */
    private boolean fAns_;
    private boolean canupd_;
    /**
     * The stored row currently loaded for editing, or null on the new line; the duplicate check
     * skips it so an update may keep its own account.
     */
    private GRow thisRow_ = null;

    public TccAcctPA()
    {
        theData_ = G.data.getRow("AAL");
        int cnt = theData_.count();
        // Walks backwards so each delete does not shift the rows still to be checked; rows without
        // an account name are dropped before any other use.
        for (int i = cnt - 1; i >= 0; --i)
        {
            GRow gr = theData_.getRow(i);
            if (gr.isBlank(T.AAL_ACTNAME))
            {
                theData_.delete(i);
            }
        }
        setSize(580, 295);
    }

    public void onStart()
    {
        // Editing needs write access, GUtil.getUWho() other than 64, and, when GUtil.getWho() is
        // 2, ACCTAPP set to something other than "N"; without it the fields stay protected and Add
        // and Delete are disabled.
        canupd_ = GUtil.isWrite() && ((GUtil.getWho() != 2) || !G.vars.getText("ACCTAPP").equals("N")) && GUtil.getUWho() != 64;
        fld_ = (isExpense_ ? T.AAL_AMTEXPENSE : T.AAL_AMTCREDIT);
        int xOffset, yOffset;
        int n = (int)G.vars.getNumber("ACCTMAX");
        if (n > 0)
        {
            MAXNO = n;
        }
        // When ACCT_TOTALL is "Y" the whole total must be allocated: onClose rejects any remainder
        // and the warning text changes.
        fAll_ = G.vars.getText("ACCT_TOTALL").equals("Y");
        //init the list from the stored rows
        int count = theData_.count();
        lst = new GList();
        for (int i = 0; i < count; ++i)
        {
            GRow dr = theData_.getRow(i);
            // Only rows carrying an amount on this side are listed; the other side's amount is
            // zeroed so a row counts for one side only.
            if (dr.getNumber(fld_) != 0)
            {
                dr.setNumber(isExpense_ ? T.AAL_AMTCREDIT : T.AAL_AMTEXPENSE, 0);
                lst.add(formatLine(dr), dr);
            }
        }
        grBuffer = new GRow();
        GPicture pic = new GPicture("acct2.gif");
        add(TccSub.XPIC, TccSub.YPIC, pic);
        GText txt = new GText(G.gs(isExpense_ ? "AC4" : "AC3"));
        txt.setForeground(TccSub.COLOR_HEAD);
        txt.setFont(TccSub.FONT_HEAD);
        add(TccSub.XHEAD, TccSub.YHEAD, txt);
        GGroupbox grp = new GGroupbox();
        grp.setBackground(G.COLOR_PANEL_BACKGROUND);
        grp.setBorder(Color.black);
        add(TccSub.XBODY, TccSub.YBODY, 530, 100, grp);

        lst.setMessage(200);
        lst.addColumn(150, G.gs("CTO"));
        lst.addColumn(150, G.gs("AMT"), 3);
        lst.addColumn(149, G.gs("PCT"), 3);
        // A one-pixel empty fourth column; formatLine supplies only three values.
        lst.addColumn(1, "");
        if (canupd_)
        {
            // With a new-line entry, selecting it passes the GList itself as the object, which is
            // how messages 100 and 200 tell a new line from a stored row.
            lst.setNewLine(true);
        }
        add(grp.left() - 1, grp.bottom() - 2, 533, 150, lst);
        yOffset = 53;
        xOffset = 115;
        //fAcct
        fAcct = new GCombo(grBuffer.defineText(T.AAL_ACTNAME));
        fAcct.setSearch(true);
        fAcct.setMessage(302);
        fAcct.setKeyMessage(302);
        fAcct.setLabelc(G.gs("CTO"));
        add(xOffset, yOffset, 120, 18, fAcct);

        GButton fAcctBut = new GButton();
        fAcctBut.setTabable(false);
        fAcctBut.setPicture("minidet2.gif");
        fAcctBut.setBorder(Color.black);
        fAcctBut.setMessage(900);
        add(fAcct.right(), yOffset + 1, 21, 15, fAcctBut);
        //fAmt
        yOffset += YDELTA;
        // Bound to fld_, so this field edits the expense or the credit column depending on the
        // side.
        fAmt = new GNumber(grBuffer.defineNumber(fld_));
        fAmt.setPositive(true);
        fAmt.setKeyMessage(300);
        fAmt.setLabelc(G.gs("AMT"));
        add(xOffset, yOffset, 120, 18, fAmt);
        if (canupd_)
        {
            fAmt.setProtectPanel(false);
        }
        //fPercent
        fPercent = new GNumber(grBuffer.defineNumber(T.AAL_PERCENT));
        fPercent.setKeyMessage(301);
        fPercent.setLabelc(G.gs("OPC"));
        fPercent.setPositive(true);
        add(fAmt.right() + 80, yOffset, 60, 18, fPercent);
        if (canupd_)
        {
            fPercent.setProtectPanel(false);
        }
        //fTotal
        yOffset += YDELTA;
        fTotal = new GNumber();
        fTotal.setProtect(true);
        fTotal.setBackground(Color.lightGray);
        fTotal.setLabelc(G.gs("TCH"));
        add(xOffset, yOffset, 120, 18, fTotal);
        //fTotalP
        fTotalP = new GNumber();
        fTotalP.setProtect(true);
        fTotalP.setBackground(Color.lightGray);
        add(fTotal.right() + 80, yOffset, 60, 18, fTotalP);
        //fRemain
        yOffset += YDELTA;
        fRemain = new GNumber();
        fRemain.setProtect(true);
        fRemain.setBackground(Color.lightGray);
        fRemain.setLabelc(new StringBuffer().append('*').append(G.gs("RMG")).toString());
        add(xOffset, yOffset, 120, 18, fRemain);
        //fRemainP
        fRemainP = new GNumber();
        fRemainP.setProtect(true);
        fRemainP.setBackground(Color.lightGray);
        add(fTotal.right() + 80, yOffset, 60, 18, fRemainP);
        //Warning text
        yOffset += 16;
        xOffset = grp.left() + 1;
        txt = new GText(new StringBuffer().append('*').append(G.gs(fAll_ ? "YMC" : "RAW")).toString());
        txt.setFont(G.getFont("Helvetica", 2, 10));
        txt.setForeground(new Color(130, 0, 0));
        add(xOffset, yOffset, txt);
        if (canupd_)
        {
            fAcct.setProtectPanel(false);
        }

        //Now the button group - shift the group box 15 pixels to the left
        xOffset = grp.right() - CXBUT - 15;
        grp = new GGroupbox();
        grp.setBackground(Color.lightGray);
        grp.setBorder(Color.black);
        add(xOffset - 15, 45, 80, 100, grp);

        //Now add in the buttons...
        GButtonGroup bg = new GButtonGroup();
        add(bg);
        //fAdd
        yOffset = grp.top() + 10;
        fAdd = new GButton(ADD);
        fAdd.setMessage(100);
        add(xOffset, yOffset, CXBUT, 20, fAdd);
        fAdd.setEnabled(canupd_);
        bg.add(fAdd);
        bg.setDefault(fAdd);
        //fDelete
        fDelete = new GButton(G.gs("DEL"));
        fDelete.setMessage(101);
        add(xOffset, yOffset + YDELTA + 6, CXBUT, 20, fDelete);
        // Delete stays off until setButtons sees a stored row selected.
        fDelete.setEnabled(false);
        bg.add(fDelete);
        clearRecord();
        setCursor(fAcct);
        return ;
    }

    public boolean onOpen()
    {
        TeaSum ts_ = (TeaSum)G.createObject("exc.tea.TeaSum");
        double[] da = ts_.getTotal();
        int i = (isExpense_ ? 0 : 1);
        // da holds the expense total at index 0 and the credit total at index 1.
        repExpense_ = da[i];
        grSaveTotals = G.data.getRow("ACCTTOTS");
        grSaveTotals.setRowType(false, true, false);
        //check against the saved expense/credit totals
        if (grSaveTotals != null)
        {
            // A changed report total invalidates this side's split, so its rows are deleted from
            // the stored data and the list is emptied; rows of the other side stay.
            if (grSaveTotals.getNumber(i) != repExpense_)
            {
                int z;
                for (z = theData_.count() - 1; z >= 0; --z)
                {
                    int amtToGrab = (isExpense_ ? T.AAL_AMTEXPENSE : T.AAL_AMTCREDIT);
                    if (theData_.getRow(z).getNumber(amtToGrab) != 0)
                    {
                        theData_.delete(z);
                    }
                }
                lst.removeAll();
            }
        }
        // Storing the current totals makes the next open, and message 1000, compare against this
        // state.
        grSaveTotals.setNumber(0, da[0]);
        grSaveTotals.setNumber(1, da[1]);
        calcTotals();
        TeaAccount.cbLoadAcct(fAcct);
        clearRecord();
        setButtons(true);
        Tea.setStatus(G.vars.getText("INST_PCTACCT"));
        if (canupd_)
        {
            // Editors start on the new line; read-only users see the first stored row.
            lst.selectNew();
        }
        else
        {
            lst.select(0);
        }
        return true;
    }

    /**
     * Sums the amounts of rows with a nonzero amount; the shown percentage is recomputed from the
     * amounts, not taken from the stored percents. Example: a total of 200 with rows of 50 and 30
     * gives total 80, 40.00 percent, remainder 120 and 60 percent. Fields are written only once
     * the panel has started.
     */
    private void calcTotals()
    {
        int count = theData_.count();

        double d = 0.0;
        double tot = 0.0;
        double per = 0.0;
        for (int i = 0; i < count; ++i)
        {
            GRow dr = theData_.getRow(i);
            double totl = dr.getNumber(fld_);
            if (totl != 0.0)
            {
                double perl = dr.getNumber(T.AAL_PERCENT);
                tot += totl;
                per += perl;
            }
        }
        d = G.round(repExpense_ - tot);
        if (isStarted())
        {
            fTotal.setNumber(tot);
            per = GUtil.round(100.0 * (tot / repExpense_), 2);
            fTotalP.setNumber(per);
            fRemain.setNumber(G.round(repExpense_ - tot));
            fRemainP.setNumber(100.0 - per);
        }
        return ;
    }

    /**
     * True means the new line is selected: Add reads ADD and Delete is off; false means a stored
     * row is selected: the button reads UPDATE and Delete follows canupd_.
     */
    private void setButtons(boolean b)
    {
        fDelete.setEnabled(!b && canupd_);
        fAdd.setText(b ? GPanel.ADD : GPanel.UPDATE);
        fAdd.setEnabled(canupd_);
    }

    public boolean onChange(int msg,
                            Object o1, Object o2, Object o3)
    {
        boolean rc = true;
        switch (msg)
        {
            case 100:
            {
                //fAdd
                //edit checks
                if (fAcct.isBlank())
                {
                    error(fAcct, REQUIRED);
                    return false;
                }
                if (fAmt.isBlank())
                {
                    error(fAmt, REQUIRED);
                    return false;
                }
                if (fPercent.isBlank())
                {
                    error(fPercent, REQUIRED);
                    return false;
                }
                //check for new or old
                Object o = lst.getSelectedObject();
                // The selected object is the GList itself only on the new line, so fNew tells
                // adding from updating.
                boolean fNew = (o instanceof GList);
                //check for duplicates
                String act = grBuffer.getText(T.AAL_ACTNAME);
                int count = theData_.count();
                // An account may appear once per side; on update the row being edited is excluded
                // so saving it unchanged passes.
                for (int k = 0; k < count; ++k)
                {
                    GRow t = theData_.getRow(k);
                    if ((t.getText(T.AAL_ACTNAME).equals(act))
                        && (t.getNumber(fld_) != 0.0)
                        && (fNew || (thisRow_ != t)))
                    {
                        error(fAcct, G.gs("OOE"));
                        return false;
                    }
                }
                //made it! add it
                GRow dr = (GRow)grBuffer.copy();
                String[] s = formatLine(dr);
                if (fNew)
                {
                    // The limit applies only to new lines, so updating a row is allowed even at
                    // MAXNO.
                    if (lst.count() >= MAXNO)
                    {
                        error(fAcct, G.gss("MXA", f(MAXNO)));
                        return false;
                    }
                    // Zeroes the other side's column so the new row belongs to this side only.
                    dr.setNumber(isExpense_ ? T.AAL_AMTCREDIT : T.AAL_AMTEXPENSE, 0);
                    theData_.add(dr);
                    lst.add(s, dr);
                    lst.forceVisible(lst.count());
                    clearRecord();
                }
                else
                {
                    GRow drold = (GRow)lst.getSelectedObject();
                    // The stored row is found by the object held in the list, since list positions
                    // skip rows of the other side and do not match stored positions.
                    theData_.setRow(theData_.find(drold), dr);
                    lst.replace(s, dr);
                    // Keeps pointing at the replacement so a second update of the same line still
                    // passes the duplicate check.
                    thisRow_ = dr;
                }
                calcTotals();
                setCursor(fAcct);
                break;
            }
            case 101:
            //fDelete
            {
                if (GUtil.cdel)
                {
                    yesNoBox(G.gs("CD1"), G.gs("AYS"), 555);
                    // fAns_ is read right after the box, so message 555 must have set it by then;
                    // an answer not starting with "Y" leaves everything unchanged.
                    if (!fAns_)
                    {
                        break;
                    }
                }
                int index = lst.getSelectedIndex();
                //the list holds only part of the stored rows, so find the row itself
                GRow drDel = (GRow)lst.getObject(index);
                lst.delete(index);
                lst.select(lst.getSelectedIndex());
                theData_.delete(theData_.find(drDel));
                setCursor(fPercent);
                //update totals
                calcTotals();
                break;
            }
            case 200:
            //lst
            {
                // o3 is the selected object: the GList for the new line, otherwise a stored row,
                // which is loaded into the buffer and so into the fields.
                boolean b = o3 instanceof GList;
                if (b)
                {
                    clearRecord();
                    thisRow_ = null;
                }
                else
                {
                    GRow dr = (GRow)o3;
                    grBuffer.load(dr);
                    thisRow_ = dr;
                }
                setButtons(b);
                break;
            }
            case 300:
            //fAmt
            {
                // Converts the typed amount into a percentage of the total. When the other lines
                // plus this amount equal the total exactly but the rounded percentages miss 100,
                // the percentage becomes what is left of 100: with others at 33.33 and 33.33 and a
                // third amount completing the total, it becomes 33.34.
                double per = sumIt(false);
                double aa = sumIt(true) + fAmt.getNumber(); //So amount will correspond with percentage
                double d;
                d = G.round(100.0 * (fAmt.getNumber() / repExpense_));
                if ((Math.abs(G.round(100.0 - (per + d))) > 0.0) && aa == (repExpense_))
                {
                    d = 100.0 - per;
                }
                fPercent.setNumber(d);
                break;
            }
            case 301:
            //fPercent
            {
                // The mirror case: the typed percentage sets the amount, and when all percentages
                // reach exactly 100 the amount becomes the rest of the total, so rounding cannot
                // leave a gap.
                double amt = sumIt(true);
                double pp = sumIt(false) + fPercent.getNumber(); //So percentage will correspond with amount
                double d;
                d = G.round((fPercent.getNumber() / 100.0) * repExpense_);
                if ((Math.abs(G.round(amt + d - repExpense_)) > 0.0) && (pp == 100))
                {
                    d = G.round(repExpense_ - amt);
                }
                fAmt.setNumber(d);
                break;
            }

            case 302:
            //fAcct
            {
                //if account exists, ignore
                String text = getText(o1);
                // An unknown, nonempty account name opens the account panel as if its button had
                // been pressed.
                if ((text.length() != 0) && (-1 == fAcct.find(text)))
                {
                    onChange(900, null, null, null);
                }
                break;
            }
            case 555:
            //this is here for delete verification
            fAns_ = getText(o1).startsWith("Y");
            break;
            case 900:
            //button to add acct
            {
                TeaAccount tt = (TeaAccount)G.createObject("exc.tea.TeaAccount");
                tt.setList(fAcct.getText());
                // The account panel answers with message 901, its first object carrying the chosen
                // text or CANCEL.
                pop(tt, "", 901);
                break;
            }
            case 901:
            {
                String text = getText(o1);
                // Nothing happens when the panel was cancelled and the typed account is already
                // known. Otherwise a read-only user gets no change; a cancel falls back to
                // ACCT_SHOWDEF and any other answer becomes the account, after which the combo is
                // reloaded and the list rebuilt from the stored rows.
                if(!(text.equals(CANCEL) && TeaAccount.getList().find(fAcct.getText())!= -1))
                {
                    if (!canupd_)
                    {
                        break;
                    }
                    if (text.equals(CANCEL))
                    {
                        fAcct.setText((G.vars.getText("ACCT_SHOWDEF") != null) ? G.vars.getText("ACCT_SHOWDEF") : "");
                    }
                    else
                    {
                        fAcct.setText(text);
                    }
                    TeaAccount.cbLoadAcct(fAcct);
                    int count = theData_.count();
                    lst.removeAll();
                    for (int j = 0; j < count; ++j)
                    {
                        GRow dr = theData_.getRow(j);
                        if (dr.getNumber(fld_) != 0)
                        {
                            dr.setNumber(isExpense_ ? T.AAL_AMTCREDIT : T.AAL_AMTEXPENSE, 0);
                            lst.add(formatLine(dr), dr);
                        }
                    }
                }
                break;
            }
            case 1000:
            {
                // Only when TOTAL accounting is on: o3 is a two-element array answered with "P"
                // and a flag that becomes "Y" when the report total differs from the totals saved
                // at the last open.
                rc = TccBase.getAccounting("TOTAL");
                if (rc)
                {
                    //Grab the expenses/credits from this acct pan
                    String[] sa = (String[])o3;
                    sa[0] = "P";
                    sa[1] = "N";
                    //check against the saved expense/credit totals
                    int i = (isExpense_ ? 0 : 1);
                    TeaSum ts_ = (TeaSum)G.createObject("exc.tea.TeaSum");
                    double[] da = ts_.getTotal();
                    if (grSaveTotals != null)
                    {
                        if (grSaveTotals.getNumber(i) != da[i])
                        {
                            sa[1] = "Y";
                        }
                    }
                    // A zero total leaves nothing to split, so this side's rows are removed and rc
                    // reports false.
                    if (da[i] == 0.0)
                    {
                        rc = false;
                        int z;
                        for (z = theData_.count() - 1; z >= 0; --z)
                        {
                            int amtToGrab = (isExpense_ ? T.AAL_AMTEXPENSE : T.AAL_AMTCREDIT);
                            if (theData_.getRow(z).getNumber(amtToGrab) != 0)
                            {
                                theData_.delete(z);
                            }
                        }
                        if (lst != null)
                        {
                            lst.removeAll();
                        }
                    }
                }
                break;
            }
            case 1800:
            {
                // o1 receives the panel heading for this side.
                String[] sa = (String[])o1;
                sa[0] = G.gs(isExpense_ ? "AC4" : "AC3");
                break;
            }
        }
        return rc;
    }

    /**
     * A Boolean argument is accepted without checks; otherwise o1 is a boolean array whose first
     * element says whether to show the error. A negative remainder, meaning more was allocated
     * than the total, always fails; with fAll_ any remainder other than zero fails as well.
     */
    public boolean onClose(Object o1)
    {
        if (o1 instanceof Boolean) //ignore Boolean type call
        {
            return true;
        }
        boolean doErr = ((boolean[])o1)[0];
        double d = fRemain.getNumber();
        if (d < 0)
        {
            String s = null;
            if (doErr)
            {
                String[] se =
                {
                    G.formatC(fTotal.getNumber()), G.formatC(repExpense_)
                };
                errorBox(G.gss("TAC", se));
            }
            return false;
        }
        else if (fAll_ && (d != 0))
        {
            if (doErr)
            {
                errorBox(G.gs("AEM"));
            }
            return false;
        }
        return true;
    }

    /**
     * Three display values: account name, this side's amount through G.formatC, and the percent
     * with two decimals.
     */
    private String[] formatLine(GRow dr)
    {
        String[] sa = new String[3];
        sa[0] = dr.getText(T.AAL_ACTNAME);
        sa[1] = G.formatC(dr.getNumber(fld_));
        sa[2] = GUtil.format(dr.getNumber(T.AAL_PERCENT), 2);
        return sa;
    }

    /**
     * Besides emptying the buffer and so the fields, puts back the default account for TOTAL.
     */
    private void clearRecord()
    {
        grBuffer.clear();
        //set the account back to its default
        TccBase.initAct("TOTAL", fAcct);
        return ;
    }

    /**
     * Leaves out the selected line because its value is the one being typed; amt chooses the
     * amount sum over the percent sum.
     */
    private double sumIt(boolean amt)
    {
        //sums up the list rows other than the selected one
        int count = lst.count();
        int index = lst.getSelectedIndex();
        double tot = 0.0;
        double per = 0.0;
        for (int i = 0; i < count; ++i)
        {
            if (i != index)
            {
                GRow dr = (GRow)lst.getObject(i);
                tot += dr.getNumber(fld_);
                per += dr.getNumber(T.AAL_PERCENT);
            }
        }
        return amt ? tot : per;
    }

    /**
     * Rebuilds its state from stored data, so it can run without onStart. Returns null when TOTAL
     * accounting is off or no row has an amount on this side; otherwise label and value pairs,
     * three per account with a blank pair between accounts, plus a blank pair and a
     * default-account entry for what is left when the percentages total less than 100.
     */
    public String[][] getPrintData()
    {
        String[][] prtDetail = null;
        if (TccBase.getAccounting("TOTAL"))
        {
            //Grab the expenses/credits from this acct pan
            TeaSum ts_ = (TeaSum)G.createObject("exc.tea.TeaSum");
            double[] da = ts_.getTotal();
            int i = (isExpense_ ? 0 : 1);
            repExpense_ = da[i];
            fld_ = (isExpense_ ? T.AAL_AMTEXPENSE : T.AAL_AMTCREDIT);
            double totPct = 0;
            double totAmt = 0;
            double amt = 0;
            int d = 0;
            int x = 0;
            int z = 0;
            int rows = 0;
            int detCount = 0;
            GRow acctRow = null;
            String showdef_ = "";
            String s = G.vars.getText("ACCT_SHOWDEF");
            // The leftover entry is shown under ACCT_SHOWDEF, or the EA95 text when that is empty.
            showdef_ = s.length() > 0 ? s : G.gs("EA95");
            theData_ = G.data.getRow("AAL");
            if (theData_.count() == 0)
            {
                return prtDetail;
            }
            GRow newData = new GRow();
            //Grab non-zero rows from the stored data and put them into a new row set.
            for (d = 0; d < theData_.count(); d++)
            {
                acctRow = theData_.getRow(d);
                amt = acctRow.getNumber(fld_);
                if (amt != 0.0)
                {
                    newData.addRow(acctRow);
                    x++;
                    totAmt += acctRow.getNumber(fld_);
                    totPct += acctRow.getNumber(T.AAL_PERCENT);
                }
            }
            if (x == 0)
            {
                return prtDetail; //No nonzero rows
            }
            if (totPct < 100.0)
            {
                z = 1;
            }
            // Size example: two accounts and a leftover entry (x 2, z 1) give 3*3 + 2 = 11 rows: 6
            // account lines, 1 separator, then 1 blank and 3 leftover lines.
            prtDetail = new String[3 * (x + z) + (x + z - 1)][2];
            for (d = 0; d < x; d++)
            {
                acctRow = newData.getRow(d);
                prtDetail[detCount][0] = G.gs("CTO");
                prtDetail[detCount][1] = acctRow.getText(T.AAL_ACTNAME);
                detCount++;
                prtDetail[detCount][0] = G.gs("AMT");
                prtDetail[detCount][1] = GUtil.format(acctRow.getNumber(fld_), 2);
                detCount++;
                prtDetail[detCount][0] = G.gs("PCT");
                prtDetail[detCount][1] = GUtil.format(acctRow.getNumber(T.AAL_PERCENT), 2);
                detCount++;
                if (d < x - 1)
                {
                    prtDetail[detCount][0] = " ";
                    prtDetail[detCount][1] = " ";
                    detCount++;
                } //a blank line makes space between two records
            }
            if (totPct < 100.0)
            {
                //get the showdef val
                prtDetail[detCount][0] = " ";
                prtDetail[detCount][1] = " ";
                detCount++;
                prtDetail[detCount][0] = G.gs("CTO");
                prtDetail[detCount][1] = showdef_;
                detCount++;
                prtDetail[detCount][0] = G.gs("AMT");
                prtDetail[detCount][1] = GUtil.format(repExpense_ - totAmt, 2);
                detCount++;
                prtDetail[detCount][0] = G.gs("PCT");
                prtDetail[detCount][1] = GUtil.format(100.0 - totPct, 2);
            }
            return prtDetail;
        }
        return prtDetail;
    }

    /**
     * Never returns null; an empty row set is returned when no stored data was loaded.
     */
    public GRow getData()
    {
        GRow gr = theData_;
        if (gr == null)
        {
            gr = new GRow();
        }
        return gr;
    }
}
