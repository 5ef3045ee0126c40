package exs.proc;

import exc.client.WCProcletRequest;
import exc.client.WCProcletResponse;
import exc.com.GRow;
import exc.com.GUtil;

import exs.dir.WCDirAttribute;
import exs.dir.WCDirEntry;
import exs.dir.WCDirectory;
import exs.serv.WC;
import exs.serv.WCCompany;
import exs.serv.WCCompanyFactory;
import exs.serv.WCMailService;
import exs.serv.WCProfile;
import exs.serv.WCServerException;
import exs.serv.WCTableData;
import exs.user.WCPerson;
import exs.user.WCUser;
import exs.user.WCUserFactory;

import java.util.Enumeration;

/**
 * Serves the directory requests: register, savedir, dirsearch, proffill and
 * getcompcty. Directory rows travel in the layout of the profile row (0 email,
 * 1 empno, 3 userid, 4-6 names, 7 approver, 11 locked, 14 uid, 15 pay
 * currency, 16 uinfo, 17 language, 18 country, 19 alternate approver,
 * 25 user flags).
 */
public class WCDirectoryProclet extends WCRequestProclet
{
	private static final int[] POS = { 0, 1, 3, 4, 5, 6, 7, 11, 14, 15, 16, 17, 18, 19 };
	private static final String[] ATTR = { "email", "empno", "userid", "firstname", "middleinit",
		"lastname", "apprid", "locked", "uid", "paycurr", "uinfo", "lang", "ctyid", "altapprid" };


	public void checkSecurity( WCUser user, WCProcletRequest req )
		throws WCServerException
	{
		if( getName().equals( "savedir" ) ) {
			getSecurityManager().checkUserDirSave( this, user, row( req, "parm" ).getText( 3 ) );
		}
	}


	protected void serve( String name, WCProcletRequest req, WCProcletResponse resp )
		throws WCServerException
	{
		WCDirectory dir = openDirectory();
		try {
			if( name.equals( "register" ) ) {
				register( dir, row( req, "parm" ), resp );
			} else if( name.equals( "savedir" ) ) {
				dir.modify( toEntry( row( req, "parm" ) ) );
			} else if( name.equals( "dirsearch" ) ) {
				GRow search = row( req, "req" );
				GRow attrs = row( req, "attrs" );
				String[] names = new String[attrs.count()];
				for( int i = 0; i < names.length; i++ )
					names[i] = attrs.getText( i );
				WCDirEntry[] entries = dir.search( search.getText( 0 ), search.getText( 1 ),
					GUtil.str2int( search.getText( 2 ) ), (names.length > 0) ? names : null );
				GRow rows = new GRow();
				for( int i = 0; i < entries.length; i++ ) {
					GRow r = new GRow();
					if( names.length > 0 ) {
						for( int j = 0; j < names.length; j++ )
							r.setText( j, entries[i].getValue( names[j] ) );
					} else {
						toRow( entries[i], r );
					}
					rows.addRow( r );
				}
				resp.add( "rows", rows );
			} else if( name.equals( "proffill" ) ) {
				proffill( row( req, "parm" ), resp );
			} else if( name.equals( "getcompcty" ) ) {
				resp.add( "result", getCompanyCountries() );
			}
		} finally {
			close( dir );
		}
	}


	/**
	 * Adds the entry with a new password (mailed with note REGISTER) and saves
	 * the row as the user's profile. Outside production the password is also
	 * answered in text 0 of the result row.
	 */
	private void register( WCDirectory dir, GRow reg, WCProcletResponse resp )
		throws WCServerException
	{
		WCDirEntry entry = toEntry( reg );
		String password = newPassword();
		entry.add( new WCDirAttribute( "password", password ) );
		entry.add( new WCDirAttribute( "first_logon", "Y" ) );
		dir.add( entry );
		String userid = entry.getValue( "userid" );
		WCProfile profile = new WCProfile( userid );
		try {
			reg.setText( 14, entry.getValue( "uid" ) );
			profile.save( reg.toStream().toBytes() );
		} finally {
			profile.close();
		}
		WCMailService.send( "REGISTER", reg.getText( 0 ), new String[] { userid, password } );
		if( !WC.isServerMode( WC.PROD ) ) {
			GRow result = new GRow();
			result.setText( 0, password );
			resp.add( "result", result );
		}
	}


