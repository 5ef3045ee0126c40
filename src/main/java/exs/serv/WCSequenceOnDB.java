package exs.serv;

import exc.com.GRow;
import exc.com.WCUtil;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBUtil;

import java.sql.Types;

//////////////////////////////////////////////////////////////////////////////
//
// CONTAX
//
// Module:             WCSequenceOnDB.java - ContaX Sequence Number Provider
//
// Description:
//  This is a database implementation of the ContaX Sequence interface.  This class supports allocating sequence
//  numbers within a specified range.
//
//////////////////////////////////////////////////////////////////////////////

public class WCSequenceOnDB implements WCSequence
{
// SQL Constants

	private static final String SEL_SEQ =			// Select sequence
		"SELECT SEQNUM, SERVERID FROM SEQ WHERE SEQNAME=?";

	/**
	 * SEL_SEQ reads SEQNUM and SERVERID for one name; at most one row is used, as row 0 of the
	 * result.
	 */
	private static final int[] SEL_COL =			// Column list for SEL_SEQ
		{
			Types.CHAR								// Sequence number
		};

	private static final String INS_SEQ =			// Insert sequence
		"INSERT INTO SEQ (SEQNAME,SEQNUM,SERVERID) VALUES(?,?,?)";

	private static final int[] INS_COL =			// Column list for INS_SEQ
		{
			Types.CHAR,								// Sequence Name
			Types.INTEGER,							// Sequence Num
			Types.VARCHAR							// Server Token
		};

	private static final String UPD_SEQ =			// Update sequence
		"UPDATE SEQ SET SEQNUM=?,SERVERID=? WHERE SEQNAME=? AND SERVERID=?";

	private static final int[] UPD_COL =			// Column list for UPD_SEQ
		{
			Types.INTEGER,							// Sequence Num
			Types.CHAR,								// Server Token
			Types.VARCHAR,							// Sequence name
			Types.VARCHAR							// Expected server token
		};

// Constants

	private static final int MaxValue = Integer.MAX_VALUE - 1;

// Instance variables

	private String seqName_;				// Sequence name
	private int seqMax_;					// Max sequence number
	private int seqMin_;					// First sequence number
	private WCDBConnection conn_;			// Database connection object

//////////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////////

	protected WCSequenceOnDB(String seqName, int seqMin, int seqMax)
		throws WCSequenceException
	{
// Validate parameters

		if(seqName == null)
		{
			throw new WCSequenceException(
				getClass().getName().concat(": seqName not supplied."),
				100);
		}

		// The range is inclusive and non-negative. seqMin may equal seqMax, and then every call
		// returns that single value.
		if(seqMin < 0 || seqMin > seqMax)
		{
			throw new WCSequenceException(
				getClass().getName().concat(": seqMin invalid."),
				102);
		}

		// seqMax is capped one below Integer.MAX_VALUE so that adding one to an in-range number
		// cannot overflow before the wrap test.
		if(seqMax <= 0 || seqMax > MaxValue)
		{
			throw new WCSequenceException(getClass().getName().concat(": seqMax invalid."),
				103);
		}

// Put into instance variables

		seqName_ = WCUtil.padRight(seqName.toUpperCase(), 12, ' ');
		// seqName_ above is the name upper-cased and padded with spaces to 12 characters, so "abc"
		// and "ABC" both map to the row keyed "ABC" plus nine spaces.
		seqMax_ = seqMax;
		seqMin_ = seqMin;

// Connect to the database

		try
		{
			// The connection is opened here so that a connection failure surfaces from the
			// constructor. Later calls reopen it through getConnection whenever conn_ is null.
			conn_ = getConnection(false);
		}
		catch(WCDBException e)
		{
			WCLogger.errorLog(this, "Error creating database connection.  Msg=".concat(
				String.valueOf(e.getMessage())));
			throw new WCSequenceException(e);
		}
	}

//////////////////////////////////////////////////////////////////////////////
// Public methods
//////////////////////////////////////////////////////////////////////////////

//////////////////////////////////////////////////////////////////////////////
// Get the current sequence number, without advancing to the next number
//////////////////////////////////////////////////////////////////////////////

