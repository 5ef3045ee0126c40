package exc.gx;

/**
** GXCurrency
**     	Object comprised of an ISO currency and a value
*/
public class GXCurrency
{
	/**
	 * No accessors are declared, so these fields are read directly.
	 */
	protected String cur;
	protected double amt;

	/** GXCurrency
	**     	Constructor
	**
	**	cur		ISO currency type
	**	amt		value
	*/
	public GXCurrency(String cur,double amt)
	{
		this.cur = cur;
		this.amt = amt;
	}
}
