package exc.gx;

/**
 * A control with a drop-down part (GCombo's list): the shared drop-down calls back through this.
 */
public interface GXControlInt
{
	public boolean itemSelected(boolean doubleClick);

	public boolean controlSetText(Object o, boolean visible);

	public boolean buttonContains(int x, int y);

	public void setSubVisible(Object o, boolean visible);
}
