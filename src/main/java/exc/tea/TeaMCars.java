/*
 * Dialog for editing a list of cars: the rows of cars_ appear in lst, and the edit area above it
 * (type, plate, date, miles) works on the columns of drCom. setData must run before onOpen, which
 * lists every row. Choosing a list line (message 200) loads drCom and switches the first button
 * between add and update. Message 100 stores drCom into cars_ and the list, and 101 deletes.
 * Messages 800 and 850 react to type or plate changes by loading stored car data, and setCarFields
 * then shows only the fields the chosen type needs.
 */
package exc.tea;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.com.WCDate;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GCombo;
import exc.gx.GDate;
import exc.gx.GEntry;
import exc.gx.GGroupbox;
import exc.gx.GList;
import exc.gx.GNumber;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GTextMsg;

import java.awt.Color;

// Dialog for maintaining the user's cars.
public class TeaMCars extends GPanel {
    private GCombo fType=null;
    private GEntry fPlate=null;
    private GDate fDate=null;
    private GNumber fMiles=null;
    /**
     * Column positions in drCom; TRACK at 7 and TeaCarMon.CAR_EXISTS are also kept in drCom,
     * though neither has a control.
     */
    private static final int ID=0;
    private static final int DESC=1;
    private static final int PLATE=2;
    private static final int DATE=3;
    private static final int MILES=4;
    private static final int TRACK=7;
    private static final int col1=200;
    private static final int cxcol1=180;
    private static final int cySpace=1;
    private static final int cyMargin=8;
    private static final int yDelta=19;
    private static final int cxBut=50;

    private GRow cars_=null;
    /**
     * Car types from TccBase.car.getProfileCars, each a String[] read through the
     * TeaCarMon.CARID_* indexes.
     */
    private GVector types_=null;
    private GRow drCom=null;
    /**
     * After onOpen this is the same object as cars_, so adds, replaces and deletes change the row
     * passed to setData.
     */
    private GRow theCom_=null;
    private GButton fAdd=null;
    private GButton fDelete=null;
    private GButton fDone=null;
    private GList lst=null;
    private int[] line = new int[12];
    private String userName_=null;
    private String subject_=null;
    private boolean changed_=false;
    private GRow profile_ = null;

    public TeaMCars() {
        setSize(520,310);
    }
    public void setData(GRow cars,GRow profile){
        cars_ = cars;
        profile_ = profile;
    }

