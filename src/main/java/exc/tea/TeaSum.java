/*
 * Produces the summary and detail rows for the totals array tot, labelling each amount with a G.gs
 * string and passing it to sendOut. extra_ is read once in the constructor. It sets how far a
 * negative balance may go and still be shown with the EA05 label. Under pay deduction, a positive
 * extra_ also makes shouldAdjust true, and message 1001 hands extra_ out.
 */
package exc.tea;

import exc.com.GRow;
import exc.com.GUtil;
import exc.fe.FeList;
import exc.fe.FeProfile;
import exc.gx.G;
import exc.gx.GPanel;

/**
 * Expense summary totals and detail breakdowns.
 */
public class TeaSum extends TeaSumBase {

    private double extra_ = 0.;

    public TeaSum() {
        try {
            // extra_ is the third '~'-separated token of BPDPAY, used only when deductPay holds;
            // fewer than three tokens, or any other thrown exception, leaves it at 0.
            String[] sa = GUtil.getTokens(G.vars.getText("BPDPAY"), '~');
            if (deductPay())
                extra_ = GUtil.str2num(sa[2]);
        } catch (Exception e) {
            extra_ = 0.;
        }
    }

    protected void totalStart() {

    }

    protected void totalExp(GRow exp, GRow parent, double[] tot) {
    }

    protected void totalEnd(double[] tot) {
    }

    protected GRow getSummary(double[] tot) {
        showZeros(true);
        GRow out = new GRow();
        sendOut(out, G.gs("EA01"), tot[0], "Y", "Y");
        sendOut(out, G.gs("EA02"), tot[1]);
        sendOut(out, G.gs("EA03"), tot[4]);
        String btxt = null;
        int bmsg = -1;
        // The adjust line carries a button with message 100 only when the base allows adjusting
        // and shouldAdjust holds.
        if (canAdjust() && shouldAdjust()) {
            btxt = G.gs("ADJ");
            bmsg = 100;
        }
        sendOut(out, G.gs("EA04"), tot[9], null, null, btxt, bmsg);
        double d = tot[8];
        // For the balance label, a non-negative tot[8] uses DU2 with the SYS@EMP text, while a
        // negative one within extra_ under pay deduction uses EA05, and any other uses DEC. With
        // extra_ at 50, -40 shows EA05 and 40, while -60 shows DEC and 60.
        String s;
        if (d >= 0)
            s = G.gss("DU2", G.vars.getText("SYS@EMP"));
        else {
            if (deductPay() && Math.abs(d) <= extra_) {
                s = G.gs("EA05");
            } else {
                s = G.gs("DEC");
            }
        }
        sendOut(out, s, Math.abs(tot[8]), "Y", "Y");
        showZeros(false);
        return (out);
    }

