package exc.com;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.function.Supplier;

/**
 * Named row of indexed fields of any kind (type 4), nesting other rows. Missing slots read as
 * neutral values; setters update a field of the same kind in place, so bound widgets keep it.
 */
public class GRow extends GField
{
    // Shared neutral field returned for missing slots by the getters
    private static final GField NONE = new GXDObject(null);

    /** Bit 1: local row, bit 2: saved to files and the data blob, bit 4: split into DB tables. */
    public int rowtype = 6;

    private String name_;
    private final ArrayList<GField> f_;

    public GRow() { this("", 10); }
    public GRow(String name) { this(name, 10); }
    public GRow(int size) { this("", size); }

    public GRow(String name, int size)
    {
        setName(name);
        f_ = new ArrayList<GField>(size);
    }

    /** Reads a row written by toStream, consuming exactly its bytes. */
    public GRow(WCBufferedStream s) throws WCBufferException
    {
        this();
        fromStream(s);
    }

    public int getType() { return 4; }
    public String getName() { return name_; }
    public void setName(String name) { name_ = name == null ? "" : name; }

    public void setRowType(boolean local, boolean save, boolean split)
    {
        rowtype = (local ? 1 : 0) | (save ? 2 : 0) | (split ? 4 : 0);
    }

    /********************************* slots *********************************/

    public int count() { return f_.size(); }
    public boolean hasField(int i) { return i >= 0 && i < f_.size(); }
    public GField field(int i) { return hasField(i) ? f_.get(i) : null; }

    public void setSize(int n)
    {
        while (f_.size() > n) f_.remove(f_.size() - 1);
        while (f_.size() < n) f_.add(null);
    }

    /** Removes slot i, shifting the following slots down; an index out of range is ignored. */
    public void delete(int i) { if (hasField(i)) f_.remove(i); }
    public void deleteAll() { f_.clear(); }

    /** Clears every field in place. */
    public void clear() { for (GField f : f_) if (f != null) f.clear(); }
    public void clear(int i) { if (field(i) != null) field(i).clear(); }

    /** Returns the index holding this very object, or -1. */
    public int find(GField f)
    {
        for (int i = 0; i < f_.size(); i++) if (f_.get(i) == f) return i;
        return -1;
    }

    public boolean isBlank()
    {
        for (GField f : f_) if (f != null && !f.isBlank()) return false;
        return true;
    }

    // Stores f at i (below 0 appends), padding with null slots
    private <T extends GField> T put(int i, T f)
    {
        if (i < 0) i = f_.size();
        if (i >= f_.size()) setSize(i + 1);
        f_.set(i, f);
        return f;
    }

    // Returns the field at i when it is of kind c, else stores a new one
    private <T extends GField> T slot(int i, Class<T> c, Supplier<T> make)
    {
        GField f = field(i);
        return c.isInstance(f) ? c.cast(f) : put(i, make.get());
    }

    private GField at(int i) { GField f = field(i); return f == null ? NONE : f; }

    /******************************** getters ********************************/

    public String getText(int i) { return at(i).getText(); }
    public double getNumber(int i) { return at(i).getNumber(); }
    public double getDate(int i) { return at(i).getDate(); }
    public String[] getArray(int i) { return at(i).getArray(); }
    public byte[] getBytes(int i) { return at(i).getBytes(); }
    public Object getObject(int i) { return at(i).getObject(); }
    public boolean isBlank(int i) { return at(i).isBlank(); }

    /** Returns the number field at i, or a new unstored zero. */
    public GXDNumber number(int i) { return field(i) instanceof GXDNumber ? (GXDNumber) field(i) : new GXDNumber(0); }

    /** Returns the row at i; an empty slot gets a new stored row, another kind a new unstored one. */
    public GRow getRow(int i)
    {
        GField f = field(i);
        if (f instanceof GRow) return (GRow) f;
        return f == null && i >= 0 ? put(i, new GRow()) : new GRow();
    }

    /** Returns the first child row named n, appending a new one when there is none. */
    public GRow getRow(String n)
    {
        int i = findByName(n);
        return i >= 0 ? (GRow) f_.get(i) : put(-1, new GRow(n));
    }

    /******************************** setters ********************************/

    public GXDText defineText(int i) { return defineText(i, ""); }
    public GXDText defineText(int i, String def) { return slot(i, GXDText.class, () -> new GXDText(def)); }
    public GXDDate defineDate(int i) { return slot(i, GXDDate.class, () -> new GXDDate(0)); }
    public GXDNumber defineNumber(int i) { return slot(i, GXDNumber.class, () -> new GXDNumber(0)); }

    /** Defines the number field at i and sets both value and decimals. */
    public GXDNumber defineNumber(int i, double v, int dec)
    {
        GXDNumber n = defineNumber(i);
        n.setNumber(v);
        n.setDecimal(dec);
        return n;
    }

    public void setText(int i, String s) { defineText(i).setText(s); }
    public void setText(int i) { setText(i, ""); }
    public void setNumber(int i, double v) { defineNumber(i).setNumber(v); }
    public void setDate(int i, double d) { defineDate(i).setNumber(d); }
    public void setArray(int i, String[] sa) { put(i, new GXDArray(sa)); }
    public void setBytes(int i, byte[] b) { put(i, new GXDBytes(b)); }
    public void setObject(int i, Object o) { put(i, new GXDObject(o)); }
    public void setRow(int i, GRow r) { put(i, r); }

