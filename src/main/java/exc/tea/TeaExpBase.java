/*
 * Expense handler that decides whether the city field is shown and must be filled, based on
 * whether TccBase.vat.isTaxedCty accepts texts 32 and 0 of e.drExp. For taxed rows the city is
 * shown and onCheck requires it. Otherwise visibility falls back to the expense attribute's own
 * CITY rule.
 */
package exc.tea;

import exc.com.GRow;
import exc.gx.GPanel;

class TeaExpBase extends TccExpBase {

    protected void onStart(GRow drExp) {
        super.onStart(drExp);
    }

    protected void onDisplay(GRow drExp) {
        // Set reim type to RE3 when the parent type is ADC
        GRow par = e.getParent();
        if (par != null) {
            if (e.getCode(par).equals("ADC"))
                e.setReim("RE3");
        }
    }

    protected void onNew(GRow drExp) {
    }

    protected void protectData(boolean fCard, boolean fItem) {
        super.protectData(fCard, fItem);
    }

    protected GRow getExpRow() {
        return super.getExpRow();
    }

    /**
     * Only message 10080 is handled, and it recomputes city visibility; every message returns
     * true.
     */
    protected boolean onChange(int msg, Object o1, Object o2, Object o3) {
        switch (msg) {
        case 10080:
            setCityVis();
            break;
        }
        return (true);

    }

    /**
     * A blank city blocks the check only when the row is taxed, the field is visible and findItem
     * locates it; in every other case checkCommonFields decides.
     */
    protected boolean onCheck(GRow drExp) {
        if (TccBase.vat.isTaxedCty(e.drExp.getText(32), e.drExp.getText(0)) && e.fCity.isVisible() && e.findItem(e.fCity) != -1) {
            if(e.fCity.isBlank())
            {
                e.error(e.fCity, GPanel.REQUIRED);
                return false;
            }
        }
        return e.checkCommonFields(true, true);
    }

    /**
     * In the taxed case b starts true and becomes v only when the attribute itself reports CITY
     * visible, so a missing attribute or one that hides CITY forces the field shown. The field is
     * set to match; untaxed rows, or a null e, return v unchanged.
     */
    protected boolean isVis(int fld, boolean v) {
        if (e == null)
            return (v);
        switch (fld) {
        case TccExpense.CITY:
            if (TccBase.vat.isTaxedCty(e.drExp.getText(32), e.drExp.getText(0))) {
                boolean b = true;
                TccExp te = e.currExpense_;
                TccExpAttr a = e.getAttr(te);
                if (a != null) {
                    // Query the attribute's own visibility without this handler attached
                    a.setObject(null);
                    if (a.isVis(TccExpense.CITY))
                        b = v;
                    e.fCity.setVisible(b);
                    // Reattach this handler once the attribute's own answer has been read.
                    a.setObject(this);
                }
                v = b;
            }
            break;
        }
        return (v);
    }

    /**
     * Untaxed rows hide the city only when the attribute hides CITY; otherwise the current
     * visibility is kept.
     */
    protected void setCityVis() {
        boolean b = TccBase.vat.isTaxedCty(e.drExp.getText(32), e.drExp.getText(0));
        TccExp te = e.currExpense_;
        if (b)
            e.fCity.setVisible(true);
        else {
            TccExpAttr a = e.getAttr(te);
            if (a != null) {
                a.setObject(null);
                if (!a.isVis(TccExpense.CITY))
                    e.fCity.setVisible(false);
                a.setObject(this);
            }
        }
    }
}
