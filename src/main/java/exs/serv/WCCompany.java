package exs.serv;

import exc.com.GRow;
import exc.com.WCComparable;
import exc.com.WCDate;
import exc.com.WCUtil;

import exs.cfg.MC;
import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBQuery;
import exs.user.WCUser;

/**
 * A company row of MCCOMP with its MCCOMPPROD products, plus per-company objects built on first
 * use. Ordering and equality for WCComparable go by name only.
 */
public class WCCompany implements Cloneable, WCComparable {
  public static final String ACTIVE_STATUS = "A";
  public static final String DISABLED_STATUS = "D";
  public static final String PENDING_STATUS = "P";

  /**
   * Company ID 0 marks the system company. It is always current and gets WCSystemCompanyGroups.
   */
  public static int SYSTEM_COMPANY_ID = 0;

  /**
   * The parameter indices in setInsertColumns follow this column order.
   */
  private static final String INSERT =
"INSERT INTO MCCOMP (COMPID,COMPKEY,COMPNAME,STATUS,SSO_URL,DOMAINS,LOGLEVEL,MNEMONIC,LAST_USER,LAST_UPDATE) VALUES (?,?,?,?,?,?,?,?,?,?)";

  /**
   * Parameters 0-7 fill the SET list and 8-9 the WHERE clause. Both use companyId_ and companyKey_
   * as held in memory, so a row whose stored key differs is not updated.
   */
  private static final String UPDATE =
"UPDATE MCCOMP SET COMPKEY=?,COMPNAME=?,STATUS=?,SSO_URL=?,DOMAINS=?,MNEMONIC=?,LAST_USER=?,LAST_UPDATE=? WHERE COMPID=? AND COMPKEY=?";

  private static final String DELETE_COMPPROD =
    "DELETE FROM MCCOMPPROD WHERE COMPID=?";

  private static final String INSERT_COMPPROD =
    "INSERT INTO MCCOMPPROD (COMPID,PRODID,REGAPP_IND,SELF_REG_IND) VALUES (?,?,?,?)";

  // COMPANY properties
  protected String              companyName_;
  protected int                 companyId_;
  protected String              companyKey_ = "";
  protected String              singleSignOnURL_ = "";
  protected String              emailDomains_ = "";
  protected String              status_ = "";
  protected String              mnemonic_ = "";
  protected String              lastUser_ = "";   // Who last modified company
  protected double              lastUpdate_ = 0;  // When last modified company
  protected String              dbName_ = "";
  protected GRow                products_;

  // Cached objects
  protected WCLanguage          defLanguage_;
  protected WCCompanyGroups     groups_;
  protected WCCompanyPrivileges privileges_;
  protected WCCompanyRegistry   registry_;
  protected WCCompanyData       data_;
  protected WCCompanyProfiles   profiles_;

  // Cached information used for the object reference instances
  private String                objectId_;
  private String                objectInstance_;
  private volatile WCObjectReferenceManager objectRef_;

  /**
   * <method>
   * <summary>Create a newly registered company.</summary>
   * <param name="companyId">[IN] Company ID.</param>
   * </method>
   */
  protected WCCompany(int companyId) {
    // Starts with an empty name and database name, ACTIVE status and no products.
    this(companyId, "", "");
  }  // End of constructor

  /**
   * <method>
   * <summary>Create a company.</summary>
   * <param name="companyId">[IN] Company ID.</param>
   * <param name="name">[IN] Company Name.</param>
   * <param name="dbName">[IN] Database name</param>
   * </method>
   */
  protected WCCompany(int companyId, String name, String dbName) {
    companyId_   = companyId;
    companyName_ = name;
    status_ = ACTIVE_STATUS;

    // The check runs after the fields are assigned, but a null name or database name still stops
    // construction.
    if (companyName_ == null) {
      throw new IllegalArgumentException("Company name parm (name) is missing.");
    }

    dbName_ = dbName;
    if (dbName_ == null) {
      throw new IllegalArgumentException("Database name parm (db) is missing.");
    }

    products_ = new GRow();
    try {
      // Every company starts with the same built-in en_US language. The checked exception is
      // rethrown unchecked.
      defLanguage_ = new WCLanguage("en_US", "en_US~English (USA)~mm/dd/yy^1~.^,^3^-^-1.1");
    } catch (WCServerException e) {
      throw new RuntimeException("WCCompany: " + e.getMessage());
    }
  }  // End of constructor

