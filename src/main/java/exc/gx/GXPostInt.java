package exc.gx;

/**
 * Target of a delayed GXPost call.
 */
public interface GXPostInt {
	void post();
}
