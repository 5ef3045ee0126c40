package exc.fe;

import exc.client.GHost;
import exc.com.GRow;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GList;
import exc.gx.GMessage;
import exc.gx.GPanel;
import exc.gx.GPicture;

import java.awt.Color;

/**
 *	Return a prefill to be sent to the browser.
 */
public class FePrep extends GPanel
{
	//---------------------------------------------------------
	/** The profile data */
	private GRow					grBase	= null;
	/** The profile data */
	private GRow					grProf	= null;
	/** Function group */
	private GButtonGroup			butGrp_ 	= null;

	/** Button */
	private GButton				fOk	= null;
	private GButton				fCancel	= null;

	//---------------------------------------------------------
	//---------------------------------------------------------
	//---------------------------------------------------------
	/** y size */
	private final static int	cyCell	= 18;

	/**
	 * Held per instance; onOpen rebuilds it each time and message 500 uses it as
	 * the title prefix.
	 */
	private String TITLE;

	/** List of users */
	private GList	lst	= null;
	private GMessage	apop_	= null;

	/** SS vs PN */
	private String		prep_	= null;
	//---------------------------------------------------------
	//---------------------------------------------------------
	//---------------------------------------------------------
	public FePrep()
	{
		setSize(380, 174);
	}
	//---------------------------------------------------------
	public void onStart()
	{
		// The wait message shown while the host request for message 601 runs.
		apop_	= new GMessage(GPanel.OMP, GMessage.PROGRESS);

		int	xOffset	= 50, yOffset = 3, dy	= cyCell;

		GPicture	fPic = new GPicture("prep3.gif");
		add(15, yOffset, fPic);
		yOffset	+= 30;

		lst	= new GList();
		lst.setMessage(500);
		lst.setBorder(Color.black);
		String	s	= null ;
		// setPrep must be called before onStart. "P" selects the PRE wording and any other value
		// the SUB wording.
		if(prep_.equals("P"))
			{ s	= G.gss_("PTS", G.gs_("PRE")); }
		else
			{ s	= G.gss_("PTS", G.gs_("SUB")); }
		lst.addColumn(278, s);
		add(xOffset, yOffset, 0, 5*dy, lst);

		// Only rows whose column 4 equals prep_ are listed; each list entry carries its GRow.
		GRow	gr, prep	= G.data.getRow("PREP").getRow(1);
		int		i, count	= prep.count();
		for(i=0; i < count; i++)
		{
			gr = prep.getRow(i);
			s = gr.getText(4);
			if(gr.getText(4).equals(prep_))
				lst.add(FeProfile.getFullName(gr, 1), gr);
		}

		yOffset	= lst.bottom()+20;
		xOffset	= 20;
		fOk			= new GButton(GPanel.OK);
		fOk.setMessage(600);
		add(245, yOffset+10, 60, 20, fOk);
		fCancel		= new GButton(GPanel.CANCEL);
		fCancel.setMessage(800);
		add(315, yOffset+10, 60, 20, fCancel);
		xOffset	+= 90;

		butGrp_	= new GButtonGroup();
		add(butGrp_ );
		butGrp_.add(fOk);
		butGrp_.setDefault(fOk);
		butGrp_.add(fCancel);
	}

	//---------------------------------------------------------
	public boolean onOpen()
	{
		// Cleared on each open, so getProfile returns null unless a fetch succeeds during this
		// open.
		grProf	= null;

		String	s ;
		if(prep_.equals("P"))
			{ s	= G.gss_("SFR", G.gs_("PRE")); }
		else
			{ s	= G.gss_("SFR", G.gs_("SUB")); }
			
		this.TITLE	= s ;
		setTitle(this.TITLE);

		if(lst != null)
		{
			if(lst.count() > 0)
				lst.select(0);
		}

		return true;
	}
	//--------------------------------------------------------------------------
	/**
	 *	Called when an action occurs in a contained component.
	 *
	 *	@param		msg		the message id
	 *	@param		source	the OS-specific event source
	 *	@param		key		the key to the OS-specific event source
	 *	@param		inst	the selected instance name
	 */
	public boolean onChange(int msg, Object source, Object key,
		Object inst)
	{
		switch(msg)
		{
			case(500):
			String s = lst.getSelectedItem();
			// append the selected item to the title
			setTitle(new StringBuffer().append(
				this.TITLE).append(" ").append(s).toString());
			// grBase follows the list selection as a copy of the GRow stored with the entry, so
			// setData loads into the copy and not into the shared PREP row.
			GRow sel = (GRow) lst.getSelectedObject();
			grBase	= sel == null ? null : (GRow) sel.copy();
			break;

			case(600):
			if(grBase == null)
			{
				close();
				break;
			}
			if(grBase != null)
			{
				// With a user selected, the wait message is shown and message 601 does the fetch.
				apop(apop_, GPanel.PRQ, 601);
				break;
			}

			close(GPanel.OK);
			break;

			case(601):
			{
				GHost host = G.getHost();
				// Profile and prefill go in one batch, so the results come back in request order:
				// 0 the profile, 1 the prefill.
				host.startBatch();
				String id	= grBase.getText(0);
				host.getProfile(id);
				host.getPrefill(id);

				int rc = host.invokeBatch();
				apop_.close();
				// A non-zero rc shows the host text and leaves grProf null, but the dialog still
				// closes with OK.
				if(rc != 0)
					errorBox(host.getText());
				else
				{
					grProf = (GRow) host.getResult(0);
					GRow	grs	= (GRow) G.vars.getVar("SYS@PREFILL");
					// The prefill is stored in the shared SYS@PREFILL row under the user id.
					grs.setRow(id, (GRow) host.getResult(1));
				}

				close(GPanel.OK);
				break;
			}


			case(800):
			close();
			break;

		}	// switch
		return true;
	}
	//--------------------------------------------------------------------------
	/**
	 *	Return the profile a user has filled out.
	 */
	protected GRow getProfile()
	{
		return grProf ;
	}
	//--------------------------------------------------------------------------
	/**
	 *	Load local data into this panel.
	 *
	 *	@param	gr		the row of profile data.
	 */
	public void setData(GRow gr)
	{
		// The first call keeps the given row; later calls load into the row already held instead
		// of replacing it.
		if(grBase == null)
			grBase	= gr;
		else
			grBase.load(gr);
	}
	//--------------------------------------------------------------------------
	/**
	 *	Return the profile a user has filled out.
	 */
	public GRow getData()
	{
		return grBase ;
	}
	//--------------------------------------------------------------------------
	public void setPrep(String s)
	{
		prep_	= s ;
	}
	//--------------------------------------------------------------------------
}
