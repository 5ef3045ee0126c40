/*
 * Signs a user in to the server, from the user id and password panel or from a cached session or
 * decrypted authentication string, then loads profile, work list, configuration and language
 * tables and opens the main list window. Startup posts asynchronous messages that onChange
 * handles: 800 runs a background RT_PROCESS logon for the user saved in user.pro, and the
 * interactive logon waits for it through waitPostDone, sharing postDone_ and lastuser_. logonProd
 * queues host requests in one batch, recording each request's batch position in res_, and launchIt
 * applies the results in a fixed order. In application mode with SYS@UPDATES set to Y,
 * checkForUpdates compares server file times with local ones, and applyUpdates downloads, saves
 * and unzips changed files, keeping per-file times in underscore-prefixed files. Offline logon
 * rebuilds the session from the saved user.pro, prefill.pro and config.pro.
 */
package exc.fe;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import exc.client.GHost;
import exc.client.WCBase64;
import exc.client.WCRole;
import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.com.WCBufferException;
import exc.com.WCBufferedStream;
import exc.com.WCDate;
import exc.enc.CL.DES.WCCL;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GCheckbox;
import exc.gx.GCombo;
import exc.gx.GDate;
import exc.gx.GEntry;
import exc.gx.GFilterInt;
import exc.gx.GList;
import exc.gx.GMessage;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GText;
import exc.gx.GXFrame;
import exc.gx.GXItem;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.MenuBar;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import netscape.security.PrivilegeManager;

/**
 * Logon the user.
 */

public class FeLogon extends GPanel {
  GDate ddd;
  private final static String DISK_SPACE_FILE = "SPACE.TMP";
  /**
   * Run types for logonProd and launchIt: RT_LOG queues only logon, profile, work list and
   * prefill; RT_PROCESS only prep, code version, config and language tables; RT_ALL queues both;
   * RT_REG is passed to launchIt by the registration path.
   */
  private final static int RT_LOG = 1;
  private final static int RT_PROCESS = 2;
  private final static int RT_ALL = 3;
  private final static int RT_REG = 4;

  /**
   * States of postDone_: INCOMPLETE while the message 800 background logon runs, COMPLETE when it
   * succeeded, RERUN when it failed or had no saved user, EXIT when waitPostDone stopped waiting.
   */
  private final static int INCOMPLETE = -9999;
  private final static int COMPLETE = 0;
  private final static int RERUN = 1;
  private final static int EXIT = 2;
  private final static int PAUSE = 3;

  /**
   * JRE_NEW receives a freshly unzipped runtime, and a leftover JRE_DELETE directory is emptied
   * and removed at the start of checkForUpdates.
   */
  private final static String JRE_DIRECTORY = "jre";
  private final static String JRE_NEW = "jrenew";
  private final static String JRE_DELETE = "jredelete";
  private final static String JRE_ZIP = "jre.zip";
  private final static String PREFIX = "exc";
  private final static String CONFIG = "config.pro";

  /**
   * Set by checkForUpdates; sep_ replaces each '/' when ensureDirectory builds a local path, so it
   * has to be set before any unzip that creates directories.
   */
  private static File dir_ = null;
  private static String sep_ = null;

  private static String ans_ = null;
  private String jrename_ = null;
  /**
   * "Y" when config.pro or user.pro is missing, "N" when both exist; init sets it, so the blank
   * start value only remains before any instance is built.
   */
  private static String firstInstall_ = " ";

  private GEntry fUserID = null;
  private GEntry fPass = null;
  private Frame frame_ = null;
  private static final int cyCell = 18;
  private static final int yDelta = 19;
  /**
   * files2get_ and times2get_ are parallel: applyUpdates pairs the nth file returned by the server
   * with times2get_ entry n when saving its timestamp.
   */
  private GRow files2get_ = null;
  private GRow times2get_ = null;
  private FeProgress progress_ = null;

  GMessage mm;
  private GHost host_ = null;
  protected GRow langPro_ = null;
  protected String langCode_ = null;
  private GRow codeVersion_ = null;
  /**
   * Written by the message 800 thread and read by the logon paths through waitPostDone.
   */
  private int postDone_ = INCOMPLETE;
  private GCheckbox off = null;
  /**
   * Threads returned by postMessage, kept so stopThreads can stop them at shutdown.
   */
  private GVector threads_ = null;
  private String lastuser_ = null;

  protected boolean reghelp_; // true to allow registration
  /**
   * Height taken off the panel and its framing box when the registration and help area is hidden.
   */
  protected static final int ADY = 80;

  private GCombo fTestU = null;
  private static final int TEMPLOYEE = 0;
  private static final int TDATAENTRY = 1;
  private static final int TAPPROVER = 2;
  private static final int TEXCEPTION_PROCESSOR = 3;
  private static final int TPOST_AUDITOR = 4;
  private String[] testroles_ = null;
  private static String sess_ = null;
  protected static String user_ = null;
  private String pass_ = null;

  /**
   * Server times of files that matched locally but had no saved timestamp file; they are written
   * out once no download is needed or when applyUpdates starts.
   */
  private long[] saveTime_ = null;
  private String[] saveName_ = null;
  private int saveCount_ = 0;

  protected static String ulab_ = null;
  private boolean appconn_ = true;
  protected boolean hasLogPanel_ = true;
  private GRow profile_ = null;

  private Font font1 = null;
  private Font font1a = null;
  private Font font2 = null;
  private Color instColor = null;

  /**
   * Indexes into res_, which holds for each request kind its position in the current host batch,
   * or -1 when logonProd did not queue it; res_ is static and is reset at the start of every
   * logonProd.
   */
  private static final int LOG = 0;
  private static final int PREP = 1;
  private static final int PROF = 2;
  private static final int LIST = 3;
  private static final int CODE = 4;
  private static final int CFG = 5;
  private static final int LANG = 6;
  private static final int PRE = 7;
  private static int[] res_ = new int[8];
  private GRow cfgFile_ = null;
  /**
   * The most recently built instance, set first thing in init.
   */
  protected static FeLogon fe = null;
  private static boolean ss_ = false;

  // flag for IBM SSO processing
  protected static boolean ibmss_ = false;
  /**
   * Static, so the last constructor call decides admin mode for all later reads.
   */
  protected static boolean adminOn_ = false;
  protected boolean ibmSA_ = false;

  /**
   * Parallel arrays: entry q of msServers_, msServNames_ and msPorts_ describes one server, and
   * each combo value is "server~port"; msServNames_[0] is preselected, so the arrays need at least
   * one entry whenever the admin combo is built.
   */
  protected static GCombo fMServers = null;
  protected static String[] msServers_;
  protected static String[] msServNames_;
  protected static String[] msPorts_;
  public static String multiSes_ = null;
  /**
   * Company id from the cached session, -1 until message 750 sets it.
   */
  protected int comp_ = -1;
  /**
   * Set while signIn runs, so a second sign-in message arriving meanwhile is ignored.
   */
  private boolean blocksign_ = false;

  private final static int ADJ = 60;

  private String defLang_ = null;

  // Server key bytes used to decrypt the authentication string.
  private final static byte keyBytes[] = "KEY_PLACEHOLDER_CHANGE_ME".getBytes();

  /**
   * Constructor with admin logon option.
   *
   * @param setAdmin true to enable admin logon.
   */
  public FeLogon(boolean setAdmin) {
    super(true);
    // adminOn_ must be set before init, because init reads it to decide whether the missing
    // authentication string means an administrator logon.
    adminOn_ = setAdmin;
    init();
  }

  private void init() {
    // Published before anything else so static callers reach this instance.
    fe = this;
    chkSwizzle();
    if (GUtil.isApplet()) {
      // An applet whose document base has an empty host (a page opened from disk) is treated as
      // having no connection, which routes sign-in to offline logon.
      appconn_ = GUtil.app_.getDocumentBase().getHost().length() > 0;
    }
    GUtil.deleteFile("tables.pro"); // in case no cleanup yet

    // Look for first install. All files had better be there.
    if (GUtil.fileExists(CONFIG) && GUtil.fileExists("user.pro")) {
      firstInstall_ = "N";
      off = new GCheckbox();
    } else {
      firstInstall_ = "Y";
    }
    host_ = G.getHost();
    // The offline page is copied only when the applet can reach its server.
    if (GUtil.isApplet() && appconn_) {
      addThread(postMessage(801)); // copy the offline page
    }
    // SYS@ERSSSO set to Y turns on single sign-on, where the user id comes from user.file; any
    // SYS@REGHELP value except N shows the registration and help area.
    ss_ = G.vars.getText("SYS@ERSSSO").equals("Y");
    reghelp_ = !G.vars.getText("SYS@REGHELP").equals("N");

    // If called from applet, then expect cached session
    if (!GUtil.isApplet()) {
      sess_ = G.vars.getText("SYS@SESSIONID");
    } else {
      sess_ = G.vars.getText("ZSESS");
    }

    // With the single sign-on flag a fixed session marker replaces the cached session, and the log
    // panel is hidden regardless.
    if(ibmss_) {
        sess_ = "NOSSESSION";
    }

    //If no authentication string is provided assume the user is a SA.
    if(adminOn_) {
        // An empty or failed authentication string turns this into an administrator logon: the
        // sign-on flag is cleared, ibmSA_ shows the server combo, and the cached session is read
        // again.
        String id = getAuthID();
        if(id == null || id.equals("")) {
            ibmss_= false;
            sess_ = null;
            ibmSA_ = true;
            
            if (!GUtil.isApplet()) {
                sess_ = G.vars.getText("SYS@SESSIONID");
            } else {
                sess_ = G.vars.getText("ZSESS");
            }
        }
    }
    
    // Since && binds tighter than ||, the panel is hidden for an applet with a non-empty cached
    // session, or whenever the sign-on flag is set; then onStart posts message 750 instead.
    hasLogPanel_ = !(GUtil.isApplet() && sess_.length() != 0 || ibmss_);
    if (hasLogPanel_) {
      // Example: with reghelp_ false the panel is 460 by 273 - 80 = 193.
      setSize(460, 273 - (reghelp_ ? 0 : ADY));
      // Starts the background production logon for the saved user, so a matching interactive
      // sign-in later needs only RT_LOG requests.
      addThread(postMessage(800));
    } else {
      setSize(300, 150);
    }
    }

