package exs.db;

import exc.client.WCBase64;
import exc.client.WCZip;
import exc.com.GField;
import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GXDNumber;
import exc.com.GXHash;
import exc.com.WCDate;
import exc.enc.CL.DES.WCCL;

import exs.serv.WCCompany;
import exs.serv.WCCompanyFactory;
import exs.serv.WCLogger;
import exs.serv.WCServerException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Enumeration;
import java.util.zip.DataFormatException;

public class WCDBUtil
{
	private static final int ONE_BILLION = 1000000000;
	private static final int ONE_THOUSAND = 1000;
	private static WCZip zip_ = new WCZip();
	// column type code reported for BLOB columns
	private static final int ORACLE_BLOB = 2004;
	private static final int READ16K= 16384;
	/** constant string listing CTL record columns. */
	private static final String CTL_COLS = "TYPE,RPTCOUNT,AMT,TMPCTLTEXT,TMPCTLDATE,TMPCTLAMT,TMPAMT,LASTRUNDATE,LASTBATCHNO,LASTAMT,COMPID ";

	/**
	 * executeUpdate  performs a database update. For "insert" statements, create
	 *   a string in the form:
	 *     "INSERT INTO FOOZLE VALUES ( col1value, col2value,... )"
	 *   For "update" statements, create a string in the form:
	 *     "UPDATE FOOZLE SET column1 = newvalue, column2 = newvalue, ... WHERE ... "
	 *   For "delete" statements, create a string in the form:
	 *     "DELETE from FOOZLE WHERE ..."
	 *   If you need to "roll your own" update statements, remember to put text values
	 *   in single quotes. The API formats those correctly.
	 *
	 * @param conn WCDBConnection object containing a database connection
	 * @param updStmt String containing the proper update syntax
	 * @param fCommit boolean true if you want the database to automatically commit
     * even though the underlying Connection's autocommit property is "false".
	 * @exception WCDBException if an error occurs.
	 */
	public final static void executeUpdate(WCDBConnection conn, String updStmt, final boolean fCommit)
		throws WCDBException
	{
		Statement stmt = null;
		long lapseTime = 0;

		try {
			// time the statement when performance logging is on
			if(WCDBConnection.isPerfLog_)
				lapseTime = System.currentTimeMillis();

			stmt = conn.conn.createStatement();

			stmt.executeUpdate(updStmt);
			if(fCommit)
			{
				try {
					conn.conn.commit();
				}
				catch (SQLException e) {
					throw new WCDBException(e.getMessage(), 1406);
				}
			}
			if(WCDBConnection.isPerfLog_)
				WCLogger.debugLog("[LAPSE: "+(System.currentTimeMillis() - lapseTime)+"ms] "+updStmt);
		}
		catch(SQLException e) {
			WCDBException ex = new WCDBException(e, updStmt, -1, 0);
			if(fCommit) {
				try {
					conn.conn.rollback();
				}
				catch(SQLException sqlEx) {
					ex.setRollbackMessage("rollback failure="+sqlEx.getMessage());
				}
			}
			throw ex;
		}
		finally {
			try {
				if(stmt != null)
					stmt.close();
			}
			catch(SQLException e) {
			}
		}
	}
	/**
	 * executeSelect  performs a database select and returns a 2-dimensional GRow object
	 *   containing the rows and columns returned from the select. If no rows are
	 *   returned, the GRow object is empty. For "select" statements, create
	 *   a string in the form:
	 *     "SELECT col1,col2,... FROM tablename WHERE ..."
	 *   Don't use select * since then you won't know which column you're getting.
	 *
	 * @param conn WCDBConnection object containing a database connection
	 * @param selStmt String containing a select statement
	 * @exception WCDBException if an error occurs.
	 * @return GRow synonymous with a row and column in a database.
	 */
	public final static GRow executeSelect(WCDBConnection conn, String selStmt) throws WCDBException
	{
		Statement stmt = null;
		ResultSet rset = null;
		ResultSetMetaData rsmd = null;
		GRow returnGRow = new GRow();
		long lapseTime = 0;

		try {

			if(WCDBConnection.isPerfLog_)
				lapseTime = System.currentTimeMillis();

			stmt = conn.conn.createStatement();

			rset = stmt.executeQuery(selStmt);

			rsmd = rset.getMetaData();

			if(WCDBConnection.isPerfLog_)
				WCLogger.debugLog("[LAPSE: "+(System.currentTimeMillis() - lapseTime)+"ms] "+selStmt);

			while(rset.next())
			{
				returnGRow.addRow(resultRowToGRow(conn, rset, rsmd, selStmt));
			}

		}
		catch(SQLException e) {
            throw new WCDBException(e, selStmt);
		}
        catch(WCDBException e) {
            throw e;
        }
		finally {
			try {
				if(rset != null)
					rset.close();
				if(stmt != null)
					stmt.close();
			}
			catch(SQLException e) {
			}
		}

		return (returnGRow);
	}

	/**
	 * resultRowToGRow  takes the current line of the java.sql.ResultSet and converts
	 * it into a GRow object. NOTE: rset.next() was previously invoked by the caller.
     *
	 * @param rset ResultSet object retrieved from a database via select
	 * @param rsmd ResultSetMetaData table information
	 * @param selStmt String containing a select statement
     * @param conn WCDBConnection object containing a database connection
	 * @exception WCDBException if an error occurs.
	 * @return GRow contains label and value pairs
	 */
	public final static GRow resultRowToGRow(WCDBConnection conn, ResultSet rset, ResultSetMetaData rsmd, String selStmt)
	  throws WCDBException
		{
		GRow returnRow = new GRow();
		int type = 0;
		int count = 0;

		try {
				count = rsmd.getColumnCount();
				for (int i = 1; i <= count; i++)
				{
					type = rsmd.getColumnType(i);

					switch(type) {
						case Types.NUMERIC:
						case Types.DECIMAL:
						case Types.TINYINT:
						case Types.SMALLINT:
						case Types.INTEGER:
						case Types.BIGINT:
						case Types.FLOAT:
						case Types.DOUBLE:
						{ // set value in a GXDNumber
							double d = rset.getDouble(i);
							int dec = rsmd.getScale(i);
							returnRow.setNumber(i-1, d);
							returnRow.field(i-1).setDecimal(dec);
							break;
						}
						case Types.VARCHAR:
						case Types.CHAR:
						case Types.LONGVARCHAR:
						{
							String s = rset.getString(i);
							if(s != null)
								returnRow.setText(i-1, s);
							break;
						}
						case Types.LONGVARBINARY:
						{
							try {
								byte[] unzipped = null;
								// Oracle reads the column with getBytes, other
								// databases with getBinaryStream.
								if (conn.isProduct("Oracle")) {
									unzipped = zip_.unzip(rset.getBytes(i));
								}
								else {
									InputStream iS = rset.getBinaryStream(i);
									if (iS == null) break; // a NULL blob leaves the field empty
									unzipped = zip_.unzip(inputStreamToBytes(iS));
								}
								returnRow.setBytes(i-1, unzipped);
							}
							catch(DataFormatException e) {
								throw new WCDBException(e.getMessage(), 1408);
							}
							break;
						}

						case ORACLE_BLOB:
						{ // BLOB - stored zipped
							InputStream iS = null;
							try {
								iS = rset.getBinaryStream(i);
								if (iS != null) {
									byte[] unzipped = zip_.unzip(inputStreamToBytes(iS));
									returnRow.setBytes(i-1, unzipped);
								}
							}
							catch(DataFormatException e) {
								throw new WCDBException(e.getMessage(), 1408);
							}
							break;
						}

						case Types.DATE:
						{
							double d = 0;
							java.sql.Date dt = rset.getDate(i);
							if (dt!=null)
								{
								d = WCDate.getDate(dt.getYear() + 1900, dt.getMonth() + 1, dt.getDate(), 0, 0, 0, 0);
								}
							returnRow.setDate(i-1, d);
							break;
						}
						
						case Types.TIMESTAMP:
						{
							double d = 0;
							java.sql.Timestamp dt = rset.getTimestamp(i);
							if (dt!=null)
								{
								d = WCDate.getDate(dt.getYear() + 1900, dt.getMonth() + 1, dt.getDate(),
									dt.getHours(), dt.getMinutes(), dt.getSeconds(), dt.getNanos() / (ONE_BILLION / ONE_THOUSAND));
								}
							returnRow.setDate(i-1, d);
							break;
						}
						
						default:
							throw new java.sql.SQLException("executeSelect: Unsupported selected type="+type+" stmt="+selStmt);
					}

				}
		}
		catch(SQLException e) {
            throw new WCDBException(e, selStmt);
		}
		return(returnRow);
	}


