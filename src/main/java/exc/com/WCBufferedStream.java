package exc.com;

import exc.enc.WCEncryptedBufferedFileInputStream;
import exc.enc.WCEncryptedBufferedFileOutputStream;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;

/**
 * In-memory byte buffer for writing and reading primitive values
 * and strings in big-endian order, with optional encrypted file storage.
 */
public class WCBufferedStream
{
    // When set, strings are buffered as two-byte chars with the high bit of the length set
    private static boolean useG1Stream_=true;

    // Used for reading / writing to files, common key for all encrypted files
    private static final byte[] key_= "PLACEHOLDER_KEY_24_BYTES".getBytes();

    /** Byte length of a short **/
    static final int  ShortLen=2;

    /** Byte length of an int **/
    static final int IntLen=4;

    /** Byte length of a long **/
    static final int  LongLen=8;

    /** Byte length of a float **/
    static final int  FloatLen=4;

    /** Byte length of a double **/
    static final int  DoubleLen=8;

    /**
     * The buffer where data is stored.
     */
    protected byte buf[];

    private static String qualifier_ = null;


    /**
     * The number of valid bytes in the buffer.
     */
    protected int count;

    /**
     * The offset in the buffer when unbuffer is called.
     */
    protected int offset;

    // Offset saved by markPosition()
    protected int markedOffset;

    /**
     * Creates a new buffered stream
     */
    public WCBufferedStream()
    {
        this(32);
    }

    /**
     * Creates a new buffered stream
     * with a specified buffer size.
     *
     * @param  size  the initial size.
     */
    public WCBufferedStream(int size)
    {
        buf = new byte[size];
    }


    /**
     * Sets read buffer to byte[]
     * @param data
     */
    public void setBuffer(byte[] data )
    {
        buf= data;
        count= data.length;
        offset = 0;
        markedOffset=0;
    }


    /**
     * Buffers the specified byte b
     * to this buffered stream.
     * If enough space is not available to buffer b
     * it is enlarged to double its current capacity.
     *
     * @param  b  the byte to be added.
     */
    public void buffer(int b)
    {
        int newcount = count + 1;

        if (newcount > buf.length)
        {
            byte[] newbuf = new byte[Math.max(buf.length << 1, newcount)];
            System.arraycopy(buf, 0, newbuf, 0, count);
            buf = newbuf;
        }

        buf[count] = (byte) b;
        count = newcount;
    }

    /**
     * Buffers the specified bytes at offset
     * for len bytes to this buffered stream.
     *
     * If enough space is not available to buffer b
     * it is enlarged to double its current capacity.
     *
     * @param  b    the bytes to be added.
     * @param offset
     * @param len
     */
    public void buffer(byte b[], int offset, int len)
    {
        int newcount = count + len;

        if (newcount > buf.length)
        {
            byte[] newbuf = new byte[Math.max(buf.length << 1, newcount)];
            System.arraycopy(buf, 0, newbuf, 0, count);
            buf = newbuf;
        }

        System.arraycopy(b, offset, buf, count, len);
        count = newcount;
    }

    /**
     * Buffers all the specified bytes to this buffered stream.
     *
     * If enough space is not available to buffer the number of bytes
     * it is enlarged to double its current capacity.
     *
     * @param  b    the bytes to be added.
     */
    public final void buffer(byte b[])
    {
        buffer(b, 0, b.length);
    }

    /************************ java data type constructors ****************************/

    /**
     * Appends the specified byte v
     * to this buffered stream.
     *
     * @param  v  the byte to be added.
     */
    public final void bufferByte(int v)
    {
        buffer(v);
    }

    /**
     * Appends the specified boolean v as one byte
     * to this buffered stream.
     *
     * @param  v  the boolean to be added.
     */
    public final void bufferBoolean(boolean v)
    {
        buffer(v ? 1 : 0);
    }

    /**
     * Appends the specified short v
     * to this buffered stream.
     *
     * @param  v  the short to be added.
     */
    public final void bufferShort(int v)
    {
        buffer((v >>> 8) & 0xFF);
        buffer((v >>> 0) & 0xFF);
    }

    /**
     * Appends the specified char v
     * to this buffered stream.
     *
     * @param  v  the char to be added.
     */
    public final void bufferChar(int v)
    {
        buffer((v >>> 8) & 0xFF);
        buffer((v >>> 0) & 0xFF);
    }

    /**
     * Appends the class name of o, without the qualifier prefix,
     * to this buffered stream.
     *
     * @param  o  the object whose class name is added.
     */
    public final void bufferClassName(Object o)
    {
        String className = o.getClass().getName();
        if ( qualifier_ != null && className.startsWith(qualifier_) ) {
            className = className.substring(qualifier_.length());
        }
        bufferString(className);
    }

    /**
     * Appends the specified integer v
     * to this buffered stream.
     * @param  v  the integer to be added.
     */
    public final void bufferInt(int v)
    {
        buffer((v >>> 24) & 0xFF);
        buffer((v >>> 16) & 0xFF);
        buffer((v >>> 8) & 0xFF);
        buffer((v >>> 0) & 0xFF);
    }

