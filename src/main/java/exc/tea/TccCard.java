/*
 * Shows card transactions in a list and lets the user apply each one as an expense, remove it,
 * mark it deleted or mark it disputed, with a child TccExpense panel for editing the loaded row.
 * getCardData merges stored card rows (TccBase.getZCard) with prefill items into display rows, and
 * each display row carries its expense GRow in FLD_EXPREF. onStart builds the list columns and
 * fills them. onChange messages 200, 750 and 800 then drive loading, disputing and batch applying.
 * processExp does one apply or remove against the TccExpense tab. The list index in lastLoaded_
 * ties the list to the child panel, and the applied_ counter feeds the status label.
 */
package exc.tea;

import exc.com.GField;
import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.com.GXDDate;
import exc.com.WCDate;
import exc.fe.FeList;
import exc.fe.FeProfile;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GExr;
import exc.gx.GList;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GSpreadInt;
import exc.gx.GText;

import java.awt.Color;
import java.awt.Image;

/**
 * Several GSpreadInt methods are implemented as empty bodies or constant returns because this
 * panel has no spreadsheet grid.
 */
public class TccCard extends GPanel implements GSpreadInt {
	/**
	 * Display texts looked up by key. convertStatus maps the stored status values below to these
	 * texts for the status column.
	 */
	protected static final String NLSREAPPLY = G.gs("RAY");;
	protected static final String NLSAPPLIED = G.gs("AP2");;
	protected static final String NLSAPPLY = G.gs("AP1");;
	protected static final String NLSDELETED = G.gs("DE1");;
	private static final String NLSDELETE = G.gs("DEL");;
	protected static final String NLSREMOVE = G.gs("REM");;
	private static final String NLSUNDELETE = G.gs("UDL");;
	private static final String NLSDISPUTE = G.gs("EA107");
	private static final String NLSUNDISPUTE = G.gs("EA108");
	/**
	 * Status values stored in FLD_STATUS. A blank status marks an open row. REAPPLY is only read
	 * from stored card rows, and getCardData turns it into APPLIED.
	 */
	protected static final String REAPPLY = "ReApply";
	protected static final String APPLIED = "Applied";
	protected static final String APPLY = "Apply";
	protected static final String DELETED = "Deleted";
	protected static final String REMOVE = "Remove";
	private static final String DISPUTE = "Dispute";

	/**
	 * Field indices inside a card display row. FLD_EXPREF holds the nested expense row, and
	 * FLD_SVDESCR keeps the first description so that removal can restore it.
	 */
	protected static final int FLD_STATUS = 0;
	public static final int FLD_CODE = 1;
	protected static final int FLD_DATE = 2;
	public static final int FLD_DESCR = 3;
	protected static final int FLD_VENDOR = 4;
	protected static final int FLD_AMTEXP = 5;
	public static final int FLD_EXPREF = 6; // GRow of expenses
	private static final int FLD_CURCODE = 7;
	private static final int FLD_CURRENCY = 8;
	private static final int FLD_SVDESCR = 9;
	protected static final int FLD_FLAG = 10;
	private static final int FLD_CARD = 11;
	private static final int FLD_OVER = 12;
	private static final int FLD_CCIMG = 13;
	private static final String OVERIMAGE = "ex2.gif";

	/**
	 * Maps each list column to the card field it shows. onStart builds it in the same order as the
	 * addColumn calls and formatLine, and sortList reads it. It is static, so it is shared by all
	 * instances.
	 */
	private static int[] FLDS_ = null;

	private GRow expData = null;

	private GList lst1 = null;
	/**
	 * Card rows built by getCardData; built lazily by onStart or getCredits, whichever runs first.
	 */
	private GRow drCard = null; // Card data for display

	private TccExpense child_ = null;
	private static final Color COLOR_APPLIED = Color.green.darker();
	private static final Color COLOR_REMOVED = Color.red.brighter();
	private static final Color COLOR_DISPUTE = new Color(192, 192, 0);

	/**
	 * List index of the row whose expense is loaded in child_, or -1 for none. Setting it to -1
	 * makes the next message 200 skip the pending-edit check in checkApply.
	 */
	private int lastLoaded_ = -1;
	private GButton fApplyBut_ = null;
	private GText fApply_ = null;
	private GText fSelected_ = null;
	/**
	 * Number of APPLIED rows. processExp, resetExpense and the batch apply adjust it, and
	 * resetStats shows it.
	 */
	private int applied_ = 0;
	private GRow fare_ = null;
	/**
	 * Keys accepted in getCardData without an expense type definition, each with its display text.
	 * A row with one of these keys is kept only when its POP variable is nonblank.
	 */
	private String[][] spec_ =
		{
			{"AUT", G.gs("MAU")},
			{"MEA", G.gs("MEL")},
			{"OTX", G.gs("OTX")}};
	/**
	 * 0 hides card columns, 1 adds the card digits column, 2 also adds the card image column.
	 * SHOWCARD "Y" gives 1, and a three-character value starting with Y whose third character is
	 * Y, such as "YNY", gives 2.
	 */
	private int showCard_ = 0;
	/**
	 * Overdue threshold in days from SHOWOVER. Zero hides the overdue column. -1 still adds the
	 * column, but getCardData never flags a row then.
	 */
	private double over_;
	private GPicture fOverPic_;
	private GText fOverTxt_;
	private boolean fOver_ = false;
	/**
	 * Keys of rows that were APPLIED when the card data was loaded. Removing such a row adds its
	 * key back to grUnApplied_, the ZUNAPPLY data row.
	 */
	private GVector grApplied_ = null;
	private GRow grUnApplied_ = null;
	/**
	 * Height allowance subtracted from the panel height when resizeSpread sizes the list: 48 when
	 * G.isOS(3) holds, else 33.
	 */
	private static int fudge_ = G.isOS(3) ? 48 : 33;
	/**
	 * Set by message 211 from the yes/no box in checkApply, which reads it right after yesNoBox
	 * returns.
	 */
	private boolean fYes_ = true;
	/**
	 * Copy of child_.drExp taken right after a row is loaded. checkApply compares against it to
	 * detect edits.
	 */
	private GRow saveData_ = null;
	/**
	 * When true, the next message 200 is consumed without loading anything. checkApply sets it
	 * before reselecting the row programmatically.
	 */
	private boolean ignore_ = false; // calling program changes list sel
	private static String sel_ = G.gs("NSL");
	/**
	 * Expense rows referenced by each card row at start. Message 200 uses them to restore the
	 * original expense after a removal.
	 */
	private GRow drCardSave_ = null;

	private String dispute_ = null;
	private GButton fDispute_ = null;
	/**
	 * Primary currency code set in getCardData. formatLine uses it for rows without their own
	 * currency code.
	 */
	private String pcur_ = null;
	private int cardcount_ = 0;
	/**
	 * True while the apply-selected loop of message 800 is running. processExp posts 800 again
	 * after a successful apply while it is set.
	 */
	private boolean applySel_ = false;
	/**
	 * Row 3 of the local profile list. Its text entries are the expense keys (field 15) of
	 * disputed card rows.
	 */
	private GRow grDispute_ = null;
	/**
	 * True when the selection holds an open row. It enables the apply-selected button, except on a
	 * disputed row, where setButtons clears it.
	 */
	private boolean appSelect_ = false;

	public TccCard() {
		grUnApplied_ = G.data.getRow("ZUNAPPLY");
		grUnApplied_.setRowType(false, true, false);
	}

	public boolean isNormal() {
		return true;
	}

	public void calcTotals() {
	}

	public void forceCellVisible() {
	}

	public void lockDates(GRow gr) {
	}

	/**
	 * List height equals the panel height minus the child panel height minus fudge_, keeping the
	 * child panel below the list.
	 */
	public void resizeSpread() {
		lst1.sizeTo(lst1.cx, cy - child_.getCalcCY() - fudge_);
	}

	/**
	 * Clears the status, then sets DISPUTE again if the row's key is still in the dispute list, so
	 * a dispute survives a remove or reset.
	 */
	private void clearStatus(GRow gr)
	{
		gr.clear(FLD_STATUS);
		if(grDispute_ != null)
		{
			int k = findText(grDispute_, gr.getRow(FLD_EXPREF).getText(15));
			if(k != -1)
				gr.setText(FLD_STATUS, DISPUTE);
		}
	}

	/**
	 * A disputed row counts as open, like a blank one, so getSelected and the open checks treat
	 * DISPUTE the same as no status.
	 */
	private boolean isStatusBlank(GRow gr)
	{
		String s = gr.getText(FLD_STATUS);
		return s.length() == 0 || s.equals(DISPUTE);
	}