	/**
	 * insertGRowToTable inserts all data pointed to by tableGRow into the single
	 * named table. For date, number & text data, conversion from the internal
	 * format to database specific format occurs.
     *
	 * @param conn WCDBConnection open connection to perform the inserts
	 * @param tableGRow GRow containing fields in rows
	 * @param dbInit WCDBLoadInit contains database control structures
	 * @param fCommit boolean true if you want the database to automatically commit
	 * @exception WCDBException if an error occurs.
	 */
	public final static void insertGRowToTable(WCDBConnection conn, WCDBLoadInit dbInit,
			String tableName, String colsRecord, GRow tableGRow, final boolean fIgnoreDuplicates, final boolean fCommit)
		throws WCDBException
	{
		if (tableGRow==null || (tableGRow.count()==0)) {
			// Nothing to insert. Ignore request.
			return;
		}

		try {
			insertGRow(conn, dbInit, tableName, colsRecord, tableGRow, fIgnoreDuplicates);

			if(fCommit) {
				try {
					conn.conn.commit();
				}
				catch (SQLException e) {
					throw new WCDBException(e.getMessage(), 1406);
				}
			}
		}
		catch(WCDBException e) {
			if(fCommit) {
				try {
					conn.conn.rollback();
				}
				catch(SQLException sqlEx) {
					e.setRollbackMessage("rollback failure="+sqlEx.getMessage());
				}
			}
			throw e;
        }
	}

	/**
	 * insertGRowToTable inserts all data pointed to by tableGRow into the
	 * proper table names and for Text & Date data from internal Generic Token to database format.
	 * @param conn WCDBConnection open connection to perform the inserts
	 * @param tables Hashtable (GXHash) of table data.
	 * @param dbInit WCDBLoadInit contains database control structures
     * @param fCommit boolean true if you want the database to automatically commit
	 * @exception WCDBException if an error occurs.
	 */
	public final static void insertGRowToTable(WCDBConnection conn, WCDBLoadInit dbInit, GXHash tables, final boolean fIgnoreDuplicates, final boolean fCommit)
		throws WCDBException
	{
		String name = null;
		String colsRecord = null;
		int k = 0;
		GRow tableGRow = null;
		int numColRecords = 0;

		//if dbInit is null we grab the table names out of the GXHash and ignore ordering
		if(dbInit != null) {
			numColRecords = dbInit.colRecCount();
		}

		try {
			if(numColRecords > 0)
			{
				// user specified order is used since the dbInit was passed.
				for(k = 0; k < numColRecords; k++)
				{
					name = dbInit.colGetTable(k);
					colsRecord = dbInit.colGetCols(k);
					tableGRow = (GRow)tables.get(name);
					if (tableGRow!=null && tableGRow.count()!=0) {
						insertGRow( conn, dbInit, name, colsRecord, tableGRow, fIgnoreDuplicates );
					}
				}
			}
			else
			{
				// any order is used since the dbInit wasn't passed
				k = tables.size();
				Enumeration f = tables.keys();
				Enumeration e = tables.elements();

				while(e.hasMoreElements())
				{
					name = (String)f.nextElement();
					colsRecord = null;   // Not relevant with this insert method
					tableGRow = (GRow)e.nextElement();
					if (tableGRow!=null && tableGRow.count()!=0) {
						insertGRow( conn, dbInit, name, colsRecord, tableGRow, fIgnoreDuplicates );
					}
				}
			}

			if(fCommit) {
				try {
					conn.conn.commit();
				}
				catch (SQLException e) {
					throw new WCDBException(e.getMessage(), 1406);
				}
			}

		}
		catch(WCDBException e) {
			if(fCommit) {
				try {
					conn.conn.rollback();
				}
				catch(SQLException sqlEx) {
					e.setRollbackMessage("rollback failure="+sqlEx.getMessage());
				}
			}
			throw e;
        }
	}

