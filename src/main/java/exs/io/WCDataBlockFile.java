/*
 * Stores records as blocks appended to a random-access file behind a 16-byte header that holds an
 * update count, attribute flags, the free-space percentage and the column count. A caller calls
 * open and then init, which reads the header or writes a new one and creates a compressor when the
 * compressed flag is set. Reads move forward from offset_, skip deleted blocks and follow a
 * parent's childPos_ to its relocated copy, so each record is seen once through its parent. An
 * update overwrites the block in place when it fits; otherwise it appends a child block, relinks
 * the parent and bumps the header's update count, as deletion also does.
 */
package exs.io;

import exc.client.WCZip;
import exc.com.WCBufferedStream;

import exs.serv.WCLogger;

import java.io.IOException;
import java.io.RandomAccessFile;

public class WCDataBlockFile {

	static final boolean	debug = false;

	// default percentage of block size reserved for updates
	static final byte	DEFAULT_FREESPACE_PCT = 20;

	// file header consists of:
	// int		 	-- update count
	// byte 			-- attributes
	// byte			-- free space pct
	// short			-- column count
	// int, int		-- reserved
	static final int	FILE_HEADER_LENGTH = 16;

	static final int	InitialCount = 1;

	/**
	 * Column index meaning every column; readNext then calls readData without a column argument.
	 */
	static final int 	ALL_COLS=-1;

	// 0 - compression 0 -- no compression
	//                  1 -- block compressed
	static final int	COMPRESSED=0x01;

	/**
	 * output_ is reused to serialize each block and is emptied by writeBuffer after a successful
	 * write; input_ buffers block header reads; each holds 64 KB.
	 */
	private WCBufferedStream	output_, input_;
	/**
	 * Stays null unless init finds the compressed flag in the header; it is handed to every block
	 * serialize and read call.
	 */
	private WCZip				zip_;


	protected RandomAccessFile	file_;
	protected String			fileName_;
	protected String			fileMode_;

	private boolean		endOfFile_;

	/**
	 * Starts just past the header; readNext treats offset_ equal to the file length as end of
	 * data.
	 */
	private long		offset_;			// next read position
	private long		prevOffset_;
	/**
	 * Mirrors the header's update count; markDeleted and updateDataBlock reread the header before
	 * incrementing, so the count stored on disk is the base.
	 */
	private int			modCount_;
	private byte		fileAttr_;
	protected byte		freeSpacePct_;	// block FreeSpace PCT declared when file created
	protected short		colCount_;      // column count for file

	/**
	 * Set after each successful seek and printed in the markDeleted failure dump.
	 */
	protected long lastSeekOffset_ = 0;

	protected WCDataBlockFile()
	{
	}

	protected WCDataBlockFile(String fname, String fmode)
	{
		this(fname, fmode, DEFAULT_FREESPACE_PCT, 0);
	}

	protected WCDataBlockFile(String fname, String fmode, byte freeSpacePct)
	{
		this(fname, fmode, freeSpacePct, 0);
	}

	/**
	 * Does no I/O: file_ stays null until open, and columns is narrowed to short.
	 */
	protected WCDataBlockFile(String fname, String fmode, byte freeSpacePct, int columns)
	{
		fileName_ = fname;
		fileMode_ = fmode;
		file_ = null;
		offset_ = FILE_HEADER_LENGTH;
		prevOffset_ = offset_;
		modCount_ = 0;									// header update count
		fileAttr_ = 0;
		freeSpacePct_ = freeSpacePct;
		colCount_ = (short)columns;

		output_ = new WCBufferedStream(1024 * 64);
		input_ = new WCBufferedStream(1024 * 64);
	}

	/**
	 * Adopts an already open handle so open is not needed, but init is still what reads or writes
	 * the header.
	 */
	protected WCDataBlockFile(String fname, String fmode, byte freeSpacePct, int columns, RandomAccessFile fileHandle) 
	{
		this(fname, fmode, freeSpacePct, columns);
		file_ = fileHandle;
	}