  /**
   * <method>
   * <summary>Initialize a company from GRow objects stored in register array</summary>
   * <param name="company">[IN] Company row from Company Register</param>
   * <param name="products">[IN] Products purchased by company</param>
   * </method>
   */
  protected WCCompany(GRow company, GRow products) throws WCServerException {
    this(company, products, false);
  }

  /**
   * <method>
   * <summary>Initialize a company from GRow objects stored in register array</summary>
   * <param name="company">[IN] Company row from Company Register</param>
   * <param name="products">[IN] Products purchased by company</param>
   * <param name="fGenerateCompanyId">[IN] generate a company ID if it is 0</param>
   * </method>
   */
  protected WCCompany(GRow company, GRow products, boolean fGenerateCompanyId) throws WCServerException {
    dbName_ = "db";
    fromGRow(company, products, fGenerateCompanyId);
    try {
      defLanguage_ = new WCLanguage("en_US", "en_US~English (USA)~mm/dd/yy^1~.^,^3^-^-1.1");
    } catch (WCServerException e) {
      throw new RuntimeException("WCCompany: " + e.getMessage());
    }
  }  // End of constructor

  /**
   * <method>
   * <summary>Initialize a company from GRow objects stored in register array</summary>
   * <param name="company">[IN] Company row from Company Register</param>
   * <param name="products">[IN] Products purchased by company</param>
   * </method>
   */
  public void fromGRow(GRow company, GRow products) throws WCServerException {
    fromGRow(company, products, false);
  }  // fromGRow

  /**
   * <method>
   * <summary>Return the company ID as Integer.</summary>
   * </method>
   */
  public int getId() {
    return companyId_;
  }

  /**
   * <method>
   * <summary>Return the company ID as String.</summary>
   * </method>
   */
  public String getIdString() {
    return Integer.toString(companyId_);
  }

  /**
   * <method>
   * <summary>Return the company default language.</summary>
   * </method>
   */
  public WCLanguage getDefaultLanguage() {
    return defLanguage_;
  }

  /**
   * <method>
   * <summary>Return the company default database name.</summary>
   * </method>
   */
  public String getDBName() {
    return dbName_;
  }

  /**
   * <method>
   * <summary>Return the company mnemonic.</summary>
   * </method>
   */
  public String getMnemonic() {
    return mnemonic_;
  }

  /**
   * <method>
   * <summary>Return the company name.</summary>
   * </method>
   */
  public String getName() {
    return companyName_;
  }  // End of getName

  /**
   * Returns the registry object of the company.
   */
  public WCCompanyRegistry getRegistry() throws WCServerException {
    // Check if the cache object is valid
    if (registry_ == null || !registry_.isCurrent()) {
      synchronized (this) {
        // Rechecked under the lock so that a thread which waited does not rebuild an object
        // another thread has just replaced.
        if (registry_ == null || !registry_.isCurrent()) {
          registry_ = new WCCompanyRegistry(this);
        }
      }
    }

    return registry_;
  }  // End of getRegistry

  /**
   * Returns the data object of the company.
   */
  public WCCompanyData getData() throws WCServerException {
    if (data_ == null) {
      synchronized (this) {  // Note: "data_" is not checked for current
        if (data_ == null) {
          data_ = new WCCompanyData(this);
        }
      }
    }

    // The profiles object depends on the data object
    getProfiles();

    return data_;
  }  // End of getData


  /**
   * Returns the privileges object of the company.
   */
  public WCCompanyPrivileges getPrivileges() throws WCServerException  {
    if (privileges_ == null || !privileges_.isCurrent()) {
      synchronized (this) {
        if (privileges_ == null || !privileges_.isCurrent()) {
          privileges_ = new WCCompanyPrivileges(companyId_);
        }
      }
    }

    return privileges_;
  }  // End of getPrivileges


