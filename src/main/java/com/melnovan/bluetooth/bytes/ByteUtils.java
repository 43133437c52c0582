/*
 * Converts between numbers, bytes and hex text for the Bluetooth code. It splits 16-bit values
 * into bytes and joins them back, renders byte arrays as hex strings, and parses hex strings into
 * bytes. Parsing goes through hexPairToByte, which rejects any non-hex character with
 * HexFormatException; formatting goes through java.util.Formatter with "%02X". The main method
 * round-trips sample strings through hexToBytes and bytesToHex to show how odd lengths and empty
 * or short separator parts are padded.
 */
package com.melnovan.bluetooth.bytes;

import java.util.Formatter;

public class ByteUtils {

    public static byte lowByte(short n) {
        return (byte) (n & 0xFF);
    }

    public static byte highByte(short n) {
        // The shift sign-extends a negative short, so the mask keeps only bits 8 to 15; for 0x1234
        // the result is 0x12.
        return (byte) ((n >> 8) & 0xFF);
    }

    public static byte lowByte(int n) {
        return (byte) (n & 0xFF);
    }

    public static byte highByte(int n) {
        // Only bits 8 to 15 of the int are kept and higher bits are discarded, so 0x123456 yields
        // 0x34.
        return (byte) ((n >> 8) & 0xFF);
    }

    public static byte[] toLittleEndianBytes(short n) {
        return new byte[] { lowByte(n), highByte(n) };
    }

    public static byte[] toBigEndianBytes(short n) {
        return new byte[] { highByte(n), lowByte(n) };
    }

    public static short bytesToShort(byte high, byte low) {
        // Masking low stops its sign from leaking into the upper bits; high 0x12 and low (byte)
        // 0xAB give 0x1200 + 0xAB = 0x12AB.
        int result = (high << 8) + (0xFF & low);

        return (short) result;
    }

    public static class HexFormatException extends Exception {

        public HexFormatException() {
            super();
        }

        public HexFormatException(String message) {
            super(message);
        }

    }

    public static byte hexPairToByte(char c1, char c2) throws HexFormatException {

        byte n1, n2;

        if (isHexChar(c1) && isHexChar(c2)) {
            n1 = (byte) Character.digit(c1, 16);
            n2 = (byte) Character.digit(c2, 16);
        } else {
            throw new HexFormatException("Not proper hex char");
        }

        // c1 becomes the high nibble: 'a','b' give (10 << 4) + 11 = 171, which the cast wraps to
        // (byte) -85, that is 0xAB.
        return (byte) ((n1 << 4) + n2);
    }

    public static boolean isHexChar(char c) {
        return ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'));
    }

    private static boolean isPrintableChar(char c) {
        // Accepts codes 32 through 126.
        return c >= ' ' && c < 127;
    }

    public static String byteToHex(byte b) {
        // Formatter prints a negative byte as unsigned, so (byte) -85 prints as "AB".
        return String.format("%02X", b);
    }

    public static String bytesToHex(byte[] bytes) {
        return bytesToHexWithSeparator(bytes, " ", false);
    }

    public static String bytesToHex(byte[] bytes, String separator) {
        return bytesToHexWithSeparator(bytes, separator, false);
    }

    public static String bytesToHexWithSeparator(byte[] bytes, String separator, boolean backward) {

        if (bytes == null) {
            return null;
        }

        int len = bytes.length;
        // With an empty array last is -1, neither loop runs and the result is "".
        int last = len - 1;
        String format = "%02X" + separator;
        StringBuilder builder = new StringBuilder(len * (2 + separator.length()));
        Formatter formatter = new Formatter(builder);
        // Backward output starts from the final byte, so {0x01, 0x02, 0x03} with ":" gives
        // "03:02:01". In both directions the separator follows every byte except the one printed
        // last.
        if (backward) {
            for (int i = last; i >= 0; i--) {
                if (i == 0) {
                    formatter.format("%02X", bytes[i]);
                } else {
                    formatter.format(format, bytes[i]);
                }
            }
        } else {
            for (int i = 0; i <= last; i++) {
                if (i == last) {
                    formatter.format("%02X", bytes[i]);
                } else {
                    formatter.format(format, bytes[i]);
                }
            }
        }

        formatter.close();

        return builder.toString();
    }

    public static byte[] hexToBytes(String hex, String separator) throws HexFormatException {

        // Null or empty input gives null, not an empty array.
        if (hex == null || hex.isEmpty()) {
            return null;
        }

        byte[] bytes;

        if (separator == null || separator.isEmpty()) {

            int hexLen = hex.length();
            // Without a separator the text is read two characters at a time, so an odd length gets
            // a leading '0': "abbccddee" becomes 0A BB CC DD EE.
            if (hexLen % 2 == 1) {
                hex = '0' + hex;
            }

            int len = hex.length();
            bytes = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                bytes[i / 2] = ByteUtils.hexPairToByte(hex.charAt(i), hex.charAt(i + 1));
            }

        } else {

            // The separator is a regular expression. split drops trailing empty parts but keeps
            // leading ones, so ":a:b" yields "", "a", "b" and then 00 0A 0B, while "a:b:" yields
            // only two bytes.
            String[] subs = hex.split(separator);

            int len = subs.length;
            bytes = new byte[len];

            for (int i = 0; i < len; ++i) {

                String s = subs[i];

                int subLen = s.length();

                if (subLen == 0) {
                    // Empty parts between separators become zero bytes, so "a::::e" gives 0A 00 00
                    // 00 0E.
                    s = "00";
                } else if (subLen == 1) {
                    s = '0' + s;
                }

                // only the last two hex digits of each part are used
                int end = s.length() - 1;
                // A longer part keeps only its end, so "aabbccddee" with ":" is a single part and
                // yields the single byte EE.
                bytes[i] = ByteUtils.hexPairToByte(s.charAt(end - 1), s.charAt(end));
            }
        }

        return bytes;
    }

    private static void printHexConversion(String hex, String separator) throws HexFormatException {

        System.out.print(hex);

        System.out.print(" > ");

        // Output is always space-separated, whatever separator was parsed.
        System.out.println(bytesToHex(hexToBytes(hex, separator)));
    }

    public static void main(String[] args) {

        // The first HexFormatException stops all remaining samples.
        try {

            printHexConversion("aabbccddee", null);
            printHexConversion("abbccddee", null);
            System.out.println();

            printHexConversion("aabbccddee", ":");
            printHexConversion("aabbcc:ddee", ":");

            System.out.println();

            printHexConversion("a:b:c:d:e", ":");
            printHexConversion("a:b:c:d:e:", ":");
            printHexConversion(":a:b:c:d:e", ":");
            printHexConversion(":a:b:c:d:e:", ":");

            System.out.println();

            printHexConversion("a::::e", ":");
            printHexConversion("aa:bb:cc:dd:ee", ":");

        } catch (HexFormatException e) {
            e.printStackTrace();
        }
    }

}
