package exc.gx;

/**
 * Base of the text items without a data field (GButton).
 */
public class GXBaseText extends GXBaseInput {

	public GXBaseText(int type) {
		super(type, null);
	}
}
