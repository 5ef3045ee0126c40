package exc.gx;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.util.Vector;

/**
 * Java 2 path of G.pop. pop runs on the event thread and returns when the dialog closes;
 * popItForMe stores the arguments for run, which G.pop hands to invokeAndWait.
 */
public class GXPopEx implements Runnable {

	private GPanel parent_, pop_;
	private String title_;
	private int id_, x_, y_;
	private Vector pops_;

	public synchronized void popItForMe(GPanel parent, GPanel pop, String title, int id, int x, int y, Vector pops) {
		parent_ = parent;
		pop_ = pop;
		title_ = title;
		id_ = id;
		x_ = x;
		y_ = y;
		pops_ = pops;
	}

	public void run() {
		// One instance serves every thread, so the arguments are copied before popping.
		GPanel parent, pop;
		String title;
		int id, x, y;
		Vector pops;
		synchronized (this) {
			parent = parent_;
			pop = pop_;
			title = title_;
			id = id_;
			x = x_;
			y = y_;
			pops = pops_;
		}
		pop(parent, pop, title, id, x, y, pops);
	}

	public void pop(GPanel parent, GPanel pop, String title, int id, int x, int y, Vector pops) {
		GXItem focusItem = parent.getFocusItem();
		parent.setFocus(false, false);
		Frame f = G.getFrame(parent.getPanel());
		Window w = G.getWindow(parent.getPanel());
		GXPop d = new GXPop(f, parent, pop, id, title, 1);
		// x and y are offsets from the parent window; (0,0) keeps the dialog centred.
		if ((x != 0 || y != 0) && w != null) {
			Point p = w.getLocation();
			d.setLocation(p.x + x, p.y + y);
		}
		synchronized (pops) {
			pops.addElement(d);
		}
		if (!d.isClosed()) d.setVisible(true);
		synchronized (pops) {
			pops.removeElement(d);
		}
		parent.setFocus(true);
		if (focusItem != null) parent.switchFocus(focusItem);
		if (w != null) w.toFront();
	}
}