	/**
	 * insertGRow inserts all tableGRow into the proper table name and converts numbers,
	 * text fields through WCDBFormat.numToDB, WCDBFormat.textToDB.
	 * @param conn WCDBConnection open connection to perform inserts.
	 * @param dbInit WCDBLoadInit with database control structures.
	 * @param name String which contains table name.
	 * @param colsRecord String contains column names to insert into.
	 * @param tableGRow GRow which includes data to be inserted.
	 * @param fIgnoreDuplicates boolean true if you want to ignore duplicate record events.
	 * @exception WCDBException if an error occurs.
	 */
	private final static void insertGRow(WCDBConnection conn,WCDBLoadInit dbInit,
			String name,String colsRecord,GRow tableGRow,final boolean fIgnoreDuplicates)
		throws WCDBException
	{
		StringBuffer sb = new StringBuffer(1024);
		GRow gr = null;
		GField df = null;
		boolean fSkip = false;
		int[] extractRules = new int[1];
		int[] keyFields = null;  // Array of columns used in key
		int seqnoField = -1;     // Index of seqno column
		int nextSeqno = 1;       // First one to use.
		int i = 0;
		int numKeyFields = 0;
		StringBuffer lastKey = new StringBuffer();
		StringBuffer thisKey = new StringBuffer();
		boolean fKey = false;
		boolean fNoCols = false;
		String[] insertArray = null;
		String text = "";
		WCDBLoadRules Rules = null;

		lastKey.setLength(0);
		thisKey.setLength(0);

		int rowCount = tableGRow.count();    	// Number of records to insert
		int fieldCount = WCDBLoadRules.parseCommaDelim(colsRecord); // Number of fields in each inserted record

		if (fieldCount==0) {
			fNoCols = true;
		}

		if(dbInit != null) {
			Rules = dbInit.getRules();
			extractRules = Rules.getAllRules(name, WCDBLoadRules.NULLRULE, WCDBLoadRules.NULLRULE, WCDBLoadRules.SEQNORULE, null);
			keyFields = new int[extractRules.length];
		}
		else {      // Not set up to process rules
			extractRules[0] = WCDBLoadRules.END_EXTRACTS;
		}

		// If there are any rules for this table, figure out which field is the key, which is the sequence number,
		// & where the sequence number goes.
		i = 0;
		while(extractRules[i]!=WCDBLoadRules.END_EXTRACTS)
		{
			if(i==0)
				seqnoField = Rules.getToField(extractRules[i] );   // Get sequence field from 1st rule

			keyFields[numKeyFields++] = Rules.str2num(Rules.getRest(	extractRules[i] )); // Also key

			i++;
		}

		// Sort all of the rows in the table on the fields that are used in the key.
		for(i=numKeyFields-1; i >= 0; i--) {
			tableGRow.sort(keyFields[i], true);
		}

		// Prepare to insert all of the rows
		if (rowCount>0) {
			insertArray = new String[rowCount];
		}

		// Prepare to perform all of the conversions on each row.
		for(i = 0; i<rowCount; i++)
		{
			gr = tableGRow.getRow(i);
			if (fNoCols) {           // If the insert stmt didn't provide a list of col names, assume they are in the order they're stored in the GRow.
				fieldCount = gr.count();     // Number of fields for this record
			}

			sb.setLength(0);
			fSkip = false;
			for (int j=0;j<fieldCount;j++)
			{
				if(j>0 && !fSkip)
					sb.append(',');
				fSkip=false;
				fKey = false;
				for(int x = 0; x < numKeyFields; x++) {
					if (j == keyFields[x])
						fKey = true;
				}

				// Get values from GRow
				if(seqnoField == j )  // if the column being processed is the seqno.
				{
					if ( lastKey.toString().equals(thisKey.toString()) ) {
						nextSeqno++;         // Same key as last time, so increment
					}
					else {                 // If key has changed, reset
						nextSeqno = 1;    // start at 1 again.
						lastKey.setLength(0);
						lastKey.append(thisKey.toString());
					}
					thisKey.setLength(0);
					df = new GXDNumber(nextSeqno);
					df.setDecimal(0);
					sb.append(WCDBFormat.numToDB(df));
				}
				else
				{
					df = gr.field(j);
					if(df == null) {
						sb.append("null");
						if(fKey) {
							thisKey.append("null");  // Null values for key are treated like all other values
						}
					}
					else {
						switch(df.getType()) // Convert & Write out record based on type
						{
						case 3: // date
							if (df.getDate()>0) {     // If date has a value
								sb.append(WCDBFormat.dateToDB(df));
								if(fKey) {
									thisKey.append(df.getText());
								}
							}
							else {
								sb.append("null");
								if(fKey) {
									thisKey.append("null");
								}
							}
							break;

						case 1: // text
							// Text can be truncated, encrypted, or encrypted-truncated. This is determined by
							// the load rules for the table.
							//
							text = df.getText();
							// check to see if this needs to be truncated and does so if it is needed.
							if (Rules!=null) {
								int rule = Rules.lookupRule(name, j, WCDBLoadRules.NULLRULE, WCDBLoadRules.TRUNCRULE, null, 0);
								if ( rule >= 0 ) {
									int trunc = Rules.str2num( Rules.getRest( rule ));
									text = truncateUTF8(text, trunc);
								}
								// check and see if it needs to be encrypted and truncated.
								rule = Rules.lookupRule(name, j, WCDBLoadRules.NULLRULE, WCDBLoadRules.ENCTRUNCRULE, null, 0);
								if ( rule >= 0 ) {
									try {
										int trunc = Rules.str2num( Rules.getRest( rule ));
										if (trunc < text.length())
										    text = text.substring(0,trunc);
										text = encryptString(text);
									}
									catch (WCServerException e) {
										throw new WCDBException("Error Encrypting and truncating a field");
									}
								}
								// check and see if it needs to be encrypted.
								rule = Rules.lookupRule(name, j, WCDBLoadRules.NULLRULE, WCDBLoadRules.ENCRYPTRULE, null, 0);
								if ( rule >= 0 ) {
									try {
										text = encryptString(text);
									}
									catch (WCServerException e) {
										throw new WCDBException("Error Encrypting field");
									}
								}
							}
							sb.append(WCDBFormat.textToDB(text));
							if(fKey) {
								thisKey.append(text);
							}
							break;

						case 2: // number
							sb.append(WCDBFormat.numToDB(df));
							if(fKey) {
								thisKey.append(df.getText());
							}
							break;

						case 6:
							sb.append("null");   // Drop these.
							if(fKey) {
								thisKey.append("null");
							}
							break;

						default:
							fSkip = true;
						}
					}

				}
			}

			insertArray[i] = sb.toString();


		}   // done with converting

		// Now insert all prepared rows
		if (rowCount>0) {
			insertTable(conn, name, insertArray, colsRecord, fIgnoreDuplicates);
		}

	}

	/**
	 * insertTable inserts insertArray for the single insert statement. No conversion occurs here.
	 * @param conn WCDBConnection open connection to perform inserts.
	 * @param tableName String which contains table name.
	 * @param insertArray String[] where each element provides all of the values for a new record.
	 * @param colsRecord String contains column names to insert into.
	 * @param fIgnoreDuplicates boolean true if you want to ignore duplicate record events.
	 * @exception WCDBException if an error occurs.
	 */
	private final static void insertTable(WCDBConnection conn, String tableName, String[] insertArray, String colsRecord, final boolean fIgnoreDuplicates)
		throws WCDBException
	{
		Statement stmt = null;
		PreparedStatement pst = null;
		String statementText = "";
		String executeText = null;
		int i = 0;

		try {
			stmt = conn.conn.createStatement();
		}
		catch (SQLException e) {
			throw new WCDBException(e, "Unable to create statement", 1400, 0);
		}

		if (colsRecord==null) {
			statementText = "INSERT INTO "+tableName+" VALUES (";
		}
		else {
			statementText = "INSERT INTO "+tableName+" ("+colsRecord+") VALUES (";
		}

		for(i=0; i < insertArray.length; i++)
		{
			executeText = statementText + insertArray[i] + ")";

			try {

				stmt.executeUpdate(executeText);
			}
			catch (SQLException e) {
				int rc = 1400;
				if(conn.isDuplicate(e.getErrorCode())) {
					if(fIgnoreDuplicates)
						continue;
					else
						rc = 1402;
				}
				try {
					stmt.close();
				}
				catch(SQLException e1) {
				}
				throw new WCDBException(e, executeText, rc, i);
			}
		}

		try {
			stmt.close();
		}
		catch (SQLException e) {
            throw new WCDBException(null, "Error closing statement", -1, 0);
		}
	}