	protected void close() throws IOException
	{
		if(file_ != null)
		{
			file_.close();
			file_ = null;
		}
	}

	/**
	 * A child is deleted by flagging its parent, because scans reach the record only through the
	 * parent and pass over child blocks on their own.
	 */
	protected void delete(WCDataBlock block) throws IOException
	{
		if(block == null)
		{
			throw new WCIOException("delete", 101);
		}

		if(block.isChild())
		{
			markDeleted(block.parentPos_);
		}
		else
		{
			markDeleted(block.position_);
		}
	}

	protected final RandomAccessFile getFileHandle()
	{
		return file_;
	}

	public String getFileName()
	{
		return fileName_;
	}

	protected byte getFileAttr()
	{
		return fileAttr_;
	}

	protected String getFileMode()
	{
		return fileMode_;
	}

	protected byte getFreeSpacePct()
	{
		return freeSpacePct_;
	}

	protected int getModCount()
	{
		return modCount_;
	}

	protected boolean isOpen()
	{
		return file_ != null;
	}

	protected void open() throws IOException
	{
		open(false);
	}

	/**
	 * Only creates the handle; init must follow before any block is read or written.
	 */
	protected void open(boolean fCompressed) throws IOException
	{
		file_ = new RandomAccessFile(fileName_, fileMode_);
	}

	/**
	 * readFileHeader returns false only for an empty file, so the requested compression is applied
	 * only to a new file and an existing file keeps its stored flag.
	 */
	protected void init(boolean fCompressed) throws IOException 
	{
		if(!readFileHeader())
		{	// file is new
			setCompressed(fCompressed);
			writeFileHeader();
		}
		if(isCompressed())
		{
			zip_ = new WCZip();
		}
	}


	protected WCDataBlock read() throws IOException
	{
		return read(ALL_COLS);
	}

	/**
	 * Returns null at end of file; deleted blocks are passed over rather than returned.
	 */
	protected WCDataBlock read(int colIx) throws IOException
	{
		WCDataBlock block = null;

		block = readNext(true, colIx);
		while((block != null) && block.isDeleted())
		{
			block = readNext(true, colIx);
		}

		return block;
	}


	protected WCDataBlock readOffset(int offset) throws IOException
	{
		return readOffset(offset, ALL_COLS);
	}

	/**
	 * Moves the cursor to offset, and a deleted block there yields null instead of moving on to
	 * the next one.
	 */
	protected WCDataBlock readOffset(int offset, int colIx) throws IOException {
		WCDataBlock block = null;

		setOffset(offset);
		block = readNext(true, colIx);
		if((block != null) && block.isDeleted()) {
			block = null;
		}
		return block;
	}

	protected void reset()
	{
		setOffset(FILE_HEADER_LENGTH);
	}

	protected void update(WCDataBlock dataBlock) throws IOException
	{
		updateDataBlock(dataBlock, dataBlock.getData(), null);
	}

	protected void update(WCDataBlock dataBlock, byte[] data) throws IOException
	{
		updateDataBlock(dataBlock, data, null);
	}

	protected void update(WCDataBlock dataBlock, byte[] data, int[] colLen) throws IOException
	{
		updateDataBlock(dataBlock, data, colLen);
	}

	/**
	 * Sizes the array from the file length cast to int and fills it with a single read call.
	 */
	public static byte[] testReadFile(String fileName) throws IOException {
    	byte[] buf = null;
    	RandomAccessFile dataFile = new RandomAccessFile(fileName, "r");
    	try {
    	if (dataFile != null) {
    		long fileLen = dataFile.length();
    		buf = new byte[(int)fileLen];
    		dataFile.read(buf);
    	}
    	} finally {
    		dataFile.close();
    	}
    	return(buf);
	}
    
	public static void testWriteFile(String fileName, byte[] buf) throws IOException {
    	RandomAccessFile dataFile = new RandomAccessFile(fileName, "rw");
    	try {
    	if (dataFile != null) {
    		dataFile.write(buf);
    	}
    	} finally {
    		dataFile.close();
    	}
	}
    
