package exc.tea;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.WCDate;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GEntry;
import exc.gx.GGroupbox;
import exc.gx.GList;
import exc.gx.GMessage;
import exc.gx.GNumber;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GText;
import exc.gx.GToolButton;
import exc.gx.GToolbar;

import java.awt.Color;
import java.awt.Image;

public class TccAdvListFE extends GPanel
{
    private static final int PAN_X = 900;
    private static final int PAN_Y = 500;     // Won't fit 640x480 screens very well
    private static final int YDELTA = 19;
    private static final int L_DATE = 0;
    private static final int L_DESC = 1;
    private static final int L_AMT = 2;
    private static final int L_AMTH = 3;
    private static final int L_USED = 4;
    private static final int L_REMAIN = 5;
    private static final int L_XFR = 6;
    private static final int L_MAX = 7;
    protected static final int COL1M = 150;
    protected static final int COL2M = 580;
    protected static int col1 = 0;
    protected static int col2 = 0;
    protected static int col2LineIndx = 0;
    
    private static final String XFER = "0";
    private static final String XFRD = "1";
    private static final String N_CLOSE = "0";
    private static final String N_OPEN = "1";
    private static final String CHKOFF = "0";
    private static final String CHKON = "1";
    private static final String FLDP = "0";
    private static final String FLDM = "1";
    private static final String FLDE = "2";
    private static final String FLDB = "3";
    private GMessage apop_ = null;
    private static GToolbar tBar = null;
    private static GToolButton tExpand = null;
    private static GToolButton tCollapse = null;
    private static GToolButton tClose = null;
    private static GToolButton tPrint = null;
    private static GToolButton tPrintPreview = null;
    private static GToolButton tXfer = null;
    private GButton bExpand = null;
    private GButton bCollapse = null;
    private GNumber aView = null;
    private GButton aRefresh = null;			// This button reloads the advance list
    private GText aStatus = null;
    private GText aEmpTxt = null;
    private GEntry aEmpId = null;				// User enters employee No
    private GButton aLookUp = null;				// Button to look up the transfers on the host for the given EmpNo 	
    private GList lst = null;
    private GGroupbox grpAdv = null;
    private GPicture pAdv = null;
    protected GText aDate = null;
    private GText aDescr = null;
    private GText aAmtExp = null;
    private GText aAmtExpExc = null;
    private GText aAmtExpUSD = null;
    private GText aAmtRemain = null;
    private GText aVendor = null;
    private GText aLocation = null;
    private GText aCountry = null;
    private GText aCreditCardNo = null;
    private GText aReference = null;
    private GText aTransferTo = null;
    private GText aTransferFrom = null;
    private GPicture pXfer = null;		// the transfer picture: either Green_FORWARD, or RED_ back

  
    private boolean fNoSelect_ = false;
    private GRow allList_, advRow_, advExp_, advPro_,
    advLine, appAdv,
    expRow, expLine, mainNode, mainRow, xfrAccum;
    
    private String ser_ = "";
    private String infoTxt_ = "";
    private String advCode = "";
    private String advKey = "";
    private String advRef = "";
    private String advText = "";
    private String advVen = "";
    private String advXfer = "";
    private String nodeSel = "";
    private String expText = "";
    private String excRate = "";	
    private String anchNode = "";
    private String xfrToId = "";
    private String xfrFromId = "";  
    protected static int line[] = new int[12];
    private static Image[] im1 = new Image[] {
	    G.getImage("chkitoff.gif"), G.getImage("chkiton3.gif")
    };
    private static Image[] im2 = new Image[] {
	    G.getImage("fld1P.gif"), G.getImage("fld1M.gif"), G.getImage("fld1E.gif"), G.getImage("fld1B.gif")
    };

    private static Image[] im3 = new Image[] {
	    G.getImage("minixfer-r.gif"), G.getImage("minixfer-g.gif")
    }; 
    
    private boolean gotEmpNo = false;		// whether the user specifes the EmpNo
    private boolean canXfr = false;		    // does this user have permission to Accum Transfers
    private boolean isDE = false;		    // does this user have permission to Drill-Down
    protected boolean showLev1 = false;		// show level 1 detail
    protected boolean showLev2 = false;	    // show level 2 detail
    private boolean detailVisible = false;
    private boolean isCardAdv = false;		// is it Advance of Card or Advance of Prepayment
    private boolean isCashAdv = false;		// is it Cash Advance
 

    private static int nodeLevel = -1;		// level of the current node
    private double dvDays = -1;
    private String[] ctl_ = null;
    protected TccAdvListInt child_ = null;

    public TccAdvListFE() {
	setSize(PAN_X, PAN_Y);
	dvDays = TccBase.adv.getViewDays();
    }

    protected void setChild(TccAdvListInt c) {
	child_ = c;
    }

