/*
 * Checks that BufferedTeeOutputStream hands every byte to both the wrapped stream and a sink
 * callback, here a SHA-256 digest, in the same order, across single bytes, an array slice, a
 * flush, and bytes written after the flush and delivered only by close.
 */
package BelvoVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import org.junit.jupiter.api.Test;

class BufferedTeeOutputStreamTest {
    @Test
    void theSinkGetsWhatTheStreamGetsInOrder() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MessageDigest sink = MessageDigest.getInstance("SHA-256");
        BufferedTeeOutputStream tee = new BufferedTeeOutputStream(out, sink::update);
        byte[] slice = "..a slice..".getBytes();
        for (int i = 0; i < 1500; i++) tee.writeByte('0' + i % 10);
        tee.writeBytes(slice, 2, 7);
        tee.writeByte('!');
        tee.flush();
        tee.writeByte('?');
        tee.close();

        // The 1500 digits, the seven-byte slice, '!' and '?' make 1509 bytes, and '?' only counts
        // if close pushes out what followed the flush.
        assertEquals(1509, out.size());
        assertEquals("a slice!?", out.toString().substring(1500));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(out.toByteArray()), sink.digest());
    }
}
