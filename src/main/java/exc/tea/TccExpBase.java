/*
 * Provides the shared behaviour for expense entry handlers: subclasses override the empty hooks
 * (onStart, onDisplay, onChange, VAT and print methods). The base links each handler to a
 * TccExpense and its spread through init, to a category through setData, and reads per-code
 * options from OPT<code>. Static state filled by loadLocEx holds a location rate table split into
 * home-country and foreign rows. setCity turns that table into city pick lists, and updateReas
 * uses it to stamp a rate and a match flag onto expense rows. Until loadLocEx runs, locCfg_ is
 * CITY_NONE, so setCity and updateReas do nothing.
 */
package exc.tea;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.gx.G;
import exc.gx.GPanel;
import exc.gx.GSpreadInt;
import exc.gx.GXItem;
import exc.pd.TccPerDiem;

/**
 *	Class to process category/line-item entries.
 */
abstract class TccExpBase {
	protected GSpreadInt spread = null;
	protected TccExpense e = null;
	protected boolean fInit_ = false;
	private GVector items_ = null;
	protected boolean fLastCard_ = false;
	protected int layoutCount_ = 0;
	/**
	 * Spread cell index returned by getCellIndex; the first constructor sets it to 4 when SPR_HCUR
	 * is "Y", otherwise 3.
	 */
	private static int index_ = -1;
	/**
	 * Slash-delimited parent codes whose line items keep an editable date; "/XXX/" in it leaves
	 * every date editable.
	 */
	private static String chgdate_ = null;
	protected static boolean init = false;
	/**
	 * Per location type (DOM, INT): true when the LOCEX flag letter is 'N' or missing, which turns
	 * off free text entry in the city field.
	 */
	protected static boolean[] locProtect_ = new boolean[2];
	private static String[] locCodes_ = null;
	private static String[] locCats_ = null;
	/**
	 * False only when the third LOCEX flag letter is 'Y'.
	 */
	protected static boolean locProt_ = true;
	private static int locCfg_;
	/**
	 * Fallback rate row used when neither a city nor a default area matches; loadLocEx fills only
	 * the DOM slot.
	 */
	private static double[][] locDef_ = null;
	/**
	 * City names per location type, parallel to locexd_, whose inner arrays hold one rate per
	 * value column.
	 */
	private static String[][] locexs_ = null;
	private static double[][][] locexd_ = null;
	/**
	 * Default-area names and their rate rows, taken from table rows whose name ends in "Other" or
	 * "*".
	 */
	private static String[][] locdefs_ = null;
	private static double[][][] locdefd_ = null;
	protected static final int DOM = 0, INT = 1;
	private static final int CITY_NONE = 0, CITY_ONLY = 1, CITY_HM = 2, CITY_HBLD = 3;
	private static final String states_ =
		"AK^AL^AR^AZ^CA^CO^CT^DE^FL^GA^HI^IA^ID^IL^IN^KS^KY^LA^MA^MD^ME^MI^MN^MO^MS^MT^NC^ND^NE^NH^NJ^NM^NV^NY^OH^OK^OR^PA^RI^SC^SD^TN^TX^UT^VA^VT^WA^WI^WV^WY^DC^GU^PR^XX";
	protected static final String[] LOCPROMPTS = {G.gs("VDC"), G.gs("VIC")};
	/**
	 * Options from OPT<code> split on '~'; element 0 holds the type letters tested by type().
	 */
	private String[] ctl_ = null;
	private TccExp te_ = null;
	private static String[] locRows_;
	private GRow drExpRow_ = null;

	/**
	 * Reads the settings into static fields only on the first construction; later instances reuse
	 * them.
	 */
	public TccExpBase() {
		if (!init) {
			index_ = G.vars.getText("SPR_HCUR").equals("Y") ? 4 : 3;
			chgdate_ = G.vars.getText("ITEM_CHGDATE");
			// An empty ITEM_CHGDATE falls back to the built-in list of codes.
			if (chgdate_.length() == 0)
				chgdate_ = "/HTL/ADV/ADC/";
			init = true;
		}
	}

	protected void setData(TccExp te) {
		te_ = te;
	}

	abstract void onDisplay(GRow drExp);

