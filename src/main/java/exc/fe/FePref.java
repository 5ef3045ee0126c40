/*
 * Builds a tabbed preferences dialog from the SYS@OPT list and switches between its option panels
 * as tabs are picked. The first onOpen calls rebuild, which adds one tab for each panel that can
 * be created and accepts message 1000; onOpen then shows the selected tab's panel. Each tab
 * carries an array holding its panel and its tip text, and onChange reads that array. A tab switch
 * first calls sendonClose on the panel being left and stays on that tab if it refuses.
 */
package exc.fe;

import exc.com.GRow;
import exc.com.GUtil;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GTabs;
import exc.gx.GText;

import java.awt.Color;
import java.awt.Font;

/**
 *	Container for user preference screens.
 */
public class FePref extends GPanel
{
	private GButton		fDone	= null;

	/**
	 * Most recently shown panel: rebuild sets it to the first panel created, and message 200 sets
	 * it to the panel being left.
	 */
	private GPanel		lastOpen_	= null;
	private GTabs		theTabs		= null;

	/**
	 * True until rebuild finishes, so the tabs are built on the first onOpen only.
	 */
	private boolean		fCreatePanel_	= true;

	/** The profile data */
	private GRow		grBase	= null;

	//---------------------------------------------------------
	//---------------------------------------------------------
	//---------------------------------------------------------
	public FePref()
	{
		setSize(600, 350);
		fCreatePanel_	= true;
	}
	//---------------------------------------------------------
	/**
	 *  Load local data into this panel.
	 *  @param gr the row of profile data.
	 */
	public void setData(GRow gr)
	{
		grBase	= gr;
	}
	//---------------------------------------------------------
	/**
	 *	Return the profile a user has filled out.
	 */
	public GRow getData()
	{
		return grBase ;
	}
	//---------------------------------------------------------
	public boolean onOpen()
	{
		if(fCreatePanel_)
			rebuild();
		Object[]	o = (Object[]) theTabs.getSelectedObject();
		if(o != null)
			showPanel((GPanel) o[0], true);
		return true;
	}
	//---------------------------------------------------------
	private void rebuild()
	{
		final int	xTab = 12, yTab = 36, cxTab=576, cyTab=284;

		lastOpen_	= null;
		removeAll();

		GPicture pic	= new GPicture("settings2.gif");
		add(1, 1, pic);

		theTabs		= new GTabs();

		String[]	saa, sv	= G.vars.getArray("SYS@OPT");
		saa	= null;
		Object[]	o	= null;
		for(int i=0; i < sv.length; i++)
		{
			// Each entry is split on '~' into object name, tab label and tip text, in that order.
			saa	= GUtil.getTokens(sv[i], '~');
			G.clearObjects(saa[0]);
			GPanel p = G.createObject(saa[0]);
			// A panel that is null or returns false for message 1000 gets no tab.
			if(p != null && p.onChange(1000))	// success
			{
				if(lastOpen_ == null)
					lastOpen_ = p;
				o	= new Object[2];
				o[0]= p ;
				o[1]= saa[2];
				add(15, 61, 570, 256, p);

				// The tip message is 300 plus the entry's index, and onChange handles messages 300
				// to 399 as tip requests.
				theTabs.add(saa[1], 200, 300 + i, o);
				p.setBorder(Color.black);
				p.setPrompt(false);
			}
		}

		insert(xTab, yTab, cxTab, cyTab, theTabs, 0);
		theTabs.setTab(0);

		GText txt	= new GText(G.gs("OPT"));
		txt.setBorder(Color.gray);
		txt.setBackground(G.COLOR_PANEL_BACKGROUND);
		txt.setFont(G.getFont("TimesRoman", Font.BOLD, 17));
		add(xTab+32+1, yTab-28, theTabs.right()-(xTab+32+1), 20, txt);

		fDone	= new GButton(GPanel.CLOSE);
		fDone.setBorder(Color.gray);
		fDone.setMessage(400);
		add(cx-65, 327, 60, 20, fDone);

		// show the first panel
		if(lastOpen_ != null)
			showPanel(lastOpen_, true);
		fCreatePanel_	= false ;
	}
	//---------------------------------------------------------
	public boolean onChange(int msg, Object arg1, Object arg2,
		Object tabData)
	{
		boolean rc = true ;
		if(msg >= 300 && msg < 300+100)
		{
			Object oa[] = (Object[]) tabData;
			showTipText((String) oa[1]);
			return rc ;
		}

		switch(msg)
		{
			case(400):
			close("");
			break;

			case(200):
			Object	oa[] = (Object[]) tabData;
			GPanel	q	 = (GPanel) oa[0];
			// see if we can switch yet. If not then
			// stay on the current tab
			Object	oa2[] = (Object[]) theTabs.getSelectedObject();
			if(oa2 != null)
			{
				lastOpen_	= (GPanel) oa2[0];
				// A false from the panel being left cancels the switch and keeps that panel
				// visible.
				if(false == lastOpen_.sendonClose())
					return false;

				showPanel(lastOpen_, false);
			}

			if(q != null)
			{
				showPanel(q, true );
				setCursor(q);
			}
			break;
		}	// switch
		return rc ;
	}
	//--------------------------------------------------------------------------
}
