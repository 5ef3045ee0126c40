/*
 * Hosts a form as a row of tabbed section panels, with a menu bar, an optional toolbar and a
 * one-line status text, and moves the user between the panels. getMenuBar must run before onStart,
 * because onStart adds items to the View menu and hooks the list checkbox to the frame, and both
 * are stored by getMenuBar. Menu and toolbar actions are turned into numeric codes and handled in
 * onChange; the toolbar buttons use the same codes directly. Saving runs confirmClose, then
 * onChange 600, then 601, then saveForm, which writes a local draft or sends the data to the host,
 * and closes afterwards when closetype_ is 'C'. Static buttons and menu items let the static
 * enable helpers reach them.
 */
package exc.tea;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import exc.client.GHost;
import exc.com.GField;
import exc.com.GRow;
import exc.com.GUtil;
import exc.fe.FeFormInt;
import exc.fe.FeForms;
import exc.fe.FeList;
import exc.fe.FeProfile;
import exc.gx.G;
import exc.gx.GMessage;
import exc.gx.GPanel;
import exc.gx.GTabs;
import exc.gx.GText;
import exc.gx.GToolButton;
import exc.gx.GToolbar;
import exc.gx.GVar;
import exc.gx.GXFrame;
import exc.gx.GXItem;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;

import netscape.security.PrivilegeManager;

public class TeaStart extends GPanel implements FeFormInt
{
	/**
	 * Per-diem toolbar button; it is created hidden and is shown or hidden, enabled or disabled,
	 * only through enablePerDiem.
	 */
	private static GToolButton pdButton_ = null;
	
	/**
	 * Label of the compress menu item; onStart reads it again before the menu is built for a new
	 * instance.
	 */
	protected static String COMPTAB = G.gs("CE1");
    
    /**
     * Save modes passed to confirmClose and saveForm: NONE lets saveForm choose, DISK forces a
     * local draft, SERVER forces a host save.
     */
    private static final int NONE   = 0;
    private static final int DISK   = 1;
    private static final int SERVER = 2;
    
	/**
	 * Menu item that offers the alternate save target; saveForm relabels it after each save,
	 * because the form key can change.
	 */
	private MenuItem meSave_ = null;
	
    /**
     * Static, so enableCompress can reach it; getMenuBar creates it disabled.
     */
    private static MenuItem meCompress_ = null;
    
    private MenuItem meBack_ = null, meNext_ = null;

	/**
	 * Save mode carried from message 600 to message 601.
	 */
	private int save2disk_ = NONE;
    
    private static final int XTAB = 0, YTAB = 0, CXTAB = 630;
    
    /**
     * View-menu checkbox holding the list switch state; switchList stores that state as option 3
     * of the user's profile.
     */
    protected static CheckboxMenuItem fList;
    
    private GTabs theTabs_ = null;
    private GPanel lastOpen = null;
    private Menu view_ = null;
    /**
     * One row per section: [0] the panel, [1] the item added straight onto this panel, [2] the
     * Integer tab position, which is set only for sections shown as tabs.
     */
    private Object[][] secso_ = null;
    
    private boolean fActMenu_ = false;
    private MenuItem mbUnlock_ = null;
    
    /**
     * Section index, not tab position, of the panel shown last; message 1333 sends to it.
     */
    private int lastShow_ = 0;
    
    /**
     * Each section's '~' tokens from the MAIN vars: [0] key for Tea.isMainVisible, [1] tab and
     * menu label, [2] panel class name, [3] tip text, [4] optional tab extra.
     */
    private String[][] secs_ = null;
    
	private FeForms feForms_ = null;
	
	private GMessage apop_ = null;
	
	/**
	 * Set after a draft save in message 2000 and returned by message 4000.
	 */
	private boolean abort_ = false;
	
	/**
	 * 'C' closes the form after saving; 'S' only saves.
	 */
	private char closetype_;

	private TccSubP subp_;
	
	private String label_;
	
	protected GPanel teaName_;
	
	private GToolButton fBack = null, fNext = null;
	
	private static GToolButton fAdvance_ = null;
	
	private boolean tb;
	
	/**
	 * Reply from the name popup, stored by message 599 and checked by message 1333.
	 */
	private Object o1_ = null;
	
	private GXFrame frame_ = null;
	
	/**
	 * When set, onOpen posts 1333 to prompt for the form name.
	 */
	private boolean post_;
	
	private GToolButton fSwitch_ = null;
	
	/**
	 * Pool id taken from a "P:" answer in message 600; when it is non-empty, saveForm reassigns
	 * instead of sending.
	 */
	private String poolid_ = "";
	
	/**
	 * Full status text, kept only when setStatus had to shorten it, so that message 777 can show
	 * it.
	 */
	private String statmsg_ = "";
	
	private GText fStatus_;
	
	public static final int adj_ = 8;
	
	/**
	 * Cleared by any Back, Next or tab change, which ends the Next-button flashing of message 889.
	 */
	private boolean flash_ = true;
	
	/**
	 * Flash steps used so far; 889 stops after 100 of them.
	 */
	private int flashcnt_ = 0;
	
	/**
	 * Works out protection and header data from the user role before any panel exists.
	 */
	public TeaStart()
	{
		setSize(0, 0);
		
		boolean prot = true; 
		boolean fRead = GUtil.isRead();
		feForms_ = (FeForms) G.createObject("exc.fe.FeForms");
		
        int who = GUtil.getWho();
        
		// Roles 4, 16 and 16384 record the user's full name in WRK (column 1 for 16384, else
		// column 0), then fall through to case 1; only these roles can clear prot, and only when
		// the form is not read-only.
		switch (who)
		{
			case 4: case 16: case 16384:
			{
				String s = FeProfile.getFullName(G.data.getRow("USER"));

				G.data.getRow("WRK").setText(who == 16384 ? 1 : 0, s);
			}
			case 1: prot = fRead;
		}
		
        // Set the header info if the form is editable
		if (!prot)
		{
			GRow clm = G.data.getRow("CLM");
			
			clm.setText(1, GUtil.getFormType());   
			clm.setText(2, GUtil.getFormName()); 
		}
		// Without right "U" the form stays protected whatever the role.
		if (!G.hasRights("U"))
		{
			prot = true;
		}
		G.setProtect(prot);
		setProtect(prot); // Do it all over again
        
		// Initialize static stuff
		TccBase.onStartEx();
		FeProfile.addListener(this);
        // Decides in advance whether getMenuBar adds the account item.
        fActMenu_ = G.vars.getText("ACCTMENU").equals("Y");

        String s = G.vars.getText("NAME_CLASS");
        
        // NAME_CLASS can name another class for the name popup; when it is empty, TeaName is used.
        this.teaName_ = G.createObject(s.length() == 0 ? "exc.tea.TeaName" : s);
		
        tb = TccBase.toolbar_;
        // Static, so it is reset; onStart sets it again only when advanced monitoring is present.
        fAdvance_ = null;
	}
	