	public synchronized int curr()
		throws WCSequenceException
	{
		int curr;
		// Reads only and never writes. With no row yet it reports seqMin_, the value the first
		// next() will insert.
		GRow result = getCurrentRowFromDB();
		if(result.count() > 0)
			curr = calculateCurrent((int)result.getRow(0).getNumber(0));
		else
			curr = seqMin_;
		return(curr);
	}

//////////////////////////////////////////////////////////////////////////////
// Get the next sequence number
//////////////////////////////////////////////////////////////////////////////

	public synchronized int next()
		throws WCSequenceException
	{
		int curr = 0;
		boolean success = false;

		GRow result = getCurrentRowFromDB();

		try
		{
			// With a row, the number advances and is written back only if the row still carries
			// the server id that was read. With no row, the row is created at seqMin_. A false
			// result from either write means another writer got there first, and it is reported as
			// error 1412 without a retry.
			if(result.count() > 0)
			{
				GRow currRow = result.getRow(0);
				curr = calculateNext((int)currRow.getNumber(0));
				success = updateCurrentRow(curr, currRow);
			}
			else
			{
				// On first use the number handed out is seqMin_ itself, not seqMin_ + 1.
				curr = seqMin_;
				success = insertCurrentRow(curr);
			}

			if(!success)
			{
				WCLogger.errorLog(this, "Unable to update sequence number on database. Name=".concat(
					String.valueOf(seqName_)));
				throw new WCSequenceException("", 1412);
			}
		}
		catch(WCDBException e)
		{
			WCLogger.errorLog(this, String.valueOf(
				new StringBuffer("Error updating database. Sequence Name=").append(
					seqName_).append(", Message=").append(e.getMessage())));
			throw new WCSequenceException("", 1412);
		}


		return(curr);
	}

//////////////////////////////////////////////////////////////////////////////
// Peek at the next sequence number without advancing it
//////////////////////////////////////////////////////////////////////////////

