/*
 * Shows one checkbox for each general item in TccBase.genObjectsEx_, and checking an item can open
 * a tab that holds that item's panel. Each checkbox edits a one-character slot in the work row,
 * and gen2work and work2gen copy those slots to and from text 32 of the shared "CLM" row. onStart
 * builds the controls and must run before onOpen, lockChecks and setEnabled, which use fReport_
 * and chk_. onChange handles the messages: 100 for checkbox clicks, 200 for tab selection, 300 to
 * 349 for tab tips, and 800 and 801 for the report popup. Items in the same "GENEXC" group cannot
 * be checked together.
 */
package exc.tea;

import exc.com.GField;
import exc.com.GRow;
import exc.com.GVector;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GCheckbox;
import exc.gx.GPanel;
import exc.gx.GTabs;
import exc.gx.GText;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * The main tabbed panel in TEA.
 */
public class TccGeneral extends GPanel
{
    /**
     * Created only in onStart, so it stays null until then; the checkbox handler tests for that
     * null.
     */
    private GTabs theTabs = null;
    private Color instColor = Color.blue.darker();
    /**
     * Holds the panel of the tab that was selected when the last checkbox or tab message arrived.
     */
    private GPanel lastOpen = null;
    /**
     * grWork holds one text per item index, where "X" means checked; grGen is the "CLM" row, whose
     * text 32 stores one character per item index.
     */
    private GRow grWork = null, grGen = null;
    protected GButton fReport_ = null;
    /**
     * Each string is a group of item codes that exclude one another; an item belongs to a group
     * when its code occurs anywhere in the string.
     */
    private String[] exc_ = null;
    /**
     * Only the first chkCount_ entries are filled, because items whose panel refuses are skipped;
     * each checkbox's object is its index in genObjectsEx_, not its position here.
     */
    private GCheckbox[] chk_ = null;
    private int chkCount_ = 0;

    /**
     * General constructor for TccGeneral thing.
     */
    public TccGeneral()
    {
        grWork = new GRow();
        grGen = G.data.getRow("CLM");
        exc_ = G.vars.getArray("GENEXC");
    }

    public boolean onOpen()
    {
        // The button shows only when text 3 of "CLM" is non-empty, and it is null until onStart
        // has run.
        fReport_.setVisible(G.data.getRow("CLM").getText(3).length() > 0);
        Tea.setStatus(G.vars.getText("INST_GEN"));
        return true;
    }

    /**
     * Copy from general data row to work row.
     */
    protected void gen2work()
    {
        String s = grGen.getText(32);
        // Characters are taken at ge.index, so the string returned here must be at least ge.index
        // + 1 long.
        s = TccBase.ensureQuesSize(s);
        GVector v = TccBase.genObjectsEx_;
        int i, count = v.size();
        for(i = 0; i < count; ++i)
        {
            TccGen ge = (TccGen)v.elementAt(i);
            grWork.setText(ge.index, s.substring(ge.index, ge.index + 1));
        }
    }

    /**
     * Copy from work row to data row.
     */
    protected void work2gen()
    {
        String s = grGen.getText(32);
        s = TccBase.ensureQuesSize(s);
        char[] ca = s.toCharArray();
        GVector v = TccBase.genObjectsEx_;
        int i, count = v.size();
        for(i = 0; i < count; ++i)
        {
            TccGen ge = (TccGen)v.elementAt(i);
            s = grWork.getText(ge.index);
            // Any value other than "X" is stored as a space. For example, an empty work text at
            // index 2 sets ca[2] to ' '.
            ca[ge.index] = (s.equals("X") ? 'X' : ' ');
        }

        // Slots of indexes that no item uses keep their earlier characters.
        grGen.setText(32,  new String(ca));
    }

