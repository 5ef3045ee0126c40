/*
 * Runs the profile page that edits the employee number, account segment fields, phone, configured
 * profile fields and company-car details. Message 1000 in onChange must run before onStart,
 * because it loads the static profile rows and builds the account and profile field lists that
 * onStart lays out. onOpen reloads the data, keeps a copy of allforms_ for cancel, syncs the car
 * controls and splits the stored segment string into the account fields. onClose checks the input,
 * writes the car list and phone back and joins the fields into the segment string again. The car
 * controls share grCar_ and cars_ through setCars, setCarFields and onChange messages 101, 301,
 * 800 and 850.
 */
package exc.tea;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.com.WCDate;
import exc.com.WCUtil;
import exc.fe.FeProfile;
import exc.fe.FeProfileS;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GCombo;
import exc.gx.GDate;
import exc.gx.GEntry;
import exc.gx.GNumber;
import exc.gx.GPanel;
import exc.gx.GText;
import exc.gx.GXBaseEntry;
import exc.gx.GXItem;
import exc.gx.GYesNo;

import java.awt.Color;
import java.net.URL;

import netscape.security.PrivilegeManager;

public class TeaProfile extends GPanel implements TccPrintInt{
	
	/**
	 * Column indexes into allforms_, part 1 of the profile data; this panel reads or writes PHONE,
	 * CAR_IND, COASEGS, CFGFLDS, ACCTDAT and GRA.
	 */
	public static final int ALLFORMS_ACCT=0;
	public static final int ALLFORMS_CAR_IND=1;
	public static final int ALLFORMS_PHONE=2;
	public static final int ALLFORMS_WORKLOC=3;
	public static final int ALLFORMS_COASEGS=4;
	public static final int ALLFORMS_CFGFLDS=5;
	public static final int ALLFORMS_ACCTDAT=6;
	public static final int ALLFORMS_GRA=11;
	public static final int ALLFORMS_STREAM=12;
	public static final int ALLFORMS_BUNIT=13;
	public static final int ALLFORMS_DPAY=14;
	
	private String mlg_[][]=null;

	private static final int CXFLD=200; // general field width on center column
	private GEntry fEmpNo=null;
	private GEntry fPhone=null;
	private GYesNo fCCar=null;
	private GYesNo fDPay=null;
	private GCombo fType=null;
	private GEntry fPlate=null;
	private GDate fDate=null;
	private GNumber fMiles=null;
	private GButton fTypeBut=null;
	private GText fTypeText=null;
	private GText fDPayDoc_=null;
	/**
	 * Whole profile row, set from FeProfile.getData in message 1000 and reloaded in onOpen; it is
	 * static so isApprover can read it without an instance.
	 */
	private static GRow grBase=null;
	/**
	 * CYLINE is a control's height and YDELTA the vertical step from one layout row to the next.
	 */
	private static final int CYLINE=18, YDELTA=21;
	
	/**
	 * Mode 5 drops the "2. " heading prefix; mode 4 lifts the phone and car required checks;
	 * offline protects the whole panel.
	 */
	private boolean fProfDe_, fDe_, fOnline_;
	
	private static GRow allforms_=null;
	/**
	 * When false, onClose skips every required-field check and checkEmpNo but still saves.
	 */
	public static boolean fCheck_ = true;
	
	private GRow grSave=null;
	private TeaMCars tmc_ = null;
	/**
	 * cars_ holds the profile's car rows; grCar_ is the one car edited on the page: 0 id, 1 type,
	 * 2 plate, 3 date, 4 miles, 6 "Y" when accumulated miles exist, 7 the entry's sa[6].
	 */
	private GRow cars_ = null;
	private GRow grCar_ = null;
	/**
	 * Last direct-pay answer seen, so message 750 acts only when the value really changes.
	 */
	private String lastDPay_= null;
	private String dpayurl=null;
	
	public GText fProfInfo = null;
	
	/**
	 * Parallel by index: entry i of prfflds_ was built from token array i of pfAttribs_.
	 */
	private GVector prfflds_ = null;
	private String[][] pfAttribs_ = null;
	/**
	 * flds_ holds the account segment entries, wrks_ the work combos whose choices onClose stores
	 * in acctdat_.
	 */
	private GVector flds_=null, wrks_=null;
	private boolean fWrite_ = false;
	private static GRow acctdat_=null;

