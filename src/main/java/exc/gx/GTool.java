/*
 * Base toolbar entry that records only its type, separator or button.
 */
package exc.gx;

public class GTool
	{
	protected static final int SEPARATOR = 0;
	protected static final int BUTTON = 1;
	private int type_;

	public GTool(int type)
		{
		type_ = type;
		}

	public int getType()
		{
		return (type_);
		}
	}
