package exs.pay;

import java.sql.Types;

import exc.com.GRow;
import exc.com.WCDate;
import exc.com.WCUtil;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBQuery;
import exs.db.WCDBUtil;
import exs.serv.WC;
import exs.serv.WCLogger;
import exs.serv.WCServerException;
import exs.serv.WCServerIdFactory;

/**
 * Stores report bytes in table RPT keyed by RPTNAME and COMPID. Each method opens its own "db"
 * connection and disconnects in finally.
 */
public class WCBatchReportOnDB 
{
	
	private static final String INS_RPT = "INSERT INTO RPT (RPTNAME,COMPID,DATA,SERVERID) VALUES (?, ?, ?, ?)";
	private static final int[] INS_COL = {Types.VARCHAR, Types.INTEGER, Types.LONGVARBINARY, Types.VARCHAR};

	private static final String INS_RPT_WITH_EXPIRATION = "INSERT INTO RPT (RPTNAME,COMPID,DATA,SERVERID,UFILTER,EXPIRE_DATE) VALUES (?, ?, ?, ?, ?, ?)";
	private static final int[] INS_COL_WITH_EXPIRATION = {Types.VARCHAR, Types.INTEGER, Types.LONGVARBINARY, Types.VARCHAR, Types.VARCHAR, Types.DATE};

	private static final String SEL_RPT = "SELECT DATA FROM RPT WHERE RPTNAME=? AND COMPID=?";
	private static final int[] SEL_COL = {Types.VARCHAR, Types.INTEGER};

	/**
	 * Both list queries return the same seven columns, with the full name in column 3, so getList
	 * can rewrite columns 0 and 1 either way.
	 */
	private static final String LIST_RPT_WITH_EXPIRATION = "SELECT ' ',RPTNAME,' ',RPTNAME,UFILTER,EXPIRE_DATE,COMPID FROM RPT WHERE COMPID=?";
	private static final String LIST_RPT = "SELECT ' ',RPTNAME,' ',RPTNAME,'',0,COMPID FROM RPT WHERE COMPID=?";
	private static final int[] LIST_COL = {Types.INTEGER};
	
	private static final String UPD_EXPIRE_DATE = "UPDATE RPT SET EXPIRE_DATE=? WHERE RPTNAME=? AND COMPID=?";
	
	private static final String DELETE_RPT = "DELETE FROM RPT WHERE RPTNAME=? AND COMPID=?";
	private static final String DELETE_TASK_RPT = "DELETE FROM MCTASK_REPORT WHERE RPTNAME=? AND COMPID=?"; 	  	

	private int companyId_;
	private String rptName_;
	private String filter_;
	private WCDate expireDate_;


