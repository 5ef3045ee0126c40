/*
 * Role picker: setData splits each '^'-separated role string, and onOpen lists the roles by their
 * second token with the first one selected. OK stores the first character of the chosen role's
 * first token. getData turns that character into a number and returns 1 when nothing was chosen or
 * the character is not one it knows. setData must run before onStart, which sizes the panel from
 * the role count.
 */
package exc.fe;

import exc.com.GUtil;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GList;
import exc.gx.GPanel;
import exc.gx.GPicture;

import java.awt.Color;

/**
 * FeSelectRole - lets the user pick the role to log on as
 */

public class FeSelectRole extends GPanel
{
	private GList lst = null;
	private static final int cyCell =30;
    private String[][] persons_ = null;
	private char sel_ = ' ';

	public FeSelectRole()
	{
		setSize(322, 500);
	}
   
	public void onStart()
	{
		// The height grows 30 pixels per role, capped at 10 roles. For example, 3 roles give 80 +
		// 90 = 170.
		int cyy = 80 + Math.min(10, persons_.length)*cyCell;
		sizeTo(322, cyy);

		GPicture pic = new GPicture("hand2.gif");
		add(1,1,pic);

		int xOffset = 36;
		int yOffset = 10;

		lst = new GList();
		lst.setBorder(Color.black);
		lst.addColumn(250, "Logon as");
		// The list is 30 pixels per role, capped at 10 rows.
		add(xOffset, yOffset, 0, Math.min(10, persons_.length)*cyCell, lst);

		GButtonGroup bg = new GButtonGroup();
		add(bg);

		GButton b1 = new GButton(GPanel.OK); b1.setMessage(600);
		int xx = 20;
		int dif = 75;
		add(xx, cy-24, 70, 20, b1);
		bg.add(b1);
		bg.setDefault(b1);
	}      
	   
	public boolean onOpen()
	{
		lst.removeAll();
		for (int i=0; i<persons_.length; i++)
			lst.add(persons_[i][1], persons_[i]);
		lst.select(0);
		setTitle(G.gs_("SRL"));
		return true;
	}
   
	public void setData(String[] e)
	{
		String[][] saa = new String[e.length][];
		for (int i=0; i<e.length; i++)
			saa[i] = GUtil.getTokens(e[i], '^');
		persons_ = saa;
	}

	public int getData()
	{
		int w;
		
		switch(sel_)
		{
			case 'U':
				w = 64;
				break;
			
			case 'X':
				w = 32;
				break;
				
			case 'P':
				w = 4;
				break;
				
			case 'D':
				w = 16;
				break;
				
			case 'S':
				w = 16384;
				break;

			default:
				w = 1;
				break;
		}
		return w;
	}
   
	public boolean onChange(int msg, Object o1, Object o2, Object o3)
	{
		boolean rc = true;
	
		switch(msg)
		{
			case 600:
				String[] sa = (String[])lst.getSelectedObject();
				// The selected row's object is its token array, so the role code read by getData
				// is the first character of token 0.
				sel_ = sa[0].charAt(0);
				close(OK);
				break;
			
			default:
				// Messages other than OK go to GPanel's default handling.
				rc = super.onChange(msg, o1, o2, o3);
		}
		return rc;
	}
}
