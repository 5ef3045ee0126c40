/*
 * Lists the forms in FeControl.forms_ by name and description, shows the selected form's note
 * under the list, and remembers the choice in form_ and formName_. Selecting a row updates the
 * note and title; OK closes with OK and Cancel closes without. Afterwards getLaunch turns the
 * remembered form_ into a start class name, while setForm picks a form by type from
 * FeControl.allforms_ without showing the list. form_ is static, so the last choice is shared by
 * every instance.
 */
package exc.fe;

import exc.com.GUtil;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GList;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GText;

import java.awt.Color;

public class FeForms extends GPanel {

   private GList theList = null;
   protected int formCount_;
   private static final int FACTOR = 14;
   private static final int CYPANEL = 75;
   private static final int CYLIST = 18;
   private GText fDesc_ = null;
   private static final String TITLE = G.gs_("NFL");
   private static String[] form_ = null;
   private String formName_ = null;

   public FeForms() {
      super();
      formCount_ = 5;
      // Height grows with the visible row count: 75 + 5 × 14 = 145 pixels.
      setSize(600, CYPANEL + formCount_ * FACTOR);    
   }
   
   /**
    * Falls back to the first entry of FeControl.forms_ without showing the dialog.
    */
   protected void reset(){
      form_ = FeControl.forms_[0];
      formName_ = form_[FeControl.FORM_NAME];
   }
   
   protected int count(){
      return FeControl.forms_.length;     
   }

   public void onStart() {

      int xOffset = 5;
      int yOffset = 3;

      GPicture fPic1 = new GPicture("new5.gif");
      add(xOffset, yOffset, fPic1);

      xOffset = 40;
      yOffset += 6;

      theList = new GList();
      theList.setMessage(200);
      String[][] sa = FeControl.forms_;
      for (int i = 0; i < sa.length; i++) {
         theList.add(formatLine(sa[i]), sa[i]);
      }
      theList.addColumn(200, G.gs_("NM1"));
      theList.addColumn(320, G.gs_("DSN"));
      // The list height uses the same row factor as the panel: 18 + 5 × 14 = 88 pixels.
      add(xOffset, yOffset, 0, CYLIST + formCount_ * FACTOR, theList);

      yOffset = theList.bottom() - 3;
      fDesc_ = new GText();
      fDesc_.setForeground(new Color(130, 0, 0));
      add(xOffset, yOffset, fDesc_);

      yOffset += 23;

      GButtonGroup butGrp = new GButtonGroup();
      add(butGrp);

      GButton but = new GButton(GPanel.OK);
      but.setMessage(300);
      add(20, yOffset, 60, 20, but);
      butGrp.add(but);
      butGrp.setDefault(but);
      xOffset = but.right() + 20;

      but = new GButton(GPanel.CANCEL);
      but.setMessage(400);
      add(xOffset, yOffset, 60, 20, but);
      butGrp.add(but);

   }

   public boolean onOpen() {
      theList.select(0);
      setCursor(theList);
      return true;
   }

   public String getName() {
      return formName_;
   }

   /**
    * sa is an out-parameter: sa[0] receives package plus start class only when G.setFormNLS
    * returns null, and that result goes back to the caller. The form's own NLS entry is used when
    * the array is long enough, else G.NLSFORM.
    */
   protected String getLaunch(String[] sa) {
      GUtil.setFormType(form_[FeControl.FORM_TYPE]);
      String s = G.setFormNLS(form_.length > FeControl.FORM_NLS ? form_[FeControl.FORM_NLS] : G.NLSFORM);
      if (s == null) {
         GUtil.setFormName(form_[FeControl.FORM_NAME]);
         sa[0] = form_[FeControl.FORM_PACKAGE] + "." + form_[FeControl.FORM_START];         
      }
      return s;
   }

   public boolean onChange(int msg, Object value1, Object value2, 
                           Object value3) {

      switch (msg) {

         case 200:
            // form selected or double-clicked

            String[] sa = (String[]) value3;
            int index = FeControl.FORM_NOTE;
            fDesc_.setText(sa.length > index ? sa[index] : "");
            setTitle(TITLE + "  -  " + sa[FeControl.FORM_NAME]);
            form_ = sa;
            formName_ = sa[FeControl.FORM_NAME];
            // A non-null value2 falls through to case 300 and closes with OK; a null value2 only
            // updates the selection.
            if (value2 == null)
               break;

         case 300:
            close(OK);
            break;

         case 400:
            close();
            break;
      }
      return true;
   }

   /**
    * Builds two columns, name and description, to match the columns added in onStart.
    */
   private String[] formatLine(String[] form) {
      String[] sa = new String[2];
      sa[0] = form[FeControl.FORM_NAME];
      sa[1] = form[FeControl.FORM_DESCR];
      return sa;
   }

   /**
    * The first form whose type matches wins; with no match formName_ stays null, form_ keeps its
    * earlier value and false is returned.
    */
   public boolean setForm(String name, String type) {
      String[][] forms_ = FeControl.allforms_;
      formName_ = null;
      for (int i = 0; i < forms_.length; i++) {
         if (forms_[i][FeControl.FORM_TYPE].equals(type)) {
            form_ = forms_[i];
            formName_ = form_[FeControl.FORM_NAME] + ": " + name;
            break;
         }
      }
      return formName_ != null;
   }
}



// end of FeForms class