  /**
   * Invoke this constructor for logging in.
   */
  public FeLogon() {
    super(true);
    init();
  }

  /**
   * Return true when this is a first install running as an applet.
   */
  public static boolean isFirstInstall() {
    // Only "Y" counts, so this is false before init has run and always false outside an applet.
    return GUtil.isApplet() && firstInstall_.equals("Y");
  }

  @Override public void onStart() {
    font1 = G.getFont("TimesRoman", Font.BOLD + Font.ITALIC, 17);
    font1a = G.getFont("TimesRoman", Font.BOLD, 15);
    font2 = G.getFont("Helvetica", Font.BOLD, 12);
    instColor = Color.blue.darker();
    setResize(0);
    G.getFrame(getPanel()).setResizable(false);
    // The user id label defaults to the UID resource text, and a non-empty SYS@ULAB overrides it;
    // launchIt repeats this after languages are reloaded.
    ulab_ = G.gs_q("UID");
    String s = G.vars.getText("SYS@ULAB");
    if (s.length() > 0) {
      ulab_ = s;
    }
    if (hasLogPanel_) {
      createVisuals();
    } else {
      // else wait for callbacks
      GText txt = new GText(G.gs_q(appconn_ ? "CNG" : "WF2"));
      txt.setForeground(instColor);
      txt.setFont(font1);
      add(10, 15, txt);

      GPicture pc = new GPicture("qt4.gif");
      // Centres the picture assuming it is 125 pixels wide.
      add((cx - 125) / 2, 60, pc);

      GButton fBut = new GButton(G.gs_q("CAN"));
      fBut.setMessage(300);
      add((cx - 60) / 2, cy - 45, 60, 25, fBut);
      mm = null;

      // server selection, just like the non SSO login panel
      if(adminOn_ && ibmSA_) {
        int xOffsetT = fBut.left();
        int yOffsetT = fBut.bottom()+ 10 ;

        fMServers = new GCombo();
        fMServers.setLabel("Server:");
        add(xOffsetT, yOffsetT, 150, 18, fMServers);
        fMServers.setVisible(ibmSA_);

        for(int q = 0; q < msServers_.length; q++) {
          fMServers.add(msServNames_[q],  msServers_[q] + "~" + msPorts_[q]);
        }

        fMServers.setText(msServNames_[0]);
      }

      // Message 750 runs the session logon on its own thread so this panel can paint first.
      addThread(postMessage(750)); // logon asynchronously
    }
    // A system date before 1990 posts message 2000, which reports the bad date and shuts down.
    if (WCDate.getYear(G.today()) < 1990) {
      addThread(postMessage(2000));
    }
  }

  private void createVisuals() {
    int xOffset = 170;
    int yOffset = 60;
    int cxBut = 50;

    GText txt = new GText();
    txt.setBackground(G.COLOR_PANEL_BACKGROUND);
    txt.setBorderStyle(G.ETCHOUT);
    // Framing box for the sign-in controls; its height shrinks by ADY with the registration area.
    add(20, 50, cx - 40, 200 - (reghelp_ ? 0 : ADY), txt);

    // configured logo pictures, else the default logo
    String[] aa = G.vars.getArray("SYS@LOGO");
    GText txt4;

    if (aa.length > 0) {
      try {
        for (int i = 0; i < aa.length; i++) {
          // each is <x>^<y>~<name>
          String[] sa = GUtil.getTokens(aa[i], '~');
          String[] sa1 = GUtil.getTokens(sa[0], '^');
          add(GUtil.str2int(sa1[0]), GUtil.str2int(sa1[1]),
              new GPicture(sa[1]));
        }
      } catch (Exception e) {}
    } else {
      // the logo
      int yyy = 19;
      int xxx = 15;
      GText txt2 = new GText();
      txt2.setBackground(Color.green);
      add(xxx, yyy, 20, 20, txt2);
      txt2 = new GText();
      txt2.setBackground(Color.red);
      add(xxx + 5, yyy - 10, 20, 20, txt2);
      GText txt3 = new GText();
      txt3.setBackground(instColor);
      add(xxx - 5 + 20, yyy - 5 + 20 - 6, cx - 55, 1, txt3);
      txt4 = new GText();
      txt4.setBackground(instColor);
      add(txt3.right(), yyy - 5 + 20 - 6, 3, 5, txt4);
      txt2 = new GText();
      txt2.setBackground(instColor);
      add(xxx - 5, yyy - 5, 20, 20, txt2);
      txt4 = new GText(G.vars.getText("SYS@SUB"));
      txt4.setForeground(instColor);
      txt4.setFont(font1);
      add(60, 10, txt4);
    }
    GButton fBut = new GButton(G.gs_q("EXT"));
    fBut.setMessage(300);
    // The exit button sits in the bottom-right corner of the box and posts message 300.
    add(txt.right() - cxBut - 5 - 30,
        txt.bottom() - 18 - 6, cxBut + 30, 18, fBut);

    // sign in text
    int fudge = txt.left() + 5;
    txt4 = new GText(G.gs_q("SGN"));
    txt4.setFont(font1a);
    add(fudge, yOffset - 1, txt4);

    // signin entries
    int xAdj = 50;
    xOffset += xAdj;
    fUserID = new GEntry();
    // Column 0 of local.pro is the last user id, written by initLocalPro.
    GRow gr = GRow.loadFile("local.pro");
    if (gr != null) {
      fUserID.setText(gr.getText(0));
    }
    fUserID.setLabelc(ulab_);
    add(xOffset, yOffset, 150, 18, fUserID);
    yOffset += yDelta;
    fPass = new GEntry();
    fPass.setLabelc(G.gs_q("PWD"));
    fPass.setPassword(true);
    add(xOffset, yOffset, 150, 18, fPass);

    // The group makes sign in the default button of the panel.
    GButtonGroup bg = new GButtonGroup();
    add(bg);

    // signin button
    xOffset -= xAdj;
    yOffset += 5 * 2;
    yOffset += yDelta;
    cxBut = 200;
    fBut = new GButton(G.gs_q("SGX"));
    // Message 100 runs signIn, guarded by blocksign_.
    fBut.setMessage(100);
    add(xOffset, yOffset, cxBut, 20, fBut);
    bg.add(fBut);
    bg.setDefault(fBut);

    // web server selection for admin logon
    if(adminOn_ && ibmSA_) {
      int xOffsetT = xOffset;
      // The server combo goes one row below the sign-in button.
      int yOffsetT = yOffset + 5*2 + yDelta ;

      fMServers = new GCombo();
      fMServers.setLabel("Web Server:");
      add(xOffsetT, yOffsetT, 150, 18, fMServers);
      fMServers.setVisible(ibmSA_);
      for(int q = 0; q < msServers_.length; q++) {
        fMServers.add(msServNames_[q],  msServers_[q] + "~" + msPorts_[q]);
      }
      fMServers.setText(msServNames_[0]);
    }

    // New-user registration (message 200) and help (message 700) appear only when reghelp_ is
    // true.
    if (reghelp_) {
      yOffset += yDelta;

      // first install text and butt
      yOffset += yDelta;
      yOffset += yDelta;
        txt4 = new GText(G.gs_q("NUR"));
      txt4.setFont(font1a);
      add(fudge, yOffset - 3 + 2, txt4);
        fBut = new GButton(G.gs_q("NRG"));
      fBut.setMessage(200);
      add(xOffset, yOffset, cxBut, 20, fBut);

      // help text
        yOffset += yDelta;
        yOffset += yDelta;
        xOffset = 170;
        txt4 = new GText(G.gs_q("TSG"));
      txt4.setFont(font1a);
      add(fudge, yOffset + 1, txt4);
        // The 700 inside the tag matches the help case of onChange.
        GText txt1 = new GText("<L>700/" + G.gs_q("HIH") + "</L>");
      txt1.setForeground(instColor);
      txt1.setFont(font2);
      // The link starts 5 pixels after the TSG text, or at x 170 when that text is shorter.
      add(Math.max(xOffset, 5 + txt4.right()), yOffset + 2, txt1);

      // checkbox
      if (off != null) {
        off.setMessage(500);
        add(txt.left(), txt.bottom(), off);
        off.setLabel(G.gs_q("WOF"));
      }
    }

    if (fUserID != null) {
      fUserID.setProtectPanel(false);
      fPass.setProtectPanel(false);
      fUserID.setEnabled(true);
      fPass.setEnabled(true);
      // Focus goes to the password when the user id was prefilled from local.pro.
      setCursor(fUserID.isBlank() ? fUserID : fPass);
    }
    if (off != null) {
      off.setProtectPanel(false);
      off.setEnabled(true);
    }
  }

