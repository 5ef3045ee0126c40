package exc.enc;

/**
 * A block cipher used to encrypt files, session tokens and database values. crypt may work in
 * place (src and dst the same array).
 */
public interface WCCipher
{
	/** the cipher id: 0 none, 1 DES */
	int getCipher();

	void init(boolean fEncrypt, byte[] key) throws Exception;

	void crypt(byte[] src, int inx, int len, byte[] dst, int outx);

	/** whether len is a whole number of blocks */
	boolean fulfillDataCriteria(int len);

	/** the bytes of len beyond the last whole block */
	int getValidBytesInLastBlock(int len);

	/** len rounded up to whole blocks */
	int getNextFullBlock(int len);

	/** len rounded down to whole blocks */
	int getPreviousFullBlock(int len);
}
