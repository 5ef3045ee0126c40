/*
 * Resolves, creates and checks per-user and shared install directories for a downloaded component,
 * and copies or deletes files in them. init must run first: it requests property access through
 * PolicyEngine or PrivilegeManager according to the ie_, ns_ and sun_ flags. It then fills the
 * static fields that the other methods read: user and home directory, user name, Java version,
 * separator and Windows family. getInstallDirectory chooses a profile-based or a classpath-based
 * layout, and ensureDirectory creates the result and probes it for writing. Environment variables
 * come from running the shell's set command and can replace two directory-name defaults.
 */
package exc.com;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.StringTokenizer;

import netscape.security.PrivilegeManager;

public class GXInstallerCommon {
	
	private static String userDir_	= null;
	private static String homeDir_ 	= null;
	private static String userName_ = null;
	private static String jVersion_ = null;
	private static String sep_ = null;
	private static boolean isJava2 = false;
	private static boolean isWinNT = false;
	private static boolean ie_, ns_, sun_, debug_;
	private static Properties envVars = null;
	
	/**
	 * Directory-name parts joined into install paths; init may replace the All Users and
	 * Application Data names with the last component of ALLUSERSPROFILE and APPDATA.
	 */
	private static String ALL_USERS_DIR_STRING = "All Users";
	private static String IBM_ERS_DIR_STRING = "IBMERS";
	private static String PROFILES_DIR_STRING = "Profiles";
	private static String APPLICATION_DATA_DIR_STRING = "Application Data";
	private static String DOWNLOADED_PROGRAM_FILES_DIR = "Downloaded Program Files";
	
	// Call before any other routines
	public static boolean init(boolean sun, boolean ie, boolean ns, boolean debug){
		// The flags are stored before anything else because isWindows2KorXP reads debug_ and
		// getEnvVars reads sun_, ie_ and ns_.
		ie_ = ie;
		ns_ = ns;
		sun_ = sun;
		debug_ = debug;
		if (debug)
			System.out.println("Sun=" + sun);

		if (debug)
			System.out.println("ie=" + ie);

		// Without sun, a privilege request that throws makes init return false, leaving every path
		// field unset.
		if (!sun) {
			try {
				if (ie)
					PolicyEngine.assertPermission(PermissionID.PROPERTY);
				else
					PrivilegeManager.enablePrivilege( "UniversalPropertyRead" );
			} catch (Exception e) {
				if (debug_)
					System.out.println("JavaScript Exception - " + e.getMessage());
	
				return false;
			}
		}
		
		isWinNT = isWindows2KorXP();
		if (debug_)	System.out.println("isWinNT=" + isWinNT);
	
		String s;

		// If the set command fails, envVars stays null, which skips both the name overrides and
		// the USERPROFILE fallback below.
		try {
			envVars = getEnvVars();
		} catch (Exception e) {
			envVars = null;
			System.out.println("Unable to retrieve environment variables.");
		}
		
		if (envVars != null && isWinNT && (ie_ || sun_)) {
			s = getEnvVarDir("ALLUSERSPROFILE");
			if (s != null)
				ALL_USERS_DIR_STRING = s;
			
			s = getEnvVarDir("APPDATA");
			if (s != null)
				APPLICATION_DATA_DIR_STRING = s;			
		}
		
		userDir_ = System.getProperty("user.dir");
		// A user.dir that is not on drive C: is replaced by USERPROFILE when that variable is
		// present.
		if (!userDir_.toUpperCase().startsWith("C:") && envVars != null)
		{
			s = envVars.getProperty("USERPROFILE");
			if (s != null)
				userDir_ = s;
		}
		
		homeDir_ = System.getProperty("user.home");
		userName_ = System.getProperty("user.name");		

		jVersion_ = System.getProperty("java.version");
		sep_ = System.getProperty("file.separator");
		// Any version not starting with "1.1" counts as Java 2: "1.1.8" gives false, "1.4.2" gives
		// true.
		isJava2 = !jVersion_.startsWith("1.1");
		
		if (debug) System.out.println("Java version=" + jVersion_);
		if (debug) System.out.println("user.dir=" + userDir_);
		if (debug) System.out.println("home.dir=" + homeDir_);
		if (debug) System.out.println("user.name=" + userName_);

		return true;
	}

