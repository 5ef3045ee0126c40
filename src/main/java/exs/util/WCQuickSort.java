package exs.util;

import exc.com.WCComparable;

/**
 * Sorts an array using the quicksort algorithm.
 *
 * Non-recursive implementation, with manual stack.
 */
public class WCQuickSort {

    /**
     * Thrown when the fixed-size partition stack overflows.
     */
    private static IllegalArgumentException err1 =
         new IllegalArgumentException("Stack overflow in WCQuickSort");

    interface $1 {}

    /** Bounds of a pending segment. */
    private class StackItem {
        public int left;
        public int right;
    }

    /** Sorts the array in place using the quicksort algorithm.
     *  @param objects array of WCComparable objects to be sorted
     *  @param fAscend if true objects are sorted in ascending order,
     *  else descending order
     */
    public void Sort(WCComparable[] objects, boolean fAscend) {
        // Slot 0 is never filled because pushes pre-increment stackPtr, leaving 31 usable entries.
        // Pushing the larger part and continuing with the smaller keeps the depth near log2 of the
        // array length.
        StackItem[]
            stack = new StackItem[32];
        for (int n = 0; n < stack.length; ++n)
            stack[n] = new StackItem();
        int stackPtr = 0;
        int l = 0;
        int r = objects.length - 1;

        for (;;) {
            // This also catches an empty array, where r is -1, and one-element segments.
            if (r <= l) {
                // Nothing to partition, pop the next segment
                if (stackPtr == 0)
                    break;
                l = stack[stackPtr].left;
                r = stack[stackPtr].right;
                --stackPtr;
                continue;
            }

            int pivot, scanl, scanr;
            // Segments of nine or more elements use median of three. For example, l=0 and r=10
            // give mid=5, pivot slot 9 and a scan over 1..8.
            if (r - l > 7) {
                // Use median of 3...
                int mid = (l+r)/2;

                // sort the three elements
                if ((fAscend && objects[mid].isLessThan(objects[l], -1)) ||
                    (!fAscend && objects[mid].isGreaterThan(objects[l], -1)))
                {
                    WCComparable temp = objects[mid];
                    objects[mid] = objects[l];
                    objects[l] = temp;
                }
                if ((fAscend && objects[r].isLessThan(objects[l], -1)) ||
                    (!fAscend && objects[r].isGreaterThan(objects[l], -1)))
                {
                    WCComparable temp = objects[r];
                    objects[r] = objects[l];
                    objects[l] = temp;
                }
                // After these three swaps objects[l] and objects[r] are ordered on either side of
                // the median, so they stay outside the scan and bound it.
                if ((fAscend && objects[r].isLessThan(objects[mid], -1)) ||
                    (!fAscend && objects[r].isGreaterThan(objects[mid], -1)))
                {
                    WCComparable temp = objects[mid];
                    objects[mid] = objects[r];
                    objects[r] = temp;
                }

                // Hide pivot in pos[r-1]
                pivot = r-1;
                WCComparable temp = objects[mid];
                objects[mid] = objects[pivot];
                objects[pivot] = temp;

                // Start partition on l+1 to r-2
                scanl = l + 1;
                scanr = r - 2;
            }
            else {
                // Small segment, use the last element as pivot
                pivot = r;
                scanl = l;
                scanr = r-1;
            }
            for (;;) {
                // Scan inward for elements on the wrong side of the pivot
                if (fAscend) {
                    // The bound checks run after the comparison, so a segment without those outer
                    // elements stops at l or r. Both scans also stop on elements equal to the
                    // pivot, so runs of duplicates are swapped and split between the two sides.
                    while (objects[scanl].isLessThan(objects[pivot], -1) &&
                           scanl < r)
                        ++scanl;
                    while (objects[pivot].isLessThan(objects[scanr], -1) &&
                           scanr > l)
                        --scanr;
                }
                else {
                    while (objects[scanl].isGreaterThan(objects[pivot], -1) &&
                           scanl < r)
                        ++scanl;
                    while (objects[pivot].isGreaterThan(objects[scanr], -1) &&
                           scanr > l)
                        --scanr;
                }
                // Once the scans cross, scanl is the pivot's final slot. Everything left of it
                // sorts no later than the pivot, and everything right of it no earlier.
                if (scanl >= scanr) {
                    // swap pivot and [scanl]
                    WCComparable temp = objects[scanl];
                    objects[scanl] = objects[pivot];
                    objects[pivot] = temp;
                    break;
                }
                // swap [scanl] and [scanr]
                WCComparable temp = objects[scanl];
                objects[scanl] = objects[scanr];
                objects[scanr] = temp;

                // Adjust pointers
                if (scanl < r)
                    ++scanl;
                if (scanr > l)
                    --scanr;
            }

            // The left part l..scanl-1 holds scanl-l elements, and the right part scanl+1..r holds
            // r-scanl.
            if (scanl - l > r - scanl) {
                // Push the larger left partition, continue with the right one
                if (scanl - l == 1) {
                    // Left partition is a single element and already sorted
                }
                else {
                    // This throws when stackPtr would reach 32; slot 31 is the last usable entry.
                    if (++stackPtr == stack.length)
                        throw err1;
                    stack[stackPtr].left = l;
                    stack[stackPtr].right = scanl-1;
                }
                if (r - scanl == 0) {
                    // Right partition is empty, pop the next segment
                    if (stackPtr == 0)
                        break;
                    // Pops the most recently pushed segment.
                    l = stack[stackPtr].left;
                    r = stack[stackPtr].right;
                    --stackPtr;
                }
                else {
                    l = scanl + 1;
                }
            }
            else {
                // Push the larger right partition, continue with the left one
                if (r - scanl == 1) {
                    // Right partition is a single element and already sorted
                }
                else {
                    if (++stackPtr == stack.length)
                        throw err1;
                    stack[stackPtr].left = scanl+1;
                    stack[stackPtr].right = r;
                }
                if (scanl - l == 0) {
                    // Left partition is empty, pop the next segment
                    if (stackPtr == 0)
                        break;
                    l = stack[stackPtr].left;
                    r = stack[stackPtr].right;
                    --stackPtr;
                }
                else {
                    r = scanl - 1;
                }
            }
        }
    }
}
