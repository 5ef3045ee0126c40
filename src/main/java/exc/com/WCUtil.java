package exc.com;

import java.text.NumberFormat;
import java.util.Locale;

/**
    Static utilities.
 */
public class WCUtil
{

    // Maximum length for a userID...
    public static final int MAX_USERID_LENGTH = 20;


    private static final char[] INVALID_USERID_CHARSET = { '/', '\\', '[', ']', ':', ';', '|', '=', ',', '+', '*', '?', '<', '>' };


    private static NumberFormat numberFormat_ = NumberFormat.getInstance(Locale.US);

    /**
       Compares two byte arrays as unsigned bytes and returns the difference
       at the first mismatching position, or 0 if none.
    */
    public static short compare( byte[] b1, byte[] b2 )
    {
        short diff = 0;

        for ( int i=0; i<Math.min( b1.length, b2.length ); i++ )
        {
            if ( b1[i] != b2[i] )
            {
                short s1 = (short) ((short) b1[i] & 0xFF );
                short s2 = (short) ((short) b2[i] & 0xFF );

                diff = (short) ( s1 - s2 );
                break;
            }
        }

        return( diff );
    }

    //------------------------------------------------------------
    /**
        Formats the input double into a number string with the
        specified number of decimal places.
        @param  d  The double to format
        @param  dec The number of decimal places to format to.
        @return A number string.
    */
    public static final String format( double d, int dec )
    {
        // NumberFormat isn't thread safe so we synchronize
        // this method.
        synchronized (numberFormat_) {
            NumberFormat nf = numberFormat_;
            nf.setGroupingUsed( false );
            nf.setMaximumFractionDigits( dec );
            nf.setMinimumFractionDigits( dec );
            return( nf.format( d ).trim() );
        }
    }

        public static void hexDump(byte[] data)
        {
        if (data == null)
                return;

                StringBuffer buffer = new StringBuffer(data.length * 2);
                StringBuffer asciiLine = new StringBuffer(32);
                StringBuffer hexLine = new StringBuffer(32);

                System.out.println("Debug Data, " + data.length + " bytes of data to follow: \n");

                // Go through the data.  Break it into 16 byte lines and print out both
                // representations.
                for ( int lineStart = 0; lineStart < data.length; lineStart += 16 )
                {
                        int lineEnd = Math.min( lineStart + 16, data.length );
                        asciiLine.setLength( 0 );
                        hexLine.setLength( 0 );

                        for ( int i = lineStart; i < lineEnd; i++ )
                        {
                                int b = data[ i ];
                                if ( b < 0 ) b += 256;

                                if ( b < 16 ) hexLine.append("0");
                                hexLine.append( Integer.toString( b, 16 ) );
                                hexLine.append(" ");


                                if ( b >= 32 && b <= 126 ) {
                                        asciiLine.append( (char) b );
                                }
                                else {
                                        asciiLine.append( '.' );
                                }
                        }

                        // Pad short lines with 3 spaces per missing byte so the ASCII column lines up
                        int padding = 16 - (lineEnd - lineStart);
                        for ( int j = 0; j < padding; j++ ) hexLine.append( "   " );

                        buffer.append( hexLine );
                        buffer.append( "  " );
                        buffer.append( asciiLine );
                        buffer.append( "\n" );
                }

                // Flush them out...
                System.out.println( buffer.toString() );
        }

    protected static boolean isInvalidUseridChar(char c) {
        boolean invalid = false;
        for ( int i = 0; i < INVALID_USERID_CHARSET.length; i++ ) {
            if ( c == INVALID_USERID_CHARSET[i] ) {
                invalid = true;
                break;
            }
        }
        return invalid;
    }

    /**
     * This method validates the proposed userid against the accepted userid
     * charset & length constraints.
    */
    public static boolean isValidUserid(String s) {

        if ( s == null ) return false;

        char sa[] = s.toCharArray();

        if ( s == null || sa.length > MAX_USERID_LENGTH || sa.length == 0 ) return false;

        if ( sa[0] == ' ' || sa[sa.length-1] == ' ' ) return false;

        for ( int i=0; i<sa.length; i++ )
        {
            if ( sa[i] != ' ' && ! Character.isLetterOrDigit( sa[i] ) ) {
                if ( isInvalidUseridChar(sa[i]) ) {
                    return false;
                }
            }
        }
        return true;
    }

    static Class wcObjectStreamClass;

    /**
       instantiates new object given stream with object persisted data in it.
       @param  WCBufferedStream The ByteStream with object data in it.
       @return Object The Object.
       */
    public static Object newObject(
            WCBufferedStream itsWCBufferedStream)
            throws WCCreateObjectException
    {
        String newClassName = "";

        try
        {
            itsWCBufferedStream.markPosition();

            newClassName = itsWCBufferedStream.unbufferClassName();

            itsWCBufferedStream.resetPosition();

            WCObjectStream object              = (WCObjectStream) newObject( newClassName, (wcObjectStreamClass == null ? (wcObjectStreamClass=classForName("exc.com.WCObjectStream")) : wcObjectStreamClass) );

            object.fromStream(itsWCBufferedStream);

            return (object);
        }
        catch (ClassCastException cce)
        {
            throw new WCCreateObjectException( "newObject: error casting ("+newClassName+") to WCObjectStream" );
        }
        catch (WCBufferException wcbe)
        {
            throw new WCCreateObjectException( "newObject: unbuffer class name failure. Msg="+wcbe.getMessage() );
        }
        catch (Throwable t)
        {
            throw new WCCreateObjectException( "newObject: Unexpected exception ("+newClassName+"). Exception="+t.toString() );
        }
    }