	public void onStart(){

		fProfDe_ = FeProfile.isMode(5);
		fDe_ = FeProfile.isMode(4);
		fOnline_ = FeProfile.fOnline_;
		if(!fOnline_) setProtect(true);
		
		// Re-read so the car list follows the profile open now.
		cars_ = TccBase.car.getCars(grBase);
		
// at this point, we should have full profile data
		
		int xa, xb, ya, i;
		xa=15;
		ya=0;
		String s = G.gs("PAC");
		// Without mode 5 the heading is numbered as the second section.
		if(!fProfDe_) s = "2. "+s;
		GText txt = new GText(s);
		txt.setBorder(Color.gray);
		txt.setBackground(FeProfile.COLOR1);
		txt.setFont(FeProfile.FONT2);
		add(xa, ya, cx-30, CYLINE+2, txt );

		xa=FeProfile.XFIELD;
		xb=CXFLD;
		
		// field 1 - employee number
		
		ya+=YDELTA;
		fEmpNo = new GEntry(grBase.defineText(1));
		s = G.vars.getText("SYS@EMPNOMASK");
		// A mask is set only when one is configured; an empty variable leaves the entry free.
		if(s.length() > 0) fEmpNo.setMask(s);
		fEmpNo.setLabelc(G.vars.getText("SYS@EMPNO"));
		add(xa, ya, xb, CYLINE, fEmpNo);
		
		// next fields 
		
		ya+=YDELTA;
		GRow gr=null;
		GXItem it;
		String p0="", p1="";
		boolean f=true;
		int ysav=0;
		// ysav counts rows below ya within the current prompt group, i1 tracks the lowest y
		// placed, and maxy the lowest overall.
		int y0=ya, cntf=flds_.size(), maxy = ya-YDELTA, i1=ya-YDELTA;
		for(i=0; i<cntf; ++i){
			it = (GXItem)flds_.elementAt(i);
			if(it==null) continue;
			if(it instanceof GCombo) gr = (GRow)((GCombo)it).getObject( -1 ); // get base obj
			else gr =(GRow)it.getObject();
			p1 = gr.getText( 0 );  //prompt
			// The entry is still added, protected and at y -200, so it stays in the panel off
			// screen; a new prompt still sets ysav so the next shown field starts a new row.
			if(gr.getText(5).equals("N")) { // on main form
				it.setProtect(true);
				add(0, -200, 10, CYLINE, it);
				if(!p1.equals(p0)) ysav=1;
				p0 = p1;
				continue;
			}
			if(it instanceof GCombo){
				// A combo flagged "Y" in column 2 starts a new block below the lowest field so
				// far. Example with ya 42 and i1 21: the combo goes to 42, then a field with a new
				// prompt to 63, and a second field with that prompt to 84.
				if(gr.getText(2).equals("Y")) {
					ya=i1+YDELTA;
					ysav=0;
					i1=0;
				}
			}else if(!p1.equals(p0)) ysav=1; 
			p0 = p1;
			y0 = ya + ysav*YDELTA;
			maxy = Math.max(maxy, y0);
			add(xa, y0, xb, CYLINE, it);
			++ysav;	
			i1 = Math.max(i1, y0);
		}
		// Later rows start below the lowest field placed. If none is placed, they start below the employee number.
		ya = maxy;

		// phone
		
		ya+=YDELTA;
		// Bound to the phone column of allforms_ and limited to 20 characters.
		fPhone = new GEntry(allforms_.defineText(ALLFORMS_PHONE));
		fPhone.setLabelc(G.gs("PHO"));
		fPhone.setMaxLength(20);
		add(xa, ya, xb, CYLINE , fPhone);
		
		// now do profile fields
		cntf=prfflds_.size();
		// Each profile field takes a row of its own under the phone.
		for(i=0; i<cntf; ++i){
			it = (GXItem)prfflds_.elementAt(i);
			if(it==null) continue;
			ya+=YDELTA;
			add(xa, ya, xb, CYLINE , it);
		}
		
		// ccar
		
		ya+=YDELTA;
		fCCar = new GYesNo(allforms_.defineText(ALLFORMS_CAR_IND, GPanel.NO));
		s = G.vars.getText("D:CARQUES");
		if( s.length() == 0 ) s = G.gs("LCA");
		fCCar.setLabelc( s );
		fCCar.setMessage(101);
		// Right-aligned to the employee number's right edge, 57 pixels wide.
		add(fEmpNo.right()-50-7, ya, 50+7, 0, fCCar);
		ya+=YDELTA;
			
		//car
		this.grCar_ = new GRow();
		fTypeBut = new GButton(G.gs("BP68")+"...");
		fTypeBut.setTip(500);
		fTypeBut.setMessage(301);
		// Button and text stay hidden until setCars finds more than one car.
		add(xa, ya+1, xb, CYLINE-2, fTypeBut);
		fTypeBut.setVisible( false );
		fTypeText = new GText(G.gs("FMV"), 2);
		fTypeText.setVisible(false);
		add(xa, ya, 0, CYLINE, fTypeText);
		
		fType = new GCombo(this.grCar_.defineText(1));
		fType.setLabelc(G.gs("FMV"));
		fType.setMessage(800);
		fType.setEntry(false); //sb must always be one of list
		GVector vv = TccBase.car.getProfileCars();
		int cnt = vv.size();
		String sa[];
		// Each profile car is listed by sa[8] and carries its whole array, which setCarFields
		// later reads for visibility flags.
		for(i=0; i<cnt; ++i){
			sa = (String[])vv.elementAt(i);
			fType.add( sa[8],  sa);
		}
		// With no profile cars the car question is forced to NO and hidden; otherwise a "multiple"
		// entry is added whose object is the string "MC", which message 800 tells apart from a car
		// array.
		if( fType.count() == 0 ) {
			fCCar.setText( GPanel.NO );
			fCCar.setVisible( false );
		} else {
			fType.add( G.gs("MUL")+"...", "MC");
		}
		add(xa, ya, xb, 0, fType);
		
		ya+=YDELTA;
		fPlate = new GEntry(this.grCar_.defineText(2));
		fPlate.setMessage(850);
		fPlate.setCase('U');
		fPlate.setLabelc(G.gs("MK1"));
		add(xa, ya, xb, 0, fPlate);
		
		ya+=YDELTA;
		fDate = new GDate(this.grCar_.defineDate(3));
		fDate.setLabelc(G.gs("DOL"));
		fDate.setPopUp(true);
		double td = G.today();
		// Only dates from 3650 days before today up to today are accepted.
		fDate.setDateRange(td - 3650.0, td);
		fDate.setVisible(false);
		add(xa, ya, xb, 0, fDate);
		
		ya+=YDELTA;
		fMiles = new GNumber(this.grCar_.defineNumber(4));
		String sb[] = {G.vars.getText("UDMEAS"), WCDate.getMDY(TccBase.car.getSinceDate())};
		fMiles.setLabelc(G.gss("BP69", sb ));
		fMiles.setDecimal(0);
		fMiles.setPositive(true);
		fMiles.setVisible(false);
		// Right-aligned with the date field, 120 pixels wide.
		add(fDate.right()-6*20, ya, 6*20, 0, fMiles);

		// True only with write access, when the user type is not 2 or ACCTAPP is not "N", and the
		// other user type is not 64.
		fWrite_ = GUtil.isWrite()
				&& ( GUtil.getWho() != 2 || !G.vars.getText( "ACCTAPP" ).equals( "N" ) )
				&& GUtil.getUWho() != 64;
	}
	