    public void onStart() {
	String o = G.vars.getText("OPTADV");
	if (o.length() > 0)
	    ctl_ = GUtil.getTokens(o, '~');
	
	isDE = TccBase.adv.isUser(16);
	canXfr = TccBase.gotAdvXfr && TccBase.adv.isUser(32);
	apop_ = new GMessage(GPanel.OMP, 4096);

	tBar = new GToolbar();
	GToolButton tb = tBar.add(G.gs("ADV009"), 150, G.gs("ADV010"),
		null, "fld2E.gif"); // Expand
	tExpand = tb;
	tb = tBar.add(G.gs("ADV011"), 200, G.gs("ADV012"),
		null, "fld2C.gif"); // Collapse
	tCollapse = tb;
	tb = tBar.add(G.gs_("PRT"),900,null,null,"print2_.gif");						// Print
	tPrint = tb;
	tb = tBar.add(G.gs("PPV"),901,null,null,"print2_.gif");						// Print Preview
	tPrintPreview = tb;
	tBar.addSeparator();
	if (canXfr) {		// Accum Transfer
	    tb = tBar.add(G.gs("ADV048"),600,G.gs("ADV049"),null,"minixfer-r.gif");	// Transfer
	    tXfer = tb;
	    tBar.addSeparator();
	}
	tb = tBar.add(GPanel.CLOSE, 50, G.gs("ADV017"), null, "complete1.gif"); // Done
	tClose = tb;
	tBar.addSeparator();
	add(5, 5, PAN_X - 10, 0, tBar);
	// Refresh Buttons
	int butLen = 80;
	aRefresh = new GButton(G.gs("RFL"));
	aRefresh.setMessage(850);
	add(PAN_X - 5 - butLen, tBar.top() + 3, butLen - 5, tBar.cy - 10, aRefresh);
	// Number Of Days Label
	int fldLen = 50;
	aView = new GNumber();
	aView.setDecimal(0);
	aView.setResize(8);
	aView.setLabelc(G.gs_("VIE"));
	add(aRefresh.left() - 10 - fldLen, tBar.top() + 3, fldLen, tBar.cy - 10, aView);

	// Add further Tool Bar (Lookup Button & EmpNo Entry Field & Refresh Button)
	infoTxt_ = "";
	aStatus = new GText();
	aStatus.setForeground(Color.blue.darker());
	aStatus.setFont(G.FONT_BOLD);
	add(5, tBar.bottom() + 2, 150, 18, aStatus);
	if (canXfr || isDE) {	
	    ser_ = G.vars.getText("SYS@DRF_EMPNO");		// Employee ID in Drill_Down Accumulation Registry 
	    if (ser_.length() == 0)
		ser_ = G.vars.getText("SYS@EMPNO");		    // Employee ID in Regular Registry
	    infoTxt_ = G.gss_("ETC", ser_);
	    butLen = 80;
	    aLookUp = new GButton(G.gs_("LUP"));
	    aLookUp.setMessage(800);						// Look up EmpNo 
	    add(PAN_X - 5 - butLen, tBar.bottom() + 2, butLen, 20, aLookUp);	
	    fldLen = 150;
	    aEmpId = new GEntry();
	    aEmpId.setKeyMessage(700);						// Activate the LookUp Button
	    aEmpId.setLabelc(ser_);			                                                                     
	    String s = G.vars.getText("SYS@DRF_EMPNOMASK");
	    if (s.length() == 0)								// Going to Drill_Down registry to get Employee ID first
		s = G.vars.getText("SYS@EMPNOMASK");			// If not found, then go to regular registry.  	
	    if (s.length() > 0)
		aEmpId.setMask(s);
	    add(aLookUp.left() - 10 - fldLen, tBar.bottom() + 2, fldLen, 18, aEmpId);
	}
	// List of Advance(s)
	int buttW = 44;
	int treeW = 120;
	int loccW = 120;
	int homcW = 120;
	int usedW = 120;
	int rbalW = 120;
	int xferW = 60;
	// The description column takes what is left: 900 - (5 * 120 + 60 + 30) = 210 pixels.
	int adviW = PAN_X - (treeW + loccW + homcW + usedW + rbalW + xferW  + 30);
	lst = new GList();
	lst.setMessage(500);			    										 	           // Step1: Show Advance Details, Step2: Transfer Advance
	lst.setSort(false);
	lst.setBorder(Color.black);
	
	lst.setListColor(this);
	lst.setAdjust(false);
	lst.addColumn(treeW, " ", im2).setTipText(G.gs("ADV018"));              	// Column0: Tree
	lst.addColumn(adviW, G.gs("ADV019"));                                       // Column1: Description
	lst.addColumn(loccW, G.gs("ADV020"), 3).setTipText(G.gs("ADV021"));	        // Column2: Advanced
	lst.addColumn(homcW, G.gs("ADV022"), 3).setTipText(G.gs("ADV023"));	        // Column3: Home Currency
	lst.addColumn(usedW, G.gs("ADV024"), 3).setTipText(G.gs("ADV025"));	        // Column4: Used
	lst.addColumn(rbalW, G.gs("ADV026"), 3).setTipText(G.gs("ADV027"));	        // Column5: Remaining Balance
	lst.addColumn(xferW, G.gs("ADV048"), im3).setTipText(G.gs("ADV050"));	    // Column6: Accumulation Transfer Indicator (arrow)
	add(5, 60, PAN_X - 10, 280, lst);

	// Advance/Expense Details
	int lstBot = lst.bottom() + 10;
	grpAdv = new GGroupbox();
	grpAdv.setBackground(Color.lightGray);
	grpAdv.setBorder(Color.black);
	grpAdv.setText(G.gs("ADV030"));
	grpAdv.setFont(G.FONT_BOLD);
	grpAdv.setForeground(Color.blue.darker());
	add(5, lstBot, PAN_X - 10, PAN_Y - lstBot, grpAdv);
	int idx = 0;
	col1 = grpAdv.left() + COL1M;
	col2 = grpAdv.left() + COL2M;				
	int cum = grpAdv.top() + 15;
	int top = cum;

	// Twelve detail rows, 19 pixels apart, starting 15 below the group box top; both detail
	// columns use these positions.
	for (int i = 0; i < line.length; i++) {
	    line[i] = cum;
	    cum += YDELTA;
	}

	pAdv = new GPicture("advance.gif");
	add(grpAdv.left() + 15, top, pAdv);

	// First Line of Advance Details
	aDate = new GText();
	aDate.setLabelc(G.gs("DTE"));											// Label the first date as Date
	aDate.setTipText(G.gs("ADV031"));
	aDate.setForeground(Color.blue.darker());
	add(col1, line[idx], 120, 18, aDate);

	// Second Line of Advance Details
	idx++;
	aDescr = new GText();
	aDescr.setLabelc(G.gs("DSN"));										// Label it as Description
	aDescr.setTipText(G.gs("ADV032"));
	aDescr.setForeground(Color.blue.darker());
	add(col1, line[idx], 120, 18, aDescr);

	// Third Line of Advance Details
	idx++;
	aAmtExpExc = new GText();																
	aAmtExpExc.setLabelc(G.gs("ADV033"));								// Label it as 'Exchange Rate'
	aAmtExpExc.setTipText(G.gs("ADV034"));
	add(col1, line[idx], 120, 18, aAmtExpExc);

	// Fourth Line of Advance Details
	idx++;
	aAmtExp = new GText();										
	aAmtExp.setLabelc(G.gs("ADV035"));				 					// Label it as "Expnse".
	aAmtExp.setTipText(G.gs("ADV036"));
	aAmtExp.setForeground(Color.green.darker().darker());
	aAmtExp.setJustify(3);
	add(col1, line[idx], 80, 18, aAmtExp);

	// Fifth Line of Advance Details
	idx++;
	aAmtExpUSD = new GText();
	aAmtExpUSD.setLabelc(G.gs("ADV037"));				  				// Label it as 'USD'
	aAmtExpUSD.setTipText(G.gs("ADV038"));
	aAmtExpUSD.setForeground(Color.green.darker().darker());
	aAmtExpUSD.setJustify(3);
	add(col1, line[idx], 80, 18, aAmtExpUSD);

	// Sixth Line 
	idx++;
	aAmtRemain = new GText();
	aAmtRemain.setLabelc(G.gs("ADV043"));											// Label it as "Remaining"
	aAmtRemain.setTipText(G.gs("ADV044"));
	aAmtRemain.setForeground(Color.blue.darker());
	aAmtRemain.setJustify(3);
	add(col1, line[idx], 80, 18, aAmtRemain);


	// First Line of 'Details'
	idx = 0;
	aVendor = new GText();
	aVendor.setLabelc(G.gs("VEN"));								// Label it as "Vendor #".
	aVendor.setTipText("");
	aVendor.setForeground(Color.blue.darker());
	add(col2, line[idx], 120, 18, aVendor);

	// Second Line of 'Details'
	idx++;
	aLocation = new GText();
	aLocation.setLabelc(G.gs("ADV045"));								// Label it as "Location".
	aLocation.setTipText("");
	aLocation.setForeground(Color.blue.darker());
	add(col2, line[idx], 120, 18, aLocation);

	// Third Line of 'Details'
	idx++;
	aCreditCardNo= new GText();
	aCreditCardNo.setLabelc(G.gs("ADV046"));									// Label it as "Cr Card".
	aCreditCardNo.setTipText("");
	aCreditCardNo.setForeground(Color.blue.darker());
	add(col2, line[idx], 120,18, aCreditCardNo);

	// Fourth Line of Details
	idx++;
	aReference = new GText();
	aReference.setLabelc(G.gs("ADV006"));							    // Label it as "Ref#"
	aReference.setTipText("");
	aReference.setForeground(Color.blue.darker());
	add(col2, line[idx], 120, 18, aReference);						

	// Fifth Line of Details
	idx++;
	aTransferTo = new GText();
	aTransferTo.setTipText("");
	aTransferTo.setForeground(Color.blue.darker());
	// Added with width 0 so pXfer can sit at its right edge; loadInfo moves the picture again once
	// the text is set.
	add(col2, line[idx], 0, 18, aTransferTo);			            // Add the text first.
	// Both names refer to one widget, so the transfer-to and transfer-from displays share one
	// label and text; changing one changes the other.
	aTransferFrom = aTransferTo;
	pXfer = new GPicture();
	
	add(aTransferTo.right(), line[idx], pXfer);						// Add the picture behind the text.

	// Initialize the root object
	idx++;
	mainRow = new GRow();
	mainRow.setText(33,N_OPEN);
    }