	public synchronized int peek()
		throws WCSequenceException
	{
		int curr;

		GRow result = getCurrentRowFromDB();
		if(result.count() > 0)
		{
			GRow currRow = result.getRow(0);
			// Same rule as next() but nothing is written, so another server may take this number
			// before the caller's own next().
			curr = calculateNext((int)currRow.getNumber(0));
		}
		else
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

	public synchronized void close()
		throws WCSequenceException
	{
		// conn_ is cleared, so a later call reconnects through getConnection instead of using the
		// closed connection.
		WCDBConnFactory.disconnect(conn_, false);
		conn_ = null;
	}

//////////////////////////////////////////////////////////////////////////////
// Private Methods
//////////////////////////////////////////////////////////////////////////////


//////////////////////////////////////////////////////////////////////////////
// Retrieve the current row from the database. The select is tried up to 10
// times; from the 5th attempt on a new database connection is obtained.
//////////////////////////////////////////////////////////////////////////////

	private synchronized GRow getCurrentRowFromDB()
		throws WCSequenceException
	{
		GRow params = new GRow();
		GRow result = null;
		int curr = 0;

		params.setText(0, seqName_);

		// Up to 10 attempts in all, and any exception is logged and retried. From the fifth
		// attempt on, the connection is replaced after each try. If every attempt fails, error
		// 1575 is thrown carrying the sequence name.
		int retryCount = 0;
		boolean success = false;

		// Select the sequence number.  If an exception occurs retry, and from
		// the 5th attempt on select a new database connection.

		while(retryCount < 10 && !success)
		{
			// Select the sequence number

			try
			{
				result = WCDBUtil.executePrepSelect(getConnection(false),
					SEL_SEQ, SEL_COL, params);
				success = true;
			}
			catch(Exception e)
			{
				WCLogger.errorLog(this, e.getMessage());
			}

			if(++retryCount >= 5)
			{
				try
				{
					// Force to create a new connection
					conn_ = getConnection(true);
				}
				catch(WCDBException e)
				{
					WCLogger.errorLog(this, "Error obtaining database connection.  Retry count=".concat(
						String.valueOf(retryCount)));
				}
			}
		}

		// If failed all 10 times throw a sequence exception

		if(!success)
		{
			WCLogger.errorLog(this, "Unable to obtain sequence number from database for seq=".concat(
				String.valueOf(seqName_)));
			throw new WCSequenceException(seqName_,
				1575);
		}

		return(result);
	}

//////////////////////////////////////////////////////////////////////////////
// Insert a sequence number into the database
//////////////////////////////////////////////////////////////////////////////

	private boolean insertCurrentRow(int curr)
		throws WCDBException
	{
		boolean success = false;
		GRow params = new GRow();

		params.setText(0, seqName_);
		params.setNumber(1, curr);
		params.setText(2, WCServerIdFactory.getServerId());

		int count;

		try
		{
			count = WCDBUtil.executePrepUpdate(getConnection(false),
				INS_SEQ, INS_COL, params, true);
		}
		catch(WCDBException e)
		{
			// A duplicate key means another writer inserted the row between our select and this
			// insert. That is returned as an unsuccessful insert, not as an error.
			if(getConnection(false).isDuplicate(e.getSQLCode()))
				count = 0;
			else
				throw e;
		}

		// Exactly one inserted row counts as the number being allocated.
		if(count == 1)
			success = true;
		else
		{
			success = false;
		}
		return(success);
	}

//////////////////////////////////////////////////////////////////////////////
// Update the current row in the database
//////////////////////////////////////////////////////////////////////////////

	private boolean updateCurrentRow(int curr, GRow currRow)
		throws WCDBException
	{
		boolean success = false;
		GRow params = new GRow();

		params.setNumber(0, curr);
		// Each write stores a newly generated server id, so a later conditional update can detect
		// that the row was rewritten in between.
		params.setText(1, WCServerIdFactory.getServerId());
		params.setText(2, seqName_);
		params.setText(3, currRow.getText(1));
		params.setText(4, currRow.getText(2));
		int count = WCDBUtil.executePrepUpdate(getConnection(false),
			UPD_SEQ, UPD_COL, params, true);
		// Only a count of 1 means this call owns the new value. A count of 0 means no row matched
		// the name and the expected server id.
		if(count == 1)
			success = true;
		return(success);
	}

//////////////////////////////////////////////////////////////////////////////
// Calculate the current number
//////////////////////////////////////////////////////////////////////////////

	private final int calculateCurrent(int curr)
	{
		// Values below the range, for example after seqMin was raised, read as seqMin_. Values
		// above seqMax_ are returned unchanged.
		if(curr < seqMin_)
			curr = seqMin_;
		return(curr);
	}

//////////////////////////////////////////////////////////////////////////////
// Calculate the next number
//////////////////////////////////////////////////////////////////////////////

	private final int calculateNext(int curr)
	{
		curr++;
		if(curr > seqMax_)
			curr = seqMin_;
		return(curr);
	}

//////////////////////////////////////////////////////////////////////////////
// Get a database connection
//////////////////////////////////////////////////////////////////////////////

	private final WCDBConnection getConnection(boolean force)
		throws WCDBException
	{
		// force drops the existing connection first, so the retry loop gets a new one even while
		// conn_ is still set.
		if(conn_ == null || force)
		{
			if(conn_ != null)
			{
				WCDBConnFactory.disconnect(conn_, false);
				conn_ = null;
			}

			conn_ = WCDBConnFactory.getConnection("db", false);
		}

		return(conn_);
	}
}

/** End of File */
