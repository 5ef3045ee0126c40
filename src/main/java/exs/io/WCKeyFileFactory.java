/*
 * Shares one open WCKeyFile per file name through a static hashtable. The first open of a name
 * builds its index set, registers the new instance and returns it. Later opens get clones and add
 * a user to the registered instance, and close removes that user again. Exclusive access is
 * handled by retrying after a sleep. compress copies the records of a file into a "$$$" temporary
 * file inside a recovery transaction, then commits and moves the copy over the original. Every
 * read or change of the hashtable, except in shutdown, is made while holding a lock on it.
 */
package exs.io;

import exc.com.WCUtil;

import exs.serv.WCLogger;
import exs.serv.WCRecoveryService;
import exs.serv.WCServer;
import exs.serv.WCTransactionException;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
* Separate service to act as Factory in obtaining
* access to WCKeyFile objects with shared index nodes.
* When process no longer needs file it calls close to
* reduce user count.
*
*/
public class WCKeyFileFactory {
  /**
   * A file is rewritten only after at least this many modifications.
   */
  private static final int MIN_COMPRESS_MODS = 5;
  private static final boolean debug_ = false;
  /**
   * Maps each file name to its registered WCKeyFile instance, which holds the use count and the
   * options that decide whether the file can be shared.
   */
  private static Hashtable factoryHash = new Hashtable();

  public static WCKeyFile open(String fileName, String fileMode, byte freeSpace,
    WCKeyIndexDef[] index)
    throws IOException {
    return open(fileName, fileMode, freeSpace, index, new WCKeyOptions());
  }

  public static WCKeyFile open(String fileName, String fileMode, byte freeSpace,
    WCKeyIndexDef[] index, WCKeyOptions options)
    throws IOException {
    if (options == null) {
      throw new WCIOException("options", 100);
    }

    int lockTries = options.getLockTries();
    WCKeyFile keyFile = null;
    // Tries at most lockTries times and stops at the first success. With the defaults of 5 tries
    // and 500 ms, five refusals sleep about 2.5 s in all before error 1060 is thrown.
    for (int i = 0; i < lockTries && keyFile == null; i++) {
      // The lookup and the insert happen in one locked step, so two threads opening the same name
      // cannot both create an instance.
      synchronized (factoryHash) {
        // See if an open is available.
        WCKeyFile factoryFile = (WCKeyFile) factoryHash.get(fileName);
        if (factoryFile == null) {
          // No available open.
          WCKeyIndexSet indexSet = new WCKeyIndexSet(fileName, index);
          // The first caller gets the registered instance itself, not a clone.
          keyFile = new WCKeyFile(fileName, fileMode, freeSpace, indexSet, options);
          factoryHash.put(fileName, keyFile);
          debug("Factory OPEN: " + fileName + " use count=" + keyFile.getUseCount() + " " +
            keyFile.toString());
        }
        else if (options.isExclusive() || factoryFile.getOptions().isExclusive()) {
          // Cannot access the file.
          keyFile = null;
        }
        else {
          // There was an available open.  Obtain a clone.
          keyFile = (WCKeyFile) factoryFile.clone();
          if (keyFile == null) {
            throw new WCIOException("WCKeyFileFactory.open: " + fileName + " clone error.");
          }
          // The use is counted on the registered instance, which close and discard later
          // decrement.
          factoryFile.addUser();
          // Clones are made only for non-exclusive requests, so only the registered instance's
          // options can lock out later openers.
          keyFile.setOptions(options);
          debug("Factory CLONE: " + fileName + " use count=" + factoryFile.getUseCount() + " " +
            factoryFile.toString());
        }
      }

      // open() and transaction registration run outside the hashtable lock.
      if (keyFile != null) {
        // opened is set only after every step succeeds, so an exception from open() or from
        // registration reaches discard and gives back the use taken above.
        boolean opened = false;
        try {
          keyFile.open();
          // See if file is to be recoverable.
          if (options.isRecoverable()) {
            // register file with transaction manager
            if (WCRecoveryService.isTransactionActive(Thread.currentThread())) {
              try {
                WCRecoveryService.registerResource(Thread.currentThread(), keyFile);
              }
              catch (WCTransactionException e) {
                // The transaction error is wrapped so that open can still declare only
                // IOException.
                throw new WCIOException(e.getMessage());
              }
            }
          }
          opened = true;
        }
        finally {
          if (!opened) {
            discard(keyFile);
          }
        }
      }
      else {
        // Wait for default time until attempting to retrieve lock again.
        WCUtil.sleep(options.getWaitMillis());
      } //end if
    } // end for lock attempts

    if (keyFile == null) {
      throw new WCIOException("Error opening file (" + fileName + ")", 1060);
    }
    return keyFile;
  }

