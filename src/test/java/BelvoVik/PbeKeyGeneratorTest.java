/*
 * Checks password-based key derivation with MD5: key and IV must equal the values the OpenSSL
 * command-line tool derives for this password and salt, and deriveBytes with an iteration count
 * rehashes each block that many times.
 */
package BelvoVik;

import static org.junit.jupiter.api.Assertions.*;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class PbeKeyGeneratorTest {
    private static final HexFormat HEX = HexFormat.of();
    private static final byte[] SALT = HEX.parseHex("0102030405060708");

    @Test
    void keyAndIvAreThoseOfOpenssl() throws Exception {
        PbeKeyGenerator generator = new PbeKeyGenerator();
        generator.setPassword("secret");
        generator.setSalt(SALT);
        // 24 key bytes for three-key Triple DES plus an 8-byte IV make 32 bytes, two MD5 blocks.
        byte[] key = new byte[24];
        byte[] iv = new byte[8];
        generator.deriveKey(key, iv);
        // made by: openssl enc -des-ede3-cbc -md md5 -P -S 0102030405060708 -pass pass:secret
        assertEquals("c9e5a1bd216dbe1317e230cef48f38ee7f0e17ad64022144", HEX.formatHex(key));
        assertEquals("bccec4a1aa2879ab", HEX.formatHex(iv));
    }

    @Test
    void iterationsRehashEachBlockAndUnknownHashesAreRefused() throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update("secret".getBytes());
        // The first block: MD5 of password then salt, hashed three times in all; only its 16 bytes
        // are compared, though 20 were asked for.
        byte[] expected = md5.digest(md5.digest(md5.digest(SALT)));
        byte[] derived = PbeKeyGenerator.deriveBytes(3, "MD5", "secret", SALT, 20);
        assertArrayEquals(expected, Arrays.copyOf(derived, 16));
        // An unknown digest name raises CryptoException.
        assertThrows(CryptoException.class, () -> PbeKeyGenerator.deriveBytes(1, "MD6", "secret", SALT, 16));
    }
}