	/**
	 * Freezes the form for rows flagged 'D' and applies the global foreign setting except on card
	 * spreads. The subclass displays only when the expense allows it, then the city list is
	 * reloaded for the row's location type without clearing it.
	 */
	protected void onDisplayEx(GRow drExp) {
		e.setFreeze(TccExpense.hasFlag(drExp, 'D'));
		GSpreadInt sp = e.getSpread();
		if (!(sp instanceof TccCard))
			e.setForeign(TccBase.getForeign());
		if (e.send2Child())
			onDisplay(drExp);
		if (hasLocEx()) {
			int lt = TccExpense.determineLocType(drExp);
			setCity(lt, drExp, false);
		}
	}

	protected void onStart(GRow drExp) {
	}

	/**
	 * Remembers the row for getExpRow and removes the receipt fields for advances and for codes
	 * whose per-diem record is not updated. This code's options are loaded before the subclass
	 * hook runs, so onStart can already read getOpt.
	 */
	protected void onStartEx(GRow drExp) {
		drExpRow_ = drExp;
		String code = te_.code_;
		if (TccBase.isAdvance(code)) {
			e.delete(e.fRec);
			e.delete(e.fRecWhy);
		} else if (!TccPerDiem.updateRec(code)) {
			e.delete(e.fRec);
			e.delete(e.fRecWhy);
		}
		String s = G.vars.getText("OPT" + code);
		if (s.length() > 0)
			ctl_ = GUtil.getTokens(s, '~');
		onStart(drExp);
	}

	/**
	 * When the foreign setting flips, the cached city lists are dropped and the location type
	 * reset to -1, which forces the next setCity to rebuild them.
	 */
	protected void setForeign(boolean b) {
		if (e.savLocs_ != null && b != e.isFor_) {
			e.savLocs_ = null;
			e.fCity.setLocType(-1);
		}
	}

	protected void setCity(boolean dom, boolean clear) {
		setCity(dom ? DOM : INT, null, clear);
	}

	/**
	 * Column 88 holds "I" for foreign and anything else for domestic; an empty column sets the
	 * type only when none is set yet.
	 */
	private void setCity(GRow drExp) {
		String s = drExp.getText(88);
		if (s.length() > 0 || e.fCity.getLocType() == -1)
			setCity(s.equals("I") ? INT : DOM, drExp, false);
	}

	/**
	 * Switches the city choices only when the type changes or the list is empty. Both lists are
	 * built once per expense into savLocs_, each starting with the other type's prompt so picking
	 * it switches lists through cityChanged. Entries ending in a comma lose it, mark the list as
	 * regional and are added with an empty second value instead of null.
	 */
	protected void setCity(int locType, GRow drExp, boolean clear) {
		if (hasLocEx()) {
			if (locType != e.fCity.getLocType() || e.fCity.count() <= 0) {
				// Existing text is cleared only when a type was already set and the row is not a
				// card row.
				if (clear && e.fCity.getLocType() != -1 && !e.isCard(drExp)) {
					e.fCity.clear();
				}
				if (e.savLocs_ == null) {
					e.savLocs_ = new GVector[2];
					e.locReg_ = new boolean[2];
					int cnt = 2;
					String text;
					boolean[] commaFlags;
					String[] locs, locsWithPrompt;
					boolean comma;
					for (int i = 0; i < cnt; i++) {
						// getLocExS returns a copy, so stripping commas below leaves the static
						// table intact.
						locs = getLocExS(i);
						locsWithPrompt = new String[locs.length + 1];
						commaFlags = new boolean[locs.length + 1];
						// Index 0 gets the opposite prompt: the DOM list shows the INT prompt and
						// the INT list the DOM prompt.
						locsWithPrompt[0] = LOCPROMPTS[(i == 0) ? INT : DOM];
						commaFlags[0] = false;
						for (int j = 0; j < locs.length; j++) {
							text = locs[j];
							int index = text.length() - 1;
							comma = (index >= 0 && text.charAt(index) == ',');
							commaFlags[j+1] = comma;
							if (comma) {
								locs[j] = text.substring(0, index);
								e.locReg_[i] = true;
							}
							locsWithPrompt[j + 1] = locs[j];
						}
						locs = locsWithPrompt;
						if (e.locReg_[i]) {
							e.fCity.setChoicesEx(new String[0]);
							for (int k = 0; k < locs.length; k++) {
								e.fCity.add(locs[k], (commaFlags[k]) ? "" : null);
							}
						} else {
							e.fCity.setChoicesEx(locs);	
						}
						e.savLocs_[i] = e.fCity.getChoicesEx();
					}
				}
				e.fCity.setSave(false);
				// Free typing is allowed unless LOCEX protected this location type.
				e.fCity.setEntry(!locProtect_[locType]);
				e.fCity.setChoicesEx(e.savLocs_[locType]);
				e.fCity.setLocType(locType);
			}
		}
	}