	/**
	 * child_ must be created before the list because the list height is derived from
	 * child_.getCalcCY().
	 */
	public void onStart() {
		String s = G.vars.getText("SHOWCARD");
		if (s.startsWith("Y"))
			{
			showCard_ = 1;
			if (s.length() == 3 && s.charAt(2) == 'Y')
				showCard_ = 2;
		}

		// show the over-deadline column and overdue box
		over_ = G.vars.getNumber("SHOWOVER");

		child_ = new TccExpense("exc.tea.TccExpense1", this, TccExpense.CARD);
		child_.setBackground(G.COLOR_PANEL_BACKGROUND);
		child_.setBorder(Color.black);
		expData = new GRow();

		// *** initialize the labels
		Color blue = Color.blue.darker();

		GText fGenLabel = new GText(G.gs("SC2"));
		fGenLabel.setForeground(Color.black);
		fGenLabel.setFont(G.FONT_BOLD);
		add(8, 6, fGenLabel);

		fOverPic_ = new GPicture(OVERIMAGE);
		fOverPic_.setResize(0);
		add(fGenLabel.right() + 30, 8, fOverPic_);
		fOverTxt_ = new GText(G.gs("IPI"));
		fOverTxt_.setResize(0);
		add(fOverPic_.right() + 12, 6, fOverTxt_);

		// The vertical start of the list depends on whether TccBase.toolbar_ is set.
		int xOffset = 28, yOffset = TccBase.toolbar_ ? 28 : 30;

		// *** initialize the table
		lst1 = new GList();
		lst1.setType(1);
		lst1.setResize(65);
		lst1.setSort(true);
		lst1.setBorder(Color.black);

		// Five base columns plus one per optional column, narrowing the description and vendor
		// widths. With showCard_ 2 and over_ nonzero: count 8, widths 140-16=124 and 140-16=124.
		int fldcnt = 5;
		int[] w = new int[]{160, 160};
		cardcount_ = TccBase.cardCount();
		if (showCard_ > 0) {
			fldcnt++;
			w[0] = 140;
			w[1] = 140;
			if (showCard_ > 1) {
				fldcnt++;
				w[1] -= 16;
			}
		}
		if (over_ != 0) {
			w[0] -= 16;
			fldcnt++;
		}
		// FLDS_ entries are added in the same order as the addColumn calls, so FLDS_[i] is the
		// field shown in column i.
		FLDS_ = new int[fldcnt];
		fldcnt = 0;
		FLDS_[fldcnt++] = FLD_STATUS;
		lst1.addColumn(60, G.gs("STA"), 4);
		FLDS_[fldcnt++] = FLD_DATE;
		lst1.addColumn(54, G.gs("DTE"), 4);
		if (over_ != 0) {
			FLDS_[fldcnt++] = FLD_OVER;
			Image[] imx = new Image[]{G.getImage(OVERIMAGE)};
			lst1
				.addColumn(16, " ", imx, false)
				.setTipText(G.gs("ODC"));
		}
		FLDS_[fldcnt++] = FLD_DESCR;
		lst1.addColumn(w[0], G.gs("EXP"));
		FLDS_[fldcnt++] = FLD_VENDOR;
		lst1.addColumn(w[1], G.gs("VEN"));

		if (showCard_ > 0) {
			FLDS_[fldcnt++] = FLD_CARD;
			lst1.addColumn(40, G.gs("CRD"), 4);
			if (showCard_ > 1) {
				FLDS_[fldcnt++] = FLD_CCIMG;
				lst1.addColumn(16, " ", TccBase.getCards(), false);
			}
		}
		FLDS_[fldcnt++] = FLD_AMTEXP;
		lst1.addColumn(60, G.gs("AMT"), 3);
		lst1.setVisible(false);
		// Selection, deselection and delete-key events arrive in onChange as messages 200, 201 and
		// 205.
		lst1.setMessage(200);
		lst1.setDeselectMessage(201);
		lst1.setDeleteMessage(205);
		add(xOffset, yOffset, 0, cy - child_.getCalcCY() - 33, lst1);

		xOffset = lst1.right() + 5;
		yOffset = lst1.top();
		fSelected_ = new GText();
		fSelected_.setJustify(4);
		fSelected_.setBackground(G.COLOR_SELECTED);
		fSelected_.setForeground(Color.white);
		fSelected_.setBorder(Color.black);
		fSelected_.setBorderStyle(3);
		add(xOffset, yOffset, 70, 0, fSelected_);

		fApply_ = new GText();
		fApply_.setJustify(4);
		fApply_.setBackground(COLOR_APPLIED);
		fApply_.setBorder(Color.black);
		fApply_.setBorderStyle(3);
		add(xOffset, fSelected_.bottom() + 8, 70, 0, fApply_);

		int yy = fApply_.bottom() + 20;
		GButton but;
		if (G.vars.getText("POP_SALL").equals("Y")) {
			but = new GButton(G.gs("SAL"));
			but.setMessage(801);
			add(xOffset, yy, 80, 20, but);
			yy = but.bottom() + 8;
		}

		fApplyBut_ = but = new GButton(G.gs("AS1"));
		but.setMessage(800);
		add(xOffset, yy, 80, 20, but);

		// A nonblank DISPUTE names the panel class that message 750 creates, and only then is the
		// dispute button added.
		dispute_ = G.vars.getText("DISPUTE");
		if(dispute_.length() > 0)
		{
			yy = but.bottom() + 8;
			fDispute_ = but = new GButton(G.gs("DSP"));
			but.setMessage(750);
			add(xOffset, yy, 80, 20, but);
		}
		if (drCard == null)
			drCard = getCardData();
		int count = drCard.count(), i;
		GRow dr1;

		drCardSave_ = new GRow();
		boolean[] hit = null;
		GRow local = null;
		// Dispute keys come from the FeList local profile. hit marks which stored disputes still
		// match a card row.
		if(dispute_.length() > 0)
		{
			local = ((FeList)G.getObject("exc.fe.FeList")).getLocal();
			grDispute_ = local.getRow(3);
			hit = new boolean[grDispute_.count()];
		}

		// The rows are added before onOpen sorts the list, so list index i equals drCard index i
		// here for setColor.
		for (i = 0; i < count; i++) {
			// save copy
			dr1 = drCard.getRow(i);
			drCardSave_.addRow(dr1.getRow(FLD_EXPREF));
			s = dr1.getText(FLD_STATUS);
			Color c = null;
			// Only rows without a status pick up DISPUTE from the stored dispute list.
			if(s.length() == 0 && grDispute_ != null && grDispute_.count() > 0)
			{
				int k = findText(grDispute_, dr1.getRow(FLD_EXPREF).getText(15));
				if(k != -1)
				{
					s = DISPUTE;
					dr1.setText(FLD_STATUS, DISPUTE);
					hit[k] = true;
				}
			}
			lst1.add(formatLine(dr1), dr1);
			if (s.length() > 0)
			{
				if (s.equals(APPLIED))
					c = COLOR_APPLIED;
				else if (s.equals(DELETED))
					c = COLOR_REMOVED;
				else if (s.equals(DISPUTE))
					c = COLOR_DISPUTE;
			}
			if (c != null)
				lst1.setColor(i, null, c);
		}
		
		// drop stored disputes that no longer match a card row
		if(grDispute_ != null)
		{
			count = grDispute_.count();
			// Walks backwards so that deleting an entry does not shift entries not yet visited.
			// The profile file is saved only when something was dropped.
			for(i = count - 1; i >= 0; i--)
				if(!hit[i])
					grDispute_.delete(i);
			if(count != grDispute_.count())
				local.saveFile("local.pro", true);
		}

		// putup the footer and the expense panel
		
		yOffset = lst1.y + lst1.cy;

		xOffset = 5;
		// The child panel is placed at the bottom of the panel, below the list area.
		int rrr = getOrigCY() - child_.getCalcCY();
		insert(xOffset, rrr, getOrigCX() - 10, child_.getCalcCY(), child_, 0);
	}

	public void popItemize(GRow gr) {
	}

	public boolean updated() {
		return true;
	}

