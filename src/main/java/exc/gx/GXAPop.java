package exc.gx;

/**
 * Runnable behind G.apop: pops the panel modally from its own thread, so the caller goes on. A
 * close that arrives before the dialog is up is kept by GXPop.
 */
public class GXAPop implements Runnable {

	private GPanel parent_;
	private GPanel pop_;
	private String title_;

	public GXAPop(GPanel parent, GPanel pop, String title) {
		parent_ = parent;
		pop_ = pop;
		title_ = title;
		GXPop.starting(pop);
	}

	public void run() {
		G.pop(parent_, pop_, title_, -1, 0, 0);
	}
}