	/**
	 * deleteFromDB deletes all records in all tables which match the where clause
	 * which is usually based upon the primary key equating to a report key.
	 * @param conn WCDBConnection open connection to perform inserts.
	 * @param dbInit WCDBLoadInit with database control structures.
	 * @param whereClause where criteria.
	 * @param fCommit boolean true if you want the database to automatically commit
	 * @exception WCDBException if an error occurs.
	 */
	public final static void deleteFromDB(WCDBConnection conn, WCDBLoadInit dbInit, String whereClause, final boolean fCommit)
		throws WCDBException
	{
		String name = null;
		String delStmt = "";
		int i = 0;
		int numColRecords=0;
		Statement stmt = null;

		if(dbInit != null) {
			numColRecords = dbInit.colRecCount();
		}

		try {

			stmt = conn.conn.createStatement();

			for(i=numColRecords-1; i >= 0; i--)
			{
				name = dbInit.colGetTable(i);
				delStmt = "DELETE FROM "+name+" WHERE "+whereClause;
				stmt.executeUpdate(delStmt);
			}

			if(fCommit) {
				try {
					conn.conn.commit();
				}
				catch (SQLException e) {
					throw new WCDBException(e.getMessage(), 1406);
				}
			}

		}
		catch (SQLException e) {
			WCDBException ex = new WCDBException(e, delStmt, -1, i);
			if(fCommit) {
				try {
					conn.conn.rollback();
				}
				catch(SQLException sqlEx) {
					ex.setRollbackMessage("rollback failure="+sqlEx.getMessage());
				}
			}
			throw ex;
		}
		finally {
			try {
				if(stmt != null)
					stmt.close();
			}
			catch(SQLException e) {
			}
		}
	}

	/**
	 * deleteBlob deletes blob data from a table which match the where clause
	 * which is usually based upon the primary key equating to a report key.
	 * @param conn WCDBConnection open connection to perform inserts.
	 * @param blobWhereClause where criteria.
	 * @param fCommit boolean true if you want the database to automatically commit
	 * @exception WCDBException if an error occurs.
	 */
	public final static void deleteBlob(WCDBConnection conn, String blobWhereClause, final boolean fCommit)
		throws WCDBException
	{
		String delStmt = "";
		Statement stmt = null;

		try {

			stmt = conn.conn.createStatement();
			delStmt = "DELETE from FRM where "+blobWhereClause;
			stmt.executeUpdate(delStmt);
			if(fCommit) {
				try {
					conn.conn.commit();
				}
				catch (SQLException e) {
					throw new WCDBException(e.getMessage(), 1406);
				}
			}
		}
		catch (SQLException e) {
			WCDBException ex = new WCDBException(e, delStmt, -1, 0);
			if(fCommit) {
				try {
					conn.conn.rollback();
				}
				catch(SQLException sqlEx) {
					ex.setRollbackMessage("rollback failure="+sqlEx.getMessage());
				}
			}
			throw ex;
		}
		finally {
			try {
				if(stmt != null)
					stmt.close();
			}
			catch(SQLException e) {
			}
		}
	}
	/**
	 * resetPRE resets preauth status to "B"
	 * @param conn WCDBConnection open connection to perform inserts.
	 * @param preWhereClause where criteria based upon preauth key.
	 * @param fCommit boolean true if you want the database to automatically commit
	 * @exception WCDBException if an error occurs.
	 */
	public final static void resetPRE(WCDBConnection conn, String preWhereClause, final boolean fCommit)
		throws WCDBException
	{
		String updStmt = "";
		Statement stmt = null;

		try {

			stmt = conn.conn.createStatement();
			updStmt = "UPDATE PRE set STATUS = "+WCDBFormat.textToDB("B")+", "+
			    	  "RPTKEY = null, EXPNAME = null where "+preWhereClause;
			stmt.executeUpdate(updStmt);

			if(fCommit) {
				try {
					conn.conn.commit();
				}
				catch (SQLException e) {
					throw new WCDBException(e.getMessage(), 1406);
				}
			}

		}
		catch (SQLException e) {
			WCDBException ex = new WCDBException(e, updStmt, -1, 0);
			if(fCommit) {
				try {
					conn.conn.rollback();
				}
				catch(SQLException sqlEx) {
					ex.setRollbackMessage("rollback failure="+sqlEx.getMessage());
				}
			}
			throw ex;
		}
		finally {
			try {
				if(stmt != null)
					stmt.close();
			}
			catch(SQLException e) {
			}
		}
	}
	/**
	 * round rounds a double value to the correct scale using BigDecimal.
	 *
	 * @param d double value to be rounded.
	 * @param dec number of places right of decimal point.
	 */
	public static double round(double d, int dec)
	{
		BigDecimal bd = null;
		try {
			bd = new BigDecimal(d);
			bd = bd.setScale(dec, BigDecimal.ROUND_HALF_UP);
			return bd.doubleValue();
		}
		catch(Exception e) {
			return d;
		}
	}
	/**
	 * Tries to set each lock passed for this owner.
	 * A lock already held by the same owner counts as set.
	 *
	 * @param lock
	 * @param owner
	 * @exception WCDBException
	 */

	public static boolean okToRun(WCDBConnection conn, String lock, String owner) throws WCDBException
	{
		String[] sa = {lock};

		// default to current company id
		return okToRun(conn,sa,owner,-1);
	}

	public static boolean okToRun(WCDBConnection conn, String[] locks, String owner) throws WCDBException
	{
		// default to current company id
		return okToRun(conn,locks,owner,-1);
	}

	/**
	 * Tries to set each lock passed for this owner.
	 * A lock already held by the same owner counts as set. If a lock is held by
	 * another owner, this owner's locks are released and false is returned.
	 *
	 * @param locks
	 * @param owner
	 * @exception WCDBException
	 */

	public static boolean okToRun(WCDBConnection conn, String[] locks, String owner, int companyId) throws WCDBException
	{
		GRow sel = null;

		if(locks == null)
			throw new WCDBException(null, "okToRun invoked without identifying locks", -1, 0);

		if(owner == null)
			throw new WCDBException(null, "okToRun invoked without identifying owner", -1, 0);

		// default to company id's from WCCompany object
		if (companyId < 0) companyId = getCompanyId();

		for(int i=0; i< locks.length; i++) {
			try {
				setLock(conn, locks[i], owner, companyId );  // set the process lock

			} catch (WCDBException e) {
				if (e.getResultCode()==1402) {
					// Lock record already exists - look up its owner
					sel = executeSelect(conn, "select TMPCTLTEXT from CTL where TYPE="+WCDBFormat.textToDB(locks[i]));
					if(sel.count() != 1) {
						// Something is wrong (couldn't obtain lock + couldn't read existing lock)
						releaseLock(conn, locks,owner, companyId);
						throw new WCDBException(null,"Invalid result selecting "+locks[i]+" record from CTL table",-1,i);
					}
					String s = sel.getRow(0).getText(0);
					if(s == null || !owner.equals(s)) {
						// lock is held by another owner
						releaseLock(conn,locks,owner,companyId);
						return false;
					}
				}
				else {
					releaseLock(conn,locks, owner, companyId); // release any locks this process set.
					throw e;
				}
			}
		}
		return true;
	} // okToRun()