	/**
	 * Clears the selection and lastLoaded_ so that nothing stays loaded, then sorts by column 1
	 * (date) ascending. The overdue picture and text show, with a beep, only when getCardData
	 * flagged an overdue row.
	 */
	public boolean onOpen() {
		lastLoaded_ = -1;
		lst1.selectNone();
		resizeSpread();
		applySel_ = false;

		showPanel(child_, true);
		child_.setForeign(true);
		child_.setVis(true);
		lst1.sort(1, true);
		lst1.setVisible(true);
		setChildVis();
		setStats();
		
		boolean b = fOver_;
		fOverPic_.setVisible(b);
		fOverTxt_.setVisible(b);
		fApplyBut_.setEnabled(appSelect_);
		if (b)
			beep();

		Tea.setStatus(G.vars.getText("INST_CARD"));
		return true;
	}

	/**
	 * Returns the selected indices whose rows are open. For example, selection {2,5,7} with row 5
	 * APPLIED gives {2,7}.
	 */
	private int[] getSelected()
	{
		int[] cc = lst1.getSelectedIndices();
		int[] oo = new int[cc.length];
		int c = 0;
		int k = 0;
		for(int i = 0; i < cc.length; i++)
		{
			GRow gr = (GRow) lst1.getObject(cc[i]);
			if (isStatusBlank(gr))
				oo[k++] = cc[i];
		}
		
		int[] v = new int[k];
		System.arraycopy(oo, 0, v, 0, k);
		return v;
	}

	/**
	 * The child panel is visible when exactly one open row is selected, or when the selection is
	 * nonempty but holds no open rows. Two open rows selected hide it. The selection label is sel_
	 * with its '&' placeholder filled from the open count.
	 */
	private void setChildVis() {
		int c = getSelected().length;
		int[] sel = lst1.getSelectedIndices();
		int cc = 0;
		for(int i = 0; i < sel.length; i++)
			if(isStatusBlank((GRow) lst1.getObject(sel[i])))
				cc++;
		 
		child_.setVisible(cc == 1 || (cc == 0 && sel.length > 0));

		fSelected_.setText(GUtil.parseText(sel_, new String[]{f(c)}, '&'));
		if (fDispute_ != null) {
			String s;
			try
			{
				// With no selection, getSelectedObject yields no row and the exception path falls
				// back to the dispute label.
				s = !((GRow) lst1.getSelectedObject()).getText(FLD_STATUS).equals(DISPUTE) ? NLSDISPUTE : NLSUNDISPUTE;
			}
			catch (Exception e)
			{
				s = NLSDISPUTE;
			}
			fDispute_.setText(s);
		}
	}

	/**
	 * Counts APPLIED rows only for lists of at most 500. With 501 rows, applied_ stays 0 and the
	 * label is left unchanged.
	 */
	private void setStats() {
		int count = lst1.count();
		boolean rc = count <= 500;
		applied_ = 0;
		if (!rc) // too many for stats!
			{
			return;
		} else {
			for (int i = 0; i < count; i++) {
				GRow gr = (GRow) lst1.getObject(i);
				String code = gr.getText(FLD_STATUS);
				if (code.equals(APPLIED))
					applied_++;
			}
		}
		fApply_.setText(applied_ + " " + NLSAPPLIED);
	}

	/**
	 * Closing is refused when the pending edit is offered, accepted and fails to apply.
	 */
	public boolean onClose(Object o1) {
		if (!checkApply())
			return false;
		saveData_ = null;
		// reset
		lastLoaded_ = -1;
		return true;
	}

	/**
	 * Runs only when a row is loaded and snapshotted, the expense differs from the snapshot and
	 * the enter button reads Apply. A nonzero amount (field 3) triggers a yes/no prompt. On yes,
	 * the row is applied through child_.onChange(11000, "CARD"). On failure, the loaded row is
	 * reselected with ignore_ set so that the reselection loads nothing.
	 */
	private boolean checkApply() {
		// does current expense qualify to apply?
		boolean rc = true;
		if (lastLoaded_ != -1 && saveData_ != null) {
			GRow ex = child_.drExp;
			if(!(ex.isEqual(saveData_)) && child_.fEnter.getText().equals(NLSAPPLY))
			{
				double num = ex.getNumber(3);
				String[] se;
				if (num != 0) {
					se =
						new String[]{ex.getText(1),
							G.format(num)};
					yesNoBox(G.gs("AC1"), G.gss("DYW", se), 211);
					if (fYes_) {
						rc =
							child_.onChange(
								11000,
								"CARD",
								null,
								null);
						if (!rc) {
							ignore_ = true;
							lst1.select(lastLoaded_);
						}
					}
				}
			}
		}
		return rc;
	}

	public boolean onChange(int msg, Object o1, Object o2, Object o3) {
		int r;
		String s;
		switch (msg) {
			case 200 : // changed selection
				applySel_ = false;
				GRow card;
				GRow temp = null;
				if (ignore_) {
					ignore_ = false;
					break;
				}
				if (child_ == null)
					break;
				// o3 is the selected card row and o1 its list index as an Integer, possibly -1.
				if (o3 != null) {
					card = (GRow) o3;
					expData = card.getRow(FLD_EXPREF);
					r = ((Integer) o1).intValue();
					// if the user removed it, find the original and set it to the table and the display row
					if(child_.wasRemoved_)
					{
						// After a removal, puts the saved original expense for this key back into
						// the drCard row and uses it. Setting m and n to -1 ends both loops.
						String key = expData.getText(15);
						for(int m = drCardSave_.count() - 1; m >= 0; m--)
						{
							GRow grTemp = drCardSave_.getRow(m);
							if(grTemp.getText(15).equals(key))
							{
								for(int n = drCard.count() - 1; n >= 0; n--)
								{
									GRow grTempa = drCard.getRow(n).getRow(FLD_EXPREF);
									if(grTempa.getText(15).equals(key))
									{
										card = drCard.getRow(n);
										card.setRow(FLD_EXPREF, grTemp);
										expData = grTemp;
										if(r != -1)
											lastLoaded_ = -1;
										m = -1;
										n = -1;
									}
								}
							}
						}
					}
					// Runs before lastLoaded_ changes, so pending edits of the previously loaded
					// row are offered first.
					if (!checkApply())
						break;
					if (r != -1)
						lastLoaded_ = r;
					transferCardToExpense(card, expData);
					child_.setCellData(expData, null, null, 0, true);
					child_.setItemizeButton();
					child_.setUSAmount();
					if (isStatusBlank(card))
						child_.calcVat();
					setChild(expData);
					// The snapshot is taken after setCellData and the amount and VAT
					// recalculations, so only later user edits count as changes.
					saveData_ = (GRow) child_.drExp.copy();
					// set the button text depending on if applied
					setButtons(card, lastLoaded_);
					setChildVis();
				}
				break;
			case 205 : // delete key
				// Message 205 from the delete key: deletes through the child panel only when it
				// allows deleting the current expense.
				if (child_.canDelete(child_.drExp))
					child_.onChange(23000);
				break;
			case 211 :
				// Message 211 carries the yes/no answer for checkApply.
				fYes_ = GPanel.getText(o1).equals(YES);
				break;
			case 750 :
				// Toggles a dispute. A disputed row loses its key and status. Otherwise the
				// dispute panel is popped with the row, and on OK the key is recorded. grDispute_
				// exists here because the button is only added when DISPUTE is set.
				GPanel p = G.createObject(dispute_);
				GRow gr = (GRow) lst1.getSelectedObject();
				if (gr == null)
					break;
				int ix = lst1.getSelectedIndex();
				if(gr.getText(FLD_STATUS).equals(DISPUTE))
				{
					int kd = findText(grDispute_, gr.getRow(FLD_EXPREF).getText(15));
					if (kd != -1)
						grDispute_.delete(kd);
					gr.clear(FLD_STATUS);
					lst1.setColor(ix, null, null);
					lst1.replace(ix, formatLine(gr), gr);
					setChildVis();
					setButtons(gr, ix);
				}
				else
				{
					p.onChange(1000, gr, null, null);
					pop(p);
					if (getClose().equals(OK))
					{
						String s1 = gr.getRow(FLD_EXPREF).getText(15); 
						int k = findText(grDispute_, s1);
						// Writing at index count appends, while an existing index is overwritten,
						// so a key is stored once.
						grDispute_.setText(k == -1 ? grDispute_.count() : k, s1);
						gr.setText(FLD_STATUS, DISPUTE);
						lst1.setColor(ix, null, COLOR_DISPUTE);
						lst1.replace(ix, formatLine(gr), gr);
						setChildVis();
						setButtons(gr, ix);
					}
				}
				break;
			case 800 : // apply selected	
				// Applies each open selected row in order. A row not already loaded is loaded into
				// the child first. A failed child_.onChange(40000) stops the loop, leaves that row
				// shown and returns false. A non-null message from addExpenseFromCard skips the
				// row without marking it.
				int[] oo = getSelected();
				if(oo.length == 0)
					break;
				TccExpense exp =
					(TccExpense) G.getObject("exc.tea.TccExpense");
				if (exp == null)
					return false;
				applySel_ = true;
				int k = -1;
				child_.setVisible(true);
				child_.setVis(true);
				for(int j = 0; j < oo.length; j++)
				{
					k = oo[j];
					card = (GRow) lst1.getObject(k);
					if(lastLoaded_ != k)
					{
						temp = card.getRow(FLD_EXPREF);
						transferCardToExpense(card, temp);
						child_.setCellData(temp, null, null, 0, true);
						setButtons(card, k);
					}
					else
						expData = (GRow) child_.drExp.copy();
					
					lastLoaded_ = k;
					// The copy is taken after validation because the child panel may have changed
					// drExp during it.
					boolean bb = child_.onChange(40000);
					expData = (GRow) child_.drExp.copy();
					if(!bb)
					{
						setCursor(child_);
						setChild(expData);
						
						lst1.forceVisible(k);
						resetStats();
						lastLoaded_ = k;
						return false;
					}
					TccBase.exp.get(expData.getText(0));
					s = exp.addExpenseFromCard(expData);
					if (s != null)
						continue;
					card.setRow(FLD_EXPREF, expData);
					card.setText(FLD_STATUS, APPLIED);
					card.setText(FLD_DESCR, expData.getText(1));
					applied_++;
					lst1.setColor(k, null, COLOR_APPLIED);
					lst1.replace(k, formatLine(card), card);
					setButtons(card, k);
					lastLoaded_ = k;
				}
				if (k != -1)
					lastLoaded_ = k;
				resetStats();
				applySel_ = false;
				return true;
			case 801:
				// Message 801 comes from the select-all button, which exists only when POP_SALL is
				// "Y".
				lst1.selectAll();
				fApplyBut_.setEnabled(true);
				setChildVis();
				break;
			case 888 :
				// Message 888 waits one second, then aborts with the text in o1.
				GUtil.sleep(1000L);
				GUtil.abort((String) o1);
				break;
			case 1000:
			{
				// Message 1000 fills the caller's two-element array in o3 with "P" and "Y".
				String[] sa = (String[]) o3;
				sa[0] = "P";
				sa[1] = "Y";
				return true;
			}
			
			case 1800:
			{
				// Message 1800 returns this panel's title text through the array in o1.
				String[] sa = (String[]) o1;
				sa[0] = G.gs("CDA");
				break;
			}
			default :
				break;
		}
		return true;
	}

