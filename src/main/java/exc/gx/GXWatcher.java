package exc.gx;

import java.awt.EventQueue;

/**
 * Tip thread: after the mouse has rested 400 ms over the watched panel it asks the panel's
 * tipster for a tip at GPanel.mouseCurrent_, or calls the text watcher's mouseCheck.
 */
public class GXWatcher implements Runnable {

	private static final int DELAY = 400;

	private GPanel panel_;
	private GXTipInt text_ = null;
	private long start_ = 0;		// time of the last move; 0 = no tip pending

	public GXWatcher(GPanel p) {
		panel_ = p;
	}

	public synchronized void setTipWatcher(GPanel p) {
		panel_ = p;
		text_ = null;
	}

	public synchronized void setTextWatcher(GXTipInt t) {
		text_ = t;
	}

	/**
	 * true restarts the pause (the mouse moved), false cancels any pending tip.
	 */
	public synchronized void startTip(boolean b) {
		start_ = b ? System.currentTimeMillis() : 0;
		if (b) notifyAll();
	}

	public void run() {
		while (true) {
			final GPanel p;
			final GXTipInt t;
			synchronized (this) {
				try {
					while (start_ == 0) wait();
					long left = start_ + DELAY - System.currentTimeMillis();
					if (left > 0) {
						wait(left);
						continue;
					}
				} catch (InterruptedException e) {
					return;
				}
				start_ = 0;
				p = panel_;
				t = text_;
			}
			if (t == null && p == null) continue;
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					if (t != null) t.mouseCheck();
					else if (p.getPanel() != null) p.getTipster().checkForTip(p, GPanel.mouseCurrent_);
				}
			});
		}
	}
}
