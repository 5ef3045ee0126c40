package exs.util;

import java.util.LinkedList;

/**
 * Thread-safe first-in first-out queue. remove() waits for an element and returns null only when
 * the waiting thread is interrupted; remove(int) returns null when the time runs out.
 */
public class WCQueue {
    private LinkedList list_ = new LinkedList();

    public synchronized void add(Object o) {
        list_.addLast(o);
        notify();
    }

    public synchronized Object remove() {
        try {
            while (list_.isEmpty()) {
                wait();
            }
        } catch (InterruptedException e) {
            return null;
        }
        return list_.removeFirst();
    }

    /**
     * Waits at most ms milliseconds for an element.
     */
    public synchronized Object remove(int ms) {
        long end = System.currentTimeMillis() + ms;
        try {
            long left = ms;
            while (list_.isEmpty() && left > 0) {
                wait(left);
                left = end - System.currentTimeMillis();
            }
        } catch (InterruptedException e) {
            return null;
        }
        return list_.isEmpty() ? null : list_.removeFirst();
    }

    public synchronized int getSize() {
        return list_.size();
    }

    public synchronized boolean isEmpty() {
        return list_.isEmpty();
    }
}