    /**
     * onOpen:
     * supported functions:
     * 1) expand tree.
     * 2) Collapse tree
     * 3) Refresh 
     * 4) Accum Transfer (Host) to Leader
     * 
     */
    public boolean onOpen() {
	setTitle(G.gs("ADV047"));
	aView.setNumber(dvDays);
	mainNode = new GRow();
	super.onOpen();
	// Users who may transfer or drill down start with an empty list until an employee is looked
	// up; others see their own advances at once.
	if (canXfr || isDE) {
	    aStatus.setText(infoTxt_);
	    aEmpId.setText("");
	    lst.removeAll();
	    loadInfo(null);
	}
	else {
	    aStatus.setText("");
	    loadNodes();
	    loadInfo(mainNode);
	}
	setButtons();
	return true;
    }

    public boolean onChange(int msg, Object o1, Object o2, Object o3) {
	boolean rc = true;
	int rc1 = 0;
	boolean paySelected = false;
	boolean nodeSelected = false;
	boolean reload = false;
	GRow advNode = null, advObj = null, xfrRow = null;
	String paySel = "";
	int selIndex = 0;
	int colIndex = 0;
	String text1 = GPanel.getText(o1);

	switch (msg) {
	case 50:
	    close();
	    break;
	case 150:
	case 200:
	    loadNodesEC(msg == 150 ? N_OPEN : N_CLOSE);
	    break;
	case 300:
	case 400:
	    loadNodesSD(msg == 300 ? XFRD : XFER);
	    break;

	case 500:                                      // Step2: Accum Transfer. 
	    // Set again just before lst.select() below, so the one 500 message that reselection may
	    // raise is swallowed instead of rebuilding the list a second time.
	    if (fNoSelect_) {
		fNoSelect_ = false;
		break;
	    }
	    advNode = (GRow) lst.getSelectedObject();                   //locate the item on the global list
	    colIndex = lst.getColumnIndex();                            
	    paySel = lst.getSelectedItem(colIndex);
	    selIndex = lst.getSelectedIndex();                          //select the current index
	    paySelected = advNode.getText(9).equals("Y");
	    nodeSelected = advNode.getText(0).equals(N_OPEN);
	    advObj = (GRow) advNode.getObject(8);    		    // Obtain the original Advance Row instance.
	    if (GPanel.getText(o2).equals("DCLICK")) {						                // User double clicked the grid line. 	
		advNode.setText(0,
			nodeSelected?N_CLOSE:N_OPEN);		      	                            // open / close the drive item
		if (advObj != null)
		    advObj.setText(33, nodeSelected?N_CLOSE:N_OPEN);	
		lst.replace(advNode.getText(2), advNode);	
	    }
	    // loadList clears and refills the list, so the scroll position and selection are restored
	    // by hand afterwards.
	    int y = lst.getYStart();	                                                    // Remember its position on the list. 
	    loadList(allList_, true);
	    fNoSelect_ = true;
	    lst.select(selIndex);
	    // repaint the parent list fully and correctly 
	    lst.setYStart(y);
	    lst.repaint();
	    if (canXfr)
		tXfer.setEnabled(advNode.getText(9).equals("Y"));
	    loadInfo(advNode);
	    if (child_ != null)
		child_.loadInfo(advNode);
	    break;

	case 600:	    		    // Step 2: Prepare Host Adv Structure from GRow Objects 
	    xfrRow = (GRow) lst.getSelectedObject();		                      
	    // Only rows marked "Y" can be transferred; others stop here with a status message and a
	    // false result.
	    if (!xfrRow.getText(9).equals("Y")) {       // Within Viewed Days Frame, only TopLevel Can Be Transferred
		aStatus.setText(G.gs("ADV051"));
		rc = false;
		break;
	    }
	    xfrToId = TccBase.adv.getXferToId(xfrRow);
	    xfrAccum =TccBase.adv.createAdvAccumXfer(xfrRow);
	    // When no transfer structure comes back, nothing is posted and the status is left as it
	    // was.
	    if(xfrAccum !=  null) {
		aStatus.setText(GPanel.PRQ+" ...");	
		postMessage(601);
	    }
	    break;

	case 601:
	    xfrRow = (GRow) lst.getSelectedObject();
	    int rcAccum = 0;

	    rcAccum = TccBase.adv.setHostAccum(xfrToId,xfrFromId,xfrAccum);
	    if(rcAccum == 0) {
		aStatus.setText(G.gs_("RL1")+" ...");
		postMessage(602);
	    }
	    else {
		aStatus.setForeground(Color.red);
		aStatus.setText(TccBase.adv.getHostString());
		rc = false;
	    }

	    break;
	case 602:									// Step3: Reload Host Accum to Update the Local Accum Registry.
	    selIndex = lst.getSelectedIndex();                          //select the current index
	    loadNodes();
	    lst.select(selIndex);
	    xfrRow = (GRow) lst.getSelectedObject();
	    loadInfo(xfrRow);
	    setButtons();
	    break;

	case 700: 								    // Step1: Get Host Employee # To Identify User.	
	    gotEmpNo = (text1.trim().length()>0);					    
	    setButtons();
	    break;

	case 800:
	    aStatus.setText(G.gs("ADV052") + " ...");	    			    // Retrieve transfer amounts from leader
	    lst.removeAll();
	    // The host call runs later from the posted 801 message, after the status text is set and
	    // the list cleared.
	    postMessage(801);
	    break;

	case 801:
	    // xfrFromId keeps the host id of the last looked-up employee. Message 601 sends transfers
	    // from it, so it stays "" until a lookup runs.
	    String empno = aEmpId.getText().trim();
	    xfrFromId = TccBase.adv.getHostEmpId(empno);
	    // An error reply starts with "ERROR~" and carries its message as the second '^'-separated
	    // token.
	    if (xfrFromId.startsWith("ERROR~")) {
		String[]errorTxt = GUtil.getTokens(xfrFromId, '^');
		errorBox(errorTxt[1]);
		break;
	    }
	    rc1 = TccBase.adv.getHostAccum(xfrFromId,true);            // reload rootNode and display the Accum Registry on the grid
	    if (rc1 == 0) {
		loadNodes();
		// selIndex is still 0 in this case, so the first row ends up selected after the reload.
		lst.select(selIndex);						           // select the current index
		xfrRow = (GRow) lst.getSelectedObject();
		loadInfo(xfrRow);
		aStatus.setText(infoTxt_);
	    } 
	    else {
		loadInfo(null);
		aStatus.setForeground(Color.red);	
		aStatus.setText(G.gs("ADV053")+ " " + ser_);
	    }
	    break;


	case 850:								    // Reload the advance list.
	    aStatus.setText(G.gs_("RL1") + " ...");
	    lst.removeAll();
	    loadNodes();
	    lst.select(selIndex);						    		    // select the current index
	    xfrRow = (GRow) lst.getSelectedObject();
	    loadInfo(xfrRow);
	    aStatus.setText(infoTxt_);
	      
	    break;
	    
	case 900:								    // Supported Function 6: Print Advance Details (Host Advance)
	case 901:
	    boolean b = msg == 900;
	    {
	    TeaAdvPrint t = new TeaAdvPrint();
	    t.PrintIt(b, this);

	    }
	    break;
	default:
	    rc = super.onChange(msg, o1, o2, o3);
	    break;
	}

	return rc;
    }