	public boolean onOpen(){
		
			grBase.load(FeProfile.getData());
			// Copied before any edit so a cancel in onClose can put allforms_ back.
			grSave = (GRow)allforms_.copy();// save this stuff for possible cancel
			
			fProfDe_ = FeProfile.isMode(5);
			setCars();
			FeProfile.protectItems( getItems(), true  );
			setCursorFirst();
			
			if(fDPay!=null) lastDPay_=fDPay.getText();
			setDPay(); // set doc text visibility
		
		// Runs last, after the profile row is loaded, so the split uses the current segment
		// string.
		loadAct();
		return true;
	}

    private void loadAct() {
        TeaAccount.setVisibleFields(flds_, wrks_, acctdat_);
       
		GVector flds = flds_;
		// Splits the segment string into account fields: each entry's length is filed at slot
		// column 4 minus 2, and slots are read in order. Example: lengths 4 and 3 with "1234ABC"
		// give "1234" and "ABC".
		int i, seq, len, cnt=flds.size(); 
		GRow gr, gra;
		GXBaseEntry fld;
		GRow grOut = new GRow(); // prepare array of fields in required order
		for(i=0; i<cnt; ++i){
			fld = (GXBaseEntry)flds.elementAt(i);
			if(fld==null) continue;
			if(fld instanceof GCombo) gr = (GRow)((GCombo)fld).getObjectEx();
			else gr =(GRow)fld.getObject();
			if(gr.getText(2).equals("Y")) continue; // included in cfg field #0
			
			// Two entries with the same slot leave only the later one.
			seq = (int)gr.getNumber(4)-2;
			len = fld.getLength();
			gra = new GRow();
			gra.setNumber(0,len);
			gra.setObject(1, fld);
			grOut.setRow(seq, gra);
		}
		cnt = grOut.count();
		String txt, coadata;
		int st=0;	
		coadata = allforms_.getText(ALLFORMS_COASEGS);
		
		for( i=0; i<cnt; ++i ) {
		    if( grOut.field(i) == null) continue;
		    gra = grOut.getRow(i);
		    len = (int)gra.getNumber(0);
		    fld = (GXBaseEntry)gra.getObject(1);
		    // A short string blanks this field; st still moves on, so each later field is blank as
		    // well.
		    try{// if mismatch, just set blank
		        txt = coadata.substring(st, st+len);
	        }catch(Exception e){
	            txt = "";
	        }
	        fld.setText(txt);
	        st+=len;
		}
	}
	
