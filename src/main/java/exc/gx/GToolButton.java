package exc.gx;

import java.awt.Color;

public class GToolButton extends GTool
	{
	protected GFButton b = null;

	/**
	 * The add overloads pass -1 for tipmsg or null for tip when that form of tip is not given.
	 */
	public GToolButton(String text, int msg, int tipmsg, String tip,
		Object o, String gif)
		{
		super(BUTTON);
		b = new GFButton();
		b.setResize(0);
		b.setPicture(gif, 2);
		b.setText(text);
		b.setMessage(msg);
		b.setTip(tipmsg);
		b.setTipText(tip);
		b.setObject(o);
		b.setPicture(gif);
		b.setTabable(false);
		b.setTool(true);
		}

	/**
	 * toolbar button width override
	 * 
	 * @param cxx
	 *            toolbar button's width
	 */
	public void setWidth(int cxx)
		{
		// A width of 0 lets the toolbar size the button from its text. The width is read only when
		// the toolbar is added to a panel.
		b.cx = cxx;
		}

	/**
	 * set toolbar button's text
	 * 
	 * @param text
	 *            toolbar button's text
	 */
	public void setText(String text)
		{
		b.setText(text);
		}

	/**
	 * set toolbar button's foreground
	 * 
	 * @param c
	 *            toolbar button's foreground
	 */
	public void setForeground(Color c)
		{
		b.setForeground(c);
		}

	/**
	 * set toolbar button's background
	 * 
	 * @param c
	 *            toolbar button's background
	 */
	public void setBackground(Color c)
		{
		b.setBackground(c);
		}

	public Color getForeground()
		{
		return (b.getForeground());
		}

	public Color getBackground()
		{
		return (b.getBackground());
		}

	/**
	 * returns whether or not toolbar button is enabled
	 * 
	 * @return true if button enabled
	 */
	public boolean isEnabled()
		{
		return (b.isEnabled());
		}

	public void setPicture(String gif)
		{
		b.setPicture(gif);
		}

	public void setMessage(int msg)
		{
		b.setMessage(msg);
		}

	public void setTip(int tip)
		{
		b.setTip(tip);
		}

	public void setTipText(String text)
		{
		b.setTipText(text);
		}

	/**
	 * enable/disable toolbar button
	 * 
	 * @param ena
	 *            true to enable toolbar button
	 */
	public void setEnabled(boolean ena)
		{
		b.setEnabled(ena);
		}

	/**
	 * set toolbar button's visibility
	 * 
	 * @param v
	 *            true if visible
	 */
	public void setVisible(boolean v)
		{
		b.setVisible(v);
		}

	/**
	 * Sets this button as the default button for this panel.
	 * 
	 * @param p
	 *            Panel that this button has been added to.
	 */
	public void setDefault(GPanel p)
		{
		p.setDefaultObject(b);
		}
	}
