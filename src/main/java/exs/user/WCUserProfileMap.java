package exs.user;

import exc.com.GUtil;

import exs.dir.WCDirEntry;
import exs.dir.WCDirectoryFactory;
import exs.serv.WCCompany;
import exs.serv.WCCompanyData;
import exs.serv.WCCompanyFactory;
import exs.serv.WCConfigTableData;
import exs.serv.WCProfileData;
import exs.serv.WCServerException;

import java.util.Vector;

/**
 * This class provides the interface for the common user to look up a profile
 * type and return the active profile instance.
 * 
 */
public class WCUserProfileMap {
    /**
     * With a user, CTY links come from the user's directory entry; PAY links come from it too
     * under LDAP.
     */
    protected WCUser    user_;
    protected WCPerson  person_;

    /**
     * Resolved once from the company bound to the constructing thread; every lookup except SYS
     * reads from this company.
     */
    WCCompanyData companyData_;
   
    public WCUserProfileMap(WCUser user) throws WCServerException
    {
        user_   = user;
        person_ = user.getPerson();
        companyData_ = WCCompanyFactory.instance().get(Thread.currentThread()).getData();
    }
    /**
     * Without a user, CTY links come only from the HR record, and PAY under LDAP always resolves
     * to -1.
     */
    public WCUserProfileMap(WCPerson person) throws WCServerException
    {
        user_   = null;
        person_ = person;
        companyData_ = WCCompanyFactory.instance().get(Thread.currentThread()).getData();
    }

    /**
     * This method returns all ACTIVE profiles for the user. If the CRF
     * specifies a SYSCFG/ORDER configuration (a list of Profile Types,
     * delimited by '~', which defines order to configure profiles in), then 
     * the profiles returned will be in that order. Otherwise, the order is
     * undefined.
     *
     * @param profileMapHandler  This is an interface that has methods that
     *            are implemented by outside parties.
     *            If the client wishes to extend the linking capabilities of
     *            Profile Types, then those parties should implement their
     *            own functionality by implementing <code>WCUserProfileMapHandler</code>.
     *            If the client does not wish to use this functionality,
     *            then they must pass null.
     */
    public Vector getOrderedProfiles(WCUserProfileMapHandler profileMapHandler)
      throws WCServerException
    {
        String[] order  = null;
        Vector   result = new Vector();

        WCProfileData profile   = null;

        // CRF instance 1 is always the first element, whether or not SYSCFG/ORDER is set.
        profile = companyData_.getProfileData("CRF", 1, 'P');
        result.addElement(profile);

        WCConfigTableData syscfg = (WCConfigTableData)profile.get("SYSCFG", "TABLE");
        if (syscfg != null)
        {
            String value = syscfg.getConfigValue("ORDER");

            if (value != null)
            {
                order = GUtil.getTokens(value, '~');
            }
        }

        if (order != null)
        {
            for (int i = 0; i < order.length; i++)
            {
                // getInstance throws for any type other than SYS, CMP, CTY, PAY and ORG, so one
                // unknown token in ORDER fails the whole call. A type listed twice is looked up
                // and added twice.
                int instance = getInstance(order[i], profileMapHandler);

                // -1 means no linked profile; that type is left out without an error.
                if (instance >= 0)
                {
                    if (!order[i].equals("SYS"))
                    {
                        profile = companyData_.getProfileData(order[i], instance, 'P');
                    }
                    else
                    {
                        // SYS profiles are read from the system company, not from companyData_.
                        profile = getSystemProfileData("SYS", instance, 'P');
                    }

                    if (profile != null)
                    {
                        result.addElement(profile);
                    }
                }
            }
        }

        return(result);
    }

    /**
     * This method returns the only ACTIVE profile for a given Profile Type.
     * 
     * @throws WCServerException  if the value of <code>profType</code> is not
     *            understood by the client application.
     *
     * @return  The ACTIVE profile; null if there is none. 
     */
    public WCProfileData getProfileData(String profType)
      throws WCServerException
    {
        WCProfileData profile = null;
        int           instance;

        // No handler here, so only profiles whose isLinked accepts the key can match.
        instance = getInstance(profType, null);

        if (instance >= 0)
        {
            if (!profType.equals("SYS"))
            {
                profile = companyData_.getProfileData(profType, instance, 'P');
            }
            else
            {
                profile = getSystemProfileData("SYS", instance, 'P');
            }
        }

        return(profile);
    }

