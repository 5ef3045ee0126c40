/*
 * Holds raw bytes as a GRow field: a null array is stored as empty, and copy and load clone the
 * bytes.
 */
package exc.com;

import java.util.Arrays;

/**
 * Field (type 7) holding raw bytes.
 */
class GXDBytes extends GField
{
    private byte[] v_;

    GXDBytes(byte[] b) { v_ = b == null ? new byte[0] : b; }

    public int getType() { return 7; }
    public byte[] getBytes() { return v_; }
    public boolean isBlank() { return v_.length == 0; }
    public GField copy() { return new GXDBytes(v_.clone()); }
    public void clear() { v_ = new byte[0]; }
    boolean same(GField f) { return Arrays.equals(v_, f.getBytes()); }
    public void load(GField f) { v_ = f.getBytes().clone(); }

    /**
     * The length goes first because GField.read reads it to know how many bytes follow.
     */
    void write(WCBufferedStream s)
    {
        s.bufferInt(v_.length);
        s.buffer(v_);
    }
}
