/*
 * Converts between a registry file and an XML document in either direction, or opens a UI panel,
 * depending on command-line arguments. main parses the options and checks that the position
 * configuration XML exists. It then picks the direction from the input file's extension, strips
 * the extensions, and calls doXMLToReg or doRegToXML on an instance registered with
 * XMLStatusWriter, so progress messages reach standard output. Both conversion methods split paths
 * the same way, name the position translator class on WCXMLUtil, and rethrow buffer and I/O
 * failures as WCXMLException.
 */
package exc.xml;

import exc.com.GField;
import exc.com.GRow;
import exc.com.GXDArray;
import exc.com.GXDDate;
import exc.com.GXDNumber;
import exc.com.GXDText;
import exc.com.WCBufferException;
import exc.com.WCBufferedStream;
import exc.gx.G;
import exc.gx.GXFrame;

import exs.cfg.WCRegistry;
import exs.xml.WCXML;
import exs.xml.WCXMLException;
import exs.xml.WCXMLUtil;
import exs.xml.XMLStatusListener;
import exs.xml.XMLStatusWriter;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

public class ERSConverter implements XMLStatusListener {

    /**
     * Reads inFile plus ".xml" and writes outFile plus X.EXT_REG; both names arrive without
     * extensions. When doUpdate is true, the existing output registry is loaded first, so entries
     * are applied on top of it; otherwise reg starts empty. main always passes false.
     */
    public void doXMLToReg(String inFile, String outFile, boolean doUpdate)
        throws WCXMLException {
        String inFileName = inFile, inPath = ".";
        String outFileName = outFile, outPath = ".";

        //get actual filenames
        int pos;
        // The test is "> 0", so a separator at index 0 is not split off: "/x" keeps name "/x" with
        // path ".", while "data/in" gives name "in" and path "data".
        if((pos = inFile.lastIndexOf(File.separator)) > 0) {
            inFileName = inFile.substring(pos + 1);
            inPath = inFile.substring(0, pos);
        }
        if((pos = outFile.lastIndexOf(File.separator)) > 0) {
            outFileName = outFile.substring(pos + 1);
            outPath = outFile.substring(0, pos);
        }

        try {
            if (WCBufferedStream.getUseG1Stream()) {
                XMLStatusWriter.postStatusMessage("Using Global Release WCBufferedStream...");
            }
            else {
                XMLStatusWriter.postStatusMessage("Using Pre-Global Release WCBufferedStream...");
            }

            WCRegistry reg = new WCRegistry();
            // Names the translator class WCXMLUtil should use; it is set here before the XML
            // document is loaded and its entries are applied.
            WCXMLUtil.setTranslator("exc.xml.RegPositionTranslator");
            if(doUpdate) {
                XMLStatusWriter.postStatusMessage("Loading "+outPath+
                File.separator+outFileName+X.EXT_REG+" for update...");
                reg.load(outFileName, outPath);
            }
            XMLStatusWriter.postStatusMessage("Loading "+inPath+
                File.separator+inFileName+".xml"+" for conversion...");
            WCXMLEERSDocument xml = new WCXMLEERSDocument(inFileName, inPath);
            WCXMLEntry[] xmlEntries = xml.getEntries();
            // Each entry writes itself into reg; a SERVICES entry is a WCXMLServicesEntry, whose
            // update mode merges sub-rows instead of storing the whole row.
            for(int i = 0; i < xmlEntries.length; i++) {
                xmlEntries[i].updateReg(reg, doUpdate);
            }
            XMLStatusWriter.postStatusMessage("Saving "+outPath+File.separator+
                outFileName+X.EXT_REG+"...");
            reg.write(outFileName, outPath);

            XMLStatusWriter.postStatusMessage("Done.");
        }
        catch(WCBufferException wcbe) {
            throw new WCXMLException(wcbe);
        }
        catch(IOException ioe) {
            throw new WCXMLException(ioe);
        }
    }

