/*
 * Collects an employee number, and optionally a company and country, then looks the employee up
 * through the host directory and loads their profile and prefill data. Work moves through numbered
 * messages in onChange. Key input (700) resets completeness, and Lookup (500) checks the fields
 * and opens a progress popup whose callback (502) runs the search and the batch fetch. Case 503
 * shows summary lines and decides whether the FeProfile editor must open, through 301, with its
 * answer returned via 504 and 501. profile_, infoComplete_ and fromButton_ are shared across these
 * steps, setData must run before onStart for the company and country combos to exist, and
 * getProfile hands the result back.
 */
package exc.fe;

import exc.client.GHost;
import exc.com.GRow;
import exc.com.GUtil;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GCombo;
import exc.gx.GEntry;
import exc.gx.GMessage;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GText;

public class FeDe extends GPanel {
   /**
    * Number of summary text rows under the entry fields; setInfoText fills at most this many.
    */
   private static final int TEXTLINES = 10;
   private GButtonGroup butGrp_ = null;
   private GButton fLookUp = null;
   private GButton fOk = null;
   private GButton fCancel = null;
   private GButton fProfile = null;
   /**
    * True once a looked-up or edited profile is accepted; it gates the OK and Profile buttons and
    * is cleared by every key typed in the employee field.
    */
   private boolean infoComplete_ = false;
   private GEntry fEmpId = null;
   private GCombo fCountry = null;
   private GCombo fCompany = null;
   private GHost host = null;
   private GMessage apop_ = null;
   private String ser_ = null;
   private String emp_ = null;
   private GRow profile_ = null;
   private GPanel pan_ = null;
   private GText txt_[] = null;
   private FeProfile fe_ = null;
   /**
    * Read from SYS@REGFILL; it selects the proffill path in case 502 and makes setInfoText default
    * to false.
    */
   private boolean fUseFile_ = false;
   /**
    * Set when the editor is opened from the Profile button, so case 501 keeps the current
    * infoComplete_ and leaves the panel open.
    */
   private boolean fromButton_ = false;
   /**
    * When force_ is set, case 503 never marks the info complete, so a found profile always goes
    * through the editor.
    */
   private boolean force_ = false;
   /**
    * When set, an employee who is not found continues with an empty profile instead of an error.
    */
   private boolean unk_ = false;
   private String ans_ = null;
   /**
    * Company rows from setData: column 1 is the display text and column 2 a nested row of that
    * company's countries.
    */
   private GRow data_ = null;
   private FeList feL = null;

   public FeDe() {
      setSize(400, 254);
   }

