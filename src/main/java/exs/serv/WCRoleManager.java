package exs.serv;

import exc.client.WCRole;
import exc.com.GData;
import exc.com.GRow;

import exs.cfg.MC;
import exs.user.WCGroup;
import exs.user.WCPrivilegeImpl;
import exs.user.WCUser;
import exs.user.WCUserFactory;

import java.util.Hashtable;

/**
 * This class provides methods determining the auth level
 * and the next user to be assigned a workflow task.
 */
public class WCRoleManager
{
  protected static final WCPrivilegeImpl[] DATA_ENTRY = new WCPrivilegeImpl[]
    { new WCPrivilegeImpl("ROLE", "DATAENT") };
  protected static final WCPrivilegeImpl[] POST_AUDITOR = new WCPrivilegeImpl[]
    { new WCPrivilegeImpl("ROLE", "POSTAUDIT") };
  protected static final WCPrivilegeImpl[] PRE_AUDITOR = new WCPrivilegeImpl[]
    { new WCPrivilegeImpl("ROLE", "PREAUDIT") };
  protected static final WCPrivilegeImpl[] SU_PREPARE_FOR = new WCPrivilegeImpl[]
    { new WCPrivilegeImpl("ROLE", "PREPFOR") };
  protected static final WCPrivilegeImpl[] SU_SUBMIT_FOR = new WCPrivilegeImpl[]
    { new WCPrivilegeImpl("ROLE", "SUBFOR") };
  protected Hashtable roundRobinTable_;

  /**
   * Initializes the round robin table.
   * @exception WCServerException
   */
  public void init()
    throws WCServerException
  {
    roundRobinTable_ = new Hashtable();
  }

  /**
   * Method that calculates the next user (based on their role)
   * to be assigned a workflow task.
   * @param form The name of the form that will be routed, e.g., 'APP0002'.
   * @param data The data that is to be routed.
   * @param role The role (audit level), e.g., 32 (pre-audit), 64 (post-audit).
   * @return The next user id.
   * @exception WCServerException
   */
  public String getNextUserid(String form, GData data, int role)
    throws WCServerException
  {
    String poolId = null;
    String roleText = "";
    WCPrivilegeImpl[] formRoles = new WCPrivilegeImpl[2];
    formRoles[0] = new WCPrivilegeImpl("FORM", form.toUpperCase());

// derive a list of candidate profiles for this user
    String[] profList = data.getRow("PROFILE").getRow(20).getRow(7).getRow("PROFS").getArray(0);
    switch(role)
    {
      case 32:
        roleText = "PREAUDIT";
        formRoles[1] = new WCPrivilegeImpl("ROLE", "PREAUDIT");
        break;
      case 64:
        roleText = "POSTAUDIT";
        formRoles[1] = new WCPrivilegeImpl("ROLE", "POSTAUDIT");
        break;
      default:
        throw new WCServerException(toString() + ": role=" + role + " not currently supported.");
    }

// Find a group that has this role, and form and a profile with the highest priority
    WCCompany company = WCCompanyFactory.instance().get(Thread.currentThread());
    WCGroup[] groups = company.getGroups().getAllGroups();

    int best = -1;
    int groupIndex = -1;
    for (int i = 0; i < groups.length; i++)
    {
      if (groups[i].hasPrivileges(formRoles))
      {
        int temp = getProfileWeight(groups[i], profList);
        if (temp > best)
        {
          best = temp;
          groupIndex = i;
        }
      }
    }

// If a group was found then use the first pool assigned to that group.
    if (groupIndex >= 0)
    {
      GRow privileges = groups[groupIndex].toGRowWithPrivileges();
      for (int i = 0; i < privileges.count(); i++)
      {
        GRow row = privileges.getRow(i);
        if (row.getText(MC.PRV_TYPE).equals("POOL"))
        {
          poolId = row.getText(MC.PRV_PARM1);
          break;
        }
      }

// If the group has no pool, then assign the task to one of the
// group's users in round robin order.
      if (poolId == null)
      {
        String[] ids = WCUserFactory.instance().getGroupUserids(
          company.getId(), groups[groupIndex].getName());
        if (ids.length > 0)
        {
          poolId = roundRobin(company.getIdString(), roleText, ids, data);
        }
      }
      if (poolId == null)
      {
        throw new WCServerException("Unable to derive userid for form=" + form + " and role="
          + roleText);
      }
    }
    else
    {
      throw new WCServerException("No group found for profiles=" + arrayToString(profList)
        + " form=" + form + " and role=" + role);

    }
    return poolId;
  }

