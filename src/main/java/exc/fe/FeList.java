/*
 * Shows the user's forms in a two-tab list, built from the server work list, any archive or audit
 * search result and drafts saved on disk, and drives every action on them through numbered
 * messages to onChange. Tab 0 holds the user's own forms and tab 1 the forms waiting on the user.
 * onStart relies on getMenuBar having run, because only getMenuBar sets userid_, hasMany_ and the
 * menu items that setButtonsEnabled enables. drData caches one display row per form, and loadList
 * copies into lst1 only the rows that pass the tab, status filter and age rules, attaching each
 * row to its line. Opening a form chains messages 201, 203, 1302 and 1305, and a new form goes
 * through 1320, 1301, 1390 and 1305, which launches the form frame that reports back through 1303
 * and 1304.
 */
package exc.fe;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import exc.client.GHost;
import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.com.WCBufferedStream;
import exc.com.WCDate;
import exc.gx.G;
import exc.gx.GCombo;
import exc.gx.GList;
import exc.gx.GMessage;
import exc.gx.GPanel;
import exc.gx.GTabs;
import exc.gx.GToolButton;
import exc.gx.GToolbar;
import exc.gx.GVar;
import exc.gx.GXFrame;
import exc.tea.TccBase;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;

import netscape.security.PrivilegeManager;

/**
 * FeList is the main form selection panel for application forms.
 */

public class FeList extends GPanel {
   private final static int NONE            = 0;

   private final static int DISK            = 1;

   private final static int SERVER          = 2;

   // Field codes
   public static final int L_DATE           = 0;

   /**
    * The L_ constants index the display rows that work2List builds and drData caches; formatLine
    * turns each row into one list line.
    */
   public static final int L_NAME           = 1;

   public static final int L_STATUS         = 2;

   public static final int L_OWNER          = 3;

   public static final int L_FORMABBRV      = 4;

   public static final int L_FORMID         = 5;

   public static final int L_EMPID          = 6;

   public static final int L_WHO            = 7;

   public static final int L_ACCESS         = 8;

   public static final int L_EXTRADATA      = 9;

   public static final int L_WORKREF        = 10;

   /**
    * The private L_ fields are filled only inside this class: L_OPENED by loadList, setNew and
    * add2Open, and L_WHOE, L_CMT and L_STATUSCODE by work2List.
    */
   private static final int L_OPENED        = 11;

   private static final int L_WHOE          = 12;

   private static final int L_CMT           = 13;

   private static final int L_POOLID        = 14;

   private static final int L_STATUSCODE    = 15;

   // Work list row fields
   public static final int W_FORMID         = 0;

   /**
    * The W_ constants index a work list row as the host sends it, or as a draft's CONTROL row is
    * stored by storeControl; the sub-row at W_CUSTOM is indexed by the WC_ constants.
    */
   public static final int W_EMPID          = 1;

   public static final int W_DATE           = 2;

   public static final int W_CUSTOM         = 3;

   /**
    * WC_ indexes the custom sub-row held at W_CUSTOM of a work list row.
    */
   public static final int WC_NAME          = 0;

   public static final int WC_WHOE          = 1;

   public static final int WC_CMT           = 2;

   public static final int W_STATUS         = 4;

   public static final int W_FORMTYPE       = 5;

   public static final int W_FIRST          = 6;

   public static final int W_MIDDLE         = 7;

   public static final int W_LAST           = 8;

   public static final int W_ACCESS         = 9;

   public static final int W_WHO            = 10;

   public static final int W_EXTRADATA      = 11;

   public static final int W_POOLID         = 14;

   public static final int W_PREPID         = 15;

   public static final int W_SUBID          = 16;

   public static final int C_NAME           = 0;

   public static final int C_PURPOSE        = 1;

   public static final int C_FORMTYPE       = 2;

   public static final int C_FIRST          = 3;

   public static final int C_MIDDLE         = 4;

   public static final int C_LAST           = 5;

   /**
    * Cases 500 and 501 pass these as o3 to case 550, which turns them into the host operation
    * codes.
    */
   private static final int ACT_DELETE      = 0;

   private static final int ACT_CANCEL      = 1;

   /**
    * The visible list; each line carries its drData row as the selected object, and the rest of
    * the class reads the selection through getSelectedObject.
    */
   private GList lst1                       = null;

   private static final int cyCell          = 18; // row height in pixels

   /**
    * Holds every display row, including those hidden by the current tab, status filter or age
    * limit; lst1 is rebuilt from it by loadList.
    */
   private GRow drData                      = null;

   /**
    * The row being opened; case 201 sets it, and cases 203, 1302 and 1305 read it later in the
    * same chain.
    */
   private GRow grOpen                      = null;

   private GRow prep                        = null;

   /**
    * A nine-slot color array that getListColor refills and returns on every call; only slot 5 is
    * written.
    */
   private Color[] sa;

   /**
    * Holds the column last sorted on each tab, indexed by tabno_, with -1 meaning none yet;
    * sortList records it and sortOnLast reuses it.
    */
   private int[] lastSort_                  = { -1, -1 };

   /**
    * Holds the sort direction last used on each tab, paired with lastSort_.
    */
   private boolean[] lastOrder_             = { false, false };

   // view
   private String ALL                       = G.gs_("ALL");

   // working variables
   private String userid_                   = null;

   /**
    * The logged-in user's own row from G.data USER; getMenuBar sets it and cases 1000 and LSS
    * replace it.
    */
   private GRow user_                       = null;

   /**
    * The profile of the person the current form is for; it differs from user_ when preparing or
    * submitting for someone else.
    */
   private GRow profile_                    = null;

   // buttons
   private GToolButton fOpen                = null;

   private GToolButton fStatus              = null;

   private GToolButton fPrint               = null;

   private String repname_                  = null;

   /**
    * Holds P or S for the prepare mode chosen in case 700; isPrepFor tests for P.
    */
   private String prep_                     = "P";

   /**
    * The progress message shown while a form is opened or launched; case 1303 or the error paths
    * close it.
    */
   private GMessage mm;

   private String filter_                   = null;                                 // current status filter

   private boolean fDoSort_                 = true;                                 // flag for first list table display

   private boolean fNew_                    = false;                                // flag set to true if opening new NEW form

   /**
    * The last dialog answer. Dialogs popped with answer message 555 store it here, and callers
    * read it right after pop.
    */
   private String fAns_                     = null;

   private FeDe fede_                       = null;

   /**
    * Holds role bits from GUtil.getUWho; isUser tests them with a bitwise AND.
    */
   private int who_                         = 0;

   private FeForms feForms_                 = null;

   /**
    * sesop_, fDiskForm_, rc_ and err_ carry the delete or cancel request from case 550 to case
    * 551.
    */
   private int sesop_;

   private boolean fDiskForm_;

   private GHost host_                      = null;

   private int rc_;

   private String err_                      = null;

   /**
    * Labels that case 551 puts into the success box after a cancel.
    */
   private String text1_                    = null;

   private String text2_                    = null;

   /**
    * The shared progress message opened by apop before host calls and closed by the step it leads
    * to.
    */
   private GMessage apop_                   = null;

   // menu objects
   private MenuItem meNotify_               = null;

   private MenuItem meCancel_               = null;

   private MenuItem meDelete_               = null;

   private MenuItem mePrint_                = null;

   private MenuItem meStatus_               = null;

   private MenuItem meOpen_                 = null;

   private MenuItem meAdv_                  = null;

   private MenuItem meCard_                 = null;

   private MenuItem[] me1_                  = new MenuItem[10];                     // List of menu objects

   private int me1Count;                                                            // number of menu objects in above

   /**
    * The archive or audit search panel popped by case 801; case 901 asks it for its result rows.
    */
   private GPanel fearq_                    = null;

   /**
    * The rows from the last archive or audit search; loadListData appends them after the work list
    * rows.
    */
   private GRow arqlist_                    = null;

   private String org_                      = null;

   private String launch_                   = null;

   private Frame frame_                     = null;

   /**
    * The status filter combo; setPage fills it for the current tab and its changes arrive as
    * message 850.
    */
   private GCombo cview_                    = null;

   /**
    * When true, getPrefillAccum fetches prefill again even if the profile id has not changed; case
    * 551 sets it after deleting or cancelling some statuses.
    */
   private boolean fGetPrefill_             = false;

   public static String CANC                = null;

   public static String DELT                = null;

   /**
    * Parallel to views_; an entry blanked by SYS@BLOCKSTATUS hides that status from the filter
    * combo and the View menu.
    */
   private String[] viewsids_               = { "~~~", "ACTV", "APPR", "ARCH", "AUDS", "CANC", "COMP", "COPY", "DRFT", "PAID",
         "PREP", "REJC", "SUBM"                                                                  };

   /**
    * Status display names, with ALL at index 0; findStat maps a row's L_STATUS text to an index in
    * this array and in its parallel arrays.
    */
   private String[] views_                  = { ALL, GUtil.ACTV, GUtil.APPR, GUtil.ARCH, GUtil.AUDS, GUtil.CANC, GUtil.COMP, GUtil.COPY, GUtil.DRFT, GUtil.PAID, GUtil.PREP,
         GUtil.REJC, GUtil.SUBM                                                                  };

   // tab for each status: 0 or 1, 2 = depends on the owner, -1 = none
   private int[] viewsf_                    = { -1, 1, 1, 2, 1, 0, 2, 1, 0, 0, 0, 2, 0         };

   /**
    * Holds the list text color for each status in views_; null leaves the default color.
    */
   private Color[] viewsc_                  = { null, Color.red, Color.blue.darker(), null, null, null, Color.green.darker().darker(),
         null, Color.magenta.darker().darker(), null, null,                                Color.orange.darker(), Color.darkGray       };

   /**
    * Holds the maximum age in days for each status, where -1 means no limit; the constructor sets
    * it to null when SYS@FLD_LIFE gives nothing.
    */
   private int[] statf_                     = new int[views_.length];

   private String[][] forms                 = null;

   /**
    * The allowed statuses are joined into one string, so canCancel, canDelete and canStatus test
    * membership with a substring search.
    */
   private final static String OK2CANCEL    = GUtil.ACTV + GUtil.APPR + GUtil.PREP + GUtil.REJC + GUtil.SUBM;

   private final static String OK2DELETE    = GUtil.ACTV + GUtil.APPR + GUtil.CANC + GUtil.COMP + GUtil.PAID + GUtil.DRFT + GUtil.PREP + GUtil.REJC;

   private final static String OK2STATUS    = GUtil.DRFT;

   /**
    * Set through confirmClose when the user saves a form; case 1304 consumes it to reload the work
    * list once the form frame closes.
    */
   private static boolean refresh_          = false;

   private static boolean print_            = false;

   /**
    * Loaded from local.pro in onStart and saved back by shutdown; row 1 is open_, and text 4 is Y
    * once the work tab has had items this session.
    */
   private GRow local_                      = null;

   private GRow open_                       = null;

   private static Image[] im1               = { G.getImage("formc.gif"), G.getImage("formo.gif")       };

   private static Image[] im2               = { G.getImage("ex2.gif")                                 };

   private static Image[] im3               = { G.getImage("note3.gif")                               };

   /**
    * Holds the employee id whose prefill sits in SYS@PREFILL; getPrefillAccum compares it with the
    * profile id to decide whether to fetch again.
    */
   private static String lastpid_           = null;

   /**
    * Maps a list column index to the L_ field that sortList sorts on; onStart moves L_FORMID into
    * slot 7 when there is no type column.
    */
   private int[] FLDS_                      = { L_DATE, L_OPENED, L_WHOE, L_CMT, L_NAME, L_STATUS, L_OWNER,
         L_FORMABBRV, L_FORMID                                                                     };

   private GTabs tbs_                       = null;

   /**
    * 0 is the own forms tab and 1 the work tab; showItem, sortOnLast and sortList all index by it.
    */
   private int tabno_                       = 0;

   private String[] tabLabs_                = { G.gs_("MFM"), G.gs_("WFD")                              };

   private String formName_                 = null;

   private String formStatus_               = null;

   private String formKey_                  = null;

   /**
    * The form launcher created in case 1305; storeControl reads the form name from it.
    */
   private FeFormInt launcher_              = null;

   // ADVANCE MONITOR
   private static boolean accum_            = true;

   /**
    * Set in getMenuBar when FeForms offers more than one form; it adds the type column, the type
    * sort item and the ninth cell of formatLine.
    */
   private boolean hasMany_                 = false;

   /**
    * When true, onStart opens the profile at once and case 601 uses FORCE mode, so cancelling the
    * profile shuts the program down.
    */
   private static boolean need2reg_         = false;

   private static GToolButton fAdvance_     = null;

   private static GToolButton fCard_        = null;

   private static boolean advMonIsActive    = false;

   private static boolean cardActive        = false;

   private static String cardPic            = "";

   /**
    * Default 4; onStart replaces it with CARD_DIGITS when that variable is a positive number.
    */
   private static int CARD_DIGITS           = 4;

   /**
    * True while a new form is being made for another person; case 1304 then reloads the user's
    * form ini before clearing it.
    */
   private boolean prepOn_                  = false;

   /**
    * fBlock_ and fBlock2_ pair case 1304 or 1305 with case 1306, so the progress popup stays open
    * until reloadFormIni returns.
    */
   private boolean fBlock_                  = false;

   private boolean fBlock2_                 = false;

