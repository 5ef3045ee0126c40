package exc.tea;

//one line of an event
class TccAction
{
    /**
     * The single flags are powers of two. RTG is 64+32+16+4+2 and WFL is 64+32+16, so a bitwise
     * test for BA, RC or RA also matches them.
     */
    public static final int STOP = 1;   //Stop execution after send (mail, etc)
    public static final int RX = 2;     //Refuse change (revert the db etc) and make notation (udf number1 - text1)
    public static final int RU = 4;     //Refuse change, and don't make any notation
    public static final int E = 8;      //Exit Tax Center
    public static final int RA = 16;    //Queue this logic and RUN immediately (AFTER this one)
    public static final int RC = 32;    //Queue this logic and run on close event (Exit)
    public static final int BA = 64;    //Break out of logic - this and future events
    public static final int RTG = 118;  //Refuse change, don't undo, and return to GApp
    public static final int WFL = 112;  //Don't execute after write with this return (wfl an extra return)
    protected int type;
    protected String cond = null;
    private String extra = null;
    protected String wtext = null;

    public TccAction(int t, String c, String e, String w)
    {
        type = t;
        cond = c;
        wtext = w;
        extra = e;
    }

    /**
     * Matches type exactly, so only a plain RA, RC or BA gives a command, followed by the extra
     * text if present. Any other type, including combined values, gives an empty string.
     */
    public String getCommand()
    {
        String e = "";
        if (extra != null)
        {
            e = extra;
        }
        String s;
        switch (type)
        {
            case RA:
            {
                s = "RA" + e;
                break;
            }
            case RC:
            {
                s = "RC" + e;
                break;
            }
            case BA:
            {
                s = "BA" + e;
                break;
            }
            default:
            {
                s = "";
                break;
            }
        }
        return s;
    }
}
