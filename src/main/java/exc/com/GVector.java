package exc.com;

import java.util.Vector;

/**
 * Vector of any objects.
 */
public class GVector extends Vector
{
    public GVector() { }
    public GVector(int size) { super(size); }

    /** Returns the elements as strings, null staying null. */
    public String[] toStringArray()
    {
        String[] sa = new String[size()];
        for (int i = 0; i < sa.length; i++) sa[i] = elementAt(i) == null ? null : elementAt(i).toString();
        return sa;
    }
}
