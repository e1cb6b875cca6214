/*
 * Checks BlockCipherStream against the JDK's Blowfish in CBC with PKCS #5 padding: the JDK
 * encrypts and the stream decrypts in two calls. The 30-byte message pads to 32, so processBlocks
 * handles the first 16 bytes and processFinal the last 16, dropping the padding.
 */
package BelvoVik;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class BlockCipherStreamTest {
    @Test
    void decryptsWhatTheJdksBlowfishEncrypted() throws Exception {
        byte[] key = "a Blowfish key of 27 bytes.".getBytes();
        byte[] iv = HexFormat.of().parseHex("fedcba9876543210");
        byte[] message = "Blowfish, CBC, PKCS #5 padding".getBytes();
        Cipher jdk = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "Blowfish"), new IvParameterSpec(iv));
        byte[] encrypted = jdk.doFinal(message);

        BlockCipherStream stream = new BlockCipherStream(key, iv, 1, 0);
        // processBlocks writes into the caller's buffer at the given offset and returns the byte
        // count.
        byte[] first = new byte[16];
        assertEquals(16, stream.processBlocks(encrypted, 0, 16, first, 0));
        byte[] rest = stream.processFinal(encrypted, 16, encrypted.length - 16);
        assertEquals(new String(message), new String(first) + new String(rest));
        // Without chaining the next message starts again from the IV.
        assertArrayEquals(message, stream.processFinal(encrypted, 0, encrypted.length));
    }
}