	protected int getLocType() {
		return e.fCity.getLocType();
	}

	protected void sumItemize(GRow drExp) {
	}

	protected boolean onDelete(GRow drExp) {
		return true;
	}

	protected void init(TccExpense ex, GSpreadInt s) {
		e = ex;
		spread = s;
	}

	protected static String getText(Object o) {
		return o instanceof String ? (String) o : "";
	}

	protected String getCode() {
		return te_.code_;
	}

	protected void setItems(GVector v) {
		items_ = v;
	}

	protected GVector getItems() {
		return items_;
	}

	/**
	 * With the default "/HTL/ADV/ADC/", an item under parent code HTL keeps an editable date and
	 * one under any other code has it protected. Per-diem categories then lock amount, date and
	 * payment, and card items lock amount and date.
	 */
	protected void protectData(boolean fCard, boolean fItem) {
		if (fItem) {
			boolean b = chgdate_.indexOf("/XXX/") == -1;
			if (b)
				b = chgdate_.indexOf("/" + TccExpense.getCode(e.getParent()) + "/") == -1;
			e.fDate.setProtect(b);
		}
		String code = getCode();
		if (TccBase.isAdvance(code))
			e.fCat.setProtect(true);
		TccExp te = TccBase.exp.get(code);
		if (te != null && te.getPDProtect()) { // protect if per diem
			e.fAmt.setProtect(true);
			e.fDate.setProtect(true);
			e.fPay.setProtect(true);
		}
		if (fItem && e.getFlagC()) { // protect amount and date if card
			e.fAmt.setProtect(true);
			e.fDate.setProtect(true);
		}
	}

	protected GXItem getCursorItem() {
		return e.fAmt;
	}

	protected boolean onDataEntry() {
		return false;
	}

	/**
	 * Returns false when the chosen text is one of the two prompts, after switching the field to
	 * that prompt's location type and reloading its list empty; any other text returns true.
	 */
	protected boolean cityChanged(String s) {
		for (int i = 0; i < 2; i++) {
			if (s.equals(LOCPROMPTS[i])) {
				TccCity c = e.fCity;
				c.setLocType(i);
				c.showList(false);
				c.setChoicesEx(e.savLocs_[i]);
				c.setEntry(!locProtect_[i]);
				c.clear();
				c.showList(true);
				return false;
			}
		}
		return true;
	}

	protected boolean onChange(int msg, Object o1, Object o2, Object o3) {
		return true;
	}

	public boolean onChange(int msg) {
		return onChange(msg, null, null, null);
	}

	/**
	 * Sets the first three slots to -1, so the array needs at least three elements.
	 */
	public void getTotalIndex(int[] tot) {
		tot[2] = tot[1] = tot[0] = -1;
	}

	protected GRow getExpRow() {
		return drExpRow_;
	}

	public int getCellIndex() {
		return index_;
	}

	/**
	 * Uses message ON1 for a nonzero amount and ON2 for zero, filled with the expense text,
	 * formatted date and formatted amount.
	 */
	protected String getSubject(GRow drExp) {
		double amount = e.fAmt.getNumber();
		return G.gss(amount != 0 ? "ON1" : "ON2",
				new String[] {e.fExp.getText(), e.fDate.getTextFormatted(), G.format(e.fAmt)});
	}

	/**
	 * Applies the location rate to the row and then to each child row held in its column 46.
	 */
	protected void updateReas(GRow gr, String city, int loctype) {
		GRow gra;
		updateReasEx(gr, city, loctype);
		gra = gr.getRow(46);
		int cnt = gra.count();
		for (int i = 0; i < cnt; i++) {
			updateReasEx(gra.getRow(i), city, loctype);
		}
	}