   public void onStart() {

      // The first SYS@PROFILE entry names a panel that setInfoText asks, through message 1001, for
      // summary lines and a completeness verdict.
      String[] sa = G.vars.getArray("SYS@PROFILE");
      if (sa.length > 0) {
         pan_ = G.createObject(sa[0]);
      }

      // SYS@DEPROF holds '~'-separated flags; for example "Y~N" sets force_ and leaves unk_ false,
      // and a missing second token also leaves unk_ false.
      sa = GUtil.getTokens(G.vars.getText("SYS@DEPROF"), '~');
      if (sa.length > 0) {
         force_ = sa[0].equals("Y");
      }
      if (sa.length > 1) {
         unk_ = sa[1].equals("Y");
      }
      
      GPicture fPic = new GPicture("prof4.gif");
      add(3, 5, fPic);

      int cxBut = 70;
      int xOffset = 140;
      int yOffset = 25;

      fUseFile_ = G.vars.getText("SYS@REGFILL").startsWith("Y");

      // The DRF-specific label and mask fall back to SYS@EMPNO and SYS@EMPNOMASK when empty; an
      // empty mask leaves the field unmasked.
      ser_ = G.vars.getText("SYS@DRF_EMPNO");
      if (ser_.length() == 0) {
         ser_ = G.vars.getText("SYS@EMPNO");
      }
      emp_ = G.vars.getText("SYS@EMP");
      
      add(35, 1, new GText(G.gss_("ETC", ser_)));

      fEmpId = new GEntry();
      // Each keystroke reports message 700, so completeness is reset as soon as the number
      // changes.
      fEmpId.setKeyMessage(700);
      fEmpId.setLabelc(ser_);
      String s = G.vars.getText("SYS@DRF_EMPNOMASK");
      if (s.length() == 0) {
         s = G.vars.getText("SYS@EMPNOMASK");
      }
      if (s.length() > 0) {
         fEmpId.setMask(s);
      }
      add(xOffset, yOffset, 150, 18, fEmpId);
      
      xOffset = fEmpId.right() + 10;

      fLookUp = new GButton(G.gs_("LUP"));
      fLookUp.setMessage(500);
      add(xOffset, yOffset, 80, 20, fLookUp);

      // The combos are built only when setData ran first; otherwise fCompany and fCountry stay
      // null and the null checks in cases 500 and 502 skip them.
      if (data_ != null) {
         xOffset = 140;
         int cnt;
         GRow gr;
         GRow gra = null;
         GCombo cb;
         fCompany = cb = new GCombo();
         cb.setLabelc("Company");
         cb.setEntry(false);
         cb.setMessage(400);
         gr = data_;
         cnt = gr.count();
         // maxcty tracks the largest country list of any company, so the country combo is shown
         // only when some company offers a choice.
         int maxcty = 0;
         gr.sort(1, true);
         for (int i = 0; i < cnt; i++) {
            gra = gr.getRow(i);
            cb.add(gra.getText(1), gra);
            maxcty = Math.max(maxcty, gra.getRow(2).count());
         }
         yOffset += 20;
         add(xOffset, yOffset, 150, 18, cb);
         // With a single company its combo is hidden, the country combo takes its row, and the
         // company is preselected below so case 400 fills the countries.
         cb.setVisible(cnt > 1);
         fCountry = cb = new GCombo();
         cb.setLabelc("Country");
         cb.setEntry(false);
         cb.setMessage(600);
         if (cnt > 1) {
            yOffset += 20;
         }
         add(xOffset, yOffset, 150, 18, cb);
         cb.setVisible(maxcty > 1);
         if (cnt == 1) {
            gra = gr.getRow(0);
            s = gra.getText(1);
            fCompany.setText(s);
            onChange(400, s, null, gra);
         }
      }
      
      butGrp_ = new GButtonGroup();
      add(butGrp_);

      // Each summary row sits 18 pixels below the previous one, starting just under the last entry
      // row.
      txt_ = new GText[TEXTLINES];
      xOffset = 50;
      yOffset += 3;
      for (int i = 0; i < TEXTLINES; i++) {
         yOffset += 18;
         txt_[i] = new GText();
         txt_[i].setForeground(G.COLOR_SELECTED);
         add(xOffset, yOffset, 300, 18, txt_[i]);
      }
      
      xOffset = 10;
      // The button row is anchored 26 pixels above cy, however many combos were shown.
      yOffset = cy - 26;

      fOk = new GButton(GPanel.OK);
      fOk.setMessage(100);
      add(xOffset, yOffset, cxBut, 20, fOk);

      xOffset = fOk.right() + 20;

      fCancel = new GButton(GPanel.CANCEL);
      fCancel.setMessage(200);
      add(xOffset, yOffset, cxBut, 20, fCancel);
      // Only Cancel and Profile join butGrp_; cases 700, 501 and 503 switch its default between
      // fOk and fLookUp.
      butGrp_.add(fCancel);
      
      xOffset = cx - cxBut - 10;

      fProfile = new GButton(G.gs_("PRF"));
      fProfile.setMessage(300);
      add(xOffset, yOffset, cxBut, 20, fProfile);
      butGrp_.add(fProfile);
      
      // Runs the key handler once so the Lookup button and the default button match any text
      // already in the field.
      onChange(700, fEmpId.getText(), null, null);

      setButtons();

   }

