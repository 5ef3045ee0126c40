package exc.gx;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * The surface of a GPanel. It paints the panel and its items, sends mouse events to the item
 * under the mouse and keys (its own and those of the shared input) to the focus item, then to
 * the panel (Tab, Enter). A click on a
 * tracked button sends the button's message to the panel.
 */
public class GXPanelCanvas extends GXCanvas implements MouseListener, MouseMotionListener, KeyListener
{
	public GPanel control_;
	private GXItem press_ = null;
	private boolean keyUsed_ = false;	// the focus item used the last key press

	public GXPanelCanvas(GPanel p)
	{
		control_ = p;
		p.canvas_ = this;
		setBackground(p.getBackground());
		if (p.font_ != null) setFont(p.font_);
		setSize(p.cx, p.cy);
		p.input_ = new GXTextField("");
		p.input_.setVisible(false);
		p.input_.addKeyListener(this);
		add(p.input_);
		if (p.thePan_ == null)
		{
			p.list_ = new GXCList();
			p.list_.thePan_ = p;
		}
		setFocusTraversalKeysEnabled(false);
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
	}

	protected void paintIt(Graphics g)
	{
		GPanel p = control_;
		p.drawIt(g, false);
		for (int i = 0; i < p.getItems().size(); i++)
		{
			GXItem it = (GXItem) p.getItems().elementAt(i);
			if (it.visible_ && !(it instanceof GPanel))
			{
				g.setFont(it.font_ != null ? it.font_ : getFont());
				it.drawIt(g, it == p.focusItem_ && it.gotFocus_);
			}
		}
	}

	/**
	 * The top visible item at ex,ey; the tracked item first.
	 */
	private GXItem itemAt(int ex, int ey)
	{
		GXItem t = G.trackingObject_;
		if (t != null && t.thePan_ == control_ && t.visible_ && t.contains(ex, ey)) return t;
		for (int i = control_.getItems().size() - 1; i >= 0; i--)
		{
			GXItem it = (GXItem) control_.getItems().elementAt(i);
			if (it.visible_ && !(it instanceof GPanel) && it.contains(ex, ey)) return it;
		}
		return null;
	}

	// MouseListener
	public void mousePressed(MouseEvent e)
	{
		G.event_ = e;
		G.setFlyOff();
		G.startTip(false);
		control_.setKey((char) 0); // what the press changes is not the last key's (a form's '+')
		// a press in a text box of the panel (GTextArea) comes in the box's coordinates
		Point p = e.getPoint();
		if (e.getComponent() != this) p.translate(e.getComponent().getX(), e.getComponent().getY());
		GXItem it = press_ = itemAt(p.x, p.y);
		if (it == null)
		{
			requestFocus();
			return;
		}
		// A press on the focus item of a panel without the focus (the form's grid has it) gives the
		// panel the focus, so that the keys that follow reach the item.
		boolean moved = it.isTabable() && (it != control_.focusItem_ ? control_.setCursor(it, true)
			: !it.gotFocus_ && control_.thePan_ != null && control_.thePan_.setCursor(control_, false));
		GXItem t = G.trackingObject_;
		// A combo given the focus by this press may have opened its list on entry (prompt): the
		// press on its arrow would close it again.
		if (moved && t instanceof GXCList && ((GXCList) t).control_ == it && t.isVisible()) return;
		it.handleMouseEvent(this, e);
	}

	public void mouseReleased(MouseEvent e)
	{
		G.event_ = e;
		GXItem it = press_;
		press_ = null;
		if (it == null) it = itemAt(e.getX(), e.getY());
		if (it == null) return;
		boolean fClick = it instanceof GButton && G.isTracking(it) && it.contains(e.getX(), e.getY());
		it.handleMouseEvent(this, e);
		if (fClick && it.msg_ != -1 && it.isEnabled() && it.isVisible())
			control_.onChange(it.msg_, it.getText(), null, it.getObject());
	}

	public void mouseClicked(MouseEvent e)
	{
		G.event_ = e;
	}

	public void mouseEntered(MouseEvent e)
	{
		G.event_ = e;
		G.setTipWatcher(control_);
		G.startTip(false);
	}

	public void mouseExited(MouseEvent e)
	{
		G.event_ = e;
		G.startTip(false);
		GPanel.mouseCurrent_.setLocation(-1, -1);
		G.checkMove(null);
	}

	// MouseMotionListener
	public void mouseDragged(MouseEvent e)
	{
		G.event_ = e;
		if (press_ != null) press_.handleMouseDragged(e);
	}

	public void mouseMoved(MouseEvent e)
	{
		G.event_ = e;
		G.mouseMoved(control_, e);
		G.setFlyOff(true);
		GPanel.mouseCurrent_.setLocation(e.getX(), e.getY());
		GXItem it = itemAt(e.getX(), e.getY());
		G.checkMove(it);
		setCursor(Cursor.getPredefinedCursor(it == null ? Cursor.DEFAULT_CURSOR : it.getCursor(e.getX(), e.getY())));
		G.setTipWatcher(control_);
		G.startTip(control_.getTipster().onMove());
	}

	// KeyListener
	public void keyPressed(KeyEvent e)
	{
		G.event_ = e;
		G.setFlyOff();
		GPanel p = control_;
		p.setKey(e.getKeyChar());
		keyUsed_ = !p.getCaptureKeys() && p.focusItem_ != null && p.focusItem_.handleKeyEvent(e);
		if (!keyUsed_) p.handleKeyEvent(e);
	}

	public void keyReleased(KeyEvent e)
	{
		G.event_ = e;
	}

	public void keyTyped(KeyEvent e)
	{
		G.event_ = e;
		// The character of a key the focus item used in the shared input (a combo's Escape or
		// Delete) is not handed to it again, nor one that types nothing (Escape, Delete, Ctrl+A).
		if (keyUsed_ && e.getSource() == control_.input_) return;
		char c = e.getKeyChar();
		if (c == 27 || c == 127 || e.isControlDown() && !e.isAltDown()) return;
		if (!control_.getCaptureKeys() && control_.focusItem_ != null) control_.focusItem_.handleKeyEvent(e);
	}
}
