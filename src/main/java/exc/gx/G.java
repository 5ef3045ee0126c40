package exc.gx;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import exc.client.GHost;
import exc.com.GData;
import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.com.GXDNumber;
import exc.com.GXLangText;
import exc.com.WCDate;
import exc.fe.FeProfile;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.swing.SwingUtilities;

import netscape.security.PrivilegeManager;

/**
 * All state is static and shared by every panel in the VM. init must run once first, since vars,
 * exr, data and the varSub buffers are created there.
 */
public class G extends GUtil
{
	public final static boolean real=true;

	public final static int WRK_PREPNAME = 0;
	public final static int WRK_SUBNAME  = 1;
	public final static int WRK_APPNAME  = 2;
	public final static int WRK_ROUTE = 3;

	public final static int RESIZE = 1;
	public final static int MOVE = 2;

	/* reserved row names in G */
	public final static String REJECT = "REJECT";
	public final static String PREPARERS = "PREP";
	public final static String USER = "USER";
	public final static String PROFILE = "PROFILE";
	public final static String PREFILL = "SYS@PREFILL";
	public final static String OPTIONS = "OPTIONS";
	public final static String WORK = "WRK";
	public final static String WORKLIST = "WORKLIST";

	public final static int TOP						=0;
	public final static int BOTTOM					=1;
	public final static int LEFT					=2;
	public final static int RIGHT					=3;
	public final static int CENTER					=4;
	/**
	 * Border style values double as drawBorder case numbers; TOP to CENTER reuse the same numbers
	 * for justification.
	 */
	public final static int ETCHIN					=2;
	public final static int ETCHOUT					=3;
	public final static int RAISED					=4;
	public final static int INSET					=5;

	protected final static double MAX_NUMBER = 100000000000d;
	/* GXItem types */
	protected final static int ITEM_ENTRY = 0;
	protected final static int ITEM_NUMBER = 1;
	protected final static int ITEM_TEXTAREA = 2;
	protected final static int ITEM_TEXT = 3;
	protected final static int ITEM_LTEXT = 4;
	protected final static int ITEM_GROUPBOX = 5;
	protected final static int ITEM_CHOICE = 6;
	protected final static int ITEM_PICTURE = 7;
	public final static int ITEM_SPREAD = 8;
	protected final static int ITEM_PANEL = 9;
	protected final static int ITEM_CALCULATOR = 10;
	protected final static int ITEM_CALENDAR = 11;
	protected final static int ITEM_INTERNAL = 12;
	protected final static int ITEM_DRAW = 13;
	protected final static int ITEM_CUSTOM = 100;
	protected final static int ITEM_COMBO = 101;
	protected final static int ITEM_DATE = 102;
	protected final static int ITEM_NUMCALC = 103;
	protected final static int ITEM_CHECKBOX = 104;
	protected final static int ITEM_RADIOGROUP = 105;
	protected final static int ITEM_BUTTONGROUP = 106;
	protected final static int ITEM_BUTTON = 107;
	protected final static int ITEM_LIST = 108;
	protected final static int ITEM_TABS = 109;
	protected final static int ITEM_TOOLBAR = 110;

	protected final static int NA					= 0;
	protected final static int ITEM_INPUT_CX		= 50;
	protected final static int ITEM_INPUT_CY		= 16;
	protected final static int ITEM_ALIGN_SPACER	= 2;

	/* State inits */
	protected final static int GROUPBOX				= 0;
	protected final static int LINE					= 1;

	public final static int NOLINES=0;
	public final static int YLINES=1;
	public final static int XLINES=2;

	public static Font DEFAULT_FONT = null;
	public static Font FONT_BOLD = null;
	public static Font FONT_ITALIC = null;
	public static Font TIMES13 = null;

	public static Color COLOR_PANEL_BACKGROUND = new Color( 200, 216, 248);
	public final static Color COLOR_SELECTED	= new Color(  32, 32, 128);
	public final static Color COLOR_DISABLED	= new Color( 128, 128, 128);

	public static final Color MS_GRAY = new Color(224, 224, 224);

	/**
	 * Frames are kept in a five-slot ring managed by setFrame and removeFrame.
	 */
	private static final int framesToKeep_ = 5;
	private static int frameIndex_ = -1;
	private static Frame frames_[] = new Frame [ framesToKeep_ ];

	protected static Frame frame_ = null;
	protected static GPanel main_ = null;
	private static GHost session_ = null;
	private static String sessionID_ = null;
	private static int port_ = 0;
	private static String cgi_ = null;
	private static URL http_ = null;

	public final static int OS_UNKNOWN=0;
	public final static int OS_WIN=1;
	public final static int OS_MAC=2;
	public final static int OS_SUN=3;
	public final static int OS_AIX=4;

	public final static int VENDOR_UNKNOWN=0;
	public final static int VENDOR_MS=1;
	public final static int VENDOR_NC=2;

	protected final static int	tipMillis_ = 400;

	private final static boolean trace = false;
	
	/* system (shared) memory accessor classes */
	public static GXVarMon vars = null;
	public static GXExrMon exr = null;

	private static Hashtable fontHash_ = new Hashtable(50);
	private static StringBuffer fontBuffer_ = new StringBuffer(80);
	private static double lastDateUsed_ = today();
	private static boolean blockMouse_ = false;
	private static GCalc calc_ = null;
	private static GXFly fly_ = null;
	private static GXWatcher tip_ = null;
	private static Thread tipThread_ = null;
	private static Thread abortThread_ = null;
	private static GPanel panelFocus_ = null;
	protected static Hashtable imageHash_ = new Hashtable(200);
	private static Hashtable objectHash_ = new Hashtable(200);
	private static Hashtable profileHash_ = new Hashtable(10);
	private static Vector pops_ = new Vector();
	protected static GXItem trackingObject_ = null;
	private static Stack tracking_ = new Stack();
	public static GXClipboard clipboard = null;

	protected static Image butDown_ = null;
	protected static Image butUp_ = null;

	private static int vendor_ = VENDOR_UNKNOWN;

	private static int os_ = OS_UNKNOWN;

	public static GData data = null;

	private static MediaTracker tracker_ = null;
	private static Graphics gr_ = null;
	private static Image im_ = null;
	private static GRow smartList=null;
	private static GRow smartListAttrs=null;
	private static Hashtable smartListTags = null;
	private static GRow form1_=null;
	private static GRow last_=null;
	private static boolean nl_=true;

	protected static GXItem lastMove_=null;

	private static String qualifier_ = null;

	private static StringBuffer cl_ = new StringBuffer();

	private static StringBuffer vsValue_ = null;
	private static StringBuffer vsName_ = null;

	private static String[] days_ = null;
	private static String[] months_ = null;

	public static String NLSFORMC = "NLSFORMC";
	public static String NLSFORM = "NLSFORM";
	public static String NLSBASE = "NLSBASE";
    private static String prodid_ = "";
    public static String LANGPRO_DEF = "lang.pro";
    public static String LANGPRO = "";
    
	private static final String NLSSTART = "en_US~English (USA)~mm/dd/yy^1~.^,^3^-^-1.1";

	private static String rfName_= null;
	private static GXLangText rc_ = null;
	private static GXLangText rf_ = null;
	private static GXLangText rs_ = null;
	private static String locale_ = null;
	private static String nlsform_ = null;
	private static GRow langPro_ = null;

	public final static int WHODEF = 0x406F;
	
	
	/* filter hooks */
	public static GFilterInt filter_ = null;

    public static InputEvent event_;
	private static String access_="";
	private static boolean useLangPro_ = true;

	private static boolean fAbort_ = true;

	private static String cmpid_ = "CMP";
	public static boolean isJava2_ = false;
	public static boolean isJava2Ex_ = false;
    private static GXPopEx popit_ = null;
	/**
	 * G is the main class in GX and defines many useful functions.
	 */
	public G()
	{
		super();
	}

	public static void openForm(GRow profile)
	{
		// Part 2 of the profile holds the lists, and its LASTS row keeps saved variable values.
		form1_=FeProfile.getPart(profile,2);
		last_=form1_.getRow("LASTS");
		nl_=true;
	}

	/**
	 * load (initialize) smart lists
	 * @param profile GRow
	 */
	public static void loadLists(GRow profile)
	{
		// Rebuilding all three holders discards list state from any earlier load. openForm runs
		// only for a non-null profile; otherwise an earlier form1_ stays, or an empty one is made.
		smartList=new GRow();
		smartListAttrs=new GRow();
		smartListTags = new Hashtable();
		if (profile!=null)
			openForm(profile);
		if (form1_==null)
		{			form1_ = new GRow();
			last_=new GRow();
		}

		// Each LIST entry is "~"-separated: name, edit flag with an optional "^" sort code, save
		// type with an optional "^" keep count, then the source. Source "F^TR" reads the table
		// named in field 4; "V" takes the literal values from field 4 on. For example
		// "CUR~Y^A~Y^30~V~alpha~beta" gives an editable ascending list kept to 30 dated entries,
		// seeded with alpha and beta.
		String[] sa=vars.getArray("LIST");
		for (int i=0;i<sa.length;i++)
		{			String[] sa1=GUtil.getTokens(sa[i],'~');
			boolean tag = false;
			String[] src=null;
			if (sa1.length > 3)
			{				String sa2[] = GUtil.getTokens(sa1[3], '^');
				boolean trs = false;
				// In the source flags, T marks entries as "tag^text" pairs and R runs each table
				// value through varSub.
				if (sa2.length > 1)
				{					tag = sa2[1].indexOf("T") != -1;
					trs = sa2[1].indexOf("R") != -1;
				}
				if (sa2[0].equals("F"))
				{					src = vars.getTable(sa1[4]);
					// Only table sources are substituted; "V" values are used as written.
					if (src.length > 0 && trs)
					{						String[] sa3 = new String[src.length];
						for (int j = 0; j < src.length; j++)
							sa3[j] = varSub(src[j], vsName_, vsValue_);
						src = sa3;
					}
				} else if (sa2[0].equals("V"))
				{					src = new String[sa1.length - 4];
					for (int j = 0; j < src.length; j++)
						src[j] = sa1[j + 4];
				}
			}
			// The keep count defaults to 20 when the save type has no "^count" part.
			int k=20;
			int index=sa1[2].indexOf("^");
			if (index!=-1)
				k=(int)GUtil.str2num(sa1[2].substring(index+1));
			String sort =null;
			boolean update;
			if (sa1[1].indexOf('^')!=-1)
			{
				String sa2[]=GUtil.getTokens(sa1[1],'^');
				update = sa2[0].equals("Y");
				sort=sa2[1];
				// A sort code is kept only if it starts with A or D; anything else leaves the list
				// unsorted.
				if (sort.length() == 0 || "AD".indexOf(sort.charAt(0)) == -1)
					sort=null;
			}
			else
				update = sa1[1].equals("Y");

			loadList(sa1[0],src,update,sort,sa1[2],k,tag);
		}
	}

