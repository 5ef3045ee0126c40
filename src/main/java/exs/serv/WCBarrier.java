package exs.serv;

import java.util.Hashtable;

/**
 * Implements a Barrier in Java.<p>
 *
 * A classic barrier is <b>many-to-one</b>: many threads are
 * expected to stall at some point until the last one enters.<p>
 *
 * This WCBarrier implementation is broader in scope. It may be created with a
 * number of <em>anticipated</em> threads (the N in "N-way barrier").
 * However, its basically of the "whoever you are" type: a thread registers,
 * then stalls at the barrier until all other threads also stall at the
 * barrier. There is no detailed dependency checking: e.g.
 * Thread worker-4 does NOT say "I'm waiting for worker-3".<p>
 *
 * This implementation is thus a many-to-many barrier implementation.
 * Three methods are provided:
 * <ul>
 * <li> registerThread() - Tell the barrier who your thread is.
 * <li> registerExpectedThread() - register your thread as one of the expected threads (returns true if the expected number is not exceeded)
 * <li> stall() - stop here when you reach the barrier. Your thread
 * will be blocked until all other registered threads also stall() their work.
 * </ul>
 */
//***************************************************************************
public class WCBarrier
{
    //-------------------
    // I N S T A N C E S |
    //-------------------
    protected Hashtable ht;
    /**
     * Counts the threads blocked in stall; the last arriver resets it to 0.
     */
    protected int       nWaiters;
    protected int       nExpected;
    protected int       nRegistered;
    protected long      waitMilliSecs;
    private boolean     debug;
    private int         generation;

    /**
     * Creates a many-to-many Barrier that limits the maximum number of wait-ers.
     * Note this Barrier behaves a little differently than the classic
     * N-way barrier in that your thread must register itself with the
     * barrier first before stalling.
     */
    public WCBarrier (int nThreads, long milliSecs, boolean debug)
    {
        nExpected     = nThreads;
        waitMilliSecs = milliSecs;
        this.debug    = debug;
        ht            = new Hashtable(nThreads);
    }

    /**
     * Creates a many-to-many Barrier with no thread count or timeout restrictions.
     * See WCBarrier(n, timeout, dbgFlag) for more details.
     */
    public WCBarrier (boolean debug)
    {
        this.debug    = debug;
        ht            = new Hashtable();
        nExpected     = 0;
        waitMilliSecs = 0; // No timeout backstop
    }

    /**
     * Creates a many-to-many Barrier with no thread count or timeout restrictions.
     * See WCBarrier(n, timeout, dbgFlag) for more details.
     */
    public WCBarrier()
    {
        this(false);
    }
    /**
     * Creates a many-to-many Barrier that limits the maximum number of wait-ers.
     * Turns off debugging
     */
    public WCBarrier (int nThreads, long milliSecs)
    {
        this(nThreads, milliSecs, false);

    }
    
    private void dbg (String s)
    {
        if (debug)
            System.out.println(s);
    }

    /**
     * Registers your thread.<p>
     *
     * If the barrier was constructed with a number of expected threads,
     * this behaves like registerExpectedThread().
     * Otherwise the thread is registered and true is returned only if
     * no thread is currently waiting at the barrier.
     */
    public synchronized boolean registerThread (Thread t)
    {
        if (nExpected > 0)
            return registerExpectedThread(t);
            
        boolean ret;
        // Without a count, registration is refused while anyone waits, so waitingFor cannot change
        // under blocked threads.
        if (nWaiters == 0)
        {
            ++nRegistered;
            ht.put(t, t);
            dbg("Registering thread " + String.valueOf(((Thread)ht.get(t)).getName()));
            ret = true;
        }
        else
        {
            ret = false;
        }
        return ret;
    }

    /**
     * Registers your thread and returns true only if the number of
     * expected threads has not yet been reached. So when the room is full,
     * fail.
     */
    public synchronized boolean registerExpectedThread (Thread t)
    {
        boolean ret;
        // With nExpected 0 this always returns false. A full barrier also returns false.
        if ((nExpected > 0) && (nRegistered < nExpected))
        {
            ++nRegistered;
            ht.put(t, t);
            dbg("Registering expected thread " + String.valueOf(((Thread)ht.get(t)).getName()));
            ret = true;
        }
        else
        {
            ret = false;
        }
        return ret;
    }

    /**
     * Stall the current thread until all expected threads or currently
     * registered treads stall here.
     *
     * Uses the <em>nExpected</em> member.
     */
    public synchronized void stall ()
    throws WCThreadNotRegisteredException, InterruptedException
    {
        // The number of waiters is -1 the expected or registered
        Thread th = Thread.currentThread();
        // The last arriver does not wait. With nExpected = 3, the third caller finds nWaiters == 2
        // and releases the others. Without a count, nRegistered is read at call time.
        int waitingFor = nExpected > 0 ? nExpected-1 : nRegistered-1;

        // An unregistered thread throws before it is counted as a waiter.
        if (ht.get(th) == null)
        {
            throw new WCThreadNotRegisteredException();
        }

        // Resets the count before notifyAll, so the barrier can be reused by newly registered
        // threads.
        if (nWaiters == waitingFor)
        {
            // Last one in, wake up all waiters
            nWaiters = 0;
            ++generation;
            dbg("Waking all waiters...");
            notifyAll();
        }
        else
        {
            ++nWaiters;
            dbg(new StringBuffer()
                .append("Thread ")
                .append(th.getName())
                .append(" stopped at barrier.")
                .toString()
                );
            // A timed wait may return before everyone arrives; nWaiters is lowered then.
            int gen = generation;
            if (waitMilliSecs > 0)
            {
                long deadline = System.currentTimeMillis() + waitMilliSecs;
                long left = waitMilliSecs;
                while (gen == generation && left > 0)
                {
                    wait(left);
                    left = deadline - System.currentTimeMillis();
                }
                if (gen == generation)
                    --nWaiters;
            }
            else
            {
                while (gen == generation)
                    wait();
            }

        }
        // The entry is removed and nRegistered lowered, and a second stall without registering
        // again throws WCThreadNotRegisteredException.
        ht.remove(th);
        --nRegistered;
        dbg(new StringBuffer()
            .append("Thread ")
            .append(th.getName())
            .append(" past barrier.")
            .toString()
            );
    }
}
