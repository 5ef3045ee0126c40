package exc.gx;

import java.util.Vector;

/**
 * Abort thread started by G.init. GUtil.abort only queues its message here (post); this thread
 * shows the first message and then calls G.shutdown().
 */
public class GXAbort implements Runnable {

	private static final Vector msgs_ = new Vector();

	public static void post(String s) {
		synchronized (msgs_) {
			msgs_.addElement(s == null ? "" : s);
			msgs_.notifyAll();
		}
	}

	public void run() {
		String s;
		synchronized (msgs_) {
			try {
				while (msgs_.isEmpty()) msgs_.wait();
			} catch (InterruptedException e) {
				return;
			}
			s = (String) msgs_.elementAt(0);
		}
		System.err.println("Abort: " + s);
		try {
			// Without a shown main panel there is nothing to own the dialog.
			GPanel p = G.main_;
			if (p != null && p.getPanel() != null)
				G.pop(p, new GMessage(s, GMessage.OKAY | GMessage.ICONSTOP | GMessage.BEEP), "Abort", -1, 0, 0);
		} catch (Throwable t) {}
		G.shutdown();
	}
}
