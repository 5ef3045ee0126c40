package exc.com;

import exc.gx.G;
import exc.gx.GXAbort;
import exc.gx.GVar;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static utilities shared by client and server (tokens, number text, lists, files), plus the
 * client's session state and a few GUI helpers. G extends this class and hides some of its
 * static methods.
 */
public class GUtil
{
	/** data codes for yes and no */
	public final static String YES = "Y";
	public final static String NO = "N";

	/* localised labels, set by G.langReset */
	public static String YESNLS, NONLS, OK, CANCEL, CLOSE, DELETE, REJTXT, REJING;
	public static String ACTV, APPR, ARCH, CANC, COMP, PAID, DELT, DRFT, PREP, REJC, SUBM, AUDS,
		COPY, PEND, RECV, AWAI;

	/** the current language; null on the server */
	public static GXLang lang = null;
	/** status code to localised label */
	public static Hashtable codes_ = new Hashtable();
	public static GRow drSysOptions = null;

	/** the applet, or null when running standalone */
	public static Applet app_ = null;
	public static String homedir_ = null;
	public static String installdir_ = null;
	public static URL url_ = null;

	public static boolean editableTemp_ = false;
	/** browser JVMs: Internet Explorer, Netscape */
	public static boolean ie = false, ns = false;
	public static boolean de = false, cdel = false;

	private static GVector languages_ = new GVector();
	private static boolean online_ = true;
	private static int who_ = 0, uwho_ = 0, access_ = 0;
	private static String status_ = null;
	private static String formType_ = "", formName_ = "";
	private static String error_ = null;
	private static long timeOut_ = 0;
	private static int dec_ = 2;

	public GUtil()
	{
	}

	public static void init()
	{
		codes_.clear();
	}

	// ------------------------------------------------------------- tokens and text

	/**
	 * Splits str at delim. Empty fields are kept, so "" gives {""}.
	 */
	public static String[] getTokens(String str, char delim)
	{
		return GXInstallerCommon.getTokens(str, delim);
	}

	/** sa[i] when present and not empty, otherwise def */
	public static String getToken(int i, String[] sa, String def)
	{
		return (sa != null && i >= 0 && i < sa.length && sa[i] != null && sa[i].length() > 0) ? sa[i] : def;
	}

	public static int str2int(String s)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public static double str2num(String s)
	{
		try
		{
			double d = Double.parseDouble(s.trim());
			return Double.isNaN(d) || Double.isInfinite(d) ? 0 : d;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/** '.' decimal point, no grouping, half-up rounding */
	public static String format(double d, int dec)
	{
		return new BigDecimal(Double.toString(d)).setScale(dec, RoundingMode.HALF_UP).toPlainString();
	}

	public static String format(int n, int dec)
	{
		return BigDecimal.valueOf(n).setScale(dec, RoundingMode.HALF_UP).toPlainString();
	}

	public static String format(long n, int dec)
	{
		return BigDecimal.valueOf(n).setScale(dec, RoundingMode.HALF_UP).toPlainString();
	}

	public static double round(double d, int dec)
	{
		return new BigDecimal(Double.toString(d)).setScale(dec, RoundingMode.HALF_UP).doubleValue();
	}

	/** plain text without trailing zeros */
	public static String f(double d)
	{
		return new BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString();
	}

	public static String f(int n)
	{
		return Integer.toString(n);
	}

	/** the default number of decimals, set from the primary currency */
	public static void setDecimal(int dec)
	{
		dec_ = dec;
	}

	/** s left-justified in a field of len characters */
	public static String left(String s, int len, char c)
	{
		StringBuffer sb = new StringBuffer(s);
		while (sb.length() < len)
			sb.append(c);
		sb.setLength(len);
		return sb.toString();
	}

	public static boolean isBlank(String s)
	{
		return s == null || s.trim().length() == 0;
	}

	public static boolean containsBlank(String s)
	{
		for (int i = 0; i < s.length(); i++)
			if (Character.isWhitespace(s.charAt(i)))
				return true;
		return false;
	}

	public static boolean isLettersOrDigits(String s)
	{
		for (int i = 0; i < s.length(); i++)
			if (!Character.isLetterOrDigit(s.charAt(i)))
				return false;
		return true;
	}

	/** not empty and all 0-9 */
	public static boolean isDigits(String s)
	{
		if (s == null || s.length() == 0)
			return false;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) < '0' || s.charAt(i) > '9')
				return false;
		return true;
	}

	/** null sorts first */
	public static int compareTo(String a, String b)
	{
		if (a == null)
			return b == null ? 0 : -1;
		return b == null ? 1 : a.compareTo(b);
	}

