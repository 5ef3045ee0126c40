/*
 * Packs the flags into one int with OR. For example, RESIDENT | RECOVERABLE is 3, for which
 * isResident and isRecoverable are true and isExclusive is false. Retry limits default to 5 tries
 * of 500 ms, and colCount defaults to 0. The public setters ignore values outside their range, and
 * exclusive and recoverable can be set only from this package.
 */
package exs.io;

import exc.com.WCBufferException;
import exc.com.WCBufferedStream;
import exc.com.WCObjectStream;

/**
* Various options for key files.
*
*/
public class WCKeyOptions implements WCObjectStream {
  final public static int DEFAULT = 0x0; // nothing to say.
  final public static int RESIDENT = 0x1; // never close this file.
  final public static int RECOVERABLE = 0x2; // maintain recoverable data.
  final public static int EXCLUSIVE = 0x4; // thread will exclusively own file.
  /**
   * There is no setter for this flag, so it comes only from the constructor or from fromStream.
   */
  final public static int COMPRESSED = 0x8;

  final static private int ExclusiveLockTries = 5;
  final static private int ExclusiveWaitMillis = 500; //.5 seconds

  private int options_;
  private int colCount_;
  private int lockTries_;
  private int waitMillis_;

  public WCKeyOptions() {
    this(DEFAULT);
  }

  public WCKeyOptions(int options) {
    options_ = options;
    lockTries_ = ExclusiveLockTries;
    waitMillis_ = ExclusiveWaitMillis;
  }

  public final int getColCount() {
    return colCount_;
  }

  public final int getLockTries() {
    return lockTries_;
  }

  public final int getWaitMillis() {
    return waitMillis_;
  }

  public final boolean isCompressed() {
    return (options_ & COMPRESSED) != 0;
  }

  public final boolean isExclusive() {
    return (options_ & EXCLUSIVE) != 0;
  }

  public final boolean isRecoverable() {
    return (options_ & RECOVERABLE) != 0;
  }

  public final boolean isResident() {
    return (options_ & RESIDENT) != 0;
  }

  public final void setColCount(int colCount) {
    // A negative count is ignored and the previous value kept.
    if(colCount >= 0) 
      colCount_ = colCount;
  }

  public final void setWaitMillis(int millis) {
    // Zero or a negative value leaves the current wait unchanged, and setLockTries treats tries
    // the same way.
    if (millis > 0) {
      waitMillis_ = millis;
    }
  }

  public final void setLockTries(int tries) {
    if (tries > 0) {
      lockTries_ = tries;
    }
  }

  protected final void setExclusive(boolean b) 
  {
    if (b)
      options_ |= EXCLUSIVE;
    else
      options_ &= ~EXCLUSIVE;
  }

  protected final void setRecoverable(boolean b) 
  {
    if (b)
      options_ |= RECOVERABLE;
    else
      options_ &= ~RECOVERABLE;
  }

  public void fromStream(WCBufferedStream stream) throws WCBufferException 
  {
    // The fields must be read in the order toStream writes them: options, colCount, lockTries,
    // waitMillis.
    options_ = stream.unbufferInt();
    colCount_ = stream.unbufferInt();
    lockTries_ = stream.unbufferInt();
    waitMillis_ = stream.unbufferInt();
  }

  public WCBufferedStream toStream() 
  {
    WCBufferedStream stream = new WCBufferedStream();
    stream.bufferInt(options_);
    stream.bufferInt(colCount_);
    stream.bufferInt(lockTries_);
    stream.bufferInt(waitMillis_);
    return stream;
  }
}
