package exc.gx;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A captioned frame drawn on the panel behind the items placed inside it. The border style takes
 * G.drawBorder's numbers (0 group frame, the default; 1 line; 2-5 etched and 3D); the caption
 * sits on the top edge.
 */
public class GGroupbox extends GXItem
{
	private String	text_			= "";
	private int		borderStyle_	= G.GROUPBOX;

public GGroupbox()
{
	super(G.ITEM_GROUPBOX);
	colorBorder_ = Color.gray;
	backColor_ = null;
}

public void setText(String s)
{
	text_ = s == null ? "" : s;
	repaint();
}

public String getText()	{ return text_; }

public void setBorder(Color c)
{
	colorBorder_ = c;
	repaint();
}

public void setBorderStyle(int style)
{
	borderStyle_ = style;
	repaint();
}

public void setBackground(Color c)	{ backColor_ = c; }

public void setForeground(Color c)	{ frontColor_ = c; }

public void setFont(Font f)	{ font_ = f; }

public void drawIt(Graphics g, boolean fFocus)
{
	if (!visible_)
		return;
	g.setFont(font_);
	FontMetrics fm = g.getFontMetrics();
	// With a caption the frame starts at the middle of the text line.
	int top = text_.length() > 0 ? fm.getAscent() / 2 : 0;
	if (backColor_ != null)
	{
		g.setColor(backColor_);
		g.fillRect(x, y + top, cx, cy - top);
	}
	G.drawBorder(borderStyle_, g, x, y + top, cx, cy - top, colorBorder_ != null ? colorBorder_ : Color.gray, 1);
	if (text_.length() > 0)
	{
		String s = text_;
		int w = fm.stringWidth(s);
		if (w > cx - 16)
			s = s.substring(0, G.chopData(fm, s, Math.max(0, cx - 16)));
		w = fm.stringWidth(s);
		g.setColor(backColor_ != null ? backColor_ : thePan_ != null ? thePan_.getBackground() : G.COLOR_PANEL_BACKGROUND);
		g.fillRect(x + 6, y, w + 4, fm.getHeight());
		g.setColor(frontColor_ != null ? frontColor_ : Color.black);
		g.drawString(s, x + 8, y + fm.getAscent());
	}
}
}
