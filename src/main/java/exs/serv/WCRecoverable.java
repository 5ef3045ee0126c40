package exs.serv;

import exc.com.WCBufferedStream;

/**
 * Interface for objects with potentially recoverable states. Objects of this type can implement
 * commit(), rollback() and the transaction log is used for recovery of the server.
 */

public interface WCRecoverable
{
  /**
   * Cleanup when the server is recovering. Should be used to remove logs and clean up.
   */
  void cleanup();

  /**
   * Commit a transaction.
   */
  void commit() throws WCTransactionException;

  /**
   * Free network resources. Close if necessary.
   */
  void freeResources();

  /**
   * Rollback a transaction.
   * 
   * @throws WCTransactionException
   */
  void rollback() throws WCTransactionException;

  /**
   * Read data from a stream and set instance variables.
   * 
   * @param stream
   *          Object containing data.
   * @throws WCTransactionException
   */
  void fromStream(WCBufferedStream stream) throws WCTransactionException;

  /**
   * Stream data to the transaction log.
   * 
   * @return Data to be streamed
   */
  WCBufferedStream toStream();

  /**
   * Reverse an update.
   * 
   * @param key
   *          Record key
   * @param oldData
   *          Data prior to the update
   * @param newData
   *          New data after the update
   * @throws WCTransactionException
   */
  void undo(String key, byte[] oldData, byte[] newData) throws WCTransactionException;
}
