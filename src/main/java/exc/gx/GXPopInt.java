package exc.gx;

/**
 * Marker for components whose popup trigger the panel handles (see GXCoreList).
 */
public interface GXPopInt {
}
