package exs.serv;

import exc.client.WCNameValue;
import exc.client.WCProcletRequest;
import exc.client.WCProcletResponse;

import exs.proc.WCProcletSecurityManager;
import exs.user.WCUser;
import exs.user.WCUserFactory;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Abstract root class for proclets. Subclasses handle requests
 * through {@link #request(WCProcletRequest)}.
 */
public abstract class WCProclet
{
	protected boolean 				debug_;
	private String 					name_;
	private String 					userid_ = "";
	private String 					authUserid_ = "";
	protected WCSession 			session_;
	private int 					authLevel_;
	/** The parameters of this proclet's DEFS row. */
	private Hashtable			parms_;
	
	private WCProcletSecurityManager securityManager_;
	private String langCode_ = "";


	public void init() throws WCServerException
	{
		WCLogger.infoLog(name_ + " was initialized.");
	}
	
	
	protected final boolean isDebug()
	{
		return debug_;
	}
	
	
	protected void debug( String message )
	{
		if( debug_ ) {
			WCLogger.debugLog( this, message );
		}
	}
	
	
	protected void debugRequest( WCProcletRequest request )
	{
		if( debug_ ) {
			if( request == null ) {
				debug( "request is null." );
			} else {
				debug( "Request: size=" + request.size() );
				Enumeration e =  request.elements();
				while( e.hasMoreElements() ) {
					Object o = e.nextElement();
					if( o instanceof WCNameValue ) {
						WCNameValue nv = (WCNameValue)o;
						debug( "Request: Name=" + nv.getName() + 
							" Value=" + nv.getValue().toString() );
					} else {
						debug( "Request: Unknown parm=" + o.toString() );
					}
				}
			}
		}
	}
	
	/**
	 * This method is not thread-safe, so call once during initialization.
	 */
	protected void setParms( Hashtable parms )
	{
		parms_ = parms;
	}
	
	/**
	 * Returns the language set on the proclet, else the language of the
	 * current user, else en_US.
	 */
	public String getLangCode()
	{
		// en_US applies when there is no override and no user ID.
		String lang = "en_US";
		if( langCode_.length()  > 0){
			lang = langCode_;
		} else if(userid_ != null && userid_.length() > 0) {
			try{
				WCUser user = WCUserFactory.instance().getUser(userid_);
				lang = user.getLangCode();
			}catch(Exception e){
				// A failed user lookup is only logged, and the language stays en_US.
				WCLogger.infoLog(this,"getLangCode: "+e.getMessage());
			}
		}
		return lang;
	}
	
	/**
	 * Sets the preferred language of the proclet. Useful when
	 * the lang must be set for unauthenticated users.
	 */
	public void setLangCode( String langCode )
	{
		// A null is ignored and the previous value is kept. An empty string removes the override.
		if( langCode != null ) {
			langCode_ = langCode;
		}
	}
	
	
	/**
	 * This is a shallow clone of the proclet parms.
	 */
	public Hashtable getParms()
	{
		// Callers may add or remove entries on the clone without changing the shared table. The
		// values themselves are shared.
		if( parms_ == null ) {
			return new Hashtable();
		}
		return (Hashtable)parms_.clone();
	}
	
	
	public String getParm( String name )
	{
		String value = null;
		if( parms_ != null && name != null ) {
			// Values are cast to String, so every entry read through here must hold a String.
			value = (String)parms_.get( name );
		}
		return value;
	}
	
	
	/**
	 * Return the count of the proclet parms.
	 */
	public int getParmCount()
	{
		int count = 0;
		if( parms_ != null ) {
			count = parms_.size();
		}
		return count;
	}
	
	/* ================================================
	 * Web Enabled convenience methods
	 * ================================================ */
	
	public String getEmpName()
	{
		String empName = "";
		if( session_ != null ) {
			empName = session_.getEmpName();
		}
		return empName;
	}
	
	/* ================================================
	 * Public getters
	 * ================================================ */
	public String getName()
	{
		return name_;
	}
	
	public WCProcletSecurityManager getSecurityManager()
	{
		return securityManager_;
	}
	
	public String getUserid()
	{
		return userid_;
	}
	
	public String getAuthUserid()
	{
		return authUserid_;
	}
	
	
	/**
	 * Returns the request parms to log; the default logs none.
	 */
	protected String getParmsToLog( WCProcletRequest request )
	{
		return null;
	}

	
	/**
	 * Can this proclet be restarted within a server?
	 */
	public boolean isRecoverable()
	{
		return true;
	}
	
	
	/**
	 * Does this proclet require authentication?
	 */
	public boolean isAuthRequired()
	{
		// authLevel_ starts at 0, so authentication is required only after a positive
		// setAuthLevel.
		return authLevel_ > 0;
	}
	
	/* ================================================
	 * Proclet-specific methods
	 * ================================================ */
	
	/**
	 * The default proclet performs no additional security checks.
	 */
	public void checkSecurity( WCUser user, WCProcletRequest procRequest ) 
		throws WCServerException
	{
	}
	
	/**
	 * The default recovery does nothing.
	 */
	public void recover()
	{
	}
	
	
	/**
	 * The primary method, request, handles service requests.
	 */
	abstract public WCProcletResponse request( WCProcletRequest request );
	
	
	/**
	 * Clears the user and session. Returns true if this proclet
	 * can be recycled.
	 */
	public boolean reset()
	{
		// authUserid_ and langCode_ are kept across resets.
		userid_ = "";
		session_ = null;
		return true;
	}
	
	/**
	 * Set the proclet debug mode
	 * @param b true-debugs on, false debugs off.
	 */
	public void setDebug(boolean b)
	{
		debug_ = b;
	}
	
	/** 
	 * Sets the proclet name, stored in lower case.
	 */
	public void setName(String name)
	{
		// Names are stored in lower case, and a null name throws.
		name_ = name.toLowerCase();
	}
	
	/**
	 * The minimum authorization level for the proclet.
	 */
	protected void setAuthLevel(int authLevel)
	{
		authLevel_ = authLevel;
	}
	
	protected void setSession( WCSession session )
	{
		session_ = session;
	}
	protected void setSecurityManager( WCProcletSecurityManager security )
	{
		securityManager_ = security;
	}
	
	protected void setUserid(String userid)
	{
		// User IDs are stored in upper case, so getLangCode and callers see a single case. A null
		// userid throws.
		userid_ = userid.toUpperCase();
	}
	
	protected void setAuthUserid(String authUserid)
	{
		authUserid_ = authUserid.toUpperCase();
	}
	
	
	/**
	 * Return the current thread name followed by the simple class name.
	 */
	public String toString()
	{
		String name = getClass().getName();
		name = name.substring( name.lastIndexOf( '.' ) + 1 );
		// The thread name is included so log lines show which thread ran the proclet.
		return "" + Thread.currentThread().getName() + " " + name;
	}
}
