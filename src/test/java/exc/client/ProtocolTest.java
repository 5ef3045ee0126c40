/*
 * Checks the client wire protocol end to end in memory. wire() frames a packet through
 * WCMessageOutputStream into a byte array and reads it back through WCMessageInputStream and
 * WCMessagePacket.fromStream, so every packet test runs the same send and receive path. The batch
 * test repeats that round trip for each mix of zip on or off and three framing modes, and the
 * response test uses the framing the proxy replies with. Separate tests cover an empty message,
 * WCZip and WCBase64 on their own, and a GHost call to a port where nothing listens.
 */
package exc.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.DataFormatException;

import exc.com.GRow;
import exc.com.WCBufferedStream;
import org.junit.jupiter.api.Test;

/** The wire protocol: packets through the message streams, zip, base64, and a refused call. */
class ProtocolTest
{
    // Frames p as the client does (write + send) or as the proxy replies (send(data, pSize)), then reads it as the proxy does
    static WCMessagePacket wire(WCMessagePacket p, int pSize) throws Exception
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        WCMessageOutputStream out = new WCMessageOutputStream(bo);
        byte[] data = p.toBytes();
        // A negative pSize takes the write-then-send path, while zero or a positive value is
        // handed to send(data, pSize). The batch test tries 0 and 100 this way and the response
        // test tries 16.
        if (pSize < 0) { out.write(data, 0, data.length); out.send(); } else out.send(data, pSize);
        WCMessageInputStream in = new WCMessageInputStream(new ByteArrayInputStream(bo.toByteArray()));
        // receive() reads one framed message, and getBuffer then holds its payload, which a
        // WCBufferedStream parses as the proxy does.
        in.receive();
        WCBufferedStream s = new WCBufferedStream();
        s.setBuffer(in.getBuffer());
        WCMessagePacket q = new WCMessagePacket();
        q.fromStream(s);
        // If fromStream stopped short of the written bytes, the stream would still have more, so
        // this catches a packet reader that leaves data behind.
        assertFalse(s.more(), "the packet is read exactly");
        return q;
    }

    @Test
    void batchRequestPacketRoundTrip() throws Exception
    {
        // The row mixes text holding a non-ASCII character, a number and a nested row in slot 2,
        // so both the character encoding and the streaming of rows inside rows are checked.
        GRow row = new GRow("EXP");
        row.setText(0, "Hotel \u00fc");
        row.setNumber(1, 99.5);
        row.getRow(2).setText(0, "item");
        // A fixed seed makes the 3000 random bytes the same on every run, giving a repeatable
        // binary payload of a few kilobytes.
        byte[] bytes = new byte[3000];
        new Random(7).nextBytes(bytes);
        WCVector v = new WCVector();
        v.addElement("first");
        v.addElement(new GRow("inner"));
        WCProcletRequest r1 = new WCProcletRequest("submit");
        r1.add("desc", row);
        r1.add("formtype", "EXP");
        r1.add("data", bytes);
        r1.add("list", v);
        WCProcletRequest r2 = new WCProcletRequest("getprof");
        r2.add("userid", "BOB");
        WCVector batch = new WCVector();
        batch.addElement(r1);
        batch.addElement(r2);
        // The outer request wraps both requests in a vector under "batch", so the packet carries
        // requests nested inside a request.
        WCProcletRequest b = new WCProcletRequest("$batch$");
        b.add("batch", batch);

        // Six runs: zip false and true, each with write-then-send (-1) and with send at pSize 0
        // and 100. tag names the run in each failing message.
        for (boolean zip : new boolean[] {false, true})
            for (int pSize : new int[] {-1, 0, 100})
            {
                String tag = "zip=" + zip + " pSize=" + pSize;
                WCMessagePacket p = new WCMessagePacket();
                p.setUserid("bob");
                p.setPassword("pw");
                p.setSessionId("S1");
                p.setCompanyId(3);
                p.setZip(zip);
                p.setObject(b);
                WCMessagePacket q = wire(p, pSize);
                // The header fields are joined into one string, so a single assertion shows every
                // field of the run that differs.
                assertEquals("bob/pw/S1/3/" + zip, q.getUserid() + "/" + q.getPassword() + "/" + q.getSessionId() + "/"
                    + q.getCompanyId() + "/" + q.isZip(), tag);
                WCProcletRequest qb = (WCProcletRequest) q.getObject();
                assertEquals("$batch$", qb.getRequest());
                WCVector qv = (WCVector) qb.get("batch");
                assertEquals(2, qv.size(), tag);
                WCProcletRequest q1 = (WCProcletRequest) qv.elementAt(0);
                assertEquals("submit", q1.getRequest());
                GRow qr = (GRow) q1.get("desc");
                assertEquals("EXP", qr.getName());
                // isEqual compares row and its copy over columns 0 to 2, and the nested row in
                // slot 2 is then checked by its text as well.
                assertTrue(row.isEqual(qr, 0, 2), tag);
                assertEquals("item", ((GRow) qr.field(2)).getText(0));
                assertEquals("EXP", q1.get("formtype"));
                assertArrayEquals(bytes, (byte[]) q1.get("data"), tag);
                WCVector qlist = (WCVector) q1.get("list");
                assertEquals(2, qlist.size());
                assertEquals("first", qlist.elementAt(0));
                assertEquals("inner", ((GRow) qlist.elementAt(1)).getName());
                // A key that was never added reads back as null rather than throwing.
                assertNull(q1.get("absent"));
                assertEquals("BOB", ((WCProcletRequest) qv.elementAt(1)).get("userid"));
            }
    }

    @Test
    void responsePacketAsTheProxySendsIt() throws Exception
    {
        // The response holds a response of its own inside a vector under "result", so the result
        // code and message are checked at both levels.
        WCProcletResponse one = new WCProcletResponse();
        one.setResult(9);
        one.setMessage("failed");
        WCVector results = new WCVector();
        results.addElement(one);
        WCProcletResponse resp = new WCProcletResponse();
        resp.setResult(9);
        resp.setMessage("failed");
        resp.add("result", results);
        WCMessagePacket p = new WCMessagePacket();
        // A password is set on the outgoing packet, yet the receiving side is expected to read an
        // empty one.
        p.setPassword("secret");
        p.setZip(true);
        p.setObject(resp);
        // Zip on with pSize 16 is the framing this test sends the response with.
        WCMessagePacket q = wire(p, 16);
        assertEquals("", q.getPassword(), "a response does not echo the password");
        WCProcletResponse qr = (WCProcletResponse) q.getObject();
        assertEquals(9, qr.getResultCode());
        assertEquals("failed", qr.getMessage());
        WCProcletResponse q1 = (WCProcletResponse) ((WCVector) qr.get("result")).elementAt(0);
        assertEquals(9, q1.getResultCode());
        assertEquals("failed", q1.getMessage());
    }

    @Test
    void emptyMessageInPacketsArrives() throws Exception
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // Sending zero bytes with pSize 100 must still produce a frame that receive() reads as an
        // empty buffer.
        new WCMessageOutputStream(bo).send(new byte[0], 100);
        WCMessageInputStream in = new WCMessageInputStream(new ByteArrayInputStream(bo.toByteArray()));
        in.receive();
        assertEquals(0, in.getBuffer().length);
    }

    @Test
    void zipAndBase64RoundTrips() throws Exception
    {
        WCZip zip = new WCZip();
        // 100000 bytes repeating a 37-byte pattern must compress to under a tenth of their size,
        // which shows that zip really compresses the data.
        byte[] big = new byte[100000];
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i % 37);
        byte[] z = zip.zip(big);
        assertTrue(z.length < big.length / 10);
        // Appending 50 zero bytes after the compressed data checks that unzip stops at the end of
        // the compressed stream. The second call also passes the expected length.
        byte[] trailing = Arrays.copyOf(z, z.length + 50);
        assertArrayEquals(big, zip.unzip(trailing), "trailing bytes are ignored");
        assertArrayEquals(big, zip.unzip(trailing, big.length));
        // Empty input must zip to data that unzips back to zero bytes.
        assertEquals(0, zip.unzip(zip.zip(new byte[0])).length);
        // The first ten bytes of the stream end in the middle of the data. The preemptive timeout
        // turns a decoder that keeps waiting for more input into a test failure instead of a hung
        // run.
        assertTimeoutPreemptively(Duration.ofSeconds(10),
            () -> assertThrows(DataFormatException.class, () -> zip.unzip(Arrays.copyOf(z, 10))), "truncated data");

        // Six bytes encode to eight characters with no padding, while two bytes leave a short last
        // group that one '=' fills.
        assertEquals("TWFuIGlz", new String(WCBase64.encode("Man is")));
        assertEquals("TWE=", new String(WCBase64.encode("Ma")));
        byte[] rnd = new byte[300];
        new Random(1).nextBytes(rnd);
        String enc = new String(WCBase64.encode(rnd));
        // 300 bytes encode to 400 characters on one line. Decoding must then also accept the same
        // text with CRLF inserted after 76 characters, the MIME line length.
        assertEquals(-1, enc.indexOf('\n'), "no line breaks");
        assertArrayEquals(rnd, WCBase64.decode(enc));
        assertArrayEquals(rnd, WCBase64.decode((enc.substring(0, 76) + "\r\n" + enc.substring(76)).getBytes()));
    }

    @Test
    void refusedConnectionGivesErrorAndText() throws Exception
    {
        // Binding port 0 lets the system pick a free port, and closing the socket at once leaves
        // that port with no listener, so the connect is refused.
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) { port = s.getLocalPort(); }
        GHost h = new GHost("127.0.0.1", port);
        // The refused connect comes back as result 2, with the system's error text in getText and
        // no result object.
        assertEquals(2, h.getProfile("bob"), "what FeLogon offers offline work on");
        assertTrue(h.getText().contains("Connection refused"), h.getText());
        assertNull(h.getResult());
    }
}
