package exc.tea;

/**
 * Supplies the contents of a panel for printing.
 */
public interface TccPrintInt {
  /**
   * Called when the panel is printed; returns its contents as a two-level string array.
   */
  public String[][] getPrintData();
}
