package exc.gx;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

/**
 * Modal dialog that shows a popped GPanel, owned by the parent's frame. close(code) asks the
 * panel's onClose, stores the code in the parent, disposes the dialog and sends the parent
 * onChange(id, code, null, pop) unless id is -1.
 */
public class GXPop extends Dialog {

	/** pop panel -> its GXPop, or a pending close code (String) while the pop is starting */
	private static final Hashtable pops_ = new Hashtable();
	private static final String STARTING = "";

	private GPanel parent_;
	private GPanel pop_;
	private int id_;
	private boolean closed_ = false;

	public GXPop(Frame f, GPanel parent, GPanel pop, int id, String title, int modal) {
		super(f, title == null ? "" : title, modal != 0);
		parent_ = parent;
		pop_ = pop;
		pop.popParent_ = parent;
		id_ = id;
		setResizable(false);
		setBackground(pop.getBackground());
		GXSPan span = new GXSPan();
		span.startit(pop);
		add("Center", span);
		addNotify();
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// a close that came in while the dialog was being shown
				if (closed_) {
					dispose();
					return;
				}
				// the focus set by onOpenP could not reach a hidden window
				GXItem it = pop_.getFocusItem();
				if (it != null) pop_.switchFocus(it);
				else pop_.getPanel().requestFocus();
			}
			public void windowClosing(WindowEvent e) {
				if (pop_.getPopClose()) close(GPanel.CANCEL);
			}
		});
		Object pending;
		synchronized (pops_) {
			pending = pops_.get(pop);
			pops_.put(pop, this);
		}
		pop.onOpenP();
		Insets in = getInsets();
		int cx = pop.cx > 0 ? pop.cx : 400, cy = pop.cy > 0 ? pop.cy : 300;
		setSize(cx + in.left + in.right, cy + in.top + in.bottom);
		setLocationRelativeTo(f);
		if (pending instanceof String && pending != STARTING) close((String) pending);
	}

	/**
	 * Marks pop as about to be popped (G.apop), so an early close is kept until the dialog exists.
	 */
	static void starting(GPanel pop) {
		synchronized (pops_) {
			if (!(pops_.get(pop) instanceof GXPop)) pops_.put(pop, STARTING);
		}
	}

	/**
	 * Closes the dialog that shows pop, or remembers the close while it is starting. False when pop
	 * is not popped.
	 */
	public static boolean closePop(GPanel pop, String code) {
		Object o;
		synchronized (pops_) {
			o = pops_.get(pop);
			if (o == null) return false;
			if (!(o instanceof GXPop)) {
				pops_.put(pop, code == null ? GPanel.CANCEL : code);
				return true;
			}
		}
		((GXPop) o).close(code);
		return true;
	}

	public final boolean isClosed() {
		return closed_;
	}

	public void close(String code) {
		synchronized (this) {
			if (closed_ || !pop_.onClose(code)) return;
			closed_ = true;
		}
		synchronized (pops_) {
			if (pops_.get(pop_) == this) pops_.remove(pop_);
		}
		parent_.setClose(code);
		dispose();
		if (id_ != -1) parent_.onChange(id_, code, null, pop_);
	}
}