	/**
	 * Only CITY_HM and CITY_HBLD write anything. Once locCodes_ exists, column 88 gets "D" or "I"
	 * even for unlisted codes. For listed codes, column 87 gets a rate and column 89 gets "Y" for
	 * an exact city match or "N" for a default; a category missing from LOCCATS gets 0 and "".
	 */
	private void updateReasEx(GRow gr, String city, int loctype) {
		if (locCfg_ == CITY_NONE)
			return;
		String code, text;
		double value;
		int i, x, cm;
		int ln;
		String[] list = null;
		switch (locCfg_) {
		default:
		case CITY_ONLY:
			return;
		case CITY_HM:
		case CITY_HBLD:
			list = locCodes_;
			break;
		}
		text = "D";
		int index = DOM;
		if (loctype == INT) {
			text = "I";
			index = INT;
		}
		if (list == null)
			return;
		code = gr.getText(0);
		for (i = 0; i < list.length; i++) {
			// Substring match: the code may sit anywhere inside an entry.
			if (list[i].indexOf(code) != -1)
				break;
		}
		gr.setText(88, text);
		if (i == list.length)
			return;
		value = 0;
		String flag = "";
		boolean ok = true;
		// The rate column is the category's position in LOCCATS; without LOCCATS it stays the
		// code's position in LOCEXP. Either way it is capped at the last column.
		if ((list = locCats_) != null) {
			String s1 = gr.getText(33);
			for (i = 0; i < list.length; i++) {
				if (s1.equals(list[i]))
					break;
			}
			ok = (i < list.length);
		}
		if (ok) {
			x = GUtil.findIgnoreCase(locexs_[index], city);
			ln = locexd_[DOM][0].length;
			if (i >= ln)
				i = ln - 1;
			if (x != -1) {
				value = locexd_[index][x][i];
				flag = "Y";
			} else {
				value = 0;
				// The city is cut at its last comma, so a foreign name "X,Y" is looked up by its
				// prefix "X" among default-area names.
				cm = x = city.lastIndexOf(',');
				if (x == -1) {
					text = city;
				} else
					text = city.substring(0, x);
				x = GUtil.startsWith(locdefs_[index], text);
				// With no comma and no match, shorter prefixes are tried by cutting at each space
				// from the right: "New York City" tries "New York", then "New".
				if (x == -1 && cm == -1) {
					text = text.trim();
					char[] ca = text.toCharArray();
					for (int w = ca.length - 1; w >= 0; w--) {
						if (ca[w] == ' ') {
							x = GUtil.startsWith(locdefs_[index], new String(ca, 0, w));
							if (x != -1)
								break;
						}
					}
				}
				if (x != -1) {
					value = locdefd_[index][x][i];
				} else if (locDef_[index] != null)
					value = locDef_[index][i];
				flag = "N";
			}
		}
		gr.setNumber(87, value);
		gr.setText(89, flag);
	}

	/**
	 * Substring search in the caret-joined state list.
	 */
	protected static boolean stateOk(String st) {
		return (states_.indexOf(st) != -1);
	}

	protected static boolean hasLocEx() {
		return (locCfg_ != CITY_NONE);
	}