	/**
	 * Builds the status line, the tabs, the section panels and the toolbar; view_ and frame_ must
	 * already be set by getMenuBar.
	 */
	public void onStart()
	{
		COMPTAB = G.gs("CE1");
        GText tt = fStatus_ = new GText();
        tt.setVisible(true);
        tt.setResize(2);
        tt.setForeground(G.COLOR_SELECTED);
        // The status line sits at y 39 across the width less adj_, with adj_ as its height.
        add(4, 39, cx - adj_, adj_,  tt);

		theTabs_ = new GTabs(); 
		theTabs_.setTabable(false);
		
		// Four tab layouts, chosen by toolbar present or not and TccBase.hasInst or not; the
		// hasInst layouts take adj_ more space at the top.
		if (!TccBase.hasInst())
		{
			if (tb)
			{
				add(XTAB, 40, CXTAB, cy - 31 - 10, theTabs_);
			}
			else
			{
				add(XTAB, YTAB, CXTAB, cy - 2, theTabs_);
			}
		}
		else
		{
			if (tb)
			{
				add(XTAB, 52, CXTAB, cy - 41 - adj_, theTabs_);
			}
			else
			{
				add(XTAB, 8, CXTAB, cy - 2 - adj_, theTabs_);
			}
		}

	    GVar[] sta = G.vars.getVars("MAIN");
	    secs_ = new String[sta.length][];
	    String[] sa;
	    String s = null;
	    
	    for (int i = 0; i < sta.length; i++)
		{
	        // When a "D:MAIN.<key>:0" var is present, its text goes into token 4, growing the
	        // array to five first; for "a~b~c" the padded array has token 3 null.
	        secs_[i] = sa = GUtil.getTokens((String) sta[i].getValue(), '~');
	        
	        s = G.vars.getText("D:MAIN." + sta[i].getKey() + ":" + 0);
	        
	        if (s.length() > 0)
	        {
	            if (sa.length < 5)
	            {
	                String[] saa = new String[5];
	                
	                System.arraycopy(sa, 0, saa, 0, sa.length);
	                secs_[i] = sa = saa;
	            }
	            sa[4] = s;
	        }
	    }

		// Three columns, matching the secso_ layout noted on the field.
		secso_ = new Object[secs_.length][3];
		
		int first = -1, tabno = 0, tabCount = 0, forceIndex = -1;
		
		// Maps tab position to section index, filled in tab order.
		int[] tabs = new int[secs_.length];
		
		// Two-slot reply array reused for each panel's 1000 query: sa[0] starting with 'P' asks
		// for a tab, sa[1] starting with 'Y' forces a stop point.
		sa = new String[2];
        
        // Add the navigation items to the view menu.
        view_.add(meBack_ = FeList.mkMenu(G.gs("BCK") + "...", "BCK", 'B'));
        view_.add(meNext_ = FeList.mkMenu(G.gs("NXT") + "...", "NXT", 'N'));
        view_.addSeparator();

        int cyy = getOrigCY();

		for (int i = 0; i < secs_.length; i++)
		{
            // Each section panel is created from its class name whether or not it is visible.
            GPanel p = G.createObject(secs_[i][2]);
			GXItem it = (GXItem) secso_[i][1];
			
			p.onChange(1000, null, null, sa);

			if (Tea.isMainVisible(secs_[i][0]))
			{
				// Only visible sections that answer 'P' get added to the panel, a tab and a View
				// menu item.
				if (sa[0].charAt(0) == 'P')
				{
					if (it == null)
					{
						it = p;
						p.setTabable(true);
						if (!TccBase.hasInst())
						{
							if (tb)
							{
								add(2, 63, CXTAB - 4, cyy - 56 - 10, p);
							}
							else
							{
								add(2, 23, CXTAB - 4, cyy - 30, p);
							}
						}
						else
						{
							if (tb)
							{
								add(2, 56 + 19, CXTAB - 4, cyy - 66 - adj_, p);
							}
							else
							{
								add(2, 31, CXTAB - 4, cyy - 30 - adj_, p);
							}
						}
					}
				
					if (first == -1) first = i;

					// Only the first 'Y' counts; for example, a 'Y' on tab position 1 makes
					// positions 2 and up start disabled, and a 'Y' on position 0 just resets
					// lastShow_ to 0.
					if (forceIndex == -1 && sa[1] != null && sa[1].charAt(0) == 'Y')
					{
						if (tabCount > 0)
							forceIndex = tabCount;
						else
							lastShow_ = 0;
					}
					tabs[tabCount] = i;
					
					// Stored so that handleAction can turn a View menu choice back into a tab
					// position.
					secso_[i][2] = new Integer(tabCount);
					// The section label is both the menu text and, by AWT default, its action
					// command.
					view_.add(secs_[i][1]);
					tabCount++;
				}
			}
			else if (it != null)
			{
				remove(it);
				it = null;
			}
			secso_[i][0] = p;
			secso_[i][1] = it;
		}

		s = G.vars.getText("ELIST");
		int len = s.length();
		boolean canSw = false;
		
		if (len > 0)
		{
			// ELIST's first character gives the default list state; "^N" in positions 1–2 forces
			// that default and hides the switch, for example "Y^N" sets option 3 to "Y" and adds
			// no switch.
			boolean f = len >= 3 && s.charAt(1) == '^' && s.charAt(2) == 'N';
            GRow gr = FeProfile.getPart(G.data.getRow("USER"), 2).getRow("OPTIONS");
            GField gf = gr.field(3);
 
			// Without "^N", the profile option is seeded only when it has no field 3 yet.
			if (gf == null || f)
            {
				gr.setText(3, s.charAt(0) == 'Y' ? "Y" : "N");
            }
			
			fList = new CheckboxMenuItem(G.gs("VEA"), gr.getText(3).equals("Y"));
			fList.setActionCommand("VEA");
			fList.setShortcut(new MenuShortcut(KeyEvent.VK_A));
            // Item changes go to the frame, which presumably calls handleItemChanged.
            fList.addItemListener(frame_);

            canSw = !f;
            
            if (canSw)
            {
                view_.addSeparator();
                view_.add(fList);        			            
            }
		}
		
		theTabs_.deleteAll();
        
		for (int i = 0; i < tabCount; i++)
		{
			int j = tabs[i];
			
            // Sections with fewer than five tokens pass no extra to the tab.
            s = (secs_[j].length < 5 ? null : secs_[j][4]);
			// The tab object is the section index, which onChange 800 receives as o3 and getObject
			// returns.
			theTabs_.add( (i + 1) + ". " + secs_[j][1] + " ",
				800, 801, new Integer(j), s);
			// Tabs after the forced one start disabled; message 800 enables them one at a time as
			// the user moves forward.
			if (forceIndex >= 0 && i > forceIndex)
			{
				theTabs_.setEnabled(i, false);
                setMenuEnabled(i, false);
			}             
		}
		// Without a forced stop, the tab of lastShow_ is selected when it is among the tabs;
		// otherwise the first visible section is shown.
		if (forceIndex == -1)
		{
			for (int i = 0; i < tabCount; i++)
			{
				if (tabs[i] == lastShow_)
				{
					first = lastShow_;
					theTabs_.setTab(i);
					break;
				}
			}
		}
		// Needs at least one visible 'P' section, because first is still -1 otherwise.
		GPanel q = (GPanel) secso_[first][0];

		// If the card needs to be applied again, the tabs after the TccCard section are locked.
		if (TccCard.checkReapply()) enableAfter("exc.tea.TccCard", false);
		Tea.onShow(q, true);
		showPanel(q, true);
		checkButtons(q, true);
		
		lastShow_ = first;
		post_ = false;

		// A creator with an empty form name gets a name prompt on open, unless NAME_POP's first
		// token starts with 'N'.
		if (GUtil.isCreator() && G.data.getRow("CLM").getText(3).length() == 0) 
		{
			post_ = true;

			// NAME_POP tokens: [0] flag, [1] name pattern, [2] optional pattern for CLM column 4,
			// falling back to [1]; both are filled with the profile's full name.
			sa = GUtil.getTokens(G.vars.getText("NAME_POP"), '~');

			if (sa[0].length() > 0 && sa.length > 1)
			{
				String[] sa1 = new String[1];
							
				sa1[0] = FeProfile.getFullName(G.data.getRow("PROFILE"));
				G.data.getRow("CLM").setText(3, GUtil.parseText(sa[1], sa1));
				G.data.getRow("CLM").setText(4, GUtil.parseText(sa[sa.length > 2 ? 2 : 1], sa1));
				
				if (sa[0].charAt(0) == 'N') post_ = false;
			}
		} 

        if (tb)
        {
        	GToolbar t = new GToolbar();
        	
			GToolButton tb = t.add(G.gs_("BCK"), 100, G.gs("MBT"), null, "back3_.gif");
			
            fBack = tb;

			tb = t.add(G.gs_("NXT"), 200, G.gs("MFT"), null, "next3_.gif");
			
            fNext = tb;

            t.addSeparator();
		// No save button for the de mode, for read-only forms or for UWho 64, which matches the
		// File menu rule.
		if (!GUtil.de && !GUtil.isRead() && GUtil.getUWho() != 64)
		{
			tb = t.add(G.gs_("SAV"), 705, G.gs("SF1"), null, "save3_.gif");
		}
		
        tb = t.add(G.gs_("PRT"), 701, G.gs("PEE"), null, "print2_.gif");
		
			t.addSeparator();

		if (TccBase.gotAdvMon)
		{
			tb = t.add(G.gs("ADV047"), 888, G.gs("ADV064"), null, "miniadv.gif");
		
            fAdvance_ = tb;
		}
		
			tb = t.add(G.gs_("NTS"), 700, G.gs("CNC"), null, "note2_.gif");
			tb = t.add(G.gs_("INF"), 703, G.gs("DRI"), null, "env2_.gif");

        // Add the listed/non listed switch button
            if (canSw)
            {
                String vl = G.gs("VVL"), vg = G.gs("VVG");
                
                // The button's label shows the state it would switch to, and its width fits the
                // longer of the two labels plus 28.
                tb = fSwitch_ = t.add(fList.getState() ? vg : vl, 706, 707, null, "sw2.gif");
                tb.setWidth(28 + Math.max(stringWidth(this, vl), stringWidth(this, vg)));
            }
            t.addSeparator();
			tb = t.add(G.gs_("HLP"), 702, G.gs("DHI"), null, "help2_.gif");

            tb = t.add(G.gs_("PDM"), 900, G.gs("SPD"), null, "perdiem_.gif");
            pdButton_ = tb;
            // Hidden until enablePerDiem(true).
            tb.setVisible(false);
            
            add(0, 5, cx - 4, 0, t);
        }

		// Starts the Next-button flashing of message 889 once the current work is done.
		postMessage(889);
	}
	
