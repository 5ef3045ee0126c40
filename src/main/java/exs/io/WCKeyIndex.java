package exs.io;

import exs.util.WCLinkedList;

import java.io.IOException;

public interface WCKeyIndex {
   /**
    * A definition is primary only if its name equals this exactly, case included.
    */
   final String primary = "primary";

   // Add a data block to the index file.
   public void add(WCDataBlock dataBlock)  throws IOException ;

   // Throws a WCIOException if key exists.
   public void check(byte[] data)  throws IOException ;

   // Delete a data block out of the index tree
   public void delete(WCDataBlock dataBlock) throws IOException ;

   // Must be a primary key search.
   public WCKeyItem find(byte[] key) throws WCIOException ;

   // Find multiple (duplicate) keys.
   public WCLinkedList findMult
      (byte[] key, int keyLength) ;

   // Load indices associated with this datafile.
   public void load(WCKeyFile keyFile) throws IOException ;

   public String getName();
}