	/**
	 * Rebuilds all static location data from settings; LOCEX is "table~flags". The value-column
	 * count is the first row's caret count minus one: "US^Boston^150^60" gives 2 and CITY_HM.
	 * Counts 0 and 4 give CITY_ONLY and CITY_HBLD, and any other count leaves CITY_NONE.
	 */
	public static void loadLocEx() {
		locCfg_ = CITY_NONE;
		locCodes_ = GUtil.getTokens(G.vars.getText("LOCEXP"), '~');
		String text = G.vars.getText("LOCCATS");
		if (text.length() > 0) {
			locCats_ = GUtil.getTokens(text, '~');
		}
		locDef_ = new double[2][];
		text = G.vars.getText("LOCEX");
		if (text.length() == 0)
			return;
		String[] parts = GUtil.getTokens(text, '~');
		try {
			locProtect_[0] = parts[1].charAt(0) == 'N';
		} catch (Exception e) {
			locProtect_[0] = true;
		}
		try {
			locProtect_[1] = parts[1].charAt(1) == 'N';
		} catch (Exception e) {
			locProtect_[1] = true;
		}
		try {
			locProt_ = parts[1].charAt(2) != 'Y';
		} catch (Exception e) {
			locProt_ = true;
		}
		String[] rows = G.vars.getTable(parts[0]);
		int count = rows.length;
		if (count == 0) {
			locCfg_ = 0;
			return;
		}
		char[] ca = rows[0].toCharArray();
		int cols = -1;
		for (int i = ca.length - 1; i >= 0; i--) {
			if (ca[i] == '^')
				cols++;
		}
		int z = 0;
		String lastcid = null, lastc = null;
		String s;
		int i, k;
		// Rows starting with a digit carry a numeric country id, mapped to the VAT country; rows
		// with no mapping are blanked and dropped. The last mapping is reused while consecutive
		// rows share an id.
		if (Character.isDigit(ca[0])) {
			for (i = 0; i < count; i++) { // convert to Vatable country
				s = rows[i];
				k = s.indexOf('^');
				String cty = s.substring(0, k);
				if (!cty.equals(lastcid)) {
					text = TccBase.vat.getCty(cty);
					if (text == null) {
						rows[i] = "";
						z++;
						continue;
					} else
						lastcid = cty;
					lastc = text;
				}
				rows[i] = (lastc + s.substring(k));
			}
			locRows_ = new String[count - z]; // rows with a known country
			z = 0;
			for (i = 0; i < count; i++) {
				if (!rows[i].equals(""))
					locRows_[z++] = rows[i];
			}
		} else
			locRows_ = rows;
		count = locRows_.length;
		// Sorting groups each country's rows so the home country forms one contiguous run, found
		// below.
		GUtil.sortList(locRows_, true);
		text = G.vars.getText("CTYID");
		// The home country defaults to id 840 when CTYID is empty.
		if (text.length() == 0)
			text = "840";
		text = TccBase.vat.getCty(text);
		int istart = -1, iend = -1;
		for (i = 0; i < count; i++) {
			boolean b = locRows_[i].startsWith(text + "^", 0);
			if (b && istart == -1)
				istart = i;
			else if (!b && istart != -1) {
				iend = i - 1;
				break;
			}
		}
		// Without home-country rows the configuration stays CITY_NONE.
		if (istart == -1)
			return;
		if (iend == -1)
			iend = count - 1;
		switch (cols) {
		case 0:
			locCfg_ = CITY_ONLY;
			break;
		case 2:
			locCfg_ = CITY_HM;
			break;
		case 4:
			locCfg_ = CITY_HBLD;
			break;
		default:
			return;
		}
		double[][][] daaa = null;
		String[][] aa = null;
		int[][] dindex = null;
		int[] dcnt = new int[2];
		int[] st = new int[2];
		int type;
		int j;
		i = iend - istart + 1;
		daaa = new double[2][][];
		daaa[0] = new double[i][cols]; // in country
		daaa[1] = new double[count - i][cols]; // out of country
		dindex = new int[2][];
		dindex[0] = new int[i];
		dindex[1] = new int[count - i];
		aa = new String[2][];
		aa[0] = new String[i];
		aa[1] = new String[count - i];
		locdefs_ = new String[2][];
		locdefd_ = new double[2][][];
		String term = "Other"; // this is terminator to use default
		int lterm = term.length();
		int index;
		for (i = 0; i < count; i++) {
			// Rows inside the home run are domestic and the rest foreign; each type fills its own
			// arrays in order through st.
			type = (i >= istart && i <= iend) ? DOM : INT;
			index = st[type]++;
			String[] parts2 = GUtil.getTokens(locRows_[i], '^');
			// Store default values, then possible city entries
			for (j = 0; j < cols; j++) {
				daaa[type][index][j] = GUtil.str2num(parts2[j + 2]);
			}
			text = parts2[1];
			boolean endo = text.endsWith(term);
			boolean enda = text.endsWith("*");
			// A name ending in "Other" or "*" marks a default area. A domestic row whose stripped
			// name is empty becomes the fallback locDef_ and is not listed as a default area.
			if (endo || enda) {
				if (endo)
					parts2[1] = text.substring(0, text.length() - lterm);
				if (enda)
					parts2[1] = text.substring(0, text.length() - 1);
				if (parts2[1].length() == 0 && type == DOM) { // domestic default
					locDef_[type] = daaa[type][index];
					aa[type][index] = parts2[0];
					continue;
				}
			}
			// Foreign names join country and city with a comma, or are the country alone; domestic
			// names are the city only.
			if (type == INT) {
				if (parts2[1].length() > 0)
					text = parts2[0] + ',' + parts2[1];
				else
					text = parts2[0];
			} else
				text = parts2[1]; // hint
			aa[type][index] = text;
			if (endo || enda)
				dindex[type][dcnt[type]++] = index; // found default area
		}
		// copy defaults
		locexs_ = aa;
		locexd_ = daaa;
		// Copies the default-area names and rate rows, recorded through dindex, into locdefs_ and
		// locdefd_.
		for (i = 0; i < 2; i++) {
			String[] parts2 = new String[dcnt[i]];
			double[][] daa1 = new double[dcnt[i]][cols];
			k = dcnt[i];
			for (j = 0; j < k; j++) {
				parts2[j] = aa[i][dindex[i][j]];
				daa1[j] = daaa[i][dindex[i][j]];
			}
			locdefs_[i] = parts2;
			locdefd_[i] = daa1;
		}
	}

