/*
 * Right-justified numeric entry whose value is held in its GField. While it has focus, the value
 * comes from the base class instead.
 */
package exc.gx;

import exc.com.GField;

public class GNumber    extends GEntry
{
    private boolean positive_ = false;
	
public GNumber()
{
	this(null);
}

public GNumber(GField df)
{
	this(G.ITEM_NUMBER,df);
}

public GNumber(int type,GField df)
{
	// Justification is forced to right here, and setJustify below ignores later requests.
	super(type,df); justify_=G.RIGHT;
	setMaxCXRatio(1.2);
}

public final void setNumber(double val) { getDF().setNumber(val);  if(thePan_!=null) repaint(); }
public final double getNumber()        
{
	 if(this.gotFocus_) return(super.getNumber()); 
	 else return(getDF().getNumber());
}

public final void    setDecimal(int dec) { getDF().setDecimal(dec); }
public final int     getDecimal()        { return(getDF().getDecimal());}
/**
 * Zero counts as blank, so a field holding 0 is treated as empty.
 */
public        boolean isBlank()          { return((this.getNumber()==0.0)); }

public void    setJustify(int just){ /* never changes */ }
public final boolean  isPositive()       { return(positive_); }
/**
 * Only stores the flag; nothing in this class reads it.
 */
public final void    setPositive(boolean p){ positive_ = p; }
}
