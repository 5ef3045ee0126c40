package exs.serv;

import exc.com.GRow;

import exs.cfg.MC;
import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBQuery;
import exs.util.WCQuickSort;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the company objects of the server: one WCCompany per MCCOMP row with its MCCOMPPROD
 * products, and the company each thread is registered for. The system company 0 always exists.
 * A company whose MCOBJECT entry has moved on is read again and replaced. The log level of each
 * company (MCCOMP.LOGLEVEL) is kept here, so the logger never needs the database.
 */
public class WCCompanyFactory {
  /**
   * Columns 0-8 are the layout WCCompany.fromGRow reads; column 9 is the log level.
   */
  private static final String SELECT_COMP =
    "SELECT COMPID,COMPKEY,COMPNAME,STATUS,SSO_URL,DOMAINS,MNEMONIC,LAST_USER,LAST_UPDATE,LOGLEVEL FROM MCCOMP";
  private static final String SELECT_COMPPROD =
    "SELECT COMPID,PRODID,REGAPP_IND,SELF_REG_IND FROM MCCOMPPROD";
  private static final String SELECT_PROD =
    "SELECT PRODID,PRODNAME,APPLET_NAME,APPLET_VERSION FROM MCPROD ORDER BY PRODID";
  private static final String UPDATE_LOGLEVEL =
    "UPDATE MCCOMP SET LOGLEVEL=? WHERE COMPID=?";

  private static final int COL_LOGLEVEL = 9;

  /**
   * The level a company row gets when it is inserted (WCCompany.setInsertColumns).
   */
  private static final int DEFAULT_LOGLEVEL = MC.LOGLEVEL_ERROR | MC.LOGLEVEL_USER;

  private static WCCompanyFactory instance_ = new WCCompanyFactory();

  private Hashtable<Integer, WCCompany> companies_ = new Hashtable<Integer, WCCompany>();
  private Hashtable<Integer, Integer>   logLevels_ = new Hashtable<Integer, Integer>();
  private Hashtable<Thread, WCCompany>  threads_   = new Hashtable<Thread, WCCompany>();
  private GRow                          products_;

  private WCCompanyFactory() {
  }

  public static WCCompanyFactory instance() {
    return instance_;
  }

  /**
   * Loads all companies from MCCOMP and MCCOMPPROD. Runs after the services are up.
   */
  public synchronized void init() throws WCServerException {
    GRow comps = select(SELECT_COMP + " ORDER BY COMPID");
    GRow prods = select(SELECT_COMPPROD + " ORDER BY COMPID,PRODID");

    companies_.clear();
    logLevels_.clear();
    int p = 0;
    for (int i = 0; i < comps.count(); i++) {
      GRow comp = comps.getRow(i);
      int id = (int)comp.getNumber(MC.COMP_COMPID);
      GRow compProds = new GRow();
      while (p < prods.count() && (int)prods.getRow(p).getNumber(MC.COMPPROD_COMPID) < id) {
        p++;
      }
      while (p < prods.count() && (int)prods.getRow(p).getNumber(MC.COMPPROD_COMPID) == id) {
        compProds.addRow(prods.getRow(p++));
      }
      add(comp, compProds);
    }
    if (!companies_.containsKey(WCCompany.SYSTEM_COMPANY_ID)) {
      add(systemRow(), new GRow());
    }
    WCLogger.infoLog(this, "Loaded " + companies_.size() + " companies.");
  }  // End of init

  /**
   * Returns the company; an unknown or no longer current one is read from the database.
   */
  public WCCompany get(int companyId) throws WCServerException {
    WCCompany company = companies_.get(companyId);
    if (company == null || !company.isCurrent()) {
      company = reload(companyId);
    }
    return company;
  }  // End of get

  /**
   * Returns the company the thread is registered for.
   */
  public WCCompany get(Thread thread) throws WCServerException {
    WCCompany company = threads_.get(thread);
    if (company == null) {
      throw new WCThreadNotRegisteredException("Thread " + thread.getName() + " is not registered with a company.");
    }
    return company;
  }  // End of get

  /**
   * Returns the company the thread is registered for, or null.
   */
  public WCCompany getNull(Thread thread) {
    return threads_.get(thread);
  }

  /**
   * Binds the thread to the company, replacing an earlier binding.
   */
  public WCCompany register(int companyId, Thread thread) throws WCServerException {
    WCCompany company = get(companyId);
    threads_.put(thread, company);
    return company;
  }

  public void unregister(Thread thread) {
    threads_.remove(thread);
  }

