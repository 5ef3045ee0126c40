package exs.util;

import exc.com.WCComparable;

/**
 * This class contains several utilities for searching for values
 * in a predefine range using a Binary Search technique. It does be ordered
 * by ascending value (lowest to highest).
 * 
 */
public class  WCBinarySearch {

  
  /**
   * Never a valid index, so callers can test for it directly.
   */
  public static final int NOT_FOUND = -1;
   
  /**
	 * Search for a double values in an array of dates. The dates are stored
	 * successively in increasing order and this routine uses a binary
	 * search to find the matching date.
	 * 
	 * NOTE: This routine needs to be tested! Not sure if it finds the exact date or not.
	 *
	 * @param dates Array of dates to search in.
	 * @param val double value to search for.
	 * @return Integer location found. <code>WCBinarySearch.NOT_FOUND</code> if nothing found.
	 */
		 
	public static int searchDates( double[] dates, double val) {
			int min = 0;
			// An empty array gives max = -1, so the loop never runs and NOT_FOUND is returned.
			int max = dates.length-1;
		
			while (max >= min) {
				int comp;
				int middle = (min + max)/2;
				// The values are compared directly, so a fractional difference is kept.
				// With val 5.7 and dates[middle] 5.0, comp is positive.
				comp = Double.compare(val, dates[middle]);
				if (comp == 0) 
					return(middle);
				else if (comp < 0) 
					max = middle - 1;
				else 
					min = middle + 1;
			}
			return(NOT_FOUND);
	}
	/**
	 * Search for a integer value in an array. It does
	 * NOT MATCH on greater than, less than logic.
	 * This is a straight matching algorithm.
	 *
	 * @param arr Array to search in.
	 * @param val integer value to find.
	 * @return Integer location found. <code>WCBinarySearch.NOT_FOUND</code> if nothing found.
	 */ 
	public static int search(int[] arr, int val) {
		int min = 0;
		int max = arr.length-1;

		while (max >= min) {
			int comp;
			int middle = (min + max)/2;
			comp = val - arr[middle];
			if (comp == 0) 
				return(middle);
			else if (comp < 0) 
				max = middle - 1;
			else 
				min = middle + 1;
		}
		return(NOT_FOUND);
	}

	/**
	 * Search for a value in an array of WCComparable items, based 
	 * on the <code>WCComparable</code> values.
	 *
	 * @param arr Array to search in.
	 * @param val WCComparable value to find
	 * @return Integer location found. <code>WCBinarySearch.NOT_FOUND</code> if nothing found.
	 */ 
	public static int search(WCComparable[] arr, WCComparable val) {
		// arr must be sorted ascending by isLessThan. With duplicates, any one of the equal
		// positions may be returned.
		int min = 0;
		int max = arr.length-1;

		while (max >= min) {
			int middle = (min + max)/2;
			if (val.isEqualTo(arr[middle], 0)==true) return(middle); 
			if (val.isLessThan(arr[middle], 0)==true) max = middle - 1;
			else min = middle + 1; 
		}
		return(NOT_FOUND);
	}
}
