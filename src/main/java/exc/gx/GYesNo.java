package exc.gx;

import exc.com.GField;
import exc.com.GUtil;

/**
 * A combo offering the localized Yes and No. The bound field and getText hold the data codes
 * "Y" and "N"; only the display shows the localized words.
 */
public class GYesNo extends GCombo
{
public GYesNo()	{ this(null); }

public GYesNo(GField field)
{
	super(field);
	setEntry(false);
	add(translateOut(GUtil.YES), GUtil.YES);
	add(translateOut(GUtil.NO), GUtil.NO);
}

/** The display text of a data code; other text is returned as it is. */
public static String translateOut(String s)
{
	if (GUtil.YES.equals(s))
		return GUtil.YESNLS != null ? GUtil.YESNLS : s;
	if (GUtil.NO.equals(s))
		return GUtil.NONLS != null ? GUtil.NONLS : s;
	return s;
}

/** The data code of a display text; other text is returned as it is. */
private static String translateIn(String s)
{
	if (s != null && GUtil.YESNLS != null && s.trim().equalsIgnoreCase(GUtil.YESNLS))
		return GUtil.YES;
	if (s != null && GUtil.NONLS != null && s.trim().equalsIgnoreCase(GUtil.NONLS))
		return GUtil.NO;
	return s;
}

public void setText(String s)	{ super.setText(translateIn(s)); }

/** Edits from the shared input arrive as display text. */
protected String setTextChk(String s)	{ return super.setTextChk(translateIn(s)); }

public String getTextFull()	{ return translateOut(super.getTextFull()); }
}
