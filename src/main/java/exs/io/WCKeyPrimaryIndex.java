package exs.io;

import exc.com.WCBufferedStream;

import exs.util.WCLinkedList;
import exs.util.WCSortedList;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class presents the implementation of a primary index.
 * The index is kept in memory in a tree and mirrored in an index
 * file on disk. When the index file is valid it is loaded on
 * startup, otherwise it is rebuilt from the key file. Updates to
 * the index are reflected on disk.
 *
 * Implementation Notes:

 * Index Format
 * ------------
 * - The primary index (.idx) file format is as follows:
 *
 *      <record indicator>     (byte - '0'=deleted, '1'=valid)
 *      <key>                  (n-bytes as defined in database)
 *      <offset>               (4 bytes)
 *
 * Record Indicator
 * ----------------
 * - A record is marked as deleted (index entry only) by overwriting
 *   its record indicator with a '0'.
 *
 * Exception Conditions
 * --------------------
 * This class throws these exceptions in response to error conditions.
 * For more specific information on the back of each, refer to the code
 * that throws each exception.
 *
 * 1. In WCKeyPrimaryIndex(String, WCKeyIndexDef) ctor:
 *    when the index file cannot be created or opened.
 *
 * 2. In WCKeyPrimaryIndex.find() method when the
 *    length of the key is < the length of the key
 *    for this index (code 1057).
 *
 * 3. In WCKeyPrimaryIndex.check() and getKey() methods when the
 *    length of data passed to the method is <
 *    the key offset plus the key length (code 1058).
 *
 * 4. In WCKeyPrimaryIndex.delete() method when no entry
 *    matches the key of the record (code 1051).
 */
public class WCKeyPrimaryIndex implements WCKeyIndex {
    static final int OFFSET_LENGTH = 4;
    static final byte RECORD_VALID = '1';
	static final byte RECORD_DELETED = '0';
    static final String IDX_FT = "idx";
    static final String TMP_FT = "tmp";
    static final boolean debug = false;

    private RandomAccessFile idxFile_;
    private String idxName_;
    private String idxFileName_;
    private String tempFileName_;
    /**
     * Row number of the next row appended to the index file. It is stored as each tree item's key
     * index, so deleteOnDisk can seek to that row.
     */
    private int row_;
    private int keyOffset_;
    private int keyLength_;
    private int rowLength_;
    private WCVirtualTree idxTree_;


    WCKeyPrimaryIndex(String keyFileName, WCKeyIndexDef keyDef) throws IOException {
        idxName_ = keyDef.getName();
        keyOffset_ = keyDef.getKeyOffset();
        keyLength_ = keyDef.getKeyLength();
        idxTree_ =  new WCVirtualTree(keyOffset_, keyLength_);
        idxFileName_ = buildFileName(keyFileName, IDX_FT);
        tempFileName_ = buildFileName(keyFileName, TMP_FT);
        idxFile_ = new RandomAccessFile(idxFileName_, "rw");
        // One indicator byte, the key bytes and a 4-byte offset. Example: key length 10 gives rows
        // of 15 bytes, so row 3 starts at byte 45.
        rowLength_ = (keyLength_ + OFFSET_LENGTH + 1);
    }

    /**
     * Appends a valid index record for the key of the given block
     * to the index file and adds the key to the in-memory tree.
     */
    public void add(WCDataBlock dataBlock) throws IOException {
        // Capacity covers one row, which is keyLength_ + 5 bytes.
        WCBufferedStream keyBuf = new WCBufferedStream(keyLength_+16);
        // Rows are only ever appended. Existing rows are changed only by overwriting their
        // indicator byte.
        idxFile_.seek(idxFile_.length());
        keyBuf.buffer(RECORD_VALID);
        keyBuf.buffer(dataBlock.getData(), keyOffset_, keyLength_);
        keyBuf.bufferInt(dataBlock.getPosition());
        idxFile_.write(keyBuf.getBuf(), 0, keyBuf.size());
        // The row is forced to the device before the tree changes, so the tree never holds an
        // entry that the file lacks.
        idxFile_.getFD().sync();
        // row_ is the position of the row just written, so it matches index * rowLength_ in
        // deleteOnDisk.
        idxTree_.addItem(WCKeyItem.getTreeKey(dataBlock.getData(), keyOffset_, keyLength_),
            row_, dataBlock.getPosition());
        row_ ++;
    }

    public int getCount() {
        return idxTree_.getNodeCount();
    }

