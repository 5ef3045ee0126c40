package exc.com;

/**
 * Base of the data fields held in a GRow. The kinds are text (1), number (2), date (3), row (4),
 * array (5), object (6, never streamed) and bytes (7). A value a kind does not hold reads as a
 * neutral value ("", 0, empty array, null object).
 */
public abstract class GField
{
    /** Returns the kind, 1-7. */
    public abstract int getType();

    /** Returns a deep copy. */
    public abstract GField copy();

    /** Clears the value in place. */
    public abstract void clear();

    public abstract boolean isBlank();

    /** Writes the value, which follows the type byte in a row stream. */
    abstract void write(WCBufferedStream s);

    /** Compares the value with a field of the same kind. */
    abstract boolean same(GField f);

    /** Takes the value of a field of the same kind, in place. */
    public abstract void load(GField f);

    public String getText() { return ""; }
    public void setText(String s) { }
    public double getNumber() { return 0; }
    public void setNumber(double d) { }
    public double getDate() { return getNumber(); }
    public void setDate(double d) { setNumber(d); }
    public int getDecimal() { return 0; }
    public void setDecimal(int dec) { }
    public String[] getArray() { return new String[0]; }
    public byte[] getBytes() { return new byte[0]; }
    public Object getObject() { return null; }

    /** True when f has the same kind and value. */
    public boolean isEqual(GField f)
    {
        return f != null && f.getType() == getType() && same(f);
    }

    /** Reads a type byte and its value as written by GRow; type 0 gives null. */
    static GField read(WCBufferedStream s) throws WCBufferException
    {
        switch (s.unbuffer())
        {
            case 1: return new GXDText(s.unbufferString());
            case 2:
                GXDNumber n = new GXDNumber(s.unbufferDouble());
                n.setDecimal(s.unbufferInt());
                return n;
            case 3: return new GXDDate(s.unbufferDouble());
            case 4: return new GRow(s);
            case 5:
                String[] sa = new String[s.unbufferInt()];
                for (int i = 0; i < sa.length; i++) sa[i] = s.unbufferString();
                return new GXDArray(sa);
            case 7: return new GXDBytes(s.unbuffer(s.unbufferInt()));
            default: return null;
        }
    }
}