	/**
	 * With ie_ or sun_ the profile layout is used, otherwise the classpath layout. When a shared
	 * directory cannot be produced, the same layout is tried again unshared; an unshared failure
	 * is rethrown unchanged.
	 */
	public static String getInstallDirectory(String name, boolean shared) throws Exception {

		try {

			if (ie_ || sun_)
				return getInstallDirectoryIE(name, shared);
			else
				return getInstallDirectoryNS(name, shared);			
		
		} catch (Exception e) {
			if (shared) {
				if (!ie_ && !sun_)
					return getInstallDirectoryNS(name, false);
				else
					return getInstallDirectoryIE(name, false);
			}
			else
				throw e;	
		}
	}
	
	public static String getInstallDirectoryIE(String name, boolean shared)  throws Exception 
	{
		// On the Windows NT family with ie_ or sun_, parsing starts from user.dir (possibly taken
		// from USERPROFILE); otherwise it starts from user.home.
		String userDir = isWinNT && (ie_ || sun_) ? userDir_ : homeDir_;
				
		// Don't use C:\Program Files\Netscape\<username>\Communicator\Profiles
		// If the user directory is under Netscape, use System.getProperty("user.home")
		if (isWinNT && sun_ && (userDir.indexOf("Netscape") != -1))
				userDir = homeDir_;

		if (debug_) {
			System.out.println("Parsing dir = " + userDir);
			System.out.println("shared = " + shared);
		}
			
		String installDir;
		// A base of "C:\Documents and Settings" gives "C:\Documents and Settings\All
		// Users\Application Data\IBMERS" when shared; unshared gives the user's Application Data
		// directory plus "\IBMERS".
		if (shared)
			installDir = getBaseInstallDirectory(userDir, userName_) + File.separator + ALL_USERS_DIR_STRING + File.separator + APPLICATION_DATA_DIR_STRING + File.separator + IBM_ERS_DIR_STRING;
		else 
			installDir = getNonSharedInstallDirectory(userDir, userName_) + File.separator + IBM_ERS_DIR_STRING;

		if (debug_)
			System.out.println("installDir = " + installDir);
					
		// An empty or all-blank name adds no subdirectory, so the IBMERS directory itself is
		// returned.
		name = name.trim();
	
		if (name != null && name.length() > 0)
			installDir += sep_ + name;		
			
		try {
			ensureDirectory(installDir);		
		} catch (Exception e) {
			if (debug_) System.out.println(e.getMessage());
			throw new Exception("ensureDirectory error. " + e.getMessage());
		}
			
		return installDir;
	}


	/**
	 * Shared: the classpath prefix ahead of its first component containing "java", with
	 * java\download appended and each level made by mkdir. Unshared: user.home as it is, with
	 * nothing created or checked.
	 */
	public static String getInstallDirectoryNS(String name, boolean shared)  throws Exception 	
	{
		String installDir;
			
		if (shared) {
			String classes = System.getProperty("java.class.path");

			if (debug_)
				System.out.println("classes = " + classes);
			
			installDir = findDirectoryDifferentWay(classes);

			if (debug_)
				System.out.println("installDir = " + installDir);

			File f1 = new File(installDir, "java");
			f1.mkdir();
			installDir += File.separator + "java";
			File f2 = new File(installDir, "download");
			f2.mkdir();
			installDir += File.separator + "download"; 

			if (debug_)
				System.out.println("installDir = " + installDir);
		} else {
			installDir = homeDir_;
			if (debug_)
				System.out.println("installDir = " + installDir);
		}

		return installDir;
	}

	/**
	 * The classpath is split into path components: on ':' and '/' when the separator is '/',
	 * otherwise on the separator itself. Components are rejoined up to, but not including, the
	 * first one containing "java", keeping a leading '/'. For example,
	 * "C:\Program Files\App\java\classes" gives "C:\Program Files\App" and "/opt/app/java/x.jar"
	 * gives "/opt/app". With no such component, nextToken throws NoSuchElementException.
	 */
	private static String findDirectoryDifferentWay(String classpath) {
		StringTokenizer st = new StringTokenizer(classpath, File.separatorChar == '/' ? ":/" : File.separator);
		String dirPath = st.nextToken();
		StringBuffer sb = new StringBuffer(200);
		sb.setLength(0);

		System.out.println("dirPath=" + dirPath);

		int i = 0;
		while (dirPath.lastIndexOf("java") == -1) {
			if (i != 0 || classpath.startsWith("/"))	sb.append(File.separator);
			sb.append(dirPath);
			i++;
			dirPath = st.nextToken();
		}
				
		return sb.toString();
	}
	
