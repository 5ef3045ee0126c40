package exs.user;

/**
 * This object is used strictly for comparing groups.
 *
 */
public class WCComparableGroup
    extends WCGroup
{
    public WCComparableGroup(String name)
    {
        // Only the inherited name is set here; no other field is given a value.
        name_ = name;
    }
}