	/**
	 * Parm [0 employee number or userid, 1 last name, 2 company, 3 country]:
	 * answers the registration row of the HR person with the config of the
	 * person's profiles. Without a country, text 0 is a userid.
	 */
	private void proffill( GRow parm, WCProcletResponse resp )
		throws WCServerException
	{
		if( parm.getText( 2 ).length() > 0 ) {
			WCCompanyFactory.instance().register( GUtil.str2int( parm.getText( 2 ) ), Thread.currentThread() );
		}
		WCPerson person;
		String lastName = null;
		if( parm.getText( 3 ).length() == 0 ) {
			person = WCUserFactory.instance().getPersonByUserid( parm.getText( 0 ) );
		} else {
			person = WCUserFactory.instance().getPerson( parm.getText( 0 ), parm.getText( 3 ) );
			lastName = parm.getText( 1 );
		}
		GRow reg = person.toRegRow( lastName );
		WCConfigProclet.addConfig( resp, person.getOrderedProfiles( null ), person.getLanguage() );
		resp.add( "result", reg );
	}


	/** Rows [0 company id, 1 name, 2 rows [0 country code, 1 name]] from table TEACTY. */
	private GRow getCompanyCountries() throws WCServerException
	{
		GRow result = new GRow();
		WCTableData system = (WCTableData)WCCompanyFactory.instance().get( WCCompany.SYSTEM_COMPANY_ID )
			.getData().getProfileData( "SYS", 1, 'P' ).get( "TEACTY", "TABLE" );
		for( Enumeration e = WCCompanyFactory.instance().getList(); e.hasMoreElements(); ) {
			WCCompany company = (WCCompany)e.nextElement();
			WCTableData table = (WCTableData)company.getData().getProfileData( "CMP", 1, 'P' ).get( "TEACTY", "TABLE" );
			String[] records = (table != null) ? table.toStringArray( "en_US" )
				: (system != null) ? system.toStringArray( "en_US" ) : new String[0];
			GRow countries = new GRow();
			for( int i = 0; i < records.length; i++ ) {
				String[] tokens = GUtil.getTokens( records[i], '^' );
				if( tokens.length == 7 ) {
					GRow r = new GRow();
					r.setText( 0, tokens[0] );
					r.setText( 1, tokens[6] );
					countries.addRow( r );
				}
			}
			GRow r = new GRow();
			r.setText( 0, company.getIdString() );
			r.setText( 1, company.getName() );
			r.setRow( 2, countries );
			result.addRow( r );
		}
		return result;
	}


	/** The directory entry of a profile row, without uid and lock state. */
	static WCDirEntry toEntry( GRow row )
	{
		WCDirEntry entry = new WCDirEntry();
		for( int i = 0; i < POS.length; i++ ) {
			if( !ATTR[i].equals( "uid" ) && !ATTR[i].equals( "locked" ) )
				entry.add( new WCDirAttribute( ATTR[i], row.getText( POS[i] ) ) );
		}
		entry.add( new WCDirAttribute( "usr_flags", Integer.toString( (int)row.getNumber( 25 ) ) ) );
		return entry;
	}


	/** Fills the directory fields of a profile row from an entry. */
	static void toRow( WCDirEntry entry, GRow row ) throws WCServerException
	{
		for( int i = 0; i < POS.length; i++ )
			row.setText( POS[i], entry.getValue( ATTR[i] ) );
		row.setNumber( 25, GUtil.str2num( entry.getValue( "usr_flags" ) ) );
	}
}