	/**
	 * Drops the last component of userDir. On the Windows NT family, a further component is
	 * dropped if the one removed is not the user name, so "C:\Documents and Settings\<user>" and
	 * "C:\Documents and Settings\<user>\Desktop" both give "C:\Documents and Settings". With no
	 * separator, userDir is returned unchanged.
	 */
	public static String getBaseInstallDirectory(String userDir, String userName) {

		String dir = userDir;
		
		int i = userDir.lastIndexOf(sep_);
		if (-1 != i) {
			dir = userDir.substring(0, i);
			if (isWinNT && !userDir.substring(i + 1).equalsIgnoreCase(userName)) {
				i = dir.lastIndexOf(sep_);
				if (-1 != i) {
					return dir.substring(0, i);
				}
			}
		} else { // Couldn't parse user directory correctly, use default...
			return userDir;
		}
		
		return dir;
	}
	
	/**
	 * On the Windows NT family the path is cut just after the component equal to the user name, so
	 * "C:\Documents and Settings\<user>\Desktop" gives "C:\Documents and
	 * Settings\<user>\Application Data". Elsewhere the last component is dropped. Unless the new
	 * last component is the user name, "\<user>" is appended when it is Profiles and
	 * "\Profiles\<user>" otherwise.
	 */
	private static String getNonSharedInstallDirectory(String userDir, String userName) {
		// e.g. C:\WINNT\Profiles\<username> or C:\Program Files\Netscape\<username>
		String s = userDir;
		int i;
		
		if (isWinNT) {

			s = "";
			String [] sa = getTokens(userDir, File.separator.charAt(0));
			for (i = 0; i < sa.length; i++) {
				if (i > 0)
					s += File.separator;
				s += sa[i];
				if (sa[i].equalsIgnoreCase(userName))
					break; // Go no further
			}
			
		} else {

			i = userDir.lastIndexOf(sep_);
			if (-1 != i) {
				s = userDir.substring(0, i);
			}
			
			i = s.lastIndexOf(sep_);			
			if (i != -1) {
				if (!s.substring(i + 1).equalsIgnoreCase(userName)) {
					if (!s.substring(i + 1).equalsIgnoreCase(PROFILES_DIR_STRING)) {
						s += File.separator + PROFILES_DIR_STRING + File.separator + userName;
					} else {
						s += File.separator + userName;				
					}
					
				}
			}
		}
						
		s += File.separator + APPLICATION_DATA_DIR_STRING;		
				
		return(s);
	}
	
	/**
	 * Works in the sibling "Downloaded Program Files" of user.home, so "C:\A\B" gives
	 * "C:\A\Downloaded Program Files". The name plus ".osd" is deleted there, and the directory
	 * path is returned whether or not that file existed.
	 */
	public static String deleteDownloadedProgramFiles(String name) {
		String s = homeDir_;
		
		int i = s.lastIndexOf(sep_);
		if (-1 != i) {
			s = s.substring(0, i);
		}
		
		s += sep_ + DOWNLOADED_PROGRAM_FILES_DIR;

		if (debug_)
			System.out.println("Downloaded Program Files=" + s);

		deleteFile(s, name + ".osd");
		
		return(s);
	}
	
	public static boolean isJava2() 
	{
		return(isJava2);
	}
	
	public static boolean isWindows2KorXP() 
	{
		String osName = System.getProperty("os.name");
		String osVersion = System.getProperty("os.version").trim();
		// Only the first character of os.version is parsed, so "5.1" gives 5; a version starting
		// with a non-digit makes the Integer constructor throw.
		int ver_val = (new Integer(osVersion.substring(0,1))).intValue();
		
	   	if (debug_) {
			System.out.println("osName=" + osName);
			System.out.println("osVersion=" + osVersion);
		}

		// True only for names starting with "Windows" and ending in "NT", "2000" or "XP" whose
		// major version is at least 5, so NT 4.0 gives false.
		if (osName.startsWith("Windows") && (osName.endsWith("NT") || osName.endsWith("2000") || osName.endsWith("XP")) && ver_val >= 5)
			return(true);
		else
			return(false);
	}
	