  @Override public boolean onClose(Object arg) {
    // Returning true lets the close proceed after threads are stopped and G is shut down.
    shutdown();
    return true;
  }

  private void shutdown() {
    shutdown(null);
  }

  private void shutdown(String text) {
    // The optional text goes to standard output before threads stop.
    if (text != null) {
      System.out.println(text);
    }
    // Threads stop before G.shutdown, so background logons cannot keep using the host afterwards.
    stopThreads();
    G.shutdown();
  }

  /**
   * In application mode this returns a fixed string; in an applet it reads the wauthentication
   * parameter, and any exception gives "".
   */
  public String getAuthID() {
     try {
         if(!GUtil.isApplet())
           return "AUTH_TOKEN_PLACEHOLDER";
         else
           return GUtil.app_.getParameter("wauthentication");
     }
     catch(Exception e) {
        return "";
     }
  }

  private void mmclose() {
    if (mm != null) {
      mm.close();
    }
  }

  private boolean errorEx(GXItem it, String msg) {
    // Each Ex variant closes the progress message first, so the error box is not hidden behind it.
    mmclose();
    return error(it, msg);
  }

  private void errorBoxEx(String title, String text) {
    mmclose();
    errorBox(title, text);
  }

  private void errorBoxEx(String text) {
    mmclose();
    errorBox(text);
  }

  /**
   * Validates both entries, then picks offline logon or an online logon that continues through
   * message 101.
   */
  private boolean signIn() {
    if (fUserID.isBlank()) {
      // Example: with ulab_ "User ID" the message ends in "user id".
      errorEx(fUserID, G.gs_q("PEN") + ulab_.toLowerCase());
      return false;
    }
    if (fPass.isBlank()) {
      errorEx(fPass, G.gs_q("PEP"));
      return false;
    }
    // The offline checkbox reports "X" when ticked.
    if (off != null && off.getText().equals("X")) { // offline
        logonOffline();
    } else if (GUtil.isApplet() && !appconn_) { // connection refused
        logonOffline();
    } else {
      mm = new GMessage(G.gs_q("OMP"), GMessage.PROGRESS);
        // The progress message is shown and message 101 is posted, which onChange handles by
        // breaking out to the shared logon code after the switch.
        apop(mm, G.gs_q("PRQ"), 101);
    }
    return true;
  }

  @Override public boolean onChange(int msg, Object arg1, Object arg2, Object arg3) {
    int rc;
    switch (msg) {
      case 100: // sign in
      // A sign-in already running swallows repeated clicks or Enter presses.
      if (blocksign_) {
        return true;
      }
      blocksign_ = true;
      signIn();
      blocksign_ = false;
      return true;
      // 101 and a connected 750 break out of the switch into the common logon below.
      case 101: // logon below
        break;
      case 200: // registration
          // Registration first shows progress, then continues at message 201.
          mm = new GMessage(G.gs_q("OMP"), GMessage.PROGRESS);
          apop(mm, G.gs_q("PRQ"), 201);
          return true;
      case 201: // post registration
        // Registration needs the background logon settled; EXIT means the server could not be
        // reached within the wait.
        waitPostDone();
        if (postDone_ == EXIT) {
          mmclose();
          errorBox(G.gs_q("NCU"));
          shutdown();
        }
        try {
          // reset registration parameters
          G.vars.loadRegIni(null);
        } catch (Exception e) {
          mmclose();
          errorBox(e.getMessage());
          shutdown();
        }
        profile_ = null;

        // Under single sign-on the user id comes from user.file in application mode; when that
        // fails and SYS@REGFILL starts with Y, registration stops.
        if (ss_) {
          if (!GUtil.isApplet()) {
            try {
              BufferedReader br = new BufferedReader(new FileReader("user.file")) ;
              user_ = br.readLine() ;
              br.close() ;
            } catch (Exception e) {
              e.printStackTrace();
              if (G.vars.getText("SYS@REGFILL").startsWith("Y")) {
                mmclose();
                errorBox(e.toString());
                shutdown();
                return true;
              }
            }
          }
          // The server proffill call receives the user id in columns 0 and 1 and returns the
          // profile plus config, profiles and language results, which launchItReg applies before
          // the profile panel opens.
          if (G.vars.getText("SYS@REGFILL").startsWith("Y")) {
            int fporc = 0;
            host_ = G.getHost();
            GRow gra = new GRow();
            gra.setText(0,user_.trim());
            gra.setText(1,user_.trim());
            fporc = host_.exec("proffill", gra);
            if (fporc != 0) {
              errorBox(host_.getText());
              shutdown("Contact your support personnel.");
              return true;
            }
            profile_ = (GRow) host_.getResult();
            try {
              GRow cfg = (GRow) host_.getResult("config");
              GRow cfgp = (GRow) host_.getResult("profiles");
              String cfgl = (String) host_.getResult("lang");

              launchItReg(cfg, cfgp, cfgl, profile_);
            } catch (Exception e) {
              errorBox(e.getMessage());
              return true;
            }
          }
        } else {

            // Without single sign-on, getcompcty feeds the FeReg panel; cancelling it stops
            // registration, OK takes its profile.
            if (G.vars.getText("SYS@REGFILL").startsWith("Y")) {

            rc = host_.exec("getcompcty", new GRow());
            mmclose();
            if (rc != 0) {
              errorBox(host_.getText());
              return true;
            }

            FeReg fe = (FeReg) G.createObject("exc.fe.FeReg");
            fe.setData((GRow) host_.getResult());
            pop(fe, "", -1);
            if (!getClose().equals(GPanel.OK)) {
              return true;
            }

            profile_ = fe.getProfile();
          }
        }
        mmclose();

        // Cached FeProfile objects and those named in SYS@PROFILE are cleared so a fresh profile
        // panel is built for registration mode.
        G.clearObjects("exc.fe.FeProfile");
        String[] sa = G.vars.getArray("SYS@PROFILE");
        for(int i=0; i < sa.length; i++) {
          G.clearObjects(sa[i]);
        }
        FeProfile p = (FeProfile) G.createObject("exc.fe.FeProfile");
        if (profile_ != null) {
          p.setData(profile_);
        }
        FeProfile.setMode(FeProfile.REG);
        pop(p, G.gs_q("NRG"), -1);
        // A close result of SHUT means the registration panel requested shutdown.
        if (getClose().equals("SHUT")) {
          shutdown(); // regpanel doing it
        }
        return true;

      case 300: // exit
        shutdown();
        return true;

      case 700: // help
          pop(G.createObject("exc.fe.FeHelp"), G.gs_q("SIP"), -1, left() + 50, top() + 60);
          return true;

      case 750: // log on with existing session
        // With a connection the cached session is validated through getsess, skipped under the
        // sign-on flag; the result gives the user id in column 0 and company id in column 1, and
        // the password stays empty.
        if (appconn_) {
          GRow gr;
          rc = 0;
          if (!ibmss_) {
            // Short pause before contacting the host from this thread.
            GUtil.sleep(400);
            gr = new GRow();
            gr.setText(0, sess_);
            host_.setClientSession(sess_);
            rc = host_.exec("getsess", gr);
          }
          if (rc != 0) {
            errorBoxEx(G.gs_q("LFD"),host_.getText());
            shutdown();
            return true;
          }
          if (!ibmss_) {
            gr = (GRow) host_.getResult();
            user_ = gr.getText(0);
            pass_ = "";
            comp_ = (int) gr.getNumber(1);
            host_.setUserid(user_);
            host_.setCompanyId(comp_);
          }
          break;
        } else {
          // Without a connection the cached session cannot be checked, so after a pause logon
          // falls back to offline.
          GUtil.sleep(2000); // in case working
          mmclose();
          logonOffline();
          return true;
        }
          case 800: // thread to logon to production in background while user logs in
          // INCOMPLETE is set first so waitPostDone blocks until this thread settles the state.
          postDone_ = INCOMPLETE;
          lastuser_ = null;
          GRow prof = GRow.loadFile("user.pro");
          if (prof == null) {
            postDone_ = RERUN;
          } else {
            // The saved employee id decides who the background RT_PROCESS logon runs for;
            // lastuser_ records it only on success.
            String user = prof.getText(FeProfile.EMPID);
            if (user.length() == 0) {
              postDone_ = RERUN;
            } else {
              try {
                  if (0 != logonProd(user, null, RT_PROCESS)) {
                  postDone_ = RERUN;
                } else {
                  postDone_ = COMPLETE;
                  lastuser_ = user;
                }
              } catch (Exception e) {
                postDone_ = RERUN;
              }
            }
          }
          return true;

          // Browser-specific privileges are requested first; if that throws, the copy is skipped
          // silently.
          case 801: // assert file and net io, then copy the offline page
              try {
                  if (GUtil.ie) {
                      PolicyEngine.assertPermission(PermissionID.FILEIO);
                      PolicyEngine.assertPermission(PermissionID.NETIO);
                  } else if (GUtil.ns) {
                      PrivilegeManager.enablePrivilege("UniversalFileAccess");
                      PrivilegeManager.enablePrivilege("UniversalConnect");
                  }
              } catch (Throwable e) {
                  return true;
              }
              byte[] data = null;
              try {
                  String s = G.vars.getText("SYS@OFFLINEPAGE");
                  if (s.length() == 0) {
                    s = "exc.html";
                  }
                  // The page is read from the applet's base URL and written line by line into the
                  // install directory or the home directory; IO errors leave it uncopied.
                  BufferedReader code = new BufferedReader( new InputStreamReader( new URL(GUtil.url_, s).openStream() ) );
                BufferedWriter out;
                if(GUtil.ersInstaller()) {
                  out = new BufferedWriter(new FileWriter(GUtil.installdir_ + s) );
                } else {
                  out = new BufferedWriter(new FileWriter(GUtil.homedir_ + s) );
                }
                  String line = null;
                  while ((line = code.readLine()) != null) {
                      out.write(line);
                      out.newLine();
                  }
                code.close();
                out.flush();
                out.close();
                } catch (IOException except) {
                }

              return true;
          // Posted by the update progress panel; the download runs on its own thread through
          // message 901.
          case 900: //Get files and apply
                  addThread(postMessage(901));
                  return (true);
          case 901:
                  try    {
                  // A return of 1 closes without a message, 0 shows the update info box; either
                  // way onClose shuts down.
                  if(1 == applyUpdates()) {
                    progress_.close();
                      onClose("");
                  } else {
                          infoBox(G.gs_q("USU"), G.gs_q("PRA"));
                      progress_.close();
                      onClose("");
                  }
                      return (true);
              }
                  catch (Exception e) {
                      errorBox(e.getMessage());
                      onClose("");
                      return (true);
                  }
          case 2000:
                    // Reached when the system date is before 1990.
                    errorBox(G.gs_q("SDI"));
                    shutdown();
                    return (true);
          default:
                    return true;
    }
    rc = 0;
    try {

      // Single sign-on in application mode takes the user from user.file and an empty password;
      // otherwise, without a cached session, the typed entries are used.
      if (ss_ && !GUtil.isApplet())
      {
          try {
              BufferedReader br = new BufferedReader(new FileReader("user.file")) ;
              user_ = br.readLine() ;
              pass_ = ""; //reset the password
              br.close() ;
          } catch (Exception e) {
              e.printStackTrace();
          }
      } else if(sess_.length() == 0) {
          user_ = fUserID.getText();
          // The password is lowercased, so "Secret1" is sent as "secret1".
          pass_ = fPass.getText().toLowerCase();
      }

      // pull apart the authentication string if it exists
      if(ibmss_)
      {
          String timestamp = new String();
          // The string is Base64-decoded, decrypted in place with keyBytes, and expected as
          // "<timestamp>_<user>=<password>"; a decryption exception leaves the raw string.
          String authentication = getAuthID();

          try
          {
              WCCL tcl = new WCCL();
              tcl.init( false, keyBytes );

              // Base64 decode the String into a byte[] then decrypt the
              // entire byte[] in place
              byte[] decBytes = WCBase64.decode ( authentication.getBytes()) ;
              tcl.crypt( decBytes, 0, decBytes.length, decBytes, 0 );
              authentication = new String(decBytes) ;
          }
          catch( Exception be )
          {
              be.printStackTrace();
          }

          // split apart and set the userid and password to authenticate with
          int index = authentication.indexOf('_'); // find index of separating underscore (_)
          timestamp = authentication.substring(0, index);

          // Example: "123_bob=pw" gives user "bob" and password "pw"; a string without '_' or '='
          // throws into the outer catch.
          user_ = authentication.substring(index+1, authentication.indexOf('=')) ;
          pass_ = authentication.substring(authentication.indexOf('=')+1) ;
        }

    // Only the non-admin path logs on here; in admin mode the credentials stay in user_ and pass_.
    if (!adminOn_) {
      // logon
      waitPostDone();
      if (postDone_ == EXIT) {
        // EXIT is mapped to rc 2, the same code as a failed connection, so offline logon is
        // offered.
        rc = 2;
      } else {
        int w = RT_ALL;
        // If the background run finished for this same user, compared case-insensitively, only the
        // RT_LOG requests are sent; example: background for "SMITH" and typed "smith" gives
        // RT_LOG.
        if (postDone_ == COMPLETE && user_.equalsIgnoreCase(lastuser_)) {
          w = RT_LOG;
        }
          rc = logonProd(user_, pass_, w);
      }
      if (rc != 0) {
        mmclose();
        // rc 4 comes from logonProd when role selection is cancelled.
        if (rc == 4) { // user rejected
          shutdown();
          return true;
        }
        // 1115 restarts registration under single sign-on; 1123 offers a password change through
        // FePref4 before shutting down either way.
        if (ss_ && rc == 1115) { // re registration when SS
          onChange(200);
          return true;
        }
        if (rc == 1123) { // password expired
          yesNoBox(G.gs_q("PEX"), G.gs_q("DCN"), -1);
          if(getClose().equals(GPanel.YES))
           pop(G.createObject("exc.fe.FePref4"),G.gs_q("CHP"),-1);
          shutdown();
          return true;
        }
        //Try offline when can't connect to server
        boolean offline_ = (rc == 2 ? true : false );
        // rc 2 asks whether to work offline; yes runs logonOffline, no shuts down.
        if (offline_) {
          // connection failed
          yesNoBox(G.gs_q("NCU"), G.gs_q("DWO"), -1);
          if (getClose().equals(GPanel.YES)) {
            logonOffline();
            return true;
          }
          shutdown();
          return true;
        } else {
          errorBox(G.gs_q("SIE"), host_.getText());
          if (hasLogPanel_) {
            // On other errors with a panel, focus returns to the password field for 1114,
            // otherwise to the user id.
            setCursor(rc == 1114 ? fPass : fUserID);
            return true;
          } else {
            shutdown();
          }
        }
      }
      return true;
      }
    } catch (Exception e) {
      // The first character of an exception message is a flag; an empty or null message becomes
      // "N" plus the exception so it is shown without closing.
      mmclose();
      String s = e.getMessage();
      if (s == null || s.length() == 0) {
        s = "N" + e;
      }
      // Y<message> forces shutdown
      String err = (s.length() > 1 ? s.substring(1) : null);
      if (err != null) {
        errorBox(err);
      }
      if (s.charAt(0) == 'Y') {
        onClose("");
      }
    }
    return true;
  }

