/*
 * Declares operations on a grid of GRow rows: adding, itemizing and deleting rows, positioning on
 * a row or column, totals, date locking, block state and refresh. It defines no behavior itself.
 */
package exc.gx;

import exc.com.GRow;

public interface GSpreadInt
    {
        /**
         * Two addExpense overloads exist; only this one returns a boolean.
         */
        boolean addExpense(GRow currentRow, boolean vendor, boolean forceBbox);
        void positionRow(String sf, boolean add);
  
        void positionCol(double col);
        void deleteExpense();
        boolean saveOnDone();
        int bottom();
        void calcTotals();
        void forceCellVisible();
        void lockDates(GRow r);
        void deleteCardKey(String stringv);
        boolean isNormal();
        void addExpense(GRow currentRow, boolean down);
        void popItemize(GRow currentRow);
        boolean updated();
        void setBlock(boolean block);
        /**
         * The one-argument form takes no warning flag; what it passes is up to each implementer.
         */
        void setBlock(boolean block, boolean showWarning);
        GRow getCurrent();
        void refresh();
        boolean applyingMore();
    }