	public static String ensureDirectory(String name) throws Exception 
	{
		// File access is requested first; a refusal surfaces as an Exception with the same prefix
		// as creation errors.
		try {
			if (ie_) 				
				PolicyEngine.assertPermission(PermissionID.FILEIO);
			else if (ns_) 				
				PrivilegeManager.enablePrivilege("UniversalFileAccess");
		} catch (Throwable e) {
			throw new Exception("ensureDirectory error. " + e.getMessage());
		}
				
		// Appending the separator makes the last token a separator, so the path is rebuilt as a
		// directory with a trailing separator and "" is returned; canWrite relies on that trailing
		// separator to place write.props inside the directory.
		name += sep_;
		StringTokenizer st = new StringTokenizer(name, sep_, true);
		StringBuffer sb = new StringBuffer(100);
		int count = st.countTokens();
		String [] sa = new String[count];
		String s;
		int i = 0;

		while (st.hasMoreTokens()) {
			s = st.nextToken();
			sa[i++] = s;
		}

		if (sa[count-1].equals(sep_)) { // Is a directory
			name = "";					// Empty return code
		} else {						// Is a file
			count--;					// Remove file name
		}

		for (i = 0; i < count; i++) { 
			if (sa[i].equals(sep_)) {
				sa[i] = sep_;
			}
			sb.append(sa[i]);
		}				

		if (debug_) System.out.println("ensureDir=" + sb.toString());
						
		// A missing directory is created with all its parents and then checked again; an existing
		// one must pass the canWrite probe.
		File f = new File(sb.toString());
		if (!f.exists()) {
			f.mkdirs();

			if (!f.exists()) {
				throw new Exception("ensureDirectory error. Directory(" + sb.toString() + " can not be created.");
			}
		} else {
			if (!canWrite(sb.toString()))
				throw new Exception("canWrite error. " + "Unable to write to directory " + sb.toString() + ".");				
		}

		return(name);
	}

	public static String getSeparator() {
		return(sep_);
	}
	
	public static String getUserDir() {
		return(userDir_);
	}
	public static String getHomeDir() {
		return(homeDir_);
	}	
	public static String getUserName() {
		return(userName_);
	}
	
	public static String getJavaVersion() {
		return(jVersion_);
	}
		
