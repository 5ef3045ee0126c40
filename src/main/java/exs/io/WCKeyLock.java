/*
 * Maps each upper-cased key string to the thread that owns it. Every method is synchronized on
 * this object, so lock's wait and the notifyAll in unlock and releaseLocks coordinate threads
 * waiting for a key.
 */
package exs.io;

import exs.serv.WCLogger;

import java.util.Enumeration;
import java.util.Hashtable;

/**
* WCKeyLock implements primary key locking on a WCKeyFile.
*
*/
public class WCKeyLock 
{
  private WCKeyFile keyFile_ ;
  private Hashtable keys_ = new Hashtable() ;	

  protected WCKeyLock(WCKeyFile keyFile) 
  {
    keyFile_ = keyFile ;
  }

  /**
   * Locking again from the owning thread does nothing, and one unlock releases the key. Other
   * threads wait up to about 10 seconds in all, then throw.
   */
  protected synchronized void lock(Thread thread, byte[] key) throws WCIOException
  {
    boolean  locked = false ;
    // Bytes become a string in the platform charset and are upper-cased, so keys that differ only
    // in case share one lock.
    String  s = new String (key) ;
    s = s.toUpperCase() ;
    Thread t = (Thread) keys_.get (s) ;
    
    if (t != null)
	{
		// Already locked by same thread... Don't do anything.
		if (t.equals (thread))
			return ;
		
		long deadline = System.currentTimeMillis() + 10000 ;
		// Waits in slices of at most one second until about 10 s have passed. For example, with
		// 300 ms left the wait is 300 ms.
		for (long left = 10000; left > 0; left = deadline - System.currentTimeMillis()) 
		{
			try
			{
				// Wait 1 second for other thread.
				WCLogger.infoLog (this, "Waiting 1 second for lock on " + s) ;
				wait (Math.min (left, 1000)) ;
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag before converting the interruption into an
				// IOException.
				Thread.currentThread().interrupt() ;
				throw new WCIOException ("Interrupted waiting for lock on key=" + s) ;
			}
			// After each wake-up the key is taken only if it is free. Otherwise the thread waits
			// again.
			if (keys_.get (s) == null)
			 {
				keys_.put (s, thread) ;
				locked = true ;
				break ;
			}
		}
		
		if (locked == false)
			throw new WCIOException ("Unable to obtain lock on key=" + s) ;
	}
	else 
	{		
		keys_.put (s, thread) ;
	}
  }

  protected synchronized void unlock(Thread thread, byte[]key) 
  {
    String  s = new String (key) ;
	s = s.toUpperCase() ;
    Thread t = (Thread) keys_.get (s) ;

    // An unlock from a thread that does not own the key is ignored.
    if ((t != null) && (t.equals (thread)))
	{
		keys_.remove (s) ;
		notifyAll() ;
	}
  }

  protected synchronized boolean hasLock(Thread thread, byte[] key)
  {
    boolean  locked = false ;
    String s = new String (key) ;
	s = s.toUpperCase() ;
    Thread t = (Thread) keys_.get (s) ;
    if ((t != null) && (t.equals (thread)))
		locked = true ;

    return (locked) ;
  }

  protected synchronized boolean ownsLocks(Thread thread)
  {
    boolean lock = false ;
    for (Enumeration e = keys_.keys() ; e.hasMoreElements() ;)
	{
		String s = (String) e.nextElement() ;
		Thread t = (Thread) keys_.get(s) ;
		if (t.equals (thread))
		{
			lock = true ;
			break ;
		}
    }
    return (lock) ;
  }

  protected synchronized void releaseLocks(Thread thread) 
  {
    int count = 0 ;
	
    for (Enumeration e = keys_.keys() ; e.hasMoreElements() ;)
	{
		String s = (String) e.nextElement() ;
		Thread t = (Thread) keys_.get (s) ;
		if (t.equals(thread))
		{
			keys_.remove(s) ;
			count++ ;
		}
    }
	
    // Wakes waiters only when at least one key was released.
    if (count > 0)
	 notifyAll() ;
  }
}
