/*
 * Holds "name~value" strings and fills the table lazily: the first getObject splits each at its
 * first '~', skips entries that have no '~' and then drops the array.
 */
package exc.com;

import java.util.Hashtable;

public class GXLangText extends Hashtable
{
	String[] data = null;
	boolean init = false;

	public GXLangText(String[] sa)
	{
		super(sa.length,1);
		data = sa;
		init = false;
	}

	public Object getObject(String name)
	{
		if(!init)
		{
			getContents();
			init = true;
		}

		return get(name);
	}

	private void getContents()
	{
		int count = data.length;

		for (int i = 0; i < count; i++)
		{
			String s = data[i];
			int k = s.indexOf('~');

			if (k != -1)
			{
				String name = s.substring(0,k);
				String value = s.substring(k+1);
				put(name, value);
			}
		}

		data = null;
	}
}