	public static void deleteFile(String dir, String name) {
		File file = new File(dir + sep_ + name);
		file.delete();
	}
	/**
	 * A missing source is skipped without error. An existing target is deleted first, and one that
	 * cannot be deleted throws IOException. With delete set, the source is removed after the copy.
	 */
	public static void copyFile(String fromDir, String toDir, String name, boolean delete) throws IOException {
	    String fromName = fromDir + sep_ + name;
	    File fromFile = new File(fromName);
	    if (!fromFile.exists()) return;
	    String toName = toDir + sep_ + name;
	    File toFile = new File(toName);
	    if (toFile.exists()) {
		    if (!toFile.delete()) {
			    throw new IOException("copyFile: Error deleting " + toName);
		    }
	    }
	    copyFromTo(fromName,toName);
	    if (delete) {
		    fromFile.delete();
	    }
	}
	private static void copyFromTo(String fromName, String toName) throws IOException {
		FileInputStream fis = null;
		FileOutputStream fos = null;

		try {
			fis = new FileInputStream(fromName);
			fos = new FileOutputStream(toName);
			byte[] buf = new byte[102400];
			int i = 0;

			while ((i = fis.read(buf)) != -1) {
				fos.write(buf, 0, i);
			}

			// Each stream is set to null after a successful close so that the finally block closes
			// only what an exception left open.
			fis.close();
			fis = null;

			fos.close();
			fos = null;
		} catch (FileNotFoundException fnfe) {
			throw new IOException(fnfe.getMessage());
		} finally {
			if (fis != null) {
				fis.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
	}
			
	/**
	 * Probes writability by loading dir + "write.props" (a missing file is only logged), adding a
	 * TEMP entry and saving it back; the result is whether the save succeeded.
	 */
	private static boolean canWrite(String dir) {

		Properties props = new Properties();

		FileInputStream fi = null;
		try 
		{
			fi = new FileInputStream(new File(dir + "write.props"));
			props.load(fi);
		} 
		catch (Exception e) 
		{
			System.out.println("canWrite Error1=" + e.getMessage());
		}
		finally
		{
			if (fi != null) {
				try { fi.close(); } catch (IOException e) { }
			}
		}
	
		props.put("TEMP", "");	

		FileOutputStream fo = null;
		try 
		{
			fo = new FileOutputStream(new File(dir + "write.props"));
			props.save(fo, "ERS Temporary file");
			return(true);
		} 
		catch (Exception e) 
		{
		    	System.out.println("canWrite Error2=" + e.getMessage());
			return(false);
		}
		finally
		{
			if (fo != null) {
				try { fo.close(); } catch (IOException e) { }
			}
		}
	}
	
	/**
	 * Keeps empty pieces, so the result has one element more than there are delimiters: "a,,b,"
	 * with ',' gives "a", "", "b", "". A trailing delimiter leaves the last slot null from the
	 * loop, and it is set to "" below, as is the only slot of an empty string.
	 */
	public static String[] getTokens(String str, char delim) 
	{
		int currentPosition = 0;
		int maxPosition = str.length();
		int count = 1;

		// Count the number of sub-strings
		for (int i = 0; i < maxPosition; i++) {
			if (str.charAt(i) == delim)	count++;
		}

		// Break the input string into sub-strings
		String [] sa = new String[count];
		int start;
		int i = 0;

		while (currentPosition < maxPosition)
		{
			start = currentPosition;

			while ((currentPosition < maxPosition) && (delim != str.charAt(currentPosition)))
				currentPosition++;
				
			sa[i++] = str.substring(start,currentPosition); 
			currentPosition++;
		}
			
		i = count - 1;
		if (sa[i] == null)
			sa[i] = "";
		
		return(sa);
	}
	
	/**
	 * Returns an empty Properties, not null, when a privilege request throws. Otherwise it runs
	 * set through cmd.exe on the NT family and through command.com elsewhere, splitting each line
	 * at its first '=' so that values may contain '='.
	 */
	public static Properties getEnvVars() throws IOException
	{
    Process p = null;
    Properties envVars = new Properties();

    try {
			if (!sun_) {
				if (ie_) {
					PolicyEngine.assertPermission(PermissionID.FILEIO);
					PolicyEngine.assertPermission(PermissionID.UI);
					PolicyEngine.assertPermission(PermissionID.EXEC);
				} else if (ns_) {
					PrivilegeManager.enablePrivilege("UniversalFileAccess");
					PrivilegeManager.enablePrivilege("UniversalPropertyRead");
				}
			}
    } catch (Throwable e) {
			if (debug_) {
	            System.out.println("Permission denied for environment variable access");
			}
			return envVars;
    }

    String OSName = System.getProperty("os.name").toUpperCase();
    boolean winnt = OSName.startsWith("WINDOWS") && (OSName.endsWith("NT") || OSName.endsWith("2000") || OSName.endsWith("XP"));
    p = Runtime.getRuntime().exec(winnt ? "cmd.exe /c set" : "command.com /c set");

    // Get the process's InputStream
    BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));

    // Process the commands output
    String s;
    try {
    while ((s = br.readLine()) != null) {
    	int idx = s.indexOf('=');
    	envVars.put(s.substring(0,idx), s.substring(idx + 1));
    }
    } finally {
    	// The reader and the other two process streams are closed, and the process is destroyed,
    	// even when reading fails.
    	try { br.close(); } catch (IOException e) { }
    	try { p.getOutputStream().close(); } catch (IOException e) { }
    	try { p.getErrorStream().close(); } catch (IOException e) { }
    	p.destroy();
    }
    
    return(envVars);
	}
	
	/**
	 * Keeps only the last backslash-separated component, so "C:\Documents and Settings\All Users"
	 * gives "All Users"; null when the variable is unset. envVars must not be null.
	 */
	private static String getEnvVarDir(String var)
	{
		String s = envVars.getProperty(var);
		if (s != null) {
			String [] sa = getTokens(s, '\\');
			s = sa[sa.length-1];
		}		
			
		return(s);
	}
	
}