	/**
	 * Sets the process lock by inserting a CTL record for the lock type owned by owner.
	 *
	 * @param conn WCDBConnection object containing a database connection
	 * @param lock code name of the lock.
	 * @param owner name of the runnable process to prevent collisions.
	 * @param companyId company ID to allow multi-company work.
	 * @exception WCDBException if an error occurs.
	 */
	public static void setLock(WCDBConnection conn, String lock, String owner, int companyId)
		throws WCDBException
	{
		GRow grTop = new GRow("CTL");
		GRow newCtl = new GRow();
		grTop.addRow(newCtl);
		newCtl.addText(lock);  // lock string passed in.
		newCtl.addNumber(0);
		newCtl.addNumber(0);
		newCtl.addText(owner);  // lock owner.
		// nulls
		newCtl.addField(null);
		newCtl.addField(null);
		newCtl.addField(null);
		newCtl.addField(null);
		newCtl.addField(null);
		newCtl.addField(null);
		// company
		GField df = new GXDNumber(companyId);
		df.setDecimal(0);
		newCtl.addField(df);

		insertGRowToTable(conn, null, "CTL", CTL_COLS, grTop, false, true);
	}

	/* Return true if CTL table has a record with the specified lock for the specified company id. */
	public static boolean hasLock(WCDBConnection conn, String lock, int companyId) throws WCDBException {
		int[] TYPES = {Types.VARCHAR,Types.INTEGER};
		GRow parms = new GRow();
		parms.setText(0,lock);
		parms.setNumber(1,companyId);
		GRow result = executePrepSelect(conn, "select TMPCTLTEXT from CTL where TYPE = ? and COMPID = ?", TYPES, parms);
		return (result.count()>0);
	}

	public static void releaseLock(WCDBConnection conn, String lock, String owner)
		throws WCDBException
	{
		String[] sa = {lock};
		// default to current company id
		releaseLock(conn,sa,owner,-1);
	}

	public static void releaseLock(WCDBConnection conn, String lock, String owner, int companyId)
		throws WCDBException
	{
		String[] sa = {lock};
		releaseLock(conn,sa,owner,companyId);
	}

	public static void releaseLock(WCDBConnection conn, String[] locks, String owner)
		throws WCDBException
	{
		// default to current company id
		releaseLock(conn,locks,owner,-1);
	}

	/**
	 * Releases the process locks by deleting the CTL records owned by owner.
	 *
	 * @param conn WCDBConnection object containing a database connection
	 * @param locks code names of the locks.
	 * @param owner name of the runnable process to prevent collisions.
	 * @param companyId company ID to allow multi-company work.
	 * @exception WCDBException if an error occurs.
	 */
	public static void releaseLock(WCDBConnection conn, String[] locks, String owner, int companyId)
		throws WCDBException
	{
		String s = "";

		if(locks == null)
			throw new WCDBException(null, "releaseLock invoked without identifying locks", -1, 0);

		if(owner == null)
			throw new WCDBException(null, "releaseLock invoked without identifying owner", -1, 0);

		// default to company id's from WCCompany object
		if (companyId < 0) companyId = getCompanyId();

		for(int i=0; i< locks.length; i++)
		{
			s = "delete from CTL where COMPID="+companyId+" and TYPE="+WCDBFormat.textToDB(locks[i])+" and TMPCTLTEXT="+WCDBFormat.textToDB(owner);
			executeUpdate(conn, s, true);
		} //for
	}

	/**
	 * Adds a batch event for all of the information in any remaining fields (key must be provided as the first element of the array)
	 *
	 * @param	conn				WCDBConnection object containing a database connection
	 * @param	tableName			Name of the report or reconciliation table, as appropriate
	 * @param	evtDate				Date of the event
	 * @param	event				Event type
	 * @param	batchNo				Batch number
	 * @param	key					Key for the report table
	 * @param	ignoreIfAlreadyThere	true if duplicate checking is needed
	 * @throws	WCDBException		Thrown by executeSelect, insertGRowToTable.
	 */
	public static void addBatchEvent (WCDBConnection conn, String tableName, double evtDate, String event, double batchNo, GField[] key, boolean ignoreIfAlreadyThere, boolean fCommit)
	throws WCDBException
	{
		addBatchEvent(conn, tableName, evtDate, event, " ", batchNo, key, ignoreIfAlreadyThere, fCommit);
	}

