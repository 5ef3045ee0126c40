package exs.dir;

import java.nio.charset.StandardCharsets;

// Simple XOR scrambler.
public class WCScramble {

    // Scramble key (ISO-8859-1, so every char is one byte)
    private static byte[] key = "EERS-WCScramble-sa.pwd-Key".getBytes(StandardCharsets.ISO_8859_1);

    // The key length width
    private static int keyLength = key.length;

    /**
     * Scrambles a string using a symmetric key.
     * @param string
     * @return A scrambled string
     */
    public static String scramble(String string) {
        return scramble(string.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Scrambles the given bytes using a symmetric key.
     * @param byteData
     * @return A scrambled string
     */
    public static String scramble(byte[] byteData) {

        int i=0;

        // Determines the width of stream to create
        int scrambledLen = getScrambledLen(byteData.length);

        // Get random starting point
        int dataStart = (int) (Math.random() * (scrambledLen-byteData.length-2))+2;

        byte[] scrambleByte = new byte[scrambledLen];

        scrambleByte[0] = (byte) (((byte) byteData.length) ^ key[0%keyLength]);
        scrambleByte[1] = (byte) (((byte) dataStart) ^ key[1%keyLength]);

        // Copy the data into the stream
        for (i=dataStart; i<(byteData.length + dataStart); i++)
            scrambleByte[i] = (byte) (byteData[i-dataStart] ^ key[i%keyLength]);

        // Fill in the remaining slots
        for (int j=i; j<scrambleByte.length; j++) {
            scrambleByte[j] = (byte) (((byte) ((int) (Math.random() * 255))) ^ key[i%keyLength]);
        }
        for (int j=2; j<dataStart; j++) {
            scrambleByte[j] = (byte) (((byte) ((int) (Math.random() * 255))) ^ key[i%keyLength]);
        }

        return new String(scrambleByte, StandardCharsets.ISO_8859_1);
    }

    /**
     * Unscrambles a scrambled string.
     * @param string
     * @return An unscrambled String
     */
    public static String unscramble(String string) {

        byte[] scrambledData = string.getBytes(StandardCharsets.ISO_8859_1);
        int dataLen = (int) ((byte) (scrambledData[0] ^ key[0%keyLength]));
        int dataStart = (int) ((byte) (scrambledData[1] ^ key[1%keyLength]));

        byte[] data = new byte[dataLen];
        for (int i=dataStart; i<(data.length+dataStart); i++)
            data[i-dataStart] = (byte) (scrambledData[i] ^ key[i%keyLength]);

        return new String(data, StandardCharsets.ISO_8859_1);
    }

    /**
     * Determines the length of the scrambled string, given the size of the string
     * passed to method <code>scramble</code>.
     * @param clearLen The length of the clear string.
     * @return The scrambled string length.
     */
    public static int getScrambledLen(int clearLen) {
        return Math.max(((clearLen / 8) + 1 ) * 8 + 2, 24);
    }

    // Debug
    public static void main(String[] args)
                throws Exception {
        String str = "";

        String enc;
        String dec;

        // Expected length
        int expLen = WCScramble.getScrambledLen(36);

        enc = WCScramble.scramble(str);
        dec = WCScramble.unscramble(enc);

        System.out.println("" + expLen + "" + enc.length());
        System.out.println("Scrambled=" + enc);
        System.out.println("Descrambled=" + dec);
    }
}