   /**
    * Reads the system variables that shape the list: age limits per status, blocked statuses, and
    * whether the advance monitor and card features are on.
    */
   public FeList() {
      setSize(0, 0);

      // Only the field is sized here; the local array declared below hides the field for the rest
      // of the constructor.
      sa = new Color[9];

      // Every status starts with no age limit, and only statuses named in SYS@FLD_LIFE get a
      // value.
      for (int i = 0; i < statf_.length; i++) {
         statf_[i] = -1;
      }

      // SYS@FLD_LIFE is a tilde-separated list of status^days pairs, where each status is a
      // display name that findStat looks up in views_.
      String[] sa = GUtil.getTokens(G.vars.getText("SYS@FLD_LIFE"), '~');

      if (sa[0].length() > 0) {
         for (int i = 0; i < sa.length; i++) {
            String[] sa1 = GUtil.getTokens(sa[i], '^');

            if (sa1.length == 2) {
               int j = findStat(sa1[0]);

               if (j != -1) {
                  // For example, a pair naming a status with 30 stores 30 at that status's index,
                  // and loadList then hides rows of that status dated 30 or more days ago.
                  statf_[j] = (int) GUtil.str2num(sa1[1]);
               }
            }
         }
      }
      else {
         // An empty first token means no limits are configured; loadList skips the age check when
         // statf_ is null.
         statf_ = null;
      }

      // SYS@BLOCKSTATUS lists status codes to hide, separated by tildes.
      String s = G.vars.getText("SYS@BLOCKSTATUS");

      if (s.length() > 0) {
         sa = GUtil.getTokens(s, '~');

         for (int i = 0; i < sa.length; i++) {
            int k = GUtil.find(viewsids_, sa[i]);

            if (k != -1) {
               // Blanking the code, rather than removing it, keeps viewsids_ aligned with views_,
               // viewsf_ and viewsc_.
               viewsids_[k] = "";
            }
         }
      }

      fAdvance_ = null;

      fCard_ = null;

      // Dropping the cached FeForms makes getMenuBar and onOpen create a fresh one.
      G.clearObjects("exc.fe.FeForms");

      // test for administrative advance monitor access
      FeList.advMonIsActive = TccBase.advMonActive();

      // The card feature is on unless CARD_WLIST is exactly N.
      FeList.cardActive = !G.vars.getText("CARD_WLIST").equals("N");
   }

   public void setProtect(boolean b) {
   }

   /**
    * Builds the toolbar, tabs, list and view combo, loads the work list and disk drafts, publishes
    * USER and PROFILE, and picks the starting tab.
    */
   public void onStart() {
      // setCardPic may return null or an empty name; both fall back to card5.gif.
      cardPic = setCardPic();

      if (cardPic == null || cardPic.equals("")) {
         cardPic = "card5.gif";
      }

      String cd = G.vars.getText("CARD_DIGITS");

      FeList.CARD_DIGITS = 4;

      if (cd != null && GUtil.str2int(cd) > 0) {
         FeList.CARD_DIGITS = GUtil.str2int(cd);
      }

      // open_ is row 1 of local_, so ids added by add2Open or removed by cleanUp are saved with
      // local.pro on shutdown.
      this.local_ = GRow.loadFile("local.pro");

      // Clearing the seen flag means loadList drops an empty work tab unless the tab has had items
      // during this session.
      this.local_.setText(4, "");

      this.open_ = this.local_.getRow(1);

      frame_ = G.getFrame(getPanel());

      this.host_ = G.getHost();

      apop_ = new GMessage(GPanel.OMP, GMessage.PROGRESS);
      apop_.setPopClose(false);

      who_ = GUtil.getUWho();

      // add button bar
      GToolbar t = new GToolbar();

      GToolButton tb;

      // Buttons
      tb = t.add(G.gs_("NEW"), isUser(16) ? 297 : 299, G.gs_("NFM"), null, "new6_.gif");

      // Users with role bits 96 and users without U rights cannot create forms.
      if (isUser(96) || !G.hasRights("U")) {
         tb.setEnabled(false);
      }

      t.addSeparator();

      tb = t.add(G.gs_("OPN"), 201, G.gs_("OFM"), null, "open3_.gif");

      fOpen = tb;

      tb = t.add(G.gs_("PRT"), 1600, G.gs_("PFM"), null, "print2_.gif");

      fPrint = tb;

      tb = t.add(G.gs_("STA"), 610, G.gs_("DFS"), null, "stat2_.gif");

      fStatus = tb;

      boolean types[] = new boolean[2];

      boolean prep = false;

      boolean sub = false;

      boolean add = false;

      // is form requested for prep? Only P or S
      GRow p = G.data.getRow("PREP").getRow(1);

      // Column 4 of each row under PREP marks which kinds of prepare the user may do: P sets
      // types[0] and S sets types[1].
      int ct = p.count();

      // Role 4 and role 16384 get their buttons even with no PREP rows.
      if ((ct > 0 && G.hasRights("U")) || who_ == 4 || who_ == 16384) {
         String s;

         for (int i = 0; i < ct; i++) {
            s = p.getRow(i).getText(4);

            int k = "PS".indexOf(s);

            if (k != -1) {
               types[k] = true;
            }
         }

         s = G.vars.getText("SYS@PREPARE");

         boolean added = false;

         // The prepare button appears when SYS@PREPARE allows P and a P row exists, or for role 4
         // itself; role 4 gets message 297 (country and entity) instead of 700.
         if ((s.indexOf("P") != -1 && types[0]) || who_ == 4) {
            t.addSeparator();

            added = true;

            tb = t.add(G.gs_("PRE"), who_ == 4 ? 297 : 700, G.gs_("PFF"), "P", "prep2_.gif");
         }

         // The submit button follows the same rule with S and role 16384; one separator serves
         // both buttons.
         if ((s.indexOf("S") != -1 && types[1]) || who_ == 16384) {
            if (!added) {
               t.addSeparator();
            }

            tb = t.add(G.gs_("SUF"), who_ == 16384 ? 297 : 700, G.gs_("SFF"), "S", "sub2_.gif");
         }
      }

      t.addSeparator();

      if (FeList.advMonIsActive) {
         tb = t.add(G.gs("ADV047"), 888, G.gs("ADV077"), null, "miniadv.gif");
         fAdvance_ = tb;
      }

      if (FeList.cardActive) {
         tb = t.add(G.gs("CDA"), 889, G.gs("CDV"), null, FeList.cardPic);
         fCard_ = tb;
      }

      tb = t.add(G.gs_("PRF"), 600, G.gs_("DPI"), null, "prof3_.gif");

      if (!GUtil.getOnline() || G.hasRights("R")) {
         tb.setEnabled(false);
      }

      tb = t.add(G.gs_("HLP"), 1500, G.gs_("HLP"), null, "help2_.gif");

      add(0, 5, cx - 4, 0, t);

      int xOffset = 1;

      int yOffset = t.bottom() + 5;

      // Create tabs
      this.tbs_ = new GTabs();

      this.tbs_.setTabable(false);

      add(xOffset, yOffset, cx - 4, cy - yOffset - 2 - 5, this.tbs_);

      // Tab changes come in as message 450, and tip requests as 451 or 452.
      tbs_.add(tabLabs_[0], 450, 451, null, "myform");

      tbs_.add(tabLabs_[1], 450, 452, null, "minimag2");

      // Create list
      lst1 = new GList();

      lst1.setResize(65);

      lst1.setSort(true);

      lst1.setListColor(this);

      lst1.setBorder(Color.black);

      lst1.saveAs(this, "FLIST", 4);

      // Add column headings
      int w = 70;

      lst1.addColumn(w, G.gs_("CRT"), 4).setTipText(G.gs_("DFW"));

      // icon column headings
      w = 20;

      // The three narrow icon columns show L_OPENED, L_WHOE and L_CMT, in the order formatLine
      // writes them.
      lst1.addColumn(15, G.gs_("LTO"), im1, false).setTipText(G.gs_("PP1"));

      w = 20;

      lst1.addColumn(15, G.gs_("LTE"), im2, false).setTipText(G.gs_("FHE"));

      w = 20;

      lst1.addColumn(15, G.gs_("LTC"), im3, false).setTipText(G.gs_("FHC"));

      w = 210;

      lst1.addColumn(w, G.gs_("NM1")).setTipText(G.gs_("FN1"));

      w = 70;

      lst1.addColumn(w, G.gs_("STA")).setTipText(G.gs_("FST"));

      w = 150;

      lst1.addColumn(w, G.gs_("OWN")).setTipText(G.gs_("FOW"));

      w = 100;

      // With no type column, slot 7 of FLDS_ takes the form id, so sorting column 7 sorts by form
      // id.
      if (hasMany_) {
         lst1.addColumn(w, G.gs_("TYP")).setTipText(G.gs_("FTY"));
      }
      else {
         this.FLDS_[7] = this.FLDS_[8];
      }

      lst1.addColumn(w, G.gs_("REF")).setTipText(G.gs_("UFI"));

      // loadListData reads WORKLIST from G.data before loadDiskDrafts clears G.data to read each
      // draft, so these two calls must stay in this order.
      drData = new GRow();

      // loadListData will load the array with the work list data
      loadListData();

      // Add disk draft files
      loadDiskDrafts();

      // selection and delete messages
      lst1.setMessage(200);

      lst1.setDeleteMessage(205);

      // The list stays hidden until tbs_.setTab below has filled it through message 450.
      lst1.setVisible(false);

      yOffset = t.bottom() + 31;

      xOffset = 8;

      add(xOffset, yOffset, cx - 18, cy - yOffset - 9 - 5, lst1);

      // View
      GCombo c = cview_ = new GCombo();

      c.setResize(8);

      c.forceTop();

      c.setLabelc(G.gs_("VIE"));

      // Selections in the combo arrive as message 850.
      c.setMessage(850, 850);

      c.setEntry(false);

      add(cx - 105 - 30, t.top() + 3, 120, t.cy - 10, c);

      // WORKLIST is loaded, make it
      // available to the system wide variables
      G.data.getRow("WRK").setRowType(false, true, false);

      // make user array available to system wide vars
      G.data.setRow("USER", user_).setRowType(true, false, false);

      // also make profile array available to system wide vars
      G.data.setRow("PROFILE", profile_).setRowType(false, true, false);

      // The logged-in user's prefill counts as current, so getPrefillAccum fetches again only for
      // another person or when forced.
      lastpid_ = userid_;

      int count = drData.count();

      if (FeList.advMonIsActive) {
         TccBase.reloadAdvMon();
         TccBase.advMonActive();
         fAdvance_.setVisible(true);
      }

      // open on the work tab if any item is active or under audit
      String act = "/ACTV/AUDS/";

      int i;

      // Looks for the first row whose raw status code is ACTV or AUDS; i equals count when there
      // is none.
      for (i = 0; i < count; i++) {
         if (act.indexOf(drData.getRow(i).getText(L_STATUSCODE)) != -1) {
            break;
         }
      }

      fDoSort_ = false;

      // For example, with no ACTV or AUDS rows and a user without role bits 32 or 64, the list
      // opens on tab 0; otherwise it opens on the work tab.
      tabno_ = (i == count && !isUser(32) && !isUser(64)) ? 0 : 1;

      if (tabno_ == 1) {
         // The work tab starts sorted on the status column (index 5), with the direction flag
         // true.
         lastSort_[1] = 5;

         lastOrder_[1] = true;
      }

      tbs_.setTab(tabno_, true);

      lst1.setVisible(true);

      // registration required: open the profile
      if (FeList.need2reg_) {
         // need2reg_ forces the profile dialog through message 600 before the user can go on.
         postMessage(600);
      }
   } // end onStart

   /**
    * Rebuilds the status filter combo for a tab: ALL, plus each unblocked status assigned to that
    * tab or to both (viewsf_ value 2).
    */
   private void setPage(int pageno) {
      GCombo c = cview_;

      c.removeAll();

      // add the all status selection
      c.add(views_[0]);

      // just add status items that have a filter show (viewsids_)
      // && pageno assigned to status (viewsf_)
      for (int i = 0; i < viewsf_.length; i++) {
         int pn = viewsf_[i]; // page no

         // Index 0 is ALL, whose viewsf_ value is -1, so it is never added twice.
         if ((pn == pageno || pn == 2) && viewsids_[i].length() > 0) {
            c.add(views_[i]);
         }
      }

      c.setRows(c.count());

      // Resetting the combo to ALL shows the text but does not clear filter_; only cases 850 and
      // the View menu set the filter.
      c.setText(views_[0]);
   }

