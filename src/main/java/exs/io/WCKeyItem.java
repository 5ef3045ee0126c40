package exs.io;

/**
  * Internal class that stores the key items for quick retrieval.
 * Should only be used internally by the io package.
 */
public class WCKeyItem 
{
	private char[] keyUpper_ ;
	private int keyIndex_ ;
	private int fileOffset_ ;
	private WCVirtualNodePage page_ ;
	
	protected WCKeyItem(char[] key, int keyIndex, int fileOffset, WCVirtualNodePage page) 
	{
		keyUpper_ = key ;
		keyIndex_ = keyIndex ;
		fileOffset_ = fileOffset ;
		page_ = page ;
	}
	
	/**
	 * This overloads equals rather than overriding equals(Object), so collections do not use it.
	 * File offset and page are ignored.
	 */
	public boolean equals(WCKeyItem keyItem) 
	{
		return( (java.util.Arrays.equals(keyItem.getKey(), keyUpper_)) && (keyItem.getKeyIndex() == keyIndex_) ) ;	
	}
		

	
	protected char[] getKey() 
	{
		return keyUpper_ ;
	}
	

	protected int getKeyIndex() 
	{
		return keyIndex_ ;
	}
	
	protected int getFileOffset() 
	{
		return fileOffset_ ;
	}
	
	public String toString() 
	{
		return new String(keyUpper_) ;
	}
	
	/**
	 * Each byte becomes a char from 0 to 255 and is uppercased, which makes key lookups
	 * case-insensitive.
	 */
	protected static char[] getTreeKey(byte[] data, int keyOffset, int keyLength) 
	{
		// WCKeyTrees are stored in UPPER CASE.
		char[] keyUpper = new char[keyLength] ;
	
		for (int i = 0 ; i < keyLength ; i++)
			keyUpper[i] = Character.toUpperCase ((char)data [keyOffset + i]) ;
		
		return keyUpper ;
	}
}
