package exs.serv;

//***************************************************************************
public class WCCacheEntry
{
    //------------------
    // I N S T A N C E S |
    //------------------
    private long age_;

    //-------------------------------------------------------------------------
    //                        C O N S T R U C T O R S
    //-------------------------------------------------------------------------
    public WCCacheEntry()
    {
        // Holds a timestamp in ms (creation or last reference), not a duration. WCCache compares
        // now minus this value against its max age.
        age_ = System.currentTimeMillis();
    }


   //-------------------
   // A C C E S S O R S |
   //-------------------
   protected long getAge() { return age_; }

   /**
    * Sets the last reference time of this entry to now.
    */
   protected void setLastRef()
   {
       age_ = System.currentTimeMillis();
   }

}