   /**
    * Create row of list display fields from work list row
    */
   public GRow work2List(GRow fl) {
      // Maps a work list row into the L_ layout and keeps the source row at L_WORKREF.
      GRow gr = new GRow();

      GRow custom = fl.getRow(W_CUSTOM);

      gr.setDate(L_DATE, fl.getDate(W_DATE));
      gr.setText(L_NAME, custom.getText(WC_NAME));

      String s = fl.getText(W_STATUS);

      // L_STATUS holds the display name that the filters and permission checks compare, and
      // L_STATUSCODE keeps the raw code that onStart tests.
      gr.setText(L_STATUS, GUtil.getFormStatus(s));

      gr.setText(L_STATUSCODE, s);

      // The owner name is built from W_FIRST onward, which covers W_MIDDLE and W_LAST.
      gr.setText(L_OWNER, FeProfile.getFullName(fl, W_FIRST));
      gr.setText(L_FORMABBRV, FeControl.getFormA(fl.getText(W_FORMTYPE)));
      gr.setText(L_FORMID, fl.getText(W_FORMID));
      gr.setText(L_EMPID, fl.getText(W_EMPID));

      double d = fl.getNumber(W_WHO);

      gr.setNumber(L_WHO, d);

      gr.setNumber(L_ACCESS, fl.getNumber(W_ACCESS));
      gr.setText(L_EXTRADATA, fl.getText(W_EXTRADATA));

      // L_WHOE is 0 when the custom WC_WHOE bits overlap the row's W_WHO bits, for example 4 AND 6
      // gives 4, and empty otherwise.
      gr.setText(L_WHOE, (((int) custom.getNumber(WC_WHOE)) & ((int) d)) > 0 ? "0" : "");

      s = custom.getText(WC_CMT);

      // Only a comment value of exactly 0 is kept for the comment icon column; any other value
      // becomes empty.
      if (!s.equals("0")) {
         s = "";
      }

      gr.setText(L_CMT, s);

      gr.setRow(L_WORKREF, fl);

      gr.setText(L_POOLID, fl.getText(W_POOLID)); // pool form id

      gr.setText(L_POOLID, "");

      return gr;
   }

   /**
    * Populate draft table
    */
   private void loadListData() {
      // Fills drData with the work list rows visible to the user's role, then appends any archive
      // or audit search rows.
      GRow fl = G.data.getRow("WORKLIST"); // get work list from result

      // from server

      int count = fl.count();

      GRow gra;

      int uwho = GUtil.getUWho();

      int out;

      // Roles 16, 32 and 64 see only rows carrying their own bit, and every other role uses the
      // mask 16399.
      switch (uwho) {
         case 16:
         case 32:
         case 64:
            out = uwho;
            break;
         default:
            out = 16399; // default views
            break;
      }

      for (int i = 0; i < count; i++) {
         gra = fl.getRow(i);
         // For example, with role 32, a row with W_WHO 33 gives 32 AND 33 = 32, so it is kept,
         // while a row with W_WHO 1 gives 0 and is skipped.
         if ((out & (int) gra.getNumber(W_WHO)) > 0) {
            drData.add(work2List(gra));
         }
      }

      // Archive rows skip the role mask; they come from the search panel already chosen.
      if (arqlist_ == null) {
         return;
      }

      count = arqlist_.count();

      for (int i = 0; i < count; i++) {
         drData.add(work2List(arqlist_.getRow(i)));
      }
   } // end loadListData

   /**
    * Removes the selected item from the list
    */
   public void deleteOpen() {
      // Removes the selected form from both the cache and the list; it does nothing when nothing
      // is selected.
      int index = lst1.getSelectedIndex();

      if (index == -1) {
         return;
      }

      // The list object is the drData row itself, so find locates it by identity or equality
      // within drData.
      int i = drData.find((GRow) lst1.getSelectedObject());

      if (i != -1) {
         drData.delete(i);
      }

      lst1.delete(index);
   } // end deleteOpen

   /**
    * Load the list with data, return an array of item counts for both tabs
    */
   private int[] loadList(boolean sort) {
      // Rebuilds lst1 for the current tab and filter and returns how many rows each tab would
      // show, ignoring the filter for the other tab.
      int[] countItems = new int[2];

      countItems[1] = countItems[0] = 0;

      int count = drData.count();

      // Clearing first means lst1 holds only rows that pass every test below.
      lst1.removeAll();

      GRow dr1;

      // A null filter means ALL.
      String filter = filter_; // copy status filter (null is All)

      int i;

      int k;

      String s, st;

      double today = G.today();

      GRow saL = new GRow();

      for (i = 0; i < count; i++) {
         dr1 = drData.getRow(i);

         s = dr1.getText(L_FORMID);

         saL.addText(s);

         st = dr1.getText(L_STATUS);

         if (statf_ != null && (k = findStat(st)) != -1) {
            // A row's age is today minus its whole-day date: a row two days old against a limit of
            // 2 gives 2 >= 2 and is dropped, and it is not counted on either tab.
            if (statf_[k] != -1 && today - Math.floor(dr1.getNumber(L_DATE)) >= statf_[k]) {
               continue;
            }
         }

         int docont = 0;

         int tabno = tabno_;

         // docont 1 marks a row that belongs on the other tab and is counted there, and docont 2
         // marks a row on this tab hidden by the filter, which is not counted.
         if (!showItem(dr1)) {
            docont = 1;
         }
         else if (filter != null && !filter.equals(st)) {
            docont = 2; // doc filter set
         }

         // For example, on tab 0 a row showItem rejects adds to countItems[1]; an empty work tab
         // then comes only from rows that are truly absent.
         if (docont == 1) {
            tabno = tabno == 0 ? 1 : 0;
         }

         if (docont < 2) {
            countItems[tabno]++;
         }

         if (docont > 0) {
            continue;
         }

         // unopen status = 0, open status = 1

         dr1.setText(L_OPENED, findText(open_, s) == -1 ? "0" : "1");

         // The opened flag is refreshed from open_ on every load, so opens recorded since the last
         // load show their icon.
         lst1.add(formatLine(dr1), dr1);
      } // end for

      if (sort) {
         sortOnLast();
      }

      boolean workguy = who_ == 32 || who_ == 64;

      // The flag is set below when the work tab has items, and cleared at each onStart.
      boolean hasSeen = local_.getText(4).equals("Y");

      // no items for the work tab
      if (countItems[1] == 0) {
         // if the user has not seen the work tab and isn't really a workguy
         // then delete the work tab
         if (!hasSeen && !workguy) {
            // The work tab is kept for users who have seen it this session and for role 32 or 64,
            // even when it is empty.
            tbs_.delete(1);
         }
      }
      else {
         // Restores the work tab when it was deleted earlier but now has items.
         if (tbs_.count() == 1) { // add tab if removed
            tbs_.add(tabLabs_[1], 450, 452, null, "minimag2");
            tbs_.repaint();
         }

         local_.setText(4, "Y");
      }

      // work users see only the work tab
      if (tbs_.count() == 2 && workguy) {
         // Role 32 and 64 users keep only the work tab, which then becomes the only tab.
         tbs_.delete(0);
      }

      return countItems;
   } // end loadList

   /**
    * Displays item based on view and status
    */
   private boolean showItem(GRow gr) {
      // Decides whether a row belongs to the current tab from viewsf_: 0 or 1 name the tab, 2
      // picks tab 0 for the user's own forms and tab 1 for others, and -1 or an unknown status
      // shows nowhere.
      boolean rc = false; // default no show

      int pageno = tabno_; // tab

      String s = gr.getText(L_STATUS);

      int i = findStat(s);

      if (i != -1) {
         int vf = viewsf_[i]; // view for status

         if (vf == pageno) {
            rc = true;
         }
         else if (vf == 2) { // tab depends on the owner
            // Ownership compares the row's employee id with the user's, ignoring case.
            boolean eq = gr.getText(L_EMPID).equalsIgnoreCase(user_.getText(FeProfile.EMPID));

            rc = (eq && pageno == 0) || (!eq && pageno == 1);
         }
      }

      return rc;
   } // end showItem

   /**
    * Cleanup open stuff
    */
   private void cleanUp() {
      // Trims open_ before local.pro is saved, keeping only ids still in drData and one copy of
      // each.
      int count = drData.count();

      GRow saL = new GRow();

      for (int i = 0; i < count; i++) {
         saL.addText(drData.getRow(i).getText(L_FORMID));
      }

      // remove dups if any
      int cc = 0;

      count = open_.count();

      String[] sa = new String[count];

      String s;

      // Walks from the end so deletions do not shift unvisited entries; the highest-index copy is
      // the one kept.
      for (int i = count - 1; i >= 0; i--) {
         s = open_.getText(i);
         if (findText(saL, s) != -1) {
            // form exists ... could be a dup
            int j;
            for (j = 0; j < cc; j++) {
               if (sa[j].equals(s)) {
                  open_.delete(i); // dup
                  break;
               }
            }
            // For example, open_ A, B, A with both forms listed keeps A at index 2 and B, deletes
            // A at index 0, and leaves B, A.
            if (j == cc) {
               sa[cc++] = s;
            }
         }
         else {
            // form does not exist any more in List
            open_.delete(i);
         }
      }
   }

   /**
    * Searches from the end and returns the last matching index, or -1.
    */
   private int findText(GRow gr, String s) {
      for (int i = gr.count() - 1; i >= 0; i--) {
         if (gr.getText(i).equals(s)) {
            return i;
         }
      }
      return -1;
   }

   // Form Load Handler
   public boolean onOpen() {
      // Runs when the panel is shown: it creates FeForms if needed, selects the first line, and
      // sets the buttons to match the selection.
      if (fDoSort_) {
         sortOnLast();

         fDoSort_ = false;

         lst1.setVisible(true);
      }

      setCursor(lst1);

      if (feForms_ == null) {
         feForms_ = (FeForms) G.createObject("exc.fe.FeForms");
      }

      checkSelect();

      setButtonsEnabled();

      // A first install opens the offline work dialog through message 705.
      if (FeLogon.isFirstInstall()) {
         onChange(705);
      }

      return true;
   }

   /**
    * Check if there's a selected entry
    */
   private void checkSelect() {
      // Keeps a selection whenever the list has lines, so the buttons and menu items stay enabled.
      if (lst1.count() > 0 && lst1.getSelectedIndex() == -1) {
         lst1.select(0);
      }
   }

   /**
    * Add a draft to the list
    */
   public void addDraft(String formid, GRow gr) {
      // formid is not used; the row's own W_FORMID decides the match in setNew.
      setNew(work2List(gr), true);
   }

   /**
    * Store control block for form save
    */
   public GRow storeControl(String formid) {
      // Builds the CONTROL row that a saved draft carries, stores it in G.data, and returns it;
      // launcher_ must already be set by case 1305.
      String prepId = GUtil.getWho() == 4 ? userid_ : "";

      String subId = GUtil.getWho() == 16384 ? userid_ : "";

      GRow grProf = G.data.getRow("PROFILE");

      GRow fl = new GRow();

      GRow custom = fl.getRow(W_CUSTOM);

      fl.setDate(W_DATE, G.today());

      // The leading asterisk marks the name of a form that is still a draft.
      custom.setText(WC_NAME, "*" + launcher_.getFormName());

      // Status
      fl.setText(W_STATUS, "DRFT");

      // User Name
      fl.setText(W_FIRST, grProf.getText(FeProfile.EMPFIRST));
      fl.setText(W_MIDDLE, grProf.getText(FeProfile.EMPMIDDLE));
      fl.setText(W_LAST, grProf.getText(FeProfile.EMPLAST));

      // Form/requisition Type
      fl.setText(W_FORMTYPE, GUtil.getFormType());

      // ID
      fl.setText(W_FORMID, formid);

      // Company id
      fl.setText(W_EMPID, grProf.getText(FeProfile.EMPID));

      // Prep, Sub IDs
      fl.setText(W_PREPID, prepId);

      fl.setText(W_SUBID, subId);

      // A draft is owned by the user, so W_WHO and W_ACCESS are both 1.
      fl.setNumber(W_WHO, 1.0);

      fl.setNumber(W_ACCESS, 1.0);

      G.data.setRow("CONTROL", fl);

      return fl;
   }

   /**
    * Load draft files saved on disk
    */
   private void loadDiskDrafts() {
      // Adds drafts from local drf files that belong to the user, as owner, preparer or submitter.
      if (isUser(16)) { // no disk drafts for this role
         return;
      }

      if (!G.hasRights("U")) { // read-only user
         return;
      }

      // G.data is cleared for each file, so anything the caller kept in G.data is gone after this
      // call.
      String[] list = G.listFiles("drf");

      if (list.length == 0) {
         return;
      }

      String id = userid_;

      for (int i = 0; i < list.length; i++) {
         // For each .drf file found,
         // load all file data and extract control data rows
         G.data.clear();

         G.data.load(list[i]);

         GRow gr = G.data.getRow("CONTROL");

         // A draft is kept only when the user's id matches W_EMPID, W_PREPID or W_SUBID, ignoring
         // case.
         if (id.equalsIgnoreCase(gr.getText(W_EMPID)) ||
               id.equalsIgnoreCase(gr.getText(W_PREPID)) ||
               id.equalsIgnoreCase(gr.getText(W_SUBID))) {
            // The form id becomes the file name, which is how cases 201 and 550 recognise a disk
            // draft: its form id starts with drf.
            gr.setText(W_FORMID, list[i]);
            drData.add(work2List(gr));
         }
      }

      // Leaves G.data empty rather than holding the last draft read.
      G.data.clear();
   }

   public void setNewFromWorkList(GRow work, boolean open) {
      setNew(work2List(work), open);
   }

   /**
    * Inserts or replaces the form's row in drData by form id and then refreshes the list.
    */
   public void setNew(GRow gr, boolean open) {
      // Matches an existing row by form id; -1 means the form is new.
      int index = drData.findRowEqual(gr, L_FORMID, L_FORMID);

      gr.setText(L_OPENED, open ? "1" : "0");

      // The same call replaces a matched row or, with index -1, stores the new one.
      drData.setRow(index, gr);

      // A new row or an empty selection needs a full reload to apply tab and filter rules;
      // otherwise only the selected line is redrawn.
      if (index == -1 || lst1.getSelectedIndex() == -1) {
         loadList(true);
         checkSelect();
         setButtonsEnabled();
      }
      else {
         lst1.replace(formatLine(gr), gr);
      }
   } // end setNew

