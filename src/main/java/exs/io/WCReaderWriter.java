package exs.io;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Reader/writer lock of a key file: many readers at once or one writer. A thread releases what it
 * acquired itself.
 */
public class WCReaderWriter {
    private ReentrantReadWriteLock lock_ = new ReentrantReadWriteLock();

    public void startRead() {
        lock_.readLock().lock();
    }

    public void endRead() {
        lock_.readLock().unlock();
    }

    public void startWrite() {
        lock_.writeLock().lock();
    }

    public void endWrite() {
        lock_.writeLock().unlock();
    }
}