	/**
	 * The new block takes this file's free-space percentage and column count and is appended at
	 * end of file.
	 */
	protected WCDataBlock write(byte[] data, int[] colLen) throws IOException
	{
		WCDataBlock block = null;

		if(data == null)
		{
			throw new WCIOException("write", 101);
		}

		block = new WCDataBlock(freeSpacePct_, colCount_);
		block.setData(data, colLen);
		block = write(block);

		return block;
	}


	// command takes a buffered block of data and writes it to the file
	protected void writeBuffer(WCBufferedStream stream) throws IOException
	{
		// sync forces the bytes to the device before returning; on failure the error carries the
		// byte count and the file pointer, and the stream is not reset.
		try
		{
			file_.write(stream.getBuf(), 0, stream.size());

			// synch file with OS
			file_.getFD().sync();

		}
		catch(IOException e)
		{
			throw new WCIOException(this, "writeBuffer"
									,"Error writing " + stream.size() + " bytes, "
									+"position="+file_.getFilePointer()+". "
									+"Msg="+e.getMessage()
									,fileName_
									,1004);
		}

		stream.reset();
	}


	// write DataBlock at EOF
	protected WCDataBlock write(WCDataBlock block) throws IOException
	{
		// The current file length becomes the block position, so each new block starts where the
		// previous one ended.
		block.position_ = (int)file_.length(); // EOF

		seekOffset(block.position_);
		block.toStream(output_, zip_);
		writeBuffer(output_);

		return block;
	}

	// testing utility -- outputs data blocks of file
	public void print() throws IOException
	{
		// Reads on from the current offset, not from the first block.
		WCDataBlock block = read();
		do
		{
			if(block != null)
			{
				block.print();
				block = read();
			}
		}
		while(block != null);
	}

	/**
	 * Overwrites freeSpacePct_ with the stored value and requires the stored column count to equal
	 * the one given to the constructor; the two reserved ints are read so the pointer ends at
	 * offset 16.
	 */
	private boolean readFileHeader() throws IOException
	{
		boolean readHeader = false;

		if(file_.length() > 0)
		{
			seekOffset(0L);
			modCount_ = file_.readInt();
			fileAttr_ = file_.readByte();
			freeSpacePct_ = file_.readByte();
			
			short colCount = file_.readShort();
			if (colCount != colCount_) {
				throw new IOException("File header column count=" +
						colCount + ". File opened with count=" +
						colCount_ + ". File may be corrupt.");
			}
			colCount_ = colCount;

			file_.readInt();	// skip
			file_.readInt();    // skip
			readHeader = true;
		}

		return readHeader;
	}


	/**
	 * 4 + 1 + 1 + 2 + 4 + 4 bytes make up the 16-byte FILE_HEADER_LENGTH.
	 */
	private void writeFileHeader() throws IOException
	{
		WCBufferedStream hdr = new WCBufferedStream(FILE_HEADER_LENGTH);

		// set hdr fields
		hdr.bufferInt(modCount_);
		hdr.bufferByte(fileAttr_);
		hdr.bufferByte(freeSpacePct_);
		hdr.bufferShort(colCount_);
		hdr.bufferInt(0);
		hdr.bufferInt(0);	// expansion

		seekOffset(0L);
		writeBuffer(hdr);
	}

	protected boolean isCompressed()
	{
		return (fileAttr_ & COMPRESSED) != 0;
	}

	private void setCompressed(boolean fCompressed)
	{
		if(fCompressed) {
			fileAttr_ |= COMPRESSED;
		}
	}