	/**
	 * Adds a batch event for all of the information in any remaining fields (key must be provided as the first element of the array)
	 *
	 * @param	conn					WCDBConnection object containing a database connection
	 * @param	tableName				Name of the report or reconciliation table, as appropriate
	 * @param	evtDate					Date of the event
	 * @param	event					Event type
	 * @param	batchNo					Batch number
	 * @param	empId					Employee ID
	 * @param	key						Key for the report table
	 * @param	ignoreIfAlreadyThere	true if duplicate checking is needed
	 * @throws	WCDBException			Thrown by executeSelect, insertGRowToTable.
	 */
	public static void addBatchEvent (WCDBConnection conn, String tableName, double evtDate, String event, String empId, double batchNo, GField[] key, boolean ignoreIfAlreadyThere, boolean fCommit)
	throws WCDBException
	{
		StringBuffer sb = new StringBuffer();
		GRow sel = null;
		WCCompany company = null;

		//
		//   Prohibit duplicate action
		//
		if(ignoreIfAlreadyThere) {
			//  Are there any events for this report with this key?
			sb.append("select COUNT(*) from ");
			sb.append(tableName);
			sb.append(" where ");
			if(key.length == 1) {
				//
				//   key[0] is RPTKEY
				//
				sb.append("RPTKEY = ");
				sb.append(WCDBFormat.textToDB(key[0].getText()));
				sb.append(" and EVTDATE = ");
				sb.append(WCDBFormat.dateToDB(evtDate));
			}
			else {
				//
				//   The key is: EmpSSN, ClaimDate, TotalExp
				//
				sb.append("EMPSSNO = ");
				sb.append(WCDBFormat.textToDB(key[0].getText()));
				sb.append(" and CLAIMDATE = ");
				sb.append(WCDBFormat.dateToDB(key[1].getDate()));
				sb.append(" and TOTALEXP = ");
				sb.append(WCDBFormat.numToDB(key[2].getNumber(), 2));
				sb.append(" and RTEDATE = ");
				sb.append(WCDBFormat.dateToDB(evtDate));
			}
			sb.append(" and ACTION = ");
			sb.append(WCDBFormat.textToDB(event));
			sb.append(" and BATCHNO = ");
			sb.append(WCDBFormat.numToDB(batchNo, 0));
			sel = executeSelect(conn, sb.toString());
			if(sel.count() != 1) {
				throw new WCDBException("db", sb.toString(), "Invalid result returned from select count request - table "+tableName, 1400);
			}
			else if(sel.getRow(0).getNumber(0) > 0) {
				return;
			}
		}

		sb.setLength(0);

		sb.append("select MAX(SEQNO) from ");
		sb.append(tableName);
		sb.append(" where ");

		if(key.length == 1) {
			sb.append("RPTKEY = ");
			sb.append(WCDBFormat.textToDB(key[0].getText()));
		}
		else {
			//
			//   The key is: EmpSSN, ClaimDate, TotalExp
			//
			sb.append("EMPSSNO = ");
			sb.append(WCDBFormat.textToDB(key[0].getText()));
			sb.append(" and CLAIMDATE = ");
			sb.append(WCDBFormat.dateToDB(key[1].getDate()));
			sb.append(" and TOTALEXP = ");
			sb.append(WCDBFormat.numToDB(key[2].getNumber(), 2));
		}

		sel = executeSelect(conn, sb.toString());
		double seqno = 0;
		if(sel.count() == 0) {
			seqno = 1;
		}
		else {
			seqno = sel.getRow(0).getNumber(0);
			seqno += 1;
		}

		GField df = new GXDNumber(seqno);
		df.setDecimal(0);

		GRow evtGRow = new GRow();
		GRow evt = new GRow();
		evtGRow.addRow(evt);

		for(int i = 0; i < key.length; i++) {
			evt.addField(key[i]);
		}

		evt.addField(df);
		//				RPTKEY       SEQNO       EVTDATE     EMPNO        ACTION      NAME        EMAIL
		evt.addDate (evtDate);
		evt.addText (" ");
		evt.addText (event);
		evt.addText (" ");
		evt.addText (" ");

		// Add the field for EMPLOYEE ID
		if(key.length > 1) {
			evt.addText(" ");
		}
		evt.addText(empId);

		//		                 EMPID       BATCHNO	  OPENTEXT1	OPENTEXT2	OPENTEXT3	OPENTEXT4
		// Add the COMPID to the end of batch event record
		try {
			company = WCCompanyFactory.instance().get(Thread.currentThread());
		} catch (WCServerException e) {
			throw new WCDBException(e.getMessage(), -1);
		}

		df = new GXDNumber(batchNo);
		df.setDecimal(0);
		evt.addField(df);

		if(key.length == 1) {
			evt.addField(null);
			evt.addField(null);
			evt.addField(null);
			evt.addField(null);
			evt.addField(null);
		}

		df = new GXDNumber(company.getId());
		df.setDecimal(0);
		evt.addField(df);

		insertGRowToTable(
			conn,
			null,
			tableName,
			"RPTKEY,SEQNO,EVTDATE,EMPNO,ACTION,NAME,EMAIL,EMPID,BATCHNO,OPENTEXT1,OPENTEXT2,OPENTEXT3,OPENTEXT4,MISKEY,COMPID",
			evtGRow,
			false,
			fCommit);
	}

	/**
	 * Inserts a BLOB into the FRM table. For use when inserting a form.
	 *
	 * @param	conn		WCDBConnection object containing a database connection
	 * @param	workId		Key stored in the "RPTKEY" column where forms are stored.
	 * @param	compId		Company ID for company requesting data.
	 * @param	data    	Data to be inserted.
	 * @exception	WCDBException	if an error occurs.
	 */
	public static void insertBlob(WCDBConnection conn, String workId, int compId, final byte[] data, final boolean fCommit)
	throws WCDBException
	{
		PreparedStatement pst = null;
		String statementText = "";

		try {
			WCZip zipBlob = new WCZip();
			byte[] zBlob = zipBlob.zip(data);

			pst = conn.conn.prepareStatement("INSERT INTO FRM (RPTKEY,COMPID,DATALEN,FORMDATA) VALUES ( ? ,? , ? , ? )");
			pst.setString(1,workId);
			pst.setInt(2, compId);
			pst.setInt(3, data.length);

			// Oracle drivers older than 8.1.7 get setBytes,
			// everything else gets setBinaryStream.
			if (conn.isProduct("Oracle") && conn.getDriverVersion().compareTo("8.1.7.0.0") < 0) {
				pst.setBytes(4, zBlob);
			}
			else {
				ByteArrayInputStream blobBytes = new ByteArrayInputStream(zBlob);
	            pst.setBinaryStream(4, blobBytes, blobBytes.available());
			}

			pst.executeUpdate();
		}
		catch (SQLException e) {
			WCDBException ex = new WCDBException(e, "insert blob", -1, 0);
			if(fCommit) {
				try {
					conn.conn.rollback();
				}
				catch(SQLException sqlEx) {
					ex.setRollbackMessage("rollback failure="+sqlEx.getMessage());
				}
			}
			throw ex;
		}
		finally {
			try {
				if(pst != null)
					pst.close();
			}
			catch(SQLException e) {
			}
		}
		if(fCommit) {
			try {
				conn.conn.commit();
			}
			catch (SQLException e) {
				throw new WCDBException(e.getMessage(), 1406);
			}
		}
	}

	/**
	 * executePrepSelect  performs a database select and returns a 2-dimensional GRow object
	 *   containing the rows and columns returned from the select. If no rows are
	 *   returned, the GRow object is empty. A Prepared Statement place holder "?" is used in place
	 *   of each GField data item. NULL Fields are supported by passing in a NULL GField.
	 *   typeArray array of database field data types which correspond to the actual GField
 	 *			   GField position in paramGRow.
	 *   The value of the GField.getDecimal value will dictate decimal places to show.
	 *
	 * @param conn WCDBConnection object containing a database connection
	 * @param selStmt String containing a select statement
	 * @param typeArray int array of database field data types
	 * @param paramGRow GRow object containing table data as it correlates to the database table columns in selStmt
	 * @exception WCDBException if an error occurs.
	 * @return GRow synonymous with a row and column in a database.
	 */
	public final static GRow executePrepSelect(WCDBConnection conn, String selStmt, int[] typeArray, GRow paramGRow)
		throws WCDBException
	{
		GRow returnGRow = null;
		ResultSet rset = null;
		PreparedStatement prepStmt =  null;
		long lapseTime = 0;

		try {
			if(WCDBConnection.isPerfLog_)
				lapseTime = System.currentTimeMillis();

			prepStmt = conn.getPreparedStatement(selStmt);

			if(typeArray != null)
				setPlaceHolders(conn, prepStmt, typeArray, paramGRow);

			rset = prepStmt.executeQuery();

			ResultSetMetaData rsmd = rset.getMetaData();

			if(WCDBConnection.isPerfLog_)
				WCLogger.debugLog("[LAPSE: "+(System.currentTimeMillis() - lapseTime)+"ms] "+selStmt);

			returnGRow = new GRow();
			while(rset.next())
			{
				returnGRow.addRow(resultRowToGRow(conn, rset, rsmd, selStmt));
			}
		}
		catch(SQLException sqle) {
                        throw new WCDBException(sqle,selStmt);
		}
		finally {
			try {
				if (rset != null) {
					rset.close();
				}
				if (prepStmt!=null) {
					prepStmt.clearParameters();
				}
				conn.putPreparedStatement(selStmt, prepStmt);
			}
			catch(SQLException e) {
			}
		}
		return ( returnGRow );
	}