   /**
    * Set/reset user specific buttons
    */
   private void setButtonsEnabled() {
      // Enables the toolbar buttons and menu items for the current selection, then narrows them by
      // the selected form's status and ownership.
      GRow gr = (GRow) lst1.getSelectedObject();

      boolean b = gr != null;

      fOpen.setEnabled(b);
      fPrint.setEnabled(b);

      // mePrint_, meOpen_ and meDelete_ are set in getMenuBar and are used here without a null
      // check.
      mePrint_.setEnabled(b);

      meOpen_.setEnabled(b);

      // Deleting needs U rights as well as a selection.
      meDelete_.setEnabled(b && G.hasRights("U"));

      fStatus.setEnabled(b && canStatus(gr));

      // Every menu item registered through regMenu is first enabled by the selection alone, and
      // the canX checks below switch some back off.
      for (int i = 0; i < me1Count; i++) {
         me1_[i].setEnabled(b);
      }

      if (b) {
         if (!canCancel(gr) && meCancel_ != null) {
            meCancel_.setEnabled(false);
         }

         if (!canDelete(gr) && meDelete_ != null) {
            meDelete_.setEnabled(false);
         }

         if (!canNotify(gr) && meNotify_ != null) {
            meNotify_.setEnabled(false);
         }

         if (!canStatus(gr) && meStatus_ != null) {
            meStatus_.setEnabled(false);
         }
      }

      if (FeList.advMonIsActive) {
         setAdvButton();
      }

      if (FeList.cardActive) {

         int who = GUtil.getUWho();

         // The card wizard needs a role other than 32, 64 or 16, and at least one prefill row
         // cached for the user in SYS@PREFILL.
         if (who != 32 &&
               who != 64 &&
               who != 16 &&
               ((GRow) G.vars.getVar("SYS@PREFILL")).getRow(userid_).getRow(0).count() > 0) {
            this.fCard_.setEnabled(true);

            if (meCard_ != null) {
               meCard_.setEnabled(true);
            }
         }
         else {
            this.fCard_.setEnabled(false);

            if (meCard_ != null) {
               meCard_.setEnabled(false);
            }
         }
      }
   } // end setButtonsEnables

   /**
    * The advance monitor button and its menu item are always enabled for advance users with role
    * 32, and otherwise only when the monitor is active and has rows.
    */
   public void setAdvButton() {
      GRow advRow = TccBase.adv.getAdvRow(null);

      if (fAdvance_ != null) {
         fAdvance_.setEnabled(TccBase.adv.isUser(32) ? true : (FeList.advMonIsActive && (advRow != null && advRow.count() > 0)));

         if (meAdv_ != null) {
            meAdv_.setEnabled(TccBase.adv.isUser(32) ? true : (FeList.advMonIsActive && (advRow != null && advRow.count() > 0)));
         }
      }
   }

   /**
    * Fetches prefill and accumulator data for the current profile from the host
    */
   private boolean getPrefillAccum() {
      // Fetches prefill and accumulators for the profile's employee id in one host batch, online
      // and while creating, and returns false only when the batch fails.
      boolean pa_rc = true;

      profile_ = G.data.getRow("PROFILE");

      String pid = profile_.getText(FeProfile.EMPID);

      if (GUtil.getOnline() && GUtil.isCreating()) {
         // Prefill is needed when forced or for a different person than lastpid_, and never for an
         // empty id.
         boolean b1 = ((fGetPrefill_ || !lastpid_.equalsIgnoreCase(pid)) &&
               pid.length() > 0);

         // Accumulators are fetched for any non-empty id, so any call that fetches prefill also
         // fetches accumulators.
         boolean b2 = pid.length() > 0;

         if (b1 || b2) {
            int rc = 0;

            // Batching sends both requests in one invokeBatch; results come back in request order.
            this.host_.startBatch();

            if (b1) {
               this.host_.getPrefill(pid);
            }

            if (b2) {
               this.host_.getAccum(pid, null);
            }

            rc = this.host_.invokeBatch();

            // On failure the open progress message is closed before the error shows, and the
            // caller stops the launch.
            if (rc != 0) {
               if (mm != null) {
                  mm.close();
               }

               errorBox(this.host_.getText());

               return false;
            }

            if (b1) {
               // The prefill is cached in SYS@PREFILL under the employee id.
               GRow gr = (GRow) G.vars.getVar("SYS@PREFILL");

               gr.setRow(pid, (GRow) this.host_.getResult(0));

               fGetPrefill_ = false;

               lastpid_ = pid;
            }

            if (b2) {
               // The accumulator result is at index 1 when prefill went first in the batch, and at
               // index 0 otherwise.
               FeProfile.setAccum(profile_, (GRow) this.host_.getResult(b1 ? 1 : 0));
               TccBase.reloadAdvMon();
               TccBase.advMonActive();

               FeList.accum_ = false;
            }
         } // end if
      } // end if

      return pa_rc;
   } // end getPrefillAccum

   /**
    * Sets whether the work list is reloaded after a form closes
    */
   public static void setRefresh(boolean b) {
      FeList.refresh_ = b;
   } // end setRefresh