  private int logonProd(String user, String pass, int runtype) throws Exception {
    // Every slot starts at -1 so results of requests not queued in this run are never read by
    // index.
    for (int i = 0; i < res_.length; i++) {
      res_[i] = -1;
    }
    int index = 0;
    // Requests queue in order and index++ records each position; for RT_ALL with a language code
    // the positions are LOG 0, PROF 1, LIST 2, PRE 3, PREP 4, CODE 5, CFG 6, LANG 7, while
    // RT_PROCESS starts PREP at 0.
    host_.startBatch();
    if (runtype != RT_PROCESS) {
      // A space splits "<logon id> <target>": example "admin smith" logs on as admin for smith,
      // and the later requests use "smith".
      int i = user.indexOf(' ');
      if (i != -1) {
        String nuser = user.substring(0, i);
        user = user.substring(i + 1).trim();
        host_.logonAs(nuser, pass, user);
        res_[LOG] = index++;
      } else {
        host_.logon(user, pass);
        res_[LOG] = index++;
      }
      host_.getProfile(user);
      res_[PROF] = index++;
      host_.getWorkList(user);
      res_[LIST] = index++;
      host_.getPrefill(user);
      res_[PRE] = index++;
    }
    if (runtype != RT_LOG) {
      // The host user id is set before the process requests, which carry no logon of their own in
      // RT_PROCESS runs.
      host_.setUserid(user);
      host_.getPrep("XXX");
      res_[PREP] = index++;
      host_.getCodeVersion();
      res_[CODE] = index++;
      GRow cCfgFile = null;
      cfgFile_ = null;
      // config.pro row 0 holds the cached config; a reduced copy of its rows, built in reverse
      // order, goes to getConfig, and cfgFile_ keeps the full row for addCache after the batch.
      GRow r = GRow.loadFile(CONFIG);
      if (r != null) {
        GRow gra = cfgFile_ = r.getRow(0);
        cCfgFile = new GRow();
        for (int i = gra.count() - 1; i >= 0; i--) {
          GRow grb = new GRow();
          grb.load(gra.getRow(i), 0, 3);
          cCfgFile.addRow(grb);
        }
      }
      host_.getConfig(user, null, cCfgFile, null);
      res_[CFG] = index++;

      // This also sets langCode_; the table list is queued only when a language form row was
      // found.
      GRow indx = checkLangTablesForUpdates();
      if (langCode_ != null) {
        host_.getTableList(langCode_, indx);
        res_[LANG] = index++;
      }
    }
    int rc = host_.invokeBatch();
    if (rc == 0) {
      int rr = 0;
      // Updates are checked only in application mode and only when logging a user on, never in the
      // background RT_PROCESS run.
      if (!GUtil.isApplet() && runtype != RT_PROCESS) {
        try {
          if (G.vars.getText("SYS@UPDATES").equals("Y")) {
            // With RT_LOG, res_[CODE] is -1, so this relies on codeVersion_ set by the background
            // run; RT_LOG is chosen only when that run completed.
            if (codeVersion_ == null) {
              codeVersion_ = (GRow) host_.getResult(res_[CODE]);
            }
            // checkForUpdates returns 0 for nothing to fetch, 2 to abort and 3 when the download
            // was started; an exception is wrapped with Y to force closing.
            rr = checkForUpdates(codeVersion_, mm);
          }
        } catch (Exception e) {
          String s = e.getMessage();
          if (s == null) {
            s = "checkForUpdates failed.";
          }
          throw new Exception("Y" + s);
        }
        if (rr == 2) {
          throw new Exception("Y");
        }
      }
      // With 3 the launch is skipped and rc 0 returned, leaving the update progress panel in
      // control.
      if (rr == 0) {
        GRow prof = null;
        if (runtype != RT_PROCESS) {
          // A role selection of 0 means cancelled and becomes rc 4; the logonas result sets the
          // rights, defaulting to "U".
          WCRole rl = (WCRole) host_.getResult(res_[LOG]);
          int ur = getUserRole(rl);
          if (ur == 0) {
            return 4;
          }
          GUtil.setUWho(ur);
          String s = (String) host_.getResult(res_[LOG], "logonas");
          G.setRights(s != null ? s : "U");
        }
        GRow cfg = null;
          GRow cfgp = null;
          String cfgl = null;
        if (runtype != RT_PROCESS) {
          // The fresh profile is saved to user.pro and prefill data to prefill.pro, both needed by
          // later offline logons.
          prof = (GRow) host_.getResult(res_[PROF]);
          prof.saveFile("user.pro", true);
          G.data.setRow("USER", prof).setRowType(true, false, false);
          GRow gr = (GRow) host_.getResult(res_[LIST]);
          G.data.setRow("WORKLIST", gr).setRowType(true, false, false);
          gr = (GRow) host_.getResult(res_[PRE]);
          GRow gra = new GRow();
          // Prefill data is stored under the employee id, matching what logonOffline reloads.
          gra.setRow(prof.getText(FeProfile.EMPID),gr);
          G.vars.setVar("SYS@PREFILL", gra);
          gra.saveFile("prefill.pro");
        }
        if (runtype != RT_LOG) {
          codeVersion_ = (GRow) host_.getResult(res_[CODE]);
          GRow gr = (GRow) host_.getResult(res_[PREP]);
          G.data.setRow("PREP", gr).setRowType(true, false, false);
          cfg = (GRow) host_.getResult(res_[CFG]);
              cfgp = (GRow) host_.getResult(res_[CFG], "profiles");
              cfgl = (String) host_.getResult(res_[CFG], "lang");
          // defLang_ survives into later RT_LOG runs, which pass it to launchIt without fetching
          // config again.
          defLang_ = cfgl;
          if (langCode_ != null) {
            GRow res = (GRow) host_.getResult(res_[LANG]);
            updateLangTables(res);
          }
        }
          try {
              // The cached config file is registered with the new profiles only when config.pro
              // existed and process data was fetched.
              if (runtype != RT_LOG && cfgFile_ != null) {
                      G.vars.addCache(cfgFile_, cfgp);
            }

            // launch
            launchIt(true, cfg, cfgp, defLang_, prof, runtype, user);
          } catch (Exception e) {
          // Launch errors get the Y flag so the caller closes after showing them.
          throw new Exception("Y" + e.getMessage());
        }
        }
      } else {
      // A failed batch clears the host credentials so nothing later reuses them.
      host_.setUserid("");
      host_.setPassword("");
      }
    return rc;
  }

