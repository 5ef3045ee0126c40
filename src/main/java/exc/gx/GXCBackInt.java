package exc.gx;

/**
 * Button callback; receives the button text.
 */
public interface GXCBackInt {
	void callBack(String s);
}
