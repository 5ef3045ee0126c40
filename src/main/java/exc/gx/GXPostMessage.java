package exc.gx;

/**
 * Runnable behind G.postMessage: waits delay ms, then sends msg to the panel's onChange.
 */
public class GXPostMessage implements Runnable {

	private GPanel p_;
	private int msg_;
	private int delay_;
	private Object o1_, o2_, o3_;

	public GXPostMessage(GPanel p, int msg, int delay, Object o1, Object o2, Object o3) {
		p_ = p;
		msg_ = msg;
		delay_ = delay;
		o1_ = o1;
		o2_ = o2;
		o3_ = o3;
	}

	public void run() {
		try {
			Thread.sleep(delay_);
		} catch (InterruptedException e) {}
		p_.onChange(msg_, o1_, o2_, o3_);
	}
}
