package exc.tea;

import exc.com.GRow;
import exc.gx.G;

/**
 * Rule AMOUNT (a RULE variable naming AMOUNT): raises an expense exception when an expense or
 * item amount (text 3) is over the limit in parameter 0 (D:RULE.key:5). The label and text may
 * use the limit as the fourth substitution; the rule's actions (e.g. RA/who) route the report.
 */
public class TeaRuleAMOUNT extends TccRule
{
	public void run(GRow grExps, GRow grExp, GRow grPar)
	{
		double limit = getCurrency(0);
		if (grExp != null && grExp.getNumber(3) > limit)
			setExpException(new String[] { G.format(limit) });
	}
}
