/*
 * Keeps a non-null string, since the constructor and setText turn null into the empty string; the
 * number view is parsed from the text through GUtil.
 */
package exc.com;

/**
 * Text field (type 1); the value is never null.
 */
public class GXDText extends GField
{
    private String v_;

    public GXDText(String s) { setText(s); }

    public int getType() { return 1; }
    public String getText() { return v_; }
    public void setText(String s) { v_ = s == null ? "" : s; }
    public double getNumber() { return GUtil.str2num(v_); }
    /**
     * Text of only whitespace counts as blank.
     */
    public boolean isBlank() { return v_.trim().length() == 0; }
    public GField copy() { return new GXDText(v_); }
    public void clear() { v_ = ""; }
    void write(WCBufferedStream s) { s.bufferString(v_); }
    boolean same(GField f) { return v_.equals(f.getText()); }
    public void load(GField f) { v_ = f.getText(); }
}
