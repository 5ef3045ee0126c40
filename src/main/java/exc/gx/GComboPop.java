package exc.gx;

/** This is to be used when the intention is to use the GCombo as a pop up.
	It behaves exactly like a regular GCombo except that when the internal list is
	closed, it defers processing immediately to GPanel to eliminate the need for the user
	to push <ENTER> from the combo box field to indicate the selection of a value.
*/
public class GComboPop extends GCombo
{
	public final void setSubVisible(Object obj, boolean f)
	{
		// Fires only when the list goes from shown to hidden, so the panel handles the choice
		// before the base class hides the list.
		if ((f != isListVisible()) && !f)
		{
			//process change immediately
			getGPanel().onChange(msg_, "", "", null);
		}
	    super.setSubVisible(obj, f);
	}
    public boolean setFocus(boolean fFocus)
    {
    	// Losing focus hides the whole combo, as with a pop-up.
    	if (!fFocus) super.setVisible(false);
    	return super.setFocus(fFocus);
    }

    //like the pop-up, it may get covered up
    public final boolean isTabable()
    {
        return isVisible();
    }
}
