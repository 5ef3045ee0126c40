package exc.gx;

import java.awt.event.MouseEvent;

/**
GCalendar is a NON-DB control in that it does not access DB data itself.
It displays the current calendar month and controls the way it is opened: always open or open when activated (like a pop-up).
<p>
It is not an input field but works as if it is one.
	 */
public class GCalendar extends GXCalndr
										implements GXCalCtlInt
{
    //CONSTRUCTOR//////////////////////////////////////////////////////////////////////////
	public GCalendar()
	{
	    //caller only has one option: whether its always on or pop up
		stay_ = true;
		fPreSelect_ = false;
		
		setButtonsVisible(true, 0);

		setSelectMany(true);
		visible_ = true;
	}

    
	public void setActionMessage(int msg)
	{
		actionmsg_ = msg;
	}
    
 //UTIL OVERRIDES////////////////////////////////////////////////////////////////////////////
    public boolean setFocus(boolean fFocus)
    {
    	// Gaining focus hides the panel's input field. An always-open calendar registers for
    	// tracking once.
    	if (fFocus)
    	{
		    if (thePan_ != null)
		      thePan_.input_.setVisible(false);
 			if (stay_)
 			{
    			if (!G.isTracking(this))
					G.setTracking(true, this);
 			}
 	    }
    	else //not gotfocus
    	{
		    // Losing focus hands keyboard focus back to the input field. Always-open stops
		    // tracking; pop-up hides.
		    if (thePan_ != null)
		    	thePan_.input_.requestFocus();
 			if (stay_)
				G.setTracking(false, this);
			else
				setVisible(false);
 	    }
        repaint();
 		    	
        return(super.setFocus(fFocus));	
    }


 	public final void itemAdded(GPanel panParent)
 	{
 		super.itemAdded(panParent);
 		
		// Applied after super.itemAdded because setVisible needs the owning panel.
		setVisible(visible_);
 	}
 	public final void setEnabled(boolean fEnable)
 	{
 		super.setEnabled(fEnable);
 		// Disabling an always-open calendar drops its tracking.
 		if ((!fEnable) && (stay_))
 		{
			if (G.isTracking(this))
				G.setTracking(false, this);
 		}
 	}

    public void setVisibleTr(boolean visible)
    {
	    //ignored when always open
	    if (!stay_) setVisible(visible);
    }


	public final void setVisible(boolean visible)
	{
		if (visible)
		{
			// Showing re-inits against the current panel. In pop-up mode it also starts tracking
			// and clears the chosen dates on every opening.
			super.setInit(this, getGPanel());
            setLocation(x, y);

			if (!stay_)
				if (!G.isTracking(this))
					G.setTracking(true, this);
			getPanel().repaint(x, y, cx, cy);
			if (!stay_)
				super.clearDates();
		}
		else
		{
		    // Always-open keeps tracking while hidden.
		    if (!stay_)
    			G.setTracking(false, this);
		}

		super.setVisible(visible);
	}

	public final void setSubVisible(Object obj, boolean fvisible)
	{
		if (!fvisible)
		{
		    // Before hiding, the panel is notified with msg_ unless it is -1.
		    if (msg_ != -1)
		    {
				thePan_.onChange(msg_, null, null, null);
		    }
		}
		setVisible(fvisible);
	}

	public final void setOpen(boolean fStay)
	{
		stay_ = fStay;
	}

	public final boolean stayOpen()
	{
		return stay_;
	}
	// STAY END//////////////////////////////////////////////////////////////////////////
	// FIELD OVERRIDES

	public boolean handleMouseEvent(Object obj, MouseEvent e)
	{
		// Events on the calendar itself, or any event while disabled, are left unhandled.
		if (obj == this) return(false);
		if (!enable_) return(false);
		return(super.handleMouseEvent(obj,e));
	}

	public final boolean isTabable()
	{
	    // Tab skips it while hidden.
	    return isVisible();
	}



}
