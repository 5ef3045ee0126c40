package exc.enc;

import exc.enc.CL.DES.WCCL;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a file encrypted with DES (WCCL). All bytes are buffered; close pads them with zeros to
 * whole blocks, encrypts them and writes the header ("WCE1", int cipher id, int plain length)
 * followed by the cipher text.
 */
public class WCEncryptedBufferedFileOutputStream extends OutputStream
{
	static final byte[] MAGIC = {'W', 'C', 'E', '1'};

	private String fileName_;
	private byte[] key_;
	private ByteArrayOutputStream buf_ = new ByteArrayOutputStream();

	public WCEncryptedBufferedFileOutputStream(String fileName, byte[] key)
	{
		fileName_ = fileName;
		key_ = key;
	}

	public void write(int b)
	{
		buf_.write(b);
	}

	public void write(byte[] b, int off, int len)
	{
		buf_.write(b, off, len);
	}

	public void close() throws IOException
	{
		if (buf_ == null)
			return;
		WCCipher cl = new WCCL();
		int len = buf_.size();
		byte[] data = new byte[cl.getNextFullBlock(len)];
		System.arraycopy(buf_.toByteArray(), 0, data, 0, len);
		buf_ = null;
		try
		{
			cl.init(true, key_);
		}
		catch (Exception e)
		{
			throw new IOException(e.getMessage());
		}
		cl.crypt(data, 0, data.length, data, 0);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(fileName_)))
		{
			out.write(MAGIC);
			out.writeInt(cl.getCipher());
			out.writeInt(len);
			out.write(data);
		}
	}
}
