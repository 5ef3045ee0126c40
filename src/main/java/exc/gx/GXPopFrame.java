package exc.gx;

/**
 * Runnable behind G.popFrame: opens the named panel in a new GXFrame, sends popmsg to the opener
 * once the frame is up, waits until the frame is disposed and then sends msg.
 */
public class GXPopFrame implements Runnable {

	private String cls_;
	private GPanel p_;
	private int msg_;
	private int popmsg_;

	public GXPopFrame(String cls, GPanel p, int msg, int popmsg) {
		cls_ = cls;
		p_ = p;
		msg_ = msg;
		popmsg_ = popmsg;
	}

	public void run() {
		GPanel np = G.createObject(cls_);
		GXFrame f = new GXFrame(np);
		if (popmsg_ != -1) p_.onChange(popmsg_, null, null, np);
		// closeFrame and the window's close both dispose the frame.
		while (f.isDisplayable()) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				break;
			}
		}
		if (msg_ != -1) p_.onChange(msg_, null, null, np);
	}
}