	public final void addExpense(GRow r, boolean fUpdateParent) {
		addExpense(r, true, fUpdateParent);
	}

	/**
	 * Returns the expense row for the first list row with this key, or null when the key is not
	 * listed.
	 */
	public GRow getExpense(String key) {
		int k = indexOf(key);
		if (k == -1)
			return null;
		return ((GRow) lst1.getObject(k)).getRow(FLD_EXPREF);
	}

	/**
	 * Linear scan comparing field 15 of each row's expense with the key; the first match wins.
	 */
	private int indexOf(String key) {
		int cnt = lst1.count();
		GRow gr = null, gra = null;
		for (int i = 0; i < cnt; i++) {
			gr = (GRow) lst1.getObject(i);
			gra = gr.getRow(FLD_EXPREF);
			if (gra.getText(15).equals(key))
				return i;
		}
		return -1;
	}

	/**
	 * An APPLIED row is first removed without a reset and then applied again. processExp runs with
	 * sel false, so the list selection and child panel are not touched, and the status and colour
	 * are set here.
	 */
	public void applyExpense(String key, GRow gra) {
		// find in card, update, reset status
		int cnt = lst1.count(), i;
		GRow gr;
		i = indexOf(key);
		if (i == -1)
			return;
		gr = (GRow) lst1.getObject(i);
		String status = gr.getText(FLD_STATUS);
		if (status.equals(APPLIED)) // already applied
			{
			removeCard(key, false);
		}

		String code = gra.getText(0);
		TccBase.exp.get(code);

		processExp(gra, true, gr, false);
		
		gr.setText(FLD_STATUS, APPLIED);
		lst1.replace(i, formatLine(gr), gr);
		lst1.setColor(i, null, COLOR_APPLIED);
	}

	protected void removeCard(String key) 
	{
		removeCard(key, true);
	}
	
	/**
	 * Removes the key from the spread tab (only if started), from the TccExpense tab and from the
	 * EXP data. With reset true, it also restores the card row through resetExpense.
	 */
	private void removeCard(String key, boolean reset)
	{
		TccSpread s = 
			(TccSpread) G.createObject("exc.tea.TccSpread");
		if (s.isStarted())
			s.deleteCardKey(key);
		// remove from TccExpense
		TccExpense e =
			(TccExpense) G.getObject("exc.tea.TccExpense");
		e.deleteExpenseFromCard(getExpense(key));

		// find in the expense data and remove
		GRow exp = G.data.getRow("EXP");
		GRow gr = exp.findRow(15, key);
		if (gr != null)
			exp.delete(exp.find(gr));
		if (reset)
			resetExpense(key);
	}
	
	/**
	 * The child's enter button text chooses the action: Apply applies, any other label removes.
	 * The row acted on is the one at lastLoaded_.
	 */
	public boolean addExpense(GRow r, boolean fAddTrans, boolean fUpdateParent) {
		return processExp(r, child_.fEnter.getText().equals(NLSAPPLY), (GRow) lst1.getObject(lastLoaded_), true);
	}

	/**
	 * The apply path adds the expense to the TccExpense tab, shows any error message, marks the
	 * row APPLIED and drops the key from grUnApplied_. The remove path restores the card's
	 * currency, clears itemization and advance data, and restores the first description and code.
	 * It re-adds the key to grUnApplied_ only if the row was applied at load. sel true refreshes
	 * the loaded list line and buttons.
	 */
	private boolean processExp(GRow r, boolean fApply, GRow dr, boolean sel)
	{
		TccExpense exp = (TccExpense) G.getObject("exc.tea.TccExpense");
		if(exp == null)
			return false;
		
		String status = null;
		boolean b = false;
		if (fApply) {
			String s = exp.addExpenseFromCard(r);
			if (s != null) {
				errorBox(s);
				return false;
			}

			dr.setRow(FLD_EXPREF, r);
			dr.setText(FLD_DESCR, r.getText(1));
			status = APPLIED;
			applied_++;
			String pre = r.getText(15);
			int count = grUnApplied_.count();
			for(int k = 0; k < count; k++)
			{
				if(grUnApplied_.getText(k).equals(pre))
				{
					grUnApplied_.delete(k);
					break;
				}
			}
			dr.setText(FLD_STATUS, status);
		} else {
			applySel_ = false;
			// remove
			if (!exp.deleteExpenseFromCard(r))
				return false;
			// restore original card data
			r.setText(25, dr.getText(FLD_CURCODE));
			r.setText(26, dr.getText(FLD_CURRENCY));
			// With flag C, item rows are kept but their fields 0 and 1 are cleared; otherwise the
			// item list is dropped.
			if (TccExpense.hasFlag(r, 'C')) {
				GRow gr = r.getRow(46);
				int k = gr.count() - 1;
				while (k >= 0) {
					GRow gra = gr.getRow(k);
					gra.clear(0);
					gra.clear(1);
					k--;
				}
			} else
				r.setRow(46, null);
			r.setRow(44, null);
			resetAdvance(r, false);
			if (sel) {
				child_.drExp.load(r);
				child_.setItemizeButton();
			}
			dr.setRow(FLD_EXPREF, r);

			String s = dr.getText(FLD_SVDESCR);
			if (!s.equals(dr.getText(FLD_DESCR))) {
				dr.setText(FLD_DESCR, s);
				r.setText(0, dr.getText(FLD_CODE));
				r.setText(1, s);
				exp.resetExpenseItems(r, TccBase.exp.get(r.getText(0)));
			}
			b = true;
			status = "";
			applied_--;
			String pre = r.getText(15);
			int count = grApplied_.size();
			for(int k = 0; k < count; k++)
				if(((String)(grApplied_.elementAt(k))).equals(pre))
				{
					grUnApplied_.addText(pre);
					break;
				}
			clearStatus(dr);
		}

		((TeaStart) getGPanel()).enableAfter(
			"exc.tea.TccSpread",
			false);
		resetStats();
		if(sel)
		{
			child_.fCtry.setProtect(!dr.isBlank(FLD_CURRENCY));
			lst1.replace(lastLoaded_, formatLine(dr), dr);
			setButtons(dr, lastLoaded_);
			setChildVis();
			if (b) 
			{
				int i = lastLoaded_;
				lastLoaded_ = -1;
				// Clearing lastLoaded_ makes checkApply skip its prompt when message 200 reloads
				// the row restored by the removal.
				onChange(200, new Integer(i), null, dr);
			}
			// Continues a batch apply: after one row applies, message 800 is posted to process the
			// remaining open selected rows.
			if(applySel_ && fApply)
				postMessage(800);
		}
		return true;
	}