    /**
     * Linked within its Profile Type is defined as the profile that the current
     * user is linked to by 'calling getLinkKeys()'. 
     * <p>
     * For SYS and CMP, we assume instance 1 is the ACTIVE version.
     *
     * @param profileMapHandler  This is an interface that has methods that
     *            are implemented by outside parties.
     *            If the client wishes to extend the linking capabilities of
     *            Profile Types, then those parties should implement their
     *            own functionality by implementing <code>WCUserProfileMapHandler</code>.
     *            If the client does not wish to use this functionality,
     *            then they must pass null.
     *
     * @return The instance number of the active linked profile; -1 if there is none. 
     */
    public int getInstance(String profType, WCUserProfileMapHandler profileMapHandler)
      throws WCServerException
    {
        int instance = -1;

        // SYS and CMP never consult links; both always resolve to instance 1.
        if (profType.equals("SYS"))
        {
            // We can't handle multiple SYS instances linking!
            instance = 1;
        }

        else if (profType.equals("CMP"))
        {
            instance = 1;
        }

        else if (profType.equals("CTY"))
        {
            // The directory attribute is "ctyid" while the HR field is "CTYID"; a person with no
            // HR record gets -1.
            if (user_ != null)
            {
                WCDirEntry entry = user_.getDirEntry();
                instance = getInstanceByLink(profType, entry.getValue("ctyid"), profileMapHandler);
            }
            else
            {
                WCHR hr  = person_.getHR();

                if (hr != null)
                {
                    instance = getInstanceByLink(profType, hr.getValue("CTYID"), profileMapHandler);
                }
           }
        }

        else if (profType.equals("PAY"))
        {
            // Outside LDAP the key comes from HR, and the search still runs when there is no HR
            // record, so a handler can still match by link keys.
            if (!WCDirectoryFactory.isLDAPImplementation())
            {
                WCHR hr  = person_.getHR();

                if (hr != null)
                {
                    instance = getInstanceByLink(profType, hr.getValue("ACCTCTR"), profileMapHandler);
                }
                else
                {
                    instance = getInstanceByLink(profType, "", profileMapHandler);
                }
            }
            else if (user_ != null)
            {
                WCDirEntry entry = user_.getDirEntry();
                instance = getInstanceByLink(profType, entry.getValue("ACCTCTR"), profileMapHandler);
            }
        }

        else if (profType.equals("ORG"))
        {
            WCHR   hr = person_.getHR();
            String key;

            // Unlike CTY, ORG is always searched, with an empty key when there is no HR record.
            if (hr != null)
            {
                key = hr.getValue("ORG1");
            }
            else
            {
                key = "";
            }

            instance = getInstanceByLink(profType, key, profileMapHandler);
        }

        else
        {
            // Unknown profile type.
            throw new WCServerException(profType, 3605);
        }            

        return(instance);
    }

    /**
     * Returns the instance of the first profile, in array order, that matches. isLinked is tried
     * before the handler, and the handler sees only profiles that isLinked rejected. The loop
     * condition stops at the first match.
     */
    private int getInstanceByLink(String profType, String linkKey, WCUserProfileMapHandler profileMapHandler)
      throws WCServerException
    {
        WCProfileData[] profiles = companyData_.getProfileDataByType(profType, 'P');
        int i, instance = -1;

        for (i = 0; ((instance < 0) && (i < profiles.length)); ++i)
        {
            if (profiles[i].isLinked(linkKey))
            {
                instance = profiles[i].getInstance();
            }
            else
            {
                if ((profileMapHandler != null) &&
                    profileMapHandler.isProfileLink(profType, profiles[i].getLinkKeys()))
                {
                    instance = profiles[i].getInstance();
                }
            }
        }

        return(instance);
    }

    /**
     * Always reads company 0 rather than the current thread's company. Protected so a subclass can
     * redirect where SYS profiles come from.
     */
    protected WCProfileData getSystemProfileData(String profType, int instance, char version)
      throws WCServerException
    {
        WCCompanyData systemData = WCCompanyFactory.instance().get(WCCompany.SYSTEM_COMPANY_ID).getData();
        return systemData.getProfileData(profType, instance, version);
    }
}