   public boolean onOpen() {

      // The title key depends on GUtil.getUWho(): 16384 selects SES, 4 selects PES, and any other
      // value keeps DES, each formatted with emp_.
      String t = G.gss_("DES", emp_);
      if (GUtil.getUWho() == 16384) {
         t = G.gss_("SES", emp_);
      } else if (GUtil.getUWho() == 4) {
         t = G.gss_("PES", emp_);
      }
      setTitle(t);
      setButtons();
      setCursor(fEmpId);
      return true;
   }

   private void setButtons() {
      fOk.setEnabled(infoComplete_);
      fProfile.setEnabled(infoComplete_);
   }

   public boolean onChange(int msg, Object value1, Object value2, 
                           Object value3) {
      String text1 = getText(value1);
      GRow gr;

      switch (msg) {
         case 100:
            close(OK);
            break;

         case 200:
            close();
            break;

         case 300:
            // profile update

            fromButton_ = true;
            // An open FeList, if any, reloads its form settings from the current profile before
            // editing.
            feL = (FeList) G.getObject("exc.fe.FeList");
            if (feL!=null)
               feL.reloadFormIni(profile_);
            onChange(301, G.gs_("PRI"), null, null);
            break;

         case 301:
            // The old FeProfile instance is cleared, so the new one starts from profile_. A value2
            // other than "P" selects DATAENTRY.
            G.setProtect(false);
            G.clearObjects("exc.fe.FeProfile");
            fe_ = (FeProfile) G.createObject("exc.fe.FeProfile");
            fe_.setData(profile_);
            FeProfile.setMode( 
               getText(value2).equals("P") ? FeProfile.PROFILE : FeProfile.DATAENTRY);
            // ans_ is read right after pop returns, so case 504 must already have stored the
            // editor's answer by then.
            pop(fe_, text1, 504);
            onChange(501, ans_, null, null);
            break;

         case 400: {
            // company selected: fill the country list
            GCombo cb = fCountry;
            cb.removeAll();
            GRow gra = null;
            // value3 is the selected company row; its column 2 holds that company's countries.
            gr = ((GRow) value3).getRow(2);
            int cnt = gr.count();
            gr.sort(1, true);
            for (int i = 0; i < cnt; i++) {
               gra = gr.getRow(i);
               cb.add(gra.getText(1), gra);
            }
            // A single country is selected automatically; otherwise the combo is left blank so
            // case 500 demands a choice.
            if (cnt == 1) {
               cb.setText(gra.getText(1));
            } else {
               cb.setText("");
            }
            break;
         }

         case 500:
            // look up button clicked

            if (fEmpId.isBlank()) {
               error(fEmpId, REQUIRED);
            } else if (fCompany != null && fCompany.isBlank()) {
               error(fCompany, REQUIRED);
            } else if (fCountry != null && fCountry.isBlank()) {
               error(fCountry, REQUIRED);
            } else {
               apop_ = new GMessage(OMP, GMessage.PROGRESS);
               apop(apop_, PRQ, 502);
            }
            break;

         case 501:

            if (fromButton_) {
               // infoComplete_ already set for us...

            } else {
               // Any editor answer other than CANCEL counts as complete.
               infoComplete_ = ! text1.equals(CANCEL);
            }
            if (infoComplete_) {
               // profile_ is replaced by the data returned from FeProfile's static getData.
               profile_ = FeProfile.getData();
               if (! fromButton_) {
                  // A lookup-driven edit ends the dialog, while an edit from the Profile button
                  // keeps it open with OK as the default.
                  close(GPanel.OK);
               } else {
                  fLookUp.setEnabled(false);
                  butGrp_.setDefault(fOk);
               }
            }
            setButtons();
            break;
            
         case 502: {
            // do the look up in the directory

            int rc = 0;
            String empno = fEmpId.getText().trim();
            host = G.getHost();
            String id = null;
            // cty defaults to CTYID and is replaced by column 0 of the selected country row when
            // the country combo exists.
            String cty = G.vars.getText("CTYID");
            if (fCountry != null)
               cty = ((GRow) fCountry.getSelectedObject()).getText(0).trim();
            
            // A number matching EMPNO in G.data's USER row, together with the CTYID country, is
            // rejected with COF before any search.
            if (G.data.getRow("USER").getText(FeProfile.EMPNO).equalsIgnoreCase(empno)
                && cty.equals(G.vars.getText("CTYID"))) {
               apop_.close();
               errorBox(G.gs_("COF"));
            } else {
               // The search requests five attributes; the filter below compares column 4, the
               // ctyid value, and column 3, the userid, becomes id.
               rc = host.dirSearch(
                  "empno", empno, 50,
                  new String[]{"lastname", "firstname", "middleinit",
                  "userid", "ctyid"});
               if (rc == 0) {
                  gr = (GRow) host.getResult("rows");
                  int cnt = gr.count();
                  if (cnt > 0) {
                     // Rows are deleted from the end so removals do not shift rows not yet
                     // checked; for rows with ctyid X, Y, X and cty X, index 1 is deleted and two
                     // rows remain.
                     for (int i = cnt - 1; i >= 0; i--) {
                        if (! gr.getRow(i).getText(4).equals(cty))
                           gr.delete(i);
                     }
                     cnt = gr.count();
                  }
                  if (cnt == 0) {
                     // Without file fill, a miss either reports NEF with the label, employee text
                     // and number, or, with unk_, continues with an empty profile through case
                     // 503.
                     if (! fUseFile_) {
                        apop_.close();
                        if (! unk_) {
                           String[] se = new String[]{emp_, ser_, empno};
                           errorBox(G.gss_("NEF", se));
                           setCursor(fEmpId);
                        } else {
                           profile_ = new GRow();
                           beep();
                           onChange(503, null, null, null);
                        }
                        break;
                     } else if (GUtil.getUWho() == 4) {
                        apop_.close();
                        String[] se = new String[]{emp_, ser_, empno};
                        errorBox(G.gss_("NRF", se));
                        setCursor(fEmpId);
                        break;
                     }                     
                  } else {
                     // The first row left after filtering supplies the userid used for the later
                     // requests.
                     id = gr.getRow(0).getText(3);
                  }
               } else {
                  apop_.close();
                  errorBox(host.getText());
                  break;
               }

               if (! fUseFile_) {
                  // Profile and prefill are fetched in one batch; result 0 becomes profile_ and
                  // result 1 is stored in SYS@PREFILL under id.
                  host.startBatch();
                  host.getProfile(id);
                  host.getPrefill(id);
                  rc = host.invokeBatch();
                  // Every path through case 502 closes apop_ before an error box or case 503.
                  apop_.close();
                  if (rc != 0) {
                     errorBox(host.getText());
                     break;
                  }
                  profile_ = (GRow) host.getResult(0);
                  gr = (GRow) G.vars.getVar("SYS@PREFILL");
                  gr.setRow(id, (GRow) host.getResult(1));
                  onChange(503, null, null, null);
               } else {
                  host.startBatch();
                  if (id != null) {
                     host.getProfile(id);
                     host.getPrefill(id);
                  } else {
                     // Without a directory hit, proffill receives the entered number, an empty
                     // column 1, the company code, the country and the profile control row; this
                     // path reads fCompany's selection.
                     GRow gra = new GRow();
                     gra.setText(0, fEmpId.getText().trim());
                     gra.setText(1, "");
                     gra.setText(2, 
                                 ((GRow) fCompany.getSelectedObject()).getText(
                                    0).trim());
                     gra.setText(3, cty);
                     gra.setRow(4, G.vars.getProfileCtl());
                     host.exec("proffill", gra);
                  }
                  rc = host.invokeBatch();
                  apop_.close();
                  if (rc == 0) {
                     profile_ = (GRow) host.getResult(0);
                     gr = (GRow) G.vars.getVar("SYS@PREFILL");
                     if (id != null) {
                        gr.setRow(id, (GRow) host.getResult(1));
                     } else {
                        // Clearing EMPID makes case 503 treat the profile as incomplete, so the
                        // editor opens.
                        profile_.setText(FeProfile.EMPID, "");
                        // Config, instance profiles and language come from named parts of result
                        // 0; the language is copied into the profile and the instances are
                        // registered with FeProfile.
                        GRow cfg = (GRow) host.getResult(0, "config");
                        GRow cfgp = (GRow) host.getResult(0, "profiles");
                        String cfgl = (String) host.getResult(0, "lang");
                        profile_.setText(FeProfile.LANG, cfgl);
                        FeProfile.setInstances(profile_, cfgp);
                     }
                     onChange(503, null, null, null);
                  } else if (rc == 5004 && unk_) {
                     profile_ = new GRow();
                     beep();
                     onChange(503, null, null, null);
                  } else {
                     errorBox(host.getText());
                  }
               }
            }
            break;
         }

         case 503:
            // complete the open on id selected

            feL = (FeList) G.getObject("exc.fe.FeList");
            if (feL!=null)
               feL.reloadFormIni(profile_);
            fOk.setEnabled(true);
            // The info is complete only if setInfoText agrees, force_ is off and EMPID is
            // non-empty. Otherwise the editor opens in mode "D", and its answer in case 501
            // decides.
            infoComplete_ = setInfoText() && 
               ! force_ && profile_.getText(FeProfile.EMPID).length() > 0;
            setCursor(fEmpId);
            setButtons();
            if (! infoComplete_) {
               // Clearing fromButton_ lets the editor's answer decide infoComplete_ and close the
               // panel in case 501.
               fromButton_ = false;
               onChange(301, G.gs_("CIP"), "D", null);
            } else {
               fLookUp.setEnabled(false);
               butGrp_.setDefault(fOk);
            }
            break;

         case 504:
            ans_ = text1;
            break;

         case 700:
            // employee id entered

            infoComplete_ = false;
            boolean ena = text1.trim().length() > 0;
            fLookUp.setEnabled(ena);
            // A non-blank number makes Lookup the default button; a blank one makes OK the
            // default.
            butGrp_.setDefault(ena ? fLookUp : fOk);
            setButtons();
            break;
      }
      return true;

   }

