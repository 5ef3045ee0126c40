/*
 * Contract for objects that report visibility and receive change notices.
 */
package exc.com;

public interface GXRef
{
    public boolean isVisible();

    public void changed();
}
