package exc.tea;

import exc.com.GField;
import exc.gx.GCombo;

/**
 * City or location combo of the expense panel; it remembers which location list it shows: -1
 * unknown (rebuild), 0 domestic, 1 international.
 */
public class TccCity extends GCombo
{
  private int locType_ = -1;

  public TccCity(GField df)
  {
    super(df);
  }

  public int getLocType() { return locType_; }

  public void setLocType(int t) { locType_ = t; }
}