    public void onStart()
    {
        // Clears earlier controls so that a repeated start rebuilds the screen.
        removeAll();

        Font font_ = G.getFont("Helvetica", Font.BOLD, 12);

        // draw main label
        GText fGenLabel = new GText(G.gs("UAA"));
        fGenLabel.setForeground(Color.black);
        fGenLabel.setFont(G.FONT_BOLD);
        add(8, 6, fGenLabel);
        boolean tb = TccBase.toolbar_;
        int yy = (tb ? 35 : 50);
        int xx = 70;

        // add checkboxes
        gen2work();
        int i, k;
        theTabs = new GTabs();
        theTabs.setResize(2);
        // The tab panel's height and position depend on whether the toolbar is shown.
        if(tb) add(30, 143, 558, TccBase.TEA_EXPENSE_CY + 6, theTabs);
        else add(30, 170, 558, TccBase.TEA_EXPENSE_CY + 10, theTabs);
        // Stays hidden until the first tab is added in the checkbox handler.
        theTabs.setVisible(false);
        GVector genObjectsEx = TccBase.genObjectsEx_;
        TccGen ge = null;
        int count = genObjectsEx.size();
        GField df;
        GCheckbox chk;
        k = 0;

        // initialize bookkeeping for checkboxes
        chk_ = new GCheckbox[ count ];
        chkCount_ = 0;

        // nothing entered yet in TEA
        int adj = (tb ? 21 : 22);
        // When no "EXP" rows exist yet, items marked select start checked.
        boolean nf = (G.data.getRow("EXP").count() == 0);
        for(i = 0; i < count; ++i)
        {
            // get general object and possible panel; make sure
            // it's not forced un-selected
            ge = (TccGen)genObjectsEx.elementAt(i);
            GPanel p = ge.getObject();
            // Message 1000 asks the item's panel whether the item may appear; false drops both its
            // label and its checkbox.
            if(p != null && false == p.onChange(1000,
                                                ge.key, null, null))
            {
                continue;
            }

            // add text label for checkbox
            GText txt = new GText(ge.chklabel);
            txt.setResize(0);
            add(xx, yy - 1, 150, 18, txt);
            txt.setFont(font_);
            txt.setJustify(4);
            txt.setBackground(G.COLOR_PANEL_BACKGROUND);
            txt.setBorderStyle(3);

            // get data item to change
            df = grWork.defineText(ge.index);

            // create checkbox to enter data
            chk_[ chkCount_++ ] = chk = new GCheckbox(df);
            chk.setResize(0);
            chk.setLabel(ge.chktext);
            // Clicks send message 100 to onChange, and the Integer object lets the handlers find
            // the item.
            chk.setMessage(100);
            chk.setObject(new Integer(i));
            add(txt.right() + 10, yy - 3, chk);

            // check by default if item is set
            if(ge.select  && nf)
            {
                // Only the field is set here; the checkbox replay below adds the tab.
                df.setText("X");
            }

            // if protected, disable change
            if(ge.protect)
            {
                chk.setProtect(true);
            }
            // The position advances only for items that are shown, so skipped items leave no gap.
            yy += adj;
            ++k;
        }

        // keep tabbed panel below the checkboxes
        if(theTabs.top() < yy) theTabs.moveTo(theTabs.left(), yy);

        // simulate pushing checkboxes
        for(i = 0; i < chkCount_; ++i)
            onChange(100, chk_[i].getText(), "", chk_[i].getObject());

        // add report button
        String infoTxt = G.vars.getText("RPTBUTTON");
        // A null or blank "RPTBUTTON" falls back to the "RI1" text.
        if(infoTxt == null || (infoTxt != null && infoTxt.trim().equals("")))
            infoTxt = G.gs("RI1");
        fReport_ = new GButton(infoTxt);
        fReport_.setMessage(800);
        Graphics g = getPanel().getGraphics();
        FontMetrics fm = g.getFontMetrics();
        // The width is the text width plus 12 pixels. For example, text 88 pixels wide gives 100,
        // so the button is centred at x 560 with its left edge at 510.
        int cxBut = fm.stringWidth(infoTxt) + 12;
        g.dispose();
        // The button is always created but added only when genpop_ is set.
        if(TccBase.genpop_)
            add(560 - (cxBut / 2), 11, cxBut, 16, fReport_);

        // force open of first tab every time screen shows up
        try
        {
            // Selects tab 0 through message 200; any exception is ignored so that the start still
            // finishes.
            onChange(200, "", "", theTabs.getObject(0));
            theTabs.setTab(0);
        } catch(Exception ignore) {};

        // Once any "EXP" row exists, items marked oncev are locked.
        lockChecks(G.data.getRow("EXP").count() > 0);
    }

