package exs.io;

import exc.com.WCBufferException;
import exc.com.WCBufferedStream;

import exs.serv.WCLogger;
import exs.serv.WCRecoverable;
import exs.serv.WCRecoveryService;
import exs.serv.WCTransactionException;
import exs.util.WCLinkedList;
import exs.util.WCOffListException;

import java.io.IOException;

/**
 * Key indexed data file and access methods. This class builds on the
 * WCDataBlockFile functionality to read and write on arbitrary length
 * keys. Key access is provided through a WCKeyIndex object built
 * on the file's contents.  The index implementation is defined by the
 * index access method (see WCKeyIndex).
 * <P>
 * In addition to primary key access the WCKeyFile also provides
 * secondary key access. All key access is supported through reads but
 * only primary access is provided for insert, delete and update
 * operations.
 * <P>
 * During an operation, WCKeyFile marshalls accesses to the file instance
 * to ensure the integrity of the data file.  Read and write access
 * locks are maintained to block read access during modification and
 * to allow multiple reads to occur without conflict.
 * <P>
 * Write transactions are marshalled by a key specific edit lock (see
 * WCKeyLock).
 *
 * @see WCDataBlock
 * @see WCDataBlockFile
 * @see WCKeyIndex
 */
public class
WCKeyFile
implements WCRecoverable, Cloneable
{

    // column count value meaning all columns are read
    public static final int ALL_COLS = -1;

    /**
     * Action tags written to the recovery log. undo matches them with equals, so they must stay
     * distinct.
     */
    static final String DELETE = "delete";
    static final String WRITE = "write";
    static final String UPDATE = "update";

    private static final boolean debug_ = false;
    // pointer to the actual data file
    protected WCDataBlockFile    file_;
    // synchronized object used to marshall access
    protected WCReaderWriter     rw_;
    // keeps up with all of the indexes and their definitions
    protected WCKeyIndexSet      indexSet_;
    // selected options
    protected WCKeyOptions       options_;
    // lock management
    protected WCKeyLock          locks_;

    // keep up with flat file instances
    private int                  userCount_;
    /**
     * The file opened from a stream by fromStream. undo acts on it and cleanup closes it.
     */
    private WCKeyFile            recFile_;
    // used to keep from recycling ourselves.
    private boolean             useCountDecrementedFlag_;

    /**
     * Default constructor.
     */
    public WCKeyFile()
    {}

    // This constructor is the one to use for creating a WCKeyFile object.
    protected
    WCKeyFile(String fileName, String fileMode, byte freeSpacePct,
        WCKeyIndexSet  indexSet, WCKeyOptions options)
        throws IOException
    {
        // The options' column count decides whether the data file stores columns separately, and
        // it must match the colLens passed to write and update.
        file_ = new WCDataBlockFile(fileName, fileMode, freeSpacePct,
                options.getColCount());
        file_.open(options.isCompressed());
        indexSet_ = indexSet;
        rw_ = new WCReaderWriter();
        options_ = options;
        // If we in here it has already been used.
        userCount_ = 1;
        locks_ = new WCKeyLock(this);
    }


    /**
     * Gets the file name of this flat file.
     *
     * @return string containing the file name.
     */
    public String
    getFileName()
    {
        // Falls back to the class name when no file is attached, which is the case after the
        // default constructor.
        return (file_ != null) ? file_.getFileName() : getClass().toString();
    }

    /**
     * Gets the file record count of this flat file.
     *
     * @return the file record count.
     */
    public int
    getCount()
    {
        // Returns 0 when the primary index cannot be read, so a failure looks like an empty file.
        int count;

        try {
            WCKeyPrimaryIndex idx = indexSet_.getPrimary();
            count = idx.getCount();
        }
        catch (WCIOException e) {
            count = 0;
        }
        return (count);
    }

    /**
     * Clears the last used block and block positions.
     *
     */
    public void
    reset()
    {
        file_.reset();
    }


    /**
     * Get the IndexSet for this keyed file.
     *
     * @return WCKeyIndexSet indexSet.
     * @see WCKeyIndexSet
     */
    public WCKeyIndexSet
    getIndexSet()
    {
        return (indexSet_);
    }


    /**
     * QuickTest to see if a Secondary index exists on a file.
     *
     * @param indexName the secondary index name.
     * @return true if the index is one this file has, false otherwise.
     */
    public boolean
    isIndex(String indexName)
    {
        WCKeySecondaryIndex si;
        boolean validIndex = false;

        // A lookup failure is treated the same as the index being absent.
        try {
            si = indexSet_.get(indexName);
            if (si != null) validIndex = true;
        }
        catch (WCIOException e) {
            // ignore this error
            validIndex = false;
        }
        return (validIndex);
    }


    /**
     * Gets the next item from the keyed file.
     *
     * @return WCDataBlock object contained the data matching the key or null
     *          if not found.
     * @exception will be thrown if an error occurred on the read (See
     *              WCIOException or WCLockException for details).
     * @see WCDataBlock
     */
    public WCDataBlock
    read()
        throws IOException
    {
        return (read(ALL_COLS));
    }


    /**
     * Gets the next item from the keyed file reading only the specified
     * number of columns.
     *
     * @param colCount number of columns to read from the database.  The
     *                 number should be min(actual columns in the database,
     *                 specified columns in the options)
     * @return WCDataBlock object contained the data matching the key or null
     *          if not found.
     * @exception will be thrown if an error occurred on the read (See
     *              WCIOException or WCLockException for details).
     * @see WCDataBlock
     */
    public WCDataBlock
    read(int colCount)
        throws IOException
    {
        WCDataBlock db;
        rw_.startRead();
        try {
            // do SAW on disk
            synchronized (file_.getFileHandle()) {
                db = file_.read(colCount);
            }
        }
        finally {
            rw_.endRead();
        }
        return (db);
    }


    /**
     * Gets data for a given String key without locking the key.
     *
     * @param key String object with the key value to access.
     * @return WCDataBlock object contained the data matching the key.
     * @exception will be thrown if an error occurred on the read (See
     *              WCIOException or WCLockException for details).
     * @see WCDataBlock
     */
    public WCDataBlock
    read(String key)
        throws IOException
    {
        // getBytes() uses the platform default charset, so String keys must encode the same way
        // they did when the records were written.
        byte keyB[] = key.getBytes();
        return(read(keyB, ALL_COLS, false));
    }


    /**
     * Gets data for a given String key without locking the key.
     *
     * @param key String object with the key value to access.
     * @param colCount number of columns to read from the database.  The
     *                 number should be min(actual columns in the database,
     *                 specified columns in the options)
     * @return WCDataBlock object contained the data matching the key.
     * @exception will be thrown if an error occurred on the read (See
     *              WCIOException or WCLockException for details).
     * @see WCDataBlock
     */
    public WCDataBlock
    read(String key, int colCount)
        throws IOException
    {
        byte keyB[] = key.getBytes();
        return(read(keyB, colCount, false));
    }


    /**
     * Gets data for a given byte array key without locking the key.
     *
     * @param key byte array object with the key value to access.
     * @return WCDataBlock object contained the data matching the key.
     * @exception will be thrown if an error occurred on the read (See
     *              WCIOException or WCLockException for details).
     * @see WCDataBlock
     */
    public WCDataBlock
    read(byte key[])
        throws IOException
    {
        return(read(key, ALL_COLS, false));
    }


    /**
     * Gets data for a given byte array key without locking the key.
     *
     * @param key byte array object with the key value to access.
     * @param colCount number of columns to read from the database.  The
     *                 number should be min(actual columns in the database,
     *                 specified columns in the options)
     * @return WCDataBlock object contained the data matching the key.
     * @exception will be thrown if an error occurred on the read (See
     *              WCIOException or WCLockException for details).
     * @see WCDataBlock
     */
    public WCDataBlock
    read(byte key[], int colCount)
        throws IOException
    {
        return(read(key, colCount, false));
    }


    /**
     * Optionally gets data for a given String key. This method may obtains
     * an exclusive lock through the WCKeyLock instance so that no other
     * thread may access the key.
     * If this lock was not previously obtained through other WCKeyFile
     * methods, the lock must be removed using the releaseLock method.
     * <p>Note: upon completion of processing by the application, a lock
     * in any key access should remain on the read if the application
     * plans to write to the database.
     *
     * @param key String object with the key value to access.
     * @exception will be thrown if an error occurred on the read (See
     *              WCIOException or WCLockException for details).
     * @see WCKeyLock
     * @see WCDataBlock
     */
    public WCDataBlock
    read(String key, boolean fLock)
        throws IOException
    {
        byte keyB[] = key.getBytes();
        return(read(keyB, ALL_COLS, fLock));
    }


    /**
     * Optionally gets data for a given String key. This method may obtains
     * an exclusive lock through the WCKeyLock instance so that no other
     * thread may access the key.
     * If this lock was not previously obtained through other WCKeyFile
     * methods, the lock must be removed using the releaseLock method.
     * <p>Note: upon completion of processing by the application, a lock
     * in any key access should remain on the read if the application
     * plans to write to the database.
     *
     * @param key String object with the key value to access.
     * @param colCount number of columns to read from the database.  The
     *                 number should be min(actual columns in the database,
     *                 specified columns in the options)
     * @exception will be thrown if an error occurred on the read (See
     *              WCIOException or WCLockException for details).
     * @see WCKeyLock
     * @see WCDataBlock
     */
    public WCDataBlock
    read(String key, int colCount, boolean fLock)
        throws IOException
    {
        byte keyB[] = key.getBytes();
        return(read(keyB, colCount, fLock));
    }


    /**
     * Optionally gets data for a given byte array key. This method may obtains
     * an exclusive lock through the WCKeyLock instance so that no other
     * thread may access the key.
     * If this lock was not previously obtained through other WCKeyFile
     * methods, the lock must be removed using the releaseLock method.
     * <p>Note: upon completion of processing by the application, a lock
     * in any key access should remain on the read if the application
     * plans to write to the database.
     *
     * @param key byte array object with the key value to access.
     * @exception will be thrown if an error occurred on the read (See
     *              WCIOException or WCLockException for details).
     * @see WCKeyLock
     * @see WCDataBlock
     */
    public WCDataBlock
    read(byte key[], boolean fLock)
        throws IOException
    {
        return read(key, ALL_COLS, fLock);
    }




    /**
     * Optionally gets data for a given byte array key. This method may obtains
     * an exclusive lock through the WCKeyLock instance so that no other
     * thread may access the key.
     * If this lock was not previously obtained through other WCKeyFile
     * methods, the lock must be removed using the releaseLock method.
     * <p>Note: upon completion of processing by the application, a lock
     * in any key access should remain on the read if the application
     * plans to write to the database.
     *
     * @param key byte array object with the key value to access.
     * @param colCount number of columns to read from the database.  The
     *                 number should be min(actual columns in the database,
     *                 specified columns in the options)
     * @exception will be thrown if an error occurred on the read (See
     *              WCIOException or WCLockException for details).
     * @see WCKeyLock
     * @see WCDataBlock
     */
    protected WCDataBlock
    read(byte key[], int colCount, boolean fLock)
        throws IOException
    {
        WCKeyItem item = null;

        WCDataBlock db = null;

        // The key lock is taken before the read lock. It must be obtained before reading so the
        // record cannot change between this read and a later update or delete.
        if (fLock) {
            locks_.lock(Thread.currentThread(), key);
        }
        rw_.startRead();
        try {

            // use this to do all the lookups!
            WCKeyPrimaryIndex idx = indexSet_.getPrimary();
            item = idx.find(key);
            if (item == null) {
                // A key that is missing from the primary index is an error (1051) here, never a
                // null return.
                throw new WCIOException(file_.getFileName(), 1051);
            }
            // do SAW on disk
            synchronized (file_.getFileHandle()) {
                db = file_.readOffset(item.getFileOffset(), colCount);
            }
        }
        catch (WCIOException e) {
            // On a WCIOException the key lock taken by this call is dropped, so a failed locked
            // read does not leave the key held.
            if (fLock) locks_.unlock(Thread.currentThread(), key);
            // For result code 1000 the offset that was requested is logged, to help trace a bad
            // file position.
            if (e.getResultCode() == 1000 && item != null) {
                WCLogger.debugLog("Requested file offset=" +
                        item.getFileOffset());
            }
            throw (e);
        }
        finally {
            rw_.endRead();
        }
        return(db);
    }


    /**
     * Gets next items from the keyed file based on a multiple entry index.
     *
     * @param idxName   index to use for access method
     * @param key       string to use as matching key
     * @param max       maximum number of values to return
     *
     * @return WCDataBlock array containing the data matching the keys or null
     *          if not found.
     * @exception will be thrown if an error occurred on the read (See
     *              WCIOException for details).
     * @see WCDataBlock
     */
    public WCDataBlock[]
    readIdx(String idxName, String key, int max)
        throws IOException
    {
        return readIdx(idxName, key.getBytes(), max, ALL_COLS);
    }


    /**
     * Gets next items from the keyed file based on a multiple entry index
     * using a specified number of columns.
     *
     * @param idxName   index to use for access method
     * @param key       string to use as matching key
     * @param max       maximum number of values to return
     * @param colCount   columns to read from the database.  The
     *                   number should be min(actual columns in the database,
     *                   specified columns in the options)
     * @return WCDataBlock array containing the data matching the keys or null
     *          if not found.
     * @exception will be thrown if an error occurred on the read (See
     *              WCIOException for details).
     * @see WCDataBlock
     */
    public WCDataBlock[]
    readIdx(String idxName, String key, int max, int colCount)
        throws IOException
    {
        byte keyB[] = new byte[key.length()];
        keyB = key.getBytes();
        return readIdx(idxName, keyB, max, colCount);
    }


    /**
     * Gets next items from the keyed file based on a multiple entry index.
     *
     * @param idxName   index to use for access method
     * @param key       byte array to use as matching key
     * @param max       maximum number of values to return
     *
     * @return WCDataBlock array containing the data matching the keys or null
     *          if not found.
     * @exception will be thrown if an error occurred on the read (See
     *              WCIOException for details).
     * @see WCDataBlock
     */
    public WCDataBlock[]
    readIdx(String idxName, byte key[], int max)
        throws IOException
    {
        return readIdx(idxName, key, max, ALL_COLS);
    }


    /**
     * Gets next items from the keyed file based on a multiple entry index
     * using a specified number of columns.
     *
     * @param idxName   index to use for access method
     * @param key       byte array to use as matching key
     * @param max       maximum number of values to return
     * @param colCount   columns to read from the database.  The
     *                   number should be min(actual columns in the database,
     *                   specified columns in the options)
     * @return WCDataBlock array containing the data matching the keys or null
     *          if not found.
     * @exception will be thrown if an error occurred on the read (See
     *              WCIOException for details).
     * @see WCDataBlock
     */
    public WCDataBlock[]
    readIdx(String idxName, byte key[], int max, int colCount)
        throws IOException
    {

        WCDataBlock db[] = null;
        WCKeyItem   item = null;
        WCKeySecondaryIndex   si;
        WCLinkedList        list;

        rw_.startRead();
        try {
            // An unknown index name, or no matching entries, returns null rather than an empty
            // array.
            si = indexSet_.get(idxName);
            if (si != null) {
                list = si.findMult(key, max);
                if (list != null) {
                    // The array is sized to the match count. A slot is left null for any entry
                    // whose item could not be fetched from the list.
                    db = new WCDataBlock[list.numItems()];
                    list.goFirst();
                    int i = 0;
                    while (!list.offList()) {
                        item = null;
                        try {
                            item = (WCKeyItem) list.getCurrent();
                            list.goForward();
                        }
                        catch (WCOffListException e) {
                            // ignored
                        }
                        if (item != null) {
                            // do SAW on disk
                            synchronized (file_.getFileHandle()) {
                                db[i++] = file_.readOffset(item.getFileOffset(), colCount);
                            }
                        }
                    }
                }
            }
        }
        finally {
            rw_.endRead();
        }

        return(db);
    }


    /**
     * Write data using primary key index.
     *
     * @param key string containing the data to write.
     * @return WCDataBlock containing written block information.
     * @exception will be thrown if an error occurred on the write (See
     *              WCIOException for details).
     * @see WCDataBlock
     * @see WCKeyIndex
     */
    public WCDataBlock
    write(String key)
        throws IOException
    {
        byte b[] = new byte[key.length()];
        b = key.getBytes();
        return write(b, null);
    }


    /**
     * Write data using primary key index.
     *
     * @param key string containing the data to write.
     * @param colLens contains array of ints containing the length of each
     *                column
     * @return WCDataBlock containing written block information.
     * @exception will be thrown if an error occurred on the write (See
     *              WCIOException for details).
     * @see WCDataBlock
     * @see WCKeyIndex
     */
    public WCDataBlock
    write(String key, int colLens[])
        throws IOException
    {
        byte b[] = new byte[key.length()];
        b = key.getBytes();
        return write(b, colLens);
    }


    /**
     * Write data using primary key index.
     *
     * @param b byte array containing the data to write.
     * @return WCDataBlock containing written block information.
     * @exception will be thrown if an error occurred on the write (See
     *              WCIOException for details).
     * @see WCDataBlock
     * @see WCKeyIndex
     */
    public WCDataBlock
    write(byte b[])
        throws IOException
    {
        return write(b, null);
    }


    /**
     * Write data using all defined keys.
     *
     * @param b byte array containing the data to write.
     * @param colLens contains the column lengths for those files that
     *           store columns separately.
     * @return WCDataBlock containing written block information.
     * @exception will be thrown if an error occurred on the write (See
     *              WCIOException for details).
     * @see WCDataBlock
     * @see WCKeyIndex
     */
    public WCDataBlock
    write(byte b[], int[] colLens)
        throws IOException
    {
        WCDataBlock db = null;

        indexSet_.checkValidData(b);
        rw_.startWrite();

        try {
            // The key is derived once from the data. It is used for the duplicate check, the
            // recovery log entry and the lock.
            WCKeyPrimaryIndex idx = indexSet_.getPrimary();
            /* Optimize DBFile write, only compute key once. */
            byte key[] = idx.getKey(b);
            // An existing key rejects the write with 1050 before anything is logged or written.
            if (idx.find(key) != null) {
                throw new WCIOException(file_.getFileName(), 1050);
            }
            if (options_.isRecoverable()) {
                // For a write, only the new key is logged, as the after value. Undo uses it to
                // find and delete the record.
                recLog(WRITE, null, key);
            }

            // This will always lock the key in the flat file.
            synchronized (file_.getFileHandle()) {
                // The key lock is taken inside the file-handle monitor and is not released on
                // return. It stays with this thread until releaseLocks runs, as it does from
                // commit or rollback.
                locks_.lock(Thread.currentThread(), key);
                db = justWrite(b, colLens);
            }
        }
        finally {
            rw_.endWrite();
        }
        return(db);
    }


    /**
     * Debug Method. Print the contents of the entire file.
     *
     * @exception will be thrown if an error occurred on the print (See
     *              WCIOException for details).
     */
    public void
    print()
        throws IOException
    {
        rw_.startRead();
        try {
            synchronized (file_.getFileHandle()) {
                file_.print();
            }
        }
        finally {
            rw_.endRead();
        }
    }


    /**
     * Deletes a record at a specified file offset.  This method
     * requires that the current thread have a lock on the key of the record.
     *
     * @param db the data block to delete.  This is obtain through a read
     *           using the key.
     * @see WCDataBlock
     */
    public void
    delete(WCDataBlock db)
        throws IOException
    {

        indexSet_.checkValidData(db.getData());
        byte key[] = indexSet_.getPrimary().getKey(db.getData());
        // Delete requires the caller to already hold the key lock. Without it the delete fails
        // with result code -1 and the message "no lock on key".
        if (!locks_.hasLock(Thread.currentThread(), key)) {
            throw new WCIOException(this, DELETE, "no lock on key", getFileName(), new String(key), -1);
        }


        // See if we need a transaction started.
        if (options_.isRecoverable()) {
            // The before image is logged before the write lock is taken and before the record is
            // removed.
            recLog(DELETE, getImage(db), null);
        }
        rw_.startWrite();
        try {
            synchronized (file_.getFileHandle()) {
                justDelete(db);
            }
        }
        finally {
            rw_.endWrite();
        }
    }


    /**
     * Update record at a specified file offset.  This method
     * requires that the current thread have a lock on the key of the record.
     * It allows delete/insert of keys.
     *
     * @param db the data block to update.  This is obtain through a read
     *           using the key.
     * @param newData new data to write to the file.
     * @see WCDataBlock
     */
    public void
    update(WCDataBlock db, String newData)
        throws IOException
    {
        update(db, newData.getBytes(), null);
    }


    /**
     * Update record at a specified file offset for column database.
     * This method requires that the current thread have a lock on the key of
     * the record.
     * It allows delete/insert of keys.
     *
     * @param db the data block to update.  This is obtain through a read
     *           using the key.
     * @param newData new data to write to the file.
     * @param colLens contains an array of ints containing the lengths of each
     *                column to update.  Each index position represents which
     *                column the length applies to.
     * @see WCDataBlock
     */
    public void
    update(WCDataBlock db, String newData, int colLens[])
        throws IOException
    {
        update(db, newData.getBytes(), colLens);
    }


    /**
     * Update record at a specified file offset.  This method
     * requires that the current thread have a lock on the key of the record.
     * It allows delete/insert of keys.
     *
     * @param db the data block to update.  This is obtain through a read
     *           using the key.
     * @param newData new data to write to the file.
     * @see WCDataBlock
     */
    public void
    update(WCDataBlock db, byte newData[])
        throws IOException
    {
        update(db, newData, null);
    }


    /**
     * Update record at a specified file offset for column database.
     * This method requires that the current thread have a lock on the key of
     * the record.
     * It allows delete/insert of keys.
     *
     * @param db the data block to update.  This is obtain through a read
     *           using the key.
     * @param newData new data to write to the file.
     * @param colLens contains an array of ints containing the lengths of each
     *                column to update.  Each index position represents which
     *                column the length applies to.
     * @see WCDataBlock
     */
    public void
    update(WCDataBlock db, byte newData[], int colLens[])
        throws IOException
    {
        indexSet_.checkValidData(newData);
        // make sure that we aren't changing a key field
        if (!indexSet_.getPrimary().hasSameKey(db.getData(), newData)) {
            throw new WCIOException(file_.getFileName(), 1052);
        }
        // This may not be necessary if they said that they locked the
        // record in another part of the code, but it is here just in case.
        byte key[] = indexSet_.getPrimary().getKey(newData);
        // The key lock must already be held by this thread, normally from read(key, true). Update
        // never takes the lock itself.
        if (!locks_.hasLock(Thread.currentThread(), key)) {
            throw new WCIOException(this, UPDATE, "no lock on key", getFileName(), new String(key), -1);
        }
        // The before image is logged before any change reaches the file, so a failed update can
        // still be undone.
        if (options_.isRecoverable()) {
            recLog(UPDATE, getImage(db), newData);
        }
        rw_.startWrite();
        byte currData[];
        try {
            WCKeyPrimaryIndex idx = indexSet_.getPrimary();
            // The record must still be present in the primary index, otherwise the update fails
            // with 1051.
            if (!idx.isDuplicate(db.getData())) {
                throw new WCIOException(this, UPDATE, "", file_.getFileName(), new String(idx.getKey(newData)), 1051);
            }
            // obtain the fileLock so that we are guaranteed that the updateCount
            // of the datablock will be consistent until we perform the update.
            synchronized (file_.getFileHandle()) {
                // find current record in file
                WCDataBlock onFileDB = file_.readOffset(db.getPosition());
                if (onFileDB == null ||
                                    db.getUpdateCount() != onFileDB.getUpdateCount()) {
                    // A missing record reports 1053 with the file position appended. A changed
                    // update count reports 1054.
                    if (onFileDB == null) {
                        throw new WCIOException(file_.getFileName() + ":" + db.getPosition(), 1053);
                    }
                    else {
                        throw new WCIOException(file_.getFileName(), 1054);
                    }
                }
                // At this point, we do the updates to the underlying database.
                currData = db.getData();
                file_.update(db, newData, colLens);
                indexSet_.updateNonPrimaryIndex(db, currData);
            }
        }
        finally {
            rw_.endWrite();
        }
    }


    /**
    * Debug hook; does nothing.
    *
    * @param msg      debug message
    */
    public void
    debug(String msg)
    {
    }


    /**
     * Object.clone is shallow, so the copy shares the index set, reader/writer lock, key locks and
     * options with this instance. Only file_ is replaced, by a new block file over the same file
     * handle, so each copy keeps its own read position. The use-count flag is reset so the copy
     * can be recycled separately.
     */
    protected Object
    clone()
    {
        WCKeyFile k = null;

        try {
            k = (WCKeyFile) super.clone();
            k.useCountDecrementedFlag_ = false;
            k.file_ = new WCDataBlockFile(file_.getFileName(), file_.getFileMode(),
                file_.getFreeSpacePct(), options_.getColCount(), file_.getFileHandle());
        }
        catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
        return(k);
    }


    public void
    commit()
        throws WCTransactionException
    {
        // The locks are released before the file is handed back to the factory for closing.
        try {
            releaseLocks();
            WCKeyFileFactory.close(this);
            debug("committing file " + getFileName());
        }
        catch (IOException e) {
            throw new WCTransactionException("commit error=" + e.getMessage(), 1262);
        }
    }


    public void
    rollback()
        throws WCTransactionException
    {
        // The locks are released and the file is closed in the same order as commit. The error
        // text and code match commit's.
        try {
            releaseLocks();
            WCKeyFileFactory.close(this);
            debug("rolling back file " + getFileName());
        }
        catch (IOException e) {
            throw new WCTransactionException("commit error=" + e.getMessage(), 1262);
        }
    }


    protected void
    addUser()
    {
        ++userCount_;
    }


    /**
     * Returns the count after decrementing, so the caller can tell when it reaches 0.
     */
    protected int
    removeUser()
    {
        return(--userCount_);
    }


    /**
     * Stays true once setUserRemoved has run. This keeps the same instance from being decremented
     * twice; clone resets it.
     */
    protected boolean
    isUserPreviouslyRemoved()
    {
        return(useCountDecrementedFlag_);
    }


    protected void
    setUserRemoved()
    {
        useCountDecrementedFlag_ = true;
    }


    /**
     * A null argument keeps the current options.
     */
    protected void
    setOptions(WCKeyOptions options)
    {
        if (options != null) options_ = options;
    }


    /**
     * The data file is closed first, then the primary index.
     */
    protected void
    close()
        throws IOException
    {
        file_.close();
        indexSet_.getPrimary().close();
    }


    protected int
    getModCount()
    {
        return(file_.getModCount());
    }


    protected WCKeyOptions
    getOptions()
    {
        return(options_);
    }


    protected final int
    getUseCount()
    {
        return(userCount_);
    }


    protected void
    releaseLocks()
    {
        debug("releasing lock(s) on file " + getFileName());
        locks_.releaseLocks(Thread.currentThread());
    }


    /**
     * Open the physical data file.
     *
     * @exception will be thrown if an error occurred on open (See
     *            WCIOException for details).
     */
    protected void
    open()
        throws IOException
    {
        synchronized (file_.getFileHandle()) {
                file_.init(options_.isCompressed());
        }
        indexSet_.load(this);
    }


    /**
     * The record is removed from the file and all indexes only if the primary index still holds
     * it. Otherwise the delete fails with 1051.
     */
    private void
    justDelete(WCDataBlock db)
        throws IOException
    {
        WCKeyPrimaryIndex idx = indexSet_.getPrimary();
        if (idx.isDuplicate(db.getData())) {
            file_.delete(db);
            indexSet_.deleteAllIndex(db);
        }
        else {
            throw new WCIOException(file_.getFileName(), 1051);
        }
    }


    /**
     * Secondary and primary indexes are only updated when the file write returns a block. A null
     * block leaves every index untouched.
     */
    private WCDataBlock
    justWrite(byte b[], int colLens[])
        throws IOException
    {
        WCDataBlock db;

        db = file_.write(b, colLens);
        if (db != null) indexSet_.addAllIndex(db);
        return(db);
    }


    /**
     * Closes the recovery copy opened by fromStream. A close failure is only logged, so cleanup
     * never throws.
     */
    public void
    cleanup()
    {
        if (recFile_ != null) {
            recFile_.releaseLocks();
            try {
                WCKeyFileFactory.close(recFile_);
            }
            catch (IOException e) {
                WCLogger.errorLog("Rollback cleanup error: " + e.getMessage());
            }
        }
    }


    /**
     * Reads fields in exactly the order toStream writes them: name, mode, free-space byte,
     * options, index count, index definitions. Changing either method alone breaks the round trip.
     */
    public void
    fromStream(WCBufferedStream stream)
        throws WCTransactionException
    {
        try {
            // Get the file name and mode
            String fn = stream.unbufferString();
            String fm = stream.unbufferString();
            byte space = stream.unbuffer();
            WCKeyOptions options = new WCKeyOptions();
            options.fromStream(stream);
            int indexCount = stream.unbufferInt();
            WCKeyIndexDef index[];
            // An index count of 0 or less leaves the definition array null instead of empty.
            if (indexCount > 0) {
                index = new WCKeyIndexDef[indexCount];
                for (int i = 0; i < indexCount; ++i) {
                    index[i] = new WCKeyIndexDef(stream);
                }
            }
            else index = null;
            // Recovery logging is turned off on the copy, so the writes, deletes and updates that
            // undo performs on it are not themselves logged.
            options.setRecoverable(false);
            recFile_ = WCKeyFileFactory.open(fn, fm, space, index, options);
        }
        catch (WCBufferException e) {
            throw new WCTransactionException(getClass().getName() +
                " fromStream: Buffer Exception=" + e.getMessage(), 1250);
        }
        catch (IOException e) {
            throw new WCTransactionException(getClass().getName() +
                " fromStream: IO Exception=" + e.getMessage(), 1250);
        }
    }


    /**
     * The layout must stay in step with fromStream. The free-space percentage is written as a
     * single byte, and it is read back with unbuffer().
     */
    public WCBufferedStream
    toStream()
    {
        WCBufferedStream stream = new WCBufferedStream(512);
        stream.bufferString(getFileName());
        stream.bufferString(file_.getFileMode());
        stream.buffer(file_.getFreeSpacePct());
        stream.buffer(options_.toStream().toBytes());
        WCKeyIndexDef index[] = indexSet_.getIndexDef();
        stream.bufferInt(index.length);
        for (int i = 0; i < index.length; ++i) {
            stream.buffer(index[i].getStream().toBytes());
        }
        return(stream);
    }


    public String
    toString()
    {
        return(getFileName());
    }



    /**
     * Reverses one logged action on recFile_, the file opened by fromStream. DELETE writes the
     * before image back. UPDATE takes the key from the after image, locks it and restores the
     * before image. WRITE logged only the key as its after value, so that key is read with a lock
     * and the record is deleted. Any action tag other than the three constants is rejected with
     * result code 1250.
     */
    public void
    undo(String action, byte before[], byte after[])
        throws WCTransactionException
    {
        try {
            if (action.equals(DELETE)) {
                WCLogger.debugLog(this, "DELETE: undeleting record from file:" + recFile_.toString());
                // A column count of 0 means the before image is the raw record (see getImage). Any
                // other count means the image carries a column-length prefix that must be split
                // off before writing.
                if (recFile_.options_.getColCount() == 0) {
                    recFile_.write(before);
                }
                else {
                    recFile_.write(dataFromImage(before), colsFromImage(before));
                }
            }
            else if (action.equals(UPDATE)) {
                byte key[] = recFile_.indexSet_.getPrimary().getKey(after);
                WCLogger.debugLog(this, "UPDATE: Resetting update of record " +
                        new String(key) + " on file:" + recFile_.toString());
                // Passing true locks the key for this thread, because update refuses to run unless
                // the caller holds the key lock.
                WCDataBlock db = recFile_.read(key, true);
                if (recFile_.options_.getColCount() == 0) {
                    recFile_.update(db, before);
                }
                else {
                    recFile_.update(db, dataFromImage(before), colsFromImage(before));
                }
            }
            else if (action.equals(WRITE)) {
                WCLogger.debugLog(this,
                   "WRITE: deleting record " + new String(after) +
                   " from file:" + recFile_.toString());
                try {
                     WCDataBlock db_ = recFile_.read(after, true);
                     // may have already been deleted
                     if (db_ != null) {
                          recFile_.delete(db_);
                     }
                }
                // No problem if the record doesn't exist.
                catch (WCIOException e) {
                   // Result code 1051 means the key is not in the primary index. For undoing a
                   // write that means there is nothing left to remove, so only that code is
                   // swallowed and any other code is rethrown.
                   if (e.getResultCode() == 1051) {
                   } else { throw (e); }
               }
            }
            else {
                throw new WCTransactionException(getClass().getName() +
                        "unknown action=" + action, 1250);
            }
        }
        catch (WCBufferException e) {
            throw new WCTransactionException(getClass().getName() +
                " undo: buffer error=" + e.getMessage(), 1250);
        }
        catch (WCIOException e) {
            throw new WCTransactionException(getClass().getName() +
                " undo: IO Error=" + e.getMessage() +
                " rc=" + e.getResultCode(), 1250);
        }
        catch (IOException e) {
            throw new WCTransactionException(getClass().getName() +
                " undo: IO Error=" + e.getMessage(), 1250);
        }
    }


    /**
    * Free resources maintained by this object.
    */
    public void
    freeResources()
    {
    }


    protected boolean
    ownsLocks()
    {
        return locks_.ownsLocks(Thread.currentThread());
    }


    /**
     * Reads the length prefix that getImage writes. For the image int 2, int 3, int 5 plus 8
     * bytes, this returns {3,5}.
     */
    private final int[]
    colsFromImage(byte b[])
        throws WCBufferException
    {
        WCBufferedStream stream = new WCBufferedStream();
        stream.setBuffer(b);
        int count = stream.unbufferInt();
        int cols[] = new int[count];
        for (int i = 0; i < count; ++i) {
            cols[i] = stream.unbufferInt();
        }
        return(cols);
    }


    /**
     * Skips the count and the count column ints, then returns the remaining bytes. For the image
     * int 2, int 3, int 5 plus 8 bytes, it skips 3 ints and returns the 8 data bytes.
     */
    private final byte[]
    dataFromImage(byte b[])
        throws WCBufferException
    {
        WCBufferedStream stream = new WCBufferedStream();
        stream.setBuffer(b);
        int count = stream.unbufferInt();
        // skip the column lengths
        for (int i = 0; i < count; ++i) {
            stream.unbufferInt();
        }
        byte newB[] = stream.restToBytes();
        return(newB);
    }


    /**
     * Builds the before image stored in the recovery log. With 0 columns it is the record bytes
     * unchanged. Otherwise it is an int count, one int length per column, then the record bytes.
     * For example, column lengths {3,5} over 8 data bytes give: int 2, int 3, int 5, then the 8
     * bytes.
     */
    private final byte[]
    getImage(WCDataBlock db)
    {
        byte colB[];

        if (options_.getColCount() == 0) {
            colB = db.getData();
        }
        else {
            int cols[] = db.getColLens();
            WCBufferedStream stream = new WCBufferedStream();
            stream.bufferInt(cols.length);
            for (int i = 0; i < cols.length; ++i) {
                stream.bufferInt(cols[i]);
            }
            stream.buffer(db.getData());
            colB = stream.toBytes();
        }
        return(colB);
    }


    /**
     * Recovery errors are turned into an IOException carrying the result code. That makes write,
     * delete and update fail before the file is changed.
     */
    private final void
    recLog(String action, byte before[], byte after[])
        throws IOException
    {
        try {
            WCRecoveryService.log(Thread.currentThread(), this, action, before, after);
        }
        catch(WCTransactionException e) {
            throw( new IOException("recLog error=" + e.getMessage() +
                " rc=" + e.getResultCode()));
        }
    }


    /**
     * Test main method; does nothing.
     *
     * @exception will be thrown if main fails.
     */
    public static void main(String[] args)
        throws IOException
    {
    }
}
