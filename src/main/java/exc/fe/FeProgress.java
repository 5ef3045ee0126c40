package exc.fe;

import exc.client.GProgressInt;
import exc.com.GUtil;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GGroupbox;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GText;

/**
 *	Progress dialog box used when upload and downloading files.
 */
public class FeProgress	extends GPanel
implements GProgressInt
{
	//---------------------------------------------------------
	//---------------------------------------------------------
	private GText	statusBar_	= null;
	private GText	status1_	= null;
	private GText	status2_	= null;

	/** y size */
	private final static int	cyCell	= 18;

	/**
	 * Resolved once when the class initializes, so the string table must be loaded before then.
	 */
	private final static String TITLE	= G.gs_("DU1");
	private int					total_	= 0;
	private int					totalKB_= 0;
	private int					sent_	= 0;
	private int					cxBar_	= 0;

	/** time the transfer started */
	private long	startTime_	= 0;

	private long	nowTime_	= 0;

	/** if true keep running */
	private boolean	fRun_	= true ;
	//---------------------------------------------------------
	//---------------------------------------------------------
	//---------------------------------------------------------
	public FeProgress()
	{
		super(false);
		setSize(380, 204);
	}
	//--------------------------------------------------------------------------
	public void onStart()
	{
		int	xOffset	= 10, yOffset = 10;
		GGroupbox	grp;

		GPicture	fPic = new GPicture("copy2.gif");
		add(xOffset, yOffset, fPic);
		yOffset	= 50;
		GText txt = new GText("DLG");
		add(xOffset, yOffset, txt);
		yOffset	+= cyCell;
		grp	= new GGroupbox();
		grp.setBorderStyle(G.INSET);
		// The bar box spans the panel width less 10 px on the left and 20 px on the right.
		cxBar_	= cx-xOffset-20 ;
		add(xOffset, yOffset, cxBar_, cyCell, grp);

		statusBar_	= new GText();
		statusBar_.setBackground(G.COLOR_SELECTED);
		// The fill starts 5 px wide, 1 px inside the box; onChange resizes it.
		add(xOffset+1, yOffset+2, 5, cyCell-2, statusBar_);
		yOffset	+= 30;

		// start 2nd section. labels only. data set in onChange().
		txt	= new GText(cl(G.gs_("ETL")));
		add(xOffset, yOffset, txt);
		xOffset	+= 100;
		status1_	= new GText();
		add(xOffset, yOffset, status1_);
		xOffset	-= 100;
		yOffset	+= cyCell;

		txt	= new GText(cl(G.gs_("TRR")));
		add(xOffset, yOffset, txt);
		xOffset	+= 100;
		status2_	= new GText();
		add(xOffset, yOffset, status2_);

		GButtonGroup	bg;
		bg	= new GButtonGroup();
		add(bg);

		GButton	but	= new GButton(GPanel.CANCEL);
		but.setMessage(800);
		add(10, cy-50, 80, 20, but);
		bg.add(but);
		bg.setDefault(but);
	}
	//---------------------------------------------------------
	/**
	 *	Called on first displayable.
	 */
	public boolean onOpen()
	{
		setTitle(FeProgress.TITLE);
		return true;
	}
	//--------------------------------------------------------------------------
	protected void setStart(long start)
	{
		startTime_	= start ;
	}
	//--------------------------------------------------------------------------
	/**
	 *	Graphic interface for the support class that
	 *	will communicate a count to the gui.
	 *
	 *	This method does not update the screen. It records
	 *	the counts and posts an update message.
	 *
	 *	@param		total	length to download or upload
	 *	@param		sent	the amount of bytes sent
	 */
	public boolean progress(int total, int sent)
	{
		// Once cancelled, every later call returns false.
		if(!fRun_)
			return false ;

		// get total file size since total gets updated
		if(total_ == 0)
		{
			total_		= total ;
			totalKB_	= total_/1024 ;
		}
		sent_	= sent ;
		// Only the counts are recorded here; the screen is updated when message 900 is handled.
		postMessage(900);
		return true ;
	}
	//--------------------------------------------------------------------------
	/**
	 *	Called when an action occurs in a contained component.
	 *	@param	msg	the message id
	 */
	public boolean onChange(int msg, Object o1, Object o2,
		Object o3)
	{
		switch(msg)
		{
			case(800):	// cancel
			fRun_	= false ;		// stop running
			break;

			case(900):
			if(!fRun_)				// cancelled
				break;

			// compute the ratio done and scale it to the bar width
			int	cxx, minutes, sec;
			String[] se;
			nowTime_	= System.currentTimeMillis();
			// seconds
			double secs	= (nowTime_ - startTime_)/1000.0;
			// Skips the update until time has elapsed, so the rate never divides by zero seconds.
			if(secs > 0)
			{
				double	transferRateSec	= sent_/secs;
				double	transferRateKB	= transferRateSec/1024;

				// The fill width is sent/total of the box, capped at cxBar_-2 to stay inside it;
				// e.g. 512 KB of 1024 KB with cxBar_ 350 gives 175.
				cxx	= (int)Math.min(cxBar_-2,
							((sent_*1.00d)/(total_*1.00d))*cxBar_);
				statusBar_.sizeTo(cxx, (cyCell-2));
				// set the status here
				double time	= (total_-sent_) / transferRateSec;
				minutes		= (int) (time/60);
				sec			= (int) (time%60);
				se	= new String[4];
				se[0]	= GUtil.f(minutes);
				se[1]	= GUtil.f(sec);
				// KB figures use integer division, so they are truncated.
				se[2]	= GUtil.f(sent_/1024);
				se[3]	= GUtil.f(totalKB_);
				status1_.setText(G.gss_("MSK", se));
				status2_.setText(G.gss_("TKS",
					GUtil.format(transferRateKB,2)));
			}
			break;
		}	// switch
		return true ;
	}
	//--------------------------------------------------------------------------
}
