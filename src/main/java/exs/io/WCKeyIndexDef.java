/*
 * Holds an index's name, the byte offset of its key and the key's length. It converts these to and
 * from a WCBufferedStream in a fixed order: the name string, then the offset int, then the length
 * int.
 */
package exs.io;

import exc.com.WCBufferException;
import exc.com.WCBufferedStream;

/**
* Used to help specify index definition to WCKeyFiles.
*/
public class WCKeyIndexDef {

  private String idxName_;
  private int keyOffset_;
  private int keyLength_;

  public WCKeyIndexDef(String idxName, int keyOffset, int keyLength) {
    idxName_ = idxName;
    keyOffset_ = keyOffset;
    keyLength_ = keyLength;
  }

  /**
   * Must read the fields in the same order that getStream writes them.
   */
  public WCKeyIndexDef(WCBufferedStream stream) throws WCBufferException {
    idxName_ = stream.unbufferString();
    keyOffset_ = stream.unbufferInt();
    keyLength_ = stream.unbufferInt();
  }

  public final String getName() {
    return idxName_;
  }

  public final int getKeyOffset() {
    return keyOffset_;
  }

  public final int getKeyLength() {
    return keyLength_;
  }

  /**
   * The name comparison is case-sensitive, so only the exact string WCKeyIndex.primary marks a
   * primary index.
   */
  public final boolean isPrimary() {
    return idxName_.equals(WCKeyIndex.primary);
  }

  public final WCBufferedStream getStream() {
    WCBufferedStream stream = new WCBufferedStream(16 + idxName_.length());
    stream.bufferString(idxName_);
    stream.bufferInt(keyOffset_);
    stream.bufferInt(keyLength_);
    return stream;
  }
}
