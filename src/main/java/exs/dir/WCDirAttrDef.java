package exs.dir;

import exc.com.GField;
import exc.com.GRow;
import exc.com.GUtil;
import exc.com.WCCreateObjectException;
import exc.com.WCDate;
import exc.com.WCUtil;

import java.math.BigDecimal;

import exs.cfg.R;
import exs.cfg.WCRegistry;
import exs.db.WCDBException;
import exs.db.WCDBFormat;
import exs.db.WCDBUtil;
import exs.serv.WC;
import exs.serv.WCLogger;
import exs.serv.WCMessageDigest;
import exs.serv.WCSecurity;

//################################################################
/**
 * WebConnect: Directory Interface: Attribute definition</P>
 * <p>
 * Used to encapsulate the directory table columns (case-sensitive)<BR>
 * and correspoding LDAP attribute names (case-insensitive).<BR>
 <PRE>
 COLUMNS         LDAP ATTR      TYPE LENGTH
 ==========================================
 USERID          userid          U    64
 COMPID          compid          N
 EMPORG          emporg          T     5
 EMPNO           empno           T    20
 QID             uid             T    15
 EMAIL           email           T    64
 FIRSTNAME       firstname       T    32
 MIDDLEINIT      middleinit      T     1
 LASTNAME        lastname        T    32
 APPRID          apprid          U    64
 PASSWORD        password        H    14
 ENTRYDATE       entrydate       D
 LOCKED          locked          T     1
 PAYCURR         paycurr         T     3
 OPENTEXT1       corpcardno      T    64
 UINFO           uinfo           T    32
 OPENTEXT2       pcardno         T    64
 OPENDATE1       reg_date        D
 OPENDATE2       opendate2       D
 OPENNUM1        usr_flags       N
 OPENNUM2        opennum2        N
 SERVERID        serverid        T    64
 LANG            lang            U     5
 ALTAPPRID       altapprid       U    64
 CTYID           ctyid           T     6
 CHALLNG_QUEST   challng_quest   E   128
 CHALLNG_ANS     challng_ans     E    64
 FIRST_LOGON_IND first_logon     T     1
 </PRE>
 */
//################################################################

public class WCDirAttrDef {

  protected static final char UPPERCASE_TEXT = 'U';  
  protected static final char TEXT = 'T';
  protected static final char DATE = 'D';
  protected static final char NUMBER = 'N';
  protected static final char HASHED = 'H';
  protected static final char ENCRYPTED = 'E';

  protected static final char[] TYPE_SET = { 
    UPPERCASE_TEXT,
    TEXT,
    DATE,
    NUMBER,
    HASHED,
    ENCRYPTED
  };
   
  private String name_;  // attribute name...
  private char type_;
  private int length_;
  
  private String dbColumnName_;

  public WCDirAttrDef(
    String name, 
    char type, 
    String dbColumnName,
    int len
  )
   throws exs.dir.WCDirException
  {
  	 if(!isValidType(type))
  	 	throw new WCDirException(
           new Character(type).toString(),
           1132);

    name_ = name;
    length_ = len;

    type_ = type; 
    dbColumnName_ = dbColumnName;
  }
  
  public final boolean equals(String attr)
  {
    return name_.equals(attr);
  }
  
  public String getColumnName() 
  {
    return dbColumnName_;
  }
  
  public final int getLength()
  {
    return length_;
  }

  public final String getName()
  {
    return name_;
  }
  
  public boolean isType(char type)
  {
    return type == type_;
  }

  //--------------------------------------------------------------
  /**TRANSLATE A DATABASE VALUE INTO A DIRECTORY ATTRIBUTE STRING
   */
  //--------------------------------------------------------------
  public String fromDBValue(GField field)
    throws WCDirException
  {
  	 String value;
    
    if(field != null) {
      // field type 3 is a date column
      if (field.getType() == 3)
        value = WCDate.format(field.getDate(), 0, '\0');
      else{
        value = field.getText();
        if(isType(ENCRYPTED) && value.length() > 0) {
          try{
            //Decrypt the value
            value = WCDBUtil.decryptString(value);
          } catch (WCDBException e) {
            throw new WCDirException(e);
          }  
        }
      }
	 }
	 else {
	 	value = "";
	 }

    return value;
  }