    /**
     * Indexes 0, 1, 3 and 4 have lines; any other index, or an empty result, yields a single row
     * labelled EA25.
     */
    protected GRow getDetail(double[] tot, int index) {
        showZeros(false);
        GRow out = new GRow();
        if (index == 0) {
            sendOut(out, G.gs("EA06"), tot[17]);
            sendOut(out, G.gs("EA07"), tot[20]);
            sendOut(out, G.gs("EA08"), tot[11]);
            sendOut(out, G.gs("EA09"), tot[14]);
            if (TccBase.gotAdvMon) {
                sendOut(out, G.gs("ADV065"), (tot[26] - tot[24] - tot[25])); //Reim. Advance Min
                sendOut(out, G.gs("ADV066"), (tot[24])); //Reim. Advance Marked
                sendOut(out, G.gs("ADV067"), (tot[25])); //Reim. Advance After Save
                sendOut(out, G.gs("ADV068"), (tot[34] - tot[32] - tot[33])); //Cash Advance Min
                sendOut(out, G.gs("ADV069"), tot[32]); //Cash Advance Marked
                sendOut(out, G.gs("ADV070"), tot[33]); //Cash Advance After Save
                sendOut(out, G.gs("ADV071"), tot[37]); //Receipts after Save
                sendOut(out, G.gs("ADV072"), (tot[43])); //Company Accrual
                sendOut(out, G.gs("ADV073"), (tot[45])); //Employee Accrual
                sendOut(out, G.gs("ADV074"), (tot[44])); //Total value of Marked Advances
            }
        } else if (index == 1) {
            sendOut(out, G.gs("EA10"), tot[19]);
            sendOut(out, G.gs("EA11"), tot[22]);
            sendOut(out, G.gs("EA12"), tot[13]);
            sendOut(out, G.gs("EA13"), tot[16]);
            if (!TccBase.gotAdvMon)
                sendOut(out, G.gs("EA14"), tot[53]);
            sendOut(out, G.gs("EA15"), tot[3]);
            if (TccBase.gotAdvMon) {
                sendOut(out, G.gs("ADV066"), (tot[24])); //Reim. Advance Marked
                sendOut(out, G.gs("ADV068"), (tot[34] - tot[32] - tot[33])); //Cash Advance Min
                sendOut(out, G.gs("ADV069"), tot[32]); //Cash Advance Marked
                sendOut(out, G.gs("ADV070"), tot[33]); //Cash Advance After Save
                sendOut(out, G.gs("ADV071"), tot[37]); //Receipts after Save
                sendOut(out, G.gs("ADV072"), (tot[43])); //Company Accrual
                sendOut(out, G.gs("ADV073"), (tot[45])); //Employee Accrual
                sendOut(out, G.gs("ADV074"), (tot[44])); //Total value of Marked Advances
            }

        } else if (index == 3) {
            sendOut(out, G.gs("EA16"), tot[17]);
            // Index 3 shows tot[19] and tot[22] with their signs flipped.
            sendOut(out, G.gs("EA17"), tot[19] * -1.);
            sendOut(out, G.gs("EA18"), tot[20]);
            sendOut(out, G.gs("EA19"), tot[22] * -1.);
            sendOut(out, G.gs("EA20"), tot[10]);
            GRow crd = G.data.getRow("CRD");
            int cnt = crd.count();
            // Per-card lines appear only when CRD holds more than one row. Each card whose text
            // has at least four characters is labelled with its last FeList.getCardDigits()
            // characters and shows its column 1 amount.
            if (cnt > 1) {
                for (int i = 0; i < cnt; i++) {
                    GRow gra = crd.getRow(i);
                    String s = gra.getText(0);
                    int ln = s.length();
                    if (ln >= 4)
                        sendOut(out, G.gss("EA21", s.substring(ln - FeList.getCardDigits())), gra.getNumber(1));
                }
            }
        } else if (index == 4) {
            // Index 4 flips the sign of every amount after the first.
            sendOut(out, G.gs("EA22"), tot[11]);
            sendOut(out, G.gs("EA23"), tot[13] * -1.);
            if (!TccBase.gotAdvMon)
                sendOut(out, G.gs("EA24"), tot[53] * -1.);
            sendOut(out, G.gs("ADV069"), (tot[32] * -1.)); //Cash Advance Marked
            sendOut(out, G.gs("ADV074"), tot[40] * -1.); //Total value of Marked Advances
            sendOut(out, G.gs("EA20"), tot[10] * -1.);
        }
        if (out.count() == 0) {
            GRow gr = new GRow();
            gr.setText(LN_LABEL, G.gs("EA25"));
            out.addRow(gr);
        }
        return (out);
    }

    protected String getMessage(double[] tot) {
        String s = "";
        // The D:SUMMSG text appears only when tot[19] is positive; otherwise the message is empty.
        if (tot[19] > 0) {
            s = G.vars.getText("D:SUMMSG");
        }
        return (s);
    }

    protected boolean deductPay() {
        // True when the ALLFORMS_DPAY column of part 1 of the PROFILE row equals GPanel.YES.
        return (FeProfile.getPart(G.data.getRow("PROFILE"), 1).getText(TeaProfile.ALLFORMS_DPAY).equals(GPanel.YES));
    }

    protected boolean shouldAdjust() {
        boolean rc = super.shouldAdjust();
        // Pay deduction with a positive extra_ turns adjusting on even when the base says no.
        rc |= deductPay() && (extra_ > 0.0);
        return (rc);
    }

    public boolean onChange(int msg, Object o1, Object o2, Object o3) {
        switch (msg) {
        case 1001:
            // Message 1001 returns extra_ in the first slot of the caller's array; every message
            // still goes on to the base handler.
            double[] da = (double[]) o1;
            da[0] = extra_;
            break;
        }
        return (super.onChange(msg, o1, o2, o3));
    }


}