	/**
	 * saves current state of all lists to the profile
	 */
	public static void saveLists()
	{		int count=smartList.count();
		for (int i=0;i<count;i++)
		{			GRow gr=smartList.getRow(i);
			GRow attrs=smartListAttrs.getRow(gr.getName());

			String z;

			// Lists whose save type is empty or N are not persisted, but their selected value is
			// still recorded.
			if ((!attrs.getText(1).equals("N")) &&
					(!attrs.getText(1).equals("")))
    			saveList(gr.getName(),(int)attrs.getNumber(2));
			else
    			z="Z";

  			// Selections are stored with flag 0, unlike the public saveVar, which uses 1.
  			saveVar(gr.getName()+"_L",0);
		}
	}

	/**
	 * trims a list of dated elements based on keep condition
	 * @param name String
	 * @param max int
	 */
	protected static void trimList(String name,int max,char type)
	{		GRow gr=form1_.getRow(name);
		// Works on the persisted copy in form1_, not on the live list in smartList.
		int count=gr.count();
		if (gr.count()==0)
		{			return;
		}
		// For saved types the undated seed rows are removed and the rest cut to the newest max.
		// Other types are stored back unchanged.
		boolean save="YM".indexOf(type)!=-1;
		GRow temp=gr;
		if (save)
		{
			temp=(GRow)gr.copy();
			for (int i=count-1;i>=0;i--)
			{				if (gr.getRow(i).getDate(0)==0)
					temp.delete(i);
			}
			temp=trimDated(temp,max);
		}
		form1_.setRow(name,temp);
	}

	/**
	 * unified: init lists, save lists, trim lists
	 * @param name String
	 * @param init String[]
	 * @param update boolean
	 * @param sort String
	 * @param savetype String
	 * @param savecount int
	 */
	private static void loadList(String name,String[] init,boolean update,String sort,String savetype,int savecount,boolean tag)
	{		GRow grName=null;
		boolean date = true;
		// Save types Y and M persist the list in the form profile as dated rows, with the date in
		// field 0 and text from field 1. Any other type builds a new list on each load.
		char cSave=savetype.charAt(0);

		boolean save="YM".indexOf(cSave)!=-1;
		if (save)
		{			trimList(name, savecount, cSave);
			grName=form1_.getRow(name);
		} else
		{			grName = new GRow();
		}
		// Seed values are added when the list is empty. For M they are always added, merging them
		// into the saved entries.
		if (init != null && (cSave == 'M' || grName.count() == 0))
		{
			// Seed rows carry date 0, which trimList and, for M, saveList use to drop them before
			// persisting.
			double dateval=0;
			if (save && cSave=='M')
				dateval=0;
			if (tag)
				init = saveTags(name, init);
			for (int i=0;i<init.length;i++)
			{				GRow grRec = new GRow();
				int k = 0;
				if (save)
					grRec.setDate(k++, dateval);
				// A seed containing "^" fills consecutive text fields, one per token.
				if (init[i].indexOf('^') == -1)
				{					grRec.setText(k, init[i]);
				} else
				{					String[] sa = GUtil.getTokens(init[i], '^');
					for (int j = 0; j < sa.length; j++)
						grRec.setText(k++, sa[j]);
				}
				grName.addRow(grRec);
			}
			date=false;
		}
		// The sort code is a direction letter, optionally followed by a field number. For saved
		// lists the number is shifted by one to skip the date field. Bad codes are swallowed by
		// the catch.
		if (sort != null)
		{			try
			{				int fld = 0;
				if (sort.length() > 1)
					fld = (int) GUtil.str2num(sort.substring(1));
				if (save)
					++fld;
				grName.sort(fld, sort.charAt(0) == 'A');
			}
			catch (Exception e)
			{			}
		}
		smartList.setRow(name,grName);
		GRow gr=new GRow();
		gr.setText(0,update?"Y":"N");
		gr.setText(1,savetype);
		gr.setNumber(2,savecount);
		// The attrs row layout used by canEdit, canSave and saveLists is: 0 edit flag Y/N, 1 save
		// type string, 2 keep count.
		smartListAttrs.setRow(name,gr);
		// Restores the list's last selected value, saved under name+"_L".
		loadVar(name+"_L");
	}

	private static String[] saveTags(String name, String[] init)
	{		String s;
		String[][] tab = new String[init.length][2];
		String[] init2 = new String[init.length];
		int k;
		for (int i = 0; i < init.length; i++)
		{			s = init[i];
			// Split at the first "^" only, so the text may itself contain "^": "01^Open^x" gives
			// tag "01" and text "Open^x".
			k = s.indexOf('^');
			if (k == -1)
			{				GUtil.abort("Tagged table(" + name + ") has incorrect format.");
				return init;
			}
			String val = s.substring(k + 1);
			tab[i][0] = s.substring( 0, k);
			tab[i][1] = val;
			init2[i] = val;
		}
		// Only the texts are returned; the pairs stay in smartListTags for getListTag and
		// getListText.
		smartListTags.put(name, tab);
		return init2;
	}

	public static String getListTag(String list, String text)
	{		String[][] saa = (String[][]) smartListTags.get(list);
		if (saa == null)
			return text;
		// Searches from the end, so a later duplicate text wins. An unknown list or text comes
		// back unchanged.
		for (int i = saa.length - 1; i >= 0; i--)
		{			if (saa[i][1].equals(text))
				return saa[i][0];
		}
		return text;
	}

	/**
	 * rip off a tag from a table
	 * @param list String
	 * @param tag String
	 * @return String
	 */
	public static String getListText(String list, String tag)
	{		if (list == null || list.length() == 0)
			return tag;
		// Searches from the end, so a later duplicate tag wins. An unknown list or tag comes back
		// unchanged.
		String[][] saa = (String[][]) smartListTags.get(list);
		if (saa == null)
			return tag;
		for (int i = saa.length - 1; i >= 0; i--)
		{			if (saa[i][0].equals(tag))
				return saa[i][1];
		}
		return tag;
	}

	public static void tag2text(String list,GRow gr,int tag,int text)
	{
		boolean ok = list != null && list.length() > 0;
		String s=null;
		String s1=null;
		if (ok)
		{
			s = gr.getText(tag);
			ok&=s.length()>0;
		}
		if (ok)
		{
			s1 = getListText(list,s);
			// A lookup that returns its input counts as "not found", so a tag whose text equals
			// the tag itself also clears the target field.
			ok&=!s1.equals(s);
		}
		if (ok)
			gr.setText(text,s1);
		else
			gr.clear(text);
	}

	/**
	 * move saved tag to curreent row location
	 * @param list String
	 * @param gr GRow
	 * @param tag int
	 * @param text int
	 */

    public static void text2tag(String list,GRow gr,int tag,int text)
    {
		text2tag(list,gr,tag,text,"");
	}

	public static void text2tag(String list,GRow gr,int tag,int text,String def)
	{
		// list must be non-null here, unlike in tag2text. Unmatched text stores def, which is
		// empty for the four-argument form.
		boolean ok = list.length() > 0;
		String s1=null;
		String s=null;
		if (ok)
		{
			s = gr.getText(text);
			s1 = getListTag(list,s);
			ok &= !s1.equals(s);
		}
		if (ok)
			gr.setText(tag,s1);
		else
			gr.setText(tag,def);
	}

	/**
	 * save the current instance of a list
	 * @param name String
	 * @param max int
	 */
	protected static void saveList(String name,int max)
	{		GRow gr=smartList.getRow(name);
		int count=gr.count();
		if (gr.count()==0)
		{			return;
		}
		GRow attrs=smartListAttrs.getRow(name);
		// Only the part of the save type before "^" counts.
		String type=GUtil.getTokens(attrs.getText(1),'^')[0];
		GRow temp=gr;
		// Only for M are the date-0 seed rows stripped. Y lists are trimmed with them included,
		// and being oldest they are cut first.
		if (type.equals("M"))
		{
			temp=(GRow)gr.copy();
			for (int i=count-1;i>=0;i--)
			{				if (gr.getRow(i).getDate(0)==0)
					temp.delete(i);
			}
		}
		if ("YM".indexOf(type)!=-1)
			temp=trimDated(temp,max);
		form1_.setRow(name,temp);
  		saveVar(name+"_L",0);
	}

	public static void setDatedList(String name,String[] list)
	{		String s="";
		String s1="";
		String s2="";
		GRow gr=getList(name);
		GRow gr1=null;
		GRow gr2=null;
		GRow grTrim=new GRow(name);
		int count=gr.count();
		// The first pass drops blank texts and collapses runs of the same text. For example
		// a,a,"",b,a becomes a,b,a; only adjacent repeats merge.
		for (int i=0;i<count;)
		{
			gr1=gr.getRow(i);
			s1=gr1.getText(1).trim();
			if (s1.length()>0)
			{
				int j;
				for (j=i+1;j<count;j++)
				{
					gr2=gr.getRow(j);
					s2=gr2.getText(1).trim();
					if (!s2.equals(s1))
					{
						break;
					}
				}
				grTrim.add(gr1);
				i=j;
			}
			else
				i++;
		}
		// The collapsed copy replaces the live list only if something survived.
		if (grTrim.count()>0)
		{
			setList(grTrim,name);
			gr=grTrim;
		}
		count=gr.count();
		// This snapshot is not updated as rows are added, so a value repeated in list is appended
		// once per occurrence.
		String sa[]=new String[count];
		for (int i=0;i<count;i++)
			sa[i]=gr.getRow(i).getText(1).trim();
		for (int i=0;i<list.length;i++)
		{			s=list[i].trim();
			if (s.length()!=0)
			{				int j;
				for (j=0;j<count;j++)
				{					if (sa[j].equals(s))
						break;
				}
				if (j>=count)
				{					GRow grNew=new GRow();
					grNew.setDate(0,today());
					grNew.setText(1,s);
					gr.add(grNew);
				}
			}
		}
	}

	public static GRow getList(String name)
	{		return smartList.getRow(name);
	}

	public static void setList(GRow gr,String name)
	{		smartList.setRow(name,gr);
	}

	public static boolean canEdit(String name)
	{		return smartListAttrs.getRow(name).getText(0).equals("Y");
	}

	public static boolean canSave(String name)
	{		return !smartListAttrs.getRow(name).getText(1).equals("N");
	}

	/**
	 * save the current value of a variable
	 * @param name String
	 */
	public static void saveVar(String name)
	{		saveVar(name,1);
	}

	private static void saveVar(String name,int perm)
	{
		String s=vars.getText(name);
		// An empty value deletes the LASTS entry rather than storing a blank.
		if (s.length()>0)
		{			GRow gr=last_.getRow(name);
			gr.setText(0,vars.getText(name));
			gr.setNumber(1,perm);
		}
		else
		{			int i=last_.findByName(name);
			if (i!=-1)
				last_.delete(i);
		}
	}

	public static void loadVar(String name)
	{		vars.setVar(name,last_.getRow(name).getText(0));
	}

	/** used by saveList to trim an unsorted list based on its dated objects
	* @param gr GRow
	* @param max int
	* @return GRow
	*/
	private static GRow trimDated(GRow gr,int max)
	{		if (gr==null)
			return null;
		int count=gr.count();
		// Trimming happens only when over the limit: sort newest first, drop the tail, then
		// re-sort ascending by field 1. With 25 rows and max 20 the 5 oldest go. A list at or
		// under max keeps its current order.
		if (count>max)
		{			gr.sort(0,false);
			for (int i=count-1;i>=max;i--)
				gr.delete(i);
			gr.sort(1,true);
		}
		return gr;
	}

