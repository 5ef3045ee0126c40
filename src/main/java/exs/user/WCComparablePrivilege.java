package exs.user;

/**
 * This object is used strictly for comparing privilege names of either
 * case. This object should not be returned for use because it is only
 * good for comparisions.
 *
 */
public class WCComparablePrivilege
    extends WCPrivilege
{
    /**
     * A null name throws NullPointerException from toUpperCase. The conversion uses the default
     * locale.
     */
    public WCComparablePrivilege(String name)
    {
        // Privilege names are not case sensitive so force everything to
        // uppercase.
        name_ = name.toUpperCase();
    }
}