    /**
     * Disables a checkbox when its item is marked once and is checked, or is marked oncev and next
     * is true. This method never re-enables a checkbox.
     */
    protected void lockChecks(boolean next)
    {
        int i, k, count = chkCount_;
        for(i = 0; i < count; ++i)
        {
            k = ((Integer)chk_[i].getObject()).intValue();
            TccGen ge = (TccGen)TccBase.genObjectsEx_.elementAt(k);
            if((ge.once && chk_[i].getText().equals("X"))
                    || (ge.oncev && next))
            {
                chk_[i].setEnabled(false);
            }
        }
    }

    public boolean onClose(Object value)
    {
        // The value must be a Boolean; a forward close locks the checkboxes.
        boolean forward = ((Boolean)value).booleanValue();
        if(forward)
        {
            lockChecks(true);
        }

        return true;
    }

    public boolean sendonClose()
    {
        // The panel of the selected tab is asked to close as well, and its refusal becomes the
        // result.
        boolean rc = super.sendonClose();
        if(rc && theTabs != null)
        {
            GPanel lastOpen = (GPanel)theTabs.getSelectedObject();
            if(lastOpen != null)
            { // tell it that tab closing
                rc = lastOpen.sendonClose();
            }
        }

        return rc;
    }

    public boolean onChange(int msg, Object first, Object second, Object third)
    {
        // Tabs register 300 plus their item index as the tip message, so msg - 300 finds the item.
        if(msg >= 300 && msg < 350)
        {
            TccGen ge;
            ge = (TccGen)TccBase.genObjectsEx_.elementAt(msg - 300);
            showTipText(ge.tabtip);
            return true;
        }

        int i, j, k, count;
        TccGen ge;
        GPanel q;
        switch(msg)
        {
        case 100: // User clicked a checkbox
            boolean show = false;
            String text1 = GPanel.getText(first);
            i = ((Integer)third).intValue();
            GVector genObjectsEx = TccBase.genObjectsEx_;
            ge = (TccGen)genObjectsEx.elementAt(i);

            boolean v;
            if(theTabs == null) lastOpen = null;
            else lastOpen = (GPanel)theTabs.getSelectedObject();

            v = text1.equals("X");

            // check for exclusivity
            if(v)
            {
                // If another item in a group that contains this code is already checked, this
                // check is cleared, an error naming both items is shown, and false is returned.
                for(j = 0; j < exc_.length; ++j)
                {
                    if(exc_[j].indexOf(ge.code) != -1)
                    {
                        count = genObjectsEx.size();
                        for(k = 0; k < count; ++k)
                        {
                            TccGen ge1 = (TccGen)genObjectsEx.elementAt(k);
                            if(exc_[j].indexOf(ge1.code) != -1 && ge1 != ge &&
                                    grWork.getText(ge1.index).equals("X"))
                            {

                                grWork.setText(ge.index, "");
                                String[] se = { ge.chklabel, ge1.chklabel };
                                errorBox(G.gs("IS1"),
                                         G.gss("ISC", se));
                                return false;
                            }
                        }
                    }
                }
            }

            // no conflict, record the change
            Tea.genChanged(ge.code, v);
            work2gen();

            String name = ge.objectname;
            // Items with no object name stop here, after their change has been recorded.
            if(name == null) break;

            GPanel p;
            p = ge.object;

            // new, let object know we've created it
            if(v && p != null)
            {
                // On first use, the panel is added hidden to this container, below the tabs.
                if(p.getGPanel() == null)
                {
                    p.setVisible(false);
                    p.setResize(2);
                    add(35, theTabs.top() + 25, 547,
                        TccBase.TEA_EXPENSE_CY - 22, p);
                }
                // Message 1001 returns whether the panel wants a tab; if it returns false, the
                // item stays checked but no tab appears.
                show = p.onChange(1001);
            }

            String label = ge.tablabel;
            if(v)
            {
                if(show)
                {
                    // close any existing tab
                    if(lastOpen != null)
                    {
                        // If the open panel refuses to close, the new check is undone in the row
                        // and in the record.
                        if(false == lastOpen.sendonClose("T"))
                        {
                            grWork.setText(ge.index, v ? "" : "X");
                            Tea.genChanged(ge.code, !v);
                            work2gen();
                            return false;
                        }
                        showPanel(lastOpen, false);
                    }

                    // only set the cursor if it can be tabbed into
                    showPanel(p, true);
                    if(p.isTabable()) setCursor(p);
                }
            }
            else
            {
                if(p != null)
                {
                    // The panel may refuse removal. In that case the uncheck is undone and the
                    // call returns before its tab is deleted.
                    if(!p.sendonClose("DELETE"))
                    {
                        grWork.setText(ge.index, "X");
                        Tea.genChanged(ge.code, true);
                        work2gen();
                        return false;
                    }

                    showPanel(p, false);
                }
            }

            // add/delete tab to/from tab panel when dialog turned on/off
            if(theTabs != null)
            {
                if(v)
                {
                    if(show)
                    {
                        // The new tab uses message 200 for selection and 300 + i for its tip, and
                        // it becomes the selected tab.
                        theTabs.setTab(theTabs.add(label, 200, 300 + i, p));
                    }
                }
                else
                {
                    // Tabs are found by label; whichever tab becomes selected afterward is shown.
                    theTabs.delete(label);
                    lastOpen = (GPanel)theTabs.getSelectedObject();
                    if(lastOpen != null)
                    {
                        showPanel(lastOpen, true);
                    }
                }

                boolean fProcess = false;
                // Visibility changes only when the first tab is added or the last one is removed.
                if((v && theTabs.count() == 1)
                        || (!v && theTabs.count() == 0))
                {
                    fProcess = true;
                }

                if(fProcess)
                {
                    theTabs.setVisible(v);
                }
            }
            break;
        case 200: // user selected tab
            // third is the panel of the chosen tab.
            q = (GPanel)third;

            lastOpen = (GPanel)theTabs.getSelectedObject();
            if(q != null)
            {
                // see if last tab will allow closing
                if(lastOpen != null && q != lastOpen)
                    if(false == lastOpen.sendonClose("T"))
                    {
                        return false;
                    }
                    else
                    {
                        showPanel(lastOpen, false);
                    }
                if(q != null)
                {
                    showPanel(q, true);
                }
            }
            break;
        case 800: // report button push
            // The report popup sends 801 when it finishes, and that refreshes the title.
            TeaStart ts = (TeaStart)G.createObject("exc.tea.TeaStart");
            pop(ts.teaName_, "", 801);
            break;
        case 801: // report popup finished
            ((TeaStart)G.createObject("exc.tea.TeaStart")).updateTitle();
            break;
        case 1800: // report question text
            // first must be a String array; only its slot 0 is filled.
            String[] sa1 = (String[])first;
            sa1[0] = G.gs("GQ1");
            break;
        case 2500: // show report button
            fReport_.setVisible(true);
            break;
        case 1000:
            // third must be a String array with at least two slots.
            String[] sa = (String[])third;
            sa[0] = "P";
            sa[1] = "N";
            break;
        }

        return true;
    }

    /**
     * Set a particular checkbox enabled/disabled.
     *
     * @param code code for the checkbox
     * @param ena flag for enabled/disabled
     */
    protected void setEnabled(String code, boolean ena)
    {
        int i, k;
        TccGen ge;
        // Only the first checkbox whose item has a matching code changes; an unknown code changes
        // nothing.
        for(i = 0, k = chkCount_; i < chkCount_; ++i)
        {
            k = ((Integer)chk_[i].getObject()).intValue();
            ge = (TccGen)TccBase.genObjectsEx_.elementAt(k);
            if(ge.code.equals(code))
            {
                chk_[i].setEnabled(ena);
                break;
            }
        }
    }

    /**
     * Set a particular checkbox selected or not.
     *
     * @param code code for the checkbox selected or not.
     * @param check value to set
     * @return whether something happened
     */
    protected boolean setCheck(String code, boolean check)
    {
        int index;
        boolean rc = false;
        // An unknown code returns false. Otherwise the result is that of message 100, which is
        // false when an exclusive conflict or a refused close undoes the change.
        index = TccBase.getGenIndex(code);
        if(index != -1)
            rc = onChange(100, (check ? "X" : ""), null,
                          new Integer(index));
        return rc;
    }
}
