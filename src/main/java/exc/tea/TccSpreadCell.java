/*
 * Ties one column index to a row that can be swapped in and out of a parent row list.
 */
package exc.tea;

import exc.com.GField;
import exc.com.GRow;

class TccSpreadCell {
  protected GRow data_ = null;
  protected int index_ = -1;

  public TccSpreadCell(int index) {
    index_ = index;
  }

  /**
   * The old row's position in parent is found first; a non-null r is written there, and a null r
   * deletes the old row if it was found.
   */
  public void setData(GRow parent, GRow r) {
    if (parent != null) {
      int i = -1;
      if (data_ != null) {
        i  = parent.find(data_);
      }
      if (r != null) {
        parent.setRow(i, r);
      }
      else if (i != -1) {
        parent.delete(i);
      }
    }
    data_ = r;
  }

  public double getNumber(int index) {
    return data_.getNumber(index);
  }
  /**
   * Formats the cell's own column, while getNumber reads any column; both need a row set through
   * setData first.
   */
  public String getText() {
    GField df = data_.defineNumber(index_);
    return df.getText();
  }

}
