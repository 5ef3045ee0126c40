/*
 * A desktop panel that converts registry-style .reg files to .xml and back through ERSConverter,
 * with a file picker, a recently-used list and a status line. Widgets are bound to slots of one
 * GRow buffer, and the code reads and writes field values only through that buffer. Buttons and
 * the input combo raise numeric message codes that onChange dispatches; the Convert code validates
 * and then posts a second code that runs doConversion. Status text posted anywhere through
 * XMLStatusWriter comes back through printStatusMessage, which appends it to convert.log and shows
 * it at the bottom of the panel.
 */
package exc.xml;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.WCBufferedStream;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GCombo;
import exc.gx.GEntry;
import exc.gx.GMessage;
import exc.gx.GPanel;
import exc.gx.GXFrame;

import exs.xml.WCXMLException;
import exs.xml.XMLStatusListener;
import exs.xml.XMLStatusWriter;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

/**
 * The front panel for the eRS/XML converter program.
 *
 * @see exc.gx.GPanel
 * @see exc.gx.GXFrame
 */
public class XMLPanel extends GPanel implements XMLStatusListener
{
    private static final Color colorBack =
                                    new Color(200, 216, 248);
    private static final Color colorWarn = Color.red.darker();
    private static final Color colorTitle = Color.black;
    private static final Color colorField = Color.black;
    private static final Color colorLabel = Color.black;

    private static final Font fontWarn = G.getFont("Helvetica", Font.BOLD, 12);
    private static final Font fontTitle = G.getFont("Helvetica", Font.BOLD, 12);
    private static final Font fontLabel = G.getFont("Helvetica", Font.PLAIN, 12);
    private static final Font fontField = G.getFont("Helvetica", Font.PLAIN, 12);

    private GMessage apop_   = null;
    /**
     * Does the actual file conversions requested by doConversion.
     */
    private ERSConverter conv_   = null;
    /**
     * Autoflush is on, so each println from printStatusMessage reaches convert.log at once; the
     * FileWriter is opened without append, so each run starts a fresh log.
     */
    private PrintWriter out_     = null;

    private GCombo fRel      = null;
    private GCombo fInput    = null;
    private GEntry fOutput   = null;
    private GEntry fStatus   = new GEntry();
    private GCombo fMode     = null;

    private GButton bSelect  = null;
    private GButton bLaunch  = null;
    private GButton bGo      = null;
    private GButton bGoBack  = null;

    /**
     * Slot indexes into grBuffer_: each widget is created with defineText(slot), and the rest of
     * the class reads and writes its value by getText/setText on the same index.
     */
    private static final int INPUT   = 0;
    private static final int OUTPUT  = 1;
    private static final int RELEASE = 2;
    private static final int MODE    = 3;

    /**
     * Recently used file names, loaded in the constructor and saved in onClose; they fill both the
     * input dropdown and the Reopen menu.
     */
    private MRUList mru_     = null;
    private Menu menuMRU_    = null;

    /**
     * These texts are both what the combos show and what doConversion compares by equals, so
     * changing one changes which choice is recognised.
     */
    private static final String PREGLOBAL = "Pre-Global";
    private static final String GLOBAL = "Global";
    private static final String APPEND = "Append";
    private static final String REPLACE = "Replace";

    private GRow grBuffer_;

    /**
     * An IOException from opening the log, or a WCXMLException from building the converter or MRU
     * list, propagates and no panel is returned.
     */
    public XMLPanel() throws WCXMLException, IOException
    {
        super(false);
        setSize(450, 190);
        XMLStatusWriter.addListener(this);

        apop_ = new GMessage("One moment please...",
                             GMessage.PROGRESS);
        out_= new PrintWriter(new FileWriter("convert.log"), true);
        conv_ = new ERSConverter();
        mru_ = new MRUList();
        mru_.load();
    }

