/*
 * Wraps an AWT Checkbox (CheckField) as a panel input item whose value is the string "X" for
 * checked and " " for unchecked. itemAdded puts the peer on the panel, applies the stored label,
 * hooks the key, item and mouse listeners and loads the current text. User toggles go through
 * itemStateChanged, which reports them to the panel and undoes them if the panel rejects them.
 * Bounds, location, visibility and enabling are mirrored onto the peer, and mouse events are
 * recorded in G.event_ for the shared tooltip and fly-off handling.
 */
package exc.gx;

import exc.com.GField;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/** Java standard checkbox control
    GCheckbox is an example of a very simple GXBaseInput subclass.
 */
public class GCheckbox extends GXBaseInput
									implements ItemListener,
									           MouseListener,
											   MouseMotionListener
{
	private CheckField checkbox_ = null;
	/**
	 * Kept so that a label set before the item joins a panel can be applied in itemAdded.
	 */
	private String label_ = "";
	//platform-specific extra height
	private static int fudge_ = G.isOS(G.OS_SUN) ? 4 : 0;


	public GCheckbox()
	{
		this(null);
	}

	public GCheckbox(GField dfX)
	{
		super(G.ITEM_CHECKBOX,dfX);
		checkbox_ = new CheckField(this);
	}

	public void setFont(Font font){ checkbox_.setFont(font);}
	public void setBackground(Color color)
	{
		{
			 checkbox_.setBackground(color);
		}
	}


	public final void itemAdded(GPanel panParent)
	{
		// The peer must be on the panel before setLabel can measure fonts and size the bounds.
		getPanel().add(checkbox_, -1);

		//may reset the bounds!
		//called after added to be certain dimension corresponds to INT!!
		//because underlying input triggers off dimension for font size
		//could change to display-measurement.
		setLabel(label_);

		checkbox_.addKeyListener(thePan_.getKeyListener());
		checkbox_.addItemListener(this);
		checkbox_.addMouseListener(this);
		checkbox_.addMouseMotionListener(this);
		checkbox_.setEnabled(editableTemp_);

		super.itemAdded(panParent);

		// Syncs the box with whatever text was set before it was added.
		setValue(getText_());
	}

	protected void setEditableTemp(boolean fEditable)
	{
		super.setEditableTemp(fEditable);
		// The peer stays enabled exactly while the item is not protected.
		checkbox_.setEnabled(!isProtected());
	}
	public final void setProtect(boolean fProtect)
	{
		super.setProtect(fProtect);
		checkbox_.setEnabled(!fProtect);
	}
	public void setProtectPanel(boolean fProtect)
	{
		super.setProtectPanel(fProtect);
		checkbox_.setEnabled(!isProtected());
	}

 	//VEXT PUBLIC DATA SOURCE//////////////////////////////////////////////////////////////////
	protected final void setPeerVisible(boolean fVis)
	{
		checkbox_.setVisible(fVis);
	}




 	//GXBASE INTERFACE///////////////////////////////////////////////////////////////////////
	 /** @param lab the checkbox label. we couple the label with the checkbox.
	 */
	public final void setLabel(String lab)
	{
        label_ = lab;
		// With no panel yet, only the label is stored; itemAdded applies it later.
		if ((thePan_ == null) || (lab == null))
		    return;
        // The width is the label text plus the bare box: with text 40 pixels wide and a minimum
        // size of 20x18, the bounds become 60x18, or 60x22 where fudge_ is 4.
        int cxx = checkbox_.getFontMetrics(checkbox_.getFont()).stringWidth(lab);
        checkbox_.setLabel("");
        Dimension dim = checkbox_.getMinimumSize();

        setBounds(x, y, cxx + dim.width, dim.height + fudge_);
        checkbox_.setLabel(lab);
    }

 	//UTILITY////////////////////////////////////////////////////////////////////////////////
    public final String getValue()
    {
        // Values other than "X" read as " ", never as the empty string.
        return (checkbox_.getState() ? "X" : " ");
    }
    //text and value are the same to us - only one member variable
    public final void setText(String text){super.setText(text);setValue(text);}

	public final void setValue(String text)
	{
        try
        {
            //unchecked unless text is "X"
		    checkbox_.setState((text != null) && (text.length() != 0) && (false != text.equals("X")));
		} catch (Exception exx){}
	}


	///INTERFACE///////////////////////////////////////////////////////////////////////////

////ItemListener/////////////////////////////////////
	public final void itemStateChanged(ItemEvent event)
	{
        boolean fPressed = (event.getStateChange() == ItemEvent.SELECTED);

		String s = fPressed ? "X" : " ";
		setText(s);

		GXItem itOld = getGPanel().focusItem_;
		boolean fOk = true;
		// If the panel handler returns false, the stored text and the box go back to their
		// previous state; AWT setState raises no item event, so this does not re-enter the
		// listener.
		if ((msg_ != -1) && (false == thePan_.onChange(msg_, s, "", getObject())))
		{
			s = fPressed ? " " : "X";
			setText(s);
			//fearful of recursion
            checkbox_.setState(!fPressed);
			fOk = false;
		}

		// Focus moves to this item only when the change was accepted, the item was not focused and
		// the handler did not move focus itself.
		if (fOk && !gotFocus_ && (itOld == getGPanel().focusItem_))
			thePan_.setCursor(this);
	}

/////PAINT/////////////////////////////
	public final void drawIt(Graphics g, boolean fDrawDis)
	{
		//moving the data here "just in case"
        checkbox_.setState(getText_().equals("X"));
	}

	public final void setBounds(int xx, int yy, int cxWidth, int cyHeight)
	{
		// While checkbox_ is still null, for example during the superclass constructor, only the
		// superclass bounds are updated.
		if (checkbox_ != null)
			checkbox_.setBounds(xx, yy, cxWidth, cyHeight);
		super.setBounds(xx, yy, cxWidth, cyHeight);
	}
	protected final void setLocation(int xx, int yy)
	{
		if (checkbox_ != null)
			checkbox_.setLocation(xx, yy);
		super.setLocation(xx, yy);
	}
////FOCUS/////////////////////////////
	public final boolean setFocus(boolean fFocus)
	{
		if (!super.setFocus(fFocus))
			return false;
		GXTextField f = getInput();
		// On losing focus, key focus returns to the panel's input field; on gaining it, that field
		// is hidden.
		if (!fFocus)
			f.requestFocus();
		else
		{
			G.setFlyOff();
			f.setVisible(false);
		}
		return true;
	}
////MOUSE/////////////////////////////
	public final void mousePressed(MouseEvent event)
	{
		G.event_ = event;
		// A press on an unfocused box moves panel focus to this item first.
		if (gotFocus_) return;
		thePan_.moveFocus(this, thePan_.findItem(this));
	}
	public void mouseReleased(MouseEvent event){G.event_ = event;}
	public void mouseEntered(MouseEvent event)
	{
		G.event_ = event;
		G.startTip(true);
	}
	public void mouseExited(MouseEvent event){G.event_ = event;}
	public void mouseClicked(MouseEvent event){}
	public void mouseDragged(MouseEvent event)
	{
		G.event_ = event;
		G.setFlyOff(true);
		G.startTip(false);
	}
	public void mouseMoved(MouseEvent event)
	{
		G.event_ = event;
		G.mouseMoved(this, event);
		G.setFlyOff(true);
		Point o = checkbox_.getLocation();
		// Event coordinates are relative to the box, so the box location is added to give panel
		// coordinates.
		event.translatePoint(o.x, o.y);
		getGPanel().setMousePos(event.getX(), event.getY());
	}

	public final void setVisible(boolean f)
	{
		checkbox_.setVisible(f);
		super.setVisible(f);
	}
	public final void setEnabled(boolean f)
	{
		checkbox_.setEnabled(f);
		super.setEnabled(f);
	}
	protected final void resetCursorExit()
	{
		checkbox_.requestFocus();
		checkbox_.setVisible(true);
	}

	static class CheckField extends Checkbox
	{
	    private final GCheckbox owner;
        CheckField(GCheckbox owner){this.owner = owner;}
	    /**
	     * Keyboard focus traversal is allowed only when G.isJava2Ex() is true.
	     */
	    public boolean isFocusTraversable()
	    {
	        //focus traversal only on Java 2 and later
	        return(G.isJava2Ex());
        }
    }
}