  	public static boolean reload()
  	{
  		// True once after openForm or init, then false.
  		boolean b=nl_;
  		nl_=false;
		return b;
  	}

	/**
	 * load a new image and return it
	 * @param s String
	 * @return Image
	 */
	public final static Image getImage(String s)
	{
		// A name without a dot gets ".gif". The cache key includes the extension, so "x" and
		// "x.gif" share one entry.
		int i=s.indexOf('.');
		if (i==-1)
			s=s+".gif";
		Image im;
		im=(Image)imageHash_.get(s);
		String sl=null;
		if (im==null)
		{
			try
			{
				// Applet resources live under /exc/gifs/, while a standalone run reads from the
				// classpath root. A failed permission request returns null and caches nothing.
				sl = "/exc/gifs/";
				if (GUtil.ie)							// IE only
					PolicyEngine.assertPermission(PermissionID.NETIO);
				else if (GUtil.ns)						// NS
					PrivilegeManager.enablePrivilege("UniversalConnect");
				else if (isApplet() && isJava2())		// Javasoft 2
					;
				else								// standalone
					sl = "/" ;
			}
			catch (Throwable t)
			{
				return null;
			}

			InputStream in=null;
			try
			{
				StringBuffer sb=new StringBuffer(100);
				int cnt=1;
				// A class is needed to read resources and a component for MediaTracker. If no
				// frame exists, a bare one is created and pushed into the frame ring.
				if( G.getFrame() == null ) G.setFrame( new Frame());
				Class cl=G.getFrame().getClass();
				if (isJava2())
				{
					// build the image from the bytes of the resource
					in = cl.getResourceAsStream (sl+s);

					if (in == null) return null;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int c;
					while ((c = in.read()) >= 0)
					{
						baos.write(c);
					}
					im = Toolkit.getDefaultToolkit().createImage(baos.toByteArray());

				} else
				{
					// This loop runs once, since cnt starts at 1.
					for (;cnt>0;cnt--)
					{
						sb.setLength(0);
						sb.append(sl);
						sb.append(s);
						in=cl.getResourceAsStream(new String(sb));
						if (in!=null)
							break;
					}
					if (in==null)
						return null;
					byte buffer[]=in.readAllBytes();
					im = Toolkit.getDefaultToolkit().createImage(buffer);
				}
			} catch (IOException e)
			{				return null;
			}
			finally
			{
				if (in!=null)
				{
					try
					{
						in.close();
					}
					catch (IOException e2)
					{
					}
				}
			}
			//load image
			if (tracker_==null)
				tracker_=new MediaTracker(G.getFrame());

			try
			{				boolean rc=false;
				tracker_.addImage(im, 0);
				// Waits at most 10 x 100 ms; the image is returned and cached even if still
				// loading.
				for (i=0;i<10&&!rc;i++)
					rc=tracker_.waitForID(0,100);
			}
			catch (InterruptedException e)
			{			}
			if (im != null)
				imageHash_.put(s, im);
			return im;
		}
		else
		{
			return im;
		}
	}

	/**
	 * temporary edit state
	 * @return boolean temporary edit state
	 */
	public final static boolean isProtected()
	{		return !GUtil.editableTemp_;
	}

	/**
	 * see above for comment on temporary edit state
	 * @param b boolean
	 */
	public final static void setProtect(boolean b)
	{		GUtil.editableTemp_=!b;
		// The flag is pushed to every registered panel.
		Enumeration e=objectHash_.elements();
		GPanel p;
		while (e.hasMoreElements())
		{			p=(GPanel)e.nextElement();
			p.setProtect(b);
		}
	}

	public static final void Draw3DBox(Graphics g,int x,int y,int cx,int cy,Color c,int thick,boolean fUp)
	{
		Color brighter=c.brighter();
		Color darker=c.darker();
		g.setColor(c);
		// Fills the interior, then draws thick nested edges: light top/left and dark bottom/right
		// when raised, swapped when sunk.
		g.fillRect(x+thick,y+thick,cx-2*thick,cy-2*thick);
		g.setColor(fUp?brighter:darker);
		int i;
		for (i=0;i<thick;i++)
		{
			g.drawLine(x+i,y+i,x+cx-(i+1),y+i);
			g.drawLine(x+i,y+i+1,x+i,y+cy-(i+1));
		}
		g.setColor(fUp?darker:brighter);
		for (i=1;i<=thick;i++)
		{
			g.drawLine(x+i-1,y+cy-i,x+cx-i, y+cy-i);
			g.drawLine(x+cx-i, y+i-1,x+cx-i,y+cy-i);
		}
	}

	public static final void DrawTextInBox(Graphics g,int x,int y,int cx,int cy,String text,Color textColor,int just,boolean fEnabled)
	{
		int				rem = text.length();
		if( rem == 0 ) return;
		FontMetrics		fm = g.getFontMetrics();
		int				yChar = fm.getAscent();
		int				cc=0;
		int				rr=0;
		int				xx=0;
		int				yy=0;
		int				tt=0;

		g.setColor( textColor );
		rr = text.indexOf( "^", cc );
		Color cb=null;
		Color cf=null;
		cf=textColor;
		// Disabled text is drawn gray over a white copy shifted one pixel down and right.
		if (!fEnabled)
		{
			cb=Color.white;
			cf=G.COLOR_DISABLED;
		}
		// "^" line breaks apply only to CENTER. LEFT truncates to the box width; RIGHT does not.
		switch( just )
		{
		case LEFT:
			xx=x+2;
			yy=y + (cy/2) + ( yChar / 2 );
			if (fm.stringWidth(text)>cx)
			{
				text=text.substring(0,G.chopData(fm,text,cx));
			}
			G.drawStringEx( g, text, xx, yy,fEnabled,cf,cb);
			break;

		case RIGHT:
			xx=x + cx - fm.stringWidth( text ) - 2;
			yy=y + (cy/2) + ( yChar / 2 );
			G.drawStringEx( g, text, xx, yy ,fEnabled,cf,cb);
			break;

		case CENTER:
			if( rr == -1 )
			{
				xx=x + cx/2 - fm.stringWidth( text ) / 2;
				yy=y + (cy/2) + ( yChar / 2 );
				G.drawStringEx( g, text, xx, yy ,fEnabled,cf,cb);
				break;
			}
			while( cc < rem )
			{
				if( rr == -1 )
				{
					rr = rem - cc;
				} else
				{
					rr -= cc;
				}
				String s = text.substring( cc, cc + rr );
				xx=x + cx/2 - fm.stringWidth( s ) / 2;
				// Line t is centred at (2t+1)/4 of the height, a quarter and three quarters for
				// two lines. With cy=40 the baselines are y+10 and y+30 plus half the ascent; a
				// third line falls below the box.
				yy=y + (2*tt+1) * (cy/4) + (yChar / 2);
				G.drawStringEx( g, s, xx, yy,fEnabled,cf,cb);
				cc = cc + rr + 1; tt++;
				rr = text.indexOf( "^", cc );
			}
			break;
		}
	}

	/**
	 * pop the user a prompt
	 * @param s String
	 * @param p GPanel
	 * @param msg int
	 * @return boolean
	 */

	public final static boolean popFrame(String s,GPanel p,int msg)
	{
		return popFrame(s,p,msg,-1);
	}

	public final static boolean popFrame(String s,GPanel p,int msg,int popmsg)
	{
		try
		{
			if( GUtil.ie) 						// IE
				PolicyEngine.assertPermission(PermissionID.UI);
			else if( GUtil.ns)						// NS
				PrivilegeManager.enablePrivilege("UniversalTopLevelWindow");
		}
		catch( Throwable t )
		{
			return false;
		}
		try
		{
			// true means the prompt thread started, not that the user answered.
			Thread t=new Thread(new GXPopFrame(s,p,msg,popmsg));
			t.start();
			return true;
		}catch( Exception e ) { return false; }
	}

	/**
	 * pops up in a separate thread and posts a message to the parent
	 * @param parent GPanel
	 * @param pop GPanel
	 * @param title String
	 * @param msg int
	 * @param x int
	 * @param y int
	 */
	public final static void apop(GPanel parent, GPanel pop, String title,int msg,int x,int y)
	{
		Thread t=new Thread(new GXAPop(parent,pop,title));
		t.start();
		t.setName("GXAPop:" + title);
		// The message is posted right after the pop thread starts, not when the pop closes.
		G.postMessage(parent,msg,null,null,null);
	}

	/**
	 * post a message to a panel in a separate thread
	 * @param p GPanel
	 * @param msg int
	 * @param o1 Object
	 * @param o2 Object
	 * @param o3 Object
	 */
	public static Thread postMessage(GPanel p,int msg,Object o1,Object o2,Object o3)
	{
		Thread t = new Thread( new GXPostMessage( p, msg, 100, o1, o2, o3 ) );
		t.setName("GXPostMessage:" + p.toString() + ":" + msg);
		t.start();
		return t;
	}

	/**
	 * pop up to target GXPanel (use for qbe and zooms)
	 * @param parent GPanel
	 * @param pop GPanel
	 * @param title String
	 * @param id int
	 * @param x int
	 * @param y int
	 */
	public final static void pop(GPanel parent,GPanel pop
		,String title,int id,int x,int y)
	{
		// Older VMs disable the owning frame, show the dialog, then re-enable. Java 2 runs GXPopEx
		// on the event thread, directly if already on it, else through invokeAndWait.
		if (!isJava2())
		{
			try
			{
				if( GUtil.ie) 						// IE
					PolicyEngine.assertPermission(PermissionID.UI);
				else if( GUtil.ns)						// NS
					PrivilegeManager.enablePrivilege("UniversalTopLevelWindow");
			}
			catch( Throwable t ) { return; }
			GXItem focusItem=parent.getFocusItem();
			parent.setFocus(false,false);
			Component c=parent.getPanel();
			Frame f=getFrame(c);
			Window w=getWindow(c);
			// Disabled before showing, so input cannot reach the frame while the dialog is up.
			f.setEnabled(false);
			GXPop dDialog=new GXPop(f,parent,pop,id,title,1);
			// x and y are offsets from the parent window's origin. The test is on their sum, so
			// (0,0) and offsets that cancel, such as (5,-5), leave placement to the dialog.
			if (x+y!=0)
			{
				Point p=w.getLocation();
				pop.setLocation(p.x+x,p.y+y);
			}
			try
			{				synchronized (pops_)
				{
					// pops_ is the stack of open dialogs shared with GXPopEx and shutdown.
					pops_.addElement(dDialog);
				}
				dDialog.setVisible(true);
			}
			catch (Exception e)
			{			}
			boolean b;
			//loop in case we popped child into new thread -
			//which will overlay this thread
			if (w!=f)
			{
				// Waits up to 1 s for the frame to become enabled again, then disables it once
				// more.
				for (int i=0;!f.isEnabled()&&i<10;i++)
					sleep(100);
				f.setEnabled(false);
			}
			synchronized (pops_)
			{
				int k=pops_.indexOf(dDialog);
				// Only the most recently opened dialog restores focus and enables a window. If a
				// later dialog is still open, that dialog keeps control.
				b=k!=pops_.size()-1;
				pops_.removeElementAt(k);
				if (!b)
				{
					// If the parent's window is gone, control passes to the next open dialog, or
					// to the frame when none remain.
					if (!w.isVisible())
					{
						if (pops_.size()>0)
						{
							w=(Window)pops_.lastElement();
						}
						else
						{
							w=f;
							w.repaint();
						}
					}
					parent.setFocus(true);
					if (focusItem!=null)
						parent.switchFocus(focusItem);
					w.setEnabled(true);
					w.toFront();
				}
			}
		}
		else  //Java2
		{
			if (popit_ == null) popit_ = new GXPopEx();
			try
			{
				if (SwingUtilities. isEventDispatchThread())
				{
					popit_.pop(parent, pop, title, id, x, y, pops_);
				} else
				{
					popit_.popItForMe(parent,pop,title,id,x,y, pops_ );
					SwingUtilities.invokeAndWait(popit_);
				}
			}
		   catch (Exception e )
		   {
		   	System.out.println("invokeAndWait error");
		   }
		}
	}

