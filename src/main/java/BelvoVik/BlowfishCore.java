package BelvoVik;

import java.nio.ByteBuffer;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish through the JDK, which expands the key into its own subkeys and tables. expandKey
 * therefore only hands the key on: its length in subkeys[0], its bytes four to a word in
 * subkeys[1..14] (Blowfish keys have at most 56 bytes); the four table arrays are left to the JDK.
 */
class BlowfishCore {
    static void expandKey(byte[] key, int[] subkeys, int[] s1, int[] s2, int[] s3, int[] s4) {
        subkeys[0] = key.length;
        ByteBuffer.wrap(Arrays.copyOf(key, 56)).asIntBuffer().get(subkeys, 1, 14);
    }

    static void decryptBlock(byte[] block, int[] subkeys, int[] s1, int[] s2, int[] s3, int[] s4)
            throws Exception {
        ByteBuffer key = ByteBuffer.allocate(56);
        key.asIntBuffer().put(subkeys, 1, 14);
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.array(), 0, subkeys[0], "Blowfish"));
        cipher.doFinal(block, 0, 8, block, 0);
    }
}
