package BelvoVik;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

/**
 * The TEA family on 8-byte blocks, words big-endian: TEA, XTEA, and XXTEA on two words (whose
 * 6 + 52 / 2 cycles are the same 32). As a transform it adds XTEA, XXTEA and the inverse
 * functions to BlockCipherMode, whose forward TEA it keeps.
 */
class TeaCipher extends BlockCipherMode {
    private static final int DELTA = 0x9E3779B9;
    private static final int ROUNDS = 32;

    private final int algorithm;
    private final int[] key = new int[4];

    TeaCipher(int algorithm, boolean encrypting, byte[] key, byte[] iv, int mode, int padding) {
        super(key, iv, mode, padding, ROUNDS);
        this.algorithm = algorithm;
        this.encrypting = encrypting;
        expandKey(key, this.key);
    }

    @Override
    protected void processBlock() throws Exception {
        if (algorithm == BlockCipherWrapper.ALGORITHM_TEA)
            super.processBlock();
        else
            crypt(algorithm, true, buffer, key, ROUNDS);
    }

    @Override
    protected void decrypt() {
        crypt(algorithm, false, buffer, key, ROUNDS);
    }

    /**
     * The first 16 key bytes as four big-endian words; a shorter key is filled up with zeros.
     */
    static void expandKey(byte[] key, int[] schedule) {
        ByteBuffer.wrap(Arrays.copyOf(key, 16)).asIntBuffer().get(schedule);
    }

    static void encryptBlock(byte[] block, int[] key, int rounds) {
        crypt(BlockCipherWrapper.ALGORITHM_TEA, true, block, key, rounds);
    }

    static void crypt(int algorithm, boolean encrypt, byte[] block, int[] k, int rounds) {
        IntBuffer words = ByteBuffer.wrap(block).asIntBuffer();
        int v0 = words.get(0), v1 = words.get(1), sum = encrypt ? 0 : DELTA * rounds;

        for (int i = 0; i < rounds; i++) {
            if (algorithm == BlockCipherWrapper.ALGORITHM_XXTEA) {
                if (encrypt) sum += DELTA;
                int e = (sum >>> 2) & 3;
                if (encrypt) {
                    v0 += mx(sum, v1, k[e]);
                    v1 += mx(sum, v0, k[1 ^ e]);
                } else {
                    v1 -= mx(sum, v0, k[1 ^ e]);
                    v0 -= mx(sum, v1, k[e]);
                    sum -= DELTA;
                }
            } else if (algorithm == BlockCipherWrapper.ALGORITHM_XTEA) {
                if (encrypt) {
                    v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
                    sum += DELTA;
                    v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
                } else {
                    v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
                    sum -= DELTA;
                    v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
                }
            } else if (encrypt) {
                sum += DELTA;
                v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
                v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
            } else {
                v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
                v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
                sum -= DELTA;
            }
        }
        words.put(0, v0).put(1, v1);
    }

    // XXTEA's mixing function for two words, where the neighbours y and z are the same word w.
    private static int mx(int sum, int w, int key) {
        return (((w >>> 5) ^ (w << 2)) + ((w >>> 3) ^ (w << 4))) ^ ((sum ^ w) + (key ^ w));
    }
}