	/**
	 * executePrepUpdate  performs a database update and returns the number of
	 *   rows affected (anticipated to be 1). For "insert" statements, create
	 *   a string in the form:
	 *     "INSERT INTO FOOZLE VALUES ( ? , ? , ?, ... )" supplying a "?" place holder
	 *     for each column to be populated.
	 *   For "update" statements, create a string in the form:
	 *     "UPDATE FOOZLE SET column1 = ? , column2 = ? , ... WHERE ... "  supplying a "?" place holder
	 *     for each column to be populated.
	 *   For "delete" statements, create a string in the form:
	 *     "DELETE from FOOZLE WHERE ..." supplying a "?" place holder
	 *     for each column to be used in the where clause.
	 *
	 * @param conn WCDBConnection object containing a database connection
	 * @param updStmt String containing the proper update syntax with Place Holder values
	 * @param typeArray array of database field data types which correspond to the actual GField
 	 *			   GField position in paramGRow.
	 * @param paramGRow GRow which includes data to be inserted that correlates to the data types
	 * in typeArray and to the proper PreparedStatement "?".
     * @param fCommit boolean true if you want the database to automatically commit
	 * @exception WCDBException if an error occurs.
	 */
	public final static int executePrepUpdate(WCDBConnection conn, String updStmt, int[] typeArray, GRow paramGRow, final boolean fCommit)
		throws WCDBException
	{
		int i = -1;    // return count
		PreparedStatement prepStmt = null;
		long lapseTime = 0;

		try {

			if(WCDBConnection.isPerfLog_)
				lapseTime = System.currentTimeMillis();

			prepStmt = conn.getPreparedStatement(updStmt);

			setPlaceHolders(conn, prepStmt, typeArray,paramGRow);   // Put in all data values

			i = prepStmt.executeUpdate();       // Update database.

			if(fCommit)
			{
				try {
					conn.conn.commit();
				}
				catch (SQLException e) {
					throw new WCDBException(e.getMessage(), 1406);
				}
			}

			if(WCDBConnection.isPerfLog_)
				WCLogger.debugLog("[LAPSE: "+(System.currentTimeMillis() - lapseTime)+"ms] "+updStmt);

		}
		catch(NumberFormatException nfe) {
			WCDBException ex = new WCDBException(nfe.toString(), -1);
			if(fCommit) {
				try {
					conn.conn.rollback();
				}
				catch(SQLException sqlEx) {
					ex.setRollbackMessage("rollback failure="+sqlEx.getMessage());
				}
			}
			throw ex;
		}

		catch(SQLException sqle) {
			WCDBException ex = new WCDBException(sqle, updStmt, -1, 0);
			if(fCommit) {
				try {
					conn.conn.rollback();
				}
				catch(SQLException sqlEx) {
					ex.setRollbackMessage("rollback failure="+sqlEx.getMessage());
				}
			}
			throw ex;

		}
		finally {

			try {
				if (prepStmt != null)
					prepStmt.clearParameters();
			}
			catch(SQLException e) {
			}

		}

        conn.putPreparedStatement(updStmt, prepStmt);
		return(i);
	}

	/**
	 * setPlaceHolders  set database "?" place holders from inserStmt with correct Java object format.
	 *
	 * @param prepStmt PreparedStatement object
	 * @param typeArray array of database field data types which correspond to the actual GField
 	 *			   GField position in paramGRow.
	 * @param paramGRow GRow which includes data to be inserted that correlates to the data types
	 * in typeArray and to the proper PreparedStatement "?".
     * @param conn WCDBConnection object containing a database connection
	 * @exception WCDBException
	 */
	private final static void setPlaceHolders(WCDBConnection conn, PreparedStatement prepStmt, int[] typeArray, GRow paramGRow)
		throws SQLException, NumberFormatException, WCDBException
	{
		GField field = null;
		int type = -1;
		for(int x = 0; x < typeArray.length; x++)
		{
			//data can be null
			field = paramGRow.field(x);
			type = -1;

			if(field == null) {
				// a missing field is handled like a null field
				type = 6;
			}
			else {
                type = field.getType();
			}

			switch(type) {
				case 1: // text
				{
					if(typeArray[x] == Types.TIMESTAMP) {
						throw new WCDBException("java.sql.Types.TIMESTAMP is not supported currently in WCDBUtil.");
					}
					else {
						prepStmt.setString(x+1, paramGRow.getText(x));
					}
					break;
				}
				case 2: // number
				{
					switch(typeArray[x]) {
						case Types.SMALLINT: { // Java short really
							prepStmt.setShort(x+1, (short)paramGRow.getNumber(x) );
							break;
						}
						case Types.INTEGER: { // Java int really
							prepStmt.setInt(x+1, (int)paramGRow.getNumber(x));
							break;
						}
						case Types.DECIMAL: { // BigDecimal really
							prepStmt.setBigDecimal(x+1, new BigDecimal(GUtil.format(paramGRow.getNumber(x), field.getDecimal())));
							break;
						}
						case Types.FLOAT: {
							prepStmt.setFloat(x+1, (float)paramGRow.getNumber(x));
							break;
						}
						case Types.DOUBLE: {
							// scale not considered - maybe it should be.
							java.lang.Double dub = new java.lang.Double(paramGRow.getNumber(x));
							prepStmt.setDouble(x+1, dub.doubleValue());
							break;
						}
						case Types.TIMESTAMP: {
							prepStmt.setTimestamp(x+1, new java.sql.Timestamp((long)paramGRow.getNumber(x)));
							break;
						}
					}
					break;
				}
				case 3: { // date
					double date = paramGRow.getNumber(x);
					switch(typeArray[x]) {
						case Types.TIMESTAMP: {
							if (date==0) {
								prepStmt.setNull(x+1, Types.TIMESTAMP );
							}
							else {
								WCDate wcdate = new WCDate(date);
								prepStmt.setTimestamp(x+1, new Timestamp(wcdate.getYear()-1900,wcdate.getMonth()-1,wcdate.getDay(),wcdate.getHH(),wcdate.getMM(),wcdate.getSec(),0));
							}
							break;
						}
						case Types.DATE: {
							if (date==0) {
								prepStmt.setNull(x+1, Types.DATE );
							}
							else {
								prepStmt.setDate(x+1, new java.sql.Date(WCDate.getYear(date)-1900,WCDate.getMonth(date)-1,WCDate.getDay(date)));
							}
							break;
						}
					}
					break;
				}
				case 7: { // bytes - BLOB or LONGVARBINARY or VARBINARY
					byte[] zippedBytes = zip_.zip(paramGRow.getBytes(x)); // stored compressed
					// Oracle drivers older than 8.1.7 get setBytes,
					// everything else gets setBinaryStream.
					if (conn.isProduct("Oracle") && conn.getDriverVersion().compareTo("8.1.7.0.0") < 0) {
						prepStmt.setBytes(x+1, zippedBytes);
					}
					else {
						 ByteArrayInputStream blobBytes = new ByteArrayInputStream(zippedBytes, 0, zippedBytes.length);
				        prepStmt.setBinaryStream(x+1, blobBytes, blobBytes.available());
					}
					break;
				}
				case 6:{
					// null value, typed by the column it's going into
					prepStmt.setNull(x+1, typeArray[x]);
					break;
				}
			}//switch
		}//for
	}

