/*
 * Carries one directory attribute as a name and value, trimming values set from strings or bytes,
 * plus a hashed flag that is never streamed. getStream writes name then value, the order the
 * stream constructor reads them back.
 */
package exs.dir;

import exc.com.WCBufferException;
import exc.com.WCBufferedStream;

//################################################################
/**
 * WebConnect: Directory Interface: Attribute name/value pair<P>
 */
//################################################################

public class WCDirAttribute implements Cloneable
{
   private String name_;
   private String value_;
   private boolean fHashed_ = false;

   public WCDirAttribute()
   {
   } 

   public WCDirAttribute(String name, String value) 
   {
   	name_ = name;
   	value_ = value.trim();
   }

   public WCDirAttribute(String name, byte[] value) 
   {
    name_ = name;
        // Decodes the bytes with the platform default charset.
        value_ = new String(value);
    value_ = value_.trim();
   }
   
   public WCDirAttribute(WCBufferedStream stream)
   	throws WCBufferException
   {
   	try {
   		name_ = stream.unbufferString();
   		value_ = stream.unbufferString();
   	}
   	catch(WCBufferException e) {
   		// Rethrows with the class name prefixed to the message.
   		throw new WCBufferException(this.getClass().getName() + ": " + e.getMessage());
   	}
   }

   public String getName() 
   { 
   	return name_; 
   }

   public String getValue() 
   { 
   	return value_; 
   }

   public void setValue(String value)
   {
   	 // A null value is ignored, leaving the previous value in place.
   	 if (value != null) {
   		 value_ = value.trim();
   	 }
   	
   }

   public WCBufferedStream getStream()
   {
   	 WCBufferedStream stream = new WCBufferedStream();
   	 stream.bufferString(name_);
   	 stream.bufferString(value_);
   	 return stream;
   }

   protected boolean isHashed()
   {
     return fHashed_;   
   }

   public void setHashed(boolean fHashed)
   {
     fHashed_ = fHashed;      
   }
   
   protected Object clone()
   {
   	 // The field-by-field copy holds only strings and a boolean, so the clone shares no mutable
   	 // state.
   	 try { return super.clone(); } 
   	 catch(CloneNotSupportedException e) { throw new InternalError(); }
   }
   
  	
}
