package exc.gx;

/**
 * Owner of a GXCalndr (GDate, GCalendar). The calendar reports the chosen WCDate through
 * controlSetText and hides itself through setSubVisible.
 */
public interface GXCalCtlInt {
	boolean itemSelected(boolean doubleClick);
	boolean controlSetText(Object o, boolean visible);
	boolean buttonContains(int x, int y);
	void setSubVisible(Object o, boolean visible);
}
