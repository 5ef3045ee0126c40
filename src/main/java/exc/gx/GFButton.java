package exc.gx;

/**
 * Flat tool-bar button: drawn without the raised edge until the mouse is over it.
 */
public class GFButton extends GButton {

	public GFButton() {
		super(FLAT);
	}
}
