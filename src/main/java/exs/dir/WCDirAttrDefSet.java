/*
 * Holds a fixed table of 28 directory attributes, each row giving a database column name, a type
 * code, a maximum length and an attribute name, kept in four static arrays that share one index.
 * The constructor turns every row into a WCDirAttrDef, stores it in a hashtable keyed by the
 * lowercased attribute name, and builds the comma-separated list of all column names once. Lookups
 * through get lowercase the requested name, so attribute names match regardless of case, while
 * column names come back exactly as stored.
 */
package exs.dir;

import java.util.Enumeration;
import java.util.Hashtable;

public class WCDirAttrDefSet
{
  /**
   * Entry i of each of the four arrays describes the same attribute, so adding or removing a row
   * means changing all four and the array size of 28 together.
   */
  private static String[] COLNAME = new String[28];
  private static char[] TYPE = new char[28];
  private static int[] LEN = new int[28];
  private static String[] ATTR = new String[28];

  /**
   * Each type code must be one that WCDirAttrDef accepts, or the constructor throws; rows of type
   * N and D carry length 0 because WCDirAttrDef never length-checks those types.
   */
  static 
  {
    COLNAME[0] = "USERID";
    TYPE[0] = 'U';
    LEN[0] = 64;
    ATTR[0] = "userid";
    
    COLNAME[1] = "COMPID";
    TYPE[1] = 'N';
    LEN[1] = 0;
    ATTR[1] = "compid";
    
    COLNAME[2] = "EMPORG";
    TYPE[2] = 'T';
    LEN[2] = 5;
    ATTR[2] = "emporg";
    
    COLNAME[3] = "EMPNO";
    TYPE[3] = 'T';
    LEN[3] = 20;
    ATTR[3] = "empno";
    
    // Column QID is exposed as attribute "uid", and the password hashing in WCDirAttrDef reads the
    // value under that name.
    COLNAME[4] = "QID";
    TYPE[4] = 'T';
    LEN[4] = 15;
    ATTR[4] = "uid";
    
    COLNAME[5] = "EMAIL";
    TYPE[5] = 'T';
    LEN[5] = 64;
    ATTR[5] = "email";
    
    COLNAME[6] = "FIRSTNAME";
    TYPE[6] = 'T';
    LEN[6] =32;
    ATTR[6] = "firstname";
    
    COLNAME[7] = "MIDDLEINIT";
    TYPE[7] = 'T';
    LEN[7] = 1;
    ATTR[7] = "middleinit";
    
    COLNAME[8] = "LASTNAME";
    TYPE[8] = 'T';
    LEN[8] = 32;
    ATTR[8] = "lastname";
    
    COLNAME[9] = "APPRID";
    TYPE[9] = 'U';
    LEN[9] = 64;
    ATTR[9] = "apprid";
    
    // The only hashed row; its length of 14 limits the plain input checked before hashing, not the
    // stored digest.
    COLNAME[10] = "PASSWORD";
    TYPE[10] = 'H';
    LEN[10] = 14;
    ATTR[10] = "password";
    
    COLNAME[11] = "ENTRYDATE";
    TYPE[11] = 'D';
    LEN[11] = 0;
    ATTR[11] = "entrydate";
    
    COLNAME[12] = "LOCKED";
    TYPE[12] = 'T';
    LEN[12] = 1;
    ATTR[12] = "locked";
    
    COLNAME[13] = "PAYCURR";
    TYPE[13] = 'T';
    LEN[13] = 3;
    ATTR[13] = "paycurr";
    
    COLNAME[14] = "OPENTEXT1";
    TYPE[14] = 'T';
    LEN[14] = 64;
    ATTR[14] = "corpcardno";
    
    COLNAME[15] = "UINFO";
    TYPE[15] = 'T';
    LEN[15] = 32;
    ATTR[15] = "uinfo";
        
    COLNAME[16] = "OPENTEXT2";
    TYPE[16] = 'T';
    LEN[16] = 64;
    ATTR[16] = "pcardno";
        
    COLNAME[17] = "OPENDATE1";
    TYPE[17] = 'D';
    LEN[17] = 0;
    ATTR[17] = "reg_date";
        
    COLNAME[18] = "OPENDATE2";
    TYPE[18] = 'D';
    LEN[18] = 0;
    ATTR[18] = "opendate2";
        
    COLNAME[19] = "OPENNUM1";
    TYPE[19] = 'N';
    LEN[19] = 0;
    ATTR[19] = "usr_flags";
    
    COLNAME[20] = "OPENNUM2";
    TYPE[20] = 'N';
    LEN[20] = 0;
    ATTR[20] = "opennum2";
    
    COLNAME[21] = "SERVERID";
    TYPE[21] = 'T';
    LEN[21] = 64;
    ATTR[21] = "serverid";
    
    COLNAME[22] = "LANG";
    TYPE[22] = 'U';
    LEN[22] = 5;
    ATTR[22] = "lang";
    
    COLNAME[23] = "ALTAPPRID";
    TYPE[23] = 'U';
    LEN[23] = 64;
    ATTR[23] = "altapprid";
    
    COLNAME[24] = "CTYID";
    TYPE[24] = 'T';
    LEN[24] = 6;
    ATTR[24] = "ctyid";
    
    COLNAME[25] = "CHALLNG_QUEST";
    TYPE[25] = 'E';
    LEN[25] = 128;
    ATTR[25] = "challng_quest";
    
    COLNAME[26] = "CHALLNG_ANS";
    TYPE[26] = 'E';
    LEN[26] = 64;
    ATTR[26] = "challng_ans";
    
    COLNAME[27] = "FIRST_LOGON_IND";
    TYPE[27] = 'T';
    LEN[27] = 1;
    ATTR[27] = "first_logon";
  }
  
