package exs.io;

import exc.client.WCZip;
import exc.com.WCBufferException;
import exc.com.WCBufferedStream;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.DataFormatException;

/**
 * Physical representation of the data block stored on disk.
 * The data stored in the block is not parsed in any way by this class so
 * any format can be stored within the dataBlock.
 *
 */
public class WCDataBlock {
    /**
     * Written at both ends of the header. isValid checks both to catch a read from an offset that
     * is not a block header.
     */
    static final short HEADER_DELIM = (short)0xAAAA;
    /**
     * Fixed header bytes: 2+4+4+2+2+4+4+4+2 for the fields, plus 14 filler and 2 for the end
     * delimiter, total 44. Each column adds two ints, see getHeaderLen.
     */
    static final int HEADER_LENGTH = 44;
    static final int FILLER_LENGTH = 14;
    /**
     * Bits in blockAttr_. It is a short, so 0x8000 lands in the sign bit. The & tests still work
     * after sign extension.
     */
    static final int CHILD_BLOCK  = 0x8000;
    static final int DELETED_BLOCK = 0x4000;

    private short blockHdrStart_;
    private int   blockLen_;    /* total length of data block */
    private int   dataLen_;     /* length of the actual data */
    private short blockAttr_;   /* child, deleted bits */
    private short updateCount_; /* number of protected updates */
    protected int position_;    /* position in parent data file. */
    protected int childPos_;
    private int origLen_;       /* original size before compression */
    private short colCount_;    /* number of cols in data block */
    private byte[] filler_;
    private short blockHdrEnd_;

    private int[] origColLens_;
    private int[] colOffsets_;
    private byte[] data_;       /* data record */
    protected int parentPos_;

    /* Buffer the block header is read into from disk. */
    private byte[] buffer_;
    private int freeSpacePct_;
    /**
     * Cleared once a header is read from disk, so the stored block length is kept rather than
     * recomputed from the data.
     */
    private boolean fCalcBlockSize;

    /**
     * Creates a WCDataBlock and sets the free space percentage and
     * column count (0 if no columns are defined).
     */
    WCDataBlock(int freeSpacePct, int colCount) {
        // Free space must be 0 to 99 percent.
        if (freeSpacePct < 0 || freeSpacePct >= 100) {
            throw new IllegalArgumentException(getClass().getName() + " : invalid " +
                                               "free space pct=" + freeSpacePct);
        }

        if (colCount < 0) {
            throw new IllegalArgumentException(getClass().getName() + " : invalid " +
                                               "column count=" + colCount);
        }

        blockHdrStart_ = HEADER_DELIM;
        // The column count fixes the header size and the column array sizes. Any header read later
        // must have the same count.
        colCount_ = (short)colCount;
        blockLen_ = getHeaderLen();
        blockHdrEnd_ = HEADER_DELIM;
        // Holds exactly one header, e.g. 5 columns: 44 + 5*8 = 84 bytes.
        buffer_ = new byte[getHeaderLen()];
        origColLens_ = new int[colCount];
        colOffsets_ = new int[colCount];
        filler_ = new byte[FILLER_LENGTH];
        freeSpacePct_ = freeSpacePct;
        fCalcBlockSize = true;
    }

    /**
     * Returns true if both header delimiters are valid. Does not test
     * whether the rest of the header data is valid.
     */
    public boolean isValid() {
        if (blockHdrStart_ == HEADER_DELIM && blockHdrEnd_ == HEADER_DELIM)
            return true;

        return false;
    }

