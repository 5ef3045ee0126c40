package exc.client;

import exc.com.GData;
import exc.com.GRow;

import java.net.URL;

/** Client side API for system functions and pseudo-Java builtins. */
public class GHost extends WCRemoteProcletCall
{
  // Action codes for sendRequest()
  public static final int SUBMIT = 0;
  public static final int APPROVE = 1;
  public static final int REJECT = 2;
  public static final int SAVE = 3;
  public static final int CANCEL = 4;
  public static final int DELETE = 5;
  public static final int PREPARE = 6;
  public static final int REMIND = 7;
  public static final int SAVEPREP = 8;
  public static final int SAVESUBFOR = 9;
  public static final int UNAPPROVE = 10;
  // Request names
  private static final String APPROVE_REQUEST = "approve";
  private static final String CANCEL_REQUEST = "cancel";
  private static final String CHANGEPW_REQUEST = "changepw";
  private static final String COMPLETE_REQUEST = "complete";
  private static final String DELETE_REQUEST = "delete";
  private static final String DELETEUSER_REQUEST = "deleteuser";
  private static final String DIRSEARCH_REQUEST = "dirsearch";
  private static final String GETPREFILL_REQUEST = "getprefill";
  private static final String GETPREP_REQUEST = "getprep";
  private static final String GETPROF_REQUEST = "getprof";
  private static final String GETTAB_REQUEST = "gettable";
  private static final String GETTABLIST_REQUEST = "gettablist";
  private static final String LOCKUSER_REQUEST = "lockuser";
  private static final String LOGON_REQUEST = "logon";
  private static final String PREPAREFOR_REQUEST = "prepare";
  private static final String POSTAUDIT_REQUEST = "postaudit";
  private static final String REGISTER_REQUEST = "register";
  private static final String REJECT_REQUEST = "reject";
  private static final String REMIND_REQUEST = "remind";
  private static final String SAVEDIR_REQUEST = "savedir";
  private static final String SAVEDRAFT_REQUEST = "savedraft";
  private static final String SAVEPREP_REQUEST = "saveprep";
  private static final String SAVEPROF_REQUEST = "saveprof";
  private static final String SENDIDPW_REQUEST = "sendidpw";
  private static final String SENDMAIL_REQUEST = "sendmail";
  private static final String SUBMIT_REQUEST = "submit";
  private static final String WORKDATA_REQUEST = "workdata";
  private static final String WORKLIST_REQUEST = "worklist";
  private static final String WORKSTATUS_REQUEST = "workstatus";
  // Argument names
  private static final String WORKID_PARM = "workid";
  private static final String DESC_PARM = "desc";
  private static final String DATA_PARM = "data";
  private static final String FORMTYPE_PARM = "formtype";
  private static final String WORKERS_PARM = "workers";
  private static final String PREP_PARM = "prep";
  
  
  /** Initialize the class. */
  public GHost(URL codeBase, String serverProgram)
  {
    super(codeBase, serverProgram);
  }
  
  
  /** Initialize the class. */
  public GHost(String server, int port)
  {
    super(server, port);
  }
  
  
  /**
   * Cancel a user work item (instead of approving or rejecting).
   *
   * @param userId Userid approving the form being cancelled, to help
   * verify that it's sitting in that user's queue;  null or empty string = GProcess current user id.
   * @param workId Work id of the user work item.
   * @return Zero if completed normally.
   */
  public int cancelForm(String userId, String workId)
  {
    if (workId == null)
      throw new IllegalArgumentException(getClass().getName() + " cancelForm: workId is null.");
    WCProcletRequest request = new WCProcletRequest(CANCEL_REQUEST);
    if (userId != null && userId.length() > 0)
      request.add("userid", userId);
    request.add(WORKID_PARM, workId);
    return invoke(request);
  }
  
  
  /**
   * Change the current user's password on the server.
   *
   * @param newPassword The new password.
   * @return Zero if completed normally.
   */
  public int changePassword(String newPassword)
  {
    WCProcletRequest request = new WCProcletRequest(CHANGEPW_REQUEST);
    request.add("password", newPassword);
    request.add("oldpassword", getPassword());
    int rc = invoke(request);
    if (rc == 0)
      setPassword(newPassword);
    return rc;
  }
  
  
  /**
   * Reset a user work item.  This "completes" a work
   * item without updating the process.
   *
   * @param userId Userid approving the form being cancelled, to help
   * verify that it's sitting in that user's queue;  null or empty string = GProcess current user id.
   * @param workId Work id of the user work item.
   * @return Zero if completed normally.
   */
  public int completeForm(String userId, String workId)
  {
    if (workId == null)
      throw new IllegalArgumentException(getClass().getName() + " completeForm: workId is null.");
    WCProcletRequest request = new WCProcletRequest(COMPLETE_REQUEST);
    if (userId != null && userId.length() > 0)
      request.add("userid", userId);
    request.add(WORKID_PARM, workId);
    return invoke(request);
  }
  
  
  /**
   * Delete a user work item.  This erases the work item
   * without updating the process (use with care!).
   *
   * @param userId Userid deleting the form being cancelled, to help
   * verify that it's sitting in that user's queue;  null or empty string = GProcess current user id.
   * @param workId Work id of the user work item.
   * @return Zero if completed normally.
   */
  public int deleteForm(String userId, String workId)
  {
    if (workId == null)
      throw new IllegalArgumentException(getClass().getName() + " deleteForm: workId is null.");
    WCProcletRequest request = new WCProcletRequest(DELETE_REQUEST);
    if (userId != null && userId.length() > 0)
      request.add("userid", userId);
    request.add(WORKID_PARM, workId);
    return invoke(request);
  }
  
  
  /**
   * Delete a user
   *
   * @param userId Userid being deleted.
   * @return Zero if completed normally.
   */
  public int deleteUser(String userId)
  {
    if (userId == null)
      throw new IllegalArgumentException(getClass().getName() + " deleteUser: userid is null.");
    WCProcletRequest request = new WCProcletRequest(DELETEUSER_REQUEST);
    request.add("userid", userId);
    return invoke(request);
  }
  
  
  /**
   * Returns directory entries matching a search attribute and phrase.
   *
   * @param attribute Attribute to search on (HOME, EMAIL, NAME, etc or external attribute).
   * @param phrase Search phrase.
   * @param maxReturnRows Max rows to return.
   * @param returnAttributes Attributes to be returned (USERID, NAME, HOME, etc);
   * null = omit.
   * @return Zero if completed normally.
   */
  public int dirSearch(String attribute, String phrase, int maxReturnRows, String[] returnAttributes)
  {
    return dirSearch(attribute, phrase, maxReturnRows, returnAttributes, null, null);
  }
  
  
  /**
   * Returns directory entries matching a search attribute and phrase.
   *
   * @param attribute Attribute to search on (HOME, EMAIL, NAME, etc or external attribute).
   * @param phrase Search phrase.
   * @param maxReturnRows Max rows to return.
   * @param returnAttributes Attributes to be returned (USERID, NAME, HOME, etc);
   * null = omit.
   * @param filterMethod Name of the server side filter applied to each
   * return row; null = none.
   * @return Zero if completed normally.
   */
  public int dirSearch(String attribute, String phrase, int maxReturnRows,
    String[] returnAttributes, String filterMethod)
  {
    return dirSearch(attribute, phrase, maxReturnRows, returnAttributes, filterMethod, null);
  }


