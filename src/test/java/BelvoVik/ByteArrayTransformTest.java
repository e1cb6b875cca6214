/*
 * Checks that ByteArrayTransform computes SHA-256 over the slice given to its constructor followed
 * by later updates, counts those bytes, and that the int constructor digests that many zero bytes.
 */
package BelvoVik;

import static org.junit.jupiter.api.Assertions.*;

import java.security.MessageDigest;
import org.junit.jupiter.api.Test;

class ByteArrayTransformTest {
    @Test
    void absorbsTheGivenSliceAndMore() throws Exception {
        // Offset 2 and length 3 take "abc" out of "xxabcxx", so with "def" added the count is 6
        // and the digest is that of "abcdef".
        ByteArrayTransform transform = new ByteArrayTransform("xxabcxx".getBytes(), 2, 3);
        transform.update("def".getBytes(), 0, 3);
        assertEquals(6, transform.getByteCount());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("abcdef".getBytes()), transform.digest());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(new byte[4]), new ByteArrayTransform(4).digest());
    }
}