  /**
   * @return the selected role flags, 0 when the role selection is cancelled.
   */
  private int getUserRole(WCRole rl) {
    // A null role yields 1, the same value offline logon passes to setUWho.
    int w = RT_LOG;
    if (rl != null) {
      GVector v = new GVector(5);
      w = rl.getAuth();
      // Each extra authority bit adds a choice (0x10 D, 0x20 X, 0x40 U, 4 P, 0x4000 S); example:
      // auth 0x30 lists E, D and X.
      if ((w & 0x10) > 0) {
          v.addElement("D^" + G.gs_("BAS12"));
      }
      if ((w & 0x20) > 0) {
          v.addElement("X^" + G.gs_("BAS13"));
      }
      if ((w & 0x40) > 0) {
          v.addElement("U^" + G.gs_("BAS14"));
      }
      if ((w & 4) > 0) {
          v.addElement("P^" + G.gs_("BAS26"));
      }
      if ((w & 0x4000) > 0) {
          v.addElement("S^" + G.gs_("BAS27"));
      }
      if (v.size() > 0) {
          // E is always offered first, and the selection panel opens only when at least one extra
          // choice exists; otherwise the raw auth value is returned.
          v.insertElementAt("E^" + G.gs_("BAS11"), 0);
          FeSelectRole sr = (FeSelectRole) G.createObject("exc.fe.FeSelectRole");
          sr.setData(v.toStringArray());
          pop(sr, "", -1);
          if (getClose().equals(GPanel.OK)) {
            w = sr.getData();
          } else {
            w = 0;
          }
        }
      }
    return w;
  }

  private void logonDemo(String user, String pass) throws Exception {
  }

  /**
   * Offline logon needs the saved profile; exceptions carry the Y or N flag handled at the bottom.
   */
  private void logonOffline() {
    try {
      GRow prof = GRow.loadFile("user.pro");
      if (prof == null) {
        throw new Exception("Y" + G.gs_q("CYT"));
      }
      String user = prof.getText(FeProfile.EMPID);
      // The typed user id must equal the saved employee id ignoring case; the N flag shows the
      // mismatch but keeps the panel open.
      if (fUserID != null && !fUserID.getText().equalsIgnoreCase(user)) {
          throw new Exception("N" + G.gss("UDM", fUserID.getText()));
      }
      G.data.setRow("USER", prof).setRowType(true, false, false);
      G.data.setRow("PROFILE", (GRow) prof.copy()).setRowType(true, false, false);
      // A missing prefill.pro becomes an empty row through ensure.
      G.vars.setVar("SYS@PREFILL", ensure(GRow.loadFile("prefill.pro")));
      GUtil.setOnline(false);

      GUtil.setUWho(1);
      try {
          GRow r = GRow.loadFile(CONFIG);
        G.data.delete("WORKLIST");
          // config.pro row 0 is the config, row 1 the profiles and text 2 the language.
          launchIt(false, r.getRow(0), r.getRow(1), r.getText(2), prof, RT_ALL, user);
      } catch (Exception e) {
          errorBoxEx("Y" + e.getMessage());
      }
    } catch (Exception e) {
      String s = e.getMessage();
      // Y<message> forces shutdown
      String err = (s.length() > 1 ? s.substring(1) : null);
      if (err != null) {
        errorBoxEx(err);
      }
      if (s.charAt(0) == 'Y') {
        onClose("");
      }
    }
  }

  protected void launchItReg(GRow cfg, GRow cfgp, String cfgl,
                             GRow profile) throws Exception {
        // Registration uses the profile's employee id as the user.
        launchIt(true, cfg, cfgp, cfgl, profile, RT_REG, profile.getText(FeProfile.EMPID));
  }

  protected void launchIt(boolean online, GRow cfg, GRow cfgp, String cfgl,
                          GRow profile, int runtype, String user) throws Exception {
    if (profile != null) {
      profile_ = profile;
    }
    // Except for RT_LOG, all variables are cleared and rebuilt from the config, registration
    // settings, languages and server settings, in that order.
    if (runtype != RT_LOG) {
      G.vars.clearVars();
      G.vars.addCache(cfg, null);
      if (runtype != RT_REG) {
          G.vars.loadRegIni(cfgl, cfgp.getArray(0));
      }
      GUtil.loadLanguages();

      G.vars.loadServer(cfgp, CONFIG, cfgl);
    }
    if (runtype != RT_PROCESS) {
        // The profile is saved back to the server only when online and not registering.
        boolean rc = langCheck(profile, online && runtype != RT_REG);
      if (runtype == RT_REG) {
        // Registration loads its settings after the language check, then refreshes the user id
        // label for the new language.
        G.vars.loadRegIni(cfgl, cfgp.getArray(0));
        ulab_ = G.gs_q("UID");
        String s = G.vars.getText("SYS@ULAB");
        if (s.length() > 0) {
          ulab_ = s;
        }
      }
        // The user is reloaded when langCheck switched language or the config language differs
        // from the current one.
        if (runtype != RT_REG && (rc || !cfgl.equalsIgnoreCase(GUtil.lang.getID()))) {
              G.vars.reloadUser(profile, user);
      }
      G.exr.load();
      G.loadLists(profile);
      G.exr.setPCur();

      // reload the currency from PCUR
      String s = G.vars.getText("PCUR");
      // The currency from PCUR is applied and written into the profile.
      G.vars.setCurrency(s);
      profile.setText(FeProfile.PCUR,s);

      FeControl.setAllForms(G.vars.getArray("FORM"));
      processRegIni();
      FeProfile.setInstances(profile);
      FeProfile.setRegionals();

      initLocalPro(user);
    }
    // Only a full logon shows the logon message, opens the list window and closes this panel.
    if (runtype != RT_PROCESS && runtype != RT_REG) {
      doLogonMsg();
      G.setProtect(false);
      int flags = (int) profile_.getNumber(FeProfile.USRFLAGS);
      // Bit 1 of the user flags turns on list registration mode.
      if ((flags & 1) > 0) {
        FeList.setReg(true);
      }
      G.clearObjects("exc.fe.FeList");
        Frame f = open("exc.fe.FeList");
      mmclose();
      // Spins until the list frame is visible, so this panel closes only after the list window is
      // up.
      while (!f.isVisible()) {}
      ulab_ = G.gs_q("UID");
      String s = G.vars.getText("SYS@ULAB");
      if (s.length() > 0) {
        ulab_ = s;
      }
      close();
    }
  }