   /**
    * Form Change Handler
    */
   public boolean onChange(int msg, Object o1, Object o2, Object o3) {
      // Dispatches every numbered message; several cases fall through or call onChange again, so
      // each user action runs as a chain of steps.
      boolean ok = false;
      // text1 is the text of o1, and dialog answers arrive in it.
      String text1 = GPanel.getText(o1);
      String s;
      GRow gr;
      int rc;

      switch (msg) {
         // selection changed
         case 200:
            setButtonsEnabled();

            // A single click only updates the buttons, while a double-click, with o2 set, falls
            // through to open the form.
            if (o2 == null) { // no double-click
               break;
            }

            // open or print the selected form
         case 201: {
            print_ = GPanel.getText(o1).equals("P"); // open or print

            fNew_ = false;

            // The open uses the current selection, so this case needs a selected line.
            grOpen = (GRow) lst1.getSelectedObject();

            String formid = grOpen.getText(L_FORMID);

            // Diskform?
            if (formid.startsWith("drf")) {
               // A disk draft is loaded straight from its file into G.data, with no host call.
               G.data.load(formid);

               GRow u = G.data.getRow("PROFILE");

               GRow frm = G.data.getRow("CONTROL");

               // Validate draft on open
               if (isUser(16) || u.getText(FeProfile.EMPID).equalsIgnoreCase(userid_) || frm.getText(W_PREPID).equalsIgnoreCase(userid_) || frm.getText(W_SUBID).equalsIgnoreCase(userid_)) {
                  // The draft is allowed for role 16, for the draft's own profile holder, and for
                  // its preparer or submitter.
                  GRow cus = frm.getRow(W_CUSTOM);

                  this.reloadFormIni(u);

                  // feForms_ must accept the draft's form name and type before the launch
                  // continues in 399.
                  if (feForms_.setForm(cus.getText(WC_NAME), frm.getText(W_FORMTYPE)) == false) {
                     errorBox(G.gs_("CNO"), G.gs_("TFI"));
                  }
                  else {
                     // Later steps read profile_, so it must be the draft's owner, not the
                     // logged-in user.
                     profile_ = u; // FORCE profile to one from form
                     onChange(399);
                  }

                  break;
               }

               errorBox(G.gs_("CNO"), G.gs_("YAN"));
               break;
            }

            // The main frame stays disabled until the fetch fails or the form frame closes in
            // 1304.
            frame_.setEnabled(false);

            mm = new GMessage(grOpen.getText(L_NAME), GMessage.PROGRESS);

            mm.setPopClose(false);

            // The fetch runs in message 203 after the progress message is shown.
            apop(mm, getOpenText(), 203);
            break;
         }

            // fetch the form from the host
         case 203: {
            // Statuses whose display text occurs within the literal ArchiveAudit are fetched with
            // archget, and all others with getWorkData.
            if ("ArchiveAudit".indexOf(grOpen.getText(L_STATUS)) != -1) {
               gr = new GRow();
               gr.setText(0, grOpen.getText(L_FORMID));
               rc = host_.exec("archget", gr);
            }
            else {
               rc = host_.getWorkData(grOpen.getText(L_EMPID), grOpen.getText(L_FORMID));
            }

            if (rc != 0) {
               frame_.setEnabled(true);

               mm.close();

               errorBox(host_.getText());
               break;
            }

            byte[] ba = (byte[]) host_.getResult();

            WCBufferedStream buf = new WCBufferedStream();

            buf.setBuffer(ba);

            // G.data now holds the fetched form, so the PROFILE read later in 1302 is the form's
            // profile.
            G.data.setData(ba);

            formKey_ = grOpen.getText(L_FORMID);

            grOpen.getText(L_STATUS);

            // Opening records the id in open_ so the opened icon persists across sessions.
            add2Open(grOpen); // track opens of records

            s = grOpen.getText(L_STATUS);

            // Who, status and access come from the list row; case 1305 decides protection from
            // this who.
            GUtil.setWho((int) grOpen.getNumber(L_WHO));

            GUtil.setStatus(s);

            // make user array available to system wide vars
            G.data.setRow("USER", user_).setRowType(true, false, false);

            GUtil.setAccess((int) grOpen.getNumber(L_ACCESS));

            // rejected status
            if (grOpen.getText(L_STATUS).equals(GUtil.REJC)) {
               // A rejected form first shows the rejection dialog, and its answer arrives as
               // message 502 before the launch continues.
               mm.close();

               FeRejRes t = (FeRejRes) G.createObject("exc.fe.FeRejRes");

               t.onChange(500, grOpen.getText(L_NAME), null, null);

               String[] se = new String[] { GUtil.REJC, grOpen.getText(L_EXTRADATA) };

               pop(t, G.gss_("FRB", se), 502);
               break;
            }

            onChange(1302);
            break;
         }

            // delete key in list
         case 205:
            gr = (GRow) lst1.getSelectedObject();

            // Deleting goes through the confirmation prompt only for forms the user owns by
            // employee id; role 16 ownership is not enough here.
            if (gr != null && canDelete(gr)) {
               if (!gr.getText(L_EMPID).equalsIgnoreCase(userid_)) {
                  errorBox(G.gs_("YCO"));
               }
               else {
                  promptFor(G.gs_("DEL"));
               }
            }
            break;

            // new form with country/entity selection
         case 297:
            print_ = false;

            // The country and entity dialog and its host data are created once and reused for
            // later new forms.
            if (fede_ == null) {
               fede_ = new FeDe(); // country/entity selection

               GRow rs = null;

               rc = host_.exec("getcompcty", new GRow());

               if (rc != 0) {
                  errorBox(host_.getText());
                  break;
               }

               rs = (GRow) host_.getResult();

               fede_.setData(rs);
            }

            G.setProtect(false);

            frame_.setEnabled(false);

            pop(fede_, "", 555);

            // The answer stored by case 555 during pop takes the place of o1 for the shared code
            // in case 298.
            text1 = fAns_;

         case 298:
            // From here case 298 continues a new form once the country and entity dialog is
            // closed.
            frame_.setEnabled(true);

            if (!text1.equals(GPanel.OK)) {
               break;
            }

            // got the profile
            profile_ = fede_.getProfile();

            G.data.clear();

            // The new form's who is the preparer or submitter role when the user has one, and 16
            // otherwise, which also turns prepOn_ off.
            int rl = 16;

            prepOn_ = true;

            if (who_ == 4) {
               rl = 4;
            }
            else if (who_ == 16384) {
               rl = 16384;
            }
            else {
               prepOn_ = false;
            }

            resetForm(rl, 1);
            setOptions(profile_);

            // Continues in 1320, which prepares the new form.
            onChange(1320);
            break;

            // new form
         case 299: {
            print_ = false;

            // inst info
            profile_ = (GRow) user_.copy();
            // The profile is a copy, so edits made for the new form do not touch user_ until
            // updateUserData runs.
            profile_.setRowType(false, true, false);
            FeProfile.setInstances(profile_);
            G.data.setRow("PROFILE", profile_);

            G.data.clear();

            // An ordinary new form runs as owner with access 1.
            resetForm(1, 1);
            setOptions(profile_);
            G.setProtect(false);

            onChange(1320);
            break;
         }

            // open disk draft
         case 399: {
            GRow fControl = G.data.getRow("CONTROL");

            // The submitter check runs last, so a draft naming the user as both preparer and
            // submitter opens as 16384.
            int uType = 1;

            if (fControl.getText(W_PREPID).equalsIgnoreCase(userid_)) {
               uType = 4;
            }
            if (fControl.getText(W_SUBID).equalsIgnoreCase(userid_)) {
               uType = 16384;
            }

            resetForm(uType, 1);
            setOptions(profile_);
            G.setProtect(false);

            onChange(1390);
            break;
         }

            // tab changed
         case 450: {
            // o1 carries the tab index; the combo is rebuilt for that tab before the list reloads.
            setPage(tabno_ = (Integer) o1);

            loadList(true);

            checkSelect();

            setButtonsEnabled();
            break;
         }

         case 451:
            showTipText(G.gss_("TMF", FeProfile.getFullName(user_)));
            break;

         case 452:
            showTipText(G.gs_("WFT"));
            break;

            // DELETE
         case 500: {
            // Delete and cancel share case 550, which tells them apart by the operation in o3.
            onChange(550, null, null, new Integer(ACT_DELETE));
            break;
         }

            // CANCEL
         case 501: {
            onChange(550, null, null, new Integer(ACT_CANCEL));
            break;
         }

            // rejection dialog closed
         case 502:
            // On OK the rejected form opens; for another person's form the prefill for that person
            // is fetched first.
            if (text1.equals(GPanel.OK)) {
               String id = G.data.getRow("PROFILE").getText(FeProfile.EMPID);

               if (GUtil.isCreating() && !userid_.equalsIgnoreCase(id) && id.length() > 0) {
                  rc = host_.getPrefill(id);

                  if (rc != 0) {
                     errorBox(host_.getText());
                     break;
                  }

                  gr = (GRow) G.vars.getVar("SYS@PREFILL");
                  gr.setRow(id, (GRow) host_.getResult());
               }

               onChange(1302);
               break;
            }
            // Any other answer abandons the open and re-enables the main frame.
            frame_.setEnabled(true);
            formKey_ = null;
            break;

         case 550: {
            // o3 carries the operation: ACT_DELETE deletes and ACT_CANCEL cancels. sesop_ becomes
            // GHost.DELETE or GHost.CANCEL accordingly.
            int op = (Integer) o3;

            gr = (GRow) lst1.getSelectedObject();

            sesop_ = 0;

            String formid = gr.getText(L_FORMID);

            // A disk draft is deleted locally at once; it has no server request, and cancelling it
            // returns false.
            fDiskForm_ = formid.startsWith("drf");

            rc_ = 0;

            // 0=del 1=cancel
            switch (op) {
               case ACT_DELETE:
                  sesop_ = GHost.DELETE;

                  text1_ = G.gs_("DEL");

                  text2_ = G.gs_("DED");

                  if (fDiskForm_) {
                     rc_ = GUtil.deleteFile(formid);

                     if (rc_ != 0) {
                        err_ = G.gss_("CND", formid);
                     }
                  }
                  break;

               case ACT_CANCEL:
                  if (fDiskForm_) {
                     return false;
                  }

                  sesop_ = GHost.CANCEL; // server op code

                  text1_ = GPanel.CANCEL;

                  text2_ = G.gs_("CAD");
                  break;

               default:
                  break;
            } // end switch

            // Server requests run in 551 after the progress message is shown; a disk draft goes
            // straight to 551.
            if (!fDiskForm_) {
               apop(apop_, GPanel.PRQ, 551);
               break;
            }

            // Execute disk file
            onChange(551);
            break;
         }

         case 551: {
            // Only server forms send the request; for a disk draft rc_ already holds the file
            // delete result.
            if (!fDiskForm_) {
               gr = (GRow) lst1.getSelectedObject();

               rc_ = host_.sendRequest(sesop_, null, gr.getText(L_FORMID), null, null, null);

               if (rc_ != 0) {
                  err_ = host_.getText();
               }

               apop_.close();
            }

            // err_ holds either the disk error built in 550 or the host text.
            if (rc_ != 0) {
               errorBox(err_);
               return false;
            }

            // SUCCESS
            gr = (GRow) lst1.getSelectedObject();

            // The cached row is found again by form id, because the list line may have moved since
            // 550.
            int index = drData.findRowEqual(gr, L_FORMID, L_FORMID);

            if (index != -1) { // update cache whether we delete or not
               if (sesop_ == GHost.DELETE || sesop_ == GHost.CANCEL) {
                  gr.getText(L_EMPID);

                  // prefill must be fetched again for these statuses
                  String stats = sesop_ == GHost.DELETE ?
                        (GUtil.REJC + GUtil.SUBM + GUtil.DRFT) : (GUtil.REJC + GUtil.SUBM);

                  // Removing forms with these statuses makes the next launch fetch prefill again.
                  fGetPrefill_ = fGetPrefill_ || (stats.indexOf(gr.getText(L_STATUS)) != -1);
               }

               if (sesop_ == GHost.DELETE) { // delete from cache
                  drData.delete(index);
                  loadList(true);
                  checkSelect();
                  setButtonsEnabled();
               }
               else if (sesop_ == GHost.CANCEL) { // just update in cache
                  // A cancel returns the updated work row, which replaces both the cached row and
                  // its L_WORKREF.
                  GRow work = (GRow) host_.getResult();
                  drData.getRow(index).setRow(L_WORKREF, work);
                  drData.setRow(index, work2List(work));
                  loadList(true);
                  checkSelect();
                  setButtonsEnabled();

                  infoBox(G.gss_("SU3", text1_),
                        G.gss_("FS1", text2_));
               }
            }

            // After a delete the list is sorted again and the buttons are reset.
            if (sesop_ == GHost.DELETE) {
               sortOnLast();
               setButtonsEnabled();
            }

            return true;
         }

            // dialog answer
         case 555:
            // Stores the dialog answer for the code that popped the dialog and reads fAns_ when
            // pop returns.
            fAns_ = text1;
            break;

            // profile
         case 600:
            // Online, accumulators are fetched after the progress message; offline, the code falls
            // through to 601 and skips the fetch.
            if (GUtil.getOnline()) {
               apop(apop_, GPanel.PRQ, 601);
               break;
            }

            // Bypass accum if offline
         case 601: {
            if (GUtil.getOnline()) {
               rc = host_.getAccum(userid_, null);

               apop_.close();

               if (rc != 0) {
                  apop_.close();
                  errorBox(host_.getText());
                  break;
               }

               FeProfile.setAccum(user_, (GRow) host_.getResult());
               TccBase.reloadAdvMon();
               TccBase.advMonActive();
            }

            // The profile dialog needs the user's own form ini, not the one last used for a form.
            this.reloadFormIni(user_);
            G.setProtect(false);
            // Clearing the cached panels makes createObject build a fresh FeProfile and TccPref.
            G.clearObjects("exc.fe.FeProfile");
            G.clearObjects("exc.tea.TccPref");

            FeProfile fe = (FeProfile) G.createObject("exc.fe.FeProfile");
            fe.setData(user_);
            // In FORCE mode, cancelling the dialog shuts the program down below.
            FeProfile.setMode(FeList.need2reg_ ? FeProfile.FORCE : FeProfile.PROFILE);
            FeProfile.addListener(this);
            pop(fe, G.gs_("PRI"));

            s = getClose();

            if (s.equals("SHUT") || (s.equals(GPanel.CANCEL) && FeList.need2reg_)) {
               shutdown();
            }

            // The registration requirement is cleared once the dialog has closed without shutting
            // down.
            setReg(false);
            setFrameTitle(G.getFrame(getPanel()), user_);
            break;
         }

            // save options
         case 603:
            rc = host_.saveProfile(userid_, user_);
            apop_.close();
            if (rc != 0) {
               errorBox(host_.getText());
               break;
            }

            infoBox(G.gs_("US1"), G.gs_("YOH"));
            break;

            // STATUS
         case 610:
            // The status request runs in 611 while the progress message shows.
            apop(apop_, G.gs_("BAS9"), 611);
            break;

         case 611:
            doFormS();
            break;

            // prepare or submit for another user
         case 700: {
            print_ = false;

            // o3 carries P or S and decides below whether the form runs as preparer (4) or
            // submitter (16384).
            prep_ = (String) o3;

            prepOn_ = true;

            G.setProtect(false);

            G.clearObjects("exc.fe.FePrep");

            FePrep pr = (FePrep) G.createObject("exc.fe.FePrep");

            pr.setPrep(prep_);

            // The FePrep dialog answers through 555 and provides the profile of the person the
            // form is for.
            pop(pr, "", 555);

            if (!fAns_.equals(GPanel.OK)) { // user cancelling
               break;
            }

            profile_ = ((FePrep) G.getObject("exc.fe.FePrep")).getProfile();
            G.data.clear();

            resetForm(prep_.equals("P") ? 4 : 16384, 1);
            setOptions(profile_);
            G.setProtect(false);

            onChange(1320);
            break;
         }

         case 705: {
            FeOffline feo = (FeOffline) G.createObject("exc.fe.FeOffline");

            pop(feo, G.gs_("WF2"));

            break;
         }

            // archive or audit search
         case 801:
            FeControl.clearForms();
            G.setProtect(false);
            // Users without bit 0x40 get the archive search panel FeArq, and others get the audit
            // panel FeAud.
            fearq_ = G.createObject("exc.fe.Fe" + (((GUtil.getUWho() & 0x40) == 0) ? "Arq" : "Aud"));
            pop(fearq_, "", 901);
            break;

            // view filter
         case 850: {
            // The combo's text is the status display name, and ALL maps to no filter.
            filter_ = text1.equals(ALL) ? null : text1;
            loadList(true);
            checkSelect();
            setButtonsEnabled();
            break;
         }

         case 888:
            G.setProtect(false);
            // The advance list panel's class name comes from TccBase.advListFE and is cleared
            // first so it is rebuilt.
            G.clearObjects("exc.tea." + TccBase.advListFE);
            pop(G.createObject("exc.tea." + TccBase.advListFE), "", -1);
            break;

         case 889:
            pop(G.createObject("exc.tea.TccCardW"), G.gs("OCR"), -1); // card wizard
            break;

         case 901:

            if (GPanel.getText(o1).equals(GPanel.OK)) {
               GRow[] gra = new GRow[1];
               // The search panel's message 1000 fills gra[0] with the result rows, which
               // loadListData then appends to the reloaded work list.
               this.fearq_.onChange(1000, gra, null, null);
               arqlist_ = gra[0];
               drData.deleteAll();
               this.loadListData();

               if (!GUtil.de) {
                  loadDiskDrafts();
               }

               loadList(true);
               checkSelect();
               setButtonsEnabled();
               // Search results go to the work tab.
               tbs_.setTab(1, true);
            }

            break;

         case 1000:
            // Message 1000 refreshes user_ from G.data and resets the form list for it.
            user_ = G.data.getRow("USER");

            this.reloadFormIni(user_);

            feForms_.reset();

            break;

         case 1301: {
            // The form choice made in 1320 is confirmed here; the launch continues in 1390.
            if (!fAns_.equals(GPanel.OK)) {
               break;
            }
            repname_ = feForms_.getName();
            onChange(1390);
            break;
         }

         case 1302: {
            GRow p = G.data.getRow("PROFILE");
            this.reloadFormIni(p);
            // The form type is the first three characters of the form id.
            feForms_.setForm(grOpen.getText(L_NAME), grOpen.getText(L_FORMID).substring(0, 3));
            onChange(1305);
            break;
         }

            // form frame opened
         case 1303:
            // Message 1303 comes when the form frame opens: the main frame is hidden and disabled.
            frame_ = G.getFrame(getPanel());
            // On OS_SUN or Java 2 the message closes before the frame hides; elsewhere it closes
            // after.
            if (G.isOS(G.OS_SUN) || G.isJava2()) {
               if (mm != null) {
                  mm.close();
               }
            }
            // Only the order of closing the progress message differs between platforms; hiding the
            // frame is the same.
            frame_.setVisible(false);
            frame_.setEnabled(false);
            if (!G.isOS(G.OS_SUN) && !G.isJava2()) {
               if (mm != null) {
                  mm.close();
               }
            }
            break;

            // form frame closed
         case 1304:
            frame_ = G.getFrame(getPanel());
            // Message 1304 comes when the form frame closes: the main frame is shown again and the
            // selection and buttons are restored.
            frame_.setVisible(true);
            frame_.setEnabled(true);

            checkSelect();

            setButtonsEnabled();

            // The launcher's message 4000 decides whether the whole program exits after the form.
            if (G.createObject(launch_).onChange(4000)) { // exit if applicable
               G.shutdown();
               break;
            }

            // After an existing form, a data-entry session or a prepared form, the user's own form
            // ini is reloaded while 1306 keeps a progress popup open.
            if (!fNew_ || GUtil.de || prepOn_) {
               fBlock_ = true;
               fBlock2_ = true;
               apop(apop_, "", 1306);

               this.reloadFormIni(user_);

               fBlock_ = false;

               // Wakes case 1306 once the reload has finished.
               synchronized (this) {
                  notifyAll();
               }
            }

            prepOn_ = false;

            // A new form belongs on the own forms tab, so the list switches there if it was on the
            // work tab.
            if (fNew_ && tabno_ == 1) {
               tbs_.setTab(0, true);
            }

            // When the form was the user's own, its profile changes are copied back into user_.
            if (profile_.getText(FeProfile.EMPID).equalsIgnoreCase(userid_)) {
               FeList.updateUserData(user_, profile_);
            }

            // In data-entry mode the next new form starts at once through 297.
            if (GUtil.de && fNew_) {
               postMessage(297);
               break;
            }

            // Before the list is reloaded, this step waits until 1306 has closed its popup, so the
            // two popups do not overlap.
            if (FeList.refresh_ && GUtil.getOnline()) {
               FeList.refresh_ = false;

               synchronized (this) {
                  try {
                     if (fBlock2_) {
                        wait();
                     }
                  }
                  catch (InterruptedException e) {
                     // ok
                  }
               }

               // reload the work list
               apop(apop_, G.gs_("RL1"), 1400);
               break;
            }

            setCursor(lst1);
            break;

            // launch the form
         case 1305: {
            // A failed prefill fetch stops the launch; getPrefillAccum has already closed mm and
            // shown the error.
            if (!getPrefillAccum()) {
               break;
            }

            fDoSort_ = false;

            String[] sa = new String[1];

            // getLaunch returns an error text or null, and on success puts the launcher class name
            // in sa[0].
            s = feForms_.getLaunch(sa);

            if (s != null) {
               mm.close();

               errorBox(s);
               break;
            }

            launch_ = sa[0]; // get form's launcher

            String iniid = GUtil.getFormType() + "INI";

            profile_ = G.data.getRow("PROFILE");

            G.vars.setForm(GUtil.getFormType()); // set current form ini in global

            // With several forms, the lists for the chosen form are loaded for the profile.
            if (feForms_.count() > 1) {
               G.loadLists(profile_);
            }

            FeControl.clearForms();

            // Protection follows the form's who: 1 follows read access, 4 and 16384 may be checked
            // against the owner below, 16 is left as it is, and every other value is protected.
            switch (GUtil.getWho()) {
               case 1:
                  G.setProtect(GUtil.isRead());
                  break;

               case 4:
               case 16384: {
                  // The instance check applies only to a preparer or submitter reopening another
                  // person's existing form while creating.
                  if (!GUtil.isCreating() ||
                        fNew_ ||
                        profile_.getText(FeProfile.EMPID).length() == 0 ||
                        userid_.equalsIgnoreCase(profile_.getText(FeProfile.EMPID))) {
                     break;
                  }

                  // compare instances with the owner's profile
                  GHost host = G.getHost();
                  // The owner's current profile is fetched from the host so its instances can be
                  // compared with those stored in the form.
                  int rc1 = host.getProfile(profile_.getText(FeProfile.EMPID));

                  if (rc1 != 0) {
                     errorBox(host.getText());
                     break;
                  }

                  GRow grProf = (GRow) host.getResult(0);

                  String[] sa1 = FeProfile.getInstances(grProf).getArray(0);
                  String[] sa2 = FeProfile.getInstances(profile_).getArray(0);
                  ok = FeList.compareInstance(sa1, sa2);

                  if (!ok) {
                     errorBox("Form is invalid", "Your profile has changed.| |You can Print the form.");
                     this.reloadFormIni(user_);
                  }
               }
               break;

               case 16:
                  break;

               default:
                  // prevent all others from updating
                  G.setProtect(true);
                  break;

            } // end switch

            // launcher_ is kept for storeControl, which reads the form name.
            launcher_ = (FeFormInt) G.createObject(launch_);

            // When the user opens an own existing form, the current user values (APPID to APPLAST and
            // part 0) go into the profile. The launcher's check 1001 may then reject the form,
            // with its message in sa[0].
            if (GUtil.isCreating() && !fNew_ && userid_.equalsIgnoreCase(profile_.getText(FeProfile.EMPID))) {
               // take current user values into the profile
               profile_.setText(FeProfile.APPID, user_.getText(FeProfile.APPID));
               profile_.setText(FeProfile.APPFIRST, user_.getText(FeProfile.APPFIRST));
               profile_.setText(FeProfile.APPMIDDLE, user_.getText(FeProfile.APPMIDDLE));
               profile_.setText(FeProfile.APPLAST, user_.getText(FeProfile.APPLAST));

               // Reopening the user's own form takes the user's current APP fields and part 0 into
               // the profile, then copies user_'s parts into profile_; updateUserData copies from
               // its second argument into its first.
               FeProfile.setPart(profile_, 0, FeProfile.getPart(user_, 0));

               setOptions(profile_);

               FeList.updateUserData(profile_, user_);

               // execute any code to qualify final user data
               if (!G.createObject(launch_).onChange(1001, sa, null, null)) {
                  errorBox(sa[0]);
                  mm.close();
                  break;
               }

               // Both currencies must match only when both are set.
               String su = user_.getText(FeProfile.PCUR);
               String sp = profile_.getText(FeProfile.PCUR);
               // PCUR must agree only when both user and profile set it; case 1320 fills it
               // from PCUR for new forms without an id.
               if ((!su.equals(sp)) && sp.length() > 0 && su.length() > 0) {
                  errorBox(G.gs_("FIC"));
                  mm.close();
                  break;
               }

               // Instances must match in both directions' content; a mismatch blocks opening but
               // still allows printing.
               String[] sa1 = FeProfile.getInstances(profile_).getArray(0);
               String[] sa2 = FeProfile.getInstances(user_).getArray(0);
               ok = FeList.compareInstance(sa1, sa2);

               if (!ok && !print_) {
                  mm.close();
                  errorBox(G.gs_("BAS8"));
                  this.reloadFormIni(user_);
                  break;
               }
            } // end if

            // The form key is passed once and then cleared, so a new form does not reuse it.
            if (formKey_ != null) {
               launcher_.setFormKey(formKey_);
               formKey_ = null;
            }

            // Printing asks the launcher, through message 1002, for a print panel in pa[0] and
            // shows it without opening the form frame.
            if (print_) {
               mm.close();

               GPanel pp = G.createObject(launch_);

               GPanel[] pa = new GPanel[1];

               pp.onChange(1002, pa, null, null);

               if (pa[0] != null) {
                  pop(pa[0], G.gs_("PRT") + " " + grOpen.getText(L_NAME), -1);
               }

               // restore original values
               if (!ok) {
                  // ok stays false unless a compareInstance call above set it, and in that case
                  // the user's form ini is reloaded with the same handshake as 1304.
                  fBlock_ = true;
                  apop(apop_, "", 1306);

                  this.reloadFormIni(user_);

                  fBlock_ = false;

                  synchronized (this) {
                     notifyAll();
                  }
               }

               break;
            }

            print_ = false;

            // The form frame reports back through 1304 when it closes and 1303 when it opens.
            if (!G.popFrame(launch_, this, 1304, 1303)) {
               errorBox(G.gs_("FUN"), G.gss_("CN1", feForms_.getName()));
               mm.close();
            }

            break;
         }

         // Runs while apop_ shows; it waits for the reload to finish, then closes the popup and
         // releases the waiter in 1304.
         case 1306:

            // waits until the form ini reload has finished
            synchronized (this) {
               try {
                  if (fBlock_) {
                     wait();
                  }
               }
               catch (InterruptedException e) {
                  // ok
               }
               apop_.close();
               fBlock2_ = false;
               this.notifyAll();
            }

            break;

            // prepare new form
         case 1320: {
            // fNew_ tells 1304, 1305 and getWhoE that this form has no list row yet.
            fNew_ = true;

            GUtil.setStatus(null);

            this.reloadFormIni(G.data.getRow("PROFILE"));

            // A profile without an employee id takes its currency and country from the system
            // variables.
            if (profile_.getText(FeProfile.EMPID).length() == 0) {
               profile_.setText(FeProfile.PCUR, G.vars.getText("PCUR"));
               profile_.setText(FeProfile.CTYID, G.vars.getText("CTYID"));
            }

            feForms_.reset();

            // fAns_ is preset to OK so that, with one form only, 1301 proceeds without a dialog.
            fAns_ = GPanel.OK;

            // With several forms the user picks one in feForms_, whose answer comes through 555.
            if (feForms_.count() > 1) {
               pop(feForms_, null, 555);
               feForms_.getLaunch(new String[1]); // gets Launcher

               G.vars.setForm(GUtil.getFormType());

               G.loadLists(profile_);
            }

            onChange(1301);
            break;
         }

         // Shows the progress message named after the chosen form, then launches it in 1305.
         case 1390:
            frame_.setEnabled(false);

            mm = new GMessage(feForms_.getName(), GMessage.PROGRESS);

            mm.setPopClose(false);

            apop(mm, getOpenText(), 1305);
            break;

            // reload work list
         case 1400:
            // Reloads the work list from the host, refreshes prefill and accumulators, re-adds
            // disk drafts outside data-entry mode, and redraws the list.
            rc = host_.getWorkList(userid_);

            if (rc != 0) {
               errorBox(host_.getText());
            }
            else {
               G.data.setRow("WORKLIST", (GRow) host_.getResult());
               // The whole cache is rebuilt, so archive rows from an earlier search are added
               // again from arqlist_.
               drData.deleteAll();
               this.loadListData();

               this.getPrefillAccum();

               if (!GUtil.de) {
                  loadDiskDrafts();
               }

               loadList(true);
               checkSelect();
               setButtonsEnabled();
               setCursor(lst1);
            }

            apop_.close();
            break;

         case 1500:
            s = FeList.showHelp();

            if (s != null) {
               errorBox(G.gs_("EDH"), s);
            }

            break;

            // print selected form
         case 1600: {
            onChange(201, "P", null, null);
            break;
         }

         default:
            break;
      } // end switch (msg)

      // Returns true for every message except the early false and true returns in cases 550 and
      // 551.
      return true;
   } // end onChange