	/**
	 * Runs once the form is open: sets the title and buttons, and prompts for a name if onStart
	 * asked for one.
	 */
	public boolean onOpen()
	{
		updateTitle();
		
		setButtons();
		
		// post_ is cleared so that the name prompt appears once only.
		if (post_) postMessage(1333);
	
		post_ = false;
                    	
		// A role 32 user with write access reopens unlocked when the saved form carries the unlock
		// marker in CLM column 34.
		if (GUtil.getWho() == 32 && GUtil.isWrite())
		{
			if (G.data.getRow("CLM").getText(34).length() > 0)
			{
				postMessage(906, GPanel.YES, null, null);
			}
		}
		return true;
	}

	/**
	 * Returning false leaves the closing to confirmClose, which closes only after the save
	 * question is answered.
	 */
	public boolean onClose(Object o1)
	{
		confirmClose('C', 0);
		
		return false;
	}

	/**
	 * Central message handler; the codes come from buttons, menus, popups with callback ids and
	 * postMessage, and a false return stops the caller's action.
	 */
	public boolean onChange(int msg, Object o1, Object o2, Object o3)
	{
        int i, cnt; String s; int lastIndex; GPanel lastOpen; int index;
		
        switch (msg)
        {
            // Back: on the last tab, the panel can keep the user there by answering true to 1100;
            // otherwise selection moves one tab left unless already on the first.
            case 100:
	        {
                boolean bb = false; i = theTabs_.getSelectedIndex();
		        cnt = theTabs_.count();
		        if ((i + 1) == cnt)
		        {
			        int index1 = ((Integer) theTabs_.getObject(i)).intValue();                            
			        bb = ((GPanel)secso_[index1][0]).onChange(1100);
		        }
		        if(i > 0 && !bb)
                {
		            theTabs_.setTab(i - 1, true);
                }
		        setButtons();
				break;
            }
	        // Next: it moves one tab right, or on the last tab it hands 1200 to that panel.
	        case 200:
	        {
		        flash_ = false;
                i = theTabs_.getSelectedIndex();
		        cnt = theTabs_.count();
		        if ((i + 1) < cnt)
                {
		            theTabs_.setTab(i + 1, true);
                }
		        else
		        {
			        int index1 = ((Integer) theTabs_.getObject(i)).intValue();                            
			        ((GPanel)secso_[index1][0]).onChange(1200);
		        }
		        setButtons();
				break;
	        }
		case 301:
		{
			updateTitle();
			break;
		}
		// Callback of the name popup opened by 1333.
		case 599:
		{
			o1_ = o1;
			break;
		}
		// o1 is the save-question answer and o2 an optional Integer save mode.
		case 600: // CLOSE EXIT
		{
		    save2disk_ = NONE;
		    if (o2 != null)
            {
		        save2disk_ = ((Integer)o2).intValue();
            }
			
			TccBase.saveLists();
			apop_ = null;
            String text1 = GPanel.getText(o1);
				if (text1.equals(GPanel.CANCEL)) break;
			
			// An answer of "P:<id>" means save to that pool; for example, "P:42" sets poolid_ to
			// "42".
			poolid_ = text1.startsWith("P:") ? text1.substring(2) : "";
			
				if(text1.equals(GPanel.YES) ||
                   poolid_.length() > 0)
			{
					// Online saves show a wait message that then triggers 601; offline saves call
					// 601 directly.
					if (GUtil.getOnline())
					{
						apop_ = new GMessage(GPanel.OMP, 4096);
						apop_.setPopClose(false);
		        	apop(apop_, G.gs("SFM"), 601);
					}
					else 
            {
                		onChange(601);
					}
			}
				else
				{
					// A "No" answer closes without saving, but only for a close request.
					if (closetype_ == 'C') close();
				}
				break;
		}
		case 601:
		{
			GRow saveZCard = null;
		    // The Z card is kept before a closing save, so that it can be put back when the save
		    // fails.
		    if (closetype_ == 'C') saveZCard = TccSubm.saveZCard();
		        
		    boolean b = saveForm(apop_, save2disk_, closetype_);
	        
			if (!b)
			{
				 if (closetype_ == 'C') TccSubm.restoreZCard(saveZCard);
				
				return false;
			}

			s = G.gs("YFH");

			// A disk save that is not the default local save asks the browser for property rights
			// first; if that fails, no confirmation is shown and the form closes when closing.
			if (save2disk_ == DISK && !GUtil.getSaveLocal())
			{
					if (GUtil.isApplet())
				{
					try
					{
						if (GUtil.ie)
						{
							PolicyEngine.assertPermission(PermissionID.PROPERTY);
						}
						else if (GUtil.ns)
						{
							PrivilegeManager.enablePrivilege("UniversalPropertyRead");
						}
					}
					catch (Throwable e)
					{
						GUtil.sleep(300);
                                
				        	if (closetype_ == 'C') close();
                                
						break;
					}
				}
	        		// Disk saves replace the default confirmation text.
	        		s = G.gs("TYL");
			}
			infoBox(G.gs("FSV"), s);
                    
			GUtil.sleep(300);
			
			if (closetype_ == 'C') close();
			
				break;
			}
			case 700: // Notes
			{				
                // Read-only forms without comments get an info box instead of the notes popup.
                if (GUtil.isRead() && G.data.getRow("CMT").count() == 0)
                {
                    infoBox("", G.gs("EA101"));
                    break;
                }
                TccComments tc = (TccComments) G.createObject("exc.tea.TccComments");
            
                GPanel p = (GPanel) secso_[((Integer) theTabs_.getObject(theTabs_.getSelectedIndex())).intValue()][0];
                String[] sa = new String[1];
                
                // The current panel can suggest a note subject by filling sa[0].
                p.onChange(1800, sa, null, null);
                if (sa[0] != null) tc.setSubject(sa[0]);
                    
                pop(tc, G.gs(tb ? "NLF" : "CM1"));
                break;
			}
			case 701:
			{
                subp_ = (TccSubP) G.createObject("exc.tea.TccSubP");
				pop(subp_, "", -1);
                break;
			}
			case 702:
			{
                if ((s = FeList.showHelp()) != null)
                {
                    errorBox(s);
                }				
				break;
			}
		case 703:
		{
			pop(teaName_, "", 704);
			break;
		}
		case 704:
		{
			updateTitle();
			break;
		}
		case 705:
		{
                // Toolbar save: the current panel must agree to close first, and then it runs as a
                // "Yes" answer with closetype_ 'S'.
                lastIndex = ((Integer)theTabs_.getSelectedObject()).intValue();
                lastOpen = (GPanel)secso_[lastIndex][0];
	                    if (lastOpen != null && false == lastOpen.sendonClose(new Boolean(false)))
	                    {
	                        return false;
	                    }
			
			// When saving locally is the default, the save is forced to disk.
			Integer ii = null;
	        if (GUtil.getSaveLocal()) ii = new Integer(DISK);
			
			closetype_ = 'S';
			onChange(600, GPanel.YES, ii, null);
                break;
		}
		case 706:
		{
			switchList(true);
			break;
		}
		case 707:
		{
			showTipText(G.gs(fList.getState() ? "VEG" : "VEL"));
                break;
            }
		case 777: // Show the full status message
		{
			if (statmsg_.length() > 0)
			{
				infoBox("Instructions", statmsg_);
			}
			break;
		}
		case 889:
		{
			// Flashing runs until flash_ is cleared or after 100 steps (waits or toggles), and only while Next is
			// enabled and input has been idle (isPaused). The button is left black at the end.
			while (flash_ && flashcnt_ < 100)
			{
				// flashcnt_ is shared by both loops, so the whole run lasts at most 100 steps,
				// between 25 s (all 250 ms waits) and 40 s (all 400 ms flashes).
				while (flash_ && flashcnt_ < 100 && (fNext == null || !fNext.isEnabled() || !isPaused())) 
				{
					flashcnt_++;
					resetNext();
					GUtil.sleep(250);
				}
				if (fNext != null && flash_ && flashcnt_ < 100)
				{
					flashcnt_++;
					flashNext();
					GUtil.sleep(400);
				}
			}
			resetNext();
			break;
		}
		// Tab change: o1 is the new tab position, o3 its section index.
		case 800:
		{
			flash_ = false;
                    index = ((Integer) o3).intValue();
            int tabno = ((Integer) o1).intValue();
            
            setButtons(tabno);
            
            GPanel q = (GPanel) secso_[index][0];
            
            lastIndex = ((Integer)theTabs_.getSelectedObject()).intValue();                            
            lastOpen = (GPanel)secso_[lastIndex][0];

			if (q != null)
			{
	                    // The old panel is told whether the move goes forward; if it answers
	                    // false, the tab change is refused.
	                    if (lastOpen != null && lastOpen != q && 
							false == lastOpen.sendonClose(new Boolean(lastIndex < index)))
	                    {
	                        return false;
	                    }
						if (q != null)
						{
							Tea.onShow(q, true);
                    	    setStatus("");
							showPanel(q, true);
							checkButtons(q, true);

                    	    lastShow_ = index;
                    	    
                    	    // Reaching a tab unlocks the one after it, so a forced sequence opens
                    	    // step by step.
                    	    theTabs_.setEnabled(tabno + 1, true);
                    	    
                    	    setMenuEnabled(tabno + 1, true);
							setCursor(q, false);
						}	

						// The old panel is hidden only after the new one is shown.
						if (lastOpen != null && lastOpen != q)
						{
							Tea.onShow(lastOpen, false);
	                    	showPanel(lastOpen, false);
							checkButtons(lastOpen, false);
						}
            }
				break;
			}
		case 801:
		{
			index = ((Integer) o3).intValue();
			showTipText(secs_[index][3]);
				break;
			}
		case 888:
			{
			pop(G.createObject("exc.tea." + TccBase.advList), "", -1);
                                    break;
			}
		case 900:
			{
			TccSpread sp = (TccSpread) G.getObject("exc.tea.TccSpread");
			
			if (sp != null && sp.isStarted()) sp.onChange(800);
			
                                    break;
			}
		case 905:
		{
			messageBox(G.gs("UFU"), G.gs("WTO"), 531, 906);
				break;
			}
			case 906:
			{
			if (GPanel.getText(o1).equals(GPanel.YES))
			{
				mbUnlock_.setEnabled(false);
				G.setProtect(false);
                                
				TccGeneral g = (TccGeneral)G.getObject("exc.tea.TccGeneral");
				if (g != null) g.lockChecks(true);
			}
                    break;
			}
			// Callback of the failed-save question; only a reply starting with 'Y' falls through
			// to the draft save.
			case 999:
			{
				if (GPanel.getText(o1).charAt(0) != 'Y') break;
			}
			case 2000:
			{
				// Saves a local draft, reports it, marks abort_ and closes the frame.
				String filename = TccSubm.saveDraft();

				if (filename == null)
                { 
					errorBox(G.gs("ESD"), G.gss("CNS", filename));
                    break;
				}
			
				infoBox(G.gs("SDS"), G.gs("YE1"));
				
				abort_ = true;
				closeFrame();
				break;
			}
		// Copies the CARS row and the two ALLFORMS fields from the USER profile into the form's
		// PROFILE.
		case 1001:
		{
			GRow u1 = G.data.getRow("USER");
			GRow p1 = G.data.getRow("PROFILE");

			GRow gr = FeProfile.getPart(u1, 7).getRow("CARS");
			
			FeProfile.getPart(p1, 7).setRow("CARS", gr);
			
			GRow gru = FeProfile.getPart(u1,  1);
			GRow grp = FeProfile.getPart(p1, 1);
			
			grp.setText(TeaProfile.ALLFORMS_COASEGS,  gru.getText(TeaProfile.ALLFORMS_COASEGS));
			grp.setText(TeaProfile.ALLFORMS_DPAY, gru.getText(TeaProfile.ALLFORMS_DPAY));
			
			return true;
		}
		// o1 must be a GPanel array; a new submit panel is placed in slot 0.
		case 1002:
		{
			GPanel[] pa = (GPanel[]) o1;
			
			pa[0] = G.createObject("exc.tea.TccSubP");
			
			break;
		}
		// The prompt's answer is read from o1_, which only message 599 sets; any answer except OK
		// closes the form.
		case 1333:
		{
			GUtil.sleep(300);
			pop(teaName_, "", 599);
			
			if (!GPanel.getText(o1_).equals(GPanel.OK))
			{	
				close();
				
				break;
			}
			((GPanel)secso_[lastShow_][0]).onChange(2500);
			updateTitle();
			break;
		}
		// Lets the caller ask whether the form ended through a draft save.
		case 4000:
		{
			return abort_;
		}
	}
		return true;
	}
	
