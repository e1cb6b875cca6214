package BelvoVik;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES (EDE) encryption of one 8-byte block in place through the JDK, with the keys that
 * KeySchedule loaded: the block is encrypted with k1, decrypted with k2, encrypted with k3.
 */
class DesEngine {
    static void crypt(byte[] block, int[] k1, int[] k2, int[] k3) throws Exception {
        byte[] key = new byte[24];
        for (int i = 0; i < 8; i++) {
            key[i] = (byte) k1[i];
            key[8 + i] = (byte) k2[i];
            key[16 + i] = (byte) k3[i];
        }
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
        cipher.doFinal(block, 0, 8, block, 0);
    }
}