  public static void close(WCKeyFile keyFile) throws IOException {
    if (keyFile == null) {
      return;
    }
    // Returns without touching the use count while keyFile.ownsLocks() reports true.
    if (keyFile.ownsLocks()) {
      return;
    }

    synchronized (factoryHash) {
      WCKeyFile factoryFile = (WCKeyFile) factoryHash.get(keyFile.getFileName());
      if (factoryFile != null) {
        // The per-handle removed flag, set in every case at the end, stops a second close of the
        // same handle from decrementing the count twice.
        if (!keyFile.isUserPreviouslyRemoved()) {
          // Decrement user count; when it reaches zero it is time to close file.
          if (factoryFile.removeUser() <= 0 &&
            !factoryFile.getOptions().isResident()) {
            // Also, remove KeyFile from hashtable.
            debug("Factory CLOSE: " + factoryFile.getFileName() +
              " use count=" + factoryFile.getUseCount() + " " +
              factoryFile.toString());

            factoryFile.close();
            factoryHash.remove(keyFile.getFileName());
          }
        }
      }
      keyFile.setUserRemoved();
    }
  }

  public static void shutdown() {
    WCLogger.infoLog("WCKeyFileFactory: Shutting down and listing open files.");
    // Closes every registered instance whatever its use count, and logs close errors instead of
    // throwing them.
    Enumeration e = factoryHash.elements();
    while (e.hasMoreElements()) {
      WCKeyFile keyFile = (WCKeyFile) e.nextElement();
      WCLogger.infoLog("WCKeyFileFactory: FileName=" + keyFile.getFileName() +
        " Use Count=" + keyFile.getUseCount());
      try {
        keyFile.close();
        factoryHash.remove(keyFile.getFileName());
        WCLogger.infoLog("WCKeyFileFactory: file=" + keyFile.getFileName() + " was closed.");
      }
      catch (IOException ex) {
        WCLogger.errorLog("WCKeyFileFactory: Error closing file=" + keyFile.getFileName() + "Message=" +
          ex.getMessage());
      }
    }
    factoryHash.clear();
  }

  // Compresses file.
  public static boolean compress(String fileName, byte freeSpace,
    WCKeyIndexDef[] index, WCKeyOptions options)
    throws IOException {
    return compress(fileName, freeSpace, index, options, MIN_COMPRESS_MODS);
  }

  /**
   * Returns true only when the file had at least minFileMods modifications and was copied.
   * Otherwise nothing is written and the transaction is rolled back.
   */
  public static boolean compress(String fileName, byte freeSpace,
    WCKeyIndexDef[] index, WCKeyOptions options, int minFileMods)
    throws IOException {

    int i = 0;
    WCKeyFile input = null;
    WCKeyFile output = null;
    boolean fCompress = false;
    String compFileName = getTempFileName(fileName);
    String idxFileName = WCKeyPrimaryIndex.getIndexFileName(compFileName);
    try {
      // The transaction is started before either open, so both recoverable opens find it active
      // and register with it.
      WCRecoveryService.startTrans(Thread.currentThread());
      // These setters change the caller's options object in place, so it stays exclusive and
      // recoverable after the call.
      options.setExclusive(true);
      options.setRecoverable(true);
      input = open(fileName, "rw",
        freeSpace, index, options);
      if (input.getModCount() >= minFileMods) {
        // clean up any lingering remnents.
        if (!WCFile.removeFile(compFileName)) {
          throw new WCIOException(compFileName, 1059);
        }
        if (!WCFile.removeFile(idxFileName)) {
          throw new WCIOException(idxFileName, 1059);
        }

        // Read/write records to compressed file.
        output = open(compFileName, "rw",
          freeSpace, index, options);
        i = 0;
        // Rewinds input so the copy starts at its first record.
        input.reset();
        for (WCDataBlock db = input.read(); db != null; db = input.read()) {
          i++;
          try {
            output.write(db.getData(), db.getColLens());
          }
          catch (WCIOException e) {
            // Writes that fail with result code 1050 are skipped, but they are still counted in i.
            // Any other code is rethrown.
            if (e.getResultCode() != 1050) {
              throw e;
            }
          }
        }

        WCLogger.infoLog("Compressed file " + input.getFileName() +
          ". Read/Wrote " + i + " records.");
        fCompress = true;
      } //end if
    }
    catch (IOException e) {
      // Every IOException, including error 1059 and rethrown write errors, leaves as code 1061
      // with the original message appended.
      throw new WCIOException("Error compressing filename=" + fileName + " msg=" + e.getMessage(),
        1061);
    }
    catch (WCTransactionException e) {
      throw new WCIOException("Error compressing filename=" + fileName + " msg=" + e.getMessage(),
        1061);
    }
    finally {
      try {
        // On success the order is commit, then delete the original data file and its primary
        // index, then rename the temporary files over them.
        if (fCompress) {
          // Commit this compression so original file(s) are removed
          WCRecoveryService.commit(Thread.currentThread());
          remove(input.getFileName(), input.getIndexSet().getPrimary().getFileName());
          rename(output, input);
        }
        else {
          WCRecoveryService.rollback(Thread.currentThread());
        }
      }
      catch (WCTransactionException e) {
        String action = (fCompress) ? "commiting" : "rolling back";
        throw new WCIOException("Error " + action + " on filename=" + fileName +
          " msg=" + e.getMessage(),
          1061);
      }
    }

    return fCompress;
  }

