/*
 * Shows a message panel with wrapped or split text lines, an optional icon, an optional progress
 * picture and a right-aligned row of buttons chosen by style bits. The constructor splits the text
 * and sizes the panel from font metrics, so the width covers the widest line and the height covers
 * every line. onStart then places the children inside that size, using the same spacing constants
 * and the line height stored in cyCell_. A pressed button sends message 100, which onChange turns
 * into a result string for close. The button labels are static and shared by all instances.
 */
package exc.gx;

import exc.com.GUtil;

import java.awt.Font;
import java.awt.FontMetrics;

public class GMessage extends GPanel
{
	public static final int YES              = 0x1;
	public static final int NO               = 0x2;	
	public static final int YESNO            = YES | NO;
	public static final int CANCEL           = 0x4;	
	public static final int YESNOCANCEL      = YES | NO | CANCEL;
	public static final int OKAY             = 0x8;	
	public static final int OKAYCANCEL       = OKAY | CANCEL;
	public static final int BUTTONS          = 0xF;
	public static final int BEEP             = 0x10;
	
	public static final int ICONSTOP         = 0x100;
	public static final int ICONQUESTION     = 0x200;
	public static final int ICONINFORMATION  = 0x400;
	public static final int ICONEXCLAMATION  = 0x800;
	private static final int ICON			 = ICONSTOP | ICONQUESTION | ICONINFORMATION | ICONEXCLAMATION;
	
	public static final int PROGRESS	     = 0x1000;
	
	private static final int xIcon     = 10;
	private static final int cxIcon    = 32;
	private static final int cyIcon    = 32;
	private static final int yIcon     = 5;
	
	private static final int cxSpacer  = 10;
	private static final int cxButton  = 60;
	private static final int cyButton  = 20;
	
	private static final Font DEFAULT_FONT = G.getFont("Helvetica", Font.PLAIN, 13);