	/**
	 * Draft forms, whose key starts with "drf", offer a server save and others a local save;
	 * handleAction maps these tags to SERVER and DISK.
	 */
	private String getSaveTag()
	{
		return G.data.getRow("CLM").getText(0).startsWith("drf") ? "S2S" : "S2L";
	}
	
	/**
	 * Title is the profile's full name followed by the form name in brackets, with an offline
	 * marker added when not online.
	 */
	protected void updateTitle()
	{
        StringBuffer sb = new StringBuffer();
		GRow prof = G.data.getRow("PROFILE");
		
		sb.append(FeProfile.getFullName(prof));
		
        // Get the form name
		GRow gr = G.data.getRow("CLM");
		
		feForms_.setForm(gr.getText(3), GUtil.getFormType());
        sb.append(" [" + feForms_.getName());
        
		if (!GUtil.getOnline())
		{
			sb.append(" - " + G.gs("WF1"));
                    }                            
		sb.append("]");
                    
		setTitle(sb.toString());
	}
    
	/**
	 * Stores the frame and creates view_; must run before onStart, which fills view_.
	 */
	public MenuBar getMenuBar(GXFrame frame)
	{
		frame_ = frame;
	
		MenuBar menubar = new MenuBar();

	    // File menu.
        //
		Menu file = new Menu(G.gs("FIL"), true);
                    
		file.addActionListener(frame);
		menubar.add(file);
            
		String s;
		
		// Save items are left out for read-only forms, role 16 and UWho 64.
		if (!GUtil.isRead() && GUtil.getWho() != 16
								&& GUtil.getUWho() != 64)
		{
			file.add(FeList.mkMenu(G.gs("SAV") + "...", "SAV", 'S'));
			
			// The alternate save item appears only when creating online, outside de mode, and
			// unless SYS@SAVELOCAL is "N".
			if (GUtil.isCreating() && GUtil.getOnline() && !GUtil.de && !G.vars.getText("SYS@SAVELOCAL").equals("N"))
		{
				s = getSaveTag();
                    
                file.add(meSave_ = FeList.mkMenu(G.gs(s) + "...", s));
                }
			
            file.addSeparator();
		}
        file.add(FeList.mkMenu(G.gs("PRT") + "...", "PRT", 'P'));
        file.addSeparator();
        file.add(FeList.mkMenu(G.gs("CLO"), "CLO"));

		// Edit menu. 
        //
		Menu edit = new Menu(G.gs("EDT"), true);
                    
		edit.addActionListener(frame);
		edit.add(FeList.mkMenu(G.gs("RIF") + "...", "RIF"));
		s = tb ? "NLG" : "CM1";
		edit.add(FeList.mkMenu(G.gs(s) + "...", s));
		
		int who = GUtil.getWho();
		
		// Role 1 never gets the profile item; roles 4 and 16384 get it unless PREPPROF is "N".
		if (who != 1)
		{
			boolean b = true;
			
			if (who == 4 || who == 16384)
			{
				b = !G.vars.getText("PREPPROF").equals("N");
			}
			if (b)
				edit.add(FeList.mkMenu(G.gs("PRF") + "...", "PRF"));
		}
        if (fActMenu_)
            edit.add(FeList.mkMenu(G.gs("AC4") + "...", "ACT"));
		
		if (GUtil.getWho() == 32 && GUtil.isWrite())
		{
			edit.addSeparator();
			edit.add(mbUnlock_ = FeList.mkMenu(G.gs("UF1") + "...", "UF1"));
		}
		menubar.add(edit);
		edit.addSeparator();
                    
		// Starts disabled; enableCompress turns it on.
		edit.add(meCompress_ = FeList.mkMenu(COMPTAB, "COMPTAB"));
            enableCompress(false);
            
		// View Menu
        //
		view_ = new Menu(G.gs("VIE"), true);
                    
		view_.addActionListener(frame);
		menubar.add(view_);

		// Help menu.
        //
		Menu help = new Menu(G.gs("HLP"), true);

		help.addActionListener(frame);                    
		menubar.add(help);

		help.add(FeList.mkMenu(G.gs("HLT") + "...", "HLT"));
		help.add(FeList.mkMenu(G.gs("AIE") + "...", "AIE"));

		menubar.setHelpMenu(help);
        
        frame.setIconImage(G.getImage("minical7.gif"));
                    
		return menubar;
	}
	