  /**
   * Returns directory entries matching a search attribute and phrase.
   *
   * @param attribute Attribute to search on (HOME, EMAIL, NAME, etc or external attribute).
   * @param phrase Search phrase.
   * @param maxReturnRows Max rows to return.
   * @param returnAttributes Attributes to be returned (USERID, NAME, HOME, etc);
   * null = omit.
   * @param filterMethod Name of the server side filter applied to each
   * return row; null = none.
   * @param filterParms GRow containing parameters for the filter method; null val = none.
   * Only sent when a filter method is given.
   * @return Zero if completed normally.
   */
  public int dirSearch(String attribute, String phrase, int maxReturnRows,
    String[] returnAttributes, String filterMethod, GRow filterParms)
  {
    WCProcletRequest request = new WCProcletRequest(DIRSEARCH_REQUEST);
    // Search argument row
    GRow req = new GRow();
    req.setText(0, attribute); // ATTR
    req.setText(1, phrase); // PHRASE
    req.setText(2, String.valueOf(maxReturnRows)); // MAX
    request.add("req", req);
    // Attribute name list
    if (returnAttributes != null)
    {
      GRow attrs = new GRow();
      for (int i = 0; i < returnAttributes.length; i++)
        attrs.setText(i, returnAttributes[i]);
      request.add("attrs", attrs);
    }
    if (filterMethod != null)
    {
      request.add("filter", filterMethod);
      if (filterParms != null)
        request.add("filterparms", filterParms);
    }
    return invoke(request);
  }
  
  
  /**
   * Retrieve code files and called functions.
   *
   * @param fileList Rows containing file/function names and
   * versions.
   * @return Zero if completed normally.
   */
  public int getCode(GRow fileList)
  {
    WCProcletRequest request = new WCProcletRequest("version");
    request.add("get", fileList);
    return invoke(request);
  }
  
  
  /**
   * Retrieve version of remote code.
   */
  public int getCodeVersion()
  {
    WCProcletRequest request = new WCProcletRequest("version");
    request.add("check", new GRow());
    return invoke(request);
  }
  
  
  /**
   * Returns the prefill row for a user.
   *
   * @param userId User id.
   */
  public int getPrefill(String userId)
  {
    WCProcletRequest request = new WCProcletRequest(GETPREFILL_REQUEST);
    request.add("userid", userId);
    return invoke(request);
  }
  
  
  /** Get form prep preferences for the current user.
   *
   * @param formType Form type to find.
   */
  public int getPrep(String formType)
  {
    if (formType == null)
      throw new IllegalArgumentException(getClass().getName() + " getPrep: formType is null.");
    WCProcletRequest request = new WCProcletRequest(GETPREP_REQUEST);
    request.add(FORMTYPE_PARM, formType);
    return invoke(request);
  }
  
  
  /**
   * Get a user's profile.
   *
   * @param userId Userid for the profile to get; must not be null.
   * @return 0 if completed normally.
   */
  public int getProfile(String userId)
  {
    if (userId == null)
      throw new IllegalArgumentException(getClass().getName() + " getProfile: userid is null.");
    WCProcletRequest request = new WCProcletRequest(GETPROF_REQUEST);
    request.add("userid", userId);
    return invoke(request);
  }
  
  
  /**
   * Retrieve table data for a table code.
   *
   * @param table Table code.
   */
  public int getTable(String table)
  {
    if (table == null)
      throw new IllegalArgumentException(getClass().getName() + " getTable: table is null.");
    WCProcletRequest request = new WCProcletRequest(GETTAB_REQUEST);
    request.add("parm", table);
    
    return invoke(request);
  }
  
  
  /**
   * Get tables from list.  This is similar to {@link #getTable}.
   *
   * @param tableList Table list code.
   * @param tableIndex Table target index; optional.
   * @return Zero if completed normally.
   */
  public int getTableList(String tableList)
  {
    return getTableList(tableList, null);
  }
  /** Overload */
  public int getTableList(String tableList, GRow tableIndex)
  {
    if (tableList == null)
      throw new IllegalArgumentException(getClass().getName() + " getTable: table is null.");
    WCProcletRequest request = new WCProcletRequest(GETTABLIST_REQUEST);
    request.add("parm", tableList);
    if (tableIndex != null)
      request.add("index", tableIndex);
    return invoke(request);
  }
  
  
  /**
   * Retrieve the data rows for a user work item.
   *
   * @param creatorId Userid of the creator; must not be null.
   * @param workId Work id of the user work item.
   * @return 0 if completed normally.
   */
  public int getWorkData(String creatorId, String workId)
  {
    if (creatorId == null)
      throw new IllegalArgumentException(getClass().getName() + " getWorkData: creatorId is null.");
    if (workId == null)
      throw new IllegalArgumentException(getClass().getName() + " getWorkData: workId is null.");
    WCProcletRequest request = new WCProcletRequest(WORKDATA_REQUEST);
    request.add("creator", creatorId);
    request.add(WORKID_PARM, workId);
    return invoke(request);
  }
  
  
  /**
   * Retrieve the work list for a user.
   *
   * @param userId Userid of the list being retrieved; must not be null.
   * @return 0 if completed normally.
   */
  public int getWorkList(String userId)
  {
    if (userId == null)
      throw new IllegalArgumentException(getClass().getName() + " getWorkList: userid is null.");
    WCProcletRequest request = new WCProcletRequest(WORKLIST_REQUEST);
    request.add("parm", userId);
    return invoke(request);
  }
  
  
  /**
   * Retrieve the work status for a form owned by a user.
   *
   * @param userId Userid of the status being retrieved;
   * null or empty string = GProcess current user id.
   * @param workId Work id of the user work item.
   * @return 0 if completed normally.
   */
  public int getWorkStatus(String userId, String workId)
  {
    if (workId == null)
      throw new IllegalArgumentException(getClass().getName() + " getWorkStatus: workId is null.");
    WCProcletRequest request = new WCProcletRequest(WORKSTATUS_REQUEST);
    if (userId != null && userId.length() > 0)
      request.add("userid", userId);
    request.add(WORKID_PARM, workId);
    return invoke(request);
  }
  
  
  /**
   * Lock or unlock a user.
   *
   * @param userId Userid being locked or unlocked.
   * @param lock true to lock, false to unlock.
   * @return Zero if completed normally.
   */
  public int lockUser(String userId, boolean lock)
  {
    if (userId == null)
      throw new IllegalArgumentException(getClass().getName() + " deleteUser: userid is null.");
    WCProcletRequest request = new WCProcletRequest(LOCKUSER_REQUEST);
    request.add("userid", userId);
    if (lock)
      request.add("locked", "Y");
    else
      request.add("locked", "N");
    return invoke(request);
  }
  
  
  /**
   * Logon with the given credentials; they are cleared
   * again if the logon fails.
   *
   * @param userId Access credential user id.
   * @param password Access credential password.
   * @return Zero if completed normally.
   */
  public int logon(String userId, String password)
  {
    if (userId == null)
      throw new IllegalArgumentException(getClass().getName() + " logon: userid is null.");
    if (password == null)
      throw new IllegalArgumentException(getClass().getName() + " logon: password is null.");
    setUserid(userId);
    setPassword(password);
    WCProcletRequest request = new WCProcletRequest(LOGON_REQUEST);
    int rc = invoke(request);
    if (rc != 0)
    {
      setUserid("");
      setPassword("");
    }
    return rc;
  }
  
  
  /**
   * Logon as another user using the real credentials.
   *
   * @param realUserId Access credential user id.
   * @param realPassword Access credential password.
   * @param userId User id to logon as instead; null = none.
   * @return Zero if completed normally.
   */
  public int logonAs(String realUserId, String realPassword, String userId)
  {
    if (realUserId == null)
      throw new IllegalArgumentException(getClass().getName() + " logon: userid is null.");
    if (realPassword == null)
      throw new IllegalArgumentException(getClass().getName() + " logon: password is null.");
    setUserid(realUserId);
    setPassword(realPassword);
    
    WCProcletRequest request = new WCProcletRequest(LOGON_REQUEST);
    if (userId != null)
    {
      setLogonAsUserid(userId);
      request.add("logonas", userId);
    }
    int rc = invoke(request);
    if (rc != 0)
    {
      setUserid("");
      setPassword("");
      setLogonAsUserid("");
    }
    return rc;
  }
  
  
  /**
   * Execute a custom server request.
   */
  public int exec(String requestName, GRow arguments)
  {
    WCProcletRequest request = new WCProcletRequest(requestName);
    request.add("parm", arguments);
    return invoke(request);
  }
  
  
  /**
   * Post an audit entry for a form.
   *
   * @param workId Work id to audit.<br>
   * @param auditData Audit data to store (must not be null).<br>
   * @param userComments Comments from the user.<br>
   * @return Zero if completed normally.
   */
  public int postAudit(String workId, GData auditData, GRow userComments)
  {
    WCProcletRequest request = new WCProcletRequest(POSTAUDIT_REQUEST);
    request.add(WORKID_PARM, workId);
    request.add(DATA_PARM, auditData.getDataBytes());
    request.add("cmt", userComments);
    return invoke(request);
  }
  
  
  /**
   * Reassign a form to another user.
   *
   * @param fromWorker Userid reassigning the form.<br>
   * @param toWorker Userid to have the form reassigned to.<br>
   * @param workId Work id of the user work item.
   * @param data Form data to reassign; optional,
   * may be null.
   * @return Zero if completed normally.
   */
  public int reassign(String fromWorker, String toWorker, String workId, byte[] data)
  {
    WCProcletRequest request = new WCProcletRequest("reassign");
    request.add("fromworker", fromWorker);
    request.add("toworker", toWorker);
    request.add(WORKID_PARM, workId);
    if (data != null)
      request.add(DATA_PARM, data);
    return invoke(request);
  }
  
  
  /**
   * Register a new user.
   * @param dr Directory row to register.
   * @return Zero if completed normally.
   */
  public int register(GRow dr)
  {
    if (dr == null)
      throw new IllegalArgumentException(getClass().getName() + " register: dr is null.");
    WCProcletRequest request = new WCProcletRequest(REGISTER_REQUEST);
    request.add("parm", dr);
    return invoke(request);
  }
  
  
  /** Save a directory row.
   * @param dir Directory row being saved.
   * @return Zero if completed normally.
   */
  public int saveDir(GRow dir)
  {
    WCProcletRequest request = new WCProcletRequest(SAVEDIR_REQUEST);
    request.add("parm", dir);
    return invoke(request);
  }
  
  
  /** Save form prep preferences.
   *
   * @param formType Form type to find.
   * @param prepRows Prep field rows.
   */
  public int savePrep(String formType, GRow prepRows)
  {
    if (formType == null)
      throw new IllegalArgumentException(getClass().getName() + " savePrep: formType is null.");
    if (prepRows == null)
      throw new IllegalArgumentException(getClass().getName() + " savePrep: prepChanges is null.");
    WCProcletRequest request = new WCProcletRequest(SAVEPREP_REQUEST);
    request.add(FORMTYPE_PARM, formType);
    request.add(PREP_PARM, prepRows);
    return invoke(request);
  }
  
  
  /**
   * Save a user's profile, optionally for a different user.
   *
   * @param userId Optional userid for the profile to save;
   * null = omit.
   * @param profile Profile to save.
   * @return 0 if completed normally.
   */
  public int saveProfile(String userId, GRow profile)
  {
    WCProcletRequest request = new WCProcletRequest(SAVEPROF_REQUEST);
    if (userId != null)
      request.add("userid", userId);
    request.add("parm", profile);
    return invoke(request);
  }
  
  
  /**
   * Send a request to the server to email a user's
   * id and password.
   *
   * @param userId Userid being requested.
   * @return Zero if completed normally.
   */
  public int sendIdPassword(String userId)
  {
    WCProcletRequest request = new WCProcletRequest(SENDIDPW_REQUEST);
    request.add("userid", userId);
    return invoke(request);
  }
  
  
  /**
   * Send a note to the specified recipients.
   *
   * @param to Recipients list.
   * @param subject Subject string.
   * @param content Content String[] array.
   * @return 0 if completed normally.
   */
  public int sendNote(String to, String subject, String[] content)
  {
    WCProcletRequest request = new WCProcletRequest(SENDMAIL_REQUEST);
    GRow parm = new GRow();
    parm.setText(0, to);
    parm.setText(1, subject);
    parm.setArray(2, content);
    
    request.add("parm", parm);
    return invoke(request);
  }
  
  
  /**
   * Send a stored note to the specified recipients, optionally
   * filling in values in the note's message body.
   *
   * @param to Recipients list.
   * @param term Name of the stored note.
   * @param parms Parameter values to substitute in the note.
   * @return 0 if completed normally.
   */
  public int sendStoredNote(String to, String term, String[] parms)
  {
    WCProcletRequest request = new WCProcletRequest(SENDMAIL_REQUEST);
    GRow parm = new GRow();
    parm.setText(0, to);
    parm.setText(1, "");
    parm.setArray(2, parms);
    parm.setText(3, term);
    
    request.add("parm", parm);
    return invoke(request);
  }
  
  
  /**
   * Send a work item request.
   * @param action Action to perform
   * (SUBMIT, APPROVE, REJECT, SAVE, CANCEL, DELETE, PREPARE, REMIND,
   * SAVEPREP, SAVESUBFOR or UNAPPROVE).
   * @param formType Form type.
   * @param workId Work id of the user work item; null if the form does not exist yet.
   * @param description Form meta-data (ID, TTL, etc).
   * @param data Form data.
   * @param workers Route list.
   * @return Zero if completed normally.
   */
  public int sendRequest(int action, String formType, String workId, GRow description, byte[] data, WCVector workers)
  {
    return sendRequest(action, formType, workId, description, data, workers, null, null);
  }
  
  
  /**
   * Send a work item request.
   * @param action Action to perform
   * (SUBMIT, APPROVE, REJECT, SAVE, CANCEL, DELETE, PREPARE, REMIND,
   * SAVEPREP, SAVESUBFOR or UNAPPROVE).
   * @param formType Form type.
   * @param workId Work id of the user work item; null or not specified if
   * the form does not exist yet.
   * @param description Form meta-data (ID, TTL, etc).
   * @param data Form data.
   * @param workers Route list.
   * @param submitForId User id to submit the form on behalf of; optional.
   * @param prefValues Prefilled values row; optional.
   * @return Zero if completed normally.
   */
  public int sendRequest(int action, String formType, String workId, GRow description, byte[] data,
    WCVector workers, String submitForId, GRow prefValues)
  {
    WCProcletRequest request;
    switch (action)
    {
      case SAVESUBFOR:
        request = new WCProcletRequest(SAVEDRAFT_REQUEST);
        request.add(FORMTYPE_PARM, formType);
        request.add(DESC_PARM, description);
        request.add(DATA_PARM, data);
        request.add(PREP_PARM, "S");
        if (workId != null)
          request.add(WORKID_PARM, workId);
          break;
      case SAVEPREP:
        request = new WCProcletRequest(SAVEDRAFT_REQUEST);
        request.add(FORMTYPE_PARM, formType);
        request.add(DESC_PARM, description);
        request.add(DATA_PARM, data);
        request.add(PREP_PARM, "Y");
        if (workId != null)
          request.add(WORKID_PARM, workId);          
        break;
      case APPROVE:
        request = new WCProcletRequest(APPROVE_REQUEST);
        request.add(WORKID_PARM, workId);
        request.add(DATA_PARM, data);
        if (workers != null)
          request.add(WORKERS_PARM, workers);
        // *** prefill ***
        if (prefValues != null)
          request.add("prefill", prefValues);          
        break;
      case UNAPPROVE:
        request = new WCProcletRequest("unapprove");
        request.add(WORKID_PARM, workId);
        break;
      case CANCEL:
        request = new WCProcletRequest(CANCEL_REQUEST);
        request.add(WORKID_PARM, workId);
        break;
      case DELETE:
        request = new WCProcletRequest(DELETE_REQUEST);
        request.add(WORKID_PARM, workId);
        break;
      case PREPARE:
        request = new WCProcletRequest(PREPAREFOR_REQUEST);
        request.add(FORMTYPE_PARM, formType);
        request.add(DESC_PARM, description);
        request.add(DATA_PARM, data);
        request.add(WORKERS_PARM, workers);
        if (workId != null)
          request.add(WORKID_PARM, workId);                  
        // *** prefill ***
        if (prefValues != null)
          request.add("prefill", prefValues);          
        break;
      case REJECT:
        request = new WCProcletRequest(REJECT_REQUEST);
        request.add(WORKID_PARM, workId);
        request.add(DATA_PARM, data);
        break;
      case REMIND:
        request = new WCProcletRequest(REMIND_REQUEST);
        request.add(WORKID_PARM, workId);
        break;
      case SAVE:
        request = new WCProcletRequest(SAVEDRAFT_REQUEST);
        request.add(FORMTYPE_PARM, formType);
        request.add(DESC_PARM, description);
        request.add(DATA_PARM, data);
        if (workId != null)
          request.add(WORKID_PARM, workId);          
        break;
      case SUBMIT:
        request = new WCProcletRequest(SUBMIT_REQUEST);
        request.add(FORMTYPE_PARM, formType);
        request.add(DESC_PARM, description);
        request.add(DATA_PARM, data);
        request.add(WORKERS_PARM, workers);
        if (workId != null)
          request.add(WORKID_PARM, workId);
        if (submitForId != null)
          request.add("submitfor", submitForId);          
        // *** prefill ***
        if (prefValues != null)
          request.add("prefill", prefValues);          
        
        break;
      default:
        throw new IllegalArgumentException(getClass().getName() + " sendRequest: Unsupported action=" + action + ".");
    }
    
    return invoke(request);
  }
  
  
  /**
   * Get configuration rows.
   * @param userId Userid for users, optional; null = omit.
   * @param langCode  Language code for text display (null = none).
   * @param inventory Inventory row (optional).
   * @param profileCodes Directory row profile codes (optional).
   * @return 0 if completed normally.
   */
  public int getConfig(String userId, String langCode, GRow inventory, String[] profileCodes)
  {
    WCProcletRequest request = new WCProcletRequest("config");
    if (userId != null)
      request.add("userid", userId);
    if (langCode != null)
      request.add("langcode", langCode);
    if (inventory != null)
      request.add("inventory", inventory);
    if (profileCodes != null)
    {
      GRow wrapper = new GRow();
      wrapper.setArray(0, profileCodes);
      request.add("proflist", wrapper);
    }
    
    return invoke(request);
  }

  public int getConfigTables(GRow parms) {
    return exec("configtbl", parms);
  }

  public int getAccum(String userid, String type) {
    if (userid == null)
      throw new IllegalArgumentException(this + ": getAccum() userid is null.");
    final WCProcletRequest request = new WCProcletRequest("workaccum");
    request.add("action", "GET");
    request.add("userid", userid);
    if (type != null) request.add("type", type);
    return invoke(request);
  }

  public int setAccum(String userid, GRow accumRows) {
    if (userid == null)
      throw new IllegalArgumentException(this + ": setAccum() userid is null.");
    if (accumRows == null)
      throw new IllegalArgumentException(this + ": setAccum() accumRows is null.");
    final WCProcletRequest request = new WCProcletRequest("workaccum");
    request.add("action", "SET");
    request.add("userid", userid);
    request.add("accum", accumRows);
    return invoke(request);
  }

}
