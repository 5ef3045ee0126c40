package exc.prt;

import java.awt.Color;
import java.awt.Font;

/**
 * Print attributes of a table cell: font, colours, outline bits, alignment, word wrap and barcode.
 * Cells share an attribute object until GTable.cellRef starts a new one from a copy.
 */
public class GAttr
{
	public Font		font_			= new Font("Helvetica", Font.PLAIN, 10);
	public String	fontName_		= "Helvetica";
	public int		fontStyle_		= Font.PLAIN;
	public int		fontSize_		= 10;
	public boolean	fontUnderline_	= false;
	public Color	foreground_		= null;
	public Color	background_		= null;
	public Color	outlineColor_	= null;
	/** Outline bits: 0x04 top, 0x01 right, 0x08 bottom, 0x02 left. */
	public long		outline_		= 0L;
	public int		alignCX_		= GTable.ALIGN_LEFT;
	public int		alignCY_		= GTable.ALIGN_TOP;
	public boolean	wordWrap_		= false;
	public boolean	barcode_		= false;
	public boolean	bartext_		= true;

public void setUnderline(boolean b)		{ fontUnderline_ = b; }

public void setWordWrap(boolean b)		{ wordWrap_ = b; }

public void setBackground(Color c)		{ background_ = c; }

public void setForeground(Color c)		{ foreground_ = c; }

public void setOutlineColor(Color c)	{ outlineColor_ = c; }

public void setOutline(long value)		{ outline_ = value; }

public void setFont(Font f)
{
	font_ = f;
	fontName_ = f.getName();
	fontStyle_ = f.getStyle();
	fontSize_ = f.getSize();
}

public void setAlign(int x, int y)
{
	alignCX_ = x;
	alignCY_ = y;
}

public void setBarcode(boolean flag, boolean bartext)
{
	barcode_ = flag;
	bartext_ = bartext;
}

/**
 * Copies these attributes into a.
 */
public void copy(GAttr a)
{
	a.font_ = font_;
	a.fontName_ = fontName_;
	a.fontStyle_ = fontStyle_;
	a.fontSize_ = fontSize_;
	a.fontUnderline_ = fontUnderline_;
	a.foreground_ = foreground_;
	a.background_ = background_;
	a.outlineColor_ = outlineColor_;
	a.outline_ = outline_;
	a.alignCX_ = alignCX_;
	a.alignCY_ = alignCY_;
	a.wordWrap_ = wordWrap_;
	a.barcode_ = barcode_;
	a.bartext_ = bartext_;
}
}
