package exc.enc;

import exc.enc.CL.DES.WCCL;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads a file written by WCEncryptedBufferedFileOutputStream, decrypting it whole in the
 * constructor. A file without the "WCE1" header is read as plain bytes, since some files are
 * written unencrypted. available() is the plain length left.
 */
public class WCEncryptedBufferedFileInputStream extends InputStream
{
	private ByteArrayInputStream in_;

	public WCEncryptedBufferedFileInputStream(String fileName, byte[] key) throws Exception
	{
		byte[] data = Files.readAllBytes(Paths.get(fileName));
		byte[] magic = WCEncryptedBufferedFileOutputStream.MAGIC;
		boolean enc = data.length >= 12;
		for (int i = 0; enc && i < magic.length; i++)
			enc = data[i] == magic[i];
		if (!enc)
		{
			in_ = new ByteArrayInputStream(data);
			return;
		}
		DataInputStream hd = new DataInputStream(new ByteArrayInputStream(data, 4, 8));
		int cipher = hd.readInt();
		int len = hd.readInt();
		if (cipher == 1)
		{
			WCCipher cl = new WCCL();
			cl.init(false, key);
			cl.crypt(data, 12, data.length - 12, data, 12);
		}
		in_ = new ByteArrayInputStream(data, 12, len);
	}

	public int available()
	{
		return in_.available();
	}

	public int read()
	{
		return in_.read();
	}

	public int read(byte[] b, int off, int len)
	{
		return in_.read(b, off, len);
	}

	public void close()
	{
	}
}
