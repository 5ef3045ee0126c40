/*
 * Shows a pick list of expense categories limited to the slash-delimited codes passed to setData,
 * and hands the chosen TccExp back through getData after the panel closes with OK.
 */
package exc.tea;

import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GList;
import exc.gx.GPanel;

import java.awt.Color;
import java.awt.event.MouseEvent;

/**
* Class to select the expense category.
*/
public class TccExpCat extends GPanel {
	private GList lst1 = null;
	private String s_ = null;
	private TccExp te_ = null;
	private boolean block_ = false;

	public void onStart() {
		lst1 = new GList();
		lst1.setBorder(Color.black);
		lst1.setMessage(800);
		lst1.addColumn(250, G.gs("F1"));
		add(1, 1, cx, cy - 1, lst1);
		GButtonGroup bg = new GButtonGroup();
		add(bg);
		GButton but = new GButton("");
		but.setMessage(900);
		// An off-screen default button sends message 900, so pressing Enter closes with the
		// current selection.
		add(-100, -100, 10, 1, but);
		bg.add(but);
		bg.setDefault(but);
	}
	
	public boolean onOpen() {
		lst1.removeAll();
		int i;
		TccExp t;
		String s = s_;
		int cnt = TccBase.exp.count();
		for (i = 0; i < cnt; i++) {
			t = TccBase.exp.get(i);
			if (t != null && s.indexOf(t.code_) != -1) {
				// ADVCLR and ADVXFR are listed only when the matching advance flags in TccBase are
				// set, and any code must appear wrapped in slashes.
				if (TccBase.gotAdvMon || !t.code_.equals("ADVCLR")) {
					if (TccBase.gotAdvXfr || !t.code_.equals("ADVXFR")) {
						if (s.indexOf("/" + t.code_ + "/") != -1) {
							lst1.add(formatLine(t), t);
						}
					}
				}
			}
		}
		setCursor(lst1);
		// block_ keeps the initial selection from closing the panel.
		block_ = true;
		lst1.select(0);
		block_ = false;
		return true;
	}

	public boolean onChange(int msg, Object o1, Object o2, Object o3) {
		switch (msg) {
		case 800:
			te_ = (TccExp) lst1.getSelectedObject();
			if (te_ != null) {
				TccExpense tcc = (TccExpense) getGPanel();
				tcc.setStatus(te_);
			}
			if (block_)
				break;
			// Keyboard moves only update the status; a mouse selection closes at once.
			if (G.getEvent() instanceof MouseEvent)
				closeIt();
			break;
		case 900:
			closeIt();
			break;
		}
		return true;
	}

	private void closeIt() {
		te_ = (TccExp) lst1.getSelectedObject();
		if (te_ != null) {
			close(OK);
		}
	}

	protected void setData(String s) {
		s_ = s;
	}

	protected TccExp getData() {
		return te_;
	}

	private String[] formatLine(TccExp t) {
		String[] sa = new String[1];
		sa[0] = t.text_;
		return sa;
	}
}