	private void saveAct() {
        GVector flds = flds_;
	    int i, seq, len, cnt = flds.size();
		GRow gr;
		GRow gra;
		GXBaseEntry fld;
		GRow grOut = new GRow(); // prepare array of fields in required order
		// The configuration row is taken at the same index as the entry in flds_.
		GRow grb, cfg = TeaAccount.getCFGFields();
		String pad=" ";
		String s="";
		char pc=' ';
		for(i=0; i<cnt; ++i){
			fld = (GXBaseEntry)flds.elementAt(i);
			if(fld==null) continue;
			if(fld instanceof GCombo) gr = (GRow)((GCombo)fld).getObjectEx();
			else gr =(GRow)fld.getObject();
			if(gr.getText(2).equals("Y")) continue; // included in cfg field #0
			grb = cfg.getRow(i);
			pad = grb.getText(10);
			pc = ' ';
			// Column 10 picks the pad side; the pad character is column 11's first character, or a
			// space when either column is empty.
			if(pad.length() > 0) try{

				if(grb.getText(11).length() > 0){
					pc = grb.getText(11).charAt(0);
				}else pc = ' ';
			}catch(Exception e){pc=' ';}
			seq = (int)gr.getNumber(4) - 2;
			len = fld.getLength();
			gra = new GRow();
			boolean v = fld.isVisible();
			gra.setNumber(0,len);
			// A hidden field is saved as empty text, so it becomes only padding.
			gra.setText(1, v?fld.getText():"");
			gra.setText(2, fld.isVisible()?"Y":"N");
			gra.setText(3, pad);
			gra.setText(4, ""+pc);
			if(v || grOut.field(seq)==null) { // hidden fields don't replace an existing entry
			    grOut.setRow(seq, gra);
			}
		}
		
		cnt = grOut.count();
		StringBuffer sb = new StringBuffer();
		for( i=0; i<cnt; ++i ) {
		    if( grOut.field(i)==null) continue;
		    gra = grOut.getRow(i);
		    len = (int)gra.getNumber(0);
		    pc = gra.getText(4).equals("")?' ':gra.getText(4).charAt(0);
		    // "R" uses padRight, any other value padLeft, each to the field length with the chosen
		    // character.
		    if(gra.getText(3).equals("R")) s = WCUtil.padRight(gra.getText(1), len, pc);
		    else s = WCUtil.padLeft(gra.getText(1), len, pc);
		    sb.append( s );
		}
		allforms_.setText(ALLFORMS_COASEGS, new String(sb)); // per combined settings
	}
	
