/*
 * Holds a string array as a GRow field. Copy and load clone the array, and write emits the count,
 * then each string, in the order GField.read rebuilds.
 */
package exc.com;

import java.util.Arrays;

/**
 * Field (type 5) holding an array of strings.
 */
public class GXDArray extends GField
{
    private String[] v_;

    /**
     * A null array becomes empty; any other array is stored as is, so the caller's later changes
     * show in the field.
     */
    public GXDArray(String[] sa) { v_ = sa == null ? new String[0] : sa; }

    public int getType() { return 5; }
    public String[] getArray() { return v_; }
    public boolean isBlank() { return v_.length == 0; }
    public GField copy() { return new GXDArray(v_.clone()); }
    public void clear() { v_ = new String[0]; }
    boolean same(GField f) { return Arrays.equals(v_, f.getArray()); }
    public void load(GField f) { v_ = f.getArray().clone(); }

    void write(WCBufferedStream s)
    {
        s.bufferInt(v_.length);
        for (String t : v_) s.bufferString(t);
    }
}
