/*
 * Declares get and set accessors for a form's key, name and status strings, plus a GRow
 * description getter.
 */
package exc.fe;

import exc.com.GRow;

public interface FeFormInt {

   
   public String getFormKey();
        
   public void setFormKey(String s);
   
   
   public String getFormName();
        
   public void setFormName(String s);
   
   
   public String getFormStatus();
        
   public void setFormStatus(String s);
   
   
   public GRow getDesc();

}