	private void setDPay(){
		if(fDPay==null) return;
		// Shows the document text only while the direct-pay answer is YES.
		fDPayDoc_.setVisible(fDPay.getText().equals(GPanel.YES));
	}
	

	public boolean onClose(Object next){

		// Cancel puts back the snapshot only once the panel was started, and never validates.
		if(getText(next).equals(GPanel.CANCEL)){
			if(isStarted()){
				allforms_.load(grSave);
			}
			return true;
		}
		
		// The date in acctdat_ is renewed unless it holds -1.
		if(acctdat_.getDate(0)!=-1) acctdat_.setDate(0,G.today());
		
		// Work combo i writes its choice to acctdat_ column 24 + 2i: 24, 26, 28 and on.
		int i, cnt = wrks_.size(), ii=23, kk=0;
		String fil;
		for( i=0; i<cnt; ++i ) {
			if(wrks_.size() > 0){
				fil = (String)((GCombo)wrks_.elementAt( i )).getSelectedObject();
			    acctdat_.setText( ii+kk+1, fil );
			    kk+=2;
			}
		}
        
		// A protected panel closes here, after the account data update but before the profile row
		// is written back.
		if(isProtected()){
			return true;
		}

		if( fCheck_ ) {

			if(fEmpNo.isBlank()){
				error(fEmpNo, GPanel.REQUIRED);
				return false;
			}
			if( fPhone.isBlank() && !fDe_){
				error(fPhone, GPanel.REQUIRED);
				return false;
			}

			// check all account fields
			if(!TeaAccount.checkFields(flds_, this, 'P')) return false;

			cnt = prfflds_.size();
			for(i=0; i<cnt; ++i){
				GEntry fld = (GEntry)prfflds_.elementAt(i);
				String[] att = pfAttribs_[i];
				int len = att.length;
				// Token 4 equal to "Y" marks a profile field as required.
				if(len>4 && att[4].equals("Y")){ // required
					if(fld.isBlank()){
						error(fld, GPanel.REQUIRED);
						return false;
					}
				}
			}
			
			if(!checkEmpNo()) return false;
		}
		
		// Car checks run only when the car question is YES; fDe_ lifts each required rule.
		boolean v = fCCar.getText().equals(GPanel.YES);
		if(v){
			if(fCheck_ && fType.isVisible()){
				if(fType.isBlank() && !fDe_){
					error(fType, GPanel.REQUIRED);
					return false;
				}
				if(fPlate.isVisible() && fPlate.isBlank() && !fDe_){ 
					error(fPlate, GPanel.REQUIRED);
					return false;
				}
				String[] sa = (String[])fType.getObject();
				if( fDate.isVisible() && sa != null && sa[2].equals("Y")
						&& fDate.isBlank()&& !fDe_ ){
					error(fDate, GPanel.REQUIRED);
					return false;
				}
			}
			// With the single-car combo shown, cars_ is replaced by one copy of grCar_; with
			// several cars it keeps what the cars dialog stored.
			if( fType.isVisible() ) {
                cars_.deleteAll();
                cars_.addRow( (GRow)grCar_.copy() );
            }
		}
		// The phone goes into profile column 16 before the row is copied to FeProfile data.
		grBase.setText( 16, fPhone.getText() );
		FeProfile.getData().load( grBase );
		saveAct();
		return true;
	}
	
	private void getProfFlds(){
		// Builds one text entry per "PRFFLD" card, each bound to column i of the configured-fields
		// row. Tokens split on '~': 0 label, 1 tip, 2 default, 3 mask, 4 required, 5 upper case, 6
		// protected.
		GRow cfgflds = FeProfile.getPart(FeProfile.getData(), 1).getRow(ALLFORMS_CFGFLDS);
		String varp = "PRFFLD";
		String[] sa = G.vars.getArray(varp); // get config cards
		prfflds_ = new GVector(sa.length);
		pfAttribs_ = new String[sa.length][];
		int i, cnt;
		for(i=0; i<sa.length; ++i){
			
			String[] attribs = pfAttribs_[i] = GUtil.getTokens(sa[i],'~');
			cnt = attribs.length;
			GEntry fld = new GEntry(cfgflds.defineText(i));
			prfflds_.addElement(fld);
			fld.setLabelc(attribs[0]);
			if(cnt>1) fld.setTipText(attribs[1]);
			// The default fills the field only if no value is stored yet.
			if(cnt>2 && attribs[2].length()>0 && fld.isBlank()) fld.setText(attribs[2]);
			if(cnt>3) fld.setMask(attribs[3]);
			if(cnt>5 && attribs[5].equals("Y")) fld.setCase('U');
			if(cnt>6) fld.setProtect(attribs[6].equals("Y"));
			
			GRow gr = new GRow();
			// Token 6 is kept in column 1 of the field's row, which message 1002 reads to set
			// protection.
			if(cnt>6) gr.setText(1,attribs[6]);
			fld.setObject(gr);
		}
	}