  private void doLogonMsg() {
        // The logon message is shown at most once per day: local.pro column 2 holds the date it
        // was last shown.
        String s = G.vars.getText("D:LOGONMSG");
        if (s.length() == 0) return;

        GRow local = GRow.loadFile("local.pro");
        double logdate = local.getDate(2);
        WCDate dd = new WCDate();

        if (dd.getDate() == logdate) {
            return;
        }
        // The text is wrapped at 80 columns before display.
        s = host_.wordWrap(0, s, 80);
        mmclose();
        infoBox(G.gs_q("LMG") + " " + dd.getMDY() + " " + dd.format(10, ':'), s );
        local.setDate(2, dd.getDate());
        local.saveFile("local.pro", true);
    }

  private void initLocalPro(String id) {
    GRow local = GRow.loadFile("local.pro");
    // local.pro is reset when another user logs on, which also drops the saved message date;
    // example: saved "SMITH", new user "jones" gives a row holding only "jones".
    if (local == null || !local.getText(0).equalsIgnoreCase(id)) {
      local = new GRow();
      local.setText(0, id);
      local.saveFile("local.pro", true);
        }
    }

  /**
   * Returns true when the profile asked for a language other than the current one; throws with the
   * error text when fetching or saving failed.
   */
  private boolean langCheck(GRow profile, boolean sprof) throws Exception {
    boolean rc = false;
    String err = null;
    boolean save = false;
    String langG = G.getLanguage();
    String lang = profile.getText(FeProfile.LANG);
    // An empty profile language falls back to the LANG variable and marks the profile for saving.
    if (lang.length() == 0) {
      lang = G.vars.getText("LANG");
      profile.setText(FeProfile.LANG, lang);
      save = true;
    }
    if (lang.length() != 0 && GUtil.getLangInf(lang) != null) {
      if (!lang.equalsIgnoreCase(langG)) {
        rc = true;
        // A non-null result from fetchLang is treated as failure: the profile falls back to the
        // current language and LNA is reported.
        String s = G.fetchLang(lang);
        if (s != null) {
            err = G.gss_("LNA", lang);
            lang = langG;
            profile.setText(FeProfile.LANG, lang);
            save = true;
        } else {
          G.langReset();
        }
      }
    } else {
      // An unknown language is replaced by the current one.
      lang = langG;
        profile.setText(FeProfile.LANG, lang);
        save = true;
    }
    // A failed profile save replaces any earlier error with ESP text plus the host message.
    if (save && sprof && 0 != host_.saveProfile(profile.getText(FeProfile.EMPID), profile)) {
        err = G.gs_("ESP") + '|' + host_.getText();
    }
    if (err != null) {
      throw new Exception(err);
    }
    return rc;
  }

  private GRow ensure(GRow gr) {
    // Turns a missing row into an empty one so callers can store it without null checks.
    if (gr == null) {
      gr = new GRow();
    }
    return gr;
  }

  @Override public boolean getResizable() {
    return false;
  }
  @Override public MenuBar getMenuBar(GXFrame frame){
   // Sets the frame icon and title and returns no menu bar.
   frame.setIconImage(G.getImage("minical7.gif"));
   frame.setTitle(G.vars.getText("SYS@TITLE"));
   frame_ = frame;
   return null;
    }

  private int checkForUpdates(GRow wctimes, GMessage mm) throws Exception
    {
        // Works in the current directory; candidates are names starting with exc or with the
        // platform runtime prefix.
        dir_ = new File (System.getProperty("user.dir"));
        sep_ = System.getProperty ("file.separator");

        int counta = wctimes.count ();
        GRow update = new GRow ();
        GRow gr = null;
        double time = 0;
        StringBuffer sb = new StringBuffer (100);

        String [] files = dir_.list ();
        boolean fZip = false;
        boolean fJre = false;

        File f = new File (JRE_DELETE);

      if(G.getOS() == G.OS_MAC) {
            jrename_ = "jre_mac";
      } else {
            jrename_ = "jre_win";
            }

      // A leftover jredelete directory is emptied, ignoring failures, then removed.
      if(f.exists()) {
        deleteDirectory (f, false);
        f.delete ();
            }

        for (int i = 0; i < files.length; i++)
        {
            sb.setLength(0);
            // Every local runtime file is recorded under jrename_.zip, so any of them matches the
            // server's runtime zip entry; each row holds name, modification time and length.
            fZip = files[i].startsWith(PREFIX);
            fJre = files[i].startsWith(jrename_);
            if (fZip || fJre) {
                gr = new GRow ();

                if(fJre) {
                    sb.append (jrename_);
                    sb.append (".zip");
                }
                else {
                    sb.append (files[i]);
                         }
                gr.setText (0, sb.toString ());

                File ff = new File (files[i]);
                gr.setNumber (1, ff.lastModified ());
                gr.setNumber (2, ff.length ());

                update.add (gr);
                }
            }

        int countb = update.count ();
        GRow files2get = new GRow ();
        times2get_ = new GRow ();
        int files2getcount = 0;
        int bytecount = 0;
        boolean fFound = false;
        long ll = 0;
        long old = 0;

        saveTime_ = new long[counta];
        saveName_ = new String[counta];
        saveCount_ = 0;
        boolean [] bb = new boolean[1];

        for (int i = 0; i < counta; i++)
        {
            fFound = false;
            gr = wctimes.getRow (i);
            String sa = gr.getText (0);

            // skip JRE files for other platforms
            if (sa.startsWith("jre_") && (!sa.startsWith(jrename_))) {
                continue;
                }
        for (int j = 0; j < countb; j++)
        {
            GRow grb = update.getRow (j);

            if (sa.equalsIgnoreCase (grb.getText (0)))
            {// The files match
          old = (long) grb.getNumber(1);
          // The saved time in "_<name>" wins over the file's own modification time; bb[0] reports
          // whether that file was read.
          ll = loadFileTime(sa, old, bb);
          if (!bb[0]) {
            saveName_[saveCount_] = sa;
                        saveTime_[saveCount_] = (long) gr.getNumber(1);
            saveCount_++;
                    }
          boolean upd = false;
          // With a saved time, a newer server time triggers the download; example: saved 1000,
          // server 2000 gives an update.
          if (bb[0]) {
            upd = ll < (long) gr.getNumber(1);
                    } else {
            // Without a saved time, only a non-zero server size in column 3 that differs from the
            // local length triggers a download.
            double a = gr.getNumber(3);
            if (a != 0 && a != grb.getNumber(2)) {
              upd = true;
            }
          }
          if (upd) {
                        files2get.setText (files2getcount, sa);
                        times2get_.setNumber (files2getcount, gr.getNumber (1));
                        files2getcount++;
                        bytecount += gr.getNumber (2);
                    }
                    fFound = true;
                    break;
                }
            }
            if (!fFound) // The file was not found
            {
                // A runtime file missing locally is skipped when the jre directory is at least as
                // new as the server time.
                if (sa.startsWith ("jre"))
                {
                    File ff1 = new File (JRE_DIRECTORY);
                    if (ff1.lastModified () >= gr.getNumber (1))
                        continue;
                }

                files2get.setText (files2getcount, sa);
                times2get_.setNumber (files2getcount, gr.getNumber (1));

                bytecount += gr.getNumber (2); // Add the download file size to the bytecount

                files2getcount++;
            }
        }
        files2get_ = files2get;
        // Nothing to fetch: pending server times are saved so the next check compares against
        // them.
        if (files2get.count() == 0) { //No updates or updates already downloaded
            for (int i = 0; i < saveCount_; i++) {
                saveFileTime(saveName_[i], saveTime_[i]);
            }
            return 0;
        }
        mmclose();

      if (!dir_.canWrite()) { //Check for write permissions
          errorBox(G.gs_q("CUA"));
          return 2;
        }
        ans_ = "";
    // The confirmation shows the download size in kilobytes, bytecount / 1024.
    messageBox(G.gs_q("LSU"),G.gss("TRT",f(bytecount/1024)), 531,-1,"copy2.gif");

    if(!getClose().equals(GPanel.YES)) {
      infoBox(G.gs_q("EA1"),G.gs_q("RAA"));
      return 2;
        }

        // Get free space
        int bytes = getDiskBytes();
        // The free figure is compared as millions of bytes against 1.4 times the download;
        // example: 10 free against 8,000,000 bytes needs 11,200,000, so the update is refused; -1
        // skips the check.
        if (bytes >= 0 && bytes * 1000000. < bytecount*1.4) {
      //Not enough disk space is available to download system updates.
      errorBox(G.gs_q("IDS"),
               G.gss("YNB",f(bytecount*2/1024)));
      return 2;
}

        progress_ = new FeProgress ();
    progress_.setStart (System.currentTimeMillis ());
        // The progress panel posts message 900, which runs applyUpdates; 3 tells logonProd not to
        // launch.
        apop (progress_, "", 900);
        return 3;
    }

