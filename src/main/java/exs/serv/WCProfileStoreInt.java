/*
 * Contract shared by the file and database profile stores: open binds a store to one user, read
 * and save move named byte blobs, and close releases resources.
 */
package exs.serv;

import exc.com.GRow;

import exs.dir.WCDirEntry;

public interface WCProfileStoreInt
{
  void close() throws WCProfileException;

  Object getLockObject();
  
  int getCompanyId();

  void open(String userid) throws WCServerException;
  
  void open(WCDirEntry entry) throws WCServerException;

  byte[] read(String name) throws WCProfileException;
  
  void remove() throws WCProfileException;

  void save(String name, byte[] data) throws WCProfileException;
  
  void saveOptions(GRow profRow) throws WCServerException;
}
