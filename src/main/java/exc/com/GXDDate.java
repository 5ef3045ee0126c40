package exc.com;

import exc.gx.GTextMsg;

/**
 * Date field (type 3): the day number with the time of day as fraction; 0 is no date.
 */
public class GXDDate extends GField
{
    private double v_;

    public GXDDate(double d) { v_ = d; }

    public int getType() { return 3; }
    public String getText() { return v_ == 0 ? "" : WCDate.format(v_, 0, '\0'); }
    public void setText(String s) { setTextChk(s); }
    public double getNumber() { return v_; }
    public void setNumber(double d) { v_ = d; }
    public boolean isBlank() { return v_ == 0; }
    public GField copy() { return new GXDDate(v_); }
    public void clear() { v_ = 0; }
    void write(WCBufferedStream s) { s.bufferDouble(v_); }
    boolean same(GField f) { return v_ == f.getNumber(); }
    public void load(GField f) { v_ = f.getNumber(); }

    /**
     * Sets the date from text in the language's date order ("" gives no date; without a language,
     * yyyymmdd as getText writes it). Returns null when accepted, otherwise an error text, leaving
     * the value unchanged.
     */
    public String setTextChk(String s)
    {
        s = s == null ? "" : s.trim();
        double d = 0;
        try
        {
            int[] dmy = new int[3];
            if (GUtil.lang != null && GUtil.lang.parseDate(s, dmy)) d = WCDate.getDate(dmy[2], dmy[1], dmy[0]);
            else if (GUtil.lang == null && s.length() == 8)
                d = WCDate.getDate(GUtil.str2int(s.substring(0, 4)), GUtil.str2int(s.substring(4, 6)), GUtil.str2int(s.substring(6)));
        }
        catch (RuntimeException e) { } // more than two separators
        if (d == 0 && s.length() > 0) return GUtil.lang != null ? GTextMsg.getText(GTextMsg.DATE_IS_INCORRECT) : "Invalid date";
        v_ = d;
        return null;
    }
}