  /**
   * Return the authorization value for a user.
   * @param userid The user id.
   * @return The authorization level of the user.
   */
  public int getAuth(String userid)
  {
    int auth = 0;
    try
    {
      if (userid.equalsIgnoreCase(WCSecurity.SYSTEM_ADMIN))
      {
        auth = 8192;
      }
      else
      {
        WCUser user = WCUserFactory.instance().getUser(userid);
        WCGroup[] groups = user.getGroups();
        if (groups != null)
        {
          for (int i = 0; i < groups.length; i++)
          {
            if (groups[i].hasPrivileges(PRE_AUDITOR))
            {
              auth |= 0x20;
            }
            if (groups[i].hasPrivileges(POST_AUDITOR))
            {
              auth |= 0x40;
            }
            if (groups[i].hasPrivileges(DATA_ENTRY))
            {
              auth |= 0x10;
            }
            if (groups[i].hasPrivileges(SU_PREPARE_FOR))
            {
              auth |= 4;

            }
            if (groups[i].hasPrivileges(SU_SUBMIT_FOR))
            {
              auth |= 0x4000;
            }
          }
        }
      }
    }
    catch(WCServerException e)
    {
      WCLogger.errorLog(this, "getAuth error." +
        "  Userid=" + userid +
        " Message=" + e.getMessage());
    }
    if (auth == 0)
    {
      auth = 1;
    }
    return auth;
  }

  /**
   * Return the role object for a user.
   * @param userid The user id.
   * @return The role object for this user.
   */
  public WCRole getRole(String userid)
  {
    WCRole role = new WCRole();

// Get the Authorization level for a user
    int auth = getAuth(userid);

    role.setAuth(auth);

    return role;
  }

  protected int getProfileWeight(WCGroup group, String[] profileList)
    throws WCServerException
  {
    int weight = -1;
    WCPrivilegeImpl priv;
    String[] parms = new String[2];
    for (int i = 0; i < profileList.length; i++)
    {
      if (profileList[i].length() > 3)
      {
        parms[0] = profileList[i].substring(0, 3);
        parms[1] = profileList[i].substring(3);
        priv = new WCPrivilegeImpl("PROF", parms);
        if (group.hasPrivileges(priv))
        {
          weight = profileList.length - i;
          break;
        }
      }
    }
    return weight;
  }

  protected String roundRobin(String companyIdString, String roleText,
    String[] userids, GData data)
  {
    String nextUserid = null;
    String empId = data.getRow("EMP").getText(1);
    int nextCount = 0;
    StringBuffer key = new StringBuffer();
    key.append(companyIdString);
    key.append('~');
    key.append(roleText);
    key.append('~');
    String companyRole = key.toString();
    for (int i = 0; i < userids.length; i++)
    {
      if (!empId.equalsIgnoreCase(userids[i])) // can't be assigned his own work
      {
        key.setLength(0);
        key.append(companyRole);
        key.append(userids[i]);
        Integer currentCount = (Integer)roundRobinTable_.get(key.toString());
        if (currentCount == null) // user not assigned yet
        {
          nextUserid = userids[i];
          nextCount = 1;
        }
        // Take this user if his round robin count is lower, or if no
        // user has been chosen yet:
        else if ((nextCount > currentCount.intValue()) || (nextUserid == null))
        {
          nextUserid = userids[i];
          nextCount = currentCount.intValue() + 1; // add a count of 1
        }
      }
    }
    if (nextUserid != null) // If not null, then store the count for this user
    {
      key.setLength(0);
      key.append(companyRole);
      key.append(nextUserid);
      roundRobinTable_.put(key.toString(), new Integer(nextCount));
    }
    return nextUserid;
  }

  private String arrayToString(String[] profileList)
  {
    StringBuffer sb = new StringBuffer(64);
    for(int i=0; i < profileList.length; i++)
    {
      if(i > 0) sb.append(',');
      sb.append(profileList[i]);
    }
    return sb.toString();
  }
}
