package exs.serv;

import exc.com.GRow;

import exs.io.WCFile;

import java.io.File;
import java.io.IOException;

/**
 *
 * Table referenced via a GRow on a file.  This is a direct read and write
 * of the GRow data to the file.
 */
public class WCTableOnGRowFile extends WCTableOnFile {

	public WCTableOnGRowFile() {
	}


	/**
	 * Constructor
	 */
	public WCTableOnGRowFile(String tableName, String fullFileName, String workPath,
							 String backupPath, boolean fServerLookups, int keyOffset, int keyLength)
	throws WCTableException {

		super(tableName, fullFileName, workPath, backupPath, fServerLookups, keyOffset, keyLength);
	}


	/**
	 * see super method.
	 */
	synchronized public Object getObject() {
		return tableGRow_;
	}


	/**
	 * see super method.
	 */
	protected synchronized void load(String fileName) throws WCTableException {

		// A null result means the file could not be read; it is reported as error 1301.
		GRow loadedRow = GRow.loadFile(fileName);

		if (loadedRow == null) {
			throw new WCTableException(fileName, 1301);
		}

		tableGRow_ = loadedRow;

		// Gives the loaded GRow this table's name.
		tableGRow_.setName(tableName_);

		File file = new File(fileName);
		// Keeps the file timestamp as of this load.
		lastModified_ = file.lastModified();

		WCLogger.infoLog(this, "Loaded table " + tableName_ + " from file=" + fileName);
	}


	/**
	 * Saves GRow to the work path.  See WCTable.
	 */
	synchronized public void save(String userid, GRow tableRow) throws WCTableException {

		// first save to work path in temporary file
		String tempFile = "";

		try {
			// The full GRow is written to a temp file first, so the work file is only touched
			// after the write has finished.
			tempFile = workPath_ + fileName_ + ".tmp";

			tableRow.toStream().writeFile(tempFile);

			try {
				// rename the temp file to work version
				WCFile.renameFile(tempFile, workPath_ + fileName_);
				WCFile.removeFile(tempFile);

			} catch (IOException e) {
				throw new WCTableException("Error renaming " + tempFile + " to " + workPath_ + fileName_);
			}

		} catch (Exception e) {
			// Every failure, including the rename error thrown just above, ends here. The temp
			// file is removed and a removal error is ignored, so the caller sees the first error.
			try {
				WCFile.removeFile(tempFile);

			} catch (IOException e2) {
			}

			throw new WCTableException("Error saving file=" + tempFile + ". Msg=" + e.getMessage());
		}
	}
}
