/*
 * Shared constants: main's action codes, the class name the translator reads fields from, the
 * registry file extension, and the XML tag and entry type names. Being protected, they are visible
 * within package exc.xml.
 */
package exc.xml;

public class X {
    protected static final boolean DEBUG = false;

    /**
     * Action codes compared in main, where -1 means no action has been chosen yet.
     */
    protected static final int LAUNCHUI = 1;
    protected static final int REG2XML = 2;
    protected static final int XML2REG = 3;

    protected static final String CLASS_R = "exs.cfg.R";

    //file extensions
    protected static final String EXT_REG = ".reg";

    //file names
    protected static final String FILE_EERS = "eers";

    //tag names
    protected static final String TAG_EERS_REG = "eers-reg";

    //element types
    protected static final String TYPE_ENTRY = "entry";
}
