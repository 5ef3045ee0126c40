package exc.tea;

import exc.com.GRow;
import exc.com.GVector;
import exc.gx.G;
import exc.gx.GCombo;
import exc.gx.GNumber;
import exc.gx.GPanel;
import exc.gx.GXItem;

/**
 * Mileage in a private car (MLG): the car, by its plate (column 65), and the miles (column 55) are
 * entered, and the amount is priced from the car's mileage rates. TeaCarMon sums the miles of the
 * plate on submit.
 */
class TeaExpMileage extends TeaExpBase {
    protected GCombo fCar = null;
    protected GNumber fMiles = null;

    protected void onStart(GRow drExp) {
        super.onStart(drExp);
        fCar = new GCombo(drExp.defineText(TeaCarMon.EXP_PLATE));
        fCar.setLabelc(G.gs("LCA"));
        fCar.setEntry(false);
        fCar.setMessage(10200);
        GRow cars = TccBase.car.getCars("P");
        int cnt = cars.count();
        for (int i = 0; i < cnt; i++)
            fCar.add(cars.getRow(i).getText(TeaCarMon.CAR_PLATE), cars.getRow(i));
        e.add(TccExpense.col1, TccExpense.line[3], TccExpense.cxcol1, 18, fCar);
        fMiles = new GNumber(drExp.defineNumber(TeaCarMon.EXP_MILES));
        fMiles.setLabelc(G.gs("MLD"));
        fMiles.setDecimal(0);
        fMiles.setPositive(true);
        fMiles.setMessage(10210);
        e.add(TccExpense.col1, TccExpense.line[4], TccExpense.cxNumber, 18, fMiles);
        e.commonFieldsML_ = (GVector) e.getItems().clone();
    }

    protected void protectData(boolean fCard, boolean fItem) {
        super.protectData(fCard, fItem);
        // the amount is priced from the miles
        e.fAmt.setProtect(true);
    }

    protected GXItem getCursorItem() {
        return fMiles;
    }

    protected boolean onChange(int msg, Object o1, Object o2, Object o3) {
        switch (msg) {
        case 10010:
        case 10200:
        case 10210:
            calcAmount();
            break;
        }
        return super.onChange(msg, o1, o2, o3);
    }

    protected boolean onCheck(GRow drExp) {
        if (fCar.isBlank()) {
            e.error(fCar, GPanel.REQUIRED);
            return false;
        }
        return super.onCheck(drExp);
    }

    /**
     * Prices the miles of the chosen car at its rates on the expense date, as the amount would be
     * entered.
     */
    private void calcAmount() {
        GRow car = TccBase.car.findCarFromPlate(TccBase.car.getCarsAll(), e.drExp.getText(TeaCarMon.EXP_PLATE));
        if (car == null)
            return;
        double old = e.fAmt.getNumber();
        double amt;
        try {
            amt = TccBase.car.calcCar(new Object[1], new GRow(), false, e.isNew() ? null : spread.getCurrent(), e.drExp,
                getCode(), car, e.drExp.getDate(2), e.drExp.getNumber(TeaCarMon.EXP_MILES));
        } catch (Exception x) {
            e.error(fMiles, x.getMessage());
            return;
        }
        e.fAmt.setNumber(amt);
        e.onChange(10020, Double.valueOf(amt), Double.valueOf(old), null);
    }
}
