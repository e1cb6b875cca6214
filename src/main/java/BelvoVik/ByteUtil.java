package BelvoVik;

import java.util.Arrays;

/**
 * Byte array helpers.
 */
class ByteUtil {
    static byte[] copyRange(byte[] bytes, int pos, int count) {
        return Arrays.copyOfRange(bytes, pos, pos + count);
    }
}