	private void resetStats() {
		fApply_.setText(applied_ + " " + NLSAPPLIED);
	}

	/**
	 * Maps the display column to its card field before sorting. With no optional columns, column 2
	 * sorts by FLD_DESCR.
	 */
	public boolean sortList(GVector v, int index, boolean fAsc) {
		index = FLDS_[index];
		if (index == -1)
			return false;
		GUtil.sortList(v, fAsc, index);
		return true;
	}

	public void positionRow(String code, boolean fEmptyOnly) {
	}

	public void positionCol(double date) {
	}

	public void deleteCardKey(String key) {
	}

	/**
	 * The child's delete button label chooses DELETED or blank. Undeleting reloads the row through
	 * message 200 with lastLoaded_ cleared.
	 */
	public void deleteExpense() {
		GRow dr = (GRow) lst1.getObject(lastLoaded_);
		boolean fDelete = child_.fDelete.getText().equals(GPanel.DELETE);

		dr.setText(FLD_STATUS, fDelete ? DELETED : "");
		if (fDelete)
			saveData_ = null;
		lst1.replace(formatLine(dr), dr);
		setButtons(dr, lastLoaded_);
		if (!fDelete)
			{
			lastLoaded_ = -1;
			onChange(200, new Integer(lst1.getSelectedIndex()), null, dr);
		}
	}

	/**
	 * Reports whether the selected row is still open.
	 */
	public boolean saveOnDone() {
		GRow dr = (GRow) lst1.getSelectedObject();
		return isStatusBlank(dr);
	}

	public void resetExpense(String key) {
		resetExpense(key, false);
	}

	/**
	 * Before the tab has started, lst1 is null and the stored ZCard rows are reset directly.
	 * Otherwise each matching list row gets its status, description and advance reset, and
	 * applied_ goes down by one.
	 */
	public void resetExpense(String key, boolean expTab) {
		int count;
	
		// no list: reset the stored card rows directly
		if(lst1 == null)
		{
			GRow zCard = TccBase.getZCard(), zr, dr;
			int i = 0;
			for(count = zCard.count(); i < count; i++)
			{
				zr = zCard.getRow(i);
				dr = zr.getRow(FLD_EXPREF);
				if (!dr.getText(15).equals(key))
					continue;
				grUnApplied_.addText(key);
				
				dr.setText(25, zr.getText(FLD_CURCODE));
				dr.setText(26, zr.getText(FLD_CURRENCY));
				dr.setRow(46, null);
				String s = zr.getText(FLD_SVDESCR);
				if (!s.equals(zr.getText(FLD_DESCR))) {
					zr.setText(FLD_DESCR, s);
					dr.setText(0, zr.getText(FLD_CODE));
					dr.setText(1, s);
				}
				clearStatus(zr);
				break;
			}

			return;
		}
		
		count = lst1.count();
		for (int i = 0; i < count; i++) {
			GRow dr1 = (GRow) lst1.getObject(i);
			GRow dr2 = dr1.getRow(FLD_EXPREF);
			if (dr2.getText(15).equals(key)) {
				clearStatus(dr1);
				String s = dr1.getText(FLD_SVDESCR);
				dr1.setText(FLD_DESCR, s);
				dr2.setText(0, dr1.getText(FLD_CODE));
				dr2.setText(1, s);
				resetAdvance(dr1, true);
				applied_--;
				resetStats();
				lastLoaded_ = -1;
				child_.wasRemoved_ = true;
				// wasRemoved_ is true only around this select, so the restore path in message 200
				// runs just for this selection.
				lst1.select(i);
				child_.wasRemoved_ = false;
				lst1.replace(formatLine(dr1), dr1);
				setButtons(dr1, i);
			}
		}
		// When expTab is set, GUtil.isCreating() holds and GUtil.getWho() is not 4, a key that was
		// applied at load goes back into grUnApplied_.
		if(expTab && GUtil.isCreating() && GUtil.getWho() != 4)
		{
			count = grApplied_.size();
			for(int k = 0; k < count; k++)
			{
				if(((String)(grApplied_.elementAt(k))).equals(key))
				{
					grUnApplied_.addText(key);
					break;
				}
			}
		}

	}

	/**
	 * Sets the child's button texts and enable states and the row colour from the status. APPLIED
	 * offers Remove and disables itemize, delete and dispute. DELETED offers undelete only.
	 * DISPUTE leaves only the dispute button enabled.
	 */
	private void setButtons(GRow dr, int index)
	{
		String s = dr.getText(FLD_STATUS), txtEnter = null, txtDelete = null;
		boolean enaEnter = true, enaItemize = true, enaDelete = true, enaDispute = true;

		appSelect_ = getSelected().length > 0;
		Color backcolor = null;
		if (s.equals(APPLIED))
		{
			txtEnter = NLSREMOVE;
			txtDelete = NLSDELETE;
			enaEnter = true;
			enaItemize = false;
			enaDelete = false;
			enaDispute = false;
			backcolor = COLOR_APPLIED;
		}
		else if (s.equals(DELETED))
		{
			txtEnter = NLSAPPLY;
			txtDelete = NLSUNDELETE;
			enaEnter = false;
			enaItemize = false;
			enaDelete = true;
			enaDispute = false;
			backcolor = COLOR_REMOVED;
		}
		else if(s.equals(DISPUTE))
		{
			backcolor = COLOR_DISPUTE;
			txtEnter = NLSAPPLY;
			txtDelete = NLSDELETE;
			enaEnter = false;
			enaItemize = false;
			enaDelete = false;
			enaDispute = true;
			appSelect_ = false;
		}
		else
		{
			txtEnter = NLSAPPLY;
			txtDelete = NLSDELETE;
			enaEnter = true;
			enaItemize = true;
			enaDelete = true;
			enaDispute = true;
		}

		if (fDispute_ != null) {
			fDispute_.setEnabled(enaDispute);
		}
		fApplyBut_.setEnabled(appSelect_);
		child_.fEnter.setText(txtEnter);
		child_.fEnter.setEnabled(enaEnter);
		child_.fAdd.setEnabled(enaItemize);
		child_.fDelete.setEnabled(enaDelete && child_.canDelete(dr.getRow(FLD_EXPREF)));
		child_.fDelete.setText(txtDelete);
		lst1.setColor(index, null, backcolor);
	}

	/**
	 * Builds the cells in FLDS_ order. The amount is formatted with the row's currency code, or
	 * with pcur_ when that is blank.
	 */
	private String[] formatLine(GRow dr) {
		String[] sa = new String[FLDS_.length];
		int i = 0;
		sa[i++] = convertStatus(dr.getText(FLD_STATUS));
		sa[i++] = WCDate.getMDY(dr.getDate(FLD_DATE));
		if (over_ != 0)
			sa[i++] = dr.getText(FLD_OVER);
		sa[i++] = dr.getText(FLD_DESCR);
		sa[i++] = dr.getText(FLD_VENDOR);
		if (showCard_ > 0) {
			sa[i++] = dr.getText(FLD_CARD);
			if (showCard_ > 1)
				sa[i++] = dr.getText(FLD_CCIMG);
		}
		double d = dr.getNumber(FLD_AMTEXP);
		String s = dr.getText(FLD_CURCODE);
		if(s.length() == 0)
			s = pcur_;
		sa[i] = G.formatC(d, s, false);
		return sa;
	}

	private String convertStatus(String s) {
		if (s.equals(APPLIED))
			s = NLSAPPLIED;
		else if (s.equals(DELETED))
			s = NLSDELETED;
		else if (s.equals(DISPUTE))
			s = NLSDISPUTE;
		return s;
	}

