/*
 * Decides whether one user may act for another through help-desk access. The constructor keeps
 * only the acting user's groups that hold HELP_DESK or HELP_DRAFT, and every later check starts
 * from that cached list. canHelp and canSaveDraft both go through hasAccess, which loads the
 * target user's ordered profiles, turns them into profile privileges and tests each help group
 * against them. Targets listed in a profile's HELPEXCL table are exclusive and need HELP_ALL_EMP
 * instead of the requested privilege; the directory is read at most once per check to build the
 * exclusion key.
 */
package exs.user;

import exs.dir.WCDirEntry;
import exs.dir.WCDirException;
import exs.dir.WCDirectory;
import exs.dir.WCDirectoryFactory;
import exs.serv.WCProfileData;
import exs.serv.WCServerException;
import exs.serv.WCTableData;

import java.util.Vector;

//
// This class checks for access to the Help Emp interface for the supplied user.
//
public class WCHelpDeskUser {
	
	protected static final WCPrivilegeImpl[] HELP_DESK = { 
                                    new WCPrivilegeImpl("SYSTEM", "HELP_DESK") };
	
	protected static final WCPrivilegeImpl[] HELP_DRAFT = { 
                                    new WCPrivilegeImpl("SYSTEM", "HELP_DRAFT") }; 
	
	protected static final WCPrivilegeImpl[] HELP_ALL_EMP = { 
                                    new WCPrivilegeImpl("SYSTEM", "HELP_ALL_EMP") }; 

    WCUser    user_;
    /**
     * Computed once in the constructor, so group changes made after construction are not seen by
     * this object.
     */
    WCGroup[] helpGroups_;

                             
	public WCHelpDeskUser(WCUser user) throws WCServerException {
		
        user_       = user;
        helpGroups_ = searchForHelpGroups(user);
	}

	public boolean canHelp(String userid) throws WCServerException {
		return hasAccess(userid, HELP_DESK);
	}

	public boolean canSaveDraft(String userid) throws WCServerException {
		return hasAccess(userid, HELP_DRAFT);
	}

	protected WCGroup[] searchForHelpGroups(WCUser user) throws WCServerException {
	
		Vector temp = new Vector();

        WCGroup[] groups = user.getGroups();
		
		// A group is kept when it holds either privilege, so a draft-only group also passes this
		// filter; hasAccess then checks the specific privilege that was asked for.
		for (int i=0; i < groups.length; i++) 
			if (groups[i].hasPrivileges(HELP_DESK)
				|| groups[i].hasPrivileges(HELP_DRAFT)) {
								
				temp.add(groups[i]);
			}

		// When no group qualifies an empty array, not null, is returned, which lets hasAccess
		// answer false without loading the target.
		WCGroup[] helpGroups = new WCGroup[temp.size()];
		if (helpGroups.length > 0)
			temp.copyInto(helpGroups);
		
		return helpGroups;
	}

	protected boolean isExclusive(String userid, Vector profiles) throws WCServerException {
		
		WCDirEntry entry = null;

		for (int i=0; i < profiles.size(); i++) {
			
			WCProfileData profileData = (WCProfileData) profiles.elementAt(i);
			WCTableData   tableData   = (WCTableData) profileData.get("HELPEXCL", "TABLE");
									
			if (tableData != null) {

				String[] records = tableData.toStringArray();
			
				if (records != null) {
	
					// Read lazily, so the directory is contacted only when some profile actually
					// has exclusion records, and only once across all profiles.
					if (entry == null)
						entry = searchDirectory(userid);
					
					// The key is country id and employee number joined by '^', e.g. ctyid "01" and
					// empno "4711" give "01^4711"; an exact match against any record marks the
					// user exclusive.
					String key = "" + entry.getValue("ctyid") + "^" + entry.getValue("empno");
					
					for (int j=0; j < records.length; j++)
						if (key.equals(records[j]))
							return true;
				}
			}
		}
		
		return false;
	}
	
	protected WCProfilePrivilege[] buildProfilePrivileges(Vector profiles) {

        WCProfilePrivilege[] profPrivs = new WCProfilePrivilege[profiles.size()];
        for (int i=0; i < profPrivs.length; i++) {

            WCProfileData profData = (WCProfileData) profiles.elementAt(i);
            profPrivs[i] = new WCProfilePrivilege(profData.getProfile(), 
                                                  Integer.toString(profData.getInstance()));
        }
        
        return profPrivs;
    }


	protected boolean hasAccess(String userid, WCPrivilegeImpl[] privileges) throws WCServerException {

    	boolean fHelp = false;

		// Without help groups the result is false and the target user is never loaded.
		if (helpGroups_.length > 0) {
		    
			WCUser   user2help = WCUserFactory.instance().getUser(userid);
			Vector   profiles  = user2help.getOrderedProfiles(null);
            
			WCProfilePrivilege[] profPrivs = buildProfilePrivileges(profiles);

			boolean  fExclusive = isExclusive(userid, profiles);
			
			for (int i=0; i < helpGroups_.length; i++) {

				// Exclusive targets need HELP_ALL_EMP whatever privilege was asked for; all others
				// need the asked privilege itself.
				if (   (fExclusive && helpGroups_[i].hasPrivileges(HELP_ALL_EMP))
					||(!fExclusive && helpGroups_[i].hasPrivileges(privileges)) ) {

                    // Holding the right privilege is not enough: the group must also cover one of
                    // the target's profiles, and the first group that passes both tests ends the
                    // search.
                    if (helpGroups_[i].hasPrivilegeInSet(profPrivs)) {
                        fHelp = true;
                        break;
                    }
				}
			}
		}
			
		return fHelp;
	}
    
    protected WCDirEntry searchDirectory(String userid) throws WCDirException {

        WCDirectory dir = null;
        WCDirEntry  entry;
        
        try {
            dir = WCDirectoryFactory.create();

            dir.connect();
            
            entry = dir.read(userid);
                        
        } finally {
            // Disconnect runs even when read throws; if create fails, dir stays null and no
            // disconnect is tried.
            if (dir != null) dir.disconnect();
        }
        
        return entry;
    }

}
