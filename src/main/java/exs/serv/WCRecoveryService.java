package exs.serv;

import exc.com.WCBufferException;
import exc.com.WCBufferedStream;

import exs.io.WCFile;
import exs.io.WCIOException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * WCRecoveryService is a run time class.  WCRecoveryService is responsible
 * for managing the recovery process for all transactions occurring within a
 * multiuser environment.
 */
public class WCRecoveryService extends WCService
{
	/**
	 * Constant which defines the recovery log file extension.
	 */
	protected static final String LOGFILE_EXT = "log";

	/**
	 * Constant which defines the default recovery directory in which to store 
	 * the recovery log files.
	 */
	private static final String RECOVERY_PATH = "rec";

	/**
	 * Constant which defines the recovery log backup file extension.
	 */
	private static final String LOGBACKUP_EXT = "bak";

	/**
	 * File directory in which to store the recovery transaction log.
	 */
	private static String recFilePath_;

	/**
	 * A hash table to hold all currently active recovery transactions, keyed
	 * by the thread involved in the transaction.
	 */
	private static Hashtable recList_ = new Hashtable();

	/**
	 * The constructor for WCRecoveryService; this constructor calls the 
	 * parent constructor WCService() to perform basic initialization.
	 */
	public WCRecoveryService()
	{
		// recList_ is static, so constructing another service drops the active transactions of
		// every thread, not only those of this instance.
		super();
		/**
		 * Clear the active list.
		 */
		recList_.clear();
	}
    
	/**
	 * The init method overrides those of the super class (WCService)it 
	 * first calls the parent init() to perform the basic initialization 
	 * defined within the parent and then additionally performs any recovery 
	 * service specific initialization.
	 */
	public void init()
		throws WCServerException
	{
		/**
		 * Perform the initialization defined within the parent class.
		 */
		super.init();
		/**
		 * Initialize the recovery file path.
		 */
		recFilePath_ = WC.getServicePath(RECOVERY_PATH);
	}

	/**
	 * Intended to recover any currently active transactions; currently
	 * does nothing.
	 */
	public void recover()
	{
	}

	/**
	 * Registers a resource with the active transaction of the supplied thread.
	 * @param thread the thread which called this method and want to register a
	 * resource.
	 * @param resource the resource to register.
	 * @exception WCTransactionException error condition if the thread has no
	 * active transaction.
	 */
	public static void registerResource(Thread thread, WCRecoverable resource)
		throws WCTransactionException
	{
		/**
		 * should always have a thread active transaction list entry.
		 */
		WCActiveTransaction active = findActive(thread);
		// A resource can only be registered between startTrans and commit or rollback for the same
		// thread; otherwise this fails with 1253.
		if ( active == null )
		{
			throw new WCTransactionException(thread.toString(), 1253);
		}
		active.addResource(resource);
	}

	/**
	 * Determines whether or not the current thread has a transaction that 
	 * has not been committed or rolled back.  This method does not take 
	 * into account for nested transactions.  It is up to the caller 
	 * to verify instances of nested transactions
	 * @return true if the current thread has a transaction that has not
	 * been commited or rolled back; otherwise, false is returned
	 */
	public static boolean isTransactionActive(Thread currThread)
	{
		WCActiveTransaction found = null;
		if ( recList_ != null )
		{
			synchronized(recList_)
			{
				// True from startTrans until commit or rollback removes the entry; nesting is not
				// tracked, so one entry covers any depth.
				found = (WCActiveTransaction)recList_.get(currThread);
			}
		}
        
		return (found != null);
	}
	
	/**
	 * Retrieve an Enumeration for the list of current registered WCRecoverable
	 * resources.
	 * @param currThread 
	 * @return Enumeration of resources the current thread has registered
	 */
	public static Enumeration getActiveResources(Thread currThread)
	{
		Enumeration e;
		WCActiveTransaction active;
		
		synchronized(recList_)
		{
			active = (WCActiveTransaction)recList_.get(currThread);
		}
		
		if ( active != null )
		{
			e = active.elements();
		}
		else
		{
			// An empty enumeration rather than null, so callers can loop without a null check when
			// the thread has no transaction.
			Vector temp = new Vector();
			e = temp.elements();
		}
		return e;
	}