	/**
	 * An offset equal to the file length is accepted because it is the append point; anything
	 * beyond fails with code 1002.
	 */
	private void seekOffset(long offset) throws IOException
	{
		if(offset <= file_.length())
		{
			try
			{
				file_.seek(offset);
				lastSeekOffset_ = offset;

			}
			catch(IOException e)
			{
				throw new WCIOException("seekOffset: error seeking to offset="
										+ offset
										+ " msg=" + e.getMessage()
									   );
			}
		}
		else
		{
			throw new WCIOException("seekOffset: +offset", 1002);
		}
	}


	// mark this block as deleted at the given position but don't remove from file!
	private void markDeleted(long position) throws IOException
	{
		WCDataBlock block = null;

		seekOffset(position);
		block = new WCDataBlock(freeSpacePct_, colCount_);
		try {
			block.readDataHeader(file_, input_);
		} catch (IOException e) {
			WCLogger.debugLog(this, "DataBlock Dump: Offset=" + offset_ 
					+ " Last Seek Offset=" + lastSeekOffset_
					+ " FilePtr=" + file_.getFilePointer()
					+ "\n" 
					+ block.toString());
			throw(e);
		}

		seekOffset(position);
		block.setDeleted();
		writeDataBlockHeader(block);

		// update the file modcount
		readFileHeader();
		modCount_++;
		writeFileHeader();
	}


	private final void setOffset(long offset)
	{
		prevOffset_ = offset_;
		offset_ = offset;
	}


	private void writeDataBlockHeader(WCDataBlock block) throws IOException
	{
		WCBufferedStream stream = new WCBufferedStream(block.getHeaderLen());

		block.headerToStream(stream);
		writeBuffer(stream);
	}


	/**
	 * For a parent P whose childPos_ points to C, the block at C is read with child following off
	 * and tagged with P's position, and offset_ moves past P. When a scan later reaches C
	 * directly, the block is a child, so it is skipped and the next block is returned instead.
	 */
	private WCDataBlock readNext(boolean fallowChildren, int colIx) throws IOException
	{
		WCDataBlock parentBlock = null;
		WCDataBlock block = null;

		if(offset_ == file_.length())
		{
			return null;
		}
		else
		{
			seekOffset(offset_);
		}

		block = new WCDataBlock(freeSpacePct_, colCount_);
		block.readDataHeader(file_, input_);

		if(block.isDeleted())
		{
			// skip to next data block
			file_.skipBytes(block.getBlockLen() - block.getHeaderLen() );
		}
		else
		{
			// get first child block if one is present
			if(block.childPos_ > 0)
			{
				parentBlock = block;
				setOffset(block.childPos_);
				block = readNext(false, colIx);

				// need to set parent
				if(block != null)
				{
					block.parentPos_ = parentBlock.position_;
				}
			}
			else
			{
				// get data in block
				if (colIx == ALL_COLS) {
					block.readData(file_, zip_);
      			}
				else {
					block.readData(file_, zip_, colIx);
				}

				// if child block, get parent block and logically return parent not child
				if(fallowChildren && block.isChild())
				{
					// Skips past this child and recurses to return the next block.
					setOffset(block.position_+block.getBlockLen());
					block = readNext(true, colIx);
				}
			}
		}

		// set new offset_ on file
		if(parentBlock == null)
		{
			// Only a block with no parent moves the cursor here; after a relocated copy is read,
			// the parent's end is used below.
			if((block != null) && (block.parentPos_ == 0))
			{
				setOffset(block.position_+block.getBlockLen());
			}
		}
		else
		{
			setOffset(parentBlock.position_+parentBlock.getBlockLen());
		}

		return block;
	}