	/**
	 * The checkbox has already changed its own state, so switchList must not toggle it again.
	 */
	public void handleItemChanged(ItemEvent e)
	{
        if (fList == e.getSource())
        {
            switchList(false);
        }
    }
        
    // Ask whether to save the form, then save and/or close it.
    //
	private void confirmClose(char type, int forceop)
	{
        // The current panel may veto; then nothing is asked and nothing is saved.
        int lastIndex = ((Integer)theTabs_.getSelectedObject()).intValue();
        GPanel lastOpen = (GPanel)secso_[lastIndex][0];
                    
        if (lastOpen != null && false == lastOpen.sendonClose(new Boolean(false)))
        {
            return;
        }
        closetype_ = type;
		
		// Editable forms with local saving as the default are forced to disk.
		boolean b = !GUtil.isRead() && GUtil.getWho() != 16;
			
		if (b && forceop == NONE && GUtil.getSaveLocal())
		{
			forceop = DISK;
		}
		
		Integer ii = new Integer(forceop);
		String s = GPanel.NO;
			
		// Only users who may save are asked; others get "No", which closes a close request and
		// ignores a save request.
		if (!GUtil.isRead() && GUtil.getWho() != 16 && GUtil.getUWho() != 64)
		{
			FeList fe = (FeList) G.getObject("exc.fe.FeList");
            
			s = fe.confirmClose(this, type, forceop);
                    	}
			onChange(600, s, ii, null);
                    }

