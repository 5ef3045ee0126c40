package exs.util;

/**
 * Binary semaphore. A value of 1 means free: P() waits until it is free and takes it, V() frees
 * it and wakes one waiting thread.
 */
public class WCBinarySemaphore {
    private int value_;

    public WCBinarySemaphore(int initial) {
        value_ = (initial > 0) ? 1 : 0;
    }

    /**
     * An interrupt does not end the wait; the flag is set again once the semaphore is taken.
     */
    public synchronized void P() {
        boolean fInterrupted = false;
        while (value_ == 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                fInterrupted = true;
            }
        }
        value_ = 0;
        if (fInterrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void V() {
        value_ = 1;
        notify();
    }
}
