package exs.user;

import exc.com.GRow;

import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBQuery;
import exs.dir.WCDirEntry;
import exs.serv.WCLogger;
import exs.serv.WCServerException;

import java.util.Vector;

/**
 * Allows customers to override methods of the <code>WCUser</code> and
 * <code>WCPerson</code> classes to change behavior or make other customizations, by
 * providing customized subclasses of the User and Person classes. <br><br>
 *
 **/
public class WCUserFactory {
    private static String userFactoryClass_;
    /**
     * Built once by instance() and reused afterwards. setFactoryClass has an effect only if it is
     * called before the first instance() call.
     */
    private static WCUserFactory factory_ = null;
    
    // constructor protected so must use instance() to instantiate
    protected WCUserFactory() {}

    /**
     * Specifies the <code>WCUserFactory</code> subclass to be used by the server.
     * If none is specified, the de-facto behavior will be in effect.
     * Note: Any instantiation exceptions are caught but not rethrown.  Instead, the
     *       default class is used and a log entry is made.
     *
     * @param userFactoryClass a <code>String</code> containing the class name
     **/
    public static void setFactoryClass( String userFactoryClass ) {
        userFactoryClass_ = userFactoryClass;
    }

    /**
     * Instantiates a <code>WCUserFactory</code> subclass (if supplied).
     *
     * @returns a <code>WCUserFactory</code> instance with the behavior overridden
     *           in the <code>WCUserFactory</code> subclass.
     **/
    public static synchronized WCUserFactory instance() {

        // If we haven't already created a factory subclass,
        // and the caller told us to use one,
        // then try to do so.
        // If something goes wrong, log it and
        // and proceed as usual.
        if(( factory_ == null ) ) {
            WCLogger.infoLog( "WCUserFactory --> Creating WCUserFactoryInstance..." );
            try {
                // A null or blank class name goes straight to the default factory.
                if (( userFactoryClass_ != null ) && ( ! userFactoryClass_.trim().equals( "" ))) {
                    Class classObject = Class.forName( userFactoryClass_ );
                    // newInstance needs an accessible no-argument constructor. The four exceptions
                    // below are logged and the default factory is used instead. Any other
                    // exception is not caught here and reaches the caller.
                    factory_ = (WCUserFactory)classObject.newInstance();
                    WCLogger.infoLog( "WCUserFactory --> Successfully instantiated class: " + userFactoryClass_ );
                }
            } catch ( ClassCastException e ) {
                WCLogger.errorLog( "WCUserFactory --> Unable to instantiate class: " + userFactoryClass_ + " because this class is not a subclass of WCUserFactory." );
            } catch ( ClassNotFoundException e ) {
                WCLogger.errorLog( "WCUserFactory --> Unable to instantiate class: " + userFactoryClass_ + " because the class could not be found." );
            } catch ( InstantiationException e ) {
                WCLogger.errorLog( "WCUserFactory --> Unable to instantiate class: " + userFactoryClass_ + ", perhaps because the class is not instantiable." );
            } catch ( IllegalAccessException e ) {
                WCLogger.errorLog( "WCUserFactory --> Unable to instantiate class: " + userFactoryClass_ + ", perhaps because the class or initializer is not accessible." );
            }

          // If all else fails...
          if ( factory_ == null ) {
            // Reached both when no class was named and when loading the named class failed, so
            // instance() always returns a factory.
            factory_ = new WCUserFactory();
            WCLogger.infoLog( "WCUserFactory --> Successfully instantiated the default class: WCUserFactory" );
          }

        }

        // Now return the instance of the class we have created.
        return factory_;

    }


    /**
     * instantiate a user object
     *
     * @param userid a <code>String</code> containing user id
     * @Throws WCServerException if a database error occurs.
     **/
    public WCUser getUser( String userid ) throws WCServerException {
        // The id SA, in any case, gets a WCSuperUser, and every other id gets a plain WCUser. A
        // null id throws rather than producing an empty user.
        if ( userid == null ) {
            throw new RuntimeException( "Userid is null." );
        } else if ( userid.equalsIgnoreCase( "SA" ) ) {
            return new WCSuperUser( userid );
        } else {
            return new WCUser( userid );
        }
    }

    public WCUser getUser( WCDirEntry entry ) throws WCServerException {
        return new WCUser( entry );
    }

    /**
     * instantiate a person object.
     *
     * @param empNo a <code>String</code> containing the employee number of person
     * @param countryCode a <code>String</code> containing the country code of person
     * @Throws WCServerException if a database error occurs.
     **/
    public WCPerson getPerson( String empNo, String countryCode )
        throws WCServerException {
        return new WCPerson( new WCHRMap( empNo, countryCode ));
    }

    /**
     * instantiate a person object.
     *
     * @param creditCardNo a <code>String</code> containing the credit card number of person
     * @Throws WCServerException if a database error occurs.
     **/
    public WCPerson getPersonByCreditCard( String creditCardNo )
        throws WCServerException {
        WCPerson person = null;
        WCCreditCardMap cardMap = new WCCreditCardMap( creditCardNo );
        Vector cards = WCSimpleObjectHelper.instantiate( cardMap );

        // If exactly one card matches, read the person by the employee number
        // and country code of that card; more than one match is an error.
        if( cards.size() == 1 ) {
            WCCreditCard card = (WCCreditCard)cards.elementAt( 0 );
            person = new WCPerson( new WCHRMap( card.getValue( "EMPNO" ),
                                                card.getValue( "CTYID" )));
        } else if( cards.size() > 1 ) {
            WCLogger.errorLog( this, "Duplicate credit card number" );
            throw new WCServerException( "", 5020 );
        }

        return person;
    }

    /**
     * instantiate a person object based on userid
     *
     * @param userid a <code>String</code> containing userid of person
     * @Throws WCServerException if a database error occurs.
     **/
    public WCPerson getPersonByUserid( String userid ) throws WCServerException {
        return new WCPerson( new WCHRMapByUserid( userid ));
    }

    /**
     * instantiate a person object based on SSN.
     *
     * @param ssn a <code>String</code> containing the SSN of person
     * @Throws WCServerException if a database error occurs.
     **/
    public WCPerson getPersonBySSN( String ssn ) throws WCServerException {
        return new WCPerson( new WCHRMapBySSN( ssn ));
    }

    /**
     * Retrieves list of userids for users belonging to a particular group.
     *
     * @param companyId company ID of group
     * @param group group name
     * @return array of userids
     * @Throws WCServerException if a database error occurs.
     **/
    public String[] getGroupUserids(int companyId, String group)
        throws WCServerException {
        String[] userids;
        WCDBConnection conn = null;
        try {
            // The connection is released in finally, even when the select throws.
            conn = WCDBConnFactory.getConnection("db");
            WCDBQuery query = new WCDBQuery();
            query.setInteger(0, companyId); // COMPID
            // The group name is uppercased before matching. Userids come back sorted and trimmed,
            // and an empty array is returned when no rows match.
            query.setString(1, group.toUpperCase()); // GROUPNAME
            GRow result = query.executeSelect(conn, "SELECT USERID FROM MCEMPGROUP WHERE COMPID=? AND GROUPNAME=? ORDER BY USERID");
            userids = new String[result.count()];
            for (int i=0; i<result.count(); i++) {
                userids[i] = result.getRow(i).getText(0).trim();
            }
        } finally {
            WCDBConnFactory.disconnect(conn);
        }
        return userids;
    }

}