	/**
	 * With sw true the checkbox is toggled first; then the label, the running spreadsheet and
	 * profile option 3 all follow the new state.
	 */
	private void switchList(boolean sw)
	{
	    if (sw) fList.setState(!fList.getState());
		
		boolean b = fList.getState();
		
        if (fSwitch_ != null) fSwitch_.setText(G.gs(b ? "VVG" : "VVL"));
		
		TccSpread sp = (TccSpread) G.getObject("exc.tea.TccSpread");
            
		if (sp != null && sp.isStarted())
		{
			sp.switchList(b);
		}
		
		FeProfile.getPart(G.data.getRow("USER"), 2).getRow("OPTIONS").setText(3, b ? "Y" : "N");
	}

	/**
	 * Maps menu action commands to codes or popups; any other command is taken as a section label.
	 */
	public void handleAction(ActionEvent e)
	{
        String label = e.getActionCommand();
		
		if (label.equals("VEA"))
		{
            switchList(true);
		}
		else if (label.equals("CLO"))
			{
				confirmClose('C', NONE);
			}
        else if (label.equals("HLT"))
			{
				onChange(702);
			}
		else if (label.equals("SAV"))
			{
				confirmClose('S', NONE);
			}
		else if (label.equals("BCK"))
		{
			onChange(100);
		}
		else if (label.equals("NXT"))
		{
			onChange(200);
		}
		else if (label.equals("S2S"))
		{
			confirmClose('S', SERVER);
		}
		else if (label.equals("S2L"))
		{
			confirmClose('S', DISK);
		}
        else if (label.equals("UF1"))
			{
				onChange(905);
            }
		else if (label.equals("CM1") || label.equals("NLG"))
			{
				onChange(700);
		}
		else
		{
		// COMPTAB is tested on its own, so the chain below still runs for it and ends in the
		// section-label loop.
		if (label.equals("COMPTAB"))
		{
			TccSpread sp = (TccSpread) G.getObject("exc.tea.TccSpread");
			
			sp.onChange(903);
		}
        if (label.equals("ACT"))
        {
            pop(G.createObject("exc.tea.TeaAccount"));
		}
		else if (label.equals("PRF"))
		{
			G.clearObjects("exc.fe.FeProfile");
			
			FeProfile fe = (FeProfile) G.createObject("exc.fe.FeProfile");
			
			FeProfile.setMode(1);
                
			fe.setProtect(true);
                
			fe.setData(G.data.getRow("PROFILE"));
			
			pop(fe, G.gs("PRI"));
		}
		else if (label.equals("RIF"))
		{
			pop(teaName_, "", 301);
		}
		else if (label.equals("AIE"))
			{
				pop(G.createObject("exc.fe.FeAbout"), "");
			}
        else if (label.equals("PRT"))
			{
				onChange(701);
			}
		else
            {
			// Finds the section whose label matches the command and selects its tab through the
			// position stored in secso_[i][2].
			for (int i = secs_.length - 1; i >= 0; i--)
                {
				String s = e.getActionCommand();
				
				if (s.equals(secs_[i][1]))
				{
					theTabs_.setTab(((Integer)secso_[i][2]).intValue(), true);
				}
			}
		}
		}
	}

