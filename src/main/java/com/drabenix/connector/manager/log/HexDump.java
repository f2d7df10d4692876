package com.drabenix.connector.manager.log;

/**
 * Text dump of binary data for the debug connection log: each line holds the offset, the bytes
 * in hex and the same bytes as ASCII, with '.' for the unprintable ones.
 */
public final class HexDump {

    public static final String EOL = System.getProperty("line.separator");

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private HexDump() {
    }

    /**
     * Dumps data[start..start+length), bytesPerLine bytes a line.
     */
    public static String dump(byte[] data, int bytesPerLine, int start, int length) {
        StringBuilder sb = new StringBuilder();
        for (int line = 0; line < length; line += bytesPerLine) {
            String offset = Integer.toHexString(line);
            for (int i = offset.length(); i < 8; i++)
                sb.append('0');
            sb.append(offset).append(' ');
            int count = Math.min(bytesPerLine, length - line);
            for (int i = 0; i < bytesPerLine; i++) {
                if (i < count) {
                    int b = data[start + line + i] & 0xff;
                    sb.append(' ').append(HEX[b >> 4]).append(HEX[b & 0xf]);
                } else {
                    sb.append("   ");
                }
            }
            sb.append("  ");
            for (int i = 0; i < count; i++) {
                int b = data[start + line + i] & 0xff;
                sb.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
            }
            sb.append(EOL);
        }
        return sb.toString();
    }
}
