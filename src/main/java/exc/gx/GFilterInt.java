package exc.gx;

/**
 * Marker for the filter hook loaded from SYS@FILTER into G.filter_.
 */
public interface GFilterInt {
}
