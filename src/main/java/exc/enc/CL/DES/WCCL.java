package exc.enc.CL.DES;

import exc.enc.WCCipher;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher Library DES: triple DES (EDE, ECB, no padding) in 8-byte blocks. A key of 24 bytes or
 * more uses its first 24 bytes; 16-23 bytes give two-key EDE (k1,k2,k1); 8-15 bytes single DES
 * on the first 8; a shorter key is padded with zeros.
 */
public class WCCL implements WCCipher
{
	private static final int BLOCK = 8;

	private Cipher cipher_;

	public WCCL() {}

	public int getCipher()
	{
		return 1;
	}

	public void init(boolean fEncrypt, byte[] key) throws Exception
	{
		int mode = fEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		byte[] k;
		if (key.length >= 16)
		{
			k = new byte[24];
			System.arraycopy(key, 0, k, 0, key.length >= 24 ? 24 : 16);
			if (key.length < 24)
				System.arraycopy(key, 0, k, 16, 8);
			cipher_ = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher_.init(mode, new SecretKeySpec(k, "DESede"));
		}
		else
		{
			k = new byte[8];
			System.arraycopy(key, 0, k, 0, Math.min(8, key.length));
			cipher_ = Cipher.getInstance("DES/ECB/NoPadding");
			cipher_.init(mode, new SecretKeySpec(k, "DES"));
		}
	}

	/**
	 * len must be a multiple of 8.
	 */
	public void crypt(byte[] src, int inx, int len, byte[] dst, int outx)
	{
		if (!fulfillDataCriteria(len))
			throw new IllegalArgumentException("Length " + len + " is not a multiple of " + BLOCK);
		try
		{
			cipher_.doFinal(src, inx, len, dst, outx);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
	}

	public boolean fulfillDataCriteria(int len)
	{
		return len % BLOCK == 0;
	}

	public int getValidBytesInLastBlock(int len)
	{
		return len % BLOCK;
	}

	public int getNextFullBlock(int len)
	{
		return (len + BLOCK - 1) / BLOCK * BLOCK;
	}

	public int getPreviousFullBlock(int len)
	{
		return len / BLOCK * BLOCK;
	}
}
