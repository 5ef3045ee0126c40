package exc.tea;

import exc.com.GRow;

/**
 * Child of the advance list (TccAdvListFE.setChild): gets each selected node and may override the
 * date column.
 */
public interface TccAdvListInt
{
  /** Receives a copy of the selected node, or null. */
  void loadInfo(GRow node);

  /** Date column index, or -1 for the default column 2. */
  int getAdvDate();
}
