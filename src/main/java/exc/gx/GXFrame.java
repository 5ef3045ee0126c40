package exc.gx;

import exc.com.GUtil;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.MenuBar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.im.InputContext;

/**
**	GXFrame		%word=GXFrame				%class=Extensions/GX		%desc=Top level Frame for JAVA applications
**
** This class is the required top level frame.
*/
public class GXFrame extends Frame implements WindowListener, ActionListener, java.awt.event.ItemListener 
{
	private GPanel appStart_ = null;
	private Dimension startDim_ = null;		// preserved window size for save/load
	// extra height adjustment is applied only once
	private static boolean done =false;
	// InputContext stuff
    transient InputContext inputContext = null;
    private transient Object inputContextLock = new Object();

     
	/** GXFrame
	**		Constructor. Takes the main application panel that is to be displayed within the Frame.
	**
	**	appStart	top level application panel
	*/
	
	public GXFrame(GPanel appStart)
	{
		this(appStart, true);
	}
	/**
	**	GXFrame
	*/
	public GXFrame(GPanel appStart, boolean fDoOpen)
	{
		this(appStart,fDoOpen,false);
	}

	protected void finalize()throws Throwable{
		dispose();
	}
	public GXFrame(GPanel appStart, boolean fDoOpen, boolean fAppStart)
	{
		Dimension scxcy = GUtil.getScreenSize();		// screen size
		appStart_ = appStart;
		// Without a panel the frame is left unsized, hidden and without listeners.
		if (appStart_ == null) {
			GUtil.abort("Frame can not be created");
			return;
		}
		// G.init2 runs only for the frame that starts the application.
		if (fAppStart)
			G.init2(this);
		GXSPan theSPan = new GXSPan();
		MenuBar	theMenu_ = appStart_.getMenuBar(this);

		Dimension d = appStart_.getSize();				// svga panel

		//*** calculate the actual menubar size
		int cymenu = (theMenu_ != null ? 38 : 0);

		//*** set the actual screen background once
		setBackground(appStart_.getBackground());

		//*** set correct frame size based on app requirements and
		//    what the user currently has setup.
		if(d.height == GPanel.CYMAX) appStart_.cy -= cymenu;	// maximum size of any frame

		//*** If no height and width, set the initial size to the optimal
		if ((d.width*d.height) == 0){
			//*** Set the initial frame width height
			int cxmax = 800;
			int cymax = 600;
			// Screens wider than 1024 get a 1024x768 default size; all others get 800x600.
			if (scxcy.width > 1024){
				cxmax  = 1024;
				cymax  = 768;
			}

			// set the REQUEST size
			appStart_.cx = 634;
			appStart_.cy = GPanel.CYMAX-cymenu;

			if (cymax == scxcy.height){
				// When the default height equals the screen height, 36 pixels are kept free.
				scxcy.height -= 36;		// adjust the actual screen height
			}
			// For example, a 1280x1024 screen gives 1024x768, minus 6 for width and CYDELTA for
			// height.
			d = new Dimension(Math.min(cxmax,scxcy.width),Math.min(cymax,scxcy.height));
			d.width -= 6;
			d.height -= GPanel.CYDELTA;
			// set the frame size to the real optimal screen size before any adjustments are made
			startDim_ = new Dimension(640,GPanel.CYMAX+GPanel.CYDELTA);
		}

		appStart_.saveOrigSize();
		theSPan.startit(appStart_);
		G.main_ = appStart_;
		addWindowListener(this);
		setMenuBar(theMenu_);
		// The frame adds back the 6 and CYDELTA taken off the panel size, plus 10 more when
		// G.isOS(G.OS_SUN) holds.
		setSize(d.width+6,d.height+GPanel.CYDELTA+(G.isOS(G.OS_SUN) ? 10 : 0));

		add("Center", theSPan); 

		// calculate realize size of the frame and center it
		Dimension fcxcy = getSize();		// force frame to compute it's size
		// With default sizing, startDim_ keeps the preset 640 by CYMAX+CYDELTA. Otherwise it is
		// the actual frame size.
		if (startDim_ == null) startDim_ = fcxcy;
		// The frame is centred, clamped to 0 when it is larger than the screen.
		int x = Math.max(0,(scxcy.width-fcxcy.width)/2);
		int y = Math.max(0,(scxcy.height-fcxcy.height)/2);
		setLocation(x,y);
		setVisible(true);

		// This check must follow setVisible so the panel has its real size. Any height shortfall
		// is added to the frame once, and CYDELTA grows by it plus 3, which changes every later
		// frame.
		Dimension ddd = theSPan.getSize();			// see if we are going to expand the gripPanel
		int dif = d.height-ddd.height;
		if (dif > 0){
			if (!done){
				done = true;
				Dimension nd = getSize();
				setSize(nd.width,nd.height+dif);
				GPanel.CYDELTA += dif+3;	// Make sure we always have an edge
			}
		}

		doLayout();
		appStart_.setVisible(true);
		// onOpenP runs only when fDoOpen is set.
		if (fDoOpen) appStart_.onOpenP();		// allow preprocessing of applications
		if(G.isOS(G.OS_SUN))System.out.println(".");

		G.setFrame(this);
	}

//	%desc=Returns the startup dimensions of this frame.
    protected Dimension getStartSize()
    {
        return(startDim_);
    }

//			USER SUPPLIED EVENTS
	//
//	%method=windowListener					%desc=Interface method for Window Events.
	public void windowActivated(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
//	%method=windowClosing{WindowEvent e}	%desc=Interface method for Window Events.
	public void windowClosing(WindowEvent e)
	{
		// Any tracking object is hidden before onClose. The frame is disposed only if onClose
		// returns true.
		closeTrack();						// close open track object
		if (appStart_.onClose("")) {
			dispose();
			appStart_ = null;
		}
	}
	public void windowDeactivated(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
//	%method=windowOpened{WindowEvent e}		%desc=Interface method for Window Events.
	public void windowOpened(WindowEvent e) {}

//	%method=actionListener					%desc=Interface method for Action Events.
//	%param=javaEvent
	public void actionPerformed(ActionEvent e)
	{
		closeTrack();						// close open track object
		if (G.trackingObject_ != null) {
			G.trackingObject_.setVisibleTr(false);
			G.setTracking(false,null);
		}
		appStart_.handleAction(e);			// check menus, push buttons, etc
	}
//	%method=itemListener					%desc=Interface method for Item Events.
//	%param=javaEvent
	public void itemStateChanged(ItemEvent e)
	{
		appStart_.handleItemChanged(e);		// check menus, push buttons, etc
	}

	/*
	** Used to close a tracking object before going off to the control's methods.
	*/
	private void closeTrack()
	{
		if (G.trackingObject_ != null) {
			G.trackingObject_.setVisibleTr(false);
			G.setTracking(false,null);
		}
	}

	// lazily creates the input context for this frame
    public InputContext getInputContext() {
        // The context is created on first request, with the lock making sure only one instance is
        // made.
        if (inputContext == null) {
            synchronized (inputContextLock) {
                if (inputContext == null) {
                    inputContext = InputContext.getInstance();
                }
            }
        }
        return inputContext;
    }
   
	public void dispose() {
		super.dispose();
		// The field is cleared after disposal, so a later getInputContext creates a fresh context.
		// IllegalStateException from an already-disposed context is ignored.
		synchronized (inputContextLock) {
                if (inputContext != null) {
                    try {
                        inputContext.dispose();
                    } catch(IllegalStateException e) { /* ignore */		}
                }
                inputContext = null;
            }
	}

}
