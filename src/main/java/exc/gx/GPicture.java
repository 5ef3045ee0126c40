/*
 * Non-interactive item that draws the image named by its text. When it is added with zero width or
 * height, it adopts the image's natural size and draws it unscaled; otherwise it scales the image
 * to its bounds.
 */
package exc.gx;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;

public class GPicture  extends GXItem
{
	private Image im_=null;
	private boolean fAsIs_=false;

public GPicture(String pic)
{
	this();
	super.setText(pic);
}

public GPicture()
{
	super(G.ITEM_PICTURE);
	setTabable(false);
	setEnabled(false);
	setProtect(true);
	setTabClick(false);
}

public final void setPicture(String pic)
{
	super.setText(pic);
	// Load or repaint failures are ignored, leaving the picture blank.
	try { this.loadImage(); this.repaint(); } catch(Exception ignore){}
}

public final void itemAdded(GPanel c)
{
	// A zero width or height means "use the image's own size".
	fAsIs_=cx*cy==0;
	loadImage();
	super.itemAdded(c);
}

public final void drawIt(Graphics g,boolean fFocus)
{
	Panel p=getPanel();
	// Loading is retried on each draw while no image is available.
	if(im_==null) loadImage();
	if(im_!=null)
	{
		if(fAsIs_)
			g.drawImage(im_,x,y,p);
		else
			g.drawImage(im_,x,y,cx,cy,p);
	}
}

private final void loadImage()
{
	String s=getText_();
	im_=null;
	if(s.length()!=0) 
    {
       im_=G.getImage(s); 
       // On AWT images getWidth and getHeight can be -1 while the size is still unknown.
       if(im_!= null && (fAsIs_ ||cx*cy==0)) 
       {
          try
          {
             fAsIs_=true;
             Panel p=getPanel();
             cx=im_.getWidth(p);
             cy=im_.getHeight(p);
          }
           catch(Exception ignore){};
       }
    }
}
}
