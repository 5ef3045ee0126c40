package exc.tea;

/* ******************************************************* */
/** An exception representation of an exception.
  * A single exception for the user may be one or more
  * exceptions for Tea.
  */
/* ******************************************************* */ 

public class TccExceptS extends TccExcBase {

/* ******************************************************* */
/** 
  */
/* ******************************************************* */

  public TccExceptS (){
    // Type code 'S' marks this exception kind.
    type_ = 'S';
  }

}

/* ******************************************** End Of File ***** */