	public WCBatchReportOnDB(int companyId, String rptName) throws WCServerException {
	    companyId_ = companyId;
		// Report names are stored truncated to 128 characters.
		rptName_ = rptName.length() > 128 ? rptName.substring( 0, 128 ) : rptName;

		// Default expiration is today plus the keep period from the server registry.
		setExpirationDate( WCDate.today(),
		                  WCUtil.str2int( WC.getRegistry().getRow( "SERVER" ).getText( 13 ) ));
	}
	
	
	public GRow getList() throws WCServerException {
		WCDBConnection conn = null;
		GRow result;
		
		try {
			conn = WCDBConnFactory.getConnection( "db" );
			GRow parms = new GRow();
			parms.defineNumber(0, companyId_, 0);
			if (WC.isSettingEnabled( "RPT_EXPIRATION" )) {
				result = WCDBUtil.executePrepSelect(conn, LIST_RPT_WITH_EXPIRATION, LIST_COL, parms);
			} else {
				result = WCDBUtil.executePrepSelect(conn, LIST_RPT, LIST_COL, parms);
			}
			for(int i=0; i<result.count(); i++) {
				GRow row = result.getRow(i);
				// Put the creation date parsed from the report name into the first column.
				row.setDate(0, this.parseCreateDate(row.getText(3)));
				
				// Replace the display string with the name parsed from the report name.
				row.setText(1, parseDisplayName(row.getText(3)));
			}
		} finally {
			WCDBConnFactory.disconnect( conn );
		}		
		return result;
	}
	
	
	public void save(byte[] rptData) throws WCServerException {
		WCDBConnection conn = null;
		
		try {
			conn = WCDBConnFactory.getConnection( "db" );					
			GRow parms = new GRow();

			// Truncate the report name if it is too long.
			if( rptName_.length() > 128 ) {
				rptName_ = rptName_.substring( 0, 128 );
			}

			parms.setText(0, rptName_);
			parms.defineNumber(1, companyId_, 0);
			parms.setBytes(2, rptData);
			parms.setText(3, WCServerIdFactory.getServerId());
			
			int count;

			if (WC.isSettingEnabled( "RPT_EXPIRATION" )) {

				// filter_ stays null unless setFilter was given a non-null value.
				parms.setText(4, filter_);
				parms.setDate(5, expireDate_.getDate());
				count = WCDBUtil.executePrepUpdate(conn, INS_RPT_WITH_EXPIRATION, INS_COL_WITH_EXPIRATION, parms, true);
            } else {
				count = WCDBUtil.executePrepUpdate(conn, INS_RPT, INS_COL, parms, true);
            }
			// Anything other than exactly one inserted row is an error.
			if (count != 1) {
				throw new WCServerException("Error inserting report=" + rptName_ + ". No row inserted.");
			}
		} finally {
			WCDBConnFactory.disconnect( conn );
		}

	}

	
	public byte[] read(String rptName) throws WCServerException {
		byte[] data = null;
		WCDBConnection conn = null;
		
		try {
			conn = WCDBConnFactory.getConnection( "db" );					
			GRow parms = new GRow();
			// Report names are stored truncated to 128 characters.
			parms.setText(0, rptName.length() > 128 ? rptName.substring( 0, 128 ) : rptName);
			parms.defineNumber(1, companyId_, 0);
			GRow result = WCDBUtil.executePrepSelect(conn, SEL_RPT, SEL_COL, parms);
			if (result.count() == 0) {
			    throw new WCServerException("Report name="+ rptName + " was not found.");
			}
			data = result.getRow(0).getBytes(0);
		} finally {
			WCDBConnFactory.disconnect( conn );
		}
		
		return data;
	}

	
	public boolean exists() throws WCServerException {
		WCDBConnection conn = null;
		boolean fExists = false;
		
		try {
			conn = WCDBConnFactory.getConnection( "db" );					
			WCDBQuery query = new WCDBQuery();			
			query.setString(0, rptName_);
			query.setInteger(1, companyId_);
			GRow result = query.executeSelect(conn, "SELECT RPTNAME FROM RPT WHERE RPTNAME=? AND COMPID=?" );
			if (result.count() > 0) {
			    fExists = true;
			}
		} finally {
			WCDBConnFactory.disconnect( conn );
		}
		
		return fExists;
	}

	
	public void delete(String userid) throws WCServerException {
		WCDBConnection conn = null;
		
		try {
			conn = WCDBConnFactory.getConnection( "db" );					
			WCDBQuery query = new WCDBQuery();
			// MCTASK_REPORT rows for this report are deleted before the RPT row, only while the
			// setting is on.
			if (WC.isSettingEnabled( "TASK_REPORT_DISPLAY" )) {
				query.setString(0, rptName_);
				query.setInteger(1, companyId_);
				query.executeUpdate(conn, DELETE_TASK_RPT, false);
			}
			
			query.setString(0, rptName_);
			query.setInteger(1, companyId_);
			query.executeUpdate(conn, DELETE_RPT, true);
			
			WCLogger.infoLog(this,"Report " + rptName_ + " deleted by "+ userid);
		
		} finally {
			WCDBConnFactory.disconnect( conn );
		}
	}

	
	public void updateKeepMonths( int keepMonths ) throws WCServerException {
		WCDBConnection conn = null;  
		int count = 0;
		
		if (WC.isSettingEnabled( "RPT_EXPIRATION" )) {

			try {
				conn = WCDBConnFactory.getConnection( "db" );					
				// The new expiry counts from the creation date in the report name, not from today.
				setExpirationDate( parseCreateDate(rptName_), keepMonths );
				WCDBQuery query = new WCDBQuery();
				query.setDate(0, expireDate_.getDate());
				query.setString(1, rptName_ );
				query.setInteger(2, companyId_);
				
				count = query.executeUpdate(conn, UPD_EXPIRE_DATE, true);
				if (count != 1) {
					throw new WCServerException("Unexpected error.  1 row should have been updated. RptName=" + rptName_ +
												" and SQL=" + UPD_EXPIRE_DATE);
				}
			
			} finally {
				WCDBConnFactory.disconnect( conn );
			}
		}	
	}

	
	/** Set the user filter that was used to generate the report.
	 * @param filter user filter used to generate the report.
	 */
	public void setFilter( String filter ) {
		if( filter != null ) {
			filter_ = filter;

			// Truncate the filter if it is too long.
			if( filter_.length() > 64 ) {
				filter_ = filter_.substring( 0, 64 );
			}
		}
	}

	
	/** Set the expiration date of the report, based on the date it was
	 * originally created and the number of months to keep it.
	 * @param createDate the date the report was originally created.
	 * @param keepMonths number of months to keep the report.
	 */
	private void setExpirationDate( double createDate, int keepMonths ) {
		// Zero or negative keep months default to 6.
		if( keepMonths <= 0 ) keepMonths = 6;
		expireDate_ = new WCDate( createDate );
		expireDate_.addMonth( keepMonths );
		// If adding months gave no date, fall back to 30 days per month.
		if(expireDate_.getDate() == 0)
		{
			expireDate_ = new WCDate( createDate );
			expireDate_.addDays( keepMonths * 30 );
		}
	}


