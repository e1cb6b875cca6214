/*
 * Compares TripleDesCbcCipher with the JDK DESede cipher. Mode codes 1 to 6 map in order to the
 * names in modes. With padding code 2 the output equals the JDK's NoPadding output, and code 0
 * matches PKCS5 padding in CBC. A 16-byte key is used as two-key Triple DES.
 */
package BelvoVik;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class TripleDesCbcCipherTest {
    private static final byte[] KEY = HexFormat.of().parseHex("0123456789abcdeffedcba987654321089abcdef01234567");
    private static final byte[] IV = HexFormat.of().parseHex("1234567890abcdef");
    /**
     * 37 bytes is no multiple of the 8-byte block, which exercises the modes that handle a partial
     * block.
     */
    private static final byte[] MESSAGE = "Triple DES in each mode, 37 bytes....".getBytes();

    private static byte[] jdk(String mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/" + mode + "/NoPadding");
        SecretKeySpec spec = new SecretKeySpec(key, "DESede");
        // ECB takes no IV.
        if (mode.equals("ECB")) cipher.init(Cipher.ENCRYPT_MODE, spec);
        else cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(IV));
        return cipher.doFinal(data);
    }

    @Test
    void everyModeEncryptsAsTheJdkDoes() throws Exception {
        String[] modes = {"CBC", "ECB", "CFB", "OFB", "CTS", "OFB8"};
        for (int mode = 1; mode <= 6; mode++) {
            // Without padding, CBC and ECB need whole blocks, so they get 32 bytes; the other
            // modes take all 37.
            byte[] data = mode <= 2 ? Arrays.copyOf(MESSAGE, 32) : MESSAGE;
            TripleDesCbcCipher cipher = new TripleDesCbcCipher(KEY, IV, mode, 2);
            // mode - 1 because mode codes start at 1.
            assertArrayEquals(jdk(modes[mode - 1], KEY, data), cipher.processFinal(data, 0, data.length), modes[mode - 1]);
        }
    }

    @Test
    void aSixteenByteKeyUsesItsFirstHalfAgain() throws Exception {
        byte[] key = Arrays.copyOf(KEY, 16);
        byte[] full = Arrays.copyOf(key, 24);
        // The JDK needs 24 bytes, so the first 8 are repeated as the third key.
        System.arraycopy(key, 0, full, 16, 8);
        TripleDesCbcCipher cipher = new TripleDesCbcCipher(key, IV, 1, 2);
        byte[] data = Arrays.copyOf(MESSAGE, 16);
        assertArrayEquals(jdk("CBC", full, data), cipher.processFinal(data, 0, 16));
    }

    @Test
    void cbcWithPkcsPaddingAsBuilt() throws Exception {
        Cipher jdk = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DESede"), new IvParameterSpec(IV));
        byte[] data = Arrays.copyOf(MESSAGE, 34);
        // 34 bytes pad to 40, five blocks.
        assertArrayEquals(jdk.doFinal(data), new TripleDesCbcCipher(KEY, IV, 1, 0).processFinal(data, 0, 34));
    }
}