	public static void charFill(char[] ca, char c)
	{
		java.util.Arrays.fill(ca, c);
	}

	public static String array2str(String[] sa, char c)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < sa.length; i++)
		{
			if (i > 0)
				sb.append(c);
			sb.append(sa[i]);
		}
		return sb.toString();
	}

	public static int find(String[] sa, String s)
	{
		if (sa != null)
			for (int i = 0; i < sa.length; i++)
				if (sa[i] != null && sa[i].equals(s))
					return i;
		return -1;
	}

	public static int findIgnoreCase(String[] sa, String s)
	{
		if (sa != null)
			for (int i = 0; i < sa.length; i++)
				if (sa[i] != null && sa[i].equalsIgnoreCase(s))
					return i;
		return -1;
	}

	/** the first element starting with s, or -1 */
	public static int startsWith(String[] sa, String s)
	{
		if (sa != null)
			for (int i = 0; i < sa.length; i++)
				if (sa[i] != null && sa[i].startsWith(s))
					return i;
		return -1;
	}

	public static String parseText(String text, String[] toks)
	{
		return parseText(text, toks, '&');
	}

	/**
	 * Substitutes tokens at marker m: "&n" takes toks[n-1], a bare "&" the next token. A missing
	 * token becomes "".
	 */
	public static String parseText(String text, String[] toks, char m)
	{
		StringBuffer sb = new StringBuffer();
		int next = 0;
		int len = text.length();
		for (int i = 0; i < len; i++)
		{
			char c = text.charAt(i);
			if (c != m)
			{
				sb.append(c);
				continue;
			}
			int j = i + 1;
			while (j < len && Character.isDigit(text.charAt(j)))
				j++;
			int k = (j > i + 1) ? str2int(text.substring(i + 1, j)) - 1 : next++;
			if (toks != null && k >= 0 && k < toks.length && toks[k] != null)
				sb.append(toks[k]);
			i = j - 1;
		}
		return sb.toString();
	}

	/** "a^b~c^d" style: each element split on '^' */
	public static String[][] parseArray(String[] sa)
	{
		String[][] saa = new String[sa.length][];
		for (int i = 0; i < sa.length; i++)
			saa[i] = getTokens(sa[i], '^');
		return saa;
	}

	public static String[][] parseArray(String s)
	{
		return parseArray(getTokens(s, '~'));
	}

	public static void sortList(String[] sa, boolean asc)
	{
		for (int i = 1; i < sa.length; i++)
		{
			String s = sa[i];
			int j = i;
			for (; j > 0 && (asc ? compareTo(sa[j - 1], s) > 0 : compareTo(sa[j - 1], s) < 0); j--)
				sa[j] = sa[j - 1];
			sa[j] = s;
		}
	}

	/** stable sort of WCComparable elements; mask is passed to the comparisons */
	public static void sortList(Vector v, boolean asc, int mask)
	{
		int n = v.size();
		for (int i = 1; i < n; i++)
		{
			WCComparable o = (WCComparable)v.elementAt(i);
			int j = i;
			for (; j > 0; j--)
			{
				WCComparable p = (WCComparable)v.elementAt(j - 1);
				if (!(asc ? p.isGreaterThan(o, mask) : p.isLessThan(o, mask)))
					break;
				v.setElementAt(p, j);
			}
			v.setElementAt(o, j);
		}
	}

	public static void sleep(int ms)
	{
		sleep((long)ms);
	}

	public static void sleep(long ms)
	{
		WCUtil.sleep(ms);
	}

	// ------------------------------------------------------------- files

	/** the lines of a file, or null */
	public static GVector loadFile(String fn)
	{
		try (BufferedReader in = new BufferedReader(new FileReader(fn)))
		{
			GVector v = new GVector();
			String s;
			while ((s = in.readLine()) != null)
				v.addElement(s);
			return v;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static String[] loadFile2String(String fn)
	{
		GVector v = loadFile(fn);
		return v == null ? null : v.toStringArray();
	}

	/** the non-blank lines not starting with '#', as an array in field 0; null if unreadable */
	public static GRow loadFile2GRow(String fn)
	{
		GVector v = loadFile(fn);
		if (v == null)
			return null;
		GVector w = new GVector();
		for (int i = 0; i < v.size(); i++)
		{
			String s = (String)v.elementAt(i);
			if (s.length() > 0 && s.charAt(0) != '#')
				w.addElement(s);
		}
		GRow gr = new GRow();
		gr.setArray(0, w.toStringArray());
		return gr;
	}

	/** a file the client names by bare name: in an applet, in homedir_ (where G.listFiles looks) */
	public static String clientFile(String fn)
	{
		return isApplet() ? homedir_ + fn : fn;
	}

	public static boolean fileExists(String fn)
	{
		return new File(clientFile(fn)).exists();
	}

	/** 0 when deleted, -1 otherwise */
	public static int deleteFile(String fn)
	{
		return new File(clientFile(fn)).delete() ? 0 : -1;
	}

	// ------------------------------------------------------------- languages

	/** adds a language definition "id~name~date~number[~..]", replacing one with the same id */
	public static void addLanguage(String def)
	{
		String id = getTokens(def, '~')[0];
		for (int i = 0; i < languages_.size(); i++)
			if (getTokens((String)languages_.elementAt(i), '~')[0].equalsIgnoreCase(id))
			{
				languages_.setElementAt(def, i);
				return;
			}
		languages_.addElement(def);
	}

	/** the raw language definitions */
	public static GVector getLanguages()
	{
		return languages_;
	}

	/** the definition of language id (case ignored), or null */
	public static String getLangInf(String id)
	{
		for (int i = 0; i < languages_.size(); i++)
		{
			String s = (String)languages_.elementAt(i);
			if (getTokens(s, '~')[0].equalsIgnoreCase(id))
				return s;
		}
		return null;
	}

	public static void setLanguage(String id)
	{
		String s = getLangInf(id);
		if (s != null)
			lang = new GXLang(s);
	}

	/** adds the definitions held in the config variables named LANGDEF */
	public static void loadLanguages()
	{
		GVar[] va = G.vars.getVars("LANGDEF");
		for (int i = 0; i < va.length; i++)
			addLanguage((String)va[i].getValue());
	}

	// ------------------------------------------------------------- client state

	public static boolean getOnline()
	{
		return online_;
	}

	public static void setOnline(boolean b)
	{
		online_ = b;
	}

	/** the user's role on the open form */
	public static int getWho()
	{
		return who_;
	}

	public static void setWho(int who)
	{
		who_ = who;
	}

	/** the user's roles at logon */
	public static int getUWho()
	{
		return uwho_;
	}

	public static void setUWho(int who)
	{
		uwho_ = who;
	}

	public static void setAccess(int access)
	{
		access_ = access;
	}

	public static boolean isRead()
	{
		return access_ == 0;
	}

	public static boolean isWrite()
	{
		return access_ != 0;
	}

	/** employee, preparer or submitter-for */
	public static boolean isCreator()
	{
		return who_ == 1 || who_ == 4 || who_ == 16384;
	}

	/** a creator on a new, draft, rejected or prepared form */
	public static boolean isCreating()
	{
		return isCreator() && (status_ == null || status_.equals(DRFT) || status_.equals(REJC)
			|| status_.equals(PREP));
	}

	/** the localised status of the open form, null for a new one */
	public static String getStatus()
	{
		return status_;
	}

	public static void setStatus(String s)
	{
		status_ = s;
	}

	public static String getFormType()
	{
		return formType_;
	}

	public static void setFormType(String s)
	{
		formType_ = s;
	}

	public static String getFormName()
	{
		return formName_;
	}

	public static void setFormName(String s)
	{
		formName_ = s;
	}

	/** the localised label of a status code, or the code itself */
	public static String getFormStatus(String code)
	{
		Object o = codes_.get(code);
		return o != null ? (String)o : code;
	}

	/** forms are saved on the local disk when offline */
	public static boolean getSaveLocal()
	{
		return !online_;
	}

	public static void setError(String s)
	{
		error_ = s;
	}

	/** idle time-out in milliseconds */
	public static void setTimeOut(long ms)
	{
		timeOut_ = ms;
	}

	// ------------------------------------------------------------- GUI

	/** queues a fatal message for the abort thread, which shows it and shuts down */
	public static void abort(String s)
	{
		GXAbort.post(s);
	}

	public static void beep()
	{
		Toolkit.getDefaultToolkit().beep();
	}

	public static Dimension getScreenSize()
	{
		return Toolkit.getDefaultToolkit().getScreenSize();
	}

	public static FontMetrics getFontMetrics(Font f)
	{
		return Toolkit.getDefaultToolkit().getFontMetrics(f);
	}

	public static boolean isApplet()
	{
		return app_ != null;
	}

	public static AppletContext getAppletContext()
	{
		return app_.getAppletContext();
	}

	/** installed by the ERS installer, into installdir_ */
	public static boolean ersInstaller()
	{
		return installdir_ != null;
	}
}
