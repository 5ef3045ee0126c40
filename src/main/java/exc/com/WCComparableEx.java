package exc.com;

/**
   Interface for comparable objects that also carry an ordering sequence number.
*/

public  interface WCComparableEx extends WCComparable
{
   /**
      Gets and returns the ordering sequence of this WCComparableEx object.
      @return int The ordering sequence for this WCComparableEx.
      */
   int getSeq();

    /**
      Resets the object's ordering sequence to the specified value.
      @param in_seq The new ordering sequence for this object.
      */
   void setSeq(
      int in_seq);
}