    public int applyUpdates() throws Exception {
        int rc = 0;
        String msg = null;
        byte[] ba = null;
        GHost host  = G.getNewHost();
        host.setProgress(4096,progress_);
        // One request downloads every file in files2get_; 1 is passed back to onChange, which
        // closes without a message.
        rc = host.getCode(files2get_);

        if(rc == 1) {
            return 1;
        }

        if (rc != 0)  {
            // Error messages start with a two-digit code followed by the text.
            msg = "03Downloading update files failed. Msg=" + host.getText ();
            throw new Exception (msg);
        }
        ba = (byte [])host.getResult ();

        int count = 0;
        WCBufferedStream stream = new WCBufferedStream();
        stream.setBuffer(ba);
        String name;
        int size;

        try
                {
                    // The reply is an int file count followed by, for each file, its name, an int
                    // size and that many bytes.
                    count = stream.unbufferInt();
                }
                catch (WCBufferException e)
                {
            msg = "04" + e.getMessage();
            throw new Exception (msg);
                }

        // save the timestamps
        for (int j = 0; j < saveCount_; j++) {
            // Pending times are saved before any file is written.
            saveFileTime(saveName_[j], saveTime_[j]);
      }

        for (int n = 0; n < count; n++)
        {
            try
                    {
                        name = stream.unbufferString();
                        size = stream.unbufferInt();
                        ba   = stream.unbuffer(size);
              }
                    catch (WCBufferException e)
                    {
            msg = "05" + e.getMessage();
                        throw new Exception (msg);
                    }

            int len = name.length ();

            // The name needs at least one character after the exc prefix, which selects how the
            // file is applied.
            if (len <= PREFIX.length ())
            {
    msg = "11File (" + name + ") name too short.";
              throw new Exception (msg);
            }

            try
            {
              // A runtime zip is saved, unpacked into a freshly cleared jrenew directory, then
              // overwritten with a single byte so its time entry remains.
              if (jrename_ != null && name.startsWith(jrename_)) {
                // re-fetch jre zip
                saveFile(name, ba);
                File f = new File(JRE_NEW);
                if (f.exists()) {
                  deleteDirectory (f, true); // remove old new if any
              f.delete();
            }
                unzipFile(name, true, true); // create new jre
                saveFile(name, new byte[] {32}); // toss zip flag
                saveFileTime(name, (long) times2get_.getNumber(n));
                } else {
                  switch (name.charAt(PREFIX.length ())) {
                case '0':
              // Type 0 is stored with its last three characters replaced by "new" and not
              // unpacked; example: "exc0lib.zip" becomes "exc0lib.new".
              String newname = name.substring (0, len-3) + "new";
              saveFile(newname, ba);
                      double d = 0;
              if (times2get_ != null) {
                d = times2get_.getNumber(n);
                }
              saveFileTime(name, (long) d);
                      break;

                    case '1':
                      // Type 1 is unpacked with paths dropped into the current directory, then the
                      // zip is shrunk to one byte.
                      saveFile(name, ba);
              unzipFile(name, false, false);
                saveFile (name, new byte[] {32});
                d = 0;
                if (times2get_ != null) {
                d = times2get_.getNumber(n);
                    }
                saveFileTime(name, (long) d);
                      break;

                    case '2':

                // Type 2 is unpacked keeping its directories; without jrename_ both the zip and
                // its contents go under the install or home directory.
                if (jrename_ == null) {
                  name = GUtil.ersInstaller() ? GUtil.installdir_ + name : GUtil.homedir_ + name;
                  sep_ = System.getProperty ("file.separator");
                    }
                      saveFile (name, ba);
            if (jrename_ == null) {
              unzipFile(name, true,  false, GUtil.ersInstaller() ? GUtil.installdir_ : GUtil.homedir_);
            } else {
              unzipFile(name, true, false);
            }
            saveFile (name, new byte[] {32});
            d = 0;
            if (times2get_ != null) {
                d = times2get_.getNumber (n);
            }
            saveFileTime(name, (long) d);
                      break;

                    default:
                  msg = "12File (" + name + ") must start with " + PREFIX + " followed by 0,1 or 2";
            throw new Exception(msg);
                  }
            }
            }
            catch (IOException e)
            {
                msg = "06IOException file=" + name + ". Msg=" +e.getMessage ();
                throw new Exception (msg);
    }
        }
        return 0;
    }

  private void saveFileTime(String name, long l) {
    FileOutputStream f = null;
    try {
      // The time lives in a file named "_" plus the file name; write errors are ignored.
      f = new FileOutputStream("_" + name);
      DataOutputStream o = new DataOutputStream(f);
      o.writeLong(l);
      o.flush();
    } catch(Exception e) {
    } finally {
      try {f.close(); } catch(Exception e1) {}
    }
  }
    
  private long loadFileTime(String name, long def, boolean[] bb) {
    long l = def;
    FileInputStream f = null;
    // bb[0] becomes true only when a saved time was read, otherwise def is returned.
    bb[0] = false;
    try {
      f = new FileInputStream("_" + name);
      DataInputStream o = new DataInputStream(f);
      l = o.readLong();
        bb[0] = true;
    } catch(Exception e) {
    } finally {
      try {f.close(); } catch(Exception e1) {}
    }
    return l;
  }
    
  private void saveFile(String name, byte[] ba) throws IOException {
    // The stream is closed even when writing fails.
    FileOutputStream f = new FileOutputStream (name);
    try {
      BufferedOutputStream o = new BufferedOutputStream (f);
      o.write (ba, 0, ba.length);
      o.flush ();
    } finally {
      f.close ();
    }
  }
    
  private void unzipFile(String name, boolean fDirCreate, boolean fJre)
    throws IOException, Exception {
    unzipFile(name, fDirCreate, fJre, null);
  }
   
  private void unzipFile(String name, boolean fDirCreate, boolean fJre, String inDir)
    throws IOException, Exception {
        ZipInputStream zis = null;
        ZipEntry ze = null;
        String msg = null;
        int compressedSize = 0;
        int size = 0;

        try
        {
            FileInputStream fis = null;
            byte [] data = null;

            try {
        fis = new FileInputStream(name);
                BufferedInputStream bis = new BufferedInputStream(fis);
                zis = new ZipInputStream(bis);
            } catch (FileNotFoundException e) {
                msg = "09Error: file not found (" + name + ") Msg=" + e.getMessage ();
                throw new Exception (msg);
            }

            try
            {
                while ((ze = zis.getNextEntry ()) != null)
                {
                    name = ze.getName ();

                  // Runtime entries have their top directory replaced by jrenew; example:
                  // "jre/bin/x" becomes "jrenew/bin/x".
                  if (fJre) { // must be in JRE_NEW
                      int i = name.indexOf ('/');  // zip does not use sep
              if (i != -1) {
                      name = JRE_NEW + name.substring (i);
              }
                  }
                // With directory creation the optional base directory is prefixed and parent
                // directories are made; an empty result marks a directory entry, which is skipped.
                if (fDirCreate) {
                  if (inDir != null) {
                    name = inDir + name;
                  }
                  name = ensureDirectory (name);
                  if (name.length() == 0) {
                    continue;    // Must be a directory
                  }
                    } else {
                      // Without directory creation only the part after the last '/' is kept, so
                      // every entry lands in the current directory.
                      int i = name.lastIndexOf ('/');  // zip does not use sep
                      if(i != -1) {
                        name = name.substring (i + 1);
                  }
                  }

                    compressedSize = (int)ze.getCompressedSize ();
                    size = (int) ze.getSize ();

                    FileOutputStream fos = new FileOutputStream (name);
                    try {
                    BufferedOutputStream bos = new BufferedOutputStream (fos);

                    // The buffer is sized from the entry header and filled by repeated reads until
                    // full or the stream ends.
                    byte[] b = new byte[size];
                    int chunk = 0, rb = 0;
                    while (size - rb > 0) {
            chunk = zis.read(b, rb, size - rb);
                        if (chunk == -1) {
                            break;
                        }
                        rb += chunk;
                    }
                    bos.write (b);
                    bos.close ();
                    } finally {
                        fos.close ();
                    }
                }
                return;
            }
            catch (IOException ex)
            {
                msg = "09IOException file=" + name + ". Msg=" +ex.getMessage ();
                throw new Exception (msg);
            }
        }
        finally {
            if (zis != null) {
                zis.close ();
            }
        }
    }