	/**
	 * Begins a new transaction.  If the currentUser has an outstanding
	 * transaction which has not been committed or rolled back throw an 
	 * exception.
	 * @param thread the transaction identifier
	 * @exception WCTransactionException error condition if a transaction 
	 * is currently open.
	 */
	public static void startTrans(Thread thread)
		  throws WCTransactionException
	{
		WCActiveTransaction active;
		// A thread holds at most one transaction; starting a second before commit or rollback
		// throws 1251.
		if (!isTransactionActive(thread))
		{    
			active = new WCActiveTransaction(thread);
			synchronized(recList_)
			{
				// Keyed by the transaction's own thread, the same key that commit and rollback use
				// to remove it.
				recList_.put(active.getThread(), active);
			}
			return;
		}
		else
		{
			throw new WCTransactionException(thread.toString(), 1251);
		}
	}
	
	/**
	 * this method is used by any actor, who needs to save off data into the 
	 * log so that recovery is possible.  That data will bring the data to 
	 * the state prior to the start of the transaction.
	 * @param thread the thread associated with this transaction
	 * @param recObject the source object
	 * @param action the action performed on the object
	 * @param before the binary image of the object prior to the method execution
	 * @param after the binary image of the object after the method execution
	 * @exception WCTransactionException error condition if log write fails
	 */
	public static void log(Thread thread, WCRecoverable recObject, String action,
		byte[] before, byte[] after)
		throws WCTransactionException
	{
		WCActiveTransaction active = null;
		WCBufferedStream buf = null;
		RandomAccessFile recFile = null;

		/**
		 * If we don't have an active transaction, something really bad happened.
		 */		
		active = findActive(thread);
		if ( active == null )
		{
			throw new WCTransactionException("log", 1253);
		}

		// The object's current parameters are captured here; rollbackObject feeds them back
		// through fromStream before calling undo.
		WCBufferedStream stream = recObject.toStream();

		buf = new WCBufferedStream(4096);
			
		/**
		 * The following buffers will contain this information:
		 * Recoverable object class name (package included so we can recreate later).
		 * Action that was performed (like Delete, update, etc).
		 * The parameters that were passed into the object for this action.
		 * The Before image of the object.
		 * The After image of the object.
		 */
		buf.bufferString(recObject.getClass().getName());
		// Record layout: class name, action, then three blocks each prefixed by an int length.
		// With 10 bytes of parameters, a null before image and a 20-byte after image, the blocks
		// are 10 plus 10 bytes, then 0, then 20 plus 20 bytes.
		buf.bufferString(action);

		byte[] recParms = stream.toBytes();
		buf.bufferInt(recParms.length);
		buf.buffer(recParms);

		if ( before != null )
		{
			buf.bufferInt(before.length);
			buf.buffer(before);
		}
		else
		{
			// A null image and an empty array both give a length of 0, so the reader cannot tell
			// them apart.
			buf.bufferInt(0);
		}

		if ( after != null )
		{
			buf.bufferInt(after.length);
			buf.buffer(after);
		}
		else
		{
			buf.bufferInt(0);
		}

		recFile = active.getRecFile();

		try
		{
			/**
			 * Write binary image of log record to log file and force it to disk.
			 */
			recFile.write(buf.toBytes());

			// Forcing the descriptor to storage means the record is on disk before the caller goes
			// on to change the object.
			recFile.getFD().sync();
		}
		catch(WCIOException e)
		{
			throw new WCTransactionException("transid=" + active.getTransId() +
				" IO msg=" + e.getMessage() + "(write rc=" + e.getResultCode() +  ")" , 1255);
		}
		catch(IOException e)
		{
			throw new WCTransactionException("transid=" + active.getTransId() +
				" IO msg=" + e.getMessage() , 1255);
		}
	}
	
	/**
	 * Called by the any actor to commit the current transaction (put it to
	 * disk.)  We must remove the users recovery file from the list and close
	 * that recovery file.
	 * @param thread the thread associated with this transaction
	 * @exception WCTransactionException error condition if the transaction commit
	 * fails
	 */
	public static void commit(Thread thread)
		throws WCTransactionException
	{
		WCActiveTransaction active = findActive(thread);
		if ( active == null )
		{
			throw new WCTransactionException(thread.toString(), 1253);
		}

		try
		{
			// Once committed the log is no longer needed, so it is closed and deleted.
			if (active.isRecFileOpen())
			{
				cleanup(active.getRecFileName(), active.getRecFile());
			}
		}        
		finally
		{
			// The nested finally blocks keep the order: the transaction is committed even if
			// cleanup fails, and the entry is removed and resources freed even if commit fails, so
			// the thread can start a new transaction afterwards.
			try
			{
				active.commit();
			}
			finally
			{
				synchronized(recList_)
				{
					recList_.remove(active.getThread());
				}
				active.freeResources();
			}
		}
	}

