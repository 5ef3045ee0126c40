package exs.serv;

/**
 * Runs in it's own thread - cleans up the cache.  The cache purge is fired off by the WCCache,
 * see the forcePurge() method.
 * @see {@link WCCache}
 */
//***************************************************************************
public class WCCachePurger implements Runnable
{
    //-------------------
    // I N S T A N C E S |
    //-------------------
    private WCCache cache_;
    private String name_;

    //-------------------------------------------------------------------------
    //             C O N S T R U C T O R
    //-------------------------------------------------------------------------
    /**
     * @param cache The cache to clean up.
     */
    public WCCachePurger(WCCache cache)
    {
        cache_ = cache;
        if (cache_ != null)
            name_ = cache.getName();
        else
            name_ = "purger";
    }

    //-------------------------------------------------------------------------
    //              R U N   M E T H O D
    //-------------------------------------------------------------------------
    public void run()
    {
        // With no cache, this only logs. setPurgeDone is never reached because there is nothing to
        // call it on.
        if (cache_ != null)
        {
            int count = cache_.purge();
            WCLogger.infoLog(this, "cleaned up " + count + " entries from the " + cache_.getName() + "cache.");
            // Called after purge, so the 15-minute wait is measured from when the purge finished.
            // It also clears purger_ so forcePurge can start another purge.
            cache_.setPurgeDone();
        }
        else
        {
            WCLogger.infoLog(this, "no cache to purge.");
        }
    }

    public String toString()
    {
        return new StringBuffer().append(getClass().getName())
                                 .append("(").append(name_).append(")")
                                 .toString();
    }

}