	public boolean onChange(int msg , Object o1, Object o2, Object o3){

		String s = getText(o1), sa[];
		GRow gr;
		switch( msg ) {
		case 101:
			// Car question changed: show or clear the car controls.
			setCars();
			break;
		case 301:
			
			// The cars dialog works on cars_ itself; setCars then redraws the page from what it
			// left.
			tmc_ = (TeaMCars)G.createObject("exc.tea.TeaMCars");

			tmc_.setData(cars_, grBase);
			pop(tmc_);
			setCars();
			break;
		case 500: // if target is car manuf set tip to list
			// Tip lists each car as "type / plate", with " / " and the date added when the date
			// isn't 0, cars separated by '|'.
			gr = cars_;
			int cnt = gr.count();
			StringBuffer sb = new StringBuffer();
			for( int i=0; i<cnt; i++ ) {
				GRow gra = gr.getRow( i );
				if(i>0) sb.append('|');
				sb.append( gra.getText( 1 ) );
				sb.append(" / ");
				sb.append( gra.getText( 2 ) );
				double d = gra.getDate( 3 );
				if( d != 0.0 ) {
					sb.append( " / " );
					sb.append( WCDate.getMDY( d ) );
				}
			}
			showTipText(new String(sb));
			break;
        case 600:
            // Account field change: visibility of the other account fields follows the new value.
            TeaAccount.setVisibleFields(flds_, (String)o3, true);
			break;
		case 750: // doc link
			s = (String)o1;
			// Only a change to YES asks about opening the document.
			if(s.equals(lastDPay_)) break;
			if(s.equals(GPanel.YES)){
				  onChange(751);
			}
			lastDPay_ = s;
			setDPay();
			break;
		case 751:
			// The document opens only if the user answers YES.
			yesNoBox(G.gs("BP70"), G.gs("BP71"), -1);
			if(getClose().equals(GPanel.YES)){
				s = showDocument(dpayurl);
				if(s!=null) errorBox(s);
			}
			break;
		case 800:
			// The "MC" entry opens the cars dialog instead of picking a car.
			if(o3 instanceof String){ // multiple cars entry
				onChange(301);
				break;
			}
			// Picking the same entry again keeps the entered date, miles and plate.
			if(getText(o1).equals(getText(o2))) break;
			sa = (String[])o3;
			fDate.clear();
			fMiles.clear();
			fPlate.clear();
		// Case 800 falls through after clearing, so a new type runs the same lookup with o1 as the
		// key.
		case 850: // plate num
			
			GRow grCar = TccBase.car.findCarFromPlate(TccBase.car.getCars(), getText(o1));
			if(grCar!=null) grCar_.load(grCar);
			else grCar_.clear(6);
			double[] da = new double[1];
			// Column 6 marks whether accumulated miles exist, and that total goes into column 4.
			grCar_.setText(6, TccBase.car.getAccumMiles(grBase, da, getText(o1))?"Y":"N");
			grCar_.setNumber(4, da[0]);
			
			try{				
				// The "MC" entry's object is a String, so the cast to String[] throws and sa
				// becomes null.
				sa = (String[])fType.getObject();
			}catch(Exception e){
				sa = null;
			}
			
			setCarFields(sa);
			if(sa!=null){
				grCar_.setText(0, sa[1]);
				grCar_.setText(7, sa[6]);
			}
			
			break;
        // on start
        case 1000:
			// Reports panel size: width 550, height 250 plus 21 per account and profile line, at
			// least 330. Example: 3 account lines and 2 profile fields give 355.
			int cyy=250;
			int[]iii=(int[])o1;
			iii[0]=550; 

			grBase = FeProfile.getData();
	        Tea.loadServices(grBase);
	        // The panel is kept between profile openings, so its cars follow the profile now open.
	        cars_ = TccBase.car.getCars(grBase);
	        allforms_ = FeProfile.getPart(grBase, 1);
	        flds_=new GVector();
	        wrks_=new GVector();
	        acctdat_=allforms_.getRow(ALLFORMS_ACCTDAT);
	        TeaAccount.getAcctFields(flds_, wrks_, acctdat_, TeaAccount.OPEN1, TeaAccount.WORK1, TeaAccount.WORK5,
	                fWrite_, 600, -1);
			getProfFlds();
			cyy+=21d*(TeaAccount.getFieldLength()+prfflds_.size()); // account lines plus prfflds lines
			iii[1]=Math.max(330, cyy);
			iii[2]=180;
			break;
			
		case 1001:
				gr=(GRow)(o1);
				String[][] saa=(String[][])(o2); 
				
				// Print header gets one "name: full name" line.
				s = FeProfile.getFullName(gr, 4);
				
				sa = new String[1];
				sa[0] = G.gs("NM1") + ": " + s;
				saa[0] = sa;
			break;
			
		case 1002: // per-item protection
			GXItem it=(GXItem)o2;
			// Phone, car, direct-pay and language controls stay editable; account and profile
			// fields follow their row's column 1; miles are locked once accumulated miles exist.
			if(it==fPhone || it==fCCar ||it==fDPay 
					||it==fType || it==fPlate || it==fDate || it==FeProfileS.getLangControl() ) {
				it.setProtect(false);
			}else if( flds_.indexOf( it ) != -1 || prfflds_.indexOf(it)!=-1 ) {
				if( !( it instanceof GCombo ) ) gr = (GRow) it.getObject();
				else gr = (GRow) ( (GCombo) it).getObjectEx();
				if( gr != null ) it.setProtect( gr.getText(1).equals("Y") );
			}else if(it==fMiles) it.setProtect(grCar_.getText(6).equals("Y"));
			else switch((int)(Integer) o1){
			case 0:
				((GXItem)o2).setProtect( false );
		default:
		}
		break;
			
        case 1003:
            try {
                // Failures are ignored so the message still returns true.
                TccBase.car.getAccumNew( grBase, (GRow)o1 );
            } catch( Exception e ) {}
            break;
		default:
		}
		return true;
	}
	