	/**
	 * Finds the tab whose section class equals name and sets the enabled state of every later tab
	 * and its menu item; with tabs A, B, C and name B, only C changes.
	 */
	protected void enableAfter(String name, boolean ena)
	{
	    int count = theTabs_.count();

	    for (int i = 0; i < count; i++)
		{ 
			int index = ((Integer) theTabs_.getObject(i)).intValue();

			if (secs_[index][2].equals(name))
			{
				for (int j = i + 1; j < count; j++)
				{
					theTabs_.setEnabled(j, ena);
					setMenuEnabled(j, ena);
				}
				break;
            }
		}
	}
	
    /**
     * Turns a tab position into a section index, then enables or disables the View item with that
     * section's label; it does nothing when no tabs exist or the position holds no object.
     */
    private void setMenuEnabled(int tabno, boolean ena)
    {
		if (theTabs_ == null)
			return;
		else if (theTabs_.getObject(tabno) == null)
			return;
		
		int i2 = ((Integer) theTabs_.getObject(tabno)).intValue();
		
		int cnt = view_.getItemCount();
		for (int x = 0; x < cnt; x++)
		{
			if (view_.getItem(x).getLabel().equals(secs_[i2][1]))
			{
				view_.getItem(x).setEnabled(ena);
				break;
			}
		}               
	}  

	// Save the form to a local draft or to the server.
	//
	private boolean saveForm(GMessage apop, int forceop, char type)
	{
		// A forced save mode asks the form list to refresh.
		if (forceop != NONE) FeList.setRefresh(true);
			
		GHost host = G.getHost();
				
		// TccBase can return a title and text to show before saving.
		String[] sa = TccBase.onExitEx(TccBase.SAVE, type == 'C');
                    
		if (sa != null)
		{
			messageBox(sa[0], sa[1], 1048, -1, 0, 0, null);
		}				
		GRow gen = G.data.getRow("CLM");
		
		// When a role 32 user saves an unlocked form, the marker stored here makes onOpen unlock
		// it next time.
		if (GUtil.getWho() == 32 && !G.isProtected() && gen.getText(34).length() == 0)
		{
			gen.setText(34, "*@UNLOCK@*");
		}
		String savekey, rkey = savekey = gen.getText(0); 
		boolean drf = rkey.startsWith("drf"), pool = (poolid_.length() > 0);
			
        boolean b; 
			
		// Local draft when offline or forced to disk; when online, a draft key keeps it local
		// unless SERVER is forced. For example, online with a "drf" key and NONE gives a draft,
		// and with SERVER it gives a host save.
		b = !GUtil.getOnline() || forceop == DISK;
		
		if (!b)
		{
			b = drf;
			if (forceop == SERVER) b = false;
		}
		if (b)
		{
			String filename = TccSubm.saveDraft();
				
			if (filename == null)
			{
				if (apop != null) apop.close(); 
				
				errorBox(G.gs("ESD"), G.gs("CNF"));
				
				return false;
			}
        
			// Saving a server form to disk also sends request 5 with its key; a non-zero result
			// only shows an error and still counts as saved.
			if (forceop == DISK && !drf && rkey.length() > 0)
				{
				int rc = host.sendRequest(5, null, rkey, null, null, null);
            
			if (rc != 0)
                {
                	if (apop != null) apop.close(); 
                
				errorBox(G.gs("FHB"));
                    	}					
				}
				if (apop != null) apop.close(); 
			}
			else
			{
				// A draft key is not sent, so the host gets no existing key for it.
				if (drf) rkey = "";
				
			int who = GUtil.getWho();
			int req;
			
			// Request type by role: 4 gives 8, 16384 gives 9, and all others give 3.
			if (who == 4)
			{
				req = 8;
			}
			else if (who == 16384)
			{
				req = 9;			
			}
			else
			{
				req = 3;
			}
			
			int rc;
			
			// Save to pool?
			if (pool)
            {
				// A pool save reassigns the data to the pool with the user's column 3 and the key.
				rc = host.reassign(G.data.getRow("USER").getText(3), poolid_, rkey, G.data.getDataBytes());
            }
			else
			{
				rc = host.sendRequest(req, gen.getText(1), rkey, getDesc(), G.data.getDataBytes(), null);
            }
			               
			if (rc != 0)
			{
				// Get rid of waitbox first
				if (apop != null) apop_.close(); 	
			
				errorBox(host.getText());

				if (poolid_.length() > 0) return false;
			
				// Codes below 5000, or from 10000 to 14999, offer a draft save through callback
				// 999; for example, 12000 does and 7000 does not.
				if (rc < 5000 || (rc >= 10000 && rc < 15000))
				    {
					    messageBox(G.gs("SAD"), G.gs("SFO"), 535, 999, "save2.gif");
				    }
			            return false;
		            }
			
			// If saved to pool, new filename didn't come back
			if (!pool)
		{
				FeList fe = (FeList) G.getObject("exc.fe.FeList");
					
				GRow gr = (GRow) host.getResult();
					
				// The host's returned row supplies the form's new key.
				gen.setText(0, gr.getText(0));
					
				fe.setNewFromWorkList(gr, true);
				}
				if (apop != null) apop.close(); 
                    
			// Once a draft has gone to the host, its local file is deleted by its old key.
			if (drf && GUtil.deleteFile(savekey) == -1)
			{
				errorBox(G.gss("NCN", savekey));
			}
                }
		// The key may have changed from a draft key, so the alternate save item is set again.
		if (meSave_ != null)
                {
			String s = getSaveTag();
			
			meSave_.setLabel(G.gs(s) + "...");
			meSave_.setActionCommand(s);
                }
		return true;
	}