    /**
       instantiates new object given new class name
       @param  newClassName The new class name.
       @return Object The object
       */
    public static Object newObject(
            String  newClassName,
            Class   newClassType)
            throws WCCreateObjectException
    {
        Class   cls = null;
        Object  o   = null;

        if ( newClassName == null )
            throw new WCCreateObjectException( "newObject: newClassName parm not supplied." );


        try
        {
            cls = Class.forName(newClassName, false, WCUtil.class.getClassLoader());
            if ( (newClassType != null) && (!newClassType.isAssignableFrom(cls)) ) {
                throw new WCCreateObjectException( "newObject:"+newClassType.getName()+" is not assignable from "+newClassName+"." );
            }

            o=cls.newInstance();
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new WCCreateObjectException( "newObject: Class ("+newClassName+") not found. Exception="+cnfe.toString() );
        }
        catch (IllegalAccessException iac)
        {
            throw new WCCreateObjectException( "newObject: Illegal exception from ("+newClassName+"). Exception="+iac.toString() );
        }
        catch (InstantiationException iae)
        {
            throw new WCCreateObjectException( "newObject: Unable to instantiate ("+newClassName+"). Exception="+iae.toString() );
        }
        catch (NoSuchMethodError nsme)
        {
            throw new WCCreateObjectException( "newObject: No default constructor for ("+newClassName+"). Exception="+nsme.toString() );
        }
        catch (Exception e)
        {
            throw new WCCreateObjectException( "newObject: Unexpected exception ("+newClassName+"). Exception="+e.toString() );
        }

        return( o );
    }


    /**
       Utility to pad left of a string to a specific length with a specific padding character.
       @param    s The string to pad.
       @param    len The length to pad to.
       @param    pad The padding character.
       @return   The padded left string.
       */
    public static String padLeft( String s, int len, char pad )
    {
        StringBuffer sb = new StringBuffer( len );
        int x = len - s.length();
        for ( int i= 0; i< x; i++ )
        {
            sb.append(pad);
        }

        sb.append(s);

        return( sb.toString() );
    }


    /**
       Utility to pad right of a string to a specific length with a specific padding character.
       @param s The string to pad.
       @param len The length to pad to.
       @param pad The padding character.
       @return The padded right string.
       */
    public static String padRight( String s, int len, char pad )
    {
        StringBuffer sb = new StringBuffer( len );
        int x = len - s.length();

        sb.append(s);

        for ( int i= 0; i< x; i++ )
        {
            sb.append(pad);
        }

        return( sb.toString() );
    }

    /**
       Utility to convert a string to a double.
       @param  s is the string to be converted.
       @return the double value of the string, or 0.0 if can't convert.
       */
    public static final double str2double( String s )
    {
        if ( s == null ) return( 0.0 );
        try
        {
            Double d = Double.valueOf( s );
            return( d.doubleValue() );
        }
        catch( NumberFormatException e )
        {
        }

        return( 0.0 );
    }

    /**
       Utility to convert a string to an int. This method is safe
       to use, it just returns 0 if the string isn't an int.
       @param s is the string to be converted.
       @return the int value of the string, or 0 if can't convert.
       */
    public static final int str2int( String s )
    {
        int i = 0;

        try
        {
            i = Integer.parseInt( s );
        }
        catch ( NumberFormatException n )
        {
            i = 0;
        }
        return( i );
    }


    /**
       Utility to convert a string to a long. This method is safe
       to use, it just returns 0 if the string isn't a long.
       @param s is the string to be converted.
       @return the long value of the string, or 0 if can't convert.
       */
    public static final long str2long( String s )
    {
        long l = 0;

        try
        {
            l = Long.parseLong( s );
        }
        catch ( NumberFormatException n )
        {
            l = 0;
        }
        return( l );
    }

    /**
       Utility to sleep for a certain number of milliseconds
       @param millisecs the number of milliseconds to sleep for.
       */
    public static void sleep( long millisecs )
    {
        try {
            Thread.sleep( millisecs );
        } catch ( InterruptedException e ) {
        }
    }


    /**
       Lame bubble sort for a WCComparable array.
       WARNING: not really suitable for longer lists.
       @param objects the array to sort
       @param fAscend if true, will sort ascending.
       */
    public static void sortList( WCComparable[] objects, boolean fAscend )
    {
        boolean swap;
        Object temp;
        boolean switchem;

        for ( int i = 0; i < objects.length - 1; i++ )
        {
            swap = false;

            for ( int j = objects.length - 2; j >= i; j-- )
            {
                if ( fAscend )
                    switchem = objects[j].isGreaterThan( objects[j+1], - 1 );
                else
                    switchem = objects[j].isLessThan( objects[j+1], - 1 );

                if ( switchem )
                {
                    temp            = objects[j];
                    objects[j]      = objects[j+1];
                    objects[j+1]    = (WCComparable)temp;
                    swap            = true;
                }
            }

            if ( ! swap ) break;
        }
    }


    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


}