   /**
    * Returns null until a lookup or an editor answer has set the profile.
    */
   public GRow getProfile() {
      return profile_;
   }

   private boolean setInfoText() {
      // Without pan_, completeness is true unless file fill is on; with pan_, its answer to
      // message 1001 decides.
      boolean rc = ! fUseFile_;
      // The one-element array lets pan_ return summary lines through saa[0]; null there means it
      // supplied none and the full name is shown instead.
      String[][] saa = new String[1][];
      saa[0] = null;
      String[] sa = null;
      if (pan_ != null) {
         rc = pan_.onChange(1001, profile_, saa, null);
         sa = saa[0];
      }
      if (sa == null) {
         sa = new String[1];
         sa[0] = FeProfile.getFullName(profile_, FeProfile.EMPFIRST);
      }
      // Lines beyond TEXTLINES are dropped and unused rows are blanked; three lines fill rows 0 to
      // 2 and clear rows 3 to 9.
      int m = Math.min(TEXTLINES, sa.length);
      for (int i = 0; i < TEXTLINES; i++) {
         txt_[i].setText(i < m ? sa[i] : "");
      }
      return rc;
   }

   /**
    * Must be called before onStart, which reads data_ to build the company and country combos.
    */
   public void setData(GRow gr) {
      data_ = gr;
   }
}



// end of FeDe class
