package exs.proc;

import exc.client.WCRole;
import exc.com.GRow;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBQuery;
import exs.serv.WC;
import exs.serv.WCProclet;
import exs.serv.WCSecurityException;
import exs.serv.WCServerException;
import exs.user.WCHelpDeskUser;
import exs.user.WCPrivilegeImpl;
import exs.user.WCSuperUser;
import exs.user.WCUser;
import exs.wrk.WCWorkQueue;
import exs.wrk.WCWorkQueueFactory;

/**
 * Provides a centralized security manager for individual proclets.
 *
 */
public class WCProcletSecurityManager {

    /**
     * Each constant wraps one privilege in an array because hasPrivileges takes an array; the
     * first string is the category and the second the code.
     */
    private static final WCPrivilegeImpl[] DATA_ENTRY = { 
    		new WCPrivilegeImpl("ROLE", "DATAENT")
	};
    private static final WCPrivilegeImpl[] POST_AUDITOR = { 
    		new WCPrivilegeImpl("ROLE", "POSTAUDIT")
    };
    private static final WCPrivilegeImpl[] PRE_AUDITOR = { 
    		new WCPrivilegeImpl("ROLE", "PREAUDIT")
    };
    private static final WCPrivilegeImpl[] ACCESS_WORKQ = { 
    		new WCPrivilegeImpl("PRODCT", "VIEWWRKQ")
    };
    private static final WCPrivilegeImpl[] REC_INPUT = { 
    		new WCPrivilegeImpl("PRODCT", "RECINPUT")
    };
    private static final WCPrivilegeImpl[] EMP_GROUP = { 
    		new WCPrivilegeImpl("SYSTEM", "EMPGRP")   
    };
    private static final WCPrivilegeImpl[] USER_GROUP = { 
    		new WCPrivilegeImpl("SYSTEM", "USRGRP")   
    };
    private static final WCPrivilegeImpl[] TASK_MAINT = { 
    		new WCPrivilegeImpl("SYSTEM", "TASKMAINT")   
    };
    private static final WCPrivilegeImpl[] COMP_MAINT = { 
    		new WCPrivilegeImpl("SYSTEM", "CMPMAINT")   
    };
    private static final WCPrivilegeImpl[] FILE_IMPORT = { 
    		new WCPrivilegeImpl("ACTION", "FS_IMPORT")   
    };
    private static final WCPrivilegeImpl[] FILE_EXPORT = { 
    		new WCPrivilegeImpl("ACTION", "FS_EXPORT")   
    };

    /**
     * Users may always save their own entry; the id comparison ignores case. Saving someone else's
     * entry needs the employee-group privilege. A null userid never matches, so it also needs that
     * privilege.
     */
    public void checkUserDirSave(WCProclet proclet, WCUser authUser, String userid) 
        throws WCServerException {
        if (!authUser.getUserid().equalsIgnoreCase(userid) && !canAccessEmpGroup(authUser))
            throw new WCServerException(proclet.getName(), 250);
    }

	/**
	 * Checks access to the archive if user is not a postaudit user.
	 * 
	 * @param proclet calling proclet
	 * @param authUser authenticated user
	 * @param rptKey expense report
	 * @throws WCServerException access denied (250)
	 */
    public void checkFormArchiveAccess(WCProclet proclet, WCUser authUser, String rptKey) 
        throws WCServerException {
        // A null report key means there is nothing to check, so access is granted without a query.
        if (rptKey == null)
            return;
        
        //  If not a postaudit user...
        //
        if (!authUser.hasPrivileges(POST_AUDITOR)) {
            // Declared outside the try so the finally block releases it on every exit, including
            // the 250 denial.
            WCDBConnection conn = null;
            try {
                //  If it's not my report ...
                //
                conn = WCDBConnFactory.getConnection("db");
                WCDBQuery query = new WCDBQuery();
                query.setString(0, rptKey);   
                // EMPID is compared against the upper-cased caller id, while the report key is
                // passed unchanged.
                query.setString(1, authUser.getUserid().toUpperCase());
                GRow result = query.executeSelect(conn, 
                    "SELECT COUNT(*) FROM EVT WHERE RPTKEY=? AND EMPID=?");
                // A count of zero means the report was not submitted under the caller's own id.
                if (result.getRow(0).getNumber(0) == 0) {
                    //  Determine who submitted the report.  (a special SQL statement is
                    //  performed to avoid loading the report into memory)
                    //
                    query.setString(0, rptKey);   
                    // The same query object is reused, with parameter 0 rebound to the report key
                    // for this one-placeholder statement.
                    result = query.executeSelect(conn, 
                        "SELECT EMPID FROM EMP WHERE RPTKEY=?");

                    //  If I cannot help the preparer then... 
                    //
                    if (!canHelp(authUser, result.getRow(0).getText(0)))
                        throw new WCSecurityException(proclet.getName(), 250);
                }
            }
            finally {
                WCDBConnFactory.disconnect(conn);
            }
        }
    }

