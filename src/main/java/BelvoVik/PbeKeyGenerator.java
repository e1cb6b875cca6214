/*
 * Derives key and IV bytes from a password and a salt by repeated hashing. Each output block
 * hashes the previous block, the password bytes and the salt, then rehashes that result iterations
 * minus one more times. Blocks are concatenated until enough bytes exist. fillKeys requests
 * key.length plus iV.length bytes in one derivation and splits them, key first.
 */
package BelvoVik;

public class PbeKeyGenerator {
    private static byte[] emptyBytes = new byte[0];
    private String algorithm = "MD5";
    private String password = "";
    private byte[] salt = new byte[0];

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public byte[] getSalt() {
        return salt;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    public void deriveKey(byte[] key, byte[] iV) throws CryptoException {
        fillKeys(1, key, iV, false);
    }

    public void deriveKeyIterated(int iterations, byte[] key, byte[] iV)
            throws CryptoException {
        fillKeys(iterations, key, iV, false);
    }

    /**
     * Either array may be null and is then skipped. For a 24-byte key and an 8-byte IV, bytes 0–23
     * fill the key and bytes 24–31 fill the IV.
     */
    public void fillKeys(int iterations, byte[] key, byte[] iV, boolean swapOrder)
            throws CryptoException {
        int keySize = 0;

        if (key != null)
            keySize += key.length;
        if (iV != null)
            keySize += iV.length;

        // swapOrder changes only where the previous block is hashed: before the password when
        // false, after it when true.
        byte[] keyData = deriveBytesWithOrder(iterations, algorithm, password, salt, keySize, swapOrder);

        int n = 0;

        if (key != null) {
            System.arraycopy(keyData, n, key, 0, key.length);
            n += key.length;
        }

        if (iV != null)
            System.arraycopy(keyData, n, iV, 0, iV.length);
    }

    public static byte[] deriveBytes(int iterations, String algorithm,
                                     String password, byte[] salt,
                                     int keySize)
            throws CryptoException {
        return deriveBytesWithOrder(iterations, algorithm, password, salt, keySize, false);
    }

    public static byte[] deriveBytesWithOrder(int iterations, String algorithm,
                                              String password, byte[] salt,
                                              int keySize, boolean swapOrder)
            throws CryptoException {
        HashAlgorithm digest = HashAlgorithm.create(algorithm);

        // A null or empty password and a null salt both hash as zero bytes.
        byte[] passwordBytes = emptyBytes;
        if (password != null && password.length() > 0)
            passwordBytes = Encoding.getBytes(password);
        if (salt == null)
            salt = emptyBytes;

        byte[] keyBytes = new byte[keySize];

        byte[] temp = emptyBytes;
        int tempOffset = 0;
        int blockCounter = 0;

        // if the key size output is > length of H() then we need to repeat
        while (tempOffset < keySize) {
            // Each block starts from a reset digest. temp is empty for the first block, so it adds
            // nothing to that hash.
            digest.initialize();

            if (!swapOrder)
                digest.transformBlock(temp, 0, temp.length, temp, 0);

            digest.transformBlock(passwordBytes, 0, passwordBytes.length, passwordBytes, 0);

            if (swapOrder)
                digest.transformBlock(temp, 0, temp.length, temp, 0);

            digest.transformFinalBlock(salt, 0, salt.length);

            temp = HashUtils.getHash(digest);

            // With iterations of 1 or less this loop is skipped, leaving the single hash.
            for (long l = 1; l < iterations; l++) {
                digest.initialize();
                temp = digest.computeHash(temp);
            }

            int inOffset = 0;
            // Copies as much of this block as still fits. With a 16-byte hash and a keySize of 20,
            // the first block supplies 16 bytes and the second block supplies 4 before the outer
            // loop ends.
            while (tempOffset < keySize) {
                if (inOffset >= temp.length)
                    break;
                keyBytes[tempOffset++] = temp[inOffset++];
            }

            blockCounter++;
            inOffset = 0;
        }

        return keyBytes;
    }
}
