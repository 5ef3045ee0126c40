package exc.gx;

/**
 * Conditions under which a variable definition holds: a date range, a form list and user filter
 * values (null entries match anything). The same class holds the current conditions (one date,
 * the current form) that definitions are tested against with applies. A definition restricted by
 * form or user filter is exact; a rule without a filter is skipped under an exact one.
 */
public class GVarFilter
{
	double		sdate_;
	double		edate_;
	String		form_;
	String[]	ufilter_;
	boolean		exact_;

public GVarFilter(double sdate, double edate, String form, String[] ufilter)
{
	sdate_ = sdate;
	edate_ = edate;
	form_ = form;
	ufilter_ = ufilter;
	exact_ = form != null;
	for (int i = 0; ufilter != null && i < ufilter.length; i++)
		exact_ |= ufilter[i] != null;
}

/**
 * Whether this definition filter holds under the current conditions f: f's date (unless zero)
 * within the range, f's form in the form list (a form list needs a current form) and equal user
 * filter values.
 */
public boolean applies(GVarFilter f)
{
	if (f.sdate_ > 0 && (f.sdate_ < sdate_ || f.sdate_ > edate_))
		return false;
	if (form_ != null && (f.form_ == null
		|| ("," + form_.replace('/', ',') + ",").indexOf("," + f.form_ + ",") == -1))
		return false;
	if (ufilter_ != null && f.ufilter_ != null)
		for (int i = 0; i < ufilter_.length && i < f.ufilter_.length; i++)
			if (ufilter_[i] != null && f.ufilter_[i] != null && !ufilter_[i].equals(f.ufilter_[i]))
				return false;
	return true;
}

public GVarFilter copy()
{
	GVarFilter f = new GVarFilter(sdate_, edate_, form_, ufilter_);
	f.exact_ = exact_;
	return f;
}

public boolean isExact()	{ return exact_; }

/** Sets the date tested, as a one-day range. */
public void setDate(double d)
{
	sdate_ = edate_ = d;
}
}
