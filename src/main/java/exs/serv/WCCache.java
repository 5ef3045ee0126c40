package exs.serv;

import java.util.Enumeration;
import java.util.Hashtable;

//***************************************************************************
public class WCCache
{
    //-----------------
    // C O N S T A N T S |
    //-----------------
    private final static int DEFAULT_SIZE         =    1000;
    private final static int MAX_SIZE             =   10000;
    private final static int MAX_ENTRY_AGE        = 3600000; // 1 hour.  Hard stop
    private final static int DEFAULT_ENTRY_AGE    = 1800000; // 30 mins.  Soft limit
    private final static int MIN_PURGE_WAIT_INTERVAL = 15 * 60 * 1000; //  15 minutes
    private final static double MAX_OVERSIZE_PCT        = .25; // 25%

    //------------------
    // I N S T A N C E S |
    //------------------
    private String name_;
    private Hashtable cache_;
    private int     maxCacheSize_;
    private long    maxEntryAgeMillis_;
    private long    lastPurgeTime_;
    private Thread  purger_;

    //-------------------------------------------------------------------------
    //                  C O N S T R U C T O R S
    //-------------------------------------------------------------------------

    /**
     * Constructs a cache.
     */
    public WCCache()
    {
        this("Cache", DEFAULT_SIZE, DEFAULT_ENTRY_AGE);
    }

    /**
     * Constructs a cache.
     * @param name  cache name
     * @param maxCacheSize max number of entries to cache
     * @param maxEntryAgeMinutes max age of a cache entry before it is thrown out
     */
    public WCCache(final String name,
                   final int maxCacheSize,
                   final int maxEntryAgeMinutes)
    {
        name_ = name != null? name : "Cache";
        // The size is capped at 10000 and used only as the Hashtable's initial capacity; no entry
        // count limit is enforced here.
        if (maxCacheSize > 0)
            maxCacheSize_ = Math.min(maxCacheSize, MAX_SIZE);
        else
            maxCacheSize_ = DEFAULT_SIZE;

        if (maxEntryAgeMinutes > 0)
            maxEntryAgeMillis_ = Math.min((maxEntryAgeMinutes * 60L * 1000L), MAX_ENTRY_AGE);
        else
            maxEntryAgeMillis_ = DEFAULT_ENTRY_AGE;

        cache_ = new Hashtable(maxCacheSize_);
    }

    //-------------------
    // A C C E S S O R S
    //-------------------

    /**
     * Returns the number of entries in this cache.
     */
    public int count()
    {
        return cache_.size();
    }

    /**
     * Adds an entry to the cache.
     */
    public void put (String key, WCCacheEntry entry)
    {
        if (entry != null)
        {
            entry.setLastRef();
            // Keys are lowercased, so lookups ignore case. A null key throws, a null entry is
            // ignored, and putting an existing key replaces the entry and resets its age.
            cache_.put(key.toLowerCase(), entry);
        }
        
    }

    /**
     * Retrieves an entry from the cache.
     */
    public WCCacheEntry get (String key)
    {
        WCCacheEntry entry = null;
        
        if (key != null)
        {
            entry = (WCCacheEntry)cache_.get(key.toLowerCase());
            // if the entry is stale, remove it from the cache.
            if (isAged(System.currentTimeMillis(), entry))
            {
                cache_.remove(key.toLowerCase());
                entry = null;
            }
            else if (entry != null)
                entry.setLastRef(); // refresh it
        }

        // we don't want this to be a cpu hog, so only purge when
        // it hasn't run a purge in a while.
        forcePurge();

        return entry;
    }

    /**
     * Returns the cache name.
     */
    public String getName()
    {
        return name_;
    }

    /**
     * Removes an entry from the cache.
     */
    public void remove (String key)
    {
        if ( key != null)
            cache_.remove(key.toLowerCase());
    }

    public String toString()
    {
        return new StringBuffer().append(getClass().getName()).append("(")
                                 .append(name_).append(")")
                                 .toString();
    }

    //-------------------------------------------------------------------------
    //         P R O T E C T E D   M E T H O D S
    //-------------------------------------------------------------------------
    /**
     * Starts a purge of this cache instance in a separate thread if no purge
     * is running and the last purge is more than MIN_PURGE_WAIT_INTERVAL ago.
     */
    protected synchronized void forcePurge()
    {
        // Synchronized so two concurrent gets cannot both see purger_ null and start two purgers.
        if (isPurgeTime())
        {
            purger_ = new Thread(new WCCachePurger(this));
            purger_.setDaemon(true);
            purger_.start();
            WCLogger.infoLog(this, "Started cache purge process for " + name_);
        }
    }

    /**
     * Callback from WCCachePurger when it has completed purging the cache.
     * Reset flags and wait again.
     */
    protected void setPurgeDone()
    {
        lastPurgeTime_ = System.currentTimeMillis();
        purger_ = null;
    }

    /**
     * goes through and removes any obsolete info (entries that are too old).
     * @note: should only be called from a dedicated thread
     * returns count of removed records
     */
    protected int purge()
    {
        long now = System.currentTimeMillis();
        int count = 0;
        Object key = null;
        WCCacheEntry entry;

        for ( Enumeration e = cache_.keys(); e.hasMoreElements(); )
        {
            key = e.nextElement();
            entry = (WCCacheEntry)cache_.get(key);
            if ( isAged(now, entry) )
            {
                cache_.remove(key);
                WCLogger.infoLog(this, key + " was removed from the cache.");
                ++count;
            }
        }

        if (count > 0)
            WCLogger.infoLog(this, count + " object(s) removed from cache.");
        return count;
    }

    //-------------------------------------------------------------------------
    //             P R I V A T E   M E T H O D S
    //-------------------------------------------------------------------------

    private final boolean isAged(long now, WCCacheEntry entry)
    {
        // Inclusive. With the 30-minute default, an entry last referenced exactly 1,800,000 ms ago
        // is aged.
        return (entry != null && (now - entry.getAge()) >= maxEntryAgeMillis_);
    }
    private boolean isPurgeTime()
    {
        boolean fPurge = false;

        // lastPurgeTime_ starts at 0, so the first get starts a purge. After that, a purge starts
        // only when none is running and 15 minutes have passed since the last one finished.
        if (purger_ == null && System.currentTimeMillis() > (lastPurgeTime_ + MIN_PURGE_WAIT_INTERVAL))
            fPurge = true;
        return fPurge;
    }

}