    /** Names r n and replaces the child row of that name, or appends it. */
    public GRow setRow(String n, GRow r)
    {
        r.setName(n);
        return put(findByName(n), r);
    }

    public void addText(String s) { f_.add(new GXDText(s)); }
    public void addNumber(double v) { f_.add(new GXDNumber(v)); }
    public void addDate(double d) { f_.add(new GXDDate(d)); }
    public void addField(GField f) { f_.add(f); }
    public void addRow(GRow r) { f_.add(r); }
    public void add(GRow r) { f_.add(r); }

    /********************************* search ********************************/

    public int findByName(String n)
    {
        for (int i = 0; i < f_.size(); i++)
            if (f_.get(i) instanceof GRow && ((GRow) f_.get(i)).name_.equals(n)) return i;
        return -1;
    }

    /** Returns the first child row whose text at col is v, or null. */
    public GRow findRow(int col, String v)
    {
        GRow r = findRows(col, v);
        return r.count() > 0 ? (GRow) r.field(0) : null;
    }

    /** Returns a new row holding the same child rows whose text at col is v. */
    public GRow findRows(int col, String v)
    {
        GRow r = new GRow();
        for (GField f : f_) if (f instanceof GRow && ((GRow) f).getText(col).equals(v)) r.f_.add(f);
        return r;
    }

    /** Returns the index of the first child row equal to r, or -1. */
    public int findRowEqual(GRow r)
    {
        for (int i = 0; i < f_.size(); i++) if (r.isEqual(f_.get(i))) return i;
        return -1;
    }

    /** Returns the index of the first child row equal to r in fields from..to (inclusive), or -1. */
    public int findRowEqual(GRow r, int from, int to)
    {
        for (int i = 0; i < f_.size(); i++)
            if (f_.get(i) instanceof GRow && ((GRow) f_.get(i)).isEqual(r, from, to)) return i;
        return -1;
    }

    /******************************** compare ********************************/

    /** Compares fields from..to (inclusive) by kind and value; a null slot equals a blank field. */
    public boolean isEqual(GRow o, int from, int to) { return isEqualRange(o, from, from, to); }

    /** Compares this row's fields a..c with o's fields from b on. */
    public boolean isEqualRange(GRow o, int a, int b, int c)
    {
        for (int i = a; i <= c; i++)
        {
            GField x = field(i), y = o.field(b + i - a);
            if (x == null ? y != null && !y.isBlank() : y == null ? !x.isBlank() : !x.isEqual(y)) return false;
        }
        return true;
    }

    boolean same(GField f) { return isEqual((GRow) f, 0, Math.max(count(), ((GRow) f).count()) - 1); }

    /*********************************** load ********************************/

    /** Loads all fields of the row f; see load(GRow,int,int). */
    public void load(GField f)
    {
        GRow src = (GRow) f;
        load(src, 0, src.count() - 1);
    }

    /** Copies src's non-null fields from..to (inclusive) into this row, in place where the kinds match. */
    public void load(GRow src, int from, int to)
    {
        for (int i = from; i <= to; i++)
        {
            GField s = src.field(i), f = field(i);
            if (s == null) continue;
            if (f != null && f.getClass() == s.getClass()) f.load(s);
            else put(i, s.copy());
        }
    }

    /************************************ sort *******************************/

    /** Stable sort of the child rows on field col; numbers and dates compare by value, null entries first. */
    public void sort(int col, boolean asc)
    {
        Comparator<GField> c = (x, y) -> {
            if (!(x instanceof GRow) || !(y instanceof GRow)) return (x instanceof GRow ? 1 : 0) - (y instanceof GRow ? 1 : 0);
            GField a = ((GRow) x).at(col), b = ((GRow) y).at(col);
            boolean num = a.getType() == 2 || a.getType() == 3 || b.getType() == 2 || b.getType() == 3;
            return num ? Double.compare(a.getNumber(), b.getNumber()) : a.getText().compareTo(b.getText());
        };
        f_.sort(asc ? c : c.reversed());
    }

    /** Deep copy keeping name and rowtype. */
    public GField copy()
    {
        GRow r = new GRow(name_, f_.size());
        r.rowtype = rowtype;
        for (GField f : f_) r.f_.add(f == null ? null : f.copy());
        return r;
    }

    /********************************* stream ********************************/

    /** Writes name, rowtype, count, then a type byte and value per slot (0 for null and objects). */
    public WCBufferedStream toStream()
    {
        WCBufferedStream s = new WCBufferedStream(256);
        write(s);
        return s;
    }

    void write(WCBufferedStream s)
    {
        s.bufferString(name_);
        s.bufferInt(rowtype);
        s.bufferInt(f_.size());
        for (GField f : f_)
        {
            int t = f == null || f.getType() == 6 ? 0 : f.getType();
            s.bufferByte(t);
            if (t > 0) f.write(s);
        }
    }

    /** Sets name and rowtype and appends the streamed fields. */
    public void fromStream(WCBufferedStream s) throws WCBufferException
    {
        setName(s.unbufferString());
        rowtype = s.unbufferInt();
        for (int n = s.unbufferInt(); n > 0; n--) f_.add(GField.read(s));
    }

    /** Reads a row file, plain or encrypted; null on any failure. */
    public static GRow loadFile(String fn)
    {
        try
        {
            WCBufferedStream s = new WCBufferedStream();
            s.readFile(fn);
            return new GRow(s);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public boolean saveFile(String fn) { return saveFile(fn, true); }

    public boolean saveFile(String fn, boolean encrypted)
    {
        try
        {
            toStream().writeFile(fn, encrypted);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