    private String ensureDirectory (String name) throws Exception
  {
        if (name.indexOf ('/') != -1) // then it must have a directory
        {
            String msg = null;
            // Tokens include the '/' separators; example: "a/b/c.txt" gives a, /, b, /, c.txt, the
            // file token is dropped and "a<sep>b<sep>" is created.
            StringTokenizer st = new StringTokenizer (name, "/", true);

            StringBuffer sb = new StringBuffer (100);
            int count = st.countTokens ();
            String [] sa = new String [count];

            int i = 0;
            for ( ; st.hasMoreTokens (); i++)
            {
                sa [i] = st.nextToken ();
            }

            // A name ending in '/' is a directory entry: the whole path is created and "" is
            // returned.
            if (sa [count-1].equals ("/")) // drop the file and / if present
                name = "";
            else
                count --;

            for (i = 0; i < count; i++)
            {
                if (sa [i].equals ("/"))
                    sa [i] = sep_;

                sb.append (sa [i]);
            }

            File f = new File (sb.toString());
            if (!f.exists ())
            {
                f.mkdirs ();
        if (!f.exists ()) {
                    msg = "10Directory(" + sb.toString() + " can not be created.";
                    throw new Exception (msg);
                }
            }
        }
        // Apart from directory entries the original name with '/' is returned, which Java file
        // APIs accept on Windows.
        return name;
    }

    private boolean deleteDirectory (File f, boolean fStop) throws Exception
    {
        // Deletes the contents of f recursively but not f itself; with fStop a failed delete
        // throws code 07, otherwise failures are ignored.
        String [] sa = f.list ();
        File f1 = null;
        String msg = null;

        for (int i = 0; i < sa.length; i++)
        {
            f1 = new File (f, sa [i]);

            if (f1.isDirectory ())
                deleteDirectory (f1, fStop);  // RECURSIVE CALL
      if (!f1.delete() && fStop) {
        msg = "07DeleteFile(" + sa [i] + ") failed.";
                    throw new Exception (msg);
                }
      }
        return true;
    }

    private static int getDiskBytes()  {
      int free = -1;

      try {
        // Only Windows is measured; elsewhere -1 means unknown and checkForUpdates skips its space
        // check.
        if (G.getOS() != G.OS_WIN){
                return -1;
        }
        String fileName = DISK_SPACE_FILE;
      File f = new File(fileName);
      f.delete();
      // The helper writes its result to SPACE.TMP; the number before the first space of its first
      // line is the free amount.
      Process p = Runtime.getRuntime().exec(new String[] {"wcntdisk.exe", System.getProperty("user.dir"), fileName});
      try {
        p.waitFor();
      } finally {
        p.getInputStream().close();
        p.getOutputStream().close();
        p.getErrorStream().close();
      }
      try {
        String[] result = GUtil.loadFile2String(fileName);
        if (result != null && result.length > 0) {
      int index = result[0].indexOf(" ");
      if (index > 0) {
            free = (int) GUtil.str2num(result[0].substring(0,index));
      }
        }
      } catch (Exception e) {
        // Ignored, leave free unchanged.
      } finally {
        // The temporary result file is removed whether or not it could be parsed.
        f.delete();
      }
      } catch (Exception e) {
        System.out.println("WCFile Exception=" + e.getMessage());
      }
      return free;
    }

    private void waitPostDone() {
        // Without a log panel no background logon was started, so the state becomes RERUN and the
        // caller sends all requests.
        if (!hasLogPanel_) {
            postDone_ = RERUN;
            return;
        }
        int t = 0;
        // Sleeps up to 31 times two seconds, about a minute, before giving up with EXIT.
        while (postDone_ == INCOMPLETE && t <= 30) {
            GUtil.sleep(2000); // about 1 minute max
            t++;
        }
        if (postDone_ == INCOMPLETE) { // give up
            postDone_ = EXIT;
        }
    }

  private void processRegIni() {
    s_processClose();
  }

  private void s_processClose() {
    String s = G.vars.getText("SYS@CLOSE");
    if (s.length() > 0) {
      GUtil.CLOSE = s;
    }
    s = G.vars.getText("SYS@REJECT");
    if (s.length() > 0) {
        // SYS@REJECT is "text~code~ing"; missing parts reuse the first, so "Reject" alone sets all
        // three to "Reject".
        String[] sa = GUtil.getTokens(s, '~');
        GUtil.REJTXT = sa[0];
        GUtil.REJC = sa.length > 1 ? sa[1] : sa[0];
        GUtil.REJING = sa.length>2 ? sa[2] : sa[0];
        GUtil.codes_.put("REJC", GUtil.REJC);
      }
    GUtil.cdel = G.vars.getText("SYS@CDEL").equals("Y");
    // SYS@TIMEOUT is in idle minutes and converted to milliseconds.
    GUtil.setTimeOut((long)G.vars.getNumber("SYS@TIMEOUT")*60000L); //idle minutes

    // list color
    s = G.vars.getText("SYS@LISTCOLOR");
    if (s.length() >0) {
      try {
        // Each list colour is "r^g^b"; an entry without three parts leaves a null slot, and a bad
        // number drops the whole setting.
        String[] sa = GUtil.getTokens(s, '~'); // r^g^b~..
        Color[] cc = new Color[sa.length];
        for (int i=0; i<sa.length; i++) {
          String[] sa1 = GUtil.getTokens(sa[i], '^');
          if (sa1.length==3) {
            cc[i] = new Color(Integer.parseInt(sa1[0]),
                              Integer.parseInt(sa1[1]),
                              Integer.parseInt(sa1[2]));
          }
        }
        GList.setBackgroundAll(cc);
      } catch(Exception e){}
      }

    // filter
    s = G.vars.getText("SYS@FILTER");
    if (s.length() > 0) {
      // The filter object is loaded from the SYS@FILTER value.
      G.filter_ = (GFilterInt)G.loadObject(s);
      }
    GPanel.setVars();
    }

  /**
   * Return user id entered from user interface.
   */
  public String getUserID() {
    // With a panel and no sign-on flag the typed entry is returned, otherwise the user id derived
    // at logon.
    return (!ibmss_ && hasLogPanel_ ? fUserID.getText() : user_);
  }

  /**
   * Return password entered from user interface.
   */
  public String getPassword() {
      return (!ibmss_ && hasLogPanel_ ? fPass.getText() : pass_ );
  }

  public static String getSession() {
    return sess_;
  }

  public int getCompID() {
    return comp_;
  }

  private void addThread(Thread t) {
    if (threads_ == null) {
      threads_ = new GVector(20);
    }
    threads_.addElement(t);
  }

  private void stopThreads() {
    if (threads_ == null) {
      return;
    }
    // Threads are stopped newest first, skipping the current one, since shutdown may run on one of
    // them.
    Thread tc = Thread.currentThread();
    for (int i = threads_.size() - 1; i >= 0; i--) {
      Thread t = (Thread) threads_.elementAt(i);
      if (t.isAlive() && t != tc) {
        t.stop();
      }
    }
  }

  private void chkSwizzle() {
    String name = getClass().getName();
    // A class name like "a.b.exc.fe.FeLogon" sets the qualifier "a.b."; a name starting directly
    // with "exc." has no leading dot, so nothing is set.
    int ci = name.indexOf(".exc.");
    int si = name.indexOf(".exs.");
    int x = -1;
    if (ci > 0) {
      x = ci;
    } else if (si > 0) {
      x = si;
    }
    if (x != -1) {
      name = name.substring(0, x+1);
      G.setQualifier(name);
      WCBufferedStream.setQualifier(name);
    }
  }

  public void setUserID(String s) {
    // Failures are ignored, for example when no user id entry was built.
    try { fUserID.setText(s); } catch (Exception e){}
  }

  public static boolean isSS() {
    return ss_;
    }

    public void setFiles2Get (GRow gr)
    {
        files2get_ = gr;
    }

  protected GRow checkLangTablesForUpdates() {

    String prodid = G.getProduct();
    // Example: product "P" gives tabid "_P_", so a language form row named with "_P_FR" yields
    // langCode_ "FR".
    String tabid = "_"; // require this underscore to isolate system check in.
    if (prodid.length() > 0) {
      tabid += prodid + '_';
    }
    langPro_ = GRow.loadFile(G.LANGPRO);
    langCode_ = null;
    GRow indx = null;
    if (langPro_ != null) {
      int cnt = langPro_.count();
      // Arrays hold cnt - 1 entries, one fewer than the rows, leaving out the LANG row.
      String[][] ctl = new String[2][cnt - 1];
      int x = 0;

      for (int i = 0; i < cnt; i++) {
        GRow gra = langPro_.getRow(i);
        String s = gra.getName();
        if (!s.equals("LANG")) {
          ctl[0][x] = s;
          if (s.startsWith(G.NLSFORM)) {
            langCode_ = s.substring(s.indexOf(tabid) + tabid.length());
          }
          // Column 1 of each row is its date, sent so the server can return only changed tables.
          ctl[1][x] = gra.getText(1); // date
          x++;
        }
      }
      indx = new GRow(2);
      indx.setArray(0, ctl[0]);
      indx.setArray(1, ctl[1]);
    }
    return indx;
  }

  protected void updateLangTables(GRow res) {
    int cnt = res.count();
    for (int i = 0; i < cnt; i++) {
      GRow gra = res.getRow(i); // name
      String name = gra.getName();
      // A returned table with an empty first array is removed from the language file; others
      // replace or add their row by name.
      if (gra.getArray(0).length == 0) {
        langPro_.delete(langPro_.findByName(name));
      } else {
        langPro_.setRow(name, gra);
      }
    }
    // Changes are saved through setLangEx only when the server returned at least one table.
    if (cnt > 0) {
      G.setLangEx(langPro_, langCode_); // this will save file for next time
    }
  }
}
