/*
 * Holds payroll profile data and builds its WCExpGLTable on first request, caching it for later
 * calls.
 */
package exs.serv;

/*
 * Class to store information about Payroll profiles.
 */
public class WCPayProfileData extends WCProfileData
{
	private volatile WCExpGLTable expGLTable_;

	public WCPayProfileData( WCCompanyData parent, String profile, 
									int instance, char version, 
									String[] links )
										throws WCServerException
	{
		super( parent, profile, instance, version, links );
	}

	public WCExpGLTable getExpGLTable() throws WCServerException
	{
		// The volatile field plus a second check under the lock means only one thread builds the
		// table, while later reads skip locking.
		if(expGLTable_ == null){
			synchronized( this ){
				if(expGLTable_ == null){
					expGLTable_ = new WCExpGLTable(this);
				}
			}
		}
		return expGLTable_;
	}
}
