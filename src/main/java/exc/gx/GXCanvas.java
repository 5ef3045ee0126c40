package exc.gx;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;

/**
 * A double-buffered surface with a null layout: paint draws the background and paintIt into an
 * off-screen image, then copies it, so that items drawn on the surface do not flicker.
 */
public class GXCanvas extends Panel
{
	private Image buf_ = null;

	public GXCanvas()
	{
		setLayout(null);
	}

	public void update(Graphics g)
	{
		paint(g);
	}

	public void paint(Graphics g)
	{
		Dimension d = getSize();
		if (d.width <= 0 || d.height <= 0) return;
		if (buf_ == null || buf_.getWidth(null) != d.width || buf_.getHeight(null) != d.height)
			buf_ = createImage(d.width, d.height);
		if (buf_ == null) return;
		Graphics bg = buf_.getGraphics();
		bg.setFont(getFont());
		bg.setColor(getBackground());
		bg.fillRect(0, 0, d.width, d.height);
		paintIt(bg);
		bg.dispose();
		g.drawImage(buf_, 0, 0, this);
		super.paint(g);
	}

	/**
	 * Draws the contents on the off-screen image.
	 */
	protected void paintIt(Graphics g)
	{
	}
}
