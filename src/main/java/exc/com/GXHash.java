package exc.com;

import java.util.Hashtable;

/**
 * Hashtable of any keys and values.
 */
public class GXHash extends Hashtable
{
}
