/*
 * Wraps a GXTextArea peer component in a panel item and keeps the two in step: bounds, location,
 * visibility and font set on the item are passed on to the peer, and drawIt copies the item's text
 * into the peer when they differ. While the item has focus, getText reads the peer, so an edit in
 * progress is seen; otherwise it returns the stored text. itemAdded puts the peer on the panel and
 * wires the panel's key and mouse listeners to it.
 */
package exc.gx;

import exc.com.GField;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.KeyEvent;

public class GTextArea extends GXBaseEntry
	{
	private GXTextArea area_ = null;

	/**
	 * Scroll-bar modes handed unchanged to the GXTextArea constructor; the no-argument and
	 * field-only constructors pick SCROLLBARS_NONE.
	 */
	public static final int SCROLLBARS_BOTH = 0;
	public static final int SCROLLBARS_HORIZONTAL_ONLY = 2;
	public static final int SCROLLBARS_NONE = 3;
	public static final int SCROLLBARS_VERTICAL_ONLY = 1;

	public GTextArea()
		{
		this(null, SCROLLBARS_NONE);
		}

	public GTextArea(int scroll)
		{
		this(null, scroll);
		}

	public GTextArea(GField df)
		{
		this(df, SCROLLBARS_NONE);
		}

	public GTextArea(GField df, int scroll)
		{
		super(G.ITEM_TEXTAREA, df);
		area_ = new GXTextArea(this, scroll);
		area_.setFont(G.DEFAULT_FONT);
		}

	public final void setFont(Font f)
		{
		area_.setFont(f);
		super.setFont(f);
		}

	public final void itemAdded(GPanel c)
		{
        // Index 0 makes the peer the first child in the panel's component order.
        getPanel().add(area_, 0);
		area_.setBounds(x, y, cx, cy);
		area_.addKeyListener(thePan_.getKeyListener());
		area_.addMouseListener(thePan_.getMouseListener());
		super.itemAdded(c);
		}

	protected void setEditableTemp(boolean b)
		{
		super.setEditableTemp(b);
		setEnabled(!isProtected()); // keep the enabled state in step with protection
		}

	public final void drawIt(Graphics g, boolean fFocus)
		{
		super.drawIt(g, fFocus);
		String s = getText();
		// Comparing first means setText is only called on the peer when the stored text actually
		// changed, not on every repaint.
		if (false == s.equals(area_.getText())) area_.setText(s);
		area_.repaint();
		}

	public final String getValue()
		{
		return (area_.getText());
		}
	public String getText()
		{
		// While focused, the peer holds the live edit, so its text is returned instead of the
		// stored value.
		if (gotFocus_) return (getValue());
        return (getText_());
		}

   /**
   * Change the text/number of this item.
   * @param s The new number, or a user string
   */
   public final void setValue(String s) {area_.setText(s);}

	public boolean setFocus(boolean b)
		{
		if (!super.setFocus(b)) return (false);
		if (b)
			{
			// On gaining focus, the peer is bound to this item and the component from getInput is
			// hidden.
			area_.setItem(this);
			getInput().setVisible(false);
			}
		area_.setFocus(b);
		area_.allowFocus(b);
		return (true);
		}

	public void setBounds(int x, int y, int cx, int cy)
		{
		super.setBounds(x, y, cx, cy);
		area_.setBounds(x, y, cx, cy);
		}

	protected void setLocation(int x, int y)
		{
		super.setLocation(x, y);
		area_.setLocation(x, y);
		}

	public void setVisible(boolean b)
		{
		area_.setVisible(b);
		super.setVisible(b);
		}

	protected final void setPeerVisible(boolean v) { area_.setVisible(v); }

	protected final void resetCursorExit()
		{
		area_.requestFocus();
		area_.setVisible(true);
		}

	public boolean processKey(KeyEvent ke)
		{
		return (area_.processKey(ke));
		}
	}