	private boolean checkEmpNo(){
		return true;
	}
	
	/**
	 * sa[4] shows the date, sa[6] the miles and sa[5] the plate; a hidden plate takes sa[8], or
	 * empty text with no car.
	 */
	private void setCarFields(String[] sa){
		boolean f=false;
		if(sa != null) f = sa[4].equals("Y");
		fDate.setVisible( f );
		if( !f ) fDate.clear();
		
		f = sa != null && sa[6].equals("Y");
		fMiles.setVisible( f );
		if(!f) fMiles.clear();
		fMiles.setProtect(grCar_.getText(6).equals("Y"));
		
		f = sa != null && sa[5].equals("Y");
		fPlate.setVisible( f );
		if( !f ) fPlate.setText( sa != null ? sa[8] : "" );
		
		
	}

	/**
	 * Car question not YES: the edit row and car list are emptied. With exactly one car it is
	 * copied into grCar_; with none the combo shows empty; with more than one the combo is hidden
	 * and the dialog button shown.
	 */
	private void setCars() {
	    
		boolean fc = allforms_.getText(ALLFORMS_CAR_IND).equals(GPanel.YES);
		String id = null;
		int cnt;
		boolean f1 = false, f2=false, f3 = false;
		if(!fc) {
			grCar_.clear();
			cars_.deleteAll();
		} else {
			cnt = cars_.count();
			if(cnt==1){
				GRow gra =  cars_.getRow( 0 );
				grCar_.setText(0, id = gra.getText(0));
				grCar_.setText(1,gra.getText(1));
				grCar_.setText(2,gra.getText(2));
				grCar_.setDate(3, gra.getDate(3));
				grCar_.setNumber(4, gra.getNumber(4));
				grCar_.setText(6, gra.getText(6));
				grCar_.setText(7, gra.getText(7));

				f2 = gra.getDate(3) != 0;
				f1 = true;
				
			}
			if(cnt==0){
				grCar_.clear();
				f1=true;
			}
			if(cnt>1) f3 = true;
		}
		fType.setVisible(f1);
		
		setCarFields(id==null? null : TccBase.car.getCar(id));
		
		fTypeBut.setVisible(f3);
		fTypeText.setVisible(f3);
	}
	
