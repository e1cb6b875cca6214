/*
 * Decrypts the one stored entry of a password-protected ZIP with traditional ZIP encryption: each
 * data byte is XORed with the next keystream byte, and the plain byte then updates the keys. The
 * test then checks the header check byte, the text and the CRC.
 */
package BelvoVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import org.junit.jupiter.api.Test;

class RandomStreamGeneratorTest {
    @Test
    void decryptsAFileThatZipEncrypted() throws Exception {
        // secret.zip: `zip -0 -P pw secret.zip a.txt`, one stored entry.
        byte[] zip;
        try (InputStream in = getClass().getResourceAsStream("/secret.zip")) {
            zip = in.readAllBytes();
        }
        ByteBuffer header = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        // Local file header offsets: flags at 6, modification time at 10, CRC-32 at 14, compressed
        // size at 18; name and extra lengths at 26 and 28 follow the 30-byte fixed header.
        int flags = header.getShort(6), time = header.getShort(10) & 0xFFFF, crc = header.getInt(14);
        int size = header.getInt(18), start = 30 + header.getShort(26) + header.getShort(28);
        // Bit 0 of the flags marks an encrypted entry.
        assertEquals(1, flags & 1);

        RandomStreamGenerator keys = new RandomStreamGenerator("pw".getBytes());
        byte[] plain = new byte[size];
        for (int i = 0; i < size; i++) {
            plain[i] = (byte) (zip[start + i] ^ keys.nextByte());
            // The keys must be updated with the plain byte, not the cipher byte, or the keystream
            // goes wrong from the next byte on.
            keys.update(plain[i]);
        }
        // The last byte of the 12-byte encryption header checks the password.
        int check = (flags & 8) != 0 ? time >>> 8 : crc >>> 24;
        assertEquals(check, plain[11] & 0xFF);
        // The stored size includes the 12 header bytes, so the text is the rest.
        String text = new String(plain, 12, size - 12);
        assertEquals("Hello, ZIP crypto!\n", text);
        CRC32 crc32 = new CRC32();
        crc32.update(plain, 12, size - 12);
        // The CRC covers only the data after the header.
        assertEquals(crc, (int) crc32.getValue());
    }
}