    /**
     * Throws 1058 when data ends before the key. Example: offset 4 and length 6 need at least 10
     * bytes.
     */
    public byte[] getKey(byte[] data) throws WCIOException {
        byte[] key = null;
        if ((data.length >= (keyOffset_ + keyLength_)) ) {
            key = new byte[keyLength_];
            System.arraycopy(data, keyOffset_, key, 0, keyLength_);
        }
        else {
            throw new WCIOException("getKey", 1058);
        }
        return key;
    }

    public String getName() {
        return idxName_;
    }

    public String getFileName() {
        return idxFileName_;
    }

    /**
     * The key must have at least keyLength_ bytes. Only the first keyLength_ bytes are used and
     * any extra bytes are ignored.
     */
    public WCKeyItem find(byte[] key) throws WCIOException {
        if (key.length < keyLength_) {
            throw new WCIOException(new String(key), 1057);
        }
        WCKeyItem keyItem = idxTree_.find(
            WCKeyItem.getTreeKey(key,0,keyLength_));
        return keyItem;
    }

    /**
     * See WCKeyIndex.findMult(key,max).
     * Always returns null; keys in a primary index are unique.
     */
    public WCLinkedList findMult(byte[] data, int maxListSize) {
        return null;
    }

    /**
     * See WCKeyIndex.findMult(key,offset,max).
     * Always returns null; keys in a primary index are unique.
     */
    public WCSortedList findMult(byte[] data, int keyLen, int maxListSize) {
        return null;
    }

    public final void check(byte[] data) throws WCIOException {
        if (data.length < (keyOffset_ + keyLength_)) {
            throw new WCIOException("check", 1058);
        }
    }

    /**
     * Close this index and release the index file.
     */
    public void close() throws IOException {
        // Setting the field to null makes a second close a no-op.
        if (idxFile_ != null) {
            idxFile_.close();
            idxFile_ = null;
        }
    }

    /**
     * Delete the index entry corresponding to the key which
     * matches in the record passed in. The entry is marked
     * deleted in the index file and removed from the tree.
     */
    public void delete(WCDataBlock dataBlock) throws IOException {
        // Only the key is matched, because primary keys are unique.
        WCKeyItem keyItem = idxTree_.find(
            WCKeyItem.getTreeKey(dataBlock.getData(), keyOffset_, keyLength_));
        if (keyItem != null) {
            // The disk row is marked before the tree entry is removed, so a failed write leaves
            // the tree unchanged.
            deleteOnDisk(keyItem);
            idxTree_.removeItem(keyItem.getKey());
        }
        else {
            throw new WCIOException(idxFileName_, 1051);
        }
    }

    /**
     * There is no length check. If data ends before the key, System.arraycopy throws
     * IndexOutOfBoundsException. find always gets exactly keyLength_ bytes, so it cannot raise
     * 1057 here.
     */
    public boolean isDuplicate(byte[] data) throws WCIOException {
        byte[] key = new byte[keyLength_];
        System.arraycopy(data, keyOffset_, key, 0, keyLength_);
        if (this.find(key) != null) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Only the key bytes are compared. A null array, or one too short to hold the key, yields
     * false rather than an exception.
     */
    public boolean hasSameKey(byte[] data1, byte[] data2) {
        boolean same = true;
        if ((data1 != null) && (data2 != null) &&
            (data1.length >= (keyOffset_ + keyLength_)) &&
            (data2.length >= (keyOffset_ + keyLength_))) {
            for (int i=keyOffset_; i<keyOffset_ + keyLength_; i++) {
                if (data1[i] != data2[i]) {
                    same = false;
                    break;
                }
            }
        }
        else {
            same = false;
        }
        return same;
    }


    public void load(WCKeyFile keyFile) throws IOException {
        // Once the tree holds entries, load does nothing, so rows are never added to it twice.
        if (!idxTree_.isEmpty()) {
            return;
        }
        // The file is judged by its length only, not by its contents. A file that fails the test
        // is rebuilt from the key file.
        if (isPrimaryIndexValid()) {
            loadIndex();
        }
        else {
            build(keyFile);
        }
    }


    public boolean isPrimary() {
        return idxName_.equals("primary");
    }


    protected static String getIndexFileName(String fileName) {
        return buildFileName(fileName, IDX_FT);
    }


    /**
     * Replaces the extension of the incoming filename with
     * the given file type.
     *
     * @param fileName  incoming filename
     * @param fileType  incoming file type
     * @return String containing the modified filename.
     */
    private static final String buildFileName(String fileName, String fileType) {

        int fileSepOffset;
        String name;
        fileSepOffset = fileName.lastIndexOf(".");
        int dirSepOffset = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf(File.separatorChar));
        // The bound is >= 1 so a leading dot is not taken as an extension. Examples: "data.key"
        // becomes "data.idx", "keys" becomes "keys.idx" and ".key" becomes ".key.idx".
        // A dot in a directory name is not taken as an extension either.
        if ((fileSepOffset >= 1) && (fileSepOffset > dirSepOffset)) {
            name = new String(fileName.substring(0, fileSepOffset));
        }
        else {
            name = fileName;
        }
        name = name + "." + fileType;
        return name;
    }