    /**
     * Appends the specified long v
     * to this buffered stream.
     * @param  v  the long to be added.
     */
    public final void bufferLong(long v)
    {
        buffer((int) ((v >>> 56) & 0xFF));
        buffer((int) ((v >>> 48) & 0xFF));
        buffer((int) ((v >>> 40) & 0xFF));
        buffer((int) ((v >>> 32) & 0xFF));
        buffer((int) ((v >>> 24) & 0xFF));
        buffer((int) ((v >>> 16) & 0xFF));
        buffer((int) ((v >>> 8) & 0xFF));
        buffer((int) ((v >>> 0) & 0xFF));
    }

    /**
     * Appends the specified float v
     * to this buffered stream.
     * @param  v  the float to be added.
     */
    public final void bufferFloat(float v)
    {
        bufferInt(Float.floatToIntBits(v));
    }

    /**
     * Appends the specified double v
     * to this buffered stream.
     * @param  v  the double to be added.
     */
    public final void bufferDouble(double v)
    {

        bufferLong(Double.doubleToLongBits(v));
    }

    /**
     * Appends each byte in the specified String v
     * to this buffered stream.
     */
    public final void bufferBytes(String v)
    {
        int len = v.length();
        for (int x = 0; x < len; x++)
            buffer((byte) v.charAt(x));
    }

    /**
     * Appends each char in the specified String v
     * to this buffered stream.
     */
    public final void bufferChars(String v)
    {
        int len = v.length();

        for (int x = 0; x < len; x++)
        {
            int i = v.charAt(x);
            buffer((i >>> 8) & 0xFF);
            buffer((i >>> 0) & 0xFF);
        }
    }

    /**
     * Appends the specified String v
     * to this buffered stream.
     *
     * @param  v  the String to be added.
     */
    public final void bufferString(String v)
    {

        if (useG1Stream_) {
            if (v != null)
            {
                int len = v.length();
                bufferInt(0x80000000 | (len * 2)); // FIRST BIT SET, then true Unicode

                for (int x = 0; x < len; x++)
                {
                    int i = v.charAt(x);

                    buffer((i >>> 8) & 0xFF);
                    buffer((i >>> 0) & 0xFF);
                }
            }
            else
            {
                bufferInt(0);
            }
        } else {
            if (v != null)
            {
                int len = v.length();
                bufferInt(len);
                for (int x = 0; x < len; x++)
                    buffer((byte) v.charAt(x));
            }
            else
            {
                bufferInt(0);
            }
        }
    }

    /**
     * Gets the buffer of this stream.
     *
     * @return  the buffer array.
     */
    public byte[] getBuf()
    {
        return buf;
    }

    /**
     * Resets s to empty, count 0.
     */
    public void reset()
    {
        count = 0;
    }

    /**
     * Marks the offset position.
     */
    public void markPosition()
    {
    	markedOffset = offset;
    }

    public boolean more() {
    	return (count-offset >0);
    }

    /**
     * Resets the offset to marked location
     */
    public void resetPosition()
    {
    	offset = markedOffset;
    }

    /**
     * Creates a newly allocated byte array that contains
     * a copy of the valid data in the buffer.
     *
     * @return  the current contents of the output
     *          stream, as a byte array.
     */
    public byte[] toBytes()
    {
        byte newbuf[] = new byte[count];
        System.arraycopy(buf, 0, newbuf, 0, count);
        return newbuf;
    }

    public byte[] restToBytes() throws WCBufferException {
        int len = count - offset;
        if (len>0)
        {
            byte newbuf[] = new byte[len];
            System.arraycopy(buf, offset, newbuf, 0, len);
            return newbuf;
        }
        throw new WCBufferException("Count > Offset ("+count+">"+offset+")");
    }

    /**
     * Returns the current size of the buffer.
     */
    public int size()
    {
        return count;
    }

    /**
     * Converts the buffer's contents
     * into a string, translating bytes into characters according to the
     * platform's default character encoding.
     *
     * @return String translated from the buffer's contents.
     */
    public String toString()
    {
        return new String(buf, 0, count);
    }


    /******************** Buffers (Unbuffer) Data Types ********************/

    private void valid(int len) throws WCBufferException
    {
        if ( (len+offset) > count) throw new WCBufferException("Network error. Please try again.");
    }

    /**
     * Returns the next byte in the buffer.
     */
    public byte unbuffer() throws WCBufferException
    {
            valid(1);
            return buf[offset++];
    }

    /**
     * Returns the next len bytes in the buffer.
     * @param len the length to unbuffer.
     */
    public byte[] unbuffer(int len) throws WCBufferException
    {
            valid(len);
            byte[] v = new byte[len];
            System.arraycopy(buf, offset, v, 0, len);
            offset += len;
            return v;
    }

    /**
     * Returns a short from the following sequence of bytes.
     * @see #bufferShort
     */
    public short unbufferShort() throws WCBufferException
    {
            valid(ShortLen);
            short v = (short) ((buf[offset++] & 0xff) << 8);
            v |= ((buf[offset++] & 0xff) << 0);
            return v;
    }