	public String showDocument(String url0){
		String err = null;
		url0 = url0.trim();
		if(url0.length()==0) return null;

		if(!GUtil.isApplet()) return err;
		
		try{
			if( GUtil.ie ) PolicyEngine
					.assertPermission( PermissionID.NETIO );
			else if( GUtil.ns ) PrivilegeManager
					.enablePrivilege( "UniversalConnect" );
		}catch( Throwable t ) {
			return "Permission denied.";
		}
		
		try {
		    if(GUtil.getOnline()) {
    			URL url = new URL("http://"+url0);
    			GUtil.getAppletContext().showDocument( url, "_blank" );
		    } else {
		        err = G.gs_( "HNA" );
	        }
		}catch(Exception e){
			err = G.gs_("CNL");
		}
	    return err;
	}
	
	public static boolean isApprover() {
        // True when profile column 24 holds any digit; false with no profile loaded.
        if( grBase == null ) return false;
        char[]ca = grBase.getText( 24 ).toCharArray();
        for( int i=0; i<ca.length; ++i )
            if( Character.isDigit( ca[i] ) ) return true;
        return false;
    }
	
	/**
	 * Returns label and value pairs for each registered car, or null when there are no cars or no
	 * "MLG" or "MLC" rows in "EXP".
	 */
	public String[][] getPrintData(){
		String [][] prtDetail = null; // this one will be assigned for two-dim array at proper place
		GRow cars = TccBase.car.getCarsAll(); // all reg cars
		int i, carCnt = cars.count();
		if( carCnt==0 ){
			return prtDetail;
		}
		// test rows for contents
		GRow exp = G.data.getRow( "EXP" );
		if( exp.findRow(0, "MLG")==null &&
				exp.findRow(0, "MLC")==null ){
			return null;
		}
		GRow carRow = null;
		int labLenP=3, labLenNP=1, carsP=0, carsNP=0;
		int detCount = 0;
		String s;
		// A car whose plate equals its type prints only the type, other cars add plate and date,
		// with a blank row between cars. Example: one car of each kind gives 3 + 1 + 1 = 5 rows.
		for (i=0; i<carCnt; ++i){  // first see how many are relevant
			carRow = cars.getRow(i);
			s = carRow.getText(2).trim();
			if( s.equals(carRow.getText(1)
					.trim()) ) ++carsNP;
			else ++carsP;
		}
		// set number of array rows based on counts (one blank space between cars)
		prtDetail = new String[carsP*labLenP+carsNP*labLenNP+(carCnt-1)][2]; 
		for (i=0; i<carCnt; ++i){
			carRow = cars.getRow(i);
			if(carRow==null) continue;
			
			// Data is taken straight from returned car data.
			prtDetail[detCount][0]=G.gs("FMV");
			prtDetail[detCount++][1]=carRow.getText(1);
			s = carRow.getText(2).trim(); 
			if(!s.equals(carRow.getText(1).trim())){
				prtDetail[detCount][0]=G.gs("MK1");
				prtDetail[detCount++][1]=carRow.getText(2);
				prtDetail[detCount][0]=G.gs("DRG");
				prtDetail[detCount++][1]=WCDate.getMDY(carRow.getDate(3));
			}
			if( i < carCnt-1 ) {
				prtDetail[detCount][0] = " "; // leave blank line between entries
				prtDetail[detCount++][1] = " ";
			}
		}
		return prtDetail;
	}

	public GRow getApproverFilter(GRow profile) {
	    GRow gr = new GRow();
	    // The filter holds the GRA column of the given profile's part 1.
	    gr.setText(0,  FeProfile.getPart(profile, 1).getText(ALLFORMS_GRA));
	    return gr;
	}


}