   /**
    * Opens the help page in a browser and returns null on success or an error text to show.
    */
   public static String showHelp() { // static so other fe-like objects can access
      String s1 = null;

      String sysURL = G.vars.getText("SYS@HELPURL").trim();

      // Applet mode must first gain network permission through the browser's own security API; a
      // failure returns a plain message.
      if (GUtil.isApplet()) {
         // permission
         try {
            if (GUtil.ie) {
               PolicyEngine.assertPermission(PermissionID.NETIO);
            }
            else if (GUtil.ns) {
               PrivilegeManager.enablePrivilege("UniversalConnect");
            }
         }
         catch (Throwable e) {
            return "Permission denied.";
         }

         try {
            URL u;

            // Offline help needs OFFLINE to start with Y and then uses a local file, from the
            // installer's directory or the home directory.
            if (!GUtil.getOnline()) {

               if (!G.vars.getText("OFFLINE").startsWith("Y")) {
                  return G.gs_("HNA");
               }

               if (GUtil.ersInstaller()) {
                  u = new URL("file:\\\\" + GUtil.installdir_ + G.vars.getText("SYS@HLPOFF"));
               }
               else {
                  u = new URL("file:\\\\" + GUtil.homedir_ + "hlp/default.html");
               }
            }
            else if (sysURL.trim().length() > 0) {
               u = new URL("http://" + sysURL);
            }
            else {
               // Without a configured URL, help is resolved relative to the applet's base URL.
               u = new URL(GUtil.url_, "hlp/default.html");
            }

            GUtil.getAppletContext().showDocument(u, "_blank");
         }
         catch (Exception e) {
            s1 = G.gs_("CNL");
         }

         return s1;
      }

      // APPLICATION MODE BELOW
      Process p = null;

      int k = 0;

      String defURL;

      // Application mode starts the help through an operating system command instead of the applet
      // context.
      if (GUtil.ersInstaller()) {
         defURL = GUtil.installdir_ + "\\hlp\\mehelp\\default.htm";
      }
      else {
         defURL = System.getProperty("user.dir") + "\\hlp\\default.htm";
      }

      String os = System.getProperty("os.name").toUpperCase();

      boolean isNT = os.equals("WINDOWS NT");

      String s;

      // Windows NT opens the URL through the rundll32 file protocol handler; other systems use the
      // start command.
      if (isNT) {
         s = "rundll32 url.dll,FileProtocolHandler ";
      }
      else {
         s = "start ";
      }

      String url;

      if (sysURL.trim().length() > 0 && GUtil.getOnline()) {
         url = "http://" + sysURL;
      }
      else {
         url = defURL;
      }

      // execute browser
      try {
         s += url;

         // An exit value other than -1 counts as success; NT gets no second try.
         while (true) {
            p = Runtime.getRuntime().exec(s);

            try {
               p.waitFor();
            }
            catch (InterruptedException e) {
               // ok
            }

            if (p.exitValue() != -1) {
               return s1;
            }

            if (isNT) {
               throw new IOException("Unable to start your Web Browser.");
            }

            // try other commands
            if (k == 0) {
               // The second try appends l, turning a .htm path into .html, for example start
               // default.htm becomes start default.html.
               k++;
               s += "l";
               continue; // loop
            }
            else if (k == 1) {
               // The third try uses rundll32 with the original URL, without the appended l.
               k++;
               s = "rundll32 url.dll,FileProtocolHandler " + url;
               continue; // loop
            }
            else {
               break;
            }
         } // end while

         // Reached only when all three commands fail; the message is returned through the catch
         // below.
         throw new IOException("Cannot start your Web Browser.^" +
               "Your browser program must be associated with the HTML file type.^^" +
               "Please establish this association and retry.");
      }
      catch (IOException err) {
         s1 = err.getMessage();
      }

      return s1;
   } // end showHelp

   /**
    * Syncs user & profile - used internal and external
    */
   public static void updateUserData(GRow user, GRow profile) {
      // Copies row 0 of part 1 from profile into user, then each named row of part 2 except
      // OPTIONS, replacing user rows of the same name.
      GRow grP = FeProfile.getPart(profile, 1).getRow(0);

      FeProfile.getPart(user, 1).setRow(0, grP);

      grP = FeProfile.getPart(profile, 2);

      GRow grU = FeProfile.getPart(user, 2);

      int count = grP.count();

      for (int i = 0; i < count; i++) {
         GRow gr = grP.getRow(i);

         String s = gr.getName();

         if (s.length() == 0 || s.equals("OPTIONS")) {
            continue; // ignore unnamed and options
         }

         // drop LASTS entries with a zero count
         if (s.equals("LASTS")) {
            // LASTS entries with 0 in column 1 are removed from the profile's own row before it is
            // copied.
            for (int x = gr.count() - 1; x >= 0; x--) {
               if (gr.getRow(x).getNumber(1) == 0) {
                  gr.delete(x);
               }
            }
         }

         grU.setRow(s, gr);
      }

      count = grU.count();

      // Unnamed rows in the user's part 2 are then removed, walking from the end.
      for (int i = count - 1; i >= 0; i--) {
         if (grU.getRow(i).getName().length() == 0) {
            grU.delete(i);
         }
      }
   }