    public boolean onClose() {
	return true;
    }

    private void loadNodesEC(String exp_col)
    {
	loadNodes(exp_col, "");
    }

    private void loadNodesSD(String sel_dsel)
    {
	loadNodes("", sel_dsel);
    }

    private void loadNodes() {
	loadNodes("", "");
    }

    /*	This method loads the nodes on the tree structure into memory. 
     */
    private void loadNodes(String exp_col, String sel_dsel)
    {
	
	GRow advListRow = null;     // Used to hold the TccAdvListFE's List<GRow>
	int level = 0;
	double amtRem = 0;
	String mainSel = mainRow.getText(33);
	allList_ = new GRow();
	mainNode = new GRow();
	String xfrInd = "";
	String xfrText = "";
	String xfrReq = G.gs("ADV054");
	String xfrComp = G.gs("ADV055");

	// The view field is read on every load, so a changed number of days applies on the next
	// refresh.
	dvDays = aView.getNumber();
	advListRow = TccBase.adv.getAdvListFE(dvDays);     			// Get the Row object that contains all the GRows that are in the iRows[] from the server.
	// Sorted on field 2, the advance date, before the tree is built, so the list follows date
	// order.
	advListRow.sort(2, true);
	// Rebuilt on every load: allList_ (level -1) holds mainNode (level 0), which holds one node
	// per advance (level 1), each holding its expenses (level 2).
	allList_ = TccBase.adv.addNode(N_OPEN, -1, "ADVROWFE", null, "");	    // The allList_ GRow would never be seen. It just hold the main node
	// A non-empty exp_col (expand or collapse) forces the main node open; otherwise it keeps the
	// state stored in mainRow field 33.
	mainNode = TccBase.adv.addNode(!exp_col.equals("") ? N_OPEN : mainSel, 0, G.gs("ADV047"), mainRow, "");
	level++;

	for (int i = 0; i < advListRow.count(); i++) {
	    advLine = advListRow.getRow(i);
	    if (!exp_col.equals("")) {
		// Field 33 is also written by the double-click in message 500, so expand or collapse
		// overrides every advance's stored open state.
		advLine.setText(33, exp_col);
	    }
	    appAdv = advLine.getRow(35);
	    advCode = advLine.getText(8);
	    advKey = advLine.getText(1);
	    advRef = advLine.getText(12);
	    advXfer = advLine.getText(34);	
	    nodeSel = advLine.getText(33);
	    amtRem = advLine.getNumber(32);
	    // Six '^'-separated fields in column order: date, description, advanced amount in the
	    // advance currency, home amount, used, remaining.
	    advText = WCDate.getMDY(advLine.getDate(2)) + "^" +
	    advLine.getText(36) + "^" +				                            // Description 
	    G.formatC(advLine.getNumber(3), advLine.getText(10), true) + "^" +	// advanced amount
	    G.formatC(advLine.getNumber(4)) + "^" +	 		                    // home currency amount
	    G.formatC(advLine.getNumber(5)) + "^" +	 		                    // used amount
	    G.formatC(advLine.getNumber(32));	 		                        // Remaining Balance
	    GRow advTreeNode = TccBase.adv.addNode(nodeSel, level, advText, advLine, advXfer);
	    for (int e = 0; e < appAdv.count(); e++) {
		expLine = appAdv.getRow(e);
		xfrInd = expLine.getText(34);
		// An empty indicator adds nothing; "Y" appends the request text, any other value the
		// completed text.
		xfrText = xfrInd.equals("") ? "" : " " + (xfrInd.equals("Y") ? xfrReq : xfrComp);	
		// Expense lines fill only the date, description and used columns; the other amount columns
		// hold a single blank.
		expText = WCDate.getMDY(expLine.getDate(28)) + "^" +
		expLine.getText(26) + xfrText + "^" +
		" " + "^" +
		" " + "^" +
		G.formatC(expLine.getNumber(5)) + "^" +
		" ";
		GRow expTreeNode = TccBase.adv.addNode(N_CLOSE, level + 1, expText, expLine, "");
		advTreeNode.addRow(expTreeNode);
	    }
	    mainNode.addRow(advTreeNode);
	}
	allList_.addRow(mainNode);
	loadList(allList_, true);
    }

   
    private void loadList(GRow node, boolean b) 
    {
	if (b)
	    lst.removeAll();
	int level = (int) node.getNumber(7);
	int level2 = 0;
	String xfrMark = node.getText(9);           // "Y" transferable / "Z" unavailable
	String nodeSel = node.getText(0);           // "0" closed  / "1" open
	boolean xfrInd = xfrMark.equals("Y");
	String[] s = new String[L_MAX];		// 7 columns  (Refer to class statics)
	s[L_DATE] = node.getText(1);
	s[L_DESC] = node.getText(2);
	s[L_AMT] = node.getText(3);
	s[L_AMTH] = node.getText(4);
	s[L_USED] = node.getText(5);
	GRow obj = (GRow) node.getObject(8);
	String blanks = "                                                                                                ";
	
	// special case to hide tree icons when none are appropriate:
	// level == -1 hides the root in the list, level == 0 avoids lines at top level

	if (level == 1) {
	    // Remaining balance and the transfer arrow are filled only for level 1 rows. "Z" leaves
	    // the arrow blank, "Y" gives `0` and anything else `1`, indexing im3 (red, then green).
	    s[L_REMAIN] = node.getText(6);
	    if (xfrMark.equals("Z"))
		s[L_XFR] = "";
	    else
		s[L_XFR] = "       `"+(xfrInd?"0":"1")+"`";	                // such as `0`, `1`, etc.			
	}
	else
	    s[L_XFR] = "";
	
	// A node has children only when it holds more than its 10 own fields, e.g. count() 12 means
	// two children.
	boolean hasNodes = (node.count() > 10) ? true : false;

	// The digit between backquotes picks a tree icon: 0 and 1 for closed and open nodes, 2 for
	// leaf advances, 3 for deeper leaves, matching the four images in im2.
	if (hasNodes)
	    s[L_DATE] = "`"+(nodeSel.equals(N_OPEN)?"1":"0")+"` "+s[0];                                                 // use only '1','0' for the icons
	else {								                                                                                // different ICONS for levels
	    String mark = level == 1 ? "`" : "`";
	    String icon = level == 1 ? "2" : "3";
	    s[L_DATE] = mark + icon + "` " + s[0];
	}

	// Prepends indentation to the icon-prefixed text. Levels 1 and 2 both get 6 blanks and level 3
	// would get 18, so level * 6 must stay within the length of blanks.
	if (level > 0) {
	    level2 = level == 2 ? 1 : level;
	    s[L_DATE] = blanks.substring(0, level2 * 6) + s[0];
	}
	
	if (level == 0)
	    anchNode = s[L_DATE];
	
	// Level -1 (the hidden allList_ root) is never listed, level 0 only when it has children, and
	// every deeper level always.
	if (level >= 0 && (level == 0 && hasNodes || level > 0))
	    lst.add(s, node);

	// load child nodes based on whether their parent is open: 
	if (node.getText(0).equals(N_OPEN)) {
	    // Child nodes start at index 10; lower indexes hold the node's own fields (0 open flag, 7
	    // level, 8 source row, 9 transfer mark).
	    for (int idx = 10; idx < node.count(); idx++) {
		loadList(node.getRow(idx), false);
	    }
	}
	TccBase.adv.reloadPayList();
    }

