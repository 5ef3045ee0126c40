package exc.com;

/**
Interface for objects that can be ordered based on their natural order.
A WCComparable object must be able to compare itself with any other WCComparable object.

*/

public interface WCComparable
{
    /**
    Determines whether or not the receiver object is less than
    the in_comparable object in terms of an ascending ordering.

    @param in_comparable The WCComparable object to compare to.
    @param di_mask Mask to adjust comparison logic with, will be -1
                  by default, could be used for derived class implementations
                  differently based on the absolute or relative nature of
                  the mask itself.
    @return boolean True if ordering succeeds.
    */

    boolean isLessThan(
        WCComparable in_comparable,
        int di_mask);

    /**
    Determines whether or not the receiver object is greater than
    the in_comparable object in terms of an ascending ordering.

    @param in_comparable The WCComparable object to compare to.
    @param di_mask Mask to adjust comparison logic with, will be -1
                  by default, could be used for derived class implementations
                  differently based on the absolute or relative nature of
                  the mask itself.
    @return boolean True if ordering succeeds.
    */
    boolean isGreaterThan(
        WCComparable in_comparable,
        int di_mask);


    /**
    Determines whether or not the receiver object is equal to
    the in_comparable object.

    @param in_comparable The WCComparable object to compare to.
    @param di_mask Mask to adjust comparison logic with, will be -1
                  by default, could be used for derived class implementations
                  differently based on the absolute or relative nature of
                  the mask itself.
    @return boolean True if comparison succeeds.
    */
    boolean isEqualTo(
        WCComparable in_comparable,
        int di_mask);

}
