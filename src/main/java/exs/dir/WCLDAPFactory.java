package exs.dir;

import exs.serv.WCServerException;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * WCLDAPFactory connects to the LDAP directory server through JNDI with the
 * settings of ldap.properties: java.naming.provider.url is required, the
 * initial context factory defaults to the JDK's LDAP provider, and the bind,
 * referral and timeout settings are passed on under their own names.
 */
public class WCLDAPFactory extends WCLDAPBaseFactory {

    private static final String[] OPTIONAL_PARMS = {Context.SECURITY_PRINCIPAL,
        Context.SECURITY_CREDENTIALS, Context.SECURITY_AUTHENTICATION, Context.REFERRAL,
        "com.sun.jndi.ldap.connect.timeout", "com.sun.jndi.ldap.read.timeout"};

    public WCLDAPFactory() {}

    protected Properties createEnvironment(Properties parms)
                                throws WCServerException {
        Properties env = new Properties();
        String url = parms.getProperty(Context.PROVIDER_URL);
        if (url == null) throw new WCServerException(Context.PROVIDER_URL, 100);
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.INITIAL_CONTEXT_FACTORY, parms.getProperty(Context.INITIAL_CONTEXT_FACTORY,
            "com.sun.jndi.ldap.LdapCtxFactory"));
        for (int i=0; i<OPTIONAL_PARMS.length; i++)
            setOptionalParm(parms, env, OPTIONAL_PARMS[i]);

        return env;
    }

    protected Object createConnection() throws WCDirException {
        try {
            return new InitialDirContext(env_);
        } catch (NamingException e) {
            throw new WCDirException(env_.getProperty(Context.PROVIDER_URL), 1124);
        }
    }

    // Reads the root DSE
    protected boolean isConnected(Object conn) {
        try {
            ((DirContext)conn).getAttributes("");
            return true;
        } catch (NamingException e) {
            close(conn);
            return false;
        }
    }

    protected void close(Object conn) {
        try {
            ((DirContext)conn).close();
        } catch (NamingException e) {}
    }
}