	private static final int[] butType_= { YES, NO, OKAY, CANCEL };
	private static String[] butText_   = new String[ 4 ];
	private int style_      =OKAY;
	private int   cyCell_   =0;
	private GButton[] but	 =new GButton[ 3 ];
	private String[]textArray_=null;
	private String  pics_     =null;
	private static final int cyProgress=20;
	private int defButton_=0;
	
/**
* Style bits select the buttons: YES, NO, CANCEL, OKAY, and BEEP
*/
public GMessage(String txt, int style) { this(txt,style,null); }

/**
* Style bits select the buttons: YES, NO, CANCEL, OKAY, and BEEP
*/
public GMessage(String txt, int style, String pic) { this(txt,style,pic,0); }

/**
 * Fills the shared labels from G.gs_q, giving each a key and a fallback text. Index order must
 * match butType_: YES, NO, OKAY, CANCEL.
 */
public static void langReset()
{
		butText_[0] = G.gs_q("YES","Yes");
        butText_[1] = G.gs_q("NOX","No");
        butText_[2] = G.gs_q("OKX","Ok");
        butText_[3] = G.gs_q("CAN","Cancel");
}

/**
 * Labels load lazily on first construction. defButton is a single button bit such as YES; 0
 * matches no button. setText must run before the size loop, which reads textArray_.
 */
public GMessage(String txt,int style,String pic,int defButton)
{
	super(false);
	defButton_=defButton;
	pics_=pic;
	if(butText_[0]==null) langReset();
	style_=style;
	setText(txt);
	int cyh=0;
	FontMetrics fm=GUtil.getFontMetrics(DEFAULT_FONT);
	cyh=fm.getHeight();
	cyCell_=cyh;
	int i=0,butNo=0;
	for(i=0;i<butType_.length;++i)
	{
		if((butType_[i]&style_)!=0) ++butNo;
	}
	// Example for YESNO: 2 buttons give 2*(60+10)+2*10 = 160, raised to the 200 minimum.
	int minDlg=(butNo*(cxButton+cxSpacer))+cxSpacer*2;
	minDlg=Math.max(minDlg,200);
	int maxWid=0;
	for(i=0;i<textArray_.length;++i)
	{
		maxWid=Math.max(maxWid,fm.stringWidth(textArray_[i]));
	}
	// text margins plus dialog margins
	maxWid+=4*cxSpacer;
	int minText=0;
	// Any button bit wins over an icon bit for the fixed vertical allowance. The progress style
	// adds 25 more.
	if((style&BUTTONS)>0) minText=59;
	else
		if((style&ICON)>0) minText=29;
		else minText=19;
	if((style&PROGRESS)>0) minText=minText+cyProgress+5;
	if((style_&ICON)!=0) maxWid+=(xIcon+cxIcon);
	// Height is the fixed allowance plus one line height per text line. For example, three lines
	// at a 16-pixel height with buttons give 59+48 = 107.
	setSize(Math.max(maxWid,minDlg),minText+(cyCell_*textArray_.length));
	return;
}

/**
 * The separator is the first '~', '^' or newline in the text, otherwise '|'. For "a^b~c" only '^'
 * splits. Text with no separator is word-wrapped to at most 800 pixels, or the screen width less
 * 200 if that is smaller.
 */
public final void setText(String in)
{
	char sep='|',c=0;
	char[] carr=in.toCharArray();
	for(int i=0;i<carr.length;++i)
	{
		c=carr[i];
		if(c=='~' || c=='^' || c=='\n') { sep=c; break; }
	}
	int k=in.indexOf(sep);
	if(k!=-1) textArray_=GUtil.getTokens(in,sep);
	else textArray_=G.wordWrap(this,in,Math.min(800,GUtil.getScreenSize().width-200));
	return;
}

/**
 * Must run after the constructor has set the size, since button positions come from the panel
 * width and cy.
 */
public void onStart()
{
	GButtonGroup bg=new GButtonGroup();
	add(bg);
	int xCursor=cxSpacer;
	// When several icon bits are set, the last assignment wins, so exclamation beats information,
	// question and stop.
	if(pics_==null &&(style_&ICON)!=0) 
	{
		String pcs=null;
		if((style_&ICONSTOP)!=0) pics_="stop2.gif";
		if((style_&ICONQUESTION)!=0) pics_="ques2.gif";
		if((style_&ICONINFORMATION)!=0) pics_="info2.gif";
		if((style_&ICONEXCLAMATION)!=0) pics_="exclaim2.gif";
	}		
	if(pics_!=null)
	{
	  GPicture pic=new GPicture(pics_);
	  add(xIcon,yIcon,pic);
	  xCursor+=(cxIcon+xIcon);
	}	
    int yCursor=yIcon;
    int edge=(cyIcon-cyCell_);
    // Moves text down by a third of the gap between icon and line height. With a 16-pixel line: 5
    // + 16/3 = 10.
    yCursor+=edge/3;
	for(int i=0;i<textArray_.length;++i)
	{
		GText txt=new GText(textArray_[i]);
		txt.setFont(DEFAULT_FONT);
		add(xCursor+8,yCursor,txt);
		yCursor+=cyCell_;
	}	          
	if((style_&PROGRESS)>0) add(38,yCursor+cyProgress-5,new GPicture("qt4.gif"));
	int numButtons=0,i=0;
	for(i=0;i<butType_.length;++i)
	{
		if((butType_[i]&style_)!=0) numButtons++;
	}
	// Right-aligns the buttons. With width 200 and two buttons, x runs 60 then 130, leaving a
	// 10-pixel right margin.
	int cxOffs=getOrigCX()-(numButtons*(cxButton+cxSpacer));
	int cyOffs=cy-cyButton-cxSpacer/5;
	int ix=0;
	for(i=0;i<butType_.length;++i)
	{
		if((butType_[i]&style_)!=0)
	    {
            but[ix]=new GButton(findText(butType_[i]));
            but[ix].setMessage(100);
            but[ix].setObject(but[ix]);
            add(cxOffs,cyOffs,cxButton,cyButton,but[ix]);
            bg.add(but[ix]);
            // Compares the button's type bit with defButton_, so only an exact single-bit match
            // becomes the group default and takes the cursor.
            if(butType_[i]==defButton_)
            {
               bg.setDefault(but[ix]);
               setCursor(but[ix]);
            }
            ++ix;
            cxOffs+=cxButton+cxSpacer;
         }
	} 
	if((BEEP&style_)!=0)
	{
	   GUtil.beep();
	}
}
	
public final boolean onChange(int iMsg,Object curChoice,Object prevChoice,Object item)
{
	// 100 is the message id each button was given in onStart.
	if(iMsg==100)
	{
		// A null item counts as YES. Localized yes/no labels map back to the GUtil constants; any
		// other label, such as Ok or Cancel, is passed to close unchanged.
		String val=(item == null) ? GUtil.YES:((GXItem)item).getText();
		if(val.equals(GUtil.YESNLS)) val=GUtil.YES;
		else 
			if(val.equals(GUtil.NONLS)) val=GUtil.NO;
		close(val);
	}
	return(true);
}
	
/**
 * Returns the shared label at the index of type in butType_, or "" when type is not exactly one of
 * the four button bits.
 */
private final String findText(int type)
{
	String ret="";
	for(int i=0;i<butType_.length;++i)
	{
		if(butType_[i]==type) { ret=butText_[i]; break; }
	}
	return(ret);
}
}
