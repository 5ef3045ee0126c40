/*
 * Checks the DES cipher WCCL through crypt(), which does one init and one in-place call. The tests
 * try several key lengths and check the rule that lengths must be whole 8-byte blocks.
 */
package exc.enc.CL.DES;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import exc.com.WCBufferedStream;
import org.junit.jupiter.api.Test;

/** The DES cipher: encrypt and decrypt in place, key forms, block rules. */
class WCCLTest
{
    static byte[] crypt(boolean enc, byte[] key, byte[] data) throws Exception
    {
        WCCL c = new WCCL();
        c.init(enc, key);
        byte[] b = data.clone();
        // Input and output are the same array at the same offset, so each block has to be read
        // before it is overwritten.
        c.crypt(b, 0, b.length, b, 0); // in place, as WCDBUtil calls it
        return b;
    }

    @Test
    void roundTripWithEachKeyForm() throws Exception
    {
        // Four 8-byte blocks, so no padding is needed.
        byte[] plain = "Expense report 42 for Bob Smith.".getBytes(); // 32 bytes
        byte[] key24 = WCBufferedStream.getKey();
        byte[] key16 = Arrays.copyOf(key24, 16);
        for (byte[] key : new byte[][] {key24, key16, "12345678".getBytes(), "abc".getBytes()})
        {
            byte[] enc = crypt(true, key, plain);
            assertFalse(Arrays.equals(plain, enc));
            assertArrayEquals(plain, crypt(false, key, enc), "key length " + key.length);
        }
        byte[] k1k2k1 = Arrays.copyOf(key16, 24);
        System.arraycopy(key16, 0, k1k2k1, 16, 8);
        // A 16-byte key encrypts the same as the 24-byte key k1 k2 k1, which shows that the short
        // key reuses its first 8 bytes as the third part.
        assertArrayEquals(crypt(true, k1k2k1, plain), crypt(true, key16, plain), "16 bytes is two-key EDE");
        byte[] other = key24.clone();
        other[0] ^= 0x10;
        // Flipping one key bit must be enough to break decryption.
        assertFalse(Arrays.equals(plain, crypt(false, other, crypt(true, key24, plain))));
    }

    @Test
    void lengthMustBeWholeBlocks() throws Exception
    {
        WCCL c = new WCCL();
        c.init(true, WCBufferedStream.getKey());
        assertThrows(IllegalArgumentException.class, () -> c.crypt(new byte[12], 0, 12, new byte[12], 0));
        // 9 rounds up to 16 and 15 rounds down to 8, which leaves 7 bytes in the last block.
        assertEquals(16, c.getNextFullBlock(9));
        assertEquals(8, c.getPreviousFullBlock(15));
        assertEquals(7, c.getValidBytesInLastBlock(15));
    }
}
