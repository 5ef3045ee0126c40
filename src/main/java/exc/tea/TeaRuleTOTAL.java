package exc.tea;

import exc.com.GRow;
import exc.gx.G;

/**
 * Rule TOTAL (a RULE variable naming TOTAL): raises a report exception when the total of the
 * expenses (text 3) is over the limit in parameter 0 (D:RULE.key:5); substitutions are the total
 * and the limit. The rule's actions (e.g. RA/who) route the report.
 */
public class TeaRuleTOTAL extends TccRule
{
	public void run(GRow grExps, GRow grExp, GRow grPar)
	{
		if (grExps == null)
			return;
		double total = 0, limit = getCurrency(0);
		for (int i = grExps.count() - 1; i >= 0; --i)
			total += grExps.getRow(i).getNumber(3);
		if (total > limit)
			setGenException(new String[] { G.format(total), G.format(limit) });
	}
}