    /**
     * Loads the registry, pairs each key with its row, and turns every row whose rowtype has the 2
     * bit set into an XML entry before writing the document. Unlike doXMLToReg, this also wraps
     * RuntimeException, such as a failed cast on a key or row.
     */
    public void doRegToXML(String inFile, String outFile)
        throws WCXMLException {
        String inFileName = inFile, inPath = ".";
        String outFileName = outFile, outPath = ".";

        //get actual filenames
        int pos;
        if((pos = inFile.lastIndexOf(File.separator)) > 0) {
            inFileName = inFile.substring(pos + 1);
            inPath = inFile.substring(0, pos);
        }
        if((pos = outFile.lastIndexOf(File.separator)) > 0) {
            outFileName = outFile.substring(pos + 1);
            outPath = outFile.substring(0, pos);
        }

        try {
            if(WCBufferedStream.getUseG1Stream()) {
                XMLStatusWriter.postStatusMessage("Using Global Release WCBufferedStream...");
            }
            else {
                XMLStatusWriter.postStatusMessage("Using Pre-Global Release WCBufferedStream...");
            }

            XMLStatusWriter.postStatusMessage("Loading "+inPath+
                File.separator+inFileName+X.EXT_REG+" for conversion...");
            WCRegistry reg = new WCRegistry();
            reg.load(inFileName, inPath);
            // The two enumerations are advanced in step, one key per row, so the name given to
            // each row depends on both visiting the entries in the same order.
            Enumeration regKeys = reg.getKeys();
            Enumeration regEntries = reg.getElements();
            WCXMLEERSDocument xml = new WCXMLEERSDocument();
            WCXMLUtil.setTranslator("exc.xml.RegPositionTranslator");

            // An empty registry ends here, and no XML file is written.
            if(!regEntries.hasMoreElements()) {
                XMLStatusWriter.postStatusMessage("Nothing to do!");
            }
            else {
                XMLStatusWriter.postStatusMessage("Creating XML document...");
                String name;
                GRow dr;
                while(regEntries.hasMoreElements()) {
                    name = (String)regKeys.nextElement();
                    dr = (GRow)regEntries.nextElement();
                    // Bit test on rowtype: values 2, 3 or 6 pass, while 0, 1 or 4 are skipped.
                    if((dr.rowtype&2) > 0) {
                        XMLStatusWriter.postStatusMessage("Appending entry: "+
                            name);
                        xml.addEntry(dr, name);
                    }
                }
                XMLStatusWriter.postStatusMessage("Saving "+outPath+
                    File.separator+outFileName+".xml"+"...");
                xml.write(outFileName, outPath);
                XMLStatusWriter.postStatusMessage("Done.");
            }
        }
        catch(WCBufferException wcbe) {
            throw new WCXMLException(wcbe);
        }
        catch(IOException ioe) {
            throw new WCXMLException(ioe);
        }
        catch(RuntimeException re) {
            throw new WCXMLException(re);
        }
    }

    /**
     * Options are positional: "-c path" may only come first, followed by either "-a" or an
     * optional "-r", the input file and an optional output file. Failures print a message and
     * stack trace, and the method then returns normally.
     */
    public static void main(String[] args) {
	    //initialize status listener
        XMLStatusWriter.init();

        ERSConverter conv = null;

        //if no args, then print help
        if(args.length < 1) {
            printUsage();
            System.exit(0);
        }

        try {
            int argc = 0, action = -1;
            String inFile = null, outFile = null;

            //parse command line args
            //process any options
            if(args[argc].equals("-c")) {
                //in case no action, print help
                if(args.length < 3) {
                    printUsage();
                    System.exit(0);
                }
                argc++;

                String cfgPath = args[argc++];
                // A trailing separator is dropped so messages built as path + separator + name,
                // like the one below, do not show it twice.
                WCXML.PATH_POSCFG = cfgPath.endsWith(File.separator) ?
                    cfgPath.substring(0, cfgPath.length()-1) :
                    cfgPath;
            }

            //ensure we have a poscfg.xml before we do anything else
            File cfg = new File(WCXML.PATH_POSCFG, WCXML.FILE_POSCFG+".xml");
            // This check runs before any action is chosen, so even "-a" fails without the
            // configuration file.
            if(!cfg.exists()) {
                throw new WCXMLException("File not found: "+WCXML.PATH_POSCFG+
                    File.separator+WCXML.FILE_POSCFG+".xml");
            }

            if(args[argc].equals("-a")) {
                action = X.LAUNCHUI;
            }
            else {
                if(args[argc].equals("-r")) {
                    // "-r" switches WCBufferedStream to the pre-global format, a static setting
                    // that holds for the rest of the process.
                    WCBufferedStream.setUseG1Stream(false);
                    argc++;
                    //in case no input file, print help
                    if(argc >= args.length) {
                        printUsage();
                        System.exit(0);
                    }
                }

                // Without "-r", argc still points at an argument that exists, because args.length
                // was already checked against it.
                inFile = args[argc++];
                if(argc < args.length) {
                    outFile = args[argc];
                }

                // The input extension picks the direction; the output's extension is stripped only
                // when it matches the target format. For example, "a.reg b.xml" gives "a" and "b",
                // but "a.reg b.txt" keeps "b.txt", which later gets ".xml" appended. Both
                // extensions are four characters, which the fixed four-character truncation of
                // inFile below relies on.
                if(inFile.endsWith(X.EXT_REG)) {
                    action = X.REG2XML;
                    if(outFile!= null && outFile.endsWith(".xml")) {
                        outFile = outFile.substring(0,
                            outFile.length()-4);
                    }
                }
                else if(inFile.endsWith(".xml")) {
                    action = X.XML2REG;
                    if(outFile!= null && outFile.endsWith(X.EXT_REG)) {
                        outFile = outFile.substring(0,
                            outFile.length()-X.EXT_REG.length());
                    }
                }
                else {
                    throw new WCXMLException("Unknown file type for ["+inFile+
                        "]. Please specify a file with extension '.reg' or '"+
                        ".xml'.");
                }

                //truncate extension
                inFile = inFile.substring(0,
                    inFile.length()-4);
                // With no output name, the output shares the input's base name, so "a.reg"
                // produces "a.xml".
                if(outFile == null) outFile = inFile;
            }

            if(action == X.LAUNCHUI) {
                // The UI path creates no converter, so no listener is registered for it.
                G.init(false);
                XMLPanel thePan_ = new XMLPanel();
                new GXFrame(thePan_, true, true);
            }
            else {
                //create the converter here so it can be used
                //in the finally block
                conv = new ERSConverter();
                // Registering routes every XMLStatusWriter message to printStatusMessage until the
                // finally block removes it.
                XMLStatusWriter.addListener(conv);

                if(action == X.XML2REG) {
                    conv.doXMLToReg(inFile, outFile, false);
                }
                else if(action == X.REG2XML) {
                    conv.doRegToXML(inFile, outFile);
                }
            }
        }
        catch(IOException ioe) {
            System.err.println("Fatal error: IOException: "+ioe.getMessage());
            System.err.println("Stack trace:");
            ioe.printStackTrace();
        }
        catch(WCXMLException xmle) {
            System.err.println("Fatal error: "+xmle.getMessage());
            System.err.println("Stack trace:");
            xmle.printStackTrace();
        }
        finally {
            // conv is non-null only on the conversion path, so the listener is removed even when
            // conversion throws.
            if(conv != null) {
                XMLStatusWriter.removeListener(conv);
            }
        }
    }

