package exc.gx;

import exc.client.GHost;
import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * G.vars: the variables, keyed by name. A loaded name holds a GVector of its GVar definitions in
 * GVar order (name, profile order through the CRF table, load sequence); lookups take the first
 * definition whose filter holds under the current filter (today, current form). setVar stores a
 * single GVar, and G.setVarEx may put any object.
 * <p>
 * The configuration cache holds one child row per profile instance, identified by the id in
 * its text 0: fields 0-3 are the inventory sent back to the server (as FeLogon does), field 4 the
 * client lines "[forms^start^stop^ufilter^~]NAME=value", and field 5 a GRow of tables (named rows whose array
 * 0 holds the records). The profile list (config "profiles") orders the instances in its array 0;
 * loadServer saves the cache as [row 0 cache, row 1 profiles, text 2 language].
 */
public class GXVarMon extends Hashtable
{
	private GRow		cache_		= new GRow();
	private GRow		inst_		= null;
	private String		file_		= null;
	private String		form_		= null;
	private String		currency_	= "";
	private GVarFilter	filter_		= null;
	private int			seq_		= 0;
	private Hashtable	regSaved_	= new Hashtable();

public GXVarMon(int elements)
{
	super(elements);
	setFilter();
}

private void setFilter()
{
	filter_ = new GVarFilter(G.today(), G.today(), form_, null);
	filter_.exact_ = false;
}

/*******************************************************************************
**	LOOKUPS
*******************************************************************************/
/**
 * Returns the value of the first definition that applies, the stored object for a name put
 * directly, or null.
 */
public Object getVar(String name)
{
	Object o = get(name);
	if (o instanceof GVector)
	{
		GVector v = (GVector) o;
		for (int i = 0; i < v.size(); i++)
		{
			GVar gv = (GVar) v.elementAt(i);
			if (gv.applies(filter_))
				return gv.getValue();
		}
		return null;
	}
	return o instanceof GVar ? ((GVar) o).getValue() : o;
}

public String getText(String name)
{
	Object o = getVar(name);
	return o == null ? "" : o instanceof String ? (String) o : o.toString();
}

public double getNumber(String name)	{ return GUtil.str2num(getText(name)); }

public boolean exists(String name)	{ return getVar(name) != null; }

/**
 * The values of all applicable definitions of name, in order; a String[] value is returned as
 * it is.
 */
public String[] getArray(String name)
{
	Object o = get(name);
	if (o instanceof GVector)
	{
		GVector v = (GVector) o, r = new GVector();
		for (int i = 0; i < v.size(); i++)
		{
			GVar gv = (GVar) v.elementAt(i);
			if (gv.applies(filter_) && gv.getValue() != null)
				r.addElement(gv.getValue());
		}
		return r.toStringArray();
	}
	o = getVar(name);
	if (o instanceof String[])
		return (String[]) o;
	return o == null ? new String[0] : new String[] { o.toString() };
}

/**
 * All definitions of name, whatever their filters (the callers test getFilter themselves).
 */
public GVar[] getVars(String name)
{
	Object o = get(name);
	if (o instanceof GVar)
		return new GVar[] { (GVar) o };
	if (!(o instanceof GVector))
		return new GVar[0];
	GVector v = (GVector) o;
	GVar[] va = new GVar[v.size()];
	v.copyInto(va);
	return va;
}

/**
 * The records of a configuration table, searched through the profiles in order, or an empty array.
 */
public String[] getTable(String name)
{
	String[] names = inst_ != null ? inst_.getArray(0) : null;
	int n = names != null ? names.length : cache_.count();
	for (int i = 0; i < n; i++)
	{
		GRow r = names != null ? findCache(names[i]) : cache_.getRow(i);
		if (r == null || !(r.field(5) instanceof GRow))
			continue;
		GRow t = (GRow) r.field(5);
		int k = t.findByName(name);
		if (k != -1)
			return t.getRow(k).getArray(0);
	}
	return new String[0];
}

/**
 * An amount for the current currency. A value "CUR^amount~CUR^amount" gives the amount of the
 * entry for the current currency (or the first plain amount); a plain value is the amount.
 */
public double getCurrency(String name)	{ return getCurrency(name, null); }

public double getCurrency(String name, GVarFilter f)
{
	String s = null;
	Object o = get(name);
	if (f != null && o instanceof GVector)
	{
		GVector v = (GVector) o;
		for (int i = 0; i < v.size() && s == null; i++)
		{
			GVar gv = (GVar) v.elementAt(i);
			if (gv.applies(f))
				s = String.valueOf(gv.getValue());
		}
	}
	else
		s = getText(name);
	if (s == null || s.length() == 0)
		return -1;
	String[] sa = GUtil.getTokens(s, '~');
	String def = null;
	for (int i = 0; i < sa.length; i++)
	{
		String[] p = GUtil.getTokens(sa[i], '^');
		if (p.length > 1 && p[0].equals(currency_))
			return GUtil.str2num(p[1]);
		if (p.length == 1 && def == null)
			def = p[0];
	}
	return def != null ? GUtil.str2num(def) : -1;
}

public void setCurrency(String cur)	{ currency_ = cur == null ? "" : cur; }

public String getCurrency()	{ return currency_; }

/** The live current filter. */
public GVarFilter getFilter()	{ return filter_; }

/** A copy of the current filter, for testing other dates. */
public GVarFilter getFilterInstance()	{ return filter_.copy(); }

/** Sets the current form type, which definitions with a form list are tested against. */
public void setForm(String form)
{
	form_ = form;
	setFilter();
}

/** The profile instances last loaded (array 0 = the ordered instance ids). */
public GRow getInstances()	{ return inst_; }

/** The inventory of the cached configuration (fields 0-3 of each row), sent with config requests. */
public GRow getProfileCtl()
{
	GRow gr = new GRow();
	for (int i = cache_.count() - 1; i >= 0; i--)
	{
		GRow r = new GRow();
		r.load(cache_.getRow(i), 0, 3);
		gr.addRow(r);
	}
	return gr;
}

/*******************************************************************************
**	SETTING
*******************************************************************************/
public void setVar(String name, Object value)
{
	put(name, new GVar(name, value));
}

private void addVar(GVar v)
{
	Object o = get(v.getName());
	GVector gv;
	if (o instanceof GVector)
		gv = (GVector) o;
	else
		put(v.getName(), gv = new GVector(4));
	int i = gv.size();
	while (i > 0 && v.isLessThan((GVar) gv.elementAt(i - 1), -1))
		i--;
	gv.insertElementAt(v, i);
}

/**
 * Adds one line "[filter~]NAME=value". Lines without a name are skipped. The server marks its
 * data lines "D:NAME[.key:parm]" (kept so) and its stem filter lines "S:NAME[.key]" (read as NAME).
 */
private void addLine(String pre, String profile, String line, int ord)
{
	int e = line.indexOf('=');
	if (e <= 0)
		return;
	String left = line.substring(0, e);
	int t = left.lastIndexOf('~');
	String n = left.substring(t + 1);
	GVar v = new GVar(pre, profile, t == -1 ? null : left.substring(0, t), n.startsWith("S:") ? n.substring(2) : n,
		line.substring(e + 1), ord);
	v.setSeq(seq_++);
	addVar(v);
}

/**
 * Loads ini lines "NAME=value" (bootini.tbl) with the name prefix. Blank and '#' lines are
 * skipped; a later line for a name replaces an earlier one.
 */
public void loadIniEx(String[] lines, String prefix)
{
	for (int i = 0; i < lines.length; i++)
	{
		String s = lines[i].trim();
		int e = s.indexOf('=');
		if (s.length() == 0 || s.charAt(0) == '#' || e <= 0)
			continue;
		String n = s.substring(0, e).trim();
		setVar(prefix != null ? prefix + n : n, s.substring(e + 1).trim());
	}
}

/**
 * Loads the registration settings: table "REGINI_<lang>", else "REGINI", of the given profiles,
 * as "SYS@" ini lines. The values they replace are kept, and loadRegIni(null) puts them back.
 */
public void loadRegIni(String lang)	{ loadRegIni(lang, null); }

public void loadRegIni(String lang, String[] profiles)
{
	for (Enumeration en = regSaved_.keys(); en.hasMoreElements(); )
	{
		String n = (String) en.nextElement();
		Object o = regSaved_.get(n);
		if (o == regSaved_)
			remove(n);
		else
			put(n, o);
	}
	regSaved_.clear();
	if (lang == null)
		return;
	GRow save = inst_;
	if (profiles != null)
	{
		inst_ = new GRow();
		inst_.setArray(0, profiles);
	}
	String[] sa = getTable("REGINI_" + lang);
	if (sa.length == 0)
		sa = getTable("REGINI");
	inst_ = save;
	for (int i = 0; i < sa.length; i++)
	{
		int e = sa[i].indexOf('=');
		if (e <= 0)
			continue;
		String n = "SYS@" + sa[i].substring(0, e).trim();
		if (!regSaved_.containsKey(n))
			regSaved_.put(n, containsKey(n) ? get(n) : regSaved_);
	}
	loadIniEx(sa, "SYS@");
}

/**
 * Adds configuration rows to the cache, only those of the listed profiles when cfgp is given. A
 * row holding only its inventory (unchanged on the server) keeps the cached data.
 */
public void addCache(GRow cfg, GRow cfgp)
{
	if (cfg == null)
		return;
	String[] names = cfgp != null ? cfgp.getArray(0) : null;
	for (int i = 0; i < cfg.count(); i++)
	{
		GRow r = cfg.getRow(i);
		if (names != null && GUtil.find(names, r.getText(0)) == -1)
			continue;
		GRow c = findCache(r.getText(0));
		if (c == null)
			cache_.addRow(r);
		else if (r.count() > 4)
			cache_.setRow(cache_.find(c), r);
	}
}

/** Drops every variable except the "SYS@" settings; the configuration cache is kept. */
public void clearVars()
{
	for (Enumeration en = keys(); en.hasMoreElements(); )
	{
		String n = (String) en.nextElement();
		if (!n.startsWith("SYS@"))
			remove(n);
	}
	GVar.crf_ = null;
	seq_ = 0;
}

/**
 * Loads the variables of the listed profiles from the cache, in profile order, builds the CRF
 * table from the "CRF.<name>=<profile~profile..>" definitions and saves the cache to file.
 */
public void loadServer(GRow cfgp, String file, String lang)
{
	inst_ = cfgp;
	String[] names = cfgp.getArray(0);
	for (int i = 0; i < names.length; i++)
	{
		GRow r = findCache(names[i]);
		if (r == null)
			continue;
		String[] lines = r.getArray(4);
		for (int j = 0; j < lines.length; j++)
			addLine(null, names[i], lines[j], i);
	}
	GVar[] crf = getVars("CRF");
	if (crf.length > 0)
	{
		GVar.crf_ = new Hashtable();
		for (int i = crf.length - 1; i >= 0; i--)
			GVar.crf_.put(crf[i].getKey(), new GXCrfItem(String.valueOf(crf[i].getValue()), names));
		for (Enumeration en = elements(); en.hasMoreElements(); )
		{
			Object o = en.nextElement();
			if (o instanceof GVector)
				GUtil.sortList((GVector) o, true, -1);
		}
	}
	if (file != null)
	{
		file_ = file;
		GRow f = new GRow();
		f.setRow(0, cache_);
		f.setRow(1, cfgp);
		f.setText(2, lang);
		f.saveFile(file);
	}
}

/**
 * Reloads the variables of the user id for the profile instances inst, unless they are the ones
 * loaded. Returns whether it reloaded.
 */
public boolean reload(GRow profile, GRow inst, String id) throws Exception
{
	String[] codes = inst != null ? inst.getArray(0) : new String[0];
	if (inst_ != null && java.util.Arrays.equals(codes, inst_.getArray(0)))
		return false;
	fetch(id, codes.length > 0 ? codes : null, null);
	return true;
}

/**
 * Reloads the user's variables in the current language (after a language change).
 */
public void reloadUser(GRow profile, String user) throws Exception
{
	fetch(user, inst_ != null ? inst_.getArray(0) : null, file_);
}

private void fetch(String user, String[] codes, String file) throws Exception
{
	GHost h = G.getHost();
	String lang = GUtil.lang.getID();
	if (h.getConfig(user, lang, getProfileCtl(), codes) != 0)
		throw new Exception(h.getText());
	GRow cfg = (GRow) h.getResult();
	GRow cfgp = (GRow) h.getResult("profiles");
	String l = (String) h.getResult("lang");
	clearVars();
	addCache(cfg, null);
	loadServer(cfgp, file, l != null ? l : lang);
}

private GRow findCache(String name)
{
	return cache_.findRow(0, name);
}
}
