package exc.fe;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.WCDate;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GEntry;
import exc.gx.GGroupbox;
import exc.gx.GList;
import exc.gx.GPanel;
import exc.gx.GPicture;

import java.awt.Color;

/**
    The status window for a form (report).  Shows who has handled the document,
    the action taken and the receive and action dates.
**/
public class FeStatus extends GPanel {
    /**
     * Column positions within the form master row. ROUTELIST holds a nested row with one child row
     * per routing step.
     */
    private static final int FORMID     = 0;
    private static final int STATUS     = 1;
    private static final int DESCRIPTION= 2;
    private static final int EMPFIRST   = 3;
    private static final int EMPMIDDLE  = 4;
    private static final int EMPLAST    = 5;
    private static final int ROUTELIST  = 6;

    /**
     * Column positions within each route-list child row, as read by formatLine.
     */
    private static final int RECEIVE_DATE= 0;
    private static final int ACTION     = 1;
    private static final int ACTION_DATE= 2;
    private static final int FIRST      = 3;
    private static final int MIDDLE     = 4;
    private static final int LAST       = 5;

    private static final int col1       = 100;

    private static final int cxcol1= 150;
    private static final int cySpace    =  1;
    private static final int cyCell     = 18;
    private static final int cyMargin   =  8;
    private static final int yDelta     = cyCell + cySpace;

    private static final int cxBut      = 50;

    private GEntry fName = null;
    private GEntry fPurpose= null;
    private GEntry fRef = null;
    private GEntry fStatus = null;

    private GButton fClose = null;
    private GList lst = null;

    private int[] line = new int[12];

    private GRow rec_ = null; // the form Master

    public FeStatus(){
        super(false);
        setSize(480, 294);
    }

    /**
    <b> Constructs the window. </b>
    **/
    public void onStart (){
        // Each entry is cyCell plus one yDelta per step (18, 37, 56, ...), so the fields stack
        // with 1 px between cells.
        int cum = cyCell;
        for (int i = 0; i < line.length; i++){
            line[i] = cum;
            cum += yDelta;
        }
        // Message 200 goes to onChange, which acts only on 100, so list events return true and
        // change nothing.
        lst = new GList (); lst.setMessage (200);
        lst.addColumn (200, G.gs_ ("NM1"));
        lst.addColumn (90, G.gs_ ("AT1"));
        lst.addColumn (79, G.gs_ ("RD1"), 4);
        lst.addColumn (79, G.gs_ ("AD1"), 4);
        add (10, 87, 0, 200, lst);

        GGroupbox grp = new GGroupbox ();
        grp.setBackground (G.COLOR_PANEL_BACKGROUND);
        grp.setBorder (Color.black);
        add (10, 10, 465, 72, grp);

        GPicture pic = new GPicture ("report.gif");
        add (15, 15, pic);
        fName = new GEntry (); fName.setLabel (G.gs_ ("NM1"));
        fName.setProtect (true); add (col1, line[0], 300, cyCell, fName);
        fPurpose= new GEntry (); fPurpose.setLabelc (G.gs_ ("RPT"));
        fPurpose.setProtect (true); add (col1, line[1], 300, cyCell, fPurpose);
        fRef = new GEntry (); fRef.setLabelc (G.gs_("REF"));
        fRef.setProtect (true); add (col1, line[2], cxcol1, cyCell, fRef);
        fStatus = new GEntry (); fStatus.setLabelc (G.gs_("STA"));
        fStatus.setProtect (true);
        // Status sits 50 px right of the reference field's right edge and is 50 px narrower than
        // it, at 100 px.
        add (fRef.right () + 50, line[2], cxcol1 - 50, cyCell, fStatus);

        int xOffset = 410;
        // The group is added before setDefault so that getGPanel can pass the default button on to
        // the panel.
        GButtonGroup bg = new GButtonGroup (); add (bg);
        // Message 100 is the case in onChange that closes the window.
        fClose = new GButton (GPanel.CLOSE); fClose.setMessage (100);
        add (xOffset, 20, cxBut, 20, fClose);   bg.add (fClose);
        bg.setDefault (fClose);
    }

    /**
    <b> Takes the row and writes out the columns. </b>
    <p> Writes the employee (or client name), purpose, reference, etc.
    then displays all activity from the route list.
    **/
    public boolean onOpen (){
        // setRow must be called before onOpen, because rec_ starts as null.
        GRow status = rec_.getRow (ROUTELIST);
        int count = status.count ();
        lst.removeAll ();
        for (int i = 0; i < count; i++){
            GRow dr = status.getRow (i);
            lst.add (formatLine (dr), null);
        }
        lst.select (0);
        // The name is read from EMPFIRST onward, in the same way formatLine reads FIRST onward
        // from a route row.
        fName.setText (FeProfile.getFullName (rec_, EMPFIRST));
        String s = rec_.getRow (DESCRIPTION).getText (0);
        fPurpose.setText (s);
        fRef.setText (rec_.getText (FORMID));
        fStatus.setText (GUtil.getFormStatus (rec_.getText (STATUS)));
        // The description shown in the purpose field is also used to tag the title.
        setTitle (G.gs_ ("FS2") + " [" + s + "]");

        return (true);  // succeed
    }

    /**
    <b> Supplies defaulting and behaviour at the panel level. </b>
    @param  msg     The event number (message) taken from the list in the header.
    @param  str     The value of the item related to the message, if any.
    @param  key     Any related inout string (such as from a dropdown.)
    @param  obj     The item currently associated with the GPanel.
    @return success or failure of the operation.
    **/
    public boolean onChange (int msg, Object str, Object key, Object obj){
        boolean rc = true;      // succeed
        switch (msg){
        case 100:
            close ();
            break;
        default:
            break;
        }
        return (rc);
    }

    /**
    <b> Formats the row for display. </b>
    <p> Gets the employee name, substituting the system employee for a
    %EMP% placeholder, or else builds the full name.  Then gets (and formats)
    the action, the receive and action date.
    @param dr The row corresponding to a docment and it's status.
    @return An array of display strings.
    **/
    private String[] formatLine (GRow dr){
        String[] sa = new String[4];
        String s = dr.getText (FIRST); 
        // Only the first %EMP% is replaced, and 5 is its length. For example, "Sent by %EMP%" with
        // SYS@EMP set to "Clerk" gives "Sent by Clerk".
        int i = s.indexOf ("%EMP%");
        if (i != -1){
            StringBuffer sb = new StringBuffer (s.substring (0, i));
            sb.append (G.vars.getText ("SYS@EMP"));  
            sb.append ( s.substring (i + 5)); sa[0] = new String (sb);  
        } else sa[0] = FeProfile.getFullName (dr, FIRST);
        sa[1] = GUtil.getFormStatus (dr.getText (ACTION));
        // A zero or negative date means none, and is shown blank.
        double d = dr.getDate (RECEIVE_DATE);
        sa[2] = (d > 0) ? WCDate.getMDY (d) : "";
        d = dr.getDate (ACTION_DATE);
        sa[3] = (d > 0) ? WCDate.getMDY (d) : "";
        return (sa);
    }

    /**
    <b> Sets the row to be displayed in the panel. </b>
    @param gr The master record for the form.
    **/
    public void setRow (GRow gr){
        rec_ = gr;
    }
}