	/**
	 * The block is serialized first so the fit test can use the new data length.
	 */
	private void updateDataBlock(WCDataBlock block, byte[] data, int[] colLen) throws IOException
	{
		if(block == null)
		{
			throw new WCIOException(this.getClass().getName() + ".updateDataBlock", 101);
		}

		if(data == null)
		{
			throw new WCIOException(this.getClass().getName() + ".updateDataBlock", 102);
		}
		
		if(colCount_ > 0 && colLen == null) {
			throw new WCIOException(this.getClass().getName() + ".updateDataBlock "
					   + "file defined with "
					   + "columns but no column lengths provided.");
      	}

		block.setData(data, colLen);

		block.toStream(output_, zip_);

		// The new data fits in the space the block reserved, so its old position is overwritten.
		if(block.getAvailable() >= block.getDataLen())
		{
			seekOffset(block.position_);
			block.incrUpdateCount()	;
			writeBuffer(output_);
		}
		else
		{
			// write new child block and update parent header
			WCDataBlock child = new WCDataBlock(freeSpacePct_, colCount_);
			child.setData(data, colLen);
			child.setChild(true);
			child.setUpdateCount(block.getUpdateCount() + 1);

			child = write(child);

			// update child and parent block headers with correct data
			if(!block.isChild())
			{
				// The parent always names the top-level block, so when a child is updated again
				// the parent points straight at the newest child and the older child stays in the
				// file as a skipped child block.
				child.parentPos_ = block.position_;
			}
			else
			{
				child.parentPos_ = block.parentPos_;
			}

			updateParent(child.parentPos_, child.position_);

			// update file header
			readFileHeader();
			modCount_++;
			writeFileHeader();

			// update the actual structure of record updated
			block.copyFields(child);
		}
	}


	// update the parent block relative to position parentPos w/childPos
	private void updateParent(int parentPos, int childPos) throws IOException
	{
		seekOffset(parentPos);
		WCDataBlock parentBlock = new WCDataBlock(freeSpacePct_, colCount_);
		parentBlock.readDataHeader(file_, input_);
		parentBlock.childPos_ = childPos;

		seekOffset(parentPos);
		writeDataBlockHeader(parentBlock);
	}


	/**
	 * Demonstrates the cycle with five columns; each dbLen row sums to its string's length, for
	 * example 1+2+3+4+5 = 15 for the first row. Each block is updated, then every block is
	 * deleted, and the last loop prints whatever blocks are left.
	 */
	public static void main(String[] args) throws IOException
	{
		String workingDirectory = "d:\\work\\";

		// array of increasing update indexes to use on sample data
		int[][] upLen =
		{
			{1,   0,  0,  0, 0},
			{59,  1,  1,  1, 0},
			{1,  58,  1,  1, 1}
		};

		String[] upData =
		{
			"A",
			"X111111111111111111111111111111111111111111111111111111111111X",
			"CBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBC"
		};

		// sample data in form "122333444455555", "666666...0000000000"
		String[] dbData =
		{
			"122333444455555",
			"6666667777777888888889999999990000000000",
			"BBBBBBBBBBBCCCCCCCCCCCCDDDDDDDDDDDDDEEEEEEEEEEEEEEFFFFFFFFFFFFFFF"
		};

		// lengths for temp data
		int[][] dbLen =
		{
			{1,2,3,4,5},
			{6,7,8,9,10},
			{11,12,13,14,15}
		};

		WCDataBlockFile db = new WCDataBlockFile(workingDirectory + "temp1.txt", "rw", (byte)10, 5);
		db.open(false);
		db.init(false);

		// write the data to the file as 3 data blocks
		for(int i = 0; i < dbData.length; i++)
		{
			db.write(dbData[i].getBytes(), dbLen[i]);
		}

		WCDataBlock block = null;

		// read back - one record at a time, and update with next up context
		int counter = 0;
		do
		{
			block = db.read();
			if(block != null)
			{
				System.out.println(new String(block.getData()));
				db.update(block, upData[counter].getBytes(), upLen[counter]);
				counter++;
			}
		}
		while(block != null);

		// now read back the blocks and mark as deleted
		db.reset();
		do
		{
			block = db.read();
			if(block != null)
			{
				System.out.println(new String(block.getData()));
				db.delete(block);
			}
		}
		while(block != null);

		// now read back any remaining blocks
		db.reset();
		do
		{
			block = db.read();
			if(block != null)
			{
				System.out.println(new String(block.getData()));
			}
		}
		while(block != null);
	}
}
