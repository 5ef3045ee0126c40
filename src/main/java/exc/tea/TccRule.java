package exc.tea;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.com.WCDate;
import exc.fe.FeList;
import exc.gx.G;
import exc.gx.GVar;
import exc.gx.GVarFilter;

import java.util.Hashtable;

/**
 * One loaded rule, plus the static machinery that loads and runs all rules. The static fields hold
 * state shared by every rule and by the last run, so a run depends on them staying unchanged until
 * it finishes.
 */
class TccRule {
	// ----------------------------------------------------------------------
	// RULE constants
	protected static final boolean trace = false;
	/**
	 * Routing commands collected by sumRules, without duplicates.
	 */
	private static GVector route_ = new GVector();

	private GVector actions = new GVector();
	protected String ruleid = null;
	protected String rule = null;					// Name of rule
	protected char freq;							// Frequency
	protected String fdata = null;					// Frequency Data
	protected String distype;						// Disposition to apply
	protected char disid = ' ';
	protected int diswho = 0;						// Person(s) for who of disposition
	protected String diswhy = null;
	protected String[] dislist = null;
	protected String dislistname = null;
	protected String label = null;
	protected String text = null;
	protected String policy = null;
	protected boolean hasStop = false;
	protected String panName_ = null;

	// Exception/expense data
	private GRow grExps_ = null;
	private GRow grExp_ = null;
	private GRow grPar_ = null;

	// User Rule
	protected String[] user_ = null;

	private static GRow grExcepts = null;
	private static GRow grOut_ = null;
	private static Hashtable lists_ = new Hashtable();
	private static StringBuffer sb_ = new StringBuffer();
	private static GVector revObjectsEx_ = new GVector(40);
	private static Hashtable revHash_ = new Hashtable(40);
	/**
	 * Read once, when the class loads.
	 */
	private static String sstop = G.vars.getText("RULE_STOP");
	protected static boolean hasQ = false;
	protected static boolean hasE = false;
	protected static int whoE_ = 0;

	// Frequency types
	protected static final int RULE = 0;
	/**
	 * RULE (0) runs only on-demand rules, while WHOE and PRE run all the others.
	 */
	protected static final int WHOE = 1;
	private static final int PRE    = 2;
	private static final int POST   = 3;
	private static final int WFL    = 4;

	// Result of the last rule run
	private static GRow lastExc_ = null;

	// Set at run time
	private String stempre_ = null;
	private GVarFilter filter_ = null;
	private String[] ulabs_ = null;

