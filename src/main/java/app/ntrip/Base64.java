/*
 * Encoding goes straight to android.util.Base64, so its flags decide padding and line breaks;
 * Decoder only holds a lookup table, filled once when the class loads, that maps every byte value
 * to an alphabet index or a marker.
 */
package app.ntrip;

/**
 * Base64 with android.util.Base64's flags: 0 is padded, in lines of 76 characters each ended by
 * "\n", the last one too; 4 (CRLF) ends the lines with "\r\n".
 */
public final class Base64 {

    public static byte[] encode(byte[] input, int flags) {
        return android.util.Base64.encode(input, flags);
    }

    public static final class Decoder {
        private static final String ALPHABET =
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

        /**
         * Indexed by byte: the alphabet gives 0..63, '=' gives -2, every other byte -1.
         */
        public static final int[] DECODE = new int[256];

        static {
            java.util.Arrays.fill(DECODE, -1);
            for (int i = 0; i < ALPHABET.length(); i++) {
                DECODE[ALPHABET.charAt(i)] = i;
            }
            // '=' is not in the alphabet, so the loop above never writes its slot and this -2
            // stands.
            DECODE['='] = -2;
        }
    }
}