  /**
   * A duplicate attribute name in ATTR would silently replace the earlier definition here.
   */
  private Hashtable attrDefSet_ = new Hashtable();
  private String columnNames_;
  
  public WCDirAttrDefSet()
    throws WCDirException
  {
  	// The test i < ATTR.length is always true inside the loop, so a comma precedes every column
  	// but the first, giving "USERID,COMPID,EMPORG,...".
  	StringBuffer colNames = new StringBuffer(256);
    for(int i = 0; i < ATTR.length; i++){
      WCDirAttrDef attrDef = new WCDirAttrDef(ATTR[i], TYPE[i], COLNAME[i], LEN[i]);
      attrDefSet_.put(attrDef.getName().toLowerCase(), attrDef);
      
      // for getColumnNames() method.
      if(i > 0 && i < ATTR.length) {
        colNames.append(",");
      }
      colNames.append(attrDef.getColumnName());
    }
    columnNames_ = colNames.toString();
  }    
  
  public WCDirAttrDef get(String name) 
    throws WCDirException
  {
      // A null name throws NullPointerException here; an unknown name throws WCDirException with
      // code 1100.
      WCDirAttrDef attrDef = (WCDirAttrDef)attrDefSet_.get(name.toLowerCase());
   	if(attrDef == null) {
  	  throw new WCDirException(name, 1100);
  	}
    return attrDef;
  }
  
  public String[] getAttributes() 
  {
    // Returns the shared static array itself in table order, not a copy.
    return ATTR;
  }
  
  
  //--------------------------------------------------------------
  /**Get the column names
   */
  //--------------------------------------------------------------
  public String getColumnNames()
  {
  	 return columnNames_;
  }
  
  /**
   * Null means all columns; otherwise columns follow the order of the given names, any unknown
   * name aborts with the exception from get, and an empty array yields an empty string.
   */
  public String getColumnNames(String[] interestedAttributes) 
    throws WCDirException 
  {
    String colNames;
  	if(interestedAttributes != null){
  	  StringBuffer sb = new StringBuffer();
      for(int i = 0; i < interestedAttributes.length; i++) {
        WCDirAttrDef attrDef = this.get(interestedAttributes[i]);    
        if(sb.length() > 0) {
          sb.append(",");
        }
        sb.append(attrDef.getColumnName());
      }
      colNames = sb.toString();
  	}
  	else {
  	  colNames = getColumnNames();
  	}
  	return colNames;
  }
  
  /**
   * Hashtable enumeration order is not the table order of ATTR.
   */
  public Enumeration elements()
  {
  	return attrDefSet_.elements();
  }
  
}
