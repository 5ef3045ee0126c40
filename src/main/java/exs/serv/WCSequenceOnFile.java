package exs.serv;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

//////////////////////////////////////////////////////////////////////////////
//
// CONTAX
//
// Module:             WCSequenceOnFile.java - ContaX Sequence Number Provider
//
// Description:
//  This is a file implementation of the ContaX Sequence interface.  This
// class supports allocating sequence numbers within a specified range.
//
//////////////////////////////////////////////////////////////////////////////

public class WCSequenceOnFile implements WCSequence
{
// Constants

	private static final int MaxValue = Integer.MAX_VALUE - 1;

// Static fields

	private static String seqPath_ = null;

// Instance variables

	private String seqName_;				// Sequence name
	private String seqFileName_;			// Full name of file containing sequence number
	private int seqMax_;					// Max sequence number
	private int seqMin_;					// First sequence number
	private int currNum_;					// Current number

	private RandomAccessFile seqFile_;		// Holds the file containing the sequence number

//////////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////////

	protected WCSequenceOnFile(String seqName, int seqMin, int seqMax)
		throws WCSequenceException
	{
// Validate parameters

		if(seqName == null)
		{
			throw new WCSequenceException(
				getClass().getName().concat(": seqName not supplied."),
				100);
		}

		if(seqMin < 0 || seqMin > seqMax)
		{
			throw new WCSequenceException(
				getClass().getName().concat(": seqMin invalid."),
				102);
			}

		if(seqMax <= 0 || seqMax > MaxValue)
		{
			throw new WCSequenceException(getClass().getName().concat(": seqMax invalid."),
				103);
		}

// Put into instance variables

		seqName_ = seqName;
		// The file is named exactly after seqName, without the upper-casing and padding the
		// database version applies, inside the factory's sequence path.
		seqFileName_ = String.valueOf(new StringBuffer(String.valueOf(WCSequenceFactory.getSeqPath())).append(
			File.separator).append(seqName_));
		seqMax_ = seqMax;
		seqMin_ = seqMin;

		// Read curr num from file

		currNum_ = loadSeqNum();

		// currNum_ holds the last number issued. seqMin_ - 1 means none has been issued yet, so
		// the first next() returns seqMin_. A stored value below the range is treated the same
		// way.
		if(currNum_ < seqMin_)
			currNum_ = seqMin_ - 1;
	}

//////////////////////////////////////////////////////////////////////////////
// Public methods
//////////////////////////////////////////////////////////////////////////////

//////////////////////////////////////////////////////////////////////////////
// Get the current sequence number, without advancing to the next number
//////////////////////////////////////////////////////////////////////////////

	public synchronized int curr()
	{
		// Before any number is issued this reports seqMin_.
		return(currNum_ < seqMin_ ? seqMin_ : currNum_);
	}

//////////////////////////////////////////////////////////////////////////////
// Get the next sequence number. If the file cannot be written this method
// will throw a WCSequenceException.
//////////////////////////////////////////////////////////////////////////////

	public synchronized int next()
		throws WCSequenceException
	{
		// Wraps to seqMin_ once past seqMax_. With min 1 and max 3 the numbers run 1, 2, 3, 1.
		currNum_++;

		if(currNum_ > seqMax_)
			currNum_ = seqMin_;

		// The number is saved before it is returned, so a restart resumes after it instead of
		// issuing it again.
		saveSeqNum(currNum_);

		return(currNum_);
	}

//////////////////////////////////////////////////////////////////////////////
// Peek at the next sequence number without advancing it
//////////////////////////////////////////////////////////////////////////////

	public synchronized int peek()
	{
		// Same wrap rule as next(), but nothing is saved.
		int curr = currNum_ + 1;
		if(curr > seqMax_)
			curr = seqMin_;
		return(curr);
	}

//////////////////////////////////////////////////////////////////////////////
// Get max of sequence
//////////////////////////////////////////////////////////////////////////////

	public int getMaxSeq()
	{
		return(seqMax_);
	}

//////////////////////////////////////////////////////////////////////////////
// Get min of sequence
//////////////////////////////////////////////////////////////////////////////

	public int getMinSeq()
	{
		return(seqMin_);
	}

//////////////////////////////////////////////////////////////////////////////
// Close sequence
//////////////////////////////////////////////////////////////////////////////

	public void close()
		throws WCSequenceException
	{
		try
		{
			// The file stays open from construction until close, and every save reuses this
			// handle.
			seqFile_.close();
		}
		catch(IOException e)
		{
			throw new WCSequenceException(String.valueOf(new StringBuffer(String.valueOf(
				String.valueOf(getClass().getName()))).append(": Error closing file ").append(
					seqFileName_).append(" Msg=").append(e.getMessage())));
		}
	}

//////////////////////////////////////////////////////////////////////////////
// Private Methods
//////////////////////////////////////////////////////////////////////////////

//////////////////////////////////////////////////////////////////////////////
// Read sequence number from file. If the file is empty seqMin_-1 is
// returned.
//////////////////////////////////////////////////////////////////////////////

	private int loadSeqNum()
		throws WCSequenceException
	{
		int num = 0;
		try
		{
// Open the file

			seqFile_ = new RandomAccessFile(seqFileName_, "rw");
			// Mode "rw" creates a missing file, so a new sequence shows up as length 0. A used
			// file holds exactly one 4-byte int written by writeInt. Any other length is rejected.
			long len = seqFile_.length();

// File does not yet exist (hasn't been used before)

			if(len == 0)
				num = seqMin_ - 1;
			else if(len == 4)
				num = seqFile_.readInt();
			else
			{
				closeSeqFileQuietly();
				throw new WCSequenceException(String.valueOf(new StringBuffer(String.valueOf(
					String.valueOf(getClass().getName()))).append(": Invalid file length=").append(len)));
			}
		}
		catch(IOException e)
		{
			closeSeqFileQuietly();
			throw new WCSequenceException(String.valueOf(new StringBuffer(String.valueOf(
				String.valueOf(getClass().getName()))).append(": Error reading file ").append(
					seqFileName_).append(" Msg=").append(e.getMessage())));
		}
		return(num);
	}

//////////////////////////////////////////////////////////////////////////////
// Close the sequence file if it was opened, ignoring any close error
//////////////////////////////////////////////////////////////////////////////

	private void closeSeqFileQuietly()
	{
		try
		{
			if(seqFile_ != null)
				seqFile_.close();
		}
		catch(IOException e)
		{
		}
	}

//////////////////////////////////////////////////////////////////////////////
// Save a sequence number to the open file
//////////////////////////////////////////////////////////////////////////////

	private void saveSeqNum(int num)
		throws WCSequenceException
	{
		try
		{
			// Overwriting from offset 0 keeps the file at 4 bytes, the only non-empty length
			// loadSeqNum accepts.
			seqFile_.seek(0);
			seqFile_.writeInt(num);
			// sync forces the write to the device before next() returns the number.
			seqFile_.getFD().sync();
		}
		catch(IOException e)
		{
			throw new WCSequenceException(String.valueOf(new StringBuffer(String.valueOf(
				String.valueOf(getClass().getName()))).append(": Error writing file ").append(
					seqFileName_).append(" Msg=").append(e.getMessage())));
		}
	}
}

/** End of File */
