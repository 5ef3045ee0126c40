package exc.gx;

import exc.com.GVector;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Popup menu that remembers a message id and an optional target item for each entry. The three
 * vectors are kept parallel by index, so an entry's position locates its id and target when it is
 * chosen.
 */
public class GPopMenu      extends PopupMenu  implements ActionListener
{
    private    String  value_      = null;
    private    GVector msgs_       = new GVector();
    private    GVector mis_        = new GVector();
    private    GVector its_        = new GVector();

public GPopMenu() { }

public MenuItem add(String text,int msg) { return(add(text,msg,null)); }
	
public MenuItem add(String text,int msg,GXItem oi) 
{
    MenuItem mi = new MenuItem(text);
    mi.addActionListener(this);
    super.add(mi);
    mis_.addElement(mi);
    // Each add appends one element to each vector, including a null target, so indexes stay
    // aligned.
    msgs_.addElement(new Integer(msg));
    its_.addElement(oi);
    return(mi);
}

public void actionPerformed(ActionEvent e) 
{
    MenuItem mi = (MenuItem)e.getSource();
    int i = mis_.indexOf(mi);
    if(i != -1)
    {
        int msg = ((Integer)msgs_.elementAt(i)).intValue();
        GXItem oi = (GXItem)its_.elementAt(i);
        // With no stored target, the message goes to the control_ of the parent, which must be a
        // GXPanelCanvas.
        if(oi == null) oi = ((GXPanelCanvas)getParent()).control_;
        // The entry's label is passed as the current choice and "" as the previous one.
        oi.onChange(msg, mi.getLabel(), "", null);
    }
}
}