    public void onStart()
    {
        int col1 = 100;
        int[] line = new int[20];
        int filenameLength = 250;
        int yOffset = 20;
        int yDelta = 22;
        int cum = yOffset;
        int i, j=0;

        // Precomputes row positions as 20 + 22*i, so line[0]=20, line[1]=42, line[3]=86; j moves
        // down one row per widget row.
        for ( i = 0; i < line.length; i++ )
        {
            line[i] = cum;
            cum += yDelta;
        }

        setTitle("ERSConverter");
        grBuffer_ = new GRow();
        // Input and output start empty, which the blank check for code 100 and the equals("") test
        // in doConversion depend on.
        grBuffer_.setText(INPUT, "");
        grBuffer_.setText(OUTPUT, "");
        setBackground(G.COLOR_PANEL_BACKGROUND);

        //----------- status field -----------

        fStatus.setProtect(true);
        fStatus.setFont(fontLabel);
        fStatus.setForeground(colorLabel);
        // The status line spans the panel width less 10 pixels, 25 pixels above the bottom.
        add(left() + 5, bottom() - 25, right() - 10, 0, fStatus);
        // Comes back through printStatusMessage because the constructor registered this panel as a
        // listener, so it is logged and shown in the field just added.
        XMLStatusWriter.postStatusMessage("Initializing...");

        //----------- release combo box -----------

        fRel = new GCombo(grBuffer_.defineText(RELEASE));
        fRel.setLabel("Release:");
        fRel.setFont(fontField);
        fRel.setForeground(colorField);
        add(col1, line[j++], 100, 18, fRel);
        fRel.add(PREGLOBAL);
        fRel.add(GLOBAL);
        // Global is the default; doConversion turns this choice into the G1 stream flag.
        grBuffer_.setText(RELEASE, GLOBAL);

        //----------- input filename -----------

        fInput = new GCombo(grBuffer_.defineText(INPUT));
        fInput.setLabelc("Input filename");
        fInput.setFont(fontField);
        fInput.setForeground(colorField);
        fInput.setEntry(false);
        resetInputList();
        // 120 is the code onChange handles to fill in the output name when an input is chosen.
        fInput.setMessage(120);
        add(col1, line[j], filenameLength, 18, fInput);

        bSelect = new GButton("...");
        bSelect.setMessage(200);
        // j is advanced here, not on the combo, so the "..." button shares the input row, 2 pixels
        // to its right.
        add(fInput.right() + 2, line[j++], 18, 18, bSelect);

        //----------- output filename -----------

        fOutput = new GEntry(grBuffer_.defineText(OUTPUT));
        fOutput.setLabelc("Output filename");
        fOutput.setFont(fontField);
        fOutput.setForeground(colorField);
        add(col1, line[j], filenameLength, 18, fOutput);

        bLaunch = new GButton("Launch");
        bLaunch.setMessage(300);
        // Stays disabled until a .reg to .xml conversion returns without error in doConversion.
        bLaunch.setEnabled(false);
        add(fOutput.right()+6, line[j++], 63, 18, bLaunch);

        fMode = new GCombo(grBuffer_.defineText(MODE));
        fMode.setLabel("Mode:");
        fMode.setFont(fontField);
        fMode.setForeground(colorField);
        fMode.setEntry(false);
        fMode.setSearch(true);
        // Protected at start; setInputFile unprotects it only for .xml inputs, the one direction
        // that passes the Append flag to the converter.
        fMode.setProtect(true);
        fMode.add(APPEND);
        fMode.add(REPLACE);
        add(col1, line[j++], 100, 18, fMode);
        grBuffer_.setText(MODE, REPLACE);

        //----------- buttons -----------

        j++;
        bGoBack = new GButton("Convert Back");
        bGoBack.setMessage(110);
        bGoBack.setEnabled(false);
        add(right() - 75 -6, line[j], 75, 22, bGoBack);

        bGo = new GButton("Convert");
        bGo.setMessage(100);
        // Placed 6 pixels left of Convert Back, so bGoBack must be added first for its left() to
        // be known.
        add(bGoBack.left() - 75 - 6, line[j], 75, 22, bGo);
    }

    public boolean onOpen()
    {
        XMLStatusWriter.postStatusMessage("Ready.");
        return true;
    }

