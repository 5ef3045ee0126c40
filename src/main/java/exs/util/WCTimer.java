package exs.util;

/**
 * Maintains information about an interval timer.
 */

public class WCTimer implements Cloneable {

    private String name_ ;
    private int    count_ ;
    private long   start_ ;
    private long   elapsed_ ;
    private double total_ ;
    private long   min_ ;
    private long   max_ ;

    public WCTimer( String name ) {
    name_ = name ;
    // Any first interval below this replaces it. Before any stopTimer, getMinTime returns about
    // 1.157 days.
    min_  = 99999999 ;
    }

    public  String getName() { return name_ ; }

    public void startTimer() { start_ = System.currentTimeMillis(); }

    /**
     * startTimer must come first; otherwise start_ is 0 and the interval is the whole current
     * epoch time.
     */
    public void stopTimer() {

    count_++ ;

    elapsed_  = System.currentTimeMillis(); 
    elapsed_ -= start_ ;
    total_   += elapsed_ ;

    if( elapsed_ < min_ ) min_ = elapsed_ ;
    if( elapsed_ > max_ ) max_ = elapsed_ ;
    }

    /**
     * Returns the total time in days, with the time of day as fraction.
     */

    public  double getTotalTime() {
    return millisToERSDateTime( total_ );
    }

    /**
     * Returns the average time in days, with the time of day as fraction.
     */

    public  double getAvgTime() {

    double avg ;

    if( count_ > 0 )
      {
      avg  = total_ / (double)count_ ;
          avg  = millisToERSDateTime( avg );
      }
    else
      {
      avg  = 0 ;
      }

    return avg ;

    }

    /**
     * Returns the maximum time in days, with the time of day as fraction.
     */

    public  double getMaxTime() {
    return millisToERSDateTime( max_ );
    }

    /**
     * Returns the minimum time in days, with the time of day as fraction.
     */

    public  double getMinTime() {
    return millisToERSDateTime( min_ );
    }

    public  int getCount() { return count_ ; }

    /**
     * Only count and total are combined, so min and max keep this timer's own values.
     */
    public void add( WCTimer timer ) {
    count_  += timer.count_ ;
    total_  += timer.total_ ;
    }

    protected Object clone() {
    try 
      {
      return super.clone();
      }
    catch( CloneNotSupportedException e )
      {
      // The class implements Cloneable, so this is not reached.
      throw new InternalError();
      }
    }

    /**
     * Helper function to convert a time in milliseconds to whole days
     * plus the fraction of a 24 hour day.
     */

    private double millisToERSDateTime( double millis )
      {
      long   days ;
      double time ;

      // Whole days plus the fraction equals millis divided by 86,400,000. For example, 129,600,000
      // ms (36 hours) gives 1 + 0.5 = 1.5.
      days  = (long)(millis / (24.0 * 60.0 * 60.0 * 1000.0)) ;
      time  = millis % (24.0 * 60.0 * 60.0 * 1000.0);
      time /= 24.0 * 60.0 * 60.0 * 1000.0;

      return days + time ;
      }

}
