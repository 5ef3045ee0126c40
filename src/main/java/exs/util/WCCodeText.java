/*
 * Pairs a code with text that may be absent.
 */
package exs.util;

public class WCCodeText
{
    private String code_;
    private String text_;

    public WCCodeText(String code, String text)
    {
        code_ = code;
        text_ = text;
    }

    public WCCodeText(String code)
    {
        code_ = code;
        text_ = null;
    }

    public String getCode()
    {
        return(code_);
    }

    public String getText()
    {
        return((text_ != null ? text_ : ""));
    }

    /**
     * Distinguishes absent text from empty text, since getText returns an empty string for both.
     */
    public boolean isTextNull()
    {
        return(text_ == null);
    }
}