  /**
   * Returns the groups object of the company.
   */
  public WCCompanyGroups getGroups() throws WCServerException  {
    if (groups_ == null || !groups_.isCurrent()) {
      synchronized (this) {
        if (groups_ == null || !groups_.isCurrent()) {
          // getPrivileges is called while this monitor is held. Java locks are reentrant, so the
          // call does not block.
          if (companyId_ == SYSTEM_COMPANY_ID) {
            groups_ = new WCSystemCompanyGroups(companyId_, getPrivileges());
          } else {
            groups_ = new WCCompanyGroups(companyId_, getPrivileges());
          }
        }
      }
    }

    return groups_;
  }  // End of getGroups


  /**
   * Returns the profile object of the company.
   */
  public WCCompanyProfiles getProfiles() throws WCServerException  {
    if (profiles_ == null || !profiles_.isCurrent()) {
      synchronized (this) {
        if (profiles_ == null || !profiles_.isCurrent()) {
          profiles_ = new WCCompanyProfiles(this);
          // data_ is linked as it stands. If getProfiles runs before getData, it is still null
          // here; getData builds it before calling.
          profiles_.setProfileLinks(data_);
        }
      }
    }

    return profiles_;
  }  // End of getProfiles


  /**
   * Determines if this company data is current.
   */
  public boolean isCurrent() throws WCServerException {
    boolean fCurrent;

    // The system company skips the object-reference check. getObjectReference() is evaluated
    // before its arguments, so objectInstance_ and objectId_ are set by the time they are read.
    if (isSystem())
      fCurrent = true;
    else
      fCurrent = getObjectReference().isCurrent(0, objectInstance_, objectId_);

    return fCurrent;
  }  // End of isCurrent


  /**
   * Determines if this company is a system company.
   */
  public boolean isSystem() {
    return (companyId_ == SYSTEM_COMPANY_ID);
  }  // End of isSystem


  /**
   * Gets row representation of this object.
   */
  public GRow toGRow() throws WCServerException {
    // Columns 0-8 match the layout read by fromGRow. Column 9 holds the products, 11 the log level
    // from WCCompanyFactory and 12 the profiles row; column 10 is left unset.
    GRow row = new GRow();
    row.setNumber(MC.COMP_COMPID, companyId_);
    row.setText(MC.COMP_COMPKEY, companyKey_);
    row.setText(MC.COMP_COMPNAME, companyName_);
    row.setText(MC.COMP_STATUS, status_);
    row.setText(MC.COMP_SSOURL, singleSignOnURL_);
    row.setText(MC.COMP_DOMAINS, emailDomains_);
    row.setText(MC.COMP_LAST_USER, lastUser_);
    row.setDate(MC.COMP_LAST_UPDATE, lastUpdate_);
    row.setRow(MC.COMP_PRODUCTS, products_);
    row.setNumber(MC.COMP_LOGSETTING, WCCompanyFactory.instance().getLogLevel(companyId_));
    row.setText(MC.COMP_MNEMONIC, mnemonic_);
    row.setRow(MC.COMP_PROFS, getProfiles().toGRow());
    return row;
  }  // End of toGRow

