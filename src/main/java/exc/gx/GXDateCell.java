package exc.gx;

import exc.com.WCDate;

/****************************************************************************
	GXDateCell
	
	A date with select and enable states.
*****************************************************************************/
public class GXDateCell extends WCDate
{

	/**
	 * Plain public flags; the getters add no checks.
	 */
	public boolean select_ = false;
	public boolean enable_ = true;

//	%desc="Default constructor to create a blank date cell."
	public GXDateCell()
	{
		super();
		select_ = false;
		enable_ = true;		
	}
//
//	%method{boolean getSelect()}
//	%desc="Accessor method for the select_ boolean."
//	%return=False if the cell is NOT selected, TRUE if it is!
	public boolean getSelect(){return select_;}
//

	public boolean getEnable(){return enable_;}

	/**
	 * select_ and enable_ keep their initializers here, false and true.
	 */
	public GXDateCell(double d) { super(d); }
	public GXDateCell(int y,int m,int d)
	{
		// enable_ is not set here and keeps its initializer, true.
		super(y,m,d);
		select_ = false;
	}
}
