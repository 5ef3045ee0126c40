/*
 * Checks WCQueue two ways: a timed remove on an empty queue returns null after about the wait, and
 * blocking removes receive items added by another thread in the order they were added.
 */
package exs.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** WCQueue: time-out and hand-over between threads. */
class WCQueueTest
{
    @Test
    void removeWithTimeOutGivesNull()
    {
        WCQueue q = new WCQueue();
        long t0 = System.currentTimeMillis();
        assertNull(q.remove(200));
        long waited = System.currentTimeMillis() - t0;
        // The lower bound of 190 ms allows 10 ms of clock granularity; the upper bound of 5000 ms
        // catches a remove that blocks instead of timing out.
        assertTrue(waited >= 190 && waited < 5000, "waited " + waited + " ms");
        q.add("a");
        assertEquals("a", q.remove(200));
    }

    @Test
    void removeBlocksUntilAnotherThreadAdds() throws Exception
    {
        WCQueue q = new WCQueue();
        Object[] got = new Object[3];
        // The results are written by t and read only after join, which makes t's writes visible
        // here. The third remove is timed, so t ends even if "third" never arrives.
        Thread t = new Thread(() -> { got[0] = q.remove(); got[1] = q.remove(); got[2] = q.remove(5000); });
        t.start();
        Thread.sleep(200);
        assertTrue(t.isAlive(), "remove() waits on an empty queue");
        q.add("first");
        q.add("second");
        Thread.sleep(100);
        q.add("third");
        t.join(5000);
        assertFalse(t.isAlive());
        assertArrayEquals(new Object[] {"first", "second", "third"}, got);
        assertTrue(q.isEmpty());
    }
}