    /**
     * Returns an int from the following sequence of bytes.
     * @see #bufferInt
     */
    public int unbufferInt() throws WCBufferException
    {
            valid(IntLen);
            int v = (buf[offset++] & 0xff) << 24;
            v |= (buf[offset++] & 0xff) << 16;
            v |= (buf[offset++] & 0xff) << 8;
            v |= (buf[offset++] & 0xff) << 0;
            return v;
    }

    /**
     * Returns a long from the following sequence of bytes.
     * @see #bufferLong
     */
    public long unbufferLong() throws WCBufferException
    {
            valid(LongLen);
            return ((long) unbufferInt() << 32) +
                    ((long) unbufferInt() & 0xFFFFFFFFL);
    }

    /**
     * Returns a float from the following sequence of bytes.
     * @see #bufferFloat
     */
    public float unbufferFloat() throws WCBufferException
    {
        return Float.intBitsToFloat(unbufferInt());
    }

    /**
     * Returns a double from the following sequence of bytes.
     * @see #bufferDouble
     */
    public double unbufferDouble() throws WCBufferException
    {
        return Double.longBitsToDouble(unbufferLong());
    }

    /**
     * Returns a String from the following sequence of bytes.
     * @see #bufferString
     */
    public String unbufferString() throws WCBufferException
    {
        if (useG1Stream_) {
            int    len = unbufferInt();
            boolean doubleByte = (len & 0x80000000) != 0;

            len &=0x7fffffff;

            valid(len);
            char[] c;
            byte[] b = unbuffer(len);
            if (!doubleByte) {     // single-byte, non-unicode Strings
                c = new char[len];
                for (int i = 0; i < c.length; i++)
                    c[i] = (char) (b[i] & 0xFF);
            } else {   // Unicode strings
                c = new char[len/2];
                int offset = 0;
                for (int i = 0; i < c.length; i++) {
                    char ch;
                    ch = (char) (b[offset] << 8);
                    c[i] = (char) (ch | b[offset+1] & 0xFF);
                    offset+=2;
                }
            }
            return new String(c);
        } else {
            int len = unbufferInt();
            this.valid(len);
            char c[] = new char[len];
            char value;
            byte[] b = unbuffer(len);

            for (int x = 0; x < len; x++) {
                value = (char) (b[x] & 0xFF);
                c[x] = value;
            }

            return new String(c);
        }

    }

    /**
     * Returns a class name from the buffer, prefixed with the qualifier
     * if it is not already.
     * @see #bufferClassName
     */
    public String unbufferClassName() throws WCBufferException
    {
        String v = this.unbufferString();
        if ( qualifier_ != null && ! v.startsWith(qualifier_) ) v = qualifier_+v;
        return v;
    }

    /**
     * Sets qualifier_, the prefix stripped from and restored to buffered classnames
     * @param  q the qualifier_ to preprend to classnames
     * @see #bufferClassName
     */
    public static void setQualifier (String q)
    {
       qualifier_ = q;
    }



    /**
     * Returns a boolean from the next byte in the buffer.
     * @see #bufferBoolean
     */
    public boolean unbufferBoolean() throws WCBufferException
    {
        byte b = unbuffer();
        return (b == 1);
    }

// **************************************************** File/Encryption routines *****************************************************
    public void writeFile(String fileName) throws Exception {
        writeFile(fileName,true);
    }

    public void writeFile(String fileName, boolean encrypted) throws Exception {
        if (encrypted) {
            WCEncryptedBufferedFileOutputStream encOut = new WCEncryptedBufferedFileOutputStream(GUtil.clientFile(fileName),key_);
            try {
                encOut.write(getBuf(),0,size());
                encOut.flush();
            } finally {
                encOut.close();
            }
        } else {
            FileOutputStream       fileOut     = new FileOutputStream(GUtil.clientFile(fileName));
            BufferedOutputStream   bufferedOut = new BufferedOutputStream(fileOut);
            try {
                bufferedOut.write(getBuf(),0,size());
                bufferedOut.flush();
            } finally {
                bufferedOut.close();
            }
        }
    }

    public static byte[] getKey() {
        return key_;
    }

    public void readFile(String fileName) throws Exception {
        WCEncryptedBufferedFileInputStream input = new WCEncryptedBufferedFileInputStream(GUtil.clientFile(fileName),key_);
        try {
            int size = input.available();
            byte  data[] = new byte[size];

            int chunk = 0;
            for (int bytesRead = 0; size - bytesRead > 0; bytesRead += chunk) {
                chunk = input.read(data, bytesRead, size - bytesRead);
                if ( chunk == -1 ) break;
            }
            setBuffer(data);
        } finally {
            input.close();
        }
    }

    public static void setUseG1Stream (boolean useG1Stream) {
        useG1Stream_=useG1Stream;
    }

    public static boolean getUseG1Stream() {
        return useG1Stream_;
    }
}