    /**
     * Returns true if the block contains data but the block
     * has been deleted by the user.
     */
    protected boolean isDeleted() {
        if ((blockAttr_ & DELETED_BLOCK) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Returns true if the block is a child block.
     */
    protected boolean isChild() {
        if ((blockAttr_ & CHILD_BLOCK) != 0) {
            return true;
        }

        return false;
    }

    protected final int[] getColLens() {
        return origColLens_;
    }

    public final byte[] getData() {
        return data_;
    }

    /* Current position of block in file. */
    public final int getPosition() {
        // When parentPos_ is positive it is returned instead of the block's own position.
        if (parentPos_ > 0) {
          return parentPos_;
        }

        return position_;
    }

    /* Index of the record in the data file: its block position. */
    public final int getRecordIndex() {
        return getPosition();
    }

    /* The data record as text (platform charset, as the keys are written). */
    public final String getString() {
        return new String(data_);
    }

    /* Length of the actual data record */
    public final int getDataLen() {
        return dataLen_;
    }

    /* Entire block length used for data and empty space. */
    public final int getBlockLen() {
        return blockLen_;
    }

    public final int getHeaderLen() {
        // Example: 3 columns give 44 + 3*4*2 = 68 bytes.
        return HEADER_LENGTH + colCount_ * 4 * 2;
    }

    /* Space in the block available for data */
    public int getAvailable() {
        // Includes free space. Before any data is set this is 0, because blockLen_ starts at the
        // header length.
        return blockLen_ - getHeaderLen();
    }

    /* Get the number of updates protected by this 'DataSet' or 'Block' */
    protected short getUpdateCount() {
        return updateCount_;
    }

    /* Increment number of updates done. */
    protected void incrUpdateCount() {
        updateCount_++;
    }

    protected void setChild(boolean isChild) {
        if (isChild)
            blockAttr_ |= CHILD_BLOCK;
    }

    protected void setData(byte[] data) throws WCIOException {
        setData(data, null);
    }

    /**
     * colLens needs one entry per column, with a sum no larger than data.length; e.g. {1,2,3,4,5}
     * needs at least 15 bytes. data is stored by reference, not copied.
     */
    protected void setData(byte[] data, int[] colLens) throws WCIOException {
        int len;

        if (data == null) {
            throw new WCIOException(getClass().getName() + ".setData: data", 101);
        }

        if (colLens != null && colCount_ != colLens.length) {
            throw new WCIOException(getClass().getName() + ".setData: colLens", 102);
        }

        data_ = data;
        dataLen_ = data_.length;

        len = 0;

        for (int i = 0; colLens != null && i < colCount_; i++) {
            origColLens_[i] = colLens[i];
            len += colLens[i];
        }

        if (len > dataLen_) {
            throw new WCIOException(getClass().getName() + " setData: col lens=" + len +
                                    " > data len=" + dataLen_);
        }

        /* Recalculate block length from the data length and free space */
        if (fCalcBlockSize) {
            blockLen_ = calcBlockLen(data.length);
        }
    }

    protected void setDeleted() {
        blockAttr_ |= DELETED_BLOCK;
    }

    protected void setUpdateCount(int count) {
        if (count >= 0) {
            updateCount_ = (short)count;
        }
    }

    /**
     * Copies header and position fields for this block's column count. filler_ and colCount_ are
     * kept, and data_ is shared with the source.
     */
    protected void copyFields(WCDataBlock source) {
        blockHdrStart_ = source.blockHdrStart_;
        blockLen_ = source.blockLen_;   /* total length of data block */
        dataLen_ = source.dataLen_;     /* length of the actual data */
        blockAttr_ = source.blockAttr_;   /* child, deleted bits */
        updateCount_ = source.updateCount_; /* number of protected updates */
        position_ = source.position_;    /* position in parent data file. */
        childPos_ = source.childPos_;
        origLen_ = source.origLen_;       /* original size before compression */
        blockHdrEnd_ = source.blockHdrEnd_;
        data_ = source.data_;
        parentPos_ = source.parentPos_;

        for (int i = 0; i < colCount_; i++) {
            origColLens_[i] = source.origColLens_[i];
            colOffsets_[i] = source.colOffsets_[i];
        }
    }

    /* Read the first part of the data block into the private data members. */
    private void headerFromStream(WCBufferedStream stream) throws WCBufferException {
        // Field order and widths must match headerToStream exactly, since this is the on-disk
        // layout.
        blockHdrStart_ = stream.unbufferShort();
        blockLen_ = stream.unbufferInt();
        dataLen_ = stream.unbufferInt();
        blockAttr_ = stream.unbufferShort();
        updateCount_ = stream.unbufferShort();
        position_ = stream.unbufferInt();
        childPos_ = stream.unbufferInt();
        origLen_ = stream.unbufferInt();
        colCount_ = stream.unbufferShort();

        filler_ = stream.unbuffer(FILLER_LENGTH);

        // Fills arrays sized at construction, so a header with more columns than this block was
        // built for cannot be read.
        for (int i = 0; i < colCount_; i++) {
            origColLens_[i] = stream.unbufferInt();
            colOffsets_[i] = stream.unbufferInt();
        }

        blockHdrEnd_ = stream.unbufferShort();
    }

    protected WCBufferedStream headerToStream(WCBufferedStream stream) {
        // Reset first so the header starts at offset 0 of the stream.
        stream.reset();
        stream.bufferShort(blockHdrStart_);
        stream.bufferInt(blockLen_);
        stream.bufferInt(dataLen_);
        stream.bufferShort(blockAttr_);
        stream.bufferShort(updateCount_);
        stream.bufferInt(position_);
        stream.bufferInt(childPos_);
        stream.bufferInt(origLen_);
        stream.bufferShort(colCount_);

        stream.buffer(filler_);

        for (int i = 0; i < colCount_; i++) {
            stream.bufferInt(origColLens_[i]);
            stream.bufferInt(colOffsets_[i]);
        }

        stream.bufferShort(blockHdrEnd_);
        return stream;
    }

    /* Write out this data block to a stream object. */
    protected WCBufferedStream toStream(WCBufferedStream stream, WCZip zip) {
        byte[] bytes;

        /* If columns are defined, process them separately. */
        if (colCount_ > 0) {
            return colsToStream(stream, zip);
        }

        // origLen_ keeps the unzipped size needed to unzip on read. dataLen_ becomes the stored,
        // zipped size.
        if (zip != null) {
            bytes = zip.zip(data_);
            origLen_ = data_.length;
            dataLen_ = bytes.length;
        }
        else {
            bytes = data_;
            origLen_ = bytes.length;
            dataLen_ = bytes.length;
        }

        /* Recalculate block length from the data length and free space */
        if (fCalcBlockSize) {
            blockLen_ = calcBlockLen(dataLen_);
        }

        // The header is written after the lengths are updated, so it describes the bytes that
        // follow.
        headerToStream(stream);
        stream.buffer(bytes);
        bufferFreeSpace(stream);

        return stream;
    }

    /**
     * Each column is zipped on its own, and colOffsets_ records where each starts in the stored
     * data. A single column can then be read and unzipped without the others.
     */
    private WCBufferedStream colsToStream(WCBufferedStream stream, WCZip zip) {
        byte[] bytes;

        if (zip != null) {
            WCBufferedStream cols = new WCBufferedStream(data_.length);
            int offset;
            colOffsets_[0] = 0;
            offset = 0;

            byte[] colBytes;
            for (int i = 0; i < colCount_; i++) {
                colBytes = zip.zip(data_, offset, origColLens_[i]);
                cols.buffer(colBytes);

                // Next column's offset = this column's zipped length + its offset.
                if (i + 1 < colCount_)
                    colOffsets_[i + 1] = colBytes.length + colOffsets_[i];

                offset += origColLens_[i];
            }

            bytes = cols.toBytes();
            dataLen_ = bytes.length;
            origLen_ = data_.length;
        }
        else {
            bytes = data_;
            origLen_ = bytes.length;
            dataLen_ = bytes.length;

            colOffsets_[0] = 0;

            // Unzipped, the offsets are running sums of the column lengths: {1,2,3,4,5} gives
            // {0,1,3,6,10}.
            for (int i = 0; i < colCount_ - 1; i++) {
                colOffsets_[i + 1] = origColLens_[i] + colOffsets_[i];
            }
        }

        /* Recalculate block length from the data length and free space */
        if (fCalcBlockSize) {
            blockLen_ = calcBlockLen(dataLen_);
        }

        headerToStream(stream);
        stream.buffer(bytes);
        bufferFreeSpace(stream);

        return stream;
    }

    private void bufferFreeSpace(WCBufferedStream stream) {
        // Pads the block out to blockLen_ with zero bytes; e.g. blockLen 106, header 84, data 15
        // leaves 7.
        int freeSpaceLen = blockLen_ - getHeaderLen() - dataLen_;

        if (freeSpaceLen > 0) {
            byte[] nullData = new byte[freeSpaceLen];
            stream.buffer(nullData);
        }
    }

    /**
     * Read the data associated with this object and fill the data_ member.
     */
    protected void readData(RandomAccessFile file, WCZip zip, int col) throws IOException {
        // Expects the file pointer at the start of this block's data, as left by readDataHeader.
        // The column offset is skipped from there.
        int colLen;

        if (col < 0 || col >= colCount_ || colCount_ == 0) {
            throw new WCIOException(getClass().getName() + " readData: invalid " +
                                    "col=" + col + " columns=" + colCount_);
        }

        // The last column runs to the end of the stored data, e.g. offsets {0,1,3,6,10} with
        // dataLen 15 give length 5.
        if (col == colCount_ - 1) {
            colLen = dataLen_ - colOffsets_[col];
        }
        else {
            colLen = colOffsets_[col + 1] - colOffsets_[col];
        }

        data_ = new byte[colLen];
        file.skipBytes(colOffsets_[col]);
        int bytesRead = file.read(data_);

        if (bytesRead < 0) {
            // read returns -1 only when end of file comes before any byte.
            throw new IOException("End of file reached reading " + colLen + " bytes.");
        }

        if (bytesRead >= 0 && zip != null) {
            try {
                // origColLens_ gives the column's unzipped size.
                data_ = zip.unzip(data_, origColLens_[col]);
            }
            catch (DataFormatException e) {
                throw new IOException("Error unzipping record at position " + position_ +
                                      ". Error=" + e.getMessage());
            }
        }
    }

    /**
     * Read the data associated with this object and fill the data_ member.
     */
    protected void readData(RandomAccessFile file, WCZip zip) throws IOException {
        // Reads the whole stored data area. With columns, each is unzipped at its own offset and
        // the results are joined in column order, giving back the original layout.
        data_ = new byte[dataLen_];
        int bytesRead = file.read(data_);

        if (bytesRead >= 0) {
            if (zip != null) {
                try {
                    if (colCount_ == 0) {
                        data_ = zip.unzip(data_, origLen_);
                    }
                    else {
                        WCBufferedStream stream = new WCBufferedStream(data_.length);
                        byte[] colData;
                        int len;

                        for (int i = 0; i < colCount_; i++) {
                            if (i == colCount_ - 1) {
                                len = dataLen_ - colOffsets_[i];
                            }
                            else {
                                len = colOffsets_[i + 1] - colOffsets_[i];
                            }

                            colData = zip.unzip(data_, colOffsets_[i], len, origColLens_[i]);
                            stream.buffer(colData);
                        }

                        data_ = stream.toBytes();
                    }
                }
                catch (DataFormatException e) {
                    throw new IOException("Error unzipping record at position " + position_ +
                                          ". Error=" + e.getMessage());
                }
            }
        }
        else {
            // read returns -1 only when end of file comes before any byte.
            throw new IOException("End of file reached reading " + dataLen_ + " bytes.");
        }
    }

    /*
     * Read only the header information for this data block. The data can
     * be read later by calling readData.
     */
    protected void readDataHeader(RandomAccessFile file, WCBufferedStream stream)
        throws IOException {

        // Start offset is kept only for the error messages.
        long start = file.getFilePointer();
        file.read(buffer_);
        stream.setBuffer(buffer_);

        /* Read header and retrieve info. */
        try {
            // Set before parsing so the on-disk block length survives later setData or toStream
            // calls.
            fCalcBlockSize = false;
            headerFromStream(stream);
        }
        catch (WCBufferException e) {
            throw new WCIOException("readDataHeader: Offset=" + start + " msg=" +
                                    e.getMessage(), 1000);
        }

        // Misplaced delimiters mean the offset did not point at a block header.
        if (!isValid()) {
            throw new WCIOException("readDataHeader: Offset=" + start, 1000);
        }
    }

    /**
     * Calculates the size of the block the needs to be allocated based upon
     * free Space on the block.
     */
    private int calcBlockLen(int dataLen) {
        double blockLen;

        if (freeSpacePct_ > 0) {
            // Free space is added on top of the data, then truncated, then the header is added: 15
            // bytes at 50% give 22.5 -> 22, plus 84 for 5 columns = 106.
            blockLen = dataLen * (1 + (double)freeSpacePct_ / 100);
        }
        else {
            blockLen = dataLen;
        }

        return (int)blockLen + getHeaderLen();
    }

    private int getFreeSpace() {
        return blockLen_ - getHeaderLen() - dataLen_;
    }

    public void print() {
        System.out.print(toString());
    }

    public String toString() {
        String status;

        if (isDeleted()) {
            status = "Deleted";
        }
        else {
            if (isChild()) {
                status = "Child Block";
            }
            else {
                status = "Parent Block";
            }
        }

        StringBuffer buf = new StringBuffer(256);

        buf.append("DataBlock:\n");
        buf.append(" Status  : ");
        buf.append(blockAttr_);
        buf.append(" Desc: ");
        buf.append(status);
        buf.append("\n");
        buf.append(" BlockLen: ");
        buf.append(blockLen_);
        buf.append("\n");
        buf.append(" DataLen : ");
        buf.append(dataLen_);
        buf.append("\n");
        buf.append(" Parent  : ");
        buf.append(parentPos_);
        buf.append("\n");
        buf.append(" Position: ");
        buf.append(position_);
        buf.append("\n");
        buf.append(" ChildPos: ");
        buf.append(childPos_);
        buf.append("\n");
        buf.append(" UpdCount: ");
        buf.append(updateCount_);
        buf.append("\n");

        return buf.toString();
    }

    /**
     * Round trip with the five-column sample: write zipped, parse the header back from the stream,
     * then write again.
     */
    public static void main(String args[]) throws WCBufferException, IOException {
        String test = "122333444455555";
        int[] cols = { 1, 2, 3, 4, 5 };

        WCZip zip = new WCZip();
        WCDataBlock dataBlock = new WCDataBlock(50, 5);
        dataBlock.setData(test.getBytes(), cols);

        System.out.println("Available=" + dataBlock.getAvailable());

        WCBufferedStream stream = new WCBufferedStream();

        dataBlock.toStream(stream, zip);
        dataBlock.headerFromStream(stream);
        dataBlock.toStream(stream, zip);
    }
}