   /**
    * Reloads form ini's for the given profile
    */
   public void reloadFormIni(GRow profile) {
      // Reloads the system variables and form ini for a profile's instances and opens the form
      // data for it; any failure shows an error and shuts the program down.
      try {
         String id = profile.getText(FeProfile.EMPID);

         // When reload returns true, the instances are stored back into the profile.
         boolean b = G.vars.reload(profile, FeProfile.getInstances(profile), id);

         if (b) {
            FeProfile.setInstances(profile);
         }

         G.openForm(profile);
      }
      catch (Exception e) {
         errorBox("Error", G.gss("ETE", e.getMessage()));

         shutdown();
      }

      // The forms are reloaded after the try, whether or not it succeeded.
      FeControl.loadForms();
   }

   /**
    * Set system default job data options
    */
   private void setOptions(GRow gr) {
      // get part 0 of gr and set the values
      GRow drSystem = FeProfile.getPart(gr, 0);

      // An empty part 0 gets empty values in columns 0, 1 and 4 before it is passed to
      // G.setOptions.
      if (drSystem.count() == 0) {
         drSystem.setText(0, "");
         drSystem.setText(1, "");
         drSystem.setText(4, "");
      }

      G.setOptions(drSystem);

      // get options part 2 as drOptions
      GRow drOptions = FeProfile.getPart(gr, 2).getRow("OPTIONS");

      if (drOptions.count() == 0) {
      }
   }

   /**
    * Reset user and profile
    */
   private void resetForm(int who, int access) {
      // Publishes user_ and profile_ to G.data with their row types and sets the role and access
      // the next form runs under.
      G.data.setRow("USER", user_).setRowType(true, false, false);
      G.data.setRow("PROFILE", profile_).setRowType(false, true, false);
      GUtil.setWho(who);
      GUtil.setAccess(access);
   }

   /**
    * The title is the user's full name, with an offline marker when not online.
    */
   private void setFrameTitle(Frame f, GRow user) {
      String s = FeProfile.getFullName(user);
      if (!GUtil.getOnline()) {
         s += " [" + G.gs_("WF1") + "]";
      }
      f.setTitle(s);
   }

   /**
    * Sets up the user, profile copy, form count and role, and builds the File, Edit, View, Sort
    * and Help menus; each item's action command is handled in handleAction.
    */
   public MenuBar getMenuBar(GXFrame frame) {
      // check if multi-forms enabled
      feForms_ = (FeForms) G.createObject("exc.fe.FeForms");
      FeControl.loadForms();
      hasMany_ = feForms_.count() > 1;
      // me1Count restarts at zero so a rebuilt menu does not keep items from an earlier build.
      me1Count = 0;

      frame.setIconImage(G.getImage("minical7.gif"));

      who_ = GUtil.getUWho();
      user_ = G.data.getRow("USER");
      userid_ = user_.getText(FeProfile.EMPID);
      // profile_ starts as a copy of user_, so editing it does not change the user row.
      profile_ = (GRow) user_.copy();
      profile_.setRowType(false, true, false);

      boolean fOnline = GUtil.getOnline();

      // set default
      setFrameTitle(frame, user_);

      MenuBar menubar = new MenuBar();

      Menu file = new Menu(G.gs_("FIL"), true);

      file.addActionListener(frame);

      menubar.add(file);

      // 1 item
      if (G.hasRights("U") && !isUser(96)) { // no viewer stuff
         file.add(mkMenu(G.gs_("NEW") + "...", "NEW", 'N'));
      }

      file.add(meOpen_ = mkMenu(G.gs_("OPN") + "...", "OPN", 'O'));

      // 2 item
      file.addSeparator();
      file.add(mePrint_ = mkMenu(G.gs_("PRT") + "...", "PRT", 'P'));

      // 3 item
      file.addSeparator();
      file.add(mkMenu(G.gs_("EXT"), "EXT"));

      // Edit Menu
      Menu edit = new Menu(G.gs_("EDT"), true);
      edit.addActionListener(frame);

      menubar.add(edit);

      if (fOnline) {
         // Cancel, status and notify need the host, so they are added only when online.
         edit.add(meCancel_ = regMenu(mkMenu(G.gs_("CF1") + "...", "CAN")));
      }

      edit.add(meDelete_ = regMenu(mkMenu(G.gs_("DF1") + "...", "DEL", 'D')));

      if (fOnline) {
         edit.add(meStatus_ = regMenu(mkMenu(G.gs_("FS2") + "...", "STA")));

         if (!G.vars.getText("SYS@FL_RA").equals("N")) {
            edit.add(meNotify_ = regMenu(mkMenu(G.gs_("RNA"), "RNA")));
         }

         edit.add(mkMenu(G.gs_("RFL"), "RFL"));

         edit.addSeparator();

         // The archive and audit menu items share the FAR command, and case 801 picks the panel by
         // the same bit.
         if ((GUtil.getUWho() & 0x40) == 0) {
            edit.add(mkMenu(G.gs_("FAR") + "...", "FAR"));
         }
         else {
            edit.add(mkMenu(G.gs_("FAE") + "...", "FAR"));
         }
      }

      edit.addSeparator();

      // Users with R rights get no profile item, matching the disabled toolbar button.
      if (!G.hasRights("R")) {
         edit.add(mkMenu(G.gs_("PRF") + "...", "PRF"));
      }

      if (!isUser(96)) { // viewers cannot change options/lookups
         if (fOnline && !G.hasRights("R")) { // no viewer stuff
            edit.add(mkMenu(G.gs_("OPT") + "...", "OPT"));
         }

         if (G.vars.getText("SYS@SLIST").equals("Y") &&
               G.hasRights("U") &&
               GUtil.getOnline()) { // no viewer stuff
            edit.add(mkMenu(G.gs_("LSS") + "...", "LSS"));
         }
      }

      if (FeList.advMonIsActive) {
         edit.add(meAdv_ = regMenu(mkMenu(G.gs("ADV047") + "...", "ADV047")));
      }

      if (FeList.cardActive) {
         edit.add(meCard_ = regMenu(mkMenu(G.gs("CDA") + "...", "CDA")));
      }

      Menu view = new Menu(G.gs_("VIE"), true);
      view.addActionListener(frame);

      menubar.add(view);

      if (G.vars.getText("D:LOGONMSG").length() > 0) {
         view.add(mkMenu(G.gs_q("C_1") + "...", "LOG"));
         view.addSeparator();
      }

      // 1 item
      for (int i = 0; i < views_.length; i++) {
         // View items use the status name as their label and action command, so handleAction's
         // last branch applies them as a filter.
         if (viewsids_[i].length() > 0) {
            view.add(views_[i]);
         }

         if (i == 0) {
            view.addSeparator(); // separator for list
         }
      }

      Menu sort = new Menu(G.gs_("SRT"), true);

      sort.addActionListener(frame);

      menubar.add(sort);

      // Each sort command maps in handleAction to a list column: 0, 4, 5, 6, or 7 for type.
      sort.add(mkMenu(G.gs_("BCR"), "B_CR"));

      sort.add(mkMenu(G.gs_("BNM"), "B_NM"));

      sort.add(mkMenu(G.gs_("BST"), "B_ST"));

      sort.add(mkMenu(G.gs_("BOW"), "B_OW"));

      if (hasMany_) {
         sort.add(mkMenu(G.gs_("BTY"), "B_TY"));
      }

      // Help Menu
      Menu help = new Menu(G.gs_("HLP"), true);

      help.addActionListener(frame);

      menubar.add(help);

      // 1 item
      help.add(mkMenu(G.gs_("HLT") + "...", "HLP"));

      if (GUtil.isApplet()) {
         help.add(mkMenu(G.gs_("WF2") + "...", "WRK"));
      }

      if (G.vars.getText("D:CONTACT").length() > 0) {
         help.add(mkMenu(G.gs_("BAS21") + "...", "SCT"));
      }

      help.add(mkMenu(G.gs("AIE") + "...", "AIE"));

      menubar.setHelpMenu(help);

      return menubar;
   } // end getMenuBar

   /**
    * Creates a menu item with no keyboard shortcut.
    */
   public static MenuItem mkMenu(String name, String actcmd) {
      return mkMenu(name, actcmd, ' ');
   }

   /**
    * A space as sc means no shortcut.
    */
   public static MenuItem mkMenu(String name, String actcmd, char sc) {
      MenuItem m = new MenuItem(name);

      if (sc != ' ') {
         m.setShortcut(new MenuShortcut(sc));
      }

      m.setActionCommand(actcmd);

      return m;
   }

   /**
    * Closing the panel saves local.pro and shuts the program down.
    */
   public boolean onClose(Object o1) {
      shutdown();
      return true;
   }

   public GRow getLocal() {
      return local_;
   }

   /**
    * cleanUp trims open_ before local_ is written, so local.pro keeps only forms still listed.
    */
   private void shutdown() {
      cleanUp();
      local_.saveFile("local.pro", true);
      G.shutdown();
   }

   /**
    * Registers an item that setButtonsEnabled enables with the selection; me1_ has room for ten
    * items.
    */
   private MenuItem regMenu(MenuItem mi) {
      me1_[me1Count++] = mi;
      return mi;
   }

   /**
    * Builds the cell texts for one list line, eight or nine, matching the columns added in
    * onStart.
    */
   private String[] formatLine(GRow dr) {
      String[] sa = new String[hasMany_ ? 9 : 8];

      int w = 0;

      sa[w++] = WCDate.getMDY(dr.getDate(L_DATE));

      sa[w++] = dr.getText(L_OPENED);

      sa[w++] = dr.getText(L_WHOE);

      sa[w++] = dr.getText(L_CMT);

      sa[w++] = dr.getText(L_NAME);

      sa[w++] = dr.getText(L_STATUS);

      sa[w++] = dr.getText(L_OWNER);

      if (hasMany_) {
         sa[w++] = dr.getText(L_FORMABBRV);
      }

      // The form id is always the last cell, at index 7 or 8.
      sa[w] = dr.getText(L_FORMID);

      return sa;
   }

   public Color[] getListColor(String[] text) {
      // Fills slot 5 of the shared 9-slot array with the status color and returns that same array
      // on every call.
      int i = 5; // column position of status value

      String s = text[i];

      Color c = null;

      // Colors come from viewsc_ by status index, and unknown statuses leave slot 5 null.
      int j = findStat(s);

      if (j != -1) {
         c = viewsc_[j];
      }

      sa[i] = c;

      return sa;
   }

   /**
    * Returns the index in views_ of a status display name, or -1.
    */
   private int findStat(String s) {
      return GUtil.find(views_, s);
   }

   /**
    * Asks the user to confirm op on the selected form and runs delete (500) or cancel (501) on a
    * YES answer.
    */
   private void promptFor(String op) {
      int i = lst1.getSelectedIndex();

      if (i != -1) {
         GRow gr = (GRow) lst1.getSelectedObject();
         String[] se = new String[] { op, gr.getText(L_NAME) };

         // The answer comes back through 555 into fAns_, which is read right after.
         messageBox(G.gss_("PCN", op),
               G.gss_("PRM", se),
               531,
               555);

         // The operation is chosen by comparing op with the localized delete label.
         if (fAns_.equals(GPanel.YES)) {
            onChange(op.equals(G.gs_("DEL")) ? 500 : 501);
         }
      }
   }

