/*
 * Turns a byte array into lowercase hex, two characters per byte, high nibble first.
 */
package app.netutil;

/**
 * 在字节数组和16进制字符串之间进行转换
 */
public final class HexUtils {
    public static final char[] hexDigits = "0123456789abcdef".toCharArray();

    /**
     * 字节数组转16进制字符串
     */
    public static String toHex(byte[] bytes) {
        final int size = bytes.length;

        StringBuilder stringBuilder = new StringBuilder(size * 2);
        for (int i = 0; i < size; i++) {
            // The mask drops sign-extended bits: byte -1 shifts to -1, masks to 15 and gives "f".
            stringBuilder.append(hexDigits[(bytes[i] >> 4) & 0x0f]);
            stringBuilder.append(hexDigits[bytes[i] & 0x0f]);
        }
        return stringBuilder.toString();
    }
}