    public void checkFormList(WCProclet proclet, WCUser authUser, String userid) 
        throws WCServerException {
        // A null userid is treated as a programming error, not as an access denial.
        if (userid == null)
            throw new RuntimeException("Userid is null.");

        //  If I cannot access the work queue and cannot help the user then...
        //
        if (!authUser.getUserid().equalsIgnoreCase(userid)) {
            // These grants are consulted only when the target is another user; users may always
            // list their own forms.
            if (!canAccessWorkQueue(authUser) && !canHelp(authUser, userid))
                throw new WCServerException(proclet.getName(), 250);
        }
    }

    /**
     * Any one of four grants is enough. A null userid makes canActFor false, so only data entry,
     * pre-audit or help-desk rights can then grant access.
     */
    public void checkPrefillAccess(WCProclet proclet, WCUser authUser, String userid) 
        throws WCServerException {
        //  If I cannot act for or help the owner then...
        //
        if (!canActFor(authUser, userid) && !isDataEntry(authUser) &&
            !isPreAuditor(authUser) && !canHelp(authUser, userid)) {
            throw new WCServerException(proclet.getName(), 250);
        }
    }

    public void checkProfileAccess(WCProclet proclet, WCUser authUser, String userid) 
        throws WCServerException {
        //  If I cannot act for or help the owner then...
        //
        if (!(authUser instanceof WCSuperUser)) {
            if (!canActFor(authUser, userid) && !isDataEntry(authUser) &&
                !isPreAuditor(authUser) && !canHelp(authUser, userid)) {
                throw new WCSecurityException(proclet.getName(), 
                    264);
            }
        }
    }

    public void checkFormAccess(WCProclet proclet, WCUser authUser, String workId) 
        throws WCServerException {

        checkFormAccess(proclet, authUser, workId, null);
    }

    public void checkFormAccess(WCProclet proclet, WCUser authUser, String workId, 
        String workqUserid) throws WCServerException {

        // With no queue owner given, the caller's own work queue is the one searched.
        if (workqUserid == null)
            workqUserid = authUser.getUserid();

        //  If not logged in as superuser and cannot help workq user and
        //  cannot access the work queue...
        //
        if (!(authUser instanceof WCSuperUser) && !canHelp(authUser, workqUserid) && 
            !canAccessWorkQueue(authUser)) {

            // A work id is required only on this fallback path. Privileged callers may pass null.
            if (workId == null)
                throw new WCServerException("workid", 100);

            //  This entire operation is done to see if the report is in the user's work queue.
            //
            try {
                // The fetched item is discarded. Getting through the get call without an exception
                // is what proves access.
                WCWorkQueue queue = WCWorkQueueFactory.open(workqUserid, false);
                queue.get(workId);
            }
            catch (WCServerException e) {
                //  If not found then it may be in the archive.
                //
                if (e.getResultCode() == 1200)
                    checkFormArchiveAccess(proclet, authUser, workId);
                else
                    throw e;
            }
        }
    }

    /**
     * Same rule as checkFormDelete: the preparer, matched case-insensitively, or anyone with
     * work-queue access.
     */
    public void checkFormCancel(WCProclet proclet, WCUser authUser, String userid) 
        throws WCServerException {
        // Only preparer and auditor can cancel form.
        if (!authUser.getUserid().equalsIgnoreCase(userid) && 
            !canAccessWorkQueue(authUser)) {
            throw new WCServerException(proclet.getName(), 250);
        }
    }

    public void checkFormDelete(WCProclet proclet, WCUser authUser, String userid) 
        throws WCServerException {
        // Only preparer and auditor can delete form.
        if (!authUser.getUserid().equalsIgnoreCase(userid) && 
            !canAccessWorkQueue(authUser)) {
            throw new WCServerException(proclet.getName(), 250);
        }
    }

    /**
     * canActFor is false for a null userid, so creating a form without an owner is always denied.
     */
    public void checkFormCreate(WCProclet proclet, WCUser authUser, String userid) 
        throws WCServerException {
        // Must be able to act for owner to create form.
        if (!canActFor(authUser, userid)) {
            throw new WCServerException(proclet.getName(), 250);
        }
    }

