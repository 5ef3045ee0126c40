package exc.client;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compresses and expands byte arrays (zlib format).  Each call uses its
 * own Deflater or Inflater, so one instance may be shared.  Bytes after
 * the end of the compressed data are ignored.
 */
public class WCZip
{
  
  /** Initialize the zipper. */
  public WCZip()
  {
  }
  
  
  /** Compress all of b. */
  public byte[] zip(byte[] b)
  {
    return zip(b, 0, b.length);
  }
  
  
  /** Compress len bytes of b starting at off. */
  public byte[] zip(byte[] b, int off, int len)
  {
    Deflater deflater = new Deflater();
    ByteArrayOutputStream out = new ByteArrayOutputStream(len / 2 + 64);
    byte[] buf = new byte[4096];
    deflater.setInput(b, off, len);
    deflater.finish();
    while (!deflater.finished())
      out.write(buf, 0, deflater.deflate(buf));
    deflater.end();
    return out.toByteArray();
  }
  
  
  /** Expand compressed data of unknown expanded size. */
  public byte[] unzip(byte[] b) throws DataFormatException
  {
    Inflater inflater = new Inflater();
    ByteArrayOutputStream out = new ByteArrayOutputStream(b.length * 4 + 64);
    byte[] buf = new byte[4096];
    inflater.setInput(b);
    try
    {
      while (!inflater.finished())
      {
        int n = inflater.inflate(buf);
        if (n == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary()))
          throw new DataFormatException("Compressed data is incomplete.");
        out.write(buf, 0, n);
      }
    }
    finally
    {
      inflater.end();
    }
    return out.toByteArray();
  }
  
  
  /** Expand all of b to origLen bytes. */
  public byte[] unzip(byte[] b, int origLen) throws DataFormatException
  {
    return unzip(b, 0, b.length, origLen);
  }
  
  
  /** Expand len bytes of b starting at off to origLen bytes. */
  public byte[] unzip(byte[] b, int off, int len, int origLen) throws DataFormatException
  {
    Inflater inflater = new Inflater();
    byte[] out = new byte[origLen];
    int done = 0;
    inflater.setInput(b, off, len);
    try
    {
      while (done < origLen && !inflater.finished())
      {
        int n = inflater.inflate(out, done, origLen - done);
        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
          break;
        done += n;
      }
    }
    finally
    {
      inflater.end();
    }
    if (done < origLen)
      throw new DataFormatException("Expanded " + done + " of " + origLen + " bytes.");
    return out;
  }
  
}
