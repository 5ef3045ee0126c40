package exs.io;

import java.io.File;
import java.io.FilenameFilter;

/** Custom WebCapture File class.
 *  Filters files matching the file extension.
 */
public class WCFileFilter implements FilenameFilter {

	// instance data
	private String ext_ = "";
	private String EXT_ = ""; // upper case
	
/** contructor.
 *  @param ext  File extension.
 */
public WCFileFilter(String ext) {
	super();

	ext_ = '.' + ext;
	// "txt" accepts names ending ".txt" or ".TXT"; mixed case such as ".Txt" is rejected.
	EXT_ = '.' + ext.toUpperCase();
}

/** checks allowable files.
 *  @param  dir   File
 *  @param  name  File
 *  @return boolean
 */
public boolean accept(File dir, String name) {
    return name.endsWith(ext_) || name.endsWith(EXT_);
}
}