    /**
     * Printed when arguments are missing; the callers then exit with status 0.
     */
    public static void printUsage() {
        System.out.println();
        System.out.println("usage: ERSConverter [-c <cfgpath>] {-a | [-r] "+
            "<inputfilename> [<outputfilename>]}");
        System.out.println("       -c: specifies the location of poscfg.xml");
        System.out.println("           default <cfgpath> is '.'");
        System.out.println("       -a: opens applet user interface");
        System.out.println("       -r: use pre-global reg output format");
        System.out.println("       <inputfilename> specifies the file to be "+
            "read");
        System.out.println("                 if <inputfilename> ends in "+
            ".reg, then converts to .xml");
        System.out.println("                 if <inputfilename> ends in "+
            ".xml, then converts to .reg");
        System.out.println("       <outputfilename> specifies the file to "+
            "be written");
        System.out.println("                 if unspecified, defaults to "+
            "<inputfilename>");
        System.out.println("                 if <outputfilename> exists, "+
            "it will be updated for xml->reg conversions");
        System.out.println();
    }

    /**
     * XMLStatusListener callback; each posted message becomes one line on standard output.
     */
    public void printStatusMessage(String s) {
        System.out.println(s);
    }

    private static void printGRow(GRow g) {
        printGRow(g, 0);
    }

    /**
     * Recursive dump of a row: each nested GRow prints its index and name, then its own fields
     * indented two more spaces. Null fields print ":Null", and field types not tested here print
     * nothing. For example, text at 0 and a row "R" at 1 print "0:Txt:...", "1:GRow (R)" and then
     * R's fields at indent 2.
     */
    private static void printGRow(GRow g, int space) {
        GField f;
        int sep = 2;
        for(int i = 0; i < g.count(); i++) {
            f = g.field(i);
            if(f instanceof GRow) {
                System.out.println(rptCh(' ', space)+i+":GRow ("+
                    ((GRow)f).getName()+")");
                printGRow((GRow)f, space+sep);
            }
            else if(f instanceof GXDText) {
                System.out.println(rptCh(' ', space)+i+":Txt:"+g.getText(i));
            }
            else if(f instanceof GXDNumber) {
                System.out.println(rptCh(' ', space)+i+":Num:"+g.getNumber(i));
            }
            else if(f instanceof GXDDate) {
                System.out.println(rptCh(' ', space)+i+":Dat:"+g.getDate(i));
            }
            else if(f instanceof GXDArray) {
                System.out.println(rptCh(' ', space)+i+":Arr:"+
                    printArray(g.getArray(i)));
            }
            else if(f == null) {
                System.out.println(rptCh(' ', space)+i+":Null");
            }
        }
    }

    /**
     * Joins with commas inside brackets: {"a","b"} gives "[a,b]" and an empty array gives "[]".
     */
    private static String printArray(String[] a) {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for(int i = 0; i < a.length; i++) {
            if(i>0) sb.append(",");
            sb.append(a[i]);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Returns x copies of c; zero or a negative x gives an empty string.
     */
    private static String rptCh(char c, int x) {
        StringBuffer sb = new StringBuffer(128);
        for(int i = 0; i < x; i++) sb.append(c);
        return sb.toString();
    }
}