    private void loadInfo(GRow node) {
	G.data.getRow("PROFILE").getText(3);
	String s1 = "";
	String s2 = "";
	String s3 = "";
	String descr = "";
	String vendor = "";
	String location = "";
	String ccnum = "";
	String refnum = "";
	String advCode  = "";
	String xferType = "";
	advRow_ = null;
	advExp_ = null;
	advPro_ = null;
	GRow wrkRow1 = null;
	GRow wrkRow2 = null;

    
	// -1 when nothing is selected; otherwise the node's level from field 7.
	nodeLevel =  node ==null?-1:(int)node.getNumber(7);		// -1 for the main
	
	// Test the node level and act accordingly.
	showLev1 = nodeLevel == 1;
	showLev2 = false;
	boolean xfr = false;
	double amtRemain = 0.0;

	// Only level 1 nodes show details. showLev2 is never set true here, so expense rows and the
	// main node hide the whole panel.
	detailVisible = showLev1 || showLev2;
	pAdv.setVisible(detailVisible);
	aDate.setVisible(detailVisible);
	aDescr.setVisible(detailVisible);
	aAmtExp.setVisible(detailVisible);
	aAmtExpExc.setVisible(detailVisible);
	aAmtExpUSD.setVisible(detailVisible);
	aAmtRemain.setVisible(detailVisible);
	aVendor.setVisible(detailVisible);
	aLocation.setVisible(detailVisible);
	aCreditCardNo.setVisible(detailVisible);
	aReference.setVisible(detailVisible);
	aTransferTo.setVisible(detailVisible);
	aTransferFrom.setVisible(detailVisible);
	pXfer.setVisible(detailVisible);

	if (detailVisible) {
	    // Level 1 nodes must carry the source advance row as object 8, with its expense references
	    // in row 9.
	    advRow_ = (GRow) node.getObject(8);                                                     // Get orginal advRow_
	    advExp_ = TccBase.adv.getEXPREFRow(advRow_.getRow(9), 0);                               // Get orginal advExp_
	    advPro_ = TccBase.adv.getEXPREFRow(advRow_.getRow(9), 1);                               // Get orginal advPro_
	    xferType = node.getText(9);		
	    s1 = advExp_.getText(30).trim();
	    s2 = advExp_.getText(32).trim();
	    s2 = !s2.equals("") ? TccBase.adv.getCty(s2) : "";
	    ccnum = advExp_.getText(83).trim();
	    vendor = advExp_.getText(22);
	    descr = advExp_.getText(1);
	    refnum = advRow_.getText(12).trim();
	    excRate = advRow_.getText(6).trim();
	    advCode = advRow_.getText(8);
	    amtRemain = advRow_.getNumber(32);
	    isCardAdv = advCode.equals("CADV") || advCode.equals("PADV");
	    isCashAdv = advCode.equals("MADV");
	    aDate.setText(WCDate.getMDY(advRow_.getDate(2)));
	    aDescr.setText(descr);
	    aAmtExp.setText(G.formatC(
		    advRow_.getNumber(3),
		    advRow_.getText(10), true));
	    aAmtExpExc.setText(excRate);
	    aAmtExpUSD.setText(G.formatC(advRow_.getNumber(4)));
	    aAmtRemain.setText(G.formatC(amtRemain));
	    aAmtRemain.setForeground(amtRemain!=0.0?Color.red.darker():Color.green.darker().darker());
	    // Location is field 30 and the country from field 32 joined by ", ", or whichever of the
	    // two is present.
	    if (location.equals("") && !s1.equals("") && !s2.equals(""))
		location = s1 + ", " + s2;
	    if (location.equals("") && !s1.equals("") && s2.equals(""))
		location = s1;
	    if (location.equals("") && s1.equals("") && !s2.equals(""))
		location = s2;
	    if (!ccnum.equals(""))
		ccnum = ccnum.substring(ccnum.length()-4);		// Display last 4 digits of the Credit Card
	    // Visible details in the second column are packed upward, and a field takes the next line
	    // only when shown. E.g. a card advance with a vendor and card number but no location puts
	    // the vendor on line 0 and the card number on line 1.
	    col2LineIndx = 0;
	    aVendor.setText(vendor);
	    aVendor.setVisible(isCardAdv && !vendor.equals(""));
	    aVendor.moveTo(col2, line[col2LineIndx]);
	    if (isCardAdv && !vendor.equals(""))
		col2LineIndx++;
	    
	    aLocation.setText(location);
	    aLocation.setVisible(isCardAdv && !location.equals(""));
	    aLocation.moveTo(col2, line[col2LineIndx]);
	    if (isCardAdv && !location.equals(""))
		col2LineIndx++;
	    
	    aCreditCardNo.setText(ccnum);
	    aCreditCardNo.setVisible(isCardAdv && !ccnum.equals(""));
	    aCreditCardNo.moveTo(col2, line[col2LineIndx]);
	    if (isCardAdv && !ccnum.equals(""))
		col2LineIndx++;
	    
	    aReference.setText(refnum);
	    // The reference shows only for cash advances, and only when ctl_ allows type "R".
	    aReference.setVisible(type("R") && isCashAdv && !refnum.equals(""));
	    aReference.moveTo(col2, line[col2LineIndx]);
	    if (type("R") && isCashAdv && !refnum.equals(""))
		col2LineIndx++;

	    if (xferType.equals("Y") || xferType.equals("XT")) {	                            // display advance transfer details
		// Every ADVXFER or ADVXFERD child rewrites the same text and picture and moves down a
		// line, so only the last match stays visible.
		for (int idx = 10; idx < node.count(); idx++) {
		    wrkRow1 = (GRow) node.getRow(idx).getObject(8);
		    s1 = wrkRow1.getText(0);
		    if (s1.equals("ADVXFER") || s1.equals("ADVXFERD")) {
			wrkRow2 = TccBase.adv.getEXPREFRow(wrkRow1.getRow(9), 1);
			xfr = node.getText(9).equals("Y");
			s2 = (xferType.equals("Y")?G.gs("ADV056"):G.gs("ADV057"));
			s3 = wrkRow2.getText(0).trim() + " " + wrkRow2.getText(1).trim() + " " + wrkRow2.getText(2).trim();
			s3 += " - "+WCDate.getMDY(wrkRow2.getDate(6));
			aTransferTo.setLabelc(s2);
			aTransferTo.setText(s3.trim());
			aTransferTo.setVisible(true);
			aTransferTo.moveTo(col2, line[col2LineIndx]);		     // Align the text with the label.
			pXfer.setPicture(s1.equals("ADVXFER")?"minixfer-r.gif":"minixfer-g.gif");		// red == Transfer Request ; green == Transfer Complete
			pXfer.setVisible(true);
			pXfer.moveTo(aTransferTo.right()+10, line[col2LineIndx]);	     // Align the picture with the label.	
			col2LineIndx++;
		    }
		}
	    }
	    else {
		if (xferType.equals("XF")) {                 // transfer to another project	
		    s2 = advPro_.getText(0).trim() + " " + advPro_.getText(1).trim() + " " + advPro_.getText(2).trim();
		    s2 += " - "+WCDate.getMDY(advPro_.getDate(6));
		    aTransferFrom.setLabelc(G.gs("ADV058"));
		    aTransferFrom.setText(s2.trim());
		    aTransferFrom.setVisible(true);
		    aTransferFrom.moveTo(col2, line[col2LineIndx]);		      // Align the text with the label.
		    pXfer.setPicture("minixfer-g.gif");
		    pXfer.setVisible(true);
		    pXfer.moveTo(aTransferFrom.right()+10, line[col2LineIndx]);	  // Align the picture with the label.
		    col2LineIndx++;
		}	
		else {	// no transfer available
		    aTransferTo.setVisible(false);
		    pXfer.setVisible(false);
		}
	    }
	}

	if (child_ != null)
	    child_.loadInfo((node == null) ? node : (GRow) node.copy());
    }

