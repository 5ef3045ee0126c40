package exs.serv;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Manager for obtaining and releasing resources of the system.
 * @see WCResource
 */
public class WCResourceManager
{
  private static Hashtable resTable_ = new Hashtable();
  private static final boolean debug_ = false;

  /**
   * Gets a lock on a resource or waits.
   * @param resource The name of the resource.
   */
  public static void enqueue(String resource)
  {
    WCResource lock;
    synchronized(resTable_)
    {
      lock = (WCResource)resTable_.get(resource);
      if (lock == null)
      {
        lock = new WCResource();
        resTable_.put(resource, lock);
      }
      else
      {
        lock.incrUser();
      }
    }
    debug("Resource Enqueue " + resource);
    lock.P();
  }

  /**
   * Releases a lock on a resource.
   * @param resource The name of the resource.
   */
  public static void dequeue(String resource)
  {
    synchronized(resTable_)
    {
      WCResource lock = (WCResource)resTable_.get(resource);
      if (lock != null)
      {
        if (lock.decrUser())
        {
          lock.V();
          if (!lock.moreUsers())
          {
            resTable_.remove(resource);
            lock = null;
          }
          debug("Resource Dequeue " + resource);
        }
        else
        {
          debug("Resource Not owner of " + resource);
        }
      }
      else
      {
        debug("Resource Not found " + resource);
      }
    }
  }

  /**
   * Obtain a snapshot of the system resources.
   */
  public static void snapshot()
  {
    WCLogger.infoLog("WCResourceManager: Snapshot begins.");
    Enumeration e = resTable_.keys();
    while(e.hasMoreElements())
    {
      String s = (String)e.nextElement();
      WCResource resource = (WCResource)resTable_.get(s);
      if (resource != null)
      WCLogger.infoLog("WCResourceManager: Resource=" + s + " users="
        + resource.getUsers());
    }
    WCLogger.infoLog("WCResourceManager: Snapshot ends.");
  }

  private static void debug(String msg)
  {
  }
}