	public final static void registerObject(GPanel o)
	{		registerObject(o.getClass().getName(),o);
	}

	public static void removeObject(String name)
	{		objectHash_.remove(name);
	}

	public final static void registerObject(String name,GPanel o)
	{		objectHash_.put(name,o);
	}

	public final static GPanel getObject(String name)
	{		return (GPanel)objectHash_.get(name);
	}

	/**
	 * this routine will loop through the object hash and destroy all instances of GPanels starting with prefix or that do not have an instance of GPanel.GetPanel()
	 * @param prefix String
	 */
	public final static void clearObjects(String prefix)
	{		GPanel gp;
		// Keys are removed only after both passes, so the Hashtable is never changed while being
		// enumerated. Each key is collected at most once, so size() slots are enough.
		String[] sa=new String[objectHash_.size()];
		int i=0;
		Enumeration e=objectHash_.keys();
		while (e.hasMoreElements())
		{			String s=(String)e.nextElement();
			if (s.startsWith(prefix))
			{				sa[i++]=s;
				// Matching panels free their resources, and the focus pointer is dropped so it
				// never refers to a freed panel.
				gp=getObject(s);
				gp.freeRes();
				if (gp==panelFocus_)
					panelFocus_=null;
			}
		}
		Enumeration e1=objectHash_.keys();
		while (e1.hasMoreElements())
		{
			String s=(String)e1.nextElement();
			if (!s.startsWith(prefix))
			{
				gp=getObject(s);
				// Panels outside the prefix with no component attached are removed too, without
				// freeRes.
				if (gp.getPanel()==null)
				sa[i++]=s;
			}
		}
		for (int j=0;j<i;j++)
			objectHash_.remove(sa[j]);
	}

	/**
	 * load class from java file
	 * @param name String
	 * @return Object
	 */
	public static Object loadObject(String name)
	{
		Class cl;
		try
		{
			cl=Class.forName(name);
		}catch (Exception e)
		{			return null;
		}

		try
		{
			return cl.newInstance();
		}catch (Exception ee)
		{			return null;
		}
	}

	/**
	 * optimized to create objects which are new and not in the hashtable
	 * @param name String
	 * @return GPanel
	 */
	public final static GPanel createObject(String name)
	{
		// The qualifier is prefixed unless already present, so "a.B" and qualifier+"a.B" resolve
		// to the same key.
		if (qualifier_ != null)
		{
			if (!name.startsWith(qualifier_))
				name = qualifier_ + name;
		}

		GPanel o=getObject(name);
		// A registered instance is reused; a newly created one is not registered here.
		if (o==null)
			o=newObject(name);
		return o;
	}

	/**
	 * new object
	 * @param name String
	 * @return GPanel
	 */
	public final static GPanel newObject(String name)
	{
		// Returns null when the class is missing, is not a GPanel, or has no accessible
		// no-argument constructor.
		GPanel o=null;
		if (qualifier_ != null)
		{
			if (!name.startsWith(qualifier_))
				name = qualifier_ + name;
		}

		try
		{
			Class cl=Class.forName(name);
			if (GPanel.class.isAssignableFrom(cl))
			{
				try
				{
					o=(GPanel)cl.newInstance();
				}
				catch (InstantiationException e)
				{
				}
				catch (IllegalAccessException e)
				{
				}
			}
		}
		catch (ClassNotFoundException e)
		{
		}
		return o;
	}

	/**
	 * one and only init for G
	 */
	public static void init()
	{
		init(true);
	}

	public static void init(boolean connectable)
	{
		// Java2 means any version not starting with "1.1"; Java2Ex also excludes 1.2 and 1.3.
		String s=System.getProperty("java.version");
		isJava2_=!s.startsWith("1.1");
		isJava2Ex_=!s.startsWith("1.1") && !s.startsWith("1.2") && !s.startsWith("1.3");
		clearObjects("exc.gx.GCalc");
		nl_=true;
		// The shared holders are created before anything below reads or fills them.
		data=new GData();
		vars=new GXVarMon(300);
		exr=new GXExrMon(150);
		GUtil.init();
		// setProduct must run before init, since the lang.pro name is fixed here: product "P1"
		// gives "lang.pro_P1".
		if (prodid_.length()>0)
			LANGPRO = LANGPRO_DEF + "_" + prodid_;
		else
			LANGPRO = LANGPRO_DEF;
		//get the type of VM we are running under
		s=System.getProperty("java.vendor").toUpperCase();
		if (s.startsWith("MICROSOFT"))
			vendor_=VENDOR_MS;
		else if (s.startsWith("NETSCAPE"))
			vendor_=VENDOR_NC;
		// Only names starting with WINDOWS or SUN are recognised; anything else stays OS_UNKNOWN.
		s=System.getProperty("os.name").toUpperCase();
		if (s.startsWith("WINDOWS"))
			os_=OS_WIN;
		if (s.startsWith("SUN"))
			os_=OS_SUN;
		fly_=new GXFly();
		fly_.setVisible(false);
		clipboard=new GXClipboard();
		tip_=new GXWatcher(null);
		tipThread_=new Thread(tip_);
		tipThread_.setName("GXWatcher");
		tipThread_.start();
		abortThread_=new Thread(new GXAbort());
		abortThread_.setName("GXAbort");
		abortThread_.start();

		GUtil.drSysOptions=FeProfile.getPart(data.getRow(USER),0);

		G.DEFAULT_FONT=G.getFont( "Helvetica", Font.PLAIN, 11 );
		G.FONT_BOLD=G.getFont( "Helvetica", Font.BOLD, 11 );
		G.FONT_ITALIC=G.getFont( "Helvetica", Font.ITALIC, 11 );
		G.TIMES13=G.getFont( "TimesRoman", Font.PLAIN, 13 );

		// varSub needs these buffers, so list loading and substitution require init first.
		vsValue_=new StringBuffer();
		vsName_=new StringBuffer();
		// Without a connection, init stops after local setup: no boot table, host or language.
		if (!connectable)
			return;

		GRow gr=null;

		if (!GUtil.isApplet())
			gr=GUtil.loadFile2GRow("bootini.tbl");
		else
		{
			gr=loadRes("/exc/bootini.tbl");
		}
		if (gr==null)
		{
			abort("bootini.tbl not found");
			return;
		}
		// The boot table is read first so that the applet parameters below override its values.
		loadSysIni(gr);

		if (isApplet())
		{
			s=GUtil.app_.getParameter("SESSIONID");
			if (s!=null)
			{
				vars.setVar("ZSESS",s);
			}
			s=GUtil.app_.getParameter("WURL");
			if (s!=null)
			{
				vars.setVar("SYS@WURL",s);
			}
			s=GUtil.app_.getParameter("URL");
			if (s!=null)
			{
				vars.setVar("SYS@URL",s);
			}
			s=GUtil.app_.getParameter("PORT");
			if (s!=null)
			{
				vars.setVar("SYS@PORT",s);
			}
			s=GUtil.app_.getParameter("HTTP");
			if (s!=null)
			{
				vars.setVar("SYS@HTTP",s);
			}
			s=GUtil.app_.getParameter("WCGI");
			if (s!=null)
			{
				vars.setVar("SYS@WCGI",s);
			}
			s=GUtil.app_.getParameter("HELPURL");
			if (s!=null)
			{
				vars.setVar("SYS@HELPURL",s);
			}
			s=GUtil.app_.getParameter("ERSSSO");
			// ERSSSO always gets a value, N when the parameter is absent.
			vars.setVar("SYS@ERSSSO",s!=null?s:"N");
			s=GUtil.app_.getParameter("WSVR");
			if (s!=null)
			{
				vars.setVar("SYS@WSVR",s);
			}
			s=GUtil.app_.getParameter("ADMPORT");
			if (s!=null)
			{
				vars.setVar("SYS@ADMPORT",s);
			}
		}
		s=vars.getText("SYS@URL");
		// URL with PORT takes precedence, otherwise WURL with WCGI. Either one missing its partner
		// aborts init.
		if (s.length()>0)
		{			String ses=s;
			s=vars.getText("SYS@PORT");
			int port=0;
			if (s.length()>0)
				port=GUtil.str2int(s);
			else
			{				abort("No PORT parm in bootini.tbl");
				return;
			}
			setHost(ses,port);
		}else
		{
			s=vars.getText("SYS@WURL");
			if (s.length()>0)
			{				String ses=s;
				s=vars.getText("SYS@WCGI");
				String cgi;
				if (s.length()>0)
					cgi=s;
				else
				{					abort("No WCGI parm in bootini.tbl");
					return;
				}
				setHost(ses,cgi);
			}
			else
			{				abort("Missing URL/WURL in bootini");
				return;
			}
		}
		// A saved lang.pro is used first when enabled. Only without one is a start language chosen and fetched.
		if (!useLangPro_ || !loadLangDisk())
		{
			String lang;
			lang="";  // don't use G.locale_ !!!!!
			if (lang.length()==0)
			{
				s=vars.getText("SYS@LANGSTART");
				if (s.length()==0)
					s=NLSSTART;
				G.addLanguage(s);
				// The language id is the text before the first "~", e.g. "en_US" from the default
				// start string.
				lang=s.substring(0,s.indexOf('~'));
			}
			s=fetchLang(lang);
			if (s!=null)
			{
				// With abort off, a failed fetch returns quietly and langReset is skipped.
				if (fAbort_)
					abort(s);
				return;
			}
		}
		try
		{
			// Expected as "r,g,b". A missing or malformed value keeps the default colour.
			String sa[]=G.getTokens(vars.getText("SYS@PANELCOLOR"),',');
			G.COLOR_PANEL_BACKGROUND=new Color(G.str2int(sa[0]),G.str2int(sa[1]),G.str2int(sa[2]));
		} catch (Exception e)
		{}
		// Runs last because it reads the language strings loaded above.
		langReset();
	}

