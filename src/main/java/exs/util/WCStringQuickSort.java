package exs.util;

/**
 *
 * Implementation of the quicksort algorithm for sorting Strings.
 *
 * If we are sorting on a key only (keyStart_ not equal to zero) then we fill
 * the temp arrays v1_ and v2_ with the keys, that makes the comparisons faster.
 *
 */

public class WCStringQuickSort {

    private int keyStart_;
    private int keyEnd_;
    //temporary arrays for strings that are usually filled with the keys to
    //speed up comparisons
    private char[] v1_;
    private char[] v2_;


    public WCStringQuickSort()
      {
    this(0, 0);
      }
    /**
     * A non-zero keyOffset compares only keyLength chars starting there. For example, offset 2 and
     * length 3 compare "abc" within "xxabc", and every string must then be at least keyEnd_ long.
     * An offset of 0 compares whole strings.
     */
    public WCStringQuickSort(int keyOffset, int keyLength)
      {
    keyStart_ = keyOffset;
    keyEnd_ = keyOffset + keyLength;
    if (keyOffset != 0) {
        v1_ = new char[keyLength];
        v2_ = new char[keyLength];
    }
      }



    public void sort(String[] sa) {
        sort(sa, 0,  sa.length-1);
    }

    private void sort(String[] a, int lo0, int hi0) {

        int lo = lo0;
        int hi = hi0;

        if (lo >= hi) {

            return;
        }

        // Pick the middle element as pivot
        String mid = a[(lo0+hi0)/2];

        // Start partition exchanging loop
        while (lo <= hi) {
            // Find reason to swap right
            while( lo <  hi0   &&   compareKey(a[lo], mid) < 0 ) lo++;   // stop at a string not smaller than the pivot
            // Find reason to swap left
            while( hi > lo0    &&   compareKey(a[hi], mid) > 0 ) hi--;   // stop at a string not larger than the pivot

            // Swap if we found pair
            if ( lo <= hi ) {
                String s = a[lo]; a[lo] = a[hi]; a[hi] = s;                        // Swap
                lo++; hi--;
            }
        }

        if (lo0 < hi)
            sort(a, lo0, hi);

        if (lo < hi0)
            sort(a, lo, hi0);

    }


    private int compareKey( String s1, String s2 ) {

    if( keyStart_ == 0 )
        return s1.compareTo( s2 );

    // The shared buffers mean one instance cannot sort on two threads at once.
    s1.getChars( keyStart_, keyEnd_, v1_, 0 );
    s2.getChars( keyStart_, keyEnd_, v2_, 0 );

    int len1 = v1_.length;
    int len2 = v2_.length;
    int n = Math.min( len1, len2 );
    for( int i = 0; n-- != 0; i++ )
      {
      if( v1_[i] != v2_[i] )
        return( ( (int)v1_[i] ) - ( (int)v2_[i] ) );
      }

    // Both buffers hold keyLength chars, so in key mode this is always 0.
    return( len1 - len2 );
    }

}