	/**
	 * Called by the any actor to rollback the current transaction.  If no
	 * transaction is active do nothing.  Rebuild the transaction Vector and
	 * remove it once it is rolled back.
	 * @param thread the thread associated with this transaction
	 * @exception WCTransactionException error condition if the transaction rollback
	 * fails
	 */
	public static void rollback(Thread thread)
		throws WCTransactionException
	{
		WCActiveTransaction active = findActive(thread);
		// Unlike commit, rolling back with no active transaction does nothing.
		if ( active == null )
		{
			return;
		}

		try
		{
			if (active.isRecFileOpen())
			{
				// Log records are undone before the transaction's own rollback and before its
				// entry is removed.
				undo(active.getRecFileName(), active.getRecFile());
			}
		}
		finally
		{
			try
			{
				active.rollback();
			}
			finally
			{
				synchronized(recList_)
				{
					recList_.remove(active.getThread());
				}
				active.freeResources();
			}
		}
	}

	/**
	 * Called by the recovery service to undo the uncommitted transactions.
	 * The file will be passed in as the second parameter.
	 * If successfull, the files will be deleted on exit.
	 * @param recFileName the name of the recovery file
	 * @param recFile the file object of the recovery log
	 * @exception WCTransactionException if major failure occurs WCBufferedIO
	 * class thrown from its usage.
	 */
	private static void undo(String recFileName, RandomAccessFile recFile)
		throws WCTransactionException
	{
		boolean deleteLog = false;

		Vector v = new Vector();
		try
		{
			// After logging the file pointer sits at the end, so it must go back to the start
			// before reading.
			recFile.seek(0);
		
			// The whole log is read into one array, so its length has to fit in an int.
			byte[] b = new byte[(int)recFile.length()];
			recFile.read(b);

			WCBufferedStream stream = new WCBufferedStream();
			stream.setBuffer(b);

			while (stream.more())
			{
				// Each WCRollback consumes exactly one record; all records are parsed before any
				// is undone.
				WCRollback rollback = new WCRollback(stream);
				v.addElement(rollback);
			}

			// we will be scanning backwards thru the recovery file
			// and UNDOING the transactions in the opposite order
			// of the one given by users...
			//
			for (int i=v.size()-1; i >= 0; i--)
			{
				WCRollback rollback = (WCRollback)v.elementAt(i);
				rollback.rollback();
			}

			// Set only after every record is undone; on any failure the log is closed but left on
			// disk.
			deleteLog = true;
		}
		catch(IOException e)
		{
			throw new WCTransactionException("rollback", e.getMessage(), 1250);
		}
		catch(WCBufferException e)
		{
			throw new WCTransactionException("rollback: Buffer Error=" + e.getMessage(), 1259);
		}
		finally
		{
			if ( !deleteLog )
			{
				try
				{
					if (recFile != null)
					{
						recFile.close();
					}
				}
				catch(IOException e)
				{
					throw new WCTransactionException("rollback: error closing log=" +  e.getMessage());
				}
			}
			else
			{
				cleanup(recFileName, recFile);
			}
		}
	}

	/**
	 * Returns the fullly qualified recovery file name corresponding to the 
	 * supplied transaction id.
	 * @param transId the transaction identification to produce file name for
	 * @return the fullname of the log associated with this transaction
	 */
	protected static String getRecFileName(String transId)
	{
		StringBuffer buf = new StringBuffer(128);
		// With a transId of "42" this gives the recovery directory, the platform separator and
		// "42.log".
		buf.append(recFilePath_);
		buf.append(File.separator);
		buf.append(transId);
		buf.append(".");
		buf.append(LOGFILE_EXT);

		return buf.toString();
	}

