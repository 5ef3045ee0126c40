/*
 * Declares loadFilter, a true or false test on one GRow.
 */
package exc.tea;

import exc.com.GRow;

public interface TccSpFilter {
  public boolean loadFilter(GRow row);
}
