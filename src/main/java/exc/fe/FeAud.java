package exc.fe;

import exc.gx.G;

/**
 * FeAud - audit search (FeList 801 for post-auditors, role 64): as FeArq, but the report found
 * opens for post-audit.
 */
public class FeAud extends FeArq
{
    public FeAud()
    {
        title_ = G.gs_q("AUQ", "Search for a report to audit");
        status_ = "AUDS";
        who_ = 64;
        access_ = 1;
    }
}