   /**
    * Handles menu and toolbar action commands by mapping them to onChange messages, sorting, or a
    * status filter.
    */
   public void handleAction(ActionEvent e) {
      String label = e.getActionCommand();

      if (label.equals("EXT")) {
         shutdown();
         return;
      }

      if (label.equals("NEW")) {
         onChange(isUser(16) ? 297 : 299);
         return;
      }

      if (label.equals("HLP")) {
         onChange(1500);
         return;
      }

      if (label.equals("WRK")) {
         onChange(705);
      }

      if (label.equals("OPN")) {
         onChange(201);
         return;
      }

      if (label.equals("PRT")) {
         onChange(1600);
         return;
      }

      if (label.equals("PRF")) {
         onChange(600);
         return;
      }

      if (label.equals("ADV047")) {
         onChange(888);
         return;
      }

      if (label.equals("CDA")) {
         onChange(889);
         return;
      }

      if (label.equals("DEL")) {
         promptFor(G.gs_("DEL"));
         return;
      }

      if (label.equals("FAR")) {
         onChange(801);
         return;
      }

      if (label.equals("STA")) {
         onChange(610);
         return;
      }

      // A reminder is sent for the selected form straight to the host, without a progress message.
      if (label.equals("RNA")) {
         GRow gr = (GRow) lst1.getSelectedObject();

         if (gr != null) {
            int rc = 0;
            GHost host = G.getHost();

            rc = host.sendRequest(GHost.REMIND, null, gr.getText(L_FORMID), null, null, null);

            if (rc != 0) {
               errorBox(host.getText());
            }
            else {
               infoBox(G.gs_("RNA"), G.gs_("AHB"));
            }
         }
         return;
      }

      // RFL reloads the list through 1400 after showing the progress message.
      if (label.equals("RFL")) {
         apop(apop_, G.gs_("RL1"), 1400);
         return;
      }

      if (label.equals("CAN")) {
         GRow gr = (GRow) lst1.getSelectedObject();

         if (gr != null) {
            promptFor(GPanel.CANCEL);
         }
         return;
      }

      if (label.equals("LOG")) {
         infoBox(G.gs_q("C_1"), G.vars.getText("D:LOGONMSG"));
         return;
      }

      if (label.equals("OPT")) {
         String s = G.vars.getText("SYS@PREPARE");

         // Options need SYS@PREPARE set or U rights.
         if (s.length() == 0 && !G.hasRights("U")) {
            return;
         }

         G.setProtect(false);

         FePref to = new FePref();

         // The copy is compared with user_ after the options dialog to tell whether anything
         // changed.
         GRow grSave = (GRow) user_.copy();

         setOptions(user_);

         to.setData(user_);

         this.reloadFormIni(user_);

         pop(to, G.gs_("OPT"), -1);

         // Changed options are saved to the host through 603, and only online.
         if (GUtil.getOnline() && !user_.isEqual(grSave)) {
            apop(apop_, G.gs_("UOP"), 603);
         }
         return;
      }

      if (label.equals("LSS")) {
         this.reloadFormIni(user_);

         G.setProtect(false);

         FeSLEdit sl = (FeSLEdit) G.createObject("exc.fe.FeSLEdit");

         FeSLEdit.setData(user_);

         pop(sl, G.gs_("ELT"), -1);

         // The list editor returns the updated user row, which replaces user_.
         user_ = FeSLEdit.getData();

         // When the current profile is the user's own, it is rebuilt from the edited user row and
         // republished.
         if (profile_.getText(FeProfile.EMPID).equalsIgnoreCase(userid_)) {
            profile_ = (GRow) user_.copy();

            FeList.updateUserData(user_, profile_);

            resetForm(1, 1);
         }

         return;
      }

      if (label.equals("AIE")) {
         GPanel fa = G.createObject("exc.fe.FeAbout");
         pop(fa, "", -1);
         return;
      }

      if (label.equals("SCT")) {
         infoBox(G.gs_("BAS21"), G.vars.getText("D:CONTACT"));
         return;
      }

      if (label.startsWith("B_")) {
         String s = label;

         int i = 0;

         if (s.equals("B_CR")) {
            i = 0;
         }
         else if (s.equals("B_NM")) {
            i = 4;
         }
         else if (s.equals("B_ST")) {
            i = 5;
         }
         else if (s.equals("B_OW")) {
            i = 6;
         }
         else if (s.equals("B_TY")) {
            i = 7;
         }
         else {
            return;
         } // unknown

         // For example, choosing Name (column 4) when column 4 was the last sorted on this tab
         // passes false, and any other column passes true.
         boolean fLast = lastSort_[tabno_] == i;

         lst1.sort(i, !fLast);
         lst1.repaint();

         return;
      }

      // Assume for all else that the label is a status
      // return if not a status
      if (-1 != GUtil.startsWith(views_, label)) {
         // Any label found by GUtil.startsWith in views_ becomes the filter, with ALL meaning
         // none, and the combo shows the same text.
         filter_ = label.equals(ALL) ? null : label;
         loadList(true);
         checkSelect();
         setButtonsEnabled();
         cview_.setText(label);
         return;
      }
   } // end handleAction

   /**
    * True when any of the bits in t is set in who_; for example, isUser(96) is true for role 32 or
    * 64.
    */
   private boolean isUser(int t) {
      return (who_ & t) > 0;
   }

   /**
    * Returns true if current user owns lst1 row
    */
   private boolean ownForm(GRow gr) {
      // Role 16 owns every form; otherwise the employee ids must match, ignoring case, and U
      // rights are always required.
      boolean b = isUser(16) || gr.getText(L_EMPID).equalsIgnoreCase(userid_);

      return b && G.hasRights("U"); // no viewer access
   }

   /**
    * Check status
    */
   private boolean checkStatus(GRow gr, String status) {
      return gr.getText(L_STATUS).equals(status);
   }

   /**
    * Return true if can notify and only if we own the selected list
    */
   private boolean canNotify(GRow gr) {
      // Reminders need an owned form in SUBM or COPY status.
      boolean b = true;

      if (!ownForm(gr)) {
         b = false;
      }
      // then check form status
      else if (!(checkStatus(gr, GUtil.SUBM) || checkStatus(gr, GUtil.COPY))) {
         b = false;
      }

      return b;
   }

   /**
    * Return true if can cancel
    */
   private boolean canCancel(GRow gr) {
      // Cancelling needs an owned form whose status appears in OK2CANCEL.
      boolean b = true;

      if (!ownForm(gr)) {
         b = false;
      }
      else if (OK2CANCEL.indexOf(gr.getText(L_STATUS)) == -1) {
         b = false;
      }

      return b;
   }

   /**
    * Return true if can delete
    */
   private boolean canDelete(GRow gr) {
      // Deleting needs an owned form whose status appears in OK2DELETE.
      boolean b = true;

      if (!ownForm(gr)) {
         b = false;
      }
      else if (OK2DELETE.indexOf(gr.getText(L_STATUS)) == -1) {
         b = false;
      }

      return b;
   }

   /**
    * Return true can set status
    */
   private boolean canStatus(GRow gr) {
      // The server status view needs to be online and a status not found in OK2STATUS.
      return (OK2STATUS.indexOf(gr.getText(L_STATUS)) == -1 && GUtil.getOnline());
   }

   public boolean isPrepFor() {
      return "P".equals(prep_);
   }

   /**
    * All key events go to the list, which handles navigation and the delete key (205).
    */
   public boolean handleKeyEvent(KeyEvent e) {
      lst1.handleKeyEvent(e);
      return true;
   }

   /**
    * Show form status
    */
   private void doFormS() {
      // Fetches the selected form's history from the host and shows it in FeStatus.
      GRow gr = (GRow) lst1.getSelectedObject();

      if (gr == null) {
         return;
      }

      GHost host = null;
      int rc = 0;

      host = G.getHost();

      rc = host.getWorkStatus(null, gr.getText(L_FORMID));

      // The progress popup opened by case 610 is closed before either outcome is shown.
      apop_.close();

      if (rc != 0) {
         errorBox(G.gs_("FSE"), host.getText());
      }
      else {
         gr = (GRow) host.getResult();

         FeStatus app = (FeStatus) G.createObject("exc.fe.FeStatus");

         app.setRow(gr);

         pop(app, "", -1);
      }
   }

   /**
    * Sorts on the tab's last column and direction, or on column 0 with false when the tab has none
    * yet.
    */
   private void sortOnLast() {
      int col = 0;
      boolean ord = false;

      if (lastSort_[tabno_] != -1) {
         col = lastSort_[tabno_];
         ord = lastOrder_[tabno_];
      }

      lst1.sort(col, ord);
   }

   // Sort Handler
   public boolean sortList(GVector v, int index, boolean fAsc) {
      // Maps the clicked column to its L_ field through FLDS_ and records the choice for this tab.
      GUtil.sortList(v, fAsc, FLDS_[index]);

      lastSort_[tabno_] = index;

      lastOrder_[tabno_] = fAsc;

      return true;
   }

   /**
    * Returns the L_WHOE number of the selected row for an existing form, and 0 for a new form or
    * no selection.
    */
   public int getWhoE() {
      int r = 0;

      if (!fNew_) {
         GRow gr = (GRow) lst1.getSelectedObject();

         if (gr != null) {
            r = (int) gr.getNumber(L_WHOE);
         }
      }
      return r;
   }

   /**
    * Drafts are never recorded as opened; other forms get their id added to open_ and their line
    * redrawn with the opened flag.
    */
   private void add2Open(GRow gr) {
      if (!gr.getText(L_STATUS).equals(GUtil.DRFT)) {
         open_.addText(gr.getText(L_FORMID));
         gr.setText(L_OPENED, "1");
         lst1.replace(formatLine(gr), gr);
      }
   }

   /**
    * Returns the progress text for printing or for opening, depending on print_.
    */
   private String getOpenText() {
      return print_ ? G.gs_("PTP") : G.gs_("OF1");
   }

   /**
    * Runs the save prompt and returns its answer
    */
   public String confirmClose(GPanel p, char type, int forceop) {
      // Shows the save dialog for an open form and returns its answer; for a pool form saved to
      // the pool, the answer becomes P: plus the pool id.
      String poolid = "";

      boolean forcePrivate = false;

      // Pool saving applies only online to role 32 with a selected form; forcePrivate is set when
      // the open profile is the user's own.
      if (GUtil.getOnline() && GUtil.getUWho() == 32) {
         int index = lst1.getSelectedIndex();

         if (index != -1) {
            GRow gr = (GRow) lst1.getSelectedObject();

            poolid = gr.getText(L_POOLID);

            forcePrivate = profile_.getText(FeProfile.EMPID).equalsIgnoreCase(userid_);
         }
      }

      boolean pool = poolid.length() > 0;

      String s = "SCT";
      // Without a pool, forceop 1 and 2 choose the SFC and SFS texts, and anything else keeps SCT.
      if (!pool) {
         if (forceop == 1) {
            s = "SFC";
         }
         else if (forceop == 2) {
            s = "SFS";
         }
      }

      String s1 = G.gs(s);

      boolean z = pool && !forcePrivate;

      FeSave fs = new FeSave(s1, 535, "save2.gif", 0, z);

      G.pop(p, fs, G.gs("SC1"), -1, 0, 0);

      String ans = p.getClose();

      // Only a YES answer requests a refresh, and a refresh that is already pending is never
      // cleared here.
      if (!FeList.refresh_ && GUtil.getOnline()) {
         FeList.setRefresh(ans.equals(GUtil.YES));
      }

      // For example, pool id 12 and a YES with the pool box set returns P:12.
      if (ans.equals(GUtil.YES) && fs.isPool() && !forcePrivate) {
         ans = "P:" + poolid; // answer carries the pool id
      }

      return ans;
   }

   public static void setAccum() {
      FeList.accum_ = true;
   }

   public static void setReg(boolean b) {
      FeList.need2reg_ = b;
   }

   /**
    * Prints both profiles' instance lists, in reverse order, to standard output with the given
    * tag.
    */
   private void dumpProf(String tag, String profName1, GRow prof1, String profName2, GRow prof2) {
      String text1 = "";
      String text2 = "";

      String[] sa1 = FeProfile.getInstances(prof1).getArray(0);
      String[] sa2 = FeProfile.getInstances(prof2).getArray(0);

      for (int i = 0; i < sa1.length; i++) {
         text1 = sa1[i] + " " + text1;
      }
      for (int i = 0; i < sa2.length; i++) {
         text2 = sa2[i] + " " + text2;
      }

      System.out.println(text1 + " (" + profName1 + ") " + tag);
      System.out.println(text2 + " (" + profName2 + ") " + tag);
      System.out.println(" ");
   }

   /**
    * Returns true if both arrays hold the same instances
    */
   public static boolean compareInstance(String[] sa1, String[] sa2) {
      // Returns true when the arrays have the same length and each entry of sa1 occurs somewhere
      // in sa2; order is ignored, so A, A against A, B also gives true.
      boolean ret = false;

      if (sa1.length == sa2.length) { // same size
         ret = true;

         int i = 0;

         int j;

         for (; i < sa1.length && ret; i++) {
            // The inner loop leaves j at sa2.length when sa1[i] is missing, which ends the outer
            // loop.
            for (j = 0; j < sa2.length && !sa1[i].equals(sa2[j]); j++) {
               ;
            }
            ret = j < sa2.length;
         }
      }

      return ret;
   }

   public static int getCardDigits() {
      return FeList.CARD_DIGITS;
   }

   public static String getCardPic() {
      return FeList.cardPic;
   }

   public boolean getPreFlag() {
      String pid = G.data.getRow("USER").getText(FeProfile.EMPID);

      // True when forced, or when the USER id differs from lastpid_; this test is case-sensitive,
      // unlike getPrefillAccum's.
      return fGetPrefill_ || !lastpid_.equals(pid);
   }

   public void setPreFlag(boolean x, String pid) {
      fGetPrefill_ = x;

      lastpid_ = pid;
   }

   /**
    * Returns the card image name from the first MAIN variable keyed POP, or null when there is
    * none.
    */
   private String setCardPic() {
      GVar[] sa = G.vars.getVars("MAIN");

      String s = null;

      for (int i = 0; i < sa.length; i++) {
         if (!sa[i].getKey().equals("POP")) {
            continue;
         }

         String[] sa1 = GUtil.getTokens((String) sa[i].getValue(), '~');

         // The D:MAIN.POP:0 variable wins, and the fifth tilde token of the variable's value is
         // used only when it is empty.
         s = G.vars.getText("D:MAIN." + sa[i].getKey() + ":0");

         if (s.length() == 0 && sa1.length > 4) {
            s = sa1[4];
         }

         break;
      }

      return s;
   }
}
