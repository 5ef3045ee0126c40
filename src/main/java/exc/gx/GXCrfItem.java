/*
 * Builds a sort key for each name from its position in a '~'-separated table, so listed names keep
 * table order and unlisted ones go last.
 */
package exc.gx;

import exc.com.GUtil;

public class GXCrfItem
{
  int[] ordctl = null;
  String[] order = null;

// -------------------------------------------------------------
	public GXCrfItem(String otable, String[] name)
	{
		order = name;
		String[] t = GUtil.getTokens(otable,'~');
		int len = name.length;
		int lent = t.length;
		ordctl = new int[len];
		for (int i=0; i<len; i++) {
			String s2 = name[i];
			int j;
			// For example, otable "A~B" with names {"B","X"} gives ordctl {1,9999}.
			for (j=0;j<lent;j++)
				if (s2.equals(t[j])) {
					ordctl[i] = j;
					break;
				}
			if (j >= lent)				// not found - sort to the end
				ordctl[i] = 9999;
		}
	}

// -------------------------------------------------------------
	public int getOrder(String name)
	{
		int i = GUtil.find(order,name);
		if (i == -1) return(9999);
		return (i);
	}

}
