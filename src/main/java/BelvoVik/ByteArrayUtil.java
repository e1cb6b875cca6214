package BelvoVik;

import java.util.Arrays;

final class ByteArrayUtil {

    private ByteArrayUtil() { }

    // Puts ASCII digits right-aligned into a numeric header field (tar style): '0's before them and
    // the field's last byte, its terminator, left as it is.
    static void copyInto(byte[] digits, byte[] field) {
        int start = field.length - 1 - digits.length;
        Arrays.fill(field, 0, start, (byte) '0');
        System.arraycopy(digits, 0, field, start, digits.length);
    }
}
