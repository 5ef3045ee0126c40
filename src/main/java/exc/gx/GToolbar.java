package exc.gx;

import exc.com.GVector;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Buttons are placed only in itemAdded, so tools must be added before the toolbar goes on a panel.
 */
public class GToolbar extends GXItem
	{
	private GVector tools_ = null;
	private final static int CYBUT = 22;

	public GToolbar()
		{
		super(G.ITEM_TOOLBAR);
		setResize(2);
		tools_ = new GVector();
		}

	public void itemAdded(GPanel c)
		{
		int cnt = tools_.size();
		// Layout starts 8 pixels in. A separator takes 2 pixels and each button is followed by a
		// 3-pixel gap.
		int xOffset = 8;
		for(int i = 0; i < cnt; i++)
			{
			GTool t = (GTool) tools_.elementAt(i);
			if (t.getType() != GTool.BUTTON)
				xOffset += 2;
			else
				{
				GFButton b = ((GToolButton) t).b;
				String s = b.getText();
				c.add(xOffset, y + 2,
					(b.cx == 0) ? 24 + c.stringWidth(b, s) + (s.length() > 0 ? 4 : 0) : b.cx,
					CYBUT, b);
				xOffset = b.right() + 3;
				}
			}
		// Buttons are 22 high with 3 pixels above and below, so the bar is 28 high.
		cy = CYBUT + 3 * 2;
		if (cx == 0) cx = xOffset - 7;
		super.itemAdded(c);
		}

	public final void drawIt(Graphics g, boolean fFocus)
		{
		//
		// Draw control surface
		//
		g.setColor(Color.white);
		// White top and left edges with gray bottom and right edges give a raised look.
		int bottom = y + CYBUT + 3;
		g.drawLine(x + 1, y, x + 1, bottom);
		g.drawLine(x + 1, y, x + cx, y);
		g.setColor(Color.gray);
		g.drawLine(x + 1, bottom, x + cx, bottom);
		g.drawLine(x + cx, y, x + cx, bottom);

		int count = tools_.size();
		int xx = 1;
		for(int i = 0; i < count; i++)
			{
			GTool t = (GTool) tools_.elementAt(i);
			int type = t.getType();
			if (type == GTool.BUTTON)
				xx = ((GToolButton) t).b.right() + 1;
			else if (type == GTool.SEPARATOR)
				{
				// A separator is a gray line then a white line, just after the previous button's
				// right edge.
				g.setColor(Color.gray);
				g.drawLine(xx, y + 2, xx, y + CYBUT + 1);
				g.setColor(Color.white);
				xx++;
				g.drawLine(xx, y + 2, xx, y + CYBUT + 1);
				}
			}
		}

	public void addSeparator()
		{
		GTool t = new GTool(GTool.SEPARATOR);
		tools_.addElement(t);
		}

	/**
	 * Add a toolbar button to the panel without tool tip text
	 * 
	 * @param name
	 *            name of button
	 * @param msg
	 *            message for button
	 * @param tipmsg
	 *            tip message for button
	 * @param o
	 *            object that will receive the button message
	 * @param gif
	 *            gif file used for button. If null, then no gif is used.
	 * @return reference to newly created toolbar button
	 */
	public GToolButton add(String name, int msg, int tipmsg, Object o, String gif)
		{
		return (add(name, msg, tipmsg, null, o, gif));
		}

	public GToolButton add(String name, int msg, String tip, Object o,
		String gif)
		{
		return (add(name, msg, -1, tip, o, gif));
		}

	public GToolButton add(String text, int msg, int tipmsg, String tip,
		Object o, String gif)
		{
		GToolButton t = new GToolButton(text, msg, tipmsg, tip, o, gif);
		tools_.addElement(t);
		return (t);
		}

	/**
	 * Protection follows the editable_ flag.
	 */
	public boolean isProtected() { return (!editable_); }

   public boolean isEditable() { return(editable_); }
	}
