package exc.gx;

import exc.com.WCBufferException;
import exc.com.WCBufferedStream;

import java.awt.Color;
import java.awt.Image;

/**
 * A column of a GList. index_ is the position of the column's data in each item's s_, width_ the
 * drawn width and owidth_ the width before any panel resize. Only index_, owidth_, head_ and
 * align_ are streamed for a saved layout; colour, images and tip stay with the program.
 */
public class GListCol
{
	public int		index_;
	public int		width_;
	public int		owidth_;
	public String	head_;
	public int		align_;
	public Color	color_	= null;
	public Image[]	ims_	= null;
	public boolean	fit_	= false;
	public String	tip_	= null;

public GListCol(int index, int w, String head, int align, Color color, Image[] ims, boolean fit)
{
	index_ = index;
	width_ = owidth_ = w;
	head_ = head == null ? "" : head;
	align_ = align;
	color_ = color;
	ims_ = ims;
	fit_ = fit;
}

public GListCol(WCBufferedStream stream) throws WCBufferException
{
	index_ = stream.unbufferInt();
	width_ = owidth_ = stream.unbufferInt();
	head_ = stream.unbufferString();
	align_ = stream.unbufferInt();
}

public WCBufferedStream toStream()
{
	WCBufferedStream stream = new WCBufferedStream(64);
	stream.bufferInt(index_);
	stream.bufferInt(owidth_);
	stream.bufferString(head_);
	stream.bufferInt(align_);
	return stream;
}

public void setTipText(String s)	{ tip_ = s; }
}