    public void onStart() {
        int yOffset;
        // With the 520x310 size set in the constructor, ww is 485; after the 260-wide type column,
        // the plate and date columns each get 112. ww is then reused as the list's top, 105, which
        // leaves a list height of cy-115.
        int ww=cx-35;
        yOffset=18;
        lst=new GList();
        lst.setMessage(200);
        lst.setNewLine(!isProtected());
        lst.addColumn(260,G.gs("BP63"));
        ww=ww-260;
        lst.addColumn(ww/2,G.gs("MK1"));
        lst.addColumn(ww/2,G.gs("DRG"));
        ww=105;
        add(10,ww,0,cy-ww-10,lst);
        drCom=new GRow();
        GGroupbox grp=new GGroupbox();
        grp.setBackground(G.COLOR_PANEL_BACKGROUND);
        grp.setBorder(Color.black);
        add(10,10,cx-20,90,grp);
        GPicture pic=new GPicture("car2.gif");
        add(15,15,pic);
        fType=new GCombo(drCom.defineText(DESC));
        fType.setLabelc(G.gs("FMV"));
        fType.setMessage(800);
        fType.setEntry(false);
        types_=TccBase.car.getProfileCars();
        int cnt=types_.size();
        String[] sa;
        // Each combo entry shows the type description and carries the whole String[] as its
        // object, which getObject reads back later.
        for (int i=0;i<cnt;i++){
            sa=(String[])types_.elementAt(i);
            fType.add(sa[TeaCarMon.CARID_DESC],sa);
        }
        add(col1,yOffset,cxcol1,18,fType);
        yOffset+=yDelta;
        fPlate=new GEntry(drCom.defineText(PLATE));
        fPlate.setCase('U');
        fPlate.setVisible(false);
        fPlate.setMessage(850);
        fPlate.setLabelc(G.gs("MK1"));
        add(col1,yOffset,120,18,fPlate);
        yOffset+=yDelta;
        fDate=new GDate(drCom.defineDate(DATE));
        // Only dates from 3650 below G.today() up to G.today() are accepted.
        fDate.setDateRange(G.today()-3650.,G.today());
        fDate.setPopUp(false);
        fDate.setVisible(false);
        fDate.setLabelc(G.gs("DOL"));
        add(col1,yOffset,120,18,fDate);
        yOffset+=yDelta;
        fMiles=new GNumber(drCom.defineNumber(MILES));
        sa=new String[]{G.vars.getText("UDMEAS"),
        		WCDate.getMDY(TccBase.car.getSinceDate())};
        fMiles.setLabelc(G.gss("BP69",sa));
        fMiles.setDecimal(0);
        fMiles.setPositive(true);
        fMiles.setVisible(false);
        add(fDate.right()-60,yOffset,60,0,fMiles);
        int xOffset=cx-20-cxBut;
        grp=new GGroupbox();
        grp.setBackground(Color.lightGray);
        grp.setBorder(Color.black);
        add(xOffset-15,10,80,90,grp);
        GButtonGroup bg=new GButtonGroup();
        add(bg);
        fAdd=new GButton(ENTER);
        fAdd.setMessage(100);
        add(xOffset,20,cxBut,20,fAdd);
        fAdd.setEnabled(!isProtected());
        bg.add(fAdd);
        bg.setDefault(fAdd);
        fDelete=new GButton(G.gs("DEL"));
        fDelete.setMessage(101);
        add(xOffset,45,cxBut,20,fDelete);
        fDelete.setEnabled(false);
        bg.add(fDelete);
        fDone=new GButton(CLOSE);
        fDone.setMessage(102);
        add(xOffset,70,cxBut,20,fDone);
        bg.add(fDone);
        clearComment();
    }
    public boolean onOpen(){
        // Each row of cars_ becomes a list line with the row as its object; the list and cars_ are
        // filled in the same order, which the delete case relies on when it uses one index for
        // both.
        theCom_=cars_;
        int count=theCom_.count();
        lst.removeAll();
        for (int i=0;i<count;i++){
            GRow dr=theCom_.getRow(i);
            lst.add(formatLine(dr),dr);
        }
        // Editable dialogs start on the new-line entry, protected ones on the first car.
        if(!isProtected())
            lst.selectNew();
        else
            lst.select(0);
        setTitle(G.gs("MCR"));
        setCursor(fType);
        return true;
    }
    public boolean onChange(int msg,Object o1,Object o2,Object o3){
        boolean rc=true;
        GRow dr,drold;
        int index;
        String[] sa1,sa2;
        String s;
        String[] sa=null;
        int cnt;
        GRow grCar;
        boolean enaAdd, b;
        String addText;
        double[] da;
        switch(msg){
        case 100:
        	//Check for max cars reached
        	if (cars_.count()>=5 && fAdd.getText().equals(ENTER)){
        		s=G.gss("ADO","5");
        		errorBox(s);
        		return false;
        	}
            dr=(GRow)drCom.copy();
            sa1=formatLine(dr);
            if (fAdd.getText().equals(ENTER)){
                if (fType.isBlank()){
                    error(fType,GTextMsg.getText(16));
                    return false;
                }
                sa2=(String[])fType.getObject();
                // Types without a plate hide fPlate, but setCarFields fills it with the type
                // description, so this check only stops types that show the plate.
                if (fPlate.isBlank()){
                    error(fPlate,GTextMsg.getText(16));
                    return false;
                }
                // The date is required only when the chosen type's CARID_DATE flag is Y.
                if(sa2[TeaCarMon.CARID_DATE].equals("Y")){
                	if(fDate.isBlank()){
                		error(fDate,GTextMsg.getText(16));
                		return false;
                	}
                }
                theCom_.add(dr);
                lst.add(sa1,dr);
                lst.forceVisible(lst.count());
                lst.selectNew();
            }
            else {
                // Update mode puts the new row at the selected row's position in cars_ and on the
                // selected list line.
                drold=(GRow)lst.getSelectedObject();
                theCom_.setRow(theCom_.find(drold),dr);
                lst.replace(sa1,dr);
            }
            setCursor(fType);
            changed_=false;
            break;
        case 101://delete
            // With GUtil.cdel set, deletion needs a confirmation whose close text starts with Y;
            // any other answer keeps the car.
            if (GUtil.cdel){
                yesNoBox(G.gs("CD1"),G.gs("AYS"),-1);
                if (!getClose().startsWith("Y"))
                    break;   //if not yes, then forget this
            }
            index=lst.getSelectedIndex();
            lst.delete(index);
            lst.select(Math.max(0,lst.getSelectedIndex()));
            // This uses the same index as the list line, so it depends on both being in the same
            // order.
            theCom_.delete(index);
            setCursor(fType);
            break;
        case 102://user decides to finish the transaction
            close();
            break;
        case 200:
            // An o3 of GList type means the new-line entry was picked: drCom is cleared and the
            // button adds. A row in o3 is loaded and the button updates. Delete is enabled only
            // for an existing row in an unprotected dialog.
            changed_=false;
            b=o3 instanceof GList;
            enaAdd=!isProtected();
            addText=ENTER;
            if (b){
                clearComment();
            }
            else{
                dr=(GRow)o3;
                drCom.load(dr);
                addText=UPDATE;
            }
            fDelete.setEnabled(!b && !isProtected());
            fAdd.setText(addText);
            fAdd.setEnabled(enaAdd);
            s=fType.getText();
            cnt=types_.size();
            // Find the type whose description matches the combo text; sa is reset to null on each
            // pass, so it ends null when no type matches.
            for (int i=0;i<cnt;i++){
                sa=(String[])types_.elementAt(i);
                if (s.equals(sa[TeaCarMon.CARID_DESC]))
                    break;
                sa=null;
            };
            setCarFields(sa);
            setCursor(fType);
            break;
        case 800:
            // A type change with no selected object does nothing. Otherwise date, miles and plate
            // are cleared and control falls through into the plate handling below.
            if (o3==null)
                break;
                sa=(String[])o3;
                fDate.clear();
                fMiles.clear();
                fPlate.clear();
        case 850:
            // A stored car whose plate matches the text of o1 is loaded into drCom; otherwise only
            // the existence flag is cleared.
            grCar=TccBase.car.findCarFromPlate(TccBase.car.getCars(),GPanel.getText(o1));
            if(grCar!=null)
                drCom.load(grCar);
            else
                drCom.clear(TeaCarMon.CAR_EXISTS);
            da=new double[1];
            // getAccumMiles fills da[0] with the miles total, and its boolean result sets
            // CAR_EXISTS to Y or N.
            drCom.setText(TeaCarMon.CAR_EXISTS,TccBase.car.getAccumMiles(profile_,da,GPanel.getText(o1))?"Y":"N");
            drCom.setNumber(MILES,da[0]);
            // A combo with no usable object leaves sa null, which hides the type-dependent fields.
            try {
                sa=(String[])fType.getObject();
            } catch(Exception e) {
                sa=null;
            }
            setCarFields(sa);
            if (sa!=null){
            	// The chosen type's id and tracking flag are copied into drCom so the stored row
            	// carries them.
            	drCom.setText(ID,sa[TeaCarMon.CARID_ID]);
            	drCom.setText(TRACK,sa[TeaCarMon.CARID_TRACK]);
            }
            break;
        }
        return rc;
    }
    private String[] formatLine(GRow dr){
        String[] sa=new String[3];
        sa[0]=dr.getText(DESC);//type
        sa[1]=dr.getText(PLATE);//plate
        double d=dr.getDate(DATE);
        sa[2]=d!=0.0?WCDate.getMDY(d):"";
        return sa;
    }

    private void clearComment(){
        drCom.clear();
    }
    /**
     * Each field is shown only when its CARID flag in sa is Y; a null sa hides all three. Hidden
     * date and miles are cleared, while a hidden plate gets the type description (or empty text
     * with no type), so the plate check in message 100 passes.
     */
    private void setCarFields(String[] sa){
        boolean v;
        v=sa!=null && sa[TeaCarMon.CARID_DATE].equals("Y");
        fDate.setVisible(v);
        if (!v)
            fDate.clear();
        v=sa!=null && sa[TeaCarMon.CARID_TRACK].equals("Y");
        fMiles.setVisible(v);
        if (!v)
            fMiles.clear();
        // Miles are read-only whenever CAR_EXISTS is Y, whatever the type.
        fMiles.setProtect(drCom.getText(TeaCarMon.CAR_EXISTS).equals("Y"));
        v=sa!=null && sa[TeaCarMon.CARID_PLATE].equals("Y");
        fPlate.setVisible(v);
        if (!v)
            fPlate.setText(sa!=null?sa[TeaCarMon.CARID_DESC]:"");
    }
}
