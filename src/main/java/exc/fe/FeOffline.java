/*
 * Shows a notice built from '|'-separated text and offers two actions: creating a bookmark to a
 * local offline page and, only when the OFFLINE variable starts with Y, downloading a help
 * archive. OK enables the Done button and starts the checked actions. The download runs behind a
 * progress popup as message 709 and then posts 711 for the bookmark, while a bookmark alone is
 * posted directly. createBookmark requests a browser network permission and opens a file URL in
 * the window named bkmk.
 */
package exc.fe;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import exc.com.GRow;
import exc.com.GUtil;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GCheckbox;
import exc.gx.GMessage;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GText;

import java.awt.Font;
import java.awt.FontMetrics;
import java.net.URL;

import netscape.security.PrivilegeManager;

public class FeOffline extends GPanel {

   private final static Font DEFAULT_FONT = G.getFont("Helvetica", Font.PLAIN, 13);
   private GCheckbox chk1_;
   private GCheckbox chk2_;
   String sa_ = G.gs("BAS1");
   GMessage gm_ = null;
   GMessage gm2_ = null;
   GButton fDone = null;

   /**
    * Initialised before the constructor body runs, so the constructor already sizes the panel from
    * it: 205 pixels high with the download option, 155 without.
    */
   boolean help = G.vars.getText("OFFLINE").startsWith("Y");

   public FeOffline() {
      super(false);
      setSize(700, help ? 205 : 155);
   }

   public void onStart() {

      gm_ = new GMessage(G.gs("BAS2"), GMessage.PROGRESS);
      gm2_ =  new GMessage(G.gs("BAS3"), 1032);
      int xOffset = 10;
      int yOffset = 10;
      GPicture fPic = new GPicture("info2.gif");
      add(xOffset, yOffset, fPic);
      xOffset = 60;
      FontMetrics fm = GUtil.getFontMetrics(DEFAULT_FONT);
      int cyCell = fm.getHeight();
      // Each '|'-separated token of BAS1 becomes one line, spaced by the font height.
      String[] sa = GUtil.getTokens(sa_, '|');
      for (int i = 0; i < sa.length; i++) {
         GText txt = new GText(sa[i]);
         txt.setFont(DEFAULT_FONT);
         add(xOffset, yOffset, txt);
         yOffset += cyCell;
      }
      yOffset += cyCell;
      if (help) {
         add(xOffset, yOffset, new GText(G.gs("BAS9")));
         yOffset += cyCell;
      }
      chk1_ = new GCheckbox();
      chk1_.setLabel(G.gs("BAS4"));
      chk1_.setFont(DEFAULT_FONT);
      add(xOffset, yOffset, chk1_);
      yOffset += cyCell + 5;
      chk2_ = new GCheckbox();
      chk2_.setLabel(G.gs("BAS5"));
      chk2_.setFont(DEFAULT_FONT);
      // chk2_ is created in every case but added only with help; onOpen clears it otherwise.
      if (help) {
         add(xOffset, yOffset, chk2_);
      }
      GButton fOk = new GButton("OK");
      add(495, yOffset + 50, 60, 22, fOk);
      fOk.setMessage(100);
      fDone = new GButton(GPanel.CLOSE);
      add(fOk.right() + 10, yOffset + 50, 60, 22, fDone);
      fDone.setMessage(200);
      // Done stays disabled until OK has been pressed; Cancel sends the same message 200 at any
      // time.
      fDone.setEnabled(false);
      GButton fCancel = new GButton("Cancel");
      add(fDone.right() + 10, yOffset + 50, 60, 22, fCancel);
      fCancel.setMessage(200);
   }

   public boolean onOpen() {
      // The bookmark box starts checked; the download box is checked only when online and is
      // protected when offline.
      chk1_.setText("X");
      if (! GUtil.getOnline()) {
         chk2_.setProtect(true);
      } else {
         chk2_.setProtect(false);
         chk2_.setText("X");
      }
      if (! help) {
         chk2_.clear();
      }
      return true;
   }

   public boolean onChange(int msg, Object value1, Object value2, 
                           Object value3) {

      switch (msg) {

         case 100:
            fDone.setEnabled(true);
            // A checked download takes priority and triggers the bookmark itself afterwards; a
            // bookmark alone is posted and followed by GUtil.sleep(1500); with neither box checked
            // the panel closes.
            if (chk2_.getText().equals("X")) {
               apop(gm_, G.gs("BAS7"), 709);
            } else if (chk1_.getText().equals("X")) {
               postMessage(711);
               GUtil.sleep(1500);
            } else {
               close();
            }
            break;

         case 200:
            close();
            break;

         case 709:
            // download files

            try {
               // FeLogon's update routine fetches the help archive; any exception is shown in an
               // error box and the bookmark step is skipped.
               FeLogon fl = (FeLogon) G.getObject("exc.fe.FeLogon");
               GRow files = new GRow();
               files.addText("exc2hlp.zip");
               fl.setFiles2Get(files);
               fl.applyUpdates();
               gm_.close();
               pop(gm2_, G.gs("BAS6"));               
               if (chk1_.getText().equals("X")) {
                  postMessage(711);
               }
            } catch (Exception e) {
               errorBox(e.getMessage());
            }
            break;

         case 711:
            // create bookmark
            
            createBookmark();
            break;
      }
      return true;
   }

   public void createBookmark() {
      try {
         // Permission is requested through the browser-specific API matching GUtil.ie or GUtil.ns;
         // a refusal is only printed and the bookmark is still attempted.
         if (GUtil.ie) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
         } else if (GUtil.ns) {
            PrivilegeManager.enablePrivilege("UniversalConnect");
         }

      } catch (Throwable e) {
         System.out.println("Permission denied");
      }
      try {
         // The page defaults to exc.html and is resolved against installdir_ when
         // GUtil.ersInstaller() is true, else homedir_, then prefixed with file:\\ before being
         // shown.
         String s = G.vars.getText("SYS@OFFLINEPAGE");
         if (s.length() == 0) {
            s = "exc.html";
         }
         if (GUtil.ersInstaller()) {
            GUtil.getAppletContext().showDocument(
               new URL("file:\\\\" + GUtil.installdir_ + s), "bkmk");
         } else {
            GUtil.getAppletContext().showDocument(
               new URL("file:\\\\" + GUtil.homedir_ + s), "bkmk");
         }

      } catch (Exception e) {
         System.out.println((GUtil.ersInstaller() ? GUtil.installdir_ : 
                             GUtil.homedir_) + "dummy.html" + e.getMessage());
      }
   }
}



// end of FeOffline class
