/*
 * Loads and caches one company's profile objects, keyed by profile type, instance and version, and
 * rebuilds stale entries when they are requested. At construction, loadProfiles reads the
 * company's working (W) and production (P) profile rows. It deals them round-robin to up to five
 * ProfileInitializer threads, which fill one shared Hashtable, and waits for all of them on a
 * WCBarrier before the constructor returns. Later lookups go through getProfileData or
 * getProfileDataByType, which recreate any entry whose isCurrent() is false while holding this
 * object's monitor. Rebuilding instance 1 of CMP or SYS in version P also refreshes the four
 * lazily built lookup tables, whose getters lock the same monitor.
 */
package exs.serv;

import exc.com.GRow;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBQuery;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The company object is itself a WCProfileData whose parent_ is set to itself in the constructor,
 * and createProfile passes it as the parent of every loaded profile.
 */
public class WCCompanyData
    extends    WCProfileData
{
    /**
     * Column positions in each PROFILES result row, matching the order of the SELECT list; the
     * workers and formatProfile read rows through them.
     */
    protected static final int COMPID        = 0;
    protected static final int PROFTYPE      = 1;
    protected static final int PROFINST      = 2;
    protected static final int VERSION       = 3;

    // Number of threads to split profiles across.
    private static final int MAX_THREADS = 5;

    /**
     * Selects each distinct type, instance and version for the bound company, limited to versions
     * W and P; the ORDER BY fixes the row order, so splitRows deals unchanged data to the same
     * worker groups each time.
     */
    private static final String PROFILES =
        "SELECT DISTINCT COMPID, PROFTYPE, PROFINST, VERSION" +
        " FROM   MCDATA" +
        " WHERE  COMPID=?" +
        " AND    (VERSION='W' OR VERSION='P')" +
        " ORDER BY COMPID, PROFTYPE, PROFINST, VERSION";

    //////////////////
    // Inner classes
    //////////////////

    private class ProfileInitializer
        extends    Thread
    {
        //////////////////////////
        // Private data members
        //////////////////////////
        private WCBarrier        barrier_;
        /**
         * Outer object passed to createProfile as the parent of every profile this worker builds.
         */
        private WCCompanyData    companyData_;
        /**
         * Table shared by all workers; Hashtable methods are synchronized, so concurrent put calls
         * from several workers need no extra lock here.
         */
        private Hashtable        profiles_;
        /**
         * This worker's group from splitRows; each child row is one PROFILES result row.
         */
        private GRow             rows_;
        /**
         * Set to true only after every row in the group was built; loadProfiles treats false as a
         * failed worker once the barrier opens.
         */
        private boolean          fDone_;
        private WCCompanyProfiles  companyProfiles_;
        private String           name_;

        ///////////////////
        // Constructors
        ///////////////////

        private ProfileInitializer(WCBarrier barrier,
                                   WCCompanyData companyData,
                                   Hashtable profiles,
                                   GRow rows,
                                   WCCompanyProfiles companyProfiles,
                                   int thread)
        {
            // Initializing member variables.
            barrier_ = barrier;
            companyData_ = companyData;
            profiles_ = profiles;
            rows_ = rows;
            companyProfiles_ = companyProfiles;
            // Reads the outer companyId_, which the WCCompanyData constructor sets before
            // loadProfiles runs, so company 12 and worker 3 give "Profile Initializer[12.3]".
            name_ = new StringBuffer()
                        .append("Profile Initializer[")
                        .append(getCompanyId())
                        .append(".")
                        .append(thread)
                        .append("]")
                        .toString();
            fDone_ = false;
        }
    
        /**
         * Builds this worker's profiles in row order and puts each into the shared Hashtable. The
         * first WCServerException ends the worker: its remaining rows are skipped, fDone_ stays
         * false and stall() is still called, so loadProfiles reports the failure after the
         * barrier.
         */
        public void run()
        {
            // Declared outside the loop so the WCServerException handler can name the row that
            // failed.
            GRow row = null;
    
            try
            {
                for (int i=0; i < rows_.count(); i++)
                {
                    row = rows_.getRow(i);

                    // log instantiation of this profile...may be slow.
                    System.out.println(
                        toString() + " - instantiating profile=" +
                        formatProfile(row));
                    WCLogger.infoLog(
                        this, "Instantiating profile=" + formatProfile(row));

                    // Type, instance and version come from the row, while the map key below is
                    // built from the created object's own getters.
                    WCProfileData profileData =
                        createProfile(
                            companyData_, row.getText(PROFTYPE),    // profile
                            (int)row.getNumber(PROFINST),           // instance
                            row.getText(VERSION).charAt(0),         // version
                            companyProfiles_);
    
                    // Register linked profile data
                    profiles_.put(
                        companyData_.getKey(profileData.getProfile(),
                                            profileData.getInstance(),
                                            profileData.getVersion()),
                        profileData);
                }
    
                // Set before stall() so the flag is already true when loadProfiles reads it after
                // the barrier opens.
                fDone_ = true;

                // .. to indicate the thread has reached its stopping point
                System.out.println(toString() + " is done.");
                // One of the threadRows.count() + 1 registered arrivals the barrier waits for; the
                // creating thread supplies the last one.
                barrier_.stall();   
            }
            catch (InterruptedException ie)
            {
                // Interrupt or registration failure here comes after the loop has finished and
                // fDone_ is already true, so only a log line is written.
                WCLogger.errorLog(this, "unexpected interrupt.");
            }
            catch (WCThreadNotRegisteredException trne)
            {
                WCLogger.errorLog(this, "profInit thread not registered.");
            }
            catch (WCServerException se)
            {
                // Logs e.g. "Error initializing profile=PAY.1.P. Msg=..."; rows after the failing
                // one in this worker's group are not built.
                WCLogger.errorLog(
                    this,
                    new StringBuffer().append("Error initializing profile=")
                                      .append(formatProfile(row))
                                      .append(". Msg=")
                                      .append(se.getMessage())
                                      .toString());

                // Still reach the barrier so the creating thread does not wait for the timeout.
                try
                {
                    barrier_.stall();
                }
                catch (InterruptedException ie)
                {
                    WCLogger.errorLog(this, "unexpected interrupt.");
                }
                catch (WCThreadNotRegisteredException trne)
                {
                    WCLogger.errorLog(this, "profInit thread not registered.");
                }
            }
        }
    
        /**
         * Read by loadProfiles only after its own stall() returns.
         */
        protected boolean isDone() 
        {
            return fDone_; 
        }
    
        public String toString()
        {
            return name_;
        }

        /**
         * Formats a row as type.instance.version, e.g. PAY, 1 and W give "PAY.1.W"; a null row
         * yields an empty string, so the error message can still be built.
         */
        private String formatProfile(GRow row)
        {
            String profile = "";

            if (row != null)
            {
                int instance = (int)row.getNumber(PROFINST);
                profile = new StringBuffer()
                              .append(row.getText(PROFTYPE))
                              .append(".")
                              .append(instance)
                              .append(".")
                              .append(row.getText(VERSION))
                              .toString();
            }

            return profile;
        }

    } // end class ProfileInitializer

    //////////////////////////
    // Protected data members
    //////////////////////////
    protected int             companyId_;
    protected WCCompany         company_;
    /**
     * Maps getKey strings to WCProfileData; filled once by loadProfiles, then stale entries are
     * replaced and missing ones added by getProfileData.
     */
    protected Hashtable       profiles_;

    /**
     * Built on first use by the double-checked getters below; volatile, so a thread that sees a
     * non-null reference outside the lock also sees the assignment made inside it.
     */
    protected volatile WCCountryTable           countryTable_;
    protected volatile WCCurrencyTable          currTable_;
    protected volatile WCVATCountryTable       VATCountryTable_;
    protected volatile WCChartOfAccountsTable  coaTable_;

    ////////////////
    // Constructors
    ////////////////

    public WCCompanyData(WCCompany company)
        throws WCServerException
    {
        super();

        // Makes the company its own parent before loadProfiles hands this object to each created
        // profile.
        parent_ = this;
        company_ = company;
        // Must be set before loadProfiles, which binds it to the query and puts it in each
        // worker's name.
        companyId_ = company.getId();
        // Blocks until every worker reaches the barrier; throws WCServerException if any worker
        // failed, so the constructor never returns a half-loaded company.
        profiles_ = loadProfiles();
    }

    ///////////////////
    // Public methods
    ///////////////////

    public int getCompanyId()
    {
        return companyId_;
    }

    public String getDBName()
    {
        return company_.getDBName();
    }

    /**
     * Returns every cached profile of the given type and version, rebuilding stale ones first;
     * e.g. "PAY" with 'P' returns the entries under keys PAY1P and PAY2P if both exist. The result
     * may be empty but is never null.
     */
    public WCProfileData[] getProfileDataByType(String profile,
                                                  char version)
        throws WCServerException
    {
        Vector data = new Vector();
        WCProfileData profileData;
        
        // Walks every key in the table, so the cost grows with the whole table, not with the
        // number of matches.
        for (Enumeration keys = profiles_.keys(); keys.hasMoreElements();)
        {
            profileData = (WCProfileData)
                profiles_.get(keys.nextElement());

            if ( profileData.getProfile().equals(profile)        && 
                 profileData.getVersion() == version)
            {
                // If it is not current, we need to acquire a lock 
            	// to make the refresh process thread safe.
                if (!profileData.isCurrent())
                {
                    // Rechecking isCurrent() inside the lock stops two callers from both
                    // rebuilding the same stale profile.
                    synchronized (this)
                    {
                        if (!profileData.isCurrent())
                        {
                            // Create new profile
                            profileData = createProfile(
                                this, profile, profileData.getInstance(), 
                                profileData.getVersion(),
                                company_.getProfiles());
            
                            // The new object replaces the stale one, so later lookups get the
                            // rebuilt profile.
                            profiles_.put(
                                getKey(profileData.getProfile(),
                                       profileData.getInstance(),
                                       profileData.getVersion()),
                                profileData);
        
                            // Check if profile is CMP/SYS.
                            if ((profile.equals("CMP") || 
                                 profile.equals("SYS"))        && 
                                 profileData.getInstance() == 1 && 
                                 version == 'P')                   
                            {
                                // Reached only for instance 1 of CMP or SYS in version P; the four
                                // tables are refreshed while this object's monitor is held, the
                                // same lock their lazy getters take.
                                getCountryTable().refresh(this);
                                getVATCountryTable().refresh(this);
                                getChartOfAccountsTable().refresh(this);
                                getCurrencyTable().refresh(this);
                            }
                        }
                    } // end synchronized
                }
            
                // The rebuilt object, not the stale one, goes to the caller.
                data.addElement(profileData);
            }
        }

        // Convert dynamic vector into an array.
        WCProfileData[] profiles = new WCProfileData[data.size()];
        // With no matches, copyInto is skipped and the zero-length array is returned.
        if (data.size() > 0)
        {
            data.copyInto(profiles);
        }

        return profiles;
    }

    /**
     * Returns the profile for one type, instance and version. A stale entry is rebuilt and a
     * missing one is created; e.g. ("SYS", 1, 'P') looks up key "SYS1P".
     */
    public WCProfileData getProfileData(String profile, int instance,
                                                         char version)
        throws WCServerException
    {
    	WCProfileData    profileData    = null;
        String key =  getKey(profile, instance, version);
        profileData = (WCProfileData)profiles_.get(key);
        

        if (profileData != null)
        {
            // Check if old profile
            if (!profileData.isCurrent())
            {
                // We need to acquire a lock to make the
                // refresh process thread safe
                synchronized (this)
                {
                    // isCurrent might have changed
                    if (!profileData.isCurrent())
                    {
                        // Create new profile
                        profileData = createProfile(
                                        this, profile, instance, version,
                                        company_.getProfiles());
        
                        // Store profileData object
                        profiles_.put(key, profileData);
        
                        // Check if profile is CMP/SYS. If so, flush the cache
                        if ( (profile.equals("CMP") || profile.equals("SYS")) &&
                                instance == 1 && version == 'P')                   
                        {
                            getCountryTable().refresh(this);
                            getVATCountryTable().refresh(this);
                            getChartOfAccountsTable().refresh(this);
                            getCurrencyTable().refresh(this);
                        }
                    }
                } // end synchronized
            }
        }
        else
        {
        	// A missing key is looked up again under the lock, so two callers creating the same
        	// profile store only one object.
        	synchronized (this)
        	{
        		profileData    = (WCProfileData)profiles_.get(key);
        		if (profileData == null)
        		{
                        // Refuse to instantiate profiles that are not
                        // defined for the company.
                        WCCompany compInstance = WCCompanyFactory.instance().get(this.getCompanyId());
                        // Definitions come from the company instance WCCompanyFactory holds for
                        // this id, while createProfile below takes link keys from company_.
                        WCCompanyProfiles profiles = compInstance.getProfiles();

                    // An undefined type/instance pair throws error 1705 with the profile and
                    // instance as arguments, and nothing is stored.
                    if (!profiles.isProfileDefined(profile, instance)) 
                    	      throw new WCServerException(profile,Integer.toString(instance),1705);

                        // Need to create and store the profile data
                        profileData = createProfile(
                                        this, profile, instance, version,
                                        company_.getProfiles());
                        profiles_.put(key, profileData);
                    }
        		
        	}
        }

        return profileData;
    }

    /**
     * Returns an enumeration over all profiles; each entry passes through getProfileData, so stale
     * ones are rebuilt along the way.
     */
    public Enumeration getAllProfileData()
        throws WCServerException
    {
        WCProfileData profile;
        Vector temp = new Vector();

        // Push a WCProfileData element per each valid profile 
        // on a free structure in order to avoid synchronization
        // problems
        if (profiles_ != null)
        {
            WCProfileData profileData;
            Enumeration elem = profiles_.elements();

            while (elem.hasMoreElements())
            {
                profileData = (WCProfileData)elem.nextElement();

                profile = getProfileData(
                    profileData.getProfile(),
                    profileData.getInstance(),
                    profileData.getVersion());

                temp.addElement(profile);
            }
        }

        // The enumeration is backed by the Vector copy, not the live table, so callers iterate
        // without walking profiles_.
        return temp.elements();
    }

    /**
     * Collects the item called name of type "TABLE" from each profile, in getAllProfileData order,
     * keeping only WCTableData instances; profiles without such an item add nothing.
     */
    public Vector getTables(String name)
        throws WCServerException
    {
        Vector list = new Vector();

        for (Enumeration e = getAllProfileData(); e.hasMoreElements(); )
        {
            WCProfileData profile = (WCProfileData)e.nextElement();

            WCData d = profile.get(name, "TABLE");
            if (d != null)
            {
                if (d instanceof WCTableData)
                {
                    list.addElement(d);
                }
            }
        }

        return list;
    }

    public GRow toGRow(String langCode, String currCode)
        throws WCServerException
    {
        // Returns an empty row whatever language and currency codes are passed.
        return new GRow();
    }

    /**
     * promote profile objects
     *
     * @param lastUser
     */
    public void promote(String lastUser)
        throws WCServerException
    {
        WCProfileData profileData;

        // Only version 'W' entries are promoted; P entries are skipped, and entries are not
        // checked with isCurrent() first.
        for (Enumeration keys = profiles_.keys(); keys.hasMoreElements();)
        {
            profileData = (WCProfileData)profiles_.get(keys.nextElement());

            // Check if a working copy
            if (profileData.getVersion() == 'W')
            {
                WCLogger.infoLog(
                            this,
                            "promoting profile=" +
                                profileData.getProfileInstance());

                // Promoting
                profileData.promote(lastUser);
            }
        }
    }

    /**
     * Builds the country table once. The unlocked null check avoids taking the monitor after the
     * first build, and the locked recheck stops two threads from both constructing it.
     */
    public WCCountryTable getCountryTable()
        throws WCServerException
    {	
    	if(countryTable_ == null)
        {
    		synchronized (this)
    		{
    			if(countryTable_== null)
    			{
    				countryTable_ = new WCCountryTable(this);
    			}
    		}
        }

        return countryTable_;
    }

    /**
     * Same double-checked pattern as getCountryTable, for the VAT country table.
     */
    public WCVATCountryTable getVATCountryTable()
        throws WCServerException
    {	
    	if(VATCountryTable_ == null)
        {
    		synchronized (this)
    		{
    			if(VATCountryTable_== null)
    			{
    				VATCountryTable_ = new WCVATCountryTable(this);
    			}
    		}
        }

        return VATCountryTable_;
    }

    /**
     * Same double-checked pattern, for the chart of accounts table.
     */
    public WCChartOfAccountsTable getChartOfAccountsTable()
        throws WCServerException
    {	
    	if(coaTable_ == null)
        {
    		synchronized (this)
    		{
    			if(coaTable_== null)
    			{
    				coaTable_ = new WCChartOfAccountsTable(this);
    			}
    		}
        }

        return coaTable_;
    }

    /**
     * Same double-checked pattern, for the currency table.
     */
    public WCCurrencyTable getCurrencyTable()
        throws WCServerException
    {	
    	if(currTable_ == null)
        {
    		synchronized (this)
    		{
    			if(currTable_== null)
    			{
    				currTable_ = new WCCurrencyTable(this);
    			}
    		}
        }

        return currTable_;
    }

    ///////////////////
    // Helper methods
    ///////////////////

    protected String getKey(String profile, int instance, char version)
    {
        // Concatenates type, instance and version with no separator, e.g. ("PAY", 1, 'P') gives
        // "PAY1P"; every lookup and put in this class uses this form.
        StringBuffer sb = new StringBuffer();

        sb.append(profile);
        sb.append(instance);
        sb.append(version);

        return sb.toString();
    }

    /**
     * Builds a WCPayProfileData for type "PAY" and a plain WCProfileData for any other type, each
     * with the link keys companyProfiles returns for that type and instance.
     */
    protected WCProfileData createProfile(WCCompanyData    parent, 
                                          String             profile,
                                          int                instance,
                                          char               version,
                                          WCCompanyProfiles companyProfiles) 
        throws WCServerException
    {
        WCProfileData profileData;

        if (profile.equals("PAY"))       
            profileData =
                new WCPayProfileData(
                    parent, profile, instance, version,
                    companyProfiles.getLinkKeys(
                        profile, instance));
        else
            profileData =
                new WCProfileData(
                    parent, profile, instance, version,
                    companyProfiles.getLinkKeys(
                        profile, instance));

        return profileData;
    }

    /**
     * Reads the company's profile rows and builds them in parallel into a new Hashtable; with no
     * rows, it returns the empty table without starting any thread.
     */
    protected Hashtable loadProfiles()
        throws WCServerException
    {
        WCDBConnection conn      = null;
        WCDBQuery query     = null;
        GRow    result    = null;
        WCBarrier          barrier   = null;
        Hashtable          table     = new Hashtable();
        WCCompanyProfiles    companyProfiles;

        try
        {
            // Get Company Profiles reference
            companyProfiles = company_.getProfiles();

            // Initialize variables
            conn = WCDBConnFactory.getConnection(getDBName());
            query = new WCDBQuery();

            // Set the company id
            query.setInteger(0, companyId_);
            // The one parameter, bound at index 0 above, fills COMPID=? in PROFILES.
            result = query.executeSelect(conn, PROFILES); 

            // Process company profiles
            if (result.count() > 0)
            {
                // For example, 12 rows are dealt by i % 5: groups 0 and 1 get three rows each
                // (0,5,10 and 1,6,11) and groups 2, 3 and 4 get two rows each.
                GRow threadRows = splitRows(result);

                /*
                * A barrier object is used to wait on the completion of all
                * the profInit threads. Note that all threads will need to 
                * complete regardless of their success.
                */
                barrier = new WCBarrier(threadRows.count() + 1,  // # threads
                                          300 * 1000,              // wait time
                                          false);

                // Start a thread per group of rows
                ProfileInitializer profInit[] = 
                    new ProfileInitializer[threadRows.count()];

                // Starts one worker per group returned by splitRows, each with its own group and
                // the shared table.
                for (int i=0; i < profInit.length; i++)
                {
                    profInit[i] = new ProfileInitializer(barrier, this, 
                            table, threadRows.getRow(i), companyProfiles, i);

                    // Each worker is registered before start(), so the barrier knows it before it
                    // can reach stall().
                    barrier.registerThread(profInit[i]);
                    // Daemon workers do not keep the JVM alive if one is still running.
                    profInit[i].setDaemon(true);  
                    profInit[i].start();
                    System.out.println("Started thread " + profInit[i].toString());
                }

                // Register the current threads as well as the thread
                // that has created this object!
                barrier.registerThread(Thread.currentThread());

                // Waiting for all threads to finish
                barrier.stall();

                // Check if all threads completed successfully...if any have not,
                // then throw an exception.
                for (int i=0; i < profInit.length; i++)
                {
                    // Checked only after the barrier opens; a worker that hit a WCServerException
                    // leaves fDone_ false, and the whole load fails with error 3606, discarding
                    // the partly filled table.
                    if (!profInit[i].isDone())
                    {
                        throw new WCServerException(3606);
                    }
                }
            }
        }
        catch (InterruptedException ie)
        {
            // An interrupt of the creating thread while it waits on the barrier is reported as a
            // generic server error.
            throw new WCServerException("All profile initializers did not "
                                          +"complete their processing.");
        }
        catch (WCThreadNotRegisteredException trne)
        {
            throw new WCServerException("Unexpected error, profInit thread "
                                          + "not registered.");
        }
        finally 
        {
            // Runs on every path, including the 3606 failure; the workers are never given this
            // connection.
            WCDBConnFactory.disconnect(conn);
        }

        return table;
    }

    // Distributes the rows over the set of threads that process them
    // in parallel
    protected GRow splitRows(GRow input)
    {
        int thread = 0;
        GRow output = new GRow();

        for (int i=0; i < input.count(); i++)
        {
            //Each row is equally distributed across all profile type threads
            thread = i % MAX_THREADS;  
            // Appends to the group at index thread in input order, so each group keeps the
            // PROFILES ordering.
            GRow rows = output.getRow(thread);
            rows.addRow(input.getRow(i));
        }

        // The number of child rows returned here is the number of worker threads loadProfiles
        // starts.
        return output;
    }
}