	private void setButtons()
	{
		setButtons(-1);
	}
	
	/**
	 * Works only with the toolbar; the given position replaces the selection, so message 800 can
	 * pass the tab being entered.
	 */
	private void setButtons(int tabno)
	{
		if (!tb) return; 
    
		boolean backen = true, nexten = true;
				
		int i = (tabno != -1 ? tabno : theTabs_.getSelectedIndex());
		int cnt = theTabs_.count();
            
		// On the last tab, Next stays enabled only if the panel answers true to 1201.
		if ((i + 1) == cnt)
		{
			int index = ((Integer)theTabs_.getObject(i)).intValue();                            
				nexten = ((GPanel)secso_[index][0]).onChange(1201);
			}
		if (i == 0) backen = false;            

		fBack.setEnabled(backen);
		fNext.setEnabled(nexten);
	  
		meBack_.setEnabled(backen);
		meNext_.setEnabled(nexten);
	
		if (TccBase.gotAdvMon)
		{
			setAdvButton();
		}
	}
	
	/**
	 * The advanced button is enabled only when an ADVMOD row exists and holds entries.
	 */
	protected static void setAdvButton()
	{
		GRow advRow = G.data.getRow("ADVMOD");
			
		if (fAdvance_ != null)
			{
				fAdvance_.setEnabled(TccBase.gotAdvMon && advRow != null && advRow.count() > 0);
			}
		}

    /**
     * Back follows the current selection; Next is set by the caller.
     */
    protected void setNext(boolean nexten)
    {
		fBack.setEnabled(theTabs_.getSelectedIndex() > 0);
		fNext.setEnabled(nexten);
	}
    
    protected int tabCount()
    {
        return theTabs_.count();
    }

    /**
     * Needs getMenuBar to have created the item first.
     */
    protected static void enableCompress(boolean compena)
    {
        meCompress_.setEnabled(compena);
    }

    /**
     * Both shows and enables, or hides and disables, the per-diem button together.
     */
    protected static void enablePerDiem(boolean b)
    {
        if (pdButton_ != null)
        {
            pdButton_.setEnabled(b);
            pdButton_.setVisible(b);
        }
    }
	
	// Implementation of the FeFormInt interface.
	public void setFormName(String name)
	{
	}
	
	/**
	 * The form name and key live in CLM columns 3 and 0.
	 */
	public String getFormName()
	{
		return G.data.getRow("CLM").getText(3);
	}
	
	public void setFormStatus(String status)
	{
	}
	
	public String getFormStatus()
	{
		return null;
	}

	public void setFormKey(String key)
	{
		G.data.getRow("CLM").setText(0, key);
	}
	
	public String getFormKey()
	{
		return G.data.getRow("CLM").getText(0);
	}
	
    protected void freeRes()
    {
    	FeProfile.removeListener(this);
    	
    	TccRule.freeRes();

    	super.freeRes();
	}
    
    /**
     * Builds the description row sent with a host save.
     */
    public GRow getDesc()
    {
        GRow desc = new GRow();

        desc.setText(0, getFormName());
        desc.setNumber(1, TccRule.getWhoE());
        // "0" when comments exist, otherwise empty.
        desc.setText(2, G.data.getRow("CMT").count() > 0 ? "0" : ""); // Flag for Notes first
        
        return desc;
    }

	/**
	 * Only the spreadsheet panel controls the list switch button, following its shown state.
	 */
	private void checkButtons(GPanel p, boolean v)
	{
		if (fSwitch_ != null)
		{
			if (p instanceof TccSpread)
				fSwitch_.setEnabled(v);
		}
	}
	
    /**
     * The tip text always holds the whole message; when it is too wide, the text is cut to fit
     * plus a link that sends 777 to show it in full.
     */
    public void setStatus(String s)
    {
    	String cnc = "  [<L>777/more</L>]";
        fStatus_.setTipText(s);

        statmsg_ = "";
		
        // The text is cut only when wider than cx - 10, then trimmed to cx - 55, leaving room for
        // "..." and the link.
        if (stringWidth(fStatus_, s) > cx - 10)
        {

			statmsg_ = s; 

            while (stringWidth(fStatus_, s) > cx - 55)
            {
                s = s.substring(0, s.length() - 1);
            }
            s += "..." + cnc;
        }
        fStatus_.setText(s);
    }

    // Return true if control appears "paused" (idle for seconds)
    private boolean isPaused()
    {
    	try
    	{
    		// Errors in these checks are ignored, and the input-time test below still applies.
    		if (!G.getFrame(getPanel()).isEnabled()) return false; // In case of modal pop
    		if (fNext == null || !fNext.isEnabled()) return false;
    	}
    	catch (Exception e) {};
    	
    	InputEvent eee = G.getEvent(); // Make sure
    	
    	// With no last input event recorded, the control counts as idle.
    	if (eee == null) return true; // All bets are off
    
    	// Idle means more than 4000 ms since the last input event.
    	return System.currentTimeMillis() - eee.getWhen() > 4000;
    }
    
    /**
     * Sets the Next label back to black only when it is not already black.
     */
    private void resetNext()
    {
    	if (fNext == null) return;
    	
    	if (!fNext.getForeground().equals(Color.black))
    		fNext.setForeground(Color.black);
    }
    
    /**
     * Toggles the Next label between black and white; it needs fNext to be set.
     */
    private void flashNext()
    {
    	fNext.setForeground(fNext.getForeground().equals(Color.black) ? Color.white : Color.black);	
    }

}
