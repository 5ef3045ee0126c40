package exs.util;

/**
 It is used by object related to WCList Objects.
 <P>
 When you throw an exception it must be wrapped in a <code>try</code>...<code>catch</code> bracket.
 */

public class WCOffListException extends Exception {
 /**
 Throw this exception as an internal method in case there is a problem with an object.
	*
	@param  msg  App specific message string.
 */

	public WCOffListException(String msg){
		// WCLinkedList throws this when the cursor is off the list or the list is empty. It is
		// checked, so callers must catch or declare it.
		super(msg);
	}
 /**
 Throw this exception as an internal method in case there is a problem with an object.
 No parameters required.
	*/

	public WCOffListException(){
		super();
	}
}