  //--------------------------------------------------------------
  /**TRANSLATE A DIRECTORY ATTRIBUTE STRING TO A FORMATTED STRING
   * for update/insert into database.
   *
   * @throws exs.dir.WCDirException for invalid input or unexpected
   * problems.
   */
  //--------------------------------------------------------------
  public String formatDBValue(
    WCDirEntry dirEntry, 
    String str
  )
    throws WCDirException
  {
    String value = "NULL"; 

    switch(type_) {
    case UPPERCASE_TEXT:
      if(str.length() > 0) {
        checkLength(str);
        value = WCDBFormat.textToDB(str.toUpperCase());
      }
      break;
      
    case TEXT:
      if(str.length() > 0) {
        checkLength(str);
        value = WCDBFormat.textToDB(str);
      }
      break;
      
    case DATE:
      value = yyyymmddToDBDate(str); 
      break;
      
    case NUMBER:
      if(str.length() > 0) {
        // numeric attributes are _not_ restricted by length
        try {
          new BigDecimal(str);
        }
        catch(NumberFormatException e) {
          throw new WCDirException(
            "Invalid numeric value for " + name_ + ": " + str);
        }
        value = str;
      }
      break;

    case HASHED:
      if(str.length() > 0) {
        checkLength(str);
        if(!isPasswordCaseSensitive()) {
          str = str.toUpperCase();
        }
        str = dirEntry.getValue("userid").toUpperCase() +
          dirEntry.getValue("uid").toUpperCase() +
          str;
        value = WCMessageDigest.digest(str);

        // Replace a trailing "==" with "**".

        if (value.endsWith("==")) {

         value = value.substring(0, value.length()-2);
         value += "**";

        }

        value = WCDBFormat.textToDB(value);
      }
      break;
      
    case ENCRYPTED:
      if(str.length() > 0) {
        checkLength(str);
        try {
          value = WCDBFormat.textToDB(WCDBUtil.encryptString(str));
        }catch(WCDBException e) {
          WCLogger.stackTraceLog(this, e);
          throw new WCDirException("Unable to process string for database.");
        }        
      }
      break;  	 
    }
    return value;
  }
  
  private boolean isValidType(char type) 
  {
	boolean found = false;
	for(int i = 0; i < TYPE_SET.length; i++) {
	  if(type == TYPE_SET[i]) {
	  	found = true;
	  	break;
	  }
	}
	return found;
  }
  
  private double yyyymmddToDate(final String yyyymmdd) 
  {
    double date = 0;
    int yyyy, mon, dd;
    if(yyyymmdd.length() == 8) {
      mon  = WCUtil.str2int(yyyymmdd.substring(4, 6));
      dd   = WCUtil.str2int(yyyymmdd.substring(6, 8));
      yyyy = (int)GUtil.str2num(yyyymmdd.substring(0, 4));
      date = WCDate.getDate(yyyy, mon, dd);
    }
    return date;
  }
  
  private String yyyymmddToDBDate(final String date) 
  throws WCDirException 
  {
    try {
      String dbDate = "NULL";
      double number = yyyymmddToDate(date);
      if(number > 0) {
        dbDate = WCDBFormat.dateToDB(number);
      }
      return dbDate;
    }
    catch(Exception e) {
      throw new WCDirException(date, 1133);
    }
  }
  
  private void checkLength(String str)
    throws WCDirException
  {
  	 if (str.length() > length_)
  	 	throw new WCDirException(str, 1117);
  }

  private boolean isPasswordCaseSensitive()
    throws WCDirException
  {
    WCRegistry reg = WC.getRegistry();
    GRow svr = reg.getRow("SERVER");        
    String securityClassName = svr.getText(R.SVR_SECURITY_CLASS);
    WCSecurity securityObject;
    try
    {
      securityObject = (WCSecurity) WCUtil.newObject(
        securityClassName, wcSecurityClass != null ?
                           wcSecurityClass :
                           (wcSecurityClass = classForName("exs.serv.WCSecurity")));
    }
    catch(WCCreateObjectException e)
    {
      throw new WCDirException(
        toString() + " : " + e.getMessage());
    }
    return securityObject.passwordCaseSensitive();
  }  
  
  // cached WCSecurity class
  private static Class wcSecurityClass;
  
  /**
   * Call to Class.forName() that can throw something different to
   * the declared <strong>ClassNotFoundException</strong> :
   * <strong>NoClassDefFoundError</strong>, if the class file or its
   * required ancestors cannot be found.
   */
  static final Class classForName(String className)
  {
    try
    {
      return  Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }  
}