	// Person info
	public static final int EMPID  = 0;
	public static final int FIRST  = 1;
	public static final int MIDDLE = 2;
	public static final int LAST   = 3;
	public static final int ROLE   = 4;
	public static final int ORDER  = 5;
	public static final int WHO    = 6;
	// ----------------------------------------------------------------------
	/**
	 * Constructor
	 */
	public TccRule() {
		// Loaded on first construction and shared by all instances. freeRes reloads it.
		if (grExcepts == null)
			grExcepts = G.data.getRow("EXC");
	}
	// ----------------------------------------------------------------------
	/**
	 * Run by exceptions
	 * @param grExps expense grid to work with
	 * @param grExp row of expense grid to work with
	 * @param grPar Parent grid row (if applicable)
	 * @param grOld Previous grid row
	 */
	public void run(GRow grExps, GRow grExp, GRow grPar, GRow grOld) {
		run(grExps, grExp, grPar);
	}
	// ----------------------------------------------------------------------
	/**
	 * Run by exceptions
	 * @param grExps expense grid to work with
	 * @param grExp row of expense grid to work with
	 * @param grPar Parent grid row (if applicable)
	 */
	public void run(GRow grExps, GRow grExp, GRow grPar) {
	}
	// ----------------------------------------------------------------------
	/**
	 * Apply rule
	 * @param fwho Who the rule applies to
	 */
	protected void runEx(int fwho, int freq1, GRow grExps, GRow grExp, GRow grPar, String code, GRow grOut, GRow grOld, GVarFilter fl) {

		// User rules ('U') run only through runUserRule. Further down, a RULE pass (freq1 0) runs
		// only on-demand 'O' rules, and every later pass (WHOE, PRE) runs only the rules that are
		// not on demand.
		if (freq == 'U')
			return;

		// With both filters, the rule's own filter must apply to the caller's. With only one of
		// the two present, an exact filter skips the rule.
		if ((fl != null) && (filter_ != null)) {
			if (!filter_.applies(fl))
				return;
		} else if (fl != null) {
			if (fl.isExact())
				return;
		} else
			if (filter_.isExact())
				return;

		// Are we running correct rule?
		if (((freq1 == RULE) && (freq != 'O')) || ((freq1 > 0) && (freq == 'O')))
			return;

		// Frequency data check
		if (fdata != null) {
			// The sheet code is wrapped in slashes so it only matches a whole entry. With fdata
			// "/AB/CD/", code "AB" gives "/AB/" and runs, while code "A" gives "/A/" and does not.
			// sb_ is shared with hasRuleName and is overwritten on each call.
			StringBuffer sb = sb_;
			sb.setLength(0);
			sb.append('/');
			sb.append(code);
			sb.append('/');
			if (fdata.indexOf(new String(sb)) == -1)
				return;
		}

		// Stored before run so the exception helpers called by the subclass write into this pass's
		// output and read this expense and its parent. A null grOut leaves raised exceptions only
		// in their own grid.
		grOut_   = grOut;
		grExps_  = grExps;
		grExp_   = grExp;
		grPar_   = grPar;

		run(grExps, grExp, grPar, grOld);
	}
	// ----------------------------------------------------------------------
	/**
	 * Fill in values from database
	 * @param fl Var filter used for creation
	 * @param key Key used for rule
	 * @param parts Values for this rule. The values are as follows:
	 *	<p>  0. Rule ID.</p>
	 *	<p>  1. Rule name.</p>
	 *	<p>  2. Frequency code. A character optionally followed by a separator and data.
	 *      <b>U</b> means user initiated, with a '^' separated list of keys; <b>O</b> means on demand.</p>
	 *	<p>  3. Disposition string: who letters, optionally followed by '^', E or Q and the
	 *      interaction type with its data, optionally followed by '^' and a label set suffix.</p>
	 *	<p>  4. Actions separated by '^': B or R followed by A, C, U or X for routing,
	 *      E for an exception, H for a stop. A '`' separates the condition (and stop text).</p>
	 *	<p>  5. Label and text separated by '^'. (Optional)</p>
	 *	<p>  6. Policy, or '@' followed by a variable name. (Optional)</p>
	 * @return True if set with success
	 */
	protected boolean setValues(GVarFilter fl, String key, String[] parts) {
		try {
			// Prefix for every per-rule variable. With key "K1", overrides run from "D:RULE.K1:0"
			// (policy) to ":4" (label and text), and parameters start at ":5".
			stempre_ = "D:RULE." + key + ":";
			filter_ = fl;
			ruleid = parts[0];
			rule = parts[1];
			String s = getOverride("3", parts[2]);

			// An empty frequency string throws here. Like every parse error, it is caught below
			// and the rule is rejected.
			freq = s.charAt(0);
			// Index 1 is a separator and data starts at index 2. "U:k1^k2" gives fdata "k1^k2" and
			// user keys {"k1", "k2"}.
			if (s.length() > 2) {
				fdata = s.substring(2);
				if (freq == 'U')
					user_ = GUtil.getTokens(fdata, '^');
			}

			String[] sa = GUtil.getTokens(getOverride("1", parts[3]), '^');
			s = sa[0];
			int len = s.length();
			// With no who letters, diswho stays 0 and the rule's exceptions match no who in
			// getApplies, anyApply or filterOut.
			if (len > 0)
				diswho = G.letters2int(s);
			distype = " ";
			if (sa.length > 1) {
				s = sa[1];
				char c = s.charAt(0);
				if ("EQ".indexOf(c) == -1)
					throw new Exception("Not E or Q");

				len = s.length();
				if (len == 1)
					throw new Exception("No Interaction type");
				
				// Interaction part, for example "E4:LIST`abc": distype "E", disid '4', index 2 a
				// separator, list name "LIST" and diswhy "abc". Types 4 and 5 need at least one
				// character after the separator.
				distype = s.substring(0, 1);
				disid = s.charAt(1);
				if ("45".indexOf(disid) != -1) {
					if (len < 4)
						throw new Exception("Missing list");
					String s1 = s.substring(3);

					int k = s1.indexOf('`');
					if (k != -1) {
						diswhy = s1.substring(k + 1);
						s1 = s1.substring(0, k);
					}

					// Lists are cached statically by name and shared between rules and across
					// reloads.
					dislist = getList(s1);
					if (dislist == null) {
						GRow gr = G.getList(s1);
						int count = gr.count();
						dislist = new String[count];
						for (int j = 0; j < count; ++j)
							dislist[j] = gr.getRow(j).getText(0);
						setList(s1, dislist);
					}
					dislistname = s1;
				} else if (disid == 'U') {
					if (len < 4)
						throw new Exception("Missing custom class");
					String cl = s.substring(3);
					panName_ = cl;
				}

				if (sa.length > 2) {
					// The suffix selects variable "RULE_LABELS" + suffix, and its '~' tokens
					// become the custom labels. Empty text leaves ulabs_ null.
					s = G.vars.getText("RULE_LABELS" + sa[2]);
					if (s.length() > 0) {
						ulabs_ = GUtil.getTokens(s, '~');
					}
				}
			}

			sa = GUtil.getTokens(getOverride("2", parts[4]), '^');
			for (int i = 0; i < sa.length; ++i) {
				s = sa[i];
				if (s.length() == 0)
					continue;
				char c1 = s.charAt(0);
				String cond = null;
				String[] saa = null;
				String wtext = null;
				// After a '`', token 1 is the condition for B, R and E actions. For H, token 1 is
				// the stop text and token 2 the condition.
				int k = s.indexOf('`');
				if (k != -1)
					saa = GUtil.getTokens(s, '`');
				TccAction ta = null;
				switch (c1) {
					case 'B': case 'R':
						if (s.length() > 1) {
							char c = s.charAt(1);
							if (saa != null)
								cond = saa[1];
							// Types are bit flags tested with masks: stop 1, X 2, U 4, E 8, RA 16,
							// C 32, BA 64. An unknown second letter leaves ty at 0, and no action
							// is added.
							int ty = 0;
							switch (c) {
								case 'A': ty = (c1 == 'R') ? TccAction.RA : TccAction.BA; break;
								case 'C': ty = TccAction.RC; break;
								case 'U': ty = TccAction.RU; break;
								case 'X': ty = TccAction.RX; break;
							}
							if (ty > 0)
								ta = new TccAction(ty, cond, s.length() > 2 ? s.substring(2) : null, null);
						}
						break;

					case 'E':
						if (saa != null)
							cond = saa[1];
						ta = new TccAction(TccAction.E, cond, null, wtext);
						break;

					case 'H':
						wtext = sstop;
						hasStop = true;
						if (saa != null) {
							// An empty stop text keeps the default from RULE_STOP.
							if ((saa.length > 1) && (saa[1].length() > 0))
								wtext = saa[1];
							if (saa.length > 2)
								cond = saa[2];
						}
						ta = new TccAction(TccAction.STOP, cond, null, wtext);
						break;
				}
				if (ta != null)
					actions.addElement(ta);
			}

			// Determine default message (if not in variable)
			if (parts.length < 6) {
				// Without a label part, override 4 is the only source. If it is empty, label and
				// text are both "" and no policy is read.
				s = getOverride("4", "");
				if (s.length() == 0) {
					text = "";
					label = "";
					return true;
				}
			} else
				s = getOverride("4", parts[5]);

			sa = GUtil.getTokens(s, '^');
			label = sa[0];
			text  = (sa.length > 1) ? sa[1] : "";
			
			// With fewer than seven parts the policy stays null, even when an override variable
			// ending in 0 exists.
			if (parts.length < 7) return true;

			// An override variable takes precedence over parts[6]. A parts[6] of "@NAME" is
			// replaced by the text of variable NAME.
			s = G.vars.getText(stempre_ + '0');
			if (s.length() > 0) {
				policy = s;
				return true;
			}

			if (parts.length >= 7) {
				s = parts[6];
				if ((s.length() > 0) && (s.charAt(0) == '@'))
					s = G.vars.getText(s.substring(1));
				policy = s;
			}
			return true;
		} catch (Exception e) {
			// Returning false makes loadRules skip this rule.
			System.out.println("Rule " + parts[1] + " creation failed. msg=" + e.getMessage());
			return false;
		}
	}
	// ----------------------------------------------------------------------
	/*
	 * Convert variable parts to string for pane override
	 */
	private String parms2string(String[] sa) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < sa.length; ++i) {
			sb.append(sa[i]);
			sb.append(':');
		}

		return new String(sb);
	}
	// ----------------------------------------------------------------------
	/**
	 * Raise an exception.
	 */
	protected void setGenException() {
		setGenException(null, null);
	}
	// ----------------------------------------------------------------------
	/**
	 * Raise an exception.
	 * @param sa String array of exception items for the label and text of the exception.
	 */
	protected void setGenException(String[] sa) {
		setGenException(sa, null);
	}
	// ----------------------------------------------------------------------
	/**
	 * Raise an exception.
	 * @param sa String array of exception items for the label and text of the exception.
	 * @param rid Rule ID to use for exception (use this instead of class's rule ID)
	 */
	protected void setGenException(String[] sa, String rid) {
		String r = (rid != null) ? rid : ruleid;
		// A rule that is raised again reuses its existing row, found by rule ID in column 17, so
		// this grid holds at most one row per ID. createException sets column 2 back to "F", which
		// keeps the row from being removed as "X" at the end of a run.
		GRow gr = grExcepts.findRow(17, r);
		G.data.getRow("EXC");
		boolean isNew = gr == null;

		if (isNew)
			gr = new GRow();
		createException(gr, sa, r);
		if (isNew)
			grExcepts.add(gr);
		if (grOut_ != null)
			grOut_.add(gr);
	}
	// ----------------------------------------------------------------------
	/**
	 * Raise an exception. The rule ID is assumed to be that of the class.
	 */
	protected void setExpException() {
		setExpException(null);
	}
	// ----------------------------------------------------------------------
	/**
	 * Raise an exception. This exception sets the exception up so that it gains
	 * knowledge of the expense data.
	 * @param sa1 String array of exception items for the label and text of the exception.
	 */
	protected void setExpException(String[] sa1) {
		setExpException(sa1, null);
	}
	// ----------------------------------------------------------------------
	/**
	 * Raise an exception. This exception sets the exception up so that it gains
	 * knowledge of the expense data.
	 * @param sa1 String array of exception items for the label and text of the exception.
	 * @param rid Rule ID to use for exception (use this instead of class's rule ID)
	 */
	protected void setExpException(String[] sa1, String rid) {
		String r = (rid != null) ? rid : ruleid;
		String[] sa;
		// The first three items are the expense's column 1 text, its formatted amount and its date
		// as M/D/Y, and caller items follow from index 3. With sa1 {"x"}, sa has four items and
		// sa[3] is "x". Needs grExp_, which runEx sets.
		if (sa1 != null)
			sa = new String[3 + sa1.length];
		else
			sa = new String[3];
		sa[0] = grExp_.getText(1);
		sa[1] = G.format(grExp_.number(3));
		sa[2] = WCDate.getMDY(grExp_.getDate(2));
		for (int i = 3; i < sa.length; ++i)
			sa[i] = sa1[i - 3];

		GRow grExpExc = grExp_.getRow(44);
		GRow gr = grExpExc.findRow(17, r);
		boolean isNew = gr == null;

		if (isNew)
			gr = new GRow();
		createException(gr, sa, r);
		// Links the exception back to its expense. Column 19 is 1 for a top-level expense and 2
		// for a child with a parent.
		gr.setObject(7, grExp_);
		gr.setNumber(19, (grPar_ == null) ? 1.0 : 2.0);

		if (grOut_ != null)
			grOut_.add(gr);
		if (isNew)
			grExpExc.add(gr);
	}
	// ----------------------------------------------------------------------
	/*
	 * Does action apply to row?
	 */
	private boolean hasActions(GRow gr, int act) {
		// Matches when the action type shares any bit with act and the action has no condition or
		// its condition equals the row's column 20.
		for (int i = actions.size() - 1; i >= 0; --i) {
			TccAction ta = (TccAction)actions.elementAt(i);
			if ((ta.type & act) > 0)
				if (ta.cond == null)
					return true;
				else
					if (ta.cond.equals(gr.getText(20)))
						return true;
		}
		return false;
	}
	// ----------------------------------------------------------------------
	/**
	 * Get the commands for action matching row
	 * @param gr GRow to match within exception row
	 * @param act Action types to get
	 */
	private String[] getCommands(GRow gr, int act) {
		GVector v = new GVector(actions.size());
		// Scans from the end, so commands come out in reverse of definition order.
		for (int i = actions.size() - 1; i >= 0; --i) {
			TccAction ta = (TccAction)actions.elementAt(i);
			if ((ta.type & act) > 0)
				if (ta.cond == null)
					v.addElement(ta.getCommand());
				else
					if (ta.cond.equals(gr.getText(20)))
						v.addElement(ta.getCommand());
		}
		return v.toStringArray();
	}
	// ----------------------------------------------------------------------
	/**
	 * Get stop text for row that matches condition
	 * @param tr TccRule to search
	 * @param gr GRow to match within exception row
	 */
	protected static String getStop(TccRule tr, GRow gr) {
		// Returns the text of the last-defined stop action that matches the row. hasStop skips the
		// scan for rules without stops.
		if (tr.hasStop) {
			GVector acts = tr.actions;
			for (int i = acts.size() - 1; i >= 0; --i) {
				TccAction ta = (TccAction)acts.elementAt(i);
				if (((ta.type & TccAction.STOP) > 0) && ((ta.cond == null) || ta.cond.equals(gr.getText(20))))
					return ta.wtext;
			}
		}
		return null;
	}
	// ----------------------------------------------------------------------
	/**
	 * Set Flags from rule for exceptions
	 */
	protected void setFlag(GRow gr) {
		gr.setText(18, hasActions(gr, TccAction.E) ? "E" : distype);
	}
	// ----------------------------------------------------------------------
	/**
	 * Set Flags from rule
	 */
	protected void setFlags(GRow gr) {
		GRow gra = gr.getRow(16);

		// Set route attributes of matching exception row.
		if (hasActions(gr, 118)) {
			// 118 is 2|4|16|32|64, meaning any routing action. Type 2 sets column 2 of the
			// attribute row and type 4 sets column 3. Commands of types 16, 32 and 64 (112) go to
			// column 4 for sumRule.
			if (hasActions(gr, TccAction.RX))
				gra.setText(2, "X");
			if (hasActions(gr, TccAction.RU))
				gra.setText(3, "X");
			gra.setArray(4, getCommands(gr, 112));
		}

		String s = hasActions(gr, TccAction.E) ? "E" : distype;
		gr.setText(18, s);

		// For "E" rows, the who bits go to column 1, and sumRule ORs them into whoE_.
		if (s.equals("E"))
			gra.setNumber(1, diswho);
	}
	// ----------------------------------------------------------------------
	/**
	 * Get Expense entry associated with this rule
	 */
	protected TccExp getExpense() {
		TccExp te = null;

		if (grExp_ != null)
			te = TccBase.exp.get(grExp_.getText(0));

		return te;
	}
	// ----------------------------------------------------------------------
	/**
	 * Cache list
	 */
	private void setList(String name, String[] sa) {
		lists_.put(name, sa);
	}
	// ----------------------------------------------------------------------
	/**
	 * Get cached list
	 */
	private String[] getList(String name) {
		return (String[])lists_.get(name);
	}
	// ----------------------------------------------------------------------
	/**
	 * Load up rule list.
	 */
	protected static void loadRules() {
		revObjectsEx_.removeAllElements();
		revHash_.clear();

		GVar[] sta = G.vars.getVars("RULE");

		revObjectsEx_.setSize(0);
		for (int i = 0; i < sta.length; ++i) {
			String[] sa1 = GUtil.getTokens((String)sta[i].getValue(), '~');
			// The second '~' token is both the class suffix and the rule name. A missing class, a
			// class not extending TccRule, or failed parsing drops the rule.
			TccRule r = createRule("exc.tea.TeaRule" + sa1[1]);
			if ((r != null) && (r.setValues(sta[i].getFilter(), sta[i].getKey(), sa1))) {
				revObjectsEx_.addElement(r);
				// A duplicate rule ID replaces the earlier rule in the hash, but both rules stay
				// in the run list.
				revHash_.put(r.ruleid, r);
			}
		}
	}
	// ----------------------------------------------------------------------
	/**
	 * Does a rule name appear with "RULE".
	 * @param rule Name of rule to search for
	 * @return True if rule name appears within a "RULE" or a user rule.
	 */
	protected static boolean hasRuleName(String rule) {
		return hasRuleName(rule, null);
	}
	// ----------------------------------------------------------------------
	/**
	 * Does a rule name appear with "RULE".
	 * @param rule Name of rule to search for
	 * @param code Sheet code so that only sheet's rules are verified
	 * @return True if rule name appears within a "RULE" or a user rule.
	 */
	protected static boolean hasRuleName(String rule, String code) {
		String search = null;

		if (code != null) {
			StringBuffer sb = sb_;
			sb.setLength(0);
			sb.append('/');
			sb.append(code);
			sb.append('/');
			search = new String(sb);
		}

		GVector v = revObjectsEx_;
		for (int i = v.size() - 1; i >= 0; --i) {
			TccRule r = (TccRule)v.elementAt(i);
			// A rule without frequency data matches every sheet code.
			if (r.rule.equals(rule))
				if (search == null)
					return true;
				else if (r.fdata == null)
					return true;
				else if (r.fdata.indexOf(search) != -1)
					return true;
		}
		return false;
	}
	// ----------------------------------------------------------------------
	/**
	 * Create rule class.
	 * Rules must be subclassed from TccRule.
	 */
	private static TccRule createRule(String name) {
		TccRule o = null;
		try {
			// See if this class extends TccRule and create instance.
			Class cl = Class.forName(name);
			if (TccRule.class.isAssignableFrom(cl)) {
				try {
					// Needs an accessible no-argument constructor. Instantiation and access errors
					// yield null.
					o = (TccRule)cl.newInstance();
				} catch (InstantiationException ie) {
				} catch (IllegalAccessException ie) {
				}
			}
		} catch (ClassNotFoundException ce) {
		}
		return o;
	}
	// ----------------------------------------------------------------------
	/**
	 * Run rule loop.
	 * @param forwho Who flag to use.
	 * @param freq Frequency to run
	 * @param grExps Expenses
	 * @param grExp Expense for rule to check
	 * @param grPar Parent expense for rule to check
	 */
	protected static void runRules(int forwho, int freq, GRow grExps, GRow grExp, GRow grPar, GRow grOut, GRow grOld, GVarFilter fl) {
		 
		int count = revObjectsEx_.size();
		String code = null;
		if (grExp != null)
			code = grExp.getText(0);
		for (int i = 0; i < count; ++i) {
			TccRule r = (TccRule)revObjectsEx_.elementAt(i);
			r.runEx(forwho, freq, grExps, grExp, grPar, code, grOut, grOld, fl);
		}
	}
	// ----------------------------------------------------------------------
	/**
	 * Get applying exceptions and set the hasE/hasQ flags
	 * @param grExc TEAGRow exc data
	 * @return grOut with the exceptions that apply added.
	 */
	protected static GRow getApplies(GRow grOut, GRow grExc, int forwho) {
		int count = grExc.count();
		hasE = false;
		hasQ = false;
		for (int i = 0; i < count; ++i) {
			GRow grTemp = grExc.getRow(i);
			TccRule tr = getRule(grTemp);
			// Rows with no cached rule are looked up by the ID in column 17, and the rule is then
			// cached on the row. Unknown IDs are skipped.
			if (tr == null)
				if ((tr = (TccRule)revHash_.get(grTemp.getText(17))) != null)
					setRule(grTemp, tr);
				else
					continue;

			// Only rules whose who bits share a bit with forwho count. When grOut is null, the
			// scan stops once both flags are set and returns null.
			if ((forwho & tr.diswho) != 0) {
				// Column 18 must be non-empty, since its first letter is the disposition.
				char c = grTemp.getText(18).charAt(0);

				if (c == 'E')
					hasE = true;
				else if (c == 'Q')
					hasQ = true;

				if (grOut != null)
					grOut.add(grTemp);
				else if (hasE && hasQ)
					return grOut;
			}
		}
		return grOut;
	}
	// ----------------------------------------------------------------------
	/**
	 * Does any rule apply with this who.
	 */
	protected static boolean anyApply(GRow grExc, int forwho) {
		int cnt = 0;
		for (int i = grExc.count() - 1; i >= 0; --i) {
			GRow gr = grExc.getRow(i);
			TccRule tr = getRule(gr);

			// Unlike getApplies, this does not cache the looked-up rule on the row.
			if ((tr != null) || ((tr = (TccRule)revHash_.get(gr.getText(17))) != null))
				if ((forwho & tr.diswho) != 0)
					return true;
		}
		return false;
	}
	// ----------------------------------------------------------------------
	/**
	 * Run specified user(s) rule.
	 */
	protected static void runUserRule(String s) {
		runUserRule(new String[] {s});
	}
	// ----------------------------------------------------------------------
	/**
	 * Run specified user(s) rule.
	 * @param sa1 String array of all rule identifiers (one per user rule) to run.
	 */
	protected static GRow runUserRule(String[] sa1) {
		int count = revObjectsEx_.size();
		boolean go = false;

		int who = GUtil.getWho();
		// The static output grid is reused and cleared. Raised exceptions collect there and are
		// then narrowed to the current who in a fresh grid.
		if (grOut_ == null)
			grOut_ = new GRow();
		GRow grOut = grOut_;
		grOut.setSize(0);

		GVarFilter fl = G.vars.getFilter();

		for (int i = 0; i < count; ++i) {
			TccRule r = (TccRule)revObjectsEx_.elementAt(i);
			String[] sa2 = r.user_;
			if (sa2 != null) {
				// Keys match case-insensitively, and the rule's filter must apply to the current
				// one. A rule runs once even if several keys match.
				for (int j = sa1.length - 1; j >= 0; --j) {
					for (int k = sa2.length - 1; k >= 0; --k) {
						go = sa1[j].equalsIgnoreCase(sa2[k]) && r.filter_.applies(fl);
						if (go)
							break;
					}
					if (go)
						break;
				}
				// User rules run with no grids, so their run must not rely on them.
				if (go)
					r.run(null, null, null);
			}
		}
		return getApplies(new GRow(), grOut, who);
	}
	// ----------------------------------------------------------------------
	/**
	 * Get Rule from exception row
	 * @return Rule from exception object
	 */
	public static TccRule getRule(GRow gr) {
		return (TccRule)gr.getRow(16).getObject(0);
	}
	// ----------------------------------------------------------------------
	/**
	 * Set Rule of exception row
	 * @param gr Row to add rule to
	 */
	private static void setRule(GRow gr, TccRule r) {
		gr.getRow(16).setObject(0, r);
	}
	// ----------------------------------------------------------------------
	/**
	 * Create an exception based upon this rule and add to main grid
	 * @param sa Parameter for label and text. May contain definitions,
	 * but these must have been added into vars prior to calling this routine.
	 */
	protected GRow createException(String[] sa) {
		// Always a new row, never added to the exception grid.
		GRow gr = createException(new GRow(), sa, null);
		if (grOut_ != null)
			grOut_.add(gr);
		return gr;
	}
	// ----------------------------------------------------------------------
	/**
	 * Create an exception based upon this rule
	 * @param gr Row to modify
	 * @param sa Parameter for label and text. May contain definitions,
	 * but these must have been added into vars prior to calling this routine.
	 */
	private GRow createException(GRow gr, String[] sa, String rid) {

		gr.setText(0, rule);
		// "F" marks the row as raised in this run, matching the reset in runRuleEx.
		gr.setText(2, "F");
		gr.setText(3, (sa == null) ? label : GUtil.parseText(label, sa));
		gr.setText(4, (sa == null) ? text : GUtil.parseText(text, sa));
		gr.setText(15, (sa == null) ? "" : parms2string(sa));
		GRow gra = gr.getRow(16);
		// This back-reference is used by getRule. setFlags comes last because it reads this row's
		// condition in column 20 and its attribute row.
		gra.setObject(0, this);
		gr.setText(17, (rid != null) ? rid : ruleid);
		setFlags(gr);

		return gr;
	}
	// ----------------------------------------------------------------------
	/**
	 * Check expenses
	 * @param grOut Out grid
	 * @param drExps Expenses
	 * @param drExp Expense of interest
	 * @param grOld Previous row
	 * @param grPar Parent row (may be null)
	 */
	protected static void checkExp(GRow grOut, GRow drExps, GRow drExp, GRow grOld, GRow grPar) {
		// Same mark, rerun and delete cycle as runRuleEx, for one expense's own exceptions. The
		// call below passes a null output, so raised exceptions go only into the expense's list.
		GRow gre = drExp.getRow(44);
		for (int i = gre.count() - 1; i >= 0; --i) {
			GRow gra = gre.getRow(i);
			if (gra.getText(2).equals("F"))
				gra.setText(2, "X");
		}

		runRules(GUtil.getWho(), WHOE, drExps, drExp, grPar, null, grOld, G.vars.getFilter());

		for (int i = gre.count() - 1; i >= 0; --i) {
			if (gre.getRow(i).getText(2).equals("X"))
				gre.delete(i); 
		}
		
		grOut.setSize(0);
		getApplies(grOut, gre, GUtil.getWho());
	}
	// ----------------------------------------------------------------------
	/**
	 * Check rule
	 * @param tr Rule
	 * @param gr Row
	 */
	protected static boolean isOk(TccRule tr, GRow gr) {
		boolean rc = true;
		char c = tr.disid;
		String s = gr.getText(14);
		boolean b = s.length() == 0;

		switch (c) {
			// Type 3 needs a value in column 14.
			case '3' : if (b)
						  rc = false;
						  break;

			case '4' :
			case '5' : if (b) {
						  rc = false;
						  break;
					  }
					  // Types 4 and 5 fail when the value is one of the "/"-delimited tags of diswhy
					  // and column 21 is blank.
					  if ((tr.diswhy != null) && (tr.diswhy.indexOf("/" + s + "/") != -1) && (gr.isBlank(21)))
						  rc = false;
					  break;

			case '6' :
			case '7' :
			case '8' :
					  if (b)
						  rc = false;
					  // Type 6 only needs a value. When column 21 is blank, type 7 fails on NO and
					  // type 8 fails on YES.
					  if ((c == '6') || !s.equals((c == '7') ? GUtil.NO : GUtil.YES) || !gr.isBlank(21))
						  break;
					  rc = false;
					  break;
		}
		// A matching stop action always fails the check.
		rc &= getStop(tr, gr) == null;
		return rc;
	}
	// ----------------------------------------------------------------------
	/**
	 * Get WhoE flag for exceptions.
	 */
	protected static int getWhoE() {
		sumRules();
		int w = whoE_;
		// A whoE_ of -1 defers to FeList.
		if (w == -1) {
			w = ((FeList)G.getObject("exc.fe.FeList")).getWhoE();
		}
		return w;
	}
	// ----------------------------------------------------------------------
	/**
	 * Run rules on base data.
	 * @return TEAGRow containing all exceptions. 
	 */
	protected static GRow runRules() {
		return runRuleEx(GUtil.getWho(), true, null, G.vars.getFilter());
	}
	// ----------------------------------------------------------------------
	/**
	 * Run rules on base data.
	 * @param fl Filter for use in processing
	 * @return TEAGRow containing all exceptions. 
	 */
	protected static GRow runRules(GVarFilter fl) {
		return runRuleEx(GUtil.getWho(), true, null, fl);
	}
	// ----------------------------------------------------------------------
	/**
	 * Run rules on base data.
	 * @param ids Rule identifier to process for this run. 
	 * @return TEAGRow containing all exceptions. 
	 */
	protected static GRow runRules(String ids) {
		return runRules(new String[] {ids});
	}
	// ----------------------------------------------------------------------
	/**
	 * Run rules on base data.
	 * @param ids Rule identifiers to process for this run. 
	 * @return TEAGRow containing all exceptions. 
	 */
	protected static GRow runRules(String[] ids) {
		return runRuleEx(GUtil.getWho(), true, ids, G.vars.getFilter());
	}
	// ----------------------------------------------------------------------
	/**
	 * Process rule for data
	 * @param forwho Who flag to use.
	 * @param all If true, then exceptions with flag Q will be returned.
	 * @param ids Rule identifiers to process for this run (if value is null, then do not filter rules).
	 * Otherwise, filter to include only that set.
	 * @param fl Filter for use in processing
	 * @return TEAGRow containing all exceptions.
	 */
	protected static GRow runRuleEx(int forwho, boolean all, String[] ids, GVarFilter fl) {

		// Set up audit/exception run
		TccRule t = null;
		boolean fExcept = GUtil.getWho() == 32;
		boolean fAudit  = GUtil.getWho() == 64;
		if (fExcept || fAudit) {
			// Pseudo-rule "_EX" with ID "-1", on-demand frequency, disposition "*^E1", no actions
			// and an empty label and text. It only owns rows not raised by rules.
			t = new TccRule();
			t.setValues(null, "", new String[] {"-1", "_EX",
					"O", "*^E1", "", "^"});
		}

		// Create an output array
		GRow grOut = new GRow();

		// Reset non-user-defined exceptions
		GRow grExcepts = G.data.getRow("EXC");
		int count = grExcepts.count();
		GRow grTemp;
		// Every exception raised by rules ("F") is marked "X" before the rules run. Rows raised
		// again get "F" back, and those still "X" are deleted by cleanUp, so filtering and cleanup
		// must follow all passes. Rows not raised by rules are kept. In exception (32) or audit
		// (64) mode they are forced to "E" and attached to the pseudo-rule, so later filtering
		// always finds a rule on them.
		for (int i = count - 1; i >= 0; --i) {
			grTemp = grExcepts.getRow(i);
			if (grTemp.getText(2).equals("F"))
				grTemp.setText(2, "X");
			else if (fExcept || fAudit) {
				grTemp.setText(18, "E");
				grTemp.setText(19, "1");
				setRule(grTemp, t);
				grOut.add(grTemp);
			}
		}

		// Reset expense exceptions (both parent and child)
		GRow grExpenses = G.data.getRow("EXP");
		count = grExpenses.count();
		GRow grExpExc, grTemp1;
		GRow grTempa = null;
		for (int i = 0; i < count; ++i) {
			// Pass k 0 handles the expense itself as one row. Pass k 1 handles each of its
			// children in column 46.
			for (int k = 0; k < 2; ++k) {
				grTemp = grExpenses.getRow(i);
				int countn = 1;
				if (k == 1) {
					grTempa = grTemp.getRow(46);
					countn = grTempa.count();
				} 

				for (int n = 0; n < countn; ++n) {
					if (k == 1)
						grTemp = grTempa.getRow(n);

					grExpExc = grTemp.getRow(44);
					int count1 = grExpExc.count();
					for (int j = count1 - 1; j >= 0; --j) {
						grTemp1 = grExpExc.getRow(j);
						if (grTemp1.getText(2).equals("F"))
							grTemp1.setText(2, "X");
						else if (fExcept || fAudit) {
							grOut.add(grTemp1);
							grTemp1.setObject(7, grTemp);
						}
					}
				}
			}
		}

		// Run through rules (non-parental)
		runRules(forwho, RULE, grExpenses, null, null, grOut, null, fl);

		// Run through exception rules for each parent expense and subexpense
		GVarFilter fl1 = fl.copy();
		// Preceded by a RULE pass over all expenses with no current expense, so rules see a null
		// sheet code there. Here each expense runs as WHOE and each child runs as PRE with its
		// parent.
		for (int i = 0; i < count; ++i) {
			GRow gr = grExpenses.getRow(i);
			// fl1 is a copy, so setting each expense's date leaves the caller's filter unchanged.
			fl1.setDate(gr.getDate(2));
			runRules(forwho, WHOE, grExpenses, gr, null, grOut, gr, fl1);
			if (gr.hasField(46)) {
				GRow gra = gr.getRow(46);
				int counta = gra.count();
				for (int j = 0; j < counta; ++j) {
					GRow grb = gra.getRow(j);
					fl1.setDate(grb.getDate(2));
					runRules(forwho, PRE, grExpenses, grb, gr, grOut, grb, fl1);
				}
			}
		}

		// Remove disallowed exceptions
		filterOut(grOut, forwho, all, ids);

		// Clean up lists
		cleanUp(forwho);

		lastExc_ = grOut;
		return grOut;
	}
	// ----------------------------------------------------------------------
	/**
	 * Get result of rule check
	 */
	protected static GRow getResult() {
		return (lastExc_ != null) ? lastExc_ : new GRow();
	}
	// ----------------------------------------------------------------------
	/**
	 * Clean grid for display filters/ordering
	 * @param grOut Grid to change
	 * @param forwho Who to allow for
	 * @param all True to allow entries with flag Q as well.
	 * @param ids String array of all rule identifiers to work upon.
	 * If null, then all items are included. Otherwise
	 * only items matching the prescribed list are included.
	 */
	protected static void filterOut(GRow grOut, int forwho, boolean all, String[] ids) {
		int count = grOut.count();
		char c;
		for (int i = count - 1; i >= 0; --i) {
			GRow grTemp = grOut.getRow(i);
			// Rows with status "C" are always kept and shown as "E". Other rows are removed when
			// their rule's who does not match, when Q is excluded by all, or when their ID is not
			// in ids.
			if (grTemp.getText(2).equals("C"))
				grTemp.setText(18, "E");
			else {
				c = grTemp.getText(18).charAt(0);
				TccRule tr = getRule(grTemp);
				if (((forwho & tr.diswho) == 0) || ((c == 'Q') && !all) ||
						((ids != null) && (GUtil.find(ids, grTemp.getText(17)) == -1)))
					grOut.delete(i);
			}
		}
	}
	// ----------------------------------------------------------------------
	/**
	 * Remove exception entries marked for deletion
	 * @param forwho Who flag (unused)
	 */
	private static void cleanUp(int forwho) {
		GRow grExcepts = G.data.getRow("EXC");
		int count = grExcepts.count();
		for (int i = count - 1; i >= 0; --i) {
			GRow grTemp = grExcepts.getRow(i);
			if (grTemp.getText(2).equals("X"))
				grExcepts.delete(i);
		}
		cleanUpExp(G.data.getRow("EXP"), true);
	}
	// ----------------------------------------------------------------------
	/**
	 * Clean expense entry exception entries
	 */
	private static void cleanUpExp(GRow grExp, boolean recurse) {
		int count = grExp.count();
		GRow grTemp;
		GRow grExpExc;
		for (int i = 0; i < count; ++i) {
			grTemp = grExp.getRow(i);
			grExpExc = grTemp.getRow(44);
			int count1 = grExpExc.count();
			for (int j = count1 - 1; j >= 0; --j) {
				GRow grTemp1 = grExpExc.getRow(j);
				if (grTemp1.getText(2).equals("X"))
					grExpExc.delete(j);
			}

			// Children are cleaned one level deep only.
			if (recurse && !grTemp.isBlank(46))
				cleanUpExp(grTemp.getRow(46), false);
		}
	}
	// ----------------------------------------------------------------------
	/**
	 * Add all routing commands and flags from a row to the arrays.
	 */
	private static void sumRule(GRow gr, String[] pp, int[] ii) {
		for (int i = gr.count() - 1; i >= 0; --i) {
			GRow gra = gr.getRow(i).getRow(16);
			// Any row with X or U routing sets the matching flag. Commands are added to route_
			// once each, compared by exact text.
			if (gra.getText(2).equals("X"))
				pp[0] = "X";
			if (gra.getText(3).equals("X"))
				pp[1] = "X";
			
			String[] sa = gra.getArray(4);
			for (int j = 0; j < sa.length; ++j) {
				boolean found = false;
				for (int k = route_.size() - 1; k >= 0; --k) {
					String s = (String)route_.elementAt(k);
					if (s.equals(sa[j])) {
						found = true;
						break;
					}
				}
				if (!found)
					route_.addElement(sa[j]);
			}

			// ORs in the who bits of exceptions marked "E".
			ii[0] |= (int)gra.getNumber(1);
		}
	}
	// ----------------------------------------------------------------------
	/**
	 * Get routing instructions so that the approval process may be run.
	 * @param p Person profile.
	 * @return Grid containing ordered list of people to route to. The following
	 * columns are defined:<br/>
	 * <p>Column 0. Employee ID.</p>
	 * <p>Column 1. Employee first name.</p>
	 * <p>Column 2. Employee middle name.</p>
	 * <p>Column 3. Employee last name.</p>
	 * <p>Column 4. Employee role (2=approver, 8=certifier).</p>
	 * <p>Column 5. Employee order.</p>
	 * <p>Column 6. Who (always 2).</p>
	 */
	protected static GRow getRouting(GRow p) {
		GRow grOut = new GRow();
		String[] sa = route_.toStringArray();
		// Approvers (role 2) come from RA commands unless blocked by BA. Certifiers (role 8) come
		// from RC commands and are skipped when an RA for the same who exists, unless a BA for it
		// exists too. Approvers precede certifiers. route_ holds whatever the last sumRules
		// collected.
		extractRoute(grOut, p, sa, "RA", "BA", null, 2);
		extractRoute(grOut, p, sa, "RC", "RA", "BA", 8);
		return grOut;
	}
	// ----------------------------------------------------------------------
	/**
	 * Add appender of blocks to a routing array
	 * @param grOut GRow of routing instructions to append
	 * @param profile Employee profile
	 * @param ra Routing appender
	 * @param rablock Routing appender block
	 * Append routing only if rablock is not found, or blockOverride is found within the array.
	 */
	private static void extractRoute(GRow grOut, GRow profile, String[] sa, String ra, String rablock, String blockOverride, int role) {
		GRow out = new GRow();
		for (int i = 0; i < sa.length; ++i) {
			if (sa[i].startsWith(ra)) {
				GRow gra = null;
				String[] sa1 = GUtil.getTokens(sa[i], '/');
				int ln = sa1.length;
				int order = 0;
				String who = "";

				// "RA/MGR/3" gives who "MGR" and order 3, "RA/MGR" gives order 1, and "RA" alone
				// gives who "" and order 0. A given order is raised to at least 1.
				if (ln > 1) {
					who = sa1[1];
					order = 1;
				}
				if (ln > 2)
					order = (int)Math.max(1, GUtil.str2num(sa1[2]));

				// The block key is rablock followed directly by who. With an empty who, any
				// command starting with rablock blocks.
				int k = GUtil.startsWith(sa, rablock + who);
				if (k != -1)
					if (blockOverride == null)
						continue;
					else {
						k = GUtil.startsWith(sa, blockOverride + who);
						if (k == -1)
							continue;
					}

				// With no who, the person comes from profile columns 7 to 10. A named who must be
				// a variable whose text has exactly two '^' tokens, or it is skipped.
				if (who.length() == 0) {
					gra = new GRow();
					gra.setText(TccRule.EMPID, profile.getText(7));
					gra.setText(TccRule.FIRST, profile.getText(8));
					gra.setText(TccRule.MIDDLE, profile.getText(9));
					gra.setText(TccRule.LAST, profile.getText(10));
					gra.setNumber(TccRule.ORDER, order);
				} else {
					sa1 = GUtil.getTokens(G.vars.getText(who), '^');
					if (sa1.length == 2) {
						gra = new GRow();
						gra.setText(TccRule.EMPID, sa1[0]);
						gra.setText(TccRule.FIRST, sa1[1]);
						gra.setText(TccRule.MIDDLE, "");
						gra.setText(TccRule.LAST, "");
						gra.setNumber(TccRule.ORDER, order);
					}
				}

				if (gra != null) {
					gra.setNumber(TccRule.ROLE, role);
					gra.setNumber(TccRule.WHO, 2.0);
					out.addRow(gra);
				}
			}
		}

		out.sort(TccRule.ORDER, true);
		int cnt = out.count();
		for (int i = 0; i < cnt; ++i)
			grOut.addRow(out.getRow(i));
	}
	// ----------------------------------------------------------------------
	/**
	 * Run through all rules and get a list of any routing actions and Exp/Approve flags.
	 */
	protected static void sumRules() {
		String[] pp = new String[2];
		pp[0] = pp[1] = "";
		// route_ is static, so getRouting reads what this call leaves.
		route_.removeAllElements();
		int[] ii = new int[1];
		ii[0] = 0;

		sumRule(G.data.getRow("EXC"), pp , ii);
		GRow gr = G.data.getRow("EXP");
		for (int i = gr.count() - 1; i >= 0; --i) {
			GRow gra = gr.getRow(i);
			sumRule(gra.getRow(44), pp , ii);
			GRow grb = gra.getRow(46);
			for (int j = grb.count() - 1; j >= 0; --j)
				sumRule(grb.getRow(j).getRow(44), pp, ii);
		}

		gr = G.data.getRow("CLM");
		// Columns 54 and 55 get "X" if any exception has X or U routing respectively, otherwise
		// "".
		gr.setText(54, pp[0]);
		gr.setText(55, pp[1]);

		whoE_ = ii[0];
	}
	// ----------------------------------------------------------------------
	/**
	 * Reset the cached exception grid
	 */
	protected static void freeRes() {
		grExcepts = G.data.getRow("EXC");
	}
	// ----------------------------------------------------------------------
	/**
	 * Set receipt for rule
	 * @param add True to add receipt. If set to false, the receipt is removed.
	 * @param desc String array of description of different configurations of receipt
	 */
	protected void setReceipt(boolean add, String[] desc) {
		if (add)
			TccBase.setReceipt(ruleid, desc, hasStop, grExp_);
		else
			TccBase.deleteReceipt(ruleid, grExp_);
	}
	// ----------------------------------------------------------------------
	/**
	 * Get currency parameter for rule.
	 * @param i Index of parameter.
	 * @return Value of variable
	 */
	protected double getCurrency(int i) {
		// Parameter i is read from suffix i + 5, after the override suffixes 0 to 4. With key
		// "K1", getCurrency(0) reads "D:RULE.K1:5".
		return G.vars.getCurrency(stempre_ + (i + 5));
	}
	// ----------------------------------------------------------------------
	/**
	 * Get text parameter for rule.
	 * @param i Index of parameter.
	 * @return Value of variable
	 */
	protected String getText(int i) {
		return G.vars.getText(stempre_ + (i + 5));
	}
	// ----------------------------------------------------------------------
	/**
	 * Get number parameter for rule.
	 * @param i Index of parameter.
	 * @return Value of variable
	 */
	protected double getNumber(int i) {
		return G.vars.getNumber(stempre_ + (i + 5));
	}
	// ----------------------------------------------------------------------
	/**
	 * Get custom labels for rule
	 */
	protected String[] getLabels() {
		return ulabs_;
	}
	// ----------------------------------------------------------------------
	/**
	 * Check rules upon data
	 * @param grIn Input data
	 * @param grOut Output of rule check
	 * @param f Filter used for check
	 */
	protected static void checkRules(GRow grIn, GRow grOut, GVarFilter f) {
		GRow gre = new GRow();
		runRules(GUtil.getWho(), RULE, grIn, null, null, gre, null, f);
		// Rules write into a fresh grid, and only exceptions applying to the current who are
		// copied to grOut.
		grOut.setSize(0);
		getApplies(grOut, gre, GUtil.getWho());
	}
	// ----------------------------------------------------------------------
	/**
	 * Get filter used by this rule
	 * @return Filter for this rule
	 */
	protected GVarFilter getFilter() {
		return filter_;
	}
	// ----------------------------------------------------------------------
	/*
	 * Get overridden value
	 */
	private String getOverride(String pre, String def) {
		pre = stempre_ + pre;
		// An existing override wins even when its text is empty. An empty frequency override then
		// fails at charAt and rejects the rule. An empty label override gives an empty label and
		// text.
		if (G.vars.exists(pre))
			def = G.vars.getText(pre);
		return def;
	}
}