	/**
	 * executeUpdateWithCount  performs a database update and returns the number of
	 *   rows affected (anticipated to be 1). A failing statement is reported
	 *   with the 1400 result code.
	 *
	 * @param conn WCDBConnection object containing a database connection
	 * @param updStmt String containing the proper update syntax
	 * @param fCommit boolean true if you want the database to automatically commit
     * even though the underlying Connection's autocommit property is "false".
	 * @exception WCDBException if an error occurs.
	 */
	public final static int executeUpdateWithCount(WCDBConnection conn, String updStmt, final boolean fCommit)
		throws WCDBException
	{
		int count = 0;
		Statement stmt = null;
		long lapseTime = 0;

		try {
			if(WCDBConnection.isPerfLog_)
				lapseTime = System.currentTimeMillis();

			stmt = conn.conn.createStatement();

			count = stmt.executeUpdate(updStmt);
			if(fCommit) {
				try {
					conn.conn.commit();
				}
				catch (SQLException e) {
					throw new WCDBException(e.getMessage(), 1406);
				}
			}

			if(WCDBConnection.isPerfLog_)
				WCLogger.debugLog("[LAPSE: "+(System.currentTimeMillis() - lapseTime)+"ms] "+updStmt);
		}
		catch(SQLException e) {
			WCDBException ex = new WCDBException(e, updStmt, 1400, 0);
			if(fCommit) {
				try {
					conn.conn.rollback();
				}
				catch(SQLException sqlEx) {
					ex.setRollbackMessage("rollback failure="+sqlEx.getMessage());
				}
			}
			throw ex;
		}
		finally {

			try {
				if(stmt != null)
					stmt.close();
			}
			catch(SQLException e) {
			}

		}

		return(count);
	}

	/**
	 * Decrypt an encrypted string
	 *
	 * @param s String to be decrypted.
	 * @exception WCDBException
	 */
	public static String decryptString(String s)
		throws WCDBException
	{
		try {
			byte [] source = WCBase64.decode(s.trim());
			WCCL cl = new WCCL();
			cl.init(false, WCDBConnFactory.instance().getEncryptKey());
			cl.crypt(source, 0, source.length, source, 0 );
			s = new String(source);

		} catch (Exception e) {
			throw new WCDBException(s, e.getMessage(), 1409);

		}
		return s.trim();
	}

	/**
	 * Encrypt a string
	 *
	 * @param s String to be Encrypted.
	 * @exception WCDBException
	 */
	public static String encryptString(String s)
		throws WCDBException
	{
		// We need the byte array to be a multiple of 16 bytes in order to encrypt it
		byte[] bytes = s.trim().getBytes();
		byte[] encrypted = new byte[(bytes.length/16 * 16) + (((bytes.length%16)==0)?0:16)];
		byte[] source = new byte[encrypted.length];
		System.arraycopy(bytes,0,source,0,bytes.length);

		WCCL cl = new WCCL();
		try {
			cl.init(true, WCDBConnFactory.instance().getEncryptKey());
			cl.crypt(source, 0, source.length, encrypted,0);
		}
		catch (Exception e) {
			throw new WCDBException(s, e.getMessage(), 1410);
		}
		return new String(WCBase64.encode(encrypted)).trim();
	}

	public static boolean dollarsEqual(double amt1, double amt2) {
		if(Math.abs(amt1-amt2) < .01) {
			return true;
		}
		else {
			return false;
		}
	}

	public static boolean exRatesEqual(double amt1, double amt2, int dec) {
	    BigDecimal bd = new BigDecimal(1);
	    bd = bd.movePointLeft(dec);
        double d = round(bd.doubleValue(),dec);

		if(Math.abs(amt1-amt2) < d) {
			return true;
		}
		else {
			return false;
		}
	}

	public static boolean exRatesEqual(double amt1, double amt2) {
		if(Math.abs(amt1-amt2) < .0001) {
			return true;
		}
		else {
			return false;
		}
	}

	public static boolean numbersEqual(double amt1, double amt2) {
		if(Math.abs(amt1-amt2) < 1 ) {
			return true;
		}
		else {
			return false;
		}
	}



	/**
	 * Truncates a string based on the byte array length.  This accounts for
	 * multi-byte characters in the string.
	 *
	 * @param input String to be truncated.
	 * @param maxLength Specified maximum length in UTF-8 bytes
	 * @return Truncated string (or original string if less than specified length)
	 */
	public static String truncateUTF8(String input, int maxLength) {
		try {
			byte[] bytes = null;
			if (input!=null) {
				bytes = input.getBytes("UTF-8");
				while (bytes.length > maxLength)
				{
					input = input.substring(0, input.length()-1);
					bytes = input.getBytes("UTF-8");
				}
			}
		} catch (UnsupportedEncodingException e) {
			WCLogger.stackTraceLog("WCDBUtil.truncateUTF8", e);
		}
		return input;
	}


	/**
	 * Returns a byte array of all data pulled from a database.
	 *
	 * @param stream InputStream of data to convert to a byte array.
	 * @return byte[] containing data represented in the stream.
	 */
	private static byte[] inputStreamToBytes(InputStream stream) throws WCDBException {
        int len = (READ16K*2);
		byte[] buffer = new byte[len];
		int offset = 0;
		int bytesRead = 0;
		// read until end of stream, doubling the buffer whenever
		// less than one read size of free space remains.
		while (bytesRead >= 0)
		{
			try {
				bytesRead = stream.read(buffer, offset, READ16K);
			}
			catch(IOException e) {
				throw new WCDBException("inputStreamToBytes: error reading from stream. msg="+e.getMessage());
			}

			if(bytesRead > 0) {
				offset += bytesRead;
				if(offset >= (len - READ16K)) {
					len = (buffer.length * 2);
					byte[] temp = new byte[len];
					System.arraycopy(buffer,0,temp,0,buffer.length);
					buffer = temp;
				}
			}
		}
		return(buffer);
	}

	private static final int getCompanyId()
		throws	WCDBException
		{
		int	companyId;

		try {
			WCCompany company = WCCompanyFactory.instance().get(Thread.currentThread());
			companyId         = company.getId();
			}
		catch (WCServerException e) {
			throw new WCDBException(e);
			}

		return companyId;
		}

}
