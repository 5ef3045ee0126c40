package exs.proc;

import exc.client.WCProcletRequest;
import exc.client.WCProcletResponse;
import exc.com.GRow;
import exc.com.GUtil;
import exc.com.WCBufferedStream;

import exs.serv.WC;
import exs.serv.WCChartOfAccountsTable;
import exs.serv.WCMessage;
import exs.serv.WCProcletProxy;
import exs.serv.WCProfileData;
import exs.serv.WCServerException;
import exs.serv.WCTableData;
import exs.serv.WCTableService;
import exs.user.WCUser;
import exs.user.WCUserFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

/**
 * Serves the table and configuration requests: gettable, gettablist,
 * config, configtbl, version (client code downloads from the directory of
 * parm "dir", default the service path "code") and acctcheck.
 * <p>
 * A config row is [0 profile instance id, 1 profile, 2 instance, 3 language,
 * 4 client lines, 5 tables (rows named by table, array 0 the records)];
 * configtbl answers rows [0 id, 1 tables] for the ids in array 0 of its parm
 * (all when empty);
 * "profiles" holds the ids in order (array 0) and "lang" the language.
 */
public class WCConfigProclet extends WCRequestProclet
{
	public void checkSecurity( WCUser user, WCProcletRequest req )
		throws WCServerException
	{
		if( getName().equals( "config" ) ) {
			getSecurityManager().checkProfileAccess( this, user, target( req ) );
		}
	}


	protected void serve( String name, WCProcletRequest req, WCProcletResponse resp )
		throws WCServerException
	{
		if( name.equals( "gettable" ) ) {
			resp.addGRow( "result", WCTableService.getTable( text( req, "parm" ) ) );
		} else if( name.equals( "gettablist" ) ) {
			GRow index = (req.get( "index" ) instanceof GRow) ? (GRow)req.get( "index" ) : null;
			resp.addGRow( "result", WCTableService.getTableList( text( req, "parm" ), index ) );
		} else if( name.equals( "config" ) ) {
			WCUser user = WCUserFactory.instance().getUser( target( req ) );
			String lang = text( req, "langcode" );
			addConfig( resp, user.getOrderedProfiles( null ), (lang.length() > 0) ? lang : user.getLangCode() );
		} else if( name.equals( "configtbl" ) ) {
			GRow parm = row( req, "parm" );
			Vector profiles = WCUserFactory.instance().getUser( getUserid() ).getOrderedProfiles( null );
			String lang = getLangCode();
			GRow result = new GRow();
			for( int i = 0; i < profiles.size(); i++ ) {
				WCProfileData data = (WCProfileData)profiles.elementAt( i );
				if( parm.count() == 0 || GUtil.find( parm.getArray( 0 ), data.getProfileInstance() ) >= 0 ) {
					GRow r = new GRow();
					r.setText( 0, data.getProfileInstance() );
					r.setRow( 1, getTables( data, lang ) );
					result.addRow( r );
				}
			}
			resp.add( "result", result );
		} else if( name.equals( "version" ) ) {
			version( req, resp );
		} else if( name.equals( "acctcheck" ) ) {
			acctcheck( row( req, "parm" ).getRow( 1 ), resp );
		}
	}


	/** Adds the config rows of the profiles with "profiles" and "lang" to the response. */
	static void addConfig( WCProcletResponse resp, Vector profiles, String lang )
		throws WCServerException
	{
		GRow cfg = new GRow();
		String[] ids = new String[profiles.size()];
		for( int i = 0; i < ids.length; i++ ) {
			WCProfileData data = (WCProfileData)profiles.elementAt( i );
			ids[i] = data.getProfileInstance();
			GRow r = new GRow();
			r.setText( 0, ids[i] );
			r.setText( 1, data.getProfile() );
			r.setText( 2, Integer.toString( data.getInstance() ) );
			r.setText( 3, lang );
			r.setArray( 4, data.toStringArray( 'C', lang ) );
			r.setRow( 5, getTables( data, lang ) );
			cfg.addRow( r );
		}
		GRow list = new GRow();
		list.setArray( 0, ids );
		resp.add( "result", cfg );
		resp.add( "profiles", list );
		resp.add( "lang", lang );
	}


	private static GRow getTables( WCProfileData data, String lang ) throws WCServerException
	{
		GRow tables = new GRow();
		Vector v = data.getTables();
		for( int i = 0; i < v.size(); i++ ) {
			WCTableData table = (WCTableData)v.elementAt( i );
			GRow r = new GRow();
			r.setName( table.getName() );
			r.setArray( 0, table.toStringArray( lang ) );
			tables.addRow( r );
		}
		return tables;
	}


	/**
	 * "check" answers rows [0 file, 1 time, 2 size, 3 size]; "get" answers the
	 * named files as a stream: count, then name, length and bytes of each.
	 */
	private void version( WCProcletRequest req, WCProcletResponse resp ) throws WCServerException
	{
		String path = getParm( "dir" );
		File dir = new File( (path != null) ? path : WC.getServicePath( "code" ) );
		if( req.get( "get" ) != null ) {
			GRow names = row( req, "get" );
			WCBufferedStream out = new WCBufferedStream();
			out.bufferInt( names.count() );
			for( int i = 0; i < names.count(); i++ ) {
				String fileName = new File( names.getText( i ) ).getName();
				byte[] b;
				try {
					b = Files.readAllBytes( new File( dir, fileName ).toPath() );
				} catch( IOException e ) {
					throw new WCServerException( "version: " + fileName + " " + e.getMessage() );
				}
				out.bufferString( fileName );
				out.bufferInt( b.length );
				out.buffer( b );
			}
			resp.add( "result", out.toBytes() );
			resp.add( WCProcletProxy.NO_ZIP_FLAG, "Y" );
		} else {
			GRow list = new GRow();
			File[] files = dir.listFiles();
			for( int i = 0; files != null && i < files.length; i++ ) {
				if( files[i].isFile() ) {
					GRow r = new GRow();
					r.setText( 0, files[i].getName() );
					r.setNumber( 1, files[i].lastModified() );
					r.setNumber( 2, files[i].length() );
					r.setNumber( 3, files[i].length() );
					list.addRow( r );
				}
			}
			resp.add( "result", list );
		}
	}


	/**
	 * Checks each account row (chart key in text 22, segments from text 2)
	 * against the company's chart of accounts; the first bad one gives 5001
	 * with its index in number 1 of result row 0.
	 */
	private void acctcheck( GRow accounts, WCProcletResponse resp ) throws WCServerException
	{
		WCChartOfAccountsTable coa = company().getData().getChartOfAccountsTable();
		for( int q = 0; q < accounts.count(); q++ ) {
			GRow acct = accounts.getRow( q );
			String key = acct.getText( 22 );
			if( key.length() == 0 )
				continue;
			boolean ok;
			try {
				int[] lengths = coa.getLengths( key );
				ok = true;
				for( int i = 0; ok && i < lengths.length; i++ )
					ok = acct.getText( i + 2 ).trim().length() <= lengths[i];
			} catch( WCServerException e ) {
				ok = false;
			}
			if( !ok ) {
				GRow err = new GRow();
				GRow r = new GRow();
				r.setNumber( 0, 1 );
				r.setNumber( 1, q );
				err.addRow( r );
				resp.setResult( 5001 );
				resp.setMessage( WCMessage.getMessage( getLangCode(), 5001, key ) );
				resp.add( "result", err );
				return;
			}
		}
	}
}
