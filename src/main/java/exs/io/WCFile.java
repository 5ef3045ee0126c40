package exs.io;

import exc.com.GVector;
import exc.com.WCComparable;
import exc.com.WCUtil;

import exs.serv.WC;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Properties;

/** Custom WebCapture File class.
 *  Provides File accessory functions.
 */
public class WCFile extends File implements WCComparable {
	// common file definition (shared)
	static Properties sysProps = new Properties(System.getProperties());
	
	// key=LangID Value=JavaEncodingScheme
	private static Hashtable langCharsetTable_ = new Hashtable();
	
	// set up language charset table to support different charset encodings.
	static {
		// Keys are the last five characters, uppercased, of the path before its first dot, as
		// computed in openBufferedReader.
		langCharsetTable_.put("ZH_CH", "EUC_CN");
        langCharsetTable_.put("EL_GR", "8859_7");
	}
	
	/** File */
	public static final String FnFtSeparator = ".";
	
	// constants
	private static final String DISK_SPACE_FILE = "disk.txt";

	// static data
	private static int    freeMB_  ; // free disk megabyte
	/**
	 * Each field holds one reading until its getter returns it and zeroes it; zero makes the next
	 * call for that field run the disk query again.
	 */
	private static int    totalMB_ ; // total disk megabyte
	/**
	 * Drive of the last query; asking about a different drive forces a fresh query.
	 */
	private static String disk_ = "";
	