	/**
	 * Opens a RandomAccessFile file at the the location of the supplied file name.
	 * @param fileName the name of the recovery file
	 * @exception WCTransactionException wrapper around RandomAccessFile exception
	 */
	protected static RandomAccessFile openRecFile(String fileName)
	throws WCTransactionException
	{
		RandomAccessFile recFile = null;

		try
		{
			// Mode "rw" creates the file if it is missing and keeps existing content.
			recFile = new RandomAccessFile(fileName, "rw");
		}
		catch(IOException e)
		{
			throw new WCTransactionException(e.getMessage(), 1254);
		}
		return recFile;
	}

	/**
	 * Utility method that closes and deletes the journal file after successful commit
	 * of transaction.
	 * @param recFileName fully qualified name of the recovery file
	 * @param recFile the opened RandomAccessFile the recovery file points to
	 * @exception WCTransactionException wrapper around RandomAccessFile exception
	 */
	private static void cleanup(String recFileName, RandomAccessFile recFile)
	throws WCTransactionException
	{
		try
		{
			if (recFile != null)
			{
				// The file is closed before it is removed; with a null file nothing is closed or
				// deleted.
				recFile.close();
				WCFile.removeFile(recFileName);
			}
		}
		catch(IOException e)
		{
			throw new WCTransactionException(recFileName, 1256);
		}
	}

	/**
	 * Utility method that generates the WCRollback and executes the rollback
	 * at the object level.
	 * @param className object class name
	 * @param action the action method name
	 * @param parms the parameters that were set prior to the first execution of the
	 * action method
	 * @param before the binary image prior to the execution of the method
	 * @param after the binary image after the execution of the method
	 * @exception WCTransactionException exception thrown from its usage
	 */
	private static void rollbackObject(String className, String action, byte[] parms, 
		byte[] before, byte[] after)
		throws WCTransactionException
	{
		WCRecoverable recObject = null;

		try
		{
			Class recClass = Class.forName(className);
			// The class is checked before it is instantiated, so a name from the log that is not a
			// WCRecoverable is never constructed.
			if (WCRecoverable.class.isAssignableFrom(recClass) == false)
			{
				throw new WCTransactionException(className, 1257);
			}

			//classes that implement the WCRecoverable interface must support a
			//default constructor.
			//
			recObject = (WCRecoverable)recClass.newInstance();

			if (recObject != null)
			{
				WCBufferedStream stream = new WCBufferedStream();
				stream.setBuffer(parms);
				// Parameters are restored before undo so the object holds the state it had when
				// the action was logged.
				recObject.fromStream(stream);
				
				recObject.undo(action, before, after);
			}
		}
		catch(ClassNotFoundException e)
		{
			throw new WCTransactionException(className, e.getMessage(), 1258);
		}
		catch(InstantiationException e)
		{
			throw new WCTransactionException(className, e.getMessage(), 1259);
		}
		catch(IllegalAccessException e)
		{
			throw new WCTransactionException(className, e.getMessage(), 1260);
		}
		finally
		{
			if (recObject != null)
			{
				// cleanup runs whether undo succeeds or throws.
				recObject.cleanup();
			}
		}
	}

	/**
	 * Utility method to search the active transaction list for a thread.
	 * @param transThread thread associated with the transaction
	 */
	private static WCActiveTransaction findActive(Thread transThread)
	{
		WCActiveTransaction found = null;
		if ( recList_ != null )
		{
			synchronized(recList_)
			{
					found = (WCActiveTransaction)recList_.get(transThread);
			}
		}
		return found;
	}

	/**
	 * Renames the recovery log of the supplied transaction to its backup name.
	 * @param active the transaction whose log is renamed
	 * @exception WCTransactionException wrapper around the rename failure
	 */
	private static void renameLogFile(WCActiveTransaction active)
		throws WCTransactionException
	{
		String recFileName = recFilePath_
							+ File.separator
						  	+ active.getTransId()
						  	+ "." + LOGFILE_EXT;

		// Same base name as getRecFileName with only the extension changed, so "42.log" becomes
		// "42.bak".
		String backupFileName = recFilePath_
							+ File.separator
							+ active.getTransId()
							+ "." + LOGBACKUP_EXT;
		
		try
		{
			WCFile.renameFile(recFileName, backupFileName);
		}
		catch(IOException e)
		{
			throw new WCTransactionException("renameLogFile", e.getMessage(), 1250);
		}
	}
}
