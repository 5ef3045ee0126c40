/*
 * Expense-entry page that shows the rows of the "EXP" data row either as a date-by-expense grid
 * (theSpread) or as a sortable list (list_), and lets the user switch between the two. Below
 * either view sit two detail panels: theExp edits whole expenses, and theExpS shows subexpense
 * lines in review mode. switchDisplay makes sure only one of the two is visible. onStart builds
 * every component once, and onOpen loads the data and picks the view. onChange is the single
 * dispatcher for integer message ids sent by the calendar, drag-and-drop, the context menu, list
 * clicks and per diem. Most public operations check isList_ and then forward either to theSpread
 * or to a list-only private method.
 */
package exc.tea;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.com.GXDNumber;
import exc.com.WCDate;
import exc.gx.G;
import exc.gx.GCalendar;
import exc.gx.GComboPop;
import exc.gx.GList;
import exc.gx.GPanel;
import exc.gx.GPopMenu;
import exc.gx.GSpreadInt;
import exc.gx.GText;
import exc.gx.GXClipItem;
import exc.gx.GXDateCell;
import exc.gx.GYesNo;
import exc.pd.TccPerDiem;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public class TccSpread extends GPanel implements GSpreadInt, TccSpFilter {
	/**
	 * Context-menu message ids. The Delete item is also added with POPUP_CUT, so it runs the same
	 * clipCut handler as Cut.
	 */
	private static final int POPUP_CUT = 900;
	private static final int POPUP_COPY = 901;
	private static final int POPUP_PASTE = 902;
	private static final int POPUP_COMP = 903;
	/**
	 * DROP is the drop message set on the grid. DROP_CHANGE is stored in popCalendarMsg_ when a
	 * drop lands past the last date column, and it is replayed once the user has picked dates.
	 */
	private static final int DROP=1902;
	private static final int DROP_CHANGE=1903;

	/**
	 * On this message onChange only moves the cursor back to the grid.
	 */
	static final int LOG=2;
	private static final int MORE=500;
	private static final int POPCAL=51000;
	private static final int CLICK=600;
	private static final int EXPCHG=666;
	private static final int VISIBLE=51001;
	private static final int CARDMSG=1000;
	private static final int SAGTIP=999;
	private static final int SAG1=2500;
	private static final int POPSPREAD=888;

	/**
	 * Target cell shared by the right-click, drop and paste handlers. The calendar replay
	 * overwrites the column for each date it picks.
	 */
	private int popMenuRow=-1;
	private int popMenuCol=-1;
	/**
	 * -1 means the calendar was opened on its own. Any other value is a message id that MORE
	 * re-sends once for each picked date.
	 */
	private int popCalendarMsg_=-1;
	private boolean fsetCursorOnExpense_=true;

	/**
	 * Dates picked while popCalendarMsg_ is set. Each is cleared before the calendar opens for a
	 * replay.
	 */
	private GVector vDates_=new GVector();
	public TccSpreadItem theSpread=null;
	private GCalendar theCalendar=new GCalendar();
	private GComboPop fExpList=new GComboPop();
	/**
	 * Row dropped past the date columns, kept until the replayed DROP_CHANGE pastes it.
	 */
	private GRow dropData_=null;
	/**
	 * theExp is the full detail panel. theExpS is the review panel used for subexpense lines.
	 */
	private TccExpense theExp=null,theExpS=null;
	/**
	 * fShowCal_ asks drawIt to prompt for dates on the first draw. fCalPopped_ records that drawIt
	 * did so, so that closing the calendar re-shows theExp.
	 */
	private boolean fShowCal_=false,fCalPopped_=false;
	/**
	 * First date picked in the current calendar session, or -1 if none was picked. firstCol_ holds
	 * the column returned for it plus one.
	 */
	private double firstDate_=-1;
	private int firstCol_=-1;
	private GList list_=null;
	/**
	 * For each list column after the four fixed ones, an index into TccExpense.FLD_INFO.
	 */
	private int[] FLD_IDX=null;
	/**
	 * Highest whole order number handed out in the list. loadCellsList resets it to 0.
	 */
	private int last_=0;
	/**
	 * Colour rows returned by getListColor. Row 0 is used for whole-number (parent) lines and
	 * keeps null entries; row 1 is dark blue and is used for subexpense lines.
	 */
	private Color[][] ca;
	private boolean isList_=false;
	public GRow exp_;
	private GText total=null,reim=null;
	/**
	 * While block_ is set, CLICK messages are ignored. open_ keeps that block in place through
	 * list adds and deletes.
	 */
	private boolean block_=false,open_=false;
	/**
	 * Home currency code. List amounts in any other currency are formatted with their own code.
	 */
	private String homecurc_;

	public TccSpread() {
		// getInfo supplies registry names for the two panels. An instance already held by G is
		// reused; otherwise a new normal or review panel is built.
		theSpread=new TccSpreadItem(this);
		String sa[]=getInfo();
		theExp=(TccExpense)G.getObject(sa[0]);
		if (theExp==null) theExp=new TccExpense(sa[0],this,TccExpense.NORMAL);
		theExpS=(TccExpense)G.getObject(sa[1]);
		if (theExpS==null) {
			theExpS=new TccExpense(sa[1],this,TccExpense.REVIEW);
			theExpS.list_=true;
		}
		this.homecurc_=G.exr.getPCurrency().getCode(true);
	}

	public void onStart() {
	// add expense list view
		String s=G.vars.getText("ELIST");
		// The list is created in every case. Columns are added only when the ELIST setting is
		// non-empty.
		list_=new GList();
		list_.setVisible(false);
		if (s.length()>0) {
			// ELIST holds '~'-separated groups. The first group's third '^' token sets the list's
			// save id. Each later group is field index^title^width.
			String[] sa=GUtil.getTokens(s,'~');
			String sb[]=GUtil.getTokens(sa[0],'^');
			if (sb.length>2) list_.saveAs(this,"ELIST",1+(int)GUtil.str2num(sb[2]));
			else G.deleteListCtl(this,"ELIST");
			isList_=TeaStart.fList.getState();
			list_.setMessage(CLICK);
			list_.setNewLine(true);
			list_.setColumnResize(false);
			list_.setResize(65);
			list_.setListColor(this);
			FLD_IDX=new int[sa.length-1];
			int[][] FLD_INFO=TccExpense.FLD_INFO;
			// There are four fixed columns: order number (used for sorting), queue flag, exception
			// flag and card image. formatLine fills them at indices 0 to 3.
			list_.addColumn(30,"",3); // sort
			list_.addColumn(20,G.gs("LTQ"),TccBase.im4,false).setTipText(G.gs("QUE"));
			list_.addColumn(20,G.gs("LTE"),TccBase.im4,false).setTipText(G.gs("EXC"));
			list_.addColumn(18,G.gs("LCD"),TccBase.getCards(),false).setTipText(G.gs("CT1"));
			// For example, a group "3^Amount^60" records FLD_IDX entry 3 and adds a width-60
			// column titled Amount, whose type comes from FLD_INFO[3][1].
			for (int i=1;i<sa.length;i++) {
				sb=GUtil.getTokens(sa[i],'^');
				int f=(int)GUtil.str2num(sb[0]);
				FLD_IDX[i-1]=f;
				list_.addColumn((int)GUtil.str2num(sb[2]),sb[1],FLD_INFO[f][1]);
			}
			ca=new Color[2][sa.length+4]; // 2 list
			Color bl=Color.blue.darker();
			for (int i=0;i<ca[0].length;i++) {
				ca[1][i]=bl; // blue
			}
			list_.setSort(true);
		}
		theSpread.setChild(theExp);
		theSpread.loadPreSet();
		GRow gr=G.data.getRow("_WEEK");
		// A non-empty _WEEK row fixes the grid's date columns.
		if (gr.count()>0) theSpread.lockDates(gr);

		GPopMenu pm=new GPopMenu();
		add(5,5,theSpread);
		theSpread.addMenu(pm,POPSPREAD);
		theSpread.setDrop(DROP);
		theSpread.setProtectPanel(false);
		theExp.setBackground(G.COLOR_PANEL_BACKGROUND);
		theExp.setBorder(Color.black);
		theExpS.setBackground(G.COLOR_PANEL_BACKGROUND);
		theExpS.setBorder(Color.black);
		// theExp is placed at the bottom of the panel. rrr is the panel height minus the panel's
		// calculated height, and index 0 puts it in front of the grid.
		int rrr=getOrigCY()-theExp.getCalcCY();
		insert(5,rrr-1,getOrigCX()-10,theExp.getCalcCY(),theExp,0); // in front of spread for menus
		/**
		* add calendar as hidden component first, then another component can be overlaid
		*/
		theCalendar.setOpen(false);
		theCalendar.setVisible(false);
		theCalendar.setMessage(MORE);
		theCalendar.setDateRange(TccBase.getDateRange());
		add(100,100,theCalendar);
		// expense list combo
		fExpList.setMessage(EXPCHG);
		fExpList.setProtect(true);
		fExpList.setVisible(false);
		fExpList.setPrompt(true);
		fExpList.setRows(100);
		theExp.loadExpensesEx(fExpList,false);
		add(200,100,fExpList);
	// tip for per diem
		if (TccPerDiem.on_)
		{
			theSpread.setTip(SAGTIP);
			TccPerDiem.insertDate(this,theExp);
		}
	// resize spread for list
		add(5,5,theSpread.cx,theSpread.cy-12,list_);
		total=new GText();
		total.setLabelc(s=G.gs("RP1"));
		total.setFont(G.FONT_BOLD);
		total.setVisible(false);
		total.setResize(84);
		int yy=list_.bottom()+1;
		// Each label's x position is shifted by the width of its caption, so the value field
		// starts after the text.
		add(list_.left()+stringWidth(total,s),yy,100,12,total);
		reim=new GText();
		reim.setLabelc(s=G.gs("RA1"));
		reim.setFont(G.FONT_BOLD);
		reim.setVisible(false);
		reim.setResize(84);
		add(total.right()+5+stringWidth(reim,s),yy,100,12,reim);
// expense panel to show simple view
		add(theExp.x,theExp.y+20,theExp.cx,theExpS.getCalcCY(),theExpS);
	}

	public boolean onOpen() {
		// Order matters here: layout first, then theExp is linked to this page, and only then is
		// the expense data read and a view chosen.
		resizeSpread();
		theExp.setSpread(this);
		// Card rows queued by addExpenseFromCard are added in theExp's onOpen, which switchDisplay
		// skips while theExp is still shown from the last visit of this page.
		if (theExp.getStack().size()>0) showPanel(theExp,true);
		TeaStart.enableCompress(GUtil.isCreating());
		TeaStart.enablePerDiem(TccPerDiem.on_);
		exp_=G.data.getRow("EXP");
		if (TccPerDiem.on_) {
			// With per diem on, the per-diem panel (message 800) opens when there are no date
			// columns, there are new dates, or there are no expenses.
			if (theSpread.getEmptyCol()==0 || TccPerDiem.checkNewDates() || exp_.count()==0) onChange(800,"",null,null);
		}
		else {
			// The date prompt is deferred to drawIt, and only in grid mode with no expenses and
			// prompting enabled. Otherwise the current view is rebuilt now.
			fShowCal_=!isList_&&exp_.count()==0&&TccBase.getDatePrompt();
			if (!fShowCal_) switchList(isList_);
		}
		Tea.setStatus(G.vars.getText(isList_?"INST_LIST":"INST_EXP"));
		// Passing false only compresses the grid and recalculates totals, without rebuilding the
		// view.
		refresh(false);
		return true;
	}
	/**
	 * add entries to list
	 */
	private void loadCellsList() {
		GRow exp=exp_;
		int count=exp.count();
		GRow gr=null;
		// Rows are sorted by field 2 and then numbered 1, 2, 3 in field 86. Subexpense j of the
		// third parent gets 3+(j+1)/1000, for example 3.002 for the second one, so sorting on
		// field 86 keeps each subexpense just under its parent.
		exp.sort(2,true);
		last_=0;
		for (int i=0;i<count;i++)
		{
			gr=exp.getRow(i);
			if (loadFilter(gr)) {
				gr.setNumber(86,++last_);
				list_.add(formatLine(gr,false),gr);
			// subexpenses
				GRow r1=gr.getRow(46);
				int c1=r1.count();
				for (int j=0;j<c1;j++) {
					GRow r2=r1.getRow(j);
					r2.setNumber(86,last_+((j+1)/1000.0));
					list_.add(formatLine(r2,true),r2);
				}
			}
		}
	}
	/**
	 * sort list
	 * @param v GVector
	 * @param index column index
	 * @param fAsc boolean
	 * @return true on success
	 */
	public boolean sortList(GVector v,int index,boolean fAsc) {
		boolean rc=true;
		// Columns 0 to 3 are the fixed ones, so index 5 maps to FLD_IDX[1] and sorts on that
		// FLD_INFO field. Index 0 sorts by order number. Indexes 1 to 3 return false.
		if (index>=4) {
			GUtil.sortList(v,fAsc,TccExpense.FLD_INFO[FLD_IDX[index-1-3]][0]);
		}
		else if (index==0) GUtil.sortList(v,fAsc,86);
		else rc=false;
		return rc;
	}

	/**
	* reload expense combobox
	*/
	protected void loadExpenses()
	{
		theExp.loadExpensesEx(fExpList,false);
	}

	public boolean isNormal() {
		return !isList_;
	}
	public Color[] getListColor(String text[]) {
		// text[0] is the order-number string. It contains '.' only on subexpense lines, which
		// selects the blue row.
		return ca[text[0].indexOf('.')==-1?0:1];
	}
	/**
	 * change current view
	 */
	private void switchList()
	{
		isList_=!isList_;
		switchList(isList_);
	}
	// ================================= LIST ==================================
	/**
	 * @return GRow current expense
	 */
	public GRow getCurrent()
	{
		// Returns the list's selected row or the grid's cell row. It may be null when nothing is
		// selected.
		GRow gr=null;
		if (isList_)
		{
			Object o=list_.getSelectedObject();
			if (o instanceof GRow) gr=(GRow)o;
		}
		else gr=theSpread.getCellData();
		return gr;
	}
	/**
	 * refresh current row
	 */
	public void refresh() {
		refresh(true);
	}
	public void refresh(boolean d) {
		if (d)
		{
			// The view is rebuilt first. The row that is current afterwards is then positioned
			// again, in whichever view is active.
			switchList(isList_);
			GRow r=getCurrent();
			if (r!=null) {
				if (!isList_) theSpread.positionData(r,true);
				else positionData(r);
			}
		}
		theSpread.compressGrid();
		calcTotals();
	}
	/**
	 * switch list mode
	 */
	protected void switchList(boolean list)
	{
		isList_=list;
		if (!list) {	// to spread
			// Going to the grid rebuilds its cells and carries over the list selection. Going to
			// the list rebuilds it and carries over the grid cell's row.
			theSpread.removeAll();
			theSpread.loadCells();
			Object o=list_.getSelectedObject();
			if (o instanceof GRow) theSpread.positionData((GRow)o);
			switchDisplay(null);
			theSpread.setVisible(true);
			list_.setVisible(false);
			setCursor(theSpread);
		}
		else {
			list_.removeAll();
			loadCellsList();
			calcTotals();
			GRow gr=theSpread.getCellData();
			positionData(gr);
			switchDisplay(gr);
			list_.setVisible(true);
			theSpread.setVisible(false);
			setCursor(list_);
		}
		Tea.setStatus(G.vars.getText(list?"INST_LIST":"INST_EXP"));
		total.setVisible(list);
		reim.setVisible(list);
	}
	private void switchDisplay(GRow gr) {
		// A fractional order number marks a subexpense line, which is shown read-only in the
		// review panel. The early returns leave an already visible panel alone.
		if (gr!=null&&gr.getNumber(86)%1!=0) {
			if (theExpS.isVisible()) return;  // same panel
			theExpS.setProtect(true);
			showPanel(theExpS,true);
			showPanel(theExp,false);
		}
		else {
			if (theExp.isVisible()) return;  // same panel
			showPanel(theExp,true);
			showPanel(theExpS,false);
		}
	}
	/**
	* @return parent expese if current is subexpense
	*/
	public GRow getParent()
	{
		if (isList_)
		{
			GRow gr=getCurrent();
			if (gr==null) return null;
			// In list mode, a subexpense 3.002 yields parent number 3, and the list is scanned for
			// the row numbered exactly 3. In grid mode, or for a whole-number row, the result is
			// null.
			double d=gr.getNumber(86);
			if (d%1!=0)
			{
				int p=(int)d;
				int c=list_.count();
				for (int i=0;i<c;i++)
				{
					GRow gra=(GRow)list_.getObject(i);
					if (gra.getNumber(86)==p) return gra;
				}
			}
		}
		return null;
	}
	/**
	* update post if show details
	*/
	public boolean updated() {
		return true;
	}
	/**
	 * select the parent expense and show its details if it has subexpenses
	 */
	public void popItemize(GRow gr)
	{
		// Truncating gives the parent number for both parents and subexpenses. Only a parent with
		// subexpenses in field 46 sends message 21000 to theExp with the clicked row.
		int p=(int)gr.getNumber(86);
		int count=list_.count();
		GRow gra=null;
		for (int i=0;i<count;i++) {
			gra=(GRow)list_.getObject(i);
			if (gra.getNumber(86)==p) {
				list_.select(i);
				if (gra.getRow(46).count()>0) theExp.onChange(21000,null,gr,null);
				return;
			}
		}
	}
	/**
	 * add row to data
	 */
	public final void addExpense(GRow r,boolean b) {
		addExpense(r,true,b);
	}
	public boolean addExpense(GRow r,boolean fAddTrans,boolean fUpdateParent) {
		// Routes to the grid or the list according to the current view.
		if (!isList_) return theSpread.addExpense(r,fAddTrans,fUpdateParent);
		return addExpenseList(r,fAddTrans,fUpdateParent);
	}
	public boolean addExpenseList(GRow r,boolean fAddTrans,boolean fUpdateParent) {
		GRow data=null;
		int ctr;
		// A new row gets the next order number and is appended. Otherwise the selected row is
		// replaced under its own number, and its old subexpense lines are removed while r's own
		// line is kept.
		if (fAddTrans){
			r.setNumber(86,++last_);
			list_.add(formatLine(r,false),r);
			ctr=last_;
		}
		else {
			data=(GRow)list_.getSelectedObject();
			int n=(int)data.getNumber(86);
			r.setNumber(86,n);
			list_.replace(
				formatLine(r,false,n),r);
			deleteSub(r,n);
			ctr=n;
		}
	// subexpenses
		GRow r1=r.getRow(46);
		int count=r1.count();
		// Subexpense lines are appended at the end of the list and numbered from ctr, for example
		// 4.001 and 4.002.
		for (int i=0;i<count;i++) {
			GRow r2=r1.getRow(i);
			r2.setNumber(86,ctr+((i+1)/1000.0));
			list_.add(formatLine(r2,true),r2);
		}
		if (!open_) setBlock(false);
		if (!fAddTrans) {
			// After a replacement, sorting on column 0 moves the re-added subexpenses back under
			// their parent. r is then selected again by identity.
			list_.sort(0,true);
			count=list_.count();
			for (int i=0;i<count;i++) {
				if (list_.getObject(i)==r) {
					list_.select(i);
					break;
				}
			}
		}
		int index=-1;
		// For a new row the index stays -1. For a replacement it is the old row's position in
		// exp_.
		if (data!=null) index=exp_.find(data);
		exp_.setRow(index,r);
		if (fAddTrans) selectNew();
		calcTotals();
		return true;
	}
	private void selectNew() {
		// Clears the list selection and flags theExp as entering a new expense.
		list_.selectNew();
		theExp.setNew(true);
	}
	/**
	 * remove subexpense lines
	 * @param r GRow
	 * @param n int
	 */
	public void deleteSub(GRow r,int n) {
		int count=list_.count();
		// Iterates backwards so that deletes do not shift the indexes still to be visited. Every
		// line sharing whole number n is removed except r itself.
		for (int i=count-1;i>=0;i--) {
			GRow gra=(GRow)list_.getObject(i);
			if (n==(int)gra.getNumber(86)&&gra!=r)
				list_.delete(i);
		}
	}
	/**
	 * convert row to list entry
	 */
	private String[] formatLine(GRow dr,boolean item) {
		return formatLine(dr,item,dr.getNumber(86));
	}
	private String[] formatLine(GRow dr,boolean item,double d) {
		int count=FLD_IDX.length;
		String sa[]=new String[4+count];
		int[][] FLD_INFO=TccExpense.FLD_INFO;
		// For 3.002 the cell shows the whole part, a '.', and the remainder times 1000 formatted
		// with no decimals.
		double rem=d%1;
		if (rem==0) sa[0]=GUtil.format(d,0);
		else {
			rem=rem*1000;
			sa[0]=new StringBuffer(GUtil.format(d,0)).append(".").append(GUtil.format(rem,0)).toString();
		}
		sa[2]="";
		sa[1]="";
		GRow gre=dr.getRow(44);
		if (gre.count()>0) {
			// The rules in field 44 are evaluated first. getApplies sets TccRule.hasQ and hasE,
			// which are read straight afterwards to fill the two flag columns.
			TccRule.getApplies(null,gre,GUtil.getWho());
			if (TccRule.hasQ) sa[1]="1";
			if (TccRule.hasE) sa[2]="0";
		}
		// card
		sa[3]="";
		String s=dr.getText(15);
		if (s.length()>0) {
			int k=TccBase.cardIndex(s);
			// An unknown card falls back to image 0.
			if (k==-1) k=0;
			sa[3]=""+k;
		}
		// columns
		for (int i=0;i<count;i++) {
			int j=i+4;
			int f=FLD_IDX[i];
			int fld=FLD_INFO[f][0];
			// FLD_INFO[f][2] selects the cell kind: 1 for text (with field 17 translated as
			// yes/no), 2 for a number, 3 for a date. Any other kind leaves the cell null.
			switch (FLD_INFO[f][2]) {
				case 1:
					sa[j]=dr.getText(fld);
					if (fld==17) sa[j]=GYesNo.translateOut(sa[j]);
					break;
				case 2:
					// For FLD_INFO entry 2, an amount whose currency in field 25 is non-empty and
					// differs from the home currency is formatted with that currency's code.
					if (f==2) {
						String cur=dr.getText(25);
						if (!cur.equals(homecurc_) && cur.length()>0) {
							GXDNumber nn=dr.number(fld);
							sa[j]=G.formatC(nn.getNumber(),nn.getDecimal(),cur);
							break;
						}
					}
					sa[j]=G.format(dr.number(fld));
					break;
				case 3:
					sa[j]=WCDate.getMDY(dr.getDate(fld));
					break;
			}
		}
		return sa;
	}
	/**
	 * position list on exp
	 * @param gr GRow
	 */
	protected void positionData(GRow gr)
	{
		// Matching is by object identity. When the review panel is visible it is loaded with the
		// row, or the row is stacked if the panel has not started yet. When no row matches, the
		// list drops its selection and theExp is set to new.
		int count=list_.count();
		for (int i=count-1;i>=0;i--)
		{
			if ((GRow)list_.getObject(i)==gr)
			{
				list_.select(i);
	 			if (theExpS.isVisible()) {
	 				if (theExpS.isStarted()) theExpS.setCellData(gr,null,null,0,true);
	 				else theExpS.stackExpense(gr);
	 			}
				return;
			}
		}
		selectNew();
	}
	/**
	* position on specific expense
	* @param code to find
	* @param fEmptyOnly true if only select if current row is empty??
	*/
	public void positionRow(String code,boolean fEmptyOnly)
	{
		if (!isList_) theSpread.positionRow(code,fEmptyOnly);
	}
	/**
	* position on specific column
	*/
	public void positionCol(double date)
	{
		if (!isList_) theSpread.positionCol(date);
	}

	/*
	********************************** DELETE **********************************
	*/
	/**
	* removes expense entry per current
	*/
	public void deleteExpense()
	{
		if (!isList_) theSpread.deleteExpense();
		else deleteExpenseList();
	}
	private void deleteExpenseList()
	{
		// Removes the selected line, the other lines that share its whole number, and the row from
		// exp_. Totals are then recalculated.
		int i=list_.getSelectedIndex();
		if (i!=-1)
		{
			GRow r=(GRow)list_.getObject(i);
			list_.delete(i);
			deleteSub(r,(int)r.getNumber(86));
			exp_.delete(exp_.find(r));
			calcTotals();
			if (!open_) setBlock(false);
			selectNew();
		}
	}
	/**
	 *
	 * @param key String
	 */
	public void deleteCardKey(String key)
	{
		if (!isList_) theSpread.deleteCardKey(key);
		else deleteCardKeyList(key);
	}
	/**
	 * @param key String
	 */
	private void deleteCardKeyList(String key)
	{
		// Only the first row whose card key in field 15 equals key is removed, together with its
		// subexpense lines.
		int count=list_.count();
		for (int i=0;i<count;i++)
		{
			GRow gr=(GRow)list_.getObject(i);
			if (gr.getText(15).equals(key))
			{
				list_.delete(i);
				deleteSub(gr,(int)gr.getNumber(86));
				exp_.delete(exp_.find(gr));
				break;
			}
		}
	}
	/**
	* reposition spread stuff
	*/
	public void resizeSpread()
	{
		theSpread.resizeSpread();
		resizeSpreadList();
	}
	public void resizeSpreadList() {
		// Repeats the label layout from onStart. Any exception is ignored, including one from a
		// call made before onStart created the labels.
		try {
			list_.sizeTo(theSpread.cx,theSpread.cy-12);
			int yy=list_.bottom()+1;
			int xx=list_.left()+stringWidth(total,total.getLabel());
			total.moveTo(xx,yy);
			xx=total.right()+5+stringWidth(reim,reim.getLabel());
			reim.moveTo(xx,yy);
		}
		catch (Exception e) {}
	}
	public void calcTotals()
	{
		if (!isList_) theSpread.calcTotals();
		else calcTotalsList();
	}
	private void calcTotalsList() {
		double t=0,r=0,d;
		GRow exp=exp_;
		int count=exp.count();
		for (int i=count-1;i>=0;i--)
		{
			GRow g=exp.getRow(i);
			// Rows that have subexpenses contribute their subexpense amounts instead of their own,
			// in field 4. For example, subexpenses of 10 (REIM) and 5 give a total of 15 and a
			// reimbursable amount of 10.
			GRow ga=g.getRow(46);
			int count1=ga.count();
			if (count1!=0)
			{
				for (int j=count1-1;j>=0;j--)
				{
					GRow gb=ga.getRow(j);
					t+=(d=gb.getNumber(4));
					if (gb.getText(13).equals("REIM")) r+=d;
				}
			}
			else {
				t+=(d=g.getNumber(4));
				if (g.getText(13).equals("REIM")) r+=d;
			}
		}
		total.setText(G.formatC(t));
		reim.setText(G.formatC(r));
	}
	public void forceCellVisible() {
		if (!isList_) theSpread.forceCellVisible();
		else list_.forceVisible(list_.getSelectedIndex());
	}
	public void lockDates(GRow gr) {
		theSpread.lockDates(gr);
	}
	public boolean saveOnDone() {
		return false;
	}
	/*
	************************ on close **************************
	*/
	public boolean onClose(Object o1) {
	// per diem?
		if (!isProtected() && TccPerDiem.on_ )
		{
			String err=TccPerDiem.calcExcess();
			if (err!=null)
			{
				errorBox(err);
				return false;
			}
		}
		// o1 gives the direction of the move. onCheckEx returns either null or a title and
		// message, optionally preceded by a type string.
		boolean forward=((Boolean)o1).booleanValue();
		boolean rc=true;
		String sa[]=TccBase.onCheckEx(this,forward?TccBase.SPREADFORW:TccBase.SPREADBACK);
		if (sa!=null)
		{
			int i=0;
			char t='E';
			// With three entries the first character is the type: 'S' stays silently, 'W' shows a
			// warning and lets the page close, and any other type shows a box and keeps the page.
			// The default type is 'E'.
			if (sa.length==3) {
				t=sa[0].charAt(0);
				i=1;
			}
			if (t=='S') return false;
			messageBox(sa[i],sa[i+1],24|(t!='W'?1<<8:1<<10),-1,0,0,null);
			rc=(t=='W');
		}
		if (!forward)
		{
			// When going back with no expenses, TeaStart is told to disable the entry after this
			// page.
			if (G.data.getRow("EXP").count()==0)
			{
				TeaStart ts=(TeaStart)G.createObject("exc.tea.TeaStart");
				ts.enableAfter("exc.tea.TccSpread",false);
			}
		}
		// The compress and per-diem menu items stay enabled only while the page remains open.
		TeaStart.enableCompress(!rc);
		TeaStart.enablePerDiem(!rc&&TccPerDiem.on_);
		return rc;
	}
	public boolean onChange(int id,Object o1,Object o2,Object o3)
	{
		String text1=getText(o1);
		switch(id) {
		case MORE:
		{
			/*
			* dates entered on calendar
			*/
			GXDateCell dte=(GXDateCell)o1;
			// Each picked date arrives with a date cell and adds a date column. The first date and
			// its column are remembered so the close step can highlight them.
			if (dte!=null&&dte.getDate()>0) {
				double d=dte.getDate();
				popMenuCol=theSpread.addNewDateColumnEx(dte);
				if (firstDate_==-1) {
					firstDate_=d;
					firstCol_=popMenuCol+1;
				}
				if (popCalendarMsg_!=-1) vDates_.addElement(new Double(d));
				break;
			}
			/*
			* all dates entered from calendar
			*/
			if (popCalendarMsg_!=-1) {
				int c=vDates_.size();
				Double ddd;
				for (int i=0;i<c;i++) {
					ddd=(Double)vDates_.elementAt(i);
					popMenuCol=theSpread.colFindID(ddd);
					onChange(popCalendarMsg_,i==0?"Y":"N","",null);
				}
				popCalendarMsg_=-1;
				break;
			}
			/*
			* close calendar
			*/
			theSpread.hiliteRow(0);
			theSpread.hiliteCol(firstDate_!=-1?firstCol_:0);
			if (firstDate_!=-1) theExp.setDate(firstDate_);
			if (fCalPopped_) {
				showPanel(theExp,true);
				fCalPopped_=false;
			}
			fsetCursorOnExpense_=false;
			setCursor(theExp);
			break;
		}
		case POPCAL:
			popCalendar(text1);
			break;
		case DROP:
			if (theSpread.noDragDrop_) break;
			int count=theSpread.getEmptyCol();
			GVector v=(GVector)o3;
			// v holds the drop point (x is the column, y is the row) followed by the dropped row.
			Point p=(Point)v.elementAt(0);
			if (theSpread.fLocked_&&p.x>=count) break;
			dropData_=(GRow)v.elementAt(1);
			popMenuRow=p.y;
			popMenuCol=p.x;
			// A drop past the last date column targets the empty column. It opens the calendar and
			// is replayed as DROP_CHANGE for each date picked; otherwise it falls through and
			// pastes straight away.
			if (popMenuCol>=count) {
				popCalendarMsg_=DROP_CHANGE;
				popMenuCol=count;
				vDates_.removeAllElements();
				popCalendar();
				break;
			} /* NO BREAK */
		case DROP_CHANGE:
			theSpread.pasteExpense(popMenuRow,popMenuCol,dropData_,text1);
			break;
		case SAG1:
			theExp.onChange(SAG1);
			break;
		case LOG:
			setCursor(theSpread);
			break;
		case CARDMSG:
		{
			String sa[]=(String[])o3;
			// Fills the caller's array in place and returns without reaching the shared return.
			sa[0]="P";	 // partial
			sa[1]="N";	// no expense details
			return true;
		}
		case SAGTIP:
		{
			String s=theSpread.getTipText(getMousePosition());
			if (s!=null) showTipText(s);
			break;
		}
		case CLICK:
			// A row object shows the matching panel and loads the row into it, or stacks the row
			// if that panel has not started. A double click also opens the parent's itemization.
			// With no row, theExp is cleared and marked new.
			if (block_) break;
			boolean b=o3 instanceof GRow;
			switchDisplay(b?(GRow)o3:null);
			if (b) {
				GRow gx=(GRow)o3;
	 			if (theExpS.isVisible()) {
	 				if (theExpS.isStarted()) theExpS.setCellData(gx,null,null,0,true);
	 				else theExpS.stackExpense(gx);
	 			}
	 			else {
					if (theExp.isStarted()) theExp.setCellData(gx,null,null,0,true);
					else theExp.stackExpense(gx);
				}
				if (getText(o2).equals("DCLICK")) popItemize(gx);
			}
			else theExp.clearExpense();
			theExp.setNew(!b);
			break;
		case EXPCHG:
		{
			fExpList.setFocus(false);
			fExpList.setVisible(false);
			// A non-empty choice sends the picked code to theExp as message 10000 and adds a grid
			// row for the resulting expense. An empty text means the combo was escaped, and the
			// saved cell position is restored.
			if (text1.length()>0)
			{
				TccExp te=(TccExp)o3;
				theExp.onChange(10000,te.code_,null,te);
				te=theExp.getExp();
				theSpread.addExpRow(te);
				theExp.fExp.setText(te.text_);
				theExp.fExp.showList(false);
			}
			else theSpread.restoreRowColPosition(); // if escape pressed
			break;
		}
		/**
		 *  context menus
		 */
		case POPSPREAD: {	// rightClick
			// ccpd_ must exist because getRowInfo fills it with the per-row cut, copy, paste and
			// delete permissions read below.
			if (isProtected()||theSpread.ccpd_==null) break;
			Point pp=(Point)o3;
			GPopMenu pm=theSpread.getMenu();
			pm.removeAll();
			pm.removeNotify();
			int col=theSpread.getColFromXLog(pp.x);
			int row=theSpread.getRowFromYLog(pp.y);
			if (col==-1||row==-1) break;
			theSpread.setCursor(row,col);
			popMenuCol=col;
			popMenuRow=row;
			String code=theSpread.spreadCode_;
			String codef=null;
			String paste=G.gs("PAS");
			MenuItem pa;
			boolean fEnabled=false;
			Transferable xxx=G.clipboard.getContents(this);
			if (xxx!=null) {
				DataFlavor[] df=xxx.getTransferDataFlavors();
				int i;
				for (i=0;i<df.length;i++) {
					String str=df[i].getHumanPresentableName();
					// A clipboard flavour named "SPRC" plus an expense code marks a copied cell.
					// Paste is enabled only when one of them matches the current row's code. The
					// label names the last code seen.
					if (str.startsWith("SPRC")) {
						codef=str.substring(4);
						if (codef.equals(code)) break;
					}
				}
				fEnabled=i<df.length;
				if (codef!=null) {
					TccExp te=TccBase.exp.get(codef);
					if (te!=null) paste=new StringBuffer(paste).append(" ").append(te.text_).toString();
				}
			}
			MenuItem cu=pm.add(G.gs("CUT"),POPUP_CUT);
			MenuItem co=pm.add(G.gs("CPY"),POPUP_COPY);
			pa=pm.add(paste,POPUP_PASTE);
			pm.addSeparator();
			MenuItem de=pm.add(G.gs("DEL"),POPUP_CUT);
			pm.addSeparator();
			MenuItem cp=pm.add(TeaStart.COMPTAB,POPUP_COMP);
			GRow gr=theSpread.getCellRow(row,col);
			// Cut and copy are disabled for card rows and for empty cells.
			b=(gr!=null&&!theExp.isCard(gr));
			theSpread.getRowInfo(row);
			cu.setEnabled(b&&theSpread.ccpd_[0]); // cut
			co.setEnabled(b&&theSpread.ccpd_[1]); // copy
			pa.setEnabled(fEnabled&&theSpread.ccpd_[2]);
			de.setEnabled(gr!=null&&theSpread.ccpd_[3]);
			cp.setEnabled(true); // compress
			break;
		}
		case POPUP_CUT: // cut
			theSpread.clipCut(popMenuRow,popMenuCol);
			break;
		case POPUP_COPY: // copy
			theSpread.clipCopy(popMenuRow,popMenuCol);
			break;
		case POPUP_PASTE: // paste
		{
			count=theSpread.getEmptyCol();
			// As with a drop, a paste past the date columns opens the calendar and is replayed for
			// each picked date.
			if (theSpread.fLocked_&&popMenuCol>=count) break;
			Transferable xxx=G.clipboard.getContents(this);
			if (!(xxx instanceof GXClipItem)) break;
			GRow dr=(GRow)((GXClipItem)xxx).getData();
			if (popMenuCol>=count) {
				popCalendarMsg_=POPUP_PASTE;
				popMenuCol=count;
				vDates_.removeAllElements();
				popCalendar();
				break;
			}
			theSpread.pasteExpense(popMenuRow,popMenuCol,dr,text1);
			break;
		}
		case POPUP_COMP:
			theSpread.compressGrid();
			break;
		case 800:
			TccPerDiem.pop(text1,this,theExp);
			break;
		case 801:
			pop((GPanel)o3);
			break;
		case 1001:
			// Message 1001 fills the caller's array with the per-diem location for the given
			// index, and message 1800 fills it with theExp's subject.
			String[] location=(String[])o1;
			location[0]=TccPerDiem.getLocation((Integer)o2);
			break;
		case 1800:
			String[] subject=(String[])o1;
			subject[0]=theExp.getSubject();
			break;
		case VISIBLE:
			if (!isProtected()) popExpList("");
			break;
		}
		return true;
	}
	/**
	* drawIt called after open complete
	*/
	public void drawIt(Graphics g,boolean fFocus) {
		super.drawIt(g,fFocus);
		/*
		* prompt for dates on first draw
		*/
		if (fShowCal_) {
			showPanel(theExp,true);
			fsetCursorOnExpense_=true;
			postMessage(POPCAL);
			fShowCal_=false;
			fCalPopped_=true;
		}
	}
	/**
	* open calendar
	*/
	protected void popCalendar() {
		popCalendar(null);
	}
	protected void popCalendar(String dateCol) {
		if (isProtected()) return;
		if (theCalendar.isVisible()) return;
	// new per diem location panel if on
		if (TccPerDiem.on_) {
			onChange(800,dateCol,null,null);
			return;
		}
	// if not
		theCalendar.setLocation((theSpread.cx-theCalendar.cx)/2,(theSpread.cy-theCalendar.cy)/2);
		GXDateCell dd=theSpread.getHighDate();
		if (dd!=null) dd.addDays(1);
		else dd=new GXDateCell(G.today());
		theCalendar.selectDate(dd.getDate(),true);
		theCalendar.setVisible(true);
		setCursor(theCalendar);
		// The cell position is saved so that EXPCHG or a close can restore it. The empty column,
		// where new dates go, is highlighted. firstDate_ is reset for the new session.
		theSpread.saveRowColPosition();
		int col=theSpread.getEmptyCol();
		theSpread.hiliteCol(col);
		firstDate_=-1;
	}
	protected void popExpList(String text) {
		theSpread.saveRowColPosition();
		// The combo is laid over the grid's list rectangle with the empty row highlighted. Its
		// choice comes back as EXPCHG.
		Rectangle r=theSpread.getListRect();
		theSpread.hiliteRow(theSpread.getEmptyRow());
		fExpList.setText(text);
		fExpList.setBounds(r.x,r.y,r.width,r.height);
		fExpList.setVisible(true);
		setCursor(fExpList);
	}
	public boolean isList() {return isList_;}
	public GList getList() {return list_;}
	public void setBlock(boolean b) {
		setBlock(b,false);
	}
	public void setBlock(boolean b,boolean o) {
		// b blocks list clicks. o keeps the block through list adds and deletes.
		block_=b;
		open_=o;
	}
	public boolean loadFilter(GRow gr) {
		return true;
	}
	protected String [] getInfo() {
		// Registry names looked up by the constructor: index 0 is the normal panel and index 1 is
		// the review panel.
		return new String[] {
			"exc.tea.TccExpense",
			"exc.tea.TccExpense4"};
	}
	public void layoutItem(int ncx, int ncy, int ocx, int ocy) {
		super.layoutItem(ncx, ncy, ocx, ocy);
	}
	public GCalendar getCalendar() {
		return theCalendar;
	}
	public boolean applyingMore() {return false;}
	public void setCursor(int row,int col) {
		theSpread.setCursor(row,col);
	}
}