	/**
	 * An applied row keeps the expense's own code and description. Otherwise TccBase.exp.getCard
	 * may rewrite sa from child_.ExpSelect, and its result decides whether a type is chosen. Entry
	 * is allowed only when a type is chosen and the row is open.
	 */
	private void transferCardToExpense(GRow card, GRow exp) {
		if (card == null)
			return;
		String[] sa = new String[5];
		card.getRow(FLD_EXPREF);
		// from card table to the expense record
		sa[0] = card.getText(FLD_CODE);
		sa[1] = card.getText(FLD_DESCR);
		sa[2] = exp.getText(0);
		sa[3] = exp.getText(1);
		sa[4] = card.getText(FLD_SVDESCR);
		boolean b = false;
		if (card.getText(FLD_STATUS).equals(APPLIED)) {
			b = true;
			sa[0] = sa[2];
			sa[1] = sa[3];
		} else
			b = TccBase.exp.getCard(sa, child_.ExpSelect);

		 exp.setText(0, sa[0]);

		exp.setText(1, sa[1]);
		 // test against the status column of the card row
		 boolean c = b && isStatusBlank(card);

		child_.allowExpenseEntry(c);

		if (c)
			child_.fReim.setProtect(false);

		if (b) {
			child_.loadExpenses(true);
		}

	} 

	/**
	 * True when any stored card row still has status REAPPLY.
	 */
	protected static boolean checkReapply() {
		GRow zCard = TccBase.getZCard();
		int zcount = zCard.count();
		for (int i = 0; i < zcount; i++) {
			if (zCard.getRow(i).getText(FLD_STATUS).equals(REAPPLY))
				return true;
		}
		return false;
	}

