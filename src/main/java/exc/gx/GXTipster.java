/*
 * Keeps a list of tip spots and finds the first one under a point. A spot is either a fixed
 * rectangle with a message number, or a GXItem with a message number or a text. A hit on a
 * rectangle, or on an item the panel still lists, sets tipItem_ and tipTime_. The tip then goes to
 * the item itself, to the panel's onChange, or is shown as text through G.displayFly. addTip keeps
 * at most one entry per item; onMove defers to the current tip item.
 */
package exc.gx;

import exc.com.GVector;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;

public class GXTipster {

	private	GVector		tips_		=	new GVector();
	GXItem				tipItem_	=	null;
	protected long		tipTime_ 	=	0;	

	// rectangular tip spot; its message is sent through the GPanel
	protected final void addTip(int x, int y, int cx, int cy, int message, Object obj) {
		tips_.addElement(new OPTipSpot(x, y, cx, cy, message, obj));
	}

	protected final void addTip(GXItem item, Object obj) {
		addTip(item, obj, true);
	}

	/**
	 * Compares by identity and scans from the end; returns -1 if the item is absent.
	 */
	protected int findTipItem(GXItem item) {
		int count = tips_.size();
		for (int i = count - 1; i >= 0; i--) {
			OPTipSpot tp = (OPTipSpot) tips_.elementAt(i);
			if (tp.it_ == item) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Removes only the last matching entry.
	 */
	public void removeTipItem(GXItem tipItem) {
		int count = tips_.size();
		for (int i = count - 1; i >= 0; i--) {
			OPTipSpot tp = (OPTipSpot) tips_.elementAt(i);
			if (tp.it_ == tipItem) {
				tips_.removeElementAt(i);
				break;
			}
		}
	}

	/**
	 * With wantMessage false an existing entry stays unchanged; with true it is replaced and moved
	 * to the end of the list.
	 */
	protected final void addTip(GXItem item, Object obj, boolean wantMessage) {
		int count = tips_.size();
		int index = findTipItem(item);
		if (index != -1) {
			if (!wantMessage) return;
			tips_.removeElementAt(index);		
		}
		tips_.addElement(new OPTipSpot(item, obj, wantMessage));
	}
	/**
	 * Item spots have no rectangle and are skipped; only the first equal rectangle is removed.
	 */
	protected final void remove(Rectangle target) {
		Rectangle r;
		int count = tips_.size();
		for (int i = 0; i < count; i++) {
			r = ((OPTipSpot) tips_.elementAt(i)).r;
			if (r != null && r.equals(target)) {
				tips_.removeElementAt(i);
				return;
			}
		}
	}
	/**
	 * Returns true when there is no current tip item.
	 */
	protected boolean onMove() {
		boolean b = true;
		if (tipItem_ != null) {
			b = tipItem_.onMove();
		}
		return b;
	}
	
	protected synchronized void checkForTip(GPanel p, Point pt) {
		String text;
	
		// Cleared first so it stays null when no spot is hit.
		tipItem_ = null;
		OPTipSpot tipspot = null;
		boolean fDo = false;
		int count = tips_.size();
		for (int i = 0; i < count; i++) {
			tipspot = (OPTipSpot) tips_.elementAt(i);
			// Spots are tested in list order and the first hit wins; an item spot counts only if
			// it belongs to panel p.
			if (tipspot.r != null) {
				if (tipspot.r.contains(pt)) {
					fDo = true;
					break;
				}
			} else if (p == tipspot.it_.thePan_ && tipspot.it_.containsTip(pt.x, pt.y)) {
				// this protects against deleted items that are still in the array
				if (-1 != p.findItem(tipspot.it_)) {
					fDo = true;
					break;
				}
			}
		} 
		if (fDo == true) {
			tipItem_ = tipspot.it_;
			tipTime_ = System.currentTimeMillis();			
			// Spots added with wantMessage false let the item handle the tip at this point.
			if (!tipspot.smsg_) {
				tipItem_.checkForTip(pt);
			} else {
				// A message number other than -1 goes to onChange with empty strings. Otherwise
				// the text is shown, after the item's tip prefix and a space if it has one, e.g.
				// "Total" and "in euros" give "Total in euros".
				if (tipspot.msg_	!=	-1 ) {
					p.onChange(tipspot.msg_, "", "", tipspot.obj_);
				} else {
					text = tipspot.text_;
					if (tipItem_ != null) {
						String tp = tipItem_.getTipPrefix();
						if (tp != null) {
							StringBuffer sb = new StringBuffer();
							sb.append(tp);
							sb.append(' ');
							sb.append(text);
							text = new String(sb);
						}
					}
					G.displayFly(p.getPanel(), p.mouseCurrent_.x, p.mouseCurrent_.y, tipspot.it_.cy, 10, text, Color.blue.darker(), false, true);
				}
			}
		}
	}

	class OPTipSpot {
		protected Rectangle r		=	null;
		protected GXItem it_	=	null;
		protected int 	  msg_		= 	-1;
		protected String  text_		=	null;
		protected Object obj_	=	null;
		protected boolean smsg_		= 	true;

		public OPTipSpot(int x, int y, int cx, int cy, int message, Object obj) {
			r = new Rectangle(x, y, cx, cy);
			this.msg_ = message;
			obj_ = obj;
		}
		/**
		 * An Integer becomes the message number and a String becomes the text; any other object
		 * sets neither.
		 */
		public OPTipSpot(GXItem it, Object obj, boolean smsg) {
			it_ = it;
			this.smsg_ = smsg;
			if (obj instanceof Integer) {
				msg_ = ((Integer) obj).intValue();	
			} else if (obj instanceof String) {
				text_ = (String) obj;
			}
		}

	}

}