    private void setButtons() {
	GRow advNode = (GRow) lst.getSelectedObject();
	// aLookUp and tXfer are created in onStart only under these same conditions, so the guards
	// must match.
	if (canXfr || isDE) {
	    if (gotEmpNo) {													// When the Leader has input the EmpNo of the Drill-Down,
		aStatus.setForeground(Color.blue.darker());
		aStatus.setText(infoTxt_);
	    }
	    aLookUp.setEnabled(gotEmpNo);
	    if (canXfr) {	                                                // Accum Transfer
		tXfer.setVisible(true);
		tXfer.setEnabled((advNode != null) ? advNode.getText(9).equals("Y"):false);
	    }
	}
    }
    
    /* Accessor methods for the child nodes */
    public GRow getAdvRow() {
	return advRow_;
	}
    public GRow getAdvExpRow() {
	return advExp_;
	}
    public GRow getAdvPro() {
	return advPro_;
	}
    public String getAdvCode() {
	return advCode;
	}
    public int getNodeLevel() {
	return nodeLevel;
	}
    public boolean isCardAdv() {
	return isCardAdv;
	}
    public boolean isCashAdv() {
	return isCashAdv;
	}
   public boolean isDetailVisible() {
	return detailVisible;
   }


    /**
     * Returns true if any character of t occurs in ctl_[0], and false for an empty t. When OPTADV
     * was empty, ctl_ is null, the exception is caught and the result is false.
     */
    protected boolean type(String t) {
	try {
	    String s = "";
	    boolean b = false;
	    for (int i = 0; i < t.length() && !b; i++) {
		s = t.substring(i, i + 1);
		b = s.indexOf(ctl_[0]) != -1;
		b = ctl_[0].indexOf(s) != -1;
	    }
	    return b;
	} catch (Exception e) {
	}
	return false;
    }

    public Color[] getListColor(String[] text)
    {
	return TccAdvMon.setListColors(lst, text);
    }

    /*  ****************************************************************
     * Return the Date Column Index, taken from the child when one is set 
     */
    public int getAdvDate() {
	int dateIndx = 2;
	// A child value of -1 means no override, and the default date index 2 is used.
	if (child_ != null)
	    dateIndx = child_.getAdvDate();
	if (dateIndx == -1)
	    dateIndx = 2;
	return dateIndx;
    }
}
