package exs.io;

import java.io.IOException;
import java.util.Vector;

/**
* Set of indices associated with a key file.
* This class is for internal use in the io
* package only and should only be used by the WCKeyFile
* class.
*
*/
public class WCKeyIndexSet {
  private static final boolean debug = false;

  private boolean loaded_ = false;
  private WCKeyIndexDef[] index_;
  private Vector secIndex_;
  private WCKeyPrimaryIndex primary_;

  /**
   * At most one primary is allowed, and secondary names must be unique ignoring case. A duplicate
   * throws 1056.
   */
  WCKeyIndexSet(String keyFileName, WCKeyIndexDef[] index) throws WCIOException, IOException {
    index_ = index;
    secIndex_ = new Vector();
    primary_ = null;
    for (int i = 0; i < index.length; i++) {
      WCKeyIndex keyIndex;
      if (index[i].isPrimary()) {
        // Primary.
        keyIndex = new WCKeyPrimaryIndex(keyFileName, index[i]);
      }
      else {
        // Secondary.
        keyIndex = new WCKeySecondaryIndex(keyFileName, index[i]);
      }
      add(keyIndex);
    }
  }

  protected void add(WCKeyIndex addIndex) throws WCIOException {
    if (addIndex instanceof WCKeyPrimaryIndex) {
      if (primary_ != null) {
        throw new WCIOException(WCKeyIndex.primary, 1056);
      }
      primary_ = (WCKeyPrimaryIndex) addIndex;
    }
    else {
      // Make sure index with this name doesn't exist.
      String name = addIndex.getName();
      WCKeyIndex index = findIndex(name);
      if (index != null) {
        throw new WCIOException(name, 1056);
      }
      secIndex_.addElement(addIndex);
    }
  }

  /**
   * An unknown name throws 1055 instead of returning null.
   */
  protected WCKeySecondaryIndex get(String indexName) throws WCIOException {
    WCKeySecondaryIndex index = null;

    index = findIndex(indexName);
    if (index == null) {
      throw new WCIOException(indexName, 1055);
    }
	  return index;
  }

  protected WCKeyIndexDef[] getIndexDef() {
    return index_;
  }

  /**
   * Returns null when no primary definition was given.
   */
  public WCKeyPrimaryIndex getPrimary() throws WCIOException {
    return primary_;
  }

  /**
   * This is synchronized, and loaded_ is set only after every index is filled, so the shared set
   * is loaded once. Secondary indices are built by reading every record through keyFile.
   */
  protected synchronized void load(WCKeyFile keyFile) throws IOException {
    // if any active keyFile objects say index is loaded, return immediately.
    if (loaded_) {
      return;
    }

    // Load primary
    if (primary_ != null) {
      primary_.load(keyFile);
    }

      // Add records to secondary indices.
    if (secIndex_.size() > 0) {
      for (WCDataBlock dataBlock = keyFile.read(); dataBlock != null; dataBlock = keyFile.read()) {
        for (int i = 0; i < secIndex_.size(); i++) {
          WCKeySecondaryIndex index = (WCKeySecondaryIndex) secIndex_.elementAt(i);
          // Load secondary index.
          index.add(dataBlock);
        }
      }
    } // end if there are secondary indices

    loaded_ = true;
  }

  /**
   * The primary is updated first, then each secondary in the order it was added.
   */
  protected void addAllIndex(WCDataBlock dataBlock)  throws IOException {
    if (debug) {
      System.err.println("addAllIndex: index="+dataBlock.getRecordIndex());
      System.err.println("addAllIndex: data="+dataBlock.getString());
    }
    // add to primary
    if (primary_ != null) {
      primary_.add(dataBlock);
    }

    // add to secondary
    for (int i = 0; i < secIndex_.size(); i++) {
      WCKeySecondaryIndex index = (WCKeySecondaryIndex) secIndex_.elementAt(i);
      index.add(dataBlock);
    }
  }

  protected void checkValidData(byte[] data) throws WCIOException  {
    // Check primary
    if (primary_ != null) {
      primary_.check(data);
    }

    // Check secondary
    for (int i = 0; i < secIndex_.size(); i++) {
      WCKeySecondaryIndex index = (WCKeySecondaryIndex) secIndex_.elementAt(i);
      index.check(data);
    }
  }

  protected void deleteAllIndex(WCDataBlock dataBlock) throws IOException  {
    // delete from Primary.
    if (primary_ != null) {
      primary_.delete(dataBlock);
    }

    // Secondary
    for (int i = 0; i < secIndex_.size(); i++) {
      WCKeySecondaryIndex index = (WCKeySecondaryIndex) secIndex_.elementAt(i);
      index.delete(dataBlock);
    }

  }

  /**
   * The primary index is not touched. For each secondary, the entry for currData is removed and
   * one for the block's new data is added. The block ends holding its new data.
   */
  protected void updateNonPrimaryIndex(WCDataBlock dataBlock, byte[] currData)
    throws IOException {
    for (int i = 0; i < secIndex_.size(); i++) {
      WCKeySecondaryIndex index = (WCKeySecondaryIndex) secIndex_.elementAt(i);

      // First delete mod index with old data.
      byte[] updateData = dataBlock.getData();
      dataBlock.setData(currData);
      index.delete(dataBlock);

      // Restore data and add index entry again.
      dataBlock.setData(updateData);
      index.add(dataBlock);
    }
  }

  private WCKeySecondaryIndex findIndex(String indexName) {
    WCKeySecondaryIndex index = null;

    for (int i = 0; i < secIndex_.size(); i++) {
      index = (WCKeySecondaryIndex) secIndex_.elementAt(i);
      if (indexName.equalsIgnoreCase(index.getName())) {
        return index;
      }
    }
    return null;
  }
}
