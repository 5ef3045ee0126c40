/*
 * Holds a double with a decimal count: getText formats through GUtil with that count, setText
 * parses through GUtil, and copy, load and write carry both values.
 */
package exc.com;

/**
 * Number field (type 2) with its count of decimals, 2 unless set.
 */
public class GXDNumber extends GField
{
    private double v_;
    private int dec_ = 2;

    public GXDNumber(double v) { v_ = v; }

    public int getType() { return 2; }
    public String getText() { return GUtil.format(v_, dec_); }
    public void setText(String s) { v_ = GUtil.str2num(s); }
    public double getNumber() { return v_; }
    public void setNumber(double v) { v_ = v; }
    public int getDecimal() { return dec_; }
    public void setDecimal(int dec) { dec_ = dec; }
    /**
     * Zero counts as blank, matching what clear leaves behind.
     */
    public boolean isBlank() { return v_ == 0; }
    public void clear() { v_ = 0; }
    void write(WCBufferedStream s) { s.bufferDouble(v_); s.bufferInt(dec_); }
    /**
     * Compares only the numbers, so fields that differ just in decimals count as the same.
     */
    boolean same(GField f) { return v_ == f.getNumber(); }
    public void load(GField f) { v_ = f.getNumber(); dec_ = f.getDecimal(); }

    public GField copy()
    {
        GXDNumber n = new GXDNumber(v_);
        n.dec_ = dec_;
        return n;
    }
}