	/**
	 * Puts the new expense into the stored card row with the same key. If the tab has started, it
	 * refreshes the list line holding that same row object and reloads it when it is the loaded
	 * one.
	 */
	protected void replaceItem(GRow gr) {
		GRow gra, grZ = TccBase.getZCard(), originalGrExpRow;
		String pre = gr.getText(15);
		int count = grZ.count();
		for(int i = 0; i < count; i++) {
			gra = grZ.getRow(i);
			originalGrExpRow = gra.getRow(FLD_EXPREF);
			if (originalGrExpRow.getText(15).equals(pre)) {
				gra.setRow(FLD_EXPREF, gr);					
				// if tab is created
				if (isStarted()) {
					int counta = lst1.count();
					for(int k = 0; k < counta; k++) {
						if (lst1.getObject(k) == gra) {
							lst1.replace(k, formatLine(gra), gra);
							if (k == lastLoaded_) {
								lastLoaded_ = -1;
								onChange(200, new Integer(k), null, gra);
							}
							break;
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Builds the card rows in two passes. The first pass keeps stored rows, and the second builds
	 * rows for prefill items not yet stored. The merged result is saved back as the ZCard so that
	 * later calls see it.
	 */
	protected GRow getCardData() 
	{
		GRow air = G.getList("AIR");
		GRow car = G.getList("CAR");
		GRow htl = G.getList("HTL");
		
		int m, i, r;
		GRow grMain = new GRow(), gr, drCard, grx, grReim, grPay,
			grFare, grCar, grS, expItm, zr, res, gra, dr, dra;
		GRow grZ = TccBase.getZCard();
		int zcount = grZ.count();
		// get data from prefill
		drCard = (GRow) (TccBase.getPrefill(TccBase.PREFILL)).copy();
		r = drCard.count();
		String key, s;
		TccExp te;
		GExr gexr;
		GRow exrMCC;
		
		String usText = null, usCode = null, pre = null;

		grApplied_ = new GVector();
		TccExpense exp =
			(TccExpense) G.getObject("exc.tea.TccExpense");
		String descr = null;
		for (i = 0; i < zcount; i++) {
			zr = grZ.getRow(i);
			res = zr.getRow(FLD_EXPREF);
			pre = res.getText(15);
			s = zr.getText(FLD_STATUS);
			boolean found = false;
			// Clearing field 15 in the prefill copy marks the item as consumed, so the second pass
			// skips it.
			for (m = 0; m < r; m++) {
				dra = drCard.getRow(m);
				boolean b = dra.getText(15).equals(pre);
				if (b) {
					dra.clear(15);
					found = true;
					break;
				}
			}
			// APPLIED and REAPPLY rows are kept even without a matching prefill item, and their
			// expense is added to the EXP data when it is not there yet.
			if (s.equals(APPLIED)) {
				grApplied_.addElement(pre);
				if(!isApplied(pre))
					exp.addExpenseFromCard(
						zr.getRow(FLD_EXPREF));
			} else if (s.equals(REAPPLY)) {
				zr.setText(FLD_STATUS, APPLIED);
				if(!isApplied(pre))
					exp.addExpenseFromCard(
						zr.getRow(FLD_EXPREF));
			} else if (!found)
				continue; // never in
			key = res.getText(0);

			te = TccBase.exp.get(key);
			if (te != null) {
				descr = te.text_;
				res.setText(1, descr);
				zr.setText(FLD_DESCR, descr);
			}
			grMain.addRow(zr);
		}
		
		s = null;
		double today = G.today();

		grReim = G.getList("SYS_REIM");
		grPay = G.getList("SYS_NPAY");
		int grPaycount = grPay.count();
		grFare = G.getList("SEAT");
		int grFarecount = grFare.count();
		grCar = G.getList("CCLASS");
		int grCarcount = grCar.count();
		String pop = null;

		// list of known expense codes, used to filter which card items are popped
		StringBuffer expsb = new StringBuffer(100);
		int expcount = TccBase.exp.count();
		// Builds "/A/B/" from the known codes so that indexOf("/" + code + "/") matches whole
		// codes only; with codes AIR and HTL, "AI" finds nothing.
		expsb.append('/');
		for(int j = 0; j < expcount; j++)
		{
			te = TccBase.exp.get(j);
			if(te != null)
			{
				expsb.append(te.code_);
				expsb.append('/');
			}
		}
		String exps = new String(expsb);
		
		String popmap = G.vars.getText("POPMAP");
		String[] popmaptemp, poptemp, popmapfrom = null, popmapto = null;
		boolean gotpm = popmap.length() > 0;
		if(gotpm)
		{
			// POPMAP entries are separated by '~' and each is "from^to". "AAA^BBB~CCC^DDD" gives
			// from {AAA, CCC} and to {BBB, DDD}.
			popmaptemp = GUtil.getTokens(popmap, '~');
			int len = popmaptemp.length; 
			popmapfrom = new String[len];
			popmapto = new String[len];
			for(i = 0, m = 0; i < len; i++)
			{
				poptemp = GUtil.getTokens(popmaptemp[i], '^');
				if(poptemp.length >= 2)
				{
					popmapfrom[m] = poptemp[0];
					popmapto[m] = poptemp[1];
					m++;
				}
			}
		}

		double[] dd = new double[2];
		double usRate = 0;
		int dech;
		// A POP_CUR value of "I" selects the ISO form of the primary currency code.
		boolean fIso = G.vars.getText("POP_CUR").equals("I");
		
		GExr pcur = G.exr.getPCurrency();
		usText = pcur.getText();
		usCode = pcur_ = pcur.getCode(fIso);
		usRate = pcur.getRate();
		dech = G.exr.dec();

		String ctyName = "";
		boolean pair = TccRule.hasRuleName("VENDORCUR", "AIR");
		boolean phtl = TccRule.hasRuleName("VENDORCUR", "HTL");
		boolean pcar = TccRule.hasRuleName("VENDORCAR");

		for (i = 0; i < r; i++) {
			gr = drCard.getRow(i);
			if (gr.isBlank(15))
				continue;
			key = gr.getText(0);
			int decs = -1;
			descr = gr.getText(1);
			// Translate key
			if(gotpm)
			{
				// With a map, a CRD suffix is cut to the first three characters. Every matching
				// entry is applied in turn, so entries A^B then B^C turn A into C.
				if(key.endsWith("CRD"))
					key = key.substring(0, 3);
				for(m = 0; m < popmapfrom.length; m++)
				{
					if(popmapfrom[m].equals(key))
					{
						key = popmapto[m];
						gr.setText(0, key);
					}
				}
			}
			te = TccBase.exp.get(key);
			// A CRD key that is unknown or not visible falls back to its first three characters
			// when that gives a known type.
			if ((te == null || !te.vis_)
				&& key.endsWith("CRD")) {
				key = key.substring(0, 3);
				te = TccBase.exp.get(key);
				if (te != null)
					gr.setText(0, key);
			}
			pop = G.vars.getText("POP" + key);
			//see if the user wants this expense type popped through
			if(!(pop.length() <= 0))
			{
				// POP<key> lists codes separated by '/'. The row is skipped unless one listed code
				// is a known expense code, and an empty variable means no filter.
				String[] pops = GUtil.getTokens(pop, '/');
				for(m = 0; m < pops.length; m++)
					if(pops[m].length() > 0)
						if(exps.indexOf("/" + pops[m] + "/") != -1)
							break;
				if(m == pops.length)
				continue;
			}

			boolean ok = true;
			if (te != null) {
				// skip negative amounts the expense type doesn't allow
				if (gr.getNumber(4) < 0.0 && !te.getNegative('C'))
					continue;
				descr = te.text_;
				ok = true;
			} else
				ok = false;

			// A key without a type is kept only if it is in spec_ and its POP variable is
			// nonblank.
			if (te == null) {
				ok = false;
				for (m = 0; m < spec_.length; m++) {
					if (spec_[m][0].equals(key)) {
						if (pop.length() > 0) {
							descr = spec_[m][1];
							ok = true;
						} else
							ok = false;
						break;
					}
				}
			}

			if (ok) {
				GField f = gr.field(19);
				// A date-typed field 19 replaces the card date only when it is not after today,
				// and is then removed.
				if (f != null && f.getType() == 3)
				{
					double d = ((GXDDate) f).getDate();
					if(d <= today)
						gr.setDate(FLD_DATE, d);
					gr.setRow(19, null);
				}
				if (TccBase.isAdvance(key))
				{
					// Advance rows get a special description when field 47 is "Y", and field 33 is
					// cleared.
					if(gr.getText(47).equals("Y"))
					{
						descr = G.gs("EA29");
					}
					gr.clear(33);
				}
				gr.setText(1, descr);
				// Field 20 gets the text of the matching payment type; the CARD type uses the card
				// description from field 83 instead.
				s = gr.getText(21);
				for (m = 0; m < grPaycount; m++) 
				{
					grx = grPay.getRow(m);
					if (!grx.getText(0).equals(s))
						continue;
					if (s.equals("CARD"))
						s = FeProfile.getCardDesc(gr.getText(83), false);
					else
						s = grx.getText(1);
					gr.setText(20, s);
					break;
				}
				
				// The reimbursement text comes from the type, or from the first SYS_REIM row when
				// there is no type. Field 13 gets its code.
				if (te != null)
					s = te.redef_;
				else
					s = grReim.getRow(0).getText(1);
				gr.setText(12, s);
				
				gr.setText(13, grReim.findRow(1, s).getText(0));

				// The first character of field 65 is matched against the first character of each
				// car class code; field 65 gets the class text and field 67 the code.
				if (key.equals("CAR")) {
					s = gr.getText(65);
					if (s.length() > 0) {
						char c = s.charAt(0);
						for (m = 0; m < grCarcount; m++) {
							gra = grCar.getRow(m);
							if (c
								== (gra.getText(0))
									.charAt(0)) {
								gr.setText(
									65,
									gra.getText(1));
								gr.setText(
									67,
									gra.getText(0));
								break;
							}
						}
					}
				}
				// When field 23 is blank, the vendor code is looked up from the vendor text. An
				// unmatched vendor gets a "* " prefix when the VENDORCUR or VENDORCAR rule
				// applies.
				if ("/CAR/AIR/HTL/".indexOf(key) != -1
					&& gr.isBlank(23)) {
					// look up the vendor code
					grS = null;

					s = gr.getText(22);

					boolean pven = false;

					if (key.equals("AIR"))
					{
						grS = air;
						pven = pair;
					}
					else if (key.equals("CAR"))
					{
						grS = car;
						pven = pcar;
					}
					else if (key.equals("HTL"))
					{
						grS = htl;
						pven = phtl;
					}
					String h = getVendorCode(key, grS, s);
					if (h != null)
						gr.setText(23, h);
					else if (pven)
					{
						gr.setText(22, "* " + s);
					}
				}
				if (key.equals("AIR")) {
					// change class code to text
					s = gr.getText(67);
					if (s.length() > 0) {
						gr.setText(
							67,
							G.getListText("SEAT", s));
						gr.setText(69, s);
					}
					s = gr.getText(66);
					// A 13-character field 66 is padded with "0" on both sides to 15 characters.
					if (s.length() == 13)
						gr.setText(
							66,
							"0" + s + "0");
				}

				String curc = gr.getText(25);

				// Three currency code values are replaced by others before any of the currency
				// lookups below.
				if(curc.equals("280"))
				{
					gr.setText(25, curc = "276");
				}
				
				if(curc.equals("810"))
				{
					gr.setText(25, curc = "643");
				}
				
				if(curc.equals("975"))
				{
					gr.setText(25, curc = "100");
				}
					
				ctyName = "";

				// A country invalid for the currency is dropped. With several countries for the
				// currency, the row's country is matched, or CTYID when the row has none. With one
				// country, it is used. With none, the field is cleared.
				String cty = gr.getText(32).trim();
				if(cty.length() > 0)
					if(!G.exr.curValid(cty, curc))
						cty = "";
				exrMCC = G.exr.getMCC(curc);
				int counte;
				if (exrMCC.count() > 1) {
					GExr exrEuro;
					G.exr.getContents();
					String ctyISO1 = G.vars.getText("CTYID");
					String ctyISO2 = "";
					String curISO1 = G.vars.getText("PCUR");
					String curISO2 = "";
					String curTxt = "";
					counte = exrMCC.count();
					for (int e = 0; e < counte; e++) {
						exrEuro = (GExr) exrMCC.getObject(e);
						ctyISO2 = exrEuro.getCountryISO();
						curISO2 = exrEuro.getCode(true);
						// does this encompass the selected country?
						if(cty.length() > 0)
						{
							if (cty.equals(ctyISO2)) {
								curTxt = exrEuro.getText();
								ctyName = exrEuro.getCountry();
								break;
							}
						}
						else if (ctyISO1.equals(ctyISO2)) {
							curTxt = exrEuro.getText();
							ctyName = exrEuro.getCountry();
							break;
						}
					}
					gr.setText(26, curTxt);
					if(curTxt.length() > 0)
						gr.setText(32, ctyISO2);
				} else if(exrMCC.count() == 1) {
					gr.setText(32, cty);
					gr.setText(26, ((GExr)exrMCC.getObject(0)).getText());
					ctyName = ((GExr)exrMCC.getObject(0)).getCountry();
				}
				else
					gr.setText(32, "");
				
				// For a country other than the primary currency's, the country name is put before
				// a nonblank field 30.
				cty = gr.getText(32).trim();
				if(cty.length() > 0)
					if(!(cty.equals(pcur.getCountryISO())))
					{
						String l = gr.getText(30).trim();
						if(l.length() > 0)
							gr.setText(30, ctyName + "," + gr.getText(30)); 
					}	

				// An unknown currency is shown as unknown with its code. A known one rounds field
				// 3 to its decimals, and its low/high rates divided by the primary rate go into
				// fields 28 and 29, each rounded to 6 places.
				gexr = (GExr) G.exr.get(curc);
				if (gexr == null) {
					gr.setText(25, curc);
					gr.setText(
						26,
						G.gs_("UNK")
							+ " ("
							+ curc
							+ ")");
				} else {
					dd = gexr.getLowHigh(dd);
					decs = gexr.getDecimal();
					round2Dec(gr, 3, decs);
					gr.setNumber(28, GUtil.round(dd[0] / usRate, 6));
					gr.setNumber(
						29,
						GUtil.round(dd[1] / usRate, 6));
				}
				// Field 4 is rounded to the exchange table's decimal count whatever the row
				// currency.
				round2Dec(gr, 4, dech);

				res = new GRow();
				res.setText(FLD_STATUS, "");
				res.setText(FLD_CODE, key);
				res.setText(FLD_DESCR, descr);
				res.setText(FLD_SVDESCR, descr);
				res.setDate(FLD_DATE, gr.getDate(2));
				// Flags the row overdue when field 107 is set and more than over_ days old: with
				// over_ 30 and an age of 45 days, the row is flagged and fOver_ is set.
				if (over_ != -1 && over_ != 0) {
					double d = gr.getDate(107);
					if (d > 0) {
						if (today - d > over_) {
							res.setText(FLD_OVER, "0");
							fOver_ = true;
						}
					}
				}
				// The card image index comes from the first three characters of the key; no match
				// leaves it blank.
				if (cardcount_ > 0)
				{
					int k1 = TccBase.cardIndex((gr.getText(15)).substring(0, 3));
					s = "";
					if(k1 != -1)
						s+=k1;
					res.setText(FLD_CCIMG, "" + s);
				}
				res.setText(FLD_VENDOR, gr.getText(22));
				res.setNumber(FLD_AMTEXP, gr.getNumber(3));
				res.setText(FLD_CURCODE, gr.getText(25));
				res.setText(FLD_CURRENCY, gr.getText(26));
				// Keeps the last FeList.getCardDigits() characters of field 83; a shorter value
				// throws and the field stays blank.
				if (showCard_ > 0)
					try
					{
						res.setText(FLD_CARD,
							(gr.getText(83)).substring(gr.getText(83).length()
							- FeList.getCardDigits()));
					}
					catch (Exception e)
					{
					}

				expItm = gr.getRow(46);
				int countItm = expItm.count();
				// Advance items get their threshold from the item type's E amount and a YES or NO
				// flag from comparing field 4 with it. Every item gets reimbursement and payment
				// data, its type text and ledger, and its amounts rounded.
				for (int x = 0; x < countItm; x++) {
					dr = expItm.getRow(x);
					if(TccBase.isAdvance(gr.getText(0))){
						te = TccBase.exp.get(dr.getText(0));
						double over = te.getAmt('E');
						boolean v = dr.getNumber(4) >= over;
						dr.setNumber(14, over);
						dr.setText(16, v ? GPanel.YES : GPanel.NO);
						dr.setText(17, GUtil.YES);
						dr.setText(65, G.gs("ADV"));
						gr.setText(16, GUtil.YES);
						gr.setText(17, GUtil.YES);
					}
					s = dr.getText(13);
					if (s.length() == 0)
						s = "REIM";
					dr.setText(12, grReim.findRow(0, s).getText(1));
					dr.setText(13, s);

					dr.setText(20, gr.getText(20));			
					dr.setText(21, gr.getText(21));	
					
					te = TccBase.exp.get(dr.getText(0));
					if(te != null)
					{
						dr.setText(1, te.text_);
						dr.setText(18, te.getLedger());
					}
					if(dr.getText(0).equals("OTX") && dr.getText(65).trim().length() == 0)
						dr.setText(65, G.gs("EA32"));
					if(decs > -1)
						round2Dec(dr, 3, decs);
					round2Dec(dr, 4, dech);
				}

				res.setRow(FLD_EXPREF, gr);
				grMain.addRow(res);
			}
		}

		grMain.setRowType(false, true, false);
		
		TccBase.setZCard(grMain);
		
		return grMain;
	}

	/**
	 * Returns "OTH:" for an empty list. Column 1 is compared when the first field is a date. The
	 * scan runs from the last entry, and the first entry whose text occurs in the vendor text,
	 * ignoring case, gives the tag. For example, "acme" matches "ACME RENTAL".
	 */
	private String getVendorCode(String code, GRow grS, String text) {
		int cnt, i, index;
		String s, s1;
		text = text.toUpperCase();
		cnt = grS.count();
		if(cnt == 0)
			return "OTH:";
		index = ((grS.getRow(0)).field(0)instanceof GXDDate) ? 1 : 0;
		for (i = grS.count() - 1; i >= 0; i--) {
			s = grS.getRow(i).getText(index);
			s1 = s.toUpperCase();
			if (text.indexOf(s1) != -1)
				return G.getListTag(code, s);
		}
		return null;
	}

	/**
	 * Rounds the field to dec places and sets the same decimal count on the field.
	 */
	private void round2Dec(GRow gr, int fld, int dec)
	{
		gr.setNumber(fld, GUtil.round(gr.getNumber(fld), dec));
		gr.number(fld).setDecimal(dec);
	}

	/**
	 * The vendor is locked when filled. The city is locked when it is filled, locProt_ holds and
	 * the currency maps to at most one country, or when the expense is applied.
	 */
	private void setChild(GRow exp) {
		child_.fVen.setProtect(!child_.isVenBlank(exp));
		boolean mcc = !child_.isCityBlank(exp) && TccExpBase.locProt_;
		mcc  &= (G.exr.getMCC(exp.getText(25)).count() <= 1);
		mcc  |= isApplied(exp);
		child_.fCity.setProtect(mcc);
	}

	/**
	 * Writes the balances, texts and items into a copy and swaps the copy into the card row, so
	 * the previous expense row object is not changed.
	 */
	public void setAdvanceBalance(GRow drExp)
	{
		if(lst1 == null)
			return;
		int i, count;
		GRow card, dr;
		count = lst1.count();
		String pre = drExp.getText(15);
		for(i = 0; i < count; i++)
		{
			card = (GRow)lst1.getObject(i);
			dr = card.getRow(FLD_EXPREF);
			if(!pre.equals(dr.getText(15)))
				continue;
			dr = (GRow) dr.copy();
 			dr.setNumber(3, drExp.getNumber(3));
			dr.setNumber(4, drExp.getNumber(4));
		  	dr.setNumber(55, drExp.getNumber(55));
		  	dr.setNumber(56, drExp.getNumber(56));
			dr.setText(65, drExp.getText(65));
			dr.setText(66, drExp.getText(66));
			dr.setRow(46, drExp.getRow(46));
			card.setRow(FLD_EXPREF, dr);
			break;
		}
	}

	public void setBlock(boolean b) {}

	public void setBlock(boolean b, boolean c){}
	
	/**
	 * Finds the list row by key and reports whether it is APPLIED. There is no list before the tab
	 * starts.
	 */
	public boolean isApplied(GRow grExp) {
		
		boolean applied = false;
		// A null list means that we are not part of the spreadsheet
		if(lst1 == null)
			return applied;
		int count = lst1.count();
		String expPFKey = grExp.getText(15);
		GRow gr, gra;
		for (int i = 0; i < count; i++) {
			gr = (GRow) lst1.getObject(i);
			gra = gr.getRow(FLD_EXPREF);
			if (gra.getText(15).equals(expPFKey)) {
				applied = gr.getText(FLD_STATUS).equals(APPLIED);
				break;
			}
		}
		return applied;
	}

	/**
	 * Reports whether an expense with this key exists in the EXP data.
	 */
	private boolean isApplied(String refkey) {
		boolean rc = false;
		GRow grExp = G.data.getRow("EXP"), gra;
		int count = grExp.count(), j;
		String pre;
		for (j = 0; j < count; j++) {
			gra = grExp.getRow(j);
			pre = gra.getText(15);
			if ( pre.length() >= 0 && pre.equals(refkey)) {
				rc = true;
				break;
			}
		}
		return rc;
	}

	/**
	 * Returns the selected row, or null when nothing or a non-row object is selected.
	 */
	public GRow getCurrent() {
		GRow gr = null;
		Object o = lst1.getSelectedObject();
		if(o instanceof GRow)
			gr = (GRow)o;
		return gr;
	}

	/**
	 * Reset advance in expenses
	 */
	private void resetAdvance(GRow card, boolean isCard){
		// Advance rows only: fields 57 and 58 are copied back to 3 and 4, then the balance fields,
		// texts and items are cleared.
		GRow r = isCard ? card.getRow(FLD_EXPREF) : card;
		if(TccBase.isAdvance(r.getText(0))){
			r.setNumber(3, r.getNumber(57));
			r.setNumber(4, r.getNumber(58));
			r.setNumber(55, 0);
			r.setNumber(56, 0);
			r.setNumber(57, 0);
			r.setNumber(58, 0);
			r.setText(65, "");
			r.setText(66, "");
			r.setRow(46, null);
		}
	}

	public void refresh() {}

	/**
	 * Lets callers know a batch apply from message 800 is in progress.
	 */
	public boolean applyingMore()
	{

		return applySel_;
	}

	/**
	 * Returns copies of the card rows with a negative amount.
	 */
	protected GRow getCredits() {
		if(drCard == null)
			drCard = getCardData();
		int i = 0, cnt = drCard.count();
		GRow grOut = new GRow(), gr;
		for(;i < cnt; i++)
		{
			gr = drCard.getRow(i);
			if(gr.getNumber(FLD_AMTEXP) < 0.0)
				grOut.addRow((GRow)(gr.copy()));
		}	
		return grOut;
	}

	/**
	 * Returns the last index whose text equals s, or -1.
	 */
	private int findText(GRow gr, String s)
	{
		for(int i = gr.count() - 1; i >= 0; i--)
			if(gr.getText(i).equals(s))
				return i;
		return -1;
	}
	
}