	public static void langReset()
	{
		// Call this after every language change. These labels are copied into GUtil and not looked
		// up again.
		GUtil.YESNLS = G.gs_q("YES");
		GUtil.NONLS = G.gs_q("NOX");
		GUtil.OK =G.gs_q("OKX");
		GUtil.REJTXT =G.gs_q("REJ");
		GUtil.CANCEL =G.gs_q("CAN");
		GUtil.CLOSE =G.gs_q("CLO");
		GUtil.DELETE =G.gs_q("DEL");
		GUtil.ACTV =G.gs_q("ACT");
		GUtil.APPR=G.gs_q("APR");
		GUtil.ARCH=G.gs_q("ARQ");
		GUtil.CANC=G.gs_q("CA1");
		GUtil.COMP=G.gs_q("COM");
		GUtil.PAID=G.gs_q("PAD");
		GUtil.DELT=G.gs_q("DE1");
		GUtil.DRFT =G.gs_q("DFT");
		GUtil.PREP=G.gs_q("PRP");
		GUtil.REJC=G.gs_q("RE1");
		GUtil.SUBM=G.gs_q("SB1");
		GUtil.AUDS=G.gs_q("AUD");
		GUtil.COPY=G.gs_q("CPY");
		GUtil.PEND=G.gs_q("PDG");
		GUtil.RECV=G.gs_q("RVD");
		GUtil.AWAI=G.gs_q("AWA");
		GUtil.REJING=G.gs_q("BAS15");
		// codes_ maps the fixed four-letter status codes to their localised labels.
		GUtil.codes_.put("ACTV",GUtil.ACTV);
		GUtil.codes_.put("ARCH",GUtil.ARCH);
		GUtil.codes_.put("APPR",GUtil.APPR);
		GUtil.codes_.put("CANC",GUtil.CANC);
		GUtil.codes_.put("COMP",GUtil.COMP);
		GUtil.codes_.put("PAID",GUtil.PAID);
		GUtil.codes_.put("DELT",GUtil.DELT);
		GUtil.codes_.put("DRFT",GUtil.DRFT);
		GUtil.codes_.put("PREP",GUtil.PREP);
		GUtil.codes_.put("REJC",GUtil.REJC);
		GUtil.codes_.put("SUBM",GUtil.SUBM);
		GUtil.codes_.put("AUDS",GUtil.AUDS);
		GUtil.codes_.put("COPY",GUtil.COPY);
		GUtil.codes_.put("PEND",GUtil.PEND);
		GUtil.codes_.put("RECV",GUtil.RECV);
		GUtil.codes_.put("AWAI",GUtil.AWAI);
		GPanel.setVars();
		GMessage.langReset();
		GXCoreBase.langReset();
	}

	/**
	 * set cl string
	 * @param name String
	 * @return String
	 */
	public static String cl(String name)
	{		cl_.setLength(0);
		// Uses a shared buffer and returns "name:".
		cl_.append(name);
		cl_.append(":");
		return new String(cl_);
	}

	public static void setOptions(GRow gr)
	{		GUtil.drSysOptions=gr;
	}

