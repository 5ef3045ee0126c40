package exc.com;

/**
 * Ordered set of named top-level rows (the form data), kept as children of a root row.
 * The data bytes hold the count, then the stream of each row whose rowtype has bit 2.
 */
public class GData
{
    private final GRow root_ = new GRow();

    /** Returns the row named n, creating and storing it when missing. */
    public GRow getRow(String n) { return root_.getRow(n); }

    /** Names r n, replaces the row of that name or appends it, and returns r. */
    public GRow setRow(String n, GRow r) { return root_.setRow(n, r); }

    public void delete(String n) { root_.delete(root_.findByName(n)); }
    public void clear() { root_.deleteAll(); }

    /** Returns the row names in insertion order. */
    public String[] getNames()
    {
        String[] sa = new String[root_.count()];
        for (int i = 0; i < sa.length; i++) sa[i] = root_.getRow(i).getName();
        return sa;
    }

    public byte[] getDataBytes()
    {
        WCBufferedStream rows = new WCBufferedStream(1024);
        int n = 0;
        for (int i = 0; i < root_.count(); i++)
        {
            GRow r = root_.getRow(i);
            if ((r.rowtype & 2) != 0)
            {
                r.write(rows);
                n++;
            }
        }
        WCBufferedStream s = new WCBufferedStream(rows.size() + 4);
        s.bufferInt(n);
        s.buffer(rows.getBuf(), 0, rows.size());
        return s.toBytes();
    }

    /** Replaces all rows by those in b; reading stops at the first damaged row. */
    public void setData(byte[] b)
    {
        clear();
        WCBufferedStream s = new WCBufferedStream();
        s.setBuffer(b);
        try
        {
            for (int n = s.unbufferInt(); n > 0; n--) root_.addRow(new GRow(s));
        }
        catch (WCBufferException e) { }
    }

    /** Writes the data bytes to an encrypted file; false on failure. */
    public boolean save(String fn)
    {
        WCBufferedStream s = new WCBufferedStream();
        s.setBuffer(getDataBytes());
        try
        {
            s.writeFile(fn, true);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** Reads a file written by save, replacing all rows; false on failure. */
    public boolean load(String fn)
    {
        WCBufferedStream s = new WCBufferedStream();
        try
        {
            s.readFile(fn);
        }
        catch (Exception e)
        {
            return false;
        }
        setData(s.toBytes());
        return true;
    }
}