	/** Determines the creation date of the report based on the report name.
	 * The report name starts with yyyyMMdd-HHmmss; the milliseconds that
	 * follow are ignored.
	 * @param rptName the original report name with date prepended.
	 * @return the creation date, or 0 if the name has no date prefix.
	 */
	private double parseCreateDate( String rptName ) {
		double createDate = 0;
		
		// Name in the format yyyyMMdd-HHmmssSSS RptNameSuffix.ext
		int indexDash 	= rptName.indexOf('-');
		int indexBlank	= rptName.indexOf(' ');
		// The first dash must be at 8 and the first blank at 15 or later; the fields are then read
		// at fixed positions: date in 0-8, dash at 8, time in 9-15.
		if (indexDash == 8 && indexBlank >= 15) {
			String year 	= rptName.substring(0, 4);
			String month 	= rptName.substring(4, 6);
			String day		= rptName.substring(6, 8);
			String hour		= rptName.substring( 9, 11);
			String minute	= rptName.substring( 11, 13 );
			String second	= rptName.substring(13, 15);
			createDate = WCDate.getDate(WCUtil.str2int(year), WCUtil.str2int(month), WCUtil.str2int(day), 
										WCUtil.str2int(hour), WCUtil.str2int(minute), WCUtil.str2int(second), 0);
		}

		return( createDate );
	}


    /** Parses the displayable report name from the internal report name.
     * @return the displayable report name.
     */
    public static String parseDisplayName( String rptName ) {
        String displayName = rptName;

		int indexBlank	= rptName.indexOf(' ');
		int indexDot	= rptName.indexOf('.');

		// Text between the first blank and the first dot; e.g. a stored name ending in "
		// Payroll.csv" shows as "Payroll". A name with no blank or no dot is returned unchanged.
		if (indexBlank >= 0 && indexDot >= 0) {
			displayName = rptName.substring(indexBlank + 1, indexDot);
		}
		return( displayName );
    }
}