	public static GRow loadRes(String name)
	{		BufferedReader code = null;
		InputStream in=null;
		byte[] buffer;
		String s;
		GVector v=new GVector();
		try
		{			Class cl=GUtil.app_.getClass();
			in=cl.getResourceAsStream(name);
			if (in == null)
				return null;
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			byte[] chunk=new byte[4096];
			int n;
			while ((n=in.read(chunk))!=-1)
				baos.write(chunk,0,n);
			buffer=baos.toByteArray();
			// Bytes are decoded with the platform default charset.
			char ca[]=new String(buffer).toCharArray();
			int st=0;
			int i;
			s=null;
			StringBuffer sb=new StringBuffer();
			// Lines end at CR, and the character after each CR is skipped as the LF. "a\r\nb"
			// gives "a" and "b". Blank lines and lines starting with "#" are dropped, and the last
			// line needs no terminator.
			for (i=0;i<ca.length;i++)
			{				for (;i<ca.length&&ca[i]!=13;i++);
				s=new String(ca,st,i-st);
				if (s.length()>0&&s.charAt(0)!='#')
					v.addElement(s);
				s=null;
				i++;
				st=i+1;
			}
			GRow g=new GRow();
			// All lines go into field 0 as one array, the shape loadSysIni reads.
			g.setArray(0,v.toStringArray());
			return g;
		}
		catch (Exception e)
		{			return null;
		}
		finally
		{
			if (in!=null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	public final static void setHost(String ses,int port)
	{		sessionID_=ses;
		port_=port;
		session_=new GHost(ses,port);
	}

	public final static void setHost(String ses,String cgi)
	{
		cgi_=cgi;
		try
		{			http_=new URL(ses);
		}
		catch (MalformedURLException e)
		{			abort("WURL="+ses+" can not be created.");
			return;
		}
		session_=new GHost(http_,cgi);
	}

	public final static GHost getHost()
	{
		return session_;
	}

	/**
	 * A new host is built on every call, so callers such as fetchLang can set its company id
	 * without touching the shared session. sessionID_ is set only by the port form, and once set
	 * it wins.
	 */
	public final static GHost getNewHost()
	{		if (sessionID_!=null)
			return new GHost(sessionID_,port_);
		else
			return new GHost(http_,cgi_);
	}

	/**
	 * init components
	 * @param f Frame
	 */
	protected final static void init2(Frame f)
	{		butDown_=getImage("minidsort.gif");
		butUp_=getImage("miniusort.gif");
	}

	public static void deleteListCtl(Object o,String name)
	{		setListCtl(prefixClass(o,name),null);
	}

	protected static String prefixClass(Object o,String name)
	{		StringBuffer sb=new StringBuffer(128);
		sb.append(o.getClass().getName());
		sb.append('.');
		sb.append(name);
		// Keys are the upper-cased class name plus "." plus name.
		return new String(sb).toUpperCase();
	}

	protected static void setListCtl(String name,byte[] ba)
	{
		if (name==null)
			return;
		GRow gr=FeProfile.getPart(data.getRow(USER),0).getRow(3);
		if (ba!=null)
		{			setListCtl(name,null);
			gr.getRow(name).setBytes(0,ba);
		}
		else
		{			name=name.toUpperCase();
			// Deletion matches case-insensitive substrings, so removing "A.B" also removes "A.BC"
			// and "X.A.B".
			for (int i=gr.count()-1;i>=0;i--)
			{				GRow gra=gr.getRow(i);
				if (gra.getName().toUpperCase().indexOf(name)!=-1)
				{
					gr.delete(i);
				}
			}
		}
	}

	protected static byte[] getListCtl(String name)
	{		GRow gr=FeProfile.getPart(data.getRow(USER),0);
		return gr.getRow(3).getRow(name).getBytes(0);
	}


	/**
	 * Used to determine the type of VM we are running with
	 * @return int VENDOR_...
	 */
	public final static int getVendor()
	{		return vendor_;
	}

	public final static boolean isOS(int os)
	{
		return (os==os_);
	}

	public final static int getOS()
	{		return os_;
	}

	protected final static boolean isClear()
	{		return !fly_.isVisible();
	}

	protected final static void setPanelFocus(GPanel p)
	{		panelFocus_=p;
	}

	public final static GPanel getActivePanel()
	{		return panelFocus_;
	}

	protected final static GPanel getPanelFocus()
	{		return panelFocus_;
	}

	protected final static void setTipWatcher(GPanel p)
	{		tip_.setTipWatcher(p);
	}

	protected final static void setTextWatcher(GXTipInt p)
	{		tip_.setTextWatcher(p);
	}

	protected final static void startTip(boolean b)
	{		tip_.startTip(b);
	}

	/**
	 * getCalculator - allows for one calculator per VM session
	 * @return GCalc
	 */
	protected final static GCalc getCalculator()
	{		if (calc_==null)
		{			calc_=new GCalc();
		}
		return calc_;
	}

	protected final static GXFly getFly()
	{		return fly_;
	}

	protected final static void setLastDateUsed(double d)
	{		lastDateUsed_=d;
	}

	protected final static double getLastDateUsed()
	{		return lastDateUsed_;
	}

	protected final static void setBlockMouse(boolean b)
	{		blockMouse_=b;
	}

	protected final static boolean getBlockMouse()
	{		boolean b=blockMouse_;
		blockMouse_=false;
		return b;
	}

	/**
	 * True only for the topmost tracked item.
	 */
	public final static boolean isTracking(GXItem o)
	{		return ((tracking_.size()==0)?false:o==tracking_.peek());
	}

	public final static void setTracking(boolean fOn,GXItem o)
	{
		// Items form a stack, and trackingObject_ mirrors its top. Switching off an item that is
		// not on top removes it from the middle and leaves trackingObject_ as is. Switching off
		// with null pops the top.
		if (fOn)
		{
			tracking_.push(o);
			trackingObject_=o;
		}else
		{			int i=tracking_.size();
			if (i>0)
			{				if (o!=null)
				{					Object po=tracking_.peek();
					if (o!=po)
					{						int index=tracking_.indexOf(o);
						if (index!=-1)
							tracking_.removeElementAt(index);
						return;
					}
				}
				tracking_.pop();
				if (i>1)
				{					trackingObject_=(GXItem)tracking_.peek();
				}
				else
					trackingObject_=null;
			}
		}
	}

	public final static double today()
	{		return WCDate.today();
	}

	/**
	 * error - displays an error at the screen location text is constructed from the item's name
	 * @param c Container
	 * @param it GXItem
	 * @param xOffset int
	 * @param text String
	 */
	protected final static void error(Container c,GXItem it,int xOffset,String text)
	{		displayFly(c,it.x+xOffset,it.y+it.cy,it.cy,0,text,Color.red,true,false);
	}

	/**
	 * horizontal line of dots
	 * @param g Graphics
	 * @param x1 int
	 * @param y int
	 * @param x2 int
	 */
	private final static void drawLineDotH(Graphics g,int x1,int y,int x2)
	{		Color c=g.getColor();
		g.setColor(Color.white);
		// Ends are pulled in one pixel. A white line is laid first, then 2-pixel dashes every 3
		// pixels in the caller's colour, which is restored afterwards.
		x1++;
		x2--;
		g.drawLine(x1,y,x2,y);
		g.setColor(c);
		for (;x1<x2;x1+=3)
			g.drawLine(x1,y,x1+1,y);
		g.drawLine(x2,y,x2,y);
	}

	/**
	* vertical line of dots
	* @param g Graphics
	* @param x int
	* @param y1 int
	* @param y2 int
	*/
	private final static void drawLineDotV(Graphics g,int x,int y1,int y2)
	{
		Color c=g.getColor();
		g.setColor(Color.white);
		y1++;
		y2--;
		g.drawLine(x,y1,x,y2);
		g.setColor(c);
		for (;y1<y2;y1+=3)
			g.drawLine(x,y1,x,y1+1);
		g.drawLine(x,y2,x,y2);
	}

	/**
	* used for resize
	* @param g Graphics
	* @param x int
	* @param y int
	* @param cx int
	* @param cy int
	*/
	protected final static void drawRectDot(Graphics g,int x,int y,int cx,int cy)
	{
		drawLineDotH(g,x,y,x+cx);
		drawLineDotH(g,x,y+cy,x+cx);
		drawLineDotV(g,x,y,y+cy);
		drawLineDotV(g,x+cx,y,y+cy);
	}

	/**
	 * display flyover text
	 * @param c Container
	 * @param x int
	 * @param y int
	 * @param cy int
	 * @param yOffset int
	 * @param text String
	 * @param color Color
	 * @param alarm boolean
	 */
	protected final static void displayFly(Container c,int x,int y,int cy,int yOffset
		,String text,Color color,boolean alarm,boolean fMouseMove)
	{
		GXFly theFly=getFly();
		// Added at index 0 so it paints above the container's other children.
		c.add(theFly,0);
		theFly.setFly(c,x,y+yOffset,cy,text,false,null);
		theFly.setForeground(color);
		theFly.setVisible(true);
		theFly.setMouseMove(fMouseMove);
		if (alarm)
			beep();
	}

	/**
	* sends an exit to the last moved item when the mouse is over another panel
	* @param o Object
	* @param e MouseEvent
	*/
	public static void mouseMoved(Object o,MouseEvent e)
	{
		//failsafe for popped up windows
		if (lastMove_!=null &&
			lastMove_.thePan_!=o)
		{
			lastMove_.mouseExited();
			lastMove_=null;
		}
	}

	/**
	 * check previous control for move and send exit/enter
	 * @param it GXItem
	 */
	public static void checkMove(GXItem it)
	{		if (it!=lastMove_)
		{			if (lastMove_!=null)
			{				lastMove_.mouseExited();
			}
			if (it!=null)
			{				it.mouseEntered();
			}
		}
		lastMove_=it;
	}

	protected final static void setFlyOff()
	{
		setFlyOff(false);
	}

	/**
	 * hide the fly
	 */
	protected final static void setFlyOff(boolean fMouseOperation)
	{
		GXFly theFly=getFly();
		if (theFly.isVisible())
		{
			// Mouse-driven hiding only removes a fly shown with fMouseMove true. error() shows
			// flies with false, so they survive mouse movement.
			if (fMouseOperation)
			{
				if (false==theFly.getMouseMove())
					return;
			}
			theFly.setMouseMove(true);
			theFly.setVisible(false);
			Container p=theFly.getParent();
			if (p!=null)
				p.remove(theFly);
		}
	}

	public static Image getGri()
	{		return im_;
	}

	/**
	 * One screen-sized offscreen image is created from the first component passed. If creation
	 * fails, null is returned and the next call retries.
	 */
	public static Graphics getGr(Component c)
	{		if (gr_==null)
		{			try
			{				Dimension d=GUtil.getScreenSize();
				im_=c.createImage(d.width,d.height);
				gr_=im_.getGraphics();
			}
			catch (Exception e)
			{			}
		}
		return gr_;
	}

     /** if the font has already been loaded return it
      * TimesRoman maps to serif, Arial and Helvetica to sansserif,
      * anything else to serif
      * @param type String
      * @param style int
      * @param size int
      * @return Font
      */
 	public final static Font getFont(String type, int style, int size)
 	{
		// The cache holds only two families: TimesRoman and unknown names map to serif, Arial and
		// Helvetica to sansserif.
		if (type.equalsIgnoreCase("TimesRoman"))
			type="serif";
		else if (type.equalsIgnoreCase("Arial"))
			type="sansserif";
		else if (type.equalsIgnoreCase("Helvetica"))
			type="sansserif";
		else
			type="serif";
 		fontBuffer_.setLength(0);
 		fontBuffer_.append(type);
 		fontBuffer_.append(style);
 		fontBuffer_.append('|');
 		fontBuffer_.append(size);
		// The key is family, style, "|", size, so bold Helvetica 11 is "sansserif1|11".
		String s=fontBuffer_.toString();
 		Font f=(Font)fontHash_.get(s);
 		if (f==null)
 		{			f=new Font(type,style,size);
 			fontHash_.put(s,f);
 		}
 		return f;
 	}

	protected final static int chopData(FontMetrics fm,String s,int cxx)
	{		char[] szText = s.toCharArray();
		// Returns how many leading characters fit in cxx. It starts one short of the full length,
		// so at least one character is dropped, and it stops at 0.
		int	end = szText.length - 1;
		while( fm.charsWidth( szText, 0, end ) > cxx ) end--;
		return end;
	}

	protected final static void drawStringEx(Graphics g,String text,int x,int y,boolean fEnabled,Color f,Color b)
	{
		if (!fEnabled)
		{
			g.setColor(b);
			g.drawString(text,x+1,y+1);
		}
		g.setColor(f);
		g.drawString(text,x,y);
	}

	/**
	 * draw a border of the given style
	 * @param style int
	 * @param g Graphics
	 * @param x int
	 * @param y int
	 * @param cx int
	 * @param cy int
	 * @param color Color
	 * @param thickness int
	 */
	protected final static void drawBorder(int style,Graphics g,int x,int y,int cx,int cy,Color color,int thickness)
	{
		// Style numbers match the constants: 0 GROUPBOX, 1 LINE, 2 ETCHIN, 3 ETCHOUT, 4 RAISED, 5
		// INSET. Any other value draws nothing.
		switch (style)
		{
			case GROUPBOX:
			paintGroup(g, x - 1, y, cx + 1, cy - 1, color, thickness);
			break;
			case LINE:
			paintFlat(g, x - 1, y, cx + 2, cy, color, thickness);
			break;
			case ETCHIN:
			paintEtched(true, g, x - 1, y, cx + 2, cy, Color.gray, thickness);
			break;
			case ETCHOUT:
			paintEtched(false, g, x - 1, y, cx + 2, cy, Color.gray, thickness);
			break;
			case RAISED:
			paintPop(false, g, x - 1, y, cx + 2, cy, Color.gray, thickness);
			break;
			case INSET:
			paintPop(true, g, x - 1, y, cx + 2, cy, Color.gray, thickness);
			break;
		}
	}

	/**
	 * flat paint
	 * @param g Graphics
	 * @param x int
	 * @param y int
	 * @param cx int
	 * @param cy int
	 * @param color Color
	 * @param thick int
	 */
	protected final static void paintFlat(Graphics g,int x,int y,int cx,int cy,Color color,int thick)
	{		g.setColor(color);
		for (int i=0;i<thick;i++)
		{			g.drawRect(x+i,y+i,cx-i*2-1,cy-i*2-1);
		}
	}

	/**
	 * etched in
	 * @param fIn boolean
	 * @param g Graphics
	 * @param x int
	 * @param y int
	 * @param cx int
	 * @param cy int
	 * @param color Color
	 * @param thickness int
	 */
	protected final static void paintEtched(boolean fIn,Graphics g,int x,int y,int cx,int cy,Color color,int thickness)
	{		Color topLeft=fIn?color:Color.white;
		Color bottomRight=fIn?Color.white:color;
		//top & left
		g.setColor(topLeft);
		cx-=thickness;
		cy-=thickness;
		// Each colour gets thickness/2 rectangles, so odd thickness rounds down and a thickness of
		// 1 draws nothing.
		for (int i=0;i<thickness/2;i++)
			g.drawRect(x+i,y+i,cx,cy);
		//bottom & right
		g.setColor(bottomRight);
		for (int i=0;i<thickness/2;i++)
			g.drawRect(x+thickness/2+i,y+thickness/2+i,cx,cy);
	}

	/**
	 * pop paint
	 * @param fIn boolean
	 * @param g Graphics
	 * @param x int
	 * @param y int
	 * @param cx int
	 * @param cy int
	 * @param color Color
	 * @param thickness int
	 */
	protected final static void paintPop(boolean fIn,Graphics g,int x,int y,int cx,int cy,Color color,int thickness)
	{		Color topLeft=fIn?color:Color.white;
		Color bottomRight=fIn?Color.white:color;

		//		  g-w      b-g    w   g
		//		  b-g  g   w     w-g   b
		//		  w    b-g   g   g
		g.setColor(fIn?Color.gray:Color.white);
		g.drawLine(x,     y,           x+cx,     y);
		g.drawLine(x,     y,           x,        y+cy);

		g.setColor(fIn?Color.black:Color.lightGray);
		g.drawLine(x+1,   y+1,         x+cx-2,   y+1);
		g.drawLine(x+1,   y+1,         x+1,      y+cy-2);

		g.setColor(fIn?Color.white:Color.black);
		g.drawLine(x,     y+cy,        x+cx,     y+cy);
		g.drawLine(x+cx,  y+cy,        x+cx,     y);

		g.setColor(fIn?Color.lightGray:Color.gray);
		g.drawLine(x+1,   y+cy-1,      x+cx-2,   y+cy-1);
		g.drawLine(x+cx-1,y+cy-1,      x+cx-1,   y+1);
	}

	/**
	 * group paint
	 * @param g Graphics
	 * @param x int
	 * @param y int
	 * @param cx int
	 * @param cy int
	 * @param color Color
	 * @param thickness int
	 */
	protected final static void paintGroup(Graphics g,int x,int y,int cx,int cy,Color color,int thickness)
	{		//g-w
		//b-g
		g.setColor(Color.white);
		g.drawRect(x+1,    y+1,    cx,     cy-1);
		g.setColor(color);
		g.drawRect(x,      y,      cx,     cy-1);
	}

	/**
	 * when a vm shuts down with active awt threads awt will not shutdown
	 * properly
	 */
	public final static void shutdown()
	{		tipThread_.stop();
		// don't let thread kill itself!
		if (Thread.currentThread()!=abortThread_)
			abortThread_.stop();
		// Open dialogs are closed as cancelled before the frames go.
		Enumeration e=pops_.elements();
		while (e.hasMoreElements())
		{			((GXPop)e.nextElement()).close(GPanel.CANCEL);
		}
		// A standalone run exits the VM; in an applet the frames are only hidden.
		if (!GUtil.isApplet())
   		{
			getFrame().dispose();
			System.exit(0);
		}
		else
		{
			GUtil.sleep(500); //give others thread time to end
			boolean b=true;
			// At most five tries, the ring size. removeFrame returns false once the ring is empty.
			for (int i=0;b&&i<framesToKeep_;i++)
			{
				b = removeFrame();
			}
			GUtil.app_.showStatus("");
		}
	}

	/**
	 * returns the Frame for a given component (null on failure)
	 * @param theComponent Component
	 * @return Frame
	 */
	public final static Frame getFrame( Component theComponent )
	{
		return ( Frame ) getFrame( true, theComponent );
	}

	/**
	 * returns the Window for a given component (null on failure)
	 * @param theComponent Component
	 * @return Window
	 */
	public final static Window getWindow( Component theComponent )
	{
		return getFrame( false, theComponent );
	}

	/**
	 * returns the Frame (or Window) for a given component (null on failure)
	 * @param f boolean
	 * @param theComponent Component
	 * @return Window
	 */
	private static Window getFrame( boolean f, Component theComponent )
	{
		Component currParent = theComponent;
		Window item = null;

		// Every Frame is a Window, so getWindow stops at the nearest window, which may be a
		// dialog, while getFrame walks past dialogs.
		while ( currParent != null)
		{
			if ( ( f && currParent instanceof Frame ) ||
				 (!f && currParent instanceof Window) )
				{
					item = ( Window ) currParent;
					break;
				}
			currParent = currParent.getParent();
		}
		return item;
	}

	public static void loadSysIni(GRow gr)
	{		vars.loadIniEx(gr.getArray(0),"SYS@");
	}

	public static String[] getMonths()
	{
		if (months_==null)
			months_=GUtil.getTokens(gs_("MNS"),'|');
		return months_;
	}

	public static String[] getDays()
	{
		if (days_==null)
			days_=GUtil.getTokens(gs_("DYS"),'|');
		return days_;
	}

	/**
	 * var subbing done with a state machine
	 * @param text String
	 * @return String
	 */
	public static String varSub(String text)
	{		return varSub(text,vsName_,vsValue_);
	}

	/**
	 * set a universal object by name
	 * @param name String
	 * @param value Object
	 */
	public static void setVarEx(String name,Object value)
	{		vars.put(name,value);
	}

	/**
	 * var subbing done with a state machine
	 * @param text String
	 * @return String
	 */
	private static String varSub(String text,StringBuffer varname,StringBuffer after)
	{
		// Only text containing "L(" is rewritten. Other text is returned as the same object and
		// the shared buffers are not touched. The buffers are shared, so a nested call would
		// overwrite the result being built.
		if (text.indexOf("L(")==-1)
			return text;
		after.setLength(0);
		varname.setLength(0);
		char[] ca=text.toCharArray();
		boolean inName=false;
		// Each "L(name)" is replaced by gs(name), and a "^" also ends the name. For example "Due
		// L(DT) now" becomes "Due " + gs("DT") + " now", and "L(DT^x)" gives just gs("DT").
		for (int i=0;i<ca.length;i++)
		{			if (ca[i]=='L'&&!inName&&
				i<ca.length-1&&ca[i+1]=='(')
			{				i++;
				inName=true;
			}
			else if ((ca[i]==')'||ca[i]=='^')&&inName)
			{
				if (varname.length()>0)
					after.append(gs(varname.toString()));
				else
					abort("G.varSub problem line="+text);
				varname.setLength(0);
				inName=false;
				// The inner loop leaves i on the ")" so the outer increment steps past it. If
				// there is no ")", the rest of the text is dropped.
				if (ca[i]=='^')
				{					for (;i<ca.length&&ca[i]!=')';i++);
				}
			}
			else
			{				if (!inName)
					after.append(ca[i]);
				else
					varname.append(ca[i]);
			}
		}
		// An unterminated name is put back as written, so "a L(XY" stays "a L(XY".
		if (varname.length()>0)
		{
			after.append("L(");
			after.append(varname.toString());
		}
		return new String(after);
	}

	/**
	 * Method getNewFileName.  Finds an unused file name beginning with a given prefix in the user's directory.
	 * @param prefix String
	 * @return String
	 */
	public static String getNewFileName(String prefix)
	{
		if (isApplet())
		{
			try
			{
		  		if( GUtil.ie) 						// IE
		  		{
					PolicyEngine.assertPermission(PermissionID.FILEIO);
					PolicyEngine.assertPermission(PermissionID.PROPERTY);
				}
				else if( GUtil.ns)						// NS
				{
					PrivilegeManager.enablePrivilege("UniversalFileAccess");
					PrivilegeManager.enablePrivilege("UniversalPropertyRead");
				}
			}
			catch( Throwable t )
			{
				return null;
			}
		}

		File dir;
		if (isApplet())
		{
			if (GUtil.ersInstaller())
			{
				String s = GUtil.homedir_;
				dir = new File(s);
			} else
			{
				String s = "user.home";
				dir = new File(System.getProperty(s));
			}
		} else
		{
			String s = "user.dir";
			dir = new File(System.getProperty(s));
		}
		File f = null;
		int i = 0;
		String s = null;
		while (true)
		{
			// Tries prefix0, prefix1, ... and returns the first unused name, not a path, relative
			// to the directory chosen above.
			s = prefix + i;
			f = new File(dir, s);
			if (!f.exists())
				break;
			++i;
		}
		return s;
	}

	public static String[] listFiles(String prefix)
	{
		if (isApplet())
		{
			try
			{
		  		if( GUtil.ie) 						// IE
		  		{
					PolicyEngine.assertPermission(PermissionID.FILEIO);
					PolicyEngine.assertPermission(PermissionID.PROPERTY);
				}
				else if( GUtil.ns)						// NS
				{
					PrivilegeManager.enablePrivilege("UniversalFileAccess");
					PrivilegeManager.enablePrivilege("UniversalPropertyRead");
				}
			}
			catch( Throwable t )
			{
				return null;
			}
		}

		File dir;
		if (isApplet())
		{
			if (GUtil.ersInstaller())
			{
				String s = GUtil.homedir_;
				dir = new File(s);
		   } else
		   {			  	String s = "user.home";
			 	dir = new File(System.getProperty(s));
		   }
		} else
		{
			String s = "user.dir";
			dir = new File(System.getProperty(s));
		}
		String sa[] = dir.list();
		String sb[] = new String[sa.length];
		int j = 0;
		for (int i = 0; i < sa.length; i++)
		{
			if (sa[i].startsWith(prefix))
				sb[j++] = sa[i];
		}
		// Copies the matches into an array of exact size.
		String sc[] = new String[j];
		for (int i = 0; i < j; i++)
			sc[i] = sb[i];
		return sc;
	}

	public static String getLanguage()
	{		return locale_;
	}

	public static String fetchLang(String id)
	{		boolean gotlang = true;
		// Returns null on success, otherwise a message. With a product id the form tables are
		// product-qualified: product "P1" and "en_US" give "P1_en_US", while the base table uses
		// the bare id.
		String tabid = (prodid_.length()==0) ? id : prodid_ + "_" + id;
		if (null == G.getLangInf(id))
		{
			 gotlang = false;
			 if (fAbort_)
			 	return "Language(" + id + ") not defined";
		}
		// With abort off, a language without info is still fetched.
		gotlang = true;
		GRow x = null;
		if (gotlang)
		{
			GHost host = G.getNewHost();
			host.setCompanyId(0);
			if (0 != host.getTableList(tabid))
			{				gotlang=false;
				if (fAbort_)
	            	return "Can not load language(" + tabid + ")~" + host.getText();
			}
			if (gotlang)
				langPro_=x=(GRow)host.getResult();
		}

		// The server load failed with abort off, so local or resource files are used instead. Only
		// the NLSFORMC file may be missing.
		if (!gotlang)
		{
			langPro_=x=new GRow();
			String s,sa[];
			String fn;
			GRow gr,gra; String[] names = {NLSBASE, NLSFORM, NLSFORMC};
			for (int i=0;i<3;i++)
			{
				if (i==0)
					s = names[0] + '_' + id;
				else
					s=names[i]+'_'+tabid;
				fn = s + ".tbl";
				if (!G.isApplet())
				{
					sa=G.loadFile2String(fn);
				}
				else
				{
					sa = null;
					gr = G.loadRes("/exc/" + fn);
					if (gr != null)
						sa = gr.getArray(0);
				}

				if (sa==null)
				{
					if (i!=2) return "Can not load language file(" + fn + ")";
					break;   // continue if just clientnls not defined
				}
				gra=new GRow(s);
				gra.setArray(0,sa);
				x.addRow(gra);
			}
		}
		setLangEx(x,id);
		return null;
	}

	public static void setLangEx(GRow x,String id)
	{
		String tabid = (prodid_.length()==0) ? id : prodid_ + "_" + id;
		String sabase[] = x.getRow(NLSBASE + "_" + id).getArray(0);
		String saform[] = x.getRow(NLSFORM + "_" + tabid).getArray(0);
		String sa[] = x.getRow(NLSFORMC + "_" + tabid).getArray(0);
		int saln = sa.length;
		// Custom form strings are appended after the standard ones in one table.
		if (saln > 0)
		{
			String[] san = new String[saform.length + saln];
			System.arraycopy(saform,0,san,0,saform.length);
			System.arraycopy(sa,0,san,saform.length,saln);
			sa=null;
			saform=san;
		}
		locale_ = id.toUpperCase();
		rc_ = new GXLangText(sabase);
		rf_ = rs_ = new GXLangText(saform);
		nlsform_ = NLSFORM + '_' + tabid.toUpperCase();
		GUtil.setLanguage(locale_);
		GRow gra = new GRow();
		gra.setArray(0,GUtil.getLanguages().toStringArray());
		x.setRow("LANG",gra);
		// Saved to lang.pro, when enabled, before compressLP strips the NLSBASE and NLSFORM rows (NLSFORMC rows
		// match too) from the in-memory copy. That leaves LANG and the per-form tables for
		// setFormNLS.
		if (useLangPro_)
			x.saveFile(LANGPRO,false);
		compressLP(x);
	}

	private static boolean loadLangDisk()
	{		boolean rc=false;
		GRow gr = GRow.loadFile(LANGPRO);
        if (gr!=null)  // else message fetch lang
        {
	 		String s=null;
	 		int cnt = gr.count();
	 		String localeBase=null;
		 	String nameBase=null;
		 	GRow grBase=null;
		 	String nameForm = null;
		 	GRow grForm = null;
		 	GRow grFormC = null;
		 	for (int i=0;i<cnt;i++)
		 	{
                GRow gra = gr.getRow(i);
                s = gra.getName();
				// NLSFORMC must be tested before NLSFORM, since every NLSFORMC name also starts
				// with NLSFORM.
				if      (s.startsWith(NLSBASE))  {grBase=gra;nameBase=s;}
				else if (s.startsWith(NLSFORMC)) grFormC=gra;
				else if (s.startsWith(NLSFORM))  {grForm=gra;nameForm=s;}
			}
	        if (nameBase!=null)
	        {
				// The locale is the text after the first "_" of the base name, e.g. "en_US" from
				// "NLSBASE_en_US".
				localeBase=nameBase.substring(nameBase.indexOf('_')+1);
				if (grBase!=null)
				{
					rc_=new GXLangText(grBase.getArray(0));
					if (grForm!=null)
					{
						nlsform_ = nameForm;
						String[] saform = grForm.getArray(0);
						if (grFormC!=null)
							saform = combineArrays(saform,grFormC.getArray(0));
						rf_ = rs_ = new GXLangText(saform);
						locale_=localeBase.toUpperCase();
						String sa[]=gr.getRow("LANG").getArray(0);
						for (int i=0;i<sa.length;i++)
	                        G.addLanguage(sa[i]);
	                    G.setLanguage(locale_);
						langPro_ = gr;
						compressLP(gr);
						// Succeeds only when both base and form tables were found; otherwise init
						// fetches the language.
						rc = true;
		 			}
	    	 	}
            }
        }
        return rc;
    }

	private static String[] combineArrays(String[] sa1, String[] sa2)
	{
		String[] out = new String[sa1.length + sa2.length];
		System.arraycopy(sa1, 0, out, 0, sa1.length);
		System.arraycopy(sa2, 0, out, sa1.length, sa2.length);
		return out;
	}

	private static void compressLP(GRow gr)
	{		for (int i=gr.count()-1;i>=0;i--)
		{			String s=gr.getRow(i).getName();
			if (s.startsWith(NLSBASE)||s.startsWith(NLSFORM))
				gr.delete(i);
		}
	}

	public static String setFormNLS(String name)
	{
		String s=null;
		// Tables are keyed by form name plus locale. The last one loaded is remembered in rfName_,
		// so a repeat call does nothing.
		name=name+'_'+locale_;
		if (!name.equals(rfName_))
		{
	  		if (name.equals(nlsform_))
			{
				rs_=rf_;
			}
	   		else
			{
				// Lookup order is the main form table, then tables left in lang.pro, then the
				// server when online. On failure rs_ stays null and gsp returns "" until another
				// form loads.
				rs_=null;
				String[] data=null;
				int k=langPro_.findByName(name);
				if (k!=-1)
					data=langPro_.getRow(name).getArray(0);
				else if (GUtil.getOnline())
				{
					GHost host=G.getNewHost();
					if (0==host.getTable(name))
						data=((GRow)host.getResult()).getArray(0);
				}
				if (data!=null)
					rs_=new GXLangText(data);
			}
			if (rs_==null)
				s="Language file(" + name + ") not found";
			else
				rfName_=name;
		}
		// null means success; otherwise a message.
		return s;
	}

	/**
	 * get string offer default backup
	 * @param name String
	 * @param def String
	 * @return String
	 */
	public static String gs_q(String name, String def)
	{  //native only (quiet)
		String s=gs_(name,false);
		if (s.length()==0)
			s=def;
		return s;
	}

	public static String gs_q(String name)
	{
		return gs_(name,false);
	}

	public static String gs_(String name)
	{  //native only
		return gs_(name,true);
	}

	public static String gs_(String name, boolean b)
	{  //native only
		// Base strings are checked first, then the main form table. Before any language is loaded
		// every lookup gives "".
		if (rc_==null)
			return "";
		String s=(String)rc_.getObject(name);
		if (s==null)
			s=(String)rf_.getObject(name);
		if (s==null)
		{			s="";
			if (b && fAbort_)
				abort("Can not find BASE string="+name);
		}
		return s;
	}

	/**
	 * get string
	 * @param name String
	 * @return String
	 */
	public static String gs(String name)
	{  //use for var subs
		String s=gsp(name);
		// With abort off, a missing string may come back as null rather than "".
		if (s==null && fAbort_)
			abort("Can not find FORM string="+name);
		return s;
	}

	/**
	 * get string, program only - use instead of combine constants when output can change
	 * @param name String
	 * @return String
	 */
	private static String gsp(String name)
	{  //program
		// Lookup order is the current form table, then the main form table, then base strings. It
		// may return null.
		if (rs_==null)
			return "";
		String s=(String)rs_.getObject(name);
		if (s==null)
    	{
			if (rs_ != rf_)
				s = (String) rf_.getObject(name);
			else
				s = (String) rc_.getObject(name);
       	}
		if (s==null)
		{
			s = (String) rc_.getObject(name);
		}
		return s;
	}

	/**
	 * build string with one substitution
	 * reference by -&
	 * @param name String
	 * @param s String
	 * @return String
	 */
	public static String gss_(String name,String s)
	{
		return gss_(name,new String[]{s});
	}

	/**
	 * build string with substitution(s) (no window/messages/cursors)
	 * @param name String
	 * @param sa String[]
	 * @return String
	 */
	public static String gss_(String name,String[] sa)
	{
		return parseText(gs_(name),sa,'&');
	}

	/**
	 * build string with one substitution
	 * reference by -&
	 * @param name String
	 * @param s String
	 * @return String
	 */
	public static String gss(String name,String s)
	{
		return gss(name,new String[]{s});
	}

	/**
	 * build string with substitution(s) (used for vars)
	 * @param name String
	 * @param sa String[]
	 * @return String
	 */
	public static String gss(String name,String[] sa)
	{
		return parseText(gs(name),sa,'&');
	}


	/**
	 * letter codes are: A(xist) P(resent) E(dit) D(elete) C(opy) U(update all) B(lanket) S(pecial)
	 * @param who String
	 * @return int
	 */
	public static int letters2int(String who)
	{		char[] ca=who.toCharArray();
		// Flags are ORed and unknown letters add nothing. "AE" gives 0x0003, and "*" gives WHODEF,
		// which is A, E, P, C, X, U and S together.
		int iwho=0;
		for (int i=0;i<ca.length;i++)
		{			int k=0;
			switch(ca[i])
			{				case 'A': k=0x0002; break;
				case 'E': k=0x0001; break;
				case 'P': k=0x0004; break;
				case 'X': k=0x0020; break;
				case 'D': k=0x0010; break;
				case 'C': k=0x0008; break;
				case 'U': k=0x0040; break;
				case 'B': k=0x8000; break;
				case 'S': k=0x4000; break;
				case '*': k=WHODEF; break;
			}
			iwho|=k;
		}
		return iwho;
	}
	public static void setQualifier(String s)
	{
		qualifier_ = s;
	}

	public static String getQualifier()
	{
		return qualifier_;
	}

	public static String swizzle(String sc)
	{
		if (qualifier_ != null)
		{
			if (!sc.startsWith(qualifier_))
				sc = qualifier_ + sc;
		}
		return sc;
	}

	public static void setRights(String s)
	{		access_=s;
	}

	public static boolean hasRights(String s)
	{
		// True when the current rights string occurs inside s.
		return s.indexOf(access_)!=-1;
	}

	protected static FontMetrics getFontMetrics(GXItem it)
	{
		return Toolkit.getDefaultToolkit().getFontMetrics(it.font_);
	}

	/**
	 * word wrap a string (handles [|] )
	 * @param it GXItem
	 * @param text String
	 * @param cxMax int
	 * @return String[]
	 */
	public static String[] wordWrap(GXItem it,String text,int cxMax)
	{
		return wordWrap(text,getFontMetrics(it),cxMax,null);
	}

	/**
	 * word wrap a string (handles [|] )
	 * @param text String
	 * @param fm FontMetrics
	 * @param cxMax int
	 * @param cxa int []
	 * @return String[]
	 */
	public static String[] wordWrap(String text,FontMetrics fm,int cxMax,int[] cxa)
	{
		GVector v=new GVector();
		int cxToken=0;
		int cxBlank=fm.stringWidth(" ");
		int k=text.indexOf('|');
		boolean hasNL=k!=-1;
		// "|" forces a break; it is padded with spaces so it becomes a token of its own.
		if (hasNL)
		{
			String sa[]=getTokens(text,'|');
			StringBuffer sb=new StringBuffer(text.length()+50);
			for (int i=0;i<sa.length;i++)
			{
				if (i>0)
					sb.append(" | ");
				sb.append(sa[i]);
				cxToken = fm.stringWidth( sa[ i ] ) + cxBlank;
			}
			text=new String(sb);
		}
		String sa[]=getTokens ( text , ' ' );
		StringBuffer sb=new StringBuffer(cxMax);
		int cxLine=0;
		int cx=0;
		boolean nl=false;
		for (int i=0;i<sa.length;)
		{
			// Each word's width includes one trailing blank, and every output line keeps its
			// trailing space.
			cxToken = fm.stringWidth( sa[ i ] ) + cxBlank;
         	nl=sa[i].equals("|");
			if ((cxLine>0&&cxLine+cxToken>cxMax)||nl)
			{
				v.addElement(new String(sb));
				if (cx<cxLine)
					cx=cxLine;
				sb=new StringBuffer(cxMax);
				cxLine=0;
				if (nl)
				{
					i++;
					continue;
				}
			}
			sb.append(sa[i]);
			sb.append(" ");
			cxLine+=cxToken;
			i++;
		}
		if (cxLine>0)
		{
			v.addElement(new String(sb));
			if (cx<cxLine)
				cx=cxLine;	
		}
		// cxa[0] receives the widest line, for sizing the box.
		if (cxa != null) cxa[0] = cx;
		return v.toStringArray();
	}

    public static InputEvent getEvent()
    {
		return event_;
	}

	/**
	 * convert a decimal number into a currency string
	 * @param d double
	 * @param code String
	 * @return String
	 */
	public static String formatC(double d,String code)
	{
		return formatC(d,code,false);
	}

	public static String formatC(double d,String code,boolean hcur)
	{
		int dec;
		// Decimals follow the given currency, else the primary currency.
		GExr e=(GExr)exr.get(code);
		if (e!=null)
			dec=e.getDecimal();
		else
			dec=exr.getPCurrency().getDecimal();
		return exr.format(d,dec,code,hcur);
	}

	public static String formatC(double d)
	{	//use for default
		return exr.format(d,exr.dec(),null,true);
	}

	public static String formatC(double d,int dec)
	{
		return exr.format(d,dec,null,true);
	}

	public static String formatC(double d,int dec,String code)
	{	//use for default
		return exr.format(d,dec,code,true);
	}

	/**
	 * one and only number format for the system
	 * @param f GNumber
	 * @return String
	 */
	public static String format(GNumber f)
	{
		return GUtil.format(f.getNumber(),f.getDecimal());
	}

	/**
	 * one and only number format for the system
	 * @param f GXDNumber
	 * @return String
	 */
	public static String format(GXDNumber f)
	{
		return GUtil.format(f.getNumber(),f.getDecimal());
	}

	/**
	 * round off using exr.dec.
	 * @param d double
	 * @return double
	 */
	public static double round(double d)
	{
		return GUtil.round(d,exr.dec());
	}

	/**
	 * format using exchange rates default decimal
	 * @param d double
	 * @return String
	 */
	public static String format(double d)
	{
		return GUtil.format(d,exr.dec());
	}

	/**
	 * one and only currency format for the system
	 * use exchange rates currency symbol
	 * @param code String
	 * @return String
	 */
	public static String getCurSymbol(String code)
	{
		return exr.getCurSymbol(code);
	}

	/** set whether lang.pro is used
	* @param b boolean
	*/
	public static void useLangPro(boolean b)
	{		useLangPro_=b;
	}

	public static void setAbort(boolean b)
	{		fAbort_=b;
	}

	public static String fnsys(String name)
	{  // decorates a file
		return fnprefix(name,"sys");
	}

	public static String fncmp(String name)
	{
		return fnprefix(name, cmpid_);
	}

	private static String fnprefix(String name,String prefix)
	{
		// fnsys gives "sys_name". fncmp uses the company id, giving "CMP_name" until setCompId
		// sets a non-empty one.
		StringBuffer sb = new StringBuffer(name.length()+10);
		sb.append(prefix);
		sb.append('_');
		sb.append(name);
		return new String(sb);
	}

	public static void setCompId(String id)
	{		if (id==null || id.length()==0) return;
		cmpid_=id;
		return;
	}

	public static Frame getFrame()
	{
		if (frameIndex_< 0) return null;
		return( frames_[ frameIndex_ ]);
	}

	public static void setFrame( Frame f )
	{
		// This is a five-slot ring, so the sixth setFrame overwrites the first slot. Starting from
		// -1, three calls leave the index at 2.
		frameIndex_++;
		frameIndex_ %= framesToKeep_;
		frames_[ frameIndex_ ] = f;
	}

	public static boolean removeFrame()
	{
		if( frameIndex_< 0 ) return false;
		Frame f = frames_[ frameIndex_ ];
		if( f != null)
		{
			if( f.isVisible()) f.setVisible( false );
		}
		// From slot 0 the index becomes -1, because Java's % keeps the sign. After that getFrame
		// returns null even if other slots are filled.
		frameIndex_--;
		frameIndex_ %= framesToKeep_;
		return true;
	}

	public static void setProduct(String prodid)
	{
		prodid_=prodid.trim();
	}

	public static String getProduct()
	{		return prodid_;
	}

	public static GRow getLangPro()
	{		return langPro_;
	}

	// maintain a global for speed
	public static boolean isJava2()
	{
		return isJava2_;
	}

	// maintain a global for speed
	public static boolean isJava2Ex()
	{
		return isJava2Ex_;
	}

	public static void clearImageHash() {
		imageHash_ = new Hashtable(40);
	}

 }
