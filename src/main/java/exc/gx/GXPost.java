package exc.gx;

/**
 * Runnable that waits a few milliseconds and then calls post() on its target.
 */
public class GXPost implements Runnable {

	private GXPostInt target_;
	private int delay_;

	public GXPost(GXPostInt target, int delay) {
		target_ = target;
		delay_ = delay;
	}

	public void run() {
		try {
			Thread.sleep(delay_);
		} catch (InterruptedException e) {}
		target_.post();
	}
}