  /**
   * Builds path + separator + fn + "$$$." + ft. For example, the parts "data", "orders" and "dat"
   * give "data/orders$$$.dat" when File.separator is "/".
   */
  private static String getTempFileName(String fileName) {
    String path = WCFile.getPath(fileName);
    String fn = WCFile.getFN(fileName);
    String ft = WCFile.getFT(fileName);

    StringBuffer buf = new StringBuffer(path);
    buf.append(File.separator);
    buf.append(fn);
    buf.append("$$$");
    buf.append(".");
    buf.append(ft);

    return buf.toString();
  }

  private static void rename(WCKeyFile fromFile, WCKeyFile toFile) throws IOException {
    WCKeyPrimaryIndex fromPrimary = fromFile.getIndexSet().getPrimary();
    String fromPrimaryName = (fromPrimary != null) ? fromPrimary.getFileName() : null;

    WCKeyPrimaryIndex toPrimary = toFile.getIndexSet().getPrimary();
    String toPrimaryName = (toPrimary != null) ? toPrimary.getFileName() : null;

    // Rename files.
    WCFile.renameFile(fromFile.getFileName(), toFile.getFileName());
    // The primary index file is renamed only when both files have a primary index.
    if (fromPrimaryName != null && toPrimaryName != null) {
      WCFile.renameFile(fromPrimaryName, toPrimaryName);
    }
  }

  public static void remove(String fileName, String primaryIdxName) throws IOException {
    // Clean up any left over work.
    synchronized (factoryHash) {
      // Deletes nothing while a registered instance exists for fileName. A null primaryIdxName
      // deletes only the data file.
      WCKeyFile keyFile = (WCKeyFile) factoryHash.get(fileName);
      if (keyFile == null) {
        WCFile.removeFile(fileName);
        if (primaryIdxName != null) {
          WCFile.removeFile(primaryIdxName);
        }
      }
    }
  }

  // Gives back the use taken by an open that did not complete. The entry leaves the hashtable
  // when no users remain, whatever its residency.
  private static void discard(WCKeyFile keyFile) {
    synchronized (factoryHash) {
      WCKeyFile factoryFile = (WCKeyFile) factoryHash.get(keyFile.getFileName());
      if (factoryFile != null && !keyFile.isUserPreviouslyRemoved() &&
        factoryFile.removeUser() <= 0) {
        // The entry is removed before the close, so a failed close still leaves no entry. The
        // close error is only logged, so the exception from open is the one that propagates.
        factoryHash.remove(keyFile.getFileName());
        try {
          factoryFile.close();
        }
        catch (IOException e) {
          WCLogger.errorLog("WCKeyFileFactory: Error closing file=" + keyFile.getFileName() +
            " Message=" + e.getMessage());
        }
      }
      keyFile.setUserRemoved();
    }
  }

  private static void debug(String msg) {
    // debug_ is a false constant, so these messages are never logged.
    if (debug_) {
      WCLogger.infoLog(msg);
    }
  }

  /**
   * Starts the server, logger and recovery service, then compresses one file that has two columns
   * and a primary key at offset 4, length 12.
   */
  public static void main(String[] args) throws Exception {
    new WCServer(false, "d:\\ExampleApp\\", 0);
    new WCLogger().init();
    new WCRecoveryService().init();
    WCKeyOptions options = new WCKeyOptions();
    WCKeyIndexDef[] index = new WCKeyIndexDef[1];
    options.setColCount(2);
    index[0] = new WCKeyIndexDef(WCKeyIndex.primary, 4, 12);
    if (compress("d:\\ExampleApp\\work\\0\\records.wrk", (byte) 10, index, options)) {
      System.out.println("Compressed file.");
    }
  }

}
