package exc.client;

import exc.com.GRow;
import exc.com.WCBufferException;
import exc.com.WCBufferedStream;
import exc.com.WCCreateObjectException;
import exc.com.WCObjectStream;
import exc.com.WCUtil;

import java.util.Vector;

/**
 * Tagged value codec used by the request, response, vector and packet
 * streams.  Each value is a tag byte followed by its payload:
 * 0 null, 1 String, 2 GRow, 3 byte[], 4 WCVector, 5 String[],
 * 9 other WCObjectStream (length and its own class-named stream).
 */
final class WCValue
{
  static final int NULL = 0;
  static final int STRING = 1;
  static final int ROW = 2;
  static final int BYTES = 3;
  static final int VECTOR = 4;
  static final int STRINGS = 5;
  static final int OBJECT = 9;
  
  
  /** Row bytes serialised already, sent with the row tag. */
  static final class RowBytes
  {
    final byte[] bytes_;
    
    RowBytes(byte[] bytes)
    {
      bytes_ = bytes;
    }
  }
  
  
  private WCValue()
  {
  }
  
  
  /** Write a value with its tag.
   * @exception IllegalArgumentException The value's type is not supported.
   */
  static void write(WCBufferedStream s, Object v)
  {
    if (v == null)
      s.bufferByte(NULL);
    else if (v instanceof String)
    {
      s.bufferByte(STRING);
      s.bufferString((String)v);
    }
    else if (v instanceof GRow)
    {
      s.bufferByte(ROW);
      s.buffer(((GRow)v).toStream().toBytes());
    }
    else if (v instanceof RowBytes)
    {
      s.bufferByte(ROW);
      s.buffer(((RowBytes)v).bytes_);
    }
    else if (v instanceof byte[])
    {
      byte[] b = (byte[])v;
      s.bufferByte(BYTES);
      s.bufferInt(b.length);
      s.buffer(b);
    }
    else if (v instanceof WCVector)
    {
      s.bufferByte(VECTOR);
      writeElements(s, (WCVector)v);
    }
    else if (v instanceof String[])
    {
      String[] sa = (String[])v;
      s.bufferByte(STRINGS);
      s.bufferInt(sa.length);
      for (int i = 0; i < sa.length; i++)
        s.bufferString(sa[i]);
    }
    else if (v instanceof WCObjectStream)
    {
      byte[] b = ((WCObjectStream)v).toStream().toBytes();
      s.bufferByte(OBJECT);
      s.bufferInt(b.length);
      s.buffer(b);
    }
    else
      throw new IllegalArgumentException("Unsupported value type " + v.getClass().getName() + ".");
  }
  
  
  /** Read a tagged value. */
  static Object read(WCBufferedStream s) throws WCBufferException
  {
    int tag = s.unbuffer();
    switch (tag)
    {
      case NULL:
        return null;
      case STRING:
        return s.unbufferString();
      case ROW:
        return new GRow(s);
      case BYTES:
        return s.unbuffer(s.unbufferInt());
      case VECTOR:
        WCVector v = new WCVector();
        readElements(s, v);
        return v;
      case STRINGS:
        String[] sa = new String[s.unbufferInt()];
        for (int i = 0; i < sa.length; i++)
          sa[i] = s.unbufferString();
        return sa;
      case OBJECT:
        WCBufferedStream o = new WCBufferedStream(0);
        o.setBuffer(s.unbuffer(s.unbufferInt()));
        try
        {
          return WCUtil.newObject(o);
        }
        catch (WCCreateObjectException e)
        {
          throw new WCBufferException(e.getMessage());
        }
      default:
        throw new WCBufferException("Unknown value tag " + tag + ".");
    }
  }
  
  
  /** Write the count and the values of a vector. */
  static void writeElements(WCBufferedStream s, Vector v)
  {
    s.bufferInt(v.size());
    for (int i = 0; i < v.size(); i++)
      write(s, v.elementAt(i));
  }
  
  
  /** Read a count and append that many values to a vector. */
  static void readElements(WCBufferedStream s, Vector v) throws WCBufferException
  {
    for (int n = s.unbufferInt(); n > 0; n--)
      v.addElement(read(s));
  }
  
  
  /** Set a named value in a list of WCNameValue, replacing one of the same name. */
  static void put(Vector list, String name, Object value)
  {
    WCNameValue nv = new WCNameValue(name, value);
    for (int i = 0; i < list.size(); i++)
    {
      if (((WCNameValue)list.elementAt(i)).getName().equals(name))
      {
        list.setElementAt(nv, i);
        return;
      }
    }
    list.addElement(nv);
  }
  
  
  /** Get a named value from a list of WCNameValue; null if absent. */
  static Object get(Vector list, String name)
  {
    for (int i = 0; i < list.size(); i++)
    {
      WCNameValue nv = (WCNameValue)list.elementAt(i);
      if (nv.getName().equals(name))
        return nv.getValue();
    }
    return null;
  }
  
  
  /** Write a list of WCNameValue: count, then name and value pairs. */
  static void writeList(WCBufferedStream s, Vector list)
  {
    s.bufferInt(list.size());
    for (int i = 0; i < list.size(); i++)
    {
      WCNameValue nv = (WCNameValue)list.elementAt(i);
      s.bufferString(nv.getName());
      write(s, nv.getValue());
    }
  }
  
  
  /** Read a list written by writeList, appending to list. */
  static void readList(WCBufferedStream s, Vector list) throws WCBufferException
  {
    for (int n = s.unbufferInt(); n > 0; n--)
    {
      String name = s.unbufferString();
      list.addElement(new WCNameValue(name, read(s)));
    }
  }
  
}