  /**
   * Returns the companies ordered by name.
   */
  public Enumeration getList() {
    WCCompany[] list = companies_.values().toArray(new WCCompany[0]);
    (new WCQuickSort()).Sort(list, true);
    Vector v = new Vector(list.length);
    for (int i = 0; i < list.length; i++) {
      v.addElement(list[i]);
    }
    return v.elements();
  }  // End of getList

  /**
   * Returns the company ids in ascending order.
   */
  public int[] getListOfCompanyIds() {
    Integer[] keys = companies_.keySet().toArray(new Integer[0]);
    int[] ids = new int[keys.length];
    for (int i = 0; i < keys.length; i++) {
      ids[i] = keys[i].intValue();
    }
    Arrays.sort(ids);
    return ids;
  }

  public boolean exists(int companyId) {
    return companies_.containsKey(companyId);
  }

  public int getLogLevel(int companyId) throws WCServerException {
    Integer level = logLevels_.get(companyId);
    if (level == null) {
      throw new WCServerException(Integer.toString(companyId), 1700);
    }
    return level.intValue();
  }

  /**
   * Stores the log level in MCCOMP.LOGLEVEL, in the caller's transaction.
   */
  public void setLogLevel(int companyId, int level) throws WCServerException {
    get(companyId);
    WCDBQuery query = new WCDBQuery();
    WCDBConnection conn = null;
    try {
      conn = WCDBConnFactory.getConnection("db");
      query.setInteger(0, level);
      query.setInteger(1, companyId);
      if (query.executeUpdate(conn, UPDATE_LOGLEVEL, false) != 1) {
        WCLogger.errorLog(this, "No rows updated for statement=" + query.getLastStatement());
        throw new WCDBException(query.getLastStatement(), 1412);
      }
    } finally {
      WCDBConnFactory.disconnect(conn);
    }
    logLevels_.put(companyId, level);
  }  // End of setLogLevel

  /**
   * Returns the product rows (MC.PROD_*). They are read on first use, which may come before init.
   */
  public synchronized GRow getProducts() throws WCServerException {
    if (products_ == null) {
      products_ = select(SELECT_PROD);
    }
    return products_;
  }

  /**
   * Preloads the registry, groups and data of every company.
   */
  public void loadCache() throws WCServerException {
    Enumeration e = getList();
    while (e.hasMoreElements()) {
      WCCompany company = (WCCompany)e.nextElement();
      company.getRegistry();
      company.getGroups();
      company.getData();
    }
  }  // End of loadCache

  /**
   * Reads one company again and replaces the held object; no row gives 1700 (the system company
   * then gets a default row).
   */
  private synchronized WCCompany reload(int companyId) throws WCServerException {
    GRow comps = select(SELECT_COMP + " WHERE COMPID=?", companyId);
    GRow comp;
    if (comps.count() > 0) {
      comp = comps.getRow(0);
    } else if (companyId == WCCompany.SYSTEM_COMPANY_ID) {
      comp = systemRow();
    } else {
      companies_.remove(companyId);
      logLevels_.remove(companyId);
      throw new WCServerException(Integer.toString(companyId), 1700);
    }
    return add(comp, select(SELECT_COMPPROD + " WHERE COMPID=? ORDER BY PRODID", companyId));
  }  // End of reload

  private WCCompany add(GRow comp, GRow prods) throws WCServerException {
    WCCompany company = new WCCompany(comp, prods);
    companies_.put(company.getId(), company);
    logLevels_.put(company.getId(), (int)comp.getNumber(COL_LOGLEVEL));
    return company;
  }

  /**
   * The system company when MCCOMP has no row for it.
   */
  private GRow systemRow() {
    GRow row = new GRow();
    row.setNumber(MC.COMP_COMPID, WCCompany.SYSTEM_COMPANY_ID);
    row.setNumber(COL_LOGLEVEL, DEFAULT_LOGLEVEL);
    return row;
  }

  private GRow select(String statement) throws WCServerException {
    return select(statement, new WCDBQuery());
  }

  /**
   * Runs a SELECT on "db" with the company id as its only parameter.
   */
  private GRow select(String statement, int companyId) throws WCServerException {
    WCDBQuery query = new WCDBQuery();
    query.setInteger(0, companyId);
    return select(statement, query);
  }

  private GRow select(String statement, WCDBQuery query) throws WCServerException {
    WCDBConnection conn = null;
    try {
      conn = WCDBConnFactory.getConnection("db");
      return query.executeSelect(conn, statement);
    } finally {
      WCDBConnFactory.disconnect(conn);
    }
  }  // End of select
}  // End of WCCompanyFactory class
