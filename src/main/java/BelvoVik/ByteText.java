package BelvoVik;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte forms of text: ASCII, and one byte per character (ISO-8859-1) for recorded text.
 */
class ByteText {
    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static byte[] copyOf(byte[] data, int offset, int length) {
        return Arrays.copyOfRange(data, offset, offset + length);
    }
}