	public static double[][][] getLocExD() {
		return locexd_;
	}

	public static String[][] getLocExS() {
		return locexs_;
	}

	public static String[][] getLocDefs() {
		return locdefs_;
	}

	public static double[][][] getLocDefd() {
		return locdefd_;
	}

	public static double[][] getLocDef() {
		return locDef_;
	}

	/**
	 * Returns a copy of the array so callers may modify entries.
	 */
	public static String[] getLocExS(int type) {
		return locexs_[type].clone();
	}

	protected boolean itemizeSelect(GRow drExp, GVector exps, boolean[] select) {
		return false;
	}

	protected int canItemize(GRow drExp) {
		return -1;
	}

	/**
	 * True when any letter of t appears in option 0; a missing option list or any exception gives
	 * false.
	 */
	protected boolean type(String t) {
		try {
			int ln = t.length();
			boolean b = false;
			for (int i = 0; i < ln && !b; i++)
				b |= (ctl_[0].indexOf(t.charAt(i)) != -1);
			return b;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Takes effect only when no OPT<code> setting was loaded.
	 */
	protected void setOptDefault(String t) {
		if (ctl_ == null) {
			ctl_ = GUtil.getTokens(t, '~');
		}
	}

	protected String getOpt(int index) {
		try {
			return (index < ctl_.length) ? ctl_[index] : "";
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Returns part sub of option index split on '^', or an empty string when either is out of
	 * range or the options are missing.
	 */
	protected String getOpt(int index, int sub) {
		try {
			String s = (index < ctl_.length) ? ctl_[index] : "";
			String[] parts = GUtil.getTokens(s, '^');
			return (sub < parts.length) ? parts[sub] : "";
		} catch (Exception e) {
		}
		return "";
	}

	protected boolean onAdding(GRow drExp, boolean addtrans) {
		return true;
	}

	protected boolean onAdded(GRow drExp, boolean addtrans) {
		return true;
	}

	public String[][] getPrintData(GRow expData) {
		return null;
	}

	public void adjustVat(GRow vat, GRow exp, GRow parent, String hcty, String expcty, String expreg, String expcity,
			String code, int amtdec, int amtdecusd, double exrate, String method, double pctReduce) {
	}

	public boolean isVatVisible(GRow exp, GRow parent, boolean card, String hcty, String expcty, String code) {
		return true;
	}

	public String[] adjustVatCty(GRow exp, GRow parent, String hcty, String expcty, String expreg, String expcity,
			String code) {
		String[] key = null;
		return key;
	}

	protected boolean isVis(int fld, boolean v) {
		return v;
	}

	protected boolean isReq(int fld, boolean r) {
		return r;
	}

	/**
	 * Five flags, all true by default.
	 */
	protected boolean[] onCutCopyPaste() {
		boolean[] z = {true, true, true, true, true};
		return z;
	}
}
