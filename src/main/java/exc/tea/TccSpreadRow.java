/*
 * Holds one row's label, code, picture, image, type, decimals (default 2), total flag, running
 * total and linked TeaExpBase.
 */
package exc.tea;

import java.awt.Image;

class TccSpreadRow {
  protected double dTotal = 0.0;
  protected String text_ = null;
  protected String code_ = null;
  protected String picture_ = null;
  protected Image image_ = null;
  protected int type_ = 2;
  protected int dec_  = 2;
  protected boolean total_ = true;
  protected TeaExpBase object_ = null;

  public TccSpreadRow(String code, String s, Object object) {
    text_ = s;
    code_ = code;
    object_ = (TeaExpBase)object;
  }
}
