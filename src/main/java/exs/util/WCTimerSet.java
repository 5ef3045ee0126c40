/*
 * Keeps named interval timers in a Hashtable keyed by name so several can run at once. Starting a
 * name creates its timer on first use, while stopping an unknown name does nothing. merge sums
 * timers of the same name from several sets into a new set, and main runs a small demonstration.
 */
package exs.util;

import exc.com.WCDate;
import exc.com.WCUtil;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Collection of timer instances.  This offers a convenience model
 * for tracking several timers throughout execution.
 */

public class WCTimerSet {

    Hashtable timerTable_ = new Hashtable() ;

    public WCTimer   getTimer( String name ) {
    return (WCTimer)timerTable_.get( name );
    }

    public void startTimer( String name ) {

    WCTimer timer = (WCTimer)timerTable_.get( name );

    if( timer == null )
      {
      timer = new WCTimer( name );
      timerTable_.put( name, timer );
      }

    timer.startTimer();
    }

    public void stopTimer( String name ) {

    WCTimer timer = (WCTimer)timerTable_.get( name );

    if( timer != null )
      timer.stopTimer();

    }

    public Enumeration elements() {
    return timerTable_.elements();
    }

    private void addTimer( WCTimer t ) {

    WCTimer timer = (WCTimer)timerTable_.get( t.getName() );

    // The first timer for a name is cloned, so later add calls change the copy and not the source
    // set's timer. add sums only count and total, so min and max stay those of that first timer.
    if( timer == null )
      timerTable_.put( t.getName(), t.clone() );
    else
      timer.add( t );

    }

    public static WCTimerSet merge( WCTimerSet set[] ) {

    WCTimerSet sum = new WCTimerSet() ;

    for( int i = 0; i < set.length; i++ )
      {
      // Null entries in the array are skipped.
      if( set[i] != null )
        {
        Enumeration e = set[i].elements();
        while( e.hasMoreElements() )
          {
          WCTimer timer = (WCTimer)e.nextElement();
              sum.addTimer( timer );
          }
        }
      }

    return sum ;
    }

    public static void main( String args[] ) {

    WCTimerSet timers = new WCTimerSet();

    for( int i = 0; i < 10; i ++ )
      {
      timers.startTimer( "A" );
      timers.startTimer( "B" );
      // Sleep grows with i squared: at i=3, A covers about 900 ms and B about 90 ms more.
      WCUtil.sleep( i * i * 100 );
      timers.stopTimer( "A" );
      WCUtil.sleep( i * i * 10 );
      timers.stopTimer( "B" );
      }

    Enumeration list = timers.elements();
    while( list.hasMoreElements() )
      {
      WCTimer timer = (WCTimer)list.nextElement();
      System.out.println( 
        String.valueOf(timer.getName())                  + 
        " AvgTime="     + WCDate.format( timer.getAvgTime(), 12, ':')   +
        " TotalTime="   + WCDate.format( timer.getTotalTime(), 12, ':')
      );
      }

    }
}