	/** constructor.
	 *  @param dir
	 *  @param name
	 */
	public WCFile(File dir, String name) {
		super(dir, name);
	}

/**
 * isLessThan - method needed to implement equality 
 * comparator for quick-sort algorithm.
 * @param   compareTo   WCComparable
 * @param   index   int
 * @return   boolean
 */
public boolean isLessThan(WCComparable compareTo, int index) {
	// Ordering is by modification time only; index is ignored, and null or a non-WCFile compares
	// false in all three methods.
	if ((compareTo != null) && (compareTo instanceof WCFile)) {
		WCFile other = (WCFile)compareTo;
	    return this.lastModified() < other.lastModified();
    }
	return false;
}

/**
 * greaterThan 
 * @param   compareTo   WCComparable
 * @param   index   int
 * @return   boolean
 */
public boolean isGreaterThan(WCComparable compareTo, int index) {
	if ((compareTo != null) && (compareTo instanceof WCFile)) {
		WCFile other = (WCFile)compareTo;
	    return this.lastModified() > other.lastModified();
    }
	return false;
	
}

/**
 * isEqualTo
 * @param   compareTo   WCComparable
 * @param   index   int
 * @return   boolean
 */
public boolean isEqualTo(WCComparable compareTo, int index) {
	if ((compareTo != null) && (compareTo instanceof WCFile)) {
		WCFile other = (WCFile)compareTo;
	    return this.lastModified() == other.lastModified();
    }
	return false;
}

/** DEBUG.
 */
public void print() {
}

/** @return String - current working directory
 */
public static String getCurrDir() {
	return sysProps.getProperty("user.dir");
}

/** returns filename portion.
 *  @param fileName
 *  @return String
 */
public static String getFN(String fileName) {
	String name;
	
	// getName drops any directory part, so "dir/a.txt" yields "a".
	File f = new File((String) null, fileName);
	name = f.getName();
	// The first dot splits, so "a.b.txt" gives "a"; a leading dot as in ".cfg" keeps the whole
	// name.
	int fileSepOffset = name.indexOf(FnFtSeparator);
	if (fileSepOffset >= 1) {
		name = new String(name.substring(0, fileSepOffset));
	}
	return name;
}

/** returns file-extension
 *  @param fileName  
 *  @return String
 */
public static String getFT(String fileName) {
	String type = "";
	String name;
	
	File f = new File((String) null, fileName);
	name = f.getName();
	int fileSepOffset = name.indexOf(FnFtSeparator);
	// "a.b.txt" gives "b.txt"; no dot, or only a leading dot, gives "".
	if (fileSepOffset >= 1) {
		type = name.substring(fileSepOffset+1);
	}
	return type;
}

/** check file type
 *  @param fileName
 *  @param type
 *  @return boolean
 */
public static boolean isFileType(String fileName, String type) {
	return getFT(fileName).equalsIgnoreCase(type);
}

/** retrieve disk space
 */
public static synchronized int getFreeDiskSpace(String path) {
	int freeMB = 0;
	String disk = getDisk(path);
	
	// One query fills both fields, so calling this and then getTotalDiskSpace for the same drive
	// runs the helper program once.
	if (!disk.equalsIgnoreCase(disk_)) {
		disk_ = disk;
		getDiskBytes(disk_);
	}
	else 
	if (freeMB_ == 0) {
		getDiskBytes(disk_);
	}
	freeMB = freeMB_;
	freeMB_ = 0; // reset
	return freeMB;
}

/** retrieve disk space
 */
public static synchronized int getTotalDiskSpace(String path) {
	int totalMB = 0;
	String disk = getDisk(path);
	
	if (!disk.equalsIgnoreCase(disk_)) {
		disk_ = disk;
		getDiskBytes(disk_);
	}
	else 
	if (totalMB_ == 0) {
		getDiskBytes(disk_);
	}
	totalMB = totalMB_;
	totalMB_ = 0; // reset 
	return totalMB;
}

/**
 * Only the first two characters are kept, e.g. "d:\\SampleServer" gives "d:"; shorter paths are
 * used whole and null gives "".
 */
private static String getDisk(String path) {
	String disk;

	if (path != null) {
		int length = path.length();
		if (length >= 2) {
			disk = path.substring(0, 2);
		}
		else {
			disk = path;
		}
	}
	else {
		disk = "";
	}
	return disk;
}

// execute the wcntdisk.exe program to get the drive size.
private static void getDiskBytes(String disk) {
	freeMB_ = 0;
	totalMB_ = 0;
	try {
		// Both branches expect the helper to write one line "free total" to the output file; only
		// the first branch passes the drive.
		if (WC.isOS(WC.WINNT)) {
			String fileName = WC.getServerHome() + DISK_SPACE_FILE;

			// Deleting first keeps a stale file from an earlier run from being parsed if the
			// helper writes nothing.
			removeFile(fileName);

			Process p = Runtime.getRuntime().exec(new String[] {
				WC.getInstallationFileName("wcntdisk.exe"), disk, fileName });
            // The output file is read only after the helper has exited.
            try {
                p.waitFor();
            }
            finally {
                p.getInputStream().close();
                p.getOutputStream().close();
                p.getErrorStream().close();
            }

 			String result[];
				
			try {
				result = loadFile(fileName);
				if (result != null && result.length > 0) {
					// A first line of "1200 40000" sets free to 1200 and total to 40000; without a
					// space, or with a leading space, the fields stay zero.
					int index = result[0].indexOf((int)' ');
					if (index > 0) {
						freeMB_ = WCUtil.str2int(result[0].substring(0, index));
						totalMB_ = WCUtil.str2int(result[0].substring(index+1));
					}
				}
			}
			catch (Exception e) {
				// no real consequence.
			}
			finally {
				// The output file is removed even when reading or parsing fails.
				removeFile(fileName);
			}
		}
		else {
			// aix.
			String fileName = WC.getServerHome() + DISK_SPACE_FILE;
			
			// make sure file is deleted
			removeFile(fileName);
			
			Process p = Runtime.getRuntime().exec(new String[] {
				WC.getInstallationFileName("wcaixdisk.sh"), fileName });
            try {
                p.waitFor();
            }
            finally {
                p.getInputStream().close();
                p.getOutputStream().close();
                p.getErrorStream().close();
            }
 			String result[];
				
			try {
				result = loadFile(fileName);
				if (result != null && result.length > 0) {
					// first element in the array should contain the strings.
					int index = result[0].indexOf((int)' ');
					if (index > 0) {
						freeMB_ = WCUtil.str2int(result[0].substring(0, index));
						totalMB_ = WCUtil.str2int(result[0].substring(index+1));
					}
				}
			}
			catch (Exception e) {
				// no real consequence.
			}
			finally {
				removeFile(fileName);
			}
		}
	}
	catch (Exception e) {
		// Any failure is only printed; the fields stay zero.
		System.out.println ("WCFile Exception=" + e.getMessage());
	}
}

/** @param fileName - fully qualified filename.
 *  @return String
 */
public static String getPath(String fileName) {
	String path;
	// Without a separator the current directory is returned; otherwise the part before the last
	// separator, without the separator itself.
	int index = fileName.lastIndexOf(File.separatorChar);
	if (index < 0) {
		path = getCurrDir();
	}
	else {
		path = fileName.substring(0, index);
	}
	return path;
}

/** user-oriented CopyFile so it doesn't overwrite existing file by accident.
 *  @param fromName
 *  @param toName
 *  @param replace
 *  @throws IOException
 */
public static void copyFile(String fromName, String toName, boolean replace)
       throws IOException {
   
    // validate source
    File fromFile = new File(fromName);
    // A missing source copies nothing and throws nothing.
    if (fromFile.exists()) {
        File toFile = new File(toName);
     
        // if output file exists
        if (toFile.exists()) {
            if (!replace) {
                throw new IOException("copyFile: File "+toName+" exists.");
            }
            // replace flag set
            else {
                // delete prior to copy
                boolean status = toFile.delete();
                if (!status) {
                    throw new IOException("copyFile: Error deleting "+toName);
                }
            }
        }
        // copy it
        copyFromTo(fromName, toName);
    }
    // else: 'from filename' does not exist-- need an exception
}

/** Loads a text file into a string array.
 *  @param fileName File path.
 *  @return String[]
 *  @exception WCIOException
 */
public static String[] loadFile(String fileName) throws WCIOException {
	return loadFile(fileName, null);
}

/** Loads a text file into a string array.
 *  @param fileName   File path.
 *  @param commentTag Comment token.
 *  @return String[]
 *  @throws WCIOException
 */
public static String[] loadFile(String fileName, String commentTag)
       throws WCIOException {
       	
	String s;
	BufferedReader buf = null;
	GVector temp;
	String [] file = null;
	
	// Returns null, not an empty array, for a missing file; an empty file gives an empty array.
	if (fileExists(fileName)==false)
		return null;
	
	try {
		temp = new GVector(100);
	  	// open buffer
		buf = openBufferedReader(fileName);

	  	// load file lines to memory
		do {
			s = buf.readLine();
			if (s != null) { 
				// Lines starting with commentTag are skipped; a null tag keeps every line.
				if (commentTag == null || !s.startsWith(commentTag)) {
					temp.addElement(s);
				}
			}
		}
		while (s != null);
	}
	catch (IOException e) {
		throw new WCIOException("Error loading file="+fileName+" "+e.getMessage());
	}
	finally {
		if (buf != null) {
			try {
			    buf.close(); 
			}
			catch (IOException e) {
			    // no real consequence
			}
		}
	}
	
	// return file in a String array
	file = temp.toStringArray();
	return file;
}

/** Open a text file with proper charset (i.e. EUC_CN) in a UTF-8 system.
 *  @param fileName   File path.
 *  @return BufferedReader
 *  @throws IOException
 */
public static BufferedReader openBufferedReader (String fileName) throws IOException {
	BufferedReader reader = null;
	
	if (fileName == null) {
		throw new IOException ("openBufferedReader: null filename");
	}
	
	String charSet = "ISO8859_1"; // default encoding-type
	String lang = new String(fileName);
	// The whole path up to its first dot is used, so "msg_el_gr.txt" ends in "EL_GR" and opens as
	// 8859_7. Prefixes under five characters and unknown tags fall back to ISO8859_1.
	int dotIndex = lang.indexOf((int)'.'); 
	if (dotIndex > 0) {
		lang = lang.substring(0, dotIndex);
	}
	
	int len = lang.length();
	if (len >= 5) {
		lang = lang.substring(len-5).toUpperCase();
		charSet = (String)langCharsetTable_.get(lang);
		if (charSet == null) charSet = "ISO8859_1";
	}
	
	reader = new BufferedReader(
		new InputStreamReader(new FileInputStream(fileName), charSet)); // for charset
		
	return reader;
}

/** Writes a text file.
 *  @param fileName   File path.
 *  @param lines      String[] text data.
 *  @throws WCIOException
 */
public static void writeFile(String fileName, String [] lines)
	throws WCIOException {
   	
	PrintWriter buf = null;
	
	try {
		// Any existing file is replaced, and text is written in the platform default encoding
		// rather than by the language table.
		buf = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
		for (int i=0; i < lines.length; i++)
		  buf.println(lines[i]);
		if (buf.checkError()) {
		    throw new WCIOException("Error writing file="+fileName);
		}
    }
	catch (IOException e) {
	    throw new WCIOException("Error writing file="+fileName+" "+e.getMessage());
	}
	finally {
		if (buf != null) {
           buf.close();
        }
	}  
}

/** create directory.
 *  @param path
 *  @throws WCIOException
 */
public static void makeDir(String path)
	   throws WCIOException {
	
	File dir = new File(path);

	// An existing path counts as success even if it is not a directory; mkdirs also creates
	// missing parents.
	if ((dir.exists() == false)) {
		if (dir.mkdirs() == false) {
	   		throw (new WCIOException("makeDir="+dir.getName(), 200));
	   	}
	}
}

/** Determines existence of a file.
 *  @param fileName
 *  @return true if exist.
 */
public static boolean fileExists(String fileName) {
	File fn = new File(fileName);
	return fn.exists();
}

/** Removes a file.
 *  @param fileName   File path.
 *  @return true if successful.
 *  @throws IOException
 */
public static boolean removeFile(String fileName)
   		  throws IOException {
   		
	boolean deleted = false;
	File file = new File(fileName);
	
	if (file.exists()) {
		// Up to five attempts; System.gc between them gives unreachable streams that still hold
		// the file a chance to be collected and closed. A missing file counts as removed.
		for (int i=0; i < 5; i++) {
			deleted = file.delete();
			if (deleted) {
				return deleted;
			}
			System.gc();
		}
	}
	else {
		deleted = true;
	}	
	return deleted;
}

/** Renames a file on the same path.
 *  @param fromName   File path.
 *  @param toName     File path.
 *  @throws IOException
 *  @see java.io.File
 */
public static void renameFile(String fromName, String toName)
       throws IOException {
	
	// validate source
	File fromFile = new File(fromName);
	
	if (fromFile.exists()) {
		File toFile = new File(toName);
		
		if (toFile.exists()) {
			// A failed delete is not reported here; renameTo may then fail, raising the exception
			// below.
			toFile.delete(); // destination file
		}
	
		boolean status = fromFile.renameTo(toFile);
	    if (status == false) {
			throw new IOException("error renaming "+fromName+" to "+toName);
		}
	}
	// else: 'from filename' does not exist-- need an exception
}

/** copy file to specfied destination name.
 *  @param fromName  
 *  @param toName    
 *  @throws IOException
 */
private static void copyFromTo(String fromName, String toName)
	   throws IOException {
	
	FileInputStream fis = null;
	FileOutputStream fos = null;

    try {
    	// Writing to a "$" name and renaming means toName only appears once the copy is complete;
    	// renameFile replaces any existing target.
    	String toTmpName = toName + "$";
        
        fis = new FileInputStream (fromName);
        fos = new FileOutputStream(toTmpName);
        byte[] buf = new byte[102400];
        int i = 0;

        while ((i = fis.read (buf)) != -1) {
            fos.write (buf, 0, i);
        }

        // Both streams are closed and nulled before renaming so the temporary file is not held
        // open and the finally block does not close them again.
        fis.close();
        fis = null;

        fos.close();
        fos = null;
         
        // rename '$' extension back to toFile
        renameFile(toTmpName, toName);
    } 
    catch (FileNotFoundException fnfe) {
    	throw new IOException(fnfe.getMessage());
    }
    finally {
        if (fis != null)
            fis.close();
        if (fos != null)
            fos.close();
    }
}

/** touch - match VisualAge
 *  utility method to rewrite a file that has been changed in 
 *  the repository so that the local cache can be updated.
 */
public static void touch(File file) throws IOException {
   
	RandomAccessFile raFile = null;
   
   	try {
	   	raFile = new RandomAccessFile(file, "rw");
	
	   	// Rewriting the first byte with its own value changes the modification time but not the
	   	// content. An empty file is only opened; "rw" mode creates a missing file.
	   	if (raFile.length() > 0) {
	   		byte b = raFile.readByte();
	   		raFile.seek(0);
	   		raFile.writeByte(b);
	   	}
	}
	finally {
		if (null != raFile) {
			raFile.close();
		}
	}
}

/** For testing only.
 *  @param args      String[]
 *  @exception Exception The exception description.
 *  @see java.io.File
 */
public static void main(String args[]) throws Exception {
    WC.setServerHome("d:\\SampleServer\\");
	WC.setOS();
	// Both calls name drive "d:", so they share one query.
	int free  = getFreeDiskSpace("d:\\SampleServer");
	int total = getTotalDiskSpace("d:\\SampleServer");
	System.out.println("FreeSpace="+free+" Total="+total);
}
}