    public void checkWorkAccum(WCProclet proclet, WCUser authUser, String userid) 
        throws WCServerException {
        //  If I cannot act for or help the owner then...
        //
        if (!canActFor(authUser, userid) && !canHelp(authUser, userid)) {
            throw new WCServerException(proclet.getName(), 250);
        }
    }

	/**
	 * Check if user is a data entry user
	 * 
	 * @param  user
	 * @return boolean
	 * @throws WCServerException
	 */
    public boolean isDataEntry(WCUser user) throws WCServerException {
        return user.hasPrivileges(DATA_ENTRY);
    }

	/**
	 * Check if user can help the userid
	 * 
	 * @param user
	 * @param userid
	 * @return boolean
	 * @throws WCServerException
	 */
    public boolean canHelp(WCUser user, String userid) 
        throws WCServerException {
        // A new help-desk wrapper is built on every call, so no state carries between checks.
        return new WCHelpDeskUser(user).canHelp(userid);
    }

	/**
	 * Check if user can save help draft
	 * 
	 * @param user
	 * @param userid
	 * @return boolean
	 * @throws WCServerException
	 */
    public boolean canHelpSaveDraft(WCUser user, String userid) 
        throws WCServerException {
        return new WCHelpDeskUser(user).canSaveDraft(userid);
    }

	/**
	 * Check if postauditor
	 * 
	 * @param user
	 * @return boolean
	 * @throws WCServerException
	 */
    public boolean isPostAuditor(WCUser user) 
        throws WCServerException {
        return user.hasPrivileges(POST_AUDITOR);
    }

	/**
	 * Check if preauditor
	 * 
	 * @param user
	 * @return boolean
	 * @throws WCServerException
	 */
    public boolean isPreAuditor(WCUser user) 
        throws WCServerException {
        return user.hasPrivileges(PRE_AUDITOR);
    }

	/**
	 * Check if role is receipt processor
	 * 
	 * @param user
	 * @return boolean
	 * @throws WCServerException
	 */
    public boolean isReceiptProcessor(WCUser user) 
        throws WCServerException {
        return user.hasPrivileges(REC_INPUT);
    }

    public boolean canAccessWorkQueue(WCUser user) 
        throws WCServerException {
        return user.hasPrivileges(ACCESS_WORKQ);
    }

    public boolean canAccessEmpGroup(WCUser user) 
        throws WCServerException {
        return user.hasPrivileges(EMP_GROUP);
    }

    public boolean canAccessGroupsPrivileges(WCUser user) 
        throws WCServerException {
        return user.hasPrivileges(USER_GROUP);
    }

    public boolean canAccessTasks(WCUser user) 
        throws WCServerException {
        return user.hasPrivileges(TASK_MAINT);
    }

    public boolean canAccessCompanyMaint(WCUser user) 
        throws WCServerException {
        return user.hasPrivileges(COMP_MAINT);
    }

    public boolean canImportFile(WCUser user) 
        throws WCServerException {
        return user.hasPrivileges(FILE_IMPORT);
    }

    public boolean canExportFile(WCUser user) 
        throws WCServerException {
        return user.hasPrivileges(FILE_EXPORT);
    }

    /**
     * True for the caller's own id, for any id listed in the prep table, or when the caller's role
     * carries one of three auth bits. A null userid always yields false.
     */
    private boolean canActFor(WCUser authUser, String userid) 
        throws WCServerException {

        boolean fCanActFor = false;
        
        if (userid != null) {

            if (!userid.equalsIgnoreCase(authUser.getUserid())) {

                //  Look for the report preparer in the prep table.  If found...
                //
                GRow prepRow = authUser.getProfile().getPrep("XXX").getRow(1);
                for (int i=0; i < prepRow.count(); i++) {
                    if (userid.equalsIgnoreCase(prepRow.getRow(i).getText(0))) {
                        fCanActFor = true;
                        break;
                    }
                }

                //  Else, check the role's authorization bits to see
                //  if this role has been granted data-entry access.
                //
                if (!fCanActFor) {
                    // The role is looked up by the caller's own id. A missing role grants nothing.
                    WCRole role = WC.getRoleManager().getRole(authUser.getUserid());
                    if (role != null) {
                        // Any one bit suffices. For example, auth 0x4010 passes through both
                        // 0x4000 and 0x10.
                        fCanActFor = ((role.getAuth() & 0x4) > 0 ||
                                      (role.getAuth() & 0x4000) > 0 ||
                                      (role.getAuth() & 0x10) > 0);
                    }
                }
            } 
            else {
                //  I am the report preparer.
                //
                fCanActFor = true;
            }
        }

        return fCanActFor;
    }

}
