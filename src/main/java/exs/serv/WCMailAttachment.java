package exs.serv;

import exc.client.WCBase64;
import exc.com.WCBufferException;
import exc.com.WCBufferedStream;
import exc.com.WCObjectStream;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Encapsulates an outgoing note attachment in 
 * Base64 encoding. 
 */
public class WCMailAttachment implements WCObjectStream {
    protected String fileName_;
    /**
     * Always holds Base64 text; getData returns it still encoded.
     */
    protected String encoded_;  // in Base 64

    public WCMailAttachment() {
        fileName_ = "";
        encoded_ = "";
    }

    /**
     * Create a new outgoing note attachment on disk.
     *
     * <p>The actual sending of mail is acomplished when the method,
     *<code>WCMailService.send(mail)</code> is called.
     */
    public WCMailAttachment(String fileName) throws WCMailException { 
        FileInputStream f = null;

        if (fileName == null) {
            throw new WCMailException(this.getClass().getName(), 
                101);
        }

        File file = new File(fileName);
        // Only the base name is kept; for example, "dir/report.txt" becomes "report.txt".
        fileName_ = file.getName();
        try {
            byte[] data;

            f = new FileInputStream(fileName);
            data = new byte[f.available()];
            new DataInputStream(f).readFully(data);
            encoded_ = new String(WCBase64.encode(data));
        } catch(IOException e) {
            throw new WCMailException("Error reading attachment=" + fileName);
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch(IOException se) {}
            }   
        }
    }

    /**
     * Create a new outgoing note attachment in memory. 
     *
     * <p>The actual sending of mail is acomplished when the method,
     *<code>WCMailService.send(mail)</code> is called.
     */
    public WCMailAttachment(String fileName, byte[] data) 
        throws WCMailException {
        if (fileName == null) {
            throw new WCMailException(this.getClass().getName(), 
                101);
        }

        if (data == null) {
            throw new WCMailException(this.getClass().getName(), 
                102);
        }

        fileName_ = fileName;
        encoded_ = new String(WCBase64.encode(data));
    }

    /**
     * Unlike the other constructors, this one does no null checks.
     */
    public WCMailAttachment(String fileName, String data) {
        fileName_ = fileName;
        encoded_ = new String(WCBase64.encode(data));
    }

    public void fromStream(WCBufferedStream stream) throws WCBufferException {
        // Reads name then data, the same order toStream writes them.
        fileName_ = stream.unbufferString();
        encoded_ = stream.unbufferString();
    }

    /**
     * Return the attachment basefilename of this mail attachment.
     */
    public String getFileName() {
        return fileName_;
    }

    /**
     * Return encoded attachment data
     */
    public String getData() {
        return encoded_;
    }

    /**
     * Return serialized form of this mail attachment.
     */
    public WCBufferedStream toStream() {
        WCBufferedStream stream = new WCBufferedStream();
        stream.bufferString(fileName_);
        stream.bufferString(encoded_);

        return stream;
    }
}