    /**
     * Every code, known or not, returns true.
     */
    public boolean onChange(int msg,
                            Object arg1,
                            Object arg2,
                            Object arg3)
    {
        String inFile, outFile;

        switch ( msg )
        {
        default:
            break;

        case 100:
            // Both buttons are turned off before validation, so they stay off if the input is
            // blank or the conversion fails.
            bLaunch.setEnabled(false);
            bGoBack.setEnabled(false);
            if ( GUtil.isBlank(grBuffer_.getText(INPUT)) )
            {
                errorBox("Must specify input file.");
            }
            else
                postMessage(101);
            break;

        case 101:
            inFile = grBuffer_.getText(INPUT);
            outFile = grBuffer_.getText(OUTPUT);
            doConversion(inFile, outFile);
            break;

        case 110:
            inFile = grBuffer_.getText(INPUT);
            outFile = grBuffer_.getText(OUTPUT);
            // Swaps the names so the last output is converted back into the input. Example: after
            // a.reg to a.xml, this calls doConversion("a.xml", "a.reg"), which strips both to "a",
            // sets the output to "a.reg" and runs doXMLToReg("a", "a", ...).
            doConversion(outFile, inFile);
            break;

        case 120:
            if ( !grBuffer_.isBlank(INPUT) )
            {
                setInputFile(grBuffer_.getText(INPUT));
            }
            break;

        case 200:
        {
            // The working directory is used to shorten picked files inside it to bare names.
            String userPath = System.getProperty("user.dir");
            String tmpPath = null;
            String tmpFile = null;
            boolean ok = false;
            Frame f = G.getFrame(getPanel());
            FileDialog fd = new FileDialog(f);
            fd.setMode(FileDialog.LOAD);
            fd.setTitle("Select File");

            // The dialog reopens until the user cancels (getFile is null) or picks a .reg or .xml
            // file.
            while ( !ok )
            {
                fd.setVisible(true);
                tmpPath = fd.getDirectory();
                tmpFile = fd.getFile();

                ok = (tmpFile==null) ||
                     tmpFile.endsWith(".reg") ||
                     tmpFile.endsWith(".xml");

                if ( !ok )
                {
                    errorBox("You can only select files with " +
                             "extensions '.reg' or '.xml'");
                }
            }

            if ( tmpFile != null )
            {
                // Both paths get a trailing separator so they compare alike and the join below is
                // a valid path. Example: with user.dir "/work", "/work/" plus "a.reg" gives
                // "a.reg", while "/other/" gives "/other/a.reg".
                if ( !tmpPath.endsWith(File.separator) )
                {
                    tmpPath += File.separator;
                }
                if ( !userPath.endsWith(File.separator) )
                {
                    userPath += File.separator;
                }

                inFile = userPath.equals(tmpPath)
                         ? tmpFile
                         : (tmpPath + tmpFile);
                setInputFile(inFile);
                mru_.add(inFile);
                mru_.rebuildMenu(menuMRU_);
                resetInputList();
            }
            break;
        }

        case 300:
            outFile = grBuffer_.getText(OUTPUT);
            try
            {
                // The Windows start command opens the file with its associated program; the empty
                // quoted argument fills start's window-title slot so the file name is not taken as
                // the title. Notepad is tried only if cmd cannot be run.
                Runtime.getRuntime().exec(
                        new String[] { "cmd", "/c", "start", "\"\"", outFile });
            }
            catch ( IOException e1 )
            {
                try
                {
                    Runtime.getRuntime().exec("notepad " + outFile);
                }
                catch ( IOException e2 )
                {
                    // The "Error" prefix makes printStatusMessage show this in red.
                    XMLStatusWriter.postStatusMessage(
                           "Error: Unable to launch notepad to " +
                           "view " + outFile);
                }
            }
            break;
        }

        return true;
    }

    /**
     * Also called with null from the Exit menu item; the listener is removed before the MRU list
     * is saved and the toolkit shut down.
     */
    public boolean onClose(Object arg)
    {
        XMLStatusWriter.removeListener(this);
        mru_.save();
        G.shutdown();
        return true;
    }

    public MenuBar getMenuBar(GXFrame frame)
    {
        frame.setIconImage(G.getImage("minical7.gif"));
        MenuBar menubar = new MenuBar();
        Menu menuFile = new Menu("File", true);
        menuFile.addActionListener(frame);

        // Kept in a field so later rebuildMenu calls from the file picker and doConversion refresh
        // this same submenu.
        menuMRU_ = new Menu("Reopen", true);
        menuMRU_.addActionListener(frame);
        mru_.rebuildMenu(menuMRU_);
        menuFile.add(menuMRU_);
        menuFile.addSeparator();
        menuFile.add("Exit");

        Menu menuView = new Menu("View", true);
        menuView.addActionListener(frame);
        menuView.add("Log");
        menubar.add(menuFile);
        menubar.add(menuView);
        return menubar;
    }

