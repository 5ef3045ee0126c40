package exc.com;

/**
 Transform interface.
 */
public interface GXTrans
{
}
