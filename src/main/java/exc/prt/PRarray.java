/*
 * Stores a fixed-length array of doubles that the table uses for column widths, row depths and
 * their running totals, with block repetition, padded copying-in and prefix sums.
 */
package exc.prt;

//////////////////////////////////////////////////////////////////////////
// Class to manage value array elements.
//
class PRarray {

  ////////////////////////////
  // Class definitions

  double [] arr;

  //////////////////////////////////////////////////////////////////////////
  // Create new array with default values
  //
    public PRarray(int cols, double value) {

      arr = new double[cols];
      for ( int n = 0; n < cols; n++ )
          arr[n] = value;

    }

  //////////////////////////////////////////////////////////////////////////
  // Create new array
  //
    public PRarray(int cols) {

      arr = new double[cols];

    }

  //////////////////////////////////////////////////////////////////////////
  // Repeat values
  //
  public void repeat (int cur_row, int n, int lines ) {

    int to_row = cur_row + lines - 1 + (lines * n);
    int from_row = cur_row + lines - 1;

    if ( to_row < arr.length )
      System.arraycopy(arr, from_row, arr, to_row, arr.length - to_row);

    from_row = cur_row - 1;

    // Fills the gap with copies of the block, clipped at the array end; in the example, index 1 is
    // copied to indexes 2 and 3.
    for ( int i = 0; i < n; i++ )
      for ( int j = 0; j < lines && from_row + (lines * (i+1)) + j < arr.length; j++ )
        arr[from_row + (lines * (i+1))+ j] = arr[from_row + j];

  }

  //////////////////////////////////////////////////////////////////////////
  // Set array values
  //
  public void setValues ( double [] values ) {

    int i;

    for ( i = 0; i < arr.length && i < values.length; i++ )
      arr[i] = values[i];

    // Pads unsupplied slots with the last given value, so {5} into length 3 gives {5,5,5}; an
    // empty input reads index -1 and throws.
    for ( ; i < arr.length; i++ )
      arr[i] = arr[i-1];

  }

  //////////////////////////////////////////////////////////////////////////
  // Get array values
  //
  public double [] getValues ( ) {

    // Returns the live array, so changes made by the caller alter this object.
    return arr;

  }

  //////////////////////////////////////////////////////////////////////////
  // Create new array with accumulated values
  //
  public void accumValues ( double [] values ) {

    arr[0] = 0;

    // Needs arr one longer than values; {10,10} gives {0,10,20}, with the last slot holding the
    // total.
    for ( int n = 1; n <= values.length; n++ )
      arr[n] = arr[n - 1] + values[n - 1];

  }

  //////////////////////////////////////////////////////////////////////////
  // Return value at position i
  //
  public double valueAt ( int i ) {

    return arr[i];

  }

}