    public void handleAction(ActionEvent e)
    {
        String label = e.getActionCommand();
        String label3 = label.substring(0, 3);

        if ( label.equals("Exit") )
        {
            onClose(null);
        }
        else if ( label.equals("Log") )
        {
            try
            {
                // The fixed editor path is tried first, with Notepad as the fallback if it cannot
                // be started.
                Runtime.getRuntime().exec(
                        "\"C:\\Program Files\\Textpad 4\\textpad.exe\" " +
                        "convert.log");
            }
            catch ( IOException e1 )
            {
                try
                {
                    Runtime.getRuntime().exec("notepad convert.log");
                }
                catch ( IOException e2 ) {
                    XMLStatusWriter.postStatusMessage(
                           "Error: Unable to launch notepad to view convert.log");
                }
            }
        }
        else
        {
            // Any other command is taken as a file name from the Reopen menu.
            setInputFile(label);
        }
    }

    /**
     * Every message goes to the log; only those starting with "Error" are shown dark red, the same
     * colour as colorWarn.
     */
    public void printStatusMessage(String s) throws IOException
    {
        out_.println(s);
        if ( s.startsWith("Error") )
            fStatus.setForeground(Color.red.darker());
        else
            fStatus.setForeground(Color.black);
        fStatus.setText(s);
    }

    /**
     * The direction is chosen by the input extension, and the converter receives base names
     * without extensions. Example: "data.reg" with an empty output gives base names "data" and
     * "data", sets the output field to "data.xml" and calls doRegToXML. An input with neither
     * extension converts nothing, though the MRU list is still updated.
     */
    private void doConversion(String inFile, String outFile)
    {
        // Append only affects the .xml to .reg direction, where it is passed as doUpdate.
        boolean doUpdate = grBuffer_.getText(MODE).equals(APPEND);

        // The output name is recorded as entered, before any extension is stripped and before the
        // conversion runs.
        mru_.add(outFile);
        mru_.rebuildMenu(menuMRU_);
        resetInputList();

        try
        {
            // Select the Global or Pre-Global stream format.
            WCBufferedStream.setUseG1Stream(
                    grBuffer_.getText(RELEASE).equals(GLOBAL));

            if ( inFile.endsWith(".reg") )
            {
                inFile = inFile.substring(0, inFile.length() - 4);    // rid of .reg
                if ( outFile.endsWith(".xml") )
                {
                    outFile = outFile.substring(0, outFile.length() - 4);
                }
                else if ( outFile.equals("") )
                {
                    outFile = inFile;
                }
                grBuffer_.setText(OUTPUT, outFile+".xml");
                conv_.doRegToXML(inFile, outFile);
                // Reached only if doRegToXML returned without throwing, so Launch and Convert Back
                // open only after a successful .reg conversion.
                bLaunch.setEnabled(true);
                bGoBack.setEnabled(true);
            }
            else if ( inFile.endsWith(".xml") )
            {
                inFile = inFile.substring(0, inFile.length() - 4);    // rid of .xml
                if ( outFile.endsWith(".reg") )
                {
                    outFile = outFile.substring(0, outFile.length()-4);
                }
                else if ( outFile.equals("") )
                {
                    outFile = inFile;
                }
                grBuffer_.setText(OUTPUT, outFile+".reg");
                conv_.doXMLToReg(inFile, outFile, doUpdate);
            }
        }
        catch ( WCXMLException xmle )
        {
            // The "Error: " prefix shows the message in red on the status line; the stack trace
            // goes to standard error.
            XMLStatusWriter.postStatusMessage("Error: " + xmle.getMessage());
            System.err.println("Stack trace:");
            xmle.printStackTrace();
        }
    }

    /**
     * Rebuilds the input dropdown from the MRU list in its iteration order.
     */
    private void resetInputList()
    {
        fInput.removeAll();
        for ( Iterator i = mru_.iterator(); i.hasNext(); )
        {
            fInput.add((String)i.next());
        }
    }

    /**
     * Builds the output name by replacing the last four characters: "a.reg" gives "a.xml", "b.xml"
     * gives "b.reg", and any other name loses four characters and gains ".reg"; a name shorter
     * than four characters throws StringIndexOutOfBoundsException. Mode returns to Replace and the
     * result buttons are disabled until the next conversion.
     */
    private void setInputFile(String inFile)
    {
        grBuffer_.setText(INPUT, inFile);
        String outFile = inFile.substring(0, inFile.length()-4);
        outFile += inFile.endsWith(".reg") ? ".xml" : ".reg";
        grBuffer_.setText(OUTPUT, outFile);
        bLaunch.setEnabled(false);
        bGoBack.setEnabled(false);
        grBuffer_.setText(MODE, REPLACE);
        fMode.setProtect(inFile.endsWith(".reg"));
    }
}
