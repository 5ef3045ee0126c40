package exc.tea;

import exc.gx.G;
import exc.gx.GPanel;

/** General option definition with its check box and tab details **/
public class TccGen {

  protected int index;
  protected String key= null;       // Identifier
  protected String code=null;       // Code
  protected String chklabel=null;   // Check box label
  protected String chktext=null;    // Check box text
  protected String tablabel=null;   // Tab label
  protected String objectname=null; // Object name
  protected GPanel object=null;     // Panel object
  protected String tabtip=null;     // Tab tooltip
  protected boolean select=false;   // Selected
  protected boolean protect=false;  // Protected
  protected boolean once=true;      // Run Once Only
  protected boolean oncev=false;    // Once flag for view

  public TccGen(String ky, int ix, String[] pts){
    key= ky; index= ix;
    code= pts[0]; // Code

    String stempre= "D:GEN."+key+":";

    String s;
    // The texts in D:GEN.<key>:0, :1 and :4 override pts[1], pts[2] and pts[3] when they are
    // non-empty. pts must hold at least three entries.
    chklabel= s= G.vars.getText(stempre+"0");
    if (s.length()==0) chklabel= pts[1];
    chktext= s= G.vars.getText(stempre+"1");
    if (s.length()==0) chktext= pts[2];

    int l= pts.length;
    tablabel= s= G.vars.getText(stempre+"4");
    if (s.length()==0 && l>3) tablabel= pts[3];
    if (l>4) objectname= pts[4];
    else objectname= null;
    if (l>5) tabtip= pts[5];
    else tabtip= "";

    // Flags beyond pts[5] are optional, and each one is true only when its value starts with 'Y'.
    if (l>6) select= pts[6].charAt(0)=='Y';
    if (l>7) protect= pts[7].charAt(0)=='Y';
    if (l>8) once= pts[8].charAt(0)=='Y';
    if (l>9) oncev= pts[9].charAt(0)=='Y'; }

  protected GPanel getObject(){
    // The panel is created on first use and then kept. Any object registered under that class name
    // is removed before it is created.
    if (object==null && objectname!=null){
      String s= "exc.tea."+objectname;
      G.removeObject(s);
      object=G.createObject(s); }
    return object; } }