    private void deleteOnDisk(WCKeyItem keyItem) throws IOException {
        int index = keyItem.getKeyIndex();
        // The cast to long keeps index * rowLength_ from overflowing int. Only the indicator byte
        // is overwritten, so later rows keep their row numbers.
        idxFile_.seek((long)index*rowLength_);
        idxFile_.writeByte(RECORD_DELETED);

        idxFile_.getFD().sync();
    }

    private void build(WCKeyFile keyFile) throws IOException {
        WCDataBlock dataBlock;
        RandomAccessFile tempFile = null;

        // The open handle is closed before its file is removed and replaced.
        idxFile_.close();
        WCFile.removeFile(idxFileName_);
        // Any leftover temp file is removed so the rebuild starts from an empty file.
        WCFile.removeFile(tempFileName_);
        tempFile = new RandomAccessFile(tempFileName_, "rw");
        boolean built = false;

        // The tree and row numbering restart at 0 so key indexes match row positions in the new
        // file.
        idxTree_ =  new WCVirtualTree(keyOffset_, keyLength_);
        row_ = 0;

        try {
            dataBlock = keyFile.read();
            while(dataBlock != null) {
                // A record that ends before keyOffset_ + keyLength_ stops the rebuild with an
                // exception. The index file is then left empty.
                if ((keyOffset_ + keyLength_) > dataBlock.getDataLen() ) {
                    throw new WCIOException("build: Key(" + (keyOffset_ + keyLength_) +
                        ") < record len (" + dataBlock.getDataLen() + ")");
                }

                idxTree_.addItem(WCKeyItem.getTreeKey(dataBlock.getData(), keyOffset_, keyLength_),
                    row_, dataBlock.getPosition());
                write(tempFile, dataBlock);
                row_++;
               dataBlock = keyFile.read();
            }
            tempFile.close();
            tempFile = null;
            // The index file appears under its real name only once every row is written.
            WCFile.renameFile(tempFileName_, idxFileName_);
            built = true;
        }
        finally {
            if (tempFile != null) {
                tempFile.close();
            }
            if (!built) {
                idxTree_ =  new WCVirtualTree(keyOffset_, keyLength_);
                row_ = 0;
            }
            // The file is reopened so that add and delete can keep using idxFile_.
            idxFile_ = new RandomAccessFile(idxFileName_, "rw");
        }
    }

    private void write(RandomAccessFile tempFile, WCDataBlock dataBlock) throws IOException {
        WCBufferedStream keyBuf = new WCBufferedStream(keyLength_+16);
        keyBuf.reset();
        keyBuf.buffer(RECORD_VALID);
        keyBuf.buffer(dataBlock.getData(), keyOffset_, keyLength_);
        keyBuf.bufferInt(dataBlock.getPosition());
        tempFile.write(keyBuf.getBuf(), 0, keyBuf.size());
        // Every row is synced on its own, so a large rebuild costs one sync per record.
        tempFile.getFD().sync();
    }

    private boolean isPrimaryIndexValid() throws IOException {
        long idxLength;
        boolean isValid = false;
        if (idxFile_ != null) {
            idxLength = idxFile_.length();
            // An empty file, or one that does not hold a whole number of rows, is invalid.
            // Example: with 15-byte rows, 45 bytes is valid (3 rows) and 44 bytes is not.
            if ((idxLength > 0) && ((idxLength % rowLength_) == 0)) {
                isValid = true;
            }
        }
        return isValid;
    }

    private void loadIndex() throws IOException {
        int i;
        int offset;
        byte recInd;
        byte[] key;
        int records;
        records = (int)(idxFile_.length()/rowLength_);
        key = new byte[keyLength_];
        idxTree_ =  new WCVirtualTree(keyOffset_, keyLength_);

        row_ = 0;
        // Rows are read one after another from the file pointer, which must stand at row 0.
        for (i=0; i<records; i++) {
            recInd = idxFile_.readByte();
            idxFile_.read(key);
            offset = idxFile_.readInt();
            // Deleted rows stay out of the tree but are still counted, so i remains the row's
            // position on disk.
            if (recInd == RECORD_VALID) {
                idxTree_.addItem(WCKeyItem.getTreeKey(key,0,keyLength_),
                    i, offset);
            }
        }
        // New rows are appended after every existing row, including deleted ones.
        row_ = records;
    }


    public static void main(String[] args) throws IOException {

    }

}