  /**
   * <method>
   * <summary>Clone a company object.</summary>
   * </method>
   */
  public Object clone()  {
    try {
      // This is a shallow copy. Cached objects are cleared so the clone builds its own, but
      // products_, defLanguage_ and the object-reference fields are shared with the original.
      WCCompany clone = (WCCompany)super.clone();
      clone.groups_ = null;
      clone.privileges_ = null;
      clone.registry_ = null;
      clone.data_ = null;
      clone.profiles_ = null;
      return clone;
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  } // End of clone

  // Implementations for WCComparable methods
  public boolean isLessThan(WCComparable compObj, int index) {
    WCCompany other = (WCCompany)compObj;
    // Uses String.compareTo, so the comparison is case-sensitive. The index argument is ignored.
    return (companyName_.compareTo(other.getName()) < 0);
  }

  public boolean isGreaterThan(WCComparable compObj, int index) {
    WCCompany other = (WCCompany)compObj;
    return (companyName_.compareTo(other.getName()) > 0);
  }

  public boolean isEqualTo(WCComparable compObj, int index) {
    WCCompany other = (WCCompany)compObj;
    return (companyName_.compareTo(other.getName()) == 0);
  }

  /**
   * Persists the company data to database.
   */
  protected void persist(WCUser user) throws WCServerException {
    int count                     = 0;
    String     statement          = "";
    WCDBQuery       query = new WCDBQuery();
    WCDBConnection  conn  = null;
    double      ts    = WCDate.now();
    String      lastUser         = user.getUserid().toUpperCase();
    WCCompanyInstaller installer;

    // A lastUpdate_ that truncates to 0 marks a company that was never stored, so it is inserted.
    // For example, 0.4 also leads to an insert.
    if (((int)lastUpdate_) == 0) {
      statement = INSERT;
      setInsertColumns(query, lastUser, ts);
    } else {
      statement = UPDATE;
      setUpdateColumns(query, lastUser, ts);
    }

    try {
      conn = WCDBConnFactory.getConnection("db");

      try {
        count = query.executeUpdate(conn, statement, false);
        // Exactly one row must change. An UPDATE that matches no COMPID/COMPKEY pair fails with
        // 1412.
        if (count != 1) {
          WCLogger.errorLog(this, "No rows inserted/updated for statement=" + query.getLastStatement());
          throw new WCDBException(query.getLastStatement(), 1412);
        }
      } catch (WCDBException e) {
        // A duplicate key is reported as 1704, carrying the name and ID.
        if (conn.isDuplicate(e))
          throw new WCServerException(companyName_, Integer.toString(companyId_), 1704);
        else
          throw e;
      }

      // Store products
      persistProducts(conn, query, lastUpdate_);

      // These are set only after the row and products are written. A failed insert leaves
      // lastUpdate_ at 0, so the next call inserts again.
      lastUser_   = lastUser;
      lastUpdate_ = ts;

      // Install default setting for the newly created company.

      installer = new WCCompanyInstaller(this);
      // New companies get the full install; updates rerun the init scripts and default tasks.
      if (statement.equals(INSERT))
        installer.install(user);
      else if (statement.equals(UPDATE)) {
        // Also execute initialization scripts and re-create new tasks
        installer.runInitScripts(user);
        installer.installDefaultTasks(user);
      }

      // Update reference
      updateObjectReference();
    } finally {
      // Runs even when the installer or the reference update throws.
      WCDBConnFactory.disconnect(conn);
    }
  }  // End of persist

  protected void persistProducts(WCDBConnection conn,
                                WCDBQuery    query,
                                double          dateHr) throws WCServerException {
    int    count       = 0;

    // All product rows are deleted and rewritten, so an empty products_ leaves the company with
    // none. The shared query is rebound before each statement.
    query.setInteger(0, companyId_);
    // Delete existing products
    count = query.executeUpdate(conn, DELETE_COMPPROD, false);

    // Add all products
    for (int i = 0; i < products_.count(); i++) {
      GRow product = products_.getRow(i);
      query.setInteger(0, companyId_);
      // In a product row, column 1 is the product ID and columns 2 and 3 are the REGAPP and
      // SELF_REG indicators.
      query.setInteger(1, (int)product.getNumber(MC.COMPPROD_PRODID));
      query.setString(2, product.getText(MC.COMPPROD_REGAPP_IND));
      query.setString(3, product.getText(MC.COMPPROD_SELF_REG_IND));

      count = query.executeUpdate(conn, INSERT_COMPPROD, false);
      if (count != 1) {
        WCLogger.errorLog(this, "No rows inserted/updated for statement=" + query.getLastStatement());
        throw new WCDBException(query.getLastStatement(), 1412);
      }
    }
  }


  protected void setInsertColumns(WCDBQuery query, String user, double date) throws WCServerException {
    query.setInteger(0, companyId_);
    query.setString(1, companyKey_);
    query.setString(2, companyName_);
    query.setString(3, status_);
    query.setString(4, singleSignOnURL_);
    query.setString(5, emailDomains_);
    // LOGLEVEL is always written as 12 on insert. UPDATE does not set it.
    query.setInteger(6, 12);
    query.setString(7, mnemonic_);
    query.setString(8, user);
    query.setTimeStamp(9, date);
  }

  protected void setUpdateColumns(WCDBQuery query, String user, double date) throws WCServerException {
    query.setString(0, companyKey_);
    query.setString(1, companyName_);
    query.setString(2, status_);
    query.setString(3, singleSignOnURL_);
    query.setString(4, emailDomains_);
    query.setString(5, mnemonic_);
    query.setString(6, user);
    query.setTimeStamp(7, date);
    query.setInteger(8, companyId_);
    query.setString(9, companyKey_);
  }  // End of setUpdateColumns

  /**
   * Update the references of company.
   */
  protected void updateObjectReference() throws WCServerException {
    // As in isCurrent, getObjectReference() runs first, so objectInstance_ is set before it is
    // passed.
    getObjectReference().update(0, objectInstance_);
  }  // End of updateObjectReference


  /**
   * Clear the cached objects. This is to be used by the factory to re-set the object.
   */
  protected synchronized void clearCachedObjects() {
    // registry_ and data_ are kept, and the next getter call rebuilds the three cleared objects.
    // The method locks the same monitor as the lazy getters.
    groups_ = null;
    privileges_ = null;
    profiles_ = null;
  }  // End of clearCachedObjects


  /**
   * Creates a new company ID.
   */
  private int createCompanyId() throws WCServerException {
    // Create a sequence starting from 1 to Max-1
    WCSequence seq = WCSequenceFactory.create("COMPID", 1, Integer.MAX_VALUE - 1);

    // Return the next sequence
    return seq.next();
  }  // End of createCompanyId


  /**
   * Creates new company key.
   */
  private String createCompanyKey() throws WCServerException  {
    WCDate d = new WCDate();
    // The key is derived from companyId_ and the current date and time, so companyId_ must be set
    // first.
    return WCMessageDigest.digest(companyId_ + d.format(0, '-') + '-' + d.format(11));
  }  // End of createCompanyKey

  /**
   * Initialize the company data from GRow object.
   */
  private void fromGRow(GRow company, GRow products, boolean fGenerateCompId) throws WCServerException {
    dbName_ = "db";
    companyId_       = (int)company.getNumber(MC.COMP_COMPID);
    // A zero ID is replaced only when generation is requested. This step must come before the key
    // is created below.
    if (fGenerateCompId && companyId_ == 0) companyId_ = createCompanyId();

    companyName_     = company.getText(MC.COMP_COMPNAME);
    companyKey_      = company.getText(MC.COMP_COMPKEY);
    // A blank key is replaced with a newly generated one, and a blank status defaults to ACTIVE.
    if (companyKey_.trim().length() == 0) companyKey_  = createCompanyKey();
    singleSignOnURL_ = company.getText(MC.COMP_SSOURL);
    emailDomains_    = company.getText(MC.COMP_DOMAINS);
    status_          = company.getText(MC.COMP_STATUS);
    if (status_.trim().length() == 0) status_= ACTIVE_STATUS;

    mnemonic_        = company.getText(MC.COMP_MNEMONIC).toUpperCase();  //CASE SENSITIVE
    lastUser_        = company.getText(MC.COMP_LAST_USER);
    lastUpdate_      = company.getDate(MC.COMP_LAST_UPDATE);
    products_        = products;
  }  // End of fromGRow


  public GRow getProducts() {
    return products_;
  }

  public boolean isValidProduct(String productString) {
    boolean fValid;

    // null is never valid. Any other string is converted with WCUtil.str2int and checked as a
    // product ID.
    if (productString != null)
      fValid = isValidProduct(WCUtil.str2int(productString));
    else
      fValid = false;

    return fValid;
  } // End of isValidProduct

  public boolean isValidProduct(int productId) {
    // Check if product is found
    boolean validProduct = false;
    for (int i = 0; i < products_.count(); i++) {
      GRow product = products_.getRow(i);
      // A linear scan of column 1 of each product row, stopping at the first match.
      if ((int)product.getNumber(MC.COMPPROD_PRODID) == productId) {
        validProduct = true;
        break;
      }
    }

    return validProduct;
  } // End of isValidProduct

  private WCObjectReferenceManager getObjectReference() throws WCServerException {
    // Company references
    if (objectRef_ == null) {
      synchronized (this) {
        if (objectRef_ == null) {
          WCObjectReferenceManager ref = WCObjectReferenceManager.instance();
          // The instance name is "Company^" followed by the ID, for example "Company^42". It is
          // built once per object.
          objectInstance_ = "Company^" + companyId_;
          objectId_ = ref.getObjectId(0, objectInstance_);
          objectRef_ = ref;
        }
      }
    }

    return objectRef_;
  }  // End of getObjectReference
}  // End of WCCompany class
