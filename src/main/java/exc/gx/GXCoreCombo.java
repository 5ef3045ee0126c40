/*
 * Draws a combo list and selects items with the mouse. paint renders into G's shared offscreen
 * buffer and copies it to the screen in one draw. Moving or dragging updates the shadow highlight
 * and, under Java 2, repaints at once. A release picks the row under the pointer and tells
 * control_.
 */
package exc.gx;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.MouseEvent;

class GXCoreCombo extends GXCoreBase
{
	public GXCoreCombo(int myId)
	{
		super(myId);
	}

	public void paint(Graphics gg)
	{
		Graphics g = gg;
		if (control_ == null)
		{
			g.dispose();
			return;
		}
		gg = G.getGr(this);
		Rectangle rect = g.getClipBounds();
		if (rect == null)
		{
			Dimension d = getSize();
			super.paint(gg,0,d.height);
		}
		else
			super.paint(gg,rect.y,rect.y+rect.height);
		g.drawImage(G.getGri(),0,0,null);
		g.dispose();
	}

	protected boolean setHScroll(int cx, int cy)
	{
		return(true);
	}

	/*******************************************************************************
	**	MOUSE EVENTS
	*******************************************************************************/
	public final void mouseMoved(MouseEvent e)
	{
		G.event_ = e;
		G.mouseMoved(this,e);
		G.setFlyOff(true);
		boolean b = shadowSelected(e);
		if(b && G.isJava2())
			paint(getGraphics());
	}

	public final void mouseDragged(MouseEvent e)
	{
		G.event_ = e;
		G.setFlyOff(true);
		boolean b = shadowSelected(e);
		if(b && G.isJava2())
			paint(getGraphics());
	}

	public void mousePressed(MouseEvent e)
	{
		G.event_ = e;
		G.setBlockMouse(true);
		super.mousePressed(e);
	}

	public void mouseReleased(MouseEvent e)
	{
		G.event_ = e;
		if (!fMousePressed_) return;
		G.setBlockMouse(true);
		fMousePressed_ = false;
		if (e.getSource() instanceof Scrollbar) return;
		// Turns the pointer Y into an item index: subtract the 3-pixel top offset, divide by row
		// height, drop one row for a header, then add the first visible row. For example, y=43,
		// yAdjust_=20, header shown and yStart_=5 give 2-1+5=6.
		int i = (e.getY()-3)/yAdjust_ - (fHeader_ ? 1 : 0);
		i += yStart_;
		if (i >= items_.size()) return;
		highLight_ = i;
		setSelectedIndex(i,e.getClickCount() > 1,true,e);
		control_.itemSelected(true);
		repaint(i);
	}
}
