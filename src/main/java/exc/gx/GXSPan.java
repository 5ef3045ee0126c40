package exc.gx;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * The centre of a frame or dialog: holds the canvas of the shown panel and lays the panel out
 * again whenever it is resized.
 */
public class GXSPan extends Panel
{
	private GPanel p_ = null;

	public GXSPan()
	{
		setLayout(new BorderLayout());
	}

	public void startit(GPanel p)
	{
		p_ = p;
		setBackground(p.getBackground());
		add("Center", p.createPanel());
		addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{
				Dimension d = getSize();
				if (p_.getResizable() && d.width > 0 && d.height > 0 && (d.width != p_.cx || d.height != p_.cy))
					p_.layoutItem(d.width, d.height, p_.getOrigCX(), p_.getOrigCY());
			}
		});
	}
}
