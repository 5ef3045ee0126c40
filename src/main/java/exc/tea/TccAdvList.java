package exc.tea;

import exc.com.GRow;

/**
 * TccAdvList - the advance list opened from a report (default advList of ADVMON): the advance
 * monitor list of TccAdvListFE, as its own child with the default date column.
 */
public class TccAdvList extends TccAdvListFE implements TccAdvListInt
{
    public TccAdvList()
    {
        setChild(this);
    }

    /** The list already shows the selected node's details; nothing more to load. */
    public void loadInfo(GRow node)
    {
    }

    /** Also answers the list's own getAdvDate: the default date column 2. */
    public int getAdvDate()
    {
        return 2;
    }
}
